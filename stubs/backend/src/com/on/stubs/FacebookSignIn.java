package com.on.stubs;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Facebook's sign-in (its login page and the Graph API's /me), which can't be reached here:
 * signIn issues an access token for a person, as Facebook's login page hands one to the app at the end of
 * a sign-in, and person tells the backend whom a token belongs to. Facebook refuses an unknown token;
 * here person answers null for it.
 */
public final class FacebookSignIn {

	/** A Facebook user as /me gives it: birthday as "MM/DD/YYYY", gender "male" or "female". */
	public static final class Person {
		public final String id, name, email, birthday, gender;

		Person(String id, String name, String email, String birthday, String gender) {
			this.id = id;
			this.name = name;
			this.email = email;
			this.birthday = birthday;
			this.gender = gender;
		}
	}

	private final SecureRandom random = new SecureRandom();
	/** email → person: signing in again as the same person keeps its id */
	private final Map<String, Person> people = new HashMap<>();
	private final Map<String, Person> tokens = new HashMap<>();
	private long nextId = 100001;

	/** Signs the person in, made on its first sign-in, and returns a new access token for it. */
	public synchronized String signIn(String name, String email, String birthday, String gender) {
		Person p = people.computeIfAbsent(email, k -> new Person("" + nextId++, name, email, birthday, gender));
		String token = "EAAB" + new BigInteger(160, random).toString(36);
		tokens.put(token, p);
		return token;
	}

	/** Whom the token belongs to, or null when Facebook does not know it. */
	public synchronized Person person(String token) {
		return tokens.get(token);
	}
}
