/*
 * Lists the stored searches in Globals.cProSearches and lets the user open, rename, re-filter or
 * delete them, showing either the notifier searches or the plain saved ones depending on the
 * "notifierInterface" launch extra. search_list maps each list position to an index in
 * Globals.cProSearches, newest saved first, and the inner adapter binds rows through it, so it is
 * rebuilt after any change to the shared list. Tapping a row's edit button expands it and places a
 * SettingsFragment_cPro in a container whose view id and fragment tag are derived from the
 * position; saveSettings later reads the edited values back and persists them through
 * SettingsGlobals. In notifier mode a settings panel edits the global vibrate, LED, sound and
 * do-not-disturb options, and deletions are confirmed through AlertDialogFragment and carried out
 * in onDialogDone.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SearchParameters;
import talmelia.pro.library.commons.SettingsGlobals;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own click, spinner and dialog listener; onClick and onDialogDone dispatch on the
 * view id or the dialog tag respectively.
 */
public class SavedSearches_cPro extends Activity implements OnClickListener, OnItemSelectedListener, OnDialogDoneListener {
	
	/**
	 * Reads search_list directly, so calling notifyDataSetChanged through refreshTable is enough
	 * to redraw after search_list changes.
	 */
	SavedSearchesListAdapter savedSearchesAdapter;
	
