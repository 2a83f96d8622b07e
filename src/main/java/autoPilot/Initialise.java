/*
 * Holds every program setting as a public field with a default, loads them from a Java properties
 * file of key=value lines, copies them into the Gui, and saves them back. readValues lays each key
 * found in the file over the field's current value, so a missing key or an unreadable file leaves
 * that field unchanged. writeValues stores the same keys that readValues reads. The constructor
 * picks the file name from args and decides whether to load; readValues then fixes the name that a
 * later writeValues writes to.
 */
package autoPilot;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

/**
 * The settings, read from and saved to the ini file as key=value lines. Times are in seconds,
 * DCDeleteLookAhead and TRIncrement in minutes; performanceLossThreshold is a fraction, shown as
 * a percent.
 */
public class Initialise {

	/**
	 * A relative name resolves against the process's working directory. It is replaced by args[0]
	 * in the constructor and by every readValues call, and writeValues writes to whatever it holds
	 * at that moment.
	 */
	public String iniFileName = "autopilot.ini";
	/**
	 * Set only by the four-argument constructor and never read from or written to the ini file.
	 */
	public boolean AP;
	/**
	 * Not an ini key, so it lives only in memory and starts empty on each run.
	 */
	public String token = "";

	public String username = "";
	public String password = "";
	public String race_id = "";
	public String race_name = "";
	/**
	 * A whole number: readValues parses it with Integer.parseInt, so a file value such as 1.5
	 * throws NumberFormatException.
	 */
	public int extraDelay = 0;
	public double extraSpeed = 0.0;
	/**
	 * A fraction of full performance: 0.93 is shown in the window as 93 but written to the file as
	 * 0.93.
	 */
	public double performanceLossThreshold = 0.93;
	public double recoveryTime = 30.0;
	/**
	 * Defaults to the local clock time when this object is built, formatted yyyy/MM/dd HH:mm:ss
	 * with a 24-hour clock; a file value replaces it as a plain string without any check.
	 */
	public String startTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
	public String twa0WapointName = "";
	public boolean usePerformanceLoss = false;
	public boolean confirmWPlist = false;
	public boolean useRaceStart = false;
	public boolean chooseFile = false;
	public String wayPointFile = "waypoints.csv";
	public String courseWPFile = "";
	public int maxRowCount = 1000;
	public double checkDCTime = 600.0;
	public double checkDCUpdateTime = 10.0;
	public boolean autoGribLoad = false;
	public boolean autoGribLoadBrainAid = false;
	public String DCstartPos = "";
	public boolean useGuiData = false;
	public boolean useBoatForWPCheck = false;
	public boolean boatData = false;
	public String boatDataCSV = "boatdata.csv";
	public int boatDataFrequency = 10;
	public boolean logging = false;
	public String maydayBoatList = "";
	public boolean makeMaydayCall = false;
	public boolean useWeatherServer = false;
	/**
	 * One of the three booleans that default to true, with steerCC and autoRefreshDC, so the file
	 * must say false to turn them off.
	 */
	public boolean useDataServer = true;
	/**
	 * Kept as text, so the file value is passed on without being parsed.
	 */
	public String NMEAPort = "10110";
	public boolean startNMEA = false;
	public boolean steerCC = true;
	public String AISBoatList = "";
	public String tileLibrary = "tiles";
	public boolean useNOAAServer = false;
	public int NOAADays = 1;
	public double offSetDistance = 500.0;
	public String WxStart = "";
	public boolean useDCManager = false;
	public boolean useDCPL = false;
	public boolean autoRefreshDC = true;
	public int DCDeleteLookAhead = 0;
	public int TRIncrement = 30;
	public int numTRIncrements = 4;
	public String bestTRStartTime = "";
	public String bestTRElapsedTime = "";

	/** Defaults only */
	public Initialise() {
	}

	/**
	 * args[0], when given and not null, names the ini file. With readFile the settings are read
	 * from it and shown in the window; without, they keep their defaults.
	 */
	public Initialise(String[] args, Gui window, boolean readFile, boolean AP) {
		this.AP = AP;
		// args must not be null; an empty array or a null first entry keeps autopilot.ini.
		if (args.length > 0 && args[0] != null) {
			iniFileName = args[0];
		}
		// When readFile is false, window is never touched and may be null; the fields then keep
		// their declared defaults.
		if (readFile) {
			readValues(iniFileName, window);
		}
	}

