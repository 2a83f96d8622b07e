package courseTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import autoPilot.BoatPolar;
import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.currentBoatInfo;
import autoPilot.distance;
import autoPilot.serverTime;
import autoPilot.waypoints;

import grib.GribData;
import grib.GribFactory;
import grib.GribHeader;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/** The routes of VC and VP through a waypoint file, from a boat at 46N 2.6W, in a wind and a polar of the test's own */
class makeVMGWaypointsTest {

	static Gui window;
	static Initialise init = new Initialise();
	static BoatPolar BP = new BoatPolar();
	static GribFactory gf;
	static serverTime st;
	static makeVMGWaypoints MVg;

	/** Knots at a wind angle and m/s: slow to point, a dip at each sail change (65 and 105 degrees), slower deep downwind */
	static double bs(int a, double tws) {
		return Math.pow(tws, 0.8) * (1 - Math.exp(-Math.pow(a / 45.0, 2.5))) * (1 - 0.3 * Math.pow(Math.max(a - 100, 0) / 80.0, 2))
				* (1 - 0.25 * Math.exp(-Math.pow((a - 65) / 8.0, 2)) - 0.25 * Math.exp(-Math.pow((a - 105) / 8.0, 2)));
	}

	@BeforeAll
	static void setUp() throws Exception {
		window = new Gui(true);
		StringBuilder twa = new StringBuilder(), spd = new StringBuilder();
		for (int a = 0; a <= 180; a++) {
			twa.append(a == 0 ? "" : " ").append(a);
			for (int j = 0; j < 6; j++) {
				spd.append(j == 0 ? (a == 0 ? "" : ";") : " ").append(String.format(Locale.ROOT, "%.4f", bs(a, 4 * j)));
			}
		}
		String xml = "<race><twa_splined>" + twa + "</twa_splined><tws_splined>0 4 8 12 16 20</tws_splined><bs_splined>" + spd
				+ "</bs_splined></race>";
		BP.loadPolar(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))), 181, 6, window);
		st = new serverTime(null, init, null, null, null, BP, 10000, window);
		st.boat = new currentBoatInfo("skipper");
		st.boat.lat = 46;
		st.boat.lon = -2.6;
	}

	@AfterAll
	static void close() {
		window.dispose();
	}

	@BeforeEach
	void noLoss() {
		init.usePerformanceLoss = false;
	}

	/** 9 m/s from twd degrees, turning by shift degrees over the hours from now, then steady */
	static void wind(double twd, double shift, double hours) {
		gf = new GribFactory(null, init, window);
		gf.nextDate = Long.MAX_VALUE;
		gf.gh = new GribHeader();
		gf.gh.lat_min = 40;
		gf.gh.lat_max = 50;
		gf.gh.lon_min = -10;
		gf.gh.lat_increment = gf.gh.lon_increment = 10;
		gf.gh.lat_n_points = gf.gh.lon_n_points = 2;
		long now = System.currentTimeMillis() - 60000;
		for (double h : new double[] { 0, hours, 96 }) {
			double r = Math.toRadians(twd + (h > 0 ? shift : 0)), u = -9 * Math.sin(r), v = -9 * Math.cos(r);
			GribData gd = new GribData();
			gd.grib_time = new Date(now + (long) (h * 3600000));
			gd.U = new double[][] { { u, u }, { u, u } };
			gd.V = new double[][] { { v, v }, { v, v } };
			gf.griblist.add(gd);
		}
	}

	/** The route through these waypoint lines from the boat, as VPC builds it */
	static ArrayList<waypoints> route(String... lines) throws Exception {
		Files.write(Path.of("vmgTest.csv"), List.of(lines));
		MVg = new makeVMGWaypoints(init, waypoints.Load("vmgTest.csv", init, true, true, window), gf, BP, st, window);
		window.outputArea.setText("");
		return MVg.makeRouteFromWaypoints(true, false, false);
	}

	static waypoints last(ArrayList<waypoints> list) {
		return list.get(list.size() - 1);
	}

	static long duration(ArrayList<waypoints> list) {
		return last(list).arrivalTime - list.get(0).arrivalTime;
	}

	/** A mark that fails on its VMG sides, in a wind backing 90 degrees in 12 hours (60 in 3), is sailed direct, and the route goes on */
	@Test
	void failedVMGMarkGoesDirect() throws Exception {
		wind(270, -90, 12);
		ArrayList<waypoints> r = route("Up1,VN,46.0,-3.6", "Next,CN,45.5,-3.0");
		assertTrue(window.outputArea.getText().contains("VMG Error NONE OK"));
		assertEquals("Next", last(r).targetName, "the mark after it is routed too");
		r = route("Up1,-N,46.0,-3.6");
		assertEquals(-3.6, last(r).lon, 1e-9, "a port mark that fails is sailed direct");
		assertEquals("", r.get(0).targetName, "the start is not taken for the mark");
		wind(270, -60, 3);
		assertEquals(-3.6, last(route("Up1,VN,46.0,-3.6")).lon, 1e-9, "nor when its turn would move back past the start");
	}

	/** Port and starboard of a V mark start alike from the mark before, and a second build tries both again */
	@Test
	void vMarkSidesStartAlike() throws Exception {
		init.usePerformanceLoss = true;
		wind(270, 0, 1);
		waypoints port = route("A,CP,45.7,-3.0", "Up1,-P,45.8,-3.8").get(1);
		ArrayList<waypoints> r = route("A,CP,45.7,-3.0", "Up1,VP,45.8,-3.8");
		assertTrue(window.outputArea.getText().contains("Port is quickest"));
		assertEquals(port.performanceLoss, r.get(1).performanceLoss, 1e-9, "the loss at A of the port side alone");
		assertEquals(port.twa, r.get(1).twa, 1e-9);
		assertEquals(duration(r), duration(MVg.makeRouteFromWaypoints(true, false, false)), 1000);
	}

	/** Times (ms) of the route to a hopping mark half a degree away on a bearing, and of the direct route there */
	static long[] hop(int brg) throws Exception {
		ArrayList<waypoints> r = route(String.format(Locale.ROOT, "Hop1,HN,%.4f,%.4f", 46 + 0.5 * Math.cos(Math.toRadians(brg)),
				-2.6 + 0.5 * Math.sin(Math.toRadians(brg)) / Math.cos(Math.toRadians(46))));
		ArrayList<waypoints> direct = makeVMGWaypoints.genDirectWPList(init, gf, BP, r.get(0), last(r), new ArrayList<waypoints>(), false,
				false, true, true, window);
		return new long[] { duration(r), last(direct).arrivalTime - r.get(0).arrivalTime };
	}

	/** Hopping: on the two best of three polar peaks it beats the direct route; a hop slower than that is not taken */
	@Test
	void hopsOnlyWhenQuicker() throws Exception {
		wind(270, 0, 1);
		long[] best = hop(15), slower = hop(30);
		assertTrue(best[0] < best[1] - 3600000, best[0] + " ms against " + best[1]);
		assertTrue(slower[0] < slower[1] + 10000, slower[0] + " ms against " + slower[1]);
	}

	/** A direct leg that turns to the VMG angle ends where the mark is abeam */
	@Test
	void directLegEndsAbeam() throws Exception {
		wind(270, 0, 1);
		waypoints from = new waypoints(), to = new waypoints();
		from.lat = 46;
		from.lon = -2.6;
		from.arrivalTime = System.currentTimeMillis();
		to.lat = 46.04;
		to.lon = -3.6;
		ArrayList<waypoints> l = makeVMGWaypoints.genDirectWPList(init, gf, BP, from, to, new ArrayList<waypoints>(), true, false, true, true, window);
		waypoints prev = l.get(l.size() - 2), end = last(l);
		assertEquals(90, distance.rhumBearing(prev.lat, prev.lon, end.lat, end.lon) - distance.rhumBearing(end.lat, end.lon, to.lat, to.lon), 0.3);
	}
}
