package autoPilot;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class waypointsTest {

	static Gui window;
	static Initialise init = new Initialise();

	@BeforeAll
	static void open() {
		window = new Gui(true);
	}

	static ArrayList<waypoints> load(String name, String text) throws Exception {
		Files.writeString(Path.of(name), text);
		return waypoints.Load(name, init, true, true, window);
	}

	/** Control letters and "!" passed names are read, written back by Dump and read again the same */
	@Test
	void loadDumpRoundTrip() throws Exception {
		ArrayList<waypoints> list = load("wp_in.csv", "WPName,Control,Lat,Lon\nStart,cp,50.1,-4.2\n!Mark,+n,50.3,-4.5\nBuoy,VN,50.5,-4.1\n");
		assertEquals(3, list.size());
		waypoints start = list.get(0), mark = list.get(1), buoy = list.get(2);
		assertTrue(start.steerCC && start.usePL && !start.passed && !start.maxVMG);
		assertTrue(mark.passed && mark.maxVMG && !mark.usePL && !mark.steerCC);
		assertEquals(1, mark.twaSign);
		assertTrue(buoy.maxVMG && buoy.switchVMG && !buoy.steerCC);
		assertEquals(-1, buoy.twaSign);
		assertEquals(-4.5, mark.lon, 1e-9);

		start.passed = true;
		assertTrue(waypoints.Dump(init, list, "wp_out.csv", true, false));
		assertEquals(List.of("!Start,CP,50.100000,-4.200000", "!Mark,+N,50.300000,-4.500000", "Buoy,VN,50.500000,-4.100000"),
				Files.readAllLines(Path.of("wp_out.csv")));
		ArrayList<waypoints> again = waypoints.Load("wp_out.csv", init, true, true, window);
		assertEquals(3, again.size());
		assertTrue(again.get(0).passed && again.get(0).usePL);
		assertEquals("VN", again.get(2).control);
		assertEquals(50.5, again.get(2).lat, 1e-9);
	}

	/** A repeated name aborts the load with an empty list, a feedback line and a dialog */
	@Test
	void duplicateNameRefused() throws Exception {
		Thread closer = new Thread(() -> {
			while (true) {
				TestRace.closeDialogs();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.setDaemon(true);
		closer.start();
		try {
			assertTrue(load("wp_dup.csv", "A,C,1,2\nB,C,2,3\nA,C,3,4\n").isEmpty());
		} finally {
			closer.interrupt();
		}
		assertTrue(window.outputArea.getText().contains("Waypoint A has identical name to number 1. Aborted"));
	}

	/** A route written as GPX by WriteWPGpx is read back through the GPX reader, a name without a dot as CSV and backed up; a blank name gives a feedback line */
	@Test
	void gpxAndBlankName() throws Exception {
		ArrayList<waypoints> list = load("wp_gpx.csv", "P1,C,10.25,-20.5\nP2,T,11.75,-21.125\n");
		waypoints.WriteWPGpx("route", "wp_route.gpx", list, window);
		ArrayList<waypoints> gpx = waypoints.Load("wp_route.gpx", init, true, true, window);
		assertEquals(2, gpx.size());
		assertEquals("P2", gpx.get(1).name);
		assertEquals(11.75, gpx.get(1).lat, 1e-9);
		assertEquals(-21.125, gpx.get(1).lon, 1e-9);

		assertEquals(2, load("wp_nodot", "P1,C,10.25,-20.5\nP2,T,11.75,-21.125\n").size());
		assertTrue(waypoints.makeBackupFile("wp_nodot", window));
		assertTrue(waypoints.Load("", init, true, true, window).isEmpty());
		assertTrue(window.outputArea.getText().contains("ERROR: Waypoint filename is blank\n"));
	}
}
