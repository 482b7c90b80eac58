/*
 * Shows either the user's saved searches or their notifier agents, depending on the
 * "notifierInterface" extra, and lets the user open, edit, remove or clear them. The list is read
 * through SettingsGlobals into the searches list, sorted newest-saved first, and drawn by the
 * inner adapter. Tapping a row loads its cities, category and query into Globals and opens
 * SearchResults. The edit button expands one row (active_search_id) into an editor that hosts a
 * SettingsFragment; saveSettings then rewrites that search's name, query, urls and category from
 * the editor and persists them. In notifier mode a settings panel edits vibrate, LED, sound and
 * do-not-disturb flags and a silence time range kept in Globals.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import talmelia.pro.library.commons.SettingsGlobals;
import talmelia.pro.library.location.City;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as the click, spinner and dialog-result listener itself, so onClick, onItemSelected and
 * onDialogDone each receive events from several widgets and dispatch on view id or tag.
 */
public class SavedSearches extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, OnDialogDoneListener
{
	View back, clear;
	ListView savedSearchesList;
	SavedSearchesListAdapter savedSearchesAdapter;
	/**
	 * notifierInterface picks agents or saved searches for every read and save, plus the title,
	 * the settings panel and the flag column. inEditing is manage mode, which shows each row's
	 * remove button and the clear button.
	 */
	boolean notifierInterface = false, inEditing = false;
	ArrayList<SavedSearch> searches = new ArrayList<SavedSearch>();

	/**
	 * Position stored by removeSelected and used by removeSearch once the confirmation dialog
	 * returns. It is a list index, so it must still name the same row when the dialog closes.
	 */
	int selectedToRemove = 0;

	/**
	 * Position of the row currently expanded into the editor, or -1 when none is open. It also
	 * builds that row's container id and fragment tag, as in 987000000 + position and
	 * "settingsFragment" + position.
	 */
	int active_search_id = -1;
	/**
	 * Height in dp of the expanded row, scaled by Globals.density when applied in bindView.
	 * heightAdjustment replaces it with a measured value.
	 */
	int active_cellHolder_height = 350;

	/**
	 * Filled by extractOptionsFromSavedSearch for the row being edited. bindView reads them for
	 * the category and location titles, and saveSettings reads ssOptions for the category code.
	 */
	String ssMainCategory = "sss", ssCategory = "sss", ssCatName = "For Sale", ssLocations = "";
	Options ssOptions = null;

	private MediaPlayer mediaPlayer = null;

	/**
	 * Built when the editor fragment is created and handed to the Settings activity by
	 * revealSecondaryView.
	 */
	private String primarySearchSettingsParameters = "";

	RelativeLayout settingsContainer;
	TextView dndFromText, dndToText;
	/**
	 * Tells the shared time picker listener which text view to write. It is set just before each
	 * picker dialog is shown.
	 */
	boolean fromPicker;

	/**
	 * Maps display name to raw sound file name. LinkedHashMap keeps insertion order, so key
	 * positions line up with spinner positions and with selectedSoundId.
	 */
	LinkedHashMap<String, String> soundList = new LinkedHashMap<String, String>();
	/**
	 * No preview sound plays while soundCount is zero. It is reset to zero when the settings panel
	 * opens, so the next selection callback stays silent.
	 */
	int selectedSoundId = 0, soundCount = 0;

	/**
	 * Turns the picker's 24-hour result into 12-hour text, the form getHourMinuteFromTextView
	 * parses back. For example, 0:05 becomes "12:05 AM", 12:30 becomes "12:30 PM" and 17:45
	 * becomes "5:45 PM".
	 */
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet(TimePicker view, int hour, int minute)
		{
			boolean pm = false;
			String h = String.valueOf(hour);
			// Hour 0 (and 24) is shown as 12 with the AM suffix. Only 12 and hours above it switch
			// to PM.
			if(hour == 0 || hour == 24)
				h = "12";
			if(hour == 12)
				pm = true;
			if(hour > 12)
			{
				pm = true;
				h = String.valueOf(hour - 12);
			}

			String m = pad(minute);
			String timeStr = h + ":" + m;
			if(pm)
				timeStr += " PM";
			else
				timeStr += " AM";

			// The same listener serves both buttons. fromPicker decides whether the start or the
			// end of the silence range gets the text.
			if(fromPicker)
				dndFromText.setText(timeStr);
			else
				dndToText.setText(timeStr);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saved_searches);

