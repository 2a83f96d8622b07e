package autoPilot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One delayed command (DC): a course (cc) or wind angle (twa) to take at a time, with value in
 * radians. isDC is false for a waypoint line (name, lat, lon) and for a command made from a route.
 * The DC tab holds one per line: "yyyy/MM/dd HH:mm:ss,cc,123.456" with the value in degrees, or
 * "name,lat,lon".
 */
public class DCFactory {

	public double id;
	/** Server id, "" for a DC not on the server */
	public String ids;
	/** Epoch ms */
	public double timeStamp;
	public String time;
	public String command;
	public double value;
	/** The value in degrees as text, %.3f */
	public String values;
	public double delay;
	public String name;
	public double lat;
	public double lon;
	public boolean isDC;
	/** True for a performance-loss DC: one that follows the DC before it within the PL window */
	public boolean isPL = false;

	public DCFactory(double id, String ids, double timeStamp, String time, String command, double value,
			String values, double delay, String name, double lat, double lon, boolean isDC) {
		this.id = id;
		this.ids = ids;
		this.timeStamp = timeStamp;
		this.time = time;
		this.command = command;
		this.value = value;
		this.values = values;
		this.delay = delay;
		this.name = name;
		this.lat = lat;
		this.lon = lon;
		this.isDC = isDC;
	}

	public static DCFactory DCclone(DCFactory dc) {
		DCFactory copy = new DCFactory(dc.id, dc.ids, dc.timeStamp, dc.time, dc.command, dc.value, dc.values,
				dc.delay, dc.name, dc.lat, dc.lon, dc.isDC);
		copy.isPL = dc.isPL;
		return copy;
	}

