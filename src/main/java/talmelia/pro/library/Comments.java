/*
 * Shows the comments for one listing, fetched from a server picked from the listing id, and lets
 * the user post a comment or reply, flag a comment, or share the app. onCreate derives listingId,
 * the server address and a numeric key from the intent extras, then slides the panel in. When the
 * slide ends, readComments starts LoadCommentsTask after a rate-limit delay. Each comment is a
 * line of seven fields split by "-#!#-": timestamp, base64 name, comment id, id of the comment it
 * answers, two further fields, base64 text. comment_list keeps these raw strings in display order
 * and the adapter parses them per row; the finished flag stops async results and the adapter once
 * the panel closes.
 */
package talmelia.pro.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import talmelia.pro.library.account.PostFunctions;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;

public class Comments extends Activity implements View.OnClickListener, OnDialogDoneListener {
	/**
	 * Duration in milliseconds of both the slide-in and the slide-out in animateViewMove.
	 */
	private static int ANIMATION_TIME = 250;

	/**
	 * Listing URL from the intent; its last path segment becomes listingId.
	 */
	String adUrl = "";
	String listingId = "";
	/**
	 * replyToEmail and adTitle are only base64-encoded and sent along with a new comment by
	 * PostCommentTask.
	 */
	String replyToEmail = "";
	String adTitle = "";
	/**
	 * Picked by setServerIPAddress from listingId; empty when no server could be chosen, and
	 * onCreate then calls finish().
	 */
	String serverIPAddress = "";
	/**
	 * Derived from listingId by createKey and sent as the "k" parameter with every request.
	 */
	int listingKey = 0;
	
	/**
	 * Raw seven-field comment records; after complexCommentSort their order is the row order, so
	 * list positions index straight into it.
	 */
	ArrayList<String> comment_list = new ArrayList<String>();
	LinkedHashMap<String, String> posterName = new LinkedHashMap<String, String>();
	/**
	 * Comment ids flagged during this activity instance, so each id is sent to the server at most
	 * once.
	 */
	LinkedHashMap<String, String> flaggedListing = new LinkedHashMap<String, String>();
	
	EditText commentText;
	EditText commenterName;
	TextView characterCountLabel;
	private TextWatcher mTextEditorWatcher;	
	GridView commentList;
	CommentListAdapter commentsAdapter;
	
	/**
	 * Comment id that the next post answers; "-1" marks a top-level comment and is restored after
	 * every post attempt.
	 */
	String replyToCommentId = "-1";
	
	/**
	 * One toast reused for all error messages, so a new message replaces the text instead of
	 * stacking.
	 */
	Toast xToast = null;
	
	/**
	 * Looping slide of the progress indicator, kept so hideProgressBar can cancel it.
	 */
	TranslateAnimation moveAnimation = null;
	
