package com.on.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.on.stubs.Catalog.Place;

/**
 * Stands in for the app's own server (https://api.backend.example/v1), which can't be had: an in-memory
 * implementation of the contract in the app's com.on.api.API, computing every answer from its own state
 * (accounts, sessions, photos, statuses, comments, follows and private-profile access, likes, blocks,
 * messages, visitors, settings, activity items, contacts, credits). It stores uploaded images and serves
 * them at /v1/img/..., creates each account's chat login and relays chat events (ChatRelay).
 * Answers are HTTP 200 JSON; failures are {"status":"error","error":[{type,message}]}.
 */
public final class BackendServer {

	// ---------------------------------------------------------------- state

	static final class Account {
		int id, ctime, lastSeen, credits, visitorsSeen, picOnly, hasInteracted;
		String name, username, email, password, chatPassword, gender, birthday, language = "en";
		String visitType = "REGULAR", profileType = "PUBLIC", searchSocial = "Y", searchAgeMin = "18", searchAgeMax = "99";
		boolean birthdayChanged;
		/** the Facebook person an account made by Facebook sign-in was made from */
		String facebookId;
		Place geo;
		Double lat, lon;
		Topic photo;
		final Map<String, String> info = new HashMap<>(), notifications = new HashMap<>(), share = new HashMap<>(),
				providerTokens = new HashMap<>();
		final List<String> countries = new ArrayList<>();
		final Set<Integer> interests = new LinkedHashSet<>();
		final Set<String> unlocked = new HashSet<>();
		/** followee id → since */
		final Map<Integer, Integer> following = new LinkedHashMap<>();
		/** requester id → PENDING | YES | DENIED, for this account's private profile */
		final Map<Integer, String> access = new HashMap<>();
		final Set<Integer> blocked = new LinkedHashSet<>();
		/** visitor id → {time, sequence}, oldest first */
		final Map<Integer, int[]> visitors = new LinkedHashMap<>();
		/** match game decisions: user id → liked */
		final Map<Integer, Boolean> swipes = new HashMap<>();
		final Map<Integer, Conv> convs = new HashMap<>();
		final List<Contact> contacts = new ArrayList<>();
		/** the address book the contacts provider handed on, null until a person of it allowed that */
		List<Contact> providerContacts;

		Conv conv(int otherId) {
			return convs.computeIfAbsent(otherId, k -> new Conv());
		}
	}

	/** One side's view of a conversation. */
	static final class Conv {
		int hiddenUpTo, ratedAt;
		boolean mediaShow, markedPriority, priority;
		String rating;
	}

	/** A photo (media) or a status update. */
	static final class Topic {
		int id, ctime, w, h, featuredUntil;
		boolean media;
		String category, text = "", key, featured;
		Account owner, other;
		byte[] image;
		Place geo;
		List<Mention> mentions = new ArrayList<>();
		final Map<String, String> metadata = new HashMap<>();
		/** user id → time, oldest first */
		final Map<Integer, Integer> likes = new LinkedHashMap<>();
		final List<Comment> comments = new ArrayList<>();
	}

	static final class Comment {
		int id, ctime;
		Topic topic;
		Account user;
		String text;
		List<Mention> mentions;
	}

	static final class Mention {
		final Account user;
		final String match;

		Mention(Account user, String match) {
			this.user = user;
			this.match = match;
		}
	}

	static final class Msg {
		int id, ctime;
		Account from, to;
		String body;
		Topic media;
		boolean viewed;
	}

	static final class Activity {
		int id, ctime;
		Account to, from;
		String type, text, url;
		Topic topic;
		boolean read;
	}

	static final class Contact {
		String id, name, site, siteId;
		boolean invited;
	}

	static final class ApiException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		final List<Map<String, Object>> errors = new ArrayList<>();

