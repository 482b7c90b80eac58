/*
 * Tests three smaller screens: the penguin level stats reached from My Profile after a sign-up,
 * the list of other apps opening a store page, and the info screen's version line with its link to
 * the FAQ. Each test starts the app through shared helpers, opens the screen as the app does (a
 * tap, then building the activity it started), and checks the texts shown. The two helpers, text
 * and views, walk a view tree recursively and are also used by other test classes.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talmelia.pro.library.account.MyProfile_cPro;

/**
 * The smaller screens: the penguin level steps, the developer's other apps, info and FAQ.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest
{
	@Test
	public void penguinStatsShowTheStepsToTheNextLevel() throws Exception
	{
		Activity main = SignUpLoginTest.startSignedOut();
		// The sign-up gives My Profile an account to load; without it there is no profile to open.
		SignUpLoginTest.signUp(main, "Erin Park");
		SignUpLoginTest.accountMenu(main, "My Profile");
		MyProfile_cPro profile = Robolectric.buildActivity(MyProfile_cPro.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		// The overlay hides once the profile data has arrived, so the penguin block is ready to
		// tap.
		SignUpLoginTest.waitFor(() -> profile.findViewById(R.id.dataDownloadOverlay).getVisibility() == View.GONE);

		ClassicSearchTest.tap(profile.findViewById(R.id.penguinsBlock));
		Penguin_Stats stats = ClassicSearchTest.open(profile, Penguin_Stats.class);
		// Every text in the window is collected, so the checks do not depend on layout positions;
		// a failing assertion prints the whole list.
		List<String> shown = AppLauncher.texts(stats.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("remaining steps:"));
		assertTrue(shown.toString(), shown.contains("install the cPro app"));
		assertTrue(shown.toString(), shown.contains("add/update the profile photo\n(Account > My Profile)"));
	}

	@Test
	public void otherAppsListsTheDevelopersAppsAndOpensOne() throws Exception
	{
		AppLauncher.seedMarketPercent(100);
		AppLauncher.start();
		OtherApps apps = Robolectric.buildActivity(OtherApps.class, new Intent(RuntimeEnvironment.getApplication(), OtherApps.class)).setup().get();
		assertTrue(ClassicSearchTest.waitForText(apps, "Quick Notes"));
		assertTrue(ClassicSearchTest.waitForText(apps, "Moving stars on your home screen."));

		ListView list = (ListView) apps.findViewById(R.id.appList);
		// The first row is tapped; the test expects the store details page for the first app and
		// the list screen closing.
		ClassicSearchTest.tap(list.getChildAt(0));
		Intent store = shadowOf(apps).getNextStartedActivity();
		assertEquals("market://details?id=example.galaxy.wallpaper", store.getDataString());
		assertTrue(apps.isFinishing());
	}

	@Test
	public void infoShowsTheVersionAndOpensTheFaq() throws Exception
	{
		AppLauncher.seedMarketPercent(0); // from the classic main screen
		Activity main = AppLauncher.start();
		ClassicSearchTest.tap(main.findViewById(R.id.info));
		Activity info = ClassicSearchTest.open(main, Info.class);
		// The expected version comes from the package manager, so the test follows whatever
		// versionName the build carries.
		assertTrue(ClassicSearchTest.waitForText(info, "cPro Marketplace, version "
			+ main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName));

		ClassicSearchTest.tap(info.findViewById(R.id.report));
		Activity faq = ClassicSearchTest.open(info, Faq.class);
		// The first WebView in the FAQ's tree is taken, and its shadow reports the last URL
		// loaded, here a bundled asset.
		WebView web = views(faq.getWindow().getDecorView(), WebView.class).get(0);
		assertEquals("file:///android_asset/faq.html", shadowOf(web).getLastLoadedUrl());
	}

	/** The visible TextView with this text (or first line), on the screen or scrolled off it. */
	static TextView text(View view, String text)
	{
		// A view that is invisible or gone ends the search of its whole subtree. Ancestors were
		// already checked on the way down.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		// Only the first line is compared, so "add/update the profile photo\n(Account > My
		// Profile)" matches "add/update the profile photo". Text without a newline is compared
		// whole.
		if (view instanceof TextView && ((TextView) view).getText().toString().split("\n")[0].equals(text))
			return (TextView) view;
		// The search is depth-first, with children taken in index order, and the first match wins.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				TextView found = text(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Collects every view of the type in pre-order, starting with the root itself. Unlike text, it
	 * includes hidden views.
	 */
	static <T extends View> List<T> views(View view, Class<T> type)
	{
		List<T> out = new ArrayList<>();
		if (type.isInstance(view))
			out.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(views(((ViewGroup) view).getChildAt(i), type));
		return out;
	}
}
