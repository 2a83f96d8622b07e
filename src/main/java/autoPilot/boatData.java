/*
 * Runs a loop that publishes the latest server boat readings on each new server update. Each pass
 * copies position and name into public fields, fills the GUI labels through reportBoatStats,
 * overwrites a one-row CSV snapshot and, when logging is on, appends a row to a timestamped log.
 * After a pass it clears window.newServerTimeData and polls every 500 ms until something else sets
 * it true again. An interrupt during that wait flushes and closes the log and ends the thread. The
 * static file helpers wrap FileWriter calls and print I/O errors instead of throwing them.
 */
package autoPilot;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Meant to be run on its own thread, since run only returns when interrupted during the wait.
 */
public class boatData implements Runnable {

	Initialise init;
	Gui window;
	String boatURL;
	BoatPolar BP;
	public double lat;
	public double lon;
	public String boatName;
	private serverTime st;
	/**
	 * Holds the st.boat object as it was at construction; the log row reads through it, while the
	 * CSV row and reportBoatStats read st.boat afresh on each pass.
	 */
	private currentBoatInfo boat;

	/**
	 * Keeps references only; nothing is opened or started until run is called.
	 */
	public boatData(serverTime st, Initialise init, BoatPolar BP, Gui window) {
		this.init = init;
		this.window = window;
		this.BP = BP;
		this.st = st;
		this.boat = this.st.boat;
	}

