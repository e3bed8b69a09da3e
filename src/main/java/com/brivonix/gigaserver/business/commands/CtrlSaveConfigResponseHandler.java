package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.packages.Package;

public class CtrlSaveConfigResponseHandler implements ResponserInterface {
	
	/**
	 * Set by processResponse under the object's lock; waiters are woken by notifyAll.
	 */
	private boolean ACK = false;
	
	
	@Override
	public void processResponse(Package pkg) {
		synchronized(this){
			// Assumes the package object is a Boolean; null would fail on unboxing.
			ACK = (Boolean) pkg.getObject();
			notifyAll();
		}
	}
    
    public boolean isACK() {
		return ACK;
	}

}
