/*
 * Wraps HolidayDAO create, update, delete, list, search and existence checks in Package responses
 * keyed by holiday message keys. Each DAOException is caught, flagged on the package and logged;
 * only exist also passes it to checkCause for a more specific key.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.HolidayDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Holiday;

public class HolidayBean extends CommonBean {
	
	private HolidayDAO dao = null;

	public HolidayBean(){
		dao = new HolidayDAO();
	}
	
	@Override
	public Object create(Object vo) {
		Package response = getInstanceResponse("ipass.holiday.create");
		try {
			response.setObject(dao.create(vo));
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}
	
	@Override
	public Object delete(Object vo) {
		Package response = getInstanceResponse("ipass.holiday.remove");
		try {
			// The input is set on the response before the DAO delete runs, so it is on the package
			// whether or not the delete throws.
			response.setObject(vo);
			dao.delete(vo);
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}
	
	@Override
	public Object list(Object filter) {
		Package response = getInstanceResponse("ipass.holiday.list");
		try {
    		response.setObject(dao.list(filter));
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}
	
	@Override
	public Object search(Object filter) {
		Package response = getInstanceResponse("ipass.holiday.list");
		try {
    		// Unlike list, this calls the DAO's search, yet uses the list message key.
    		response.setObject(dao.search(filter));
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}
	
	@Override
	public Object update(Object vo) {
		Package response = getInstanceResponse("ipass.holiday.update");
		
		try {
    		dao.update(vo);
    		// The submitted object is what the response carries after a successful update.
    		response.setObject(vo);
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		
		return response;
	}

	@Override
	public Object exist(Object vo) {
		Package response = getInstanceResponse("ipass.holiday.exist");
		try {
			Holiday holiday = (Holiday) vo;
			// Checks by holiday id only and ignores the DAO result; a missing holiday shows up as
			// a DAOException that checkCause turns into the removed-table key.
			dao.existHoliday(holiday.getHolidayId());
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}
	
	private void checkCause(DAOException e, Package response) {
		String msg = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
		if (msg.contains("Holiday") && msg.contains("not found")) {
			response.setKeyMsg("ipass.holiday.removed.table");
		}
	}	

}
