package autoPilot;

import grib.GribFactory;
import grib.GribValues;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;

/**
 * Converts a list of Direction Changes (DCSet) to a list of way points.
 */
public class convertDC2WP {
	
	/**
	 * When true, each calculation step is written as a CSV row to wpcheck.csv. A header is written
	 * for every getWPCoordsDistance call.
	 */
	static boolean writeData = false;

	
	/**
	 * 
	 * Converts a list of Direction Changes (DCSet) to a list of way points (waypoints).
	 * 
	 * The DCSet list of 
	 * DC's is retrieved from the DCTextArea of the window.
	 * 
	 * @param init
	 * @param raceInfo
	 * @param st
	 * @param gf
	 * @param BP
	 * @param checkDuplicate If true removes duplicate DCs from the list
	 * @param addPLDC If true adds a PLCommand to the DC list and removes the original PL commands.
	 * @param addDCPLSet	 
	 * @param window
	 * @return A list of way points derived from the DCset list.
	 */
	public static ArrayList<waypoints> convert(Initialise init, Document raceInfo, serverTime st,
			  GribFactory gf, BoatPolar BP, boolean checkDuplicate, boolean addPLDC, boolean addDCPLSet, Gui window, boolean PLAP) throws utils.InterpolationException {
		// Empty set, so the DCs are read from the window list.
		DCSet DCSet = new DCSet();
		return convert(init, raceInfo, st,	gf, BP, DCSet, false, checkDuplicate, addPLDC, addDCPLSet, window, PLAP);
	}

	/**
	 * 
	 * Converts a DCSet to a list of waypoints
	 * 
	 * If useDCList is false then use the DCSet list from the window.
	 * If useDCList is true then use the given DCSet
	 *
	 * @param init
	 * @param raceInfo
	 * @param st
	 * @param gf
	 * @param BP
	 * @param DCSet
	 * @param checkDuplicate If true removes duplicate DCs from the list
	 * @param addPLDC If true adds a PLCommand to the DC list and removes the original PL commands.
	 * @param addDCPLSet	 
	 * @param window
	 * @return A list of way points
	 * @throws InterpolationException 
	 */
	public static ArrayList<waypoints> convert(Initialise init, Document raceInfo, serverTime st,
											   GribFactory gf, BoatPolar BP, DCSet DCSet, boolean useDCList, boolean checkDuplicate, boolean addPLDC, boolean addDCPLSet, Gui window, boolean PLAP) throws utils.InterpolationException {
		
		currentBoatInfo boat = new currentBoatInfo(init.username); // Current boat characteristics

		// Clone User Info
		boat = boat.clone(st.boat);

		return convert( init, raceInfo,  st, boat, gf, BP,  DCSet, useDCList, checkDuplicate, addPLDC, addDCPLSet, window, PLAP);
	}


