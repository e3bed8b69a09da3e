package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Function;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Classe para consumir as informações da tabela functions.
 * 
 * 
 */
public class FunctionDAO extends AnnotationDAO {
	
	/**
	 * Retorna a classe do VO mapeado por este DAO.
	 */
	@Override
	protected Class getClassType() {
		return Function.class;
	}
	
	/**
	 * Verifica se a Function com o ID passado existe ou não no banco de dados.
	 * 
	 * @param functionId
	 *            ID da function a ser buscada.
	 * @throws DAOException
	 *             Se a function não existe.
	 */
	public void existFunction(Number functionId) throws DAOException {
		// A SQLException is only logged and leaves exist false, so a failed query also ends in the
		// not-found DAOException.
		String sql = "select function_id from functions where function_id = ?";

		PreparedStatement ps = null;
		ResultSet resultSet = null;
		boolean exist = false;

		try {
			this.conn = this.getConnection();
			ps = this.conn.prepareStatement(sql);
			// intValue() truncates ids beyond the int range, and a null id throws.
			ps.setInt(1, functionId.intValue());
			resultSet = ps.executeQuery();

			exist = resultSet.next();
		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		} finally {
			this.closeConnection(null, ps, resultSet, null);
		}
		
		if (exist) {
			return;
		}
		
		throw new DAOException("Function " + functionId + " not found.");

	}
		
}
