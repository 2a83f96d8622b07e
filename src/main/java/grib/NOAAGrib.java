/*
 * Downloads GFS forecast GRIB data for the area in a GribHeader from the NOAA NOMADS filter
 * service, once per 6-hour model cycle, as a Runnable loop. run picks the latest cycle whose
 * download hour has passed. makeNOAAData turns that cycle time into directory and file names,
 * makeGribFileName places the output under a grib directory, and downloadGribFile appends per-step
 * wind and pressure GRIBs into it. waitForGrib then sleeps until the next download hour and
 * returns names for the new cycle, and the loop repeats. The shared getOut flag, set when a sleep
 * is interrupted, ends the loop; all times use a zero-offset GMT zone that is also made the JVM
 * default.
 */
package grib;

import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.SOLConnection;
import autoPilot.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NOAAGrib implements Runnable{
    
    public GribData  gd;
    public Gui   window;
    public GribHeader gh;
    public SOLConnection SOL;
    public String fullWeatherURL;
    /**
     * When true on entry, run downloads one cycle and returns; the interrupt handlers in
     * downloadGribFile and waitForGrib set it to end the loop.
     */
    private boolean getOut;
    public boolean  dateLine =  false;
    /**
     * Goes into the NOMADS filter script name and the GFS file names; fileType goes only into the
     * file names.
     */
    String resolution = "1p00";
    String fileType = "pgrb2";
    int numDays;
    URLConnection url;
    TimeZone tz;
    Initialise init;
    
    public NOAAGrib(Initialise init, GribHeader gh, boolean getOut, Gui window) {
        
        this.window = window;
        this.getOut = getOut;
        this.gh = gh;
        
        // TimeZone.getTimeZone falls back to GMT for an ID it cannot parse, so this zone has zero
        // offset either way.
        tz = TimeZone.getTimeZone("GMT + 0");
        this.init = init;

    }
    @Override
    public void run() {

        
        
        // Makes the JVM default zone GMT too, so the Date values printed in log lines read in the
        // same zone as the calendar arithmetic.
        TimeZone.setDefault(tz);
        NOAAData        nd = new NOAAData();
        
        Calendar last = new GregorianCalendar(tz);
        // Index i pairs a cycle hour with the hour, four hours later, from which its files are
        // expected on the server.
        int[] downLoadHour = {4, 10, 16, 22};
        int[] gribHours = {0, 6, 12, 18};
        String[] generatedHour = {"00", "06", "12", "18"};
        
        Date now = Calendar.getInstance().getTime();
        last.setTime(now);
        int downloadIndex = 3;  // NOAA downloads every 6 hours
        int currentHour = last.get(Calendar.HOUR_OF_DAY);
        // The loop maps 04–09 to 0, 10–15 to 1 and 16–21 to 2; hours before 04 keep the initial 3,
        // as does 22 and later.
        if (currentHour < downLoadHour[3])
 
            for (int i = 0; i<3; i++) {
                
                if(currentHour >= downLoadHour[i] && currentHour < downLoadHour[i+1])
                    downloadIndex = i;
            }
        else
            downloadIndex = 3;

        
        // At 02:00 the step back gives 20:00 the previous day, so the 18z cycle of the previous
        // day is chosen; at 23:00 it stays on the same day.
        if(downloadIndex == 3)
            // Step back one 6-hour cycle
            last.setTimeInMillis(last.getTimeInMillis() - 6*60*60*1000);

        last.set(Calendar.HOUR_OF_DAY, gribHours[downloadIndex]);            
        // Only the date and hour reach the generated names; minute and second just give a fixed
        // time within the hour.
        last.set(Calendar.MINUTE, 01);
        last.set(Calendar.SECOND, 00);
        
        
        nd = makeNOAAData(init.race_id, last, downloadIndex, resolution, fileType, window);
       
        // After the first download the loop alternates between waiting for the next cycle and
        // downloading it until getOut is set.
        do {
            String infileName = makeGribFileName(nd, window);
            if (infileName != null)
                downloadGribFile(infileName, nd, gh, init.NOAADays, window);
            
           if (!getOut) {
               
               nd = waitForGrib(window);
           }
        } while (getOut == false);        
        
    }
    
    /**
     * Appends one wind GRIB (10 m U and V) and one surface pressure GRIB per forecast step into
     * inFileName, cropped to the gh box. Returns true even when some steps failed, and false when
     * inFileName cannot be written or, deleting it, when interrupted while waiting to retry.
     */
    public boolean downloadGribFile(String inFileName, NOAAData nd, GribHeader gh, int numDays, Gui window) {
        File file = new File(inFileName);
        // With numDays 10 this is 241, so i runs 3, 6, …, 240 (80 steps); with 16 days steps of 12
        // follow 240, up to 384.
        int numGribs = (numDays*8*3)+ 1;  // 3-hourly forecast steps over numDays days
        int        step = 3;
        
        if (file.exists()) {
           window.addOutputLine("Grib file " + inFileName + " already downloaded.");
           return true;
        }
        
        try {
            FileOutputStream outStream = new FileOutputStream(inFileName);
                    
            String presVar= "PRES";
            for(int i=3; i<numGribs; i+=step) {
                String gfsFile = nd.GFSFile+ String.format(".f%03d", i);
                String gfsDirectory = nd.GFSDirectory;
                // The coarser step only takes effect from the step after 240.
                if(i==240)
                    step = 12;
                // The query asks the filter script for 10 m U and V wind, cropped to the header
                // box with its bounds truncated to whole degrees; %2F is an encoded slash before
                // the directory.
                String windUrl = "http://nomads.ncep.noaa.gov/cgi-bin/filter_gfs_"+nd.resolution+".pl?"+
                "file=" + nd.GFSFile + String.format(".f%03d", i) + "&lev_10_m_above_ground=on&"+
                "var_UGRD=on&var_VGRD=on&subregion=&leftlon="+(int)gh.lon_min+"&rightlon="+(int)gh.lon_max+
                "&toplat="+(int)gh.lat_max+"&bottomlat="+(int)gh.lat_min+"&dir=%2F"+nd.GFSDirectory;
                
                String presUrl = "http://nomads.ncep.noaa.gov/cgi-bin/filter_gfs_"+nd.resolution+".pl?"+
                "file=" + nd.GFSFile + String.format(".f%03d", i) + "&var_"+presVar+"=on&lev_surface=on&"+
                "subregion=&leftlon="+(int)gh.lon_min+"&rightlon="+(int)gh.lon_max+
                "&toplat="+(int)gh.lat_max+"&bottomlat="+(int)gh.lat_min+"&dir=%2F"+nd.GFSDirectory;
                // The first step reads the previous cycle at +9 h instead of the current one at +3
                // h; both are valid at the same time, e.g. 06z+9 and 12z+3 are both 15z.
                if( i==3) {
                    gfsFile = nd.firstGFSFile+ String.format(".f%03d", 9);
                    gfsDirectory = nd.firstGFSDirectory;
                    windUrl = "http://nomads.ncep.noaa.gov/cgi-bin/filter_gfs_"+nd.resolution+".pl?"+
                    "file=" + nd.firstGFSFile + String.format(".f%03d", 9) + "&lev_10_m_above_ground=on&"+
                    "var_UGRD=on&var_VGRD=on&subregion=&leftlon="+(int)gh.lon_min+"&rightlon="+(int)gh.lon_max+
                    "&toplat="+(int)gh.lat_max+"&bottomlat="+(int)gh.lat_min+"&dir=%2F"+nd.firstGFSDirectory;
                    presUrl = "http://nomads.ncep.noaa.gov/cgi-bin/filter_gfs_"+nd.resolution+".pl?"+
                    "file=" + nd.firstGFSFile + String.format(".f%03d", 9) + "&var_"+presVar+"=on&lev_surface=on&"+
                    "subregion=&leftlon="+(int)gh.lon_min+"&rightlon="+(int)gh.lon_max+
                    "&toplat="+(int)gh.lat_max+"&bottomlat="+(int)gh.lat_min+"&dir=%2F"+nd.firstGFSDirectory;
                }

                try {
                    // Each download lands in temp.grb in the working directory and is then
                    // appended to the output, so the output grows wind then pressure per step.
                    FileOutputStream tempStream    = new FileOutputStream("temp.grb");
                    boolean urlOK = false;
                    window.addOutputLine("Downloading WIND grib from "+gfsDirectory +" ,file "+ gfsFile +" "+i/3+" of " +numDays*8);
                    // A failed wind request is taken to mean the file is not published yet, and
                    // the same URL is retried every 60 seconds with no limit.
                    while(!urlOK) {
                        try {                       

                            URLConnection url = new URL(windUrl).openConnection();
                            
                            ReadableByteChannel channel = Channels.newChannel(url.getInputStream());
                            tempStream.getChannel().transferFrom(channel, 0, Long.MAX_VALUE);
                            channel.close();
                            urlOK = true;
                        }
                        catch(IOException e) {
                            window.addOutputLine("NOAA file " + gfsFile + " not yet created - waiting 60 seconds");
                            try {
                                Thread.sleep(60000);
                            }
                            catch(InterruptedException ie) {
                                // Interruption stops the whole service: run sees getOut and exits,
                                // and the partly written output is deleted.
                                getOut = true;
                                tempStream.close();
                                outStream.close();
                                file.delete();
                                return false;
                            }
                        }
                    }
                    tempStream.flush();
                    tempStream.close();
                    
                    File tempFile = new File("temp.grb");
                    FileInputStream   tempIn = new FileInputStream(tempFile);
                    int value;
                    // Copies the temp file byte by byte onto the end of the output stream.
                    do {
                        value = tempIn.read();
                        if (value > -1)
                            outStream.write(value);
                    }
                    while (value > -1);
                    tempIn.close();
                    tempFile.delete();
                    outStream.flush();


                    // The pressure request has no retry; an IOException here goes to the catch
                    // below, leaving this step with wind only.
                    URLConnection url = new URL(presUrl).openConnection();
                    
                    window.addOutputLine("Downloading " + presVar+" grib from "+gfsDirectory +" ,file "+ gfsFile );
                    ReadableByteChannel channel = Channels.newChannel(url.getInputStream());
                    tempStream    = new FileOutputStream("temp.grb");
                    tempStream.getChannel().transferFrom(channel, 0, Long.MAX_VALUE);
                    channel.close();
                    tempStream.flush();
                    tempStream.close();
                    
                    tempFile = new File("temp.grb");
                    tempIn = new FileInputStream(tempFile);
                    do {
                        value = tempIn.read();
                        if (value > -1)
                            outStream.write(value);
                    }
                    while (value > -1);
                    tempIn.close();
                    tempFile.delete();
                    outStream.flush();
                }
                catch(IOException e) {
                    // The failed step is skipped and the loop goes on, so the method can still
                    // report success.
                    window.addOutputLine("Could not download file");
                }
            }
            outStream.flush();
            outStream.close();
        }
        catch(IOException e) {
            e.printStackTrace();
            window.addOutputLine("Could not write grib " + inFileName);
            return false;
        }
        
        window.addOutputLine("Download of grib " + inFileName + " complete.");
        
        return true;
    }
    
    public NOAAData waitForGrib(Gui window) {
        
        TimeZone.setDefault(tz);
        NOAAData        nd = new NOAAData();
        
        Calendar        dateNow = new GregorianCalendar(tz);
        Calendar        last = new GregorianCalendar(tz);
        Date            dateNext = new Date();
        boolean         waitingFinished = false;
        int[] downLoadHour = {4, 10, 16, 22};
        int[] gribHours = {0, 6, 12, 18};
        String[] generatedHour = {"00", "06", "12", "18"};

        Date now = Calendar.getInstance().getTime();
        int downloadIndex = 0;
        last.setTime(now);
        int currentHour = last.get(Calendar.HOUR_OF_DAY);
        // Picks the next download slot: 04–09 gives 1, 10–15 gives 2, 16–21 gives 3, and before 04
        // or from 22 on gives 0.
        if (currentHour < downLoadHour[3])
 
            for (int i = 0; i<3; i++) {
                
                if(currentHour >= downLoadHour[i] && currentHour < downLoadHour[i+1])
                    downloadIndex = i+1;  // Download next weather grid
            }
        else
            downloadIndex = 0; // Start at beginning of new set of grids

        // Setting the hour lands on the next download time, after a 6-hour jump for index 0 so
        // that from 22:00 on it is the next day. At 11:30 the index is 2 and the hour set gives
        // 16:01 that day. At 23:00 the jump gives 05:00 next day, then 04:01.
        if(downloadIndex == 0)
            last.setTimeInMillis(last.getTimeInMillis() + 6*60*60*1000); // Next download
        last.set(Calendar.HOUR_OF_DAY, downLoadHour[downloadIndex]);            
        last.set(Calendar.MINUTE, 01);
        last.set(Calendar.SECOND, 00);    
        
        window.addOutputLine("Expecting NOAA Grib at : "  + last.getTime());

        
        
        dateNow.setTime(now);
        dateNext = last.getTime();
        long timeDifference = dateNext.getTime() - now.getTime();
        long timeLeft = timeDifference;
  
        // A target already in the past skips the wait entirely.
        if(timeLeft<0)
            waitingFinished = true;
        // Sleeps in chunks of at most three minutes so a progress line is logged on each pass.
        int delay = 180000;
        while(!waitingFinished) {
            
            window.addOutputLine("Waiting for next NOAA Grib - expected in "+ timeLeft/60000+" minutes. "+
            Calendar.getInstance().getTime());
            // The last chunk is shortened to what is left, so the wait ends on the target time.
            if(timeLeft<delay)
                delay = (int)timeLeft;
            
            try                    
                {Thread.sleep(delay);}
            catch(InterruptedException ie) {
                
                window.addOutputLine("NOAA Grib server stopped");
                getOut = true;
                // Returns an empty NOAAData; run does not use it because getOut now ends its loop.
                return nd;
            }
            timeLeft -=  delay;
            if(timeLeft <= 0)
               waitingFinished = true;
        }
        waitingFinished = false;

        // Turns the download time back into its cycle time: 16:01 with index 2 gives 12:01 (12z),
        // 22:01 with index 3 becomes 16:01 then 18:01 the same day, and next-day 04:01 with index
        // 0 gives 00:01.
        if(downloadIndex == 3)
            // Step back one 6-hour cycle
            last.setTimeInMillis(last.getTimeInMillis() - 6*60*60*1000);

        last.set(Calendar.HOUR_OF_DAY, gribHours[downloadIndex]);      
        nd = makeNOAAData(init.race_id, last, downloadIndex, resolution, fileType, window);
        
        return nd;
    }
    private NOAAData makeNOAAData(String race_id, Calendar last, int downloadIndex, String resolution, String fileType, Gui window) {
        NOAAData        nd = new NOAAData();
        TimeZone.setDefault(tz);

        Calendar        datePrev = new GregorianCalendar(tz);
        int prevIndex;
        // The previous cycle wraps from 00z back to 18z.
        if(downloadIndex == 0)
            prevIndex = 3;
        else
            prevIndex = downloadIndex - 1;
        String[] generatedHour = {"00", "06", "12", "18"};

        // Six hours earlier also moves the date, so for 00z the previous 18z directory carries the
        // previous day's date.
        long prevTime = last.getTimeInMillis() - 6*60*60*1000;
        
        datePrev.setTimeInMillis(prevTime);
                
        // Directory name is "gfs." followed by the year, two-digit month, two-digit day and cycle
        // hour.
        nd.GFSDirectory = "gfs."+last.get(Calendar.YEAR)+String.format("%02d",last.get(Calendar.MONTH)+1)+
                String.format("%02d", last.get(Calendar.DAY_OF_MONTH))+generatedHour[downloadIndex];

        // With the defaults this gives gfs.tHHz.pgrb2.1p00; downloadGribFile appends the .fNNN
        // forecast hour.
        nd.GFSFile =  "gfs.t"+generatedHour[downloadIndex]+"z"+"."+fileType+"."+resolution;
        // The local file name is keyed by race id and cycle, so downloadGribFile skips a cycle
        // already on disk.
        nd.gribFileName = "GFS_NOAA_"+race_id+"_"+last.get(Calendar.YEAR)+
                String.format("%02d",last.get(Calendar.MONTH)+1)+
                String.format("%02d",last.get(Calendar.DAY_OF_MONTH))+
                generatedHour[downloadIndex]+".grb2";
        nd.resolution = resolution;
        nd.fileType = fileType;
        nd.firstGFSDirectory =  "gfs."+datePrev.get(Calendar.YEAR)+String.format("%02d", datePrev.get(Calendar.MONTH)+1)
                +String.format("%02d", datePrev.get(Calendar.DAY_OF_MONTH))+generatedHour[prevIndex];
        nd.firstGFSFile =  "gfs.t"+generatedHour[prevIndex]+"z"+"."+fileType+"."+resolution;
        return nd;
    }
    private String makeGribFileName(NOAAData nd, Gui window) {
        String dir = "grib";
        File gribDir = new File(dir);
        // On failure the caller gets null and run skips the download for this cycle.
        if (!utils.makeDir(dir)) {
            window.addOutputLine("Unable to create directory " + gribDir.getAbsolutePath());
            return null;
        }
        window.addOutputLine("Created directory " + gribDir.getAbsolutePath());
        String fileStem = nd.gribFileName;
        // The grib directory is resolved against the working directory.
        String inFileName = gribDir.getAbsolutePath()+System.getProperty("file.separator")+fileStem;
        return inFileName;
    }
}
