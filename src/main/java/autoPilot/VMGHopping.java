/*
 * Holds parallel arrays, each of length nTWA, giving bearing, VMC, speed and TWA per index.
 */
package autoPilot;

class VMGHopping {
	
	int nTWA;
	
	double[] bearing;
	
	double[] vmc;
	
	double[] sog;
	
	double[] twa;
	
	VMGHopping(int nTWA){
		this.nTWA = nTWA;
		bearing = new double[nTWA];
		vmc = new double[nTWA];
		sog = new double[nTWA];
		twa = new double[nTWA];	
	}
}
