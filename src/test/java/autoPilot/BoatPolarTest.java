package autoPilot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class BoatPolarTest {

	static final double[] TWS = { 3, 6, 9, 12 };
	static BoatPolar bp;

	/** Boat speed in knots: nothing head to wind, fastest on a reach, slower on a run */
	static double bs(int twa, double tws) {
		double a = Math.toRadians(twa);
		return 1.5 * Math.pow(tws, 0.8) * (twa <= 90 ? Math.pow(Math.sin(a), 0.6) : 0.6 + 0.4 * Math.sin(a)) * (1 + 0.1 * Math.sin(2 * a));
	}

	@BeforeAll
	static void load() throws Exception {
		StringBuilder twa = new StringBuilder(), tws = new StringBuilder(), spd = new StringBuilder();
		for (int a = 0; a <= 180; a++) {
			twa.append(a == 0 ? "" : " ").append(a);
			for (int j = 0; j < TWS.length; j++) {
				spd.append(j == 0 ? (a == 0 ? "" : ";") : " ").append(String.format(java.util.Locale.ROOT, "%.3f", bs(a, TWS[j])));
			}
		}
		for (int j = 0; j < TWS.length; j++) {
			tws.append(j == 0 ? "" : " ").append(TWS[j]);
		}
		bp = polar(twa.toString(), tws.toString(), spd.toString());
	}

	static BoatPolar polar(String twa, String tws, String spd) throws Exception {
		String xml = "<race><id>42</id><twa_splined>" + twa + "</twa_splined><tws_splined>" + tws
				+ "</tws_splined><bs_splined>" + spd + "</bs_splined></race>";
		Document raceInfo = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		SOLConnection sol = new SOLConnection();
		BoatPolar polar = new BoatPolar();
		polar.loadPolar(raceInfo, sol.getNumElements(raceInfo, "twa_splined"), sol.getNumElements(raceInfo, "tws_splined"), null);
		return polar;
	}

	/** maxVMG table: upwind and downwind VMG angles and the top speed at a wind */
	@Test
	void maxVMGTable() throws Exception {
		for (double w : new double[] { 4.5, 6, 10 }) {
			double up = bp.getMaxVMG(w, 1), down = bp.getMaxVMG(w, 0);
			assertTrue(up > 30 && up < 60, "upwind TWA " + up);
			assertTrue(down > 120 && down < 180, "downwind TWA " + down);
		}
		double top = 0;
		for (int a = 0; a <= 180; a++) {
			top = Math.max(top, bs(a, 6));
		}
		assertEquals(top, bp.getSPDMaxSPD(6), 0.01);
		assertTrue(bp.getSPDMaxSPD(9) > bp.getSPDMaxSPD(6));
		assertEquals(bp.tws_kts[bp.nTWS - 1], bp.vmg.tws_kts[bp.vmg.nTWS - 1], 0.1);
	}

	/** A gybe at a wind where mode 1 of the target speed is out of reach and mode 2 is closest goes through mode 2's TWA */
	@Test
	void perfLossGybesThroughMode2() throws Exception {
		BoatPolar dip = polar("0 30 60 90 120 150 180", "5 10", "0 0;5 10;8 20;10 20;9 10;9 10;8 30");
		currentBoatInfo boat = new currentBoatInfo("skipper");
		boat.twa = Math.toRadians(-100);
		boat.tws = 7.5;
		PLCommands PL = dip.perfLoss(null, boat, Math.toRadians(190), new Initialise(), false, false, false, 1.0, null);
		assertEquals(168, Math.toDegrees(PL.value[0]), 0.5);
	}

	/** Peaks of VMC towards a bearing: straight upwind the VMG angle, 45 degrees off the wind a port tack beating the direct course */
	@Test
	void polarPeaks() throws Exception {
		ArrayList<PolarPeaks> up = bp.getPolarPeaks(0, 6, 0);
		assertEquals(bp.getMaxVMG(6, 1), Math.abs(Math.toDegrees(up.get(0).twa)), 0.5);

		double target = Math.toRadians(45);
		ArrayList<PolarPeaks> peaks = bp.getPolarPeaks(target, 6, 0);
		assertFalse(peaks.isEmpty());
		PolarPeaks best = peaks.get(0);
		for (PolarPeaks p : peaks) {
			if (p.vmc > best.vmc) best = p;
		}
		assertTrue(best.twa < 0, "port tack " + best.twa);
		assertEquals(utils.twa2Bearing(0, best.twa), best.bearing, 1e-9);
		assertEquals(best.sog * Math.cos(best.bearing - target), best.vmc, 1e-9);
		assertTrue(best.vmc > bs(45, 6), "VMC " + best.vmc);
		assertEquals(best.bearing + Math.PI, best.reverseBearing, 1e-9);
	}
}
