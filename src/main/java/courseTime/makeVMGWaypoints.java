/*
 * Builds a timed list of waypoints and autopilot commands by stepping a boat model through gridded
 * wind data and a speed polar, towards each target in wpListIn. makeRouteFromWaypoints first sets
 * the start: from converted server commands, from the race start, from GUI coordinates or from the
 * server's boat. Then, for each target not yet passed, it builds one leg: laylines at maximum VMG
 * (makeVMGpoints, with both sides compared when switchVMG), a two-leg hop through polar peaks
 * (genWPListHopping), a finish helper, or a direct route (genDirectWPList). Course changes between
 * legs go through setPerformanceLoss, which lowers boat efficiency. The route is then pruned,
 * converted into APWaypointList and APDCSet commands, and renumbered. VMGError and the static
 * steerCC are shared state, written in one method and read in another.
 */
package courseTime;

import autoPilot.BoatPolar;
import autoPilot.DCFactory;
import autoPilot.DCSet;
import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.PLCommands;
import autoPilot.PolarPeaks;
import autoPilot.convertDC2WP;
import autoPilot.currentBoatInfo;
import autoPilot.distance;
import autoPilot.performanceLoss;
import autoPilot.serverTime;
import autoPilot.utils;
import autoPilot.utils.InterpolationException;
import autoPilot.waypoints;

import geometry.Geometry;

import grib.GribFactory;
import grib.GribFactory.GribDateException;
import grib.GribValues;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;

public class makeVMGWaypoints {
	Initialise init;
	serverTime st;
	GribFactory gf;
	Document raceInfo;
	public BoatPolar BP;
	Gui window;
	BufferedWriter bw;
	currentBoatInfo boat;
	int wpid;
	/**
	 * When true, the constructor and genDirectWPList open wpcheck.csv and pass the writer on to
	 * the waypoint stepping calls.
	 */
	static boolean writeData = false;
	/**
	 * Static, so one value is shared by every instance. The main loop sets it from each target's
	 * steerCC; genDirectWPList, setMaxVMG and setPerformanceLoss copy it onto the waypoints they
	 * mark as course-steered.
	 */
	static boolean steerCC = true;

	/**
	 * Parses init.startTime and formats command timestamps; a start time must match this pattern,
	 * or the current time is used.
	 */
	SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	SimpleDateFormat dfwp = new SimpleDateFormat("MM/dd HH:mm:ss");

	/**
	 * Time-only format used at the head of generated waypoint names.
	 */
	SimpleDateFormat dfs = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Target waypoints in course order; each processed entry is written back with its computed
	 * arrivalTime (and twa on layline legs).
	 */
	public ArrayList<waypoints> wpListIn;
	/**
	 * Waypoints that are marked written or max-VMG and are not passed after pruning, rebuilt on
	 * every route call in route order.
	 */
	public ArrayList<waypoints> APWaypointList;
	/**
	 * Created once in the constructor and only appended to: earlier server commands, one command
	 * per kept waypoint, and later server commands.
	 */
	public DCSet APDCSet;
	/**
	 * Maps each target name read by the main loop to its index in wpListIn; rebuilt at the start
	 * of each route call.
	 */
	public HashMap<String, Integer> wpMap;
	
	/**
	 * Set true by makeVMGpoints when it cannot converge on a layline; the main loop then repeats
	 * the same target without the layline option.
	 */
	private boolean VMGError;
	
	private boolean wpFromAdded = false;
	
	/**
	 * Copied from the window at construction and read only by checkDateLine; other methods read
	 * window.dateLine or gf.dateLine directly.
	 */
	private boolean dateLine;
	makeVMGWaypoints MVp;
	/**
	 * Helper asked by setPerformanceLoss for the intermediate steering commands of a course
	 * change.
	 */
	performanceLoss performanceLoss;

	/**
	 * Stores the shared race objects and target list. It copies the window's date-line flag and
	 * creates the empty command set and the performance loss helper, which is built from the same
	 * init, time, grib, polar and window objects.
	 */
	public makeVMGWaypoints(Initialise init, ArrayList<waypoints> wpListIn,
			GribFactory gf, BoatPolar bP, serverTime st, Gui window) {
		this.init = init;
		BP = bP;
		this.window = window;
		this.gf = gf;
		this.st = st;
		dateLine = window.dateLine;
		this.wpListIn = wpListIn;

		if (writeData) {
			FileWriter fw = null;
			try {
				fw = new FileWriter("wpcheck.csv");
			} catch (IOException e) {
				e.printStackTrace();
			}
			bw = new BufferedWriter(fw);
		}
		
		APDCSet = new DCSet();
		performanceLoss = new performanceLoss(this.init,this.st,this.gf,BP,this.window);
	}

