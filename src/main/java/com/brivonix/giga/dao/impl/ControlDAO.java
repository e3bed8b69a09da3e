/*
 * Reads and writes the controls table through the AnnotationDAO base, which maps rows to Control
 * objects. Deleting a control first removes its UsersController rows. Updating writes a null user
 * number with its own statement before the base update runs. Listing copies each row's current
 * user number into its old user number. Further methods check that a control id exists and set the
 * access mode of all of a user's controls to blocked or permitted.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.enumerator.AccessModeControlEnum;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Control;
import com.brivonix.gigautil.vo.UsersController;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 ** Classe para consumir as informações da tabela controls.
 * 
 */
public class ControlDAO extends AnnotationDAO {

	/**
	 * Retorna a classe do VO mapeado por este DAO.
	 */
	@Override
	protected Class getClassType() {
		return Control.class;
	}

	@Override
	public void delete(Object vo) throws DAOException {
		Control control = (Control) vo;
		UsersControllerDAO controllerDAO = new UsersControllerDAO();
		// The filter has nulls everywhere except its last argument, the control's id. The
		// dependent rows are removed before the control itself is deleted.
		controllerDAO.delete(new UsersController(null, null, null, null, null, null, null, control.getControlId()));
		super.delete(vo);
	}
	
	/**
	 * Atualiza o objeto na tabela controls.
	 */
	@Override
	public void update(Object vo) throws DAOException {
		
		Control control = (Control) vo;
		// A null user number is set to null by a separate statement. Any SQL error there is only
		// logged, and super.update still runs in every case.
		if (control.getUserNumber() == null) {
			String sql = "update controls set user_number = null where control_id = ?";
			PreparedStatement preparedStatement = null;
			try {
				preparedStatement = this.getConnection().prepareStatement(sql);
				preparedStatement.setLong(1, control.getControlId().longValue());
				preparedStatement.executeUpdate();
			}
			catch (SQLException e) {
				Log.LOGGER.error("Exception: " + e.getMessage(), e);
			}
			finally {
				this.closeConnection(null, preparedStatement, null, null);
			}
		}
		
		super.update(vo);
	}

	@Override
	public List list(Object filter) throws DAOException {
		List<Control> controls = super.list(filter);
		if (controls != null) {
			for (Control control : controls) {
				// Each listed control keeps a copy of its loaded user number in oldUserNumber, so
				// later code can see whether it changed. A null list is returned unchanged.
				control.setOldUserNumber(control.getUserNumber());
			}
				
			return controls;
		}
		return controls;
	}

	/**
	 * Verifica se o controle com o ID passado existe ou não no banco de dados.
	 * 
	 * @param controlId
	 *            ID do controle a ser buscado.
	 * @throws DAOException
	 *             Se o controle não existe.
	 */
	public void existControl(Number controlId) throws DAOException {
		String sql = "select control_id from controls where control_id = ?";

		PreparedStatement ps = null;
		ResultSet resultSet = null;
		boolean exist = false;

		try {
			this.conn = this.getConnection();
			ps = this.conn.prepareStatement(sql);
			ps.setInt(1, controlId.intValue());
			resultSet = ps.executeQuery();

			// A caught SQLException leaves exist false, so a database failure also ends in the
			// not-found DAOException.
			exist = resultSet.next();
		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		} finally {
			this.closeConnection(null, ps, resultSet, null);
		}
		
		if (exist) {
			return;
		}
		
		throw new DAOException("Controle " + controlId + " não encontrado na tabela controls.");

	}
	
	public void blockUserControls(Number id) throws DAOException {
		String sql = "update controls set access_mode = ? where user_id = ?";
				
		PreparedStatement stmt = null;
		
		try {
			this.conn = this.getConnection();
			stmt = this.conn.prepareStatement(sql);
						
			// Every controls row whose user_id matches is set to the BLOCK value. Unlike the
			// existence check, SQL errors are rethrown wrapped in a DAOException.
			stmt.setInt(1, AccessModeControlEnum.BLOCK.getValue().intValue());
			stmt.setInt(2, id.intValue());
			
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			throw new DAOException(e);
		} finally {
			this.closeConnection(null, stmt, null, null);
		}
	}
	
	public void unblockUserControls(Number id) throws DAOException {
		String sql = "update controls set access_mode = ? where user_id = ?";
				
		PreparedStatement stmt = null;
		
		try {
			this.conn = this.getConnection();
			stmt = this.conn.prepareStatement(sql);
						
			// This is the same update as blockUserControls, but it writes the PERMITTED value.
			stmt.setInt(1, AccessModeControlEnum.PERMITTED.getValue().intValue());
			stmt.setInt(2, id.intValue());
			
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			throw new DAOException(e);
		} finally {
			this.closeConnection(null, stmt, null, null);
		}
	}

}
