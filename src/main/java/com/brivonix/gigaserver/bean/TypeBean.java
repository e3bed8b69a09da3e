/*
 * Exposes log type CRUD over a LogTypeDAO. Each operation builds a response Package under an
 * ipass.type key and calls the DAO; on a DAOException it passes the response to fillErrorResponse
 * and logs the error instead of throwing. Only exist refines the error further through checkCause.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.LogTypeDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.LogType;

public class TypeBean extends CommonBean {
	
	private LogTypeDAO dao;
	
	public TypeBean() {
		dao = new LogTypeDAO();
	}

	@Override
	public Object create(Object vo) {
		Package response = getInstanceResponse("ipass.type.create");
		try {
			response.setObject(dao.create(vo));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);			
		}
		return response;
	}

	@Override
	public Object delete(Object vo) {
		Package response = getInstanceResponse("ipass.type.remove");
		try {
			dao.delete(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);			
		}
		return response;
	}

	@Override
	public Object list(Object filter) {
		Package response =  getInstanceResponse("ipass.type.list");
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
		Package response =  getInstanceResponse("ipass.type.list");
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
		Package response = getInstanceResponse("ipass.type.update");
		try {
			dao.update(vo);
			// The response carries the caller's vo, not a value read back, and it is set only when
			// update succeeds.
			response.setObject(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);			
		}
		return response;
	}

	@Override
	public Object exist(Object vo) {
		Package response = getInstanceResponse("ipass.type.exist");
		try {
			// vo must be a LogType, and the lookup uses its typeId alone.
			LogType type = (LogType) vo;
			dao.existType(type.getTypeId());
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		return response;
	}
	
	/**
	 * Both substrings must appear, case-sensitively, in the cause's message or, when there is no
	 * cause, in the exception's own message. For example, a message holding "Type" and "not found"
	 * sets the key ipass.type.removed.table, while "type not found" sets nothing here.
	 */
	private void checkCause(DAOException e, Package response) {
		String msg = e.getCause() == null ? e.getMessage() : e.getCause().getMessage(); 

		if (msg.contains("Type") && msg.contains("not found")) {
			response.setKeyMsg("ipass.type.removed.table");
		}
	}

}
