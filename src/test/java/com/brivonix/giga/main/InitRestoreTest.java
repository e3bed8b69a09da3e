package com.brivonix.giga.main;

import static com.brivonix.giga.database.DatabaseFixture.column;
import static com.brivonix.giga.database.DatabaseFixture.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brivonix.giga.database.DatabaseFixture;
import com.brivonix.gigautil.exception.DatabaseException;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The upgrade job, InitRestore's main, on an old database: the fresh schema with the version
 * sequence set back, a MIFARE user with a card, a stale users_controllers row and an old type 51.
 */
class InitRestoreTest {

	/** db.properties where InitRestore looks for it, as run.sh links it. */
	@BeforeAll
	static void dbProperties() throws Exception {
		// InitRestore looks for db.properties under this path, so the ProgramFiles variable must
		// be set; without it Path.of throws before any test runs.
		Path dir = Path.of(System.getenv("ProgramFiles"), "Auge", "AugeServer");
		Files.createDirectories(dir);
		try (InputStream in = InitRestoreTest.class.getResourceAsStream("/db.properties")) {
			// REPLACE_EXISTING lets a rerun overwrite the copy an earlier run left there.
			Files.copy(in, dir.resolve("db.properties"), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	static void upgrade(int version) throws Exception {
		upgrade(version, System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Builds an old database at the given version, runs the upgrade, and checks that every chain
	 * ends at version 304 with the same card link.
	 */
	static void upgrade(int version, String tmpdir) throws Exception {
		DatabaseFixture.recreate();
		// Moving the sequence back makes the upgrade run every step after this version.
		execute("select setval('version', " + version + ")");
		// The name is spoiled first so that the check below shows the upgrade rewrote type 51.
		execute("update types set name = 'old' where type_id = 51");
		execute("insert into controllers (controller_id, name, ip, model, number_controller) values (50, 'Gate', '127.0.0.50', 3, 50)");
		// Doors at addresses 1 and 3 set bits 0 and 2 of the first byte: 1 + 4 = 5, the 05 in the
		// expected access_door.
		execute("insert into doors (controller_id, address) values (50, 1), (50, 3)");
		execute("insert into hierarchies (hierarchy_id, name) values (50, 'Staff')");
		execute("insert into hierarchies_controllers (hierarchy_id, controller_id, time_zone_id) values (50, 50, 1)");
		execute("insert into users (user_id, hierarchie_id, user_number, name, password, access_mode_fp, access_mode_mifare, access_mode_rfid)"
				+ " values (50, 50, 7, 'Ann', 1234, 0, 2, 0)");
		execute("insert into cards (card_id, user_id, tag_id, user_number, access_mode) values (50, 50, 'A1', 8, 24)");
		// This stale row has user number 99; the expected result holds only the card's number 8,
		// so the upgrade must replace it.
		execute("insert into users_controllers (controller_id, user_number, user_id) values (50, 99, 50)");
		restore(tmpdir);
		assertEquals(List.of("304"), column("select last_value from version"));
		assertEquals(List.of("ipass.log.details.prox.blocked.user"), column("select name from types where type_id = 51"));
		// one row per card on the MIFARE controller: the card's number, doors 1 and 3, timezone 1
		assertEquals(List.of("50:8:50:50:1:1234:0500000000000000"), column("select controller_id || ':' || user_number || ':' || user_id"
				+ " || ':' || card_id || ':' || timezone_id || ':' || password || ':' || encode(access_door, 'hex') from users_controllers"));
	}

	@Test
	void upgradesFrom303() throws Exception {
		// Starting at 303 runs only the last step, which leaves the access modes as stored.
		upgrade(303);
		assertEquals(List.of("2:24"), column("select u.access_mode_mifare || ':' || c.access_mode from users u join cards c using (user_id)"));
	}

	@Test
	void upgradesFrom302WithTheAccessModes() throws Exception {
		upgrade(302);
		// card code 24 becomes 10, plus 2 for the PIN: 12 on the user's three modes and the card
		assertEquals(List.of("12:12:12:12"), column("select u.access_mode_fp || ':' || u.access_mode_mifare || ':' || u.access_mode_rfid"
				+ " || ':' || c.access_mode from users u join cards c using (user_id)"));
	}

	@Test
	void upgradesFrom302WithBlockedCardAndControl() throws Exception {
		// This database has no controller or stale link, and the user sits in hierarchy 99999.
		DatabaseFixture.recreate();
		execute("select setval('version', 302)");
		execute("insert into users (user_id, hierarchie_id, user_number, name, password, access_mode_fp, access_mode_mifare, access_mode_rfid)"
				+ " values (50, 99999, 7, 'Ann', 1234, 0, 2, 0)");
		execute("insert into cards (card_id, user_id, tag_id, user_number, access_mode) values (50, 50, 'A1', 8, 152)");
		execute("insert into controls (control_id, user_id, serial, user_number, access_mode) values (50, 50, 'S1', 9, 129)");
		InitRestore.main(new String[0]);
		// card code 24 and control code 1, each with the block flag 128: 10 + 1 + 2 for the PIN, and
		// the card and the control keep their flag
		assertEquals(List.of("13:13:13:141:141"), column("select u.access_mode_fp || ':' || u.access_mode_mifare || ':' || u.access_mode_rfid"
				+ " || ':' || c.access_mode || ':' || k.access_mode from users u join cards c using (user_id) join controls k using (user_id)"));
	}

	/** The upgrade reads its scripts under a temp dir named without its trailing separator. */
	@Test
	void upgradesFrom202UnderATempDirWithoutSeparator() throws Exception {
		// Only a trailing forward slash is stripped; a temp dir without one passes unchanged.
		upgrade(202, System.getProperty("java.io.tmpdir").replaceAll("/$", ""));
	}

	/**
	 * A 1.12 database (no version, no free hierarchy) links each controller with its own doors; its
	 * chain reads the 1.13, 2.1 and 3.2 scripts, here under a temp dir named without its separator.
	 */
	@Test
	void upgradesFrom112WithEachControllersDoors() throws Exception {
		// Controller 50 gets doors 1 and 3 (0x05) and controller 51 door 2 (bit 1, 0x02).
		upgradeFrom112("(50, 1), (50, 3), (51, 2)", "50:0500000000000000", "51:0200000000000000");
		// With no doors at all, each controller is still linked, with an all-zero mask.
		upgradeFrom112(null, "50:0000000000000000", "51:0000000000000000");
	}

	static void upgradeFrom112(String doors, String... links) throws Exception {
		DatabaseFixture.recreate();
		// Without the sequence the database reads as 1.12, and the upgrade must create it.
		execute("drop sequence version");
		// The upgrade must recreate hierarchy 99999, whose links are checked below.
		execute("delete from hierarchies where hierarchy_id = 99999");
		execute("insert into controllers (controller_id, name, ip, model, number_controller) values (50, 'Gate', '127.0.0.50', 3, 50), (51, 'Lab', '127.0.0.51', 3, 51)");
		execute("insert into hierarchies (hierarchy_id, name) values (50, 'Staff')");
		if (doors != null) {
			execute("insert into doors (controller_id, address) values " + doors);
		}
		restore(System.getProperty("java.io.tmpdir").replaceAll("/$", ""));
		assertEquals(List.of("304"), column("select last_value from version"));
		// "order by 1" sorts by controller_id, so the expected links are listed 50 before 51.
		assertEquals(List.of(links), column("select controller_id || ':' || encode(access_door, 'hex') from hierarchies_controllers"
				+ " where hierarchy_id = 99999 order by 1"));
	}

	/** A step that fails (its script is missing) fails the upgrade, which stops at that step. */
	@Test
	void aFailingStepFailsTheUpgrade() throws Exception {
		// From 201 the first step fails and the version stays put; from 300 the version reaches
		// 302 before a step fails.
		for (int version : new int[] { 201, 300 }) {
			DatabaseFixture.recreate();
			execute("select setval('version', " + version + ")");
			assertThrows(DatabaseException.class, () -> restore(System.getProperty("java.io.tmpdir") + "missing/"));
			assertEquals(List.of(version == 201 ? "201" : "302"), column("select last_value from version"));
		}
	}

	/** InitRestore's main, reading its scripts under the given temp dir. */
	static void restore(String tmpdir) throws Exception {
		// java.io.tmpdir is JVM-wide; the finally puts it back even when main throws, so later
		// tests read their scripts from the real temp dir.
		String old = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmpdir);
		try {
			InitRestore.main(new String[0]);
		} finally {
			System.setProperty("java.io.tmpdir", old);
		}
	}
}
