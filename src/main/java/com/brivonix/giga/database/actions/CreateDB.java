/*
 * Creates the database by running createdb as user postgres through a Windows command shell. The
 * password comes from ConnectionFactory and is passed in the PGPASSWORD environment variable, so
 * the tool can log in without asking for it. The method waits for the tool to end and turns a
 * non-zero exit into a DatabaseException carrying the tool's first error line. Checked failures
 * are logged and rethrown as DatabaseException.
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
 * Class responsible for creating database instance.
 */
public class CreateDB {
	
	public static void create() throws DatabaseException {
		Process p = null;
		
		try {
			ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/C", "createdb --username postgres ipass");
			pb.environment().put("PGPASSWORD", ConnectionFactory.getInstance().getDataBasePassword());	
			Log.LOGGER.debug("Starting create database.");
			
			p = pb.start();
			// Blocks until the tool ends, so the exitValue check below reads a finished process.
			p.waitFor();
			
			if (p.exitValue() != 0) {
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				// If the tool wrote nothing to stderr, readLine returns null and the exception
				// message is null.
				throw new DatabaseException(bufferedReader.readLine());
			}

			Log.LOGGER.debug("Database create sucessfully finished.");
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
			// p stays null when the password lookup or start fails, so only a started process is
			// destroyed.
			if(p != null) {
				p.destroy();
			}
		}
	}
}
