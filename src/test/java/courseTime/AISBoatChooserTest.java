/*
 * Drives the AIS boat chooser from outside: its runnable starts on a thread with a three-boat
 * list, the test sets the button flag and polls for the "AIS Boat List" frame, then moves two
 * boats across with Add and confirms with Apply on the Swing event thread. It then waits until the
 * flag is clear and the thread sleeps again, and checks the chosen list in the settings, the text
 * field, the boats left over and the temporary ini file.
 */
package courseTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import autoPilot.Gui;
import autoPilot.Initialise;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The AIS boat chooser: the button shows it, Apply stores the chosen boats */
public class AISBoatChooserTest {

	/** The components of a type under a container, in tree order */
	static <T> List<T> find(Container c, Class<T> type, List<T> found) {
		// Recurses into every child that is a container, so buttons and lists nested in panels are
		// found; a match that is itself a container is searched too.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) find((Container) child, type, found);
		}
		return found;
	}

	/**
	 * Returns null until the chooser's frame is both titled and visible, so the caller can poll
	 * it.
	 */
	static Frame chooser() {
		for (Frame f : Frame.getFrames()) {
			if ("AIS Boat List".equals(f.getTitle()) && f.isShowing()) return f;
		}
		return null;
	}

	@Test
	void chooseTwoBoats() throws Exception {
		Path ini = Files.createTempFile("autopilot", ".ini");
		Gui window = new Gui(true);
		Initialise init = new Initialise();
		// The saved choice is read back from this temporary file at the end.
		init.iniFileName = ini.toString();
		window.currentAISBoatList = new String[] { "ALPHA", "BRAVO", "CHARLIE" };
		Thread t = new Thread(new AISBoatChooser(init, window));
		t.start();
		// The loop below polls 50 times at 100 ms, about five seconds, for the frame.
		window.AISButtonPressed = true;
		Frame f = null;
		for (int i = 0; i < 50 && f == null; i++) {
			Thread.sleep(100);
			f = chooser();
		}
		assertNotNull(f, "the chooser did not open");
		Frame frame = f;
		List<JButton> buttons = find(frame, JButton.class, new ArrayList<>());
		// Selection and clicks run on the event dispatch thread, as Swing requires; indices 0 and
		// 2 pick ALPHA and CHARLIE, leaving BRAVO.
		SwingUtilities.invokeAndWait(() -> {
			JList<?> source = find(frame, JList.class, new ArrayList<>()).get(0);
			source.setSelectedIndices(new int[] { 0, 2 });
			buttons.stream().filter(b -> b.getText().startsWith("Add")).findFirst().get().doClick();
			buttons.stream().filter(b -> b.getText().equals("Apply")).findFirst().get().doClick();
		});
		// done once the chooser is back to waiting for the button
		for (int i = 0; i < 50 && (window.AISButtonPressed || t.getState() != Thread.State.TIMED_WAITING); i++) {
			Thread.sleep(100);
		}
		assertEquals("ALPHA,CHARLIE", init.AISBoatList);
		assertEquals("ALPHA,CHARLIE", window.AISBoatList.getText());
		assertEquals(List.of("BRAVO"), List.of(window.currentAISBoatList));
		assertFalse(frame.isShowing());
		Properties p = new Properties();
		try (FileReader r = new FileReader(ini.toFile())) {
			p.load(r);
		}
		assertEquals("ALPHA,CHARLIE", p.getProperty("AISBoatList"));
		// Stops the chooser's thread so it does not keep waiting after the test; join allows it
		// two seconds.
		t.interrupt();
		t.join(2000);
		window.dispose();
		Files.delete(ini);
	}
}