	/**
	 * Returns the route from the start point through every unpassed target. useVMG allows laylines
	 * for targets flagged maxVMG. addDC reads server commands to set the start and appends
	 * commands after the route end. PLAP is passed on to performance loss and command conversion.
	 * Early error paths return the list as built so far, which may be empty.
	 */
	public ArrayList<waypoints> makeRouteFromWaypoints(boolean useVMG,boolean addDC, boolean PLAP)
			throws InterpolationException {

		int wpListSize;

		// Both start as the current time; now becomes the route start time and is moved by the
		// branches below.
		Date current = Calendar.getInstance().getTime();
		Date now = Calendar.getInstance().getTime();
		Date previous;
		DCSet FullDCSet = new DCSet();
		DCSet DCSet1 = new DCSet();
		DCFactory dc;
		DCFactory dc2;
		waypoints wpto;
		waypoints wptmp;
		waypoints wpfrom;

		GribValues gv;

		ArrayList<waypoints> wplist = new ArrayList<waypoints>();
		ArrayList<waypoints> endwplist = new ArrayList<waypoints>();

		currentBoatInfo boat;

		boolean addIntermediateWaypoints = true;
		
		int wpStartIndex;

		wpMap = new HashMap<String, Integer>();
		
		DCSet1 = new DCSet();

		wplist = new ArrayList<waypoints>();

		wpfrom = new waypoints();
		// Initial target, used only to aim the first bearing before the main loop reassigns wpto
		// from wpListIn.
		wpto = waypoints.getCurrentWaypoint(wpListIn, false, window);
		gv = new GribValues();
		wptmp = new waypoints();
		boat = st.boat;
		boat = boat.clone(st.boat);
		// Marker holding the server boat position; it is printed first, ahead of the autopilot
		// waypoints, at the end.
		wptmp.name = "BOAT";
		wptmp.lat = boat.lat;
		wptmp.lon = boat.lon;
		
		wpStartIndex = 0;

		if (addDC) {
			try {
				// A start time before the present, or one that does not parse with df, is replaced
				// by the current time; only the first case is reported.
				now = df.parse(init.startTime);
				if (now.getTime() < current.getTime()) {
					this.window
							.addOutputLine("Start time " + init.startTime
									+ " is earlier than now. Using "
									+ df.format(current));
					now = Calendar.getInstance().getTime();
				}
			} catch (ParseException e) {
				now = Calendar.getInstance().getTime();
			}

			// Full server command list, later split into the part before the start time (to build
			// the start) and the part after the route end (to extend it).
			FullDCSet = DCFactory.getDCListFromServer(this.init.token,
					init.recoveryTime + 1.0, this.window);

			if (!init.useGuiData) {
				// lookup nearest DC before the start time iterate backwards
				// until found

				DCSet1 = DCFactory.subsetDCList(FullDCSet, now.getTime(), false,this.window);
				// Placeholder replaced below when an earlier command exists.
				dc2 = new DCFactory(0.0, "", 0.0, "", "", 0.0, "", 0.0, "",
						0.0, 0.0, true);

				// The last command before the start is cloned and restamped at the start time, so
				// conversion yields a waypoint exactly at the start. When its timestamp already
				// equals the start, no clone is added, which avoids a duplicate point.
				if (DCSet1.DClist.size() > 0) {
					APDCSet.DClist.addAll(DCSet1.DClist);
					dc = DCSet1.DClist.get(DCSet1.DClist.size() - 1);
					dc2 = new DCFactory(0.0, "", 0.0, "", "", 0.0, "", 0.0, "",
							0.0, 0.0, true);
					dc2 = DCFactory.DCclone(dc);
					dc2.timeStamp = now.getTime();

					if (dc.timeStamp != dc2.timeStamp) {
						// Generate a dc to the start time to convert to a wp
						DCSet1.DClist.add(dc2);
					}

				} else {
					// No earlier command exists, so the route starts now from the boat position
					// chosen below.
					now = Calendar.getInstance().getTime();
				}

				if (DCSet1.DClist.size() > 0) {
					wplist = convertDC2WP.convert(init, raceInfo, st, gf, BP, DCSet1, true,
							false, false, false, this.window,PLAP);
				}
				
			}

			// The last converted waypoint becomes the start; if it lies after the start time it is
			// dropped and the one before it is used.
			if (wplist.size() > 0) {
				wpfrom = wplist.get(wplist.size() - 1);

				if (wpfrom.arrivalTime > now.getTime()) {
					wplist.remove(wplist.size() - 1);
					wpfrom = wplist.get(wplist.size() - 1);
				}
				
				boat.lat = wpfrom.lat;
				boat.lon = wpfrom.lon;
				// With a date line in play, negative longitudes are moved to 0..360 so positions
				// stay continuous across 180, e.g. -179 becomes 181.
				if (gf.dateLine & boat.lon < 0)
					boat.lon += 360.0;
				boat.twa = wpfrom.twa;
				wpfrom.writeWP = false;
				boat.eff = wpfrom.performanceLoss;
				init.useGuiData = false;
				now.setTime(wpfrom.arrivalTime);
				double bearing = Math.toRadians(distance.rhumBearing(boat.lat,
						boat.lon, wpto.lat, wpto.lon, true,
						Ellipsoid.Sphere));
				// The returned bearing is not used here; the call sets useMaxVMG, steerCC and up
				// on the initial target.
				setMaxVMG(bearing, boat, wpto);
			}

			// No command-derived start, so the boat is reset from the server and possibly moved to
			// the race start or GUI coordinates.
			if (wplist.size() == 0) {
				wpStartIndex = 0;
				boat = boat.clone(st.boat);
				if (init.useRaceStart) {
					// The race start cannot be replayed once the race is running: the option is
					// switched off in init and in the GUI, saved, and an empty route is returned.
					if (st.raceStarted) {
						this.window
								.addOutputLine("ERROR: Race already started. Cannot use race start time for WP Check");
						init.useRaceStart = false;
						this.window.useRaceStart.setSelected(false);
						init.writeValues();
						// Need to terminate this properly
						return wplist;
					}
					
					// Starts from the first course waypoint at the race start time with full
					// efficiency; twa 0.0 makes the heading block below compute a course.
					wpfrom = st.courseWPlist.get(0);
					boat.lat = wpfrom.lat;
					boat.lon = wpfrom.lon;
					wpfrom.writeWP = false;
					if (gf.dateLine & boat.lon < 0)
						boat.lon += 360.0;
					boat.twa = 0.0;
					boat.eff = 1.0;
					init.useGuiData = false;
					now.setTime(st.raceStart.getTime());
					boat.serverTimeStamp = now.getTime();
					wpfrom.arrivalTime = now.getTime();				
				}

				if (init.useGuiData) {

					// Expects "lat,lon" in decimal degrees, e.g. "45.5,-3.2"; a position outside
					// the race area or a non-numeric value ends the call with an empty list.
					String[] coords = init.DCstartPos.split(",");

					if (coords.length > 1) {
						try {
							boat.lat = Double.parseDouble(coords[0]);
							boat.lon = Double.parseDouble(coords[1]);

							if (window.dateLine & boat.lon < 0)
								boat.lon += 360.0;
							if (!st.raceArea.contains(boat.lat, boat.lon)) {
								this.window.addOutputLine("Start position "
										+ init.DCstartPos
										+ " is outside the race area "
										+ st.raceOrigin
										+ " ; " + st.raceExtent + ". Not processed");
								return wplist;
							}
							boat.twa = 0.0;
							boat.eff = 1.0;
						} catch (NumberFormatException e) {
							this.window
									.addOutputLine("CONV Catch: Invalid coordinates "
											+ init.DCstartPos
											+ ". Not processed");
							return wplist;
						}
					} else {
						this.window
								.addOutputLine("CONV : Invalid coordinates "
										+ init.DCstartPos + ". Not processed");
						return wplist;
					}

				}

				// A twa of exactly 0.0 means no heading has been set yet. setBoatData runs first
				// to load tws and twd, which setMaxVMG needs. It runs again after the cog is
				// chosen, so twa and sog match that cog.
				if (boat.twa == 0.0) {

					try {
						gv = gf.getGribValues(now, boat.lon, boat.lat);
					} catch (GribDateException e1) {
						e1.printStackTrace();
						return wplist;
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						return wplist;
					}

					boat = setBoatData(BP, gv, boat);

					double bearing = Math.toRadians(distance.rhumBearing(boat.lat,
							boat.lon, wpto.lat, wpto.lon, true,
							Ellipsoid.Sphere));

					boat.cog = setMaxVMG(bearing, boat, wpto);
					boat.eff = 1.0;
					boat = setBoatData(BP, gv, boat);
					boat.last_cmd_type = init.steerCC ? "cc" : "twa"; // use the preference to set cc or twa mode
					
				}

				
			}

		}

		// store starting position for waypoints
		wpfrom.passed = false;
		// The start waypoint takes its state from the boat; steerCC is true unless the boat's last
		// command type is exactly "twa".
		wpfrom.maxVMG = false;
		wpfrom.usePL = init.usePerformanceLoss;
		wpfrom.steerCC = !boat.last_cmd_type.matches("twa");
		wpfrom.twa = boat.twa;
		wpfrom.previousTWA = boat.twa;
		wpfrom.bearing = boat.cog;
		wpfrom.arrivalTime = now.getTime();
		wpfrom.lat = boat.lat;
		wpfrom.lon = boat.lon;
		wpfrom.performanceLoss = boat.eff;
		// Name holds time, efficiency as a percentage, TWA and COG in degrees, e.g. eff 0.95 gives
		// "PL 95.000".
		wpfrom.name = this.dfs.format(now) + " PL "
				+ String.format("%.3f", wpfrom.performanceLoss * 100)
				+ String.format(" TWA %.3f", Math.toDegrees(wpfrom.twa))
				+ String.format(" COG %.3f", Math.toDegrees(wpfrom.bearing));
		wpfrom.writeWP = true;
		boolean firstTime = true;
		VMGError = false;
		
		// With converted start waypoints this is the index of the last one; otherwise it is 0 and
		// the start point is appended. Later loops begin here so earlier points are not turned
		// into commands.
		wpStartIndex = Math.max(0,wplist.size()-1);
		
		// add current position as first entry.
		if (wpStartIndex == 0)
			wplist.add(wpfrom);
		
		// The index advances only when the last pass had no VMG error. After a failed layline the
		// same target is reprocessed with maxVMG cleared, so it falls through to the direct or
		// hopping branch.
		for (int i = 0; i < wpListIn.size(); i += VMGError ? 0 : 1) {

			if (!VMGError) {
				wpto = wpListIn.get(i);
				steerCC = wpto.steerCC;
				wpMap.put(wpto.name, i);
			} else {
				VMGError = false;
				wpto.maxVMG = false;
			}
			
			wpListSize = wplist.size();

			// Targets already flagged passed are only reported, and the leg start stays where it
			// was.
			if (!wpto.passed) {
				this.window.addOutputLine("makeVMGWaypoint : Going to "
						+ wpto.name);

				if (wpto.maxVMG & useVMG) {

					VMGError = false;
					ArrayList<waypoints> VMGPort = new ArrayList<waypoints>();
					ArrayList<waypoints> VMGStarboard = new ArrayList<waypoints>();

					try {
						// Make waypoints to laylines on Port side
						window.addOutputLine("Making port waypoints");
						// Each side starts from a copy of the list so far; its last waypoint, which
						// the side changes, is copied too, the earlier ones are shared.
						VMGPort.addAll(wplist);
						VMGPort.set(VMGPort.size() - 1, wpfrom.clone(wpfrom));
						VMGPort.get(VMGPort.size() - 1).targetWP = wpfrom.targetWP;
						VMGPort = makeVMGpoints(wpfrom, wpto,
								VMGPort, firstTime,PLAP);
					} catch (GribDateException e) {
						e.printStackTrace();

						return VMGPort;
					} catch (InterruptedException e) {
						e.printStackTrace();
						return VMGPort;
					}

					// Port result saved because VMGError is reset and reused for the starboard
					// attempt.
					boolean VMGPortError = VMGError;

					VMGError = false;

					// switchVMG targets are solved on both sides and the earlier arrival is kept.
					if (wpto.switchVMG) {

						// A copy of the target, so that the target keeps its port sign
						waypoints wptoStarboard = wpto.clone(wpto);
						// makeVMGpoints multiplies its chosen angles by the target's twaSign, so
						// +1 here puts the first leg on the other side from the port attempt.
						wptoStarboard.twaSign = 1;
						wptoStarboard.wpType = wptoStarboard.STARTBOARD_WP;
						// Need to try the other side 
						try {
							window.addOutputLine("Making starboard waypoints");
							VMGStarboard.addAll(wplist);
							VMGStarboard.set(VMGStarboard.size() - 1, wpfrom.clone(wpfrom));
							VMGStarboard.get(VMGStarboard.size() - 1).targetWP = wpfrom.targetWP;
							VMGStarboard = makeVMGpoints(wpfrom,
									wptoStarboard, VMGStarboard,firstTime,PLAP);
						} catch (GribDateException e) {
							e.printStackTrace();
							return wplist;
						} catch (InterruptedException e) {
							e.printStackTrace();
							return wplist;
						}

						boolean VMGStarboardError = VMGError;

						// Both sides succeeded: equal arrival times fall to the else branch, so
						// starboard wins ties.
						if (!VMGStarboardError & !VMGPortError) {
							window.addOutputLine("Checking which is quickest");
							waypoints wpPort = VMGPort
									.get(VMGPort.size() - 1);
							waypoints wpStarboard = VMGStarboard
									.get(VMGStarboard.size() - 1);
							// Choose laylines with earliest arrival
							wplist.clear();
							if (wpPort.arrivalTime < wpStarboard.arrivalTime) {
								window.addOutputLine("Port is quickest with "
										+ VMGPort.size() + " waypoints");
								wplist.addAll(VMGPort);

							} else {
								window.addOutputLine("Starboard is quickest with "
										+ VMGStarboard.size() + " waypoints");
								wplist.addAll(VMGStarboard);

							}

						} else if (!VMGStarboardError) {
							window.addOutputLine("VMG Error Starboard OK");
							wplist.clear();
							wplist.addAll(VMGStarboard);
							VMGError = false;
						} else if (!VMGPortError) {
							window.addOutputLine("VMG Error Port OK");
							wplist.clear();
							wplist.addAll(VMGPort);
							VMGError = false;
						} else {
							// Both sides failed; VMGError stays true so the loop repeats this
							// target without laylines.
							window.addOutputLine("VMG Error NONE OK");
							VMGError = true;
						}
					} else {
						// Single-sided target: the port result is used only when it succeeded,
						// otherwise the error triggers the repeat.
						VMGError = VMGPortError;
						if (!VMGPortError) {
							window.addOutputLine("Not a V waypoint - adding points with no VMG Error");
							wplist.clear();
							wplist.addAll(VMGPort);
						}
					}

					// Later legs must apply a course-change loss at their joint, which the first
					// leg skips.
					firstTime = false;

					// Set up next waypoint and check if it has been passed
					wpfrom = wplist.get(wplist.size() - 1);

					// On failure the last point is kept as the start for the repeated attempt,
					// without a target name.
					if (!VMGError)
						wpfrom.targetName = wpto.name;
					// The target records when and at what wind angle the route reached it.
					wpto.arrivalTime = wpfrom.arrivalTime;
					wpto.twa = wpfrom.twa;
					wpListIn.set(i, wpto);

					wplist.set(wplist.size() - 1, wpfrom);

				} else {

					// Not laylines so set up calc direct route
					if (!firstTime) {
						// Restores the boat to the previous leg end at its arrival time so the
						// wind and the turn towards this target can be evaluated there.
						boat.cog = wpfrom.bearing;
						boat.lat = wpfrom.lat;
						boat.lon = wpfrom.lon;
						now.setTime(wpfrom.arrivalTime);

						try {
							gv = gf.getGribValues(now, boat.lon, boat.lat);
						} catch (GribDateException e) {
							e.printStackTrace();
							return wplist;
						} catch (InterruptedException e) {
							e.printStackTrace();
							return wplist;
						}
						boat = setBoatData(BP, gv, boat);

						// Set cog and drive performance loss to new course
						double newBearing = Math.toRadians(distance.rhumBearing(
								boat.lat, boat.lon, wpto.lat, wpto.lon, true,
								Ellipsoid.Sphere));

						// setPerformanceLoss may append a recovery waypoint, so the leg start is
						// re-read from the list end.
						try {
							wplist = setPerformanceLoss(boat, newBearing,
									wplist, bw, PLAP);
						} catch (GribDateException e) {
							e.printStackTrace();
							return wplist;
						} catch (InterruptedException e) {
							e.printStackTrace();
							return wplist;
						}

						wpfrom = wplist.get(wplist.size() - 1);

					}

					previous = new Date(wpfrom.arrivalTime);

					// Leg type is chosen per target: hopping through polar peaks, a finish line
					// handled elsewhere, or a direct route.
					if (wpto.hopping) {

						try {
							wplist = genWPListHopping(wpfrom, wpto, wplist,
																false, false, useVMG,PLAP);
						} catch (GribDateException e) {
							e.printStackTrace();
							return wplist;
						} catch (InterruptedException e) {
							e.printStackTrace();
							return wplist;
						}
					} else if (wpto.finishWP) {

						try {
							ArrayList<waypoints> finish = whichEnd.Finish(init,
									gf, BP, st, wpfrom, false, this.window);
							// Only the last waypoint of the finish computation is appended to the
							// route.
							wplist.add(finish.get(finish.size() - 1));
						} catch (GribDateException e) {
							e.printStackTrace();
							return wplist;
						} catch (InterruptedException e) {
							e.printStackTrace();
							return wplist;
						}

					} else {
						try {
							wplist = genDirectWPList(init, gf, BP, wpfrom,
									wpto, wplist, false, false, useVMG,
									addIntermediateWaypoints, this.window);
						} catch (GribDateException e) {
							e.printStackTrace();
							return wplist;
						} catch (InterruptedException e) {
							e.printStackTrace();
							return wplist;
						}
					}

					// The last point of the leg is the target arrival: a plain waypoint, marked as
					// a target and kept by the pruning below.
					wpfrom = wplist.get(wplist.size() - 1);

					wpfrom.wpType = wpfrom.WP;
					wpfrom.targetName = wpto.name;
					wpfrom.targetWP = true;
					wpfrom.passed = false;
					wplist.set(wplist.size() - 1, wpfrom);
					wpto.arrivalTime = wpfrom.arrivalTime;
					wpListIn.set(i, wpto);

					// Efficiency at the target carries over into the next leg.
					boat.eff = wpfrom.performanceLoss;

					firstTime = false;

				}
			} else {
				this.window.addOutputLine("makeVMGWaypoint : " + wpto.name
						+ " has been passed");
			}
		}

		APWaypointList = new ArrayList<waypoints>();
		int cntr = 0;
		boolean targetWP = false;
		// Minimum spacing in milliseconds: the command update time less two seconds, e.g.
		// checkDCUpdateTime 10 gives 8000.
		double calcStep = init.checkDCUpdateTime * 1000.0 - 2000.0;
		long previousArrivalTime = 0;
		
		//Check if any waypoints cannot be reached in the update time
		for (int i = wpStartIndex; i < wplist.size(); i++) {
			waypoints wpCheck = wplist.get(i);
			// If a point arrives less than calcStep after the one before, that earlier point is
			// marked passed unless it is a target. E.g. with calcStep 8000, points at 0 and 5000
			// ms apart drop the first. previousArrivalTime starts at 0, so the first comparison
			// sees a large gap.
			if (wpCheck.arrivalTime - previousArrivalTime < calcStep
					& !targetWP) {
				waypoints prevWP = wplist.get(i - 1);
				prevWP.passed = true;
				wplist.set(i - 1, prevWP);
			}

			targetWP = wpCheck.targetWP;
			previousArrivalTime = wpCheck.arrivalTime;
		}
		
		ArrayList<waypoints> wplist2 = new ArrayList<waypoints>();
		// remove passed waypoints
		for (int i = 0; i < wplist.size(); i++) {
			waypoints wpCheck = wplist.get(i);
			// Also drops the intermediate direct-route points, which genDirectWPList creates with
			// passed set to true.
			if (!wpCheck.passed) {
						wplist2.add(wpCheck);
			}
		}
		
		wplist.clear();
		wplist.addAll(wplist2);
		wplist2.clear();
		
		wpListSize = wplist.size();
		
		// Remaining points get sequential autopilot ids; every point except the last gets the
		// bearing and wind angle to the next point and one command at its arrival time.
		for (int i = wpStartIndex; i < wpListSize; i++) {
			waypoints wpCheck = wplist.get(i);
			if ((wpCheck.useMaxVMG | wpCheck.writeWP) & !wpCheck.passed) {
				wpCheck.id = cntr;
				cntr++;
				APWaypointList.add(wpCheck);
				targetWP = wpCheck.targetWP;
			}
			if (i < wpListSize - 1) {
				waypoints nextWP = wplist.get(i + 1);
				wpCheck.nextBearing = Math.toRadians(distance.rhumBearing(
						wpCheck.lat, wpCheck.lon, nextWP.lat, nextWP.lon));

				try {
					gv = gf.getGribValues(wpCheck.arrivalTime, wpCheck.lon,
							wpCheck.lat);
					wpCheck.nextTWA = utils.bearing2twa(gv.twd,
							wpCheck.nextBearing);
				} catch (GribDateException e) {
					e.printStackTrace();
					return wplist;
				} catch (InterruptedException e) {
					e.printStackTrace();
					return wplist;
				}

				// Adds a cc command with nextBearing or a twa command with nextTWA, following the
				// waypoint's steerCC.
				APDCSet = this.addAPDC(APDCSet, wpCheck);
			}

			previousArrivalTime = wpCheck.arrivalTime;

		}

		// Server commands after the route end are converted starting from the last route point and
		// appended. init's GUI and race-start flags are cleared during the conversion and restored
		// afterwards, so the conversion starts from this boat.
		if (addDC) {
			wpfrom = wplist.get(wplist.size() - 1);
			now.setTime(wpfrom.arrivalTime);

			DCSet1 = DCFactory.subsetDCList(FullDCSet, now.getTime(), true,this.window);

			if (DCSet1.DClist.size() > 0) {
				APDCSet.DClist.addAll(DCSet1.DClist);

				boat.cog = wpfrom.bearing;
				boat.lat = wpfrom.lat;
				boat.lon = wpfrom.lon;
				now.setTime(wpfrom.arrivalTime);
				boat.serverTimeStamp = wpfrom.arrivalTime;
				try {
					gv = gf.getGribValues(now, boat.lon, boat.lat);
				} catch (GribDateException e) {
					e.printStackTrace();
					return wplist;
				} catch (InterruptedException e) {
					e.printStackTrace();
					return wplist;
				}

				boat = setBoatData(BP, gv, boat);
				// wpto is the last target processed by the main loop.
				if (wpto.steerCC) {
					boat.last_cmd_type = "cc";
				} else {
					boat.last_cmd_type = "twa";
				}

				boolean useGuiData = init.useGuiData;
				boolean useRaceStart = init.useRaceStart;
				init.useGuiData = false;
				init.useRaceStart = false;
				endwplist = convertDC2WP.convert(init, raceInfo, st, boat, gf, BP,
						DCSet1, true, false, false, false, this.window,PLAP);
				init.useGuiData = useGuiData;
				init.useRaceStart = useRaceStart;

				for (int i = 0; i < endwplist.size(); i++) {
					wplist.add(endwplist.get(i));
				}
			}
		}

		// Lists the server boat position and then each autopilot waypoint in the output window.
		this.printWP(wptmp);
		for (int i = 0; i < APWaypointList.size(); i++) {
			wptmp = APWaypointList.get(i);

			this.printWP(wptmp);
		}

		// APWaypointList holds the same objects as the route, so its ids are replaced by positions
		// in the returned list.
		wplist = setWaypointID(wplist);
		return wplist;
	}

