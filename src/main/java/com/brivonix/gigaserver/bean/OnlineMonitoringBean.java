/*
 * Wraps OnlineMonitoringDAO so that each request returns a Package tagged with the operation's
 * key. Create returns what the DAO created, update echoes the submitted object once the DAO
 * accepts it, and delete returns a response with no object. List and search return the DAO result.
 * Any DAOException marks the response as an error and is logged. Exist always returns null.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.OnlineMonitoringDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;

public class OnlineMonitoringBean extends CommonBean {

	private OnlineMonitoringDAO _monitoringDAO = null;

	public OnlineMonitoringBean() {
		_monitoringDAO = new OnlineMonitoringDAO();
	}

	@Override
	public Object create(Object vo) {

		Package response = getInstanceResponse("ipass.monitoring.create");

		try {
			response.setObject(_monitoringDAO.create(vo));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	@Override
	public Object update(Object vo) {

		Package response = getInstanceResponse("ipass.monitoring.update");

		try {
			_monitoringDAO.update(vo);
			// The input object is returned as the update result, not a copy reloaded from the DAO.
			response.setObject(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	@Override
	public Object delete(Object vo) {

		Package response = getInstanceResponse("ipass.monitoring.remove");

		try {
			_monitoringDAO.delete(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
            Log.LOGGER.error( "Exception: " + e.getMessage(), e);
		}

		return response;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object list(Object filter) {

		Package response = getInstanceResponse("ipass.monitoring.list");

		try {
			response.setObject(_monitoringDAO.list(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
            Log.LOGGER.error( "Exception: " + e.getMessage(), e);
		}

		return response;
	}

	@Override
	public Object search(Object filter) {
		
		Package response = getInstanceResponse("ipass.monitoring.list");
		try {
			response.setObject(_monitoringDAO.search(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
            Log.LOGGER.error( "Exception: " + e.getMessage(), e);
		}

		return response;
	}

	@Override
	public Object exist(Object vo) {
		return null;
	}
}
