/*
 * Drops the database by running dropdb as user postgres through a Windows command shell, with the
 * password from ConnectionFactory passed in PGPASSWORD. Like CreateDB, it waits for the tool and
 * turns a non-zero exit or any checked failure into a DatabaseException. InitDBCreator logs that
 * exception and goes on to create the database, so a missing database does not stop the run.
 */
package com.brivonix.giga.database.actions;

import com.brivonix.giga.connection.ConnectionFactory;
import com.brivonix.giga.connection.ConnectionFactoryException;
import com.brivonix.gigautil.exception.DatabaseException;
import com.brivonix.gigautil.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Class responsible to drop database.
 */
public class DropDB {
	
	public static void drop() throws DatabaseException {
		Process p = null;
		
		try {
			ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/C", "dropdb --username postgres ipass");
			pb.environment().put("PGPASSWORD", ConnectionFactory.getInstance().getDataBasePassword());	
			Log.LOGGER.debug("Starting drop database.");
			p = pb.start();
			// Waiting first means the exitValue call below does not throw for a running process.
			p.waitFor();
			if (p.exitValue() != 0) {
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				// Every non-zero exit logs this in-use hint, although a missing database also
				// fails here.
				Log.LOGGER.debug("Database in use, close and retry again.");
				throw new DatabaseException(bufferedReader.readLine());
			}

			Log.LOGGER.debug("Database Drop Sucessfully Finished.");

		} catch (IOException ex) {
			ex.printStackTrace();
			Log.LOGGER.error("Exception: "+ex.getMessage(),ex);
			throw new DatabaseException(ex.getMessage());
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
			throw new DatabaseException(e.getMessage());
		} catch (ConnectionFactoryException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
			throw new DatabaseException(e.getMessage());
		} finally {
			// Null when the failure came before start, as with a ConnectionFactoryException.
			if(p != null) {
				p.destroy();		
			}
		}
	}
}
