/*
 * Rebuilds the users_controllers table from each user's hierarchy and credentials, then updates
 * one log type row, moves the version sequence to 303 and hands off to Version304. update clears
 * the table, loads every user with cards, remote controls and fingerprints, loads the
 * hierarchy–controller links, and for each link matching a user's hierarchy inserts rows on that
 * controller by the controller model's rules. The connection is kept in _con for the helpers that
 * take none, so update must run before any of them. Read helpers log an SQLException and return
 * what they built, so only the type update, sequence step and Version304 call raise
 * DatabaseException.
 */
package com.brivonix.giga.update.version;

import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.exception.DatabaseException;
import com.brivonix.gigautil.util.ByteUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.util.ParserAdressesBytes;
import com.brivonix.gigautil.vo.Card;
import com.brivonix.gigautil.vo.Control;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Doors;
import com.brivonix.gigautil.vo.Fingerprint;
import com.brivonix.gigautil.vo.HierarchiesController;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UsersController;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Database's update to v3.3 
 */
public class Version303 {

	/**
	 * Read by getHierarchiesControllers, getDoors, getAllControllers and insertUserController; it
	 * is null until update assigns it.
	 */
	private Connection _con = null; 
	
	/**
	 * The database is in version 3.3
	 * @param con Connection
	 * @param version is: <b>0</b> if the version sequence does not exist yet
	 */
	public void update(Connection con, int version) throws DatabaseException {
		// Has to be set before getHierarchiesControllers and createUsersControllers run below,
		// since they reach the database only through this field.
		_con = con; 
		
		Log.LOGGER.debug("Database is in version 3.3");
		// Clearing first means the table afterwards holds only rows inserted by this rebuild; a
		// failed delete just logs and returns false, which is ignored here, so the rebuild still
		// proceeds.
		deleteAllUsersControllers(con); 
		
		ArrayList<User> users = getAllUsers(con); 
		
		// Three queries per user, so 50 users cost 150 queries on top of the user query.
		for(User u : users) {
			u.setCards(getCards(con, u.getUserId())); 
			u.setRemoteControl(getRemoteControls(con, u.getUserId())); 
			u.setFingerPrints(getFingerprints(con, u.getUserId())); 
		}
		/** Get hierarchies controllers (controller, timezone, access door) */
		ArrayList<HierarchiesController> hierarchiesControllers = getHierarchiesControllers(); 
		
		/** Create users controllers */
		createUsersControllers(users, hierarchiesControllers); 
		
		// The rebuild above sits outside this try; its SQL errors are logged inside the helpers
		// and never become the DatabaseException thrown here.
		try {		
			/** update type_id 51 log --- blocked user inside prox */
			String sql = "update types set name='ipass.log.details.prox.blocked.user' ,description='ipass.log.prox.blocked.user', subject='ipass.log.prox.blocked.user', model=3 ,color=-4702915 ,severity=2 where type_id=51;" ; 
			// If no row has type_id 51 the update changes nothing and raises no error.
			Statement stm1 = con.createStatement(); 
			stm1.execute(sql); 

			
			Statement stm = con.createStatement(); 
			// A version of 0 means the sequence does not exist yet, so it is created at 303;
			// otherwise setval moves the existing sequence to 303.
			if(version == 0) {
				stm.execute("CREATE SEQUENCE version START 303;");
			} else {		
				stm.execute("select setval('version', 303);");		
			}
			/** Update to v 3.4 */
			// Version304 receives the same version value and sets the sequence to 304, so the
			// database ends one step past 3.3.
			new Version304().update(con, version);
			
			Log.LOGGER.debug("Database update to version 3.4");
		} catch (SQLException e) {
			// The message is logged and rethrown so the caller learns the type update, sequence
			// step or later upgrade did not complete.
			Log.LOGGER.error("SQLException: " + e.getMessage());
			throw new DatabaseException(e.getMessage());
		}
		
	}

