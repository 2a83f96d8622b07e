/*
 * Builds the single Swing window that the command loop, the setup thread and the autopilot run all
 * share, and holds the state they pass through it. The constructor lays out four tabs and wires
 * each button to a volatile flag, so a click records what was asked without running any work on
 * the event thread. Worker threads report through addOutputLine and addTRLine, which are
 * synchronized so lines from different threads do not interleave. The volatile fields below the
 * button flags carry settings changes, stop requests and server status between threads; AutoPilot,
 * for example, clears stopVMG or stopWP before a run and reads newToken after the settings change.
 */
package autoPilot;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;

/**
 * The window. Tab 0 holds the settings and the race list, tab 1 the feedback, the boat figures and
 * the command buttons, tab 2 the DCs and tab 3 the timed race. A button sets its flag and
 * guiAction, which the command loop waits for in brP.pauseGUI.
 */
public class Gui extends JFrame {

	private static final long serialVersionUID = 1L;

	public final boolean AP;

	public JTabbedPane tabs = new JTabbedPane();

	// Settings (tab 0)
	public JComboBox<String> racelist = new JComboBox<String>();
	/**
	 * racenames and raceids are parallel arrays, with index i matching item i of racelist; both
	 * stay empty until setRaces fills them.
	 */
	public String[] racenames = new String[0];
	private int[] raceids = new int[0];
	public JTextField race_id = new JTextField(10);
	public JTextField username = new JTextField(10);
	public JTextField password = new JTextField(10);
	public JTextField extraDelay = new JTextField(10);
	public JTextField extraSpeed = new JTextField(10);
	public JTextField performanceLossThreshold = new JTextField(10);
	public JTextField recoveryTime = new JTextField(10);
	public JTextField startTime = new JTextField(16);
	public JTextField twa0WapointName = new JTextField(10);
	public JTextField wayPointFile = new JTextField(16);
	public JTextField courseWPFile = new JTextField(16);
	public JTextField feedBackMaxRowCount = new JTextField(10);
	public JTextField checkDCTime = new JTextField(10);
	public JTextField checkDCUpdateTime = new JTextField(10);
	public JTextField DCstartPos = new JTextField(16);
	public JTextField maydayBoatList = new JTextField(16);
	public JTextField NMEAPort = new JTextField(10);
	public JTextField AISBoatList = new JTextField(16);
	public JTextField tileLibrary = new JTextField(16);
	public JTextField NOAADays = new JTextField(10);
	public JTextField offSetDistance = new JTextField(10);
	public JTextField WxStart = new JTextField(16);
	public JTextField DCDeleteLookAhead = new JTextField(10);
	public JCheckBox chooseFile = new JCheckBox("Choose waypoint file");
	public JCheckBox logging = new JCheckBox("Logging");
	public JCheckBox usePerformanceLoss = new JCheckBox("Use performance loss");
	public JCheckBox confirmWPlist = new JCheckBox("Confirm waypoint list");
	public JCheckBox useRaceStart = new JCheckBox("Use race start");
	public JCheckBox autoGribLoad = new JCheckBox("Write GRIB file");
	public JCheckBox useGuiData = new JCheckBox("Use start position and time");
	public JCheckBox useBoatForWPCheck = new JCheckBox("Use boat for waypoint check");
	public JCheckBox boatData = new JCheckBox("Boat data");
	public JCheckBox maydayButton = new JCheckBox("Make mayday call");
	public JCheckBox useWeatherServerButton = new JCheckBox("Use weather server");
	public JCheckBox useDataServerButton = new JCheckBox("Use data server");
	public JCheckBox startNMEA = new JCheckBox("Start NMEA");
	public JCheckBox steerCC = new JCheckBox("Steer course");
	public JCheckBox useNOAAServer = new JCheckBox("Use NOAA server");
	public JCheckBox useDCManager = new JCheckBox("Use DC manager");
	public JCheckBox useDCPL = new JCheckBox("Use DC performance loss");
	public JCheckBox autoRefreshDC = new JCheckBox("Auto refresh DCs");

	// Feedback (tab 1)
	public JTextArea outputArea = new JTextArea();
	public JTextField inPutArea = new JTextField(30);
	public JCheckBox BBQHornEnabled = new JCheckBox("Horn");
	/**
	 * Every figure field is built by display(), so it is read-only in the window and is changed
	 * only by code that calls setText.
	 */
	public JTextField date = display(), lat = display(), lon = display(), leg = display(), twa = display(),
			twd = display(), cog = display(), tws = display(), sog = display(), pl = display(), cmd = display(),
			dtg = display(), pos = display(), dbl = display(), vmgu = display(), vmgd = display(),
			maxtwa = display(), maxspd = display(), raceStart = display(), raceStartLocal = display(),
			gribUpdateTime = display(), serverJump = display(), serverJumpLeft = display(), raceStartLeft = display();

