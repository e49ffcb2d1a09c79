// Stand-in for the game's servers, which can't be had here: the rankings API (puntaje.php,
// nombre.php, ranking.php), the other-apps list with its icons (apps.txt, imagenes/NAME) and the
// feedback form (dislike_email.php). One HTTP server on a loopback port, keeping all in memory.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

	/** One player of one package at one difficulty. */
	static class Player {
		int id;
		String name, country;
		Map<Integer, long[]> levels = new HashMap<Integer, long[]>(); // level -> {best points, time}
		long total, totalTime;
	}

	private final HttpServer server;
	private final Map<String, Map<Integer, Player>> boards = new HashMap<String, Map<Integer, Player>>();
	private int lastUserId = 0;
	/** The time scores are stamped with and periods are counted from. */
	public Clock clock = Clock.systemUTC();
	/** Each feedback message received: {email, game, message}. */
	public final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

	public StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rankings_api/puntaje.php", e -> reply(e, 200, score(query(e))));
		server.createContext("/rankings_api/nombre.php", e -> reply(e, 200, rename(query(e))));
		server.createContext("/rankings_api/ranking.php", e -> reply(e, 200, ranking(query(e))));
		server.createContext("/apps_api/apps.txt", e -> file(e, "apps.txt"));
		server.createContext("/apps_api/imagenes/", e -> file(e, "imagenes/" + e.getRequestURI().getPath().substring("/apps_api/imagenes/".length())));
		server.createContext("/apps_api/dislike_email.php", e -> reply(e, 200, feedback(e)));
		server.start();
	}

	/** The base address, ending in a slash: append rankings_api/ or apps_api/. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	synchronized String score(Map<String, String> q) {
		int userId = q.containsKey("id_usuario") ? Integer.parseInt(q.get("id_usuario")) : 0;
		String expected = md5(q.get("paquete") + "---" + q.get("nombre") + "-" + userId + "---" + q.get("puntos") + "--"
				+ q.get("puntos_general") + "---" + q.get("nivel") + "--" + q.get("dificultad"));
		if (!expected.equals(q.get("v")))
			return "0";
		Map<Integer, Player> board = board(q.get("paquete"), q.get("dificultad"));
		if (userId == 0)
			userId = ++lastUserId;
		Player p = board.get(userId);
		if (p == null) {
			p = new Player();
			p.id = userId;
			board.put(userId, p);
		}
		long now = clock.millis();
		p.name = q.get("nombre");
		if (q.get("pais") != null && !q.get("pais").equals(""))
			p.country = q.get("pais");
		int level = Integer.parseInt(q.get("nivel"));
		long points = Long.parseLong(q.get("puntos"));
		long[] best = p.levels.get(level);
		if (best == null || points > best[0])
			p.levels.put(level, new long[] { points, now });
		p.total = Long.parseLong(q.get("puntos_general"));
		p.totalTime = now;
		int levelRank = 1, gameRank = 1;
		for (Player o : board.values()) {
			if (o.levels.containsKey(level) && o.levels.get(level)[0] > p.levels.get(level)[0])
				levelRank++;
			if (o.total > p.total)
				gameRank++;
		}
		return levelRank + ";" + gameRank + ";" + p.id + ";" + p.country;
	}

	synchronized String rename(Map<String, String> q) {
		int userId = Integer.parseInt(q.get("id_usuario"));
		String expected = md5(q.get("paquete") + "---" + q.get("nombre") + "---" + (userId * 123456L));
		if (!expected.equals(q.get("v")))
			return "0";
		boolean found = false;
		for (Map.Entry<String, Map<Integer, Player>> board : boards.entrySet()) {
			if (board.getKey().startsWith(q.get("paquete") + "/") && board.getValue().containsKey(userId)) {
				board.getValue().get(userId).name = q.get("nombre");
				found = true;
			}
		}
		return found ? "ok" : "0";
	}

	synchronized String ranking(Map<String, String> q) {
		final Integer level = q.containsKey("nivel") ? Integer.valueOf(q.get("nivel")) : null;
		long since = 0;
		String period = q.get("periodo");
		if (period != null) {
			int days = period.equals("hoy") ? 1 : period.equals("semana") ? 7 : period.equals("mes") ? 30 : 365;
			since = clock.millis() - days * 24L * 60 * 60 * 1000;
		}
		Map<Integer, Player> board = board(q.get("paquete"), q.get("dificultad"));
		List<long[]> rows = new ArrayList<long[]>(); // {points, userId}
		for (Player p : board.values()) {
			long[] entry = level == null ? new long[] { p.total, p.totalTime } : p.levels.get(level);
			if (entry == null || entry[1] < since || (q.containsKey("pais") && !q.get("pais").equals(p.country)))
				continue;
			rows.add(new long[] { entry[0], p.id });
		}
		Collections.sort(rows, (a, b) -> a[0] != b[0] ? Long.compare(b[0], a[0]) : Long.compare(a[1], b[1]));
		int quantity = Integer.parseInt(q.get("cantidad"));
		int from = Integer.parseInt(q.get("desde"));
		if (q.containsKey("id_usuario")) {
			for (int i = 0; i < rows.size(); i++)
				if (rows.get(i)[1] == Long.parseLong(q.get("id_usuario")))
					from = i / quantity * quantity;
		}
		StringBuilder body = new StringBuilder();
		for (int i = Math.max(0, from); i < rows.size() && i < from + quantity; i++) {
			Player p = board.get((int) rows.get(i)[1]);
			body.append(body.length() > 0 ? "\n" : "").append(i + 1).append(';').append(p.name).append(';')
					.append(rows.get(i)[0]).append(';').append(p.id).append(';').append(p.country);
		}
		return body.length() > 0 ? body.toString() : "0";
	}

	String feedback(HttpExchange e) throws IOException {
		Map<String, String> form = parse(new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		messages.add(new String[] { form.get("email"), form.get("game"), form.get("message") });
		System.out.println("feedback from '" + form.get("email") + "' about " + form.get("game") + ": " + form.get("message"));
		return "ok";
	}

	private Map<Integer, Player> board(String packageName, String difficulty) {
		String key = packageName + "/" + difficulty;
		if (!boards.containsKey(key))
			boards.put(key, new LinkedHashMap<Integer, Player>());
		return boards.get(key);
	}

	private void file(HttpExchange e, String name) throws IOException {
		InputStream in = name.contains("..") ? null : StandInServer.class.getResourceAsStream(name);
		if (in == null) {
			reply(e, 404, "not found");
			return;
		}
		byte[] data = in.readAllBytes();
		in.close();
		e.sendResponseHeaders(200, data.length);
		e.getResponseBody().write(data);
		e.close();
	}

	private static Map<String, String> query(HttpExchange e) {
		return parse(e.getRequestURI().getRawQuery());
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> map = new HashMap<String, String>();
		if (s != null && !s.equals("")) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static void reply(HttpExchange e, int status, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		e.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = e.getResponseBody();
		out.write(data);
		e.close();
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes()))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
