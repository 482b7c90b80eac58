package talmelia.pro.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import talmelia.pro.library.commons.Globals;

/** Replying to an ad by e-mail: the reply data AdDisplay hands over, a template written and kept, and the mail sent with the template before the message. */
@RunWith(RobolectricTestRunner.class)
public class EmailTemplateTest
{
	@Test
	public void savedTemplateIsKeptAndPrefixesTheReplyMail() throws Exception
	{
		Globals.storedEmailTemplates.clear();
		Intent reply = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EmailTemplate.class);
		reply.putExtra("emailDataStr", "seller7012345678@reply.craigslist.org-==!==-Mountain bike 29er-==!==-\n\nhttps://sfbay.craigslist.org/sfc/bik/7012345678.html");
		EmailTemplate screen = Robolectric.buildActivity(EmailTemplate.class, reply).setup().get();

		screen.findViewById(R.id.newTemplate).performClick();
		((EditText) screen.findViewById(R.id.emailText)).setText("Hi, is this still available?");
		screen.findViewById(R.id.saveTemplate).performClick();
		Globals.storedEmailTemplates.clear();
		EmailTemplate again = Robolectric.buildActivity(EmailTemplate.class, reply).setup().get();
		ListView list = (ListView) again.findViewById(R.id.templateList);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(AppLauncher.texts(list.getAdapter().getView(0, null, list)).contains("Template 1"));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent mail = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "seller7012345678@reply.craigslist.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Mountain bike 29er", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hi, is this still available?\n\nhttps://sfbay.craigslist.org/sfc/bik/7012345678.html", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(again.isFinishing());
	}
}
