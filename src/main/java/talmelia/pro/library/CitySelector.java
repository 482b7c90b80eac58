/*
 * Lets the user build a saved list of cities, either by drilling through a country, state, area
 * and city hierarchy or by picking from lists of the nearest places. The nearest-place lists are
 * ordered by distance from the device's network location or from a ZIP code resolved over HTTP.
 * ReadCitiesTask parses a raw text resource into Globals.countriesList in the background and then
 * sets finishedReading; until then every adapter reports zero rows. Two CityListAdapter columns
 * show adjacent levels, driven by the shared fields CITY_LEVEL, iCountry and the chosen names.
 * AlternativeCityListAdapter shows whichever list altSelectedSecondaryCityList picks. Each add or
 * remove goes through Globals.selectedCityList and is saved with SettingsGlobals.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;
import talmelia.pro.library.location.Area;
import talmelia.pro.library.location.City;
import talmelia.pro.library.location.Country;
import talmelia.pro.library.location.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * The activity is its own click, location and dialog-result listener, so buttons, network fixes
 * and confirmation dialogs all come back to the methods below.
 */
public class CitySelector extends Activity implements OnClickListener, LocationListener, OnDialogDoneListener {

	/**
	 * LEFT is the column showing CITY_LEVEL and RIGHT the column showing the next level;
	 * citySelected uses it to decide whether the tapped level shifts into the left column.
	 */
	enum ListType { LEFT, RIGHT }
	/**
	 * REGULAR shows the two-column hierarchy; ALTERNATIVE shows the single list of selected or
	 * nearest cities.
	 */
	enum CityList { REGULAR, ALTERNATIVE }
	/**
	 * Chooses which header controls headerState reveals and which tab buttonBlockState highlights.
	 */
	enum HeaderType { ADD_CITY, MY_CITIES, LOCATOR_AUTO, LOCATOR_ZIP }

	private CityListAdapter cityListAdapter1;
	private CityListAdapter cityListAdapter2;
	private AlternativeCityListAdapter altCityListAdapter;
	private RelativeLayout citySelectorBox;
	/**
	 * 0 before any choice, 1 for the user's selected cities, 2 for cities nearest the device, 3
	 * for cities nearest the searched ZIP; the adapter, the tap handlers and the empty-list label
	 * all branch on it.
	 */
	private int altSelectedSecondaryCityList = 0;
	
	/**
	 * Index into Globals.countriesList; a value equal to that list's size means the extra "recent"
	 * row was chosen, and -1 means nothing is chosen yet.
	 */
	private int iCountry = -1;
	/**
	 * Keys chosen at depths 2 to 4; an empty string means nothing is chosen, which makes getCount
	 * return 0 for the depths below it.
	 */
	private String stateName = "", areaName = "", subCityName = "";
	
	private ListView cityList1 = null;
	private ListView cityList2 = null;
	private ListView altCityList = null;
	
	/**
	 * These arrays are indexed by depth. top_index and top_shift hold the first visible position
	 * and its pixel offset for each level, so resetListView can restore the scroll when the user
	 * returns to that level.
	 */
	private int[] top_index = {-1, -1, -1, -1, -1};
	private int[] top_shift = {0, 0, 0, 0, 0};
	/**
	 * Row highlighted at each depth, or -1; citySelected resets the deeper entries whenever a
	 * shallower choice changes.
	 */
	private int[] selected_row = {-1, -1, -1, -1, -1};
	/**
	 * Row of the selected list awaiting the remove confirmation (alert 1); removeSelectedCity
	 * reads it once the dialog is confirmed.
	 */
	private int tappedCity = -1;
	
	/**
	 * Stays false while ReadCitiesTask fills Globals.countriesList, so the adapters never read the
	 * hierarchy halfway through parsing.
	 */
	private boolean finishedReading = false;
	/**
	 * Depth shown by the left column; the right column always shows CITY_LEVEL+1.
	 */
	private int CITY_LEVEL = 1; // 1=Country, 2=State, 3=Area, 4=City
	/**
	 * Row to animate after a reorder; the first bind of that row resets it to -1, so the flash
	 * plays once.
	 */
	private int highlightCity = -1;
	/**
	 * Set only while a SortCitiesTask runs; populateClosestCityList retries every 250 ms while it
	 * is true, so only one sort runs at a time.
	 */
	private boolean isSortingCities = false;
	/**
	 * Once the user has searched a ZIP, new location fixes stop overwriting zipLocation.
	 */
	private boolean zipSearchedOnce = false;
	private TapGestureListener gestureListener;
	Typeface typeFace;
	
