/*
 * JUnit 5 tests that run in @Order sequence against one shared setup: a local HTTP race server
 * from TestRace, a Gui, an Initialise read from an ini file written here, and one AutoPilot whose
 * commands a daemon thread feeds from the window. Each test builds on what earlier ones left, such
 * as the login of test 1, the DCs on the server and the rewritten waypoint file, so a test run
 * alone does not see the state it expects. They act as a user would, by pressing buttons, typing
 * into the input area or calling command directly, then poll the output area and the files written
 * in the working directory.
 */
package autoPilot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The start, the settings and the commands of the window, against the stand-in, in one race */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class AutoPilotTest {

	static HttpServer server;
	static Gui window;
	static Initialise init;
	static AutoPilot ap;
	static SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	@BeforeAll
	static void start() throws Exception {
		// Removes race info a previous run may have left in the working directory, so this run
		// starts without it.
		new File("SOLGribXml/auth_raceinfo_42.xml").delete();
		server = TestRace.startServer(-30);
		window = new Gui(true);
		window.setRaces(new SOLConnection().getRaces());
		// The password here is refused; test 1 waits for the retry message before typing the
		// accepted one. startTime lies 20 minutes ahead.
		Files.write(Path.of("autopilotTest.ini"), List.of("username=skipper", "password=wrong", "race_id=42",
				"boatData=true", "logging=true", "autoGribLoad=true", "NMEAPort=0", "startTime=" + at(20).replace(":", "\\:"),
				"TRIncrement=10", "numTRIncrements=2"));
		init = new Initialise(new String[] { "autopilotTest.ini" }, window, true, true);
		// A header line and four marks; test 6 routes through Up1 and Hop1, and tests 7 and 8
		// overwrite the file.
		Files.write(Path.of("waypoints.csv"), List.of("WPName,Control,LAT,LON", "Up1,VN,45.95,-3.6", "Hop1,HN,45.5,-4.2",
				"MarkB,+N,45.6,-5.2", "Finish,FN,46.4,-6.2"));
		ap = new AutoPilot(init, window);
		ap.startRace();
		// The command loop of main, for the buttons and the typed commands
		Thread loop = new Thread(() -> {
			while (true) {
				ap.command(brP.pauseGUI(window));
				brP.resetGUIBoolean(window);
			}
		});
		// A daemon thread, so the endless loop does not keep the JVM alive after the tests.
		loop.setDaemon(true);
		loop.start();
	}

	@AfterAll
	static void stop() {
		AutoPilot.stop(ap.run);
		ap.stopServerTime();
		server.stop(0);
		window.dispose();
	}

	static String at(int minutes) {
		// Now plus the given minutes in df's pattern and the default time zone; at(20) called at
		// 12:00:00 gives 12:20:00 on the same day.
		return df.format(Calendar.getInstance().getTimeInMillis() + minutes * 60000L);
	}

	static void waitFor(BooleanSupplier done, int seconds, String what) throws InterruptedException {
		// Polls every 100 ms for up to the given seconds, then asserts once more, so a condition
		// that turns true at the last moment still passes.
		for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean(), what);
	}

	static boolean said(String line) {
		// Searches the whole output area, so lines left by earlier tests also match unless a test
		// clears the area first.
		return window.outputArea.getText().contains(line);
	}

	/** Presses a button of the window, as a user does */
	static void press(Container c, String label) {
		// Walks the component tree depth first and clicks every button with the label, not only
		// the first; doClick runs its listeners on the calling thread.
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && label.equals(((JButton) child).getText())) {
				((JButton) child).doClick();
			} else if (child instanceof Container) {
				press((Container) child, label);
			}
		}
	}

	/** Runs a settings button through the command loop */
	static void settings(String button) throws InterruptedException {
		// Clearing guiAction first and waiting for it to be false again relies on the press
		// raising it and the loop begun in start resetting it once the command has been handled.
		window.guiAction = false;
		press(window, button);
		waitFor(() -> !window.guiAction, 60, button + " handled");
	}

	@Test
	@Order(1)
	void logsOnAgainAfterAWrongPasswordAndSetsTheRaceUp() throws Exception {
		waitFor(() -> said("Data server connection error - trying again"), 20, "a wrong password asks again");
		window.password.setText("fairwinds");
		settings("OK");
		waitFor(() -> "46.000000".equals(window.lat.getText()), 60, "race set up after OK, the boat in the window");
		assertTrue(said("Loaded 4 course waypoints"));
		assertTrue(new File("tiles/173_134.xml").exists(), "race tiles");
		assertTrue(new File("grib/race_42.grb").length() > 0, "GRIB file of the race weather");
		waitFor(() -> new File("boatdata.csv").exists(), 20, "boat data written");
		assertTrue(new File(".").list((dir, name) -> name.matches("boat_log_42_.*\\.csv")).length > 0, "boat log");
	}

	@Test
	@Order(2)
	void restartsOnlyWhatTheSettingsChange() throws Exception {
		// The thread objects are kept to tell a restart, a new Thread, from an untouched service:
		// OK with boat data off must stop only that thread, and Save must store the comma decimal
		// as 0.5 without restarting anything.
		Thread serverThread = ap.serverThread, boatDataThread = ap.boatDataThread;
		window.boatData.setSelected(false);
		settings("OK");
		assertSame(serverThread, ap.serverThread);
		assertFalse(boatDataThread.isAlive(), "boat data stopped");
		window.extraSpeed.setText("0,5");
		settings("Save");
		assertEquals(0.5, init.extraSpeed);
		assertTrue(Files.readString(Path.of("autopilotTest.ini")).contains("extraSpeed=0.5"));
		assertSame(boatDataThread, ap.boatDataThread, "Save restarts nothing");
		window.boatData.setSelected(true);
		settings("OK");
		assertSame(serverThread, ap.serverThread);
		assertNotSame(boatDataThread, ap.boatDataThread);
		assertTrue(ap.boatDataThread.isAlive(), "boat data started again");
	}

	@Test
	@Order(3)
	void typedCommandsRunLikeTheirButtons() throws Exception {
		// Typed commands go through the Send button into the same command loop as the buttons.
		window.inPutArea.setText("ts");
		press(window, "Send");
		waitFor(() -> said("Snapshot written"), 20, "typed snapshot");
		window.inPutArea.setText("XYZ");
		press(window, "Send");
		waitFor(() -> said("Unknown command XYZ"), 20, "unknown command");
		press(window, "Course");
		waitFor(() -> said("Course written"), 20, "course button");
		assertEquals(6, Files.readAllLines(Path.of("course_42.csv")).size(), "four marks and the finish line ends");
		assertTrue(Files.readString(Path.of("course_42.gpx")).contains("<name>Finish A</name>"));
	}

	@Test
	@Order(4)
	void sendsRefreshesAndDeletesDCs() throws Exception {
		// Two DCs 30 and 60 minutes ahead; the tab is compared verbatim after DR, so they are
		// written in the three-decimal form the refresh produces.
		String dc1 = at(30) + ",cc,200.000", dc2 = at(60) + ",twa,-45.000";
		window.DCTextArea.setText(dc1 + "\n" + dc2 + "\n");
		init.autoRefreshDC = false;
		ap.command("DL");
		assertEquals(2, DCFactory.getDCListFromServer(init.token, 31, window).DClist.size());
		window.DCTextArea.setText("");
		ap.command("DR");
		assertEquals(dc1 + "\n" + dc2 + "\n", window.DCTextArea.getText());
		// With the DC manager on, sending a tab that holds only dc2 deletes dc1 from the server.
		init.useDCManager = true;
		window.DCTextArea.setText(dc2);
		ap.command("DL");
		List<DCFactory> left = DCFactory.getDCListFromServer(init.token, 31, window).DClist;
		assertEquals(1, left.size(), "the DC missing from the tab is deleted");
		assertEquals("twa", left.get(0).command);
		// DD with a 40 minute look ahead leaves dc2, which is 60 minutes out; with 0 the tab ends
		// empty.
		init.DCDeleteLookAhead = 40;
		ap.command("DD");
		assertEquals(1, DCFactory.getDCListFromServer(init.token, 31, window).DClist.size(), "a DC beyond the look ahead stays");
		init.DCDeleteLookAhead = 0;
		ap.command("DD");
		assertEquals("", window.DCTextArea.getText());
	}

	@Test
	@Order(5)
	void checksTheDCsOfTheTab() throws Exception {
		init.useGuiData = true;
		init.DCstartPos = "46.0,-2.6";
		init.startTime = at(5);
		window.DCTextArea.setText(at(5) + ",twa,-45\n" + at(35) + ",twa,45\n" + at(65) + ",cc,300\n");
		ap.command("CDC");
		assertTrue(said("END "), "the check ends past the last DC");
		assertTrue(Files.readString(Path.of("DCcheck.gpx")).contains("twa 45.000"));
		// A threshold of 0.97 makes the performance-loss check add DCs to the tab; the threshold
		// and useGuiData are set back afterwards for the later tests.
		init.performanceLossThreshold = 0.97;
		ap.command("CDCPLS");
		assertTrue(window.DCTextArea.getText().split("\n").length > 3, "performance-loss DCs in the tab");
		init.performanceLossThreshold = 0.93;
		init.useGuiData = false;
	}

	@Test
	@Order(6)
	void routesThroughTheWaypointFile() throws Exception {
		ap.command("VC");
		// laylines on one side at least: which sides meet the mark depends on the hour's wind
		String out = window.outputArea.getText();
		int up = out.lastIndexOf("Going to Up1");
		assertTrue(up >= 0 && out.substring(up, out.indexOf("Going to Hop1", up)).contains("Converged after"), "VMG laylines to Up1");
		assertTrue(said("makeVMGWaypoint : Going to Hop1"));
		assertTrue(said("| Finish 100 |"), "finish line end");
		ap.command("WP2DC");
		assertTrue(window.DCTextArea.getText().matches("(?s).*\\d\\d:\\d\\d:\\d\\d,twa,-?\\d+\\.\\d{3}\n.*"), "route commands in the DC tab");
		ap.command("WPCVMC");
		assertTrue(said("Best VMC heading to Up1 is "));
		ap.command("VWP");
		assertTrue(Files.readString(Path.of("waypoints_backup.csv")).contains("Hop1,HN,45.5,-4.2"));
		assertTrue(Files.readAllLines(Path.of("waypoints.csv")).size() > 5, "route written into the waypoint file");
		assertTrue(new File("waypoints.gpx").exists());
		init.wayPointFile = "";
		ap.command("WC");
		assertTrue(said("ERROR: Waypoint filename is blank"));
		init.wayPointFile = "waypoints.csv";
	}

	@Test
	@Order(7)
	void timedRaceAndFinishLine() throws Exception {
		Files.write(Path.of("waypoints.csv"), List.of("Up1,VN,45.95,-3.6"));
		ap.command("VTR,1");
		assertTrue(window.TRArea.getText().contains("| 001 |"), "one line per start time");
		assertTrue(window.TRArea.getText().contains("MINIMUM RUN"));
		assertEquals(init.bestTRStartTime, window.bestTRStartTime.getText());
		assertNotEquals("", window.bestTRElapsedTime.getText());
		window.TRArea.setText("");
		ap.command("VTR,3");
		assertTrue(window.TRArea.getText().contains("MINIMUM RUN"), "timed race on the course");
		Locale locale = Locale.getDefault();
		// The German locale, with a comma as decimal separator, is set only around VTR,2 and
		// restored before the assertion.
		Locale.setDefault(Locale.GERMANY);
		window.TRArea.setText("");
		ap.command("VTR,2");
		Locale.setDefault(locale);
		assertTrue(window.TRArea.getText().contains("MINIMUM RUN"), "timed race with a decimal comma locale");
		String best = init.bestTRStartTime;
		// Zero increments make no runs, and the best start time from the earlier runs must
		// survive.
		window.numTRIncrements.setText("0");
		ap.command("VTR,2");
		window.numTRIncrements.setText("2");
		assertTrue(window.TRArea.getText().contains("No routes created"));
		assertEquals(best, init.bestTRStartTime, "no run keeps the best start");
		init.DCstartPos = "45.6,-5.2";
		window.outputArea.setText("");
		ap.command("WE,C");
		assertTrue(said("| Finish 100 |"), "points along the finish line tried");
		List<waypoints> course = ap.st.courseWPlist;
		// Builds a last course point from the last two with clone and moves it 0.00004 degrees
		// north, about 4.4 m, so the finish line is shorter than the step and one point is tried;
		// the original end is put back before the assertion.
		waypoints end = course.get(course.size() - 1), near = end.clone(course.get(course.size() - 2));
		near.lat += 0.00004;
		course.set(course.size() - 1, near);
		window.outputArea.setText("");
		ap.command("WE,C");
		course.set(course.size() - 1, end);
		assertTrue(said("| Finish 001 |"), "a finish line shorter than the step");
	}

	@Test
	@Order(8)
	void runsTheAutopilotUntilTheSettingsStopIt() throws Exception {
		// The run rewrites the waypoint file as it goes; a passed mark gets a leading '!', which
		// the wait below looks for on M1.
		Files.write(Path.of("waypoints.csv"), List.of("M1,CN,45.9996,-2.6005", "M2,CN,45.8,-2.8", "M3,CN,45.6,-3.2"));
		ap.command("WP");
		waitFor(() -> ap.st.APRunning, 20, "run started");
		waitFor(() -> {
			try {
				return Files.readString(Path.of("waypoints.csv")).startsWith("!M1,");
			} catch (Exception e) {
				return false;
			}
		}, 60, "the near mark marked passed in the waypoint file");
		waitFor(() -> said("DC sent: cc "), 30, "commands posted");
		waitFor(() -> ap.st.boat.sog > 0, 30, "the boat sails on the commands");
		// Changing extraSpeed and pressing OK must end the running autopilot.
		window.extraSpeed.setText("1.5");
		settings("OK");
		waitFor(() -> !ap.st.APRunning, 20, "run stopped by the settings");
		assertTrue(said("Autopilot run stopped by the settings"));
		// A best start 3 seconds ahead: VTRR first reports that it waits, with the autopilot still
		// off, then starts the run at that time.
		init.bestTRStartTime = df.format(Calendar.getInstance().getTimeInMillis() + 3000);
		ap.command("VTRR");
		waitFor(() -> said("Timed race run waiting until " + init.bestTRStartTime), 5, "timed race run waiting");
		assertFalse(ap.st.APRunning);
		waitFor(() -> ap.st.APRunning, 20, "timed race run started at the best start time");
	}
}
