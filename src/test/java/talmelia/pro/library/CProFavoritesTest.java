package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import talmelia.pro.library.account.CProAccount;
import talmelia.pro.library.commons.Globals;

/**
 * Favourites: a logged-in user adds a listing to favourites from CProListingDisplay and writes a
 * note on it; SyncFavorites sends it to the favourites server; after a restart that lost the local
 * copy, the main screen reads it back, Favorites_cPro lists it and opens it with its note. Another
 * account signed in on the phone sees its own favourites, not hers, and hers come back when she
 * signs in again, with the note she wrote just before signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class CProFavoritesTest
{
	static final String NOTE = "Ask about the tyres";

	@Test
	public void favouriteWithANoteIsSyncedReadBackListedAndOpened() throws Exception
	{
		Globals.cProAccount = new CProAccount();
		Activity main = CProSearchTest.startCPro();
		PostAnAdTest.signIn(main, "carla");
		assertEquals("Carla Diaz", Globals.cProAccount.full_name);
		while (shadowOf(main).getNextStartedActivity() != null) // the login screen, shown above
			;

		SearchResults_cPro results = CProSearchTest.search(main, "For Sale", "All For Sale", "Road bike, 54cm frame");
		CProListingDisplay listing = CProSearchTest.openListing(results, "Road bike, 54cm frame");
		assertTrue(CProSearchTest.shows(listing, "Light aluminium road bike, new tyres."));
		ClassicSearchTest.tap(listing.findViewById(R.id.favorites));
		assertTrue(CProSearchTest.shows(listing, "unfavorite"));
		assertEquals(1, Globals.cProFavorites.size());
		String postingId = Globals.cProFavorites.keySet().iterator().next();
		Map<?, ?> onServer = (Map<?, ?>) SignUpLoginTest.serverUser("carla", "favorites");
		SignUpLoginTest.waitFor(() -> onServer.containsKey(postingId));
		PostAnAdTest.overTls(Globals.FAV_HTTP + "/a/f.x"); // the account key

		// Restart with the local favourites gone: the main screen reads them back from the server
		RuntimeEnvironment.getApplication().getSharedPreferences("settings_globals", 0).edit().remove("cProFavorites").commit();
		Globals.cProFavorites.clear();
		Globals.lastReadCProFavoritesMilliSecs = 0;
		Globals.finishedReadingSettings = false;
		main = AppLauncher.start();
		SignUpLoginTest.waitFor(() -> Globals.cProFavorites.containsKey(postingId));
		PostAnAdTest.overTls(Globals.FAV_HTTP + "/a/f.x");

		ClassicSearchTest.tap(main.findViewById(R.id.favs));
		Activity favorites = ClassicSearchTest.open(main, Favorites_cPro.class);
		assertTrue(CProSearchTest.shows(favorites, "Road bike, 54cm frame"));
		ClassicSearchTest.click(favorites, "Road bike, 54cm frame");
		CProListingDisplay opened = CProSearchTest.opened(favorites, CProListingDisplay.class);
		assertTrue(CProSearchTest.shows(opened, "Favorite"));
		assertTrue(CProSearchTest.shows(opened, "Light aluminium road bike, new tyres."));
		// a note on the favourite, there when it opens again
		ClassicSearchTest.tap(CProSearchTest.scrolledTo(InfoScreensTest.text(opened.findViewById(R.id.noteView), "Add a note")));
		ClassicSearchTest.type(CProSearchTest.scrolledTo(opened.findViewById(R.id.input_note)), NOTE);
		ClassicSearchTest.tap(CProSearchTest.scrolledTo(opened.findViewById(R.id.saveNoteButton)));
		ClassicSearchTest.tap(opened.findViewById(R.id.back));
		ClassicSearchTest.click(favorites, "Road bike, 54cm frame");
		assertTrue(CProSearchTest.shows(CProSearchTest.opened(favorites, CProListingDisplay.class), NOTE));

		// bob signs in on the same phone: his favourites (none), not carla's
		SignUpLoginTest.accountMenu(main, "Sign out");
		PostAnAdTest.signIn(main, "bob");
		resumed(main);
		ClassicSearchTest.tap(main.findViewById(R.id.favs));
		assertEquals("Favorites are empty...", SignUpLoginTest.dialogText(ShadowDialog.getLatestDialog()));
		// carla again: hers are read from the server, with the note she wrote just before signing out
		SignUpLoginTest.accountMenu(main, "Sign out");
		PostAnAdTest.signIn(main, "carla");
		resumed(main);
		SignUpLoginTest.waitFor(() -> Globals.cProFavorites.containsKey(postingId));
		ClassicSearchTest.tap(main.findViewById(R.id.favs));
		Activity hers = ClassicSearchTest.open(main, Favorites_cPro.class);
		ClassicSearchTest.click(hers, "Road bike, 54cm frame");
		assertTrue(CProSearchTest.shows(CProSearchTest.opened(hers, CProListingDisplay.class), NOTE));
	}

	/** The main screen comes back to the front, as when the sign-in screen above it closes. */
	private static void resumed(Activity main) throws Exception
	{
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		Thread.sleep(200);
		ClassicSearchTest.idle();
		SignUpLoginTest.waitFor(() -> !Globals.reading_favorites);
	}
}
