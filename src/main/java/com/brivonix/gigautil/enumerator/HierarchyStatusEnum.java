package com.brivonix.gigautil.enumerator;

/**
 * What the client did to a hierarchy's controller link.
 */
public enum HierarchyStatusEnum {
	/**
	 * These labels are the text exchanged, so they must stay as written.
	 */
	MODIFIED("modified"), CHECKED("checked"), REMOVED("removed");

	private final String label;

	private HierarchyStatusEnum(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
