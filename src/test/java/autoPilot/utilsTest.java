package autoPilot;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class utilsTest {

	/** Bilinear inside the table, the nearest edge outside it (makeVMG asks far beyond the polar) */
	@Test
	void interpolate() throws Exception {
		double[] x = { 0, 10, 20 };
		double[] y = { 0, 5 };
		double[][] z = { { 0, 10 }, { 20, 30 }, { 40, 90 } };
		assertEquals(10, utils.Interpolate(x, y, z, 5, 0), 1e-9);
		assertEquals(15, utils.Interpolate(x, y, z, 5, 2.5), 1e-9);
		assertEquals(45, utils.Interpolate(x, y, z, 15, 2.5), 1e-9);
		assertEquals(90, utils.Interpolate(x, y, z, 100, 50), 1e-9);
		assertEquals(0, utils.Interpolate(x, y, z, -5, -1), 1e-9);
		assertEquals(30, utils.Interpolate(x, y, z, 10, 7), 1e-9);
		assertEquals(30, utils.InterpLinear(x, new double[] { 0, 20, 40 }, 15), 1e-9);
		assertThrows(utils.InterpolationException.class, () -> utils.Interpolate(x, y, z, Double.NaN, 1));
	}

	/** twa = twd - bearing in (-pi, pi], negative with the wind on port; twa2Bearing gives the bearing back in [0, 2pi) */
	@Test
	void twaAndBearing() {
		assertEquals(Math.toRadians(-45), utils.bearing2twa(0, Math.toRadians(45)), 1e-9);
		assertEquals(Math.toRadians(20), utils.bearing2twa(Math.toRadians(10), Math.toRadians(350)), 1e-9);
		assertEquals(Math.PI, utils.bearing2twa(0, Math.PI), 1e-9);
		for (double twd = 0; twd < 360; twd += 35) {
			for (double brg = 0; brg < 360; brg += 25) {
				double twa = utils.bearing2twa(Math.toRadians(twd), Math.toRadians(brg));
				assertTrue(twa > -Math.PI && twa <= Math.PI);
				assertEquals(Math.toRadians(brg), utils.twa2Bearing(Math.toRadians(twd), twa), 1e-9);
			}
		}
		assertEquals(Math.toRadians(330), utils.twa2Bearing(Math.toRadians(10), Math.toRadians(40)), 1e-9);
	}

	/** NMEA checksum, GRIB 1 sign-and-magnitude integers and IBM floats, recovery rate */
	@Test
	void encodings() {
		assertEquals("*47", utils.NMEACheckSum("GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,"));
		byte[] b = new byte[4];
		utils.intToByte(-300, 1, 2, b);
		assertArrayEquals(new byte[] { 0, (byte) 0x81, 0x2C, 0 }, b);
		utils.intToByte(70000, 0, 3, b);
		assertArrayEquals(new byte[] { 0x01, 0x11, 0x70, 0 }, b);
		assertArrayEquals(new byte[] { 0x41, 0x10, 0, 0 }, utils.byte4float(1.0f));
		assertArrayEquals(new byte[] { (byte) 0xC2, 0x76, (byte) 0xA0, 0 }, utils.byte4float(-118.625f));
		assertArrayEquals(new byte[4], utils.byte4float(0f));
		// 3 * 60 s / (20 * 10 kts * 0.5 * 100)
		assertEquals(0.018, utils.Recovery(60000, 0.5, 10), 1e-12);
	}

	/** The TWAs where boat speed along a polar column crosses a speed: one each way past the top speed */
	@Test
	void multiMode() {
		double[] speed = { 0, 5, 8, 6 };
		double[] twa = { 0, 45, 90, 135 };
		TWAtab t = utils.InterpLinearMultiMode(speed, twa, 7);
		assertEquals(2, t.nval);
		assertTrue(t.isFound[0] && t.isFound[1] && !t.isFound[2]);
		assertEquals(75, t.TWA[0], 1e-9);
		assertEquals(112.5, t.TWA[1], 1e-9);
		assertEquals(1, utils.InterpLinearMultiMode(speed, twa, 5).nval);
		assertEquals(0, utils.InterpLinearMultiMode(speed, twa, 9).nval);
		// a node on the way down, before a last segment going down, counts once
		t = utils.InterpLinearMultiMode(new double[] { 0, 8, 5, 0 }, new double[] { 0, 60, 120, 180 }, 5);
		assertEquals(2, t.nval);
		assertEquals(120, t.TWA[1], 1e-9);
	}
}
