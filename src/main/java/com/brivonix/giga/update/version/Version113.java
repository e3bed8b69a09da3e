/*
 * Brings a database from the 1.13 layout toward 2.0 and then hands the same connection on to the
 * next step. It first renames one function record, then replays a SQL script read from the
 * temporary directory one statement at a time. Finally it calls Version200's update with the
 * unchanged version argument, so every later step runs inside this call.
 */
package com.brivonix.giga.update.version;

import com.brivonix.gigautil.exception.DatabaseException;
import com.brivonix.gigautil.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The Class Version113.
 */
public class Version113 {
	
	/**
	 * Update.
	 *
	 * @param con the con
	 * @param version the version
	 */
	public void update(Connection con, int version) throws DatabaseException {	
		
		Log.LOGGER.debug("Database is in version 1.13");		
		
		try {					
			Statement stm = con.createStatement();
			// Update Database
			ResultSet rs = stm.executeQuery("select name from functions");
				while (rs.next()) {
					String function = rs.getString("name");
					// Each row named cad_usuarios triggers the update, and that update targets
					// function_id 2 rather than the matched row's name.
					if(function.equals("cad_usuarios")){
						Statement statement = con.createStatement();
						statement.execute("UPDATE functions SET name='acess_usuarios' WHERE function_id=2;");
						Log.LOGGER.debug("Function acess_usuarios updated");	
					}
				}									
				String s = new String();
		        StringBuffer sb = new StringBuffer();
		        // The script path is resolved against the java.io.tmpdir system property; a
		        // missing file surfaces as the FileNotFoundException caught below.
		        FileReader fr = new FileReader(new File(System.getProperty("java.io.tmpdir"), "config/version113to200.sql"));
		        BufferedReader br = new BufferedReader(fr);
		        while((s = br.readLine()) != null) 
		        {
		            sb.append(s).append("\n");
		        }
		        br.close();
		        // Every semicolon ends a chunk, even one inside a quoted literal; for the text A;
		        // newline B; newline the pieces are A, newline plus B, and a lone newline, which
		        // the trim check skips.
		        String[] inst = sb.toString().split(";");
		        Statement st = con.createStatement();
		        for(int i = 0; i<inst.length; i++) 
		        {
		            if(!inst[i].trim().equals(""))
		            {
		                st.executeUpdate(inst[i]);
		            }
		        }	
				Log.LOGGER.debug("Database update to version 2.0");	
				new Version200().update(con, version);														
		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: " + e.getMessage());				
			throw new DatabaseException(e.getMessage());
		} catch (FileNotFoundException e) {
			Log.LOGGER.error("FileNotFoundException: " + e.getMessage());
			throw new DatabaseException(e.getMessage());
		} catch (IOException e) {
			Log.LOGGER.error("IOException: " + e.getMessage());
			throw new DatabaseException(e.getMessage());
		}
	}			
}
