package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
	}
}
