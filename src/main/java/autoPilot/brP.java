/*
 * Turns GUI button presses and console input into command strings and handles the settings dialog.
 * pauseGUI clears every press flag, polls every 500 ms until the GUI sets guiAction, then maps the
 * set flag to a short command code. pauseGUIparam shows the settings tab, selects the current race
 * in the list and calls guiParamChange every 500 ms until it reports that settings were accepted.
 * guiParamChange copies the GUI fields into the Initialise object, compares them with a snapshot
 * of the old values and raises the window restart flags that other loops watch. resetGUIBoolean
 * clears press flags without waiting.
 */
package autoPilot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Iterator;

public class brP extends Object {

	/**
	 * Blocks the calling thread until a GUI action arrives. The flags are cleared first so a press
	 * left over from earlier does not return at once.
	 */
	public static String pauseGUI(Gui window) {
		// Loop until some button is pressed
		window.buttonPressed = false;
		window.DCbuttonPressed = false;
		window.DCRefreshPressed = false;
		window.DCDeletePressed = false;
		window.guiAction = false;
		window.paramOKPressed = false;
		window.paramCancelPressed = false;
		window.takeSnapShotPressed = false;
		window.loadWPPressed = false;
		window.checkWPPressed = false;
		window.writeWPPressed = false;
		window.checkDCPressed = false;
		window.checkDCPLPressed = false;
		window.checkDCPLSetPressed = false;
		window.courseWPPressed = false;
		window.loadVWPPressed = false;
		window.checkVWPPressed = false;
		window.writeVWPPressed = false;
		window.checkVWPSailingPressed = false;
		window.checkTimedRaceVMGPressed = false;
		window.checkTimedRaceVMCPressed = false;
		window.runTimedRaceVMGPressed = false;
		window.checkCourseTimedRaceVMCPressed = false;
		window.checkWPVMCPressed = false;
		window.convertVMGtoDCPressed = false;
		window.whichEndBoatPressed = false;
		window.whichEndLatLonPressed = false;
		window.paramSavedButtonPressed = false;
		boolean finished = false;
		String command = "";

		// guiAction is the single signal; the individual flags only choose which command is
		// returned.
		while (!finished) {
			if (window.guiAction) {
				// The checks run in order with no else, so if several flags are set the last
				// matching one wins; e.g. buttonPressed together with loadWPPressed yields WP,
				// though the input area is still read and emptied.
				finished = true;

				if (window.convertVMGtoDCPressed)
					command = "WP2DC";
				if (window.checkWPVMCPressed)
					command = "WPCVMC";
				if (window.paramSavedButtonPressed)
					command = "NS";
				if (window.courseWPPressed)
					command = "SF";

				if (window.buttonPressed) {
					// Typed text is returned as the command itself and the box is cleared for the
					// next entry.
					command = window.inPutArea.getText();
					window.inPutArea.setText("");
				}
				if (window.DCbuttonPressed)
					command = "DL";
				if (window.DCRefreshPressed)
					command = "DR";
				if (window.DCDeletePressed)
					command = "DD";
				if (window.paramOKPressed)
					command = "NP2";
				if (window.paramCancelPressed)
					command = "RP";
				if (window.takeSnapShotPressed)
					command = "TS";
				if (window.checkDCPressed)
					command = "CDC";
				if (window.checkDCPLPressed)
					command = "CDCPL";
				if (window.checkDCPLSetPressed)
					command = "CDCPLS";
				if (window.loadWPPressed)
					command = "WP";
				if (window.checkWPPressed)
					command = "WC";
				if (window.writeWPPressed)
					command = "WWP";
				if (window.loadVWPPressed)
					command = "VP";
				if (window.checkVWPPressed)
					command = "VC";
				if (window.writeVWPPressed)
					command = "VWP";
				if (window.checkVWPSailingPressed)
					command = "VPC";
				if (window.checkTimedRaceVMCPressed)
					command = "VTR,2";
				if (window.checkTimedRaceVMGPressed)
					command = "VTR,1";
				if (window.checkCourseTimedRaceVMCPressed)
					command = "VTR,3";
				if (window.runTimedRaceVMGPressed)
					command = "VTRR";
				if (window.whichEndBoatPressed)
					command = "WE,B";
				if (window.whichEndLatLonPressed)
					command = "WE,C";
			} else {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return command;
	}

	/** One reader for all prompts, so that what it reads ahead of a line is kept for the next */
	static final BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * Prints the prompt without a newline and returns the next console line; on an I/O error it
	 * returns the empty string.
	 */
	public static String BP(String message) {
		System.out.print(message);
		String s = "";

		try {
			s = br.readLine();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return s;

	}

	/**
	 * Blocks until guiParamChange returns true, i.e. until OK or Save has been handled with all
	 * numbers parsed.
	 */
	public static void pauseGUIparam(Initialise init, Collection<Race> races, Gui window) {

		window.paramOKPressed = false;
		window.paramCancelPressed = false;
		boolean finished = false;
		window.tabs.setSelectedIndex(0);
		int index = 0;
		window.race_id.setText("");
		// A race id that is not an integer falls back to 0, which selects a race only if one in
		// the list has id 0.
		int race_id=0;
		try {
			 race_id = Integer.parseInt(init.race_id);
		} catch (NumberFormatException e) {
			race_id = 0;
		}
		Iterator<Race> ir = races.iterator();
		// The index counts list positions, so the list must be in the same order as races for the
		// right entry to be selected.
		while (ir.hasNext()) {//Set the race list
			Race rc = ir.next();
			if (rc.race_id == race_id) {
				window.racelist.setSelectedIndex(index);
				window.race_id.setText(init.race_id);
			}
			index++;
		}

		while (!finished) {
			finished = guiParamChange(init, window);
			if (!finished) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called once per poll and returns true only after OK or Save was handled.
	 */
	public static Boolean guiParamChange(Initialise init, Gui window) {
		boolean finished = false;
		// These restart flags are cleared on every call, so after the loop they hold only what the
		// final, accepting call set.
		window.newToken = false;
		window.stopWP = false;
		window.stopVMG = false;
		window.newBoatStats = false;
		window.newAutoGribLoad = false;
		window.newBoatData = false;
		window.newDataServer = false;
		window.newWeatherServer = false;
		window.newBoatChooser = false;
		
		// With no GUI action nothing else happens and false is returned, so the caller keeps
		// polling.
		if (window.guiAction) {
			if (window.paramOKPressed | window.paramSavedButtonPressed) {
				String[] args = new String[1];
				// init2 is a snapshot of the current values, taken before the GUI fields overwrite
				// init, so changes can be detected afterwards.
				Initialise init2 = new Initialise(args, window, false, window.AP);
				init2.race_id = init.race_id;
				init2.password = init.password;
				init2.username = init.username;
				init2.extraDelay = init.extraDelay;
				init2.extraSpeed = init.extraSpeed;
				init2.performanceLossThreshold = init.performanceLossThreshold;
				init2.startTime = init.startTime;
				init2.usePerformanceLoss = init.usePerformanceLoss;
				init2.recoveryTime = init.recoveryTime;
				init2.twa0WapointName = init.twa0WapointName;
				init2.autoGribLoad = init.autoGribLoad;
				init2.autoGribLoadBrainAid = init.autoGribLoadBrainAid;
				init2.boatData = init.boatData;
				init2.logging = init.logging;
				init2.useDataServer = init.useDataServer;
				init2.useWeatherServer = init.useWeatherServer;
				init2.startNMEA =init.startNMEA;
				
				try {
					init.chooseFile = window.chooseFile.isSelected();
					// Commas are replaced by dots so decimal-comma input parses. An unparsable field
					// throws NumberFormatException: the saved values are then put back, as for Cancel,
					// and the wait goes on.
					init.extraDelay = Integer.valueOf(window.extraDelay.getText().replace(",", "."));
					init.extraSpeed = Double.valueOf(window.extraSpeed.getText().replace(",", "."));
					init.logging = window.logging.isSelected();
					init.password = window.password.getText();
					init.performanceLossThreshold = Double.parseDouble(window.performanceLossThreshold.getText()
							.replace(",", ".")) / 100;
					init.race_id = window.race_id.getText();
					init.recoveryTime = Double.valueOf(window.recoveryTime.getText().replace(",", "."));
					init.startTime = window.startTime.getText();
					window.startTime1.setText(init.startTime);
					init.twa0WapointName = window.twa0WapointName.getText();
					init.usePerformanceLoss = window.usePerformanceLoss.isSelected();
					init.confirmWPlist = window.confirmWPlist.isSelected();
					init.useRaceStart = window.useRaceStart.isSelected();
					init.username = window.username.getText();
					init.wayPointFile = window.wayPointFile.getText();
					// An empty race list selects no race (index -1); the race name is then kept.
					if (window.racelist.getSelectedIndex() >= 0)
						init.race_name = window.racenames[window.racelist.getSelectedIndex()];
					// The chained assignment stores the same row count in both init and window.
					init.maxRowCount = window.maxRowCount = Integer.parseInt(window.feedBackMaxRowCount.getText());
					init.checkDCTime = Double.valueOf(window.checkDCTime.getText().replace(",", "."));
					init.checkDCUpdateTime = Double.valueOf(window.checkDCUpdateTime.getText().replace(",", "."));
					init.autoGribLoad = window.autoGribLoad.isSelected();
				
					init.DCstartPos = window.DCstartPos.getText();
					init.useGuiData = window.useGuiData.isSelected();
					init.useBoatForWPCheck = window.useBoatForWPCheck.isSelected();
					init.boatData = window.boatData.isSelected();
					init.maydayBoatList = window.maydayBoatList.getText();
					init.makeMaydayCall = window.maydayButton.isSelected();
					window.makeMaydayCall = init.makeMaydayCall;
					init.useWeatherServer = window.useWeatherServerButton.isSelected();
					init.useDataServer = window.useDataServerButton.isSelected();
					init.NMEAPort = window.NMEAPort.getText();
					init.startNMEA = window.startNMEA.isSelected();
					init.steerCC = window.steerCC.isSelected();
					init.AISBoatList = window.AISBoatList.getText();
					init.courseWPFile=window.courseWPFile.getText();
					init.tileLibrary=window.tileLibrary.getText();
					init.useNOAAServer=window.useNOAAServer.isSelected();
					init.NOAADays=Integer.parseInt(window.NOAADays.getText());
					init.bestTRElapsedTime = window.bestTRElapsedTime.getText();
					init.offSetDistance = Double.parseDouble(window.offSetDistance.getText().replace(",", "."));
					init.WxStart=window.WxStart.getText();
					init.useDCManager = window.useDCManager.isSelected();
					init.useDCPL = window.useDCPL.isSelected();
					init.autoRefreshDC = window.autoRefreshDC.isSelected();
					init.DCDeleteLookAhead=Integer.parseInt(window.DCDeleteLookAhead.getText());
				} catch (NumberFormatException e) {
					window.addOutputLine("Settings not applied, a number is wrong: " + e.getMessage());
					init.readValues(init.iniFileName, window);
					// Clearing these flags stops the same failed press from being handled again on
					// the next poll.
					window.paramOKPressed = window.paramSavedButtonPressed = window.guiAction = false;
					return false;
				}
							
				// Save alone only stores values; the restart flags and tab change apply only to
				// OK.
				if (!window.paramSavedButtonPressed){
					// A new password, race or username means a new session, so every dependent
					// loop is told to restart.
					if (!init2.password.equals(init.password) | !init2.race_id.equals(init.race_id) | !init2.username.equals(init.username)) {
						window.newToken = true;
						window.stopWP = true;
						window.stopVMG = true;
						window.newAutoGribLoad = true;
						window.newBoatData = true;
						window.newDataServer = true;
						window.newWeatherServer = true;
						window.newBoatChooser = true;
						if (init.startNMEA)
							window.NMEAReset = true;
					
					}
					// XOR is true only when the value changed, e.g. logging turned on or off.
					if (init2.boatData ^ init.boatData | init2.logging ^ init.logging)
						window.newBoatData = true;
					if (init2.useWeatherServer != init.useWeatherServer)
						window.newWeatherServer = true;
					if (init2.useDataServer != init.useDataServer){
						window.newDataServer = true;
						window.newBoatChooser = true;
						if (init.startNMEA)
							window.NMEAReset = true;
					}
					if (init2.autoGribLoad ^ init.autoGribLoad | init2.autoGribLoadBrainAid ^ init.autoGribLoadBrainAid)
						window.newAutoGribLoad = true;
					// Changes to the waypoint sailing parameters stop the waypoint run only when
					// the AP setting is on.
					if (
						init.AP &&
						(init2.extraDelay != init.extraDelay ||
						init2.extraSpeed != init.extraSpeed ||
						init2.performanceLossThreshold != init.performanceLossThreshold ||
						!init2.startTime.equals(init.startTime) ||
						init2.usePerformanceLoss ^ init.usePerformanceLoss ||
						init2.recoveryTime != init.recoveryTime ||
						!init2.twa0WapointName.equals(init.twa0WapointName))
						)
						window.stopWP = true;
					window.tabs.setSelectedIndex(1);
					// A reset is requested only when NMEA has just been switched on, not when it
					// was already on or is being switched off.
					if (init.startNMEA&(init.startNMEA^init2.startNMEA))
						window.NMEAReset =true;
				}
				finished = true;
				// Accepted values are written out so the next readValues returns them.
				init.writeValues();
			} else {
				// Any other action, such as Cancel, reloads the saved settings into init and the
				// window and keeps waiting.
				init.readValues(init.iniFileName, window);
				window.paramCancelPressed = false;
				window.guiAction = false;
				finished = false;
				window.maydayButtonPressed=false;
			}
		}
		return finished;
	}

	/**
	 * Clears the same flags as pauseGUI except courseWPPressed and convertVMGtoDCPressed, which it
	 * leaves as they are.
	 */
	public static void resetGUIBoolean(Gui window) {
		window.buttonPressed = false;
		window.DCbuttonPressed = false;
		window.DCRefreshPressed = false;
		window.DCDeletePressed = false;
		window.guiAction = false;
		window.paramOKPressed = false;
		window.paramCancelPressed = false;
		window.takeSnapShotPressed = false;
		window.loadWPPressed = false;
		window.checkWPPressed = false;
		window.checkDCPressed = false;
		window.checkDCPLPressed = false;
		window.checkDCPLSetPressed = false;
		window.guiAction = false;
		window.writeWPPressed = false;
		window.loadVWPPressed = false;
		window.checkVWPPressed = false;
		window.writeVWPPressed = false;
		window.checkVWPSailingPressed = false;
		window.checkTimedRaceVMGPressed = false;
		window.checkTimedRaceVMCPressed = false;
		window.runTimedRaceVMGPressed = false;
		window.checkCourseTimedRaceVMCPressed = false;
		window.checkWPVMCPressed = false;
		window.checkWPVMCPressed = false;
		window.whichEndBoatPressed = false;
		window.whichEndLatLonPressed = false;
		window.paramSavedButtonPressed = false;

	}
}