	/**
	 * 
	 * Converts a DCSet to a list of waypoints
	 * 
	 * The bearing or twa used when the first waypoint is calculated from the previous position is
	 * the first DC in the DCSet list. Bearing if CC, twa if TWA.
	 * 
	 * If useDCList is false then use the DCSet list from the window.
	 * If useDCList is true then use the given DCSet
	 *
	 * @param init
	 * @param raceInfo
	 * @param st
	 * @param boat	Starting boat Position
	 * @param gf
	 * @param BP
	 * @param DCSet
	 * @param checkDuplicate If true removes duplicate DCs from the list
	 * @param addPLDC If true adds a PLCommand to the DC list and removes the original PL commands.
	 * @param addPLDCSet	 
	 * @param window
	 * @return A list of way points
	 * @throws InterpolationException 
	 */
	public static ArrayList<waypoints> convert(Initialise init, Document raceInfo, serverTime st, currentBoatInfo boat,
											   GribFactory gf, BoatPolar BP, DCSet DCSet, boolean useDCList, boolean checkDuplicate, boolean addPLDC, boolean addPLDCSet, Gui window, boolean PLAP) throws utils.InterpolationException {
		GribValues gv = new GribValues();
		waypoints wp = new waypoints();
		// dc0 holds the command steering the current leg.
		DCFactory dc0 = new DCFactory(0, "", 0, "", "", 0, "", 0, "", 0, 0, true);

		double timeStamp = 0;
		double timeLeft  = 0;
		// Settings are in seconds. All times here are epoch milliseconds held as doubles.
		double timeStep  = init.checkDCTime * 1000;
		double calcStep  = init.checkDCUpdateTime * 1000;
		int StartIndex=0;
		double performanceLoss=0;
		DCSet PLDCSet = null;

		// Performance loss calculation objects
		performanceLoss perfLoss = null;
		PLCommands PLDC = null;

		Date now = null;
		DateFormat dfwp = new SimpleDateFormat("MM/dd HH:mm:ss");
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		now = Calendar.getInstance().getTime();
		Date wpDate = Calendar.getInstance().getTime();

		double currentTime = now.getTime();		// DC check time
		ArrayList<waypoints> wplist = new ArrayList<waypoints>();   
		DCFactory dc = new DCFactory(0, "", 0, "", "", 0, "", 0, "", 0, 0, true);     	// last DC

		boolean useVMG = true;

		double newTWA=0, bearing=0, dcTime;
		boolean twaCommand = false;// if no DC's found, set command type like last command
		int size,wpcnt;

		////////////////////////
		// Check valid DCSet the list (length already checked in DCTextArea2DCList);
		// If not a list of DCs then generate waypoints from list
		////////////////////////

		boolean checkNow = false;

		// Only with no heading and neither GUI nor race-start data does the load treat now as the
		// start point.
		if ((boat.twa == 0) & !init.useGuiData & !init.useRaceStart) checkNow = true; // use now as start point

		if (!useDCList){
			DCSet = DCFactory.loadDCTextArea(checkDuplicate, checkNow,  init.recoveryTime, window);
			if (DCSet.DClist.size()==0) {
				window.addOutputLine("NO DC's found to Process");
				return wplist;
			}
		}
		
		// When useDCList is true the caller must pass a non-empty list, since get(0) throws on an
		// empty one.
		DCFactory dc1 = DCSet.DClist.get(0);				// first DC

		// Get the first DC, if not a DC then generate waypoints and return
		if (!dc1.isDC) {
			for (int i=0;i<DCSet.DClist.size();i++) {
				dc1 = DCSet.DClist.get(i);
				if (!dc1.isDC) {
					wp = new waypoints();
					wp.name = dc1.name;
					wp.lat = dc1.lat;
					wp.lon = dc1.lon;
					wp.passed = false;
					wp.maxVMG = false;
					wp.wpType = wp.DC;
					wplist.add(wp);
				}
			}
			return wplist;
		}
		
		////////////////////////
		// Delete PLCommands from the list if generating PLCommands from scratch
		////////////////////////
		
		if (addPLDC | addPLDCSet) {
			DCSet = DCFactory.deletePLDCs(DCSet);
			DCFactory.writeDCArrayToWindow(DCSet, window);
			// Deleting PL entries can change the first element, so the first DC is fetched again.
			dc1 = DCSet.DClist.get(0);				// first DC
		}

		////////////////////////
		// Initialise PL calculation if required
		////////////////////////
		
		if (addPLDC) {
			perfLoss = new performanceLoss(init, st, gf, BP, window);
			PLDC = new PLCommands(10);
			PLDCSet = new DCSet();   
            // The generated PL list starts with the first DC so it can replace the window list as
            // a whole.
            PLDCSet.DClist.add(DCFactory.DCclone(dc1));
		}

		FileWriter fw = null; 
		BufferedWriter bw = null;
		if (writeData) {
			try {
				fw = new FileWriter("wpcheck.csv");
			} catch (IOException e) {
				e.printStackTrace();
				return wplist;
			} 
			bw = new BufferedWriter(fw);
		}

		////////////////////////
		// Set up first waypoint. If the start time is after the race start, use the DC
		////////////////////////

		if (init.useRaceStart) {
			if (st.raceStarted) {
				window.addOutputLine("ERROR: Race already started. Cannot use race start time for DC Check");
				// The flag is cleared and saved so the next run does not repeat this error.
				init.useRaceStart = false;
				window.useRaceStart.setSelected(false);
				init.writeValues();
				return wplist;
			}

			DCFactory dc2b = new DCFactory(0, "", 0, "", "", 0, "", 0, "", 0, 0, true);
			dc2b = DCFactory.DCclone(dc1);			// clone

			// Set the new DC as the first time and position
			wp = st.courseWPlist.get(0);

			boat.lat = wp.lat;

			boat.lon = st.checkDateLine(wp.lon);
			boat.twa = 0;
			boat.eff=1;


			// Set the start time for the DCcheck at the start of the race
			init.useGuiData = false;				// set so date/time not used

			now.setTime(st.raceStart.getTime());	// Get the race start date

			dc2b.timeStamp = now.getTime();
			dc2b.time = df.format(now);

			boat.serverTimeStamp = now.getTime();

			// The race-start DC is put in front and boat.twa is set to 0, so the next section uses
			// it as waypoint 1 at the first course waypoint.
			DCSet.DClist.add(0,dc2b);

			init.useGuiData = false;
		}

		////////////////////////
		// Use GUI coordinates and then use the first DC time as the start time for wp1.
		////////////////////////
		
		if (init.useGuiData) {
			String [] coords = init.DCstartPos.split(",");
			if (coords.length < 2) {
				window.addOutputLine("CONV : Invalid coordinates "+init.DCstartPos+". Not processed");
				return wplist;
			}
			try	{
				boat.lat = Double.parseDouble(coords[0]);
				boat.lon = st.checkDateLine(Double.parseDouble(coords[1]));
				boat.twa = 0;
				boat.eff = 1;
			}
			catch (NumberFormatException nfe) {
				window.addOutputLine("CONV Catch: Invalid coordinates "+init.DCstartPos+". Not processed");
				return wplist;
			}
		}
		
		////////////////////////
		// Set Wp1 at the previous position using the first DC as the heading
		////////////////////////
		
		if (boat.twa==0) {
			StartIndex = 1;
			
			dc0 = DCSet.DClist.get(0);

			now.setTime((long)dc0.timeStamp);
			boat.serverTimeStamp = dc0.timeStamp;

			try { gv = gf.getGribValues(now, boat.lon, boat.lat); }
			catch (grib.GribFactory.GribDateException e) {e.printStackTrace();return wplist;}
			catch (InterruptedException e) {e.printStackTrace(); return wplist;}

			if (dc0.command.matches("cc")) {
				boat.cog = dc0.value;
				boat.twa = utils.bearing2twa(gv.twd, boat.cog);
				boat.twd = gv.twd;
				twaCommand = false;
			}
			else {							// twa
				boat.twa = dc0.value;
				boat.cog = utils.twa2Bearing(gv.twd, boat.twa);
				boat.twd = gv.twd;
				twaCommand = true;
			}

			wp = new waypoints();
			wp.lat = boat.lat;
			wp.lon = boat.lon;
			wp.passed = false;
			wp.maxVMG = false;
			wpDate.setTime((long)dc0.timeStamp);
			wp.arrivalTime = wpDate.getTime();
			wp.name = dfwp.format(wpDate);

			wplist.add(wp); // add wp1
		}
		else {			// use Where he is now
			// Otherwise the boat's last command drives the first leg and every DC is processed.
			// Any type other than twa is treated as cc.
			dc0.command = boat.last_cmd_type;
			if (dc0.command.matches("twa")) {
				dc0.value = boat.twa;
				twaCommand = true;
			}
			else {							// cc
				dc0.value = boat.cog;
				twaCommand = false;
			}
		}

		// The route timeline starts at the boat's timestamp, which is the first DC time when
		// waypoint 1 was set above.
		currentTime = boat.serverTimeStamp;
		performanceLoss=0; newTWA=0;
		double targetBoatSpeed=0;
		boolean calcDangerPoint = false;
		size = DCSet.DClist.size();
		////////////////////////
		// Process List of DCs to convert to WPs
		////////////////////////

		for (int i=StartIndex;i<size;i++) {
			dc = DCSet.DClist.get(i);
			if (dc.isDC) {
				dcTime  = dc.timeStamp;
				timeLeft = dcTime - currentTime;							// calculate time left to DC

				// When more than one calcStep remains, the leg is stopped one calcStep short of
				// the DC. The final calcStep before the DC is then computed separately as the
				// danger point further down.
				if (timeLeft > calcStep) {
					calcDangerPoint = true;
					timeLeft -= calcStep;
					dcTime -= calcStep;
				}

				///////////////////////////
				// If timeleft is > timeStep create new WPs until the next WP is the last before the DC
				// WP0 is calculated and filled in with values from the last DC command
				///////////////////////////

				wpcnt = (int) (timeLeft / timeStep);
				// wpcnt is the number of full timeSteps before the DC. With timeLeft 3,600,000 ms
				// and timeStep 600,000 ms that is 6, reduced to 5 because the division is exact,
				// so the last waypoint is not placed on the DC itself. The remaining 600,000 ms is
				// covered by the step below.
				if ((timeLeft % timeStep) == 0) wpcnt--; // so that WP1 is not the same as the DC

				for (int j=0;j<wpcnt;j++) {

					wp = new waypoints();

					wp = getWPCoords(gf, BP, boat, currentTime, timeStep, calcStep, dc0.value, 
							twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);

					// arrivalTime 0 is how getWPCoords reports a grib lookup failure. The
					// waypoints built so far are returned as the result.
					if (wp.arrivalTime==0) return wplist;

					wp.wpType = wp.DC;

					wplist.add(wp);						// store wp0 in the list

					boat.lat = wp.lat;
					boat.lon = st.checkDateLine(wp.lon);
					currentTime += timeStep;
					now.setTime((long)currentTime);								

					try {gv = gf.getGribValues(now, boat.lon, boat.lat); }
					catch (grib.GribFactory.GribDateException e) {e.printStackTrace();return wplist;}
					catch (InterruptedException e) {e.printStackTrace();return wplist;}

					// Set the current 
					if (!twaCommand) {
						boat.cog = dc0.value;
						boat.twa = utils.bearing2twa(gv.twd, boat.cog);
					}
					else {						// TWA as first member of the DC
						boat.twa = dc0.value;
						boat.cog=utils.twa2Bearing(gv.twd, boat.twa);
					}

				}

				// Do the bit before the DC.

				timeLeft = dcTime - currentTime;				// temps = 0 if timeStep=dcTime
				if (timeLeft > 0) {

					// get a modified position of the boat for the time to the next DC
					wp = getWPCoords(gf, BP, boat, currentTime, timeLeft, calcStep, dc0.value, 
							twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);

					if (wp.arrivalTime==0) return wplist;

					wp.wpType = wp.DC;

					wplist.add(wp);

					boat.lat = wp.lat;
					boat.lon = st.checkDateLine(wp.lon);

				}
				else {
					// If equal or less than 0, then no WP's to check
					if (wplist.size()>0) {
						wp = wplist.get(wplist.size()-1);
						wp.wpType = wp.DP;
						wp.writeWP=false;
						wp.name = "";
						wplist.set(wplist.size()-1, wp);	// for DC
					}

				}

				// Set the current position to be at the position of the current WP, which is one timeStep before the DC.

				currentTime = dcTime;
				
				// The waypoint reached just before the danger point becomes a hidden DP.
				// One more calcStep is then sailed on the old heading so the new waypoint arrives
				// exactly at the DC time.
				if (calcDangerPoint) {		// calculate the position for timeLeft=calcStep then go on to the DC
					timeLeft = calcStep;
					wp = wplist.get(wplist.size()-1);
					wp.wpType = wp.DP;
					wp.writeWP=false;
					wp.name = "";
					wplist.set(wplist.size()-1, wp);	// for DC
					wp = getWPCoords(gf, BP, boat, currentTime, timeLeft, calcStep, dc0.value, 
							twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);
					if (wp.arrivalTime==0) return wplist;
					wp.wpType = wp.DC;
					wplist.add(wp);
					boat.lat = wp.lat;
					boat.lon = st.checkDateLine(wp.lon);
					calcDangerPoint = false;
				}

				// After the danger point this is the DC time. Otherwise it is the arrival at the
				// last pre-DC waypoint, so gribs are read where the heading changes.
				currentTime = wp.arrivalTime;
				now.setTime((long)currentTime); // get the new time and position for gribs
					
				try {gv = gf.getGribValues(now, boat.lon, boat.lat); }
				catch (grib.GribFactory.GribDateException e) {e.printStackTrace();return wplist;}
				catch (InterruptedException e) {e.printStackTrace();return wplist;}

				boolean steerCC = init.steerCC;
				
				// Get the appropriate bearing / twa for the DC position using new gribs
				if (dc.command.matches("twa")) {
					twaCommand = true;
					newTWA = dc.value;
					steerCC = false;
					bearing = utils.twa2Bearing(gv.twd, dc.value);
				}
				else {
					twaCommand = false;
					newTWA = utils.bearing2twa(gv.twd, dc.value);
					bearing = dc.value;
					steerCC = true;
				}

				// Calculate the performance loss using the current position and the DC content.

				boolean doNothing = true;
				
				if (addPLDC) {
					try {
					    
						wp = wplist.get(wplist.size()-1);	// get the last WP Dont check eff. It is used in getWPCoords
						
						boat.lat = wp.lat;
						boat.lon = st.checkDateLine(wp.lon);
						boat.serverTimeStamp = wp.arrivalTime;
						boat.eff = wp.performanceLoss;
                        boat.twd = gv.twd;

						PLDC = perfLoss.getPL(boat, bearing, steerCC, false, true, PLAP);
						
						// The strategy path replaces the plain DC. Its inner waypoints are
						// appended, and the boat state is then reset from the last of them.
						if (!PLDC.Strategy.matches("Do Nothing")) {	// Remove first and last WPs unless Do Nothing
						    PLDC.wplist.remove(PLDC.wplist.size()-1);
                            PLDC.wplist.remove(0);
							wplist.addAll(PLDC.wplist);
						    doNothing = false;
						}

						// Add DCPLCommands to the list for writing to the GUI
                        for (int k=0;k<PLDC.numCommands;k++) {
                            // PL commands are spaced recoveryTime seconds apart, starting at the
                            // last waypoint's arrival. With recoveryTime 30, command k=2 falls
                            // 60,000 ms later.
                            Date dcDate = new Date((long)(wp.arrivalTime + (k*init.recoveryTime*1000)));
                            DCFactory dcPL = new DCFactory(0,"",dcDate.getTime(),df.format(dcDate),PLDC.command[k],PLDC.value[k],"",0,"",0,0, true);
                            PLDCSet.DClist.add(dcPL);
                        }
                        

	                    wp = wplist.get(wplist.size()-1);	// get the last WP
	                    boat.lat = wp.lat;
	                    boat.lon = st.checkDateLine(wp.lon);
	                    boat.serverTimeStamp = wp.arrivalTime;
						boat.eff = wp.performanceLoss;

						// Use the last WP / DC values for analysing the next DC.
						
					} catch (grib.GribFactory.GribDateException e2) {
						e2.printStackTrace();
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
				}

				///////////////////////////
				// If Doing Nothing
				// Calculate the performance loss for the new position at the next DC.
				///////////////////////////
				
				if (doNothing) {
				    
                    if (utils.sign(boat.twa) == utils.sign(newTWA)) {	// TWA same sign, Boat only turning
                        // Same-sign TWA change costs the change in radians divided by 25, since
                        // toDegrees followed by the π/180 factor cancels. A 50° turn gives 0.8727
                        // / 25 ≈ 0.035, about 3.5% loss.
                        performanceLoss = (Math.PI / 180 * (Math.toDegrees(Math.abs(boat.twa - newTWA)) / 25.0));
                    }
                    else {												// Boat changing tack.
                        targetBoatSpeed = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.toDegrees(Math.abs(newTWA)), gv.tws);
                        // A tack or gybe costs the target polar speed divided by 200, e.g. 10 kt
                        // gives 0.05, a 5% loss.
                        performanceLoss = targetBoatSpeed / 200.0;
                    }
                    
                    if (init.usePerformanceLoss) {
                        // Loss is only applied while eff is still at or above 0.93, so a boat
                        // already penalised below that is not reduced further.
                        if (boat.eff >= 0.93) boat.eff *= (1.0 - performanceLoss);		// apply the performance loss
                    }
                    else boat.eff = 1.0;


                    int index = wplist.size();
                    if (index > 0) {
                        wpDate.setTime((long)dc.timeStamp);
                        wp.name = dfwp.format(wpDate) + " " + dc.command + " " + String.format("%.3f",Math.toDegrees(dc.value)) + " PL " +
                            String.format("%.3f", (boat.eff*100)) + " TWA " + String.format("%.2f",Math.toDegrees(boat.twa));

                        wplist.set(index-1, wp);	// for next WP Predict using predicted position
                    }
                }

                // The new heading takes effect from here, using the winds read at the DC position.
                if (dc.command.matches("cc")) {
                    twaCommand = false;
                    boat.cog = dc.value;
                    boat.twa = utils.bearing2twa(gv.twd, boat.cog);
                } 
                else {
                    twaCommand = true;
                    boat.twa = dc.value;
                    boat.cog = utils.twa2Bearing(gv.twd, boat.twa);
                }
                
				// This DC steers the next leg.
				dc0 = DCSet.DClist.get(i);				// make last DC this one

			} // end if dc
		} // end for DClist

		////////////////////////
		// Process from the last DC to the WP after end time;
		////////////////////////

		// Last WP needs to be beyond the last DC
		wp = new waypoints();
		// The final waypoint lies one timeStep past the last DC and is sailed with that DC's
		// command.
		currentTime = dc0.timeStamp;

		if (dc0.command.matches("twa")) twaCommand=true;
		else twaCommand=false;
		
		wp = getWPCoords(gf, BP, boat, currentTime, timeStep, calcStep, dc0.value, twaCommand, window.dateLine, init.usePerformanceLoss, useVMG, bw);

		if (wp.arrivalTime==0) return wplist;

		wp.name = "END "+wp.name;

		wp.wpType = wp.DC;

		wplist.add(wp);


		// The CSV file is only closed here, after all legs, because every getWPCoords call writes
		// to the same stream.
		if (writeData) { 
			try {
				bw.flush();
				bw.close();
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 

		}
		
		if (addPLDCSet) DCFactory.writeDCArrayToWindow(PLDCSet, window);

		return wplist;        
	}


    private static void printWP(waypoints wp) {
            System.out.println(wp.name + String.format(",CP,%.6f",wp.lat)
                    + String.format(",%.6f", wp.lon));
        
    }
	
	/**
	 * 
	 * 
	 * @param gf
	 * @param BP
	 * @param boat
	 * @param currentTime
	 * @param timeStep
	 * @param dateLine
	 * @param bw 
	 * @return
	 * @throws InterpolationException 
	 */

	public static waypoints getWPCoords( GribFactory gf, BoatPolar BP, currentBoatInfo boat, 
										 double currentTime, double timeStep, double calcStep,
										 double value, boolean twaCommand,  boolean dateLine, boolean usePerformanceLoss, boolean useVMG, BufferedWriter bw) throws utils.InterpolationException {
		// Time mode: travelDistance is unused and the leg lasts timeStep.
		return getWPCoordsDistance(gf, BP, boat,
								   0, false,
								   currentTime, timeStep,
								   calcStep, value, twaCommand,
								   dateLine, usePerformanceLoss, useVMG, bw);
	}

	
	/**
	 * 
	 * Function to get waypoint coordinates using Boat, GribFactory and BoatPolar
	 * class instances.
	 * Use a distance, or a timeStep until finished
	 * 
	 * @param gf
	 * @param BP
	 * @param boat
	 * @param currentTime
	 * @param timeStep
	 * @param dateLine
	 * @param bw 
	 * @return
	 * @throws InterpolationException 
	 */

	public static waypoints getWPCoordsDistance( GribFactory gf, BoatPolar BP, currentBoatInfo boat,
												 double travelDistance, boolean useDistance,
												 double currentTime, double timeStep, double calcStep, double value, boolean twaCommand,  boolean dateLine,
												 boolean usePerformanceLoss, boolean useVMG, BufferedWriter bw) throws utils.InterpolationException {
		waypoints wp = new waypoints();

		wp.twaNotOK=false;

		// Truncated step count. A timeStep of 650,000 ms with a calcStep of 60,000 ms gives 10
		// loop steps, and the leftover 50,000 ms is sailed in the block after the loop.
		int stepCount = (int) (timeStep / calcStep);
			
		double endTime = currentTime + timeStep;
		double oldTWA = boat.twa,dist;
		double performanceLoss=0;

		Date check = new Date();
		check.setTime((long) endTime);

		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");	

		wp.previousTWA = boat.twa;

		GlobalCoordinates dest; 
		Date now = new Date();
		DateFormat dfm = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.000");

		now.setTime((long) currentTime);

		dest = new GlobalCoordinates(0,0);

		if (writeData) {
			try {
				bw.write("Date,gv.tws,gv.twd,b.sog,bs,b.tws,b.twa,b.cog,b.lat,b.lon,dist,b.eff,recovery,PL\n\r");
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		GribValues gv = null;

		now.setTime((long) currentTime); // get the new time and position for gribs
		try {gv = gf.getGribValues(now, boat.lon, boat.lat); }
		catch (grib.GribFactory.GribDateException e) {e.printStackTrace();wp.arrivalTime=0;return wp;}
		catch (InterruptedException e) {e.printStackTrace();wp.arrivalTime=0;return wp;}

		double currentTWA = value;
		if (!twaCommand) {
			currentTWA = utils.bearing2twa(gv.twd, value);
		}

		// Calculate bearings using twa, twd, and the polars

		double twaMaxUp = utils.sign(currentTWA) *  Math.toRadians(BP.getMaxVMG(gv.tws, 1));
		double twaMaxDown = utils.sign(currentTWA) * Math.toRadians(BP.getMaxVMG(gv.tws, 0));

		double bearingUp = utils.twa2Bearing(gv.twd, twaMaxUp);
		double bearingDown = utils.twa2Bearing(gv.twd,twaMaxDown);

		double bearingVMC = 0;
		double twaVMC=0;

		// The commanded TWA is sailable if it lies between the upwind and downwind max-VMG angles,
		// with 0.1° of tolerance on each side. Otherwise the nearer of the two VMG angles is
		// chosen below, and up records which one.
		if (Math.abs(currentTWA)+Math.toRadians(0.1) > Math.abs(twaMaxUp) &&
			Math.abs(currentTWA)-Math.toRadians(0.1) < Math.abs(twaMaxDown)) {
			wp.twaNotOK=false;
		}
		else {
			wp.twaNotOK = true;

			if (Math.abs(Math.abs(currentTWA)-Math.abs(twaMaxUp)) >
			Math.abs(Math.abs(currentTWA)-Math.abs(twaMaxDown))) {
				bearingVMC = bearingDown;
				twaVMC = twaMaxDown;
				wp.up=false;
			}
			else {
				bearingVMC = bearingUp;
				twaVMC = twaMaxUp;
				wp.up=true;
			}
		}


		int i=0;
		// If timeStep is shorter than calcStep, the loop never runs. In time mode the whole
		// interval is then sailed by the remainder block.
		boolean finished = (stepCount == 0);	// Let it end if stepCount = 0.

		double remainingDistance = travelDistance;

		// In distance mode endTime grows by each calcStep actually sailed.
		if (useDistance) endTime = currentTime;	// end time is accumulated while the distance is travelled

		// Do these until finished is true (either a distance has been travelled or the stepCount has been reached)

		while (!finished) {
			
		    
		    double targetBoatSpeed=0, boatSpeed=0;

			// If not using the polar VMG twa
			if (!useVMG & wp.twaNotOK) { 
				targetBoatSpeed = utils.Interpolate(BP.twa,BP.tws_ms,BP.sPD,Math.toDegrees(Math.abs(twaVMC)),gv.tws);
				boatSpeed = utils.VMC(targetBoatSpeed * boat.eff, bearingVMC, value);
			}
			else {
				targetBoatSpeed = utils.Interpolate(BP.twa,BP.tws_ms,BP.sPD,Math.toDegrees(Math.abs(boat.twa)),gv.tws);
				boatSpeed = targetBoatSpeed * boat.eff;
			}
			
			boat.sog = boatSpeed;

			// Calculate distance travelled over a timeStep
			dist = boatSpeed * BP.KTS_TO_MS * calcStep / 1000.0; 			// Distance in KM

			if (useDistance) {										// Use a distance over a specific calc time
				if (remainingDistance - dist < 0) {					// if we pass the end of the distance, adjust timestep
					dist = remainingDistance;
					finished = true;
					// The last distance step is shortened so that endTime is the exact moment
					// travelDistance is completed rather than a whole calcStep later.
					calcStep = (dist / (boatSpeed * BP.KTS_TO_MS)) * 1000;
				}
				else remainingDistance -= dist;						// decrement the distance
				endTime += calcStep;
			}

			if (!twaCommand) {
				boat.cog = value;
				boat.twa = utils.bearing2twa(gv.twd, boat.cog);
				// Turning loss only arises under a cc command, because the TWA drifts as the wind
				// direction changes. Under a twa command the TWA is constant and the loss stays 0.
				performanceLoss = (Math.PI / 180 * (Math.toDegrees(Math.abs(boat.twa - oldTWA)) / 25.0));
			}
			else {
				boat.twa = value;
				boat.cog = utils.twa2Bearing(gv.twd, boat.twa);
			}

			// Calculate a new position along the course using the bearing (course) and distance
			dest = distance.geoFromDist(boat.lat, boat.lon, Math.toDegrees(boat.cog), dist, Ellipsoid.Sphere);

			boat.lat = dest.getLatitude();
			boat.lon =  dest.getLongitude();
			// With dateLine set, longitudes are kept in 0–360 so positions across 180° stay
			// continuous.
			if (dateLine && (boat.lon < 0)) boat.lon +=360.0;
			
			boat.tws = gv.tws;
			boat.twd = gv.twd;

			oldTWA = boat.twa;

			double recovery = 1;
			
			// At a target speed of 0.1 or below, recovery stays 1, which returns eff to full
			// through the min(1, …) below.
			if (targetBoatSpeed > 0.1) recovery = utils.Recovery(calcStep, boat.eff, targetBoatSpeed);

			if (usePerformanceLoss) {		// apply the performance loss
				boat.eff = Math.min(1,boat.eff + recovery);
				// Same 0.93 threshold as in convert: an already-penalised boat takes no further
				// turning loss until recovery lifts eff back above it.
				if (boat.eff >= 0.93) boat.eff *= (1-performanceLoss);
			}
			else boat.eff = 1;

			// Add the calculation step to the current time to get a new time for Grib values lookup
			currentTime += calcStep;
			now.setTime((long) currentTime); // get the new time and position for gribs
			try {gv = gf.getGribValues(now, boat.lon, boat.lat); }
			catch (grib.GribFactory.GribDateException e) {e.printStackTrace();wp.arrivalTime = 0; return wp;}
			catch (InterruptedException e) {e.printStackTrace();wp.arrivalTime = 0; return wp;}

			if (writeData) { 
				try {
					bw.write((dfm.format(now) + "," +
							String.format("%.3f", gv.tws)+","+
							String.format("%.3f", Math.toDegrees(gv.twd))+","+
							String.format("%.3f", boat.sog)+","+		// boat target speed
							String.format("%.3f", boat.tws)+","+
							String.format("%.3f", Math.toDegrees(boat.twa))+","+
							String.format("%.3f", Math.toDegrees(boat.cog))+","+
							String.format("%.3f", boat.lat)+","+
							String.format("%.3f", boat.lon)+","+
							String.format("%.3f", dist)+","+
							String.format("%.3f", boat.eff)+","+
							String.format("%.3f", recovery)+","+
							String.format("%.3f", performanceLoss)+"\n\r"));
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
			i++;

			if ((i >= stepCount) & !useDistance) finished=true;
		}

		// Cover the time remaining between the last calculation step and the end time
		if (!useDistance && currentTime < endTime) {
			double targetBoatSpeed=0, boatSpeed=0;
			calcStep = endTime - currentTime;
			now.setTime((long) currentTime); // get the new time and position for gribs
			try {gv = gf.getGribValues(now, boat.lon, boat.lat); }
			catch (grib.GribFactory.GribDateException e) {e.printStackTrace();wp.arrivalTime = 0; return wp;}
			catch (InterruptedException e) {e.printStackTrace();wp.arrivalTime = 0; return wp;}

			if (!useVMG & wp.twaNotOK) {
				targetBoatSpeed = utils.Interpolate(BP.twa,BP.tws_ms,BP.sPD,Math.toDegrees(Math.abs(twaVMC)),gv.tws);
				boatSpeed = utils.VMC(targetBoatSpeed * boat.eff, bearingVMC, value);
			}
			else {
				targetBoatSpeed = utils.Interpolate(BP.twa,BP.tws_ms,BP.sPD,Math.toDegrees(Math.abs(boat.twa)),gv.tws);
				boatSpeed = targetBoatSpeed * boat.eff;
			}
			targetBoatSpeed = utils.Interpolate(BP.twa,BP.tws_ms,BP.sPD,Math.toDegrees(Math.abs(boat.twa)),gv.tws);
			boatSpeed = targetBoatSpeed * boat.eff;

			dist = boatSpeed / BP.MS_TO_KTS * calcStep / 1000.0;
			dest = distance.geoFromDist(boat.lat, boat.lon, Math.toDegrees(boat.cog), dist, Ellipsoid.Sphere);

			double recovery = utils.Recovery(calcStep, boat.eff, targetBoatSpeed);
			if (usePerformanceLoss) boat.eff = Math.min(1,boat.eff + recovery);
			else boat.eff = 1;
		}

		wp.lat = dest.getLatitude();
		wp.lon = dest.getLongitude();

		now.setTime((long)endTime);

		wp.name = df.format(now) +
				" PL "+String.format("%.3f", (boat.eff*100))+
				String.format(" TWA %.3f",  Math.toDegrees(boat.twa))+
				String.format(" COG %.3f",  Math.toDegrees(boat.cog));
		
		wp.passed = false;
		wp.maxVMG = false;

		wp.twa = boat.twa;
		// A nonzero arrivalTime marks success. Callers treat 0 as a failed grib lookup.
		wp.arrivalTime= (long) endTime;

		check.setTime(wp.arrivalTime);
		wp.performanceLoss = boat.eff;
		wp.sog = boat.sog;
		wp.bearing = boat.cog;

		return wp;
	}
	
}