	/**
	 * Create UsersControllers
	 * @param users Owner of the UsersControllers
	 * @param hierarchiesControllers The controller and the hierarchie
	 */
	private void createUsersControllers(ArrayList<User> users, ArrayList<HierarchiesController> hierarchiesControllers) {
		// Loaded once and reused for every user and hierarchy link instead of being queried inside
		// the loops.
		ArrayList<Controller> controllers = getAllControllers();  
		
		for(User u : users) 
			for(HierarchiesController hc : hierarchiesControllers) {
				// Comparing intValue compares numbers; == on two Integer objects would compare
				// references and can be false for equal values outside the small cached range.
				if(hc.getPk().getHierarchyId().intValue() == u.getHierarchieId().intValue()) {
					for(Controller c : controllers) {
						// Controller ids are treated as unique, so the first match ends the scan;
						// a hierarchy linked to controllers 2 and 5 still yields rows on both
						// because the outer loop visits each link.
						if(hc.getPk().getControllerId().intValue() == c.getControllerId().intValue()) {
							createUsersControllers(u, c); 
							break; 
						}
					}
				}
			}
	}
	
	/**
	 * Get hierarchie controllers list
	 * @return ArrayList Hierarchies controllers list
	 */
	private ArrayList<HierarchiesController> getHierarchiesControllers() {
		// Stays null if the statement or query fails before the list is made; a failure while
		// reading returns the rows read so far.
		ArrayList<HierarchiesController> hierarchiesControllers = null;  
		
		String sql = "SELECT *  FROM hierarchies_controllers;";
		
		try {
			Statement statement = _con.createStatement();

			ResultSet rs = statement.executeQuery(sql);
			
			hierarchiesControllers = new ArrayList<HierarchiesController>(); 
		
			while(rs.next()) {
				
				HierarchiesController hc = new HierarchiesController(); 
				// The three ids form the composite key; access_door is read here, but the rows
				// created later take their door bytes from the doors table instead.
				hc.getPk().setHierarchyId(rs.getInt("hierarchy_id")); 
				hc.getPk().setControllerId(rs.getInt("controller_id")); 
				hc.getPk().setTimeZoneId(rs.getInt("time_zone_id")); 
				hc.setAccessDoor(rs.getBytes("access_door"));
				hierarchiesControllers.add(hc); 
			}	
			
		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: " + e.getMessage());
		} 
		
		
		return hierarchiesControllers; 
	}
	
	/**
	 * Get list of doors
	 * @param c the controller
	 * @return Doors list
	 */
	private ArrayList<Doors> getDoors(Controller c) {
		ArrayList<Doors> doors = null;  
		
		// The controller id is an Integer from the controllers read, joined straight into the SQL
		// text.
		String sql = "SELECT * FROM doors where controller_id=" + c.getControllerId();
		
		try {
			Statement statement = _con.createStatement();

			ResultSet rs = statement.executeQuery(sql);
			
			doors = new ArrayList<Doors>(); 
		
			while(rs.next()) {
				
				Doors d = new Doors(); 
				d.setDoorId(rs.getInt("door_id")); 
				d.setControllerId(rs.getInt("controller_id")); 
				// These addresses are what createUsersControllers turns into the access_door
				// bytes.
				d.setAddress(rs.getInt("address")); 
				
				doors.add(d); 
			}	
			
		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: " + e.getMessage());
		} 
		
		
		return doors; 
	}
	
