package talmelia.pro.library;

import static org.junit.Assert.assertTrue;
import static talmelia.pro.library.ClassicSearchTest.click;
import static talmelia.pro.library.ClassicSearchTest.find;
import static talmelia.pro.library.ClassicSearchTest.open;
import static talmelia.pro.library.ClassicSearchTest.tap;
import static talmelia.pro.library.ClassicSearchTest.type;
import static talmelia.pro.library.ClassicSearchTest.waitForText;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The classic saved searches: a search is saved from the results menu under a name (NameSearch),
 * shows in SavedSearches from MainScreen, is edited there (name and query) and reopening it runs
 * the edited search.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicSavedSearchTest
{
	@Test
	public void saveASearchEditItInSavedSearchesAndReopenIt() throws Exception
	{
		SavedSearches saved = editingSavedSearch();

		// Edit: a new name and a query, kept when the editing ends.
		ListView list = (ListView) saved.findViewById(R.id.savedSearchesList);
		View row = list.getChildAt(0);
		type(row.findViewById(R.id.searchNameField), "Chicago shared rooms");
		type(row.findViewById(R.id.searchQueryField), "shared");
		tap(row.findViewById(R.id.finishedEditing));
		assertTrue(waitForText(saved, "Chicago shared rooms"));

		click(saved, "Chicago shared rooms");
		Activity again = open(saved, SearchResults.class);
		assertTrue(waitForText(again, "Room in shared house"));
	}

	@Test
	public void anEditedQueryWithADollarSignIsSavedAsTyped() throws Exception
	{
		SavedSearches saved = editingSavedSearch();
		ListView list = (ListView) saved.findViewById(R.id.savedSearchesList);
		type(list.getChildAt(0).findViewById(R.id.searchQueryField), "room $5");
		tap(list.getChildAt(0).findViewById(R.id.finishedEditing));
		assertTrue(saved.searches.get(0).urls, saved.searches.get(0).urls.contains("?query=room+$5&"));
	}

	/**
	 * Saves the classic rooms search under "Chicago rooms" from the results menu, opens it in
	 * SavedSearches from MainScreen and taps its Edit button.
	 */
	static SavedSearches editingSavedSearch() throws Exception
	{
		// Spinners as on Android: a selection reaches the listener at the next layout, not at once.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		AppLauncher.seedMarketPercent(0);
		Activity main = AppLauncher.start();
		Activity results = ClassicSearchTest.searchRooms(main);

		tapMenu(results, "Save Search");
		Activity name = open(results, NameSearch.class);
		type(name.findViewById(R.id.searchName), "Chicago rooms");
		tap(name.findViewById(R.id.saveSearchOk));
		assertTrue(name.isFinishing());
		results.finish();

		tap(main.findViewById(R.id.searches));
		SavedSearches saved = open(main, SavedSearches.class);
		assertTrue(waitForText(saved, "Chicago rooms"));
		ListView list = (ListView) saved.findViewById(R.id.savedSearchesList);
		tap(list.getChildAt(0).findViewById(R.id.edit_btn));
		ClassicSearchTest.idle();
		return saved;
	}

	/** Taps an entry of the results screen's slide-out menu, opened by its button. */
	static void tapMenu(Activity results, String entry)
	{
		tap(results.findViewById(R.id.view));
		View title = find(results.getWindow().getDecorView(), entry);
		tap(((View) title.getParent()).findViewById(title.getId() == R.id.buttonTitle1 ? R.id.button1 : R.id.button2));
	}
}
