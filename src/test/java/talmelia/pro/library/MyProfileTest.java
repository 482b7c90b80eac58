package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talmelia.pro.library.account.MyProfile_cPro;
import talmelia.pro.library.commons.Globals;

/**
 * Job: My Profile reads the signed-in user's profile from the account server and saves the name,
 * location and photo the user changes.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest
{
	@Test
	public void myProfileShowsTheProfileAndSavesNameLocationAndPhoto() throws Exception
	{
		Activity main = SignUpLoginTest.startSignedOut();
		String username = SignUpLoginTest.signUp(main, "Erin Park");

		SignUpLoginTest.accountMenu(main, "My Profile");
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		MyProfile_cPro profile = Robolectric.buildActivity(MyProfile_cPro.class, request).setup().get();
		SignUpLoginTest.waitFor(() -> profile.findViewById(R.id.dataDownloadOverlay).getVisibility() == View.GONE);
		assertEquals(username + "@mail.example", text(profile, R.id.input_email));
		assertEquals("Erin Park", text(profile, R.id.input_fullname));
		assertEquals(View.GONE, profile.findViewById(R.id.profilePhoto).getVisibility());

		// New name, location and a photo taken with the camera (the phone has one: the photo
		// block offers the camera and the gallery)
		ClassicSearchTest.type(profile.findViewById(R.id.input_fullname), "Erin Park-Lee");
		ClassicSearchTest.type(profile.findViewById(R.id.input_city), "Oakland, CA");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.setupContentProvider(MediaStoreOfTheDevice.class, MediaStore.AUTHORITY);
		CProSearchTest.scrolledTo(profile.findViewById(R.id.profilePhotoBlock));
		ClassicSearchTest.tap(profile.findViewById(R.id.profilePhotoBlock));
		ClassicSearchTest.tap(profile.findViewById(R.id.cameraBlock));
		Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePhoto(output);
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(profile.findViewById(R.id.profilePhoto).isShown());
		CProSearchTest.scrolledTo(profile.findViewById(R.id.saveButton));
		Dialog done = SignUpLoginTest.tapForDialog(profile.findViewById(R.id.saveButton));
		assertEquals("Your profile information has been updated", SignUpLoginTest.dialogText(done));
		assertEquals("Erin Park-Lee", SignUpLoginTest.serverUser(username, "fullName"));
		assertEquals("Oakland, CA", SignUpLoginTest.serverUser(username, "location"));
		PostAnAdTest.overTls(Globals.CPA_HTTP + "/a/sp.x"); // the session
		assertNotNull(SignUpLoginTest.serverUser(username, "photo"));

		// Opened again, the screen reads back what was saved
		MyProfile_cPro again = Robolectric.buildActivity(MyProfile_cPro.class, request).setup().get();
		SignUpLoginTest.waitFor(() -> again.findViewById(R.id.dataDownloadOverlay).getVisibility() == View.GONE);
		assertEquals("Erin Park-Lee", text(again, R.id.input_fullname));
		assertEquals("Oakland, CA", text(again, R.id.input_city));
		assertEquals(View.VISIBLE, again.findViewById(R.id.profilePhoto).getVisibility());
		assertTrue(Globals.cProAccount.has_photo == 1);

		// Tapping the photo offers to remove it; saved, the server drops it
		CProSearchTest.scrolledTo(again.findViewById(R.id.profilePhotoBlock));
		SignUpLoginTest.clickOk(SignUpLoginTest.tapForDialog(again.findViewById(R.id.profilePhotoBlock)));
		CProSearchTest.scrolledTo(again.findViewById(R.id.saveButton));
		SignUpLoginTest.tapForDialog(again.findViewById(R.id.saveButton));
		assertNull(SignUpLoginTest.serverUser(username, "photo"));
	}

	private static String text(Activity activity, int id)
	{
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/** Writes a photo where the camera app was asked to put it, as a camera app does. */
	static void writePhoto(Uri output) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 120, 40));
		try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * The device's media store, as far as a camera request needs it: Android hands it the file
	 * the camera app is to write (MediaStore.scanFile) and passes the camera the address it gives
	 * back, through which the camera writes the file.
	 */
	public static class MediaStoreOfTheDevice extends ContentProvider
	{
		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY).path(arg).build());
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return null;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}
}
