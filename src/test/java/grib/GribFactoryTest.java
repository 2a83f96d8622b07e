/*
 * Checks wind interpolation on weather from the local test race server: it logs on, deletes the
 * cached race info so it is fetched again, and loads the frames from the race's weather URL.
 * getGribValues at one place and time is then compared with a trilinear blend of RaceServer.wind
 * at the eight surrounding nodes, and times outside the frames must throw.
 */
package grib;

import static org.junit.jupiter.api.Assertions.*;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.SOLConnection;
import autoPilot.TestRace;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.jupiter.api.Test;

import raceserver.RaceServer;

class GribFactoryTest {

	@Test
	void interpolatesTheRaceWeather() throws Exception {
		HttpServer server = TestRace.startServer(-30);
		Gui window = new Gui(true);
		try {
			Initialise init = TestRace.logOn(window);
			new File("SOLGribXml/auth_raceinfo_42.xml").delete();
			SOLConnection SOL = new SOLConnection();
			GribFactory gf = new GribFactory(SOL.getWeatherURL(SOL.getRaceInfo(init, window)), init, window);
			assertTrue(gf.load());
			long t1 = gf.griblist.get(1).grib_time.getTime(), t2 = gf.griblist.get(2).grib_time.getTime();
			long last = gf.griblist.get(gf.griblist.size() - 1).grib_time.getTime();
			// 45.3N 4.2W lies 0.6 of a cell from the nodes at 45N and 4.5W; the time 0.4 of the way to the next frame
			long time = t1 + (t2 - t1) * 2 / 5;
			double u = 0, v = 0;
			for (int k = 0; k < 2; k++) {
				for (int a = 0; a < 2; a++) {
					for (int b = 0; b < 2; b++) {
						// Weight is the product of time, latitude and longitude factors: 0.6 for
						// the earlier frame, 0.4 for 45N and 0.6 for 45.5N, 0.4 for 4.5W and 0.6
						// for 4W; the eight weights sum to 1.
						double w = (k == 0 ? 0.6 : 0.4) * (a == 0 ? 0.4 : 0.6) * (b == 0 ? 0.4 : 0.6);
						double[] node = RaceServer.wind(45 + 0.5 * a, -4.5 + 0.5 * b, k == 0 ? t1 : t2);
						u += w * node[0];
						v += w * node[1];
					}
				}
			}
			GribValues gv = gf.getGribValues(time, -4.2, 45.3);
			assertEquals(Math.hypot(u, v), gv.tws, 0.005);
			// Direction the wind comes from, in [0, 2pi): with u = 0 and v > 0, blowing north,
			// atan2 gives pi, from the south.
			assertEquals((Math.atan2(-u, -v) + 2 * Math.PI) % (2 * Math.PI), gv.twd, 0.001);
			assertThrows(GribFactory.GribDateException.class, () -> gf.getGribValues(gf.griblist.get(0).grib_time.getTime() - 1, -4.2, 45.3));
			assertThrows(GribFactory.GribDateException.class, () -> gf.getGribValues(last + 1, -4.2, 45.3));
		} finally {
			server.stop(0);
			window.dispose();
			new File("SOLGribXml/auth_raceinfo_42.xml").delete();
		}
	}
}
