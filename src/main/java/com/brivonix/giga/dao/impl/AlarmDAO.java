/*
 * Reads alarms joined with their operator's name, either all of them or those of one operator, and
 * checks whether an alarm id exists. Each query stores a connection from the inherited
 * getConnection in the shared conn field. It then maps result columns by position into Alarm
 * objects that carry a nested Operator. Statement and result set are released through
 * closeConnection in finally. The inherited generic operations take their table and column mapping
 * from the Alarm class returned by getClassType.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Alarm;
import com.brivonix.gigautil.vo.Operator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AlarmDAO extends AnnotationDAO {
	
	@Override
	protected Class getClassType() {
		return Alarm.class;
	}

	/**
	 * Unfiltered listing. The inner join drops alarms whose operator_id has no row in operators,
	 * and each nested Operator is filled with only its id and name.
	 */
	public List<Alarm> listWithOperator() throws DAOException {
		List<Alarm> ret = new ArrayList<Alarm>();
		String sql = "select a.alarm_id, a.operator_id, a.date_begin, a.date_end, a.time_repeat, a.message, o.name ";
		sql += "from alarms a ";
		sql += "join operators o on (a.operator_id = o.operator_id) ";
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		try {
			conn = this.getConnection();			
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();			
			while(rs.next()){
				Alarm vo = new Alarm();
				vo.setAlarmId(rs.getInt(1));
				vo.setOperatorId(rs.getInt(2));
				vo.setDateBegin(rs.getTimestamp(3));
				vo.setDateEnd(rs.getTimestamp(4));
				vo.setTimeRepeat(rs.getInt(5));
				vo.setMessage(rs.getString(6));			
				Operator operator = new Operator();
				// Column 2 is the alarm's operator_id, which equals o.operator_id because of the
				// join condition, so it serves as the operator's id too.
				operator.setOperatorId(rs.getInt(2));
				operator.setName(rs.getString(7));
				vo.setOperator(operator);
				ret.add(vo);
			}
		}catch(SQLException e){
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
			throw new DAOException(e.getCause());
		}catch(DAOException e){
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
			throw e;
		}finally{
			closeConnection(null, stmt, rs, null);
		}
		return ret;
	}

	@Override
	public List search(Object filter) throws DAOException {
		Alarm alarm = (Alarm) filter;
		List<Alarm> ret = new ArrayList<Alarm>();
		String sql = "select a.*, o.name ";
		sql += "from alarms a ";
		sql += "join operators o on (a.operator_id = o.operator_id) ";
		sql += "where a.operator_id = ? ";
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		try {
			conn = super.getConnection();			
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, alarm.getOperatorId().intValue());
			
			rs = stmt.executeQuery();			
			while(rs.next()){
				Alarm vo = new Alarm();
				vo.setAlarmId(rs.getInt(1));
				vo.setOperatorId(rs.getInt(2));
				vo.setDateBegin(rs.getTimestamp(3));
				vo.setDateEnd(rs.getTimestamp(4));
				vo.setTimeRepeat(rs.getInt(5));
				vo.setMessage(rs.getString(6));			
				Operator operator = new Operator();
				operator.setOperatorId(rs.getInt(2));
				operator.setName(rs.getString(7));
				vo.setOperator(operator);
				ret.add(vo);
			}
		}catch(SQLException e){
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
			throw new DAOException(e.getCause());
		}catch(DAOException e){
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
			throw e;
		}finally{
			closeConnection(null, stmt, rs, null);
		}
		
		return ret;
	}

	/**
	 * Returns normally only when a row with this id exists. The id is narrowed with intValue.
	 */
	public void existAlarm(Number alarmId) throws DAOException {
		String sql = "select alarm_id from alarms where alarm_id = ?";
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		boolean exist = false;
		try {
			conn = super.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, alarmId.intValue());
			resultSet = ps.executeQuery();
			exist = resultSet.next();
		} catch (SQLException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
		} finally {
			closeConnection(null, ps, resultSet, null);
		}
		
		if(!exist) {
			throw new DAOException("Despertador "+alarmId+" não encontrado na tabela alarms.");
		}
	}

}