	// DCs (tab 2)
	public JTextArea DCTextArea = new JTextArea();

	// Timed race (tab 3)
	public JTextArea TRArea = new JTextArea();
	public JTextField startTime1 = new JTextField(16);
	public JTextField TRIncrement = new JTextField(10);
	public JTextField numTRIncrements = new JTextField(10);
	public JTextField bestTRStartTime = new JTextField(16);
	public JTextField bestTRElapsedTime = new JTextField(16);

	// Button flags
	public volatile boolean guiAction, buttonPressed, DCbuttonPressed, DCRefreshPressed, DCDeletePressed,
			paramOKPressed, paramCancelPressed, paramSavedButtonPressed, takeSnapShotPressed, loadWPPressed,
			checkWPPressed, writeWPPressed, checkDCPressed, checkDCPLPressed, checkDCPLSetPressed, courseWPPressed,
			loadVWPPressed, checkVWPPressed, writeVWPPressed, checkVWPSailingPressed, checkTimedRaceVMGPressed,
			checkTimedRaceVMCPressed, runTimedRaceVMGPressed, checkCourseTimedRaceVMCPressed, checkWPVMCPressed,
			convertVMGtoDCPressed, whichEndBoatPressed, whichEndLatLonPressed, AISButtonPressed, maydayButtonPressed;

	// State shared between the threads
	public volatile boolean newToken, stopWP, stopVMG, newBoatStats, newAutoGribLoad, newBoatData, newDataServer,
			newWeatherServer, newBoatChooser, NMEAReset, NMEAServerRunning, dateLine, gotServerTime, gotWeather,
			makeMaydayCall, maydayActive, needNewToken, newServerTimeData, notTWA0, serverTimeSleeping,
			timeServerRestartNeeded, timeServerUpdateNeeded;
	/**
	 * Set by DCFactory.setDCList to the epoch ms of the latest posted DC; it is volatile because
	 * the posting thread is not the thread that built the window.
	 */
	public volatile long lastDCSetTime;
	/**
	 * Starts as "" rather than null; runWaypoints sets it to the control of the first waypoint in
	 * the file that is not yet passed.
	 */
	public volatile String wpControl = "";
	/**
	 * These lists start as empty arrays, so a reader can loop over them before any boat list has
	 * been filled in.
	 */
	public volatile String[] selectedAISBoatList = new String[0], currentAISBoatList = new String[0],
			selectedBoatList = new String[0], currentBoatList = new String[0];
	/**
	 * The feedback keeps at most this many lines, 1000 unless it is changed; addOutputLine drops
	 * the oldest lines above it.
	 */
	public int maxRowCount = 1000;
	/**
	 * The number of lines in TRArea, kept by addTRLine; a call with append false resets it to 1.
	 */
	public int TRrowCount;

