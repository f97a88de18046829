package com.on.stubs;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for an outside OAuth contacts provider ("Mail"), whose sign-in and address book can't be
 * reached here. The backend offers it under contacts and friends in its configuration; its /oauth/mail
 * page is this provider's authorisation page (page), where a person of the provider signs in by email
 * and allows or declines handing their address book to the signed-in account. People and their address
 * books are put here as the outside world would have them (addPerson).
 */
public final class OauthContactsProvider {
	public static final String KEY = "mail", DISPLAY = "Mail";

	/** email → that person's address book: name → email, in order */
	private final Map<String, Map<String, String>> people = new HashMap<>();

	/** Makes the person, with that address book. */
	public synchronized void addPerson(String email, Map<String, String> addressBook) {
		people.put(email, new LinkedHashMap<>(addressBook));
	}

	/** The person's address book, or null for no such person. */
	synchronized Map<String, String> addressBook(String email) {
		return people.get(email);
	}

	/** The sign-in page; its form posts to <page>/signin with the account's auth and the redirect kept. */
	static String page(String auth, String redirectUri) {
		return "<html><body><h1>Sign in to " + DISPLAY + "</h1><p>The app asks to read your address book.</p>"
				+ "<form action=\"" + KEY + "/signin\" method=\"post\">"
				+ "<input type=\"hidden\" name=\"auth\" value=\"" + auth + "\">"
				+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + redirectUri + "\">"
				+ "<input type=\"email\" name=\"email\">"
				+ "<button name=\"allow\" value=\"1\">Allow</button><button name=\"deny\" value=\"1\">Decline</button>"
				+ "</form></body></html>";
	}
}
