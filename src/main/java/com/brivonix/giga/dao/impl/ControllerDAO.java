package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Classe para consumir as informações da tabela controllers.
 * 
 */
public class ControllerDAO extends AnnotationDAO {

	/**
	 * Retorna a classe do VO mapeado por este DAO.
	 */
	@Override
	protected Class getClassType() {
		return Controller.class;
	}

	/**
	 * Verifica se o controlador com o ID passado existe ou não no banco de dados.
	 * 
	 * @param controllerId
	 *            ID do controlador a ser buscado.
	 * @throws DAOException
	 *             Se o controlador não existe.
	 */
	public void existController(Number controllerId) throws DAOException {
		// As in the other exist checks, a SQLException is only logged and then surfaces as the
		// not-found exception.
		String sql = "select controller_id from controllers where controller_id = ?";

		PreparedStatement ps = null;
		ResultSet resultSet = null;
		boolean exist = false;

		try {
			this.conn = this.getConnection();
			ps = this.conn.prepareStatement(sql);
			ps.setInt(1, controllerId.intValue());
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
		
		throw new DAOException("Controller " + controllerId + " not found.");

	}
	
	/**
	 * Verifica se a controladora com o IP passado existe ou não no banco de dados.
	 * 
	 * @param ip
	 *            IP da controladora a ser buscada.
	 * @return controller ID
	 * @throws DAOException
	 *             Se a controladora não existe.
	 */
	public Number existControllerByIP(String ip) throws DAOException {
		// There is no ORDER BY, so if several controllers share the IP, the id of whichever row
		// comes back first is returned.
		String sql = "select controller_id from controllers where ip = ?";

		PreparedStatement ps = null;
		ResultSet resultSet = null;
		Number id = null; 
		boolean exist = false;

		try {
			this.conn = this.getConnection();
			ps = this.conn.prepareStatement(sql);
			ps.setString(1, ip);
			resultSet = ps.executeQuery();

			if (resultSet.next()) {
				exist = true; 
				id = resultSet.getInt(1);
			}
			
		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		} finally {
			this.closeConnection(null, ps, resultSet, null);
		}
		
		// A query failure also reaches the not-found exception here, because exist stays false.
		if (exist) {
			return id;
		}
		
		throw new DAOException("Controladora " + ip + " não encontrada na tabela controllers.");

	}
	
	/**
	 * Verifica a quantidade de registros na tabela controllers
	 * @return
	 * 		Quantidade de controladoras.
	 * @throws DAOException
	 */
	public int count() throws DAOException {
		// count(*) returns one row even for an empty table, which gives 0.
		String sql = "select count(*) from controllers";

		PreparedStatement ps = null;
		ResultSet resultSet = null;
		int count = 0;

		try {
			this.conn = this.getConnection();
			ps = this.conn.prepareStatement(sql);
			resultSet = ps.executeQuery();

			if (resultSet.next()) {
				count = resultSet.getInt(1);
			}
			
		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			// Unlike the exist checks, a failed count is raised here instead of being reported as
			// zero.
			throw new DAOException("Não foi possível contar no número de controladoras.");
		} finally {
			this.closeConnection(null, ps, resultSet, null);
		}
		
		return count;
	}
	
	/**
	 * Atualizar versão do Firmware e do Hardware da controladora
	 * 
	 * @param controller
	 *            Controller
	 * @throws DAOException
	 *             Se ocorrer erro ao atualizar a controladora.
	 */
	public void updateFWAndHWVersion(Controller controller) throws DAOException {
		
		// Only the two version columns change. An id that matches no row updates nothing and does
		// not throw. Any SQLException is rethrown with the not-found message.
		String sql = "UPDATE controllers SET  version_firmware=?, version_hardware=? WHERE controller_id=?";

		PreparedStatement ps = null;

		try {
			this.conn = this.getConnection();

			ps = this.conn.prepareStatement(sql);
			ps.setString(1, controller.getVersionFirmware());
			ps.setString(2, controller.getVersionHardware());
			ps.setInt(3, controller.getControllerId().intValue());
			ps.executeUpdate();

		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			throw new DAOException("Controller " + controller.getControllerId() + " not found.");
		} finally {
			this.closeConnection(null, ps, null, null);
		}
	}


}
