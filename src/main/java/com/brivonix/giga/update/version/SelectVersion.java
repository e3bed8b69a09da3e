/*
 * Reads the first row of the version table and returns its last_value as an int. Only a Long value
 * is used; no row, any other type or any exception yields 0, which InitRestore treats as no stored
 * version.
 */
package com.brivonix.giga.update.version;

import com.brivonix.gigautil.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SelectVersion {
	
	public static Integer last_value(Connection con) {

		String sql = "select last_value from version;";
		
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		Object value = null;
		
		Integer lastValue = 0;

		try {
			ps = con.prepareStatement(sql);
			resultSet = ps.executeQuery();
			if (resultSet.next()) {
				value = resultSet.getObject("last_value");
				if (value instanceof Long) {
					lastValue = ((Long)value).intValue();
				}
			}
			return lastValue;
		} catch (SQLException e) {
			Log.LOGGER.error("SQL: " + sql);
			Log.LOGGER.error("SQLException: " + e.getMessage());
			return lastValue;
		} catch (Exception e) {
			Log.LOGGER.error("DAOException: " + e.getMessage());
			return lastValue;
		}
	}
}
