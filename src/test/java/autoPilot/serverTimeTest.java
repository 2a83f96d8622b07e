/*
 * Runs one race on the local race server the way the program sets it up. setUp logs on, downloads
 * the race info, loads the polar and the weather, and then starts serverTime, followed by boatData
 * once the first boat state has arrived. The ordered tests share that state and the boat on the
 * server, so each one starts from where the earlier ones left the course and the mayday flags. In
 * turn they follow the boat, check the AIS boats, post and delete DCs, and turn the DC tab into
 * waypoints and performance-loss commands. They then run mayday calls and rescues and check a
 * gybe's wiggle. Standard output is copied so printed text can be checked.
 */
package autoPilot;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import grib.GribFactory;
import grib.GribValues;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Document;

import raceserver.RaceServer;

/** One race on the stand-in, set up as AutoPilot.setupRace does, with serverTime and boatData running */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class serverTimeTest {

	static HttpServer server;
	static Gui window;
	static Initialise init;
	static Document raceInfo;
	static BoatPolar BP;
	static GribFactory gf;
	static serverTime st;
	static Thread thread, boatDataThread;
	static String boatURL;
	static PrintStream stdout = System.out;
	static ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeAll
	static void setUp() throws Exception {
		// Each byte goes to the real stdout and to printed, which the mayday test searches for the
		// flags line. write is synchronized because several threads print at once.
		System.setOut(new PrintStream(new OutputStream() {
			public synchronized void write(int b) {
				stdout.write(b);
				printed.write(b);
			}
		}, true));
		// -1 puts the race start one minute in the past, so the boat is already racing.
		server = TestRace.startServer(-1);
		window = new Gui(true);
		init = TestRace.logOn(window);
		init.useWeatherServer = true;
		// Opening port 0 gets a free port from the system. It is closed at once and only its
		// number is handed to serverTime for NMEA.
		try (ServerSocket s = new ServerSocket(0)) {
			init.NMEAPort = "" + s.getLocalPort();
		}
		// Deleting the cache makes getRaceInfo download afresh rather than read a file left by
		// another test class.
		new File("SOLGribXml/auth_raceinfo_42.xml").delete();
		SOLConnection SOL = new SOLConnection();
		raceInfo = SOL.getRaceInfo(init, window);
		BP = new BoatPolar();
		BP.loadPolar(raceInfo, SOL.getNumElements(raceInfo, "twa_splined"), SOL.getNumElements(raceInfo, "tws_splined"), window);
		gf = new GribFactory(SOL.getWeatherURL(raceInfo), init, window);
		window.gotWeather = gf.load();
		window.NMEAServerRunning = true;
		boatURL = SOL.getBoatURL(raceInfo);
		st = new serverTime(boatURL, init, raceInfo, SOLConnection.getElements(raceInfo, "start_time"), gf, BP, 10000, window);
		thread = new Thread(st);
		thread.start();
		// boatData is built on st, so it is started only after serverTime has fetched the first
		// boat.
		waitFor(() -> st.boat != null, 10, "the boat");
		boatDataThread = new Thread(new boatData(st, init, BP, window));
		boatDataThread.start();
	}

	@AfterAll
	static void tearDown() throws InterruptedException {
		// st.NMEA and st.AIS are null unless serverTime started them, hence the null check. Each
		// thread gets up to 5 s to stop after the interrupt.
		for (Thread t : new Thread[] {boatDataThread, thread, st.NMEA, st.AIS}) {
			if (t != null) {
				t.interrupt();
				t.join(5000);
			}
		}
		server.stop(0);
		window.dispose();
		System.setOut(stdout);
		new File("SOLGribXml/auth_raceinfo_42.xml").delete();
	}

	/**
	 * Polls every 250 ms and fails the test once the deadline passes. For example, 10 seconds
	 * allows about 40 checks.
	 */
	static void waitFor(BooleanSupplier condition, int seconds, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(250);
		}
	}

	/**
	 * Fetches a fresh copy of the boat from the server, with chat messages on the given channel
	 * since chatTime, given in seconds. A failed fetch fails the test.
	 */
	static currentBoatInfo read(double chatTime, int channel) {
		currentBoatInfo boat = new currentBoatInfo("skipper");
		assertTrue(boat.getBoatInfo(boatURL, init.token, chatTime, channel, window));
		return boat;
	}

	static List<String> chats(int channel, double sinceSeconds) {
		return Arrays.asList(read(sinceSeconds, channel).msg);
	}

	/**
	 * A delay of 0 seconds and timestamp 0 make the single DC apply at once.
	 */
	static void post(String command, double degrees) throws Exception {
		DCFactory.setDCList(init, new String[] {command}, new double[] {Math.toRadians(degrees)}, new double[] {0}, 1, new long[] {0}, window);
	}

	@Test
	@Order(1)
	void followsTheBoatOnTheServer() throws Exception {
		// The serverJump label is filled on the first update, so this waits for serverTime's first
		// full pass.
		waitFor(() -> window.serverJump.getText().length() > 0, 15, "the first update");
		List<String> names = new ArrayList<>();
		st.courseWPlist.forEach(wp -> names.add(wp.name));
		// Both finish points must lie half a nautical mile (926 m) from Mark C, within 5 m.
		assertEquals(List.of("Start", "Mark A", "Mark B", "Mark C", "Finish B", "Finish A"), names);
		waypoints markC = st.courseWPlist.get(3);
		for (waypoints fin : st.courseWPlist.subList(4, 6)) {
			assertEquals(0.5 * 1852, distance.distFrom(markC.lat, markC.lon, fin.lat, fin.lon), 5);
		}
		// Before any command the boat sits at latitude 46.0. Two distinct positions after the cc
		// 200 are needed before serverJump can be compared with 10.
		assertEquals(46.0, st.lat, 1e-6);
		post("cc", 200);
		waitFor(() -> st.lat != 46.0, 30, "the boat to move");
		double lat1 = st.lat;
		waitFor(() -> st.lat != lat1, 20, "the next position");
		assertEquals(10, st.serverJump, 0.5);
		// The window's labels are set by another thread, so the latitude label is awaited and not
		// read at once.
		waitFor(() -> window.lat.getText().equals(String.format("%.6f", st.lat)), 5, "the window's latitude");
		assertEquals(String.format("%.6f", st.lon), window.lon.getText());
		assertEquals(String.format("%.3f", 200.0), window.cog.getText());
		assertEquals(String.format("%.3f", Math.toDegrees(st.twd)), window.twd.getText());
		assertTrue(st.sog > 3, "sog " + st.sog);
	}

	@Test
	@Order(2)
	void AISBoatsGetTheirSpeedFromThePolarAndTheWeather() throws Exception {
		waitFor(() -> st.AISData != null && st.AISData.AISReady, 10, "the AIS boats");
		List<String> names = new ArrayList<>();
		// These are the expected TWAs in list order: Alpha 50, Bravo -120, Charlie 90. Each boat's
		// tws must match the server's wind at its position and time, and its sog must match the
		// polar interpolated at |twa| and that tws.
		double[] twa = {50, -120, 90};
		for (currentBoatInfo b : st.AISData.boatList) {
			int i = names.size();
			names.add(b.boatName);
			double[] w = RaceServer.wind(b.lat, b.lon, (long) b.serverTimeStamp);
			assertEquals(Math.hypot(w[0], w[1]), b.tws, 0.3, b.boatName);
			assertEquals(twa[i], Math.toDegrees(b.twa), 1.5, b.boatName);
			assertEquals(utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(twa[i]), b.tws), b.sog, 0.2, b.boatName);
			assertTrue(b.sog > 3, b.boatName + " sog " + b.sog);
		}
		assertEquals(List.of("Alpha", "Bravo", "Charlie"), names);
	}

	@Test
	@Order(3)
	void postsListsAndSplitsDCs() throws Exception {
		// The delays of 12 s and 900 s should give timestamps 12000 ms and 900000 ms after the
		// send time, within 2 s.
		long sent = System.currentTimeMillis();
		DCFactory.setDCList(init, new String[] {"cc", "twa"}, new double[] {Math.toRadians(123.456), Math.toRadians(-75)},
				new double[] {12, 900}, 2, new long[] {0, 0}, window);
		DCSet list = DCFactory.getDCListFromServer(init.token, init.recoveryTime, window);
		assertEquals(2, list.DClist.size());
		DCFactory cc = list.DClist.get(0), twa = list.DClist.get(1);
		assertEquals("cc", cc.command);
		assertEquals(Math.toRadians(123.456), cc.value, 1e-6);
		assertEquals(sent + 12000, cc.timeStamp, 2000);
		assertEquals("twa", twa.command);
		assertEquals(Math.toRadians(-75), twa.value, 1e-6);
		assertEquals(sent + 900000, twa.timeStamp, 2000);
		// Splitting at the twa's timestamp keeps the cc before it when false and the twa from it
		// on when true.
		assertEquals(List.of(cc), DCFactory.subsetDCList(list, (long) twa.timeStamp, false, window).DClist);
		assertEquals(List.of(twa), DCFactory.subsetDCList(list, (long) twa.timeStamp, true, window).DClist);
		// The cc is awaited until the boat's cog shows 123.456 and last_cmd_type reads cc. The twa
		// is then deleted by its ids, which must leave the server's list empty.
		waitFor(() -> Math.abs(Math.toDegrees(read(0, 1).cog) - 123.456) < 0.01, 30, "the boat to take 123.456");
		assertEquals("cc", read(0, 1).last_cmd_type);
		DCFactory.deleteDCs(init.token, twa.ids);
		assertEquals(0, DCFactory.getDCListFromServer(init.token, init.recoveryTime, window).DClist.size());
	}

	@Test
	@Order(4)
	void checksTheDCTabAlongTheWeather() throws Exception {
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// t0 is a whole minute about an hour ahead. The turns lie at t0, t0 + 1 h and t0 + 2 h,
		// and an extra cc lies 20 s after the second.
		long t0 = (System.currentTimeMillis() / 60000 + 60) * 60000, hour = 3600000, step = 600000;
		String dc1 = df.format(new Date(t0)) + ",cc,200.000\n", dc2 = df.format(new Date(t0 + hour)) + ",twa,-40.000\n",
				dc3 = df.format(new Date(t0 + 2 * hour)) + ",twa,40.000\n";
		String tab = dc1 + dc2 + df.format(new Date(t0 + hour + 20000)) + ",cc,30.000\n" + dc3;
		window.DCTextArea.setText(tab);
		init.useGuiData = true;
		init.DCstartPos = "46.0,-4.0";
		// With checkDCTime 600 s, the waypoint after the start arrives at t0 + 600000 ms and the
		// track ends one such step after the last turn.
		init.checkDCTime = 600;
		ArrayList<waypoints> wps = convertDC2WP.convert(init, raceInfo, st, gf, BP, true, false, false, window, false);
		waypoints start = wps.get(0), last = wps.get(wps.size() - 1);
		assertEquals(46.0, start.lat, 1e-9);
		assertEquals(-4.0, start.lon, 1e-9);
		assertEquals(t0, start.arrivalTime);
		assertEquals(t0 + step, wps.get(1).arrivalTime);
		assertEquals(200, distance.rhumBearing(start.lat, start.lon, wps.get(1).lat, wps.get(1).lon), 0.5);
		for (String turn : new String[] {"twa -40.000", "cc 30.000", "twa 40.000"}) {
			assertTrue(wps.stream().anyMatch(wp -> wp.name.contains(turn)), turn);
		}
		int turn = wps.indexOf(wps.stream().filter(wp -> wp.arrivalTime == t0 + 2 * hour).findFirst().get());
		waypoints at = wps.get(turn), next = wps.get(turn + 1);
		// At the last turn, the leg's rhumb bearing must equal the weather's TWD turned by twa 40,
		// within 1 degree.
		double twd = gf.getGribValues(t0 + 2 * hour, at.lon, at.lat).twd;
		assertEquals(Math.toDegrees(utils.twa2Bearing(twd, Math.toRadians(40))),
				distance.rhumBearing(at.lat, at.lon, next.lat, next.lon), 1);
		assertTrue(last.name.startsWith("END"), last.name);
		assertEquals(t0 + 2 * hour + step, last.arrivalTime);

		// A threshold of 0.97 is expected to start two performance-loss runs, one for each twa
		// turn. Splitting with -1 gives n pieces for n - 1 matches, and the run leaves the tab
		// without the cc 30 line.
		init.performanceLossThreshold = 0.97;
		window.outputArea.setText("");
		convertDC2WP.convert(init, raceInfo, st, gf, BP, true, true, false, window, false);
		assertEquals(2, window.outputArea.getText().split("NEW PERFORMANCE LOSS RUN", -1).length - 1);
		assertEquals(dc1 + dc2 + dc3, window.DCTextArea.getText());
		window.DCTextArea.setText(tab);
		// The tab is set back first, and the threshold is restored to 0.93 after the run.
		convertDC2WP.convert(init, raceInfo, st, gf, BP, true, true, true, window, false);
		init.performanceLossThreshold = 0.93;
		// the first DC, then for each turn the commands of its strategy, recoveryTime apart, ending on the DC's own
		List<DCFactory> made = DCFactory.loadDCTextArea(false, false, 0, window).DClist;
		assertEquals(dc1, made.get(0).time + ",cc," + made.get(0).values + "\n");
		int i = 1;
		for (String dc : new String[] {dc2, dc3}) {
			int k = 0;
			// For each turn, this counts the consecutive DCs that start at its time and lie k ×
			// 30000 ms apart. At least one must match, the last must carry the turn's own twa, and
			// together they must use up the whole list.
			while (i < made.size() && made.get(i).timeStamp == df.parse(dc.split(",")[0]).getTime() + k * 30000) {
				i++;
				k++;
			}
			assertTrue(k > 0, dc);
			assertEquals(dc.substring(dc.indexOf(',') + 1), "twa," + made.get(i - 1).values + "\n");
		}
		assertEquals(made.size(), i);
	}

	@Test
	@Order(5)
	void callsMaydayAndTakesTheRescue() throws Exception {
		// With makeMaydayCall set, the call is awaited after the boat is put to twa 50 and then to
		// twa 0.
		window.makeMaydayCall = true;
		post("twa", 50);
		waitFor(() -> Math.abs(Math.toDegrees(st.twa) - 50) < 0.01, 30, "twa 50");
		post("twa", 0);
		waitFor(() -> chats(1, 0).contains("Mayday Mayday Mayday Everyone"), 30, "the mayday call");
		assertTrue(printed.toString().contains("Flags hoisted: [29, 27, 28]"));
		// Alpha's message on channel 7, "MAYDAY skipper cc 45", must bring a thanks on channel 1
		// and a course of 45. maydayActive must then be false.
		DCFactory.post("/webclient/chat/post/", init.token,
				"channel=7&name=Alpha&msg=" + URLEncoder.encode("MAYDAY skipper cc 45", StandardCharsets.UTF_8));
		waitFor(() -> chats(1, 0).contains("Thanks Alpha for the rescue. Mayday over."), 20, "the thanks");
		waitFor(() -> Math.abs(Math.toDegrees(read(0, 1).cog) - 45) < 0.01, 20, "the rescue course");
		assertFalse(window.maydayActive);
		window.makeMaydayCall = false;
	}

	@Test
	@Order(6)
	void acceptsRescuesByTheRules() throws Exception {
		Initialise ruleInit = new Initialise();
		ruleInit.username = "skipper";
		ruleInit.token = init.token;
		ruleInit.maydayBoatList = "Alpha,Bravo";
		window.selectedBoatList = ruleInit.maydayBoatList.split(",");
		serverTime rules = new serverTime(boatURL, ruleInit, raceInfo, st.start_time, gf, BP, 10000, window);
		// A second serverTime shares the token but only lists Alpha and Bravo. Only Alpha's
		// commands get a reply: cc 45, the lower-case cc 50 and cc 55 count as 1 to 3 of 4. cc 60
		// returns false with the maximum-commands reply.
		rules.rescueCommands = 1;
		double since = System.currentTimeMillis() / 1000.0;
		assertTrue(rules.checkMaydayRescue(init.token, null, null, window));
		assertTrue(rules.checkMaydayRescue(init.token, new String[] {"Alpha"}, new String[] {"MAYDAY skipper cc west"}, window));
		assertTrue(rules.checkMaydayRescue(init.token, new String[] {"Bravo", "Charlie", "Alpha"},
				new String[] {"MAYDAY someone cc 10", "MAYDAY skipper cc 30", "MAYDAY skipper cc 45 1"}, window));
		assertTrue(rules.checkMaydayRescue(init.token, new String[] {"Bravo"}, new String[] {"MAYDAY skipper cc 90 1"}, window));
		assertTrue(rules.checkMaydayRescue(init.token, new String[] {"Alpha"}, new String[] {"mayday SKIPPER cc 50 1"}, window));
		assertTrue(rules.checkMaydayRescue(init.token, new String[] {"Alpha"}, new String[] {"MAYDAY skipper cc 55 1"}, window));
		assertFalse(rules.checkMaydayRescue(init.token, new String[] {"Alpha"}, new String[] {"MAYDAY skipper cc 60 1"}, window));
		assertEquals(List.of("Roger Alpha. Rescue commands 1 of 4 used.", "Roger Alpha. Rescue commands 2 of 4 used.",
				"Roger Alpha. Rescue commands 3 of 4 used.", "Alpha, maximum commands used. Rescue attempt over."), chats(7, since));
		assertEquals(List.of("Thanks Alpha for the rescue. Mayday over."), chats(1, since));
	}

	@Test
	@Order(7)
	void AISBoatListStaysWholeWhileAPassRebuildsIt() throws Exception {
		// A first pass fills boatList. In the second pass, a wrapped weather source records the
		// list's size at each lookup, and all three sizes must be 3, so a reader never sees the
		// list part-rebuilt.
		AISData ais = new AISData(init, raceInfo, gf, BP, window);
		Thread pass = new Thread(ais);
		pass.start();
		waitFor(() -> ais.AISReady, 10, "the first pass");
		pass.interrupt();
		pass.join();
		// in the next pass each weather lookup notes the boats a reader finds meanwhile
		List<Integer> seen = new CopyOnWriteArrayList<>();
		// Built with a null URL only to override getGribValues, which hands each lookup on to the
		// shared gf.
		ais.gf = new GribFactory(null, init, window) {
			public GribValues getGribValues(Date time, double lon, double lat) throws GribDateException, InterruptedException {
				seen.add(ais.boatList.size());
				return gf.getGribValues(time, lon, lat);
			}
		};
		pass = new Thread(ais);
		pass.start();
		waitFor(() -> seen.size() == 3, 10, "the second pass");
		pass.interrupt();
		pass.join();
		assertEquals(List.of(3, 3, 3), seen);
	}

	@Test
	@Order(8)
	void endsTheMaydayWhenTheBoatSailsOnPortTack() throws Exception {
		window.makeMaydayCall = true;
		post("twa", 0);
		// makeMaydayCall is cleared once the call is active, and twa -50, on port tack, must then
		// end it.
		waitFor(() -> window.maydayActive, 40, "the mayday call");
		window.makeMaydayCall = false;
		post("twa", -50);
		waitFor(() -> !window.maydayActive, 30, "the mayday to end");
	}

	/** Gybes from TWA 160 and 176 with a loss to take up: the second wiggle swings short of 180 */
	@Test
	@Order(9)
	void wigglesShortOf180() throws Exception {
		// For each start TWA, sog is set from the polar, and the target bearing mirrors the TWA to
		// -twa. The threshold is raised to 0.97 only for this run and then restored.
		for (double twa : new double[] { 160, 176 }) {
			currentBoatInfo boat = read(0, 1);
			boat.twa = Math.toRadians(twa);
			boat.sog = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, twa, boat.tws);
			init.performanceLossThreshold = 0.97;
			window.outputArea.setText("");
			new performanceLoss(init, st, gf, BP, window).getPL(boat, utils.twa2Bearing(boat.twd, Math.toRadians(-twa)), false, false, true, false);
			init.performanceLossThreshold = 0.93;
			// The logged wiggle TWA must not exceed 179.99, even from a start at 176.
			Matcher m = Pattern.compile("Wiggle V2 TWA is (\\S+)").matcher(window.outputArea.getText());
			assertTrue(m.find());
			assertTrue(Double.parseDouble(m.group(1)) <= 179.99, m.group());
		}
	}
}
