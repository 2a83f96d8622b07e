package autoPilot;

import com.sun.net.httpserver.HttpServer;

import java.awt.Window;

import javax.swing.JDialog;

import raceserver.RaceServer;

/** The race server stand-in on a free port with the program pointed at it, and the sailor's settings */
public class TestRace {

	/** Starts the stand-in with the race start startMinutes from now */
	public static HttpServer startServer(double startMinutes) {
		HttpServer server = RaceServer.start(0, startMinutes);
		AutoPilot.solURL = "http://127.0.0.1:" + server.getAddress().getPort();
		return server;
	}

	/** Settings of the stand-in's sailor and race, logged on */
	public static Initialise logOn(Gui window) throws InterruptedException {
		Initialise init = new Initialise();
		init.username = "skipper";
		init.password = "fairwinds";
		init.race_id = "42";
		serverTime.getNewToken(init, window);
		return init;
	}

	/** Closes the message dialogs now open, as a user pressing OK */
	public static void closeDialogs() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				w.dispose();
			}
		}
	}
}
