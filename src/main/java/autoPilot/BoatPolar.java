/*
 * Holds a boat's speed polar and derives lookup tables and steering choices from it. loadPolar
 * parses the polar from a race document into sPD, with rows by TWA in degrees and columns by TWS
 * in m/s. It then builds the inverse tables twa_0 to twa_2, which give TWA for a boat speed, and
 * calls makeVMG and maxVMGTable to build the fine VMG grid and the per-wind optimum table.
 * getmaxVCMBearing and getPolarPeaks sample the polar in tenth steps to pick bearings toward a
 * target. perfLoss turns a requested bearing into one or two steering commands, weighed by
 * estimated distance loss. The other methods read state that loadPolar sets, so it must run first.
 */
package autoPilot;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;

public class BoatPolar {
	
    /**
     * Knots per metre per second; tws_kts is derived with it. Field initialisers run in
     * declaration order, so it is set before KTS_TO_MS is computed from it.
     */
    protected double MS_TO_KTS = 1.943844;
	protected double M_TO_NM = 0.0005399568; 

	protected double KTS_TO_MS = 1/MS_TO_KTS;

	/**
	 * Boat speed polar: row i is twa[i] in degrees and column j is tws_ms[j]. It is filled row by
	 * row from one flat speed list in loadPolar.
	 */
	public double[][] sPD;
	/**
	 * Inverse tables indexed by a boat-speed row of bs and a TWS column. Each holds one of up to
	 * three TWA solutions for that speed, or a fill value where that solution is missing.
	 */
	public double[][] twa_0;
	public double[][] twa_1;
	public double[][] twa_2;
	public double[] tws_kts;
	public double[] tws_ms;
	
	/**
	 * Fine grid built by makeVMG, and its per-wind reduction built by maxVMGTable, which the
	 * getters interpolate.
	 */
	public vmgTAB vmg;
	public maxVMG maxVMG;
	public double[] twa;
	
	double[] bs;
	/**
	 * Written by perfLoss with the chosen option number, 0 to 5, and kept on the object between
	 * calls. getmaxVCMBearing and getPolarPeaks declare a local of the same name, so they leave
	 * this field untouched.
	 */
	public int index;
	public int nTWA;
	public int nTWS;
	
	/**
	 * The boat-speed axis of the inverse tables runs from 0 toward BS_MAX in BS_STEP increments.
	 * nBS is computed from these two fields during field initialisation, so changing them later
	 * does not resize the tables.
	 */
	protected double BS_STEP = 0.1;
	protected double BS_MAX = 35.0;
	/**
	 * Output sink set by loadPolar. getmaxVCMBearing writes to it unconditionally, so calling that
	 * method before loadPolar throws NullPointerException.
	 */
	Gui window;
	 
	/**
	 * The cast truncates the quotient toward zero.
	 */
	int nBS = (int) (BS_MAX / BS_STEP);
	    
	/**
	 * For each sampled TWA, takes the better of the two sides by velocity made good toward
	 * bearing: cosine of the bearing difference times boat speed. tws must be in m/s because it is
	 * interpolated against tws_ms; the other angles are radians. Returns the bearing of the sample
	 * with the largest positive VMC. If no sample is positive, the index stays 0 and sample 0's
	 * bearing is returned.
	 */
	public double getmaxVCMBearing(double bearing, double tws, double twd) throws utils.InterpolationException {
	    	   
		// Arrays are sized for nTWA * 10 samples, but only (nTWA - 1) * 10 are filled. For
		// example, 19 TWA rows give 190 slots and 180 samples.
		VMGHopping vh = new VMGHopping(nTWA * 10);

	    // Iterate over interpolated TWA values
	    int maxVMCIndex = 0;
	    double maxVMC = 0.0;

		// index = i / 10 keeps index + 1 inside twa, because the largest i is (nTWA - 1) * 10 - 1.
		for (int i = 0; i < ((nTWA -1) * 10); i++) {
			double[] X = new double[2];
			double[] Y = new double[2];

			int index = i / 10;

			X[0] = twa[index];
			X[1] = twa[index + 1];

			Y[0] = index;
			Y[1] = index + 1;

			// The fractional position i / 10.0 is passed with the two neighbouring TWA entries and
			// their row numbers, giving an intermediate TWA in degrees for sample i.
			double twaInterp = utils.InterpLinear(X, Y, i / 10.0);

			// Boat speed
			vh.sog[i] = utils.Interpolate(twa, tws_ms, sPD, twaInterp, tws);

			// Both signs of the TWA are tried because the same angle off the wind exists on either
			// side. twa2Bearing takes the angle in radians.
			double posBearing = utils.twa2Bearing(twd, Math.toRadians(twaInterp));
			double negBearing = utils.twa2Bearing(twd, Math.toRadians(-twaInterp));

			double posBRGDiff = utils.bearingDiffRadians(bearing, posBearing);
			double negBRGDiff = utils.bearingDiffRadians(bearing, negBearing);

			double posVMC = Math.cos(posBRGDiff) * vh.sog[i];
			double negVMC = Math.cos(negBRGDiff) * vh.sog[i];

			// Ties go to the negative TWA.
			if (posVMC > negVMC) {

				vh.bearing[i] = posBearing;
				vh.twa[i] = Math.toRadians(twaInterp);
				vh.vmc[i] = posVMC;
			}
			else {
		
				vh.bearing[i] = negBearing;
				vh.twa[i] = Math.toRadians(-twaInterp);
				vh.vmc[i] = negVMC;
			}

			// Check max VMC
			if (vh.vmc[i] > maxVMC) { 
				  
				maxVMC = vh.vmc[i];
				maxVMCIndex = i;
			} 
		}	
		
		window.addOutputLine("Max : " + maxVMCIndex + 
				 			 (String.format(" TWA %.3f", Math.toDegrees(vh.twa[maxVMCIndex]))) +
				 			 (String.format(" BRG %.3f", Math.toDegrees(vh.bearing[maxVMCIndex]))) + 
				 			 (String.format(" SOG %.3f", vh.sog[maxVMCIndex])) + 
				 			 (String.format(" VMC %.3f", vh.vmc[maxVMCIndex]))); 
		
		return vh.bearing[maxVMCIndex];
	}

