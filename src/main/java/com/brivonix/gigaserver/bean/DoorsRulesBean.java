/*
 * Maps create, update, delete, list and search for door rules onto DoorsRulesDAO. Each result is
 * wrapped in a response Package built from the operation's message key, and a DAOException fills
 * an error response and is logged. Unlike the other beans, it maps no exception message to a
 * specific key.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.DoorsRulesDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;

/**
 * Classe para gerenciar as regras das portas
 */
public class DoorsRulesBean extends CommonBean {
	private DoorsRulesDAO _doorsRulesDAO = null;
	
	public DoorsRulesBean() {
		_doorsRulesDAO = new DoorsRulesDAO();
	}
	
	@Override
	public Object create(Object vo) {
		Package response = getInstanceResponse("ipass.doors.rules.create");
		
		try {
			response.setObject(_doorsRulesDAO.create(vo));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		
		return response;
	}

	/**
	 * After a successful update, the response echoes the submitted value.
	 */
	@Override
	public Object update(Object vo) {
		Package response = getInstanceResponse("ipass.doors.rules.update");

		try {
			_doorsRulesDAO.update(vo);
			response.setObject(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		
		return response;
	}
	
	@Override
	public Object delete(Object vo) {
		Package response = getInstanceResponse("ipass.doors.rules.remove");

		try {
			_doorsRulesDAO.delete(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	@Override
	public Object list(Object filter) {
		Package response = getInstanceResponse("ipass.doors.rules.list");
		
		try {
		    response.setObject(_doorsRulesDAO.list(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		
		return response;
	}

	/**
	 * search reuses the same message key as list.
	 */
	@Override
	public Object search(Object filter) {
		Package response = getInstanceResponse("ipass.doors.rules.list");
	
		try {
			response.setObject(_doorsRulesDAO.search(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	/**
	 * exist does not call the DAO and returns null instead of a Package, so callers receive no
	 * response object.
	 */
	@Override
	public Object exist(Object vo) {
		return null;
	}
}
