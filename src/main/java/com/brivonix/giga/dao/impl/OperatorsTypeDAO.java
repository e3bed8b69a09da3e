/*
 * Reads the types linked to an operator through operators_types and checks that one operator–type
 * link exists, reporting OperatorsType to AnnotationDAO. list joins the link table with types, and
 * extract wraps each row's id, name and description in a LogType held by a new OperatorsType. SQL
 * errors are logged, not thrown.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.LogType;
import com.brivonix.gigautil.vo.OperatorsType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OperatorsTypeDAO extends AnnotationDAO {

	@Override
	protected Class getClassType() {
		return OperatorsType.class;
	}

	@Override
	public List list(Object filter) throws DAOException {
		String sql = "select t.type_id, t.name, t.description from operators_types ot ";
		sql += "inner join types t on ot.type_id = t.type_id ";
		sql += "where ot.operator_id = ?";

		// The operator id comes from the filter's primary key; a failure leaves opts empty or
		// partial.
		int id = ((OperatorsType) filter).getPk().getOperatorId();

		List<OperatorsType> opts = new ArrayList<OperatorsType>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, id);
			rs = ps.executeQuery();

			while (rs.next()) {
				opts.add(extract(rs));
			}

			return opts;
		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		} finally {
			closeConnection(null, ps, rs, null);
		}
		return opts;
	}

	private OperatorsType extract(ResultSet rs) throws SQLException {
		// Columns are read by position, so the select in list must keep type_id, name and
		// description in that order.
		int i = 0;

		LogType type = new LogType();
		type.setTypeId(rs.getInt(++i));
		type.setName(rs.getString(++i));
		type.setDescription(rs.getString(++i));

		OperatorsType opt = new OperatorsType();
		opt.setType(type);

		return opt;

	}
	
	/**
	 * Unlike existOperatorController and existOperatorsFunction, the operator id comes first; a
	 * logged SQL failure ends in the same not-found DAOException.
	 */
	public void existOperatorType(Number operatorId, Number typeId) throws DAOException {
		String sql = "select operator_id, type_id from operators_types where operator_id = ? and type_id = ?";
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		boolean exist = false;
		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, operatorId.intValue());
			ps.setInt(2, typeId.intValue());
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
		throw new DAOException("Operator Type " + operatorId + " - " + typeId + " nnot found.");
	}

}
