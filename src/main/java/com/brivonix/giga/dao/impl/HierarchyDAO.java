/*
 * Maps Hierarchy through the inherited AnnotationDAO and adds three hand-written queries: an
 * existence check that throws when the id is absent, a delete limited to custom hierarchies, and a
 * lookup of the hierarchies tied to an operator through the database function
 * hierarchiesFromOperator. Each method prepares its own statement on the inherited conn field and
 * releases it through closeConnection in a finally block.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Hierarchy;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class HierarchyDAO extends AnnotationDAO {
    @Override
    protected Class getClassType() {
        return Hierarchy.class;
    }
    
    /**
     * A DAOException from getConnection propagates as it is. A logged SQLException leaves exist
     * false and so ends in the not-found exception.
     */
    public void existHierarchy(Number hierarchyId) throws DAOException {
        
        String sql = "select hierarchy_id from hierarchies where hierarchy_id = ?";
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        boolean exist = false;
        
        try {
            super.conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1,hierarchyId.intValue());
            
            resultSet = ps.executeQuery();
            
            exist = resultSet.next();
            
        } catch ( SQLException e ) {
            Log.LOGGER.error("SQL: " + sql);
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } finally {
            closeConnection(null, ps, resultSet, null);
        }
        
        if ( exist ) {
            return;
        }

        throw new DAOException("Hierarchy "+hierarchyId+" not found.");
        
    }
    
    public void deleteCustom(Number hierarchieId) throws DAOException {
       
        // The custom = true condition means a call for a non-custom hierarchy, or for an unknown
        // id, deletes nothing and raises no error.
        String sql = "delete from hierarchies where custom = true and hierarchy_id = ?";
        PreparedStatement ps = null;

        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1,hierarchieId.intValue());
            ps.executeUpdate();
        } catch (SQLException e){
            Log.LOGGER.error("SQL: " + sql);
            Log.LOGGER.error("SQLException: " + e.getMessage(), e);
        } finally {
            closeConnection(null, ps, null, null);
        }
        
    }

    
    /**
     * Never returns null. On any logged error it returns the hierarchies read so far, possibly
     * none, so an empty list can mean either failure or an operator with no hierarchies. Columns
     * are read by name, so the function's column order does not matter.
     */
    public ArrayList<Hierarchy> getHierarchiesByOperator(Number idOperator) {
        ArrayList<Hierarchy> hierarchies = new ArrayList<Hierarchy>();
        
        String sql = "select * from hierarchiesFromOperator(?)";
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1,idOperator.intValue());
            resultSet = ps.executeQuery();
            
            Hierarchy hierarchy;
            while ( resultSet.next() ) {
                hierarchy = new Hierarchy();
                hierarchy.setHierarchyId(resultSet.getInt("hierarchy_id"));
                hierarchy.setName(resultSet.getString("name"));
                hierarchy.setCustom((resultSet.getBoolean("custom")));
                hierarchies.add(hierarchy);
            }
            
        } catch (SQLException e) {
            Log.LOGGER.error("SQLException: "+e.getMessage(), e);
        } catch (DAOException e) {
            Log.LOGGER.error("DAOException: "+e.getMessage(), e);
        } finally{
            closeConnection(null, ps, resultSet, null);
        }
        
        return hierarchies;
    }
}