	/**
	 * True only when the launch intent carries notifierInterface=true; it selects which searches
	 * are listed and whether the notification settings entry, title and flag panel are shown.
	 */
	boolean notifierInterface = false;
	/**
	 * Manage mode: while true each row shows its remove panel.
	 */
	boolean inEditing = false;
	ListView savedSearchesList;
	/**
	 * Holds indexes into Globals.cProSearches in display order; position n of the list shows
	 * Globals.cProSearches.get(search_list.get(n)). Indexes shift when a search is deleted, so the
	 * list is always rebuilt afterwards.
	 */
	ArrayList<Integer> search_list = new ArrayList<Integer>();
	/**
	 * List position remembered between removeSelected and the user's confirmation in onDialogDone.
	 */
	int selectedToRemove = 0;
	/**
	 * List position (not a Globals.cProSearches index) of the row being edited, or -1 when none;
	 * it also forms that row's container id and fragment tag.
	 */
	int active_search_id = -1;
	/**
	 * Converted to pixels with Globals.density when the editing row is bound; heightAdjustment
	 * recomputes it from the measured settings holder.
	 */
	int active_cellHolder_height = 350; // dp
	/**
	 * Built by extractOptionsFromSavedSearch when the editing row is bound, handed to the new
	 * fragment and passed back into getSettings by saveSettings.
	 */
	Options ssOptions = null;
	View back, clear;
	RelativeLayout settingsContainer;
	TextView dndFromText, dndToText;
	private MediaPlayer mediaPlayer = null;
	/**
	 * Display name to raw sound file; LinkedHashMap keeps insertion order, so a spinner position
	 * equals the position of the name in keySet(), which onItemSelected and the save handler rely
	 * on.
	 */
	LinkedHashMap<String, String> soundList = new LinkedHashMap<String, String>();
	/**
	 * selectedSoundId is a spinner position; soundCount counts selection callbacks so the first
	 * one after it is reset plays nothing.
	 */
	int selectedSoundId = 0, soundCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saved_searches_cpro);
		
		// Without extras the screen stays in saved-search mode.
		Bundle extras = getIntent().getExtras();
		if(extras!=null) {
			if (extras.containsKey("notifierInterface") && extras.getBoolean("notifierInterface"))
				notifierInterface = true;
		}
		
		if (notifierInterface) {
			// cancel notification (if newly found ads)
			NotificationManager notificationMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears any notification posted under the id R.string.app_name when the notifier list
			// is opened.
			notificationMgr.cancel(R.string.app_name);
		}
		
		((RelativeLayout)findViewById(R.id.notificationSettings)).setOnClickListener(this);		
		((RelativeLayout)findViewById(R.id.notificationSettings)).setVisibility(notifierInterface ? View.VISIBLE : View.GONE);
		((Button)findViewById(R.id.saveSettings)).setOnClickListener(this);
		((Button)findViewById(R.id.closeSettings)).setOnClickListener(this);
		((Button)findViewById(R.id.button1)).setOnClickListener(this);
		((Button)findViewById(R.id.button2)).setOnClickListener(this);
		((Button)findViewById(R.id.button3)).setOnClickListener(this);
		((Button)findViewById(R.id.button4)).setOnClickListener(this);
		((Button)findViewById(R.id.dndFromButton)).setOnClickListener(this);
		((Button)findViewById(R.id.dndToButton)).setOnClickListener(this);
		// The notification settings panel starts hidden and is shown only from the
		// notificationSettings entry.
		settingsContainer = (RelativeLayout)findViewById(R.id.settingsContainer);
		settingsContainer.setVisibility(View.GONE);
		dndFromText = (TextView)findViewById(R.id.dndFromText);
		dndToText = (TextView)findViewById(R.id.dndToText);
		
		((TextView)findViewById(R.id.title)).setText(
				notifierInterface ? "Notifiers" : "Saved Searches");
		((RelativeLayout)findViewById(R.id.bottomFlagPanel)).setVisibility(
				notifierInterface ? View.GONE : View.VISIBLE);
		
		((Button)findViewById(R.id.back)).setOnClickListener(this);
		((Button)findViewById(R.id.clear)).setOnClickListener(this);
		((Button)findViewById(R.id.manage)).setOnClickListener(this);
		((Button)findViewById(R.id.done)).setOnClickListener(this);
		
		// sound list
		Spinner spinner = (Spinner)findViewById(R.id.soundSelectorButton);
		spinner.setOnItemSelectedListener(this);
		// The empty file name stands for the system default sound: it has no ".mp3", so
		// onItemSelected plays the default notification ringtone for it.
		soundList.put("default", "");
		soundList.put("air hammer", "air_hammer.mp3");
		soundList.put("bell", "bell.mp3");
		soundList.put("bounce", "bounce.mp3");
		soundList.put("chime", "chime.mp3");
		soundList.put("doorbell", "doorbell.mp3");
		soundList.put("drums", "drums.mp3");
		soundList.put("old phone", "old_phone.mp3");
		soundList.put("siren", "siren.mp3");
		soundList.put("spring boing", "spring_boing.mp3");
		soundList.put("truck horn", "truck_horn.mp3");
		soundList.put("typewriter", "typewriter.mp3");
		soundList.put("xylophone", "xylophone.mp3");
		// Spinner entries come straight from keySet(), keeping position and map order aligned.
		ArrayAdapter<String> soundSelectorAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>(soundList.keySet()));
		soundSelectorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(soundSelectorAdapter);		
		// Reverse lookup of the stored file; if no entry matches, getSoundName returns null and
		// the spinner stays on its first entry.
		String soundName = getSoundName(Globals.NOTIFICATION_SOUNDFILE);
		if (soundName != null) {
			selectedSoundId = soundSelectorAdapter.getPosition(soundName);
			spinner.setSelection(selectedSoundId);
		}		
		
		// The list is filled before the adapter is attached; onResume rebuilds it again.
		populateSearcheList();
		if (notifierInterface)
			initializeFromToTimes();

		RelativeLayout footerView = (RelativeLayout) getLayoutInflater().inflate(R.layout.saved_searches_footer_view, null);
		savedSearchesList = (ListView)findViewById(R.id.savedSearchesList);
		// Passing false makes the footer not selectable.
		savedSearchesList.addFooterView(footerView, null, false);

		savedSearchesAdapter = new SavedSearchesListAdapter();
		savedSearchesList.setAdapter(savedSearchesAdapter);
		
		// With no matching searches the list view is hidden entirely.
		if (search_list.size()==0)
			savedSearchesList.setVisibility(View.GONE);
	}

	/**
	 * Populate search list, descending by date
	 */
	private void populateSearcheList() {
		// Starts empty so repeated calls do not duplicate entries.
		search_list.clear();

		ArrayList<String> sIdxTime = new ArrayList<String>();
		int i = 0;
		while(i < Globals.cProSearches.size()) {
			SavedSearch_cPro search = Globals.cProSearches.get(i);
			// Keeps only searches whose isNotifier matches the current mode.
			if ((search.isNotifier && notifierInterface) || (!search.isNotifier && !notifierInterface))
				sIdxTime.add(search.saved + "::" + i);
			++i;
		}
		
		// Orders keys by descending saved value; with the example keys, "9000::1" comes before
		// "5000::0". Equal values return 0, and Collections.sort is stable, so ties keep their
		// index order.
		Collections.sort(sIdxTime, new Comparator<String>() {
			public int compare(String a, String b) {
				int bAfterA = 0;
				long tA = Globals.parseBoundedLong(a.split("::")[0], 0, 0, Long.MAX_VALUE);
				long tB = Globals.parseBoundedLong(b.split("::")[0], 0, 0, Long.MAX_VALUE);
				if (tA < tB) bAfterA = 1;
				else if (tA > tB) bAfterA = -1;
				return bAfterA;
			}			
		});
		
		// Converts the sorted keys back to indexes, giving search_list = [1, 0] for the example
		// above.
		for (i=0; i<sIdxTime.size(); ++i) {
			String[] parts = sIdxTime.get(i).split("::");
			if (parts.length == 2) {
				int idx = Globals.parseBoundedInteger(parts[1], 0, 0, Integer.MAX_VALUE);
				// Drops any index that no longer fits the shared list.
				if (idx < Globals.cProSearches.size())
					search_list.add(new Integer(idx));
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		search_list.clear();
		
		// Stops and releases a sound still held from a preview so its resources are freed with the
		// activity.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Rebuilt on every resume because the results screen may have changed lastChecked, matches
		// or the shared list.
		resetSearchList();
		refreshTable();
	}

	private void resetSearchList() {
		search_list.clear();
		populateSearcheList();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		} else if (v.getId() == R.id.notificationSettings) {
			// initialize
			setButtonStatus(1, Globals.NOTIFICATION_VIBRATE);
			setButtonStatus(2, Globals.NOTIFICATION_LED);
			setButtonStatus(3, Globals.NOTIFICATION_SOUND);
			setButtonStatus(4, Globals.NOTIFICATION_DO_NOT_DISTURB); // silence
			
			// show settings
			settingsContainer.setVisibility(View.VISIBLE);
			// Resetting soundCount makes the next spinner selection callback silent.
			soundCount = 0;
			initializeFromToTimes();
		} else if (v.getId() == R.id.closeSettings) {
			settingsContainer.setVisibility(View.GONE);
		} else if (v.getId() == R.id.saveSettings) {
			// Each toggle's state is read back from its checkmark visibility.
			Globals.NOTIFICATION_VIBRATE = getButtonStatus(1);
			Globals.NOTIFICATION_LED = getButtonStatus(2);
			Globals.NOTIFICATION_SOUND = getButtonStatus(3);
			Globals.NOTIFICATION_DO_NOT_DISTURB = getButtonStatus(4);
			
			// extract selected notification (sound) file
			ArrayList<String> soundNames = new ArrayList<String>(soundList.keySet());
			// Maps the spinner position back to its file name; an out-of-range position stores "".
			if (selectedSoundId < soundNames.size()) {
				String soundName = soundNames.get(selectedSoundId);
				String soundFile = soundList.get(soundName);
				Globals.NOTIFICATION_SOUNDFILE = soundFile;
			} else
				Globals.NOTIFICATION_SOUNDFILE = "";
			
			// extract entered silence times			
			parseEnteredSilenceTimes();			
			
			// Persists all notification settings at once, including the silence times just parsed.
			SettingsGlobals.saveNotificationSettings(this);
			settingsContainer.setVisibility(View.GONE);
		} else if (v.getId() == R.id.dndFromButton) {
			// The single timePickerListener uses this flag to decide which text view receives the
			// chosen time.
			fromPicker = true;
			// The dialog opens at the time parsed from the text view, or 0:00 when that text
			// cannot be parsed.
			new TimePickerDialog(this, timePickerListener,
					getHourMinuteFromTextView(dndFromText, 1), // hour
					getHourMinuteFromTextView(dndFromText, 2), // minutes
					false // 24 hour?
					).show();
		} else if (v.getId() == R.id.dndToButton) {
			fromPicker = false;
			new TimePickerDialog(this, timePickerListener,
					getHourMinuteFromTextView(dndToText, 1), // hour
					getHourMinuteFromTextView(dndToText, 2), // minutes
					false // 24 hour?
					).show();
		} else if (v.getId() == R.id.clear) {
			// Alert id 3 is routed to removeAll by onDialogDone.
			displayAlert(3, "", "Would you like to remove all saved searches from your list?", true, true);
		} else if (v.getId() == R.id.manage) {			
			// Commits any open row edit before its editor is collapsed by entering manage mode.
			if (active_search_id >= 0)
				saveSettings();
			
			active_search_id = -1;
			removeKeyboards();
			manageDoneButtonPressed(true);			
		}  else if (v.getId() == R.id.done) {
			// Leaving manage mode only hides the remove panels; nothing is deleted here.
			manageDoneButtonPressed(false);
		} else if (v.getId() == R.id.button1) {
			setButtonStatus(1, !getButtonStatus(1));
		} else if (v.getId() == R.id.button2) {
			setButtonStatus(2, !getButtonStatus(2));
		} else if (v.getId() == R.id.button3) {
			setButtonStatus(3, !getButtonStatus(3));
		} else if (v.getId() == R.id.button4) {
			setButtonStatus(4, !getButtonStatus(4));
		}
	}
	
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
		// select sound name
		ArrayList<String> soundNames = new ArrayList<String>(soundList.keySet());
		if (pos < soundNames.size()) {
			selectedSoundId = pos;
			
			// play selected ringtone
			String soundName = soundNames.get(pos);
			String soundFile = soundList.get(soundName);		
			// The first callback after soundCount is reset plays nothing, so setting the selection
			// does not preview a sound by itself.
			if (soundCount > 0) {		
				if (soundFile.contains(".mp3")) {
					String soundFileNameNoExtension = soundFile.replace(".mp3", "");
				    // Resolves the raw resource from the file name without its extension, e.g.
				    // "bell.mp3" becomes raw resource "bell"; an unknown name yields 0 and nothing
				    // plays.
				    int soundId = getResources().getIdentifier(soundFileNameNoExtension, "raw", getPackageName());
				    if (soundId > 0) {
						// Any previous preview is stopped and released before a new player
						// replaces it.
						if (mediaPlayer != null) {
							mediaPlayer.stop();
							mediaPlayer.release();
						}
						mediaPlayer = MediaPlayer.create(this, soundId);
						mediaPlayer.start();					
				    }
				} else {
					// play default sound
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
					r.play();
				}
			}			
		} else
			selectedSoundId = 0;
		// Counted for every callback, including out-of-range positions.
		++soundCount;			
	}
	
    public void onNothingSelected(AdapterView<?> parent) {}
	
	/**
	 * Returns the first display name whose file equals the argument, or null when none does; ""
	 * returns "default".
	 */
	public String getSoundName(String soundFileName) {
		for (String s : soundList.keySet()) {
			if (soundList.get(s).equals(soundFileName))
				return s;
		}
		return null;
	}
	
	private void removeKeyboards() {
		// Only hides the keyboard when some view currently holds focus.
		View view = SavedSearches_cPro.this.getCurrentFocus();
		if (view != null) {
		    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Set by the dnd buttons just before a picker is shown; true targets dndFromText, false
	 * dndToText.
	 */
	private boolean fromPicker;

	/**
	 * Turns the picker's 24-hour result into the 12-hour text that getHourMinuteFromTextView
	 * parses back: 13:05 becomes "1:05 PM", 0:30 "12:30 AM", 12:00 "12:00 PM", 9:07 "9:07 AM".
	 */
	private OnTimeSetListener timePickerListener = new OnTimeSetListener(){
		public void onTimeSet(TimePicker view,
							int hour,
							int minute) {
			String h = String.valueOf(hour), amPM = " AM";
			if (hour == 0 || hour == 24)
				h = "12";
			
			if (hour == 12)
				amPM = " PM";
			
			if (hour > 12) {
				amPM = " PM";
				h = String.valueOf(hour - 12);
			}
			
			String m = pad(minute);
			
			String timeStr = h + ":" + m;
			
			if (amPM.contains("PM"))
				timeStr += " PM";
			else
				timeStr += " AM";
			
			if (fromPicker)
				dndFromText.setText(timeStr);
			else
				dndToText.setText(timeStr);
		}
	};
		
	/**
	 * Expects Globals.NOTIFICATION_SILENCE_TIMES as "H:MM-H:MM" in 24-hour form, e.g. "22:00-7:30"
	 * shows "10:00 PM" and "7:30 AM"; any other shape leaves both text views unchanged.
	 */
	private void initializeFromToTimes() {
		if (Globals.NOTIFICATION_SILENCE_TIMES.contains(":") && Globals.NOTIFICATION_SILENCE_TIMES.contains("-")) {
			String[] times = Globals.NOTIFICATION_SILENCE_TIMES.split("-");
			if (times.length == 2) {
				String[] hmFrom = times[0].split(":");
				String[] hmTo = times[1].split(":");
				if (hmFrom.length == 2 && hmTo.length ==2) {					
					dndFromText.setText(formattedTimeStr(hmFrom[0], hmFrom[1]));
					dndToText.setText(formattedTimeStr(hmTo[0], hmTo[1]));
				}
			}
		}
	}
		
	/**
	 * Converts only the hour to 12-hour form and passes the minute through unchanged, e.g.
	 * ("0","05") gives "12:05 AM" and ("15","40") "3:40 PM"; a non-numeric hour comes back as
	 * given with " AM".
	 */
	private String formattedTimeStr(String hour, String minute) {
		String amPM = " AM";
		try {
			int h = Integer.parseInt(hour);
			if (h == 0 || h == 24)
				hour = "12";
			else if (h == 12)
				amPM = " PM";
			else if (h > 12) {
				amPM = " PM";
				h -= 12;
				hour = String.valueOf(h);
			}			
		} catch (Exception e) {}
			
		return hour + ":" + minute + amPM;
	}
		
	/**
	 * Rebuilds the stored range from the two text views in 24-hour form, hour unpadded and minute
	 * padded, e.g. "10:00 PM" and "7:30 AM" give "22:00-7:30", the format initializeFromToTimes
	 * reads.
	 */
	private void parseEnteredSilenceTimes() {
		Globals.NOTIFICATION_SILENCE_TIMES = "";
		
		String fromTimeRecord = "" + getHourMinuteFromTextView(dndFromText, 1) + ":" + pad(getHourMinuteFromTextView(dndFromText,2));
		String toTimeRecord = "" + getHourMinuteFromTextView(dndToText, 1) + ":" + pad(getHourMinuteFromTextView(dndToText,2));
		
		if (fromTimeRecord.contains(":") && toTimeRecord.contains(":"))
			Globals.NOTIFICATION_SILENCE_TIMES = fromTimeRecord + "-" + toTimeRecord;
	}

	/**
	 * Toggles manage mode: the manage and done buttons swap visibility, clear is shown only while
	 * managing, and the rows are rebound to show or hide their remove panels.
	 */
	private void manageDoneButtonPressed(boolean startManaging) {
		inEditing = startManaging;
    	((Button)findViewById(R.id.manage)).setVisibility(startManaging ? View.INVISIBLE : View.VISIBLE);
    	((Button)findViewById(R.id.done)).setVisibility(startManaging ? View.VISIBLE : View.INVISIBLE);
    	((Button)findViewById(R.id.clear)).setVisibility(startManaging ? View.VISIBLE : View.GONE);    	
    	refreshTable();
	}
	
	private void refreshTable() {
		// Posting through runOnUiThread lets this be called from any thread; on the UI thread it
		// runs at once.
		runOnUiThread(new Runnable() {
			public void run() {
				savedSearchesAdapter.notifyDataSetChanged();
			}
		});			
	}
	
	// resize the editing cell to fit its settings holder
	public void heightAdjustment() {
		int settingsViewEditingId = 987000000 + active_search_id;
    	RelativeLayout settingsHolder = (RelativeLayout)findViewById(settingsViewEditingId);
    	if (settingsHolder != null) {
    		settingsHolder.measure(0, 0);
    		int sh_height = settingsHolder.getMeasuredHeight();
    		active_cellHolder_height = (int)((sh_height / Globals.density) + 0.5) + 172;
    		RelativeLayout.LayoutParams lp =
    				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)((active_cellHolder_height * Globals.density) + 0.5));
			RelativeLayout cellHolderEditing = (RelativeLayout)settingsHolder.getParent().getParent();
	        cellHolderEditing.setLayoutParams(lp);
    	}
	}
	
	/**
	 * Writes the editing row's name, query and fragment filter settings back into its
	 * SavedSearch_cPro and persists the list. The fields are copied only when both the row
	 * container and its fragment are found; the list is saved in either case.
	 */
	private void saveSettings() {
		if (active_search_id >= 0) {
			int settingsViewEditingId = 987000000 + active_search_id;
	    	RelativeLayout settingsHolder = (RelativeLayout)findViewById(settingsViewEditingId);
	    	RelativeLayout cellHolderEditing = null;
	    	if (settingsHolder != null)
	    		cellHolderEditing = (RelativeLayout)settingsHolder.getParent().getParent();
	    	String settingsFragmentTag = "settingsFragment" + active_search_id;
			SettingsFragment_cPro settingsFragment = (SettingsFragment_cPro)getFragmentManager().findFragmentByTag(settingsFragmentTag);
			if (cellHolderEditing != null && settingsFragment != null) {
				// active_search_id is a list position, so it is mapped through search_list to the
				// shared list index.
				int i_search = search_list.get(active_search_id).intValue();
				if (i_search >= Globals.cProSearches.size())
					return;
				SavedSearch_cPro search = Globals.cProSearches.get(i_search);
				// Parsed from the stored string so fields not edited here keep their values when
				// the string is rebuilt.
				SearchParameters searchParameters = new SearchParameters(search.searchParametersString);
				// search name
				search.name = ((EditText)cellHolderEditing.findViewById(R.id.searchNameField)).getText().toString();
				// search query
				String query = ((EditText)cellHolderEditing.findViewById(R.id.searchQueryField)).getText().toString();
				searchParameters.search_query = query;
				// all the rest
				String newFilteringLine = settingsFragment.getSettings(ssOptions);
				searchParameters.filteringLine = newFilteringLine;
				
				// update search string with new filteringLine
				searchParameters.formSearchData();
				
				// store new search parameters string into Globals.cProSearches list
				search.searchParametersString = searchParameters.searchParametersToString();
			}
			// Saves even when the row or fragment was not found, so the call is harmless when
			// nothing changed.
			SettingsGlobals.saveCProSearches(this);
		}
	}
	
	/**
	 * Concatenates every "&nh=<digits>" occurrence in order, e.g. "a&nh=3&x=1&nh=12" gives
	 * "&nh=3&nh=12"; with no match it returns "".
	 */
	private String extractNeighborhoodOptions(String url) {
		String nhOptions = "";
		// extract neighborhood specification record(s)
		Pattern pattern = Pattern.compile("(&nh=[0-9]+)", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(url);
		while (matcher.find()) {
			String optionDetail = matcher.group(1);
			nhOptions += optionDetail;
		}		
		
		return nhOptions;
	}
	
	/**
	 * Turns a date string into a relative age. Empty text, text containing "n/a" or the 2001-01-01
	 * marker give "n/a"; text that fails to parse with Globals.dateFormat_SavedSearch counts as
	 * now, and any time at or after now gives "just now".
	 */
	private String readableDate(String dateStr) {
		if (dateStr.isEmpty() || dateStr.contains("2001-01-01") || dateStr.contains("n/a"))
			return "n/a";
		
		Date now = new Date();
		Date postingDate;
		// collapse repeated whitespace
		dateStr = dateStr.replaceAll("\\s+", " ");
		// remove comma
		dateStr = dateStr.replaceAll(",", "");
		try {
			postingDate = Globals.dateFormat_SavedSearch.parse(dateStr);
		} catch (ParseException e) {
			postingDate = now;
		}
		
		if ((now.getTime() - postingDate.getTime()) <= 0)
			return "just now";
		
		// Whole minutes, hours and days are each truncated from the one before, e.g. 150 minutes
		// gives 2 hours and 0 days.
		int deltaMin = (int)((now.getTime() - postingDate.getTime()) / (1000 * 60));
		int deltaHr = deltaMin / 60;
		int deltaDay = deltaHr / 24;
		
		// minutes
		if (deltaMin < 1)
			return "a few seconds ago";
		
		// Below one hour only minutes are shown, e.g. 45 minutes gives "45 mins ago".
		if (deltaMin == 1)
			return "1 min ago";
		
		if (deltaMin < 60)
			return deltaMin + " mins ago"; 

		// hours
		if (deltaHr <= 5) {
			int dM = deltaMin - deltaHr * 60;
			if (dM < 2)
				return deltaHr + " hrs ago";
			return deltaHr + " hrs " + dM + " mins ago";
		}
		
		// From 6 to 23 hours only hours are shown, e.g. 7 h 40 min gives "7 hrs ago".
		if (deltaHr < 24)
			return deltaHr + " hrs ago";
		
		// days
		if (deltaDay < 2) {				
			int dH = deltaHr - deltaDay * 24;
			if (dH == 0)
				return "1 day ago";
			if (dH == 1)
				return "1 day 1 hr ago";
			return "1 day " + dH + " hrs ago";
		}
		
		return deltaDay + " days ago";
	}
	
	public void searchSelected(int position) {
		// Maps the tapped position to its shared list index before touching the search.
		int i_search = search_list.get(position);
		SavedSearch_cPro search = Globals.cProSearches.get(i_search);
		
		// register search check ts		
		search.lastChecked = System.currentTimeMillis();
		
		// Opening a notifier clears its new-match count, which hides the New Matches label on the
		// next bind.
		if (notifierInterface)
			search.matches = 0;
		
		// Persisted before the results screen starts so the new lastChecked and matches are
		// already stored.
		SettingsGlobals.saveCProSearches(this);
		
		Globals.fromSavedSearches = true;
		Globals.displayAsFavorites = false;
		Intent searchResultsIntent = new Intent(this, SearchResults_cPro.class);
		// The shared list index travels as a string extra.
		searchResultsIntent.putExtra("saved_search", "" + i_search);
		searchResultsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(searchResultsIntent, 9008);		
	}
	
	public void removeSelected(int position) {
		// Nothing is deleted yet; alert id 0 leads to removeSearch once the user confirms.
		selectedToRemove = position;
		displayAlert(0, "", "Would you like to delete this search?", true, true);
	}

	public void removeSearch() {
		// selectedToRemove must still point at the confirmed row when the dialog returns.
		int i_search = search_list.get(selectedToRemove);
		
		// shift seen result ids of the following searches down by one
		for (int i=i_search; i < Globals.cProSearches.size() - 1; ++i)
			SettingsGlobals.moveSearchResultsIds(this,
					SettingsGlobals.ListType.ss_seen, // seen results
					i+1,
					i,
					0);
		
		Globals.cProSearches.remove(i_search);
		
		SettingsGlobals.saveCProSearches(this);

		search_list.remove(selectedToRemove);
		// search_list is rebuilt because every later index has shifted.
		resetSearchList();
		refreshTable();
		// Closes the screen when the last search of this mode is gone.
		checkForZeroSavedSearches();
	}
	
	public void removeAll() {		
		// delete all records of the current mode, shifting seen result ids of the kept ones
		for (int i = Globals.cProSearches.size() - 1; i >= 0; --i) {
			if (Globals.cProSearches.get(i).isNotifier == notifierInterface) {
				for (int j = i; j < Globals.cProSearches.size() - 1; ++j)
					SettingsGlobals.moveSearchResultsIds(this, SettingsGlobals.ListType.ss_seen, j+1, j, 0);
				Globals.cProSearches.remove(i);
			}
		}
		SettingsGlobals.saveCProSearches(this);

		// remove from ui
		search_list.clear();
		resetSearchList();
		refreshTable();
		checkForZeroSavedSearches();
	}
	
	private void checkForZeroSavedSearches() {
		// Finishes the activity once no rows remain.
		if (search_list.size() == 0)
			finish();
	}
	
	private void displayAlert(int alert_id, String title, String message,
			boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);				
		// The tag "alert:<id>" is what onDialogDone parses to decide the action.
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}
		
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		// Cancelled dialogs, unparsable tags and ids other than 0 and 3 are ignored.
		if (!cancelled) {
			if (tag.startsWith("alert:")) {
				int alert_id = -1;
				try {
					alert_id = Integer.parseInt(tag.split(":")[1]);
				} catch (Exception e) {}
				
				if (alert_id >= 0) {
					switch (alert_id) {
					case 0: // remove one search
						removeSearch();
						break;
						
					case 3: // remove all searches
						removeAll();
						break;
					}
				}				
			}
		}
	}
	
	private String extractOptionsFromSavedSearch(SearchParameters searchParameters) {
		// Side effect: replaces ssOptions with options holding only the main category and
		// subcategory codes; the subcategory name is left as "none".
		ssOptions = new Options();
		ssOptions.cProSelectedMainCategory = new Category(
				mainCategoryName(searchParameters.cat_code), // name
				searchParameters.cat_code // code
				);
		ssOptions.cProSelectedCategory = new Category("none", searchParameters.subcat_code);

		return searchParameters.filteringLine;
	}
	
	private String mainCategoryName(String mainCategoryCode) {
		// Case-insensitive lookup of the three-letter main category code; unknown codes give
		// "none".
		return mainCategoryCode.equalsIgnoreCase("sss") ? "For Sale" :
			mainCategoryCode.equalsIgnoreCase("hhh") ? "Housing" :
			mainCategoryCode.equalsIgnoreCase("ggg") ? "Gigs" :
			mainCategoryCode.equalsIgnoreCase("ppp") ? "Personals" :
			mainCategoryCode.equalsIgnoreCase("jjj") ? "Jobs" :
			mainCategoryCode.equalsIgnoreCase("ccc") ? "Community" :
			mainCategoryCode.equalsIgnoreCase("res") ? "Resumes" :
			mainCategoryCode.equalsIgnoreCase("bbb") ? "Services" :
				"none";
	}
	
	/**
	 * Reads a "h:mm AM/PM" text view and returns the 24-hour hour for type 1 or the minute for
	 * type 2, e.g. "10:05 PM" gives 22 and 5, "12:15 AM" gives hour 0, "12:15 PM" hour 12. Text
	 * without ":" and an AM/PM suffix, or digits that fail to parse, return 0.
	 */
	private int getHourMinuteFromTextView(TextView view, int type) {
		int h = 0;
		String timeStr = view.getText().toString();
		if (timeStr.contains(":") && (timeStr.contains(" PM") || timeStr.contains(" AM"))) {
			// remove AM
			timeStr = timeStr.replace(" AM", "");
			// detect and remove PM from string while maintaining am/pm flag
			boolean pm = false;
			if (timeStr.contains(" PM")) {
				pm = true;
				timeStr = timeStr.replace(" PM", "");
			}
			String[] hm = timeStr.split(":");
			if (hm.length == 2) {
				if (type == 2) { // minute
					try {
						h = Integer.parseInt(hm[1]);
					} catch (Exception e) {}
				} else if (type == 1) { // hour
					try {
						h = Integer.parseInt(hm[0]);
						if (pm && h != 12)
							h += 12;
						if (!pm && h == 12)
							h = 0;
					} catch (Exception e) {}
				}
			}
		}		
		return h;
	}

	private static String pad(int value) {
	  // Zero-pads values below 10, e.g. 5 gives "05" and 42 stays "42".
	  return (value >= 10 ? String.valueOf(value) : "0"+String.valueOf(value));
	}
	
	private void setButtonStatus(int i_button, boolean isSelected) {
		// 1 - vibrate
		// 2 - led
		// 3 - sound
		// 4 - silence
		int checkmarkResourceId = getResources().getIdentifier(
				"buttonCheckmark" + i_button, "id", getPackageName());
		int xmarkResourceId = getResources().getIdentifier(
				"buttonX" + i_button, "id", getPackageName());
		
		((ImageView)findViewById(checkmarkResourceId)).setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
		((ImageView)findViewById(xmarkResourceId)).setVisibility(isSelected ? View.INVISIBLE : View.VISIBLE);
		
		// The sound and silence toggles also show or hide their detail panels.
		if (i_button == 3)
			((RelativeLayout)findViewById(R.id.soundDetails)).setVisibility(isSelected ? View.VISIBLE : View.GONE);
		
		if (i_button == 4)
			((RelativeLayout)findViewById(R.id.silenceDetails)).setVisibility(isSelected ? View.VISIBLE : View.GONE);
	}
	
	private boolean getButtonStatus(int i_button) {
		// 1 - vibrate
		// 2 - led
		// 3 - sound
		// 4 - silence
		int checkmarkResourceId = getResources().getIdentifier(
				"buttonCheckmark" + i_button, "id", getPackageName());
		// A toggle is on exactly when its checkmark is visible, the state setButtonStatus sets.
		return ((ImageView)findViewById(checkmarkResourceId)).getVisibility() == View.VISIBLE;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for request code 9009 with RESULT_OK are handled.
		if (requestCode == 9009
				&& resultCode == RESULT_OK) {
			// determine if additional options are turned on or off
			Bundle extras = data.getExtras();
			// Additional parameters count as present only when the returned string is non-null and
			// non-empty.
			boolean emptyAdditionalParameters = true;
			if (extras != null && extras.getString("newSecondaryFilteringParameters")!=null && !extras.getString("newSecondaryFilteringParameters").isEmpty())
				emptyAdditionalParameters = false;
			// update button
	    	String settingsFragmentTag = "settingsFragment" + active_search_id;
			SettingsFragment_cPro settingsFragment = (SettingsFragment_cPro)getFragmentManager().findFragmentByTag(settingsFragmentTag);
			// Updates the fragment of the row being edited, found by its position-based tag.
			if (settingsFragment != null)
				settingsFragment.setAdditionalParametersButtonStatus(emptyAdditionalParameters);
			
	    	// store in globals if needed (active search_id >= 0)
	    	if (active_search_id >= 0)
	    		saveSettings();
		}
	}

	/**
	 * Rows come from search_list, so getCount follows its size.
	 */
	public class SavedSearchesListAdapter extends BaseAdapter {
		public int getCount() { return search_list.size(); }
		public Object getItem(int position) { return null; }
		public long getItemId(int position) { return 0; }
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows are rebound in full, since every visible state is set again in
			// bindView.
			View row = convertView;
			if (row == null) 
				row = newView(position, parent);
			
			if (position < search_list.size())
				bindView(position, row);
			
			return row;
		}

		private View newView(int position, ViewGroup parent) {
			return (getLayoutInflater().inflate(R.layout.saved_searches_row, parent, false));
		}

		private void bindView(final int position, View row) {
			int i_search = search_list.get(position).intValue();
			
			// Rows whose index falls outside the shared list keep whatever the recycled view
			// showed.
			if (i_search < Globals.cProSearches.size()) {
				SavedSearch_cPro search = Globals.cProSearches.get(i_search);
				
				TextView searchName = (TextView)row.findViewById(R.id.searchName);
				TextView textLine1 = (TextView)row.findViewById(R.id.textLine1);
				TextView textLine2 = (TextView)row.findViewById(R.id.textLine2);
				ImageView flag = (ImageView)row.findViewById(R.id.flag);			
				
				Button editButton = (Button)row.findViewById(R.id.edit_btn);
				Button finishedEditing = (Button)row.findViewById(R.id.finishedEditing);
				// Opening another row first commits the edits of the previously active row; in
				// manage mode the tap also leaves manage mode, which refreshes the table.
				editButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// extract settings from previous engagement and store in local Globals
						if (active_search_id != position)
							saveSettings();
						active_search_id = position;						
						
						if (inEditing)
							manageDoneButtonPressed(false);
						else {
							// refresh table to show the editor
							refreshTable();
						}
					}
				});
				
				// Commits the edits, collapses the editor and hides the keyboard before redrawing.
				finishedEditing.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// save settings to globals (if needed)
						if (active_search_id >= 0)
							saveSettings();
						active_search_id = -1;						
						// collapse editor and show regular view
						removeKeyboards();
						refreshTable();
					}
				});				
				
				// editing row
				if (row.findViewById(R.id.settingsHolder) != null)
					((RelativeLayout)row.findViewById(R.id.settingsHolder)).setTag("editingSettingsHolder");
				int settingsViewEditingId = 987000000 + position;
				((RelativeLayout)row.findViewWithTag("editingSettingsHolder")).setId(settingsViewEditingId);
				
				// One fragment tag per list position ties each editing fragment to its row.
				String settingsFragmentTag = "settingsFragment" + position;
				final SettingsFragment_cPro settingsFragment = (SettingsFragment_cPro)getFragmentManager().findFragmentByTag(settingsFragmentTag);				
				
				if (active_search_id == position) { // EDITING ACTIVE SEARCH
					((RelativeLayout)row.findViewById(R.id.cellHolderRegular)).setVisibility(View.GONE);
					((RelativeLayout)row.findViewById(R.id.cellHolderEditing)).setVisibility(View.VISIBLE);
					// The editing cell uses active_cellHolder_height, converted from dp to pixels
					// with rounding.
					int height = (int)((active_cellHolder_height * Globals.density) + 0.5);					
			        RelativeLayout.LayoutParams lp =
			        		new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
			        ((RelativeLayout)row.findViewById(R.id.cellHolderEditing)).setLayoutParams(lp);
			        
					// add settings fragment here
					SearchParameters searchParameters = new SearchParameters(search.searchParametersString);
					// Also rebuilds ssOptions for the search being edited.
					final String queryFilteringLine = extractOptionsFromSavedSearch(searchParameters);
					// Adds the editor fragment only if none is registered under this position's
					// tag. The container is found through the activity once the list has laid out
					// (and attached) the row being bound.
					if (settingsFragment == null) {
						// Posted to the list so it runs after the current layout pass, when the
						// row is attached and the activity can find the container;
						// executePendingTransactions makes the fragment present at once.
						savedSearchesList.post(new Runnable() {
							public void run() {
								final RelativeLayout c_settingsViewEditing = (RelativeLayout)findViewById(settingsViewEditingId);
								if (c_settingsViewEditing != null) {									
									SettingsFragment_cPro settingsFragment = new SettingsFragment_cPro();
									settingsFragment.inSavedSearches = true;
									settingsFragment.localFilteringLine = queryFilteringLine;
									settingsFragment.fragmentOptions = ssOptions;
									getFragmentManager()
									.beginTransaction()
									.add(settingsViewEditingId, settingsFragment, settingsFragmentTag)
									.commit();
									getFragmentManager().executePendingTransactions();		
								}
							}
						});						
					}					
					
					// The header shows the resolved subcategory name and the city of the stored
					// search.
					String subCatName = Globals.subCategoryNameByCode(searchParameters.cat_code, searchParameters.subcat_code);
					((TextView)row.findViewById(R.id.categoryTitle)).setText("category: " + subCatName);
					((TextView)row.findViewById(R.id.locationTitle)).setText("location: " + searchParameters.city_name);					
					
					// search name
					((EditText)row.findViewById(R.id.searchNameField)).setText(search.name);
					((Button)row.findViewById(R.id.cancelSearchName)).setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							// Each clear button finds its text field through its own parent, so
							// the same handler works for any row.
							RelativeLayout grayHolderBlock = (RelativeLayout)view.getParent();
							EditText textField = (EditText)grayHolderBlock.findViewById(R.id.searchNameField);
							if (textField != null)
								textField.setText("");
						}
					});					
					
					// search query
					((EditText)row.findViewById(R.id.searchQueryField)).setText(searchParameters.search_query);
					((Button)row.findViewById(R.id.cancelSearchQuery)).setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							RelativeLayout grayHolderBlock = (RelativeLayout)view.getParent();
							EditText textField = (EditText)grayHolderBlock.findViewById(R.id.searchQueryField);
							if (textField != null)
								textField.setText("");
						}
					});
				} else { // reset to regular view
					((RelativeLayout)row.findViewById(R.id.cellHolderEditing)).setVisibility(View.GONE);
					((RelativeLayout)row.findViewById(R.id.cellHolderRegular)).setVisibility(View.VISIBLE);
					// Regular rows are a fixed 90 dp high.
					int height = (int)((90 * Globals.density) + 0.5);					
			        RelativeLayout.LayoutParams lp =
			        		new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
			        ((RelativeLayout)row.findViewById(R.id.cellHolderRegular)).setLayoutParams(lp);
			        
			        // new matches
			        // show New Matches flag and line only if (notifierInterface && newMatches > 0)
					boolean newMatchesLabelVisible = notifierInterface && search.matches > 0;
					((RelativeLayout)row.findViewById(R.id.newMatchesLabel)).setVisibility(newMatchesLabelVisible ? View.VISIBLE : View.GONE);
					((VerticalTextView)row.findViewById(R.id.newMatchesLine)).setVisibility(newMatchesLabelVisible ? View.VISIBLE : View.GONE);
					
					// populate checked/saved dates
					if (notifierInterface) {
						// Shows "-" when no match was recorded; otherwise the timestamp is
						// formatted and passed through readableDate for a relative age.
						String readableLastMatchDate = "-";
						if (search.lastMatchTimestamp > 0) {
							try {
								String lastMatchProperFormat = Globals.dateFormat_SavedSearch.format(new Date(search.lastMatchTimestamp));
								readableLastMatchDate = readableDate(lastMatchProperFormat);
							} catch (Exception dateException) {}
						}
						textLine1.setText("last match: " + readableLastMatchDate);
						int sentNotifications  = search.sentNotifications;
						// Zero sent notifications displays as "-".
						textLine2.setText("sent notifications: " + (sentNotifications > 0 ? sentNotifications : "-"));
					} else {
						String s = Globals.dateFormat_SavedSearch.format(new Date(search.lastChecked));					
						String readableLastCheckedDate = readableDate(s);
						textLine1.setText("last checked: " + readableLastCheckedDate);
						s = Globals.dateFormat_SavedSearch.format(new Date(search.saved));
						String readableSavedDate = readableDate(s);
						textLine2.setText("saved: " + readableSavedDate);
					}
					if (!notifierInterface) {
						// Flag colour follows the time since lastChecked: at least a day red, at
						// least an hour yellow, at least 15 minutes green, otherwise hidden; e.g.
						// 2 hours shows yellow. Notifier rows never show the flag.
						if ((System.currentTimeMillis() - search.lastChecked) >= 86400000L) { // 1 day
							flag.setBackgroundResource(R.drawable.red);
							flag.setVisibility(View.VISIBLE);
						} else if ((System.currentTimeMillis() - search.lastChecked) >= 3600000L) { // 1 hour
							flag.setBackgroundResource(R.drawable.yellow);
							flag.setVisibility(View.VISIBLE);
						} else if ((System.currentTimeMillis() - search.lastChecked) >= 900000L) { // 15 minutes
							flag.setBackgroundResource(R.drawable.green);
							flag.setVisibility(View.VISIBLE);
						} else
							flag.setVisibility(View.GONE);
					} else
						flag.setVisibility(View.GONE);
					
					// remove settings fragment if needed
					if (settingsFragment != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								getFragmentManager()
								.beginTransaction()
								.remove(settingsFragment)
								.commit();
								getFragmentManager().executePendingTransactions();
							}
						});
					}
				}
				
				ImageView line = (ImageView)row.findViewById(R.id.line);
				// The divider is hidden on the last row.
				if (position == (search_list.size()-1))
					line.setVisibility(View.GONE);
				else
					line.setVisibility(View.VISIBLE);
				
				// search name
				searchName.setText(search.name);
				
				// remove panel
				((RelativeLayout)row.findViewById(R.id.removeButtonHolder)).setVisibility(inEditing ? View.VISIBLE : View.GONE);
				RelativeLayout rowLayout = (RelativeLayout)row.findViewById(R.id.row);
				// Each listener captures the position passed to this bind, so row taps and
				// removals act on the current search_list entry.
				rowLayout.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) { searchSelected(position); }
				});
				
				Button remove = (Button)row.findViewById(R.id.remove);
				remove.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) { removeSelected(position); }
				});
			}
		}
	}

}
