package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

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

		// New name, location and a photo picked from the gallery
		((EditText) profile.findViewById(R.id.input_fullname)).setText("Erin Park-Lee");
		((EditText) profile.findViewById(R.id.input_city)).setText("Oakland, CA");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		profile.findViewById(R.id.profilePhotoBlock).performClick();
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile())));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profilePhoto).getVisibility());
		profile.findViewById(R.id.saveButton).performClick();
		Dialog done = SignUpLoginTest.waitForDialog();
		assertEquals("Your profile information has been updated", SignUpLoginTest.dialogText(done));
		assertEquals("Erin Park-Lee", SignUpLoginTest.serverUser(username, "fullName"));
		assertEquals("Oakland, CA", SignUpLoginTest.serverUser(username, "location"));
		assertNotNull(SignUpLoginTest.serverUser(username, "photo"));

		// Opened again, the screen reads back what was saved
		MyProfile_cPro again = Robolectric.buildActivity(MyProfile_cPro.class, request).setup().get();
		SignUpLoginTest.waitFor(() -> again.findViewById(R.id.dataDownloadOverlay).getVisibility() == View.GONE);
		assertEquals("Erin Park-Lee", text(again, R.id.input_fullname));
		assertEquals("Oakland, CA", text(again, R.id.input_city));
		assertEquals(View.VISIBLE, again.findViewById(R.id.profilePhoto).getVisibility());
		assertTrue(Globals.cProAccount.has_photo == 1);

		// Tapping the photo offers to remove it; saved, the server drops it
		again.findViewById(R.id.profilePhotoBlock).performClick();
		SignUpLoginTest.clickOk(SignUpLoginTest.waitForDialog());
		again.findViewById(R.id.saveButton).performClick();
		SignUpLoginTest.waitForDialog();
		assertNull(SignUpLoginTest.serverUser(username, "photo"));
	}

	private static String text(Activity activity, int id)
	{
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/** A photo on the device, as the gallery hands it over. */
	private static File photoFile() throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 120, 40));
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0001.jpg");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
