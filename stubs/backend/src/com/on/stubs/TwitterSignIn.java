package com.on.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for Twitter's OAuth 1.0a sign-in, which can't be reached here: the request-token endpoint, the
 * sign-in page that a request token's authentication URL opens, and the access-token endpoint, served
 * under /twitter/oauth/. twitter4j is pointed at it by its settings (urls()). A person signs in on the page
 * by a screen name and is sent back to the request token's callback with oauth_token and oauth_verifier, or
 * with denied when declining; the verifier trades the request token for an access token and secret.
 * OAuth signatures are not checked.
 */
public final class TwitterSignIn implements HttpHandler {

	private static final class Grant {
		final String token, secret, callback;
		String verifier, screenName;

		Grant(String token, String secret, String callback) {
			this.token = token;
			this.secret = secret;
			this.callback = callback;
		}
	}

	private final SecureRandom random = new SecureRandom();
	/** request token → its grant */
	private final Map<String, Grant> requests = new HashMap<>();
	/** screen name → user id: signing in again as the same person keeps its id */
	private final Map<String, Long> people = new HashMap<>();

	/** The twitter4j settings (system properties) that point its OAuth calls at this stand-in. */
	public static Map<String, String> urls(String root) {
		Map<String, String> urls = new LinkedHashMap<>();
		urls.put("twitter4j.oauth.requestTokenURL", root + "/twitter/oauth/request_token");
		urls.put("twitter4j.oauth.authorizationURL", root + "/twitter/oauth/authenticate");
		urls.put("twitter4j.oauth.authenticationURL", root + "/twitter/oauth/authenticate");
		urls.put("twitter4j.oauth.accessTokenURL", root + "/twitter/oauth/access_token");
		return urls;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			for (String pair : header.substring(6).split(",")) {
				String[] kv = pair.trim().split("=", 2);
				p.put(kv[0], kv.length > 1 ? BackendServer.decode(kv[1].replace("\"", "")) : "");
			}
		}
		try (InputStream in = ex.getRequestBody()) {
			p.putAll(BackendServer.parseQuery(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		}
		String query = ex.getRequestURI().getRawQuery();
		p.putAll(BackendServer.parseQuery(query == null ? "" : query));
		String step = ex.getRequestURI().getPath().replaceFirst(".*/", "");
		synchronized (this) {
			Grant g = requests.get(p.getOrDefault("oauth_token", ""));
			if (step.equals("request_token") && p.containsKey("oauth_callback")) {
				g = new Grant(newToken(), newToken(), p.get("oauth_callback"));
				requests.put(g.token, g);
				send(ex, 200, "text/plain", "oauth_token=" + g.token + "&oauth_token_secret=" + g.secret + "&oauth_callback_confirmed=true");
			} else if (step.equals("authenticate") && g != null) {
				send(ex, 200, "text/html", "<html><body><h1>Sign in to Twitter</h1><form action=\"signin\" method=\"get\">"
						+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + g.token + "\">"
						+ "<input type=\"text\" name=\"screen_name\">"
						+ "<button name=\"allow\" value=\"1\">Sign in</button><button name=\"deny\" value=\"1\">Cancel</button>"
						+ "</form></body></html>");
			} else if (step.equals("signin") && g != null) {
				String back = g.callback + (g.callback.contains("?") ? "&" : "?");
				if (p.containsKey("allow") && !p.getOrDefault("screen_name", "").isEmpty()) {
					g.screenName = p.get("screen_name");
					g.verifier = newToken();
					back += "oauth_token=" + g.token + "&oauth_verifier=" + g.verifier;
				} else {
					back += "denied=" + g.token;
				}
				ex.getResponseHeaders().set("Location", back);
				send(ex, 302, "text/plain", "");
			} else if (step.equals("access_token") && g != null && g.verifier != null && g.verifier.equals(p.get("oauth_verifier"))) {
				requests.remove(g.token);
				long id = people.computeIfAbsent(g.screenName, k -> 20000L + people.size());
				send(ex, 200, "text/plain", "oauth_token=" + id + "-" + newToken() + "&oauth_token_secret=" + newToken()
						+ "&user_id=" + id + "&screen_name=" + URLEncoder.encode(g.screenName, StandardCharsets.UTF_8));
			} else {
				send(ex, 401, "text/plain", "Invalid or expired token");
			}
		}
	}

	private String newToken() {
		return new BigInteger(130, random).toString(36);
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			ex.getResponseBody().write(bytes);
		}
		ex.close();
	}
}
