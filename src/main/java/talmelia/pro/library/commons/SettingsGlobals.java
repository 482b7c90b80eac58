/*
 * Saves and restores app-wide Globals state in the private "settings_globals" SharedPreferences,
 * one key per setting, turning lists, maps, categories, cities, ads and searches into JSON text
 * through the private converters at the end. readAllSettings loads everything once and calls the
 * small public read methods, which can also run alone to refresh their own fields. Every save here
 * ends with commit, so the value is on disk when it returns. Search-result id lists sit under keys
 * built from a ListType, a search index and a city index. The filter catalogue half builds records
 * per category in getSearchParameters, splits them with parameterLine and parameterLineComponent,
 * and filteringDescription turns a stored filtering line into a summary.
 */
package talmelia.pro.library.commons;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import talmelia.pro.library.AdDisplay;
import talmelia.pro.library.Category;
import talmelia.pro.library.MainScreen;
import talmelia.pro.library.Options;
import talmelia.pro.library.SavedSearch;
import talmelia.pro.library.SavedSearch_cPro;
import talmelia.pro.library.SearchLocation;
import talmelia.pro.library.account.UserAccount;
import talmelia.pro.library.ads.Ad;
import talmelia.pro.library.location.City;

/**
 * Persists the Globals that survive a restart, in the app's private SharedPreferences: each save
 * writes what its read (or readAllSettings) gives back. Lists and maps are stored as JSON text.
 * Also holds the catalogue of search filters shown by SettingsFragment and SettingsFragment_cPro.
 */
public class SettingsGlobals {

	/**
	 * Name of the one file behind every prefs and edit call; the string keys below together form
	 * its layout, so a read and its save must spell a key the same way, and renaming a key loses
	 * the value stored under the old one.
	 */
	private static final String PREFERENCES = "settings_globals";

	/**
	 * Slots of listing ids kept per search and city: ss_* for saved searches (cPro and old ones
	 * share the index space), nn_* for the old notifiers. *_latest are the ids of the last
	 * notifier run, *_seen the ids the user has seen.
	 */
	public enum ListType { ss_seen, ss_latest, nn_seen, nn_latest }

