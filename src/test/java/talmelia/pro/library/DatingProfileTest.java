package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import talmelia.pro.library.account.CProAccount;
import talmelia.pro.library.account.DatingProfile_cPro;
import talmelia.pro.library.account.ProfileCameraPhoto;
import talmelia.pro.library.commons.CommonUtils;
import talmelia.pro.library.commons.Globals;

/**
 * Job: the dating profile (account/DatingProfile_cPro) shows what the dating server holds for the
 * signed-in user (gender, birthday, details); the user fills it in, scrolling down the page, and on
 * exit the edited profile is sent. That request is encrypted with keys the code hides (its decoders
 * hand back their input), so it fails the way the code handles a failure: the user is told and the
 * screen closes, the choices kept on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DatingProfileTest
{
	@Before
	public void noSessionLeftByTheOtherTest()
	{
		Globals.cProAccount = new CProAccount();
	}

	@Test
	public void fillTheStoredProfileByScrollingAndTheUserIsToldTheUpdateFailed() throws Exception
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
		Button birthday = (Button) profile.findViewById(R.id.birthday);
		assertEquals("March 4, 1990", birthday.getText().toString());
		assertEquals(Color.WHITE, ((TextView) profile.findViewById(R.id.genderButtonLabel_01)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) profile.findViewById(R.id.genderButtonLabel_10)).getCurrentTextColor());
		assertEquals("Calm and curious, likes long walks", field(profile, "How would your friends describe you?").getText().toString());
		PostAnAdTest.overTls(CommonUtils.datingHost + "/dt/rd.x"); // the session

		ClassicSearchTest.tap(profile.findViewById(R.id.genderButton_00)); // I am a man (so: seeking a woman)
		assertEquals(Color.WHITE, ((TextView) profile.findViewById(R.id.genderButtonLabel_00)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) profile.findViewById(R.id.genderButtonLabel_11)).getCurrentTextColor());
		ClassicSearchTest.tap(birthday);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1988, 6, 21);
		ClassicSearchTest.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("July 21, 1988", birthday.getText().toString());

		// further down the page: choices and the text fields
		choose(profile, "single");
		choose(profile, "hiking");
		choose(profile, "jazz");
		EditText match = field(profile, "Describe your perfect match:");
		CProSearchTest.scrolledTo(match);
		ClassicSearchTest.type(match, "I'm interested in someone kind who likes the outdoors and good music");
		EditText occupation = field(profile, "Occupation (optional)");
		CProSearchTest.scrolledTo(occupation);
		ClassicSearchTest.type(occupation, "Architect");

		ClassicSearchTest.tap(profile.findViewById(R.id.exit));
		SignUpLoginTest.clickOk(MessagingTest.alert("Unable to update your dating profile. Please try again in a few minutes."));
		assertTrue(profile.isFinishing());
		assertEquals("m", CommonUtils.genderSelf);
		assertEquals("w", CommonUtils.genderMatch);
		assertEquals("w", dating.get("gender_self"));
	}

	/**
	 * The profile photo is a selfie (ProfileCameraPhoto): the camera shows its placeholder picture,
	 * face detection finds no face, so no "take photo" button appears and leaving brings no photo.
	 */
	@Test
	public void selfieWithoutAFaceBringsNoPhoto() throws Exception
	{
		PostAnAdTest.startSignedIn("alice", PostAnAdTest.TORONTO);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		DatingProfile_cPro profile = open();
		ProfileCameraPhoto camera = openCamera(profile);
		TextView prompt = (TextView) camera.findViewById(R.id.placeFaceDescription);
		prompt.setText(""); // the next camera frame's failed detection puts the prompt back
		SignUpLoginTest.waitFor(() -> prompt.getText().toString()
			.equals("Please align your head with the oval outline and a green 'take photo' button will appear."));
		assertTrue(prompt.isShown());
		assertEquals(View.GONE, camera.findViewById(R.id.takePhotoButtonHolder).getVisibility());

		ClassicSearchTest.tap(camera.findViewById(R.id.exit));
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
		shadowOf(profile).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		ClassicSearchTest.idle();
		assertEquals(View.GONE, profile.findViewById(R.id.profilePhoto).getVisibility());
		assertTrue(profile.findViewById(R.id.addPhoto).isShown());
	}

	/**
	 * Opens the dating profile (nothing in this version starts it) once the main screen has named the
	 * device's place, and waits until the profile has loaded.
	 */
	static DatingProfile_cPro open() throws Exception
	{
		SignUpLoginTest.waitFor(() -> Globals.searchLocation != null);
		DatingProfile_cPro profile = Robolectric.buildActivity(DatingProfile_cPro.class).setup().get();
		SignUpLoginTest.waitFor(() -> profile.findViewById(R.id.dataDownloadOverlay).getVisibility() == View.GONE);
		ClassicSearchTest.idle();
		return profile;
	}

	/** The photo block opens the selfie camera, after the note that only selfies are taken. */
	static ProfileCameraPhoto openCamera(DatingProfile_cPro profile) throws Exception
	{
		ClassicSearchTest.tap(profile.findViewById(R.id.profilePhotoBlock));
		SignUpLoginTest.clickOk(MessagingTest.alert("To keep cPro users safe and to prevent scammers from uploading fake photos, "
			+ "only the selfie option is available for cPro profiles."));
		Intent request = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(ProfileCameraPhoto.class.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(ProfileCameraPhoto.class, request).setup().get();
	}

	/** Scrolls the page down to the choice with this text and taps it: it shows as chosen. */
	private static void choose(Activity screen, String text)
	{
		TextView choice = InfoScreensTest.text(screen.getWindow().getDecorView(), text);
		assertNotNull(text, choice);
		CProSearchTest.scrolledTo(choice);
		ClassicSearchTest.tap(choice);
		assertEquals(text, Color.WHITE, choice.getCurrentTextColor());
	}

	/** The text field under the label (the hint of its TextInputLayout). */
	private static EditText field(Activity screen, String label)
	{
		for (TextInputLayout field : InfoScreensTest.views(screen.getWindow().getDecorView(), TextInputLayout.class))
			if (label.equals(String.valueOf(field.getHint())))
				return field.getEditText();
		throw new AssertionError("no field " + label);
	}
}
