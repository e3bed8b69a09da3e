/*
 * Exposes create, update, delete, list and search on group rules by delegating each call to one
 * GroupsRulesDAO and wrapping the outcome in a Package built from a message key. A DAOException is
 * caught in each, marked on the package through fillErrorResponse and logged, so callers read
 * failure from the returned package rather than from an exception.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.GroupsRulesDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;

public class GroupsRulesBean extends CommonBean {

	private GroupsRulesDAO _groupsRulesDAO = null;
	
	public GroupsRulesBean() {
		_groupsRulesDAO = new GroupsRulesDAO();
	}

	@Override
	public Object create(Object vo) {
		Package response = getInstanceResponse("ipass.groups.rules.create");
		
		try {
			response.setObject(_groupsRulesDAO.create(vo));
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		
		return response;
	}

	@Override
	public Object update(Object vo) {
		Package response = getInstanceResponse("ipass.groups.rules.update");
		
		try {
    		// The submitted object is what the response carries after a successful update.
    		this._groupsRulesDAO.update(vo);
    		response.setObject(vo);
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		
		return response;
	}

	@Override
	public Object delete(Object vo) {
		Package response = getInstanceResponse("ipass.groups.rules.remove");
		
		try {
			// No object is set, so a successful delete returns only the keyed package.
			this._groupsRulesDAO.delete(vo);
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		
		return response;
	}

	@Override
	public Object list(Object filter) {
		Package response = getInstanceResponse("ipass.groups.rules.list");
		
		try {
    		response.setObject(this._groupsRulesDAO.list(filter));
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		
		return response;
	}

	@Override
	public Object search(Object filter) {
		// Shares the list message key; only the DAO method differs.
		Package response = getInstanceResponse("ipass.groups.rules.list");
		
		try {			
    		response.setObject(this._groupsRulesDAO.search(filter));
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		
		return response;
	}

	@Override
	public Object exist(Object vo) {
		return null;
	}

}
