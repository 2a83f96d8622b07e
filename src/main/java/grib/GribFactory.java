/*
 * Loads the race weather as XML from weatherURL with the login token and answers wind lookups from
 * it. load parses the header and every frame into new objects and only then replaces gh and
 * griblist, so a failed read leaves the old weather in place. getGribValues calls load once
 * nextDate has passed, waits while any load runs, then picks the two frames around the requested
 * time and blends bilinear grid values between them. The loading flag is the only coordination
 * with lookups, which take no lock.
 */
package grib;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.SOLConnection;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The race weather from the server: a grid (gh) and frames of wind components (griblist), read
 * again once the next issue is due. Values are interpolated bilinearly in space and linearly in
 * time.
 */
public class GribFactory {

	/** Thrown for a time outside the frames */
	public static class GribDateException extends Exception {
		private static final long serialVersionUID = 1L;

		public GribDateException(String message) {
			super(message);
		}
	}

	public GribHeader gh;
	public ArrayList<GribData> griblist = new ArrayList<GribData>();
	/** Time of the next weather issue, epoch ms */
	public long nextDate;
	/** True when the grid runs past 180 degrees east */
	public boolean dateLine;

	private final String weatherURL;
	private final Initialise init;
	private final Gui window;
	/**
	 * Read without the lock by getGribValues, which sleeps in a loop on it; volatile so the change
	 * made inside load is seen there.
	 */
	private volatile boolean loading = false;

	public GribFactory(String weatherURL, Initialise init, Gui window) {
		this.weatherURL = weatherURL;
		this.init = init;
		this.window = window;
	}

