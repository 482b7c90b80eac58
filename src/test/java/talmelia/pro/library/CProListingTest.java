package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import talmelia.pro.library.commons.Globals;

/**
 * Jobs on a cPro listing page (CProListingDisplay), found by the cPro search: its photos open in the
 * full gallery; the seller's other items list and open; the listing is shared by e-mail; it is
 * flagged; the offer button opens the offer screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CProListingTest
{
	@Test
	public void thePhotoOpensInTheGallery() throws Exception
	{
		CProListingDisplay listing = roadBike();
		// the page's text lies over the gallery: a tap on its top part reaches the photo
		ClassicSearchTest.tap(listing.findViewById(R.id.emptyHeader));
		Intent gallery = shadowOf(listing).getNextStartedActivity();
		assertNotNull(gallery);
		assertEquals(PhotoGallery.class.getName(), gallery.getComponent().getClassName());
		assertTrue(gallery.getStringExtra("url_list"), gallery.getStringExtra("url_list").length() > 0);
	}

	@Test
	public void theSellersOtherItemsListAndOpen() throws Exception
	{
		CProListingDisplay listing = roadBike();
		SignUpLoginTest.waitFor(() -> listing.findViewById(R.id.otherItemsButton).isShown());
		ClassicSearchTest.tap(CProSearchTest.scrolledTo(listing.findViewById(R.id.otherItemsButton)));
		SignUpLoginTest.waitFor(() -> InfoScreensTest.text(listing.findViewById(R.id.otherItemsList), "Sunny 1 bedroom apartment") != null);
		ClassicSearchTest.tap(CProSearchTest.scrolledTo(InfoScreensTest.text(listing.findViewById(R.id.otherItemsList), "Sunny 1 bedroom apartment")));
		assertTrue(CProSearchTest.shows(listing, "Sunny 1 bedroom apartment - $1900"));
	}

	@Test
	public void closedWhileTheOtherItemsAreOnTheirWay() throws Exception
	{
		CProListingDisplay listing = roadBike();
		SignUpLoginTest.waitFor(() -> listing.findViewById(R.id.otherItemsButton).isShown());
		CProSearchTest.scrolledTo(listing.findViewById(R.id.otherItemsButton)).performClick();
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) // the reply is back, not yet handed to the screen
			Thread.sleep(50);
		listing.getWindowManager().removeViewImmediate(listing.getWindow().getDecorView()); // the user leaves: the screen goes, then the activity
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(listing);
		ClassicSearchTest.idle();
		assertTrue(listing.isDestroyed());
	}

	@Test
	public void theListingIsSharedByEmail() throws Exception
	{
		CProListingDisplay listing = roadBike();
		ClassicSearchTest.tap(listing.findViewById(R.id.share));
		ClassicSearchTest.tap(option("Email Posting"));
		Intent chooser = shadowOf(listing).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Fwd: Road bike, 54cm frame", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void theListingIsFlagged() throws Exception
	{
		CProListingDisplay listing = roadBike();
		SignUpLoginTest.waitFor(() -> listing.findViewById(R.id.questions).isEnabled()); // parsed
		ClassicSearchTest.tap(CProSearchTest.scrolledTo(listing.findViewById(R.id.flagButton)));
		ClassicSearchTest.tap(option("Spam (overposting)"));
		Object onServer = ((Map<?, ?>) PostAnAdTest.serverField("listings")).get(Globals.tempCProListingReference.posting_id);
		SignUpLoginTest.waitFor(() -> flags(onServer) == 1);
	}

	@Test
	public void theOfferButtonOpensTheOffer() throws Exception
	{
		CProListingDisplay listing = roadBike();
		SignUpLoginTest.waitFor(() -> listing.findViewById(R.id.offerTopButton).isShown());
		ClassicSearchTest.tap(listing.findViewById(R.id.offerTopButton));
		Intent offer = shadowOf(listing).getNextStartedActivity();
		assertEquals(Offer_cPro.class.getName(), offer.getComponent().getClassName());
		assertEquals("sss::bia", offer.getStringExtra("cat_subcat"));
	}

	/** The Chicago road bike's page, from the start through the cPro search. */
	private static CProListingDisplay roadBike() throws Exception
	{
		SearchResults_cPro results = CProSearchTest.search(CProSearchTest.startCPro(), "For Sale", "All For Sale", "Road bike, 54cm frame");
		CProListingDisplay listing = CProSearchTest.openListing(results, "Road bike, 54cm frame");
		assertTrue(CProSearchTest.shows(listing, "Light aluminium road bike, new tyres."));
		return listing;
	}

	private static int flags(Object listing)
	{
		try
		{
			return (Integer) PostAnAdTest.get(listing, "flags");
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** The option of the list alert shown last. */
	private static View option(String text)
	{
		View found = ClassicSearchTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		assertNotNull(text + " not in " + AppLauncher.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()), found);
		return found;
	}
}
