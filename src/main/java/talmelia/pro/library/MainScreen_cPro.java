/*
 * Front page of the marketplace app: it wires the search, posting, favorites, notifier, bookmark,
 * location, category and account controls, launches the matching screens with request codes, and
 * routes their results back through onActivityResult so one screen can chain into the next, such
 * as login into posting. Device position comes from the network location provider or from a
 * broadcast, is stored in Globals, and is turned into a city name by a background
 * reverse-geocoding task that feeds setFrontPageButtons. On each resume it waits until settings
 * have finished loading, then runs rating, version, remote-settings and favorites jobs, each
 * throttled by a timestamp kept in Globals. Alerts are shown as fragments tagged "alert:<id>", and
 * their outcome returns through onDialogDone, which dispatches on that id. Most state is shared
 * through static Globals and persisted through SettingsGlobals rather than held in this activity.
 */
package talmelia.pro.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cpro.cachedimage.CachedImageDownload;

import talmelia.pro.library.account.BlockedUsers_cPro;
import talmelia.pro.library.account.MyPostings_cPro;
import talmelia.pro.library.account.MyProfile_cPro;
import talmelia.pro.library.account.PostAnAd_cPro;
import talmelia.pro.library.account.Wallet;
import talmelia.pro.library.account.cProHttp;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.CoinsConnector;
import talmelia.pro.library.commons.CommonUtils;
import talmelia.pro.library.commons.CpCreditsConnector;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.Navigator;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;
import talmelia.pro.library.location.City;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Implements the click, location and dialog callbacks itself, so views, the location manager and
 * alert fragments all call back into this one instance.
 */
public class MainScreen_cPro extends Activity implements View.OnClickListener, LocationListener, OnDialogDoneListener {
	
	/**
	 * Minimum gap between two counted app opens for the rating prompt: 1000 * 60 * 15 = 900000 ms,
	 * which is 15 minutes; increaseCounter compares against it.
	 */
	public static final long TIME_FOR_CHECK_REOPEN = 1000 * 60 * 15;
	/**
	 * Set in onCreate when the launching intent's data is "startAlertsView"; initialization clears
	 * it and opens the notifier list once.
	 */
	boolean openNotifiers = false;
	public LocationManager locMan = null;
	private boolean alertDisplayed = false;
	private boolean firstCheck = true;
	TranslateAnimation moveAnimation = null;
	/**
	 * Becomes true when no position could be obtained (missing permission, disabled provider or a
	 * null fix), which switches the city label from the waiting text to the red prompt;
	 * nameLocation clears it.
	 */
	private boolean gpsPositioningFailed = false;
	private CpCreditsConnector cpCreditsConnector = null;
	private CoinsConnector coinsConnector = null;
	/**
	 * Counts postingButton calls since the last reset; postingButton stops after 4, which bounds
	 * the retries that login and email-validation results trigger.
	 */
	private int autopostingcount = 0;
	/**
	 * Whether the account menu overlay is open; only myaccountButton flips it, while the adapter,
	 * the back key and hideAccountMenuIfVisible read it.
	 */
	private boolean myaccountmenu_visible = false;
	Button setLocation;
	Button setCategory;
	Button post;
	Button favs;
	Button savedSearches;
	Button alerts;
	Button bookmarks;
	Button myAccount;
	Button search;
	Button filtering;
	ImageView info;
	TextView filteringText;
	/**
	 * Account menu entries in the form "Label :: drawableId", rebuilt on each toggle and split
	 * again in AccountOptionsAdapter.bindView.
	 */
	ArrayList<String> optionList;
	AccountOptionsAdapter accountOptionsAdapter;
	ListView accountOptionList;
	Button sort;
	protected Dialog touDialog;
	/**
	 * Created lazily and reused for every short confirmation in this activity, with only its text
	 * changed before each show.
	 */
	Toast xToast = null;
	
	@Override
	protected void onDestroy() {
		// Location callbacks are stopped first; removeUpdates can throw SecurityException when
		// permission was revoked, which is ignored.
		if(locMan != null) {
			try { locMan.removeUpdates(this); }
			catch(SecurityException e) {  }
			locMan = null;
		}
		if(Globals.statsCollector != null) Globals.statsCollector.deregisterReceiver(this);
		if(cpCreditsConnector != null) {
			cpCreditsConnector.deregisterReceiver(this);
			cpCreditsConnector = null;
		}
		if(coinsConnector != null) {
			coinsConnector.deregisterReceiver(this);
			coinsConnector = null;
		}
		
		// onCreate registers the same receiver twice, on the local bus for app actions and on the
		// context for device-position actions, so it is removed from both.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		unregisterReceiver(mMessageReceiver);
		
		super.onDestroy();
	}

	/**
	 * Handles intents delivered to the already running instance; only the data "startAlertsView"
	 * does anything, opening the notifier list directly.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		String q = "";
		if(intent.getData() != null) q = intent.getData().toString();
		if(q.equals("startAlertsView")) showNotifiers();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The deep-link flag must be read before initialization, which is where openNotifiers is
		// checked.
		String q = "";
		if(getIntent().getData() != null) q = getIntent().getData().toString();
		if(q.equals("startAlertsView")) openNotifiers = true;
		
		setContentView(R.layout.main_screen_cpro);
		showOrHideAppTitle();
		// Both conversion checks run before initialization so that setFrontPageButtons already
		// shows the converted city and category.
		checkOriginalCProCitySelection();
		checkOriginalCProCategorySelection();
		initialization();
		
		// App-internal actions go through LocalBroadcastManager; mMessageReceiver handles each of
		// them.
		IntentFilter filter = new IntentFilter();
		filter.addAction("cProServiceResponse");
		filter.addAction("WriteDefaults");
		filter.addAction("SyncFavorites");
		filter.addAction("OpenWalletView");
		filter.addAction("OpenMessagingInterface");
		filter.addAction("fetchUnreadConversations");
		filter.addAction("fetchDatingStatus");
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
		IntentFilter deviceFilter = new IntentFilter();
		deviceFilter.addAction("GeoMapDevicePosition");
		deviceFilter.addAction("CheckDevicePosition");
		// On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
		// from other apps do not reach it.
		if (Build.VERSION.SDK_INT >= 33) registerReceiver(mMessageReceiver, deviceFilter, Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(mMessageReceiver, deviceFilter);

		Globals.statsCollector.registerReceiver(this);
		// The start event of type "10" is sent after the stats collector registers its receiver.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "10"));
		createCpCreditsConnector();
	}
	
	/**
	 * The layout is inflated again for the new configuration, so every cached view and listener is
	 * bound anew; the existing adapter is reused, which keeps the account menu state and option
	 * list.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		setContentView(R.layout.main_screen_cpro);
		showOrHideAppTitle();
		activateFrontPageButtons();
		accountOptionList = (ListView) findViewById(R.id.accountOptionList);
		accountOptionList.setAdapter(accountOptionsAdapter);
		prepareSearchQueryField();
		setFrontPageButtons();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Runs once per onCreate, not on configuration changes, so the search-agent broadcast and the
	 * notifier deep link fire only then.
	 */
	private void initialization() {
		Globals.fromPost = false;
		activateFrontPageButtons();
		accountOptionList = (ListView) findViewById(R.id.accountOptionList);
		accountOptionsAdapter = new AccountOptionsAdapter();
		accountOptionList.setAdapter(accountOptionsAdapter);
		prepareSearchQueryField();
		setFrontPageButtons();
		Intent intent = new Intent();
		intent.setAction(getPackageName() + ".ACTIVATE_SEARCH_AGENTS");
		sendBroadcast(intent);
		if(openNotifiers) {
			openNotifiers = false;
			showNotifiers();
		}
		// The WebView is created only while the global user agent is still empty, so later starts
		// reuse the stored string.
		if(Globals.ADMARKETPLACE_USERAGENT.length() == 0) {
			Globals.ADMARKETPLACE_USERAGENT = new WebView(this).getSettings().getUserAgentString();
		}
	}

	/**
	 * Looks up each front-page view and routes its clicks to onClick; it has to run after every
	 * setContentView, because earlier references point at the discarded layout.
	 */
	private void activateFrontPageButtons() {
info = (ImageView) findViewById(R.id.info);
info.setOnClickListener(this);
filtering = (Button) findViewById(R.id.filtering);
filtering.setOnClickListener(this);
filteringText = (TextView) findViewById(R.id.filteringText);
post = (Button) findViewById(R.id.post);
post.setOnClickListener(this);
favs = (Button) findViewById(R.id.favs);
favs.setOnClickListener(this);
savedSearches = (Button) findViewById(R.id.searches);
savedSearches.setOnClickListener(this);
myAccount = (Button) findViewById(R.id.account);
myAccount.setOnClickListener(this);
search = (Button) findViewById(R.id.search);
search.setOnClickListener(this);
alerts = (Button) findViewById(R.id.alerts);
alerts.setOnClickListener(this);
bookmarks = (Button) findViewById(R.id.bookmarks);
bookmarks.setOnClickListener(this);
setLocation = (Button) findViewById(R.id.location);
setLocation.setOnClickListener(this);
setCategory = (Button) findViewById(R.id.category);
setCategory.setOnClickListener(this);
// This button may be absent from the layout, so it is null-checked before a listener is attached.
Button otherAppsButton = (Button) findViewById(R.id.share_app_button);
if(otherAppsButton != null) {
	otherAppsButton.setOnClickListener(this);
}

// Tapping the menu holder itself toggles the account menu, which closes it when it is open.
RelativeLayout myAccountMenu = (RelativeLayout) findViewById(R.id.myAccountMenuHolder);
myAccountMenu.setOnClickListener(new View.OnClickListener() {

	@Override
	public void onClick(View v) {
		myaccountButton();
	}
	
});
	}
	
