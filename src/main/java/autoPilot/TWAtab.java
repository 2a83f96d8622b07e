package autoPilot;

/** Holds TWA values and whether each one was found */
class TWAtab {
	int nval;
	/**
	 * TWA and isFound are parallel arrays with a fixed length of six.
	 */
	double[] TWA = new double[6];
	boolean[] isFound = new boolean[6];
}
