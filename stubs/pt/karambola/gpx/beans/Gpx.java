/*
 * Stand-in for the GPX reader pt.karambola.gpx, which no registry serves: only what
 * waypoints.loadGPX calls. The waypoints of one GPX file.
 */
package pt.karambola.gpx.beans;

import java.util.ArrayList;
import java.util.List;

public class Gpx {

	private final List<Point> points = new ArrayList<>();

	public List<Point> getPoints() {
		return points;
	}
}
