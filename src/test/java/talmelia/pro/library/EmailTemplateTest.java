package talmelia.pro.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talmelia.pro.library.ClassicSearchTest.click;
import static talmelia.pro.library.ClassicSearchTest.tap;
import static talmelia.pro.library.ClassicSearchTest.type;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import talmelia.pro.library.commons.Globals;

/**
 * Replying to an ad by e-mail (AdDisplay hands the reply data to EmailTemplate): a template is
 * written and kept, ticked and edited, and the mail goes out with the template before the message.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailTemplateTest
{
	@Test
	public void savedTemplateIsKeptEditedAndPrefixesTheReplyMail() throws Exception
	{
		EmailTemplate screen = savedPickupTemplate();
		Globals.storedEmailTemplates.clear();
		EmailTemplate again = Robolectric.buildActivity(EmailTemplate.class, screen.getIntent()).setup().get();
		ClassicSearchTest.idle();
		assertTrue(ClassicSearchTest.waitForText(again, "Pickup"));

		// Tick it and edit it: Edit shows only once a template is ticked.
		ListView list = (ListView) again.findViewById(R.id.templateList);
		tap(list.getChildAt(0).findViewById(R.id.insertBackgroundButton));
		tap(again.findViewById(R.id.editTemplate));
		assertEquals("Hi, is this still available?", ((EditText) again.findViewById(R.id.emailText)).getText().toString());
		type(again.findViewById(R.id.emailText), "Hi, is this still for sale?");
		tap(again.findViewById(R.id.saveTemplate));
		assertEquals(1, list.getAdapter().getCount());

		click(again, "Pickup");
		Intent mail = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "seller7012345678@reply.craigslist.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Mountain bike 29er", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hi, is this still for sale?\n\nhttps://sfbay.craigslist.org/sfc/bik/7012345678.html", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(again.isFinishing());
	}

	/** After an edit is saved no template is ticked: Edit tapped again leaves the list as it is. */
	@Test
	public void editTappedAgainAfterASavedEditKeepsTheList() throws Exception
	{
		EmailTemplate screen = savedPickupTemplate();
		ListView list = (ListView) screen.findViewById(R.id.templateList);
		tap(list.getChildAt(0).findViewById(R.id.insertBackgroundButton));
		tap(screen.findViewById(R.id.editTemplate));
		tap(screen.findViewById(R.id.saveTemplate));
		tap(screen.findViewById(R.id.editTemplate));
		assertEquals(View.GONE, screen.findViewById(R.id.addTemplateContainer).getVisibility());
		assertEquals(1, list.getAdapter().getCount());
	}

	/** Opens EmailTemplate as AdDisplay's reply by e-mail does, with no stored templates, and saves the template "Pickup". */
	static EmailTemplate savedPickupTemplate() throws Exception
	{
		AppLauncher.seedMarketPercent(0);
		AppLauncher.start();
		Globals.storedEmailTemplates.clear();
		Intent reply = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EmailTemplate.class);
		reply.putExtra("emailDataStr", "seller7012345678@reply.craigslist.org-==!==-Mountain bike 29er-==!==-\n\nhttps://sfbay.craigslist.org/sfc/bik/7012345678.html");
		EmailTemplate screen = Robolectric.buildActivity(EmailTemplate.class, reply).setup().get();
		tap(screen.findViewById(R.id.newTemplate));
		type(screen.findViewById(R.id.templateName), "Pickup");
		type(screen.findViewById(R.id.emailText), "Hi, is this still available?");
		tap(screen.findViewById(R.id.saveTemplate));
		return screen;
	}
}
