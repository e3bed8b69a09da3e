package com.brivonix.giga.main;

import static com.brivonix.giga.database.DatabaseFixture.column;
import static com.brivonix.giga.database.DatabaseFixture.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivonix.giga.database.DatabaseFixture;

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
		Path dir = Path.of(System.getenv("ProgramFiles"), "Auge", "AugeServer");
		Files.createDirectories(dir);
		try (InputStream in = InitRestoreTest.class.getResourceAsStream("/db.properties")) {
			Files.copy(in, dir.resolve("db.properties"), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	static void upgrade(int version) throws Exception {
		DatabaseFixture.recreate();
		execute("select setval('version', " + version + ")");
		execute("update types set name = 'old' where type_id = 51");
		execute("insert into controllers (controller_id, name, ip, model, number_controller) values (50, 'Gate', '127.0.0.50', 3, 50)");
		execute("insert into doors (controller_id, address) values (50, 1), (50, 3)");
		execute("insert into hierarchies (hierarchy_id, name) values (50, 'Staff')");
		execute("insert into hierarchies_controllers (hierarchy_id, controller_id, time_zone_id) values (50, 50, 1)");
		execute("insert into users (user_id, hierarchie_id, user_number, name, password, access_mode_fp, access_mode_mifare, access_mode_rfid)"
				+ " values (50, 50, 7, 'Ann', 1234, 0, 2, 0)");
		execute("insert into cards (card_id, user_id, tag_id, user_number, access_mode) values (50, 50, 'A1', 8, 24)");
		execute("insert into users_controllers (controller_id, user_number, user_id) values (50, 99, 50)");
		InitRestore.main(new String[0]);
		assertEquals(List.of("304"), column("select last_value from version"));
		assertEquals(List.of("ipass.log.details.prox.blocked.user"), column("select name from types where type_id = 51"));
		// one row per card on the MIFARE controller: the card's number, doors 1 and 3, timezone 1
		assertEquals(List.of("50:8:50:50:1:1234:0500000000000000"), column("select controller_id || ':' || user_number || ':' || user_id"
				+ " || ':' || card_id || ':' || timezone_id || ':' || password || ':' || encode(access_door, 'hex') from users_controllers"));
	}

	@Test
	void upgradesFrom303() throws Exception {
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
}