	public static void init() {
		// nothing to set up beyond the static fields
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Each save builds a fresh editor; values put into one editor are not visible to another until
	 * it is committed.
	 */
	private static SharedPreferences.Editor edit(Context context) {
		return prefs(context).edit();
	}

	//==============================================
	// reading everything at start
	//==============================================

	/**
	 * Loads every persisted Globals field, then sets Globals.finishedReadingSettings. Runs on a
	 * pool thread at start (SplashAndLoadParams), or through
	 * validateSettingGlobalsParametersInitialization when the process starts elsewhere.
	 */
	public static synchronized void readAllSettings(Context context) {
		// Reads fall back either to the field's current value or to an empty default ("", 0,
		// false, an empty list), so a fresh install with no keys loads without error.
		SharedPreferences p = prefs(context);

		// filtering and options
		Map<String, String> filtering = jsonToMap(p.getString("FILTERING", "{}"));
		// jsonToMap returns an empty map for malformed text, which then leaves FILTERING empty
		// rather than keeping old entries.
		Globals.FILTERING.clear();
		Globals.FILTERING.putAll(filtering);

		Options o = Globals.options;
		// Passing the current value as the default keeps the Options defaults until
		// saveGeneralSettings has written these four keys.
		o.EXCLUDE_NEARBY = p.getBoolean("EXCLUDE_NEARBY", o.EXCLUDE_NEARBY);
		o.SORTBY = p.getInt("SORTBY", o.SORTBY);
		o.LISTINGS_WITH_PHOTOS = p.getBoolean("LISTINGS_WITH_PHOTOS", o.LISTINGS_WITH_PHOTOS);
		o.SEARCH_TITLES_ONLY = p.getBoolean("SEARCH_TITLES_ONLY", o.SEARCH_TITLES_ONLY);
		// catSettings maps a category name to its own string map, stored as nested JSON objects.
		// The new map is assigned only after every category parsed, so a JSONException keeps the
		// previous o.catSettings whole.
		if (p.contains("catSettings")) {
			HashMap<String, HashMap<String, String>> catSettings = new HashMap<String, HashMap<String, String>>();
			try {
				JSONObject j = new JSONObject(p.getString("catSettings", "{}"));
				for (Iterator<String> it = j.keys(); it.hasNext(); ) {
					String catName = it.next();
					catSettings.put(catName, jsonToMap(j.getJSONObject(catName).toString()));
				}
				o.catSettings = catSettings;
			} catch (JSONException e) {}
		}

		// readCategory hands back the current category when the key is absent or malformed.
		o.selectedMainCategory = readCategory(p, "selectedMainCategory", o.selectedMainCategory);
		o.selectedCategory = readCategory(p, "selectedCategory", o.selectedCategory);
		o.cProSelectedMainCategory = readCategory(p, "cProSelectedMainCategory", o.cProSelectedMainCategory);
		o.cProSelectedCategory = readCategory(p, "cProSelectedCategory", o.cProSelectedCategory);
		// Lists are cleared and refilled in place, so other holders of these list objects see the
		// stored entries.
		Globals.recentCategories.clear();
		Globals.recentCategories.addAll(jsonToCategories(p.getString("recentCategories", "[]")));
		Globals.recentMainCategories.clear();
		Globals.recentMainCategories.addAll(jsonToCategories(p.getString("recentMainCategories", "[]")));
		// callers compare this field with the literal "" by identity
		String filteringInPersonals = p.getString("FILTERING_IN_PERSONALS", "");
		Globals.FILTERING_IN_PERSONALS = filteringInPersonals.length() == 0 ? "" : filteringInPersonals;
		Globals.personalsDisclaimerAccepted = p.getBoolean("personalsDisclaimerAccepted", false);

		// cities and location
		Globals.selectedCityList.clear();
		Globals.recentCityList.clear();
		// One try covers both arrays: a bad entry in selectedCityList ends the block before
		// recentCityList is read, leaving the recent map empty, and a recent entry without "key"
		// stops the rest of the recent list.
		try {
			JSONArray a = new JSONArray(p.getString("selectedCityList", "[]"));
			for (int i = 0; i < a.length(); i++) Globals.selectedCityList.add(jsonToCity(a.getJSONObject(i)));
			a = new JSONArray(p.getString("recentCityList", "[]"));
			for (int i = 0; i < a.length(); i++) {
				JSONObject j = a.getJSONObject(i);
				// Each recent city was stored with its map key added into the city object, which
				// is taken back out here as the map key.
				Globals.recentCityList.put(j.getString("key"), jsonToCity(j));
			}
		} catch (JSONException e) {}

		// Cleared first, so an absent key or a malformed stored object leaves searchLocation null
		// rather than keeping an earlier value.
		Globals.searchLocation = null;
		if (p.contains("searchLocation")) {
			try {
				JSONObject j = new JSONObject(p.getString("searchLocation", "{}"));
				Globals.searchLocation = new SearchLocation(j.getDouble("latitude"), j.getDouble("longitude"), j.getString("city_name"));
			} catch (JSONException e) {}
		}
		// Fills the device coordinates, deviceLocationStatus and inCA, which readLastMapLocation
		// uses for its default area.
		readDeviceLocationInformation(context);

		// results screens
		try {
			// Stored by enum name; a name matching no ViewType constant throws
			// IllegalArgumentException and the current view type stays.
			Globals.VIEW_TYPE = Globals.ViewType.valueOf(p.getString("VIEW_TYPE", Globals.VIEW_TYPE.name()));
		} catch (IllegalArgumentException e) {}
		Globals.numberOfSearches = p.getInt("numberOfSearches", 0);
		Globals.settingsInformationShown = p.getInt("settingsInformationShown", 0);
		// Seconds summed by saveUsageTime, kept as a long.
		Globals.currentUsageInSec = p.getLong("currentUsageInSec", 0L);

		// paid state, remote settings
		Globals.PAID_VERSION = p.getBoolean("PAID_VERSION", false);
		Globals.adParameters = p.getString("adParameters", "");
		Globals.ampExternalPercentage = p.getInt("ampExternalPercentage", Globals.ampExternalPercentage);
		Globals.userAgent = p.getString("userAgent", "");
		Globals.ampSignature = p.getString("ampSignature", "");
		Globals.A1 = p.getString("A1", "");
		Globals.A2 = p.getString("A2", "");
		Globals.dateeBridgeSettings = p.getString("dateeBridgeSettings", "");
		Globals.otherAppsRedirectSettings = p.getString("otherAppsRedirectSettings", "");
		Globals.cpCreditSettings = p.getString("cpCreditSettings", "");
		Globals.PTRN.clear();
		Globals.PTRN.putAll(jsonToMap(p.getString("PTRN", "{}")));
		Globals.cProMarketTriggerPercent = p.getInt("cProMarketTriggerPercent", Globals.cProMarketTriggerPercent);
		// Each of these opens the preferences again and sets only its own fields, the same as when
		// called alone.
		readLastSyncTime(context);
		readRatingParameters(context);
		readRedirectToOthersParameters(context);
		readOtherAppsDownloadInfo(context);

		// cPro account, searches, favourites
		readCProSessionInformation(p);
		Globals.cProSearches.clear();
		try {
			// Each object comes from saveCProSearches; a missing field takes its opt* default
			// (lastMatch becomes "n/a"), and a malformed array stops the loop, keeping the
			// searches already added.
			JSONArray a = new JSONArray(p.getString("cProSearches", "[]"));
			for (int i = 0; i < a.length(); i++) {
				JSONObject j = a.getJSONObject(i);
				SavedSearch_cPro s = new SavedSearch_cPro();
				s.searchParametersString = j.optString("searchParametersString", "");
				s.name = j.optString("name", "");
				s.matches = j.optInt("matches", 0);
				s.lastMatch = j.optString("lastMatch", "n/a");
				s.saved = j.optLong("saved", 0);
				s.lastMatchTimestamp = j.optLong("lastMatchTimestamp", 0);
				s.lastChecked = j.optLong("lastChecked", 0);
				s.sentNotifications = j.optInt("sentNotifications", 0);
				s.isNotifier = j.optBoolean("isNotifier", false);
				Globals.cProSearches.add(s);
			}
		} catch (JSONException e) {}
		// Locks are taken in the same order as saveCProActiveFavorites, actions first, so these
		// two methods cannot deadlock each other, and both maps are replaced while any thread
		// waiting on either lock is held off.
		synchronized (Globals.actionsCProFavorites) {
			synchronized (Globals.cProFavorites) {
				Globals.cProFavorites.clear();
				Globals.cProFavorites.putAll(jsonToMap(p.getString("cProFavorites", "{}")));
				Globals.actionsCProFavorites.clear();
				Globals.actionsCProFavorites.putAll(jsonToMap(p.getString("actionsCProFavorites", "{}")));
			}
		}

		// craigslist favourites, hidden and seen listings
		Globals.favAdList.clear();
		// Favourites are full Ad objects in adToJson form; a malformed entry ends the loop,
		// keeping the ads added before it.
		try {
			JSONArray a = new JSONArray(p.getString("favAdList", "[]"));
			for (int i = 0; i < a.length(); i++) Globals.favAdList.add(jsonToAd(a.getJSONObject(i)));
		} catch (JSONException e) {}
		Globals.hiddenAdsList.clear();
		// Hidden and seen listings are stored as JSON arrays of keys only; the maps use "1" as a
		// placeholder value, so they work as sets looked up by listing key.
		for (String key : jsonToList(p.getString("hiddenAdsList", "[]"))) Globals.hiddenAdsList.put(key, "1");
		Globals.adsSeenList.clear();
		for (String key : jsonToList(p.getString("adsSeenList", "[]"))) Globals.adsSeenList.put(key, "1");

		// posting accounts and the rest
		Globals.accounts.clear();
		try {
			// Each account is an email and password pair; a missing field becomes "".
			JSONArray a = new JSONArray(p.getString("accounts", "[]"));
			for (int i = 0; i < a.length(); i++) {
				JSONObject j = a.getJSONObject(i);
				Globals.accounts.add(new UserAccount(j.optString("email", ""), j.optString("password", "")));
			}
		} catch (JSONException e) {}
		readPostingAccountId(context);
		readCpAccountInfo(context);
		readCommenterName(context);
		readEmailTemplates(context);
		Globals.savedBackpageEmailAddress = p.getString("savedBackpageEmailAddress", "");
		readNotificationSettings(context);

		// Set only after every field above is filled, so a caller that sees it true through
		// validateSettingGlobalsParametersInitialization finds the settings complete.
		Globals.finishedReadingSettings = true;
	}

	/**
	 * Loads the persisted Globals when they have not been read in this process yet (a screen or
	 * the notifier service started without the splash screen).
	 */
	public static synchronized void validateSettingGlobalsParametersInitialization(Context context) {
		// Both methods are static synchronized on the class, so when two threads arrive together
		// the second waits for the first read to end, then sees the flag set and reads nothing
		// again.
		if (!Globals.finishedReadingSettings) readAllSettings(context);
	}

	//==============================================
	// filtering, options, categories
	//==============================================

	public static void cacheFiltering(Context context) {
		// One JSON object from main category code to its filtering line, read back through
		// jsonToMap.
		edit(context).putString("FILTERING", mapToJson(Globals.FILTERING)).commit();
	}

	public static void saveGeneralSettings(Context context) {
		Options o = Globals.options;
		// Pairs with the four option reads in readAllSettings; a key written here replaces the
		// Options default on the next start.
		edit(context).putBoolean("EXCLUDE_NEARBY", o.EXCLUDE_NEARBY)
				.putInt("SORTBY", o.SORTBY)
				.putBoolean("LISTINGS_WITH_PHOTOS", o.LISTINGS_WITH_PHOTOS)
				.putBoolean("SEARCH_TITLES_ONLY", o.SEARCH_TITLES_ONLY)
				.commit();
	}

	public static void saveCategorySettings(Context context, Options options) {
		// Each category's string map becomes a nested JSON object; a JSONException stops the loop,
		// and the categories added so far are still committed.
		JSONObject j = new JSONObject();
		try {
			for (String catName : options.catSettings.keySet())
				j.put(catName, new JSONObject(mapToJson(options.catSettings.get(catName))));
		} catch (JSONException e) {}
		edit(context).putString("catSettings", j.toString()).commit();
	}

	public static void saveSelectedAndRecentCategories(Context context) {
		Options o = Globals.options;
		// FILTERING_IN_PERSONALS and the disclaimer flag are stored together with the categories,
		// so they are persisted only when this method runs.
		edit(context).putString("selectedMainCategory", categoryToJson(o.selectedMainCategory).toString())
				.putString("selectedCategory", categoryToJson(o.selectedCategory).toString())
				.putString("cProSelectedMainCategory", categoryToJson(o.cProSelectedMainCategory).toString())
				.putString("cProSelectedCategory", categoryToJson(o.cProSelectedCategory).toString())
				.putString("recentCategories", categoriesToJson(Globals.recentCategories))
				.putString("recentMainCategories", categoriesToJson(Globals.recentMainCategories))
				.putString("FILTERING_IN_PERSONALS", Globals.FILTERING_IN_PERSONALS)
				.putBoolean("personalsDisclaimerAccepted", Globals.personalsDisclaimerAccepted)
				.commit();
	}

	public static void saveCategorySelectorState(Context context, String categorySelectorState) {
		// Kept as given; readCategorySelectorState returns "" until the first save.
		edit(context).putString("categorySelectorState", categorySelectorState).commit();
	}

	public static String readCategorySelectorState(Context context) {
		return prefs(context).getString("categorySelectorState", "");
	}

	//==============================================
	// cities and locations
	//==============================================

	public static void saveSelectedAndRecentCities(Context context) {
		// Selected cities form a plain array; recent cities keep their map key inside each city
		// object as "key", which readAllSettings needs to rebuild the map.
		JSONArray selected = new JSONArray();
		for (City c : Globals.selectedCityList) selected.put(cityToJson(c));
		JSONArray recent = new JSONArray();
		try {
			for (Map.Entry<String, City> e : Globals.recentCityList.entrySet()) recent.put(cityToJson(e.getValue()).put("key", e.getKey()));
		} catch (JSONException e) {}
		edit(context).putString("selectedCityList", selected.toString())
				.putString("recentCityList", recent.toString())
				.commit();
	}

	public static void saveSearchLocation(Context context) {
		// A null searchLocation removes the key, so the next readAllSettings also leaves it null.
		if (Globals.searchLocation == null) {
			edit(context).remove("searchLocation").commit();
			return;
		}
		JSONObject j = new JSONObject();
		try {
			j.put("latitude", Globals.searchLocation.latitude);
			j.put("longitude", Globals.searchLocation.longitude);
			j.put("city_name", Globals.searchLocation.city_name);
		} catch (JSONException e) {}
		edit(context).putString("searchLocation", j.toString()).commit();
	}

	public static void saveDeviceLocationInformation(Context context) {
		// Coordinates are written as text with String.valueOf and parsed back by
		// readDeviceLocationInformation; status and inCA are ints.
		edit(context).putString("deviceLatitude", String.valueOf(Globals.deviceLatitude))
				.putString("deviceLongitude", String.valueOf(Globals.deviceLongitude))
				.putInt("deviceLocationStatus", Globals.deviceLocationStatus)
				.putInt("inCA", Globals.inCA)
				.commit();
	}

	/** Leaves the fields as they are when nothing was saved yet. */
	public static void readDeviceLocationInformation(Context context) {
		SharedPreferences p = prefs(context);
		// deviceLocationStatus stands for the whole group, since saveDeviceLocationInformation
		// writes all four keys in one commit.
		if (!p.contains("deviceLocationStatus")) return;
		// The current value is passed as the fallback together with the range, -90 to 90 for
		// latitude and -180 to 180 for longitude.
		Globals.deviceLatitude = Globals.parseBoundedDouble(p.getString("deviceLatitude", ""), Globals.deviceLatitude, -90, 90);
		Globals.deviceLongitude = Globals.parseBoundedDouble(p.getString("deviceLongitude", ""), Globals.deviceLongitude, -180, 180);
		Globals.deviceLocationStatus = p.getInt("deviceLocationStatus", Globals.deviceLocationStatus);
		Globals.inCA = p.getInt("inCA", Globals.inCA);
	}

	public static void saveLastMapLocation(Context context, LatLngBounds bounds) {
		// Stored as "swLat,swLon,neLat,neLon", e.g. "37.7,-122.5,37.8,-122.3".
		edit(context).putString("lastMapLocation", bounds.southwest.latitude + "," + bounds.southwest.longitude + ","
				+ bounds.northeast.latitude + "," + bounds.northeast.longitude).commit();
	}

	/**
	 * Never null: before the first save it is the area around the device, or around San Francisco
	 * when the device position is unknown.
	 */
	public static LatLngBounds readLastMapLocation(Context context) {
		// Before any save the text is "", whose split gives one element, so the count check sends
		// it to the default area; a part that is not a number throws NumberFormatException and
		// also falls through to it.
		String[] b = prefs(context).getString("lastMapLocation", "").split(",");
		if (b.length == 4) {
			try {
				return new LatLngBounds(new LatLng(Double.parseDouble(b[0]), Double.parseDouble(b[1])),
						new LatLng(Double.parseDouble(b[2]), Double.parseDouble(b[3])));
			} catch (NumberFormatException e) {}
		}
		double lat = 37.7749, lon = -122.4194;
		// Status 1 centres the box on the device coordinates; any other status keeps the fixed
		// coordinates above.
		if (Globals.deviceLocationStatus == 1) {
			lat = Globals.deviceLatitude;
			lon = Globals.deviceLongitude;
		}
		// A box 0.1 degree each way around the centre: for 37.7749, -122.4194 it spans latitudes
		// 37.6749 to 37.8749 and longitudes -122.5194 to -122.3194.
		return new LatLngBounds(new LatLng(lat - 0.1, lon - 0.1), new LatLng(lat + 0.1, lon + 0.1));
	}

	/**
	 * 1 when the point lies in California, else 0. The state is taken as a polygon: the 42nd
	 * parallel, the 120th meridian down to Lake Tahoe, the line to the Colorado River, the river,
	 * the Mexican border, and a western edge out at sea.
	 */
	public static int isInCa(double lat, double lon) {
		// Vertices in order as latitude, longitude pairs; the last one joins back to the first
		// through the j index below.
		double[][] ca = {
				{42.0, -125.0}, {42.0, -120.0}, {39.0, -120.0}, {35.0, -114.63}, {34.28, -114.14},
				{33.43, -114.72}, {32.72, -114.72}, {32.53, -117.12}, {32.53, -118.0}, {34.0, -121.0},
				{40.0, -125.0}};
		boolean inside = false;
		// Crossing-number test: j trails i by one vertex, so each pass checks the edge from ca[j]
		// to ca[i], and inside flips for every edge crossed east of the point at its latitude; an
		// odd number of crossings means inside.
		for (int i = 0, j = ca.length - 1; i < ca.length; j = i++) {
			// The latitude test holds only when one end of the edge is above the point and the
			// other is not, so the division never meets equal latitudes. For 37.77, -122.42 the
			// edge (39, -120) to (35, -114.63) crosses at -118.35, east of the point, so inside
			// flips to true; the edge (40, -125) to (34, -121) crosses at -123.51, west of it, so
			// no flip; no other edge spans 37.77, giving 1.
			if ((ca[i][0] > lat) != (ca[j][0] > lat)
					&& lon < (ca[j][1] - ca[i][1]) * (lat - ca[i][0]) / (ca[j][0] - ca[i][0]) + ca[i][1])
				inside = !inside;
		}
		return inside ? 1 : 0;
	}

	//==============================================
	// results screens and usage
	//==============================================

	public static void saveResultsViewType(Context context) {
		// Stored by enum name, the form readAllSettings passes to ViewType.valueOf.
		edit(context).putString("VIEW_TYPE", Globals.VIEW_TYPE.name()).commit();
	}

	public static void saveSearchCounter(Context context) {
		edit(context).putInt("numberOfSearches", Globals.numberOfSearches).commit();
	}

	public static void saveSettingsInformationFlag(Context context) {
		edit(context).putInt("settingsInformationShown", Globals.settingsInformationShown).commit();
	}

	/** Adds the time between the two instants (ms) to the usage counter, in seconds. */
	public static void saveUsageTime(Context context, long startMilliSec, long endMilliSec) {
		// Integer division truncates each interval: 2999 ms adds 2 s and anything under 1000 ms
		// adds nothing; an end before the start lowers the total.
		Globals.currentUsageInSec += (endMilliSec - startMilliSec) / 1000;
		edit(context).putLong("currentUsageInSec", Globals.currentUsageInSec).commit();
	}

	/** Key of a craigslist listing: the last segment of its URL without ".html". */
	private static String listingKey(String idOrUrl, boolean isId) {
		// With isId true the text already is the key.
		if (isId) return idOrUrl;
		// e.g. "sfbay/apa/7654321.html" gives "7654321"; text with no slash is taken whole, less
		// any ".html".
		String[] cc = idOrUrl.split("/");
		return cc[cc.length - 1].replace(".html", "");
	}

	public static void saveHiddenAds(String idOrUrl, Context context, boolean remove, boolean isId) {
		String key = listingKey(idOrUrl, isId);
		// The whole key set is rewritten after the map changes, so the stored array matches the
		// map after each call; removing an absent key rewrites the same array.
		if (remove) Globals.hiddenAdsList.remove(key);
		else Globals.hiddenAdsList.put(key, "1");
		edit(context).putString("hiddenAdsList", new JSONArray(Globals.hiddenAdsList.keySet()).toString()).commit();
	}

	public static void saveAlreadySeenAds(String idOrUrl, Context context, boolean isId) {
		// This method only adds keys; each call rewrites the whole stored array.
		Globals.adsSeenList.put(listingKey(idOrUrl, isId), "1");
		edit(context).putString("adsSeenList", new JSONArray(Globals.adsSeenList.keySet()).toString()).commit();
	}

	public static void saveFavorites(Context context) {
		JSONArray a = new JSONArray();
		// Rewrites the whole list in Globals.favAdList order, the order readAllSettings restores.
		for (Ad ad : Globals.favAdList) a.put(adToJson(ad));
		edit(context).putString("favAdList", a.toString()).commit();
	}

	public static void saveBookmarkedQueries(Context context, String bookmarkedQueries) {
		// Kept as given; readBookmarkedQueries returns "" before any save.
		edit(context).putString("bookmarkedQueries", bookmarkedQueries).commit();
	}

	public static String readBookmarkedQueries(Context context) {
		return prefs(context).getString("bookmarkedQueries", "");
	}

	//==============================================
	// rating, upgrade, other apps
	//==============================================

	/**
	 * The old main screen and listing screen keep the rating state in MainScreen's statics, the
	 * others in Globals: the caller's set is saved, and a read fills both.
	 */
	public static void saveRatingParameters(Context context) {
		boolean oldFlow = context instanceof MainScreen || context instanceof AdDisplay;
		edit(context).putInt("startCount", oldFlow ? MainScreen.startCount : Globals.startCount)
				.putLong("lastMilliSecond", oldFlow ? MainScreen.lastMilliSecond : Globals.lastMilliSecond)
				.putLong("lastRatingTime", oldFlow ? MainScreen.lastRatingTime : Globals.lastRatingTime)
				.putInt("lastRatingType", oldFlow ? MainScreen.lastRatingType : Globals.lastRatingType)
				.commit();
	}

	public static void readRatingParameters(Context context) {
		SharedPreferences p = prefs(context);
		// Chained assignment gives both copies the same stored value, whichever set was saved
		// last.
		MainScreen.startCount = Globals.startCount = p.getInt("startCount", 0);
		MainScreen.lastMilliSecond = Globals.lastMilliSecond = p.getLong("lastMilliSecond", 0L);
		MainScreen.lastRatingTime = Globals.lastRatingTime = p.getLong("lastRatingTime", 0L);
		MainScreen.lastRatingType = Globals.lastRatingType = p.getInt("lastRatingType", 0);
	}

	public static void saveProUpgradeStatus(Context context) {
		edit(context).putBoolean("PAID_VERSION", Globals.PAID_VERSION).commit();
	}

	public static void saveUpgradeRequestInfo(Context context, long milliSec) {
		edit(context).putLong("upgradeRequestMilliSec", milliSec).commit();
	}

	public static long readUpgradeRequestInfo(Context context) {
		return prefs(context).getLong("upgradeRequestMilliSec", 0L);
	}

	public static void saveOtherAppsDialogTimestamp(Context context, long milliSec) {
		edit(context).putLong("otherAppsDialogMilliSec", milliSec).commit();
	}

	public static long readOtherAppsDialogTimestamp(Context context) {
		return prefs(context).getLong("otherAppsDialogMilliSec", 0L);
	}

	/** Keeps "<totalApps>##<id>~~<id>...", adding appId once. */
	public static void saveOtherAppsDownloadInfo(Context context, int totalApps, String appId) {
		// With "5##a~~b", totalApps 6 and appId "c", ids is "a~~b", c is not among them, and the
		// result is "6##a~~b~~c"; a later call with "b" keeps the list as it is. Before any save
		// the text is "", so ids starts empty and the first id stands alone, e.g. "6##c".
		String[] subs = Globals.downloadedOtherAppsInfo.split("##");
		String ids = (subs.length > 1) ? subs[1] : "";
		boolean known = false;
		for (String id : ids.split("~~")) if (id.equals(appId)) known = true;
		if (!known) ids = ids.length() > 0 ? ids + "~~" + appId : appId;
		// totalApps replaces the stored count on every call; only the id list accumulates.
		Globals.downloadedOtherAppsInfo = totalApps + "##" + ids;
		edit(context).putString("downloadedOtherAppsInfo", Globals.downloadedOtherAppsInfo).commit();
	}

	public static void readOtherAppsDownloadInfo(Context context) {
		// Holds "" until saveOtherAppsDownloadInfo first runs.
		Globals.downloadedOtherAppsInfo = prefs(context).getString("downloadedOtherAppsInfo", "");
	}

	public static void saveRedirectToOthersParameters(Context context) {
		// Two counters with their timestamps, read back by readRedirectToOthersParameters with 0
		// as default.
		edit(context).putInt("otherAppsRedirect_counterPPP", Globals.otherAppsRedirect_counterPPP)
				.putInt("otherAppsRedirect_counterSSS", Globals.otherAppsRedirect_counterSSS)
				.putLong("otherAppsRedirect_counterTimestampPPP", Globals.otherAppsRedirect_counterTimestampPPP)
				.putLong("otherAppsRedirect_counterTimestampSSS", Globals.otherAppsRedirect_counterTimestampSSS)
				.commit();
	}

	public static void readRedirectToOthersParameters(Context context) {
		SharedPreferences p = prefs(context);
		Globals.otherAppsRedirect_counterPPP = p.getInt("otherAppsRedirect_counterPPP", 0);
		Globals.otherAppsRedirect_counterSSS = p.getInt("otherAppsRedirect_counterSSS", 0);
		Globals.otherAppsRedirect_counterTimestampPPP = p.getLong("otherAppsRedirect_counterTimestampPPP", 0L);
		Globals.otherAppsRedirect_counterTimestampSSS = p.getLong("otherAppsRedirect_counterTimestampSSS", 0L);
	}

	//==============================================
	// remote settings
	//==============================================

	/** The ad line and the other remote strings read in the same sync. */
	public static void saveAdParameters(Context context) {
		// Every string is written even when empty, matching reads in readAllSettings that default
		// to "".
		edit(context).putString("adParameters", Globals.adParameters)
				.putInt("ampExternalPercentage", Globals.ampExternalPercentage)
				.putString("userAgent", Globals.userAgent)
				.putString("ampSignature", Globals.ampSignature)
				.putString("A1", Globals.A1)
				.putString("A2", Globals.A2)
				.putString("dateeBridgeSettings", Globals.dateeBridgeSettings)
				.putString("otherAppsRedirectSettings", Globals.otherAppsRedirectSettings)
				.putString("cpCreditSettings", Globals.cpCreditSettings)
				.commit();
	}

	public static void savePatterns(Context context) {
		// PTRN is kept as one JSON object of its string entries and restored through jsonToMap.
		edit(context).putString("PTRN", mapToJson(Globals.PTRN)).commit();
	}

	public static void saveCProMarketTrigger(Context context) {
		edit(context).putInt("cProMarketTriggerPercent", Globals.cProMarketTriggerPercent).commit();
	}

	public static void saveLastSyncTime(Context context) {
		// Seconds as an int, read back by readLastSyncTime with 0 as default.
		edit(context).putInt("lastSyncWithEscargotSecs", Globals.lastSyncWithEscargotSecs).commit();
	}

	public static void readLastSyncTime(Context context) {
		Globals.lastSyncWithEscargotSecs = prefs(context).getInt("lastSyncWithEscargotSecs", 0);
	}

	//==============================================
	// cPro account, searches, favourites
	//==============================================

	public static void saveCProSessionInformation(Context context) {
		talmelia.pro.library.account.CProAccount a = Globals.cProAccount;
		JSONObject j = new JSONObject();
		try {
			// Field names here must match readCProSessionInformation's reads; a field written
			// under another name is lost on the next load.
			j.put("user_id", a.user_id).put("username", a.username).put("password", a.password)
					.put("email", a.email).put("full_name", a.full_name).put("session_id", a.session_id)
					.put("session_id_timestamp", a.session_id_timestamp).put("city_state", a.city_state)
					.put("email_validated", a.email_validated).put("key", a.key).put("has_photo", a.has_photo);
		} catch (JSONException e) {}
		edit(context).putString("cProAccount", j.toString()).commit();
	}

	private static void readCProSessionInformation(SharedPreferences p) {
		// With no stored account the current Globals.cProAccount stays as it is; otherwise every
		// field is overwritten, missing ones with "" or 0.
		if (!p.contains("cProAccount")) return;
		talmelia.pro.library.account.CProAccount a = Globals.cProAccount;
		try {
			JSONObject j = new JSONObject(p.getString("cProAccount", "{}"));
			// Fields are set on the existing object rather than a new one, so code already holding
			// Globals.cProAccount sees the loaded values.
			a.user_id = j.optString("user_id", "");
			a.username = j.optString("username", "");
			a.password = j.optString("password", "");
			a.email = j.optString("email", "");
			a.full_name = j.optString("full_name", "");
			a.session_id = j.optString("session_id", "");
			a.session_id_timestamp = j.optLong("session_id_timestamp", 0L);
			a.city_state = j.optString("city_state", "");
			a.email_validated = j.optInt("email_validated", 0);
			a.key = j.optString("key", "");
			a.has_photo = j.optInt("has_photo", 0);
		} catch (JSONException e) {}
	}

	public static void saveCProSearches(Context context) {
		JSONArray a = new JSONArray();
		try {
			for (SavedSearch_cPro s : Globals.cProSearches) {
				// Names must match the opt* reads in readAllSettings; a field written here but not
				// read there is lost on restart.
				a.put(new JSONObject().put("searchParametersString", s.searchParametersString).put("name", s.name)
						.put("matches", s.matches).put("lastMatch", s.lastMatch).put("saved", s.saved)
						.put("lastMatchTimestamp", s.lastMatchTimestamp).put("lastChecked", s.lastChecked)
						.put("sentNotifications", s.sentNotifications).put("isNotifier", s.isNotifier));
			}
		} catch (JSONException e) {}
		edit(context).putString("cProSearches", a.toString()).commit();
	}

	public static void saveCProActiveFavorites(Context context) {
		String favorites, actions;
		// same lock order as the favourites screen
		synchronized (Globals.actionsCProFavorites) {
			synchronized (Globals.cProFavorites) {
				// Both maps are turned into JSON while both locks are held, giving a matching
				// pair; the disk write happens after the locks are released, so commit does not
				// hold up other users of the maps.
				favorites = mapToJson(Globals.cProFavorites);
				actions = mapToJson(Globals.actionsCProFavorites);
			}
		}
		edit(context).putString("cProFavorites", favorites).putString("actionsCProFavorites", actions).commit();
	}

	//==============================================
	// craigslist accounts, credits, comments, templates, notifications
	//==============================================

	public static void saveAccounts(Context context) {
		JSONArray a = new JSONArray();
		try {
			// Each account becomes an object with email and password, the shape readAllSettings
			// turns back into UserAccount objects.
			for (UserAccount u : Globals.accounts) a.put(new JSONObject().put("email", u.email).put("password", u.password));
		} catch (JSONException e) {}
		edit(context).putString("accounts", a.toString()).commit();
	}

	public static void savePostingAccountId(Context context) {
		// An int, read back by readPostingAccountId with 0 as default.
		edit(context).putInt("selectedAccount", Globals.selectedAccount).commit();
	}

	public static void readPostingAccountId(Context context) {
		Globals.selectedAccount = prefs(context).getInt("selectedAccount", 0);
	}

	public static void saveCpAccountInfo(Context context) {
		edit(context).putString("cpAccountId", Globals.cpAccountId)
				.putBoolean("doNotShowPostingConvenienceFeeWarning", Globals.doNotShowPostingConvenienceFeeWarning)
				.commit();
	}

	public static void readCpAccountInfo(Context context) {
		SharedPreferences p = prefs(context);
		Globals.cpAccountId = p.getString("cpAccountId", "");
		Globals.doNotShowPostingConvenienceFeeWarning = p.getBoolean("doNotShowPostingConvenienceFeeWarning", false);
	}

	public static void saveCommenterName(Context context) {
		edit(context).putString("commenterName", Globals.commenterName).commit();
	}

	public static void readCommenterName(Context context) {
		Globals.commenterName = prefs(context).getString("commenterName", "");
	}

	public static void saveEmailTemplates(Context context) {
		String templates;
		// The list is turned into JSON under its lock, then written outside it, so commit does not
		// hold the lock.
		synchronized (Globals.storedEmailTemplates) {
			templates = new JSONArray(Globals.storedEmailTemplates).toString();
		}
		edit(context).putString("storedEmailTemplates", templates).commit();
	}

	public static void readEmailTemplates(Context context) {
		// Parsed before taking the lock; the swap inside it means a reader holding the lock sees
		// the old or the new templates, not a mix.
		ArrayList<String> templates = jsonToList(prefs(context).getString("storedEmailTemplates", "[]"));
		synchronized (Globals.storedEmailTemplates) {
			Globals.storedEmailTemplates.clear();
			Globals.storedEmailTemplates.addAll(templates);
		}
	}

	public static void saveBackpageEmailAddress(Context context) {
		edit(context).putString("savedBackpageEmailAddress", Globals.savedBackpageEmailAddress).commit();
	}

	public static void saveNotificationSettings(Context context) {
		// Pairs key by key with readNotificationSettings, whose defaults are the current Globals
		// values, so these fields keep their initial values until this first runs.
		edit(context).putBoolean("NOTIFICATION_VIBRATE", Globals.NOTIFICATION_VIBRATE)
				.putBoolean("NOTIFICATION_LED", Globals.NOTIFICATION_LED)
				.putBoolean("NOTIFICATION_SOUND", Globals.NOTIFICATION_SOUND)
				.putBoolean("NOTIFICATION_DO_NOT_DISTURB", Globals.NOTIFICATION_DO_NOT_DISTURB)
				.putString("NOTIFICATION_SOUNDFILE", Globals.NOTIFICATION_SOUNDFILE)
				.putString("NOTIFICATION_SILENCE_TIMES", Globals.NOTIFICATION_SILENCE_TIMES)
				.commit();
	}

	public static void readNotificationSettings(Context context) {
		SharedPreferences p = prefs(context);
		Globals.NOTIFICATION_VIBRATE = p.getBoolean("NOTIFICATION_VIBRATE", Globals.NOTIFICATION_VIBRATE);
		Globals.NOTIFICATION_LED = p.getBoolean("NOTIFICATION_LED", Globals.NOTIFICATION_LED);
		Globals.NOTIFICATION_SOUND = p.getBoolean("NOTIFICATION_SOUND", Globals.NOTIFICATION_SOUND);
		Globals.NOTIFICATION_DO_NOT_DISTURB = p.getBoolean("NOTIFICATION_DO_NOT_DISTURB", Globals.NOTIFICATION_DO_NOT_DISTURB);
		Globals.NOTIFICATION_SOUNDFILE = p.getString("NOTIFICATION_SOUNDFILE", Globals.NOTIFICATION_SOUNDFILE);
		Globals.NOTIFICATION_SILENCE_TIMES = p.getString("NOTIFICATION_SILENCE_TIMES", Globals.NOTIFICATION_SILENCE_TIMES);
	}

	//==============================================
	// old saved searches and notifiers
	//==============================================

	public static void saveAgents(Context context, ArrayList<SavedSearch> searches) {
		// Old notifiers and saved searches share savedSearchesToJson and differ only in the key,
		// "agents" or "savedSearches".
		edit(context).putString("agents", savedSearchesToJson(searches)).commit();
	}

	/** Fills the list passed in with the stored notifiers. */
	public static void readAgents(Context context, ArrayList<SavedSearch> searches) {
		// jsonToSavedSearches clears the list first, so with nothing stored the caller gets an
		// empty list.
		jsonToSavedSearches(prefs(context).getString("agents", "[]"), searches);
	}

	public static void saveSavedSearches(Context context, ArrayList<SavedSearch> searches) {
		edit(context).putString("savedSearches", savedSearchesToJson(searches)).commit();
	}

	/** Fills the list passed in with the stored saved searches. */
	public static void readSavedSearches(Context context, ArrayList<SavedSearch> searches) {
		jsonToSavedSearches(prefs(context).getString("savedSearches", "[]"), searches);
	}

	private static String idsKey(ListType type, int iSearch, int iCity) {
		// e.g. ss_seen, search 3, city 0 gives "ids_ss_seen_3_0"; each type, search and city
		// combination has its own key.
		return "ids_" + type.name() + "_" + iSearch + "_" + iCity;
	}

	public static void saveSearchResultsIds(Context context, ListType type, int iSearch, int iCity, ArrayList<String> ids) {
		// Ids are joined with "::": ["a", "b"] is stored as "a::b", and an empty list as "", the
		// same as a slot never saved.
		StringBuilder s = new StringBuilder();
		for (String id : ids) {
			if (s.length() > 0) s.append("::");
			s.append(id);
		}
		edit(context).putString(idsKey(type, iSearch, iCity), s.toString()).commit();
	}

	/** The ids joined by "::", or "" when none. */
	public static String readSearchResultsIds(Context context, ListType type, int iSearch, int iCity) {
		return prefs(context).getString(idsKey(type, iSearch, iCity), "");
	}

	public static void moveSearchResultsIds(Context context, ListType type, int from, int to, int iCity) {
		// Reads the source slot, then in one commit writes it under the destination index and
		// removes the source key; an unsaved source writes "" to the destination.
		String ids = readSearchResultsIds(context, type, from, iCity);
		edit(context).putString(idsKey(type, to, iCity), ids).remove(idsKey(type, from, iCity)).commit();
	}

	//==============================================
	// search filter catalogue
	//==============================================

	/*
	 * One record per line, "title---parameters". Parameters are "&field=value,label" components;
	 * an empty value makes a text input, and a title or marker chooses the block:
	 * "zip::today" (zip distance and posted today, DDD and ZZZ stand for distance and zip),
	 * "sort", "checkboxes" (on/off buttons), "bedrooms"/"bathrooms" (sliders), otherwise a
	 * selector of the labelled values of one field. ":general:" places the owner/dealer row and
	 * the additional parameters button; records from ":extra:" on are the additional parameters.
	 */
	private static final String[] CL_COMMON = {
			"zip::today---&search_distance=DDD&postal=ZZZ::&postedToday=1",
			"sort---&sort=date,newest&sort=priceasc,price low to high&sort=pricedsc,price high to low&sort=rel,relevant",
			"checkboxes---&hasPic=1,has image&srchType=T,search titles only&bundleDuplicates=1,bundle duplicates"};
	/**
	 * The same three records as CL_COMMON, with the cPro field names and sort codes 0 to 3.
	 */
	private static final String[] CPRO_COMMON = {
			"zip::today---&d=DDD&z=ZZZ::&td=1",
			"sort---&o=0,newest&o=1,price low to high&o=2,price high to low&o=3,closest",
			"checkboxes---&ph=1,has image&to=1,search titles only"};

	/**
	 * A null or empty main category counts as "sss", and case is ignored. The cPro path adds a
	 * short block for sss, hhh or ppp and ends with ":general:"; the other path puts ":general:"
	 * before any ":extra:" records, and main categories other than sss, hhh, jjj, ggg and ppp get
	 * only ":general:" after the common records.
	 */
	public static String getSearchParameters(String catCode, String mainCat, boolean cPro) {
		ArrayList<String> r = new ArrayList<String>();
		for (String s : cPro ? CPRO_COMMON : CL_COMMON) r.add(s);
		String main = (mainCat == null || mainCat.isEmpty()) ? "sss" : mainCat.toLowerCase();
		if (cPro) {
			if (main.equals("sss")) {
				r.add("price---&f=&t=");
			} else if (main.equals("hhh")) {
				r.add("price---&f=&t=");
				r.add("bedrooms---&b=0");
				r.add("checkboxes---&cat=1,cats ok&dog=1,dogs ok");
			} else if (main.equals("ppp")) {
				r.add("age---&f=&t=");
			}
			r.add(":general:");
		} else if (main.equals("sss")) {
			r.add("price---&min_price=&max_price=");
			r.add(":general:");
			r.add(":extra:");
			r.add("make and model---&auto_make_model=");
			if (catCode != null && catCode.startsWith("ct")) {
				r.add("model year---&min_auto_year=&max_auto_year=");
				r.add("odometer---&min_auto_miles=&max_auto_miles=");
			}
			r.add("condition---&condition=10,new&condition=20,like new&condition=30,excellent&condition=40,good&condition=50,fair&condition=60,salvage");
		} else if (main.equals("hhh")) {
			r.add("rent---&min_price=&max_price=");
			r.add("bedrooms---&min_bedrooms=0");
			r.add("checkboxes---&pets_cat=1,cats ok&pets_dog=1,dogs ok");
			r.add(":general:");
			r.add(":extra:");
			r.add("bathrooms---&min_bathrooms=0");
			r.add("sqft---&minSqft=&maxSqft=");
			r.add("housing type---&housing_type=1,apartment&housing_type=2,condo&housing_type=3,cottage/cabin&housing_type=4,duplex&housing_type=5,flat&housing_type=6,house&housing_type=7,in-law&housing_type=8,loft&housing_type=9,townhouse&housing_type=10,manufactured&housing_type=11,assisted living&housing_type=12,land");
		} else if (main.equals("jjj")) {
			r.add("checkboxes---&is_telecommuting=1,telecommute&is_contract=1,contract&is_internship=1,internship&is_parttime=1,part-time&is_nonprofit=1,non-profit");
			r.add(":general:");
		} else if (main.equals("ggg")) {
			r.add("checkboxes---&is_paid=yes,paid&is_paid=no,unpaid");
			r.add(":general:");
		} else if (main.equals("ppp")) {
			r.add("age---&min_pers_age=&max_pers_age=");
			r.add(":general:");
		} else {
			r.add(":general:");
		}
		StringBuilder s = new StringBuilder();
		// Every record ends with "\n", so splitting on "\n", as filteringDescription does, yields
		// the records and drops the final empty piece.
		for (String record : r) s.append(record).append("\n");
		return s.toString();
	}

	/** The parameter part of a record (after "---"), or "" for a marker line. */
	public static String parameterLine(String record) {
		// e.g. "sort---&o=0,newest" gives "&o=0,newest"; ":general:" has no "---" and gives "".
		int i = record.indexOf("---");
		return (i < 0) ? "" : record.substring(i + 3);
	}

	/** The "&field=value,label" components of a parameter line, as "field,value,label". */
	public static ArrayList<String> parameterLineComponent(String parameterLine) {
		ArrayList<String> comp = new ArrayList<String>();
		// Splitting on "&" leaves an empty first piece, which is skipped, and only the first "="
		// becomes a comma: "&sort=date,newest&min_price=" gives "sort,date,newest" and
		// "min_price,".
		for (String c : parameterLine.split("&")) {
			if (c.length() > 0) comp.add(c.replaceFirst("=", ","));
		}
		return comp;
	}

	/** A selector record: several labelled values of one field. */
	public static boolean isSelectorButton(String record) {
		// Records with their own block (zip, sort, checkboxes) and any containing "global" are
		// ruled out by text match before the components are examined.
		if (!record.contains("---") || record.contains("zip::today") || record.contains("sort")
				|| record.contains("checkboxes") || record.contains("global")) return false;
		ArrayList<String> comp = parameterLineComponent(parameterLine(record));
		// At least two components are needed, all for one field, each with a non-empty value and a
		// label: the condition record passes, while "&min_price=&max_price=" fails because
		// "min_price," splits to a single part.
		if (comp.size() < 2) return false;
		String fieldName = comp.get(0).split(",")[0];
		for (String c : comp) {
			String[] a = c.split(",");
			if (a.length != 3 || !a[0].equals(fieldName) || a[1].isEmpty()) return false;
		}
		return true;
	}

	/** The value of "&field=" in the filtering line, or "". */
	public static String currentFieldValue(String field, String mainCat, String filteringLine) {
		if (filteringLine == null) return "";
		// The first component whose name matches exactly wins: field "min_price" in
		// "&min_price=100&max_price=500" gives "100", while "min" alone matches nothing.
		for (String c : filteringLine.split("&")) {
			int i = c.indexOf('=');
			if (i > 0 && c.substring(0, i).equals(field)) return c.substring(i + 1);
		}
		return "";
	}

	/**
	 * A readable summary of the filtering line of the main category, for the filter button:
	 * button and selector labels, input titles with their values. Starts with a space.
	 */
	public static String filteringDescription(String subCatCode, String mainCatCode, boolean cPro) {
		// The line is looked up under the main category code as given, with null or empty meaning
		// "sss"; a missing or empty line gives " no filters".
		String mainCat = (mainCatCode == null || mainCatCode.isEmpty()) ? "sss" : mainCatCode;
		String filteringLine = Globals.FILTERING.get(mainCat);
		ArrayList<String> parts = new ArrayList<String>();
		if (filteringLine != null && filteringLine.length() > 0) {
			// Records are walked in catalogue order, which sets the order of the parts. For "hhh"
			// (not cPro) with "&min_price=500&max_price=900&pets_cat=1&sort=date": sort adds
			// "newest", rent adds "rent: 500-900", the pets checkboxes add "cats ok", and the
			// result is " newest, rent: 500-900, cats ok".
			for (String record : getSearchParameters(subCatCode, mainCat, cPro).split("\n")) {
				String title = record.split("---")[0];
				// The zip block has two halves split at "::": distance and zip appear only when
				// both are set, e.g. "10 mi of 94110", and the posted-today field name is taken
				// from the second half.
				if (record.contains("zip::today")) {
					String[] z = parameterLine(record).split("::");
					ArrayList<String> zc = parameterLineComponent(z[0]);
					String distance = zc.size() > 1 ? currentFieldValue(zc.get(0).split(",")[0], mainCat, filteringLine) : "";
					String zip = zc.size() > 1 ? currentFieldValue(zc.get(1).split(",")[0], mainCat, filteringLine) : "";
					if (distance.length() > 0 && zip.length() > 0) parts.add(distance + " mi of " + zip);
					if (z.length > 1 && currentFieldValue(z[1].split("=")[0].replace("&", ""), mainCat, filteringLine).length() > 0)
						parts.add("posted today");
					continue;
				}
				ArrayList<String> comp = parameterLineComponent(parameterLine(record));
				ArrayList<String> values = new ArrayList<String>();
				for (String c : comp) {
					// The -1 limit keeps a trailing empty value, so "min_price," splits to two
					// parts and is shown as a text input with its set value; labelled values such
					// as "hasPic,1,has image" split to three.
					String[] a = c.split(",", -1);
					String value = currentFieldValue(a[0], mainCat, filteringLine);
					if (value.length() == 0) continue;
					if (a.length > 2 && a[1].length() > 0) {
						// a labelled value: named when it is the one set
						if (a[1].equals(value) && !values.contains(a[2])) values.add(a[2]);
					} else if (!values.contains(value)) {
						// Duplicates are dropped, so a range with 500 at both ends shows as "500".
						values.add(value);
					}
				}
				if (values.isEmpty()) continue;
				// Ranges, with "&min" or cPro "&f=" fields, join with "-"; anything else joins
				// with ", ".
				String joined = StringUtils.join(values, record.contains("&min") || record.contains("&f=") ? "-" : ", ");
				// Checkbox and sort parts are bare labels; other records get their title in front.
				if (record.contains("checkboxes") || record.contains("sort")) parts.add(joined);
				else parts.add(title + ": " + joined);
			}
		}
		return parts.isEmpty() ? " no filters" : " " + StringUtils.join(parts, ", ");
	}

	/**
	 * Renames the query parameters of searches saved with craigslist's older names (price, rooms,
	 * pets and job type flags) to the names the filter catalogue uses.
	 */
	public static String oldToNewQueryParameterNames(String filteringLine, String mainCat) {
		// Plain text replacement across the whole line: "&minAsk=100&bedrooms=2" becomes
		// "&min_price=100&min_bedrooms=2". The cat and dog flags are renamed for every category,
		// the job flags only for "jjj", compared without case.
		String s = filteringLine.replace("&minAsk=", "&min_price=").replace("&maxAsk=", "&max_price=")
				.replace("&bedrooms=", "&min_bedrooms=")
				.replace("&addTwo=purrr", "&pets_cat=1").replace("&addThree=wooof", "&pets_dog=1");
		if ("jjj".equalsIgnoreCase(mainCat)) {
			s = s.replace("&addOne=telecommuting", "&is_telecommuting=1").replace("&addTwo=contract", "&is_contract=1")
					.replace("&addThree=internship", "&is_internship=1").replace("&addFour=part-time", "&is_parttime=1")
					.replace("&addFive=non-profit", "&is_nonprofit=1");
		}
		return s;
	}

	//==============================================
	// JSON forms
	//==============================================

	private static String mapToJson(Map<String, String> map) {
		// One JSON object of string values; jsonToMap reverses it.
		return new JSONObject(map).toString();
	}

	private static HashMap<String, String> jsonToMap(String json) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Malformed text makes the JSONObject constructor throw before anything is added, so the
		// result is an empty map; a map is returned in every case.
		try {
			JSONObject j = new JSONObject(json);
			for (Iterator<String> it = j.keys(); it.hasNext(); ) {
				String key = it.next();
				map.put(key, j.getString(key));
			}
		} catch (JSONException e) {}
		return map;
	}

