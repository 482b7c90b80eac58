/*
 * Holds the app's process-wide mutable state as public static fields: search filters, selected
 * cities and categories, favourites, the account session and remote-config switches, together with
 * the helpers the screens call on them. A static initializer fills the built-in category,
 * owner/dealer, city and coordinate tables that subCategoryNameByCode, defineMainCat and
 * center_id_by_coordinates search. Account methods send requests through cProHttp and
 * FetchHttpData, fill cProAccount from the parsed reply and save through SettingsGlobals.
 * Favourites are read into cProFavorites while queued changes in actionsCProFavorites are kept,
 * and both places that lock the two maps take them in the same order. Remote-config strings are
 * split on ':' and each field is range-checked, so malformed values fall back to defaults.
 */
package talmelia.pro.library.commons;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.apache.commons.lang.StringUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import cpro.cachedimage.CachedImageDownload;
import talmelia.pro.library.Category;
import talmelia.pro.library.Options;
import talmelia.pro.library.SavedSearch_cPro;
import talmelia.pro.library.SearchLocation;
import talmelia.pro.library.SignUpLogin;
import talmelia.pro.library.account.CProAccount;
import talmelia.pro.library.account.UserAccount;
import talmelia.pro.library.account.cProHttp;
import talmelia.pro.library.ads.Ad;
import talmelia.pro.library.ads.cProListing;
import talmelia.pro.library.location.City;
import talmelia.pro.library.location.Country;

/**
 * Application-wide state shared by the screens, and the helpers they call through it.
 * SettingsGlobals persists the fields that survive a restart; the rest live for the run.
 */
public class Globals {

	public enum ViewType { REGULAR, PHOTO_ROW, PHOTO_WALL }

	public static class CachedParameters {
		public int iCity = 0;
		public int scrollToAd = 0;
		public String allNextUrls = "";
	}

	/*
	 * Servers. The bare IP literals are read through the System property cpro.server.ip, so a
	 * run on one machine can point them at 127.0.0.1.
	 */
	public static final String CPA_HTTP = "account.marketplace.example";
	public static final String FAV_HTTP = "favorites.marketplace.example";
	public static final String REV_HTTP = "reviews.marketplace.example";
	public static final String STA_HTTP = "stats.marketplace.example";
	public static final String IMG_HTTPS = "images.marketplace.example";
	public static final String MSG_HTTPS = "messages.marketplace.example";
	/**
	 * This address is read only through serverIp, so the cpro.server.ip property overrides it.
	 * isAppUpToDate fetches /dx/v.txt from here.
	 */
	private static final String CONFIG_SERVER_IP = "203.0.113.10";

	/**
	 * Returns the property's value whenever it is set, and the literal passed in otherwise. The
	 * value is not checked to be an address.
	 */
	public static String serverIp(String literal) {
		return System.getProperty("cpro.server.ip", literal);
	}

	/**
	 * appSignature uses appUrl and appUrl_iOS when shortLinks is false and the two _short links
	 * otherwise.
	 */
	public static final String appUrl = "https://play.google.com/store/apps/details?id=talmelia.pro.plus";
	public static final String appUrl_iOS = "http://marketplace.example/ios";
	public static final String appUrl_short = "http://marketplace.example/android";
	public static final String appUrl_iOS_short = "http://marketplace.example/ios";
	// Play billing key: not part of this tree; the billing stand-in answers unpaid.
	public static final String cPro_key = "";
	/**
	 * This is the same separator text that loginToCProMarketplace writes between its key=value
	 * fields before hex encoding them.
	 */
	public static final String cPseparator = "#_$^";
	public static final String complexLocationSeparator = "_-=LOC=-_";
	public static final String BASE_CACHE_IMG_NAME = "cpro_img";
	public static final int consecutiveCommentReadTimeout = 5;
	public static final boolean enableRSS = true;

	/**
	 * The XXX pattern parses offsets written with a colon, such as +02:00, which is why
	 * adTdateToMilliSeconds inserts one into +0200. SimpleDateFormat keeps parse state inside the
	 * instance, so these shared formatters must not be used from two threads at once.
	 */
	public static final DateFormat dateFormat_T = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
	/**
	 * millisecondsToDate writes this pattern and timeSincePosted parses it, so the two agree only
	 * while they share this one pattern.
	 */
	public static final DateFormat dateFormat_SIMPLE = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
	public static final DateFormat dateFormat_SavedSearch = new SimpleDateFormat("hh:mm:ssa MM/dd/yyyy", Locale.US);

	// Screen metrics (set by the Application)
	public static int widthPx = 0, heightPx = 0, widthDp = 0, heightDp = 0;
	/**
	 * This is the multiplier in dpPixels. It starts at 1, so one dp equals one pixel until the
	 * Application sets the real density.
	 */
	public static float density = 1.0f;

	public static ViewType VIEW_TYPE = ViewType.REGULAR;

	// Search state
	public static String queryString = "";
	public static String currentQueryString = "";
	public static String CSA_SearchQuery = "";
	public static Options options = new Options();
	public static HashMap<String, String> FILTERING = new HashMap<String, String>();
	public static String FILTERING_IN_PERSONALS = "";
	public static String secondaryFilteringLine = "unmodified";
	/**
	 * Starts on the sss category, the same code defineMainCat falls back to.
	 */
	public static Category currentlySelectedCategory = new Category("For Sale", "sss");
	public static ArrayList<City> currentlySelectedCityList = new ArrayList<City>();
	public static ArrayList<City> selectedCityList = new ArrayList<City>();
	/**
	 * LinkedHashMap keeps cities in the order they were first put.
	 */
	public static LinkedHashMap<String, City> recentCityList = new LinkedHashMap<String, City>();
	public static ArrayList<Country> countriesList = new ArrayList<Country>();
	public static ArrayList<Category> recentCategories = new ArrayList<Category>();
	public static ArrayList<Category> recentMainCategories = new ArrayList<Category>();
	public static SearchLocation searchLocation = null;
	public static boolean fromSavedSearches = false, fromAlerts = false, displayAsFavorites = false, inFavorites = false, fromPost = false;
	public static int searchSessionId = 0, mapSessionId = 0, listingSessionId = 0;
	public static String nhoodFilter = "";
	public static String neighborhoods = "";
	public static HashMap<String, String> cachedNhoodInfo = new HashMap<String, String>();
	public static ArrayList<Ad> cachedListings = new ArrayList<Ad>();
	public static CachedParameters cachedParameters = new CachedParameters();
	/**
	 * Holds one entry per city index, with -1 meaning no nearby row has been recorded yet. Every
	 * read and write holds this list's monitor, so callers on different threads see a consistent
	 * list.
	 */
	private static final ArrayList<Integer> firstNearbyRows = new ArrayList<Integer>();
	public static String currentUrls = "";
	public static String selectedCitiesString = "";
	public static int i_notifierOrSavedSearch = 0;
	public static int numberOfSearches = 0;
	public static int settingsInformationShown = 0;
	public static boolean useCurrentCategoriesForPosting = false;
	public static int resultsAdId = 0;
	public static ArrayList<Ad> resultsListings = null;
	public static Ad currentAd = null;
	public static cProListing tempCProListingReference = null;
	public static String xAdLocation = "", xAdTitle = "", xAdURL = "";
	public static String imageUrl = "";
	public static HashMap<String, String> hiddenAdsList = new HashMap<String, String>();
	public static HashMap<String, String> adsSeenList = new HashMap<String, String>();
	public static HashMap<String, String> PTRN = new HashMap<String, String>();

