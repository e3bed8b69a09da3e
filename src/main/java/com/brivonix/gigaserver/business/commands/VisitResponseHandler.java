/*
 * Visit response handler that records whether a user-command reply succeeded and wakes every
 * thread waiting on its monitor. Only packages keyed ipass.msg.user or ipass.msg.user.error count:
 * an ERROR type sets the result to false, any other type to true.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;

public class VisitResponseHandler implements ResponserInterface {

	private DispatcherStatus _dispatcher=null;
	private String _commandType=null;
	/**
	 * Stays false until a matching reply arrives, so isSuccess called before any reply returns
	 * false.
	 */
	private boolean _success=false;
	
	public VisitResponseHandler(DispatcherStatus pDispatcher, String pCommandType)
	{
		_dispatcher=pDispatcher;
		_commandType=pCommandType;
	}
	
	/**
	 * Process the user response 
	 */
	@Override
	public void processResponse(Package pkg) {
		Log.LOGGER.debug("Visit Command Received. "+_commandType+" Type: "+(pkg!=null ? pkg.getType() : null));
		// Null packages and other keys are only logged; they change nothing and wake no one.
		if(pkg!=null && pkg.getKeyMsg()!=null && (pkg.getKeyMsg().equals("ipass.msg.user") ||  pkg.getKeyMsg().equals("ipass.msg.user.error"))){
			
			synchronized (this) {
				
				if(pkg.getType()==TypeResponseEnum.ERROR) {
					_success=false;
                }
				else{
					_success=true;
				}
				// Wakes threads waiting on this handler only after the result is set, inside the
				// same lock.
				notifyAll();
			}
		}
	}

	/**
	 * @return the _success
	 */
	public boolean isSuccess() {
		return _success;
	}
	
	

}
