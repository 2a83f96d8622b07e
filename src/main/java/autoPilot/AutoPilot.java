package autoPilot;

import java.io.IOException;
import java.util.TimeZone;

/**
 * The start of the program and its command loop.
 */
public class AutoPilot {

	/** The race server, from -DsolURL */
	public static String solURL = System.getProperty("solURL", "http://www.sailonline.org");
	/** The local time zone, taken before NOAAGrib changes the default zone */
	public static TimeZone local = TimeZone.getDefault();

	/** Hoists the flags on the boat */
	public static void hoistMaydayFlag(Initialise init, currentBoatInfo boat, int[] flags) throws IOException {
		StringBuilder list = new StringBuilder();
		for (int flag : flags) {
			list.append(list.length() > 0 ? "," : "").append(flag);
		}
		DCFactory.post("/webclient/flag/post/", init.token, "flags=" + list);
	}

	public static void main(String[] args) {
	}
}
