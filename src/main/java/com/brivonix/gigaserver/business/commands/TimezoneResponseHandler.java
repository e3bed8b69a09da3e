/*
 * Timezone response handler that logs a debug line naming the command type given at construction
 * and otherwise ignores the package it receives.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;

public class TimezoneResponseHandler implements ResponserInterface
{

	private DispatcherStatus _dispatcher=null;
	private String _commandType=null;
	
	
	public TimezoneResponseHandler(DispatcherStatus pDispatcher, String pCommandType)
	{
		_dispatcher=pDispatcher;
		_commandType=pCommandType;
	}
	
	@Override
	public void processResponse(Package pkg) {
		Log.LOGGER.debug("Timezone Command Received. "+_commandType);
	}
	
}
