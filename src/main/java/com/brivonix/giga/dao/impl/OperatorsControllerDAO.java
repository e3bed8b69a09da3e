/*
 * Reads the controllers linked to an operator through operators_controllers and checks that a
 * given operator–controller link exists. list and search run the same join, with search adding a
 * case-insensitive match of one text against six controller columns. Both turn each row into an
 * OperatorsController through extract. SQL failures are logged rather than thrown, so list and
 * search return what was collected, and existOperatorController reports a failure as a missing
 * link.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.OperatorsController;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OperatorsControllerDAO extends AnnotationDAO {

	@Override
	protected Class getClassType() {
		return OperatorsController.class;
	}

	@Override
	public List list(Object filter) throws DAOException {
		String sql = "select c.* ";
		sql += "from operators_controllers oc ";
		sql += "inner join controllers c on oc.controller_id = c.controller_id ";
		sql += "where oc.operator_id = ?";

		// list reads the operator id from the filter's primary key, while search takes it from the
		// nested controller's operator, so the two need differently filled filters.
		int id = ((OperatorsController) filter).getPk().getOperatorId();

		List<OperatorsController> opcs = new ArrayList<OperatorsController>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, id);
			rs = ps.executeQuery();

			while (rs.next()) {
				opcs.add(extract(rs));
			}

			return opcs;
		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		} finally {
			closeConnection(null, ps, rs, null);
		}
		return opcs;
	}

	@Override
	public List search(Object filter) throws DAOException {
		String sql = new String();

		sql += "select c.* ";
		sql += "from operators_controllers oc ";
		sql += "inner join controllers c on oc.controller_id = c.controller_id ";
		sql += "where oc.operator_id = ? ";
		sql += "and (name ilike ? ";
		sql += "or ip ilike ? ";
		sql += "or version_firmware ilike ? ";
		sql += "or version_hardware ilike ? ";
		sql += "or description ilike ? ";
		sql += "or dns ilike ? )";

		int id = ((OperatorsController) filter).getController().getOperator().getOperatorId().intValue();

		// The filter controller's name is the search text, bound unchanged to all six ilike
		// placeholders. No % is added, so "gate" matches only values equal to it ignoring case,
		// while "%gate%" matches any value containing it. A null text matches no row.
		String valueFilter = ((OperatorsController) filter).getController().getName();

		List<OperatorsController> opcs = new ArrayList<OperatorsController>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, id);
			ps.setString(2, valueFilter);
			ps.setString(3, valueFilter);
			ps.setString(4, valueFilter);
			ps.setString(5, valueFilter);
			ps.setString(6, valueFilter);
			ps.setString(7, valueFilter);
			rs = ps.executeQuery();

			while (rs.next()) {
				opcs.add(extract(rs));
			}

			return opcs;
		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		} finally {
			closeConnection(null, ps, rs, null);
		}
		return opcs;
	}

	/**
	 * Columns are read by name from c.*, and SQL NULL numbers come back as 0 and NULL booleans as
	 * false, per JDBC. Only the controller is set on the result, not the link's key.
	 */
	private OperatorsController extract(ResultSet rs) throws SQLException {
		Controller controller = new Controller();
		controller.setControllerId(rs.getInt("controller_id"));
		controller.setName(rs.getString("name"));
		controller.setIp(rs.getString("ip"));
		controller.setVersionFirmware(rs.getString("version_firmware"));
		controller.setVersionHardware(rs.getString("version_hardware"));
		controller.setDescription(rs.getString("description"));
		controller.setModel(rs.getInt("model"));
		controller.setDns(rs.getString("dns"));
		controller.setMode(rs.getInt("mode"));
		controller.setControllerType(rs.getInt("controller_type"));
		controller.setIpPort(rs.getInt("ip_port"));
		controller.setUsePassBack(rs.getBoolean("use_passback"));
		controller.setNumberController(rs.getInt("number_controller"));
		controller.setReader(rs.getBoolean("reader"));
		
		OperatorsController opc = new OperatorsController();
		opc.setController(controller);
		
		return opc;
	}

	/**
	 * The controller id is the first argument but is bound second, matching the where clause
	 * order.
	 */
	public void existOperatorController(Number controllerId, Number operatorId) throws DAOException {
		String sql = "select operator_id, controller_id from operators_controllers where operator_id = ? and controller_id = ?";
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		boolean exist = false;
		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, operatorId.intValue());
			ps.setInt(2, controllerId.intValue());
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
		throw new DAOException("Controller Operator " + operatorId + " - " + controllerId + " not found.");
	}

}
