/*
 * Vehicle-to-group links. delete removes the rows of vehicles_groups that match whichever key
 * parts are set. listSharedVehicles loads the vehicles that the database function
 * usersAvailableVehicles returns for a user, each with at most one photo. delete turns SQL errors
 * into DAOException, while the listing logs them and returns the vehicles read so far.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Vehicle;
import com.brivonix.gigautil.vo.VehiclesGroup;
import com.brivonix.gigautil.vo.VehiclesPhoto;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class VehiclesGroupDAO extends AnnotationDAO {
    protected Class getClassType() {
        return VehiclesGroup.class;
    }

    @Override
    public void delete(Object vo) throws DAOException {
        List<Number> parameters = new ArrayList<Number>();

        VehiclesGroup vehiclesGroup = (VehiclesGroup) vo;
        StringBuffer sql = new StringBuffer();
        // 0 = 0 lets every key condition start with and. With both ids null, no condition is added
        // and every row of vehicles_groups is deleted.
        sql.append("delete from vehicles_groups where 0 = 0 ");
        if (vehiclesGroup.getPk().getGroupId() != null) {
            sql.append(" and group_id = ? ");
            // Values go into parameters in the same order as their placeholders. With only
            // vehicleId 5 set, the loop binds 5 to index 1.
            parameters.add(vehiclesGroup.getPk().getGroupId());
        }
        if (vehiclesGroup.getPk().getVehicleId() != null) {
            sql.append(" and vehicle_id = ? ");
            parameters.add(vehiclesGroup.getPk().getVehicleId());
        }

        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = this.getConnection().prepareStatement(sql.toString());

            for (int i = 0; i < parameters.size(); i++) {
                // longValue accepts any Number type as a key.
                preparedStatement.setLong(i + 1, parameters.get(i).longValue());
            }

            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            Log.LOGGER.error("SQL: " + sql);
            Log.LOGGER.error("SQLException: " + e.getMessage(), e);
            throw new DAOException(e);
        } finally {
            this.closeConnection(null, preparedStatement, null, null);
        }
    }

    public ArrayList<Vehicle> listSharedVehicles(int userId){
        // distinct drops repeated rows from the function's result.
        String sql = "select distinct vehicle_id, number_plate, color, model, brand, card_id, control_id  " +
                        "from usersAvailableVehicles(?);";
        ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
        PreparedStatement ps = null, psPhoto = null;
        ResultSet rs = null, rsPhoto = null;

        try {
            conn = getConnection();
            ps = getConnection().prepareStatement(sql);
            ps.setInt(1, userId);

            rs = ps.executeQuery();
            while(rs.next()){
                Vehicle vehicle = new Vehicle();

                // Each row becomes a Vehicle, and a separate query then fetches its photo, so n
                // vehicles cost n + 1 queries.
                vehicle.setVehicleId(rs.getInt("vehicle_id"));
                vehicle.setNumberPlate(rs.getString("number_plate"));
                vehicle.setModel(rs.getString("model"));
                vehicle.setColor(rs.getString("color"));
                vehicle.setBrand(rs.getString("brand"));
                // getInt yields 0 for an SQL NULL, so a vehicle without a card or control gets id
                // 0 here rather than null.
                vehicle.setCardId(rs.getInt("card_id"));
                vehicle.setControlId(rs.getInt("control_id"));

                String sqlPhoto = "select photo from vehicles_photos where vehicle_id = ?;";
                // Each vehicle's photo query has its own statement, closed with its result once
                // read; finally closes the last one if reading it failed.
                psPhoto = conn.prepareStatement(sqlPhoto);
                psPhoto.setInt(1,vehicle.getVehicleId());
                rsPhoto = psPhoto.executeQuery();
                List<VehiclesPhoto> list = new ArrayList<VehiclesPhoto>();

                // only the first photo of each vehicle is loaded
                if (rsPhoto.next()) {
                    VehiclesPhoto vehiclesPhoto = new VehiclesPhoto();
                    vehiclesPhoto.setPhoto(rsPhoto.getBytes("photo"));
                    list.add(vehiclesPhoto);
                }

                vehicle.setPhotos(list);
                this.closeConnection(null, psPhoto, rsPhoto, null);

                vehicles.add(vehicle);
            }
        } catch(SQLException e) {
            Log.LOGGER.error("SQL: " + sql);
            Log.LOGGER.error("SQLException: " + e.getMessage(), e);
        } catch(DAOException e) {
            Log.LOGGER.error("DAOException: " + e.getMessage(), e);
        } finally {
            this.closeConnection(null, psPhoto, rsPhoto, null);
            this.closeConnection(null, ps, rs, null);
        }

        // After an error, the vehicles mapped before it are returned, which may be an empty list.
        return vehicles;
    }
}