		ApiException(String type, String message) {
			super(message);
			errors.add(map("type", type, "message", message));
		}
	}

	static ApiException invalid(String message) {
		return new ApiException("Validation", message);
	}

	static ApiException unknown() {
		return new ApiException("NotFound", "Unknown request");
	}

	private static final String[] INFO = {"orientation", "religion", "body_type", "height", "race", "marital_status",
			"profession", "url", "bio"};
	private static final Pattern TAG = Pattern.compile("#(\\w+)");
	private static final String APP = "http://app.example/";

	private final HttpServer http;
	private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
		Thread t = new Thread(r, "backend-http");
		t.setDaemon(true);
		return t;
	});
	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private final ChatRelay chat = new ChatRelay();
	private final FacebookSignIn facebook = new FacebookSignIn();
	private final byte[] avatar = avatarPng(0xA8A8A8, 0xE2E2E2), providerIcon = avatarPng(0x1F5FBF, 0xFFFFFF);
	private final OauthContactsProvider contactsProvider = new OauthContactsProvider();

	private final Map<Integer, Account> accounts = new LinkedHashMap<>();
	private final Set<Integer> deletedIds = new HashSet<>();
	private final Map<String, Integer> tokens = new HashMap<>();
	private final TreeMap<Integer, Topic> topics = new TreeMap<>();
	private final Map<String, Topic> images = new HashMap<>();
	private final List<Msg> messages = new ArrayList<>();
	private final List<Activity> activities = new ArrayList<>();
	private final Map<String, Integer> tagIds = new HashMap<>();
	private final Map<Integer, String> tagNames = new TreeMap<>();
	/** reports, feedback and debug logs, as received */
	private final List<String> records = new ArrayList<>();
	/** each request's line as a web server logs it: method, path and query */
	private final List<String> accessLog = new ArrayList<>();
	/** push registrations: client id → user id (0 = none) */
	private final Map<String, Integer> devices = new HashMap<>();
	private final Set<String> creditedOrders = new HashSet<>();
	/** What the server's operators set, none at start: the app versions to upgrade to, a request for
	 *  ratings sent with the account status, the dialogs every user gets at start, and a path taken down
	 *  (such as "/account/settings"), which answers 503. */
	private int latestVersion, minVersion;
	private Map<String, Object> ratingRequest;
	private String unavailable;
	private final List<Object> dialogs = new ArrayList<>();
	/** Chat logins are the user ids; a random start keeps them apart from earlier runs on the same chat server. */
	private int nextUserId = 1000 + new SecureRandom().nextInt(1000000) * 1000;
	private int seq = 1; // topic ids from 2: the app takes a profile photo id of 0 or 1 for none
	/** http://host:port/v1/img/ as the current request reached us */
	private String imageBase;

	private BackendServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		http.createContext("/v1/", this::exchange);
		http.createContext("/twitter/", new TwitterSignIn());
		http.setExecutor(pool);
		http.start();
	}

	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("backend could not listen on " + port, e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/v1";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		chat.close();
	}

	public static void main(String[] args) throws Exception {
		ChatServer.ensureRunning();
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(server.baseUrl());
		TwitterSignIn.urls("http://127.0.0.1:" + server.port()).forEach((k, v) -> System.out.println("-D" + k + "=" + v));
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP

	private void exchange(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			URI uri = ex.getRequestURI();
			Object[] response = handle(ex.getRequestMethod(), uri.getRawPath(), uri.getRawQuery(), ex.getRequestHeaders().getFirst("Host"),
					ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestHeaders().getFirst("Authorization"), in.readAllBytes());
			byte[] bytes = (byte[]) response[2];
			ex.getResponseHeaders().set("Content-Type", (String) response[1]);
			if (response.length > 3) {
				ex.getResponseHeaders().set("Location", (String) response[3]);
			}
			ex.sendResponseHeaders((Integer) response[0], bytes.length);
			ex.getResponseBody().write(bytes);
		} finally {
			ex.close();
		}
	}

	/** @return {HTTP status, content type, body[, redirect location]} */
	private Object[] handle(String method, String path, String rawQuery, String host, String contentType, String authorization, byte[] body) {
		// The app's home status feed sends a second '?' (an endpoint with its own query): read it as '&'.
		Map<String, String> query = parseQuery(rawQuery == null ? "" : rawQuery.replace('?', '&'));
		// The session never travels in a URL: it comes in the "Authorization: Bearer <auth>" header, or
		// in a form's body.
		query.remove("auth");
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			query.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
		}
		if (authorization != null && authorization.startsWith("Bearer ")) {
			query.put("auth", authorization.substring("Bearer ".length()));
		}
		List<String> seg = new ArrayList<>();
		for (String s : path.split("/")) {
			if (!s.isEmpty()) {
				seg.add(decode(s.replace("+", "%2B")));
			}
		}
		if (seg.isEmpty() || !seg.get(0).equals("v1")) {
			return new Object[] {404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)};
		}
		seg.remove(0);
		synchronized (this) {
			accessLog.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
			if (("/" + String.join("/", seg)).equals(unavailable)) {
				return new Object[] {503, "text/plain", "down for maintenance".getBytes(StandardCharsets.UTF_8)};
			}
			imageBase = "http://" + (host == null ? "127.0.0.1:" + port() : host) + "/v1/img/";
			if (seg.size() == 2 && seg.get(0).equals("img")) {
				return image(seg.get(1));
			}
			if (seg.get(0).equals("oauth")) {
				return oauth(seg, query);
			}
			Object result;
			try {
				result = route(new Req(method, seg.toArray(new String[0]), query, body, contentType));
				if (result instanceof String) {
					return new Object[] {200, "application/json; charset=utf-8", ((String) result).getBytes(StandardCharsets.UTF_8)};
				}
				@SuppressWarnings("unchecked")
				Map<String, Object> fields = (Map<String, Object>) result;
				Map<String, Object> ok = map("status", "ok");
				ok.putAll(fields);
				ok.put("generated_at", now());
				result = ok;
			} catch (ApiException e) {
				result = map("status", "error", "error", e.errors, "generated_at", now());
			} catch (RuntimeException e) {
				e.printStackTrace();
				result = map("status", "error", "error", Collections.singletonList(map("type", "Server",
						"message", "Something went wrong on the server, please try again.")), "generated_at", now());
			}
			return new Object[] {200, "application/json; charset=utf-8", gson.toJson(result).getBytes(StandardCharsets.UTF_8)};
		}
	}

	private Object[] image(String file) {
		String key = file.split("[_.]")[0];
		Topic t = images.get(key);
		byte[] bytes = key.equals("avatar") ? avatar : key.equals(OauthContactsProvider.KEY) ? providerIcon : t == null ? null : t.image;
		if (bytes == null) {
			return new Object[] {404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8)};
		}
		return new Object[] {200, bytes[0] == (byte) 0x89 ? "image/png" : "image/jpeg", bytes};
	}

	static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		for (String pair : raw.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return q;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** One API request. */
	private final class Req {
		final String method;
		final String[] seg;
		final Map<String, String> q;
		final byte[] body;
		final String contentType;
		Account me;

		Req(String method, String[] seg, Map<String, String> q, byte[] body, String contentType) {
			this.method = method;
			this.seg = seg;
			this.q = q;
			this.body = body;
			this.contentType = contentType;
		}

		String s(int i) {
			return i < seg.length ? seg[i] : "";
		}

		String p(String name) {
			return q.get(name);
		}

		String text(String name) {
			String v = q.get(name);
			return v == null ? "" : v.trim();
		}

		int i(String name, int dflt) {
			try {
				return Integer.parseInt(q.get(name).trim());
			} catch (Exception e) {
				return dflt;
			}
		}

		int id(int i) {
			try {
				return Integer.parseInt(s(i));
			} catch (NumberFormatException e) {
				throw unknown();
			}
		}

		/** The session's account; throws the app's logout error without a valid session. */
		Account me() {
			if (me == null) {
				Integer id = tokens.get(p("auth"));
				me = id == null ? null : accounts.get(id);
				if (me == null) {
					throw new ApiException("Auth", "Not Logged In");
				}
				me.lastSeen = now();
			}
			return me;
		}

		boolean get() {
			return method.equals("GET");
		}
	}

	// ---------------------------------------------------------------- routing

	private Object route(Req r) {
		int n = r.seg.length;
		String a = r.s(0), b = r.s(1);
		boolean get = r.get();
		switch (a) {
		case "configuration":
			if (n == 1 && get) {
				return gson.toJson(Catalog.configuration(latestVersion, minVersion, map("key", OauthContactsProvider.KEY,
						"display", OauthContactsProvider.DISPLAY, "icon", imageBase + OauthContactsProvider.KEY + ".png")));
			}
			if (b.equals("latlong") && get) {
				Double lat = dbl(r.p("latitude")), lon = dbl(r.p("longitude"));
				if (lat == null || lon == null) {
					throw invalid("Missing coordinates.");
				}
				Place p = Catalog.nearest(lat, lon);
				return map("geo", geoJson(p));
			}
			break;
		case "geo":
			return geoSuggestions(r);
		case "debug":
		case "feedback":
			return record(r, a);
		case "register":
			return register(r);
		case "login":
			if (n == 1) {
				return login(r);
			} else if (b.equals("get_token")) {
				return map("auth", newToken(r.me()));
			}
			break;
		case "account":
			return account(r);
		case "user":
			return user(r);
		case "permission":
			return permission(r);
		case "match":
			return match(r);
		case "post":
			return post(r);
		case "media":
		case "status":
			return topic(r);
		case "home":
			return home(r);
		case "featured":
			return featured(r);
		case "messages":
			return messages(r);
		case "search":
			return search(r);
		case "notification":
			return notification(r);
		case "activity":
			return activity(r);
		case "billing":
			return billing(r);
		case "external":
			return submitContacts(r);
		case "contacts":
			return contacts(r);
		case "invite":
			return invite(r);
		default:
		}
		throw new ApiException("NotFound", "Unknown request " + r.method + " /" + String.join("/", r.seg));
	}

	private Object record(Req r, String kind) {
		if (kind.equals("feedback") && r.text("feedback").isEmpty()) {
			throw invalid("Please write your feedback first.");
		}
		Integer user = tokens.get(r.p("auth"));
		records.add(kind + " from " + user + ": " + r.q);
		return map();
	}

	// ---------------------------------------------------------------- accounts

	private Object register(Req r) {
		String email = r.text("email"), name = r.text("name"), password = r.p("password"), born = r.p("birthday"), gender = r.p("gender");
		FacebookSignIn.Person fb = null;
		if (!r.text("fb_access").isEmpty()) {
			// Logs in the account made with the token's Facebook person, or signs that person up, with a
			// password nobody knows.
			fb = facebook.person(r.text("fb_access"));
			if (fb == null) {
				throw new ApiException("Facebook", "Facebook did not accept this sign-in (invalid access token). Please sign in with Facebook again.");
			}
			for (Account u : accounts.values()) {
				if (fb.id.equals(u.facebookId)) {
					u.lastSeen = now();
					return authorization(u);
				}
			}
			String[] mdy = fb.birthday.split("/");
			email = fb.email;
			name = fb.name;
			password = randomHex(8);
			born = mdy[2] + "-" + mdy[0] + "-" + mdy[1];
			gender = fb.gender.equals("male") ? "MAN" : fb.gender.equals("female") ? "WOMAN" : null;
		}
		List<String> problems = new ArrayList<>();
		if (name.isEmpty() || name.length() > 50) {
			problems.add(name.isEmpty() ? "Please enter your name." : "Your name can be at most 50 characters.");
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			problems.add("Please enter a valid email address.");
		} else if (byLogin(email) != null) {
			problems.add("Email already registered");
		}
		if (password == null || password.length() < 6) {
			problems.add("Your password must have at least 6 characters.");
		}
		String birthday = birthday(born);
		if (birthday == null) {
			problems.add("Please enter your birthday.");
		} else if (age(birthday) < 18) {
			problems.add("You must be 18 or older to join.");
		}
		if (!"MAN".equals(gender) && !"WOMAN".equals(gender)) {
			problems.add("Please choose man or woman.");
		}
		if (!problems.isEmpty()) {
			ApiException e = invalid(problems.get(0));
			for (String p : problems.subList(1, problems.size())) {
				e.errors.add(map("type", "Validation", "message", p));
			}
			throw e;
		}
		Account u = new Account();
		u.name = name;
		u.email = email;
		u.password = password;
		u.birthday = birthday;
		u.gender = gender;
		u.facebookId = fb == null ? null : fb.id;
		u.ctime = u.lastSeen = now();
		if (!r.text("language").isEmpty()) {
			u.language = r.text("language");
		}
		locate(u, r);
		String base = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
		base = base.length() < 3 ? "user" + base : base.length() > 20 ? base.substring(0, 20) : base;
		u.username = base;
		for (int i = 2; byLogin(u.username) != null; i++) {
			u.username = base + i;
		}
		u.chatPassword = randomHex(8);
		do {
			u.id = nextUserId++;
		} while (chat.createAccount("" + u.id, u.chatPassword) == ChatRelay.TAKEN);
		accounts.put(u.id, u);
		return authorization(u);
	}

	private Object login(Req r) {
		String login = r.text("email"), password = r.p("password");
		if (login.isEmpty() && !r.text("fb_access").isEmpty()) {
			throw new ApiException("Facebook", "Logging in with Facebook is not available here. Please use your email address.");
		}
		if (login.isEmpty() || password == null || password.isEmpty()) {
			throw invalid("Please enter your email or username and your password.");
		}
		Account u = byLogin(login);
		if (u == null || !u.password.equals(password)) {
			throw new ApiException("Login", "Wrong email, username or password.");
		}
		u.lastSeen = now();
		return authorization(u);
	}

	private Map<String, Object> authorization(Account u) {
		return map("auth", newToken(u), "credit_balance", u.credits, "chat", map("username", "" + u.id, "password", u.chatPassword),
				"user", userJson(u, u), "unread_activity", unreadActivity(u), "unread_messages", unreadMessages(u));
	}

	private Account byLogin(String login) {
		for (Account u : accounts.values()) {
			if (login.equalsIgnoreCase(u.email) || login.equalsIgnoreCase(u.username)) {
				return u;
			}
		}
		return null;
	}

	private String newToken(Account u) {
		String token = randomHex(16);
		tokens.put(token, u.id);
		return token;
	}

	private void locate(Account u, Req r) {
		Place p = Catalog.place(r.i("geo_id", 0));
		Double lat = dbl(r.p("latitude")), lon = dbl(r.p("longitude"));
		if (p != null) {
			u.geo = p;
			u.lat = p.lat;
			u.lon = p.lon;
		} else if (lat != null && lon != null) {
			u.geo = Catalog.nearest(lat, lon);
			u.lat = lat;
			u.lon = lon;
		}
	}

	private Object account(Req r) {
		Account me = r.me();
		String b = r.s(1), c = r.s(2);
		boolean get = r.get();
		if (b.equals("info") && get) {
			return accountInfo(me);
		} else if (b.equals("info") && c.equals("set")) {
			return setAccountInfo(r, me);
		} else if (b.equals("settings") && get) {
			return accountSettings(me);
		} else if (b.equals("settings") && c.equals("set")) {
			return setAccountSettings(r, me);
		} else if (b.equals("share")) {
			if (!c.equals("facebook") && !c.equals("twitter") || !"Y".equals(r.p("share")) && !"N".equals(r.p("share"))) {
				throw invalid("Unknown sharing setting.");
			}
			me.share.put(c, r.p("share"));
			return map();
		} else if (b.equals("visitors") && c.equals("new")) {
			List<Account> recent = visitors(me);
			int fresh = 0;
			for (Account v : recent) {
				fresh += me.visitors.get(v.id)[1] > me.visitorsSeen ? 1 : 0;
			}
			return map("visitors", fresh, "visitor_block", block(me, "VISITORS"),
					"visitor_thumbs", users(me, recent.subList(0, Math.min(5, recent.size()))));
		} else if (b.equals("visitors")) {
			if (!me.unlocked.contains("VISITORS")) {
				throw new ApiException("Credits", "Unlock Visitors to see who viewed your profile.");
			}
			me.visitorsSeen = seq;
			List<Account> page = page(r, visitors(me), 25);
			List<Map<String, Object>> list = users(me, page);
			for (int i = 0; i < page.size(); i++) {
				list.get(i).put("visit_date", me.visitors.get(page.get(i).id)[0]);
			}
			return map("users", list, "next", next(r, visitors(me).size(), 25));
		} else if (b.equals("blockedids")) {
			List<Integer> ids = new ArrayList<>();
			for (int id : me.blocked) {
				if (accounts.containsKey(id)) {
					ids.add(id);
				}
			}
			return map("ids", ids);
		} else if (b.equals("status")) {
			return map("unread_activity", unreadActivity(me), "unread_messages", unreadMessages(me), "purchase_ok", false,
					"credit_balance", me.credits, "custom_flurry_events", map(), "rate", ratingRequest);
		} else if (b.equals("dialog")) {
			return map("dialogs", dialogs);
		} else if (b.equals("associate") && !c.isEmpty()) {
			if (r.text("token").isEmpty()) {
				throw invalid("Missing token.");
			}
			me.providerTokens.put(c, r.text("token") + " " + r.text("secret"));
			return map("token", r.text("token"));
		} else if (b.equals("delete") && !get) {
			if (!me.password.equals(r.p("password"))) {
				throw invalid("Wrong password.");
			}
			deleteAccount(me);
			return map();
		}
		throw unknown();
	}

	private Map<String, Object> accountInfo(Account u) {
		List<Object> interests = new ArrayList<>();
		for (int id : u.interests) {
			interests.add(map("id", id, "interest", Catalog.SETTINGS.get("interest").get("" + id)));
		}
		Map<String, Object> m = map("birthday", u.birthday, "visit_type", u.visitType, "visit_type_block", block(u, "STEALTH"),
				"gender", u.gender, "search_age_min", u.searchAgeMin, "search_age_max", u.searchAgeMax,
				"search_social", u.searchSocial, "interests", interests, "search_countries", u.countries,
				"messaging_pic_only", u.picOnly, "messaging_has_interacted", u.hasInteracted, "visitor_block", block(u, "VISITORS"));
		for (String k : INFO) {
			m.put(k, u.info.getOrDefault(k, ""));
		}
		return m;
	}

	private Object setAccountInfo(Req r, Account me) {
		List<String> problems = new ArrayList<>();
		Map<String, String> q = r.q;
		for (String k : new String[] {"height", "race", "profession", "religion", "orientation", "marital_status", "body_type"}) {
			if (q.containsKey(k) && !Catalog.isKey(k, q.get(k))) {
				problems.add("Unknown " + k.replace('_', ' ') + ".");
			}
		}
		for (String k : new String[] {"search_age_min", "search_age_max"}) {
			if (q.containsKey(k) && !Catalog.isKey("age", q.get(k))) {
				problems.add("Ages go from 18 to 99.");
			}
		}
		String min = q.getOrDefault("search_age_min", me.searchAgeMin), max = q.getOrDefault("search_age_max", me.searchAgeMax);
		if (problems.isEmpty() && Integer.parseInt(min) > Integer.parseInt(max)) {
			problems.add("The lowest age must not be above the highest age.");
		}
		check(problems, q, "gender", "MAN", "WOMAN");
		check(problems, q, "search_social", "Y", "N");
		check(problems, q, "visit_type", "STEALTH", "REGULAR");
		check(problems, q, "messaging_pic_only", "0", "1");
		check(problems, q, "messaging_has_interacted", "0", "1");
		if ("STEALTH".equals(q.get("visit_type")) && !me.unlocked.contains("STEALTH")) {
			problems.add("Unlock Stealth mode first.");
		}
		if (q.getOrDefault("bio", "").length() > 500 || q.getOrDefault("url", "").length() > 200) {
			problems.add("Your bio can have at most 500 characters and your link 200.");
		}
		String birthday = q.containsKey("birthday") ? birthday(q.get("birthday")) : me.birthday;
		if (birthday == null || age(birthday) < 18) {
			problems.add(birthday == null ? "That birthday is not a date." : "You must be 18 or older.");
		} else if (!birthday.equals(me.birthday) && me.birthdayChanged) {
			problems.add("Your birthday can be changed only once.");
		}
		List<String> countries = list(q.get("search_countries"));
		for (String c : countries) {
			if (!Catalog.isKey("countries", c)) {
				problems.add("Unknown country " + c + ".");
			}
		}
		List<String> interests = list(q.get("interest_ids"));
		for (String i : interests) {
			if (!Catalog.isKey("interest", i)) {
				problems.add("Unknown interest " + i + ".");
			}
		}
		if (interests.size() > 5) {
			problems.add("You can pick at most 5 interests.");
		}
		if (!problems.isEmpty()) {
			throw invalid(String.join(" ", problems));
		}
		for (String k : INFO) {
			if (q.containsKey(k)) {
				me.info.put(k, q.get(k).trim());
			}
		}
		if (!birthday.equals(me.birthday)) {
			me.birthday = birthday;
			me.birthdayChanged = true;
		}
		me.gender = q.getOrDefault("gender", me.gender);
		me.searchAgeMin = min;
		me.searchAgeMax = max;
		me.searchSocial = q.getOrDefault("search_social", me.searchSocial);
		me.visitType = q.getOrDefault("visit_type", me.visitType);
		me.picOnly = r.i("messaging_pic_only", me.picOnly);
		me.hasInteracted = r.i("messaging_has_interacted", me.hasInteracted);
		if (q.containsKey("search_countries")) {
			me.countries.clear();
			me.countries.addAll(countries);
		}
		if (q.containsKey("interest_ids")) {
			me.interests.clear();
			for (String i : interests) {
				me.interests.add(Integer.parseInt(i));
			}
		}
		return accountInfo(me);
	}

	private static void check(List<String> problems, Map<String, String> q, String key, String... allowed) {
		if (q.containsKey(key) && !Arrays.asList(allowed).contains(q.get(key))) {
			problems.add("Unknown value for " + key.replace('_', ' ') + ".");
		}
	}

	private Map<String, Object> accountSettings(Account u) {
		List<Object> share = new ArrayList<>();
		for (String site : new String[] {"facebook", "twitter"}) {
			share.add(map("site", site, "share", u.share.getOrDefault(site, "N")));
		}
		return map("username", u.username, "name", u.name, "email", u.email, "language", u.language, "profile_type",
				u.profileType, "geo", geoJson(u.geo), "latitude", u.lat == null ? "" : "" + u.lat, "longitude",
				u.lon == null ? "" : "" + u.lon, "share", share);
	}

	private Object setAccountSettings(Req r, Account me) {
		String name = r.p("name") == null ? me.name : r.text("name");
		String username = r.p("username") == null ? me.username : r.text("username");
		String email = r.p("email") == null ? me.email : r.text("email");
		if (name.isEmpty() || name.length() > 50) {
			throw invalid("Your name must have 1 to 50 characters.");
		}
		if (!username.matches("[A-Za-z0-9_.]{3,30}")) {
			throw invalid("A username has 3 to 30 letters, digits, '_' or '.'.");
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw invalid("Please enter a valid email address.");
		}
		for (String login : new String[] {username, email}) {
			Account other = byLogin(login);
			if (other != null && other != me) {
				throw invalid(login.equals(username) ? "That username is taken." : "Email already registered");
			}
		}
		String type = r.p("profile_type");
		if (type != null && !type.equals("PUBLIC") && !type.equals("PRIVATE")) {
			throw invalid("Unknown profile type.");
		}
		Place p = r.p("geo_id") == null ? me.geo : Catalog.place(r.i("geo_id", 0));
		if (p == null && r.p("geo_id") != null) {
			throw invalid("Unknown place.");
		}
		if (p != me.geo) {
			me.geo = p;
			me.lat = p.lat;
			me.lon = p.lon;
		}
		me.name = name;
		me.username = username;
		me.email = email;
		me.profileType = type == null ? me.profileType : type;
		me.language = r.text("language").isEmpty() ? me.language : r.text("language");
		return accountSettings(me);
	}

	private Map<String, Object> block(Account u, String product) {
		if (u.unlocked.contains(product)) {
			return null;
		}
		int cost = Catalog.CREDIT_COSTS.get(product);
		String title = product.equals("VISITORS") ? "See who visited you" : "Stealth mode";
		String text = product.equals("VISITORS") ? "Unlock the list of people who viewed your profile for " + cost + " credits."
				: "Browse profiles without showing up in their visitor lists, for " + cost + " credits.";
		return map("type", "CREDITS", "product", product, "cost", cost, "title_billing", title, "description_billing", text,
				"title_popup", title, "description_popup", text, "button_accept", "Unlock", "button_cancel", "Not now");
	}

	private List<Account> visitors(Account me) {
		return newestFirst(me, me.visitors.keySet());
	}

	/** The accounts of these ids (kept in the order they came) that the viewer may see, the latest first. */
	private List<Account> newestFirst(Account me, Collection<Integer> ids) {
		List<Account> list = new ArrayList<>();
		for (int id : ids) {
			Account a = accounts.get(id);
			if (a != null && !blocked(me, a)) {
				list.add(0, a);
			}
		}
		return list;
	}

	private void deleteAccount(Account u) {
		accounts.remove(u.id);
		deletedIds.add(u.id);
		tokens.values().removeIf(id -> id == u.id);
		topics.values().removeIf(t -> {
			t.likes.remove(u.id);
			t.comments.removeIf(c -> c.user == u);
			if (t.owner == u || t.other == u) {
				images.remove(t.key);
				return true;
			}
			return false;
		});
		messages.removeIf(m -> m.from == u || m.to == u);
		activities.removeIf(a -> a.to == u || a.from == u || a.topic != null && !topics.containsKey(a.topic.id));
		for (Account a : accounts.values()) {
			a.following.remove(u.id);
			a.access.remove(u.id);
			a.visitors.remove(u.id);
			a.swipes.remove(u.id);
			a.convs.remove(u.id);
			if (a.photo != null && !topics.containsKey(a.photo.id)) {
				a.photo = null;
			}
		}
		chat.deleteAccount(u.id, u.chatPassword);
	}

	// ---------------------------------------------------------------- users and the social graph

	private Account target(int id, Account me, boolean read) {
		Account u = accounts.get(id);
		if (u == null) {
			throw deletedIds.contains(id) ? new ApiException("DISABLED", "This account has been deleted.")
					: new ApiException("NotFound", "There is no such user.");
		}
		if (read && u.blocked.contains(me.id)) {
			throw new ApiException("NotFound", "This user is not available.");
		}
		return u;
	}

	private Object user(Req r) {
		Account me = r.me();
		String action = r.s(2);
		Account u = target(r.id(1), me, r.get() || action.equals("follow"));
		if (r.get() && action.isEmpty()) {
			if (r.i("page", 1) == 1 && u != me && !me.visitType.equals("STEALTH")) {
				u.visitors.remove(me.id);
				u.visitors.put(me.id, new int[] {now(), ++seq});
			}
			List<Topic> list = canSee(me, u) ? topicsOf(u, t -> !t.category.equals("MESSAGE")) : new ArrayList<>();
			int limit = r.i("limit", 15);
			return map("user", userJson(me, u), "data", proxies(me, page(r, list, limit), r, false), "next", next(r, list.size(), limit));
		}
		if (r.get()) {
			if (!canSee(me, u)) {
				throw new ApiException("Private", "This profile is private.");
			}
			List<Account> list = new ArrayList<>();
			if (action.equals("followers")) {
				for (Account a : accounts.values()) {
					if (a.following.containsKey(u.id) && !blocked(me, a)) {
						list.add(a);
					}
				}
				list.sort(Comparator.comparing((Account a) -> a.following.get(u.id)).reversed());
			} else if (action.equals("following")) {
				list.addAll(newestFirst(me, u.following.keySet()));
			} else if (action.equals("likedby")) {
				Map<Account, Integer> latest = new HashMap<>();
				for (Topic t : topicsOf(u, t -> !t.category.equals("MESSAGE"))) {
					for (Map.Entry<Integer, Integer> like : t.likes.entrySet()) {
						Account a = accounts.get(like.getKey());
						if (a != null && !blocked(me, a)) {
							latest.merge(a, like.getValue(), Math::max);
						}
					}
				}
				list.addAll(latest.keySet());
				list.sort(Comparator.comparing((Account a) -> latest.get(a)).reversed());
			} else if (action.equals("likes")) {
				List<Topic> liked = new ArrayList<>();
				for (Topic t : topics.values()) {
					if (t.likes.containsKey(u.id) && visible(me, t)) {
						liked.add(t);
					}
				}
				liked.sort(Comparator.comparing((Topic t) -> t.likes.get(u.id)).thenComparing(t -> t.id).reversed());
				return map("data", proxies(me, liked, r, true));
			} else if (action.equals("media_feature")) {
				if (u != me) {
					throw new ApiException("Forbidden", "You can feature only your own photos.");
				}
				List<Object> media = new ArrayList<>();
				for (Topic t : topicsOf(me, t -> t.media && !t.category.equals("MESSAGE"))) {
					media.add(topicJson(me, t, 5, 0, true));
				}
				return map("media", media);
			} else {
				throw unknown();
			}
			return map("users", users(me, page(r, list, 25)), "next", next(r, list.size(), 25));
		}
		switch (action) {
		case "follow":
			if (u == me) {
				throw invalid("You can't follow yourself.");
			}
			if (me.blocked.contains(u.id)) {
				throw new ApiException("Blocked", "Unblock " + u.name + " first.");
			}
			boolean fresh = me.following.putIfAbsent(u.id, now()) == null;
			if (!requestAccess(me, u) && fresh) {
				activity(u, me, "FOLLOW", me.name + " started following you.", null, APP + "user/" + me.id);
			}
			return map();
		case "unfollow":
			me.following.remove(u.id);
			u.access.remove(me.id, "PENDING");
			return map();
		case "requestpermissionprofile":
			if (!requestAccess(me, u)) {
				throw invalid("You can already see this profile.");
			}
			return map();
		case "block":
			if (u == me) {
				throw invalid("You can't block yourself.");
			}
			me.blocked.add(u.id);
			me.following.remove(u.id);
			u.following.remove(me.id);
			return map();
		case "unblock":
			me.blocked.remove(u.id);
			return map();
		case "report":
			String reason = r.p("reason");
			if (reason != null && !Arrays.asList("", "RUDE", "SPAM", "OTHER", "ATTACHMENT").contains(reason)) {
				throw invalid("Unknown reason.");
			}
			records.add("report of user " + u.id + " by " + me.id + ": " + reason);
			return map();
		default:
			throw unknown();
		}
	}

	/** Asks for access to a private profile; false when access is not needed or already asked for. */
	private boolean requestAccess(Account me, Account u) {
		if (canSee(me, u) || "PENDING".equals(u.access.get(me.id))) {
			return false;
		}
		u.access.put(me.id, "PENDING");
		activity(u, me, "PERMISSION", me.name + " asked to see your private profile.", null, APP + "user/" + me.id);
		return true;
	}

	private Object permission(Req r) {
		Account me = r.me();
		Account u = target(r.i("user_id", 0), me, false);
		if (!"profile".equals(r.s(1)) || !"PENDING".equals(me.access.get(u.id))) {
			throw invalid("There is no request from " + u.name + " to answer.");
		}
		if (r.s(2).equals("approve")) {
			me.access.put(u.id, "YES");
			activity(u, me, "PERMISSION", me.name + " let you see their private profile.", null, APP + "user/" + me.id);
		} else if (r.s(2).equals("deny")) {
			me.access.put(u.id, "DENIED");
			u.following.remove(me.id);
		} else {
			throw unknown();
		}
		return map();
	}

	private Object match(Req r) {
		Account me = r.me();
		if (r.s(1).isEmpty()) {
			List<Account> list = new ArrayList<>();
			for (Account u : accounts.values()) {
				if (u != me && !blocked(me, u) && !me.swipes.containsKey(u.id) && canSee(me, u) && matchesFilters(me, u)) {
					list.add(0, u);
				}
			}
			list.sort(Comparator.comparing((Account u) -> !Boolean.TRUE.equals(u.swipes.get(me.id))));
			return map("users", users(me, list.subList(0, Math.min(r.i("limit", 25), list.size()))));
		}
		Account u = target(r.i("user_id", 0), me, true);
		if (u == me) {
			throw invalid("That is you.");
		}
		boolean like = r.s(1).equals("like");
		if (!like && !r.s(1).equals("pass")) {
			throw unknown();
		}
		Boolean before = me.swipes.put(u.id, like);
		if (like && !Boolean.TRUE.equals(before) && Boolean.TRUE.equals(u.swipes.get(me.id))) {
			activity(me, u, "MATCH", "You and " + u.name + " like each other!", null, APP + "messages/" + u.id);
			activity(u, me, "MATCH", "You and " + me.name + " like each other!", null, APP + "messages/" + me.id);
		}
		return map();
	}

	private boolean blocked(Account a, Account b) {
		return a.blocked.contains(b.id) || b.blocked.contains(a.id);
	}

	private boolean canSee(Account viewer, Account owner) {
		return viewer == owner || owner.profileType.equals("PUBLIC") || "YES".equals(owner.access.get(viewer.id));
	}

	/** The viewer's Who's On settings: everyone or only the other gender, an age range and countries. */
	private boolean matchesFilters(Account v, Account u) {
		int age = age(u.birthday);
		return (v.searchSocial.equals("Y") || !v.gender.equals(u.gender))
				&& age >= Integer.parseInt(v.searchAgeMin) && age <= Integer.parseInt(v.searchAgeMax)
				&& (v.countries.isEmpty() || u.geo != null && v.countries.contains(u.geo.country));
	}

	/** Someone a has reached out to: followed, messaged, liked or commented on, or liked in the match game. */
	private boolean interacted(Account a, Account b) {
		if (a.following.containsKey(b.id) || Boolean.TRUE.equals(a.swipes.get(b.id))) {
			return true;
		}
		for (Msg m : messages) {
			if (m.from == a && m.to == b) {
				return true;
			}
		}
		for (Topic t : topicsOf(b, t -> true)) {
			if (t.likes.containsKey(a.id) || t.comments.stream().anyMatch(c -> c.user == a)) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- photos, statuses, comments

	private Object post(Req r) {
		Account me = r.me();
		String category = r.text("category");
		if (!Arrays.asList("REGULAR", "PROFILE", "MESSAGE").contains(category)) {
			throw invalid("Unknown photo category.");
		}
		byte[] image = r.contentType == null ? null : part(r.body, r.contentType, "media");
		int[] size = image == null ? null : imageSize(image);
		if (size == null || size[0] <= 0 || size[1] <= 0) {
			throw invalid("Please send a JPEG or PNG photo.");
		}
		Account other = null;
		if (category.equals("MESSAGE")) {
			other = target(r.i("other_id", 0), me, true);
			checkCanMessage(me, other);
			final Account partner = other;
			if (messages.stream().noneMatch(m -> m.from == partner && m.to == me)) {
				throw invalid("You can send photos once " + other.name + " has written to you.");
			}
		}
		String caption = r.text("caption");
		if (caption.length() > 2200) {
			throw invalid("A caption can have at most 2200 characters.");
		}
		Topic t = newTopic(me, true, category, caption, r.p("mention"));
		t.image = image;
		t.w = size[0];
		t.h = size[1];
		t.key = randomHex(12);
		t.other = other;
		Double lat = dbl(r.p("latitude")), lon = dbl(r.p("longitude"));
		t.geo = lat != null && lon != null ? Catalog.nearest(lat, lon) : null;
		for (Map.Entry<String, String> e : r.q.entrySet()) {
			if (e.getKey().startsWith("metadata[")) {
				t.metadata.put(e.getKey(), e.getValue());
			}
		}
		// sharing to other sites can't actually be done here: it is recorded
		for (String site : list(r.p("share"))) {
			records.add("share of photo " + t.id + " from " + me.id + " to " + site);
		}
		images.put(t.key, t);
		if (category.equals("PROFILE")) {
			me.photo = t;
		} else if (other != null) {
			sendMessage(me, other, "[MEDIA:" + t.id + "]", t);
		} else {
			mentioned(t, null);
		}
		return map("media", imageBase + t.key + ".jpg", "media_id", t.id);
	}

	private Account other(Msg m, Account me) {
		return m.from == me ? m.to : m.from;
	}

	private Topic newTopic(Account me, boolean media, String category, String text, String mentionList) {
		Topic t = new Topic();
		t.id = ++seq;
		t.ctime = now();
		t.media = media;
		t.category = category;
		t.owner = me;
		t.text = text;
		t.mentions = mentions(mentionList, text);
		tags(text);
		topics.put(t.id, t);
		return t;
	}

	/** Parses the app's mention list "id:@Name,id:@Name," keeping those whose text occurs in the post. */
	private List<Mention> mentions(String list, String text) {
		List<Mention> result = new ArrayList<>();
		Matcher m = Pattern.compile("(\\d+):([^,]*),?").matcher(list == null ? "" : list);
		while (m.find()) {
			Account u = accounts.get(Integer.parseInt(m.group(1)));
			if (u != null && !m.group(2).isEmpty() && text.contains(m.group(2))) {
				result.add(new Mention(u, m.group(2)));
			}
		}
		return result;
	}

	private void mentioned(Topic t, Comment c) {
		String what = t.media ? "photo" : "status";
		String url = APP + "user/" + (t.media ? "media/" : "status/") + t.id;
		Account author = c == null ? t.owner : c.user;
		for (Mention m : c == null ? t.mentions : c.mentions) {
			if (m.user != author && (c == null || m.user != t.owner)) {
				activity(m.user, author, "MENTION", author.name + " mentioned you " + (c == null ? "in a " + what : "in a comment")
						+ ": " + (c == null ? t.text : c.text), t, url);
			}
		}
	}

	private Topic findTopic(Req r, Account me) {
		Topic t = topics.get(r.id(1));
		if (t == null || t.media != r.s(0).equals("media")) {
			throw new ApiException("NotFound", "This " + (r.s(0).equals("media") ? "photo" : "post") + " no longer exists.");
		}
		if (t.category.equals("MESSAGE") ? me != t.owner && me != t.other : !canSee(me, t.owner)) {
			throw new ApiException("Private", "This is private.");
		}
		if (blocked(me, t.owner)) {
			throw new ApiException("NotFound", "This is not available.");
		}
		return t;
	}

	private Object topic(Req r) {
		Account me = r.me();
		if (r.s(0).equals("status") && r.s(1).equals("post")) {
			String text = r.text("status");
			if (text.isEmpty() || text.length() > 140) {
				throw invalid(text.isEmpty() ? "Write something first." : "A status can have at most 140 characters.");
			}
			mentioned(newTopic(me, false, "STATUS", text, r.p("mention")), null);
			return map();
		}
		Topic t = findTopic(r, me);
		String action = r.s(2);
		if (r.get()) {
			if (action.isEmpty()) {
				List<Object> comments = new ArrayList<>();
				for (Comment c : newestFirst(t.comments, 50)) {
					comments.add(commentJson(me, c));
				}
				return t.media ? map("media", topicJson(me, t, 5, 5, true), "caption", captionJson(me, t), "comments", comments)
						: map("data", topicJson(me, t, 5, 5, true), "comments", comments);
			} else if (action.equals("likes")) {
				List<Account> likers = likers(me, t);
				return map("users", users(me, page(r, likers, 25)), "next", next(r, likers.size(), 25));
			} else if (action.equals("comments")) {
				List<Comment> all = newestFirst(t.comments, Integer.MAX_VALUE);
				List<Object> list = new ArrayList<>();
				for (Comment c : page(r, all, 25)) {
					list.add(commentJson(me, c));
				}
				return map("comments", list, "next", next(r, all.size(), 25));
			}
			throw unknown();
		}
		String what = t.media ? "photo" : "status";
		String url = APP + "user/" + (t.media ? "media/" : "status/") + t.id;
		if (action.equals("comment")) {
			String text = r.text("comment");
			if (text.isEmpty() || text.length() > 1000) {
				throw invalid(text.isEmpty() ? "Write a comment first." : "A comment can have at most 1000 characters.");
			}
			Comment c = new Comment();
			c.id = ++seq;
			c.ctime = now();
			c.topic = t;
			c.user = me;
			c.text = text;
			c.mentions = mentions(r.p("mention"), text);
			tags(text);
			t.comments.add(c);
			activity(t.owner, me, "COMMENT", me.name + " commented on your " + what + ": " + text, t, url);
			mentioned(t, c);
			return map();
		}
		if (action.startsWith("comment_")) {
			Comment c = null;
			for (Comment each : t.comments) {
				c = each.id == r.id(3) ? each : c;
			}
			if (c == null) {
				throw new ApiException("NotFound", "This comment no longer exists.");
			}
			if (action.equals("comment_delete")) {
				if (me != c.user && me != t.owner) {
					throw new ApiException("Forbidden", "You can delete only your own comments and comments on your posts.");
				}
				t.comments.remove(c);
			} else if (action.equals("comment_report")) {
				records.add("report of comment " + c.id + " by " + me.id);
			} else {
				throw unknown();
			}
			return map();
		}
		switch (action) {
		case "like":
			if (t.likes.putIfAbsent(me.id, now()) == null) {
				activity(t.owner, me, "LIKE", me.name + " liked your " + what + ".", t, url);
			}
			return map();
		case "unlike":
			t.likes.remove(me.id);
			return map();
		case "report":
			records.add("report of " + what + " " + t.id + " by " + me.id);
			return map();
		default:
		}
		if (!Arrays.asList("setprofile", "delete", "feature").contains(action)) {
			throw unknown();
		}
		if (me != t.owner || t.category.equals("MESSAGE") || !t.media && !action.equals("delete")) {
			throw new ApiException("Forbidden", "Only the owner can do that.");
		}
		switch (action) {
		case "setprofile":
			me.photo = t;
			return map();
		case "delete":
			topics.remove(t.id);
			images.remove(t.key);
			if (me.photo == t) {
				me.photo = null;
			}
			activities.removeIf(a -> a.topic == t);
			return map();
		default:
		}
		// feature: charged from the account's credits at the price of GET /configuration.
		String region = r.text("region");
		if (!Arrays.asList("NEAR", "COUNTRY", "WORLD").contains(region)) {
			throw invalid("Pick where to feature the photo.");
		}
		int cost = Catalog.CREDIT_COSTS.get("FEATURE_" + region);
		if (me.credits < cost) {
			throw new ApiException("Credits", "You need " + cost + " credits to feature this photo.");
		}
		me.credits -= cost;
		t.featured = region;
		t.featuredUntil = now() + 86400;
		return map();
	}

	private List<Account> likers(Account me, Topic t) {
		return newestFirst(me, t.likes.keySet());
	}

	private static <T> List<T> newestFirst(List<T> list, int max) {
		List<T> copy = new ArrayList<>(list);
		Collections.reverse(copy);
		return copy.subList(0, Math.min(max, copy.size()));
	}

	/** A user's topics, newest first. */
	private List<Topic> topicsOf(Account u, Predicate<Topic> filter) {
		List<Topic> list = new ArrayList<>();
		for (Topic t : topics.descendingMap().values()) {
			if (t.owner == u && filter.test(t)) {
				list.add(t);
			}
		}
		return list;
	}

	private boolean visible(Account me, Topic t) {
		return !t.category.equals("MESSAGE") && canSee(me, t.owner) && !blocked(me, t.owner);
	}

	// ---------------------------------------------------------------- feeds

	@SuppressWarnings("unchecked")
	private Object home(Req r) {
		Account me = r.me();
		String mode = r.s(1);
		if (!Arrays.asList("near", "online", "world", "popular", "following", "statuses").contains(mode)) {
			throw new ApiException("NotFound", "Unknown feed");
		}
		boolean statuses = mode.equals("statuses");
		Double lat = dbl(r.p("latitude")), lon = dbl(r.p("longitude"));
		final double[] from = lat != null && lon != null ? new double[] {lat, lon}
				: me.lat != null ? new double[] {me.lat, me.lon} : null;
		List<Topic> list = new ArrayList<>();
		for (Topic t : topics.descendingMap().values()) {
			Account o = t.owner;
			if (t.media != statuses && visible(me, t) && (statuses || o == me || matchesFilters(me, o))
					&& (!mode.equals("online") || now() - o.lastSeen < 600)
					&& (!mode.equals("following") || me.following.containsKey(o.id))) {
				list.add(t);
			}
		}
		if (mode.equals("popular")) {
			list.sort(Comparator.comparing((Topic t) -> -t.likes.size()));
		} else if (mode.equals("near") && from != null) {
			list.sort(Comparator.comparing((Topic t) -> distance(t, from)));
		}
		List<Object> data = new ArrayList<>();
		List<Topic> tiles = new ArrayList<>();
		List<Integer> consec = new ArrayList<>();
		for (Topic t : list) {
			// Consecutive photos of one user make one tile, "+N more photos".
			if (!statuses && !tiles.isEmpty() && tiles.get(tiles.size() - 1).owner == t.owner) {
				consec.set(consec.size() - 1, consec.get(consec.size() - 1) + 1);
			} else {
				tiles.add(t);
				consec.add(0);
			}
		}
		int limit = r.i("limit", 25), page = Math.max(1, r.i("page", 1));
		for (int i = (page - 1) * limit; i < Math.min(tiles.size(), page * limit); i++) {
			Map<String, Object> proxy = proxy(me, tiles.get(i), r.i("likers", 5), r.i("comment_limit", 5), true);
			((Map<String, Object>) proxy.get(statuses ? "status" : "media")).put("consec", consec.get(i));
			data.add(proxy);
		}
		String next = null;
		if (page * limit < tiles.size()) {
			StringBuilder link = new StringBuilder("/v1/home/" + mode + "?page=" + (page + 1));
			for (Map.Entry<String, String> e : r.q.entrySet()) {
				if (!Arrays.asList("page", "auth", "version", "language").contains(e.getKey())) {
					link.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
				}
			}
			next = link.toString();
		}
		String showing = null;
		if (!statuses) {
			List<String> countries = new ArrayList<>();
			for (String c : me.countries) {
				countries.add(Catalog.SETTINGS.get("countries").get(c));
			}
			showing = "Showing " + (me.searchSocial.equals("Y") ? "everyone" : me.gender.equals("MAN") ? "women" : "men")
					+ " aged " + me.searchAgeMin + "-" + me.searchAgeMax + (countries.isEmpty() ? "" : " in " + String.join(", ", countries));
		}
		return map("data", data, "next", next, "showing", showing);
	}

	private double distance(Topic t, double[] from) {
		if (t.geo != null) {
			return Catalog.distance(t.geo.lat, t.geo.lon, from[0], from[1]);
		}
		return t.owner.lat == null ? 1e9 : Catalog.distance(t.owner.lat, t.owner.lon, from[0], from[1]);
	}

	private Object featured(Req r) {
		Account me = r.me();
		List<Topic> list = new ArrayList<>();
		for (Topic t : topics.values()) {
			Place o = t.owner.geo, v = me.geo;
			if (t.featured != null && t.featuredUntil > now() && visible(me, t) && (t.featured.equals("WORLD")
					|| o != null && v != null && (t.featured.equals("COUNTRY") ? o.country.equals(v.country) : o.region.equals(v.region)))) {
				list.add(t);
			}
		}
		list.sort(Comparator.comparing((Topic t) -> -t.featuredUntil));
		List<Object> media = new ArrayList<>();
		for (Topic t : list.subList(0, Math.min(r.i("limit", 5), list.size()))) {
			media.add(topicJson(me, t, 5, 0, true));
		}
		return map("media", media);
	}

	// ---------------------------------------------------------------- messages

	private Object messages(Req r) {
		Account me = r.me();
		if (r.s(1).isEmpty()) {
			Map<Account, Msg> latest = new LinkedHashMap<>();
			for (Msg m : messages) {
				Account o = other(m, me);
				if ((m.from == me || m.to == me) && m.id > me.conv(o.id).hiddenUpTo && !blocked(me, o)
						&& (me.hasInteracted == 0 || interacted(me, o))) {
					latest.put(o, m);
				}
			}
			List<Map.Entry<Account, Msg>> threads = new ArrayList<>(latest.entrySet());
			threads.sort(Comparator.comparing((Map.Entry<Account, Msg> e) -> !priority(me, e.getKey(), e.getValue()))
					.thenComparing(e -> -e.getValue().id));
			List<Object> list = new ArrayList<>();
			for (Map.Entry<Account, Msg> e : page(r, threads, 25)) {
				list.add(threadJson(me, e.getKey(), Collections.singletonList(e.getValue())));
			}
			return map("messages", list, "next", next(r, threads.size(), 25));
		}
		Account other = target(r.id(1), me, true);
		if (other == me) {
			throw invalid("That is you.");
		}
		String action = r.s(2);
		Conv conv = me.conv(other.id);
		List<Msg> thread = new ArrayList<>();
		for (Msg m : messages) {
			if ((m.from == me && m.to == other || m.from == other && m.to == me) && m.id > conv.hiddenUpTo) {
				thread.add(0, m);
			}
		}
		if (r.get() && action.isEmpty()) {
			return map("messages", threadJson(me, other, thread.subList(0, Math.min(r.i("limit", 100), thread.size()))));
		}
		boolean heard = messages.stream().anyMatch(m -> m.from == other && m.to == me);
		switch (action) {
		case "interacted":
			return map("has_interacted", heard || messages.stream().anyMatch(m -> m.from == me && m.to == other) ? 1 : 0);
		case "send":
			String body = r.text("body");
			if (body.isEmpty() || body.length() > 2000) {
				throw invalid(body.isEmpty() ? "Write a message first." : "A message can have at most 2000 characters.");
			}
			checkCanMessage(me, other);
			sendMessage(me, other, body, null);
			return map();
		case "read":
			boolean changed = false;
			for (Msg m : thread) {
				if (m.from == other && !m.viewed) {
					m.viewed = changed = true;
				}
			}
			if (changed) {
				chat.readReceipt(me.id, me.chatPassword, other.id);
			}
			return map();
		case "delete":
			conv.hiddenUpTo = thread.isEmpty() ? conv.hiddenUpTo : thread.get(0).id;
			conv.priority = false;
			return map();
		case "media_show":
			conv.mediaShow = true;
			return map();
		case "report":
			records.add("report of messages from " + other.id + " by " + me.id);
			return map();
		case "priority":
			int cost = Catalog.CREDIT_COSTS.get("PRIORITY_MESSAGE");
			if (thread.stream().noneMatch(m -> m.from == me)) {
				throw invalid("Send a message first.");
			}
			if (!conv.markedPriority) {
				if (me.credits < cost) {
					throw new ApiException("Credits", "You need " + cost + " credits to make your message priority.");
				}
				me.credits -= cost;
				conv.markedPriority = true;
				other.conv(me.id).priority = true;
			}
			return map();
		case "rate":
			String rating = r.text("rating");
			if (!Arrays.asList("RUDE", "NICE", "NOT_INTERESTED").contains(rating)) {
				throw invalid("Unknown rating.");
			}
			if (!heard) {
				throw invalid("You can rate " + other.name + " once they have written to you.");
			}
			conv.rating = rating;
			conv.ratedAt = now();
			return map("credits", 0, "text", "Thanks, your rating of " + other.name + " was saved.");
		default:
			throw unknown();
		}
	}

	private void checkCanMessage(Account me, Account other) {
		if (other == me) {
			throw invalid("You can't message yourself.");
		} else if (me.blocked.contains(other.id)) {
			throw new ApiException("Blocked", "Unblock " + other.name + " to send messages.");
		} else if (other.picOnly == 1 && me.photo == null) {
			throw new ApiException("Filtered", other.name + " only gets messages from people with a profile photo.");
		} else if (other.hasInteracted == 1 && !interacted(other, me)) {
			throw new ApiException("Filtered", other.name + " only gets messages from people they have interacted with.");
		}
	}

	private void sendMessage(Account from, Account to, String body, Topic media) {
		Msg m = new Msg();
		m.id = ++seq;
		m.ctime = now();
		m.from = from;
		m.to = to;
		m.body = body;
		m.media = media;
		messages.add(m);
		chat.message(from.id, from.chatPassword, to.id, body);
	}

	private boolean priority(Account me, Account other, Msg latest) {
		return me.conv(other.id).priority && latest.to == me;
	}

	private Map<String, Object> threadJson(Account me, Account other, List<Msg> thread) {
		Conv conv = me.conv(other.id);
		List<Object> list = new ArrayList<>();
		for (Msg m : thread) {
			list.add(map("msg_id", m.id, "ctime", m.ctime, "direction", m.from == me ? "TO" : "FROM", "body", m.body,
					"media", m.media == null ? null : imageJson(m.media), "viewed", m.viewed ? "Y" : "N"));
		}
		return map("thread", list, "other", userJson(me, other), "owner", userJson(me, me),
				"status", priority(me, other, thread.isEmpty() ? new Msg() : thread.get(0)) ? "PRIORITY" : "REGULAR",
				"marked_priority", conv.markedPriority ? "Y" : "N", "media_show", conv.mediaShow,
				"rate", map("toggle", conv.rating, "last", conv.ratedAt, "credits", 0, "received", 5, "mode", "RATE",
						"text", "How is your conversation with " + other.name + " going?"));
	}

	private int unreadMessages(Account me) {
		int n = 0;
		for (Msg m : messages) {
			n += m.to == me && !m.viewed && m.id > me.conv(m.from.id).hiddenUpTo && !blocked(me, m.from) ? 1 : 0;
		}
		return n;
	}

	// ---------------------------------------------------------------- search

	private Object search(Req r) {
		Account me = r.me();
		String kind = r.s(1);
		if (kind.equals("lookup")) {
			return suggestions(r, me);
		}
		List<Account> people = new ArrayList<>();
		for (Account u : accounts.values()) {
			if (u != me && !blocked(me, u) && canSee(me, u)) {
				people.add(0, u);
			}
		}
		if (kind.equals("extended")) {
			Map<String, String> q = r.q;
			people.removeIf(u -> !in(q.get("gender"), u.gender) || !inRange(q.get("age"), age(u.birthday))
					|| !inRange(q.get("height"), u.info.get("height")) || !in(q.get("zodiac"), zodiac(u))
					|| q.get("interest_id") != null && Collections.disjoint(list(q.get("interest_id")), strings(u.interests)));
			for (String k : new String[] {"body_type", "profession", "race", "marital_status", "orientation", "religion"}) {
				people.removeIf(u -> !in(q.get(k), u.info.get(k)));
			}
			Place p = Catalog.place(r.i("geo_id", 0));
			Double lat = p != null ? (Double) p.lat : dbl(r.p("latitude")), lon = p != null ? (Double) p.lon : dbl(r.p("longitude"));
			if (lat != null && lon != null) {
				people.sort(Comparator.comparing((Account u) -> u.lat == null ? 1e9 : Catalog.distance(u.lat, u.lon, lat, lon)));
			}
			return map("data", tiles(me, people, r));
		}
		if (kind.equals("tag") || kind.equals("geo")) {
			String tag = tagNames.get(r.id(2));
			Place place = Catalog.place(r.id(2));
			List<Topic> list = new ArrayList<>();
			for (Topic t : topics.descendingMap().values()) {
				if (visible(me, t) && (kind.equals("tag") ? tag != null && hasTag(t, tag)
						: place != null && t.media && (t.geo == place || t.geo == null && t.owner.geo == place))) {
					list.add(t);
				}
			}
			return map("data", proxies(me, page(r, list, 25), r, true), "next", next(r, list.size(), 25));
		}
		String key = r.s(2);
		switch (kind) {
		case "interest":
			people.removeIf(u -> !u.interests.contains(r.id(2)));
			break;
		case "age":
			people.removeIf(u -> !inRange(key, age(u.birthday)));
			break;
		case "height":
			people.removeIf(u -> !inRange(key, u.info.get("height")));
			break;
		case "zodiac":
			people.removeIf(u -> !zodiac(u).equalsIgnoreCase(key));
			break;
		case "marital_status":
		case "body_type":
		case "race":
		case "religion":
		case "profession":
			people.removeIf(u -> !key.equals(u.info.get(kind)));
			break;
		default:
			throw new ApiException("NotFound", "Unknown search");
		}
		return map("data", tiles(me, people, r));
	}

	/** One photo per user: the profile photo, else the newest photo; users without photos are left out. */
	private List<Object> tiles(Account me, List<Account> people, Req r) {
		List<Topic> list = new ArrayList<>();
		for (Account u : people) {
			List<Topic> own = topicsOf(u, t -> t.media && !t.category.equals("MESSAGE"));
			if (u.photo != null || !own.isEmpty()) {
				list.add(u.photo != null ? u.photo : own.get(0));
			}
		}
		return proxies(me, list.subList(0, Math.min(list.size(), 100)), r, true);
	}

	private Object suggestions(Req r, Account me) {
		String q = r.text("q").toLowerCase(Locale.ROOT);
		boolean users = true, others = true;
		if (q.startsWith("user:") || q.startsWith("@")) {
			others = false;
		} else if (q.startsWith("tag:") || q.startsWith("#")) {
			users = false;
		}
		final String text = q.replaceFirst("^(user:|tag:|@|#)", "").trim();
		List<Account> found = new ArrayList<>();
		Topic context = topics.get(r.i("media_id", 0) > 0 ? r.i("media_id", 0) : r.i("status_id", 0));
		Set<Account> participants = new HashSet<>();
		if (context != null && visible(me, context)) {
			participants.add(context.owner);
			context.comments.forEach(c -> participants.add(c.user));
		}
		if (users) {
			for (Account u : accounts.values()) {
				boolean match = !text.isEmpty() && (u.name.toLowerCase(Locale.ROOT).contains(text) || u.username.toLowerCase(Locale.ROOT).contains(text));
				if (u != me && !blocked(me, u) && (match || text.isEmpty() && participants.contains(u))) {
					found.add(u);
				}
			}
			found.sort(Comparator.comparing((Account u) -> !participants.contains(u))
					.thenComparing(u -> !u.name.toLowerCase(Locale.ROOT).startsWith(text)).thenComparing(u -> u.name));
		}
		List<Object> interests = new ArrayList<>(), tags = new ArrayList<>(), geo = new ArrayList<>();
		if (others && !text.isEmpty()) {
			for (Map.Entry<String, String> e : Catalog.SETTINGS.get("interest").entrySet()) {
				if (e.getValue().toLowerCase(Locale.ROOT).contains(text)) {
					int id = Integer.parseInt(e.getKey());
					interests.add(map("id", id, "interest", e.getValue(), "search_match_cnt",
							accounts.values().stream().filter(u -> u.interests.contains(id)).count()));
				}
			}
			for (Place p : Catalog.PLACES) {
				if (p.display.toLowerCase(Locale.ROOT).contains(text)) {
					geo.add(placeSuggestion(p));
				}
			}
		}
		if ((others || !users) && !text.isEmpty()) {
			for (Map.Entry<Integer, String> e : tagNames.entrySet()) {
				if (e.getValue().toLowerCase(Locale.ROOT).contains(text)) {
					tags.add(tagJson(e.getValue()));
				}
			}
		}
		return map("users", users(me, found.subList(0, Math.min(r.i("limit", 25), found.size()))), "interests", interests,
				"tags", tags, "geo", geo);
	}

	private Object geoSuggestions(Req r) {
		String q = r.text("q").toLowerCase(Locale.ROOT);
		Integer id = tokens.get(r.p("auth"));
		Account me = id == null ? null : accounts.get(id);
		List<Object> global = new ArrayList<>(), local = new ArrayList<>();
		for (Place p : Catalog.PLACES) {
			if (!q.isEmpty() && p.display.toLowerCase(Locale.ROOT).contains(q)) {
				global.add(placeSuggestion(p));
				if (me != null && me.geo != null && me.geo.country.equals(p.country)) {
					local.add(placeSuggestion(p));
				}
			}
		}
		return map("global", global, "local", local);
	}

	private Map<String, Object> placeSuggestion(Place p) {
		Map<String, Object> m = geoJson(p);
		m.put("search_match_cnt", topics.values().stream().filter(t -> t.media && !t.category.equals("MESSAGE")
				&& (t.geo == p || t.geo == null && t.owner.geo == p)).count());
		return m;
	}

	private static boolean in(String commaList, String value) {
		return commaList == null || commaList.isEmpty() || value != null && list(commaList).contains(value);
	}

	/** "lo-hi" or an open-ended "lo"; an absent range matches everything. */
	private static boolean inRange(String range, Object value) {
		if (range == null || range.isEmpty()) {
			return true;
		}
		try {
			int v = Integer.parseInt(value.toString());
			String[] b = range.split("-");
			return v >= Integer.parseInt(b[0].trim()) && (b.length < 2 || v <= Integer.parseInt(b[1].trim()));
		} catch (Exception e) {
			return false;
		}
	}

	private static List<String> strings(Set<Integer> ids) {
		List<String> list = new ArrayList<>();
		ids.forEach(i -> list.add("" + i));
		return list;
	}

	private void tags(String text) {
		Matcher m = TAG.matcher(text);
		while (m.find()) {
			String tag = m.group(1);
			if (!tagIds.containsKey(tag.toLowerCase(Locale.ROOT))) {
				tagIds.put(tag.toLowerCase(Locale.ROOT), ++seq);
				tagNames.put(seq, tag);
			}
		}
	}

	private boolean hasTag(Topic t, String tag) {
		Pattern p = Pattern.compile("#" + Pattern.quote(tag) + "\\b", Pattern.CASE_INSENSITIVE);
		return p.matcher(t.text).find() || t.comments.stream().anyMatch(c -> p.matcher(c.text).find());
	}

	private Map<String, Object> tagJson(String tag) {
		return map("id", tagIds.get(tag.toLowerCase(Locale.ROOT)), "tag", tag, "search_match_cnt",
				topics.values().stream().filter(t -> !t.category.equals("MESSAGE") && hasTag(t, tag)).count());
	}

	// ---------------------------------------------------------------- notifications and activity

	private Object notification(Req r) {
		String b = r.s(1);
		if (b.equals("platform")) {
			String client = r.text("client_id");
			if (client.isEmpty()) {
				throw invalid("Missing client id.");
			}
			Integer user = tokens.get(r.p("auth"));
			if (r.s(2).equals("unset")) {
				devices.remove(client);
			} else if (r.s(2).equals("set") || r.s(2).equals("setunregistered")) {
				devices.put(client, user == null ? 0 : user);
			} else {
				throw unknown();
			}
			return map();
		}
		Account me = r.me();
		Set<String> keys = Catalog.SETTINGS.get("notification").keySet();
		if (b.equals("set")) {
			for (String k : keys) {
				if (r.p(k) != null && !r.p(k).equals("Y") && !r.p(k).equals("N")) {
					throw invalid("Unknown value for " + k + ".");
				}
			}
			for (String k : keys) {
				if (r.p(k) != null) {
					me.notifications.put(k, r.p(k));
				}
			}
			return map();
		}
		Map<String, Object> options = map();
		for (String k : keys) {
			options.put(k, me.notifications.getOrDefault(k, "Y"));
		}
		return map("notifications", options);
	}

	private void activity(Account to, Account from, String type, String text, Topic topic, String url) {
		if (to == from || blocked(to, from)) {
			return;
		}
		Activity a = new Activity();
		a.id = ++seq;
		a.ctime = now();
		a.to = to;
		a.from = from;
		a.type = type;
		a.text = text;
		a.topic = topic;
		a.url = url;
		activities.add(a);
	}

	private Object activity(Req r) {
		Account me = r.me();
		List<Activity> mine = new ArrayList<>();
		for (Activity a : activities) {
			if (a.to == me && !blocked(me, a.from)) {
				mine.add(0, a);
			}
		}
		List<Object> list = new ArrayList<>();
		for (Activity a : page(r, mine, 25)) {
			// Every item carries a user and a photo: the topic's, else the other user's profile photo.
			list.add(map("type", a.type, "text", a.text, "status", a.read ? "READ" : "UNREAD", "url", a.url, "ctime", a.ctime,
					"user", userJson(me, a.from), "media", imageJson(a.topic != null && a.topic.media ? a.topic : a.from.photo)));
		}
		if (r.i("page", 1) == 1) {
			mine.forEach(a -> a.read = true);
		}
		return map("activity", list, "next", next(r, mine.size(), 25));
	}

	private int unreadActivity(Account me) {
		return (int) activities.stream().filter(a -> a.to == me && !a.read && !blocked(me, a.from)).count();
	}

	// ---------------------------------------------------------------- credits

	private Object billing(Req r) {
		Account me = r.me();
		if (r.s(1).equals("credits_exchange")) {
			String product = r.text("product");
			if (!product.equals("VISITORS") && !product.equals("STEALTH")) {
				throw invalid("Unknown product.");
			}
			int cost = Catalog.CREDIT_COSTS.get(product);
			boolean ok = me.unlocked.contains(product) || me.credits >= cost;
			if (ok && me.unlocked.add(product)) {
				me.credits -= cost;
			}
			return map("purchase_ok", ok, "credit_balance", me.credits);
		}
		if (r.s(1).equals("purchase") && r.s(2).equals("android")) {
			// Credits only for a completed store purchase (purchaseState 0) of a credit pack, made by this
			// account, counted once per order.
			boolean ok = false;
			try {
				JsonObject p = new JsonParser().parse(r.text("signed_data")).getAsJsonObject();
				String order = p.get("orderId").getAsString(), product = p.get("productId").getAsString();
				if (p.get("purchaseState").getAsInt() == 0 && Catalog.STORE_CREDITS.containsKey(product)
						&& p.get("developerPayload").getAsString().equals("" + me.id) && !order.isEmpty()
						&& !p.get("purchaseToken").getAsString().isEmpty()) {
					ok = true;
					if (creditedOrders.add(order)) {
						me.credits += Catalog.STORE_CREDITS.get(product);
					}
				}
			} catch (RuntimeException e) {
				// not purchase data
			}
			return map("purchase_ok", ok, "credit_balance", me.credits);
		}
		throw unknown();
	}

	// ---------------------------------------------------------------- contacts

	private Object submitContacts(Req r) {
		Account me = r.me();
		if (!r.s(1).equals("address")) {
			throw unknown();
		}
		List<Contact> fresh = new ArrayList<>();
		try {
			for (JsonElement e : new JsonParser().parse(r.text("contacts")).getAsJsonArray()) {
				JsonObject o = e.getAsJsonObject();
				String name = o.has("name") && !o.get("name").isJsonNull() ? o.get("name").getAsString() : "";
				for (String site : new String[] {"email", "phone"}) {
					JsonArray values = o.has(site) && o.get(site).isJsonArray() ? o.getAsJsonArray(site) : new JsonArray();
					for (JsonElement v : values) {
						String value = site.equals("email") ? v.getAsString().trim().toLowerCase(Locale.ROOT)
								: v.getAsString().replaceAll("[^0-9+]", "");
						Contact c = contact(me.contacts, site.equals("email") ? "EMAIL" : "PHONE", value, name);
						if (!value.isEmpty() && fresh.stream().noneMatch(x -> x.id.equals(c.id))) {
							fresh.add(c);
						}
					}
				}
			}
		} catch (RuntimeException e) {
			throw invalid("Your contacts could not be read.");
		}
		me.contacts.clear();
		me.contacts.addAll(fresh);
		return map();
	}

	/** A contact with that address, keeping the id and the invited mark it had in the list before. */
	private Contact contact(List<Contact> before, String site, String value, String name) {
		Contact c = new Contact();
		c.site = site;
		c.siteId = value;
		c.name = name.isEmpty() ? value : name;
		for (Contact old : before == null ? Collections.<Contact>emptyList() : before) {
			if (old.site.equals(c.site) && old.siteId.equals(value)) {
				c.id = old.id;
				c.invited = old.invited;
			}
		}
		c.id = c.id == null ? "c" + ++seq : c.id;
		return c;
	}

	/**
	 * The contacts provider's authorisation page (OauthContactsProvider) and its answer: allowing hands the
	 * person's address book to the account and redirects with status=ok, declining with status=denied. An
	 * unknown auth is refused.
	 */
	private Object[] oauth(List<String> seg, Map<String, String> query) {
		Integer id = tokens.get(query.get("auth"));
		Account me = id == null ? null : accounts.get(id);
		String redirect = query.getOrDefault("redirect_uri", "");
		if (me == null || redirect.isEmpty() || seg.size() < 2 || !seg.get(1).equals(OauthContactsProvider.KEY)) {
			return new Object[] {403, "text/plain", "Not signed in to the app.".getBytes(StandardCharsets.UTF_8)};
		}
		if (seg.size() == 2) {
			return new Object[] {200, "text/html", OauthContactsProvider.page(query.get("auth"), redirect).getBytes(StandardCharsets.UTF_8)};
		}
		Map<String, String> book = query.containsKey("allow") ? contactsProvider.addressBook(query.getOrDefault("email", "")) : null;
		if (query.containsKey("allow") && book == null) {
			return new Object[] {401, "text/plain", "No such person.".getBytes(StandardCharsets.UTF_8)};
		}
		if (book != null) {
			List<Contact> linked = new ArrayList<>();
			for (Map.Entry<String, String> e : book.entrySet()) {
				linked.add(contact(me.providerContacts, "EMAIL", e.getValue().trim().toLowerCase(Locale.ROOT), e.getKey()));
			}
			me.providerContacts = linked;
		}
		return new Object[] {302, "text/plain", new byte[0], redirect + "?status=" + (book != null ? "ok" : "denied")};
	}

	private Object contacts(Req r) {
		Account me = r.me();
		List<Contact> book = r.s(1).equals("address") ? me.contacts : r.s(1).equals(OauthContactsProvider.KEY) ? me.providerContacts : null;
		if (book == null) {
			throw invalid("Finding friends on " + r.s(1) + " is not available.");
		}
		Set<Account> following = new LinkedHashSet<>(), friends = new LinkedHashSet<>();
		List<Object> external = new ArrayList<>();
		for (Contact c : book) {
			Account u = c.site.equals("EMAIL") ? byLogin(c.siteId) : null;
			if (u != null && u != me && c.siteId.equalsIgnoreCase(u.email)) {
				if (!blocked(me, u)) {
					(me.following.containsKey(u.id) ? following : friends).add(u);
				}
			} else {
				external.add(map("id", c.id, "name", c.name, "site", c.site, "site_id", c.siteId, "invited", c.invited ? "Y" : "N"));
			}
		}
		return map("contacts", external, "following", users(me, new ArrayList<>(following)), "friends", users(me, new ArrayList<>(friends)));
	}

	private Object invite(Req r) {
		Account me = r.me();
		List<String> ids = list(r.p("ids"));
		int invited = 0;
		List<Contact> all = new ArrayList<>(me.contacts);
		all.addAll(me.providerContacts == null ? Collections.emptyList() : me.providerContacts);
		for (Contact c : all) {
			if (ids.contains(c.id)) {
				c.invited = true;
				invited++;
				records.add("invite from " + me.id + " to " + c.site + " " + c.siteId);
			}
		}
		if (invited == 0) {
			throw invalid("Pick the contacts to invite.");
		}
		return map();
	}

	// ---------------------------------------------------------------- JSON

	private Map<String, Object> userJson(Account v, Account u) {
		List<Object> interests = new ArrayList<>();
		for (int id : u.interests) {
			interests.add(map("id", id, "interest", Catalog.SETTINGS.get("interest").get("" + id)));
		}
		Map<String, Object> info = map();
		for (String k : INFO) {
			// an option saved as "-" (key "") is unset: null, since the app parses info.height as a number
			info.put(k, "".equals(u.info.get(k)) ? null : u.info.get(k));
		}
		int followers = 0, likes = 0, nice = 0, rude = 0;
		for (Account a : accounts.values()) {
			followers += a.following.containsKey(u.id) ? 1 : 0;
			Conv c = a.convs.get(u.id);
			nice += c != null && "NICE".equals(c.rating) ? 1 : 0;
			rude += c != null && "RUDE".equals(c.rating) ? 1 : 0;
		}
		for (Topic t : topics.values()) {
			likes += t.owner == u && !t.category.equals("MESSAGE") ? t.likes.size() : 0;
		}
		int following = 0;
		for (int id : u.following.keySet()) {
			following += accounts.containsKey(id) ? 1 : 0;
		}
		return map("id", u.id, "name", u.name, "username", u.username, "age", age(u.birthday), "gender", u.gender,
				"credits", u == v ? u.credits : null, "zodiac", zodiac(u), "info", info, "orientation", u.info.get("orientation"),
				"followers_cnt", followers, "following_cnt", following, "like_cnt", likes, "geo", geoJson(u.geo),
				"user_followed", v.following.containsKey(u.id), "interests", interests, "badges", new ArrayList<>(),
				"permission_profile_request", "PENDING".equals(v.access.get(u.id)),
				"user_rating", map("rating", nice + rude == 0 ? 0 : 100f * nice / (nice + rude), "rating_cnt", nice + rude),
				"profile_image", imageJson(u.photo), "profile_type", u.profileType,
				"online_now", now() - u.lastSeen < 600 ? "Y" : "N",
				"permission_profile", u == v ? "YES" : u.access.getOrDefault(v.id, "NO"),
				"match_likedby", Boolean.TRUE.equals(u.swipes.get(v.id)), "configuration", map("billing_free_days", 0));
	}

	private List<Map<String, Object>> users(Account v, List<Account> list) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Account u : list) {
			result.add(userJson(v, u));
		}
		return result;
	}

	private static Map<String, Object> geoJson(Place p) {
		return p == null ? map("id", 0, "display", "", "country", "", "region", "")
				: map("id", p.id, "display", p.display, "country", p.country, "region", p.region);
	}

	/** A photo's sizes; a missing photo is the placeholder avatar. */
	private Map<String, Object> imageJson(Topic t) {
		int w = t == null ? 96 : t.w, h = t == null ? 96 : t.h;
		List<Object> paths = new ArrayList<>();
		paths.add(map("t", "T", "w", 100, "h", 100));
		paths.add(map("t", "T2", "w", 200, "h", 200));
		String[] sizes = {"S", "M", "L"};
		for (int i = 0; i < 3; i++) {
			int width = 160 << i;
			paths.add(map("t", sizes[i], "w", width, "h", Math.round(h * (float) width / w)));
		}
		paths.add(map("t", "F", "w", w, "h", h));
		return map("id", t == null ? 0 : t.id, "ctime", t == null ? 0 : t.ctime, "path_base", imageBase + (t == null ? "avatar" : t.key),
				"paths", paths);
	}

	private Map<String, Object> topicJson(Account v, Topic t, int likers, int comments, boolean withUser) {
		Map<String, Object> m = t.media ? imageJson(t) : map("id", t.id, "ctime", t.ctime);
		List<Object> recent = new ArrayList<>(), likerList = new ArrayList<>();
		for (Comment c : newestFirst(t.comments, comments)) {
			recent.add(commentJson(v, c));
		}
		List<Account> all = likers(v, t);
		for (Account a : all.subList(0, Math.min(likers, all.size()))) {
			likerList.add(userJson(v, a));
		}
		m.put("active_last", t.comments.isEmpty() ? 0 : t.comments.get(t.comments.size() - 1).ctime);
		m.put("like_cnt", t.likes.size());
		m.put("comment_cnt", t.comments.size());
		m.put("comments_recent", recent);
		m.put("likers", likerList);
		m.put("user", withUser ? userJson(v, t.owner) : null);
		boolean liked = t.likes.containsKey(v.id);
		if (t.media) {
			m.put("media_liked", liked);
			m.put("geo", t.geo == null ? null : geoJson(t.geo));
			m.put("caption", captionJson(v, t));
			m.put("consec", 0);
			m.put("metadata", t.metadata);
		} else {
			m.put("status", t.text);
			m.put("status_liked", liked);
			m.put("mentions", mentionsJson(v, t.mentions, 0, t.ctime));
			m.put("tags", tagsJson(t.text));
		}
		return m;
	}

	private Map<String, Object> proxy(Account v, Topic t, int likers, int comments, boolean withUser) {
		String type = t.media ? "media" : "status";
		return map("type", type, type, topicJson(v, t, likers, comments, withUser));
	}

	private List<Object> proxies(Account v, List<Topic> list, Req r, boolean withUser) {
		List<Object> result = new ArrayList<>();
		for (Topic t : list) {
			result.add(proxy(v, t, r.i("likers", 5), r.i("comment_limit", 5), withUser));
		}
		return result;
	}

	private Map<String, Object> captionJson(Account v, Topic t) {
		return t.text.isEmpty() || !t.media ? null : map("id", 0, "ctime", t.ctime, "caption", t.text, "comment", t.text,
				"user", userJson(v, t.owner), "mentions", mentionsJson(v, t.mentions, 0, t.ctime), "tags", tagsJson(t.text));
	}

	private Map<String, Object> commentJson(Account v, Comment c) {
		return map("id", c.id, "ctime", c.ctime, "comment", c.text, "user", userJson(v, c.user),
				"mentions", mentionsJson(v, c.mentions, c.id, c.ctime), "tags", tagsJson(c.text));
	}

	private List<Object> mentionsJson(Account v, List<Mention> mentions, int commentId, int ctime) {
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < mentions.size(); i++) {
			list.add(map("id", i + 1, "ctime", ctime, "user", userJson(v, mentions.get(i).user), "media_comment_id", commentId,
					"match", mentions.get(i).match));
		}
		return list;
	}

	private List<Object> tagsJson(String text) {
		List<Object> list = new ArrayList<>();
		Matcher m = TAG.matcher(text);
		while (m.find()) {
			list.add(map("match", m.group(), "tag", tagJson(m.group(1))));
		}
		return list;
	}

	// ---------------------------------------------------------------- helpers

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static <T> List<T> page(Req r, List<T> all, int dfltLimit) {
		int limit = Math.max(1, r.i("limit", dfltLimit)), page = Math.max(1, r.i("page", 1));
		return all.subList(Math.min(all.size(), (page - 1) * limit), Math.min(all.size(), page * limit));
	}

	/** The numbered-page link while more pages exist. */
	private static String next(Req r, int total, int dfltLimit) {
		int limit = Math.max(1, r.i("limit", dfltLimit)), page = Math.max(1, r.i("page", 1));
		return page * limit < total ? "/v1/" + String.join("/", r.seg) + "?page=" + (page + 1) : null;
	}

	private static List<String> list(String commaList) {
		List<String> list = new ArrayList<>();
		for (String s : (commaList == null ? "" : commaList).split(",")) {
			if (!s.trim().isEmpty()) {
				list.add(s.trim());
			}
		}
		return list;
	}

	private static Double dbl(String s) {
		try {
			return s == null || s.trim().isEmpty() ? null : Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	/** "YYYY-M-D" (padded or not) as "YYYY-MM-DD", or null if it is not a real date. */
	private static String birthday(String s) {
		try {
			String[] p = s.trim().split("-");
			int y = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]), d = Integer.parseInt(p[2]);
			Calendar c = Calendar.getInstance();
			c.setLenient(false);
			c.clear();
			c.set(y, m - 1, d);
			c.getTime();
			return p.length == 3 && y > 1900 ? String.format("%04d-%02d-%02d", y, m, d) : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static int age(String birthday) {
		String[] p = birthday.split("-");
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - Integer.parseInt(p[0]);
		int month = now.get(Calendar.MONTH) + 1, m = Integer.parseInt(p[1]);
		return month < m || month == m && now.get(Calendar.DAY_OF_MONTH) < Integer.parseInt(p[2]) ? age - 1 : age;
	}

	private static String zodiac(Account u) {
		String[] p = u.birthday.split("-");
		return Catalog.zodiac(Integer.parseInt(p[1]), Integer.parseInt(p[2]));
	}

	/** The bytes of one named part of a multipart/form-data body. */
	private static byte[] part(byte[] body, String contentType, String name) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!m.find()) {
			return null;
		}
		byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		while (pos >= 0) {
			int head = indexOf(body, blank, pos);
			int end = head < 0 ? -1 : indexOf(body, delimiter, head + 4);
			if (end < 0) {
				return null;
			}
			String headers = new String(body, pos, head - pos, StandardCharsets.ISO_8859_1);
			if (headers.contains("name=\"" + name + "\"")) {
				return Arrays.copyOfRange(body, head + 4, end);
			}
			pos = end + 2;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** {width, height} of a PNG or JPEG, or null. */
	static int[] imageSize(byte[] b) {
		if (b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
			return new int[] {u16(b, 18), u16(b, 22)};
		}
		if (b.length > 4 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
			for (int i = 2; i + 9 < b.length; ) {
				int marker = b[i + 1] & 0xff;
				if ((b[i] & 0xff) != 0xFF || marker == 0xFF) {
					i++;
				} else if (marker >= 0xD0 && marker <= 0xD8 || marker == 0x01) {
					i += 2;
				} else if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
					return new int[] {u16(b, i + 7), u16(b, i + 5)};
				} else {
					i += 2 + u16(b, i + 2);
				}
			}
		}
		return null;
	}

	private static int u16(byte[] b, int i) {
		return (b[i] & 0xff) << 8 | b[i + 1] & 0xff;
	}

	/**
	 * A person's figure in one colour on another (0xRRGGBB), 96x96 PNG: in grey, the placeholder profile
	 * photo for accounts without one; in blue, the contacts provider's icon.
	 */
	private static byte[] avatarPng(int figureColour, int groundColour) {
		int n = 96;
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		for (int y = 0; y < n; y++) {
			pixels.write(0);
			for (int x = 0; x < n; x++) {
				double dx = x - 48;
				boolean figure = dx * dx + (y - 36) * (y - 36) < 324 || dx * dx / 1296 + (y - 100) * (y - 100) / 1600.0 < 1;
				int c = figure ? figureColour : groundColour;
				pixels.write(c >> 16);
				pixels.write(c >> 8 & 0xFF);
				pixels.write(c & 0xFF);
			}
		}
		try {
			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
				z.write(pixels.toByteArray());
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			chunk(png, "IHDR", new byte[] {0, 0, 0, (byte) n, 0, 0, 0, (byte) n, 8, 2, 0, 0, 0});
			chunk(png, "IDAT", idat.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		for (long v : new long[] {data.length, -1, crc.getValue()}) {
			if (v == -1) {
				out.write(t);
				out.write(data);
			} else {
				out.write(new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
			}
		}
	}
}
