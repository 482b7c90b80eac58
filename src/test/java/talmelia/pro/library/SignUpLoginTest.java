package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import talmelia.pro.library.account.CProAccount;
import talmelia.pro.library.commons.Globals;

/**
 * Job: a cPro account signs up and logs in from the main screen's account menu; the session is
 * stored and comes back after a restart; signing out clears it; the device's push token reaches
 * the account server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpLoginTest
{
	@Test
	public void signUpSignOutLogInAndRestartKeepTheSession() throws Exception
	{
		Activity main = startSignedOut();
		String token = FirebaseInstanceId.getInstance().getToken();

		// Sign up through the account menu
		String username = signUp(main, "Dana Smith");
		assertEquals(token, serverUser(username, "deviceId"));
		assertEquals("Dana Smith", Globals.cProAccount.full_name);
		assertTrue(stored().contains(Globals.cProAccount.session_id));

		// Sign out clears the stored session
		Dialog before = ShadowDialog.getLatestDialog();
		accountMenu(main, "Sign out");
		clickOk(waitForDialog(before));
		assertEquals("", Globals.cProAccount.session_id);
		assertTrue(!stored().contains(username));

		// Log in again
		accountMenu(main, "Login");
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		SignUpLogin login = Robolectric.buildActivity(SignUpLogin.class, request).setup().get();
		ClassicSearchTest.type(login.findViewById(R.id.login_input_username), username);
		ClassicSearchTest.tap(login.findViewById(R.id.loginSubmitButton));
		assertEquals("Please enter your password.", ((TextView) login.findViewById(R.id.loginErrorMessage)).getText().toString());
		assertTrue(login.findViewById(R.id.loginErrorMessage).isShown());
		ClassicSearchTest.type(login.findViewById(R.id.login_input_password), "password1");
		ClassicSearchTest.tap(login.findViewById(R.id.loginSubmitButton));
		waitFor(() -> login.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals("Welcome back to cPro, Dana.", dialogText(waitForDialog()));
		String session = Globals.cProAccount.session_id;
		assertTrue(session.length() > 0 && stored().contains(session));
		PostAnAdTest.overTls(Globals.CPA_HTTP + "/a/n.x", Globals.CPA_HTTP + "/a/li.x"); // the password and the session

		// Restart: the process's memory is gone, the stored session comes back and the device id
		// is handed to the server again
		serverUserSet(username, "deviceId", "");
		Globals.cProAccount = new CProAccount();
		Globals.device_id = "";
		Globals.finishedReadingSettings = false;
		main = AppLauncher.start();
		assertEquals(session, Globals.cProAccount.session_id);
		assertEquals(username, Globals.cProAccount.username);
		waitFor(() -> token.equals(serverUser(username, "deviceId")));
	}

	/** Starts the app on the cPro main screen with no session left by an earlier test in this JVM. */
	static Activity startSignedOut() throws Exception
	{
		AppLauncher.seedMarketPercent(100);
		Globals.cProAccount = new CProAccount();
		return AppLauncher.start();
	}

	/**
	 * Signs up a new account through the main screen's account menu and the sign-up screen, and
	 * hands the result back to the main screen. Returns the username.
	 */
	static String signUp(Activity main, String fullName) throws Exception
	{
		String username = "newuser" + (System.nanoTime() % 1000000);
		accountMenu(main, "Sign up");
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		SignUpLogin signup = Robolectric.buildActivity(SignUpLogin.class, request).setup().get();
		ClassicSearchTest.type(signup.findViewById(R.id.input_full_name), fullName);
		ClassicSearchTest.type(signup.findViewById(R.id.input_username), username);
		ClassicSearchTest.type(signup.findViewById(R.id.input_password), "password1");
		ClassicSearchTest.type(signup.findViewById(R.id.input_email), username + "@mail.example");
		ClassicSearchTest.tap(signup.findViewById(R.id.joinSubmitButton));
		assertEquals("Please read and accept our Terms of Use to register with cPro Marketplace.", ((TextView) signup.findViewById(R.id.errorMessage)).getText().toString());
		assertTrue(signup.findViewById(R.id.errorMessage).isShown());
		ClassicSearchTest.tap(signup.findViewById(R.id.agree_checkbox));
		ClassicSearchTest.tap(signup.findViewById(R.id.agree_checkbox2));
		Dialog alert = tapForDialog(signup.findViewById(R.id.joinSubmitButton));
		assertTrue(dialogText(alert), dialogText(alert).contains("check your email"));
		clickOk(alert);
		assertTrue(signup.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(signup).getResultCode(), shadowOf(signup).getResultIntent());
		return username;
	}

	static void clickOk(Dialog dialog)
	{
		ClassicSearchTest.tap(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	static String stored()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings_globals", 0).getString("cProAccount", "");
	}

	/** Opens the main screen's account menu and taps the option with the given text. */
	static void accountMenu(Activity main, String option)
	{
		ClassicSearchTest.tap(main.findViewById(R.id.account));
		ListView list = (ListView) main.findViewById(R.id.accountOptionList);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.optionText)).getText().toString().equals(option))
			{
				ClassicSearchTest.tap(row);
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				return;
			}
		}
		throw new AssertionError("no account menu option " + option + " in " + AppLauncher.texts(list));
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static Dialog waitForDialog() throws InterruptedException
	{
		return waitForDialog(ShadowDialog.getLatestDialog());
	}

	/** Taps the view and waits for the dialog the tap opens. */
	static Dialog tapForDialog(View view) throws InterruptedException
	{
		Dialog before = ShadowDialog.getLatestDialog();
		ClassicSearchTest.tap(view);
		return waitForDialog(before);
	}

	/** Waits for a dialog newer than the one given (taken before the tap that opens it: a tap lets the screen run on). */
	static Dialog waitForDialog(Dialog before) throws InterruptedException
	{
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	static String dialogText(Dialog dialog)
	{
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** A field of the server stand-in's record of a user. */
	static Object serverUser(String username, String field)
	{
		try
		{
			Field f = findServerUser(username).getClass().getDeclaredField(field);
			f.setAccessible(true);
			return f.get(findServerUser(username));
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static void serverUserSet(String username, String field, Object value) throws Exception
	{
		Field f = findServerUser(username).getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(findServerUser(username), value);
	}

	private static Object findServerUser(String username) throws ReflectiveOperationException
	{
		for (Object user : ((Map<?, ?>) PostAnAdTest.serverField("users")).values())
		{
			Field name = user.getClass().getDeclaredField("username");
			name.setAccessible(true);
			if (name.get(user).equals(username))
				return user;
		}
		throw new AssertionError("the server has no user " + username);
	}
}
