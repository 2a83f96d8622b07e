/*
 * Holds one timed-race run: the start and end in epoch milliseconds and as text, the elapsed time,
 * a success flag and the route.
 */
package courseTime;

import autoPilot.waypoints;

import java.util.ArrayList;

public class Results {
	
	public	String					startDateS;
	public	String					endDateS;
	public	String					ElapsedTimeS;
	public	long					startDate;
	public	long					endDate;
	public	long					ElapsedTime;

	public	boolean					hasResult;

	public	ArrayList<waypoints>	wplist;

}
