package autoPilot;

/** Best upwind and downwind VMG and top speed, with their TWAs, for each TWS of a vmgTAB */
public class maxVMG {
	public double[] maxSPD;
	public double[] twaMaxDown;
	public double[] twaMaxSPD;
	public double[] twaMaxUp;
	public double[] tws_kts;
	public double[] tws_ms;
	public double[] vmgMaxDown;
	public double[] vmgMaxUp;
}
