package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talmelia.pro.library.ads.cProListing;

/**
 * The cPro search: on MainScreen_cPro the user picks a city (CitySelector_cPro) and a category
 * (CategorySelector_cpro), runs the search, sees the center's cPro listings (then the city's
 * backpage ads, mixed in when cPro has few) in SearchResults_cPro, opens one in CProListingDisplay
 * and pages with "next" through the cPro listings into a backpage one (BackpageAdDisplay).
 */
@RunWith(RobolectricTestRunner.class)
public class CProSearchTest
{
	@Test
	public void pickCityAndCategorySearchOpenAndPageThroughListings() throws Exception
	{
		Activity main = startCPro();
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a finger works the phone
		SearchResults_cPro results = search(main, "For Sale", "All For Sale", "Road bike, 54cm frame");
		// the count shown: the 4 cPro listings for sale in Chicago's center and the 4 backpage ads
		assertTrue(AppLauncher.texts(results.getWindow().getDecorView()).contains("8"));

		ClassicSearchTest.click(results, "Road bike, 54cm frame");
		CProListingDisplay listing = opened(results, CProListingDisplay.class);
		assertTrue(shows(listing, "Light aluminium road bike, new tyres."));
		assertTrue(shows(listing, "1 / 8"));
		assertTrue(shows(listing, "1 hour ago"));

		// "next" asks the results screen (ChangeCProListing), which answers CProListingChanged
		ClassicSearchTest.tap(listing.findViewById(R.id.next));
		assertTrue(shows(listing, "2 / 8"));
		assertTrue(shows(listing, "Solid oak table with four chairs."));
		// back on the results, the list is scrolled down to the listing last seen (the second)
		ClassicSearchTest.tap(listing.findViewById(R.id.back));
		ClassicSearchTest.back(results, listing);
		assertTrue(results.findViewById(R.id.resultsGrid).canScrollVertically(-1));

		ClassicSearchTest.click(results, "Laptop 14 inch");
		listing = opened(results, CProListingDisplay.class);
		assertTrue(shows(listing, "3 / 8"));
		ClassicSearchTest.tap(listing.findViewById(R.id.next));
		assertTrue(shows(listing, "4 / 8"));
		// past the cPro listings the results screen closes the viewer and opens the backpage one
		ClassicSearchTest.tap(listing.findViewById(R.id.next));
		BackpageAdDisplay bp = opened(results, BackpageAdDisplay.class);
		assertTrue(shows(bp, "Mountain bike 29er - 450"));
		assertTrue(shows(bp, "5 / 8"));
	}

	@Test
	public void allHousingListsHousingAdsOnly() throws Exception
	{
		SearchResults_cPro results = search(startCPro(), "Housing", "All Housing", "Sunny 1 bedroom apartment");
		assertTrue(shows(results, "Bright studio near the park")); // backpage's, mixed in
		List<String> titles = new ArrayList<String>();
		for (cProListing l : results.cListings)
			titles.add(l.title);
		assertEquals(Arrays.asList("Sunny 1 bedroom apartment", "Bright studio near the park", "Room in shared house"), titles);
	}

	@Test
	public void theResultsSearchBoxKeepsTheQueryAndSearchesWithItsSettings() throws Exception
	{
		Activity main = startCPro();
		ClassicSearchTest.type(main.findViewById(R.id.textField), "o");
		SearchResults_cPro results = search(main, "For Sale", "All For Sale", "Road bike, 54cm frame");
		assertEquals(Arrays.asList("Road bike, 54cm frame", "Oak dining table", "Laptop 14 inch", "Scooter 125cc"), cProTitles(results));

		// the search box opens with the query of the home screen, and its settings panel shows
		ClassicSearchTest.tap(results.findViewById(R.id.search));
		assertEquals("o", ((TextView) results.findViewById(R.id.searchField)).getText().toString());
		ClassicSearchTest.type(results.findViewById(R.id.searchField), "oak");
		ClassicSearchTest.tap(SettingsTest.buttonLabelled(results.findViewById(R.id.scrollView), "price high to low"));
		ClassicSearchTest.tap(results.findViewById(R.id.searchButton));
		assertTrue(shows(results, "Oak dining table"));
		assertEquals(Arrays.asList("Oak dining table"), cProTitles(results));

		ClassicSearchTest.tap(results.findViewById(R.id.search));
		ClassicSearchTest.tap(results.findViewById(R.id.cancelSearchTyping));
		ClassicSearchTest.tap(results.findViewById(R.id.searchButton));
		assertTrue(shows(results, "Scooter 125cc"));
		assertEquals(Arrays.asList("Scooter 125cc", "Laptop 14 inch", "Road bike, 54cm frame", "Oak dining table"), cProTitles(results));
	}