	/** A DC at timeMs, with the text fields made from the numbers */
	private static DCFactory makeDC(String ids, long timeMs, String command, double value) {
		return new DCFactory(0, ids, timeMs, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(timeMs)),
				command, value, String.format(Locale.ROOT, "%.3f", Math.toDegrees(value)), 0, "", 0, 0, true);
	}

	/**
	 * Reads the DC tab. checkDuplicate drops a DC with the time, command and value of an earlier
	 * one; checkNow drops the DCs already past but the last, which is moved to now. A DC at most
	 * plWindowSeconds after the one before it is a performance-loss DC. A line that is neither a
	 * DC nor a waypoint is reported and skipped.
	 */
	public static DCSet loadDCTextArea(boolean checkDuplicate, boolean checkNow, double plWindowSeconds, Gui window) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		df.setLenient(false);
		DCSet set = new DCSet();
		HashMap<String, String> seen = new HashMap<String, String>();
		for (String line : window.DCTextArea.getText().split("\n")) {
			String[] parts = line.trim().split(",");
			if (line.trim().length() == 0) continue;
			try {
				if (parts.length != 3) throw new NumberFormatException();
				DCFactory dc;
				if (parts[1].trim().matches("cc|twa")) {
					dc = makeDC("", df.parse(parts[0].trim()).getTime(), parts[1].trim(),
							Math.toRadians(Double.parseDouble(parts[2].trim())));
				} else {
					dc = new DCFactory(0, "", 0, "", "", 0, "", 0, parts[0].trim(), Double.parseDouble(parts[1].trim()),
							Double.parseDouble(parts[2].trim()), false);
				}
				String key = dc.time + dc.command + dc.values + dc.name;
				if (checkDuplicate && seen.containsKey(key)) continue;
				seen.put(key, key);
				set.DClist.add(dc);
			} catch (NumberFormatException | ParseException e) {
				window.addOutputLine("DC line " + line + " is invalid. Skipped.");
			}
		}
		if (checkNow) {
			long now = Calendar.getInstance().getTimeInMillis();
			DCSet kept = new DCSet();
			DCFactory lastPast = null;
			for (DCFactory dc : set.DClist) {
				if (dc.isDC && dc.timeStamp < now) lastPast = dc;
				else kept.DClist.add(dc);
			}
			if (lastPast != null) kept.DClist.add(0, makeDC(lastPast.ids, now, lastPast.command, lastPast.value));
			set = kept;
		}
		markPLDCs(set, plWindowSeconds);
		return set;
	}

	private static void markPLDCs(DCSet set, double plWindowSeconds) {
		for (int i = 1; i < set.DClist.size(); i++) {
			DCFactory dc = set.DClist.get(i);
			DCFactory previous = set.DClist.get(i - 1);
			dc.isPL = dc.isDC && previous.isDC && dc.timeStamp - previous.timeStamp <= plWindowSeconds * 1000;
		}
	}

	/** The set without its performance-loss DCs */
	public static DCSet deletePLDCs(DCSet set) {
		DCSet out = new DCSet();
		for (DCFactory dc : set.DClist) {
			if (!dc.isPL) out.DClist.add(dc);
		}
		return out;
	}

	/** Writes the set into the DC tab, one line each, in the format loadDCTextArea reads */
	public static void writeDCArrayToWindow(DCSet set, Gui window) {
		StringBuilder text = new StringBuilder();
		for (DCFactory dc : set.DClist) {
			if (dc.command != null && dc.command.length() > 0) {
				text.append(dc.time + "," + dc.command + "," + String.format(Locale.ROOT, "%.3f", Math.toDegrees(dc.value)) + "\n");
			} else {
				text.append(dc.name + "," + String.format(Locale.ROOT, "%.6f,%.6f", dc.lat, dc.lon) + "\n");
			}
		}
		window.DCTextArea.setText(text.toString());
	}

	/** The DCs waiting on the server, in time order; an empty set when they cannot be read */
	public static DCSet getDCListFromServer(String token, double plWindowSeconds, Gui window) {
		DCSet set = new DCSet();
		try {
			Document doc = SOLConnection.readXML("/webclient/command/list.xml?token=" + token);
			NodeList commands = doc.getElementsByTagName("command");
			for (int i = 0; i < commands.getLength(); i++) {
				Element e = (Element) commands.item(i);
				set.DClist.add(makeDC(text(e, "id"), Long.parseLong(text(e, "time")), text(e, "type"),
						Math.toRadians(Double.parseDouble(text(e, "value")))));
			}
		} catch (Exception e) {
			window.addOutputLine("Could not read the DCs from the server: " + e.toString());
		}
		markPLDCs(set, plWindowSeconds);
		return set;
	}

	private static String text(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent();
	}

	/** The DCs strictly before timeMs, or with after those at or after it */
	public static DCSet subsetDCList(DCSet set, long timeMs, boolean after, Gui window) {
		DCSet out = new DCSet();
		for (DCFactory dc : set.DClist) {
			if ((dc.timeStamp >= timeMs) == after) out.DClist.add(dc);
		}
		return out;
	}

	/**
	 * Posts the first n commands, command i to run delay[i] seconds from now, sleeping
	 * DCsleepTime[i] ms after each. Values are in radians.
	 */
	public static void setDCList(Initialise init, String[] command, double[] value, double[] delay, int n,
			long[] DCsleepTime, Gui window) throws IOException, InterruptedException {
		for (int i = 0; i < n; i++) {
			String degrees = String.format(Locale.ROOT, "%.3f", Math.toDegrees(value[i]));
			post("/webclient/command/post/", init.token, "command=" + command[i] + "&value=" + degrees
					+ "&delay=" + String.format(Locale.ROOT, "%.3f", delay[i]));
			window.addOutputLine("DC sent: " + command[i] + " " + degrees + " in " + String.format("%.0f", delay[i]) + " s");
			window.lastDCSetTime = Calendar.getInstance().getTimeInMillis();
			Thread.sleep(DCsleepTime[i]);
		}
	}

	/** Deletes the server DCs with these ids, separated by commas */
	public static void deleteDCs(String token, String ids) throws IOException {
		post("/webclient/command/delete/", token, "ids=" + ids);
	}

	public static void sendMessage(String token, String message, int channel) throws IOException {
		post("/webclient/chat/post/", token, "channel=" + channel + "&msg=" + URLEncoder.encode(message, StandardCharsets.UTF_8));
	}

	/** Posts a form to the server and returns its reply */
	static String post(String path, String token, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(AutoPilot.solURL + path + "?token=" + token).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
