/*
 * Maps Holiday through the inherited AnnotationDAO and adds an existence check that turns a
 * missing holidays row into a DAOException.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Holiday;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class HolidayDAO extends AnnotationDAO {
    @Override
    protected Class getClassType() {
        return Holiday.class;
    }

    /**
     * Returns normally only when a row matches. An SQLException is logged and leaves exist false,
     * so a query failure also ends in the not-found DAOException.
     */
    public void existHoliday(Number holidayId) throws DAOException {

        String sql = "select holiday_id from holidays where holiday_id = ?";
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        boolean exist = false;

        try {
            super.conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, holidayId.intValue());

            resultSet = ps.executeQuery();

            exist = resultSet.next();

        } catch (SQLException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } finally {
            closeConnection(null, ps, resultSet, null);
        }

        if (exist) {
            return;
        }

        throw new DAOException("Holiday "+holidayId+" not found.");

    }


}
