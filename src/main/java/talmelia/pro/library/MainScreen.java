/*
 * The app's front screen: it binds the home buttons, shows the selected cities, category and
 * filter summary, and starts the other screens with request codes that onActivityResult handles
 * when they return. On each resume it waits until the global settings have finished loading, then
 * runs a fixed chain: device location, usage counter, rating prompt, remote settings sync, version
 * check and the redirect counter. Most state is held in the static Globals fields and saved
 * through SettingsGlobals, so other screens see the same values. The location listener is
 * registered during the resume chain and removed on the first accurate fix, when the provider is
 * disabled, or in onStop and onDestroy. Dialogs are shown with an "alert:<id>" tag, and their
 * results come back through onDialogDone, which uses that tag.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import talmelia.pro.library.account.Post;
import talmelia.pro.library.account.SignInPage;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.CpCreditsConnector;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;
import talmelia.pro.library.location.City;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Listens for clicks on every home button, for network location updates and for dialog results,
 * all on this one instance.
 */
public class MainScreen extends Activity implements View.OnClickListener, LocationListener, OnDialogDoneListener {

	ImageView info;
	Button	search, sort, favs, alerts, filtering, browseAll, setLocation, setCategory, bookmarks, post, savedSearches;
	RelativeLayout filteringTextLayout;
	TextView filteringText;
	/**
	 * Set in onCreate when the launch intent's data is exactly "startAlertsView". It is cleared
	 * and acted on once in initialization, after the views are bound.
	 */
	boolean openNotifiers = false;
	public LocationManager			locMan			= null;
	/**
	 * Reset at the start of each settings update and set when the rating prompt is shown, so the
	 * redirect check is skipped in the same pass as the prompt.
	 */
	private boolean 				alertDisplayed = false;
	/**
	 * Makes the first checkRedirectToOtherApps call of this instance do nothing. Later resumes run
	 * the full check.
	 */
	private boolean					firstCheck = true;
	/**
	 * Created lazily at most once per instance. Its receiver is deregistered and the field cleared
	 * in onDestroy.
	 */
	private CpCreditsConnector		cpCreditsConnector = null;
	City							firstCity = null;
	/**
	 * One Toast shared by all short messages here. It is created on first need and then only has
	 * its text replaced.
	 */
	Toast							xToast = null;
	protected Dialog touDialog;
	int tmp = 0;
	
    // Rating prompt state; times are in milliseconds.
    public static int 			startCount 		= 0;
    /**
     * lastRatingType is set in onDialogDone: 0 means no decision yet and the prompt may appear, -1
     * means never ask again or rated one star, and 1 means rated five stars. All five values are
     * read and saved through SettingsGlobals.
     */
    public static int 			lastRatingType 	= 0;
    public static int 			lastRatingVersion = 0;
    public static long 			lastRatingTime = 0;
    public static long 			lastMilliSecond = 0;
    public static final long 	TIME_FOR_CHECK_REOPEN = 1000 * 60 * 15; // 15 minutes.
    public static final long 	UPGRADE_REQUEST_PERIOD = 1000 * 60 * 60 * 24 * 1; // 1 day
	
	@Override
	protected void onDestroy()
	{
		// The activity itself is the listener, so it must be unregistered here. Nulling the field
		// lets checkDeviceLocation fetch the service again later.
		if(locMan != null){
			locMan.removeUpdates( this );
			locMan	= null;
		}
		// Deregistering with the same context used in createCpCreditsConnector releases the
		// receiver before the activity goes away.
		if(cpCreditsConnector != null){
			cpCreditsConnector.deregisterReceiver(this);
			cpCreditsConnector = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
        // An intent without data becomes "n/a", so equals cannot throw. Only exact data
        // "startAlertsView" opens the notifiers at once, because the views of a running instance
        // are already in place.
        String scheme = (intent.getData() != null ? intent.getData().toString() : "n/a");
    	if(scheme.equals("startAlertsView")){
    		showNotifiers();
    	}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // Same test as in onNewIntent, but here the opening is deferred through openNotifiers
	    // until initialization has bound the views.
	    String scheme = (getIntent().getData() != null ? getIntent().getData().toString() : "n/a");
	    if(scheme.equals("startAlertsView"))
	    	openNotifiers = true;
	    
		// The layout must be inflated first, because showOrHideAppTitle and initialization look up
		// views in it.
		setContentView(R.layout.main_screen);
		showOrHideAppTitle();
		initialization();
		createCpCreditsConnector();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflating again replaces every view, so the old references held in the fields no longer
        // point at what is on screen.
        setContentView(R.layout.main_screen);
        showOrHideAppTitle();
        // re-bind the views of the reloaded layout
        activateFrontPageButtons();
        // Refills the search field from Globals.queryString, so text typed before rotation
        // survives.
        prepareSearchQueryField();
        // Also re-reads the orientation, which decides whether leading whitespace is trimmed from
        // the filter line.
        setFrontPageButtons();
    }
	
	@Override 
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		// Stops location updates while the screen is hidden. The next onResume requests them again
		// through checkDeviceLocation.
		if(locMan != null){
			locMan.removeUpdates( this );
			locMan	= null;
		}
		super.onStop();

	}
	
	private void initialization()
	{
		// Clears the flag on Globals before any other screen is started from here.
		Globals.fromPost = false;
		activateFrontPageButtons();
		prepareSearchQueryField();
		setFrontPageButtons();
	
		// activate search agents (alert)
		Intent intent = new Intent();		
		// The action string is prefixed with this package's name. Receivers listening for that
		// prefixed action start the search agents.
		intent.setAction(getPackageName() + ".ACTIVATE_SEARCH_AGENTS");
		sendBroadcast(intent);
		// arm the weekly reminder, as BroadcastReceiverDailyNotifications re-arms it
		PendingIntent reminder = PendingIntent.getBroadcast(this, 9921, new Intent(this, BroadcastReceiverDailyNotifications.class), PendingIntent.FLAG_CANCEL_CURRENT);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 604800000L, reminder);

		// The flag is cleared before showNotifiers, so a later initialization does not open the
		// notifiers again.
		if (openNotifiers) {
			openNotifiers = false;
			showNotifiers();
		}

