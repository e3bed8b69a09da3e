package com.brivonix.gigautil.enumerator;

/**
 * Blacklist changes; Blacklist.status holds the label.
 */
public enum BlacklistStatusEnum {
	/**
	 * The labels are the stored text, so renaming a constant does not change them.
	 */
	INSERT("insert"), DELETE("delete"), NONE("none");

	private final String label;

	private BlacklistStatusEnum(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
