package com.brivonix.giga.main;

import com.brivonix.giga.database.actions.CreateDB;
import com.brivonix.giga.database.actions.CreateProcedures;
import com.brivonix.giga.database.actions.CreateTables;
import com.brivonix.giga.database.actions.DropDB;
import com.brivonix.giga.database.actions.PopulateDB;
import com.brivonix.gigautil.exception.DatabaseException;
import com.brivonix.gigautil.util.Log;

/**
 * 	Class responsible to create and populate a database.<br><br>
 * 
 * 	CAUTION:<br>
 * 	This class will drop a database before the creation process, 
 * 	if it is in use or does not exist, this class will return log messages.
 */
public class InitDBCreator {
	
	public static void main(String[] args) {
		new InitDBCreator().startDBCreator();
	}
	
	/**
	 * The drop and the creation are in separate try blocks, so a failed drop is only logged and
	 * creation still runs.
	 */
	public void startDBCreator() {
		
		try {
			DropDB.drop();
		} catch (DatabaseException e1) {
			Log.LOGGER.error("DatabaseException: "+e1.getMessage());
		}
		
		try {
			Log.LOGGER.debug("Starting Database Creator.");
			CreateDB.create();
			// Tables come before procedures and data, since the later scripts act on those tables.
			CreateTables.createTables();
			CreateProcedures.createProcedures();
			PopulateDB.populate();
			Log.LOGGER.debug("Database Creator Sucessfully Finished.");
			// Exit code 0 is reached only when every script step ran, because a failing step throws.
			System.exit(0);	
		} catch (DatabaseException e) {
			Log.LOGGER.error("DatabaseException: "+e.getMessage());
			// Exit code 1 comes from a failure in creating the database or in a script step.
			System.exit(1);
		}
	}
}
