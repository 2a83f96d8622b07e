/*
 * Holds one route waypoint with its steering, timing and state fields, plus static helpers that
 * load, save and select lists of waypoints. Lists come from a comma-separated file or a GPX file
 * through Load, or from race XML through getCourseWaypoints, and checkWPType turns each two-letter
 * control code into steering, performance-loss, VMG and hop flags. getCurrentWaypoint and
 * getCurrentWaypointList walk a list in order to find the next unpassed waypoints, marking
 * waypoints passed as arrival times or target names require. Dump writes a list back in the same
 * four-field shape Load reads, using a "!" name prefix to carry the passed state, and WriteWPGpx
 * exports a list as GPX waypoints and a route.
 */
package autoPilot;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.karambola.gpx.beans.Gpx;
import pt.karambola.gpx.beans.Point;
import pt.karambola.gpx.io.GpxFileIo;

public class waypoints {

    public double lat;
    public double lon;
    public double bearing;
    /**
     * Defaults to 1.0 for every new waypoint; no method here changes it, and clone copies it
     * across.
     */
    public double performanceLoss = 1.0;
    /**
     * In checkWPType the sign is -1 for "-" and "V" control codes and +1 otherwise.
     */
    public double twa;
    public double sog;
    public double previousTWA;
    public double DCValue;
    public double nextBearing;
    public double nextTWA;
    public String name;
    public String control;
    /**
     * Names another waypoint that getCurrentWaypointList marks passed, through setPassed, once
     * this waypoint is collected.
     */
    public String targetName = "";
    public String DCCommand;
    public int id;
    public int twaSign;
    /**
     * Set on load when the name starts with "!", and set again by the time check in
     * getCurrentWaypoint or by setPassed.
     */
    public boolean passed;
    public boolean steerCC;
    public boolean usePL;
    public boolean twaNotOK = false;
    public boolean hopping = false;
    /**
     * Set by getCurrentWaypoint and getCurrentWaypointList to true only for the final unpassed
     * waypoint in the list.
     */
    public boolean lastWP;
    public boolean finishWP = false;
    boolean wpLoaded;
    public boolean maxVMG;
    public boolean targetWP = false;
    public boolean gybeMark = false;
    public boolean up;
    public boolean useMaxVMG;
    /**
     * Recomputed by Dump for each waypoint just before writing it, so any value set elsewhere is
     * replaced there.
     */
    public boolean writeWP = true;
    public boolean endWaypoint = false;
    /**
     * Long.MAX_VALUE means no arrival is known; the time check in getCurrentWaypoint never passes
     * such a waypoint, and getCurrentWaypointList always stops after one.
     */
    public long arrivalTime = Long.MAX_VALUE;
    public long timeToNextWaypoint;
    public short wpType;
    public short hopType;
    /**
     * Type codes stored in wpType. They are instance fields, so callers read them through a
     * waypoint, as in wp.WP.
     */
    public final short DC = 0;
    public final short PORT_WP = 1;
    public final short STARTBOARD_WP = 2;
    public final short WP = 3;
    public final short COURSE = 4;
    public final short DP = 5;
    /**
     * Hop codes stored in hopType, chosen by the first control letter in checkWPType.
     */
    public final short H = 1;
    public final short N = 2;
    public final short W = 3;   
    public double gybeTWA;
    public boolean switchVMG=false;