	/** Sets the settings from the ini file, keeping the current value of a missing key, and shows them */
	public void readValues(String iniFileName, Gui window) {
		// The name is stored before loading, so even when the file cannot be read, a later
		// writeValues creates or overwrites this file.
		this.iniFileName = iniFileName;
		Properties p = new Properties();
		// FileReader uses the platform default charset, and try-with-resources closes it even when
		// load fails.
		try (FileReader reader = new FileReader(iniFileName)) {
			p.load(reader);
		} catch (IOException e) {
			// After a failure p stays empty, so every getProperty below returns its fallback, the
			// current field value, and the window shows the fields unchanged.
			window.addOutputLine("Settings file " + iniFileName + " not read. Using defaults.");
		}
		// Each key falls back to the field's current value, not to its declared default. A second
		// read, or a file with some keys missing, therefore keeps earlier values; strings are
		// taken as they stand, empty ones included.
		username = p.getProperty("username", username);
		password = p.getProperty("password", password);
		race_id = p.getProperty("race_id", race_id);
		race_name = p.getProperty("race_name", race_name);
		// Numbers fall back through their string form, as "" + 0 gives "0". A value that is
		// present but does not parse throws NumberFormatException out of this method, after the
		// fields above are set and before any window field is updated.
		extraDelay = Integer.parseInt(p.getProperty("extraDelay", "" + extraDelay));
		extraSpeed = Double.parseDouble(p.getProperty("extraSpeed", "" + extraSpeed));
		performanceLossThreshold = Double.parseDouble(p.getProperty("performanceLossThreshold", "" + performanceLossThreshold));
		recoveryTime = Double.parseDouble(p.getProperty("recoveryTime", "" + recoveryTime));
		startTime = p.getProperty("startTime", startTime);
		twa0WapointName = p.getProperty("twa0WapointName", twa0WapointName);
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other text, such
		// as yes or 1, reads as false instead of failing.
		usePerformanceLoss = Boolean.parseBoolean(p.getProperty("usePerformanceLoss", "" + usePerformanceLoss));
		confirmWPlist = Boolean.parseBoolean(p.getProperty("confirmWPlist", "" + confirmWPlist));
		useRaceStart = Boolean.parseBoolean(p.getProperty("useRaceStart", "" + useRaceStart));
		chooseFile = Boolean.parseBoolean(p.getProperty("chooseFile", "" + chooseFile));
		wayPointFile = p.getProperty("wayPointFile", wayPointFile);
		courseWPFile = p.getProperty("courseWPFile", courseWPFile);
		maxRowCount = Integer.parseInt(p.getProperty("maxRowCount", "" + maxRowCount));
		checkDCTime = Double.parseDouble(p.getProperty("checkDCTime", "" + checkDCTime));
		checkDCUpdateTime = Double.parseDouble(p.getProperty("checkDCUpdateTime", "" + checkDCUpdateTime));
		autoGribLoad = Boolean.parseBoolean(p.getProperty("autoGribLoad", "" + autoGribLoad));
		autoGribLoadBrainAid = Boolean.parseBoolean(p.getProperty("autoGribLoadBrainAid", "" + autoGribLoadBrainAid));
		DCstartPos = p.getProperty("DCstartPos", DCstartPos);
		useGuiData = Boolean.parseBoolean(p.getProperty("useGuiData", "" + useGuiData));
		useBoatForWPCheck = Boolean.parseBoolean(p.getProperty("useBoatForWPCheck", "" + useBoatForWPCheck));
		boatData = Boolean.parseBoolean(p.getProperty("boatData", "" + boatData));
		boatDataCSV = p.getProperty("boatDataCSV", boatDataCSV);
		boatDataFrequency = Integer.parseInt(p.getProperty("boatDataFrequency", "" + boatDataFrequency));
		logging = Boolean.parseBoolean(p.getProperty("logging", "" + logging));
		maydayBoatList = p.getProperty("maydayBoatList", maydayBoatList);
		makeMaydayCall = Boolean.parseBoolean(p.getProperty("makeMaydayCall", "" + makeMaydayCall));
		useWeatherServer = Boolean.parseBoolean(p.getProperty("useWeatherServer", "" + useWeatherServer));
		useDataServer = Boolean.parseBoolean(p.getProperty("useDataServer", "" + useDataServer));
		NMEAPort = p.getProperty("NMEAPort", NMEAPort);
		startNMEA = Boolean.parseBoolean(p.getProperty("startNMEA", "" + startNMEA));
		steerCC = Boolean.parseBoolean(p.getProperty("steerCC", "" + steerCC));
		AISBoatList = p.getProperty("AISBoatList", AISBoatList);
		tileLibrary = p.getProperty("tileLibrary", tileLibrary);
		useNOAAServer = Boolean.parseBoolean(p.getProperty("useNOAAServer", "" + useNOAAServer));
		NOAADays = Integer.parseInt(p.getProperty("NOAADays", "" + NOAADays));
		offSetDistance = Double.parseDouble(p.getProperty("offSetDistance", "" + offSetDistance));
		WxStart = p.getProperty("WxStart", WxStart);
		useDCManager = Boolean.parseBoolean(p.getProperty("useDCManager", "" + useDCManager));
		useDCPL = Boolean.parseBoolean(p.getProperty("useDCPL", "" + useDCPL));
		autoRefreshDC = Boolean.parseBoolean(p.getProperty("autoRefreshDC", "" + autoRefreshDC));
		DCDeleteLookAhead = Integer.parseInt(p.getProperty("DCDeleteLookAhead", "" + DCDeleteLookAhead));
		TRIncrement = Integer.parseInt(p.getProperty("TRIncrement", "" + TRIncrement));
		numTRIncrements = Integer.parseInt(p.getProperty("numTRIncrements", "" + numTRIncrements));
		bestTRStartTime = p.getProperty("bestTRStartTime", bestTRStartTime);
		bestTRElapsedTime = p.getProperty("bestTRElapsedTime", bestTRElapsedTime);

		// The window is updated only after every field is set, so it shows the merged values;
		// window must not be null here.
		window.username.setText(username);
		window.password.setText(password);
		window.race_id.setText(race_id);
		window.extraDelay.setText("" + extraDelay);
		window.extraSpeed.setText("" + extraSpeed);
		// Shown as a percent: BigDecimal.valueOf(0.93) is 0.93, movePointRight(2) gives 93, and
		// stripTrailingZeros with toPlainString prints "93". For 0.9 it prints "90", not "9E+1".
		// Going through the decimal string avoids the binary noise that multiplying the double by
		// 100 can give.
		window.performanceLossThreshold.setText(BigDecimal.valueOf(performanceLossThreshold).movePointRight(2).stripTrailingZeros().toPlainString());
		window.recoveryTime.setText("" + recoveryTime);
		window.startTime.setText(startTime);
		// The same startTime string fills two window fields.
		window.startTime1.setText(startTime);
		window.twa0WapointName.setText(twa0WapointName);
		window.usePerformanceLoss.setSelected(usePerformanceLoss);
		window.confirmWPlist.setSelected(confirmWPlist);
		window.useRaceStart.setSelected(useRaceStart);
		window.chooseFile.setSelected(chooseFile);
		window.wayPointFile.setText(wayPointFile);
		window.courseWPFile.setText(courseWPFile);
		// maxRowCount goes both to the text field and to the window's own int field, so the window
		// can use it without parsing the text; makeMaydayCall below is handled the same way.
		window.feedBackMaxRowCount.setText("" + maxRowCount);
		window.maxRowCount = maxRowCount;
		window.checkDCTime.setText("" + checkDCTime);
		window.checkDCUpdateTime.setText("" + checkDCUpdateTime);
		window.autoGribLoad.setSelected(autoGribLoad);
		window.DCstartPos.setText(DCstartPos);
		window.useGuiData.setSelected(useGuiData);
		window.useBoatForWPCheck.setSelected(useBoatForWPCheck);
		window.boatData.setSelected(boatData);
		window.logging.setSelected(logging);
		window.maydayBoatList.setText(maydayBoatList);
		window.maydayButton.setSelected(makeMaydayCall);
		window.makeMaydayCall = makeMaydayCall;
		window.useWeatherServerButton.setSelected(useWeatherServer);
		window.useDataServerButton.setSelected(useDataServer);
		window.NMEAPort.setText(NMEAPort);
		window.startNMEA.setSelected(startNMEA);
		window.steerCC.setSelected(steerCC);
		window.AISBoatList.setText(AISBoatList);
		window.tileLibrary.setText(tileLibrary);
		window.useNOAAServer.setSelected(useNOAAServer);
		window.NOAADays.setText("" + NOAADays);
		window.offSetDistance.setText("" + offSetDistance);
		window.WxStart.setText(WxStart);
		window.useDCManager.setSelected(useDCManager);
		window.useDCPL.setSelected(useDCPL);
		window.autoRefreshDC.setSelected(autoRefreshDC);
		window.DCDeleteLookAhead.setText("" + DCDeleteLookAhead);
		window.TRIncrement.setText("" + TRIncrement);
		window.numTRIncrements.setText("" + numTRIncrements);
		window.bestTRStartTime.setText(bestTRStartTime);
		window.bestTRElapsedTime.setText(bestTRElapsedTime);
	}