	/**
	 * Uses the same tenth-step sampling and side choice as getmaxVCMBearing, but collects every
	 * point where VMC toward bearing stops rising and starts falling. Each collected PolarPeaks
	 * carries bearing, bearing difference, signed TWA in radians, VMC and boat speed, and has
	 * reverseBearing applied before it is added. The list is empty when VMC never turns downward,
	 * for example when it rises across the whole sweep.
	 */
	public ArrayList<PolarPeaks> getPolarPeaks(double bearing, double tws, double twd) throws utils.InterpolationException {
	    	   
		ArrayList<PolarPeaks> pplist = new ArrayList<PolarPeaks>(); 
		
	    double newVMC = 0.0;
	    double oldVMC = 0.0;

	    double deltaVMC = 0.0;
	    double oldDeltaVMC = 0.0;
	    
		// The sample count is zero or negative when nTWA is below 2, which skips the loop and
		// returns an empty list.
		int twacnt = ((nTWA - 1) * 10);

	    // Iterate over interpolated TWA values
	    double sog = 0;

		for (int i = 0; i < twacnt; i++) {
			double[] X = new double[2];
			double[] Y = new double[2];

			int index = i / 10;

			X[0] = twa[index];
			X[1] = twa[index + 1];

			Y[0] = index;
			Y[1] = index + 1;

			double twaInterp = utils.InterpLinear(X, Y, i / 10.0);

			// Boat speed
			sog = utils.Interpolate(twa, tws_ms, sPD, twaInterp, tws);
			
			PolarPeaks pp = new PolarPeaks();

			double negBearing = utils.twa2Bearing(twd, Math.toRadians(-twaInterp));
			double posBearing = utils.twa2Bearing(twd, Math.toRadians(+twaInterp));

			double posBRGDiff = utils.bearingDiffRadians(bearing, posBearing);
			double negBRGDiff = utils.bearingDiffRadians(bearing, negBearing);

			double posVMC = Math.cos(posBRGDiff) * sog;
			double negVMC = Math.cos(negBRGDiff) * sog;

			if (posVMC > negVMC) {

				pp.bearing = posBearing;
				pp.bearingDiff = posBRGDiff;
				pp.twa = Math.toRadians(twaInterp);
				pp.vmc = posVMC;
			}
			else {
		
				pp.bearing = negBearing;
				pp.bearingDiff = negBRGDiff;
				pp.twa = Math.toRadians(-twaInterp);
				pp.vmc = negVMC;
			}
			
			// Sample 0 only seeds oldVMC and sample 1 only seeds oldDeltaVMC, so a turn can be
			// detected from sample 2 onward.
			if (i == 0) {
				
				newVMC = pp.vmc;
				oldVMC = newVMC;
			} else {
				
				newVMC = pp.vmc;
				deltaVMC = newVMC - oldVMC;
				
				if (i < 2) { 
					
					oldDeltaVMC = deltaVMC;
				} else {
					
					// A peak is flagged when the slope sign differs from the previous one and is
					// now negative. The object recorded is therefore the first falling sample, not
					// the highest one.
					boolean changeSense = (utils.sign(deltaVMC) != utils.sign(oldDeltaVMC));
					if (changeSense & (utils.sign(deltaVMC) < 0)) { 
						pp.sog = sog;
						pp.reverseBearing();
						
						pplist.add(pp);
					}
					// oldDeltaVMC is updated on every sample, peak or not, so a run of falling
					// samples triggers only once.
					oldDeltaVMC = deltaVMC;
				}
				oldVMC = newVMC;
			}
		}	
		return pplist;
	}
	
	/**
	 * Reads the twa_splined, tws_splined and bs_splined text from raceInfo, splitting on single
	 * whitespace characters. Semicolons in the speed text are turned into spaces first, so the
	 * speeds form one list read row by row: with 2 TWS values, spdList[0..1] fill row 0 and
	 * spdList[2..3] fill row 1. The TWA and TWS lists must not be longer than nTWA and nTWS, and
	 * the speed list must hold their product, or an ArrayIndexOutOfBoundsException follows. A
	 * doubled separator gives an empty token and a NumberFormatException.
	 */
	public void loadPolar (Document raceInfo, int nTWA, int nTWS, Gui window) throws utils.InterpolationException {
		
		this.nTWS = nTWS;
		this.nTWA = nTWA;
        
		// create sPD[][] as nTWA rows x nTWS columns
		sPD = new double[nTWA][nTWS];
		
		tws_kts = new double[nTWS];
		tws_ms = new double[nTWS];
		twa = new double[nTWA];

		String TWA;
		String TWS;
		String SPD;
		
		this.window = window;
		
		TWA = SOLConnection.getElements(raceInfo, "twa_splined");
		TWS = SOLConnection.getElements(raceInfo, "tws_splined");
		SPD = SOLConnection.getElements(raceInfo, "bs_splined");
		SPD = SPD.replaceAll(";"," ");
		
		String[] twaList = TWA.split("\\s");
		String[] twsList = TWS.split("\\s");
		String[] spdList = SPD.split("\\s");

		int count = 0; 
		
		// Parse and populate TWA and TWS tables
		for (int i = 0; i < twaList.length; ++i) {
			
			twa[i] = Double.parseDouble(twaList[i]);

			for (int j = 0; j < twsList.length; ++j) {
				
				// TWS tables are filled on the first pass
				if (i == 0) {
					
					tws_ms[j] = Double.parseDouble(twsList[j]);
					tws_kts[j] = tws_ms[j] * MS_TO_KTS;
				}
				sPD[i][j] = Double.parseDouble(spdList[count]);
				count++;
			}			
		}
        
        // bs[i] is built by repeatedly adding BS_STEP, so later values carry accumulated
        // floating-point error rather than exact tenths.
        bs = new double[nBS]; 
		twa_0 = new double[nBS][nTWS];
		twa_1 = new double[nBS][nTWS];
		twa_2 = new double[nBS][nTWS];
        
		double t0, t1, t2;
                
        double step = 0.0;

        TWAtab tempTWAtab;
        
        // Per-column flags recording, for each of the three solutions, whether it has already been
        // found at a lower boat speed. They decide which fill value a miss gets.
        boolean isFound[] = new boolean[3];
        
        // Build boat speed values	        
        bs[0] = 0.0;
        for (int i = 1; i < nBS; i++) {
	            
        	step = step + BS_STEP;
        	bs[i] = step;
        }
        
        // Interpolate twa for each boat speed
        double[] X = new double[nTWA];
        double[] Y = new double[nTWA];

        t1 = 0.0;
        t2 = 0.0;
        t0 = 0.0;

        tempTWAtab = new TWAtab();
   
        for (int tws = 0; tws < nTWS; tws++) {
        	
        	// For each wind column the polar is turned on its side: X holds the speeds down the
        	// TWA rows and Y the matching TWAs, so interpolation maps a boat speed back to TWA.
        	System.arraycopy( twa, 0, Y, 0, nTWA );
            		
            for (int i = 0; i < nTWA; i++) {
            	
	            X[i] = sPD[i][tws];
            }

			// Initially TWA not found
            for (int i = 0; i < 3; i++) {
            	
            	// Reset for every column, so the fill rule restarts for each wind speed.
            	tempTWAtab.TWA[i] = 0.0;
            	tempTWAtab.isFound[i] = false;
            	isFound[i] = false;
            }
            
            for (int i = 0; i < nBS; i++) {
    
            	// 0 boat speed is always 0 TWA on all columns
            	if ((bs[i] > 0.0) && (tws_ms[tws] > 0.0)) {

	            	// Speed is not monotonic in TWA, so one speed can match up to three TWAs. Slot
	            	// k of the result is written to table twa_k.
	            	tempTWAtab = utils.InterpLinearMultiMode(X, Y, bs[i]);
	            	
	            	for (int k = 0; k < 3; k++) {

		            	// Before solution k first appears in this column, a miss writes 179.99;
		            	// after it has appeared, a miss writes 9999.0. perfLoss rejects
		            	// interpolated values above 179.99.
		            	if (!isFound[k]) {
		            		
		            		if (!tempTWAtab.isFound[k]) {
		            			
		            			switch (k) {
		            			case 0:
		            				twa_0[i][tws] = 179.99; break;
		            			case 1:
		            				twa_1[i][tws] = 179.99; break;
		            			case 2:
		            				twa_2[i][tws] = 179.99; break;
		            			}
		            		} else {
		            		
		            			switch (k) {
		            			case 0:
		            				twa_0[i][tws] = tempTWAtab.TWA[k]; break;
		            			case 1:
		            				twa_1[i][tws] = tempTWAtab.TWA[k]; break;
		            			case 2:
		            				twa_2[i][tws] = tempTWAtab.TWA[k]; break;
		            			}
		            			isFound[k] = true;
		            		}
		            	} else {
		            			
	            			if (!tempTWAtab.isFound[k]) {
		            			
		            			switch (k) {
		            			case 0:
		            				twa_0[i][tws] = 9999.0; break;
		            			case 1:
		            				twa_1[i][tws] = 9999.0; break;
		            			case 2:
		            				twa_2[i][tws] = 9999.0; break;
		            			}
		            		} else {
		            		
		            			switch (k) {
		            			case 0:
		            				twa_0[i][tws] = tempTWAtab.TWA[k]; break;
		            			case 1:
		            				twa_1[i][tws] = tempTWAtab.TWA[k]; break;
		            			case 2:
		            				twa_2[i][tws] = tempTWAtab.TWA[k]; break;
		            			}
		            		}

		            	}
	        		}	
            	}
        	}        		
    	}
        
        // The order matters: makeVMG reads twa, tws_kts, tws_ms and sPD filled above, and
        // maxVMGTable reduces its result.
        vmg = makeVMG(nTWA, nTWS);
        maxVMG = maxVMGTable(vmg);

	}
	
