/*
 * Wraps VehiclesRulesDAO calls for vehicle rules in response packages, each under its own message
 * key. On DAOException it marks the response as an error and logs the exception. No cause is
 * inspected, so no per-cause message key is chosen here. exist does not use the DAO and returns
 * null instead of a package.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.VehiclesRulesDAO;
import com.brivonix.gigautil.util.Log;

/**
 * Define as operações para a entidade VehiclesRules.
 * 
 */
public class VehiclesRulesBean extends CommonBean {

	/** Objeto de Acesso aos dados de VehiclesRules */
	private VehiclesRulesDAO _vehiclesRulesDAO;

	public VehiclesRulesBean() {
		this._vehiclesRulesDAO = new VehiclesRulesDAO();
	}

	@Override
	public Object create(Object vo) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.vehicles.rules.create");
		try {
			response.setObject(_vehiclesRulesDAO.create(vo));
		} catch (final DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object update(Object vo) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.vehicles.rules.update");
		try {
			// After a successful update, the input vo itself is returned as the response object.
			_vehiclesRulesDAO.update(vo);
			response.setObject(vo);
		} catch (final DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object delete(Object vo) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.vehicles.rules.remove");
		try {
			// No object is set on the response after a delete.
			_vehiclesRulesDAO.delete(vo);
		} catch (final DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object list(Object filter) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.vehicles.rules.list");
		try {
			response.setObject(_vehiclesRulesDAO.list(filter));
		} catch (final DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object search(Object filter) {
		// search reuses the list message key.
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.vehicles.rules.list");
		try {
			response.setObject(_vehiclesRulesDAO.search(filter));
		} catch (final DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}


	@Override
	public Object exist(Object vo) {
		// Unlike the other operations, this returns null rather than a response package, so
		// callers must check for null before reading it.
		return null;
	}
}
