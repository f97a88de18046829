package com.on.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the reference data of the app's own server (which can't be had): the profile
 * option lists, interests, places and prices that GET /configuration publishes and the backend
 * replacement (BackendServer) validates against. Immutable.
 */
final class Catalog {

	/** A place: the server's Geo records. */
	static final class Place {
		final int id;
		final String display, region, country;
		final double lat, lon;

		Place(int id, String display, String region, String country, double lat, double lon) {
			this.id = id;
			this.display = display;
			this.region = region;
			this.country = country;
			this.lat = lat;
			this.lon = lon;
		}
	}

	static final List<Place> PLACES = Arrays.asList(
			new Place(1, "New York, NY", "New York", "US", 40.71, -74.01),
			new Place(2, "Los Angeles, CA", "California", "US", 34.05, -118.24),
			new Place(3, "San Francisco, CA", "California", "US", 37.77, -122.42),
			new Place(4, "Mountain View, CA", "California", "US", 37.39, -122.08),
			new Place(5, "Chicago, IL", "Illinois", "US", 41.88, -87.63),
			new Place(6, "Toronto, ON", "Ontario", "CA", 43.65, -79.38),
			new Place(7, "Mexico City", "CDMX", "MX", 19.43, -99.13),
			new Place(8, "Sao Paulo", "Sao Paulo", "BR", -23.55, -46.63),
			new Place(9, "London", "England", "GB", 51.51, -0.13),
			new Place(10, "Paris", "Ile-de-France", "FR", 48.86, 2.35),
			new Place(11, "Berlin", "Berlin", "DE", 52.52, 13.40),
			new Place(12, "Madrid", "Madrid", "ES", 40.42, -3.70),
			new Place(13, "Rome", "Lazio", "IT", 41.90, 12.50),
			new Place(14, "Tokyo", "Tokyo", "JP", 35.68, 139.69),
			new Place(15, "Sydney", "New South Wales", "AU", -33.87, 151.21),
			new Place(16, "Mumbai", "Maharashtra", "IN", 19.08, 72.88));

