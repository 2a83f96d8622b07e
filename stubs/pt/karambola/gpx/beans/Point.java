/*
 * Stand-in for the GPX reader pt.karambola.gpx, which no registry serves: only what
 * waypoints.loadGPX calls. One waypoint (<wpt>) of a GPX file.
 */
package pt.karambola.gpx.beans;

public class Point {

	private final Double latitude;
	private final Double longitude;
	private final String name;

	public Point(Double latitude, Double longitude, String name) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}
}
