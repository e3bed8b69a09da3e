/*
 * Exposes users-controllers records through a UsersControllerDAO. Each call becomes a response
 * Package, and each DAOException becomes a logged error response rather than a thrown one. Only
 * exist runs the extra checkCause step, which maps a not-found message to a specific key.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.UsersControllerDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.UsersController;

public class UsersControllerBean extends CommonBean {

	private UsersControllerDAO dao = null;

	public UsersControllerBean() {
		dao = new UsersControllerDAO();
	}

	@Override
	public Object create(Object vo) {
		Package response = getInstanceResponse("ipass.users_controllers.create");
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
		Package response = getInstanceResponse("ipass.users_controllers.remove");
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
		// list and search share the key ipass.users_controllers.list; only the DAO method they
		// call differs.
		com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.users_controllers.list");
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
		com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.users_controllers.list");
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
		Package response = getInstanceResponse("ipass.users_controllers.update");
		try {
			dao.update(vo);
			response.setObject(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object exist(Object vo) {
		// This call uses the key ipass.userController.exist, which is spelled differently from the
		// ipass.users_controllers keys used by the other methods.
		Package response = getInstanceResponse("ipass.userController.exist");
		try {
			UsersController uc = (UsersController) vo;
			// The record is looked up by its composite key: the controller id and the user number
			// from getPk(). vo must be a UsersController with a non-null pk.
			dao.existUsersController(uc.getPk().getControllerId(), uc.getPk().getUserNumber());
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	/**
	 * Matches case-sensitively on both "User Controller" and "not found" in the cause's message,
	 * or in the exception's own message when there is no cause. A message containing only one of
	 * the two sets no key here.
	 */
	private void checkCause(DAOException e, Package response) {
		String msg = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();

		if (msg.contains("User Controller") && msg.contains("not found")) {
			response.setKeyMsg("ipass.userController.removed.table");
		}
	}
}
