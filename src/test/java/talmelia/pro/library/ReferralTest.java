package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import talmelia.pro.library.account.Referral;

/**
 * Job: the Referral screen shows the user's referral code and count (ReferralsServerRequest,
 * answered by the main screen's CoinsConnector with ReferralsServerResponse); an invited user
 * enters that code in ReferralCodeEnter and the inviter's referral is counted. Nothing in this
 * version opens Referral, so it is started directly, as Android may start any declared screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest
{
	@Test
	public void invitedUserEntersTheInvitersCodeAndTheReferralCounts() throws Exception
	{
		Activity main = SignUpLoginTest.startSignedOut();

		String inviter = SignUpLoginTest.signUp(main, "Gus Hall");
		ActivityController<Referral> inviterScreen = Robolectric.buildActivity(Referral.class).setup();
		Referral referral = inviterScreen.get();
		SignUpLoginTest.waitFor(() -> referral.findViewById(R.id.dataDownloadOverlay).getVisibility() == View.GONE);
		Matcher code = Pattern.compile("Your referral code:\\W*(\\w{3}-\\w{3})").matcher(((TextView) referral.findViewById(R.id.balanceText)).getText());
		assertTrue(code.find());
		assertEquals("Completed referrals: 0", ((TextView) referral.findViewById(R.id.nReferredText)).getText().toString());
		inviterScreen.pause().stop().destroy();

		SignUpLoginTest.accountMenu(main, "Sign out");
		String invited = SignUpLoginTest.signUp(main, "Hana Ito");
		Referral invitedReferral = Robolectric.buildActivity(Referral.class).setup().get();
		SignUpLoginTest.waitFor(() -> invitedReferral.findViewById(R.id.dataDownloadOverlay).getVisibility() == View.GONE);
		ClassicSearchTest.tap(invitedReferral.findViewById(R.id.wasInvitedButton));
		ReferralCodeEnter enter = ClassicSearchTest.open(invitedReferral, ReferralCodeEnter.class);
		ClassicSearchTest.type(enter.findViewById(R.id.referralCodeText), code.group(1).toLowerCase());
		assertTrue(SignUpLoginTest.dialogText(SignUpLoginTest.tapForDialog(enter.findViewById(R.id.sendButton))).startsWith("We deposited"));
		assertEquals(View.GONE, invitedReferral.findViewById(R.id.wasInvitedButton).getVisibility());
		assertEquals(1, SignUpLoginTest.serverUser(inviter, "referrals"));
		assertEquals(code.group(1).replace("-", ""), SignUpLoginTest.serverUser(invited, "invitedBy"));
	}
}
