/*
 * Holds a polar peak's bearing, VMC, speed and TWA, plus its opposite bearing.
 */
package autoPilot;

public class PolarPeaks {
	public double bearing;
	public double reverseBearing;
	public double vmc;
	public double twa;
	public double sog;
	public short peakType;
	public final short N = 2;
	public final short W = 3;
	public double bearingDiff;
	
	public void reverseBearing(){
		reverseBearing = bearing - Math.PI;
		// Wraps negative results: bearing π/2 gives 3π/2.
		if (reverseBearing < 0) reverseBearing += 2 * Math.PI;
	}
}
