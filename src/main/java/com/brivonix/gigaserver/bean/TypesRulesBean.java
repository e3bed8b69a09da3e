/*
 * Wraps a TypesRulesDAO so that create, update, delete, list and search each return a response
 * Package under an ipass.types.rules key. DAO failures are passed to fillErrorResponse and logged
 * rather than thrown. exist returns null without touching the DAO.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.TypesRulesDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;

public class TypesRulesBean extends CommonBean {
	
	/**
	 * Built once in the constructor and shared by all calls on this bean.
	 */
	private TypesRulesDAO _typesRulesDAO = null;
	
	public TypesRulesBean() {
		_typesRulesDAO = new TypesRulesDAO();
	}

	/**
	 * The response payload is whatever the DAO's create returns, not the vo passed in.
	 */
	public Object create(Object vo) {
		Package response = getInstanceResponse("ipass.types.rules.create");
		try {
			response.setObject(_typesRulesDAO.create(vo));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	public Object update(Object vo) {
		Package response = getInstanceResponse("ipass.types.rules.update");
		try {
			_typesRulesDAO.update(vo);
			response.setObject(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	/**
	 * No payload is set on the response here, unlike create and update.
	 */
	public Object delete(Object vo) {
		Package response = getInstanceResponse("ipass.types.rules.remove");
		try {
			_typesRulesDAO.delete(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	public Object list(Object filter) {
		Package response = getInstanceResponse("ipass.types.rules.list");
		try {
			response.setObject(_typesRulesDAO.list(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	public Object search(Object filter) {
		// search reports under the list key, the same as list.
		Package response = getInstanceResponse("ipass.types.rules.list");
		try {
			response.setObject(_typesRulesDAO.search(filter));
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
