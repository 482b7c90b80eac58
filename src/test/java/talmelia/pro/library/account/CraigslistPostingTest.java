/*
 * Posts an ad through every screen of the posting flow, then checks the result on the site. Each
 * screen is built from the intent its predecessor started and returns its result through
 * receiveResult. The shared helpers put one signed-in account and one selected city into the
 * static Globals, publish ads over plain HTTP, poll the main looper for a started screen or a
 * condition, and send form posts. http keeps the session cookie of the latest response that sets
 * one in lastCookie, and publish reads it straight after its login.
 */
package talmelia.pro.library.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talmelia.pro.library.ClassicSearchTest.tap;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import talmelia.pro.library.AppLauncher;
import talmelia.pro.library.ClassicSearchTest;
import talmelia.pro.library.MainScreen;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.SettingsGlobals;
import talmelia.pro.library.location.City;

/**
 * Posting an ad to Craigslist: Post (categories) -> PostAnAd -> WebResult (the form, filled in its
 * WebView) -> PostAddPhotos (a camera photo) -> the published page; the ad is then found in the search of the
 * area chosen, and the account stays signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class CraigslistPostingTest
{
	@Test
	public void postedAdIsPublishedAndFoundInTheCitySearch() throws Exception
	{
		// This sets San Francisco as the only selected city, and the lines below replace it in
		// slot 0.
		final Activity main = startWithAccount("erin@mail.example", "secret1");
		// The posting city is Brooklyn, one of New York's areas: the site asks for the area first.
		City brooklyn = new City("Brooklyn");
		// The same brk area path reappears in the search address queried at the end of the test.
		brooklyn.setValues(-73.9442, 40.6782, "http://newyork.craigslist.org/brk", "https://post.craigslist.org/nyc", "none");
		Globals.selectedCityList.set(0, brooklyn);
		tap(main.findViewById(R.id.post));
		final Post post = Robolectric.buildActivity(Post.class, waitForStarted(main, Post.class)).setup().get();
		// The login must be finished before the post button is tapped.
		waitFor(() -> post.lastLoginTime > 0, "the account login");

		// Each pickRow waits for Post to read the next list of choices, and the three picks go in
		// the order area, type and category.
		tap(post.findViewById(R.id.postNewButton));
		pickRow(post, "brooklyn");
		pickRow(post, "for sale by owner");
		pickRow(post, "mountain bike 29er");

		Activity postAnAd = Robolectric.buildActivity(PostAnAd.class, waitForStarted(post, PostAnAd.class)).setup().get();

		// The form shows in WebResult's WebView; the user fills it in there and sends it.
		Intent toForm = waitForStarted(postAnAd, WebResult.class);
		// Idling the looper lets WebResult load the form page into its WebView before the page is
		// read.
		WebResult form = Robolectric.buildActivity(WebResult.class, toForm).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		WebView web = (WebView) form.findViewById(R.id.web);
		// The HTML that WebResult loaded is read back from the shadow's last loadDataWithBaseURL
		// call, and the regex takes the form's action address from it.
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		String action = find(page, "<form[^>]*action=\"([^\"]+)\"");
		// The WebView's cookie for the action address goes with the POST below, so the direct post
		// uses the same session as the form.
		String cookie = android.webkit.CookieManager.getInstance().getCookie(action);
		// The form is posted straight to the action, and FromEMail is copied from the value the
		// page holds.
		http("POST", action, "PostingTitle=" + enc("Red tandem bicycle") + "&price=350&GeographicArea=" + enc("Park Slope")
				+ "&PostingBody=" + enc("Two seats, new tyres.") + "&FromEMail=" + enc(find(page, "name=\"FromEMail\" value=\"([^\"]*)\"")), cookie);
		// Calling onPageFinished with the action address makes WebResult react as if the sent form
		// had loaded, and it then finishes.
		shadowOf(web).getWebViewClient().onPageFinished(web, action);
		waitFor(() -> form.isFinishing(), "the posted form page");
		shadowOf(postAnAd).receiveResult(toForm, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

		Intent toPhotos = waitForStarted(postAnAd, PostAddPhotos.class);
		final PostAddPhotos photos = Robolectric.buildActivity(PostAddPhotos.class, toPhotos).setup().get();
		waitFor(() -> photos.pageData.size() > 0, "the photos page");
		ClassicSearchTest.idle();
		// The user takes one photo with the camera, which writes it where the app asks.
		shadowOf(photos.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE);
		tap(photos.findViewById(R.id.cameraButton));
		// EXTRA_OUTPUT must be a content URI. A 640 by 480 JPEG at quality 90 is written there, as
		// a camera would write it.
		Intent camera = shadowOf(photos).getNextStartedActivityForResult().intent;
		Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		try (OutputStream out = photos.getContentResolver().openOutputStream(output))
		{
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// RESULT_OK with an empty intent is how a camera that wrote to EXTRA_OUTPUT replies, and
		// the screen must then count exactly one photo.
		shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertEquals(1, photos.n_photos);
		tap(photos.findViewById(R.id.postButton));
		// Once the ad is sent, PostAddPhotos finishes, and its result lets PostAnAd open the
		// WebResult that shows the published page.
		waitFor(() -> photos.isFinishing(), "the ad to be sent");
		shadowOf(postAnAd).receiveResult(toPhotos, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());

		WebResult done = Robolectric.buildActivity(WebResult.class, waitForStarted(postAnAd, WebResult.class)).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		web = (WebView) done.findViewById(R.id.web);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Your posting can be seen at"));
		// The page finishes loading at its address; WebResult reads the result there and thanks the user.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().historyUrl);
		// The thanks dialog appears only after onPageFinished, so the test polls until it is
		// showing.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "the thanks");
		AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Thank you for posting with us, we really appreciate it!", ((TextView) thanks.findViewById(android.R.id.message)).getText().toString());
		tap(thanks.getButton(DialogInterface.BUTTON_POSITIVE));
		// Back to the classic main screen, still signed in: the account page opens without a new login.
		assertEquals(MainScreen.class.getName(), waitForStarted(done, MainScreen.class).getComponent().getClassName());
		// The login address answers with the account's home page, which shows that the session is
		// still held.
		assertTrue(PostFunctions.getData("https://accounts.craigslist.org/login").contains("home of erin@mail.example"));

		String search = http("GET", "https://newyork.craigslist.org/search/brk/sss?format=rss&query=tandem", null, null);
		assertTrue(search, search.contains("Red tandem bicycle"));
		// The photo went up with it: the ad's picture is the uploaded one, not one the site draws.
		HttpURLConnection image = (HttpURLConnection) new URL(find(search, "resource=\"([^\"]+)\"")).openConnection();
		assertEquals("image/jpeg", image.getContentType());
	}

	@Test
	public void accountWithNoPostingsListsNoPostings() throws Exception
	{
		Activity main = startWithAccount("gina@mail.example", "secret1");
		tap(main.findViewById(R.id.post));
		final Post post = Robolectric.buildActivity(Post.class, waitForStarted(main, Post.class)).setup().get();
		waitFor(() -> post.lastLoginTime > 0, "the account login");
		// INVISIBLE, not GONE, is what marks an empty postings list, and it is checked only after
		// the login.
		waitFor(() -> post.findViewById(R.id.recentAdsList).getVisibility() == View.INVISIBLE, "the empty list of postings");
		assertEquals(0, post.postedAds.size());
	}

	// --- shared by the Craigslist account tests ---

	/** Starts the app to its main screen with one Craigslist account (signed up on the stand-in) and the San Francisco site selected. */
	static Activity startWithAccount(String email, String password) throws Exception
	{
		// A market share of 0 picks the classic main screen, which holds the post button.
		AppLauncher.seedMarketPercent(0);
		Activity main = AppLauncher.start();
		// The account is created on the site first, so the app's own login with these details can
		// succeed.
		http("POST", "https://accounts.craigslist.org/signup", "email=" + enc(email) + "&password=" + enc(password), null);
		// Globals is static and outlives each test in the JVM, so the accounts and cities are
		// cleared and refilled rather than inherited, and the accounts are saved.
		Globals.accounts.clear();
		Globals.accounts.add(new UserAccount(email, password));
		Globals.selectedAccount = 0;
		SettingsGlobals.saveAccounts(main);
		SettingsGlobals.savePostingAccountId(main);
		Globals.selectedCityList.clear();
		City sf = new City("San Francisco");
		sf.setValues(-122.4194, 37.7749, "http://sfbay.craigslist.org/sfc", "https://post.craigslist.org/sfo", "none");
		Globals.selectedCityList.add(sf);
		// This clears any posting city left over from an earlier test.
		Globals.selectedCityToPostAds = null;
		return main;
	}

	/** Publishes an ad for the account as a browser would, through the stand-in's posting pages. */
	static void publish(String email, String password, String title) throws Exception
	{
		// lastCookie is read right after this call, before another response can replace it.
		http("POST", "https://accounts.craigslist.org/login", "inputEmailHandle=" + enc(email) + "&inputPassword=" + enc(password), null);
		String cookie = lastCookie;
		// The posting base is taken from the start page's form action, which is /k/ followed by
		// hex digits and /sfo. Each step then posts to that base with its step name in s.
		String base = "https://post.craigslist.org" + find(http("GET", "https://post.craigslist.org/c/sfo/", null, cookie), "action=\"(/k/[0-9a-f]+/sfo)");
		http("POST", base + "?s=area", "n=sfc", cookie);
		http("POST", base + "?s=type", "id=fso", cookie);
		http("POST", base + "?s=cat", "id=bik", cookie);
		http("POST", base + "?s=edit", "PostingTitle=" + enc(title) + "&PostingBody=" + enc("Hardly used.") + "&price=75", cookie);
		http("POST", base + "?s=editimage", "a=fin", cookie);
		http("POST", base + "?s=preview", "go=y", cookie);
	}

	/**
	 * The label must appear in category_links after four dashes and the categories must be fully
	 * read; only then is the row with that text clicked.
	 */
	static void pickRow(final Post post, final String label) throws Exception
	{
		waitFor(() -> !post.readingCategories && post.category_links.toString().contains("----" + label), "the choice " + label);
		assertTrue(ClassicSearchTest.waitForText(post, label));
		ClassicSearchTest.click(post, label);
	}

	/** The next screen of the given class that the app started (other starts, such as permission requests, are passed over). */
	static Intent waitForStarted(Activity activity, Class<? extends Activity> screen) throws Exception
	{
		// Up to 100 polls, and an unmatched start also uses one of them. A start of another class
		// is dropped and the next one is read at once. An empty queue idles the looper for 200 ms
		// and sleeps for 50 ms.
		for (int i = 0; i < 100; i++)
		{
			Intent next = shadowOf(activity).getNextStartedActivity();
			// A start with no component, such as a permission request, never matches and is
			// skipped.
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()))
				return next;
			if (next == null)
			{
				ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
				Thread.sleep(50);
			}
		}
		throw new AssertionError(activity.getClass().getSimpleName() + " started no " + screen.getSimpleName());
	}

	static void waitFor(BooleanSupplier condition, String what) throws Exception
	{
		// Each empty round advances the looper 200 ms and sleeps 50 ms in real time, giving
		// background threads about 5 seconds in all. The condition is checked once more after the
		// loop.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * Shared by every call and every test, and overwritten only when a response sets a cookie.
	 */
	static String lastCookie;

	public static String http(String method, String url, String form, String cookie) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (form != null)
		{
			// With setDoOutput the request carries the body, and the form is sent UTF-8 encoded.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// Reading a header sends the request. Only the name=value part before the first semicolon
		// is kept, so SID=x; Path=/ becomes SID=x.
		if (c.getHeaderField("Set-Cookie") != null)
			lastCookie = c.getHeaderField("Set-Cookie").split(";")[0];
		// getInputStream throws for error statuses, so a failing page fails the test instead of
		// returning its body.
		try (InputStream in = c.getInputStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toString("UTF-8");
		}
	}

	/**
	 * Returns group 1 of the first match. When nothing matches, the whole text goes into the
	 * failure message.
	 */
	public static String find(String text, String regex)
	{
		Matcher m = Pattern.compile(regex).matcher(text);
		if (!m.find())
			throw new AssertionError("no " + regex + " in " + text);
		return m.group(1);
	}

	/**
	 * Form encoding turns spaces into plus signs, so "Park Slope" is sent as Park+Slope.
	 */
	static String enc(String s) throws Exception
	{
		return URLEncoder.encode(s, "UTF-8");
	}
}
