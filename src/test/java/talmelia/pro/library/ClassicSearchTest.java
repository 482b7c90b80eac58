package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import talmelia.pro.library.account.CraigslistPostingTest;
import talmelia.pro.library.commons.Globals;

/**
 * The classic search: on MainScreen the user picks a city (CitySelector) and a category
 * (CategorySelector), runs the search, sees the city's Craigslist ads in SearchResults and opens
 * one in AdDisplay.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicSearchTest
{
	@Test
	public void pickCityAndCategorySearchAndOpenAnAd() throws Exception
	{
		AppLauncher.seedMarketPercent(0);
		// a later start: ad settings stored by an earlier sync, the next sync not due yet
		RuntimeEnvironment.getApplication().getSharedPreferences("settings_globals", Context.MODE_PRIVATE).edit().putString("userAgent", "Mozilla/5.0")
			.putString("adParameters", "0:0:100:100:100:0:100:100-0-0-0-0:0").putInt("lastSyncWithEscargotSecs", (int) (System.currentTimeMillis() / 1000)).commit();
		Activity main = AppLauncher.start();
		assertTrue("the stored ad settings apply", Globals.ACTIVE_ADMARKETPLACE && Globals.ACTIVE_ADMARKETPLACE_INLINE);

		pickCityAndCategory(main);
		List<String> home = AppLauncher.texts(main.getWindow().getDecorView());
		assertTrue(home.toString(), home.contains("Chicago"));
		assertTrue(home.toString(), home.contains("Rooms / Shared"));

		tap(main.findViewById(R.id.search));
		Activity results = open(main, SearchResults.class);
		assertTrue(waitForText(results, "Room in shared house"));
		assertNull("another category's ad", find(results.getWindow().getDecorView(), "Bright studio near the park"));

		click(results, "Room in shared house");
		Activity ad = open(results, AdDisplay.class);
		assertTrue(waitForText(ad, "Friendly housemates, utilities included. Call 415-555-0105."));
		assertTrue("the listing page is read for its contact", waitForText(ad, "email / phone"));

		// a tap on the photo, through the clear header over it, opens the photos
		tap(ad.findViewById(R.id.emptyHeader));
		Activity photos = open(ad, PhotoGallery.class);
		ru.truba.touchgallery.GalleryWidget.GalleryViewPager pager = photos.findViewById(R.id.viewer);
		SignUpLoginTest.waitFor(() -> pager.mCurrentView != null && pager.mCurrentView.getDrawable() != null);
		photos.finish();

		// share: the posting forwarded by e-mail
		tap(ad.findViewById(R.id.share));
		tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Email Posting"));
		Intent chooser = shadowOf(ad).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Fwd: Room in shared house", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
		// the map shows where the listing is
		tap(ad.findViewById(R.id.map));
		Activity onMap = open(ad, talmelia.pro.library.map.ShowSelectedOnMap.class);
		assertTrue(ClassicMapTest.waitForMarkers(onMap));
		onMap.finish();

		// reply: the stand-in asks for a reCAPTCHA first, answered in EmailRecaptcha's web page
		tap(ad.findViewById(R.id.email));
		EmailRecaptcha captcha = open(ad, EmailRecaptcha.class);
		Matcher challenge = Pattern.compile("<b>(\\w+)</b>").matcher(captcha.getIntent().getStringExtra("html"));
		assertTrue(challenge.find());
		String answered = CraigslistPostingTest.http("POST", captcha.getIntent().getStringExtra("url"), "g-recaptcha-response=" + challenge.group(1), null);
		// what the page's script hands over once the web page shows the reply options
		((EmailRecaptcha.MyJavaScriptInterface) shadowOf((WebView) captcha.findViewById(R.id.recaptchaWebView)).getJavascriptInterface("HTMLOUT")).pageHTML(answered);
		back(ad, captcha);
		Activity template = open(ad, EmailTemplate.class);
		assertTrue(template.getIntent().getStringExtra("emailDataStr"), template.getIntent().getStringExtra("emailDataStr").matches("seller\\d+@reply\\.craigslist\\.org-==!==-Re: Room in shared house-==!==-[\\s\\S]*"));
		assertTrue(ad.findViewById(R.id.callText).isEnabled());

		// flag: the flag link of the listing page reaches the stand-in
		View flag = ad.findViewById(R.id.flagButton);
		tap(CProSearchTest.scrolledTo(flag));
		tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "prohibited / spam"));
		SignUpLoginTest.waitFor(() -> flags("Room in shared house", "chicago.craigslist.org") == 1);

		// the menu's Show Original opens the listing's page
		ad.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Activity options = open(ad, CProMenuView.class);
		click(options, "Show Original");
		back(ad, options);
		assertTrue(open(ad, AMPView.class).getIntent().getStringExtra("url").matches("https://chicago\\.craigslist\\.org/roo/\\d+\\.html"));
		ad.finish();

		// the results as a photo wall, from the results' menu: price and title on the photo
		ClassicSavedSearchTest.tapMenu(results, "Photo Wall");
		assertTrue(waitForText(results, "$900 \u2022 Room in shared house"));
	}

	/** How often the stand-in's ad of that title on that site was flagged. */
	static int flags(String title, String host)
	{
		try
		{
			ClassLoader loader = null;
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getName().startsWith("HTTP-Dispatcher"))
					loader = thread.getContextClassLoader();
			java.lang.reflect.Field ads = Class.forName("stubserver.Sites", true, loader).getDeclaredField("ads");
			ads.setAccessible(true);
			for (Object a : (List<?>) ads.get(null))
				if (title.equals(PostAnAdTest.get(a, "title")) && host.equals(PostAnAdTest.get(a, "host")))
					return (Integer) PostAnAdTest.get(a, "flags");
			return -1;
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Bicycles in Chicago by dealer, sorted by price (in the results' search box): only the shop's
	 * bikes, the cheaper first; a listing then opens by a tap.
	 */
	@Test
	public void searchByDealerSortedByPrice() throws Exception
	{
		AppLauncher.seedMarketPercent(0);
		Activity main = AppLauncher.start();
		pickCityAndCategory(main, "For Sale", "Bicycles", "By Dealer");
		tap(main.findViewById(R.id.search));
		Activity results = open(main, SearchResults.class);
		assertTrue(waitForText(results, "Touring bike from our shop")); // the newest first
		assertEquals("the shop's two bikes, none by an owner", "2", ((TextView) results.findViewById(R.id.resultCount)).getText().toString());

		tap(results.findViewById(R.id.search)); // the search box
		View label = find(results.getWindow().getDecorView(), "price low to high");
		tap(((View) label.getParent()).findViewById(label.getId() - 1)); // the sort button the label lies on
		tap(results.findViewById(R.id.searchButton));
		assertTrue(waitForText(results, "City bike, shop serviced"));
		android.widget.GridView grid = (android.widget.GridView) results.findViewById(R.id.resultsGrid);
		assertNotNull("the cheaper first", find(grid.getChildAt(0), "City bike, shop serviced"));
		assertEquals("2", ((TextView) results.findViewById(R.id.resultCount)).getText().toString());
		click(results, "City bike, shop serviced"); // the box is gone: the list takes the tap
		open(results, AdDisplay.class);
	}

	/** A backpage listing (reached through the cPro results): the reply form opens the ad's reply page, the menu's Show Original its page. */
	@Test
	public void backpageListingShowsItsOriginalPage() throws Exception
	{
		Activity main = CProSearchTest.startCPro();
		SearchResults_cPro results = CProSearchTest.search(main, "For Sale", "All For Sale", "Road bike, 54cm frame");
		View cell = find(results.getWindow().getDecorView(), "Road bike, 54cm frame");
		while (!(cell instanceof android.widget.AbsListView))
			cell = (View) cell.getParent();
		((android.widget.AbsListView) cell).setSelection(4); // the user scrolls down to the backpage ad, after the cPro ones
		idle();
		click(results, "Mountain bike 29er");
		BackpageAdDisplay bp = CProSearchTest.opened(results, BackpageAdDisplay.class);
		assertTrue(CProSearchTest.shows(bp, "Mountain bike 29er - 450"));
		// reply: the address and message typed in the e-mail overlay, Send opens the ad's reply page
		SignUpLoginTest.waitFor(() -> bp.findViewById(R.id.email).isShown());
		tap(bp.findViewById(R.id.email));
		type(bp.findViewById(R.id.inputEmail), "buyer@mail.example");
		type(bp.findViewById(R.id.inputMessageText), "Is the bike still there?");
		tap(bp.findViewById(R.id.sendButton));
		WebView reply = (WebView) bp.findViewById(R.id.recaptchaWebView);
		assertTrue(reply.isShown());
		assertTrue(shadowOf(reply).getLastLoadedUrl(), shadowOf(reply).getLastLoadedUrl().startsWith("http://chicago.backpage.com/"));
		tap(bp.findViewById(R.id.exitEmailOverlay));
		bp.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Activity options = open(bp, CProMenuView.class);
		click(options, "Show Original");
		back(bp, options);
		assertTrue(open(bp, AMPView.class).getIntent().getStringExtra("url").matches("http://chicago\\.backpage\\.com/bicycles/mountain-bike-29er/\\d+"));
	}

	/** Through the real pickers: city Chicago (United States, Illinois), category Housing / Rooms / Shared. */
	static void pickCityAndCategory(Activity main) throws Exception
	{
		pickCityAndCategory(main, "Housing", "Rooms / Shared", null);
	}

	/** ownerDealer: the choice of the category's By Owner / Dealer question, where it asks one. */
	static void pickCityAndCategory(Activity main, String category, String subCategory, String ownerDealer) throws Exception
	{
		tap(main.findViewById(R.id.location));
		Activity cities = open(main, CitySelector.class);
		assertTrue(waitForText(cities, "United States"));
		click(cities, "United States");
		idle();
		click(cities, "Illinois");
		idle();
		click(cities, "Chicago");
		idle();
		tap(cities.findViewById(R.id.exit));
		back(main, cities);

		tap(main.findViewById(R.id.category));
		Activity categories = open(main, CategorySelector.class);
		assertTrue(waitForText(categories, category));
		click(categories, category);
		idle();
		click(categories, subCategory);
		idle();
		if (ownerDealer != null)
			tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ownerDealer));
		back(main, categories);
	}

	/** Picks Chicago's rooms on MainScreen and runs the search: the results show the room ad. */
	static Activity searchRooms(Activity main) throws Exception
	{
		pickCityAndCategory(main);
		tap(main.findViewById(R.id.search));
		Activity results = open(main, SearchResults.class);
		assertTrue(waitForText(results, "Room in shared house"));
		return results;
	}

	/** Starts the screen the activity asked for, with its intent, and shows it. */
	static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception
	{
		Intent next = shadowOf(from).getNextStartedActivity();
		for (int i = 0; i < 20 && (next == null || next.getComponent() == null); i++) // a tap on a result waits out a double tap; permission requests are passed over
		{
			Thread.sleep(50);
			idle();
			next = shadowOf(from).getNextStartedActivity();
		}
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
		assertEquals(next.toString(), screen.getName(), String.valueOf(next.getComponent() == null ? null : next.getComponent().getClassName()));
		T shown = Robolectric.buildActivity(screen, next).setup().get();
		idle();
		return shown;
	}

	/** Hands a finished screen's result back to the screen that started it for one. */
	static void back(Activity caller, Activity finished)
	{
		idle(); // closing animations
		assertTrue(finished.getClass().getSimpleName() + " did not finish", finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** Runs what the screens posted, then the layout pass it asked for. */
	public static void idle()
	{
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Waits (bounded) for background tasks until the screen shows the text. */
	public static boolean waitForText(Activity screen, String text) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			if (find(screen.getWindow().getDecorView(), text) != null)
				return true;
			idle();
			Thread.sleep(50);
		}
		System.out.println(screen.getClass().getSimpleName() + " shows " + AppLauncher.texts(screen.getWindow().getDecorView()));
		return false;
	}

	/** Taps the shown text, as a finger does. */
	public static void click(Activity screen, String text)
	{
		View v = find(screen.getWindow().getDecorView(), text);
		assertNotNull(text + " not shown in " + AppLauncher.texts(screen.getWindow().getDecorView()), v);
		tap(v);
	}

	/**
	 * Taps the view as a finger does: it must show on the screen, and the touch, sent to the window
	 * at the middle of the view's shown part, must be taken by the view, by a view inside it, or (for
	 * a view that takes no taps itself, such as a list row's text) by a view that holds it.
	 */
	public static void tap(View v)
	{
		Rect shown = new Rect();
		String name = v.toString();
		try
		{
			name = v.getResources().getResourceEntryName(v.getId());
		}
		catch (android.content.res.Resources.NotFoundException e)
		{
			// no id, or one the code gave
		}
		idle();
		assertTrue(name + " is not on the screen", v.isShown() && v.getGlobalVisibleRect(shown) && !shown.isEmpty());
		View root = v.getRootView();
		long time = android.os.SystemClock.uptimeMillis();
		android.view.MotionEvent down = android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0);
		root.dispatchTouchEvent(down);
		View taker = touchTaker(root);
		boolean inside = false, holder = false;
		for (View p = taker; p != null && !inside; p = p.getParent() instanceof View ? (View) p.getParent() : null)
			inside = p == v;
		for (View p = v; p != null && !holder; p = p.getParent() instanceof View ? (View) p.getParent() : null)
			holder = p == taker;
		android.view.MotionEvent up = android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0);
		root.dispatchTouchEvent(up);
		assertTrue("a tap on " + name + " is taken by " + taker, inside || holder && !v.isClickable() && !v.isLongClickable());
		idle();
	}

	/** The view that took the touch going on: the end of the window's chain of touch targets. */
	private static View touchTaker(View view)
	{
		try
		{
			java.lang.reflect.Field first = ViewGroup.class.getDeclaredField("mFirstTouchTarget");
			first.setAccessible(true);
			while (view instanceof ViewGroup && first.get(view) != null)
			{
				Object target = first.get(view);
				java.lang.reflect.Field child = target.getClass().getDeclaredField("child");
				child.setAccessible(true);
				view = (View) child.get(target);
			}
			return view;
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Taps the field, then types the text into it. */
	public static void type(View field, String text)
	{
		tap(field);
		((TextView) field).setText(text);
	}

	public static View find(View view, String text)
	{
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && java.util.Arrays.asList(((TextView) view).getText().toString().split("\n")).contains(text) && view.getGlobalVisibleRect(new Rect()))
			return view; // shown (as a line of the view's text), and on the screen
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
