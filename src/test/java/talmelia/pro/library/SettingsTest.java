package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.SettingsGlobals;

/**
 * Job: the cPro Settings panel (Settings_cPro with SettingsFragment_cPro), opened from the main
 * screen, saves the search settings, which come back the next time it opens, after a restart too.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@Test
	public void savedSettingsComeBackAfterARestart() throws Exception
	{
		AppLauncher.seedMarketPercent(100);
		Globals.FILTERING.clear();
		Activity main = AppLauncher.start();

		main.findViewById(R.id.filtering).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		Settings_cPro settings = Robolectric.buildActivity(Settings_cPro.class, request).setup().get();
		List<EditText> price = InfoScreensTest.views(settings.findViewById(R.id.settingsFragment), EditText.class);
		assertEquals(2, price.size());
		price.get(0).setText("100");
		price.get(1).setText("500");
		View fragment = settings.findViewById(R.id.settingsFragment);
		buttonLabelled(fragment, "price low to high").performClick();
		buttonLabelled(fragment, "has image").performClick();
		settings.findViewById(R.id.saveSettings).performClick();
		SignUpLoginTest.waitFor(() -> settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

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
	}

	/** The button under a label of the settings panel (they share one holder). */
	private static Button buttonLabelled(View root, String text)
	{
		ViewGroup holder = (ViewGroup) label(root, text).getParent();
		for (int i = 0; i < holder.getChildCount(); i++)
			if (holder.getChildAt(i) instanceof Button)
				return (Button) holder.getChildAt(i);
		throw new AssertionError("no button under " + text);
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
