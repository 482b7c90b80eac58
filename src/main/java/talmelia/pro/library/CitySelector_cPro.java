/*
 * Lets the user pick a search location, either the device's network-provider position or a city
 * found by typed name, then saves it and finishes with RESULT_OK. On create, a cached fix or the
 * first location update goes to gpsLocationAvailable, which stores it globally and starts
 * CoordinatesToCityNameTask; that task's result reaches nameLocation, which enables the
 * current-location button. A typed search runs CityNameSearchTask, whose "lat\tlon\tname" records
 * replace the shared matchingCity list that CityListAdapter draws. Both the current-location
 * button and a tapped row end in locationSelected, which validates, stores and returns.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CitySelector_cPro extends Activity implements View.OnClickListener,LocationListener,OnDialogDoneListener {
	
	/**
	 * Set to null once the first update is handled or the activity is destroyed; onLocationChanged
	 * ignores callbacks while it is null, so only the first update is acted on.
	 */
	public LocationManager locMan = null;
	/**
	 * Stay 0 until a fix arrives, and locationSelected rejects coordinates within 0.1 of zero on
	 * both axes, so an early press of the current-location button would do nothing.
	 */
	double current_lat = 0, current_lon = 0;
	String current_cityName = "";
	/**
	 * True while the search controls are enabled; the timeout runnable checks it so it does not
	 * re-enable controls that CityNameSearchTask already restored.
	 */
	boolean reactivated = false;
	
	/**
	 * Read by CityListAdapter and citySelected; CityNameSearchTask refills it in place on the main
	 * thread, so row positions always index this same list.
	 */
	ArrayList<String> matchingCity = new ArrayList<String>();
	private ListView cityList;
	private CityListAdapter cityListAdapter;

	@Override
  public void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
  	
  	setContentView(R.layout.city_selector_view_cpro);
  	

    ((Button) findViewById(R.id.exit)).setOnClickListener(this);
    ((Button) findViewById(R.id.currentLocationButton)).setOnClickListener(this);
    ((Button) findViewById(R.id.currentLocationButton)).setEnabled(false);
  	
    ((Button) findViewById(R.id.cancelSearchTyping)).setOnClickListener(this);
	  ((Button) findViewById(R.id.citySearchBtn)).setOnClickListener(this);
	  
	  
	  cityListAdapter = new CityListAdapter();
	  cityList = (ListView) findViewById(R.id.altCityList);
	  cityList.setAdapter(cityListAdapter);

  	
    
    activateGpsProgressIndicator();
        
    // Location permission request codes
    Globals.persmissionGranted(this, 3);
    Globals.persmissionGranted(this, 4);
    
    // Acquire a reference to the system Location Manager
    try {
    	locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	// First let's see if we have a good enough position
    	Location lastKnownLocation = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	if (lastKnownLocation != null) {
    		gpsLocationAvailable(lastKnownLocation);
    	}
    	// Zero minimum time and distance asks for the next update as soon as possible;
    	// onLocationChanged unregisters after the first one.
    	locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
    }
    catch (SecurityException se) {
  		gpsFailed();
    }
    
    prepareSearchField();
  }

	@Override
  public void onClick(View v) {
		if (v.getId() == R.id.exit) {
    	finish();
    }
		else if (v.getId() == R.id.currentLocationButton) {
			// Uses the values stored by gpsLocationAvailable and nameLocation; locationSelected
			// ignores them if the name is empty or the point is near (0, 0).
			locationSelected(current_lat, current_lon, current_cityName);
		}
		else if (v.getId() == R.id.cancelSearchTyping) {
			EditText searchField = (EditText) findViewById(R.id.cityNameField);
			if (searchField != null) {
				searchField.setText("");
				// setText("") already drives the watcher to state 0; this call sets the same state
				// directly.
				searchBoxState(0);
			}
		}
		else if (v.getId() == R.id.citySearchBtn) {
			runCitySearch();   	  
		}
	}

  private void prepareSearchField() {
  	
  	EditText searchField = (EditText) findViewById(R.id.cityNameField);
  	
  	searchBoxState(0);
  	
  	searchField.addTextChangedListener(new TextWatcher() {

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      	// The field's length after the change: only clearing the field switches back to state 0.
      	if (s.length() - count + after == 0) {
      		searchBoxState(0);
      	}
      	else {
      		searchBoxState(1);
      	}
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      public void afterTextChanged(Editable s) {}
		});
  	
  	searchField.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
      	// Only the key-down of Enter starts a search and is consumed, so one press runs one
      	// search; all other keys fall through to default handling.
      	if (event.getAction() == KeyEvent.ACTION_DOWN) {
        	switch (keyCode) {
          	case KeyEvent.KEYCODE_ENTER:
            	runCitySearch();   	  
            	return true;
          	default:
          		break;
        	}
      	}
      	return false;
      }
  	});
  }
  
  private void searchBoxState(int state) {
  	// state = 0 = search button
  	//         1 = cancel search
  	
  	EditText searchField = (EditText) findViewById(R.id.cityNameField);
  	if (searchField != null) {
    	// State 0 shows the gray search icon at the start of the field; state 1 removes it.
    	searchField.setCompoundDrawablesWithIntrinsicBounds((state == 0 ? R.drawable.ic_action_search_gray : 0), 0, 0, 0); 
    	// Left padding becomes 0 in state 0 and ten times the top padding in state 1, e.g. a top
    	// padding of 4px gives a left padding of 40px; the other sides keep their values.
    	searchField.setPadding(searchField.getPaddingTop() * (state == 0 ? 0 : 10) ,searchField.getPaddingTop(), searchField.getPaddingRight(), searchField.getPaddingBottom()); 
  	}
  	Button cancelButton = (Button) findViewById(R.id.cancelSearchTyping);
  	if (cancelButton != null) {
  		cancelButton.setVisibility((state == 0 ? View.INVISIBLE : View.VISIBLE));
  	}
	}

	@Override
	public void onDestroy() {
		if (locMan != null) {
			try {
				// Stops updates if no fix ever arrived; otherwise onLocationChanged already did
				// this. A SecurityException here is ignored because the activity is closing.
				locMan.removeUpdates(this);
			}
			catch (SecurityException se) {}
			locMan = null;
		}		
		super.onDestroy();
	}

	@Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean consumed = false;
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
      	// Back finishes without calling setResult, so the caller receives RESULT_CANCELED and the
      	// stored search location is unchanged.
      	finish();
        consumed = true;
        break;
      default:
        consumed = super.onKeyDown(keyCode, event);
    }
    return consumed;
  }
  
  /**
   * Each dialog is tagged "alert:<id>", which onDialogDone splits on ':' to recover the id.
   */
  private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
  }

	@Override
  public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		if (cancelled) {
		}
		else if (tag.startsWith("alert:")) {
			int alert_id = -1;
			try {
				// For the tag "alert:7", split gives ["alert", "7"] and index 1 parses to 7; a tag
				// without a number leaves -1.
				alert_id = Integer.parseInt(tag.split(":")[1]);
			}
			catch (Exception e){}
		}
  }

	@Override
  public void onLocationChanged(Location location) {
		// Unregisters before handling the fix, so later callbacks find locMan null and are
		// dropped.
		if (locMan != null) {
  		try {
  			locMan.removeUpdates(this);
  		}
  		catch (SecurityException se) {}
  		locMan = null;
  		if (location == null) {
  			gpsFailed();
  		}
  		else {
  			gpsLocationAvailable(location);
  		}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Shows the failure text; searching by name keeps working.
		gpsFailed();
	}

	@Override
	public void onProviderEnabled(String provider) {
		// NOP 
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// NOP
	}
	
	TranslateAnimation moveAnimation;

	private void activateGpsProgressIndicator() {
		
		(findViewById(R.id.gpsProgressBar)).setVisibility(View.VISIBLE);
		RelativeLayout progressIndicator = (RelativeLayout) findViewById(R.id.gpsProgressBarIndicator);

		// Slides the indicator from 20dp (converted to pixels and rounded) to the screen width
		// plus 20dp, so it runs off the right edge; with density 2 and width 1080 it goes from 40
		// to 1120 px.
		moveAnimation = new TranslateAnimation((int) (20 * Globals.density + 0.5), Globals.widthPx + (int) (20 * Globals.density + 0.5), 0, 0);
		moveAnimation.setDuration(2000);
		moveAnimation.setFillAfter(true);

		// A repeat count of -1 is Animation.INFINITE, so the slide loops until
		// stopGpsProgressIndicator clears it.
		moveAnimation.setRepeatCount(-1);
		moveAnimation.setRepeatMode(-1);

		progressIndicator.startAnimation(moveAnimation);

	}

	private void stopGpsProgressIndicator() {
		(findViewById(R.id.gpsProgressBar)).setVisibility(View.INVISIBLE);
		RelativeLayout progressIndicator = (RelativeLayout) findViewById(R.id.gpsProgressBarIndicator);
		progressIndicator.clearAnimation();
		
	}
	
	private void gpsLocationAvailable(Location location) {
		
		// Stores the fix as the device location with status 1 and persists it before any place
		// name is known.
		Globals.deviceLatitude = location.getLatitude();
  	Globals.deviceLongitude = location.getLongitude();
  	Globals.deviceLocationStatus = 1;
  	SettingsGlobals.saveDeviceLocationInformation(this);
  	
  	double location_lat = location.getLatitude(); 
    double location_lon = location.getLongitude();
    current_lat = location_lat;
    current_lon = location_lon;
    
    // THREAD_POOL_EXECUTOR lets this lookup run in parallel with other AsyncTasks; the name comes
    // back through onPostExecute on the main thread.
    new CoordinatesToCityNameTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
	}

	private void nameLocation(String locationName) {
		stopGpsProgressIndicator();
    ((TextView) findViewById(R.id.currentLocationLoadingText)).setVisibility(View.INVISIBLE);
    ((TextView) findViewById(R.id.currentLocationName)).setVisibility(View.VISIBLE);
    
    ((TextView) findViewById(R.id.currentLocationName)).setText(locationName);
    // Kept for the current-location button, which passes it to locationSelected together with
    // current_lat and current_lon.
    current_cityName = locationName;

    ((Button) findViewById(R.id.currentLocationButton)).setEnabled(true);
	}
	
	private void gpsFailed() {
		// Does not enable the current-location button, so a typed search is the way left to set
		// the location.
		stopGpsProgressIndicator();
    ((TextView) findViewById(R.id.currentLocationLoadingText)).setText("Unable to retrieve your GPS position. Please type the name of the city closest to you below.");
    ((TextView) findViewById(R.id.currentLocationLoadingText)).setTextColor(Color.parseColor("#aa0000"));
	}
	
	private class CoordinatesToCityNameTask extends AsyncTask<Location, Void, String> {
  	public void onPreExecute() {
  	
  	}
  	
		@Override
		public String doInBackground(Location... locations) {
			// Runs on a background thread; the geocoder's JSON text is scanned with regular
			// expressions rather than parsed.
			Location location = locations[0];

      double location_lat = location.getLatitude(); 
      double location_lon = location.getLongitude();
      
      String str_url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location_lat + "," + location_lon + "&sensor=false";
      str_url = str_url.replace(" ", "+");
      String html =  FetchHttpData.fetch2(str_url);
      
      String locationName = "";
      
      // Captures each formatted_address value up to its closing quote.
      Pattern locationNamePattern = Pattern.compile("\"formatted_address\" : \"([^\"]+?)\"");
      Matcher m = locationNamePattern.matcher(html);
      while (m.find()) {
      	// First see if there is a precise name we can use based on full address
      	if (locationName.length() == 0 && m.group(1).contains(", ")) {
        	// The first address with at least three comma-separated parts sets the name; later
        	// matches are skipped once it is set.
        	String[] parts = m.group(1).split(", ");
        	if (parts.length >= 3) {
          	// Keeps the third- and second-to-last parts, then drops a trailing run of five or more
          	// digits: "100 Main St, Springfield, IL 62701, USA" gives "Springfield, IL 62701" and
          	// then "Springfield, IL".
          	locationName = parts[parts.length - 3] + ", " + parts[parts.length - 2];
          	locationName = locationName.replaceAll(" [0-9]{5,}$", "");
        	}      		
      	}
      }

      // A sentinel larger than any expected distance, so the first entry that parses becomes the
      // nearest so far.
      double min_d = 10000000000.0;
      
    	// If not find the closest of the known locations that we have in the canned list
      if (locationName.length() == 0) {
        // Each value holds latitude, longitude and a suffix separated by tabs; the suffix is
        // appended after ", " when it is non-empty. Entries with fewer fields or bad numbers are
        // skipped, and if none qualify the name stays empty.
        for (String cityName : Globals.cProUSCanadaCityList.keySet()) {
        	
        	String[] fields = Globals.cProUSCanadaCityList.get(cityName).split("\t");
        	if (fields.length >= 3) {
          	
          	double lat = 0;
          	double lon = 0;
              
          	try {
            	lat = Double.parseDouble(fields[0]);
            	lon = Double.parseDouble(fields[1]);
          	}
          	catch (Exception e) {continue;}
          	
          	String cityNameStr = cityName;
            if (fields[2].length() > 0) {
            	cityNameStr = cityNameStr + ", " + fields[2];
            }

          	double distance = Globals.distance(lat, lon, location_lat, location_lon);
          	if (distance < min_d) {
            	min_d = distance;
            	locationName = cityNameStr;
          	}
        	}
        }
      }
			return locationName;
		}

  	public void onPostExecute(String locationName) {
  		// An empty name still hides the loading text and enables the button, but locationSelected
  		// then rejects the empty name.
  		nameLocation(locationName);
    }
	}
	
	private void runCitySearch() {
  	Globals.removeKeyboards(this);

  	String enteredCityName = ((EditText) findViewById(R.id.cityNameField)).getText().toString();
  	// An empty field starts nothing, so the progress bar and the disabled state only appear for a
  	// real search.
  	if (enteredCityName.length() > 0) {
    	activateCitySearchProgressIndicator();
    	// Disables the field and button until onPostExecute re-enables them or the 5 second
    	// timeout does.
    	activateDeactivateSearch(false);
    	new CityNameSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, enteredCityName);
  	}
	}
	
  private class CityNameSearchTask extends AsyncTask<String, Void, String> {
  	/**
  	 * Filled in doInBackground and read in onPostExecute, which AsyncTask runs on the main thread
  	 * after doInBackground returns.
  	 */
  	private ArrayList<String> foundCities = new ArrayList<String>();

  	public void onPreExecute() {
  	
  	}
  	
		@Override
		public String doInBackground(String... strings) {

			String enteredCityName = strings[0];

      String encodedCityName;
      try {
      	// Every Java platform must support UTF-8, so the catch branch is not reached.
      	encodedCityName = URLEncoder.encode(enteredCityName, "UTF-8");
      }
      catch (UnsupportedEncodingException e) {
      	encodedCityName = "";
      }

      String str_url = "https://maps.googleapis.com/maps/api/geocode/json?address=" + encodedCityName + "&sensor=false";
      str_url = str_url.replace(" ", "+");
      String html =  FetchHttpData.fetch2(str_url);
      
      // The list is built locally on each search, starting with geocoder results, and handed to
      // the adapter's list on the main thread.
      ArrayList<String> matchingCity = new ArrayList<String>();
      // At most six records are kept, and geocoder results take their places first.
      int MAX_LOC_RECORDS = 6;
      
      // "formatted_address" : "Toronto, ON, Canada",
      // "location" : { "lat" : 43.6529206, "lng" : -79.38318429999998 }
      Pattern locationNamePattern = Pattern.compile("\"formatted_address\" : \"([^\"]+?)\".+?\"location\"[^\"]+?\"lat\" : ([^,]+?),[^\"]*?\"lng\" : ([^,}\"]+?)[,}\"]");
      Matcher m = locationNamePattern.matcher(html);
      while (m.find()) {
      	String locStr = m.group(1);
      	String latStr = m.group(2).replaceAll("\"", "");
      	String lonStr = m.group(3).replaceAll("\"", "");
      	
      	String[] parts = locStr.split(", ");
      	// Results with fewer than three address parts are dropped; the rest are shortened as in
      	// CoordinatesToCityNameTask and stored as "lat\tlon\tname".
      	if (parts.length >= 3) {
        	locStr = parts[parts.length - 3] + ", " + parts[parts.length - 2];
        	locStr = locStr.replaceAll(" [0-9]{5,}$", "");
        	
        	String locRecord =  latStr + "\t" + lonStr  + "\t" + locStr;
        	if (matchingCity.size() < MAX_LOC_RECORDS) matchingCity.add(locRecord);
      	}

      }
      
      // Next, add matching canned cities that are not close to an existing match
      if (matchingCity.size() < MAX_LOC_RECORDS) {
        for (String cityName : Globals.cProUSCanadaCityList.keySet()) {

        	// Matches the typed text against canned city names as a case-insensitive substring.
        	if (cityName.toLowerCase().contains(enteredCityName.toLowerCase())) {
          	
          	String[] fields = Globals.cProUSCanadaCityList.get(cityName).split("\t");
          	if (fields.length >= 3) {
            	String latStr = fields[0];
            	String lonStr = fields[1];

            	String cityNameStr = cityName;
              if (fields[2].length() > 0) {
              	cityNameStr = cityNameStr + ", " + fields[2];
              }

              // Tracks the smallest distance to any record already in the list; with an empty list
              // it stays at the sentinel, so the city is added.
              double min_d = 1000000000.0;
              for (int i = 0; i < matchingCity.size(); i++) {
              	String[] parts = matchingCity.get(i).split("\t");
              	try {
                	double lat1 = Double.parseDouble(latStr);
                	double lon1 = Double.parseDouble(lonStr);
    
                	double lat2 = Double.parseDouble(parts[0]);
                	double lon2 = Double.parseDouble(parts[1]);
                	 
                	double distance = Globals.distance(lat1, lon1, lat2, lon2);
                	if (distance < min_d) {
                  	min_d = distance;
                	}
              	}
              	catch (Exception e) {continue;}
              }
              
              // Cities within 100 (in Globals.distance units) of an earlier record count as
              // duplicates and are skipped; the six-record cap still applies.
              if (min_d > 100) {
              	String locRecord =  latStr + "\t" + lonStr  + "\t" + cityNameStr;
              	if (matchingCity.size() < MAX_LOC_RECORDS) matchingCity.add(locRecord);
              }
          	}  
        	}
        }
      }
      
			// The result is delivered through foundCities, and the return value is unused.
			foundCities = matchingCity;
			return "";
		}

  	public void onPostExecute(String locationName) {
  		stopCitySearchProgressIndicator();
  		// Cleared and refilled in place rather than reassigned, because CityListAdapter and
  		// citySelected read this field.
  		matchingCity.clear();
  		matchingCity.addAll(foundCities);
  		activateDeactivateSearch(true);
  		// Shows either the no-match text or the refreshed list.
  		processRetrievedCityMatches();
    }
	}
	
	TranslateAnimation citySearchMoveAnimation;
	/**
	 * Runs on the main looper; every pending callback is removed whenever the search state
	 * changes.
	 */
	private final Handler searchTimeoutHandler = new Handler(Looper.getMainLooper());

	private void activateCitySearchProgressIndicator() {
		
		(findViewById(R.id.citySearchProgressBar)).setVisibility(View.VISIBLE);
		RelativeLayout progressIndicator = (RelativeLayout) findViewById(R.id.citySearchProgressBarIndicator);

		citySearchMoveAnimation = new TranslateAnimation((int) (20 * Globals.density + 0.5), Globals.widthPx + (int) (20 * Globals.density + 0.5), 0, 0);
		citySearchMoveAnimation.setDuration(2000);
		citySearchMoveAnimation.setFillAfter(true);

		citySearchMoveAnimation.setRepeatCount(-1);
		citySearchMoveAnimation.setRepeatMode(-1);

		progressIndicator.startAnimation(citySearchMoveAnimation);

	}

	private void stopCitySearchProgressIndicator() {
		(findViewById(R.id.citySearchProgressBar)).setVisibility(View.INVISIBLE);
		RelativeLayout progressIndicator = (RelativeLayout) findViewById(R.id.citySearchProgressBarIndicator);
		progressIndicator.clearAnimation();
		
	}
	
	private void activateDeactivateSearch(boolean shouldActivate) {
		reactivated = shouldActivate;
		// Drops any pending timeout, so only the most recent disable is timed.
		searchTimeoutHandler.removeCallbacksAndMessages(null);
  	((Button) findViewById(R.id.citySearchBtn)).setEnabled(shouldActivate);
  	((EditText) findViewById(R.id.cityNameField)).setEnabled(shouldActivate);
  	// Reactivate after a timeout
  	if (!shouldActivate) {
    	// After 5000 ms the controls come back even if the search task has not finished; its
    	// onPostExecute still fills the list later.
    	searchTimeoutHandler.postDelayed(new Runnable() {
      	public void run() {
        	if (!reactivated) activateDeactivateSearch(true);
      	}
    	}, 5000);
  	}
	}

	private void processRetrievedCityMatches() {
		// With no matches only the explanation text is updated and shown.
		if (matchingCity.size() == 0) {
    	((TextView) findViewById(R.id.alternativeCityExplanation)).setText("No matching cities. Please try another city nearby.");
    	((TextView) findViewById(R.id.alternativeCityExplanation)).setVisibility(View.VISIBLE);
		}
		else {
    	((TextView) findViewById(R.id.alternativeCityExplanation)).setVisibility(View.INVISIBLE);
    	cityListAdapter.notifyDataSetChanged();
    	cityList.setVisibility(View.VISIBLE);
		}
	}

	public class CityListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return matchingCity.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
    @Override
    public View getView(int position, View row, ViewGroup parent) {
      // Recycled rows are reused as they are; only new rows are inflated.
      if (row == null) {
      	row = newView(position, parent);
      }
      bindView(position, row);
      return row;
    }
    
    private View newView(int position, ViewGroup parent) {
      View row = getLayoutInflater().inflate(R.layout.purple_city_list, parent, false);
      return row;
    }

    private void bindView(int position, View row) {
  		// Shows the third tab field, or the whole record if it has fewer than three fields.
  		String[] parts = matchingCity.get(position).split("\t");
  		String cityNameStr = matchingCity.get(position);
  		if (parts.length >= 3) {
    		cityNameStr = parts[2];
  		}
  		
    	TextView city_name_lbl = (TextView)row.findViewById(R.id.city_name_lbl);
    	city_name_lbl.setEllipsize(TextUtils.TruncateAt.END);
    	city_name_lbl.setText("" + cityNameStr);

    	// Generate row item onClick
    	row.setOnClickListener(new View.OnClickListener() {
        // The listener is rebuilt on every bind, so a recycled row reports the position it now
        // shows.
        public void onClick(View clickedView) {
          RelativeLayout background = (RelativeLayout) row.findViewById(R.id.background);
          // A brief purple tint that is reset to white after 100 ms, just before the selection is
          // handled.
          background.setBackgroundColor(Color.argb(50, 81, 49, 147));
  
          Handler handler = new Handler(Looper.getMainLooper());
          handler.postDelayed(new Runnable() {
            public void run() {
              background.setBackgroundColor(Color.WHITE);
              citySelected(position);
            }
          }, 100);
        }
    	});  	
    }
	}
	
	private void citySelected (int cityIndex) {
		// A record whose numbers fail to parse is ignored without any message.
		String[] parts = matchingCity.get(cityIndex).split("\t");
		if (parts.length >= 3) {
			double lat = 0, lon = 0;
			try { 
				lat = Double.parseDouble(parts[0]);
				lon = Double.parseDouble(parts[1]);
				locationSelected(lat, lon, parts[2]);
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Accepts the location only if either coordinate is more than 0.1 from zero and the name is
	 * non-empty; (0.05, -0.02, "X") is ignored and the activity stays open.
	 */
	private void locationSelected (double lat, double lon, String cityName) {
		
  	// Check that we're receiving a good location
  	if ( (Math.abs(lat) > 0.1 || Math.abs(lon) > 0.1) && cityName.length() > 0) {
      // Stored globally and persisted before the result is returned.
      Globals.searchLocation = new SearchLocation(lat, lon, cityName);
      SettingsGlobals.saveSearchLocation(this);
      
  		Intent returnIntent = new Intent();
  		// Tells the caller to refresh its category labels; this is the only path that sets
  		// RESULT_OK.
  		returnIntent.putExtra("refreshCatLabels","yes");
  		setResult(RESULT_OK, returnIntent);
  		finish();
  	}		
	}
}
