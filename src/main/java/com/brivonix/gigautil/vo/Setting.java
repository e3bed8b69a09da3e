package com.brivonix.gigautil.vo;

import java.io.Serializable;

/**
 * One controller configuration field: its id, a numeric value or an IP/MAC/text value, and
 * whether it differs from the default.
 */
public class Setting implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer cmd;
	/**
	 * Kept as Long, and setVal uses longValue, so values above the int range survive, such as
	 * 4294967295.
	 */
	private Long val;
	private String ipMac;
	/**
	 * false on a new Setting until set.
	 */
	private boolean modified;

	public Integer getCmd() {
		return cmd;
	}

	public void setCmd(Number cmd) {
		this.cmd = cmd == null ? null : cmd.intValue();
	}

	public Long getVal() {
		return val;
	}

	public void setVal(Number val) {
		this.val = val == null ? null : val.longValue();
	}

	public String getIpMac() {
		return ipMac;
	}

	public void setIpMac(String ipMac) {
		this.ipMac = ipMac;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}
}
