/*
 * Brings a schema detected at the 112 level forward, then passes control to Version113. It
 * recreates hierarchy 99999, inserts one hierarchies_controllers row per controller linking it to
 * that hierarchy with time zone 1 and the encoded addresses of its doors, and rewrites each
 * positive user password through CriptoPwdUtil.XORNumber. The private query helpers return a count
 * of 0 or a null list when their query fails, which the update loop turns into no passes, skipped
 * passes or empty address lists.
 */
package com.brivonix.giga.update.version;

import com.brivonix.gigautil.exception.DatabaseException;
import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.util.ParserAdressesBytes;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Doors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class Version112 {
	public void update(Connection con, int version) throws DatabaseException {
		
		Log.LOGGER.debug("Database is version 1.12");
		try {
			if (con != null) {
				
				Statement statement = con.createStatement();
				// Deleting the row by name first means a rerun inserts it again instead of adding
				// a second row with that name.
				statement.execute("delete from hierarchies where name='Hierarquia Livre'");
				Statement stm2 = con.createStatement();
				stm2.execute("insert into hierarchies values(99999,'Hierarquia Livre', false)");

				// The count is re-read before each pass and the controller list is reloaded each
				// time; index i picks the i-th row of that list, so both queries must see the same
				// controllers.
				for (int i = 0; i < countController(con); i++) {
					ArrayList<Controller> controllers = selectController(con);
					Number timeZoneId = 1;
					if (controllers != null) {
						Controller ctrl = controllers.get(i);
						List<Integer> addresses = new ArrayList<Integer>();

						ArrayList<Doors> doors = selectDoors(con);
						if (doors != null) {
							// Each controller gets the addresses of its own doors; one with no doors
							// gets an empty door map.
							for (Doors door : doors) {
								// Comparing intValue() avoids BigDecimal.equals, which also
								// compares scale.
								if (door.getControllerId().intValue() == ctrl.getControllerId().intValue()) {
									addresses.add(door.getAddress().intValue());
								}
							}
						}
						String sql = "INSERT INTO hierarchies_controllers(hierarchy_id, controller_id, time_zone_id, access_door) VALUES (99999, ?, ?, ?);";
						PreparedStatement st = con.prepareStatement(sql);
						st.setInt(1, ctrl.getControllerId().intValue());
						st.setInt(2, timeZoneId.intValue());
						// ParserAdressesBytes turns the address list into the access_door bytes; a
						// controller with no doors gets an empty list.
						st.setBytes(3, ParserAdressesBytes.parserToBytes(addresses));
						st.execute();
					}
				}
				// Passwords are rewritten only after all controller rows are inserted; an
				// SQLException above skips this step and Version113.
				updateUserPassword(con);
			} else {
				Log.LOGGER.error("Connection is null");
			}
			Log.LOGGER.debug("Database update to version 1.13");
			// Version113 receives the original version argument unchanged.
			new Version113().update(con, version);
		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: " + e.getMessage());
			throw new DatabaseException(e.getMessage());
		}
	}

	public void updateUserPassword(Connection con) {
		try {
			if (con != null) {
				String sql = "Select user_id, password from users";
				Statement stm = con.createStatement();
				ResultSet rs = stm.executeQuery(sql);
				// A second statement carries the updates because executing on stm would close the
				// result set being iterated.
				Statement stm2 = con.createStatement();
				int pass = 0;
				while (rs.next()) {
					int id = rs.getInt("user_id");
					pass = rs.getInt("password");
					// Rows with a non-positive id or password are left unchanged; failures are
					// only logged, so update still goes on to Version113.
					if (id > 0 && pass > 0) {
						pass = CriptoPwdUtil.XORNumber(pass);
						sql = "UPDATE users SET password=" + pass + " WHERE user_id=" + id;
						stm2.executeUpdate(sql);
					}
				}
			} else {
				Log.LOGGER.error("Connection is null");
			}
		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: " + e.getMessage(), e);
		} catch (Exception e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
	}

	private int countController(Connection con) {

		int count = 0;
		String sql = "select count(*) from controllers";

		PreparedStatement ps = null;
		ResultSet resultSet = null;

		try {
			ps = con.prepareStatement(sql);
			resultSet = ps.executeQuery();
			if (resultSet.next()) {
				// Any failure returns 0, so the insert loop runs no passes.
				count = resultSet.getInt(1);
			}

		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return count;

	}

	private ArrayList<Controller> selectController(Connection con) {

		String sql = "SELECT controller_id, name, ip, version_firmware, version_hardware,"
				+ " description, model, dns, mode, controller_type, ip_port, use_passback, "
				+ "number_controller, reader FROM controllers;";

		PreparedStatement ps = null;
		ResultSet rs = null;

		ArrayList<Controller> controllers = new ArrayList<Controller>();

		try {
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();

			while (rs.next()) {

				Controller ctrl = new Controller();

				ctrl.setControllerId(rs.getBigDecimal(1));
				ctrl.setName(rs.getString(2));
				ctrl.setIp(rs.getString(3));
				ctrl.setVersionFirmware(rs.getString(4));
				ctrl.setVersionHardware(rs.getString(5));
				ctrl.setDescription(rs.getString(6));
				ctrl.setModel(rs.getBigDecimal(7));
				ctrl.setDns(rs.getString(8));
				ctrl.setMode(rs.getBigDecimal(9));
				ctrl.setControllerType(rs.getBigDecimal(10));
				ctrl.setIpPort(rs.getBigDecimal(11));
				ctrl.setUsePassBack(rs.getBoolean(12));
				ctrl.setNumberController(rs.getBigDecimal(13));
				ctrl.setReader(rs.getBoolean(14));

				controllers.add(ctrl);
			}

			return controllers;

		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			// A null list makes the update loop skip every pass.
			return null;
		}

	}

	private ArrayList<Doors> selectDoors(Connection con) {

		String sql = "SELECT door_id, controller_id, name, address FROM doors;";

		PreparedStatement ps = null;
		ResultSet rs = null;

		ArrayList<Doors> doors = new ArrayList<Doors>();

		try {
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();

			while (rs.next()) {

				Doors door = new Doors();

				door.setDoorId(rs.getBigDecimal(1));
				door.setControllerId(rs.getBigDecimal(2));
				door.setName(rs.getString(3));
				door.setAddress(rs.getBigDecimal(4));

				doors.add(door);
			}

			return doors;

		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			// A null list leaves every controller with an empty address list.
			return null;
		}

	}

	private void createHierachiesController(Connection con) {

		String sql = "INSERT INTO hierarchies_controllers(hierarchy_id, controller_id, time_zone_id, access_door) VALUES (?, ?, ?, ?);";

		PreparedStatement ps = null;
		ResultSet rs = null;

		ArrayList<Doors> doors = new ArrayList<Doors>();

		try {
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();

			while (rs.next()) {

				Doors door = new Doors();

				door.setDoorId(rs.getBigDecimal(1));
				door.setControllerId(rs.getBigDecimal(2));
				door.setName(rs.getString(3));
				door.setAddress(rs.getBigDecimal(4));

				doors.add(door);
			}

		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

	}

}
