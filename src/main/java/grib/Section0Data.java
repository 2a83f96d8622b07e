package grib;

/** GRIB 1 indicator section */
public class Section0Data {
	public byte[] section = new byte[8];
}
