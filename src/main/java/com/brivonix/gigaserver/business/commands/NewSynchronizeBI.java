/*
 * Runs one controller synchronization as a Runnable for a thread: run passes the stored controller
 * and responser to synchronizeController with the flag true.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.vo.Controller;

public class NewSynchronizeBI implements Runnable{

	private SynchronizeBI _synchronizeBI = null;
	private Controller _controller = null;
	private ResponserInterface _interface = null;
	
	public NewSynchronizeBI(SynchronizeBI synchronizeBI, Controller controller, ResponserInterface responserInterface){
		_synchronizeBI = synchronizeBI;
		_controller = controller;
		_interface = responserInterface;
	}
	@Override
	public void run() {
		
		// A null SynchronizeBI makes run do nothing.
		if(_synchronizeBI != null){
			
			_synchronizeBI.synchronizeController(_controller, _interface, true);
		}
	}

}
