/*
 * Stand-in for the GPX reader pt.karambola.gpx, which no registry serves: only what
 * waypoints.loadGPX calls. Reads the <wpt> elements of a GPX file with the JDK's DOM parser.
 */
package pt.karambola.gpx.io;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pt.karambola.gpx.beans.Gpx;
import pt.karambola.gpx.beans.Point;

public class GpxFileIo {

	/** The file's waypoints, or null when it cannot be read */
	public static Gpx parseIn(String fileName) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			NodeList wpts = dbf.newDocumentBuilder().parse(new File(fileName)).getElementsByTagName("wpt");
			Gpx gpx = new Gpx();
			for (int i = 0; i < wpts.getLength(); i++) {
				Element wpt = (Element) wpts.item(i);
				NodeList names = wpt.getElementsByTagName("name");
				gpx.getPoints().add(new Point(Double.valueOf(wpt.getAttribute("lat")), Double.valueOf(wpt.getAttribute("lon")),
						names.getLength() > 0 ? names.item(0).getTextContent() : null));
			}
			return gpx;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
