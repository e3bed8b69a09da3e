/*
 * Routes control requests to ControlDAO using the shared bean pattern: build a Package keyed by
 * the operation, call the DAO, and on DAOException flag the response as an error and log it.
 * create and search put the DAO's result in the payload, update echoes the input, and delete and
 * exist carry only the key message and status.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.ControlDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Control;

public class ControlBean extends CommonBean{

	/**
	 * One DAO instance per bean, built in the constructor.
	 */
	private ControlDAO _controlDAO = null;

	public ControlBean(){
		_controlDAO = new ControlDAO();
	}

	@Override
	public Object create(Object objeto) {

		Package response = getInstanceResponse("ipass.control.create");

		try {

			response.setObject(_controlDAO.create(objeto));

		} catch (DAOException e) {

			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);

		}

		return response;
	}

	@Override
	public Object delete(Object objeto) {

		Package response = getInstanceResponse("ipass.control.remove");

		try {

			_controlDAO.delete(objeto);
		} catch (DAOException e) {

			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}

		return response;
	}

	@Override
	public Object exist(Object objeto) {

		Package response = getInstanceResponse("ipass.control.exist");

		try {
			Control control = (Control) objeto;
			// The control must carry a non-null id, which is narrowed to int for the DAO.
			_controlDAO.existControl(control.getControlId().intValue());
		} catch (DAOException e) {

			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}

		return response;
	}

	@Override
	public Object list(Object objeto) {

		Package response = getInstanceResponse("ipass.control.list");

		try {

			response.setObject(_controlDAO.list(objeto));

		} catch (DAOException e) {

			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}

		return response;
	}

	@Override
	public Object search(Object objeto) {

		// Uses the list key message, the same as list.
		Package response = getInstanceResponse("ipass.control.list");

		try {
			response.setObject(_controlDAO.search(objeto));
		} catch (DAOException e) {

			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);

		}

		return response;
	}

	@Override
	public Object update(Object objeto) {

		Package response = getInstanceResponse("ipass.control.update");

		try {
			_controlDAO.update(objeto);
			// On success the input object is returned as the payload.
			response.setObject(objeto);
		} catch (DAOException e) {

			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}

		return response;
	}

}
