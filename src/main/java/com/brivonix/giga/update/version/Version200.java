/*
 * Marks the database as version 2.0 in the sequence named version, registers one new function with
 * access for level 1, and passes control to Version201.
 */
package com.brivonix.giga.update.version;

import com.brivonix.gigautil.exception.DatabaseException;
import com.brivonix.gigautil.util.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The Class Version200.
 */
public class Version200 {
	
	/**
	 * Update.
	 *
	 * @param con the con
	 * @param version the version
	 */
	public void update(Connection con, int version) throws DatabaseException {	
		
		Log.LOGGER.debug("Database is in version 2.0");
		
		try {
			
			Statement stm = con.createStatement();
			
			// A zero version creates the sequence; setting version to 200 makes later steps take
			// their setval branch instead of trying to create it again.
			if (version == 0) {
				stm.execute("CREATE SEQUENCE version START 200;");
				version = 200;
			} else {
				stm.execute("select setval('version', 200);");
			}			
						    	        	      
	        if (con != null) {	        
	        	// Both inserts go in one execute call; currval returns the id that nextval just
	        	// drew in this session, so the functions_levels row points at the new function.
	        	String sql = "INSERT INTO functions(function_id, name, description) VALUES (nextval('functions_seq'), 'fer_rel_visitas', 'Ferramenta Relatório de Visitas');" +
	        				 "INSERT INTO functions_levels(function_id, level_id) VALUES (currval('functions_seq'), 1);"; 
	    		Statement stm1 = con.createStatement();    		    		
	        	stm1.execute(sql);
				Log.LOGGER.debug("Database update to version 2.1");	        		        				
				new Version201().update(con, version);								
	        }																		
		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: " + e.getMessage());								
			throw new DatabaseException(e.getMessage());
		}
	}			
}
