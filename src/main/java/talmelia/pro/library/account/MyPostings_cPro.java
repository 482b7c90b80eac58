/*
 * Shows the signed-in account's postings as a list and lets each one be edited, deleted or
 * reposted, with a live countdown until a repost is allowed. On create, LoadPostingsTask fetches
 * the postings string from the account server, splits it into field-separated records held in
 * postings, and records the offset between the local and server clocks; a Session expired reply
 * first triggers one LoginTask that logs in again and reloads. PostingsListAdapter binds each
 * record to a row, and taps go through toggleRowState or actionButton, which mark per-position
 * state in three string maps and start the repost, edit or delete tasks. Each task's onPostExecute
 * updates the record and its row. A one-thread scheduler ticks each second to redraw counting-down
 * repost buttons, stops once exiting is set, and is started again by onResume.
 */
package talmelia.pro.library.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class MyPostings_cPro extends Activity implements OnClickListener, OnDialogDoneListener {
	/**
	 * Counts re-login attempts after a Session expired reply; it is never reset, so one activity
	 * instance runs LoginTask at most once before sending the user back to the main screen to sign
	 * in.
	 */
	int relogin_count = 0;
	/**
	 * Position of the row whose delete button was tapped, held while the confirm dialog is open
	 * and read back in onDialogDone.
	 */
	int cached_position;
	/**
	 * Clock values in Unix seconds; timeDiff is local time minus server time, set when the
	 * postings load, so subtracting it from the local clock estimates server time for the repost
	 * countdown.
	 */
	int currentTimeSecs=0, serverTimeSecs=0, timeDiff;
	Button exit;
	ProgressBar progressBar;
	ArrayList<String> postings;
	ListView postingsList;
	PostingsListAdapter postingsListAdapter;
	/**
	 * Separates the fields of one posting record: 0 is category::subcategory, 1 title, 2 created
	 * time, 3 last update time, 4 price, 5 status, 6 posting server number, 7 posting id; every
	 * reader of a record requires at least 8 fields.
	 */
	String fieldSeparator = "#_=#";
	TextView noPostingsText;
	ScheduledExecutorService executor;
	/**
	 * Per-row state keyed by the row position as a string: listingBeingUpdated set to 1 shows the
	 * row's progress block while a task runs, buttonsHidden holds 0 when the row's buttons are
	 * shown, and inactiveRepostingRow lists rows whose repost button is still counting down.
	 */
	HashMap<String, String> listingBeingUpdated = new HashMap<String, String>();
	HashMap<String, String> buttonsHidden = new HashMap<String, String>();
	HashMap<String, String> inactiveRepostingRow = new HashMap<String, String>();
	/**
	 * Set when the screen is left; the label timer checks it on each tick and shuts its executor
	 * down.
	 */
	boolean exiting = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mypostings_cpro);
		
		// Clears posting data from an earlier edit; EditPostingTask fills it again only after a
		// successful fetch.
		Globals.editPostingInfo = "";
		postings = new ArrayList<String>();
		// Registered here and unregistered in onDestroy, so forced top-post requests are received
		// for as long as this activity exists, even while it is stopped.
		LocalBroadcastManager.getInstance(this).registerReceiver(forcedTopPostReceiver, new IntentFilter("ForcedTopPost"));
		
		exit = (Button)findViewById(R.id.exit);
		exit.setOnClickListener(this);
		progressBar = (ProgressBar)findViewById(R.id.progress);
		
		postingsList = (ListView)findViewById(R.id.postingsList);
		postingsListAdapter = new PostingsListAdapter();
		postingsList.setAdapter(postingsListAdapter);

		noPostingsText = (TextView)findViewById(R.id.noPostingsText);
		noPostingsText.setOnClickListener(this);
		
		// Only the spinner shows until LoadPostingsTask decides between the list and the
		// empty-state text.
		progressBar.setVisibility(View.VISIBLE);
		postingsList.setVisibility(View.GONE);
		noPostingsText.setVisibility(View.GONE);
		
		new LoadPostingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		exiting = false;
		// refresh repost time labels, again after the countdown stopped on leaving
		if (executor == null || executor.isShutdown()) {
			// An executor that was shut down cannot take new tasks, so a fresh one is made; the
			// first tick runs at once, then one per second.
			executor = Executors.newScheduledThreadPool(1);
			executor.scheduleAtFixedRate(repostTimeLabelUpdatesRunnable, 0, 1, TimeUnit.SECONDS);
		}
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(forcedTopPostReceiver);
		super.onDestroy();
	}
	
	// A paid top-posting from the coins screen reposts at once, without the 24-hour wait
	private BroadcastReceiver forcedTopPostReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RepostPostingTask repostTask = new RepostPostingTask();
			repostTask.forced = true;
			// With no i_posting extra the index defaults to postings.size(), one past the last
			// row, so doInBackground finds no record and reports a corrupted posting record.
			// Forced reposts do not go through actionButton, so no progress block is shown before
			// the task runs.
			repostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent.getIntExtra("i_posting", postings.size()));
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Marks the screen as leaving so the label timer stops on its next tick; the key is
			// still passed on so the default back handling runs.
			exiting = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		exiting = true;
		super.onStop();
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.exit) {
			returnToTheMainScreen();
		} else if (v.getId() == R.id.noPostingsText) {
			// Tapping the empty-state text returns to the main screen with redirectToNewPosting
			// set, as that text offers.
			Intent returnIntent = new Intent(this, MainScreen_cPro.class);
			returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			setResult(RESULT_OK, returnIntent);
			returnIntent.putExtra("redirectToNewPosting", "1");
			exiting = true;
			finish();
		}
	}
	
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
        AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
        // The tag carries the alert id, for example alert:2, which onDialogDone parses back out.
        adf.show(getFragmentManager().beginTransaction(), "alert:"+alert_id);
    }
    
    @Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
    	if (!cancelled && tag.startsWith("alert:")) {
    		int alert_id = -1;
    		try {
    			// A tag like alert:2 yields 2; nothing after the colon or a non-number leaves
    			// alert_id at -1 and no action runs.
    			alert_id = Integer.parseInt(tag.split(":")[1]);
    		} catch (Exception e) { }

    	 	if (alert_id >= 0) {
    	 		switch (alert_id) {
    	 			// Alert 2 is the delete confirmation; OK deletes the row saved in
    	 			// cached_position.
    	 			case 2:
    	 				actionButton(cached_position, 2);
    	 				break;
    	 		}
    	 	}
    	} else if (cancelled && tag.startsWith("alert:")) {
    		int alert_id = -1;
    		try {
    			alert_id = Integer.parseInt(tag.split(":")[1]);
    		} catch (Exception e) { }

    	 	if (alert_id >= 0) {
    	 		// Cancelling any alert takes no action; the switch has only a default case.
    	 		switch (alert_id) {
    	 			default:
    	 				break;
    	 		}
    	 	}
    	}
	}
    
    private void returnToTheMainScreen() {
    	Intent intent2 = new Intent(this, MainScreen_cPro.class);		
		// Clears activities above the main screen and reuses its existing instance instead of
		// stacking a new one; finish is not called here.
		intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent2);
    }
    
    private void noPostings() {
    	noPostingsText.setVisibility(View.VISIBLE);
    	noPostingsText.setText(Html.fromHtml("No postings yet. <b>Post</b> a new listing."));
    }

    private void needMainRelogin() {
    	// Used after the single retry login has not restored the session: returns to the main
    	// screen with needRelogin set and closes this screen.
    	Intent returnIntent = new Intent(this, MainScreen_cPro.class);
		returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		setResult(RESULT_OK, returnIntent);
		returnIntent.putExtra("needRelogin", "1");
		exiting = true;
		finish();
    }

    private void displayPostings() {
    	noPostingsText.setVisibility(View.GONE);
    	// Row state is keyed by position, so it is reset for the new list; every row then starts
    	// with its buttons hidden and no progress block.
    	buttonsHidden.clear();
    	listingBeingUpdated.clear();
    	
    	postingsListAdapter.notifyDataSetChanged();
    	postingsList.setVisibility(View.VISIBLE);
    }
    
    private String formattedDate(int timestamp) {
    	// The seconds are widened to long before multiplying; in int arithmetic any time past
    	// about 2,147,483 seconds would overflow. Formatting uses the device's default time zone
    	// and locale.
    	Date d = new Date(timestamp * 1000L);
	    SimpleDateFormat dt = new SimpleDateFormat("MMM d, yyyy HH:mm");
	    return dt.format(d);
    }
    
    /**
     * Finds the key of Globals.cpro_categories whose code part equals cat_code, then the entry in
     * its list whose code part equals subcat_code, and returns that entry's name part. If either
     * code is not found it returns subcat_code unchanged. Every key and entry it reads must
     * contain ' :: ', since index 1 of the split is read without a check.
     */
    private String getSubcatName(String cat_code, String subcat_code) {
    	String s;
    	for (int i=0; i < Globals.cpro_categories.size(); i++) {
			String categoryStr = (String)Globals.cpro_categories.keySet().toArray()[i];
			String[] c = categoryStr.split(" :: ");
			s = c[0];
			String s1 = c[1];
			if (cat_code.equals(s)) {
				for (int j=0; j < Globals.cpro_categories.get(categoryStr).size(); j++) {
					String[] f = Globals.cpro_categories.get(categoryStr).get(j).split(" :: ");
					s = f[0];
					String s2 = f[1];
					if (subcat_code.equals(s)) {
						return s2;
					}
				}
			}
    	}
    	return subcat_code;
    }
    
    private void toggleRowState(int position, View row) {
    	// Flips buttonsHidden between 0 (buttons shown) and 1 (hidden); a row with no entry counts
    	// as hidden, so the first tap stores 0 and shows the buttons, the second stores 1, the
    	// third 0 again.
    	if (buttonsHidden.containsKey("" + position) && !buttonsHidden.get("" + position).equals("1")) {
    		buttonsHidden.put("" + position, "1");
    	} else {
    		buttonsHidden.put("" + position, "0");
    	}

    	resetRow(row, position);
    }
    
    private void resetRow(View row, int position) {
    	// Tasks start with position -1, so a reset before a position is set does nothing.
    	if (position < 0) {
    		return;
    	}
    	
    	if (row == null) {
    		// For rows off screen this returns a newly built row that is not displayed, so changes
    		// made to it only appear once bindView runs for that row again.
    		row = getViewByPosition(position, postingsList);
    	}
    	
    	RelativeLayout buttonsBlock = (RelativeLayout)row.findViewById(R.id.buttonsBlock);
    	RelativeLayout progressBlock = (RelativeLayout)row.findViewById(R.id.progressBlock);
    	
    	// Buttons are shown only when the entry exists and is not 1; a row that is being updated
    	// always hides them behind the progress block.
    	boolean hideButtons = !(buttonsHidden.containsKey("" + position) && !buttonsHidden.get("" + position).equals("1"));
    	boolean hideProgress = !(listingBeingUpdated.containsKey("" + position) && listingBeingUpdated.get("" + position).equals("1"));
    	if (!hideProgress) {
    		hideButtons = true;
    	}
    	
    	if (hideButtons) {
    		buttonsBlock.setVisibility(View.INVISIBLE);
    		LayoutParams params = (LayoutParams)buttonsBlock.getLayoutParams();
            // Zero height collapses the block; INVISIBLE alone would keep its space in the row.
            params.height = 0;
            buttonsBlock.setLayoutParams(params);
    	} else {
    		buttonsBlock.setVisibility(View.VISIBLE);
    		LayoutParams params = (LayoutParams)buttonsBlock.getLayoutParams();
            params.height = LayoutParams.WRAP_CONTENT;
            buttonsBlock.setLayoutParams(params);
    	}
    	progressBlock.setVisibility(hideProgress ? View.GONE : View.VISIBLE);
    	
    	Button repostPostingButton = (Button)row.findViewById(R.id.repostPostingButton);
  		if (repostPostingButton != null) {
	    	String[] r;
	    	int timestamp_updated = 0;
	    	// If the record is missing or malformed, timestamp_updated stays 0, far more than 24
	    	// hours back, so the button comes out enabled.
	    	if (position < postings.size()) {
	    		r = postings.get(position).split(fieldSeparator);
	    		if (r.length >= 8) {
	    			String[] cs = r[0].split("::");
	    			if (cs.length == 2) {
	    				timestamp_updated = Globals.parseBoundedInteger(r[3], 0, 0, Integer.MAX_VALUE);
	    			}
	    		}
	    	}
	    	
	    	// An empty string means the 24-hour wait is over; otherwise the row is put in
	    	// inactiveRepostingRow so the timer keeps redrawing it each second.
	    	String t_str = repostButtonActivationTimeStr(timestamp_updated);
	    	if (t_str.length() > 0) {
	    		repostPostingButton.setText("Repost in:\n" + t_str);
	    		repostPostingButton.setEnabled(false);
	    		repostPostingButton.setBackgroundColor(Color.parseColor("#777777"));
	    		inactiveRepostingRow.put("" + position, "1");
	    	} else {
	    		repostPostingButton.setText("Repost");
	    		repostPostingButton.setEnabled(true);
	    		repostPostingButton.setBackgroundResource(R.color.action_button);
	    		if (inactiveRepostingRow.containsKey("" + position)) {
	    			inactiveRepostingRow.remove("" + position);
	    		}
	    	}
  		}
    }
    
    /**
     * Returns the live child when pos is on screen, mapping list position to child index by
     * subtracting the first visible position (pos 7 with first visible 5 is child 2); otherwise
     * asks the adapter for a fresh row with no recycled view.
     */
    public View getViewByPosition(int pos, ListView listView) {
	    final int firstListItemPosition = listView.getFirstVisiblePosition();
	    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

	    View childAt;
	    if (pos < firstListItemPosition || pos > lastListItemPosition) {
	        childAt = listView.getAdapter().getView(pos, null, listView);
	    } else {
	        final int childIndex = pos - firstListItemPosition;
	        childAt = listView.getChildAt(childIndex);
	    }
	    
	    return childAt;
	}

    /**
     * Rows read postings directly by position, so getItem and getItemId play no part in lookups;
     * notifyDataSetChanged must follow any change to postings.
     */
    public class PostingsListAdapter extends BaseAdapter {
		public PostingsListAdapter() {
		}
		
		public int getCount() {
			return postings.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// The list reuses rows, so a recycled row is only rebound, while a missing one is
			// inflated first.
			if (row == null) {
				row = newView(position, parent);
			}

			bindView(position, row);
			return row;
		}

		private View newView(int position, ViewGroup parent) {
			return getLayoutInflater().inflate(R.layout.cpro_posting_row, parent, false);
		}

		private void bindView(final int position, View row) {
			TextView titleText = (TextView)row.findViewById(R.id.titleText);
			TextView priceText = (TextView)row.findViewById(R.id.priceText);
			TextView detailsText = (TextView)row.findViewById(R.id.detailsText);
			RelativeLayout postingStatus = (RelativeLayout)row.findViewById(R.id.postingStatus);
			TextView postingStatusText = (TextView)row.findViewById(R.id.postingStatusText);
			
			String[] r;
			// Texts are filled only for well-formed records; a malformed one keeps whatever text
			// the reused row last showed.
			if (position < postings.size()) {
				r = postings.get(position).split(fieldSeparator);
	    		if (r.length >= 8) {
	    			String[] cs = r[0].split("::");
	    			if (cs.length == 2) {
	    				String categ_code = cs[0];
	    				String subcateg_code = cs[1];
	    				String subcatName = getSubcatName(categ_code, subcateg_code);
	    				
	    				String short_title = r[1];
	    				int timestamp = Globals.parseBoundedInteger(r[2], 0, 0, Integer.MAX_VALUE);
	    				int timestamp_updated = Globals.parseBoundedInteger(r[3], 0, 0, Integer.MAX_VALUE);
	    				String price = r[4];
	    				String posting_status = r[5];
	    				String s = r[6];
	    	    		String s1 = r[7];
	    				
	    	    		// Status 2 shows the row as flagged; any other value shows it as active.
	    	    		if (posting_status.equals("2")) {
	    	    			postingStatus.setBackgroundColor(Color.parseColor("#cc5555"));
	            			postingStatusText.setText("flagged");
	    	    		} else {
	    	    			postingStatus.setBackgroundColor(Color.parseColor("#55cc55"));
	    	    			postingStatusText.setText(" active");
	    	    		}
	    	    		
	    	    		// Prices get a dollar sign unless the category code is ppp or the price is
	    	    		// empty; for example 25 shows as $25.
	    	    		if (!"ppp".equals(categ_code) && price.length()>0) {
	    	    			price = "$"+price;
	    	    		}
	    	    		
	    	    		// The details line shows the last update time, the one a repost moves, not
	    	    		// the creation time in field 2.
	    	    		String dStr_updated = formattedDate(timestamp_updated);
	    				
	    				titleText.setText(short_title);
	    				priceText.setText(price);
	    				detailsText.setText(subcatName+" ・ "+dStr_updated);
	    			}
	    		}
			}

    		// resetRow sets button, progress and countdown state for this position, since a
    		// recycled row may still show another row's state.
    		resetRow(row, position);

			// Listeners are set on every bind because rows are recycled and each listener must
			// capture the position the row currently shows.
			Button editPostingButton = (Button)row.findViewById(R.id.editPostingButton);
  			editPostingButton.setOnClickListener(new OnClickListener() {
  				@Override
  				public void onClick(View v) {
  					actionButton(position, 1);
  				}
  			});
  			
  			Button deletePostingButton = (Button)row.findViewById(R.id.deletePostingButton);
  			deletePostingButton.setOnClickListener(new OnClickListener() {
  				@Override
  				public void onClick(View v) {
  					// The position is saved because the alert answer comes back later through
  					// onDialogDone, which only receives the alert tag.
  					cached_position = position; 
  					displayAlert(2, "", "Would you like to delete this posting from cPro Marketplace?", true, true);
  				}
  			});
  			
  			Button repostPostingButton = (Button)row.findViewById(R.id.repostPostingButton);
  			repostPostingButton.setOnClickListener(new OnClickListener() {
  				@Override
  				public void onClick(View v) {
  					actionButton(position, 3);
  				}
  			});
  			
  			row.setOnClickListener(new OnClickListener() {
  				@Override
  				public void onClick(View view) {
  					toggleRowState(position, view);
  				}
  			});
		}
	}
    
    /**
     * Hides the row's buttons and shows its progress block before the task starts, then picks the
     * task by type: 1 edit, 2 delete, 3 repost. Each task's onPostExecute sets listingBeingUpdated
     * back to 0 for that position.
     */
    private void actionButton(int position, int type) {
 	   	buttonsHidden.put("" + position, "1");
		listingBeingUpdated.put("" + position, "1");
		resetRow(null, position);
    
	  	if (type == 2) {
	  		new DeletePostingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer(position));
		} else if (type == 3) {
			new RepostPostingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer(position));
		} else if (type == 1) {
			new EditPostingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer(position));
		}
    }

    Runnable repostTimeLabelUpdatesRunnable = new Runnable() {
        public void run() {
            // Runs on the scheduler thread once a second; once exiting is set, shutdown stops
            // later periodic runs while this tick carries on.
            if (exiting) {
                executor.shutdown();
            }

            // Nothing to redraw when no repost button is counting down.
            if (inactiveRepostingRow.size() == 0) {
            	return;
            }
            
            runOnUiThread(new Runnable() {
				public void run() {
					// The keys are copied because resetRow removes entries from
					// inactiveRepostingRow when a countdown ends, and removing from a map while
					// iterating its key set would throw.
					for(String k : new ArrayList<String>(inactiveRepostingRow.keySet())) {
						int p = Globals.parseBoundedInteger(k, -1, -1, Integer.MAX_VALUE);
						// Keys past the end of postings, as after a delete shortens the list, are
						// skipped.
						if ((p > -1) && (p < postings.size())) {
							resetRow(null, p);
						}
	        	    }
				}
			});
        }
    };

    /**
     * Returns the time left before a repost is allowed as hours and minutes, minutes and seconds,
     * or seconds, and an empty string once 24 hours have passed since t_stamp. Example: t_stamp
     * 1000 and estimated server time 80000 give 79000 elapsed and 7400 left, which shows as 2h 3m
     * with the 20 seconds dropped.
     */
    private String repostButtonActivationTimeStr(int t_stamp) {
    	currentTimeSecs = (int)(System.currentTimeMillis() / 1000L);
    	int t = currentTimeSecs;
    	t -= timeDiff;

    	int min_sec = 24 * 60 * 60;
    	String s = "";
    	if ((t - t_stamp) < min_sec) {
        	int rem_time = min_sec - (t - t_stamp);
        	// seconds remaining to repost

        	int h = rem_time / 3600;
        	rem_time -= h*3600;
        	int m = rem_time / 60;
        	int s1 = rem_time - m*60;
	    		    	
        	// Zero elapsed leaves 86400 and shows 24h 0m; with 30 seconds left it shows 30s.
        	if (h > 0) {
        		s = h+"h "+m+"m";
        	} else if (m > 0) {
        		s = m+"m "+s1+"s";
        	} else if (s1 > 0) {
        		s = s1+"s";
        	}
    	}
    	
    	return s;
    }
    
    /**
     * Reposts a record in two steps: first on its own posting server, whose reply carries a new
     * time after a colon, then on the account server with that time. Replies starting error: are
     * passed through; empty replies become error messages. The broadcast receiver sets forced so a
     * successful repost is reported back.
     */
    private class RepostPostingTask extends AsyncTask<Integer, Void, String> {
    	int position = -1;
    	boolean forced = false;
    	/**
    	 * Time taken from the first server's reply, written into field 3 of the record on success.
    	 */
    	String updated_timestamp;
    	
		@Override
		public void onPreExecute() {
		}
		
		@Override
		public String doInBackground(Integer... params) {
			// A position past the end, or a record with fewer than 8 fields, leaves both ids empty
			// and leads to the corrupted-record error.
			position = params[0];
			
			String posting_id = "";
			String center_id = "";
			
			String[] r;
			if (position < postings.size()) {
				r = postings.get(position).split(fieldSeparator);
	    		if (r.length >= 8) {
	    			String[] cs = r[0].split("::");
	    			if (cs.length == 2) {
	    				center_id = r[6];
	    				posting_id = r[7];
	    			}
	    		}
			}
			
			String postData_Response = "";
			if ((posting_id.length() != 0) && (center_id.length() != 0)) {
				HashMap<String, String> postData = new HashMap<String, String>();
				postData.put("s", Globals.cProAccount.session_id);
				postData.put("posting_id", posting_id);
				postData.put("user_id", Globals.cProAccount.user_id);

				// The posting server host is built from the record's field 6.
				String REPOST_URL = "https://s" + center_id + ".cpromarket.com/g/rp.x";
				postData_Response = cProHttp.makeRequest("POST", REPOST_URL, postData, false);
				if (postData_Response.length() == 0) {
					postData_Response = "error:The posting server is not responding. Please try again in a few minutes.";
				} else if (postData_Response.startsWith("error:")) {
					
				} else {
					// The first reply must split on colons into exactly two parts with a non-empty
					// second part, as x:5000 gives 5000; any other form is treated as an incorrect
					// server response.
					String[] rt = postData_Response.split(":");
					if (rt.length == 2 && rt[1].length() != 0) {
						updated_timestamp = rt[1];
						
						postData.clear();
						postData.put("s", Globals.cProAccount.session_id);
						postData.put("posting_id", posting_id);
						postData.put("timestamp", updated_timestamp);

						REPOST_URL = "https://" + Globals.CPA_HTTP + "/a/up.x";
						postData_Response = cProHttp.makeRequest("POST", REPOST_URL, postData, false);
						if (postData_Response.length() == 0) {
							postData_Response = "error:The posting server #2 is not responding. Please try again in a few minutes.";
						}
					} else {
						postData_Response = "error:Incorrect server response.";
					}
				}
			} else {
				postData_Response = "error:Corrupted posting record. Please contact support for help with this posting.";
			}
			
			return postData_Response;
		}
		
		@Override
		public void onPostExecute(String postData_Response) {
			// Progress is cleared before the result is shown, whether or not the repost worked.
			listingBeingUpdated.put("" + position, "0");
			resetRow(null, position);
			if (postData_Response.startsWith("error:")) {
				displayAlert(1, "", postData_Response.replace("error:", "Error. "), true, false);
			} else {
				if (position < postings.size()) {
					View row = getViewByPosition(position, postingsList);
					TextView detailsText = (TextView)row.findViewById(R.id.detailsText);
					
					String[] r = postings.get(position).split(fieldSeparator);
					String subcatName = "";
					
		    		if (r.length >= 8) {
		    			String[] cs = r[0].split("::");
		    			if (cs.length == 2) {
		    				String categ_code = cs[0];
		    				String subcateg_code = cs[1];
		    				subcatName = getSubcatName(categ_code, subcateg_code);
		    				// Only field 3 changes; the record is joined back with the same
		    				// separator so later reads see the new time and resetRow starts a
		    				// fresh 24-hour countdown.
		    				r[3] = updated_timestamp;
		    			}
		    		}
		    		
		    		String new_posting_record = StringUtils.join(r, fieldSeparator);
		    		postings.set(position, new_posting_record);

		    		int timestamp_updated = Globals.parseBoundedInteger(r[3], 0, 0, Integer.MAX_VALUE);
					String dStr_updated = formattedDate(timestamp_updated);

					detailsText.setText(subcatName+" ・ "+dStr_updated);

					resetRow(null, position);
				}
				
				// ForcedTopPostFinishedOk is sent only for a forced repost, and only on success.
				if (forced) LocalBroadcastManager.getInstance(MyPostings_cPro.this).sendBroadcast(new Intent("ForcedTopPostFinishedOk"));
				displayAlert(1, "", "This posting has been top-posted. You can repost a posting every 24 hours.", true, false);
			}
		}
    }
    
    /**
     * Fetches a posting's details from its posting server for editing on the main screen. A reply
     * starting result: is trimmed and loses that prefix plus one leading { and one trailing },
     * then gets a center_id pair appended; result:{"a":"1"} from server 3 becomes
     * "a":"1","center_id":"3". Any other reply becomes the not-responding error.
     */
    private class EditPostingTask extends AsyncTask<Integer, Void, String> {
    	int position = -1;
    	
		@Override
		public void onPreExecute() {
		}
		
		@Override
		public String doInBackground(Integer... params) {
			position = params[0];
			
			String posting_id = "";
			String center_id = "";
			
			String[] r;
			if (position < postings.size()) {
				r = postings.get(position).split(fieldSeparator);
	    		if (r.length >= 8) {
	    			String[] cs = r[0].split("::");
	    			if (cs.length == 2) {
	    				center_id = r[6];
	    				posting_id = r[7];
	    			}
	    		}
			}
			
			String postData_Response = "";
			if ((posting_id.length() != 0) && (center_id.length() != 0)) {
				HashMap<String, String> postData = new HashMap<String, String>();
				postData.put("posting_id", posting_id);
				postData.put("user_id", Globals.cProAccount.user_id);

				String urlStr = "http://s" + center_id + ".cpromarket.com/t/dt.x";
				postData_Response = cProHttp.makeRequest("POST", urlStr, postData, false);
				if (postData_Response.length() != 0 && postData_Response.startsWith("result:")) {
					postData_Response = postData_Response.trim();
					postData_Response = postData_Response.replace("result:", "").replaceAll("^\\{", "").replaceAll("\\}$","");
					
					postData_Response += ","+"\"center_id\":\""+center_id+"\"";
				} else {
					postData_Response = "error:The posting server is not responding. Please try again in a few minutes.";
				}
			} else {
				postData_Response = "error:Corrupted posting record. Please contact support for help with this posting.";
			}
			return postData_Response;
		}
		
		@Override
		public void onPostExecute(String postData_Response) {
			listingBeingUpdated.put("" + position, "0");
			resetRow(null, position);

			if (postData_Response.startsWith("error:") || postData_Response.length() == 0) {
				displayAlert(1, "", postData_Response.replace("error:", "Error. "), true, false);
			} else {
				// On success the fetched fields go to Globals.editPostingInfo and the screen
				// closes with redirectToNewPosting set, handing the edit to the main screen.
				Globals.editPostingInfo = postData_Response;
					
				Intent returnIntent = new Intent(MyPostings_cPro.this, MainScreen_cPro.class);
				returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				setResult(RESULT_OK, returnIntent);
				returnIntent.putExtra("redirectToNewPosting", "1");
				exiting = true;
				finish();
			}
		}
    }
    
    /**
     * Deletes on the record's posting server first and, only if that reply is non-empty and not an
     * error, on the account server too; an empty reply from either becomes an error message.
     */
    private class DeletePostingTask extends AsyncTask<Integer, Void, String> {
    	int position = -1;
    	
		@Override
		public void onPreExecute() {
		}
		
		@Override
		public String doInBackground(Integer... params) {
			position = params[0];
			
			String posting_id = "";
			String center_id = "";
			
			String[] r;
			if (position < postings.size()) {
				r = postings.get(position).split(fieldSeparator);
	    		if (r.length >= 8) {
	    			String[] cs = r[0].split("::");
	    			if (cs.length == 2) {
	    				center_id = r[6];
	    				posting_id = r[7];
	    			}
	    		}
			}
			
			String postData_Response = "";
			if ((posting_id.length() != 0) && (center_id.length() != 0)) {
				HashMap<String, String> postData = new HashMap<String, String>();
				postData.put("s", Globals.cProAccount.session_id);
				postData.put("posting_id", posting_id);
				postData.put("user_id", Globals.cProAccount.user_id);

				String DELETE_URL = "https://s" + center_id + ".cpromarket.com/g/dp.x";
				postData_Response = cProHttp.makeRequest("POST", DELETE_URL, postData, false);
				if (postData_Response.length() == 0) {
					postData_Response = "error:The posting server is not responding. Please try again in a few minutes.";
				} else if (postData_Response.startsWith("error:")) {
					
				} else {
					postData.clear();
					postData.put("s", Globals.cProAccount.session_id);
					postData.put("posting_id", posting_id);

					DELETE_URL = "https://" + Globals.CPA_HTTP + "/a/dp.x";
					postData_Response = cProHttp.makeRequest("POST", DELETE_URL, postData, false);
					if (postData_Response.length() == 0) {
						postData_Response = "error:The posting server 2 is not responding. Please try again in a few minutes.";
					}
				}
			} else {
				postData_Response = "error:Corrupted posting record. Please contact support for help with this posting.";
			}
			
			return postData_Response;
		}
		
		@Override
		public void onPostExecute(String postData_Response) {
			listingBeingUpdated.put("" + position, "0");
			resetRow(null, position);
			if (postData_Response.startsWith("error:")) {
				displayAlert(1, "", postData_Response.replace("error:", "Error. "), true, false);
			} else {
				if (position < postings.size()) {
					// Row state is keyed by position and removing a record shifts every later row
					// up by one, so the position-keyed maps are cleared before the removal.
					listingBeingUpdated.clear();
					buttonsHidden.clear();
					if (inactiveRepostingRow.containsKey("" + position)) {
		    			inactiveRepostingRow.remove("" + position);
		    		}
					postings.remove(position);
					postingsListAdapter.notifyDataSetChanged();
				}

				displayAlert(1, "", "The listing was deleted from your account.", true, false);
			}
		}
    }        
    
	private class LoadPostingsTask extends AsyncTask<Void, Void, String> {
		@Override
		public void onPreExecute() {
		}
		
		@Override
		public String doInBackground(Void... params) {
			currentTimeSecs = (int)(System.currentTimeMillis() / 1000L);
			
			String urlStr = "https://" + Globals.CPA_HTTP + "/a/mp.x?s=" + Globals.cProAccount.session_id
							+ "&t="+currentTimeSecs;
			
			String htmlStr = FetchHttpData.fetch2(urlStr);
			return htmlStr;
		}
		
		@Override
		public void onPostExecute(String htmlStr) {
			// The reply is parsed into a string map; the first Session expired error starts
			// LoginTask, which reloads, and a second one sends the user to sign in on the main
			// screen.
			HashMap<String, String> h = Globals.parseJsonResponse(htmlStr);

			progressBar.setVisibility(View.GONE);
			
			if (h.containsKey("error") && h.get("error").contains("Session expired")) {
				if (relogin_count == 0) {
					relogin_count++;
					new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					needMainRelogin();
				}
			} else {
				// Without the server_t and uid markers the empty-state text is shown; parsing
				// still goes on if a postings value exists, and displayPostings hides the text
				// again if records are found.
				if (!h.containsKey("postings") || !(h.get("postings").contains("server_t") && h.get("postings").contains("uid"))) {
					noPostings();
					if (!h.containsKey("postings")) {
						return;
					}
				}
				
				// Records are separated by _::_=:; the server_t: record sets timeDiff, records
				// containing fieldSeparator are kept, and any other record is dropped.
				String[] r = h.get("postings").split("_::_=:");
				
				postings.clear();
				for (int i_r=0; i_r < r.length; i_r++) {
					String record = r[i_r];
					if (record.startsWith("server_t:")) {
						serverTimeSecs = Globals.parseBoundedInteger(record.replace("server_t:", ""), 0, 0, Integer.MAX_VALUE);
						currentTimeSecs = (int)(System.currentTimeMillis() / 1000L);
						// For example local 1000 and server 940 give a timeDiff of 60, so the
						// countdown subtracts 60 from the local clock.
						timeDiff = currentTimeSecs - serverTimeSecs;
					} else if (record.contains(fieldSeparator)) {
						postings.add(record);
					}
				}
				
				if (postings.size() == 0) {
					noPostings();
				} else {
					displayPostings();
				}
			}
		}
	}

	/**
	 * Logs out and logs back in with the stored username and password on the background thread,
	 * then reloads the postings whatever the login outcome; LoadPostingsTask decides what to do if
	 * the session is still expired.
	 */
	private class LoginTask extends AsyncTask<Void, Void, String> {
		@Override
		public void onPreExecute() {
		}
		
		@Override
		public String doInBackground(Void... params) {
			Globals.logoutFromCProMarketplace(MyPostings_cPro.this, true);
			
			Globals.loginToCProMarketplace(MyPostings_cPro.this, Globals.cProAccount.username,
					Globals.cProAccount.password);
			
			return "";
		}
		
		@Override
		public void onPostExecute(String ret) {
			// reload the postings list
			new LoadPostingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
