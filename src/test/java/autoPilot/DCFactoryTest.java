/*
 * Checks how DCFactory turns the DC tab of a headless Gui into a DCSet. Each line holds a time, a
 * command and a value. A repeated line is kept once, a line that is not a command is reported in
 * the output area, and a performance-loss line is marked PL and can be removed before the tab is
 * written back. A second load checks that past commands collapse to the last one and that a
 * waypoint line is kept.
 */
package autoPilot;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class DCFactoryTest {

	@Test
	void readsTheDCTab() {
		Gui window = new Gui(true);
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			// The time is cut to whole seconds, because the tab's format has no milliseconds. It
			// is set an hour ahead so every DC of the first load lies in the future.
			long t0 = (System.currentTimeMillis() / 1000 + 3600) * 1000;
			String dc1 = df.format(new Date(t0)) + ",cc,123.456\n", dc2 = df.format(new Date(t0 + 600000)) + ",twa,-60.500\n",
					pl = df.format(new Date(t0 + 620000)) + ",cc,200.000\n", dc3 = df.format(new Date(t0 + 1800000)) + ",twa,45.000\n";
			window.DCTextArea.setText(dc1 + dc2 + dc2 + pl + "\nnot a command\n" + dc3);
			DCSet set = DCFactory.loadDCTextArea(true, false, 30, window);
			List<String> marks = new ArrayList<>();
			set.DClist.forEach(dc -> marks.add(dc.command + " " + dc.values + (dc.isPL ? " PL" : "")));
			assertEquals(List.of("cc 123.456", "twa -60.500", "cc 200.000 PL", "twa 45.000"), marks);
			assertEquals(Math.toRadians(-60.5), set.DClist.get(1).value, 1e-9);
			assertEquals(t0 + 600000, set.DClist.get(1).timeStamp);
			assertTrue(window.outputArea.getText().contains("not a command"));
			DCFactory.writeDCArrayToWindow(DCFactory.deletePLDCs(set), window);
			assertEquals(dc1 + dc2 + dc3, window.DCTextArea.getText());

			// DCs already past are dropped but the last, which is moved to now
			String past = df.format(new Date(t0 - 7200000)) + ",cc,10.000\n" + df.format(new Date(t0 - 7000000)) + ",cc,20.000\n";
			window.DCTextArea.setText(past + dc3 + "Mark A,46.6,-3.8\n");
			long now = System.currentTimeMillis();
			set = DCFactory.loadDCTextArea(true, true, 30, window);
			assertEquals(3, set.DClist.size());
			assertEquals("20.000", set.DClist.get(0).values);
			assertEquals(now, set.DClist.get(0).timeStamp, 2000);
			assertFalse(set.DClist.get(2).isDC);
			assertEquals("Mark A", set.DClist.get(2).name);
			assertEquals(-3.8, set.DClist.get(2).lon);
		} finally {
			window.dispose();
		}
	}
}
