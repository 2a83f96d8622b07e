/*
 * Runs the route builder repeatedly at start times spaced by a GUI-set number of minutes, prints a
 * row per run and reports the fastest. It copies init's start time, start position and flags into
 * a scratch Initialise, then overrides them: start at the first course waypoint, GUI data on, race
 * start off. The route builder shares init and is built with it, and the loop advances
 * init.startTime after each run. At the end the saved values are put back and written.
 */
package courseTime;

import autoPilot.BoatPolar;
import autoPilot.Gui;
import autoPilot.Initialise;
import autoPilot.serverTime;
import autoPilot.utils;
import autoPilot.waypoints;

import grib.GribFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;

public class TimedRaceCheck {

	Initialise			init;
	serverTime			st;
	GribFactory 		gf;
	Document        	raceInfo;
	BoatPolar			BP;
	Gui					 		 window;
	ArrayList<waypoints> wplistIn;
	makeVMGWaypoints	 		MVg;

	/**
	 * df parses the GUI start time and formats full dates. dfwp formats end dates without the
	 * year.
	 */
	SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	SimpleDateFormat dfwp = new SimpleDateFormat("MM/dd HH:mm:ss");
	SimpleDateFormat dfs = new SimpleDateFormat("HH:mm:ss");

	public ArrayList<waypoints> wpListIn;
	public ArrayList<waypoints> APWaypointList;

	private boolean PLAP;

	public TimedRaceCheck(Initialise init, GribFactory gf, BoatPolar bP,serverTime st,ArrayList<waypoints> wpListIn,Gui window){
		this.init=init;
		BP=bP;
		this.window=window;
		this.gf=gf;
		this.wpListIn=wpListIn;
		this.st=st;
		this.raceInfo=st.raceInfo;
	}

