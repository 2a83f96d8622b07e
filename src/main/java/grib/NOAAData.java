package grib;

/** Names of one NOAA GFS cycle and of the cycle before it */
public class NOAAData {
	public String GFSDirectory;
	public String GFSFile;
	public String fileType;
	public String firstGFSDirectory;
	public String firstGFSFile;
	public String gribFileName;
	public String resolution;
}
