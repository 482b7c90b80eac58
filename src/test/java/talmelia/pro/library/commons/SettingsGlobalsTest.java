package talmelia.pro.library.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talmelia.pro.library.Category;
import talmelia.pro.library.MainScreen;
import talmelia.pro.library.Options;
import talmelia.pro.library.SavedSearch;
import talmelia.pro.library.SavedSearch_cPro;
import talmelia.pro.library.SearchLocation;
import talmelia.pro.library.account.CProAccount;
import talmelia.pro.library.account.UserAccount;
import talmelia.pro.library.ads.Ad;
import talmelia.pro.library.location.City;

@RunWith(RobolectricTestRunner.class)
public class SettingsGlobalsTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		restart();
	}

	// What a new process starts with: the Globals as initialised, nothing read yet.
	private static void restart() {
		Globals.finishedReadingSettings = false;
		Globals.options = new Options();
		Globals.FILTERING.clear();
		Globals.FILTERING_IN_PERSONALS = "";
		Globals.recentCategories.clear();
		Globals.selectedCityList.clear();
		Globals.recentCityList.clear();
		Globals.searchLocation = null;
		Globals.VIEW_TYPE = Globals.ViewType.REGULAR;
		Globals.currentUsageInSec = 0L;
		Globals.PAID_VERSION = false;
		Globals.userAgent = "";
		Globals.adParameters = "";
		Globals.PTRN.clear();
		Globals.cProAccount = new CProAccount();
		Globals.cProSearches.clear();
		Globals.cProFavorites.clear();
		Globals.actionsCProFavorites.clear();
		Globals.favAdList.clear();
		Globals.hiddenAdsList.clear();
		Globals.adsSeenList.clear();
		Globals.accounts.clear();
		Globals.NOTIFICATION_SILENCE_TIMES = "";
		Globals.NOTIFICATION_VIBRATE = true;
		Globals.deviceLatitude = 0.0;
		Globals.deviceLongitude = 0.0;
		Globals.deviceLocationStatus = 0;
		Globals.downloadedOtherAppsInfo = "";
		Globals.startCount = 0;
		Globals.lastRatingType = 0;
		MainScreen.lastRatingType = 0;
	}

	@Test
	public void settingsSavedByTheScreensComeBackAfterARestart() {
		Globals.FILTERING.put("hhh", "&min_price=500&max_price=&pets_cat=1");
		Globals.options.SORTBY = 2;
		Globals.options.EXCLUDE_NEARBY = true;
		Globals.options.cProSelectedCategory = new Category("Bicycles", "bia");
		Globals.recentCategories.add(new Category("Rooms / Shared", "roo"));
		City city = new City("san francisco");
		city.setValues(-122.4194, 37.7749, "https://sfbay.craigslist.org", "https://post.craigslist.org/c/sfo", "Mission --> 1 ** SoMa --> 2");
		Globals.selectedCityList.add(city);
		Globals.recentCityList.put(city.cityUrl, city);
		Globals.searchLocation = new SearchLocation(40.7128, -74.0060, "New York, NY");
		Globals.VIEW_TYPE = Globals.ViewType.PHOTO_WALL;
		Globals.PAID_VERSION = true;
		Globals.userAgent = "Mozilla/5.0 (Linux; Android 15)";
		Globals.adParameters = "0:0:100:100:100:0:100:100-0-0-0-0:0";
		Globals.PTRN.put("NS1", "<p class=\"result[^>]*?>(.+?)</p");
		Globals.cProAccount.user_id = "42";
		Globals.cProAccount.session_id = "s1";
		Globals.cProAccount.session_id_timestamp = 1700000000L;
		SavedSearch_cPro search = new SavedSearch_cPro();
		search.searchParametersString = "q=bike=_=:=c=bia;__=;u=37.7,-122.4:__:";
		search.isNotifier = true;
		search.lastMatchTimestamp = 1700000000000L;
		Globals.cProSearches.add(search);
		String favorite = "id:p1=_#ts:1700000000=_#tt:" + Globals.stringToHex("Bike") + "=_#";
		Globals.cProFavorites.put("p1", favorite);
		Globals.actionsCProFavorites.put("p1", "UPDATE:" + favorite);
		Ad ad = new Ad("Bike", "https://sfbay.craigslist.org/sfc/bik/d/bike/7123456789.html", "2016-08-02 10:03", "SoMa", "50", 1, "bia");
		ad.adNotes = "call after 6";
		ad.adImgURL.add("https://images.craigslist.org/a_600x450.jpg");
		Globals.favAdList.add(ad);
		Globals.accounts.add(new UserAccount("me@example.com", "secret"));
		Globals.NOTIFICATION_VIBRATE = false;
		Globals.NOTIFICATION_SILENCE_TIMES = "22:30-6:00";
		Globals.deviceLatitude = 37.7749;
		Globals.deviceLongitude = -122.4194;
		Globals.deviceLocationStatus = 1;

		SettingsGlobals.cacheFiltering(context);
		SettingsGlobals.saveGeneralSettings(context);
		SettingsGlobals.saveSelectedAndRecentCategories(context);
		SettingsGlobals.saveSelectedAndRecentCities(context);
		SettingsGlobals.saveSearchLocation(context);
		SettingsGlobals.saveResultsViewType(context);
		SettingsGlobals.saveProUpgradeStatus(context);
		SettingsGlobals.saveAdParameters(context);
		SettingsGlobals.savePatterns(context);
		SettingsGlobals.saveCProSessionInformation(context);
		SettingsGlobals.saveCProSearches(context);
		SettingsGlobals.saveCProActiveFavorites(context);
		SettingsGlobals.saveFavorites(context);
		SettingsGlobals.saveHiddenAds(ad.adURL, context, false, false);
		SettingsGlobals.saveHiddenAds("p9", context, false, true);
		SettingsGlobals.saveHiddenAds("p9", context, true, true);
		SettingsGlobals.saveAlreadySeenAds("p2", context, true);
		SettingsGlobals.saveAccounts(context);
		SettingsGlobals.saveNotificationSettings(context);
		SettingsGlobals.saveDeviceLocationInformation(context);

		restart();
		SettingsGlobals.readAllSettings(context);

		assertTrue(Globals.finishedReadingSettings);
		assertEquals("&min_price=500&max_price=&pets_cat=1", Globals.FILTERING.get("hhh"));
		assertEquals(2, Globals.options.SORTBY);
		assertTrue(Globals.options.EXCLUDE_NEARBY);
		assertEquals("bia", Globals.options.cProSelectedCategory.code);
		assertEquals("Rooms / Shared", Globals.recentCategories.get(0).name);
		// the screens test this field against the literal "" by identity
		assertSame("", Globals.FILTERING_IN_PERSONALS);
		City c = Globals.selectedCityList.get(0);
		assertEquals(37.7749, c.latitude, 0);
		assertEquals(-122.4194, c.longitude, 0);
		assertEquals("Mission --> 1 ** SoMa --> 2", c.neighbors);
		assertEquals("https://post.craigslist.org/c/sfo", Globals.recentCityList.get("https://sfbay.craigslist.org").postUrl);
		assertEquals("New York, NY", Globals.searchLocation.city_name);
		assertEquals(-74.0060, Globals.searchLocation.longitude, 0);
		assertEquals(Globals.ViewType.PHOTO_WALL, Globals.VIEW_TYPE);
		assertTrue(Globals.PAID_VERSION);
		assertEquals("Mozilla/5.0 (Linux; Android 15)", Globals.userAgent);
		assertEquals("0:0:100:100:100:0:100:100-0-0-0-0:0", Globals.adParameters);
		assertEquals("<p class=\"result[^>]*?>(.+?)</p", Globals.PTRN.get("NS1"));
		assertEquals("s1", Globals.cProAccount.session_id);
		assertEquals(1700000000L, Globals.cProAccount.session_id_timestamp);
		assertEquals(1, Globals.countSavedSearches(true));
		assertEquals("q=bike=_=:=c=bia;__=;u=37.7,-122.4:__:", Globals.cProSearches.get(0).searchParametersString);
		assertEquals(1700000000000L, Globals.cProSearches.get(0).lastMatchTimestamp);
		assertEquals(favorite, Globals.cProFavorites.get("p1"));
		assertEquals("UPDATE:" + favorite, Globals.actionsCProFavorites.get("p1"));
		Ad fav = Globals.favAdList.get(0);
		assertEquals(ad.adURL, fav.adURL);
		assertEquals("2016-08-02 10:03", fav.adDate);
		assertEquals("call after 6", fav.adNotes);
		assertEquals(ad.adImgURL, fav.adImgURL);
		// the results list looks hidden ads up by the last URL segment without ".html"
		assertTrue(Globals.hiddenAdsList.containsKey("7123456789"));
		assertFalse(Globals.hiddenAdsList.containsKey("p9"));
		assertTrue(Globals.adsSeenList.containsKey("p2"));
		assertEquals("secret", Globals.accounts.get(0).password);
		assertFalse(Globals.NOTIFICATION_VIBRATE);
		assertEquals("22:30-6:00", Globals.NOTIFICATION_SILENCE_TIMES);
		assertEquals(1, Globals.deviceLocationStatus);
		assertEquals(37.7749, Globals.deviceLatitude, 0);
	}

	@Test
	public void valuesKeptOutsideTheStartReadComeBackInTheFormsTheirReadersParse() {
		// nothing saved yet: the map has an area to show, the device fix keeps its defaults
		assertNotNull(SettingsGlobals.readLastMapLocation(context));
		Globals.deviceLocationStatus = -1;
		Globals.deviceLatitude = 37.7749;
		SettingsGlobals.readDeviceLocationInformation(context);
		assertEquals(-1, Globals.deviceLocationStatus);
		assertEquals(37.7749, Globals.deviceLatitude, 0);

		SettingsGlobals.saveLastMapLocation(context, new LatLngBounds(new LatLng(37.7, -122.5), new LatLng(37.8, -122.4)));
		LatLngBounds bounds = SettingsGlobals.readLastMapLocation(context);
		assertEquals(37.7, bounds.southwest.latitude, 0);
		assertEquals(-122.4, bounds.northeast.longitude, 0);

		// result ids: "::"-joined, "" for an empty slot; deleting search 0 moves search 1 down
		SettingsGlobals.saveSearchResultsIds(context, SettingsGlobals.ListType.ss_seen, 1, 0, new ArrayList<String>(Arrays.asList("p1", "p2")));
		assertEquals("p1::p2", SettingsGlobals.readSearchResultsIds(context, SettingsGlobals.ListType.ss_seen, 1, 0));
		assertEquals("", SettingsGlobals.readSearchResultsIds(context, SettingsGlobals.ListType.nn_seen, 1, 0));
		SettingsGlobals.moveSearchResultsIds(context, SettingsGlobals.ListType.ss_seen, 1, 0, 0);
		assertEquals("p1::p2", SettingsGlobals.readSearchResultsIds(context, SettingsGlobals.ListType.ss_seen, 0, 0));
		assertEquals("", SettingsGlobals.readSearchResultsIds(context, SettingsGlobals.ListType.ss_seen, 1, 0));

		// usage adds whole seconds; other apps keep "<total>##<id>~~<id>", each id once
		Globals.currentUsageInSec = 100L;
		SettingsGlobals.saveUsageTime(context, 1000L, 61500L);
		SettingsGlobals.saveOtherAppsDownloadInfo(context, 5, "a.b");
		SettingsGlobals.saveOtherAppsDownloadInfo(context, 5, "a.b");
		SettingsGlobals.saveOtherAppsDownloadInfo(context, 6, "c.d");
		// the rating state is one state for both main screens
		Globals.lastRatingType = -1;
		Globals.startCount = -5;
		SettingsGlobals.saveRatingParameters(context);
		// the old notifiers: the read fills the list it is given
		SavedSearch agent = new SavedSearch("bikes");
		agent.urls = "https://sfbay.craigslist.org/search/bia::https://losangeles.craigslist.org/search/bia";
		SettingsGlobals.saveAgents(context, new ArrayList<SavedSearch>(Arrays.asList(agent)));

		restart();
		SettingsGlobals.readAllSettings(context);
		assertEquals(160L, Globals.currentUsageInSec);
		assertEquals("6##a.b~~c.d", Globals.downloadedOtherAppsInfo);
		assertEquals(-1, Globals.lastRatingType);
		assertEquals(-1, MainScreen.lastRatingType);
		assertEquals(-5, Globals.startCount);
		ArrayList<SavedSearch> agents = new ArrayList<SavedSearch>(Arrays.asList(new SavedSearch("stale")));
		SettingsGlobals.readAgents(context, agents);
		assertEquals(1, agents.size());
		assertEquals(agent.urls, agents.get(0).urls);
	}
}
