package courseTime;

import autoPilot.waypoints;

import java.util.ArrayList;

/** One candidate finish point of whichEnd: its route, duration (ms) and final bearing (radians) */
public class finish {
	public ArrayList<waypoints> wplist;
	public long duration;
	public double bearing;
	public String name;
}