	/** Saves the settings to the ini file */
	public void writeValues() {
		// Every value is written as a string; doubles go through Double.toString, as in 600.0, so
		// readValues parses them back to the same value. iniFileName, AP and token are not saved.
		Properties p = new Properties();
		p.setProperty("username", username);
		p.setProperty("password", password);
		p.setProperty("race_id", race_id);
		p.setProperty("race_name", race_name);
		p.setProperty("extraDelay", "" + extraDelay);
		p.setProperty("extraSpeed", "" + extraSpeed);
		p.setProperty("performanceLossThreshold", "" + performanceLossThreshold);
		p.setProperty("recoveryTime", "" + recoveryTime);
		p.setProperty("startTime", startTime);
		p.setProperty("twa0WapointName", twa0WapointName);
		p.setProperty("usePerformanceLoss", "" + usePerformanceLoss);
		p.setProperty("confirmWPlist", "" + confirmWPlist);
		p.setProperty("useRaceStart", "" + useRaceStart);
		p.setProperty("chooseFile", "" + chooseFile);
		p.setProperty("wayPointFile", wayPointFile);
		p.setProperty("courseWPFile", courseWPFile);
		p.setProperty("maxRowCount", "" + maxRowCount);
		p.setProperty("checkDCTime", "" + checkDCTime);
		p.setProperty("checkDCUpdateTime", "" + checkDCUpdateTime);
		p.setProperty("autoGribLoad", "" + autoGribLoad);
		p.setProperty("autoGribLoadBrainAid", "" + autoGribLoadBrainAid);
		p.setProperty("DCstartPos", DCstartPos);
		p.setProperty("useGuiData", "" + useGuiData);
		p.setProperty("useBoatForWPCheck", "" + useBoatForWPCheck);
		p.setProperty("boatData", "" + boatData);
		p.setProperty("boatDataCSV", boatDataCSV);
		p.setProperty("boatDataFrequency", "" + boatDataFrequency);
		p.setProperty("logging", "" + logging);
		p.setProperty("maydayBoatList", maydayBoatList);
		p.setProperty("makeMaydayCall", "" + makeMaydayCall);
		p.setProperty("useWeatherServer", "" + useWeatherServer);
		p.setProperty("useDataServer", "" + useDataServer);
		p.setProperty("NMEAPort", NMEAPort);
		p.setProperty("startNMEA", "" + startNMEA);
		p.setProperty("steerCC", "" + steerCC);
		p.setProperty("AISBoatList", AISBoatList);
		p.setProperty("tileLibrary", tileLibrary);
		p.setProperty("useNOAAServer", "" + useNOAAServer);
		p.setProperty("NOAADays", "" + NOAADays);
		p.setProperty("offSetDistance", "" + offSetDistance);
		p.setProperty("WxStart", WxStart);
		p.setProperty("useDCManager", "" + useDCManager);
		p.setProperty("useDCPL", "" + useDCPL);
		p.setProperty("autoRefreshDC", "" + autoRefreshDC);
		p.setProperty("DCDeleteLookAhead", "" + DCDeleteLookAhead);
		p.setProperty("TRIncrement", "" + TRIncrement);
		p.setProperty("numTRIncrements", "" + numTRIncrements);
		p.setProperty("bestTRStartTime", bestTRStartTime);
		p.setProperty("bestTRElapsedTime", bestTRElapsedTime);
		// FileWriter creates or truncates the file. Properties.store adds the comment line and a
		// timestamp comment and escapes special characters, and the order of keys in the file is
		// not the order of these calls.
		try (FileWriter writer = new FileWriter(iniFileName)) {
			p.store(writer, "AutoPilot settings");
		} catch (IOException e) {
			// A write failure goes to standard output, with the stack trace on standard error,
			// rather than to the window. It is not rethrown, so the caller cannot tell that the
			// save failed.
			System.out.println("Cannot write " + iniFileName);
			e.printStackTrace();
		}
	}
}
