/*
 * STAND-IN: not part of the app. The outside sites the app reads, for StubServer, dispatched by host name:
 * craigslist (city searches, listing/reply pages, best-of, map json, accounts), backpage (searches, listings),
 * Google geocoding, the ad feed, Play store pages, and images (drawn PNGs). Pages are built from the ads and
 * places below in the shapes the app's regexes read.
 */
package stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import stubserver.StubServer.Out;
import stubserver.StubServer.Req;

/**
 * Serves canned responses for the outside hosts the app calls, all built from one in-memory model
 * seeded when the class loads: ads for every craigslist and backpage city, plus the places used
 * for geocoding. handle picks a branch by host, and for post.craigslist.org also by path, and
 * returns null for anything it does not recognise. The static lists and maps are shared mutable
 * state. Publishing a draft, flagging and the manage actions change the ads that later searches,
 * listings and account pages show. Logging in stores a cl_session cookie that manage and clPost
 * read back to decide ownership. A draft advances only when a POST names its current step, so the
 * posting pages must be walked in order.
 */
class Sites {

	static class Ad {
		long id;
		String host, area, cat, title, price, hood, body, email, phone;
		double lat, lon;
		int time, flags;
		boolean best, deleted;
		String owner; // craigslist account that posted it
		final List<byte[]> images = new ArrayList<byte[]>();
	}

	static class Place {
		String city, state, country, zip;
		double lat, lon;

		String address() {
			return city + ", " + state + ", " + country;
		}
	}

	// craigslist host -> area codes, lat, lon, city (the cities of res/raw/cl_cities)
	static final String[][] CL_CITIES = { { "sfbay.craigslist.org", "sfc", "37.7749", "-122.4194", "San Francisco" },
			{ "sfbay.craigslist.org", "eby", "37.8044", "-122.2712", "Oakland" }, { "sfbay.craigslist.org", "sby", "37.3382", "-121.8863", "San Jose" },
			{ "losangeles.craigslist.org", "", "34.0522", "-118.2437", "Los Angeles" }, { "chicago.craigslist.org", "", "41.8781", "-87.6298", "Chicago" },
			{ "newyork.craigslist.org", "mnh", "40.7831", "-73.9712", "Manhattan" }, { "newyork.craigslist.org", "brk", "40.6782", "-73.9442", "Brooklyn" },
			{ "toronto.craigslist.ca", "", "43.6532", "-79.3832", "Toronto" }, { "vancouver.craigslist.ca", "", "49.2827", "-123.1207", "Vancouver" } };
	static final String[][] BP_CITIES = { { "sf.backpage.com", "37.7749", "-122.4194", "San Francisco" },
			{ "losangeles.backpage.com", "34.0522", "-118.2437", "Los Angeles" }, { "newyork.backpage.com", "40.7128", "-74.0060", "New York" },
			{ "chicago.backpage.com", "41.8781", "-87.6298", "Chicago" }, { "toronto.backpage.com", "43.6532", "-79.3832", "Toronto" } };
	// code, main code, backpage category, title, price, body
	static final String[][] ITEMS = { { "bik", "sss", "bicycles", "Mountain bike 29er", "450", "Hydraulic brakes, ridden one season." },
			{ "fuo", "sss", "furniture-for-sale", "Leather sofa", "300", "Brown leather, three seats, pet free home." },
			{ "elo", "sss", "electronics-for-sale", "Flat screen TV 50 inch", "220", "Works perfectly, remote included." },
			{ "cto", "sss", "autos-for-sale", "2012 hatchback, 90k miles", "6500", "One owner, clean title." },
			{ "apa", "hhh", "apartments-for-rent", "Bright studio near the park", "1650", "Laundry in building, cats ok." },
			{ "roo", "hhh", "roommates", "Room in shared house", "900", "Friendly housemates, utilities included." },
			{ "sof", "jjj", "software-jobs", "Junior developer wanted", "", "Small team, flexible hours." },
			{ "hss", "bbb", "household-services", "House cleaning, weekly or once", "40", "Reliable, references available." } };
	// backpage's heading section of each main code, which lists the ads of its sections too
	static final String[][] BP_HEADINGS = { { "sss", "buy-sell-trade" }, { "hhh", "rentals" }, { "jjj", "jobs" }, { "bbb", "services" }, { "ppp", "dating" } };
	// a shop's, on craigslist only
	static final String[][] DEALER_ITEMS = { { "bid", "sss", "", "Touring bike from our shop", "780", "Steel frame, fitted to you, one year of service." },
			{ "bid", "sss", "", "City bike, shop serviced", "350", "Three gears, lights and rack, serviced in store." } };
	// the app's owner / dealer codes: all, by owner, by dealer
	static final String[] OWNER_DEALER = { "sss:sso:ssq", "bia:bik:bid", "cta:cto:ctd", "ela:elo:eld", "fua:fuo:fud", "mca:mco:mcd" };
	static final String[][] APPS = { { "example.galaxy.wallpaper", "Galaxy Wallpaper", "Moving stars on your home screen." },
			{ "example.tattoo.designs", "Tattoo Designs", "Ideas and sketches for your next tattoo." },
			{ "example.notes.quick", "Quick Notes", "Notes and lists that sync between phones." } };
	static final String[][] ADVERTISERS = { { "bike", "Bike Shop Deals", "Tyres, helmets and locks at half price.", "bikes.shop.example" },
			{ "apartment", "Find Your Apartment", "Thousands of rentals near you.", "rentals.shop.example" },
			{ "", "Local Marketplace", "Buy and sell with people nearby.", "deals.shop.example" } };

