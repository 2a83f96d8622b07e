package autoPilot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SOLConnection {
	
	String fileStem;
	String filePath;
	String inFileName;
	String token;
	URLConnection url;
	String URLString;
	double minlon, maxlon;
	double minlat, maxlat;
	int imax, imin, jmax, jmin;
	
	/** Races available for the current sailor */
	protected static Collection<Race> races = null;
	/** Time of most recent update list query */
	protected static long lastRacelistUpdate = 0;
	/** Delay between allowed list queries (in msec) */
	protected static final long updateDelay = 300000;
	
	protected static final long boatUpdateDelay = 10 * 1000;
	
	/**
	 * Returns the token, or "error" when the reply has none or any IO or parse failure occurs;
	 * nothing is thrown. On success the token is also stored in init.token.
	 */
	public String getSOLToken(Initialise init, Gui window){
		String URLString = 
				AutoPilot.solURL + "/webclient/authenticate.xml?" +
						"username=" + URLEncoder.encode(init.username, StandardCharsets.UTF_8) +
						";password=" + URLEncoder.encode(init.password, StandardCharsets.UTF_8) + 
						";race_id="+ init.race_id;
		token = "error";
		try {
			DocumentBuilderFactory dbf 
					= DocumentBuilderFactory.newInstance();
			// External entities are disabled so the downloaded XML cannot pull in other files or
			// URLs while it is parsed.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			url = new URL(URLString).openConnection();

			window.addOutputLine("Logging on and getting token as " + init.username);
			Document doc = db.parse(url.getInputStream());
			NodeList xml = doc.getDocumentElement()
					.getElementsByTagName("token");
			if (xml.getLength() > 0){
				Node n = xml.item(0);
				NodeList nodes = n.getChildNodes();
				// An empty token element makes item(0) null. The resulting NullPointerException is
				// caught and "error" is returned.
				token = nodes.item(0).getNodeValue();
				init.token = token;
			} 		
			// Only whether a token arrived is printed, never its value.
			window.addOutputLine("Token is " + ("error".equals(token) ? token : "received"));
		} catch (IOException | ParserConfigurationException 
					| SAXException | NullPointerException e) {
			return token;
		}
		return token;
	}
	
	/**
	 * The race file is cached per race id under SOLGribXml and downloaded only when absent, so an
	 * existing copy is reused however old it is. On failure null is returned and the file is
	 * renamed to .error, replacing any earlier .error, so the next call downloads afresh.
	 */
	public Document getRaceInfo(Initialise init, Gui window){
		final DocumentBuilderFactory dbf 
		  = DocumentBuilderFactory.newInstance();
		Document doc = null;
		File f = null;
		String inFileName = null;
		FileInputStream fin = null;
		BufferedInputStream in = null;

		try {
			String dir = "SOLGribXml";
			File gribDir = new File(dir);
			if (!(gribDir.exists())){
				if (!utils.makeDir(dir)){
					window.addOutputLine("Unable to create directory " +
							gribDir.getAbsolutePath());
					return null;
				} else {
					window.addOutputLine("Created directory " + gribDir.getAbsolutePath());

				}
			}
			inFileName = gribDir.getAbsolutePath() +
					System.getProperty("file.separator") +
					"auth_raceinfo_" + init.race_id + ".xml";
			URLString = AutoPilot.solURL +
						"/webclient/webclient/auth_raceinfo_" + init.race_id + ".xml?" 
						+ "token=" + init.token;
			f = new File(inFileName);
			window.addOutputLine("Getting race information " + init.username 
					+ " for race " + init.race_id);
			// The URL is printed only up to "token=", followed by ***, keeping the token out of
			// the output.
			window.addOutputLine("Using URL: " + URLString.substring(0, URLString.indexOf("token=") + 6) + "***");
			
			if (f.exists() == false){
				if(!utils.urlToFile(URLString, inFileName, 15000, window)){
					return null;
				}	
			} else {
				window.addOutputLine(inFileName + " already exists. Using that file.");
			}

			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			fin = new FileInputStream(inFileName);
			in = new BufferedInputStream(fin);

			doc = db.parse(in);
			in.close();
			fin.close();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			window.addOutputLine("Unable to process " + inFileName 
					+ " because of " + e.toString());
			window.addOutputLine("Renaming file to " + inFileName + ".error");
			try {
				if (in != null) in.close();
				if (fin != null) fin.close();
			} catch (IOException e1) {
				//Can't do much more?
			}
			//TODO If this is an authorization problem, we should delete the
			//file and get a new one!
			File ferror = new File(inFileName + ".error");
			if (ferror.exists()){
				ferror.delete();
				f.renameTo(ferror);
			} else {
				f.renameTo(ferror);
			}
			return null;
		} 
		return doc;
	}
	
	/** Get a list of boats from the /webclient/race_*.xml file
	 * @throws IOException */
	@SuppressWarnings("deprecation")
	public Document getBoatList(Initialise init, Gui window) throws IOException{
		final DocumentBuilderFactory dbf 
		  		= DocumentBuilderFactory.newInstance();
		Document doc = null;
		FileInputStream fin = null;
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final DocumentBuilder db = dbf.newDocumentBuilder();

			URLString = AutoPilot.solURL +
                      "/webclient/" +
                      "race_"+ init.race_id + ".xml?" +
                      "token=" + init.token;             
			url = new URL(URLString)
			          .openConnection(); 
			ReadableByteChannel rbc = Channels.newChannel(url.getInputStream());
		    // Downloads to temp.z in the working directory; getRaceTiles uses the same file name.
		    FileOutputStream fos = new FileOutputStream("temp.z");
		    fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
		    rbc.close();
		    fos.flush();
		    fos.close();
			fin = new FileInputStream("temp.z");
			// The factory detects the compression format from the leading bytes, which needs mark
			// and reset support, hence the buffered wrapper.
			BufferedInputStream in = new BufferedInputStream(fin);
			CompressorInputStream input = new CompressorStreamFactory()
					.createCompressorInputStream(in);
			doc = db.parse(input);
			input.close();
		} catch (ParserConfigurationException 
					| SAXException | CompressorException e) {
			e.printStackTrace();
			return doc = null;
		} finally {
			if (fin != null) fin.close();
		}
		return doc;
	}
	
	/** Get the name of the BoatList */
	public String getBoatURL(Document doc) {
		// Returns null when there is no boaturl element.
		NodeList xml = doc.getDocumentElement()
				.getElementsByTagName("boaturl");
		String boatURL = null;
		
		if (xml.getLength() > 0){
			Node n = xml.item(0);
			NodeList nodes = n.getChildNodes();
			boatURL = nodes.item(0).getNodeValue();
		}
		
		return boatURL;
	}
	
	/** Get the name of the weather values */
	public String getWeatherURL(Document doc) {
		NodeList xml = doc.getDocumentElement()
				.getElementsByTagName("weatherurl");
		String weatherURL = null;
		if (xml.getLength() > 0){
			Node n = xml.item(0);
			NodeList nodes = n.getChildNodes();
			weatherURL = nodes.item(0).getNodeValue();
		}
		return weatherURL;
	}

	/** Get the number of waypoints, tracks or polymarks etc. for a depth of
	 * 1 of the DOM model
	 * @param doc XML Dom document object
	 * @param tag XML element name as a String
	 * @return number of elements as an Integer
	 */
	public Integer getNumElements(Document doc, String tag) {
		// Counts space-separated values in the first matching element as spaces plus one, e.g. "1
		// 2 3" gives 3. Consecutive spaces each count. Returns 0 when the tag is absent.
		String tagVal;
		int numElements = 0;
		NodeList xml = doc.getDocumentElement()
				.getElementsByTagName(tag);
		if (xml.getLength() > 0){
			Node n = xml.item(0);
			NodeList nodes = n.getChildNodes();
			tagVal = nodes.item(0).getNodeValue();
			numElements = tagVal.length() - 
					tagVal.replaceAll(" ", "").length() + 1;
		} 
		return numElements;
	}

	/** Get the value of an XML element for a depth of
	 * 1 of the DOM model
	 * @param doc XML Dom document object
	 * @param tag XML element name as a String
	 * @return value as a String
	 */
	public static String getElements(Document doc, String tag) {
		// Returns null when the tag is absent or has no child node.
		String tagVal = null;
		NodeList xml = doc.getDocumentElement()
				.getElementsByTagName(tag);
		if (xml.getLength() > 0){
			Node n = xml.item(0);
			NodeList nodes = n.getChildNodes();
			//Just check that there is a value as well as a node
			if (nodes.getLength () > 0){
				tagVal = nodes.item(0).getNodeValue();
			}
		}
		return tagVal;
	}

	/** Reads the XML document at path on the race server, without external entities */
	public static Document readXML(String path) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return dbf.newDocumentBuilder().parse(new URL(AutoPilot.solURL + path).openStream());
	}

	/** Get a list of a single value (e.g. id) in a list of elements 
	 * e.g. polymarks with id, name etc.
	 * @param doc XML Dom document object
	 * @param tag XML element name as a String
	 * @param node sub-element of the tag you want
	 * @return List of nodes as a String
	 */
	public static String[] getElementList(Document doc, String tag, String node) {
		// One slot per matching tag, in document order. A slot stays null when its element lacks
		// the sub-element; if the sub-element repeats, the last value wins.
		String[] tagVal;
		NodeList xml = doc.getDocumentElement()
				.getElementsByTagName(tag);
		tagVal = new String[xml.getLength()];
		for (int i = 0; i < xml.getLength(); i++) {
			Node n = xml.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				final Element e = (Element) n;
				NodeList nodes = n.getChildNodes();
				for (int j = 0; j < nodes.getLength(); j++) {
					if (node.equals(nodes.item(j).getNodeName())) {
						tagVal[i] = nodes.item(j).getChildNodes().item(0).getNodeValue();
					}
				}
			} 
		}
		return tagVal;
	}
	
	/** Get a list of active races
	 */
	public Collection<Race> getRaces() {
		// Check if we need to query the SOL server
		if (lastRacelistUpdate + updateDelay < System.currentTimeMillis()) {
			
			// The previous list is replaced before querying, so a network or parse failure returns
			// an empty or partial list.
			races = new ArrayList<Race>();

			try {
				// TODO SyncHttpClient, AsyncHttpCallback
				URL url = new URL(AutoPilot.solURL + "/webclient/races.xml?filter=active");

				final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				final DocumentBuilder db = dbf.newDocumentBuilder();
				final Document doc = db.parse(url.openStream());

				NodeList xmlRaces = doc.getDocumentElement().getElementsByTagName("race");
				for (int i = 0; i < xmlRaces.getLength(); i++) {
					Node n = xmlRaces.item(i);
					// A race missing its id or name is still added, with 0 or "error" in its
					// place.
					int raceid = 0;
					String racename = "error";
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						NodeList nodes = n.getChildNodes();
						for (int j = 0; j < nodes.getLength(); j++) {
							if ("id".equals(nodes.item(j).getNodeName())) {
								raceid = Integer.parseInt(nodes.item(j)
								.getChildNodes().item(0).getNodeValue());
							}
							if ("name".equals(nodes.item(j).getNodeName())) {
								racename = nodes.item(j)
								.getChildNodes().item(0).getNodeValue();
							}
						}
					}
					races.add(new Race(raceid, racename));
				}
			} catch (SAXException | ParserConfigurationException | IOException e) {
				e.printStackTrace();
			}
		}
		return races;
	}

