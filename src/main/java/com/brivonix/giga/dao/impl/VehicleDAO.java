/*
 * Vehicle data access on top of AnnotationDAO. update runs the inherited update and then may run a
 * second statement that writes card and control ids, including nulls. exist checks that a vehicle
 * id is present in vehicles and reports absence by throwing.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Vehicle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class VehicleDAO extends AnnotationDAO {
    protected Class getClassType() {
        return Vehicle.class;
    }

    @Override
    public void update(Object vo) throws DAOException {
        // The inherited update runs first. The statement below follows only when the card or
        // control id is null, and it sets both columns explicitly so that the null reaches the
        // row.
        super.update(vo);

        Connection connection = null;
        PreparedStatement ps = null;
        try {
            Vehicle vehicle = (Vehicle) vo;
            if (vehicle.getCardId() == null || vehicle.getControlId() == null) {
                StringBuffer sql = new StringBuffer();
                sql.append("update vehicles set  ");
                // Both card branches set the separator, so the control clause is always preceded
                // by a comma. For example, card null and control 7 give card_id = null ,
                // control_id = 7 where vehicle_id = ?.
                String separator = "";
                if(vehicle.getCardId() == null){
                    sql.append(" card_id = null ");
                    separator = ", ";
                }else{
                    sql.append(" card_id = " + vehicle.getCardId());
                    separator = ", ";
                }

                if(vehicle.getControlId() == null){
                    sql.append(separator + " control_id = null ");
                }else{
                    sql.append(separator + " control_id = " + vehicle.getControlId());
                }

                sql.append(" where vehicle_id = ? ");

                Log.LOGGER.debug("SQL: " + sql.toString());
                connection = getConnection();
                ps = connection.prepareStatement(sql.toString());
                ps.setLong(1, vehicle.getVehicleId());
                ps.executeUpdate();
            }

        } catch (SQLException e) {
            throw new DAOException("Erro ao atualizar o registro da tabela vehicles", e);
        } finally {
            this.closeConnection(null, ps, null, null);

        }
    }

    public void exist(Number vehicleId) throws DAOException {
        String sql = "select vehicle_id from vehicles where vehicle_id = ?";
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        boolean exist = false;

        try {
            conn = this.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1,vehicleId.intValue());

            resultSet = ps.executeQuery();
            // Any row means the id exists. An SQL error leaves exist false, so the error is logged
            // and then also reported as not found.
            exist = resultSet.next();

        } catch (SQLException e) {
            Log.LOGGER.error("SQL: " + sql);
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } finally {
            this.closeConnection(null, ps, resultSet, null);
        }

        if(!exist) {
            throw new DAOException("Vehicle " + vehicleId + " not found.");
        }
    }
}
