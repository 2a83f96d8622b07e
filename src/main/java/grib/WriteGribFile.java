package grib;

import autoPilot.Gui;
import autoPilot.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Writes GRIB edition 1 records, two per GribData (U then V). Each record has sections 0, 1, 2 and
 * 4 and no bitmap section. GribFileCreate stops at the first record it cannot write and returns
 * false.
 */
public class WriteGribFile {
    
    public static boolean GribFileCreate(String GribFileName, 
            ArrayList <GribData> griblist, 
            GribHeader gh, 
            Gui window) {
        
        FileOutputStream fop = null;
        
        fop = openGribFile(GribFileName);
        boolean written = fop != null;
        
        Section0Data s0d = new Section0Data();
        Section1Data s1d = new Section1Data();
        Section2Data s2d = new Section2Data();
        Section4Data s4d = new Section4Data();
        
        GribData gd = new GribData();

        // prepare section 0 data
        s0d.section[0] = 'G';
        s0d.section[1] = 'R';
        s0d.section[2] = 'I';
        s0d.section[3] = 'B';
        // Edition number 1. The total length in bytes 4 to 6 is filled in per record.
        s0d.section[7] = 1;

		// Prepare section 1 data
		utils.intToByte(28, 0, 3, s1d.section);     // Length of section 1
		s1d.section[3] = 2;
		s1d.section[4] = 7;     // Originating centre (NOAA)
		s1d.section[5] = 81;
		// Grid 255 means the grid is defined in section 2. Flag 0x80 says section 2 is present and
		// section 3 is not.
		s1d.section[6] = -1;
		s1d.section[7] = -128;
		// Level type 105 with the value 10 set below means 10 m above ground.
		s1d.section[9] = 105;
        
        utils.intToByte(10, 10, 2,s1d.section);
		SimpleDateFormat df      = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Calendar issue_time = Calendar.getInstance();
		// If issue_time does not parse, the calendar keeps the current time and forecast offsets
		// are measured from now.
		try
		{
	            issue_time.setTime(df.parse(gh.issue_time));
		}
		catch (ParseException e) {
	            e.printStackTrace();
		}
        utils.intToByte( issue_time.get(Calendar.YEAR)-2000, 12, 1,s1d.section);
        utils.intToByte( issue_time.get(Calendar.MONTH)+1, 13, 1,s1d.section);
        utils.intToByte( issue_time.get(Calendar.DAY_OF_MONTH), 14, 1,s1d.section);
        utils.intToByte( issue_time.get(Calendar.HOUR_OF_DAY), 15, 1,s1d.section);
        utils.intToByte( issue_time.get(Calendar.MINUTE), 16, 1,s1d.section);
        // Time unit 1 is hours. Byte 20 set to 10 makes bytes 18 and 19 a single two-byte forecast
        // hour.
        s1d.section[17]= 1;
        s1d.section[20]= 10;
        s1d.section[21]= 0;
        s1d.section[22]= 0;
        s1d.section[23]= 0;
        s1d.section[24]= 21;
        s1d.section[25]= 0;

        // Decimal scale D = 2. It must equal s4d.D, which the packing uses.
        utils.intToByte(2, 26, 2,s1d.section);
        
        // Prepare section 2 data
        utils.intToByte(32,0, 3, s2d.section);  // Length of section 2
        s2d.section[3] =0;
        s2d.section[4] =0;
        s2d.section[5] =0;
        utils.intToByte(gh.lon_n_points, 6, 2, s2d.section);
        utils.intToByte(gh.lat_n_points, 8, 2, s2d.section);
        // Coordinates are in thousandths of a degree, truncated.
        utils.intToByte((int)(gh.lat_min*1000.0), 10, 3, s2d.section);
        utils.intToByte((int)(gh.lon_min*1000.0), 13, 3, s2d.section);
        utils.intToByte((int)(gh.lat_max*1000.0), 17, 3, s2d.section);
        utils.intToByte((int)(gh.lon_max*1000.0), 20, 3, s2d.section);
        utils.intToByte((int)(gh.lon_increment*1000.0), 23, 2, s2d.section);
        utils.intToByte((int)(gh.lat_increment*1000.0), 25, 2, s2d.section);
        // Scanning mode 0x40 runs rows south to north, matching lat_min as the first latitude and
        // the j-outer packing loop.
        s2d.section[27] = 64;
        s2d.section[28] = 0;
        s2d.section[29] = 0;
        s2d.section[30] = 0;
        s2d.section[31] = 0;
        s2d.Ni = gh.lon_n_points;
        s2d.Nj = gh.lat_n_points;
        
        // Set constant parts of scaling data
        s4d.D = 2;
        
        long reference_time = issue_time.getTimeInMillis(); 
        
        for(int i=0; written && i<griblist.size(); i++) {
            window.addOutputLine("Writing grib : " +i +" of : "+griblist.size());
            gd = griblist.get(i);
            
            // s1d is shared by both records and all entries, so the parameter and the offset must
            // be set before each write.
            utils.intToByte(33, 8, 1,s1d.section);       // Wind forecasts
            long grib_time = gd.grib_time.getTime();
            // Whole hours since issue time, truncated. It is written as one byte into byte 19
            // while byte 18 stays 0, so only 0 to 255 hours fit.
            int offset = (int)((grib_time-reference_time)/(60*60*1000));
            s1d.section[18] = 0;
            s4d.minVal = (float)gd.min_val[0];
            s4d.maxVal = (float)gd.max_val[0];
            utils.intToByte(offset, 19, 1,s1d.section);
            
            written = WriteGribRecord(fop, s0d, s1d, s2d, s4d, gd.U);

            utils.intToByte(34, 8, 1,s1d.section);       // second component of wind forecast
            s4d.minVal = (float)gd.min_val[1];
            s4d.maxVal = (float)gd.max_val[1];
            
            written = written && WriteGribRecord(fop, s0d, s1d, s2d, s4d, gd.V);
        }
        
        closeGribFile(fop, GribFileName);      
        if (!written)
            window.addOutputLine("Could not write grib file " + GribFileName);
        return written;
    }
    public static FileOutputStream openGribFile (String GribFileName) {
        FileOutputStream fop = null;
        try {
               File file = new File(GribFileName);  
               fop = new FileOutputStream(file);
               file.createNewFile(); 
               
           return fop;

           } 
        catch (IOException e) {  
            e.printStackTrace(); 
            return fop;
        }
    }    

