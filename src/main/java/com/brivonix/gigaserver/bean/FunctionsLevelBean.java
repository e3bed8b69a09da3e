/*
 * Exposes create, delete, list, search, update and exist for function-to-level links, each as one
 * FunctionsLevelDAO call wrapped in a Package keyed by an "ipass.level" message. A DAOException
 * marks the response as an error and is logged, not rethrown. The link is addressed by a composite
 * key of function id and level id. Only exist passes the error to checkCause, which can swap in a
 * more specific message key.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.FunctionsLevelDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.FunctionsLevel;

/**
 * Class to manage Functions Level.
 */
public class FunctionsLevelBean extends CommonBean {

	private FunctionsLevelDAO dao = null;

	/**
	 * Constructor
	 */
	public FunctionsLevelBean() {
		super();
		dao = new FunctionsLevelDAO();
	}

	@Override
	public Object create(Object vo) {
		Package response = getInstanceResponse("ipass.level.insert");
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
		Package response = getInstanceResponse("ipass.level.delete");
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
		Package response = getInstanceResponse("ipass.level.list");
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
		Package response = getInstanceResponse("ipass.level.list");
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
		Package response = getInstanceResponse("ipass.level.update");
		try {
			dao.update(vo);
			// The response echoes the caller's vo; no result from dao.update is used.
			response.setObject(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object exist(Object vo) {
		Package response = getInstanceResponse("ipass.level.exist");
		try {
			FunctionsLevel functionsLevel = (FunctionsLevel) vo;
			// Both parts of the composite key are passed. Success means existFunction threw
			// nothing, since no value is read from it.
			dao.existFunction(functionsLevel.getPk().getFunctionId(),
					functionsLevel.getPk().getLevelId());
		} catch (DAOException e) {
			fillErrorResponse(response);
			// checkCause runs after fillErrorResponse, so a key it sets is the last key this
			// method writes.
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
		// The cause's message is used when there is a cause, otherwise the exception's own
		// message. A null message would make the contains calls below throw NullPointerException.
		String msg = (e.getCause() == null) ? e.getMessage() : e.getCause()
				.getMessage();
		// Both substrings must appear. A message containing "Level/Function" but not "not found"
		// leaves the key as fillErrorResponse set it.
		if (msg.contains("Level/Function") && msg.contains("not found")) {
			response.setKeyMsg("ipass.level.removed.table");
		}
	}
}
