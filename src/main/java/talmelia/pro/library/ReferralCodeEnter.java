/*
 * Activity that slides in a panel where the user types a referral code, checks it locally, and
 * exchanges it with another component through local broadcasts. Tapping send posts a
 * "ReferralsServerRequest" broadcast and swaps the button for a progress bar. Replies arrive as
 * "ReferralsServerResponse" in mMessageReceiver, which either shows an inline error and restores
 * the button, or opens an alert whose OK closes the window. Closing sets finished, hides the
 * keyboard and slides the panel up, and the Activity finishes only when that slide ends.
 */
package talmelia.pro.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;

public class ReferralCodeEnter extends Activity implements View.OnClickListener, OnDialogDoneListener {
	
	private static enum ShowHide { SHOW, HIDE }; // used when the window needs to be animated
	/**
	 * Duration in milliseconds of both the slide-in and the slide-out of the panel.
	 */
	private static int ANIMATION_TIME = 250;
	String posting_id = "";
	/**
	 * Filled from the intent extra and compared with the normalized input, so it only matches when
	 * passed uppercase and without dashes.
	 */
	String self_referral_code = "";
	boolean finished = false; // keeps delayed hide animations from running after closing

	@Override     
    public void onCreate(Bundle savedInstanceState) {          
		super.onCreate(savedInstanceState); 
        
        setContentView(R.layout.referral_code_enter);
        
        Bundle bundle = getIntent().getExtras();
        
        // The extra is optional; without it the field keeps its initial value.
        if (bundle != null)
        	if (bundle.getString("self_referral_code") != null)
        		self_referral_code = bundle.getString("self_referral_code");
        
        Button backBtn = (Button) findViewById(R.id.exit);
		backBtn.setOnClickListener(this);
		
		Button sendBtn = (Button) findViewById(R.id.sendButton);
		sendBtn.setOnClickListener(this);
		
		// register on server call
		IntentFilter filter = new IntentFilter();			
        filter.addAction("ReferralsServerResponse");
        // Paired with the unregister in onDestroy; responses only reach this window while it
        // exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
        
        // Slides the panel down from half a screen height above its resting place.
        animateViewMove(ShowHide.SHOW);
	}
	
	@Override
    protected void onDestroy(){
       LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
       super.onDestroy();
    }
	
	@Override
	public void onClick(View v) {
        if(v.getId() == R.id.exit) {
        	closeSelf();

        } else if (v.getId() == R.id.sendButton) {
        	sendButtonTapped();
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean haveKeyBeenHandled = false;

	    // Back is routed through closeSelf so the slide-out plays and finish runs at its end,
	    // instead of closing at once.
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	        closeSelf();
	        haveKeyBeenHandled = true;
	        
	    } else {
	        haveKeyBeenHandled = super.onKeyDown(keyCode, event);
	    }
	    return haveKeyBeenHandled;
	}
	
	/**
	 * finished is set before the animation starts so that pending delayed hide callbacks return
	 * early once closing has begun.
	 */
	private void closeSelf() {
		finished = true;
		Globals.hide_keyboard(this);
		animateViewMove(ShowHide.HIDE);
	}
	
	private void animateViewMove(ShowHide moveType) {
		RelativeLayout bgBox = (RelativeLayout) findViewById(R.id.grayFullHolder);
		TranslateAnimation moveAnim;

	    // SHOW moves from -heightPx/2 to 0; HIDE moves from 0 to -heightPx, a full screen height
	    // upward, and only HIDE finishes the Activity.
	    if (moveType == ShowHide.SHOW) 
	    	moveAnim = new TranslateAnimation(0f, 0f, -Globals.heightPx/2, 0f);
	    else {
	    	moveAnim = new TranslateAnimation(0f, 0f, 0f, -Globals.heightPx);
	    	moveAnim.setAnimationListener(new Animation.AnimationListener()	{  
				public void onAnimationStart(Animation animation) {}
		        public void onAnimationRepeat(Animation animation) {}
		        public void onAnimationEnd(Animation animation) {
		        	finish();
		        }
	    	});
	    }
	    
	    moveAnim.setDuration(ANIMATION_TIME);
	    // Keeps the panel at the end position, so after the slide-out it stays off screen until
	    // finish takes effect.
	    moveAnim.setFillAfter(true);
	    bgBox.startAnimation(moveAnim);	    	
	}
	
