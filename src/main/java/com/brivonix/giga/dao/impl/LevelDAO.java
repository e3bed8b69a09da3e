/*
 * Maps Level through the inherited AnnotationDAO and adds a check that a levels row with a given
 * id exists, signalling absence by throwing rather than returning a flag.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Level;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class LevelDAO extends AnnotationDAO {
    @Override
    protected Class getClassType() {
        return Level.class;
    }

    /**
     * A DAOException from getConnection propagates as it is. An SQLException is only logged,
     * leaving exist false, so it surfaces as the not-found exception.
     */
    public void existLevel(Number levelId) throws DAOException {

        String sql = "select level_id from levels where level_id = ?";
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        boolean exist = false;

        try {
            super.conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1,levelId.intValue());

            resultSet = ps.executeQuery();

            exist = resultSet.next();

        } catch ( SQLException e ) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } finally {
            closeConnection(null, ps, resultSet, null);
        }

        if ( exist ) {
            return;
        }

        throw new DAOException("Level "+levelId+" not found.");

    }
}
