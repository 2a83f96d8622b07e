package autoPilot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;

/**
 * Static helpers: table interpolation, wind angle conversions, NMEA checksums, GRIB byte packing
 * and plane geometry on latitude and longitude. Angles are in radians unless a name says degrees.
 */
public class utils {

	/** Thrown when a table cannot give a value, for an empty table or a value that is not a number */
	public static class InterpolationException extends Exception {
		private static final long serialVersionUID = 1L;

		public InterpolationException(String message) {
			super(message);
		}
	}

	/**
	 * Bilinear interpolation of z[x][y] at (xv, yv). x and y rise with the index. Values outside
	 * the table take the nearest edge.
	 */
	public static double Interpolate(double[] x, double[] y, double[][] z, double xv, double yv) throws InterpolationException {
		if (x.length == 0 || y.length == 0 || Double.isNaN(xv) || Double.isNaN(yv)) {
			throw new InterpolationException("Cannot interpolate " + xv + "," + yv);
		}
		int i = lowerIndex(x, xv);
		int j = lowerIndex(y, yv);
		double fx = fraction(x, i, xv);
		double fy = fraction(y, j, yv);
		int i1 = Math.min(i + 1, x.length - 1);
		int j1 = Math.min(j + 1, y.length - 1);
		double z0 = z[i][j] + (z[i1][j] - z[i][j]) * fx;
		double z1 = z[i][j1] + (z[i1][j1] - z[i][j1]) * fx;
		return z0 + (z1 - z0) * fy;
	}

	/** Index of the node at or below v, kept inside the table */
	private static int lowerIndex(double[] a, double v) {
		int i = 0;
		while (i < a.length - 2 && v >= a[i + 1]) {
			i++;
		}
		return i;
	}

	/** Position of v between node i and i + 1, from 0 to 1 */
	private static double fraction(double[] a, int i, double v) {
		if (i + 1 >= a.length || a[i + 1] == a[i]) {
			return 0.0;
		}
		return Math.max(0.0, Math.min(1.0, (v - a[i]) / (a[i + 1] - a[i])));
	}

	/** Y at x over a rising X, taking the end values outside it */
	public static double InterpLinear(double[] X, double[] Y, double x) throws InterpolationException {
		if (X.length == 0 || Double.isNaN(x)) {
			throw new InterpolationException("Cannot interpolate " + x);
		}
		int i = lowerIndex(X, x);
		if (i + 1 >= X.length) {
			return Y[i];
		}
		return Y[i] + (Y[i + 1] - Y[i]) * fraction(X, i, x);
	}

	/**
	 * The Y values where the piecewise-linear X crosses x, in index order, at most three. X need
	 * not rise, as for boat speed along the TWA of a polar column.
	 */
	public static TWAtab InterpLinearMultiMode(double[] X, double[] Y, double x) {
		TWAtab tab = new TWAtab();
		for (int i = 0; i < X.length - 1 && tab.nval < 3; i++) {
			double lo = Math.min(X[i], X[i + 1]);
			double hi = Math.max(X[i], X[i + 1]);
			// The upper node belongs to the next segment, so a crossing at a node counts once; the
			// end of the last segment counts when that segment rises to it.
			if (x >= lo && x < hi || (i == X.length - 2 && x == X[i + 1] && X[i + 1] > X[i])) {
				tab.TWA[tab.nval] = Y[i] + (Y[i + 1] - Y[i]) * (x - X[i]) / (X[i + 1] - X[i]);
				tab.isFound[tab.nval] = true;
				tab.nval++;
			}
		}
		return tab;
	}

	/** TWA of a bearing in (-pi, pi]; negative when the wind is on the port side */
	public static double bearing2twa(double twd, double bearing) {
		double twa = (twd - bearing) % (2 * Math.PI);
		if (twa > Math.PI) {
			twa -= 2 * Math.PI;
		}
		if (twa <= -Math.PI) {
			twa += 2 * Math.PI;
		}
		return twa;
	}

	/** Bearing of a TWA in [0, 2pi) */
	public static double twa2Bearing(double twd, double twa) {
		double bearing = (twd - twa) % (2 * Math.PI);
		if (bearing < 0) {
			bearing += 2 * Math.PI;
		}
		return bearing;
	}

	/** Absolute difference of two bearings, from 0 to pi */
	public static double bearingDiffRadians(double a, double b) {
		return Math.abs(bearing2twa(a, b));
	}

	/** -1 for a negative value, else 1 */
	public static int sign(double x) {
		return x < 0 ? -1 : 1;
	}

	/** Index of the smallest of the first n values */
	public static int minVal(double[] a, int n) {
		int index = 0;
		for (int i = 1; i < n; i++) {
			if (a[i] < a[index]) {
				index = i;
			}
		}
		return index;
	}

	/** Efficiency regained over elapsedMs at boatSpeed knots, the rate of BoatPolar.perfLoss */
	public static double Recovery(double elapsedMs, double eff, double boatSpeed) {
		return 3 * (elapsedMs / 1000) / (20 * boatSpeed * eff * 100);
	}

	/** Speed made good along course when sailing bearing */
	public static double VMC(double speed, double bearing, double course) {
		return speed * Math.cos(bearingDiffRadians(bearing, course));
	}

