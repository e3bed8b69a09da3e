package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Doors;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Classe para consumir as informações da tabela doors.
 * 
 */
public class DoorsDAO extends AnnotationDAO {

	/**
	 * Retorna a classe do VO mapeado por este DAO.
	 */
	@Override
	protected Class getClassType() {
		return Doors.class;
	}

	/**
	 * Verifica se a porta com o ID passado existe ou não no banco de dados.
	 * 
	 * @param doorId
	 *            ID da porta a ser buscada.
	 * @throws DAOException
	 *             Se a porta não existe.
	 */
	public void existDoor(Number doorId) throws DAOException {
		// A SQLException is only logged and leaves exist false, so a failed query also throws the
		// not-found DAOException.
		String sql = "select door_id from doors where door_id = ?";

		PreparedStatement ps = null;
		ResultSet resultSet = null;
		boolean exist = false;

		try {
			this.conn = this.getConnection();
			ps = this.conn.prepareStatement(sql);
			// intValue() truncates ids beyond the int range, and a null id throws.
			ps.setInt(1, doorId.intValue());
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
		
		throw new DAOException("Door " + doorId + " not found.");

	}

}
