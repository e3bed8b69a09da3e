/*
 * Passes each package back to its responser. For command 21 only, it then waits 100 ms and pushes
 * the connection status of every dispatcher to the sessions through SessionContainer.
 * removeHandler does nothing, since this class registers no response handlers.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.communication.SessionContainer;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.interfaces.ControllerCommandInterface;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;

public class UntreatedPackageBI extends CommonBI implements ControllerCommandInterface {


	@Override
	public void processCommand(Package pkg, ResponserInterface responser) {
		responser.processResponse(pkg);
		switch(pkg.getCommand()){
		
		case 21:
			// Send the controllers' connection status to the clients
			try {
				// Blocks the calling thread before the status is sent; an interrupt is only
				// logged, and the status still goes out.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.LOGGER.error("Exception: "+e.getMessage(),e);
			}
			SessionContainer.getInstance().notifyConnectionStatus(SocketContainer.getInstance().getAllDispatchers());
			break;
			// Any other command is only echoed.
			default:
				break;
		}
	}

	@Override
	public void removeHandler(ResponserInterface responseHandler, boolean isError, Controller controller) {
		
	}
}
