/*
 * Exposes timezone CRUD over a TimeZoneDAO and returns a response Package from each call instead
 * of throwing. On a DAOException from create, delete, update or exist, the response goes to
 * fillErrorResponse and then to checkCause, which sets a more specific message key based on the
 * database error text. list and search only pass the response to fillErrorResponse.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.TimeZoneDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Timezone;

public class TimeZoneBean extends CommonBean{
	
	private TimeZoneDAO dao = null;
	
	public TimeZoneBean() {
		dao = new TimeZoneDAO();
	}

	@Override
	public Object create(Object vo) {
		Package response = getInstanceResponse("ipass.timezone.create");
		try {
			response.setObject(dao.create(vo));
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	@Override
	public Object delete(Object vo) {
		Package response = getInstanceResponse("ipass.timezone.remove");
		// The given vo is put in the response before the delete runs, so it is returned whether or
		// not the delete succeeds.
		response.setObject(vo);
		try {
			dao.delete(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	@Override
	public Object list(Object filter) {
		com.brivonix.gigautil.packages.Package response =  getInstanceResponse("ipass.timezone.list");
		try {
			response.setObject(dao.list(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	@Override
	public Object search(Object filter) {
		com.brivonix.gigautil.packages.Package response =  getInstanceResponse("ipass.timezone.list");
		try {
			response.setObject(dao.search(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	@Override
	public Object update(Object vo) {
		Package response = getInstanceResponse("ipass.timezone.update");
		try {
			dao.update(vo);
			response.setObject(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	@Override
	public Object exist(Object vo) {
		Package response = getInstanceResponse("ipass.timezone.exist");
		try {
			// vo must be a Timezone. Any other type throws ClassCastException, which this catch
			// does not handle.
			Timezone timeZone = (Timezone) vo;
			dao.existTimeZone(timeZone.getTimezoneId());
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}
	
	/**
	 * Reads the cause's message when there is one, and otherwise the exception's own. The three
	 * tests run in order, so if the text matches more than one, setKeyMsg is called for each match
	 * and the last one is called last; for example, the foreign-key name is set after the
	 * unique-constraint name.
	 */
	private void checkCause(DAOException e, Package response) {
		String msg = e.getCause() == null ? e.getMessage() : e.getCause().getMessage(); 

		if (msg.contains("TimeZone") && msg.contains("not found")) {
			response.setKeyMsg("ipass.timezone.removed.table");
		}
		
		if(msg.contains("uq_timezones_name")){
			response.setKeyMsg("uq_timezones_name");
		}
		if(msg.contains("fk_hierarchies_controllers_timezones")){
			response.setKeyMsg("fk_hierarchies_controllers_timezones");
		}
	}
}
