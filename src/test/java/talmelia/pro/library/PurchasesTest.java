package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import talmelia.pro.library.account.DatingProfile_cPro;
import talmelia.pro.library.account.ProfileCameraPhoto;
import talmelia.pro.library.account.Wallet;
import talmelia.pro.library.commons.CommonUtils;
import talmelia.pro.library.commons.Globals;

/**
 * Purchases: the wallet and the coin packs show the account's cPro Coins from the coins server (a new
 * account has none); Photo Upload is bought with coins, not by having a profile photo;
 * the cP credits screen shows the device's credits; Pro Plus, coin packs and credits go through
 * Play billing, which here answers every purchase unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest
{
	@Test
	public void walletAndCoinPacksShowTheBalanceAndAnUnpaidPackAddsNothing() throws Exception
	{
		Activity main = SignUpLoginTest.startSignedOut();
		String username = SignUpLoginTest.signUp(main, "Erin Park");

		// As the photo upload does when the coins fall short: open the wallet on the coin packs
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("OpenWalletView").putExtra("startWithCoinPacks", "1"));
		ClassicSearchTest.idle();
		Intent toWallet = shadowOf(main).getNextStartedActivityForResult().intent;
		Wallet wallet = Robolectric.buildActivity(Wallet.class, toWallet).setup().get();
		SignUpLoginTest.waitFor(() -> wallet.findViewById(R.id.dataDownloadOverlay).getVisibility() == View.GONE);
		assertEquals("Current balance:  0 cPro Coins", text(wallet, R.id.balanceText).replace('\u00a0', ' ')); // a new account has no coins

		CoinsPurchaseView packs = ClassicSearchTest.open(wallet, CoinsPurchaseView.class);
		SignUpLoginTest.waitFor(() -> packs.findViewById(R.id.creditBalanceOutput).isShown());
		assertEquals("0 cPro Coins", text(packs, R.id.creditBalanceOutput));
		ClassicSearchTest.click(packs, "350 cPro Coins");
		Dialog error = MessagingTest.alert("Error 106. In-app purchase failed.");
		assertEquals(0, SignUpLoginTest.serverUser(username, "coins"));
		assertFalse(Globals.PAID_VERSION);
		SignUpLoginTest.clickOk(error);

		// Photo Upload, asked for from the selfie camera, is not bought by having a profile photo
		DatingProfile_cPro dating = Robolectric.buildActivity(DatingProfile_cPro.class).setup().get();
		SignUpLoginTest.waitFor(() -> dating.findViewById(R.id.dataDownloadOverlay).getVisibility() == View.GONE);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ProfileCameraPhoto camera = DatingProfileTest.openCamera(dating);
		SignUpLoginTest.serverUserSet(username, "photo", Files.readAllBytes(PostAnAdTest.picture("me.jpg").toPath())); // as My Profile's free upload leaves it
		ClassicSearchTest.tap(camera.findViewById(R.id.uploadPhotoButton));
		SignUpLoginTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
			&& ShadowDialog.getLatestDialog().findViewById(R.id.btnPurchasePhotoUpload) != null); // the offer of Photo Upload: not bought
		ClassicSearchTest.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnPurchasePhotoUpload));
		MessagingTest.alert("Server is not responding. Please try again in 10-15 minutes.");
		assertFalse(CommonUtils.photoUploadPurchased);
	}

	@Test
	public void cpCreditsScreenShowsTheBalanceAndAnUnpaidPurchaseAddsNothing() throws Exception
	{
		AppLauncher.seedMarketPercent(0);
		// the device's own id, which the credits account is tied to
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		AppLauncher.start();
		// As Post opens it before a paid posting
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CpCreditsPurchaseView.class).putExtra("startingPage", "disclaimer");
		CpCreditsPurchaseView credits = Robolectric.buildActivity(CpCreditsPurchaseView.class, intent).setup().get();
		ClassicSearchTest.idle();
		ClassicSearchTest.tap(credits.findViewById(R.id.checkCreditButton));
		SignUpLoginTest.waitFor(() -> credits.findViewById(R.id.creditBalanceHolder).getVisibility() == View.VISIBLE);
		assertEquals("balance: 0 cP", text(credits, R.id.creditBalanceText));

		ClassicSearchTest.tap(credits.findViewById(R.id.purchaseCreditButton));
		SignUpLoginTest.waitFor(() -> credits.findViewById(R.id.cpPurchaseButton1).isShown());
		ShadowDialog.reset();
		ClassicSearchTest.tap(credits.findViewById(R.id.cpPurchaseButton1));
		Dialog error = shownDialog();
		assertEquals("Error 106. In-app purchase failed.", SignUpLoginTest.dialogText(error));
		assertFalse(Globals.PAID_VERSION);
	}

	@Test
	public void proPlusPurchaseEndsUnpaid() throws Exception
	{
		AppLauncher.seedMarketPercent(100);
		AppLauncher.start();
		// As the results screen opens it for a second notifier
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseProPlusView.class).putExtra("titleTxt", "Premium Features Required")
			.putExtra("msg", "The premium version features unlimited Saved Searches and multiple Notifiers.");
		PurchaseProPlusView upgrade = Robolectric.buildActivity(PurchaseProPlusView.class, intent).setup().get();
		SignUpLoginTest.waitFor(() -> upgrade.findViewById(R.id.buttons).getVisibility() == View.VISIBLE);
		assertEquals("Premium Features Required", text(upgrade, R.id.purchaseProTitleText));

		ShadowDialog.reset();
		ClassicSearchTest.tap(upgrade.findViewById(R.id.puchaseTalmeliaProPlusBtn));
		Dialog error = shownDialog();
		assertEquals("Error. Purchase error", SignUpLoginTest.dialogText(error));
		SignUpLoginTest.clickOk(error);
		assertTrue(upgrade.isFinishing());
		assertFalse(Globals.PAID_VERSION);
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("settings_globals", 0).getBoolean("PAID_VERSION", false));
	}

	/** The dialog the tap brought up (the tap has already run what it posted). */
	private static Dialog shownDialog() throws InterruptedException
	{
		SignUpLoginTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
