package com.brivonix.gigautil.packages;

import com.brivonix.gigautil.enumerator.TypeResponseEnum;

import java.io.Serializable;

/**
 * The envelope exchanged with clients over the socket and between the server and its controller
 * layer: an id, a command code, a payload and the result of the operation. Two packages are equal
 * when they have the same id.
 */
public class Package implements Serializable {

	/**
	 * Both ends deserialize with this id. Change it when a class change makes old and new forms
	 * incompatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * equals and hashCode use only this field. Changing it while the package is in a hash set or
	 * map makes it impossible to find.
	 */
	private long id;
	private int command;
	private Object object;
	private String keyMsg;
	/**
	 * A new package reports SUCCESS until ERROR is set.
	 */
	private TypeResponseEnum type = TypeResponseEnum.SUCCESS;
	private int sourceId;
	private int indexOfController;
	/**
	 * A new package reports a connected database unless this is set to false.
	 */
	private boolean dataBaseConnected = true;
	private boolean isEditable = true;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public String getKeyMsg() {
		return keyMsg;
	}

	public void setKeyMsg(String keyMsg) {
		this.keyMsg = keyMsg;
	}

	public TypeResponseEnum getType() {
		return type;
	}

	public void setType(TypeResponseEnum type) {
		this.type = type;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public int getIndexOfController() {
		return indexOfController;
	}

	public void setIndexOfController(int indexOfController) {
		this.indexOfController = indexOfController;
	}

	public boolean isDataBaseConnected() {
		return dataBaseConnected;
	}

	public void setDataBaseConnected(boolean dataBaseConnected) {
		this.dataBaseConnected = dataBaseConnected;
	}

	public void setIsEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Package && ((Package) obj).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		// Calls the payload's toString, so large payloads produce long text.
		return "Package[id=" + id + ", command=" + command + ", type=" + type + ", keyMsg=" + keyMsg
				+ ", sourceId=" + sourceId + ", indexOfController=" + indexOfController
				+ ", dataBaseConnected=" + dataBaseConnected + ", isEditable=" + isEditable
				+ ", object=" + object + "]";
	}
}
