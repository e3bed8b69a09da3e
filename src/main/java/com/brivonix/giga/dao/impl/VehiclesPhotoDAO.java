/*
 * Deletes vehicle photos by vehicle id, by photo id or by both, building the where clause from
 * whichever ids the VehiclesPhoto carries.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.VehiclesPhoto;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class VehiclesPhotoDAO extends AnnotationDAO {
    protected Class getClassType() {
        return VehiclesPhoto.class;
    }

    @Override
    public void delete(Object vo) throws DAOException {
        List<Number> parameters = new ArrayList<Number>();
        VehiclesPhoto photo = (VehiclesPhoto) vo;

        StringBuffer sql = new StringBuffer();
        // Conditions are appended in the order their values enter parameters. With neither id set,
        // nothing is added and every row of vehicles_photos matches.
        sql.append("delete from vehicles_photos where 0 = 0 ");

        if (photo.getVehicleId() != null) {
            sql.append("and vehicle_id = ? ");
            parameters.add(photo.getVehicleId());
        }
        if (photo.getVehiclePhotoId() != null) {
            sql.append("and vehicle_photo_id = ? ");
            parameters.add(photo.getVehiclePhotoId());
        }

        PreparedStatement preparedStatement = null;

        try {
            preparedStatement = this.getConnection().prepareStatement(sql.toString());

            for (int i = 0; i < parameters.size(); i++) {
                preparedStatement.setLong(i + 1, parameters.get(i).longValue());
            }

            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            Log.LOGGER.error("SQL: " + sql.toString());
            // The SQL error is only logged, and delete then returns normally.
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } finally {
            this.closeConnection(null, preparedStatement, null, null);
        }

    }
}
