package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import talmelia.pro.library.account.Messaging;
import talmelia.pro.library.commons.Globals;

/**
 * Job: two users chat. A signed-in cPro user makes an offer on a listing (CProListingDisplay's
 * offer/contact button opens Offer_cPro); the poster's Messaging list shows the conversation
 * unread and opens it in MessagingInterface (through MainScreen_cPro's OpenMessagingInterface),
 * where the poster finds an empty message refused, replies, sends a photo from the camera, opens
 * the posting the chat is about, is told a coin gift failed (its transfer needs keys the code
 * hides) and blocks the buyer; the buyer finds the reply and the photo in the chat, and the
 * server's refusal when writing again.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest
{
	@Test
	public void twoUsersChatAndABlockedUserIsRefused() throws Exception
	{
		// the buyer makes an offer on alice's listing
		Activity main = PostAnAdTest.startSignedIn("carla", PostAnAdTest.TORONTO);
		SearchResults_cPro results = PostAnAdTest.search(main, "Toronto", "Toronto, ON");
		CProListingDisplay listing = CProSearchTest.openListing(results, "Road bike, 54cm frame");
		View offerButton = listing.findViewById(R.id.offerContact);
		SignUpLoginTest.waitFor(() -> offerButton.isEnabled() && offerButton.hasOnClickListeners()); // the listing page has loaded: the poster is known
		CProSearchTest.scrolledTo(offerButton); // down the listing page
		ClassicSearchTest.tap(offerButton);
		Offer_cPro offer = CProSearchTest.opened(listing, Offer_cPro.class);
		ClassicSearchTest.type(offer.findViewById(R.id.amountText), "150");
		ClassicSearchTest.type(offer.findViewById(R.id.offerText), "Is the bike still available?");
		ClassicSearchTest.tap(offer.findViewById(R.id.sendButton));
		SignUpLoginTest.clickOk(alert("Your offer has been delivered to Alice."));
		PostAnAdTest.overTls(Globals.REV_HTTP + "/a/c.x", Globals.MSG_HTTPS + "/m.x"); // the account key and the email

		// the poster signs in and opens her messages: the conversation is there, unread
		SignUpLoginTest.accountMenu(main, "Sign out");
		PostAnAdTest.signIn(main, "alice");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Messaging messaging = Robolectric.buildActivity(Messaging.class).setup().get();
		RecyclerView list = (RecyclerView) messaging.findViewById(R.id.conversationRecyclerView);
		SignUpLoginTest.waitFor(() -> list.getChildCount() > 1 && AppLauncher.texts(list.getChildAt(0)).contains("Carla Diaz")
			&& list.getChildAt(0).findViewById(R.id.redDot).isShown());
		assertTrue(AppLauncher.texts(list.getChildAt(0)).contains("Road bike, 54cm frame"));
		ClassicSearchTest.tap(list.getChildAt(0));
		MessagingInterface chat = CProSearchTest.opened(main, MessagingInterface.class);
		assertTrue(ClassicSearchTest.waitForText(chat, "Is the bike still available?")); // the offer's text, below "Offer: 150"
		ClassicSearchTest.idle();
		assertFalse(list.getChildAt(0).findViewById(R.id.redDot).isShown());

		// an empty message is not sent; a reply is
		EditText input = (EditText) chat.findViewById(R.id.inputBox);
		int sent = serverMessages().split("\n").length;
		ClassicSearchTest.type(input, "");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		ClassicSearchTest.idle();
		assertEquals(sent, serverMessages().split("\n").length);
		ClassicSearchTest.type(input, "Yes, come by on Saturday.");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND); // the keyboard's send key
		assertTrue(ClassicSearchTest.waitForText(chat, "Yes, come by on Saturday."));
		SignUpLoginTest.waitFor(() -> serverMessages().contains("Yes, come by on Saturday."));
		PostAnAdTest.overTls(Globals.MSG_HTTPS + "/m.x");

		// a photo from the camera
		ClassicSearchTest.tap(chat.findViewById(R.id.addPhoto));
		ClassicSearchTest.tap(chat.findViewById(R.id.cameraButton));
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		try (OutputStream out = chat.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)))
		{
			out.write(Files.readAllBytes(PostAnAdTest.picture("bike.jpg").toPath()));
		}
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
		SignUpLoginTest.waitFor(() -> serverMessages().contains("#mms:"));
		assertEquals(1, ((Map<?, ?>) PostAnAdTest.serverField("mmsPhotos")).size());

		// the posting the chat is about opens with its details
		ClassicSearchTest.tap(chat.findViewById(R.id.openPostingButton));
		CProListingDisplay posting = CProSearchTest.opened(chat, CProListingDisplay.class);
		assertTrue(CProSearchTest.shows(posting, "Light aluminium road bike, new tyres."));

		// a gift of coins: the transfer fails, the user is told, and no gift message goes out
		ClassicSearchTest.tap(chat.findViewById(R.id.sendAGift));
		ClassicSearchTest.click(chat, "500 coins");
		SignUpLoginTest.clickOk(alert("Would you like to gift 500 cPro Coins to Carla?"));
		assertTrue(ClassicSearchTest.waitForText(chat, "The server is not responding. Please try again in 10-15 minutes."));
		assertFalse(serverMessages().contains("cPro Coins as a gift."));

		// blocking the buyer takes the conversation off the poster's list
		ClassicSearchTest.tap(chat.findViewById(R.id.blockUserButton));
		SignUpLoginTest.clickOk(alert("Would you like to block this user from contacting you?"));
		SignUpLoginTest.waitFor(() -> chat.isFinishing());
		SignUpLoginTest.waitFor(() -> !AppLauncher.texts(list).contains("Carla Diaz"));
		Map<?, ?> blocked = (Map<?, ?>) SignUpLoginTest.serverUser("alice", "blocked");
		assertTrue(blocked.containsKey(1003));

		// the buyer finds the reply and the photo; writing again, the server refuses
		SignUpLoginTest.accountMenu(main, "Sign out");
		PostAnAdTest.signIn(main, "carla");
		Messaging carlas = Robolectric.buildActivity(Messaging.class).setup().get();
		RecyclerView carlasList = (RecyclerView) carlas.findViewById(R.id.conversationRecyclerView);
		SignUpLoginTest.waitFor(() -> carlasList.getChildCount() > 1 && AppLauncher.texts(carlasList.getChildAt(0)).contains("Alice Martin"));
		ClassicSearchTest.tap(carlasList.getChildAt(0));
		MessagingInterface carlasChat = CProSearchTest.opened(main, MessagingInterface.class);
		assertTrue(ClassicSearchTest.waitForText(carlasChat, "Yes, come by on Saturday."));
		assertNotNull(photoRow(carlasChat));
		EditText carlasInput = (EditText) carlasChat.findViewById(R.id.inputBox);
		ClassicSearchTest.type(carlasInput, "Could we meet on Friday instead?");
		carlasInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertTrue(ClassicSearchTest.waitForText(carlasChat, "This user has blocked you from contacting him/her."));
		assertFalse(serverMessages().contains("Could we meet on Friday instead?"));
		blocked.remove(1003); // the server stand-in outlives this test: later tests find the seed users unblocked
	}

	/** Waits (bounded) until an alert with this message shows; it may show at once, on the tap. */
	static Dialog alert(String message) throws Exception
	{
		SignUpLoginTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
			&& message.equals(SignUpLoginTest.dialogText(ShadowDialog.getLatestDialog())));
		return ShadowDialog.getLatestDialog();
	}

	/** The chat's row showing a photo (an image with a picture in it), waited for. */
	private static View photoRow(MessagingInterface chat) throws Exception
	{
		View[] found = new View[1];
		SignUpLoginTest.waitFor(() -> (found[0] = findImage(chat.findViewById(R.id.messageBox))) != null);
		return found[0];
	}

	private static View findImage(View view)
	{
		if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null && view.isShown())
			return view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
			{
				View found = findImage(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts of every message the server stand-in holds. */
	static String serverMessages()
	{
		try
		{
			StringBuilder all = new StringBuilder();
			for (Object note : ((List<?>) PostAnAdTest.serverField("messages")).toArray()) // a copy: the server thread may add one meanwhile
				all.append(PostAnAdTest.get(note, "text")).append('\n');
			return all.toString();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