	// Favourites
	public static ArrayList<Ad> favAdList = new ArrayList<Ad>();
	/**
	 * Keyed by favourite id, with the whole server record as the value. fetchCProFavorites
	 * rebuilds it and a full sign-out empties it.
	 */
	public static HashMap<String, String> cProFavorites = new HashMap<String, String>();
	/**
	 * Holds queued local changes keyed by id. The values are 'UPDATE:record' or 'DELETE:id' lines
	 * that cProFavoritesActionLine turns into server actions. While an id is queued here,
	 * fetchCProFavorites keeps the local entry instead of the server's copy.
	 */
	public static HashMap<String, String> actionsCProFavorites = new HashMap<String, String>();
	/**
	 * True only while fetchCProFavorites runs. Its finally block resets it even after an early
	 * return.
	 */
	public static boolean reading_favorites = false;
	public static long lastReadCProFavoritesMilliSecs = 0L;
	public static long lastWriteCProFavoritesMilliSecs = 0L;

	// Saved searches and notifiers
	public static ArrayList<SavedSearch_cPro> cProSearches = new ArrayList<SavedSearch_cPro>();
	public static boolean NOTIFICATION_VIBRATE = true, NOTIFICATION_LED = true, NOTIFICATION_SOUND = true, NOTIFICATION_DO_NOT_DISTURB = false;
	public static String NOTIFICATION_SOUNDFILE = "";
	public static String NOTIFICATION_SILENCE_TIMES = "";

	// Account, session, posting
	public static CProAccount cProAccount = new CProAccount();
	/**
	 * Holds the push token. updateDeviceId ignores a repeat of the same token, and
	 * loginToCProMarketplace sends it as ud whenever it is non-empty.
	 */
	public static String device_id = "";
	public static ArrayList<UserAccount> accounts = new ArrayList<UserAccount>();
	public static int selectedAccount = 0;
	public static City selectedCityToPostAds = null;
	public static String postingCat1 = "", postingCat2 = "";
	public static String title = "", url = "";
	public static String cachedPostingTitle = "", cachedPostingText = "";
	public static String editPostingInfo = "";
	public static String postingUniqueId = "";
	public static boolean fromAccountValidation = false;
	public static boolean personalsDisclaimerAccepted = false;
	public static String refCode = "";
	public static int rateOrShare = -1;
	public static String commenterName = "";
	public static int lastCommentPostTimestamp = 0, lastCommentReadTimestamp = 0;
	public static HashMap<String, Integer> lastContactTimestamp = new HashMap<String, Integer>();

	// User agents
	public static String userAgent = "";
	public static String ADMARKETPLACE_USERAGENT = "";

	// Remote configuration, ads, paid state
	public static String adParameters = "";
	/**
	 * processAdParameters draws each of these afresh from a percentage, so calling it again can
	 * flip them.
	 */
	public static boolean ACTIVE_ADMARKETPLACE = false, ACTIVE_ADMARKETPLACE_INLINE = false, CACHE_INLISTING = false;
	/**
	 * processAdParameters fills these from 0 to 100 and uses 0 for any field that is missing or
	 * out of range.
	 */
	public static int ADMARKETPLACE_PERCENT_DATING = 0, ADMARKETPLACE_PERCENT_ONDOWN = 0, AD_DELAY = 0;
	public static int adsType1 = 0, adsType2 = 0;
	public static String ampSignature = "";
	/**
	 * This is a percent chance read by shouldUseAmpExternalBrowser. 0 never picks the external
	 * browser and 100 or more always does.
	 */
	public static int ampExternalPercentage = 0;
	/**
	 * showAds requires more than 86400 seconds here.
	 */
	public static long currentUsageInSec = 0L;
	/**
	 * showAds shows ads only when this is 0.
	 */
	public static int inCA = 0;
	public static boolean PAID_VERSION = false;
	public static String A1 = "", A2 = "";
	public static String dateeBridgeSettings = "";
	public static boolean dateeBridgeActivated = false;
	public static String otherAppsRedirectSettings = "";
	public static int otherAppsRedirect_counterPPP = 0, otherAppsRedirect_counterSSS = 0;
	public static long otherAppsRedirect_counterTimestampPPP = 0L, otherAppsRedirect_counterTimestampSSS = 0L;
	public static String cpCreditSettings = "";
	/**
	 * inCProMarket compares a 0–99 bucket against this value. So 100 puts every device in the
	 * market and 0 puts none.
	 */
	public static int cProMarketTriggerPercent = 100;
	public static long lastVersionCheckingTimestamp = 0L;
	public static int lastSyncWithEscargotSecs = 0;
	public static String downloadedOtherAppsInfo = "";
	/**
	 * init creates this once, and it stays null until then.
	 */
	public static StatsCollector statsCollector = null;
	public static String cpAccountId = "";
	public static boolean doNotShowPostingConvenienceFeeWarning = false;

	// Rating prompt
	public static int startCount = 0;
	public static long lastMilliSecond = 0L;
	public static long lastRatingTime = 0L;
	public static int lastRatingType = 0;

	// Location
	public static double deviceLatitude = 0.0, deviceLongitude = 0.0;
	/**
	 * showAds treats only the value 1 as a known location.
	 */
	public static int deviceLocationStatus = 0;
	public static long lastLocationPermissionsReqTimestamp = 0L;

	// Images, web session, templates
	public static long lastImageCacheCleanupMilliseconds = 0L;
	public static DefaultHttpClient client = null;
	public static Cookie cookie = null;
	public static String savedBackpageEmailAddress = "";
	public static ArrayList<String> storedEmailTemplates = new ArrayList<String>();

	public static boolean finishedReadingSettings = false;

	// The promo code differs on every run and is shown nowhere.
	private static final int f6 = new SecureRandom().nextInt(Integer.MAX_VALUE);
	/**
	 * The percentage draws in processAdParameters and shouldUseAmpExternalBrowser use this plain
	 * generator, while f6 is drawn from SecureRandom.
	 */
	private static final Random random = new Random();

