/*
 * Builds commands that read and set a controller's clock. getValidateControllerCmd returns the raw
 * bytes for a time read, and getRetrivePackage supplies the package that goes with it.
 * sendConfigTimeCmd sends the local current time through invokeCommand with a command-16 package.
 * Each command advances the static _id shared by all instances, while the package getters reuse
 * its current value without advancing it, so a getter must follow the command it belongs to.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.communication.controllers.Command;
import com.brivonix.gigaserver.control.controllers.ControllerConstants;
import com.brivonix.gigaserver.interfaces.ControllerCommandInterface;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.exception.InvalidSeedException;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;

import java.util.Date;
import java.util.GregorianCalendar;

public class DeviceTimeBI extends CommonBI implements ControllerCommandInterface{

	private Command _command = null;
	private Package _package = null;
	private static short _id = 0;

	public byte[] getValidateControllerCmd(Controller controller) {
	    _command = new Command();
		_command.setCommandType(ControllerConstants.RETRIEVE_DEVICE_TIME);
		_command.setDestination(controller.getNumberController().intValue());
		increasePackageID();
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
     * Sends the ConfigTIME command.
     * @param numberController
     */
    public void sendConfigTimeCmd(int numberController, ResponserInterface responser){
	 	
	    _command = new Command();
		_command.setCommandType(ControllerConstants.CONFIGURE_DEVICE_TIME);
		_command.setDestination(numberController);
		_command.setPayload(getConfigTimePayload());
		increasePackageID();
		// No dispatcher is passed here; the reply is meant for responser.
		invokeCommand(null, _command, getConfigPackage(), responser);
    	
    }
    
    public Package getRetrivePackage() {
    	_package = new Package();
		_package.setId(_id);
		_package.setCommand(2);
    	return _package;
	}
	
    private Package getConfigPackage() {
    	_package = new Package();
		_package.setId(_id);
		_package.setCommand(16);
    	return _package;
    }
	
	
    /**
     * Builds the payload with the current date and time.
     */
    private byte[] getConfigTimePayload(){
    	GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(new Date());
		byte payload[] = new byte[7];		
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so the device gets 0 for Sunday through 6 for
		// Saturday; MONTH is zero-based, hence the +1.
		int dayOfWeek = gc.get(GregorianCalendar.DAY_OF_WEEK) - 1;
		int dayOfMonth = gc.get(GregorianCalendar.DAY_OF_MONTH);
		int month = gc.get(GregorianCalendar.MONTH) + 1;
		int year = gc.get(GregorianCalendar.YEAR);
		int second = gc.get(GregorianCalendar.SECOND);
		int minute = gc.get(GregorianCalendar.MINUTE);
		int hour = gc.get(GregorianCalendar.HOUR_OF_DAY);
		
		
		payload[0] = (byte)second; 
		payload[1] = (byte)minute;
		payload[2] = (byte)hour;
		payload[3] = (byte)dayOfWeek;
		payload[4] = (byte)dayOfMonth;
		payload[5] = (byte)month;
		// Only the year modulo 1000 is sent, as the seventh byte after seconds, minutes, 24-hour
		// hour, weekday, day and month.
		payload[6] = (byte)(year%1000);
    	
		return payload;
    }

	private static void increasePackageID() {
		// Ids cycle through 1..1000: the first call turns 0 into 1, and 1000 wraps back to 1.
		if (_id >= 1000)
			_id = 1;
		else
			_id++;
	}

	/**
	 * Empty interface methods; nothing is done for either call.
	 */
	@Override
	public void removeHandler(ResponserInterface responseHandler,
			boolean isError, Controller controller) {}
	
	@Override
        public void processCommand(Package pkg,
                        ResponserInterface clientResponse) {
                
        }
}
