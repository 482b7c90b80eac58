/*
 * STAND-IN: not part of the app. The app's own servers (account, search, listing/center, posting, favourites,
 * reviews, questions, stats, messaging, credits, comments, settings, photos) for StubServer, dispatched by path.
 * Replies are built from the in-memory state below, which the requests change. Shapes: those the app's parsers read.
 */
package stubserver;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.Out;
import stubserver.StubServer.Req;

/**
 * Answers the app's HTTP requests from static in-memory state: handle routes each path by prefix,
 * and paths no earlier branch takes fall to center, which gives null when nothing matches. Users,
 * sessions, listings, notes, photos, settings and credit accounts sit in shared static maps,
 * filled by the static block and seed and changed by requests. Login and sign-up map a random
 * session id to the user; later calls find the user by that id or by user id plus per-user key.
 * /i/pi.x holds photo uploads per posting until /i/pd.x moves them into the ordered set the /ph/
 * paths serve.
 */
class Market {

	static class User {
		int id;
		String username, password, email, fullName, location = "", key, deviceId = "", latLon = "", invitedBy = "";
		int emailValidated, coins, referrals;
		int photoUploadBought; // when Photo Upload was bought with coins (/c/photoupload.php, sent encrypted with keys the tree hides: none arrives readable)
		byte[] photo;
		final LinkedHashMap<String, String> favorites = new LinkedHashMap<String, String>();
		final LinkedHashMap<Integer, String> blocked = new LinkedHashMap<Integer, String>(); // uid -> email
		final Map<String, Integer> events = new HashMap<String, Integer>();
		final LinkedHashSet<String> archived = new LinkedHashSet<String>();
		final LinkedHashMap<String, String> dating = new LinkedHashMap<String, String>();
		final Map<String, Integer> opened = new HashMap<String, Integer>(); // conversation -> when last read
		final Map<String, Integer> pending = new HashMap<String, Integer>(); // order id -> coins not yet activated
		final Map<String, Integer> coinEvents = new LinkedHashMap<String, Integer>(); // category -> last time (pst: posting)
	}

	static class Listing {
		String id, title, text, price = "", cat, subcat, location = "", bedrooms = "", bathrooms = "";
		int cid, userId, status = 1, nPhotos, created, updated, flags, nReviews;
		double lat, lon, stars;
	}

	static class Note { // a review, question or message
		int from, to;
		String name, text, answer = "", posting = "", conversation = "";
		int stars, time, answerTime, id;
	}

	static final String SEP = "#_$^";
	static final String IMG_HOST = "images.marketplace.example";
	static final String FIELD = "_#:#_", ROW = "_#;#_", MESSAGE = "_#=#_";
	static final SecureRandom random = new SecureRandom();

	// center id -> "lat,lon,city"
	static final Map<Integer, String> CENTERS = new LinkedHashMap<Integer, String>();
	static final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	static final Map<String, Integer> sessions = new HashMap<String, Integer>();
	static final Map<String, Listing> listings = new LinkedHashMap<String, Listing>();
	static final List<Note> reviews = new ArrayList<Note>();
	static final List<Note> questions = new ArrayList<Note>();
	static final List<Note> messages = new ArrayList<Note>();
	// image server: posting id -> photos (in order), posting id -> uploads not yet placed (tag number -> bytes)
	static final Map<String, List<byte[]>> photos = new HashMap<String, List<byte[]>>();
	static final Map<String, Map<String, byte[]>> uploads = new HashMap<String, Map<String, byte[]>>();
	static final Map<String, byte[]> mmsPhotos = new HashMap<String, byte[]>();
	static final Map<String, List<Note>> comments = new HashMap<String, List<Note>>();
	static final Map<String, String> settings = new LinkedHashMap<String, String>();
	static final Map<String, String> creditAccounts = new HashMap<String, String>(); // device id -> account
	static final Map<String, Integer> creditBalances = new HashMap<String, Integer>();
	static final Map<String, String> creditTokens = new HashMap<String, String>();
	static final Map<String, String> creditOrders = new HashMap<String, String>();
	static final String LEVEL_RULES = "lvl1__1-10,1-3;lvl2__3-7|8,1-4;lvl3__5-7|8,3-4;lvl4__10-7|8,5-4,3-1;lvl5__20-7|8,10-4,10-11";
	static int nextUser = 1001, nextNote = 1;

