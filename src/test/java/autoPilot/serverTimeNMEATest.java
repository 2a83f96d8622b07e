package autoPilot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dk.dma.ais.message.AisMessage;
import dk.dma.ais.sentence.Vdm;

import grib.GribFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import nmea.EGM96;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** NMEA and AIS to a chart plotter from a running serverTime, against the stand-in */
public class serverTimeNMEATest {

	static HttpServer server;
	static Gui window;

	@AfterAll
	static void stop() {
		server.stop(0);
		window.dispose();
	}

	/** Connects to the NMEA port, retrying while the server is not up yet */
	static Socket connect(int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				Socket s = new Socket("127.0.0.1", port);
				s.setSoTimeout(20000);
				return s;
			} catch (java.net.ConnectException e) {
				if (i > 60) throw e;
				Thread.sleep(500);
			}
		}
	}

	static void waitFor(java.util.function.BooleanSupplier done, String what) throws InterruptedException {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean(), what);
	}

	/**
	 * Reads sentences until each of the seven NMEA types and a batch of AIS position reports has
	 * come; returns the sentences by type ("GGA", ...) and the MMSIs of the type 1 messages
	 */
	static Map<String, String> read(BufferedReader in, Set<Integer> mmsi) throws Exception {
		Map<String, String> got = new HashMap<>();
		for (;;) {
			String line = in.readLine();
			if (!mmsi.isEmpty() && !line.startsWith("!")) break; // a whole batch of AIS reports
			if (line.startsWith("$")) {
				int star = line.indexOf('*');
				int sum = 0;
				for (char c : line.substring(1, star).toCharArray()) sum ^= c;
				assertEquals(String.format("*%02X", sum), line.substring(star), line);
				got.put(line.substring(3, 6), line);
			} else if (line.startsWith("!AIVDM,1,1,")) {
				Vdm vdm = new Vdm();
				vdm.parse(line);
				AisMessage msg = AisMessage.getInstance(vdm);
				if (msg.getMsgId() == 1) mmsi.add(msg.getUserId());
			}
		}
		return got;
	}

	@Test
	void nmeaAndAisToAPlotter() throws Exception {
		server = TestRace.startServer(-30);
		window = new Gui(true);
		Initialise init = TestRace.logOn(window);
		SOLConnection SOL = new SOLConnection();
		Document raceInfo = SOL.getRaceInfo(init, window);
		BoatPolar BP = new BoatPolar();
		BP.loadPolar(raceInfo, SOL.getNumElements(raceInfo, "twa_splined"), SOL.getNumElements(raceInfo, "tws_splined"), window);
		GribFactory gf = new GribFactory(SOL.getWeatherURL(raceInfo), init, window);
		window.gotWeather = gf.load();
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		init.startNMEA = true;
		init.NMEAPort = "" + port;
		init.useWeatherServer = true;
		serverTime st = new serverTime(SOL.getBoatURL(raceInfo), init, raceInfo, SOLConnection.getElements(raceInfo, "start_time"), gf, BP, 10000, window);
		Thread thread = new Thread(st);
		TimeZone zone = TimeZone.getDefault();
		// a machine set to India's time
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		thread.start();
		try {
			// A plotter connects: the seven sentences, then AIS for every other boat
			Socket plotter = connect(port);
			BufferedReader in = new BufferedReader(new InputStreamReader(plotter.getInputStream()));
			waitFor(() -> window.NMEAServerRunning, "NMEA server running");
			Set<Integer> mmsi = new TreeSet<>();
			Map<String, String> got = read(in, mmsi);
			assertEquals(Set.of("GGA", "RMC", "HDT", "VHW", "VWT", "VWR", "MWD"), got.keySet());
			String position = "4600.000,N,00236.000,W";
			assertTrue(got.get("GGA").contains(position), got.get("GGA"));
			assertTrue(got.get("RMC").contains(",A," + position + ","), got.get("RMC"));
			// time and date in UTC, with milliseconds
			String[] fix = got.get("RMC").split(",");
			SimpleDateFormat utc = new SimpleDateFormat("HHmmss.SSSddMMyy");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			assertTrue(fix[1].matches("\\d{6}\\.\\d{3}"), fix[1]);
			assertEquals(System.currentTimeMillis(), utc.parse(fix[1] + fix[9]).getTime(), 60000, got.get("RMC"));
			String geoid = got.get("GGA").split(",")[11];
			assertEquals(String.format(Locale.ENGLISH, "%.1f", new EGM96().getOffset(46.0, -2.6)), geoid);
			assertTrue(Math.abs(Double.parseDouble(geoid)) > 1, geoid);
			assertEquals(Set.of(235000002, 235000003, 235000004), mmsi);
			// the boat sails off with the wind on port
			DCFactory.setDCList(init, new String[] { "twa" }, new double[] { Math.toRadians(-90) }, new double[] { 0 }, 1, new long[] { 0 }, window);

			// Only the listed boat; NMEAReset drops the plotter and the server listens again
			init.AISBoatList = "Bravo";
			window.selectedAISBoatList = new String[] { "Bravo" };
			window.NMEAReset = true;
			waitFor(() -> !window.NMEAServerRunning, "NMEA client dropped");
			String line;
			do {
				line = in.readLine();
			} while (line != null);
			plotter.close();
			plotter = connect(port);
			in = new BufferedReader(new InputStreamReader(plotter.getInputStream()));
			mmsi.clear();
			assertEquals(7, read(in, mmsi).size());
			assertEquals(Set.of(235000003), mmsi);

			// The plotter going away has the same effect
			plotter.close();
			waitFor(() -> !window.NMEAServerRunning, "NMEA client gone noticed");
			plotter = connect(port);
			in = new BufferedReader(new InputStreamReader(plotter.getInputStream()));
			waitFor(() -> window.NMEAServerRunning, "NMEA server running again");
			assertTrue(in.readLine().startsWith("$GPGGA,"));
			// wind on port: L in VWT and VWR, and the boat's speed in RMC
			String rmc = "";
			for (int i = 0; i < 400 && !(line = in.readLine()).matches("\\$IIVWT,90\\.00,L,.*"); i++) {
				if (line.startsWith("$GPRMC")) rmc = line;
			}
			assertTrue(line.startsWith("$IIVWT,90.00,L,"), line);
			assertTrue(in.readLine().matches("\\$IIVWR,\\d+\\.\\d,L,.*"));
			assertTrue(Double.parseDouble(rmc.split(",")[7]) > 1, rmc);
			plotter.close();
		} finally {
			TimeZone.setDefault(zone);
			thread.interrupt();
			thread.join(5000);
		}
	}
}
