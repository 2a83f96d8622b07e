/*
 * Tests SOLConnection against the local race server started through TestRace, with a headless Gui
 * collecting the output. It covers listing the races, logging on with a wrong and a right
 * password, and the encoding of typed credentials. It also covers downloading race info and
 * caching it under SOLGribXml, and fetching the boat list and map tiles. The server and the window
 * are shared by all tests, and the cached race-info file is deleted at the end so a later run
 * downloads it again.
 */
package autoPilot;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class SOLConnectionTest {

	static HttpServer server;
	static Gui window;

	@BeforeAll
	static void setUp() {
		// startServer also points AutoPilot.solURL at the server's port, so every SOLConnection
		// below talks to it. The value -30 puts the race start 30 minutes in the past.
		server = TestRace.startServer(-30);
		window = new Gui(true);
	}

	@AfterAll
	static void tearDown() {
		server.stop(0);
		window.dispose();
		new File("SOLGribXml/auth_raceinfo_42.xml").delete();
	}

	@Test
	void listsTheRaceAndLogsOn() {
		List<String> races = new ArrayList<>();
		new SOLConnection().getRaces().forEach(r -> races.add(r.race_id + " " + r.name));
		assertEquals(List.of("42 Stand-in Biscay Race"), races);
		Initialise init = new Initialise();
		init.username = "skipper";
		init.password = "wrong";
		init.race_id = "42";
		// A refused log-on returns the string "error" and leaves init.token empty instead of
		// throwing.
		assertEquals("error", new SOLConnection().getSOLToken(init, window));
		assertEquals("", init.token);
		init.password = "fairwinds";
		String token = new SOLConnection().getSOLToken(init, window);
		assertTrue(token.matches("\\w{16,}"), token);
		assertEquals(token, init.token);
		assertFalse(window.outputArea.getText().contains(token), "the token is printed");
		// reserved characters in the user and the password reach the server as typed
		SOLConnection SOL = new SOLConnection();
		init.username = "sea dog";
		init.password = "fair&winds;1+1=2#";
		SOL.getSOLToken(init, window);
		List<String> sent = new ArrayList<>();
		// Splitting on both & and ; would expose any separator left unencoded inside the password
		// as an extra parameter. Decoding each part must give back exactly the three typed values.
		for (String p : SOL.url.getURL().getQuery().split("[&;]")) {
			sent.add(URLDecoder.decode(p, StandardCharsets.UTF_8));
		}
		assertEquals(List.of("username=sea dog", "password=fair&winds;1+1=2#", "race_id=42"), sent);
	}

	@Test
	void downloadsAndCachesTheRaceInfo() throws Exception {
		Initialise init = TestRace.logOn(window);
		// The cache name carries the race id, and a cached copy that cannot be used is renamed to
		// the same name with .error appended.
		File cache = new File("SOLGribXml/auth_raceinfo_42.xml"), error = new File(cache.getPath() + ".error");
		cache.delete();
		SOLConnection SOL = new SOLConnection();
		Document info = SOL.getRaceInfo(init, window);
		assertEquals("Stand-in Biscay Race", SOLConnection.getElements(info, "name"));
		assertEquals("/webclient/boat_42.xml", SOL.getBoatURL(info));
		assertTrue(cache.isFile());
		// a second call reads the file, not the server
		Files.writeString(cache.toPath(), Files.readString(cache.toPath()).replace("Stand-in Biscay Race", "Cached"));
		assertEquals("Cached", SOLConnection.getElements(SOL.getRaceInfo(init, window), "name"));
		assertTrue(window.outputArea.getText().contains("already exists. Using that file."));
		// a broken copy is set aside as .error and the next call downloads afresh
		Files.writeString(cache.toPath(), "<race><name>broken");
		assertNull(SOL.getRaceInfo(init, window));
		assertFalse(cache.exists());
		assertTrue(error.isFile());
		assertEquals("Stand-in Biscay Race", SOLConnection.getElements(SOL.getRaceInfo(init, window), "name"));
		error.delete();
		// so is a copy that cannot be opened
		cache.delete();
		// A directory in place of the file cannot be read as XML, so the call returns null and the
		// directory is moved to the .error name.
		cache.mkdir();
		assertNull(SOL.getRaceInfo(init, window));
		assertTrue(error.isDirectory());
		error.delete();
		assertFalse(window.outputArea.getText().contains(init.token), "the token is printed");
	}

	@Test
	void unpacksTheBoatListAndTheTiles() throws Exception {
		Initialise init = TestRace.logOn(window);
		SOLConnection SOL = new SOLConnection();
		assertArrayEquals(new String[] {"Alpha", "Bravo", "Charlie"}, SOLConnection.getElementList(SOL.getBoatList(init, window), "boat", "name"));
		new File("SOLGribXml/auth_raceinfo_42.xml").delete();
		Document info = SOL.getRaceInfo(init, window);
		File tiles = new File("tiles");
		if (tiles.isDirectory()) {
			for (File f : tiles.listFiles()) {
				f.delete();
			}
		}
		// Tiles i 173 to 178 and j 134 to 138 give 6 × 5 = 30. The count returned and the number
		// of files written must both be 30, and the two corner files hold their own i and j.
		assertEquals(30, SOL.getRaceTiles(info, -7, -2, 44, 48, window));
		assertEquals(30, tiles.list().length);
		assertTrue(Files.readString(new File(tiles, "173_134.xml").toPath()).contains("<i>173</i><j>134</j>"));
		assertTrue(Files.readString(new File(tiles, "178_138.xml").toPath()).contains("<i>178</i><j>138</j>"));
		assertFalse(new File("temp.z").exists());
		// With a token the server does not accept, getBoatList throws IOException instead of
		// returning a document.
		init.token = "expired";
		assertThrows(IOException.class, () -> SOL.getBoatList(init, window));
	}
}
