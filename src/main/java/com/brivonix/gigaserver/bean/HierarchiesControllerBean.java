/*
 * Wraps HierarchiesControllerDAO calls on hierarchy, controller and timezone links in keyed
 * Package responses, catching each DAOException, flagging the package and logging it. Delete and
 * exist also run checkCause, which reads the error text to put a more specific message key on the
 * package for a missing link or a foreign-key conflict.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.HierarchiesControllerDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.HierarchiesController;

public class HierarchiesControllerBean extends CommonBean {
	
	private HierarchiesControllerDAO dao = null;

	public HierarchiesControllerBean(){
		dao = new HierarchiesControllerDAO();
	}
	@Override
	public Object create(Object vo) {
		Package response = getInstanceResponse("ipass.hierarchy.insert");
		try {
			response.setObject(dao.create(vo));
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object delete(Object vo) {
		Package response = getInstanceResponse("ipass.hierarchy.delete");
		try {
			dao.delete(vo);
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object list(Object filter) {
		Package response = getInstanceResponse("ipass.hierarchy.list");
		try {
    		response.setObject(dao.list(filter));
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}
	
	@Override
	public Object search(Object filter) {
		Package response = getInstanceResponse("ipass.hierarchy.list");
		try {
    		response.setObject(dao.list(filter));
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}
	
	@Override
	public Object update(Object vo) {
		Package response = getInstanceResponse("ipass.hierarchy.update");
		
		try {
    		dao.update(vo);
    		response.setObject(vo);
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		
		return response;
	}

	@Override
	public Object exist(Object vo) {
		Package response = getInstanceResponse("ipass.hierarchy.exist");
		try {
			HierarchiesController h = (HierarchiesController) vo;
			dao.existHierarchyController(h.getPk().getHierarchyId(), h.getPk().getControllerId(), h.getPk().getTimeZoneId());
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}
	
	/**
	 * Reads the cause's message when there is a cause, else the exception's own. Both tests run
	 * independently, so a message naming the foreign key overrides the not-found key when both
	 * match.
	 */
	private void checkCause(DAOException e, Package response) {
		String msg = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
		if (msg.contains("Hierarchy/Controller/TimeZone") && msg.contains("not found")) {
			response.setKeyMsg("ipass.hierarchy.removed.table.erro");
		}
		if (msg.contains("fk_hierarchies_controllers_timezones")){
			response.setKeyMsg("fk_hierarchies_controllers_timezones");
		}
	}

}
