/*
 * Adapts alarm requests to AlarmDAO and wraps each outcome in a Package whose key message names
 * the operation. Every method builds the response first and then calls the DAO. On a DAOException
 * it marks that same response as an error through the inherited fillErrorResponse and logs it, so
 * callers receive a Package rather than an exception.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.AlarmDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Alarm;

public class AlarmBean extends CommonBean{
	
	/**
	 * Created once in the constructor and reused by every operation of this bean.
	 */
	private AlarmDAO alarmDAO = null;

	public AlarmBean(){
		this.alarmDAO = new AlarmDAO();
	}
	
	@Override
	public Object create(Object objeto) {
		
		Package response = this.getInstanceResponse("ipass.alarm.create");
		
		try {
			// The DAO's return value, not the input object, becomes the payload.
			response.setObject(this.alarmDAO.create(objeto));
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		} 
		
		return response;
	}

	@Override
	public Object delete(Object objeto) {
		
		Package response = this.getInstanceResponse("ipass.alarm.remove");
		
		try {
			this.alarmDAO.delete(objeto);
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		} 
		
		return response;
	}

	@Override
	public Object exist(Object objeto) {
		
		Package response = this.getInstanceResponse("ipass.alarm.exist");
		
		try {
			Alarm alarm = (Alarm)objeto;
			// Only the id of the incoming Alarm reaches the DAO; the argument must be an Alarm,
			// since a failed cast is not caught here.
			this.alarmDAO.existAlarm(alarm.getAlarmId());
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		} 
		
		return response;
	}

	@Override
	public Object list(Object objeto) {
		
		Package response = this.getInstanceResponse("ipass.alarm.list");
		
		try {
			// The argument is not used; the listing comes from listWithOperator.
			response.setObject(this.alarmDAO.listWithOperator());
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		} 
		
		return response;
	}

	@Override
	public Object search(Object objeto) {
		
		// Shares the list key message, so clients receive search and list results under the same
		// key.
		Package response = this.getInstanceResponse("ipass.alarm.list");
		
		try {
			response.setObject(this.alarmDAO.search(objeto));
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		} 
		
		return response;
	}

	@Override
	public Object update(Object objeto) {
		
		Package response = this.getInstanceResponse("ipass.alarm.update");
		
		try {
			this.alarmDAO.update(objeto);
			// On success the caller's own object is echoed back as the payload.
			response.setObject(objeto);
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		} 
		
		return response;
	}

}