	/**
	 * Set only when the hide animation ends, just before finish(); tasks, delayed reads and the
	 * adapter check it so they stop touching the UI after close.
	 */
	boolean finished = false;
	
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.comments );
        
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
	    	if (extras.getString("adUrl") != null) {
		    	adUrl = extras.getString("adUrl");
	    	}
	    	if (extras.getString("replyToEmail") != null) {
		    	replyToEmail = extras.getString("replyToEmail");
	    	}
	    	if (extras.getString("adTitle") != null) {
		    	adTitle = extras.getString("adTitle");
	    	}
	    }

		if (adUrl.length() > 0) {
			String[] c = adUrl.replaceAll(".html", "").split("/");
			if (c.length > 0) {
				listingId = c[c.length - 1];
			}
		}

		// The progress overlay shows from the start because the first fetch only begins after the
		// slide-in and its delay.
		initiateLoadingProgress();
		
		Button b = (Button) findViewById(R.id.exit);
		b.setOnClickListener(this);

		Button button_share = (Button) findViewById(R.id.share);
		button_share.setOnClickListener(this);

		Button button_post = (Button) findViewById(R.id.postButton);
		button_post.setOnClickListener(this);
		
		commentText = (EditText) findViewById(R.id.commentText);
		commentText.setText("");

		commenterName = (EditText) findViewById(R.id.commenterName);
		
		characterCountLabel = (TextView) findViewById(R.id.characterCountLabel);

		// Prefills the name field from saved settings; postComment writes it back when the user
		// changes it.
		SettingsGlobals.readCommenterName(this);
		commenterName.setText(Globals.commenterName);
		
		// Shows how many of 250 characters are left and hides the post button while the text is
		// empty. Example: 12 characters gives "238 characters remaining".
		mTextEditorWatcher = new TextWatcher() {
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	int l = s.length();

	        	int remaining = 250 - l;
	        	characterCountLabel.setText(remaining + " characters remaining");

	        	boolean is_message_empty = (l < 1);
	        	((Button)findViewById(R.id.postButton)).setVisibility(is_message_empty ? View.GONE : View.VISIBLE);
	        }

	        public void afterTextChanged(Editable s) {}			
		};
		commentText.addTextChangedListener(mTextEditorWatcher);		
				

		// Both calls read listingId, so they must run after it is parsed above.
		setServerIPAddress();
		listingKey = createKey();

		// finish() only schedules the close, so the remaining setup below still runs.
		if (listingId.length() < 1) finish();
		if (serverIPAddress.length() < 1) finish();

		commentsAdapter = new CommentListAdapter();
		commentList = (GridView) findViewById(R.id.commentListView);
		commentList.setAdapter(commentsAdapter);

		// The end of this slide-in triggers the first readComments.
		animateViewMove(ShowHide.SHOW);
    }
	

	/**
	 * Post is only attempted with a non-empty name and at least 5 characters of text; otherwise an
	 * OK-only alert explains why.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.exit) {
			closeSelf();
		}
		else if (v.getId() == R.id.share) {
			// Alert id 1 is the only one onDialogDone acts on; the chosen text is matched by its
			// prefix "Text" or "Email".
			displayAlert(1, "Tell your friends about craigslist commenting using cPro!", "Text / SMS::Email", false, true);  
		}
		else if (v.getId() == R.id.postButton) {
			if (commenterName.getText().toString().length() < 1) {
				displayAlert(2, "", "Please enter your name to post a comment.", true, false);				
			}
			else if (commentText.getText().toString().length() < 5) {
				displayAlert(3, "", "Please leave a non-empty, meaningful message.", true, false);				
			}
			else {
				postComment();
			}
		}
	}

	/**
	 * Back runs the same animated close as the exit button instead of finishing at once.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {  
			closeSelf();
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Hides the soft keyboard for both the name and the comment field, whichever holds it.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(commenterName.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		imm.hideSoftInputFromWindow(commentText.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);		
	}
	
	/**
	 * The keyboard goes first; finish() happens only when the hide animation ends.
	 */
	private void closeSelf() {
		hideKeyboard();		
		animateViewMove(ShowHide.HIDE);
	}
	
	/**
	 * SHOW slides whiteBg down from half a screen height above into place and then reads comments;
	 * HIDE slides it up by a full screen height and then closes the activity. Fill-after keeps the
	 * box at its end position.
	 */
	private void animateViewMove(ShowHide moveType) {
		RelativeLayout bgBox = (RelativeLayout) findViewById(R.id.whiteBg);

		TranslateAnimation moveAnim;
		
		if (moveType == ShowHide.SHOW) {
			moveAnim = new TranslateAnimation(0, 0, -Globals.heightPx / 2, 0);			
			moveAnim.setAnimationListener(new Animation.AnimationListener() {
			    @Override
			    public void onAnimationStart(Animation arg0) {}
			    @Override
			    public void onAnimationRepeat(Animation arg0) {}
			    @Override
			    public void onAnimationEnd(Animation arg0) {
			    	int currentTimeSecs = (int) (System.currentTimeMillis() / 1000L);
	                // Waits out Globals.consecutiveCommentReadTimeout seconds since the last read.
	                // Example: timeout 5, last read 2 s ago, so delay is 3000 ms; after 5 s or
	                // more the delay stays 0.
	                int deltaSec = currentTimeSecs - Globals.lastCommentReadTimestamp;

	                int delay = 0;
	                if (deltaSec < Globals.consecutiveCommentReadTimeout) {
	                        delay = (Globals.consecutiveCommentReadTimeout - deltaSec) * 1000;
	                }

	                // This callback runs on the UI thread, so the Handler posts back to it and
	                // runOnUiThread then calls readComments directly.
	                Handler handler = new Handler();
	                handler.postDelayed(new Runnable() {
	                        @Override
	                        public void run() {
	                            runOnUiThread(new Runnable() {
	                            	@Override
	                            	public void run() {
	                            		readComments();
	                                }
	                            });
	                        }
	                }, delay);			    }
			});
		}
		else {
			moveAnim = new TranslateAnimation(0, 0, 0, -Globals.heightPx);
			moveAnim.setAnimationListener(new Animation.AnimationListener() {
			    @Override
			    public void onAnimationStart(Animation arg0) {}
			    @Override
			    public void onAnimationRepeat(Animation arg0) {}
			    @Override
			    public void onAnimationEnd(Animation arg0) {
			    	// Set before finish() so pending tasks and delayed reads see the panel as
			    	// closed.
			    	finished = true;
					finish();
			    }
			});
		}	

		moveAnim.setDuration(ANIMATION_TIME);
		moveAnim.setFillAfter(true);

		bgBox.startAnimation(moveAnim);		
	}
	
	/**
	 * The tag "alert:<id>" is how onDialogDone later tells which alert was closed.
	 */
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}
	
	/**
	 * Cancelled dialogs and tags without "alert:" are ignored; a non-numeric id stays -1 and is
	 * skipped. Only id 1 acts, mapping the chosen text to shareAppType 0 (SMS) or 1 (email).
	 */
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		if (!cancelled) {
			if (tag.startsWith("alert:")) {
				
				int alert_id = -1;
				try{ alert_id = Integer.parseInt(tag.split(":")[1]); } catch (Exception e) {}
				
				if (alert_id >= 0) {
					switch (alert_id) {
					case 1:
						if (message.toString().startsWith("Text")) {
							shareAppType(0);
						}
						else if (message.toString().startsWith("Email")) {
							shareAppType(1);
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Builds a store link from this app's package name; 1 opens an email chooser, 0 opens the SMS
	 * composer, and other values do nothing. A missing handler shows a toast instead of crashing.
	 */
	public void shareAppType(int type) {
		String appUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
		if (type == 1) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);			
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""});		
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Comment on Craigslist listings");	
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\nComment on Craigslist listings from cPro:\n" + appUrl + "\n\nEasy and fast, free mobile Craigslist app\n");		
			try {
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));			
			} catch (android.content.ActivityNotFoundException ex) {
				// The toast is created on first need and reused afterwards.
				if (xToast == null) xToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);						
				xToast.setText("Email not supported");
				xToast.show();
			}
		}
		else if (type == 0) {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);			
			sendIntent.putExtra("sms_body", "Comment on Craigslist postings from cPro:\n" + appUrl + "\n\nEasy and fast, free mobile Craigslist app\n"); 
			sendIntent.setType("vnd.android-dir/mms-sms");
			
			try {
				startActivity(sendIntent);			
			} catch (android.content.ActivityNotFoundException ex) {
				if (xToast == null) xToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);						
				xToast.setText("Texting is not supported on this device");
				xToast.show();
			}			
		}
	}
	
	/**
	 * Shows a dimmed overlay and slides the indicator endlessly across the screen, 2 s per pass.
	 */
	public void initiateLoadingProgress() {
		// reset progress bar
		((RelativeLayout)findViewById(R.id.loadingProgressBar)).setVisibility(View.VISIBLE);
		
		((RelativeLayout)findViewById(R.id.loadingProgressBar)).setBackgroundColor(Color.argb(85, 0, 0, 0));

		int screenW = getResources().getDisplayMetrics().widthPixels;

		// (int)(20 * density + 0.5) turns 20 dp into rounded pixels. Example: density 2.0 gives a
		// slide from 40 px to 40 px plus the screen width.
		moveAnimation = new TranslateAnimation((int)(20.0 * Globals.density + 0.5), (int)(20.0 * Globals.density + 0.5) + screenW, 0, 0);	
		moveAnimation.setDuration(2000);
		moveAnimation.setFillAfter(true);
		moveAnimation.setRepeatCount(TranslateAnimation.INFINITE);
		moveAnimation.setRepeatMode(Animation.INFINITE);

		((RelativeLayout)findViewById(R.id.progressBarIndicator)).startAnimation(moveAnimation);
	}

	/**
	 * Relies on moveAnimation from initiateLoadingProgress, which onCreate always calls first. The
	 * overlay turns opaque, fades over 500 ms and is then set GONE so it no longer covers the
	 * list.
	 */
	public void hideProgressBar() {
		moveAnimation.cancel();

		((RelativeLayout)findViewById(R.id.loadingProgressBar)).setBackgroundColor(Color.argb(255, 153, 51, 204));

		AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeAnimation.setDuration(500);
		fadeAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				((RelativeLayout)findViewById(R.id.loadingProgressBar)).setVisibility(View.GONE);					    			
			}
		});
	    ((RelativeLayout)findViewById(R.id.loadingProgressBar)).startAnimation(fadeAnimation);		    	
	}
	
	/**
	 * The box is made visible when the fade starts; on API 11+ its view alpha is 0 during the
	 * 0-to-1 fade and set to 1 at the end.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void revealCommentingBox() {
		AlphaAnimation revealAnimation = new AlphaAnimation(0.0f, 1.0f);
		revealAnimation.setDuration(500);
		revealAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				((RelativeLayout)findViewById(R.id.commentingBox)).setVisibility(View.VISIBLE);
				if (Build.VERSION.SDK_INT >= 11) {
					((RelativeLayout)findViewById(R.id.commentingBox)).setAlpha(0);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				if (Build.VERSION.SDK_INT >= 11) {
					((RelativeLayout)findViewById(R.id.commentingBox)).setAlpha(1);
				}
			}
		});
	    ((RelativeLayout)findViewById(R.id.commentingBox)).startAnimation(revealAnimation);		    			
	}
		
	/**
	 * After the 500 ms fade the box is set GONE, so it takes no space and gets no taps while
	 * posting.
	 */
	private void hideCommentingBox() {
		AlphaAnimation hideAnimation = new AlphaAnimation(1.0f, 0.0f);
		hideAnimation.setDuration(500);
		hideAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				((RelativeLayout)findViewById(R.id.commentingBox)).setVisibility(View.GONE);					    			
			}
		});
	    ((RelativeLayout)findViewById(R.id.commentingBox)).startAnimation(hideAnimation);		    			
	}
	            
	/**
	 * Takes the four characters from the 7th-last to the 4th-last of listingId, squares their
	 * value and keeps the last three digits. Example: "1234567890" gives "4567", 4567² = 20857489,
	 * key 489. An id shorter than 7 or non-numeric digits give 0; 9999² still fits in an int.
	 */
	private int createKey() {
		int len = listingId.length();
		
		if (len < 7) {
			return 0;
		}
		else {
			int start = len - 7;
			int end = start + 4;
			String cutout4digits = listingId.substring(start, end);
			
			int i4 = 0;
			try{ i4 = Integer.parseInt(cutout4digits); } catch (NumberFormatException e) {}
			
			return (i4 * i4) % 1000;
		}
	}
		
	/**
	 * The last three characters of listingId, read as 0..999, pick one of the comma-separated
	 * addresses at index floor(n * s / 1000). Example: 3 addresses and an id ending "890" give
	 * 2.67, so index 2. Non-numeric endings pick index 0; ids under three characters leave the
	 * address empty.
	 */
	private void setServerIPAddress() {
		String[] addr = Globals.serverIp("203.0.113.10").split(",");
		serverIPAddress = "";
		int n_addr = addr.length;
		if (n_addr > 0) {
			if (listingId.length() > 2) {
				String suffix3 = listingId.substring(listingId.length() - 3);
				
				int suffix_number = 0;
				try{ suffix_number = Integer.parseInt(suffix3); } catch (NumberFormatException e) {}
				// The clamp keeps the index at most n - 1.
				int i_addr = (int) (n_addr * suffix_number / 1000.0);
				if (i_addr > n_addr - 1) i_addr = n_addr - 1;
				
				serverIPAddress = addr[i_addr];
			}
		}		
	}
	
	/**
	 * Records the read time in Globals so that reopening soon after waits out the timeout in
	 * animateViewMove; nothing is fetched once closed.
	 */
	private void readComments() {
		if (!finished) {
			int currentTimeSecs = (int) (System.currentTimeMillis() / 1000L);
            Globals.lastCommentReadTimestamp = currentTimeSecs;

            new LoadCommentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * The URL is built on the UI thread, fetched on a pool thread, and handed to receivedComments
	 * only if the panel is still open.
	 */
	private class LoadCommentsTask extends AsyncTask<Void, Void, String> {
		String requestUrl = "";
        @Override
        public void onPreExecute() {
        	// Requests r.php with the listing id and key as query parameters.
        	requestUrl = 
    			"http://" + serverIPAddress + "/r.php?l_id=" + listingId + "&k=" + listingKey;
        }

        @Override
        public String doInBackground(Void... params) {
        	String webData = FetchHttpData.fetch(requestUrl);
            return webData;
        }

        @Override
        public void onPostExecute(String webData) {
        	if (!finished) {
        		receivedComments(webData);
        	}
        }
    }
	
	/**
	 * Only lines with exactly seven fields are kept, so blank lines and any other text are
	 * dropped. The poster name is decoded from base64 field 1 and stored under comment id field 2
	 * before sorting and switching to the list view.
	 */
	private void receivedComments(String webData) {
		String comments[] = webData.split("\n");

		for (String commentRec : comments) {
				
			String[] c = commentRec.split("-#!#-");
			if (c.length == 7) {
				comment_list.add(commentRec);

				byte[] data = Base64.decode(c[1], Base64.DEFAULT);
				String name = "";
				try
				{
					name = new String(data, "UTF-8");
				} catch (Exception e) {}
				
				posterName.put(c[2], name);
			}
		}

		complexCommentSort(comment_list);
		
		fromProgressViewToCommentsView();
	}
	
	/**
	 * Sorts oldest first by field 0, then moves replies under their parents. For each comment in
	 * order, every later record whose field 3 equals its id moves to just after it and after
	 * replies already moved, keeping their order. Moved replies are visited later by the outer
	 * loop, so their own replies land under them, giving nested threads.
	 */
	private void complexCommentSort(ArrayList<String> list) {
		if (list.size() == 0) return;
		
		// sort timeStamp first
		Collections.sort(list, new Comparator<String>() {
		     @Override
		     public int compare(String a, String b) {
		    	 String[] cA = a.split("-#!#-");
		    	 String[] cB = b.split("-#!#-");
		    	 
		    	 // a below b (newer) ==> +ve
		    	 int deltaT = Integer.parseInt(cA[0]) - Integer.parseInt(cB[0]);

		    	 // signum keeps the result at -1, 0 or 1; Collections.sort is stable, so equal
		    	 // timestamps keep arrival order.
		    	 return Integer.signum(deltaT);
		     }
		});

		
		// Example: A(id 1), B(id 2), C(answers 1), oldest first. At i = 0, C matches at j = 2
		// while insertion_index is 1, so it moves: A, C, B.
		for (int i_comment = 0; i_comment < list.size() - 1; ++i_comment) {
			String idI = list.get(i_comment).split("-#!#-")[2];
			int insertion_index = i_comment + 1;
			
			for (int j_comment = i_comment + 1; j_comment < list.size(); ++j_comment) {
				String responseJ = list.get(j_comment).split("-#!#-")[3];
				if (responseJ.compareTo(idI) == 0) {
					// A reply already right at the insertion point stays put and the point
					// advances past it.
					if (j_comment == insertion_index) {
						insertion_index++;
					}
					else {
						String jComment = list.get(j_comment);
						list.remove(j_comment);
						list.add(insertion_index, jComment);
						insertion_index++;
					}
				} 
			}
		}
		
	}

	/**
	 * Makes the tapped comment the target of the next post, focuses the text field and shows the
	 * keyboard. Positions outside the list, such as -1 for a view not in the grid, are ignored;
	 * malformed records reset to a top-level post.
	 */
	private void reply(int position) {
		if (position >= 0 && position < comment_list.size()) {
		
			String[] c = comment_list.get(position).split("-#!#-");
			
			if (c.length == 7) {
				replyToCommentId = c[2];
			}
			else {
				replyToCommentId = "-1";
			}
			
			commentText.requestFocus();
			
			InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE); 
			inputMethodManager.showSoftInput(commentText, 1);
		}
	}
	
	/**
	 * The first tap on an id records it and sends a flag request; later taps only show the
	 * "already flagged" alert. The id is recorded before the request, so it counts even if the
	 * request fails.
	 */
	private void flag(int position) {
		if (position >= 0 && position < comment_list.size()) {
		
			String[] c = comment_list.get(position).split("-#!#-");
			
			if (c.length == 7) {
				String flaggingCommentId = c[2];

				if (flaggedListing.containsKey(flaggingCommentId)) {
					displayAlert(4, "", "You flagged this comment already. Thank you.", true, false);
				}
				else {
					flaggedListing.put(flaggingCommentId, "1");
										
					if (!finished) {
						new FlagCommentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, flaggingCommentId);
					}
				}
			}
		}
	}
	
	/**
	 * The comment id arrives as the execute argument; the server reply is not read, and the
	 * thank-you alert shows whenever the panel is still open.
	 */
	private class FlagCommentTask extends AsyncTask<String, Void, String> {
		@Override
        public void onPreExecute() {}

        @Override
        public String doInBackground(String... params) {
        	String flaggingCommentId = params[0];
        	// Requests f.php with listing id, key and the flagged comment id.
        	String requestUrl = 
			"http://" + serverIPAddress + "/f.php?l_id=" + listingId + "&k=" + listingKey + "&c_id=" + flaggingCommentId;
        	String webData = FetchHttpData.fetch(requestUrl);
            return webData;
        }

        @Override
        public void onPostExecute(String webData) {
        	if (!finished) {
        		displayAlert(5, "Thank you for flagging", "On behalf of your fellow craigslist users, thanks for taking the time to flag!", true, false);
        	}
        }
    }
	
	/**
	 * Turns a Unix-seconds timestamp into whole minutes, hours or days. Example: 7500 s is 125 min
	 * and 2 h, giving "2 hours ago". 60 to 119 minutes reads "an hour ago" and 24 to 47 hours "a
	 * day ago". Future times count as 0; a non-numeric stamp parses as 0, giving "over a year
	 * ago".
	 */
	private String timeSinceCommentPosted(String timeStamp) {
		if (timeStamp.length() < 1)
			return "0 mins ago";

		int currentTimeSecs = (int) (System.currentTimeMillis() / 1000L);

		int postedTime = 0;
		try{ postedTime = Integer.parseInt(timeStamp); } catch (Exception e) {}

		int deltaT = currentTimeSecs - postedTime;
		if (deltaT < 0) deltaT = 0;

		int deltaMin = deltaT / 60;
		int deltaHr = deltaMin / 60;
		int deltaDay = deltaHr / 24;

		if (deltaMin < 1)
			return "0 mins ago";
		if (deltaMin == 1)
			return "1 min ago";
		if (deltaMin < 60)
			return deltaMin + " mins ago";
		if (deltaHr <= 1)
			return ("an hour ago");
		if (deltaHr < 24)
			return deltaHr + " hours ago";
		if (deltaDay < 2)
			return "a day ago";
		if (deltaDay > 365)
			return ("over a year ago");

		return deltaDay + " days ago";

	}
	
	/**
	 * Saves a changed name, then delays the send so posts are at least 10 s apart, with a 1 s
	 * minimum. Example: last post 4 s ago gives 6000 ms; 30 s ago gives 0, raised to 1000. The
	 * progress view shows during the wait.
	 */
	private void postComment() {
		if (Globals.commenterName.compareTo(commenterName.getText().toString()) != 0) {
			Globals.commenterName = commenterName.getText().toString();
			SettingsGlobals.saveCommenterName(this);
		}		

		int currentTimeSecs = (int) (System.currentTimeMillis() / 1000L);
        int deltaSec = currentTimeSecs - Globals.lastCommentPostTimestamp;

        int delay = 0;
        if (deltaSec < 10) {
                delay = (10 - deltaSec) * 1000;
        }
        
        Globals.lastCommentPostTimestamp = currentTimeSecs;

        if (delay < 1000) delay = 1000;

        fromCommentsViewToProgressView();

		Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	performCommentPosting();
                    }
                });
            }
        }, delay);			    
	}
	
	/**
	 * Hides the keyboard, list and commenting box and shows "posting..." with the moving progress
	 * indicator.
	 */
	private void fromCommentsViewToProgressView() {
		hideKeyboard();

		((TextView)findViewById(R.id.statusLabel)).setText("posting...");			
		((TextView)findViewById(R.id.statusLabel)).setVisibility(View.VISIBLE);

		commentList.setVisibility(View.GONE);

		initiateLoadingProgress();
		hideCommentingBox();
	}
	
	/**
	 * Used after both a load and a post attempt. With no comments the status label stays with "no
	 * posted comments"; otherwise the label hides, the grid shows and the adapter rereads
	 * comment_list.
	 */
	private void fromProgressViewToCommentsView() {
		hideProgressBar();
		revealCommentingBox();

		if (comment_list.size() < 1) {
			((TextView)findViewById(R.id.statusLabel)).setText("no posted comments");			
		}
		else {
			((TextView)findViewById(R.id.statusLabel)).setVisibility(View.GONE);
			commentList.setVisibility(View.VISIBLE);						
			commentsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The post timestamp is refreshed to the actual send time, so the 10 s spacing counts from
	 * here.
	 */
	private void performCommentPosting() {
		int currentTimeSecs = (int) (System.currentTimeMillis() / 1000L);
        Globals.lastCommentPostTimestamp = currentTimeSecs;
        
        if (!finished) {
        	new PostCommentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
	}
	
	/**
	 * Text and name are read from the views on the UI thread, encoded and posted as a multipart
	 * form on a pool thread, and the result is applied on the UI thread. The base64 name and text
	 * stay in fields so onPostExecute can build the local record without encoding again.
	 */
	private class PostCommentTask extends AsyncTask<Void, Void, String> {
		String requestUrl = "";
		String commentTextStr = "";
		String commenterNameStr = "";
		
		String name_base64 = "";
		String commentText_base64 = "";
		
        @Override
        public void onPreExecute() {
        	requestUrl = "http://" + serverIPAddress + "/p.php";

        	// The text is captured now, so edits made during the upload are not sent.
        	commentTextStr = commentText.getText().toString();
        	commenterNameStr = commenterName.getText().toString();
        }

        @TargetApi(9)
		@Override
        public String doInBackground(Void... params) {
        	// first encode all texts in base64
        	byte[] data = null;
        	
        	// Each text becomes UTF-8 bytes and then base64 with NO_WRAP, so no line breaks enter
        	// the form value; this is the encoding receivedComments decodes.
        	try {
        		data = replyToEmail.getBytes("UTF-8");
        	} catch (Exception e) {}
            String replyTo_base64 = Base64.encodeToString(data, Base64.NO_WRAP);

            data = null;
            try {
        		data = adTitle.getBytes("UTF-8");
        	} catch (Exception e) {}
        	String title_base64 = Base64.encodeToString(data, Base64.NO_WRAP);

        	data = null;
        	try {
        		data = commenterNameStr.getBytes("UTF-8");
        	} catch (Exception e) {}
        	name_base64 = Base64.encodeToString(data, Base64.NO_WRAP);

        	data = null;
        	try {
        		data = commentTextStr.getBytes("UTF-8");
        	} catch (Exception e) {}
        	commentText_base64 = Base64.encodeToString(data, Base64.NO_WRAP);
        	
    		// r_id carries replyToCommentId, "-1" for a top-level comment.
    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    		nameValuePairs.add(new BasicNameValuePair("l_id", listingId));
    		nameValuePairs.add(new BasicNameValuePair("r_to", replyTo_base64));
    		nameValuePairs.add(new BasicNameValuePair("title", title_base64));
    		nameValuePairs.add(new BasicNameValuePair("k", "" + listingKey));
    		nameValuePairs.add(new BasicNameValuePair("r_id", replyToCommentId));
    		nameValuePairs.add(new BasicNameValuePair("name", name_base64));
    		nameValuePairs.add(new BasicNameValuePair("comm", commentText_base64));
    		           
            if (Build.VERSION.SDK_INT >= 9){
	            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    		StrictMode.setThreadPolicy(policy);
            }
    		
    		HttpPost post = new HttpPost(requestUrl);
    		HttpResponse response = null;
    		BasicResponseHandler myHandler = new BasicResponseHandler();            		
    		String postingResult = "";

    		try {
    			// Each pair becomes a text part of a browser-compatible multipart form.
    			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
    			for(int index=0; index < nameValuePairs.size(); index++) {
    				entity.addPart(nameValuePairs.get(index).getName(), new StringBody(nameValuePairs.get(index).getValue()));
    			}
    			post.setEntity(entity);
    		} catch (Exception e) {}
    		// One HTTP client is created on first use and kept in Globals for later requests.
    		if (Globals.client == null) Globals.client = PostFunctions.getClient();
    		try {
    			// If execution fails, response stays null, handleResponse throws and the empty
    			// result later shows the failure alert; error statuses also throw there.
    			response = Globals.client.execute(post);
    		} catch (Exception e) {}
    		try {
    			postingResult = myHandler.handleResponse(response);
    		} catch (Exception e) {}
    		
            return postingResult;
        }

        @Override
        public void onPostExecute(String postingResult) {
        	if (!finished) {
    			// Success replies contain "comment_id:" and the new id. Example: "comment_id:42"
    			// gives postingIdStr "42".
    			if (postingResult.contains("comment_id:")) {
    				commentText.setText("");
    				((Button)findViewById(R.id.postButton)).setVisibility(View.GONE);
    				String postingIdStr = postingResult.replace("comment_id:", "");

    				int postingId = 0;
    				try{ postingId = Integer.parseInt(postingIdStr); } catch (Exception e) {}
    				
    				// With an id that is not a positive number the text is still cleared, but no
    				// local record is added.
    				if (postingId > 0) {
    					posterName.put(postingIdStr, commenterNameStr);
    					
    					// add new insertion to end of comment_list
    					int currentTimeSecs = (int) (System.currentTimeMillis() / 1000L);
    					
    					// Builds the same seven-field record a load would return (now, name, new
    					// id, reply target, two "0" fields, text), so the comment shows without a
    					// refetch.
    					String newComment = "" + currentTimeSecs;
    					newComment += "-#!#-" + name_base64;
    					newComment += "-#!#-" + postingIdStr;
    					newComment += "-#!#-" + replyToCommentId;
    					newComment += "-#!#-" + "0";
    					newComment += "-#!#-" + "0";
    					newComment += "-#!#-" + commentText_base64;

    					comment_list.add(newComment);    					
    				}    
    			}
    			else {
    				displayAlert(6, "", "Your comment could not be posted. Please try again.", true, false);
    			}

                // Reset after success or failure so the next post is top-level unless Reply is
                // tapped again; sorting places a new reply under its parent.
                replyToCommentId = "-1";
                complexCommentSort(comment_list);
        		fromProgressViewToCommentsView();
        	}
        }
    }

	
	/**
	 * Rows come straight from comment_list by position; the count drops to 0 once the panel is
	 * closing, so no rows are drawn.
	 */
	public class CommentListAdapter extends BaseAdapter {
		
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return finished ? 0 : comment_list.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (!finished) {
				ViewHolder holder;

				// Row views are inflated once and their children kept in a ViewHolder tag, so
				// recycled rows skip the lookups.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.comment_row, parent, false);

					holder = new ViewHolder();

					holder.row = (RelativeLayout) convertView.findViewById(R.id.row);
					holder.leftInsert = (RelativeLayout) convertView.findViewById(R.id.leftInsert);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.time = (TextView) convertView.findViewById(R.id.time);
					holder.description = (TextView) convertView.findViewById(R.id.description);
					holder.reply = (Button) convertView.findViewById(R.id.reply);
					holder.flag = (Button) convertView.findViewById(R.id.flag);

					convertView.setTag(holder);
				}
				else {
					holder = (ViewHolder) convertView.getTag();
				}

				populateCell(position, convertView, holder);
			}

			return convertView;
		}
		
		/**
		 * Decodes text and name from base64, fills the row and sets the relative time. Records
		 * without seven fields leave the recycled row's previous contents.
		 */
		private void populateCell(int position, View convertView, ViewHolder holder) {
			if (position < comment_list.size()) {
				
				String[] c = comment_list.get(position).split("-#!#-");
				if (c.length == 7) {
					
					String responseToName = "";
					// Parent ids "-1" and "0" mean no parent. Any other id shows the left indent
					// and, if the parent's poster is known, appends it: "Ann" answering a comment
					// by "Bob" shows "Ann @Bob".
					if (c[3].compareTo("-1") != 0 && c[3].compareTo("0") != 0) {
						holder.leftInsert.setVisibility(View.VISIBLE);

						if (posterName.containsKey(c[3])) {
							responseToName = posterName.get(c[3]);
						}
					} 
					else {
						holder.leftInsert.setVisibility(View.GONE);
					}

		    		byte[] data = Base64.decode(c[6], Base64.DEFAULT);
		    		String commentText = "";
		    		try
					{
		    			commentText = new String(data, "UTF-8");
					} catch (Exception e) {}

		    		holder.description.setText(commentText);

		    		// Every row shares the two listeners; the row position is found at click time
		    		// because recycled views change rows.
		    		holder.reply.setOnClickListener(mOnReplyClickListener);
		    		holder.flag.setOnClickListener(mOnFlagClickListener);

					String name = "";
		    		data = Base64.decode(c[1], Base64.DEFAULT);
		    		try
					{
		    			name = new String(data, "UTF-8");
					} catch (Exception e) {}
		    		
					if (responseToName.length() > 0) {
						name += " @" + responseToName;
					}
					
					holder.name.setText(name);

					String timestamp = timeSinceCommentPosted(c[0]);
					holder.time.setText(timestamp);
				}
			}
		}

		/**
		 * Cached child views of one comment row.
		 */
		public class ViewHolder {
			RelativeLayout row;
			RelativeLayout leftInsert;
			TextView name;
			TextView time;
			TextView description;
			Button reply;
			Button flag;
		}

		private View.OnClickListener mOnReplyClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's parent lies within the row, so getPositionForView finds that row's
				// position; reply and flag ignore an invalid position.
				int position = commentList.getPositionForView((View) v.getParent());
				reply(position);
			}
		};
		
		private View.OnClickListener mOnFlagClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = commentList.getPositionForView((View) v.getParent());
				flag(position);
			}
		};
	}

	/**
	 * Direction for animateViewMove: slide the panel in or out.
	 */
	private enum ShowHide {
		SHOW,
		HIDE
	}	
}