	static final List<Ad> ads = new ArrayList<Ad>();
	static final List<Place> places = new ArrayList<Place>();
	static final Map<String, String> clAccounts = new HashMap<String, String>(); // email -> password
	static final Map<String, String> clSessions = new HashMap<String, String>(); // cookie -> email
	static final Map<String, Integer> feedCounts = new HashMap<String, Integer>();
	static final Map<String, String> challenges = new HashMap<String, String>(); // reCAPTCHA answer -> reply page it opens
	static final SimpleDateFormat RSS_DATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
	static final SimpleDateFormat PAGE_DATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	static {
		long id = 7012345678L;
		int now = Market.now();
		for (String[] c : CL_CITIES) {
			for (int i = 0; i < ITEMS.length + DEALER_ITEMS.length; i++) {
				String[] it = i < ITEMS.length ? ITEMS[i] : DEALER_ITEMS[i - ITEMS.length];
				Ad a = new Ad();
				a.id = id++;
				a.host = c[0];
				a.area = c[1];
				a.cat = it[0];
				a.title = it[3];
				a.price = it[4];
				a.body = it[5] + " Call 415-555-01" + String.format("%02d", i) + ".";
				a.phone = "41555501" + String.format("%02d", i);
				a.email = "seller" + a.id + "@reply.craigslist.org";
				a.hood = c[4];
				a.lat = Math.round((Double.parseDouble(c[2]) + 0.004 * i) * 1e4) / 1e4;
				a.lon = Math.round((Double.parseDouble(c[3]) - 0.003 * i) * 1e4) / 1e4;
				a.time = now - 1800 * (i + 1);
				a.best = i == 0;
				ads.add(a);
			}
			addPlace(c[4], c[0].endsWith(".ca") ? (c[4].equals("Toronto") ? "ON" : "BC") : stateOf(c[0]), c[0].endsWith(".ca") ? "Canada" : "USA",
					Double.parseDouble(c[2]), Double.parseDouble(c[3]), "");
		}
		for (String[] b : BP_CITIES) {
			for (int i = 0; i < ITEMS.length; i++) {
				Ad a = new Ad();
				a.id = id++;
				a.host = b[0];
				a.area = "";
				a.cat = ITEMS[i][2];
				a.title = ITEMS[i][3];
				a.price = ITEMS[i][4];
				a.body = ITEMS[i][5] + " Text 212-555-01" + String.format("%02d", i) + ".";
				a.hood = b[3];
				a.email = "poster" + a.id + "@mail.example";
				a.lat = Double.parseDouble(b[1]);
				a.lon = Double.parseDouble(b[2]);
				a.time = now - 5400 * (i + 1);
				ads.add(a);
			}
		}
		addPlace("San Francisco", "CA", "USA", 37.7749, -122.4194, "94103");
		addPlace("New York", "NY", "USA", 40.7128, -74.0060, "10001");
		addPlace("Beverly Hills", "CA", "USA", 34.0736, -118.4004, "90210");
		addPlace("Chicago", "IL", "USA", 41.8827, -87.6233, "60601");
	}

	static String stateOf(String host) {
		return host.startsWith("sfbay") || host.startsWith("losangeles") ? "CA" : host.startsWith("chicago") ? "IL" : "NY";
	}

	static void addPlace(String city, String state, String country, double lat, double lon, String zip) {
		for (Place p : places)
			if (p.city.equals(city)) {
				p.zip = zip;
				return;
			}
		Place p = new Place();
		p.city = city;
		p.state = state;
		p.country = country;
		p.lat = lat;
		p.lon = lon;
		p.zip = zip;
		places.add(p);
	}

	static Set<String> hostNames() {
		Set<String> h = new LinkedHashSet<String>();
		for (String[] c : CL_CITIES) h.add(c[0]);
		for (String[] b : BP_CITIES) h.add(b[0]);
		for (String[] a : ADVERTISERS) h.add(a[3]);
		return h;
	}

	static boolean handles(String host) {
		return host.endsWith("craigslist.org") || host.endsWith("craigslist.ca") || host.endsWith("backpage.com")
				|| host.startsWith("maps.google") || host.equals("play.google.com") || host.equals("cprosearch.ampfeed.com")
				|| host.equals("checkip.amazonaws.com") || host.equals("whatismyip.akamai.com") || host.endsWith(".shop.example");
	}

