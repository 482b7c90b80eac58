/*
 * Signs up a new user, opens the blocking screen from the account menu and checks that it starts
 * empty. It then blocks a user by e-mail and checks the confirmation dialog and the server's
 * record. Reopened, the screen lists that user; after Unblock, the server's blocked map is empty
 * again.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import talmelia.pro.library.account.BlockedUsers_cPro;
import talmelia.pro.library.commons.Globals;

/**
 * Job: User blocking lists the users the signed-in user has blocked, blocks one by e-mail and
 * unblocks one.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedUsersTest
{
	@Test
	public void blockByEmailListsTheUserAndUnblockRemovesIt() throws Exception
	{
		Activity main = SignUpLoginTest.startSignedOut();
		String username = SignUpLoginTest.signUp(main, "Fay Brooks");

		SignUpLoginTest.accountMenu(main, "User blocking");
		// The account menu starts the screen for a result; the same intent is used again below to
		// reopen it.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		BlockedUsers_cPro blocked = Robolectric.buildActivity(BlockedUsers_cPro.class, request).setup().get();
		// The overlay hides once the list has loaded, so only then does the empty label mean no
		// blocked users.
		SignUpLoginTest.waitFor(() -> blocked.findViewById(R.id.dataDownloadOverlay).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, blocked.findViewById(R.id.noblockedLabel).getVisibility());

		ClassicSearchTest.type(blocked.findViewById(R.id.input_email), "bob@mail.example");
		assertEquals("Bob has been blocked from contacting you through cPro.", SignUpLoginTest.dialogText(SignUpLoginTest.tapForDialog(blocked.findViewById(R.id.blockUserButton))));
		// The server's blocked map for the user must hold the key 1002 after the block.
		assertTrue(((Map<?, ?>) SignUpLoginTest.serverUser(username, "blocked")).containsKey(1002));
		PostAnAdTest.overTls(Globals.CPA_HTTP + "/a/e2id.x"); // the email

		// Opened again, the list comes from the server; Unblock takes the user off it
		BlockedUsers_cPro again = Robolectric.buildActivity(BlockedUsers_cPro.class, request).setup().get();
		SignUpLoginTest.waitFor(() -> again.findViewById(R.id.dataDownloadOverlay).getVisibility() == View.GONE);
		// A further second on the main looper lets the list's posted updates run before its rows
		// are read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View list = again.findViewById(R.id.blockedUsersList);
		// "Bob" must be a whole shown text, while the address need only appear within the joined
		// texts.
		assertTrue(AppLauncher.texts(list).toString(), AppLauncher.texts(list).contains("Bob") && AppLauncher.texts(list).toString().contains("bob@mail.example"));
		assertEquals(View.GONE, again.findViewById(R.id.noblockedLabel).getVisibility());
		ClassicSearchTest.tap(list.findViewById(R.id.unblockButton));
		// The empty label reappearing marks the unblock reply as handled, so the server check
		// after it is not early.
		SignUpLoginTest.waitFor(() -> again.findViewById(R.id.noblockedLabel).getVisibility() == View.VISIBLE);
		assertTrue(((Map<?, ?>) SignUpLoginTest.serverUser(username, "blocked")).isEmpty());
	}
}
