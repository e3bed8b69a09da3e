/*
 * Receives one response holding a holiday list, stores it and wakes threads waiting on this
 * handler's monitor; callers then read getHolidays and containError.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.vo.Holiday;

import java.util.List;

public class RetrieveHolidayResponseHandler implements ResponserInterface {

	private List<Holiday> holidays;
	private boolean _error = false;

	public RetrieveHolidayResponseHandler() {
		holidays = null;
	}

	@Override
	public synchronized void processResponse(
			com.brivonix.gigautil.packages.Package pkg) {
		
		this._error = false;
		
		synchronized (this) {
			// A package that is neither a List nor an ERROR leaves holidays as before, null if
			// none arrived yet.
			if (pkg.getObject() instanceof List) {
				this.holidays = (List<Holiday>)pkg.getObject();
			}else if (pkg.getType() == TypeResponseEnum.ERROR){
				this._error = true;
			}
			notifyAll();
		}
	}

	public List<Holiday> getHolidays() {
		return this.holidays;
	}
	
	public boolean containError() {
		return this._error;
	}
}
