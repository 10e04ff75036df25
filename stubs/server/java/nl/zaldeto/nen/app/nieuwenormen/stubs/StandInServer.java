/*
 * Stand-in for the two servers the app talks to, which can't be had here: the norms feed (under
 * /feed/, the setting feed.server.url) and the push server (under /push/, the setting
 * push.server.url). It serves the data files in stubs/server/data, pages the norm lists for real
 * and keeps each device's push settings in memory. While the system property stand-in.down is
 * true it answers every request with 503, as a server that is down.
 */
package nl.zaldeto.nen.app.nieuwenormen.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StandInServer {

	static final int PAGE_SIZE = 5;

	private final HttpServer server;
	private final JsonObject normen = read("normen.json");
	/** Push records per projectId and deviceId, with each type's enabled flag and the highest norm id seen. */
	private final Map<String, JsonObject> devices = new HashMap<String, JsonObject>();

	/** Starts on a free port of this machine's loopback address. */
	public StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/feed/", exchange -> { if (!down(exchange)) feed(exchange); });
		server.createContext("/push/", exchange -> { if (!down(exchange)) push(exchange); });
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static boolean down(HttpExchange exchange) throws IOException {
		boolean down = Boolean.getBoolean("stand-in.down");
		if (down)
			send(exchange, 503, null);
		return down;
	}

	private static JsonObject read(String name) {
		return JsonParser.parseReader(new InputStreamReader(
			StandInServer.class.getResourceAsStream("/stubdata/" + name), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private void feed(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		JsonObject content;
		if (path.equals("/feed/app/vakgebieden.htm") || path.equals("/feed/appenglish/areas-of-expertise.htm")) {
			content = read(path.startsWith("/feed/app/") ? "vakgebieden-nl.json" : "vakgebieden-en.json");
			for (JsonElement vakgebied : content.getAsJsonArray("vakgebieden")) {
				int id = vakgebied.getAsJsonObject().getAsJsonArray("vakgebied").get(0).getAsInt();
				vakgebied.getAsJsonObject().addProperty("jsonLink", url() + "feed/normen.htm?channel=json&vakgebied=" + id);
			}
		} else if (path.equals("/feed/normen.htm") && normen.has(query.getOrDefault("vakgebied", ""))) {
			JsonObject all = normen.getAsJsonObject(query.get("vakgebied"));
			int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
			content = new JsonObject();
			content.add("normen", page(all.getAsJsonArray("normen"), offset));
			content.add("popular", page(all.getAsJsonArray("popular"), offset));
		} else {
			send(exchange, 404, null);
			return;
		}
		JsonObject feed = new JsonObject();
		feed.add("content", content);
		send(exchange, 200, feed);
	}

	private static JsonArray page(JsonArray list, int offset) {
		JsonArray page = new JsonArray();
		for (int i = offset; i < Math.min(offset + PAGE_SIZE, list.size()); i++)
			page.add(list.get(i));
		return page;
	}

	private synchronized void push(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean post = exchange.getRequestMethod().equals("POST");
		JsonObject request = post
			? JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()
			: new Gson().toJsonTree(query(exchange.getRequestURI().getRawQuery())).getAsJsonObject();
		if (!path.equals("/push/settings") && !(post && path.equals("/push/settings/lastseen"))) {
			send(exchange, 404, null);
			return;
		}
		JsonObject device = device(request.get("projectId").getAsString(), request.get("deviceId").getAsString());
		JsonObject types = device.getAsJsonObject("enabled");
		JsonObject lastSeen = device.getAsJsonObject("lastSeen");
		JsonArray sent = post && request.has("messageTypes") ? request.getAsJsonArray("messageTypes") : new JsonArray();
		if (path.endsWith("/lastseen")) {
			for (JsonElement type : sent) {
				String id = type.getAsJsonObject().get("messageType").getAsString();
				lastSeen.addProperty(id, highestId(id));
			}
		} else if (post) {
			if (request.has("language"))
				device.addProperty("language", request.get("language").getAsString());
			for (JsonElement type : sent)
				types.add(type.getAsJsonObject().get("messageType").getAsString(), type.getAsJsonObject().get("enabled"));
		}
		send(exchange, 200, settings(device));
	}

	private JsonObject device(String projectId, String deviceId) {
		JsonObject device = devices.get(projectId + "/" + deviceId);
		if (device == null) {
			device = new JsonObject();
			device.addProperty("projectId", projectId);
			device.addProperty("deviceId", deviceId);
			device.addProperty("deviceType", "android");
			device.add("enabled", new JsonObject());
			device.add("lastSeen", new JsonObject());
			devices.put(projectId + "/" + deviceId, device);
		}
		return device;
	}

	/** The record as the app reads it, with the badge of each enabled type. */
	private JsonObject settings(JsonObject device) {
		JsonObject settings = new JsonObject();
		for (String field : new String[] {"projectId", "deviceId", "deviceType", "language"})
			settings.add(field, device.get(field));
		JsonArray messageTypes = new JsonArray();
		for (Map.Entry<String, JsonElement> type : device.getAsJsonObject("enabled").entrySet()) {
			JsonObject messageType = new JsonObject();
			boolean enabled = type.getValue().getAsBoolean();
			JsonElement seen = device.getAsJsonObject("lastSeen").get(type.getKey());
			messageType.addProperty("messageType", Integer.parseInt(type.getKey()));
			messageType.addProperty("enabled", enabled);
			messageType.addProperty("badgeNumber", enabled ? unseen(type.getKey(), seen == null ? Integer.MIN_VALUE : seen.getAsInt()) : 0);
			messageTypes.add(messageType);
		}
		settings.add("messageTypes", messageTypes);
		return settings;
	}

	private Set<Integer> normIds(String vakgebied) {
		Set<Integer> ids = new HashSet<Integer>();
		if (normen.has(vakgebied))
			for (String list : new String[] {"normen", "popular"})
				for (JsonElement norm : normen.getAsJsonObject(vakgebied).getAsJsonArray(list))
					ids.add(norm.getAsJsonObject().get("id").getAsInt());
		return ids;
	}

	private int highestId(String vakgebied) {
		int highest = Integer.MIN_VALUE;
		for (int id : normIds(vakgebied))
			highest = Math.max(highest, id);
		return highest;
	}

	private int unseen(String vakgebied, int lastSeen) {
		int count = 0;
		for (int id : normIds(vakgebied))
			if (id > lastSeen)
				count++;
		return count;
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
					parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		return query;
	}

	private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
