package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The classic search: on MainScreen the user picks a city (CitySelector) and a category
 * (CategorySelector), runs the search, sees the city's Craigslist ads in SearchResults and opens
 * one in AdDisplay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // a common phone
public class ClassicSearchTest
{
	@Test
	public void pickCityAndCategorySearchAndOpenAnAd() throws Exception
	{
		AppLauncher.seedMarketPercent(0);
		Activity main = AppLauncher.start();

		pickCityAndCategory(main);
		List<String> home = AppLauncher.texts(main.getWindow().getDecorView());
		assertTrue(home.toString(), home.contains("Chicago"));
		assertTrue(home.toString(), home.contains("Rooms / Shared"));

		main.findViewById(R.id.search).performClick();
		Activity results = open(main, SearchResults.class);
		assertTrue(waitForText(results, "Room in shared house"));
		assertNull("another category's ad", find(results.getWindow().getDecorView(), "Bright studio near the park"));

		click(results, "Room in shared house");
		Activity ad = open(results, AdDisplay.class);
		assertTrue(waitForText(ad, "Friendly housemates, utilities included. Call 415-555-0105."));
	}

	/** Through the real pickers: city Chicago (United States, Illinois), category Housing / Rooms / Shared. */
	static void pickCityAndCategory(Activity main) throws Exception
	{
		main.findViewById(R.id.location).performClick();
		Activity cities = open(main, CitySelector.class);
		assertTrue(waitForText(cities, "United States"));
		click(cities, "United States");
		idle();
		click(cities, "Illinois");
		idle();
		click(cities, "Chicago");
		idle();
		cities.findViewById(R.id.exit).performClick();
		back(main, cities);

		main.findViewById(R.id.category).performClick();
		Activity categories = open(main, CategorySelector.class);
		assertTrue(waitForText(categories, "Housing"));
		click(categories, "Housing");
		idle();
		click(categories, "Rooms / Shared");
		idle();
		back(main, categories);
	}

	/** Picks Chicago's rooms on MainScreen and runs the search: the results show the room ad. */
	static Activity searchRooms(Activity main) throws Exception
	{
		pickCityAndCategory(main);
		main.findViewById(R.id.search).performClick();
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
	static void idle()
	{
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Waits (bounded) for background tasks until the screen shows the text. */
	static boolean waitForText(Activity screen, String text) throws Exception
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

	/** Taps the shown text: the nearest view around it that answers taps. */
	static void click(Activity screen, String text)
	{
		View v = find(screen.getWindow().getDecorView(), text);
		assertNotNull(text + " not shown in " + AppLauncher.texts(screen.getWindow().getDecorView()), v);
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView) && v.getParent() instanceof View)
			v = (View) v.getParent();
		if (v.hasOnClickListeners())
			v.performClick();
		else if (v.getParent() instanceof AdapterView) // a row of a list that listens for item clicks
		{
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			list.performItemClick(v, list.getPositionForView(v), 0);
		}
	}

	static View find(View view, String text)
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
