/*
 * Rewrites the access_mode columns of users, cards and controls for every user. For each user,
 * updateAccessMode calls the card, control and user steps in that order: the first two scan that
 * user's rows, keep each non-zero row's id with its block flag (0 or 128) in _cards or _controls,
 * and leave a user-level value in static fields. The user step strips the flags, adds the three
 * values into one code and writes it to the user row and, with each saved flag added back, to
 * every kept card and control. All state is static and replaced per user, so runs must not
 * overlap.
 */
package com.brivonix.giga.update.version;

import com.brivonix.gigautil.util.ByteUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Card;
import com.brivonix.gigautil.vo.Control;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Class used for update the Access Mode.
 */
public class AccessModeUpdate {
	
	private static Connection _con						  = null;
	/**
	 * A password column holding this value counts as no password when the user code is built.
	 */
	private static int PASS_NULL 						  = 65535;
	private static int _accessModeMifare 				  = 0;
	private static int _accessModeRFID 					  = 0;
	private static int _accessModeFP 					  = 0;
	private static ArrayList<Card> _cards 				  = null;
	private static ArrayList<Control> _controls 		  = null;

	/**
	 * Method for update the access mode of every user, its cards and controls
	 * 
	 * @param con
	 */
	public static void updateAccessMode(Connection con) throws SQLException {
		// Every helper reads _con, so this entry point must run before any helper is called on its
		// own.
		_con = con;
		String sql = "SELECT user_id FROM users";

		try {
			// The helpers query through new statements, so this user result set stays open while
			// they run.
			ResultSet rs = _con.createStatement().executeQuery(sql);
			while (rs.next()) {
				try {
					int userId = rs.getInt("user_id");
					updateAccessModeCards(userId);
					updateAccessModeControls(userId);
					updateAccessModeUsers(userId);

				} catch (SQLException e) {
					e.printStackTrace();
					throw e;
				}

			}

		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}

		Log.LOGGER.debug("Access Mode Updated");

	}
	
	/**
	 * Method for update the access mode of the Card table.
	 * 
	 * @param userId
	 */
	public static void updateAccessModeCards(int userId) throws SQLException {

		String sql = "SELECT access_mode, card_id FROM cards where user_id = " + userId;
		int accessModeMifare = 0, access_mode = 0, cardId = 0;

		try {
			ResultSet rs = _con.createStatement().executeQuery(sql);
			
			// Reset per user so a user without a non-zero card contributes 0 instead of the
			// previous user's value.
			_accessModeMifare = 0;
			_cards = new ArrayList<Card>();

			while (rs.next()) {
				accessModeMifare = rs.getInt("access_mode");
				cardId = rs.getInt("card_id");
				
				// Cards with access_mode 0 are neither translated nor added to _cards, so
				// sqlUpdateMifare leaves them unchanged.
				if(accessModeMifare != 0){
					boolean[] accessModeBool = ByteUtil.intToBoolArray(accessModeMifare, 8);
					int block = 0;
					
					// block becomes 128 only when the first entry returned by
					// ByteUtil.intToBoolArray is set; only this flag is split off before
					// translation.
					if (accessModeBool[0]){
						block = 128;
					}
					
					// Only codes 1, 18, 20 and 24 (with or without the block flag) are translated;
					// any other value reuses access_mode from the previous card, or 0 for the first.
					switch (accessModeMifare - block) {
					case 1:
						access_mode = 2;
						break;
					case 18:
						access_mode = 8;
						break;
					case 20:
						access_mode = 16;
						break;
					case 24:
						access_mode = 10;
						break;
					default:
						break;
					}
					
					Card card = new Card();
					
					switch (block){
					case 0:
						// Each card overwrites the user-level value, so the last non-zero card
						// read decides it; e.g. with the flag set, a stored 146 gives 146 - 128 =
						// 18, translated to 8 and kept here as 136.
						_accessModeMifare = access_mode;
						card.setCardId(cardId);
						card.setAccessMode(0);
						break;
					case 128:
						_accessModeMifare = access_mode + 128;
						card.setCardId(cardId);
						card.setAccessMode(128);
						break;
					default:
						break;
					}
					
					_cards.add(card);
					
				}
			}
		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: ", e);
			throw e;
		}

	}
	
	/**
	 * Method that executes the update of the field access mode in the Cards table.
	 */
	public static void sqlUpdateMifare(int access_mode) throws SQLException {
		int accessMode = 0;
		
		try {
			for(Card c : _cards){
				// The new card value is the combined user code plus the card's saved flag, e.g.
				// code 10 on a flagged card writes 138.
				accessMode = access_mode + c.getAccessMode();
				_con.createStatement().execute("UPDATE cards SET access_mode=" + accessMode + " WHERE card_id=" + c.getCardId());
			}

		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: ", e);
			throw e;
		}
	}
	
	/**
	 * Method that executes the update of the field access mode in the Controls table.
	 */
	public static void sqlUpdateControl(int access_mode) throws SQLException {
		int accessMode = 0;
		
		try {
			for(Control c : _controls){
				accessMode = access_mode + c.getAccessMode();
				_con.createStatement().execute("UPDATE controls SET access_mode=" + accessMode + " WHERE control_id=" + c.getControlId());
			}

		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: ", e);
			throw e;
		}
	}

