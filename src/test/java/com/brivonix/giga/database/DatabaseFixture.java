package com.brivonix.giga.database;

import com.brivonix.giga.connection.ConnectionFactory;
import com.brivonix.giga.database.actions.CreateDB;
import com.brivonix.giga.database.actions.CreateProcedures;
import com.brivonix.giga.database.actions.CreateTables;
import com.brivonix.giga.database.actions.PopulateDB;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: gives each test class a freshly created ipass database, made by the same steps as
 * InitDBCreator (drop, create, tables, procedures, seed rows), and plain SQL access to it.
 */
public final class DatabaseFixture {

	private DatabaseFixture() {
	}

	public static void recreate() throws Exception {
		// Closed first so the next use opens a fresh connection to the new database.
		ConnectionFactory.getInstance().closeConnection();
		// The drop runs from the postgres database, because PostgreSQL will not drop a database
		// while this session is connected to it.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres");
				Statement st = c.createStatement()) {
			// ends the sessions that threads of earlier servers in this JVM may still hold
			st.execute("drop database if exists ipass with (force)");
		}
		// Order matters: the tables need the database, and the procedures and seed rows come after
		// the tables.
		CreateDB.create();
		CreateTables.createTables();
		CreateProcedures.createProcedures();
		PopulateDB.populate();
	}

	/** Runs one statement on the program's shared connection. */
	public static void execute(String sql) throws Exception {
		// Only the statement is closed; the shared connection stays open.
		try (Statement st = ConnectionFactory.getInstance().getConnection().createStatement()) {
			st.execute(sql);
		}
	}

	/** The first column of every row of a query, as text. */
	public static List<String> column(String sql) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Statement st = ConnectionFactory.getInstance().getConnection().createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				// A SQL NULL is added as null; a query with no rows gives an empty list.
				values.add(rs.getString(1));
			}
		}
		return values;
	}
}
