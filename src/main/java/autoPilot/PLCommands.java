package autoPilot;

import java.util.ArrayList;

/**
 * Holds a set of point of sail commands with their values and delays
 */
public class PLCommands {
	
	/** Number of commands in the set */
	public int numCommands;
	
	/** Commands to be executed for this point of sail */
	public String[] command;
	
	/** Value to be sent with each command */
	public double[] value;
	
	/** Delay before each command is sent */
	public double[] delay;
	
	/** Sleep until in this many msec before the end of each DC */
	public long[] DCsleepTime;
	
	/** Name of the selected performance loss strategy */
	public String Strategy;
	
	/**
	 * A list of waypoints for Polar Wars to upload to the server. 
	 */
	public ArrayList<waypoints> wplist;
	
	/** Performance loss for this command set */
	public double performanceLoss;
	
	/** Elapsed time */
	public long elapsedTime;
	
	/**
	 * Sets up arrays to hold command set values
	 * @param numCommands Number of commands needed
	 */
	public PLCommands(int numCommands){
		// The four arrays are parallel: index i of command, value, delay and DCsleepTime describe
		// the same command. wplist is not created here and stays null until assigned.
		this.numCommands = numCommands;

		command = new String[numCommands];
		delay = new double[numCommands];
		value = new double[numCommands];
		DCsleepTime = new long[numCommands];
	}
}
