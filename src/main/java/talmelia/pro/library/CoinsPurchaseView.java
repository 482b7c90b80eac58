/*
 * Runs an activity that sells coin packs through IabHelper in-app billing and spends coins to
 * top-post a posting. It talks to a coins server only through local broadcasts: it sends
 * "CoinsServerRequest" intents and handles the replies in one receiver. A purchase moves through
 * these steps: launch, validate the payload, pre-activate on the server, consume with billing,
 * then activate on the server, which returns the new balance. Three overlays (fee notice, coin
 * purchase, posting payment) fade and scale in and out. Flags set before a hide decide what runs
 * when the hide animation ends: reopen another overlay, show an alert, or finish with a result.
 * The startingPage extra read in onCreate picks the first overlay, and that choice also decides
 * whether closing the purchase overlay ends the activity.
 */
package talmelia.pro.library;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.CommonUtils;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;

import java.util.HashMap;

/**
 * Handles clicks from every button and overlay itself, and receives dialog-close callbacks through
 * OnDialogDoneListener, so all navigation between overlays goes through onClick, onKeyUp and
 * onDialogDone.
 */
public class CoinsPurchaseView extends FragmentActivity 
	implements View.OnClickListener, OnDialogDoneListener
{
	/**
	 * Created in onCreate, and disposed and set to null by finalize during onDestroy; the three
	 * listener fields below are handed to it.
	 */
	public IabHelper billingService = null;
	/**
	 * SKU of the purchase launched most recently. sendPreActivation compares against it to tell a
	 * purchase made in this flow from an older owned pack found by the inventory query.
	 */
	public String			pendingProductId = "";

	// flags		
	private boolean 		purchaseIdle = true;
	/**
	 * Set true once setup and the inventory query end, on failure as well as success;
	 * launchPurchaseFlow keeps re-posting itself until this is true.
	 */
	private boolean 		billingReady = false;
	/**
	 * Empty while billing is usable; otherwise one of the codes 101 to 104 set by setup or
	 * inventory failures, which launchPurchaseFlow puts into its error text.
	 */
	private String			billingErrorCode = "";
	
	/**
	 * Order ids of purchases launched in the current flow that reached pre-activation. Only the
	 * presence of a key is used, and launchPurchaseFlow clears the map on each launch.
	 */
	private HashMap<String, String> activatedPurchases = new HashMap<String, String>();
	/**
	 * Keeps each coin-pack purchase under its order id until the server's pre-activation reply
	 * names that id, so onPreActivationResponse can find and consume it.
	 */
	private HashMap<String, Purchase> purchasesByOrderId = new HashMap<String, Purchase>();
	RelativeLayout				mainLayout;

	/**
	 * Milliseconds for each fade or scale step; a full show or hide chains two steps, so it takes
	 * about 500 ms.
	 */
	private static int animationDuration = 250;
	RelativeLayout				coinsFeeDisclaimerOverlay;
	ScrollView					convenienceFeeScroll;
	CheckBox					doNotShowCheckBox;
	/**
	 * Guard shared by the fee overlay and the posting overlay: while either one animates, calls to
	 * animateFeeOverlay or animatePostingOverlay return at once and are dropped.
	 */
	boolean						overlayAnimating = false;

	RelativeLayout				creditsPurchaseOverlay;
	ScrollView					purchaseScroll;
	/**
	 * Guard for the purchase overlay only; a call blocked by it is retried through ToggleTask
	 * rather than dropped.
	 */
	boolean						purchaseOverlayAnimating = false;
	/**
	 * True from requestCoinsBalance until setBalances runs, so showing an overlay does not send a
	 * second balance request while one is pending.
	 */
	private boolean				balanceRequested = false;
	/**
	 * Coin balance text from the server; empty means no balance has arrived yet, which makes an
	 * overlay show request one.
	 */
	private String 				creditBalance = "";
	private String 				pendingBalance = "";
	/**
	 * Set when the purchase overlay must open after the fee overlay has finished hiding;
	 * reopenPurchaseAfterPayment plays the same role for the posting overlay.
	 */
	private boolean	 			reopenPurchaseAfterFee = false;
	private boolean	 			reopenPurchaseAfterPayment = false;
	/**
	 * Set by onPurchaseSuccess so that the end of the purchase overlay's hide shows the thank-you
	 * alert (id 44) instead of finishing.
	 */
	public boolean	 			purchaseCompleted = false;
	/**
	 * Set by the continue button so that the fee overlay's hide ends with RESULT_OK through
	 * finishActivity.
	 */
	boolean						finishAfterOverlay = false;
	/**
	 * Filled on connection failures and handed to finishWithResult once the purchase overlay has
	 * finished hiding.
	 */
	private String 				pendingErrorMessage = "";
	
	RelativeLayout				postingPaymentOverlay;
	ScrollView					postingPaymentScroll;
	/**
	 * Coins needed to top-post: the price extra if given, else 200. It is compared with the
	 * balance in updatePaymentButtons and sent in sendCoinsSpent.
	 */
	private int					postingPrice = 200;
	/**
	 * Stays -1 unless the i_posting extra is given; it is forwarded unchanged in the ForcedTopPost
	 * broadcast.
	 */
	private int					postingIndex = -1;
	/**
	 * postingId and postingCenterId stay empty unless passed in, and are sent as i= and c= by
	 * sendCoinsSpent.
	 */
	private String 				postingId = "";
	private String 				postingCenterId = "";
				
	/**
	 * Fixed in onCreate from the startingPage extra, purchase_coins or paid_topposting_message.
	 */
	private enum StartMode { PURCHASE_COINS, TOPPOSTING_MESSAGE }
	private enum OverlayAction { SHOW, HIDE }
	
	StartMode startMode;

	/**
	 * Dispatches local broadcasts by action and, for server replies, by the responseType extra;
	 * LocalBroadcastManager delivers them on the main thread, so the view work in these handlers
	 * runs there.
	 */
	private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action 		= intent.getAction();
            if (action.equals("CoinsServerResponse"))
            {            	
            	String responseType = intent.getStringExtra("responseType");
            	String responseMessage = intent.getStringExtra("responseMessage");
            	if (responseType.equals("failed"))
            	{
            		// Failures on the purchase path close the purchase overlay, which then
            		// finishes with pendingErrorMessage; a failure to record spent coins finishes
            		// at once.
            		if (responseMessage.equals("failedObtainingAccountIdForPurchasing") ||
            			responseMessage.equals("failedRecordingPurchase") ||
            			responseMessage.equals("failedActivatingPurchase"))
            		{
            			// purchases
            			pendingErrorMessage = "Connection error:::Please check your Internet connection and try again.";
            			hidePurchaseOverlay();
            		}
            		else if (responseMessage.equals("failedRecordingSpentCoins"))
            		{
            			// posting payments
            			finishWithResult("Connection error:::Please check your Internet connection and try again.");
            		}
            	}
            	else if (responseType.equals("balance"))
            	{
            		// The message has the form "cc:<coins>,pc:<pending>"; for example
            		// "cc:250,pc:30" gives coinsx "250" and coiny "30".
            		String[] parts = responseMessage.split(",");
            		String coinsx = parts[0].replace("cc:", "");
            		String coiny = parts[1].replace("pc:", "");
            		setBalances(coinsx, coiny);
            	}
            	else if (responseType.equals("purchasePreActivation"))
            	{            		
        			// The server has recorded the purchase; the reply carries the hex-encoded
        			// order id used to consume it.
        			onPreActivationResponse(responseMessage);
            	}
            	else if (responseType.equals("purchaseActivation"))
            	{
            		onPurchaseActivationResponse(responseMessage);
            	}
            	// The coins for a forced top-post were recorded; onTopPostingFinished ends the
            	// activity.
            	if (responseType.equals("topPostingFinished"))
            	{            		
            		onTopPostingFinished(responseMessage);
            	}
            }
            else if (action.equals("CpInAppResponse"))
            {
            	String responseType = intent.getStringExtra("responseType");
            	String responseTitle = intent.getStringExtra("responseTitle");
            	String responseMessage = intent.getStringExtra("responseMessage");
            	if (responseType.equals("error"))
            	{
            		// Alert id 3 makes onDialogDone close the purchase overlay when the alert is
            		// closed without being cancelled.
            		showAlertDialog(3, responseTitle, responseMessage, true, false);
            	}
            	else if (responseType.equals("success"))
            	{
         			// responseTitle carries the new coin total and responseMessage carries "1" or
         			// "0", as built by onPurchaseActivationResponse.
         			onPurchaseSuccess(responseTitle, responseMessage);
            	}
            }
            if (action.equals("PurchaseProcessingStatus"))
            {
        		// This action is sent by sendPreActivation for the purchase just launched; it
        		// shows the progress bar and disables the five pack buttons.
        		setPurchasingState(true);
            }
            if (action.equals("ForcedTopPostFinishedOk"))
            {
            	// The forced top-post requested by requestForcedTopPost went through, so the spent
            	// coins are now reported with a coinsSpent request.
            	sendCoinsSpent();
            }
        }
   };
   	/**
   	 * Waits 100 ms off the main thread, then onPostExecute calls animatePurchaseOverlay again on
   	 * the main thread; "1" means SHOW and anything else HIDE. If the overlay is still animating,
   	 * that call schedules another task, so retries repeat every 100 ms until the guard clears.
   	 */
   	private class ToggleTask extends AsyncTask<String, Void, String>
   	{
	    @Override
	    public String doInBackground(String... params) {
	    	try
	    	{
	    		Thread.sleep(100);
	    	}
	    	catch (Exception e) {}
	        return params[0];
	    }
   		
	    @Override
	    public void onPostExecute(String result) {
	    	animatePurchaseOverlay(("1".equals(result) ? OverlayAction.SHOW : OverlayAction.HIDE));
	    }
   	}
           
	/**
	 * Runs once after setup. Owned coin packs have not been consumed yet, so each one is sent
	 * through handleCoinPackPurchase again to be activated and consumed. One pack with a wrong
	 * payload stops the loop with code 104, which leaves the later packs unprocessed and makes
	 * every later launch report that error.
	 */
	IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
    	public void onQueryInventoryFinished(IabResult result, Inventory inventory)
    	{
    		if (result.isFailure())
    		{
    			billingErrorCode = "103";
    			billingReady = true;
    			return;
    		}
    		for (String sku : inventory.getAllOwnedSkus("inapp"))
    		{
        		Purchase purchase = inventory.getPurchase(sku);
        		if (sku.startsWith("coin_pack"))
        		{
        			if (!isValidPurchase(purchase))
        			{
            			billingErrorCode = "104";
            			billingReady = true;
            			return;
        			}
        			handleCoinPackPurchase(purchase);
        		}
    		}
    		billingReady = true;
    	}
    };  
    
    /**
     * Receives the result of the flow started in launchPurchaseFlow. Errors go through
     * broadcastInAppResponse, which sends them only while a purchase is in progress.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
       	public void onIabPurchaseFinished(IabResult result, Purchase purchase)
    	{
    		if (result.isFailure())
    		{
    	    	broadcastInAppResponse("error", "In-App Purchase Error", "Error 106. In-app purchase failed.");
    			return;
    		}
    		
    		if (!isValidPurchase(purchase))
    		{
    	    	broadcastInAppResponse("error", "In-App Purchase Error", "Error 107. In-app billing is not available.");
    		}
    		else
    		{
    			handleCoinPackPurchase(purchase);
    		}
    	}        	
    };
    
    /**
     * Called after onPreActivationResponse consumes a purchase. The activation request is sent
     * only once consumption succeeds; on failure the pack stays owned, so the inventory query at
     * the next start handles it again.
     */
    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
    	public void onConsumeFinished(Purchase purchase, IabResult r)
    	{
    		if (r.isSuccess())
    		{
    			String orderId = purchase.getOrderId();
    			sendActivation(orderId);
    		}
    		else
    		{
    			finishWithResult("Purchase failed:::Please check your Internet connection. After that, go to your Wallet and tap on the Coin Packs button to restore your purchase automatically.");
    		}
    	}
    };
   
    /**
     * Fills the balance views of both the purchase overlay and the posting overlay (the X-suffixed
     * ones) and hides their progress bars, then updates the payment buttons from the new balance.
     */
    private void showCreditBalances()
    {
    	TextView cpBalance = (TextView)findViewById(R.id.creditBalanceOutput);
		RelativeLayout barHolder = (RelativeLayout)findViewById(R.id.progressBarHolderCp);
		barHolder.setVisibility(View.INVISIBLE);
		cpBalance.setVisibility(View.VISIBLE);
    	cpBalance.setText(Globals.fromHtml("<strong>" + creditBalance + "</strong> cPro Coins"));	
    	
    	TextView cpBalanceX = (TextView)findViewById(R.id.creditBalanceOutputX);
    	TextView cpPendingBalanceX = (TextView)findViewById(R.id.pendingBalanceOutputX);
    	TextView cpPendingText = (TextView)findViewById(R.id.pendingBalanceTitleX);
		barHolder = (RelativeLayout)findViewById(R.id.progressBarHolderCpX);
		barHolder.setVisibility(View.INVISIBLE);
		cpBalanceX.setVisibility(View.VISIBLE);
		cpPendingBalanceX.setVisibility(View.VISIBLE);
		cpPendingText.setVisibility(View.VISIBLE);
    	cpBalanceX.setText(Globals.fromHtml("<strong>" + creditBalance + "</strong> cPro Coins"));	    	
    	cpPendingBalanceX.setText(Globals.fromHtml("<strong>" + pendingBalance + "</strong> cPro Coins"));	    	
    	
    	updatePaymentButtons();
    }
    
    /**
     * Chooses the posting overlay's main button from the balance. onPayAddCreditsClicked reads the
     * label back, lowercases it and tests for "top-post", so the two labels set here must stay in
     * step with that check.
     */
    private void updatePaymentButtons()
    {
    	// show buttons
    	((Button)findViewById(R.id.payAddCreditsButton)).setVisibility(View.VISIBLE);
    	((Button)findViewById(R.id.cancelPaymentButton)).setVisibility(View.VISIBLE);
    	TextView error = (TextView)findViewById(R.id.checkingCpBalanceOverButtonsText);
    	error.setVisibility(View.INVISIBLE);
    	Button freeCoins = (Button)findViewById(R.id.freeCoinsButton);
    	
    	// make sure no progress bar is visible
    	RelativeLayout progressTopPosting = (RelativeLayout)findViewById(R.id.progressTopPostingHolder);
    	progressTopPosting.setVisibility(View.INVISIBLE);

    	// check for enough cPro Coins
    	int cpBalance = Globals.parseBoundedInteger(creditBalance, 0, 0, 1000000);
    	// Example: with a balance of "150" and the default price of 200, the button reads COIN
    	// PACKS and the free coins button is shown; a balance of "250" gives TOP-POST.
    	if (cpBalance >= postingPrice)
    	{
        	((Button)findViewById(R.id.payAddCreditsButton)).setText("TOP-POST");
        	
        	// this should hide the free coins button AND make its space disappear
        	freeCoins.setVisibility(View.INVISIBLE);
        	freeCoins.getLayoutParams().width = 0;
        	freeCoins.getLayoutParams().height = 0;
    	}
    	else
    	{
        	((Button)findViewById(R.id.payAddCreditsButton)).setText("COIN PACKS");
    		
        	// this should make the free coins button reappear in the same space
        	freeCoins.setVisibility(View.VISIBLE);
        	freeCoins.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        	freeCoins.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    	}    	
    }
    /**
     * Finishes with RESULT_OK and no extras; only the continue path of the fee overlay reaches it.
     */
    private void finishActivity()
    {    	
		Intent percentageIntent = new Intent();
    	setResult(RESULT_OK, percentageIntent);
        finish();
    }
    
    /**
     * Shows exactly one of three views: state 1 the check button, state 2 the progress bar
     * (checking), state 3 the balance. An empty balance is shown as 0. The work is posted to the
     * UI thread, so it may be called from any thread.
     */
    @SuppressLint("NewApi")
    private void updateCreditState(final int state, final String cp)
    {
    	runOnUiThread(new Runnable() {
    		public void run() {
    	    	// only update if the checking balance views are there
    	    	Button checkCredittButton = (Button)CoinsPurchaseView.this.findViewById(R.id.checkCreditButton);
    	    	RelativeLayout progressBarHolder = (RelativeLayout)CoinsPurchaseView.this.findViewById(R.id.progressBarHolder);    	    	
    	    	RelativeLayout creditBalanceHolder = (RelativeLayout)CoinsPurchaseView.this.findViewById(R.id.creditBalanceHolder);    	    	
    	    	TextView creditBalanceText = (TextView)CoinsPurchaseView.this.findViewById(R.id.creditBalanceText);
    	    	if ((checkCredittButton == null) || (progressBarHolder == null) ||
    	    		(creditBalanceText == null))
    	    		return;
    	    	checkCredittButton.setVisibility((state == 1) ? View.VISIBLE : View.INVISIBLE);
    	    	progressBarHolder.setVisibility((state == 2) ? View.VISIBLE : View.INVISIBLE);
    	    	creditBalanceHolder.setVisibility((state == 3) ? View.VISIBLE : View.INVISIBLE);
    	    	creditBalanceText.setText(Globals.fromHtml("balance: <strong>" + (cp.length() == 0 ? "0" : cp) + "</strong> cPro Coins"));    		
    		}
        });
    }

	/**
	 * Asks the server to record a purchase before it is consumed. The reply is a
	 * purchasePreActivation message carrying the order id.
	 */
	private void sendPreActivation(int cpCoins, String productId, String orderId, 
			long purchaseTime, String payload)
	{			
		boolean pendingProduct = productId.equals(pendingProductId);
		// Purchase time is in milliseconds and is sent in whole seconds, so 12345678 becomes
		// t=12345. The purchase token travels as x= and the SKU as p=.
		long purchaseTimeInSeconds = purchaseTime / 1000;
		String params = "n=" + cpCoins + Globals.cPseparator + "o=" + orderId + 
				Globals.cPseparator + "t=" + purchaseTimeInSeconds + Globals.cPseparator + "x=" + payload +
				Globals.cPseparator + "p=" + productId;
		Intent i = new Intent("CoinsServerRequest");
		i.putExtra("requestType", "coinsPurchasePreActivation");
		i.putExtra("parameters", params);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);				        	
        
        // Only an order for the SKU just launched, while a launch is active, gets marked. Orders
        // found by the inventory query at startup are never marked, so their activation reply
        // reports "0" and the overlay stays open.
        if (pendingProduct && !purchaseIdle)
        {
        	// notify the user this purchase is being processed;
        	// don't do it on the final posted alert because there could be another purchase
        	// in progress
        	Intent j = new Intent("PurchaseProcessingStatus");
			LocalBroadcastManager.getInstance(this).sendBroadcast(j);
			activatedPurchases.put(orderId, "1");
        }
	}
		
	/**
	 * cancelable and showNoMore are passed to AlertDialogFragment unchanged; the ids used here are
	 * 3 for purchase errors and 44 for the thank-you alert.
	 */
	private void showAlertDialog(int id, String title, String message, boolean cancelable,
			boolean showNoMore)
	{
		try
		{
			// The tag is parsed back by onDialogDone. A failure to show the dialog is ignored,
			// and no close callback follows it.
			AlertDialogFragment.newInstance(title, message, cancelable, showNoMore)
				.show(getFragmentManager().beginTransaction(), "" + "alert:" + id);
		}
		catch(Exception e)
		{
		}
	}
		
	/**
	 * Shows or hides the fee overlay in two steps: the background fades and the scroll scales
	 * about its center, in reverse order when hiding. A call made while the shared guard is set is
	 * ignored.
	 */
	private void animateFeeOverlay(final OverlayAction option)
	{
    	if (overlayAnimating)
    		return;
    	overlayAnimating = true;
		
		runOnUiThread(new Runnable() {
	        public void run() {
	        	if (option == OverlayAction.SHOW)
	        	{
					coinsFeeDisclaimerOverlay.setVisibility(View.VISIBLE);
					convenienceFeeScroll.setVisibility(View.INVISIBLE);
					TextView amount = (TextView)findViewById(R.id.creditsCount);
					amount.setText(Globals.fromHtml("<strong>" + postingPrice + "</strong> cPro Coins"));
					doNotShowCheckBox.setChecked(false);
					
			        AlphaAnimation overlayAnimation = new AlphaAnimation(0, 1);
			        overlayAnimation.setDuration(animationDuration);
			        overlayAnimation.setFillEnabled(true);
			        overlayAnimation.setFillAfter(true);
			        overlayAnimation.setAnimationListener(new Animation.AnimationListener()
			        {
						public void onAnimationEnd(Animation arg0) 
						{					        	
					        // now, animate the convenience fee scroll in
					        convenienceFeeScroll.setVisibility(View.VISIBLE);
					        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
					                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					        scaleAnimation.setDuration(animationDuration);
					        scaleAnimation.setFillEnabled(true);
					        scaleAnimation.setFillAfter(true);				        
					        convenienceFeeScroll.startAnimation(scaleAnimation);
					        overlayAnimating = false;
					        // If a balance request is still pending, the checking state is shown
					        // again once the overlay is on screen.
					        if (balanceRequested)
					        	updateCreditState(2, "");
						}				
						public void onAnimationRepeat(Animation arg0) {}				
						public void onAnimationStart(Animation arg0) {}
			        });		        
			        coinsFeeDisclaimerOverlay.startAnimation(overlayAnimation);		        
	        	}
	        	else
	        	{
			        coinsFeeDisclaimerOverlay.setVisibility(View.VISIBLE);
			        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0,
			                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			        scaleAnimation.setAnimationListener(new Animation.AnimationListener()
			        {
						public void onAnimationEnd(Animation arg0) 
						{					        	
							convenienceFeeScroll.setVisibility(View.INVISIBLE);
					        AlphaAnimation overlayAnimation = new AlphaAnimation(1, 0);
					        overlayAnimation.setDuration(animationDuration);
					        overlayAnimation.setFillEnabled(true);
					        overlayAnimation.setFillAfter(true);					        
					        overlayAnimation.setAnimationListener(new Animation.AnimationListener()
					        {
					        	public void onAnimationStart(Animation arg0){}
								public void onAnimationRepeat(Animation arg0){}
								public void onAnimationEnd(Animation arg0){
									coinsFeeDisclaimerOverlay.setVisibility(View.GONE);
									convenienceFeeScroll.setVisibility(View.VISIBLE);
									coinsFeeDisclaimerOverlay.setAlpha(1.0f);
									convenienceFeeScroll.clearAnimation();
									coinsFeeDisclaimerOverlay.clearAnimation();
									overlayAnimating = false;
									// After the hide, the continue button leads to RESULT_OK, a
									// purchase-button tap reopens the purchase overlay, and
									// anything else finishes as cancelled.
									if (finishAfterOverlay)
									{
										finishAfterOverlay = false;
										finishActivity();
									}
									else if (reopenPurchaseAfterFee)
									{
										reopenPurchaseAfterFee = false;
										animatePurchaseOverlay(OverlayAction.SHOW);
									}
									else	
										finishWithResult("");
								}
							});
				        	coinsFeeDisclaimerOverlay.startAnimation(overlayAnimation);
						}				
						public void onAnimationRepeat(Animation arg0) {}				
						public void onAnimationStart(Animation arg0) {}
			        });
					scaleAnimation.setDuration(animationDuration);
					scaleAnimation.setFillEnabled(true);
					scaleAnimation.setFillAfter(true);
					convenienceFeeScroll.startAnimation(scaleAnimation);			        
	        	}
	        }	// run
		});		
	}	
	
	/**
	 * Tapping the dimmed background of an overlay acts like that overlay's cancel button.
	 */
	@Override
	public void onClick(View view) 
	{
		if (view.getId() == R.id.cProCoinsPurchaseViewMain) 
		{
			finishWithResult("");
		}		
		else if ((view.getId() == R.id.cancelPostingButton) ||
				 (view.getId() == R.id.coinsFeeDisclaimer))
		{
			animateFeeOverlay(OverlayAction.HIDE);
		}
		else if (view.getId() == R.id.continuePostingButton)
		{
			// The flag is set before the hide starts because it is read only when the hide
			// animation ends.
			finishAfterOverlay = true;
			if (doNotShowCheckBox.isChecked())
				onDisclaimerAccepted();
			animateFeeOverlay(OverlayAction.HIDE);			
		}
		else if (view.getId() == R.id.checkCreditButton)
		{
			requestCoinsBalance();
		}
		else if (view.getId() == R.id.purchaseCreditButton)
		{
        	onPurchaseCreditClicked();
		}
		else if ((view.getId() == R.id.cancelPurchaseOverlayButton) ||
				 (view.getId() == R.id.cpCreditsPurchaseOverlay))
		{
			hidePurchaseOverlay();
		}
		else if (view.getId() == R.id.coinPurchaseButton1)
		{
			purchaseCoinPack(1);
		}
		else if (view.getId() == R.id.coinPurchaseButton2)
		{
			purchaseCoinPack(2);
		}
		else if (view.getId() == R.id.coinPurchaseButton3)
		{
			purchaseCoinPack(3);
		}
		else if (view.getId() == R.id.coinPurchaseButton4)
		{
			purchaseCoinPack(4);
		}
		else if (view.getId() == R.id.coinPurchaseButton5)
		{
			purchaseCoinPack(5);
		}
		else if ((view.getId() == R.id.cancelPaymentButton) ||
				(view.getId() == R.id.postingPaymentOverlay))
		{
			hidePostingOverlay();
		}		
		else if (view.getId() == R.id.payAddCreditsButton)
		{
        	onPayAddCreditsClicked();
		}
		else if (view.getId() == R.id.freeCoinsButton)
		{
        	openWallet();
		}		
	}

	/**
	 * Reads the posting extras, starts billing setup without waiting for it, wires all click
	 * targets to onClick, registers the broadcast receiver, and then shows the overlay chosen by
	 * startingPage.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.coinspurchase_view);
	        
	        Bundle extras = getIntent().getExtras();
	        String startingPage = "";
	        if (extras != null)
	        {
	        	if (extras.getString("startingPage") != null)
	        		startingPage = extras.getString("startingPage");
	        	if (extras.containsKey("price"))
	        		postingPrice = extras.getInt("price");
	        	if (extras.containsKey("i_posting"))
	        		postingIndex = extras.getInt("i_posting");	        
	        	if (extras.getString("posting_id") != null)
	        		postingId = extras.getString("posting_id");
	        	if (extras.getString("posting_center_id") != null)
	        		postingCenterId = extras.getString("posting_center_id");
	        }
	        
			// the stored key may still be encoded
			if (CommonUtils.billingPublicKey.startsWith("XFh"))
			{
				// The decoded key is written back to the shared static field, so later instances
				// of this activity no longer see the prefix and skip this step.
				CommonUtils.billingPublicKey = CommonUtils.decodeKey(CommonUtils.billingPublicKey, false);
			}

			// Debug logging is switched off before setup starts.
			billingService = new IabHelper(this, CommonUtils.billingPublicKey);			
			billingService.enableDebugLogging(false);		
			
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			billingService.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
			   public void onIabSetupFinished(IabResult result)
			   {
			      // On failure billingReady is still set, so any pending launchPurchaseFlow poll
			      // stops, but the activity finishes at once.
			      if (!result.isSuccess()) 
			      {
			         billingErrorCode = "101";
			         billingReady = true;
			         finishWithResult("In-App Setup Failed:::Unable to setup In-App purchasing...");
			         return;
			      }
				  try 
			      {
					  billingService.queryInventoryAsync(queryInventoryListener);
				  } 
			      catch (Exception e) 
			      {
					  billingErrorCode = "102";
				      billingReady = true;
				  }
			   }
			});			

			mainLayout = (RelativeLayout)findViewById(R.id.cProCoinsPurchaseViewMain);			
			mainLayout.setOnClickListener(this);
			coinsFeeDisclaimerOverlay = (RelativeLayout)findViewById(R.id.coinsFeeDisclaimer);
			convenienceFeeScroll = (ScrollView)findViewById(R.id.convenienceFeeScrollView);
			doNotShowCheckBox = (CheckBox)findViewById(R.id.donotshow_checkbox);
			coinsFeeDisclaimerOverlay.setOnClickListener(this);
			((Button)findViewById(R.id.checkCreditButton)).setOnClickListener(this);
			((Button)findViewById(R.id.cancelPostingButton)).setOnClickListener(this);
			((Button)findViewById(R.id.continuePostingButton)).setOnClickListener(this);			
			((Button)findViewById(R.id.purchaseCreditButton)).setOnClickListener(this);
			creditsPurchaseOverlay = (RelativeLayout)findViewById(R.id.cpCreditsPurchaseOverlay);
			purchaseScroll = (ScrollView)findViewById(R.id.purchaseScrollView);
			creditsPurchaseOverlay.setOnClickListener(this);
			((Button)findViewById(R.id.cancelPurchaseOverlayButton)).setOnClickListener(this);
			((Button)findViewById(R.id.coinPurchaseButton1)).setOnClickListener(this);
			((Button)findViewById(R.id.coinPurchaseButton2)).setOnClickListener(this);
			((Button)findViewById(R.id.coinPurchaseButton3)).setOnClickListener(this);
			((Button)findViewById(R.id.coinPurchaseButton4)).setOnClickListener(this);
			((Button)findViewById(R.id.coinPurchaseButton5)).setOnClickListener(this);
			((TextView)findViewById(R.id.termsText)).setMovementMethod(LinkMovementMethod.getInstance());			
			
			postingPaymentOverlay = (RelativeLayout)findViewById(R.id.postingPaymentOverlay);
			postingPaymentOverlay.setOnClickListener(this);
			postingPaymentScroll = (ScrollView)findViewById(R.id.postingPaymentScrollView);
			((Button)findViewById(R.id.payAddCreditsButton)).setOnClickListener(this);
			((Button)findViewById(R.id.cancelPaymentButton)).setOnClickListener(this);
			((Button)findViewById(R.id.freeCoinsButton)).setOnClickListener(this);
			((TextView)findViewById(R.id.termsTextX)).setMovementMethod(LinkMovementMethod.getInstance());

			// Registered before any overlay is shown so that replies to requests sent while
			// showing, such as the balance request, are not missed; onDestroy unregisters it.
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("CoinsServerResponse");
			iFilter.addAction("CpInAppResponse");
			iFilter.addAction("PurchaseProcessingStatus");
			iFilter.addAction("ForcedTopPostFinishedOk");
	        LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver, iFilter);
	        
			// Any other value, including a missing extra, finishes right away as cancelled.
			if (startingPage.equals("purchase_coins")) 
			{
				startMode = StartMode.PURCHASE_COINS;
				animatePurchaseOverlay(OverlayAction.SHOW);
			}
       
			else if (startingPage.equals("paid_topposting_message")) 
			{
				startMode = StartMode.TOPPOSTING_MESSAGE;
				animatePostingOverlay(OverlayAction.SHOW);
			}
			else
			{
				// no proper startup parameters
				finishWithResult("");
			}			
	}
	
	/**
	 * Disposes the billing helper and nulls the field; because of the null check, a second call,
	 * such as one from the garbage collector after onDestroy, does nothing.
	 */
	@Override
	public void finalize()
	{    
		if (billingService != null)
		{
			try 
			{
				billingService.dispose();
			} 
		    catch (Exception e){}
		}
	    billingService = null;		
	}
	
	@Override
	public void onDestroy()
	{
		// Billing is released before the receiver is removed and before the superclass cleanup.
		finalize();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{        
	    // The billing helper gets first chance at the result of the purchase screen started with
	    // request code 9020; other results go to the superclass.
	    if (!billingService.handleActivityResult(requestCode, resultCode, data)) 
	    {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}

	/**
	 * Stores the "do not show again" choice in Globals and persists it with the account info.
	 */
	private void onDisclaimerAccepted()
	{
		Globals.doNotShowPostingConvenienceFeeWarning = true;
		SettingsGlobals.saveCpAccountInfo(this);   
	}
	
    /**
     * Same two-step animation as the fee overlay, but with its own guard and retry. Showing also
     * triggers the balance: it sends a request if no balance is known and none is pending,
     * otherwise it redraws the known balance.
     */
    private void animatePurchaseOverlay(final OverlayAction option)
    {
    	if (purchaseOverlayAnimating)
    	{
    		// an animation is still running; try again shortly
    		ToggleTask toggleTask = new ToggleTask();    
            toggleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (option == OverlayAction.SHOW) ? "1" : "0");
    		return;
    	}
    	purchaseOverlayAnimating = true;
    	
    	if (option == OverlayAction.SHOW)
    	{
    		// if the balances still aren't there, make sure we've requested them.
    		if ((creditBalance.length() == 0) && !balanceRequested)
    			requestCoinsBalance();
    		else
    			showCreditBalances();
    	}
    	
		runOnUiThread(new Runnable() {
	        public void run() {
	        	if (option == OverlayAction.SHOW)
	        	{
					creditsPurchaseOverlay.setVisibility(View.VISIBLE);
					purchaseScroll.setVisibility(View.INVISIBLE);
					// Each show re-enables the pack buttons and clears purchaseCompleted left over
					// from an earlier purchase.
					setPurchasingState(false);
					purchaseCompleted = false;
					
			        AlphaAnimation overlayAnimation = new AlphaAnimation(0, 1);
			        overlayAnimation.setDuration(animationDuration);
			        overlayAnimation.setFillEnabled(true);
			        overlayAnimation.setFillAfter(true);
			        overlayAnimation.setAnimationListener(new Animation.AnimationListener()
			        {
						public void onAnimationEnd(Animation arg0) 
						{					        	
					        // now, animate the purchase scroll in
					        purchaseScroll.setVisibility(View.VISIBLE);
					        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
					                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					        scaleAnimation.setDuration(animationDuration);
					        scaleAnimation.setFillEnabled(true);
					        scaleAnimation.setFillAfter(true);				        
					        purchaseScroll.startAnimation(scaleAnimation);
					        purchaseOverlayAnimating = false;
						}				
						public void onAnimationRepeat(Animation arg0) {}				
						public void onAnimationStart(Animation arg0) {}
			        });		        
			        creditsPurchaseOverlay.startAnimation(overlayAnimation);		        
	        	}
	        	else
	        	{
			        creditsPurchaseOverlay.setVisibility(View.VISIBLE);
					setPurchasingState(false);
			        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0,
			                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			        scaleAnimation.setAnimationListener(new Animation.AnimationListener()
			        {
						public void onAnimationEnd(Animation arg0) 
						{					        	
							purchaseScroll.setVisibility(View.INVISIBLE);
					        AlphaAnimation overlayAnimation = new AlphaAnimation(1, 0);
					        overlayAnimation.setDuration(animationDuration);
					        overlayAnimation.setFillEnabled(true);
					        overlayAnimation.setFillAfter(true);					        
					        overlayAnimation.setAnimationListener(new Animation.AnimationListener()
					        {
					        	public void onAnimationStart(Animation arg0){}
								public void onAnimationRepeat(Animation arg0){}
								public void onAnimationEnd(Animation arg0){
									creditsPurchaseOverlay.setVisibility(View.GONE);
									purchaseScroll.setVisibility(View.VISIBLE);									
									creditsPurchaseOverlay.setAlpha(1.0f);
									purchaseScroll.clearAnimation();
									creditsPurchaseOverlay.clearAnimation();
									purchaseOverlayAnimating = false;
									
									// After a completed purchase the activity is not finished
									// here; it finishes when alert 44 is closed.
									if (purchaseCompleted)
									{
										purchaseCompleted = false;
										showAlertDialog(44, "",
												"Thank you for purchasing cPro Coins. Your " +
												"current balance is " + creditBalance + " coins.", 
												true, false);
										return;
									}
									// don't finish after the purchase view is closed if it was called
									// from posting payments, because then the posting payment view
									// will still be there.
									if ((startMode == StartMode.PURCHASE_COINS) ||
										(postingPaymentOverlay.getVisibility() != View.VISIBLE))
											finishWithResult(pendingErrorMessage);
								}
							});
				        	creditsPurchaseOverlay.startAnimation(overlayAnimation);
						}				
						public void onAnimationRepeat(Animation arg0) {}				
						public void onAnimationStart(Animation arg0) {}
			        });
					scaleAnimation.setDuration(animationDuration);
					scaleAnimation.setFillEnabled(true);
					scaleAnimation.setFillAfter(true);
					purchaseScroll.startAnimation(scaleAnimation);	        			        
	        	}
	        }	// run
		});		
    }
    
	/**
	 * Asks the server to activate a consumed purchase; the reply is a purchaseActivation message
	 * of the form "<coins>:<hex order id>".
	 */
	private void sendActivation(String orderId)
	{			
		String parameters = "o=" + orderId; 
		Intent i = new Intent("CoinsServerRequest");
		i.putExtra("requestType", "coinsPurchaseActivation");
		i.putExtra("parameters", parameters);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);		
	}
	
    /**
     * A message starting with "coin_balance:" gives RESULT_OK, anything else RESULT_CANCELED. For
     * example "coin_balance:480" is OK, "" is cancelled with no errorMessage extra, and
     * "Connection error:::…" is cancelled with that text as errorMessage.
     */
    private void finishWithResult(String pendingMessage)
    {
		Intent percentageIntent = new Intent();
		int result = pendingMessage.startsWith("coin_balance:") ? 
				RESULT_OK : RESULT_CANCELED;
    	setResult(result, percentageIntent);
    	if (pendingMessage.length() != 0)
    		percentageIntent.putExtra("errorMessage", pendingMessage);
        finish();    	
    }
    
	/**
	 * Error responses are sent only while a purchase is in progress, and sending one marks the
	 * purchase as idle again, so a later error with no launch behind it is dropped. Success
	 * responses are always sent.
	 */
	private void broadcastInAppResponse(String responseType, String responseTitle,
			String responseMessage)
	{
		if (responseType.equals("error"))
		{
			if (purchaseIdle)
				return;
			else
				purchaseIdle = true;
		}
		Intent i = new Intent("CpInAppResponse");
		i.putExtra("responseType", responseType);
		i.putExtra("responseTitle", responseTitle);
		i.putExtra("responseMessage", responseMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);    	               				
	}

    /**
     * Expects at least three colon-separated fields and takes the balance from the second; for
     * "x:480:ok" creditBalance becomes "480". Shorter messages are ignored and the activity stays
     * open.
     */
    private void onTopPostingFinished(String responseMessage)
    {    	
		String parts[] = responseMessage.split(":");    	
    	if (parts.length >= 3)
    	{
    		creditBalance = parts[1];
			String status = parts[2];
			Intent percentageIntent = new Intent();
			int result = RESULT_OK;
	    	setResult(result, percentageIntent);	    	
    		percentageIntent.putExtra("topPostingOk", "1");
    		finish();
    	}
    }
    
    /**
     * Converts the hex reply back to the order id and consumes the matching stored purchase; an
     * unknown id, or an exception from consumeAsync, leaves the purchase unconsumed.
     */
    public void onPreActivationResponse(String response)
    {
    	response = Globals.hexToString(response);
		Purchase purchase = purchasesByOrderId.get(response);
		if (purchase != null)
		{
			try
			{
				billingService.consumeAsync(purchase, consumeFinishedListener);
			}
			catch (Exception e)
			{
			}
		}
    }
    
    /**
     * For "1850:<hex>" the balance becomes "1850", and the message is "1" only if that order was
     * marked by sendPreActivation during the current launch. Replies without exactly two fields
     * are ignored.
     */
    public void onPurchaseActivationResponse(String response)
    {        	   
		String[] parts = response.split(":");
		if (parts.length != 2)
			return;
		String coins = parts[0];
		String orderId = Globals.hexToString(parts[1]);
		String pendingOrEmpty = "0";
		if (activatedPurchases.get(orderId) != null)
			pendingOrEmpty = "1";
				
		creditBalance = coins;
		broadcastInAppResponse("success", coins, pendingOrEmpty);
    }
	
    /**
     * Marks the request as pending and shows the checking state; the reply arrives as responseType
     * "balance" and is handled by setBalances.
     */
    private void requestCoinsBalance()
    {
    	balanceRequested = true;
    	updateCreditState(2, "");	// checking state
		Intent i = new Intent("CoinsServerRequest");
		i.putExtra("requestType", "getCoinsBalance");
		i.putExtra("parameters", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);    	           	
    }
    
    /**
     * Hides the buttons and shows the top-posting progress until ForcedTopPostFinishedOk leads to
     * sendCoinsSpent.
     */
    private void requestForcedTopPost()
    {
    	hidePaymentButtons();
    	RelativeLayout progressTopPosting = (RelativeLayout)findViewById(R.id.progressTopPostingHolder);
    	progressTopPosting.setVisibility(View.VISIBLE);
    	Intent i = new Intent("ForcedTopPost");
    	i.putExtra("i_posting", postingIndex);
    	LocalBroadcastManager.getInstance(this).sendBroadcast(i);    	           	    	    	        
    }
    
    /**
     * The server's topPostingFinished reply, or a failedRecordingSpentCoins failure, ends the
     * activity.
     */
    private void sendCoinsSpent()
    {
		Intent i = new Intent("CoinsServerRequest");
		i.putExtra("requestType", "coinsSpent");
		// Price, posting id and center id are joined with Globals.cPseparator, the same way
		// as in sendPreActivation.
		i.putExtra("parameters", "p=" + postingPrice + Globals.cPseparator + "i=" + postingId +
				Globals.cPseparator + "c=" + postingCenterId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);    	
    }
    
    /**
     * Only broadcasts the request; this activity stays open.
     */
    private void openWallet()
    {
    	Intent intent = new Intent("OpenWalletView");
    	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);		    	
    }
    
    boolean isValidPurchase(Purchase purchase)
    {
    	// The payload sent at launch is always Globals.cpAccountId, so a purchase
    	// carrying any other payload is rejected.
    	if (!purchase.getDeveloperPayload().equals(Globals.cpAccountId))
    		return false;
    	return true;
    }
    
	/*
	 *  ==========================================================
	 *  PURCHASING 
	 *  ==========================================================
	 */	
	public void launchPurchaseFlow(final String productId)
	{    	
		// Cleared first so that only orders from this launch can produce the "1" that closes the
		// overlay.
		activatedPurchases.clear();
    	
		// Each retry clears the map again and checks once more; the loop ends because every setup
		// and inventory outcome sets billingReady.
		if (!billingReady)
		{
			// Someone pressed a button and the billing module isn't
			// setup yet. Check in a little bit.
			Handler mainHandler = new Handler();
			Runnable pendingPurchase = new Runnable() {
			    public void run() 
			    {
					launchPurchaseFlow(productId);
			    }
			};
			mainHandler.postDelayed(pendingPurchase, 100);
			return;
		}
		purchaseIdle = false;
		// A setup or inventory failure turns any launch into an error alert, for example "Error
		// 103. …" after a failed inventory query.
		if (billingErrorCode.length() > 0)
		{
	    	broadcastInAppResponse("error", "In-App Purchase Error", 
	    			"Error " + billingErrorCode + ". In-app billing is not configured on this device.");
	    	return;			
		}
		purchaseIdle = false;
	    pendingProductId = productId;		

	    // The account id is sent as the developer payload; isValidPurchase later requires the same
	    // value back.
	    String callbackPayload = Globals.cpAccountId;	    
	    try 
	    {
	    	// The 9020 request code is what onActivityResult passes to handleActivityResult.
	    	billingService.launchPurchaseFlow(this, pendingProductId, 9020, purchaseFinishedListener, callbackPayload);
	    } 
	    catch (Exception e) 
	    {
	    	broadcastInAppResponse("error", "In-App Purchase Error", 
	    			"Error 105. In-app billing is not configured on this device.");
	    }
	}	
	
    /**
     * true shows the progress bar and disables all five pack buttons; false reverses both.
     */
    private void setPurchasingState(boolean state)
    {
    	RelativeLayout progressBar = (RelativeLayout)findViewById(R.id.purchasingProgressBarHolderCp);
    	progressBar.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
    	Button button1 = (Button)findViewById(R.id.coinPurchaseButton1);
    	Button button2 = (Button)findViewById(R.id.coinPurchaseButton2);
    	Button button3 = (Button)findViewById(R.id.coinPurchaseButton3);
    	Button button4 = (Button)findViewById(R.id.coinPurchaseButton4);
    	Button button5 = (Button)findViewById(R.id.coinPurchaseButton5);
    	button1.setEnabled(!state);
    	button2.setEnabled(!state);
    	button3.setEnabled(!state);
    	button4.setEnabled(!state);
    	button5.setEnabled(!state);
    }

	/**
	 * Maps the SKU to a coin count: coin_pack_1 to 5 give 100, 350, 1500, 15000 and 60000. A
	 * coin_pack SKU outside this list maps to 0 and is not pre-activated.
	 */
	private void handleCoinPackPurchase(Purchase purchase)
	{
		String sku = purchase.getSku();
		if (!sku.startsWith("coin_pack"))
		{
			// shouldn't get here, but just in case..
	    	return;
		}
    	
        long purchaseTime = purchase.getPurchaseTime();
        String orderId = purchase.getOrderId();
        String purchaseToken = purchase.getToken();
        int cpCoinsCount = 0;
		if (sku.equals("coin_pack_1"))  
			cpCoinsCount = 100;
		else if (sku.equals("coin_pack_2"))  
			cpCoinsCount = 350;
		else if (sku.equals("coin_pack_3"))
			cpCoinsCount = 1500;
		else if (sku.equals("coin_pack_4"))  
			cpCoinsCount = 15000;		
		else if (sku.equals("coin_pack_5"))  
			cpCoinsCount = 60000;		
		if (cpCoinsCount > 0)
		{
			// remember this purchase so it can be consumed once the server has recorded it
		    purchasesByOrderId.put(orderId, purchase);

			// the server answers with a purchasePreActivation message carrying the order id,
		    // which is used to look up the purchase in the table above
		    sendPreActivation(cpCoinsCount, sku, orderId, purchaseTime, purchaseToken);
		}
		else if (sku.equals("PACKAGE_SKU"))
		{
	    	broadcastInAppResponse("error", "In-App Purchase Error", 
	    			"Error 108. Purchase error.");
		}	    			
	}
    
    private void hidePurchaseOverlay()
    {
    	animatePurchaseOverlay(OverlayAction.HIDE);
    }
    
    private void hidePostingOverlay()
    {
    	animatePostingOverlay(OverlayAction.HIDE);
    }
    
    /**
     * The pending balance is reset to "0". Only a purchase marked during the current launch ("1")
     * closes the overlay; balance updates for restored packs leave it open.
     */
    private void onPurchaseSuccess(String totalCreditsCount, String liveOrPending)
    {
    	setBalances(totalCreditsCount, "0");
    	if (liveOrPending.equals("1"))
    	{
    		setPurchasingState(false);
    		purchaseCompleted = true;
    		hidePurchaseOverlay();
    	}
    }
    
    /**
     * Empty inputs become "0"; for example ("", "") shows 0 coins and 0 pending. Clearing
     * balanceRequested lets later overlay shows reuse this balance.
     */
    private void setBalances(String totalCreditsCount, String pendingCount)
    {
    	balanceRequested = false;
    	creditBalance = totalCreditsCount.length() == 0 ? "0" : totalCreditsCount;
    	pendingBalance = pendingCount.length() == 0 ? "0" : pendingCount;
    	
		updateCreditState(3, creditBalance);
		showCreditBalances();
    }

    /**
     * Numbers outside 1 to 5 are ignored; for example 3 launches "coin_pack_3".
     */
    private void purchaseCoinPack(int packNumber)
    {
    	if (packNumber >= 1 && packNumber <= 5)
        {
        	String productId = "coin_pack_" + packNumber;
        	launchPurchaseFlow(productId);
        }
    }
    
    /**
     * The button label set by updatePaymentButtons decides the action: with enough coins a forced
     * top-post, otherwise the coin purchase overlay.
     */
    private void onPayAddCreditsClicked()
    {
		Button payAddCreditsButton = (Button)findViewById(R.id.payAddCreditsButton);
		String id = payAddCreditsButton.getText().toString().toLowerCase();
		if (id.startsWith("top-post"))
    		requestForcedTopPost();
    	else
    		animatePurchaseOverlay(OverlayAction.SHOW);    	
    }
    
    /**
     * Also hides the free coins button and the text over the buttons while the top-post request
     * runs.
     */
    private void hidePaymentButtons()
    {
    	((Button)findViewById(R.id.payAddCreditsButton)).setVisibility(View.INVISIBLE);
    	((Button)findViewById(R.id.cancelPaymentButton)).setVisibility(View.INVISIBLE);
    	((Button)findViewById(R.id.freeCoinsButton)).setVisibility(View.INVISIBLE);
    	TextView error = (TextView)findViewById(R.id.checkingCpBalanceOverButtonsText);
    	error.setVisibility(View.INVISIBLE);
    }
    
    /**
     * If the fee or posting overlay is open, it is hidden first and the purchase overlay opens
     * when that hide ends.
     */
    private void onPurchaseCreditClicked()
    {
        if (coinsFeeDisclaimerOverlay.getVisibility() == View.VISIBLE)
        {
	        reopenPurchaseAfterFee = true;
        	animateFeeOverlay(OverlayAction.HIDE);
        }
        else if (postingPaymentOverlay.getVisibility() == View.VISIBLE)
        {
	        reopenPurchaseAfterPayment = true;
        	animatePostingOverlay(OverlayAction.HIDE);
        }
    	else
    		animatePurchaseOverlay(OverlayAction.SHOW);
    }

	/**
	 * Cancelled dialogs and tags without the "alert:" prefix are ignored. An unparsable id stays
	 * -1 and is ignored too; "alert:44" gives 44.
	 */
	@Override
	public void onDialogDone(String alertTag, boolean cancelled, CharSequence msg) 
	{
		if (cancelled)
			return;
		if (alertTag.startsWith("alert:"))
		{
			// the tag has the form "alert:<id>"
			int alertId = -1;
			try {
				String[] parts = alertTag.split(":");
				alertId = Integer.parseInt(parts[1]);				
			}
			catch (Exception e) {}
			if (alertId >= 0)
			{
				if (alertId == 3)
				{
					// purchase error alert
					hidePurchaseOverlay();
				}
				else if (alertId == 44)
				{
					// purchase finished alert
					// send the finished message only if we came from the purchase dialog and not
					// through posting payments
					if ((startMode == StartMode.PURCHASE_COINS) ||
						(postingPaymentOverlay.getVisibility() != View.VISIBLE))
					finishWithResult("coin_balance:" + creditBalance);
				}					
			}
		}
	} 
	
    /**
     * Same two-step animation as the fee overlay and the same shared guard. On show it fills in
     * the posting price and, like animatePurchaseOverlay, requests or redraws the balance.
     */
    private void animatePostingOverlay(final OverlayAction option)
    {
    	if (overlayAnimating)
    		return;
    	overlayAnimating = true;
    	
    	if (option == OverlayAction.SHOW)
    	{
    		// if the balances still aren't there, make sure we've requested them.
    		if ((creditBalance.length() == 0) && !balanceRequested)
    			requestCoinsBalance();
    		else
    			showCreditBalances();
    	}
    	
		runOnUiThread(new Runnable() {
	        public void run() {
	        	if (option == OverlayAction.SHOW)
	        	{
					postingPaymentOverlay.setVisibility(View.VISIBLE);
					postingPaymentScroll.setVisibility(View.INVISIBLE);
					TextView amount = (TextView)findViewById(R.id.creditsCountX);
					amount.setText(Globals.fromHtml("<strong>" + postingPrice + "</strong> cPro Coins"));				
					
			        AlphaAnimation overlayAnimation = new AlphaAnimation(0, 1);
			        overlayAnimation.setDuration(animationDuration);
			        overlayAnimation.setFillEnabled(true);
			        overlayAnimation.setFillAfter(true);
			        overlayAnimation.setAnimationListener(new Animation.AnimationListener()
			        {
						public void onAnimationEnd(Animation arg0) 
						{					        	
					        // now, animate the posting payment scroll in
					        postingPaymentScroll.setVisibility(View.VISIBLE);
					        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
					                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					        scaleAnimation.setDuration(animationDuration);
					        scaleAnimation.setFillEnabled(true);
					        scaleAnimation.setFillAfter(true);				        
					        postingPaymentScroll.startAnimation(scaleAnimation);
					        overlayAnimating = false;
					        if (balanceRequested)
					        	updateCreditState(2, "");
						}				
						public void onAnimationRepeat(Animation arg0) {}				
						public void onAnimationStart(Animation arg0) {}
			        });		        
			        postingPaymentOverlay.startAnimation(overlayAnimation);		        
	        	}
	        	else
	        	{
			        postingPaymentOverlay.setVisibility(View.VISIBLE);
			        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0,
			                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			        scaleAnimation.setAnimationListener(new Animation.AnimationListener()
			        {
						public void onAnimationEnd(Animation arg0) 
						{					        	
							postingPaymentScroll.setVisibility(View.INVISIBLE);
					        AlphaAnimation overlayAnimation = new AlphaAnimation(1, 0);
					        overlayAnimation.setDuration(animationDuration);
					        overlayAnimation.setFillEnabled(true);
					        overlayAnimation.setFillAfter(true);					        
					        overlayAnimation.setAnimationListener(new Animation.AnimationListener()
					        {
					        	public void onAnimationStart(Animation arg0){}
								public void onAnimationRepeat(Animation arg0){}
								public void onAnimationEnd(Animation arg0){
									postingPaymentOverlay.setVisibility(View.GONE);
									postingPaymentScroll.setVisibility(View.VISIBLE);
									postingPaymentOverlay.setAlpha(1.0f);
									postingPaymentScroll.clearAnimation();
									postingPaymentOverlay.clearAnimation();
									overlayAnimating = false;
									// After the hide, either the purchase overlay opens or the
									// activity finishes as cancelled.
									if (reopenPurchaseAfterPayment)
									{
										reopenPurchaseAfterPayment = false;
										animatePurchaseOverlay(OverlayAction.SHOW);										
									}
									else
										finishWithResult("");
								}
							});
				        	postingPaymentOverlay.startAnimation(overlayAnimation);
						}				
						public void onAnimationRepeat(Animation arg0) {}				
						public void onAnimationStart(Animation arg0) {}
			        });
					scaleAnimation.setDuration(animationDuration);
					scaleAnimation.setFillEnabled(true);
					scaleAnimation.setFillAfter(true);
					postingPaymentScroll.startAnimation(scaleAnimation);			        
	        	}
	        }	// run
		});		
    }
    
    /**
     * Back closes the topmost open overlay, checked in the order fee, posting, purchase, or
     * finishes as cancelled when none is open; the key is always consumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (coinsFeeDisclaimerOverlay.getVisibility() == View.VISIBLE)
        		animateFeeOverlay(OverlayAction.HIDE);
        	else if (postingPaymentOverlay.getVisibility() == View.VISIBLE)
        		hidePostingOverlay();
        	else if (creditsPurchaseOverlay.getVisibility() == View.VISIBLE)
        		hidePurchaseOverlay();
        	else
        		finishWithResult("");        	
               return true;
        }
        return super.onKeyUp(keyCode, msg);
    }	    
}
