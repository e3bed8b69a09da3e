package com.brivonix.giga.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivonix.giga.connection.ConnectionFactory;
import com.brivonix.giga.database.DatabaseFixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The database-creation job, run as its start command runs it. */
class InitDBCreatorTest {

	static int run(String... env) throws Exception {
		// Closed so the child process can drop and recreate ipass.
		ConnectionFactory.getInstance().closeConnection();
		// Starts a separate JVM with this classpath. tmpdir is read at call time, so a value set
		// in this JVM reaches the child.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"),
				"-Dlog4j.configuration=log4j.properties", InitDBCreator.class.getName());
		// env holds name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < env.length; i += 2) {
			pb.environment().put(env[i], env[i + 1]);
		}
		// Returns the child's exit code; its output shows in the test's own.
		return pb.inheritIO().start().waitFor();
	}

	static List<String> contents() throws Exception {
		// Gives one "table:rows" entry per public table, sorted, such as operators:1.
		return DatabaseFixture.column("select table_name || ':' || (xpath('/row/c/text()', query_to_xml('select count(*) as c from ' || table_name, false, true, '')))[1]::text"
				+ " from information_schema.tables where table_schema = 'public' order by 1");
	}

	@Test
	void createsTheSameDatabaseEachTime() throws Exception {
		assertEquals(0, run());
		List<String> first = contents();
		assertEquals(List.of("304"), DatabaseFixture.column("select last_value from version"));
		assertEquals(List.of("admin:1"), DatabaseFixture.column("select user_name || ':' || level_id from operators"));
		assertEquals(List.of("Hierarquia Livre"), DatabaseFixture.column("select name from hierarchies where hierarchy_id = 99999"));
		// A second run must give the same tables and row counts.
		assertEquals(0, run());
		assertEquals(first, contents());
	}

	/**
	 * The scripts written flush left, each under a line comment, in a temp dir named without its
	 * trailing separator: the same database; with populate.sql missing, exit code 1.
	 */
	@Test
	void readsPlainScriptsAndFailsWithoutOne() throws Exception {
		assertEquals(0, run());
		List<String> expected = contents();
		Path dir = Path.of("../target/plain-scripts").toAbsolutePath().normalize();
		Files.createDirectories(dir.resolve("install"));
		for (String name : List.of("create.sql", "procedure.sql", "populate.sql")) {
			List<String> lines = new ArrayList<String>(List.of("-- " + name));
			for (String line : Files.readAllLines(Path.of("install", name))) {
				// Leading and trailing blanks are stripped, and a comment line is put first.
				lines.add(line.strip());
			}
			Files.write(dir.resolve("install").resolve(name), lines);
		}
		String tmpdir = System.getProperty("java.io.tmpdir");
		// The child gets this folder as its tmpdir through run().
		System.setProperty("java.io.tmpdir", dir.toString());
		try {
			assertEquals(0, run());
			assertEquals(expected, contents());
			assertEquals(List.of("304"), DatabaseFixture.column("select last_value from version"));
			assertEquals(List.of("fn_users_removed", "hierarchiesfromoperator", "tree", "usersavailablevehicles"),
					DatabaseFixture.column("select proname from pg_proc where pronamespace = 'public'::regnamespace order by 1"));
			Files.delete(dir.resolve("install/populate.sql"));
			assertEquals(1, run());
		} finally {
			// Restored in finally so later runs use the usual folder.
			System.setProperty("java.io.tmpdir", tmpdir);
		}
	}

	@Test
	void exitsWithOneWhenTheServerCannotBeReached() throws Exception {
		// Nothing listens on port 1, so the job cannot connect and must exit 1.
		assertEquals(1, run("PGPORT", "1"));
	}
}