	/**
	 * Builds one command at the waypoint's arrival time: "cc" with the bearing to the next point,
	 * or "twa" with the wind angle to it, both in radians and formatted to three decimals, then
	 * appends it to the given set and returns it.
	 */
	private DCSet addAPDC(DCSet APDCSet, waypoints wpfrom) {
		double DCValue = wpfrom.steerCC ? wpfrom.nextBearing : wpfrom.nextTWA;
		DCFactory APDC = new DCFactory(0.0, "", wpfrom.arrivalTime,
				this.df.format(wpfrom.arrivalTime),
				wpfrom.steerCC ? "cc" : "twa", DCValue,
				String.format("%.3f", DCValue), 0.0, "", 0.0, 0.0, false);
		APDCSet.DClist.add(APDC);

		return APDCSet;
	}

	/**
	 * Chooses between a direct route and a two-leg hop. It reads the wind at the leg start and
	 * asks the polar for peaks on the course. With fewer than two peaks it returns the direct
	 * route. Otherwise it takes the two peaks with the highest vmc, labels the one with the larger
	 * bearingDiff wide and the other narrow, and builds hop candidates by hopType. The result is
	 * appended to wplist only if its arrival beats the direct route.
	 */
	private ArrayList<waypoints> genWPListHopping(waypoints wpfrom,
			waypoints wpto, ArrayList<waypoints> wplist, boolean checktwa,
			boolean writeWP, boolean useVMG,boolean PLAP)
			throws GribDateException, InterpolationException,
			InterruptedException {

		GribValues gv = new GribValues();
		Date now = new Date();
		now.setTime(wpfrom.arrivalTime);
		gv = gf.getGribValues(now, wpfrom.lon, wpfrom.lat);

		this.window.addOutputLine("WEATHER : "
				+ String.format(" TWD %.3f", Math.toDegrees(gv.twd))
				+ String.format(" TWS %.3f", gv.tws));

		boolean addIntermediateWaypoints = true;

		double courseBearing = Math.toRadians(distance.rhumBearing(wpfrom.lat,
				wpfrom.lon, wpto.lat, wpto.lon, true, Ellipsoid.Sphere));

		ArrayList<PolarPeaks> pplist = BP.getPolarPeaks(courseBearing, gv.tws,
				gv.twd);

		int ppListSize = pplist.size();

		if (ppListSize < 2) {
			this.window.addOutputLine("No Polar Peaks found");

			return genDirectWPList(init, gf, BP, wpfrom, wpto, wplist,
					checktwa, writeWP, useVMG, addIntermediateWaypoints,
					this.window);

		}

		PolarPeaks pp;

		for (int i = 0; i < ppListSize; i++) {
			pp = pplist.get(i);
			this.window.addOutputLine("Peak : " + i
					+ String.format(" TWA %.3f", Math.toDegrees(pp.twa))
					+ String.format(" BRG %.3f", Math.toDegrees(pp.bearing))
					+ String.format(" VMC %.3f", pp.vmc)
					+ String.format(" SOG %.3f", pp.sog));
		}

		// Keeps the two highest vmc values and their indexes, e.g. vmc 3, 5, 4 starts as (5 at 1,
		// 3 at 0), then 4 replaces the second, giving indexes 1 and 2. Equal first two values put
		// index 1 first.
		double maxVMC[] = new double[2];
		int[] maxVMCIndex = new int[2];

		PolarPeaks pp1 = pplist.get(0);
		PolarPeaks pp2 = pplist.get(1);

		if (pp1.vmc > pp2.vmc) {
			maxVMCIndex[0] = 0;
			maxVMCIndex[1] = 1;
			maxVMC[0] = pp1.vmc;
			maxVMC[1] = pp2.vmc;
		} else {
			maxVMCIndex[0] = 1;
			maxVMCIndex[1] = 0;
			maxVMC[0] = pp2.vmc;
			maxVMC[1] = pp1.vmc;
		}

		if (ppListSize > 2) {
			for (int i = 2; i < ppListSize; i++) {
				pp = pplist.get(i);
				if (pp.vmc > maxVMC[0]) {
					maxVMC[1] = maxVMC[0];
					maxVMC[0] = pp.vmc;
					maxVMCIndex[1] = maxVMCIndex[0];
					maxVMCIndex[0] = i;
				} else if (pp.vmc > maxVMC[1]) {
					maxVMC[1] = pp.vmc;
					maxVMCIndex[1] = i;
				}
			}
		}

		pp1 = pplist.get(maxVMCIndex[0]);
		pp2 = pplist.get(maxVMCIndex[1]);

		// determine whether narrow or wide peak by seeing which peak has twa
		// closest to direct route.
		if (pp1.bearingDiff > pp2.bearingDiff) {
			pp1.peakType = pp1.W;
			pp2.peakType = pp2.N;
		} else {
			pp1.peakType = pp1.N;
			pp2.peakType = pp2.W;
		}

		this.window.addOutputLine("Major Peak : 0"
				+ String.format(" TWA %.3f", Math.toDegrees(pp1.twa))
				+ String.format(" BRG %.3f", Math.toDegrees(pp1.bearing))
				+ String.format(" REV BRG %.3f", Math.toDegrees(pp1.reverseBearing))
				+ String.format(" VMC %.3f", pp1.vmc)
				+ String.format(" SOG %.3f", pp1.sog));
		this.window.addOutputLine("Minor Peak : 0"
				+ String.format(" TWA %.3f", Math.toDegrees(pp2.twa))
				+ String.format(" BRG %.3f", Math.toDegrees(pp2.bearing))
				+ String.format(" REV BRG %.3f", Math.toDegrees(pp2.reverseBearing))
				+ String.format(" VMC %.3f", pp2.vmc)
				+ String.format(" SOG %.3f", pp2.sog));

		ArrayList<waypoints> hoppingMajor = new ArrayList<waypoints>();
		ArrayList<waypoints> hoppingMinor = new ArrayList<waypoints>();
		ArrayList<waypoints> hopping = new ArrayList<waypoints>();
		ArrayList<waypoints> direct = new ArrayList<waypoints>();

		long directTime;
		long hopTime;
		long minorTime;
		long majorTime;

		// Built in its own list so it can be compared and then discarded without touching wplist.
		direct = genDirectWPList(init, gf, BP, wpfrom, wpto, direct, checktwa,
				writeWP, useVMG, addIntermediateWaypoints, this.window);

		waypoints wpEnd = direct.get(direct.size() - 1);
		waypoints wpStart;

		directTime = wpEnd.arrivalTime - wpfrom.arrivalTime;
		PolarPeaks P1 = pp1;
		PolarPeaks P2 = pp2;
		String legType;

		// Hop type H tries both peaks as the first leg; when neither legs meet, the direct route
		// returned for the major peak is used.
		if (wpto.hopType == wpto.H) {
			// Try both the major and the minor peak first
			boolean exceptionMajor = false;
			// A failed hop is replaced by the direct route and flagged, so only real hops are
			// compared.
			boolean exceptionMinor = false;

			try {
				hoppingMajor = getHoppingCourse(wpfrom, wpto, P1, P2,
						checktwa, writeWP, useVMG, " using Major peak",PLAP);
			} catch (NoIntersectionException e) {
				hoppingMajor = genDirectWPList(init, gf, BP, wpfrom, wpto,
						hoppingMajor, checktwa, writeWP, useVMG,
						addIntermediateWaypoints, this.window);
				exceptionMajor = true;
			}

			try {
				hoppingMinor = getHoppingCourse(wpfrom, wpto, P2, P1,
						checktwa, writeWP, useVMG, " using Minor peak",PLAP);
			} catch (NoIntersectionException e) {
				hoppingMinor = genDirectWPList(init, gf, BP, wpfrom, wpto,
						hoppingMinor, checktwa, writeWP, useVMG,
						addIntermediateWaypoints, this.window);
				exceptionMinor = true;
			}
			if (exceptionMajor & exceptionMinor) {
				// wps only track to target
				wplist.addAll(hoppingMajor);
				return wplist;
			} else if (exceptionMajor) {
				hopping = hoppingMinor;
			} else if (exceptionMinor) {
				hopping = hoppingMajor;
			} else {
				// Compare hopping routes to get shortest time
				wpStart = wpfrom;
				wpEnd = hoppingMajor.get(hoppingMajor.size() - 1);
				majorTime = wpEnd.arrivalTime - wpStart.arrivalTime;

				wpStart = wpfrom;
				wpEnd = hoppingMinor.get(hoppingMinor.size() - 1);
				minorTime = wpEnd.arrivalTime - wpStart.arrivalTime;

				// Equal times choose the minor-peak hop.
				if (majorTime < minorTime)
					hopping = hoppingMajor;
				else
					hopping = hoppingMinor;

			}

		} else { // Mono tacking
			legType = " Wide peak";

			// Hop type W starts on the wide peak; any other type starts on the tight one.
			if (wpto.hopType == wpto.W) {
				// Orders the peaks so P1 is the first leg and P2 the second, swapping them for the
				// tight-peak case.
				P1 = pp1.peakType == pp1.W ? pp1 : pp2;
				P2 = pp1.peakType == pp1.W ? pp2 : pp1;
			} else {
				legType = "Tight peak";
				P2 = pp1.peakType == pp1.W ? pp1 : pp2;
				P1 = pp1.peakType == pp1.W ? pp2 : pp1;

			}

			try {
				hopping = getHoppingCourse(wpfrom, wpto, P1, P2, checktwa,
						writeWP, useVMG, legType,PLAP);
			} catch (NoIntersectionException e) {
				// No intersection for the single hop tried, so the direct route is appended and
				// returned without the time comparison.
				return genDirectWPList(init, gf, BP, wpfrom, wpto, wplist,
						checktwa, writeWP, useVMG, addIntermediateWaypoints,
						this.window);
			}
		}

		wpStart = wpfrom;
		wpEnd = hopping.get(hopping.size() - 1);
		hopTime = wpEnd.arrivalTime - wpStart.arrivalTime;
		// The hop must be strictly faster; a tie keeps the direct route.
		if (hopTime < directTime) {
			wplist.addAll(hopping);
		} else {
			wplist.addAll(direct);
		}

		return wplist;
	}

