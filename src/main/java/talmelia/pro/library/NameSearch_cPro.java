/*
 * Shows the same sliding naming dialog, but stores a search described by a single parameter string
 * passed in the searchString extra. validateName checks the name against the in-memory
 * Globals.cProSearches list. saveSearch then builds a SavedSearch_cPro with zeroed counters,
 * empties its seen-id list, appends it to Globals.cProSearches, persists through
 * SettingsGlobals.saveCProSearches and sends a recordEvent broadcast inside the app. Closing hides
 * the keyboard and slides the box out, and the activity finishes when that animation ends.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.SettingsGlobals;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameSearch_cPro extends Activity implements View.OnClickListener
{
	private static int ANIMATION_TIME = 250;
	private enum ShowHide
	{
		SHOW, HIDE
	};

	EditText searchName;
	boolean isNotifier = false;
	/**
	 * Parameter string copied into each new search; it stays empty when the extra is absent.
	 */
	private String searchString = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	    	setContentView(R.layout.name_search);
		
		// back btn
		(findViewById(R.id.back)).setOnClickListener(this);
		
		// search btn
		(findViewById(R.id.saveSearchOk)).setOnClickListener(this);
		
		// search field
		searchName = (EditText) findViewById(R.id.searchName);
		
		// get variables
		Bundle extras = (Bundle)getIntent().getExtras();
		if (extras != null)
		{
			if (extras.getString("searchName") != null)
			{
				searchName.setText(extras.getString("searchName"));
			}
			
			if (extras.getString("searchFieldTitle") != null)
			{
				((TextView)findViewById(R.id.nameFieldTitle)).setText(extras.getString("searchFieldTitle"));
			}
			
			if (extras.getBoolean("isNotifier"))
			{
				isNotifier = true;
			}
			
			if (extras.getString("searchString") != null)
			{
				searchString = extras.getString("searchString");
			}
		}
		
		// Runs after the name extra is applied, so the clear icon's starting state matches the
		// prefilled text.
		activateEditText();
		
        // slide in the box
        animateSearchBoxMove(ShowHide.SHOW);
	}

	@Override
	public void onClick(View v)
	{
		String name;
		
		if (v.getId() == R.id.back)
		{
			closeSelf();
		}
		else if (v.getId() == R.id.saveSearchOk)
		{
			name = searchName.getText().toString();
			name = validateName(name);
			// The notifier flag is passed as an argument, and both kinds go into the same
			// Globals.cProSearches list.
			if (isNotifier)
			{
				saveSearch(name, true);
			}
			else
			{
				saveSearch(name, false);
			}
			closeSelf();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res = true;

		// The back key is consumed and closes the dialog through the slide-out animation.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			closeSelf();
		}
		else
		{
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}

	
    private void closeSelf()
    {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchName.getWindowToken(), 0);
		
		animateSearchBoxMove(ShowHide.HIDE);
    }	

	/**
	 * activateEditText: add behavior related to editing the search query
	 */
	private void activateEditText()
	{
		// X icon behavior
		Button cancelButton = (Button) findViewById(R.id.cancelSearchTyping);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				EditText searchField = (EditText) findViewById(R.id.searchName);
				
				if (searchField != null)
				{
					searchField.setText("");
					searchBoxState(0); // hide icon
				}
			}
		});
		
		// show and hide the X icon based on text in query box
		final EditText searchField = (EditText) findViewById(R.id.searchName);
		searchField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// This is the length after the edit, since count characters are replaced by after
				// new ones; deleting 3 of 3 characters gives 0 and hides the icon.
				if (s.length() - count + after == 0)
				{
					searchBoxState(0); // hide icon
				}
				else
				{
					searchBoxState(1); // show icon
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		// initialize cancel button state
		if (searchName.getText().toString().length() == 0)
		{
			// hide icon
			searchBoxState(0);
		}
		else
		{
			// show icon
			searchBoxState(1);
		}
	}

	/**
	 * searchBoxState: utility function to enable/disable the X button in the search field
	 * 
	 * @param state 0 hides the button, anything else shows it
	 */
	private void searchBoxState(int state)
	{
		Button cancelButton = (Button) findViewById(R.id.cancelSearchTyping);
		
		if (cancelButton != null)
		{
			cancelButton.setVisibility(state == 0 ? Button.INVISIBLE : Button.VISIBLE);
		}
	}

	/**
	 * animateSearchBoxMove: slides the search box in, or out and then closes the activity
	 * @param moveType
	 */
    private void animateSearchBoxMove(final ShowHide moveType) {
        RelativeLayout sBox = (RelativeLayout) findViewById(R.id.saveSearchLayout);
        TranslateAnimation moveAnim;
        
        if (moveType == ShowHide.SHOW) {
        	// The box slides in from Globals.heightPx / 2 pixels above its place; the slide-out
        	// moves it up by the full Globals.heightPx and finishes the activity when it ends.
        	moveAnim = new TranslateAnimation(0, 0, -Globals.heightPx / 2, 0);

        } else {
        	moveAnim = new TranslateAnimation(0, 0, 0, -Globals.heightPx);
        	moveAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) { }
				@Override
				public void onAnimationRepeat(Animation arg0) { }
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					finish();
				}
			});
        }

        moveAnim.setDuration(ANIMATION_TIME);
        // Fill-after holds the end position, so the box stays off screen until finish() takes
        // effect.
        moveAnim.setFillAfter(true);
        sBox.startAnimation(moveAnim);
    }
	
    private String validateName(String name) {
    	
    	if (name.length() == 0) {
    		if (isNotifier) {
    			name = "Notifier #1";
    		} else {
    			name = "Saved search #1";
    		}
    	}
    	
    	String counterStr;
    	
    	boolean unique = false;
    	// Uniqueness is checked against every entry of Globals.cProSearches, notifier or not, read
    	// from memory rather than from settings.
    	int n_searches = Globals.cProSearches.size();
    	
    	while (!unique) {
    		unique = true;
        	for (int i = 0; i < n_searches; ++i) {
        		if (name.equals(Globals.cProSearches.get(i).name)) {
        			unique = false;
        		}
        	}
        	
        	if (!unique) {
            	// A trailing " #<digits>" is raised by one, otherwise " #1" is appended; a
            	// clashing "Boat #9" becomes "Boat #10".
            	Pattern patternStr = Pattern.compile(" #(\\d+)$");
            	Matcher matcher = patternStr.matcher(name);
            	
            	if (matcher.find()) {
            		counterStr = matcher.group(1);
            		int counter = Integer.parseInt(counterStr);
            		counter += 1;
            		name = matcher.replaceAll(" #" + counter);
            	} else {
            		name += " #1";
            	}
        	}
    	}
    	
    	return name;
    }
    
	/**
	 * Creates the record for a new search with saved and lastChecked set to the same timestamp and
	 * every match counter zeroed, empties its seen-id list and then stores it.
	 */
	public void saveSearch(String searchName, boolean isNotifier)
	{
		SavedSearch_cPro search = new SavedSearch_cPro();
		search.searchParametersString = searchString;
		search.name = searchName;
		search.isNotifier = isNotifier;
		long now = System.currentTimeMillis();
		search.saved = now;
		search.lastChecked = now;
		search.lastMatchTimestamp = 0L;
		search.matches = 0;
		search.sentNotifications = 0;
		search.lastMatch = "n/a";
		
		// Read before the add, the current size equals the index the new search will take, so its
		// seen-id list for city 0 is emptied under that index first.
		int i_search = Globals.cProSearches.size();
		SettingsGlobals.saveSearchResultsIds(this, SettingsGlobals.ListType.ss_seen, i_search, 0, new ArrayList<>());
		
		Globals.cProSearches.add(search);
		// Called after the in-memory add, with only the context as argument.
		SettingsGlobals.saveCProSearches(this);
		
		// A local broadcast reaches only receivers registered in this app for the recordEvent
		// action.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent")
				.putExtra("eventType", "11"));
	}
	
}
