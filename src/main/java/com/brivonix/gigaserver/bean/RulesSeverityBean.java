/*
 * Adapts a RulesSeverityDAO to the bean interface: each of create, update, delete, list and search
 * builds a response Package under a message key and calls the matching DAO method. On a
 * DAOException it passes the response to fillErrorResponse and logs the exception instead of
 * throwing. exist does nothing and returns null.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.RulesSeverityDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;

public class RulesSeverityBean extends CommonBean {
	
	/**
	 * Created once in the constructor and reused by every call on this bean.
	 */
	private RulesSeverityDAO _rulesSeverityDAO = null;
	
	public RulesSeverityBean() {
		_rulesSeverityDAO = new RulesSeverityDAO();
	}

	public Object create(Object vo) {
		Package response = getInstanceResponse("ipass.rules.severity.create");
		try {
			response.setObject(_rulesSeverityDAO.create(vo));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}
	
	public Object update(Object vo) {
		Package response = getInstanceResponse("ipass.rules.severity.update");
		try {
			_rulesSeverityDAO.update(vo);
			// The payload is the caller's own vo, not a value read back, and it is set only when
			// update returns without a DAOException.
			response.setObject(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	public Object delete(Object vo) {
		Package response = getInstanceResponse("ipass.rules.severity.remove");
		try {
			_rulesSeverityDAO.delete(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	public Object list(Object filter) {
		Package response = getInstanceResponse("ipass.rules.severity.list");
		try {
			response.setObject(_rulesSeverityDAO.list(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	public Object search(Object filter) {
		// Uses the same message key as list, so the two calls differ only in the DAO method they
		// run.
		Package response = getInstanceResponse("ipass.rules.severity.list");
		try {
			response.setObject(_rulesSeverityDAO.search(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	public Object exist(Object vo) {
		return null;
	}

}