	/** "*XX": the XOR of the characters as two upper-case hex digits */
	public static String NMEACheckSum(String s) {
		int sum = 0;
		for (int i = 0; i < s.length(); i++) {
			sum ^= s.charAt(i);
		}
		return String.format("*%02X", sum);
	}

	/** Apparent wind angle from boat speed, true wind speed (same unit) and TWA */
	public static double AWAFromTrue(double sog, double tws, double twa) {
		return Math.atan2(tws * Math.sin(twa), tws * Math.cos(twa) + sog);
	}

	/** Apparent wind speed from boat speed, true wind speed (same unit) and TWA */
	public static double AWSFromTrue(double sog, double tws, double twa) {
		return Math.sqrt(tws * tws + sog * sog + 2 * tws * sog * Math.cos(twa));
	}

	/** True when the directory exists or was made */
	public static boolean makeDir(String dir) {
		File f = new File(dir);
		return f.isDirectory() || f.mkdirs();
	}

	/** Downloads url into file; false, with a line in the window, on any failure */
	public static boolean urlToFile(String url, String file, int timeoutMs, Gui window) {
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			try (InputStream in = connection.getInputStream()) {
				Files.copy(in, new File(file).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException e) {
			window.addOutputLine("Could not download " + file + " because of " + e.toString());
			return false;
		}
	}

	public static void CopyFile(File in, File out) throws IOException {
		Files.copy(in.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Plays a sound from the class path; prints and carries on where no audio device exists */
	public static void playSound(String file) {
		try {
			Clip clip = AudioSystem.getClip();
			clip.open(AudioSystem.getAudioInputStream(utils.class.getResource("/" + file)));
			clip.start();
		} catch (Exception | LinkageError e) {
			System.out.println("Cannot play " + file + ": " + e);
		}
	}

	public static String millisectoDays(long ms) {
		long s = Math.abs(ms) / 1000;
		return (ms < 0 ? "-" : "") + String.format("%02dd %02dh %02dm %02ds", s / 86400, (s / 3600) % 24, (s / 60) % 60, s % 60);
	}

	/**
	 * Writes value into len bytes at pos, most significant first. A negative value is written as
	 * its magnitude with the top bit set, as GRIB 1 wants.
	 */
	public static void intToByte(int value, int pos, int len, byte[] b) {
		int magnitude = Math.abs(value);
		for (int i = len - 1; i >= 0; i--) {
			b[pos + i] = (byte) (magnitude & 0xFF);
			magnitude >>= 8;
		}
		if (value < 0) {
			b[pos] |= (byte) 0x80;
		}
	}

	/** IBM single-precision bytes: sign, excess-64 base-16 exponent, 24-bit fraction */
	public static byte[] byte4float(float f) {
		byte[] b = new byte[4];
		double value = Math.abs((double) f);
		if (value == 0) {
			return b;
		}
		int exponent = 64;
		while (value >= 1.0) {
			value /= 16.0;
			exponent++;
		}
		while (value < 0.0625) {
			value *= 16.0;
			exponent--;
		}
		int mantissa = (int) Math.round(value * (1 << 24));
		if (mantissa >= (1 << 24)) {
			mantissa >>= 4;
			exponent++;
		}
		b[0] = (byte) ((f < 0 ? 0x80 : 0) | exponent);
		intToByte(mantissa, 1, 3, b);
		return b;
	}

	/**
	 * Foot of the perpendicular from p3 to the line through p1 and p2, on a plane where a degree
	 * of longitude is shortened by the cosine of the latitude.
	 */
	public static GlobalCoordinates getPerpPoint(GlobalCoordinates p1, GlobalCoordinates p2, GlobalCoordinates p3) {
		double scale = Math.cos(Math.toRadians(p1.getLatitude()));
		double dx = (p2.getLongitude() - p1.getLongitude()) * scale;
		double dy = p2.getLatitude() - p1.getLatitude();
		double length2 = dx * dx + dy * dy;
		double t = length2 == 0 ? 0 : ((p3.getLongitude() - p1.getLongitude()) * scale * dx + (p3.getLatitude() - p1.getLatitude()) * dy) / length2;
		return new GlobalCoordinates(p1.getLatitude() + t * dy, p1.getLongitude() + t * dx / scale);
	}

	/** True when p lies between p1 and p2 */
	public static boolean isOnSegment(GlobalCoordinates p1, GlobalCoordinates p2, GlobalCoordinates p) {
		return Math.min(p1.getLatitude(), p2.getLatitude()) <= p.getLatitude() && p.getLatitude() <= Math.max(p1.getLatitude(), p2.getLatitude())
				&& Math.min(p1.getLongitude(), p2.getLongitude()) <= p.getLongitude() && p.getLongitude() <= Math.max(p1.getLongitude(), p2.getLongitude());
	}

	/** Metres between the two points */
	public static double perpDistance(GlobalCoordinates p3, GlobalCoordinates p4, Ellipsoid ellipsoid) {
		return distance.distFromGeo(p3.getLatitude(), p3.getLongitude(), p4.getLatitude(), p4.getLongitude(), ellipsoid);
	}
}
