/*
 * Runs the whole sign-in flow under Robolectric, which records started activities instead of
 * launching them. The test captures each start intent, builds the next activity from it by hand,
 * and passes the result back to the main screen itself. It checks that confirming the validation
 * dialog leaves exactly one account, with the typed email, in the shared Globals.accounts list.
 */
package talmelia.pro.library.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talmelia.pro.library.ClassicSearchTest.tap;
import static talmelia.pro.library.ClassicSearchTest.type;

import android.app.Activity;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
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
		// The list is emptied only after the main screen is up, so the Post tap finds no account
		// and starts SignInPage rather than Post.
		Globals.accounts.clear();
		tap(main.findViewById(R.id.post));
		Intent toSignIn = CraigslistPostingTest.waitForStarted(main, SignInPage.class);
		// setup() takes the page through create, start and resume, so its views exist before they
		// are typed into.
		final SignInPage page = Robolectric.buildActivity(SignInPage.class, toSignIn).setup().get();

		type(page.findViewById(R.id.getEmailText), "dana@mail.example");
		type(page.findViewById(R.id.getPasswordText), "secret1");
		// Clearing the recorded dialogs lets the wait below succeed only on a dialog raised by
		// this tap, not on one left over from an earlier step.
		ShadowDialog.reset();
		tap(page.findViewById(R.id.signIn));
		CraigslistPostingTest.waitFor(() -> ShadowDialog.getLatestDialog() != null, "the sign-in answer");

		AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) answer.findViewById(android.R.id.message)).getText().toString().contains("successfully validated"));
		tap(answer.getButton(DialogInterface.BUTTON_POSITIVE));
		// Runs the work the positive button queued on the main looper; without it the account may
		// not be in the list yet and the size check would see 0.
		ShadowLooper.idleMainLooper();
		assertEquals(1, Globals.accounts.size());
		assertEquals("dana@mail.example", Globals.accounts.get(0).email);
		assertTrue(page.isFinishing());
		// Back on the main screen, the account's posting screen opens.
		shadowOf(main).receiveResult(toSignIn, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		CraigslistPostingTest.waitForStarted(main, Post.class);
	}
}