	static {
		CENTERS.put(1, "37.7749,-122.4194,San Francisco, CA");
		CENTERS.put(2, "34.0522,-118.2437,Los Angeles, CA");
		CENTERS.put(3, "40.7128,-74.0060,New York, NY");
		CENTERS.put(4, "41.8781,-87.6298,Chicago, IL");
		CENTERS.put(5, "43.6532,-79.3832,Toronto, ON");
		// Remote settings file /dx/Z.txt: line 1 = ad parameters, then the prefixed settings
		settings.put("", "0:0:0:0:0:0:0:0-0");
		settings.put("UA", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.0.0 Mobile Safari/537.36");
		settings.put("AL", "");
		settings.put("EB", "0");
		settings.put("A1", "1");
		settings.put("A2", "0");
		settings.put("DB", "0");
		settings.put("OA", "0::0:");
		settings.put("CR", "0:200");
		settings.put("CA", "100");
		settings.put("version", "1");
		seed();
	}

	// A few sellers with listings in every center, so that search, listing pages and reviews have data.
	static void seed() {
		String[][] items = { { "sss", "bia", "Road bike, 54cm frame", "250", "Light aluminium road bike, new tyres." },
				{ "sss", "fua", "Oak dining table", "180", "Solid oak table with four chairs." },
				{ "sss", "ela", "Laptop 14 inch", "400", "Two years old, 16GB memory, charger included." },
				{ "hhh", "apa", "Sunny 1 bedroom apartment", "1900", "Quiet street, close to transit." },
				{ "sss", "mca", "Scooter 125cc", "1200", "Low miles, recently serviced." } };
		String[] names = { "Alice Martin", "Bob Chen", "Carla Diaz" };
		for (int u = 0; u < names.length; u++) {
			User user = newUser(names[u].split(" ")[0].toLowerCase(), "secret", names[u].split(" ")[0].toLowerCase() + "@mail.example", names[u]);
			user.emailValidated = 1;
			for (int cid : CENTERS.keySet()) {
				String[] c = CENTERS.get(cid).split(",", 3);
				if (user.location.length() == 0) user.location = c[2];
				for (int i = u; i < items.length; i += names.length) {
					Listing l = new Listing();
					l.id = randomHex(24);
					l.cid = cid;
					l.userId = user.id;
					l.cat = items[i][0];
					l.subcat = items[i][1];
					l.title = items[i][2];
					l.price = items[i][3];
					l.text = items[i][4];
					l.location = c[2];
					l.lat = Math.round((Double.parseDouble(c[0]) + 0.01 * (i + 1)) * 1e4) / 1e4;
					l.lon = Math.round((Double.parseDouble(c[1]) - 0.01 * (u + 1)) * 1e4) / 1e4;
					l.created = l.updated = now() - 3600 * (i + 1) * (u + 1);
					l.nPhotos = l.subcat.equals("mca") ? 0 : 1; // the scooter was posted without a photo
					if (l.cat.equals("hhh")) {
						l.bedrooms = "1";
						l.bathrooms = "1";
					}
					listings.put(l.id, l);
				}
			}
		}
		Note r = new Note();
		r.from = 1002;
		r.to = 1001;
		r.name = "Bob Chen";
		r.stars = 5;
		r.text = "Friendly and on time.";
		r.time = now() - 86400;
		reviews.add(r);
	}

	static User newUser(String username, String password, String email, String fullName) {
		User u = new User();
		u.id = nextUser++;
		u.username = username;
		u.password = password;
		u.email = email;
		u.fullName = fullName;
		u.key = randomHex(16);
		users.put(u.id, u);
		return u;
	}

	static Out handle(Req r) {
		String p = r.path;
		if (p.startsWith("/ph/") || p.startsWith("/up/") || p.startsWith("/ff/") || p.startsWith("/fx/") || p.startsWith("/pp/")
				|| p.startsWith("/mp/"))
			return photo(p);
		if (p.startsWith("/dx/")) return settingsFile(p);
		if (p.startsWith("/a/")) return account(r, p.substring(3));
		if (p.startsWith("/cp/")) return credits(r, p.substring(4));
		if (p.startsWith("/msg/") || p.equals("/m.x") || p.equals("/i/msg_pu.x")) return messaging(r, p);
		if (p.equals("/r.php") || p.equals("/f.php") || p.equals("/p.php")) return comments(r, p);
		if (p.startsWith("/s/")) return stats(r, p.substring(3));
		if (p.startsWith("/dt/")) return dating(r, p.substring(4));
		if (p.equals("/c/rq.php")) return coins(r);
		if (p.equals("/coin_purchase.php")) return coinPage();
		if (p.equals("/d3.php") || p.equals("/p/i.php")) return StubServer.text("ok");
		return center(r, p);
	}

	/*
	 * Helpers
	 */
	static int now() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	static String randomHex(int n) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < n) sb.append(Integer.toHexString(random.nextInt(16)));
		return sb.toString();
	}

	static String hex(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(java.nio.charset.StandardCharsets.UTF_8)) sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	static String unhex(String h) {
		try {
			byte[] b = new byte[h.length() / 2];
			for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
			return new String(b, java.nio.charset.StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	// "k<kv>v<sep>k<kv>v<sep>..." -> map
	static Map<String, String> fields(String s, String sep, String kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (String part : s.split(Pattern.quote(sep))) {
			int i = part.indexOf(kv);
			if (i > 0) m.put(part.substring(0, i), part.substring(i + kv.length()));
		}
		return m;
	}

	static String json(String... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (sb.length() > 1) sb.append(",");
			sb.append('"').append(kv[i]).append("\":\"").append(kv[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return sb.append("}").toString();
	}

	static User bySession(String s) {
		Integer id = sessions.get(s);
		return id == null ? null : users.get(id);
	}

	// u + k as the app sends them
	static User byKey(Req r) {
		User u = users.get(toInt(r.p("u"), -1));
		return u != null && u.key.equals(r.p("k")) ? u : null;
	}

	static int toInt(String s, int d) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return d;
		}
	}

	static double toDouble(String s, double d) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return d;
		}
	}

	static int centerOf(String host) {
		Matcher m = Pattern.compile("^s(\\d+)\\.").matcher(host);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	static String firstName(User u) {
		return u.fullName.split(" ")[0];
	}

	static Out sessionExpired() {
		return StubServer.text(json("error", "Session expired. Please log in again."));
	}

	/*
	 * Remote settings
	 */
	static Out settingsFile(String p) {
		if (p.equals("/dx/v.txt")) return StubServer.text(settings.get("version"));
		if (!p.equals("/dx/Z.txt")) return null;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : settings.entrySet()) {
			if (e.getKey().equals("version")) continue;
			sb.append(e.getKey().length() == 0 ? "" : e.getKey() + ":").append(e.getValue()).append("\n");
		}
		return StubServer.text(sb.toString());
	}

	/*
	 * Account server (CPA), favourites (FAV), reviews and blocking (REV): paths under /a/
	 */
	static Out account(Req r, String op) {
		if (op.equals("n.x")) {
			Map<String, String> f = fields(unhex(r.p("p")), SEP, "=");
			String user = f.getOrDefault("su", ""), email = f.getOrDefault("se", "");
			if (user.length() == 0 || f.getOrDefault("sp", "").length() == 0 || !email.contains("@"))
				return StubServer.text(json("error", "Please fill in every field."));
			for (User u : users.values()) {
				if (u.username.equalsIgnoreCase(user)) return StubServer.text(json("error", "This username is already taken."));
				if (u.email.equalsIgnoreCase(email))
					return StubServer.text(json("error", "An account already exists using this email. You will be able to log in with it."));
			}
			User u = newUser(user, f.get("sp"), email, f.getOrDefault("sn", user));
			u.location = f.getOrDefault("cs", "");
			u.latLon = f.getOrDefault("ul", "");
			u.deviceId = f.getOrDefault("ud", "");
			return session(u, false);
		}
		if (op.equals("li.x")) {
			Map<String, String> f = fields(unhex(r.p("p")), SEP, "=");
			for (User u : users.values()) {
				if (u.username.equalsIgnoreCase(f.getOrDefault("su", "")) && u.password.equals(f.get("sp"))) {
					if (f.containsKey("ud")) u.deviceId = f.get("ud");
					return session(u, true);
				}
			}
			return StubServer.text(json("error", "Incorrect username or password."));
		}
		if (op.equals("lo.x")) {
			sessions.remove(r.p("s"));
			return StubServer.text("ok");
		}
		if (op.equals("ud.x")) {
			User u = byKey(r);
			if (u == null) return StubServer.text("error:unknown user");
			u.deviceId = r.p("d");
			return StubServer.text("ok");
		}
		if (op.equals("ui.x")) {
			User u = bySession(fields(unhex(r.p("p")), SEP, "=").getOrDefault("s", ""));
			return u == null ? sessionExpired() : StubServer.text(profile(u));
		}
		if (op.equals("sp.x")) {
			Map<String, String> f = fields(unhex(r.p("p")), SEP, "-:!:-");
			User u = bySession(f.getOrDefault("s", ""));
			if (u == null) return sessionExpired();
			if (f.containsKey("full_name")) u.fullName = f.get("full_name");
			if (f.containsKey("location")) u.location = f.get("location");
			if (f.containsKey("email") && !f.get("email").equalsIgnoreCase(u.email)) {
				u.email = f.get("email");
				u.emailValidated = 0;
			}
			return StubServer.text(json("result", "ok"));
		}
		if (op.equals("ev.x")) { // the validation mail is "followed" at once
			User u = bySession(r.p("s"));
			if (u != null) u.emailValidated = 1;
			return StubServer.text("ok");
		}
		if (op.equals("pr.x") || op.equals("ue.x")) {
			String email = fields(unhex(r.p("p")), SEP, "=").getOrDefault("e", "");
			for (User u : users.values())
				if (u.email.equalsIgnoreCase(email)) return StubServer.text(json("result", "ok"));
			return StubServer.text(json("error", "No account was found using this email. You will be able to sign up with it."));
		}
		if (op.equals("e2id.x")) {
			String email = unhex(r.p("e"));
			for (User u : users.values())
				if (u.email.equalsIgnoreCase(email)) return StubServer.text(json("u", u.id + "," + hex(u.fullName)));
			return StubServer.text(json("error", "no user"));
		}
		if (op.equals("ot.x")) {
			StringBuilder sb = new StringBuilder("({");
			int n = 0;
			for (Listing l : listings.values()) {
				if (l.userId != toInt(r.p("u"), -1) || l.status != 1) continue;
				if (n > 0) sb.append(",");
				sb.append("\"").append(++n).append("\" : {\"posting_id\":\"").append(l.id).append("\",\"short_title\":\"")
						.append(hex(shortTitle(l))).append("\",\"updated\":\"").append(l.updated).append("\",\"categ\":\"")
						.append(l.cat).append("::").append(l.subcat).append("\",\"center_id\":\"").append(l.cid)
						.append("\",\"price\":\"").append(l.price).append("\"}");
			}
			return StubServer.text(sb.append("})").toString());
		}
		if (op.equals("mp.x")) {
			User u = bySession(r.p("s"));
			if (u == null) return sessionExpired();
			StringBuilder sb = new StringBuilder("server_t:" + now() + "_::_=:uid:" + u.id);
			for (Listing l : listings.values()) {
				if (l.userId != u.id || l.status == 0) continue;
				sb.append("_::_=:").append(l.cat).append("::").append(l.subcat).append("#_=#").append(shortTitle(l)).append("#_=#")
						.append(l.created).append("#_=#").append(l.updated).append("#_=#").append(l.price).append("#_=#")
						.append(l.flags >= 3 ? 2 : l.status).append("#_=#").append(l.cid).append("#_=#").append(l.id);
			}
			return StubServer.text(json("postings", sb.toString()));
		}
		if (op.equals("up.x") || op.equals("dp.x") || op.equals("nup.x")) { // second copy of the posting record: one store here
			User u = bySession(r.p("s"));
			Listing l = listings.get(r.p("posting_id"));
			if (u == null || l == null || l.userId != u.id) return StubServer.text("error:Unknown posting");
			if (op.equals("dp.x")) l.status = 0;
			return StubServer.text("ok");
		}
		if (op.equals("bkp.x")) {
			for (Listing l : listings.values())
				if (l.status == 1 && l.userId == toInt(r.p("user_id"), -1) && l.title.equalsIgnoreCase(r.p("title").trim()))
					return StubServer.text("block:You already have an active posting with this title.");
			return StubServer.text("result:ok");
		}
		if (op.equals("pu.x")) return profilePhoto(r);
		if (op.equals("check_nsfw.x")) return StubServer.text("nsfw:0");
		if (op.equals("upph_r1.x")) {
			User u = byKey(r);
			return StubServer.text("p:" + (u != null && u.photoUploadBought > 0 ? 1 : 0));
		}
		if (op.equals("rf.x")) return referrals(r);
		if (op.equals("f.x")) return favorites(r);
		if (op.equals("r.x")) return reviews(r);
		if (op.equals("c.x")) {
			User u = byKey(r), o = users.get(toInt(r.p("o"), -1));
			if (u == null || o == null) return StubServer.text("error:unknown user");
			return StubServer.text(o.blocked.containsKey(u.id) ? "r:b1" : u.blocked.containsKey(o.id) ? "r:b2" : "r:ok");
		}
		if (op.equals("b.x")) return blocking(r);
		return null;
	}

	static Out session(User u, boolean withProfile) {
		String sid = randomHex(32);
		sessions.put(sid, u.id);
		String s = json("user_id", "" + u.id, "session_id", sid, "expiration_time", "" + (now() + 30 * 86400), "key", u.key);
		return StubServer.text(withProfile ? s.substring(0, s.length() - 1) + "," + profile(u).substring(1) : s);
	}

	static String profile(User u) {
		return json("email", u.email, "full_name", hex(u.fullName), "user_id", "" + u.id, "location", hex(u.location),
				"email_validated", "" + u.emailValidated, "has_photo", u.photo != null ? "1" : "0");
	}

	static String shortTitle(Listing l) {
		return l.title.length() > 40 ? l.title.substring(0, 40) : l.title;
	}

	// data:image/jpeg;base64,... -> bytes
	static byte[] dataUri(String s) {
		if (!s.contains("base64,")) return null;
		try {
			return Base64.getMimeDecoder().decode(s.substring(s.indexOf("base64,") + 7));
		} catch (Exception e) {
			return null;
		}
	}

	static Out profilePhoto(Req r) {
		User u = users.get(toInt(r.p("u"), -1));
		if (u == null) return StubServer.text("error:unknown user");
		byte[] b = dataUri(r.p("image"));
		if (b != null || r.p("image").length() == 0) u.photo = b; // no image: the photo is removed
		return StubServer.text("u:1");
	}

	static Out favorites(Req r) {
		User u = byKey(r);
		if (u == null) return StubServer.text("error:unknown user");
		if (r.p("a").equals("r")) {
			return StubServer.text("ok\n" + String.join("_:#_", u.favorites.values()));
		}
		for (String action : r.p("a").split("_:#_")) {
			if (action.startsWith("d:")) u.favorites.remove(action.substring(2));
			else if (action.startsWith("x:")) {
				Matcher m = Pattern.compile("^id:([^=]+?)=").matcher(action.substring(2));
				if (m.find()) u.favorites.put(m.group(1), action.substring(2));
			}
		}
		return StubServer.text("ok");
	}

	static Out reviews(Req r) {
		String a = r.p("a");
		int poster = toInt(r.p("o"), -1);
		if (a.equals("r:1")) {
			StringBuilder sb = new StringBuilder();
			for (Note n : reviews) {
				if (n.to != poster) continue;
				sb.append(n.from).append("::").append(hex(n.name)).append("::").append(n.stars).append("::").append(hex(n.text))
						.append("::127.0.0.1::").append(n.time).append("\n");
			}
			return StubServer.text(sb.toString());
		}
		User u = byKey(r);
		if (u == null) return StubServer.text("error:Please log in again.");
		if (!users.containsKey(poster) || poster == u.id) return StubServer.text("error:You can't review this user.");
		Map<String, String> f = fields(a.replaceFirst("^x:", ""), "=_#", ":");
		Note n = new Note();
		n.from = u.id;
		n.to = poster;
		n.name = r.p("n").length() > 0 ? unhex(r.p("n")) : firstName(u);
		n.stars = Math.max(1, Math.min(5, toInt(f.getOrDefault("s", ""), 5)));
		n.text = unhex(f.getOrDefault("t", ""));
		n.time = now();
		reviews.removeIf(x -> x.from == n.from && x.to == n.to);
		reviews.add(n);
		return StubServer.text("ok");
	}

	static Out blocking(Req r) {
		User u = byKey(r);
		if (u == null) return StubServer.text("error:Please log in again.");
		String a = r.p("a");
		if (a.equals("r")) {
			StringBuilder sb = new StringBuilder(":");
			for (Map.Entry<Integer, String> e : u.blocked.entrySet()) {
				User o = users.get(e.getKey());
				if (sb.length() > 1) sb.append("::");
				sb.append(e.getKey()).append(",").append(hex(firstName(o))).append(",").append(e.getValue().length() > 0 ? e.getValue() : o.email);
			}
			return StubServer.text(sb.append(":").toString());
		}
		int o = toInt(r.p("o"), -1);
		if (!users.containsKey(o)) return StubServer.text("error:unknown user");
		if (a.equals("b")) {
			if (u.blocked.containsKey(o)) return StubServer.text("already blocked");
			u.blocked.put(o, r.p("e"));
		} else if (a.equals("u")) u.blocked.remove(o);
		return StubServer.text("ok");
	}

	static Out referrals(Req r) {
		User u = byKey(r);
		if (u == null) return StubServer.text("error:unknown user");
		if (r.p("t").equals("getReferralsInfo"))
			return StubServer.text("referralsInfo:nr=" + u.referrals + "::rc=" + referralCode(u) + "::ib=" + (u.invitedBy.length() > 0 ? u.invitedBy : "-"));
		String code = unhex(r.p("p")).trim().toUpperCase(Locale.US).replace("-", "");
		if (u.invitedBy.length() > 0) return StubServer.text("referralCodeProcessingResult:error:Your invitation has been processed already.");
		for (User o : users.values()) {
			if (o != u && referralCode(o).equals(code)) {
				u.invitedBy = code;
				o.referrals++;
				o.coins += 100;
				u.coins += 25; // the invited user's reward (ReferralCodeEnter: "We deposited 25 cPro Coins")
				return StubServer.text("referralCodeProcessingResult:success");
			}
		}
		return StubServer.text("referralCodeProcessingResult:error:This referral code was not found. Please check it and try again.");
	}

	// six characters, e.g. 1A2B3C
	static String referralCode(User u) {
		return Integer.toString(u.id * 7919 + 60466176, 36).toUpperCase(Locale.US);
	}

	/*
	 * Dating profile: rd.x the user's own, ext_rd.x the one shown beside a posting (up.x comes encrypted with keys the
	 * tree hides, so it never arrives readable)
	 */
	static Out dating(Req r, String op) {
		User u = users.get(toInt(r.p("u"), -1));
		if (op.equals("rd.x")) {
			if (u == null || bySession(r.p("s")) != u) return StubServer.text("Session expired. Please log in again.");
		} else if (!op.equals("ext_rd.x") || u == null) return null;
		double[] rating = rating(u.id);
		StringBuilder sb = new StringBuilder("result:hph=" + (u.photo != null ? 1 : 0));
		if (op.equals("ext_rd.x"))
			sb.append("_:#:_dtp=").append("1".equals(u.dating.get("dating_active")) ? 1 : 0).append("_:#:_fnm=").append(firstName(u))
					.append("_:#:_str=").append(String.format(Locale.US, "%.1f", rating[1])).append("_:#:_nrv=").append((int) rating[0]);
		else sb.append("_:#:_dating_active=").append(u.dating.getOrDefault("dating_active", "0")).append("_:#:_profile_complete=")
				.append(u.dating.containsKey("birthday") ? 1 : 0);
		for (Map.Entry<String, String> e : u.dating.entrySet())
			if (!e.getKey().equals("dating_active")) sb.append("_:#:_").append(e.getKey()).append("=").append(e.getValue());
		return StubServer.text(sb.toString());
	}

	/*
	 * Coins (CoinsConnector: t = request type, p = hex parameters)
	 */
	static Out coins(Req r) {
		User u = byKey(r);
		if (u == null) return StubServer.text("error:unknown user");
		String t = r.p("t");
		Map<String, String> f = fields(unhex(r.p("p")), SEP, "=");
		if (t.equals("getCoinsBalance")) {
			int pc = 0;
			for (int n : u.pending.values()) pc += n;
			StringBuilder sb = new StringBuilder("balance:cc:" + u.coins + ",pc:" + pc);
			if (unhex(r.p("p")).equals("x")) { // with the server time and the times of the coin events
				sb.append(";t:").append(now());
				for (Map.Entry<String, Integer> e : u.coinEvents.entrySet()) sb.append(";e:").append(e.getKey()).append("#t:").append(e.getValue());
			}
			return StubServer.text(sb.toString());
		}
		if (t.equals("coinsSpent")) { // a top posting: the listing goes back to the top of the search
			int c = toInt(f.getOrDefault("p", ""), -1);
			Listing l = listings.get(f.getOrDefault("i", ""));
			if (c < 0 || l == null || l.userId != u.id) return StubServer.text("error:Unknown posting");
			if (c > u.coins) return StubServer.text("error:Insufficient balance");
			u.coins -= c;
			l.updated = now();
			return StubServer.text("topPostingFinished:" + l.id + ":" + u.coins + ":ok");
		}
		// purchases: recorded first (pending), credited on activation; the billing stand-in never reports one as paid
		if (t.equals("coinsPurchasePreActivation")) {
			String o = f.getOrDefault("o", "");
			if (o.length() == 0 || u.pending.containsKey(o)) return StubServer.text("error:Unknown order");
			u.pending.put(o, toInt(f.getOrDefault("n", ""), 0));
			return StubServer.text("purchasePreActivation:" + hex(o));
		}
		if (t.equals("coinsPurchaseActivation")) {
			Integer n = u.pending.remove(f.getOrDefault("o", ""));
			if (n == null) return StubServer.text("error:Unknown order");
			u.coins += n;
			return StubServer.text("purchaseActivation:" + n + ":" + hex(f.get("o")));
		}
		return null;
	}

	static Out coinPage() {
		StringBuilder sb = new StringBuilder("<html><head><title>Coins</title></head><body><h1>cPro Coins</h1><ul>");
		int[] packs = { 100, 350, 1500, 15000, 60000 }; // as the app credits them
		for (int i = 0; i < packs.length; i++) sb.append("<li>coin_pack_").append(i + 1).append(": ").append(packs[i]).append(" coins</li>");
		return StubServer.typed("text/html; charset=utf-8", sb.append("</ul></body></html>").toString());
	}

	/*
	 * Stats (STA)
	 */
	static Out stats(Req r, String op) {
		if (op.equals("e.x")) {
			User u = byKey(r);
			if (u != null) u.events.merge(r.p("e"), 1, Integer::sum);
			return StubServer.text("ok");
		}
		User u = users.get(toInt(r.p("u"), -1));
		if (u == null) return StubServer.text(json("error", "unknown user"));
		if (op.equals("r.x")) return StubServer.text(json("s", "" + level(u)));
		if (op.equals("xr.x")) {
			StringBuilder counts = new StringBuilder();
			for (int i = 0; i <= 20; i++) counts.append(i > 0 ? ":_" : "").append(u.events.getOrDefault("" + i, 0));
			return StubServer.text(json("s", "" + level(u), "r", counts.toString(), "l", LEVEL_RULES));
		}
		return null;
	}

	// The highest level whose rules (and those below) the user's event counts meet.
	static int level(User u) {
		int level = 0;
		for (String rule : LEVEL_RULES.split(";")) {
			String[] rc = rule.split("__");
			for (String need : rc[1].split(",")) {
				String[] cc = need.split("-");
				int have = 0;
				for (String code : cc[1].split("\\|")) have += u.events.getOrDefault(code, 0);
				if (have < toInt(cc[0], 0)) return level;
			}
			level = toInt(rc[0].substring(3), level);
		}
		return level;
	}

	/*
	 * Search, listing and center servers (s<CID>.classifieds/listings/marketplace/qaserver.example, s<CID>.cpromarket.com),
	 * image server
	 */
	static Out center(Req r, String p) {
		if (p.equals("/x/s.x")) return search(r);
		if (p.equals("/l/x.x")) return listingPage(listings.get(r.p("id")));
		if (p.equals("/l/fl.x")) {
			Listing l = listings.get(r.p("p"));
			if (l != null) l.flags++;
			return StubServer.text("ok");
		}
		if (p.equals("/l/ul.x")) {
			Listing l = listings.get(r.p("p"));
			if (l != null) {
				l.stars = toDouble(r.p("s"), 0);
				l.nReviews = toInt(r.p("r"), 0);
			}
			return StubServer.text("ok");
		}
		if (p.equals("/l/q.x")) return questions(r);
		if (p.equals("/t/np.x")) return newPosting(r);
		if (p.equals("/t/dt.x")) {
			Listing l = listings.get(r.p("posting_id"));
			if (l == null || l.userId != toInt(r.p("user_id"), -1)) return StubServer.text("error:Unknown posting");
			return StubServer.text("result:" + json("posting_id", l.id, "title", l.title, "text", l.text, "price", l.price, "bedrooms",
					l.bedrooms, "bathrooms", l.bathrooms, "categ", l.cat, "subcat", l.subcat, "photo_info", l.nPhotos + ":" + IMG_HOST));
		}
		if (p.equals("/g/rp.x") || p.equals("/g/dp.x")) {
			Listing l = listings.get(r.p("posting_id"));
			User u = bySession(r.p("s"));
			if (u == null) return StubServer.text("error:Session expired. Please log in again.");
			if (l == null || l.userId != u.id) return StubServer.text("error:Unknown posting");
			if (p.equals("/g/dp.x")) {
				l.status = 0;
				return StubServer.text("deleted");
			}
			l.updated = now();
			l.status = 1;
			return StubServer.text("result:" + l.updated);
		}
		if (p.equals("/i/pi.x")) { // uploads come before the posting itself (np.x)
			byte[] b = dataUri(r.p("image"));
			if (r.p("posting_id").length() == 0 || b == null) return StubServer.text("error:upload failed");
			uploads.computeIfAbsent(r.p("posting_id"), k -> new HashMap<String, byte[]>()).put(r.p("tag").replace("image", ""), b);
			return StubServer.text("result:ok");
		}
		if (p.equals("/i/pd.x")) return photoList(r);
		if (p.equals("/i/pu.x")) return profilePhoto(r);
		return null;
	}

	static Out search(Req r) {
		int cid = centerOf(r.host);
		String c = r.p("c"), q = r.p("q").toLowerCase(Locale.US);
		String[] ll = r.p("u").split(",");
		double lat = ll.length == 2 ? toDouble(ll[0], 0) : 0, lon = ll.length == 2 ? toDouble(ll[1], 0) : 0;
		List<Listing> found = new ArrayList<Listing>();
		for (Listing l : listings.values()) {
			if (l.status != 1 || l.cid != cid) continue;
			if (c.length() > 0 && !c.equals(l.subcat) && !c.equals(l.cat) && !(c.length() == 3 && l.subcat.startsWith(c.substring(0, 2)))) continue; // bik, bid: bia
			if (q.length() > 0 && !(l.title + " " + l.text).toLowerCase(Locale.US).contains(q)) continue;
			// the filters the app sends (SettingsGlobals' cPro parameters): f, t price, b bedrooms, ph has photo
			if (r.p("f").length() > 0 && toDouble(l.price, 0) < toDouble(r.p("f"), 0)) continue;
			if (r.p("t").length() > 0 && toDouble(l.price, 0) > toDouble(r.p("t"), Double.MAX_VALUE)) continue;
			if (toInt(l.bedrooms, 0) < toInt(r.p("b"), 0)) continue;
			if (r.p("ph").equals("1") && l.nPhotos == 0) continue;
			found.add(l);
		}
		final double la = lat, lo = lon;
		final String o = r.p("o"); // 0 newest, 1 price low to high, 2 price high to low, 3 closest
		Collections.sort(found, new Comparator<Listing>() {
			public int compare(Listing a, Listing b) {
				if (o.equals("1") || o.equals("2")) return (o.equals("1") ? 1 : -1) * Double.compare(toDouble(a.price, 0), toDouble(b.price, 0));
				if (o.equals("0") || la == 0 && lo == 0) return b.updated - a.updated;
				return Double.compare(Math.hypot(a.lat - la, a.lon - lo), Math.hypot(b.lat - la, b.lon - lo));
			}
		});
		int start = Math.max(0, toInt(r.p("s"), 0)), page = 50;
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < Math.min(found.size(), start + page); i++) {
			Listing l = found.get(i);
			sb.append("{\"posting_id\":\"").append(l.id).append("\",\"title\":\"").append(clean(l.title)).append("\",\"text\":\"")
					.append(clean(l.text).replace("\r", "\\r").replace("\n", "\\n")).append("\",\"price\":\"").append(l.price)
					.append("\",\"updated\":\"").append(l.updated).append("\",\"latitude\":\"").append(l.lat)
					.append("\",\"longitude\":\"").append(l.lon).append("\",\"location\":\"").append(hex(l.location)).append("\"");
			if (l.nPhotos > 0) sb.append(",\"photo_info\":\"").append(l.nPhotos).append(":").append(IMG_HOST).append("\"");
			sb.append("}#^$=-_");
		}
		if (found.size() > start + page) sb.append("_m:").append(start + page).append("#^$=-_");
		return StubServer.text(sb.toString());
	}

	// Values inside the search records may not hold '"' (sent as &#x22;) nor the ":" pair marker.
	static String clean(String s) {
		return s.replace("\"", "&#x22;");
	}

	/** The number of the user's reviews and their average stars (0 without any). */
	static double[] rating(int userId) {
		double stars = 0;
		int n = 0;
		for (Note rv : reviews)
			if (rv.to == userId) {
				stars += rv.stars;
				n++;
			}
		return new double[] { n, n > 0 ? stars / n : 0 };
	}

	static Out listingPage(Listing l) {
		if (l == null) return StubServer.status(404, "");
		User u = users.get(l.userId);
		double[] rating = rating(l.userId);
		String[][] f = { { "title", l.title }, { "text", l.text.replace("\r", "\\r").replace("\n", "\\n") }, { "updated", "" + l.updated },
				{ "location", hex(l.location) }, { "latitude", "" + l.lat }, { "longitude", "" + l.lon }, { "price", l.price },
				{ "user_id", "" + l.userId }, { "full_name", hex(u.fullName) }, { "stars", String.format(Locale.US, "%.2f", rating[1]) },
				{ "n_reviews", "" + (int) rating[0] }, { "user_photo", u.photo != null ? "1" : "0" }, { "cat_subcat", l.cat + "::" + l.subcat },
				{ "photo_info", l.nPhotos + ":" + IMG_HOST }, { "bedrooms", l.bedrooms }, { "bathrooms", l.bathrooms } };
		StringBuilder sb = new StringBuilder();
		for (String[] kv : f) {
			if (kv[1].length() == 0) continue;
			if (sb.length() > 0) sb.append("$:#_\n");
			sb.append(kv[0]).append(":__:").append(kv[1]);
		}
		return StubServer.text(sb.append("\n").toString());
	}

	static Out newPosting(Req r) {
		User u = bySession(r.p("s"));
		if (u == null) return StubServer.text("error:Session expired. Please log in again.");
		String id = r.p("posting_id");
		Listing l = listings.get(id);
		if (l != null && l.userId != u.id) return StubServer.text("error:Unknown posting");
		if (l == null) {
			if (!id.matches("[0-9a-f]{24}")) return StubServer.text("error:Bad posting id");
			l = new Listing();
			l.id = id;
			l.userId = u.id;
			l.created = now();
			listings.put(id, l);
			u.coinEvents.put("pst", l.created);
		}
		l.cid = centerOf(r.host);
		l.cat = r.p("cat");
		l.subcat = r.p("subcat");
		l.title = r.p("title");
		l.text = r.p("text");
		l.price = r.p("item_price");
		l.bedrooms = r.p("item_bedrooms");
		l.bathrooms = r.p("item_bathrooms");
		// where the poster is, else the center's city
		String[] c = CENTERS.getOrDefault(l.cid, "0,0,").split(",", 3);
		String[] ll = u.latLon.split(",");
		boolean known = ll.length == 2 && u.location.length() > 0;
		l.lat = known ? toDouble(ll[0], 0) : toDouble(c[0], 0);
		l.lon = known ? toDouble(ll[1], 0) : toDouble(c[1], 0);
		l.location = known ? u.location : c.length > 2 ? c[2] : "";
		l.nPhotos = toInt(r.p("photo_info").split(":")[0], 0);
		l.updated = now();
		l.status = 1;
		return StubServer.text("result:" + l.updated);
	}

	// Kept existing photos (save_ph_list, 1-based) followed by the uploaded ones (photo_list) make the new photo set.
	static Out photoList(Req r) {
		String id = r.p("posting_id");
		Listing l = listings.get(id);
		if (id.length() == 0 || (l != null && l.userId != toInt(r.p("user_id"), -1))) return StubServer.text("error:Unknown posting");
		List<byte[]> old = photos.getOrDefault(id, new ArrayList<byte[]>()), set = new ArrayList<byte[]>();
		for (String i : r.p("save_ph_list").split(":")) {
			int k = toInt(i, 0);
			if (k >= 1) set.add(k <= old.size() ? old.get(k - 1) : null);
		}
		Map<String, byte[]> up = uploads.remove(id);
		for (String i : r.p("photo_list").split(":"))
			if (up != null && up.containsKey(i)) set.add(up.get(i));
		photos.put(id, set);
		return StubServer.text("result:ok");
	}

	static Out questions(Req r) {
		String posting = r.p("p"), a = r.p("a");
		if (a.equals("r:1")) {
			Listing l = listings.get(posting);
			StringBuilder sb = new StringBuilder();
			for (Note n : questions) {
				if (!n.posting.equals(posting)) continue;
				sb.append(n.from).append("::").append(hex(n.name)).append("::").append(hex(n.text)).append("::127.0.0.1::").append(n.time)
						.append("::").append(n.id).append("::").append(l == null ? 0 : l.userId).append("::").append(hex(n.answer))
						.append("::").append(n.answerTime).append("::0\n");
			}
			return StubServer.text(sb.toString());
		}
		User u = byKey(r);
		if (u == null) return StubServer.text("error:Please log in again.");
		if (a.startsWith("q:")) {
			Note n = new Note();
			n.id = nextNote++;
			n.from = u.id;
			n.to = toInt(r.p("o"), 0);
			n.name = unhex(r.p("n"));
			n.text = unhex(a.substring(2));
			n.posting = posting;
			n.time = now();
			questions.add(n);
			return StubServer.text("ok");
		}
		if (a.startsWith("a:")) {
			Listing l = listings.get(posting);
			if (l == null || l.userId != u.id) return StubServer.text("error:Only the poster can answer.");
			for (Note n : questions) {
				if (n.posting.equals(posting) && ("" + n.id).equals(r.p("q"))) {
					n.answer = unhex(a.substring(2));
					n.answerTime = now();
					return StubServer.text("ok");
				}
			}
			return StubServer.text("error:Unknown question");
		}
		return null;
	}

	/*
	 * Photos: listing photos, user photos, message photos. What no one uploaded is drawn (Sites.png).
	 */
	static Out photo(String p) {
		String[] s = p.split("/");
		byte[] b = null;
		if (s.length >= 3 && s[1].equals("ph")) {
			Listing l = listings.get(s[2]);
			List<byte[]> set = photos.getOrDefault(s[2], new ArrayList<byte[]>());
			Matcher m = Pattern.compile("^(\\d+)").matcher(s.length > 3 ? s[3] : "1");
			int i = m.find() ? Integer.parseInt(m.group(1)) : 1;
			if (i >= 1 && i <= set.size()) b = set.get(i - 1);
			if (b == null && l != null) return Sites.png(l.title, 600, 450);
		} else if (s.length >= 3 && s[1].equals("mp")) {
			b = mmsPhotos.get(s[2].replaceAll("\\.jpg$", ""));
		} else if (s.length >= 3) {
			User u = users.get(toInt(s[2].split(":")[0], -1));
			if (u != null) {
				if (u.photo == null) return s[1].equals("pp") ? StubServer.status(404, "") : Sites.png(u.fullName, 240, 240); // My Profile shows only a photo the user has
				b = u.photo;
			}
		}
		if (b == null) return StubServer.status(404, "");
		return StubServer.bytes(b.length > 3 && b[1] == 'P' ? "image/png" : "image/jpeg", b);
	}

	/*
	 * Messaging (MSG_HTTPS): /m.x sends, /msg/cnv.x reads a conversation, /msg/msg.x lists conversations
	 */
	static Out messaging(Req r, String p) {
		if (p.equals("/m.x")) {
			Map<String, String> f = fields(unhex(r.p("p")), "#_=#", ":");
			User u = users.get(toInt(f.getOrDefault("u", ""), -1)), o = users.get(toInt(f.getOrDefault("o", ""), -1));
			if (u == null || !u.key.equals(f.get("k")) || o == null) return StubServer.text("error:unknown user");
			if (o.blocked.containsKey(u.id)) return StubServer.text("error:This user has blocked you from contacting him/her.");
			Note n = new Note();
			n.from = u.id;
			n.to = o.id;
			n.time = now();
			n.text = unhex(f.getOrDefault("m", ""));
			if (f.getOrDefault("t", "").equals("3")) n.text = "Offer: " + f.getOrDefault("i", "") + "\n" + n.text;
			// p = short title, r = listing URL (which holds the posting id)
			Matcher pm = Pattern.compile("[0-9a-f]{24}").matcher(f.getOrDefault("r", ""));
			String posting = pm.find() ? pm.group() : "", title = f.getOrDefault("p", "");
			String conv = f.getOrDefault("c", "");
			if (conv.length() != 12) conv = conversationId(u.id, o.id, posting + title);
			n.conversation = conv;
			for (Note m : messages) // a reply keeps the posting of the conversation
				if (m.conversation.equals(conv)) {
					posting = m.posting;
					title = m.name;
				}
			n.posting = posting;
			n.name = title;
			messages.add(n);
			u.opened.put(conv, n.time);
			u.archived.remove(conv);
			o.archived.remove(conv);
			return StubServer.text("ok");
		}
		if (p.equals("/i/msg_pu.x")) {
			byte[] b = dataUri(r.p("image"));
			if (b == null) return StubServer.text("error:no image");
			String id = randomHex(8) + "-" + now();
			mmsPhotos.put(r.p("id") + "." + id, b);
			return StubServer.text("result:" + id + "\n");
		}
		User u = users.get(toInt(r.p("u"), -1));
		if (u == null) return StubServer.text("error:unknown user");
		if (p.equals("/msg/arc.x")) {
			String a = r.p("a");
			if (a.equals("1")) u.archived.add(r.p("c"));
			else if (a.equals("0")) u.archived.remove(r.p("c"));
			return StubServer.text(String.join("\n", u.archived) + "\n:done:");
		}
		if (!u.key.equals(r.p("k"))) return StubServer.text("error:Session expired");
		if (p.equals("/msg/cnv.x")) {
			String conv = r.p("c");
			u.opened.put(conv, now());
			List<Note> in = new ArrayList<Note>();
			for (Note n : messages)
				if (n.conversation.equals(conv) && (n.from == u.id || n.to == u.id)) in.add(0, n); // newest first
			int start = Math.max(0, toInt(r.p("s"), 0)), page = 30, shown = Math.max(0, Math.min(page, in.size() - start));
			StringBuilder sb = new StringBuilder("N_MESSAGES:" + shown + "::TOTAL_MESSAGES:" + in.size());
			for (int i = start; i < start + shown; i++) {
				Note n = in.get(i);
				sb.append(MESSAGE).append(n.from).append(FIELD).append(n.to).append(FIELD).append(n.time).append(FIELD).append(n.text);
			}
			return StubServer.text(sb.append(MESSAGE).append(":done:").toString());
		}
		if (p.equals("/msg/msg.x")) {
			LinkedHashMap<String, List<Note>> convs = new LinkedHashMap<String, List<Note>>();
			for (Note n : messages)
				if (n.from == u.id || n.to == u.id) convs.computeIfAbsent(n.conversation, k -> new ArrayList<Note>()).add(n);
			StringBuilder sb = new StringBuilder();
			for (List<Note> c : convs.values()) {
				Note first = c.get(0), last = c.get(c.size() - 1);
				User a = users.get(first.from), b = users.get(first.to);
				Listing l = listings.get(first.posting);
				String[] row = { first.conversation, "" + a.id, "" + b.id, last.text.replace("\n", " "), "" + last.time,
						"" + a.opened.getOrDefault(first.conversation, 0), "" + b.opened.getOrDefault(first.conversation, 0), "" + c.size(), "" + last.from,
						first.posting, l == null ? first.name : shortTitle(l), a.fullName, a.location, a.latLon.length() > 0 ? "1" : "0",
						b.fullName, b.location, b.latLon.length() > 0 ? "1" : "0", l == null ? "" : "" + l.cid };
				sb.append(String.join(FIELD, row)).append(ROW);
			}
			return StubServer.text(sb.append(":done:").toString());
		}
		return null;
	}

	static String conversationId(int a, int b, String about) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest((Math.min(a, b) + ":" + Math.max(a, b) + ":" + about).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 6; i++) sb.append(String.format("%02x", d[i] & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return randomHex(12);
		}
	}

	/*
	 * Comments on craigslist listings (203.0.113.10 -> cpro.server.ip): r.php read, f.php flag, p.php post
	 */
	static Out comments(Req r, String p) {
		String l = r.p("l_id");
		if (l.length() == 0 || !r.p("k").equals("" + listingKey(l))) return StubServer.text(p.equals("/p.php") ? "error" : "");
		List<Note> list = comments.computeIfAbsent(l, k -> new ArrayList<Note>());
		Base64.Encoder b64 = Base64.getEncoder();
		if (p.equals("/r.php")) {
			StringBuilder sb = new StringBuilder();
			for (Note n : list) {
				if (n.stars >= 3) continue; // flagged three times: hidden
				sb.append(n.time).append("-#!#-").append(b64.encodeToString(n.name.getBytes(java.nio.charset.StandardCharsets.UTF_8)))
						.append("-#!#-").append(n.id).append("-#!#-").append(n.from).append("-#!#-0-#!#-0-#!#-")
						.append(b64.encodeToString(n.text.getBytes(java.nio.charset.StandardCharsets.UTF_8))).append("\n");
			}
			return StubServer.text(sb.toString());
		}
		if (p.equals("/f.php")) {
			for (Note n : list)
				if (("" + n.id).equals(r.p("c_id"))) n.stars++;
			return StubServer.text("ok");
		}
		Note n = new Note();
		n.id = nextNote++;
		n.from = toInt(r.p("r_id"), -1);
		n.name = b64dec(r.p("name"));
		n.text = b64dec(r.p("comm"));
		n.time = now();
		if (n.text.length() == 0) return StubServer.text("error");
		list.add(n);
		return StubServer.text("comment_id:" + n.id);
	}

	static String b64dec(String s) {
		try {
			return new String(Base64.getMimeDecoder().decode(s), java.nio.charset.StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	// k = (int(id[len-7 .. len-3]))^2 % 1000, 0 for short or non-numeric ids, as the app computes it
	static int listingKey(String id) {
		if (id.length() < 7) return 0;
		int v = toInt(id.substring(id.length() - 7, id.length() - 3), 0);
		return (v * v) % 1000;
	}

	/*
	 * cP credits (203.0.113.7 -> cpro.server.ip): /cp/ga.php account by device, cb.php balance, at.php token, ib.php/ub.php
	 */
	static Out credits(Req r, String op) {
		if (op.equals("ga.php")) {
			String device = unhex(r.p("d"));
			if (device.length() == 0 || !r.p("c").equals(crc(r.p("d")))) return StubServer.text("error");
			String a = creditAccounts.computeIfAbsent(device, k -> randomHex(12));
			creditBalances.putIfAbsent(a, 0);
			return StubServer.text("account:" + a);
		}
		String a = r.p("a");
		if (op.equals("cb.php")) return StubServer.text(creditBalances.containsKey(a) ? "balance:" + creditBalances.get(a) : "error");
		if (op.equals("at.php")) {
			if (!creditBalances.containsKey(a)) return StubServer.text("error");
			String t = randomHex(16);
			creditTokens.put(a, t);
			return StubServer.text("at:" + t);
		}
		if (op.equals("ib.php") || op.equals("ub.php")) {
			Map<String, String> f = fields(unhex(r.p("p")), SEP, "=");
			String acct = f.getOrDefault("a", ""), token = f.getOrDefault("r", "");
			if (!creditBalances.containsKey(acct) || !token.equals(creditTokens.get(acct)) || !f.getOrDefault("k", "").equals(crc(token)))
				return StubServer.text("error");
			creditTokens.remove(acct);
			int n = toInt(f.getOrDefault("n", "0"), 0);
			if (op.equals("ub.php")) {
				creditBalances.put(acct, Math.max(0, creditBalances.get(acct) + n));
				return StubServer.text("success:" + creditBalances.get(acct));
			}
			String order = f.getOrDefault("o", "");
			if (order.length() > 0 && !creditOrders.containsKey(order)) { // each order is credited once
				creditOrders.put(order, acct);
				creditBalances.put(acct, creditBalances.get(acct) + n);
			}
			return StubServer.text("updated_balance:" + creditBalances.get(acct) + ":::" + hex(order));
		}
		return null;
	}

	// Globals.hexToCode: CRC-32 of the hex text, in decimal
	static String crc(String hex) {
		java.util.zip.CRC32 c = new java.util.zip.CRC32();
		c.update(hex.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return "" + c.getValue();
	}
}