	/*
	 * Built-in data: a small subset in the shapes the readers parse.
	 */
	public static LinkedHashMap<String, ArrayList<String>> cpro_categories = new LinkedHashMap<String, ArrayList<String>>();
	/**
	 * Each value is a colon-separated list of personals sub-codes.
	 */
	public static final Map<String, String> subPersonalsOptions = new HashMap<String, String>();
	/**
	 * Maps each category code used in cpro_categories to a slug string.
	 */
	public static final Map<String, String> bp_category_map = new HashMap<String, String>();
	/**
	 * Each entry is a comma-separated latitude, longitude and host.
	 */
	public static final List<String> bp_city_coors = new ArrayList<String>();
	/**
	 * Each value holds latitude, longitude and region code joined by tab characters, and the map
	 * keeps the order listed.
	 */
	public static final Map<String, String> cProUSCanadaCityList = new LinkedHashMap<String, String>();
	/**
	 * Each line groups three related codes. ownerDealerCode returns the whole line for any of the
	 * three, and defineMainCat then uses the line's first code.
	 */
	private static final String[] ownerDealerCodes = { "sss:sso:ssq", "bia:bik:bid", "cta:cto:ctd", "ela:elo:eld", "fua:fuo:fud", "mca:mco:mcd" };
	// center id, latitude, longitude
	private static final double[][] searchCenters = {
		{ 1, 37.7749, -122.4194 }, { 2, 34.0522, -118.2437 }, { 3, 40.7128, -74.0060 },
		{ 4, 41.8781, -87.6298 }, { 5, 43.6532, -79.3832 } };

	static {
		// Each call stores one main category and its sub list in cpro_categories. Calling it again
		// with the same main key would replace the earlier list.
		addCategory("sss :: For Sale", "sss :: All For Sale", "bia :: Bicycles", "cta :: Cars + Trucks", "ela :: Electronics", "fua :: Furniture", "mca :: Motorcycles");
		addCategory("hhh :: Housing", "hhh :: All Housing", "apa :: Apartments / Housing", "roo :: Rooms / Shared", "sub :: Sublets / Temporary", "rea :: Real Estate For Sale");
		addCategory("jjj :: Jobs", "jjj :: All Jobs", "ofc :: Admin / Office", "sof :: Software / QA / DBA", "rej :: Real Estate");
		addCategory("bbb :: Services", "bbb :: All Services", "cps :: Computer", "hss :: Household", "lbs :: Labor / Move");
		addCategory("ppp :: Personals", "ppp :: All Personals", "stp :: Strictly Platonic", "w4m :: Women Seeking Men", "m4w :: Men Seeking Women", "w4w :: Women Seeking Women", "m4m :: Men Seeking Men", "msr :: Misc Romance");

		subPersonalsOptions.put("stp", "w4w:w4m:m4w:m4m");
		subPersonalsOptions.put("msr", "w4m:m4w:w4w:m4m");

		bp_category_map.put("sss", "buy-sell-trade");
		bp_category_map.put("bia", "bicycles");
		bp_category_map.put("fua", "furniture-for-sale");
		bp_category_map.put("ela", "electronics-for-sale");
		bp_category_map.put("cta", "autos-for-sale");
		bp_category_map.put("mca", "motorcycles-for-sale");
		bp_category_map.put("hhh", "rentals");
		bp_category_map.put("apa", "apartments-for-rent");
		bp_category_map.put("roo", "roommates");
		bp_category_map.put("sub", "rentals");
		bp_category_map.put("rea", "real-estate-for-sale");
		bp_category_map.put("jjj", "jobs");
		bp_category_map.put("ofc", "admin-office-jobs");
		bp_category_map.put("sof", "software-jobs");
		bp_category_map.put("rej", "real-estate-jobs");
		bp_category_map.put("bbb", "services");
		bp_category_map.put("cps", "computer-services");
		bp_category_map.put("hss", "household-services");
		bp_category_map.put("lbs", "labor-moving-services");
		bp_category_map.put("ppp", "dating");
		bp_category_map.put("stp", "strictly-platonic");
		bp_category_map.put("w4m", "women-seeking-men");
		bp_category_map.put("m4w", "men-seeking-women");
		bp_category_map.put("w4w", "women-seeking-women");
		bp_category_map.put("m4m", "men-seeking-men");
		bp_category_map.put("msr", "misc-romance");

		bp_city_coors.add("37.7749,-122.4194,sf.backpage.com");
		bp_city_coors.add("34.0522,-118.2437,losangeles.backpage.com");
		bp_city_coors.add("40.7128,-74.0060,newyork.backpage.com");
		bp_city_coors.add("41.8781,-87.6298,chicago.backpage.com");
		bp_city_coors.add("43.6532,-79.3832,toronto.backpage.com");

		cProUSCanadaCityList.put("San Francisco", "37.7749\t-122.4194\tCA");
		cProUSCanadaCityList.put("Oakland", "37.8044\t-122.2712\tCA");
		cProUSCanadaCityList.put("Los Angeles", "34.0522\t-118.2437\tCA");
		cProUSCanadaCityList.put("New York", "40.7128\t-74.0060\tNY");
		cProUSCanadaCityList.put("Chicago", "41.8781\t-87.6298\tIL");
		cProUSCanadaCityList.put("Toronto", "43.6532\t-79.3832\tON");
		cProUSCanadaCityList.put("Vancouver", "49.2827\t-123.1207\tBC");
	}

	/**
	 * Copies the varargs into a fresh list. A repeated key keeps its first position in the
	 * LinkedHashMap, but its value is swapped for the new list.
	 */
	private static void addCategory(String category, String... subCategories) {
		ArrayList<String> list = new ArrayList<String>();
		for (String s : subCategories) list.add(s);
		cpro_categories.put(category, list);
	}

	/**
	 * Only the first call creates the collector, so later calls keep the same instance.
	 */
	public static void init() {
		if (statsCollector == null) statsCollector = new StatsCollector();
	}

	/*
	 * UI helpers
	 */
	public static int dpPixels(float dp) {
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel. For
		// example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 pixels, and 10 dp gives 15.5,
		// so 15.
		return (int) (dp * density + 0.5f);
	}

	public static int nextViewId() {
		// Returns an id that does not clash with ids generated from resources.
		return View.generateViewId();
	}

	public static int purpleFontColor() {
		return Color.parseColor("#513193");
	}

