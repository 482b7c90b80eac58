/*
 * Shows a reCAPTCHA page inside a WebView and returns the page's HTML to the calling activity once
 * that HTML contains a mailto link. onCreate reads the "url" and "html" extras, starts a sliding
 * loading indicator and loads the HTML. Each time a page finishes, the WebView client hides the
 * indicator, fades the WebView in and injects script that passes the page HTML to the HTMLOUT
 * bridge. The bridge finishes with RESULT_OK and an "email_html" extra. The exit button and the
 * back key finish with RESULT_CANCELED instead.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;

/**
 * RECAPTCHA webview for mobile emailing.
 * Loads the supplied html into a webview so the recaptcha can be answered, and once
 * the page contains a mailto link, returns the page html to the calling activity so
 * that the email can be composed.
 */
public class EmailRecaptcha extends Activity implements View.OnClickListener, OnDialogDoneListener {

	//-----------------------------------------------------------------
	//
	// VARIABLES
	//
	//-----------------------------------------------------------------
	
	TranslateAnimation moveAnimation = null;
	/**
	 * Duration in milliseconds of the upward slide started by animateHeight.
	 */
	int ANIMATION_TIME = 250;
	private RelativeLayout recaptchaHolder;
	private WebView webView;
	
	//-----------------------------------------------------------------
	//
	// EVENTS
	//
	//-----------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.email_recaptcha_view);

		//BUTTONS
		//-----------------------------------------------------------------
		Button exitButton = (Button)findViewById(R.id.exit);
		exitButton.setOnClickListener(this);	
		
		//SPINNER
		//-----------------------------------------------------------------
		activateLoadingProgressBar();
		
		//VARIABLES
		//-----------------------------------------------------------------
		recaptchaHolder = (RelativeLayout)findViewById(R.id.recaptchaHolder);
		webView = (WebView)findViewById(R.id.recaptchaWebView);

		webView.getSettings().setBuiltInZoomControls(true);
		// JavaScript must be on, or the script injected in onPageFinished cannot run and the
		// HTMLOUT bridge never receives the page HTML.
		webView.getSettings().setJavaScriptEnabled(true);