	/** Reads the weather document; false, keeping the old weather, when it cannot be read */
	public synchronized boolean load() {
		loading = true;
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Document doc = SOLConnection.readXML(weatherURL + "?token=" + init.token);
			GribHeader header = new GribHeader();
			header.issue_time = SOLConnection.getElements(doc, "issue_time");
			header.lat_min = Double.parseDouble(SOLConnection.getElements(doc, "lat_min"));
			header.lat_max = Double.parseDouble(SOLConnection.getElements(doc, "lat_max"));
			header.lon_min = Double.parseDouble(SOLConnection.getElements(doc, "lon_min"));
			header.lon_max = Double.parseDouble(SOLConnection.getElements(doc, "lon_max"));
			header.lat_increment = Double.parseDouble(SOLConnection.getElements(doc, "lat_increment"));
			header.lon_increment = Double.parseDouble(SOLConnection.getElements(doc, "lon_increment"));
			header.lat_n_points = Integer.parseInt(SOLConnection.getElements(doc, "lat_n_points"));
			header.lon_n_points = Integer.parseInt(SOLConnection.getElements(doc, "lon_n_points"));
			ArrayList<GribData> frames = new ArrayList<GribData>();
			NodeList xml = doc.getElementsByTagName("frame");
			for (int k = 0; k < xml.getLength(); k++) {
				Element frame = (Element) xml.item(k);
				GribData gd = new GribData();
				gd.grib_time = df.parse(frame.getAttribute("time"));
				gd.U = readGrid(frame, "U", header, gd, 0);
				gd.V = readGrid(frame, "V", header, gd, 1);
				frames.add(gd);
			}
			nextDate = df.parse(SOLConnection.getElements(doc, "next_update")).getTime();
			gh = header;
			griblist = frames;
			dateLine = gh.lon_max > 180;
			window.addOutputLine("Weather issued " + gh.issue_time + " loaded with " + griblist.size() + " frames");
			return true;
		} catch (IOException | ParserConfigurationException | SAXException | ParseException | RuntimeException e) {
			window.addOutputLine("Could not load the weather: " + e.toString());
			// Try again a minute later rather than on every lookup.
			nextDate = System.currentTimeMillis() + 60000;
			return false;
		} finally {
			// Cleared on success and failure alike; otherwise every lookup would stay in its wait
			// loop forever.
			loading = false;
		}
	}

	/** The grid of one component: rows by latitude, values by longitude, into [lon][lat] */
	private static double[][] readGrid(Element frame, String tag, GribHeader header, GribData gd, int component) {
		// The text holds rows split by ';', one per latitude, each with numbers split by
		// whitespace, one per longitude, and value i of row j lands at grid[i][j]: "1 2;3 4" on a
		// 2 by 2 grid gives grid[1][0] = 2 and grid[0][1] = 3. Extra rows or values are ignored;
		// min and max start at opposite extremes so the first value sets both.
		double[][] grid = new double[header.lon_n_points][header.lat_n_points];
		gd.min_val[component] = Double.MAX_VALUE;
		gd.max_val[component] = -Double.MAX_VALUE;
		String[] rows = frame.getElementsByTagName(tag).item(0).getTextContent().split(";");
		for (int j = 0; j < header.lat_n_points; j++) {
			String[] values = rows[j].trim().split("\\s+");
			for (int i = 0; i < header.lon_n_points; i++) {
				grid[i][j] = Double.parseDouble(values[i]);
				gd.min_val[component] = Math.min(gd.min_val[component], grid[i][j]);
				gd.max_val[component] = Math.max(gd.max_val[component], grid[i][j]);
			}
		}
		return grid;
	}

	public GribValues getGribValues(Date time, double lon, double lat) throws GribDateException, InterruptedException {
		return getGribValues(time.getTime(), lon, lat);
	}

	/** The wind at a place and time (epoch ms) */
	public GribValues getGribValues(long time, double lon, double lat) throws GribDateException, InterruptedException {
		if (System.currentTimeMillis() > nextDate && !loading) {
			load();
		}
		while (loading) {
			Thread.sleep(100);
		}
		// A local reference, so a reload that replaces griblist during the lookup cannot mix
		// frames of two issues.
		ArrayList<GribData> frames = griblist;
		int k = 0;
		// Advances k while time lies past frame k+1, stopping at size - 2 so k + 1 stays a valid
		// index: with frames at 0 h, 3 h and 6 h, a time of 4 h gives k = 1 and f = 1/3, while
		// exactly 3 h stays at k = 0 with f = 1.
		while (k < frames.size() - 2 && time > frames.get(k + 1).grib_time.getTime()) {
			k++;
		}
		// Checked after the scan, which does nothing with fewer than two frames; times equal to
		// the first or last frame are accepted.
		if (frames.size() < 2 || time < frames.get(0).grib_time.getTime() || time > frames.get(frames.size() - 1).grib_time.getTime()) {
			throw new GribDateException("No weather for " + new Date(time));
		}
		long t0 = frames.get(k).grib_time.getTime();
		long t1 = frames.get(k + 1).grib_time.getTime();
		double f = (double) (time - t0) / (t1 - t0);
		double u = (1 - f) * atPoint(frames.get(k).U, lon, lat) + f * atPoint(frames.get(k + 1).U, lon, lat);
		double v = (1 - f) * atPoint(frames.get(k).V, lon, lat) + f * atPoint(frames.get(k + 1).V, lon, lat);
		GribValues gv = new GribValues();
		gv.tws = Math.hypot(u, v);
		// With U as the eastward and V as the northward component, atan2(-u, -v) is the compass
		// bearing the wind comes from, moved into [0, 2 pi): u = 5, v = 0 gives 3 pi / 2, a west
		// wind.
		gv.twd = (Math.atan2(-u, -v) + 2 * Math.PI) % (2 * Math.PI);
		return gv;
	}

	/** Bilinear value of grid at a point, taking the edge outside the grid */
	private double atPoint(double[][] grid, double lon, double lat) {
		// Fractional grid positions, clamped so any point outside takes the nearest edge value;
		// lon_min -10 and lon_increment 0.5 put longitude -8.3 at x = 3.4.
		double x = Math.max(0, Math.min(gh.lon_n_points - 1, (lon - gh.lon_min) / gh.lon_increment));
		double y = Math.max(0, Math.min(gh.lat_n_points - 1, (lat - gh.lat_min) / gh.lat_increment));
		// Capping the cell at n - 2 keeps i + 1 and j + 1 in range; at the far edge x = n - 1
		// gives i = n - 2 and fx = 1, the last column. Each axis needs at least two points.
		int i = Math.min((int) x, gh.lon_n_points - 2);
		int j = Math.min((int) y, gh.lat_n_points - 2);
		double fx = x - i;
		double fy = y - j;
		return (1 - fx) * (1 - fy) * grid[i][j] + fx * (1 - fy) * grid[i + 1][j] + (1 - fx) * fy * grid[i][j + 1] + fx * fy * grid[i + 1][j + 1];
	}
}
