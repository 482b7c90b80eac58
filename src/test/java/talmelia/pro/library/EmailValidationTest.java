package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import talmelia.pro.library.account.MyProfile_cPro;
import talmelia.pro.library.commons.Globals;

/**
 * Job: a feature that needs a validated e-mail (posting, from the main screen) checks the
 * account's validation with the server; until it is validated the user is sent to My Profile,
 * which asks for the validation mail again; once validated the feature goes ahead.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailValidationTest
{
	@Test
	public void postingWaitsForTheValidatedEmail() throws Exception
	{
		Activity main = SignUpLoginTest.startSignedOut();
		String username = SignUpLoginTest.signUp(main, "Ivy Cole");

		main.findViewById(R.id.post).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		SignUpLogin check = Robolectric.buildActivity(SignUpLogin.class, request).setup().get();
		SignUpLoginTest.waitFor(() -> check.findViewById(R.id.checkingEmailValidationHolder).getVisibility() == View.GONE);
		assertEquals(username + "@mail.example\nnot validated", ((TextView) check.findViewById(R.id.validateEmailLabel)).getText().toString());

		// Account Settings: My Profile sends the validation mail again
		check.findViewById(R.id.validateAccountSettingsButton).performClick();
		Intent profileIntent = shadowOf(check).getNextStartedActivityForResult().intent;
		MyProfile_cPro profile = Robolectric.buildActivity(MyProfile_cPro.class, profileIntent).setup().get();
		SignUpLoginTest.waitFor(() -> profile.findViewById(R.id.dataDownloadOverlay).getVisibility() == View.GONE);
		profile.findViewById(R.id.resendButton).performClick();
		assertTrue(SignUpLoginTest.dialogText(SignUpLoginTest.waitForDialog()).startsWith("Email validation instructions have been sent"));

		// The mail followed (the stand-in does it at once), Post checks again and goes ahead
		main.findViewById(R.id.post).performClick();
		Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
		SignUpLogin recheck = Robolectric.buildActivity(SignUpLogin.class, again).setup().get();
		SignUpLoginTest.waitFor(() -> recheck.isFinishing());
		assertEquals("1703", shadowOf(recheck).getResultIntent().getStringExtra("return_code"));
		assertEquals(1, Globals.cProAccount.email_validated);
	}
}
