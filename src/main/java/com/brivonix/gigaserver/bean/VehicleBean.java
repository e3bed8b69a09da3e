/*
 * Wraps VehicleDAO calls for vehicles in response packages. Each operation builds a response under
 * its own message key and calls the DAO. On DAOException it marks the response as an error, lets
 * checkCause pick a more specific key for known database failures, and logs the exception. The
 * returned Object is the package rather than the raw DAO result, so callers read errors from it
 * instead of catching exceptions.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.VehicleDAO;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Vehicle;

/**
 * Define as operações para a entidade Vehicle.
 * 
 */
public class VehicleBean extends CommonBean {

	/** Objeto de Acesso aos dados de Vehicle */
	private VehicleDAO dao;

	public VehicleBean() {
		this.dao = new VehicleDAO();
	}

	@Override
	public Object create(Object vo) {
		// The response is created before the DAO call, so a failing call still returns a package
		// that starts with this key.
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.vehicle.create");
		try {
			response.setObject(dao.create(vo));
		} catch (final DAOException e) {
			fillErrorResponse(response);
			// checkCause runs after fillErrorResponse, so any key it sets replaces whatever key
			// the response holds at that point.
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object delete(Object vo) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.vehicle.remove");
		try {
			// The delete result is not stored, so a successful delete returns the package with no
			// object set.
			dao.delete(vo);
		} catch (final DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object list(Object filter) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.vehicle.list");
		try {
			response.setObject(dao.list(filter));
		} catch (final DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object search(Object filter) {
		// search reuses the list message key rather than having a key of its own.
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.vehicle.list");
		try {
			response.setObject(dao.search(filter));
		} catch (final DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object update(Object vo) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.vehicle.update");
		try {
			dao.update(vo);
			// The caller's own vo is returned after the update, not a value read back through the
			// DAO.
			response.setObject(vo);
		} catch (final DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object exist(Object vo) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.vehicle.exist");
		try {
			// No object is set on success, so the caller learns the outcome only from whether the
			// response was marked as an error.
			final Vehicle vehicle = (Vehicle) vo;
			dao.exist(vehicle.getVehicleId());
		} catch (final DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	/**
	 * Verifica a causa do erro de SQL (registro removido, nome duplicado ou
	 * associação com usuários) e define a mensagem de resposta correspondente.
	 * 
	 * @param e
	 * @param response
	 */
	private void checkCause(DAOException e, com.brivonix.gigautil.packages.Package response) {
		// Prefers the cause's message, such as a database error wrapped by the DAO, and falls back
		// to the DAOException's own message.
		final String msg = (e.getCause() == null) ? e.getMessage() : e.getCause().getMessage();
		// The checks run in order and the first match wins. A message like "Vehicle 7 not found"
		// gives the removed key, and one naming uq_vehicles_name gives that key. A message that
		// matches nothing leaves the key unchanged.
		if (msg.contains("Vehicle") && msg.contains("not found")) {
			response.setKeyMsg("ipass.vehicle.removed.table");
		} else if (msg.contains("uq_vehicles_name")) {
			response.setKeyMsg("uq_vehicles_name");
		} else if (msg.contains("fk_users_vehicles_vehicles")) {
			response.setKeyMsg("fk_users_vehicles_vehicles");
		}
	}
}
