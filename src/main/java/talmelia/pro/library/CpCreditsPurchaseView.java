/*
 * Runs the screens a user sees before posting: a fee notice or a pay-fee overlay, chosen by the
 * "startingPage" extra, plus a credits purchase overlay that either one can open. onCreate starts
 * billing setup and queries owned items, and purchaseProduct polls every 100 ms until that query
 * ends before it launches a purchase flow. Each purchase goes to the server as a local
 * "CpCreditsServerRequest" broadcast. mMessageReceiver takes the replies, consumes the matching
 * Purchase and re-broadcasts "CpInAppResponse", which this same receiver then turns into a balance
 * update or an alert. Each overlay shows with a fade and then a scale, and hides in reverse. Flags
 * read when a hide ends decide whether another overlay opens or the activity finishes with
 * RESULT_OK or RESULT_CANCELED.
 */
package talmelia.pro.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;

import java.util.HashMap;
import java.util.List;

/**
 * Listens for clicks on every button and backdrop, and for dialog results, which arrive tagged
 * "alert:<id>" so onDialogDone can move the flow on.
 */
public class CpCreditsPurchaseView extends Activity implements View.OnClickListener, OnDialogDoneListener {
	/**
	 * The root view and three full-screen overlays; each overlay's ScrollView card is scaled on
	 * its own while the overlay around it fades.
	 */
	RelativeLayout cpProPurchaseViewMain, convenienceFeeDisclaimer, cpCreditsPurchaseOverlay, postingPaymentOverlay;
	ScrollView convenienceFeeScrollView, purchaseScrollView, postingPaymentScrollView;
	CheckBox donotshow_checkbox;
	/**
	 * Length in ms of each half of an overlay animation, so a full show or hide takes two of
	 * these, 500 ms.
	 */
	static private int ANIMATION_TIME = 250; 
	
	/**
	 * The page the activity opened on; the purchase-overlay hide and onDialogDone close the
	 * activity after a purchase when this is DISCLAIMER.
	 */
	private enum PType {

		DISCLAIMER,
		MID_POSTING
	}
	/**
	 * Direction passed to each animate method.
	 */
	private enum ShowHide {
		
		SHOW,
		HIDE
	}
	PType viewType;
	
	/**
	 * Billing helper created in onCreate and disposed in finalize; null before onCreate and after
	 * disposal.
	 */
	public IabHelper mHelper = null;
	/**
	 * SKU of the purchase launched from this screen; processSuccessfulInAppPurchase compares each
	 * redeemed SKU with it to tell a new purchase from an owned one.
	 */
	public String PACKAGE_SKU = "";
	/**
	 * Lets deliverResponse broadcast only the first error of a purchase attempt. It starts true,
	 * so errors raised before purchaseProduct resets it are dropped, and while it is true
	 * processSuccessfulInAppPurchase skips the progress state.
	 */
	private boolean purchaseErrorReported = true;
	/**
	 * Set when billing setup or the inventory query ends, whether it failed or not;
	 * purchaseProduct waits for it.
	 */
	private boolean inventoryQueryFinished = false;
	/**
	 * Empty when setup succeeded; otherwise holds the code, 101 to 104, that purchaseProduct puts
	 * in its error message.
	 */
	private String setupError = "";
	/**
	 * Order IDs of the purchase launched here; purchaseProcessed uses an entry to mark a success
	 * as new.
	 */
	private HashMap<String, String> activePurchase = new HashMap<String, String>(); // tracks orderids associated with last purchase (should only be 1 orderid).
	/**
	 * Purchases keyed by order ID, waiting for the server to confirm them before they are
	 * consumed.
	 */
	private HashMap<String, Purchase> purchaseList = new HashMap<String, Purchase>(); // tracks purchases still remaining to be tried for consumption.
	/**
	 * One guard for both the fee-notice and the pay-fee animations, so a call while either one
	 * runs is dropped.
	 */
	boolean animationOngoing = false;
	/**
	 * Separate guard for the purchase overlay, so it can open from the end of another overlay's
	 * hide.
	 */
	boolean animationCpPOngoing = false;
	/**
	 * True while a balance request is out; it keeps a second request from starting and makes an
	 * overlay show the spinner again once it appears.
	 */
	private boolean checkingCpBalance = false; 
	/**
	 * Last balance from the server as text, with "0" when the server sent nothing; empty means not
	 * yet fetched, which makes the next overlay show request it.
	 */
	private String accountCpBalance = ""; 
	/**
	 * Read when the fee notice finishes hiding: open the purchase overlay instead of cancelling.
	 */
	private boolean showPurchasingAfterClosingDisclaimerOverlay = false;
	/**
	 * Read when the pay-fee overlay finishes hiding: open the purchase overlay instead of
	 * cancelling.
	 */
	private boolean showPurchasingAfterClosingPayFeeOverlay = false;
	/**
	 * Set by purchaseCompleted so the purchase overlay's hide ends with the thank-you alert.
	 */
	public boolean displayThankYouAlert = false;
	/**
	 * Read when the fee notice finishes hiding: finish with RESULT_OK instead of cancelling.
	 */
	boolean startPostingAfterClosingOverlay = false;
	/**
	 * Passed to closeSelf when the purchase overlay's hide finishes the activity.
	 */
	private String returnErrorMessage = "";
	