	/**
	 * Resamples the polar onto a grid with TWA rows 0.1 degree apart and TWS columns 0.1 knot
	 * apart, storing boat speed and speed times cos(TWA). Columns run from 0 up to the top polar
	 * wind speed in knots; a top of 40 knots gives about 401 columns. The row count is the nTWA
	 * argument divided by 0.1. Each grid point is interpolated from the polar in m/s.
	 */
	public vmgTAB makeVMG(int nTWA, int nTWS) throws utils.InterpolationException {
		
		vmgTAB vmg = new vmgTAB();
		
		vmg.nTWA = (int)(nTWA / 0.1); 
		vmg.nTWS = (int)(tws_kts[nTWS - 1] / 0.1) + 1; 
		
		vmg.twa = new double[vmg.nTWA];
		vmg.tws_kts = new double[vmg.nTWS];
		vmg.tws_ms = new double[vmg.nTWS];
		
		vmg.vmg = new double[vmg.nTWA][vmg.nTWS];
		vmg.sPD = new double[vmg.nTWA][vmg.nTWS];
		
		double icnt = 0.0; 
		double jcnt = 0.0; 
		
		for (int i = 0; i < vmg.nTWA; i++) {
			
			jcnt = 0.0;
			// Both axes are built by repeatedly adding 0.1, so grid values drift slightly from
			// exact tenths. tws_kts and tws_ms are rewritten with the same values on every row
			// pass.
			vmg.twa[i] = icnt; 
			icnt = icnt + 0.1; 

			for (int j = 0; j < vmg.nTWS; j++) {

				vmg.tws_kts[j] = jcnt; 
				vmg.tws_ms[j] = jcnt / MS_TO_KTS; 
			
				vmg.sPD[i][j] = utils.Interpolate(twa, tws_ms, sPD, vmg.twa[i], vmg.tws_ms[j]);
				
				// VMG is positive below 90 degrees TWA and negative beyond it. This is what lets
				// maxVMGTable take the maximum as upwind and the minimum as downwind.
				vmg.vmg[i][j] = vmg.sPD[i][j] * Math.cos(Math.toRadians(vmg.twa[i]));
				jcnt = jcnt + 0.1; 
			}
		}
		
		return vmg;
	}
	
	/**
	 * For each grid wind column, scans all TWA rows for the largest VMG (best upwind), the
	 * smallest VMG (most negative, best downwind) and the top boat speed, recording each value and
	 * its TWA in degrees. All three running values start from row 0 and use strict comparisons. So
	 * ties keep the lowest TWA, and a column where nothing beats row 0 reports TWA 0. ntwa must be
	 * at least 1.
	 */
	public maxVMG maxVMGTable(vmgTAB vmg) {
		
		int ntws = vmg.nTWS;
		int ntwa = vmg.nTWA;
		
		maxVMG vmgMT = new maxVMG();

		vmgMT.maxSPD = new double[ntws];
		vmgMT.twaMaxDown = new double[ntws];
		vmgMT.twaMaxSPD = new double[ntws]; 
		vmgMT.twaMaxUp = new double[ntws]; 
		vmgMT.tws_kts = new double[ntws]; 
		vmgMT.tws_ms = new double[ntws]; 
		vmgMT.vmgMaxDown = new double[ntws]; 
		vmgMT.vmgMaxUp = new double[ntws]; 
		
		double maxUp, maxDown, maxSPD;
		int indexDown, indexUp, indexMaxSPD;
		int twa = 0;

		for (int tws = 0; tws < ntws; tws++) {
			
			twa = 0;
			maxUp = vmg.vmg[twa][tws];
			maxDown = maxUp;
			// maxSPD is seeded with a VMG value rather than a speed; at grid TWA 0 the two are
			// equal because cos 0 is 1.
			maxSPD = maxUp;
			indexDown = 0;
			indexUp = 0;
			indexMaxSPD = 0;

			for (twa = 0; twa < ntwa; twa++) {
				
				if (vmg.vmg[twa][tws] > maxUp) {
					maxUp = vmg.vmg[twa][tws];  
					indexUp = twa;
				}		
					
				if (vmg.vmg[twa][tws] < maxDown) {
					maxDown = vmg.vmg[twa][tws];  
					indexDown = twa;
				}
				
				if (vmg.sPD[twa][tws] > maxSPD) {
					maxSPD = vmg.sPD[twa][tws];  
					indexMaxSPD = twa; 
				}	
			}
			vmgMT.tws_kts[tws] = vmg.tws_kts[tws]; 
			vmgMT.tws_ms[tws] = vmg.tws_ms[tws];
			vmgMT.twaMaxDown[tws] = vmg.twa[indexDown]; 
			vmgMT.vmgMaxDown[tws] = maxDown;
			vmgMT.twaMaxUp[tws] = vmg.twa[indexUp]; 
			vmgMT.vmgMaxUp[tws] = maxUp;
			vmgMT.twaMaxSPD[tws] = vmg.twa[indexMaxSPD]; 
			vmgMT.maxSPD[tws] = maxSPD;
		}
		
		return vmgMT;
	}