	private static ArrayList<String> jsonToList(String json) {
		ArrayList<String> list = new ArrayList<String>();
		// Each element is read as a string; malformed text gives an empty list.
		try {
			JSONArray a = new JSONArray(json);
			for (int i = 0; i < a.length(); i++) list.add(a.getString(i));
		} catch (JSONException e) {}
		return list;
	}

	private static JSONObject categoryToJson(Category c) {
		JSONObject j = new JSONObject();
		try {
			j.put("name", c.name).put("code", c.code);
		} catch (JSONException e) {}
		return j;
	}

	private static Category readCategory(SharedPreferences p, String key, Category dflt) {
		// An absent key or unparsable text returns dflt, the caller's current category; a stored
		// object lacking a field gets "" for it.
		if (!p.contains(key)) return dflt;
		try {
			JSONObject j = new JSONObject(p.getString(key, "{}"));
			return new Category(j.optString("name", ""), j.optString("code", ""));
		} catch (JSONException e) {
			return dflt;
		}
	}

	private static String categoriesToJson(List<Category> categories) {
		JSONArray a = new JSONArray();
		for (Category c : categories) a.put(categoryToJson(c));
		return a.toString();
	}

	/**
	 * Reads the array categoriesToJson writes; malformed text gives an empty list, and a missing
	 * name or code becomes "".
	 */
	private static ArrayList<Category> jsonToCategories(String json) {
		ArrayList<Category> list = new ArrayList<Category>();
		try {
			JSONArray a = new JSONArray(json);
			for (int i = 0; i < a.length(); i++) {
				JSONObject j = a.getJSONObject(i);
				list.add(new Category(j.optString("name", ""), j.optString("code", "")));
			}
		} catch (JSONException e) {}
		return list;
	}

