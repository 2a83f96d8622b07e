package geometry;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GeometryTest {

	/** Crossing segments give their meeting point; parallel ones, and lines meeting past a segment's end, a negative answer */
	@Test
	void segmentIntersection() {
		double[] p = new double[2];
		assertTrue(Geometry.findLineSegmentIntersection(0, 0, 4, 2, 0, 2, 4, 0, p) >= 0);
		assertArrayEquals(new double[] { 2, 1 }, p, 1e-9);
		assertTrue(Geometry.findLineSegmentIntersection(0, 0, 2, 2, 0, 1, 2, 3, p) < 0);
		assertTrue(Geometry.findLineSegmentIntersection(0, 0, 1, 1, 3, 0, 2, 1, p) < 0);
	}

	/** Point in polygon, also for a polygon across the date line */
	@Test
	void polygonContains() {
		PolyPoint square = new PolyPoint(false, 1000);
		square.addPoint(10, 10);
		square.addPoint(10, 20);
		square.addPoint(20, 20);
		square.addPoint(20, 10);
		assertTrue(square.contains(15, 15));
		assertFalse(square.contains(15, 25));
		assertFalse(square.contains(5, 15));

		PolyPoint pacific = new PolyPoint(true, 1000);
		pacific.addPoint(-10, 170);
		pacific.addPoint(-10, -170);
		pacific.addPoint(10, -170);
		pacific.addPoint(10, 170);
		assertTrue(pacific.contains(0, 175));
		assertTrue(pacific.contains(0, -175));
		assertTrue(pacific.contains(5, 179.999));
		assertFalse(pacific.contains(0, 0));
		assertFalse(pacific.contains(0, -160));
		assertFalse(pacific.contains(0, 160));
	}
}
