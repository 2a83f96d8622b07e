/*
 * Polls a race server for the user's boat, detects when the server has published a new position,
 * and then sleeps until shortly before the next expected update, repeating until the Gui asks for
 * a restart. run() first reads the race bounds, course waypoints and boat lists. It then starts an
 * AIS thread when the weather server is enabled, plus an NMEA thread, and uses flags shared with
 * Gui to report timing, renew the token and drive the mayday workflow. While it sleeps it writes
 * GPS, heading, speed and wind sentences to the NMEA connection every two seconds, and AIS reports
 * of other boats when AIS data is ready. checkMaydayRescue and makeMaydayCall exchange chat
 * messages so other boats can send course commands to a stopped boat, and getPLMinimum scans the
 * polar for the smallest TWA whose speed exceeds PLspeedLimit.
 */
package autoPilot;

import dk.dma.ais.binary.SixbitException;
import dk.dma.ais.message.AisMessage1;
import dk.dma.ais.message.AisMessage5;
import dk.dma.ais.message.AisPosition;
import dk.dma.ais.sentence.Vdm;

import geometry.MapPolygon;
import geometry.PolyPoint;

import grib.GribFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import nmea.EGM96;
import nmea.NMEAConnection;

import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;

/**
 * Meant to run on its own thread; the Gui object is both its output and its control surface, since
 * flags such as timeServerRestartNeeded, timeServerUpdateNeeded and needNewToken are read inside
 * the loops.
 */
public class serverTime implements Runnable {

    Initialise init;
    Gui window;
    public String boatURL;
    public String start_time;
    /**
     * Holds the single boat allowed to send further rescue commands while maydayContinues is true;
     * checkMaydayRescue fills it from the sender of a command whose fifth word is "1".
     */
    String[] maydayBoat = new String[1];
    public currentBoatInfo boat;
    public long raceStartTime;
    public Date raceStart;
    public Thread NMEA;
    public Thread AIS;
    public AISData AISData;
    public GribFactory gf;
    public BoatPolar BP;
    EGM96 egm96;
    public Document raceInfo;
    public NMEAConnection NMEAConnection;
    private boolean AISRunning;

    public double lat;
    public double lon;
    /**
     * Wall-clock milliseconds at which the last server position change was seen; sendNMEAData uses
     * it as the UTC fix time in GGA and RMC.
     */
    public double serverTime;
    /**
     * Estimated seconds between server updates. After each detection it is capped at 10.2, and it
     * sets how long the sleep loop waits.
     */
    public double serverJump;
    public double sog;
    public double twa;
    public double twd;
    public double start_lat;
    public double start_lon;
    /**
     * True while one rescuer may keep sending commands; it blocks the automatic mayday cancel and
     * any new mayday call.
     */
    boolean maydayContinues;
    public boolean raceStarted;
    boolean quickUpdate = false;
    boolean egmLoaded = false;
    /**
     * Counts rescue commands acknowledged in the current mayday. It starts at 1 and is reset to 1
     * when a rescue ends.
     */
    int rescueCommands;

    /**
     * Knots per m/s; sendNMEAData uses it to write the wind speed, held in m/s, into the knots
     * fields.
     */
    protected double MS_TO_KTS = 1.943844;
    protected double M_TO_NM = 0.0005399568;
    protected double KTS_TO_MS = 1.0 / MS_TO_KTS;

    public ArrayList<waypoints> courseWPlist;
    public waypoints wp;
    //sentences of the last AIS message type 5
    private Vdm[] msg5Sentence;

    public double race_maxlon;
    public double race_minlon;
    public double race_minlat;
    public double race_maxlat;
    public double last_cog;
    public double last_sog;
    public PolyPoint raceArea;
    public String raceOrigin;
    public String raceExtent;
    public PolyPoint mapLimits;
    public MapPolygon nearestPoly;
    public boolean PolyManager;

    public boolean inPolygonZone = false;
    public GlobalCoordinates p1;
    public GlobalCoordinates p2;
    public GlobalCoordinates pInt;
    public PolyPoint cellLimits;
    public boolean APUpdateRequired = true;
    public boolean APDone;
    public boolean APRunning = false;
    public double APTimeLeft;
    private double precision;
    public double current_cog;
    public long gribUpdateTime;
    public double minTWA;
    //boat speed above which the polar is considered out of performance loss
    public double PLspeedLimit = 5.0;
    public long APAlive;

    /**
     * Only stores references; every parsing, network call and thread start is deferred to run().
     */
    public serverTime(String boatURL, Initialise init, Document raceInfo, String start_time, GribFactory gf, BoatPolar BP, double precision, Gui window) {
        this.init = init;
        this.window = window;
        this.boatURL = boatURL;
        this.start_time = start_time;
        this.raceInfo = raceInfo;
        this.gf = gf;
        this.BP = BP;
        this.precision = precision;
    }