    public static void closeGribFile (FileOutputStream fop, String GribFileName) {
        try {
            
            if (fop != null) {
                    fop.flush();
                    fop.close();
            }

            } 
        catch (IOException e) {          
           e.printStackTrace();  
        }
    }

    /**
     * Builds a whole record in memory and writes it with one call. grib1 is indexed
     * [longitude][latitude] and must cover Ni by Nj. The call overwrites s4d.E and s4d.R. Returns
     * false when the write fails.
     */
    public static boolean WriteGribRecord (FileOutputStream fop, 
                                        Section0Data s0d,
                                        Section1Data s1d,
                                        Section2Data s2d,
                                        Section4Data s4d,
                                        double [][] grib1) {
    
    int             i,j;
    int             bufStart, bufpos;
    double           refscale, E;
    int             S4length;
    int             unusedBytes;
    int             gribValPacked;

    // Need to calculate section 4 length and total length as  these are in section 0
    S4length = s2d.Ni*s2d.Nj*2 + 11;
    // 11 header bytes plus 2 per value. Ni*Nj*2 is even, so the sum is always odd, one zero pad
    // byte is always added, and 8 unused bits are declared. Example: a 3 by 2 grid gives 23,
    // padded to 24, for a total of 8+28+32+24+4 = 96.
    unusedBytes = (S4length%2)*8;
    S4length += unusedBytes/8;
    int totalLength = 4+ 4+ 28  + 32 + S4length + 4;
    byte[] tempbuf = new byte[totalLength];
    byte[] buffer  = tempbuf;

    // write section_0 to buffer
    bufpos = totalLength;
    for(i=0; i<4; i++) {              // first four bytes are "GRIB", last four are "7777"
        --bufpos;
        buffer[i] = s0d.section[i];
        // 55 is ASCII '7'.
        buffer[bufpos] = 55;
    }
		
    // write length of Grib record to Section 0 of GRIB buffer
    utils.intToByte(totalLength, 4, 3,buffer);
    
    bufpos = 0;
    buffer[7] = s0d.section[7];
    
    for(i=0; i<8; i++) {     // skip the eight bytes of section 0
        bufpos++;
    }

    // write S1 data to buffer
    bufStart = bufpos;
    for(i=0; i<28; i++) {
        buffer[bufpos] = s1d.section[i];
        bufpos++;
    }
    
    // Write S2 data to buffer
    bufStart = bufpos;
        
    for(i=0; i<32; i++) {
        buffer[bufpos] = s2d.section[i];
        bufpos++;
    }

    // Write section heading to buffer
    bufStart = bufpos;
    utils.intToByte(S4length, bufpos, 3, buffer);
    bufpos += 3;
    buffer[bufpos] = (byte)unusedBytes;
    bufpos++;

    // 65534 is the largest packed value allowed in the 16 bits used here.
    int intmax  = (int) (Math.pow(2,16)-2);
    int intmax1 =  intmax;

    // Values are scaled by 10^D (D = 2) before binary scaling.
    double minref = s4d.minVal*100.0;        //** sets minimum value for scaling **//
    double maxref = s4d.maxVal*100.0;         //** sets maximum value for scaling **//
    refscale = (maxref-minref)/intmax1;
    // E is log2 of the step, truncated toward zero. Example: min 0, max 20 gives 2000/65534 =
    // 0.0305 and log2 -5.03, so E = -5. The step is then 2^-5/100 = 0.0003125 and max packs to
    // 64000.
    // A field with min equal to max has step 0, and E = 0 then packs every value to 0.
    E = refscale > 0 ? Math.log(refscale)/Math.log(2) : 0;
    s4d.E = (int) E;
    s4d.R = (float) minref;

    float ref = (float)(Math.pow(10,-s4d.D)*s4d.R);
    float scale  = (float)(Math.pow(10,-s4d.D)*Math.pow(2,s4d.E));
    gribValPacked = (int) ((s4d.maxVal - ref)/scale);
    // If max would still reach 65534, E goes up by one, which doubles the step.
    if(gribValPacked >= intmax) {
        s4d.E++;
        ref = (float)(Math.pow(10,-s4d.D)*s4d.R);
        scale = (float) (Math.pow(10,-s4d.D)*Math.pow(2, s4d.E));
    }
    int bsize = 2;

    utils.intToByte(s4d.E, bufpos, 2, buffer);
    bufpos += 2;
        
    tempbuf = utils.byte4float(s4d.R);
        
    for(i=0; i<4; i++) {
        buffer[bufpos] = tempbuf[i];
        bufpos++;
    }
    
    utils.intToByte(bsize*8, bufpos, 1, buffer);
    bufpos++;
    // Write scaled and packed data to buffer
    for(j=0; j<s2d.Nj; j++) {
        for(i=0; i<s2d.Ni; i++) {
            float gribVal = (float) grib1[i][j];  
            // Each value is packed as (value - min) / step, truncated.
            gribValPacked = (int) ((gribVal-ref)/scale);
            utils.intToByte(gribValPacked, bufpos, bsize,buffer);
            bufpos += bsize;
        }
    }
    
    
    for(i=0; i<unusedBytes/8; i++) {
        buffer[bufpos] = 0;
        bufpos ++;
    }
        
    try {                    
            fop.write(buffer);

    } 
    catch (IOException e) {
	e.printStackTrace();
	return false;
    }
	
    return true;
    }
}
