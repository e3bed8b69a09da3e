/*
 * Records version 3.0 in the version sequence, creating it when the incoming version is 0, and
 * then hands the connection and version to Version302.
 */
package com.brivonix.giga.update.version;

import com.brivonix.gigautil.exception.DatabaseException;
import com.brivonix.gigautil.util.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The Class Version300.
 */
public class Version300 {
	
	/**
	 * Update.
	 *
	 * @param con the con
	 * @param version the version
	 */
	public void update(Connection con, int version) throws DatabaseException {	
		
		Log.LOGGER.debug("Database is in version 3.0");
		
		try {			
			Statement stm = con.createStatement();			
			// Update Database	
			if (version == 0) {
				stm.execute("CREATE SEQUENCE version START 300;");
				version = 300;
			} else {
				stm.execute("select setval('version', 300);");
			}						
				Log.LOGGER.debug("Database update to version 3.1");	        		        				
				new Version302().update(con, version);														
		}catch (SQLException e) {
			// Only SQLException can arise here, since no script file is read.
			Log.LOGGER.error("SQLException: " + e.getMessage());						
			throw new DatabaseException(e.getMessage());
		}
	}			
}