		// The user agent is read from a WebView once per process, and only while the global is
		// still empty. onCreate runs on the main thread, where a WebView may be created.
		if(Globals.ADMARKETPLACE_USERAGENT.length() == 0){
			// get user agent
			Globals.ADMARKETPLACE_USERAGENT = (new WebView(this)).getSettings().getUserAgentString();
		}
	}
	
	private void activateFrontPageButtons()
	{
		    // Every button here sends its click to onClick, which branches on the view id.
		    info =(ImageView) findViewById(R.id.info);
			info.setOnClickListener(this); 

			filtering = (Button) findViewById(R.id.filtering);
			filtering.setOnClickListener(this); 
			
			// The filter text views get no listener. Their text is set by setFilteringButtonText.
			filteringTextLayout = (RelativeLayout) findViewById(R.id.filteringTextContainer);			
			filteringText = (TextView) findViewById(R.id.filteringText);
			
			post = (Button) findViewById(R.id.post);
			post.setOnClickListener(this);
			
			favs = (Button) findViewById(R.id.favs);
			favs.setOnClickListener(this);
			
			savedSearches = (Button) findViewById(R.id.searches);
			savedSearches.setOnClickListener(this);
			
			search = (Button) findViewById(R.id.search);
			search.setOnClickListener(this);
			
			browseAll = (Button) findViewById(R.id.browse);
			browseAll.setOnClickListener(this);
			
			alerts = (Button) findViewById(R.id.alerts);
			alerts.setOnClickListener(this);
			
			bookmarks = (Button) findViewById(R.id.bookmarks);
			bookmarks.setOnClickListener(this);
			
			setLocation = (Button) findViewById(R.id.location);
			setLocation.setOnClickListener(this);
			
			setCategory = (Button) findViewById(R.id.category);
			setCategory.setOnClickListener(this);
			
			// The share button does not exist in every layout variant, so a missing view is
			// skipped instead of dereferenced.
			Button otherAppsButton = (Button) findViewById(R.id.share_app_button);
			if(otherAppsButton != null)
				otherAppsButton.setOnClickListener(this);
	}
	
	/**
	 * Parses Globals.downloadedOtherAppsInfo in the form "total##name~~name...". Example:
	 * "5##a~~b" gives a total of 5 and 2 downloaded, so it returns 3. It returns -1 when "##" is
	 * absent or the total is not a number, and 0 when the downloaded count reaches or passes the
	 * total.
	 */
	private int getRemainingToDownloadAppsCounter()
	{
		int appsTotal = 0;
		int appsDownloaded = 0;
		int remaining = -1;
		String remainingCounterText;
		String[] c;
		if(Globals.downloadedOtherAppsInfo.contains("##")){
			c = Globals.downloadedOtherAppsInfo.split("##");
			// split drops trailing empty pieces, so "3##" gives a single element. The downloaded
			// list then counts as empty and the result is 3.
			if(c.length > 1 && c[1].length() > 0) remainingCounterText = c[1]; else remainingCounterText = "";
			try{
				appsTotal = Integer.parseInt(c[0]);
				if(remainingCounterText.length() > 0){
					appsDownloaded = remainingCounterText.split("~~").length;
				}
				if(appsTotal > appsDownloaded)
					remaining = appsTotal - appsDownloaded;
				else
					remaining = 0;
			}catch(Exception e){
			}
		}
		return remaining;
	}
	
	private void prepareSearchQueryField()
	{
			// The text is set before the watcher is attached, so restoring it does not run
			// afterTextChanged or rewrite the global.
			EditText f = (EditText) findViewById(R.id.textField);
			f.setText(Globals.queryString);
	        f.addTextChangedListener(new TextWatcher() {
	            public void afterTextChanged(Editable s) {
	            	// Each edit is stored at once, with every broken-bar and backslash character
	            	// replaced by '|'. The search button applies the same replacement.
	            	Globals.queryString = s.toString().replace("¦", "|").replace("\\", "|");
	            }   

	            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	            public void onTextChanged(CharSequence s, int start, int before, int count) { }
	        });
	        f.setOnKeyListener(new View.OnKeyListener() {
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // Only key-down is acted on. Enter hides the keyboard and clicks the search
	            // button, so pressing Enter follows the same path as tapping search. Other keys
	            // return false and are handled normally.
	            if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                switch (keyCode) {
	                case KeyEvent.KEYCODE_ENTER:
	                	  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	              		  imm.hideSoftInputFromWindow(findViewById(R.id.textField).getWindowToken(), 0);
	              		  Button sButton = (Button) findViewById(R.id.search);
	              		  sButton.performClick();
	                return true;
	                default:
	                break;
	                }
	            }
	            return false;    
	        }
	        });
	}
	
	/* 
	 * setting up top buttons and main screen
	 * 
	 */
	
	public void setFrontPageButtons()
	{
		
		    // Reset on each call, so a cleared city list does not leave a stale first city.
		    firstCity = null;
		    if(Globals.selectedCityList.size() > 0){
		    	firstCity = Globals.selectedCityList.get(0);
		    }
		    // ----------------------------------------------------	    
		    TextView cityText = (TextView) findViewById(R.id.cityText);
		    TextView cityUrlText = (TextView) findViewById(R.id.cityUrlText);
		    TextView  noCityText = (TextView) findViewById(R.id.noCitiesText);
		    
		    // With no cities, both city lines are hidden and the placeholder text is shown
		    // instead.
		    if(Globals.selectedCityList.size() == 0)
		    {
		    	cityText.setVisibility(View.GONE);
		    	cityUrlText.setVisibility(View.GONE); 
		    	noCityText.setVisibility(View.VISIBLE);
		    }
		    else
		    {
		    	noCityText.setVisibility(View.GONE);
		    	
		    	String n = firstCity.name;
		    	// Names longer than 26 characters are cut to 23 plus "...", which is 26 characters
		    	// again. Example: a 30-character name is shown as its first 23 characters followed
		    	// by "...".
		    	if(n.length() > 26) n = n.substring(0, 23) + "...";
		    	cityText.setText(n);
		    	cityText.setVisibility(View.VISIBLE);
		    	
		    	// Both schemes are stripped and one trailing slash is removed. Anything over 46
		    	// characters becomes 43 characters plus "...".
		    	String url = firstCity.cityUrl.replace("http://", "").replace("https://", "");
		    	if(url.endsWith("/"))
		    		url = url.substring(0, url.length() - 1);
		    	if(url.length() > 46) url = url.substring(0, 43) + "...";
		    	cityUrlText.setText(url);
		    	cityUrlText.setVisibility(View.VISIBLE);
		    	
		    	// show remaining cities
		    	String otherCities = "";
		    	// Cities from index 1 onward are joined with ", ". Example: the cities A, B and C
		    	// give "B, C", and the URL line then shows "+ B, C" instead of A's URL.
		    	for(int j=1; j<Globals.selectedCityList.size(); j++)
		    	{
		    		if(j > 1) otherCities += ", ";
		    	    otherCities += Globals.selectedCityList.get(j).name;
		    	}
		    	if(otherCities.length() > 0)
		    		cityUrlText.setText("+ " + otherCities);
		    }

		    
		    // ----------------------------------------------------	    
		    TextView categoryText = (TextView) findViewById(R.id.categoryText);
		    
		    String s = Globals.options.selectedCategory.name;
		    if(Globals.FILTERING_IN_PERSONALS != "") s+= " [" + Globals.FILTERING_IN_PERSONALS + "]";
		    categoryText.setText(s);
		    
		    // ----------------------------------------------------
		    
		    if(Globals.options.SORTBY != 0){
				String[] sort_array = getResources().getStringArray(R.array.sort_options);
				if(Globals.options.SORTBY < sort_array.length){
					String sortLabel = sort_array[Globals.options.SORTBY];
				}
			}

			// The summary depends on both the sub-category code and the main category code of the
			// current options.
			String filteringLine = SettingsGlobals.filteringDescription(Globals.options.selectedCategory.code, Globals.options.selectedMainCategory.code, false);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// remove leading whitespace in landscape
				filteringLine = filteringLine.replaceAll("^\\s+", "");
			}
			
			// The length-based font sizing and truncation are applied in setFilteringButtonText.
			setFilteringButtonText(filteringLine);			
	}
	
	/* 
	 * end setting up buttons
	 * 
	 */
	
		
	public void onResume(){
		super.onResume();
		if(!Globals.finishedReadingSettings) finish();
		
		onResumeSettingsUpdate();
		
		// When this check passes, the screen hands over to MainScreen_cPro in a new task.
		// CLEAR_TASK empties the back stack, the transition is a fade, and this activity finishes.
		if(Globals.inCProMarket(this)){
			Intent intent = new Intent(this, MainScreen_cPro.class);  
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		    finish();
		}
		
	}
	
	/**
	 * While settings are still loading, this method schedules itself again after 100 ms and
	 * returns, so none of the checks below run on partly read globals.
	 */
	private void onResumeSettingsUpdate()
	{
		if(!Globals.finishedReadingSettings){
			Handler handler = new Handler(); 
			handler.postDelayed(new Runnable() { 
			     public void run() { 
			                MainScreen.this.runOnUiThread(new Runnable() { 
			                          public void run() { 
			                                  onResumeSettingsUpdate();
			                          } 
			                    }); 
			          } 
			     }, 100); 
			return;
		}
		
		// The location check runs first, so the later steps see fresh location globals.
		checkDeviceLocation();
		// increaseCounter must run before requestAttention, because the prompt threshold reads
		// startCount.
		increaseCounter();
		// alertDisplayed is reset before requestAttention, so the redirect check below is skipped
		// only when this pass showed the rating prompt.
		alertDisplayed = false;
		requestAttention();
		checkExternalSettings();
		checkAppVersion();
		
		if(!alertDisplayed)	checkRedirectToOtherApps();
	}
	
	private void checkAppVersion() {
		long timestamp = System.currentTimeMillis();
		if((timestamp - Globals.lastVersionCheckingTimestamp) > 21600000){ // 6 hours
			// The timestamp is stored before the task starts, so resumes within the next 6 hours
			// do not start a second check.
			Globals.lastVersionCheckingTimestamp = timestamp;
			new CheckIfUpdateNeededTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
		}
		
	}

	private void requestAttention()
	{
		// The prompt appears once no rating decision has been made and at least 4 openings have
		// been counted. Choosing "maybe later" sets startCount to -5, so the next prompt needs 9
		// more counted openings, from -5 up to 4.
		if( lastRatingType >= 0 && lastRatingType == 0 && startCount >= 4){
			// The counter and both times are reset and saved before the prompt is shown, so a
			// crash while it is open does not make it reappear on the next resume.
			startCount = 0;
			lastMilliSecond = System.currentTimeMillis();
			lastRatingTime = System.currentTimeMillis();
            SettingsGlobals.saveRatingParameters(this);
            // Tag id 22 routes the prompt's buttons to the rating branch of onDialogDone.
            displayAlert(22, "", R.layout.rating_view, false, false);
            alertDisplayed = true;
		}
	}
    public void increaseCounter(){
    	// Loads the saved values into the statics first, so the comparison below uses what was
    	// last stored.
    	SettingsGlobals.readRatingParameters(this);
        long currentMilliSecond = System.currentTimeMillis();
        // An opening is counted only when more than 15 minutes have passed since the last counted
        // one. Example: counted at minute 0, a resume at minute 10 is ignored, and a resume at
        // minute 16 is counted and becomes the new reference time.
        if (currentMilliSecond - lastMilliSecond > TIME_FOR_CHECK_REOPEN)
        {
            startCount += 1;
            lastMilliSecond = currentMilliSecond;
            SettingsGlobals.saveRatingParameters(this);
        }
    }
	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.searches)
		{
			// The list is filled only to count it. An empty result shows a message instead of
			// opening the screen.
			SettingsGlobals.validateSettingGlobalsParametersInitialization(this);
			ArrayList<SavedSearch> searches = new ArrayList<SavedSearch>();
			SettingsGlobals.readSavedSearches(this, searches);
			int nSavedSearches = searches.size();
			searches.clear();
			
			if(nSavedSearches == 0)
			{
				displayAlert(1, "", "No previously saved searches...", true, false);
			}
			else
			{
				Intent savedSearchesIntent = new Intent(this, SavedSearches.class);  
				// The same screen is used for saved searches and for notifiers. This extra picks
				// the mode, and showNotifiers passes true.
				savedSearchesIntent.putExtra("notifierInterface", false);
				savedSearchesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| 
						                     Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(savedSearchesIntent);
			}
		}
		else if(v.getId() == R.id.alerts)
		{
			SettingsGlobals.validateSettingGlobalsParametersInitialization(this);
			ArrayList<SavedSearch> searches = new ArrayList<SavedSearch>();
			// Notifiers are read from the agents store, not from the saved searches.
			SettingsGlobals.readAgents(this, searches);
			int nSearchAgents = searches.size();
			searches.clear();
			
			if(nSearchAgents == 0){
				displayAlert(2, "No notifiers", "You don't have any active Notifiers. Run a search, tap the '3-line' button, and record a Notifier to receive new match notifications.", true, false);
			}
			else
			{
				showNotifiers();
			}
		}		
		else if(v.getId() == R.id.favs)
		{
			SettingsGlobals.validateSettingGlobalsParametersInitialization(this);
			if(Globals.favAdList.size() == 0)
			{
				displayAlert(0, "", "Favorites are empty...", true, false);
			}
			else
			{
				// These three flags tell SearchResults which source to show. Here the source is
				// favorites, and the search branch sets all three to false.
				Globals.fromAlerts = false;
				Globals.fromSavedSearches = false;
				Globals.displayAsFavorites = true;
				Intent searchResultsIntent = new Intent(this, SearchResults.class);  
				searchResultsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| 
						                     Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(searchResultsIntent, 9008);
			}
		}
		
		else if(v.getId() == R.id.post)
		{
			SettingsGlobals.validateSettingGlobalsParametersInitialization(this);
			// Posting needs a selected city. With an account the post form opens with request code
			// 9003. Without one, sign-in opens with 9004, and on success it can send back
			// openPostClass=yes, which clicks post again.
			if(Globals.selectedCityList.size() == 0)
			{
				displayAlert(5, "", "Please start by selecting your city (posting location).", true, false);
			}
			else
			{
				if(Globals.accounts.size() > 0){
					// Does nothing if the connector already exists.
					createCpCreditsConnector();
					Intent i = new Intent(this, Post.class); 
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| 
		                       Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(i, 9003);
				}else{
					Intent i = new Intent(this, SignInPage.class); 
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| 
		                       Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(i, 9004);
				}
			}
		}
		
		else if(v.getId() == R.id.bookmarks)
		{
			// Bookmarked queries are held as one comma-separated string. An empty string means
			// there is nothing to show.
			String bookmarkedQueries = SettingsGlobals.readBookmarkedQueries(this);
			if(bookmarkedQueries.length() > 0)
			{
				Intent i = new Intent(this, Bookmarks.class); 
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| 
	                       Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// A pick from Bookmarks returns queryStr under request code 9001. That value fills
				// the field and runs a search.
				startActivityForResult(i, 9001);
			}
			else
			{
				displayAlert(3, "", "The list of previous queries is empty.", true, false);
			}
		}
		else if(v.getId() == R.id.location)
		{	
			citySelectorIntent();	
		}
		
		
		else if(v.getId() == R.id.category)
		{
			if(Globals.selectedCityList.size() == 0)
			{
				displayAlert(4, "", "Please start by selecting your city.", true, false);
			}
			else
			{				
				Intent categIntent = new Intent(this, CategorySelector.class);  
				categIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| 
						                     Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(categIntent, 9007);
			}
		}
		
		else if(v.getId() == R.id.search)
		{
			SettingsGlobals.validateSettingGlobalsParametersInitialization(this);
			if(Globals.selectedCityList.size() == 0)
			{
				displayAlert(4, "", "Please start by selecting your city.", true, false);
			}
			else
			{				
				final EditText t = (EditText) findViewById(R.id.textField);
				// An empty field skips the bookmark handling and the keyword checks, and searches
				// with an empty query.
				if(!t.getText().toString().equals(""))
				{
					Globals.queryString = t.getText().toString().replace("¦", "|").replace("\\", "|");
					String bookmarkedQueries = SettingsGlobals.readBookmarkedQueries(this);
					boolean add = true;
					if(bookmarkedQueries.length() > 0){
						// The query is added only if no entry matches it exactly. Example: with
						// "a,b" stored, "c" gives "a,b,c", while "b" leaves the string unchanged.
						String[] prev = bookmarkedQueries.split(",");
						for(int j=0; j<prev.length; j++){
							if(prev[j].equals(Globals.queryString)){
								add = false;
								break;
							}
						}
						if(add){
							bookmarkedQueries += "," + Globals.queryString;
						}
					}else
						bookmarkedQueries = Globals.queryString;
					SettingsGlobals.saveBookmarkedQueries(this, bookmarkedQueries);
					// This keyword is matched without regard to case. It sets the usage time, the
					// device location and inCA to fixed values and saves them, clears the field,
					// shows "Ok" and returns without searching.
					if(Globals.queryString.compareToIgnoreCase("skip hour") == 0){
						Globals.currentUsageInSec = 60 * 60 * 30; // 30 hours
						SettingsGlobals.saveUsageTime(this, System.currentTimeMillis(), (System.currentTimeMillis() + 1000));
						Globals.deviceLatitude = 40.714623;
						Globals.deviceLongitude = -74.006605;
						Globals.inCA = 0;
						Globals.deviceLocationStatus = 1;
						SettingsGlobals.saveDeviceLocationInformation(this);
						t.setText("");
						removeKeyboards();
						if(xToast == null) xToast = Toast.makeText(this,"", Toast.LENGTH_SHORT);
						xToast.setText("Ok");
						xToast.show();
						return;
					}else if(Globals.queryString.compareToIgnoreCase("force admarketplace") == 0){
						Globals.currentUsageInSec = 60 * 60 * 30; // 30 hours
						SettingsGlobals.saveUsageTime(this, System.currentTimeMillis(), (System.currentTimeMillis() + 1000));
						Globals.deviceLatitude = 40.714623;
						Globals.deviceLongitude = -74.006605;
						Globals.inCA = 0;
						Globals.deviceLocationStatus = 1;
						SettingsGlobals.saveDeviceLocationInformation(this);
						Globals.adParameters = "0:0:100:100:100:0:100:100-0-0-0-0:0";
						Globals.ampExternalPercentage = 100;
						SettingsGlobals.saveAdParameters(this);
						t.setText("");
						removeKeyboards();
						if(xToast == null) xToast = Toast.makeText(this,"", Toast.LENGTH_SHORT);
						xToast.setText("Ok");
						xToast.show();
						return;
					}else if(Globals.queryString.startsWith("promo:")){
						int f6 = Globals.getF6();
						String promoBait = "promo:" + f6;
						if(Globals.queryString.startsWith(promoBait)){
							Globals.PAID_VERSION = true;
							SettingsGlobals.saveProUpgradeStatus(this);	
							t.setText("");
							removeKeyboards();
							if(xToast == null) xToast = Toast.makeText(this,"", Toast.LENGTH_SHORT);
							xToast.setText("Premium Features activated");
							xToast.show();
							return;
						}
					}
				}else{
					Globals.queryString = "";
				}
				
				// The category and a copy of the city list are kept apart from the live selection.
				// Later edits to the selection then do not change the parameters of this search.
				Globals.currentlySelectedCategory.name = Globals.options.selectedCategory.name;
				Globals.currentlySelectedCategory.code = Globals.options.selectedCategory.code;
				Globals.currentlySelectedCityList.clear();
				for(int k=0; k<Globals.selectedCityList.size(); k++)
				{
					Globals.currentlySelectedCityList.add(Globals.selectedCityList.get(k));
				}
				Globals.currentQueryString = Globals.queryString;
				// Queries of at least 2 characters are used as they are. Otherwise the category
				// name is used, with "- by owner" or "- by dealer" removed in any case. Example:
				// "cars - by owner" becomes "cars " and keeps its trailing space.
				if (Globals.queryString != null && Globals.queryString.length() >= 2) {
					Globals.CSA_SearchQuery = Globals.queryString;
				} else {
					Globals.CSA_SearchQuery = Globals.options.selectedCategory.name.replaceAll("(?i)- by owner", "").replaceAll("(?i)- by dealer", "");
				}
				
				
				Globals.fromAlerts = false;
				Globals.fromSavedSearches = false;
				Globals.displayAsFavorites = false;
				Intent searchResultsIntent = new Intent(this, SearchResults.class);  
				searchResultsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| 
						                     Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(searchResultsIntent, 9008);
			}
		}
		
		else if(v.getId() == R.id.browse)
		{
			SettingsGlobals.validateSettingGlobalsParametersInitialization(this);
			if(Globals.selectedCityList.size() == 0)
			{
				displayAlert(4, "", "Please start by selecting your city.", true, false);
			}
			else
			{				
				// Browsing follows the same path as a search, but it always clears the query
				// first, so the category name becomes the CSA query.
				Globals.queryString = "";
				
				Globals.currentlySelectedCategory.name = Globals.options.selectedCategory.name;
				Globals.currentlySelectedCategory.code = Globals.options.selectedCategory.code;
				Globals.currentlySelectedCityList.clear();
				for(int k=0; k<Globals.selectedCityList.size(); k++)
				{
					Globals.currentlySelectedCityList.add(Globals.selectedCityList.get(k));
				}
				Globals.currentQueryString = Globals.queryString;
				if (Globals.queryString != null && Globals.queryString.length() >= 2) {
					Globals.CSA_SearchQuery = Globals.queryString;
				} else {
					Globals.CSA_SearchQuery = Globals.options.selectedCategory.name.replaceAll("(?i)- by owner", "").replaceAll("(?i)- by dealer", "");
				}
				

				Globals.fromAlerts = false;
				Globals.fromSavedSearches = false;
				Globals.displayAsFavorites = false;
				Intent searchResultsIntent = new Intent(this, SearchResults.class);  
				searchResultsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| 
						                     Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(searchResultsIntent, 9008);
			}
		}
		
		else if(v.getId() == R.id.filtering)
		{
			Intent filtersIntent = new Intent(this, Settings.class);  
			filtersIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| 
	                               Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Marks the settings screen as opened from the home screen.
			filtersIntent.putExtra("primaryView", true);
			startActivityForResult(filtersIntent, 9009);
    	}
		
		else if(v.getId() == R.id.info)
		{
			Intent infoIntent = new Intent(this, Info.class);  
			infoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| 
					            Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(infoIntent, 9015);
			// The fade replaces the default transition when the info screen opens.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		
		else if(v.getId() == R.id.share_app_button){
    		shareTheApp();
    	}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9001 && resultCode == Activity.RESULT_OK && data != null) {
			Bundle res = data.getExtras();
			if (res != null) {
				String qStr = res.getString("queryStr");
				EditText f = (EditText) findViewById(R.id.textField);
				if (f != null) f.setText(qStr);
				final Button sButton = (Button) findViewById(R.id.search);
				if (sButton != null) sButton.performClick();
			}
		}
		// The cities are saved whatever the result code, so leaving the city screen by going back
		// still stores its state and refreshes the labels.
		if (requestCode == 9002) { // CitySelector
			SettingsGlobals.saveSelectedAndRecentCities(this);
			setFrontPageButtons();
		}
		if (requestCode == 9003) { // Post
			setFrontPageButtons();
			if(data != null){
				Bundle res = data.getExtras();
				// The post screen can ask for the city selector by returning openCitySelector=yes.
				if(res != null && res.getString("openCitySelector") != null && res.getString("openCitySelector").equals("yes"))
					citySelectorIntent();
			}
		}
		if (requestCode == 9004 && resultCode == Activity.RESULT_OK) { // SignInPage / open post class
			if(data != null){
				Bundle res = data.getExtras();
				// The post field is checked for null because it is only set once the buttons have
				// been bound.
				if(res != null && res.getString("openPostClass") != null && res.getString("openPostClass").equals("yes") && post != null){
					post.performClick();
				}
			}
		}
		if (requestCode == 9007 && resultCode == Activity.RESULT_OK) { // category selector
			setFrontPageButtons();
		}
		if (requestCode == 9009 && resultCode == Activity.RESULT_OK) { // settings
			setFrontPageButtons();
		}
		if (requestCode == 9012 && resultCode == Activity.RESULT_OK && data != null) {
			Bundle res = data.getExtras();
			if (res != null && res.getString("selected_option") != null) {
				String selectedOption = res.getString("selected_option");
				View tmpBTN = null;
				// The labels come from the menu string built in onKeyDown and are matched with
				// contains. Example: "Filters / Settings" matches "Settings" and "About / FAQ"
				// matches "About". Each match clicks the matching button.
				if (selectedOption.contains("Settings")) {
					tmpBTN = findViewById(R.id.filtering);
				} else if (selectedOption.contains("Select City")) {
					tmpBTN = findViewById(R.id.location);
				}else if (selectedOption.contains("Select Category")) {
					tmpBTN = findViewById(R.id.category);
				}else if (selectedOption.contains("Post")) {
					tmpBTN = findViewById(R.id.post);
				}else if (selectedOption.contains("About")) {
					tmpBTN = findViewById(R.id.info);
				}
				if (tmpBTN != null) tmpBTN.performClick();
			}
		}
		if (requestCode == 9008) { // search results
			setFrontPageButtons();
		}
		if (requestCode == 9014 && resultCode == Activity.RESULT_OK) { // purchase pro plus 
			// After a purchase, this screen is started again with clear-top and single-top flags.
			Intent intent = new Intent(this, MainScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| 
                   Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		if (requestCode == 9015 && resultCode == Activity.RESULT_OK) { // info
			// The Info screen returning OK shows the update alert. Its OK button, id 7, opens the
			// store page.
			displayAlert(7, "", "A new version of the app is available. Please update the app.", true, false);
		}
	}
	
	public void showNotifiers() {
		Intent savedSearchesIntent = new Intent(this, SavedSearches.class);  
		savedSearchesIntent.putExtra("notifierInterface", true);
		// The flags reuse an existing SavedSearches instance on the stack instead of stacking
		// another one.
		savedSearchesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| 
						                     Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(savedSearchesIntent);
	}
	
	public void citySelectorIntent() {
		Intent citySelectIntent = new Intent(this, CitySelector.class);  
		citySelectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| 
						                     Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Result code 9002 makes onActivityResult save the cities and refresh the labels.
		startActivityForResult(citySelectIntent, 9002);
	}

	private void readSettingsGlobals()
	{	
		SettingsGlobals.readAllSettings(this);
	}
	
	protected void showTOUScreen() {
		// Acceptance is marked only by the private file "tou_accepted" existing. If opening it
		// throws, the terms count as not accepted.
		boolean already_accepted = false;
		try {
			FileInputStream f2 = openFileInput("tou_accepted");
			f2.close();
			already_accepted = true;
		} catch (Exception e) {
         
		}
	
		if(!already_accepted)
		{
			touDialog = new Dialog(this, R.style.TOUScreen);
			touDialog.setContentView(R.layout.tou);
			// The dialog cannot be cancelled, so the only way out is the OK button, which is shown
			// once the page has finished loading.
			touDialog.setCancelable(false);
			WebView page = (WebView) touDialog.findViewById(R.id.touWebView);
			page.getSettings().setBuiltInZoomControls(true); // allow pinch-to-zoom
			page.setWebViewClient(new WebViewClient() {
				
			    @Override
			    public void onPageFinished(WebView view, String url) {
			        super.onPageFinished(view, url);
			        ((TextView) touDialog.findViewById(R.id.touLoading)).setVisibility(View.GONE);
					((Button) touDialog.findViewById(R.id.touOkButton)).setVisibility(View.VISIBLE);
			    }
			}); 
			page.loadUrl("http://www.craigslist.org/about/terms.of.use");
			Button dialog_btn = (Button) touDialog.findViewById(R.id.touOkButton);
			dialog_btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						// A failed write is ignored and the dialog is still removed, so the terms
						// appear again the next time this check runs.
						FileOutputStream f1 = openFileOutput("tou_accepted",0);
						f1.write("accepted".getBytes());
						f1.close();
					} catch (Exception e){
				
					}
					removeTOUScreen();
				}			
			});
			touDialog.show();
		}
	}
	
	protected void removeTOUScreen() {
		if(touDialog != null)
		{
			try
			{
				// A dismiss failure is swallowed. In that case the field keeps its reference.
				touDialog.dismiss();
				touDialog = null;
				System.gc();
			} 
			catch (Exception e) {
				
			}
		}
	}
	
	public void setFilteringButtonText(String filteringLine)
	{
		
		 // The view is looked up lazily, because this public method may be called before
		 // activateFrontPageButtons has set the field.
		 if(filteringText == null)	filteringText = (TextView) findViewById(R.id.filteringText);
		 if(filteringText != null && filteringLine != null){
			filteringText.setText(filteringLine);
			// The size starts at 16 and steps down by length: more than 28 characters gives 14,
			// more than 46 gives 12, and more than 78 cuts the text to 76 characters plus "...".
			// Example: a 50-character line is shown at size 12.
			filteringText.setTextSize(16);
			
			int filteringTextSize;
			
			if(filteringText.length() > 28){
				filteringTextSize = 14;
				filteringText.setTextSize(filteringTextSize);
			}
			
			if(filteringText.length() > 46){
				filteringTextSize = 12;
				filteringText.setTextSize(filteringTextSize);
			}
			
			if(filteringText.length() > 78){
				filteringText.setText(filteringLine.substring(0, 76) + "...");
			}
		 }
	}
	
	
	
	/* overriding options menu */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Intent intent = new Intent(this, CProMenuView.class);
			// The options are joined by "--::--". The label the menu returns is matched in the
			// 9012 branch of onActivityResult.
			intent.putExtra("options","Filters / Settings--::--Select City--::--Select Category--::--Post--::--About / FAQ");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| 
               		   Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 9012);
			// Returning true stops the system's own menu handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton)
	{
		try{
			AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
	        // The tag "alert:<id>" is how onDialogDone tells which dialog finished.
	        adf.show(getFragmentManager().beginTransaction(), "alert:"+alert_id);
		}catch (Exception e){
			// showing a fragment after onSaveInstanceState throws
		}
	}
	
	private void displayAlert(int alert_id, String title, int viewId, boolean hasOkButton, boolean hasCancelButton)
	{
		// This overload shows a layout instead of a text message. Unlike the text overload, it has
		// no try/catch.
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, viewId, hasOkButton, hasCancelButton);
        adf.show(getFragmentManager().beginTransaction(), "alert:"+alert_id);
	}
	
	/* overriding OnDialogDoneListener */
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		int alert_id = -1;
		// Cancelled dialogs and foreign tags are ignored. If the id after the colon cannot be
		// parsed, alert_id stays -1 and nothing runs.
		if(!cancelled && tag.startsWith("alert:"))
		{
			try{	alert_id = Integer.parseInt(tag.split(":")[1]); }catch(Exception e){}
			if(alert_id >= 0)
	    	switch(alert_id){
	    		// The share dialog returns the chosen option as its message: text starting with
	    		// "Text" sends an SMS and text starting with "Email" sends an email.
	    		case 6: if (message.toString().startsWith("Text")) {
	    					shareAppType(0);
				    	} else if (message.toString().startsWith("Email")) {
				    		shareAppType(1);
				    	} break;
	    		case 7: redirectToGooglePlay(); break;
	    		// The rating layout reports a tapped button as "embeddedButton:<view id>". The id
	    		// is compared with the button ids of the rating layout.
	    		case 22: { if (message.toString().startsWith("embeddedButton:")) { 
	   						int buttonId = -1;
	   						try { buttonId = Integer.parseInt(message.toString().replace("embeddedButton:", "")); } catch (Exception e){}
	   						if (buttonId != -1) {
	   							if(buttonId == R.id.maybeLaterBtn){
	   								// Setting -5 rather than 0 delays the next prompt by 9 counted
	   								// openings, since requestAttention waits for 4.
	   								startCount = -5;
	   								lastRatingType = 0;
	   							}else if(buttonId == R.id.dontAskAgainBtn || buttonId == R.id.rate1StarBtn){
	   								lastRatingType = -1;
	   							}else if(buttonId == R.id.rate5StarBtn){
	   								lastRatingType = 1;
	   							}
	   							// The decision time is saved for any parsed button id, including
	   							// ids that match none of the buttons.
	   							lastRatingTime = System.currentTimeMillis();
	   							SettingsGlobals.saveRatingParameters(this);
	   							if(buttonId == R.id.rate5StarBtn){
	   								// The store page is opened only for a five-star rating. If no
	   								// handler exists, the error is ignored.
	   								final String url = "market://details?id=" + this.getPackageName();
	   				    			try {
	   				    				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	   				    			} catch (Exception e) {
	   				    			}
	   							}
	   						} 
	   					} break; 
	    		}
	    		}
		}
	}
	
	private void redirectToGooglePlay(){
		final String appPackageName = getPackageName();
		try {
		    // The market scheme is tried first. If no activity handles it, the store's web page
		    // opens instead.
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	} 
	
	private boolean showPurchaseProPlus(){
		// Only for the unpaid version, and at most once per UPGRADE_REQUEST_PERIOD. The time is
		// saved before launch, and the method returns true when the screen was started.
		if(!Globals.PAID_VERSION){
			long lastUpgradeRequestMilliSec = SettingsGlobals.readUpgradeRequestInfo(this);
			long currentMilliSec = System.currentTimeMillis();
			
			if(currentMilliSec - lastUpgradeRequestMilliSec > UPGRADE_REQUEST_PERIOD){
				SettingsGlobals.saveUpgradeRequestInfo(this, currentMilliSec);
				Intent intent = new Intent(this, PurchaseProPlusView.class);
				intent.putExtra("msg", "The premium version features unlimited Favorites, multiple Notifiers, and unlimited Saved Searches.\n\nConsider upgrading to Premium to unlock many new features!");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| 
	                   Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, 9014);
				return true;
			}
		}
		return false;
	}
	
	private void showDownloadOtherAppsDialog(){
		if(!Globals.PAID_VERSION){
			int counter = getRemainingToDownloadAppsCounter();
			// It returns when nothing is left to download. A value of -1, meaning the data is
			// missing or unreadable, does not stop the dialog.
			if(counter == 0) return;
			long lastUpgradeRequestMilliSec = SettingsGlobals.readUpgradeRequestInfo(this);
			long lastDialogMilliSec = SettingsGlobals.readOtherAppsDialogTimestamp(this);
			long currentMilliSec = System.currentTimeMillis();
			
			// Both gaps must hold: more than 23 hours since this dialog was last shown, and more
			// than a minute since the upgrade request.
			if((currentMilliSec - lastDialogMilliSec) > 1000 * 60 * 60 * 23 // 23 hours
			 && (currentMilliSec - lastUpgradeRequestMilliSec) > 60000) // 1 minute since the upgrade request
			{
				SettingsGlobals.saveOtherAppsDialogTimestamp(this, currentMilliSec);
				Intent intent = new Intent(this, OtherApps.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| 
	                   Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		}
	}
	
	private void checkDeviceLocation()
	{
		// Defaults are set before reading the saved values. With nothing stored, the status stays
		// 0 and inCA stays 1, which means updates are requested below.
		Globals.inCA = 1;
		Globals.deviceLocationStatus = 0;
		Globals.deviceLatitude = 0.0;
		Globals.deviceLongitude = 0.0;
		SettingsGlobals.readDeviceLocationInformation(this);
		
		int currentTimeSecs = (int)(System.currentTimeMillis() / 1000);
		// Times here are in seconds. The two permission checks run at most once every 15 minutes.
		if(Globals.lastLocationPermissionsReqTimestamp < (currentTimeSecs - 60*15)){
			Globals.lastLocationPermissionsReqTimestamp = currentTimeSecs;
			Globals.persmissionGranted(this, 3);
			Globals.persmissionGranted(this, 4);
		}
		
		// A fix is requested only when no location is known yet or the stored one is flagged as
		// California.
		if(Globals.deviceLocationStatus == 0 || Globals.inCA == 1)
		{
			if(locMan == null){
				try{
					locMan = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				}catch(Exception e){}
			}
			
			if(locMan != null){
				try{
					// Zero time and distance ask for every update. onLocationChanged unregisters
					// once a fix is accurate enough.
					locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
				}catch(Exception e){}
			}
		}
	}
	
	public void onLocationChanged(Location loc) 
	{
		// Coarser fixes are ignored and the listener stays registered, so a later, better fix can
		// still be accepted.
		if(loc.getAccuracy() < 3000) // 3000 meters ~ 2 miles accuracy
		{
			Globals.deviceLatitude = loc.getLatitude();
			Globals.deviceLongitude = loc.getLongitude();
			Globals.deviceLocationStatus = 1;
			// inCA is recomputed from the new coordinates before saving, so the redirect code sees
			// the current region.
			Globals.inCA = SettingsGlobals.isInCa(Globals.deviceLatitude, Globals.deviceLongitude);
			SettingsGlobals.saveDeviceLocationInformation(this);
			if(locMan != null){
				locMan.removeUpdates( this );
				locMan	= null;
			}
		}
	}

	public void onProviderDisabled(String provider) {
		// Status -1 marks the fallback. The fixed coordinates and inCA = 1 are saved, and updates
		// stop.
		Globals.deviceLocationStatus = -1;
		Globals.deviceLatitude = 37.7749295; // san francisco
		Globals.deviceLongitude = -122.4194155;
		Globals.inCA = 1;
		SettingsGlobals.saveDeviceLocationInformation(this);
		if(locMan != null){
			locMan.removeUpdates( this );
			locMan	= null;
		}
	}
	public void onProviderEnabled(String provider) {}
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	/* 
	 * Sharing intent
	 */

    public void shareTheApp()
    {
    	// The dialog has a cancel button and no OK button. Its choice returns through case 6 of
    	// onDialogDone.
    	displayAlert(6, "Share the app with Friends", "Text::Email", false, true);
    }
    
    public void shareAppType(int type)
    {
    	String appUrl = "https://play.google.com/store/apps/details?id=" + this.getPackageName();
    	// email
    	if(type == 1){
	        Intent email = new Intent(Intent.ACTION_SEND);
	        email.setType("message/rfc822");
	        // An empty recipient is passed, so the user enters the address in the mail app.
	        email.putExtra(Intent.EXTRA_EMAIL, new String[] {""}); 
	        email.putExtra(Intent.EXTRA_SUBJECT, "Craigslist using cPro on Android"); 
	        email.putExtra(Intent.EXTRA_TEXT, "\n\nTry cPro for accessing Craigslist from your Android phone or tablet:\n" + appUrl + 
	    			"\n\nEasy browsing, posting in less than a minute, listings with thumbnail image previews, map browser, and much more...\n"); 
	        
	        try{
	        	// The chooser lets the user pick a mail app. If none exists, a toast says so.
	        	startActivity(Intent.createChooser(email, "Send mail..."));
	        }catch(ActivityNotFoundException ex){
	    		if(xToast == null) xToast = Toast.makeText(this,"", Toast.LENGTH_SHORT);
	    		xToast.setText("Email not supported");
	    		xToast.show();
	        }
    	}else if(type == 0){
    		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
    		sendIntent.putExtra("sms_body", "\n\nTry cPro for accessing Craigslist from your Android phone or tablet:\n" + appUrl + 
    			"\n\nEasy browsing, posting in less than a minute, listings with thumbnail image previews, map browser, and much more...\n"); 
    		// This type with the sms_body extra opens the messaging composer with the text filled
    		// in.
    		sendIntent.setType("vnd.android-dir/mms-sms");
    		try{
    			startActivity(sendIntent);
    		}catch(ActivityNotFoundException ex){
        		if(xToast == null) xToast = Toast.makeText(this,"", Toast.LENGTH_SHORT);
        		xToast.setText("Texting is not supported on this device");
        		xToast.show();
            }
    	}
    }
    
    public void showOrHideAppTitle()
    {
    	boolean exclude = false;

        boolean is_landscape = getResources().getBoolean(R.bool.is_landscape); 
        // Converts 14 dp to pixels, rounded to the nearest pixel. Example: a density of 2.0 gives
        // 28.5, which becomes 28 px.
        final int paddingTop = (int) (14.0 * Globals.density + 0.5); // 14 dp
        RelativeLayout topBlock = (RelativeLayout) findViewById(R.id.topBlock);
        if(is_landscape)
        {
    		// In landscape the title block is collapsed when the width is under 359 dp. In
    		// portrait it is collapsed when the height is under 479 dp.
    		exclude = (Globals.widthDp < 359);
        }
        else
        {
        	exclude = (Globals.heightDp < 479);
        }
        
        if(topBlock != null){
	        if(exclude){
				// Collapsing means zero height and no margin. Otherwise the block wraps its
				// content below a 14 dp top margin.
				final RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
				p.setMargins(0, 0, 0, 0);
				topBlock.setLayoutParams(p);
	        }else{
				final RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				p.setMargins(0, paddingTop, 0, 0);
				topBlock.setLayoutParams(p);
			}
        }
    }
    
    private void checkExternalSettings(){
    		   
    	// The stored parameters are applied first, so ads have settings before any sync finishes.
    	Globals.processAdParameters(); // the stored ones, until a sync brings new ones
    	SettingsGlobals.readLastSyncTime(this);
		int currentTimeSecs = (int)(System.currentTimeMillis() / 1000);
		int deltaSec = currentTimeSecs - Globals.lastSyncWithEscargotSecs;
		
		// A sync runs when the user agent or the ad parameters are missing or empty, or when more
		// than 172800 seconds, which is 48 hours, have passed since the last sync.
		if(Globals.userAgent == null || Globals.adParameters == null || 
		   Globals.userAgent.length() == 0 || Globals.adParameters.length() == 0
		   || deltaSec > 172800)
		{
			// The time is saved before the task starts, so a failed fetch is not retried until the
			// next window or until a value goes missing.
			Globals.lastSyncWithEscargotSecs = currentTimeSecs;
			SettingsGlobals.saveLastSyncTime(this);
			new SyncWithDroid1Task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
    }
    
    private class SyncWithDroid1Task extends AsyncTask<Void, Void, String>{
		@Override
		public void onPreExecute() {
		}
		
		@Override
		public String doInBackground(final Void... args) {
			// The network fetch runs on a pool thread. The result is parsed on the main thread in
			// onPostExecute.
			final String webData = FetchHttpData.fetch("http://" + Globals.serverIp("203.0.113.10") + "/dx/Z.txt");
			return webData;
		}
		
		@Override
		public void onPostExecute(final String webData) 
		{
			// A response with no ':' anywhere is treated as unusable. Nothing is saved, but the
			// stored parameters are still applied at the end.
			if(webData.contains(":"))
			{
				boolean firstString = true;
				
				for(String line : webData.split("\n")){
					if(firstString){
						firstString = false;
						// The first line is taken as the ad parameters whatever its content. The
						// remaining lines are sorted by their prefix.
						Globals.adParameters = line;
					}else if(line.startsWith("UA:")){
						Globals.userAgent = line.replaceAll("^UA:", "");
					}else if(line.startsWith("AL:")){
						Globals.ampSignature = line.replaceAll("^AL:", "");
					}else if(line.startsWith("EB:")){
						String s = line.replaceAll("^EB:", "");
						try{
							// A bad EB number keeps the previous percentage, while a bad CA number
							// sets the trigger to 100.
							Globals.ampExternalPercentage = Integer.parseInt(s);
						}catch(Exception e){ }
					}else if(line.startsWith("A1:")){
						Globals.A1 = line.replaceAll("^A1:", "");
					}else if(line.startsWith("A2:")){
						Globals.A2 = line.replaceAll("^A2:", "");
					}else if(line.startsWith("DB:")){
						Globals.dateeBridgeSettings = line.replaceAll("^DB:", "");
					}else if(line.startsWith("OA:")){
						Globals.otherAppsRedirectSettings = line.replaceAll("^OA:", "");
					}else if(line.startsWith("CR:")){
						Globals.cpCreditSettings = line.replaceAll("^CR:", "");
					}else if(line.startsWith("CA:")){
						String s = line.replaceAll("^CA:", "");
						try{
							Globals.cProMarketTriggerPercent = Integer.parseInt(s);
						}catch(Exception e){ 
							Globals.cProMarketTriggerPercent = 100;
						}
					}else if(line.contains(":***:")){
						// A line such as "foo:***:bar" stores foo mapped to bar. Lines that do not
						// split into exactly two parts are dropped.
						String[] p = line.split(":\\*\\*\\*:");
						if(p.length == 2){
							Globals.PTRN.put(p[0], p[1]);
						}
					}
				}
				// Saving happens after the whole response is parsed, so a partly parsed response
				// is never stored.
				SettingsGlobals.saveAdParameters(MainScreen.this);
				SettingsGlobals.savePatterns(MainScreen.this);
				SettingsGlobals.saveCProMarketTrigger(MainScreen.this);
			}
			Globals.processAdParameters();
		}
    }
    
    private void removeKeyboards() 
    {
		View view = this.getCurrentFocus();
		if (view != null) {  
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
    }
    
    private void checkRedirectToOtherApps()
    {
    	if(firstCheck){
    		firstCheck = false;
    		return; // don't check on first run
    	}
    	SettingsGlobals.readRedirectToOthersParameters(this);
    	// Personals (main category code "ppp") and all other categories keep separate counters and
    	// timestamps.
    	boolean inPersonals = "ppp".equals(Globals.options.selectedMainCategory.code);
    	
    	long currentSec = System.currentTimeMillis() / 1000;
    	long deltaSec = inPersonals 
    					? (currentSec - Globals.otherAppsRedirect_counterTimestampPPP)
    					: (currentSec - Globals.otherAppsRedirect_counterTimestampSSS);
    	
    	// A counter goes up at most once per 15 minutes and stops one above maxCounter. Example:
    	// with a maximum of 3 it goes 1, 2, 3, 4 and stays at 4.
    	if(deltaSec > 900){ // 15 minutes since last counting
    		int counter = 0, maxCounter = Globals.getMaxCounterForRedirectToOthers(inPersonals);
    		if(inPersonals){
    			if(Globals.otherAppsRedirect_counterPPP <= maxCounter)
    				Globals.otherAppsRedirect_counterPPP++;
    			Globals.otherAppsRedirect_counterTimestampPPP = currentSec;
    			counter = Globals.otherAppsRedirect_counterPPP;
    		}else{
    			if(Globals.otherAppsRedirect_counterSSS <= maxCounter)
    				Globals.otherAppsRedirect_counterSSS++;
    			Globals.otherAppsRedirect_counterTimestampSSS = currentSec;
    			counter = Globals.otherAppsRedirect_counterSSS;
    		}
			// The counters are saved before the redirect decision, so an opening counted here is
			// not lost if the store then opens.
			SettingsGlobals.saveRedirectToOthersParameters(MainScreen.this);
			boolean shouldRedirect = Globals.isTimeToRedirectToOthers(inPersonals, counter);
			if(shouldRedirect) openAppStoreForOtherApp(inPersonals);
    	}
    }
    
    private void openAppStoreForOtherApp(boolean inPersonals){
    	if(Globals.inCA == 1) return; // don't redirect for California devices
    	String storeId = Globals.getRedirectToOthersAppId(inPersonals);
    	// A non-null launch intent means the app is installed, and then nothing happens. Otherwise
    	// its store page opens, and a failure is ignored.
    	Intent intent = getPackageManager().getLaunchIntentForPackage(storeId); 
    	if(intent == null) {
    		final String url = "market://details?id=" + storeId;
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception e) {
			}
    	}
    }
    
    private void createCpCreditsConnector(){
		if(cpCreditsConnector == null){
			cpCreditsConnector = new CpCreditsConnector();
			cpCreditsConnector.registerReceiver(this);
		}
    }
    
    private class CheckIfUpdateNeededTask extends AsyncTask<Void, Void, Void>{
    	/**
    	 * The default is true, so no alert appears unless the background check reports the app as
    	 * out of date.
    	 */
    	private boolean updated = true;
		@Override
		public void onPreExecute() {}
		@Override
		public Void doInBackground(final Void... args) {
			// The check runs off the main thread. The alert, with id 7 whose OK opens the store,
			// is shown from onPostExecute.
			updated = Globals.isAppUpToDate(MainScreen.this);
			return null;
		}
		
		@Override
		public void onPostExecute(final Void result) 
		{
			if(!updated){
				displayAlert(7, "", "A new version of the app is available. Please update the app.", true, false);
			}
		}
   
    }
}
