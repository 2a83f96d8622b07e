package autoPilot;

import courseTime.makeVMGWaypoints;

import grib.GribFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GlobalCoordinates;
import org.w3c.dom.Document;

/*
 * This class calculates a Performance Loss strategy to maintain the boat at a predefined threshold
 * 
 * Each candidate strategy is turned into a list of commands and waypoints, and the strategy with the
 * shortest elapsed time is chosen.
 * 
 * The logic is applied initially to the heading. 
 * 		A TWA = 0.1 Strategy is also tried.
 * 			If the current performance loss is above the threshold
 *					  If no tack, the boat is steered either windward or leeward to match the required setting, or to a TWA of 0 first.
 *					  If tacking or gybing, turns to the TWAs where the BS crosses the target BS are tried, and when downwind a Wiggle around 180 is tried
 *					  in two versions.
 * 
 * It then returns the result for the calling module to implement the actual commands.
 * 
 */

public class performanceLoss {
	serverTime st;
	Document raceInfo;
	Gui window;
	GribFactory gf;
	BoatPolar BP;
	Initialise init;
	DateFormat df =    new SimpleDateFormat  ( "yyyy/MM/dd HH:mm:ss" );
	
	/*
	 * constructor to initialise the local objects
	 */
	public performanceLoss(Initialise init, serverTime st,GribFactory gf,BoatPolar BP, Gui window) {
		this.st = st;
		this.raceInfo = st.raceInfo;
		this.gf = gf;
		this.BP = BP;
		this.init = init;
		this.window = window;
		
	}
	
	/*
	 * This module gets the PL for the boat course change. 
	 * Boat info is supplied as the current boat.
	 * newbearing is the bearing on the new course that the boat either needs to reach or exceed 
	 * steerCC is true if we set a new bearing or false if we set a new TWA
	 */
	public PLCommands getPL(currentBoatInfo boat, double newBearing, boolean steerCC, boolean useNow, boolean Feedback, boolean PLAP) throws utils.InterpolationException, GribFactory.GribDateException, InterruptedException {
		
		// useNow chooses between the wall clock and the server timestamp as now. Feedback turns on
		// the window log. PLAP lets each strategy's second leg head for the target point.
		boolean addIntermediateWaypoints = false;
		double boatTWA = boat.twa;
		Date servertime = new Date();
		servertime.setTime((long) boat.serverTimeStamp);
		Date now = Calendar.getInstance().getTime();
		if (!useNow)
			now.setTime((long) (boat.serverTimeStamp)) ; // set exact server time
		long currentTime = now.getTime();
		long timeStamp = (long) boat.serverTimeStamp ;
 
		double newTWA = utils.bearing2twa(boat.twd,newBearing);   // convert from bearing to TWA
		double originalBearing = newBearing;
		double originalTWA = newTWA;
		
		// determine if the turn is to leeward or windward
		int leeward = 1;
		if (Math.abs(boat.twa) > Math.abs(newTWA)) leeward = -1;
		
		// This polar speed at |newTWA| is the exit speed used for recovery, the target distance
		// and the tack loss.
		double turnExitBS = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(Math.toDegrees(newTWA)), boat.tws);       // un-restricted polar
		
		/*
		 * calculate the elapsed time from the time now to the last boat update from the server. Use this to determine if there has been any recovery 
		 * that will reset the performance loss 
		 */
		long elapsedTime = currentTime - timeStamp+(long) init.recoveryTime * 1000;
		
		// elapsedTime includes init.recoveryTime seconds, so recovery is estimated as of the end
		// of the first wait. With useNow false, currentTime equals the server time and elapsedTime
		// is only recoveryTime * 1000, so 30 s gives 30000 ms.
		double recovery = utils.Recovery(elapsedTime, boat.eff, turnExitBS);
		
		if (Feedback){
			window.addOutputLine("****************************  NEW PERFORMANCE LOSS RUN *********************");
			window.addOutputLine("NOW          : "+df.format(now));
			window.addOutputLine("SERVER TIME  : "+df.format(servertime));
			window.addOutputLine("Difference  : "+((currentTime - timeStamp)/1000));
			window.addOutputLine("Boat EFF     : "+String.format("%.3f",(boat.eff * 100)));
			window.addOutputLine("Elapsed      : "+(elapsedTime/1000));
			window.addOutputLine("RECOVERY     : "+String.format("%.3f",(recovery * 100)));
			window.addOutputLine("Boat COG     : "+String.format("%.3f",Math.toDegrees(boat.cog)));
			window.addOutputLine("Boat TWA     : "+String.format("%.3f",Math.toDegrees(boat.twa)));
			window.addOutputLine("Boat TWD     : "+String.format("%.3f",Math.toDegrees(boat.twd)));
			window.addOutputLine("Turn Exit BS : "+String.format("%.3f",turnExitBS));
			window.addOutputLine("Boat         : "+String.format("%.3f",boat.sog));
	
		}
		
		/*
		 * calculate the new performance loss after any recovery time. Cap it to 1.0
		 */
		double currentPerformanceLoss = Math.min(1.0,(boat.eff + recovery));
		// This writes the recovered efficiency back into the caller's boat object. targetBS,
		// turnOnlyPL and every targetTWA below read this value, not the one passed in.
		boat.eff = currentPerformanceLoss;
		
		if (Feedback){
			window.addOutputLine("newTWA       : "+String.format("%.3f",Math.toDegrees(newTWA)));
			window.addOutputLine("newBearing   : "+String.format("%.3f",Math.toDegrees(newBearing)));
		}
		