    @Override
    public void run() {

        // start_time must match this pattern including the zone offset, for example "2024/05/01
        // 12:00:00 +0000"; the parsed Date gives raceStartTime further down.
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");

        try {
            raceStart = df.parse(start_time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        window.dateLine = false; // default to no date line crossing
        window.serverTimeSleeping = false;
        // Upper bound for one-second polls before giving up on a change. It is recomputed on every
        // poll from the time since the last DC was set.
        int serverCountLimit = 31;
        // Race bounds come from the race document as strings; a missing or non-numeric element
        // makes parseDouble throw and stops the thread here.
        race_maxlon = Double.parseDouble(SOLConnection.getElements(raceInfo, "maxlon"));
        race_minlon = Double.parseDouble(SOLConnection.getElements(raceInfo, "minlon"));

        race_minlat = Double.parseDouble(SOLConnection.getElements(raceInfo, "minlat"));
        race_maxlat = Double.parseDouble(SOLConnection.getElements(raceInfo, "maxlat"));
        raceOrigin = String.format("%.4f, ", race_minlat) + String.format("%.4f", race_minlon);
        raceExtent = String.format("%.4f, ", race_maxlat) + String.format("%.4f", race_maxlon);

        //check whether the race crosses the dateline
        if (race_maxlon > 180) {
            // A maximum longitude above 180 marks a race that spans the date line, so negative
            // longitudes are shifted into 180..360 to keep the bounds continuous; for example
            // minlon -170 becomes 190.
            window.dateLine = true;
        }

        if (race_maxlon < 0 & window.dateLine) {
            race_maxlon = race_maxlon + 360;
        }

        if (race_minlon < 0 & window.dateLine) {
            race_minlon = race_minlon + 360;
        }

        // polygon of the race area
        raceArea = new PolyPoint(window.dateLine, precision);
        // Corners are added in ring order (SW, SE, NE, NW) so the four points trace the race
        // rectangle without crossing edges.
        raceArea.addPoint(race_minlat, race_minlon);
        raceArea.addPoint(race_minlat, race_maxlon);
        raceArea.addPoint(race_maxlat, race_maxlon);
        raceArea.addPoint(race_maxlat, race_minlon);

        // courseWPlist from Start to Finish in leg order
        courseWPlist = waypoints.getCourseWaypoints(init, raceInfo, false, 0, 0, 0, 0, false, window);
        // The first waypoint is the start; its coordinates let later checks tell a boat still
        // sitting on the start line from one that has stopped during the race.
        wp = courseWPlist.get(0);

        start_lat = wp.lat;
        start_lon = wp.lon;

        //race start in ms
        raceStartTime = raceStart.getTime();

        // Both lists are comma-separated names from the settings. An empty setting gives a single
        // empty entry, which matches no real boat name.
        window.selectedBoatList = init.maydayBoatList.split(",");
        window.selectedAISBoatList = init.AISBoatList.split(",");

        // repeat in case the token expires
        boolean gotBoats = false;
        // Any IOException while fetching the boat list is treated as an expired token: a new one
        // is obtained and the fetch is repeated. Interruption during renewal ends the thread.
        while (!gotBoats) {
            try {
                window.currentBoatList = getCurrentBoatList(init, window.selectedBoatList, window);
                window.currentAISBoatList = getCurrentBoatList(init, window.selectedAISBoatList, window);
                gotBoats = true;
            } catch (IOException e1) {
                e1.printStackTrace();
                try {
                    window.needNewToken = true;
                    getNewToken(init, window);
                    window.needNewToken = false;
                } catch (InterruptedException e) {
                    if (AISRunning) {
                        AIS.interrupt();
                        AISRunning = false;
                    }
                    return;
                }
            }
        }

        // raceStarted is decided once here and is not updated by the loops below.
        Date now = Calendar.getInstance().getTime();
        long currentTime = now.getTime();

        if (currentTime >= raceStartTime){
            raceStarted = true;           
        }
        else {
            raceStarted = false;
        }

        // The same value is passed as chat time on every normal fetch; only an active mayday
        // replaces it with the last server timestamp.
        double timeStamp = 2147483.647;
        double chatTime = timeStamp;
        // The first fetch seeds lat, lon, sog, twa and twd so the polling loop has a previous
        // position to compare against.
        boat = new currentBoatInfo(init.username);
        boat.serverTimeRunning = true;
        boat.getBoatInfo(boatURL, init.token, timeStamp, 7, window);
        window.gotServerTime = false;

        lon = boat.lon;
        lat = boat.lat;
        sog = boat.sog;
        twa = boat.twa;
        twd = boat.twd;

        // keep track of the previous course while the autopilot is not running
        if (!APRunning & boat.cog != current_cog) {
            // current_cog only changes while the autopilot is off, so last_cog keeps the course
            // held before the most recent change.
            last_cog = current_cog;
            current_cog = boat.cog;
        }

        last_sog = boat.sog;

        // find the minimum TWA out of performance loss
        getPLMinimum(true);

        // changed ends the inner polling loop; maydayDone stops a new mayday call in the same
        // cycle in which a rescue has just ended.
        boolean changed = false;
        boolean maydayDone = false;
        boolean finished = false;
        boolean NMEARunning = false;
        window.timeServerRestartNeeded = false;
        window.timeServerUpdateNeeded = false;
        AISRunning = false;
        rescueCommands = 1;

        // AIS decoding thread
        if (init.useWeatherServer) {
            // The AIS thread runs only with the weather server enabled; sendNMEAData checks
            // AISRunning before touching AISData.
            AISData = new AISData(init, raceInfo, gf, BP, window);
            AIS = new Thread(AISData);
            AIS.start();
            AISRunning = true;
        }

        try {
            // If the geoid table cannot be loaded, egmLoaded stays false and the GGA sentence
            // reports a separation of 0.0.
            egm96 = new EGM96();
            egmLoaded = true;
        } catch (IOException | URISyntaxException e) {
            window.addOutputLine("Failed to load magnetic data from WW15MGH.DAC");
            egmLoaded = false;
        }
        // The NMEA thread is always started. The sleep loop writes to its output only while it
        // reports connected.
        NMEAConnection = new NMEAConnection(Integer.parseInt(init.NMEAPort), init, raceInfo, window);
        NMEA = new Thread(NMEAConnection);
        NMEA.start();
        NMEARunning = true;

        // run until window.timeServerRestartNeeded = TRUE;
        while (!window.timeServerRestartNeeded) {

            // Each cycle restarts the poll counter at 1, so the timeout and the progress messages
            // count seconds of the current synchronisation only.
            int serverCount = 1;
            maydayDone = false;

            // Polls the server once a second until a new position, a stop, a finish or a timeout
            // is seen.
            while (!changed) {
                // if mayday is active use the chatTime of the last server update
                if (window.maydayActive) {
                    // serverTimeStamp is in milliseconds and the chat time is passed in seconds,
                    // hence the division by 1000.
                    chatTime = boat.serverTimeStamp / 1000.0;
                } else {
                    chatTime = timeStamp;
                }

                //stop updating server data when race finished
                if (!finished) {
                    // A false result is treated as a token failure: the token is renewed and the
                    // fetch retried until it succeeds. An interrupt during renewal stops both
                    // helper threads and ends run().
                    while (!boat.getBoatInfo(boatURL, init.token, chatTime, 7, window)) {
                        try {
                            window.needNewToken = true;
                            getNewToken(init, window);
                            window.needNewToken = false;
                        } catch (InterruptedException e) {
                            if (NMEARunning) {
                                NMEA.interrupt();
                                NMEARunning = false;
                            }
                            if (AISRunning) {
                                AIS.interrupt();
                                AISRunning = false;
                            }
                            return;
                        }
                    }
                }

                // Once a finish time appears the boat is never polled again; later cycles reuse
                // the last boat data.
                if (boat.finish_time != null) {
                    finished = true;
                }

                //check if mayday commands have been received - only run if mayday is active
                if (window.maydayActive & !finished) {
                    // checkMaydayRescue returns false only when a valid rescue command has been
                    // applied and the rescue is over. The boat is then refetched with the normal
                    // chat time so the next comparison sees current data.
                    window.maydayActive = checkMaydayRescue(init.token, boat.messageBoatName, boat.msg, window);
                    if (!window.maydayActive) {
                        chatTime = timeStamp;
                        boat.getBoatInfo(boatURL, init.token, chatTime, 7, window);
                        maydayDone = true;
                    }
                }

                // cancel the mayday once the boat is moving again, unless a rescue continues
                if (window.maydayActive & !maydayContinues & boat.twa != 0 & !finished) {
                    // A non-zero TWA means the boat is sailing again. Without a continuing rescue
                    // the mayday is dropped, so no further rescue commands are read.
                    window.maydayActive = false;
                }

                // now is refreshed on every poll, and the mayday and horn checks after the loop
                // use it.
                now = Calendar.getInstance().getTime();

                //within the hour before the start
                long timeDifference = raceStartTime - now.getTime();
                boolean haulBack = false;
                // haulBack is true only during the 3,600,000 ms (one hour) before the start; it
                // forces an immediate exit on every poll so no full-length sleep runs close to the
                // start.
                if (timeDifference > 0 & timeDifference < 3600000) {
                    haulBack = true;
                }
                // set the server count limit depending on time since the last DC was set
                if ((Calendar.getInstance().getTimeInMillis() - window.lastDCSetTime) > 18000000) {
                    // 18,000,000 ms is five hours. A DC set more recently lowers the wait for a
                    // change from 31 to 15 polls.
                    serverCountLimit = 31;
                } else {
                    serverCountLimit = 15;
                }

                // Because & binds tighter than |, this reads: position changed, or stopped with no
                // update pending, or stopped while notTWA0 is set, or stopped after the poll
                // limit, or finished or race_finished, or within the hour before the start.
                if (lat != boat.lat | lon != boat.lon | (boat.twa == 0) & !window.timeServerUpdateNeeded | (boat.twa == 0 & window.notTWA0) | (serverCount > serverCountLimit) & (boat.twa == 0) | boat.race_finished | finished | haulBack) {

                    // exit when the position has changed or the boat is stopped, finished or before the start
                    changed = true;

                    now = Calendar.getInstance().getTime();
                    // The detection time becomes both the boat's timestamp and serverTime, and is
                    // later used as the NMEA fix time.
                    boat.serverTimeStamp = serverTime = now.getTime();

                    // estimate the time between server updates from the distance moved
                    double dist = distance.distFrom(lat, lon, boat.lat, boat.lon);

                    if (Math.abs(boat.twa) > 0 & !boat.race_finished) {
                        // Seconds between updates are taken as distance moved divided by the mean
                        // of the old and new speed, converted with getKTS_TO_MS. For example,
                        // distance 50 with both speeds 10 knots gives 50 / (10 × 0.5144) ≈ 9.7.
                        serverJump = (dist / (((sog + boat.sog) / 2) * distance.getKTS_TO_MS()));
                        last_cog = boat.cog;
                    } else if (window.maydayActive) {
                        // A stopped boat has no speed to derive a jump from, so fixed values are
                        // used; an active mayday takes the shorter one.
                        serverJump = 10.2;
                    } else {
                        serverJump = 30.1;
                    }

                    // The cap bounds every branch, the 30.1 fallback included, to at most 10.2
                    // seconds, so a cycle never sleeps much more than 7.5 s.
                    serverJump = Math.min(serverJump, 10.2);
                    lon = boat.lon;
                    lat = boat.lat;
                    sog = boat.sog;
                    twa = boat.twa;
                    twd = boat.twd;

                    // The last course and speed are only kept while the boat has more than one
                    // degree of TWA, so a stopped boat does not overwrite the last sailing values.
                    if (Math.abs(boat.twa) > Math.toRadians(1.0)) {
                        last_cog = boat.cog;
                        last_sog = boat.sog;
                    }

                    // check if the performance loss minimum might have changed
                    getPLMinimum(false);

                    // These flags tell the Gui that fresh server timing is available and that any
                    // pending update request has been met.
                    window.gotServerTime = true;
                    window.timeServerUpdateNeeded = false;
                    window.newServerTimeData = true;
                    window.serverJump.setText(String.format("%.2f", serverJump));

                    //check limit overrides
                    if (quickUpdate) {
                        serverJump = Math.min(serverJump, 10.2);
                    }
                    // changed is now true, so continue re-tests the loop condition and leaves
                    // without the one-second sleep.
                    continue;

                } else // log progress every other second until the server time is known
                if (!window.gotServerTime & serverCount % 2 == 0) {
                    // Logged on even counts only, so the message appears every two seconds until
                    // the first detection.
                    window.addOutputLine("Server syncronisation - " + serverCount + " out of maximum 30 seconds elapsed");
                }

                // An interrupt during the poll sleep stops the NMEA and AIS threads before
                // returning, so no helper thread outlives this one.
                try {
                    Thread.sleep(1000);

                } catch (InterruptedException e) {
                    if (NMEARunning) {
                        NMEA.interrupt();
                        NMEARunning = false;
                    }
                    if (AISRunning) {
                        AIS.interrupt();
                        AISRunning = false;
                    }
                    return;
                }

                // Past the limit the loop ends without a detected change; serverJump keeps its
                // previous value for the sleep that follows.
                if (++serverCount > serverCountLimit) {
                    //exit when max number of iterations reached
                    changed = true;
                    window.timeServerUpdateNeeded = false;
                }
            }
            // serverCount is the number of polls taken, which is close to the seconds spent
            // waiting.
            if (APRunning) {
                window.addOutputLine("Server syncronisation completed in " + serverCount + " seconds.");
            }

            PolyManager = true;
            // Records the GRIB factory's next date at the end of each synchronisation.
            gribUpdateTime = gf.nextDate;

            // initiate the Mayday call when the boat is stopped after the start
            if (window.makeMaydayCall & (boat.twa == 0) & boat.finish_time == null & now.getTime() > raceStartTime & !window.maydayActive & !maydayDone & !maydayContinues & (start_lat != boat.lat & start_lon != boat.lon)) {
                // Reached only for a stopped, unfinished boat after the start, away from the start
                // point in both latitude and longitude, with no mayday active, just ended or
                // continuing.
                try {
                    window.maydayActive = makeMaydayCall(init.token, boat);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Send the BBQHorn if enabled
            if (window.BBQHornEnabled.isSelected() & (boat.twa == 0) & boat.finish_time == null & now.getTime() > raceStartTime & (start_lat != boat.lat & start_lon != boat.lon)) {
                // The horn uses the same stop-after-start test as the mayday call but ignores the
                // mayday state, so it can sound on every cycle while the boat stays stopped.
                utils.playSound("boat_horn.wav");
            }

            try {

                // Marks the quiet phase in which no server fetches are made until the next
                // expected update.
                window.serverTimeSleeping = true;

                // sleep in 0.5 second steps until shortly before the next expected server update
                int icnt = (int) ((serverJump * 1000 - 3000) / 500);
                // icnt = (serverJump × 1000 − 3000) / 500, truncated. For 10.2 s that gives 14, so
                // 15 half-second steps (7.5 s) wake about 2.7 s early. Jumps below 2.5 s make icnt
                // negative and skip the sleep.
                for (int i = 0; i <= icnt; i++) {

                    // Token renewal asked for by other code is done here, between half-second
                    // steps.
                    if (window.needNewToken) {
                        getNewToken(init, window);
                        window.needNewToken = false;
                    }

                    Thread.sleep(500);
                    // exit the sleep mode immediate if an update to the server is required
                    if (window.timeServerUpdateNeeded) {
                        // A requested update cuts the sleep short and clears gotServerTime, so the
                        // next polling cycle logs progress again until a change is seen.
                        window.gotServerTime = false;
                        window.serverTimeSleeping = false;
                        break;
                    }
                    // The Gui countdown is refreshed every half second. The next-update label adds
                    // six half-steps to the remaining ones; at i = 0 with icnt 14 it shows 10.
                    long timeToStart = raceStartTime - Calendar.getInstance().getTimeInMillis();
                    window.raceStartLeft.setText(utils.millisectoDays(timeToStart));

                    // report the next update time from the server
                    window.serverJumpLeft.setText(String.format("%.0f", (icnt - i + 6) * 0.5));

                    // send to the NMEA connection every 2 seconds
                    if (NMEAConnection.connected & i % 4 == 0) {
                        // Every fourth step (two seconds). Passing i % 10 means AIS is only sent
                        // when i is a multiple of 20, which for a 10.2 s jump is only the first
                        // step.
                        sendNMEAData(NMEAConnection.NMEAout, boat, (i % 10));

                        // A write error on the NMEA stream marks the connection lost and asks for
                        // a reset, then leaves the sleep early.
                        if (NMEAConnection.NMEAout.checkError()) {
                            window.NMEAReset = true;
                            NMEAConnection.connected = false;
                            break;
                        }
                    }
                }
                // Resetting changed re-arms the polling loop for the next cycle.
                changed = false;

            } catch (InterruptedException | utils.InterpolationException e) {
                // An InterpolationException from the wind calculations ends the thread the same
                // way an interrupt does.
                if (NMEARunning) {
                    NMEA.interrupt();
                    NMEARunning = false;
                }
                if (AISRunning) {
                    AIS.interrupt();
                    AISRunning = false;
                }
                return;
            }
        }

    }

    /**
     * Blocks until the server returns a usable token and stores it in init.token, retrying once a
     * second; only an interrupt during the pause ends it early.
     */
    public static void getNewToken(Initialise init, Gui window) throws InterruptedException {

        boolean gotToken = false;
        //retry every second until a token is obtained
        while (!gotToken) {

            SOLConnection SOL = new SOLConnection();
            init.token = SOL.getSOLToken(init, window);

            // matches needs the whole string to equal "error", so only the exact error reply
            // triggers a retry.
            if (init.token.matches("error")) {
                window.addOutputLine("Data server connection error - trying again");
                Thread.sleep(1000);

            } else {
                gotToken = true;
            }
        }
    }

    /**
     * Writes one burst of GGA, RMC, HDT, VHW, VWT, VWR and MWD sentences for this boat. When j is
     * 0 and AIS data is ready it also adds type 1 and type 5 AIS reports for the other boats.
     */
    private void sendNMEAData(PrintWriter NMEAout, currentBoatInfo boat, int j) throws utils.InterpolationException {

        String NMEASentance;
        String N = "N";
        String E = "E";
        String wd = ",R,";

        // Hemisphere letters come from the sign; the numeric fields below use absolute values.
        if (boat.lat < 0) {
            N = "S";
        }

        if (boat.lon < 0) {
            E = "W";
        }

        // Minutes are the fractional degrees × 60. For lat −33.8675 the integer part is −33 and
        // the minutes are 52.05, written as "3352.050" with S.
        double latFraction = (boat.lat - (int) boat.lat) * 60;
        double lonFraction = (boat.lon - (int) boat.lon) * 60;

        // Degrees are zero-padded to 2 digits for latitude and 3 for longitude. Minutes use
        // "%06.3f" so 5.5 becomes "05.500", which keeps the fixed ddmm.mmm layout.
        String lat = String.format("%02d", Math.abs((int) boat.lat)) + String.format(Locale.ENGLISH, "%06.3f", Math.abs(latFraction));
        String lon = String.format("%03d", Math.abs((int) boat.lon)) + String.format(Locale.ENGLISH, "%06.3f", Math.abs(lonFraction));

        // The fix time is serverTime in UTC, formatted hhmmss.sss with a trailing comma ready for
        // the sentence.
        Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis((long) serverTime);
        String time = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", cal.get(Calendar.MINUTE)) + String.format("%02d", cal.get(Calendar.SECOND)) + "." + String.format("%03d", cal.get(Calendar.MILLISECOND)) + ",";
        // Date is ddmmyy; Calendar months are 0-based, so 1 is added, and the year is reduced to
        // two digits by subtracting 2000.
        String dateString = String.format("%02d", cal.get(Calendar.DATE)) + String.format("%02d", cal.get(Calendar.MONTH) + 1) + String.format("%02d", cal.get(Calendar.YEAR) - 2000);

        // EGM96 geoid separation
        double egm;
        // The geoid separation fills the GGA height field; it is 0.0 without the table.
        if (egmLoaded) {
            egm = egm96.getOffset(boat.lat, boat.lon);
        } else {
            egm = 0.0;
        }

        // GGA sentance
        NMEASentance = "GPGGA," + time + lat + "," + N + "," + lon + "," + E + ",1,07,1.1,2.0,M," + String.format(Locale.ENGLISH, "%.1f,M,,", egm);
        // Each sentence body is checksummed without the leading "$", and then "$" and the checksum
        // are put around it.
        String checksum = utils.NMEACheckSum(NMEASentance);
        NMEASentance = "$" + NMEASentance + checksum;
        NMEAout.println(NMEASentance);

        // RMC sentance
        NMEASentance = "GPRMC," + time + "A," + lat + "," + N + "," + lon
                + "," + E + "," + String.format(Locale.ENGLISH, "%.2f", boat.sog)
                + "," + String.format(Locale.ENGLISH, "%05.1f", Math.toDegrees(boat.cog))
                + "," + dateString + ",000,E,A";
        // RMC takes the course from radians to degrees and writes boat.sog unchanged in the speed
        // field.
        checksum = utils.NMEACheckSum(NMEASentance);
        NMEASentance = "$" + NMEASentance + checksum;
        NMEAout.println(NMEASentance);

        // HDT sentance
        NMEASentance = "IIHDT," + String.format(Locale.ENGLISH, "%.1f", Math.toDegrees(boat.cog)) + ",T";
        // Heading is reported as the course over ground, since no separate heading is held.
        checksum = utils.NMEACheckSum(NMEASentance);
        NMEASentance = "$" + NMEASentance + checksum;
        NMEAout.println(NMEASentance);

        // VHW sentance - water speed STW
        NMEASentance = "IIVHW," + String.format(Locale.ENGLISH, "%.1f", Math.toDegrees(boat.cog)) + ",T,,,"
                + String.format(Locale.ENGLISH, "%.2f,N,", boat.sog) + String.format(Locale.ENGLISH, "%.2f,K", boat.sog * distance.NM_TO_KM);
        // Water speed is taken as the speed over ground, with the kilometre figure from NM_TO_KM.
        checksum = utils.NMEACheckSum(NMEASentance);
        NMEASentance = "$" + NMEASentance + checksum;
        NMEAout.println(NMEASentance);

        // wind on the port side
        if (boat.twa < 0) {
            // Negative TWA means wind from port. The same side letter is used for both true and
            // apparent wind.
            wd = ",L,";
        }

        // VWT sentance
        NMEASentance = "IIVWT," + String.format(Locale.ENGLISH, "%.2f", Math.toDegrees(Math.abs(boat.twa))) + wd
                + String.format(Locale.ENGLISH, "%.2f", boat.tws * MS_TO_KTS) + ",N,"
                + String.format(Locale.ENGLISH, "%.2f,M,", boat.tws) + String.format(Locale.ENGLISH, "%.2f,K", boat.tws * MS_TO_KTS * distance.NM_TO_KM);
        // tws is treated as m/s: it is written raw in the M field and converted for the knots and
        // kilometre fields.
        checksum = utils.NMEACheckSum(NMEASentance);
        NMEASentance = "$" + NMEASentance + checksum;
        NMEAout.println(NMEASentance);

        // VWR sentance - apparent wind
        NMEASentance = "IIVWR," + String.format(Locale.ENGLISH, "%05.1f", Math.toDegrees(utils.AWAFromTrue(boat.sog, boat.tws * MS_TO_KTS, Math.abs(boat.twa)))) + wd
                + String.format(Locale.ENGLISH, "%.2f", utils.AWSFromTrue(boat.sog, boat.tws * MS_TO_KTS, Math.abs(boat.twa)))
                + ",N," + String.format(Locale.ENGLISH, "%.2f,M,", utils.AWSFromTrue(boat.sog / MS_TO_KTS, boat.tws, Math.abs(boat.twa))) + String.format(Locale.ENGLISH, "%.2f,K", utils.AWSFromTrue(boat.sog, boat.tws * MS_TO_KTS, Math.abs(boat.twa)) * distance.NM_TO_KM);
        // Apparent angle and speed are derived from true wind with the boat's speed. The knots
        // figure uses sog and tws×MS_TO_KTS, while the M figure passes sog/MS_TO_KTS and raw tws.
        checksum = utils.NMEACheckSum(NMEASentance);
        NMEASentance = "$" + NMEASentance + checksum;
        NMEAout.println(NMEASentance);

        // MWD sentance
        NMEASentance = "IIMWD," + String.format(Locale.ENGLISH, "%05.1f", Math.toDegrees(boat.twd)) + ",T,,,"
                + String.format(Locale.ENGLISH, "%.2f", boat.tws * MS_TO_KTS) + ",N,"
                + String.format(Locale.ENGLISH, "%.2f,M", boat.tws);
        // Wind direction is converted from radians to degrees true, with speed in knots and m/s.
        checksum = utils.NMEACheckSum(NMEASentance);
        NMEASentance = "$" + NMEASentance + checksum;
        NMEAout.println(NMEASentance);

        // send AIS messages for the other boats
        if (AISRunning) {
            // AISData.boatList is read once into AISboats and that one list is used for the whole
            // pass.
            if (AISData.AISReady & j == 0) {
                // one list for the whole loop, as AISData replaces it on each pass
                ArrayList<currentBoatInfo> AISboats = AISData.boatList;
                // Each boat is sent unless a non-empty AIS list is configured and its name matches
                // no entry, ignoring case.
                for (int i = 0; i < AISboats.size(); i++) {
                    boolean matchFound = true;
                    currentBoatInfo AISboat = AISboats.get(i);
                    // if a list exists only send boats on that list
                    if (init.AISBoatList.length() > 0) {
                        // matchFound is reset before each comparison, so it stays true only when
                        // an entry matched and the loop broke out.
                        for (int k = 0; k < window.selectedAISBoatList.length; k++) {
                            matchFound = false;
                            if (window.selectedAISBoatList[k].toUpperCase().equals(AISboat.boatName.toUpperCase())) {
                                matchFound = true;
                                break;
                            }
                        }
                    }

                    if (matchFound) {
                        // Type 1 position report for the other boat, using its MMSI.
                        AisMessage1 msg1 = new AisMessage1();
                        //Message Type 1
                        // Report Class A
                        msg1.setRepeat(0);
                        msg1.setUserId(AISboat.MMSI);

                        // Boats below 0.3 knots are reported with navigation status 5, all others
                        // with 8.
                        if (AISboat.sog < 0.3) {
                            msg1.setNavStatus(5); //moored
                        } else {
                            msg1.setNavStatus(8); //under way sailing
                        }

                        // Rate of Turn
                        msg1.setRot(0);
                        //speed over ground in tenths of knots
                        msg1.setSog((int) (AISboat.sog * 10));
                        // AIS positions are in 1/10000 minute, so degrees are multiplied by
                        // 600000; for example 45.5 becomes 27,300,000.
                        msg1.setPosAcc(1);
                        //assume no date line crossing
                        AisPosition pos = new AisPosition((long) (AISboat.lat * 600000), (long) (AISboat.lon * 600000));
                        // Course is sent in tenths of a degree and heading in whole degrees, both
                        // from the course in radians.
                        msg1.setPos(pos);
                        //Course over ground in tenths of degrees
                        msg1.setCog((int) (Math.toDegrees(AISboat.cog) * 10));
                        msg1.setTrueHeading((int) Math.toDegrees(AISboat.cog));
                        // The UTC second is the boat's server timestamp in seconds modulo 60.
                        msg1.setUtcSec((int) (AISboat.serverTimeStamp / 1000.0 % 60));
                        msg1.setSpecialManIndicator(0);
                        msg1.setSpare(0);
                        msg1.setRaim(0);
                        msg1.setSyncState(0);
                        msg1.setSlotTimeout(0);
                        // Sub-message and sync fields are fixed values; only the fields above vary
                        // per boat.
                        msg1.setSubMessage(2230);

                        // A type 1 message fits one sentence, so total and number are both 1.
                        Vdm vdm = new Vdm();
                        vdm.setTalker("AI");
                        vdm.setTotal(1);
                        vdm.setNum(1);
                        try {
                            vdm.setMessageData(msg1);
                        } catch (SixbitException e1) {
                            e1.printStackTrace();
                        }
                        vdm.setChannel('A');
                        // On a SixbitException the encoding error is only printed, and the
                        // sentence is still encoded and sent.
                        NMEASentance = vdm.getEncoded();
                        NMEAout.println(NMEASentance);

                        //Message Type 5 AIS static voyage messages
                        AisMessage5 msg5 = new AisMessage5();
                        // Type 5 static data: name and callsign both carry the upper-cased boat
                        // name.
                        msg5.setRepeat(0);
                        //MMSI number of boat sending signal
                        msg5.setUserId(AISboat.MMSI);
                        msg5.setCallsign(AISboat.boatName.toUpperCase());
                        msg5.setName(AISboat.boatName.toUpperCase());

                        //convert race leg into ArrayIndex and set destination name for AIS static lists
                        int wpid = Integer.parseInt(boat.current_leg);
                        // The destination comes from this boat's current leg, not the other
                        // boat's, used as an index into courseWPlist; a leg outside the list would
                        // throw here.
                        waypoints cp = courseWPlist.get(wpid);
                        msg5.setDest(cp.name.toUpperCase());
                        // The numeric boat id is sent in the IMO field and must parse as an int.
                        msg5.setImo(Integer.parseInt(AISboat.id));
                        msg5.setShipType(36);
                        // Bow/stern and port/starboard give a fixed 10 by 4 hull, and draught 20
                        // is 2.0 m in AIS tenths of a metre.
                        msg5.setDimBow(5);
                        msg5.setDimPort(2);
                        msg5.setDimStarboard(2);
                        msg5.setDimStern(5);
                        msg5.setPosType(3);
                        msg5.setDraught(20);
                        msg5.setDte(0);

                        vdm = new Vdm();
                        vdm.setTalker("AI");
                        vdm.setChannel('A');

                        try {
                            vdm.setMessageData(msg5);
                        } catch (SixbitException e1) {
                            e1.printStackTrace();
                        }

                        // createSentences splits the encoded type 5 payload across as many VDM
                        // sentences as it needs; each is written in order.
                        msg5Sentence = vdm.createSentences();

                        for (int i1 = 0; i1 < msg5Sentence.length; i1++) {
                            // message type 5 may span several sentences
                            NMEAout.println(msg5Sentence[i1].getEncoded());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the server's boat names, upper-cased and in server order, minus any names in
     * selectedList compared without case. For example, server [Alpha, Bravo, Charlie] with
     * selected [bravo] gives [ALPHA, CHARLIE].
     */
    private String[] getCurrentBoatList(Initialise init, String[] selectedList, Gui window) throws IOException {

        // get the name of boats from SailOnline
        SOLConnection SOL = new SOLConnection();
        // The IOException from the fetch propagates to run(), which treats it as an expired token
        // and retries.
        Document doc = SOL.getBoatList(init, window);
        String[] boatList = SOLConnection.getElementList(doc, "boat", "name");

        for (int i = 0; i < boatList.length; i++) {
            boatList[i] = boatList[i].toUpperCase();
        }

        // remove the selected boat names
        int[] index = new int[boatList.length];
        // index collects the positions of kept names, and j counts them so the result array can be
        // sized exactly.
        int j = 0;
        for (int i = 0; i < boatList.length; i++) {
            boolean found = false;
            for (int k = 0; k < selectedList.length; k++) {
                if (selectedList[k].toUpperCase().equals(boatList[i].toUpperCase())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                index[j] = i;
                j++;
            }
        }

        String[] newBoatList = new String[j];
        for (int i = 0; i < j; i++) {
            newBoatList[i] = boatList[index[i]];
        }

        return newBoatList;
    }

    /**
     * Announces the mayday in chat and hoists the flag list. It returns true, which run() stores
     * as maydayActive, unless sending throws.
     */
    private boolean makeMaydayCall(String token, currentBoatInfo boat) throws IOException {

        Date now = Calendar.getInstance().getTime();
        window.addOutputLine(now.toString() + " Mayday call initiated");
        String respondents;

        // define who is replying to the mayday message
        if (init.maydayBoatList.length() > 0) {
            // The configured mayday list names the respondents; without one the call goes to
            // everyone.
            respondents = init.maydayBoatList;
        } else {
            respondents = "Everyone";
        }

        DCFactory.sendMessage(token, "Mayday Mayday Mayday " + respondents, 1);

        // hoist the flags to indicate distress
        int[] flaglist = {29, 27, 28};
        // The three flag numbers are passed unchanged to AutoPilot.hoistMaydayFlag.
        AutoPilot.hoistMaydayFlag(init, boat, flaglist);
        return true;

    }

    /**
     * Scans chat messages for a rescue command "MAYDAY <username> <command> <degrees> [1]" and
     * applies it as a DC. The result is the new maydayActive: false only when a command was
     * applied and the rescue ended, true in every other case.
     */
    public boolean checkMaydayRescue(String token, String[] messageBoatName, String[] msg, Gui window) {

        // return true if either list is missing
        if (messageBoatName == null | msg == null) {
            // Without both arrays nothing can be checked, so the mayday stays active.
            return true;
        }

        // found stays true on every path except the ending branch, which sets it false and
        // returns.
        boolean found = true;
        boolean matchFound = false;

        // check who sent the last message and with what command and value
        // only respond to messages that are from this list if the list exists
        Date now = Calendar.getInstance().getTime();

        String[] boatlist;
        // During a continuing rescue only the boat that asked to continue is accepted; otherwise
        // the configured mayday list applies.
        if (maydayContinues) {
            boatlist = maydayBoat;
        } else {
            boatlist = window.selectedBoatList;
        }

        // msg[i] is assumed to be the message sent by messageBoatName[i].
        for (int i = 0; i < messageBoatName.length; i++) {
            matchFound = true;
            // if a list exists only respond to boats on that list
            if (init.maydayBoatList.length() > 0) {
                // Names are compared exactly here, with case, unlike the case-insensitive AIS
                // filter.
                for (int k = 0; k < boatlist.length; k++) {
                    matchFound = false;
                    if (boatlist[k].equals(messageBoatName[i])) {
                        matchFound = true;
                        break;
                    }
                }
            }
            if (matchFound) {
                // The message is split on single whitespace characters, so a double space yields
                // an empty word and can push the command out of place.
                String[] message = msg[i].split("\\s");
                //filter on a correctly formed message
                if (message.length > 3) {
                    // The first word must be MAYDAY in any case and the second this user's name,
                    // so commands for other boats are ignored.
                    if (message[0].toUpperCase().matches("MAYDAY") & message[1].toUpperCase().equals(init.username.toUpperCase())) {
                        String[] command = new String[1];
                        double[] value = new double[1];
                        double[] delay = new double[1];
                        long[] DCsleepTime = new long[1];

                        // Only one DC is built per call: the third word is the command and the
                        // fourth its value in degrees.
                        command[0] = message[2];
                        try {
                            // Degrees are turned into radians before being handed to setDCList; a
                            // non-numeric value skips to the next message.
                            value[0] = Math.toRadians(Double.valueOf(message[3]));
                        } catch (NumberFormatException e) {
                            // not a command: resume looking
                            continue;
                        }
                        delay[0] = 0;
                        DCsleepTime[0] = 0;

                        // check the length of the message for a continuous loop flag
                        if (message.length > 4) {
                            // A fifth word of exactly "1" keeps the rescue going with this sender
                            // as the only accepted rescuer. Any other fifth word leaves
                            // maydayContinues as it was.
                            if (message[4].matches("1")) {
                                maydayContinues = true;
                                maydayBoat[0] = messageBoatName[i];
                            }
                        } else {
                            // With no fifth word the rescue ends after this command.
                            maydayContinues = false;
                        }
                        try {
                            // If setDCList or sending a message throws, the exception is swallowed
                            // and the scan goes on to the next message.
                            DCFactory.setDCList(init, command, value, delay, 1, DCsleepTime, window);
                            found = false;
                            // limit maximum rescue commands to 4 for this event
                            if (maydayContinues & rescueCommands < 4) {
                                //send acknowledgement
                                window.addOutputLine(now.toString() + " Rescue initiated by " + messageBoatName[i] + " with " + msg[i]);
                                // The count starts at 1, so continuing commands 1 to 3 are
                                // acknowledged. A fourth reaches the ending branch with the
                                // maximum-used notice.
                                DCFactory.sendMessage(init.token, "Roger " + messageBoatName[i] + ". Rescue commands " + rescueCommands + " of 4 used.", 7);
                                found = true;
                                rescueCommands++;
                            } else {
                                // send a terminating thanks message and restart
                                DCFactory.sendMessage(init.token, "Thanks " + messageBoatName[i] + " for the rescue. Mayday over.", 1);
                                // rescueCommands above 3 means continuing commands used up the
                                // allowance, so a second notice says the rescue is over.
                                if (rescueCommands > 3) {
                                    DCFactory.sendMessage(init.token, messageBoatName[i] + ", maximum commands used. Rescue attempt over.", 7);
                                }

                                // The rescue state is reset so a later mayday starts with a fresh
                                // count and no fixed rescuer.
                                window.addOutputLine(now.toString() + " Rescue completed by " + messageBoatName[i] + " with " + msg[i]);
                                maydayContinues = false;
                                rescueCommands = 1;
                            }
                            // true keeps the mayday active for the next continuing command; false
                            // lets run() clear it and refetch the boat.
                            return found;
                        } catch (Exception e) {
                            // resume looking
                            found = true;
                        }
                    }
                    // Also reached after an exception in the apply step, so the mayday stays
                    // active when no command succeeds.
                    found = true;
                }
            }
        }
        // Reached when no message ended the rescue; found is true here.
        return found;
    }

    /**
     * Sets minTWA to the first TWA, in steps of 0.2 from 0, at which the interpolated polar speed
     * for the current wind exceeds PLspeedLimit. Feedback only controls logging.
     */
    private void getPLMinimum(boolean Feedback) {
        // find the minimum TWA at which the polar speed exceeds the performance loss limit
        double div = 5.0;
        // (nTWA − 1) × 5 steps; for example nTWA 181 gives 900 steps, covering 0.0 to 179.8. If no
        // step exceeds the limit, minTWA keeps the last value tried.
        int twacnt = ((int) ((BP.nTWA - 1) * div));
        double sog = 0;
        for (int i = 0; i < twacnt; i++) {

            // i / div is a double division because div is double, so consecutive steps differ by
            // 0.2.
            minTWA = 0 + i / div;

            try {
                // Speed is interpolated over the polar's TWA and wind-speed axes at the boat's
                // current tws; on failure sog keeps the previous step's value.
                sog = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(minTWA), boat.tws);
            } catch (utils.InterpolationException e) {
                e.printStackTrace();
            }

            // The first exceeding step wins and the method returns, leaving minTWA at that value.
            if (sog > PLspeedLimit) {
                if (Feedback) {
                    window.addOutputLine(String.format("Performance Loss Minimum TWA %.3f", minTWA));
                }
                return;
            }
        }
    }

    /**
     * Maps a longitude into the same 0..360 range as the race bounds when the race spans the date
     * line; for example −170 becomes 190. Otherwise the input is returned unchanged.
     */
    public double checkDateLine(double lon) {
        if (window.dateLine & lon < 0) {
            return lon + 360;
        } else {
            return lon;
        }
    }
}
