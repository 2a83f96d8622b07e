package autoPilot;

import courseTime.AISBoatChooser;
import courseTime.TimedRaceCheck;
import courseTime.makeVMGWaypoints;
import courseTime.whichEnd;

import grib.GribFactory;
import grib.GribHeader;
import grib.NOAAGrib;
import grib.WriteGribFile;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.TimeZone;

import org.w3c.dom.Document;

/**
 * The start of the program and its command loop. The race is set up in a thread of its own, so
 * that the window keeps answering while the server is asked; the commands run in the loop, but
 * for the autopilot runs, which get a thread each.
 */
public class AutoPilot {

	/** The address of the race server, from -DsolURL=... */
	public static String solURL = System.getProperty("solURL", "");
	/** The local time zone, taken before NOAAGrib changes the default zone */
	public static TimeZone local = TimeZone.getDefault();

	Initialise init;
	Gui window;
	Document raceInfo;
	BoatPolar BP;
	GribFactory gf;
	serverTime st;
	Thread setup, serverThread, boatDataThread, chooserThread, NOAAThread, run;
	/** The last route made by a command */
	makeVMGWaypoints MVg;
	SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	AutoPilot(Initialise init, Gui window) {
		this.init = init;
		this.window = window;
	}

	public static void main(String[] args) {
		Gui window = new Gui(true);
		Initialise init = new Initialise(args, window, true, true);
		Collection<Race> races = new SOLConnection().getRaces();
		window.setRaces(races);
		brP.pauseGUIparam(init, races, window);
		AutoPilot ap = new AutoPilot(init, window);
		ap.startRace();
		while (true) {
			String cmd = brP.pauseGUI(window);
			ap.command(cmd);
			brP.resetGUIBoolean(window);
		}
	}

	/** Hoists the flags on the boat */
	public static void hoistMaydayFlag(Initialise init, currentBoatInfo boat, int[] flags) throws IOException {
		StringBuilder list = new StringBuilder();
		for (int flag : flags) {
			list.append(list.length() > 0 ? "," : "").append(flag);
		}
		DCFactory.post("/webclient/flag/post/", init.token, "flags=" + list);
	}

	/** Stops the workers of the race, if any, and sets the race up again */
	void startRace() {
		stop(run);
		stop(setup);
		stop(NOAAThread);
		stopServerTime();
		stop(chooserThread);
		setup = new Thread(() -> {
			try {
				setupRace();
			} catch (InterruptedException e) {
				window.addOutputLine("Race set up stopped");
			} catch (utils.InterpolationException e) {
				window.addOutputLine("Could not load the polar: " + e.getMessage());
			}
		});
		setup.start();
	}

	/** Sets the race up: token, race, polar, weather, tiles, GRIB file and workers */
	void setupRace() throws InterruptedException, utils.InterpolationException {
		serverTime.getNewToken(init, window);
		SOLConnection SOL = new SOLConnection();
		raceInfo = SOL.getRaceInfo(init, window);
		if (raceInfo == null) {
			return;
		}
		window.addOutputLine("Race " + SOLConnection.getElements(raceInfo, "name"));
		BP = new BoatPolar();
		BP.loadPolar(raceInfo, SOL.getNumElements(raceInfo, "twa_splined"), SOL.getNumElements(raceInfo, "tws_splined"), window);
		gf = new GribFactory(SOL.getWeatherURL(raceInfo), init, window);
		window.gotWeather = gf.load();
		GribHeader box = raceBox();
		SOL.getRaceTiles(raceInfo, (int) Math.floor(box.lon_min), (int) Math.ceil(box.lon_max), (int) Math.floor(box.lat_min),
				(int) Math.ceil(box.lat_max), window);
		writeGrib();
		startServerTime(SOL.getBoatURL(raceInfo), SOLConnection.getElements(raceInfo, "start_time"));
		startChooser();
		if (init.useNOAAServer) {
			NOAAThread = new Thread(new NOAAGrib(init, box, false, window));
			NOAAThread.start();
		}
	}

