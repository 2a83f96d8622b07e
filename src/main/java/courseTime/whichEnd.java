/*
 * Finds the finish-line point reached soonest from a given waypoint. It builds a direct route to
 * each candidate point, recording each route's duration and final bearing. It prints every
 * candidate to the GUI output, repeats the best row below them, and returns the winning route with
 * each waypoint typed as a finish.
 */
package courseTime;

import autoPilot.BoatPolar;
import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.distance;
import autoPilot.serverTime;
import autoPilot.utils;
import autoPilot.waypoints;

import grib.GribFactory;

import java.util.ArrayList;

import org.gavaghan.geodesy.Ellipsoid;

public class whichEnd {

	/**
	 * Candidates lie every 10 along the line from the second-last to the last course waypoint. For
	 * a line of length 35, points at 10, 20 and 30 are tried; a line shorter than 10 gives its far
	 * end alone. The route to the best one is returned with every waypoint marked as a finish.
	 */
	public static ArrayList<waypoints> Finish(Initialise init, GribFactory gf, BoatPolar BP, serverTime st, waypoints wpfrom, boolean addWPFrom, Gui window) 
	throws GribFactory.GribDateException, utils.InterpolationException, InterruptedException {
		int wpCnt= st.courseWPlist.size();
		boolean addIntermediateWaypoints=true;
		// Reading the third-last entry throws if the course has fewer than three waypoints.
		waypoints finishM = st.courseWPlist.get(wpCnt-3);
		waypoints finishA = st.courseWPlist.get(wpCnt-2);
		waypoints finishB = st.courseWPlist.get(wpCnt-1);
		// Distances and positions along the line are computed on a sphere.
		Ellipsoid reference = Ellipsoid.Sphere;
		double lengthOfLine=distance.distFromGeo(finishA.lat, finishA.lon, finishB.lat, finishB.lon, reference);
		double finishBearing=distance.rhumBearing(finishA.lat, finishA.lon, finishB.lat, finishB.lon);
		double step = 10.0;
		int numPoints=Math.max((int) (lengthOfLine/step)+1, 2);
		ArrayList<finish> finishes = new ArrayList<finish>(); 
		int index=1;
		// Starting at Long.MAX_VALUE lets the first candidate become the best; index holds its
		// list position i-1.
		long arrivalTime=Long.MAX_VALUE;
		waypoints wp = new waypoints();
		String finalMName="";
		for (int i=1; i<numPoints; i++){
			finish fin = new finish();
			
			fin.wplist = new ArrayList<waypoints>();
			// When requested, wpfrom heads each candidate's route.
			if(addWPFrom) fin.wplist.add(wpfrom);
			waypoints wpto=distance.geoFromDistWaypoints(finishA.lat, finishA.lon, finishBearing, Math.min(i*step, lengthOfLine), reference); 
			wpto.name=String.format(" Finish %02d ", i);
			fin.wplist = makeVMGWaypoints.genDirectWPList(init, gf, BP, wpfrom, wpto, fin.wplist, false, true, true, addIntermediateWaypoints,window);
			finishes.add(fin);
			// The route's final waypoint is renamed with a three-digit number, e.g. " Finish 003
			// ".
			wp=fin.wplist.get(fin.wplist.size()-1);
			wp.name=String.format(" Finish %03d ", i);
			fin.wplist.set(fin.wplist.size()-1, wp);
			// Duration is measured from wpfrom's arrival time.
			fin.duration=wp.arrivalTime-wpfrom.arrivalTime;
			fin.bearing=wp.bearing;
			fin.name=wp.name;
			// The comparison is strict, so on equal arrivals the candidate nearest finishA is
			// kept.
			if (wp.arrivalTime < arrivalTime){
				arrivalTime = wp.arrivalTime;
				index=i-1;
				finalMName=wp.name;
			}
		}
		window.addOutputLine("| Waypoint   |    DURATION   |   BEARING  |");
		window.addOutputLine("|============|===============|============|");
		for (int i=0; i<finishes.size();i++){
			finish fin = finishes.get(i);
			// Bearings are held in radians and printed in degrees.
			window.addOutputLine("|"+fin.name+"|"+utils.millisectoDays(fin.duration)+"|"+String.format("%12.4f",Math.toDegrees(fin.bearing))+"|");
		}
		window.addOutputLine("|============|===============|============|");
		finish fin = finishes.get(index);
		window.addOutputLine("|"+fin.name+"|"+utils.millisectoDays(fin.duration)+"|"+String.format("%12.4f",Math.toDegrees(fin.bearing))+"|");
		window.addOutputLine("|============|===============|============|\n\r");
		ArrayList<waypoints> finF = new ArrayList<waypoints>();
		// The new list holds the same waypoint objects, so setting their type also changes the
		// routes in finishes.
		finF.addAll(finishes.get(index).wplist);
		// now set waypoint types to finish
		for (int i=0; i < finF.size(); i++){
			wp=finF.get(i);
			// Every waypoint is marked, including wpfrom when it was added.
			wp.wpType=2; // finish
			finF.set(i, wp);
		}
		return finF;
	}

}
