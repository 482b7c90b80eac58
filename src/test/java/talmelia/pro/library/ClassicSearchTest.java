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

		tap(main.findViewById(R.id.search));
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

	/** Taps the shown text, as a finger does. */
	static void click(Activity screen, String text)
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
	static void tap(View v)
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
	static void type(View field, String text)
	{
		tap(field);
		((TextView) field).setText(text);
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
