package autoPilot;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GlobalCoordinates;

/**
 * Distances in metres and bearings in degrees between latitude/longitude points.
 */
public class distance {

	public static final double KTS_TO_MS = 1852.0 / 3600.0;
	public static final double NM_TO_KM = 1.852;

	private static final GeodeticCalculator calculator = new GeodeticCalculator();

	public static double getKTS_TO_MS() {
		return KTS_TO_MS;
	}

	/** Metres between two points on the sphere */
	public static double distFrom(double lat1, double lon1, double lat2, double lon2) {
		return distFromGeo(lat1, lon1, lat2, lon2, Ellipsoid.Sphere);
	}

	public static double distFromGeo(double lat1, double lon1, double lat2, double lon2, Ellipsoid ellipsoid) {
		return calculator.calculateGeodeticCurve(ellipsoid, new GlobalCoordinates(lat1, lon1),
				new GlobalCoordinates(lat2, lon2)).getEllipsoidalDistance();
	}

	/** Rhumb line bearing on the sphere, in degrees from 0 to 360 */
	public static double rhumBearing(double lat1, double lon1, double lat2, double lon2) {
		return rhumBearing(lat1, lon1, lat2, lon2, true, Ellipsoid.Sphere);
	}

	/**
	 * Bearing in degrees from 0 to 360: the rhumb line when rhumb is set, else the start of the
	 * geodesic. The longitude difference is taken the short way, across the date line if need be.
	 */
	public static double rhumBearing(double lat1, double lon1, double lat2, double lon2, boolean rhumb, Ellipsoid ellipsoid) {
		if (!rhumb) {
			return calculator.calculateGeodeticCurve(ellipsoid, new GlobalCoordinates(lat1, lon1),
					new GlobalCoordinates(lat2, lon2)).getAzimuth();
		}
		double dLon = Math.toRadians(lon2 - lon1);
		if (Math.abs(dLon) > Math.PI) {
			dLon = dLon > 0 ? dLon - 2 * Math.PI : dLon + 2 * Math.PI;
		}
		double e = Math.sqrt(1 - Math.pow(ellipsoid.getSemiMinorAxis() / ellipsoid.getSemiMajorAxis(), 2));
		double dPsi = isometric(Math.toRadians(lat2), e) - isometric(Math.toRadians(lat1), e);
		return (Math.toDegrees(Math.atan2(dLon, dPsi)) + 360.0) % 360.0;
	}

	/** Isometric latitude for eccentricity e */
	private static double isometric(double lat, double e) {
		double esin = e * Math.sin(lat);
		return Math.log(Math.tan(Math.PI / 4 + lat / 2) * Math.pow((1 - esin) / (1 + esin), e / 2));
	}

	/** The point metres away along bearingDeg */
	public static GlobalCoordinates geoFromDist(double lat, double lon, double bearingDeg, double metres, Ellipsoid ellipsoid) {
		return calculator.calculateEndingGlobalCoordinates(ellipsoid, new GlobalCoordinates(lat, lon), bearingDeg, metres);
	}

	public static waypoints geoFromDistWaypoints(double lat, double lon, double bearingDeg, double metres, Ellipsoid ellipsoid) {
		GlobalCoordinates dest = geoFromDist(lat, lon, bearingDeg, metres, ellipsoid);
		waypoints wp = new waypoints();
		wp.lat = dest.getLatitude();
		wp.lon = dest.getLongitude();
		return wp;
	}
}