	/**
	 * Turns a requested bearing into steering commands that limit distance lost to the boat's
	 * efficiency factor boat.eff. It first recovers boat.eff for the time elapsed since the server
	 * timestamp, then takes one of three paths. If eff is already below the threshold, a turn
	 * through TWA 0.1 may be inserted. If the tack side changes, up to six manoeuvres are costed
	 * and the cheapest is chosen. If the turn stays on the same side, an intermediate course is
	 * added when the turn would push eff below the threshold. It writes boat.eff, boat.dist_loss
	 * and the index field as side effects.
	 */
	public PLCommands perfLoss (serverTime st, currentBoatInfo boat, double newBearing, Initialise init, boolean steerCC, 
			boolean useNow, boolean Feedback, double recFactor, Gui window) throws utils.InterpolationException {

		Date servertime = new Date(); 
		servertime.setTime((long)boat.serverTimeStamp);

		Date now = Calendar.getInstance().getTime();
		
		// With useNow false, now equals the server timestamp, so the elapsed time reduces to the
		// recovery-time allowance alone.
		if (useNow == false)  {
			
			now.setTime((long)boat.serverTimeStamp);
		}
		
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		
		double currentTime = now.getTime();
		double timeStamp = boat.serverTimeStamp;
		
		double currentTargetBS = utils.Interpolate 
				(twa, tws_ms, sPD, Math.abs(Math.toDegrees(boat.twa)), boat.tws);
		
		// In milliseconds: the age of the server sample plus the configured recovery time scaled
		// by recFactor. recovery divides it back to seconds.
		double elapsedTime = currentTime - timeStamp + (init.recoveryTime * 1000 * recFactor);
		double recovery = (( elapsedTime / 1000) * 3 ) / (20 * currentTargetBS * 100);
		
		if (Feedback == true) {
		
			window.addOutputLine ("****************************  DEBUG COPY START *********************");
			window.addOutputLine ("NOW          : " + df.format(now));
			window.addOutputLine ("SERVER TIME  : " + df.format(servertime));
			window.addOutputLine ("Difference  : " + ((currentTime - timeStamp)/1000));
			window.addOutputLine ("Boat EFF     : " + String.format("%.3f", (boat.eff * 100)));
			window.addOutputLine ("Elapsed      : " + (elapsedTime / 1000));
			window.addOutputLine ("RECOVERY     : " + String.format("%.3f", (recovery * 100)));
		}
		
		// Written back capped at 1.0, so repeated calls with the same boat keep adding recovery
		// until the cap is reached.
		boat.eff = Math.min(1.0, boat.eff + recovery);
		
		String outString = ""; 
		
		double newTWA = utils.bearing2twa(boat.twd, newBearing); 
		
		String[] whichMethod = new String[6];
		String[] perfLoss = new String[6];

		// Slot 0 is the first command and slot 1 the follow-up; numCommands tells the caller how
		// many are valid.
		PLCommands PL = new PLCommands(2);
		
		// Record the smallest sleep time which is recovery time
		PL.DCsleepTime[0] = (long) (init.recoveryTime * 1000 * recFactor);

		PL.numCommands = 1;
		
		boolean gybe, usetwa0, usetwa1, usetwa2;
		gybe = false;
		usetwa0 = false;
		usetwa1 = false;
		usetwa2 = false;
		
		int i;
		
        double[] dl = new double[6];	
		
		// The default is a single command straight to the new bearing, as a compass course or as a
		// TWA. The branches below overwrite it.
		if (steerCC) {

			PL.command[0] = "cc";
			PL.value[0] = newBearing;
		} else {
			
			PL.command[0] = "twa";
			PL.value[0] = utils.bearing2twa(boat.twd, newBearing);
		}
		
		PL.delay[0] = 0.0;
		PL.numCommands = 1;
		
		if (Feedback == true) {

			window.addOutputLine ("New Bearing : " + String.format("%.3f", Math.toDegrees(newBearing)));
			window.addOutputLine ("New TWA : " + String.format("%.3f", Math.toDegrees(newTWA)));
			window.addOutputLine ("Boat COG : " + String.format("%.3f", Math.toDegrees(boat.cog)));
			window.addOutputLine ("Boat TWA : " + String.format("%.3f", Math.toDegrees(boat.twa)));
			window.addOutputLine ("Boat TWD : " + String.format("%.3f", Math.toDegrees(boat.twd)));
			window.addOutputLine ("Boat TWS : " + String.format("%.3f", (boat.tws * MS_TO_KTS)));
			window.addOutputLine ("Boat PL  : " + String.format("%.3f", (boat.eff * 100)));
		}
		
		currentTargetBS = utils.Interpolate 
				(twa, tws_ms, sPD, Math.toDegrees(Math.abs(newTWA)), boat.tws);
		// Recomputed for the exit TWA, so the threshold below reflects recovery at the new target
		// speed.
		recovery = (3 * init.recoveryTime * recFactor) / (20 * currentTargetBS) / 1000;

		// If efficiency is below the performance loss
		// threshold check turning through the wind
		// to TWA 0.1 before the new heading

		double targetPerformanceLoss = (init.performanceLossThreshold - recovery);
		
		// This path returns in every case, so the tack, gybe and turn logic is skipped whenever
		// eff is already under the threshold.
		if (boat.eff < targetPerformanceLoss) {

			double bs = utils.Interpolate 
				(twa, tws_ms, sPD, Math.toDegrees(Math.abs(newTWA)), boat.tws);
			
			double bs0 = utils.Interpolate 
				(twa, tws_ms, sPD, 0.1, boat.tws);

			double pL0 = 1.0 - boat.eff;
			double loss = Math.abs((Math.toRadians(0.1) - Math.abs(newTWA)) / 25);
			double pl0total = loss ;
			
			// Calculate distance loss is this is not used. 
			// If distanceLossPl0 < Distance Loss recover 
			// from pl to zero otherwise don't bother.
			double d1 = (init.recoveryTime * recFactor / 3600) * (bs - bs0) * (1 - pL0);
			double d2 = ( (bs * pl0total) * (bs * pl0total)) / 10.8;
			double d3 = ( (bs * pL0) * (bs * pL0)) / 10.8;
			double do0 = (d1 + d2) ;
				
            if (Feedback == true) {
        		
        		window.addOutputLine ("Performance Loss : " + String.format("%.3f", (boat.eff * 100))+ " below threshold.");
            	window.addOutputLine ("Distance Loss is : " + String.format("%.3f", (d3)) + 
            			              " PL : " + String.format("%.3f", (pL0 * 100)));
            	window.addOutputLine ("Distance Loss with TWA 0.1 is : " + String.format("%.3f", (do0)) + 
        			              	" PL : " + String.format("%.3f", (pl0total * 100)));
            }		

			// The 0.1-degree detour is used only when its estimated distance loss is below that of
			// staying as is. Both branches put the 0.1-degree TWA on the side of newTWA, and the
			// original steer becomes the second command.
			if (do0 < d3) {
				if (utils.sign(newTWA) != utils.sign(boat.twa)) {		
					PL.value[0] = -utils.sign(boat.twa) * Math.toRadians(0.1);
				} else {
					PL.value[0] =  utils.sign(boat.twa) * Math.toRadians(0.1);						
				}							
			
				PL.command[0] = "twa";
				PL.delay[0] = 0.0;
				PL.numCommands = 2;

				if (steerCC) {

					PL.command[1] = "cc";
					PL.value[1] = newBearing;
				} else {
					
					PL.command[1] = "twa";
					PL.value[1] = utils.bearing2twa(boat.twd, newBearing);
				}
				
				PL.delay[1] = 0.0;
			}			
			return PL;
		}			

		// Target twa and all tack/gybe twa
		// distance losses
		   
		if (utils.sign(newTWA) != utils.sign(boat.twa)) {

			// First check if it is possible to do a
			// gybe tack or just change twa without 
			// too much performance loss. These strategies
			// require turn only in real time
			
			double bs = utils.Interpolate 
				(twa, tws_ms, sPD, Math.toDegrees(Math.abs(newTWA)), boat.tws);
			
			// The exit speed the remaining margin above the threshold can afford: that margin
			// times 200, plus init.extraSpeed.
			double targetBS = (((boat.eff -(targetPerformanceLoss)) * 200)) + init.extraSpeed;
			
			if (Feedback == true) {
				
				window.addOutputLine ("Checkin performance loss options for tack or gybe from TWA " + String.format("%.3f", Math.toDegrees(boat.twa)) + " to " + String.format("%.3f", Math.toDegrees(newTWA)));
				window.addOutputLine ("Tack / Gybe exit boat speed is : " + String.format("%.3f", (bs)));
				window.addOutputLine ("New TWA : " + String.format("%.3f", Math.toDegrees(newTWA)));
				window.addOutputLine ("Boat TWS : " + String.format("%.3f", (boat.tws * MS_TO_KTS)));
				window.addOutputLine ("Boat PL  : " + String.format("%.3f", (boat.eff * 100)));
				window.addOutputLine ("Performance loss modified target exit boat speed " + String.format("%.3f", targetBS));
			}
	 
			// When bs does not exceed targetBS, nothing below runs and the default single command
			// is returned.
			if (bs > targetBS) {

				// Tack or Gybe will fail
				// Check TURN ONLY LOGIC 

				// Convert PL to recovery angle

				// This is to allow for up to 7% PL
				// on a TACK or GYBE
				
				if (Math.abs(newTWA) > Math.toRadians(90)) {

					// A new TWA beyond 90 degrees marks a gybe. It enables the 179.99 option and
					// lifts the rule that a mode TWA must not be wider than the new TWA.
					gybe = true;
					
					// The angle, in radians, that a turn must cover to use up the margin above the
					// threshold; a margin of 0.02 gives 0.5 rad.
					double requiredAngle = 25.0 * (boat.eff - (targetPerformanceLoss));
					
					if (Feedback == true) {
					
						window.addOutputLine ("*********** Checking TURN only logic for GYBE ***********");
						window.addOutputLine ("Remaining PL to hit 93% : " + String.format("%.3f", ((boat.eff - (targetPerformanceLoss)))));
						window.addOutputLine ("Required angle turn to loose " + String.format("%.3f", ((boat.eff - (targetPerformanceLoss)))) + " PL  is : " + String.format("%.3f", Math.toDegrees(requiredAngle)));
					}
					
					// Turn if there is room for the required angle before 179.99
					if (Math.toRadians(179.99) - Math.abs(boat.twa) > requiredAngle) {

						// Use turn model
						
						if (Feedback == true) {

							window.addOutputLine ("PL Model : Using turn through " + String.format("%.3f", Math.toDegrees(requiredAngle)) + " degrees");							
							window.addOutputLine ("Boat TWA : " + String.format("%.3f", Math.toDegrees(boat.twa)));															
						}
						
						// USE Turn
						
						PL.command[0] = "twa";
						// Bears away further on the current side by requiredAngle before steering
						// to the target. This returns at once, so none of the six options are
						// costed.
						PL.value[0] = utils.sign(boat.twa) * (Math.abs(boat.twa) + requiredAngle);

						if (steerCC) {

							PL.command[1] = "cc";
							PL.value[1] = newBearing;
						} else {
							
							PL.command[1] = "twa";
							PL.value[1] = utils.bearing2twa(boat.twd, newBearing);
						}
						
						PL.delay[0] = 0.0;
						PL.delay[1] = 0.0;

						if (Feedback == true) {

							window.addOutputLine ("Boat TWA[0] : " + String.format("%.3f", Math.toDegrees(PL.value[0])));
							window.addOutputLine ("Boat TWA[1] : " + String.format("%.3f", Math.toDegrees(newTWA)));
							window.addOutputLine ("Boat CC[1] : " + String.format("%.3f", Math.toDegrees(newBearing)));
						}
						
						PL.numCommands = 2;
						
						return PL;
					}			
				}

				// Do NOTHING
				// Calculate distance loss
				
				double pLdn = (1 - boat.eff + (bs / 200));
				// Distance loss of steering straight to the target, with pLdn adding bs / 200 to
				// the current loss.
				double doNothing = ( (bs * pLdn) * (bs * pLdn)) / 10.8;
				
				perfLoss[0] = String.format("%.3f", ((1-pLdn)*100.0)); 				

				
				// TAC/GYBE to 179.99 then
				// check retacking from new TWA
				double bs179 = utils.Interpolate 
					(twa, tws_ms, sPD, 179.99, boat.tws);

				double pL179 = 1 - boat.eff + (bs179 / 200);

				// Recovery at the speed the boat keeps at 179.99 after the manoeuvre loss.
				recovery = (3 * init.recoveryTime * recFactor) / (20 * ((bs179 * (1 - pL179) * 100)));
	
				// Divide by 25 to convert angle into equivalent PL
				double loss;
				// The angle still to turn from 179.99 to the new TWA is charged only while the net
				// loss stays under 0.07; otherwise no angle loss is added.
				if ((pL179 - recovery) < 0.07) {
					loss = (Math.toRadians(179.99) - Math.abs(newTWA)) / 25;						
				} else {
					loss = 0.0;													
				}

				double pl179total = (pL179 - recovery) + loss  ;				
				
				// Calculate distance loss
				double d1 = (init.recoveryTime * recFactor / 3600) * (bs - bs179) * (1 - pL179);

				double d2 = ((bs * pl179total) * (bs * pl179total)) / 10.8;

				double do179;
				
				if (gybe == true) {

					do179 = (d1 + d2) ;

					if (Feedback == true) {
						
						window.addOutputLine ("*********** Checking GYBE to 179.99 then to " + String.format("%.3f", Math.toDegrees(newTWA)) + " **********");
						window.addOutputLine ("Boat TWA : " + String.format("%.3f", Math.toDegrees(boat.twa)));
						window.addOutputLine ("Boat TWS : " + String.format("%.3f", (boat.tws * MS_TO_KTS)));
						window.addOutputLine ("Boat PL  : " + String.format("%.3f", (boat.eff * 100)));							
						window.addOutputLine ("Exit boat speed : " + String.format("%.3f", (bs)));
						window.addOutputLine ("Distance Loss is : " + String.format("%.3f", (do179)) + 
							              	" PL : " + String.format("%.3f", ((1 - pl179total) * 100)));
					}				

					perfLoss[1] = String.format("%.3f", ((1 - pl179total) * 100)); 				
				} else {
					
					perfLoss[1] = "not used"; 				
					
					// 9999.0 keeps this option from being the minimum when tacking rather than
					// gybing.
					do179 = 9999.0;
				}

				// TACK/GYBE to 0.1 then
				// check retacking from new TWA
				double bs0 = utils.Interpolate 
					(twa, tws_ms, sPD, 0.1, boat.tws);

				double pL0 = 1 - boat.eff + (bs0 / 200);
				loss = Math.abs((Math.toRadians(0.1) - Math.abs(newTWA)) / 25);						
				double pl0total = pL0 + loss;
				
				// Calculate distance loss
				d1 = (init.recoveryTime * recFactor / 3600) * (bs - bs0) * (1 - pL0);
				d2 = ((bs * pl0total) * (bs * pl0total)) / 10.8;
				double do0 = (d1 + d2);
				
				if (Feedback == true) {

					window.addOutputLine ("*********** Checking GYBE/TACK to 0.1 then to " + String.format("%.3f", Math.toDegrees(newTWA)) + " **********");
					window.addOutputLine ("Boat TWA : " + String.format("%.3f", Math.toDegrees(boat.twa)));
					window.addOutputLine ("Boat TWS : " + String.format("%.3f", (boat.tws * MS_TO_KTS)));
					window.addOutputLine ("Boat PL  : " + String.format("%.3f", (boat.eff * 100)));							
					window.addOutputLine ("Exit boat Speed : " + String.format("%.3f", bs));
					window.addOutputLine ("Distance Loss is : " + String.format("%.3f", (do0)) + 
							              	" PL : " + String.format("%.3f", ((1 - pl0total) * 100)));
				}				
					
				perfLoss[2] = String.format("%.3f", ((1 - pl0total) * 100)); 				
				
				// Mode TWAs, in degrees, that reach targetBS at the current wind speed. They are
				// read from the inverse tables through the field bs axis, not the local exit speed
				// bs.
				double twa0 = utils.Interpolate
					(this.bs, tws_ms, twa_0, targetBS, boat.tws);

				usetwa0 = true;
				usetwa1 = true;
				usetwa2 = true;
				
				// Values above 179.99 come from the fill values and disable that option.
				if (twa0 > 179.99) {

					usetwa0 = false;
				}
				
				double twa1 = utils.Interpolate
					(this.bs, tws_ms, twa_1, targetBS, boat.tws);

				if (twa1 > 179.99) {

					usetwa1 = false;
				}
				
				double twa2 = utils.Interpolate
					(this.bs, tws_ms, twa_2, targetBS, boat.tws);

				if (twa2 > 179.99) {

					usetwa2 = false;
				}
				
				if (Feedback == true) {
				
					window.addOutputLine (" twa0 : " + String.format("%.4f", twa0) + 
							              " twa1 : " + String.format("%.4f", twa1) +
							              " twa2 : " + String.format("%.4f", twa2));								
				}	
					
				// Labels for options that end up disabled; enabled options overwrite them below.
				perfLoss[5] = "not used"; 				
				perfLoss[4] = "not used"; 				
				perfLoss[3] = "not used"; 				

				double twa0bs = 0.0,
					    twa0recovery = 0.0,
					    twa0loss = 0.0,
					    twa0pLtotal = 0.0,
					    dotwa0, twa0pL = 0.0;
				
				if (usetwa0 == true) {

					twa0bs = utils.Interpolate 
						(twa, tws_ms, sPD, twa0, boat.tws);

					twa0pL = 1 - boat.eff + (twa0bs / 200);
					twa0recovery = (3 * init.recoveryTime * recFactor) / (20 * ((twa0bs * (1 - twa0pL) * 100)));

					// Divide by 25 to convert angle into equivalent PL
					if (-twa0recovery + twa0pL < 0.07) {
						twa0loss = Math.abs((Math.toRadians(twa0) - Math.abs(newTWA))) / 25;						
					} else {
						twa0loss = 0.0;													
					}

					twa0pLtotal = (twa0pL - twa0recovery) + twa0loss ;				
					
					d1  = (init.recoveryTime * recFactor / 3600) * (bs - twa0bs) * (1 - twa0pL);
					d2  = ((bs * twa0pLtotal) * (bs * twa0pLtotal)) / 10.8;
					
					dotwa0 = (d1 + d2) ;
					
					// When tacking, a mode TWA wider than the new TWA is ruled out with 9999.0;
					// the same rule is applied to all three modes.
					if (gybe == false) {
						if (Math.toRadians(twa0) > Math.abs(newTWA)) {						
							dotwa0 = 9999.0;
						}
					}
					
					if (Feedback == true) {
						
						window.addOutputLine ("*********** Checking target BS (TWA[0]) to " + String.format("%.3f", twa0) + " then to " + String.format("%.3f", Math.toDegrees(newTWA)) + " **********");
						window.addOutputLine ("Boat TWA : " + String.format("%.3f", Math.toDegrees(boat.twa)));
						window.addOutputLine ("Boat TWS : " + String.format("%.3f", (boat.tws * MS_TO_KTS)));
						window.addOutputLine ("Boat PL  : " + String.format("%.3f", (boat.eff * 100)));							
						window.addOutputLine ("Target boat speed : " + String.format("%.3f", twa0bs));							
						window.addOutputLine ("Exit boat speed : " + String.format("%.3f", (bs)));
						window.addOutputLine ("Distance Loss is : " + String.format("%.3f", (dotwa0)) + 
							              	" PL : " + String.format("%.3f", ((1 - twa0pLtotal) * 100)));
					}		
					perfLoss[3] = String.format("%.3f", ((1 - twa0pLtotal) * 100)); 				
				} else {

					// A disabled option gets a 9999.0 distance loss, so the minimum search passes
					// over it.
					dotwa0 = 9999.0;
				}					
					
				double twa1bs = 0.0,
					    twa1recovery = 0.0,
					    twa1loss = 0.0,
					    twa1pLtotal = 0.0,
					    dotwa1, twa1pL = 0.0;
				
				if (usetwa1 == true) {

					twa1bs = utils.Interpolate 
						(twa, tws_ms, sPD, twa1, boat.tws);

					twa1pL = 1 - boat.eff + (twa1bs / 200);
					twa1recovery = (3 * init.recoveryTime * recFactor) / (20 * ((twa1bs * (1 - twa1pL) * 100)));

					// Divide by 25 to convert angle into equivalent PL
					if (-twa1recovery + twa1pL < 0.07) {
						twa1loss = Math.abs((Math.toRadians(twa1) - Math.abs(newTWA))) / 25;						
					} else {
						twa1loss = 0.0;													
					}

					twa1pLtotal = (twa1pL - twa1recovery) + twa1loss ;				

					d1 = (init.recoveryTime * recFactor / 3600) * (bs - twa1bs) * (1 - twa1pL);
					d2 = ((bs * twa1pLtotal) * (bs * twa1pLtotal)) / 10.8;
					
					dotwa1 = (d1 + d2);
					
					if (gybe == false){
						if (Math.toRadians(twa1) > Math.abs(newTWA)) {						
							dotwa1 = 9999.0;
						}
					}
					
					if (Feedback == true) {

						window.addOutputLine ("*********** Checking target BS (TWA[1]) to " + String.format("%.3f", twa1) + " then to " + String.format("%.3f", Math.toDegrees(newTWA)) + " **********");
						window.addOutputLine ("Boat TWA : " + String.format("%.3f", Math.toDegrees(boat.twa)));
						window.addOutputLine ("Boat TWS : " + String.format("%.3f", (boat.tws * MS_TO_KTS)));
						window.addOutputLine ("Boat PL  : " + String.format("%.3f", (boat.eff * 100)));							
						window.addOutputLine ("Target boat speed : " + String.format("%.3f", twa1bs));							
						window.addOutputLine ("Exit boat speed : " + String.format("%.3f", (bs)));
						window.addOutputLine ("Distance Loss is : " + String.format("%.3f", (dotwa1)) + 
							              	" PL : " + String.format("%.3f", ((1 - twa1pLtotal) * 100)));
					}				

					perfLoss[4] = String.format("%.3f", ((1 - twa1pLtotal) * 100)); 				
				} else {

					dotwa1 = 9999.0;
				}					

				double twa2bs = 0.0,
					    twa2recovery = 0.0,
					    twa2loss = 0.0,
					    twa2pLtotal = 0.0,
					    dotwa2, twa2pL = 0.0;
				
				if (usetwa2 == true) {

					twa2bs = utils.Interpolate 
						(twa, tws_ms, sPD, twa2, boat.tws);

					twa2pL = 1 - boat.eff + (twa2bs / 200);
					twa2recovery = (3 * init.recoveryTime * recFactor) / (20 * ((twa2bs * (1 - twa2pL) * 100)));

					// Divide by 25 to convert angle into equivalent PL
					if (-twa2recovery + twa2pL < 0.07) {
						twa2loss = Math.abs((Math.toRadians(twa2) - Math.abs(newTWA))) / 25;						
					} else {
						twa2loss = 0.0;													
					}

					twa2pLtotal = (twa2pL - twa2recovery) + twa2loss ;				

					d1 = (init.recoveryTime * recFactor / 3600) * (bs - twa2bs) * (1 - twa2pL);						
					
					d2 = ((bs * twa2pLtotal) * (bs * twa2pLtotal)) / 10.8;

					dotwa2 = (d1 + d2);
					
					if (gybe == false) {
						if (Math.toRadians(twa2) > Math.abs(newTWA)) {						
							dotwa2 = 9999.0;
						}
					}
					
					if (Feedback == true) {

						window.addOutputLine ("*********** Checking target BS (TWA[2]) to " + String.format("%.3f", twa2) + " then to " + String.format("%.3f", Math.toDegrees(newTWA)) + " **********");
						window.addOutputLine ("Boat TWA : " + String.format("%.3f", Math.toDegrees(boat.twa)));
						window.addOutputLine ("Boat TWS : " + String.format("%.3f", (boat.tws * MS_TO_KTS)));
						window.addOutputLine ("Boat PL  : " + String.format("%.3f", (boat.eff * 100)));							
						window.addOutputLine ("Target boat speed : " + String.format("%.3f", twa2bs));							
						window.addOutputLine ("Exit boat speed : " + String.format("%.3f", (bs)));
						window.addOutputLine ("Distance Loss is : " + String.format("%.3f", (dotwa2)) + 
							              	" PL : " + String.format("%.3f", ((1 - twa2pLtotal) * 100)));
					}				

					perfLoss[5] = String.format("%.3f", ((1 - twa2pLtotal) * 100)); 				
				} else {

					dotwa2 = 9999.0;
				}					
					
				// Slots match whichMethod and perfLoss: 0 do nothing, 1 to 179.99, 2 to 0.1, and 3
				// to 5 the three mode TWAs.
				dl[0] = doNothing;
				dl[1] = do179;
				dl[2] = do0;
				dl[3] = dotwa0;
				dl[4] = dotwa1;
				dl[5] = dotwa2;

				whichMethod[0] = "Do Nothing       ";
				whichMethod[1] = "GYBE to 179.99   ";
				whichMethod[2] = "TACK/GYBE to 0.1 ";
				whichMethod[3] = "Target BS TWA[0] ";
				whichMethod[4] = "Target BS TWA[1] ";
				whichMethod[5] = "Target BS TWA[2] ";
				
				// Find which method has the 
				// smallest distance loss

				index = utils.minVal(dl, 6);				

				// Debugging State				
				if (Feedback == true) {
					for (i = 0; i < dl.length; i++) {

						window.addOutputLine (whichMethod[i] + "[" + i + "] distance loss : " + String.format("%.4f",(dl[i])) +
								" performance loss : " + perfLoss[i]);
					}
				}

				// default is tack to the correct TWA 				
				PL.command[0] = "twa";
				// The default pair is a tack or gybe to newTWA, then the requested steer. The
				// cases below change only the first value or drop to one command.
				PL.value[0] = newTWA;

				if (steerCC) {
					
					PL.command[1] = "cc";
					PL.value[1] = newBearing;
				} else {
					
					PL.command[1] = "twa";
					PL.value[1] = utils.bearing2twa(boat.twd, newBearing);
				}
				
				PL.delay[0] = 0.0;
				PL.delay[1] = 0.0;
				PL.numCommands = 2;
				
				// When a mode option wins, the choice among modes is redone by how close each mode
				// TWA is to the new TWA in degrees, ignoring their distance losses.
				if (index > 2) {
					
					double twalist[] = new double[3];
					int numval = 3;
					
					twalist[0] = Math.abs(Math.abs(twa0) - Math.abs(Math.toDegrees(newTWA)));
					twalist[1] = Math.abs(Math.abs(twa1) - Math.abs(Math.toDegrees(newTWA)));
					twalist[2] = Math.abs(Math.abs(twa2) - Math.abs(Math.toDegrees(newTWA)));
					
					// When some TWAs are not found
					if (!usetwa1) {
						// Unusable modes are dropped from the end of twalist. If only mode 1 is
						// missing, mode 2 moves into slot 1: modes 0 and 2 usable gives numval 2,
						// with slot 1 standing for mode 2.
						if (usetwa2) {
							twalist[1] = twalist[2];
							numval = 2;
						} else {
							numval = 1;
						}
					} else {
						if (!usetwa2) {
							numval = 2;
						} else {
							numval = 3;
						}
					}
					
					int index2 = utils.minVal(twalist, numval);
					// Slot 1 holds mode 2 when mode 1 is not usable
					if (index2 == 1 && !usetwa1) index2 = 2;
							
					// Maps slots 0 to 2 back to options 3 to 5.
					index = 3 + index2;
				}

				if (Feedback == true) {
					
					window.addOutputLine ("Using " + whichMethod[index] + "[" + index + "] distance loss : " + String.format("%.3f",(dl[index])) +
									" performance loss : " + perfLoss[index]);
				}
				
				// Records the loss of the option finally chosen, which after the re-pick above can
				// be a mode other than the cheapest.
				boat.dist_loss = dl[index];
				
				switch(index) {
				
				// Only one command is issued, so numCommands excludes the second slot set above.
				case 0:

					// Don't execute tack if chosen method is do nothing
					if (steerCC) {
						
						PL.command[0] = "cc";
						PL.value[0] = newBearing;
					} else {
						
						PL.command[0] = "twa";
						PL.value[0] = utils.bearing2twa(boat.twd, newBearing);
					}

					PL.delay[1] = 0.0;
					PL.numCommands = 1;

					break;
					
				// Cases 1 to 5 keep the two-command pair and place the intermediate TWA on the
				// side of newTWA.
				case 1:

					// always tack/gybe here 
					PL.value[0] =  Math.toRadians(179.99) * utils.sign(newTWA);
					
					break;					
				case 2:

					// always tack/gybe here 
					PL.value[0] =  Math.toRadians(0.1) * utils.sign(newTWA);
					
					break;					
				case 3:

					PL.value[0] =  Math.toRadians(twa0) * utils.sign(newTWA);
					
					break;					
				case 4:
					
					PL.value[0] =  Math.toRadians(twa1) * utils.sign(newTWA);
					
					break;					
				case 5: 
					
					PL.value[0] =  Math.toRadians(twa2) * utils.sign(newTWA);
					
					break;
				}
			}
		} else {
			
			// No tack or gybe, do turn logic
			
			double bs = utils.Interpolate 
				(twa, tws_ms, sPD, Math.toDegrees(Math.abs(newTWA)), boat.tws);
			
			// A same-side turn is charged its TWA change divided by 25, as elsewhere; pL is the
			// eff left after the turn.
			double loss = Math.abs(Math.abs(boat.twa) - Math.abs(newTWA)) / 25;
			double pL = boat.eff - loss;

			double targetLoss = 0.0;
			double targetAngle = 0.0;
			double targetBearing = 0.0;			
			
			int clockwise = 1;
			
			// clockwise is -1 when the TWA increases, and the intermediate course is offset from
			// cog with that sign.
			if (boat.twa < newTWA) {
				
				clockwise = -1;
			}

			if (steerCC) {

				PL.command[0] = "cc";
				PL.value[0] = newBearing;
			} else {
				
				PL.command[0] = "twa";
				PL.value[0] = utils.bearing2twa(boat.twd, newBearing);
			}

			PL.numCommands = 1;

			// The threshold is recomputed here from the exit speed for this path.
			recovery = (3 * init.recoveryTime * recFactor) / 1000 / (20 * bs);
			targetPerformanceLoss = (init.performanceLossThreshold - recovery);
		
			if (pL < targetPerformanceLoss) {
				
				// targetAngle is the turn that spends exactly the margin above the threshold; eff
				// 0.95 and threshold 0.93 give 0.02 and 0.5 rad.
				targetLoss = boat.eff - targetPerformanceLoss;
				targetAngle = 25 * targetLoss;

			    // Java % keeps the sign of the dividend, so the course stays within (-2π, 2π) and
			    // is negative when cog plus a negative offset is below zero.
			    targetBearing = (boat.cog + (clockwise * targetAngle)) % (2.0 * Math.PI);
			    
				// The intermediate step is always a compass course, whatever steerCC says.
				PL.command[0] = "cc";
				PL.value[0] = targetBearing;
				PL.delay[0] = 0.0;

				PL.delay[1] = 0.0;
				PL.numCommands = 2;

				if (steerCC) {
					PL.command[1] = "cc";
					PL.value[1] = newBearing;
				} else {
					PL.command[1] = "twa";
					PL.value[1] = utils.bearing2twa(boat.twd, newBearing);
				}
				
				boat.dist_loss = (((bs * targetLoss) * (bs * targetLoss)) / 10.8);

				if (Feedback == true) {
					window.addOutputLine ("*********** Checking turn through " + String.format("%.3f", Math.toDegrees(targetAngle)) + " then to TWA " + String.format("%.3f", Math.toDegrees(newTWA)) + " **********");
					window.addOutputLine ("Boat TWA : " + String.format("%.3f", Math.toDegrees(boat.twa)));
					window.addOutputLine ("Boat TWS : " + String.format("%.3f", (boat.tws * MS_TO_KTS)));
					window.addOutputLine ("Boat PL  : " + String.format("%.3f", (boat.eff * 100)));							
					window.addOutputLine ("Distance Loss is : " + String.format("%.3f", (boat.dist_loss)) + 
			                  			  " PL : " + String.format("%.3f", ((1 - targetLoss) * 100)));
				}				
			}
		}	
 
		return PL;
	}
	
