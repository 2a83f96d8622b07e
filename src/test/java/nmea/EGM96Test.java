package nmea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The geoid separation sent in GGA */
public class EGM96Test {

	@Test
	void nodesAndInterpolation() throws Exception {
		EGM96 egm = new EGM96();
		// known EGM96 heights at grid nodes: the poles (last row too) and 0N 0E
		assertEquals(13.61, egm.getOffset(90, 0), 1e-9);
		assertEquals(13.61, egm.getOffset(90, 123.4), 1e-9);
		assertEquals(-29.53, egm.getOffset(-90, 0), 1e-9);
		assertEquals(17.16, egm.getOffset(0, 0), 1e-9);
		// columns run east: the geoid low south of India is about -107 m
		assertTrue(egm.getOffset(4.75, 78.75) < -100);
		assertEquals(egm.getOffset(46, 357.5), egm.getOffset(46, -2.5), 1e-9);
		// halfway between two nodes: their mean, also across the 0 degree meridian
		assertEquals((egm.getOffset(46, -2.5) + egm.getOffset(45.75, -2.5)) / 2, egm.getOffset(45.875, -2.5), 1e-9);
		assertEquals((egm.getOffset(10, 359.75) + egm.getOffset(10, 0)) / 2, egm.getOffset(10, -0.125), 1e-9);
	}
}