	/**
	 * Returns a new list, not appended to any other, for a two-leg route. A line from the start on
	 * pp1's bearing and a line from the target on pp2's reverse bearing, each as long as the
	 * direct distance, are intersected. Their crossing is the turn point. The method steps a
	 * direct route to that point, applies the course-change loss, then steps a direct route to the
	 * target. A negative result from the intersection throws NoIntersectionException.
	 */
	public ArrayList<waypoints> getHoppingCourse(waypoints wpfrom,
			waypoints wpto, PolarPeaks pp1, PolarPeaks pp2, boolean checktwa,
			boolean writeWP, boolean useVMG, String legType, boolean PLAP)
			throws NoIntersectionException, GribDateException,
			InterpolationException, InterruptedException {

		currentBoatInfo boat;

		Date now;

		double directDistance = distance.distFromGeo(wpfrom.lat, wpfrom.lon,
				wpto.lat, wpto.lon, Ellipsoid.Sphere);
		ArrayList<waypoints> hopping = new ArrayList<waypoints>();

		GlobalCoordinates StartToP = distance.geoFromDist(wpfrom.lat,
				wpfrom.lon, Math.toDegrees(pp1.bearing), directDistance,
				Ellipsoid.Sphere);
		GlobalCoordinates GoalToP = distance.geoFromDist(wpto.lat,
				wpto.lon, Math.toDegrees(pp2.reverseBearing), directDistance,
				Ellipsoid.Sphere);

		double[] points = new double[2];

		boolean addIntermediateWaypoints = true;

		// Longitudes pass through checkDateLine so both segments use the same 0..360 range when
		// the date line is crossed.
		int result = Geometry.findLineSegmentIntersection(wpfrom.lat,
				checkDateLine(wpfrom.lon), StartToP.getLatitude(),
				checkDateLine(StartToP.getLongitude()), wpto.lat,
				checkDateLine(wpto.lon), GoalToP.getLatitude(),
				checkDateLine(GoalToP.getLongitude()), points);

		if (result < 0) {
			window.addOutputLine("No intersection of legs found with "
					+ legType);
			throw new NoIntersectionException();
		}
				
		// Cloned so the turn point keeps the target's flags while wpto itself is not moved.
		waypoints wpTemp = wpto.clone(wpto);
		wpTemp.lat = points[0];
		wpTemp.lon = points[1];
		
		// Calculate course to the intermediate wp
		hopping = genDirectWPList(init, gf, BP, wpfrom, wpTemp, hopping,
				checktwa, writeWP, useVMG, addIntermediateWaypoints,
				this.window);
		
		// Set up for short direct route to target
		waypoints wpTemp2 = hopping.get(hopping.size() - 1);

		// Fresh boat at the turn point with the first leg's final course, time and efficiency,
		// used to work out the loss of turning towards the target.
		boat = new currentBoatInfo(init.username);
		boat.cog = wpTemp2.bearing;
		boat.lat = wpTemp2.lat;
		boat.lon = wpTemp2.lon;
		boat.serverTimeStamp = wpTemp2.arrivalTime;
		boat.eff = wpTemp2.performanceLoss;

		now = new Date();
		now.setTime(wpTemp2.arrivalTime);

		GribValues gv = new GribValues();
		gv = gf.getGribValues(now, boat.lon, boat.lat);
		boat = setBoatData(BP, gv, boat);
		double newBearing = Math.toRadians(distance.rhumBearing(boat.lat,
				boat.lon, wpto.lat, wpto.lon, true, Ellipsoid.Sphere));

		// The loss may add a recovery waypoint, hence the list end is read again for the second
		// leg start.
		hopping = setPerformanceLoss(boat, newBearing, hopping, bw, PLAP);

		// Add WPs from intermediate hopping wp to final destination
		wpTemp2 = hopping.get(hopping.size() - 1);

		hopping = genDirectWPList(init, gf, BP, wpTemp2, wpto, hopping,
				checktwa, writeWP, useVMG, addIntermediateWaypoints,
				this.window);

		return hopping;
	}

