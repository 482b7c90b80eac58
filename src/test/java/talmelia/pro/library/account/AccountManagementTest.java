/*
 * Drives the My Postings flow from the main screen through two AccountManagement screens. Each
 * screen the app starts is built by hand from the intent it sent, and each result is handed back
 * with receiveResult, so the test follows the app's own screen order step by step. The final check
 * asks the site's area search directly and does not use the app.
 */
package talmelia.pro.library.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talmelia.pro.library.ClassicSearchTest.click;
import static talmelia.pro.library.ClassicSearchTest.tap;
import static talmelia.pro.library.ClassicSearchTest.waitForText;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import talmelia.pro.library.AppLauncher;
import talmelia.pro.library.R;

/** My Postings: Post's button lists the account's postings in AccountManagement (straight after the sign-in); a posting's page offers its buttons, and Delete deletes it on the site. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagementTest
{
	@Test
	public void listsTheAccountsPostingsAndDeletesOne() throws Exception
	{
		// The account is signed up on the site and saved as the only posting account, with the San
		// Francisco area as the only selected city.
		Activity main = CraigslistPostingTest.startWithAccount("frank@mail.example", "secret1");
		// publish logs in and walks the posting pages over plain HTTP, so the ad exists on the
		// site before the app lists anything.
		CraigslistPostingTest.publish("frank@mail.example", "secret1", "Green tricycle");
		tap(main.findViewById(R.id.post));
		final Post post = Robolectric.buildActivity(Post.class, CraigslistPostingTest.waitForStarted(main, Post.class)).setup().get();
		// A lastLoginTime above zero shows that Post has finished its login, and the test waits
		// for that before it taps My Postings.
		CraigslistPostingTest.waitFor(() -> post.lastLoginTime > 0, "the account login");

		tap(post.findViewById(R.id.myPostingsButton));
		Intent toList = CraigslistPostingTest.waitForStarted(post, AccountManagement.class);
		final AccountManagement list = Robolectric.buildActivity(AccountManagement.class, toList).setup().get();
		final ListView ads = (ListView) list.findViewById(R.id.adsList);
		// The list counts as loaded only when it is visible, has an adapter and holds at least one
		// row, all checked together.
		CraigslistPostingTest.waitFor(() -> ads.getVisibility() == View.VISIBLE && ads.getAdapter() != null && ads.getAdapter().getCount() > 0, "the postings list");
		for (Intent next; (next = shadowOf(list).getNextStartedActivity()) != null;) // no account validation on the way (permission requests are passed over)
			assertEquals(next.toString(), null, next.getComponent());
		assertTrue(waitForText(list, "Green tricycle"));
		// Only the first row's texts are read; the single published ad should sit there and show
		// its state as active.
		List<String> shown = AppLauncher.texts(ads.getChildAt(0));
		assertTrue(shown.toString(), shown.contains("active"));

		click(list, "Green tricycle");
		// Tapping a posting opens a second AccountManagement for that posting, so the same class
		// is waited for again.
		Intent toPosting = CraigslistPostingTest.waitForStarted(list, AccountManagement.class);
		final AccountManagement posting = Robolectric.buildActivity(AccountManagement.class, toPosting).setup().get();
		final ListView buttons = (ListView) posting.findViewById(R.id.adsList);
		// The posting screen shows its buttons in the same adsList view, so the wait holds until
		// that view's adapter is the screen's buttonsListAdapter and is not empty.
		CraigslistPostingTest.waitFor(() -> buttons.getAdapter() == posting.buttonsListAdapter && buttons.getAdapter().getCount() > 0, "the posting's buttons");
		assertTrue(waitForText(posting, "Delete this Posting"));
		click(posting, "Delete this Posting");
		// The result of the delete is read only after the screen finishes, and it is passed to the
		// list screen by hand on the next line.
		CraigslistPostingTest.waitFor(() -> posting.isFinishing(), "the delete");
		// The list reloads the account's page and shows the posting as deleted; the city search no longer finds it.
		shadowOf(list).receiveResult(toPosting, shadowOf(posting).getResultCode(), shadowOf(posting).getResultIntent());
		// A non-empty list alone is not enough, because the old rows may still show, so the wait
		// also looks for deleted in the first row's texts.
		CraigslistPostingTest.waitFor(() -> ads.getAdapter() != null && ads.getAdapter().getCount() > 0 && ads.getChildCount() > 0
				&& AppLauncher.texts(ads.getChildAt(0)).contains("deleted"), "the reloaded list");
		// The search asks the San Francisco area feed directly for tricycle, so a listing still
		// live on the site would show up here.
		String search = CraigslistPostingTest.http("GET", "https://sfbay.craigslist.org/search/sss?format=rss&query=tricycle", null, null);
		assertFalse(search, search.contains("Green tricycle"));
	}
}
