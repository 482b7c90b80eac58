package talmelia.pro.library.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import talmelia.pro.library.R;
import talmelia.pro.library.commons.Globals;

/** Craigslist sign-in: the main screen's Post button, with no account yet, opens SignInPage, which validates the account on the site, adds it and has the main screen open Post. */
@RunWith(RobolectricTestRunner.class)
public class SignInPageTest
{
	@Test
	public void signInValidatesTheAccountAndAddsItToTheList() throws Exception
	{
		Activity main = CraigslistPostingTest.startWithAccount("dana@mail.example", "secret1");
		Globals.accounts.clear();
		main.findViewById(R.id.post).performClick();
		Intent toSignIn = CraigslistPostingTest.waitForStarted(main, SignInPage.class);
		final SignInPage page = Robolectric.buildActivity(SignInPage.class, toSignIn).setup().get();

		((EditText) page.findViewById(R.id.getEmailText)).setText("dana@mail.example");
		((EditText) page.findViewById(R.id.getPasswordText)).setText("secret1");
		ShadowDialog.reset();
		page.findViewById(R.id.signIn).performClick();
		CraigslistPostingTest.waitFor(() -> ShadowDialog.getLatestDialog() != null, "the sign-in answer");

		AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) answer.findViewById(android.R.id.message)).getText().toString().contains("successfully validated"));
		answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, Globals.accounts.size());
		assertEquals("dana@mail.example", Globals.accounts.get(0).email);
		assertTrue(page.isFinishing());
		// Back on the main screen, the account's posting screen opens.
		shadowOf(main).receiveResult(toSignIn, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		CraigslistPostingTest.waitForStarted(main, Post.class);
	}
}
