/*
 * Sets up process-wide values before any activity runs: the shared condensed Roboto typeface and
 * the screen size stored in Globals.
 */
package talmelia.pro.library;

import android.app.Application;
import android.graphics.Typeface;

import talmelia.pro.library.commons.Globals;

public class cPro extends Application 
{
    @Override
    public void onCreate() 
    {
        super.onCreate();
        initializeTypefaces();

      	Globals.widthPx=getResources().getDisplayMetrics().widthPixels;
      	Globals.heightPx=getResources().getDisplayMetrics().heightPixels;
      	// The swap makes widthPx the shorter side regardless of orientation: 1920×1080 at density
      	// 3 gives widthDp 360 and heightDp 640.
      	if (Globals.widthPx>Globals.heightPx)
      	{
      		int tmp=Globals.widthPx;
      		Globals.widthPx=Globals.heightPx;
      		Globals.heightPx=tmp;
      	}
      	Globals.density=getResources().getDisplayMetrics().density;
      	Globals.widthDp=(int)(Globals.widthPx/Globals.density);
    	Globals.heightDp=(int)(Globals.heightPx/Globals.density);
    }

    private void initializeTypefaces() 
    {
    	Fonts.ROBOTO=Typeface.createFromAsset(getAssets(), "fonts/Roboto-BoldCondensed.ttf");
    }

    public static class Fonts 
    {
        public static Typeface ROBOTO;
    }
}
