/*
 * Reads the last_value column of the version table through the inherited connection and returns 0
 * whenever it cannot get a value.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.gigautil.util.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class VersionDAO extends AnnotationDAO {
    protected Class getClassType() {
        return null;
    }

    public Integer last_value() {

        String sql = "select last_value from version;";
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        Integer lastValue = 0;

        try {
            conn = this.getConnection();
            ps = conn.prepareStatement(sql);

            resultSet = ps.executeQuery();

            if (resultSet.next()) {
                Object value = resultSet.getObject("last_value");
                // Only a Long is converted, narrowed to int. A null, another type, no row or any
                // exception all leave the result at 0.
                if(value instanceof Long) {
                    lastValue = ((Long) value).intValue();
                }
            }
        } catch (SQLException e) {
            Log.LOGGER.error("SQL: " + sql);
            Log.LOGGER.error("SQLException: " + e.getMessage());
        } catch (Exception e ) {
            Log.LOGGER.error("DAOException: " + e.getMessage());
        } finally {
            this.closeConnection(null,ps,resultSet,null);
        }

        return lastValue;
    }
}
