/*
 * Reads links between hierarchies and controllers, together with their hierarchy and controller
 * rows, and checks that a given link exists. list builds a fixed three-table join and appends
 * conditions taken from the filter object's properties. It then passes the SQL to the inherited
 * executeList. getValueFromResultSet turns one row of that select list into a value object,
 * reading columns by position, so the select list and the read order must stay in step.
 * existHierarchyController reports a missing link by throwing instead of returning a flag.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.HierarchiesController;
import com.brivonix.gigautil.vo.Hierarchy;

import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public class HierarchiesControllerDAO extends AnnotationDAO {
    @Override
    protected Class getClassType() {
        return HierarchiesController.class;
    }

    @Override
    public List list(Object filter) throws DAOException {
        start(filter);

        String sql = " select hc.hierarchy_id , hc.controller_id, hc.time_zone_id , hc.access_door, ";
        sql += " h.name, h.custom, c.name, c.description, c.model , c.ip , c.dns, c.use_passback ";
        sql += " from hierarchies_controllers  hc ";
        sql += " join hierarchies h on ( h.hierarchy_id = hc.hierarchy_id) ";
        sql += " join controllers c on ( c.controller_id = hc.controller_id ) ";

        Properties propFilter = null;
        try {
            propFilter = getPropertyToField(filter);
            // Filter columns get the "hc." prefix so they apply to the link table rather than to
            // the joined tables, which share column names such as hierarchy_id and controller_id.
            sql += constructFilter("hc.", propFilter, false);
        } catch (IllegalAccessException e) {
            // A reflection failure in any of these catches is only logged. The join then runs with
            // no filter and returns every link.
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }

        return super.executeList(sql, filter);
    }

    @Override
    protected Object getValueFromResultSet(ResultSet result) throws DAOException, SQLException {
        HierarchiesController vo = new HierarchiesController();
        // i walks the twelve selected columns in order: three key ids, access_door, two hierarchy
        // columns, then six controller columns.
        int i = 1;

        vo.getPk().setHierarchyId(result.getInt(i++));
        vo.getPk().setControllerId(result.getInt(i++));
        vo.getPk().setTimeZoneId(result.getInt(i++));
        vo.setAccessDoor(result.getBytes(i++));
        // The hierarchy reuses the id just read into the key, because its own id column is not
        // selected.
        vo.setHierarchy(new Hierarchy(vo.getPk().getHierarchyId(), result.getString(i++), result.getBoolean(i++)));
        vo.setController(new Controller());
        vo.getController().setName(result.getString(i++));
        vo.getController().setDescription(result.getString(i++));
        vo.getController().setModel(result.getInt(i++));
        vo.getController().setIp(result.getString(i++));
        vo.getController().setDns(result.getString(i++));
        vo.getController().setUsePassBack(result.getBoolean(i++));

        return vo;
    }
    
    
    /**
     * All three ids must match one row. The time zone is part of the key, so the same hierarchy
     * and controller under another time zone does not count. An SQLException is logged and leaves
     * exist false, so it also ends in the not-found exception.
     */
    public void existHierarchyController(Number hierarchyId, Number controllerId, Number timeZoneId) throws DAOException {
        
        String sql = "select hierarchy_id, controller_id, time_zone_id from hierarchies_controllers where hierarchy_id = ? and controller_id = ? and time_zone_id = ?";
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        boolean exist = false;
        
        try {
            super.conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1,hierarchyId.intValue());
            ps.setInt(2,controllerId.intValue());
            ps.setInt(3,timeZoneId.intValue());
            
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

        throw new DAOException("Hierarchy/Controller/TimeZone"+hierarchyId+" - "+controllerId+" - "+timeZoneId+" not found.");
    }


}
