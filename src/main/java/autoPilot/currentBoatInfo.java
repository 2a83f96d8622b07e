/*
 * Holds the latest server report for one boat and refreshes it from an XML document fetched with
 * SOLConnection.readXML. getBoatInfo walks the root element's direct children and matches each by
 * name to a field, parsing numbers and booleans. It hands a chats element to readChats, which
 * replaces the two parallel message arrays. clone makes a field-by-field copy so a caller can keep
 * an earlier state.
 */
package autoPilot;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The state of one boat as the server reports it. cog, twa and twd are in radians, sog in knots,
 * tws in m/s, dtg and dbl in nautical miles, serverTimeStamp in epoch milliseconds.
 */
public class currentBoatInfo {

	public int MMSI;
	public String boatName;
	public String id;
	public String type;
	public double lat;
	public double lon;
	public double cog;
	public double sog;
	public double twa;
	public double twd;
	public double tws;
	public double eff = 1.0;
	public double dist_loss;
	public double dtg;
	public double dbl;
	public String ranking = "";
	public String current_leg = "0";
	public String last_cmd_type = "cc";
	public boolean race_finished;
	/** null until the boat has finished */
	public String finish_time;
	public double serverTimeStamp;
	public boolean serverTimeRunning;
	/** Senders and texts of the chat messages of the last read, in the same order */
	public String[] messageBoatName;
	public String[] msg;

	public currentBoatInfo(String boatName) {
		this.boatName = boatName;
	}

	/** A copy of boatIn; this object is not read */
	public currentBoatInfo clone(currentBoatInfo boatIn) {
		// Copies every field. The two message arrays are shared with boatIn, but readChats assigns
		// new arrays rather than writing into them, so a later getBoatInfo on either object leaves
		// the other's arrays as they were.
		currentBoatInfo boatOut = new currentBoatInfo(boatIn.boatName);
		boatOut.MMSI = boatIn.MMSI;
		boatOut.id = boatIn.id;
		boatOut.type = boatIn.type;
		boatOut.lat = boatIn.lat;
		boatOut.lon = boatIn.lon;
		boatOut.cog = boatIn.cog;
		boatOut.sog = boatIn.sog;
		boatOut.twa = boatIn.twa;
		boatOut.twd = boatIn.twd;
		boatOut.tws = boatIn.tws;
		boatOut.eff = boatIn.eff;
		boatOut.dist_loss = boatIn.dist_loss;
		boatOut.dtg = boatIn.dtg;
		boatOut.dbl = boatIn.dbl;
		boatOut.ranking = boatIn.ranking;
		boatOut.current_leg = boatIn.current_leg;
		boatOut.last_cmd_type = boatIn.last_cmd_type;
		boatOut.race_finished = boatIn.race_finished;
		boatOut.finish_time = boatIn.finish_time;
		boatOut.serverTimeStamp = boatIn.serverTimeStamp;
		boatOut.serverTimeRunning = boatIn.serverTimeRunning;
		boatOut.messageBoatName = boatIn.messageBoatName;
		boatOut.msg = boatIn.msg;
		return boatOut;
	}

	/**
	 * Reads the boat document at boatURL, with the chat messages of channel sent after chatTime
	 * (seconds). Returns false, leaving the fields as they were, when the read fails.
	 */
	public boolean getBoatInfo(String boatURL, String token, double chatTime, int channel, Gui window) {
		Document doc;
		try {
			// chatTime is written with three decimals under Locale.ROOT so the decimal mark is a
			// dot in any default locale; 1712.5 gives chattime=1712.500. An IO or parser error
			// from readXML ends the read before any field changes.
			doc = SOLConnection.readXML(boatURL + "?token=" + token + "&chattime="
					+ String.format(java.util.Locale.ROOT, "%.3f", chatTime) + "&channel=" + channel);
		} catch (IOException | ParserConfigurationException | SAXException e) {
			window.addOutputLine("Could not read the boat data: " + e.toString());
			return false;
		}
		// Declared outside the loop so the catch can report the text that failed to parse.
		String value = null;
		try {
			// Only direct children of the root are visited. Whitespace text nodes, named #text,
			// and unknown element names match no case and are skipped.
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);
				value = n.getTextContent();
				switch (n.getNodeName()) {
				case "id": id = value; break;
				case "boatName": boatName = value; break;
				case "type": type = value; break;
				case "MMSI": MMSI = Integer.parseInt(value); break;
				case "lat": lat = Double.parseDouble(value); break;
				case "lon": lon = Double.parseDouble(value); break;
				case "cog": cog = Double.parseDouble(value); break;
				case "sog": sog = Double.parseDouble(value); break;
				case "twa": twa = Double.parseDouble(value); break;
				case "twd": twd = Double.parseDouble(value); break;
				case "tws": tws = Double.parseDouble(value); break;
				case "eff": eff = Double.parseDouble(value); break;
				case "dist_loss": dist_loss = Double.parseDouble(value); break;
				case "dtg": dtg = Double.parseDouble(value); break;
				case "dbl": dbl = Double.parseDouble(value); break;
				case "ranking": ranking = value; break;
				case "current_leg": current_leg = value; break;
				case "last_cmd_type": last_cmd_type = value; break;
				case "race_finished": race_finished = Boolean.parseBoolean(value); break;
				case "finish_time": finish_time = value; break;
				case "serverTimeStamp": serverTimeStamp = Double.parseDouble(value); break;
				// Only an element can be named chats, so the cast holds. A report without a chats
				// element leaves the messages of an earlier read in place.
				case "chats": readChats((Element) n); break;
				}
			}
		} catch (NumberFormatException e) {
			// A bad number stops the loop, but fields matched before it keep their new values, so
			// a false return can leave old and new data mixed. Only NumberFormatException is
			// caught here.
			window.addOutputLine("Boat data value " + value + " is not a number");
			return false;
		}
		return true;
	}

	private void readChats(Element chats) {
		ArrayList<String> names = new ArrayList<>();
		ArrayList<String> texts = new ArrayList<>();
		// getElementsByTagName searches all descendants, so chat elements at any depth count. Each
		// must contain name and msg elements, or item(0) is null and a NullPointerException
		// propagates out of getBoatInfo.
		NodeList list = chats.getElementsByTagName("chat");
		for (int i = 0; i < list.getLength(); i++) {
			Element chat = (Element) list.item(i);
			names.add(chat.getElementsByTagName("name").item(0).getTextContent());
			texts.add(chat.getElementsByTagName("msg").item(0).getTextContent());
		}
		// Both lists grow together, so the two arrays have equal length and the i-th name belongs
		// to the i-th text; an empty chats element gives two empty arrays.
		messageBoatName = names.toArray(new String[0]);
		msg = texts.toArray(new String[0]);
	}
}
