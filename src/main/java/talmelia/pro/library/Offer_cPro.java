/*
 * Shows a panel where the user writes to the poster of a listing, with an extra amount field when
 * the category starts with "sss", and sends it in two POST requests. onCreate reads the listing
 * and poster from intent extras, closes at once if the center id or posting id is missing, then
 * slides the panel in and starts two background tasks that fill in the poster's round photo and
 * level badge. The send button must pass the login, email-validation, self-contact, length and
 * two-minute per-listing checks before SendOfferMessageTask runs. The shared finished flag, set by
 * closeSelf before the slide-out that ends in finish(), stops background work and delayed
 * callbacks from touching the views.
 */
package talmelia.pro.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cpro.cachedimage.CachedImageDownload;

import talmelia.pro.library.account.cProHttp;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Make an offer/send message to poster
 */

public class Offer_cPro extends Activity implements View.OnClickListener, OnDialogDoneListener {
	
	/**
	 * Duration in milliseconds of the panel's slide-in and slide-out.
	 */
	private static int ANIMATION_TIME = 250;
	/**
	 * Poster and listing fields below start empty and are only replaced by intent extras that are
	 * present, so later code can compare against "" without null checks.
	 */
	String posters_photo_url = "";
	String posters_first_name = "";
	String poster_id = "";
	private TextWatcher mTextEditorWatcher;
	TextView characterCountLabel;
	EditText offerText;
	/**
	 * Only drives the counter label, which turns red when the text length equals exactly this
	 * value.
	 */
	int MAX_CHARACTERS = 300;
	/**
	 * Stays -1 when the extra is missing; any negative value closes the screen in onCreate.
	 */
	int center_id=-1;
	String posting_id="";
	String cat_subcat="";
	/**
	 * True for every category not starting with "sss"; it hides the amount fields, selects contact
	 * type "4" instead of "3" and switches the wording between message and offer.
	 */
	boolean isContactView = false;
	String short_title = "";
	String listing_url = "";
	/**
	 * Set by closeSelf; background tasks, UI runnables and delayed hide calls check it so they
	 * skip work once the screen is closing.
	 */
	boolean finished=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.offer_cpro);
	    
	    Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString("posters_photo_url")!=null) posters_photo_url=extras.getString("posters_photo_url");
			if (extras.getString("posters_first_name")!=null) posters_first_name=extras.getString("posters_first_name");
			if (extras.getString("poster_id")!=null) poster_id=extras.getString("poster_id");
			if (extras.getString("posting_id")!=null) posting_id=extras.getString("posting_id");
			if (extras.getString("cat_subcat")!=null) cat_subcat=extras.getString("cat_subcat");
			if (extras.getString("short_title")!=null) short_title=extras.getString("short_title");
			if (extras.getString("listing_url")!=null) listing_url=extras.getString("listing_url");
			// getInt returns -1 when the key is absent, which trips the check below.
			center_id=extras.getInt("center_id",-1);
		}
		
		if (posters_first_name.length()==0) posters_first_name="cPro user";
		// With no center id or posting id the slide-out starts and ends in finish(); returning
		// here leaves the buttons, watcher and tasks unset.
		if (center_id<0||"".equals(posting_id)) {
			closeSelf();
			return;
		}
		
		// For example "sss12" gives the offer view with an amount, while "hhh" or an empty
		// category gives the contact view.
		isContactView=!cat_subcat.startsWith("sss");
		if (isContactView) {
			TextView	tv = (TextView) findViewById(R.id.title1);
			tv.setText("Reply to "+posters_first_name+".");
			
			findViewById(R.id.amountLbl).setVisibility(View.GONE);
			findViewById(R.id.amountText).setVisibility(View.GONE);
			findViewById(R.id.offerTextSubLbl).setVisibility(View.GONE);
		}
		
		Button btn = (Button) findViewById(R.id.exit);
		btn.setOnClickListener(this);
		Button btn2 = (Button) findViewById(R.id.sendButton);
		btn2.setOnClickListener(this);

		offerText = (EditText) findViewById(R.id.offerText);
		offerText.setText("");
		characterCountLabel = (TextView) findViewById(R.id.characterCountLabel);
		
		TextView	tv2 = (TextView) findViewById(R.id.posterFirstNameLbl);
		tv2.setText(posters_first_name);
		

		// Updates the counter on each edit, e.g. 120 characters shows "120 / 300" in gray and
		// exactly 300 shows it in red.
		mTextEditorWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length=s.length();
                
                characterCountLabel.setText(length+" / "+MAX_CHARACTERS);
                characterCountLabel.setTextColor(length==MAX_CHARACTERS ? Color.parseColor("#ff0000"):Color.parseColor("#888888"));
            }
            public void afterTextChanged(Editable s) {}
        };
        offerText.addTextChangedListener(mTextEditorWatcher);
        // On focus, a 300 dp bottom margin on the lower block makes room to scroll the offer box
        // to the top; losing focus removes the margin.
        offerText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean focused) {
		        if (focused) {
		        	RelativeLayout.LayoutParams rl_params = (RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.offerBottomBlock)).getLayoutParams();
					rl_params.setMargins(0, 0, 0, Globals.dpPixels(300));
					((RelativeLayout) findViewById(R.id.offerBottomBlock)).setLayoutParams(rl_params);
					
					final Rect elementBounds = new Rect();
					final RelativeLayout offerBox = ((RelativeLayout) findViewById(R.id.offerBox));
					// getHitRect gives the box's bounds in its parent's coordinates, so top is the
					// scroll offset that brings the box to the top of the scroll view.
					offerBox.getHitRect(elementBounds);
					
					scrollPageToY(elementBounds.top);
		        } else {
		        	RelativeLayout.LayoutParams rl_params = (RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.offerBottomBlock)).getLayoutParams();
					rl_params.setMargins(0, 0, 0, 0);
					((RelativeLayout) findViewById(R.id.offerBottomBlock)).setLayoutParams(rl_params);
		        }
		    }
		});
        // The panel slides in, then the photo and level tasks below start on the thread pool so
        // both load in parallel instead of one after the other.
        animateViewMove(ShowHide.SHOW);
        Globals.removeKeyboards(this);
        
        (new FetchPostersPhotoTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        (new FetchPostersLevelTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.exit) {
			closeSelf();
		} else if (v.getId() == R.id.sendButton) {
			sendButtonTapped();
		}
	}
	
	 /**
	  * Back goes through closeSelf so the slide-out plays before finish(); returning true consumes
	  * the key so the default back handling does not also run.
	  */
	 @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
             boolean rc = false;

             switch (keyCode) {
             case KeyEvent.KEYCODE_BACK:
                     closeSelf();
                     rc = true;
                     break;

             default:
                     rc = super.onKeyDown(keyCode, event);
                     break;
             }

             return rc;
     }
	
	/**
	 * The flag is set before the animation so tasks finishing during the slide-out already see it.
	 */
	private void closeSelf() {
		finished=true;
		Globals.hide_keyboard(this);
		animateViewMove(ShowHide.HIDE);
	}
	
	private static enum ShowHide {SHOW,HIDE};
	/**
	 * SHOW moves the panel from half the screen height above to its place (with heightPx 1920 it
	 * starts 960 px up); HIDE moves it a full screen height up and calls finish() when done.
	 * setFillAfter keeps the final position so the panel stays off screen until the activity ends.
	 */
	private void animateViewMove(ShowHide moveType) {
		final RelativeLayout bgBox = (RelativeLayout) findViewById(R.id.grayFullHolder);
		TranslateAnimation animate;
		
		if (moveType==ShowHide.SHOW) {
			animate = new TranslateAnimation(0, 0, -Globals.heightPx/2, 0);
		} else {
			animate = new TranslateAnimation(0, 0, 0, -Globals.heightPx);
			Animation.AnimationListener myAnimationListener = new Animation.AnimationListener() {
	            @Override
	            public void onAnimationStart(Animation animation) {
	            }
	            @Override
	            public void onAnimationRepeat(Animation animation) {
	            }
	            @Override
	            public void onAnimationEnd(Animation animation) {
	            	finish();
	            }
	        };
			animate.setAnimationListener(myAnimationListener);
		}
		animate.setDuration(ANIMATION_TIME);
		animate.setFillAfter(true);
		bgBox.startAnimation(animate);
	}
	

	
	/**
	 * The alert id is built into the fragment tag as "alert:<id>" so onDialogDone can tell which
	 * alert was answered.
	 */
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
		adf.show(getFragmentManager().beginTransaction(), "alert:"+alert_id);
	}
	
	/**
	 * For tag "alert:2" the split yields "2" and closes the screen; id 1 has no case and does
	 * nothing. Cancelled dialogs, foreign tags and tags whose number fails to parse leave alert_id
	 * at -1 and return early.
	 */
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		if (cancelled||(!tag.startsWith("alert:"))) return;
		int alert_id=-1;
		try {
			alert_id = Integer.parseInt(tag.split(":")[1]);
		} catch (Exception e) {}
		if (alert_id<0) return;
		switch (alert_id) {
			case 2:
				closeSelf();
				break;
		}
	}
	
	/**
	 * Fades the scroll view in over 500 ms, setting it to alpha 0 and visible at the start so it
	 * does not flash at full opacity first.
	 */
	private void revealReviewsBox() {
        AlphaAnimation revealAnimation = new AlphaAnimation(0.0f, 1.0f);
        revealAnimation.setDuration(500);
        revealAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            	((ScrollView) findViewById(R.id.offerScrollView)).setAlpha(1);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationStart(Animation animation) {
            	((ScrollView) findViewById(R.id.offerScrollView)).setAlpha(0);
            	((ScrollView) findViewById(R.id.offerScrollView)).setVisibility(View.VISIBLE);
            }
        });
        ((ScrollView) findViewById(R.id.offerScrollView)).startAnimation(revealAnimation);
    }
	
	/**
	 * The download runs in doInBackground; loadPostersPhoto posts its own UI update, so
	 * onPostExecute has no work beyond the finished check.
	 */
	private class FetchPostersPhotoTask extends AsyncTask<Void, Void, String> {
		  @Override
		  protected void onPreExecute() {
		  }
	
		  @Override
		  protected String doInBackground(Void... params) {
			  if (!Offer_cPro.this.finished) loadPostersPhoto();
			  return "";
		  }
	
		  @Override
		  protected void onPostExecute(String response) {
			  if (finished) return;
		  }
	}
	
	/**
	 * Runs on a background thread: downloads the photo at 360 by 360, gives up on a null result or
	 * one narrower than 2 px, wraps it in a circular drawable and swaps it in on the UI thread. An
	 * empty URL skips the download, so the empty placeholder stays.
	 */
	public void loadPostersPhoto() {
		if ("".equals(posters_photo_url)) return;
		
		Bitmap	squareThumbnail_a = CachedImageDownload.downloadImage(posters_photo_url, (this), 360, 360);
		if (squareThumbnail_a==null||squareThumbnail_a.getWidth()<2) return;
		
		final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), squareThumbnail_a);
		drawable.setCircular(true);
		
		runOnUiThread(new Runnable() {
			  public void run() {
				  // Checked again on the UI thread because the screen may have started closing
				  // while the download ran.
				  if (!Offer_cPro.this.finished) {
					  ((ImageView) findViewById(R.id.profilePhoto)).setVisibility(View.VISIBLE);
					  ((ImageView) findViewById(R.id.profilePhoto)).setImageDrawable(drawable);
					  ((ImageView) findViewById(R.id.emptyPhoto)).setVisibility(View.GONE);
				  }
			  }
			});
	}
	
	/**
	 * Posting to the scroll view runs the scroll after work already queued, such as the layout
	 * from a margin change made just before.
	 */
	private void scrollPageToY(int y) {
	    final ScrollView scrollView = (ScrollView) findViewById(R.id.offerScrollView);
	    scrollView.post(new Runnable() {
	        public void run() {
	        	scrollView.smoothScrollTo(0, y);
	        }
	    });
	}
	
	/**
	 * Decodes the hex name and takes the first space-separated word, e.g. "Ann Lee" gives "Ann"; a
	 * name starting with a space splits to an empty first word and yields the default.
	 */
	private String getUserFirstName(String hex_full_name) {
		String posters_first_name="cPro User";
		String full_name = Globals.hexToString(hex_full_name);
  	  	String[] fullNameVec = full_name.split(" ");
  	  	if (fullNameVec.length>0&&fullNameVec[0].length()>0) {
  	  		posters_first_name=fullNameVec[0];
  	  	}
		return posters_first_name;
	}
	
	/**
	 * The timestamp is in seconds, parsed by Globals.parseBoundedLong with bounds 0 and
	 * Long.MAX_VALUE; a result of 0 returns "". Otherwise it is scaled to milliseconds and
	 * formatted as "MMM d, yyyy" in the device's default time zone.
	 */
	private String readableHtmlTimeFromTimestamp(String ts) {
		long t = Globals.parseBoundedLong(ts, 0, 0, Long.MAX_VALUE);
		if (t==0) return "";
		
		Date d = new Date((long)t * 1000);
		SimpleDateFormat dt = new SimpleDateFormat("MMM d, yyyy");
		new SimpleDateFormat("HH:mm");
		String dateStr = "";
		dateStr+=dt.format(d);
 		return dateStr;
    }
	
	/**
	 * Null or empty messages are ignored; otherwise the label is set to alpha 0 and made visible
	 * before fading to 1 over 250 ms, and hideErrorMessage runs after a delay.
	 */
	private void displayErrorMessage(String errMsg) {
		if (errMsg==null||errMsg.length()==0) return;
		final TextView errorMsgLbl = (TextView) findViewById(R.id.errorMsgLbl);
		
		errorMsgLbl.setText(errMsg);
		errorMsgLbl.setAlpha(0);
    	errorMsgLbl.setVisibility(View.VISIBLE);
    	
    	errorMsgLbl.animate().alpha(1).setDuration(250).setListener(new AnimatorListenerAdapter() {
    		  @Override
    		  public void onAnimationEnd(Animator animation) {
    		    super.onAnimationEnd(animation);
    		    // Hide the message again after 8 seconds
    		    Handler handler = new Handler();
    			handler.postDelayed(new Runnable() {
    			  public void run() {
    				  runOnUiThread(new Runnable() {
    					  public void run() {
    						  hideErrorMessage();
    					  }
    				  });
    			  }
    			}, 8000);
    		  }
    	});
	}
	
	/**
	 * After fading out, the label is reset to gone, full alpha and empty text so the next
	 * displayErrorMessage starts from a clean state.
	 */
	private void hideErrorMessage() {
		if (finished) return;
		final TextView errorMsgLbl = (TextView) findViewById(R.id.errorMsgLbl);
		errorMsgLbl.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
    		  @Override
    		  public void onAnimationEnd(Animator animation) {
    		    super.onAnimationEnd(animation);
    		    errorMsgLbl.setVisibility(View.GONE);
    		    errorMsgLbl.setAlpha(1);
    		    errorMsgLbl.setText("");
    		  }
		});
	}

	
	/**
	 * Only request code 9022 is handled. Return codes 1714, 1715 and 1703 match the codes
	 * sendButtonTapped passes to the login and email checks, so the send is retried; 1704 and 1706
	 * show a welcome alert with id 1, which onDialogDone ignores.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 9022:
				if (resultCode == RESULT_OK && data != null) {
					Bundle extras = data.getExtras();
					if (extras!=null) {
						String return_code=extras.getString("return_code");
						if (return_code.equals("1714")||return_code.equals("1715")||return_code.equals("1703")) {
							sendButtonTapped();
						} else if (return_code.equals("1704")||return_code.equals("1706")) {
							displayAlert(1, "", "Welcome back to cPro, "+Globals.cProAccount.getFirstName()+".", true, false);
						}
					}
				}
				break;
		}
	}
	
	/**
	 * Checks run in order: login, email validation, not contacting oneself, text length, then the
	 * per-listing rate limit; each failure shows a message or starts another screen and stops
	 * there.
	 */
	private void sendButtonTapped() {
		Globals.removeKeyboards(this);
		
		if (Globals.isLoggedIn(this, 1714, 1715, "Sign in to your cPro account to contact posters.")) {
			if (Globals.cProAccount.email_validated!=1) {
				Globals.checkEmailValidation(this, "Poster Contacts", 1703);
			} else {
				if (poster_id.equals(Globals.cProAccount.user_id)) {
					displayErrorMessage("Sorry. You can't contact yourself...");
				} else {
					String	offerText = ((EditText) findViewById(R.id.offerText)).getText().toString();
					String	amountText = ((EditText) findViewById(R.id.amountText)).getText().toString();
					
					// In the offer view either field is enough, e.g. "Hi" with amount "50" passes
					// but "Hi" with no amount fails; in the contact view the message alone must be
					// at least 10 characters.
					if (!isContactView) {
						if (offerText.length()<10&&amountText.length()==0) {
							displayErrorMessage("Please enter either a message to the seller or the amount you are willing to pay for this item.");
							return;
						}
					} else {
						if (offerText.length()<10) {
							displayErrorMessage("Please enter a message to the poster.");
							return;
						}
					}
					
					// Allow one contact per listing every two minutes
					int secondsTillNextContact = this.getSecondsTillNextContact();
					// A positive value means this listing was contacted less than 120 seconds ago.
					if (secondsTillNextContact>0) {
						displayAlert(1, "", "You have recently contacted "+posters_first_name+" about this listing. Please wait for "+posters_first_name+" to email you back.", true, false);
					} else {
						// Swaps the button for the progress bar so the send cannot be tapped again
						// while the task runs; onPostExecute restores it.
						revealHideSendButton(false);
						(new SendOfferMessageTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, offerText, amountText);
					}
					
				}
			}
		}
	}
	
	/**
	 * Sends in two steps: a check POST with user id, key and poster id, then the message POST to a
	 * randomly picked messaging server. A non-empty errMsg marks failure for onPostExecute, which
	 * shows it; the returned string is not used to decide success.
	 */
	private class SendOfferMessageTask extends AsyncTask<String, Void, String> {
		  String offerText ="";
		  String amountText = "";
		  String errMsg="";
	
		  @Override
		  protected void onPreExecute() {
		  }
	
		  @Override
		  protected String doInBackground(String ...p) {
			  offerText = p[0];
			  amountText = p[1];
			  if (Offer_cPro.this.finished) return "";
			  
			  HashMap<String, String> postData = new HashMap<String, String>();
			  postData.put("u", ""+Globals.cProAccount.user_id);
			  postData.put("k", ""+Globals.cProAccount.key);
			  postData.put("o", ""+poster_id);
				
			  String url="https://"+Globals.REV_HTTP+"/a/c.x";
			  String post_response = cProHttp.makeRequest("POST", url, postData, false);
			  
			  // "r:b1" means the poster blocked the user, "r:b2" the reverse; any other reply not
			  // starting with "r:ok" is treated as unreachable.
			  if (post_response.startsWith("r:b1")) {
				  errMsg = "Sorry. The poster has blocked you from contacting him/her.";
				  return "";
			  } else if (post_response.startsWith("r:b2")) {
				  errMsg = "You have blocked all contacts with this poster. You can change this by editing your Blocked list.";
				  return "";
			  } else if (!post_response.startsWith("r:ok")) {
				  errMsg = "Unable to reach the server. Please try again in a few minutes.";
				  return "";
			  }
			  
			  // Each field is a "key:value" string; the message text and first name are
			  // hex-encoded, while title, URL, amount and email are sent as given.
			  ArrayList<String> mp = new ArrayList<String>();
	          String PARAM_DELIMITER="#_=#";
	          String hex_first_name=Globals.stringToHex(Globals.cProAccount.getFirstName());
	          
	          // "3" marks an offer, "4" a plain contact message, following isContactView.
	          String contact_type="3";
	          if (isContactView) contact_type="4";
	          
			  mp.add("u:"+Globals.cProAccount.user_id);
			  mp.add("o:"+poster_id);
			  mp.add("k:"+Globals.cProAccount.key);
			  mp.add("t:"+contact_type);
			  
			  mp.add("p:"+short_title);
			  mp.add("r:"+listing_url);
			  mp.add("m:"+Globals.stringToHex(offerText));
			  
			  mp.add("i:"+amountText);
			  
			  mp.add("e:"+Globals.cProAccount.email);
			  mp.add("n:"+hex_first_name);
				
			  // For example ["u:7", "o:9"] joins to "u:7#_=#o:9", and the whole string is
			  // hex-encoded into the single parameter "p".
			  String params = StringUtils.join(mp, PARAM_DELIMITER);
			  // The map from the first request is cleared so only "p" goes into the second
			  // request.
			  postData.clear();
			  postData.put("p", Globals.stringToHex(params));
			  
			  url="https://"+getMessagingServerIp()+"/m.x";
			  post_response = cProHttp.makeRequest("POST", url, postData, false);
			  // A null, empty or "error:"-prefixed reply counts as failure; any other reply counts
			  // as delivered.
			  if (post_response==null||post_response.length()==0||post_response.startsWith("error:")) {
				  errMsg = "Unable to reach the server. Please try again in a few minutes.";
				  return "";
			  }
			  return post_response;
		  }
	
		  @Override
		  protected void onPostExecute(String post_response) {
			  if (Offer_cPro.this.finished) return;
			  
			  if (errMsg.length()>0) {
				  revealHideSendButton(true);
				  displayErrorMessage(errMsg);
			  } else {
				  // Storing the send time in seconds under this posting is what makes
				  // getSecondsTillNextContact block another send for 120 seconds.
				  int t = (int) (System.currentTimeMillis()/1000);
				  Globals.lastContactTimestamp.put(posting_id, t);
				  
				  revealHideSendButton(true);
				  // A local "recordEvent" broadcast with eventType "4" lets registered receivers
				  // inside the app log the send.
				  LocalBroadcastManager.getInstance(Offer_cPro.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "4"));
				  
				  // Alert id 2 makes onDialogDone close the screen when the user presses OK.
				  displayAlert(2, "", "Your "+(isContactView ? "message":"offer")+" has been delivered to "+posters_first_name+".", true, false); 
			  }
			  
		  }
	}
	
	/**
	 * Splits MSG_HTTPS on ":" and picks one entry at random; with three entries Math.random()*3
	 * floors to 0, 1 or 2, and the two clamps keep the index inside the array.
	 */
	private String getMessagingServerIp() {
		String[] servers = Globals.MSG_HTTPS.split(":");
		int n_total=servers.length;
		int index = (int) (Math.random()*n_total);
		if (index==n_total) index=n_total-1;
		if (index<0) index=0;
		return servers[index];
	}
	
	/**
	 * Scrolls to the top so the label is visible, fades it in over 250 ms and schedules
	 * hideThankYouMessage.
	 */
	private void displayThankYouMessage() {
		final TextView thanksMsgLbl = (TextView) findViewById(R.id.thanksMsgLbl);
		
		scrollPageToY(0);
		thanksMsgLbl.setAlpha(0);
		thanksMsgLbl.setVisibility(View.VISIBLE);
    	
		thanksMsgLbl.animate().alpha(1).setDuration(250).setListener(new AnimatorListenerAdapter() {
    		  @Override
    		  public void onAnimationEnd(Animator animation) {
    		    super.onAnimationEnd(animation);
    		    // Hide the message again after 8 seconds
    		    Handler handler = new Handler();
    			handler.postDelayed(new Runnable() {
    			  public void run() {
    				  runOnUiThread(new Runnable() {
    					  public void run() {
    						  hideThankYouMessage();
    					  }
    				  });
    			  }
    			}, 8000);
    		  }
    	});
	}
	
	/**
	 * Unlike hideErrorMessage this leaves the text in place, only hiding the label and restoring
	 * full alpha.
	 */
	private void hideThankYouMessage() {
		if (finished) return;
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
	 * INVISIBLE rather than GONE keeps the space of the hidden view, so the layout does not shift
	 * when the button and progress bar swap.
	 */
	private void revealHideSendButton(boolean shouldReveal) {
		((Button) findViewById(R.id.sendButton)).setVisibility(shouldReveal ? View.VISIBLE : View.INVISIBLE);
		((ProgressBar) findViewById(R.id.progress)).setVisibility(!shouldReveal ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Prunes entries older than 120 seconds from the shared map, then returns the seconds left for
	 * this posting or -1. With now 1000 and a last send at 940, 60 is returned; a send at 880 is
	 * kept (not below 880) but leaves 0 seconds, so -1 is returned.
	 */
	int getSecondsTillNextContact() {
		int minSecondsBetweenContacts=2*60;
		int now = (int) (System.currentTimeMillis()/1000);
		int maxKeepT = now-minSecondsBetweenContacts;
		ArrayList<String> keys2remove = new ArrayList<String> ();
		for (String post_id : Globals.lastContactTimestamp.keySet()) {
			int posting_t = Globals.lastContactTimestamp.get(post_id);
			if (posting_t<maxKeepT) {
				keys2remove.add(post_id);
			}
		}

		// Keys are removed in a second loop so the key set is not changed while it is being
		// iterated.
		for (String post_id : keys2remove) {
			Globals.lastContactTimestamp.remove(post_id);
		}

		if (Globals.lastContactTimestamp.containsKey(posting_id)) {
			int posting_t = Globals.lastContactTimestamp.get(posting_id);
			int delta_t = now - posting_t;
			int secondsLeft = minSecondsBetweenContacts - delta_t;
			if (secondsLeft>0) {
				return secondsLeft;
			}
		}
		
		return -1;
	}
	
	/**
	 * Requests the poster's stats with a GET, reads key "s" from the parsed reply, bounded to
	 * 0..1000, and shows the matching badge; for example "s" = 3 shows the wizard image with
	 * "level 4".
	 */
	private class FetchPostersLevelTask extends AsyncTask<Void, Void, String> {
		  @Override
		  protected String doInBackground(Void... params) {
			  // Without a poster id no request is made; the empty reply then parses to no "s" key,
			  // so the level-0 badge is shown.
			  if ("".equals(poster_id)) return "";
			  String stats_level_url = "http://"+Globals.STA_HTTP+"/s/r.x?u="+poster_id;
				String url_response = FetchHttpData.fetch2(stats_level_url);
				return url_response;
		  }
	
		  @Override
		  protected void onPostExecute(String response) {
			  if (finished) return;
			  HashMap<String, String> parsed=Globals.parseJsonResponse(response);
			  int level=0;
			  if (parsed.containsKey("s")) {
				  level = Globals.parseBoundedInteger(parsed.get("s"), 0, 0, 1000);
			  }
			  // Values above 5 have no badge and fall back to level 0, e.g. 7 shows the novice
			  // badge.
			  if (level>5) level=0;
			  
			  switch (level) {
			  	  case 0:
			  		  	((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_novice_128, null));
						((TextView) findViewById(R.id.levelText)).setText("level 1\nnovice");
			  		  	break;
			  	  case 1:
			  		  	((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_master_128, null));
						((TextView) findViewById(R.id.levelText)).setText("level 2\nmaster");
			  		  	break;
			  	  case 2:
			  		  	((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_expert_128, null));
						((TextView) findViewById(R.id.levelText)).setText("level 3\nexpert");
			  		  	break;
			  	  case 3:
			  		  	((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_wizard_128, null));
						((TextView) findViewById(R.id.levelText)).setText("level 4\nwizard");
			  		  	break;
			  	  case 4:
			  		  	((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_knight_128, null));
						((TextView) findViewById(R.id.levelText)).setText("level 5\nknight");
			  		  	break;
			  	  case 5:
			  		  	((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_royalty_128, null));
						((TextView) findViewById(R.id.levelText)).setText("level 6\nroyalty");
			  		  	break;
			  	  default:
			  		  	break;
			  }
			  
			  
			  
			  ((ImageView) findViewById(R.id.levelLogo)).setVisibility(View.VISIBLE);
			  ((TextView) findViewById(R.id.levelText)).setVisibility(View.VISIBLE);
		  }
	}
}
