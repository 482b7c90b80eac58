package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static talmelia.pro.library.ClassicSearchTest.find;
import static talmelia.pro.library.ClassicSearchTest.idle;
import static talmelia.pro.library.ClassicSearchTest.open;
import static talmelia.pro.library.ClassicSearchTest.waitForText;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Hiding in the classic results: a double tap on a listing hides it, and it stays hidden when the
 * search is run again.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicHidingTest
{
	@Test
	public void aDoubleTappedListingIsHiddenAndStaysHidden() throws Exception
	{
		AppLauncher.seedMarketPercent(0);
		Activity main = AppLauncher.start();
		Activity results = ClassicSearchTest.searchRooms(main);
		View cell = find(results.getWindow().getDecorView(), "Room in shared house");
		while (!cell.hasOnClickListeners())
			cell = (View) cell.getParent();
		doubleTap(cell);
		assertTrue(waitForText(results, "Room in shared house")); // the strip's title, once the listing's page is read
		assertEquals(R.id.tapToUnhideTitle, find(results.getWindow().getDecorView(), "Room in shared house").getId()); // only the strip that unhides it
		results.finish();

		ClassicSearchTest.tap(main.findViewById(R.id.search));
		Activity again = open(main, SearchResults.class);
		assertTrue(waitForText(again, "Room in shared house"));
		assertEquals(R.id.tapToUnhideTitle, find(again.getWindow().getDecorView(), "Room in shared house").getId());
	}

	/** Two taps in a row at the middle of the shown view, as a finger's double tap. */
	static void doubleTap(View v)
	{
		idle();
		android.graphics.Rect shown = new android.graphics.Rect();
		assertTrue(v.isShown() && v.getGlobalVisibleRect(shown) && !shown.isEmpty());
		long time = android.os.SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			v.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time += 40, action, shown.exactCenterX(), shown.exactCenterY(), 0));
		idle();
	}
}
