package talmelia.pro.library.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** My Postings: Post's button lists the account's postings in AccountManagement; a posting's page offers its buttons, and Delete deletes it on the site. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagementTest
{
	@Test
	public void listsTheAccountsPostingsAndDeletesOne() throws Exception
	{
		Activity main = CraigslistPostingTest.startWithAccount("frank@mail.example", "secret1");
		CraigslistPostingTest.publish("frank@mail.example", "secret1", "Green tricycle");
		main.findViewById(R.id.post).performClick();
		final Post post = Robolectric.buildActivity(Post.class, CraigslistPostingTest.waitForStarted(main, Post.class)).setup().get();
		CraigslistPostingTest.waitFor(() -> post.lastLoginTime > 0, "the account login");

		post.findViewById(R.id.myPostingsButton).performClick();
		final AccountManagement list = Robolectric.buildActivity(AccountManagement.class, CraigslistPostingTest.waitForStarted(post, AccountManagement.class)).setup().get();
		final ListView ads = (ListView) list.findViewById(R.id.adsList);
		CraigslistPostingTest.waitFor(() -> ads.getVisibility() == View.VISIBLE && ads.getAdapter() != null && ads.getAdapter().getCount() > 0, "the postings list");
		View row = ads.getAdapter().getView(0, null, ads);
		List<String> shown = AppLauncher.texts(row);
		assertTrue(shown.toString(), shown.contains("Green tricycle"));
		assertTrue(shown.toString(), shown.contains("active"));

		row.findViewById(R.id.contents).performClick();
		Intent toPosting = CraigslistPostingTest.waitForStarted(list, AccountManagement.class);
		final AccountManagement posting = Robolectric.buildActivity(AccountManagement.class, toPosting).setup().get();
		final ListView buttons = (ListView) posting.findViewById(R.id.adsList);
		CraigslistPostingTest.waitFor(() -> buttons.getAdapter() == posting.buttonsListAdapter && buttons.getAdapter().getCount() > 0, "the posting's buttons");
		View delete = null;
		for (int i = 0; i < buttons.getAdapter().getCount(); i++)
		{
			View b = buttons.getAdapter().getView(i, null, buttons);
			if (AppLauncher.texts(b).contains("Delete this Posting"))
				delete = b;
		}
		delete.performClick();
		CraigslistPostingTest.waitFor(() -> posting.isFinishing(), "the delete");
		// The list reloads the account's page and shows the posting as deleted; the city search no longer finds it.
		shadowOf(list).receiveResult(toPosting, shadowOf(posting).getResultCode(), shadowOf(posting).getResultIntent());
		CraigslistPostingTest.waitFor(() -> ads.getAdapter() != null && ads.getAdapter().getCount() > 0
				&& AppLauncher.texts(ads.getAdapter().getView(0, null, ads)).contains("deleted"), "the reloaded list");
		String search = CraigslistPostingTest.http("GET", "https://sfbay.craigslist.org/search/sss?format=rss&query=tricycle", null, null);
		assertFalse(search, search.contains("Green tricycle"));
	}
}
