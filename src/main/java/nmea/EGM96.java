package nmea;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;

/**
 * The EGM96 geoid: the height of the geoid above the WGS84 ellipsoid, from the 15 minute grid
 * WW15MGH.DAC (721 rows from 90N to 90S, 1440 columns from 0E eastwards, big-endian 16-bit
 * centimetres), kept gzip-compressed on the class path.
 */
public class EGM96 {

	private static final int ROWS = 721;
	private static final int COLUMNS = 1440;
	private final short[] grid = new short[ROWS * COLUMNS];

	public EGM96() throws IOException, URISyntaxException {
		InputStream in = EGM96.class.getResourceAsStream("/WW15MGH.DAC.gz");
		if (in == null) {
			throw new IOException("WW15MGH.DAC.gz is not on the class path");
		}
		try (DataInputStream data = new DataInputStream(new GZIPInputStream(in))) {
			for (int i = 0; i < grid.length; i++) {
				grid[i] = data.readShort();
			}
		}
	}

	/** Geoid height in metres at a point, interpolated between the four nodes around it */
	public double getOffset(double lat, double lon) {
		double row = (90.0 - lat) * 4.0;
		double column = (((lon % 360.0) + 360.0) % 360.0) * 4.0;
		int r = Math.min((int) row, ROWS - 2);
		int c = (int) column;
		double fr = row - r;
		double fc = column - c;
		int c1 = (c + 1) % COLUMNS;
		double top = node(r, c) * (1 - fc) + node(r, c1) * fc;
		double bottom = node(r + 1, c) * (1 - fc) + node(r + 1, c1) * fc;
		return (top * (1 - fr) + bottom * fr) / 100.0;
	}

	private double node(int row, int column) {
		return grid[row * COLUMNS + column];
	}
}
