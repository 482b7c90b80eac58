package talmelia.pro.library;

import static org.junit.Assert.assertTrue;
import static talmelia.pro.library.ClassicSearchTest.open;
import static talmelia.pro.library.ClassicSearchTest.waitForText;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The classic favourites: a listing added to the favourites from AdDisplay is listed by
 * MainScreen's Favorites button (SearchResults in favourites mode) and opens from there.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicFavoritesTest
{
	@Test
	public void aListingAddedToTheFavoritesIsListedThereAndOpens() throws Exception
	{
		AppLauncher.seedMarketPercent(0);
		Activity main = AppLauncher.start();
		Activity results = ClassicSearchTest.searchRooms(main);
		ClassicSearchTest.click(results, "Room in shared house");
		Activity ad = open(results, AdDisplay.class);
		ClassicSearchTest.tap(ad.findViewById(R.id.favorites));
		ad.finish();
		results.finish();

		ClassicSearchTest.tap(main.findViewById(R.id.favs));
		Activity favorites = open(main, SearchResults.class);
		assertTrue(waitForText(favorites, "Room in shared house"));
		ClassicSearchTest.click(favorites, "Room in shared house");
		Activity again = open(favorites, AdDisplay.class);
		assertTrue(waitForText(again, "Friendly housemates, utilities included. Call 415-555-0105."));
	}
}