	/**
	 * Get all the controllers rows
	 * @return Controllers 
	 */
	private ArrayList<Controller> getAllControllers() {
		ArrayList<Controller> controllers = null;  
		
		String sql = "SELECT * FROM controllers";
		
		try {
			Statement statement = _con.createStatement();

			ResultSet rs = statement.executeQuery(sql);
			
			controllers = new ArrayList<Controller>(); 
		
			while(rs.next()) {
				
				Controller ctrl = new Controller();
				// Only id, number and model are filled; the model alone decides which branch
				// createUsersControllers takes.
				ctrl.setControllerId(rs.getInt("controller_id")); 
				ctrl.setNumberController(rs.getInt("number_controller")); 
				ctrl.setModel(rs.getInt("model")); 
				
				controllers.add(ctrl); 
			}	
			
		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: " + e.getMessage());
		} 
		
		return controllers; 
	}
	
	
	/**
	 * Create users controllers
	 * @param u Owner 
	 * @param ctrl The controller
	 * @return Users controllers
	 */
	private ArrayList<UsersController> createUsersControllers(User u, Controller ctrl) {
		/** get doors*/
		ArrayList<Doors> doors = getDoors(ctrl); 
		
		/** parser Adress to bytes**/
		List<Integer> accessDoor = new ArrayList<Integer>(); 
		// Every door address of the controller is collected, so each row built below grants all of
		// that controller's doors, whatever the hierarchy link's own access_door holds.
		for(Doors door : doors) 
			accessDoor.add(door.getAddress().intValue()); 	
		byte[] bs = ParserAdressesBytes.parserToBytes(accessDoor); 
		
		/** UsersControllers */
		ArrayList<UsersController> usersControllers = null; 
		usersControllers = new ArrayList<UsersController>(); 
		
		/** UsersController to add */
		UsersController uc; 
		/** According to the Controller model... */
		if(ctrl.getModel().intValue() == ControllerModelEnum.BIOMETRIC.getValue().intValue()) {
			/** Access mode fp */
			boolean[] accessModeFP = ByteUtil.intToBoolArray(u.getAccessModeFP(), 8); 
			
			/** The user has no fingerprints */
			if(u.getFingerPrints() == null || u.getFingerPrints().isEmpty()) { 
				// Without fingerprints a biometric row is made only when element 6 of the eight
				// access-mode flags is set; the row carries no card and no control.
				if(accessModeFP[6]) {
					/** Create the user controller without card */
					uc = new UsersController(u.getUserId(), ctrl.getControllerId(), 1, bs, 
							                 u.getUserNumber(), null, u.getPassword(), null);
					// insertUserController takes controller id and user number from the key, so
					// both are set on it; here the key's number is the user's own.
					uc.getPk().setControllerId(ctrl.getControllerId()); 
					uc.getPk().setUserNumber(u.getUserNumber()); 
					insertUserController(uc); 
				}
			} else { /** The user has fingerprints */
				// With fingerprints, element 5 or 6 suffices: a user whose flags have 5 set but
				// not 6 gets a row only if they have a fingerprint.
				if(accessModeFP[5] || accessModeFP[6]) {
					/** Create the user controller without card */
					uc = new UsersController(u.getUserId(), ctrl.getControllerId(), 1, bs, 
							                 u.getUserNumber(), null, u.getPassword(), null);
					uc.getPk().setControllerId(ctrl.getControllerId()); 
					uc.getPk().setUserNumber(u.getUserNumber());
					insertUserController(uc); 
				} 
			}
			
		} else { /** MIFARE or VEHICLE controller */
			// A model that is none of BIOMETRIC, MIFARE or VEHICLE matches no branch and gets no
			// row.
			if(ctrl.getModel().intValue() == ControllerModelEnum.MIFARE.getValue().intValue()) { //MIFARE
				/** Access mode mifare */
				boolean[] accessModeMifare = ByteUtil.intToBoolArray(u.getAccessModeMifare(), 8); 
				
				/** The user has no cards */
				if(u.getCards() == null || u.getCards().isEmpty()) { 
					// A MIFARE user without cards needs element 6, the same flag as the biometric
					// no-fingerprint case.
					if(accessModeMifare[6]) { 
						/** Create the user controller without card */
						uc = new UsersController(u.getUserId(), ctrl.getControllerId(), 1, bs, 
								                 u.getUserNumber(), null, u.getPassword(), null);
						uc.getPk().setControllerId(ctrl.getControllerId()); 
						uc.getPk().setUserNumber(u.getUserNumber()); 
						insertUserController(uc); 
					} 
				} else { /** The user has cards */
					// The flag test does not depend on the card, so either every card gets a row
					// or none does; three cards with element 3 set give three rows, each with its
					// own card_id.
					for(Card c : u.getCards()) { 
						if(accessModeMifare[3] || accessModeMifare[4] || accessModeMifare[6]) {
							/** Create the user controller: set controller, userNumber (card) */
							uc = new UsersController(u.getUserId(), ctrl.getControllerId(), 1, bs, 
									                 u.getUserNumber(), c.getCardId(), u.getPassword(), null);
							uc.getPk().setControllerId(ctrl.getControllerId()); 
							// The key takes the card's user number, not the user's, so each card
							// holds its own key on the controller.
							uc.getPk().setUserNumber(c.getUserNumber());
							insertUserController(uc); 
						} 
					}
				}
			} else if(ctrl.getModel().intValue() == ControllerModelEnum.VEHICLE.getValue().intValue()) { 
				/** Access mode RFID */
				boolean[] accessModeRFID = ByteUtil.intToBoolArray(u.getAccessModeRFID(), 8); 
				
				/** The user has RemoteControls */
				if(u.getRemoteControl() != null && !u.getRemoteControl().isEmpty()) { 
					// Vehicle rows exist only for remote controls; a user without any gets none
					// whatever the flags say.
					for(Control c : u.getRemoteControl()) { 
						if(accessModeRFID[7]) {
							/** Create the user controller: set controller, userNumber (remote control) */
							uc = new UsersController(u.getUserId(), ctrl.getControllerId(), 1, bs, 
									                 u.getUserNumber(), null, u.getPassword(), c.getControlId());
							uc.getPk().setControllerId(ctrl.getControllerId()); 
							// As with cards, each remote control's own user number becomes the
							// key.
							uc.getPk().setUserNumber(c.getUserNumber());
							insertUserController(uc); 
						} 
					}
				} 
			} 
			
		}
		return usersControllers; 
	}