	public Gui(boolean AP) {
		super("AutoPilot");
		this.AP = AP;
		// Closing the window ends the JVM, which is the only way out of the endless command loop
		// in AutoPilot.main.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Zero rows lets the grid grow as needed, and four columns hold two label and field pairs
		// per line, since each row call adds two cells.
		JPanel settings = new JPanel(new GridLayout(0, 4, 4, 2));
		row(settings, "Race", racelist);
		row(settings, "Race id", race_id);
		row(settings, "Username", username);
		row(settings, "Password", password);
		row(settings, "Waypoint file", wayPointFile);
		row(settings, "Course waypoint file", courseWPFile);
		row(settings, "Start time", startTime);
		row(settings, "Start position lat,lon", DCstartPos);
		row(settings, "Recovery time (s)", recoveryTime);
		row(settings, "PL threshold (%)", performanceLossThreshold);
		row(settings, "Extra delay", extraDelay);
		row(settings, "Extra speed", extraSpeed);
		row(settings, "TWA 0 waypoint name", twa0WapointName);
		row(settings, "Offset distance", offSetDistance);
		row(settings, "DC check step (s)", checkDCTime);
		row(settings, "DC check update (s)", checkDCUpdateTime);
		row(settings, "DC delete look ahead (min)", DCDeleteLookAhead);
		row(settings, "Feedback rows", feedBackMaxRowCount);
		row(settings, "Mayday boats", maydayBoatList);
		row(settings, "AIS boats", AISBoatList);
		row(settings, "NMEA port", NMEAPort);
		row(settings, "Tile library", tileLibrary);
		row(settings, "NOAA days", NOAADays);
		row(settings, "Weather start", WxStart);
		// Each check box takes one cell, so after the label and field rows they fill the grid four
		// to a line.
		for (JCheckBox box : new JCheckBox[] { steerCC, usePerformanceLoss, useGuiData, useRaceStart, useBoatForWPCheck,
				confirmWPlist, chooseFile, logging, boatData, autoGribLoad, useWeatherServerButton, useDataServerButton,
				startNMEA, useNOAAServer, maydayButton, useDCManager, useDCPL, autoRefreshDC }) {
			settings.add(box);
		}
		// This listener sets only maydayButtonPressed; unlike the buttons made by button(), it
		// leaves guiAction unchanged.
		maydayButton.addActionListener(e -> maydayButtonPressed = true);
		JPanel settingsButtons = new JPanel(new FlowLayout());
		button(settingsButtons, "OK", () -> paramOKPressed = true);
		button(settingsButtons, "Save", () -> paramSavedButtonPressed = true);
		button(settingsButtons, "Cancel", () -> paramCancelPressed = true);
		// The handler fires on every selection change, including the changes setRaces makes while
		// it refills the list.
		racelist.addActionListener(e -> {
			int i = racelist.getSelectedIndex();
			// getSelectedIndex returns -1 when nothing is selected, for example after
			// removeAllItems, so the bounds check keeps that from indexing raceids.
			if (i >= 0 && i < raceids.length) race_id.setText(String.valueOf(raceids[i]));
		});
		tabs.addTab("Parameters", page(null, new JScrollPane(settings), settingsButtons));

		// Eight columns give four label and value pairs per line of boat figures.
		JPanel figures = new JPanel(new GridLayout(0, 8, 4, 2));
		// names and values must keep the same length and order: the loop indexes values by
		// position in names, so a missing value would throw ArrayIndexOutOfBoundsException and a
		// reordered one would label the wrong figure.
		String[] names = { "Date", "Lat", "Lon", "Leg", "TWA", "TWD", "COG", "TWS", "SOG", "PL", "CMD", "DTG",
				"Position", "DBL", "VMG up", "VMG down", "Max TWA", "Max SPD", "Race start", "Race start local",
				"Grib update", "Server jump", "Next update", "Start in" };
		JTextField[] values = { date, lat, lon, leg, twa, twd, cog, tws, sog, pl, cmd, dtg, pos, dbl, vmgu, vmgd,
				maxtwa, maxspd, raceStart, raceStartLocal, gribUpdateTime, serverJump, serverJumpLeft, raceStartLeft };
		for (int i = 0; i < names.length; i++) {
			row(figures, names[i], values[i]);
		}
		outputArea.setEditable(false);
		// Six columns, with the input field in the first cell and then the buttons in the order
		// they are added.
		JPanel commands = new JPanel(new GridLayout(0, 6, 4, 2));
		commands.add(inPutArea);
		button(commands, "Send", () -> buttonPressed = true);
		button(commands, "Snapshot", () -> takeSnapShotPressed = true);
		button(commands, "Course", () -> courseWPPressed = true);
		button(commands, "Check WP", () -> checkWPPressed = true);
		button(commands, "Check VMG WP", () -> checkVWPPressed = true);
		button(commands, "Check VMG sailing", () -> checkVWPSailingPressed = true);
		button(commands, "Write WP", () -> writeWPPressed = true);
		button(commands, "Write VMG WP", () -> writeVWPPressed = true);
		button(commands, "Run WP", () -> loadWPPressed = true);
		button(commands, "Run VMG WP", () -> loadVWPPressed = true);
		button(commands, "VMG to DC", () -> convertVMGtoDCPressed = true);
		button(commands, "Best VMC", () -> checkWPVMCPressed = true);
		button(commands, "Finish from boat", () -> whichEndBoatPressed = true);
		button(commands, "Finish from start", () -> whichEndLatLonPressed = true);
		JButton ais = new JButton("AIS boats");
		// Like the mayday box, the AIS button sets only its own flag and not guiAction.
		ais.addActionListener(e -> AISButtonPressed = true);
		commands.add(ais);
		commands.add(BBQHornEnabled);
		tabs.addTab("Feedback", page(figures, new JScrollPane(outputArea), commands));

		JPanel DCButtons = new JPanel(new FlowLayout());
		button(DCButtons, "Send DCs", () -> DCbuttonPressed = true);
		button(DCButtons, "Refresh DCs", () -> DCRefreshPressed = true);
		button(DCButtons, "Delete DCs", () -> DCDeletePressed = true);
		button(DCButtons, "Check DCs", () -> checkDCPressed = true);
		button(DCButtons, "Check DCs with PL", () -> checkDCPLPressed = true);
		button(DCButtons, "Make PL DCs", () -> checkDCPLSetPressed = true);
		tabs.addTab("DCs", page(null, new JScrollPane(DCTextArea), DCButtons));

		JPanel TRFields = new JPanel(new GridLayout(0, 4, 4, 2));
		row(TRFields, "First start", startTime1);
		row(TRFields, "Increment (min)", TRIncrement);
		row(TRFields, "Increments", numTRIncrements);
		row(TRFields, "Best start", bestTRStartTime);
		row(TRFields, "Best time", bestTRElapsedTime);
		button(TRFields, "Timed race VMG", () -> checkTimedRaceVMGPressed = true);
		button(TRFields, "Timed race VMC", () -> checkTimedRaceVMCPressed = true);
		button(TRFields, "Course timed race", () -> checkCourseTimedRaceVMCPressed = true);
		button(TRFields, "Run timed race", () -> runTimedRaceVMGPressed = true);
		TRArea.setEditable(false);
		tabs.addTab("Timed race", page(TRFields, new JScrollPane(TRArea), null));

		getContentPane().add(tabs);
		setSize(1280, 800);
		// The frame is shown only after every tab has been added, so it first appears with all its
		// parts.
		setVisible(true);
	}

