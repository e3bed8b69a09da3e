/*
 * Holds one queued controller request: the raw command bytes, the package describing it, the
 * responser to notify, and a timeout in milliseconds.
 */
package com.brivonix.gigaserver.communication.controllers;

import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.packages.Package;

/**
 * A model class to keep all data related to a request to be sent to controller.
 * 
 *
 */	
public class Fifo {

	private ResponserInterface _responser = null;
	private byte[] _command = null;
	private Package _pkg = null;
	/**
	 * Default 60000 ms. CommandFifo.add raises it to 300000 for REMOVE_ALL_USERS, and the
	 * dispatcher passes it to startTimer.
	 */
	private int _timeout = 60000;
	
	public ResponserInterface getResponser() {
		return _responser;
	}
	public void setResponser(ResponserInterface responser) {
		this._responser = responser;
	}
	public byte[] getCommand() {
		return _command;
	}
	public void setCommand(byte[] command) {
		this._command = command;
	}
	public Package getPkg() {
		return _pkg;
	}
	public void setPkg(Package pkg) {
		this._pkg = pkg;
	}
	public void setTimeout(int timeout) {
		this._timeout = timeout;					
	}
	public int getTimeout() {
		return _timeout;
	}
}
