package talmelia.pro.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Starts the app as Android would, under Robolectric: the server stand-in, then the launcher
 * activity SplashAndLoadParams, run through its checks until it opens a main screen, which is
 * then created and shown.
 */
public class AppLauncher
{
	/** Seeds the stored share of devices that get the cPro market (read by Globals.inCProMarket), and the share the stand-in's remote settings serve. */
	public static void seedMarketPercent(int percent)
	{
		StubServer.marketShare(percent);
		RuntimeEnvironment.getApplication().getSharedPreferences("settings_globals", Context.MODE_PRIVATE)
			.edit().putInt("cProMarketTriggerPercent", percent).commit();
	}

	/** Runs the splash screen until it starts the main screen; returns that main screen, shown. */
	public static Activity start() throws Exception
	{
		StubServer.start(new File("target/stubserver"));
		Application app = RuntimeEnvironment.getApplication();
		// A new process has no local broadcast receivers yet: drops those that screens of an earlier
		// start in this JVM left registered with the (static) LocalBroadcastManager.
		java.lang.reflect.Field localBroadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
		localBroadcasts.setAccessible(true);
		localBroadcasts.set(null, null);
		// As Android does when it starts the app's process: creates the providers the manifest declares.
		for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers)
			Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
		Activity splash = Robolectric.buildActivity(SplashAndLoadParams.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 120 && next == null; i++)
		{
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Thread.sleep(50);
			next = shadowOf(app).getNextStartedActivity();
		}
		if (next == null)
			throw new IllegalStateException("the splash screen opened no main screen: " + texts(splash.getWindow().getDecorView()));
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(screen, next).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return main;
	}

	/** The texts the visible TextViews (and Buttons) of a view tree show, in layout order. */
	public static List<String> texts(View view)
	{
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** Draws the activity's window into a PNG file. */
	public static void writePng(Activity activity, File file) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		int w = 720, h = 1280;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
