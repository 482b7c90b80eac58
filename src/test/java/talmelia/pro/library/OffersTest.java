package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import talmelia.pro.library.account.Offers;
import talmelia.pro.library.commons.Globals;

/**
 * Job: the offers screens (account/Offers, Offer_Action, Offer_Details, Offer_Completion) talk to
 * the offers and coins servers in requests encrypted with keys the code hides (its
 * decoders hand back their input), so each fails the way its code handles a failure: the user is told the server is not
 * responding (or the purchase could not be completed) and the screen closes, nothing crashes.
 * Making an offer from a listing (Offer_cPro) is not encrypted: MessagingTest sends one.
 */
@RunWith(RobolectricTestRunner.class)
public class OffersTest
{
	static final String NOT_RESPONDING = "The server is not responding. Please try again in 10-15 minutes.";

	@Test
	public void offerScreensTellTheUserTheServerIsNotRespondingAndClose() throws Exception
	{
		Activity main = PostAnAdTest.startSignedIn("carla", PostAnAdTest.TORONTO);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

		// the offer list (nothing in this version starts it): OK leads back to the main screen
		Offers offers = Robolectric.buildActivity(Offers.class).setup().get();
		SignUpLoginTest.clickOk(MessagingTest.alert(NOT_RESPONDING));
		assertEquals(MainScreen_cPro.class.getName(), shadowOf(offers).getNextStartedActivity().getComponent().getClassName());

		// an offer as the list hands it on: buyer, seller 1001, price 900 coins, offer id 77
		String offerRecord = String.join("_=::-", "1", "1001", Globals.stringToHex("Alice Martin"), "" + (System.currentTimeMillis() / 1000),
			"", "accepted", "900", "http://s5.shopsite.example/l/0123456789abcdef01234567/", Globals.stringToHex("Road bike, 54cm frame"),
			"", "images.marketplace.example", "77");
		Offer_Action action = Robolectric.buildActivity(Offer_Action.class, new Intent().putExtra("offerRecord", offerRecord)).setup().get();
		closesAfterTheFailure(action);

		Offer_Details details = Robolectric.buildActivity(Offer_Details.class, new Intent().putExtra("poster_id", "1001")
			.putExtra("posters_first_name", "Alice").putExtra("price", "900").putExtra("offerId", "77")
			.putExtra("title", "Road bike, 54cm frame").putExtra("isBuyer", "1")).setup().get();
		closesAfterTheFailure(details);

		// completing the purchase with a picture of the item
		Offer_Completion completion = Robolectric.buildActivity(Offer_Completion.class, new Intent().putExtra("offerRecord", offerRecord)).setup().get();
		ClassicSearchTest.click(completion, "Take a Picture");
		Intent camera = shadowOf(completion).getNextStartedActivityForResult().intent;
		shadowOf(completion).receiveResult(camera, Activity.RESULT_OK,
			new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		Button complete = (Button) ClassicSearchTest.find(completion.getWindow().getDecorView(), "Complete the Purchase");
		assertTrue(complete.isEnabled());
		ClassicSearchTest.tap(complete);
		SignUpLoginTest.waitFor(() -> complete.isEnabled());
		assertEquals("Unable to complete the purchase. Please try again.", ShadowToast.getTextOfLatestToast());
	}

	/** OK on the failure alert (the encrypting request may fail before the screen is even shown) closes the screen. */
	private static void closesAfterTheFailure(Activity offerScreen) throws Exception
	{
		SignUpLoginTest.clickOk(MessagingTest.alert(NOT_RESPONDING));
		SignUpLoginTest.waitFor(() -> offerScreen.isFinishing());
	}
}
