package com.brivonix.giga.update.version;

import com.brivonix.gigautil.exception.DatabaseException;
import com.brivonix.gigautil.util.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class Version304 {

	/**
	 * The database is in version 3.4
	 * @param con Connection
	 * @param version is: <b>0</b> if the version sequence does not exist yet
	 */
	public void update(Connection con, int version) throws DatabaseException {
		Log.LOGGER.debug("Database is in version 3.4");
		
		try {
			Statement stm = con.createStatement(); 
			// A zero version means no sequence exists yet, so it is created at 304; otherwise its
			// value is set to 304.
			if(version == 0) {
				stm.execute("CREATE SEQUENCE version START 304;");
			} else {		
				stm.execute("select setval('version', 304);");		
			}
			
			Log.LOGGER.debug("Database update to version 3.4");
		} catch (SQLException e) {
			// A failure is logged and passed on, so the caller learns the sequence did not move.
			Log.LOGGER.error("SQLException: " + e.getMessage());
			throw new DatabaseException(e.getMessage());
		}
		
	}

}