	static final String[] ZODIAC = {"Capricorn", "Aquarius", "Pisces", "Aries", "Taurus", "Gemini", "Cancer", "Leo",
			"Virgo", "Libra", "Scorpio", "Sagittarius"};
	/** Day of the month on which the next sign starts, per month (January = index 0). */
	private static final int[] ZODIAC_START = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};

	static final Map<String, Integer> CREDIT_COSTS = new LinkedHashMap<>();
	static final Map<String, Integer> STORE_CREDITS = new LinkedHashMap<>();
	/** The account_settings lists, each a key → display map in display order. */
	static final Map<String, Map<String, String>> SETTINGS = new LinkedHashMap<>();

	static {
		CREDIT_COSTS.put("PRIORITY_MESSAGE", 100);
		CREDIT_COSTS.put("MESSAGE_PACKAGE", 200);
		CREDIT_COSTS.put("FEATURE_NEAR", 150);
		CREDIT_COSTS.put("FEATURE_COUNTRY", 300);
		CREDIT_COSTS.put("FEATURE_WORLD", 600);
		CREDIT_COSTS.put("VISITORS", 200);
		CREDIT_COSTS.put("STEALTH", 200);
		STORE_CREDITS.put("on_credits_200", 200);
		STORE_CREDITS.put("on_credits_1250", 1250);

		list("gender", "MAN", "Man", "WOMAN", "Woman");
		list("marital_status", "", "-", "SINGLE", "Single", "RELATIONSHIP", "In a relationship", "MARRIED", "Married",
				"DIVORCED", "Divorced", "WIDOWED", "Widowed");
		list("body_type", "", "-", "SLIM", "Slim", "AVERAGE", "Average", "ATHLETIC", "Athletic", "CURVY", "Curvy",
				"LARGE", "A few extra pounds");
		list("race", "", "-", "ASIAN", "Asian", "BLACK", "Black", "HISPANIC", "Hispanic / Latino", "MIDDLE_EASTERN",
				"Middle Eastern", "NATIVE", "Native American", "PACIFIC", "Pacific Islander", "WHITE", "White", "MIXED",
				"Mixed", "OTHER", "Other");
		list("orientation", "", "-", "STRAIGHT", "Straight", "GAY", "Gay", "BISEXUAL", "Bisexual");
		list("religion", "", "-", "AGNOSTIC", "Agnostic", "ATHEIST", "Atheist", "BUDDHIST", "Buddhist", "CHRISTIAN",
				"Christian", "HINDU", "Hindu", "JEWISH", "Jewish", "MUSLIM", "Muslim", "SPIRITUAL", "Spiritual", "OTHER", "Other");
		list("profession", "", "-", "STUDENT", "Student", "ARTS", "Arts / Media", "BUSINESS", "Business", "EDUCATION",
				"Education", "ENGINEERING", "Engineering", "HEALTH", "Healthcare", "HOSPITALITY", "Hospitality", "LEGAL",
				"Legal", "SALES", "Sales", "TECH", "Technology", "TRADES", "Trades", "OTHER", "Other");
		Map<String, String> height = list("height", "", "-");
		for (int cm = 150; cm <= 200; cm += 5) {
			int inches = (int) Math.round(cm / 2.54);
			height.put("" + cm, inches / 12 + "'" + inches % 12 + "\" (" + cm + " cm)");
		}
		Map<String, String> age = list("age");
		for (int a = 18; a <= 99; a++) {
			age.put("" + a, "" + a);
		}
		list("distance", "10", "10 km", "25", "25 km", "50", "50 km", "100", "100 km", "500", "500 km");
		list("countries", "US", "United States", "CA", "Canada", "MX", "Mexico", "BR", "Brazil", "GB", "United Kingdom",
				"FR", "France", "DE", "Germany", "ES", "Spain", "IT", "Italy", "JP", "Japan", "AU", "Australia", "IN", "India");
		Map<String, String> zodiac = list("zodiac");
		for (int i = 3; i < 15; i++) {
			zodiac.put(ZODIAC[i % 12], ZODIAC[i % 12]);
		}
		list("age_range", "18-24", "18-24", "25-34", "25-34", "35-44", "35-44", "45-54", "45-54", "55-64", "55-64", "65", "65+");
		list("height_range", "150-159", "150-159 cm", "160-169", "160-169 cm", "170-179", "170-179 cm", "180-189",
				"180-189 cm", "190", "190 cm and taller");
		list("notification", "MESSAGE", "New messages", "LIKE", "Likes", "COMMENT", "Comments", "MENTION", "Mentions",
				"FOLLOW", "New followers", "MATCH", "Matches", "PERMISSION", "Private profile requests");
		list("interest", "1", "Music", "2", "Movies", "3", "Travel", "4", "Sports", "5", "Fitness", "6", "Photography",
				"7", "Art", "8", "Cooking", "9", "Reading", "10", "Gaming", "11", "Dancing", "12", "Fashion", "13", "Nature",
				"14", "Technology", "15", "Pets");
	}

	private static Map<String, String> list(String name, String... keyDisplay) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < keyDisplay.length; i += 2) {
			m.put(keyDisplay[i], keyDisplay[i + 1]);
		}
		SETTINGS.put(name, m);
		return m;
	}

	private Catalog() {
	}

	static boolean isKey(String list, String key) {
		return SETTINGS.get(list).containsKey(key);
	}

	static String zodiac(int month, int day) {
		return ZODIAC[(day >= ZODIAC_START[month - 1] ? month : month - 1) % 12];
	}

	static Place place(int id) {
		for (Place p : PLACES) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	static Place nearest(double lat, double lon) {
		Place best = null;
		for (Place p : PLACES) {
			if (best == null || distance(p.lat, p.lon, lat, lon) < distance(best.lat, best.lon, lat, lon)) {
				best = p;
			}
		}
		return best;
	}

	/** Great-circle distance in km. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	/** The body of GET /configuration (no envelope), in the form Configuration.java parses. */
	static Map<String, Object> configuration(int latestVersion, int minVersion, Object contactsProvider) {
		Map<String, Object> settings = new LinkedHashMap<>();
		for (Map.Entry<String, Map<String, String>> e : SETTINGS.entrySet()) {
			List<Map<String, Object>> items = new ArrayList<>();
			for (Map.Entry<String, String> kv : e.getValue().entrySet()) {
				Map<String, Object> item = new LinkedHashMap<>();
				if (e.getKey().equals("interest")) {
					item.put("id", Integer.parseInt(kv.getKey()));
					item.put("interest", kv.getValue());
				} else {
					item.put("key", kv.getKey());
					item.put("display", kv.getValue());
				}
				items.add(item);
			}
			settings.put(e.getKey(), items);
		}
		settings.put("credit_costs", CREDIT_COSTS);
		Map<String, Object> providers = new LinkedHashMap<>();
		// The app adds the phone's address book itself; the one other provider is OauthContactsProvider.
		providers.put("contacts", Collections.singletonList(contactsProvider));
		providers.put("friends", Collections.singletonList(contactsProvider));
		settings.put("providers", providers);
		Map<String, Object> android = new LinkedHashMap<>();
		android.put("latest_version", latestVersion);
		android.put("min_version", minVersion);
		android.put("upgrade_url", "market://details?id=com.on.android");
		Map<String, Object> upgrade = new LinkedHashMap<>();
		upgrade.put("android", android);
		Map<String, Object> config = new LinkedHashMap<>();
		config.put("account_settings", settings);
		config.put("upgrade", upgrade);
		return config;
	}
}
