package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import talmelia.pro.library.account.Messaging;

/**
 * Job: a signed-in cPro user contacts a poster from a listing (CProListingDisplay's offer/contact
 * button opens Offer_cPro); the poster's Messaging list shows the conversation unread, opens it in
 * MessagingInterface (through MainScreen_cPro's OpenMessagingInterface), where it turns read and the
 * poster replies; blocking the sender there takes the conversation off the list (BlockingNewUser).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // a common phone
public class MessagingTest
{
	@Test
	public void contactAPosterWhoReadsRepliesAndBlocks() throws Exception
	{
		Activity main = PostAnAdTest.startSignedIn("carla", PostAnAdTest.TORONTO);
		SearchResults_cPro results = PostAnAdTest.search(main, "Toronto", "Toronto, ON");
		CProListingDisplay listing = CProSearchTest.openListing(results, "Road bike, 54cm frame");
		View offerButton = listing.findViewById(R.id.offerContact);
		SignUpLoginTest.waitFor(() -> offerButton.isEnabled() && offerButton.hasOnClickListeners()); // the listing page has loaded: the poster is known
		offerButton.performClick();
		Offer_cPro offer = CProSearchTest.opened(listing, Offer_cPro.class);
		((EditText) offer.findViewById(R.id.amountText)).setText("150");
		((EditText) offer.findViewById(R.id.offerText)).setText("Is the bike still available?");
		offer.findViewById(R.id.sendButton).performClick();
		assertEquals("Your offer has been delivered to Alice.", SignUpLoginTest.dialogText(SignUpLoginTest.waitForDialog()));

		// the poster signs in and opens his messages: the conversation is there, unread
		SignUpLoginTest.accountMenu(main, "Sign out");
		PostAnAdTest.signIn(main, "alice");
		Messaging messaging = Robolectric.buildActivity(Messaging.class).setup().get();
		SignUpLoginTest.waitFor(() -> messaging.findViewById(R.id.progressBarHolder).getVisibility() == View.GONE);
		RecyclerView list = (RecyclerView) messaging.findViewById(R.id.conversationRecyclerView);
		SignUpLoginTest.waitFor(() -> list.getChildCount() > 1 && AppLauncher.texts(list.getChildAt(0)).contains("Carla Diaz")
			&& list.getChildAt(0).findViewById(R.id.redDot).getVisibility() == View.VISIBLE);
		assertTrue(AppLauncher.texts(list.getChildAt(0)).contains("Road bike, 54cm frame"));

		list.getChildAt(0).performClick();
		MessagingInterface chat = CProSearchTest.opened(main, MessagingInterface.class);
		assertTrue(ClassicSearchTest.waitForText(chat, "Is the bike still available?")); // the offer's text, below "Offer: 150"
		assertTrue(ClassicSearchTest.waitForText(chat, "Road bike, 54cm frame"));
		ClassicSearchTest.idle();
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.redDot).getVisibility());

		EditText input = (EditText) chat.findViewById(R.id.inputBox);
		input.setText("Yes, come by on Saturday.");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertTrue(ClassicSearchTest.waitForText(chat, "Yes, come by on Saturday."));
		SignUpLoginTest.waitFor(() -> serverMessages().contains("Yes, come by on Saturday."));

		// blocking the sender takes the conversation off the poster's list
		chat.findViewById(R.id.blockUserButton).performClick();
		SignUpLoginTest.clickOk(SignUpLoginTest.waitForDialog());
		SignUpLoginTest.waitFor(() -> chat.isFinishing());
		SignUpLoginTest.waitFor(() -> !AppLauncher.texts(list).contains("Carla Diaz"));
		java.util.Map<?, ?> blocked = (java.util.Map<?, ?>) SignUpLoginTest.serverUser("alice", "blocked");
		assertTrue(blocked.containsKey(1003));
		blocked.remove(1003); // the server stand-in outlives this test: later tests find the seed users unblocked
	}

	/** The texts of every message the server stand-in holds. */
	static String serverMessages()
	{
		try
		{
			StringBuilder all = new StringBuilder();
			for (Object note : (List<?>) PostAnAdTest.serverField("messages"))
				all.append(PostAnAdTest.get(note, "text")).append('\n');
			return all.toString();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
