package grib;

import java.util.Date;

/**
 * One weather frame. U and V (m/s) are indexed [lon][lat]; index 0 of min_val and max_val is U,
 * index 1 is V.
 */
public class GribData {
	public double[][] U;
	public double[][] V;
	public double[] min_val = new double[2];
	public double[] max_val = new double[2];
	public Date grib_time;
}
