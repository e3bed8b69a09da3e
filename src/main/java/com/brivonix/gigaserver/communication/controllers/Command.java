package com.brivonix.gigaserver.communication.controllers;

import com.brivonix.gigaserver.control.controllers.ControllerConstants;

/**
 * envelopped command to be sent to controller.
 * 
 *
 */
public class Command {

	/**
	 * Destination, index and payload all start null; nothing in this class checks them before use.
	 */
	private Number _destination = null;

	private Number _index = null;
	
	/**
	 * Starts as ControllerConstants.NONE rather than null, so a Command built without
	 * setCommandType still carries that constant.
	 */
	private byte[] _commandType = ControllerConstants.NONE;
	
	private byte[] _payload = null;
	
	
	/**
	 *  get playload to send 
	 * @return
	 */
	public byte[] getPayload() {
		return _payload;
	}

	/**
	 * set payload to send 
	 * @param payload
	 */
	public void setPayload(byte[] payload) {
		// Stores the caller's array as given, so later changes to it by the caller show through
		// getPayload.
		this._payload = payload;
	}

	/**
	 *  destination controller ID number
	 * @return
	 */
	public Number getDestination() {
		return _destination;
	}

	/**
	 * set destination controller ID number	 
	 * @param destination
	 */
	public void setDestination(Number destination) {
		this._destination = destination;
	}

	/**
	 * get command type
	 * @return
	 */
	public byte[] getCommandType() {
		return _commandType;
	}

	/**
	 * set command type 
	 * @param commandType
	 */
	public void setCommandType(byte[] commandType) {
		this._commandType = commandType;
	}
	
	/**
	 * get command Index
	 * @return
	 */
	public Number getIndex() {
		return _index;
	}

	/**
	 * set command Index
	 * @param index
	 */
	public void setIndex(Number index) {
		this._index = index;
	}

}