	/**
	 * Insert userController
	 * @param uc UserController
	 */
	private void insertUserController(UsersController uc) {
		// Values are collected in column order so entry i binds to placeholder i + 1 below.
		List<Object> parameters = new ArrayList<Object>();
		StringBuffer sql = new StringBuffer();
		
		sql.append("INSERT INTO users_controllers(user_id, timezone_id, controller_id, access_door, user_number, card_id, password, control_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?); ");
		
		parameters.add(uc.getUserId().intValue());
		parameters.add(uc.getTimezoneId().intValue());
		parameters.add(uc.getPk().getControllerId().intValue());
		parameters.add(uc.getAccessDoor());
		parameters.add(uc.getPk().getUserNumber().intValue());
		// A missing card id is still added as null so the later positions do not shift.
		if (uc.getCardId() != null) { 
			parameters.add(uc.getCardId().intValue());
		} else {
			parameters.add(null);
		}
		parameters.add(uc.getPassword().intValue());
		if (uc.getControlId() != null) { 
			parameters.add(uc.getControlId().intValue());
		} else {
			parameters.add(null);
		}
		
		PreparedStatement preparedStatement = null;

		try {
			preparedStatement = _con.prepareStatement(sql.toString());
			for (int i = 0; i < parameters.size(); i++) {
				preparedStatement.setObject(i + 1, parameters.get(i));
			}
			// One row per call; a failure logs the SQL text and is swallowed, so the remaining
			// users and controllers are still processed.
			preparedStatement.executeUpdate();
			
			Log.LOGGER.debug("SQL: " + sql);

		} catch (SQLException e) {
			Log.LOGGER.error("SQL: " + sql);
			Log.LOGGER.error("SQLException: " + e.getMessage(), e);
		}
		
	}

	/**
	 * Get list of fingerprints by userId
	 * @param con
	 * @param userId
	 * @return list of fingerprints of userId
	 */
	private List<Fingerprint> getFingerprints(Connection con, int userId) {
		// The int user id is joined into the SQL text; fingerprints are used only to test whether
		// the list is empty.
		String sql = "SELECT * FROM fingerprints where user_id=" + userId;
		
		ArrayList<Fingerprint> fingerprints = null; 
		
		try {
			Statement statement = con.createStatement();
			 
			ResultSet rs = statement.executeQuery(sql);
			
			fingerprints = new ArrayList<Fingerprint>(); 
			
			while(rs.next()) {
				
				Fingerprint f = new Fingerprint(); 
				f.setUserId(rs.getInt("user_id"));  
				f.setFingerprintId(rs.getInt("fingerprint_id")); 
				f.setAddress(rs.getInt("address")); 
				f.setTemplate(rs.getBytes("template")); 
				f.setPanic(rs.getBoolean("panic")); 
				
				fingerprints.add(f); 
			}	
			
		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: " + e.getMessage());
		}  
		
		// Same contract as the other readers: null if the query fails before the list exists,
		// otherwise the rows read.
		return fingerprints;
	}
	
