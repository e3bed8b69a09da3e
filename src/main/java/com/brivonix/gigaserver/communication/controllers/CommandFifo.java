package com.brivonix.gigaserver.communication.controllers;

import com.brivonix.gigaserver.control.controllers.ControllerConstants;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.ByteUtil;

import java.util.ArrayList;

/**
 * commands to be sent to the controllers are listed here FIFO. 
 * 
 *
 */
public class CommandFifo {

	private ArrayList<Fifo> _commands = null;
		
	/**
	 * class constructor:
	 */
	public CommandFifo() {
		_commands = new ArrayList<Fifo>();
	}
	
	/**
	 * when a new request is posted to be sent to a controller.
	 * @param cmd
	 * @param pkg
	 * @param responser
	 */
	public synchronized void add(byte[] cmd, Package pkg, ResponserInterface responser) {
		Fifo fifo = new Fifo();
		fifo.setCommand(cmd);
		fifo.setPkg(pkg);
		fifo.setResponser(responser);
		
		// Reads the 2-byte command code at offset 9 of the unencrypted frame.
		long command = ByteUtil.byteArrayToLong(cmd, 9, 2);
        if (command == ControllerConstants.getIntValue(ControllerConstants.REMOVE_ALL_USERS)) {
        	// Removing all users gets 300 s instead of the 60 s default.
        	fifo.setTimeout(300000);
        }
		
		_commands.add(fifo);
	}

	/**
	 * to remove a request from the list to be sent to controller.
	 * @return
	 */
	public synchronized Fifo pop() {
		// Throws if the list is empty; callers check isEmpty first.
		return _commands.remove(0);		
	}
	/**
	 * returns true if no requests needs to be sent to controller.
	 * @return
	 */
	public synchronized boolean isEmpty() {
		return _commands.isEmpty();
	}
	
	/**
	 * clean the whole list of requests pushed on the commandFify.
	 */
	public synchronized void clear() {
		_commands.clear();
	}
	
	public synchronized int size() {
		return _commands.size();
	}
	
	public synchronized ArrayList<Fifo> list() {
		// Returns the live list, not a copy; callers iterating it are not covered by this lock.
		return _commands;
	}
}
