package talmelia.pro.library;

import android.app.Activity;

/**
 * The base screen of ViewFullSizeImage; it adds nothing to Activity.
 */
public class MainActivity extends Activity {
}
