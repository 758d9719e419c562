/*
 * Stand-in for YaTravel's web backend (stubs/): the /appnodes/ calls that the app makes and the
 * photos under /uploads/, served on 127.0.0.1. Its data is kept in memory, loaded at start from
 * seed.json beside this file; the photos live in a folder of its own.
 */
package com.obnevia.yatravel.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Backend {
	/** The port that YaTravel.serverBaseUrl names by default. */
	public static final int DEFAULT_PORT = 3000;
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final List<String> CATEGORIES = Arrays.asList("traffic", "food", "fun", "scenic", "shop",
			"hotel", "sights", "information", "rescue", "park", "stations", "bank", "police", "wc");
	/** The calls whose reply is a bare JSON array rather than {"appresult": ...}. */
	private static final List<String> BARE_REPLIES = Arrays.asList("searchnode", "get_city_sonwelcome",
			"get_member_comments");
	private static final int THUMB_WIDTH = 160;
	private static final int THUMB_HEIGHT = 95;

	private final HttpServer server;
	private final Path uploads;
	private final JsonArray provinces;
	private final JsonArray users;
	private final JsonArray members;
	private final JsonArray nodes;
	private int nextId = 1000;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		Backend backend = new Backend(port, Paths.get("stubs", "backend"));
		System.out.println("YaTravel backend stand-in on http://127.0.0.1:" + backend.port());
	}

	/** Loads seedDir/seed.json and the photos of seedDir/uploads, then listens on the port (0: any free one). */
	public Backend(int port, Path seedDir) throws IOException {
		JsonObject seed = JsonParser.parseString(Files.readString(seedDir.resolve("seed.json"))).getAsJsonObject();
		provinces = seed.getAsJsonArray("provinces");
		users = seed.getAsJsonArray("users");
		members = seed.getAsJsonArray("members");
		nodes = seed.getAsJsonArray("nodes");
		uploads = Files.createTempDirectory("yatravel-uploads");
		for (File photo : seedDir.resolve("uploads").toFile().listFiles())
			storePhoto(photo.getName(), Files.readAllBytes(photo.toPath()));

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/appnodes/", this::handleCall);
		server.createContext("/uploads/", this::handlePhoto);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handleCall(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring("/appnodes/".length());
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		JsonObject body = null;
		if (exchange.getRequestMethod().equals("POST"))
			body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getAsJsonObject();

		JsonElement reply;
		synchronized (this) {
			reply = answer(call, query, body);
		}
		if (reply == null) {
			send(exchange, 404, "text/plain", call.getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (!BARE_REPLIES.contains(call)) {
			JsonObject wrapped = new JsonObject();
			wrapped.add("appresult", reply);
			reply = wrapped;
		}
		send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void handlePhoto(HttpExchange exchange) throws IOException {
		Path photo = uploads.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
		if (Files.isRegularFile(photo))
			send(exchange, 200, "image/png", Files.readAllBytes(photo));
		else
			send(exchange, 404, "text/plain", new byte[0]);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The reply to one call, or null for an unknown call. */
	private JsonElement answer(String call, Map<String, String> query, JsonObject body) throws IOException {
		switch (call) {
		case "login_admin": {
			JsonObject user = find(users, "loginname", string(body, "loginname"));
			if (user == null || !user.get("password").getAsString().equals(string(body, "password")))
				return new JsonPrimitive("login fail");
			return pick(user, "id", "name");
		}
		case "login_member": {
			JsonObject member = find(members, "email", string(body, "email"));
			if (member == null || !member.get("password").getAsString().equals(string(body, "password")))
				return new JsonPrimitive("login fail");
			return pick(member, "id", "name", "email", "phone");
		}
		case "isemail_exist":
			return new JsonPrimitive(find(members, "email", query.get("email")) != null ? "existed" : "notexisted");
		case "isusername_exist":
			return new JsonPrimitive(find(members, "name", query.get("username")) != null ? "existed" : "notexisted");
		case "regist_member": {
			JsonObject member = body.getAsJsonObject("member");
			if (isBlank(member, "name") || isBlank(member, "email") || isBlank(member, "password")
					|| find(members, "email", member.get("email").getAsString()) != null
					|| find(members, "name", member.get("name").getAsString()) != null)
				return new JsonPrimitive("regist fail");
			member.addProperty("id", nextId++);
			members.add(member);
			return pick(member, "id", "name", "email", "phone");
		}
		case "addcomment": {
			JsonObject sent = body.getAsJsonObject("comment");
			JsonObject node = find(nodes, "Id", sent.get("node_id").getAsString());
			if (node == null || find(members, "id", sent.get("member_id").getAsString()) == null
					|| isBlank(sent, "body"))
				return new JsonPrimitive("addcomment fail");
			JsonObject comment = new JsonObject();
			comment.add("body", sent.get("body"));
			comment.addProperty("created_at", new SimpleDateFormat(DATE_FORMAT).format(new Date()));
			comment.addProperty("answer_content", "");
			comment.addProperty("isaudit", false);
			comment.add("member_id", sent.get("member_id"));
			node.getAsJsonArray("comments").add(comment);
			return renderComment(comment);
		}
		case "addnode": {
			JsonObject sent = body.getAsJsonObject("node");
			JsonObject province = find(provinces, "id", string(sent, "province_id"));
			if (isBlank(sent, "title") || !CATEGORIES.contains(string(sent, "category")) || province == null
					|| find(province.getAsJsonArray("cities"), "id", string(sent, "city_id")) == null)
				return new JsonPrimitive("addnode fail");
			JsonObject node = new JsonObject();
			node.addProperty("Id", nextId++);
			for (String key : new String[] { "title", "category", "lat", "lng", "info", "user_id" })
				node.add(key, sent.get(key));
			node.add("snippet", sent.get("info"));
			for (String key : new String[] { "address", "businesshours", "perconsumption", "phone", "recommend",
					"website" })
				node.addProperty(key, "");
			node.addProperty("stars", 0);
			node.add("province_id", province.get("id"));
			node.addProperty("city_id", sent.get("city_id").getAsInt());
			node.add("photos", new JsonArray());
			node.add("comments", new JsonArray());
			nodes.add(node);
			JsonObject reply = renderNode(node);
			reply.add("id", node.get("Id"));
			return reply;
		}
		case "get_province_code": {
			JsonObject province = find(provinces, "name", query.get("name"));
			return province == null ? new JsonPrimitive("false") : province.get("id");
		}
		case "get_city_code": {
			JsonObject province = find(provinces, "id", query.get("province_id"));
			JsonObject city = province == null ? null
					: find(province.getAsJsonArray("cities"), "name", query.get("name"));
			return city == null ? new JsonPrimitive("false") : city.get("id");
		}
		case "upload_photo_for_node":
			return uploadPhoto(body);
		case "get_city_nodes": {
			JsonObject city = findCity(query.get("name"));
			JsonArray found = new JsonArray();
			for (JsonElement node : nodes)
				if (city != null && node.getAsJsonObject().get("city_id").equals(city.get("id")))
					found.add(renderNode(node.getAsJsonObject()));
			return found;
		}
		case "get_city_welcome": {
			JsonObject city = findCity(query.get("name"));
			return city == null ? new JsonPrimitive("false") : city.get("welcome");
		}
		case "searchnode": {
			JsonArray found = new JsonArray();
			for (JsonElement node : nodes)
				if (string(node.getAsJsonObject(), "title").contains(query.getOrDefault("nodenamelike", "")))
					found.add(renderNode(node.getAsJsonObject()));
			return found;
		}
		case "get_city_sonwelcome": {
			JsonObject city = findCity(query.get("name"));
			return city == null ? new JsonArray() : city.get("districts");
		}
		case "get_member_comments": {
			JsonArray found = new JsonArray();
			for (JsonElement node : nodes)
				for (JsonElement comment : node.getAsJsonObject().getAsJsonArray("comments"))
					if (string(comment.getAsJsonObject(), "member_id").equals(query.get("member_id")))
						found.add(renderComment(comment.getAsJsonObject()));
			return found;
		}
		default:
			return null;
		}
	}

	/** Stores the Base64 PNG of a FileBean and adds it to its node; the reply is the photo's url. */
	private JsonElement uploadPhoto(JsonObject fileBean) throws IOException {
		JsonPrimitive fail = new JsonPrimitive("upload_photo_for_node fail");
		JsonObject node = find(nodes, "Id", string(fileBean, "node_id"));
		String base64 = string(fileBean, "image_base64");
		if (node == null || base64 == null || base64.length() != fileBean.get("length").getAsInt())
			return fail;
		String name = "node" + string(node, "Id") + "_" + nextId++ + "_"
				+ Paths.get(string(fileBean, "file_name")).getFileName();
		try {
			if (!storePhoto(name, Base64.getMimeDecoder().decode(base64)))
				return fail;
		} catch (IllegalArgumentException e) {
			return fail;
		}
		node.getAsJsonArray("photos").add(name);
		return new JsonPrimitive("/uploads/" + name);
	}

	/** Writes the photo and its thumbnail to the uploads folder; false when it is no image. */
	private boolean storePhoto(String name, byte[] bytes) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
		if (image == null)
			return false;
		Files.write(uploads.resolve(name), bytes);
		BufferedImage thumb = new BufferedImage(THUMB_WIDTH, THUMB_HEIGHT, BufferedImage.TYPE_INT_ARGB);
		thumb.getGraphics().drawImage(image.getScaledInstance(THUMB_WIDTH, THUMB_HEIGHT, Image.SCALE_SMOOTH), 0, 0,
				null);
		ImageIO.write(thumb, "png", uploads.resolve("thumb_" + name).toFile());
		return true;
	}

	/** A node in the format that the app reads, with its photos, comments, user, province and city. */
	private JsonObject renderNode(JsonObject node) {
		JsonObject rendered = pick(node, "Id", "title", "category", "lat", "lng", "snippet", "address",
				"businesshours", "info", "perconsumption", "phone", "recommend", "website", "stars");
		JsonArray photos = new JsonArray();
		for (JsonElement name : node.getAsJsonArray("photos")) {
			JsonObject thumb = new JsonObject();
			thumb.addProperty("url", "/uploads/thumb_" + name.getAsString());
			JsonObject file = new JsonObject();
			file.addProperty("url", "/uploads/" + name.getAsString());
			file.add("thumb", thumb);
			JsonObject photo = new JsonObject();
			photo.add("photo_file", file);
			photos.add(photo);
		}
		rendered.add("photos", photos);
		JsonArray comments = new JsonArray();
		for (JsonElement comment : node.getAsJsonArray("comments"))
			comments.add(renderComment(comment.getAsJsonObject()));
		rendered.add("comments", comments);

		JsonObject user = find(users, "id", string(node, "user_id"));
		if (user == null)
			user = find(users, "city_id", string(node, "city_id"));
		rendered.add("user", user == null ? null : pick(user, "name", "service_phone"));
		JsonObject province = find(provinces, "id", string(node, "province_id"));
		rendered.add("province", pick(province, "name"));
		rendered.add("city", pick(find(province.getAsJsonArray("cities"), "id", string(node, "city_id")), "name",
				"phone"));
		return rendered;
	}

	private JsonObject renderComment(JsonObject comment) {
		JsonObject rendered = pick(comment, "body", "created_at", "answer_content", "isaudit");
		rendered.add("member", pick(find(members, "id", string(comment, "member_id")), "name"));
		return rendered;
	}

	private JsonObject findCity(String name) {
		for (JsonElement province : provinces) {
			JsonObject city = find(province.getAsJsonObject().getAsJsonArray("cities"), "name", name);
			if (city != null)
				return city;
		}
		return null;
	}

	/** The first object whose field, as text, equals the value. */
	private static JsonObject find(JsonArray array, String field, String value) {
		for (JsonElement element : array)
			if (value != null && value.equals(string(element.getAsJsonObject(), field)))
				return element.getAsJsonObject();
		return null;
	}

	private static String string(JsonObject object, String field) {
		JsonElement value = object.get(field);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static boolean isBlank(JsonObject object, String field) {
		String value = string(object, field);
		return value == null || value.trim().isEmpty();
	}

	private static JsonObject pick(JsonObject object, String... fields) {
		JsonObject picked = new JsonObject();
		for (String field : fields)
			picked.add(field, object.get(field));
		return picked;
	}
}
