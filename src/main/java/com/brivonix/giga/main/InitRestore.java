/*
 * Reads the stored schema version, or infers it from table contents when none is stored, and runs
 * the matching VersionNNN updater on a connection from ConnectDB. main passes a null password, so
 * the password is read from the properties file. The connection is kept in a field and closed in
 * the finally block once the chosen updater returns or throws.
 */
package com.brivonix.giga.main;

import com.brivonix.giga.connect.ConnectDB;
import com.brivonix.giga.update.version.SelectVersion;
import com.brivonix.giga.update.version.Version112;
import com.brivonix.giga.update.version.Version113;
import com.brivonix.giga.update.version.Version200;
import com.brivonix.giga.update.version.Version201;
import com.brivonix.giga.update.version.Version202;
import com.brivonix.giga.update.version.Version300;
import com.brivonix.giga.update.version.Version301;
import com.brivonix.giga.update.version.Version302;
import com.brivonix.giga.update.version.Version303;
import com.brivonix.gigautil.exception.DatabaseException;
import com.brivonix.gigautil.util.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class InitRestore {
	
	/**
	 * Stays 0 when the stored version is not one of the listed values or the schema guess reads no
	 * rows; the switch below then runs no updater.
	 */
	int dbVersion = 0;
	Connection _con = null;
	ConnectDB _connectDB = null;

	public static void main(String[] args) throws DatabaseException {
		new InitRestore().checkDBVersion(null);
	}

	/**
	 * Picks an update class from the stored version number, or guesses it from the schema when
	 * that number is 0, then closes the connection, also when an update step fails and throws.
	 * Nothing happens if the connection could not be opened.
	 */
	public void checkDBVersion(String password) throws DatabaseException {

		int oldDB = 0;
		Log.LOGGER.debug("Init Restore");
		_connectDB = new ConnectDB();
		_con = _connectDB.connectDB(password);

		if (_con != null) {

			// SelectVersion yields 0 when the version table has no row, its value is not a Long,
			// or the query fails, so all of these take the schema-guess branch.
			oldDB = SelectVersion.last_value(_con);

			if (oldDB != 0) {

				if (oldDB == 200) {

					dbVersion = 200;

				} else if (oldDB == 201) {

					dbVersion = 201;

				} else if (oldDB == 202) {

					dbVersion = 202;

				} else if (oldDB == 300) {

					dbVersion = 300;

				} else if (oldDB == 301) {

					dbVersion = 301;

				} else if (oldDB == 302) {

					dbVersion = 302;
                
				} else if (oldDB == 303) {

					dbVersion = 303;
					
				}

			} else {

				// Each hierarchy row other than 99999 sets 112; reaching the 99999 row scans
				// functions, giving 113 if one is named cad_usuarios and 201 otherwise, then
				// stops. E.g. rows 1 and 99999 plus a cad_usuarios function end at 113; an empty
				// functions table keeps the value left by earlier rows.
				try {

					Statement stm = _con.createStatement();
					ResultSet rs = stm.executeQuery("select * from hierarchies");
					while (rs.next()) {
						int id = rs.getInt("hierarchy_id");
						if (id == 99999) {

							Statement stm1 = _con.createStatement();
							ResultSet rs1 = stm1.executeQuery("select name from functions");
							while (rs1.next()) {
								String function = rs1.getString("name");
								if (function.equals("cad_usuarios")) {
									dbVersion = 113;
									break;
								} else {
									dbVersion = 201;
								}
							}
							break;
						} else {
							dbVersion = 112;
						}
					}
				} catch (SQLException e) {
					Log.LOGGER.error("SQLException: " + e.getMessage(), e);
				}
			}

			// oldDB, not dbVersion, is passed on, so a guessed schema reaches its updater with
			// version 0.
			try {
				switch (dbVersion) {
				case 112:
					new Version112().update(_con, oldDB);
					break;
				case 113:
					new Version113().update(_con, oldDB);
					break;
				case 200:
					new Version200().update(_con, oldDB);
					break;
				case 201:
					new Version201().update(_con, oldDB);
					break;
				case 202:
					new Version202().update(_con, oldDB);
					break;
				case 300:
					new Version300().update(_con, oldDB);
					break;
				case 301:
					new Version301().update(_con, oldDB);
					break;
				case 302:
					new Version302().update(_con, oldDB);
					break;
	            case 303:
		            new Version303().update(_con, oldDB);
		            break;
				}
			} finally {
				// An SQLException on close is only logged, so a DatabaseException from the updater
				// is the one that propagates.
				try {
					_con.close();
				} catch (SQLException e) {
					Log.LOGGER.error("SQLException: Connection Close: " + e.getMessage(), e);
				}
			}
		}
	}
}
