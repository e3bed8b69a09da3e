/*
 * User response handler that logs the command type given at construction together with the
 * package's response type, padded with blank lines, and does nothing else.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;

public class UserResponseHandler implements ResponserInterface {

	private DispatcherStatus _dispatcher=null;
	private String _commandType=null;
	
	
	public UserResponseHandler(DispatcherStatus pDispatcher, String pCommandType)
	{
		_dispatcher=pDispatcher;
		_commandType=pCommandType;
	}
	
	@Override
	public void processResponse(Package pkg) {
		// A null package makes getType throw here.
		Log.LOGGER.debug("\n\n\nUser Command Received. "+_commandType +" Type: "+pkg.getType()+"\n\n\n");
	}

}
