package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import talmelia.pro.library.account.CProAccount;
import talmelia.pro.library.account.DatingProfile_cPro;
import talmelia.pro.library.account.ProfileCameraPhoto;
import talmelia.pro.library.commons.CommonUtils;
import talmelia.pro.library.commons.Globals;

/**
 * Job: the dating profile (account/DatingProfile_cPro) shows what the dating server holds for the
 * signed-in user (gender, birthday, details) and, on exit, sends the edited profile; that request is
 * encrypted with keys the code hides (its decoders hand back their input), so it fails the way the code handles
 * a failure: the user is told and the screen closes, the choices kept on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // a common phone
public class DatingProfileTest
{
	@Before
	public void noSessionLeftByTheOtherTest()
	{
		Globals.cProAccount = new CProAccount();
	}

	@Test
	public void showsTheStoredProfileAndTellsTheUserWhenTheUpdateFails() throws Exception
	{
		PostAnAdTest.startSignedIn("alice", PostAnAdTest.TORONTO);
		@SuppressWarnings("unchecked")
		Map<String, String> dating = (Map<String, String>) SignUpLoginTest.serverUser("alice", "dating");
		dating.put("dating_active", "1");
		dating.put("gender_self", "w");
		dating.put("gender_other", "m");
		dating.put("birthday", "636552000"); // March 4, 1990, noon UTC
		dating.put("des", "Calm and curious, likes long walks");

		DatingProfile_cPro profile = open();
		assertEquals("March 4, 1990", ((Button) profile.findViewById(R.id.birthday)).getText().toString());
		assertEquals(Color.WHITE, ((TextView) profile.findViewById(R.id.genderButtonLabel_01)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) profile.findViewById(R.id.genderButtonLabel_10)).getCurrentTextColor());
		assertTrue(AppLauncher.texts(profile.getWindow().getDecorView()).contains("Calm and curious, likes long walks"));

		profile.findViewById(R.id.genderButton_00).performClick(); // I am a man (so: seeking a woman)
		assertEquals(Color.WHITE, ((TextView) profile.findViewById(R.id.genderButtonLabel_00)).getCurrentTextColor());
		profile.findViewById(R.id.exit).performClick();
		Dialog failed = SignUpLoginTest.waitForDialog();
		assertEquals("Unable to update your dating profile. Please try again in a few minutes.", SignUpLoginTest.dialogText(failed));
		SignUpLoginTest.clickOk(failed);
		assertTrue(profile.isFinishing());
		assertEquals("m", CommonUtils.genderSelf);
		assertEquals("w", CommonUtils.genderMatch);
		assertEquals("w", dating.get("gender_self"));
	}

	/**
	 * The profile photo is a selfie (ProfileCameraPhoto): the camera shows its placeholder picture,
	 * face detection finds no face, so no "take photo" button appears and leaving brings no photo;
	 * buying Photo Upload goes through the coins server with hidden keys and ends unpaid.
	 */
	@Test
	public void selfieWithoutAFaceBringsNoPhotoAndPhotoUploadStaysUnpaid() throws Exception
	{
		PostAnAdTest.startSignedIn("alice", PostAnAdTest.TORONTO);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		DatingProfile_cPro profile = open();
		profile.findViewById(R.id.profilePhotoBlock).performClick();
		SignUpLoginTest.clickOk(SignUpLoginTest.waitForDialog()); // only selfies, to keep users safe
		Intent request = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(ProfileCameraPhoto.class.getName(), request.getComponent().getClassName());

		ProfileCameraPhoto camera = Robolectric.buildActivity(ProfileCameraPhoto.class, request).setup().get();
		TextView prompt = (TextView) camera.findViewById(R.id.placeFaceDescription);
		prompt.setText(""); // the next camera frame's failed detection puts the prompt back
		SignUpLoginTest.waitFor(() -> prompt.getText().toString()
			.equals("Please align your head with the oval outline and a green 'take photo' button will appear."));
		assertEquals(View.GONE, camera.findViewById(R.id.takePhotoButtonHolder).getVisibility());

		camera.findViewById(R.id.uploadPhotoButton).performClick();
		Dialog offer = SignUpLoginTest.waitForDialog();
		offer.findViewById(R.id.btnPurchasePhotoUpload).performClick();
		Dialog unpaid = SignUpLoginTest.waitForDialog();
		assertEquals("Server is not responding. Please try again in 10-15 minutes.", SignUpLoginTest.dialogText(unpaid));
		assertFalse(CommonUtils.photoUploadPurchased);
		SignUpLoginTest.clickOk(unpaid);

		camera.findViewById(R.id.exit).performClick();
		assertTrue(camera.isFinishing());
		shadowOf(profile).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		ClassicSearchTest.idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
		assertEquals(View.GONE, profile.findViewById(R.id.profilePhoto).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.addPhoto).getVisibility());
	}

	/**
	 * Opens the dating profile (nothing in this version starts it) once the main screen has named the
	 * device's place, and waits until the profile has loaded.
	 */
	private static DatingProfile_cPro open() throws Exception
	{
		SignUpLoginTest.waitFor(() -> Globals.searchLocation != null);
		DatingProfile_cPro profile = Robolectric.buildActivity(DatingProfile_cPro.class).setup().get();
		SignUpLoginTest.waitFor(() -> profile.findViewById(R.id.dataDownloadOverlay).getVisibility() == View.GONE);
		ClassicSearchTest.idle();
		return profile;
	}
}