	/**
	 * Two phases build max-VMG legs. If the absolute wind angle on the bearing to the target is
	 * not between the upwind and downwind optimum angles, the first leg sails at the nearer
	 * optimum until the layline estimate is reached. Otherwise a direct route runs until the wind
	 * angle check stops it. The second leg sails the opposite tack until a step passes abeam the
	 * target, and the turn point is moved along its leg until the miss distance is within
	 * init.offSetDistance. If it cannot converge, it sets VMGError and returns the partial list.
	 */
	public ArrayList<waypoints> makeVMGpoints(waypoints wpfrom, waypoints wpto,
			ArrayList<waypoints> wplist, boolean firstTime, boolean PLAP)
			throws GribDateException, InterpolationException,
			InterruptedException {
		//
		// Calculate the trajectory a boat will take if it unconstrained by
		// circumstances.
		// wpfrom and wpto define start and finish wp
		// if firstTime is true then wpfrom is the start of the route
		//
		GlobalCoordinates p1 = null;
		GlobalCoordinates p2 = null;
		GlobalCoordinates p3 = null;
		GlobalCoordinates p4 = null;

		waypoints wpOffset;
		boolean useVMG = true;
		boolean addIntermediateWaypoints = true;
		currentBoatInfo boat;

		// Mutates the caller's waypoints, so they stay shifted to 0..360 after the call.
		if (window.dateLine & wpfrom.lon < 0.0)
			wpfrom.lon += 360;
		if (window.dateLine & wpto.lon < 0.0)
			wpto.lon += 360;

		double newTWA;
		double finalBearing;
		double newBearing;
		// Overwritten by each second-leg step's perpendicular miss distance before it is ever
		// compared.
		double offsetDistance = 100.0;

		Date now;
		GribValues gv;

		double prevdist;

		int wpListSize;

		now = Calendar.getInstance().getTime();
		boat = new currentBoatInfo(init.username);
		boat.lat = wpfrom.lat;
		boat.lon = wpfrom.lon;
		boat.eff = wpfrom.performanceLoss;
		long start = wpfrom.arrivalTime;
		boat.serverTimeStamp = start;
		now.setTime((long) boat.serverTimeStamp);

		gv = new GribValues();
		gv = gf.getGribValues(now, boat.lon, boat.lat);

		boat.cog = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon,
				wpto.lat, wpto.lon, true, Ellipsoid.Sphere));

		boat = setBoatData(BP, gv, boat);

		double twaUp;
		double twaDown;
		double twa = Math.abs(boat.twa);

		// Optimum wind angles from the polar for the current wind speed: argument 1 gives the
		// upwind angle, 0 the downwind one, converted to radians.
		twaUp = Math.toRadians(BP.getMaxVMG(boat.tws, 1));
		twaDown = Math.toRadians(BP.getMaxVMG(boat.tws, 0));

		boolean finished = false;

		waypoints wp1;
		waypoints wp;
		double latold;
		double lonold;
		double dist;
		double timeSize;
		double layPointPerformanceLoss;

		double bearing;
		double timeStep = this.init.checkDCTime * 1000.0;
		double vmgDist;
		double timeLeft;
		double calcStep = this.init.checkDCUpdateTime * 1000.0;
		boolean checktwa = false;
		int wpindex = 0;
		boolean offsetMatch = false;
		long[] DCsleepTime = new long[2];

		boolean twaCommand = false;
		boolean returnNow = false;

		double currentTwa;
		int direction = 1;

		currentTwa = Math.abs(boat.twa);

		// Check if start and finish tack / gybe

		if (!Geometry.isBetween(twaUp, twaDown, Math.abs(twa))) {

			// Picks whichever optimum is nearer the current absolute angle, e.g. current 50°, up
			// 42°, down 150° gives differences 8 and 100, so upwind and direction 1.
			newTWA = twaUp;
			boolean up = true;
			wpto.up = true;
			direction = 1;

			if (Math.abs(currentTwa - twaUp) > Math.abs(currentTwa - twaDown)) {
				up = false;
				wpto.up = false;
				direction = 0;
				newTWA = twaDown;
			}

			boat.cog = wpfrom.bearing;
			boat = setBoatData(BP, gv, boat);

			// The target's twaSign decides which side the first leg sails.
			newTWA = wpto.twaSign * newTWA;
			newBearing = utils.twa2Bearing(boat.twd, newTWA);

			// Only later legs pay a turn loss at their start; the route's first point already
			// carries its heading.
			if (!firstTime) {
				wplist = setPerformanceLoss(boat, newBearing, wplist, bw, PLAP);

				wpfrom = wplist.get(wplist.size() - 1);
			}

			boat.twa = newTWA;
			boat.cog = newBearing;
			boat.lat = wpfrom.lat;
			boat.lon = wpfrom.lon;
			boat.eff = wpfrom.performanceLoss;

			bearing = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon,
					wpto.lat, wpto.lon, true, Ellipsoid.Sphere));

			timeStep = this.init.checkDCTime * 1000.0;
			calcStep = this.init.checkDCUpdateTime * 1000.0;
			int counter = 0;

			// First leg: steps at the optimum angle until the remaining distance to the layline
			// fits in one step.
			while (!finished) {


				counter++;

				dist = distance.distFrom(boat.lat, boat.lon, wpto.lat, wpto.lon);

				// Distance still to sail on this heading before the optimum angle on the other
				// tack would lead to the target.
				vmgDist = getMaxVMGDist(dist, bearing, boat, wpto);

				// Remaining time in milliseconds: distance over speed converted with getKTS_TO_MS,
				// times 1000, e.g. 3600 at 2 per second gives 1 800 000.
				timeLeft = vmgDist / (boat.sog * distance.getKTS_TO_MS())
						* 1000.0;

				// A remainder within one step plus 60 s becomes the final, longer step instead of
				// leaving a tiny one, e.g. a 600 s step and 650 s left give one 650 s step.
				if (timeLeft < timeStep + 60000) {
					timeStep = timeLeft;

					finished = true;
				} else {
					timeStep = this.init.checkDCTime * 1000.0;
				}

				// A zero or negative distance means the layline is already reached, so no point is
				// added.
				if (timeLeft > 0) {
					twaCommand = true;
					wp = new waypoints();
					wp = convertDC2WP.getWPCoords(gf, BP, boat,
							boat.serverTimeStamp, timeStep, calcStep,
							boat.twa, twaCommand, window.dateLine,
							this.init.usePerformanceLoss, useVMG, bw);

					wp.writeWP = false;
					wp.wpType = wp.STARTBOARD_WP;
					wp.useMaxVMG = true;
					wp.usePL = wpto.usePL;
					wp.steerCC = false;
					wp.passed = false;
					// Waypoints reached on a negative previous wind angle get PORT_WP, all others
					// STARTBOARD_WP.
					if (wp.previousTWA < 0)
						wp.wpType = wp.PORT_WP;

					boat.serverTimeStamp = wp.arrivalTime;
					now.setTime((long) boat.serverTimeStamp);
					gv = gf.getGribValues(now, boat.lon, boat.lat);
					boat = setBoatData(BP, gv, boat);

					// Wind has changed at the new point, so the optimum angle is re-read and given
					// the sign of the current tack.
					newTWA = Math.toRadians(BP.getMaxVMG(boat.tws, direction));
					currentTwa = utils.sign(boat.twa) * newTWA;

					boat.twa = currentTwa;
					wp.twa = boat.twa;
					wp.twaSign = utils.sign(wp.twa);
					wplist.add(wp);

					boat.lat = wp.lat;
					boat.lon = wp.lon;
					boat.eff = wp.performanceLoss;

					// Band limits and the bearing to the target are refreshed at the new position
					// for the next estimate.
					twaUp = Math.toRadians(BP.getMaxVMG(boat.tws, 1));
					twaDown = Math
							.toRadians(BP.getMaxVMG(boat.tws, 0));

					bearing = Math.toRadians(distance.rhumBearing(boat.lat,
							boat.lon, wpto.lat, wpto.lon, true,
							Ellipsoid.Sphere));

					twa = utils.bearing2twa(boat.twd, bearing);
					
				} else {
					finished = true;
				}
			}

	} else {

		// Target is reachable inside the optimum band: the leg starts direct, with the turn loss
		// applied first on later legs.
		if (!firstTime) {
			boat.cog = wpfrom.bearing;
			boat = setBoatData(BP, gv, boat);

			newBearing = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon,
					wpto.lat, wpto.lon, true, Ellipsoid.Sphere));

			wplist = setPerformanceLoss(boat, newBearing, wplist, bw, PLAP);

			wpfrom = wplist.get(wplist.size() - 1);

		}

		// checktwa true makes genDirectWPList react when a step reports its wind angle as not
		// acceptable.
		wplist = genDirectWPList(init, gf, BP, wpfrom, wpto, wplist, true,
				false, useVMG, addIntermediateWaypoints, this.window);

		wpindex = wplist.size() - 1;

		// The last two points give the current course; the list always holds the caller's start
		// point plus at least one step.
		wp1 = wplist.get(wpindex - 1);
		wp = wplist.get(wpindex);

		boat.serverTimeStamp = wp.arrivalTime;

		now.setTime((long) boat.serverTimeStamp);

		boat.lat = wp.lat;
		boat.lon = wp.lon;
		boat.eff = wp.performanceLoss;

		gv = gf.getGribValues(now, boat.lon, boat.lat);
		boat.cog = Math.toRadians(distance.rhumBearing(wp1.lat, wp1.lon,
				wp.lat, wp.lon, true, Ellipsoid.Sphere));

		boat = setBoatData(BP, gv, boat);

		twaUp = Math.toRadians(BP.getMaxVMG(boat.tws, 1));
		twaDown = Math.toRadians(BP.getMaxVMG(boat.tws, 0));

		wp.writeWP = false;

		currentTwa = Math.abs(boat.twa);

		wp.twa = boat.twa;

		wplist.set(wpindex, wp);

		// The direct route reached the target itself, so no laylines are needed.
		if (wp.endWaypoint) {
			finished = true;
			wp.passed = false;
			wplist.set(wpindex, wp);
			return wplist;
		}

		// Same nearer-optimum choice as the first phase, made at the direct route's end.
		newTWA = twaUp;
		wpto.up = true;
		direction = 1;

		if (Math.abs(currentTwa - twaUp) > Math.abs(currentTwa - twaDown)) {
			wpto.up = false;
			direction = 0;
			newTWA = twaDown;
		}

		currentTwa = utils.sign(boat.twa) * newTWA;
		boat.twa = currentTwa;

	}

	// List size before the second leg: the entry just before this index is the turn point, and
	// everything from it onwards is second-leg steps.
	int wpOffsetIndex = wplist.size();

	timeStep = this.init.checkDCTime * 1000.0;
	
	boolean firstTimeThrough;

	// Efficiency restored onto the turn point each time it is moved back along an earlier leg.
	layPointPerformanceLoss = boat.eff;

	DCsleepTime[0] = (long) (this.init.recoveryTime * 1000.0);
	DCsleepTime[1] = 0;
	twaCommand = true;

	newTWA = Math.toRadians(BP.getMaxVMG(boat.tws, direction));
	currentTwa = -utils.sign(boat.twa) * newTWA;
	
	wpfrom = new waypoints();
	wpfrom = wplist.get(wplist.size() - 1);

	boat.cog = wpfrom.bearing;
	boat = setBoatData(BP, gv, boat);

	// The second leg uses the opposite sign to the target's twaSign, so it is on the other tack.
	newTWA = -wpto.twaSign * newTWA;
	newBearing = utils.twa2Bearing(boat.twd, newTWA);

	// The turn point is flagged as a gybe mark whose command angle is the mirror of the angle it
	// arrived on; a negative arrival angle makes it a port waypoint.
	wpfrom.wpType = wpfrom.STARTBOARD_WP;
	wpfrom.useMaxVMG = true;
	wpfrom.steerCC = false;
	wpfrom.gybeMark = true;
	wpfrom.gybeTWA = -wpfrom.previousTWA;
	if (wpfrom.previousTWA < 0)
		wpfrom.wpType = wpfrom.PORT_WP;

	wplist.set(wplist.size() - 1, wpfrom);

	// Offset to laylines

	int counter = 0;

	// Each pass restarts the second leg from the current turn point and ends either converged or
	// with the turn point moved.
	while (!offsetMatch) {


		counter++;
		wpfrom = wplist.get(wpOffsetIndex - 1);
		boat.lat = wpfrom.lat;
		boat.lon = wpfrom.lon;
		now.setTime(wpfrom.arrivalTime);
		gv = gf.getGribValues(now, boat.lon, boat.lat);
		// The boat is put back on the arrival angle at the turn point so setPerformanceLoss
		// charges the turn onto newBearing.
		boat.twa = wpfrom.previousTWA;
		boat.cog = utils.twa2Bearing(gv.twd, boat.twa);
		boat = setBoatData(BP, gv, boat);

		wplist = setPerformanceLoss(boat, newBearing, wplist, bw, PLAP);

		// After the loss is charged, the boat heads off on the new tack with the turn point's
		// efficiency.
		boat.twa = newTWA;
		boat.cog = newBearing;
		boat.eff = wpfrom.performanceLoss;

		finished = false;
		int i = 0;

		latold = boat.lat;
		lonold = boat.lon;

		p1 = new GlobalCoordinates(latold, lonold);
		p2 = new GlobalCoordinates(latold, lonold);
		p3 = new GlobalCoordinates(latold, lonold);
		p4 = new GlobalCoordinates(latold, lonold);

		firstTimeThrough = true;

		prevdist = 0.0;

		int offsetCounter = 0;

		// Runs until a break or return inside it ends the pass.
		while (i < i + 1) {
			i++;
			if (i > 1)
				firstTimeThrough = false;

			// The previous step passed abeam the target; its miss distance decides whether the
			// turn point must move.
			if (finished) {
				if (!returnNow) {
					// Rewind to find offset
					checktwa = true;

					// A miss larger than init.offSetDistance moves the turn point and restarts;
					// anything smaller ends the search.
					if (offsetDistance > init.offSetDistance) {

						counter++;

						if (returnNow)
							return wplist;

						wpListSize = wplist.size();

						wpOffset = wplist.get(wpOffsetIndex - 1);

						// Removes every second-leg step, always at the same index, so the turn
						// point becomes the list end.
						for (int j = wpOffsetIndex; j < wpListSize; j++) {
							wplist.remove(wpOffsetIndex);
						}

						// Fewer than two points leave no leg to slide the turn point along.
						if (wplist.size() < 2) {
							this.window
									.addOutputLine("makeVMGWaypoints : Unable to drive maxVMG to "
											+ wpto.name + ". Trying direct.");
							VMGError = true;
							return wplist;
						}

						// Move offset marker back
						wpOffset = wplist.get(wplist.size() - 1);

						// now find direction of leg to cross at right

						double perpBearingReverse = Math.toRadians(distance
								.rhumBearing(p3.getLatitude(), p3.getLongitude(),
										p4.getLatitude(), p4.getLongitude(),
										true, Ellipsoid.Sphere));

						// p3 is the target and p4 the foot of the perpendicular on the last step;
						// this line's two directions are compared with the leg into the turn
						// point. The turn point moves backwards along that leg when the leg points
						// closer to the reverse direction.
						double perpBearingForward = Math.toRadians(distance
								.rhumBearing(p4.getLatitude(), p4.getLongitude(),
										p3.getLatitude(), p3.getLongitude(),
										true, Ellipsoid.Sphere));

						waypoints wp2 = wplist.get(wpOffsetIndex - 1);
						wp1 = wplist.get(wpOffsetIndex - 2);

						double wpBearingForward = Math.toRadians(distance
								.rhumBearing(wp1.lat, wp1.lon, wp2.lat,
										wp2.lon, true, Ellipsoid.Sphere));
						double wpBearingReverse = Math.toRadians(distance
								.rhumBearing(wp2.lat, wp2.lon, wp1.lat,
										wp1.lon, true, Ellipsoid.Sphere));

						boolean forward = true;

						if ((utils.bearingDiffRadians(wpBearingForward,
								perpBearingForward)) > (utils
								.bearingDiffRadians(wpBearingForward,
										perpBearingReverse))) {
							forward = false;
						}

						boolean wpFound = false;

						// Move waypoints back up the legs if offset smaller than existing leg length
						if (!forward) {
							// A leg shorter than the offset is dropped and the offset reduced by
							// its length, e.g. offset 300 and leg 200 remove the turn point,
							// leaving 100 to place on the previous leg.
							while (!wpFound) {
								dist = distance.distFrom(wp1.lat, wp1.lon,
										wp2.lat, wp2.lon);
								if (dist < offsetDistance) {
									// With no leg before this one the turn point cannot move
									// back, so the caller falls back as above.
									if (wpOffsetIndex < 3) {
										this.window.addOutputLine("makeVMGWaypoints : Unable to drive maxVMG to "
												+ wpto.name + ". Trying direct.");
										VMGError = true;
										return wplist;
									}
									wp2 = wplist.get(wpOffsetIndex - 1);
									wplist.remove(wpOffsetIndex - 1);
									wpOffsetIndex--;
									wp2 = wplist.get(wpOffsetIndex - 1);
									// The new turn point takes the efficiency it had when reached.
									layPointPerformanceLoss = wp2.performanceLoss;
									wp1 = wplist.get(wpOffsetIndex - 2);
									offsetDistance -= dist;
									wpBearingForward = Math
											.toRadians(distance.rhumBearing(
													wp1.lat, wp1.lon, wp2.lat,
													wp2.lon, true,
													Ellipsoid.Sphere));
									wpBearingReverse = Math
											.toRadians(distance.rhumBearing(
													wp2.lat, wp2.lon, wp1.lat,
													wp1.lon, true,
													Ellipsoid.Sphere));
								} else {
									wpFound = true;
								}

							}
						}

						// force recalculation of cog
						boat.lat = wp2.lat;
						boat.lon = wp2.lon;
						wp2.performanceLoss = layPointPerformanceLoss;
						boat.eff = layPointPerformanceLoss;
						boat.serverTimeStamp = wp2.arrivalTime;
						now.setTime((long) boat.serverTimeStamp);
						gv = gf.getGribValues(now, boat.lon, boat.lat);
						// Speed is recomputed on the leg heading so the time shift matches how
						// fast the boat sails that leg.
						boat.cog = wpBearingForward;
						boat = setBoatData(BP, gv, boat);

						// New bearing of the offset.
						bearing = wpBearingReverse;

						// adjust time to offset waypoint

						timeLeft = -offsetDistance
								/ (boat.sog * distance
										.getKTS_TO_MS()) * 1000.0;

						// If backwards then change to forwards.
						if (forward) {
							bearing = wpBearingForward;
							timeLeft = -timeLeft;
						}

						// Moves the turn point by offsetDistance along the chosen direction and
						// shifts its time by that distance over speed, earlier when moving back,
						// e.g. 120 at 2 per second is 60 000 ms.
						GlobalCoordinates newPt = distance
								.geoFromDist(wp2.lat, wp2.lon,
										Math.toDegrees(bearing), offsetDistance,
										Ellipsoid.Sphere);

						// adjust arrival time to cross laylines at the right
						// place
						wp2.arrivalTime += (long) timeLeft;
						wp2.lat = newPt.getLatitude();
						wp2.lon = newPt.getLongitude();

						wp2.gybeMark = true;
						wp2.gybeTWA = -wp2.previousTWA;

						// After the removals the turn point is the last entry.
						wplist.set(wplist.size() - 1, wp2);

						latold = wp2.lat;
						lonold = wp2.lon;

						boat.lat = wp2.lat;
						boat.lon = wp2.lon;
						boat.eff = wp2.performanceLoss;
						boat.serverTimeStamp = wp2.arrivalTime;
						now.setTime((long) boat.serverTimeStamp);
						gv = gf.getGribValues(now, boat.lon, boat.lat);
						boat.cog = wpBearingForward;
						boat = setBoatData(BP, gv, boat);

						// The new heading for the next pass is worked out from the wind at the
						// moved turn point.
						newTWA = Math.toRadians(BP.getMaxVMG(boat.tws,
								direction));
						newTWA = -wpto.twaSign * newTWA;
						newBearing = utils.twa2Bearing(boat.twd, newTWA);

						// Leaves the inner loop so the outer loop restarts the second leg from the
						// moved point.
						break;

					} else {
						offsetMatch = true;
						finished = true;
						break;
					}

				} else
					return wplist;

			}

			finished = false;

			// Each step re-reads the optimum angle at the current wind speed while keeping the
			// tack's sign.
			newTWA = Math.toRadians(BP.getMaxVMG(boat.tws, direction));

			currentTwa = utils.sign(boat.twa) * newTWA;

			boat.twa = currentTwa;

			wp = convertDC2WP.getWPCoords(gf, BP, boat,
					boat.serverTimeStamp, timeStep, calcStep, boat.twa,
					twaCommand, window.dateLine, this.init.usePerformanceLoss,
					useVMG, bw);

			wp.wpType = wp.STARTBOARD_WP;
			wp.useMaxVMG = true;
			wp.steerCC = false;
			wp.passed = false;
			wp.usePL = wpto.usePL;

			if (wp.previousTWA < 0)
				wp.wpType = wp.PORT_WP;

			wp.twaSign = utils.sign(boat.twa);

			p1 = new GlobalCoordinates(latold, lonold);

			latold = wp.lat;
			lonold = wp.lon;

			p2 = new GlobalCoordinates(wp.lat, wp.lon);
			p3 = new GlobalCoordinates(wpto.lat, wpto.lon);

			// p4 is the point on the line through this step nearest the target; if it lies within
			// the step, the boat has drawn abeam of the target.
			p4 = utils.getPerpPoint(p1, p2, p3);

			boolean onSegment = utils.isOnSegment(p1, p2, p4);

			double WPdist = distance.distFrom(wpto.lat, wpto.lon, wp.lat,
					wp.lon);
			if (firstTimeThrough)
				prevdist = WPdist;

			if (onSegment) {
				// crosses wp.lat, wp.lon so make final wp projection and gybe.

				dist = distance.distFrom(p4.getLatitude(), p4.getLongitude(),
						wp.lat, wp.lon);

				// Trims the step back to that abeam point, subtracting the time to sail the extra
				// distance at the current speed.
				timeSize = dist
						/ (boat.sog * distance.getKTS_TO_MS())
						* 1000.0;

				wp.arrivalTime -= (long) (timeSize);
				wp.lat = p4.getLatitude();
				wp.lon = p4.getLongitude();

				finished = true;
			} else if (WPdist - prevdist > 0 & offsetCounter > 5) {
				// After more than five steps with the target getting further away, the layline is
				// given up.
				this.window.addOutputLine("makeVMGWaypoints : Unable to drive maxVMG to "
						+ wpto.name + ". Trying direct.");
				VMGError = true;
				return wplist;
			}

			offsetCounter++;
			// Miss distance between the target and the abeam point, compared against
			// init.offSetDistance on the next pass.
			offsetDistance = utils.perpDistance(p3, p4, Ellipsoid.Sphere);
			prevdist = WPdist;
			wplist.add(wp);

			boat.lat = wp.lat;
			boat.lon = wp.lon;
			boat.serverTimeStamp = wp.arrivalTime;
			boat.eff = wp.performanceLoss;
		}
	}

	this.window
			.addOutputLine("makeVMGWaypoint : Converged after " + counter
					+ " iterations");

	// Final wp then tack
	waypoints finalWP = wplist.get(wplist.size() - 1);
	// The last step is moved onto the target, and the point before it is given the wind angle, at
	// its own time and place, on the bearing to the target.
	wp1 = wplist.get(wplist.size() - 2);
	
	Date gribTime  = new Date(wp1.arrivalTime);
	
	finalWP.lat = wpto.lat;
	finalWP.lon = wpto.lon;

	finalBearing = Math.toRadians(distance.rhumBearing(wp1.lat, wp1.lon,
			wpto.lat, wpto.lon, true, Ellipsoid.Sphere));

	// Set twa of last mark to be twa on final bearing
	gv = gf.getGribValues(gribTime, wp1.lon, wp1.lat);
	
	wp1.twa = utils.bearing2twa(gv.twd, finalBearing);

	// The final point records that angle as the one it was reached on, and the previous point's
	// name is rebuilt to show it.
	finalWP.previousTWA = wp1.twa;
	wp1.name = this.dfs.format(gribTime) + " PL "
			+ String.format("%.3f", wp1.performanceLoss * 100.0)
			+ String.format(" TWA %.3f", Math.toDegrees(wp1.twa))
			+ String.format(" COG %.3f", Math.toDegrees(wp1.bearing));
	wplist.set(wplist.size() - 2, wp1);

	wplist.set(wplist.size() - 1, finalWP);

	return wplist;
	}

	/**
	 * Static so other classes can call it. It steps from wpfrom towards wpto in checkDCTime steps,
	 * re-aiming along a rhumb line each step. It stops when the remainder fits in one step plus 60
	 * s, or a step passes abeam the target, and puts the final point on the target. With checktwa,
	 * a step flagged twaNotOK switches to sailing at the optimum angle until the boat passes abeam
	 * or the bearing comes back inside the band. Points are appended to wplist, which is returned.
	 */
	public static ArrayList<waypoints> genDirectWPList(Initialise init,
			GribFactory gf, BoatPolar BP, waypoints wpfrom, waypoints wpto,
			ArrayList<waypoints> wplist, boolean checktwa, boolean writeWP,
			boolean useVMG, boolean addIntermediateWaypoints, Gui window)
			throws GribDateException, InterpolationException,
			InterruptedException {

		double newTWA = 0.0;
		currentBoatInfo boat;
		GribValues gv;
		double timeStep;
		waypoints wp = new waypoints();
		Date now;

		double dist;
		double latold;
		double lonold;
		double timeSize;

		GlobalCoordinates p1;
		GlobalCoordinates p2;
		GlobalCoordinates p3;
		GlobalCoordinates p4;

		double timeLeft = 0.0;
		double cog;
		double twa = 0.0;
		double calcStep;

		double twaUp;
		double twaDown;

		boolean twaCommand = false;
		boolean finished;
		boolean endWaypoint;
		boolean twaOK;

		// Both values are in milliseconds: the step length and the calculation increment inside
		// each step.
		timeStep = init.checkDCTime * 1000.0;
		calcStep = init.checkDCUpdateTime * 1000.0;

		twaCommand = false;

		boat = new currentBoatInfo(init.username);

		FileWriter fw = null;
		BufferedWriter bw = null;
		if (writeData) {
			try {
				fw = new FileWriter("wpcheck.csv");
			} catch (IOException e) {
				e.printStackTrace();
			}
			bw = new BufferedWriter(fw);
		}

		boat.lat = wpfrom.lat;
		boat.lon = wpfrom.lon;
		boat.eff = wpfrom.performanceLoss;

		boat.serverTimeStamp = wpfrom.arrivalTime;

		gv = new GribValues();
		now = new Date();
		now.setTime((long) boat.serverTimeStamp);

		boat.cog = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon,
				wpto.lat, wpto.lon, true, Ellipsoid.Sphere));
		gv = gf.getGribValues(now, boat.lon, boat.lat);
		boat = setBoatData(BP, gv, boat);

		twaUp = 0.0;
		twaDown = 0.0;

		twaUp = Math.toRadians(BP.getMaxVMG(boat.tws, 1));
		twaDown = Math.toRadians(BP.getMaxVMG(boat.tws, 0));

		wp = new waypoints();
		finished = false;
		endWaypoint = false;
		twaOK = true;

		do {
			finished = false;
			endWaypoint = false;
			do {
				twaCommand = false;
				boat.cog = Math.toRadians(distance.rhumBearing(boat.lat,
						boat.lon, wpto.lat, wpto.lon, true, Ellipsoid.Sphere));
				dist = distance.distFrom(boat.lat, boat.lon, wpto.lat, wpto.lon);

				// A speed of -1.0 stops the route and returns what has been built so far.
				if (boat.sog == -1.0) {
					return wplist;
				}

				latold = boat.lat;
				lonold = boat.lon;

				timeLeft = dist / (boat.sog * distance.getKTS_TO_MS()) * 1000.0;

				// Without intermediate points the whole distance is sailed in one call and that
				// point is the end.
				if (addIntermediateWaypoints) {
					if (timeLeft < timeStep + 60000) {
						timeStep = timeLeft;
						endWaypoint = true;

					} else {
						timeStep = init.checkDCTime * 1000.0;
					}
				} else {
					endWaypoint = true;
				}

				wp = new waypoints();

				if (addIntermediateWaypoints) {

					wp = convertDC2WP.getWPCoords(gf, BP, boat,
							boat.serverTimeStamp, timeStep, calcStep,
							boat.cog, twaCommand, window.dateLine,
							init.usePerformanceLoss, useVMG, bw);

				} else {

					wp = convertDC2WP.getWPCoordsDistance(gf, BP, boat, dist,
							true, boat.serverTimeStamp, timeStep,
							calcStep, boat.cog, twaCommand, window.dateLine,
							init.usePerformanceLoss, useVMG, bw);
				}

				p1 = new GlobalCoordinates(latold, lonold);

				latold = wp.lat;
				lonold = wp.lon;

				p2 = new GlobalCoordinates(wp.lat, wp.lon);

				p3 = new GlobalCoordinates(wpto.lat, wpto.lon);

				// Ends the leg when the step's line passes abeam the target within the step.
				p4 = utils.getPerpPoint(p1, p2, p3);

				boolean onSegment = utils.isOnSegment(p1, p2, p4);

				if (onSegment) {
					endWaypoint = true;
				}

				// Intermediate points are flagged passed, so the route's pruning drops them; only
				// the end point, moved onto the target and marked written, survives.
				wp.writeWP = writeWP;
				wp.useMaxVMG = true;
				wp.steerCC = steerCC;
				wp.passed = true;
				wp.usePL = wpto.usePL;
				boat.eff = wp.performanceLoss;
				wp.wpType = wp.WP;
				wp.twa = boat.twa;
				wp.endWaypoint = endWaypoint;

				if (endWaypoint) {
					wp.lon = wpto.lon;
					wp.lat = wpto.lat;
					wp.writeWP = true;
					wp.passed = false;
				}

				wplist.add(wp);

				boat.lat = wp.lat;
				boat.lon = wp.lon;
				boat.serverTimeStamp = wp.arrivalTime;
				now.setTime((long) boat.serverTimeStamp);
				gv = gf.getGribValues(now, boat.lon, boat.lat);
				boat = setBoatData(BP, gv, boat);

				twaUp = Math.toRadians(BP.getMaxVMG(boat.tws, 1));
				twaDown = Math.toRadians(BP.getMaxVMG(boat.tws, 0));
				// Without checktwa, twaOK stays true and only reaching the end stops the direct
				// steps.
				if (checktwa) {
					if (!wp.twaNotOK)
						twaOK = true;
					else
						twaOK = false;

				}
			} while (twaOK & !endWaypoint);

			// Reaching the end point returns at once, leaving the optional debug file open.
			if (endWaypoint) {
				return wplist;
			}

			latold = boat.lat;
			lonold = boat.lon;

			int wpSize = wplist.size();

			double currentTwa = Math.abs(boat.twa);

			p1 = new GlobalCoordinates(latold, lonold);
			p2 = new GlobalCoordinates(latold, lonold);
			p3 = new GlobalCoordinates(latold, lonold);
			p4 = new GlobalCoordinates(latold, lonold);

			boolean up = true;
			int direction = 1;

			newTWA = twaUp;
			wpto.up = true;

			// The wind angle was rejected, so the boat sails the nearer optimum angle, upwind on
			// ties, keeping its tack.
			if (Math.abs(currentTwa - twaUp) > Math.abs(currentTwa - twaDown)) {
				up = false;
				wpto.up = false;
				direction = 0;
				newTWA = twaDown;
			}

			timeStep = init.checkDCTime * 1000.0;
			calcStep = init.checkDCUpdateTime * 1000.0;

			boolean onSegment = false;
			twaCommand = true;

			do {

				newTWA = Math.toRadians(BP.getMaxVMG(boat.tws, direction));
				currentTwa = utils.sign(boat.twa) * newTWA;
				boat.twa = currentTwa;

				wp = new waypoints();

				wp = convertDC2WP.getWPCoords(gf, BP, boat,
						boat.serverTimeStamp, timeStep, calcStep,
						boat.twa, twaCommand, window.dateLine,
						init.usePerformanceLoss, useVMG, bw);

				wp.wpType = wp.STARTBOARD_WP;
				wp.useMaxVMG = true;
				wp.steerCC = false;
				wp.passed = true;
				wp.usePL = wpto.usePL;
				if (wp.previousTWA < 0)
					wp.wpType = wp.PORT_WP;

				wp.twaSign = utils.sign(boat.twa);

				p1 = new GlobalCoordinates(latold, lonold);

				latold = wp.lat;
				lonold = wp.lon;
				p2 = new GlobalCoordinates(wp.lat, wp.lon);
				p3 = new GlobalCoordinates(wpto.lat, wpto.lon);
				p4 = utils.getPerpPoint(p1, p2, p3);
				onSegment = utils.isOnSegment(p1, p2, p4);

				// Passed abeam the target: the step is trimmed to the abeam point and the whole
				// leg ends.
				if (onSegment) {
					// crosses wp.lat, wp.lon so make final wp projection and
					// gybe.

					dist = distance.distFrom(p4.getLatitude(), p4.getLongitude(),
							wp.lat, wp.lon);

					timeSize = dist
							/ (boat.sog * distance.getKTS_TO_MS())
							* 1000.0;

					wp.arrivalTime -= (long) (timeSize);
					wp.lat = p4.getLatitude();
					wp.lon = p4.getLongitude();
					finished = true;
					wplist.add(wp);
				} else {
					twaUp = Math.toRadians(BP.getMaxVMG(boat.tws, 1));
					twaDown = Math.toRadians(BP.getMaxVMG(boat.tws,
							0));

					cog = Math.toRadians(distance.rhumBearing(boat.lat, boat.lon,
							wpto.lat, wpto.lon, true, Ellipsoid.Sphere));
					twa = utils.bearing2twa(boat.twd, cog);

					// Once the bearing to the target is inside the band again, onSegment is set
					// only to leave this loop, and the outer loop resumes direct steps.
					if (Geometry.isBetween(twaUp, twaDown, Math.abs(twa))) {
						onSegment = true;
						boat.cog = cog;
						boat.twa = twa;
						wp.steerCC = steerCC;
					}

					wp.bearing = boat.cog;
					wplist.add(wp);
					boat.lat = wp.lat;
					boat.lon = wp.lon;
					boat.serverTimeStamp = wp.arrivalTime;
					boat.eff = wp.performanceLoss;
				}
			} while (!onSegment);

		} while (!finished);
		// File is closed only when the legs end through the max-VMG branch.
		if (writeData) {
			try {
				bw.flush();
				bw.close();
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return wplist;
	}

	/**
	 * Loads wind direction and speed from the grib values and derives the wind angle from the
	 * boat's current cog, so callers must set cog first. Speed is interpolated from the polar at
	 * the absolute angle in degrees. It returns the same boat object.
	 */
	public static currentBoatInfo setBoatData(BoatPolar BP, GribValues gv,
			currentBoatInfo boat) throws InterpolationException {

		boat.twd = gv.twd;
		boat.tws = gv.tws;
		boat.twa = utils.bearing2twa(boat.twd, boat.cog);
		
		boat.sog = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD,
				Math.toDegrees(Math.abs(boat.twa)), gv.tws);
		
		return boat;
	}

	/**
	 * Thrown by getHoppingCourse when the two hop legs do not intersect; callers then fall back to
	 * a direct route.
	 */
	public class NoIntersectionException extends Exception {
	}

	/**
	 * Law of sines in the triangle of boat, target and the tack point: side c =
	 * dist·sin(C)/sin(A). E.g. optimum 45°, |twa| 45° gives A 90°; with B 30°, C is 60°, so dist
	 * 1000 gives about 866.
	 */
	private double getMaxVMGDist(double dist, double bearing,
			currentBoatInfo boat, waypoints wp) throws InterpolationException {
		// Calculate the distance to travel in current direction to hit required
		// course at the max VMG (wd,ws) will still be valid at that point

		double A;
		double B;
		double C;
		int up;
		if (wp.up) { up = 1; } else { up = 0;}
		double maxTWA = Math.toRadians(BP.getMaxVMG(boat.tws, up));

		// angle between required course and current course
		B = Math.abs(utils.bearingDiffRadians(boat.cog, bearing));

		// When the two angles sum over π, A becomes their sum minus π, e.g. 150° and 150° give
		// 120°.
		if (maxTWA + Math.abs(boat.twa) > Math.PI) {
			A = Math.PI
					- ((Math.PI - maxTWA) + (Math.PI - Math.abs(boat.twa)));
		}

		else {
			A = Math.PI - (maxTWA + Math.abs(boat.twa)); // Angle between
															// current course
															// wd and max VMG
															// path
		}

		C = Math.PI - (B + A);

		double c = dist * Math.sin(C) / Math.sin(A);

		return c;
	}

	/**
	 * A sign change (tack or gybe) costs the polar target speed at the new angle over 200, e.g.
	 * speed 10 gives 0.05. A turn on the same side costs the angle change in degrees over 25,
	 * taken as radians, e.g. 50° gives 2·π/180, about 0.035.
	 */
	private double getPerformanceLoss(double boatTWA, double newTWA, double tws)
			throws InterpolationException {

		double performanceLoss;

		if (!(utils.sign(boatTWA) == utils.sign(newTWA))) {
			double targetBoatSpeed = utils.Interpolate(BP.twa, BP.tws_ms,
					BP.sPD, Math.toDegrees(Math.abs(newTWA)), tws);
			performanceLoss = targetBoatSpeed / 200.0;
		} else {
			performanceLoss = Math.PI / 180.0
					* (Math.toDegrees(Math.abs(boatTWA - newTWA)) / 25.0);
		}

		return performanceLoss;
	}

	/**
	 * Signs the upwind and downwind optimum angles with wp.twaSign. The waypoint is steered direct
	 * (useMaxVMG false) only when the absolute wind angle on the bearing lies strictly between
	 * them. wp.up is set by the nearer optimum, with ties going upwind. For a maxVMG waypoint, the
	 * returned bearing is replaced by that optimum's bearing; otherwise the input bearing is
	 * returned.
	 */
	private double setMaxVMG(double bearing, currentBoatInfo boat, waypoints wp)
			throws InterpolationException {

		// Determine the large of the two laylines to the wd/ws at the waypoint
		// and set wp.useMaxVMG true if needed then choose between the max twa

		double twaMaxUp = wp.twaSign
				* Math.toRadians(BP.getMaxVMG(boat.tws, 1));
		double twaMaxDown = wp.twaSign
				* Math.toRadians(BP.getMaxVMG(boat.tws, 0));
		double bearingUp = utils.twa2Bearing(boat.twd, twaMaxUp);
		double bearingDown = utils.twa2Bearing(boat.twd, twaMaxDown);

		double currentTWA = utils.bearing2twa(boat.twd, bearing);

		wp.useMaxVMG = true;
		wp.steerCC = false;

		if (Math.abs(currentTWA) > Math.abs(twaMaxUp)
				& Math.abs(currentTWA) < Math.abs(twaMaxDown)) {
			wp.useMaxVMG = false;
			wp.steerCC = steerCC;
		}

		if (Math.abs((Math.abs(currentTWA) - Math.abs(twaMaxUp))) > Math
				.abs((Math.abs(currentTWA) - Math.abs(twaMaxDown)))) {
			if (wp.maxVMG) {
				bearing = bearingDown;
			}
			wp.up = false;
		} else {
			if (wp.maxVMG) {
				bearing = bearingUp;
			}
			wp.up = true;
		} // choose the lowest twa

		return bearing;
	}

	/**
	 * With performance loss off the list is returned unchanged. Otherwise, a two-command result
	 * from the performance loss helper steers an intermediate course for recoveryTime and adds a
	 * waypoint there, charging a loss at each turn. Any other count charges a single loss at the
	 * last waypoint. Losses multiply boat.eff by 1 minus the loss only while eff is at least 0.93,
	 * e.g. 0.98 and 0.05 give 0.931; 0.92 stays.
	 */
	private ArrayList<waypoints> setPerformanceLoss(currentBoatInfo boat,
			double newBearing, ArrayList<waypoints> wplist, BufferedWriter bw, boolean PLAP)
			throws GribDateException, InterpolationException,
			InterruptedException {

		double perfLoss;
		double recovery;
		String command[] = new String[10];
		double value[] = new double[10];
		double delay[] = new double[10];

		long DCsleepTime[] = new long[10];
		DCsleepTime[0] = (long) (init.recoveryTime * 1000.0);
		DCsleepTime[1] = 0L;
		int numCommands = 1;
		double targetBoatSpeed;
		boolean twaCommand = true;

		waypoints wp2;
		waypoints wp = new waypoints();

		double oldTWA;
		// The list size, so wpindex - 1 is always the last waypoint, which this method edits in
		// place.
		int wpindex = wplist.size();

		wp2 = new waypoints();
		wp = new waypoints();
		wp2 = wplist.get(wplist.size() - 1);
		wp.wpType = wp.WP;

		Date now = new Date();
		double newTWA = utils.bearing2twa(boat.twd, newBearing);

		double timeStep = init.checkDCTime * 1000.0;
		double calcStep = init.checkDCUpdateTime * 1000.0;

		if (init.usePerformanceLoss) {

			PLCommands PL = new PLCommands(10);

			PL.numCommands = 0;

			// When the last waypoint does not use performance loss, no commands are requested, and
			// the single-turn branch below applies.
			if (wp2.usePL)
				PL = performanceLoss.getPL(boat, newBearing,
						false, false, false,PLAP);

			numCommands = PL.numCommands;

			for (int i = 0; i < numCommands; i++) {
				command[i] = PL.command[i];
				value[i] = PL.value[i];
				delay[i] = PL.delay[i];
			}

			oldTWA = boat.twa;

			if (numCommands == 2) {

				// First command sets the intermediate course in cc or twa mode
				if (command[0].matches("cc")) {
					twaCommand = false;
					wp2.twa = utils.bearing2twa(boat.twd, value[0]);
					boat.twa = wp2.twa;
					boat.cog = value[0];
				} else {
					wp2.twa = value[0];
					boat.twa = value[0];
					boat.cog = utils.twa2Bearing(boat.twd, boat.twa);
				}

				wp2.bearing = boat.cog;
				perfLoss = getPerformanceLoss(oldTWA, boat.twa, boat.tws);
				targetBoatSpeed = utils.Interpolate(BP.twa, BP.tws_ms,
						BP.sPD, Math.toDegrees(Math.abs(boat.twa)), boat.tws);
				recovery = 1.0;
				if (targetBoatSpeed > 0.1) {
					recovery = utils
							.Recovery(calcStep, boat.eff, targetBoatSpeed);
				}

				// Recovery is added only for a target speed above 0.1 and is capped at full
				// efficiency before the turn loss is charged.
				boat.eff = Math.min(1.0, boat.eff + recovery);

				if (boat.eff >= 0.93) {
					boat.eff = boat.eff * (1.0 - perfLoss);
				}

				wp2.performanceLoss = boat.eff;
				now.setTime(wp2.arrivalTime);

				wp2.useMaxVMG = true;
				wp2.steerCC = false;
				wp2.name = " " + this.dfs.format(now) + " PL "
						+ String.format("%.3f", boat.eff * 100)
						+ String.format(" TWA %.3f", Math.toDegrees(wp2.twa))
						+ String.format(" COG %.3f",
								Math.toDegrees(wp2.bearing));

				wplist.set(wpindex - 1, wp2);

				// Sails the first command's value for the recovery time, e.g. recoveryTime 30
				// gives a 30 000 ms step, to place the intermediate waypoint.
				wp = convertDC2WP.getWPCoords(gf, BP, boat, wp2.arrivalTime,
						DCsleepTime[0], calcStep, value[0], twaCommand,
						window.dateLine, this.init.usePerformanceLoss, true, bw);

				wp.useMaxVMG = false;
				wp.steerCC = steerCC;
				wp.usePL = wp2.usePL;
				boat.eff = wp.performanceLoss;

				// The second turn, from the intermediate angle to the final one, is charged at the
				// new point.
				perfLoss = getPerformanceLoss(boat.twa, newTWA, boat.tws);

				if (boat.eff >= 0.93) {
					boat.eff = boat.eff * (1.0 - perfLoss);
				}

				wp.performanceLoss = boat.eff;
				wp.writeWP = false;

				wp.twa = newTWA;

				now.setTime(wp.arrivalTime);

				wp.name = this.dfs.format(now) + " PL "
						+ String.format("%.3f", boat.eff * 100)
						+ String.format(" TWA %.3f", Math.toDegrees(wp.twa))
						+ String.format(" COG %.3f",
								Math.toDegrees(wp.bearing));

				wplist.add(wp);

			} else {

				// Single course change: apply the loss at the current waypoint
				perfLoss = getPerformanceLoss(boat.twa, newTWA, boat.tws);

				if (boat.eff >= 0.93) {
					boat.eff = boat.eff * (1.0 - perfLoss);
				}

				wp2.performanceLoss = boat.eff;

				wp2.useMaxVMG = true;
				wp2.steerCC = steerCC;
				now.setTime(wp2.arrivalTime);

				wp2.twa = newTWA;

				wp2.name = " " + this.dfs.format(now) + " PL "
						+ String.format("%.3f", boat.eff * 100)
						+ String.format(" TWA %.3f", Math.toDegrees(wp2.twa))
						+ String.format(" COG %.3f",
								Math.toDegrees(wp2.bearing));

				wplist.set(wpindex - 1, wp2);

			}
		} else {
			return wplist;
		}

		return wplist;

	}

	/**
	 * Sets each waypoint's id to its position, starting at 0, and returns the same list.
	 */
	public ArrayList<waypoints> setWaypointID(ArrayList<waypoints> wplist) {
		waypoints wp;

		for (int i = 0; i < wplist.size(); i++) {
			wp = wplist.get(i);
			wp.id = i;
			wplist.set(i, wp);

		}

		return wplist;
	}

	/**
	 * Sets the waypoint's command to "twa" with its wind angle, or to "cc" with its bearing when
	 * steerCC is set.
	 */
	private static waypoints setDCValueA(waypoints prevWP) {

		prevWP.DCCommand = "twa";
		prevWP.DCValue = prevWP.twa;

		if (prevWP.steerCC) {
			prevWP.DCCommand = "cc";
			prevWP.DCValue = prevWP.bearing;
		}

		return prevWP;

	}

	private double checkDateLine(double lon) {
		// return corrected lon if no dateline
		double lonD = lon;

		// With the date line flag set, negative longitudes move to 0..360, e.g. -170 becomes 190;
		// others pass through.
		if (lon < 0 & dateLine) {
			lonD = lon + 360.0;
		}

		return lonD;
	}

	/**
	 * Writes "name,CP,lat,lon" with six decimals to the output window.
	 */
	private void printWP(waypoints wp) {

		this.window
				.addOutputLine(wp.name + String.format(",CP,%.6f", wp.lat)
						+ String.format(",%.6f", wp.lon));

	}

}