		//DATA
		//-----------------------------------------------------------------
		String url = "", html = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = extras.getString("url");
			html = extras.getString("html");
		}

		//WEBVIEW
		//-----------------------------------------------------------------
		webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		// The bridge is registered before any content is loaded, so window.HTMLOUT already exists
		// when the first page finishes.
		webView.setWebViewClient(new CustomWebViewClient(this){
			@Override 
			public void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url); 
				// This runs after every page load, including pages reached after the reCAPTCHA is
				// answered, so the HTML is re-sent each time until one of them contains a mailto
				// link.
				hideLoadingProgressBar();
				showWebView();
				//Send page HTML to JavaScriptInterface
				view.loadUrl("javascript:(function() { "
						+ "window.HTMLOUT.pageHTML(document.getElementsByTagName('html')[0].innerHTML);})()");
			} 
		});
		// The url extra is used only as the base for resolving relative links and scripts in the
		// supplied HTML; nothing is fetched from it directly.
		webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
		
	}

	/**
	 * Slides the reCAPTCHA holder 1500 pixels upward and clears the under layer's background;
	 * setFillAfter keeps the holder at its moved position after the slide ends.
	 */
	public void animateHeight(){
		RelativeLayout underLayer;
		underLayer = (RelativeLayout) findViewById(R.id.underLayer);
		underLayer.setBackgroundColor(Color.TRANSPARENT);
		//Animate up
		TranslateAnimation moveAnimation = new TranslateAnimation(0, 0, 0, -1500f);  
		moveAnimation.setDuration(ANIMATION_TIME);  
		moveAnimation.setFillAfter(true);  
		recaptchaHolder.startAnimation(moveAnimation); 
	}
	
	
	//ONCLICK
	//-----------------------------------------------------------------
	
	@Override
	public void onClick(View v) {
		// Leaving through the exit button gives the caller RESULT_CANCELED with no extras, the
		// same result the back key gives.
		if (v.getId() == R.id.exit){
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);        
			finish();
		}
	}
	
	//ONKEY
	//-----------------------------------------------------------------
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ans = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);        
			finish();
			// Returning true consumes the back key, so the default back handling does not run as
			// well as this finish.
			ans = true;
		}
		else {
			ans = super.onKeyDown(keyCode, event);
		}
		return ans;
	}
	
	//ALERTS
	//-----------------------------------------------------------------

	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
		// The id is encoded in the fragment tag, for example "alert:3", so onDialogDone can read
		// it back when the dialog reports its outcome.
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}
	
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, String cancelButtonTitle) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, cancelButtonTitle);
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}
	
	//Alert Response
	//-----------------------------------------------------------------
	
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		if (!cancelled && tag.startsWith("alert:")) {
			int alert_id = -1;
			try {
				// For "alert:3", split gives ["alert", "3"] and parses to 3. A tag with no number
				// or a bad number throws, alert_id stays -1, and the id check below skips it.
				alert_id = Integer.parseInt(tag.split(":")[1]);
			} catch (Exception e) { }

			if (alert_id >= 0) {
				switch (alert_id) {
				default:
					break;
				}
			}
		}
		if (cancelled && tag.startsWith("alert:"))  {
			int alert_id = -1;
			try {
				alert_id = Integer.parseInt(tag.split(":")[1]);
			} catch (Exception e) { }

			if (alert_id >= 0) {
				switch (alert_id) {
				default:
					break;
				}
			}
		}
	}

	//-----------------------------------------------------------------
	//
	// Loading progress
	//
	//-----------------------------------------------------------------
		
	
	public void activateLoadingProgressBar() {
		RelativeLayout loadingProgressBar = (RelativeLayout)findViewById(R.id.photoLoadingProgressBar);
		RelativeLayout progressIndicator = (RelativeLayout)loadingProgressBar.findViewById(R.id.photoLoadingProgressBarIndicator);
		loadingProgressBar.setVisibility(View.VISIBLE);
		// Slides the indicator from its start to half the screen width minus 20 dp. For example,
		// with widthPx 1080 and density 2.0, 20 dp becomes (int)(40.5) = 40, so the indicator
		// travels 540 - 40 = 500 pixels. The animation is stored in the field so
		// hideLoadingProgressBar can cancel it.
		moveAnimation = new TranslateAnimation(0, Globals.widthPx / 2 - ((int) (20.0 * Globals.density + 0.5)), 0, 0);
		moveAnimation.setDuration(1000);  
		moveAnimation.setFillAfter(true);  
		// The slide repeats until it is cancelled, so the indicator keeps moving until the first
		// page finishes.
		moveAnimation.setRepeatCount(TranslateAnimation.INFINITE);
		moveAnimation.setRepeatMode(TranslateAnimation.INFINITE);

		progressIndicator.startAnimation(moveAnimation); 
	}


	public void hideLoadingProgressBar() {
		if (moveAnimation != null) {
			// The field is null only if activateLoadingProgressBar never ran.
			moveAnimation.cancel();
		}
		RelativeLayout loadingProgressBar = (RelativeLayout)findViewById(R.id.photoLoadingProgressBar);
		RelativeLayout progressIndicator = (RelativeLayout)loadingProgressBar.findViewById(R.id.photoLoadingProgressBarIndicator);

		if (loadingProgressBar != null && progressIndicator!= null) {
			progressIndicator.clearAnimation();
			// The overlay is painted opaque white first so that it fades out as a solid layer over
			// the WebView.
			loadingProgressBar.setBackgroundColor(Color.argb(255, 255, 255, 255));
			AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0f);
			fadeAnimation.setDuration(500);
			
			//Set listener
			fadeAnimation.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					RelativeLayout loadingProgressBar = (RelativeLayout)findViewById(R.id.photoLoadingProgressBar);
					if (loadingProgressBar != null) {
						loadingProgressBar.clearAnimation();
						// After the fade, the overlay is made transparent and set to GONE so it
						// stops covering the WebView and no longer takes touches.
						loadingProgressBar.setBackgroundColor(Color.parseColor("#00000000"));
						loadingProgressBar.setVisibility(View.GONE);
					}
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {

				}
			});

			loadingProgressBar.startAnimation(fadeAnimation);
		}
	}
	
	private void showWebView() {
		// The reveal is posted to the UI thread because view changes are only allowed there,
		// whichever thread calls this method.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				webView.setAlpha(0f);
				webView.setVisibility(View.VISIBLE);
				AlphaAnimation revealAnimation = new AlphaAnimation(0f, 1f);
				revealAnimation.setDuration(500);
				revealAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// The alpha is set to 1 when the animation ends, so the WebView stays
						// fully visible after the animation is removed.
						webView.setAlpha(1f);
					}
				});
				webView.startAnimation(revealAnimation);
			}
		});
	}
	
	//-----------------------------------------------------------------
	//
	// JavaScriptInterface
	//
	//-----------------------------------------------------------------
	
	
	/** 
	 * For getting the html from the page in a webview.
	 * Once the page contains a mailto link, the html is returned
	 * as the activity result so the email can be composed.
	 */
	class MyJavaScriptInterface {
		@JavascriptInterface
		public void pageHTML(String html) {
			// Pages without a mailto link are ignored, so the activity stays open while the
			// reCAPTCHA is still unanswered. The first page that has a link finishes the activity
			// and hands its full inner HTML to the caller.
			if (html.contains("mailto:")) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("email_html", html);
				setResult(RESULT_OK, returnIntent); 
				finish();
			}
		}
	}
	

}
