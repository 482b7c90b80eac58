package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talmelia.pro.library.account.PostAnAd_cPro;
import talmelia.pro.library.commons.Globals;

/**
 * Job: a signed-in cPro user posts an ad (PostAnAd_cPro, from the main screen's Post button):
 * category and subcategory from the form's popup menus, title, price, description and a photo
 * picked from the gallery; the photo and the posting reach the servers, and a cPro search of the
 * city then finds the listing and opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PostAnAdTest
{
	static final double[] TORONTO = { 43.6532, -79.3832 };

	@Test
	public void postAnAdWithAPhotoThenFindItBySearch() throws Exception
	{
		Activity main = startSignedIn("alice", TORONTO);
		ClassicSearchTest.tap(main.findViewById(R.id.post));
		PostAnAd_cPro post = MyPostingsTest.openedForResult(main, PostAnAd_cPro.class);

		choose(post, "Category", "For Sale");
		choose(post, "Subcategory", "Bicycles");
		type(post, "Title", "Kids bike with training wheels");
		type(post, "Price", "60");
		type(post, "Description", "Sixteen inch wheels, red frame, barely used.");

		// the phone has a camera: the photo block offers the camera and the gallery; the picture
		// picked in the gallery comes back into the block
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		View photoBlock = post.findViewById(android.R.id.content).findViewWithTag("photoBlock:0:0");
		CProSearchTest.scrolledTo(photoBlock);
		ClassicSearchTest.tap(photoBlock);
		ClassicSearchTest.tap(photoBlock.findViewById(R.id.galleryBlock));
		Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		assertEquals(pick, shadowOf(post).getNextStartedActivity());
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("bike.jpg"))));
		assertTrue(photoBlock.findViewWithTag("photoBlock:0:0:p").isShown());

		View postButton = post.findViewById(android.R.id.content).findViewWithTag("postButtonHolder:b");
		CProSearchTest.scrolledTo(postButton);
		Dialog done = SignUpLoginTest.tapForDialog(postButton);
		assertEquals("Thank you for posting to cPro Marketplace.", SignUpLoginTest.dialogText(done));
		Object listing = serverListing("Kids bike with training wheels");
		assertEquals(5, get(listing, "cid"));
		assertEquals(1, get(listing, "nPhotos"));
		List<?> photos = (List<?>) ((Map<?, ?>) serverField("photos")).get(get(listing, "id"));
		assertNotNull(photos);
		assertEquals(1, photos.size());
		overTls("s5.marketplace.example/t/np.x", Globals.CPA_HTTP + "/a/nup.x"); // the session and the posting
		SignUpLoginTest.clickOk(done);
		assertEquals(MainScreen_cPro.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());

		SearchResults_cPro results = search(main, "Toronto", "Toronto, ON");
		CProListingDisplay shown = CProSearchTest.openListing(results, "Kids bike with training wheels");
		TextView text = (TextView) shown.findViewById(R.id.listingText); // in the page's text, scrolled to
		SignUpLoginTest.waitFor(() -> text.getText().toString().equals("Sixteen inch wheels, red frame, barely used."));
	}

	/** The cPro main screen, signed in as the user through the account menu, the device at the given place. */
	static Activity startSignedIn(String username, double[] place) throws Exception
	{
		Activity main = CProSearchTest.startCPro();
		signIn(main, username);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(place[0]);
		location.setLongitude(place[1]);
		location.setAccuracy(50);
		((MainScreen_cPro) main).onLocationChanged(location);
		ClassicSearchTest.idle();
		return main;
	}

	/** Logs in through the main screen's account menu (SignUpLogin), as a seed user (password "secret"). */
	static void signIn(Activity main, String username) throws Exception
	{
		SignUpLoginTest.accountMenu(main, "Login");
		SignUpLogin login = MyPostingsTest.openedForResult(main, SignUpLogin.class);
		Intent request = login.getIntent();
		ClassicSearchTest.type(login.findViewById(R.id.login_input_username), username);
		ClassicSearchTest.type(login.findViewById(R.id.login_input_password), "secret");
		ClassicSearchTest.tap(login.findViewById(R.id.loginSubmitButton));
		SignUpLoginTest.waitFor(() -> login.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		ClassicSearchTest.idle();
		assertEquals(username, Globals.cProAccount.username);
	}

	/** The cPro search of a city (typed and picked in CitySelector_cPro), category For Sale / All For Sale. */
	static SearchResults_cPro search(Activity main, String city, String cityShown) throws Exception
	{
		ClassicSearchTest.tap(main.findViewById(R.id.location));
		Activity cities = ClassicSearchTest.open(main, CitySelector_cPro.class);
		ClassicSearchTest.type(cities.findViewById(R.id.cityNameField), city);
		ClassicSearchTest.tap(cities.findViewById(R.id.citySearchBtn));
		assertTrue(ClassicSearchTest.waitForText(cities, cityShown));
		ClassicSearchTest.click(cities, cityShown);
		ClassicSearchTest.idle();
		ClassicSearchTest.back(main, cities);

		ClassicSearchTest.tap(main.findViewById(R.id.category));
		Activity categories = ClassicSearchTest.open(main, CategorySelector_cpro.class);
		ClassicSearchTest.click(categories, "For Sale");
		ClassicSearchTest.idle();
		ClassicSearchTest.click(categories, "All For Sale");
		ClassicSearchTest.idle();
		ClassicSearchTest.back(main, categories);

		ClassicSearchTest.tap(main.findViewById(R.id.search));
		return ClassicSearchTest.open(main, SearchResults_cPro.class);
	}

	/** Opens the form's selector (tagged with its title) and taps the option in the popup menu it shows. */
	static void choose(Activity screen, String selector, String option)
	{
		View row = screen.findViewById(android.R.id.content).findViewWithTag(selector);
		CProSearchTest.scrolledTo(row);
		ClassicSearchTest.tap(row);
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames())
		{
			View item = ClassicSearchTest.find(windows.getRootView(name), option);
			ViewParent list = item == null ? null : item.getParent();
			while (list != null && !(list instanceof AbsListView))
				list = list.getParent();
			if (list != null)
			{
				ClassicSearchTest.tap(item);
				return;
			}
		}
		throw new AssertionError("no popup option " + option);
	}

	static EditText field(Activity screen, String title)
	{
		return (EditText) screen.findViewById(android.R.id.content).findViewWithTag(title + ":e");
	}

	/** Scrolls to the form's field with that title, taps it and types the text. */
	static void type(Activity screen, String title, String text)
	{
		CProSearchTest.scrolledTo(field(screen, title));
		ClassicSearchTest.type(field(screen, title), text);
	}

	/** A JPEG picture in the app's files, as a gallery would hand it over. */
	static File picture(String name) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(Color.RED);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** The server stand-in's record of the listing with this title. */
	static Object serverListing(String title) throws Exception
	{
		for (Object listing : ((Map<?, ?>) serverField("listings")).values())
			if (title.equals(get(listing, "title")))
				return listing;
		throw new AssertionError("the server has no listing " + title);
	}

	/**
	 * A field of the server stand-in's state. The server stand-in runs once per JVM, in the sandbox of
	 * the test that started it: its state is read through that sandbox's class loader (the one its
	 * dispatcher thread holds).
	 */
	static Object serverField(String name) throws ReflectiveOperationException
	{
		return serverField("stubserver.Market", name);
	}

	static Object serverField(String className, String name) throws ReflectiveOperationException
	{
		ClassLoader loader = null;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("HTTP-Dispatcher"))
				loader = thread.getContextClassLoader();
		Field f = Class.forName(className, true, loader).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	// The last request to each of these (host + path) reached the server over https.
	static void overTls(String... requests) throws ReflectiveOperationException
	{
		Map<?, ?> overTls = (Map<?, ?>) serverField("stubserver.StubServer", "overTls");
		for (String request : requests)
			assertEquals(request, Boolean.TRUE, overTls.get(request));
	}

	static Object get(Object record, String field) throws Exception
	{
		Field f = record.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(record);
	}

	static void set(Object record, String field, Object value) throws Exception
	{
		Field f = record.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(record, value);
	}
}
