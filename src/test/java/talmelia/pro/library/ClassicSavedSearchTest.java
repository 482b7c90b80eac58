package talmelia.pro.library;

import static org.junit.Assert.assertTrue;
import static talmelia.pro.library.ClassicSearchTest.find;
import static talmelia.pro.library.ClassicSearchTest.idle;
import static talmelia.pro.library.ClassicSearchTest.open;
import static talmelia.pro.library.ClassicSearchTest.waitForText;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The classic saved searches: a search is saved from the results menu under a name (NameSearch),
 * shows in SavedSearches from MainScreen, and reopening it runs it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // a common phone
public class ClassicSavedSearchTest
{
	@Test
	public void saveASearchFindItInSavedSearchesAndReopenIt() throws Exception
	{
		// Spinners as on Android: a selection reaches the listener at the next layout, not at once.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		AppLauncher.seedMarketPercent(0);
		Activity main = AppLauncher.start();
		Activity results = ClassicSearchTest.searchRooms(main);

		results.findViewById(R.id.view).performClick(); // the menu
		idle();
		((android.view.View) find(results.getWindow().getDecorView(), "Save Search").getParent()).findViewById(R.id.button2).performClick();
		Activity name = open(results, NameSearch.class);
		((EditText) name.findViewById(R.id.searchName)).setText("Chicago rooms");
		name.findViewById(R.id.saveSearchOk).performClick();
		idle();
		assertTrue(name.isFinishing());
		results.finish();

		main.findViewById(R.id.searches).performClick();
		Activity saved = open(main, SavedSearches.class);
		assertTrue(waitForText(saved, "Chicago rooms"));
		ClassicSearchTest.click(saved, "Chicago rooms");
		Activity again = open(saved, SearchResults.class);
		assertTrue(waitForText(again, "Room in shared house"));
	}
}
