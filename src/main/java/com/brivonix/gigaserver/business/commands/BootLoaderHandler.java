/*
 * Holds the boot loader reply for a thread waiting on this object: processResponse records the
 * Boolean reply as the ACK flag and wakes all waiters, and isACK returns that flag.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.packages.Package;

public class BootLoaderHandler implements ResponserInterface {
	private boolean _ACK = false;
	
	public void processResponse(Package pkg) {
		synchronized (this) {
			if ((pkg != null) && (pkg.getObject() != null)) {
				_ACK = ((Boolean) pkg.getObject()).booleanValue();
			}
			notifyAll();
		}
	}
	
	public boolean isACK(){
		return _ACK;
	}

}