		// calculate the performance loss for the turn to the new TWA
		double turnPerformanceLoss = getPerformanceLoss(turnExitBS,boat.twa,newTWA);  
		
		
		double finalPerformanceLoss = 0; 
		
		// targetBS below is (eff - targetPerformanceLoss) * 200. An eff of 0.95 and a target of
		// 0.90 give 10 kts. getPerformanceLoss divides by the same 200 for a tack.
		double targetPerformanceLoss = (init.performanceLossThreshold - recovery);
		
		// calculate the target boat speed from the current efficiency and the target performance loss
		double targetBS = (boat.eff - (targetPerformanceLoss)) * 200;
		
		if (Feedback){
			window.addOutputLine("targetBS   : "+String.format("%.3f",targetBS));
		}
		
		// set the speed loss to the minimum 
		if (targetBS < st.PLspeedLimit){
			// This keeps targetBS from falling below st.PLspeedLimit, and the tack scan then
			// searches for that floor.
			if (Feedback)		window.addOutputLine("Target Boat speed below minimum of "+st.PLspeedLimit+"kts. Setting to "+st.PLspeedLimit+" kts.");
			targetBS = st.PLspeedLimit;
		}
		
		// This default plan is returned unchanged when recoveryTime is not positive. It holds the
		// requested course or TWA for recoveryTime seconds.
		PLCommands PL = new PLCommands(1);
		PL.wplist = new ArrayList<>();
		PL.Strategy = "Do Nothing";
		PL.DCsleepTime[0] = (long) (init.recoveryTime * 1000) ;  // milliseconds
		if (steerCC) {
			PL.command[0] = "cc";
			PL.value[0] = newBearing;
		} else {
			PL.command[0] = "twa";
			PL.value[0] = newTWA;
		}
		PL.delay[0] = 0;
		