		// The mode flag is set only when the extra is present and true; otherwise the
		// saved-searches mode stays.
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			if(extras.containsKey("notifierInterface"))
				if(extras.getBoolean("notifierInterface") == true)
					notifierInterface = true;
		}

		// Opening the notifier view cancels the notification posted under the id
		// R.string.app_name.
		if(notifierInterface)
		{
			NotificationManager notificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			notificationMgr.cancel(R.string.app_name);
		}

		((RelativeLayout)findViewById(R.id.notificationSettings)).setOnClickListener(this);		
		((RelativeLayout)findViewById(R.id.notificationSettings)).setVisibility((notifierInterface) ? View.VISIBLE : View.GONE);

		((Button)findViewById(R.id.saveSettings)).setOnClickListener(this);
		((Button)findViewById(R.id.closeSettings)).setOnClickListener(this);
		((Button)findViewById(R.id.button1)).setOnClickListener(this);
		((Button)findViewById(R.id.button2)).setOnClickListener(this);
		((Button)findViewById(R.id.button3)).setOnClickListener(this);
		((Button)findViewById(R.id.button4)).setOnClickListener(this);
		((Button)findViewById(R.id.dndFromButton)).setOnClickListener(this);
		((Button)findViewById(R.id.dndToButton)).setOnClickListener(this);
		
		settingsContainer = (RelativeLayout)findViewById(R.id.settingsContainer);
		settingsContainer.setVisibility(View.GONE);

		dndFromText = (TextView)findViewById(R.id.dndFromText);
		dndToText = (TextView)findViewById(R.id.dndToText);
		
		((TextView)findViewById(R.id.title)).setText((notifierInterface) ? "Notifiers" : "Saved Searches");
		((RelativeLayout)findViewById(R.id.bottomFlagPanel)).setVisibility((notifierInterface) ? View.GONE : View.VISIBLE);

		((Button)findViewById(R.id.back)).setOnClickListener(this);
		((Button)findViewById(R.id.clear)).setOnClickListener(this);
		((Button)findViewById(R.id.manage)).setOnClickListener(this);
		((Button)findViewById(R.id.done)).setOnClickListener(this);

		Spinner spinner = (Spinner) findViewById(R.id.soundSelectorButton);
		spinner.setOnItemSelectedListener(this);

		// Insertion order sets the spinner order. The "default" entry has an empty file name,
		// which onItemSelected treats as the system notification sound.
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

		ArrayAdapter<String> soundSelectorAdapter = 
			new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>(soundList.keySet()));

		soundSelectorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(soundSelectorAdapter);

		// Preselects the stored sound file. If no entry matches, getSoundName returns null and the
		// spinner stays at position 0.
		String soundName = getSoundName(Globals.NOTIFICATION_SOUNDFILE);
		if(soundName != null)
		{
			selectedSoundId = soundSelectorAdapter.getPosition(soundName);
			spinner.setSelection(selectedSoundId);
		}

		// The mode picks the storage: agents for notifiers, saved searches otherwise.
		if(notifierInterface)
			SettingsGlobals.readAgents(this, searches);
		else
			SettingsGlobals.readSavedSearches(this, searches);

		// Sorted before the adapter is created, so the first draw is already in order.
		sortSearches();
		
		if(notifierInterface)
			initializeFromToTimes();

		RelativeLayout footerView = (RelativeLayout)this.getLayoutInflater().inflate(R.layout.saved_searches_footer_view, null);

		savedSearchesList = (ListView)findViewById(R.id.savedSearchesList);
		// The footer is added with isSelectable false, so it shows but takes no clicks.
		savedSearchesList.addFooterView(footerView, null, false);

		savedSearchesAdapter = new SavedSearchesListAdapter();
		savedSearchesList.setAdapter(savedSearchesAdapter);

		// With nothing stored, the list view is hidden.
		if(searches.size() == 0)
			savedSearchesList.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy()
	{
		// Clears the list and stops and releases any preview player, so its native resources are
		// freed with the activity.
		super.onDestroy();
		searches.clear();

		if(mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onResume()
	{
		// Clears and rereads the stored list on every resume, then re-sorts and redraws. This way
		// changes saved while another activity was on top, such as by searchSelected before
		// SearchResults opens, show up.
		super.onResume();
		searches.clear();

		if(notifierInterface)
			SettingsGlobals.readAgents(this, searches);
		else
			SettingsGlobals.readSavedSearches(this, searches);

		sortSearches();	
		refreshTable();
	}

	@Override
	public void onClick(View v)
	{
		// Dispatches on view id. The four numbered toggle buttons flip only their checkmark
		// visibility, and Globals changes only when saveSettings is pressed. Clear asks for
		// confirmation under alert id 3, which onDialogDone maps to removeAll.
		if(v.getId() == R.id.back)
		{
			finish();
		}

		else if(v.getId() == R.id.notificationSettings)
		{
			// Copies the current global flags into the checkmark toggles before showing the panel,
			// because getButtonStatus later reads state back from those views.
			setButtonStatus(1, Globals.NOTIFICATION_VIBRATE);
			setButtonStatus(2, Globals.NOTIFICATION_LED);
			setButtonStatus(3, Globals.NOTIFICATION_SOUND);
			setButtonStatus(4, Globals.NOTIFICATION_DO_NOT_DISTURB);
			settingsContainer.setVisibility(View.VISIBLE);
			
			// The spinner callbacks that follow opening the panel should not play a preview, so
			// the counter goes back to zero.
			soundCount = 0;
			initializeFromToTimes();
		}

		else if(v.getId() == R.id.closeSettings)
		{
			settingsContainer.setVisibility(View.GONE);
		}

		else if(v.getId() == R.id.saveSettings)
		{
			// Reads each toggle back into Globals. The spinner position is mapped to a file name
			// through the key order of soundList, and an out-of-range position stores an empty
			// file name.
			Globals.NOTIFICATION_VIBRATE = getButtonStatus(1);
			Globals.NOTIFICATION_LED = getButtonStatus(2);
			Globals.NOTIFICATION_SOUND = getButtonStatus(3);
			Globals.NOTIFICATION_DO_NOT_DISTURB = getButtonStatus(4);

			ArrayList<String> soundNames = new ArrayList<String>(soundList.keySet());
			if(selectedSoundId < soundNames.size())
			{
				String soundName = soundNames.get(selectedSoundId);
				String soundFile = soundList.get(soundName);
				Globals.NOTIFICATION_SOUNDFILE = soundFile;
			}
			else
				Globals.NOTIFICATION_SOUNDFILE = "";

			// Runs before saveNotificationSettings so the persisted settings include the silence
			// range now shown in the two text views.
			parseEnteredSilenceTimes();
			SettingsGlobals.saveNotificationSettings(this);

			settingsContainer.setVisibility(View.GONE);
		}

		else if(v.getId() == R.id.dndFromButton)
		{
			// The picker opens at the time now shown, parsed back to a 24-hour hour and a minute.
			// The last argument false asks for a 12-hour picker.
			fromPicker = true;
			new TimePickerDialog(this, timePickerListener,
				getHourMinuteFromTextView(dndFromText, 1), getHourMinuteFromTextView(dndFromText, 2), false).show();
		}

		else if(v.getId() == R.id.dndToButton)
		{
			fromPicker = false;
			new TimePickerDialog(this, timePickerListener,
				getHourMinuteFromTextView(dndToText, 1), getHourMinuteFromTextView(dndToText, 2), false).show();
		}

		else if(v.getId() == R.id.clear)
			displayAlert(3, "", "Would you like to remove all saved searches from your list?", true, true);

		else if(v.getId() == R.id.manage)
		{
			// Entering manage mode first commits any open editor, then collapses it and hides the
			// keyboard.
			if(active_search_id >= 0)
				saveSettings();

			active_search_id = -1;
			removeKeyboards();
			manageDoneButtonPressed(true);
		}

		else if(v.getId() == R.id.done)
		{
			manageDoneButtonPressed(false);
		}

		else if(v.getId() == R.id.button1)
			setButtonStatus(1, (getButtonStatus(1)) ? false : true);

		else if(v.getId() == R.id.button2)
			setButtonStatus(2, (getButtonStatus(2)) ? false : true);

		else if(v.getId() == R.id.button3)
			setButtonStatus(3, (getButtonStatus(3)) ? false : true);

		else if(v.getId() == R.id.button4)
			setButtonStatus(4, (getButtonStatus(4)) ? false : true);
	}

	/**
	 * Opens the Settings activity for the secondary filters of the search being edited, using
	 * request code 9009. onActivityResult handles the result, and runOnUiThread makes sure the
	 * activity starts on the UI thread whoever calls this.
	 */
	public void revealSecondaryView()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Intent filtersIntent = new Intent(SavedSearches.this, Settings.class);
				filtersIntent.putExtra("primaryView", false);
				filtersIntent.putExtra("inSavedSearches", true);
				filtersIntent.putExtra("primarySearchSettingsParameters", primarySearchSettingsParameters);
				startActivityForResult(filtersIntent, 9009);
			}
		});
	}

	/**
	 * Records the chosen position and, once soundCount is above zero, plays a preview of the
	 * sound. The counter is incremented on every call, including out-of-range positions, which
	 * reset selectedSoundId to 0.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		ArrayList<String> soundNames = new ArrayList<String>(soundList.keySet());
		if(pos < soundNames.size())
		{
			selectedSoundId = pos;

			String soundName = soundNames.get(pos);
			String soundFile = soundList.get(soundName);

			if(soundCount > 0)
			{
				if(soundFile.contains(".mp3"))
				{
					String soundFileNameNoExtension = soundFile.replace(".mp3", "");
					// The raw resource is looked up by the file name without ".mp3", so
					// "old_phone.mp3" looks up R.raw.old_phone. getIdentifier returns 0 when no
					// such resource exists, and then nothing plays.
					int soundId = getResources().getIdentifier(soundFileNameNoExtension, "raw", getPackageName());
					if(soundId > 0)
					{
						// The previous preview is stopped and released before a new player is
						// created, so only one player is held at a time.
						if(mediaPlayer != null)
						{
							mediaPlayer.stop();
							mediaPlayer.release();
						}
		
						mediaPlayer = MediaPlayer.create(this, soundId);
						mediaPlayer.start();
					}
				}
				else
				{
					// Entries with no mp3 file, such as "default", preview the system default
					// notification ringtone instead.
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
					ringtone.play();
				}
			}
		}
		else
			selectedSoundId = 0;

		soundCount++;
	}

	@Override
	public void onNothingSelected(AdapterView<?> view)
	{}
	
	/**
	 * Reverse lookup from file name to display name. It returns the first key in insertion order
	 * whose file equals the argument, or null when none does.
	 */
	public String getSoundName(String soundFileName)
	{
		String soundName;
		for(Iterator<String> it = soundList.keySet().iterator(); it.hasNext(); )
		{
			soundName = it.next();
			if(soundList.get(soundName).equals(soundFileName))
				return soundName;
		}
		return null;
	}

	/**
	 * Hides the soft keyboard for whatever view has focus. If nothing has focus, it does nothing.
	 */
	private void removeKeyboards()
	{
		View view = this.getCurrentFocus();
		if (view != null)
		{
			InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Expects Globals.NOTIFICATION_SILENCE_TIMES in the form "H:MM-H:MM" using 24-hour hours. For
	 * example, "22:00-7:00" shows "10:00 PM" and "7:00 AM". Any other shape leaves both text views
	 * unchanged.
	 */
	private void initializeFromToTimes()
	{
		if(!Globals.NOTIFICATION_SILENCE_TIMES.contains(":") || !Globals.NOTIFICATION_SILENCE_TIMES.contains("-"))
			return;

		String[] times = Globals.NOTIFICATION_SILENCE_TIMES.split("-");
		if(times.length != 2)
			return;

		String[] hmFrom = times[0].split(":");
		String[] hmTo = times[1].split(":");

		if(hmFrom.length != 2 || hmTo.length != 2)
			return;

		dndFromText.setText(formattedTimeStr(hmFrom[0], hmFrom[1]));
		dndToText.setText(formattedTimeStr(hmTo[0], hmTo[1]));
	}

	/**
	 * Rebuilds the stored range from the two text views as 24-hour "H:MM-H:MM", with the hour
	 * unpadded and the minute padded. For example, "10:00 PM" and "7:05 AM" give "22:00-7:05".
	 * Text that does not parse yields "0:00" for that end.
	 */
	private void parseEnteredSilenceTimes()
	{
		Globals.NOTIFICATION_SILENCE_TIMES = "";

		String fromTimeRecord = getHourMinuteFromTextView(dndFromText, 1) + ":" + pad(getHourMinuteFromTextView(dndFromText, 2));
		String toTimeRecord = getHourMinuteFromTextView(dndToText, 1) + ":" + pad(getHourMinuteFromTextView(dndToText, 2));

		if(fromTimeRecord.contains(":") && toTimeRecord.contains(":"))
			Globals.NOTIFICATION_SILENCE_TIMES = fromTimeRecord + "-" + toTimeRecord;
	}

	/**
	 * Switches manage mode. Manage and done swap visibility, clear appears only while managing,
	 * and the table is redrawn so each row's remove holder follows inEditing.
	 */
	private void manageDoneButtonPressed(boolean startManaging)
	{
		inEditing = startManaging;
		((Button)findViewById(R.id.manage)).setVisibility((startManaging == true) ? View.INVISIBLE : View.VISIBLE);
		((Button)findViewById(R.id.done)).setVisibility((startManaging == true) ? View.VISIBLE : View.INVISIBLE);
		((Button)findViewById(R.id.clear)).setVisibility((startManaging == true) ? View.VISIBLE : View.GONE);
		
		refreshTable();
	}

	/**
	 * Rebinds every visible row through the adapter. bindView may add or remove settings fragments
	 * as a side effect, so this call also keeps the editor fragment in step with active_search_id.
	 */
	private void refreshTable()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				savedSearchesAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Resizes the expanded row to fit its settings holder. The measured pixel height is converted
	 * to dp with rounding, a fixed 172 dp is added, and the result is applied in pixels to the
	 * holder's grandparent. For example, at density 2 a 400 px holder gives 200 + 172 = 372 dp,
	 * applied as 744 px.
	 */
	public void heightAdjustment()
	{
		int settingsViewEditingId = 987000000 + active_search_id;
		RelativeLayout settingsHolder = (RelativeLayout)findViewById(settingsViewEditingId);
		if(settingsHolder != null)
		{
			settingsHolder.measure(0, 0);
			int sh_height = settingsHolder.getMeasuredHeight();

			active_cellHolder_height = (int)((sh_height / Globals.density) + 0.5);
			active_cellHolder_height += 172;

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					(int)(active_cellHolder_height * Globals.density + 0.5));

			RelativeLayout cellHolderEditing = (RelativeLayout)settingsHolder.getParent().getParent();
			cellHolderEditing.setLayoutParams(lp);
		}
	}

	/**
	 * Writes the expanded row's editor back into searches and then persists the whole list for the
	 * current mode. The name, query, urls and category change only when both the row container and
	 * its fragment are found. Persistence runs whenever active_search_id is non-negative.
	 */
	private void saveSettings()
	{
		if(active_search_id >= 0)
		{
			int settingsViewEditingId = 987000000 + active_search_id;
			RelativeLayout settingsHolder = (RelativeLayout)findViewById(settingsViewEditingId);

			RelativeLayout cellHolderEditing = null;
			if(settingsHolder != null)
				cellHolderEditing = (RelativeLayout)settingsHolder.getParent().getParent();

			String settingsFragmentTag = "settingsFragment" + active_search_id;
			SettingsFragment settingsFragment = (SettingsFragment)this.getFragmentManager().findFragmentByTag(settingsFragmentTag);
			if(cellHolderEditing != null && settingsFragment != null)
			{
                String name = ((EditText)cellHolderEditing.findViewById(R.id.searchNameField)).getText().toString();
                searches.get(active_search_id).name = name;

				String query = ((EditText)cellHolderEditing.findViewById(R.id.searchQueryField)).getText().toString();
				searches.get(active_search_id).query = query;

				// Spaces become '+' and '&' becomes %26, so an ampersand typed into the query is
				// not read as a parameter separator. For example, "a & b" gives "?query=a+%26+b".
				String queryStr = "?query=" + query;
				queryStr = queryStr.replace(" ", "+");
				queryStr = queryStr.replace("&", "%26");
				
				// The fragment's filter parameters, the rss format flags and, for category code
				// "gms", an extra sale_date parameter are appended after the query.
				String newFilteringLine = settingsFragment.getSettings(ssOptions);
				queryStr += newFilteringLine;
				queryStr += "&format=rss&bodies=0";
				if(ssOptions.selectedCategory.code.equals("gms"))
					queryStr += "&sale_date=-";

				// Collapses "%2526" back to "%26" in case an already-encoded ampersand was encoded
				// a second time.
				queryStr = queryStr.replace("%2526", "%26");

				// urls holds one url per location, joined by "::", and each gets the same new
				// query tail.
				String[] urlParts = searches.get(active_search_id).urls.split("::");
				for(int i=0; i<urlParts.length; i++)
				{
					String nhOptions = extractNeighborhoodOptions(urlParts[i]);

					// The nh parameters are saved first because this replaceAll drops everything
					// from "?query=" to the end. quoteReplacement keeps '$' and '\' in the query
					// literal. For example, "...?query=old&nh=3&nh=7" becomes "..." + queryStr +
					// "&nh=3&nh=7", after which Globals.ensureRSS is applied.
					urlParts[i] = urlParts[i].replaceAll("\\?query=.+", Matcher.quoteReplacement(queryStr));
					urlParts[i] += nhOptions;
					urlParts[i] = Globals.ensureRSS(urlParts[i]);
				}

				searches.get(active_search_id).urls = StringUtils.join(urlParts, "::");

				// The stored category name loses any old " - by owner/dealer" suffix, matched
				// case-insensitively. Then a suffix is added by where catCode sits in the
				// ":"-split list from ownerDealerCode: index 1 adds By Owner, index 2 adds By
				// Dealer, and index 0 adds nothing.
				String catName = searches.get(active_search_id).selectedCategory.split("::")[0];
				String catCode = ssOptions.selectedCategory.code;

				String ownerDealerString = Globals.ownerDealerCode(catCode);
				if(ownerDealerString.contains(":"))
				{
					catName = catName.replaceAll("(?i) - by (dealer|owner)", "");
					String[] dealerCodes = ownerDealerString.split(":");

					for(int i=0; i<dealerCodes.length; i++)
						if(catCode.equalsIgnoreCase(dealerCodes[i]))
						{
							if(i == 1)
								catName += " - By Owner";
							else if(i == 2)
								catName += " - By Dealer";
						}
				}

				// Stored as "name::code", the form searchSelected and
				// extractOptionsFromSavedSearch split on "::".
				searches.get(active_search_id).selectedCategory = catName + "::" + catCode;
			}
			if(notifierInterface)
				SettingsGlobals.saveAgents(this, searches);
			else
				SettingsGlobals.saveSavedSearches(this, searches);
		}
	}

	/**
	 * Concatenates every "&nh=<digits>" found in the url, in order. A url with none gives an empty
	 * string.
	 */
	private String extractNeighborhoodOptions(String url)
	{
		String nhOptions = "";
		Matcher matcher = Pattern.compile("(&nh=[0-9]+)", Pattern.DOTALL).matcher(url);
		while(matcher.find())
			nhOptions += matcher.group(1);
		return nhOptions;
	}

	/**
	 * Turns a stored timestamp into relative text. Empty strings, "n/a" and the 2001-01-01
	 * placeholder give "n/a". Other text has its whitespace collapsed and commas removed, then is
	 * parsed with Globals.dateFormat_SavedSearch.
	 */
	private String readableDate(String dateStr)
	{
		String s;
		if(dateStr.isEmpty() || dateStr.contains("2001-01-01") || dateStr.contains("n/a"))
			s = "n/a";
		else
		{
			Date now = new Date(), postDate;

			String cleaned = dateStr.replaceAll("\\s+", " ").replaceAll(",", "");
			try 
			{
				postDate = Globals.dateFormat_SavedSearch.parse(cleaned);
			} 
			catch (ParseException e)
			{
				// Unparseable dates count as the current time, so they read "just now", as future
				// dates also do.
				postDate = now;
			}

			long diffInMs = now.getTime() - postDate.getTime();
			if(diffInMs <= 0)
				s = "just now";
			else
			{
				// Integer division truncates each unit. For example, 220 minutes gives deltaHr 3
				// and deltaDay 0.
				int deltaMin = (int)(diffInMs / 60000), deltaHr = deltaMin / 60, deltaDay = deltaHr / 24;

				if(deltaMin < 1) s = "a few seconds ago";
				else if(deltaMin == 1) s = "1 min ago";
				else if(deltaMin < 60) s = deltaMin + " mins ago";
				else if(deltaHr <= 5)
				{
					// Up to and including 5 hours, leftover minutes are shown unless they are
					// under 2. For example, 220 minutes gives "3 hrs 40 mins ago".
					int dM = deltaMin - (deltaHr * 60);
					if(dM < 2)
						s = deltaHr + " hrs ago";
					else
						s = deltaHr + " hrs " + dM + " mins ago";
				}
				else if(deltaHr < 24)
					s = deltaHr + " hrs ago";
				else if(deltaDay < 2)
				{
					// Between 24 and 47 hours the leftover hours are shown: 30 hours gives "1 day
					// 6 hrs ago", while 50 hours falls through to "2 days ago".
					int dH = deltaHr - (deltaDay * 24);
					if(dH == 0)
						s = "1 day ago";
					else if(dH == 1)
						s = "1 day 1 hr ago";
					else
						s = "1 day " + dH + " hrs ago";
				}
				else
					s = deltaDay + " days ago";
			}
		}

		return s;
	}

	/**
	 * Opens one search. It stamps compareTime and flagTime with now, which hides the age flag, and
	 * persists the list. It also sets the Globals that SearchResults reads, then starts
	 * SearchResults with request code 9008.
	 */
	public void searchSelected(int position)
	{
		searches.get(position).compareTime = System.currentTimeMillis();
		searches.get(position).flagTime = System.currentTimeMillis();

		// Only saved searches record lastChecked, in the "hh:mm:ssa MM/dd/yyyy" form. Notifiers
		// instead have their match count reset to zero.
		if(!notifierInterface)
		{
			SimpleDateFormat postFormater = new SimpleDateFormat("hh:mm:ssa MM/dd/yyyy");
			Calendar myCal = Calendar.getInstance();
			Date myDate = myCal.getTime();
			String time = postFormater.format(myDate);
			searches.get(position).lastChecked = time;
		}

		if(notifierInterface)
			searches.get(position).matches = 0;

		if(notifierInterface)
			SettingsGlobals.saveAgents(this, searches);
		else
			SettingsGlobals.saveSavedSearches(this, searches);

		// The two origin flags are always opposites, so SearchResults can tell which list it came
		// from.
		Globals.fromAlerts = notifierInterface;
		Globals.fromSavedSearches = ! notifierInterface;
		Globals.displayAsFavorites = false;

		readSelectedCities(position);
		// Assumes selectedCategory holds "name::code". A value without "::" has no element 1 to
		// read here.
		Globals.currentlySelectedCategory.name = searches.get(position).selectedCategory.split("::")[0];
		Globals.currentlySelectedCategory.code = searches.get(position).selectedCategory.split("::")[1];
		Globals.currentQueryString = searches.get(position).query;
		Globals.i_notifierOrSavedSearch = position;

		Intent searchResultsIntent = new Intent(SavedSearches.this, SearchResults.class);
		searchResultsIntent.putExtra("cities", searches.get(position).selectedCities);
		searchResultsIntent.putExtra("urls", searches.get(position).urls);
		searchResultsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(searchResultsIntent, 9008);
	}

	/**
	 * Rebuilds Globals.currentlySelectedCityList from the newline-separated city records of one
	 * search. Only records with exactly six "::" fields are used, and fields 2 and 1 are passed to
	 * setValues in that order as doubles.
	 */
	public void readSelectedCities(int position)
	{
		Globals.currentlySelectedCityList.clear();
		String[] cities = searches.get(position).selectedCities.split("\n");
		for(int i=0; i<cities.length; i++)
		{
			String[] cityComponents = cities[i].split("::");
			if(cityComponents.length == 6)
			{
				City c = new City(cityComponents[0]);
				c.setValues(Double.parseDouble(cityComponents[2]), Double.parseDouble(cityComponents[1]),
					cityComponents[3], cityComponents[4], cityComponents[5]);
				Globals.currentlySelectedCityList.add(c);
			}
		}
	}

	/**
	 * Remembers the row and asks for confirmation under alert id 0. The removal happens only when
	 * onDialogDone sees the dialog confirmed.
	 */
	public void removeSelected(int position)
	{
		selectedToRemove = position;
		displayAlert(0, "", "Would you like to remove this search from your list?", true, true);
	}

	public void removeSearch()
	{
		// Removes by index, so selectedToRemove must still point at the row the user confirmed.
		searches.remove(selectedToRemove);

		if(notifierInterface)
			SettingsGlobals.saveAgents(this, searches);
		else
			SettingsGlobals.saveSavedSearches(this, searches);

		refreshTable();
		// Removing the last entry closes the activity instead of leaving an empty list.
		checkForZeroSavedSearches();
	}

	public void removeAll()
	{
		searches.clear();

		if(notifierInterface)
			SettingsGlobals.saveAgents(this, searches);
		else
			SettingsGlobals.saveSavedSearches(this, searches);

		refreshTable();
		checkForZeroSavedSearches();
	}

	private void checkForZeroSavedSearches()
	{
		if(searches.size() == 0)
			finish();
	}

	/**
	 * The fragment tag "alert:" + id is how onDialogDone knows which action was confirmed.
	 */
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton)
	{
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
		adf.show(this.getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}

	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message)
	{
		// Cancelled dialogs and tags whose id cannot be parsed are ignored. Only id 0 (remove one)
		// and id 3 (remove all) do anything.
		if(!cancelled && tag.startsWith("alert:"))
		{
			int alert_id = -1;
			try { alert_id = Integer.parseInt(tag.split(":")[1]); } catch(Exception ex) { }
			if(alert_id < 0) return;

			switch (alert_id)
			{
				case 0:
					removeSearch();
					break;
				case 3:
					removeAll();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Sorts by the saved date, newest first. If either date fails to parse, both are taken as now
	 * and compare equal, so Collections.sort, being stable, keeps their existing order.
	 */
	private void sortSearches()
	{
		Collections.sort(searches, new Comparator<SavedSearch>()
		{
			public int compare(SavedSearch search1, SavedSearch search2)
			{
				String savedStr1 = search1.saved, savedStr2 = search2.saved;
				Date date1, date2, now = new Date();
				try
				{
					date1 = Globals.dateFormat_SavedSearch.parse(savedStr1);
					date2 = Globals.dateFormat_SavedSearch.parse(savedStr2);
				}
				catch (ParseException e)
				{
					date1 = now;
					date2 = now;
				}
				long dT = date2.getTime() - date1.getTime();
				// Returns the sign rather than casting the long difference to int, which would
				// overflow for gaps longer than about 24.8 days.
				return (dT == 0) ? 0 : (dT < 0) ? -1 : 1;
			}
		});
	}

	/**
	 * Fills the ss* fields and ssOptions for the row being edited, then returns the filter text
	 * after the first "?query=" of the first url. A url without "?query=" is returned whole.
	 */
	private String extractOptionsFromSavedSearch(SavedSearch sSearch)
	{
		String[] parts = sSearch.selectedCategory.split("::");
		ssCategory = (parts.length >= 2) ? parts[1] : sSearch.selectedCategory;
		ssCatName = parts[0];
		ssMainCategory = Globals.defineMainCat(ssCategory).toLowerCase();

		ssLocations = "";
		parts = sSearch.selectedCities.split("\n");

		ArrayList<String> locations = new ArrayList<String>();
		for(int i=0; i<parts.length; i++)
			if(parts[i].length() > 0)
				locations.add(parts[i].split("::")[0]);

		// Location summary by count: one city shows its name, two show "A and B", and three show
		// "A + 2 more". With no cities it stays empty.
		if(locations.size() == 1)
			ssLocations = locations.get(0);
		else if(locations.size() == 2)
			ssLocations = locations.get(0) + " and " + locations.get(1);
		else if(locations.size() > 2)
			ssLocations = locations.get(0) + " + " + (locations.size() - 1) + " more";

		ssOptions = new Options();
		ssOptions.selectedMainCategory = new Category(mainCategoryName(ssMainCategory), ssMainCategory);
		ssOptions.selectedCategory = new Category("none", ssCategory);
	
		String queryLine = sSearch.urls.split("::")[0].replaceAll("^.+?\\?query=", "");
		return queryLine;
	}

	/**
	 * Maps a main category code, ignoring case, to its display name. Any code not listed gives
	 * "none".
	 */
	private String mainCategoryName(String mainCategoryCode)
	{
		return (mainCategoryCode.equalsIgnoreCase("sss")) ? "For Sale" :
			(mainCategoryCode.equalsIgnoreCase("hhh")) ? "Housing" :
			(mainCategoryCode.equalsIgnoreCase("ggg")) ? "Gigs" :
			(mainCategoryCode.equalsIgnoreCase("ppp")) ? "Personals" :
			(mainCategoryCode.equalsIgnoreCase("jjj")) ? "Jobs" :
			(mainCategoryCode.equalsIgnoreCase("ccc")) ? "Community" :
			(mainCategoryCode.equalsIgnoreCase("res")) ? "Resumes" :
			(mainCategoryCode.equalsIgnoreCase("bbb")) ? "Services" : "none";
	}

	/**
	 * Parses 12-hour "h:mm AM/PM" text. Type 1 returns the hour in 24-hour form and type 2 returns
	 * the minute. For example, "12:15 AM" gives 0 and 15, and "5:45 PM" gives 17. Text without a
	 * colon and an AM/PM suffix, or with a bad number, gives 0.
	 */
	private int getHourMinuteFromTextView(TextView view, int type)
	{
		int h = 0;
		String timeStr = view.getText().toString();
		if(timeStr.contains(":") && (timeStr.contains(" PM") || timeStr.contains(" AM")))
		{
			boolean pm = false;
			timeStr = timeStr.replace(" AM", "");
			if(timeStr.contains(" PM"))
			{
				pm = true;
				timeStr = timeStr.replace(" PM", "");
			}
	
			String[] hm = timeStr.split(":");
	
			if(hm.length == 2)
			{
				if(type == 2)
				{
					try { h = Integer.parseInt(hm[1]); } catch(Exception ex) { }
				}
				else if(type == 1)
				{
					try { h = Integer.parseInt(hm[0]);
						if(pm && !(h == 12))
							h += 12;
						if(!pm && (h == 12))
							h = 0;
						} catch(Exception ex) { }
				}
			}
		}
		return h;
	}

	/**
	 * Pads to two digits for minutes, so 7 gives "07" and 12 stays "12".
	 */
	private static String pad(int value)
	{
		return (value >= 10) ? String.valueOf(value) : "0" + String.valueOf(value);
	}

	/**
	 * Converts a 24-hour hour string to 12-hour form with a suffix, leaving the minute as given.
	 * For example, "0","30" gives "12:30 AM" and "13","05" gives "1:05 PM". A non-numeric hour is
	 * kept as it is with " AM".
	 */
	private String formattedTimeStr(String hour, String minute)
	{
		String amPm = " AM";
		try
		{
			int h = Integer.parseInt(hour);
			if(h == 0 || h == 24)
				hour = "12";
			else if(h == 12)
				amPm = " PM";
			else if(h > 12)
			{
				h -= 12;
				hour = String.valueOf(h);
				amPm = " PM";
			}
		}
		catch(Exception ex) { }

		return hour + ":" + minute + amPm;
	}

	/**
	 * Resolves the ids buttonCheckmarkN and buttonXN by name, so toggle numbers 1 to 4 must match
	 * the layout ids. Exactly one of the two images is visible. Toggles 3 and 4 also show or hide
	 * their sound and silence detail panels.
	 */
	private void setButtonStatus(int button, boolean isSelected)
	{
		int checkmarkResourceId = getResources().getIdentifier("buttonCheckmark" + button, "id", getPackageName());
		int xmarkResourceId = getResources().getIdentifier("buttonX" + button, "id", getPackageName());
	
		((ImageView)findViewById(checkmarkResourceId)).setVisibility((isSelected) ? View.VISIBLE : View.INVISIBLE);
		((ImageView)findViewById(xmarkResourceId)).setVisibility((isSelected) ? View.INVISIBLE : View.VISIBLE);

		if(button == 3)
			((RelativeLayout)findViewById(R.id.soundDetails)).setVisibility((isSelected) ? View.VISIBLE : View.GONE);

		if(button == 4)
			((RelativeLayout)findViewById(R.id.silenceDetails)).setVisibility((isSelected) ? View.VISIBLE : View.GONE);
	}

	/**
	 * The visibility of the checkmark image is the toggle's only state.
	 */
	private boolean getButtonStatus(int button)
	{
		int checkmarkResourceId = getResources().getIdentifier("buttonCheckmark" + button, "id", getPackageName());
		return (((ImageView)findViewById(checkmarkResourceId)).getVisibility() == View.VISIBLE) ? true : false;
	}

	/**
	 * Handles the return from the Settings activity started by revealSecondaryView. On success it
	 * tells the open editor's fragment whether secondary filters exist, then saves so the
	 * fragment's current settings reach storage.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 9009)
		{
			if(resultCode == RESULT_OK)
			{
				// determine if new filters were entered and send that info to the fragment
				Bundle extras = data.getExtras();
				boolean emptyAdditionalParameters = true;
				if(extras != null)
				{
					String newSecondaryFilteringParameters = extras.getString("newSecondaryFilteringParameters");
					if(newSecondaryFilteringParameters == null || newSecondaryFilteringParameters.isEmpty())
						emptyAdditionalParameters = true;
					else
						emptyAdditionalParameters = false;
				}

				String settingsFragmentTag = "settingsFragment" + active_search_id;
				SettingsFragment settingsFragment = (SettingsFragment)this.getFragmentManager().findFragmentByTag(settingsFragmentTag);
				if(settingsFragment != null)
					settingsFragment.setAdditionalParametersButtonStatus(emptyAdditionalParameters);

				// Saving comes after the fragment update, so saveSettings reads the fragment's
				// latest filter line.
				if(active_search_id >= 0)
					saveSettings();
			}
		}
	}

	/**
	 * Adapter over searches that draws each row either collapsed or as the editor. Rows are
	 * reused, so bindView resets every view and listener on each bind.
	 */
	public class SavedSearchesListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return searches.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated only when there is none to reuse. Binding always runs, because
			// a reused row may still show another search.
			if(convertView == null)
				convertView = newView(position, parent);

			bindView(position, convertView);
			return convertView;
		}

		private View newView(int position, ViewGroup parent)
		{
			return (SavedSearches.this.getLayoutInflater().inflate(R.layout.saved_searches_row, parent, false));
		}

		/**
		 * Binding runs on every refresh, so each listener here captures the final position of this
		 * bind.
		 */
		private void bindView(final int position, View row)
		{
			TextView searchName = (TextView)row.findViewById(R.id.searchName);
			final TextView textLine1 = (TextView)row.findViewById(R.id.textLine1);
			final TextView textLine2 = (TextView)row.findViewById(R.id.textLine2);
			final ImageView flag = (ImageView)row.findViewById(R.id.flag);
			final Button editButton = (Button)row.findViewById(R.id.edit_btn);
			final Button finishedEditing = (Button)row.findViewById(R.id.finishedEditing);

			editButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Switching to another row first saves the row that was open. Leaving manage
					// mode also redraws, so refreshTable is called only in the other branch.
					if(active_search_id != position)
						saveSettings();

					active_search_id = position;
					if(inEditing)
						manageDoneButtonPressed(false);
					else
						refreshTable();
				}
			});

			// Saves the open editor, collapses it and hides the keyboard. The redraw then removes
			// the fragment because no row matches active_search_id.
			finishedEditing.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(active_search_id >= 0)
						saveSettings();

					active_search_id = -1;
					removeKeyboards();
					refreshTable();
				}
			});
			
			// tag the editing container so it can be found again below
			if(row.findViewById(R.id.settingsHolder) != null)
				((RelativeLayout)row.findViewById(R.id.settingsHolder)).setTag("editingSettingsHolder");

			// next, we assign a unique identifier to this view, so we can pass it as reference to the settings fragments
			final int settingsViewEditingId = 987000000 + position;
			((RelativeLayout)row.findViewWithTag("editingSettingsHolder")).setId(settingsViewEditingId);

			// Container ids and fragment tags are keyed by position. At position 4 they are
			// 987000004 and "settingsFragment4", the same values saveSettings and onActivityResult
			// rebuild from active_search_id.
			final String settingsFragmentTag = "settingsFragment" + position;
			final SettingsFragment settingsFragment = (SettingsFragment)SavedSearches.this.getFragmentManager().findFragmentByTag(settingsFragmentTag);

			if(active_search_id == position)
			{
				((RelativeLayout)row.findViewById(R.id.cellHolderRegular)).setVisibility(View.GONE);
				((RelativeLayout)row.findViewById(R.id.cellHolderEditing)).setVisibility(View.VISIBLE);

				// The dp height is converted to pixels with rounding, so 350 dp at density 1.5
				// gives 525 px.
				int height = (int)(active_cellHolder_height * Globals.density + 0.5);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
				((RelativeLayout)row.findViewById(R.id.cellHolderEditing)).setLayoutParams(lp);

				// Parses the stored options for this row, then maps old parameter names to the
				// current ones for its main category.
				final String recordedQueryFilteringLine = extractOptionsFromSavedSearch(searches.get(position));
				final String queryFilteringLine = SettingsGlobals.oldToNewQueryParameterNames(recordedQueryFilteringLine, ssOptions.selectedMainCategory.code);

				if(settingsFragment == null)
				{
					// Added in a posted runnable so the row is in the view hierarchy before
					// findViewById looks up its new id. If it is not attached by then, no fragment
					// is added.
					savedSearchesList.post(new Runnable()
					{
						public void run()
						{
							if(findViewById(settingsViewEditingId) != null)
							{
								// The filter line, main category code and category code are joined
								// by "###" for the Settings activity.
								primarySearchSettingsParameters = queryFilteringLine +
									"###" + ssOptions.selectedMainCategory.code + "###" + ssOptions.selectedCategory.code;
								
								SettingsFragment settingsFragment = new SettingsFragment();
								settingsFragment.inSavedSearches = true;
								settingsFragment.localFilteringLine = queryFilteringLine;
								settingsFragment.fragmentOptions = ssOptions;
								SavedSearches.this.getFragmentManager().beginTransaction().add(settingsViewEditingId, settingsFragment, settingsFragmentTag).commit();
								// Runs the add immediately, so later findFragmentByTag calls, in
								// the next bind or in saveSettings, find it.
								SavedSearches.this.getFragmentManager().executePendingTransactions();
							}
						}
					});
				}

				((TextView)row.findViewById(R.id.categoryTitle)).setText("category: " + ssCatName);
				((TextView)row.findViewById(R.id.locationTitle)).setText("location: " + ssLocations);
			
                ((EditText)row.findViewById(R.id.searchNameField)).setText(searches.get(position).name);
                ((Button)row.findViewById(R.id.cancelSearchName)).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The field is found through the button's parent, so the button and its
                        // field must share that parent.
                        RelativeLayout grayHolderBlock = (RelativeLayout)view.getParent();
                        EditText textField = (EditText)grayHolderBlock.findViewById(R.id.searchNameField);
                        if(textField != null)
                            textField.setText("");
                    }
                });

				((EditText)row.findViewById(R.id.searchQueryField)).setText(searches.get(position).query);
				((Button)row.findViewById(R.id.cancelSearchQuery)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						RelativeLayout grayHolderBlock = (RelativeLayout)view.getParent();
						EditText textField = (EditText)grayHolderBlock.findViewById(R.id.searchQueryField);
						if(textField != null)
							textField.setText("");
					}
				});
			}
			else
			{
				((RelativeLayout)row.findViewById(R.id.cellHolderEditing)).setVisibility(View.GONE);
				((RelativeLayout)row.findViewById(R.id.cellHolderRegular)).setVisibility(View.VISIBLE);

				// Collapsed rows have a fixed 90 dp height.
				int height = (int)(90 * Globals.density + 0.5);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
				((RelativeLayout)row.findViewById(R.id.cellHolderRegular)).setLayoutParams(lp);

				// The new-matches label shows only for notifiers with at least one match.
				boolean newMatchesLabelVisible = (notifierInterface == true && searches.get(position).matches > 0) ? true : false;
				((RelativeLayout)row.findViewById(R.id.newMatchesLabel)).setVisibility((newMatchesLabelVisible) ? View.VISIBLE : View.GONE);
				((VerticalTextView)row.findViewById(R.id.newMatchesLine)).setVisibility((newMatchesLabelVisible) ? View.VISIBLE : View.GONE);

				if(notifierInterface == true)
				{
					String lastMatchStr = searches.get(position).lastChecked;
					String readableLastMatchDate = "-";
					// Notifier lastChecked text is expected to contain "at <HH:mm:ss> on
					// <MM/dd/yyyy>". The time is reformatted with Globals.dateFormat_SavedSearch
					// and passed to readableDate, and any parse failure leaves "-".
					Matcher matcher = Pattern.compile("at ([^ ]+?) on ([^ ]+)").matcher(lastMatchStr);
					if(matcher.find())
					{
						String timePart = matcher.group(1), datePart = matcher.group(2);
						String dateTimeStr = "" + timePart + " " + datePart;
						SimpleDateFormat tdFormater = new SimpleDateFormat("HH:mm:ss MM/dd/yyyy", Locale.US);

						try
						{
							Date lastMatchDate = tdFormater.parse(dateTimeStr);
							String lastMatchProperFormat = Globals.dateFormat_SavedSearch.format(lastMatchDate);
							readableLastMatchDate = readableDate(lastMatchProperFormat);
						}
						catch (Exception e) { }
					}
					textLine1.setText("last match: " + readableLastMatchDate);

					// A count of zero or less is shown as "-".
					int sentNotifications = searches.get(position).sentNotifications;
					textLine2.setText("sent notifications: " + ((sentNotifications > 0) ? (Integer)sentNotifications : "-"));
				}
				else
				{
					String checkedDate = searches.get(position).lastChecked;
					// Saved searches never opened keep "n/a" and show "never".
					String checkedText = (checkedDate.contains("n/a")) ? "never" : readableDate(checkedDate);
					textLine1.setText("last checked: " + checkedText);

					checkedDate = searches.get(position).saved;
					String readableSavedDate = readableDate(checkedDate);
					textLine2.setText("saved: " + readableSavedDate);
				}

				if(!notifierInterface)
				{
					// Age of flagTime decides the flag: at least 86400000 ms (24 h) is red, at
					// least 3600000 ms (1 h) is yellow, at least 900000 ms (15 min) is green, and
					// anything newer is hidden.
					if(System.currentTimeMillis() - searches.get(position).flagTime >= 86400000L)
					{
						flag.setBackgroundResource(R.drawable.red);
						flag.setVisibility(View.VISIBLE);
					}
					else if(System.currentTimeMillis() - searches.get(position).flagTime >= 3600000L)
					{
						flag.setBackgroundResource(R.drawable.yellow);
						flag.setVisibility(View.VISIBLE);
					}
					else if(System.currentTimeMillis() - searches.get(position).flagTime >= 900000L)
					{
						flag.setBackgroundResource(R.drawable.green);
						flag.setVisibility(View.VISIBLE);
					}
					else
						flag.setVisibility(View.GONE);
				}
				else
					flag.setVisibility(View.GONE);

				// A collapsed row whose position still has a fragment gets it removed, so only the
				// expanded row hosts one.
				if(settingsFragment != null)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							SavedSearches.this.getFragmentManager().beginTransaction().remove(settingsFragment).commit();
							SavedSearches.this.getFragmentManager().executePendingTransactions();
						}
					});
				}
			}

			final ImageView line = (ImageView)row.findViewById(R.id.line);
			// The divider line is hidden on the last row.
			if(position == searches.size()-1)
				line.setVisibility(View.GONE);
			else
				line.setVisibility(View.VISIBLE);
			
			searchName.setText(searches.get(position).name);
			
			((RelativeLayout)row.findViewById(R.id.removeButtonHolder)).setVisibility((inEditing) ? View.VISIBLE : View.GONE);

			// Tapping the row body opens the search; tapping remove asks for confirmation first.
			RelativeLayout rowLayout = (RelativeLayout)row.findViewById(R.id.row);
			rowLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					searchSelected(position);
				}
			});
			
			Button remove = (Button)row.findViewById(R.id.remove);
			remove.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					removeSelected(position);
				}
			});
		}
	}
}
