package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.SettingsGlobals;

/**
 * Job: the search settings, opened from the main screen: the cPro panel (Settings_cPro with
 * SettingsFragment_cPro) and the classic one (Settings with SettingsFragment) save the search
 * settings, which come back the next time they open (the cPro ones after a restart too).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured as drawn, so the labels' lines are their real widths
public class SettingsTest
{
	@Test
	public void savedSettingsComeBackAfterARestartAndFilterTheSearch() throws Exception
	{
		Globals.FILTERING.clear();
		Activity main = CProSearchTest.startCPro();

		ClassicSearchTest.tap(main.findViewById(R.id.filtering));
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		Settings_cPro settings = Robolectric.buildActivity(Settings_cPro.class, request).setup().windowFocusChanged(true).get(); // shown: its window has the focus
		ClassicSearchTest.idle();
		List<EditText> price = InfoScreensTest.views(settings.findViewById(R.id.settingsFragment), EditText.class);
		assertEquals(2, price.size());
		ClassicSearchTest.tap(price.get(0));
		price.get(0).setText("100");
		ClassicSearchTest.tap(price.get(1));
		price.get(1).setText("500");
		View fragment = settings.findViewById(R.id.settingsFragment);
		readWhole(fragment, "newest", "price low to high", "price high to low", "closest");
		ClassicSearchTest.tap(buttonLabelled(fragment, "price low to high"));
		ClassicSearchTest.tap(buttonLabelled(fragment, "has image"));
		ClassicSearchTest.tap(settings.findViewById(R.id.saveSettings));
		SignUpLoginTest.waitFor(() -> settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		ClassicSearchTest.back(main, settings);

		// Restart: the filtering is read back from storage
		Globals.FILTERING.clear();
		SettingsGlobals.readAllSettings(RuntimeEnvironment.getApplication());
		Settings_cPro again = Robolectric.buildActivity(Settings_cPro.class, request).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		price = InfoScreensTest.views(again.findViewById(R.id.settingsFragment), EditText.class);
		assertEquals("100", price.get(0).getText().toString());
		assertEquals("500", price.get(1).getText().toString());
		View fragmentAgain = again.findViewById(R.id.settingsFragment);
		assertEquals(Color.WHITE, label(fragmentAgain, "price low to high").getCurrentTextColor()); // the selected sort
		Button hasImage = buttonLabelled(fragmentAgain, "has image");
		assertEquals(View.VISIBLE, ((View) hasImage.getParent()).findViewById(hasImage.getId() + 1).getVisibility()); // ticked
		assertEquals("&o=1&ph=1&f=100&t=500", Globals.FILTERING.get("sss"));

		// the search finds only the listings priced 100 to 500, cheapest first (the 1200 scooter is left out)
		SearchResults_cPro results = CProSearchTest.search(main, "For Sale", "All For Sale", "Oak dining table");
		assertEquals(Arrays.asList("Oak dining table", "Road bike, 54cm frame", "Laptop 14 inch"), CProSearchTest.cProTitles(results));
	}

	@Test
	public void classicSettingsComeBackAndReset() throws Exception
	{
		AppLauncher.seedMarketPercent(0);
		Activity main = AppLauncher.start();
		Settings settings = openSettings(main);
		readWhole(settings.getWindow().getDecorView(), "newest", "price low to high", "price high to low", "relevant");
		View hasImage = InfoScreensTest.text(settings.getWindow().getDecorView(), "has image");
		ClassicSearchTest.tap(CProSearchTest.scrolledTo(InfoScreensTest.views((View) hasImage.getParent(), Button.class).get(0)));
		assertTrue(ticked(settings, "has image"));
		ClassicSearchTest.type(CProSearchTest.scrolledTo(prices(settings).get(0)), "100");
		ClassicSearchTest.type(CProSearchTest.scrolledTo(prices(settings).get(1)), "500");
		ClassicSearchTest.tap(settings.findViewById(R.id.saveSettings));
		ClassicSearchTest.idle();
		ClassicSearchTest.back(main, settings);

		Settings again = openSettings(main);
		assertTrue(ticked(again, "has image"));
		assertTrue(!ticked(again, "search titles"));
		assertEquals("100", prices(again).get(0).getText().toString());
		assertEquals("500", prices(again).get(1).getText().toString());

		// Reset clears them again (and leaves the shared search filters as they were).
		ClassicSearchTest.tap(again.findViewById(R.id.resetSettings));
		ClassicSearchTest.idle();
		ClassicSearchTest.back(main, again);
		Settings reset = openSettings(main);
		assertTrue(!ticked(reset, "has image"));
		assertEquals("", prices(reset).get(0).getText().toString());
	}

	/** An option's tick: the first image beside its title (the second is the empty box). */
	private static boolean ticked(Activity settings, String option)
	{
		View title = InfoScreensTest.text(settings.getWindow().getDecorView(), option);
		return InfoScreensTest.views((View) title.getParent(), ImageView.class).get(0).getVisibility() == View.VISIBLE;
	}

	/** The min and max fields of the "price" option. */
	private static List<EditText> prices(Activity settings)
	{
		View title = InfoScreensTest.text(settings.getWindow().getDecorView(), "price");
		return InfoScreensTest.views((View) title.getParent(), EditText.class);
	}

	private static Settings openSettings(Activity main) throws Exception
	{
		ClassicSearchTest.tap(main.findViewById(R.id.filtering));
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().windowFocusChanged(true).get(); // the window takes the focus, as on Android
		ClassicSearchTest.idle();
		return settings;
	}

	/** The button under a label of the settings panel (they share one holder). */
	static Button buttonLabelled(View root, String text)
	{
		ViewGroup holder = (ViewGroup) label(root, text).getParent();
		for (int i = 0; i < holder.getChildCount(); i++)
			if (holder.getChildAt(i) instanceof Button)
				return (Button) holder.getChildAt(i);
		throw new AssertionError("no button under " + text);
	}

	/** The sort labels show all their words: every line within the label, all lines within its height. */
	private static void readWhole(View panel, String... labels)
	{
		for (String text : labels)
		{
			TextView label = label(panel, text);
			android.text.Layout lines = label.getLayout();
			for (int i = 0; i < lines.getLineCount(); i++)
				assertTrue(text, lines.getLineWidth(i) <= label.getWidth());
			assertTrue(text, lines.getHeight() <= label.getHeight());
		}
	}

	private static TextView label(View view, String text)
	{
		if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).getText().toString().equals(text))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				TextView found = label(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
