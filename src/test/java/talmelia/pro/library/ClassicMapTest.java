/*
 * Checks that the rooms results reach both map screens and that each map gets markers. MapBrowser
 * is opened from SearchResults' slide-out menu. ResultsOnMap is opened from the options screen,
 * whose result is handed back to SearchResults. markers reads the screen's private mMap field,
 * then the map's private markers list, both by reflection; waitForMarkers polls it. The second
 * test repeats the MapBrowser path under a German default locale.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static talmelia.pro.library.ClassicSearchTest.back;
import static talmelia.pro.library.ClassicSearchTest.idle;
import static talmelia.pro.library.ClassicSearchTest.open;

import android.app.Activity;
import android.view.KeyEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import talmelia.pro.library.map.MapBrowser;
import talmelia.pro.library.map.ResultsOnMap;

/**
 * The classic results on a map: from SearchResults, the menu's Map Browser opens MapBrowser and the
 * options menu's Map Browser opens ResultsOnMap; both put the city's listings on the map as markers.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicMapTest
{
	@Test
	public void bothMapScreensShowTheResultsAsMarkers() throws Exception
	{
		AppLauncher.seedMarketPercent(0);
		Activity main = AppLauncher.start();
		Activity results = ClassicSearchTest.searchRooms(main);

		ClassicSavedSearchTest.tapMenu(results, "Map Browser");
		Activity browser = open(results, MapBrowser.class);
		assertTrue(waitForMarkers(browser));
		browser.finish();

		// The menu key goes straight to SearchResults' onKeyDown, which must start CProMenuView.
		results.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Activity options = open(results, CProMenuView.class);
		ClassicSearchTest.click(options, "Map Browser");
		// SearchResults starts ResultsOnMap only once it receives the options screen's result.
		back(results, options);
		Activity onMap = open(results, ResultsOnMap.class);
		assertTrue(waitForMarkers(onMap));
	}

	@Test
	public void mapBrowserPlacesTheClustersWhereTheyAreOnADecimalCommaDevice() throws Exception
	{
		Locale locale = Locale.getDefault();
		// German formats numbers with a decimal comma. The old locale is put back in finally so
		// later tests do not run under it.
		Locale.setDefault(Locale.GERMANY);
		try
		{
			AppLauncher.seedMarketPercent(0);
			Activity results = ClassicSearchTest.searchRooms(AppLauncher.start());
			ClassicSavedSearchTest.tapMenu(results, "Map Browser");
			Activity browser = open(results, MapBrowser.class);
			assertTrue(waitForMarkers(browser));
			for (Object marker : markers(browser))
			{
				LatLng at = ((Marker) marker).getPosition();
				// The sum of absolute values is under 1 only near 0,0. For example, 41.9, -87.6
				// gives 129.5 and passes, while 0.0, 0.0 gives 0 and fails.
				assertFalse(at.latitude + "," + at.longitude, Math.abs(at.latitude) + Math.abs(at.longitude) < 1); // not at 0,0
			}
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	/** Waits (bounded) until the screen's map holds markers. */
	static boolean waitForMarkers(Activity screen) throws Exception
	{
		// getDeclaredField sees only fields declared on the screen's own class, so a screen
		// without mMap fails here before any waiting.
		Field mapField = screen.getClass().getDeclaredField("mMap");
		mapField.setAccessible(true);
		// At most 100 rounds of idling and a 50 ms sleep, so at least about 5 seconds before
		// giving up.
		for (int i = 0; i < 100; i++)
		{
			if (!markers(screen).isEmpty())
				return true;
			idle();
			Thread.sleep(50);
		}
		System.out.println(screen.getClass().getSimpleName() + " map " + mapField.get(screen) + " shows " + AppLauncher.texts(screen.getWindow().getDecorView()));
		return false;
	}

	/** The markers on the screen's map; none while it has no map yet. */
	static List<?> markers(Activity screen) throws Exception
	{
		Field mapField = screen.getClass().getDeclaredField("mMap");
		mapField.setAccessible(true);
		GoogleMap map = (GoogleMap) mapField.get(screen);
		// A map not yet created counts as no markers, so waitForMarkers keeps polling.
		if (map == null)
			return Collections.emptyList();
		Field markers = GoogleMap.class.getDeclaredField("markers");
		markers.setAccessible(true);
		return (List<?>) markers.get(map);
	}
}
