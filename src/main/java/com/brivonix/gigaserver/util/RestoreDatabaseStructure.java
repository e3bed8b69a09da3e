/*
 * Runs the PostgreSQL command-line tools pg_restore, dropdb and createdb as child processes
 * against the local "ipass" database as user postgres, with the password taken from
 * ConnectionFactory. Each method builds the command, starts it and waits for it to exit. A nonzero
 * exit code becomes a DatabaseException carrying the first line of the tool's stderr. I/O,
 * interrupt and password-lookup failures are logged and rethrown as DatabaseException with only
 * the cause's message. Restoring after a drop needs create to run first.
 */
package com.brivonix.gigaserver.util;

import com.brivonix.giga.connection.ConnectionFactory;
import com.brivonix.giga.connection.ConnectionFactoryException;
import com.brivonix.gigautil.exception.DatabaseException;
import com.brivonix.gigautil.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class RestoreDatabaseStructure {
	/**
	 * Restores the public schema from the backup file, so the database must already exist.
	 */
	public static void restore(File file) throws DatabaseException {
		// Declared outside the try so finally can destroy it; it stays null if the password lookup
		// or start fails first.
		Process p = null;
		
		try 
		{
			// Each option is its own argument, so a backup path containing spaces needs no
			// quoting.
			ProcessBuilder pb = new ProcessBuilder("pg_restore.exe", "--host", "localhost", "--port", "5432", "--username", "postgres", "--dbname", "ipass", "--schema", "public", file.getAbsolutePath());
			// PGPASSWORD is set only in the child's environment, so the tool does not prompt for a
			// password; the lookup can throw ConnectionFactoryException, handled below.
			pb.environment().put("PGPASSWORD", ConnectionFactory.getInstance().getDataBasePassword());
		
			Log.LOGGER.debug("Starting database restore.");
			
			p = pb.start();
			// stderr is read to its end while the tool runs, so a tool writing many error or
			// progress lines never blocks on a full pipe. Only its first line is kept; if stderr is
			// empty, readLine returns null and that line is null.
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			String firstLine = bufferedReader.readLine();
			while (bufferedReader.readLine() != null) {
			}
			// Called after stderr has hit end of stream; exitValue is only valid once the process
			// has terminated.
			p.waitFor();
			
			if (p.exitValue() != 0) 
			{
				// Only the first line of stderr becomes the exception message.
		        throw new DatabaseException(firstLine);            
		    }
			
			Log.LOGGER.debug("Database restore sucessfully finished.");
		} 
		catch (IOException ex) 
		{
			Log.LOGGER.error("Exception: " + ex.getMessage(), ex);
			// The cause is not chained, so its stack trace survives only in the log.
			throw new DatabaseException(ex.getMessage());
		}
		catch (InterruptedException e) 
		{
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			throw new DatabaseException(e.getMessage());
		} 
		catch (ConnectionFactoryException e) 
		{
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			throw new DatabaseException(e.getMessage());	
		}
		finally 
		{
			if (p != null)
			{
				// Ends the child if waiting was interrupted or reading failed; after a normal exit
				// the process has already finished.
				p.destroy();
			}
		}
	}
	
	public static void drop() throws DatabaseException {	
		Process p = null;
		
		try 
		{
			// No host or port is given, so the tool's own connection defaults apply, unlike
			// restore, which names localhost:5432.
			ProcessBuilder pb = new ProcessBuilder("dropdb.exe", "--username", "postgres",  "ipass");
			pb.environment().put("PGPASSWORD", ConnectionFactory.getInstance().getDataBasePassword());
			
		    Log.LOGGER.debug("Starting drop database.");
		    
		    p = pb.start();
		    // Unlike restore, stderr is read only after the tool exits, and only on failure.
		    p.waitFor();
		    
		    if (p.exitValue() != 0) 
			{
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		        // If stderr is empty, readLine returns null and the exception message is null.
		        throw new DatabaseException(bufferedReader.readLine());            
			}
		   
		    Log.LOGGER.debug("Database drop sucessfully finished.");
		} 	
		catch (IOException ex) 
		{
			Log.LOGGER.error("Exception: " + ex.getMessage(), ex);
			throw new DatabaseException(ex.getMessage());
		} 
		catch (InterruptedException e) 
		{
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			throw new DatabaseException(e.getMessage());
		} 
		catch (ConnectionFactoryException e) 
		{
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			throw new DatabaseException(e.getMessage());	
		}
		finally 
		{
			if (p != null)
			{
				p.destroy();
			}
		}
	}
	
	public static void create() throws DatabaseException {
		Process p = null;
		
		try 
		{
			// Creates the empty database that restore requires.
			ProcessBuilder pb = new ProcessBuilder("createdb.exe", "--username", "postgres",  "ipass");
			pb.environment().put("PGPASSWORD", ConnectionFactory.getInstance().getDataBasePassword());
		
		    Log.LOGGER.debug("Starting create database.");
		    
			p = pb.start();
			p.waitFor();
			
			if (p.exitValue() != 0) 
			{
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		        throw new DatabaseException(bufferedReader.readLine());            
		    }

			Log.LOGGER.debug("Database create sucessfully finished.");
		} 
		
		catch (IOException ex) 
		{
			Log.LOGGER.error("Exception: " + ex.getMessage(), ex);
			throw new DatabaseException(ex.getMessage());
		} 
		catch (InterruptedException e) 
		{
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			throw new DatabaseException(e.getMessage());
		} 
		catch (ConnectionFactoryException e) 
		{
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			throw new DatabaseException(e.getMessage());	
		}
		finally 
		{
			if (p != null)
			{
				p.destroy();
			}
		}
	}
}
