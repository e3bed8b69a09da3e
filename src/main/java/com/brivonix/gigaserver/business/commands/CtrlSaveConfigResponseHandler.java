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
			// Only a reply carrying true is an ACK; an error reply (no package, or no flag in it)
			// reads as not saved and still wakes the waiters.
			ACK = pkg != null && Boolean.TRUE.equals(pkg.getObject());
			notifyAll();
		}
	}
    
    public boolean isACK() {
		return ACK;
	}

}