	/** The race box of the race info */
	GribHeader raceBox() {
		GribHeader gh = new GribHeader();
		gh.lat_min = Double.parseDouble(SOLConnection.getElements(raceInfo, "minlat"));
		gh.lat_max = Double.parseDouble(SOLConnection.getElements(raceInfo, "maxlat"));
		gh.lon_min = Double.parseDouble(SOLConnection.getElements(raceInfo, "minlon"));
		gh.lon_max = Double.parseDouble(SOLConnection.getElements(raceInfo, "maxlon"));
		return gh;
	}

	/** Writes the race weather as a GRIB 1 file under grib/ when autoGribLoad is set */
	void writeGrib() {
		if (init.autoGribLoad && window.gotWeather && utils.makeDir("grib")) {
			WriteGribFile.GribFileCreate("grib/race_" + init.race_id + ".grb", gf.griblist, gf.gh, window);
		}
	}

	/** Starts serverTime and, once it has the boat, the boat data worker */
	void startServerTime(String boatURL, String start_time) throws InterruptedException {
		st = new serverTime(boatURL, init, raceInfo, start_time, gf, BP, 10000, window);
		serverThread = new Thread(st);
		serverThread.start();
		while (st.boat == null) {
			Thread.sleep(500);
		}
		startBoatData();
	}

	void startChooser() {
		stop(chooserThread);
		chooserThread = new Thread(new AISBoatChooser(init, window));
		chooserThread.start();
	}

	void startBoatData() {
		stop(boatDataThread);
		if (init.boatData) {
			boatDataThread = new Thread(new boatData(st, init, BP, window));
			boatDataThread.start();
		}
	}

	void stopServerTime() {
		stop(boatDataThread);
		if (st != null) {
			stop(serverThread);
			stop(st.NMEA);
			stop(st.AIS);
		}
	}

