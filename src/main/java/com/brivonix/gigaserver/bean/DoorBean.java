/*
 * Turns DoorsDAO calls into response Packages. Each method starts a response with its own message
 * key, runs one DAO call, and on a DAOException fills an error response and logs it. Only exist
 * also refines the message key, through checkCause.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.DoorsDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Doors;

public class DoorBean extends CommonBean {

	private DoorsDAO dao = null;

	public DoorBean() {
		dao = new DoorsDAO();
	}

	@Override
	public Object create(Object vo) {
		Package response = getInstanceResponse("ipass.door.create");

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
		Package response = getInstanceResponse("ipass.door.remove");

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
		Package response = getInstanceResponse("ipass.door.list");

		try {
			response.setObject(dao.list(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	/**
	 * search reuses the same message key as list.
	 */
	@Override
	public Object search(Object filter) {
		Package response = getInstanceResponse("ipass.door.list");

		try {
			response.setObject(dao.search(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	/**
	 * The response echoes the object that was passed in rather than a reloaded copy.
	 */
	@Override
	public Object update(Object vo) {
		Package response = getInstanceResponse("ipass.door.update");

		try {
			dao.update(vo);
			response.setObject(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	/**
	 * The response carries no object; the outcome is shown only by whether an error was filled in.
	 */
	@Override
	public Object exist(Object vo) {
		Package response = getInstanceResponse("ipass.door.exist");

		try {
			Doors door = (Doors) vo;
			dao.existDoor(door.getDoorId());
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}
	
	/**
	 * Uses the cause's message when one exists. A message containing both Door and not found
	 * switches the key to the removed-table one; any other message keeps the current key.
	 */
	private void checkCause(DAOException e, Package response) {
		String msg = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
		
		if (msg.contains("Door") && msg.contains("not found")) {
			response.setKeyMsg("ipass.door.removed.table");
		}			
	}
}
