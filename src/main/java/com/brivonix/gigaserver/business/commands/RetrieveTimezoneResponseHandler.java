/*
 * Receives one timezone response, stores its list and wakes threads waiting on this handler's
 * monitor; after any response getTimeZones returns a list, never null.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.vo.Timezone;

import java.util.ArrayList;
import java.util.List;

public class RetrieveTimezoneResponseHandler implements ResponserInterface {

	private List<Timezone> timezones;
	private boolean _error = false;

	public RetrieveTimezoneResponseHandler() {
		timezones = null;
	}

	@Override
	public void processResponse(com.brivonix.gigautil.packages.Package pkg) {
		
		this._error = false;
		
		synchronized (this) {
			if (pkg.getObject() instanceof List) {
				this.timezones = (List<Timezone>)pkg.getObject();
			} else {
				// Any non-List object yields an empty list; only the ERROR type also sets the
				// flag.
				this.timezones = new ArrayList<Timezone>();
				if(pkg.getType() == TypeResponseEnum.ERROR){
					this._error = true;
				}
			}
			// notifyAll wakes waiters whatever the outcome.
			notifyAll();
		}
	}

	public List<Timezone> getTimeZones() {
		return this.timezones;
	}
	
	public boolean containError() {
		return this._error;
	}
}