	/** The cPro listings of the results (not the backpage ones mixed in), in their order. */
	static List<String> cProTitles(SearchResults_cPro results)
	{
		List<String> titles = new ArrayList<String>();
		for (cProListing l : results.cListings)
			if (!l.backpage_listing)
				titles.add(l.title);
		return titles;
	}

	/** Starts the app on the cPro main screen, with the storage access its search asks for. */
	static Activity startCPro() throws Exception
	{
		AppLauncher.seedMarketPercent(100);
		Activity main = AppLauncher.start();
		assertEquals(MainScreen_cPro.class, main.getClass());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return main;
	}

	/** Through the real pickers: city "Chicago" typed and chosen, then the category; then search, until the listing shows. */
	static SearchResults_cPro search(Activity main, String category, String subCategory, String listing) throws Exception
	{
		ClassicSearchTest.tap(main.findViewById(R.id.location));
		Activity cities = ClassicSearchTest.open(main, CitySelector_cPro.class);
		ClassicSearchTest.type(cities.findViewById(R.id.cityNameField), "Chicago");
		ClassicSearchTest.tap(cities.findViewById(R.id.citySearchBtn));
		assertTrue(shows(cities, "Chicago, IL"));
		ClassicSearchTest.click(cities, "Chicago, IL");
		ClassicSearchTest.back(main, cities);

		ClassicSearchTest.tap(main.findViewById(R.id.category));
		Activity categories = ClassicSearchTest.open(main, CategorySelector_cpro.class);
		ClassicSearchTest.click(categories, category);
		ClassicSearchTest.click(categories, subCategory);
		ClassicSearchTest.back(main, categories);
		List<String> home = AppLauncher.texts(main.getWindow().getDecorView());
		assertTrue(home.toString(), home.toString().contains("Chicago"));

		ClassicSearchTest.tap(main.findViewById(R.id.search));
		SearchResults_cPro results = ClassicSearchTest.open(main, SearchResults_cPro.class);
		assertTrue(shows(results, listing));
		return results;
	}

	/** Waits (bounded) for background tasks until the screen holds the text (as a line of a shown view; it may need scrolling to). */
	static boolean shows(Activity screen, String text) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			for (String shown : AppLauncher.texts(screen.getWindow().getDecorView()))
				if (java.util.Arrays.asList(shown.split("\n")).contains(text))
					return true;
			ClassicSearchTest.idle();
			Thread.sleep(50);
		}
		System.out.println(screen.getClass().getSimpleName() + " shows " + AppLauncher.texts(screen.getWindow().getDecorView()));
		return false;
	}

	/** Scrolls the view's scroll view, as a finger would, until the whole view shows; returns the view. */
	static View scrolledTo(View v)
	{
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		ClassicSearchTest.idle();
		return v;
	}

	/** Waits (bounded) until the results show the listing, then opens it. */
	static CProListingDisplay openListing(SearchResults_cPro results, String title) throws Exception
	{
		assertTrue(ClassicSearchTest.waitForText(results, title));
		ClassicSearchTest.click(results, title);
		return opened(results, CProListingDisplay.class);
	}

	/** Waits (bounded) until the activity starts the screen, then starts and shows it. */
	static <T extends Activity> T opened(Activity from, Class<T> screen) throws Exception
	{
		Intent next = null;
		for (int i = 0; i < 40 && next == null; i++)
		{
			Thread.sleep(50);
			ClassicSearchTest.idle();
			next = shadowOf(from).getNextStartedActivity();
			if (next != null && next.getComponent() == null) // a system permission prompt, left unanswered
				next = null;
		}
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
		assertEquals(screen.getName(), next.getComponent() == null ? next.toString() : next.getComponent().getClassName());
		T shown = Robolectric.buildActivity(screen, next).setup().get();
		ClassicSearchTest.idle();
		return shown;
	}
}
