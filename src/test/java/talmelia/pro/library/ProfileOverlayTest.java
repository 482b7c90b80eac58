package talmelia.pro.library;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import talmelia.pro.library.commons.CommonUtils;
import talmelia.pro.library.commons.Globals;

/**
 * Job: in a conversation (MessagingInterface) the other user's profile opens (ProfileOverlay): the
 * first name, star rating and review count from the dating server, then the reviews from the
 * reviews server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileOverlayTest
{
	@Test
	public void showsTheOtherUsersRatingAndReviews() throws Exception
	{
		Activity main = PostAnAdTest.startSignedIn("carla", PostAnAdTest.TORONTO);
		String postingId = "";
		for (Object listing : ((java.util.Map<?, ?>) PostAnAdTest.serverField("listings")).values())
			if ("Road bike, 54cm frame".equals(PostAnAdTest.get(listing, "title")) && PostAnAdTest.get(listing, "cid").equals(5))
				postingId = (String) PostAnAdTest.get(listing, "id");
		// the conversation as account/Messaging hands it over (OpenMessagingInterface)
		Intent conversation = new Intent(main, MessagingInterface.class)
			.putExtra("other_user_id", "1001")
			.putExtra("conversation_id", "0123456789ab")
			.putExtra("posting_title", "Road bike, 54cm frame")
			.putExtra("posting_id", postingId)
			.putExtra("other_name", "Alice Martin")
			.putExtra("other_location", "Toronto, ON")
			.putExtra("other_gps_on", "0");
		MessagingInterface chat = Robolectric.buildActivity(MessagingInterface.class, conversation).setup().get();
		ClassicSearchTest.idle();

		ClassicSearchTest.tap(chat.findViewById(R.id.openProfileButton));
		ProfileOverlay profile = CProSearchTest.opened(chat, ProfileOverlay.class);
		assertTrue(ClassicSearchTest.waitForText(profile, "Friendly and on time."));
		List<String> shown = AppLauncher.texts(profile.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Alice") && shown.contains("5.0 stars") && shown.contains("1 review") && shown.contains("Bob"));
		// the photo (drawn from the photo server) lies above the name, not over it
		View photo = profile.findViewById(R.id.profilePhoto), name = profile.findViewById(R.id.detailsPosterHeader);
		SignUpLoginTest.waitFor(() -> photo.isShown());
		PostAnAdTest.overTls(CommonUtils.datingHost + "/dt/ext_rd.x", Globals.REV_HTTP + "/a/r.x", CommonUtils.photoHost(1001) + "/fx/1001/1001");
		Rect photoRect = new Rect(), nameRect = new Rect();
		photo.getGlobalVisibleRect(photoRect);
		name.getGlobalVisibleRect(nameRect);
		assertTrue(photoRect + " " + nameRect, photoRect.bottom <= nameRect.top);
	}
}
