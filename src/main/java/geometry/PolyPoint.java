package geometry;

import java.awt.Polygon;

/**
 * A polygon of latitude/longitude points, held as integers scaled by precision. With dateLine set,
 * negative longitudes are moved past 180 so that a polygon across the date line stays whole.
 */
public class PolyPoint {

	private final boolean dateLine;
	private final double precision;
	private final Polygon polygon = new Polygon();

	public PolyPoint(boolean dateLine, double precision) {
		this.dateLine = dateLine;
		this.precision = precision;
	}

	public void addPoint(double lat, double lon) {
		polygon.addPoint((int) Math.round(shift(lon) * precision), (int) Math.round(lat * precision));
	}

	public boolean contains(double lat, double lon) {
		return polygon.contains(shift(lon) * precision, lat * precision);
	}

	private double shift(double lon) {
		return dateLine && lon < 0 ? lon + 360 : lon;
	}
}
