/*
 * Brings one controller online on its own thread by building a CommandDispatcher for the given
 * DispatcherStatus. It records connection status 1 if the socket connected and 2 otherwise, and
 * when connected it queues a validation command whose reply goes to a ControllerValidator. The
 * dispatcher thread is started in both cases. The status's initializing flag stays raised for the
 * whole attempt and is lowered on both success and failure.
 */
package com.brivonix.gigaserver.communication.controllers;

import com.brivonix.gigaserver.business.ControllerValidator;
import com.brivonix.gigaserver.business.commands.DeviceTimeBI;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;

/**
 * This class is responsible for creating the dispatcher of a controller and trying to 
 * establish a connection to it;
 * 
 *
 */
public class ControllerInitializer extends Thread {

	private DispatcherStatus _dispatcherStatus = null;
	

	public ControllerInitializer(DispatcherStatus dispatcherStatus) {
	    this._dispatcherStatus = dispatcherStatus;
	    setName("ControllerInitializer");
	}

	/**
	 * start the dispatcher of the controller and validate it when connected. 
	 */
	@Override
	public void run() {
		_dispatcherStatus.setInitialing(true);
		try {
		    SocketContainer.getInstance().addControllerMsg(BundleUtil.getMsg(
		    	"ipass.dispatcher.start", 
		    	new Object[] {_dispatcherStatus.getController().getIp(), 
		    	_dispatcherStatus.getController().getNumberController()}));
			CommandDispatcher cDispatcher = new CommandDispatcher(_dispatcherStatus.getController());
			// Stored before createControllerValidator reads it back from the status.
			_dispatcherStatus.setDispatcher(cDispatcher);
			if(cDispatcher.isConnected()) {
					_dispatcherStatus.setConnectionStatus(1);
			    	byte[] validationCMD = new DeviceTimeBI().getValidateControllerCmd(_dispatcherStatus.getController());
			    	Package pkg = new DeviceTimeBI().getRetrivePackage();
					// Queued before cDispatcher.start, so validation is the first command the
					// dispatcher sends.
					cDispatcher.sendCommand(validationCMD, pkg, createControllerValidator());
			}else {
			    	// Status 2 is what ControllerCommunicationManager looks for to retry through
			    	// SocketContainer.startDispatcher.
			    	_dispatcherStatus.setConnectionStatus(2);
			}
			cDispatcher.start();			
			_dispatcherStatus.setEnable(true);
			SocketContainer.getInstance().updateControllerList();
			_dispatcherStatus.setInitialing(false);
		} catch (Exception e) {
			// On failure, enable and the connection status are left unchanged, and an error
			// message is posted instead.
			_dispatcherStatus.setInitialing(false);
			Log.LOGGER.debug("Error When Adding Controller Dispatcher Into Container.");
			SocketContainer.getInstance().addControllerMsg(BundleUtil.getMsg("ipass.dispatcher.start.error", 
				          new Object[] {_dispatcherStatus.getController().getIp(), _dispatcherStatus.getController().getNumberController()}));
		}
	}

    private ControllerValidator createControllerValidator() {
        
        ControllerValidator controllerValidator = new ControllerValidator(_dispatcherStatus.getDispatcher());
        controllerValidator.setController(_dispatcherStatus.getController());
        return controllerValidator;
    }

}
