package grib;

/** The grid of a weather issue. Angles in degrees, issue_time as yyyy/MM/dd HH:mm:ss */
public class GribHeader {
	public String issue_time;
	public double lat_min;
	public double lat_max;
	public double lon_min;
	public double lon_max;
	public double lat_increment;
	public double lon_increment;
	public int lat_n_points;
	public int lon_n_points;
}
