package com.brivonix.gigautil.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One controller configuration field: its id ("_" + number), its default value as text, its width
 * in bytes on the wire and the controller models it applies to. getDefaults() is the table of
 * every field the server requests (1-7 and 10-184).
 */
public class ControllerDefVal {

	/*
	 * Entries "ids,size,default" separated by ';'; ids is a number or a range. Defaults are dotted
	 * IPs for 3 and 177-179, a MAC for 176, text for 182-184, hex for 36 and decimal otherwise.
	 */
	private static final String TABLE = "1-2,1,0;3,4,192.168.0.100;4-7,1,0;10-35,1,0;36,4,0;37-39,1,0;"
			+ "40-103,2,0;104-175,1,0;176,6,00:00:00:00:00:00;177,4,255.255.255.0;178,4,192.168.0.1;"
			+ "179,4,0.0.0.0;180-181,1,0;182-184,16,";
	/* Every field applies to every model (ControllerModelEnum values). */
	private static final List<String> MODELS = Arrays.asList("1", "2", "3", "4");
	private static final List<ControllerDefVal> DEFAULTS;

	static {
		List<ControllerDefVal> list = new ArrayList<ControllerDefVal>();
		for (String entry : TABLE.split(";")) {
			// Limit -1 keeps the trailing empty default of "182-184,16,", so col[2] exists and is
			// "".
			String[] col = entry.split(",", -1);
			String[] ids = col[0].split("-");
			// A single id gives one element, so first equals last. For example, "40-103" yields 64
			// entries.
			int last = Integer.parseInt(ids[ids.length - 1]);
			for (int id = Integer.parseInt(ids[0]); id <= last; id++) {
				ControllerDefVal def = new ControllerDefVal("_" + id);
				def.size = Integer.parseInt(col[1]);
				def.defVal = col[2];
				// Every entry shares this one fixed-size list.
				def.disable = MODELS;
				list.add(def);
			}
		}
		DEFAULTS = Collections.unmodifiableList(list);
	}

	private final String idField;
	private String defVal;
	private int size;
	private List<String> disable;

	/**
	 * A search key for List.indexOf, e.g. new ControllerDefVal("_36").
	 */
	public ControllerDefVal(String idField) {
		// A key built this way has a null default and model list and size 0. Only idField counts
		// for equality.
		this.idField = idField;
	}

	public static List<ControllerDefVal> getDefaults() {
		return DEFAULTS;
	}

	public String getIdField() {
		return idField;
	}

	public String getDefVal() {
		return defVal;
	}

	public int getSize() {
		return size;
	}

	/**
	 * The models (as text) for which the field is requested and editable.
	 */
	public List<String> getDisable() {
		return disable;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality by id alone is what lets indexOf find the table entry from a key.
		return obj instanceof ControllerDefVal && idField.equals(((ControllerDefVal) obj).idField);
	}

	@Override
	public int hashCode() {
		return idField.hashCode();
	}
}