	private static JSONObject cityToJson(City c) {
		JSONObject j = new JSONObject();
		try {
			j.put("name", c.name).put("latitude", c.latitude).put("longitude", c.longitude)
					.put("cityUrl", c.cityUrl).put("postUrl", c.postUrl).put("neighbors", c.neighbors)
					.put("distance", c.distance).put("state", c.state);
		} catch (JSONException e) {}
		return j;
	}

	private static City jsonToCity(JSONObject j) {
		// Missing coordinates become 0 and missing strings ""; setValues is called with longitude
		// before latitude.
		City c = new City(j.optString("name", ""));
		c.setValues(j.optDouble("longitude", 0), j.optDouble("latitude", 0), j.optString("cityUrl", ""),
				j.optString("postUrl", ""), j.optString("neighbors", ""));
		c.distance = j.optString("distance", "");
		c.state = j.optString("state", "");
		return c;
	}

	private static JSONObject adToJson(Ad ad) {
		JSONObject j = new JSONObject();
		try {
			// Image URLs go in as a nested array, the other fields flat, under the names jsonToAd
			// reads back.
			j.put("adTitle", ad.adTitle).put("adURL", ad.adURL).put("adDate", ad.adDate)
					.put("adLocation", ad.adLocation).put("adPrice", ad.adPrice).put("adPicImg", ad.adPicImg)
					.put("adCat", ad.adCat).put("adNotes", ad.adNotes).put("adNum", ad.adNum).put("adText", ad.adText)
					.put("adLongCategory", ad.adLongCategory).put("item_latitude", ad.item_latitude)
					.put("item_longitude", ad.item_longitude).put("adImgURL", new JSONArray(ad.adImgURL));
		} catch (JSONException e) {}
		return j;
	}

