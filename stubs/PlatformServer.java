/*
 * Stand-in for the GPS platform's HTTP server, which can't be had here (it also commands the
 * trackers). It answers the app's requests (?act=N&p1=..) from the small data file
 * stubs/platform.txt, in the formats the app parses: records split by '$', fields by '|'.
 * It also serves a placeholder for the upgrade apk at /App/GPSOnLine.apk.
 * Start it from the project's root: java stubs/PlatformServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformServer {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-M-d H:m:s"), DAY = DateTimeFormatter.ofPattern("yyyy-M-d");

	public String version = "", notice = "";
	// vehicle id -> antitheft state, "0" set, "1" cancelled
	public final Map<String, String> antitheft = new ConcurrentHashMap<>();
	// user: ID|NAME|PASSWORD; vehicle: ID|USERID|NAME|ONLINE; position: ID|TIME|LON|LAT|SPEED|ANGLE;
	// alarm: ID|TIME|TYPE|SPEED|ANGLE|VOLTAGE; acc: ID|TIME|ON(1/0)|SPEED|ANGLE|VOLTAGE
	final Map<String, List<String[]>> data = new HashMap<>();
	private HttpServer server;

	public static PlatformServer start(int port, Path dataFile) throws IOException {
		PlatformServer p = new PlatformServer();
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|");
			if (f[0].equals("version")) {
				p.version = f[1];
				p.notice = f[2];
			} else {
				p.data.computeIfAbsent(f[0], k -> new ArrayList<>()).add(java.util.Arrays.copyOfRange(f, 1, f.length));
			}
		}
		p.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		p.server.createContext("/", p::handle);
		p.server.start();
		return p;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String reply;
		if (ex.getRequestURI().getPath().equals("/App/GPSOnLine.apk")) {
			reply = "GPSOnLine " + version + " placeholder apk";
		} else {
			Map<String, String> q = new HashMap<>();
			String query = ex.getRequestURI().getRawQuery();
			for (String pair : (query == null ? "" : query).split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			reply = answer(q);
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	String answer(Map<String, String> q) {
		String id = q.getOrDefault("p1", "");
		List<String> records = new ArrayList<>();
		switch (q.getOrDefault("act", "")) {
			case "31":
				for (String[] u : rows("user"))
					if (u[1].equalsIgnoreCase(id) && u[2].equals(q.get("p2"))) return u[0] + ",0";
				return "0,0";
			case "35":
				for (String[] u : rows("user"))
					if (u[1].equals("demo")) id = u[0];
				// fall through: the demo user's vehicles
			case "9":
				for (String[] v : rows("vehicle"))
					if (v[1].equals(id)) records.add(v[0] + "|" + v[2] + "|" + v[3] + "|" + antitheft.getOrDefault(v[0], "1") + "|" + v[1]);
				break;
			case "0":
				List<String[]> all = events("position", id, LocalDateTime.MIN, LocalDateTime.MAX);
				if (!all.isEmpty()) records.add(position(all.get(all.size() - 1)));
				break;
			case "1":
				for (String[] p : events("position", id, time(q.get("p2")), time(q.get("p3")))) records.add(position(p));
				break;
			case "21":
			case "22":
				// NAME|TYPE|ONLINE|ANGLE|SPEED|VOLTAGE|TIME|GPSTIME
				String[] v = vehicle(id);
				for (String[] e : events(q.get("act").equals("21") ? "alarm" : "acc", id, time(q.get("p2")), time(q.get("p3"))))
					records.add(v[2] + "|" + e[2] + "|" + v[3] + "|" + e[4] + "|" + e[3] + "|" + e[5] + "|" + e[1] + "|" + e[1]);
				break;
			case "7":
				double km = 0;
				String[] last = null;
				for (String[] p : events("position", id, time(q.get("p2")), time(q.get("p3")))) {
					if (last != null) km += distance(last, p);
					last = p;
				}
				return String.format(Locale.ROOT, "%.2f", km);
			case "4":
				if (vehicle(id) == null) return "fail";
				antitheft.put(id, q.get("p2"));
				return "ok";
			case "58":
				return version + "|" + notice;
		}
		return String.join("$", records);
	}

	List<String[]> rows(String kind) {
		return data.getOrDefault(kind, List.of());
	}

	String[] vehicle(String id) {
		for (String[] v : rows("vehicle"))
			if (v[0].equals(id)) return v;
		return null;
	}

	// the rows of one vehicle whose time lies in the range, ends included, in the file's order
	List<String[]> events(String kind, String id, LocalDateTime from, LocalDateTime to) {
		List<String[]> in = new ArrayList<>();
		for (String[] e : rows(kind)) {
			LocalDateTime t = time(e[1]);
			if (e[0].equals(id) && !t.isBefore(from) && !t.isAfter(to)) in.add(e);
		}
		return in;
	}

	// ID|NAME|GPSTIME|ONLINE|LON|LAT|SPEED|ANGLE|ANTITHEFT|USERID|ACC|RECEIVETIME
	String position(String[] p) {
		String[] v = vehicle(p[0]);
		String acc = "0";
		for (String[] e : events("acc", p[0], LocalDateTime.MIN, time(p[1]))) acc = e[2];
		return p[0] + "|" + v[2] + "|" + p[1] + "|" + v[3] + "|" + p[2] + "|" + p[3] + "|" + p[4] + "|" + p[5]
				+ "|" + antitheft.getOrDefault(p[0], "1") + "|" + v[1] + "|" + acc + "|" + p[1];
	}

	// a date alone stands for its midnight
	static LocalDateTime time(String s) {
		s = s.trim();
		return s.contains(" ") ? LocalDateTime.parse(s, TIME) : LocalDate.parse(s, DAY).atStartOfDay();
	}

	// great-circle distance in km between two position rows
	static double distance(String[] a, String[] b) {
		double lat1 = Math.toRadians(Double.parseDouble(a[3])), lat2 = Math.toRadians(Double.parseDouble(b[3]));
		double dLat = lat2 - lat1, dLon = Math.toRadians(Double.parseDouble(b[2]) - Double.parseDouble(a[2]));
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	public static void main(String[] args) throws IOException {
		PlatformServer p = start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/platform.txt"));
		System.out.println("GPSOnLine platform stand-in on http://localhost:" + p.port() + "/");
	}
}
