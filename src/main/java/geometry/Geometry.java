package geometry;

/**
 * Plane geometry on pairs of coordinates.
 */
public class Geometry {

	/**
	 * Where segment (x0,y0)-(x1,y1) meets segment (x2,y2)-(x3,y3). Returns -1 for parallel
	 * segments, -2 when the lines cross outside a segment, else 1 with the point written into p.
	 */
	public static int findLineSegmentIntersection(double x0, double y0, double x1, double y1,
			double x2, double y2, double x3, double y3, double[] p) {
		double d = (x1 - x0) * (y3 - y2) - (y1 - y0) * (x3 - x2);
		if (d == 0) {
			return -1;
		}
		double s = ((x2 - x0) * (y3 - y2) - (y2 - y0) * (x3 - x2)) / d;
		double t = ((x2 - x0) * (y1 - y0) - (y2 - y0) * (x1 - x0)) / d;
		if (!isBetween(0, 1, s) || !isBetween(0, 1, t)) {
			return -2;
		}
		p[0] = x0 + s * (x1 - x0);
		p[1] = y0 + s * (y1 - y0);
		return 1;
	}

	/** True when x lies between a and b, ends included, in either order */
	public static boolean isBetween(double a, double b, double x) {
		return Math.min(a, b) <= x && x <= Math.max(a, b);
	}
}
