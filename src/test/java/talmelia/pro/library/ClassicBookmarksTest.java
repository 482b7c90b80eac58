/*
 * Checks that a search run from MainScreen leaves its query in Bookmarks, and that choosing a
 * bookmark sends the query back to MainScreen to run again. Both tests use ClassicSearchTest's
 * helpers: type and tap act on MainScreen, open takes the screen MainScreen started, and back
 * hands a finished screen's result to MainScreen.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static talmelia.pro.library.ClassicSearchTest.back;
import static talmelia.pro.library.ClassicSearchTest.open;
import static talmelia.pro.library.ClassicSearchTest.waitForText;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The classic bookmarks: every query searched from MainScreen is kept, Bookmarks lists them, and
 * tapping one runs that query again from MainScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicBookmarksTest
{
	@Test
	public void aSearchedQueryIsBookmarkedAndRunsAgainFromBookmarks() throws Exception
	{
		AppLauncher.seedMarketPercent(0);
		Activity main = AppLauncher.start();
		ClassicSearchTest.pickCityAndCategory(main);
		EditText query = (EditText) main.findViewById(R.id.textField);
		ClassicSearchTest.type(query, "housemates");
		ClassicSearchTest.tap(main.findViewById(R.id.search));
		Activity results = open(main, SearchResults.class);
		assertTrue(waitForText(results, "Room in shared house"));
		results.finish();
		// Clearing the field means the check below passes only if choosing the bookmark wrote the
		// query back.
		ClassicSearchTest.type(query, "");

		ClassicSearchTest.tap(main.findViewById(R.id.bookmarks));
		Activity bookmarks = open(main, Bookmarks.class);
		assertTrue(waitForText(bookmarks, "housemates"));
		ClassicSearchTest.click(bookmarks, "housemates");
		// back asserts that Bookmarks finished after the click, then passes its result to
		// MainScreen, which must start the search again itself.
		back(main, bookmarks);
		assertEquals("housemates", query.getText().toString());
		Activity again = open(main, SearchResults.class);
		assertTrue(waitForText(again, "Room in shared house"));
	}

	@Test
	public void aQueryInsideAnEarlierOneIsBookmarkedToo() throws Exception
	{
		AppLauncher.seedMarketPercent(0);
		Activity main = AppLauncher.start();
		ClassicSearchTest.pickCityAndCategory(main);
		EditText query = (EditText) main.findViewById(R.id.textField);
		// "house" lies inside "housemates", so the second search checks that a query contained in
		// a stored one still gets its own entry.
		for (String q : new String[] { "housemates", "house" })
		{
			ClassicSearchTest.type(query, q);
			ClassicSearchTest.tap(main.findViewById(R.id.search));
			open(main, SearchResults.class).finish();
		}

		ClassicSearchTest.tap(main.findViewById(R.id.bookmarks));
		Activity bookmarks = open(main, Bookmarks.class);
		assertTrue(waitForText(bookmarks, "housemates"));
		// find matches whole lines of a text view, so the "housemates" row cannot satisfy this
		// check.
		assertTrue(waitForText(bookmarks, "house"));
	}
}