	/** Fills the race list; race_id follows the selection */
	public void setRaces(Collection<Race> races) {
		// Both arrays are sized to the collection and filled in its iteration order; the combo
		// items are then added in the same order, so index i means the same race in all three.
		racenames = new String[races.size()];
		raceids = new int[races.size()];
		int i = 0;
		for (Race race : races) {
			racenames[i] = race.name;
			raceids[i++] = race.race_id;
		}
		// The old items are removed first, so calling setRaces again replaces the list instead of
		// adding duplicates.
		racelist.removeAllItems();
		for (String name : racenames) {
			racelist.addItem(name);
		}
	}

	/** Appends a line to the feedback, keeping the last maxRowCount lines */
	public synchronized void addOutputLine(String line) {
		// The document's write lock throws an Error for a caller with its interrupt set, so the
		// interrupt is put aside while the line goes in and kept for the caller
		boolean interrupted = Thread.interrupted();
		outputArea.append(line + "\n");
		// getLineCount also counts the empty line after the final newline, hence the minus one.
		// For example, with maxRowCount 1000 and 1001 lines, the count is 1002 and excess is 1,
		// and getLineEndOffset(0) ends just after the first newline, so exactly the oldest line is
		// removed.
		int excess = outputArea.getLineCount() - 1 - maxRowCount;
		if (excess > 0) {
			try {
				outputArea.replaceRange("", 0, outputArea.getLineEndOffset(excess - 1));
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
		// Moving the caret to the end keeps the scroll pane on the newest line.
		outputArea.setCaretPosition(outputArea.getDocument().getLength());
		if (interrupted) Thread.currentThread().interrupt();
	}

	/** Adds a line to the timed race table, or starts the table with it when append is false */
	public synchronized void addTRLine(String line, boolean append) {
		// TRrowCount moves with every write to TRArea: it goes up by one on append and restarts at
		// 1 when a new table begins.
		if (append) {
			TRArea.append(line + "\n");
			TRrowCount++;
		} else {
			TRArea.setText(line + "\n");
			TRrowCount = 1;
		}
	}

	private static JTextField display() {
		JTextField field = new JTextField(10);
		field.setEditable(false);
		return field;
	}

	private static void row(JPanel panel, String label, Component field) {
		panel.add(new JLabel(label));
		panel.add(field);
	}

	/**
	 * The button's own flag is written before guiAction. Both fields are volatile, so a thread
	 * that sees guiAction true also sees the flag that came with it.
	 */
	private void button(JPanel panel, String label, Runnable flag) {
		JButton button = new JButton(label);
		button.addActionListener(e -> {
			flag.run();
			guiAction = true;
		});
		panel.add(button);
	}

	/** A tab with the given parts; north or south may be null */
	private static JPanel page(Component north, Component center, Component south) {
		// In a BorderLayout the center takes the remaining space, so the scrolling text area grows
		// with the window while the north and south panels keep their preferred height.
		JPanel page = new JPanel(new BorderLayout());
		if (north != null) page.add(north, BorderLayout.NORTH);
		page.add(center, BorderLayout.CENTER);
		if (south != null) page.add(south, BorderLayout.SOUTH);
		return page;
	}
}