	/**
	 * Get list of RemoteControls by userId
	 * @param con
	 * @param userId
	 * @return list of RemoteControls of userId
	 */
	private List<Control> getRemoteControls(Connection con, int userId) {
		String sql = "SELECT * FROM controls where user_id=" + userId;
		
		ArrayList<Control> controls = null; 
		
		try {
			Statement statement = con.createStatement();
			 
			ResultSet rs = statement.executeQuery(sql);
			
			controls = new ArrayList<Control>(); 
			
			while(rs.next()) {
				
				Control c = new Control(); 
				c.setUserId(rs.getInt("user_id"));  
				c.setControlId(rs.getInt("control_id")); 
				c.setSerial(rs.getString("serial")); 
				// This user_number becomes the key of the vehicle row built from this control.
				c.setUserNumber(rs.getInt("user_number")); 
				c.setAccessMode(rs.getInt("access_mode")); 
				c.setFirst(rs.getBoolean("first")); 
				
				controls.add(c); 
			}	
			
		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: " + e.getMessage());
		}  
		
		return controls;
	}

	/**
	 * Get list of cards by userId
	 * @param con
	 * @param userId
	 * @return list of cards of userId
	 */
	private List<Card> getCards(Connection con, int userId) {
		// An empty result gives an empty list, which createUsersControllers treats like a null
		// one.
		String sql = "SELECT * FROM cards where user_id=" + userId;
		
		ArrayList<Card> cards = null; 
		
		try {
			Statement statement = con.createStatement();
			 
			ResultSet rs = statement.executeQuery(sql);
			
			cards = new ArrayList<Card>(); 
			
			while(rs.next()) {
				
				Card c = new Card(); 
				c.setUserId(rs.getInt("user_id"));  
				c.setCardId(rs.getInt("card_id")); 
				c.setTagId(rs.getString("tag_id")); 
				c.setPanicChar(rs.getString("type_card")); 
				// This user_number becomes the key of the MIFARE row built from this card.
				c.setUserNumber(rs.getInt("user_number")); 
				c.setAccessMode(rs.getInt("access_mode")); 
				c.setFirst(rs.getBoolean("first")); 
				
				cards.add(c); 
			}	
			
		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: " + e.getMessage());
		} 
		
		return cards;
	}

	/**
	 * Get all the users rows
	 * @param con
	 * @return Users 
	 */
	private ArrayList<User> getAllUsers(Connection con) {
		ArrayList<User> users = null;  
		
		// Only the columns that the access rules need are read, not the whole user row.
		String sql = "SELECT user_id, hierarchie_id, password, user_number, access_mode_fp, access_mode_mifare, access_mode_rfid FROM users";
		
		try {
			Statement statement = con.createStatement();

			ResultSet rs = statement.executeQuery(sql);
			
			users = new ArrayList<User>(); 
		
			while(rs.next()) {
				
				User u = new User();
				u.setUserId(rs.getInt("user_id")); 
				// Matched against hierarchy_id of hierarchies_controllers to pick the user's
				// controllers.
				u.setHierarchieId(rs.getInt("hierarchie_id")); 
				u.setPassword(rs.getInt("password")); 
				u.setUserNumber(rs.getInt("user_number")); 
				// Each access mode is a plain int here and is split into eight boolean flags only
				// in createUsersControllers.
				u.setAccessModeFP(rs.getInt("access_mode_fp")); 
				u.setAccessModeMifare(rs.getInt("access_mode_mifare")); 
				u.setAccessModeRFID(rs.getInt("access_mode_rfid")); 
				
				users.add(u); 
			}	
			
		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: " + e.getMessage());
		} 
		
		return users; 
	}


	/**
	 * Delete all rows from the table
	 * @param connection
	 * @return success
	 */
	public boolean deleteAllUsersControllers(Connection connection) {		
		StringBuffer sql = new StringBuffer();		
		// The condition 0 = 0 holds for every row, so the whole table is emptied.
		sql.append("delete from users_controllers where 0 = 0 ");		
		
		PreparedStatement preparedStatement = null;
	
		try {
			preparedStatement = connection.prepareStatement(sql.toString());
			preparedStatement.executeUpdate();
			
			Log.LOGGER.debug("SQL: " + sql);
					
			// True once the statement runs, even if the table was already empty and no row was
			// removed.
			return true;
		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: " + e.getMessage());
		}
		
		// Reached only after an SQLException has been logged.
		return false;		
	}

}
