/*
 * Shows a sliding dialog that names the current search and stores it, either as a saved search or
 * as a notifier (agent), depending on the isNotifier extra. onCreate fills the field and title
 * from the intent extras, wires the clear icon and slides the box in. Pressing OK runs
 * validateName to make the name unique against the stored list, and then saveNotifier or
 * saveSearch copies the current selections from Globals into a new SavedSearch, empties its
 * per-city result id lists and writes the whole list back through SettingsGlobals. Back, the back
 * key and OK all end in closeSelf, which hides the keyboard and slides the box out, and the
 * activity finishes only when that animation ends.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameSearch extends Activity implements View.OnClickListener
{
	/**
	 * Duration in milliseconds of both the slide-in and the slide-out animation.
	 */
	private static int ANIMATION_TIME = 250;
	private enum ShowHide
	{
		SHOW, HIDE
	};

	EditText searchName;
	/**
	 * Set from the isNotifier extra in onCreate; it makes validateName and onClick use the agent
	 * list instead of the saved-search list.
	 */
	boolean isNotifier = false;
	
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
		// Extras are optional; without them the field starts empty, the layout's own title stays
		// and a plain saved search is stored.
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
		}
		
		// Runs after the name extra is applied, because it sets the clear icon's starting
		// visibility from the text already in the field.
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
			// The name is made unique before saving, so an empty field becomes a default such as
			// Saved search #1, or a higher number if that is taken.
			name = validateName(name);
			if (isNotifier)
			{
				saveNotifier(name);
			}
			else
			{
				saveSearch(name);
			}
			// The save is complete before the close animation starts; finish() runs only when that
			// animation ends.
			closeSelf();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res = true;

		// The back key is consumed and sent through closeSelf, so the box slides out instead of
		// the activity closing at once; returning true stops the default handling.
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
		// The keyboard is dismissed with the field's window token before the slide-out begins.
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
				// s.length() - count + after is the length the text will have after this edit:
				// selecting all of "cars" (4) and deleting gives 4 - 4 + 0 = 0, so the icon hides,
				// while typing one letter into an empty field gives 0 - 0 + 1 = 1 and shows it.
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
			// INVISIBLE keeps the button's space in the layout, so the field does not shift when
			// the icon toggles.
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
        	// The slide-in starts Globals.heightPx / 2 pixels above the resting position and ends
        	// on it.
        	moveAnim = new TranslateAnimation(0, 0, -Globals.heightPx / 2, 0);

        } else {
        	// The slide-out moves the box up by the full Globals.heightPx, and the listener calls
        	// finish() only once that move is complete.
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
        // Fill-after holds the box at the animation's end position, so after the slide-out it does
        // not jump back into view before the activity closes.
        moveAnim.setFillAfter(true);
        sBox.startAnimation(moveAnim);
    }
	
    private String validateName(String name) {
    	
    	// An empty name gets a default that already ends in " #1", so the numbering step below can
    	// raise it.
    	if (name.length() == 0) {
    		if (isNotifier) {
    			name = "Notifier #1";
    		} else {
    			name = "Saved search #1";
    		}
    	}
    	
    	String counterStr;
    	
    	// Names are checked against the list the new entry will join: the agents for a notifier,
    	// the saved searches otherwise.
    	ArrayList<SavedSearch> searches = new ArrayList<SavedSearch>();
    	if (isNotifier) {
    		SettingsGlobals.readAgents(this, searches);
    	} else {
        	SettingsGlobals.readSavedSearches(this, searches);
    	}
    	
    	boolean unique = false;
    	int n_searches = searches.size();
    	
    	// Repeats until no stored name equals the candidate; with "Cars" and "Cars #1" already
    	// stored, the input "Cars" becomes "Cars #1" on the first pass and "Cars #2" on the
    	// second, which is then returned.
    	while (!unique) {
    		unique = true;
        	for (int i = 0; i < n_searches; ++i) {
        		if (name.equals(searches.get(i).name)) {
        			unique = false;
        		}
        	}
        	
        	if (!unique) {
            	// The $ anchor matches only a number at the very end, so a clashing "Flat #2 Main"
            	// is not renumbered and becomes "Flat #2 Main #1".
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
	 * Appends a new agent built from the current Globals selections, empties its per-city result
	 * id lists and writes the whole agent list back; the timestamps are taken when it is saved.
	 */
	public void saveNotifier(String searchName)
	{
    	ArrayList<SavedSearch> searches = new ArrayList<SavedSearch>();
    	SettingsGlobals.readAgents(this, searches);
	
    	searches.add(new SavedSearch(searchName));
    	// The new agent is the last element, so its index is the size minus one, and that same
    	// index keys its result id lists below.
    	int iAgent = searches.size() - 1;
    	
    	searches.get(iAgent).selectedCities = Globals.selectedCitiesString;
    	searches.get(iAgent).selectedCategory = Globals.currentlySelectedCategory.name + "::" + Globals.currentlySelectedCategory.code;
    	searches.get(iAgent).query = Globals.currentQueryString;
    	searches.get(iAgent).urls = Globals.currentUrls;
    	searches.get(iAgent).matches = 0;
    	searches.get(iAgent).lastMatch = "n/a";
    	searches.get(iAgent).sentNotifications = 0;
    	
    	// The date pattern ends in a space, so lastChecked, built as "at " + time + " on " + date,
    	// keeps a trailing space.
    	SimpleDateFormat dateFormater = new SimpleDateFormat("MM/dd/yyyy ");
    	SimpleDateFormat timeFormater = new SimpleDateFormat("HH:mm:ss");
    	SimpleDateFormat savedFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssa");
    	
    	Calendar myCal = Calendar.getInstance();
    	Date myDate = myCal.getTime();
        String time = timeFormater.format(myDate);
        String date = dateFormater.format(myDate);
        String savedTime = savedFormater.format(myDate);
        
        searches.get(iAgent).saved = savedTime;
        searches.get(iAgent).lastChecked = "at " + time + " on " + date;
        searches.get(iAgent).compareTime = System.currentTimeMillis();
        
        // One slot for each "::"-separated entry in Globals.currentUrls; an empty string still
        // splits into one element, so at least one city slot is written.
        int nCities = Globals.currentUrls.split("::").length;
        
        for (int i_city = 0; i_city < nCities; ++i_city) {
        	// Both the latest and the seen id lists are written as empty lists for every city
        	// under this agent's index.
        	SettingsGlobals.saveSearchResultsIds(this,
        			SettingsGlobals.ListType.nn_latest, iAgent, i_city, new ArrayList<>());
        	SettingsGlobals.saveSearchResultsIds(this,
        			SettingsGlobals.ListType.nn_seen, iAgent, i_city, new ArrayList<>());
        }

    	// The whole list, including the new agent, is written back in one call.
    	SettingsGlobals.saveAgents(this, searches);
	}
	
	/**
	 * Appends a new saved search built from the current Globals selections, empties its per-city
	 * result id lists and writes the list back, following the same steps as saveNotifier.
	 */
	public void saveSearch(String searchName)
	{    	
    	ArrayList<SavedSearch> searches = new ArrayList<SavedSearch>();
    	SettingsGlobals.readSavedSearches(this, searches);
		
		searches.add(new SavedSearch(searchName));
		int iSearch = searches.size() - 1;
		
		String selectedCitiesString = "";
		// Each selected city becomes one newline-terminated line of six "::"-separated fields;
		// with no cities selected the string stays empty.
		for (int i = 0; i < Globals.selectedCityList.size(); ++i)
		{
			selectedCitiesString += Globals.selectedCityList.get(i).name + "::" +
									Globals.selectedCityList.get(i).latitude + "::" +
									Globals.selectedCityList.get(i).longitude + "::" +
									Globals.selectedCityList.get(i).cityUrl + "::" +
									Globals.selectedCityList.get(i).postUrl + "::" +
									Globals.selectedCityList.get(i).neighbors + "\n";
		}
		
		searches.get(iSearch).selectedCities = selectedCitiesString;
		searches.get(iSearch).selectedCategory = Globals.currentlySelectedCategory.name + "::" + Globals.currentlySelectedCategory.code;
		searches.get(iSearch).query = Globals.currentQueryString;
		
    	SimpleDateFormat postFormater = new SimpleDateFormat("hh:mm:ssa MM/dd/yyyy");
    	
    	Calendar myCal = Calendar.getInstance();
    	Date myDate = myCal.getTime();
        String time = postFormater.format(myDate);
        
		searches.get(iSearch).saved = time;
		searches.get(iSearch).lastChecked = "n/a";
		// flagTime and compareTime come from separate currentTimeMillis calls, so they can differ
		// by a millisecond.
		searches.get(iSearch).flagTime = System.currentTimeMillis();
		searches.get(iSearch).compareTime = System.currentTimeMillis();
		searches.get(iSearch).urls = Globals.currentUrls;
		searches.get(iSearch).matches = 0;
		searches.get(iSearch).lastMatch = "n/a";
        
        // Uses the ss_ list types, which keeps saved-search result ids apart from the nn_ lists
        // used for agents.
        int nCities = Globals.currentUrls.split("::").length;
        
        for (int i_city = 0; i_city < nCities; ++i_city) {
        	SettingsGlobals.saveSearchResultsIds(this,
        			SettingsGlobals.ListType.ss_latest, iSearch, i_city, new ArrayList<>());
        	SettingsGlobals.saveSearchResultsIds(this,
        			SettingsGlobals.ListType.ss_seen, iSearch, i_city, new ArrayList<>());
        }
        
		SettingsGlobals.saveSavedSearches(this, searches);
	}
	
}
