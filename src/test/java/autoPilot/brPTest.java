package autoPilot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The settings tab: OK, Save and Cancel through brP.guiParamChange */
public class brPTest {

	/** Presses a settings button as the window does: its flag and guiAction */
	static boolean press(Gui window, Initialise init, boolean ok, boolean save) {
		window.paramOKPressed = ok;
		window.paramSavedButtonPressed = save;
		window.guiAction = true;
		return brP.guiParamChange(init, window);
	}

	@Test
	void okSaveAndCancel() throws Exception {
		Path ini = Files.createTempFile("autopilot", ".ini");
		Files.writeString(ini, "username=skipper\nrace_id=42\nrace_name=Stand-in\n");
		Gui window = new Gui(true);
		Initialise init = new Initialise(new String[] { ini.toString() }, window, true, true);
		window.setRaces(List.of(new Race(42, "Stand-in"), new Race(7, "Other race")));

		// OK with another race and decimal commas: stored, saved, and every worker restarts
		window.racelist.setSelectedIndex(1);
		window.recoveryTime.setText("12,5");
		window.performanceLossThreshold.setText("95,5");
		assertTrue(press(window, init, true, false));
		assertEquals("7", init.race_id);
		assertEquals("Other race", init.race_name);
		assertEquals(12.5, init.recoveryTime);
		assertEquals(0.955, init.performanceLossThreshold, 1e-12);
		assertTrue(window.newToken && window.newDataServer && window.newBoatData && window.newBoatChooser
				&& window.newWeatherServer && window.newAutoGribLoad && window.stopWP && window.stopVMG);
		assertEquals(1, window.tabs.getSelectedIndex());
		Initialise read = new Initialise(new String[] { ini.toString() }, window, true, true);
		assertEquals("7", read.race_id);
		assertEquals("Other race", read.race_name);
		assertEquals(12.5, read.recoveryTime);
		assertEquals(0.955, read.performanceLossThreshold, 1e-12);
		assertEquals("95.5", window.performanceLossThreshold.getText());

		// OK with the same race: only what changed restarts
		window.recoveryTime.setText("15");
		window.boatData.setSelected(true);
		window.startNMEA.setSelected(true);
		window.NMEAReset = false;
		assertTrue(press(window, init, true, false));
		assertTrue(window.stopWP && window.newBoatData && window.NMEAReset);
		assertFalse(window.newToken || window.newDataServer || window.newBoatChooser || window.stopVMG);

		// Save stores without raising a flag
		window.tabs.setSelectedIndex(0);
		window.racelist.setSelectedIndex(0);
		window.recoveryTime.setText("20");
		assertTrue(press(window, init, false, true));
		assertEquals("42", init.race_id);
		assertFalse(window.newToken || window.stopWP || window.newBoatData || window.newDataServer);
		assertEquals(0, window.tabs.getSelectedIndex());
		assertEquals(20.0, new Initialise(new String[] { ini.toString() }, window, true, true).recoveryTime);

		// Cancel (any other action) puts the saved values back into the fields and keeps waiting
		window.recoveryTime.setText("99");
		window.race_id.setText("8");
		window.paramCancelPressed = true;
		assertFalse(press(window, init, false, false));
		assertEquals("20.0", window.recoveryTime.getText());
		assertEquals("42", window.race_id.getText());
		assertEquals(20.0, init.recoveryTime);
		assertFalse(window.guiAction);
		window.dispose();
		Files.delete(ini);
	}

	@Test
	void okWithoutARaceListOrWithAWrongNumber() throws Exception {
		Path ini = Files.createTempFile("autopilot", ".ini");
		Files.writeString(ini, "username=skipper\nrace_id=42\nrace_name=Stand-in\n");
		Gui window = new Gui(true);
		Initialise init = new Initialise(new String[] { ini.toString() }, window, true, true);

		// The race list is empty (the server was not reached): a typed race id is taken
		window.race_id.setText("7");
		assertTrue(press(window, init, true, false));
		assertEquals("7", init.race_id);
		assertEquals("Stand-in", init.race_name);

		// A field that is no number: nothing is taken, the saved values come back and the wait goes on
		window.race_id.setText("8");
		window.extraDelay.setText("");
		assertFalse(press(window, init, true, false));
		assertEquals("7", init.race_id);
		assertEquals("7", window.race_id.getText());
		assertEquals("0", window.extraDelay.getText());
		assertFalse(window.guiAction || window.paramOKPressed);
		window.dispose();
		Files.delete(ini);
	}

	@Test
	void aButtonPressedBeforeTheWaitIsForgotten() throws Exception {
		Gui window = new Gui(true);
		window.writeWPPressed = window.guiAction = true;
		CompletableFuture<String> command = CompletableFuture.supplyAsync(() -> brP.pauseGUI(window));
		Thread.sleep(300);
		window.takeSnapShotPressed = window.guiAction = true;
		assertEquals("TS", command.get(5, TimeUnit.SECONDS));
		window.dispose();
	}
}
