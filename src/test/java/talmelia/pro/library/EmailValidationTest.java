package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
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

		ClassicSearchTest.tap(main.findViewById(R.id.post));
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		SignUpLogin check = Robolectric.buildActivity(SignUpLogin.class, request).setup().get();
		SignUpLoginTest.waitFor(() -> check.findViewById(R.id.checkingEmailValidationHolder).getVisibility() == View.GONE);
		assertEquals(username + "@mail.example\nnot validated", ((TextView) check.findViewById(R.id.validateEmailLabel)).getText().toString());
		TextView explanation = (TextView) check.findViewById(R.id.validateTopMessage);
		assertTrue(explanation.getText().toString().startsWith("Please follow the instructions in the email sent to you to validate your email address and enable Posting."));
		Rect shown = new Rect();
		assertTrue("the explanation is read whole on the screen", explanation.isShown() && explanation.getGlobalVisibleRect(shown) && shown.height() == explanation.getHeight());
		PostAnAdTest.overTls(Globals.CPA_HTTP + "/a/ui.x"); // the session

		// Account Settings: My Profile sends the validation mail again
		ClassicSearchTest.tap(check.findViewById(R.id.validateAccountSettingsButton));
		Intent profileIntent = shadowOf(check).getNextStartedActivityForResult().intent;
		MyProfile_cPro profile = Robolectric.buildActivity(MyProfile_cPro.class, profileIntent).setup().get();
		SignUpLoginTest.waitFor(() -> profile.findViewById(R.id.dataDownloadOverlay).getVisibility() == View.GONE);
		assertTrue(SignUpLoginTest.dialogText(SignUpLoginTest.tapForDialog(profile.findViewById(R.id.resendButton))).startsWith("Email validation instructions have been sent"));

		// The mail followed (the stand-in does it at once), Post checks again and goes ahead
		ClassicSearchTest.tap(main.findViewById(R.id.post));
		Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
		SignUpLogin recheck = Robolectric.buildActivity(SignUpLogin.class, again).setup().get();
		SignUpLoginTest.waitFor(() -> recheck.isFinishing());
		assertEquals("1703", shadowOf(recheck).getResultIntent().getStringExtra("return_code"));
		assertEquals(1, Globals.cProAccount.email_validated);
	}
}