	public static int bblueFontColor() {
		return Color.parseColor("#1a73e8");
	}

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String html) {
		// FROM_HTML_MODE_LEGACY on N and later gives the same result as the deprecated
		// one-argument call used on older releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		return Html.fromHtml(html);
	}

	public static void removeKeyboards(Activity activity) {
		// With no focused view there is no window token to close the keyboard against, so nothing
		// is done.
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public static void hide_keyboard(Activity activity) {
		removeKeyboards(activity);
	}

	public static boolean persmissionGranted(Context context, int permissionType) {
		return CachedImageDownload.persmissionGranted(context, permissionType);
	}

	public static boolean isGooglePlayAvailable(Context context) {
		// Any result other than SUCCESS, including one that asks for an update, counts as
		// unavailable.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no network, which counts as unavailable.
		// A network that is still connecting counts as available.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/*
	 * Search helpers
	 */
	public static int firstNearbyRow(int iCity) {
		// A negative index, or one beyond those set so far, gives -1, the same as a city with no
		// nearby row recorded.
		synchronized (firstNearbyRows) {
			if (iCity < 0 || iCity >= firstNearbyRows.size()) return -1;
			return firstNearbyRows.get(iCity);
		}
	}

	// Keeps the first nearby row seen for each city; -1 resets it.
	public static void safelySetFirstNearby(int row, int iCity) {
		// Negative city indexes are ignored. The list grows with -1 placeholders up to iCity. A
		// row is stored only when the slot is still negative or the row itself is negative, so the
		// first row wins until a reset. For example, (5,2) then (3,2) leaves slot 2 at 5, while
		// (-1,2) then (3,2) leaves it at 3.
		if (iCity < 0) return;
		synchronized (firstNearbyRows) {
			while (firstNearbyRows.size() <= iCity) firstNearbyRows.add(-1);
			if (row < 0 || firstNearbyRows.get(iCity) < 0) firstNearbyRows.set(iCity, row);
		}
	}

	/**
	 * Counts notifiers when passed true and plain saved searches when passed false. An empty list
	 * gives 0.
	 */
	public static int countSavedSearches(boolean notifiers) {
		int n = 0;
		for (SavedSearch_cPro s : cProSearches) {
			if (s.isNotifier == notifiers) n++;
		}
		return n;
	}

	/**
	 * Looks only under the main category whose code matches cat_code and returns the name after '
	 * :: ' in the matching entry. If nothing matches it returns subcat_code unchanged. For
	 * example, ('sss','cta') gives 'Cars + Trucks', but ('hhh','cta') gives 'cta'.
	 */
	public static String subCategoryNameByCode(String cat_code, String subcat_code) {
		for (String categoryStr : cpro_categories.keySet()) {
			if (cat_code.equals(categoryStr.split(" :: ")[0])) {
				for (String sub : cpro_categories.get(categoryStr)) {
					String[] f = sub.split(" :: ");
					if (subcat_code.equals(f[0])) return f[1];
				}
			}
		}
		return subcat_code;
	}

	/**
	 * Returns the whole line for any code in it, so 'bik' gives 'bia:bik:bid'. A code found in no
	 * line gives an empty string.
	 */
	public static String ownerDealerCode(String code) {
		for (String line : ownerDealerCodes) {
			for (String c : line.split(":")) {
				if (c.equals(code)) return line;
			}
		}
		return "";
	}

	/**
	 * A code in an owner/dealer line is first mapped to that line's first code. The category lists
	 * are then searched for it, and the owning main code is returned. For example, 'cto' becomes
	 * 'cta', which is found under 'sss :: For Sale', giving 'sss'; 'apa' gives 'hhh'. Codes found
	 * nowhere also give 'sss'.
	 */
	public static String defineMainCat(String subCode) {
		String owner = ownerDealerCode(subCode);
		if (owner.length() > 0) subCode = owner.split(":")[0];
		for (String categoryStr : cpro_categories.keySet()) {
			for (String sub : cpro_categories.get(categoryStr)) {
				if (sub.split(" :: ")[0].equals(subCode)) return categoryStr.split(" :: ")[0];
			}
		}
		return "sss";
	}

	public static boolean isPersonalsCategory(String mainCatCode) {
		return "ppp".equals(mainCatCode);
	}

	/**
	 * Only the personals main code blocks images.
	 */
	public static boolean shouldBlockImages(String mainCatCode) {
		return isPersonalsCategory(mainCatCode);
	}

	// Nearest search centre; 0 when the position is unknown.
	public static int center_id_by_coordinates(double lat, double lon) {
		// If both coordinates are within 0.001° of zero, the position counts as unknown; zero is
		// also the starting value of deviceLatitude and deviceLongitude. Otherwise the nearest
		// centre wins, with no distance limit. A tie keeps the earlier centre because the
		// comparison is strict. For example, (37.80, -122.27) picks centre 1.
		if (Math.abs(lat) < 0.001 && Math.abs(lon) < 0.001) return 0;
		int id = 0;
		double min_d = Double.MAX_VALUE;
		for (double[] c : searchCenters) {
			double d = distance(lat, lon, c[1], c[2]);
			if (d < min_d) {
				min_d = d;
				id = (int) c[0];
			}
		}
		return id;
	}

	/**
	 * Readback rejoins lines with '\n' after each, so the result ends in a newline whenever the
	 * resource is non-empty, and CR LF endings become LF. Any read error is swallowed and the text
	 * read so far is returned.
	 */
	public static String readTxt(int resId, Context context) {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resId), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (Exception e) {
		} finally {
			closeStream(reader);
		}
		return sb.toString();
	}

	/**
	 * A URL that already names rss comes back unchanged. For example, '.../search/sss?query=bike'
	 * gains '&format=rss', and '.../sss' becomes '.../sss/index.rss'.
	 */
	public static String ensureRSS(String url) {
		if (url.contains("format=rss") || url.contains(".rss")) return url;
		if (url.contains("/search/")) return url + (url.contains("?") ? "&" : "?") + "format=rss";
		return url + (url.endsWith("/") ? "" : "/") + "index.rss";
	}

	/**
	 * Undoes ensureRSS. 'x/search/s?format=rss' first becomes 'x/search/s?', and the trailing '?'
	 * is then dropped. 'x?format=rss&q=1' becomes 'x?q=1'. A URL built as 'a/b/index.rss' comes
	 * back as 'a/b/', keeping the added slash.
	 */
	public static String removeRSS(String url) {
		url = url.replace("index.rss", "").replace("&format=rss", "");
		url = url.replaceAll("\\?format=rss&?", "?");
		return url.replaceAll("\\?$", "");
	}

	/*
	 * Favourites: read back the user's list from the favourites server
	 */
	public static void fetchCProFavorites(Context context) {
		// The flag is set before the try, so the finally block always clears it, even when the
		// request fails or the method returns early.
		reading_favorites = true;
		try {
			HashMap<String, String> postDataParams = new HashMap<String, String>();
			postDataParams.put("u", cProAccount.user_id);
			postDataParams.put("k", cProAccount.key);
			postDataParams.put("a", "r");
			String response = cProHttp.makeRequest("POST", "https://" + FAV_HTTP + "/a/f.x", postDataParams, false);
			// Any reply not starting with 'ok' leaves both maps and the saved copy untouched.
			if (!response.startsWith("ok")) return;
			// Strips the leading 'ok' and whitespace, then splits the rest into records on the
			// whole text '_:#_'.
			String[] records = StringUtils.splitByWholeSeparator(response.replaceFirst("^ok\\s*", "").trim(), "_:#_");
			// The lazy match stops at the first '=', so an id never contains '='. Records without
			// this prefix are dropped.
			Pattern idPattern = Pattern.compile("^id:([^=]+?)=");
			// Locks the action queue before the favourites map, the same order
			// logoutFromCProMarketplace uses, so the two cannot deadlock each other.
			synchronized (actionsCProFavorites) {
				synchronized (cProFavorites) {
					// Entries that have a queued local change are copied aside and put back after
					// the server list. Server records for those ids are skipped, so a pending edit
					// is not replaced by the server's copy. A queued id with no local entry, such
					// as a queued delete, stays absent.
					HashMap<String, String> pending = new HashMap<String, String>();
					for (String id : actionsCProFavorites.keySet()) {
						if (cProFavorites.containsKey(id)) pending.put(id, cProFavorites.get(id));
					}
					cProFavorites.clear();
					for (String record : records) {
						Matcher matcher = idPattern.matcher(record);
						if (matcher.find() && !actionsCProFavorites.containsKey(matcher.group(1))) {
							cProFavorites.put(matcher.group(1), record);
						}
					}
					cProFavorites.putAll(pending);
				}
			}
			// Saving happens after both locks are released.
			SettingsGlobals.saveCProActiveFavorites(context);
		} finally {
			reading_favorites = false;
		}
	}

	/*
	 * cPro account
	 */
	public static boolean isLoggedIn(Activity activity, int loginCode, int signupCode, String message) {
		// A non-empty session means logged in. Otherwise the screen opens for login (type 2,
		// loginCode) when a username is remembered, or for sign-up (type 1, signupCode) when not,
		// and the method returns false.
		if (cProAccount.session_id.length() > 0) return true;
		boolean known = cProAccount.username.length() > 0;
		openSignUpLogin(activity, known ? 2 : 1, known ? loginCode : signupCode, message, null);
		return false;
	}

	public static void openLoginInterface(Activity activity, int successCode, String topMessage) {
		openSignUpLogin(activity, 2, successCode, topMessage, null);
	}

	public static void openSignupInterface(Activity activity, int successCode, String topMessage) {
		openSignUpLogin(activity, 1, successCode, topMessage, null);
	}

	public static void checkEmailValidation(Activity activity, String featureName, int successCode) {
		openSignUpLogin(activity, 4, successCode, "", featureName);
	}

	/**
	 * Every variant starts the screen with request code 9022. The caller's code travels in the
	 * 'success_return_code' extra instead. Only checkEmailValidation can add activation_type.
	 */
	private static void openSignUpLogin(Activity activity, int type, int successCode, String topMessage, String activationType) {
		Intent intent = new Intent(activity, SignUpLogin.class);
		intent.putExtra("type", type);
		intent.putExtra("success_return_code", successCode);
		intent.putExtra("top_message", topMessage);
		if (activationType != null) intent.putExtra("activation_type", activationType);
		activity.startActivityForResult(intent, 9022);
	}

	// Runs on a worker thread. Returns "ok" or "ERROR:<message>".
	public static String loginToCProMarketplace(Context context, String username, String password) {
		String sepStr = "#_$^";
		// Fields are joined with the '#_$^' separator. The whole string is sent as the lowercase
		// hex of its UTF-8 bytes in the p query parameter.
		String paramStr = "su=" + username + sepStr + "sp=" + password + sepStr;
		if (device_id.length() > 0) paramStr += "ud=" + device_id + sepStr;
		String htmlStr = FetchHttpData.fetch2("https://" + CPA_HTTP + "/a/li.x?p=" + stringToHex(paramStr));
		HashMap<String, String> response = parseJsonResponse(htmlStr);
		// An error key from the server is returned before any other check.
		if (response.containsKey("error")) return "ERROR:" + response.get("error");
		if (!response.containsKey("user_id") || !response.containsKey("session_id") || !response.containsKey("expiration_time")) {
			return "ERROR:cPro server is not responding. Please try again in a few minutes.";
		}
		// A value that is non-numeric or negative becomes 0 and is rejected on the next check.
		long expiration = parseBoundedLong(response.get("expiration_time"), 0L, 0L, Long.MAX_VALUE);
		// An empty session id, empty user id or non-positive expiry is also rejected. In every
		// failure path cProAccount is left unchanged.
		if (response.get("session_id").length() == 0 || response.get("user_id").length() == 0 || expiration <= 0) {
			return "ERROR:cPro server is not responding. Please try again in a few minutes.";
		}
		// Fields are written only after every check passes. key falls back to an empty string when
		// absent, while email, name, location and flags keep their previous values when absent.
		cProAccount.username = username;
		cProAccount.password = password;
		cProAccount.session_id = response.get("session_id");
		cProAccount.session_id_timestamp = expiration;
		cProAccount.user_id = response.get("user_id");
		cProAccount.key = response.containsKey("key") ? response.get("key") : "";
		if (response.containsKey("email")) cProAccount.email = response.get("email");
		// Name and location arrive hex-encoded. hexToString returns its input unchanged if the hex
		// is malformed.
		if (response.containsKey("full_name")) cProAccount.full_name = hexToString(response.get("full_name"));
		if (response.containsKey("location")) cProAccount.city_state = hexToString(response.get("location"));
		// Any value other than '1' is stored as 0.
		if (response.containsKey("email_validated")) cProAccount.email_validated = response.get("email_validated").equals("1") ? 1 : 0;
		if (response.containsKey("has_photo")) cProAccount.has_photo = response.get("has_photo").equals("1") ? 1 : 0;
		SettingsGlobals.saveCProSessionInformation(context);
		return "ok";
	}

	// The favourites server's action line for queued changes: "UPDATE:record" is sent as
	// "x:record", "DELETE:id" as "d:id", joined by "_:#_".
	public static String cProFavoritesActionLine(java.util.Collection<String> queued) {
		// Entries with neither prefix are dropped. For example, ['UPDATE:id:7=x', 'DELETE:9',
		// 'junk'] gives 'x:id:7=x_:#_d:9'. An empty collection gives an empty string.
		ArrayList<String> actions = new ArrayList<String>();
		for (String a : queued) {
			if (a.startsWith("UPDATE:")) actions.add("x:" + a.replaceAll("^UPDATE:", ""));
			else if (a.startsWith("DELETE:")) actions.add("d:" + a.replaceAll("^DELETE:", ""));
		}
		return StringUtils.join(actions, "_:#_");
	}

	// keepCredentials: only the session is dropped (a new login follows).
	public static void logoutFromCProMarketplace(Context context, boolean keepCredentials) {
		// The session is captured now because clearSession below empties it before the worker
		// thread runs.
		final String session_id = cProAccount.session_id;
		// a full sign-out first sends the account's queued favourite changes, with its own id and key
		final HashMap<String, String> favoriteActions = new HashMap<String, String>();
		// Only a full sign-out sends queued favourite changes. The action line is built under the
		// queue's lock, and the id and key are copied now because they are blanked below before
		// the thread runs.
		if (!keepCredentials && actionsCProFavorites.size() > 0) {
			synchronized (actionsCProFavorites) {
				favoriteActions.put("a", cProFavoritesActionLine(actionsCProFavorites.values()));
			}
			favoriteActions.put("u", cProAccount.user_id);
			favoriteActions.put("k", cProAccount.key);
		}
		// With no session no thread is started, so neither the favourite actions nor the logout
		// request are sent.
		if (session_id.length() > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Favourite actions are posted before the logout request in the same thread,
					// so they go out while the session is still open on the server.
					if (favoriteActions.size() > 0)
						cProHttp.makeRequest("POST", "https://" + FAV_HTTP + "/a/f.x", favoriteActions, false);
					FetchHttpData.fetch("http://" + CPA_HTTP + "/a/lo.x?s=" + session_id);
				}
			}).start();
		}
		// The session is always cleared. With keepCredentials the username, password and key stay
		// for the next login.
		cProAccount.clearSession();
		if (!keepCredentials) {
			cProAccount.user_id = ""; cProAccount.username = ""; cProAccount.password = "";
			cProAccount.email = ""; cProAccount.full_name = ""; cProAccount.city_state = "";
			cProAccount.email_validated = 0; cProAccount.key = ""; cProAccount.has_photo = 0;
			// the signed-out account's favourites go; the next sign-in reads its own
			synchronized (actionsCProFavorites) {
				synchronized (cProFavorites) {
					cProFavorites.clear();
					actionsCProFavorites.clear();
				}
			}
			// Zeroing the read time leaves no record of an earlier read for the next account.
			lastReadCProFavoritesMilliSecs = 0L;
			SettingsGlobals.saveCProActiveFavorites(context);
		}
		// Session information is saved on both paths.
		SettingsGlobals.saveCProSessionInformation(context);
	}

	// Keeps the push token and hands it to the account server for the signed-in user.
	public static void updateDeviceId(String token, Context context) {
		// A null or unchanged token returns at once. A new token is always stored, but it is sent
		// only when a session exists. Otherwise the next login sends it as ud.
		if (token == null || token.equals(device_id)) return;
		device_id = token;
		if (cProAccount.session_id.length() == 0) return;
		// Parameters are built before the thread starts. The post's result is ignored.
		final HashMap<String, String> postDataParams = new HashMap<String, String>();
		postDataParams.put("u", cProAccount.user_id);
		postDataParams.put("k", cProAccount.key);
		postDataParams.put("d", token);
		new Thread(new Runnable() {
			@Override
			public void run() {
				cProHttp.makeRequest("POST", "http://" + CPA_HTTP + "/a/ud.x", postDataParams, false);
			}
		}).start();
	}

	// Worker thread. The config server holds the latest version code in /dx/v.txt.
	public static boolean isAppUpToDate(Context context) {
		// Any failure counts as up to date: an empty, non-numeric, zero or negative reply, or an
		// error looking up the package. For example, a reply of '57' with versionCode 56 gives
		// false.
		String response = FetchHttpData.fetch("http://" + serverIp(CONFIG_SERVER_IP) + "/dx/v.txt").trim();
		int latest = parseBoundedInteger(response, 0, 0, Integer.MAX_VALUE);
		if (latest == 0) return true;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode >= latest;
		} catch (Exception e) {
			return true;
		}
	}

	/*
	 * Remote configuration
	 */
	// adParameters: adsType1:adsType2:%ACTIVE:%INLINE:%DATING:AD_DELAY:%ONDOWN:%CACHE-...:...
	public static void processAdParameters() {
		// Missing fields read as empty and become 0, as do values outside 0–100. Only the part of
		// field 7 before the first '-' is used. For example, '1:2:100:0:30:5:10:50-7' gives
		// adsType1 1 and adsType2 2, ACTIVE always true and INLINE always false, DATING 30,
		// AD_DELAY 5 and ONDOWN 10, and CACHE_INLISTING true about half the time.
		String[] f = adParameters.split(":");
		adsType1 = parseBoundedInteger(field(f, 0), 0, 0, 100);
		adsType2 = parseBoundedInteger(field(f, 1), 0, 0, 100);
		ACTIVE_ADMARKETPLACE = random.nextInt(100) < parseBoundedInteger(field(f, 2), 0, 0, 100);
		ACTIVE_ADMARKETPLACE_INLINE = random.nextInt(100) < parseBoundedInteger(field(f, 3), 0, 0, 100);
		ADMARKETPLACE_PERCENT_DATING = parseBoundedInteger(field(f, 4), 0, 0, 100);
		AD_DELAY = parseBoundedInteger(field(f, 5), 0, 0, 100);
		ADMARKETPLACE_PERCENT_ONDOWN = parseBoundedInteger(field(f, 6), 0, 0, 100);
		CACHE_INLISTING = random.nextInt(100) < parseBoundedInteger(field(field(f, 7).split("-"), 0), 0, 0, 100);
	}

	private static String field(String[] f, int i) {
		// Gives a trimmed field, or an empty string past the end. parseBoundedInteger turns the
		// empty string into its default.
		return i < f.length ? f[i].trim() : "";
	}

	// Ads go to devices used for more than a day, with a known location outside California.
	public static boolean showAds(Context context) {
		// All three must hold: usage above 86400 seconds (one day), location status exactly 1 and
		// inCA equal to 0.
		return currentUsageInSec > 86400L && deviceLocationStatus == 1 && inCA == 0;
	}

	public static boolean shouldUseAmpExternalBrowser() {
		// nextInt(100) returns 0 to 99, so the chance equals ampExternalPercentage percent.
		return random.nextInt(100) < ampExternalPercentage;
	}

	public static boolean externalAMPbrowser(String url, Activity activity) {
		return openExternal(url, activity);
	}

	public static boolean externalCLbrowser(String url, Activity activity) {
		return openExternal(url, activity);
	}

	private static boolean openExternal(String url, Activity activity) {
		// Returns false instead of throwing when no activity can handle the URL.
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String appSignature(boolean shortLinks) {
		// For example, with shortLinks true the text ends in the two marketplace short links on
		// separate lines.
		return "Sent using cPro\nAndroid: " + (shortLinks ? appUrl_short : appUrl) + "\niPhone: " + (shortLinks ? appUrl_iOS_short : appUrl_iOS);
	}

	public static int getF6() {
		// Returns the value drawn once from SecureRandom, between 0 and Integer.MAX_VALUE - 1. It
		// changes on every process start.
		return f6;
	}

	// A1: "0" stops postings to craigslist. A2: "1:<host>" mirrors postings to <host>.
	public static boolean shouldPostToCL() {
		// Only an exact '0' after trimming stops posting. Any other value, including an empty one,
		// allows it.
		return !A1.trim().equals("0");
	}

	public static boolean shouldPostToDr1() {
		// Requires the '1:' prefix, so '1' on its own gives false.
		return A2.trim().startsWith("1:");
	}

	public static String dr1PostingIp() {
		// Returns the text between the first and second ':' of A2, so '1:host' gives 'host'. With
		// no second field it gives an empty string.
		String[] f = A2.trim().split(":");
		return f.length > 1 ? f[1] : "";
	}

	// dateeBridgeSettings: "1:<package id>" opens the bridge.
	public static boolean isDateeBridgeOpen() {
		return dateeBridgeSettings.trim().startsWith("1:");
	}

	public static void openDateeBridge(Activity activity) {
		String[] f = dateeBridgeSettings.trim().split(":");
		// Nothing happens when the id field is missing or empty.
		if (f.length < 2 || f[1].length() == 0) return;
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(f[1]);
		if (intent == null) {
			if (!openExternal("market://details?id=" + f[1], activity)) openExternal("https://play.google.com/store/apps/details?id=" + f[1], activity);
		} else {
			activity.startActivity(intent);
		}
	}

	// otherAppsRedirectSettings: "<personals max>:<personals app id>:<other max>:<other app id>"
	public static int getMaxCounterForRedirectToOthers(boolean inPersonals) {
		// Uses field 0 for personals and field 2 otherwise. A missing, negative or non-numeric
		// value gives 0, which turns redirects off.
		return parseBoundedInteger(field(otherAppsRedirectSettings.split(":"), inPersonals ? 0 : 2), 0, 0, Integer.MAX_VALUE);
	}

	public static boolean isTimeToRedirectToOthers(boolean inPersonals, int counter) {
		int max = getMaxCounterForRedirectToOthers(inPersonals);
		// True only when the counter equals the maximum exactly, so a counter that jumps past it
		// never triggers. For example, with '10:app.id:0' in personals, counter 10 gives true and
		// counter 11 gives false, while outside personals the maximum is 0 and the result is
		// false.
		return max > 0 && counter == max && getRedirectToOthersAppId(inPersonals).length() > 0;
	}

	public static String getRedirectToOthersAppId(boolean inPersonals) {
		// Uses field 1 for personals and field 3 otherwise.
		return field(otherAppsRedirectSettings.split(":"), inPersonals ? 1 : 3);
	}

	// cpCreditSettings: "<1 = paid posting on>:<credits per posting>"
	public static boolean isPaidPostingActivated(Context context) {
		// Any value starting with '1', such as '1:150' or '12', turns it on.
		return cpCreditSettings.trim().startsWith("1");
	}

	public static int postingPrice() {
		// Reads field 1, defaulting to 200 when missing, non-numeric or negative. For example,
		// '1:150' gives 150 and '1' gives 200.
		return parseBoundedInteger(field(cpCreditSettings.split(":"), 1), 200, 0, Integer.MAX_VALUE);
	}

	// The same device always falls in the same one of 100 buckets.
	public static boolean inCProMarket(Context context) {
		String id = cpCredits_androidDeviceId(context);
		// Masking the sign bit makes the hash non-negative before % 100, so the bucket lies in
		// 0–99. A negative hash would otherwise give a negative remainder and always pass the
		// test.
		int bucket = (id.hashCode() & 0x7fffffff) % 100;
		return bucket < cProMarketTriggerPercent;
	}

	public static String cpCredits_androidDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Returns an empty string when the platform gives no id.
		return id == null ? "" : id;
	}

	// Check code sent beside a hex value: the CRC-32 of the hex text, in decimal.
	public static String hexToCode(String hex) {
		// Computes CRC-32 over the UTF-8 bytes and returns it as an unsigned decimal from 0 to
		// 4294967295. Changing the case of a hex digit changes the code.
		CRC32 crc = new CRC32();
		crc.update(hex.getBytes(StandardCharsets.UTF_8));
		return "" + crc.getValue();
	}

	/*
	 * Parsing and encoding
	 */
	public static int parseBoundedInteger(String s, int dflt, int min, int max) {
		// Trims the input first. A value out of range gives dflt rather than being clamped, so ('
		// 150 ', 0, 0, 100) gives 0 while ('42', 0, 0, 100) gives 42. A null s throws inside the
		// try and also yields dflt.
		try {
			int v = Integer.parseInt(s.trim());
			return (v < min || v > max) ? dflt : v;
		} catch (Exception e) {
			return dflt;
		}
	}

	public static long parseBoundedLong(String s, long dflt, long min, long max) {
		// Follows the same rules as parseBoundedInteger, over the long range.
		try {
			long v = Long.parseLong(s.trim());
			return (v < min || v > max) ? dflt : v;
		} catch (Exception e) {
			return dflt;
		}
	}

	public static double parseBoundedDouble(String s, double dflt, double min, double max) {
		try {
			double v = Double.parseDouble(s.trim());
			// NaN passes both range comparisons, hence the explicit check. Infinities fall outside
			// any finite bounds and give dflt.
			return (v < min || v > max || Double.isNaN(v)) ? dflt : v;
		} catch (Exception e) {
			return dflt;
		}
	}

	// Flat "key" : "value" pairs (numbers may go unquoted), with or without the outer braces.
	public static HashMap<String, String> parseJsonResponse(String json) {
		// Collects every "key": value pair anywhere in the text, nested objects included, into one
		// flat map, and later duplicates overwrite earlier ones. Quoted values undo only \", \/
		// and \\ escapes. Unquoted values run up to whitespace, a comma, a quote or a bracket, so
		// true, null and numbers arrive as text. For example, {"a":"x\/y","n": 5} gives a=x/y and
		// n=5, and null input gives an empty map.
		HashMap<String, String> result = new HashMap<String, String>();
		if (json == null) return result;
		Matcher matcher = Pattern.compile("\"([^\"]+?)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\\s,\"{}\\[\\]]+))").matcher(json);
		while (matcher.find()) {
			String value = matcher.group(2) != null ? matcher.group(2).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\") : matcher.group(3);
			result.put(matcher.group(1), value);
		}
		return result;
	}

	public static String stringToHex(String s) {
		StringBuilder sb = new StringBuilder();
		// Writes two lowercase hex digits per UTF-8 byte, so 'a=' gives '613d' and 'é' gives
		// 'c3a9'.
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static String hexToString(String hex) {
		try {
			// Integer division drops an odd trailing digit. Any non-hex pair returns the input
			// unchanged rather than partial text. For example, '6869' gives 'hi'.
			byte[] bytes = new byte[hex.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return hex;
		}
	}

	public static String quotesToHexQuotes(String s) {
		// Uses the numeric character reference for a double quote. Text that already contains
		// '&#x22;' will not come back the same through hexQuotesToQuotes.
		return s.replace("\"", "&#x22;");
	}

	public static String hexQuotesToQuotes(String s) {
		return s.replace("&#x22;", "\"");
	}

	/*
	 * Dates
	 */
	// The parsed times carry their own zone, so no shift is needed.
	public static Date daylightSavingsCorrection(Date date) {
		// Returns the same Date instance it was given.
		return date;
	}

	public static long adTdateToMilliSeconds(String dateStr) {
		try {
			// Inserts a colon into a trailing four-digit offset so XXX can parse it:
			// '2016-08-02T10:03:00-0700' becomes '...-07:00'. A trailing 'Z' parses as it stands.
			// Failure gives -1.
			return dateFormat_T.parse(dateStr.trim().replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).getTime();
		} catch (Exception e) {
			return -1L;
		}
	}

	// e.g. "Tuesday, August 2, 2016 10:03 AM"
	public static long backpageDateToMilliSeconds(String dateStr) {
		try {
			// Collapses runs of whitespace, line breaks included, to single spaces first. The text
			// carries no zone, so it is read in the default time zone. Failure gives 0, not the -1
			// that adTdateToMilliSeconds returns.
			return new SimpleDateFormat("EEEE, MMMM d, yyyy h:mm a", Locale.US).parse(dateStr.replaceAll("\\s+", " ").trim()).getTime();
		} catch (Exception e) {
			return 0L;
		}
	}

	public static String millisecondsToDate(long ms) {
		// Formats in the default time zone to the minute, which is the pattern timeSincePosted
		// parses back.
		return dateFormat_SIMPLE.format(new Date(ms));
	}

	public static String timeSincePosted(String adDate) {
		try {
			// Unparsable or null text gives an empty string rather than ' ago'.
			return postedDateToReadableString(dateFormat_SIMPLE.parse(adDate), new Date()) + " ago";
		} catch (Exception e) {
			return "";
		}
	}

	public static String timeSincePostedTimestamp(int unixSecs) {
		// Multiplying by 1000L widens to long first, since int arithmetic would overflow for
		// current timestamps. Unlike timeSincePosted, the result has no ' ago' suffix.
		return postedDateToReadableString(new Date(unixSecs * 1000L), new Date());
	}

	public static String postedDateToReadableString(Date posted, Date now) {
		// Counts whole minutes, truncated, and a posted time in the future clamps to 0 mins. For
		// example, 59 minutes gives '59 mins', 61 gives '1 hour', 1500 (25 hours) gives '1 day',
		// and 2880 gives '2 days'.
		long min = Math.max(0L, (now.getTime() - posted.getTime()) / 60000L);
		if (min < 60) return min + (min == 1 ? " min" : " mins");
		long hours = min / 60;
		if (hours < 24) return hours + (hours == 1 ? " hour" : " hours");
		long days = hours / 24;
		return days + (days == 1 ? " day" : " days");
	}

	/*
	 * Location
	 */
	// Great-circle distance in miles.
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		// Uses the haversine formula with an Earth radius of 3958.8 miles. For example, the San
		// Francisco and Los Angeles coordinates above come out at about 347 miles.
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/*
	 * Images and files
	 */
	public static File getImageStorageDirectory(Context context) {
		// Can return null when external storage is unavailable, which is why downloadImage falls
		// back to the internal files directory.
		return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	}

	// fileName holds "._EXTENSION", replaced by the extension of the download.
	public static String downloadImage(String imageUrl, String fileName, Context context) {
		// The extension comes from the response Content-Type: png, then gif, else jpg. For
		// example, 'ad_12._EXTENSION' with image/png is saved as 'ad_12.png', and an existing file
		// of that name is overwritten. Returns the absolute path, or an empty string on any
		// failure.
		File dir = getImageStorageDirectory(context);
		if (dir == null) dir = context.getFilesDir();
		InputStream in = null;
		OutputStream out = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
			String type = connection.getContentType();
			String extension = (type != null && type.contains("png")) ? ".png" : (type != null && type.contains("gif")) ? ".gif" : ".jpg";
			File file = new File(dir, fileName.replace("._EXTENSION", extension));
			in = connection.getInputStream();
			out = new FileOutputStream(file);
			copy(in, out);
			return file.getAbsolutePath();
		} catch (Exception e) {
			return "";
		} finally {
			closeStream(in);
			closeStream(out);
		}
	}

	public static Bitmap downloadPhotoAsBitmap(String photoUrl, int width, int height) {
		return CachedImageDownload.downloadOrReadPhotoAsBitmap(photoUrl, null, width, height);
	}

	public static Bitmap read_and_scale_image(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions, without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// An unreadable file or one that is not an image gives null.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= maxWidth && opts.outHeight / (sample * 2) >= maxHeight) sample *= 2;
		// Fresh options clear inJustDecodeBounds, so the second pass decodes the pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) return null;
		float scale = Math.min(1.0f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
		// Images already within the limits are returned as decoded and are never enlarged.
		if (scale >= 1.0f) return bitmap;
		// Math.max(1, …) keeps each side at least one pixel, since createScaledBitmap rejects a
		// size of zero.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
	}

	// Rescales the photo file to at most 1024 px a side and rotates it, in place.
	public static void scale_rotate_image(String path, int degrees) {
		// The file is overwritten as JPEG at quality 85 whatever its original format. Rotation by
		// the given degrees is applied after scaling. An unreadable file is left untouched, and a
		// write error is swallowed.
		Bitmap bitmap = read_and_scale_image(path, 1024, 1024);
		if (bitmap == null) return;
		if (degrees != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} catch (IOException e) {
		} finally {
			closeStream(out);
		}
	}

	public static Bitmap getInnerSquare(Bitmap bitmap) {
		// Crops the centre to the shorter side. For example, 400×300 gives a 300×300 square
		// starting at x = 50.
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		CachedImageDownload.copy(in, out);
	}

	/**
	 * Forwards to CachedImageDownload.copy with a second output stream.
	 */
	public static void copy(InputStream in, OutputStream out, OutputStream outCopy) throws IOException {
		CachedImageDownload.copy(in, out, outCopy);
	}

	public static void closeStream(Closeable stream) {
		CachedImageDownload.closeStream(stream);
	}
}
