/*
 * Drives the app from the classic main screen to an ad's comments, posts a comment, and checks it
 * both in the server's stored comments and in the shown list. It then reopens the comments to see
 * the same comment read back. Helpers from the other test classes do the tapping, typing and
 * waiting.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: the comments of a Craigslist ad (Comments, from AdDisplay's comments button) are read from
 * and posted to the comments server; a posted comment shows at once and is read back when the
 * comments open again.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest
{
	static final String COMMENT = "Is the room still free in June?";

	@Test
	public void postACommentOnAnAdAndReadItBack() throws Exception
	{
		AppLauncher.seedMarketPercent(0);
		Activity main = AppLauncher.start();
		Activity results = ClassicSearchTest.searchRooms(main);
		ClassicSearchTest.click(results, "Room in shared house");
		Activity ad = ClassicSearchTest.open(results, AdDisplay.class);
		assertTrue(ClassicSearchTest.waitForText(ad, "Friendly housemates, utilities included. Call 415-555-0105."));

		Comments comments = openComments(ad);
		// The ad starts with no comments, so the empty notice must show before anything is posted.
		assertTrue(ClassicSearchTest.waitForText(comments, "no posted comments"));
		ClassicSearchTest.type(comments.findViewById(R.id.commenterName), "Dana");
		ClassicSearchTest.type(comments.findViewById(R.id.commentText), COMMENT);
		ClassicSearchTest.tap(comments.findViewById(R.id.postButton));
		View list = comments.findViewById(R.id.commentListView);
		// Posting goes through the server off the main thread, so the check waits until the list
		// shows the text.
		SignUpLoginTest.waitFor(() -> ClassicSearchTest.find(list, COMMENT) != null);
		Object posted = null;
		// The server keeps one list of comments per listing; every list is scanned, so the check
		// does not depend on the listing's key.
		for (Object onListing : ((Map<?, ?>) PostAnAdTest.serverField("comments")).values())
			for (Object c : (List<?>) onListing)
				if (COMMENT.equals(PostAnAdTest.get(c, "text")))
					posted = c;
		assertNotNull(posted);
		assertEquals("Dana", PostAnAdTest.get(posted, "name"));

		// opened again, the comments are read back from the server
		ClassicSearchTest.tap(comments.findViewById(R.id.exit));
		// A fresh Comments screen can only fill its list from the server, which proves the
		// read-back.
		Comments again = openComments(ad);
		View shown = again.findViewById(R.id.commentListView);
		SignUpLoginTest.waitFor(() -> ClassicSearchTest.find(shown, COMMENT) != null);
		assertNotNull(ClassicSearchTest.find(shown, "Dana"));
	}

	/**
	 * The button may sit below the visible part of the ad, so it is scrolled into view before the
	 * tap.
	 */
	static Comments openComments(Activity ad) throws Exception
	{
		View button = ad.findViewById(R.id.commentsButton);
		ClassicSearchTest.tap(CProSearchTest.scrolledTo(button));
		return CProSearchTest.opened(ad, Comments.class);
	}
}
