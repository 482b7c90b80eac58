package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talmelia.pro.library.account.CProAccount;
import talmelia.pro.library.commons.Globals;

/**
 * Favourites: a logged-in user adds a listing to favourites from CProListingDisplay; SyncFavorites
 * sends it to the favourites server; after a restart that lost the local copy, the main screen reads
 * it back, Favorites_cPro lists it and opens it in CProListingDisplay.
 */
@RunWith(RobolectricTestRunner.class)
public class CProFavoritesTest
{
	@Test
	public void favouriteIsSyncedReadBackListedAndOpened() throws Exception
	{
		Globals.cProAccount = new CProAccount();
		Activity main = CProSearchTest.startCPro();
		SignUpLoginTest.accountMenu(main, "Login");
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		SignUpLogin login = Robolectric.buildActivity(SignUpLogin.class, request).setup().get();
		((EditText) login.findViewById(R.id.login_input_username)).setText("carla");
		((EditText) login.findViewById(R.id.login_input_password)).setText("secret");
		login.findViewById(R.id.loginSubmitButton).performClick();
		SignUpLoginTest.waitFor(() -> login.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals("Carla Diaz", Globals.cProAccount.full_name);
		while (shadowOf(main).getNextStartedActivity() != null) // the login screen, shown above
			;

		SearchResults_cPro results = CProSearchTest.search(main, "For Sale", "All For Sale", "Road bike, 54cm frame");
		ClassicSearchTest.click(results, "Road bike, 54cm frame");
		CProListingDisplay listing = CProSearchTest.opened(results, CProListingDisplay.class);
		assertTrue(CProSearchTest.shows(listing, "Light aluminium road bike, new tyres."));
		listing.findViewById(R.id.favorites).performClick();
		assertEquals(1, Globals.cProFavorites.size());
		String postingId = Globals.cProFavorites.keySet().iterator().next();
		Map<?, ?> onServer = (Map<?, ?>) SignUpLoginTest.serverUser("carla", "favorites");
		SignUpLoginTest.waitFor(() -> onServer.containsKey(postingId));

		// Restart with the local favourites gone: the main screen reads them back from the server
		RuntimeEnvironment.getApplication().getSharedPreferences("settings_globals", 0).edit().remove("cProFavorites").commit();
		Globals.cProFavorites.clear();
		Globals.lastReadCProFavoritesMilliSecs = 0;
		Globals.finishedReadingSettings = false;
		main = AppLauncher.start();
		SignUpLoginTest.waitFor(() -> Globals.cProFavorites.containsKey(postingId));

		main.findViewById(R.id.favs).performClick();
		Activity favorites = ClassicSearchTest.open(main, Favorites_cPro.class);
		assertTrue(CProSearchTest.shows(favorites, "Road bike, 54cm frame"));
		ClassicSearchTest.click(favorites, "Road bike, 54cm frame");
		CProListingDisplay opened = CProSearchTest.opened(favorites, CProListingDisplay.class);
		assertTrue(CProSearchTest.shows(opened, "Favorite"));
		assertTrue(CProSearchTest.shows(opened, "Light aluminium road bike, new tyres."));
	}
}
