/*
 * Adds listings to the favourites by opening each from SearchResults in AdDisplay and tapping its
 * favourites button, then lists them through MainScreen's favs button, which starts SearchResults
 * again. One test opens a favourite back into AdDisplay. The other ticks two rows and empties the
 * favourites with trash, then checks Globals.favAdList and that the screen closes itself.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertTrue;
import static talmelia.pro.library.ClassicSearchTest.open;
import static talmelia.pro.library.ClassicSearchTest.waitForText;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import talmelia.pro.library.commons.Globals;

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
		addToFavorites(results, "Room in shared house");
		results.finish();

		ClassicSearchTest.tap(main.findViewById(R.id.favs));
		Activity favorites = open(main, SearchResults.class);
		assertTrue(waitForText(favorites, "Room in shared house"));
		ClassicSearchTest.click(favorites, "Room in shared house");
		Activity again = open(favorites, AdDisplay.class);
		assertTrue(waitForText(again, "Friendly housemates, utilities included. Call 415-555-0105."));
	}

	/** Two favourites ticked by their tick boxes show ticked; Trash removes both, and with them the favourites screen. */
	@Test
	public void twoTickedFavoritesAreRemovedByTrash() throws Exception
	{
		AppLauncher.seedMarketPercent(0);
		Activity main = AppLauncher.start();
		// Bicycles asks the By Owner / Dealer question, answered here with By Dealer.
		ClassicSearchTest.pickCityAndCategory(main, "For Sale", "Bicycles", "By Dealer");
		ClassicSearchTest.tap(main.findViewById(R.id.search));
		Activity results = open(main, SearchResults.class);
		String[] bikes = { "Touring bike from our shop", "City bike, shop serviced" };
		for (String bike : bikes)
		{
			// Each title must be shown before addToFavorites, because its click asserts the text
			// is on the screen.
			assertTrue(waitForText(results, bike));
			addToFavorites(results, bike);
		}
		results.finish();

		ClassicSearchTest.tap(main.findViewById(R.id.favs));
		Activity favorites = open(main, SearchResults.class);
		for (String bike : bikes)
		{
			assertTrue(waitForText(favorites, bike));
			View row = ClassicSearchTest.find(favorites.getWindow().getDecorView(), bike);
			// find returns the title's text view; climbing to the view with id row keeps the tick
			// box lookups inside that listing's row.
			while (row.getId() != R.id.row)
				row = (View) row.getParent();
			ClassicSearchTest.tap(row.findViewById(R.id.insertBackgroundButton));
			// Ticking swaps which of the two tick images is shown, so both are checked.
			assertTrue(bike + " shows ticked", row.findViewById(R.id.chkAd_checked).isShown() && !row.findViewById(R.id.chkAd_unchecked).isShown());
		}
		SignUpLoginTest.clickOk(SignUpLoginTest.tapForDialog(favorites.findViewById(R.id.trash)));
		assertTrue(Globals.favAdList.isEmpty());
		// With no favourite left, the favourites screen finishes itself.
		assertTrue("no favourite left to show", favorites.isFinishing());
	}

	/** Opens the listing from the results and taps its favourite button. */
	private static void addToFavorites(Activity results, String title) throws Exception
	{
		ClassicSearchTest.click(results, title);
		Activity ad = open(results, AdDisplay.class);
		ClassicSearchTest.tap(ad.findViewById(R.id.favorites));
		// AdDisplay is closed before the next listing is opened from the same results.
		ad.finish();
	}
}
