package com.brivonix.gigaserver.communication.controllers;

import com.brivonix.gigautil.vo.Controller;

import java.io.Serializable;

/**
 *	keeps the state of the dispatcher of a controller.
 */
public class DispatcherStatus implements Serializable{
    
	private static final long serialVersionUID = -1683330145620671233L;
	
	/**
	 * Dispatcher, controller and status accessors are not synchronized, unlike the enable and
	 * initialising flags.
	 */
	private CommandDispatcher _dispatcher = null;
	private Controller _controller = null;			
	/**
	 * 0 is the starting value, 1 connected, 2 failed to connect, as set by ControllerInitializer.
	 */
	private int _connectionStatus = 0;
	/**
	 * Starts enabled; the reconnect thread retries only enabled controllers.
	 */
	private boolean _isEnable = true;
	private boolean _isInitialing = false;


	
	public CommandDispatcher getDispatcher() {
		return _dispatcher;
	}
	public void setDispatcher(CommandDispatcher dispatcher) {
		this._dispatcher = dispatcher;
	}
	public int getConnectionStatus() {
		return _connectionStatus;
	}
	public void setConnectionStatus(int connectionStatus) {
		this._connectionStatus = connectionStatus;
	}
	public void setController(Controller controller) {
		this._controller = controller;		
	}
	public Controller getController() {
		return _controller;
	}


	/**
	 * is the controller enable for transfer data?
	 * @return
	 */
	public synchronized boolean isEnable() {
		return _isEnable;
	}
	/**
	 * enable the controller for data transfering.	
	 * @param isEnable
	 */
	public synchronized void setEnable(boolean isEnable) {
		this._isEnable = isEnable;
	}
    
    /**
     * is the dispatcher of the controller being initialized?
     * @return
     */
    public synchronized boolean isInitialing() {
        return this._isInitialing;
    }    
    /**
     * mark the dispatcher of the controller as being initialized or not.
     * @param isInitialing
     */
    public synchronized void setInitialing(boolean isInitialing) {
        this._isInitialing = isInitialing;
    }    
}
