package grib;

/** GRIB 1 binary data section scaling: decimal scale D, binary scale E, reference value R */
public class Section4Data {
	public int D;
	public int E;
	public float R;
	public float minVal;
	public float maxVal;
}
