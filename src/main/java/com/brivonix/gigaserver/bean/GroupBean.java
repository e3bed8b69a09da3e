/*
 * Exposes create, delete, list, search, update and exist for groups, each as one GroupDAO call
 * wrapped in a Package keyed by an "ipass.group" message. Unlike the level bean, every method
 * sends a DAOException through checkCause after fillErrorResponse. That way any operation can
 * report a missing group table or a known constraint name as its message key. Errors are logged
 * and returned in the response, never rethrown.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.GroupDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Group;

/**
 * Class to manage Groups.
 */
public class GroupBean extends CommonBean {

	private GroupDAO dao = null;

	/**
	 * Constructor
	 */
	public GroupBean() {
		super();
		dao = new GroupDAO();
	}

	@Override
	public Object create(Object vo) {
		Package response = getInstanceResponse("ipass.group.create");
		try {
			response.setObject(dao.create(vo));
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object delete(Object vo) {
		Package response = getInstanceResponse("ipass.group.remove");
		try {
			dao.delete(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object list(Object filter) {
		Package response = getInstanceResponse("ipass.group.list");
		try {
			response.setObject(dao.list(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object search(Object filter) {
		Package response = getInstanceResponse("ipass.group.list");
		try {
			response.setObject(dao.search(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object update(Object vo) {
		Package response = getInstanceResponse("ipass.group.update");
		try {
			dao.update(vo);
			// The caller's vo is echoed back as the updated group.
			response.setObject(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}
	
	@Override
	public Object exist(Object vo) {
		Package response = getInstanceResponse("ipass.group.exist");
		try {
			Group group = (Group) vo;
			// Only the group id is checked, and success means existGroup threw no DAOException.
			dao.existGroup(group.getGroupId());
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}
	
	/*
	 * (non-Javadoc) Checks whether the cause of this exception is a table not
	 * found or a known constraint violation.
	 * 
	 * @param e The exception to be checked.
	 * 
	 * @param response The response to which we want to attach the key message
	 * that identifies the error.
	 */
	private void checkCause(DAOException e, Package response) {
		// The cause's message is preferred over the wrapper's own message. A null message would
		// throw NullPointerException at the contains checks.
		String msg = (e.getCause() == null) ? e.getMessage() : e.getCause()
				.getMessage();
		// The checks run in order and the first match wins. A message containing "Group", "not
		// found" and "uq_groups_name" gets "ipass.group.removed.table".
		if (msg.contains("Group") && msg.contains("not found")) {
			response.setKeyMsg("ipass.group.removed.table");
		} else if (msg.contains("uq_groups_name")) {
			response.setKeyMsg("uq_groups_name");
		} else if (msg.contains("fk_users_groups_groups")) {
			// The foreign key name is likewise passed through as the key. An unmatched message
			// leaves the key from fillErrorResponse.
			response.setKeyMsg("fk_users_groups_groups");
		}
	}
}