	private static Ad jsonToAd(JSONObject j) {
		Ad ad = new Ad(j.optString("adTitle", ""), j.optString("adURL", ""), j.optString("adDate", ""),
				j.optString("adLocation", ""), j.optString("adPrice", ""), j.optInt("adPicImg", 0), j.optString("adCat", ""));
		ad.adNotes = j.optString("adNotes", "");
		ad.adNum = j.optString("adNum", "");
		ad.adText = j.optString("adText", "");
		ad.adLongCategory = j.optString("adLongCategory", "");
		ad.item_latitude = j.optString("item_latitude", "");
		ad.item_longitude = j.optString("item_longitude", "");
		// Stored image URLs are appended to the list the Ad constructor made; an ad saved without
		// "adImgURL" keeps that list as created.
		JSONArray images = j.optJSONArray("adImgURL");
		if (images != null) ad.adImgURL.addAll(jsonToList(images.toString()));
		return ad;
	}

	private static String savedSearchesToJson(ArrayList<SavedSearch> searches) {
		JSONArray a = new JSONArray();
		try {
			for (SavedSearch s : searches) {
				// Names must match jsonToSavedSearches, which reads saved and lastChecked back as
				// strings and compareTime and flagTime as longs.
				a.put(new JSONObject().put("name", s.name).put("selectedCities", s.selectedCities)
						.put("selectedCategory", s.selectedCategory).put("query", s.query).put("saved", s.saved)
						.put("lastChecked", s.lastChecked).put("compareTime", s.compareTime).put("matches", s.matches)
						.put("flagTime", s.flagTime).put("urls", s.urls).put("lastMatch", s.lastMatch)
						.put("recordedAs", s.recordedAs).put("sentNotifications", s.sentNotifications));
			}
		} catch (JSONException e) {}
		return a.toString();
	}

	private static void jsonToSavedSearches(String json, ArrayList<SavedSearch> searches) {
		// The list is cleared before parsing, so a malformed array leaves only the searches read
		// before the error, or none.
		searches.clear();
		try {
			JSONArray a = new JSONArray(json);
			for (int i = 0; i < a.length(); i++) {
				JSONObject j = a.getJSONObject(i);
				SavedSearch s = new SavedSearch(j.optString("name", ""));
				s.selectedCities = j.optString("selectedCities", "");
				s.selectedCategory = j.optString("selectedCategory", "");
				s.query = j.optString("query", "");
				s.saved = j.optString("saved", "");
				s.lastChecked = j.optString("lastChecked", "");
				s.compareTime = j.optLong("compareTime", 0);
				s.matches = j.optInt("matches", 0);
				s.flagTime = j.optLong("flagTime", 0);
				s.urls = j.optString("urls", "");
				s.lastMatch = j.optString("lastMatch", "n/a");
				s.recordedAs = j.optString("recordedAs", "");
				s.sentNotifications = j.optInt("sentNotifications", 0);
				searches.add(s);
			}
		} catch (JSONException e) {}
	}
}
