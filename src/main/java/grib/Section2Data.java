package grib;

/** GRIB 1 grid description section, with the number of points along a parallel (Ni) and a meridian (Nj) */
public class Section2Data {
	public byte[] section = new byte[32];
	public int Ni;
	public int Nj;
}