	static void stop(Thread thread) {
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Runs one command of the window or the input field; the text before the first comma selects it */
	void command(String cmd) {
		String[] parts = cmd.trim().split(",");
		String name = parts[0].toUpperCase();
		String arg = parts.length > 1 ? parts[1].trim().toUpperCase() : "";
		try {
			if (name.matches("NP2|NS|RP")) {
				settings();
				return;
			}
			if (st == null || st.boat == null) {
				window.addOutputLine("Command " + cmd + ": the race is not loaded yet");
				return;
			}
			switch (name) {
			case "DL": sendDCs(); break;
			case "DR": refreshDCs(); break;
			case "DD": deleteDCs(); break;
			case "TS": snapShot(); break;
			case "CDC": checkDCs(false, false); break;
			case "CDCPL": checkDCs(true, false); break;
			case "CDCPLS": checkDCs(true, true); break;
			case "SF": courseFiles(); break;
			case "WC": printRoute(route(false, true)); break;
			case "VC": printRoute(route(true, true)); break;
			case "VPC": printRoute(route(true, false)); break;
			case "WWP": writeRoute(route(false, true)); break;
			case "VWP": writeRoute(route(true, true)); break;
			case "WP2DC": convertVMGtoDC(); break;
			case "WPCVMC": bestVMC(); break;
			case "VTR": timedRace(arg); break;
			case "WE": finishEnd(arg); break;
			case "WP": startRun(false, false); break;
			case "VP": startRun(true, false); break;
			case "VTRR": startRun(true, true); break;
			default: window.addOutputLine("Unknown command " + cmd);
			}
		} catch (Exception e) {
			window.addOutputLine("Command " + cmd + " failed: " + e.toString());
			e.printStackTrace();
		}
	}

	/** NP2, NS, RP: the settings, then the restarts that brP asked for */
	void settings() throws InterruptedException {
		brP.guiParamChange(init, window);
		if (window.newToken) {
			startRace();
			return;
		}
		if (st == null) {
			return;
		}
		if (window.newDataServer) {
			stopServerTime();
			startServerTime(st.boatURL, st.start_time);
		} else if (window.newBoatData) {
			startBoatData();
		}
		if (window.newBoatChooser) {
			startChooser();
		}
		if (window.newWeatherServer | window.newAutoGribLoad) {
			window.gotWeather = gf.load();
			writeGrib();
		}
	}

	/** DL: posts the DCs of the tab the server lacks; with useDCManager deletes the server DCs the tab lacks */
	void sendDCs() throws IOException, InterruptedException {
		DCSet tab = DCFactory.loadDCTextArea(true, false, init.recoveryTime + 1, window);
		DCSet server = DCFactory.getDCListFromServer(init.token, init.recoveryTime + 1, window);
		tab.makeHashMap();
		server.makeHashMap();
		long now = Calendar.getInstance().getTimeInMillis();
		ArrayList<DCFactory> send = new ArrayList<DCFactory>();
		for (DCFactory dc : tab.DClist) {
			if (dc.isDC && !server.DCHashMap.containsKey(dc.time + dc.command + dc.values)) {
				if (dc.timeStamp < now) {
					window.addOutputLine("DC " + dc.time + " " + dc.command + " " + dc.values + " has passed. Not sent.");
				} else {
					send.add(dc);
				}
			}
		}
		String[] command = new String[send.size()];
		double[] value = new double[send.size()];
		double[] delay = new double[send.size()];
		for (int i = 0; i < send.size(); i++) {
			command[i] = send.get(i).command;
			value[i] = send.get(i).value;
			delay[i] = (send.get(i).timeStamp - now) / 1000.0;
		}
		DCFactory.setDCList(init, command, value, delay, send.size(), new long[send.size()], window);
		if (init.useDCManager) {
			deleteServerDCs(server, dc -> !tab.DCHashMap.containsKey(dc.time + dc.command + dc.values));
		}
		if (init.autoRefreshDC) {
			refreshDCs();
		}
	}

	/** DR: the server's DCs into the tab */
	void refreshDCs() {
		DCFactory.writeDCArrayToWindow(DCFactory.getDCListFromServer(init.token, init.recoveryTime + 1, window), window);
	}

	/** DD: deletes the server DCs due within DCDeleteLookAhead minutes (0: all) */
	void deleteDCs() throws IOException {
		long until = Calendar.getInstance().getTimeInMillis() + init.DCDeleteLookAhead * 60000L;
		deleteServerDCs(DCFactory.getDCListFromServer(init.token, init.recoveryTime + 1, window),
				dc -> init.DCDeleteLookAhead == 0 || dc.timeStamp <= until);
		refreshDCs();
	}

	void deleteServerDCs(DCSet server, java.util.function.Predicate<DCFactory> delete) throws IOException {
		StringBuilder ids = new StringBuilder();
		for (DCFactory dc : server.DClist) {
			if (delete.test(dc)) {
				ids.append(ids.length() > 0 ? "," : "").append(dc.ids);
				window.addOutputLine("Deleting DC " + dc.time + " " + dc.command + " " + dc.values);
			}
		}
		if (ids.length() > 0) {
			DCFactory.deleteDCs(init.token, ids.toString());
		}
	}

	/** TS: one row of the boat's current figures in a new log file */
	void snapShot() throws utils.InterpolationException {
		FileWriter FW = boatData.createLogFile(init, false);
		if (FW == null) {
			return;
		}
		currentBoatInfo boat = st.boat;
		boatData.writeLine(FW, df.format(new java.util.Date((long) boat.serverTimeStamp)) + "," + boat.tws + "," + boat.twa + ","
				+ boat.sog + "," + boat.lon + "," + boat.lat + "," + boat.cog + "," + boat.eff + "," + boat.dist_loss + ","
				+ boat.last_cmd_type + "," + boat.dtg + "," + boat.ranking + "," + boat.dbl + "," + BP.getMaxVMG(boat.tws, 1)
				+ "," + BP.getMaxVMG(boat.tws, 0) + "," + BP.getTwaMaxSPD(boat.tws) + "," + BP.getSPDMaxSPD(boat.tws));
		boatData.closeFile(FW);
		window.addOutputLine("Snapshot written");
	}

	/** CDC, CDCPL, CDCPLS: the waypoints the DCs of the tab lead to */
	void checkDCs(boolean addPLDC, boolean addDCPLSet) throws utils.InterpolationException {
		ArrayList<waypoints> list = convertDC2WP.convert(init, raceInfo, st, gf, BP, true, addPLDC, addDCPLSet, window, false);
		printRoute(list);
		waypoints.WriteWPGpx("DCcheck", "DCcheck.gpx", list, window);
	}

	/** SF: the course waypoints as a waypoint file and a GPX file */
	void courseFiles() {
		ArrayList<waypoints> list = waypoints.getCourseWaypoints(init, raceInfo, false, 0, 0, 0, 0, true, window);
		waypoints.Dump(init, list, "course_" + init.race_id + ".csv", false, false);
		waypoints.WriteWPGpx("course_" + init.race_id, "course_" + init.race_id + ".gpx", list, window);
		window.addOutputLine("Course written to course_" + init.race_id + ".csv and .gpx");
	}

	void printRoute(ArrayList<waypoints> list) {
		for (waypoints wp : list) {
			window.addOutputLine(wp.name + String.format(",%.6f,%.6f", wp.lat, wp.lon));
		}
	}

	/** The route through the waypoint file, from the start position (addDC) or from the boat as it sails */
	ArrayList<waypoints> route(boolean useVMG, boolean addDC) throws utils.InterpolationException {
		ArrayList<waypoints> wpListIn = waypoints.Load(init.wayPointFile, init, useVMG, true, window);
		if (wpListIn == null || wpListIn.isEmpty()) {
			return new ArrayList<waypoints>();
		}
		MVg = new makeVMGWaypoints(init, wpListIn, gf, BP, st, window);
		return MVg.makeRouteFromWaypoints(useVMG, addDC, false);
	}

	/** WWP, VWP: the route into the waypoint file, after a backup, and beside it as GPX */
	void writeRoute(ArrayList<waypoints> list) {
		if (list.isEmpty()) {
			return;
		}
		printRoute(list);
		waypoints.makeBackupFile(init.wayPointFile, window);
		waypoints.Dump(init, list, init.wayPointFile, false, false);
		int dot = init.wayPointFile.lastIndexOf('.');
		String gpx = (dot < 0 ? init.wayPointFile : init.wayPointFile.substring(0, dot)) + ".gpx";
		waypoints.WriteWPGpx("route", gpx, list, window);
		window.addOutputLine("Route written to " + init.wayPointFile + " and " + gpx);
	}

	/** WP2DC: the commands of the VMG route into the DC tab */
	void convertVMGtoDC() throws utils.InterpolationException {
		if (!route(true, true).isEmpty()) {
			DCFactory.writeDCArrayToWindow(MVg.APDCSet, window);
		}
	}

	/** WPCVMC: the best VMC heading towards the current waypoint */
	void bestVMC() throws utils.InterpolationException {
		ArrayList<waypoints> wpListIn = waypoints.Load(init.wayPointFile, init, false, true, window);
		if (wpListIn == null || wpListIn.isEmpty()) {
			return;
		}
		waypoints wp = waypoints.getCurrentWaypoint(wpListIn, false, window);
		double bearing = Math.toRadians(distance.rhumBearing(st.boat.lat, st.boat.lon, wp.lat, wp.lon));
		double best = BP.getmaxVCMBearing(bearing, st.boat.tws, st.boat.twd);
		window.addOutputLine(String.format("Best VMC heading to %s is %.3f", wp.name, Math.toDegrees(best)));
	}

	/** VTR,1 VTR,2 VTR,3: the timed race on the waypoint file (VMG, VMC) or on the course (VMC) */
	void timedRace(String arg) {
		ArrayList<waypoints> list = new ArrayList<waypoints>();
		if (arg.equals("3")) {
			for (int i = 1; i < st.courseWPlist.size() - 2; i++) {
				list.add(st.courseWPlist.get(i).clone(st.courseWPlist.get(i)));
			}
		} else {
			list = waypoints.Load(init.wayPointFile, init, arg.equals("1"), true, window);
		}
		if (list == null || list.isEmpty()) {
			return;
		}
		new TimedRaceCheck(init, gf, BP, st, list, window).runTimedRace(arg.equals("1"));
	}

	/** WE,B WE,C: the quickest end of the finish line, from the boat or from the start position and time */
	void finishEnd(String arg) throws Exception {
		waypoints wpfrom = new waypoints();
		wpfrom.name = "START";
		if (arg.equals("C")) {
			String[] coords = init.DCstartPos.split(",");
			wpfrom.lat = Double.parseDouble(coords[0]);
			wpfrom.lon = st.checkDateLine(Double.parseDouble(coords[1]));
			wpfrom.arrivalTime = df.parse(init.startTime).getTime();
		} else {
			wpfrom.lat = st.boat.lat;
			wpfrom.lon = st.checkDateLine(st.boat.lon);
			wpfrom.performanceLoss = st.boat.eff;
			wpfrom.arrivalTime = Calendar.getInstance().getTimeInMillis();
		}
		printRoute(whichEnd.Finish(init, gf, BP, st, wpfrom, true, window));
	}

	/** WP, VP, VTRR: the autopilot run in a thread of its own; VTRR waits for the best start time first */
	void startRun(boolean useVMG, boolean timed) throws Exception {
		stop(run);
		long start = timed ? df.parse(init.bestTRStartTime).getTime() : 0;
		if (useVMG) {
			window.stopVMG = false;
		} else {
			window.stopWP = false;
		}
		run = new Thread(() -> {
			try {
				if (timed) {
					window.addOutputLine("Timed race run waiting until " + init.bestTRStartTime);
					Thread.sleep(Math.max(0, start - Calendar.getInstance().getTimeInMillis()));
				}
				runWaypoints(useVMG);
			} catch (InterruptedException e) {
				window.addOutputLine("Autopilot run stopped");
			} catch (Exception e) {
				window.addOutputLine("Autopilot run failed: " + e.toString());
			} finally {
				st.APRunning = false;
			}
		});
		run.start();
	}

	/**
	 * The run: at each server update the route from the boat as it is, then the commands of the
	 * waypoints now due that were not posted yet, until the stop flag or the last waypoint.
	 */
	void runWaypoints(boolean useVMG) throws Exception {
		ArrayList<waypoints> wpListIn = waypoints.Load(init.wayPointFile, init, useVMG, true, window);
		if (wpListIn == null || wpListIn.isEmpty()) {
			return;
		}
		st.APRunning = true;
		window.addOutputLine("Autopilot run started");
		double lastUpdate = 0;
		HashMap<String, Long> posted = new HashMap<String, Long>();
		while (!(useVMG ? window.stopVMG : window.stopWP)) {
			if (st.serverTime == lastUpdate) {
				Thread.sleep(500);
				continue;
			}
			lastUpdate = st.serverTime;
			makeVMGWaypoints MVg = new makeVMGWaypoints(init, wpListIn, gf, BP, st, window);
			MVg.makeRouteFromWaypoints(useVMG, false, false);
			if (MVg.APWaypointList == null) {
				continue;
			}
			ArrayList<waypoints> current = waypoints.getCurrentWaypointList(init, MVg.APWaypointList, wpListIn, MVg.wpMap, window);
			for (waypoints mark : wpListIn) {
				if (!mark.passed) {
					window.wpControl = mark.control;
					break;
				}
			}
			// The commands due within 30 s, each once: a route made again at the next update gives
			// the same command at about the same time.
			long now = Calendar.getInstance().getTimeInMillis();
			for (waypoints wp : current) {
				String command = wp.steerCC ? "cc" : "twa";
				double value = wp.steerCC ? wp.nextBearing : wp.nextTWA;
				double delay = Math.max(0, (wp.arrivalTime - now) / 1000.0);
				String key = command + String.format("%.1f", Math.toDegrees(value));
				if (wp.lastWP || delay > 30 || now - posted.getOrDefault(key, 0L) < 60000) {
					continue;
				}
				posted.put(key, now);
				if (wp.usePL) {
					PLCommands PL = BP.perfLoss(st, st.boat, wp.nextBearing, init, wp.steerCC, true, false, 1.0, window);
					for (int i = 0; i < PL.numCommands; i++) {
						PL.delay[i] += delay;
					}
					DCFactory.setDCList(init, PL.command, PL.value, PL.delay, PL.numCommands, PL.DCsleepTime, window);
				} else {
					DCFactory.setDCList(init, new String[] { command }, new double[] { value }, new double[] { delay }, 1, new long[1], window);
				}
			}
			if (current.isEmpty() || current.get(current.size() - 1).lastWP && current.get(current.size() - 1).arrivalTime - now <= 30000) {
				window.addOutputLine("Autopilot run reached the last waypoint");
				return;
			}
		}
		window.addOutputLine("Autopilot run stopped by the settings");
	}
}
