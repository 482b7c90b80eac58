package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job: on a cPro listing the poster's reviews open (Reviews_cPro, from the listing's reviews
 * button); a signed-in user reads them (his own earlier review fills his review box), rates the
 * poster and writes a review, which replaces his earlier one on the reviews server and in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest
{
	@Test
	public void readThePostersReviewsAndReplaceOnesOwn() throws Exception
	{
		Activity main = PostAnAdTest.startSignedIn("bob", PostAnAdTest.TORONTO);
		SearchResults_cPro results = PostAnAdTest.search(main, "Toronto", "Toronto, ON");
		CProListingDisplay listing = CProSearchTest.openListing(results, "Road bike, 54cm frame");
		TextView reviewsButton = (TextView) listing.findViewById(R.id.reviewsButton);
		SignUpLoginTest.waitFor(() -> reviewsButton.getText().toString().equals("1 review")); // the poster is known

		// alice's reviews, bob's own among them, which fills his review box
		ClassicSearchTest.tap(CProSearchTest.scrolledTo(reviewsButton));
		Reviews_cPro reviews = CProSearchTest.opened(listing, Reviews_cPro.class);
		View table = reviews.findViewById(R.id.reviewsTableBlock);
		SignUpLoginTest.waitFor(() -> ClassicSearchTest.find(table, "Friendly and on time.") != null);
		assertNotNull(ClassicSearchTest.find(table, "Bob"));
		EditText text = (EditText) reviews.findViewById(R.id.reviewText);
		assertEquals("Friendly and on time.", text.getText().toString());

		ClassicSearchTest.tap(reviews.findViewById(R.id.starsHolder)); // the middle one of the five stars
		ClassicSearchTest.type(text, "Quick replies, the bike was as described.");
		Dialog before = ShadowDialog.getLatestDialog();
		ClassicSearchTest.tap(CProSearchTest.scrolledTo(reviews.findViewById(R.id.postButton)));
		SignUpLoginTest.waitFor(() -> ShadowDialog.getLatestDialog() != before);
		assertEquals("Thank you for your feedback!", SignUpLoginTest.dialogText(ShadowDialog.getLatestDialog()));
		assertNotNull(ClassicSearchTest.find(table, "Quick replies, the bike was as described."));
		assertEquals(null, ClassicSearchTest.find(table, "Friendly and on time."));

		List<Object> ofAlice = new ArrayList<Object>();
		for (Object r : (List<?>) PostAnAdTest.serverField("reviews"))
			if (PostAnAdTest.get(r, "to").equals(1001))
				ofAlice.add(r);
		assertEquals(1, ofAlice.size());
		assertEquals(3, PostAnAdTest.get(ofAlice.get(0), "stars"));
		assertEquals("Quick replies, the bike was as described.", PostAnAdTest.get(ofAlice.get(0), "text"));
	}
}
