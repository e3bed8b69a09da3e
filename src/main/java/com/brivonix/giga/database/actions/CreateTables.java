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
 * Class responsible to create tables on database.
 */
public class CreateTables {

	/**
	 * Errors are logged and passed to the caller as a DatabaseException.
	 */
	public static void createTables() throws DatabaseException {
		try {
			Statement stmt = ConnectionFactory.getInstance().getConnection().createStatement();

			String s = new String();
			StringBuffer sb = new StringBuffer();

			// The script is read from the install folder under the system temp directory.
			FileReader fr = new FileReader(new File(System.getProperty("java.io.tmpdir"), "install/create.sql"));

			BufferedReader br = new BufferedReader(fr);

			// Each line keeps its line break, so words on adjacent lines stay apart.
			while ((s = br.readLine()) != null) {
				sb.append(s).append("\n");
			}
			br.close();

			// Each semicolon ends one statement. A semicolon inside a string literal would also
			// split it.
			String[] inst = sb.toString().split(";");
			
			Statement st = ConnectionFactory.getInstance().getConnection().createStatement();

			for (int i = 0; i < inst.length; i++) {
				// Blank pieces, such as the one after a trailing semicolon, are skipped.
				if (!inst[i].trim().equals("")) {
					st.executeUpdate(inst[i]);
				}
			}
			Log.LOGGER.debug("Create Tables Sucessfully Finished.");
			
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
