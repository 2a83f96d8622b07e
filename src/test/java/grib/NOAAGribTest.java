/*
 * Tests the NOAA GFS download three ways. The first routes HTTP through the test race server as
 * proxy and checks the written file is a chain of GRIB messages whose text echoes the requests.
 * The second pins a zone whose clock reads 19:30 and reads the announced wait. The third points
 * the proxy at a closed port, interrupts the download while it retries, and expects no file and a
 * false result. stopAt runs the job for the last two and interrupts it once a line appears in the
 * window.
 */
package grib;

import static org.junit.jupiter.api.Assertions.*;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.TestRace;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class NOAAGribTest {

	@Test
	void downloadsOneCycleThroughTheProxy() throws Exception {
		HttpServer server = TestRace.startServer(-30);
		Gui window = new Gui(true);
		TimeZone zone = TimeZone.getDefault();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		File grb;
		try {
			// the latest cycle whose files are due (four hours after its run)
			SimpleDateFormat cycle = new SimpleDateFormat("yyyyMMddHH");
			cycle.setTimeZone(TimeZone.getTimeZone("UTC"));
			// At 09:30 UTC, minus four hours is 05:30, which rounds down to the 00 UTC run; at
			// 11:00 it gives 06 UTC.
			long hour = 3600000, run = (System.currentTimeMillis() - 4 * hour) / (6 * hour) * 6 * hour;
			grb = new File("grib/GFS_NOAA_42_" + cycle.format(run) + ".grb2");
			grb.delete();
			Initialise init = new Initialise();
			init.race_id = "42";
			init.NOAADays = 1;
			GribHeader box = new GribHeader();
			box.lat_min = 44;
			box.lat_max = 48;
			box.lon_min = -7;
			box.lon_max = -2;
			new NOAAGrib(init, box, true, window).run();
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			TimeZone.setDefault(zone);
			server.stop(0);
			window.dispose();
		}
		ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(grb.toPath()));
		List<String> pieces = new ArrayList<>();
		while (file.hasRemaining()) {
			// The length is read as a big-endian long at offset 8 from the piece's start, where
			// GRIB 2 stores the total message length; get then advances past the piece.
			byte[] piece = new byte[(int) file.getLong(file.position() + 8)];
			file.get(piece);
			String text = new String(piece, StandardCharsets.US_ASCII);
			assertTrue(text.startsWith("GRIB") && text.endsWith("7777"), text);
			pieces.add(text);
		}
		// wind and pressure for each 3-hourly step of one day, the first step from the cycle before
		assertEquals(16, pieces.size());
		assertTrue(pieces.get(0).contains(".f009 dir=/gfs."), pieces.get(0));
		assertTrue(pieces.get(0).contains("vars=UGRD,VGRD levs=10_m_above_ground box=-7,-2,48,44"), pieces.get(0));
		assertTrue(pieces.get(1).contains("vars=PRES levs=surface"), pieces.get(1));
		// "GFS_NOAA_42_" is 12 characters, so characters 12 to 22 are the cycle stamp: the last
		// piece is step 24 from this cycle's directory.
		assertTrue(pieces.get(15).contains(".f024 dir=/gfs." + grb.getName().substring(12, 22)), pieces.get(15));
	}

	/** Runs job until window shows line, then interrupts it as the program's stop does */
	static void stopAt(String line, Gui window, Runnable job) throws InterruptedException {
		Thread t = new Thread(job);
		t.start();
		// Gives up after 100 polls of 100 ms and interrupts either way; join then waits at most
		// ten seconds.
		for (int i = 0; i < 100 && !window.outputArea.getText().contains(line); i++) {
			Thread.sleep(100);
		}
		t.interrupt();
		t.join(10000);
	}

	/** At 19:30 (in a zone whose clock shows that now) the next download is 22:01 the same day */
	@Test
	void waitsForTheDownloadOfTheSameEvening() throws Exception {
		Gui window = new Gui(true);
		TimeZone zone = TimeZone.getDefault();
		NOAAGrib noaa = new NOAAGrib(new Initialise(), new GribHeader(), false, window);
		long now = System.currentTimeMillis(), day = 24 * 3600000L;
		// The offset is 19:30 minus now, wrapped into [-12 h, 12 h): at 00:00 UTC it is 19.5 h,
		// wrapped to -4.5 h, so the local clock reads 19:30 of the day before.
		noaa.tz = new SimpleTimeZone((int) (Math.floorMod(19 * 3600000L + 1800000L - now + day / 2, day) - day / 2), "evening");
		try {
			stopAt("expected in", window, () -> noaa.waitForGrib(window));
		} finally {
			TimeZone.setDefault(zone);
			window.dispose();
		}
		Matcher m = Pattern.compile("expected in (\\d+) minutes").matcher(window.outputArea.getText());
		assertTrue(m.find(), window.outputArea.getText());
		assertTrue(Integer.parseInt(m.group(1)) <= 6 * 60, m.group()); // 22:01 is 151 minutes away
	}

	/** Stopped while it waits for NOAA to answer, the download leaves no file that would count as complete */
	@Test
	void stoppedDownloadLeavesNoFile() throws Exception {
		Gui window = new Gui(true);
		int closed;
		// Binds a free port and closes it at once, so connections to it are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + closed);
		File grb = new File("grib/GFS_NOAA_stopped.grb2");
		grb.delete();
		grb.getParentFile().mkdirs();
		NOAAData nd = new NOAAData();
		nd.resolution = "1p00";
		// Starts true, so false can only come from the download's own return value.
		boolean[] done = { true };
		try {
			stopAt("waiting 60 seconds", window, () -> done[0] = new NOAAGrib(new Initialise(), new GribHeader(), false, window)
					.downloadGribFile(grb.getPath(), nd, new GribHeader(), 1, window));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			window.dispose();
		}
		assertFalse(done[0]);
		assertFalse(grb.exists());
	}
}
