/*
 * Reports OperatorsFunction as its type to AnnotationDAO and adds a check that an
 * operator–function link exists in operators_functions.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.OperatorsFunction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OperatorsFunctionDAO extends AnnotationDAO {

	@Override
	protected Class getClassType() {
		return OperatorsFunction.class;
	}
	
	/**
	 * Returns when the link row exists and throws DAOException otherwise; a logged SQLException
	 * also ends in that exception. The function id comes first in the arguments and the message
	 * but is bound second.
	 */
	public void existOperatorsFunction(Number functionId, Number operatorId) throws DAOException {
		String sql = "select operator_id, function_id from operators_functions where operator_id = ? and function_id = ?";
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		boolean exist = false;
		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, operatorId.intValue());
			ps.setInt(2, functionId.intValue());
			resultSet = ps.executeQuery();
			exist = resultSet.next();
		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		} finally {
			closeConnection(null, ps, resultSet, null);
		}
		if(exist){
			return;
		}
		throw new DAOException("Operator Function " + functionId + " - " + operatorId + " not found.");
	}

}
