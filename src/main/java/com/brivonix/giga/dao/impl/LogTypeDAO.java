/*
 * Maps LogType through the inherited AnnotationDAO and adds three queries on the types table. One
 * is an existence check that throws when a type id is absent. Another looks up the description,
 * subject, severity, model and name of a single type. The third lists every type with a given
 * severity. The methods report trouble in different ways: by throwing, by returning null, or by
 * returning null instead of a list.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.LogType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LogTypeDAO extends AnnotationDAO {
    @Override
    protected Class getClassType() {
        return LogType.class;
    }

    /**
     * A logged SQLException leaves exist false, so it is reported as the type not being found.
     */
    public void existType(Number typeId) throws DAOException {

        String sql = "select type_id from types where type_id = ?";
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        boolean exist = false;

        try {
            super.conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1,typeId.intValue());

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

        throw new DAOException("Type "+typeId+" not found.");

    }
    
    /**
     * Returns null when no row matches. An SQLException is rethrown as a DAOException naming the
     * type id. Columns are read by position in the select order.
     */
    public LogType getSeverityAndEmailInfo(Number typeId) throws DAOException {
        
        String sql = "select description,subject,severity,model,name from types where type_id = ?";
        LogType type = null;
        
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        
        try {
            super.conn = getConnection();
            ps = conn.prepareStatement(sql);
            
            ps.setInt(1,typeId.intValue());

            resultSet = ps.executeQuery();
            
            if ( resultSet.next() ) {
                type = new LogType();
                type.setDescription(resultSet.getString(1));
                type.setSubject(resultSet.getString(2));
                type.setSeverity(resultSet.getInt(3));
                type.setModel(resultSet.getInt(4));
                type.setName(resultSet.getString(5));
            }
            
        } catch (SQLException e) {
            Log.LOGGER.error("getSeverityAndEmailInfo Exception: " + e.getMessage(),e);
            throw new DAOException("Tipo "+typeId+" n\u00e3o encontrado na tabela types.");
        } finally {
            super.closeConnection(null, ps, resultSet, null);
        }
        
        return type;
    }

    /**
     * Returns an empty list when no type has that severity, and null on any SQL or connection
     * failure, so callers must handle both results.
     */
    public List<LogType> getTypeFromSeverity(Number severityId) {
        
        // The severity enters the SQL text through its string form, so 3 gives "where severity =
        // 3" and no parameter is bound before execution.
        String sql = "select type_id, description,subject,severity,model,name from types where severity = "+severityId;
        List<LogType> types = new ArrayList<LogType>();
        
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        
        try {
            super.conn = getConnection();
            ps = conn.prepareStatement(sql);
            
            resultSet = ps.executeQuery();
            
            while ( resultSet.next() ) {
                LogType type = new LogType(); 
                // Unlike getSeverityAndEmailInfo, this query selects type_id first, which shifts
                // every other column index up by one.
                type.setTypeId( resultSet.getInt(1) );
                type.setDescription(resultSet.getString(2));
                type.setSubject(resultSet.getString(3));
                type.setSeverity(resultSet.getInt(4));
                type.setModel(resultSet.getInt(5));
                type.setName(resultSet.getString(6));
                
                types.add(type);
            }
            
        } catch (SQLException e) {
            Log.LOGGER.error("getTypeFromSeverity Exception: " + e.getMessage(),e);
            return null;
        } catch (DAOException e) {
            e.printStackTrace();
            return null;
        } finally {
            super.closeConnection(null, ps, resultSet, null);
        }
        return types;
    }
    
}