		// if the performance loss is at or above the threshold then we apply the turn
		if (currentPerformanceLoss < init.performanceLossThreshold) {
			// Below the threshold the turn's own loss is not taken off.
			finalPerformanceLoss = currentPerformanceLoss ;
		} else {
			finalPerformanceLoss = currentPerformanceLoss - (turnPerformanceLoss) ; 
		}
		// recovery time is the additional time required to recover which is the difference from the accepted performance loss to a perfomance loss of 1.0
		double recoveryTime = (((1-finalPerformanceLoss) * 10 * 2 * turnExitBS * currentPerformanceLoss)) * 100 * 1000/3;	// this is in milliseconds
		// With finalPerformanceLoss 0.9, turnExitBS 10 and currentPerformanceLoss 0.95, this is
		// 0.1*10*2*10*0.95*100*1000/3, about 633333 ms. It is 0 when finalPerformanceLoss is 1.0
		// or turnExitBS is 0, and then every strategy is skipped.
		if (Feedback)		window.addOutputLine("RecoveryTime         : "+String.format("%.3f",(recoveryTime / 1000)));
		/*
		 * if the recovery time is > 0 then there is a performance loss over the threshold. 
		 */
		if (recoveryTime > 0){
			// Every strategy is timed to this same point, recoveryTime at turnExitBS along
			// newBearing, so their elapsed times can be compared.
			double distanceToTargetPoint = turnExitBS * distance.KTS_TO_MS * recoveryTime/1000;
			GlobalCoordinates targetPoint =  distance.geoFromDist(boat.lat, boat.lon, Math.toDegrees(newBearing), distanceToTargetPoint,Ellipsoid.Sphere);
			ArrayList<waypoints> wplist = new ArrayList<waypoints>();
			waypoints wpfrom = new waypoints();
			waypoints wpto = new waypoints();
			wpfrom.lat = boat.lat;
			wpfrom.lon = boat.lon;
			wpfrom.name = "boat";
			wpfrom.performanceLoss = finalPerformanceLoss;
			// The arrival time here is the zero for every getWPTimeDifference result.
			wpfrom.arrivalTime = now.getTime();

			wpto.name = "target";
			wpto.lat = targetPoint.getLatitude();
			wpto.lon = targetPoint.getLongitude();
			boolean checkTWA = false;
			boolean writeWP = false;
			boolean useVMG = false;
			PL = new PLCommands(1);
			PL.performanceLoss = finalPerformanceLoss;
			PL.wplist = new ArrayList<>();
			PL.wplist.add(wpfrom);
			PL.wplist = makeVMGWaypoints.genDirectWPList(init,gf,BP,wpfrom,wpto,PL.wplist, checkTWA,writeWP,useVMG,addIntermediateWaypoints,window);
			
			ArrayList<PLCommands> PLList = new ArrayList<>();
			// create the do nothing command and add it to the list
			PL.Strategy = "Do Nothing";
			PL.DCsleepTime[0] = (long) (init.recoveryTime * 1000) ;  // milliseconds
			if (steerCC) {
				PL.command[0] = "cc";
				PL.value[0] = newBearing;
			} else {
				PL.command[0] = "twa";
				PL.value[0] = newTWA;
			}
			PL.delay[0] = 0;
			if (Feedback)			window.addOutputLine("Checking "+PL.Strategy);
			PL.elapsedTime = getWPTimeDifference(PL.wplist);		// get the difference from the first to last
			// check if the recovery chosen is greater than the required value. If so return with no change to the performance loss
			if (finalPerformanceLoss > init.performanceLossThreshold) {
				if (Feedback)				window.addOutputLine("Performace loss is : "+String.format("%.3f , greater than threshold. No PL required.",(finalPerformanceLoss * 100)));
				return PL;	// just return an unmodified bearing and wait
			}
			PLList.add(PL);		// add to the list
			
			PL = new PLCommands(2);
			PL.wplist = new ArrayList<>();
			PL.wplist.add(wpfrom);
			// TWA 0.1 Strategy
			PL.Strategy = "TWA 0.1";
			PL.DCsleepTime[0] = (long) (init.recoveryTime * 1000) ;  // milliseconds
			PL.command[0] = "twa";
			// The 0.1° takes the sign of newTWA, so the pause at head to wind is already on the
			// new tack.
			PL.value[0] = Math.toRadians(0.1) * utils.sign(newTWA);		// set TWA to 0.1 degrees
			PL.delay[0] = 0;
			if (steerCC) {
				PL.command[1] = "cc";
				PL.value[1] = newBearing;
			} else {
				PL.command[1] = "twa";
				PL.value[1] = newTWA;
			}
			PL.delay[1] = 0;
			double twa0TurnPL = getPerformanceLoss(turnExitBS,Math.toRadians(0.1)*utils.sign(newTWA),newTWA);
			// wpfrom is the one start object handed to every strategy below, so this loss carries
			// into them until the else branch sets it back to currentPerformanceLoss.
			wpfrom.performanceLoss = 1 - twa0TurnPL;

			if (Feedback)			window.addOutputLine("Checking "+PL.Strategy);
			PL.performanceLoss = wpfrom.performanceLoss ;
			PL.wplist = makeVMGWaypoints.genDirectWPList(init,gf,BP,wpfrom,wpto,PL.wplist, checkTWA,writeWP,useVMG,addIntermediateWaypoints,window);
			PL.elapsedTime = getWPTimeDifference(PL.wplist);
			// The waypoint list runs straight from the boat to the target, so the sleep at TWA 0.1
			// is added on top of it.
			PL.elapsedTime = PL.elapsedTime + PL.DCsleepTime[0];

			PLList.add(PL);		// add to the list
			// Below the threshold the early return did not fire, so only Do Nothing and TWA 0.1
			// are compared.
			if (currentPerformanceLoss < init.performanceLossThreshold) {
				if (Feedback)				window.addOutputLine("Current performance loss is below threshold. Only considering TWA 0.1 Strategy");
				PL = getMinPerformanceLoss(PLList,Feedback);		// get the solution with the minimum time to threshold
				return PL;
			} else {
				wpfrom.performanceLoss = currentPerformanceLoss;		// the reset the waypoint values
			}
			/*
			 * if the current TWA and the new TWA are Opposite we are tacking or gybing
			 */
			boolean tack = false;
			// A boat at TWA exactly 0 is never counted as tacking, which matches
			// getPerformanceLoss.
			if (utils.sign(boat.twa) != utils.sign(newTWA)) tack = true;
			if (boat.twa == 0) tack = false;
			if (Feedback)			window.addOutputLine("Tack is : "+tack);
			
			if (!tack) {
				
				if (Feedback)				window.addOutputLine("Into Tack is : "+tack);
				// find the difference between the boat TWA and the new TWA
				// this determines a turn stays on the same tack and no tack over is required
				double availableLoss = (Math.abs(Math.abs(boat.twa) - Math.abs(newTWA)) / 25);
				// availableLoss is the % of performance loss upwind for a slew
				
				double turnOnlyPL = boat.eff - availableLoss;
				// availableLoss is the TWA change in radians divided by 25. Going from 60° to 90°
				// gives 0.5236/25, about 0.021, so turnOnlyPL is eff less about 2.1%.
				if (Feedback)				window.addOutputLine(String.format("Turn only PL   : %.3f", turnOnlyPL*100));
				if (Feedback)				window.addOutputLine(String.format("Available loss : %.3f", availableLoss*100));
				if (Feedback)				window.addOutputLine(String.format("Target PL      : %.3f", targetPerformanceLoss*100));
				/*
				 * test if the turn only is a performance loss less than target
				 * if so we can perform a turn straight away to the threshold 
				 */
				if (turnOnlyPL < targetPerformanceLoss){	// test if turn only loss is less thn target
					// calculate the required TWA to get to the target from the current performance loss
					double targetTWA = 25 * (boat.eff - targetPerformanceLoss);
					// targetTWA inverts the /25 rule in radians. An eff of 0.95 and a target of
					// 0.90 give 25*0.05 = 1.25 rad, about 71.6°. The leeward trial adds it to the
					// current TWA and the windward trial subtracts it.
					double totalTWA = Math.abs(boat.twa) + Math.abs(targetTWA);
					totalTWA = totalTWA * utils.sign(boat.twa);
					double targetBearing = utils.twa2Bearing(boat.twd, totalTWA);		// get the initial turn to use up the PL
					PL = makeCommands(boat, wpfrom, wpto, targetBearing, String.format("Turn leeward through %.3f degrees",Math.toDegrees(targetTWA)), false, PLAP,originalBearing,originalTWA);
					if (Feedback)					window.addOutputLine("Checking "+PL.Strategy);
					PLList.add(PL);		// add to the list
	
					// now try the second turn
					totalTWA = Math.abs(boat.twa) - Math.abs(targetTWA);		// now head for the upwind route
					totalTWA = totalTWA * utils.sign(boat.twa);
					targetBearing = utils.twa2Bearing(boat.twd, totalTWA);		// get the initial turn to use up the PL
					PL = makeCommands(boat, wpfrom, wpto, targetBearing, String.format("Turn windward through %.3f degrees",Math.toDegrees(targetTWA)), false, PLAP,originalBearing,originalTWA);
					if (Feedback)					window.addOutputLine("Checking "+PL.Strategy);
					PLList.add(PL);		// add to the list
				}
				/*
				 * if we can't turn that far and stay on the same tack we will tack after going to a TWA of 0
				 */
				
				// available loss is the amount of PL we have up to a TWA of 0 , by taking away the n PL for the twa of 0 we continue through if sog > necessary
				availableLoss = (Math.abs(Math.abs(0) - Math.abs(newTWA)) / 25);
				// This scores a turn from TWA 0 straight to newTWA as if it started at full
				// efficiency.
				turnOnlyPL = 1 - availableLoss;		// Turn only PL is the PL if we turn to a twa of 0 only
				if (Feedback)				window.addOutputLine(String.format("Turn only PL   : %.3f", turnOnlyPL*100));
				if (Feedback)				window.addOutputLine(String.format("Available loss : %.3f", availableLoss*100));
				if (Feedback)				window.addOutputLine(String.format("Target PL      : %.3f", targetPerformanceLoss*100));
				
				if (turnOnlyPL < targetPerformanceLoss){	// test if turn only loss is less thn target
					// For example, a target of 0.90 gives 2.5 rad, about 143°, off head to wind on
					// the side of newTWA.
					double targetTWA = 25 * (1 - targetPerformanceLoss) * utils.sign(newTWA);
					double targetBearing = utils.twa2Bearing(boat.twd, targetTWA);		// get the initial turn to use up the PL
					// boat.twa is set to 0 so makeCommands scores the turn as starting head to
					// wind, which getPerformanceLoss treats as no tack. It is put back on the next
					// line, and the later strategies depend on that.
					boat.twa = 0;		// set the boat TWA to 0 before entring the calculation
					PL = makeCommands(boat, wpfrom, wpto, targetBearing, String.format("TWA 0 then turn through %.3f degrees",Math.toDegrees(targetTWA)), false, PLAP,originalBearing,originalTWA);
					boat.twa = boatTWA;
					if (Feedback)					window.addOutputLine("Checking "+PL.Strategy);
	
					// The time held at TWA 0 is not in the waypoint list, so it is added here.
					PL.elapsedTime = PL.elapsedTime + PL.DCsleepTime[0];		// add the time spent at the TWA 0
					// This prepends the TWA 0 hold. The remaining commands shift up by one slot,
					// and their delays are cleared.
					PLCommands PL2 = new PLCommands(PL.numCommands + 1);	// add one extra command at the start
					PL2.command[0] = "twa";				// set a TWA 0
					PL2.value[0] = 0;
					PL2.delay[0] = 0;
					PL2.DCsleepTime[0] = PL.DCsleepTime[0];

					
					for (int i = 0 ; i < PL.numCommands ; i++){			// shift the existing commands up in the list
						PL2.command[i+1] = PL.command[i];
						PL2.value[i+1] = PL.value[i];
						PL2.delay[i+1] = 0;
						PL2.DCsleepTime[i+1] = PL.DCsleepTime[i] ;
					}
					PL2.Strategy = PL.Strategy ;
					PL2.elapsedTime = PL.elapsedTime ;
					PL2.performanceLoss = PL.performanceLoss;
					PLList.add(PL2);		// add to the list
				}
				PL = getMinPerformanceLoss(PLList,Feedback);		// get the solution with the minimum time to threshold
				if (Feedback)				window.addOutputLine("No tack : Using PL strategy "+ PL.Strategy);
				// Try to fix the last sleep time - override to include the PL
				PL.DCsleepTime[PL.numCommands-1] = 0;
					
				return PL;

			} else {	// tack or gybe
				if (Feedback)				window.addOutputLine("Into Tack is : "+tack);
				double div = 5;
				// With div 5 the scan steps 0.2° at a time. An nTWA of 181 gives 900 steps,
				// covering 0° to 179.8°.
				int twacnt = (int)((BP.nTWA-1)  *div);
				double sog = 0;
				double oldsog = 0;
				boolean greater = true;
				boolean less = false;
				boolean makePLCommands = false;
				for (int i = 0 ; i < twacnt  ; i++ ){	// find where the BS crosses the target BS in the TWA range on the opposite tack
					// twaInterp is in degrees and has the opposite sign to boat.twa, so every
					// candidate lies on the other tack. It is converted to radians only for the
					// bearing.
					double twaInterp = (Math.abs(i/div))*-utils.sign(boat.twa);
					sog = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(twaInterp), boat.tws);       // un-restricted polar

					// The two flags record which side of targetBS the polar was last on. Each time
					// the speed crosses targetBS, that TWA becomes a candidate, first rising above
					// it and then falling below it.
					if ((greater & !less)  && sog > targetBS) {		// try and find the first sog that is lower after starting higher
						makePLCommands = true;
						greater = false;
						less = true;
					}
					if ((less & !greater) && sog < targetBS) {		// try and find the second sog that is higher after starting lower
						makePLCommands = true;
						greater = true;
						less = false;
					}
					if (makePLCommands) {
						double targetBearing = utils.twa2Bearing(boat.twd, Math.toRadians(twaInterp));		// get the initial turn to use up the PL
						PL = makeCommands(boat, wpfrom, wpto, targetBearing, String.format("Tack/ gybe to %.3f degrees",twaInterp), false, PLAP,originalBearing,originalTWA);
						if (Feedback)						window.addOutputLine("Checking "+PL.Strategy);
						PLList.add(PL);		// add to the list
						makePLCommands = false;
					}
					
					oldsog = sog ;
				}

				// if the targetPerformanceLoss will get us to a turn that ends on the original tack, we will get there quicker to add an additional turn on the target tack
				
				double targetTWA = 25 * (boat.eff - targetPerformanceLoss);
				double totalTWA = Math.abs(boat.twa) - Math.abs(targetTWA);
				// st.minTWA is in degrees while totalTWA is in radians, hence the conversion.
				if (totalTWA > Math.toRadians(st.minTWA)){	// average TWA should be better than min TWA
					totalTWA = totalTWA * utils.sign(boat.twa);
					double targetBearing = utils.twa2Bearing(boat.twd, totalTWA);		// get the initial turn to use up the PL
					PL = makeCommands(boat, wpfrom, wpto, targetBearing, String.format("Turn to windward of %.3f degrees",Math.toDegrees(targetTWA)), false, PLAP,originalBearing,originalTWA);
					if (Feedback)					window.addOutputLine("Checking "+PL.Strategy);
					PLList.add(PL);		// add to the list
				}
				/*
				 *  if the new TWA is > 90 then we are going downwind. Try and turn downwind all the way past 90 and adjust the TWA to maintain the PL
				 */
				if (Math.abs(newTWA) > Math.toRadians(90)){	// if new TWA is downwind
					// try to do a windward turn as far as possible
					targetTWA = 25 * (boat.eff - targetPerformanceLoss);
					totalTWA = Math.abs(boat.twa) + Math.abs(targetTWA);
					// A leeward turn that would reach 179.9° is replaced by a gybe to 179.99° on
					// the opposite tack, followed by the two wiggle strategies.
					if (!(totalTWA < Math.toRadians(179.9))){			// test if turning gets to 180 
						double TWA179 = Math.toRadians(179.99);		// just short of 180
						totalTWA = TWA179 * utils.sign(boat.twa) * -1;	// gybe onto the opposite tack
						double targetBearing = utils.twa2Bearing(boat.twd, totalTWA);		// get the initial turn to use up the PL
						PL = makeCommands(boat, wpfrom, wpto, targetBearing, String.format("Gybe to %.3f ",Math.toDegrees(totalTWA)), false, PLAP,originalBearing,originalTWA);
						if (Feedback)						window.addOutputLine("Checking "+PL.Strategy);
						PLList.add(PL);		// add to the list
						// calculate the PL to get created by the first 180 turn
						if (Feedback)	window.addOutputLine("****************** STARTING WIGGLE V1 *******************");
						double requiredPerformanceLoss = currentPerformanceLoss - targetPerformanceLoss;
						double initialPerformanceLoss = getPerformanceLoss(turnExitBS,Math.abs(boat.twa),TWA179); 
						double remainingPerformanceLoss = requiredPerformanceLoss - initialPerformanceLoss;
						boolean finished = false;
						// work out how many swings around 180 it will take to use up that much performance loss
						double checkTWAValue=0;		// set this variable to use below
						double TWA179BS = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(Math.toDegrees(TWA179)), boat.tws);
						double wiggleRecovery = utils.Recovery(elapsedTime, (currentPerformanceLoss - initialPerformanceLoss), boat.sog);
						int cnt = 0;
						// The loop stops on the first pass whose splitAngle is positive. With
						// remainingPerformanceLoss 0.02 and no recovery, cnt 2 gives 0.25 rad,
						// about 14.3°, so the wiggle swings between 179.99° and about 165.7°.
						do {
							cnt = cnt + 2;
							double splitPerformanceLoss = (remainingPerformanceLoss/cnt)+wiggleRecovery;

							double splitAngle = 25 * (splitPerformanceLoss);
							checkTWAValue = TWA179 - splitAngle;		// first time in this should be 179.xx that was calculated before

								if (checkTWAValue < TWA179) {
									finished = true;
								}
							
						} while (!finished);

						checkTWAValue = checkTWAValue * utils.sign(boat.twa) ;
						if (Feedback)			window.addOutputLine(String.format("Wiggle TWA is %.3f degrees", Math.toDegrees(checkTWAValue)));
						if (Feedback)			window.addOutputLine("Wiggle count is "+cnt );
						
						// Holds cnt wiggle legs plus the two commands makeCommands returns for the
						// exit.
						PL = new PLCommands(cnt + 2);
						PL.wplist = new ArrayList<>();
						PL.wplist.add(wpfrom);
						// first turn to TWA
						// set the 179.99 TWA on the current tack of the boat
						TWA179 = TWA179 * utils.sign(boat.twa);
						targetBearing = utils.twa2Bearing(boat.twd, TWA179);
						PLCommands single = makeSingleCommand(boat,wpfrom,targetBearing,false);
						PL.wplist.addAll(single.wplist);
						PL.command[0] = single.command[0];
						PL.value[0] = single.value[0];
						PL.delay[0] = 0;
						PL.DCsleepTime[0] = single.DCsleepTime[0];
						
						// The legs alternate between the wiggle TWA and 179.99°. boat.twa is set
						// to each leg's starting TWA so that makeSingleCommand scores the turn
						// from the right angle.
						for (int i = 1 ; i < cnt ; i++ ){
							if (i % 2 == 0){
								boat.twa = checkTWAValue;
								targetBearing = utils.twa2Bearing(boat.twd, TWA179);
							} else {
								boat.twa = TWA179;
								targetBearing = utils.twa2Bearing(boat.twd, checkTWAValue);
							}
							waypoints mid = wpfrom.clone(single.wplist.get(single.wplist.size()-1));
							
							single = makeSingleCommand(boat,mid,targetBearing,false);
							PL.wplist.addAll(single.wplist);
							PL.command[i] = single.command[0];
							PL.value[i] = single.value[0];
							PL.delay[i] = 0;
							PL.DCsleepTime[i] = single.DCsleepTime[0];
						}
						boat.twa = checkTWAValue;
						waypoints mid = wpfrom.clone(PL.wplist.get(PL.wplist.size()-1));
						targetBearing = utils.twa2Bearing(boat.twd, TWA179);
						PLCommands PL2 = makeCommands(boat, mid, wpto, targetBearing, "", false, PLAP,originalBearing,originalTWA);
						PL.wplist.addAll(PL2.wplist);
						// makeCommands always returns two commands, and they fill slots cnt and
						// cnt+1.
						for (int i = cnt ; i < cnt + 2 ; i++ ){
							PL.command[i] = PL2.command[i - cnt];
							PL.value[i] = PL2.value[i - cnt];
							PL.delay[i] = 0;
							PL.DCsleepTime[i] = PL2.DCsleepTime[i - cnt];
						}
						PL.performanceLoss = PL2.performanceLoss;
						PL.Strategy = String.format("Wiggle V1 to %.3f degrees", Math.toDegrees(checkTWAValue));
						PL.elapsedTime = getWPTimeDifference(PL.wplist) + 5000;		// add on 5 extra seconds
						if (Feedback)						window.addOutputLine("Checking "+PL.Strategy);
						PLList.add(PL);		// add to the list
						boolean getout = false;
						if (getout) 
							return PL;

						// if there is still performance loss we may be able to try a -179 to +179 gybe
						// always performan this regardless of whether we already have a V1 wiggle
						// STARTING WIGGLE V2 
						if (Feedback)	window.addOutputLine("****************** STARTING WIGGLE V2 *******************");
						cnt = 1;
						// The swing shrinks towards 25 * wiggleRecovery as cnt grows, so more passes
						// are tried only when that stays below 179.99°; else the swing stops at 179.99°.
						finished = Math.abs(boatTWA) + 25 * wiggleRecovery >= Math.abs(TWA179);
						do {
							cnt = cnt + 2;
							double splitPerformanceLoss = (requiredPerformanceLoss/cnt)+wiggleRecovery;

							double splitAngle = 25 * (splitPerformanceLoss);
							checkTWAValue = Math.abs(boatTWA) + splitAngle;

								// The V2 swing is measured from boatTWA, the entry TWA, because
								// the V1 legs overwrote boat.twa. For cnt 3 and a required loss of
								// 0.06 with no recovery, it is 0.5 rad, about 28.6°, past
								// |boatTWA|.
								if (checkTWAValue < Math.abs(TWA179)) {
									finished = true;
								}
						} while (!finished);
						checkTWAValue = Math.min(checkTWAValue, Math.abs(TWA179));
						// boat.twa still holds the V1 wiggle TWA, which has the original sign, so
						// the V2 angle stays on the current tack.
						checkTWAValue = checkTWAValue * utils.sign(boat.twa) ;
						if (Feedback)			window.addOutputLine(String.format("Wiggle V2 TWA is %.3f degrees", Math.toDegrees(checkTWAValue)));
						if (Feedback)			window.addOutputLine("Wiggle V2 count is "+cnt );
						
						// Holds cnt-1 wiggle legs plus the two exit commands from makeCommands.
						PL = new PLCommands(cnt + 1);
						PL.wplist = new ArrayList<>();
						PL.wplist.add(wpfrom);
						// The first V2 leg starts at the boat position itself. Each later leg
						// starts where the previous leg's list ends.
						mid = wpfrom;
						for (int i = 0 ; i < cnt-1 ; i++ ){
							if (i % 2 != 0) {
								boat.twa = checkTWAValue;
								targetBearing = utils.twa2Bearing(boat.twd, boatTWA);
							} else {
								boat.twa = boatTWA;
								targetBearing = utils.twa2Bearing(boat.twd, checkTWAValue);
							}
							
							single = makeSingleCommand(boat,mid,targetBearing,false);
							mid = wpfrom.clone(single.wplist.get(single.wplist.size()-1));
							PL.wplist.addAll(single.wplist);
							PL.command[i] = single.command[0];
							PL.value[i] = single.value[0];
							PL.delay[i] = 0;
							PL.DCsleepTime[i] = single.DCsleepTime[0];
						}
						// This puts boat.twa back to its entry value after both wiggles.
						boat.twa = boatTWA;
						targetBearing = utils.twa2Bearing(boat.twd, checkTWAValue);
						PL2 = makeCommands(boat, mid, wpto, targetBearing, "", false, PLAP,originalBearing,originalTWA);
						PL.wplist.addAll(PL2.wplist);
						// The two makeCommands commands fill slots cnt-1 and cnt.
						for (int i = cnt -1; i < cnt + 1  ; i++ ){
							PL.command[i] = PL2.command[i-cnt+1];
							PL.value[i] = PL2.value[i-cnt+1];
							PL.delay[i] = 0;
							PL.DCsleepTime[i] = PL2.DCsleepTime[i-cnt+1];
						}
						PL.performanceLoss = PL2.performanceLoss;
						PL.Strategy = String.format("Wiggle V2 to %.3f degrees", Math.toDegrees(checkTWAValue));
						PL.elapsedTime = getWPTimeDifference(PL.wplist) + 5000;		// add on 5 extra seconds
						if (Feedback)						window.addOutputLine("Checking "+PL.Strategy);
						PLList.add(PL);		// add to the list
						boolean getout2 = false;
						if (getout2) 
							return PL;
						
					} else {
						totalTWA = totalTWA * utils.sign(boat.twa);
						double targetBearing = utils.twa2Bearing(boat.twd, totalTWA);		// get the initial turn to use up the PL
						PL = makeCommands(boat, wpfrom, wpto, targetBearing, String.format("Turn through %.3f degrees",Math.toDegrees(targetTWA)), false, PLAP,originalBearing,originalTWA);
						if (Feedback)						window.addOutputLine("Checking "+PL.Strategy);
						PLList.add(PL);		// add to the list
					}
				}
			}
			PL = getMinPerformanceLoss(PLList,Feedback);		// get the solution with the minimum time to threshold
			// Try to fix the last sleep time - override to include the PL
			PL.DCsleepTime[PL.numCommands-1] = 0;
			return PL;
		}
		
		// if recoveryTime <= 0 then do nothing and wait and see what happens with the recovery time.
		// The calling module is responsible for calculating the elapsed time after this one returns.
		return PL ; 
								
	}
	
	/*
	 * Make a set of Performance loss commands from a From to a To waypoint
	 */
	private PLCommands makeCommands(currentBoatInfo boat, waypoints wpfrom, waypoints wpto, double targetBearing, String Strategy, boolean useCC, boolean PLAP, double originalBearing, double originalTWA) throws utils.InterpolationException, GribFactory.GribDateException, InterruptedException{
		boolean addIntermediateWaypoints = false;
		boolean checkTWA = false;
		boolean writeWP = false;
		boolean useVMG = false;
		double targetTWA = utils.bearing2twa(boat.twd, targetBearing);
		double midBS = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(Math.toDegrees(targetTWA)), boat.tws);
		// This is the distance sailed at midBS during one recoveryTime hold, which is in seconds.
		double distanceToTargetPoint = midBS * distance.KTS_TO_MS * init.recoveryTime ;
		// create midpoint and add to list to get first instruction in sequence
		GlobalCoordinates targetPoint =  distance.geoFromDist(wpfrom.lat, wpfrom.lon, Math.toDegrees(targetBearing), distanceToTargetPoint,Ellipsoid.Sphere);
		waypoints mid1 = wpfrom.clone(wpfrom); 		// set up from the beginning for calculating the turn portion
		double midTurnPerformanceLoss = getPerformanceLoss(midBS, boat.twa, targetTWA);
		// The turn loss is only taken off when the start loss is above 0.93. At or below that, the
		// turn is treated as costing nothing.
		if (mid1.performanceLoss > 0.93) mid1.performanceLoss = mid1.performanceLoss - midTurnPerformanceLoss;
		waypoints mid2 = new waypoints();
		mid2.name = "target";
		mid2.lat = targetPoint.getLatitude();
		mid2.lon = targetPoint.getLongitude();
		PLCommands PL = new PLCommands(2);
		PL.wplist = new ArrayList<>();
		// The list starts at wpfrom, so the elapsed time runs from wpfrom's arrival time.
		PL.wplist.add(wpfrom);
		PL.wplist = makeVMGWaypoints.genDirectWPList(init,gf,BP,mid1,mid2,PL.wplist, checkTWA,writeWP,useVMG,addIntermediateWaypoints,window);
		
	
		PL.Strategy = Strategy;
		PL.DCsleepTime[0] = (long) (init.recoveryTime * 1000) ;  // milliseconds
		if (useCC) {
			PL.command[0] = "cc";		// CC command
			PL.value[0] = targetBearing;
		} else {
			PL.command[0] = "twa";		// TWA command
			PL.value[0] = targetTWA;
		}
		PL.delay[0] = 0;
		PL.delay[1] = 0;
		PL.numCommands = 2;
		// now add the second part of the commands from the midpoint the entire way to the to waypoint
		mid1 = PL.wplist.get(PL.wplist.size()-1);
		
		// With useCC false, the command is originalTWA whichever way this goes. The bearing then
		// only changes the loss estimate below.
		if (PLAP) {			// open ended Performance Loss
			targetBearing = Math.toRadians(distance.rhumBearing(mid1.lat, mid1.lon, wpto.lat, wpto.lon,true,Ellipsoid.Sphere));		// open end
		} else {
			targetBearing = originalBearing;		// fix the original course 
		}
		if (useCC) {
			PL.command[1] = "cc";
			PL.value[1] = targetBearing;
		} else {
			PL.command[1] = "twa";
			PL.value[1] = originalTWA;
		}
		mid2 = wpto.clone(wpto);
		// we have set the start to be the exit of the turn and if not open ended onto the next waypoint at the time of its arrival
		
		double TWAtoTarget = utils.bearing2twa(boat.twd, targetBearing);
		double midTargetBS = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(Math.toDegrees(TWAtoTarget)), boat.tws);
		midTurnPerformanceLoss = getPerformanceLoss(midTargetBS,targetTWA,TWAtoTarget);
		// mid1 is the list's own last waypoint, so this change is stored in PL.wplist and also
		// sets the start loss of the second leg.
		if (mid1.performanceLoss > 0.93) mid1.performanceLoss = mid1.performanceLoss - midTurnPerformanceLoss;
		
		PL.performanceLoss = mid1.performanceLoss;
		PL.wplist = makeVMGWaypoints.genDirectWPList(init,gf,BP,mid1,mid2,PL.wplist,checkTWA,writeWP,useVMG,addIntermediateWaypoints,window);
		PL.elapsedTime = getWPTimeDifference(PL.wplist);
		
		return PL;
		
	}
	
	/*
	 * create a single command by calculating waypoints of the actual path
	 * useCC = true means close course. False means set TWA
	 */
	private PLCommands makeSingleCommand(currentBoatInfo boat, waypoints wpfrom,  double targetBearing, boolean useCC) throws utils.InterpolationException, GribFactory.GribDateException, InterruptedException{
		boolean addIntermediateWaypoints = false;
		boolean checkTWA = false;
		boolean writeWP = false;
		boolean useVMG = false;
		double targetTWA = utils.bearing2twa(boat.twd, targetBearing);
		double midBS = utils.Interpolate(BP.twa, BP.tws_ms, BP.sPD, Math.abs(Math.toDegrees(targetTWA)), boat.tws);
		double distanceToTargetPoint = midBS * distance.KTS_TO_MS * init.recoveryTime ;
		// create midpoint and add to list to get first instruction in sequence
		GlobalCoordinates targetPoint =  distance.geoFromDist(wpfrom.lat, wpfrom.lon, Math.toDegrees(targetBearing), distanceToTargetPoint,Ellipsoid.Sphere);
		waypoints mid1 = wpfrom.clone(wpfrom); 		// set up from the beginning for calculating the turn portion
		waypoints mid2 = new waypoints();
		mid2.name = "target";
		mid2.lat = targetPoint.getLatitude();
		mid2.lon = targetPoint.getLongitude();
		PLCommands PL = new PLCommands(1);
		PL.wplist = new ArrayList<>();
		PL.wplist.add(wpfrom);
		// Unlike makeCommands, the plan ends at the hold point on targetBearing. Callers chain
		// legs from its last waypoint.
		double midTurnPerformanceLoss = getPerformanceLoss(midBS, boat.twa, targetTWA);
		if (mid1.performanceLoss > 0.93) mid1.performanceLoss = mid1.performanceLoss - midTurnPerformanceLoss;

		PL.performanceLoss = mid1.performanceLoss;		
		PL.wplist = makeVMGWaypoints.genDirectWPList(init,gf,BP,mid1,mid2,PL.wplist, checkTWA,writeWP,useVMG,addIntermediateWaypoints,window);
		
		PL.DCsleepTime[0] = (long) (init.recoveryTime * 1000) ;  // milliseconds
		if (useCC) {
			PL.command[0] = "cc";		// CC command
			PL.value[0] = targetBearing;
		} else {
			PL.command[0] = "twa";		// TWA command
			PL.value[0] = targetTWA;
		}
		PL.delay[0] = 0;
		PL.delay[0] = 0;
		PL.numCommands = 1;
		
		return PL;
		
	}
	
	/*
	 * get the difference in arrival time (time to threshold) from a list of waypoints
	 * it takes the time from the first to the last object in the list
	 */
	private long getWPTimeDifference(ArrayList<waypoints> wplist){
		// The list must hold at least one waypoint. A single waypoint gives 0.
		waypoints wpStart = wplist.get(0);
		waypoints wpEnd = wplist.get(wplist.size()-1);
		return (wpEnd.arrivalTime - wpStart.arrivalTime);
		
	}
	
	/*
	 * calculate the performance loss for a turn 
	 * When not tacking the loss is the TWA change in radians divided by 25
	 */
	public double getPerformanceLoss(double targetBoatSpeed,double boatTWA, double newTWA){
		double performanceLoss = 0;
		/*
		 * if we are entering a tack and therefore not changing tack do the following
		 */
		if ((utils.sign(boatTWA) == utils.sign(newTWA)) | (boatTWA == 0)){		// is no tack, only turning. This is determined by 'boatTWA' being 0
			// The result is the TWA change in radians divided by 25. A 30° turn gives 0.5236/25,
			// about 0.021.
			performanceLoss = Math.PI / 180 * (Math.abs(Math.toDegrees(Math.abs(boatTWA - newTWA) / 25)));
		} else {		// tackover - use the number of seconds to slew as a constant proportion of the recovery time
			// A tack costs boat speed over 200, so 10 kts gives 0.05.
			performanceLoss = targetBoatSpeed / 200;	
		}
		return performanceLoss;
		
	}
	
	/*
	 * returns the performance loss that has the shortest elapsed time
	 */
	public PLCommands getMinPerformanceLoss(ArrayList<PLCommands> PLList, boolean Feedback){
		long timeCheck = Long.MAX_VALUE;
		int index = 0;
		if (Feedback)		window.addOutputLine("Performance Loss Solutions under consideration");
		for (int i = 0 ; i < PLList.size() ; i++ ){
			PLCommands PL = PLList.get(i);
			if (Feedback)			window.addOutputLine("Solution "+i+" Strategy : " + PL.Strategy+" Elapsed Time : "+(PL.elapsedTime/1000.0)+" Final PL : "+String.format("%.3f", (PL.performanceLoss * 100)));
			if (Feedback) writeDCWindow(PL,window);
			// Strict less-than keeps the earliest strategy on a tie, so Do Nothing wins ties.
			if (PL.elapsedTime < timeCheck) {
				index = i;
				timeCheck = PL.elapsedTime;
			}
		}
		// An empty list fails here, and every caller adds at least one strategy first.
		PLCommands PL = PLList.get(index);
		if (Feedback)			window.addOutputLine(df.format(Calendar.getInstance().getTime())+" Using Solution "+index+" Strategy : " + PL.Strategy+" Elapsed Time : "+(PL.elapsedTime/1000.0)+" Final PL : "+String.format("%.3f", (PL.performanceLoss * 100)));
		return PL;

	}
	
	/*
	 * print the DC commands with TWA bearing sleeptime
	 */
	public static void writeDCWindow(PLCommands PL, Gui window) {
		for (int i = 0 ; i < PL.numCommands ; i++){
			// Locale.ENGLISH keeps a dot as the decimal separator whatever the default locale.
			window.addOutputLine(""+PL.command[i]+String.format(Locale.ENGLISH, " %.3f",Math.toDegrees(PL.value[i]))+" "+PL.DCsleepTime[i]);
			
		}
	}

	
}
