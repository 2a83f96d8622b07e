package grib;

/** GRIB 1 product definition section */
public class Section1Data {
	public byte[] section = new byte[28];
}