	// This handles local broadcasts for balance requests and in-app purchase results.
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter in onCreate lets only the three actions below reach this method.
			String action = intent.getAction();
			if (action.equals("CpCreditsServerResponse")) {
				String responseTypeStr = intent.getStringExtra("responseType");
				String responseMessageStr = intent.getStringExtra("responseMessage");
				// A failed account lookup during a balance check still lets posting go ahead;
				// account, token or recording failures set an error message and hide the purchase
				// overlay instead.
				if (responseTypeStr.equals("failed")) {
					if (responseMessageStr.equals("failedObtainingAccountId")) {
						stopLoadingStartPosting();
					} else
					if (responseMessageStr.equals("failedObtainingAccountIdForPurchasing") || responseMessageStr.equals("failedObtainingAccountToken") ||
							responseMessageStr.equals("failedRecordingPurchase")) {
						returnErrorMessage = "Connection error:::Unable to access your account. Please connect to the Internet and try again.";
						removeCpCreditsPurchaseOverlay();
					}
				} else
				if (responseTypeStr.equals("balance")) {
					String balanceStr = responseMessageStr;
					updateCpBalance(balanceStr);
				} else
				if (responseTypeStr.equals("updated_balance")) {
					String complexBalanceStr = responseMessageStr;
					purchaseProcessed(complexBalanceStr);
				}
			} else if (action.equals("CpInAppResponse")) { // sent as local broadcast during purchase process.
				String responseTypeStr = intent.getStringExtra("responseType");
				String responseTitle = intent.getStringExtra("responseTitle");
				String responseMessage = intent.getStringExtra("responseMessage");
				if (responseTypeStr.equals("error")) {
					// Alert id 3 makes onDialogDone hide the purchase overlay when the user taps
					// OK.
					displayAlert(3, responseTitle, responseMessage, true, false);
				}
				if (responseTypeStr.equals("success")) {
					// On success deliverResponse puts the balance in the title and "1" or "0" in
					// the message, marking whether the order is the purchase launched here.
					String updatedBalance = responseTitle;
					purchaseCompleted(updatedBalance, responseMessage);
				}
			} else if (action.equals("PurchaseProcessingStatus")) {
				// Shows the purchase spinner and disables the package buttons until the overlay is
				// shown or hidden again or the purchase completes.
				setPurchaseProcessingStatus(true);
			}
		}
	};
	
	// Listener that's called when we finish querying the items we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (!result.isFailure()) {
		        List<String> inappList = inventory.getAllOwnedSkus("inapp");
		        for (String inappSku : inappList) {
		            Purchase purchase = inventory.getPurchase(inappSku);
		            
		            if (inappSku.startsWith("cp_package")) {
						if (verifyDeveloperPayload(purchase) == false) {
							setupError = "104";
							// The flag is set on every exit, failures included, so that a waiting
							// purchaseProduct stops polling and reports the stored code.
							inventoryQueryFinished = true;
							return;
						}
		            	tryConsumingAPurchase(purchase);
		            }
		        }
		        inventoryQueryFinished = true;
			} else {
				// The query itself failed.
				setupError = "103";
				inventoryQueryFinished = true;
			}
		}
	};
	
	/**
	 * Called by the package buttons. It waits for the inventory query, reports any setup error,
	 * and then launches the flow with request code 9020 and the account ID as developer payload,
	 * which verifyDeveloperPayload later checks.
	 */
	public void purchaseProduct(final String product_sku) {
		// Clears the order of any earlier purchase so only this one can be reported as new.
		activePurchase.clear();
		// Posts itself again on a main-thread Handler every 100 ms; if the query ends after 250
		// ms, the call at 300 ms is the first to go on.
		if (inventoryQueryFinished == false) { // queue up potential purchase request until after we verify we do not already own the specified in-app product.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
			  
					purchaseProduct(product_sku);
				}
			}, 100);
			return;
		}
		// Re-arms error reporting so the first error of this attempt is broadcast.
		purchaseErrorReported = false;
		if (setupError.length() > 0) {
			deliverResponse("error", "In-App Purchase Error", "Error " + setupError + ". In-app billing is not configured properly.");
			return;
		}
		
		purchaseErrorReported = false;
		PACKAGE_SKU = product_sku;
		final String mPayloadStr = Globals.cpAccountId;
		// Any exception from the helper becomes error 105.
		try {
			mHelper.launchPurchaseFlow(CpCreditsPurchaseView.this, PACKAGE_SKU, 9020, mPurchaseFinishedListener, mPayloadStr);
		} catch (Exception e) {
			deliverResponse("error", "In-App Purchase Error", "Error 105. In-app billing is not configured properly.");
		}
	}
	
	/**
	 * Releases the billing helper. onDestroy calls it directly, and because of the null check and
	 * the reset a later call does nothing.
	 */
	@Override
	public void finalize() {
		if (mHelper != null) try { mHelper.dispose(); } catch (Exception e) {}
		mHelper = null;
	}
	
	/**
	 * A purchase counts only when its payload equals the current Globals.cpAccountId, the value
	 * purchaseProduct sent as payload.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		return payload.equals(Globals.cpAccountId);
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
			if (result.isFailure()) {
				deliverResponse("error", "In-App Purchase Error", "Error 106. In-app purchase failed.");
				return;
			}
	        if (!verifyDeveloperPayload(purchase)) {
	        	deliverResponse("error", "In-App Purchase Error", "Error 107. In-app billing is not available.");
	        	return;
	        }

	        tryConsumingAPurchase(purchase);
	    }
	};

	/**
	 * Broadcasts a CpInAppResponse that mMessageReceiver turns into an alert or a balance update.
	 * Errors get through once until purchaseProduct resets the flag; successes always get through.
	 */
	private void deliverResponse(String responseType, String responseTitle, String responseMessage) {
		if (responseType.equals("error")) {
			if (purchaseErrorReported == true) {
				return;
			}
			purchaseErrorReported = true;
		}
		
		Intent intent = new Intent("CpInAppResponse");
		intent.putExtra("responseType", responseType);
		intent.putExtra("responseTitle", responseTitle);
		intent.putExtra("responseMessage", responseMessage);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Maps the SKU to a credit count: cp_package_1 is 10, cp_package_2 is 40, cp_package_3 is 150.
	 * A known package is stored in purchaseList by order ID so purchaseProcessed can consume it
	 * after the server confirms; any other cp_package SKU gets 0 credits and is not sent.
	 */
	private void tryConsumingAPurchase(Purchase purchase) {
		final String purchase_SKU = purchase.getSku();
		if (purchase_SKU.startsWith("cp_package") == false) return;
		int n_cp_credits = 0;
		if (purchase_SKU.equals("cp_package_1")) {
			n_cp_credits = 10;
		} else
		if (purchase_SKU.equals("cp_package_2")) {
			n_cp_credits = 40;
		} else
		if (purchase_SKU.equals("cp_package_3")) {
			n_cp_credits = 150;
		}
		if (n_cp_credits > 0) {
			purchaseList.put(purchase.getOrderId(), purchase);
			processSuccessfulInAppPurchase(n_cp_credits, purchase_SKU, purchase.getOrderId(), purchase.getPurchaseTime());
		} else
		if (purchase_SKU.equals("PACKAGE_SKU")) {
			deliverResponse("error", "In-App Purchase Error", "Error 108. Purchase error.");
		}
	}
	
	/**
	 * Asks the server, by local broadcast, to add the credits. For example, cp_package_2 with
	 * order X at time T sends "n=40", "o=X" and "t=T" joined by Globals.cPseparator.
	 */
	private void processSuccessfulInAppPurchase(int n_cp_credits, String purchase_SKU, String orderId, long purchaseTime) {
		final boolean isCurrentPurchase = purchase_SKU.equals(PACKAGE_SKU);

		String paramStr = "n=" + n_cp_credits + Globals.cPseparator + "o=" + orderId + Globals.cPseparator + "t=" + purchaseTime;
		
		Intent intent = new Intent("CpCreditsServerRequest");
		intent.putExtra("requestType", "increaseCpBalance");
		intent.putExtra("parameters", paramStr);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		// Only the purchase launched from this screen shows progress and is entered in
		// activePurchase, which later makes the thank-you alert appear. Owned items redeemed at
		// startup only update the balance.
		if (isCurrentPurchase) {
			if (purchaseErrorReported) return;
			Intent intentP = new Intent("PurchaseProcessingStatus");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentP);
			activePurchase.put(orderId, "1");
		}
	}
	
	// Called when the server reports the updated balance for a processed order.
	public void purchaseProcessed(String complexBalanceStr) {
		String[] parts = complexBalanceStr.split(":::");
		if (parts.length == 2) {
			String updatedBalanceStr = parts[0];
			String orderId = Globals.hexToString(parts[1]);
			Purchase purchase = purchaseList.get(orderId);
			if (purchase != null) {
				// A consume error is swallowed and the success broadcast still goes out.
				try {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch (Exception e) {}
			}
			// signal back to the activity that initiated this request...
			String newPurchase = "0";
			if (activePurchase.get(orderId) != null) {
				newPurchase = "1";
			}
			deliverResponse("success", updatedBalanceStr, newPurchase);
		}
	}
	
	/**
	 * The result is not acted on, because the server has already reported the new balance by the
	 * time consumption starts.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
	    	if (result.isSuccess()) {
	    		// do nothing
	    	}
	    }
	};
	
	/**
	 * Billing setup starts first so the inventory query can run while the views are wired up. The
	 * receiver is registered before any overlay opens, because showing one can send a balance
	 * request whose reply must be caught.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.cpcreditspurchase_view);
        // Stays empty when the extra is missing, which makes the activity finish at once below.
        String startingPage = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	if (extras.getString("startingPage") != null) {
        		startingPage = extras.getString("startingPage");
        	}
        }
        
		mHelper = new IabHelper(this, Globals.cPro_key);
		mHelper.enableDebugLogging(false);
		// A setup failure (101) or a failure to start the query (102) both mark the inventory as
		// done, so a waiting purchaseProduct stops polling and reports the code.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					setupError = "101";
					inventoryQueryFinished = true;
					return;
				}
				try {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (Exception e) {
					setupError = "102";
					inventoryQueryFinished = true;
				}
			}
		});
        
		cpProPurchaseViewMain = (RelativeLayout) findViewById(R.id.cpProPurchaseViewMain);
		cpProPurchaseViewMain.setOnClickListener(this);

		convenienceFeeDisclaimer = (RelativeLayout) findViewById(R.id.convenienceFeeDisclaimer);
		convenienceFeeScrollView = (ScrollView) findViewById(R.id.convenienceFeeScrollView);
        donotshow_checkbox = (CheckBox) findViewById(R.id.donotshow_checkbox);
		convenienceFeeDisclaimer.setOnClickListener(this);
		((Button) findViewById(R.id.checkCreditButton)).setOnClickListener(this);
		((Button) findViewById(R.id.cancelPostingButton)).setOnClickListener(this);
		((Button) findViewById(R.id.continuePostingButton)).setOnClickListener(this);
		((Button) findViewById(R.id.purchaseCreditButton)).setOnClickListener(this);

		cpCreditsPurchaseOverlay = (RelativeLayout) findViewById(R.id.cpCreditsPurchaseOverlay);
		purchaseScrollView = (ScrollView) findViewById(R.id.purchaseScrollView);
		cpCreditsPurchaseOverlay.setOnClickListener(this);
		((Button) findViewById(R.id.cancelPurchaseOverlayButton)).setOnClickListener(this);
		((Button) findViewById(R.id.cpPurchaseButton1)).setOnClickListener(this);
		((Button) findViewById(R.id.cpPurchaseButton2)).setOnClickListener(this);
		((Button) findViewById(R.id.cpPurchaseButton3)).setOnClickListener(this);
		// Makes the links in the terms text tappable.
		TextView tvX = (TextView) findViewById(R.id.termsText);
        tvX.setMovementMethod(LinkMovementMethod.getInstance());
        
		postingPaymentOverlay = (RelativeLayout) findViewById(R.id.postingPaymentOverlay);
		postingPaymentOverlay.setOnClickListener(this);
        postingPaymentScrollView = (ScrollView) findViewById(R.id.postingPaymentScrollView);
		((Button) findViewById(R.id.payAddCreditsButton)).setOnClickListener(this);
		((Button) findViewById(R.id.cancelPaymentButton)).setOnClickListener(this);
        TextView tvY = (TextView) findViewById(R.id.termsTextX);
        tvY.setMovementMethod(LinkMovementMethod.getInstance());
        
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("CpCreditsServerResponse"); 
	    filter.addAction("CpInAppResponse"); 
	    filter.addAction("PurchaseProcessingStatus"); 
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
	    
		// "disclaimer" opens the fee notice and "paid_acceptance" opens the pay-fee overlay; any
		// other value finishes the activity at once as cancelled.
		if (startingPage.equals("disclaimer")) {
			viewType = PType.DISCLAIMER; 
	        animateFeeDisclaimer(ShowHide.SHOW);
		} else
		if (startingPage.equals("paid_acceptance")) {
			viewType = PType.MID_POSTING; 
			animatePayFee(ShowHide.SHOW);
		} else {
			// unknown value spec'd.
			closeSelf("");
		}
	}
	
	/**
	 * Releases billing and unregisters the receiver so that no later broadcast reaches a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy() {
		finalize();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cpProPurchaseViewMain) {
			closeSelf("");
		} else
		if (v.getId() == R.id.cancelPostingButton || v.getId() == R.id.convenienceFeeDisclaimer) {
			animateFeeDisclaimer(ShowHide.HIDE);
		} else
		if (v.getId() == R.id.continuePostingButton) {
			// Set before the hide so that the end of the hide finishes with RESULT_OK rather than
			// cancelling.
			startPostingAfterClosingOverlay = true;
			if (donotshow_checkbox.isChecked()) {
				recordDoNotShowAgainChecked();
			}
			animateFeeDisclaimer(ShowHide.HIDE);
		} else
		if (v.getId() == R.id.checkCreditButton) {
			checkCpCreditsBalance();
		} else
		if (v.getId() == R.id.purchaseCreditButton) {
			purchaseCredits();
		} else
		if (v.getId() == R.id.cancelPurchaseOverlayButton || v.getId() == R.id.cpCreditsPurchaseOverlay) {
			removeCpCreditsPurchaseOverlay();
		} else
		if (v.getId() == R.id.cpPurchaseButton1) {
			purchaseCpButton(1);
		} else
		if (v.getId() == R.id.cpPurchaseButton2) {
			purchaseCpButton(2);
		} else
		if (v.getId() == R.id.cpPurchaseButton3) {
			purchaseCpButton(3);
		} else
		if (v.getId() == R.id.cancelPaymentButton || v.getId() == R.id.postingPaymentOverlay) {
			removePayFeeOverlay();
		} else
		if (v.getId() == R.id.payAddCreditsButton) {
			postAddCreditsButtonTap();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (convenienceFeeDisclaimer.getVisibility() == View.VISIBLE) {
				animateFeeDisclaimer(ShowHide.HIDE);
			} else
			if (postingPaymentOverlay.getVisibility() == View.VISIBLE) {
				removePayFeeOverlay();
			} else
			if (cpCreditsPurchaseOverlay.getVisibility() == View.VISIBLE) {
				removeCpCreditsPurchaseOverlay();
			} else {
				closeSelf("");
			}
			handled = true;
		}
		if (!handled) handled = super.onKeyDown(keyCode, event);
		return handled;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets the helper take the result of the 9020 purchase flow; any other result goes to the
        // default handler.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

	/**
	 * Handles OK on two alerts. Alert 3, a purchase error, hides the purchase overlay. Alert 44,
	 * the thank-you, closes the activity unless it opened on the pay-fee page and that overlay is
	 * still showing, in which case the user stays to post with the new balance. Cancelled dialogs
	 * and unreadable ids do nothing.
	 */
	public void onDialogDone(String tagString, boolean cancelled, CharSequence message) {
		if (cancelled == false && tagString.startsWith("alert:")) {
			int alert_id = -1;
			// A tag without a number after the colon leaves the id at -1, so it is ignored.
			try { alert_id = Integer.parseInt(tagString.split(":")[1]); } catch (Exception e2) {}
			if (alert_id >= 0) {
				switch (alert_id) {
				case 3: // credit purchase error.
					removeCpCreditsPurchaseOverlay();
					break;
				case 44: // credit purchase successful.
					if (viewType == PType.DISCLAIMER || postingPaymentOverlay.getVisibility() != View.VISIBLE) {
						closeSelf("");
					}
					break;
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void animateFeeDisclaimer(final ShowHide moveType) {
		// A call made while an animation runs is dropped, including a hide during a show.
		if (animationOngoing) return;
		animationOngoing = true;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (moveType == ShowHide.SHOW) {
					convenienceFeeDisclaimer.setVisibility(View.VISIBLE);
					convenienceFeeScrollView.setVisibility(View.INVISIBLE);
					TextView creditsCount = (TextView) findViewById(R.id.creditsCount);
					creditsCount.setText(Globals.postingPrice() + "  cP credits");
					// The do-not-show box is cleared each time the notice opens.
					donotshow_checkbox.setChecked(false);

					AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
					alphaAnimation.setDuration(ANIMATION_TIME);
					// Fill-after keeps the end state of the animation instead of snapping back.
					alphaAnimation.setFillEnabled(true);
					alphaAnimation.setFillAfter(true);
					alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							convenienceFeeScrollView.setVisibility(View.VISIBLE); // subsequent animation occurs very fast so defer until this animation ends.
							ScaleAnimation scaleAnim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							scaleAnim.setDuration(ANIMATION_TIME);
							scaleAnim.setFillEnabled(true);
							scaleAnim.setFillAfter(true);
							convenienceFeeScrollView.startAnimation(scaleAnim);
							animationOngoing = false;
							// If a balance check is still out when the card appears, the spinner
							// state is applied again.
							if (checkingCpBalance)
								setCpCreditsBalanceView(2, "");
						}
					});
					convenienceFeeDisclaimer.startAnimation(alphaAnimation);
				} else {
					// Keeps the backdrop visible while the card shrinks.
					convenienceFeeDisclaimer.setVisibility(View.VISIBLE);
					ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					scaleAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							convenienceFeeScrollView.setVisibility(View.INVISIBLE); // subsequent animation occurs very fast so defer until this animation ends.
							AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
							alphaAnimation.setDuration(ANIMATION_TIME);
							alphaAnimation.setFillEnabled(true);
							alphaAnimation.setFillAfter(true);
							alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {}
								@Override
								public void onAnimationRepeat(Animation animation) {}
								@Override
								public void onAnimationEnd(Animation animation) {
									convenienceFeeDisclaimer.setVisibility(View.GONE);
									convenienceFeeScrollView.setVisibility(View.VISIBLE);
									// Restores alpha and clears the kept fills so that the next
									// show starts from normal views.
									convenienceFeeDisclaimer.setAlpha(1f);
									convenienceFeeScrollView.clearAnimation();
									convenienceFeeDisclaimer.clearAnimation();
									animationOngoing = false;

									// Posting takes priority over opening the purchase overlay;
									// with neither flag set, the activity is cancelled.
									if (startPostingAfterClosingOverlay) {
										startPostingAfterClosingOverlay = false;
										startPosting();
									} else
									if (showPurchasingAfterClosingDisclaimerOverlay) {
										showPurchasingAfterClosingDisclaimerOverlay = false;
										animatePurchaseCpCredits(ShowHide.SHOW);
									} else {
										closeSelf("");
									}
								}
							});
							convenienceFeeDisclaimer.startAnimation(alphaAnimation);
						}
					});
					scaleAnim.setDuration(ANIMATION_TIME);
					scaleAnim.setFillEnabled(true);
					scaleAnim.setFillAfter(true);
					convenienceFeeScrollView.startAnimation(scaleAnim);
				}
			}
		});
	}
	
	/**
	 * bViewType picks which widget is visible: 1 the check button, 2 the spinner, 3 the balance
	 * text. For example, (3, "25") shows "balance: 25 cP", and an empty balance shows 0. Returns
	 * without change if the button, spinner or text view is missing.
	 */
	private void setCpCreditsBalanceView(final int bViewType, final String cpBalance) {
		runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				Button checkCreditButton = (Button) findViewById(R.id.checkCreditButton);
				RelativeLayout progressBarHolder = (RelativeLayout) findViewById(R.id.progressBarHolder);
				RelativeLayout creditBalanceHolder = (RelativeLayout) findViewById(R.id.creditBalanceHolder);
				TextView creditBalanceText = (TextView) findViewById(R.id.creditBalanceText);
				if (checkCreditButton == null || progressBarHolder == null || creditBalanceText == null) {
					return;
				}
				
				checkCreditButton.setVisibility((bViewType == 1)? View.VISIBLE : View.INVISIBLE);
				progressBarHolder.setVisibility((bViewType == 2)? View.VISIBLE : View.INVISIBLE);
				creditBalanceHolder.setVisibility((bViewType == 3)? View.VISIBLE : View.INVISIBLE);

				String balanceN = (cpBalance.length() == 0)? "0" : cpBalance;
				creditBalanceText.setText(Html.fromHtml("balance: <strong>" + balanceN + "</strong> cP"));
			}
		});
	}
	
	/**
	 * Shows the spinner and asks the server by broadcast. The reply arrives as "balance", handled
	 * by updateCpBalance, or as a "failedObtainingAccountId" failure, handled by
	 * stopLoadingStartPosting.
	 */
	private void checkCpCreditsBalance() {
		checkingCpBalance = true;
		setCpCreditsBalanceView(2, "");

		Intent intent = new Intent("CpCreditsServerRequest");
		intent.putExtra("requestType", "getCreditBalance");
		intent.putExtra("parameters", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * When the account cannot be read, the notice shows "n/a", closes, and posting starts anyway.
	 */
	private void stopLoadingStartPosting() {
		checkingCpBalance = false;
		setCpCreditsBalanceView(3, "n/a");
		startPostingAfterClosingOverlay = true;
		animateFeeDisclaimer(ShowHide.HIDE);
	}

	/**
	 * Keeps an empty reply as "0", then refreshes the disclaimer balance, both purchase-side
	 * balance texts and the pay buttons.
	 */
	private void updateCpBalance(String balanceStr) {
		checkingCpBalance = false;
		accountCpBalance = (balanceStr.length() == 0)? "0" : balanceStr;
        setCpCreditsBalanceView(3, accountCpBalance);
        revealAccountBalanceCpPurchaseView();
	}

	/**
	 * Saves the preference through SettingsGlobals so that it lasts beyond this activity.
	 */
	private void recordDoNotShowAgainChecked() {
		Globals.doNotShowPostingConvenienceFeeWarning = true;
		SettingsGlobals.saveCpAccountInfo(this);
	}
	
	/**
	 * When the fee notice or the pay-fee overlay is showing, the purchase overlay opens only after
	 * that overlay has finished hiding, through a flag read at the end of the hide; otherwise it
	 * opens at once.
	 */
	private void purchaseCredits() {
		if (convenienceFeeDisclaimer.getVisibility() == View.VISIBLE) {
			showPurchasingAfterClosingDisclaimerOverlay = true;
			animateFeeDisclaimer(ShowHide.HIDE);
		} else
		if (postingPaymentOverlay.getVisibility() == View.VISIBLE) {
			showPurchasingAfterClosingPayFeeOverlay = true;
			animatePayFee(ShowHide.HIDE);
		} else {
			animatePurchaseCpCredits(ShowHide.SHOW);
		}
	}
	
	private void removeCpCreditsPurchaseOverlay() {
		animatePurchaseCpCredits(ShowHide.HIDE);
	}
	
	/**
	 * Uses the same fade and scale as the other overlays, with its own guard. A show fetches the
	 * balance only when none is known and none is pending, and otherwise fills it in at once. The
	 * end of a hide shows the thank-you alert after a new purchase; otherwise it finishes with
	 * returnErrorMessage, unless the activity started on the pay-fee page and that overlay is
	 * still open behind this one.
	 */
	private void animatePurchaseCpCredits(final ShowHide moveType) {
		if (animationCpPOngoing) return;
		animationCpPOngoing = true;
		
		if (moveType == ShowHide.SHOW) {
			if (accountCpBalance.length() == 0 && checkingCpBalance == false) {
				checkCpCreditsBalance();
			} else {
				revealAccountBalanceCpPurchaseView();
			}
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (moveType == ShowHide.SHOW) {
					cpCreditsPurchaseOverlay.setVisibility(View.VISIBLE);
					purchaseScrollView.setVisibility(View.INVISIBLE);
					// A show or hide always clears the purchase spinner and enables the buttons
					// again.
					setPurchaseProcessingStatus(false);
					// Cleared so that a leftover flag cannot show a thank-you for an earlier
					// purchase.
					displayThankYouAlert = false;
					
					AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
					alphaAnimation.setDuration(ANIMATION_TIME);
					alphaAnimation.setFillEnabled(true);
					alphaAnimation.setFillAfter(true);
					alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							purchaseScrollView.setVisibility(View.VISIBLE); // subsequent animation occurs very fast so defer until this animation ends.
							ScaleAnimation scaleAnim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							scaleAnim.setDuration(ANIMATION_TIME);
							scaleAnim.setFillEnabled(true);
							scaleAnim.setFillAfter(true);
							purchaseScrollView.startAnimation(scaleAnim);
							animationCpPOngoing = false;
						}
					});
					cpCreditsPurchaseOverlay.startAnimation(alphaAnimation);
				} else {
					cpCreditsPurchaseOverlay.setVisibility(View.VISIBLE);
					// Clears the progress state before the card shrinks, including after a
					// purchase error.
					setPurchaseProcessingStatus(false);
					
					ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					scaleAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							purchaseScrollView.setVisibility(View.INVISIBLE); // subsequent animation occurs very fast so defer until this animation ends.
							AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
							alphaAnimation.setDuration(ANIMATION_TIME);
							alphaAnimation.setFillEnabled(true);
							alphaAnimation.setFillAfter(true);
							alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {}
								@Override
								public void onAnimationRepeat(Animation animation) {}
								@Override
								public void onAnimationEnd(Animation animation) {
									cpCreditsPurchaseOverlay.setVisibility(View.GONE);
									purchaseScrollView.setVisibility(View.VISIBLE);
									cpCreditsPurchaseOverlay.setAlpha(1f);
									purchaseScrollView.clearAnimation();
									cpCreditsPurchaseOverlay.clearAnimation();
									animationCpPOngoing = false;
									if (displayThankYouAlert) {
										displayThankYouAlert = false;
										displayAlert(44, "", "Thank you for purchasing cP credits. Your current balance is " + accountCpBalance + " cP.", true, false);
									} else
									if (viewType == PType.DISCLAIMER || postingPaymentOverlay.getVisibility() != View.VISIBLE) {
										closeSelf(returnErrorMessage);
									}
								}
							});
							cpCreditsPurchaseOverlay.startAnimation(alphaAnimation);
						}
					});
					scaleAnim.setDuration(ANIMATION_TIME);
					scaleAnim.setFillEnabled(true);
					scaleAnim.setFillAfter(true);
					purchaseScrollView.startAnimation(scaleAnim);
				}
			}
		});
	}

	/**
	 * Replaces both balance spinners with accountCpBalance, for example "25 cP credits", and then
	 * sets the pay buttons to match.
	 */
	private void revealAccountBalanceCpPurchaseView() {
        TextView creditBalanceOutput = (TextView) findViewById(R.id.creditBalanceOutput);
        RelativeLayout progressBarHolderCp = (RelativeLayout) findViewById(R.id.progressBarHolderCp);
        progressBarHolderCp.setVisibility(View.INVISIBLE);
        creditBalanceOutput.setVisibility(View.VISIBLE);
        creditBalanceOutput.setText(Html.fromHtml("<strong>" + accountCpBalance + "</strong> cP credits"));

        TextView creditBalanceOutputX = (TextView) findViewById(R.id.creditBalanceOutputX);
        RelativeLayout progressBarHolderCpX = (RelativeLayout) findViewById(R.id.progressBarHolderCpX);
        progressBarHolderCpX.setVisibility(View.INVISIBLE);
        creditBalanceOutputX.setVisibility(View.VISIBLE);
        creditBalanceOutputX.setText(Html.fromHtml("<strong>" + accountCpBalance + "</strong> cP credits"));
		
        revealPayButtons();
	}

	/**
	 * Builds the SKU from the button number, so 2 becomes "cp_package_2"; numbers outside 1 to 3
	 * are ignored.
	 */
	private void purchaseCpButton(int package_type) {
		if (package_type < 1 || package_type > 3) return;
		
		purchaseProduct("cp_package_" + package_type); 
	}
	
    /**
     * While processing, the spinner shows and all three package buttons are disabled so that no
     * second purchase can start.
     */
    private void setPurchaseProcessingStatus(boolean isProcessing) {
    	RelativeLayout purchasingProgressBarHolderCp = (RelativeLayout) findViewById(R.id.purchasingProgressBarHolderCp);
    	purchasingProgressBarHolderCp.setVisibility(isProcessing? View.VISIBLE : View.INVISIBLE);
    	Button button1 = (Button) findViewById(R.id.cpPurchaseButton1);
    	Button button2 = (Button) findViewById(R.id.cpPurchaseButton2);
    	Button button3 = (Button) findViewById(R.id.cpPurchaseButton3);
    	button1.setEnabled(!isProcessing);
    	button2.setEnabled(!isProcessing);
    	button3.setEnabled(!isProcessing);
    }
    
	/**
	 * Every success updates the balance. Only a new purchase ("1") also hides the purchase
	 * overlay, with the thank-you alert queued for the end of that hide.
	 */
	private void purchaseCompleted(String updatedBalance, String newPurchase) {
		updateCpBalance(updatedBalance);
		if (newPurchase.equals("1")) {
			setPurchaseProcessingStatus(false);
			displayThankYouAlert = true;
			removeCpCreditsPurchaseOverlay();
		}
	}

	/**
	 * The tag "alert:<id>" is what onDialogDone parses back; if showing fails, the exception is
	 * swallowed and no alert appears.
	 */
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
		try {
			AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
			adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
		} catch (Exception e) {};			
	}

	/**
	 * Finishes with RESULT_OK and no extras, after the fee notice is accepted.
	 */
	private void startPosting() {
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_OK, returnIntent);		        		
		finish();
	}
	/**
	 * Finishes as cancelled; a non-empty message is put on the result intent as "errorMessage".
	 */
	private void closeSelf(String returnMessage) {
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_CANCELED, returnIntent);	
		if (returnMessage.length() != 0) {
			returnIntent.putExtra("errorMessage", returnMessage);
		}
		finish();
	}
	
	/////////////// pay fee for posting functions

	private void animatePayFee(final ShowHide moveType) {
		if (animationOngoing) return;
		animationOngoing = true;
		
		if (moveType == ShowHide.SHOW) {
			if (accountCpBalance.length() == 0 && checkingCpBalance == false) {
				checkCpCreditsBalance();
			} else {
				revealAccountBalanceCpPurchaseView();
			}
		}

		runOnUiThread(new Runnable() {
			@Override  
			public void run() {
				if (moveType == ShowHide.SHOW) {
					postingPaymentOverlay.setVisibility(View.VISIBLE);
					postingPaymentScrollView.setVisibility(View.INVISIBLE);
			        TextView creditsCount = (TextView) findViewById(R.id.creditsCountX);
			        // Shows the posting price in credits.
			        creditsCount.setText(Globals.postingPrice() + "  cP credits");

					AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
					alphaAnimation.setDuration(ANIMATION_TIME);
					alphaAnimation.setFillEnabled(true);
					alphaAnimation.setFillAfter(true);
					alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							postingPaymentScrollView.setVisibility(View.VISIBLE); // subsequent animation occurs very fast so defer until this animation ends.
							ScaleAnimation scaleAnim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							scaleAnim.setDuration(ANIMATION_TIME);
							scaleAnim.setFillEnabled(true);
							scaleAnim.setFillAfter(true);
							postingPaymentScrollView.startAnimation(scaleAnim);
							animationOngoing = false;
							if (checkingCpBalance)
		                        setCpCreditsBalanceView(2, "");
						}
					});
					postingPaymentOverlay.startAnimation(alphaAnimation);
				} else {
					postingPaymentOverlay.setVisibility(View.VISIBLE);
					ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					scaleAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							postingPaymentScrollView.setVisibility(View.INVISIBLE); // subsequent animation occurs very fast so defer until this animation ends.
							AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
							alphaAnimation.setDuration(ANIMATION_TIME);
							alphaAnimation.setFillEnabled(true);
							alphaAnimation.setFillAfter(true);
							alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {}
								@Override
								public void onAnimationRepeat(Animation animation) {}
								@Override
								public void onAnimationEnd(Animation animation) {
									postingPaymentOverlay.setVisibility(View.GONE);
									postingPaymentScrollView.setVisibility(View.VISIBLE);
									postingPaymentOverlay.setAlpha(1f);
									postingPaymentScrollView.clearAnimation();
									postingPaymentOverlay.clearAnimation();
									animationOngoing = false;
									
									if (showPurchasingAfterClosingPayFeeOverlay) {
										showPurchasingAfterClosingPayFeeOverlay = false;
						    			animatePurchaseCpCredits(ShowHide.SHOW);
									} else {
										closeSelf("");
									}
								}
							});
							postingPaymentOverlay.startAnimation(alphaAnimation);
						}
					});
					scaleAnim.setDuration(ANIMATION_TIME);
					scaleAnim.setFillEnabled(true);
					scaleAnim.setFillAfter(true);
					postingPaymentScrollView.startAnimation(scaleAnim);
				}
			}
		});
	}
	
	private void removePayFeeOverlay() {
		animatePayFee(ShowHide.HIDE);
	}
	
	/**
	 * The label that revealPayButtons set decides the action: "POST" pays and finishes, and "ADD
	 * CREDITS" opens the purchase overlay on top of this one.
	 */
	private void postAddCreditsButtonTap() {
		CharSequence buttonTitleSq = ((Button) findViewById(R.id.payAddCreditsButton)).getText();
		String buttonTitle = buttonTitleSq.toString();
		if (buttonTitle.toLowerCase().startsWith("post")) {
			continuePostingWithFee();
		} else {
			animatePurchaseCpCredits(ShowHide.SHOW);
		}
	}

	/**
	 * Reveals the pay and cancel buttons, hides the checking notice and labels the pay button by
	 * comparing the parsed balance with Globals.postingPrice(). For example, a balance of 25
	 * against a price of 10 gives POST, and 5 gives ADD CREDITS.
	 */
	private void revealPayButtons() {
		((Button) findViewById(R.id.payAddCreditsButton)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.cancelPaymentButton)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.checkingCpBalanceOverButtonsText)).setVisibility(View.INVISIBLE);
		int cpBalance = Globals.parseBoundedInteger(accountCpBalance, 0, 0, 1000000);
		if (cpBalance >= Globals.postingPrice()) {
			((Button) findViewById(R.id.payAddCreditsButton)).setText("POST");
		} else {
			((Button) findViewById(R.id.payAddCreditsButton)).setText("ADD CREDITS");
		}
	}

	/**
	 * Finishes with RESULT_OK, putting the last known balance under "accountBalance".
	 */
	private void continuePostingWithFee() {
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_OK, returnIntent);
		returnIntent.putExtra("accountBalance", accountCpBalance);
		finish();
	}
	
}
