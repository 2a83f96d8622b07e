package grib;

/** Wind at one point and time: twd in radians (the direction the wind comes from), tws in m/s */
public class GribValues {
	public double twd;
	public double tws;
}