	/*** ZIP CODE LOCATION FIELDS ***/
	public LocationManager locMan = null;
	/**
	 * zipLocation starts with an empty provider name; onCreate gives it coordinates before any
	 * sort can read it.
	 */
	public Location curLocation = null, zipLocation = new Location("");
	/**
	 * True once curLocation holds a fix; sorts of type 0 wait for it.
	 */
	boolean location_retrieved = false;
	/**
	 * Each list holds at most 50 cities, nearest first, and is replaced wholesale on the UI thread
	 * by sortCities.
	 */
	public ArrayList<City> closestCityList = new ArrayList<City>(), closestZipCityList = new ArrayList<City>();
	/**
	 * Makes the device-location list sort at most once per activity instance; later fixes do not
	 * resort it.
	 */
	boolean closestCityListPopulated = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_selector_view);
		
		((Button)findViewById(R.id.exit)).setOnClickListener(this);
		// Hidden until ReadCitiesTask finishes, then made visible.
		citySelectorBox = ((RelativeLayout)findViewById(R.id.citySelectorBox));
		
		((Button)findViewById(R.id.addCityButton)).setOnClickListener(this);
		((Button)findViewById(R.id.myCitiesButton)).setOnClickListener(this);
		((Button)findViewById(R.id.locatorButton)).setOnClickListener(this);
		((Button)findViewById(R.id.backButton)).setOnClickListener(this);
		((Button)findViewById(R.id.removeAllCitiesButton)).setOnClickListener(this);
		((Button)findViewById(R.id.autoLocatorButton)).setOnClickListener(this);
		((Button)findViewById(R.id.zipLocatorButton)).setOnClickListener(this);
		((Button)findViewById(R.id.searchButton)).setOnClickListener(this);
		((Button)findViewById(R.id.cancelSearchTyping)).setOnClickListener(this);
		
		// The screen opens on the add-city header, which also highlights that tab.
		headerState(HeaderType.ADD_CITY);
      
		// The left column starts at depth 1 (countries). The right one starts at -1, so it shows
		// no rows until resetListView gives it a depth.
		cityListAdapter1 = new CityListAdapter(CITY_LEVEL, ListType.LEFT);      
		cityList1 = (ListView)findViewById(R.id.cityList1);
		cityList1.setAdapter(cityListAdapter1);
		
		cityListAdapter2 = new CityListAdapter(-1, ListType.RIGHT);   
		cityList2 = (ListView)findViewById(R.id.cityList2);
		cityList2.setAdapter(cityListAdapter2);
		
		// With no selection yet, the left column takes the full width and the right one is
		// collapsed.
		adjustCityListWidths(false);
		
		altCityListAdapter = new AlternativeCityListAdapter();
		altCityList = (ListView)findViewById(R.id.altCityList);
		altCityList.setAdapter(altCityListAdapter);
		// Taps on this list are handled through the gesture listener and not through item clicks,
		// so a single tap, a double tap and a long press can do different things.
		gestureListener = new TapGestureListener(CitySelector.this);
		altCityList.setOnTouchListener(gestureListener);
      
		// Starting ZIP coordinates, used by the first type-1 sort after reading finishes. A
		// location fix or a ZIP search replaces them.
		zipLocation.setLatitude(37.774929);
		zipLocation.setLongitude(-122.419415);
		      
		prepareSearchField();
		
		((TextView)findViewById(R.id.footer_textview)).setText(Html.fromHtml("<b>Tap</b> to remove. <b>Double-tap</b> to move up. <b>Long-tap</b> to move down."), TextView.BufferType.SPANNABLE);
      
		(new ReadCitiesTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
      
		Globals.persmissionGranted(this, 3);
		Globals.persmissionGranted(this, 4);
		
		// Any exception here, such as the SecurityException thrown when location permission is
		// missing, is ignored so the screen still opens; onRequestPermissionsResult requests
		// updates again later.
		try {
			locMan = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			// A cached network fix fills both nearest lists at once, before any new update
			// arrives.
			Location lastKnownLocation = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastKnownLocation != null) {
				updateBothClosestCityLists(lastKnownLocation);
			}
			// A minimum time and distance of zero take the first update as soon as possible;
			// onLocationChanged unregisters after that one.
			locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, this);
		} catch (Exception e) { }
	}

	@Override
	public void onClick(View v) {
		// Each branch is chosen by the id of the clicked view.
		if (v.getId() == R.id.exit) {
			finish();
		}
		else if (v.getId() == R.id.addCityButton) {
			headerState(HeaderType.ADD_CITY);
			showCityList(CityList.REGULAR);
		}
		else if (v.getId() == R.id.myCitiesButton) {
			headerState(HeaderType.MY_CITIES);
			// The list number is set before showCityList, because the footer, the empty label and
			// the adapter all read it.
			altSelectedSecondaryCityList = 1;
			showCityList(CityList.ALTERNATIVE);
		}
		else if (v.getId() == R.id.locatorButton) {
			headerState(HeaderType.LOCATOR_AUTO);
			altSelectedSecondaryCityList = 2;
			showCityList(CityList.ALTERNATIVE);
		}
		else if (v.getId() == R.id.backButton) {
			// Back moves the left column up one level and keeps two columns. At level 1 it
			// collapses to the single full-width column.
			if (CITY_LEVEL > 1) {
				CITY_LEVEL--;
				resetListView(true);
			}
			else {
				CITY_LEVEL = 1;
				resetListView(false);
			}
		}
		else if (v.getId() == R.id.removeAllCitiesButton) {
			// Alert id 2 maps to removeAllCities in onDialogDone when the user confirms.
			displayAlert(2, "", "Would you like to remove all cities from your list?", true, true);
		}
		else if (v.getId() == R.id.autoLocatorButton) {
			headerState(HeaderType.LOCATOR_AUTO);
			altSelectedSecondaryCityList = 2;
			// headerState has already started the auto-locate sort; this only redraws the list and
			// scrolls it to the top.
			resetAltListView();
		}
		else if (v.getId() == R.id.zipLocatorButton) {
			headerState(HeaderType.LOCATOR_ZIP);
			altSelectedSecondaryCityList = 3;
			resetAltListView();
		}
		else if (v.getId() == R.id.searchButton) {
			// Set before validation, so even a rejected entry stops location fixes from replacing
			// zipLocation.
			zipSearchedOnce = true;
			EditText zipField = (EditText)findViewById(R.id.zipField);
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard before an alert or new results appear.
			imm.hideSoftInputFromWindow(findViewById(R.id.zipField).getWindowToken(), 0);
			
			// Only the length is checked. Alert id 3 has no case in onDialogDone, so closing it
			// does nothing further.
			if (zipField.getText().toString().length() != 5) {
				displayAlert(3, "Incorrect ZIP Code", "Please enter a 5-digit ZIP code", true, false);
			}
			else {
				// Scrolls the results back to the top before the new sort replaces them.
				altCityList.setSelectionAfterHeaderView();
				final String zipCode = zipField.getText().toString();
				// zipCodeCoordinates runs in the background and the type 1 sort starts only after
				// it has returned, so the sort uses the new coordinates.
				new AsyncTask<Void, Void, Void>() {
					public Void doInBackground(Void... params) { zipCodeCoordinates(zipCode); return null; }
					public void onPostExecute(Void result) { populateClosestCityList(1); }
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		}
		else if (v.getId() == R.id.cancelSearchTyping) {
			// Clearing the text also returns the field to its idle look with the search icon.
			EditText searchField = (EditText)findViewById(R.id.zipField);
			if (searchField != null) {
				searchField.setText("");
				searchBoxState(0);
			}
		}
	}
	
	/**
	 * Hooks the ZIP field so its icon and cancel button follow whether it is empty, and so a key
	 * press can run the search.
	 */
	private void prepareSearchField() {
		EditText searchField = (EditText)findViewById(R.id.zipField);
		searchBoxState(0);
		
		searchField.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s) { }  
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        	// The field's length after the change: the idle icon shows only once it is empty.
	        	if (s.length() - count + after == 0) {
	        		searchBoxState(0);
	        	}
	        	else {
	        		searchBoxState(1);
	        	}
	        }  
	        public void onTextChanged(CharSequence s, int start, int before, int count) { }  
	    });
		
		// A key-down with code 66 clicks the search button; returning true consumes that event so
		// the field does not also act on it.
		searchField.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean retval = false;
			    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == 66) {
			    	((Button)findViewById(R.id.searchButton)).performClick();
			    	retval = true;
			    }
			    
				return retval;
			}
       });
	}
	
	/**
	 * State 0 (idle) shows the search icon, left padding 0 and no cancel button. State 1 shows no
	 * icon, left padding of ten times the top padding and a visible cancel button; a top padding
	 * of 4 px gives 40 px on the left.
	 */
	private void searchBoxState(int state) {
		EditText searchField = (EditText)findViewById(R.id.zipField);
		if (searchField != null) {
			searchField.setCompoundDrawablesWithIntrinsicBounds((state == 0) ? R.drawable.ic_action_search_gray : 0, 0, 0, 0);
			searchField.setPadding(searchField.getPaddingTop()*((state == 0) ? 0 : 10), searchField.getPaddingTop(), searchField.getPaddingRight(), searchField.getPaddingBottom());
		}
		
		Button cancelButton = (Button)findViewById(R.id.cancelSearchTyping);
		if (cancelButton != null) {
			cancelButton.setVisibility((state == 0) ? View.INVISIBLE : View.VISIBLE);
		}
	}
	
	@Override
	public void onDestroy() {
		// Stops updates so the manager holds no listener for a destroyed activity; setting locMan
		// to null also tells the permission handler to skip.
		if (locMan != null) {
			locMan.removeUpdates(this);
			locMan = null;
		}
		super.onDestroy();
	}	
	
	// Once location access is granted, the update that onCreate could not request is asked for.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The first granted result requests updates and stops the loop; when locMan is null
		// (destroyed, or a fix already taken) nothing is requested.
		for (int grant : grantResults) {
			if (grant == PackageManager.PERMISSION_GRANTED && locMan != null) {
				try {
					locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, this);
				} catch (Exception e) { }
				return;
			}
		}
	}
		
	/**
	 * REGULAR shows the hierarchy and hides the alternative holder. ALTERNATIVE removes the
	 * hierarchy from layout and shows the alternative list, with a footer only for the
	 * selected-cities list; otherwise the footer collapses to height 0.
	 */
	private void showCityList(CityList cityListType) {
		if (cityListType == CityList.REGULAR) {
			(((RelativeLayout)(findViewById(R.id.listViewHolder)))).setVisibility(View.VISIBLE);
			(((RelativeLayout)(findViewById(R.id.altListViewHolder)))).setVisibility(View.INVISIBLE);
		}
		else {
			(((RelativeLayout)(findViewById(R.id.listViewHolder)))).setVisibility(View.GONE);
			(((RelativeLayout)(findViewById(R.id.altListViewHolder)))).setVisibility(View.VISIBLE);
			(((RelativeLayout)(findViewById(R.id.footer_layout)))).setVisibility((altSelectedSecondaryCityList == 1) ? View.VISIBLE : View.INVISIBLE);
			(((RelativeLayout)(findViewById(R.id.footer_layout)))).getLayoutParams().height = (altSelectedSecondaryCityList == 1) ? LayoutParams.WRAP_CONTENT : 0;
			(((RelativeLayout)(findViewById(R.id.footer_layout)))).requestLayout();
			resetAltListView();
		}
		
		// The empty label depends on which list is now showing, so it is rechecked after every
		// switch.
		showHideNoCitiesLabel();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key always closes the screen; moving up a level is done by the
		// header's back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * First returns every header control to its default, then enables only those for the given
	 * type, so switching headers leaves no stale buttons or highlights.
	 */
	private void headerState(HeaderType headerType) {
		((Button)findViewById(R.id.backButton)).setVisibility(View.INVISIBLE);
		((Button)findViewById(R.id.removeAllCitiesButton)).setVisibility(View.INVISIBLE);
		((LinearLayout)findViewById(R.id.locatorHeaderHolder)).setVisibility(View.INVISIBLE);
		((RelativeLayout)findViewById(R.id.autoLocatorButtonHolder)).setBackgroundColor(Color.TRANSPARENT);
		((RelativeLayout)findViewById(R.id.zipLocatorButtonHolder)).setBackgroundColor(Color.TRANSPARENT);
		((RelativeLayout)findViewById(R.id.leftLine)).setVisibility(View.VISIBLE);
		((RelativeLayout)findViewById(R.id.rightLine)).setVisibility(View.VISIBLE);
		((Button)findViewById(R.id.autoLocatorButton)).setTextColor(Color.parseColor("#000000"));
		((Button)findViewById(R.id.zipLocatorButton)).setTextColor(Color.parseColor("#000000"));
		
		RelativeLayout zipCodeSearchBox = ((RelativeLayout)findViewById(R.id.zipCodeSearchBox));
		// The ZIP search box is collapsed to zero height here; only LOCATOR_ZIP opens it again
		// below.
		zipCodeSearchBox.getLayoutParams().height = 0;
		zipCodeSearchBox.requestLayout();
		
		// Converts 50 dp to pixels with rounding; a density of 2.0 gives 100.5, truncated to 100.
		int zipCodeBoxHeight = (int)(50*Globals.density+0.5f);
		
		if (headerType == HeaderType.ADD_CITY) {
			((Button)findViewById(R.id.backButton)).setVisibility(View.VISIBLE);
		}
		else if (headerType == HeaderType.MY_CITIES) {
			((Button)findViewById(R.id.removeAllCitiesButton)).setVisibility(View.VISIBLE);
		}
		else if (headerType == HeaderType.LOCATOR_AUTO) {
			((LinearLayout)findViewById(R.id.locatorHeaderHolder)).setVisibility(View.VISIBLE);
			((RelativeLayout)findViewById(R.id.leftLine)).setVisibility(View.INVISIBLE);
			((RelativeLayout)findViewById(R.id.zipLocatorButtonHolder)).setBackgroundColor(Color.parseColor("#CCCCCC"));
			((Button)findViewById(R.id.zipLocatorButton)).setTextColor(Color.parseColor("#555555"));
		}
		else if (headerType == HeaderType.LOCATOR_ZIP) {
			((LinearLayout)findViewById(R.id.locatorHeaderHolder)).setVisibility(View.VISIBLE);
			((RelativeLayout)findViewById(R.id.rightLine)).setVisibility(View.INVISIBLE);
			((RelativeLayout)findViewById(R.id.autoLocatorButtonHolder)).setBackgroundColor(Color.parseColor("#CCCCCC"));
			((Button)findViewById(R.id.autoLocatorButton)).setTextColor(Color.parseColor("#555555"));
			
			zipCodeSearchBox.getLayoutParams().height = zipCodeBoxHeight;
			zipCodeSearchBox.requestLayout();
		}
		
		// The tab row is recolored to match the header.
		buttonBlockState(headerType);
		
		( ((ProgressBar)findViewById(R.id.progressBar)) ).setVisibility(View.INVISIBLE);
		// The spinner was just hidden; showAutoLocate shows it again only while no location has
		// arrived.
		if (headerType == HeaderType.LOCATOR_AUTO) {
			showAutoLocate();
		}
	}
	
	/**
	 * Dims all three tabs, then lights one; both locator header types light the locator tab.
	 */
	private void buttonBlockState(HeaderType headerType) {
		((Button)findViewById(R.id.addCityButton)).setTextColor(Color.parseColor("#AAAAAA"));
		((Button)findViewById(R.id.myCitiesButton)).setTextColor(Color.parseColor("#AAAAAA"));
		((Button)findViewById(R.id.locatorButton)).setTextColor(Color.parseColor("#AAAAAA"));
		if (headerType == HeaderType.ADD_CITY) {((Button)findViewById(R.id.addCityButton)).setTextColor(Color.parseColor("#FFFFFF"));}
		else if (headerType == HeaderType.MY_CITIES) {((Button)findViewById(R.id.myCitiesButton)).setTextColor(Color.parseColor("#FFFFFF"));}
		else {((Button)findViewById(R.id.locatorButton)).setTextColor(Color.parseColor("#FFFFFF"));}
	}
	
	/**********************************/
	/*** CITY SELECTION OPERATIONS ***/
	/********************************/
	
	public void citySelected(int row, ListType LIST_TYPE, int DEPTH) {
		// Scroll position is saved under the current CITY_LEVEL before this method may change it.
		recordListViewState();
		selected_row[DEPTH] = row;
		
		int i;
		if (DEPTH > 0) {
			if (DEPTH == 1) {
				// The row equal to countriesList.size() is the "recent" row, and the depth-2
				// branch below treats it on its own.
				iCountry = row;
				stateName = "";areaName = "";subCityName = "";
				// A new country clears all deeper names, highlights and scroll positions, so they
				// do not carry over to the wrong country.
				for (i = 2; i <= 4; i++) {top_index[i] = -1; top_shift[i] = 0; selected_row[i] = -1;}
				if (LIST_TYPE == ListType.RIGHT) {CITY_LEVEL = DEPTH;}
			}
			else if (DEPTH == 2) {
				// Recent list: row 0 is "clear all". Any other row r takes the key at position n-r
				// in keySet order; with n=3, row 1 takes index 2 and row 3 takes index 0, the same
				// mapping bindView uses for its labels.
				if (iCountry >= Globals.countriesList.size()) {
					// No row stays highlighted in the recent list.
					selected_row[DEPTH] = -1;
					if (row == 0) {
						Globals.recentCityList.clear();
						SettingsGlobals.saveSelectedAndRecentCities(this);
					}
					else {
						i = 0;int n = Globals.recentCityList.size();String cityName = "", cityUrl;
						for (String key : Globals.recentCityList.keySet()) {
					    	if ((i++) == (n-row)) {cityName = key;}
					    }
						
						// If no key matched, the empty name gives an empty URL and nothing is
						// toggled.
						cityUrl = (cityName.equals("")) ? "" : Globals.recentCityList.get(cityName).cityUrl;
						if (!cityUrl.equals("")) {
							City c = Globals.recentCityList.get(cityName);
							selectCity(c.name, c.cityUrl, c.postUrl, c.latitude, c.longitude, c.neighbors);
						}
					}
					resetListView(true);
					return;
				}
				
				String name;
				i = 0;
				for (String key : Globals.countriesList.get(iCountry).statesList.keySet()) {
			    	if ((i++) == row) {stateName = key;}
			    }
				areaName = "";subCityName = "";
				for (i = 3; i <= 4; i++) {top_index[i] = -1; top_shift[i] = 0; selected_row[i] = -1;}
				
				// A non-empty cityUrl marks this state as a selectable place rather than a
				// container of areas.
				name = Globals.countriesList.get(iCountry).statesList.get(stateName).cityUrl;
				if (!name.equals("")) {
					selected_row[DEPTH] = -1;
					State s = Globals.countriesList.get(iCountry).statesList.get(stateName);
					selectCity(s.name, s.cityUrl, s.postUrl, s.latitude, s.longitude, s.neighbors);
					// When the leaf was tapped in the left column, dropping one level shows the
					// parent on the left and the tapped level, now ticked, on the right.
					if (LIST_TYPE == ListType.LEFT) {CITY_LEVEL--;}
					// Clearing the name keeps the next level empty, since a leaf has no children.
					stateName = "";
					resetListView(true);
					return;
				}
				// A container tapped in the right column moves its level to the left column and
				// shows its children on the right.
				if (LIST_TYPE == ListType.RIGHT) {CITY_LEVEL = DEPTH;}
			}
			else if (DEPTH == 3) {
				String name;
				i = 0;
				for (String key : Globals.countriesList.get(iCountry).statesList.get(stateName).areasList.keySet()) {
			    	if ((i++) == row) {areaName = key;}
			    }
				subCityName = "";
				// Only depth 4 lies below an area.
				for (i = 4; i <= 4; i++) {top_index[i] = -1; top_shift[i] = 0; selected_row[i] = -1;}
				
				name = Globals.countriesList.get(iCountry).statesList.get(stateName).areasList.get(areaName).cityUrl;
				if (!name.equals("")) {
					selected_row[DEPTH] = -1;
					Area a = Globals.countriesList.get(iCountry).statesList.get(stateName).areasList.get(areaName);
					selectCity(a.name, a.cityUrl, a.postUrl, a.latitude, a.longitude, a.neighbors);
					
					if (LIST_TYPE == ListType.LEFT) {CITY_LEVEL--;}
					areaName = "";
					resetListView(true);
					return;
				}
				if (LIST_TYPE == ListType.RIGHT) {CITY_LEVEL = DEPTH;}
			}
			else if (DEPTH == 4) {
				String name;
				i = 0;
				for (String key : Globals.countriesList.get(iCountry).statesList.get(stateName).areasList.get(areaName).citiesList.keySet()) {
			    	if ((i++) == row) {subCityName = key;}
			    }
				
				// Depth 4 has no deeper level, so a leaf is toggled without changing CITY_LEVEL;
				// an entry without a URL only redraws.
				name = Globals.countriesList.get(iCountry).statesList.get(stateName).areasList.get(areaName).citiesList.get(subCityName).cityUrl;
				if (!name.equals("")) {
					selected_row[DEPTH] = -1;
					City c = Globals.countriesList.get(iCountry).statesList.get(stateName).areasList.get(areaName).citiesList.get(subCityName);
					selectCity(c.name, c.cityUrl, c.postUrl, c.latitude, c.longitude, c.neighbors);
					
					resetListView(true);
					return;
				}
			}
			
			// Reached by container taps; both columns redraw for the new names and depth.
			resetListView(true);
		}
	}
	
	/**
	 * Stores the first visible position and its child's top offset in pixels, 0 when no child
	 * exists, so the restore lands on the same pixel and not just the same row.
	 */
	private void recordListViewState() {
		top_index[CITY_LEVEL] = cityList1.getFirstVisiblePosition();
		View top_view = cityList1.getChildAt(0);
		top_shift[CITY_LEVEL] = (top_view != null) ? top_view.getTop() : 0;
	}
	
	/**
	 * Points both adapters at CITY_LEVEL and the level below it, then posts the width change and
	 * scroll restore so they run after the current event handling. The restore is skipped for
	 * levels with no saved position.
	 */
	private void resetListView(final boolean list2visible) {
		cityListAdapter1.DEPTH = CITY_LEVEL;
		cityListAdapter2.DEPTH = CITY_LEVEL+1;
		cityListAdapter1.notifyDataSetChanged();
		cityListAdapter2.notifyDataSetChanged();
		cityList1.post(new Runnable() {
            public void run() {
            	adjustCityListWidths(list2visible);
        		if ((CITY_LEVEL > 0) && (top_index[CITY_LEVEL] >= 0)) {
        			cityList1.setSelectionFromTop(top_index[CITY_LEVEL], top_shift[CITY_LEVEL]);
        		}
            }
        });
	}
	
	/**
	 * In two-column mode the left list is fixed at 100 dp (density 3.0 gives 300 px), the
	 * separator is 1 px wide and the right list wraps its content. In single mode the left list
	 * fills the width and the others get zero width.
	 */
	private void adjustCityListWidths(final boolean list2visible) {
		if (list2visible) {
			final int size = (int)(100*Globals.density+0.5f);
			cityList1.getLayoutParams().width = size;
			((RelativeLayout)findViewById(R.id.cityListSeparatorLine)).getLayoutParams().width = 1;
			cityList2.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			(((RelativeLayout)findViewById(R.id.listViewHolder))).requestLayout();
		}
		else {
			cityList1.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
			((RelativeLayout)findViewById(R.id.cityListSeparatorLine)).getLayoutParams().width = 0;
			cityList2.getLayoutParams().width = 0;
			(((RelativeLayout)findViewById(R.id.listViewHolder))).requestLayout();
		}
	}
	
	/**
	 * Does nothing until onCreate has assigned altCityList; otherwise it redraws and jumps to the
	 * top.
	 */
	private void resetAltListView() {
		if (altCityList != null) {
			altCityListAdapter.notifyDataSetChanged();
			altCityList.setSelectionFromTop(0, 0);
		}
	}
	
	/**
	 * For the selected list, a tap only asks for confirmation; the removal happens in
	 * onDialogDone. For the two nearest lists, a tap toggles the city at once and redraws so its
	 * tick changes.
	 */
	public void altCitySelected(int row) {
		City c;
		if (altSelectedSecondaryCityList == 1) {
			if (row < Globals.selectedCityList.size()) {
				tappedCity = row;
				// Fallback wording if the row is out of range.
				String name = "this city";
				if ((tappedCity >= 0) && (tappedCity < Globals.selectedCityList.size()))
					name = Globals.selectedCityList.get(tappedCity).name;
				displayAlert(1, "", "Remove " + name + " from your list?", true, true);
			}
		}
		else if (altSelectedSecondaryCityList == 2) {
			c = closestCityList.get(row);
			selectCity(c.name, c.cityUrl, c.postUrl, c.latitude, c.longitude, c.neighbors);
			altCityListAdapter.notifyDataSetChanged();
		}
		else if (altSelectedSecondaryCityList == 3) {
			c = closestZipCityList.get(row);
			selectCity(c.name, c.cityUrl, c.postUrl, c.latitude, c.longitude, c.neighbors);
			altCityListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Runs on ReadCitiesTask's background thread. Each resource line is split on " :: ": field 0
	 * names the country, fields 1 to 4 and 6 to 8 go to addState, and field 5 is not read. A line
	 * with fewer than nine fields throws on indexing.
	 */
	public void readCities() {
		String[] tmp,lines;
		Country c = null;
		
		Hashtable<String, Country> countriesList = new Hashtable<String, Country>();
	    
		lines = Globals.readTxt(R.raw.cl_cities, this).split("\n");
		for (int i = 0; i < lines.length; i++) {
			tmp = lines[i].split(" :: ");
			if (!countriesList.containsKey(tmp[0])) {
				c = new Country(tmp[0]);
			}
			c.addState(tmp[1], tmp[2], tmp[3], tmp[4], tmp[6], tmp[7], tmp[8]);
			countriesList.put(c.name, c);
		}
		
		// The global list is cleared and refilled while locked, in sorted order.
		synchronized (Globals.countriesList) {
			Globals.countriesList.clear();
			
			ArrayList<String> areaList = new ArrayList<String>();
			areaList.addAll(countriesList.keySet());
			// Puts "United States" first, then any name containing "Metropolitan", then "Canada",
			// then "Europe", then the rest alphabetically. For example, Asia, Europe, Canada and
			// "X Metropolitan" sort as X Metropolitan, Canada, Europe, Asia. sortCities searches
			// only index 0 of this order.
			Collections.sort( areaList, new Comparator<String>() {
				public int compare(String a, String b){
					if (a.equals(b)) return 0;
					if (a.compareTo("United States") == 0) return -1;
					if (b.compareTo("United States") == 0) return 1;
					if (a.contains("Metropolitan") && !b.contains("Metropolitan")) return -1;
					if (b.contains("Metropolitan") && !a.contains("Metropolitan")) return 1;
					if (a.compareTo("Canada") == 0) return -1;
					if (b.compareTo("Canada") == 0) return 1;
					if (a.compareTo("Europe") == 0) return -1;
					if (b.compareTo("Europe") == 0) return 1;
			        return a.compareTo(b);
				};
			});
			for (String key : areaList) {
				Globals.countriesList.add(countriesList.get(key));
			}
		}
		// The temporary table is emptied once its countries are in the global list.
		countriesList.clear();
	}

	/**
	 * Toggles a place. If no selected city has this cityUrl, the place is appended and also stored
	 * in the recent list keyed by URL; otherwise the match is removed. The lists are saved in both
	 * cases. setValues takes longitude before latitude.
	 */
	public void selectCity(String name, String cityUrl, String postUrl, double lat, double lon, String nbrs) {
		City c = new City(name);
		c.setValues(lon, lat, cityUrl, postUrl, nbrs);
		
		// Places are matched only by cityUrl, so two entries with the same URL count as one.
		int i_city = selectedCityIndex(cityUrl);
		
		if (i_city == -1) {
			Globals.selectedCityList.add(c);
			Globals.recentCityList.put(cityUrl, c);
			showHideNoCitiesLabel();
		}
		else {
			Globals.selectedCityList.remove(i_city);
			showHideNoCitiesLabel();
		}

		SettingsGlobals.saveSelectedAndRecentCities(CitySelector.this);
	}
	
	/**
	 * Scans the whole list without stopping early, so it returns the last match, or -1. Being
	 * static, it is also used by both adapters to decide whether to show a tick.
	 */
	public static int selectedCityIndex(String url) {
		int i_city = -1;
		for (int i = 0; i < Globals.selectedCityList.size(); i++) {
			if (Globals.selectedCityList.get(i).cityUrl.equals(url)) {i_city = i;}
		}
		
		return i_city;
	}
	
	/**
	 * The tag "alert:<id>" is how onDialogDone later tells which question was answered.
	 */
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
	    AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
	    adf.show(ft, "alert:"+alert_id);
	}

	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		// Only confirmed dialogs with this tag prefix act. An id that fails to parse stays -1 and
		// is ignored.
		if ((!cancelled) && (tag.startsWith("alert:"))) {
			int alert_id = -1;
			try { alert_id = Integer.parseInt(tag.split(":")[1]); } catch (Exception e) { }
			if (alert_id >= 0) {
				// Only ids 1 and 2 carry actions.
				switch (alert_id) {
					case 1: removeSelectedCity();
						break;
					case 2: removeAllCities();
						break;
				}
			}
		}
	}
	
	/**
	 * Checks tappedCity against the current list size before removing. Both hierarchy adapters are
	 * refreshed so their ticks match.
	 */
	public void removeSelectedCity() {
		if ((tappedCity >= 0) && (tappedCity < Globals.selectedCityList.size())) {
			Globals.selectedCityList.remove(tappedCity);
			resetAltListView();
			showHideNoCitiesLabel();
			cityListAdapter1.notifyDataSetChanged();
			cityListAdapter2.notifyDataSetChanged();
			SettingsGlobals.saveSelectedAndRecentCities(CitySelector.this);
		}
	}
	
	/**
	 * Only the selected list is cleared; the recent list is kept.
	 */
	public void removeAllCities() {
		Globals.selectedCityList.clear();
		resetAltListView();
		showHideNoCitiesLabel();
		cityListAdapter1.notifyDataSetChanged();
		cityListAdapter2.notifyDataSetChanged();
		SettingsGlobals.saveSelectedAndRecentCities(CitySelector.this);
	}
	
	/**
	 * The "no cities" label appears only when the selected-cities list is showing and is empty.
	 */
	private void showHideNoCitiesLabel() {
		RelativeLayout l = (RelativeLayout)findViewById(R.id.noCitiesLayout);
		if (l != null) {
			l.setVisibility( ((Globals.selectedCityList.size() <= 0) && (altSelectedSecondaryCityList == 1)) ? View.VISIBLE : View.INVISIBLE );
		}
	}
	
	/**
	 * Swaps two rows by copying field values through a temporary City rather than swapping
	 * references, so the City objects stay in place. Out-of-range or equal indices are ignored.
	 * Row j, the moved city's new place, is flashed; a long press on row 2 calls swap(2,3) and
	 * highlights row 3.
	 */
	private void swapSelectedCities(int i, int j) {
		if ((i < 0) || (j < 0) || (i == j) || (i >= Globals.selectedCityList.size()) || (j >= Globals.selectedCityList.size())) {return;}
		
		City iCity = new City("new city");
		copyCity(Globals.selectedCityList.get(i), iCity);
		copyCity(Globals.selectedCityList.get(j), Globals.selectedCityList.get(i));
		copyCity(iCity, Globals.selectedCityList.get(j));
		
		highlightCity = j;
		resetAltListView();
		SettingsGlobals.saveSelectedAndRecentCities(CitySelector.this);
	}
	
	/**
	 * Copies the eight fields the swap needs; any other fields of toCity stay as they were.
	 */
	private void copyCity(City fromCity, City toCity) {
		toCity.name = fromCity.name;
		toCity.longitude = fromCity.longitude;
		toCity.latitude = fromCity.latitude;
		toCity.cityUrl = fromCity.cityUrl;
		toCity.postUrl = fromCity.postUrl;
		toCity.neighbors = fromCity.neighbors;
		toCity.distance = fromCity.distance;
		toCity.state = fromCity.state;
	}
	
	/*****************************/
	/*** CITY LOCATOR METHODS ***/
	/***************************/
	
	private void showAutoLocate() {
		if (!location_retrieved) {
			(((ProgressBar)findViewById(R.id.progressBar))).setVisibility(View.VISIBLE);
		}		
		populateClosestCityList(0);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the first fix is used. Clearing locMan also makes onDestroy and the permission
		// handler skip this manager.
		if (locMan != null) {
			locMan.removeUpdates(this);
			locMan = null;
		}
		updateBothClosestCityLists(location);
	}

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }
	
	/**
	 * Runs on the UI thread because it changes fields the adapters read and touches views. The
	 * type-0 sort runs at most once, through closestCityListPopulated. Unless a ZIP has been
	 * searched, zipLocation is pointed at this same Location object and the ZIP list is resorted
	 * from it.
	 */
	private void updateBothClosestCityLists(final Location location) {
		runOnUiThread(new Runnable() {
			public void run() {
				curLocation = location;
				location_retrieved = true;
				if (altSelectedSecondaryCityList == 2) {
					// The spinner is hidden only when the auto-locate list is the one on screen.
					if ((((ProgressBar)findViewById(R.id.progressBar))).getVisibility() == View.VISIBLE) {
						(((ProgressBar)findViewById(R.id.progressBar))).setVisibility(View.INVISIBLE);
					}
				}
				populateClosestCityList(0);
				if (!zipSearchedOnce) {
					zipLocation = curLocation;
					populateClosestCityList(1);
				}
			}
		});
	}
	
	/**
	 * Type 0 starts only after a fix, only once, and only when cities are loaded; type 1 starts
	 * whenever cities are loaded. A call that fails these checks while no sort runs is simply
	 * dropped. While a sort runs, the same call is retried after 250 ms, again and again until the
	 * sort ends.
	 */
	private void populateClosestCityList(final int type) {
		if (!isSortingCities) {
			if ((type == 0) && (location_retrieved) && (!closestCityListPopulated) && (Globals.countriesList.size() > 0)) {
				closestCityListPopulated = true;
				new SortCitiesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Integer[])new Integer[] {0});
			}
			else if ((type == 1) && (Globals.countriesList.size() > 0)) {
				new SortCitiesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Integer[])new Integer[] {1});
			}
		}
		else {
			// The Handler binds to the calling thread's looper; the inner runOnUiThread still runs
			// the retry on the UI thread.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			    public void run() {
			    	runOnUiThread(new Runnable() {
						public void run() {
							populateClosestCityList(type);
						}
			    	});
			    }
			}, 250);
		}
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread, so isSortingCities is true for the
	 * whole background sort and is cleared before the list redraws.
	 */
	private class SortCitiesTask extends AsyncTask<Integer, Void, Void> {
		public void onPreExecute() {
			isSortingCities = true;
		}

		public Void doInBackground(Integer... type){						
			sortCities(type[0]);
			return null;
		}

		public void onPostExecute(Void nothing) {
			isSortingCities = false;
			altCityListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Runs in the background. Only the states of countriesList.get(0) are searched. An area with a
	 * URL is one candidate, copied into a new City carrying the state name. An area without one
	 * contributes its own cities that have URLs. The 50 nearest go to the list chosen by type.
	 */
	public void sortCities(int type) {
		int distance;
		double qLat, qLng, lat, lng;
		String cName, sName, aName, aUrl, cUrl;
		City c;
		
		TreeMap<Integer, City> cities = new TreeMap<Integer, City>();
		// Type 0 reads curLocation, which is set whenever location_retrieved, the flag
		// populateClosestCityList checks before starting type 0.
		qLat = ((type == 0) ? curLocation.getLatitude() : zipLocation.getLatitude());
		qLng = ((type == 0) ? curLocation.getLongitude() : zipLocation.getLongitude());
		
		try {
			if (Globals.countriesList.size() > 0) {
				for (String key1 : Globals.countriesList.get(0).statesList.keySet()) {
					sName = key1;
					for (String key2 : Globals.countriesList.get(0).statesList.get(sName).areasList.keySet())	{
						aName = key2;
						
						Area a = Globals.countriesList.get(0).statesList.get(sName).areasList.get(aName);
						aUrl = a.cityUrl;
						
						if (aUrl.equals("")) {
							for (String key3 : Globals.countriesList.get(0).statesList.get(sName).areasList.get(aName).citiesList.keySet()) {
								cName = key3;
								c = Globals.countriesList.get(0).statesList.get(sName).areasList.get(aName).citiesList.get(cName);
								cUrl = c.cityUrl;
								if (!cUrl.equals("")) {
									lat = c.latitude;
									lng = c.longitude;
									// The distance is a weighted Euclidean one, truncated to an
									// int. A 1-degree latitude difference alone gives
									// sqrt(4774.81) = 69.1, stored as 69. A 1-degree longitude
									// difference alone gives sqrt(2809) = 53.
									distance = (int)Math.sqrt(4774.81d*(lat-qLat)*(lat-qLat)+2809.0*(lng-qLng)*(lng-qLng));
									// The TreeMap key must be unique, so ties are bumped upward.
									// Two cities at 12 end up keyed 12 and 13, and the second
									// shows 13.
									while (cities.containsKey( distance )) {distance += 1;} // In case close cities hash to the same key
									// The distance is written onto the hierarchy's own City
									// object, so each sort overwrites the value from the last one.
									c.distance = ""+distance;
									cities.put(distance, c);
								}
							}
						}
						else {
							c = new City(a.name);
							c.cityUrl = a.cityUrl;
							c.postUrl = a.postUrl;
							c.neighbors = a.neighbors;
							c.state = sName;
							c.latitude = a.latitude;
							c.longitude = a.longitude;
							distance = (int)Math.sqrt(4774.81d*(c.latitude-qLat)*(c.latitude-qLat)+2809.0*(c.longitude-qLng)*(c.longitude-qLng));
							while (cities.containsKey( distance )) {distance += 1;} // In case close cities hash to the same key
							c.distance = ""+distance;
							cities.put(distance, c);
						}
					}
				}
			}
		}
		catch (Exception e) {}
		
		final ArrayList<City> sorted = new ArrayList<City>();
		
		int i = 0;
		for (Integer key : cities.keySet()) {
			sorted.add(cities.get(key));
			// TreeMap keys iterate in ascending order, so the first 50 are the nearest.
			if ((++i) == 50) {break;}
		}
		// The shared lists are replaced on the UI thread, where the adapter reads them.
		runOnUiThread(new Runnable() {
			public void run() {
				if (type == 0) { closestCityList.clear(); closestCityList.addAll(sorted); }
				else { closestZipCityList.clear(); closestZipCityList.addAll(sorted); }
				altCityListAdapter.notifyDataSetChanged();
			}
		});
		cities.clear();
		System.gc();
	}
	
	/**
	 * Runs on a background thread. It queries the public geocoding service for the ZIP as XML and
	 * takes the first latitude and longitude after a location tag. With no match it falls back to
	 * the same coordinates onCreate set.
	 */
	private void zipCodeCoordinates(final String zipCode) {
		String response = FetchHttpData.fetch2(("http://maps.googleapis.com/maps/api/geocode/xml?components=postal_code:"+zipCode+"&sensor=false").replace(" ", "+"));
		
		/*** RESPONSE ***/
		/*<location>
		<lat>37.4222200</lat> 
		   <lng>-122.0832500</lng> 
		  </location>*/
		
		Pattern pattern = Pattern.compile(".+?<location.+?<lat>([^<]+?)<.+?<lng>([^<]+?)<");
    	// The pattern's dot does not match line breaks, so the lat and lng tags must be found on
    	// one line of the response.
    	Matcher matcher = pattern.matcher(response);
    	
    	if (matcher.find()) {
        	zipLocation.setLatitude(Double.parseDouble(matcher.group(1)));
        	zipLocation.setLongitude(Double.parseDouble(matcher.group(2)));
    	}
    	else {
    		// Location not found. Default to SF.
    		zipLocation.setLatitude(37.774929);
    		zipLocation.setLongitude(-122.419415);
    	}
	}
	
	/**************************************************************/
	/*** ASYNC TASK CLASSES FOR READING CITIES AND SORTING THEM ***/
	/************************************************************/
	
	private class ReadCitiesTask extends AsyncTask<Void, Void, Void> {
		public Void doInBackground(Void... params){						
			readCities();
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			finishedReading = true;
			(((ProgressBar)findViewById(R.id.progressBar))).setVisibility(View.INVISIBLE);
			citySelectorBox.setVisibility(View.VISIBLE);
			
			cityListAdapter1.notifyDataSetChanged();
			cityListAdapter2.notifyDataSetChanged();
			resetAltListView();
		      
			// Users with saved cities open on the My Cities tab, through a simulated click.
			if (Globals.selectedCityList.size() > 0) {
		      	((Button)findViewById(R.id.myCitiesButton)).performClick();
			}
			// Sorts the ZIP list from the starting coordinates, or from a fix if one has already
			// arrived.
			populateClosestCityList(1);
		}
	}
	
	/********************************/
	/*** LIST VIEW ADAPTER CLASSES ***/
	/******************************/
	
	public class CityListAdapter extends BaseAdapter {

		/**
		 * Public so resetListView can point the adapter at a new level without recreating it.
		 */
		public int DEPTH;
		private ListType LIST_TYPE;
		
		public CityListAdapter(int depth_level, ListType list_type) {
			DEPTH = depth_level;
			LIST_TYPE = list_type;
		}

		/**
		 * Depth 1 lists every country plus a "recent" row, so 5 countries give 6 rows with row 5
		 * as recent. Depth 2 lists the chosen country's states, or for recent its cities plus
		 * "clear all". Deeper levels need their parent names to exist as keys, otherwise 0.
		 */
		public int getCount() {
			if (!finishedReading) {return 0;}
			
			if (DEPTH <= 0) {return 0;}
			else if (DEPTH == 1) {return (Globals.countriesList.size()+1);}
			else if (DEPTH == 2) {
				if ((iCountry >= 0) && (iCountry < Globals.countriesList.size())) {
					return Globals.countriesList.get(iCountry).statesList.size();}
				else {
					if (iCountry == Globals.countriesList.size()) {return (Globals.recentCityList.size()+1);}
					return 0;
				}
			}
			else if (DEPTH == 3) {
				if ((iCountry >= 0) && (iCountry < Globals.countriesList.size()) && (!stateName.equals("")) && (Globals.countriesList.get(iCountry).statesList.containsKey(stateName))) {
					return Globals.countriesList.get(iCountry).statesList.get(stateName).areasList.size();
				}
				else {return 0;}
			}
			else if (DEPTH == 4) {
				if ((iCountry >= 0) && (iCountry < Globals.countriesList.size()) && (!stateName.equals("")) && (Globals.countriesList.get(iCountry).statesList.containsKey(stateName))
						&& (!areaName.equals("")) && (Globals.countriesList.get(iCountry).statesList.get(stateName).areasList.containsKey(areaName))) {
					return Globals.countriesList.get(iCountry).statesList.get(stateName).areasList.get(areaName).citiesList.size();
				}
				else {return 0;}
			}
			else {return 0;}
		}

		/**
		 * Rows are bound straight from the global lists, so items and ids are not used.
		 */
		public Object getItem(int position) {return null;}
		public long getItemId(int position) { return 0; }

		/**
		 * A recycled row is rebound in full, so bindView must reset every property it may have
		 * changed.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
	      View row = convertView;
	      if (row == null) {
	          row = newView(position, parent);
	      }

	      bindView(position, row);
	      return row;
	    }

	    private View newView(int position, ViewGroup parent) {
	    	View row = getLayoutInflater().inflate(R.layout.simple_list_city, parent, false);
	    	return row;
	    }

	    private void bindView(final int position, final View row) {
	    	TextView txt1,txt2;
	    	int i,n;
	    	String name = "", url = "";
	    	
	    	if (DEPTH <= 0) {return;}
	    	
	    	if (DEPTH == 1) {
	    		txt1 = (TextView)row.findViewById(R.id.text1);
	    		txt2 = (TextView)row.findViewById(R.id.text2);
	    		if (txt1 != null) {
	    			txt1.setMaxLines(2);
	    			// The second line is hidden by default, since a recycled row may have shown it
	    			// before.
	    			if (txt2 != null) {txt2.setVisibility(View.GONE);}
	    			if (position < Globals.countriesList.size()) {
	    				txt1.setText(Globals.countriesList.get(position).name);
	    			}
	    			else {
	    				txt1.setText("recent");
	    			}
	    		}
	    	}
	    	
	    	if (DEPTH == 2) {
	    		txt1 = (TextView)row.findViewById(R.id.text1);
	    		txt2 = (TextView)row.findViewById(R.id.text2);
	    		if (txt1 != null) {
	    			txt1.setMaxLines(2);
	    			if (txt2 != null) {txt2.setVisibility(View.GONE);}
	    			
	    			i = 0;
	    			if (iCountry < Globals.countriesList.size()) {
	    				for (String key : Globals.countriesList.get(iCountry).statesList.keySet()) {
	    			    	if ((i++) == position) {name = key;}
	    			    }
	    				if (!name.equals("")) {
			    			txt1.setText(name);
			    			url = Globals.countriesList.get(iCountry).statesList.get(name).cityUrl;
			    			if ((!url.equals("")) && (txt2 != null)) {
			    				txt1.setMaxLines(1);
			    				txt1.setEllipsize(TextUtils.TruncateAt.END);
			    				txt2.setText(StringUtils.strip(url.replace("http://", ""), "/"));
			    				txt2.setVisibility(View.VISIBLE);
			    			}
	    				}
	    			}
	    			else {
	    				// Same mapping as in citySelected: row 0 is "clear all", and row p takes
	    				// the key at position n-p.
	    				if (position == 0) {
	    					txt1.setText("clear all");
	    				}
	    				else {
	    					i = 0;
	    					n = Globals.recentCityList.size();
	    					for (String key : Globals.recentCityList.keySet()) {
					    		if ((i++) == (n-position)) {url = key;}
					    	}
	    					name = Globals.recentCityList.get(url).name;
	    					if (!url.equals("")) {
				    			txt1.setText(name);
				    			if (txt2 != null) {
				    				txt1.setMaxLines(1);
				    				txt1.setEllipsize(TextUtils.TruncateAt.END);
				    				txt2.setText(StringUtils.strip(url.replace("http://", ""), "/"));
				    				txt2.setVisibility(View.VISIBLE);
				    			}
	    					}
	    				}
	    			}
	    		}
	    	}
	    	else if (DEPTH == 3) {
	    		txt1 = (TextView)row.findViewById(R.id.text1);
	    		txt2 = (TextView)row.findViewById(R.id.text2);
	    		if (txt1 != null) {
	    			txt1.setMaxLines(2);
	    			if (txt2 != null) {txt2.setVisibility(View.GONE);}
	    			
	    			i = 0;
	    			for (String key : Globals.countriesList.get(iCountry).statesList.get(stateName).areasList.keySet()) {
				    	if ((i++) == position) {name = key;}
				    }
	    			if (!name.equals("")) {
		    			txt1.setText(name);
		    			url = Globals.countriesList.get(iCountry).statesList.get(stateName).areasList.get(name).cityUrl;
		    			if ((!url.equals("")) && (txt2 != null)) {
		    				txt1.setMaxLines(1);
		    				txt1.setEllipsize(TextUtils.TruncateAt.END);
		    				txt2.setText(StringUtils.strip(url.replace("http://", ""), "/"));
		    				txt2.setVisibility(View.VISIBLE);
		    			}
	    			}
	    		}
	    	}
	    	else if (DEPTH == 4) {
	    		txt1 = (TextView)row.findViewById(R.id.text1);
	    		txt2 = (TextView)row.findViewById(R.id.text2);
	    		if (txt1 != null) {
	    			txt1.setMaxLines(2);
	    			if (txt2 != null) {txt2.setVisibility(View.GONE);}

	    			i = 0;
	    			for (String key : Globals.countriesList.get(iCountry).statesList.get(stateName).areasList.get(areaName).citiesList.keySet()) {
				    	if ((i++) == position) {name = key;}
				    }
	    			if (!name.equals("")) {
				    	txt1.setText(name);
				    	url = Globals.countriesList.get(iCountry).statesList.get(stateName).areasList.get(areaName).citiesList.get(name).cityUrl;
		    			if ((!url.equals("")) && (txt2 != null)) {
				    		txt1.setMaxLines(1);
				    		txt1.setEllipsize(TextUtils.TruncateAt.END);
		    				txt2.setText(StringUtils.strip(url.replace("http://", ""), "/"));
				    		txt2.setVisibility(View.VISIBLE);
				    	}
	    			}
	    		}
	    		
	    	}
	    	
	    	// Set row background to highlight if it was selected
	    	RelativeLayout bg = (RelativeLayout) row.findViewById(R.id.background);
	      
	    	// The row is highlighted when it matches this depth's selected_row; every other row is
	    	// reset to the plain colors, because rows are recycled.
	    	if (position == (selected_row[DEPTH])) {
	    		bg.setBackgroundColor(Color.parseColor("#513193"));
	    		txt1 = (TextView)row.findViewById(R.id.text1);
	    		txt1.setTextColor(Color.WHITE);
	    	}
	    	else {
	    		bg.setBackgroundColor(Color.parseColor("#ffffff"));
	    		txt1 = (TextView)row.findViewById(R.id.text1);
	    		txt1.setTextColor(Color.BLACK);
	    	}
	    	
	    	// A tick marks rows whose URL is already in the selected list; containers have no URL
	    	// and never get one.
	    	int i_city = -1;
	    	if (!url.equals("")) {
	    		i_city = selectedCityIndex(url);
	    	}
	    	
	    	ImageView tick = (ImageView)row.findViewById(R.id.tick);
	    	if (tick != null) {
	    		if (i_city >= 0) {
	    			tick.setVisibility(View.VISIBLE);
	    		}
	    		else {
	    			tick.setVisibility(View.GONE);
	    		}
	    	}
	    	
	    	// Set up what to do onClick on the views
	    	row.setOnClickListener(new OnClickListener() {
	    		@Override
	    		public void onClick(View arg0) {
	    			citySelected(position, LIST_TYPE, DEPTH);
	    		}
	    	});
	    }
	}
	
	/**
	 * Shows the selected, device-nearest or ZIP-nearest list, as altSelectedSecondaryCityList
	 * says, and reports zero rows until reading finishes.
	 */
	public class AlternativeCityListAdapter extends BaseAdapter {

		public int getCount() {
			if (!finishedReading) {return 0;}
			
			int n = 0;
			if (altSelectedSecondaryCityList == 1) {
				n = Globals.selectedCityList.size();
			}
			else if (altSelectedSecondaryCityList == 2) {
				n = closestCityList.size();
			}
			else if (altSelectedSecondaryCityList == 3) {
				n = closestZipCityList.size();
			}
			
			return n;
		}

		public Object getItem(int position) {return null;}
		public long getItemId(int position) { return 0; }

		public View getView(final int position, View convertView, ViewGroup parent) {
	      View row = convertView;
	      if (row == null) {
	          row = newView(position, parent);
	      }

	      bindView(position, row);
	      return row;
	    }

	    private View newView(int position, ViewGroup parent) {
	    	View row = getLayoutInflater().inflate(R.layout.simple_list_city, parent, false);
	    	return row;
	    }

	    private void bindView(final int position, final View row) {
	    	String url = "";
	    	TextView txt1 = (TextView)row.findViewById(R.id.text1);
	    	TextView txt2 = (TextView)row.findViewById(R.id.text2);
	    	
	    	// Selected cities with an empty URL keep whatever text the recycled row already had.
	    	if (altSelectedSecondaryCityList == 1) {
	    		if ((txt1 != null) && (position < Globals.selectedCityList.size())) {
	    			url = Globals.selectedCityList.get(position).cityUrl;
	    			String name = Globals.selectedCityList.get(position).name;
	    			if (!url.equals("")) {
	    				txt1.setText(name);
	    				if (txt2 != null) {
	    					txt1.setMaxLines(1);
	    					txt1.setEllipsize(TextUtils.TruncateAt.END);
	    					txt2.setText(StringUtils.strip(url.replace("http://", ""), "/"));
	    					txt2.setVisibility(View.VISIBLE);
	    				}
	    			}
	    		}
	    	}
	    	else if (altSelectedSecondaryCityList == 2) {
	    		if ((txt1 != null) && (txt2 != null)) {
	    			url = closestCityList.get(position).cityUrl;
	    			txt1.setText(closestCityList.get(position).name);
	    			txt1.setMaxLines(1);
	    			txt1.setEllipsize(TextUtils.TruncateAt.END);
	    			txt2.setText(StringUtils.strip(url.replace("http://", ""), "/"));
	    			txt2.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	else if (altSelectedSecondaryCityList == 3) {
	    		if ((txt1 != null) && (txt2 != null)) {
	    			url = closestZipCityList.get(position).cityUrl;
	    			txt1.setText(closestZipCityList.get(position).name);
	    			txt1.setMaxLines(1);
	    			txt1.setEllipsize(TextUtils.TruncateAt.END);
	    			txt2.setText(StringUtils.strip(url.replace("http://", ""), "/"));
	    			txt2.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	
	    	// Each bind starts from a white background. The row named by highlightCity instead
	    	// gets a transition drawable run over 500 ms, and the flag is cleared so the next bind
	    	// does not replay it.
	    	RelativeLayout bg = (RelativeLayout)row.findViewById(R.id.background);
	    	bg.setBackgroundColor(Color.WHITE);
	    	if (highlightCity == position) {
	    		highlightCity = -1;
	    		bg.setBackgroundResource(R.drawable.bg_colorchange_purpletowhite);
	    		final TransitionDrawable td = (TransitionDrawable)bg.getBackground();
	    		td.startTransition(500);
	    	}
	    	
	    	// The selected list shows the remove icon; the nearest lists show a tick for cities
	    	// already selected.
	    	ImageView tick = (ImageView)row.findViewById(R.id.tick);
	    	ImageView xIcon = (ImageView)row.findViewById(R.id.remove);
		    if ((tick != null) && (xIcon != null)) {
		    	if (altSelectedSecondaryCityList == 1) {
		    		xIcon.setVisibility(View.VISIBLE);
		    		tick.setVisibility(View.INVISIBLE);
		    	}
		    	else {
		    		xIcon.setVisibility(View.GONE);
		    		int i_city = -1;
		        	if (!url.equals("")) {
		        		i_city = selectedCityIndex(url);
		        	}
		        	if (i_city >= 0) {
		    			tick.setVisibility(View.VISIBLE);
		    		}
		    		else {
		    			tick.setVisibility(View.GONE);
		    		}
		    	}
		    }
	    }
	}
	
	/**************************/
	/*** GESTURE DETECTORS ***/
	/***********************/
	
	class TapGestureListener extends SimpleOnGestureListener implements View.OnTouchListener {
		GestureDetector gDetector;
		Context context;
		/**
		 * startX holds the touch-down x; MOVE_DENSITY is the horizontal distance, in pixels,
		 * beyond which a lift counts as a swipe.
		 */
		double startX, MOVE_DENSITY = 50.0;
		
		public TapGestureListener() {
			super();
		}

		/**
		 * A detector is made with this object as its listener when none is supplied.
		 */
		public TapGestureListener(Context context) {
			this(context,null);
		}

		public TapGestureListener(Context context, GestureDetector gDetector) {
			if (gDetector == null)
				gDetector = new GestureDetector(context, this);
			
			this.context = context;
			this.gDetector = gDetector;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		
		/*** ON SINGLE TAP ***/
		@Override
	    public boolean onSingleTapConfirmed(MotionEvent e) {
			final float x = e.getX();
			final float y = e.getY();
			
			int row = altCityList.pointToPosition((int)x, (int)y);
			
			if (row >= 0) {
				altCitySelected(row);
			}
			
			// The click sound plays even when no row was hit.
			altCityList.playSoundEffect(SoundEffectConstants.CLICK);
	        
	        return true;
	    }
		
		/*** ON LONG PRESS ***/
		@Override
		public void onLongPress(MotionEvent e) {
			final float x = e.getX();
			final float y = e.getY();
			
			int row = altCityList.pointToPosition((int)x, (int)y);
			
			// The last row cannot move down, so the check stops one row short of the end.
			if ((altSelectedSecondaryCityList == 1) && (row >= 0) && (row < Globals.selectedCityList.size()-1)) {
				swapSelectedCities(row, row+1);
				altCityList.playSoundEffect(SoundEffectConstants.CLICK);
			}
		}
		
		/*** ON DOUBLE-TAP ***/
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			final float x = e.getX();
			final float y = e.getY();
			
			int row = altCityList.pointToPosition((int)x, (int)y);
			
			// Row 0 cannot move up, so the check starts at row 1.
			if ((altSelectedSecondaryCityList == 1) && (row >= 1) && (row < Globals.selectedCityList.size())) {
				swapSelectedCities(row, row-1);
				altCityList.playSoundEffect(SoundEffectConstants.CLICK);
			}
			
	        return true;
	    }
		
		/*** TOUCH ***/
		public boolean onTouch(View v, MotionEvent event) {
			boolean returnValue = false;
			
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startX = event.getX();
					break;
				
				case MotionEvent.ACTION_UP:
					double endX = event.getX();
					if (startX-MOVE_DENSITY > endX){ returnValue = true; }
					else if (startX+MOVE_DENSITY < endX){ returnValue = true; }
					else { returnValue = false; }
					break;
			}
			
			gDetector.onTouchEvent(event);
			
			return returnValue;
		}
		
		/**
		 * Exposes the detector created in the constructor.
		 */
		public GestureDetector getDetector() {
			return gDetector;
		}
	}	
}
