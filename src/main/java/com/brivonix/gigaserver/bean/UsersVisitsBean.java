/*
 * Gives read-only access to user visit records through a UsersVisitsDAO. list and search return a
 * response Package holding the DAO result, or an error response with the exception logged. create,
 * update, delete and exist return null.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.UsersVisitsDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;

public class UsersVisitsBean extends CommonBean{
	
	private UsersVisitsDAO dao = null;
	
	public UsersVisitsBean(){
		dao = new UsersVisitsDAO();
	}

	@Override
	public Object create(Object vo) {
		return null;
	}

	@Override
	public Object delete(Object vo) {
		return null;
	}

	@Override
	public Object list(Object filter) {
		Package response =  getInstanceResponse("ipass.usersVisits.list");
		try {
			response.setObject(dao.list(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	@Override
	public Object search(Object filter) {
		// Unlike the other beans here, search has its own key, ipass.usersVisits.search, separate
		// from the list key.
		Package response =  getInstanceResponse("ipass.usersVisits.search");
		try {
			response.setObject(dao.search(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}

	@Override
	public Object update(Object vo) {
		return null;
	}

	@Override
	public Object exist(Object vo) {
		return null;
	}

}