	/**
	 * Returns the fastest run. It returns a result with hasResult false when the start date does
	 * not parse, the user declines the current time, or no run produced a route.
	 */
	public Results runTimedRace(boolean useVMG){
		
		// init2 only holds the caller's settings so they can be restored once the runs finish.
		Initialise init2 = new Initialise();
		init.startTime=window.startTime1.getText();
		init2.startTime=init.startTime;
		init2.DCstartPos=init.DCstartPos;
		init2.useGuiData=init.useGuiData;
		window.startTime.setText(init.startTime);
		// parseInt throws NumberFormatException on a non-numeric field, and it is not caught here.
		init.TRIncrement=Integer.parseInt(window.TRIncrement.getText());
		init.numTRIncrements=Integer.parseInt(window.numTRIncrements.getText());
		init2.useGuiData=init.useGuiData;
		init.useGuiData=true;
		init2.useRaceStart=init.useRaceStart;
		init.useRaceStart=false;

		waypoints startWP;
		startWP = st.courseWPlist.get(0);

		// Locale.ROOT keeps '.' as the decimal mark, giving text such as "12.345678,-3.500000"
		// from the first course waypoint.
		init.DCstartPos=String.format(Locale.ROOT, "%.6f,",startWP.lat)+ String.format(Locale.ROOT, "%.6f",startWP.lon);
		Results r = new Results();
		r.hasResult=true;

		Date  currentDate=Calendar.getInstance().getTime();
		Date now = new Date();
		long startTime;
		long currentTime;

		try {
			now=df.parse(init.startTime);
		} catch (ParseException e) {
			JOptionPane.showMessageDialog(window, "Could not parse start date "+init.startTime,"Timed Race Error",JOptionPane.ERROR_MESSAGE);
			window.addTRLine("Could not parse start date "+init.startTime,true);
			r.hasResult=false;
			return r;
		}		
			
		startTime=now.getTime();
		currentTime=currentDate.getTime();
		// A start in the past can be replaced by the current time; declining ends the check with
		// no result.
		if (startTime<currentTime){
			int i = JOptionPane.showConfirmDialog(window, "Start time "+init.startTime+" has passed. Use "+df.format(currentDate)+" instead?","Timed Race",JOptionPane.YES_NO_OPTION);
			if (i==JOptionPane.NO_OPTION){
				r.hasResult=false;
				return r;
			}
			init.startTime=df.format(currentDate);
			init2.startTime=init.startTime;
			startTime=currentTime;
			now.setTime(currentTime);
		}

		MVg = new makeVMGWaypoints(init,wpListIn,gf, BP,st,window);

		ArrayList<Results> resList=new ArrayList<Results>();

		int minIndex=0;
		long minValue=0;
		window.TRrowCount=0;
		window.addTRLine     ("| RUN |     START DATE      |   END DATE     |    DURATION     |\n",false);
		window.addTRLine("|=====|=====================|================|=================|",true);

		int i = 0;
		try{
		// With zero increments the loop never runs and "No routes created" is reported.
		for (i=0; i<init.numTRIncrements;i++){
			r= new Results();
			r.wplist=MVg.makeRouteFromWaypoints(useVMG,true,PLAP);
			r.hasResult=true;
			// A run ends at the arrival time of its route's last waypoint.
			waypoints last = r.wplist.get(r.wplist.size()-1);
			r.startDate=now.getTime();
			r.endDate=last.arrivalTime;
			r.ElapsedTime=(r.endDate-r.startDate);
			// The comparison is strict, so on equal durations the earliest run stays the minimum.
			if (i==0){
				minIndex=0;
				minValue=r.ElapsedTime;
			}else{
				if (r.ElapsedTime<minValue){
					minIndex=i;
					minValue=r.ElapsedTime;
				}
			}
			r.ElapsedTimeS=utils.millisectoDays(r.ElapsedTime);
			now.setTime(r.startDate);
			r.startDateS=df.format(now);
			now.setTime(r.endDate);
			r.endDateS=dfwp.format(now);
			resList.add(r);
			// Each start is computed from the base start time rather than the previous one. With a
			// start of 12:00:00 and an increment of 30, runs start at 12:00, 12:30, 13:00 and so
			// on. The 1000L makes the final product a long.
			now.setTime(startTime + (i+1) * init.TRIncrement * 60 * 1000L);
			init.startTime=df.format(now);
			
			window.addTRLine     ("| "+String.format("%03d",i)+" | "+r.startDateS+" | "+r.endDateS+" | "+r.ElapsedTimeS+" |",true);
		}
		}catch (utils.InterpolationException e){
			window.addTRLine ("Run "+i+" interpolation error. Check waypoint file and start position applicable to this race",true);
		}
		if (resList.size()>0){
			// Runs are added in loop order, so minIndex is also the result's position in resList.
			r = resList.get(minIndex);
			window.addTRLine("|                                                              |",true);
			window.addTRLine("|************************ MINIMUM RUN *************************|",true);
			window.addTRLine("|     |                     |                |                 |",true);
			window.addTRLine     ("| "+String.format("%3d",minIndex)+" | "+r.startDateS+" | "+r.endDateS+" | "+r.ElapsedTimeS+" |",true);
			window.addTRLine     ("|     |                     |                |                 |",true);
			window.addTRLine("|=====|=====================|================|=================|",true);
		}else{
			window.addTRLine("No routes created",true);
			r.hasResult=false;
		}
		if (r.hasResult){
			init.bestTRStartTime=df.format(r.startDate);
			init.bestTRElapsedTime=r.ElapsedTimeS;

			window.bestTRStartTime.setText(init.bestTRStartTime);
			window.bestTRElapsedTime.setText(init.bestTRElapsedTime);
		}
		// The saved settings are restored and written even when no route was made.
		init.startTime=init2.startTime;
		window.startTime.setText(init.startTime);
		window.startTime1.setText(init.startTime);
		init.useGuiData=init2.useGuiData;
		init.useRaceStart=init2.useRaceStart;
		init.DCstartPos=init2.DCstartPos;
		init.useGuiData=init2.useGuiData;
		init.writeValues();
		return r;
	}

}
