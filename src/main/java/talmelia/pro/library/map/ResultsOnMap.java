/*
 * Shows search results for a list of cities as pins on a Google map, one city and one result page
 * at a time. onCreate builds cityData, starts the DataLoadingDaemon thread and calls
 * parseCurrentCity, whose ParseCurrentCityTask fetches a results page through fetchResults and
 * getUrl and parses it into listings. The daemon polls listings and starts up to
 * MAX_CONCURRENT_HTML_DOWNLOADS MapListingLocationTask instances; each geocodes one ad's location
 * and hands the coordinates to addAMarker, which places the pin on the UI thread, records it in
 * mapMarker and refits the camera with adjustMap. Background work compares sessionId with
 * Globals.mapSessionId and drops its result once resetSession has issued a new id. The paging
 * buttons move through result pages using a stack of earlier URLs, and the city buttons move
 * through cities.
 */
package talmelia.pro.library.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import talmelia.pro.library.AdDisplay;
import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.ads.Ad;
import talmelia.pro.library.ads.CityAds;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Handles clicks for its own buttons and receives the map asynchronously through onMapReady; the
 * UI views are looked up once in onCreate, and the remaining fields carry paging, session and
 * loading state shared between the UI thread, the daemon thread and the AsyncTasks.
 */
public class ResultsOnMap extends Activity implements View.OnClickListener, OnMapReadyCallback {

	/**
	 * Assigned only in onMapReady; resetSession checks it for null because it can run before the
	 * map has been delivered.
	 */
	private GoogleMap mMap;

	TextView cityTitle;
	TextView cityUrl;
	TextView resultsCount;
	ProgressBar cityResultsProgress;
	/**
	 * Cap on MapListingLocationTask instances counted in htmlDownloadCount; resetSession briefly
	 * sets the counter one above this cap so the daemon launches nothing while the running tasks
	 * are being cancelled.
	 */
	private static final int MAX_CONCURRENT_HTML_DOWNLOADS = 10;

	TextView numbers;
	Button prevCity;
	Button nextCity;
	TextView popupTitleText;
	TextView popupLocationText;
	RelativeLayout popupLayout;
	Button prevResults;
	Button nextResults;
	Button viewPosting;
	Button back;
	/**
	 * Random id of the current result set, mirrored in Globals.mapSessionId; background work
	 * compares the two and discards its result when they differ.
	 */
	public int sessionId;

	/**
	 * Maps each pin to its index in listings; the info-window listener uses it to find the ad, and
	 * adjustMap uses its keys for the pin count and bounds. Being static, it is shared by every
	 * instance of this activity.
	 */
	public static HashMap<Marker, Integer> mapMarker = new HashMap<Marker, Integer>();
	/**
	 * Offset of the first shown listing within the city's results; the paging buttons move it by
	 * listings_step and mapRefresh shows it as "start+1 to start+n".
	 */
	int start = 0;
	int selectedLocationId = 0;

	// parsing of other Urls
	private boolean parseMore = false;
	/**
	 * Together with parseMore, a one-shot flag set by a paging button and cleared by the next
	 * fetchResults call, which then follows the next-page URL or pops storedUrls instead of
	 * building a fresh search URL.
	 */
	private boolean parsePrev = false;
	/**
	 * URL of the page fetched last; fetchResults pushes it onto storedUrls before moving forward,
	 * so prevResults can return to it.
	 */
	private String lastUrl = "";
	/**
	 * Stack of earlier page URLs for the current city, most recent last; the city buttons empty
	 * it.
	 */
	ArrayList<String> storedUrls = new ArrayList<String>();

	private Thread dlThread = null;
	/**
	 * Set when the screen is left; ends the daemon loop and stops geocoding tasks and queued
	 * marker runnables from placing pins.
	 */
	private boolean dataLoadingShouldStop = false;
	/**
	 * Set in onPause and cleared in onResume; while set, the daemon starts no geocoding and
	 * addAMarker queues its runnables in pausedMarkers.
	 */
	private boolean dataLoadingShouldPause = false;
	/**
	 * Number of geocoding tasks the daemon considers in flight: raised by the daemon thread,
	 * lowered in MapListingLocationTask.onPostExecute and clamped at zero there.
	 */
	int htmlDownloadCount = 0;