	/**
	 * Interpolates across wind speed in m/s the TWA, in degrees, of the best upwind VMG (up 1),
	 * the best downwind VMG (up 0) or the top speed (up 2). Any other value of up returns 0.0.
	 */
	public double getMaxVMG (double tws, int up) throws utils.InterpolationException {
		
		double maxVMGtwa = 0.0;
		
		if (up == 1) {
			
			maxVMGtwa = utils.InterpLinear(maxVMG.tws_ms, maxVMG.twaMaxUp, tws);
		}
		if (up == 0) {
			
			maxVMGtwa = utils.InterpLinear(maxVMG.tws_ms, maxVMG.twaMaxDown, tws);
		}
		if (up == 2) {
			
			maxVMGtwa = utils.InterpLinear(maxVMG.tws_ms, maxVMG.twaMaxSPD, tws);
		}
		return maxVMGtwa;
	}
	
	/**
	 * Gives the same result as getMaxVMG with up set to 2.
	 */
	public double getTwaMaxSPD (double tws) throws utils.InterpolationException {
	
		double maxSPDtwa = utils.InterpLinear(maxVMG.tws_ms, maxVMG.twaMaxSPD, tws);
		return maxSPDtwa;
	}
	
	/**
	 * Top boat speed for a wind speed in m/s, interpolated between the grid columns of maxVMG.
	 */
	public double getSPDMaxSPD (double tws) throws utils.InterpolationException {
		
		double maxSPD = utils.InterpLinear(maxVMG.tws_ms, maxVMG.maxSPD, tws);
		return maxSPD;
	}
}