    /**
     * Returns null when the file cannot be opened, an empty list for a blank name, and a cleared
     * list when a duplicate aborts the load. If a read or number error stops the loop partway, the
     * waypoints parsed before it are returned. GPX files are passed to loadGPX instead.
     */
    public static ArrayList<waypoints> Load(String inFileName, Initialise init, boolean useVMG, boolean checkDuplicate, Gui window) {
        ArrayList<waypoints> wplist = new ArrayList();
        FileReader filein = null;
        // Maps each accepted waypoint name to its line number in the file, so a repeated name can
        // be reported with the line of its first use.
        HashMap<String, Integer> hm = new HashMap<>();
        boolean loadError = false;

        // Check we've got a filename
        if (inFileName.length() <= 1) {
            window.addOutputLine("ERROR: Waypoint filename is blank");
            return wplist;
        }
        // The extension is everything from the first dot on; for example "race.csv" gives ".csv",
        // and a name with no dot gives an empty extension.
        String fileExtension = inFileName.indexOf('.') < 0 ? "" : inFileName.substring(inFileName.indexOf('.'), inFileName.length());

        // Open the file and read contents   
        try {
            filein = new FileReader(inFileName);
        } catch (FileNotFoundException ex) {
            window.addOutputLine("ERROR: Waypoint file " + inFileName + " not found.");
            wplist = null;
            return null;
        }
        window.addOutputLine("Reading waypoints from " + inFileName);
        // GPX files are handled separately
        if (fileExtension.matches(".gpx")) {
            try {
                // The reader opened above only confirmed that the file exists; loadGPX parses the
                // file again by name.
                filein.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            wplist = loadGPX(inFileName, window);
            return wplist;
        }
        int i = 0;
        BufferedReader reader = new BufferedReader(filein);
        String buffer;
        waypoints lastwp = new waypoints();
        boolean started = false;
        try {
            while ((buffer = reader.readLine()) != null) {
                waypoints wp = new waypoints();
                // White space is removed before splitting, so " A , TN , 50.1 , -1.2 " parses the
                // same as "A,TN,50.1,-1.2".
                buffer = buffer.replaceAll("\\s", "");  // replace all white space
                String[] nextLine = buffer.split(",");
                i++; // File line number

                // Strip header
                if (nextLine[0].matches("WPName")) {
                    continue;
                }
                // Check for correct line format

                if (nextLine.length > 3) {

                    wp.name = nextLine[0];
                    wp.control = nextLine[1].toUpperCase();
                    // Called before the coordinates are parsed; it needs only wp.control and the
                    // flags from init.
                    checkWPType(wp, init.steerCC, init.usePerformanceLoss, useVMG);
                    if (hm.get(wp.name) != null & checkDuplicate == true) {
                        int j = hm.get(wp.name);
                        window.addOutputLine("\nWaypoint " + wp.name + " has identical name to number " + j + ". Aborted\n");
                        wplist.clear();
                        JOptionPane.showMessageDialog(window,
                                "Waypoint " + wp.name + " has identical name to number " + j + ". Aborted",
                                "Waypoint Read Error",
                                JOptionPane.ERROR_MESSAGE);
                        return wplist;

                    }
                    if (wp.maxVMG == true) {
                        window.addOutputLine("Waypoint " + wp.name + " is a maxVMG waypoint with TWA sign " + wp.twaSign);
                    }
                    wp.lat = Double.parseDouble(nextLine[2]);
                    wp.lon = Double.parseDouble(nextLine[3]);

                    if (wp.name.startsWith("!")) {
                        wp.passed = true;
                    } else {
                        wp.passed = false;
                    }

                    // Add the waypoint to the list if it isn't a duplicate
                    if (wp.lon != 0) {
                        if (started) {
                            // A waypoint is kept if either coordinate differs from the previous
                            // kept one, or if exactly one of the two is passed, or if checking is
                            // off. For example "A,TN,10,20" followed by "!B,TN,10,20" is accepted
                            // because the passed states differ.
                            if ((wp.lon != lastwp.lon | wp.lat != lastwp.lat | wp.passed ^ lastwp.passed) | checkDuplicate == false) {
                                wplist.add(wp);
                                hm.put(wp.name, i);
                            } else {
                                window.addOutputLine("\nWaypoint " + wp.name + " has identical coordinates to " + lastwp.name + ". Aborted\n");
                                wplist.clear();
                                JOptionPane.showMessageDialog(window,
                                        "\nWaypoint " + wp.name + " has identical coordinates to " + lastwp.name + ". Aborted",
                                        "Waypoint Read Error",
                                        JOptionPane.ERROR_MESSAGE);
                                return wplist;
                            }
                        } else {
                            wplist.add(wp);
                            hm.put(wp.name, i);
                        }
                        // Only these four fields of lastwp are read by the comparison above, so
                        // only these are copied.
                        lastwp.lon = wp.lon;
                        lastwp.lat = wp.lat;
                        lastwp.name = wp.name;
                        lastwp.passed = wp.passed;
                        started = true;
                    }

                } else {
                    window.addOutputLine("Waypoint " + buffer + " is invalid.");
                    loadError = true;
                }
            }
        } catch (IOException | NumberFormatException ex) {
            JOptionPane.showMessageDialog(window,
                    "Error reading line " + i + " from file " + inFileName,
                    "Waypoint Read Error",
                    JOptionPane.ERROR_MESSAGE);
            window.addOutputLine("Error reading line " + i + " from file " + inFileName);
            ex.printStackTrace();
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return wplist;
        }

        try {
            filein.close();
            reader.close();
        } catch (IOException ex) {
            window.addOutputLine("Error Closing File " + inFileName);
            ex.printStackTrace();
        }
        if (loadError) {
            JOptionPane.showMessageDialog(window,
                    "Errors loading waypoints - check Feedback for details.",
                    "Waypoint Read Error",
                    JOptionPane.ERROR_MESSAGE);
        }

        return wplist;
    }

    /**
     * Tries "name_backup.ext", then "name_backup_1.ext", "name_backup_2.ext" and so on until a
     * name is free, then copies the file there. For example "wp.csv" becomes "wp_backup.csv", or
     * "wp_backup_1.csv" if that name is taken. Returns false only if the copy throws.
     */
    public static boolean makeBackupFile(String inFileName, Gui window) {

        File outFile = null;
        File inFile = null;
        String fileExtension = inFileName.indexOf('.') < 0 ? "" : inFileName.substring(inFileName.indexOf('.'), inFileName.length());
        String appendage = "";
        int counter = 0;
        String outFileName;
        inFile = new File(inFileName);
        do {
            outFileName = inFileName.substring(0, inFileName.length() - fileExtension.length()) + "_backup" + appendage + fileExtension;
            outFile = new File(outFileName);
            counter++;
            appendage = "_" + counter;
        } while (outFile.exists());
        try {
            utils.CopyFile(inFile, outFile);
        } catch (IOException ex) {
            window.addOutputLine("Could not make backup waypoint file " + outFileName);
            return false;
        }
        return true;
    }

    /**
     * Only latitude, longitude and name are taken from each GPX point. control stays null, so Dump
     * later fills it from the defaults in Initialise.
     */
    private static ArrayList<waypoints> loadGPX(String inFileName, Gui window) {

        ArrayList<waypoints> wplist = new ArrayList<>();
        System.out.println("Into Load");
        Gpx gpx = GpxFileIo.parseIn(inFileName);

        List<Point> ptList = gpx.getPoints();
        Iterator<Point> it = ptList.iterator();
        while (it.hasNext()) {
            Point pt1 = it.next();
            waypoints wp = new waypoints();
            wp.lat = pt1.getLatitude();
            wp.lon = pt1.getLongitude();
            wp.name = pt1.getName();
            wplist.add(wp);

        }
        return wplist;
    }

    /**
     * Resets the flags to the defaults given by the caller, then reads the first control letter as
     * the steering mode and the second as the performance-loss choice. For example "+P" with
     * useVMG sets a starboard max-VMG waypoint with twaSign 1 and usePL true. A one-letter code
     * keeps all the defaults, and so does an unknown letter in either position. finishWP and
     * switchVMG are only ever set here, never cleared.
     */
    public static void checkWPType(waypoints wp, boolean steerCC, boolean usePerformanceLoss, boolean useVMG) {
        wp.maxVMG = false;
        wp.twaSign = 1;
        wp.hopping = false;
        wp.hopType = wp.H;
        wp.steerCC = steerCC;
        wp.usePL = usePerformanceLoss;
        wp.wpType = wp.WP;
        if (wp.control.length() > 1) {
            String control1 = wp.control.substring(0, 1);
            String control2 = wp.control.substring(1, 2);
            switch (control2) {
                case "P":
                    wp.usePL = true;
                    break;
                case "N":
                    wp.usePL = false;
                    break;
            }
            switch (control1) {
                case "C":
                    wp.steerCC = true;
                    break;
                case "V":
                    // Without useVMG, "V", "-" and "+" only turn off course-to-compass steering
                    // and leave the waypoint a plain WP.
                    if (useVMG) {
                        wp.maxVMG = true;
                        wp.twaSign = -1;
                        wp.wpType = wp.PORT_WP;
                        wp.switchVMG=true;
                    }
                    wp.steerCC = false;
                    break;
                case "-":
                    if (useVMG) {
                        wp.maxVMG = true;
                        wp.twaSign = -1;
                        wp.wpType = wp.PORT_WP;
                    }
                    wp.steerCC = false;
                    break;
                case "+":
                    if (useVMG) {
                        wp.maxVMG = true;
                        wp.twaSign = 1;
                        wp.wpType = wp.STARTBOARD_WP;
                    }
                    wp.steerCC = false;
                    break;

                case "T":
                    wp.steerCC = false;
                    break;
                    
                // The same letter means a hop type in first position but "no performance loss" in
                // second, so "NN" gives a type-N hop with usePL false.
                case "N":
                    wp.hopping = true;
                    wp.steerCC = true;
                    wp.hopType = wp.N;
                    break;
                    
                case "W":
                    wp.hopping = true;
                    wp.steerCC = true;
                    wp.hopType = wp.W;
                    break;
                    
                    case "H":
                    wp.hopping = true;
                    wp.steerCC = true;
                    wp.hopType = wp.H;
                    break;
                    
                    case "F":
                        wp.finishWP=true;
                        break;

            }
        }
    }

    /**
     * Walks the list in order, writing each visited waypoint's index into id, and returns the
     * first unpassed one with lastWP set. If every waypoint is passed it returns the final list
     * element, and for an empty list it returns a new waypoint; both have lastWP true.
     */
    public static waypoints getCurrentWaypoint(ArrayList<waypoints> wplist, boolean checkTime, Gui window) {
        waypoints wp = new waypoints();
        wp.lastWP = true;
        long currentTime = Calendar.getInstance().getTimeInMillis();
        for (int i = 0; i < wplist.size(); i++) {
            wp = wplist.get(i);
            wp.id = i;
            if (checkTime) {
                // With checkTime, any waypoint whose arrival time is already behind the clock is
                // marked passed in place before the unpassed test below.
                if (wp.arrivalTime < currentTime) {
                    wp.passed = true;
                    wplist.set(i, wp);
                }
            }

            if (wp.passed == false) {
                window.addOutputLine("Got WP : " + wp.name + " size : " + wplist.size() + " index : " + i);
                if (i == (wplist.size() - 1)) {
                    wp.lastWP = true;
                    window.addOutputLine("Got WP : " + wp.name + " size : " + wplist.size() + " index : " + i + " LW : " + wp.lastWP);
                    wp.lastWP = true;

                } else {
                    wp.lastWP = false;
                    window.addOutputLine("Got WP : " + wp.name + " size : " + wplist.size() + " index : " + i + " LW : " + wp.lastWP);
                }
                return wp;
            }
        }
        wp.lastWP = true;

        return wp;
    }
    
    /**
     * Returns the first unpassed waypoint and then each following one, and stops after the first
     * whose arrival time is more than 30 seconds after the previous one, with the current time as
     * the start. For example, with arrivals 10, 25 and 70 seconds from now, all three are
     * returned, because 70 is 45 seconds after 25. The final unpassed waypoint always ends the
     * list with lastWP true.
     */
    public static  ArrayList<waypoints> getCurrentWaypointList(Initialise init, ArrayList<waypoints> wplist, ArrayList<waypoints> updateList, HashMap<String,Integer>wpMap, Gui window) {
        ArrayList<waypoints> tmpList = new ArrayList<>();
        ArrayList<waypoints> retList = new ArrayList<>();
        waypoints wp = new waypoints();
        waypoints wp2 = new waypoints();
        HashMap<String,Integer>tempHM = new HashMap<>();
        wp.lastWP = true;
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long currentWPTime;
        
        // Fill the temporary hash map with current waypoint info
        for (int i = 0; i < wplist.size(); i++) {
            wp = wplist.get(i);
            // Name-to-index lookup used by setPassed on wplist. If names repeat, the later index
            // is kept.
            tempHM.put(wp.name, i);
            if (wp.passed == false) {
                tmpList.add(wp);
            }
        }
        
        if(tmpList.size() > 0){
            wp=tmpList.get(0);
            currentWPTime=currentTime;
            
            for (int i = 0; i < tmpList.size(); i++) {
                wp = tmpList.get(i);
                if (i == (tmpList.size() - 1)) {
                    wp.lastWP = true;
                    System.out.println("getCurrentWaypointList: Got last WP : " + wp.name + " size : " + wplist.size() + " index : " + i + " LW : " + wp.lastWP);
                    retList.add(wp);
                    return retList;
                } else {
                    wp.lastWP = false;
                    retList.add(wp);
                    // Each collected waypoint, except the final one, marks its target as passed in
                    // wplist before the time gap is checked.
                    wplist=setPassed(tempHM,wplist,wp);

                    // Stop once the next WP is more than 30 seconds away
                     if((wp.arrivalTime-currentWPTime)>30000){ 
                        // updateList is written to the waypoint file only when more than one
                        // waypoint was collected, so the passed marks set below reach disk with a
                        // "!" prefix.
                        if(retList.size()> 1){
                            Dump(init, updateList, init.wayPointFile,true,false);
                        }
                        return retList;
                    }                    
                    // Only waypoints that do not stop the walk also mark their target passed in
                    // updateList, which is found through wpMap.
                    updateList=setPassed(wpMap,updateList,wp);
                    currentWPTime=wp.arrivalTime;
                    System.out.println("getCurrentWaypointList: Got WP : " + wp.name + " size : " + wplist.size() + " index : " + i + " LW : " + wp.lastWP);
                }
            }
            return retList;
        } else {
            return retList;
        }
        
       
    }

    /**
     * Marks the waypoint named by wp.targetName as passed, if that name is a key in the map, and
     * returns the same list. Otherwise the list is returned unchanged.
     */
    private static ArrayList<waypoints> setPassed(HashMap<String, Integer> tempHM, ArrayList<waypoints> wplist, waypoints wp) {
        waypoints checkWP;
        if (tempHM.get(wp.targetName) != null) {
            int j = tempHM.get(wp.targetName);
            checkWP = wplist.get(j);
            checkWP.passed=true;
            wplist.set(j, checkWP);
                   
            System.out.println("getCurrentWaypointList: Setting WP  " + checkWP.name+" to passed.");
        }
        
        return wplist;
    }

    /**
     * Writes one "name,control,lat,lon" line per waypoint with CRLF endings and no header, which
     * is the shape Load reads back. DP-type waypoints are skipped. Returns false if the file
     * cannot be opened or a write fails.
     */
    public static boolean Dump(Initialise init, ArrayList<waypoints> wplist, String inFileName, boolean addRounded, boolean useWPName) {
        FileWriter fileout = null;
        String c1, c2;
        try {
            fileout = new FileWriter(inFileName);
            BufferedWriter bw = new BufferedWriter(fileout);
            String lineContent = "";
            String wpName;

            int i;
            for (i = 0; i < wplist.size(); i++) {
                waypoints wp = wplist.get(i);
                if (wp.wpType == wp.DP) {
                    wp.writeWP = false;
                } else {
                    wp.writeWP = true;
                }
                if (wp.writeWP == true) {
                    c1 = "T";
                    c2 = "N";
                    // A missing control, as from GPX loading, becomes T or C followed by N or P,
                    // from the steering and performance-loss defaults in init. It is also stored
                    // back on the waypoint.
                    if (wp.control == null) {
                        if (init.usePerformanceLoss) {
                            c2 = "P";
                        }
                        if (init.steerCC) {
                            c1 = "C";
                        }
                        wp.control = c1 + c2;
                    }
                    if (useWPName == false) {
                        wpName = wp.name;
                    } else {
                        // Numbers come from the list index, including skipped DP entries, so names
                        // such as "WP000", "WP002" can leave gaps.
                        wpName = String.format("WP%03d", i);
                    }
                    if (addRounded == true) {
                        // The "!" prefix is how Load restores passed, so without addRounded passed
                        // waypoints load back as unpassed.
                        if (wpName.startsWith("!") == false & wp.passed == true) {
                            wpName = "!" + wpName;
                        }

                        // Coordinates are written to six decimals; for example 50.1234567 is
                        // written as 50.123457.
                        lineContent = wpName + "," + wp.control + "," + String.format("%.6f,", wp.lat)
                                + String.format("%.6f", wp.lon);
                    } else {
                        lineContent = wpName + "," + wp.control + "," + String.format("%.6f,", wp.lat)
                                + String.format("%.6f", wp.lon);

                    }
                    bw.write(lineContent + "\r\n");
                }
            }

            try {
                bw.close();
                fileout.close();

            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return true;
        } catch (IOException ex) {
            System.out.println("Cannot write " + inFileName);
            ex.printStackTrace();
            try {
                if (fileout != null) fileout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Reads each "waypoint" element's name, lon and lat child text, keeping only those inside the
     * box when checkLonLat is set. Two finish points are then added, and optionally the waypoints
     * from the course file. At least two waypoints must be kept, because the last two set the
     * finish line's direction. Every returned waypoint is tagged COURSE.
     */
    public static ArrayList<waypoints> getCourseWaypoints(Initialise init, Document raceInfo, Boolean checkLonLat, double minlat, double maxlat, double minlon, double maxlon, boolean loadAdditionalWaypoints, Gui window) {
        ArrayList<waypoints> courseWPlist = new ArrayList<>();
        ArrayList<waypoints> AdditionalCourseWPlist = new ArrayList<>();
        NodeList xml = raceInfo.getDocumentElement().getElementsByTagName("waypoint");

        //Dump waypoint info and load into arrayList
        for (int i = 0; i < xml.getLength(); i++) {
            waypoints cwp = new waypoints();
            cwp.maxVMG = false;
            cwp.twaSign = 1;
            cwp.steerCC=init.steerCC;
            cwp.usePL=init.usePerformanceLoss;
            Node n = xml.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                NodeList nodes = e.getChildNodes();
                for (int j = 0; j < nodes.getLength(); j++) {
                    if ("name".equals(nodes.item(j).getNodeName())) {
                        cwp.name = nodes.item(j).getChildNodes().item(0).getNodeValue();
                    }
                    if ("lon".equals(nodes.item(j).getNodeName())) {
                        cwp.lon = Double.parseDouble(nodes.item(j).getChildNodes().item(0).getNodeValue());
                    }
                    if ("lat".equals(nodes.item(j).getNodeName())) {
                        cwp.lat = Double.parseDouble(nodes.item(j).getChildNodes().item(0).getNodeValue());
                    }

                }
            }

            if (checkLonLat) {
                // The box test is inclusive on every edge.
                if ((cwp.lon >= minlon & cwp.lon <= maxlon & cwp.lat >= minlat & cwp.lat <= maxlat)) {
                    window.addOutputLine("Loaded " + cwp.name);
                    cwp.wpType = cwp.COURSE;
                    courseWPlist.add(cwp);
                }
            } else {
                cwp.wpType = cwp.COURSE;
                courseWPlist.add(cwp);
            }
        }
        int numWaypoints = courseWPlist.size();

        // Now get the Finish Line Info
        waypoints cwpfin = new waypoints(), cwp1, cwp0;

        cwp1 = new waypoints();
        cwp0 = new waypoints();
        cwp0 = courseWPlist.get(numWaypoints - 2);
        cwp1 = courseWPlist.get(numWaypoints - 1);
        // This is the rhumb line bearing from last gate to finish
        double bearing = Math.toRadians(distance.rhumBearing(
                cwp0.lat, cwp0.lon, cwp1.lat, cwp1.lon));
        //Then to get Finish B bearing perpendicular - we add 90 degrees
        double bearingA = bearing + Math.toRadians(90);
        cwpfin.maxVMG=false;
        cwpfin.twaSign=1;
        // goal_radius is taken as nautical miles and converted through kilometres to metres for
        // the geodesic step below.
        double finish_line = getFinishLine(raceInfo);

        // fudge the geodesics by assuming that the earth is spherical
        GlobalCoordinates dest = distance.geoFromDist(
                cwp1.lat, cwp1.lon, Math.toDegrees(bearingA),
                finish_line * distance.NM_TO_KM * 1000, Ellipsoid.Sphere);
        cwpfin.lat = dest.getLatitude();
        cwpfin.lon = dest.getLongitude();
        cwpfin.name = "Finish B";
        cwpfin.wpType = cwpfin.COURSE;
        courseWPlist.add(cwpfin);

        // And do the same for Finish A
        cwpfin = new waypoints();
        bearingA = bearing - Math.toRadians(90);
        dest = distance.geoFromDist(
                cwp1.lat, cwp1.lon, Math.toDegrees(bearingA),
                finish_line * distance.NM_TO_KM * 1000, Ellipsoid.Sphere);
        cwpfin.lat = dest.getLatitude();
        cwpfin.lon = dest.getLongitude();
        cwpfin.maxVMG=false;
        cwpfin.twaSign=1;
        cwpfin.name = "Finish A";
        cwpfin.wpType = cwpfin.COURSE;
        courseWPlist.add(cwpfin);

        // Load the associated course waypoints
        int numAdditionaWP=0;
        if (loadAdditionalWaypoints && !init.courseWPFile.matches("")) {
            // VMG and duplicate checks are off for this file, so repeated names or coordinates are
            // accepted. A null result, from a missing file, adds nothing.
            AdditionalCourseWPlist = Load(init.courseWPFile, init, false,false, window);
            if (AdditionalCourseWPlist != null) {
                for (int i = 0; i < AdditionalCourseWPlist.size(); i++) {
                    waypoints coursewp = AdditionalCourseWPlist.get(i);
                    coursewp.wpType = coursewp.COURSE;
                    courseWPlist.add(coursewp);
                }
                numAdditionaWP = AdditionalCourseWPlist.size();
            }
        }
        // The first count is the XML waypoints kept before the two finish points were added.
        window.addOutputLine("Loaded " + numWaypoints + " course waypoints and " + numAdditionaWP + " additional waypoints.");
        return courseWPlist;

    }

    /**
     * Parses the goal_radius text found by SOLConnection.getElements, so Double.valueOf throws
     * NumberFormatException if that text is not a number.
     */
    public static double getFinishLine(Document raceInfo) {
        double finish_line;
        finish_line = Double.valueOf(SOLConnection.getElements(
                raceInfo, "goal_radius"));
        return finish_line;
    }

    /**
     * Each waypoint is written twice, first as a standalone wpt typed with the route name and then
     * as a rtept inside one rte of that name. Coordinates use Java's default double text form. A
     * write error is printed and writing carries on with the next line.
     */
    public static void WriteWPGpx(String routeName, String outFileName, ArrayList<waypoints> WPlist, Gui window) {
        FileWriter fileout = null;
        try {
            fileout = new FileWriter(outFileName);
        } catch (IOException ex) {
            System.out.println("Cannot Open File " + outFileName);
            ex.printStackTrace();
            return;
        }
        BufferedWriter bufferedWriter = new BufferedWriter(fileout);

        // Opens the GPX 1.1 root element with its namespace and schema attributes across the next
        // few lines.
        String lineContent = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"";
        writeLine(bufferedWriter, lineContent);

        lineContent = "\t    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
        writeLine(bufferedWriter, lineContent);
        lineContent = "\t    xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"";
        writeLine(bufferedWriter, lineContent);
        lineContent = "\t    version=\"1.1\"";
        writeLine(bufferedWriter, lineContent);
        lineContent = "\t    creator=\"AutoGribLoader\">";
        writeLine(bufferedWriter, lineContent);

        // Now dump out all the waypoints
        waypoints wp = new waypoints();
        for (int i = 0; i < WPlist.size(); i++) {
            wp = WPlist.get(i);
            lineContent = "  <wpt lat=\"" + wp.lat + "\" lon=\"" + wp.lon + "\">";
            writeLine(bufferedWriter, lineContent);
            lineContent = " \t<name>" + wp.name + "</name>";
            writeLine(bufferedWriter, lineContent);
            lineContent = " \t<type>" + routeName + "</type>";
            writeLine(bufferedWriter, lineContent);
            lineContent = "\t</wpt>";
            writeLine(bufferedWriter, lineContent);
        }

        // Now the route itself
        lineContent = "  <rte>";
        writeLine(bufferedWriter, lineContent);
        lineContent = "    <name>" + routeName + "</name>";
        writeLine(bufferedWriter, lineContent);
        for (int i = 0; i < WPlist.size(); i++) {
            wp = WPlist.get(i);
            lineContent = "    <rtept lat=\"" + wp.lat + "\" lon=\"" + wp.lon + "\">";
            writeLine(bufferedWriter, lineContent);
            lineContent = " \t  <name>" + wp.name + "</name>";
            writeLine(bufferedWriter, lineContent);
            lineContent = "\t  </rtept>";
            writeLine(bufferedWriter, lineContent);
        }

        lineContent = "  </rte>";
        writeLine(bufferedWriter, lineContent);

        lineContent = "</gpx>";
        writeLine(bufferedWriter, lineContent);

        closeFile(bufferedWriter, fileout);

    }

    /**
     * Returns null, after printing the error, when the file cannot be opened for writing.
     */
    private static FileWriter openFile(String FN) {

        FileWriter FW = null;
        try {
            FW = new FileWriter(FN);
        } catch (IOException ex) {
            System.out.println("Cannot Open File " + FN);
            ex.printStackTrace();
            return null;
        }

        return FW;
    }

    /**
     * Appends a bare "\n" ending, unlike the CRLF endings that Dump writes.
     */
    private static void writeLine(BufferedWriter BW, String LineContent) {
        try {
            BW.write(LineContent + "\n");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * If closing the buffered writer throws, FW.close is skipped.
     */
    private static void closeFile(BufferedWriter BW, FileWriter FW) {
        try {
            BW.close();
            FW.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Reads only from wpIn and never from the receiver. Fields not listed, such as hopType,
     * finishWP, nextBearing, gybeMark and switchVMG, keep their defaults in the copy.
     */
    public waypoints clone(waypoints wpIn) {
        // Copies the main fields of the waypoint one by one
        waypoints wpOut = new waypoints();

        wpOut.arrivalTime = wpIn.arrivalTime;
        wpOut.bearing = wpIn.bearing;
        wpOut.control = wpIn.control;
        wpOut.DCCommand = wpIn.DCCommand;
        wpOut.DCValue = wpIn.DCValue;
        wpOut.endWaypoint = wpIn.endWaypoint;
        wpOut.id = wpIn.id;
        wpOut.lastWP = wpIn.lastWP;
        wpOut.lat = wpIn.lat;
        wpOut.lon = wpIn.lon;
        wpOut.maxVMG = wpIn.maxVMG;
        wpOut.name = wpIn.name;
        wpOut.passed = wpIn.passed;
        wpOut.performanceLoss = wpIn.performanceLoss;
        wpOut.previousTWA = wpIn.previousTWA;
        wpOut.sog = wpIn.sog;
        wpOut.steerCC = wpIn.steerCC;
        wpOut.targetName = wpIn.targetName;
        wpOut.twa = wpIn.twa;
        wpOut.twaNotOK = wpIn.twaNotOK;
        wpOut.twaSign = wpIn.twaSign;
        wpOut.up = wpIn.up;
        wpOut.useMaxVMG = wpIn.useMaxVMG;
        wpOut.usePL = wpIn.usePL;
        wpOut.wpLoaded = wpIn.wpLoaded;
        wpOut.wpType = wpIn.wpType;
        wpOut.writeWP = wpIn.writeWP;
        wpOut.hopping = wpIn.hopping;

        return wpOut;
    }
}
