package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Saved searches on the cPro side: from SearchResults_cPro's menu the search is named in
 * NameSearch_cPro and saved; the main screen's Searches button lists it in SavedSearches_cPro, whose
 * editor shows the settings of the search's own category (SettingsFragment_cPro), and tapping it runs
 * the saved search again.
 */
@RunWith(RobolectricTestRunner.class)
public class CProSavedSearchTest
{
	@Test
	public void nameSaveEditAndRerunASavedSearch() throws Exception
	{
		Activity main = CProSearchTest.startCPro();
		SearchResults_cPro results = CProSearchTest.search(main, "Housing", "Apartments / Housing", "Sunny 1 bedroom apartment");

		menu(results, "Save Search");
		NameSearch_cPro name = CProSearchTest.opened(results, NameSearch_cPro.class);
		EditText field = (EditText) name.findViewById(R.id.searchName);
		assertTrue(field.getText().toString(), field.getText().toString().contains("Apartments / Housing"));
		ClassicSearchTest.type(field, "Chicago flats");
		ClassicSearchTest.tap(name.findViewById(R.id.saveSearchOk));
		SignUpLoginTest.waitFor(() -> name.isFinishing());
		ClassicSearchTest.back(results, name);

		// the spinner reports its first selection once, as on a device (Robolectric's own reports it twice)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		ClassicSearchTest.tap(main.findViewById(R.id.searches));
		Activity saved = ClassicSearchTest.open(main, SavedSearches_cPro.class);
		assertTrue(CProSearchTest.shows(saved, "Chicago flats"));
		// the editor shows the housing settings of the saved search (not those of For Sale)
		ClassicSearchTest.click(saved, "Edit");
		assertTrue(CProSearchTest.shows(saved, "cats ok"));
		// the editing cell holds the whole panel: its last options show as tall as the first
		android.graphics.Rect shown = new android.graphics.Rect();
		SettingsTest.buttonLabelled(saved.getWindow().getDecorView(), "cats ok").getGlobalVisibleRect(shown);
		assertEquals(SettingsTest.buttonLabelled(saved.getWindow().getDecorView(), "has image").getHeight(), shown.height());
		ClassicSearchTest.click(saved, "Finished editing");
		ClassicSearchTest.idle();

		ClassicSearchTest.click(saved, "Chicago flats");
		SearchResults_cPro rerun = CProSearchTest.opened(saved, SearchResults_cPro.class);
		assertTrue(CProSearchTest.shows(rerun, "Sunny 1 bedroom apartment"));
	}

	/** Opens the results screen's menu (its Menu button) and taps the entry that carries the title. */
	static void menu(Activity results, String title)
	{
		ClassicSearchTest.tap(results.findViewById(R.id.view));
		View label = ClassicSearchTest.find(results.getWindow().getDecorView(), title);
		assertNotNull(title + " not in the menu", label);
		ViewGroup block = (ViewGroup) label.getParent();
		for (int i = 0; i < block.getChildCount(); i++)
			if (block.getChildAt(i) instanceof Button)
				ClassicSearchTest.tap(block.getChildAt(i));
	}
}
