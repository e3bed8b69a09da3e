package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.FunctionDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Function;

/**
 * Class to manage Functions.
 */
public class FunctionBean extends CommonBean {

	private FunctionDAO dao = null;

	/**
	 * Constructor
	 */
	public FunctionBean() {
		super();
		dao = new FunctionDAO();
	}

	@Override
	public Object create(Object vo) {
		Package response = getInstanceResponse("ipass.function.create");
		try {
			response.setObject(dao.create(vo));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}
	
	@Override
	public Object delete(Object vo) {
		Package response = getInstanceResponse("ipass.function.remove");
		try {
			dao.delete(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object list(Object filter) {
		Package response = getInstanceResponse("ipass.function.list");
		try {
			response.setObject(dao.list(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object search(Object filter) {
		Package response = getInstanceResponse("ipass.function.list");
		try {
			response.setObject(dao.search(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object update(Object vo) {
		Package response = getInstanceResponse("ipass.function.update");
		try {
			dao.update(vo);
			// The response holds the object that was sent in, not a copy read back after the
			// update.
			response.setObject(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	/**
	 * A success response means the lookup threw nothing, while a failure sets the error fields and
	 * may set a more specific key.
	 */
	@Override
	public Object exist(Object vo) {
		Package response = getInstanceResponse("ipass.function.exist");
		try {
			Function function = (Function) vo;
			// The lookup result is discarded; only whether an exception is thrown matters.
			dao.existFunction(function.getFunctionId());
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}
	
	/*
	 * (non-Javadoc) Checks whether the cause of this exception is a table not
	 * found.
	 * 
	 * @param e The exception to be checked.
	 * 
	 * @param response The response to which we want to attach the key message
	 * that identifies the error.
	 */
	private void checkCause(DAOException e, Package response) {
		// The cause's message is preferred because the DAO wraps the underlying error. A null
		// message will throw NullPointerException from contains.
		String msg = (e.getCause() == null) ? e.getMessage() : e.getCause()
				.getMessage();
		// Matches on message text, so any change in the wording of the underlying error stops this
		// key from being set, and only the general error remains.
		if (msg.contains("Function") && msg.contains("not found")) {
			response.setKeyMsg("ipass.function.removed.table");
		}
	}
}
