// Stand-in for the online sailing race server (which cannot be had here) and for NOAA's GFS
// filter server (nomads.ncep.noaa.gov/cgi-bin/filter_gfs_*.pl, reached through this server
// used as an HTTP proxy). It serves the race list, log-on tokens, race info with course and
// polar, the other boats (gzip), the sailor's boat with chat, a formula weather document,
// map tiles (gzip), delayed commands (post, delete, list), chat, flags and GRIB-framed bodies.
// Everything is computed from one in-memory race that advances in 10 second ticks.
// Start it from the project folder with:  java stubs/raceserver/RaceServer.java PORT [START_MINUTES [LAT LON]]
// (START_MINUTES: race start relative to now, default -30, i.e. under way for half an hour;
// LAT LON: where the sailor's boat starts, default the start mark).
// The client then uses http://127.0.0.1:PORT as its race server and
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT for the NOAA downloads.
package raceserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** A small in-memory race server for running and testing the autopilot client. */
public class RaceServer {

	static final String USER = "skipper";
	static final String PASSWORD = "fairwinds";
	static final int RACE_ID = 42;
	static final String RACE_NAME = "Stand-in Biscay Race";
	static final double MIN_LAT = 44, MAX_LAT = 48, MIN_LON = -7, MAX_LON = -2;
	static final double GOAL_RADIUS = 0.5;
	/** Distance (nm) at which an intermediate mark counts as rounded. */
	static final double MARK_RADIUS = 1.0;
	static final String[] MARK_NAMES = {"Start", "Mark A", "Mark B", "Mark C"};
	static final double[][] MARKS = {{46.0, -2.6}, {46.6, -3.8}, {45.6, -5.2}, {46.4, -6.2}};
	static final double[] TWS_LIST = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 25, 30};
	/** Weather grid and timing. */
	static final double W_LAT_MIN = 43, W_LAT_MAX = 49, W_LON_MIN = -8, W_LON_MAX = -1, W_INC = 0.5;
	static final long HOUR = 3_600_000L, TICK = 10_000L;
	static final double EARTH_NM = 6371000.0 / 1852.0;
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss", Locale.ROOT)
			.withZone(ZoneOffset.UTC);

	public static void main(String[] args) {
		if (args.length < 1) {
			System.out.println("usage: java stubs/raceserver/RaceServer.java PORT [START_MINUTES [LAT LON]]");
			return;
		}
		double[] pos = args.length > 3 ? new double[] {Double.parseDouble(args[2]), Double.parseDouble(args[3])} : MARKS[0];
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Double.parseDouble(args[1]) : -30,
				pos[0], pos[1]);
		System.out.println("Race server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
		System.out.println("user " + USER + ", password " + PASSWORD + ", race " + RACE_ID + " (" + RACE_NAME + ")");
	}

	/** Builds the race state and starts the server on 127.0.0.1:port (0 = any free port). */
	public static HttpServer start(int port, double startMinutes) {
		return start(port, startMinutes, MARKS[0][0], MARKS[0][1]);
	}

	/** As {@link #start(int, double)}, with the sailor's boat starting at lat, lon. */
	public static HttpServer start(int port, double startMinutes, double lat, double lon) {
		State st = new State(System.currentTimeMillis(), startMinutes, lat, lon);
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			server.createContext("/", ex -> serve(ex, () -> route(st, ex)));
			server.createContext("/cgi-bin/", ex -> serve(ex, () -> noaa(ex)));
			server.setExecutor(Executors.newFixedThreadPool(8, r -> {
				Thread t = new Thread(r, "raceserver");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// ---------------------------------------------------------------- formulas

	/** Wind {U, V} in m/s (towards east, towards north) at a place and time. */
	public static double[] wind(double lat, double lon, long epochMs) {
		double h = epochMs / (double) HOUR;
		double tws = 9 + 1.8 * Math.sin(0.9 * (lat - 46) + 2 * Math.PI * h / 30)
				+ 1.2 * Math.cos(0.7 * (lon + 4.5) - 2 * Math.PI * h / 19);
		double twd = 275 + 15 * Math.sin(0.5 * (lon + 4.5) + 2 * Math.PI * h / 41)
				+ 8 * Math.sin(2 * Math.PI * h / 23 + 0.3 * (lat - 46));
		double r = Math.toRadians(twd);
		return new double[] {-tws * Math.sin(r), -tws * Math.cos(r)};
	}

	/** Boat speed in knots at a true wind angle (degrees) and true wind speed (m/s). */
	static double bs(double twaDeg, double twsMs) {
		double a = Math.min(Math.abs(twaDeg), 180);
		if (a == 0 || twsMs <= 0) return 0;
		double p = 1.1 * Math.pow(twsMs * 3600 / 1852, 0.7);
		double peak = p / Math.pow(1 + Math.pow(p / 16, 4), 0.25);
		double rise = 1 - Math.exp(-Math.pow(a / 35, 2.2));
		double x = Math.max(a - 105, 0) / 75;
		return peak * rise * (1 - 0.3 * x * x);
	}

	static double norm360(double d) {
		d %= 360;
		return d < 0 ? d + 360 : d;
	}

	/** Into (-180, 180]. */
	static double norm180(double d) {
		d = norm360(d);
		return d > 180 ? d - 360 : d;
	}

	/** Great circle distance in nm. */
	static double dist(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dp / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
		return 2 * EARTH_NM * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** Position {lat, lon} reached from a start along a bearing (degrees) for nm nautical miles. */
	static double[] move(double lat, double lon, double bearing, double nm) {
		double d = nm / EARTH_NM, b = Math.toRadians(bearing), p1 = Math.toRadians(lat);
		double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(b));
		double l2 = Math.toRadians(lon) + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(p1),
				Math.cos(d) - Math.sin(p1) * Math.sin(p2));
		return new double[] {Math.toDegrees(p2), norm180(Math.toDegrees(l2))};
	}

	static String f(int decimals, double v) {
		return String.format(Locale.ROOT, "%." + decimals + "f", v);
	}

	/** A number without a trailing ".0" when it is whole (43, -8, 0.5). */
	static String num(double v) {
		return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	static void el(StringBuilder sb, String name, Object value) {
		sb.append('<').append(name).append('>').append(esc(String.valueOf(value).trim())).append("</").append(name)
				.append('>');
	}

	// ---------------------------------------------------------------- state

	/** One boat: position, last command and course progress. */
	static class Boat {
		final long id;
		final String name, type;
		double lat, lon, cog;
		String cmdType = "cc";
		double cmdValue;
		boolean hasCmd, stopped, finished;
		long finishTime;
		int leg = 1;

		Boat(long id, String name, String type, double lat, double lon) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.lat = lat;
			this.lon = lon;
		}
	}

	/** What a boat is doing at one moment: angles in degrees, sog in knots, tws in m/s. */
	record Sail(double cog, double twa, double sog, double twd, double tws) {}

	record Command(int id, long time, String type, double value) {}

	record Chat(long time, int channel, String name, String msg) {}

	/** The whole race; every method is synchronized on it. */
	static class State {
		final long raceStart;
		long lastTick;
		int nextCmdId = 1;
		final Boat me;
		final List<Boat> others = new ArrayList<>();
		final List<Command> pending = new ArrayList<>();
		final List<Chat> chats = new ArrayList<>();
		final Set<String> tokens = new HashSet<>();
		List<Integer> flags = new ArrayList<>();

		State(long now, double startMinutes, double lat, double lon) {
			me = new Boat(235000001L, USER, "Stand-in 40", lat, lon);
			raceStart = (now + Math.round(startMinutes * 60000)) / 1000 * 1000;
			lastTick = Math.floorDiv(now, TICK) * TICK;
			String[] names = {"Alpha", "Bravo", "Charlie"};
			double[][] pos = {{45.2, -4.0, 50}, {47.2, -3.0, -120}, {46.8, -5.8, 90}};
			for (int i = 0; i < names.length; i++) {
				Boat b = new Boat(235000002L + i, names[i], "Stand-in 40", pos[i][0], pos[i][1]);
				b.cmdType = "twa";
				b.cmdValue = pos[i][2];
				b.hasCmd = true;
				others.add(b);
			}
		}

		synchronized String login(String user, String password, String race) {
			if (!USER.equals(user) || !PASSWORD.equals(password) || !String.valueOf(RACE_ID).equals(race)) return null;
			String t = UUID.randomUUID().toString().replace("-", "");
			tokens.add(t);
			return t;
		}

		synchronized boolean valid(String token) {
			return token != null && tokens.contains(token);
		}

		boolean moving(Boat b, long t) {
			return t >= raceStart && b.hasCmd && !b.stopped && !b.finished;
		}

		/** The boat's sailing values at its position and time t. */
		Sail sail(Boat b, long t) {
			double[] w = wind(b.lat, b.lon, t);
			double tws = Math.hypot(w[0], w[1]);
			double twd = norm360(Math.toDegrees(Math.atan2(-w[0], -w[1])));
			if (!moving(b, t)) return new Sail(b.cog, 0, 0, twd, tws);
			double cog, twa;
			if ("cc".equals(b.cmdType)) {
				cog = norm360(b.cmdValue);
				twa = norm180(twd - cog);
			} else {
				twa = norm180(b.cmdValue);
				cog = norm360(twd - twa);
			}
			return new Sail(cog, twa, bs(twa, tws), twd, tws);
		}

		/** Runs every missed 10 s tick up to now. */
		synchronized void advance(long now) {
			long target = Math.floorDiv(now, TICK) * TICK;
			for (long t = lastTick + TICK; t <= target; t += TICK) tick(t);
			if (target > lastTick) lastTick = target;
		}

		void tick(long t) {
			pending.sort(Comparator.comparingLong(Command::time).thenComparingInt(Command::id));
			while (!pending.isEmpty() && pending.get(0).time() <= t) execute(pending.remove(0));
			if (moving(me, t)) {
				Sail s = sail(me, t);
				me.cog = s.cog();
				double[] p = move(me.lat, me.lon, s.cog(), s.sog() * TICK / HOUR);
				me.lat = p[0];
				me.lon = p[1];
				checkMarks(t);
			}
			for (Boat b : others) if (moving(b, t)) moveOther(b, t);
		}

		void execute(Command c) {
			if (me.finished) return;
			me.hasCmd = true;
			me.cmdType = c.type();
			me.cmdValue = c.value();
			me.stopped = "twa".equals(c.type()) && c.value() == 0;
		}

		void checkMarks(long t) {
			int last = MARKS.length - 1;
			double d = dist(me.lat, me.lon, MARKS[me.leg][0], MARKS[me.leg][1]);
			if (me.leg < last && d < MARK_RADIUS) {
				me.leg++;
			} else if (me.leg == last && d < GOAL_RADIUS) {
				me.finished = true;
				me.finishTime = t;
				System.out.println("Boat " + me.name + " finished at " + TIME.format(Instant.ofEpochMilli(t)));
			}
		}

		/** Moves another boat on its fixed twa, bouncing off the edges of the race box. */
		void moveOther(Boat b, long t) {
			double twa = b.cmdValue;
			double[] tries = {twa, -twa, norm180(twa - 180), norm180(180 - twa)};
			for (double a : tries) {
				b.cmdValue = a;
				Sail s = sail(b, t);
				double[] p = move(b.lat, b.lon, s.cog(), s.sog() * TICK / HOUR);
				if (p[0] > MIN_LAT + 0.05 && p[0] < MAX_LAT - 0.05 && p[1] > MIN_LON + 0.05 && p[1] < MAX_LON - 0.05) {
					b.cog = s.cog();
					b.lat = p[0];
					b.lon = p[1];
					return;
				}
			}
			b.cmdValue = twa;
		}

		/** Distance to go in nm from a position along the course from mark index leg. */
		double dtg(double lat, double lon, int leg) {
			double d = dist(lat, lon, MARKS[leg][0], MARKS[leg][1]);
			for (int k = leg; k < MARKS.length - 1; k++) d += dist(MARKS[k][0], MARKS[k][1], MARKS[k + 1][0], MARKS[k + 1][1]);
			return d;
		}

		/** Distance in nm from the boat to the rhumb line of its current leg (flat local projection). */
		double dbl() {
			double[] a = MARKS[me.leg - 1], b = MARKS[me.leg];
			double k = Math.cos(Math.toRadians((a[0] + b[0]) / 2)) * 60;
			double bx = (b[1] - a[1]) * k, by = (b[0] - a[0]) * 60;
			double px = (me.lon - a[1]) * k, py = (me.lat - a[0]) * 60;
			return Math.abs(bx * py - by * px) / Math.hypot(bx, by);
		}

		synchronized int addCommand(long received, String type, double value, double delaySec) {
			long time = Math.round((received + delaySec * 1000) / 1000.0) * 1000;
			Command c = new Command(nextCmdId++, time, type, value);
			pending.add(c);
			return c.id();
		}

		synchronized int deleteCommands(Set<Integer> ids) {
			int before = pending.size();
			pending.removeIf(c -> ids.contains(c.id()));
			return before - pending.size();
		}

		synchronized String commandList() {
			pending.sort(Comparator.comparingLong(Command::time).thenComparingInt(Command::id));
			StringBuilder sb = new StringBuilder("<commands>");
			for (Command c : pending) {
				sb.append("<command>");
				el(sb, "id", c.id());
				el(sb, "time", c.time());
				el(sb, "type", c.type());
				el(sb, "value", f(3, c.value()));
				sb.append("</command>");
			}
			return sb.append("</commands>").toString();
		}

		synchronized void chat(long time, int channel, String name, String msg) {
			chats.add(new Chat(time, channel, name, msg));
		}

		synchronized void hoist(List<Integer> list) {
			flags = new ArrayList<>(list);
			System.out.println("Flags hoisted: " + flags);
		}

		synchronized String raceInfo() {
			StringBuilder sb = new StringBuilder("<race>");
			el(sb, "id", RACE_ID);
			el(sb, "name", RACE_NAME);
			el(sb, "start_time", TIME.format(Instant.ofEpochMilli(raceStart)) + " +0000");
			el(sb, "boaturl", "/webclient/boat_" + RACE_ID + ".xml");
			el(sb, "weatherurl", "/webclient/weather_" + RACE_ID + ".xml");
			el(sb, "tilemap", "l");
			el(sb, "minlat", num(MIN_LAT));
			el(sb, "maxlat", num(MAX_LAT));
			el(sb, "minlon", num(MIN_LON));
			el(sb, "maxlon", num(MAX_LON));
			el(sb, "goal_radius", num(GOAL_RADIUS));
			for (int i = 0; i < MARKS.length; i++) {
				sb.append("<waypoint>");
				el(sb, "name", MARK_NAMES[i]);
				el(sb, "lat", Double.toString(MARKS[i][0]));
				el(sb, "lon", Double.toString(MARKS[i][1]));
				sb.append("</waypoint>");
			}
			StringBuilder twa = new StringBuilder(), tws = new StringBuilder(), rows = new StringBuilder();
			for (int a = 0; a <= 180; a++) twa.append(a == 0 ? "" : " ").append(a);
			for (int j = 0; j < TWS_LIST.length; j++) tws.append(j == 0 ? "" : " ").append(num(TWS_LIST[j]));
			for (int a = 0; a <= 180; a++) {
				if (a > 0) rows.append(';');
				for (int j = 0; j < TWS_LIST.length; j++) rows.append(j == 0 ? "" : " ").append(f(3, bs(a, TWS_LIST[j])));
			}
			el(sb, "twa_splined", twa);
			el(sb, "tws_splined", tws);
			el(sb, "bs_splined", rows);
			return sb.append("</race>").toString();
		}

		synchronized String boatList() {
			StringBuilder sb = new StringBuilder("<boats>");
			for (Boat b : others) {
				Sail s = sail(b, lastTick);
				sb.append("<boat>");
				el(sb, "id", b.id);
				el(sb, "name", b.name);
				el(sb, "type", b.type);
				el(sb, "lat", f(6, b.lat));
				el(sb, "lon", f(6, b.lon));
				el(sb, "cog", f(6, Math.toRadians(s.cog())));
				sb.append("</boat>");
			}
			return sb.append("</boats>").toString();
		}

		synchronized String boat(double chatTime, Integer channel) {
			Sail s = sail(me, lastTick);
			double dtg = me.finished ? 0 : dtg(me.lat, me.lon, me.leg);
			int rank = 1;
			for (Boat b : others) if (dtg(b.lat, b.lon, me.leg) < dtg) rank++;
			StringBuilder sb = new StringBuilder("<boat>");
			el(sb, "id", me.id);
			el(sb, "boatName", me.name);
			el(sb, "type", me.type);
			el(sb, "MMSI", me.id);
			el(sb, "lat", f(6, me.lat));
			el(sb, "lon", f(6, me.lon));
			el(sb, "cog", f(6, Math.toRadians(s.cog())));
			el(sb, "sog", f(3, s.sog()));
			el(sb, "twa", f(6, Math.toRadians(s.twa())));
			el(sb, "twd", f(6, Math.toRadians(s.twd())));
			el(sb, "tws", f(3, s.tws()));
			el(sb, "eff", "1.0");
			el(sb, "dist_loss", "0");
			el(sb, "dtg", f(3, dtg));
			el(sb, "dbl", f(3, me.finished ? 0 : dbl()));
			el(sb, "ranking", rank + "/" + (others.size() + 1));
			el(sb, "current_leg", me.leg);
			el(sb, "last_cmd_type", me.cmdType);
			el(sb, "race_finished", me.finished);
			if (me.finished) el(sb, "finish_time", TIME.format(Instant.ofEpochMilli(me.finishTime)));
			el(sb, "serverTimeStamp", lastTick);
			sb.append("<chats>");
			for (Chat c : chats) {
				if ((channel == null || c.channel() == channel) && c.time() / 1000.0 > chatTime) {
					sb.append("<chat>");
					el(sb, "name", c.name());
					el(sb, "msg", c.msg());
					sb.append("</chat>");
				}
			}
			return sb.append("</chats></boat>").toString();
		}
	}

	/** The weather document of the 6-hourly issue current at now. */
	static String weather(long now) {
		long issue = Math.floorDiv(now, 6 * HOUR) * 6 * HOUR;
		int nLat = (int) Math.round((W_LAT_MAX - W_LAT_MIN) / W_INC) + 1;
		int nLon = (int) Math.round((W_LON_MAX - W_LON_MIN) / W_INC) + 1;
		StringBuilder sb = new StringBuilder("<weatherinfo>");
		el(sb, "issue_time", TIME.format(Instant.ofEpochMilli(issue)));
		el(sb, "lat_min", num(W_LAT_MIN));
		el(sb, "lat_max", num(W_LAT_MAX));
		el(sb, "lon_min", num(W_LON_MIN));
		el(sb, "lon_max", num(W_LON_MAX));
		el(sb, "lat_increment", num(W_INC));
		el(sb, "lon_increment", num(W_INC));
		el(sb, "lat_n_points", nLat);
		el(sb, "lon_n_points", nLon);
		el(sb, "next_update", TIME.format(Instant.ofEpochMilli(issue + 6 * HOUR)));
		for (int k = 0; k <= 16; k++) {
			long t = issue + k * 3 * HOUR;
			StringBuilder u = new StringBuilder(), v = new StringBuilder();
			for (int i = 0; i < nLat; i++) {
				if (i > 0) {
					u.append(';');
					v.append(';');
				}
				for (int j = 0; j < nLon; j++) {
					double[] w = wind(W_LAT_MIN + i * W_INC, W_LON_MIN + j * W_INC, t);
					u.append(j == 0 ? "" : " ").append(f(3, w[0]));
					v.append(j == 0 ? "" : " ").append(f(3, w[1]));
				}
			}
			sb.append("<frame time=\"").append(TIME.format(Instant.ofEpochMilli(t))).append("\">");
			el(sb, "U", u);
			el(sb, "V", v);
			sb.append("</frame>");
		}
		return sb.append("</weatherinfo>").toString();
	}

	// ---------------------------------------------------------------- HTTP

	/** A reply: status, content type and body. */
	record Reply(int status, String type, byte[] body) {
		static Reply xml(String s) {
			return new Reply(200, "text/xml; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Reply gzip(String s) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
				gz.write(s.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return new Reply(200, "application/x-gzip", bo.toByteArray());
		}

		static Reply error(int status, String text) {
			return new Reply(status, "text/plain; charset=utf-8", (text + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	interface Handler {
		Reply handle() throws IOException;
	}

	static void serve(HttpExchange ex, Handler h) throws IOException {
		Reply r;
		try {
			r = h.handle();
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = Reply.error(500, "internal error: " + e);
		}
		try (OutputStream out = ex.getResponseBody()) {
			ex.getResponseHeaders().set("Content-Type", r.type());
			boolean head = "HEAD".equals(ex.getRequestMethod());
			ex.sendResponseHeaders(r.status(), head ? -1 : r.body().length);
			if (!head) out.write(r.body());
		}
	}

	/** Parameters of a query string or form body, split on both '&' and ';'. */
	static Map<String, String> params(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null) return m;
		for (String part : raw.split("[&;]")) {
			if (part.isEmpty()) continue;
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	static final Pattern RACE_DOC = Pattern.compile("/webclient/(webclient/auth_raceinfo|race|boat|weather)_(\\d+)\\.xml");
	static final Pattern TILE = Pattern.compile("/site_media/maps/tiles/(\\w+)/(-?\\d+)_(-?\\d+)\\.xml\\.z");
	static final Pattern NOAA = Pattern.compile("/cgi-bin/filter_gfs_[\\w.]+\\.pl");

	static Reply route(State st, HttpExchange ex) throws IOException {
		long now = System.currentTimeMillis();
		st.advance(now);
		String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		boolean get = "GET".equals(method) || "HEAD".equals(method), post = "POST".equals(method);
		if (path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
		if (path.equals("/webclient/races.xml")) {
			if (!get) return Reply.error(405, "method not allowed");
			return Reply.xml("<races><race><id>" + RACE_ID + "</id><name>" + esc(RACE_NAME) + "</name></race></races>");
		}
		if (path.equals("/webclient/authenticate.xml")) {
			if (!get) return Reply.error(405, "method not allowed");
			String t = st.login(q.get("username"), q.get("password"), q.get("race_id"));
			return Reply.xml(t == null ? "<authenticate></authenticate>" : "<authenticate><token>" + t + "</token></authenticate>");
		}
		Matcher tile = TILE.matcher(path);
		if (tile.matches()) {
			if (!get) return Reply.error(405, "method not allowed");
			return Reply.gzip("<tile><map>" + tile.group(1) + "</map><i>" + tile.group(2) + "</i><j>" + tile.group(3)
					+ "</j><polygons></polygons></tile>");
		}
		Matcher doc = RACE_DOC.matcher(path);
		boolean known = doc.matches() && doc.group(2).equals(String.valueOf(RACE_ID));
		String kind = known ? doc.group(1) : switch (path) {
			case "/webclient/command/post", "/webclient/command/delete", "/webclient/command/list.xml",
					"/webclient/chat/post", "/webclient/flag/post" -> path;
			default -> null;
		};
		if (kind == null) return Reply.error(404, "not found: " + path);
		if (!st.valid(q.get("token"))) return Reply.error(403, "invalid or missing token");
		boolean wantPost = kind.endsWith("/post") || kind.endsWith("/delete");
		if (wantPost ? !post : !get) return Reply.error(405, "method not allowed");
		Map<String, String> body = post ? params(readBody(ex.getRequestBody())) : Map.of();
		switch (kind) {
			case "webclient/auth_raceinfo":
				return Reply.xml(st.raceInfo());
			case "race":
				return Reply.gzip(st.boatList());
			case "boat": {
				Double chatTime = number(q.getOrDefault("chattime", "0"));
				Integer channel = q.containsKey("channel") ? integer(q.get("channel")) : null;
				if (chatTime == null || (q.containsKey("channel") && channel == null)) return Reply.error(400, "bad chattime or channel");
				return Reply.xml(st.boat(chatTime, channel));
			}
			case "weather":
				return Reply.xml(weather(now));
			case "/webclient/command/post": {
				String type = body.get("command");
				Double value = number(body.get("value")), delay = number(body.getOrDefault("delay", "0"));
				if (!"cc".equals(type) && !"twa".equals(type) || value == null || delay == null || delay < 0
						|| "twa".equals(type) && Math.abs(value) > 180) return Reply.error(400, "bad command, value or delay");
				return Reply.xml("<command><id>" + st.addCommand(now, type, value, delay) + "</id></command>");
			}
			case "/webclient/command/delete": {
				Set<Integer> ids = new HashSet<>();
				for (String s : body.getOrDefault("ids", "").split(",")) {
					if (s.isBlank()) continue;
					Integer id = integer(s.trim());
					if (id == null) return Reply.error(400, "bad id: " + s);
					ids.add(id);
				}
				return Reply.xml("<deleted>" + st.deleteCommands(ids) + "</deleted>");
			}
			case "/webclient/command/list.xml":
				return Reply.xml(st.commandList());
			case "/webclient/chat/post": {
				Integer channel = integer(body.get("channel"));
				String msg = body.getOrDefault("msg", "").trim(), name = body.getOrDefault("name", USER).trim();
				if (channel == null || msg.isEmpty()) return Reply.error(400, "bad channel or empty msg");
				st.chat(now, channel, name.isEmpty() ? USER : name, msg);
				return Reply.xml("<chat>ok</chat>");
			}
			default: { // flag/post
				List<Integer> flags = new ArrayList<>();
				for (String s : body.getOrDefault("flags", "").split(",")) {
					if (s.isBlank()) continue;
					Integer flag = integer(s.trim());
					if (flag == null) return Reply.error(400, "bad flag: " + s);
					flags.add(flag);
				}
				st.hoist(flags);
				StringBuilder sb = new StringBuilder();
				for (int flag : flags) sb.append(sb.length() == 0 ? "" : ",").append(flag);
				return Reply.xml("<flags>" + sb + "</flags>");
			}
		}
	}

	/** NOAA filter stand-in: a GRIB-framed body describing the requested field. */
	static Reply noaa(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		if (!NOAA.matcher(path).matches() || !q.containsKey("file") || !q.containsKey("dir"))
			return Reply.error(404, "not found: " + path);
		StringBuilder vars = new StringBuilder(), levs = new StringBuilder();
		for (String k : q.keySet()) {
			if (k.startsWith("var_")) vars.append(vars.length() == 0 ? "" : ",").append(k.substring(4));
			if (k.startsWith("lev_")) levs.append(levs.length() == 0 ? "" : ",").append(k.substring(4));
		}
		String text = "stand-in GFS " + path.substring(path.lastIndexOf('/') + 1) + " file=" + q.get("file")
				+ " dir=" + q.get("dir") + " vars=" + vars + " levs=" + levs + " box=" + q.get("leftlon") + ","
				+ q.get("rightlon") + "," + q.get("toplat") + "," + q.get("bottomlat") + " ";
		byte[] desc = text.getBytes(StandardCharsets.US_ASCII);
		// The real NOAA filter returns GRIB2 messages holding the requested fields. This stub
		// returns something different: a 16-byte GRIB2 indicator section ("GRIB", two reserved
		// bytes, discipline 0, edition 2, an 8-byte total length), then the request echoed as
		// ASCII text in place of the data sections, then "7777".
		ByteBuffer bb = ByteBuffer.allocate(16 + desc.length + 4);
		bb.put("GRIB".getBytes(StandardCharsets.US_ASCII)).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 2);
		bb.putLong(bb.capacity()).put(desc).put("7777".getBytes(StandardCharsets.US_ASCII));
		return new Reply(200, "application/octet-stream", bb.array());
	}

	static String readBody(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	static Double number(String s) {
		try {
			double d = Double.parseDouble(s.trim());
			return Double.isFinite(d) ? d : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static Integer integer(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}
}
