package autoPilot;

import static org.junit.jupiter.api.Assertions.*;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.junit.jupiter.api.Test;

class distanceTest {

	/** A point found metres away along a bearing lies that far away and on that rhumb bearing */
	@Test
	void pointAtDistance() {
		GlobalCoordinates p = distance.geoFromDist(50, -4, 90, 20000, Ellipsoid.Sphere);
		assertEquals(20000, distance.distFrom(50, -4, p.getLatitude(), p.getLongitude()), 0.5);
		assertTrue(p.getLongitude() > -4);
		GlobalCoordinates q = distance.geoFromDist(-33, 151, 225, 185200, Ellipsoid.Sphere);
		assertEquals(185200, distance.distFrom(-33, 151, q.getLatitude(), q.getLongitude()), 0.5);
		assertEquals(225, distance.rhumBearing(-33, 151, q.getLatitude(), q.getLongitude()), 1);
	}

	/** The longitude difference is taken the short way across the date line */
	@Test
	void rhumBearingDateLine() {
		assertEquals(90, distance.rhumBearing(0, 179, 0, -179), 1e-6);
		assertEquals(270, distance.rhumBearing(0, -179, 0, 179), 1e-6);
		assertEquals(45, distance.rhumBearing(-0.5, 179.5, 0.5, -179.5), 0.1);
		assertEquals(0, distance.rhumBearing(10, 20, 11, 20), 1e-6);
	}
}
