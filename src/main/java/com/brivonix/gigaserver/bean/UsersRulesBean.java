/*
 * Wraps a UsersRulesDAO so that create, update, delete, list and search each return a response
 * Package under an ipass.users.rules key. Any DAOException is passed to fillErrorResponse and
 * logged instead of thrown. exist returns null.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.UsersRulesDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;

public class UsersRulesBean extends CommonBean {
	
	/**
	 * Built once in the constructor and reused by all calls.
	 */
	private UsersRulesDAO _usersRulesDAO = null;
	
	public UsersRulesBean() {
		_usersRulesDAO = new UsersRulesDAO();
	}

	public Object create(Object vo) {
		Package response = getInstanceResponse("ipass.users.rules.create");
		try {
			// The payload is the DAO's create result, while update below returns the caller's vo.
			response.setObject(_usersRulesDAO.create(vo));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	public Object update(Object vo) {
		Package response = getInstanceResponse("ipass.users.rules.update");
		try {
			_usersRulesDAO.update(vo);
			response.setObject(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	public Object delete(Object vo) {
		Package response = getInstanceResponse("ipass.users.rules.remove");
		try {
			// No payload is set on the response for delete.
			_usersRulesDAO.delete(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	public Object list(Object filter) {
		Package response = getInstanceResponse("ipass.users.rules.list");
		try {
			response.setObject(_usersRulesDAO.list(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	public Object search(Object filter) {
		// Reported under the list key, the same as list.
		Package response = getInstanceResponse("ipass.users.rules.list");
		try {
			response.setObject(_usersRulesDAO.search(filter));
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
