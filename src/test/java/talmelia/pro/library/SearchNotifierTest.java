package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talmelia.pro.library.account.CraigslistPostingTest.find;
import static talmelia.pro.library.account.CraigslistPostingTest.http;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.SearchParameters;
import talmelia.pro.library.search.agents.SearchAgentsService;

/**
 * The notifiers: the main screen arms the search agents' alarm; the user saves a search as a
 * notifier (the results screen's menu "Notify of New Ads" -> NameSearch_cPro / NameSearch); each
 * alarm runs SearchAgentsService, whose first run only records what the search finds, and a later
 * run posts a notification once someone has posted a matching listing (cPro market) or ad
 * (classic market, Craigslist). Also the weekly reminder, which re-arms itself.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class SearchNotifierTest
{
	@Test
	public void cProNotifierAlertsOfANewMatchingListing() throws Exception
	{
		Activity main = CProSearchTest.startCPro();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertNotNull("the main screen armed no search agents alarm", alarm);

		SearchResults_cPro results = CProSearchTest.search(main, "For Sale", "All For Sale", "Road bike, 54cm frame");
		CProSavedSearchTest.menu(results, "Notify of New Ads");
		NameSearch_cPro naming = ClassicSearchTest.open(results, NameSearch_cPro.class);
		ClassicSearchTest.type(naming.findViewById(R.id.searchName), "Chicago bikes");
		ClassicSearchTest.tap(naming.findViewById(R.id.saveSearchOk));
		ClassicSearchTest.back(results, naming);
		// the main screen's Alerts list it; their notification settings are set there
		ClassicSearchTest.tap(main.findViewById(R.id.alerts));
		Activity alerts = ClassicSearchTest.open(main, SavedSearches_cPro.class);
		assertTrue(CProSearchTest.shows(alerts, "Chicago bikes"));
		ClassicSearchTest.tap(alerts.findViewById(R.id.notificationSettings));
		boolean vibrate = Globals.NOTIFICATION_VIBRATE;
		ClassicSearchTest.tap(alerts.findViewById(R.id.button1)); // Vibrate
		ClassicSearchTest.tap(alerts.findViewById(R.id.saveSettings));
		assertEquals(!vibrate, Globals.NOTIFICATION_VIBRATE);
		assertEquals(View.GONE, alerts.findViewById(R.id.settingsContainer).getVisibility());

		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		runAlarm(alarm);
		assertEquals(0, shadowOf(notifications).size());

		// Another user posts a matching listing in the notifier's center.
		String host = new URL(new SearchParameters(Globals.cProSearches.get(0).searchParametersString).cpro_search_url).getHost();
		String login = http("POST", "http://" + Globals.CPA_HTTP + "/a/li.x", "p=" + Globals.stringToHex("su=bob#_$^sp=secret#_$^"), null);
		String session = find(login, "\"session_id\":\"([0-9a-f]+)\"");
		String posted = http("POST", "http://" + host + "/t/np.x", "s=" + session + "&posting_id=" + "a1b2c3d4e5f60718293a4b5c" + "&cat=sss&subcat=bia&title="
			+ URLEncoder.encode("Tandem bicycle", "UTF-8") + "&text=" + URLEncoder.encode("Two seats, new chain.", "UTF-8") + "&item_price=300&photo_info=0:", null);
		assertTrue(posted, posted.startsWith("result:"));

		runAlarm(alarm);
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Chicago bikes", shadowOf(shown.get(0)).getContentTitle().toString());
	}

	@Test
	public void classicNotifierAlertsOfANewAd() throws Exception
	{
		AppLauncher.seedMarketPercent(0); // the stand-in's remote settings keep this device in the classic market too
		Activity main = AppLauncher.start();
		ShadowAlarmManager.ScheduledAlarm alarm = null; // the search agents' alarm (the weekly reminder is armed beside it)
		for (ShadowAlarmManager.ScheduledAlarm armed : shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (armed != reminder(main))
				alarm = armed;
		assertNotNull("the main screen armed no search agents alarm", alarm);

		Activity results = ClassicSearchTest.searchRooms(main);
		ClassicSavedSearchTest.tapMenu(results, "Notify of New Ads");
		NameSearch naming = ClassicSearchTest.open(results, NameSearch.class);
		ClassicSearchTest.type(naming.findViewById(R.id.searchName), "Chicago rooms");
		ClassicSearchTest.tap(naming.findViewById(R.id.saveSearchOk));

		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		runAlarm(alarm);
		assertEquals(0, shadowOf(notifications).size());

		// Someone posts a room in Chicago on Craigslist.
		String page = http("POST", "https://post.craigslist.org/c/chi", "s=type&id=ho", null);
		String draft = "https://post.craigslist.org" + find(page, "action=\"(/k/[0-9a-f]+/chi)");
		http("POST", draft, "s=cat&id=roo", null);
		http("POST", draft, "s=edit&PostingTitle=" + URLEncoder.encode("Sunny room near the lake", "UTF-8") + "&price=800&GeographicArea=Lakeview&PostingBody="
			+ URLEncoder.encode("Bright room, shared kitchen.", "UTF-8") + "&FromEMail=" + URLEncoder.encode("dana@mail.example", "UTF-8"), null);
		http("POST", draft, "s=editimage&a=fin", null);
		assertTrue(http("POST", draft, "s=preview&go=y", null).contains("Your posting can be seen at"));

		runAlarm(alarm);
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Chicago rooms", shadowOf(shown.get(0)).getContentTitle().toString());
		String text = shadowOf(shown.get(0)).getContentText().toString();
		assertTrue(text, text.startsWith("1 new"));

		// Tapping it opens the classic main screen, which shows the notifiers, the new match marked.
		Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(MainScreen.class.getName(), opens.getComponent().getClassName());
		Activity again = Robolectric.buildActivity(MainScreen.class, opens).setup().get();
		ClassicSearchTest.idle();
		Activity notifiers = ClassicSearchTest.open(again, SavedSearches.class);
		assertTrue(ClassicSearchTest.waitForText(notifiers, "Chicago rooms"));
		assertTrue(ClassicSearchTest.waitForText(notifiers, "new matches"));
	}

	@Test
	public void weeklyReminderNotifiesAndArmsTheNextOne() throws Exception
	{
		// The main screen arms the first reminder, a week out.
		long now = System.currentTimeMillis();
		AppLauncher.seedMarketPercent(0);
		Activity main = AppLauncher.start();
		Context app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager.ScheduledAlarm first = reminder(app);
		assertNotNull("the main screen armed no weekly reminder", first);
		assertTrue(first.triggerAtTime >= now + 7 * 24 * 3600 * 1000L);

		first.operation.send();
		ClassicSearchTest.idle();
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("New Craigslist Listings", shadowOf(shown.get(0)).getContentTitle().toString());
		ShadowAlarmManager.ScheduledAlarm next = reminder(app);
		assertNotNull(next);
		assertTrue(next.triggerAtTime >= now + 7 * 24 * 3600 * 1000L);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(next.triggerAtTime);
		assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 10 && at.get(Calendar.HOUR_OF_DAY) < 21);
		assertEquals(main.getClass(), MainScreen.class);
	}

	/** The weekly reminder's alarm, among those armed. */
	private static ShadowAlarmManager.ScheduledAlarm reminder(Context app)
	{
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
		{
			Intent fires = shadowOf(alarm.operation).getSavedIntent();
			if (fires.getComponent() != null && fires.getComponent().getClassName().equals(BroadcastReceiverDailyNotifications.class.getName()))
				return alarm;
		}
		return null;
	}

	/** Waits (bounded) for background work until the screen shows the text, on the screen or scrolled off it. */
	static View waitFor(Activity screen, String text) throws Exception
	{
		View shown = null;
		for (int i = 0; i < 200 && shown == null; i++)
		{
			ClassicSearchTest.idle();
			Thread.sleep(50);
			shown = InfoScreensTest.text(screen.getWindow().getDecorView(), text);
		}
		assertNotNull(text + " not in " + AppLauncher.texts(screen.getWindow().getDecorView()), shown);
		return shown;
	}

	/** Fires the alarm: its receiver starts the service, which is run until it stops itself. */
	static void runAlarm(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception
	{
		alarm.operation.send();
		ClassicSearchTest.idle();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("the alarm started no service", start);
		assertEquals(SearchAgentsService.class.getName(), start.getComponent().getClassName());
		ServiceController<SearchAgentsService> service = Robolectric.buildService(SearchAgentsService.class, start).create().startCommand(0, 1);
		for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++)
			Thread.sleep(50);
		assertTrue("the service did not finish", shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}
}
