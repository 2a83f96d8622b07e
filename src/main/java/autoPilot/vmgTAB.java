package autoPilot;

/**
 * Polar resampled every 0.1 degree of TWA and 0.1 kts of TWS. vmg and sPD are indexed
 * [TWA][TWS].
 */
public class vmgTAB {
	public int nTWA;
	public int nTWS;
	public double[] twa;
	public double[] tws_kts;
	public double[] tws_ms;
	public double[][] vmg;
	public double[][] sPD;
}
