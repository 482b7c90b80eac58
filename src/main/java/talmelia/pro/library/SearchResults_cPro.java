/*
 * Runs a listings search and shows the results as a list, a photo wall or map markers, loading
 * thumbnails in the background. onCreate builds a SearchParameters from Globals for a saved
 * search, a fresh search or the favorites, then initializeSearchResults calls performSearch.
 * performSearch starts a SearchTask, whose fetchResults posts to the cpro URL, parses the records
 * into newListings and switches to scraping backpage HTML when the first page yields fewer than
 * BACKPAGE_ACTIVATION_THRESHOLD records. onPostExecute turns each record into a cProListing in
 * cListings and refreshes the adapter and the map. A DataLoadingDaemon thread polls the visible
 * grid positions and starts ImageDownloadTasks, which put bitmaps into imageCache keyed by listing
 * position. Each reset draws a new random sessionId and mirrors it into Globals.searchSessionId,
 * so tasks that finish under an older id drop their results.
 */
package talmelia.pro.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cpro.cachedimage.CachedImageDownload;

import talmelia.pro.library.account.cProHttp;
import talmelia.pro.library.ads.Ad;
import talmelia.pro.library.ads.cProListing;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SearchParameters;
import talmelia.pro.library.commons.SettingsGlobals;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class SearchResults_cPro extends FragmentActivity implements View.OnClickListener, OnDialogDoneListener,
		OnMapReadyCallback {

	/**
	 * Duration in milliseconds shared by the search box slide, the hidden menu slide and the
	 * settings overlay appearance.
	 */
	private static int ANIMATION_TIME = 250;

	/**
	 * Set together with THUMBNAIL_W and THUMBNAIL_H by setThumbnailDimensions; the width and
	 * height are the target size handed to CachedImageDownload.downloadImage.
	 */
	float THUMBNAIL_ASPECT_RATIO;
	/**
	 * dp320 and dp160 are pixel column widths for the list and photo wall layouts, rounded from dp
	 * with the +0.5 rule in onCreate; at density 2 they are 640 and 320.
	 */
	int THUMBNAIL_W, THUMBNAIL_H, dp320, dp160;

	/**
	 * Number of ImageDownloadTasks in flight. It is incremented on the UI thread before a task
	 * starts and decremented in its onPostExecute, and the daemon starts no new download while it
	 * is at or above MAX_CONCURRENT_IMAGE_DOWNLOADS.
	 */
	int imageDownloadCount = 0;
	TranslateAnimation moveAnimation = null;
	Drawable emptyPhoto = null;

	// UI elements
	TextView resultsCount, title;
	Button home, search, view;
	GridView adsList;
	AdsListAdapter adsAdapter;
	RelativeLayout header, semiTransparentOverlay;
	private SwipeRefreshLayout swipeLayout;

	// flags, settings and counters
	private boolean exiting = false;
	/**
	 * The background poller started in onCreate; onDestroy sets its shouldStop flag so its loop
	 * ends.
	 */
	private DataLoadingDaemon loadingDaemon = null;
	/**
	 * True between onPause and onResume so the daemon idles at the 500 ms poll rate instead of
	 * starting downloads while the activity is hidden.
	 */
	private boolean dataLoadingShouldPause = false;

	/**
	 * Decided in onCreate from Globals.showAds, the paid flag and Globals.ACTIVE_ADMARKETPLACE;
	 * searchButtonPressed reloads the bottom ad only when it is true.
	 */
	private boolean ALLOWED_TO_SHOW_ADS = false;
	/**
	 * Set only by revealAdViewsHolder; while it is true the local upgrade banner stays hidden and
	 * AMP_click reacts to taps.
	 */
	private boolean SHOWING_BOTTOM_ADS = false;

	private enum ShowHide {
		SHOW, HIDE;
	}

	/**
	 * Read once in onCreate; when true AMP_click tries Globals.externalAMPbrowser before the
	 * in-app AMPView.
	 */
	private boolean ampExternalBrowser = false;
	/**
	 * Layout of the results grid. PHOTO_ROW is mapped to PHOTO_WALL in onCreate, and the favorites
	 * screen uses REGULAR.
	 */
	private Globals.ViewType RES_VIEW_TYPE;

	// ads in listings AMP parameters
	private String inlisting_AMP_AdStr = "";
	/**
	 * Guards against starting a second in-listing ad fetch while one is running; cleared in that
	 * task's onPostExecute.
	 */
	private boolean inlisting_AMP_AdLoading = false;

	/**
	 * Per-session cache of Globals.shouldBlockImages: -1 means not yet asked, 1 means the list
	 * layout collapses image cells, 0 means it shows them. resetSession sets it back to -1.
	 */
	private int blockingImages = -1;

	// storage
	int center_id = 1, nextCProStart = 0;
	/**
	 * Text typed into the search field; it reaches Globals.currentQueryString only when a search
	 * is started.
	 */
	private String currentQueryString = "";

	/**
	 * Next-page link scraped from backpage HTML; an empty string means no more backpage results.
	 */
	String nextBackpageUrl = "";
	/**
	 * Raw records of the most recent fetch. They are filled on the background thread by the
	 * parsers and turned into cProListing objects in SearchTask.onPostExecute.
	 */
	ArrayList<String> newListings = new ArrayList<String>();
	/**
	 * All listings of the current session. A listing's index is its grid position, its map marker
	 * key and its image cache key, and mutations lock on this list.
	 */
	ArrayList<cProListing> cListings = new ArrayList<cProListing>();

	// backpage
	private boolean backpageActivated = false;
	/**
	 * When the first cpro page returns fewer records than this, fetchResults switches the session
	 * to backpage scraping.
	 */
	int BACKPAGE_ACTIVATION_THRESHOLD = 50;
	/**
	 * Time of the last "more" request; fetchResults sleeps so consecutive page loads are at least
	 * 10 seconds apart.
	 */
	private long lastShowMoreMilliSec = 0;
	/**
	 * True from SearchTask.onPreExecute until a current-session result is handled; the load-more
	 * cell and the map's load-more button do nothing while it is set.
	 */
	boolean performingSearch = false;

	// map browser
	boolean map_browser_open = false;
	/**
	 * Index of the listing shown in the map item viewer, or -1; ImageDownloadTask checks it to
	 * refresh that viewer's photo.
	 */
	int map_item_selected_i_listing = -1;

	// searchParameter storage
	SearchParameters searchParameters = null;
	/**
	 * Set only when opened from saved searches; restartTheSearch rebuilds the parameters from its
	 * stored string.
	 */
	SavedSearch_cPro saved_search = null;
	/**
	 * Index into Globals.cProSearches from the "saved_search" extra; -1 until parsed, and
	 * out-of-range values end the activity.
	 */
	int i_saved_search = -1;
	/**
	 * Count of saved searches recorded just before NameSearch_cPro opens; on return a larger count
	 * means one was added. Starting at Integer.MAX_VALUE keeps that test false until a naming has
	 * begun.
	 */
	private int nSearchesBeforeNaming = Integer.MAX_VALUE;

	/**
	 * Markers already placed, keyed by listing index as a string, so plotMapItems adds each
	 * listing at most once.
	 */
	HashMap<String, Marker> mapMarker = new HashMap<String, Marker>();
	/**
	 * Center and span in degrees of the current camera bounds; placeItemOnTheMap widens the span
	 * when a new marker falls outside it.
	 */
	double map_center_lat = 0, map_center_lon = 0, map_delta_lat = 0, map_delta_lon = 0;
	/**
	 * Keys of markers drawn with the highlighted pin, used as a set; dehighlightMarkers restores
	 * them.
	 */
	HashMap<String, String> highlightedMarker = new HashMap<String, String>();

	// favorites - deletion
	private ArrayList<Boolean> item_checked = new ArrayList<Boolean>();

	// busy flags
	boolean parsingMore = false;
	/**
	 * Tasks that stopBackgroundTasks cancels on reset; each task removes itself in onPostExecute.
	 */
	private ArrayList<AsyncTask<?, ?, ?>> bgTasks = new ArrayList<AsyncTask<?, ?, ?>>();

	/**
	 * Start of the visible period, passed with the pause time to SettingsGlobals.saveUsageTime.
	 */
	long entranceTime = 0;

	// listview
	private int nColumns_actual = -1;
	/**
	 * Per-position hidden flag written by populateCell; updateRowHiddenStatus reads it to decide
	 * whether an entire row is hidden.
	 */
	private HashMap<Integer, Boolean> cellHiddenStatus = new HashMap<Integer, Boolean>();
	/**
	 * For each position, whether its whole row is hidden; such cells become GONE instead of
	 * INVISIBLE.
	 */
	private HashMap<Integer, Boolean> rowHiddenStatus = new HashMap<Integer, Boolean>();
	/**
	 * Positions waiting for a row check; they stay queued while nColumns_actual is still unknown.
	 */
	private ArrayList<Integer> updateCellHiddenStatusQueue = new ArrayList<Integer>();
	/**
	 * Posting ids already seen in this saved search, used as a set; listings missing from it among
	 * the first 50 are tagged new.
	 */
	private HashMap<String, String> savedSearchSeen = new HashMap<String, String>();

	// image storage
	private int MAX_IMAGES = 100;
	/**
	 * Lets the daemon raise MAX_IMAGES only once; onConfigurationChanged clears it so a new screen
	 * shape can raise it again.
	 */
	private boolean maxImagesWasReadjusted = false;
	/**
	 * Key set kept alongside imageCache; code checks both maps before using a cached bitmap.
	 */
	private HashMap<String, String> cacheImageList = new HashMap<String, String>();
	private static final int MAX_CONCURRENT_IMAGE_DOWNLOADS = 10;
	/**
	 * Insertion-ordered bitmap cache keyed by listing position; removeEldestEntry drops the oldest
	 * entry once size exceeds MAX_IMAGES.
	 */
	LinkedHashMap<String, Bitmap> imageCache = new LinkedHashMap<String, Bitmap>() {
		private static final long serialVersionUID = 7157379001641128767L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> entry) {
			// Runs after every put. The key is split on ":" and the last part read as a position,
			// so a plain key such as "12" gives position 12.
			boolean shouldTrim = (size() > MAX_IMAGES);

			if (shouldTrim) {
				// the listing position is the last part of the key
				String[] parts = entry.getKey().split(":");
				int position = Integer.parseInt(parts[parts.length - 1]);
				if (position < cListings.size()) {
					cProListing cListing = cListings.get(position);
					// Only a finished load is reset, so the daemon will request this image again
					// when its cell becomes visible; a load still running is left as it is.
					if (cListing != null && cListing.finishedLoadingBitmap) {
						cListing.finishedLoadingBitmap = false;
						cListing.loadingBitmap = false;
					}
				}

				// remove the key from existence map
				cacheImageList.remove(entry.getKey());
			}

			return shouldTrim;
		}
	};

	// RECEIVER FOR ALL BROADCASTED MESSAGES
	long timeMilli = 0;
	/**
	 * Handles the local broadcasts from the listing viewers: supplying the in-listing ad and
	 * switching the viewer to another listing.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("LoadAdDisplayAdMarketplace")) {
				String refreshAd = intent.getStringExtra("refreshAd");
				if (refreshAd == null || !refreshAd.equals("1"))
					refreshAd = "0";

				// A fetch starts when the sender asks for a refresh ("1") or nothing is cached
				// yet; otherwise the cached ad is rebroadcast at once.
				if (refreshAd.equals("1") || inlisting_AMP_AdStr.length() == 0) {
					// do not refresh if in use
					if (!inlisting_AMP_AdLoading) {
						LoadAdDisplayAdMarketplaceTask inlisting_AMP_AdTask = new LoadAdDisplayAdMarketplaceTask();
						inlisting_AMP_AdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} else {
					broadcastInlistingAMPAd();
				}
			} else if (action.equals("ChangeCProListing")) {
				// get correct i_listing, whether it is a backpage one, and open
				// it
				String newIListing = intent.getStringExtra("newIListing");
				String inBackpage = intent.getStringExtra("inBackpage");

				// Both extras are required; a message missing either is ignored.
				if (inBackpage == null || newIListing == null)
					return;

				boolean fromBackpageListing = ("1".equals(inBackpage)) ? true : false;
				int i_listing = Globals.parseBoundedInteger(newIListing, 0, 0, Integer.MAX_VALUE);
				// The index must address an existing listing before anything is opened or
				// broadcast.
				if (i_listing < 0 || i_listing >= cListings.size())
					return;

				cProListing cListing = cListings.get(i_listing);
				// Backpage and cpro listings use different viewer activities, so a type change
				// closes the viewer started with request code 9011 and opens the right one through
				// showSelected.
				if (cListing.backpage_listing != fromBackpageListing) {
					// listing type differs, close what was open and start anew
					SearchResults_cPro.this.finishActivity(9011);
					SearchResults_cPro.this.showSelected(i_listing);
				} else {
					// Same viewer type: the listing is published through
					// Globals.tempCProListingReference and the open viewer is told by broadcast to
					// show the new index in place.
					if (fromBackpageListing) {
						Globals.tempCProListingReference = cListing;
						Intent chIntent = new Intent("BackpageListingChanged");
						chIntent.putExtra("iListing", i_listing);
						chIntent.putExtra("nListings", cListings.size());
						LocalBroadcastManager.getInstance(SearchResults_cPro.this).sendBroadcast(chIntent);
					} else {
						Globals.tempCProListingReference = cListing;
						Intent chIntent = new Intent("CProListingChanged");
						chIntent.putExtra("iListing", i_listing);
						chIntent.putExtra("nListings", cListings.size());
						LocalBroadcastManager.getInstance(SearchResults_cPro.this).sendBroadcast(chIntent);
					}
				}
			}
		}
	};

	/**
	 * Builds the screen in one pass. Without a search location the activity finishes at once;
	 * otherwise it chooses search parameters, wires the views and receiver, starts the daemon and
	 * either runs the search or shows the favorites.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Globals.searchLocation == null) {
			finishActivity();
		} else {
			center_id = Globals.center_id_by_coordinates(Globals.searchLocation.latitude,
					Globals.searchLocation.longitude);

			// The +0.5 rounds to the nearest pixel; at density 1.5, 320 dp gives 480 px and 160 dp
			// gives 240 px.
			dp320 = (int) (320 * Globals.density + 0.5f);
			dp160 = (int) (160 * Globals.density + 0.5f);

			RES_VIEW_TYPE = (Globals.displayAsFavorites == false) ? Globals.VIEW_TYPE : Globals.ViewType.REGULAR;
			if (RES_VIEW_TYPE == Globals.ViewType.PHOTO_ROW)
				RES_VIEW_TYPE = Globals.ViewType.PHOTO_WALL;

			setContentView(R.layout.results_cpro);

			// process ad parameters
			Globals.processAdParameters();

			// load some items
			if (Globals.fromSavedSearches) {
				Bundle extras = this.getIntent().getExtras();
				if (extras != null && extras.getString("saved_search") != null)
					i_saved_search = Globals.parseBoundedInteger(extras.getString("saved_search"), -1, -1,
							Integer.MAX_VALUE);

				if (i_saved_search < 0 || i_saved_search >= Globals.cProSearches.size()) {
					finishActivity();

					return;
				}

				saved_search = Globals.cProSearches.get(i_saved_search);
				searchParameters = new SearchParameters(saved_search.searchParametersString);
			} else if (Globals.displayAsFavorites == false) {
				searchParameters = new SearchParameters(center_id, Globals.searchLocation, Globals.currentQueryString,
						Globals.options, Globals.FILTERING);
			} else {
				// Favorites mode uses empty parameters because no query is run.
				searchParameters = new SearchParameters();
			}

			// initialize thumbnail dimensions
			setThumbnailDimensions();

			// how many images should be cached
			if (this.getWindowManager().getDefaultDisplay().getWidth() >= 1000
					|| this.getWindowManager().getDefaultDisplay().getHeight() >= 1000) {
				MAX_IMAGES = 100;
			}

			// debug
			timeMilli = System.currentTimeMillis();

			// if free, local ad -- add listener
			RelativeLayout localHolder = (RelativeLayout) findViewById(R.id.localAdHolder);
			Button localAd = (Button) findViewById(R.id.localAdButton);
			// The upgrade banner is shown only in the free version while no bottom ad occupies
			// that space; onResume repeats the same decision.
			if (localHolder != null && localAd != null) {
				if (Globals.PAID_VERSION || SHOWING_BOTTOM_ADS) {
					localHolder.setVisibility(View.INVISIBLE);
					localAd.setOnClickListener(null);
				} else {
					localHolder.setVisibility(View.VISIBLE);
					localAd.setOnClickListener(this);
				}
			}

			// dithering for title bar
			View topBar = findViewById(R.id.titleBarListView);
			topBar.getBackground().setDither(true);

			// home button
			home = (Button) findViewById(R.id.home);
			home.setOnClickListener(this);

			// AMP logo button
			Button AMPbutton = (Button) findViewById(R.id.AMPbutton);
			AMPbutton.setOnClickListener(this);
			TextView AMPlogo = (TextView) findViewById(R.id.AMPlogo);
			AMPlogo.setText(Globals.ampSignature);

			ampExternalBrowser = Globals.shouldUseAmpExternalBrowser();

			// fill the hidden menu
			ListView hiddenMenu = (ListView) findViewById(R.id.hiddenMenu);
			hiddenMenu.setAdapter(new HiddenMenuAdapter());

			// listener for the semi transparent overlay
			semiTransparentOverlay = (RelativeLayout) findViewById(R.id.semiTransparentOverlay);
			semiTransparentOverlay.setOnClickListener(this);
			semiTransparentOverlay.setVisibility(View.INVISIBLE);

			// view button
			view = (Button) findViewById(R.id.view);
			view.setOnClickListener(this);
			if (Globals.displayAsFavorites)
				view.setVisibility(View.GONE);

			// search box button
			search = (Button) findViewById(R.id.search);
			search.setOnClickListener(this);
			if (Globals.displayAsFavorites || Globals.fromSavedSearches)
				search.setVisibility(View.GONE);

			// title
			title = (TextView) findViewById(R.id.title);

			// forward button
			Button forward = (Button) findViewById(R.id.forward);
			forward.setOnClickListener(this);

			if (Globals.displayAsFavorites == false) {
				title.setVisibility(View.GONE);
				forward.setVisibility(View.GONE);
			}

			emptyPhoto = this.getResources().getDrawable(R.drawable.emptyphoto);

			// setup the listview
			adsAdapter = new AdsListAdapter();

			adsList = (GridView) findViewById(R.id.resultsGrid);
			adsList.setColumnWidth((RES_VIEW_TYPE == Globals.ViewType.PHOTO_WALL) ? dp160 : dp320);
			adsList.setAdapter(adsAdapter);

			// Called after every layout pass, but it acts only when the grid's column count
			// differs from the one last used and the first child has a measured width.
			adsList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					// adjust cell width when needed -- column number/cell width
					// is figured
					// dynamically
					int nColumns = adsList.getNumColumns();
					if (nColumns == nColumns_actual)
						return;

					int iPos = 0;
					int cellW = (adsList.getChildCount() > iPos) ? adsList.getChildAt(iPos).getMeasuredWidth() : 0;

					// A zero width means no cell is laid out yet, so nColumns_actual stays
					// unchanged and the check repeats on the next layout.
					if (cellW > 0) {
						nColumns_actual = nColumns;

						// how image should be stretched -- re-figure aspect
						// because columns are adjusted
						setThumbnailDimensions();
						// Only the photo layouts size thumbnails from the cell width, so only they
						// discard the cache and mark every listing for download again.
						if (RES_VIEW_TYPE != Globals.ViewType.REGULAR) {
							resetImageCache();
							triggerImageRedownload();
						}

						gridViewReset();
					}
				}
			});

			adsList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
			});

			// swipe to refresh
			swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		    swipeLayout.setColorSchemeResources(R.color.cpro_purple, android.R.color.white, R.color.cpro_purple, android.R.color.white);
		    // Pull to refresh reruns the search with the last committed query; on the favorites
		    // screen it just stops the spinner.
		    swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					if (Globals.displayAsFavorites == false){
						currentQueryString = Globals.currentQueryString;
						searchButtonPressed();
					} else {
						swipeLayout.setRefreshing(false);
					}
				}
			});
		    
			// header
			header = (RelativeLayout) findViewById(R.id.header);
			header.setVisibility(View.GONE);
			// Returning true consumes every touch on the header so taps do not reach the grid
			// underneath.
			header.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					return true;
				}
			});

			resultsCount = (TextView) findViewById(R.id.resultCount);

			// trash button
			Button trash = (Button) findViewById(R.id.trash);
			trash.setOnClickListener(this);

			// local broadcast receiver
			IntentFilter filter = new IntentFilter();
			filter.addAction("clAd-event");
			filter.addAction("LoadAdDisplayAdMarketplace");
			filter.addAction("ChangeCProListing");
			// Registered here and unregistered in onDestroy, so broadcasts are handled for the
			// activity's whole life.
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);

			// start loading daemon
			loadingDaemon = new DataLoadingDaemon();
			loadingDaemon.shouldStop = false;
			// The daemon runs on its own thread and reads the grid and cListings while the UI
			// thread changes them.
			new Thread(loadingDaemon).start();

			// text change listener for the search box
			prepareSearchQueryField();

			// search button
			Button searchButton = (Button) findViewById(R.id.searchButton);
			searchButton.setOnClickListener(this);

			// ads
			ALLOWED_TO_SHOW_ADS = false;
			// The bottom ad area starts collapsed; revealAdViewsHolder(true) opens it only after
			// an ad loads.
			revealAdViewsHolder(false);

			if (Globals.displayAsFavorites == false) {
				if (Globals.showAds(this) && Globals.PAID_VERSION == false) {
					ALLOWED_TO_SHOW_ADS = true;

					if (!Globals.ACTIVE_ADMARKETPLACE)
						ALLOWED_TO_SHOW_ADS = false;

					if (ALLOWED_TO_SHOW_ADS) {
						showBottomAds();
					}
				}

				// Runs the first search and then counts it for the long-tap and settings hints.
				initializeSearchResults();

				informOfLongTaps();
				informOfSettingsViewOptions();
			} else {
				// but if we are in results view
				// then we do not need the spinning wheel
				hideLoadingProgressBar();

				// and new searchSessionId, reset all image cache
				newSessionId();
				resetImageCache();

				// load favorites
				if (Globals.favAdList.size() > 1) {
					sortFavorites();
				}

				synchronized (cListings) {
					for (int i = 0; i < Globals.favAdList.size(); i++) {
					}
				}

				// reload content
				adsAdapter.notifyDataSetChanged();

				if (map_browser_open)
					refreshMap();
			}
		}
	}

	/**
	 * Chooses thumbnail target sizes for the current layout. When the grid has children, the first
	 * cell's measured width replaces the screen width. Example at density 2 with a 340 px
	 * photo-wall cell: dp5 is 10, so THUMBNAIL_W is 320, THUMBNAIL_H is 300 and the ratio is about
	 * 1.07; the list layout uses a fixed 236 by 180 px.
	 */
	private void setThumbnailDimensions() {
		int dp5 = (int) (5 * Globals.density + 0.5f);
		int cellW = (adsList == null) ? 0 : adsList.getChildCount();
		int viewW = Globals.widthPx;

		int iPos = 0;
		viewW = (cellW > iPos) ? adsList.getChildAt(iPos).getMeasuredWidth() : viewW;

		if (RES_VIEW_TYPE == Globals.ViewType.PHOTO_ROW) {
			THUMBNAIL_H = (int) (115 * Globals.density);
			THUMBNAIL_W = viewW - 2 * dp5;
		} else if (RES_VIEW_TYPE == Globals.ViewType.PHOTO_WALL) {
			THUMBNAIL_H = (int) (150 * Globals.density);
			THUMBNAIL_W = viewW - 2 * dp5;
		} else {
			THUMBNAIL_W = (int) (118 * Globals.density);
			THUMBNAIL_H = (int) (90 * Globals.density);
		}

		THUMBNAIL_ASPECT_RATIO = (float) THUMBNAIL_W / THUMBNAIL_H;
	}

	/**
	 * A rotation changes the column count, so the measured column count and the row-hidden
	 * bookkeeping, which depend on it, are cleared and rebuilt on the next layout and bind pass.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		maxImagesWasReadjusted = false;
		nColumns_actual = -1;
		cellHiddenStatus.clear();
		rowHiddenStatus.clear();
		updateCellHiddenStatusQueue.clear();

		RelativeLayout searchBoxHolder = (RelativeLayout) findViewById(R.id.searchBoxHolder);
		// An open search box has to resize its settings overlay to the new screen height.
		if (searchBoxHolder.getVisibility() == View.VISIBLE)
			heightAdjustment(false);
	}

	/**
	 * A new intent drops the current listings and session and starts over with the current
	 * Globals.
	 */
	protected void onNewIntent(Intent intent) {
		// kill the current search and start the new search while we're at it
		resetSession(1);
		initializeSearchResults();
	}

	/**
	 * Order matters: the new session id makes running tasks stale before the image cache is
	 * emptied, so they cannot write into the fresh cache.
	 */
	public void initializeSearchResults() {
		// first, reset session
		newSessionId();
		// then, clean images
		resetImageCache();

		// logo title
		String cName = getCityName();
		TextView cityTitle = (TextView) header.findViewById(R.id.cityTitle);
		cityTitle.setText(cName);

		// fetch saved_search seen items
		if (Globals.fromSavedSearches) {
			savedSearchSeen.clear();
			// The seen ids are stored as one string joined by "::"; an empty stored string yields
			// a single empty key.
			String idString_comb = SettingsGlobals.readSearchResultsIds(this, SettingsGlobals.ListType.ss_seen,
					i_saved_search, 0);
			String[] idStrings = idString_comb.split("::");
			for (String idString : idStrings)
				savedSearchSeen.put(idString, "1");
		}

		// initiate search
		performSearch();
	}

	protected void onResume() {
		super.onResume();

		// save usage
		entranceTime = System.currentTimeMillis();
		// Resumes the daemon, which pauses in onPause.
		dataLoadingShouldPause = false;

		// Listings or favorites may have changed in another activity, so visible cells are
		// rebound.
		if (adsList != null && adsAdapter != null)
			// redisplay if required
			adsAdapter.notifyDataSetChanged();

		if (map_browser_open)
			refreshMap();

		// free version show ad
		RelativeLayout localHolder = (RelativeLayout) findViewById(R.id.localAdHolder);
		Button localAd = (Button) findViewById(R.id.localAdButton);
		if (localHolder != null && localAd != null) {
			if (Globals.PAID_VERSION || SHOWING_BOTTOM_ADS) {
				localHolder.setVisibility(View.INVISIBLE);
				localAd.setOnClickListener(null);
			} else {
				localHolder.setVisibility(View.VISIBLE);
				localAd.setOnClickListener(this);
			}
		}

		// ask for the favorites to be synced
		Intent intent = new Intent("SyncFavorites");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void onDestroy() {
		// Stops the daemon loop before the session reset so no new downloads are queued during
		// teardown.
		if (loadingDaemon != null)
			loadingDaemon.shouldStop = true;

		resetSession(0);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	protected void onPause() {
		// Usage time is saved on every pause, pairing the time from onResume with the current
		// time.
		dataLoadingShouldPause = true;
		SettingsGlobals.saveUsageTime(this, entranceTime, System.currentTimeMillis());
		super.onPause();
	}

	/**
	 * Rebinds one listing's cell if it is on screen and belongs to the current session. getChildAt
	 * takes an index relative to the first visible position: with pStart 20, listing 23 is child
	 * 3.
	 */
	private void resetListingAfterParsing(int i_session, int i_city, int i_ad) {
		if (i_session != Globals.searchSessionId)
			return;
		if (i_ad < 0)
			return;

		int pStart = adsList.getFirstVisiblePosition();
		int pEnd = adsList.getLastVisiblePosition();

		// only if it is visible do we need to refresh an item in gridView
		if (i_ad >= pStart && i_ad <= pEnd) {
			adsAdapter.resetCell(i_ad, adsList.getChildAt(i_ad - pStart));
		}
	}

	/**
	 * Cancels tasks, draws a new session id and clears caches. The download counter is pushed past
	 * the limit of 10 during cancellation and then set to 0, because cancelled AsyncTasks do not
	 * reach onPostExecute to decrement it.
	 */
	public void resetSession(int cleanLevel) {
		imageDownloadCount = 11;
		stopBackgroundTasks();
		newSessionId();
		imageDownloadCount = 0;
		blockingImages = -1;

		// Level 1 also drops the listings, for a new search; level 0, used when leaving, keeps
		// them.
		if (cleanLevel == 1) {
			synchronized (cListings) {
				// clear the listings
				cListings.clear();
			}
		}

		// refresh the listview and map browser
		if (adsList != null && adsAdapter != null)
			adsAdapter.notifyDataSetChanged();
		if (map_browser_open)
			refreshMap();

		resetImageCache();
		backpageActivated = false;
		parsingMore = false;
	}

	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("shouldberestored", true);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Session id captured by tasks and adapters; it is compared with Globals.searchSessionId to
	 * tell whether work is still current.
	 */
	public int sessionId;

	/**
	 * Draws a random id below one billion and publishes it globally, so every piece of work
	 * started under the old id becomes stale.
	 */
	public void newSessionId() {
		sessionId = (int) (Math.random() * 1000000000);
		Globals.searchSessionId = sessionId;
	}

	/**
	 * Cancels each tracked task with interruption and removes it from the list until the list is
	 * empty.
	 */
	public void stopBackgroundTasks() {
		while (bgTasks.size() > 0) {
			AsyncTask<?, ?, ?> bgTask = bgTasks.get(0);
			if (bgTask != null) {
				bgTask.cancel(true);
				bgTasks.remove(bgTask);
			}
		}
	}

	// utilities
	private void gridViewReset() {
		adsAdapter.notifyDataSetChanged();
		adsList.invalidateViews();

		if (map_browser_open)
			refreshMap();
	}

	/**
	 * Clearing both flags makes the daemon treat every listing as never loaded and request its
	 * image again.
	 */
	private void triggerImageRedownload() {
		synchronized (cListings) {
			int n_listings = cListings.size();
			for (int i = 0; i < n_listings; i++) {
				cProListing cListing = cListings.get(i);
				cListing.loadingBitmap = false;
				cListing.finishedLoadingBitmap = false;
			}
		}
	}

	/**
	 * Clears the bitmap map and its key set under the imageCache lock so the download path never
	 * sees one without the other.
	 */
	public void resetImageCache() {
		synchronized (imageCache) {
			cacheImageList.clear();
			imageCache.clear();
			System.gc();
		}
	}

	// main functionality
	public void performSearch() {
		if (map_browser_open) {
			clearMapParameters();
			if (mMap != null)
				mMap.clear();
		}

		// initiate the UI -- the normal listview/grid
		adsList.setVisibility(View.VISIBLE);
		header.setVisibility(View.VISIBLE);

		// but not the counts field
		resultsCount.setVisibility(View.GONE);
		initiateLoadingProgressBar();

		SearchTask searchTask = new SearchTask();
		bgTasks.add(searchTask);
		searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Fetches one page of results. The session id is captured when the task is created, so a reset
	 * while it runs makes onPostExecute ignore its output.
	 */
	private class SearchTask extends AsyncTask<Void, Void, String> {
		int taskSessionId = sessionId;

		public void onPreExecute() {
			performingSearch = true;
		}

		public String doInBackground(Void... params) {
			// Saved searches already carry formed search data in their stored string, so only
			// fresh searches form it here.
			if (Globals.fromSavedSearches == false)
				searchParameters.formSearchData();

			String results = fetchResults();
			return results;
		}

		public void onPostExecute(String results) {
			bgTasks.remove(this);

			// The task is removed from bgTasks even when stale; only current-session results are
			// added.
			if (taskSessionId == Globals.searchSessionId) {
				synchronized (cListings) {
					// New records are appended, so a "more" page extends the list behind the
					// existing positions.
					for (String ad : newListings) {
						cProListing cListing = new cProListing(ad);
						cListings.add(cListing);
					}
				}

				// Only the first page of a search sends the search event; "more" pages do not.
				if (!parsingMore) {
					Intent broadIntent = new Intent("recordEvent").putExtra("eventType", "0"); // searchevent
					LocalBroadcastManager.getInstance(SearchResults_cPro.this).sendBroadcast(broadIntent);
				}

				parsingMore = false;
				refreshDataView();

				// mark i_saved_search listings as seen
				if (Globals.fromSavedSearches)
					markCurrentListinsAsSeen(i_saved_search);

				performingSearch = false;
			}
		}
	}

	/**
	 * Refreshes list and map and shows the count, with "+" when another page can be fetched: 120
	 * listings with a pending cpro offset show "120+".
	 */
	public void refreshDataView() {
		if (sessionId == Globals.searchSessionId) {
			adsAdapter.notifyDataSetChanged();
			if (map_browser_open) {
				refreshMap();
			}

			hideLoadingProgressBar();

			boolean have_more = areMoreResultsAvailable();
			String nListingsStr = "" + cListings.size() + ((have_more) ? "+" : "");
			resultsCount.setVisibility(View.VISIBLE);
			resultsCount.setText(nListingsStr);
	        swipeLayout.setRefreshing(false);
		}

	}

	/**
	 * Loads one listing's thumbnail off the UI thread and, on completion, places it into that
	 * listing's visible cell or the map item viewer.
	 */
	private class ImageDownloadTask extends AsyncTask<Integer, Void, Void> {
		int i_listing = -1;

		public Void doInBackground(Integer... params) {
			i_listing = params[0];

			// The session and range checks skip work queued before a reset that shortened or
			// replaced the list.
			if (!isCancelled() && sessionId == Globals.searchSessionId && i_listing < cListings.size()) {
				loadPhoto(i_listing);
			}
			return null;
		}

		public void onPostExecute(Void result) {
			bgTasks.remove(this);
			// Clamped at 0 because resetSession sets the counter to 0 while tasks can still
			// finish.
			imageDownloadCount--;
			if (imageDownloadCount < 0)
				imageDownloadCount = 0;

			if (sessionId == Globals.searchSessionId) {
				int pStart = adsList.getFirstVisiblePosition();
				int pEnd = adsList.getLastVisiblePosition();

				// only if it is visible do we need to refresh an item in
				// gridView
				if (i_listing >= pStart && i_listing <= pEnd) {
					// The image key is the listing position as a string, the same key loadPhoto
					// stored it under.
					String imgKey = "" + i_listing;
					ImageView imgView = adsAdapter.getImageView(adsList.getChildAt(i_listing - pStart));
					insertPhoto(imgKey, imgView, true);
				}

				// if map is being browsed, and map item view streamed photo
				// finished loading
				if (map_item_selected_i_listing == i_listing)
					insertMapItemPhoto();
			}
		}
	}

	/**
	 * Background poller that decides which thumbnails to fetch. It sleeps 500 ms when idle, 200 ms
	 * when the grid has items and 100 ms after queuing requests, and hands the actual starts to
	 * the UI thread.
	 */
	public class DataLoadingDaemon implements Runnable {
		public volatile boolean shouldStop = false;

		@Override
		public void run() {
			while (shouldStop == false) {
				int deltaT = 500;

				if (dataLoadingShouldPause == false && sessionId == Globals.searchSessionId && adsList != null
						&& adsList.getCount() > 0 && cListings != null) {

					// make sure data loading daemon gets called more often,
					// than when there is nothing to do
					deltaT = 200;

					// c. 1. get the list of requests we need to fill
					// c. 2. start tasks that would fill them, if they have not
					// been started yet. for images, limit the number of
					// concurrent loadings
					// to MAX_CONCURRENT_IMAGE_DOWNLOADS
					int firstVisible = adsList.getFirstVisiblePosition();
					int lastVisible = adsList.getLastVisiblePosition();
					int totalListings = adsList.getCount();

					// safety
					boolean safeToProceed = true;
					if (firstVisible < 0)
						firstVisible = 0;
					// Grid positions read from a background thread can be inconsistent during
					// layout changes; such a pass is skipped and retried on the next poll.
					if (totalListings < 0 || lastVisible < 0 || firstVisible > lastVisible
							|| lastVisible >= totalListings)
						safeToProceed = false;

					if (safeToProceed) {
						// c.1.1 - first, compute required actions
						int i, i_tier;

						// 1. visible items
						ArrayList<Integer> tier1 = new ArrayList<Integer>();
						for (i = firstVisible; i <= lastVisible; i++) {
							if (i < cListings.size())
								tier1.add(new Integer(i));
						}

						// 2. lookahead/lookback items
						ArrayList<Integer> tier2 = new ArrayList<Integer>();
						// The lookahead includes lastVisible itself and up to 10 positions after
						// it, and the lookback up to 3 before firstVisible: with 20 to 25 visible,
						// tier 2 is 25 to 35 and 19, 18, 17.
						for (i = lastVisible; i <= lastVisible + 10 && i < totalListings; i++) {
							if (i < cListings.size())
								tier2.add(new Integer(i));
						}
						for (i = firstVisible - 1; i >= 0 && i >= firstVisible - 3; i--) {
							if (i < cListings.size())
								tier2.add(new Integer(i));
						}

						// c.2.1 - then, act on them
						HashMap<Integer, String> requests = new HashMap<Integer, String>();
						// Tier 2 is considered only when tier 1 produced no request, so visible
						// cells are served first.
						for (i_tier = 1; i_tier <= 2; i_tier++) {
							ArrayList<Integer> tier = (i_tier == 1) ? tier1 : tier2;
							if (requests.size() == 0 && tier.size() > 0) {
								synchronized (cListings) {
									for (int i_listing : tier) {
										if (i_listing >= cListings.size() || cListings.get(i_listing) == null)
											continue;

										cProListing cListing = cListings.get(i_listing);
										if (cListing.loadingBitmap == false && cListing.finishedLoadingBitmap == false) {
											requests.put(i_listing, "image");
										}
									}
								}
							}
						}

						// c.3 - put items into action
						if (requests.size() > 0) {
							Set<Integer> keys = requests.keySet();

							// Raised once so the cache holds at least 1.5 screens of thumbnails:
							// with 80 visible cells and MAX_IMAGES 100, the bound becomes 120.
							if (maxImagesWasReadjusted == false) {
								maxImagesWasReadjusted = true;
								MAX_IMAGES = Math.max(MAX_IMAGES, ((int) (1.5 * (lastVisible - firstVisible + 1))));
							}

							for (int i_listing : keys) {
								// check that it is an image request
								if (requests.get(i_listing).compareTo("image") != 0)
									continue;

								// check that there are not too many image
								// download sessions open
								runOnUiThread(new Runnable() {
									public void run() {
										if (imageDownloadCount < MAX_CONCURRENT_IMAGE_DOWNLOADS
												&& i_listing < cListings.size()
												&& cListings.get(i_listing).loadingBitmap == false
												&& cListings.get(i_listing).finishedLoadingBitmap == false) {
											imageDownloadCount++;
											cListings.get(i_listing).loadingBitmap = true;

											ImageDownloadTask imageDownloadTask = new ImageDownloadTask();
											bgTasks.add(imageDownloadTask);
											imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i_listing);
										}
									}
								});
							}

							// make sure UI updating happens much more often
							deltaT = 100;
						}
					}
				}

				// take a nap
				try {
					Thread.sleep(deltaT);
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Decides whether another page can be fetched: backpage mode needs a next URL, cpro mode a
	 * nonzero next offset, and the favorites screen never has more.
	 */
	private boolean areMoreResultsAvailable() {
		boolean have_more = false;

		if (Globals.displayAsFavorites == false) {
			if (backpageActivated && "".equals(nextBackpageUrl) == false) {
				have_more = true;
			} else if (backpageActivated == false && nextCProStart > 0) {
				have_more = true;
			}
		}

		return have_more;
	}

	/**
	 * Records one cell's change and, once the column count is known, checks each queued cell's
	 * row. A row counts as hidden only when every cell in it has a recorded hidden flag set to
	 * true. With 2 columns, cell 5 checks row 2, cells 4 and 5.
	 */
	private void updateRowHiddenStatus(int i_listing) {
		// queue the changed cell; refresh the grid if a whole row changed its
		// hidden status
		updateCellHiddenStatusQueue.add((Integer) i_listing);

		if (nColumns_actual >= 1) {
			boolean rowHiddenStatuesChange = false;
			while (updateCellHiddenStatusQueue.isEmpty() == false) {
				int iCell = updateCellHiddenStatusQueue.remove(0).intValue();
				int iRow = iCell / nColumns_actual;

				int previousStatus = -1;
				if (rowHiddenStatus.containsKey(iCell)) {
					// The previous row state is read at this cell's own position: 0 means it was
					// hidden, 1 visible, -1 unknown.
					previousStatus = (rowHiddenStatus.get(iCell)) ? 0 : 1;
				}

				int a = iRow * nColumns_actual, b = a + nColumns_actual - 1;
				// The last row may be partial, so its end is clamped to the last listing.
				b = (b < cListings.size()) ? b : cListings.size() - 1;

				// first, scan if all objects in the row are the same status
				boolean status = false;
				if (a <= b)
					status = true;
				for (int j = a; j <= b; j++) {
					if (cellHiddenStatus.containsKey(j) == false)
						status = false;
					else if (status && cellHiddenStatus.get(j) == false)
						status = false;
				}

				// set status
				if (a <= b) {
					for (int j = a; j <= b; j++) {
						rowHiddenStatus.put(j, Boolean.valueOf(status));
					}
				}

				// A row becoming hidden, or ceasing to be, forces a full grid reset so its cells
				// switch between GONE and INVISIBLE together.
				if (previousStatus == -1 || previousStatus == 1) {
					if (status == true)
						rowHiddenStatuesChange = true;
				} else if (previousStatus == 0) {
					if (status == false)
						rowHiddenStatuesChange = true;
				}
			}

			if (rowHiddenStatuesChange)
				gridViewReset();
		}
	}

	// UI interactivity
	public void onClick(View v) {
		if (v.getId() == R.id.semiTransparentOverlay) {
			menuSlideOut(false);
		} else if (v.getId() == R.id.searchBoxHolder) {
			RelativeLayout searchBoxHolder = (RelativeLayout) findViewById(R.id.searchBoxHolder);
			if (searchBoxHolder.getVisibility() == View.VISIBLE) {
				searchButtonPressed();
			}
		} else if (v.getId() == R.id.searchButton) {
			searchButtonPressed();
		} else if (v.getId() == R.id.view) {
			RelativeLayout searchBoxHolder = (RelativeLayout) findViewById(R.id.searchBoxHolder);
			if (searchBoxHolder.getVisibility() == View.VISIBLE)
				animateSearchBoxMove(ShowHide.HIDE);

			menuSlideOut(true);
		} else if (v.getId() == R.id.home) {
			finishActivity();
		} else if (v.getId() == R.id.forward) {
			emailFavorites();
		} else if (v.getId() == R.id.trash) {
			// Confirmation alert 7; a confirmed dialog reaches removePostings through
			// onDialogDone.
			displayAlert(7, "", "Would you like to remove selected postings from your Favorites?", true, true);
		} else if (v.getId() == R.id.search) {
			RelativeLayout searchBoxHolder = (RelativeLayout) findViewById(R.id.searchBoxHolder);
			if (searchBoxHolder.getVisibility() == View.INVISIBLE) {
				animateSearchBoxMove(ShowHide.SHOW);
			} else {
				searchButtonPressed();
			}
		} else if (v.getId() == R.id.localAdButton) {
			Intent purchaseIntent = new Intent(this, PurchaseProPlusView.class);
			purchaseIntent.putExtra("msg",
					"The premium version features unlimited Favorites, multiple Notifiers, and unlimited Saved Searches.\n\nConsider upgrading to Premium to unlock many new features!");
			purchaseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 9014 marks the purchase screen; a successful purchase returns to the
			// main screen in onActivityResult.
			startActivityForResult(purchaseIntent, 9014);
		} else if (v.getId() == R.id.AMPbutton) {
			AMP_click();
		}
	}

	/**
	 * Shows or hides the search panel. Showing fills the field and attaches the settings fragment;
	 * hiding dismisses the keyboard, resets the field and slides the overlay off to the left
	 * before removing the fragment.
	 */
	private void animateSearchBoxMove(ShowHide moveType) {
		RelativeLayout searchBoxHolder = (RelativeLayout) findViewById(R.id.searchBoxHolder);
		RelativeLayout searchBoxOverlay = (RelativeLayout) findViewById(R.id.searchBoxOverlay);

		if (moveType == ShowHide.SHOW) {
			EditText searchField = (EditText) findViewById(R.id.searchField);
			searchField.setText(Globals.currentQueryString);
			currentQueryString = Globals.currentQueryString;

			searchBoxHolder.setVisibility(View.VISIBLE);
			searchBoxOverlay.setVisibility(View.INVISIBLE);

			// add the settings panel
			runOnUiThread(new Runnable() {
				public void run() {
					SettingsFragment_cPro settingsFragment = new SettingsFragment_cPro();
					// The tag "settingsFragment" is how saveSettingsValues and the hide path find
					// this fragment again.
					getFragmentManager().beginTransaction().add(R.id.scrollView, settingsFragment, "settingsFragment")
							.commit();
					getFragmentManager().executePendingTransactions();
				}
			});

			searchBoxHolder.setOnClickListener(this);
		} else {
			// hide the keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findViewById(R.id.searchField).getWindowToken(), 0);

			// reset the field to the current query
			EditText searchField = (EditText) findViewById(R.id.searchField);
			searchField.setText(Globals.currentQueryString);
			searchBoxState((Globals.currentQueryString.length() == 0) ? 0 : 1);

			// animate the disappearance of the layout
			TranslateAnimation moveAnimation;
			// Slides the overlay left by the full screen width; the fragment is removed and the
			// holder hidden only after the animation ends.
			moveAnimation = new TranslateAnimation(0, -Globals.widthPx, 0, 0);
			moveAnimation.setDuration(ANIMATION_TIME);
			moveAnimation.setFillAfter(true);
			moveAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation arg0) {
				}

				public void onAnimationRepeat(Animation arg0) {
				}

				public void onAnimationEnd(Animation arg0) {
					final SettingsFragment_cPro settingsFragment = (SettingsFragment_cPro) getFragmentManager()
							.findFragmentByTag("settingsFragment");
					if (settingsFragment != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								getFragmentManager().beginTransaction().remove(settingsFragment).commit();
								getFragmentManager().executePendingTransactions();
							}
						});
					}

					RelativeLayout searchBoxOverlay = (RelativeLayout) findViewById(R.id.searchBoxOverlay);
					searchBoxOverlay.clearAnimation();

					RelativeLayout searchBoxHolder = (RelativeLayout) findViewById(R.id.searchBoxHolder);
					searchBoxHolder.setVisibility(View.INVISIBLE);
				}
			});

			// start the animation
			searchBoxOverlay.startAnimation(moveAnimation);
		}
	}

	/**
	 * Opens the filter screen with request code 9009; a RESULT_OK return restarts the search.
	 */
	public void revealSecondaryView() {
		runOnUiThread(new Runnable() {
			public void run() {
				Intent filtersIntent = new Intent(SearchResults_cPro.this, Settings_cPro.class);
				filtersIntent.putExtra("primaryView", false);
				startActivityForResult(filtersIntent, 9009);
			}
		});
	}

	/**
	 * Shrinks the settings overlay so it ends 15 dp above the bottom line. Example: 900 px
	 * available and 700 px of parameters leave 200 px spare, so a 1200 px overlay is cut to 1000
	 * px; nothing changes when the spare space is zero, negative or larger than the overlay.
	 */
	public void heightAdjustment(boolean shouldAnimateApperance) {
		int dp15 = (int) (15 * Globals.density + 0.5f);

		RelativeLayout parametersView = (RelativeLayout) findViewById(R.id.parametersView);
		parametersView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int p_height = parametersView.getMeasuredHeight();

		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
		RelativeLayout bottomLine = (RelativeLayout) findViewById(R.id.bottomLine);

		int[] locationScrollView = new int[2];
		int[] locationBottomLine = new int[2];
		scrollView.getLocationOnScreen(locationScrollView);
		bottomLine.getLocationOnScreen(locationBottomLine);

		int available_height = locationBottomLine[1] - locationScrollView[1] - dp15;

		RelativeLayout searchBoxOverlay = (RelativeLayout) findViewById(R.id.searchBoxOverlay);
		searchBoxOverlay.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Uses the height from the last layout pass, not the measured one, so a panel that has not
		// been laid out yet gives 0 and is left unchanged.
		int bg_height = searchBoxOverlay.getHeight();
		int delta_h = available_height - p_height;

		if (p_height > 0 && bg_height > 0 && delta_h > 0 && delta_h < bg_height) {
			int new_height = bg_height - delta_h;

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					new_height);
			searchBoxOverlay.setLayoutParams(lp);
		}

		if (shouldAnimateApperance) {
			// animate the appearance of the layout
			TranslateAnimation moveAnimation;
			moveAnimation = new TranslateAnimation(Globals.widthPx, 0, 0.0f, 0.0f);
			moveAnimation.setDuration(ANIMATION_TIME);
			moveAnimation.setFillAfter(true);
			moveAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation arg0) {
					RelativeLayout searchBoxOverlay = (RelativeLayout) findViewById(R.id.searchBoxOverlay);
					searchBoxOverlay.setVisibility(View.VISIBLE);
				}

				public void onAnimationRepeat(Animation arg0) {
				}

				public void onAnimationEnd(Animation arg0) {
					RelativeLayout searchBoxOverlay = (RelativeLayout) findViewById(R.id.searchBoxOverlay);
					searchBoxOverlay.clearAnimation();
				}
			});

			// start the animation
			searchBoxOverlay.startAnimation(moveAnimation);
		}
	}

	// query field handler
	private void prepareSearchQueryField() {
		final EditText searchField = (EditText) findViewById(R.id.searchField);
		searchField.setText(Globals.currentQueryString);
		searchBoxState((Globals.currentQueryString.length() == 0) ? 0 : 1);
		searchField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Both replaced characters become "|" before the query is stored.
				String c = s.toString().replace("\u00a6", "|").replace("\\", "|");
				currentQueryString = c;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Predicts the length after the edit, current length minus removed plus inserted,
				// so the icon updates before the text changes.
				if (s.length() - count + after == 0)
					searchBoxState(0);
				else
					searchBoxState(1);
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// detect return key
		searchField.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					searchButtonPressed();
					return true;
				}

				return false;
			}
		});

		Button cancelSearchTyping = (Button) findViewById(R.id.cancelSearchTyping);
		cancelSearchTyping.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View arg0) {
				EditText searchField = (EditText) findViewById(R.id.searchField);
				if (searchField != null) {
					searchField.setText("");
					searchBoxState(0);
				}
			}
		});
	}

	/**
	 * Commits the typed query and the settings panel's filters before the hide animation removes
	 * that panel, then restarts the search.
	 */
	private void searchButtonPressed() {
		Globals.currentQueryString = currentQueryString;
		saveSettingsValues();

		// mute the keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.searchField).getWindowToken(), 0);

		RelativeLayout searchBoxHolder = (RelativeLayout) findViewById(R.id.searchBoxHolder);
		if (searchBoxHolder.getVisibility() == View.VISIBLE)
			animateSearchBoxMove(ShowHide.HIDE);

		if (Globals.displayAsFavorites == false && ALLOWED_TO_SHOW_ADS) {
			showBottomAds();
		}

		// perform the search
		restartTheSearch();
	}

	/**
	 * Reads the settings fragment's filter line into Globals.FILTERING under the selected main
	 * category code, using "sss" when the code is empty, and saves the filtering, general and
	 * category settings.
	 */
	public void saveSettingsValues() {
		SettingsFragment_cPro settingsFragment = (SettingsFragment_cPro) getFragmentManager().findFragmentByTag(
				"settingsFragment");
		if (settingsFragment != null) {
			String newFilteringLine = settingsFragment.getSettings(Globals.options);
			String mainCat = Globals.options.cProSelectedMainCategory.code;
			if (mainCat.isEmpty())
				mainCat = "sss";
			Globals.FILTERING.put(mainCat, newFilteringLine);

			SettingsGlobals.cacheFiltering(this);
			SettingsGlobals.saveGeneralSettings(this);
			SettingsGlobals.saveCategorySettings(this, Globals.options);
		}
	}

	/**
	 * State 0 (empty field) shows the search icon with no left padding and hides the clear button;
	 * state 1 removes the icon and sets left padding to ten times the top padding, so 8 px on top
	 * gives 80 px.
	 */
	private void searchBoxState(int state) {
		EditText searchField = (EditText) findViewById(R.id.searchField);
		if (searchField != null) {
			searchField.setCompoundDrawablesWithIntrinsicBounds(
					(state == 0) ? R.drawable.ic_action_search_gray : 0, 0, 0, 0);
			searchField.setPadding(searchField.getPaddingTop() * ((state == 0) ? 0 : 10), searchField.getPaddingTop(),
					searchField.getPaddingRight(), searchField.getPaddingBottom());
		}

		Button cancelSearchTyping = (Button) findViewById(R.id.cancelSearchTyping);
		if (cancelSearchTyping != null) {
			cancelSearchTyping.setVisibility((state == 0) ? View.INVISIBLE : View.VISIBLE);
		}
	}

	// hidden menu
	private static final ArrayList<String> menuItems = new ArrayList<String>(Arrays.asList( //
			"View ~ ViewX:ic_view+ViewX:ic_view", //
			"Search ~ Notify of New Ads:ic_action_flash+Save Search:ic_action_export", //
			"City & Category ~ City:ic_action_globe+Category:ic_action_armchair", //
			"Sell / Post ~ New Posting:ic_add_a_photo_white_x42"));

	/**
	 * The saved-search screen omits the search and city/category groups.
	 */
	private static final ArrayList<String> menuItems_Truncated = new ArrayList<String>(Arrays.asList( //
			"View ~ ViewX:ic_view+ViewX:ic_view", //
			"Sell / Post ~ New Posting:ic_add_a_photo_white_x42"));

	/**
	 * Builds the slide-out menu rows from menuItems or menuItems_Truncated, each with a header and
	 * up to two buttons.
	 */
	public class HiddenMenuAdapter extends BaseAdapter {
		public int getCount() {
			return (Globals.fromSavedSearches) ? menuItems_Truncated.size() : menuItems.size();
		}

		public Object getItem(int index) {
			return null;
		}

		public long getItemId(int index) {
			return 0;
		}

		public View getView(int index, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.hidden_menu_row, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.header = (RelativeLayout) convertView.findViewById(R.id.header);
				viewHolder.headerTitle = (TextView) convertView.findViewById(R.id.headerTitle);
				viewHolder.buttonRow = (RelativeLayout) convertView.findViewById(R.id.buttonRow);
				viewHolder.buttonBlock1 = (RelativeLayout) convertView.findViewById(R.id.buttonBlock1);
				viewHolder.buttonBlock2 = (RelativeLayout) convertView.findViewById(R.id.buttonBlock2);
				viewHolder.buttonTitle1 = (TextView) convertView.findViewById(R.id.buttonTitle1);
				viewHolder.buttonTitle2 = (TextView) convertView.findViewById(R.id.buttonTitle2);
				viewHolder.buttonImage1 = (ImageView) convertView.findViewById(R.id.buttonImage1);
				viewHolder.buttonImage2 = (ImageView) convertView.findViewById(R.id.buttonImage2);
				viewHolder.button1 = (Button) convertView.findViewById(R.id.button1);
				viewHolder.button2 = (Button) convertView.findViewById(R.id.button2);

				viewHolder.button1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						hiddenMenuItemSelected((Button) v, 1);
					}
				});
				viewHolder.button2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						hiddenMenuItemSelected((Button) v, 2);
					}
				});

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			populateCell(index, convertView, viewHolder);
			return convertView;
		}

		private void populateCell(int index, View convertView, ViewHolder viewHolder) {
			String menuItem = menuItems.get(index);
			if (Globals.fromSavedSearches)
				menuItem = menuItems_Truncated.get(index);

			String[] parts = menuItem.split(" ~ ");
			if (parts.length >= 2) {
				String headerStr = parts[0];
				String buttonsInfo = parts[1];

				if (headerStr.length() > 0) {
					viewHolder.header.setVisibility(View.VISIBLE);
					viewHolder.headerTitle.setText(headerStr);
				} else {
					viewHolder.header.setVisibility(View.GONE);
					viewHolder.headerTitle.setText("");
				}

				String[] buttons = buttonsInfo.split("\\+");
				// A single-button entry hides the second block; INVISIBLE keeps the row layout
				// unchanged.
				viewHolder.buttonBlock2.setVisibility((buttons.length < 2) ? View.INVISIBLE : View.VISIBLE);

				for (int iButton = 1; iButton <= buttons.length; iButton++) {
					String[] bcomp = buttons[iButton - 1].split(":");
					String titleStr = bcomp[0];

					String logoImgStr = "";
					if (bcomp.length > 1)
						logoImgStr = bcomp[1];

					// The two buttons offer whichever views are not current: on the plain list
					// they read Photo Wall and Map Browser.
					if (titleStr.equals("ViewX")) {
						if ((RES_VIEW_TYPE == Globals.ViewType.REGULAR) && map_browser_open == false) {
							// view options switching
							titleStr = (iButton == 1) ? "Photo Wall" : "Map Browser";
							logoImgStr = (iButton == 1) ? "ic_action_tiles_large" : "ic_action_location";
						} else if ((RES_VIEW_TYPE == Globals.ViewType.REGULAR) && map_browser_open) {
							titleStr = (iButton == 1) ? "List View" : "Photo Wall";
							logoImgStr = (iButton == 1) ? "ic_action_list_2" : "ic_action_tiles_large";
						} else if ((RES_VIEW_TYPE == Globals.ViewType.PHOTO_WALL) && map_browser_open == false) {
							titleStr = (iButton == 1) ? "List View" : "Map Browser";
							logoImgStr = (iButton == 1) ? "ic_action_list_2" : "ic_action_location";
						} else if ((RES_VIEW_TYPE == Globals.ViewType.PHOTO_WALL) && map_browser_open) {
							titleStr = (iButton == 1) ? "List View" : "Photo Wall";
							logoImgStr = (iButton == 1) ? "ic_action_list_2" : "ic_action_tiles_large";
						}
					}

					// -1 stands for "no icon" and shows a transparent image; it is used only when
					// the entry names no icon.
					int imgId = -1;
					if (logoImgStr.length() > 0) {
						imgId = getResources().getIdentifier(logoImgStr, "drawable",
								getApplicationContext().getPackageName());
					}

					if (iButton == 1) {
						viewHolder.buttonTitle1.setText(titleStr);

						if (imgId == -1)
							viewHolder.buttonImage1.setImageResource(android.R.color.transparent);
						else
							viewHolder.buttonImage1.setImageResource(imgId);
					} else {
						viewHolder.buttonTitle2.setText(titleStr);

						if (imgId == -1)
							viewHolder.buttonImage2.setImageResource(android.R.color.transparent);
						else
							viewHolder.buttonImage2.setImageResource(imgId);
					}
				}
			}
		}

		class ViewHolder {
			RelativeLayout header, buttonRow, buttonBlock1, buttonBlock2;
			TextView headerTitle, buttonTitle1, buttonTitle2;
			ImageView buttonImage1, buttonImage2;
			Button button1, button2;
		}
	}

	/**
	 * Slides the top bar and results left by 75% of the width to show the menu, or back to reveal
	 * the list. Example: 1080 px wide gives an 810 px shift and a 270 px left margin for the menu
	 * layer.
	 */
	private void menuSlideOut(boolean exposeMenu) {
		final int winWidth = semiTransparentOverlay.getWidth();
		final int shiftWidth = (int) (0.75 * winWidth);

		float dx = (exposeMenu) ? -shiftWidth : 0;

		TranslateAnimation moveAnimation = new TranslateAnimation(0, dx, 0, 0);
		moveAnimation.setDuration(ANIMATION_TIME);
		moveAnimation.setFillAfter(true);
		moveAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				semiTransparentOverlay.setVisibility((exposeMenu) ? View.VISIBLE : View.INVISIBLE);

				RelativeLayout menuUnderLayer = (RelativeLayout) findViewById(R.id.menuUnderLayer);
				if (exposeMenu == false) {
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) menuUnderLayer.getLayoutParams();
					lp.setMargins(0, 0, 0, 0);
					menuUnderLayer.setLayoutParams(lp);
				} else {
					menuUnderLayer.setVisibility(View.INVISIBLE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				RelativeLayout menuUnderLayer = (RelativeLayout) findViewById(R.id.menuUnderLayer);
				if (exposeMenu) {
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) menuUnderLayer.getLayoutParams();
					lp.setMargins((winWidth - shiftWidth), 0, 0, 0);
					((RelativeLayout) findViewById(R.id.menuUnderLayer)).setLayoutParams(lp);

					menuUnderLayer.setVisibility(View.VISIBLE);
				} else {
					menuUnderLayer.setVisibility(View.INVISIBLE);
				}
			}
		});

		RelativeLayout topBar = (RelativeLayout) findViewById(R.id.topBar);
		RelativeLayout resultsView = (RelativeLayout) findViewById(R.id.resultsView);

		topBar.startAnimation(moveAnimation);
		resultsView.startAnimation(moveAnimation);

		home.setVisibility((exposeMenu) ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Reads the visible title of the tapped button from its parent block and routes it by text.
	 */
	private void hiddenMenuItemSelected(Button button, int iButton) {
		RelativeLayout buttonBlock = (RelativeLayout) button.getParent();
		if (buttonBlock != null) {
			TextView buttonTitle = (TextView) buttonBlock.findViewById((iButton == 1) ? R.id.buttonTitle1
					: R.id.buttonTitle2);

			String itemTitle = (buttonTitle != null) ? buttonTitle.getText().toString() : "";
			hiddenMenuTapOn(itemTitle);
		}
	}

	/**
	 * Routes by substring of the button title, so the order of checks matters: "Save Search" is
	 * tested before "Notify", and "City" before "Category".
	 */
	private void hiddenMenuTapOn(String itemTitle) {
		menuSlideOut(false);

		if (itemTitle.contains("Photo Wall")) {
			changeView(Globals.ViewType.PHOTO_WALL);
			closeMapBrowser();
		} else if (itemTitle.contains("Photo Row")) {
			changeView(Globals.ViewType.PHOTO_ROW);
			closeMapBrowser();
		} else if (itemTitle.contains("List View")) {
			changeView(Globals.ViewType.REGULAR);
			closeMapBrowser();
		} else if (itemTitle.contains("Map Browser")) {
			if (Globals.isGooglePlayAvailable(this)) {
				openMapBrowser();
			} else {
				Toast toast = Toast.makeText(this, "Please install Google Play Services to use Maps", Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (itemTitle.contains("Save Search")) {
			saveSearchButtonTap();
		} else if (itemTitle.contains("Notify")) {
			notifierButtonTap();
		} else if (itemTitle.contains("City")) {
			citySelectorIntent();
		} else if (itemTitle.contains("Category")) {
			categorySelectorIntent();
		} else if (itemTitle.contains("New Posting")) {
			postButtonTap();
		}
	}

	/**
	 * Switches layout, persists the choice, then recomputes thumbnail sizes for the current column
	 * count and drops the cache so every image downloads again at the new size.
	 */
	private void changeView(Globals.ViewType ResultsViewType) {
		RES_VIEW_TYPE = ResultsViewType;
		adsList.setColumnWidth((RES_VIEW_TYPE == Globals.ViewType.PHOTO_WALL) ? dp160 : dp320);
		adsAdapter.notifyDataSetChanged();

		Globals.VIEW_TYPE = RES_VIEW_TYPE;
		SettingsGlobals.saveResultsViewType(this);

		// recompute thumbnail dimensions as they may have changed -- careful as
		// it would change the behaviour of cache map as well
		nColumns_actual = adsList.getNumColumns();
		setThumbnailDimensions();
		resetImageCache();
		triggerImageRedownload();

		gridViewReset();
	}

	/**
	 * The free version allows one saved search that is not a notifier; beyond that the purchase
	 * screen opens instead of the naming screen.
	 */
	private void saveSearchButtonTap() {
		boolean reachedSavedSearchQuota = false;

		if (Globals.PAID_VERSION == false) {
			int nSavedSearches = 0;
			for (int i_search = 0; i_search < Globals.cProSearches.size(); i_search++) {
				SavedSearch_cPro search = Globals.cProSearches.get(i_search);

				if (search.isNotifier == false)
					nSavedSearches++;
			}

			if (nSavedSearches >= 1)
				reachedSavedSearchQuota = true;
		}

		if (reachedSavedSearchQuota) {
			Intent purchaseIntent = new Intent(this, PurchaseProPlusView.class);
			purchaseIntent.putExtra("titleTxt", "Premium Features Required");
			purchaseIntent.putExtra("msg",
					"The premium version features unlimited Saved Searches and multiple Notifiers.");
			purchaseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(purchaseIntent, 9014);
		} else {
			saveSearchNotifier(false, "Search name:");
		}
	}

	/**
	 * The free version allows one notifier; at 10 or more it shows a device-limit toast and stops
	 * before the purchase prompt.
	 */
	private void notifierButtonTap() {
		boolean reachedAgentQuota = false;

		if (Globals.PAID_VERSION == false) {
			int nNotifiers = 0;
			for (int i_search = 0; i_search < Globals.cProSearches.size(); i_search++) {
				SavedSearch_cPro search = Globals.cProSearches.get(i_search);

				if (search.isNotifier)
					nNotifiers++;
			}

			if (nNotifiers >= 1)
				reachedAgentQuota = true;

			if (nNotifiers >= 10) {
				Toast toast = Toast.makeText(this, "You've reached the limit of 10 notifiers per device.",
						Toast.LENGTH_LONG);
				toast.show();
				return;
			}
		}

		if (reachedAgentQuota) {
			Intent purchaseIntent = new Intent(this, PurchaseProPlusView.class);
			purchaseIntent.putExtra("titleTxt", "Premium Features Required");
			purchaseIntent.putExtra("msg",
					"The premium version features unlimited Saved Searches and multiple Notifiers.");
			purchaseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(purchaseIntent, 9014);
		} else {
			saveSearchNotifier(true, "Notifier name:");
		}
	}

	/**
	 * Opens the naming screen only when the parameters serialize to a non-empty string, recording
	 * the search count first so onActivityResult can tell whether one was added.
	 */
	private void saveSearchNotifier(boolean isNotifier, String searchFieldTitle) {
		String searchString = searchParameters.searchParametersToString();
		if (searchString.length() > 0) {
			Intent saveSearchIntent = new Intent(this, NameSearch_cPro.class);
			saveSearchIntent.putExtra("searchName", nameTheSearch());
			saveSearchIntent.putExtra("searchFieldTitle", searchFieldTitle);
			saveSearchIntent.putExtra("isNotifier", isNotifier);
			saveSearchIntent.putExtra("searchString", searchString);

			nSearchesBeforeNaming = Globals.cProSearches.size();
			startActivityForResult(saveSearchIntent, 9027);
		}
	}

	/**
	 * Overwrites the first stored seen ids with up to 100 current posting ids and keeps the rest:
	 * 150 stored ids and 40 listings replace positions 0 to 39 and keep 40 to 149.
	 */
	private void markCurrentListinsAsSeen(int i_search) {
		// for a few first listings, save their ids
		ArrayList<String> listingIDs = new ArrayList<String>();
		String idString_comb = SettingsGlobals.readSearchResultsIds(this, SettingsGlobals.ListType.ss_seen, i_search, 0);
		String[] idStrings = idString_comb.split("::");
		for (int i = 0; i < idStrings.length; i++)
			listingIDs.add(idStrings[i]);

		for (int i_listing = 0; i_listing < cListings.size() && i_listing < 100; i_listing++) {
			cProListing cListing = cListings.get(i_listing);
			String posting_id = cListing.posting_id;

			if (i_listing < listingIDs.size())
				listingIDs.set(i_listing, posting_id);
			else
				listingIDs.add(posting_id);
		}

		SettingsGlobals.saveSearchResultsIds(this, SettingsGlobals.ListType.ss_seen, i_search, 0, listingIDs);
	}

	/**
	 * Goes to the main screen flagged to post in the current categories, then closes this
	 * activity.
	 */
	private void postButtonTap() {
		Intent returnIntent = new Intent(this, MainScreen_cPro.class);
		returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Globals.useCurrentCategoriesForPosting = true;
		startActivity(returnIntent);
		finishActivity();
	}

	public void citySelectorIntent() {
		Intent citySelectIntent = new Intent(this, CitySelector_cPro.class);
		citySelectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(citySelectIntent, 9002);
	}

	public void categorySelectorIntent() {
		Intent categIntent = new Intent(this, CategorySelector_cpro.class);
		categIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(categIntent, 9007);
	}

	/**
	 * Handles every child activity by request code: 9011 scrolls to the listing the viewer ended
	 * on, 9002 to 9009 restart the search after city, category or filter changes, 9014 returns to
	 * the main screen after a purchase, 9017 hides the AMP area, and 9027 marks results seen for a
	 * newly added saved search.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9011 && resultCode == RESULT_OK && data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				final int listingId = extras.getInt("listingId");
				if (listingId > 0) {
					// listingId comes back 0-based (the viewer's iListing); the first listing needs no scroll.
					int i_listing = listingId;
					if (i_listing > 0 && i_listing < cListings.size()) {
						adsList.clearFocus();

						final int scrollToListingId = i_listing;
						adsList.post(new Runnable() {
							public void run() {
								adsList.setSelection(scrollToListingId);
							}
						});
					}
				}
			}
		}

		// city selector
		if (requestCode == 9002) {
			// The city selector restarts the search whatever result code it returns.
			SettingsGlobals.saveSelectedAndRecentCities(this);
			restartTheSearch();
		}

		// category selector
		if (requestCode == 9007 && resultCode == RESULT_OK) {
			restartTheSearch();
		}

		// restart search if new filters came in
		if (requestCode == 9009) {
			if (resultCode == RESULT_OK) {
				restartTheSearch();
			}
		}

		// purchase view dismissal
		if (requestCode == 9014 && resultCode == RESULT_OK) {
			Intent intent = new Intent(SearchResults_cPro.this, MainScreen_cPro.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}

		// amp ad view url return
		if (requestCode == 9017)
			adMarketplaceWebViewReturn();
		// A larger search count after the naming screen means a new entry was appended, so it sits
		// at the last index.
		if (requestCode == 9027 && Globals.cProSearches.size() > nSearchesBeforeNaming) {
			markCurrentListinsAsSeen(Globals.cProSearches.size() - 1);
		}
	}

	/**
	 * Rebuilds the parameters from the saved string or the current globals, then clears listings
	 * and starts again.
	 */
	public void restartTheSearch() {
		if (Globals.fromSavedSearches) {
			searchParameters = new SearchParameters(saved_search.searchParametersString);
		} else {
			center_id = Globals.center_id_by_coordinates(Globals.searchLocation.latitude,
					Globals.searchLocation.longitude);
			searchParameters = new SearchParameters(center_id, Globals.searchLocation, Globals.currentQueryString,
					Globals.options, Globals.FILTERING);
		}

		resetSession(1);
		initializeSearchResults();
	}

	// backend
	private String getListingImageUrl(int i_listing) {
		String imgurl = "";
		if (i_listing < cListings.size()) {
			cProListing cListing = cListings.get(i_listing);
			imgurl = (cListing == null) ? "" : cListing.imgurl;
		}

		return imgurl;
	}

	/**
	 * Runs on a download task's thread. A listing without an image URL is marked finished with no
	 * bitmap, so the daemon stops requesting it and the cell shows "no photo".
	 */
	public void loadPhoto(int i_listing) {
		if (sessionId != Globals.searchSessionId)
			return;
		if (i_listing >= cListings.size())
			return;

		// cListing with the image
		cProListing cListing = cListings.get(i_listing);

		// restore stored image, or fetch
		String imgurl = getListingImageUrl(i_listing);

		if (imgurl.length() == 0) {
			if (sessionId != Globals.searchSessionId)
				return;
			if (i_listing >= cListings.size())
				return;

			cListing.loadingBitmap = false;
			cListing.finishedLoadingBitmap = true;
			return;
		}

		// Downloaded at the current thumbnail target size, which changes with layout and column
		// count.
		Bitmap bitmap = CachedImageDownload.downloadImage(imgurl, this, THUMBNAIL_W, THUMBNAIL_H);

		// recycle the bitmap unless it ended up in the memory cache
		boolean shouldRecycle = true;
		if (exiting == false) {
			if (sessionId == Globals.searchSessionId) {
				try {
					String imgKey = "" + i_listing;

					// store in memory
					synchronized (imageCache) {
						imageCache.put((String) imgKey, bitmap);
						cacheImageList.put((String) imgKey, "exists");

						if (imageCache.get((String) imgKey) == bitmap)
							shouldRecycle = false;
					}
				} catch (IllegalArgumentException e) {
				}

			}

			// Flags are updated only for the current session; a stale download leaves the listing
			// for the new session to handle.
			if (sessionId == Globals.searchSessionId && i_listing < cListings.size()) {
				cListing.loadingBitmap = false;
				cListing.finishedLoadingBitmap = true;
			}
		}

		if (shouldRecycle && bitmap != null) {
			bitmap.recycle();
		}
	}

	/**
	 * Runs on the SearchTask thread and fills newListings and the next-page state; the returned
	 * string is always empty. A "more" request first waits so pages are at least 10 seconds apart:
	 * 4000 ms after the last one it sleeps 6000 ms.
	 */
	public String fetchResults() {
		// set the URL
		String bp_search_url = searchParameters.bp_search_url;
		String cpro_search_url = searchParameters.cpro_search_url;
		HashMap<String, String> cpSearchPostData = searchParameters.duplicatePostData();

		// tweak if parsing more
		if (parsingMore) {
			long currentMilliSec = System.currentTimeMillis();
			long delay = 10000 - (currentMilliSec - this.lastShowMoreMilliSec);
			if (delay > 0) {
				try {
					TimeUnit.MILLISECONDS.sleep(delay);
				} catch (Exception e) {
				}
			}

			// The wait can outlast a reset, so the session is checked again before sending the
			// request.
			if (sessionId != Globals.searchSessionId)
				return "";
			else
				lastShowMoreMilliSec = currentMilliSec;

			// Backpage paging follows the scraped next URL; cpro paging sends the offset as post
			// field "s".
			if (backpageActivated)
				bp_search_url = nextBackpageUrl;
			else
				cpSearchPostData.put("s", "" + nextCProStart);
		}

		// parse listings one by one
		newListings.clear();
		nextCProStart = 0;
		nextBackpageUrl = "";

		int nCProListings = 0;
		if (backpageActivated == false) {
			String cProHtml = cProHttp.makeRequest("POST", cpro_search_url, cpSearchPostData, false);
			nCProListings = parseCProResults(cProHtml);
		}

		// Backpage takes over only on a first page that yielded no offset and fewer than 50
		// records while no listings are held yet.
		if (cListings.size() == 0 && nextCProStart == 0 && nCProListings < BACKPAGE_ACTIVATION_THRESHOLD
				&& parsingMore == false) {
			// too few found, do backpage
			backpageActivated = true;
		}

		if (backpageActivated) {
			String bpHtml = FetchHttpData.fetch(bp_search_url);
			parseBackpageResults(bpHtml);
		}

		return "";
	}

	/**
	 * Splits the response on a fixed separator. A "_m:" record carries the next offset, and a
	 * record starting with {" is a listing whose outer braces are stripped and a center_id field
	 * prepended: {"title":"x"} with center_id 7 becomes "center_id":"7","title":"x".
	 */
	private int parseCProResults(String cProHtml) {
		int nResults = 0;
		nextCProStart = 0;

		String[] records = cProHtml.split("#\\^\\$=-_");
		for (int i = 0; i < records.length; i++) {
			String record = records[i];
			if (record.startsWith("_m:"))
				nextCProStart = Globals.parseBoundedInteger(record.replace("_m:", ""), 0, 0, Integer.MAX_VALUE);
			else if (record.startsWith("{\"")) {
				nResults++;
				record = record.replaceAll("^\\{", "").replaceAll("\\}$", "");
				String center_id_record = "\"center_id\":\"" + center_id + "\"";
				newListings.add(center_id_record + "," + record);
			}
		}

		return nResults;
	}

	/**
	 * Scans backpage HTML line by line as a small state machine: a category line opens a section,
	 * later lines supply link, title, price, id, summary, image and location, and the first
	 * "</div" line after a link closes the section and emits one record.
	 */
	public int parseBackpageResults(String htmlData) {
		int readLinks = 0, n_listings = 0;

		String adURL = "", adTitle = "", adPrice = "", adLocation = "", adText = "", adImgUrl = "", adPostingId = "";
		boolean dateAnchorOnPreviousLine = false;

		String BP1_ptrn = "href=\"([^\"]+?)\".*?title=\"Next.*?";
		String BP2_ptrn = "results\\S+?Label[^>]*?>([^<]+?)<";
		String BP3_ptrn = "href=\"([^\"]+?)\"[^>]*?>([^<]+?)<";
		String BP4_ptrn = "(\\$\\S+)";
		String BP5_ptrn = "resultsRegionLabel[^\\(]+?\\(([^\\)]+?)\\)";

		String BP6_ptrn = "class=\"cat";
		String BP7_ptrn = "\"summaryText\"[^>]*?>([^<]+)";
		String BP8_ptrn = "data-img=\"([^\"]+?)\"";
		String BP9_ptrn = "class=\"date\"";

		String BP10_ptrn = "\\/([^\\/]+?)$";

		int currentTimeSecs = (int) (System.currentTimeMillis() / 1000);
		// Each record takes the most recent date line seen earlier in the page, or one hour before
		// now until a date line appears.
		int timestamp = currentTimeSecs - 60 * 60 * 1; // 1 hour ago default
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);

		for (String line : htmlData.split("\n")) {
			// match the link for the next page
			Matcher matcher = Pattern.compile(BP1_ptrn).matcher(line);
			if (matcher.find()) {
				String url = matcher.group(1);

				nextBackpageUrl = Html.fromHtml(url.replaceAll("\"", "")).toString();
			}

			// detect what category the link is from
			if (line.contains(BP6_ptrn)) {
				readLinks = 1;

				adURL = "";
				adTitle = "";
				adPrice = "";
				adLocation = "";
				adPostingId = "";
			}

			// check for date
			// the date anchor is on one line, the date itself on the next
			if (Pattern.compile(BP9_ptrn).matcher(line).find()) {
				dateAnchorOnPreviousLine = true;
			} else if (dateAnchorOnPreviousLine) {
				dateAnchorOnPreviousLine = false;

				String[] dateParts = line.split(" ");
				// The date line must split into exactly three space-separated parts; the month's
				// period is dropped and the current year appended, and unparseable dates keep the
				// previous timestamp.
				if (dateParts.length == 3) {
					String dateStr = dateParts[1].replace(".", "") + " " + dateParts[2] + " " + currentYear;
					SimpleDateFormat bpDateFormater = new SimpleDateFormat("MMM d yyyy"); // e.g. Dec 5 2013
					try {
						Date d = bpDateFormater.parse(dateStr);
						timestamp = (int) (d.getTime() / 1000);
					} catch (Exception e) {
					}
				}
			}

			/*
			 * <li class="date">Dec. 5 </li>
			 */

			if (readLinks == 1) {
				boolean categoryLine = false;

				// category match
				if (Pattern.compile(BP2_ptrn).matcher(line).find())
					categoryLine = true;

				// it is a listing row
				if (categoryLine == false) {
					matcher = Pattern.compile(BP3_ptrn).matcher(line);
					if (matcher.find()) {
						adURL = matcher.group(1);
						adTitle = Html.fromHtml(matcher.group(2)).toString();

						// price
						matcher = Pattern.compile(BP4_ptrn).matcher(line);
						if (matcher.find()) {
							// Commas are removed and markup after the amount cut off:
							// "$1,200</span>" becomes "$1200".
							adPrice = matcher.group(1).replaceAll(",", "");
							if (adPrice.contains("<"))
								adPrice = adPrice.split("<")[0];
						}

						// posting_id: the last path segment of the url
						matcher = Pattern.compile(BP10_ptrn).matcher(adURL);
						if (matcher.find()) {
							adPostingId = matcher.group(1);
						}
					}

					// summary line
					matcher = Pattern.compile(BP7_ptrn).matcher(line);
					if (matcher.find()) {
						adText = matcher.group(1);
						adText = adText.substring(0, (adText.length() > 100) ? 100 : adText.length());
					}

					// image
					matcher = Pattern.compile(BP8_ptrn).matcher(line);
					if (matcher.find()) {
						adImgUrl = matcher.group(1);
					}
				}

				// location
				matcher = Pattern.compile(BP5_ptrn).matcher(line);
				if (matcher.find()) {
					adLocation = matcher.group(1);
				}
			}

			// end of section
			if (line.contains("</div") && adURL.equals("") == false) {
				readLinks = 0;

				// convert arguments for storage
				adTitle = Globals.quotesToHexQuotes(adTitle);
				adText = Globals.quotesToHexQuotes(adText);
				adLocation = Globals.stringToHex(adLocation);
				adPrice = adPrice.replace("$", "");

				// Builds the same quoted key/value form as cpro records, without braces, and marks
				// it with "bp":"1".
				String record = "\"bp\":\"1\"";
				record += ",\"title\":\"" + adTitle + "\"";
				record += ",\"url\":\"" + adURL + "\"";
				record += ",\"location\":\"" + adLocation + "\"";
				record += ",\"price\":\"" + adPrice + "\"";
				record += ",\"text\":\"" + adText + "\"";
				record += ",\"bpimgurl\":\"" + adImgUrl + "\"";
				record += ",\"updated\":\"" + timestamp + "\"";
				record += ",\"posting_id\":\"" + adPostingId + "\"";
				record += ",\"listing_url\":\"" + adURL + "\"";

				newListings.add(record);
				n_listings++;

				adURL = "";
				adTitle = "";
				adPrice = "";
				adLocation = "";
				adText = "";
				adImgUrl = "";
				adPostingId = "";
			}
		}

		return n_listings;
	}

	/**
	 * Every alert is shown under the tag "alert:" plus its id; onDialogDone parses the id back to
	 * decide what to do.
	 */
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, String cancelButtonTitle) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, cancelButtonTitle);
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}

	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}

	private void displayAlert(int alert_id, String title, String message, String okButtonTitle, String cancelButtonTitle) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, okButtonTitle, cancelButtonTitle);
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}

	private void displayAlert(int alert_id, String title, CharSequence[] items, boolean[] checkedItems,
			String okButtonTitle, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, items, checkedItems, okButtonTitle,
				hasCancelButton);
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}

	private void displayAlert(int alert_id, String title, int imageId, boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, imageId, hasOkButton, hasCancelButton);
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}

	/**
	 * Confirmation of alert 2 closes the screen and of alert 7 deletes the checked favorites;
	 * cancelling alert 2 reruns the search. Tags that do not parse to an id are ignored.
	 */
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		if (cancelled == false && tag.startsWith("alert:")) {
			int alert_id = -1;
			try {
				alert_id = Integer.parseInt(tag.split(":")[1]);
			} catch (Exception e) {
			}

			if (alert_id < 0)
				return;

			switch (alert_id) {
			case 2:
				finishActivity();
				break;
			case 7:
				removePostings();
				break;
			}
		} else if (cancelled && tag.startsWith("alert:")) {
			int alert_id = -1;
			try {
				alert_id = Integer.parseInt(tag.split(":")[1]);
			} catch (Exception e) {
			}

			if (alert_id < 0)
				return;

			switch (alert_id) {
			case 2:
				resetSession(1);
				performSearch();
				break;
			}
		}
	}

	/**
	 * Marks the activity as exiting so finishing photo and ad tasks drop their results.
	 */
	public void finishActivity() {
		resetSession(0);
		exiting = true;

		finish();
	}

	/**
	 * Back closes the slide-out menu first, then an open search box, and only then leaves the
	 * screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (semiTransparentOverlay.getVisibility() == View.VISIBLE) {
				menuSlideOut(false);
				result = true;
			} else {
				RelativeLayout searchBoxHolder = (RelativeLayout) findViewById(R.id.searchBoxHolder);
				if (searchBoxHolder.getVisibility() == View.VISIBLE) {
					animateSearchBoxMove(ShowHide.HIDE);
					result = true;
				} else {
					finishActivity();
					result = true;
				}
			}
		} else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	/**
	 * Queues a SearchTask for the next page; with parsingMore set, fetchResults uses the stored
	 * offset or next URL and the results are appended.
	 */
	public void showMore() {
		parsingMore = true;

		SearchTask searchTask = new SearchTask();
		bgTasks.add(searchTask);
		searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Adapter for the results grid. The count has one extra trailing cell when another page is
	 * available, and is 0 for a stale session.
	 */
	public class AdsListAdapter extends BaseAdapter {
		public int getCount() {
			int nListings = 0;
			if (sessionId == Globals.searchSessionId) {
				boolean have_more = areMoreResultsAvailable();
				nListings = cListings.size() + ((have_more) ? 1 : 0);
			}
			return nListings;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Returns the image view of a grid cell, or null when the cell is absent.
		 */
		public ImageView getImageView(View view) {
			if (view != null) {
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				if (viewHolder.image != null)
					return viewHolder.image;
			}

			return null;
		}

		public void resetCell(int iCell, View convertView) {
			if (convertView != null) {
				ViewHolder viewHolder = (ViewHolder) convertView.getTag();
				if (viewHolder != null)
					populateCell(iCell, convertView, viewHolder);
			}
		}

		/**
		 * The cell's position is kept as text in a hidden cellPosition view; -1 when it is missing
		 * or unparsable.
		 */
		private int getPosition(View v) {
			int position = -1;

			try {
				TextView c = (TextView) v.findViewById(R.id.cellPosition);
				String cellPos = c.getText().toString();
				position = Integer.parseInt(cellPos);
			} catch (Exception e) {
			}

			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// A stale session gets a blank row with an empty holder, so nothing from old listings
			// is bound.
			if (sessionId != Globals.searchSessionId) {
				convertView = getLayoutInflater().inflate(R.layout.row_cpro, parent, false);
				viewHolder = new ViewHolder();
				convertView.setTag(viewHolder);
			} else {
				if (emptyPhoto == null)
					emptyPhoto = getResources().getDrawable(R.drawable.emptyphoto);
				if (convertView != null) {
					viewHolder = (ViewHolder) convertView.getTag();
					// A recycled cell's image is cleared first so the previous listing's bitmap is
					// not shown before its own loads.
					viewHolder.image.setImageDrawable((RES_VIEW_TYPE == Globals.ViewType.REGULAR) ? emptyPhoto : null);

				}

				// A recycled cell from a different layout type cannot be reused, so a new row of
				// the current type is inflated.
				if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != RES_VIEW_TYPE) {
					if (RES_VIEW_TYPE == Globals.ViewType.PHOTO_WALL)
						convertView = getLayoutInflater().inflate(R.layout.row_photo_wall_cpro, parent, false);
					else if (RES_VIEW_TYPE == Globals.ViewType.PHOTO_ROW)
						convertView = getLayoutInflater().inflate(R.layout.row_photo_row_cpro, parent, false);
					else
						convertView = getLayoutInflater().inflate(R.layout.row_cpro, parent, false);

					viewHolder = new ViewHolder();
					viewHolder.viewType = RES_VIEW_TYPE;
					viewHolder.row = (RelativeLayout) convertView.findViewById(R.id.row);
					viewHolder.backgroundOverlay = (RelativeLayout) convertView.findViewById(R.id.backgroundOverlay);
					viewHolder.leftInsert = (RelativeLayout) convertView.findViewById(R.id.leftInsert);
					viewHolder.chkAd_checked = (RelativeLayout) convertView.findViewById(R.id.chkAd_checked);
					viewHolder.chkAd_unchecked = (RelativeLayout) convertView.findViewById(R.id.chkAd_unchecked);
					viewHolder.insertBackgroundButton = (Button) convertView.findViewById(R.id.insertBackgroundButton);
					viewHolder.topLayout = (RelativeLayout) convertView.findViewById(R.id.topLayout);
					viewHolder.moreAdsLayout = (RelativeLayout) convertView.findViewById(R.id.moreAds);
					viewHolder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.imageLayout);
					viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
					viewHolder.favoriteMark = (ImageView) convertView.findViewById(R.id.favoriteMark);
					viewHolder.price = (TextView) convertView.findViewById(R.id.price);
					viewHolder.time = (TextView) convertView.findViewById(R.id.time);
					viewHolder.dateLoc = (TextView) convertView.findViewById(R.id.dateLocation);
					viewHolder.details = (TextView) convertView.findViewById(R.id.description);
					viewHolder.newTag = (ImageView) convertView.findViewById(R.id.newTag);
					viewHolder.tapToUnhide = (RelativeLayout) convertView.findViewById(R.id.tapToUnhide);
					viewHolder.tapToUnhideTitle = (TextView) convertView.findViewById(R.id.tapToUnhideTitle);
					viewHolder.cellPosition = (TextView) convertView.findViewById(R.id.cellPosition);
					viewHolder.no_photo_label = (TextView) convertView.findViewById(R.id.no_photo_label);
					viewHolder.status = (TextView) convertView.findViewById(R.id.status);
					viewHolder.listingLoadingProgressBar = (RelativeLayout) convertView
							.findViewById(R.id.listingLoadingProgressBar);
					viewHolder.listingLoadingProgressBarIndicator = (RelativeLayout) convertView
							.findViewById(R.id.listingLoadingProgressBarIndicator);

					if (viewHolder.listingLoadingProgressBar != null)
						viewHolder.listingLoadingProgressBar.setVisibility(View.INVISIBLE);

					convertView.setTag(viewHolder);

					// double click listener
					convertView.setOnClickListener(new DoubleClickListener() {
						public void onSingleClick(View v) {
							int row = getPosition(v);

							if (row >= 0 && row < cListings.size())
								showSelected(row);
						}

						public void onDoubleClick(View v) {
							int row = getPosition(v);

							if (row >= 0 && row < cListings.size())
								hide_unhide(row);
						}
					});
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				// populate the row
				viewHolder.cellPosition.setText(Integer.toString(position));

				if (Globals.displayAsFavorites) {
					viewHolder.leftInsert.setVisibility(View.VISIBLE);
					// Toggles the favorite's checkbox and the trash button; the position is read
					// from cellPosition two parents above the tapped button.
					viewHolder.insertBackgroundButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							RelativeLayout p = (RelativeLayout) v.getParent();
							RelativeLayout checked = (RelativeLayout) p.findViewById(R.id.chkAd_checked);
							RelativeLayout unchecked = (RelativeLayout) p.findViewById(R.id.chkAd_unchecked);
							RelativeLayout p_p = (RelativeLayout) p.getParent();
							TextView c = (TextView) p_p.findViewById(R.id.cellPosition);

							if (c != null) {
								String cellPos = c.getText().toString();
								try {
									int position = Integer.parseInt(cellPos);

									if (position < item_checked.size()) {
										item_checked.set(position, (boolean) item_checked.get(position) == false);
										if (item_checked.get(position)) {
											checked.setVisibility(View.VISIBLE);
											unchecked.setVisibility(View.GONE);
										} else {
											checked.setVisibility(View.GONE);
											unchecked.setVisibility(View.VISIBLE);
										}
									}

									resetFavoritesDeleteButton();
								} catch (Exception e) {
								}
							}

							return;
						}
					});
				}

				populateCell(position, convertView, viewHolder);
			}

			return convertView;
		}

		/**
		 * Binds one cell. Positions inside cListings show a listing; the trailing position shows
		 * the load-more cell and starts the next page unless a fetch is running.
		 */
		private void populateCell(int position, View convertView, ViewHolder viewHolder) {
			if (position < cListings.size()) {
				cProListing cListing = cListings.get(position);

				if (Globals.inFavorites)
					viewHolder.status.setVisibility(View.INVISIBLE);

				viewHolder.moreAdsLayout.setVisibility(View.GONE);
				// Cells in the first row keep a 40 dp top spacer: position 0 shows it, the rest of
				// that row keep it invisible so the row stays aligned, and later rows drop it.
				if (position == 0 && Globals.displayAsFavorites == false)
					viewHolder.topLayout.setVisibility(View.VISIBLE);
				else if (position < nColumns_actual && Globals.displayAsFavorites == false)
					viewHolder.topLayout.setVisibility(View.INVISIBLE);
				else
					viewHolder.topLayout.setVisibility(View.GONE);

				viewHolder.topLayout.getLayoutParams().height = (position < nColumns_actual) ? Globals
						.dpPixels(40) : 0;

				boolean isInFavs = Globals.cProFavorites.containsKey(cListing.posting_id);
				if (isInFavs && Globals.displayAsFavorites == false)
					viewHolder.favoriteMark.setVisibility(View.VISIBLE);
				else
					viewHolder.favoriteMark.setVisibility(View.GONE);

				// check if entry is hidden
				boolean cellIsHidden = false;
				if (Globals.hiddenAdsList.containsKey(cListing.posting_id)) {
					cellIsHidden = true;
				}

				cellHiddenStatus.put(position, Boolean.valueOf(cellIsHidden));
				updateRowHiddenStatus(position);

				// A hidden listing is collapsed (GONE) when its whole row is hidden, otherwise
				// only made invisible so the other cells of the row keep their places.
				if (cellIsHidden) {
					if (rowHiddenStatus.containsKey(position) && rowHiddenStatus.get(position) == true) {
						viewHolder.row.setVisibility(View.GONE);
					} else {
						viewHolder.row.setVisibility(View.INVISIBLE);
					}

					viewHolder.leftInsert.setVisibility(View.GONE);
					viewHolder.tapToUnhide.setVisibility(View.VISIBLE);
				} else {
					viewHolder.row.setVisibility(View.VISIBLE);

					if (Globals.displayAsFavorites) {
						viewHolder.leftInsert.setVisibility(View.VISIBLE);

						if (position < item_checked.size()) {
							if ((boolean) item_checked.get(position) == false) {
								viewHolder.chkAd_checked.setVisibility(View.GONE);
								viewHolder.chkAd_unchecked.setVisibility(View.VISIBLE);
							} else {
								viewHolder.chkAd_checked.setVisibility(View.VISIBLE);
								viewHolder.chkAd_unchecked.setVisibility(View.GONE);
							}
						}
					} else {
						viewHolder.leftInsert.setVisibility(View.GONE);
					}

					viewHolder.tapToUnhide.setVisibility(View.GONE);
				}

				// background overlay
				if (Globals.displayAsFavorites == false && Globals.adsSeenList.containsKey(cListing.posting_id)) {
					viewHolder.backgroundOverlay.setBackgroundColor(Color
							.parseColor((RES_VIEW_TYPE == Globals.ViewType.REGULAR) ? "#33000000" : "#55000000"));
				} else if (position % 2 != 0 && nColumns_actual <= 1 && RES_VIEW_TYPE == Globals.ViewType.REGULAR)
					viewHolder.backgroundOverlay.setBackgroundColor(Color.parseColor("#77eeeeee"));
				else
					viewHolder.backgroundOverlay.setBackgroundColor(Color.parseColor("#00FFFFFF"));

				// regular attached details
				String htmlContentStr = "<b><font color=#ba0000>" + cListing.title + "</font></b><br>" + cListing.text;
				Spanned htmlContent = Html.fromHtml(htmlContentStr);

				// mark as new, if not yet seen in this saved search
				if (Globals.fromSavedSearches) {
					// Tagged new if absent from the stored seen ids and among the first 50; the
					// flag stays set on the listing object.
					if (savedSearchSeen.containsKey(cListing.posting_id) == false && position < 50) {
						cListing.is_new = true;
					}
				}

				String imgKey = "" + position;
				insertPhoto(imgKey, viewHolder.image, cListing.finishedLoadingBitmap);

				viewHolder.tapToUnhideTitle.setText(Html.fromHtml(cListing.title));
				viewHolder.details.setText(htmlContent);
				viewHolder.details.setVisibility((RES_VIEW_TYPE == Globals.ViewType.REGULAR) ? View.VISIBLE
						: View.INVISIBLE);
				viewHolder.time.setVisibility(View.VISIBLE);
				viewHolder.dateLoc.setVisibility(View.VISIBLE);
				viewHolder.stopListingLoadingProgressIndicator();

				// The price is cut to 25 characters and shown in gray with a dollar sign.
				String priceStr = cListing.price.toString().trim();
				if (priceStr.length() > 0)
					priceStr = "<font color='#aaaaaa'>$" + priceStr.substring(0, Math.min(25, priceStr.length()))
							+ "</font>";

				// Photo layouts hide the description, so the title is appended to the price line,
				// after a bullet when a price exists.
				if (RES_VIEW_TYPE != Globals.ViewType.REGULAR) {
					// image overlay title
					if (priceStr.length() > 0)
						priceStr += " \u2022 ";
					priceStr += "<font color=#ffffff>" + cListing.title + "</font>";
				}

				viewHolder.price.setText(Html.fromHtml(priceStr));

				if (priceStr.length() == 0 && RES_VIEW_TYPE == Globals.ViewType.REGULAR) {
					viewHolder.price.setVisibility(View.GONE);
				} else {
					viewHolder.price.setVisibility(View.VISIBLE);
				}

				viewHolder.time.setText(cListing.timeSince);
				if (cListing.is_new)
					viewHolder.newTag.setVisibility(View.VISIBLE);
				else
					viewHolder.newTag.setVisibility(View.GONE);
				viewHolder.dateLoc.setText(cListing.location1);
			} else {
				viewHolder.topLayout.setVisibility(View.GONE);
				viewHolder.row.setVisibility(View.GONE);
				viewHolder.moreAdsLayout.setVisibility(View.VISIBLE);

				// autoload more
				if (parsingMore || performingSearch)
					return;

				parsingMore = true;
				showMore();

				return;
			}
		}

		/**
		 * Cached child views of a grid cell; viewType records which layout was inflated so getView
		 * can tell whether the cell can be reused.
		 */
		public class ViewHolder {
			Globals.ViewType viewType;
			RelativeLayout row, chkAd_checked, chkAd_unchecked, topLayout, moreAdsLayout, imageLayout, tapToUnhide,
					listingLoadingProgressBar, listingLoadingProgressBarIndicator, backgroundOverlay, leftInsert;
			ImageView image, check, favoriteMark, newTag;
			TextView price, time, dateLoc, details, cellPosition, status, tapToUnhideTitle, no_photo_label;
			Button insertBackgroundButton;

			TranslateAnimation listingDownloadingProgressAnimation = null;

			/**
			 * Starts a repeating 2-second slide of the indicator from 20 dp to 20 dp past the
			 * screen width, cancelling any earlier one.
			 */
			private void startListingLoadingProgressIndicator() {
				if (this.listingLoadingProgressBar == null || this.listingLoadingProgressBarIndicator == null)
					return;

				if (this.listingDownloadingProgressAnimation != null) {
					this.listingDownloadingProgressAnimation.cancel();
					this.listingDownloadingProgressAnimation = null;
				}

				this.listingLoadingProgressBar.setVisibility(View.VISIBLE);
				this.listingLoadingProgressBar.setBackgroundColor(Color.argb(85, 0, 0, 0));

				this.listingDownloadingProgressAnimation = new TranslateAnimation((int) (20 * Globals.density + 0.5f),
						Globals.widthPx + (int) (20 * Globals.density + 0.5f), 0, 0);
				this.listingDownloadingProgressAnimation.setDuration(2000);
				this.listingDownloadingProgressAnimation.setFillAfter(true);
				this.listingDownloadingProgressAnimation.setRepeatCount(Animation.INFINITE);
				this.listingDownloadingProgressAnimation.setRepeatMode(Animation.INFINITE);

				this.listingLoadingProgressBarIndicator.startAnimation(this.listingDownloadingProgressAnimation);
			}

			public void stopListingLoadingProgressIndicator() {
				if (this.listingLoadingProgressBar == null || this.listingLoadingProgressBarIndicator == null)

					return;
				if (this.listingDownloadingProgressAnimation != null) {
					this.listingDownloadingProgressAnimation.cancel();
					this.listingDownloadingProgressAnimation = null;
				}

				this.listingLoadingProgressBarIndicator.clearAnimation();
				this.listingLoadingProgressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the cached bitmap or a "photo loading..."/"no photo" label, then sizes the cell. Photo
	 * layouts use image heights in dp of 115 (photo row) or 150, reduced to 75 for a missing photo
	 * in a single column.
	 */
	private void insertPhoto(String imgKey, ImageView imgView, boolean finishedLoadingBitmap) {
		if (imgView == null)
			return;

		RelativeLayout imgRow = null;
		TextView no_photo_label = null;

		if (imgView != null) {
			imgRow = (RelativeLayout) imgView.getParent();

			if (imgRow != null) {
				no_photo_label = (TextView) imgRow.findViewById(R.id.no_photo_label);
				no_photo_label = (TextView) no_photo_label;
			}
		}

		int image_h = (RES_VIEW_TYPE == Globals.ViewType.PHOTO_ROW) ? 115 : 150;

		// insert the photo
		if (finishedLoadingBitmap && sessionId == Globals.searchSessionId) {
			if (cacheImageList.containsKey(imgKey) && imageCache.containsKey(imgKey)) {
				// image is loaded
				Bitmap bitmap = (Bitmap) imageCache.get((String) imgKey);
				imgView.setImageBitmap(bitmap);

				if (no_photo_label != null) {
					no_photo_label.setText("");
					no_photo_label.setVisibility((RES_VIEW_TYPE == Globals.ViewType.REGULAR) ? View.GONE
							: View.INVISIBLE);
				}
			} else {
				if (no_photo_label != null) {
					no_photo_label.setText("no photo");
					no_photo_label.setVisibility((RES_VIEW_TYPE == Globals.ViewType.REGULAR) ? View.GONE : View.VISIBLE);
				}

				image_h = (nColumns_actual == 1) ? 75 : image_h;
			}
		} else {
			if (no_photo_label != null) {
				no_photo_label.setText("photo loading...");
				no_photo_label.setVisibility((RES_VIEW_TYPE == Globals.ViewType.REGULAR) ? View.GONE : View.VISIBLE);
			}
		}

		// resize the photo view where applicable
		if (RES_VIEW_TYPE != Globals.ViewType.REGULAR) {
			// Row height is the image height plus 25 dp: at density 2 and 150 dp the image is 300
			// px, the row 350 px, with 10 px margins.
			int row_h = image_h + 25;

			int image_dp = (int) (image_h * Globals.density + 0.5f);
			int row_dp = (int) (row_h * Globals.density + 0.5f);
			int dp5 = (int) (5 * Globals.density + 0.5f);

			RelativeLayout.LayoutParams image_lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, image_dp);
			image_lp.setMargins(dp5, dp5, dp5, 0);
			if (imgRow != null)
				imgRow.setLayoutParams(image_lp);

			RelativeLayout row = (imgRow != null) ? (RelativeLayout) imgRow.getParent() : null;
			if (row != null) {
				ViewGroup.LayoutParams row_lp = row.getLayoutParams();
				row_lp.height = row_dp;
				row.requestLayout();
			}
		} else {
			// if a specific cell needs to be blocked
			if (blockingImages == -1)
				blockingImages = Globals.shouldBlockImages(Globals.options.cProSelectedMainCategory.code) ? 1 : 0;

			if (blockingImages == 1) {
				imgRow.setVisibility(View.INVISIBLE);
				imgRow.getLayoutParams().width = 1;
			} else {
				imgRow.setVisibility(View.VISIBLE);
				imgRow.getLayoutParams().width = Globals.dpPixels(118);
			}
		}
	}

	/**
	 * Toggles a listing's hidden state by posting id through SettingsGlobals.saveHiddenAds and
	 * rebinds the grid; listings without an id are ignored.
	 */
	private void hide_unhide(int i_listing) {
		// if clListings is null don't do anything
		if (cListings == null || i_listing < 0 || i_listing >= cListings.size())
			return;

		// do work and redisplay ad
		cProListing cListing = cListings.get(i_listing);
		if (cListing == null || cListing.posting_id.length() == 0)
			return;

		boolean shouldRemoveFromHidden = (isHidden(cListing.posting_id)) ? true : false;
		SettingsGlobals.saveHiddenAds(cListing.posting_id, this, shouldRemoveFromHidden, true);

		if (sessionId == Globals.searchSessionId)
			adsAdapter.notifyDataSetChanged();
	}

	private boolean isHidden(String adID) {
		if (Globals.hiddenAdsList.containsKey(adID)) {
			return true;
		}

		return false;
	}

	/**
	 * Counts every non-favorites search and shows the hiding hint on the 3rd and 9th.
	 */
	private void informOfLongTaps() {
		if (Globals.displayAsFavorites == false) {
			Globals.numberOfSearches++;
			SettingsGlobals.saveSearchCounter(this);

			if (Globals.numberOfSearches == 3 || Globals.numberOfSearches == 9) {
				displayAlert(5, "Hide postings", R.layout.longtap_hiding_dialog, true, false);
			}
		}
	}

	/**
	 * Shows the settings hint once, from the second search on, saving the flag first so it is not
	 * shown again.
	 */
	private void informOfSettingsViewOptions() {
		if (Globals.displayAsFavorites == false) {
			if (Globals.settingsInformationShown == 0 && Globals.numberOfSearches >= 2) {
				Globals.settingsInformationShown = 1;
				SettingsGlobals.saveSettingsInformationFlag(this);

				displaySettingsInfoScreen();
			}
		}
	}

	/**
	 * Lays the hint over the results; tapping it removes the view found by set_info_root.
	 */
	private void displaySettingsInfoScreen() {
		LayoutInflater inflaterSI = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View overlayView = inflaterSI.inflate(R.layout.settings_information_screen, null);
		if (overlayView == null || overlayView.findViewById(R.id.info_underlay) == null)
			return;

		RelativeLayout info_underlay = (RelativeLayout) overlayView.findViewById(R.id.info_underlay);
		info_underlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RelativeLayout insertPoint = (RelativeLayout) findViewById(R.id.resultsScreen);
				View overlayView = insertPoint.findViewById(R.id.set_info_root);
				insertPoint.removeView(overlayView);
			}
		});

		View insertPoint = this.findViewById(R.id.resultsScreen);
		((ViewGroup) insertPoint).addView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Builds an HTML table and a plain-text list for each favorite; EXTRA_TEXT carries the plain
	 * text. A device with no mail app gets a toast.
	 */
	private void emailFavorites() {
		if (Globals.favAdList.size() < 1) {
			this.displayAlert(6, "", "Your Favorites are empty. Nothing to email...", true, false);
		} else {
			// collect email material
			String msgBody, msgText;
			msgBody = "<br>";
			msgText = "\n";

			for (int i = 0; i < Globals.favAdList.size(); i++) {
				Ad xAd = Globals.favAdList.get(i);

				String bgClr = ((i % 2) == 0) ? "fafafa" : "#f0f0f0";
				msgBody = msgBody + "<table cellpadding=0 cellspacing=1 bgcolor=\"" + bgClr + "\" width=300>";
				msgBody = msgBody + "<tr><td colspan=4><strong>" + xAd.adTitle + " " + xAd.adPrice
						+ "</strong></td></tr>";
				if (xAd.adText.equals("") == false) {
					msgBody = msgBody + "<tr><td colspan=4><font size=\"-1\">" + xAd.adText + "</font></td></tr>";
				}

				if (xAd.adImgURL.size() > 0) {
					msgBody = msgBody + "<tr>";
					for (int j = 0; j < xAd.adImgURL.size() && j < 4; j++)
						msgBody = msgBody + "<td><img width=70 src=\"" + xAd.adImgURL.get(j) + "\"></td>";
					msgBody = msgBody + "</tr>";
				}
				msgBody = msgBody + "<tr><td colspan=4><font size=\"-1\"><a href=\"" + xAd.adURL + "\">" + xAd.adURL
						+ "</a></font></td></tr>";
				msgBody = msgBody + "</table><br>";

				msgText = msgText + Html.fromHtml(xAd.adTitle) + " " + xAd.adPrice + "\n";
				msgText = msgText + xAd.adURL + "\n\n";
			}

			// Email Title Line
			String subject = "Selected Craigslist listings";

			// email intent
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, msgText);

			try {
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, "Unable to send an email from this device", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sorts favorites newest first by parsed date, normalizing each date string in place.
	 * Unparsable dates count as 0 and sort last, and any exception leaves the order as is.
	 */
	public void sortFavorites() {
		try {
			Collections.sort(Globals.favAdList, new Comparator<Ad>() {
				public int compare(Ad a1, Ad a2) {
					a1.adDate = a1.adDate.replaceAll("\\s+", " ").replaceAll(",", "");
					a2.adDate = a2.adDate.replaceAll("\\s+", " ").replaceAll(",", "");

					int sec1 = 0, sec2 = 0;
					try {
						java.util.Date postingDate = Globals.dateFormat_SIMPLE.parse(a1.adDate);
						sec1 = (int) (postingDate.getTime() / 1000);
					} catch (Exception e) {
					}

					try {
						java.util.Date postingDate = Globals.dateFormat_SIMPLE.parse(a2.adDate);
						sec2 = (int) (postingDate.getTime() / 1000);
					} catch (Exception e) {
					}

					return sec2 - sec1;
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the trash button in place of the title while any favorite is checked.
	 */
	public void resetFavoritesDeleteButton() {
		boolean atLeastOneChecked = false;

		for (int i = 0; i < Globals.favAdList.size() && i < item_checked.size(); i++) {
			if (item_checked.get(i))
				atLeastOneChecked = true;
		}

		Button trash = (Button) findViewById(R.id.trash);
		TextView title = (TextView) findViewById(R.id.title);
		if (trash != null && title != null) {
			if (atLeastOneChecked) {
				trash.setVisibility(View.VISIBLE);
				title.setVisibility(View.GONE);
			} else {
				trash.setVisibility(View.GONE);
				title.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Deletes checked favorites from the end backward so indexes still to be visited do not shift.
	 * Cached thumbnails above each deleted index move down one key: deleting 2 of 5 moves key 3 to
	 * 2 and 4 to 3.
	 */
	public void removePostings() {
		// remove the checked favorites
		for (int i = Globals.favAdList.size() - 1; i >= 0; i--) {
			if (i < item_checked.size() && item_checked.get(i)) {
				// remove image from cache
				// readjust the image order
				int j = i;
				while (j < (Globals.favAdList.size() - 1) && j < item_checked.size()) {
					String imgKey_j = "" + j;
					String imgKey_j1 = "" + (j + 1);

					synchronized (imageCache) {
						if (cacheImageList.containsKey(imgKey_j)) {
							cacheImageList.remove(imgKey_j);
						}
						imageCache.remove(imgKey_j);

						if (imageCache.containsKey(imgKey_j1)) {
							imageCache.put(imgKey_j, imageCache.get(imgKey_j1));
							cacheImageList.put(imgKey_j, "exists");
						}

						j++;
					}
				}

				Globals.favAdList.remove(i);
			}
		}
		SettingsGlobals.saveFavorites(this);

		synchronized (cListings) {
			// reset favorites and and item checked
			cListings.clear();
		}

		// Clears the first checkbox flags after the delete; flags beyond the new favorites count
		// are not touched.
		for (int i = 0; i < Globals.favAdList.size() && i < item_checked.size(); i++) {
			item_checked.set(i, Boolean.valueOf(false));
		}

		// refresh views
		adsAdapter.notifyDataSetChanged();
		if (map_browser_open)
			refreshMap();
		resetFavoritesDeleteButton();
		System.gc();

		// check and leave if favorites are over
		if (Globals.favAdList.size() == 0)
			finishActivity();
	}

	/**
	 * Default name for a saved search: "lamp in furniture (city)", or just the category and city
	 * without a query.
	 */
	private String nameTheSearch() {
		String cName = getCityName();
		String keywordStr = (Globals.currentQueryString.length() > 0) ? Globals.currentQueryString + " in " : "";
		String categoryStr = Globals.options.cProSelectedCategory.name;
		String nickname = keywordStr + categoryStr + " (" + cName + ")";

		return nickname;

	}

	/**
	 * Saved searches carry their own city name; otherwise it comes from the current search
	 * location.
	 */
	private String getCityName() {
		return (Globals.fromSavedSearches) ? searchParameters.city_name : Globals.searchLocation.city_name;
	}

	/**
	 * Separates single from double taps with a 300 ms window. A first tap schedules onSingleClick
	 * after 300 ms; a second tap within the window cancels that timer and calls onDoubleClick.
	 */
	public abstract class DoubleClickListener implements View.OnClickListener {
		long lastClickTime = 0;
		private Timer timer;
		private static final long DOUBLE_CLICK_TIME_DELTA = 300;

		public void onClick(View v) {
			long clickTime = System.currentTimeMillis();

			if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				onDoubleClick(v);
			} else {
				final Handler handler = new Handler();
				final View v2 = v;

				final Runnable mRunnable = new Runnable() {
					public void run() {
						onSingleClick(v2);
					}
				};

				final Timer tapTimer = new Timer();
				TimerTask timertask = new TimerTask() {
					@Override
					public void run() {
						// The timer fires on a background thread, so the callback is posted to the
						// handler created on the tapping thread.
						handler.post(mRunnable);
						tapTimer.cancel();
					}
				};

				timer = tapTimer;
				timer.schedule(timertask, DOUBLE_CLICK_TIME_DELTA);
			}
			lastClickTime = clickTime;
		}

		public abstract void onDoubleClick(View v);

		public abstract void onSingleClick(View v);
	}

	/**
	 * Shows the loading bar and runs an indicator that repeats a 2-second slide across the screen
	 * width.
	 */
	public void initiateLoadingProgressBar() {
		RelativeLayout loadingProgressBar = (RelativeLayout) findViewById(R.id.resultsLoadingProgressBar);
		RelativeLayout loadingProgressBarIndicator = (RelativeLayout) findViewById(R.id.resultsLoadingProgressBarIndicator);

		loadingProgressBar.setVisibility(View.VISIBLE);
		loadingProgressBar.setBackgroundColor(Color.argb(85, 230, 230, 230));

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenW = metrics.widthPixels;
		moveAnimation = new TranslateAnimation((int) (20 * Globals.density + 0.5f),
				(int) (20 * Globals.density + 0.5f) + screenW, 0, 0);

		moveAnimation.setDuration(2000);
		moveAnimation.setFillAfter(true);
		moveAnimation.setRepeatCount(Animation.INFINITE);
		moveAnimation.setRepeatMode(Animation.INFINITE);

		loadingProgressBarIndicator.startAnimation(moveAnimation);
	}

	/**
	 * Stops the indicator, flashes the bar red, fades it out over 500 ms and then hides it with
	 * its default tint restored.
	 */
	public void hideLoadingProgressBar() {
		if (moveAnimation != null) {
			moveAnimation.cancel();
		}

		RelativeLayout loadingProgressBar = (RelativeLayout) findViewById(R.id.resultsLoadingProgressBar);
		RelativeLayout loadingProgressBarIndicator = (RelativeLayout) findViewById(R.id.resultsLoadingProgressBarIndicator);

		loadingProgressBarIndicator.clearAnimation();
		loadingProgressBar.setBackgroundColor(Color.argb(255, 0xaa, 0, 0));

		AlphaAnimation moveAnimation = new AlphaAnimation(1.0f, 0.0f);
		moveAnimation.setDuration(500);
		moveAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation arg0) {
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationEnd(Animation arg0) {
				RelativeLayout loadingProgressBar = (RelativeLayout) findViewById(R.id.resultsLoadingProgressBar);
				loadingProgressBar.clearAnimation();
				loadingProgressBar.setBackgroundColor(Color.parseColor("#29000000"));
				loadingProgressBar.setVisibility(View.GONE);
			}
		});

		// start the animation
		loadingProgressBar.startAnimation(moveAnimation);
	}

	// ads
	private void revealAdViewsHolder(boolean reveal) {
		RelativeLayout localHolder = (RelativeLayout) findViewById(R.id.localAdHolder);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		RelativeLayout bottomBannerHolder = (RelativeLayout) findViewById(R.id.bottomBannerHolder);
		RelativeLayout adMarketView = (RelativeLayout) findViewById(R.id.adMarketView);

		if (reveal == false) {
			SHOWING_BOTTOM_ADS = false;

			bottomBannerHolder.getLayoutParams().height = 0;
			adMarketView.getLayoutParams().height = 0;

			bottomBannerHolder.requestLayout();
			adMarketView.requestLayout();

			bottomBannerHolder.setVisibility(View.INVISIBLE);
		} else {
			SHOWING_BOTTOM_ADS = true;

			int actualHeight = 0;
			if (Globals.adsType1 == 0 || Globals.adsType1 == 3 || Globals.adsType1 == 4)
				actualHeight = Globals.dpPixels(70);
			else
				actualHeight = Globals.dpPixels(50);

			bottomBannerHolder.getLayoutParams().height = actualHeight;
			bottomBannerHolder.setVisibility(View.VISIBLE);

			int actualAmpHeight = 0;
			if (Globals.adsType1 == 0)
				actualAmpHeight = Globals.dpPixels(70);
			else
				actualAmpHeight = 0;

			adMarketView.getLayoutParams().height = actualAmpHeight;

			localHolder.setVisibility(View.INVISIBLE);
		}

		swipe.requestLayout();
	}

	/**
	 * Only ad type 0 fetches the bottom ad here; it becomes visible after a successful load.
	 */
	private void showBottomAds() {
		if (Globals.adsType1 == 0) {
			LoadAdMarketplaceAdTask loadAdMarketplaceAdTask = new LoadAdMarketplaceAdTask();
			loadAdMarketplaceAdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * A WebView can only be created on the UI thread, so the user agent is filled in
	 * asynchronously and the first call may still return the fixed fallback string.
	 */
	private String AMP_defineUserAgent() {
		if (Globals.ADMARKETPLACE_USERAGENT.length() == 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					Globals.ADMARKETPLACE_USERAGENT = new WebView(SearchResults_cPro.this).getSettings().getUserAgentString();
				}
			});
		}

		// if user agent is set ok, use it -- otherwise use what is below
		String user_agent = (Globals.ADMARKETPLACE_USERAGENT.length() > 0) ? Globals.ADMARKETPLACE_USERAGENT
				: "Mozilla/5.0 (Linux; Android 5.0.2; Android SDK built for x86 Build/LSY66K) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/37.0.0.0 Mobile Safari/537.36";

		return user_agent;
	}

	/**
	 * Taps count only while a bottom ad is showing; the external browser is tried first when
	 * configured, with the in-app view as fallback.
	 */
	private void AMP_click() {
		if (SHOWING_BOTTOM_ADS) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "14")); // amp click

			if (ampExternalBrowser) {
				boolean success = Globals.externalAMPbrowser(AMP_clickUrl, this);

				if (success == false)
					internalAMPbrowser();
			} else
				internalAMPbrowser();
		}
	}

	private void internalAMPbrowser() {
		if (AMP_clickUrl.length() > 0) {
			Intent adMarketplaceWebViewIntent = new Intent(this, AMPView.class);
			adMarketplaceWebViewIntent.putExtra("url", AMP_clickUrl);
			startActivityForResult(adMarketplaceWebViewIntent, 9017);
		}
	}

	/**
	 * Click target of the current bottom ad, set by LoadAdMarketplaceAdTask; empty means
	 * internalAMPbrowser opens nothing.
	 */
	private String AMP_clickUrl;

	private void adMarketplaceWebViewReturn() {
		// hide the ad holder after returning from the ad view
		revealAdViewsHolder(false);
	}

	/**
	 * Fetches the bottom ad. A response with at least five parts fills title, description and
	 * display URL and keeps part 2 as the click URL; anything else collapses the ad area.
	 */
	private class LoadAdMarketplaceAdTask extends AsyncTask<Void, Void, String> {
		String separator = "--###--";

		public void onPreExecute() {
		}

		public String doInBackground(Void... params) {
			String user_agent = AMP_defineUserAgent();
			String AMP_result = AMPEngine.fetchAMPlisting(user_agent, "&sub1=banner&sub2=android",
					Globals.currentQueryString);
			return AMP_result;
		}

		public void onPostExecute(String results) {
			if (exiting == false) {
				AMP_clickUrl = "";
				boolean adSuccess = false;

				if (results.contains(separator)) {
					String[] parts = StringUtils.splitByWholeSeparator(results, separator);
					if (parts.length >= 5) {
						((TextView) findViewById(R.id.AMPtitle)).setText(parts[0]);
						((TextView) findViewById(R.id.AMPdescription)).setText(parts[1]);
						((TextView) findViewById(R.id.AMPurl)).setText(parts[3]);
						AMP_clickUrl = parts[2];
						adSuccess = true;
					}
				}

				if (adSuccess) {
					revealAdViewsHolder(true);
				} else {
					revealAdViewsHolder(false);
				}
			}
		}
	}

	// inlisting elements
	private class LoadAdDisplayAdMarketplaceTask extends AsyncTask<Void, Void, String> {
		String separator = "--###--";

		public void onPreExecute() {
			inlisting_AMP_AdLoading = true;
		}

		public String doInBackground(Void... params) {
			inlisting_AMP_AdLoading = true;
			String user_agent = AMP_defineUserAgent();
			String AMP_result = AMPEngine.fetchAMPlisting(user_agent, "&sub1=banner&sub2=android&sub3=inlisting",
					Globals.currentQueryString);

			return AMP_result;
		}

		public void onPostExecute(String results) {
			if (exiting == false) {
				String inlisting_AMP_clickUrl = "";
				String inlisting_AMP_title = "", inlisting_AMP_description = "", inlisting_AMP_url = "";

				if (results.contains(separator)) {
					String[] parts = StringUtils.splitByWholeSeparator(results, separator);
					if (parts.length >= 5) {
						inlisting_AMP_title = parts[0];
						inlisting_AMP_description = parts[1];
						inlisting_AMP_clickUrl = parts[2];
						inlisting_AMP_url = parts[3];
					}
				}

				inlisting_AMP_AdLoading = false;
				if (inlisting_AMP_clickUrl.length() > 0) {
					inlisting_AMP_AdStr = inlisting_AMP_title + separator + inlisting_AMP_description + separator
							+ inlisting_AMP_clickUrl + separator + inlisting_AMP_url;

					broadcastInlistingAMPAd();
				}
			}
		}
	}

	/**
	 * Sends the cached in-listing ad to listeners; nothing is sent while the cache is empty.
	 */
	private void broadcastInlistingAMPAd() {
		if (inlisting_AMP_AdStr.length() > 0) {
			Intent intent = new Intent("InlistingAMPAd");
			intent.putExtra("inlisting_AMP_AdStr", inlisting_AMP_AdStr);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// MAP VIEW - map browser view
	private GoogleMap mMap;
	/**
	 * Animation of the map item viewer's progress bar, kept so it can be cancelled.
	 */
	TranslateAnimation mapItemViewListingDownloadingProgressAnimation = null;

	/**
	 * Hides the map, removes its fragment, forgets markers and the map object, and redraws the
	 * grid.
	 */
	private void closeMapBrowser() {
		map_browser_open = false;

		RelativeLayout mapHolder = (RelativeLayout) findViewById(R.id.map_holder);
		mapHolder.setVisibility(View.GONE);

		FragmentManager fm = getSupportFragmentManager();
		SupportMapFragment supportMapFragment = (SupportMapFragment) fm.findFragmentByTag("mapFragment");
		if (supportMapFragment != null)
			fm.beginTransaction().remove(supportMapFragment).commit();

		clearMapParameters();

		mMap = null;
		gridViewReset();
	}

	/**
	 * Resets the markers and recenters the tracked view on the search location with zero span, so
	 * the first placed marker widens it.
	 */
	private void clearMapParameters() {
		mapMarker.clear();
		highlightedMarker.clear();

		map_center_lat = Globals.searchLocation.latitude;
		map_center_lon = Globals.searchLocation.longitude;
		map_delta_lat = 0;
		map_delta_lon = 0;
	}

	// map view
	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// My-location needs the location permission; without it the call throws SecurityException
		// and the map runs without the location layer.
		try {
			mMap.setMyLocationEnabled(true);
		} catch (SecurityException e) {
		}

		mMap.setTrafficEnabled(true);
		recenterMap(Globals.searchLocation.latitude, Globals.searchLocation.longitude, 0.5, 0.5, false, false);

		mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
			@Override
			public void onCameraMoveStarted(int reason) {
				// hide the item view unless the move comes from the app's own
				// camera animation
				if (reason != GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
					hideItemView();
				}
			}
		});

		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				markerTapped(marker);
				return true;
			}
		});

		refreshMap();
	}

	/**
	 * Shows the map holder, adds a new map fragment and waits for onMapReady; the load-more block
	 * appears only when another page exists.
	 */
	private void openMapBrowser() {
		map_browser_open = true;

		RelativeLayout mapHolder = (RelativeLayout) findViewById(R.id.map_holder);
		mapHolder.setVisibility(View.VISIBLE);

		FragmentManager fm = getSupportFragmentManager();
		SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
		fm.beginTransaction().add(R.id.map_browser_placeholder, supportMapFragment, "mapFragment").commit();
		MapsInitializer.initialize(this);
		supportMapFragment.getMapAsync(this);

		// load more block
		setMapBrowserLoadMoreBlockVisibility();
		((RelativeLayout) findViewById(R.id.loadMoreFromMapBrowser)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadMoreFromMapBrowser();
			}
		});
	}

	/**
	 * Fits the camera to the center plus or minus half of each span and stores the new view.
	 * Values not above -900000 are rejected. Unless forceSmallSpan is set, spans are raised to at
	 * least 0.4 degrees, and they are capped at 179. Example: center 40, -75 with 1-degree spans
	 * gives corners 39.5, -75.5 and 40.5, -74.5.
	 */
	private void recenterMap(double center_lat, double center_lon, double delta_lon, double delta_lat, boolean animate,
			boolean forceSmallSpan) {
		if (center_lon > -900000 && center_lat > -900000 && delta_lat > -900000 && delta_lon > -900000) {
			if (forceSmallSpan == false) {
				if (delta_lat < 0.4)
					delta_lat = 0.4;
				if (delta_lon < 0.4)
					delta_lon = 0.4;
			}

			if (delta_lat > 179)
				delta_lat = 179;
			if (delta_lon > 179)
				delta_lon = 179;

			LatLng southwest = new LatLng(center_lat - delta_lat / 2.0d, center_lon - delta_lon / 2.0d);
			LatLng northeast = new LatLng(delta_lat / 2.0d + center_lat, delta_lon / 2.0d + center_lon);
			LatLngBounds bounds = new LatLngBounds(southwest, northeast);

			if (animate)
				mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
			else
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));

			map_center_lat = center_lat;
			map_center_lon = center_lon;
			map_delta_lat = delta_lat;
			map_delta_lon = delta_lon;

			SettingsGlobals.saveLastMapLocation(this, bounds);
		}
	}

	/**
	 * Re-plots markers and refreshes the load-more block after listings change.
	 */
	private void refreshMap() {
		plotMapItems();
		setMapBrowserLoadMoreBlockVisibility();
	}

	/**
	 * Coordinates within 0.01 of zero count as missing; such listings are geocoded from their
	 * location text once, as geoRequested blocks repeats.
	 */
	private void plotMapItems() {
		for (int i_listing = 0; i_listing < cListings.size(); i_listing++) {
			cProListing cListing = cListings.get(i_listing);

			if (Math.abs(cListing.latitude) > 0.01 || Math.abs(cListing.longitude) > 0.01) {
				placeItemOnTheMap(i_listing, cListing.latitude, cListing.longitude);
			} else if (cListing.location.length() > 0 && cListing.geoRequested == false) {
				// look up Google the approximate location and place the marker
				cListing.geoRequested = true;
				new GeolocateListingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i_listing);
			}
		}
	}

	/**
	 * Looks up a listing's location text with the public geocoding service and takes the first
	 * lat/lng pair in the XML; when it succeeds, onPostExecute stores the coordinates and places
	 * the marker.
	 */
	private class GeolocateListingTask extends AsyncTask<Integer, Void, String> {
		int i_listing;
		double lat = 0, lon = 0;

		public void onPreExecute() {
		}

		public String doInBackground(Integer... params) {
			i_listing = params[0];
			if (i_listing < 0 || i_listing >= cListings.size())
				return "";

			cProListing cListing = cListings.get(i_listing);
			String location = cListing.location;
			String geoUrl;
			try {
				geoUrl = "http://maps.googleapis.com/maps/api/geocode/xml?address="
						+ URLEncoder.encode(location, "UTF-8") + "&sensor=false";
			} catch (UnsupportedEncodingException e) {
				return "";
			}

			String html = FetchHttpData.fetch2(geoUrl);
			Pattern pattern = Pattern.compile(".+?<location.+?<lat>([^<]+?)<.+?<lng>([^<]+?)<");
			Matcher matcher = pattern.matcher(html);
			if (matcher.find()) {
				lat = Globals.parseBoundedDouble(matcher.group(1), 0.0d, -Double.MAX_VALUE, Double.MAX_VALUE);
				lon = Globals.parseBoundedDouble(matcher.group(2), 0.0d, -Double.MAX_VALUE, Double.MAX_VALUE);
			}

			return "";
		}

		public void onPostExecute(String results) {
			if (i_listing >= 0 && i_listing < cListings.size() && (Math.abs(lat) > 0.01 || Math.abs(lon) > 0.01)) {
				cListings.get(i_listing).latitude = lat;
				cListings.get(i_listing).longitude = lon;

				placeItemOnTheMap(i_listing, lat, lon);
			}
		}
	}

	/**
	 * Offsets the marker by 0.01 to 0.025 degrees in a random direction so listings at the same
	 * spot do not overlap, adds it once per listing, and widens the view to 2.3 times the marker's
	 * distance from the center: a marker 0.3 degrees north needs a 0.69-degree span.
	 */
	private void placeItemOnTheMap(int i_listing, double item_lat, double item_lon) {
		if (mMap == null)
			return;

		double deltaDist = .05;
		double R = deltaDist * (0.2 + 0.3 * Math.random()); // vary the distance
		double alpha = Math.toRadians(360 * Math.random());

		item_lat = item_lat + R * Math.cos(alpha);
		item_lon = item_lon + R * Math.sin(alpha);

		LatLng markerLocation = new LatLng(item_lat, item_lon);

		String key = "" + i_listing;
		if (mapMarker.containsKey(key) == false) {
			Marker marker = placeAMarker(markerLocation, i_listing, true);
			marker.setTag("" + i_listing);

			if (marker != null)
				mapMarker.put(key, marker);
		}

		// recenter the map
		double deltaLat = 1.15 * Math.abs(item_lat - map_center_lat) * 2;
		double deltaLon = 1.15 * Math.abs(item_lon - map_center_lon) * 2;
		if (deltaLat > map_delta_lat || deltaLon > map_delta_lon) {
			double d_lat = (deltaLat > map_delta_lat) ? deltaLat : map_delta_lat;
			double d_lon = (deltaLon > map_delta_lon) ? deltaLon : map_delta_lon;
			recenterMap(map_center_lat, map_center_lon, d_lat, d_lon, true, false);
		}
	}

	/**
	 * Adds a marker with the purple pin; the decoded bitmap is recycled once the descriptor has
	 * been made from it.
	 */
	private Marker placeAMarker(LatLng markerLocation, final int i_listing, boolean animate) {
		MarkerOptions markerOptions = new MarkerOptions().position(markerLocation);

		BitmapFactory.Options bitmap_options = new BitmapFactory.Options();
		bitmap_options.inMutable = true;

		Bitmap pin_bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.pin_purple, bitmap_options);
		if (pin_bitmap != null) {
			markerOptions = markerOptions.icon(BitmapDescriptorFactory.fromBitmap(pin_bitmap));
			pin_bitmap.recycle();
		}

		Marker new_marker = mMap.addMarker(markerOptions);

		if (animate)
			animateMarker(new_marker);

		return new_marker;
	}

	/**
	 * Drops the marker from 25 px above its place to its position with a bounce over one second,
	 * stepping every 16 ms.
	 */
	public void animateMarker(final Marker marker) {
		final Handler handler = new Handler();
		final long startTime = SystemClock.uptimeMillis();

		final Projection proj = mMap.getProjection();
		final LatLng markerLatLng = marker.getPosition();
		Point startPoint = proj.toScreenLocation(markerLatLng);
		startPoint.offset(0, -25);
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);

		final Interpolator interpolator = new BounceInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - startTime;
				float t = interpolator.getInterpolation((float) elapsed / 1000);
				double lng = t * markerLatLng.longitude + (1 - t) * startLatLng.longitude;
				double lat = t * markerLatLng.latitude + (1 - t) * startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));

				if (t < 1.0) {
					// Post again 16ms later.
					handler.postDelayed(this, 16);
				}
			}
		});
	}

	/**
	 * Starts the same repeating slide indicator inside the map item viewer, cancelling any earlier
	 * one.
	 */
	private void startMapItemViewLoadingProgressIndicator() {
		RelativeLayout itemViewer = (RelativeLayout) findViewById(R.id.item_viewer);
		RelativeLayout loadingProgressBar = (RelativeLayout) itemViewer.findViewById(R.id.listingLoadingProgressBar);
		RelativeLayout loadingProgressBarIndicator = (RelativeLayout) itemViewer
				.findViewById(R.id.listingLoadingProgressBarIndicator);

		if (loadingProgressBar == null || loadingProgressBarIndicator == null)
			return;

		if (mapItemViewListingDownloadingProgressAnimation != null) {
			mapItemViewListingDownloadingProgressAnimation.cancel();
			mapItemViewListingDownloadingProgressAnimation = null;
		}

		loadingProgressBar.setVisibility(View.VISIBLE);
		loadingProgressBar.setBackgroundColor(Color.argb(85, 0, 0, 0));

		mapItemViewListingDownloadingProgressAnimation = new TranslateAnimation((int) (20 * Globals.density + 0.5f),
				Globals.widthPx + (int) (20 * Globals.density + 0.5f), 0, 0);
		mapItemViewListingDownloadingProgressAnimation.setDuration(2000);
		mapItemViewListingDownloadingProgressAnimation.setFillAfter(true);
		mapItemViewListingDownloadingProgressAnimation.setRepeatCount(Animation.INFINITE);
		mapItemViewListingDownloadingProgressAnimation.setRepeatMode(Animation.INFINITE);

		loadingProgressBarIndicator.startAnimation(mapItemViewListingDownloadingProgressAnimation);
	}

	/**
	 * Stops the item viewer's indicator and hides its bar.
	 */
	public void stopMapItemViewLoadingProgressIndicator() {
		RelativeLayout itemViewer = (RelativeLayout) findViewById(R.id.item_viewer);
		RelativeLayout loadingProgressBar = (RelativeLayout) itemViewer.findViewById(R.id.listingLoadingProgressBar);
		RelativeLayout loadingProgressBarIndicator = (RelativeLayout) itemViewer
				.findViewById(R.id.listingLoadingProgressBarIndicator);

		if (loadingProgressBar == null || loadingProgressBarIndicator == null)
			return;

		if (mapItemViewListingDownloadingProgressAnimation != null) {
			mapItemViewListingDownloadingProgressAnimation.cancel();
			mapItemViewListingDownloadingProgressAnimation = null;
		}

		loadingProgressBarIndicator.clearAnimation();
		loadingProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Clears the selection, restores plain pins and fades the item viewer out over 250 ms before
	 * emptying it.
	 */
	private void hideItemView() {
		dehighlightMarkers();
		map_item_selected_i_listing = -1;

		final RelativeLayout item_viewer = (RelativeLayout) findViewById(R.id.item_viewer);

		item_viewer.animate().alpha(0.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				item_viewer.setVisibility(View.GONE);
				item_viewer.setAlpha(1.0f);
				item_viewer.removeAllViews();
			}
		});
	}

	private void map_item_clicked(int i_listing) {
		if (i_listing < 0 || i_listing >= cListings.size())
			return;

		showSelected(i_listing);
	}

	/**
	 * Keys are copied to an array first so entries can be removed from highlightedMarker while
	 * iterating.
	 */
	private void dehighlightMarkers() {
		Set<String> keyS = highlightedMarker.keySet();
		String[] keys = keyS.toArray(new String[keyS.size()]);
		for (String key : keys) {
			if (mapMarker.containsKey(key)) {
				mapMarker.get(key).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_purple));
				highlightedMarker.remove(key);
			}
		}
	}

	/**
	 * Highlights the tapped marker and fills the item viewer with a list row for its listing;
	 * tapping the viewer opens the listing. Markers whose tag is not a valid index are ignored.
	 */
	private void markerTapped(Marker marker) {
		int i_listing = Globals.parseBoundedInteger(marker.getTag().toString(), -1, -1, Integer.MAX_VALUE);
		if (i_listing < 0 || i_listing >= cListings.size())
			return;

		dehighlightMarkers();
		marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
		highlightedMarker.put("" + i_listing, "1");
		map_item_selected_i_listing = i_listing;

		// determine the cListing to display
		cProListing cListing = cListings.get(i_listing);

		// find the layout
		RelativeLayout item_viewer = (RelativeLayout) findViewById(R.id.item_viewer);
		item_viewer.removeAllViews();
		item_viewer.setVisibility(View.VISIBLE);
		item_viewer.setAlpha(1.0f);

		// inflate a listing row into the viewer
		View embeddedView = this.getLayoutInflater().inflate(R.layout.row_cpro, null, false);
		embeddedView.setTag("item_view");
		item_viewer.addView(embeddedView);

		item_viewer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				map_item_clicked(i_listing);
			}
		});

		((RelativeLayout) item_viewer.findViewById(R.id.topLayout)).setVisibility(View.GONE);
		((RelativeLayout) item_viewer.findViewById(R.id.tapToUnhide)).setVisibility(View.GONE);
		((RelativeLayout) item_viewer.findViewById(R.id.moreAds)).setVisibility(View.GONE);
		((ImageView) item_viewer.findViewById(R.id.newTag)).setVisibility(View.GONE);

		String priceStr = cListing.price.toString().trim();
		if (priceStr.length() > 0)
			priceStr = "<font color='#aaaaaa'>$" + priceStr.substring(0, Math.min(25, priceStr.length())) + "</font>";
		((TextView) item_viewer.findViewById(R.id.price)).setText(Html.fromHtml(priceStr));
		if (priceStr.length() == 0)
			((TextView) item_viewer.findViewById(R.id.price)).setVisibility(View.GONE);
		else
			((TextView) item_viewer.findViewById(R.id.price)).setVisibility(View.VISIBLE);

		((TextView) item_viewer.findViewById(R.id.time)).setText(cListing.timeSince);
		((TextView) item_viewer.findViewById(R.id.dateLocation)).setText(cListing.location1);

		Spanned htmlDescription = Html.fromHtml("<b><font color=#ba0000>" + cListing.title + "</font></b><br>"
				+ cListing.text);
		((TextView) item_viewer.findViewById(R.id.description)).setText(htmlDescription);

		if (emptyPhoto == null)
			emptyPhoto = this.getResources().getDrawable(R.drawable.emptyphoto);
		((ImageView) item_viewer.findViewById(R.id.image)).setImageDrawable(emptyPhoto);
		String imgKey = "" + i_listing;
		// Uses the cached thumbnail when present; otherwise starts a download, and
		// ImageDownloadTask calls insertMapItemPhoto when it finishes for the selected listing.
		if (cacheImageList.containsKey(imgKey) && imageCache.containsKey(imgKey))
			((ImageView) item_viewer.findViewById(R.id.image)).setImageBitmap(imageCache.get(imgKey));
		else if (cListing.imgurl.length() > 0 && cListing.loadingBitmap == false && cListing.finishedLoadingBitmap == false) {
			// stream the photo
			cListing.loadingBitmap = true;
			startMapItemViewLoadingProgressIndicator();
			imageDownloadCount++;
			ImageDownloadTask imageDownloadTask = new ImageDownloadTask();
			bgTasks.add(imageDownloadTask);
			imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i_listing);
		}

		if (cListing.loadingBitmap == false)
			stopMapItemViewLoadingProgressIndicator();
	}

	/**
	 * Puts the finished thumbnail into the item viewer for the selected listing and stops its
	 * progress indicator.
	 */
	private void insertMapItemPhoto() {
		int i_listing = map_item_selected_i_listing;
		if (i_listing < 0 || i_listing >= cListings.size())
			return;

		cProListing cListing = cListings.get(i_listing);
		RelativeLayout item_viewer = (RelativeLayout) findViewById(R.id.item_viewer);
		item_viewer.setVisibility(View.VISIBLE);

		if (item_viewer.getVisibility() == View.VISIBLE) {
			View embeddedView = item_viewer.findViewWithTag("item_view");
			if (embeddedView != null) {
				String imgKey = "" + i_listing;
				if (cacheImageList.containsKey(imgKey) && imageCache.containsKey(imgKey)) {
					((ImageView) item_viewer.findViewById(R.id.image)).setImageBitmap(imageCache.get(imgKey));
				}
				stopMapItemViewLoadingProgressIndicator();
			}
		}
	}

	/**
	 * The block appears only when another page exists, and is reset to its idle look with the
	 * title shown and the spinner hidden.
	 */
	private void setMapBrowserLoadMoreBlockVisibility() {
		boolean have_more = areMoreResultsAvailable();
		((RelativeLayout) findViewById(R.id.loadMoreFromMapBrowser)).setVisibility((have_more) ? View.VISIBLE
				: View.GONE);
		((TextView) findViewById(R.id.loadMoreMapTitle)).setVisibility(View.VISIBLE);
		((ProgressBar) findViewById(R.id.loadMoreSpinner)).setVisibility(View.INVISIBLE);
	}

	/**
	 * Starts the next page from the map and swaps the title for the spinner; refreshMap restores
	 * the idle look once results arrive.
	 */
	private void loadMoreFromMapBrowser() {
		if (!parsingMore && !performingSearch) {
			parsingMore = true;
			showMore();
			((TextView) findViewById(R.id.loadMoreMapTitle)).setVisibility(View.INVISIBLE);
			((ProgressBar) findViewById(R.id.loadMoreSpinner)).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens a backpage listing in its viewer with request code 9011, passing the listing through
	 * Globals.tempCProListingReference with its index and the total count.
	 */
	private void openBackpageListing(int i_listing) {
		if (i_listing >= 0 && i_listing < cListings.size()) {
			cProListing cListing = cListings.get(i_listing);
			Globals.tempCProListingReference = cListing;

			Intent adPageIntent = new Intent(this, BackpageAdDisplay.class);
			adPageIntent.putExtra("nListings", cListings.size());
			adPageIntent.putExtra("iListing", i_listing);
			adPageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(adPageIntent, 9011);
		}
	}

	/**
	 * Opens a cpro listing with request code 9011 after sending the open event; the listing itself
	 * goes through Globals.tempCProListingReference.
	 */
	private void openCProListing(int i_listing) {
		if (i_listing >= 0 && i_listing < cListings.size()) {
			cProListing cListing = cListings.get(i_listing);
			Globals.tempCProListingReference = cListing;

			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "2"));

			Intent cProListingDisplay = new Intent(this, CProListingDisplay.class);
			cProListingDisplay.putExtra("nListings", cListings.size());
			cProListingDisplay.putExtra("iListing", i_listing);
			cProListingDisplay.putExtra("inFavorites", false);
			cProListingDisplay.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(cProListingDisplay, 9011);
		}
	}

	/**
	 * Chooses the viewer by the listing's backpage flag; out-of-range indexes are ignored.
	 */
	public void showSelected(int i_listing) {
		if (i_listing >= 0 && i_listing < cListings.size()) {
			cProListing cListing = cListings.get(i_listing);
			if (cListing.backpage_listing)
				openBackpageListing(i_listing);
			else
				openCProListing(i_listing);
		}
	}
}