	static Out handle(Req r) {
		String h = r.host;
		if (h.equals("checkip.amazonaws.com") || h.equals("whatismyip.akamai.com")) return StubServer.text("127.0.0.1\n");
		if (h.equals("images.craigslist.org")) { // the first picture of a posting that has its own, else drawn
			for (Ad a : ads)
				if (r.path.startsWith("/" + imageId(a) + "_") && !a.images.isEmpty()) return StubServer.bytes("image/jpeg", a.images.get(0));
			// A posting with no uploaded pictures, which includes every seeded one, gets a drawn
			// PNG sent as image/png even though the path asks for a .jpg. Craigslist's image host
			// serves JPEG photos there. Uploaded pictures are sent back as image/jpeg whatever
			// bytes were uploaded.
			return png(r.path, 600, 450);
		}
		if (h.equals("accounts.craigslist.org")) return clAccounts(r);
		if (h.equals("post.craigslist.org") && r.path.matches("^/k/[0-9a-f]+/[a-z]{3}/img/\\d+\\.jpg$")) {
			String[] p = r.path.split("/");
			Draft d = drafts.get(p[2]);
			int i = Market.toInt(p[5].replace(".jpg", ""), 0);
			return d == null || i < 1 || i > d.images.size() ? null : StubServer.bytes("image/jpeg", d.images.get(i - 1));
		}
		if (h.equals("post.craigslist.org") && r.path.startsWith("/manage/")) {
			String c = r.cookie("cl_session");
			return manage(r, c == null ? null : clSessions.get(c));
		}
		if (h.equals("post.craigslist.org")) return clPost(r);
		if (h.endsWith("craigslist.org") || h.endsWith("craigslist.ca")) return craigslist(r);
		if (h.endsWith("backpage.com")) return backpage(r);
		if (h.startsWith("maps.google")) return geocode(r);
		if (h.equals("play.google.com")) return play(r);
		if (h.equals("cprosearch.ampfeed.com")) return feed(r);
		if (h.endsWith(".shop.example")) return advertiser(r);
		return null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static Out html(String s) {
		return StubServer.typed("text/html; charset=utf-8", s);
	}

	// A drawn picture: a colour from the label, the label written on it
	static Out png(String label, int w, int hgt) {
		try {
			BufferedImage img = new BufferedImage(w, hgt, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			int hash = label.hashCode();
			g.setColor(new Color(80 + (hash & 0x7f), 80 + ((hash >> 8) & 0x7f), 80 + ((hash >> 16) & 0x7f)));
			g.fillRect(0, 0, w, hgt);
			try { // a machine without fonts gets the plain colour
				g.setColor(Color.WHITE);
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, w / 16)));
				g.drawString(label.length() > 24 ? label.substring(0, 24) : label, w / 16, hgt / 2);
			} catch (Throwable t) {
			}
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return StubServer.bytes("image/png", out.toByteArray());
		} catch (Exception e) {
			return StubServer.status(500, "");
		}
	}

	// a category's ads: its own, a main category's, and an "all" code's by owner and by dealer (sso and ssq: all for sale by one of them)
	static boolean catMatches(String code, Ad a) {
		if (code.length() == 0 || code.equals(a.cat)) return true;
		for (String[][] items : new String[][][] { ITEMS, DEALER_ITEMS })
			for (String[] it : items)
				if (it[0].equals(a.cat) && it[1].equals(code)) return true;
		for (String line : OWNER_DEALER) {
			int i = Arrays.asList(line.split(":")).indexOf(a.cat);
			if (i > 0 && (line.startsWith(code + ":") || code.equals(OWNER_DEALER[0].split(":")[i]))) return true;
		}
		return false;
	}

	static Ad adById(long id) {
		for (Ad a : ads)
			if (a.id == id) return a;
		return null;
	}

	static String adUrl(Ad a) {
		return "https://" + a.host + "/" + (a.area.length() > 0 ? a.area + "/" : "") + a.cat + "/" + a.id + ".html";
	}

	static String imageId(Ad a) {
		return "00" + Long.toString(a.id, 36) + "_" + a.cat + "a";
	}

	/*
	 * craigslist city sites
	 */
	static Out craigslist(Req r) {
		String p = r.path;
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("/(\\d{8,})\\.html$").matcher(p);
		if (m.find()) return clListing(adById(Long.parseLong(m.group(1))));
		if (p.startsWith("/reply/") || p.startsWith("/fb/")) {
			Ad a = null;
			String last = p.replaceAll("^.*/", "");
			try {
				a = adById(Long.parseLong(last));
			} catch (Exception e) {
			}
			if (a == null) return null;
			if (p.startsWith("/fb/")) return html("<html><body><div id=\"posting_body\">" + esc(a.body) + "</div></body></html>");
			// a reCAPTCHA first: the reply options come back to a post that answers the challenge it served
			if (!p.equals(challenges.remove(r.p("g-recaptcha-response")))) {
				String c = Market.randomHex(3);
				challenges.put(c, p);
				return html("<html><body><script src=\"/recaptcha/api.js\"></script><form id=\"recaptcha\" method=\"post\" action=\"" + p
						+ "\"><p>Type <b>" + c + "</b> to show the reply options:</p><input name=\"g-recaptcha-response\"><input type=\"submit\" value=\"continue\"></form></body></html>");
			}
			return html("<html><body><div class=\"reply_options\"><p>reply by email:</p><p><a href=\"mailto:" + a.email.replace("@", "%40")
					+ "\">" + a.email + "</a></p><p>call or text:</p><p><a href=\"tel:1" + a.phone + "\">(" + a.phone.substring(0, 3) + ") "
					+ a.phone.substring(3, 6) + "-" + a.phone.substring(6) + "</a></p></div></body></html>");
		}
		if (p.startsWith("/flag/")) {
			Ad a = null;
			try {
				a = adById(Long.parseLong(r.p("postingID")));
			} catch (Exception e) {
			}
			if (a != null) a.flags++;
			return html("<html><body>Thanks for flagging.</body></html>");
		}
		if (r.host.equals("www.craigslist.org") && p.startsWith("/about/best/")) return bestOf(r);
		if (p.startsWith("/jsonsearch/")) return jsonSearch(r);
		// /search/<cat>[/<area>]?query=..&format=rss, /<cat>/index[N].rss, /<area>/<cat>/index.rss, /i/apartments, /apa
		String[] seg = p.replaceAll("^/search/", "/").replaceAll("/index\\d*\\.rss$", "").replaceAll("/$", "").split("/");
		String cat = "", area = "";
		for (String s : seg) {
			if (s.length() != 3) continue;
			boolean isArea = false;
			for (String[] c : CL_CITIES)
				if (c[0].equals(r.host) && c[1].equals(s)) isArea = true;
			if (isArea) area = s;
			else cat = s;
		}
		if (cat.length() == 0 && !p.equals("/i/apartments")) return null;
		int start = Market.toInt(r.p("s"), 0);
		m = java.util.regex.Pattern.compile("index(\\d+)\\.rss").matcher(p);
		if (m.find()) start = Integer.parseInt(m.group(1));
		String q = r.p("query").toLowerCase(Locale.US);
		List<Ad> found = new ArrayList<Ad>();
		for (Ad a : ads) {
			if (a.deleted || !a.host.equals(r.host) || (area.length() > 0 && !area.equals(a.area)) || !catMatches(cat, a)) continue;
			if (q.length() > 0 && !(a.title + " " + a.body).toLowerCase(Locale.US).contains(q)) continue;
			double price = Market.toDouble(a.price, 0);
			if (price < Market.toDouble(r.p("min_price"), 0) || price > Market.toDouble(r.p("max_price"), Double.MAX_VALUE)) continue;
			found.add(a);
		}
		if (r.p("sort").startsWith("price")) { // priceasc, pricedsc; else the newest first
			found.sort(Comparator.comparingDouble(a -> Market.toDouble(a.price, 0)));
			if (r.p("sort").equals("pricedsc")) Collections.reverse(found);
		} else
			found.sort(Comparator.comparingInt(a -> -a.time));
		if (p.contains(".rss") || r.p("format").equals("rss")) return rss(found, start, "craigslist " + r.host);
		StringBuilder sb = new StringBuilder("<html><body>");
		if (p.equals("/i/apartments")) { // the area refinement page: one link per sub area
			for (String[] c : CL_CITIES)
				if (c[0].equals(r.host) && c[1].length() > 0) sb.append("<a href=\"/").append(c[1]).append("/apa/\">").append(c[4]).append("</a><br>\n");
			return html(sb.append("</body></html>").toString());
		}
		for (Ad a : found) {
			sb.append("<p class=\"result-row\" data-pid=\"").append(a.id).append("\"><a href=\"").append(adUrl(a))
					.append("\" class=\"result-image gallery\" data-ids=\"0:").append(imageId(a)).append(",1:x\"></a><time datetime=\"")
					.append(PAGE_DATE.format(new Date(a.time * 1000L))).append("\">x</time> <a href=\"").append(adUrl(a))
					.append("\" data-id=\"").append(a.id).append("\" class=\"result-title hdrlnk\">").append(esc(a.title)).append("</a>")
					.append("<span class=\"result-price\">$").append(a.price).append("</span><span class=\"result-hood\"> (")
					.append(esc(a.hood)).append(")</span></p>\n");
		}
		return html(sb.append("</body></html>").toString());
	}

	static Out rss(List<Ad> found, int start, String title) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" "
				+ "xmlns=\"http://purl.org/rss/1.0/\" xmlns:enc=\"http://purl.oclc.org/net/rss_2.0/enc#\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
				+ "<channel><title>" + esc(title) + "</title></channel>\n");
		int page = 25;
		for (int i = start; i < Math.min(found.size(), start + page); i++) {
			Ad a = found.get(i);
			sb.append("<item rdf:about=\"").append(adUrl(a)).append("\">\n<title><![CDATA[").append(a.title).append(" (").append(a.hood).append(")")
					.append(a.price.length() > 0 ? " &#x0024;" + a.price : "").append("]]></title>\n<link>").append(adUrl(a))
					.append("</link>\n<description><![CDATA[").append(a.body).append("]]></description>\n<dc:date>")
					.append(RSS_DATE.format(new Date(a.time * 1000L))).append("</dc:date>\n<enc:enclosure resource=\"http://images.craigslist.org/")
					.append(imageId(a)).append("_300x300.jpg\" type=\"image/jpeg\"/>\n</item>\n");
		}
		return StubServer.typed("application/rss+xml; charset=utf-8", sb.append("</rdf:RDF>\n").toString());
	}

	static Out clListing(Ad a) {
		if (a == null) return StubServer.status(404, "");
		if (a.deleted) return html("<html><body><h2>This posting has been deleted by its author.</h2></body></html>");
		String date = PAGE_DATE.format(new Date(a.time * 1000L));
		String img = "http://images.craigslist.org/" + imageId(a) + "_600x450.jpg";
		String cityPath = a.host.replaceAll("\\..*$", "") + "/" + a.cat + "/" + a.id;
		return html("<html><head><title>" + esc(a.title) + "</title></head><body>\n<h2 class=\"postingtitle\"><span id=\"titletextonly\">"
				+ esc(a.title) + "</span> <span class=\"price\">$" + a.price + "</span> <small> (" + esc(a.hood) + ")</small></h2>\n"
				+ "<a id=\"replylink\" href=\"/reply/" + cityPath + "\">reply</a>\n"
				+ "<div id=\"map\" class=\"viewposting\" data-latitude=\"" + a.lat + "\" data-longitude=\"" + a.lon + "\" data-accuracy=\"10\"></div>\n"
				+ "<script>var imgList = [{\"shortid\":\"" + a.id + "\",\"url\":\"" + img + "\",\"thumb\":\"" + img.replace("600x450", "50x50c") + "\"}];</script>\n"
				+ "<p class=\"attrgroup\"><span>condition: <b>good</b></span></p>\n"
				+ "<section id=\"postingbody\">" + esc(a.body) + "</section>\n"
				+ "<div class=\"postinginfos\"><p class=\"postinginfo reveal\">posted: <time class=\"date timeago\" datetime=\"" + date + "\">" + date + "</time></p>\n"
				+ "<p class=\"postinginfo reveal\">Updated: <time class=\"date timeago\" datetime=\"" + date + "\">" + date + "</time></p>\n"
				+ "<p class=\"postinginfo\">post id: " + a.id + "</p></div>\n"
				+ "<a href=\"https://" + a.host + "/flag/?flagCode=28&amp;postingID=" + a.id + "\" class=\"flag\">prohibited</a>\n"
				+ "<a href=\"/fb/" + cityPath + "\">fb</a>\n</body></html>\n");
	}

	static Out bestOf(Req r) {
		List<Ad> best = new ArrayList<Ad>();
		String q = r.p("q").toLowerCase(Locale.US);
		for (Ad a : ads)
			if (a.best && !a.host.endsWith("backpage.com") && (q.length() == 0 || (a.title + " " + a.body).toLowerCase(Locale.US).contains(q)))
				best.add(a);
		if (r.path.endsWith(".rss")) return rss(best, Market.toInt(r.p("s"), 0), "best of craigslist");
		StringBuilder sb = new StringBuilder("<html><body><h3 class=\"bchead\">best of craigslist</h3>\n");
		for (Ad a : best) sb.append("<p><a href=\"").append(adUrl(a)).append("\">").append(esc(a.title)).append("</a></p>\n");
		return html(sb.append("<div class=\"clfooter\">&copy; craigslist</div></body></html>").toString());
	}

	static Out jsonSearch(Req r) {
		String[] seg = r.path.substring("/jsonsearch/".length()).split("/");
		String cat = seg.length > 0 ? seg[0] : "", area = seg.length > 1 ? seg[1] : "";
		String q = r.p("query").toLowerCase(Locale.US);
		StringBuilder sb = new StringBuilder("[[");
		double lat = 0, lon = 0;
		int n = 0;
		for (Ad a : ads) {
			if (!a.host.equals(r.host) || (area.length() > 0 && !area.equals(a.area)) || !catMatches(cat, a)) continue;
			if (q.length() > 0 && !(a.title + " " + a.body).toLowerCase(Locale.US).contains(q)) continue;
			if (n++ > 0) sb.append(",");
			lat += a.lat;
			lon += a.lon;
			sb.append("{\"Ask\":\"").append(a.price).append("\",\"CategoryID\":\"1\",\"ImageThumb\":\"http:\\/\\/images.craigslist.org\\/")
					.append(imageId(a)).append("_50x50c.jpg\",\"Latitude\":").append(a.lat).append(",\"Longitude\":").append(a.lon)
					.append(",\"PostedDate\":\"").append(a.time).append("\",\"PostingID\":\"").append(a.id).append("\",\"PostingTitle\":\"")
					.append(a.title.replace("\"", "'")).append("\",\"PostingURL\":\"").append(adUrl(a).replace("/", "\\/")).append("\"}");
		}
		sb.append("],[{\"NonGeocoded\":0,\"baseurl\":\"\\/\\/").append(r.host).append("\",\"clat\":").append(n > 0 ? lat / n : 0)
				.append(",\"clng\":").append(n > 0 ? lon / n : 0).append(",\"clustered\":0,\"geocoded\":").append(n).append(",\"zoom\":11}]]");
		return StubServer.typed("application/json; charset=utf-8", sb.toString());
	}

	/*
	 * accounts.craigslist.org: sign up, log in (cookie cl_session), home page of the account, log out
	 */
	static Out clAccounts(Req r) {
		String p = r.path;
		String email = null;
		String cookie = r.cookie("cl_session");
		if (cookie != null) email = clSessions.get(cookie);
		if (p.equals("/logout")) {
			if (cookie != null) clSessions.remove(cookie);
			return html("<html><body>You have been logged out.</body></html>");
		}
		if (p.equals("/signup") && r.method.equals("POST")) {
			String e = r.p("email"), pw = r.p("password");
			if (!e.contains("@") || pw.length() < 6 || clAccounts.containsKey(e)) return html("<html><body>Sign up failed: the email is taken or the password is too short.</body></html>");
			clAccounts.put(e, pw);
			return html("<html><body>Account created for " + esc(e) + ". <a href=\"/login\">log in</a></body></html>");
		}
		if (p.equals("/signup") || p.equals("/reset"))
			return html("<html><body><form method=\"POST\" action=\"/signup\"><input type=\"text\" name=\"email\" value=\"\"><input type=\"password\" name=\"password\" value=\"\"><button type=\"submit\">create account</button></form></body></html>");
		if (p.equals("/login") && r.method.equals("POST")) {
			String e = r.p("inputEmailHandle"), pw = r.p("inputPassword");
			if (pw.length() == 0 || !pw.equals(clAccounts.get(e)))
				return html("<html><body><p class=\"error\">Your email address or password is incorrect.</p>" + loginForm() + "</body></html>");
			String c = Market.randomHex(20);
			clSessions.put(c, e);
			Out o = home(e);
			o.cookie = "cl_session=" + c + "; Path=/; Domain=.craigslist.org";
			return o;
		}
		if (p.equals("/") || p.startsWith("/login")) return email == null ? html("<html><body>" + loginForm() + "</body></html>") : home(email);
		return null;
	}

	static String loginForm() {
		return "<form name=\"login\" action=\"https://accounts.craigslist.org/login\" method=\"POST\">\n"
				+ "<input type=\"hidden\" name=\"step\" value=\"confirmation\">\n"
				+ "<input type=\"hidden\" name=\"rt\" value=\"L\">\n"
				+ "<input type=\"text\" name=\"inputEmailHandle\" value=\"\">\n"
				+ "<input type=\"password\" name=\"inputPassword\" value=\"\">\n"
				+ "<button type=\"submit\">Log in</button></form>";
	}

	static Out home(String email) {
		StringBuilder sb = new StringBuilder("<html><head><title>craigslist account</title></head><body>\n<p>home of " + esc(email) + "</p>\n"
				+ "<p>Showing all postings</p>\n<div id=\"paginator\"></div>\n<table class=\"accthp_postings\">\n"
				+ "<tr><th>status</th><th>manage</th><th>posting title</th></tr>\n");
		for (Ad a : ads) {
			if (!email.equals(a.owner)) continue;
			sb.append("<tr class=\"posting\"><td class=\"status ").append(a.deleted ? "deleted" : "active").append("\" style=\"background:")
					.append(a.deleted ? "#CCCCCC" : "#AAFFAA").append("\">").append(a.deleted ? "Deleted" : "Active").append("</td>\n")
					.append("<td class=\"buttons\"><form action=\"https://post.craigslist.org/manage/").append(a.id)
					.append("\" method=\"GET\"><input type=\"submit\" value=\"display\"></form></td>\n<td class=\"title\">").append(esc(a.title))
					.append(a.price.length() > 0 ? " - $" + a.price : "").append("</td>\n<td class=\"areacat\"><b>").append(a.host.replaceAll("\\..*$", ""))
					.append("</b> ").append(a.cat).append("</td>\n<td class=\"dates\">").append(new SimpleDateFormat("d MMM yyyy HH:mm", Locale.US).format(new Date(a.time * 1000L)))
					.append("</td>\n<td class=\"postingID\">").append(a.id).append("</td></tr>\n");
		}
		return html(sb.append("</table>\n</body></html>").toString());
	}

	// post.craigslist.org/manage/<id>: the buttons of one posting; ?action=delete|undelete|renew|edit
	static Out manage(Req r, String email) {
		Ad a = null;
		try {
			a = adById(Long.parseLong(r.path.substring("/manage/".length())));
		} catch (Exception e) {
		}
		if (a == null || email == null || !email.equals(a.owner)) return html("<html><body>This posting belongs to another account.</body></html>");
		String action = r.p("action");
		if (action.equals("delete")) a.deleted = true;
		if (action.equals("undelete")) a.deleted = false;
		if (action.equals("renew")) a.time = Market.now();
		if (action.equals("edit")) {
			Draft d = new Draft();
			d.token = Market.randomHex(16);
			for (String[] ps : POST_SITES)
				if (ps[1].equals(a.host)) d.site = ps[0];
			d.email = email;
			d.area = a.area;
			d.cat = a.cat;
			d.title = a.title;
			d.body = a.body;
			d.price = a.price;
			d.hood = a.hood;
			d.images.addAll(a.images);
			d.ad = a;
			d.step = "edit";
			drafts.put(d.token, d);
			return draftPage(d);
		}
		String base = "https://post.craigslist.org/manage/" + a.id;
		StringBuilder sb = new StringBuilder("<html><body>\n");
		if (a.deleted) sb.append("<p>This posting has been deleted by its author.</p>\n");
		sb.append("<table class=\"managestatus\">\n");
		String[][] buttons = a.deleted ? new String[][] { { "undelete", "Undelete this Posting" } }
				: new String[][] { { "edit", "Edit this Posting" }, { "delete", "Delete this Posting" }, { "renew", "Renew this Posting" } };
		for (String[] b : buttons)
			sb.append("<tr><td>\n<form action=\"").append(base).append("\" method=\"POST\">\n<input type=\"hidden\" name=\"action\" value=\"").append(b[0])
					.append("\">\n<input type=\"submit\" name=\"go\" value=\"").append(b[1]).append("\">\n</form>\n</td></tr>\n");
		sb.append("</table>\n<h2 class=\"postingtitle\">").append(esc(a.title)).append("</h2>\n<section id=\"postingbody\">").append(esc(a.body))
				.append("</section>\n");
		return html(sb.append("</body></html>\n").toString());
	}

	/*
	 * post.craigslist.org: a posting draft per token (/k/<token>/<site>), moved on by POSTs: type -> category -> form
	 * -> images -> preview -> published (the ad then shows in the city's search). A GET shows the draft's current page.
	 */
	static class Draft {
		String token, site, email, step = "type", area = "", type = "", cat = "", title = "", body = "", price = "", hood = "";
		final List<byte[]> images = new ArrayList<byte[]>();
		Ad ad;
	}

	static final Map<String, Draft> drafts = new HashMap<String, Draft>();
	static final String[][] POST_SITES = { { "sfo", "sfbay.craigslist.org" }, { "lax", "losangeles.craigslist.org" },
			{ "chi", "chicago.craigslist.org" }, { "nyc", "newyork.craigslist.org" }, { "tor", "toronto.craigslist.ca" },
			{ "van", "vancouver.craigslist.ca" } };

	static Out clPost(Req r) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^/k/([0-9a-f]+)/([a-z]{3})").matcher(r.path);
		Draft d;
		if (m.find()) {
			d = drafts.get(m.group(1));
			if (d == null) return null;
		} else {
			String site = r.path.replaceAll("^/(c/)?", "").replaceAll("/.*$", "");
			if (siteHost(site) == null) site = "sfo";
			d = new Draft();
			d.token = Market.randomHex(16);
			d.site = site;
			if (areas(site).size() > 1) d.step = "area"; // a site with several areas asks for one first
			drafts.put(d.token, d);
		}
		String cookie = r.cookie("cl_session");
		if (cookie != null && clSessions.containsKey(cookie)) d.email = clSessions.get(cookie);
		if (r.method.equals("POST")) {
			String s = r.p("s");
			if (s.equals("area") && d.step.equals("area") && areas(d.site).containsKey(r.p("n"))) {
				d.area = r.p("n");
				d.step = "type";
			} else if (s.equals("type") && d.step.equals("type") && r.p("id").length() > 0) {
				d.type = r.p("id");
				d.step = "cat";
			} else if (s.equals("cat") && d.step.equals("cat") && r.p("id").length() > 0) {
				d.cat = r.p("id");
				d.step = "edit";
			} else if (s.equals("edit") && d.step.equals("edit")) {
				d.title = r.p("PostingTitle").trim();
				d.body = r.p("PostingBody").trim();
				d.price = r.p("price").replaceAll("[^0-9]", "");
				d.hood = r.p("GeographicArea").trim();
				if (r.p("FromEMail").contains("@")) d.email = r.p("FromEMail");
				if (d.title.length() > 0 && d.body.length() > 0 && d.email != null) d.step = "images";
			} else if (s.equals("editimage") && d.step.equals("images")) {
				if (r.p("a").equals("add") && r.files.containsKey("file") && d.images.size() < 12) d.images.add(r.files.get("file"));
				int i = Market.toInt(r.p("i"), 0);
				if (r.p("a").equals("delete") && i >= 1 && i <= d.images.size()) d.images.remove(i - 1);
				if (r.p("a").equals("fin")) d.step = "preview";
			} else if (s.equals("preview") && d.step.equals("preview")) {
				publish(d);
			}
		}
		return draftPage(d);
	}

	static String siteHost(String site) {
		for (String[] s : POST_SITES)
			if (s[0].equals(site)) return s[1];
		return null;
	}

	// The areas (code -> name) of a posting site, in order.
	static Map<String, String> areas(String site) {
		Map<String, String> m = new java.util.LinkedHashMap<String, String>();
		for (String[] c : CL_CITIES)
			if (c[0].equals(siteHost(site)) && c[1].length() > 0) m.put(c[1], c[4]);
		return m;
	}

	static void publish(Draft d) {
		Ad a = new Ad();
		a.id = 7012345678L + ads.size() + 1000;
		a.host = siteHost(d.site);
		a.area = "";
		for (String[] c : CL_CITIES)
			if (c[0].equals(a.host) && (d.area.length() == 0 || d.area.equals(c[1]))) {
				if (a.area.length() == 0) a.area = c[1];
				if (a.hood == null) {
					a.hood = d.hood.length() > 0 ? d.hood : c[4];
					a.lat = Double.parseDouble(c[2]);
					a.lon = Double.parseDouble(c[3]);
				}
			}
		a.cat = d.cat;
		a.title = d.title;
		a.body = d.body;
		a.price = d.price;
		a.email = d.email;
		a.phone = "";
		a.time = Market.now();
		a.owner = d.email;
		a.images.addAll(d.images);
		if (d.ad != null) { // an edit replaces the posting
			a.id = d.ad.id;
			ads.remove(d.ad);
		}
		ads.add(a);
		d.ad = a;
		d.step = "done";
	}

	static Out draftPage(Draft d) {
		String base = "https://post.craigslist.org/k/" + d.token + "/" + d.site;
		StringBuilder sb = new StringBuilder("<html><head><title>craigslist | post</title></head><body>\n");
		if (d.step.equals("area") || d.step.equals("type") || d.step.equals("cat")) {
			boolean type = d.step.equals("type");
			sb.append("<form class=\"picker\" action=\"/k/").append(d.token).append("/").append(d.site).append("?s=").append(d.step)
					.append("\" method=\"post\">\n<h4>").append(d.step.equals("area") ? "choose the location that fits best:" : type ? "what type of posting is this:" : "choose category").append("</h4>\n<blockquote>\n");
			if (d.step.equals("area")) {
				for (Map.Entry<String, String> e : areas(d.site).entrySet())
					sb.append("<label><input type=\"radio\" name=\"n\" value=\"").append(e.getKey()).append("\">").append(esc(e.getValue().toLowerCase(Locale.US))).append("</label>\n");
			} else if (type) {
				String[][] types = { { "fso", "for sale by owner" }, { "ho", "housing offered" }, { "jo", "job offered" }, { "so", "service offered" } };
				for (String[] t : types) sb.append("<label><input type=\"radio\" name=\"id\" value=\"").append(t[0]).append("\">").append(t[1]).append("</label>\n");
			} else {
				String main = d.type.equals("ho") ? "hhh" : d.type.equals("jo") ? "jjj" : d.type.equals("so") ? "bbb" : "sss";
				for (String[] it : ITEMS)
					if (it[1].equals(main)) sb.append("<label><input type=\"radio\" name=\"id\" value=\"").append(it[0]).append("\">").append(esc(it[3].toLowerCase(Locale.US))).append("</label>\n");
			}
			sb.append("</blockquote>\n<button type=\"submit\" name=\"go\" value=\"continue\">continue</button>\n</form>\n");
		} else if (d.step.equals("edit")) {
			sb.append("<form id=\"postingForm\" action=\"").append(base).append("?s=edit\" method=\"post\">\n")
					.append("<label>posting title <input type=\"text\" name=\"PostingTitle\" value=\"").append(esc(d.title)).append("\"></label>\n")
					.append("<label>price <input type=\"text\" name=\"price\" value=\"").append(d.price).append("\"></label>\n")
					.append("<label>specific location <input type=\"text\" name=\"GeographicArea\" value=\"").append(esc(d.hood)).append("\"></label>\n")
					.append("<label>posting body <textarea name=\"PostingBody\">").append(esc(d.body)).append("</textarea></label>\n")
					.append("<label>your email <input type=\"email\" name=\"FromEMail\" value=\"").append(d.email == null ? "" : esc(d.email)).append("\"></label>\n")
					.append("<button type=\"submit\" name=\"go\" value=\"continue\">continue</button>\n</form>\n");
		} else if (d.step.equals("images")) {
			sb.append("<p>add image: ").append(d.images.size()).append(" images, of a maximum 12</p>\n");
			for (int i = 1; i <= d.images.size(); i++)
				sb.append("<div class=\"imgwrap\"><img src=\"").append(base).append("/img/").append(i).append(".jpg\"></div>\n<form action=\"").append(base)
						.append("?s=editimage\" method=\"post\"><input type=\"hidden\" name=\"a\" value=\"delete\"><input type=\"hidden\" name=\"i\" value=\"")
						.append(i).append("\"><button type=\"submit\" name=\"go\" value=\"[x]\">x</button></form>\n");
			sb.append("<form class=\"add\" action=\"").append(base).append("?s=editimage\" method=\"post\" enctype=\"multipart/form-data\">")
					.append("<input type=\"hidden\" name=\"a\" value=\"add\"><input type=\"file\" name=\"file\"><button type=\"submit\" name=\"go\" value=\"add image\" class=\"add\">add image</button></form>\n")
					.append("<form class=\"done\" action=\"").append(base).append("?s=editimage\" method=\"post\"><input type=\"hidden\" name=\"a\" value=\"fin\">")
					.append("<button type=\"submit\" name=\"go\" value=\"done with images\" class=\"done\">done with images</button></form>\n");
		} else if (d.step.equals("preview")) {
			sb.append("<h2>").append(esc(d.title)).append(d.price.length() > 0 ? " - $" + d.price : "").append("</h2>\n<p>").append(esc(d.body))
					.append("</p>\n<form action=\"").append(base).append("?s=preview\" method=\"post\"><input type=\"hidden\" name=\"go\" value=\"y\">")
					.append("<button type=\"submit\" name=\"continue\" value=\"y\">publish</button></form>\n");
		} else {
			String url = adUrl(d.ad);
			sb.append("<h4>Thanks for posting with us. We really appreciate it!</h4>\n<p>Your posting can be seen at <a href=\"").append(url).append("\">")
					.append(url).append("</a>.</p>\n<p><a href=\"https://accounts.craigslist.org/login/home\">Edit this Posting</a></p>\n");
		}
		return html(sb.append("</body></html>\n").toString());
	}

	/*
	 * backpage
	 */
	static Out backpage(Req r) {
		String p = r.path;
		if (p.startsWith("/img/")) return png(p, 600, 450);
		String[] seg = p.replaceAll("^/|/$", "").split("/");
		if (seg.length >= 3 || p.startsWith("/reply/")) {
			Ad a = null;
			try {
				a = adById(Long.parseLong(seg[seg.length - 1]));
			} catch (Exception e) {
			}
			if (a == null) return null;
			if (p.startsWith("/reply/"))
				return html("<html><body><form method=\"post\"><input name=\"from\"><input name=\"fromVerify\"><textarea name=\"message\"></textarea><input type=\"submit\" value=\"Send\"></form></body></html>");
			String img = "http://" + a.host + "/img/medium/" + a.id + ".jpg";
			return html("<html><body>\n<h1>" + esc(a.title) + " - $" + a.price + "</h1>\n<div class=\"adInfo\">\nPosted:\n"
					+ new SimpleDateFormat("EEEE, MMMM d, yyyy h:mm a", Locale.US).format(new Date(a.time * 1000L)) + "\n</div>\n"
					+ "<a href=\"http://" + a.host + "/reply/" + a.id + "\">Reply by email</a>\n"
					+ "<div class=\"postingBody\">\n" + esc(a.body) + "\n</div>\n<ul id=\"viewAdPhotoLayout\"><li><img src=\"" + img + "\"></li></ul>\n"
					+ "<div class=\"metaInfoDisplay\">Post ID: " + a.id + "</div>\n"
					+ "<a href=\"http://maps.google.com/?q=" + a.lat + "," + a.lon + "\">map</a>\n</body></html>\n");
		}
		String cat = seg.length > 0 ? seg[0] : "";
		String q = r.p("keyword").toLowerCase(Locale.US);
		double min = Market.toDouble(r.p("priceMin"), -1), max = Market.toDouble(r.p("priceMax"), Double.MAX_VALUE);
		List<Ad> found = new ArrayList<Ad>();
		for (Ad a : ads) {
			if (!a.host.equals(r.host) || !inSection(a, cat)) continue;
			if (q.length() > 0 && !(a.title + " " + a.body).toLowerCase(Locale.US).contains(q)) continue;
			double price = Market.toDouble(a.price, 0);
			if (price < min || price > max) continue;
			found.add(a);
		}
		int page = Math.max(1, Market.toInt(r.p("page"), 1)), size = 10;
		StringBuilder sb = new StringBuilder("<html><body>\n");
		for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
			Ad a = found.get(i);
			String url = "http://" + a.host + "/" + a.cat + "/" + a.title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-") + "/" + a.id;
			sb.append("<div class=\"cat\">\n<div class=\"date\">\n")
					.append(new SimpleDateFormat("EEE. MMM. d", Locale.US).format(new Date(a.time * 1000L))).append("\n")
					.append("<span class=\"summaryHeader\"><a href=\"").append(url).append("\">").append(esc(a.title)).append("</a> $")
					.append(a.price).append("</span>\n<span class=\"summaryText\">").append(esc(a.body)).append("</span>\n")
					.append("<img data-img=\"http://").append(a.host).append("/img/medium/").append(a.id).append(".jpg\">\n")
					.append("<span class=\"resultsRegionLabel\">(").append(esc(a.hood)).append(")</span>\n</div>\n");
		}
		if (found.size() > page * size) {
			String next = "http://" + r.host + r.path + "?" + r.query.replaceAll("&?page=\\d+", "") + "&amp;page=" + (page + 1);
			sb.append("<a href=\"").append(next).append("\" title=\"Next page\">Next</a>\n");
		}
		return html(sb.append("</body></html>\n").toString());
	}

	static boolean inSection(Ad a, String section) { // the ad's own section or the heading over it
		for (String[] it : ITEMS)
			for (String[] h : BP_HEADINGS)
				if (it[2].equals(a.cat) && it[1].equals(h[0]) && h[1].equals(section)) return true;
		return section.equals(a.cat);
	}

	/*
	 * Google geocoding: xml by address or postal code, json by address or by latlng
	 */
	static Out geocode(Req r) {
		boolean json = r.path.endsWith("/json");
		List<Place> hits = new ArrayList<Place>();
		// Reverse geocoding here returns at most the single nearest place. Distance is taken as a
		// plain hypotenuse of the latitude and longitude differences, and no place is returned
		// when the nearest is 2 or more degrees away. Google's reverse geocoding usually returns
		// several results, from street address up to country. A latlng without a comma reads its
		// longitude as 0.
		if (r.p("latlng").length() > 0) {
			String[] ll = r.p("latlng").split(",");
			Place best = null;
			double d = Double.MAX_VALUE;
			for (Place p : places) {
				double x = Math.hypot(p.lat - Market.toDouble(ll[0], 0), p.lon - Market.toDouble(ll.length > 1 ? ll[1] : "", 0));
				if (x < d) {
					d = x;
					best = p;
				}
			}
			if (best != null && d < 2) hits.add(best);
		} else {
			// Forward lookup matches only this fixed list of places, by substring of the
			// lowercased address plus components against each city name or non-empty zip. For
			// example, components "postal_code:60601" hits Chicago through its zip, and one query
			// can hit several places. Any other address gives ZERO_RESULTS, whereas Google
			// resolves arbitrary addresses.
			String a = (r.p("address") + " " + r.p("components")).toLowerCase(Locale.US);
			for (Place p : places)
				if ((p.zip.length() > 0 && a.contains(p.zip)) || a.contains(p.city.toLowerCase(Locale.US))) hits.add(p);
		}
		// Each JSON result carries only formatted_address and geometry.location with
		// location_type. Google's results also include address_components, place_id and types.
		// This stub reads no key parameter at all, while Google's Geocoding API denies requests
		// that lack a valid key.
		if (json) {
			StringBuilder sb = new StringBuilder("{\n   \"results\" : [\n");
			for (int i = 0; i < hits.size(); i++) {
				Place p = hits.get(i);
				sb.append(i > 0 ? ",\n" : "").append("      {\n         \"formatted_address\" : \"").append(p.address())
						.append("\",\n         \"geometry\" : {\n            \"location\" : {\n               \"lat\" : ").append(p.lat)
						.append(",\n               \"lng\" : ").append(p.lon).append("\n            },\n            \"location_type\" : \"APPROXIMATE\"\n         }\n      }");
			}
			sb.append("\n   ],\n   \"status\" : \"").append(hits.isEmpty() ? "ZERO_RESULTS" : "OK").append("\"\n}\n");
			return StubServer.typed("application/json; charset=utf-8", sb.toString());
		}
		// The XML answer likewise omits the type and address_component elements of Google's XML
		// results, and its status is only OK or ZERO_RESULTS.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>\n <status>" + (hits.isEmpty() ? "ZERO_RESULTS" : "OK") + "</status>\n");
		for (Place p : hits)
			sb.append(" <result>\n  <formatted_address>").append(esc(p.address())).append("</formatted_address>\n  <geometry>\n   <location>\n    <lat>")
					.append(p.lat).append("</lat>\n    <lng>").append(p.lon).append("</lng>\n   </location>\n  </geometry>\n </result>\n");
		return StubServer.typed("application/xml; charset=utf-8", sb.append("</GeocodeResponse>\n").toString());
	}

	/*
	 * Play store: the developer page (one app per line) and the app icons
	 */
	static Out play(Req r) {
		if (r.path.startsWith("/icons/")) return png(r.path.replaceAll("^/icons/|\\.png$", ""), 128, 128);
		if (r.path.equals("/store/apps/details")) {
			for (String[] a : APPS)
				if (a[0].equals(r.p("id"))) return html("<html><body><h1>" + esc(a[1]) + "</h1><p>" + esc(a[2]) + "</p></body></html>");
			// Any unknown id still gets a 200 page with the id as heading, whereas Play answers an
			// unknown app id with not found.
			return html("<html><body><h1>" + esc(r.p("id")) + "</h1></body></html>");
		}
		if (!r.path.equals("/store/apps/developer")) return null;
		StringBuilder sb = new StringBuilder("<html><body><h1>" + esc(r.p("id")) + "</h1>\n");
		// Every developer id, including an empty one, lists the same three apps from APPS; Play
		// lists only that developer's own apps.
		for (String[] a : APPS)
			sb.append("<div class=\"card\"><img alt=\"\" class=\"cover-image\" data-cover-large=\"x\" src=\"https://play.google.com/icons/").append(a[0])
					.append(".png\"> <a class=\"title\" href=\"/store/apps/details?id=").append(a[0]).append("\" title=\"").append(esc(a[1]))
					.append("\">").append(esc(a[1])).append("</a> <div class=\"description\">").append(esc(a[2]))
					.append("</div> <span class=\"price buy id-track-click\">Free</span></div>\n");
		return html(sb.append("</body></html>").toString());
	}

	/*
	 * Ad feed: one ad for the keyword, with click and impression links that count
	 */
	static Out feed(Req r) {
		if (r.path.equals("/imp") || r.path.equals("/click")) {
			feedCounts.merge(r.path + ":" + r.p("id"), 1, Integer::sum);
			if (r.path.equals("/imp")) return StubServer.text("");
			String[] a = ADVERTISERS[Math.max(0, Math.min(ADVERTISERS.length - 1, Market.toInt(r.p("id"), 0)))];
			Out o = StubServer.status(302, "");
			o.location = "http://" + a[3] + "/";
			return o;
		}
		if (!r.path.equals("/xmlamp/feed")) return null;
		String kw = r.p("qt").toLowerCase(Locale.US);
		int pick = ADVERTISERS.length - 1;
		for (int i = 0; i < ADVERTISERS.length; i++)
			if (ADVERTISERS[i][0].length() > 0 && kw.contains(ADVERTISERS[i][0])) {
				pick = i;
				break;
			}
		String[] a = ADVERTISERS[pick];
		return StubServer.typed("application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n<listing>\n<title><![CDATA[" + a[1]
				+ "]]></title>\n<description><![CDATA[" + a[2] + "]]></description>\n<displayurl>" + a[3] + "</displayurl>\n"
				+ "<clickurl><![CDATA[http://cprosearch.ampfeed.com/click?id=" + pick + "&sub1=" + enc(r.p("sub1")) + "]]></clickurl>\n"
				+ "<impressionurl><![CDATA[//cprosearch.ampfeed.com/imp?id=" + pick + "]]></impressionurl>\n</listing>\n</result>\n");
	}

	// The advertisers' landing pages
	static Out advertiser(Req r) {
		for (String[] a : ADVERTISERS)
			if (a[3].equals(r.host)) return html("<html><head><title>" + esc(a[1]) + "</title></head><body><h1>" + esc(a[1]) + "</h1><p>" + esc(a[2]) + "</p></body></html>");
		return null;
	}
}
