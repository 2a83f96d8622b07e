/*
 * Writes GRIB files from two wind forecasts through WriteGribFile.GribFileCreate, then reads the
 * bytes back by hand to check their layout. The first test builds a 3 by 2 grid whose U and V
 * arrays are indexed [lon][lat]. For each forecast it expects a U record followed by a V record,
 * and it decodes each packed value to compare it with the input. The second test writes to
 * /dev/full, where writes fail, and checks the messages left in the Gui output area.
 */
package grib;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.Test;

import autoPilot.Gui;

class WriteGribFileTest {

	/**
	 * Reads a big-endian unsigned integer of len bytes starting at pos. The & 0xFF stops Java's
	 * signed bytes from sign-extending, so {0x01, 0x02} gives 258. A len of up to 3 always gives a
	 * non-negative result.
	 */
	static int uint(byte[] b, int pos, int len) {
		int v = 0;
		for (int i = 0; i < len; i++) {
			v = v << 8 | b[pos + i] & 0xFF;
		}
		return v;
	}

	/** Each GribData gives a U and a V record, framed GRIB ... 7777 with its length in section 0, values unpacked back */
	@Test
	void gribFileCreate() throws Exception {
		GribHeader gh = new GribHeader();
		gh.issue_time = "2026/03/01 06:00:00";
		gh.lat_min = 40;
		gh.lat_max = 41;
		gh.lon_min = 5;
		gh.lon_max = 7;
		gh.lat_increment = gh.lon_increment = 1;
		gh.lat_n_points = 2;
		gh.lon_n_points = 3;
		Date issue = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(gh.issue_time);
		ArrayList<GribData> griblist = new ArrayList<>();
		for (int f = 0; f < 2; f++) {
			GribData gd = new GribData();
			gd.U = new double[][] { { -5, 2 }, { 0, 7.5 }, { 3.25, 10 + f } };
			gd.V = new double[][] { { 1, 1.5 }, { -2, 4 }, { 0.5, -3 - f } };
			gd.min_val = new double[] { -5, -3 - f };
			gd.max_val = new double[] { 10 + f, 4 };
			gd.grib_time = new Date(issue.getTime() + f * 6 * 3600000L);
			griblist.add(gd);
		}
		WriteGribFile.GribFileCreate("test.grb", griblist, gh, new Gui(true));

		byte[] b = Files.readAllBytes(Path.of("test.grb"));
		int pos = 0;
		for (int r = 0; r < 4; r++) {
			// Section 0 is 8 bytes: "GRIB", a 3-byte total record length and the edition byte,
			// which must be 1.
			int length = uint(b, pos + 4, 3);
			assertEquals("GRIB", new String(b, pos, 4, "US-ASCII"));
			assertEquals("7777", new String(b, pos + length - 4, 4, "US-ASCII"));
			assertEquals(1, b[pos + 7]);
			// Section 1 starts at pos + 8. That makes pos + 16 its parameter octet (33 for U, 34
			// for V in GRIB 1) and pos + 27 its forecast hour: 0 for the first forecast, 6 for the
			// second.
			assertEquals(r % 2 == 0 ? 33 : 34, b[pos + 16]);
			assertEquals(r / 2 * 6, b[pos + 27]);
			// Section 2 starts at pos + 36. These two counts are the points along a parallel (3
			// longitudes), then the points along a meridian (2 latitudes).
			assertEquals(3, uint(b, pos + 42, 2));
			assertEquals(2, uint(b, pos + 44, 2));
			// section 4: binary scale E (sign and magnitude), reference R (IBM float), 16-bit values
			int s4 = pos + 8 + 28 + 32;
			int e = uint(b, s4 + 4, 2);
			e = (e & 0x8000) != 0 ? -(e & 0x7FFF) : e;
			// IBM single float: a sign bit, a 7-bit base-16 exponent biased by 64, and a 24-bit
			// fraction divided by 2^24.
			double ref = (uint(b, s4 + 7, 3) / (double) (1 << 24)) * Math.pow(16, (b[s4 + 6] & 0x7F) - 64) * (b[s4 + 6] < 0 ? -1 : 1);
			assertEquals(16, b[s4 + 10]);
			double[][] values = r % 2 == 0 ? griblist.get(r / 2).U : griblist.get(r / 2).V;
			for (int j = 0; j < 2; j++) {
				for (int i = 0; i < 3; i++) {
					// Values are packed with longitude varying fastest, so the index is j * 3 + i.
					// Dividing by 100 means the writer stores hundredths, and the 0.001 tolerance
					// absorbs rounding.
					double v = (ref + uint(b, s4 + 11 + 2 * (j * 3 + i), 2) * Math.pow(2, e)) / 100;
					assertEquals(values[i][j], v, 0.001, "record " + r + " value " + i + "," + j);
				}
			}
			pos += length;
		}
		// Each of the four records is 96 bytes, and the file holds nothing after the fourth.
		assertEquals(4 * 96, pos);
		assertEquals(pos, b.length);
	}

	/** A full disk stops the file at the first record and the window tells of it */
	@Test
	void fullDiskIsReported() {
		GribHeader gh = new GribHeader();
		gh.issue_time = "2026/03/01 06:00:00";
		gh.lat_n_points = gh.lon_n_points = 1;
		ArrayList<GribData> griblist = new ArrayList<>();
		for (int f = 0; f < 2; f++) {
			GribData gd = new GribData();
			gd.U = gd.V = new double[][] { { 1 } };
			gd.min_val = new double[] { 0, 0 };
			gd.max_val = new double[] { 2, 2 };
			gd.grib_time = new Date();
			griblist.add(gd);
		}
		Gui window = new Gui(true);
		WriteGribFile.GribFileCreate("/dev/full", griblist, gh, window);
		window.dispose();
		assertEquals("Writing grib : 0 of : 2\nCould not write grib file /dev/full\n", window.outputArea.getText());
	}
}
