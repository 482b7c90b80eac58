package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import talmelia.pro.library.commons.Globals;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void splashChecksAndOpensTheMainScreenThatTheMarketShareChooses() throws Exception
	{
		AppLauncher.seedMarketPercent(0);
		Activity main = AppLauncher.start();
		assertEquals(MainScreen.class, main.getClass());
		assertTrue(Globals.finishedReadingSettings);

		// The remote settings sync (run at the first start) serves the share the start chose: back on the main screen, it stays classic.
		SignUpLoginTest.waitFor(() -> Globals.userAgent != null && Globals.userAgent.length() > 0);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		ClassicSearchTest.idle();
		for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null;) // permission requests are passed over
			assertNull(next.toString(), next.getComponent());
		assertTrue(!main.isFinishing());
	}
}