	/**
	 * Parses Globals.downloadedOtherAppsInfo as "total##url~~url..." and returns total minus the
	 * number of listed URLs, never below 0; it returns -1 when there is no "##" or the total is
	 * not a number. Example: "5##a~~b" gives 5 - 2 = 3, and "5##" splits to just ["5"], so no URLs
	 * are counted and the result is 5.
	 */
	private int getRemainingToDownloadAppsCounter() {
		int counter = -1;
		if(!Globals.downloadedOtherAppsInfo.contains("##")) return counter;
		String[] c = Globals.downloadedOtherAppsInfo.split("##");
		String appUrl;
		if(c.length > 1 && c[1].length() > 0) appUrl = c[1]; else appUrl = "";
		try {
			int totalAppsCount = Integer.parseInt(c[0]);
			int downloadedAppsCount = 0;
			if(appUrl.length() > 0) downloadedAppsCount = appUrl.split("~~").length;
			if(totalAppsCount > downloadedAppsCount) counter = totalAppsCount - downloadedAppsCount;
			else counter = 0;
		}
		catch(Exception e) {  }
		return counter;
	}

	private void prepareSearchQueryField() {
		final EditText textField = (EditText) findViewById(R.id.textField);
		// The last query is kept in Globals, so it survives re-inflation and is restored here.
		textField.setText(Globals.queryString);
		textField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The broken bar (U+00A6) and the backslash are turned into "|" as the user types;
				// onClick applies the same replacement when the search starts.
				Globals.queryString = s.toString().replace("\u00A6", "|").replace("\\", "|");
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		});
		
		textField.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Enter hides the keyboard and then goes through the same path as tapping the
					// search button, including all of its checks.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(findViewById(R.id.textField).getWindowToken(), 0);
					findViewById(R.id.search).performClick();
					return true;
				}
				return false;
			}
		});
		
		// A second watcher keeps the search button label in step with the field: an empty field
		// shows "Browse All", and onClick then searches with an empty query.
		textField.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    @Override
		    public void afterTextChanged(Editable s) {
		        if (s.length() == 0) {
		        	((Button)findViewById(R.id.search)).setText("Browse All");
		        } else {
		        	((Button)findViewById(R.id.search)).setText("Search");
		        }
		    }
		});
	}

	/**
	 * Draws the city label in one of three states (waiting for a fix in grey with the moving bar,
	 * location failed in red, or the search location's name in purple), then the category name and
	 * the filtering summary.
	 */
	public void setFrontPageButtons() {
		TextView cityText = (TextView) findViewById(R.id.cityText);
		if(Globals.searchLocation == null) {
			if(!gpsPositioningFailed) {
				cityText.setText("waiting for your GPS position...");
				cityText.setTextColor(Color.parseColor("#888888"));
				cityText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				activateGpsProgressIndicator();
			}
			else {
				cityText.setText("No GPS information.\nTap to select search location.");
				cityText.setTextColor(Color.parseColor("#880000"));
				cityText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				stopGpsProgressIndicator();
			}
		}
		else {
			String n = Globals.searchLocation.city_name;
			// Names longer than 26 characters are cut to 23 plus "...", so the label never exceeds
			// 26; a 30-character name shows its first 23 characters and the ellipsis.
			if(n.length() > 26) n = n.substring(0, 23) + "...";
			cityText.setText(n);
			cityText.setTextColor(Color.parseColor("#513193"));
			cityText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			stopGpsProgressIndicator();
		}
		
		TextView categoryText = (TextView) findViewById(R.id.categoryText);
		String s = Globals.options.cProSelectedCategory.name;
		categoryText.setText(s);
		
		String filteringLine = SettingsGlobals.filteringDescription(Globals.options.cProSelectedCategory.code, Globals.options.cProSelectedMainCategory.code, true);
		// Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE; in landscape the leading
		// whitespace of the summary is dropped.
		if(getResources().getConfiguration().orientation == 2) filteringLine = filteringLine.replaceAll("^\\s+", "");
		setFilteringButtonText(filteringLine);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(!Globals.finishedReadingSettings) finish();
		// Both run on every resume and throttle themselves with timestamps kept in Globals.
		onResumeSettingsUpdate();
		syncCProFavorites();
	}
	
	/**
	 * Re-posts itself every 100 ms on the UI thread until Globals.finishedReadingSettings is set,
	 * and only then runs the resume checks, all of which read saved settings.
	 */
	private void onResumeSettingsUpdate() {
		if(!Globals.finishedReadingSettings) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					MainScreen_cPro.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onResumeSettingsUpdate();
						}
					});
				}
			}, 100);
		}
		else {
			checkDeviceLocation();
			increaseCounter();
			// Reset here so that requestAttention can set it again when it shows the prompt.
			alertDisplayed = false;
			requestAttention();
			checkExternalSettings();
			checkAppVersion();
		}
	}
	
	/**
	 * Runs the update check at most once per 6 * 3600 * 1000 = 21,600,000 ms (6 hours); the
	 * timestamp is stored before the task starts, so a failed check also waits the full interval.
	 */
	private void checkAppVersion() {
		long timestamp = System.currentTimeMillis();
		if((timestamp - Globals.lastVersionCheckingTimestamp) > 6 * 3600 * 1000) {
			Globals.lastVersionCheckingTimestamp = timestamp;
			new CheckIfUpdateNeededTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * A negative lastRatingType means the user opted out through "don't ask again", one star or
	 * the feedback path, and a value of 1 means already rated; only 0 can prompt. With 0 and
	 * startCount at 4 or more, the counters are reset and saved before satisfaction alert 23 is
	 * shown, so the next resume does not repeat it.
	 */
	private void requestAttention() {
		if(Globals.lastRatingType < 0) return;
		if(Globals.lastRatingType == 0 && Globals.startCount >= 4) {
			Globals.startCount = 0;
			Globals.lastMilliSecond = System.currentTimeMillis();
			Globals.lastRatingTime = System.currentTimeMillis();
			SettingsGlobals.saveRatingParameters(this);
			displayAlert(23, "Enjoying cPro Marketplace?", "We are working hard on making sure you are happy with cPro Marketplace. Do you like the app and find it matching your expectations?", "I like it!", "Not really.");
			alertDisplayed = true;
			return;
		}
	}
	
	/**
	 * Reads the saved rating values first, then counts an open only when more than 15 minutes
	 * passed since the last counted one. Example: after "maybe later" sets startCount to -5, nine
	 * opens spaced more than 15 minutes apart bring it to 4 and the prompt returns.
	 */
	public void increaseCounter() {
		SettingsGlobals.readRatingParameters(this);
		long currentMilliSecond = System.currentTimeMillis();
		if((currentMilliSecond - Globals.lastMilliSecond) > TIME_FOR_CHECK_REOPEN) {
			Globals.startCount += 1;
			Globals.lastMilliSecond = currentMilliSecond;
			SettingsGlobals.saveRatingParameters(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.searches) {
			hideAccountMenuIfVisible();
			SettingsGlobals.validateSettingGlobalsParametersInitialization(this);
			// The notifier branch calls the same counter with true; here it is false, matching
			// notifierInterface false in the launched intent.
			int nSavedSearches = Globals.countSavedSearches(false);
			if(nSavedSearches == 0) displayAlert(1, "", "No previously saved searches...", true, false);
			else {
				Intent savedSearchesIntent = new Intent(this, SavedSearches_cPro.class);
				savedSearchesIntent.putExtra("notifierInterface", false);
				savedSearchesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// The result (9026) can hand off to posting in onActivityResult when
				// Globals.useCurrentCategoriesForPosting is set.
				startActivityForResult(savedSearchesIntent, 9026);
			}
		}
		else if(v.getId() == R.id.alerts) {
			hideAccountMenuIfVisible();
			SettingsGlobals.validateSettingGlobalsParametersInitialization(this);
			if(Globals.countSavedSearches(true) == 0) displayAlert(2, "No notifiers", "You don't have any active Notifiers. Run a search, tap the '3-line' button, and record a Notifier to receive new match notifications.", true, false);
			else {
				showNotifiers();
			}
		}
		else if(v.getId() == R.id.favs) {
			hideAccountMenuIfVisible();
			SettingsGlobals.validateSettingGlobalsParametersInitialization(this);
			if(Globals.cProFavorites.size() == 0) displayAlert(0, "", "Favorites are empty...", true, false);
			else {
				Intent searchResultsIntent = new Intent(MainScreen_cPro.this, Favorites_cPro.class);
				searchResultsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Favorites share request code 9008 with the search results screen, so on return
				// both refresh the front page, may start posting and trigger the image cache
				// cleanup.
				startActivityForResult(searchResultsIntent, 9008);
			}
		}
		else if(v.getId() == R.id.account) {
			myaccountButton();
		}
		else if(v.getId() == R.id.post) {
			hideAccountMenuIfVisible();
			// A user tap resets the retry budget that postingButton enforces.
			autopostingcount = 0;
			postingButton();
		}
		else if(v.getId() == R.id.bookmarks) {
			// Bookmarked queries are stored as one comma-joined string, and an empty string means
			// there are none.
			if(SettingsGlobals.readBookmarkedQueries(this).length() > 0) {
				Intent i = new Intent(MainScreen_cPro.this, Bookmarks.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(i, 9001);
			}
			else {
				displayAlert(3, "", "The list of previous queries is empty.", true, false);
			}
		}
		else if(v.getId() == R.id.location) {
			citySelectorIntent();
		}
		else if(v.getId() == R.id.category) {
			Intent categIntent = new Intent(this, CategorySelector_cpro.class);
			categIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(categIntent, 9007);
		}
		else if(v.getId() == R.id.search) {
			if(!(Globals.persmissionGranted(this, 5) && Globals.persmissionGranted(this, 7))) {  // storage access is needed for caching searches
				displayAlert(1, "", "Access to storage is required to cache search data and images. Please enable it for running cPro searches.", true, false);
			}
			else {
				// The personals main category "ppp" needs the disclaimer first; accepting it in
				// alert 81 sets the flag and clicks search again.
				if(!Globals.personalsDisclaimerAccepted && Globals.options.cProSelectedMainCategory.code.equals("ppp")) {
					personalsDisclaimer();
				}
				else {
					SettingsGlobals.validateSettingGlobalsParametersInitialization(this);
					// The search location comes from GPS naming, the city selector or
					// checkOriginalCProCitySelection; without one the search does not start.
					if(Globals.searchLocation == null) displayAlert(4, "", "Please start by selecting your search location.", true, false);
					else {
						final EditText textField = (EditText) findViewById(R.id.textField);
						if(!textField.getText().toString().equals("")) {
							Globals.queryString = textField.getText().toString().replace("\u00A6", "|").replace("\\", "|");
							// Appends the query to the comma-joined list unless an identical entry
							// exists. Example: with "bike,sofa", the query "sofa" leaves it
							// unchanged, and "desk" gives "bike,sofa,desk".
							String bookmarkedQueries = SettingsGlobals.readBookmarkedQueries(this);
							if(bookmarkedQueries.length() > 0) {
								String[] prev = bookmarkedQueries.split(",");
								boolean add = true;
								for(int j = 0; j < prev.length; j++) {
									if(prev[j].equals(Globals.queryString)) {
										add = false;
										break;
									}
								}
								if(add) bookmarkedQueries += "," + Globals.queryString;
							}
							else bookmarkedQueries = Globals.queryString;
							SettingsGlobals.saveBookmarkedQueries(this, bookmarkedQueries);
	
							// Exact, case-insensitive matches of this text are handled as
							// commands, not searches: they store a preset usage time and fixed
							// device coordinates, save them, clear the field, show "Ok" and
							// return.
							if(Globals.queryString.compareToIgnoreCase("skip hour") == 0) {
								Globals.currentUsageInSec = 108000L;
								SettingsGlobals.saveUsageTime(this, System.currentTimeMillis(), System.currentTimeMillis() + 1000);
								Globals.deviceLatitude = 40.714623;
								Globals.deviceLongitude = -74.006605;
								Globals.inCA = 0;
								Globals.deviceLocationStatus = 1;
								SettingsGlobals.saveDeviceLocationInformation(this);
								textField.setText("");
								removeKeyboards();
								if(xToast == null) xToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
								xToast.setText("Ok");
								xToast.show();
								return;
							}
							else if(Globals.queryString.compareToIgnoreCase("force admarketplace") == 0) {
								Globals.currentUsageInSec = 108000L;
								SettingsGlobals.saveUsageTime(this, System.currentTimeMillis(), System.currentTimeMillis() + 1000);
								Globals.deviceLatitude = 40.714623;
								Globals.deviceLongitude = -74.006605;
								Globals.inCA = 0;
								Globals.deviceLocationStatus = 1;
								SettingsGlobals.saveDeviceLocationInformation(this);
								Globals.adParameters = "0:0:100:100:100:0:100:100-0-0-0-0:0";
								Globals.ampExternalPercentage = 100;
								SettingsGlobals.saveAdParameters(this);
								textField.setText("");
								removeKeyboards();
								if(xToast == null) xToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
								xToast.setText("Ok");
								xToast.show();
								return;
							}
							else if(Globals.queryString.startsWith("promo:")) {
								int f6 = Globals.getF6();
								String promoBait = "promo:" + f6;
								if(Globals.queryString.startsWith(promoBait)) {
									Globals.PAID_VERSION = true;
									SettingsGlobals.saveProUpgradeStatus(this);
									textField.setText("");
									removeKeyboards();
									if(xToast == null) xToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
									xToast.setText("Premium Features activated");
									xToast.show();
									return;
								}
							}
						}
						else Globals.queryString = "";
						
						// The chosen category and query are copied into the fields used for the
						// current search.
						Globals.currentlySelectedCategory.name = Globals.options.cProSelectedCategory.name;
						Globals.currentlySelectedCategory.code = Globals.options.cProSelectedCategory.code;
						Globals.currentQueryString = Globals.queryString;
						
						// Queries of two or more characters are used as they are; shorter ones
						// fall back to the category name with "- by owner" or "- by dealer"
						// removed regardless of case. Example: "cars - by owner" becomes "cars "
						// with the space before the dash kept.
						if(Globals.queryString != null && Globals.queryString.length() >= 2) Globals.CSA_SearchQuery = Globals.queryString;
						else Globals.CSA_SearchQuery = Globals.options.cProSelectedCategory.name.replaceAll("(?i)- by owner", "").replaceAll("(?i)- by dealer", "");
						// The entry-point flags are cleared so the results screen treats this as a
						// search from the front page.
						Globals.fromAlerts = false;
						Globals.fromSavedSearches = false;
						Globals.displayAsFavorites = false;
						Intent searchResultsIntent = new Intent(MainScreen_cPro.this, SearchResults_cPro.class);
						searchResultsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivityForResult(searchResultsIntent, 9008);
					}
				}
			}
		}
		else if(v.getId() == R.id.filtering) {
			Intent filtersIntent = new Intent(MainScreen_cPro.this, Settings_cPro.class);
			filtersIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Opens the settings screen in its primary mode; a RESULT_OK return (9009) redraws the
			// filtering summary.
			filtersIntent.putExtra("primaryView", true);
			startActivityForResult(filtersIntent, 9009);
		}
		else if(v.getId() == R.id.info) {
			Intent infoIntent = new Intent(MainScreen_cPro.this, Info.class);
			infoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(infoIntent, 9015);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		else if(v.getId() == R.id.share_app_button) {
			shareTheApp();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Bookmarks (9001): the chosen query goes into the field and the search button is clicked,
		// so every search check still runs.
		if(requestCode == 9001 && resultCode == RESULT_OK) {
			if(data != null) {
				Bundle extras = data.getExtras();
				if(extras != null) {
					String qStr = extras.getString("queryStr");
					EditText textField = (EditText) findViewById(R.id.textField);
					if(textField != null) {
						textField.setText(qStr);
					}
					Button sButton = (Button) findViewById(R.id.search);
					if(sButton != null) sButton.performClick();
				}
			}
		}
		if(requestCode == 9022 && resultCode == RESULT_OK) {  // Account Login Interface requested
			if(data != null) {
				Bundle extras = data.getExtras();
				if(extras != null) {
					String return_code = extras.getString("return_code");
					// postingButton passes 1701 and 1702 to Globals.isLoggedIn and 1703 to
					// checkEmailValidation, so finishing login or validation resumes posting;
					// autopostingcount is not reset here, which keeps the retry limit in force.
					if(return_code.equals("1701") || return_code.equals("1702") || return_code.equals("1703")) {
						postingButton();
					}
					else if(return_code.equals("1704") || return_code.equals("1706")) {
						// 1704 comes from the Login menu item and the My Postings relogin, 1706
						// from the My Profile relogin; both end with this greeting.
						displayAlert(1, "", "Welcome back to cPro, " + Globals.cProAccount.getFirstName() + ".", true, false);
					}
				}
			}
		}

		if(requestCode == 9002 && resultCode == RESULT_OK) {
			setFrontPageButtons();
		}
		
		// The posting screen (9003) refreshes the front page for any result code and can ask for
		// the city selector by returning openCitySelector "yes".
		if(requestCode == 9003) {
			setFrontPageButtons();
			if(data != null) {
				Bundle extras = data.getExtras();
				if(extras != null) {
					if(extras.getString("openCitySelector") != null && extras.getString("openCitySelector").equals("yes")) {
						citySelectorIntent();
						return;
					}
				}
			}
		}
		
		// openPostClass "yes" reopens posting through the Post button, which also closes the
		// account menu and resets autopostingcount.
		if(requestCode == 9004 && resultCode == RESULT_OK) {
			if(data != null) {
				Bundle extras = data.getExtras();
				if(extras != null) {
					if(extras.getString("openPostClass") != null && extras.getString("openPostClass").equals("yes")) {
						if(post != null) post.performClick();
					}
				}
			}
		}
		
		if(requestCode == 9007 && resultCode == RESULT_OK) {
			setFrontPageButtons();
		}
		
		if(requestCode == 9009 && resultCode == RESULT_OK) {
			setFrontPageButtons();
		}
		
		// Maps the label returned by CProMenuView back to a button by substring ("Filters /
		// Settings" contains "Settings", "About / FAQ" contains "About") and clicks it so that
		// button's own checks run.
		if(requestCode == 9012 && resultCode == RESULT_OK) {
			if(data != null) {
				Bundle extras = data.getExtras();
				if(extras != null) {
					if(extras.getString("selected_option") != null) {
						View buttonToClick = null;
						String selectedOption = extras.getString("selected_option");
						if(selectedOption.contains("Settings")) buttonToClick = findViewById(R.id.filtering);
						else if(selectedOption.contains("Select City")) buttonToClick = findViewById(R.id.location);
						else if(selectedOption.contains("Select Category")) buttonToClick = findViewById(R.id.category);
						else if(selectedOption.contains("Post")) buttonToClick = findViewById(R.id.post);
						else if(selectedOption.contains("About")) buttonToClick = findViewById(R.id.info);
						if(buttonToClick != null) buttonToClick.performClick();
					}
				}
			}
		}
		
		// Search results and favorites (9008) come back here with any result code; when
		// Globals.useCurrentCategoriesForPosting is set, posting starts with a fresh retry budget.
		if(requestCode == 9008) {
			setFrontPageButtons();
			if(Globals.useCurrentCategoriesForPosting) {
				autopostingcount = 0;
				postingButton();
			}
			cleanImageCache();
		}
		
		// Saved searches and notifiers (9026) can also hand off to posting, with any result code.
		if(requestCode == 9026 && Globals.useCurrentCategoriesForPosting) {
			autopostingcount = 0;
			postingButton();
		}
		
		// After the purchase screen (9014) reports RESULT_OK, this activity is started with
		// CLEAR_TOP and SINGLE_TOP, which reuses the running instance when it is on top of the
		// task.
		if(requestCode == 9014 && resultCode == RESULT_OK) {
			Intent intent = new Intent(this, MainScreen_cPro.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		
		// When the info screen (9015) returns RESULT_OK, update alert 7 is shown, and its OK opens
		// the store page.
		if(requestCode == 9015 && resultCode == RESULT_OK) {
			displayAlert(7, "", "A new version of the app is available. Please update the app.", true, false);
		}
		
		// My Postings (9023): redirectToNewPosting "1" starts posting, and needRelogin "1" opens
		// login with code 1704, whose return shows the greeting.
		if(requestCode == 9023 && resultCode == RESULT_OK) {
			if(data != null) {
				Bundle extras = data.getExtras();
				if(extras != null) {
					String return_code = extras.getString("redirectToNewPosting");
					if(return_code != null && return_code.equals("1")) {
						autopostingcount = 0;
						postingButton();
						return;
					}
					return_code = extras.getString("needRelogin");
					if(return_code != null && return_code.equals("1")) {
						Globals.openLoginInterface(this, 1704, "");
						return;
					}
				}
			}
		}
		
		// When My Profile (9024) asks for relogin, the method returns early, so a pending rate or
		// share request stays in Globals.rateOrShare for a later return.
		if(requestCode == 9024 && resultCode == RESULT_OK) {
			if(data != null) {
				Bundle extras = data.getExtras();
				if(extras != null) {
					String return_code = extras.getString("needRelogin");
					if(return_code != null && return_code.equals("1")) {
						Globals.openLoginInterface(this, 1706, "");
						return;
					}
				}
			}
		}
		
		if(requestCode == 9024 || requestCode == 9031) {  // pending rate or share request
			// The request is read and cleared before it is acted on, so it runs at most once: 1
			// rates, 2 shares and any other value is dropped.
			int rateOrShare = Globals.rateOrShare;
			Globals.rateOrShare = -1;
			if(rateOrShare > 0) {
				if(rateOrShare == 1) rateTheApp();
				else if(rateOrShare == 2) shareTheApp();
			}
		}
	}
	
	/**
	 * Closing has to go through myaccountButton because that method toggles; calling it while the
	 * menu is hidden would open it.
	 */
	private void hideAccountMenuIfVisible() {
		if(myaccountmenu_visible) myaccountButton();
	}
	
	/**
	 * Opens the same screen and request code as saved searches, but with notifierInterface true.
	 */
	public void showNotifiers() {
		Intent savedSearchesIntent = new Intent(this, SavedSearches_cPro.class);
		savedSearchesIntent.putExtra("notifierInterface", true);
		savedSearchesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(savedSearchesIntent, 9026);
	}

	/**
	 * A RESULT_OK return (9002) redraws the city label from the new search location.
	 */
	public void citySelectorIntent() {
		Intent citySelectIntent = new Intent(this, CitySelector_cPro.class);
		citySelectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(citySelectIntent, 9002);
	}
	
	private void readSettingsGlobals() {
		SettingsGlobals.readAllSettings(this);
	}
	
	/**
	 * The terms dialog appears until the private file "tou_accepted" exists; only the file's
	 * presence is checked, never its contents.
	 */
	protected void showTOUScreen() {
		boolean touAccepted = false;
		try {
			FileInputStream fis = openFileInput("tou_accepted");
			fis.close();
			touAccepted = true;
		} catch(Exception e) { }
		
		if(!touAccepted) {
			touDialog = new Dialog(this, R.style.TOUScreen);
			touDialog.setContentView(R.layout.tou);
			// The dialog cannot be cancelled, and onPageFinished is where the OK button is made
			// visible, so acceptance follows loading of the page.
			touDialog.setCancelable(false);
	
			WebView page = (WebView) touDialog.findViewById(R.id.touWebView);
			page.getSettings().setBuiltInZoomControls(true);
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
			dialog_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If writing the marker fails, the dialog is still dismissed and appears again
					// on the next call.
					try {
						FileOutputStream fos = openFileOutput("tou_accepted", Context.MODE_PRIVATE);
						fos.write("accepted".getBytes());
						fos.close();
					} catch(Exception e) {  }
					removeTOUScreen();
				}
			});
	
			touDialog.show();
		}
	}
	
	/**
	 * The reference is cleared only when dismiss succeeds; errors during dismissal are ignored.
	 */
	protected void removeTOUScreen() {
		if(touDialog != null) {
			try {
				touDialog.dismiss();
				touDialog = null;
				System.gc();
			} catch(Exception e) {  }
		}
	}

	/**
	 * Shrinks the text as the summary grows: size 16 up to 28 characters, 14 up to 46 and 12
	 * beyond; above 78 characters it is cut to 76 plus "...". Example: a 50-character line is
	 * shown in full at size 12.
	 */
	public void setFilteringButtonText(String filteringLine) {
		if(filteringText == null) filteringText = (TextView) findViewById(R.id.filteringText);
		if(filteringText != null && filteringLine != null) {
			filteringText.setText(filteringLine);
			filteringText.setTextSize(16);
			if(filteringLine.length() > 28) filteringText.setTextSize(14);
			if(filteringLine.length() > 46) filteringText.setTextSize(12);
			if(filteringLine.length() > 78) filteringText.setText(filteringLine.substring(0, 76) + "...");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			Intent intent = new Intent(this, CProMenuView.class);
			// The menu labels are joined with "--::--"; onActivityResult matches the chosen label
			// by substring, so a renamed label needs the same change there.
			intent.putExtra("options", "Filters / Settings--::--Select City--::--Select Category--::--Post--::--About / FAQ");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 9012);
			result = true;
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK && myaccountmenu_visible) {
			// While the account menu is open, Back closes it instead of leaving the screen.
			myaccountButton();
			result = true;
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * The tag "alert:" + id is what onDialogDone parses to choose the follow-up, so ids that need
	 * one must stay distinct; exceptions while showing are swallowed in this variant only.
	 */
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
		try {
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
			adf.show(transaction, "alert:" + alert_id);
		}
		catch(Exception e) {  }
	}
	
	/**
	 * Variant with custom button titles, used for the rating, feedback and disclaimer alerts; it
	 * does not catch exceptions.
	 */
	private void displayAlert(int alert_id, String title, String message, String okButtonTitle, String cancelButtonTitle) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, okButtonTitle, cancelButtonTitle);
		adf.show(transaction, "alert:" + alert_id);
	}
	
	private void displayAlert(int alert_id, String title, int viewId, boolean hasOkButton, boolean hasCancelButton) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, viewId, hasOkButton, hasCancelButton);
		adf.show(transaction, "alert:" + alert_id);
	}
	
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
	    // For confirmed alerts, the number after "alert:" picks the action; a tag that fails to
	    // parse leaves -1 and nothing happens.
	    if (!cancelled && tag.startsWith("alert:")) {
	    	int alert_id = -1;
	    	try { alert_id = Integer.parseInt(tag.split(":")[1]); } catch(Exception e) {  }
	    	if(alert_id >= 0) {
				switch(alert_id) {
					case 81:
						{
						// Acceptance is stored and saved, and the search is clicked again, now
						// passing the disclaimer check.
						Globals.personalsDisclaimerAccepted = true;
						SettingsGlobals.saveSelectedAndRecentCategories(this);
						findViewById(R.id.search).performClick();
						}
						break;
					case 22:  // Rating dialog, OK was pressed
						// The rating dialog reports the tapped embedded button as
						// "embeddedButton:<view id>"; a value that does not parse as a number is
						// ignored.
						if(message.toString().startsWith("embeddedButton:")) {
							int buttonId = -1;
							try { buttonId = Integer.parseInt(message.toString().replace("embeddedButton:", "")); } catch(Exception e) {  }
							if(buttonId != -1) {
								// "Maybe later" sets startCount to -5, so nine more counted opens
								// pass before the next prompt; "don't ask again" and one star opt
								// out with -1, and five stars marks the app rated and opens the
								// store.
								if(buttonId == R.id.maybeLaterBtn) {
									Globals.startCount = -5;
									Globals.lastRatingType = 0;
								}
								else if(buttonId == R.id.dontAskAgainBtn || buttonId == R.id.rate1StarBtn) Globals.lastRatingType = -1;
								else if(buttonId == R.id.rate5StarBtn) Globals.lastRatingType = 1;
								Globals.lastRatingTime = System.currentTimeMillis();
								SettingsGlobals.saveRatingParameters(this);
								if(buttonId == R.id.rate5StarBtn) rateTheApp();
							}
						}
						break;
					case 7:  // Update dialog, OK
						redirectToGooglePlay();
						break;
					case 23: // Overall satisfaction question dialog, OK was pressed
						displayAlert(24, "Thank you!", "We are super happy you enjoy the app. Would you have a few seconds to rate or review the app?", "Rate it", "Not now");
						break;
					case 24: // Rating alert, OK was pressed
						newRatingAction(4);
						break;
					case 25:  // Feedback alert, OK was pressed
						newRatingAction(2);
						break;
					case 6:
						// shareTheApp passes "Text::Email" as the message; text returned here that
						// starts with "Text" sends an SMS (type 0), and text starting with "Email"
						// composes an email (type 1).
						if(message.toString().startsWith("Text")) shareAppType(0);
						else if(message.toString().startsWith("Email")) shareAppType(1);
						break;
				}
	    	}
	    }
	    else if(cancelled && tag.startsWith("alert:")) {
	    	int alert_id = -1;
	    	try { alert_id = Integer.parseInt(tag.split(":")[1]); } catch(Exception e) {  }
	    	if(alert_id >= 0) {
				switch(alert_id) {
					case 81:
						{
						// Declining the disclaimer falls back to the "sss" category for both
						// levels, saves it, redraws the front page and stores "0:0:0:0" as the
						// category selector state.
						Globals.options.cProSelectedMainCategory.name = "All For Sale";
						Globals.options.cProSelectedMainCategory.code = "sss";
						Globals.options.cProSelectedCategory.name = "All For Sale";
						Globals.options.cProSelectedCategory.code = "sss";
						SettingsGlobals.saveSelectedAndRecentCategories(this);
						setFrontPageButtons();
						String categorySelectorState = "0:0:0:0";
						SettingsGlobals.saveCategorySelectorState(this, categorySelectorState);
						}
						break;
					case 23:  // Overall satisfaction question dialog, Cancel (Not really)
						displayAlert(25, "Improvement suggestion?", "We are sorry your experience with cPro is not that positive. Would you like to share your thoughts with us?", "Email support", "Not now");
						break;
					case 24:  // Rating alert, cancel
						newRatingAction(3);
						break;
					case 25:  // Feedback alert, cancel
						newRatingAction(1);
						break;
				}
	    	}
	    }
	}

	/**
	 * Logs event type "19" and then opens the store page.
	 */
	private void rateTheApp() {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "19"));
		redirectToGooglePlay();
	}	

	/**
	 * Tries the market: scheme first; when no app handles it, the store's web page opens instead.
	 */
	private void redirectToGooglePlay() {
		final String appPackageName = getPackageName();
		try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName))); }
		catch (android.content.ActivityNotFoundException anfe) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName))); }
	}	
	
	/**
	 * For unpaid users, opens the upgrade screen at most once per 24 hours and reports whether it
	 * did; the timestamp is saved before launching, and its result (9014) restarts this screen.
	 */
	private boolean showPurchaseProPlus() {
		if(Globals.PAID_VERSION) return false;
		
		long lastUpgradeRequestMilliSec = SettingsGlobals.readUpgradeRequestInfo(this);
		long currentMilliSec = System.currentTimeMillis();
		if((currentMilliSec - lastUpgradeRequestMilliSec) > 24 * 3600 * 1000) {
			SettingsGlobals.saveUpgradeRequestInfo(this, currentMilliSec);
			Intent intent = new Intent(this, PurchaseProPlusView.class);
			intent.putExtra("msg", "The premium version features unlimited Favorites, multiple Notifiers, and unlimited Saved Searches.\n\nConsider upgrading to Premium to unlock many new features!");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 9014);
			return true;
		}
		return false;
	}
	
	/**
	 * Shows the other-apps screen to unpaid users at most once per 23 hours and not within one
	 * minute of the last upgrade prompt. A counter of 0 stops it, while -1 (info missing or
	 * unparsable) does not.
	 */
	private void showDownloadOtherAppsDialog() {
		if(Globals.PAID_VERSION) return;
		int counter = getRemainingToDownloadAppsCounter();
		if(counter == 0) return;

		long lastUpgradeRequestMilliSec = SettingsGlobals.readUpgradeRequestInfo(this);
		long lastDialogMilliSec = SettingsGlobals.readOtherAppsDialogTimestamp(this);
		long currentMilliSec = System.currentTimeMillis();

		if((currentMilliSec - lastDialogMilliSec) > 23 * 3600 * 1000 && (currentMilliSec - lastUpgradeRequestMilliSec) > 1000 * 60) {
			SettingsGlobals.saveOtherAppsDialogTimestamp(this, currentMilliSec);
			Intent intent = new Intent(this, OtherApps.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}
	
	/**
	 * Requests the two location permissions at most once per 15 minutes (900 s), storing the
	 * timestamp first; then it applies the network provider's last known fix at once and
	 * subscribes for updates with no minimum time or distance. A SecurityException from either
	 * call leads to gpsFailed and the red prompt.
	 */
	private void checkDeviceLocation() {
		int currentTimeSecs = (int) (System.currentTimeMillis() / 1000);
		if(Globals.lastLocationPermissionsReqTimestamp < (currentTimeSecs - 60 * 15)) {
			Globals.lastLocationPermissionsReqTimestamp = currentTimeSecs;
			Globals.persmissionGranted(this, 3);
			Globals.persmissionGranted(this, 4);
		}
		if(locMan == null) locMan = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location lastKnownLocation = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(lastKnownLocation != null) gpsLocationAvailable(lastKnownLocation);
			locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}
		catch(SecurityException e) { gpsFailed(); }
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if(location == null) { 
			gpsFailed();
			return;
		}
		gpsLocationAvailable(location);

		// Updates continue until a fix more accurate than 1000 m arrives; coarser fixes are still
		// stored and named.
		if(location.getAccuracy() < 1000) {  // 1000 meters
			if(locMan != null) {
				try { locMan.removeUpdates(this); }
				catch(SecurityException e) {  }
			}
		}
	}
	
	/**
	 * Stores the fix in Globals, saves it and starts naming it in the background; the name is
	 * applied only when no search location is set yet.
	 */
	private void gpsLocationAvailable(Location location) {
		Globals.deviceLatitude = location.getLatitude();
		Globals.deviceLongitude = location.getLongitude();
		Globals.deviceLocationStatus = 1;
		SettingsGlobals.saveDeviceLocationInformation(this);
		new CoordinatesToCityNameTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
	}
	
	/**
	 * A disabled provider counts as a failure and stops updates; checkDeviceLocation subscribes
	 * again on the next resume or CheckDevicePosition broadcast.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		gpsFailed();
		if(locMan != null) {
			try { locMan.removeUpdates(this); }
			catch(SecurityException e) {  }
		}
	}
	
	@Override
	public void onProviderEnabled(String arg0) {
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Only sets the flag and redraws; setFrontPageButtons then shows the red prompt while no
	 * search location exists.
	 */
	private void gpsFailed() {
		gpsPositioningFailed = true;
		setFrontPageButtons();
	}
	
	/**
	 * Alert 6 has no OK button; the two choices come back through onDialogDone as the message
	 * text.
	 */
	public void shareTheApp() {
		displayAlert(6, "Share cPro Marketplace with friends!", "Text::Email", false, true);
	}

	/**
	 * Type 1 composes an email with the full links, and type 0 opens the messaging app with the
	 * short links; other values do nothing. Each path logs its own event type before launching and
	 * shows a toast when no app can handle the intent.
	 */
	public void shareAppType(int type) {
		String appInfo = "Android: " + Globals.appUrl + "\niPhone: " + Globals.appUrl_iOS;
		String appInfo_short = "Android: " + Globals.appUrl_short + "\niPhone: " + Globals.appUrl_iOS_short;
		
		if(type == 1) {
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "cPro Marketplace");
			emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\ncPro Marketplace is one of my favorite apps. Easy selling and buying. Posting in less than a minute. All free. Try it:\n" + appInfo + "\n\n");
			try {
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "16"));
				startActivity(Intent.createChooser(emailIntent, "Send email..."));
			} catch(android.content.ActivityNotFoundException ex) {
				if(xToast == null) xToast = Toast.makeText(MainScreen_cPro.this, "", Toast.LENGTH_SHORT);
			    xToast.setText("Email is not supported on this device");
				xToast.show();
			}
		}
		else if(type == 0) {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);         
			sendIntent.putExtra("sms_body", "cPro Marketplace is one of my favorite apps. Easy selling and buying. Posting in less than a minute. All free. Try it:\n" + appInfo_short + "\n\n"); 
			sendIntent.setType("vnd.android-dir/mms-sms");
			try {
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "15"));
				startActivity(sendIntent);
			} catch(android.content.ActivityNotFoundException ex) {
				if(xToast == null) xToast = Toast.makeText(MainScreen_cPro.this, "", Toast.LENGTH_SHORT);
			    xToast.setText("Texting is not supported on this device");
				xToast.show();
			}
		}
	}
	
	/**
	 * Collapses the top block to zero height on small screens, meaning landscape narrower than 359
	 * dp or portrait shorter than 479 dp; otherwise it wraps its content with a 14 dp top margin.
	 * The margin is rounded to pixels, for example density 2.0 gives (int) (28 + 0.5) = 28 px.
	 */
	public void showOrHideAppTitle() {
		boolean landscape = getResources().getBoolean(R.bool.is_landscape);
		int dp14 = (int) (14 * Globals.density + 0.5f);
		RelativeLayout r = (RelativeLayout) findViewById(R.id.topBlock);
		boolean hide = false;
		if(landscape && Globals.widthDp < 359) hide = true;
		else if(!landscape && Globals.heightDp < 479) hide = true;
		if(r != null) {
			if(hide) {
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
				p.setMargins(0, 0, 0, 0);
				r.setLayoutParams(p);
			}
			else {
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				p.setMargins(0, dp14, 0, 0);
				r.setLayoutParams(p);
			}
		}
	}
	
	/**
	 * Fetches remote settings again when more than 48 hours passed since the last sync, or
	 * whenever the user agent or ad parameters are null or empty, so missing values are retried on
	 * each resume. The sync time is saved before the fetch starts.
	 */
	private void checkExternalSettings() {
		SettingsGlobals.readLastSyncTime(this);
		int currentTimeSecs = (int) (System.currentTimeMillis() / 1000);
		int deltaSec = currentTimeSecs - Globals.lastSyncWithEscargotSecs;
		if(Globals.userAgent == null || Globals.adParameters == null || Globals.userAgent.length() == 0 || Globals.adParameters.length() == 0 || deltaSec > (48 * 3600)) {
			Globals.lastSyncWithEscargotSecs = currentTimeSecs;
			SettingsGlobals.saveLastSyncTime(this);
			new SyncWithDroid1Task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	private void removeKeyboards() {
        View view = this.getCurrentFocus();
        if(view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}
	
	/**
	 * Each connector is created and registered once; onDestroy deregisters and clears both, so a
	 * recreated activity builds new ones.
	 */
	private void createCpCreditsConnector() {
		if(cpCreditsConnector == null) {
			cpCreditsConnector = new CpCreditsConnector();
			cpCreditsConnector.registerReceiver(this);
		}
		if(coinsConnector == null) {
			coinsConnector = new CoinsConnector();
			coinsConnector.registerReceiver(this);
		}
	}
	
	/**
	 * Ignores an empty id, and until settings are loaded it retries every second on the main
	 * looper before passing the id to Globals.updateDeviceId.
	 */
	private void deviceIdAvailable(String device_id) {
		if(device_id.length() == 0) return;
		if(!Globals.finishedReadingSettings) {
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
			    @Override
			    public void run() {
			    	deviceIdAvailable(device_id);
			    }
			}, 1000);
		}
		else {
			Globals.updateDeviceId(device_id, this);
		}
	}
	
	/**
	 * Slides the indicator from 20 dp to the screen width plus 20 dp over 2 s, repeating without
	 * end. Example: density 3 and a 1080 px screen give (int) 60.5 = 60 px to 1080 + 60 = 1140 px.
	 */
	private void activateGpsProgressIndicator() {
	    ((RelativeLayout) findViewById(R.id.gpsProgressBar)).setVisibility(View.VISIBLE);
	    RelativeLayout indicator = (RelativeLayout) findViewById(R.id.gpsProgressBarIndicator);
	    moveAnimation = new TranslateAnimation((int) (20 * Globals.density + 0.5f), Globals.widthPx + (int) (20 * Globals.density + 0.5f), 0, 0);
		moveAnimation.setDuration(2000);
		moveAnimation.setFillAfter(true);
		moveAnimation.setRepeatCount(Animation.INFINITE);
		moveAnimation.setRepeatMode(Animation.INFINITE);
		indicator.startAnimation(moveAnimation);
	}
	
	private void stopGpsProgressIndicator() {
	    ((RelativeLayout) findViewById(R.id.gpsProgressBar)).setVisibility(View.INVISIBLE);
		RelativeLayout indicator = (RelativeLayout) findViewById(R.id.gpsProgressBarIndicator);
		indicator.clearAnimation();
	}
	
	/**
	 * Builds the search location from the last device coordinates and the resolved name, saves it
	 * and clears the failure flag, so the label shows the name.
	 */
	private void nameLocation(String locationName) {
		Globals.searchLocation = new SearchLocation(Globals.deviceLatitude, Globals.deviceLongitude, locationName);
		SettingsGlobals.saveSearchLocation(this);
		gpsPositioningFailed = false;
		setFrontPageButtons();
	}
	
	/**
	 * Converts an older city selection: the first selected city becomes the search location, and
	 * both city lists are cleared and saved, so this happens only once.
	 */
	private void checkOriginalCProCitySelection() {
		if(Globals.selectedCityList.size() > 0) {
			City topCity = Globals.selectedCityList.get(0);
			Globals.searchLocation = new SearchLocation(topCity.latitude, topCity.longitude, topCity.name);
			SettingsGlobals.saveSearchLocation(this);
			Globals.selectedCityList.clear();
			Globals.recentCityList.clear();
			SettingsGlobals.saveSelectedAndRecentCities(this);
		}
	}
	
	/**
	 * Converts an older category selection into the cPro main and sub category when it holds a
	 * real choice, meaning neither "sss" nor "None".
	 */
	private void checkOriginalCProCategorySelection() {
		if(Globals.options.selectedCategory.code.length() > 0 && !Globals.options.selectedCategory.code.equals("sss") && !Globals.options.selectedCategory.name.equals("None")) {
			String cat_code = Globals.options.selectedMainCategory.code;
			String sub_code = Globals.options.selectedCategory.code;
			String cat_name = "";
			String sub_name = "";
			
			// Each key of cpro_categories is "code :: name" and maps to a list of subcategory
			// entries in the same "code :: name" form.
			for(String categoryStr : Globals.cpro_categories.keySet()) {
				String[] c = categoryStr.split(" :: ");
				String catCode = c[0];
				String catName = c[1];
				if(catCode.equals(cat_code)) {
					cat_name = catName;
					for(int i = 0; i < Globals.cpro_categories.get(categoryStr).size(); i++) {
						String[] f = Globals.cpro_categories.get(categoryStr).get(i).split(" :: ");
						String subCatCode = f[0];
						String subCatName = f[1];
						if(subCatCode.equals(sub_code)) sub_name = subCatName;
					}
					// With no exact subcategory match, an entry whose code shares the first two
					// characters is used, and the last such entry wins. Example: stored "ctx" with
					// entries "cta" and "ctd" ends at "ctd".
					if(sub_name.length() == 0) {
						for(int i = 0; i < Globals.cpro_categories.get(categoryStr).size(); i++) {
							String[] f = Globals.cpro_categories.get(categoryStr).get(i).split(" :: ");
							String subCatCode = f[0];
							String subCatName = f[1];
							if(subCatCode.substring(0, 2).equals(sub_code.substring(0, 2))) {
								sub_code = subCatCode;
								sub_name = subCatName;
							}
						}
					}
				}
			}
			
			// The cPro selection is replaced only when both names were found; otherwise it keeps
			// its earlier value.
			if(cat_code.length() > 0 && sub_code.length() > 0 && cat_name.length() > 0 && sub_name.length() > 0) {
				Globals.options.cProSelectedMainCategory.code = cat_code;
				Globals.options.cProSelectedMainCategory.name = cat_name;
				Globals.options.cProSelectedCategory.code = sub_code;
				Globals.options.cProSelectedCategory.name = sub_name;
			}
			
			// The old selection is reset either way, which stops this conversion from running
			// again.
			Globals.options.selectedCategory.code = "sss";
			Globals.options.selectedCategory.name = "None";
			
			SettingsGlobals.saveSelectedAndRecentCategories(this);
		}
	}
	
	/**
	 * Checks login, then email validation, then a device position, and only then opens the posting
	 * screen (9003). Each unmet step starts a flow whose result reaches onActivityResult and calls
	 * this method again; after 4 calls since the last reset it returns without doing anything.
	 */
	private void postingButton() {
		SettingsGlobals.validateSettingGlobalsParametersInitialization(this);
		autopostingcount++;
		if(autopostingcount > 4) return;
		if(Globals.isLoggedIn(this, 1702, 1701, "Sign in to your cPro account to post a new listing.")) {
			if(Globals.cProAccount.email_validated != 1) {
				Globals.checkEmailValidation(this, "Posting", 1703);
			}
			else if((Math.abs(Globals.deviceLatitude) < 0.001) || (Math.abs(Globals.deviceLongitude) < 0.001)) {
				// Coordinates within 0.001 degrees of zero on either axis count as no position, so
				// the alert is shown and the location permissions are requested again.
				displayAlert(1, "No GPS information.", "Your GPS location is required for posting to the proper cPro Marketplace area. Please enable location information for cPro in your device settings.", true, false);
				Globals.persmissionGranted(this, 3);
				Globals.persmissionGranted(this, 4);				
			}
			else {
				Intent i = new Intent(MainScreen_cPro.this, PostAnAd_cPro.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(i, 9003);
			}
		}
	}
	
	/**
	 * Flips the open state and rebuilds the options: Login and Sign up without a session,
	 * otherwise postings, profile, blocking and sign out. The list is left empty when the menu
	 * closes.
	 */
	private void myaccountButton() {
		final RelativeLayout myAccountMenuHolder = (RelativeLayout) findViewById(R.id.myAccountMenuHolder);
		myaccountmenu_visible = !myaccountmenu_visible;
		optionList = new ArrayList<String>();
		if(myaccountmenu_visible) {	
			if(Globals.cProAccount == null || Globals.cProAccount.session_id.length() == 0) {
				optionList.add("Login :: " + R.drawable.ic_forward_gray_24dp);
				optionList.add("Sign up :: " + R.drawable.ic_add_gray_24dp);
			}
			else {
				optionList.add("My Postings :: " + R.drawable.ic_create_gray_24dp);
				optionList.add("My Profile :: " + R.drawable.ic_account_circle_gray_24dp);
				optionList.add("User blocking :: " + R.drawable.ic_block_gray_24dp);
				optionList.add("Sign out :: " + R.drawable.ic_eject_gray_24dp);
			}
		}
		// getCount returns 0 while the menu is closed, so the list empties before the fade-out
		// starts.
		accountOptionsAdapter.notifyDataSetChanged();
		if(myaccountmenu_visible == true) {
			myAccountMenuHolder.setAlpha(0f);
			myAccountMenuHolder.setVisibility(View.VISIBLE);
			myAccountMenuHolder.animate().alpha(1f).setDuration(250).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
				}
			});
			// The list slides up 300 px into place while the holder fades in over 250 ms.
			accountOptionList.setTranslationY(300);
			accountOptionList.animate().translationY(0).setDuration(250);
		}
		else {
			myAccountMenuHolder.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					// The holder is hidden only after the fade ends, and alpha goes back to 1 so
					// it is not left transparent.
					myAccountMenuHolder.setVisibility(View.GONE);
					myAccountMenuHolder.setAlpha(1f);
				}
			});
		}
	}
	
	/**
	 * Closes the menu first, then dispatches on the row label by substring; the labels have to
	 * match those built in myaccountButton.
	 */
	private void accountMenuOptionSelected(String optionText) {
		myaccountButton();
		if(optionText.contains("Sign out")) {
			Globals.logoutFromCProMarketplace(this, false);
			displayAlert(1, "", "You have signed out from your cPro account.", true, false);
		}
		else if(optionText.contains("Login")) {
			Globals.openLoginInterface(this, 1704, "");
		}
		else if(optionText.contains("Sign up")) {
			Globals.openSignupInterface(this, 1705, "");
		}
		else if(optionText.contains("My Postings")) {
			myPostingsButton();
		}
		else if(optionText.contains("My Profile")) {
			myProfileButton();
		}
		else if(optionText.contains("User blocking")) {
			userBlockingButton();
		}
	}
	
	private void myPostingsButton() {
		Intent i = new Intent(MainScreen_cPro.this, MyPostings_cPro.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(i, 9023);
	}	
	
	private void myProfileButton() {
		Intent i = new Intent(MainScreen_cPro.this, MyProfile_cPro.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(i, 9024);
	}
	
	private void userBlockingButton() {
		Intent i = new Intent(MainScreen_cPro.this, BlockedUsers_cPro.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(i, 9028);
	}
	
	/**
	 * Runs only with a signed-in session. Favorites are downloaded at most once per hour;
	 * otherwise pending local actions are uploaded at most once per minute, so a resume that
	 * triggers a download skips the upload that time.
	 */
	private void syncCProFavorites() {
		if(Globals.cProAccount.session_id.length() == 0) return;
		if((System.currentTimeMillis() - Globals.lastReadCProFavoritesMilliSecs) > (1000*60*60)) {  // 1 hour
			Globals.lastReadCProFavoritesMilliSecs = System.currentTimeMillis();
			new ReadFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else if((Globals.actionsCProFavorites.size() > 0) && (System.currentTimeMillis() - Globals.lastWriteCProFavoritesMilliSecs) > (1000*60*1)) {  // 1 minute
			Globals.lastWriteCProFavoritesMilliSecs = System.currentTimeMillis();
			new WriteFavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Called when results or favorites close; starts the background deletion of cached image
	 * folders at most once per 12 hours.
	 */
	private void cleanImageCache() {
		long ms = System.currentTimeMillis();
		if((ms - Globals.lastImageCacheCleanupMilliseconds) > 43200000) {  // 12 hours
			Globals.lastImageCacheCleanupMilliseconds = ms;
			new CacheCleanUpTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Downloads the account's favorites through Globals.fetchCProFavorites off the UI thread;
	 * nothing happens afterwards on the UI thread.
	 */
	private class ReadFavoritesTask extends AsyncTask<Void, Void, Void> {
		 @Override
		 protected void onPreExecute() {}
	
		 @Override
		 protected Void doInBackground(Void... params) {
			 Globals.fetchCProFavorites(MainScreen_cPro.this);
			 return null;
		 }
	
		 @Override
		 protected void onPostExecute(Void result) {}
	}
	
	private class WriteFavoritesTask extends AsyncTask<Void, Void, Void> {
		 @Override
		 protected void onPreExecute() {}
	
		 @Override
		 protected Void doInBackground(Void... params) {
			HashMap<String, String> cachedActions = new HashMap<String, String>();
			
			// Pending actions are moved out under the lock, so actions added during the upload
			// collect in the global map separately.
			synchronized(Globals.actionsCProFavorites) {
				cachedActions.putAll(Globals.actionsCProFavorites);
				Globals.actionsCProFavorites.clear();
			}
			
			String actionLine = Globals.cProFavoritesActionLine(cachedActions.values());
			HashMap<String, String> postDataParams = new HashMap<String, String>();
			final String url = "https://" + Globals.FAV_HTTP + "/a/f.x";
			postDataParams.put("u", Globals.cProAccount.user_id);
			postDataParams.put("k", Globals.cProAccount.key);
			postDataParams.put("a", actionLine);
			String serverHttpPostResponse = cProHttp.makeRequest("POST", url, postDataParams, false);
			// Any reply that does not start with "ok" restores the batch: actions that arrived
			// meanwhile are copied over it, so the newer action wins for the same key, and
			// everything goes back into the global map for the next upload.
			if(!serverHttpPostResponse.startsWith("ok")) {
				synchronized(Globals.actionsCProFavorites) {
					cachedActions.putAll(Globals.actionsCProFavorites);
					Globals.actionsCProFavorites.clear();
					for(String key : cachedActions.keySet()) {
						Globals.actionsCProFavorites.put(key, cachedActions.get(key));
					}
				}
			}
			// The favorites are saved whether the upload succeeded or not.
			SettingsGlobals.saveCProActiveFavorites(MainScreen_cPro.this);
			return null;
		 }
	
		 @Override
		 protected void onPostExecute(Void result) {}
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String localNotificationType = intent.getStringExtra("localNotificationType");
			String notificationParamStr = intent.getStringExtra("notificationParamStr");
			String action = intent.getAction();
			// The device-id notification is checked before the action, so it is handled whichever
			// action carries it.
			if(localNotificationType != null && localNotificationType.equals("device_id") && notificationParamStr.length() > 0) {
				String device_id = notificationParamStr;
				deviceIdAvailable(device_id);
			}
			else if(action.equals("SyncFavorites")) {
				syncCProFavorites();
			}
			else if(action.equals("OpenWalletView")) {
				Intent walletIntent = new Intent(MainScreen_cPro.this, Wallet.class);
				// Only the exact string "1" opens the wallet on its coin packs; the wallet's
				// return (9031) then runs any pending rate or share request.
				if("1".equals(intent.getStringExtra("startWithCoinPacks"))) walletIntent.putExtra("startWithCoinPacks", 1);
				startActivityForResult(walletIntent, 9031);
			}
			else if(action.equals("OpenMessagingInterface")) {
				Intent messagingIntent = new Intent(MainScreen_cPro.this, MessagingInterface.class);
				// All extras of the broadcast are passed on to the messaging screen.
				messagingIntent.putExtras(intent);
				startActivity(messagingIntent);
			}
			else if(action.equals("GeoMapDevicePosition") && notificationParamStr != null) {
				// The parameter is "lat,lon"; the first and last parts go through
				// Globals.parseBoundedDouble with 0 and the latitude or longitude range, and are
				// then handled like any other fix.
				String[] latLon = notificationParamStr.split(",");
				Location location = new Location("");
				location.setLatitude(Globals.parseBoundedDouble(latLon[0], 0, -90, 90));
				location.setLongitude(Globals.parseBoundedDouble(latLon[latLon.length - 1], 0, -180, 180));
				gpsLocationAvailable(location);
			}
			else if(action.equals("CheckDevicePosition")) {
				checkDeviceLocation();
			}
			else if(action.equals("fetchUnreadConversations")) {
				new UnreadConversationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else if(action.equals("fetchDatingStatus")) {
				new DatingStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
	    }
	};
	
	// A conversation is unread while its last message (field 4) is newer than the time this user
	// opened it (field 5 for the first user, field 6 for the other).
	private class UnreadConversationsTask extends AsyncTask<Void, Void, String> {
		 @Override
		 protected String doInBackground(Void... params) {
			 HashMap<String, String> postData = new HashMap<String, String>();
			 postData.put("u", Globals.cProAccount.user_id);
			 postData.put("k", Globals.cProAccount.key);
			 postData.put("a", "rc");
			 // MSG_HTTPS holds colon-separated host names, and one of them is picked at random for
			 // each request.
			 String[] servers = Globals.MSG_HTTPS.split(":");
			 String response = cProHttp.makeRequest("POST", "https://" + servers[(int) (Math.random() * servers.length)] + "/msg/msg.x", postData, false);
			 // The ":done:" marker is removed before the reply is split into rows; rows with fewer
			 // than 17 fields are skipped, and f[1] decides which opened time belongs to the
			 // current user, with 0 as the fallback for unparsable values.
			 for(String row : response.replace(":done:", "").split(CommonUtils.ROW_SEPARATOR)) {
				 String[] f = row.split(CommonUtils.FIELD_SEPARATOR);
				 if(f.length < 17) continue;
				 long opened = Globals.parseBoundedLong(f[1].equals(Globals.cProAccount.user_id) ? f[5] : f[6], 0, 0, Long.MAX_VALUE);
				 if(Globals.parseBoundedLong(f[4], 0, 0, Long.MAX_VALUE) > opened) CommonUtils.unreadConversations.put(f[0], 1);
				 else CommonUtils.unreadConversations.remove(f[0]);
			 }
			 return response;
		 }

		 @Override
		 protected void onPostExecute(String response) {
			 // Listeners are told to refresh after the shared unreadConversations map was changed
			 // in the background.
			 LocalBroadcastManager.getInstance(MainScreen_cPro.this).sendBroadcast(new Intent("unreadConversationsUpdated"));
		 }
	}
	
	/**
	 * Parses only replies beginning with "result:"; profileComplete becomes true only for the
	 * exact item "profile_complete=1", and the dating settings are saved each time that item
	 * appears.
	 */
	private class DatingStatusTask extends AsyncTask<Void, Void, String> {
		 @Override
		 protected String doInBackground(Void... params) {
			 String response = FetchHttpData.fetch2("http://" + CommonUtils.datingHost + "/dt/rd.x?s=" + Globals.cProAccount.session_id + "&u=" + Globals.cProAccount.user_id);
			 if(!response.startsWith("result:")) return response;
			 for(String item : response.replaceFirst("^result:", "").split(CommonUtils.fieldSeparator)) {
				 if(item.startsWith("profile_complete=")) {
					 CommonUtils.profileComplete = item.equals("profile_complete=1");
					 Navigator.saveDatingSettings(MainScreen_cPro.this);
				 }
			 }
			 return response;
		 }
	}
	
	private class SyncWithDroid1Task extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() { }

		@Override
		protected String doInBackground(Void... params) {
			String webData;
			webData = FetchHttpData.fetch("http://" + Globals.serverIp("203.0.113.10") + "/dx/Z.txt");
			return webData;
		}

		@Override
		protected void onPostExecute(String webData) {
			// A reply without ":" is treated as a failed fetch: nothing is stored, but
			// processAdParameters still runs on the values already held.
			if(webData.contains(":")) {
				boolean firstString = true;
				for(String line : webData.split("\n")) {
					if(firstString) {
						firstString = false;
						// The first line is always taken as the ad parameter string, whatever it
						// contains.
						Globals.adParameters = line;
					}
					else if(line.startsWith("UA:")) {
						Globals.userAgent = line.replaceAll("^UA:", "");
					}
					else if(line.startsWith("AL:")) {
						Globals.ampSignature = line.replaceAll("^AL:", "");
					}
					else if(line.startsWith("EB:")) {
						String s = line.replaceAll("^EB:", "");
						// An unparsable EB value keeps the old percentage, whereas an unparsable
						// CA value resets the trigger to 100.
						try { Globals.ampExternalPercentage = Integer.parseInt(s); }
						catch(Exception e) {  }
					}
					else if(line.startsWith("A1:")) {
						Globals.A1 = line.replaceAll("^A1:", "");
					}
					else if(line.startsWith("A2:")) {
						Globals.A2 = line.replaceAll("^A2:", "");
					}
					else if(line.startsWith("DB:")) {
						Globals.dateeBridgeSettings = line.replaceAll("^DB:", "");
					}
					else if(line.startsWith("OA:")) {
						Globals.otherAppsRedirectSettings = line.replaceAll("^OA:", "");
					}
					else if(line.startsWith("CR:")) {
						Globals.cpCreditSettings = line.replaceAll("^CR:", "");
					}
					else if(line.startsWith("CA:")) {
						String s = line.replaceAll("^CA:", "");
						try { Globals.cProMarketTriggerPercent = Integer.parseInt(s); }
						catch(Exception e) { Globals.cProMarketTriggerPercent = 100; }
					}
					else if(line.contains(":***:")) {
						// A line holding the separator exactly once adds a pattern to
						// Globals.PTRN, and a later line with the same key replaces it.
						String[] p = line.split(":\\*\\*\\*:");
						if(p.length == 2) Globals.PTRN.put(p[0], p[1]);
					}
				}
				SettingsGlobals.saveAdParameters(MainScreen_cPro.this);
				SettingsGlobals.savePatterns(MainScreen_cPro.this);
				SettingsGlobals.saveCProMarketTrigger(MainScreen_cPro.this);
			}
			Globals.processAdParameters();
		}
	}
	
	/**
	 * updated starts as true, so the update alert appears only when isAppUpToDate reports false.
	 */
	private class CheckIfUpdateNeededTask extends AsyncTask<Void, Void, Void> {
		private boolean updated = true;
		
		@Override
		protected void onPreExecute() { }

		@Override
		protected Void doInBackground(Void... params) {
			updated = Globals.isAppUpToDate(MainScreen_cPro.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(!updated) displayAlert(7, "", "A new version of the app is available. Please update the app.", true, false);
		}
	}
	
	/**
	 * Builds the account menu rows from optionList; the click handler reads the row's label text
	 * rather than an item object.
	 */
	public class AccountOptionsAdapter extends BaseAdapter {
	
		public AccountOptionsAdapter() {
			super();
		}
	
		@Override
		public int getCount() {
			if(!myaccountmenu_visible) return 0;
			return optionList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so bindView sets icon, text and listener again on every call.
			if(convertView == null){
				convertView = newView(position, parent);
			}
			bindView(position, convertView);
			return convertView;
		}
		
		private View newView(int position, ViewGroup parent) {
			return (getLayoutInflater().inflate(R.layout.account_option_row, parent, false));
		}
	
		private void bindView(int position, View row) {
			ImageView optionIcon = (ImageView) row.findViewById(R.id.optionIcon);
			TextView optionText = (TextView) row.findViewById(R.id.optionText);
			// Positions beyond the current list are shown as blank rows.
			if(position < optionList.size()) {
				String[] c = optionList.get(position).split(" :: ");
				String text = c[0];
				// The second half of the entry is the drawable id, parsed with 0 as the fallback.
				int icon_drawable_id = Globals.parseBoundedInteger(c[1], 0, 0, Integer.MAX_VALUE);
				optionText.setText(text);
				optionIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), icon_drawable_id, null));
			}
			else {
				optionIcon.setImageBitmap(null);
				optionText.setText("");
			}
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TextView optionText = (TextView) view.findViewById(R.id.optionText);
					accountMenuOptionSelected(optionText.getText().toString());
				}
			});
		}
	}
	
	/**
	 * Downloads the image at the URL given as the first parameter through CachedImageDownload in
	 * the background.
	 */
	private class TestImageDownload extends AsyncTask<String, Void, String> {
		 @Override
		 protected void onPreExecute() {}
	
		 @Override
		 protected String doInBackground(String... params) {
			 CachedImageDownload.downloadImage(params[0], MainScreen_cPro.this, -1, -1);
			 return "";
		 }
	
		 @Override
		 protected void onPostExecute(String s) {
		 }
	}
	
	private class CoordinatesToCityNameTask extends AsyncTask<Location, Void, String> {
		 @Override
		 protected void onPreExecute() {}
	
		 @Override
		 protected String doInBackground(Location... locations) {
			Location location = locations[0]; 
			double location_lat = location.getLatitude();
			double location_lon = location.getLongitude();
			String html = FetchHttpData.fetch2(("http://maps.googleapis.com/maps/api/geocode/json?latlng=" + location_lat + "," + location_lon + "&sensor=false").replace(" ", "+"));
			String locationName = "";
			// Scans the formatted_address values in the geocoding reply; the first one with at
			// least three comma-separated parts yields its third- and second-to-last parts, minus
			// a trailing space and five or more digits. Example: "12 Oak St, Springfield, IL
			// 62701, USA" gives "Springfield, IL".
			Pattern pattern = Pattern.compile("\"formatted_address\" : \"([^\"]+?)\"");
			Matcher matcher = pattern.matcher(html);
			while(matcher.find()) {
				if(locationName.length() == 0 && matcher.group(1).contains(", ")) {
					String location_str = matcher.group(1);
					String[] c = location_str.split(", ");
					if(c.length >= 3) {
						int l = c.length;
						location_str = c[l - 3] + ", " + c[l - 2];
						location_str = location_str.replaceAll(" [0-9]{5,}$", "");
						locationName = location_str;
					}
				}
			}
			
			// When geocoding yields nothing, each city entry holds tab-separated latitude,
			// longitude and region, and the nearest one by Globals.distance wins, starting from a
			// bound of 10,000,000,000; unparsable entries are skipped.
			double min_d = 10000000000l;
			if(locationName.length() == 0) {
				// No locationName String could be built from the geocoding response
				// Find the closest city using pre-set addresses
				for(String cityName : Globals.cProUSCanadaCityList.keySet()) {
					String[] f = Globals.cProUSCanadaCityList.get(cityName).split("\t");
					if(f.length >= 3) {
						try {
							double lat = Double.parseDouble(f[0]);
							double lon = Double.parseDouble(f[1]);
							String cityNameStr = cityName;
							if(f[2].length() > 0) cityNameStr = cityNameStr + ", " + f[2];
							double d = Globals.distance(lat, lon, location_lat, location_lon);
							if(d < min_d) {
								min_d = d;
								locationName = cityNameStr;
							}
						}
						catch(Exception e) { }
					}
				}
			}
			
			return locationName;
		 }
	
		 @Override
		 protected void onPostExecute(String locationName) {
			 // A name is applied only when there is no search location or it has no city name, so
			 // a location the user picked is kept; the broadcast goes out in every case.
			 if(Globals.searchLocation == null || Globals.searchLocation.city_name.length() == 0) {
				 nameLocation(locationName);
			 }
			 LocalBroadcastManager.getInstance(MainScreen_cPro.this).sendBroadcast(new Intent("GPSCityNamed"));
		 }
	}	
	
	private class CacheCleanUpTask extends AsyncTask<Void, Void, String> {
		 File topCProImageCacheDirectory;
		 
		 @Override
		 protected void onPreExecute() {
			 // The cache directory is resolved on the UI thread before the background work starts.
			 topCProImageCacheDirectory = CachedImageDownload.getCProImageCacheDirectory(MainScreen_cPro.this);
		 }
	
		 @Override
		 protected String doInBackground(Void... params) {
			 if(topCProImageCacheDirectory != null) {
				 Integer[] cached_days = CachedImageDownload.cachedDays();
				 // Cached images sit in folders named by day of month, 1 to 31; every folder whose
				 // day is not in cachedDays is deleted. Example: with active days 14 and 15, only
				 // those two folders remain.
				 for(int day=1; day<=31; day++) {
					 boolean in_active_cache = false;
					 for(int i=0; i<cached_days.length; i++) {
						 if(cached_days[i] == day) in_active_cache = true;
					 }
					 if(!in_active_cache) {
			             File dir_name = new File(topCProImageCacheDirectory, "" + day);
			             try { FileUtils.deleteDirectory(dir_name); } catch(Exception e) { }
					 }
				 }
			 }
			 return "";
		 }
		 
		 @Override
		 protected void onPostExecute(String s) {
			 
		 }
	}	
	
	/**
	 * Alert 81: PROCEED and CANCEL are both handled in onDialogDone.
	 */
	private void personalsDisclaimer() {
		displayAlert(81, "", "By proceeding you confirm that you are at least 18 years old and understand personals might contain content of an adult nature that some users might find offensive.\n\nThis section is for dating only. Absolutely no prostitution related postings allowed.\n\nPlease flag all offensive postings.", "PROCEED", "CANCEL");
	}

	/**
	 * Codes come from onDialogDone: 4 is rating accepted, 3 rating declined, 2 feedback accepted
	 * and 1 feedback declined. Every code but 3 ends prompting with type 1 or -1, while 3 sets
	 * startCount to -5 so the prompt returns after nine counted opens. The time is saved for every
	 * code, and the store opens only for 4.
	 */
	private void newRatingAction(int actionCode) {
		boolean openRating = false;
		switch(actionCode) {
			case 4: {
				Globals.lastRatingType = 1;
				openRating = true;
				break;
			}
			case 3: {
				Globals.startCount = -5;
				Globals.lastRatingType = 0;
				break;
			}
			case 2: {
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@marketplace-help.example" });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "cPro Marketplace Improvement Suggestion");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n[please specify the details of the problem that you experienced]\n");
				try { startActivity(Intent.createChooser(emailIntent, "Send email...")); }
				catch(android.content.ActivityNotFoundException ex) {
					if(xToast == null) xToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				    xToast.setText("Email is not supported on this device");
				    xToast.show();
				}
				Globals.lastRatingType = -1;
				break;
			}
			case 1: {
				Globals.lastRatingType = -1;
				break;
			}
		}
		Globals.lastRatingTime = System.currentTimeMillis();
		SettingsGlobals.saveRatingParameters(this);
		if(openRating) rateTheApp();
	}

}