	/**
	 * Update the field access mode of the table Controls
	 * 
	 * @param userId
	 */
	public static void updateAccessModeControls(int userId) throws SQLException {

		String sql = "SELECT access_mode, control_id FROM controls where user_id = " + userId;
		int accessModeRFID = 0, access_mode = 0, controlId = 0;

		try {
			ResultSet rs = _con.createStatement().executeQuery(sql);

			_accessModeRFID = 0;
			_controls = new ArrayList<Control>();
			
			while (rs.next()) {
				accessModeRFID = rs.getInt("access_mode");
				controlId = rs.getInt("control_id");	
				
				if(accessModeRFID != 0){
					
					boolean[] accessModeBool = ByteUtil.intToBoolArray(accessModeRFID, 8);
					int block = 0;
					
					if (accessModeBool[0]){
						block = 128;
					}
					
					Control control = new Control();
					
					switch (block){
					case 0:
						// Unlike cards, control values are not translated: only the flag is
						// removed, and the last non-zero control decides the user-level value.
						access_mode = accessModeRFID;
						_accessModeRFID = access_mode;
						control.setControlId(controlId);
						control.setAccessMode(0);
						break;
					case 128:
						access_mode = accessModeRFID - 128;
						// The flag is added back once, and the later check removes it again.
						_accessModeRFID = access_mode + 128;
						control.setControlId(controlId);
						control.setAccessMode(128);
						break;
					default:
						break;
					}
					
					_controls.add(control);
				}
			}

		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: ", e);
			throw e;
		}
	}
	

	/**
	 * Update the field access mode in the table Users.
	 * 
	 * @param userId
	 */
	public static void updateAccessModeUsers(int userId) throws SQLException {
		
		String sql = "SELECT access_mode_fp, password FROM users where user_id = " + userId;
		int accessModeFP = 0, access_mode = 0;

		try {
			ResultSet rs = _con.createStatement().executeQuery(sql);
			_accessModeFP = 0;
			
			while (rs.next()) {
				accessModeFP = rs.getInt("access_mode_fp");
				int pass = rs.getInt("password");
				
				if(accessModeFP != 0){
					
					boolean[] accessModeBool = ByteUtil.intToBoolArray(accessModeFP, 8);
					int block = 0;
					
					if (accessModeBool[0]){
						block = 128;
					}
					
					// A non-zero access_mode_fp becomes 4, or 132 when flagged, whatever its other
					// bits; a password other than PASS_NULL then adds 2.
					switch (block){
					case 0:
						access_mode = 4;
						_accessModeFP = access_mode;
						break;
					case 128:
						access_mode = 132;
						_accessModeFP = access_mode;
						break;
					default:
						break;
					}
					
					if(pass == PASS_NULL){
						_accessModeFP += 0;
					}else{
						_accessModeFP += 2;
					}
					
				}else{
					
					// Without an access_mode_fp value the result is 2 if a password exists and 0
					// if not.
					if(pass == PASS_NULL){
						_accessModeFP = 0;
					}else{
						_accessModeFP = 2;
					}
				}
				
				// Flags come off before summing: the card and control values were kept with their
				// 128 added, so each loses it here.
				if(_accessModeFP >= 128){
					_accessModeFP -= 128;
				}
				
				if(_accessModeMifare >= 128){
					_accessModeMifare -= 128;
				}
				
				if(_accessModeRFID >= 128){
					_accessModeRFID -= 128;
				}
				
				// Worked case: access_mode_fp set without flag plus a password gives 6, a card
				// translated to 8 adds 8, no controls add 0, so 14 is written. A sum of 16 is
				// written as 14, and a sum over 17 leaves access_mode at the 4, 132 or 0 set
				// above.
				int opAccessMode = _accessModeFP + _accessModeMifare + _accessModeRFID;
				switch (opAccessMode){
				case 0:
					access_mode = 0;
					break;
				case 1:
					access_mode = 1;
					break;
				case 2:
					access_mode = 2;
					break;
				case 3:
					access_mode = 3;
					break;
				case 4:
					access_mode = 4;
					break;
				case 5:
					access_mode = 5;
					break;
				case 6:
					access_mode = 6;
					break;
				case 7:
					access_mode = 7;
					break;
				case 8:
					access_mode = 8;
					break;
				case 9:
					access_mode = 9;
					break;
				case 10:
					access_mode = 10;
					break;
				case 11:
					access_mode = 11;
					break;
				case 12:
					access_mode = 12;
					break;
				case 13:
					access_mode = 13;
					break;
				case 14:
					access_mode = 14;
					break;
				case 15:
					access_mode = 15;
					break;
				case 16:
					access_mode = 14;
					break;
				case 17:
					access_mode = 17;
					break;
				}
				
				// Cards and controls receive the combined code plus their own flag before the user
				// row is written; all three user columns get the same code.
				sqlUpdateControl(access_mode);
				sqlUpdateMifare(access_mode);
				
				String sqlUpdate = "UPDATE users SET access_mode_fp=" + access_mode + ", access_mode_mifare=" + access_mode + ", access_mode_rfid=" + access_mode + " WHERE user_id=" + userId;
				_con.createStatement().execute(sqlUpdate);
			}
		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: ", e);
			throw e;
		}
	}
}
