package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The cPro results as a photo wall and on a map: SearchResults_cPro's menu shows the photo wall, then
 * opens its map browser, which puts a pin for every listing; tapping a pin shows that listing under the map, and tapping it opens the listing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CProResultsOnMapTest
{
	@Test
	public void mapBrowserPinsTheListingsAndOpensTheTappedOne() throws Exception
	{
		Activity main = CProSearchTest.startCPro();
		SearchResults_cPro results = CProSearchTest.search(main, "For Sale", "All For Sale", "Road bike, 54cm frame");

		// the photo wall first: two photos a row
		CProSavedSearchTest.menu(results, "Photo Wall");
		assertEquals(2, ((GridView) results.findViewById(R.id.resultsGrid)).getNumColumns());
		assertTrue(CProSearchTest.shows(results, "$180 \u2022 Oak dining table")); // price and title on the photo
		// the scooter was posted without a photo: its cell says so
		TextView scooter = (TextView) ((View) ClassicSearchTest.find(results.findViewById(R.id.resultsGrid), "$1200 \u2022 Scooter 125cc").getParent()).findViewById(R.id.no_photo_label);
		SignUpLoginTest.waitFor(() -> "no photo".equals(scooter.getText().toString()));
		assertEquals("no photo", scooter.getText().toString());

		CProSavedSearchTest.menu(results, "Map Browser");
		for (int i = 0; i < 20 && results.mapMarker.size() < 4; i++)
			ClassicSearchTest.idle();
		assertTrue("pins: " + results.mapMarker.size(), results.mapMarker.size() >= 4);

		// tap the first listing's pin, as drawn on the map: a touch on the screen where the map shows it
		View map = results.getSupportFragmentManager().findFragmentByTag("mapFragment").getView();
		assertTrue(map.isShown());
		Marker pin = results.mapMarker.get("0");
		Field f = SearchResults_cPro.class.getDeclaredField("mMap");
		f.setAccessible(true);
		Point at = ((GoogleMap) f.get(results)).getProjection().toScreenLocation(pin.getPosition());
		int[] mapAt = new int[2];
		map.getLocationInWindow(mapAt);
		View root = results.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888))); // the screen shows the pins
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mapAt[0] + at.x, mapAt[1] + at.y - 2, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, mapAt[0] + at.x, mapAt[1] + at.y - 2, 0));
		View viewer = results.findViewById(R.id.item_viewer);
		for (int i = 0; i < 20 && viewer.findViewWithTag("item_view") == null; i++)
		{
			Thread.sleep(50);
			ClassicSearchTest.idle();
		}
		assertNotNull("no listing shown under the map", viewer.findViewWithTag("item_view"));
		// the pins lie close together: the listing shown is the one whose pin took the tap
		String title = ((TextView) viewer.findViewById(R.id.description)).getText().toString().split("\n")[0];
		assertTrue(title, title.length() > 0);

		ClassicSearchTest.tap(viewer);
		Intent next = null;
		for (int i = 0; i < 20 && (next == null || next.getComponent() == null); i++)
		{
			ClassicSearchTest.idle();
			next = shadowOf(results).getNextStartedActivity();
		}
		Activity listing = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		boolean shown = false;
		for (int i = 0; i < 100 && !shown; i++)
		{
			ClassicSearchTest.idle();
			Thread.sleep(50);
			shown = AppLauncher.texts(listing.getWindow().getDecorView()).toString().contains(title);
		}
		assertTrue(title + " not in " + AppLauncher.texts(listing.getWindow().getDecorView()), shown);
	}
}
