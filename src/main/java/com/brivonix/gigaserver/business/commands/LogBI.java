/*
 * Builds raw commands that read and delete a controller's oldest log entry, plus the packages that
 * go with them. Each command builder advances the static _id shared by all LogBI instances. Both
 * package getters reuse that value with command 6 without advancing it, so a getter should follow
 * its command.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.communication.controllers.Command;
import com.brivonix.gigaserver.control.controllers.ControllerConstants;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.exception.InvalidSeedException;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;

/**
 * Bi log class.
 * 
 */
public class LogBI extends CommonBI {
	
	/** The _command. */
	private Command _command = null;

	/** The _package. */
	private Package _package = null;

	/** The _id. */
	private static short _id = 0;
	

	/**
	 * Process send log command.
	 * 
	 * @param numberController the number controller
	 */
	public byte[] processSendLogCommand(Number numberController){
	   _command = new Command();
	   _command.setCommandType(ControllerConstants.RETRIEVE_OLDEST_LOG);
	   increasePackageID();
	   _command.setDestination(numberController);
	   byte[] cmd = null;
    	try {
			// Returns null when the builder throws InvalidSeedException; the error is only logged.
			cmd = getCommandBuilder().createCommand(_command);
		} catch (InvalidSeedException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		
		return cmd;
    }
    	
    /**
     * Process remove log command.
     * @param numberController
     */
    public byte[] processRemoveLogCommand(Number numberController){
    	_command = new Command();
		_command.setCommandType(ControllerConstants.REMOVE_OLDEST_LOG);
		increasePackageID();
		_command.setDestination(numberController);
		byte[] cmd = null;
    	try {
			cmd = getCommandBuilder().createCommand(_command);
		} catch (InvalidSeedException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		
		return cmd;
    }
    	
	
	/**
	 * Package for the retrieve log response.
	 */
	public Package getRetrievePackage() {
		_package = new Package();
		_package.setId(_id);
		// The retrieve and remove getters build the same package: the current _id and command 6.
		_package.setCommand(6);
    	return _package;
	}
	
    public Package getRemovePackage() {
    	_package = new Package();
		_package.setId(_id);
		_package.setCommand(6);
    	return _package;
    }
	

	/**
	 * Increase package id.
	 */
	private static void increasePackageID() {
		// Ids cycle through 1..1000, wrapping from 1000 to 1; 0 appears only before the first
		// command.
		if (_id >= 1000)
			_id = 1;
		else
			_id++;
	}
	

	/**
	 * Empty: no handlers are tracked here.
	 */
	@Override
	public void removeHandler(ResponserInterface responseHandler,
			boolean isError, Controller controller) {
		
	}

}
