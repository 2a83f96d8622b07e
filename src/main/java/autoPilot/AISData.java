package autoPilot;

import grib.GribFactory;
import grib.GribValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads the other boats in a race, calculating what speeds and headings could
 * be achieved on the current wind. Sleeps for 30 seconds between each update.
 */
public class AISData implements Runnable{
	Initialise init;
	Gui window;
	/** GribFactory with current wind data */
	public GribFactory gf;
	/** Boat polars */
	public BoatPolar BP;
	/** Current race data downloaded from server */
	Document raceInfo;
	/** All of the boats in the selected race */
	Document boatInfo;
	/** All of the boats in the selected race */
	public volatile ArrayList<currentBoatInfo> boatList;
	/** True if boat data has been downloaded successfully */
	public boolean AISReady = false;
	
	public AISData(Initialise init, Document raceInfo, GribFactory gf, BoatPolar BP, Gui window){
		this.init = init;
		this.window = window;
		this.raceInfo = raceInfo;
		this.BP = BP;
		this.gf = gf;
	}
	
	@Override
	public void run(){
		SOLConnection SOL = new SOLConnection();

		final DocumentBuilderFactory dbf 
		= DocumentBuilderFactory.newInstance();
		boolean started = false;
		// Each pass waits for the NMEA server, downloads the boat list, rebuilds boatList, then
		// sleeps 30 seconds. An interrupt during any wait or sleep ends the thread.
		while (true){
			if (!window.NMEAServerRunning) {
				window.addOutputLine("AIS waiting for NMEA connection");
			}
			// Polls every 500 ms. Because started is reset only while waiting, the "detected"
			// message appears once per reconnection rather than on every 30 second pass.
			while(true){
				if (window.NMEAServerRunning) {
					if (!started) window.addOutputLine("AIS detected NMEA connection - starting");
					started = true;
					break;
				} else {			
					try {
						Thread.sleep(500);
						started = false;
					} catch (InterruptedException e) {
						return;
					}
				}
			}

			boolean gotBoats = false;
			// Retries until a list arrives. An IOException is treated as an expired token:
			// needNewToken is raised and this thread blocks until it is cleared, then tries again.
			while (!gotBoats) {
				try{
					boatInfo = SOL.getBoatList(init, window);
					gotBoats = true;
				} catch (IOException ioe1){
					ioe1.printStackTrace();
					if (!window.needNewToken){
						window.needNewToken = true;
					}
					// Wait until a new token has been obtained
					while (window.needNewToken){
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
				} 
			}
			// A new list is built and takes the old one's place only when filled, so readers never
			// see it part built.
			ArrayList<currentBoatInfo> boats = new ArrayList<currentBoatInfo>();
			try {
				dbf.newDocumentBuilder();
				NodeList xml = boatInfo.getDocumentElement()
						.getElementsByTagName("boat");
				for (int i = 0; i < xml.getLength(); i++) {
					currentBoatInfo boat = new currentBoatInfo("");
					Node n = xml.item(i);
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						Element e = (Element) n;
						NodeList nodes = n.getChildNodes();
						for (int j = 0; j < nodes.getLength(); j++) {
							if ("id".equals(nodes.item(j).getNodeName())) {
								boat.id = nodes.item(j).getChildNodes().item(0)
										.getNodeValue();
							}
							if ("name".equals(nodes.item(j).getNodeName())) {
								boat.boatName = nodes.item(j).getChildNodes().item(0)
										.getNodeValue();
							}
							if ("type".equals(nodes.item(j).getNodeName())) {
								boat.type = nodes.item(j).getChildNodes().item(0)
										.getNodeValue();
							}
							if ("lon".equals(nodes.item(j).getNodeName())) {
								boat.lon = Double.parseDouble(nodes.item(j).getChildNodes()
										.item(0).getNodeValue());
							}
							if ("lat".equals(nodes.item(j).getNodeName())) {
								boat.lat = Double.parseDouble(nodes.item(j).getChildNodes()
										.item(0).getNodeValue());
							}
							if ("cog".equals(nodes.item(j).getNodeName())) {
								boat.cog = Double.parseDouble(nodes.item(j).getChildNodes()
										.item(0).getNodeValue());
							}
						}
						// The boat IDs in the XML boat file are MMSI numbers
						boat.MMSI = Integer.parseInt(boat.id);

						double lon = boat.lon;
						// Across the date line, western longitudes are shifted past 180 for the
						// weather lookup only, e.g. -170 becomes 190. boat.lon keeps the original
						// value.
						if (window.dateLine & boat.lon < 0) lon += 360;
						// Boats are added only once weather is loaded. Without it the list stays
						// empty but AISReady is still set.
						if (window.gotWeather){
							Date now = Calendar.getInstance().getTime();
							GribValues gv = gf.getGribValues(now, lon, boat.lat);
							boat.twd = gv.twd;
							boat.tws = gv.tws;
							boat.twa = utils.bearing2twa(boat.twd, boat.cog);		

							// twa is in radians and is converted to degrees here. sog is therefore
							// the polar speed for this wind, not a reported speed.
							boat.sog = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.toDegrees(Math.abs(boat.twa)), boat.tws);
							boat.serverTimeStamp = now.getTime();

							boats.add(boat);
						}
					} 
				}
			} catch (ParserConfigurationException | GribFactory.GribDateException
					| utils.InterpolationException e1) {
				e1.printStackTrace();
			} catch (InterruptedException e1) {
				return;
			}
			boatList = boats;
			AISReady = true;
			try{
				Thread.sleep(30000);
			}catch (InterruptedException e){
				break;
			}
		}
	}
}
