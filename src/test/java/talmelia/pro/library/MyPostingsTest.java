/*
 * Drives the My Postings screen end to end under Robolectric. A posting is first created through
 * cProHttp, and its server record is backdated by reflection with PostAnAdTest's helpers. The test
 * then reposts, edits and deletes the posting through the UI, checking the dialog texts and the
 * record's fields after each step. The helpers myPostings, row and openedForResult are also used
 * by other tests. openedForResult consumes the most recent recorded activity start, so it has to
 * be called right after the start it expects.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import talmelia.pro.library.account.MyPostings_cPro;
import talmelia.pro.library.account.PostAnAd_cPro;
import talmelia.pro.library.account.cProHttp;
import talmelia.pro.library.commons.Globals;

/**
 * Job: My Postings (account menu) lists the signed-in user's cPro postings; a posting older than
 * a day can be reposted (back to the top), Edit opens the posting form filled in and saves the
 * change, Delete (confirmed) takes the posting down.
 */
@RunWith(RobolectricTestRunner.class)
public class MyPostingsTest
{
	@Test
	public void listRepostEditAndDeleteAPosting() throws Exception
	{
		Activity main = PostAnAdTest.startSignedIn("bob", PostAnAdTest.TORONTO);
		// bob's posting on the Toronto center, put up two days ago
		String id = String.format("%024x", System.nanoTime());
		HashMap<String, String> posting = new HashMap<String, String>();
		posting.put("s", Globals.cProAccount.session_id);
		posting.put("posting_id", id);
		posting.put("cat", "sss");
		posting.put("subcat", "bia");
		posting.put("title", "Child seat for a bicycle");
		posting.put("text", "Fits most frames, with a quick release.");
		posting.put("item_price", "30");
		posting.put("photo_info", "0:" + Globals.IMG_HTTPS);
		String[] reply = new String[1];
		// The request runs on its own thread, which is joined at once, so the network call stays
		// off the main looper while the test still waits for the reply. The one-element array lets
		// the lambda hand the reply back.
		Thread request = new Thread(() -> reply[0] = cProHttp.makeRequest("POST", "http://s5.marketplace.example/t/np.x", posting, false));
		request.start();
		request.join();
		// The reply itself is the failure message, so a rejected posting shows what the server
		// answered.
		assertTrue(reply[0], reply[0].startsWith("result:"));
		Object listing = PostAnAdTest.serverListing("Child seat for a bicycle");
		// Seconds since the epoch minus 2 × 86400, which is 48 hours back and past the 24-hour
		// repost limit. For example, 1,700,000,000 becomes 1,699,827,200.
		int twoDaysAgo = (int) (System.currentTimeMillis() / 1000L) - 2 * 86400;
		PostAnAdTest.set(listing, "updated", twoDaysAgo);

		// Listed; Repost tops it
		MyPostings_cPro mine = myPostings(main);
		View row = row(mine, "Child seat for a bicycle");
		assertEquals("$30", ((TextView) row.findViewById(R.id.priceText)).getText().toString());
		ClassicSearchTest.tap(row);
		Button repost = (Button) row.findViewById(R.id.repostPostingButton);
		assertEquals("Repost", repost.getText().toString());
		Dialog alert = SignUpLoginTest.tapForDialog(repost);
		assertEquals("This posting has been top-posted. You can repost a posting every 24 hours.", SignUpLoginTest.dialogText(alert));
		// The repost must have moved the server's updated time later than the backdated value.
		assertTrue((int) PostAnAdTest.get(listing, "updated") > twoDaysAgo);
		assertTrue(repost.getText().toString().startsWith("Repost in:"));
		SignUpLoginTest.clickOk(alert);

		// Edit: back to the main screen, which opens the posting form on the posting
		row = row(mine, "Child seat for a bicycle");
		ClassicSearchTest.tap(row);
		ClassicSearchTest.tap(row.findViewById(R.id.editPostingButton));
		// Once My Postings has finished, its result code and intent are handed to main by hand
		// with receiveResult. Main then starts the posting form, which openedForResult picks up.
		SignUpLoginTest.waitFor(() -> mine.isFinishing());
		shadowOf(main).receiveResult(mine.getIntent(), shadowOf(mine).getResultCode(), shadowOf(mine).getResultIntent());
		PostAnAd_cPro edit = openedForResult(main, PostAnAd_cPro.class);
		assertEquals("Edit Posting", ((TextView) edit.findViewById(R.id.title)).getText().toString());
		assertEquals("Child seat for a bicycle", PostAnAdTest.field(edit, "Title").getText().toString());
		PostAnAdTest.type(edit, "Price", "25");
		// The post button is reached by its tag and scrolled into view before it is tapped.
		View postButton = edit.findViewById(android.R.id.content).findViewWithTag("postButtonHolder:b");
		CProSearchTest.scrolledTo(postButton);
		assertEquals("Your posting has been updated.", SignUpLoginTest.dialogText(SignUpLoginTest.tapForDialog(postButton)));
		assertEquals("25", PostAnAdTest.get(listing, "price"));
		// 5 is the same cid that PostAnAdTest expects after a new posting, so the edit left it
		// unchanged.
		assertEquals(5, PostAnAdTest.get(listing, "cid"));

		// Delete, once confirmed
		MyPostings_cPro again = myPostings(main);
		// A freshly opened My Postings is used, so the row shows the edited price.
		row = row(again, "Child seat for a bicycle");
		assertEquals("$25", ((TextView) row.findViewById(R.id.priceText)).getText().toString());
		ClassicSearchTest.tap(row);
		alert = SignUpLoginTest.tapForDialog(row.findViewById(R.id.deletePostingButton));
		assertEquals("Would you like to delete this posting from cPro Marketplace?", SignUpLoginTest.dialogText(alert));
		// Only the positive button of the confirmation sends the delete; the dialog it opens
		// reports the outcome.
		assertEquals("The listing was deleted from your account.", SignUpLoginTest.dialogText(SignUpLoginTest.tapForDialog(((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE))));
		assertEquals(0, PostAnAdTest.get(listing, "status"));
		// Idling lets the list refresh before the test checks that the title is gone.
		ClassicSearchTest.idle();
		assertEquals(null, ClassicSearchTest.find(again.getWindow().getDecorView(), "Child seat for a bicycle"));
		// Each path listed here must have had its last request arrive over https.
		PostAnAdTest.overTls(Globals.CPA_HTTP + "/a/mp.x", "s5.cpromarket.com/g/rp.x", Globals.CPA_HTTP + "/a/up.x", "s5.cpromarket.com/g/dp.x",
			Globals.CPA_HTTP + "/a/dp.x"); // the session
	}

	/** Opens My Postings from the account menu and waits for its list. */
	static MyPostings_cPro myPostings(Activity main) throws Exception
	{
		SignUpLoginTest.accountMenu(main, "My Postings");
		MyPostings_cPro mine = openedForResult(main, MyPostings_cPro.class);
		ListView list = (ListView) mine.findViewById(R.id.postingsList);
		// The test waits until the list is visible before any rows are read.
		SignUpLoginTest.waitFor(() -> list.getVisibility() == View.VISIBLE);
		return mine;
	}

	/** The list row that shows the title, scrolled into view. */
	static View row(MyPostings_cPro mine, String title)
	{
		ListView list = (ListView) mine.findViewById(R.id.postingsList);
		// The loop walks from the last position back to the first, selecting each one and idling
		// so that row is laid out as a view, and returns the first match it finds.
		for (int i = list.getCount() - 1; i >= 0; i--)
		{
			list.setSelection(i);
			ClassicSearchTest.idle();
			View found = ClassicSearchTest.find(list, title);
			if (found != null)
			{
				// Climbs from the matched text view up to the list's direct child, which is the
				// whole row, so callers can reach that row's buttons.
				while (found.getParent() != list)
					found = (View) found.getParent();
				return found;
			}
		}
		throw new AssertionError("no posting " + title + " in " + AppLauncher.texts(list));
	}

	/** Starts the screen the activity started for a result, with its intent, and shows it. */
	static <T extends Activity> T openedForResult(Activity from, Class<T> screen) throws Exception
	{
		Intent next = shadowOf(from).getNextStartedActivityForResult().intent;
		// The two getters pop separate records of the same start, so both are consumed here and
		// must agree.
		assertEquals(next, shadowOf(from).getNextStartedActivity()); // both records of the start
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// setup() takes the screen through its creation and makes it visible, and idle() runs
		// whatever work that queued.
		T shown = Robolectric.buildActivity(screen, next).setup().get();
		ClassicSearchTest.idle();
		return shown;
	}
}