	/**
	 * Index into cityData of the city shown; it also selects the entry of cityCoordinates and the
	 * "::"-separated entry of urls.
	 */
	private int iCity = 0;
	/**
	 * One CityAds per city with its name and base URL; the parsers store the result count, posting
	 * link and next-page URL in it through setValues.
	 */
	public ArrayList<CityAds> cityData = new ArrayList<CityAds>();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.map);
		newSessionId();
		setCitiesForAds();
		storedUrls.clear();

		// Initialises the maps library before the fragment is used and before
		// BitmapDescriptorFactory builds pin icons.
		MapsInitializer.initialize(this);
		MapFragment mMapFrag = (MapFragment) getFragmentManager()
				.findFragmentById(R.id.map_location_viewer);
		// The map arrives later through onMapReady; until then mMap is null.
		mMapFrag.getMapAsync(this);

		cityTitle = (TextView) findViewById(R.id.cityTitleTextForMapBrowser);
		cityUrl = (TextView) findViewById(R.id.cityUrlTextForMapBrowser);
		resultsCount = (TextView) findViewById(R.id.resultsTextForMapBrowser);
		cityResultsProgress = (ProgressBar) findViewById(R.id.progress);

		numbers = (TextView) findViewById(R.id.numbers);
		numbers.setVisibility(View.GONE);

		popupTitleText = (TextView) findViewById(R.id.popupTitleText);
		popupLocationText = (TextView) findViewById(R.id.popupLocationText);
		popupLayout = (RelativeLayout) findViewById(R.id.popUpLayout);
		popupLayout.setVisibility(View.GONE);

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);

		nextCity = (Button) findViewById(R.id.nextCity);
		nextCity.setOnClickListener(this);
		prevCity = (Button) findViewById(R.id.prevCity);
		prevCity.setOnClickListener(this);
		prevResults = (Button) findViewById(R.id.prevResults);
		prevResults.setOnClickListener(this);
		// The paging buttons stay hidden until mapRefresh decides from storedUrls and nextUrl
		// whether a previous or next page exists.
		prevResults.setVisibility(View.GONE);
		nextResults = (Button) findViewById(R.id.nextResults);
		nextResults.setOnClickListener(this);
		nextResults.setVisibility(View.GONE);

		// The daemon runs until dataLoadingShouldStop is set, polling listings for ads still to be
		// geocoded.
		dlThread = new Thread(new DataLoadingDaemon());
		dlThread.start();
		// With an empty cityData this does nothing and no page is fetched.
		parseCurrentCity();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		LatLng SanFrancisco = new LatLng(37.7749295, -122.4194155);
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(SanFrancisco, 8));

		mMap.clear();

		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Looks the pin up in mapMarker to get the ad's index in listings; every pin added
				// by addAMarker is registered there.
				int i_ad = mapMarker.get(marker).intValue();
				Globals.resultsAdId = i_ad;
				// AdDisplay reads the ad through these globals, and the list object itself is
				// handed over, not a copy.
				Globals.resultsListings = listings;
				// let this listing be parsed again
				if (i_ad < listings.size()) {
					listings.get(i_ad).adCurrentlyParsing = false;
					listings.get(i_ad).alreadyParsed = false;
				}

				// Sends a local broadcast with action "recordEvent" and eventType "2" before
				// opening the ad page.
				LocalBroadcastManager.getInstance(ResultsOnMap.this)
						.sendBroadcast(
								new Intent("recordEvent").putExtra("eventType",
										"2"));

				Intent adPageIntent = new Intent(ResultsOnMap.this,
						AdDisplay.class);
				adPageIntent.putExtra("inFavorites", false);
				startActivity(adPageIntent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		dataLoadingShouldPause = false;
		ArrayList<Runnable> pending = new ArrayList<Runnable>(pausedMarkers);
		pausedMarkers.clear();
		for (Runnable marker : pending) {
			marker.run();
		}
	}

	@Override
	protected void onDestroy() {
		// The stop flag is set before the reset so the daemon exits its loop and queued or late
		// marker runnables place nothing; cleanLevel 0 leaves listings in place.
		dataLoadingShouldStop = true;
		resetSession(0);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		dataLoadingShouldPause = true;
	}

	/**
	 * cleanLevel 1 also empties listings; any other value keeps them. Raising htmlDownloadCount to
	 * 11 first stops the daemon from launching tasks during cancellation, the new session id makes
	 * in-flight work discard its result, and the counter returns to 0 because cancelled AsyncTasks
	 * get onCancelled instead of onPostExecute and would not lower it themselves. Example: with 10
	 * tasks running the counter goes 10, 11, then 0.
	 */
	public void resetSession(int cleanLevel) {
		htmlDownloadCount = MAX_CONCURRENT_HTML_DOWNLOADS + 1;
		stopBackgroundTasks();
		newSessionId();
		if (cleanLevel == 1) {
			synchronized (listings) {
				listings.clear();
			}
		}
		htmlDownloadCount = 0;
		mapMarker.clear();
		if (mMap != null) {
			mMap.clear();
		}
	}

	public void newSessionId() {
		// Yields an integer in the range 0 to 999,999,999; the global copy is what background work
		// compares against.
		sessionId = (int) (Math.random() * 1e9);
		Globals.mapSessionId = sessionId;
	}

	public void stopBackgroundTasks() {
		// Holding the bgTasks lock makes task self-removal in onPostExecute wait until this loop
		// is done; cancel(true) also interrupts a task's running background thread.
		synchronized (bgTasks) {
			while (bgTasks.size() > 0) {
				AsyncTask<?, ?, ?> bgTask = bgTasks.get(0);
				if (bgTask != null) {
					bgTask.cancel(true);
					bgTasks.remove(bgTask);
				}
			}
		}
	}

	public void parseCurrentCity() {
		if (iCity < cityData.size()) {
			nextCity.setVisibility(View.GONE);
			prevCity.setVisibility(View.GONE);
			numbers.setVisibility(View.GONE);
			nextResults.setVisibility(View.GONE);
			prevResults.setVisibility(View.GONE);
			cityTitle.setText(cityData.get(iCity).cityName);
			cityUrl.setText(cityData.get(iCity).cityUrl);
			String url = cityData.get(iCity).cityUrl.replace("http://", "")
					.replace("https://", "");
			if (url.endsWith("/")) {
				url = url.substring(0, url.length() - 1);
			}
			cityUrl.setText(url);
			activateLoadingProgressBar();
			// The task is registered in bgTasks so resetSession can cancel it.
			synchronized (bgTasks) {
				bgTasks.add(new ParseCurrentCityTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR));
			}
			cityResultsProgress.setVisibility(View.VISIBLE);
			resultsCount.setVisibility(View.GONE);
		}
	}

	public void setCitiesForAds() {
		// Builds cityData from one of two sources. For normal searches it copies
		// Globals.currentlySelectedCityList. When opened from alerts or saved searches it reads
		// the intent extras: "urls" is kept for fetchResults, and "cities" holds newline-separated
		// entries of "::"-separated fields, where two fields give name and URL, six fields give
		// name and the fourth field as URL, and other counts are skipped.
		cityData.clear();
		if (!Globals.fromAlerts && !Globals.fromSavedSearches) {
			for (int k = 0; k < Globals.currentlySelectedCityList.size(); k++) {
				cityData.add(new CityAds(
						Globals.currentlySelectedCityList.get(k).name,
						Globals.currentlySelectedCityList.get(k).cityUrl));
			}
		} else {
			Bundle b = getIntent().getExtras();
			if (b != null) {
				urls = b.getString("urls");
				String[] cities = b.getString("cities").split("\n");
				for (int i = 0; i < cities.length; i++) {
					String[] cityComponents = cities[i].split("::");
					if (cityComponents.length == 2) {
						cityData.add(new CityAds(cityComponents[0],
								cityComponents[1]));
					} else if (cityComponents.length == 6) {
						cityData.add(new CityAds(
								cityComponents[0], cityComponents[3]));
					}
				}
			}
		}
		System.gc();
		// Coordinates are indexed by position in Globals.currentlySelectedCityList, which is also
		// the source of cityData for normal searches.
		readCityCoordinates();
		System.gc();
	}

	/**
	 * "::"-separated feed URLs from the intent extras, one per city, indexed by iCity in
	 * fetchResults.
	 */
	String urls = "";

	public void mapRefresh() {
		// Called after each geocoding task: the previous button shows when storedUrls holds a
		// page, the next button when the city has a next URL, and the range label is built from
		// start, e.g. start 25 with 25 listings gives "26 to 50".
		if (storedUrls.size() > 0) {
			prevResults.setVisibility(View.VISIBLE);
		} else {
			prevResults.setVisibility(View.GONE);
		}
		if (cityData.get(iCity).nextUrl.length() > 0) {
			nextResults.setVisibility(View.VISIBLE);
		} else {
			nextResults.setVisibility(View.GONE);
		}
		numbers.setText((start + 1) + " to " + (start + listings.size()));
		numbers.setVisibility(View.VISIBLE);
		adjustMap();
	}

	/**
	 * Fits the camera to the pins' bounding box enlarged by 20%, with each span at least 0.01
	 * degrees. Example: pins at latitudes 37.70 and 37.80 give centre 37.75 and span 0.12, so
	 * bounds 37.69 to 37.81; a single pin gives a span of 0 raised to 0.01, i.e. 0.005 on each
	 * side.
	 */
	public void adjustMap() {
		if (mapMarker.size() > 0) {
			double min_lat = 1000000.0;
			double max_lat = -100000.0;
			double min_lon = 1000000.0;
			double max_lon = -100000.0;

			for (Marker marker : mapMarker.keySet()) {
				if (min_lat > marker.getPosition().latitude) {
					min_lat = marker.getPosition().latitude;
				}
				if (min_lon > marker.getPosition().longitude) {
					min_lon = marker.getPosition().longitude;
				}
				if (max_lat < marker.getPosition().latitude) {
					max_lat = marker.getPosition().latitude;
				}
				if (max_lon < marker.getPosition().longitude) {
					max_lon = marker.getPosition().longitude;
				}
			}

			double center_lat = (max_lat + min_lat) / 2.0;
			double center_lon = (max_lon + min_lon) / 2.0;
			double delta_lat = 1.2 * (max_lat - min_lat);
			double delta_lon = 1.2 * (max_lon - min_lon);

			if (delta_lat < 0.01) {
				delta_lat = 0.01;
			}
			if (delta_lon < 0.01) {
				delta_lon = 0.01;
			}

			min_lat = center_lat - delta_lat / 2.0;
			min_lon = center_lon - delta_lon / 2.0;
			max_lat = center_lat + delta_lat / 2.0;
			max_lon = center_lon + delta_lon / 2.0;

			LatLng southwest = new LatLng(min_lat, min_lon);
			LatLng northeast = new LatLng(max_lat, max_lon);
			LatLngBounds bounds = new LatLngBounds(southwest, northeast);

			// With fewer than three pins the camera jumps; from three on it animates.
			if (mapMarker.size() < 3) {
				mMap.moveCamera(CameraUpdateFactory
						.newLatLngBounds(bounds, 0));
			} else {
				mMap.animateCamera(CameraUpdateFactory
						.newLatLngBounds(bounds, 0));
			}
		}
	}

	/**
	 * Fetches the current city's page off the UI thread and parses it on the UI thread; currentUrl
	 * holds the URL actually fetched so parseResults can derive the next page from it.
	 */
	private class ParseCurrentCityTask extends
			AsyncTask<Void, Void, String> {
		String currentUrl = "";

		@Override
		public String doInBackground(Void... params) {
			// fetchResults reads and clears the paging flags and changes storedUrls and lastUrl
			// from this background thread.
			String[] r = fetchResults(Globals.currentQueryString,
					cityData.get(iCity).cityUrl);
			currentUrl = r[0];
			String htmlData = r[1];
			return htmlData;
		}

		@Override
		public void onPostExecute(String results) {
			synchronized (bgTasks) {
				bgTasks.remove(this);
			}
			hideLoadingProgressBar();
			if (Globals.currentlySelectedCategory.code.equals("!!!")) {
				parseBestOfTalmeliaList(results);
			} else {
				parseResults(results, currentUrl);
			}
			if (iCity < cityData.size() - 1) {
				nextCity.setVisibility(View.VISIBLE);
			} else {
				nextCity.setVisibility(View.GONE);
			}
			if (iCity > 0) {
				prevCity.setVisibility(View.VISIBLE);
			} else {
				prevCity.setVisibility(View.GONE);
			}
			if (cityData.get(iCity).nextUrl.length() > 0) {
				resultsCount.setText((start + listings.size()) + "+");
			} else {
				resultsCount.setText((start + listings.size()) + "");
			}
			cityResultsProgress.setVisibility(View.GONE);
			resultsCount.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Chooses the URL in one of three ways: forward (push lastUrl, then build from the city's
	 * nextUrl), back (pop storedUrls) or fresh (getUrl, or the intent's per-city URL). Spaces
	 * become "+", the URL is remembered in lastUrl, and the result is {url, page body}.
	 */
	public String[] fetchResults(String query, String baseUrl) {
		String url = "";

		if (parseMore) {
			parseMore = false;
			storedUrls.add(lastUrl);
			if (cityData.get(iCity).nextUrl.startsWith("/")) {
				String[] cc = cityData.get(iCity).cityUrl.split("://");
				if (cc.length > 1) {
					url = cc[0] + "://" + cc[1].split("/")[0]
							+ cityData.get(iCity).nextUrl;
				} else {
					url = (cityData.get(iCity).cityUrl + cityData.get(iCity).nextUrl)
							.replaceAll("//", "/").replaceAll(":/", "://");
				}
			} else {
				// A nextUrl containing "index" is a page name inside the category directory, so it
				// is appended to cityUrl plus the category code with exactly one slash between
				// parts; any other nextUrl is used as it is.
				if (cityData.get(iCity).nextUrl.contains("index")) {
					if (cityData.get(iCity).cityUrl.endsWith("/")) {
						url = cityData.get(iCity).cityUrl
								+ Globals.currentlySelectedCategory.code + "/"
								+ cityData.get(iCity).nextUrl;
					} else {
						url = cityData.get(iCity).cityUrl + "/"
								+ Globals.currentlySelectedCategory.code + "/"
								+ cityData.get(iCity).nextUrl;
					}
				} else {
					url = cityData.get(iCity).nextUrl;
				}
			}
		} else if (parsePrev && storedUrls.size() > 0) {
			parsePrev = false;
			int lastI = storedUrls.size() - 1;
			url = storedUrls.get(lastI);
			storedUrls.remove(lastI);
		} else {
			if (!Globals.fromAlerts && !Globals.fromSavedSearches) {
				url = getUrl(query, baseUrl);
			} else {
				// In alert or saved-search mode the city's own feed URL is taken from the
				// "::"-separated list by iCity.
				url = Globals.ensureRSS(urls.split("::")[iCity]);
			}
		}
		url = url.replace(" ", "+");
		lastUrl = url;
		String htmlData = FetchHttpData.fetch_withUserAgent(url, Globals.userAgent, "");
		return new String[] { url, htmlData };
	}

	public String getUrl(String query, String baseUrl) {
		// Builds the query string from the search text, the main category's filter suffix, a
		// sale_date parameter for the "gms" category and the neighbourhood suffix. Replacing
		// "%2526" with "%26" undoes one level of percent-encoding, since "%25" encodes "%".
		String queryStr = ("?query=" + query).replace(" ", "+");
		String mainCat = Globals.options.selectedMainCategory.code;
		queryStr += (Globals.FILTERING.get(mainCat) != null ? Globals.FILTERING
				.get(mainCat) : "");
		if (Globals.options.selectedCategory.code.equals("gms")) {
			queryStr += "&sale_date=-";
		}
		queryStr = queryStr.replace("%2526", "%26");
		queryStr += neighborhood_selector(); // + filtering by neighborhood(s)

		String url = baseUrl;
		if (url.length() > 0 && url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		String subCityCode = "";
		if (url.length() > 4
				&& url.lastIndexOf('/') == (url.length() - 4)) {
			subCityCode = url.substring(url.length() - 3, url.length());
			url = url.substring(0, url.length() - 4);
		}
		if (queryStr.equals("")) {
			url += ("/" + Globals.currentlySelectedCategory.code + "/");
		} else {
			if (subCityCode.equals("")) {
				url += ("/search/" + Globals.currentlySelectedCategory.code + queryStr);
			} else {
				url += ("/search/" + Globals.currentlySelectedCategory.code
						+ "/" + subCityCode + queryStr);
			}
		}
		// Collapses doubled slashes, then restores the ones the scheme needs.
		url = Globals.ensureRSS(url.replace("//", "/").replace("http:/",
				"http://").replace("https:/", "https://"));
		// The "!!!" category maps to a fixed best-of page; only the first query parameter is kept
		// and renamed, e.g. "?query=bike&x=1" appends "?q=bike".
		if (url.contains("!!!")) {
			url = "http://www.craigslist.org/about/best/all/";
			if (queryStr.length() > 0 && queryStr.contains("query=")) {
				String qLine = queryStr.split("&")[0];
				if (qLine.contains("?query=")) {
					qLine = qLine.replace("query=", "q=");
					url += qLine;
				}
			}
		}
		return url;
	}

	private String neighborhood_selector() {
		// Globals.nhoodFilter has the form "city:<index>:::<suffix>" and applies only to the city
		// at that index, e.g. "city:2:::&nh=5" yields "&nh=5" when iCity is 2 and "" otherwise.
		return Globals.nhoodFilter.startsWith("city:" + iCity + ":::") ? Globals.nhoodFilter
				.split(":::")[1] : "";
	}

	public void parseBestOfTalmeliaList(String htmlData) {
		// Splits the page on "</p>" and reads links only between a header marker ("<big>" or a
		// bchead class) and a footer marker. A line mentioning "next 100" supplies the next-page
		// URL and turns reading off. Each href="x">title< pair pointing to an .htm page becomes an
		// Ad; the city's count is stored as 0 with the next URL.
		int readLinks = 0;
		String nextUrl = "";
		String lines[] = htmlData.split("</p>");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.contains("<big>") || line.contains("class=\"bchead")) {
				readLinks = 1;
			}
			if (readLinks == 1
					&& (line.contains("class=\"clfooter") || line
							.contains("<li>Copyright"))) {
				readLinks = 0;
			}
			if (line.contains("next 100")) {
				String[] hrefTokens = line.split("href=");
				for (int j = 0; j < hrefTokens.length; j++) {
					if (hrefTokens[j].contains("next 100")) {
						String url = hrefTokens[j].split(">")[0];
						// Quotes are stripped and HTML entities decoded; a relative link is made
						// absolute on the fixed host and a doubled slash after the domain is
						// collapsed.
						url = Html.fromHtml(url.replace("\"", "")).toString();
						if (url.contains("http:/")) {
							nextUrl = url;
						} else {
							nextUrl = "http://www.craigslist.org/" + url;
						}
						nextUrl = nextUrl.replace("org//", "org/");
						readLinks = 0;
					}
				}
			}

			if (readLinks == 1) {
				String[] parTokens = line.split("<p");
				for (int k = 0; k < parTokens.length; k++) {
					String[] hrefTokens = parTokens[k].split("href");
					for (int m = 0; m < hrefTokens.length; m++) {
						String cHref = hrefTokens[m];
						// The three groups are the link target, the link text up to the next tag
						// and the remainder of the token.
						String patternStr = "=\"([^\"]*)\">([^<]*)<(.*)";
						Pattern p1 = Pattern.compile(patternStr);
						Matcher m1 = p1.matcher(cHref);
						if (m1.matches()) {
							String listingHref = m1.group(1);
							String listingTitle = m1.group(2);
							if (listingHref.indexOf(".htm") != -1) {
								String adUrl = "";
								if (listingHref.contains("http:")) {
									adUrl = listingHref;
								} else {
									adUrl = "http://www.craigslist.org/"
											+ listingHref;
								}
								adUrl = adUrl.replace("org//", "org/");
								String adTitle = listingTitle;
								String adDate = "";
								String firstToken = parTokens[k].split(" - ")[0];
								// The text before the first " - " counts as a date only when it
								// contains " 20".
								if (firstToken.contains(" 20")) {
									adDate = firstToken;
								}
								adDate = adDate.replace(">", "");
								String adPrice = "";
								if (adTitle.contains("$")) {
									String adStr = adTitle;
									// Takes the digits right after the first "$" in the title,
									// e.g. "Bike $120 obo" gives "$120".
									String prRef = adStr.substring(adStr
											.indexOf("$"));
									patternStr = "\\$(\\d+)(.*)";
									Pattern pricePattern = Pattern.compile(patternStr);
									Matcher priceMatcher = pricePattern.matcher(prRef);
									if (priceMatcher.matches()) {
										int pr = Integer.parseInt(priceMatcher.group(1));
										adPrice = "$" + pr;
									}
								}
								// Defaults to 1 and becomes 2 only when " img</span>" is present
								// and " pic</span>" is not.
								int picImg = 1;
								if (cHref.indexOf(" pic</span>") != -1) {
									picImg = 1;
								} else if (cHref.indexOf(" img</span>") != -1) {
									picImg = 2;
								}
								String adLocation = "";
								// The location is the last piece of text before a tag that is
								// exactly three characters long with no space.
								String[] closeBra = parTokens[k].split(">");
								for (int n = 0; n < closeBra.length; n++) {
									String readOut = closeBra[n].split("<")[0];
									if (readOut.length() == 3
											&& !readOut.contains(" ")) {
										adLocation = readOut;
									}
								}
								adTitle = Html.fromHtml(adTitle).toString();

								listings.add(new Ad(adTitle, adUrl, adDate,
										adLocation, adPrice, picImg,
										Globals.options.selectedCategory.code));
							}
						}
					}
				}
			}
		}
		cityData.get(iCity).setValues(0, "", nextUrl);
	}

	/**
	 * Written by the parsers and read by the daemon, the geocoding tasks and addAMarker; the
	 * daemon, the tasks and parseResults guard it with synchronized blocks on the list itself.
	 */
	public ArrayList<Ad> listings = new ArrayList<Ad>();

	public void parseResults(String htmlData, String url) {
		// Replace pictures highlight mark
		htmlData = htmlData.replaceAll("(?s)<sup>([^<]+?)</sup>", "$1");
		// remove conflicting data from CDATA sections
		htmlData = htmlData.replaceAll("(?s)<!\\[CDATA\\[([^<\\]]+).*?\\]\\]>",
				"$1");

		Pattern pattern_item = Pattern.compile("<item(>| [^>]*?>)(.+?)</item",
				(Pattern.DOTALL));
		Pattern pattern_record = Pattern.compile("<([^>]+?)>([^<]+?)</",
				(Pattern.DOTALL));
		// Splits a title into text, optional " (location)", optional price (a non-digit followed
		// by digits, or digits followed by "yr"), optional " Nbd" and optional area. Example:
		// "Nice flat (Downtown) $1500 2bd 800sqft" gives title "Nice flat - 2bd -
		// 800ft<sup>2</sup>", location "Downtown" and price "$1500"; a year such as " 2005yr" is
		// stored as "2005".
		Pattern pattern_titlePrice = Pattern
				.compile(
						"^(.+?)( \\([^\\)]+?\\)){0,1}( ([^0-9][0-9]+?)| ([0-9]+?)yr){0,1}( [0-9]+bd){0,1}( [0-9]+(?:sqft|ft2)){0,1}$",
						(Pattern.DOTALL));
		Pattern pattern_thumbImg = Pattern.compile(
				"<enc:enclosure[^>]+?resource=\"([^\"]+?)\"", (Pattern.DOTALL));
		Matcher matcher_item = pattern_item.matcher(htmlData);
		Matcher matcher_record = null;
		Matcher matcher_titlePrice = null;
		Matcher matcher_thumbImg = null;
		int n_listings = 0;
		while (matcher_item.find()) {
			String item = matcher_item.group(2);
			String adTitle = "";
			String adDate = "";
			String adLocation = "";
			String adPrice = "";
			String adUrl = "";
			String adDescription = "";
			String adThumbUrl = "";
			int adPicImg = 2;

			n_listings += 1;
			// Entities are decoded after the item has been cut out, so escaped markup inside
			// values becomes real text before the record pattern runs.
			item = StringEscapeUtils.unescapeHtml(item);

			matcher_record = pattern_record.matcher(item);
			while (matcher_record.find()) {
				String name = matcher_record.group(1);
				String value = matcher_record.group(2);
				if (name.equals("title")) {
					matcher_titlePrice = pattern_titlePrice.matcher(value);
					if (matcher_titlePrice.find()) {
						adTitle = matcher_titlePrice.group(1);
						if (matcher_titlePrice.group(2) != null) {
							adLocation = matcher_titlePrice.group(2)
									.replaceAll("\\(([^\\)]+?)\\)", "$1")
									.replaceAll("^ ", "");
						}
						if (matcher_titlePrice.group(3) != null) {
							adPrice = matcher_titlePrice.group(3)
									.replaceAll("^ ", "").replaceAll("yr$", "");
						}
						if (matcher_titlePrice.group(6) != null) {
							adTitle += " -" + matcher_titlePrice.group(6);
						}
						if (matcher_titlePrice.group(7) != null) {
							adTitle += " -"
									+ matcher_titlePrice.group(7).replace(
											"sqft", "ft<sup>2</sup>");
						}
						adTitle = adTitle.replace("ft2", "ft<sup>2</sup>");
					} else {
						adTitle = value;
					}
				} else if (name.equals("link")) {
					adUrl = value;
				} else if (name.equals("dc:date")) {
					try {
						// An unparsable date is skipped and adDate stays empty.
						Date date = Globals.dateFormat_T.parse(value);
						date = Globals.daylightSavingsCorrection(date);
						adDate = Globals.dateFormat_SIMPLE.format(date);
					} catch (Exception e) {
						// the date is optional, continue without it
					}
				} else if (name.equals("description")) {
					adDescription = value.replace(" [...]", "...");
				}
			}

			matcher_thumbImg = pattern_thumbImg.matcher(item);
			if (matcher_thumbImg.find()) {
				adThumbUrl = matcher_thumbImg.group(1);
			}

			// parseResults runs after the page was fetched in the background; if resetSession ran
			// meanwhile, the ids differ and the items are dropped.
			if (sessionId == Globals.mapSessionId) {
				synchronized (listings) {
					Ad ad = new Ad(adTitle, adUrl, adDate, adLocation,
							adPrice, adPicImg,
							Globals.options.selectedCategory.code);
					ad.adText = adDescription;
					if (adThumbUrl.length() > 0) {
						ad.adImgURL.add(adThumbUrl);
					}
					listings.add(ad);
				}
			}
		}

		String nextUrl = "";
		// A next page is assumed only with at least 25 items. "index.rss" becomes "index25.rss"
		// for 25 items, "index25.rss" becomes "index50.rss", an existing s=25 becomes s=50, and
		// otherwise "&s=25" or "?s=25" is appended.
		if (n_listings >= 25) {
			if (url.contains("index")) {
				if (url.contains("index.rss")) {
					nextUrl = url.replace("index", "index" + n_listings);
				} else {
					Matcher matcher_index = Pattern.compile("index([0-9]+?)\\.").matcher(url);
					if (matcher_index.find()) {
						nextUrl = matcher_index.replaceFirst("index"
								+ (Integer.parseInt(matcher_index.group(1)) + n_listings) + ".");
					}
				}
			} else {
				Pattern pattern_s = Pattern.compile("([\\?&])s=([0-9]+)");
				Matcher matcher_s = pattern_s.matcher(url);
				if (matcher_s.find()) {
					String symb = matcher_s.group(1);
					int n = Integer.parseInt(matcher_s.group(2));
					nextUrl = matcher_s.replaceFirst(symb + "s=" + (n + n_listings));
				} else if (url.contains("?")) {
					nextUrl = url + "&s=" + n_listings;
				} else {
					nextUrl = url + "?s=" + n_listings;
				}
			}
		}
		// The page size is fixed once per city from the first page of 25 or 100 listings that has
		// a next page; while it stays 0, the paging buttons do not move start.
		if (listings_step == 0 && nextUrl.length() > 0
				&& (listings.size() == 25 || listings.size() == 100)) {
			listings_step = listings.size();
		}
		// A stale session leaves the city's stored values untouched.
		if (sessionId == Globals.mapSessionId) {
			cityData.get(iCity).setValues(n_listings, "", nextUrl);
		}
	}

	public void parseResults_nonRSS(String htmlData) {
		int readLinks = 0;
		String dateStr = null;
		int nFound = 0;
		boolean foundFoundTag = false;
		String postHref = "";
		String nextUrl = "";
		boolean nearbyTriggered = false;

		// patterns for listings
		final String SP1_ptrn = "<h4";
		final String SP2_ptrn = "<h4[^>]*?>([^<]*?)<.*";
		final String SP3_ptrn = "<!-- sphinx:";
		final String SP4_ptrn = "class=\"row";
		final String SP5_ptrn = "https://post.craigslist.org";
		final String SP6_ptrn = "<p>";
		final String SP7_ptrn = "<div id=\"footer";
		final String SP8_ptrn = "Copyright";

		// patterns for unique listings
		final String UP2_ptrn = " pic</span>";
		final String UP3_ptrn = " img</span>";
		final String UP4_ptrn = "<small class=";
		final String UP7_ptrn = "- $";
		final String UP9_ptrn = "-";
		final String UP10_ptrn = "$";

		// patterns for other text
		final String XP1_ptrn = ">$";

		String lines[] = htmlData.split("</p>");
		for (int i = 0; i < lines.length; i++) {
			// An <h4> heading starts a date group; its text becomes the date for the following
			// listings, or "--" when the heading does not match.
			int ind = lines[i].indexOf(SP1_ptrn);
			if (ind != -1) {
				readLinks = 1;
				String str1 = lines[i].substring(ind);
				Pattern p1 = Pattern.compile(SP2_ptrn);
				Matcher m1 = p1.matcher(str1);
				if (m1.matches()) {
					dateStr = m1.group(1).trim();
				} else {
					dateStr = "--";
				}
			}

			if (readLinks != 1) {
				ind = lines[i].indexOf(SP3_ptrn);
				int ind1 = lines[i].indexOf(SP4_ptrn);
				// After the nearby-areas cutoff, row markers no longer switch reading back on.
				if ((ind != -1 || ind1 != -1) && !nearbyTriggered) {
					readLinks = 1;
				}
			}

			if (postHref == null) {
				ind = lines[i].indexOf(SP5_ptrn);
				if (ind != -1) {
					String str1 = lines[i].substring(ind);
					Pattern p1 = Pattern.compile("(.*[^\"])(.*)");
					Matcher m1 = p1.matcher(str1);
					if (m1.matches()) {
						postHref = m1.group(1);
						postHref = postHref.split("\"")[0].trim();
					}
				}
			}

			ind = lines[i].indexOf("Found: ");
			// Only the first "Found:" count is read, e.g. "Found: 240 Displaying..." gives 240.
			if (ind != -1 && nFound == 0) {
				foundFoundTag = true;
				String str1 = lines[i].substring(ind);
				Pattern p1 = Pattern.compile("Found: (\\d*)(.*)");
				Matcher m1 = p1.matcher(str1);
				if (m1.matches()) {
					nFound = Integer.parseInt(m1.group(1));
				}
			}
			if (foundFoundTag && readLinks == 0 && lines[i].indexOf(SP6_ptrn) != -1) {
				readLinks = 1;
			}
			if (readLinks == 1 && lines[i].indexOf(SP7_ptrn) != -1) {
				readLinks = 0;
			}
			if (readLinks == 1 && Globals.options.EXCLUDE_NEARBY
					&& (lines[i].indexOf("from NEARBY areas") != -1)) {
				readLinks = 0;
				nearbyTriggered = true;
			}
			if (readLinks == 1 && lines[i].indexOf(SP8_ptrn) != -1) {
				readLinks = 0;
			}

			// Matches a link whose text is one of the next-page labels; a later match on the page
			// overrides an earlier one.
			Pattern p2 = Pattern
					.compile("href=[\"']([^\"']+?)[\"'][^>]*?>[^<]*(next &gt;|next 100|Next &#187;|<span[^\"]+?\"nplabel[^>]*?>next)");
			Matcher m2 = p2.matcher(lines[i]);
			if (m2.find()) {
				String url = m2.group(1);
				nextUrl = Html.fromHtml(url.replace("\"", "")).toString()
						.trim();
			}
			if (readLinks == 1) {
				boolean divHit = false;
				String pLine = "";
				// Only the text between the first and second "<p" on the line is examined.
				String p[] = lines[i].split("<p");
				if (p.length > 1) {
					pLine = p[1];
				}
				if (!pLine.equals("")) {
					int adPicImg = 1;
					if (pLine.contains(UP2_ptrn)) {
						adPicImg = 1;
					} else if (pLine.contains(UP3_ptrn)) {
						adPicImg = 2;
					}
					if (pLine.contains(UP4_ptrn)) {
						String partB = pLine.split(UP4_ptrn)[1];
						if (partB.contains("</a>")) {
							String partA = partB.split("</a>")[0];
							if (partA.contains(">")) {
								String[] listA = partA.split(">");
								Html.fromHtml(listA[listA.length - 1].trim())
										.toString();
							}
						}
					}
					String adUrl = "";
					String adTitle = "";

					String[] ss = pLine.split("href");
					for (String hrefToken : ss) {
						String patternStr = "=\"([^\"]*)\">([^<]*)<(.*)";
						Pattern p1 = Pattern.compile(patternStr);
						Matcher m1 = p1.matcher(hrefToken);
						if (m1.matches() && !divHit) {
							// Accepts .htm links unless they are index pages ending in "00.htm",
							// e.g. "index100.htm" is skipped; when several links qualify, the last
							// one wins.
							if (m1.group(1).contains(".htm")
									&& (!m1.group(1).contains("index") || !m1
											.group(1).contains("00.htm"))) {
								String listingHref = m1.group(1);
								String listingTitle = m1.group(2);
								if (listingHref.contains("http:")) {
									adUrl = listingHref.trim();
								} else {
									adUrl = cityData.get(iCity).cityUrl
											+ listingHref;
								}

								if (listingHref.startsWith("/")) {
									String topUrl = cityData.get(iCity).cityUrl;
									if (topUrl.indexOf("//") != -1) {
										String tUrl = topUrl
												.substring(topUrl
														.indexOf("//") + 2);
										if (tUrl.indexOf("/") != -1) {
											topUrl = topUrl
													.substring(
															0,
															topUrl.indexOf("//")
																	+ tUrl.indexOf("/")
																	+ 2);
											adUrl = topUrl + listingHref.trim();
										}
									}
								}
								adTitle = listingTitle.trim();
							}
						}
					}
					if (adUrl.length() > 0) {
						String adDate = dateStr;
						String adPrice = "";
						// Matches only when the rest of the line after "- " has no whitespace;
						// markup from "<" on is cut, e.g. "- $1500</a>" gives "$1500", which is
						// then removed from the title.
						ind = pLine.indexOf(UP7_ptrn);
						if (ind != -1) {
							String priceStart = pLine.substring(ind);
							String patternStr = "- (\\S*)";
							Pattern pattern = Pattern.compile(patternStr);
							Matcher m = pattern.matcher(priceStart);
							if (m.matches()) {
								adPrice = m.group(1);
								// cut off trailing markup
								if (adPrice.contains("<")) {
									adPrice = adPrice.substring(0,
											adPrice.indexOf("<")).trim();
								}
								adTitle = adTitle.replace("- " + adPrice, "");
								adTitle = adTitle.replace(adPrice, "");
								adTitle = adTitle.replace("- -", "").trim();
							}
						} else {
							// Otherwise scans from the first "-" for a currency sign and takes the
							// digits right after it, e.g. "- bike $90" gives "$90".
							ind = pLine.indexOf(UP9_ptrn);
							if (ind != -1) {
								String priceStart = pLine.substring(ind);
								while (priceStart != null) {
									ind = priceStart.indexOf(UP10_ptrn);
									if (ind == -1) {
										ind = priceStart.indexOf(49827);
									}
									if (ind != -1) {
										String dollarStart = priceStart
												.substring(ind + 1);
										String patternStr = "(\\d*)(.*)";
										Pattern pattern = Pattern
												.compile(patternStr);
										Matcher m = pattern.matcher(dollarStart);
										if (m.matches()) {
											adPrice = "$"
													+ m.group(1).trim();
											priceStart = null;
										} else {
											ind = dollarStart.indexOf("-");
											priceStart = dollarStart
													.substring(ind);
										}
									} else {
										priceStart = null;
									}
								}
							}
						}
						adPrice = adPrice.trim();
						if (adPrice.equals("")) {
							// price with an optional bedroom count, e.g. "$1739 / 3br"
							String bedStr = "";
							// The first pattern takes the token after ">$" plus an optional
							// bedroom token; the second takes the single token after ">$". Either
							// way the price text is then removed from the title.
							ind = pLine.indexOf(XP1_ptrn);
							if (ind != -1) {
								String priceStart = pLine.substring(ind);
								String patternStr = ">(\\S*) / (\\S*) (.*)";
								Pattern pattern = Pattern.compile(patternStr);
								Matcher m = pattern.matcher(priceStart);
								if (m.matches()) {
									adPrice = m.group(1);
									bedStr = m.group(2);
									if (bedStr.equals("")) {
										adPrice = adPrice;
									} else {
										adPrice += " / " + bedStr;
									}
									adTitle = adTitle.replace(adPrice
											+ " - ", "");
									adTitle = adTitle.replace(adPrice + " ",
											"");
									adTitle = adTitle.replace(adPrice, "");
								} else {
									patternStr = ">(\\S*) (.*)";
									pattern = Pattern.compile(patternStr);
									m = pattern.matcher(priceStart);
									if (m.matches()) {
										adPrice = m.group(1);
										if (bedStr.equals("")) {
											adPrice = adPrice;
										} else {
											adPrice += bedStr;
										}
										adTitle = adTitle.replace(adPrice
												+ " - ", "");
										adTitle = adTitle.replace(adPrice
												+ " ", "");
										adTitle = adTitle.replace(adPrice,
												"");
									}
								}
							}
						}
						adPrice = adPrice.trim();
						if (adPrice.equals("")) {
							// fall back to the first number following "- "
							String priceStart = pLine;
							// Each pass moves one character past the current "- ", so later dashes
							// are tried until one is followed by digits, e.g. "- 1995 sedan" gives
							// "1995".
							while (priceStart != null
									&& adPrice.equals("")) {
								ind = priceStart.indexOf("- ");
								if (ind != -1) {
									priceStart = priceStart.substring(ind);
									String patternStr = "- (\\d+).*";
									Pattern pattern = Pattern.compile(patternStr);
									Matcher m = pattern.matcher(priceStart);
									if (m.matches()) {
										adPrice = m.group(1);
										adTitle = adTitle.replace("- "
												+ adPrice, "");
									}
									priceStart = priceStart.substring(1);
								} else {
									priceStart = null;
								}
							}
						}
						// location in parentheses inside the <small> tag
						String adLocation = "";
						ind = pLine.indexOf("<small");
						if (ind != -1) {
							String fsStart = pLine.substring(ind);
							String patternStr = "<small[^>]*?>[^<\\(]*?\\(([^<\\)]+?)\\)";
							Pattern pattern = Pattern.compile(patternStr);
							Matcher m = pattern.matcher(fsStart);
							if (m.find()) {
								adLocation = m.group(1).trim();
							}
						}

						adTitle = Html.fromHtml(adTitle).toString();
						// collapse repeated slashes, then restore the scheme separator
						for (int h = 0; h < 3; h++) {
							adUrl = adUrl.replace("//", "/");
						}
						adUrl = adUrl.replace("http:/", "http://")
								.replace("https:/", "https://")
								.replace("///", "//");
						// skip links to these external sites and to index pages
						if (!adUrl.contains("eskimo.com")
								&& !adUrl.contains("www.bapd.org")
								&& !adUrl.contains("www.cpsc.gov")
								&& !adUrl.contains("carsharing.net")
								&& !adUrl.contains("/index")
						) {
							synchronized (listings) {
								listings.add(new Ad(adTitle, adUrl, adDate,
										adLocation, adPrice, adPicImg,
										Globals.options.selectedCategory.code));
							}
						}
					}
				}
			}
		}
		// Stores the "Found:" count, posting link and next URL for the current city.
		cityData.get(iCity).setValues(nFound, postHref, nextUrl);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.nextCity) {
			numbers.setVisibility(View.GONE);
			nextResults.setVisibility(View.GONE);
			prevResults.setVisibility(View.GONE);
			resetSession(1);
			storedUrls.clear();
			if (iCity + 1 < cityData.size()) {
				iCity += 1;
			}
			start = 0;
			listings_step = 0;
			parseCurrentCity();
		} else if (v.getId() == R.id.prevCity) {
			numbers.setVisibility(View.GONE);
			nextResults.setVisibility(View.GONE);
			prevResults.setVisibility(View.GONE);
			resetSession(1);
			storedUrls.clear();
			if (iCity > 0) {
				iCity -= 1;
			}
			start = 0;
			listings_step = 0;

			parseCurrentCity();
		} else if (v.getId() == R.id.nextResults) {
			numbers.setVisibility(View.GONE);
			nextResults.setVisibility(View.GONE);
			prevResults.setVisibility(View.GONE);
			start += listings_step;
			resetSession(1);
			parseMore = true;

			parseCurrentCity();
		} else if (v.getId() == R.id.prevResults) {
			numbers.setVisibility(View.GONE);
			nextResults.setVisibility(View.GONE);
			prevResults.setVisibility(View.GONE);
			activateLoadingProgressBar();
			start -= listings_step;
			if (start < 0) {
				start = 0;
			}
			resetSession(1);
			parsePrev = true;

			parseCurrentCity();
		} else if (v.getId() == R.id.back) {
			freeResources();
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			freeResources();
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void freeResources() {
		// The stop flag is set first so the daemon leaves its loop and pending marker runnables
		// place nothing.
		dataLoadingShouldStop = true;
		resetSession(1);
		cityData.clear();
		listings.clear();
	}

	public void exitToTheMainScreen() {
		freeResources();
		Intent intent = new Intent(this, MainScreen_cPro.class);
		// Clears the activities above the main screen in the task and reuses that screen if it is
		// already at the top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Running tasks, kept so stopBackgroundTasks can cancel them; guarded by synchronized blocks
	 * on the list, and tasks remove themselves in onPostExecute.
	 */
	private ArrayList<AsyncTask<?, ?, ?>> bgTasks = new ArrayList<AsyncTask<?, ?, ?>>();

	private class MapListingLocationTask extends AsyncTask<Integer, Void, Void> {

		public MapListingLocationTask() {
		}

		@Override
		public Void doInBackground(Integer... params) {
			int i_city = params[0];
			int i_ad = params[1];

			if (isCancelled()) {
				return null;
			}
			final Ad ad;
			synchronized (listings) {
				if (sessionId != Globals.mapSessionId
						|| i_city != iCity
						|| i_ad >= listings.size()) {
					return null;
				}
				ad = listings.get(i_ad);
			}
			if (!dataLoadingShouldStop) {
				// An ad without a location gets no pin but is still marked parsed, so it is not
				// scheduled again.
				if (ad.adLocation.length() > 0) {
					String listedLocation = ad.adLocation;
					// Fallback centre and state used when the city has no "lat,lon;state" entry.
					String latitude_longitude = "37.0,-122.0";
					String state = "none";
					if (iCity < cityCoordinates.size() && cityCoordinates.get(iCity).contains(";")) {
						latitude_longitude = cityCoordinates.get(iCity).split(";")[0];
						state = cityCoordinates.get(iCity).split(";")[1];
					}
					String geoCoordinates = "";
					boolean wasMapped = false;
					// A location like "@37.77,-122.41" is used directly as coordinates without
					// geocoding, provided it has exactly two comma-separated parts.
					if (listedLocation.startsWith("@") && listedLocation.contains(",")) {
						listedLocation = listedLocation.replaceAll("^@", "");
						if (listedLocation.split(",").length == 2) {
							geoCoordinates = listedLocation;
							wasMapped = true;
						}
					}
					String encodedLocation = listedLocation;
					// If encoding fails the raw location text is used.
					try {
						encodedLocation = URLEncoder.encode(listedLocation, "UTF-8");
					} catch (Exception e) {
					}
					// Up to three geocoding attempts: first limited to a box of 0.75 degrees
					// around the city centre, then with the state appended, then plain; with no
					// known state the second and third are both plain. A result is accepted only
					// within 4 degrees of the centre, e.g. centre 37.7,-122.2 rejects 40.7,-74.0
					// at about 48.3.
					for (int i = 0; i < 3 && wasMapped == false; i++) {
						double cityLat = Double
								.parseDouble(latitude_longitude.split(",")[0]);
						double cityLon = Double
								.parseDouble(latitude_longitude.split(",")[1]);
						String locationToMap;
						if (i == 0) {
							double lowerLeftLatitude = cityLat - 0.75;
							double lowerLeftLongitude = cityLon - 0.75;
							double upperRightLatitude = cityLat + 0.75;
							double upperRightLongitude = cityLon + 0.75;
							locationToMap = encodedLocation
									+ "&bounds="
									+ lowerLeftLatitude
									+ ","
									+ lowerLeftLongitude
									+ "%7C"
									+ upperRightLatitude
									+ ","
									+ upperRightLongitude;
						} else if (i == 1 && !state.equals("none")) {
							locationToMap = encodedLocation + "+" + state;
						} else {
							locationToMap = encodedLocation;
						}
						geoCoordinates = googleMapsGeocoding(locationToMap);
						if (geoCoordinates.length() > 0
								&& geoCoordinates.contains(",")) {
							double item_lat,
							item_lon;
							item_lat = Double.parseDouble(geoCoordinates
									.split(",")[0]);
							item_lon = Double.parseDouble(geoCoordinates
									.split(",")[1]);
							double dist = Math.sqrt((item_lat - cityLat)
									* (item_lat - cityLat)
									+ (item_lon - cityLon)
									* (item_lon - cityLon));
							if (dist < 4.0) {
								wasMapped = true;
							} else {
								geoCoordinates = "";
							}
						}
					}
					if (geoCoordinates.length() > 0 && geoCoordinates.contains(",")) {
						try {
							// Adds up to 0.01 degrees of random offset in each direction so pins
							// for the same address do not sit exactly on top of each other.
							double item_lat = Double.parseDouble(geoCoordinates.split(",")[0])
									+ 0.02 * Math.random() - 0.01;
							double item_lon = Double.parseDouble(geoCoordinates.split(",")[1])
									+ 0.02 * Math.random() - 0.01;
							// addAMarker posts the pin to the UI thread.
							addAMarker(i_ad, item_lat, item_lon);
						} catch (Exception e) {
						}
					}
				}
			}

			if (!dataLoadingShouldStop) {
				// adCurrentlyParsing stays true, and together with this flag it keeps the daemon
				// from scheduling the ad again.
				ad.alreadyParsed = true;
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			synchronized (bgTasks) {
				bgTasks.remove(this);
			}
			// The clamp covers tasks finishing after resetSession has already reset the counter to
			// 0.
			htmlDownloadCount -= 1;
			if (htmlDownloadCount < 0) {
				htmlDownloadCount = 0;
			}
			mapRefresh();
		}
	}

	/**
	 * Polls on its own thread until dataLoadingShouldStop: it sleeps 1000 ms while paused or with
	 * a stale session, 250 ms when listings exist but need no work, and 100 ms after a scan that
	 * found ads to geocode.
	 */
	public class DataLoadingDaemon implements Runnable {

		@Override
		public void run() {
			while (dataLoadingShouldStop == false) {
				int sleepTime = 1000;
				// every second check if data needs to be loaded
				// Even when data loading is paused the thread continues to work, but no data is loaded
				if (!dataLoadingShouldPause && sessionId == Globals.mapSessionId
						&& listings != null) {
					sleepTime = 250;

					int firstId = 0, lastId = listings.size() - 1;

					if (lastId >= 0) {
						HashMap<Integer, String> requests = new HashMap<Integer, String>();
						synchronized (listings) {
							// Under the listings lock it collects ads neither parsed nor in
							// progress, then starts tasks for them while the in-flight count is
							// below the cap.
							for (int adId = firstId; adId <= lastId
									&& adId < listings.size(); adId++) {
								if (listings.get(adId).alreadyParsed == false
										&& listings.get(adId).adCurrentlyParsing == false) {
									requests.put(adId, "html");
								}
							}

							if (requests.size() > 0) {
								Set<Integer> keys = requests.keySet();
								for (Integer id : keys) {
									// Ads beyond the cap stay unflagged and are picked up on a
									// later pass.
									if (htmlDownloadCount < MAX_CONCURRENT_HTML_DOWNLOADS) {
										htmlDownloadCount += 1;
										listings.get(id).adCurrentlyParsing = true;
										synchronized (bgTasks) {
											bgTasks.add(new MapListingLocationTask()
													.executeOnExecutor(
															AsyncTask.THREAD_POOL_EXECUTOR,
															new Integer(iCity), id));
										}
									}
								}

								// load data every 1/10 of second
								sleepTime = 100;
							}
						}
					}
				}

				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
				}
			}
		}
	}


	static String googleMapsGeocoding(String locationToMap) {
		// Requests the geocoding XML for the already encoded location and returns the first lat
		// and lng after a <location tag as "lat,lng", or "" when the response has none.
		String html = FetchHttpData
				.fetch2(("http://maps.googleapis.com/maps/api/geocode/xml?address="
						+ locationToMap + "&sensor=false").replace(" ", "+"));
		Pattern pattern = Pattern.compile(".+?<location.+?<lat>([^<]+?)<.+?<lng>([^<]+?)<");
		Matcher matcher = pattern.matcher(html);
		if (matcher.find()) {
			return matcher.group(1) + "," + matcher.group(2);
		} else {
			return "";
		}
	}

	/**
	 * "lat,lon;state" per position in Globals.currentlySelectedCityList, filled by
	 * readCityCoordinates.
	 */
	private ArrayList<String> cityCoordinates = new ArrayList<String>();

	private void readCityCoordinates() {
		// Starts every city at a default entry, then reads the bundled city list: lines of nine "
		// :: "-separated fields whose fifth field is "lat,lon" supply coordinates and the second
		// field the state, matched by the seventh field against each selected city's URL. Any
		// failure keeps the defaults.
		int k;
		cityCoordinates.clear();
		for (k = 0; k < Globals.currentlySelectedCityList.size(); k++) {
			cityCoordinates.add("37.7,-122.2;California");
		}
		try {
			String[] paths = Globals.readTxt(R.raw.cl_cities, this).split("\n");
			for (int i = 0; i < paths.length; i++) {
				if (!paths[i].contains("US Metropolitan Areas")) {
					String[] pathComponents = paths[i].split(" :: ");
					if (pathComponents.length == 9 && pathComponents[4].split(",").length == 2) {
						String cityUrl = pathComponents[6];
						for (k = 0; k < Globals.currentlySelectedCityList.size(); k++) {
							if (cityUrl.equals(Globals.currentlySelectedCityList.get(k).cityUrl)) {
								String latitude_longitude = pathComponents[4];
								String state = pathComponents[1];
								cityCoordinates.set(k, latitude_longitude + ";" + state);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// ignore mapping issues
		}
	}

	TranslateAnimation moveAnimation = null;

	public void activateLoadingProgressBar() {
		// Cancels any earlier slide, dims the bar and slides the indicator from 20 dp to screen
		// width plus 20 dp every 2000 ms, repeating; with density 2 the start is (int)(40.5) = 40
		// px.
		RelativeLayout progressWindowOverlay = (RelativeLayout) findViewById(R.id.progressWindowOverlay);
		progressWindowOverlay.setVisibility(View.VISIBLE);
		RelativeLayout loadingProgressBar = (RelativeLayout) findViewById(R.id.loadingProgressBar);
		RelativeLayout progressIndicator = (RelativeLayout) findViewById(R.id.progressBarIndicator);

		loadingProgressBar.setVisibility(View.VISIBLE);
		loadingProgressBar.setBackgroundColor(Color.argb(85, 0, 0, 0));
		if (moveAnimation != null) {
			moveAnimation.cancel();
		}
		moveAnimation = new TranslateAnimation(
				(int) (20.0 * Globals.density + 0.5),
				Globals.widthPx + (int) (20.0 * Globals.density + 0.5), 0, 0);
		moveAnimation.setDuration(2000);
		moveAnimation.setFillAfter(true);
		moveAnimation.setRepeatCount(-1);
		moveAnimation.setRepeatMode(Animation.INFINITE);
		progressIndicator.startAnimation(moveAnimation);
	}

	public void hideLoadingProgressBar() {
		// Stops the slide, flashes the bar red and fades it out over 500 ms; when the fade ends,
		// the bar and overlay are hidden and the bar's background reset.
		if (moveAnimation != null) {
			moveAnimation.cancel();
		}
		RelativeLayout loadingProgressBar = (RelativeLayout) findViewById(R.id.loadingProgressBar);
		RelativeLayout progressIndicator = (RelativeLayout) findViewById(R.id.progressBarIndicator);
		progressIndicator.clearAnimation();
		loadingProgressBar.setBackgroundColor(Color.argb(255, 170, 0, 0));
		AlphaAnimation fadeAnimation = new AlphaAnimation(1f, 0f);
		fadeAnimation.setDuration(500);
		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				RelativeLayout loadingProgressBar = (RelativeLayout) findViewById(R.id.loadingProgressBar);
				loadingProgressBar.clearAnimation();
				loadingProgressBar.setBackgroundColor(Color
						.parseColor("#29000000"));
				loadingProgressBar.setVisibility(View.GONE);
				RelativeLayout progressWindowOverlay = (RelativeLayout) findViewById(R.id.progressWindowOverlay);
				progressWindowOverlay.setVisibility(View.GONE);
			}
		});
		loadingProgressBar.startAnimation(fadeAnimation);
	}

	/**
	 * Page size used by the paging buttons, set in parseResults; 0 until a page of 25 or 100 with
	 * a next page has been seen.
	 */
	private int listings_step = 0;

	/**
	 * Marker runnables deferred while paused; read and written only on the UI thread.
	 */
	private ArrayList<Runnable> pausedMarkers = new ArrayList<Runnable>();

	/**
	 * Posts to the UI thread. While paused the runnable is queued for onResume; otherwise, if the
	 * ad still exists in the current session, it adds a pin titled with the ad title and a snippet
	 * such as "$900, <date>, Downtown", records its index in mapMarker and refits the camera.
	 */
	public void addAMarker(final int i_ad, final double item_lat, final double item_lon) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!dataLoadingShouldStop && dataLoadingShouldPause) {
					// kept until onResume, when it is run again
					pausedMarkers.add(this);
				}
				if (!dataLoadingShouldStop && !dataLoadingShouldPause) {
					if (i_ad < listings.size()
							&& sessionId == Globals.mapSessionId) {
						String item_desc = "";
						if (listings.get(i_ad).adPrice.length() > 0) {
							item_desc = listings.get(i_ad).adPrice + ", ";
						}
						if (listings.get(i_ad).adDate != null) {
							item_desc += (listings.get(i_ad).adDate.length() > 0 ? listings
									.get(i_ad).adDate + ", " : "");
						}
						item_desc += listings.get(i_ad).adLocation;
						LatLng dest = new LatLng(item_lat, item_lon);

						MarkerOptions markerOption = new MarkerOptions();
						markerOption.position(dest);
						markerOption
								.title(listings.get(i_ad).adTitle)
								.snippet(item_desc)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.pin));
						Marker marker = mMap.addMarker(markerOption);
						mapMarker.put(marker, new Integer(i_ad));
						adjustMap();
					}
				}
			}
		});
	}
}
