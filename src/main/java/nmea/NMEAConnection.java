package nmea;

import autoPilot.Gui;
import autoPilot.Initialise;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.w3c.dom.Document;

/**
 * TCP server for a chart plotter. While init.startNMEA is set it listens on the port; a client
 * gets NMEAout, which serverTime writes to. window.NMEAReset drops the client and listens again;
 * an interrupt ends the server.
 */
public class NMEAConnection implements Runnable {

	public volatile PrintWriter NMEAout;
	public volatile boolean connected = false;

	private final int port;
	private final Initialise init;
	private final Gui window;

	public NMEAConnection(int port, Initialise init, Document raceInfo, Gui window) {
		this.port = port;
		this.init = init;
		this.window = window;
	}

	@Override
	public void run() {
		try (ServerSocket server = new ServerSocket(port)) {
			server.setSoTimeout(500);
			window.addOutputLine("NMEA server listening on port " + port);
			while (!Thread.currentThread().isInterrupted()) {
				Socket client = null;
				try {
					if (init.startNMEA) client = server.accept();
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (client == null) {
					Thread.sleep(500);
					continue;
				}
				window.NMEAReset = false;
				NMEAout = new PrintWriter(client.getOutputStream());
				connected = true;
				window.NMEAServerRunning = true;
				window.addOutputLine("NMEA client connected from " + client.getInetAddress().getHostAddress());
				try {
					while (!window.NMEAReset) {
						Thread.sleep(500);
					}
				} finally {
					connected = false;
					window.NMEAServerRunning = false;
					client.close();
					window.addOutputLine("NMEA client disconnected");
				}
			}
		} catch (InterruptedException e) {
			// an interrupt ends the server
		} catch (IOException e) {
			window.addOutputLine("NMEA server on port " + port + " failed: " + e.toString());
		}
	}
}
