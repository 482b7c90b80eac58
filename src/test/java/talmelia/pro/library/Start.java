package talmelia.pro.library;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): `bash scripts/start.sh [cpro|classic]` runs this under Robolectric.
 * It starts the app, prints the texts its main screen shows and writes a PNG of it to
 * target/screens/. "classic" stores a cPro market share of 0 percent, so Globals.inCProMarket
 * chooses the classic main screen; "cpro" stores 100.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		String mode = System.getProperty("cpro.start", "cpro");
		AppLauncher.seedMarketPercent(mode.equals("classic") ? 0 : 100);
		Activity main = AppLauncher.start();
		System.out.println("== " + main.getClass().getSimpleName());
		for (String text : AppLauncher.texts(main.getWindow().getDecorView()))
			System.out.println(text);
		File png = new File("target/screens/" + main.getClass().getSimpleName() + ".png");
		AppLauncher.writePng(main, png);
		System.out.println("== picture: " + png.getAbsolutePath());
	}
}
