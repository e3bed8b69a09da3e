package com.brivonix.giga.database.actions;

import com.brivonix.giga.connection.ConnectionFactory;
import com.brivonix.giga.connection.ConnectionFactoryException;
import com.brivonix.gigautil.exception.DatabaseException;
import com.brivonix.gigautil.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Class responsible to create procedures on database.
 */
public class CreateProcedures {
	
	/**
	 * Errors are logged and passed to the caller as a DatabaseException.
	 */
	public static void createProcedures() throws DatabaseException {
		try {
			Statement stmt = ConnectionFactory.getInstance().getConnection().createStatement();

			String s = new String();
			StringBuffer sb = new StringBuffer();

			// The script is read from the install folder under the system temp directory.
			FileReader fr = new FileReader(new File(System.getProperty("java.io.tmpdir"), "install/procedure.sql"));

			BufferedReader br = new BufferedReader(fr);

			// Each line keeps its line break, so words on adjacent lines stay apart and a blank
			// line between two procedures separates them.
			while ((s = br.readLine()) != null) {
				sb.append(s).append("\r\n");
			}
			br.close();

			String[] inst = sb.toString().split("\r\n\r\n");
			
			Statement st = ConnectionFactory.getInstance().getConnection().createStatement();
			
			for (int i = 0; i < inst.length; i++) {
				// Blank pieces are skipped so that an empty update is never sent.
				if (!inst[i].trim().equals("")) {
					st.executeUpdate(inst[i]);
				}
			}
			Log.LOGGER.debug("Create Procedures Sucessfully Finished.");
			
		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: "+e.getMessage());
			throw new DatabaseException(e.getMessage());
		} catch (FileNotFoundException e) {
			Log.LOGGER.error("FileNotFoundException: "+e.getMessage());
			throw new DatabaseException(e.getMessage());
		} catch (IOException e) {
			Log.LOGGER.error("IOException: "+e.getMessage());
			throw new DatabaseException(e.getMessage());
		} catch (ConnectionFactoryException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
			throw new DatabaseException(e.getMessage());
		}
	}
}
