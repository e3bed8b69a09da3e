package com.brivonix.gigaserver.communication.controllers;

import com.brivonix.gigautil.util.Log;

import java.util.Collection;

/**
 * When a controller looses the connection to the server, it'll try to reconnect 
 * periodically. After a controller is connected again, it'll be assigned a new CommandDispatcher.
 * 
 *
 */
public class ControllerCommunicationManager extends Thread {

    /**
     * while running, this thread will try to reconnect all closed controllers connections;
     */
	private boolean _keepAlive = true;
	
	/**
	 * all defined controllers	  
	 */
	private Collection<DispatcherStatus> _dispatcherStatus = null;

	
	private int _timeToSleep = 10000;

	/**
	 * class constructor.
	 * @param dispatcherStatus
	 */
	public ControllerCommunicationManager(Collection<DispatcherStatus> dispatcherStatus) {
	    this._dispatcherStatus = dispatcherStatus;
	    setName("ControllerCommunicationManager");
	}

	/**
	 * try to reconnect the enabled controllers that are disconnected.
	 */
	@Override
	public void run() {
		
		try {
			// The first check waits 10 s so initializers can run first.
			Thread.sleep(_timeToSleep);
		} catch (InterruptedException e1) {
			Log.LOGGER.error("Exception: "+e1.getMessage(), e1);
		}
		
		while (_keepAlive) {
			// Waits 60 s when nothing needed reconnecting, 10 s after any attempt.
			_timeToSleep = 60000;
			for (DispatcherStatus dispatcherStatus : getDispatcherStatus()) {
				if(dispatcherStatus.isEnable()){
					// Status 2 is what ControllerInitializer sets when the dispatcher fails to
					// connect.
					if(dispatcherStatus.getConnectionStatus() == 2){
			            Log.LOGGER.debug("Trying reconnect controller : " + dispatcherStatus.getController().getIp());
			            SocketContainer.getInstance().startDispatcher(dispatcherStatus.getController().getControllerId().intValue());
			            _timeToSleep=10000;
					}
				}
			}	
			try {
			 	Thread.sleep(_timeToSleep);
			} catch (InterruptedException e) {
				Log.LOGGER.error("Exception: "+e.getMessage(), e);
			}
			Log.LOGGER.debug("Trying reconnect controllers without connection.");
		}
	}

	public synchronized void stopThread() {
	    _keepAlive = false;
	    Log.LOGGER.debug("ControllerCommunicationManager connection closed");
	}
	
	public synchronized void updateListDispatchers(Collection<DispatcherStatus> dispatcherStatus) {
	    // Replaces the whole collection; a loop already running keeps iterating the old one.
	    this._dispatcherStatus = dispatcherStatus;
	}
	
	/**
	 * get the list of all the defined controllers    
	 * @return
	 */
	private synchronized Collection<DispatcherStatus> getDispatcherStatus(){
	    return this._dispatcherStatus;
	}
}