/** Get a map of the tiles required for the race.  Note the way SOL lets
 * you zoom by setting the tilemap field.
 * 
 * TODO Currently, simply skip files that exist.  Need to update with a list
 * of competitors.  Where the list of competitors changes, need to delete the 
 * tile.  Where a boat moves in and out of lock or you pick up a suite of
 * new boats you need to make sure they're included in the files <- how?  I 
 * think you would need to keep track of something close to a record but indexed
 * as in say <boat> ... <id> ... <\id> ... <\boat> - note that each instance of 
 * <boat> means a record and you don't even know if all the boats are present in
 * the file... <- but that's the same for all the html/xml files and PFM works
 * 
 * @param raceInfo race data holding the tilemap field
 * @param minlon minimum longitude in the region in an unmodified 
 * value between -180 E and 180 W
 * @param maxlon maximum longitude in the region in an unmodified 
 * value between -180 E and 180 W
 * @param minlat minimum latitude in the region in an unmodified 
 * value between +90 N and -90 S
 * @param maxlat maximum latitude in the region in an unmodified 
 * value between +90 N and -90 S
 *  */
	public Integer getRaceTiles(Document raceInfo, int minlon, int maxlon
						, int minlat, int maxlat, Gui window) {
		//Get the tilemap
		String tilemap = getElements(raceInfo, "tilemap");
		int count = 0;
		int factor = 1;
		//set the scaling factor for x and y
		if (tilemap.matches("i")) factor = 2;
		// Integer division truncates toward zero. With factor 2, minlon -11 gives -5 + 90 = 85;
		// with factor 1, minlon 10 gives 190 and minlat -30 gives 60.
		imin = minlon / factor + 180/factor;
		imax = maxlon / factor + 180/factor;
		jmin = minlat / factor + 90/factor;
		jmax = maxlat / factor + 90/factor;

		window.addOutputLine("Loading tiles " + imin + "_" + jmin + " to " 
				+ imax + "_" + jmax);
		
		int n = 0;
		final int buffersize = 1024;
		FileOutputStream out = null;
		File tempFile;
		URLConnection url;
		try { 
			//create a tile dir if necessary
			File tileDir = new File("tiles");
			if (! tileDir.exists()) {
				boolean result = false;
				try{
					result = tileDir.mkdir();
				} catch(SecurityException se){
					window.addOutputLine("Unable to create directory " 
							+ tileDir.getAbsolutePath());
					return 0;
				}        
				if(result) {    
					window.addOutputLine("Created directory " + tileDir.getAbsolutePath());  
				}
			}
			tempFile = new File("temp.z");

			// Both bounds are inclusive. count includes tiles already on disk, so the return value
			// is the size of the rectangle, or 0 on any failure.
			for (int i = imin; i <= imax; i++){
			    for (int j = jmin; j <= jmax; j++){
					count++;
			    	String filenameZ = i + "_" + j + ".xml.z";
					String filename = tileDir.getAbsolutePath() + 
							System.getProperty("file.separator") +
							i + "_" + j + ".xml";
					File tileFile = new File(filename);
					// If the tile already exists don't download it
					if (!tileFile.exists()) {
						url = new URL(AutoPilot.solURL + 
								"/site_media/maps/tiles/" + tilemap + "/" + 
								filenameZ + "?").openConnection();
	
						ReadableByteChannel rbc = Channels.newChannel(url.getInputStream());
					    // Each tile passes through temp.z and is then decompressed into
					    // tiles/i_j.xml in 1024-byte chunks. temp.z is deleted only after the loop
					    // completes.
					    FileOutputStream fos = new FileOutputStream(tempFile);
					    fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
					    rbc.close();
					    fos.flush();
					    fos.close();
	
					    FileInputStream fin = new FileInputStream("temp.z");
					    BufferedInputStream in = new BufferedInputStream(fin);			
					    out = new FileOutputStream(filename);
					    CompressorInputStream input = new CompressorStreamFactory()
					    			.createCompressorInputStream(in);
					    final byte[] buffer = new byte[buffersize];
					    n = 0;
					    window.addOutputLine("Writing tile " + filename);
					    while (-1 != (n = input.read(buffer))) {
					        out.write(buffer, 0, n);
					    }
					    out.close();		   
					    input.close();		    
					}
				}
			}
			tempFile.delete();
		} catch (CompressorException | IOException e) {
			e.printStackTrace();
			return 0;
		}
		return count;
	}
}
