/*
 * Stand-in, on this machine, for the app's server and the Instagram API (stubs/, not the real
 * servers); JDK only. Its state is loaded from a data file (stubs/data.txt says its form) and kept
 * in memory: the targets on offer with their counts, what each app user has followed or liked, and
 * coins. Pictures are pics/<id>.png beside the data file.
 * Start: java stubs/server/StubServer.java [port, 8765] [data file, stubs/data.txt]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

public class StubServer {
	/** The targets in offer order, by id: each the fields of its line in the data file. */
	public final Map<String, String[]> targets = new LinkedHashMap<>();
	/** By app user id: the ids of the targets followed or liked, and the coins. */
	public final Map<String, Set<String>> done = new HashMap<>();
	public final Map<String, Integer> coins = new HashMap<>();
	private final File mPics;
	private final HttpServer mHttp;

	public StubServer(int port, File data) throws IOException {
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|");
			if (f[0].equals("app")) {
				coins.put(f[1], Integer.valueOf(f[2]));
				done.put(f[1], new HashSet<>(Arrays.asList(f).subList(3, f.length)));
			} else {
				targets.put(f[1], f);
			}
		}
		mPics = new File(data.getParentFile(), "pics");
		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mHttp.createContext("/", this::handle);
		mHttp.start();
	}

	public void stop() {
		mHttp.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
		Map<String, String> params = new HashMap<>();
		String form = exchange.getRequestURI().getRawQuery() + "&" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
		byte[] body;
		if (path.startsWith("/pics/")) {
			File picture = new File(mPics, path.substring(6));
			body = picture.isFile() ? Files.readAllBytes(picture.toPath()) : null;
		} else if (path.equals("/app")) {
			body = app(params, host).getBytes(StandardCharsets.UTF_8);
		} else {
			body = instagram(path.split("/"), host).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** The app's server: GET /app?action=getfollow5|follow5|follow|like and its params. */
	private String app(Map<String, String> params, String host) {
		String user = params.get("user_id"), followid = params.get("followid");
		switch (String.valueOf(params.get("action"))) {
		case "getfollow5":
			StringJoiner list = new StringJoiner(",", "{\"list\":[", "]}");
			Set<String> userDone = done.getOrDefault(user, Collections.emptySet());
			for (String[] target : targets.values())
				if (!userDone.contains(target[1]))
					list.add("{\"followid\":" + text(target[1]) + ",\"followuser\":" + text(flag(target))
							+ ",\"image_link\":" + text(host + "/pics/" + target[1] + ".png") + "}");
			return list.toString();
		case "follow5":
			done.computeIfAbsent(user, id -> new HashSet<>()).add(followid);
			coins.merge(user, "Y".equals(params.get("followuser")) ? 4 : 2, Integer::sum);
			return "{\"status\":\"ok\",\"coins\":" + coins.get(user) + "}";
		case "follow":
			return "{\"status\":\"" + (act(followid, "user") ? "ok" : "refused") + "\"}";
		case "like":
			return "{\"meta\":{\"code\":" + (act(followid, "media") ? 200 : 400) + "}}";
		default:
			return "{\"status\":\"unknown action\"}";
		}
	}

	/** The Instagram API: GET /v1/users/{id}/ and /v1/media/{id}, POST their /relationship and /likes. */
	private String instagram(String[] path, String host) {
		// Any access_token is accepted here, while the Instagram API rejected calls without a
		// valid one.
		String kind = path.length > 3 && path[2].equals("users") ? "user" : "media";
		String[] t = targets.get(path.length > 3 ? path[3] : "");
		if (t == null || !t[0].equals(kind))
			return "{\"meta\":{\"code\":400}}";
		// A call to /relationship always counts as a follow here and ignores its action parameter,
		// which in the Instagram API picked follow, unfollow and other changes.
		if (path.length > 4) {
			act(t[1], kind);
			return "{\"meta\":{\"code\":200}}";
		}
		String picture = text(host + "/pics/" + t[1] + ".png");
		return "{\"meta\":{\"code\":200},\"data\":" + (kind.equals("user")
				? "{\"username\":" + text(t[2]) + ",\"profile_picture\":" + picture + ",\"bio\":" + text(t[6])
						+ ",\"counts\":{\"follows\":" + t[3] + ",\"followed_by\":" + t[4] + ",\"media\":" + t[5] + "}}"
				: "{\"images\":{\"thumbnail\":{\"url\":" + picture + "}},\"user\":{\"username\":" + text(t[2])
						+ "},\"likes\":{\"count\":" + t[3] + "},\"caption\":" + (t.length > 4 ? "{\"text\":" + text(t[4]) + "}" : "null") + "}") + "}";
	}

	/** Follows a user (followed_by + 1) or likes a media item (likes + 1); false for a target the data doesn't hold. */
	private boolean act(String id, String kind) {
		String[] t = targets.get(id);
		if (t == null || !t[0].equals(kind))
			return false;
		int count = kind.equals("user") ? 4 : 3;
		t[count] = String.valueOf(Integer.parseInt(t[count]) + 1);
		return true;
	}

	private static String flag(String[] target) {
		return target[0].equals("gone") ? target[2] : target[0].equals("user") ? "Y" : "N";
	}

	private static String text(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		new StubServer(port, new File(args.length > 1 ? args[1] : "stubs/data.txt"));
		System.out.println("Stand-in server on http://127.0.0.1:" + port);
	}
}