	/**
	 * The id is packed into the fragment tag, so alert 2 gets the tag "alert:2", which
	 * onDialogDone splits to recover the id.
	 */
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		adf.show(ft, "alert:" + alert_id);
	}
	
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		//tag is what was passed into the dialog when it was displayed
		if (!cancelled && tag.startsWith("alert:")) {
			int alert_id = -1;
			// For "alert:2", split gives ["alert", "2"] and the id becomes 2; a tag with no number
			// or no second part leaves -1, which is ignored.
			try { alert_id = Integer.parseInt(tag.split(":")[1]); } catch (Exception e) {}
			if (alert_id >= 0) {
				// Both known alerts close the window on OK; a cancelled dialog or any other id
				// does nothing.
				switch (alert_id) {
					case 1:
						closeSelf();
						break;
						
					case 2:
						closeSelf();
						break;
				} // switch alert_id
			}
		} // if tag startsWith alert:
	}
	
	private void revealReviewsBox() {

		// build animation
		AlphaAnimation revealAnimation = new AlphaAnimation(0,1);
		revealAnimation.setDuration(500);	// duration - half a second
		revealAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				((ScrollView) findViewById(R.id.offerScrollView)).setAlpha(0);
				((ScrollView) findViewById(R.id.offerScrollView)).setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				((ScrollView) findViewById(R.id.offerScrollView)).setAlpha(1);
			}
		});

		// show reviews with animation
		((ScrollView) findViewById(R.id.offerScrollView)).startAnimation(revealAnimation);
	}

	private void scrollPageToY(final int y) {
		final ScrollView offerScrollView = (ScrollView) findViewById(R.id.offerScrollView);
		// Posting to the view queues the scroll to run after the current UI work instead of
		// immediately.
		offerScrollView.post(new Runnable() {
			@Override
			public void run() {
				offerScrollView.smoothScrollTo(0, y);
			}
		});
	}
	private void displayErrorMessage(String errMsg) {
		// Null or empty messages are ignored, so the label is never faded in blank.
		if (errMsg == null || errMsg.length() == 0) return;

		final TextView errorMsgLbl = (TextView) findViewById(R.id.errorMsgLbl);
		errorMsgLbl.setText(errMsg);
		errorMsgLbl.setAlpha(0);
		errorMsgLbl.setVisibility(View.VISIBLE);

		// Fades the label in over 250 ms, then schedules hideErrorMessage 8000 ms after the fade
		// ends.
		errorMsgLbl.animate().alpha(1).setDuration(250).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideErrorMessage();
							}
						});
					}
				}, 8000);
			}
		});     // alpha 1 (opaque)
	}
	private void hideErrorMessage() {
		// Once the window is closing, the label is left as it is.
		if (finished == true) return;

		final TextView errorMsgLbl = (TextView) findViewById(R.id.errorMsgLbl);
		errorMsgLbl.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);

				// Resets the label to gone, fully opaque and empty, so the next
				// displayErrorMessage starts from a known state.
				errorMsgLbl.setVisibility(View.GONE);
				errorMsgLbl.setAlpha(1);
				errorMsgLbl.setText("");
			}
		});
	}

	private void sendButtonTapped() {
		Globals.removeKeyboards(this);

		EditText referralCodeText = (EditText)findViewById(R.id.referralCodeText);
		String userInputSearchString = referralCodeText.getText().toString();
		// Normalizes the input, so "abc-1a1" becomes "ABC1A1"; every dash is removed, not only a
		// middle one.
		userInputSearchString = userInputSearchString.toUpperCase().replace("-", "");

		// Clears any earlier error before the new check, so an old message does not stay next to a
		// new one.
		hideErrorMessage();

		// Only the length is checked: "ABC-1A" becomes "ABC1A", five characters, and is rejected.
		if (userInputSearchString.length() != 6) {
			displayErrorMessage("Incorrect referral code. A referral code consists of 6 characters, with or without a dash in the middle. For example, ABC-1A1.");
		} else if (userInputSearchString.equals(self_referral_code)) {
			displayErrorMessage("You've entered the referral code you would give to your friends to earn cPro Coins. Please enter the referral code you received when you were invited.");
		} else {
			Intent intent = new Intent("ReferralsServerRequest");
			intent.putExtra("requestType","processReferralCode");
			// The normalized six-character code travels as the "parameters" extra.
			intent.putExtra("parameters",userInputSearchString);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			// The button stays hidden until a reply arrives; only the specific-error path shows it
			// again, while other replies open an alert that closes the window.
			revealHideSendButton(false);
		}
	}

	private void displayThankYouMessage() {
		final TextView thanksMsgLbl = (TextView) findViewById(R.id.thanksMsgLbl);
		scrollPageToY(0);

		thanksMsgLbl.setAlpha(0);
		thanksMsgLbl.setVisibility(View.VISIBLE);

		thanksMsgLbl.animate().alpha(1).setDuration(250).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideThankYouMessage();
							}
						});
					}
				}, 8000);
			}
		});     // alpha 1 (opaque)
	}
	private void hideThankYouMessage() {
		if (finished == true) return; // window is closing, skip the hide animation

		final TextView thanksMsgLbl = (TextView) findViewById(R.id.thanksMsgLbl);
		thanksMsgLbl.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);

				thanksMsgLbl.setVisibility(View.GONE);
				thanksMsgLbl.setAlpha(1);
			}
		});
	}

	/**
	 * The two views are always toggled opposite each other, and INVISIBLE keeps their space in the
	 * layout.
	 */
	private void revealHideSendButton(boolean shouldReveal) {
		((Button)findViewById(R.id.sendButton)).setVisibility(shouldReveal ? View.VISIBLE : View.INVISIBLE);
		((ProgressBar)findViewById(R.id.progress)).setVisibility(!shouldReveal ? View.VISIBLE : View.INVISIBLE);
	}

	private void serverReturnsSpecificError(final String errorMessage) {

		// The error appears and the button returns 4000 ms after the reply, on the main looper.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				displayErrorMessage(errorMessage);
				revealHideSendButton(true);
			}
		}, 4000);

	}

	private void referralCodeConsumed() {
		// Tells other local receivers the code was used, then alert 2, whose OK closes the window.
		Intent intent = new Intent("ReferralCodeConsumed");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		displayAlert(2,"Referral code accepted", "We deposited 25 cPro Coins into your account as a token of our appreciation. Thank you!",
				true, false);
	}

	// create an action Broadcast receiver for messages from server
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(action.equals("ReferralsServerResponse")) {
				String responseTypeStr = intent.getStringExtra("responseType");
				String responseMessageStr = intent.getStringExtra("responseMessage");

				// A "failed" response opens alert 1, whose OK closes the window.
				if (responseTypeStr.equals("failed")) {
					displayAlert(1, "","Server is not responding. Please try again in 10-15 minutes.", true, false);
				} else if (responseTypeStr.equals("referralCodeProcessingResult")) {
					// "success" triggers the consumed broadcast and the thank-you alert.
					if ("success".equals(responseMessageStr)) { 	// success
						referralCodeConsumed();

					} else if (responseMessageStr.startsWith("error:")) { 	// error
						// Strips the prefix, so "error:Code not found" becomes "Code not found";
						// replace removes every occurrence of "error:", not just the first.
						String specificErrorMessage = responseMessageStr.replace("error:", "");
						if (specificErrorMessage.length() > 0) {
							// An already-processed invitation counts as consumed: alert 2 and
							// alert 1 are both shown, and OK on either closes the window.
							if (specificErrorMessage.contains("Your invitation has been processed already.")) {

								referralCodeConsumed();
								displayAlert(1,"","Your invitation has been processed already. Thank you.", true, false);

							} else
								serverReturnsSpecificError(specificErrorMessage);

						} else
							displayAlert(1, "","Server is not responding. Please try again in 10-15 minutes.", true, false);

					} else {

						// Any other processing result falls back to the generic server alert.
						displayAlert(1, "", "Server is not responding. Please try again in 10-15 minutes.", true, false);

					}

				}
			}
		}
	};
}
