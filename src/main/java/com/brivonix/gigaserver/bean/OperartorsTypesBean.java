/*
 * Exposes operator types for reading only: list returns the DAO result in a Package, and exist
 * checks for a type by its composite key. Create, update, delete and search return null.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.OperatorsTypeDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.OperatorsType;

public class OperartorsTypesBean extends CommonBean {
	
	private OperatorsTypeDAO dao = null;
	
	public OperartorsTypesBean() {
		dao = new OperatorsTypeDAO();
	}
	
	@Override
	public Object create(Object vo) {
		return null;
	}

	@Override
	public Object delete(Object vo) {

		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object list(Object filter) {

		Package response = getInstanceResponse("ipass.operatorType.list");
		
		try {
			response.setObject(dao.list(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error( "Exception: " + e.getMessage(), e);
		}
		
		return response;
	}

	@Override
	public Object search(Object filter) {

		return null;
	}

	@Override
	public Object update(Object vo) {

		return null;
	}

	public Object exist(Object vo) {
		Package response = getInstanceResponse("ipass.operatorType.exist");
		try {
			OperatorsType operatorsType = (OperatorsType)vo;
			// The key has two parts, an operator id and a type id, and both come from the object's
			// key. The DAO result is discarded, so only a thrown exception marks the response.
			dao.existOperatorType(operatorsType.getPk().getOperatorId(), operatorsType.getPk().getTypeId());
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error( "Exception: " + e.getMessage(), e);
		}
		
		return response;
	}
	
	private void checkCause(DAOException e, Package response){
		String msg;
		
		if (e.getCause() == null)
			msg = e.getMessage();
		else
			msg = e.getCause().getMessage();
		
		// Only a message naming Operator Type and "not found" sets the specific key; any other
		// failure keeps the generic error response.
		if (msg.contains("Operator Type") && msg.contains("not found")) {
			response.setKeyMsg("ipass.operatorType.removed.table");
		} 
	}
}
