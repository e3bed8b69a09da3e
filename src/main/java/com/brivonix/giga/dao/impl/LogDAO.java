package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.enumerator.LogSeverityEnum;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.LogTypeUtil;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Doors;
import com.brivonix.gigautil.vo.Log;
import com.brivonix.gigautil.vo.LogControlInfo;
import com.brivonix.gigautil.vo.LogMonitor;
import com.brivonix.gigautil.vo.LogType;
import com.brivonix.gigautil.vo.Rule;
import com.brivonix.gigautil.vo.User;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO of the logs table. Besides the generic CRUD it lists the event history for the monitoring
 * clients. logs.user_id holds the user number, not users.user_id.
 */
public class LogDAO extends AnnotationDAO {

	/**
	 * Size of the result of the last listEvents or listEventsForRule call on this instance.
	 */
	private int _countRegisters = 0;

	@Override
	protected Class getClassType() {
		return Log.class;
	}

	/**
	 * Returns when the log exists, else throws DAOException; a logged SQL error also ends in that
	 * exception.
	 */
	public void existLog(Number logId) throws DAOException {
		String sql = "select log_id from logs where log_id = ?";
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		boolean exist = false;
		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			// intValue() truncates: a long id of 2147483648 becomes -2147483648 and looks up
			// another row.
			ps.setInt(1, logId.intValue());
			resultSet = ps.executeQuery();
			// exist stays false after an SQL error, so the caller gets the not-found message.
			exist = resultSet.next();
		} catch (SQLException e) {
			com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + e.getMessage(), e);
		} finally {
			closeConnection(null, ps, resultSet, null);
		}
		if (!exist) {
			throw new DAOException("Log " + logId + " not found.");
		}
	}

	/**
	 * Logs of the monitor filter, newest first. The filter's controller, its user (by number), and
	 * its log's type and date (as the earliest date) restrict the list when set.
	 */
	public List<Log> listEvents(LogMonitor filter) throws DAOException {
		// "0=0" lets every added condition start with " and".
		StringBuilder where = new StringBuilder(" where 0=0");
		List<Object> params = new ArrayList<Object>();
		if (filter.getController() != null) {
			addFilter(where, params, " and l.controller_id = ?", filter.getController().getControllerId());
		}
		if (filter.getUser() != null) {
			// Compares with the user number, since that is what logs.user_id holds.
			addFilter(where, params, " and l.user_id = ?", filter.getUser().getUserNumber());
		}
		if (filter.getLog() != null) {
			addFilter(where, params, " and l.type_id = ?", filter.getLog().getTypeId());
			// The type and the date come from the same log, but addFilter skips whichever is null,
			// so either one can filter alone.
			addFilter(where, params, " and l.log_date >= ?", filter.getLog().getLogDate());
		}
		List<Log> logs = listLogs(where.toString(), params);
		// Equals the SQL row count here, since there is no extra filtering.
		_countRegisters = logs.size();
		return logs;
	}

	/**
	 * Logs matching a rule, newest first: its users, log types and severities in SQL, its doors
	 * (an activated door, or for vehicle controllers the pressed button, on a rule door's
	 * controller) and its way (1 in, 2 out) per log. Groups and vehicles are left to the caller.
	 */
	public List<Log> listEventsForRule(Rule rule) throws DAOException {
		StringBuilder where = new StringBuilder(" where 0=0");
		List<Object> params = new ArrayList<Object>();
		// A null or empty list adds no condition, so it matches every log rather than none.
		if (rule.getUsers() != null && !rule.getUsers().isEmpty()) {
			List<Object> ids = new ArrayList<Object>();
			for (User user : rule.getUsers()) {
				ids.add(user.getUserId());
			}
			// Rule users carry users.user_id. The subquery maps those ids to the user numbers
			// stored in logs.
			addIn(where, params, " and l.user_id in (select user_number from users where user_id in (", ids, "))");
		}
		if (rule.getLogTypes() != null && !rule.getLogTypes().isEmpty()) {
			List<Object> ids = new ArrayList<Object>();
			for (LogType type : rule.getLogTypes()) {
				ids.add(type.getTypeId());
			}
			addIn(where, params, " and l.type_id in (", ids, ")");
		}
		if (rule.getSeverities() != null && !rule.getSeverities().isEmpty()) {
			List<Object> values = new ArrayList<Object>();
			for (LogSeverityEnum severity : rule.getSeverities()) {
				values.add(severity.getValue());
			}
			// Severity is a column of types, so it narrows type_id. When log types are also given,
			// a log must pass both.
			addIn(where, params, " and l.type_id in (select type_id from types where severity in (", values, "))");
		}
		boolean byDoors = rule.getDoors() != null && !rule.getDoors().isEmpty();
		if (byDoors) {
			List<Object> ids = new ArrayList<Object>();
			for (Doors door : rule.getDoors()) {
				ids.add(door.getControllerId());
			}
			// SQL narrows only by controller. The door address is checked per log in matchDoors.
			addIn(where, params, " and l.controller_id in (", ids, ")");
		}
		// A null way counts as 0, which means no direction filter.
		int way = rule.getWay() == null ? 0 : rule.getWay().intValue();

		List<Log> logs = new ArrayList<Log>();
		// Per-call cache, so each controller is queried at most once, including ids that are not
		// found.
		Map<Integer, Controller> controllers = new HashMap<Integer, Controller>();
		for (Log log : listLogs(where.toString(), params)) {
			if ((!byDoors || matchDoors(log, rule.getDoors())) && (way == 0 || matchWay(log, way, controllers))) {
				logs.add(log);
			}
		}
		// Counted after the in-memory filters, so it can be smaller than the SQL result.
		_countRegisters = logs.size();
		return logs;
	}

	public int getCountRegisters() {
		return _countRegisters;
	}

	private List<Log> listLogs(String where, List<Object> params) throws DAOException {
		start(null);
		// log_id breaks ties between logs with the same date, which keeps the order stable.
		String sql = "select l.* from logs l" + where + " order by l.log_date desc, l.log_id desc";
		List<Log> logs = new ArrayList<Log>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				// Parameters bind in the order their conditions were appended, so where and params
				// must always be built together.
				ps.setObject(i + 1, params.get(i));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				logs.add((Log) getValueFromResultSet(rs));
			}
		} catch (SQLException e) {
			// Only the SQL text is logged, not the bound values.
			com.brivonix.gigautil.util.Log.LOGGER.error("SQL: " + sql);
			throw new DAOException("Error listing logs", e);
		} finally {
			closeConnection(null, ps, rs, null);
		}
		return logs;
	}

	private static void addFilter(StringBuilder where, List<Object> params, String condition, Object value) {
		// A null value drops its condition too, so a filter object without an id does not restrict
		// the list.
		if (value != null) {
			where.append(condition);
			params.add(value);
		}
	}

	/**
	 * values must not be empty, because "in ()" is not valid SQL, so callers check first. For
	 * example, 3 ids give "in (?, ?, ?)".
	 */
	private static void addIn(StringBuilder where, List<Object> params, String head, List<Object> values, String tail) {
		where.append(head);
		for (int i = 0; i < values.size(); i++) {
			where.append(i == 0 ? "?" : ", ?");
		}
		where.append(tail);
		params.addAll(values);
	}

	/**
	 * A rule door of the log's controller matches an activated door, on vehicle controllers the
	 * pressed button, and any door when the log names none (the e-mail filter compares only the
	 * first activated door's address, on any controller).
	 */
	private static boolean matchDoors(Log log, List<Doors> doors) {
		List<String> activated = log.getActivatedDoors();
		int button = 0;
		LogControlInfo info = log.getLogControlInfo();
		boolean vehicle = log.getModel() != null && log.getModel().intValue() == ControllerModelEnum.VEHICLE.getValue().intValue();
		if (vehicle && info != null) {
			// The first pressed button wins: with buttons 1 and 3 both pressed this gives 1. No
			// pressed button gives 0.
			button = info.getButton1() ? 1 : info.getButton2() ? 2 : info.getButton3() ? 3 : info.getButton4() ? 4 : 0;
		}
		for (Doors door : doors) {
			// Doors of other controllers are skipped. If the rule has no door on this controller,
			// the result is false.
			if (door.getControllerId() == null || !door.getControllerId().equals(log.getControllerId())) {
				continue;
			}
			if (!activated.isEmpty()) {
				// Compared as text: address 2 matches the entry "2".
				if (activated.contains(String.valueOf(door.getAddress()))) {
					return true;
				}
			} else if (vehicle) {
				if (door.getAddress() != null && door.getAddress().intValue() == button) {
					return true;
				}
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Way 1 keeps passages in, 2 passages out, as LogTypeUtil reads them; a log whose controller is
	 * not in the table is dropped.
	 */
	private static boolean matchWay(Log log, int way, Map<Integer, Controller> controllers) throws DAOException {
		Controller controller = controllers.get(log.getControllerId());
		// containsKey tells a cached miss apart from an unseen id, so a missing controller is
		// queried only once.
		if (controller == null && !controllers.containsKey(log.getControllerId())) {
			Controller filter = new Controller();
			filter.setControllerId(log.getControllerId());
			List<?> found = new ControllerDAO().list(filter);
			// Only the first controller found is used.
			controller = found != null && !found.isEmpty() ? (Controller) found.get(0) : null;
			controllers.put(log.getControllerId(), controller);
		}
		if (controller == null) {
			return false;
		}
		String inOrOut = LogTypeUtil.verifyInOrOut(controller, log);
		// Matches against the translated in/out wording with contains, so LogTypeUtil's result
		// must include that bundle text.
		return inOrOut.contains(BundleUtil.getString(way == 1 ? "ipass.simpledetails.controller.type.in" : "ipass.simpledetails.controller.type.out"));
	}
}
