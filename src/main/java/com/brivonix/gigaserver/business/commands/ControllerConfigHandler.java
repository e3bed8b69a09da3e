/*
 * Carries one yes/no acknowledgement from a controller reply to a thread waiting on this object.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.packages.Package;

/**
 * @see ResponserInterface
 * 
 */
public class ControllerConfigHandler implements ResponserInterface {
	private boolean _ACK = false;
	
	@Override
	public void processResponse(Package pkg) {
		synchronized (this) {
			// A reply without an object leaves _ACK unchanged but still wakes the waiter.
			if (pkg != null && pkg.getObject() != null)
				_ACK = (Boolean) pkg.getObject();
			
			this.notifyAll();
		}
	}

	/**
	 * Método que prove o Acknoledge do pacote
	 * 
	 * @return
	 */
	public boolean isACK() {
		return _ACK;
	}
}