	@Override
	public void run() {
		FileWriter FW, LFW;
		FW = null;
		LFW = null;
		String FileName;
		Date now = Calendar.getInstance().getTime();
		// Create a calendar object with today's date
		Calendar cal = new GregorianCalendar();
		cal.setTime(now);
		// Holds whether the previous pass saw a TWA of exactly 0; a log row is then skipped on the
		// following pass.
		boolean twa0 = false;
		DateFormat dfm = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		DateFormat dfs = new SimpleDateFormat("HH:mm:ss");

		if (init.logging) {// Create log file
			// The name is boat_log_, the race id, then year, two-digit month and day, the
			// Calendar.HOUR value and two-digit minute, each joined by underscores, ending in
			// .csv.
			FileName = "boat_log_" + init.race_id + "_" + String.format("%d_", cal.get(Calendar.YEAR))
					+ String.format("%02d_", (cal.get(Calendar.MONTH) + 1)) + String.format("%02d_", cal.get(Calendar.DATE))
					+ String.format("%d_", cal.get(Calendar.HOUR)) + String.format("%02d.csv", cal.get(Calendar.MINUTE));
			LFW = openFile(FileName);
			if (LFW != null)
				writeLine(LFW,
						"WP Name, Control, LAT, LON, TimeStamp, TWS, TWA, SOG,  COG, PL, Dist Lost, CMD, DTG, POSN, DBL, VMG+, VMG-, Max TWA, Max SPD");
		}
		while (true) {// Run a loop while recording data
			try {
				// FileWriter truncates, so reopening on every pass leaves the file holding only
				// the newest header and row.
				FW = new FileWriter(init.boatDataCSV);
			} catch (IOException e1) {
				window.addOutputLine("Could not open " + init.boatDataCSV + " for write. Will try again in "
						+ init.boatDataFrequency + " seconds.");
			}

			now = Calendar.getInstance().getTime();
			// The server timestamp is taken as milliseconds since the epoch and replaces the local
			// clock time in now.
			now.setTime((long) st.boat.serverTimeStamp);
			this.lon = st.boat.lon;
			this.lat = st.boat.lat;
			this.boatName = st.boat.boatName;
			try {
				reportBoatStats(st, now, BP, window);
			} catch (utils.InterpolationException e2) {
				e2.printStackTrace();
			}

			// The log row leads with the time only, then the waypoint control and the full
			// date-time, and is flushed at once so it survives a hard stop.
			if (LFW != null & init.logging & !twa0) {
				try {
					writeLine(LFW, dfs.format(now) + "," + window.wpControl + "," + boat.lat + "," + boat.lon + ","
							+ dfm.format(now) + "," + boat.tws + "," + boat.twa + "," + boat.sog + "," + boat.cog + ","
							+ boat.eff + "," + boat.dist_loss + "," + boat.last_cmd_type + "," + boat.dtg + ","
							+ boat.ranking + "," + boat.dbl + "," + BP.getMaxVMG(boat.tws, 1) + ","
							+ BP.getMaxVMG(boat.tws, 0) + "," + BP.getTwaMaxSPD(boat.tws) + "," + BP.getSPDMaxSPD(boat.tws));
				} catch (utils.InterpolationException e) {
					e.printStackTrace();
				}
				flushFile(LFW);
			}
			// Set after the log write, so a zero TWA reading is still logged but suppresses the
			// row on the next pass.
			if (boat.twa == 0) {
				twa0 = true;
			} else
				twa0 = false;

			if (FW != null) {
				try {
					FW.write("TimeStamp, TWS, TWA, SOG, LAT, LON, COG, PL, TWD \r\n");
					FW.write(dfm.format(now) + "," + st.boat.tws + "," + st.boat.twa + "," + st.boat.sog + "," + st.boat.lat
							+ "," + st.boat.lon + "," + st.boat.cog + "," + st.boat.eff + "," + st.twd + "\r\n");
				} catch (IOException e1) {
					window.addOutputLine("Could not write to " + init.boatDataCSV + ". Will try again in "
							+ init.boatDataFrequency + " seconds.");
				}

				try {
					FW.flush();
					// Closing each pass releases the file so other programs can read the snapshot
					// between updates.
					FW.close();
				} catch (IOException e) {
					window.addOutputLine("Could not close " + init.boatDataCSV);
					closeFile(FW);
				}
			}

			// Cleared before waiting so only an update that arrives after this pass ends the wait.
			window.newServerTimeData = false;
			while (!window.newServerTimeData) {

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					if (LFW != null) {
						flushFile(LFW);
						closeFile(LFW);
					}
					return;

				}

			}
		}
	}

	/**
	 * Angles arrive in radians and are shown in degrees, TWS is converted with BP.MS_TO_KTS, and
	 * eff is shown as a percentage, e.g. 0.97 becomes 97.000.
	 */
	public static void reportBoatStats(serverTime st, Date now, BoatPolar BP, Gui window) throws utils.InterpolationException {

		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		SimpleDateFormat dfl = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		window.date.setText(df.format(now));// Date
		window.lat.setText(String.format("%.6f", st.boat.lat));// LAT
		window.lon.setText(String.format("%.6f", st.boat.lon));// LON
		window.leg.setText(st.boat.current_leg);

		window.twa.setText(String.format("%.3f", Math.toDegrees(st.boat.twa)));// TWA
		window.twd.setText(String.format("%.3f", Math.toDegrees(st.boat.twd)));// TWD
		window.cog.setText(String.format("%.3f", Math.toDegrees(st.boat.cog)));// cog
		window.tws.setText(String.format("%.3f", st.boat.tws * BP.MS_TO_KTS));// tws
		window.sog.setText(String.format("%.3f", st.boat.sog));// sog

		window.pl.setText(String.format("%.3f", st.boat.eff * 100.0));// pl
		window.cmd.setText(st.boat.last_cmd_type);
		window.dtg.setText(String.format("%.3f", st.boat.dtg));// dtg
		window.pos.setText(st.boat.ranking);// pos
		window.dbl.setText(String.format("%.3f", st.boat.dbl));// dbl
		window.vmgu.setText(String.format("%.3f", BP.getMaxVMG(st.boat.tws, 1)));
		window.vmgd.setText(String.format("%.3f", BP.getMaxVMG(st.boat.tws, 0)));
		window.maxtwa.setText(String.format("%.3f", BP.getTwaMaxSPD(st.boat.tws)));
		window.maxspd.setText(String.format("%.3f", BP.getSPDMaxSPD(st.boat.tws)));
		window.raceStart.setText(st.start_time);
		long offset;
		// One offset, taken at the race start instant, is added to both the race start and the
		// GRIB update time.
		offset = AutoPilot.local.getOffset(st.raceStartTime);
		window.raceStartLocal.setText(dfl.format(st.raceStartTime + offset));
		window.gribUpdateTime.setText(dfl.format(st.gribUpdateTime + offset));
	}

	public static void writeLine(FileWriter FW, String LineContent) {
		try {
			FW.write(LineContent + "\r\n");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns null rather than throwing when the file cannot be created, so callers must check for
	 * null.
	 */
	public static FileWriter openFile(String FN) {
		FileWriter FW = null;
		try {
			FW = new FileWriter(FN);
		} catch (IOException e) {
			System.out.println("Cannot Open File " + FN);
			e.printStackTrace();
			FW = null;
		}
		return FW;
	}

	public static void flushFile(FileWriter FW) {
		try {
			FW.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void closeFile(FileWriter FW) {
		try {
			FW.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the same kind of timestamped name as run but with a .txt ending, and a debug_ prefix
	 * when debug is true.
	 */
	public static FileWriter createLogFile(Initialise init, Boolean debug) {
		FileWriter FW;

		Date now = Calendar.getInstance().getTime();
		// Create a calendar object with today's date
		Calendar cal = new GregorianCalendar();
		cal.setTime(now);
		String prefix;
		if (debug)
			prefix = "debug_";
		else
			prefix = "boat_log_";
		String FileName = prefix + init.race_id + "_" + String.format("%d_", cal.get(Calendar.YEAR))
				+ String.format("%02d_", (cal.get(Calendar.MONTH) + 1)) + String.format("%02d_", cal.get(Calendar.DATE))
				+ String.format("%d_", cal.get(Calendar.HOUR)) + String.format("%02d.txt", cal.get(Calendar.MINUTE));
		FW = openFile(FileName);
		if (FW != null)
			writeLine(FW,
					"TimeStamp, TWS, TWA, SOG, LON, LAT, COG, PL, Dist Lost, CMD, DTG, POSN, DBL, VMG+, VMG-, Max TWA, Max SPD");
		return FW;
	}
}
