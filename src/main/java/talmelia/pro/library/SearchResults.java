/*
 * Runs the search results screen. For the current city in cityData, a background
 * ParseCurrentCityTask fetches one result page and parses it, as RSS or as HTML, into Ad objects
 * appended to listings; AdsListAdapter then shows them in a GridView in list, photo row or photo
 * wall layout. DataLoadingDaemon, a polling thread, watches the visible grid positions and starts
 * listing page downloads first and thumbnail downloads after, and cropped thumbnails go into
 * imageCache under "city:position" keys. newSessionId sets sessionId and Globals.searchSessionId
 * together, and background steps compare the two so they stop once the global holds another value.
 * The same screen also lists Favorites, and hosts the search box, slide-out menu, neighborhood
 * filter, saved search and notifier entry points, and two text ads fetched through AMPEngine.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import talmelia.pro.library.account.PostAnAd;
import talmelia.pro.library.ads.Ad;
import talmelia.pro.library.ads.CityAds;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;
import talmelia.pro.library.map.MapBrowser;
import talmelia.pro.library.map.ResultsOnMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/* the Results Views activity */
public class SearchResults extends Activity implements View.OnClickListener, OnDialogDoneListener {

	/**
	 * The daemon raises this before each Ad.fetchAd call. The "clAd-event" broadcast and
	 * HtmlDownloadTask lower it, never below zero. The daemon starts a new listing download only
	 * while the count is under 15.
	 */
	int                        	htmlDownloadCount = 0;                     // holds the count of how many listings' pages are being downloaded
	/**
	 * Raised on the UI thread as each ImageDownloadTask is queued and lowered in its
	 * onPostExecute, never below zero. The daemon queues more only while this count plus the
	 * images it queued in the same pass stays under 10.
	 */
	int                        	imageDownloadCount = 0;                    // holds the count of how many Bitmap images are currently being downloaded
    /**
     * Set together with Globals.searchSessionId by newSessionId. Parsers, tasks and the adapter
     * compare the two and stop when the global holds another value.
     */
    public int                 	sessionId;                               // holds a temporary ID that identifies the current session
    /**
     * searchButtonPressed sets this to true and restartTheSearch reads it and clears it, so a
     * refined search stays on the current city instead of going back to the first one.
     */
    private boolean            	stayInTheCurrentCity = false;

    /**
     * Decided once in onCreate for search mode. It gates the bottom banner reload in
     * searchButtonPressed.
     */
    private boolean             ALLOWED_TO_SHOW_ADS = false;            // used to hold the value indicating whether showing local results ads is allowed
    /**
     * Tri-state cache of Globals.shouldBlockImages for the list view: -1 not yet computed, 1 hide
     * the image column, 0 show it. insertPhoto computes it lazily, and resetSession puts it back
     * to -1 so a new category is looked up again.
     */
    private int                 blockingImages = -1;
    /**
     * Only copied into Globals.currentQueryString when a search is submitted. Until then, the
     * swipe refresh, the nearby toggle and closing the search box discard typed text in favour of
     * the last submitted query.
     */
    private String             	currentQueryString = "";              // holds the current search string as the user types it
	
    /**
     * Index into cityData. It is also the first part of every image cache key, and it is the value
     * written into each Ad's ad_city.
     */
    private int                 iCity = 0;                              // current city we're in
    public ArrayList<CityAds>   cityData = new ArrayList<CityAds>();   	// array of CityAds objects, one for each city to parse
    public ArrayList<Ad>  		listings = new ArrayList<Ad>();   	// holds the array of Ad items for every listing
    /**
     * Holds ParseCurrentCityTask and ImageDownloadTask instances. Each removes itself in
     * onPostExecute, and stopBackgroundTasks cancels whatever is left.
     */
    private ArrayList<AsyncTask<?,?,?>> bgTasks = new ArrayList<AsyncTask<?,?,?>>();  // temporarily holds the running background tasks

	RelativeLayout	header;									// City / nextPagination button container
	Button 			prev;									// previous city button
	Button 			next;									// next city button
	TextView 		resultsCount;							// shows how many listings are displayed
	TextView 		cityTitle;								// city name
	TextView 		cityUrl;								// URL of the current city
    Button               	nhoodBtn;                           // a "Neighborhood Options" button for cities which have neighborhoods

	/**
	 * Column count depends on the column width (320 dp or 160 dp) and the screen width, so it is
	 * only known after layout.
	 */
	GridView adsList;												// the list view object holding all the listings
	AdsListAdapter adsAdapter;										// the adapter used to display the listings

    /**
     * Duration in milliseconds of the search box and slide-out menu animations.
     */
    private static int ANIMATION_TIME = 250;
    
    /**
     * Stays -1 until the global layout listener sees laid-out children. updateRowHiddenStatus
     * queues cells until it is at least 1.
     */
    private int nColumns = -1;                                      // used to hold the number of columns in the listing's view
    /**
     * Keyed by grid position and filled by populateCell each time a cell is drawn, so positions
     * that were never drawn have no entry.
     */
    private HashMap<Integer, Boolean> cellHiddenStatus = new HashMap<Integer, Boolean>();         // will hold a true/false value for each listing corresponding to whether it's currently hidden or not
    /**
     * Keyed by cell position rather than by row number. Every cell of a row receives the same
     * value, so any cell can be used to look up its row.
     */
    private HashMap<Integer, Boolean> rowHiddenStatus = new HashMap<Integer, Boolean>();         // will keep the hidden status of each row
    /**
     * Positions waiting for a row check. They pile up while nColumns is unknown and are drained on
     * the first call after the column count is set.
     */
    private ArrayList<Integer> updateCellHiddenStatusQueue = new ArrayList<Integer>();    // will keep the list of status queries coming in
    /**
     * Memo for isInFavorites so the favorites list is not scanned on every bind. It is cleared
     * whenever favorites may have changed: refreshDataView, resetSession, and the return from the
     * listing screen.
     */
    private HashMap<Integer, Boolean> cellFavoriteStatus = new HashMap<Integer, Boolean>();     // will hold a true/false favorite status value for each line on the page

    /**
     * insertPhoto uses a thumbnail only when its key is in both this map and imageCache, so the
     * eviction hook, resetImageCache and removePostings keep the two in step.
     */
    private HashMap<String, String> cacheImageList = new HashMap<String,String>();   // image codes list, cleared together with the image cache
    
	/**
	 * Created in onCreate and run on its own Thread; onDestroy sets its shouldStop flag.
	 */
	private DataLoadingDaemon loadingDaemon = null;                   // fetches listing pages and thumbnails of the visible rows

	/*
	 * Thumbnails by "iCity:adId" (see loadPhoto). Past MAX_IMAGES the oldest one is dropped, together
	 * with its cacheImageList entry, and its listing is marked so the loading daemon fetches it again.
	 */
	LinkedHashMap<String, Bitmap> imageCache = new LinkedHashMap<String, Bitmap>() {
		private static final long serialVersionUID = 1L;

		// Called by put after each insert; access order is insertion order. Example: with
		// MAX_IMAGES at 100, the 101st put removes the first key stored. The key "2:37" splits
		// into ["2","37"], so listing 37 of the current listings is looked up whatever city the
		// key names. Its flags are reset only if its image had finished, which makes the daemon
		// request that thumbnail again once it is near the screen.
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> entry) {
			boolean shouldTrim = (size() > MAX_IMAGES);
			if (shouldTrim) {
				String[] parts = entry.getKey().split(":");
				int position = Integer.parseInt(parts[parts.length - 1]);
				// The listings may have been cleared or rebuilt since the thumbnail was stored, so
				// the index is checked before use.
				if (position < listings.size()) {
					Ad ad = listings.get(position);
					if (ad != null && ad.adFinishedLoadingBitmap) {
						ad.adFinishedLoadingBitmap = false;
						ad.adLoadingBitmap = false;
					}
				}
				cacheImageList.remove(entry.getKey());
			}
			return shouldTrim;
		}
	};

	/*
	 * Listing downloads started by the loading daemon (Ad.fetchAd) report back here, and AdDisplay
	 * asks here for an in-listing AdMarketplace ad
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("clAd-event")) {
				String messageSessionIdStr = intent.getStringExtra("sessionId");
				// The extra has the form "session:" followed by the id. A broadcast for any other
				// session is ignored and does not lower htmlDownloadCount.
				if (messageSessionIdStr != null && messageSessionIdStr.equals("session:" + Globals.searchSessionId)) {
					htmlDownloadCount--;
					if (htmlDownloadCount < 0) htmlDownloadCount = 0;
					try {
						// Redraws the cell only if it is on screen. Non-numeric i_city or i_ad
						// extras are dropped by the empty catch.
						resetListingAfterParsing(Globals.searchSessionId, Integer.parseInt(intent.getStringExtra("i_city")),
								Integer.parseInt(intent.getStringExtra("i_ad")));
					} catch (NumberFormatException e) { }
				}
			} else if (action.equals("LoadAdDisplayAdMarketplace")) {
				// "1" asks for a new ad; otherwise the stored one is sent again, and fetched only if there is none
				if ("1".equals(intent.getStringExtra("refreshAd")) || inlisting_AMP_AdStr.length() == 0) {
					// Stops a second fetch from starting while one is running. The running task
					// broadcasts its result when it finishes, but only if the ad it got has a
					// click URL.
					if (!inlisting_AMP_AdLoading) {
						new LoadAdDisplayAdMarketplaceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} else {
					broadcastInlistingAMPAd();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Pixel sizes rounded to the nearest pixel; at density 2.0, dp320 is 640 px and dp160 is
		// 320 px. They are used as grid column widths.
		dp320 = (int) (320 * Globals.density + 0.5f);
		dp160 = (int) (160 * Globals.density + 0.5f);
		// favorites are always shown as a list
		RES_VIEW_TYPE = Globals.displayAsFavorites ? Globals.ViewType.REGULAR : Globals.VIEW_TYPE;

		// The layout must be set before setThumbnailDimensions, which falls back to
		// Globals.widthPx because the grid has no children yet.
		setContentView(R.layout.results);
		setThumbnailDimensions();

		// free version: the upgrade banner
		RelativeLayout localHolder = (RelativeLayout) findViewById(R.id.localAdHolder);
		Button localAd = (Button) findViewById(R.id.localAdButton);
		// The paid version hides the upgrade banner. The free version shows it and routes its
		// button to onClick.
		if (Globals.PAID_VERSION) {
			localHolder.setVisibility(View.INVISIBLE);
		} else {
			localHolder.setVisibility(View.VISIBLE);
			localAd.setOnClickListener(this);
		}

		home = (Button) findViewById(R.id.home);
		home.setOnClickListener(this);
		((Button) findViewById(R.id.AMPbutton)).setOnClickListener(this);
		// Read once, when the screen opens. AMP_click uses it to pick the external or in-app
		// browser.
		ampExternalBrowser = Globals.shouldUseAmpExternalBrowser();

		// the slide-out menu
		((ListView) findViewById(R.id.hiddenMenu)).setAdapter(new HiddenMenuAdapter());
		semiTransparentOverlay = (RelativeLayout) findViewById(R.id.semiTransparentOverlay);
		semiTransparentOverlay.setOnClickListener(this);
		semiTransparentOverlay.setVisibility(View.INVISIBLE);
		view = (Button) findViewById(R.id.view);
		view.setOnClickListener(this);
		Button search = (Button) findViewById(R.id.search);
		search.setOnClickListener(this);
		// In Favorites the view-type button is hidden. The search button is also hidden for saved
		// searches, whose query is fixed by the stored URLs.
		if (Globals.displayAsFavorites) {
			view.setVisibility(View.GONE);
		}
		if (Globals.displayAsFavorites || Globals.fromSavedSearches) {
			search.setVisibility(View.GONE);
		}

		// favorites: title, email and delete buttons
		Button forward = (Button) findViewById(R.id.forward);
		forward.setOnClickListener(this);
		((Button) findViewById(R.id.trash)).setOnClickListener(this);
		// The title and email buttons only apply to Favorites. resetFavoritesDeleteButton later
		// swaps the title with the trash button.
		if (!Globals.displayAsFavorites) {
			findViewById(R.id.title).setVisibility(View.GONE);
			forward.setVisibility(View.GONE);
		}

		// city header
		header = (RelativeLayout) findViewById(R.id.header);
		// Hidden until parseCurrentCity knows which city is shown.
		header.setVisibility(View.GONE);
		prev = (Button) findViewById(R.id.prev);
		prev.setOnClickListener(this);
		next = (Button) findViewById(R.id.next);
		next.setOnClickListener(this);
		resultsCount = (TextView) findViewById(R.id.resultCount);
		cityTitle = (TextView) findViewById(R.id.cityTitle);
		cityUrl = (TextView) findViewById(R.id.cityUrl);
		findViewById(R.id.cityTitleButton).setOnClickListener(this);
		nhoodBtn = (Button) findViewById(R.id.nbrHood);
		nhoodBtn.setOnClickListener(this);
		excludeNearbyBlock = (RelativeLayout) findViewById(R.id.excludeNearbyBlock);
		findViewById(R.id.excludeNearbyButton).setOnClickListener(this);

		// the listings grid; the column count is known once it is laid out
		adsAdapter = new AdsListAdapter();
		adsList = (GridView) findViewById(R.id.resultsGrid);
		adsList.setColumnWidth(RES_VIEW_TYPE == Globals.ViewType.PHOTO_WALL ? dp160 : dp320);
		adsList.setAdapter(adsAdapter);
		// Runs after every layout pass but acts only when the column count changes and cells
		// exist, because setThumbnailDimensions measures the first child. Example: rotating a
		// photo wall from 2 to 3 columns changes the cell width, so the cache is cleared and
		// thumbnails are fetched again at the new size. List-view thumbnails have a fixed size, so
		// their cache is kept.
		adsList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int n = adsList.getNumColumns();
				if (n != nColumns && n >= 1 && adsList.getChildCount() > 0) {
					nColumns = n;
					setThumbnailDimensions();
					if (RES_VIEW_TYPE != Globals.ViewType.REGULAR) {
						resetImageCache();
						triggerImageRedownload();
					}
					gridViewReset();
				}
			}
		});

		// swipe to search again
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// Pull-to-refresh repeats the last submitted search and discards unsubmitted text.
		// Favorites has nothing to fetch, so the spinner is just stopped.
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!Globals.displayAsFavorites) {
					currentQueryString = Globals.currentQueryString;
					searchButtonPressed();
				} else {
					swipeLayout.setRefreshing(false);
				}
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("clAd-event");
		filter.addAction("LoadAdDisplayAdMarketplace");
		// Registered here and unregistered in onDestroy. It receives listing download results and
		// requests for the in-listing ad.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);

		loadingDaemon = new DataLoadingDaemon();
		// The loop only sleeps while dataLoadingShouldPause is set or the grid is empty, so it can
		// start before any results exist.
		new Thread(loadingDaemon).start();

		// the search box
		prepareSearchQueryField();
		((Button) findViewById(R.id.searchButton)).setOnClickListener(this);

		// The banner area starts collapsed to zero height. LoadAdMarketplaceAdTask opens it only
		// when an ad parses.
		revealAdViewsHolder(false);
		if (!Globals.displayAsFavorites) {
			// Ads need user consent from Globals.showAds, the free version, and the ads switch all
			// at once. Only then is the bottom banner requested.
			ALLOWED_TO_SHOW_ADS = Globals.showAds(this) && !Globals.PAID_VERSION && Globals.ACTIVE_ADMARKETPLACE;
			if (ALLOWED_TO_SHOW_ADS) {
				showBottomAds();
			}
			// The search starts before the search counter is raised in informOfLongTaps, which
			// informOfSettingsViewOptions then reads.
			initializeSearchResults();
			informOfLongTaps();
			informOfSettingsViewOptions();
		} else {
			// favorites: one list, no cities
			newSessionId();
			resetImageCache();
			if (Globals.favAdList.size() > 1) {
				sortFavorites();
			}
			synchronized (listings) {
				listings.clear();
				for (int i = 0; i < Globals.favAdList.size(); i++) {
					Ad xAd = (Ad)Globals.favAdList.get(i);
					Ad ad = new Ad(xAd.adTitle, xAd.adURL, xAd.adDate, xAd.adLocation, xAd.adPrice, xAd.adPicImg, xAd.adCat);
					ad.adText = xAd.adText;
					ad.session_id = sessionId;
					ad.ad_city = iCity;
					ad.ad_position = i;
					ad.from_favorites = true;
					listings.add(ad);
					item_checked.add(Boolean.FALSE);
				}
			}
			adsAdapter.notifyDataSetChanged();
		}
	}

	/*
	 * Starts the search of the current city. Opened from a notifier or a saved search, the listings
	 * seen last time are read first, so only the others get the "new" tag.
	 */
	public void initializeSearchResults() {
		// A new session id and an empty thumbnail cache come before the seen list and the fetch,
		// so stale cells and thumbnails are not reused.
		newSessionId();
		resetImageCache();
		notifierSSearchSeen.clear();
		if (Globals.fromAlerts || Globals.fromSavedSearches) {
			// cityData must be rebuilt from the intent first, because the loop below reads one
			// stored id list per city index.
			setCitiesForAds();
			SettingsGlobals.ListType type = (Globals.fromAlerts ? SettingsGlobals.ListType.nn_seen : SettingsGlobals.ListType.ss_seen);
			for (int i_city = 0; i_city < cityData.size(); i_city++) {
				// Ids are stored joined by "::". Each becomes the key "city::id", which
				// populateCell checks to decide on the "new" tag. An empty stored list adds a key
				// with an empty id; populateCell never looks that key up, because it requires a
				// non-empty adNum.
				String idList = SettingsGlobals.readSearchResultsIds(this, type, Globals.i_notifierOrSavedSearch, i_city);
				for (String adNum : idList.split("::")) {
					notifierSSearchSeen.put(i_city + "::" + adNum, "1");
				}
			}
		}
		parseCurrentCity();
	}

	/*
	 * Thumbnail size for loadPhoto: photo views take the cell width less 5dp each side (the screen
	 * width before the grid is laid out), the list view a fixed 118 x 90 dp
	 */
	private void setThumbnailDimensions() {
		int dp5 = (int) (5 * Globals.density + 0.5f);
		// Uses the measured width of the first cell when the grid has one, otherwise the screen
		// width. Example at density 2 with a 720 px cell: photo row gives 700 x 230 and photo wall
		// gives 700 x 300, while the list view is always 236 x 180.
		int viewW = (adsList != null && adsList.getChildCount() > 0) ? adsList.getChildAt(0).getMeasuredWidth() : Globals.widthPx;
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
		// loadPhoto crops each image to this width-to-height ratio before scaling, so thumbnails
		// fill the cell without distortion; 236 x 180 gives about 1.31.
		THUMBNAIL_ASPECT_RATIO = (float) THUMBNAIL_W / THUMBNAIL_H;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets the daemon work again, and redraws cells whose favorite, hidden or seen state may
		// have changed in another screen.
		dataLoadingShouldPause = false;
		if (adsAdapter != null) {
			adsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		// The daemon keeps polling, but while this is set it starts no downloads.
		dataLoadingShouldPause = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (loadingDaemon != null) {
			// The daemon loop sees the flag after its current sleep of at most 500 ms and ends.
			// Tasks already running are not stopped here.
			loadingDaemon.shouldStop = true;
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	/*
	 * This class is used to temporarily cache the neighborhood info for all the cities parsed
	 */
    private class CacheNeighborhoodsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Reads the neighborhood table off the UI thread, then shows or hides the neighborhood
         * button on the UI thread. It is not added to bgTasks, so stopBackgroundTasks does not
         * cancel it.
         */
        @Override
        public Void doInBackground(Void... arg0) {
        	cacheNeighborhoods();
        	return null;
        }
        @Override
        public void onPostExecute(Void result) {
        	checkNeighborhoods();
        }
    }

        
	/**
	 * Direction for animateSearchBoxMove.
	 */
	private enum ShowHide {
		SHOW, HIDE
	};

    /*
     * this will be used to reset the displayed cell of one listing if it is currently visible
     * parameters: i_session - the session_id code for the listing; i_city - the city of the listing; i_ad - the listing index to reset
     */
	private void resetListingAfterParsing(int i_session, int i_city, int i_ad) {
		// A grid position maps to a child view by subtracting the first visible position. Example:
		// with positions 20 to 27 on screen, listing 23 is child 3. A cell that is off screen is
		// left for getView to draw later.
		if (i_session == Globals.searchSessionId && i_ad>=0) {
            int visibleFrom = adsList.getFirstVisiblePosition();
            int visibleTo   = adsList.getLastVisiblePosition();
            if (i_ad>=visibleFrom && i_ad<=visibleTo) {
                adsAdapter.resetCell(i_ad, adsList.getChildAt(i_ad - visibleFrom));
            }
		}
	}

    /*
     * This function resets a session and allows it to start with a fresh page
     */
	public void resetSession(int cleanLevel) {
		// 1. stop all current tasks
		htmlDownloadCount = 16;
		// Both counters are set above the daemon's limits (15 page downloads, 10 images), so it
		// queues nothing new while the tasks are cancelled. They go back to zero once the new
		// session id exists.
		imageDownloadCount = 11;
		stopBackgroundTasks();
		// 2. request a new session id
		newSessionId();
		// A cleared flag lets the "more" cell trigger showMore again for the new session.
		parsingMore = false;
		htmlDownloadCount = 0;
		imageDownloadCount = 0;
		// 3. clean the listings array
		cellFavoriteStatus.clear();
		// The category may have changed, so insertPhoto will look up image blocking again.
		blockingImages = -1;

        // Level 1 empties the listings before a new fetch. finishActivity uses level 0, which
        // keeps them.
        if(cleanLevel == 1) {
            synchronized (listings) {
                listings.clear();
            }
        }
        if(adsList != null && adsAdapter != null)
            adsAdapter.notifyDataSetChanged();
        // Cleared last: thumbnails are keyed by position, and after a reset those positions refer
        // to other listings.
        resetImageCache();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("shouldberestored", true);
        super.onSaveInstanceState(outState);
    }
	
    /*
     * This function will cache the current session results to be restored later
     */
	public void cacheSession() {
        // 1. copy all existing ads into the Globals cachedListings array
        Globals.cachedListings.clear();
        // Copies every Ad with its loading flags cleared, so that after a restore the daemon
        // requests pages and thumbnails again.
        for(Ad ad : listings) {
            Ad adCache = new Ad(ad);
            adCache.adCurrentlyParsing = false;
            adCache.adLoadingBitmap = false;
            adCache.adFinishedLoadingBitmap = false;
            Globals.cachedListings.add(adCache);
        }
        
        // 2. record the advanced parameters about the current session
        Globals.cachedParameters.iCity = iCity;
        // The first visible position is saved so restartSessionInterface can scroll back to it.
        Globals.cachedParameters.scrollToAd = adsList.getFirstVisiblePosition();
        String allNextUrls = "";
        for(int iCity = 0; iCity < cityData.size(); iCity++) {
        	CityAds cityRec = cityData.get(iCity);
        	allNextUrls += (iCity == 0 ? "" : "==");
        	allNextUrls += (cityRec.alreadyParsed ? "1::" : "0::");
        	allNextUrls += cityRec.nextUrl;
        }
        Globals.cachedParameters.allNextUrls = allNextUrls;
	}
	
	
    /*
     * This function will clear out the cached session listings
     */
	public void clearSessionCache() {
        Globals.cachedListings.clear();
	}
	
	
    /*
     * This function will restore cached session settings
     */	
	public void restoreCachedSessionSettings() {
        // 1. copy all existing ads into the listings array
        synchronized (listings) {
            // Positions are numbered again from 0 in cache order, and the session fields are
            // stamped with the current session.
            listings.clear();
            for(Ad xAd : Globals.cachedListings) {
                Ad ad = new Ad(xAd);
                int i_listing = listings.size();
                ad.session_id = sessionId;
                ad.ad_city = iCity;
                ad.ad_position = i_listing;
                ad.from_favorites = Globals.displayAsFavorites;
                listings.add(ad);
            }
            // Emptied after the copy, so the cached listings are restored only once.
            Globals.cachedListings.clear();
        }

        // 2. restore the values of the session
        iCity = Globals.cachedParameters.iCity;
        // cityData is rebuilt from the city selection before the saved per-city flags are applied
        // to it.
        setCitiesForAds();
        if(Globals.cachedParameters.allNextUrls == null)
            Globals.cachedParameters.allNextUrls = "";
        // "0::".split("::") gives ["0"], because trailing empty strings are dropped. Such a record
        // fails the length check and that city keeps the defaults from setCitiesForAds. A record
        // with a next URL, "1::x", gives both parts.
        String r[] = Globals.cachedParameters.allNextUrls.split("==");
        for(int iCity = 0; iCity < r.length && iCity < cityData.size(); iCity++) {
            String v[] = r[iCity].split("::");
            if(v.length == 2) {
                CityAds cityRec = cityData.get(iCity);
                cityRec.alreadyParsed = v[0].equals("1");
                cityRec.nextUrl = v[1];
            }
        }
	}
	
	
    /*
     * This function will restart only the Session's interface after restoring the data
     * it should be ran after a restoreCachedSessionSettings
     */
	public void restartSessionInterface() {
		// 1. record the new session
		newSessionId();
		// 1.2 in case the images weren't loaded up to that point, let's blank the current image cache for it to reset
		resetImageCache();
        // 2. update the user interface:
        // 2.1 - add the appropriate header bars
        adsList.setVisibility(View.VISIBLE);
        if(iCity < cityData.size()) {
            header.setVisibility(View.VISIBLE);
            cityTitle.setText(cityData.get(iCity).cityName);
            cityTitle.setVisibility(View.VISIBLE);
            String url = cityData.get(iCity).cityUrl.replace("http://","").replace("https://","");
            if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
            cityUrl.setText(url);
            cityUrl.setVisibility(View.VISIBLE);

            // 2.2 - set the neighborhood button
            boolean nhoodBtnVisible = false;
            // checkNeighborhoods prefixes the string with "city:" plus the city index plus "-#-",
            // so the button only shows when the loaded neighborhoods belong to this city and the
            // search is not from a notifier or saved search.
            if(Globals.neighborhoods.length() > 0 && Globals.neighborhoods.contains("city:" + iCity + "-#-")) {
                if(!Globals.fromAlerts && !Globals.fromSavedSearches && nhoodBtn != null) {
                    nhoodBtnVisible = true;
                }
            }
            nhoodBtn.setVisibility(nhoodBtnVisible ? View.VISIBLE : View.GONE);
        }
        // 3. refresh the displayed data
		refreshDataView();
		// 4. scroll back to the right place in the session
		final int scrollToAd = Globals.cachedParameters.scrollToAd;
		if(scrollToAd > 0 &&  scrollToAd < listings.size()) {
			adsList.clearFocus();
			// Posted so the selection is applied after the grid has laid out the restored data.
			adsList.post(new Runnable() {
				@Override
	            public void run() {
					adsList.setSelection(scrollToAd);
				}
			});
		}
	}

    /*
     * This function starts a new session and provides a new token
     */
	public void newSessionId() {
		// A random value from 0 to just under one billion. The global copy is what downloads and
		// broadcasts compare against.
		sessionId = (int)(Math.random( ) * 1E09);
		Globals.searchSessionId = sessionId;
	}

    /*
     * This function terminates all current background tasks
     */
	public void stopBackgroundTasks() {
		while(bgTasks.size() > 0) {
			AsyncTask<?,?,?> bgTask = bgTasks.get(0);
			if(bgTask != null) { // note: cancel doesn't absolutely stop execution and so may lead to crashes if GUI is updated after this is called
				// Existing comment notes the limit of cancel(true): a task's background work may
				// still finish. The task is removed from the list whether or not it stops.
				bgTask.cancel(true);
				bgTasks.remove(bgTask);
			}
		}
	}

	/*
	 * This function serves to either redraw the grid view (on rotation) or reinit upon visibility changes
	 */
	private void gridViewReset() {
        // 1. reset the grid view content
        adsAdapter.notifyDataSetChanged();
        // 2. invalidate all views
        adsList.invalidateViews();
	}

    /*
     * This function requests a redownload attempt for all images in the current list
     */
	private void triggerImageRedownload() {
        // Only listings with a thumbnail URL are reset. The daemon will request an image for those
        // that are already parsed.
        synchronized (listings) {
			int n_listings = listings.size();
			for(int i=0; i<n_listings; i++) {
                Ad iAd = listings.get(i);
                if(iAd.adImgURL.size() != 0) {
                    iAd.adLoadingBitmap = false;
                    iAd.adFinishedLoadingBitmap = false;
                }
			}
		}
	}

    /*
     * This function is used to reset the image cache
     * it is used normally during session rotation and restart
     */
    public void resetImageCache() {
        // Both maps are cleared under the lock loadPhoto holds when it inserts, so no insert can
        // land between the two clears.
        synchronized (imageCache) {
            cacheImageList.clear();
            imageCache.clear();
            System.gc();
        }
    }

    
    /*
     * This function will cause the current city to be parsed
     */
    public void parseCurrentCity() {
        // 1. select list data
        setCitiesForAds();
        // 2. add the appropriate header bars
        adsList.setVisibility(View.VISIBLE);
        // With no city at this index, for example an empty city list, the header is hidden and no
        // fetch starts.
        if(iCity < cityData.size()) {
            header.setVisibility(View.VISIBLE);
            cityTitle.setText(cityData.get(iCity).cityName);
            cityTitle.setVisibility(View.VISIBLE);
            String url = cityData.get(iCity).cityUrl.replace("http://","").replace("https://","");
            if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
            cityUrl.setText(url);
            cityUrl.setVisibility(View.VISIBLE);
            // The count and navigation buttons stay hidden until refreshDataView runs after the
            // page is parsed.
            resultsCount.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
            prev.setVisibility(View.GONE);
            nhoodBtn.setVisibility(View.GONE);
            
            // 3. fill in the neighborhood info
            if(Globals.cachedNhoodInfo.size() == 0) {
                CacheNeighborhoodsTask cacheTask = new CacheNeighborhoodsTask();
                cacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                // we already have the neighborhood names, so check and make the button appear if needed
                checkNeighborhoods();
            }
            
            // 4. setup the page to indicate data fetching in progress
            initiateLoadingProgressBar();
            // 5. finally, parse the current city's listings
            ParseCurrentCityTask parseCurrentCityTask = new ParseCurrentCityTask();
            // The fetch of the page runs on the thread pool. onPostExecute parses it and calls
            // refreshDataView.
            bgTasks.add(parseCurrentCityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]));
        } else {
            header.setVisibility(View.GONE);
        }
	}
    

    /*
     * This function refreshes the results count, navigation buttons and the grid view for the current session
     */
	public void refreshDataView() {
		// A refresh is skipped when Globals.searchSessionId no longer matches this instance.
		if(sessionId == Globals.searchSessionId) {
			hideLoadingProgressBar();
		  	cellFavoriteStatus.clear();

		  	// 1. setup the results count button and next/prev buttons
		  	resultsCount.setVisibility(View.VISIBLE);
		  	String nListings = "";
		  	if(iCity < cityData.size()) {
		  		// A "+" means more pages remain. Example: 125 listings with a next URL shows
		  		// "125+"; from 1000 listings up, or with no next page, the plain number is shown.
		  		if(cityData.get(iCity).nextUrl.length() > 0 && listings.size() < 1000)
			  		nListings = listings.size() + "+";
			  	else
			  		nListings = "" + listings.size(); 
		  	} else
		  		nListings = "" + listings.size(); 
		  	resultsCount.setText(nListings);
            boolean nearbyResultsAvailable = false;
            // Shows the nearby block when a nearby position is recorded for this city.
            if(Globals.firstNearbyRow(iCity) > -1)
                nearbyResultsAvailable = true;
            revealHideExcludeNearbyBlock(nearbyResultsAvailable);
        	// next shows on every city but the last and prev on every city but the first; with a
        	// single city neither shows.
        	if(cityData.size() > 1 && iCity != cityData.size() - 1) {
        		next.setVisibility(View.VISIBLE);
        	} else {
        		next.setVisibility(View.GONE);
        	}
        	if(cityData.size() > 1 && iCity > 0) {
        		prev.setVisibility(View.VISIBLE);
        	} else {
        		prev.setVisibility(View.GONE);
        	}
		  	
		  	// 2. reset the grid view display
            adsAdapter.notifyDataSetChanged();
		}
	}
	
	
    /*
     * This function will be run after the cell at the given position was set with a new hidden status,
     * updating the hidden status of its whole row
     */
	private void updateRowHiddenStatus(int position) {
		// 1. queue this cell
        updateCellHiddenStatusQueue.add(position);
        // 2. only update row status if the column count is known
        if(nColumns >= 1) {
	        // 3. update all rows that need to be updated
        	boolean rowHiddenStatusChanged = false;
	    	// Each queued cell is worked off in turn, including cells queued before the column
	    	// count was known.
	    	while(!updateCellHiddenStatusQueue.isEmpty()) {
	    		int iCell = updateCellHiddenStatusQueue.remove(0);
                // Example with 3 columns: cell 7 is in row 2, which covers cells 6 to 8.
                int iRow = iCell / nColumns; // row that needs updating

                // 4. check old row status
                int currentStatus = -1;
                // The old row state is read from this cell's entry: 0 hidden, 1 visible, -1 not
                // set yet.
                if(rowHiddenStatus.containsKey(iCell))
                    currentStatus = (rowHiddenStatus.get(iCell) ? 0 : 1);

                // 5. calculate minimum and maximum cell ranges in this row
                int i = nColumns * iRow, j = nColumns + nColumns * iRow - 1;
                // The last row may be short. With 8 listings and 3 columns, row 2 holds cells 6
                // and 7 only.
                if(j >= listings.size())
                    j = listings.size() - 1;
                
                // 6. the row is hidden only if every cell in it is hidden
                boolean thisRowIsHidden = false;
                if(i <= j) {
                    thisRowIsHidden = true;
                    for(int kCell=i; kCell<=j; kCell++) {
                        // A cell with no entry has not been drawn yet and counts as visible, so a
                        // row is hidden only when every one of its cells has reported hidden.
                        if(!cellHiddenStatus.containsKey(kCell))
                            thisRowIsHidden = false;
                        else if(!cellHiddenStatus.get(kCell)) {
                            thisRowIsHidden = false;
                        }
                    }
                }
                // 7. set the status for the entire row
                if(i <= j) {
                    // The row state is copied into each cell's entry, which populateCell reads to
                    // choose GONE or INVISIBLE.
                    for(int kCell=i; kCell<=j; kCell++)
                        rowHiddenStatus.put(kCell, thisRowIsHidden);
                }
                
                // 8. row became hidden
                if((currentStatus == -1 || currentStatus == 1) && thisRowIsHidden)
                    rowHiddenStatusChanged = true;

                // 9. row became visible
                if(currentStatus == 0 && !thisRowIsHidden)
                    rowHiddenStatusChanged = true;
	    	}
	    	// The grid is redrawn once for all changes, so rows now hidden collapse and rows now
	    	// visible open.
	    	if(rowHiddenStatusChanged) {
	    		gridViewReset();
	    	}
        }
	}
	
	
	@Override
	public void onClick(View v) {
		// Tapping the dimmed overlay closes the slide-out menu.
		if(v.getId() == R.id.semiTransparentOverlay) {
			menuSlideOut(false);
		} else if(v.getId() == R.id.searchBoxHolder) {
	    	// Taps on the search box holder only submit while the box is open.
	    	if(((RelativeLayout)findViewById(R.id.searchBoxHolder)).getVisibility() == View.VISIBLE) {
	    		searchButtonPressed();
		    }
		} else if(v.getId() == R.id.searchButton) {
			searchButtonPressed();
		} else if(v.getId() == R.id.view) {
	    	// The search box is closed first so the menu does not slide in over it.
	    	if(((RelativeLayout)findViewById(R.id.searchBoxHolder)).getVisibility() == View.VISIBLE) {
	    		animateSearchBoxMove(ShowHide.HIDE);
	    	}
	    	// slide the menu view in
	    	menuSlideOut(true);
	    } else if(v.getId() == R.id.home) {
	    	finishActivity();
	    	
		} else if(v.getId() == R.id.forward) {	// email favorites
			emailFavorites();
		} else if(v.getId() == R.id.trash) {	// delete options
			// Alert 7 leads to removePostings through onDialogDone when confirmed.
			displayAlert(7, "", "Would you like to remove selected postings from your Favorites?", true, true);
		} else if(v.getId() == R.id.next) {
			// resetSession runs before the index changes, so tasks of the old city are cancelled.
			// The index is clamped and never passes the last city.
			resetSession(1);
			if(nhoodBtn != null)
                nhoodBtn.setVisibility(View.GONE);
			if(iCity+1 < cityData.size())
				iCity++;
			parseCurrentCity();
		} else if(v.getId() == R.id.prev) {
			resetSession(1);
			if(nhoodBtn != null)
                nhoodBtn.setVisibility(View.GONE);
			if(iCity > 0)
				iCity--;
			parseCurrentCity();
		} else if(v.getId() == R.id.cityTitleButton) {
			citySelector();
		} else if(v.getId() == R.id.nbrHood) {
            // Opens the picker only if the loaded neighborhood string belongs to the city shown.
            if(Globals.neighborhoods.length() > 0 && Globals.neighborhoods.contains("city:" + iCity + "-#-")) {
                neighborhoodSelection();
            }
        } else if(v.getId() == R.id.search) {
            // The first tap opens the search box and a second tap submits it.
            if(((RelativeLayout)findViewById(R.id.searchBoxHolder)).getVisibility() == View.INVISIBLE) {
                animateSearchBoxMove(ShowHide.SHOW);
            } else {
                searchButtonPressed();
            }
        } else if(v.getId() == R.id.excludeNearbyButton) {
            // The setting is saved, then the last submitted query is searched again so the nearby
            // filter applies.
            Globals.options.EXCLUDE_NEARBY = !Globals.options.EXCLUDE_NEARBY;
            SettingsGlobals.saveGeneralSettings(this);
            currentQueryString = Globals.currentQueryString;
            searchButtonPressed();
		} else if(v.getId() == R.id.localAdButton) {
			// Opens the upgrade screen with request 9014. A successful result there returns to
			// MainScreen.
			Intent intent = new Intent(this, PurchaseProPlusView.class);
			intent.putExtra("msg", "The premium version features unlimited Favorites, multiple Notifiers, and unlimited Saved Searches.\n\nConsider upgrading to Premium to unlock many new features!");
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	startActivityForResult(intent, 9014);
		} else if(v.getId() == R.id.AMPbutton) {
			AMP_click();
    	}
	}
	
	
    private void animateSearchBoxMove(ShowHide moveType) {
		RelativeLayout sBox = (RelativeLayout)findViewById(R.id.searchBoxHolder);
		RelativeLayout sOverlay = (RelativeLayout)findViewById(R.id.searchBoxOverlay);
		// Opening fills the field with the last submitted query and adds the settings fragment
		// under the tag "settingsFragment", which saveSettingsValues and onActivityResult look up.
		// executePendingTransactions makes the fragment findable by tag at once.
		if(moveType == ShowHide.SHOW) {
	        EditText searchField = (EditText)findViewById(R.id.searchField);
	        searchField.setText(Globals.currentQueryString);
	        currentQueryString = Globals.currentQueryString;
			sBox.setVisibility(View.VISIBLE);
			sOverlay.setVisibility(View.INVISIBLE);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SettingsFragment settingsFragment = new SettingsFragment();
                    getFragmentManager().beginTransaction().add(R.id.scrollView, settingsFragment, "settingsFragment").commit();
                    getFragmentManager().executePendingTransactions();
                }
            });
            ((RelativeLayout)findViewById(R.id.searchBoxHolder)).setOnClickListener(this);
		} else {
	    	// Closing hides the keyboard, puts back the last submitted query in place of any
	    	// edits, and slides the overlay left by the screen width. The fragment is removed and
	    	// the holder hidden only when the animation ends.
	    	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(findViewById(R.id.searchField).getWindowToken(), 0);
	        EditText searchField = (EditText)findViewById(R.id.searchField);
	        searchField.setText(Globals.currentQueryString);
	        searchBoxState(Globals.currentQueryString.length() == 0 ? 0 : 1);
			TranslateAnimation moveAnim = new TranslateAnimation(
					0, -Globals.widthPx, 0, 0);
			moveAnim.setDuration(ANIMATION_TIME);
			moveAnim.setFillAfter(true);
			moveAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation arg0) {
				}
                @Override public void onAnimationRepeat(Animation arg0) {
    			}
                @Override public void onAnimationEnd(Animation arg0) {
                    final SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag("settingsFragment");
                    if(settingsFragment != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getFragmentManager().beginTransaction().remove(settingsFragment).commit();
                                getFragmentManager().executePendingTransactions();
                            }
                        });
                    }
	    			RelativeLayout sOverlay = (RelativeLayout)findViewById(R.id.searchBoxOverlay);
	    			sOverlay.clearAnimation();
	    			((RelativeLayout)findViewById(R.id.searchBoxHolder)).setVisibility(View.INVISIBLE);
	    		}
			});
			sOverlay.startAnimation(moveAnim);
		}
	}
	
	public void revealSecondaryView() {
        // Posted to the UI thread so it can be called from any thread. The Settings screen returns
        // with request 9009, which restarts the search.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent filtersIntent = new Intent(SearchResults.this, Settings.class);
                filtersIntent.putExtra("primaryView", false);
                startActivityForResult(filtersIntent, 9009);
            }
        });
	}

    
    /*
     * Shrinks the search box overlay to fit the space above the bottom line and optionally slides it in
     */
    public void heightAdjustment(boolean shouldAnimateApperance) {
    	// The free height is the space from the scroll view's top to the bottom line, less 15 dp.
    	// Only when the parameter block is shorter than that is the overlay shrunk by the
    	// difference. Example: 1200 px free, 900 px of parameters and a 1000 px overlay give a
    	// difference of 300 and a 700 px overlay. Zero sizes from an unlaid-out view skip the
    	// change.
    	int dp15 = (int) (15.0 * Globals.density + 0.5);
        RelativeLayout parametersView = (RelativeLayout)findViewById(R.id.parametersView);
        parametersView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int p_height = parametersView.getMeasuredHeight();
        ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
        RelativeLayout bottomLine = (RelativeLayout)findViewById(R.id.bottomLine);
        int[] locationScrollView = new int[2], locationBottomLine = new int[2];
        scrollView.getLocationOnScreen(locationScrollView);
        bottomLine.getLocationOnScreen(locationBottomLine);
        int available_height = locationBottomLine[1] - locationScrollView[1] - dp15;
        RelativeLayout searchBoxOverlay = (RelativeLayout)findViewById(R.id.searchBoxOverlay);
        searchBoxOverlay.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // This uses the height from the last layout, not the measured height, so the overlay must
        // already have been laid out.
        int bg_height = searchBoxOverlay.getHeight();
        int delta_h = available_height - p_height;
        if((p_height > 0) && (bg_height > 0) && 
        		(delta_h > 0) && (delta_h < bg_height)) {
        	int new_height = bg_height - delta_h;
        	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
        			(RelativeLayout.LayoutParams.MATCH_PARENT, new_height);
        	searchBoxOverlay.setLayoutParams(lp);
        }


        // Slides the overlay in from the right edge and makes it visible as the animation starts.
        if(shouldAnimateApperance) {
		    TranslateAnimation moveAnim = new TranslateAnimation(
	    		Globals.widthPx, 0, 0, 0);
		    moveAnim.setDuration(ANIMATION_TIME);
		    moveAnim.setFillAfter(true);
		    moveAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
		    	    RelativeLayout sOverlay = (RelativeLayout)findViewById(R.id.searchBoxOverlay);
		    	    sOverlay.setVisibility(View.VISIBLE);
		        }
                @Override
                public void onAnimationRepeat(Animation arg0) {
		        }
                @Override
                public void onAnimationEnd(Animation arg0) {
		            RelativeLayout sOverlay = (RelativeLayout)findViewById(R.id.searchBoxOverlay);
		            sOverlay.clearAnimation();
		        }
		    });
		    searchBoxOverlay.startAnimation(moveAnim);
        }
    }
    
	private void prepareSearchQueryField() {
        EditText searchField = (EditText)findViewById(R.id.searchField);
        searchField.setText(Globals.currentQueryString);
        // The icon and cancel button start in the state that matches whether a query exists.
        searchBoxState(Globals.currentQueryString.length() == 0 ? 0 : 1);
        searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The broken bar and the backslash are both turned into "|" before the text is
				// kept.
				currentQueryString = s.toString().replace("\u00A6", "|").replace("\\", "|");
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// The length after the change is the old length minus the removed chars plus the
				// added ones. Deleting the only char of "a" gives 1 - 1 + 0 = 0, which shows the
				// search icon and hides the cancel button.
				if(s.length() - count + after == 0)
					searchBoxState(0);
				else
					searchBoxState(1);
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
        });
                
	    searchField.setOnKeyListener(new View.OnKeyListener() {
	    	@Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
	    		// Enter on key down submits and consumes the event; the key up is left to the
	    		// system.
	    		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
	    			searchButtonPressed();
	    			return true;
	    		}
	    		return false;
            }
	    });

        Button cancelSearchTyping = (Button)findViewById(R.id.cancelSearchTyping);
        // Clearing the field also fires the text watcher, so currentQueryString becomes empty as
        // well.
        cancelSearchTyping.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View arg0) {
        		EditText searchField = (EditText)findViewById(R.id.searchField);
        		if(searchField != null) {
        			searchField.setText("");
        			searchBoxState(0);
        		}
        	}
        });

	}
	
	private void searchButtonPressed() {
        // The query is published first so saveSettingsValues, URL building and the banner ad fetch
        // all use it. The search box closes and the search restarts in the same city.
        Globals.currentQueryString = currentQueryString;
        saveSettingsValues();
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.searchField).getWindowToken(), 0);
        if(((RelativeLayout)findViewById(R.id.searchBoxHolder)).getVisibility() == View.VISIBLE) {
            animateSearchBoxMove(ShowHide.HIDE);
        }
        stayInTheCurrentCity = true;
        if(!Globals.displayAsFavorites && ALLOWED_TO_SHOW_ADS) {
            showBottomAds();
        }
		restartTheSearch();
	}    

     /**
      * Target thumbnail size and ratio, set by setThumbnailDimensions and read by loadPhoto, which
      * runs off the UI thread.
      */
     float THUMBNAIL_ASPECT_RATIO;
     int THUMBNAIL_H;
     int THUMBNAIL_W;

     Button home;
     RelativeLayout semiTransparentOverlay;
     /**
      * True from showMore until the next page is parsed. The "more" cell uses it so it triggers
      * one fetch only.
      */
     boolean parsingMore = false;
     /**
      * In notifier and saved search mode, one feed URL per city joined by "::", read by position
      * in fetchResults.
      */
     String urls = "";

     public void saveSettingsValues(){
          // Acts only while the settings fragment is attached, meaning the search box is open. The
          // filter string is stored under the main category code, and an empty code is stored as
          // "sss".
          SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag("settingsFragment");
          if (settingsFragment!=null){
               String newFilteringLine = settingsFragment.getSettings(Globals.options);
               String mainCat = Globals.options.selectedMainCategory.code;
               if (mainCat.isEmpty()) {
                    mainCat = "sss";
               }

               Globals.FILTERING.put(mainCat, newFilteringLine);
               SettingsGlobals.cacheFiltering(this);
               String subCatCode = Globals.options.selectedCategory.code;
               // Recent categories are saved only when Globals.ownerDealerCode for the subcategory
               // contains ":".
               if (Globals.ownerDealerCode(subCatCode).contains(":")) {
                    SettingsGlobals.saveSelectedAndRecentCategories(this);
               }

               SettingsGlobals.saveGeneralSettings(this);
               SettingsGlobals.saveCategorySettings(this, Globals.options);
          }
     }

     /**
      * State 0 is an empty field: search icon shown and cancel hidden. State 1 has text: no icon
      * and cancel shown.
      */
     private void searchBoxState(int state) {
          EditText searchField = (EditText) findViewById(R.id.searchField);
          if (searchField != null){
               searchField.setCompoundDrawablesWithIntrinsicBounds(state == 0 ? R.drawable.ic_action_search_gray : 0, 0, 0, 0);
               int lPadding = (state == 0 ? 0 : 10);
               searchField.setPadding(lPadding * searchField.getPaddingTop(), searchField.getPaddingTop(), searchField.getPaddingRight(), searchField.getPaddingBottom());
          }

          Button cancelButton = (Button)findViewById(R.id.cancelSearchTyping);
          if (cancelButton != null) {
               cancelButton.setVisibility(state == 0 ? View.INVISIBLE : View.VISIBLE);
          }
     }

     private void menuSlideOut(final boolean exposeMenu) {
          // The results slide left by 75% of the overlay width. At 1080 px that is 810 px, and the
          // menu layer gets a left margin of 270 px, so it fills the 810 px strip that opens on
          // the right.
          int winWidth = semiTransparentOverlay.getWidth();
          int shiftWidth = (int) (0.75 * winWidth);
          final int finalWidth = winWidth;
          final int finalShiftedWidth = shiftWidth;

          float dx = exposeMenu ? -shiftWidth : 0;
          TranslateAnimation moveAnim = new TranslateAnimation(0, dx, 0, 0);
          moveAnim.setDuration(ANIMATION_TIME);
          // setFillAfter keeps the views drawn where the animation left them. The closing
          // animation runs from 0 to 0, which draws them back in place at once.
          moveAnim.setFillAfter(true);//stay in new position

          moveAnim.setAnimationListener(new Animation.AnimationListener() {
               public void onAnimationEnd(Animation animation) {
                    if (exposeMenu) {
                         RelativeLayout.MarginLayoutParams lp = (RelativeLayout.MarginLayoutParams) ((RelativeLayout) findViewById(R.id.menuUnderLayer)).getLayoutParams();
                         lp.setMargins(finalWidth - finalShiftedWidth, 0, 0, 0);
                         ((RelativeLayout) findViewById(R.id.menuUnderLayer)).setLayoutParams(lp);
                         RelativeLayout mu = (RelativeLayout) findViewById(R.id.menuUnderLayer);
                         mu.setVisibility(View.VISIBLE);
                    } else {
                         RelativeLayout mu = (RelativeLayout) findViewById(R.id.menuUnderLayer);
                         mu.setVisibility(View.INVISIBLE);
                    }
               }

               public void onAnimationRepeat(Animation animation) {

               }

               // On close the menu margin is reset at once. On open the menu stays hidden until
               // the slide ends, so it does not show through mid-slide.
               public void onAnimationStart(Animation animation) {
                    semiTransparentOverlay.setVisibility(exposeMenu ? View.VISIBLE : View.INVISIBLE);
                    RelativeLayout mu = (RelativeLayout) findViewById(R.id.menuUnderLayer);
                    if (!exposeMenu) {
                         RelativeLayout.MarginLayoutParams lp = (RelativeLayout.MarginLayoutParams) mu.getLayoutParams();
                         lp.setMargins(0, 0, 0, 0);
                         mu.setLayoutParams(lp);
                    } else {
                         mu.setVisibility(View.INVISIBLE);
                    }

               }
          });
          RelativeLayout tb = (RelativeLayout) findViewById(R.id.topBar);
          RelativeLayout rv = (RelativeLayout) findViewById(R.id.resultsView);
          tb.startAnimation(moveAnim);
          rv.startAnimation(moveAnim);
          home.setVisibility(exposeMenu ? View.INVISIBLE : View.VISIBLE);
          // The neighborhood button is restored on close under the same rule used elsewhere:
          // neighborhoods belong to this city and the search is not a notifier or saved search.
          boolean nhoodBtnVisible = !exposeMenu &&
                  (Globals.neighborhoods.length() > 0 && (Globals.neighborhoods.contains("city:" + iCity + "-#-")) &&
                          (!(Globals.fromAlerts || Globals.fromSavedSearches)) && nhoodBtn != null);
          nhoodBtn.setVisibility(!nhoodBtnVisible ? View.GONE : View.VISIBLE);
     }

     private String neighborhood_selector(){
          // The filter has the form "city:" plus city index plus ":::" plus the parameters. With
          // "city:0:::&nh=12" and city 0 this returns "&nh=12"; for any other city it returns "".
          if (Globals.nhoodFilter.startsWith("city:"+iCity+":::")){
               return Globals.nhoodFilter.split(":::")[1];
          } else {
               return "";
          }
     }


 public void finishActivity() {
	      // Level 0 cancels tasks but keeps the listings. The exiting flag stops the ad tasks from
	      // touching views after finish.
	      this.resetSession(0);
	      this.exiting = true;
	      this.finish();
 }

     public void showMore() {
	     this.parsingMore = true;
          // The next page is fetched on the thread pool. The parsers append its listings at
          // listings.size(), after the current ones.
          bgTasks.add(new ParseCurrentCityTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
     }

 public void showSelected(int adId, int cityId) {
	 Intent adPageIntent = new Intent(this, AdDisplay.class);
	 // In search mode AdDisplay gets the index and the listing list through Globals. In Favorites
	 // it gets the Ad from favAdList, which works because favorites mode keeps the same order in
	 // both lists.
	 if(!Globals.displayAsFavorites) {
		 Globals.resultsAdId = adId;
		 Globals.resultsListings = this.listings;
		 adPageIntent.putExtra("inFavorites", false);
	 } else {
		 Globals.currentAd = (Ad) Globals.favAdList.get(adId);
		 Globals.currentAd.session_id = this.sessionId;
		 Globals.currentAd.ad_city = this.iCity;
		 Globals.currentAd.ad_position = adId;
		 Globals.currentAd.from_favorites = true;
		 adPageIntent.putExtra("inFavorites", true);
	 }
	 startActivityForResult(adPageIntent, 9011);
 }

 protected void onActivityResult(int requestCode, int resultCode,
	   Intent data) {
      // -1 is Activity.RESULT_OK. A positive listingId is lowered by one before use; 6 selects
      // position 5, while 1 becomes 0 and needs no scroll.
      if(requestCode == 9011 && resultCode == -1) {
	      if(data != null) {
		      Bundle extras = data.getExtras();
		      if(extras != null) {
			      int listingId = extras.getInt("listingId");
			      if(listingId > 0) {
				      --listingId;
			      }

			      if(listingId > 0 && listingId < this.listings.size()) {
				      this.adsList.clearFocus();
				      final int scrollToListingId = listingId;
				      this.adsList.post(new Runnable() {
					      public void run() {
						      adsList.setSelection(scrollToListingId);
					      }
				      });
			      }
		      }
	      }

		// Favorites may have been changed on the listing screen, so the memo is dropped even
		// without extras.
		cellFavoriteStatus.clear();
      }

	// Options from the menu screen are matched by substring. A view change returns at once, since
	// no other request code applies.
	if (requestCode == 9012 && resultCode == -1 && data != null) {
		Bundle bundle1 = data.getExtras();
		if (bundle1 != null && bundle1.getString("selected_option") != null) {
			String str = bundle1.getString("selected_option");
			if (str.contains("Photo Wall")) {
				changeView(Globals.ViewType.PHOTO_WALL);
				return;
			} else if (str.contains("Photo Row")) {
				changeView(Globals.ViewType.PHOTO_ROW);
				return;
			} else if (str.contains("List View")) {
				changeView(Globals.ViewType.REGULAR);
				return;
			} else if (str.contains("Map Browser")) {
				// The map screen gets the cities and URLs from this activity's intent when they
				// come from a notifier or saved search.
				if (Globals.isGooglePlayAvailable(this)) {
					Intent mapBrowserIntent = new Intent(this, ResultsOnMap.class);
					if (Globals.fromAlerts || Globals.fromSavedSearches) {
						Bundle extras = getIntent().getExtras();
						if (extras != null) {
							mapBrowserIntent.putExtra("cities", extras.getString("cities"));
							mapBrowserIntent.putExtra("urls", extras.getString("urls"));
						}
					}
					startActivity(mapBrowserIntent);
				} else {
					Toast.makeText(this, "Please install Google Play Services to use Maps", Toast.LENGTH_LONG).show();
				}
				return;
			} else if (str.contains("Save Search")) {
				saveSearchButtonTap();
			} else if (str.contains("Notify")) {
				 notifierButtonTap();
			}
		}
	}


      // The city list is saved and the search restarted whatever the result code.
      if(requestCode == 9002) {
	      SettingsGlobals.saveSelectedAndRecentCities(this);
	      this.restartTheSearch();
      }

      if(requestCode == 9007 && resultCode == -1) {
	      this.restartTheSearch();
      }

	if (requestCode == 9009 && resultCode == -1) {
		this.restartTheSearch();
	}

	if (requestCode == 9014 && resultCode == -1) {
		Intent mainScreenIntent = new Intent(this, MainScreen.class);
		mainScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mainScreenIntent);
	}


	// Runs after the 9009 restart above. It updates the fragment's extra-parameters button and
	// saves the settings again.
	if (requestCode == 9009 && resultCode == -1) {
		Bundle bundle = data.getExtras();
		boolean noAdditionalParameters = bundle == null ||
				(bundle.getString("newSecondaryFilteringParameters") == null) ||
				bundle.getString("newSecondaryFilteringParameters").isEmpty();
		SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag("settingsFragment");
		if (settingsFragment != null) {
			settingsFragment.setAdditionalParametersButtonStatus(noAdditionalParameters);
		}

		saveSettingsValues();
	}

	if (requestCode == 9017) {
		this.adMarketplaceWebViewReturn();
	}

 }

 public void restartTheSearch() {
	      // An empty city list closes the screen instead of searching.
	      if(Globals.selectedCityList.size() == 0) {
		      this.finishActivity();
	      } else {
		      // The selection is copied into the "currently selected" fields that setCitiesForAds
		      // and getUrl read, so later edits of the selection do not reach the running search.
		      Globals.currentlySelectedCategory.name = Globals.options.selectedCategory.name;
		      Globals.currentlySelectedCategory.code = Globals.options.selectedCategory.code;
		      Globals.currentlySelectedCityList.clear();

		      for(int k = 0; k < Globals.selectedCityList.size(); ++k) {
			      Globals.currentlySelectedCityList.add(Globals.selectedCityList.get(k));
		      }

		      // The city index is kept only for a refined search and only if it still fits.
		      // Example: on city 2 of 3, after removing one city 2 >= 2, so the search starts at
		      // city 0.
		      if(!this.stayInTheCurrentCity || this.iCity >= Globals.selectedCityList.size()) {
			      this.iCity = 0;
		      }

		      this.stayInTheCurrentCity = false;
		      this.resetSession(1);
		      this.initializeSearchResults();
	      }
 }


 	public void setCitiesForAds() {
	     // In search mode cities come from the current selection. From a notifier or saved search
	     // they come from the "cities" extra, one "name::url" line each, and the "urls" extra is
	     // kept for fetchResults.
	     this.cityData.clear();
	     int k;
	     if(!Globals.fromAlerts && !Globals.fromSavedSearches) {
		     for(k = 0; k < Globals.currentlySelectedCityList.size(); ++k) {
			     this.cityData.add(new CityAds(Globals.currentlySelectedCityList.get(k).name, Globals.currentlySelectedCityList.get(k).cityUrl));
		     }
	     } else {
		     Bundle extras = this.getIntent().getExtras();
		     if(extras != null) {
			     this.urls = extras.getString("urls");
			     String[] cities = extras.getString("cities").split("\n");

			     for(k = 0; k < cities.length; ++k) {
				     String[] cityComponents = cities[k].split("::");
				     // A line with 2 parts is name and URL. A line with 6 parts takes the name
				     // from part 0 and the URL from part 3. Any other line is skipped.
				     if(cityComponents.length == 2) {
					     this.cityData.add(new CityAds(cityComponents[0], cityComponents[1]));
				     } else if(cityComponents.length == 6) {
					     this.cityData.add(new CityAds(cityComponents[0], cityComponents[3]));
				     }
			     }
		     }
	     }

	     System.gc();
     }


 	/**
 	 * Runs on a thread pool thread through ImageDownloadTask. Only the first image URL of the
 	 * listing is used.
 	 */
 	public void loadPhoto(int adId) {
	     if(this.sessionId == Globals.searchSessionId && adId < this.listings.size()) {
		     Ad iAd = (Ad)this.listings.get(adId);
		     if(iAd.adImgURL.size() != 0) {
			     String url = (String)iAd.adImgURL.get(0);
			     BufferedInputStream in = null;
			     OutputStream out = null;

			     // The whole image is read into memory, and its size is decoded before any pixels
			     // are.
			     try {
				     in = new BufferedInputStream((new URL(url)).openStream(), 4096);
				     ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				     out = new BufferedOutputStream(dataStream, 4096);
				     Globals.copy(in, (OutputStream)out);
				     ((OutputStream) out).flush();
				     byte[] data = dataStream.toByteArray();
				     BitmapFactory.Options o = new BitmapFactory.Options();
				     o.inJustDecodeBounds = true;
				     BitmapFactory.decodeByteArray(data, 0, data.length, o);
				     // Example: a 1200 x 900 image with a 236 x 180 target. Halving once gives 600
				     // x 450, which still covers it, so scale becomes 2. Again gives 300 x 225, so
				     // scale becomes 4. A third halving, 150 wide, is too small, so the image
				     // decodes at 300 x 225.
				     int scale = 1;

				     // largest power-of-two downsampling that still covers the thumbnail size
				     while(o.outWidth / scale / 2 >= this.THUMBNAIL_W && o.outHeight / scale / 2 >= this.THUMBNAIL_H) {
					     scale *= 2;
				     }

				     BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
				     scaledOptions.inSampleSize = scale;
				     Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, scaledOptions);
				     if(bitmap != null) {
					     int w = bitmap.getWidth();
					     int h = bitmap.getHeight();
					     if(w > 0 && h > 0) {
						     float aspect_ratio = (float)w / (float)h;
						     int cutoutX = 0;
						     int cutoutY = 0;
						     int cutoutWidth = w;
						     int cutoutHeight = h;
						     // A wider image is trimmed in width, centered. For 300 x 225 against
						     // 1.311: width = 1.311 x 225 + 0.5, giving 295, and the crop starts
						     // at x = 2. A taller image is trimmed in height the same way.
						     if(aspect_ratio > this.THUMBNAIL_ASPECT_RATIO) {
							     cutoutWidth = (int)(this.THUMBNAIL_ASPECT_RATIO * (float)h + 0.5F);
							     if(cutoutWidth > w) {
								     cutoutWidth = w;
							     }

							     if(cutoutWidth < 1) {
								     cutoutWidth = 1;
							     }

							     cutoutX = (w - cutoutWidth) / 2;
							     if(cutoutX + cutoutWidth > w) {
								     --cutoutX;
							     }

							     if(cutoutX < 0) {
								     cutoutX = 0;
							     }
						     } else {
							     cutoutHeight = (int)((float)w / this.THUMBNAIL_ASPECT_RATIO + 0.5F);
							     if(cutoutHeight > h) {
								     cutoutHeight = h;
							     }

							     if(cutoutHeight < 1) {
								     cutoutHeight = 1;
							     }

							     cutoutY = (h - cutoutHeight) / 2;
							     if(cutoutY + cutoutHeight > h) {
								     --cutoutY;
							     }

							     if(cutoutY < 0) {
								     cutoutY = 0;
							     }
						     }

						     Matrix matrix = new Matrix();
						     // Scales the crop to exactly the thumbnail size; 295 x 225 is scaled
						     // by 0.8 both ways to 236 x 180.
						     matrix.postScale((float)this.THUMBNAIL_W / (float)cutoutWidth, (float)this.THUMBNAIL_H / (float)cutoutHeight);
						     boolean shouldRecycle = true;
						     // Stored only while the session still matches. The key is city index,
						     // ":" and position, the form insertPhoto builds.
						     if(this.sessionId == Globals.searchSessionId) {
							     try {
								     String imgKey = this.iCity + ":" + adId;
								     synchronized(this.imageCache) {
									     // The put may trigger removeEldestEntry, which drops the
									     // oldest thumbnail past MAX_IMAGES.
									     this.imageCache.put(imgKey, Bitmap.createBitmap(bitmap, cutoutX, cutoutY, cutoutWidth, cutoutHeight, matrix, true));
									     this.cacheImageList.put(imgKey, "exists");
									     // createBitmap may hand back the source bitmap itself
									     if(this.imageCache.get(imgKey) == bitmap) {
										     shouldRecycle = false;
									     }
								     }
							     } catch (IllegalArgumentException ignored) {
								     // invalid cutout; the thumbnail is skipped
							     }
						     }

						     if(shouldRecycle) {
							     bitmap.recycle();
						     }
					     }
				     }

				     // The listing is marked finished even when decoding failed, so the daemon
				     // does not try again. insertPhoto then shows "no photo" because no cache
				     // entry exists.
				     if(this.sessionId == Globals.searchSessionId && (this.iCity < this.cityData.size() || Globals.displayAsFavorites) && adId < this.listings.size()) {
					     iAd.adLoadingBitmap = false;
					     iAd.adFinishedLoadingBitmap = true;
				     }
			     } catch (IOException ignored) {
				     // image could not be fetched; leave it unloaded
				     iAd.adLoadingBitmap = false;
			     } catch (OutOfMemoryError oom) {
				     // Both flags are left as they were, so adLoadingBitmap stays true and the
				     // daemon asks for this image no more.
				     System.gc();
			     } finally {
				     // Both streams are closed whether the download worked or failed.
				     Globals.closeStream(in);
				     Globals.closeStream(out);
			     }
			     return;
		     }

		     // A listing without an image URL is marked finished at once, so the daemon stops
		     // asking for it.
		     if(this.sessionId == Globals.searchSessionId && (this.iCity < this.cityData.size() || Globals.displayAsFavorites) && adId < this.listings.size()) {
			     iAd.adLoadingBitmap = false;
			     iAd.adFinishedLoadingBitmap = true;
		     }
	     }
     }

     public String[] fetchResults(String query, String baseUrl) {
             // A first page clears the city's nearby position. The HTML parser sets it again if it
             // finds nearby results.
             if(!this.parsingMore) {
		     Globals.safelySetFirstNearby(-1, this.iCity);
	     }

	      String urlToUse;

             if(this.parsingMore) {
		     if(((CityAds)this.cityData.get(this.iCity)).nextUrl.startsWith("/")) {
			     String[] cityUrlParts = ((CityAds)this.cityData.get(this.iCity)).cityUrl.split("://");
			     if(cityUrlParts.length > 1) {
				     urlToUse = cityUrlParts[0] + "://" + cityUrlParts[1].split("/")[0] + ((CityAds)this.cityData.get(this.iCity)).nextUrl;
			     } else {
				     urlToUse = (((CityAds)this.cityData.get(this.iCity)).cityUrl + ((CityAds)this.cityData.get(this.iCity)).nextUrl).replaceAll("//", "/").replaceAll(":/", "://");
			     }
		     } else if(Globals.currentlySelectedCategory.code.equals("!!!")) {
			     urlToUse = ((CityAds)this.cityData.get(this.iCity)).nextUrl;
		     } else if(((CityAds)this.cityData.get(this.iCity)).nextUrl.contains("index")) {
             // An "index" page name is placed under the city URL and category code, adding a "/"
             // when the city URL lacks one.
             if(((CityAds)this.cityData.get(this.iCity)).cityUrl.endsWith("/")) {
                 urlToUse = ((CityAds)this.cityData.get(this.iCity)).cityUrl + Globals.currentlySelectedCategory.code + "/" + ((CityAds)this.cityData.get(this.iCity)).nextUrl;
             } else {
                 urlToUse = ((CityAds)this.cityData.get(this.iCity)).cityUrl + "/" + Globals.currentlySelectedCategory.code + "/" + ((CityAds)this.cityData.get(this.iCity)).nextUrl;
             }
		     } else {
			     urlToUse = ((CityAds)this.cityData.get(this.iCity)).nextUrl;
		     }
		 } else if (!Globals.fromAlerts && !Globals.fromSavedSearches) {
		     // A first page from the search screen gets its URL from getUrl.
		     urlToUse = getUrl(query, baseUrl);
		 } else {
			 // A first page from a notifier or saved search uses the stored URL for this city
			 // through Globals.ensureRSS.
			 urlToUse = Globals.ensureRSS(this.urls.split("::")[this.iCity]);
		 }


             // Every space becomes "+" and every "http:" becomes "https:".
             urlToUse = urlToUse.replace(" ", "+").replace("http:", "https:");

	     String htmlData = FetchHttpData.fetch_withUserAgent(urlToUse, Globals.userAgent, "", 6);

	     // The URL actually fetched is returned with the page, because the RSS parser computes
	     // next-page offsets from it.
	     String[] reply = {urlToUse, htmlData};
	     return reply;
     }

     public String getUrl(String query, String baseUrl) {
          String searchTerm = query;
          // The personals filter text is added to the search term after a "+".
          if (Globals.FILTERING_IN_PERSONALS != ""){
               searchTerm += "+" + Globals.FILTERING_IN_PERSONALS;
          }

          String mainCat = Globals.options.selectedMainCategory.code;

          // Spaces become "+" and "&" becomes "%26" in the term only. "tom & jerry" gives
          // "?query=tom+%26+jerry".
          String queryStr = "?query=" + searchTerm;
          queryStr = queryStr.replace(" ", "+").replace("&", "%26");
          // The saved filter string for the main category is appended, if one exists.
          queryStr += (Globals.FILTERING.get(mainCat) != null) ? Globals.FILTERING.get(mainCat): "";
          if (Globals.options.selectedCategory.code.equals("gms")) {
               queryStr += "&sale_date=-";
          }
          // A "%26" that was encoded again as "%2526" is put back.
          queryStr = queryStr.replace("%2526", "%26");

          queryStr += neighborhood_selector();

          String url = baseUrl;
          if (baseUrl.length() > 0 && baseUrl.endsWith("/")) {
               url = baseUrl.substring(0, baseUrl.length()-1);
          }
          String subCityCode = "";

          if (url.length() > 4 && url.lastIndexOf('/') == (url.length() - 4)) {
               subCityCode = url.substring(url.length() - 3, url.length());
               url = url.substring(0, url.length() - 4);
          }

          if (queryStr.equals("")) {
               url = url + "/" + Globals.currentlySelectedCategory.code + "/";
          } else if (subCityCode.equals("") ) {
               url = url + "/search/" + Globals.currentlySelectedCategory.code + queryStr;
          } else {
               url = url + "/search/" + Globals.currentlySelectedCategory.code + "/" + subCityCode + queryStr;
          }

          // Double slashes from the joins are collapsed, then the scheme slashes are restored
          // before Globals.ensureRSS.
          url = Globals.ensureRSS(url.replace("//", "/").replace("http:/", "http://").replace("https:/", "https://"));
          /*
           * This is special treatment for the essential "All CL" listings.
           * */
          if (url.contains("!!!")) {
               // The "!!!" category is replaced by a fixed feed URL. Only the first "&"-separated
               // part of the query is carried over, as a "q" parameter.
               url = "http://www.craigslist.org/about/best/all/index.rss?bodies=0";
               if (queryStr.length() > 0){
                    if (queryStr.contains("query=")){
                         String qLine = queryStr.split("&")[0];
                         if (qLine.contains("?query=")){
                              qLine = qLine.replace("?query=", "&q=");
                              url+=qLine;
                         }
                    };
               }
          }
          return url;
     }


	public void parseResults_nonRSS(String htmlData, String url) {

		// Parse results page HTML into individual listings

		// Get parsing patterns from server config

		String NS1_ptrn = "<p class=\"result[^>]*?>(.+?)</p";
		// Each of these patterns can be replaced by a Globals.PTRN entry with the same key; the
		// literals are used when none exists. The comments on the matcher calls below say what
		// each group captures.
		if(Globals.PTRN.containsKey("NS1")) NS1_ptrn = Globals.PTRN.get("NS1");

		String NS2_ptrn = "<span class=\"[^\"]*hood[^>]*?>(.+?)</spa";
		if(Globals.PTRN.containsKey("NS2")) NS2_ptrn = Globals.PTRN.get("NS2");

		String NS3_ptrn = "<span class=\"[^\"]*(?:price|age)[^>]*?>(.+?)</span";
		if(Globals.PTRN.containsKey("NS3")) NS3_ptrn = Globals.PTRN.get("NS3");

		String NS4_ptrn = "<span class=\"housing[^>]*?>(.+?)</span";
		if(Globals.PTRN.containsKey("NS4")) NS4_ptrn = Globals.PTRN.get("NS4");

		String NS5_ptrn = "<a[^>]+?href=\"([^\"]+?)\"[^>]+?class=\"[^\"]*hdrlnk[^>]*?>(.+?)</a";
		if(Globals.PTRN.containsKey("NS5")) NS5_ptrn = Globals.PTRN.get("NS5");

		String NS6_ptrn = "<a[^>]+?href=\"([^\"]+?)\"";
		if(Globals.PTRN.containsKey("NS6")) NS6_ptrn = Globals.PTRN.get("NS6");

		String NS7_ptrn = "datetime=\"([^\"]+?)\"";
		if(Globals.PTRN.containsKey("NS7")) NS7_ptrn = Globals.PTRN.get("NS7");

		String NS8_ptrn = "data-ids=\"0:([^,]+?),";
		if(Globals.PTRN.containsKey("NS8")) NS8_ptrn = Globals.PTRN.get("NS8");

		// A template, not a regex: IMAGECORE is replaced by the image code that NS8 captures.
		String NS9_ptrn = "http://images.craigslist.org/IMAGECORE_300x300.jpg";
		if(Globals.PTRN.containsKey("NS9")) NS9_ptrn = Globals.PTRN.get("NS9");

		String NS10_ptrn = "adText_(forFuture)";
		if(Globals.PTRN.containsKey("NS10")) NS10_ptrn = Globals.PTRN.get("NS10");

		String NS11_ptrn = "rel=\"next\"[^>]+?href=\"([^\"]+?)\"";
		if(Globals.PTRN.containsKey("NS11")) NS11_ptrn = Globals.PTRN.get("NS11");

 	
		String NS13_ptrn = "<h4[^>]+?nearby\".+?<p.+?href=\"([^\"]+?)\"";
		if(Globals.PTRN.containsKey("NS13")) NS13_ptrn = Globals.PTRN.get("NS13");


		// calculate base url for creating absolute links to ads from relative links
		if(url.length() > 0 && url.endsWith("/")) url = url.substring(0, url.length()-1);
		// The base URL is trimmed like in getUrl: first the trailing slash, then a last 3-char
		// segment, so relative links resolve against the site root.
		if(url.length() > 4 && url.lastIndexOf('/') == url.length()-4) url = url.substring(0, url.length()-4);


		String nearbyBait = "";
		// take the last element of the nearby section link so that 'nearby' listings can be recognized
		Matcher matcher = Pattern.compile(NS13_ptrn).matcher(htmlData); // nearby cities link
		if(matcher.find()) {
			String u = matcher.group(1);
			if(u != null && u.length()>0) {
				if(u.contains("/")) {
					String[] o = u.split("/");
					u = o[o.length-1];
				}
				if(u.contains(".")) u = u.split("\\.")[0];
				if(u.length()>0) nearbyBait = u + ".h";
			}
		}
		

		boolean nearbyTriggered = false;

		int n_listings = 0;
		Matcher NS1_matcher = Pattern.compile(NS1_ptrn).matcher(htmlData); // each listing wrapped around <p class="result...> </p>
		// Each match is one listing. Its fields are taken from the matched fragment only, not from
		// the whole page.
		while (NS1_matcher.find()) {

			String item = NS1_matcher.group(1);
			String adTitle = "", adDate = "", adLocation = "", adPrice = "", adUrl = "", adText = "", adThumbUrl = "";

			// decode dollar, pound and euro entities to their symbols
			item = item.replace("&#x0024;", "$").replace("&#x00A3;", "£").replace("&#x20AC;", "€");

			// If the title link pattern fails, the first link is used and the title becomes
			// "posting".
			matcher = Pattern.compile(NS5_ptrn).matcher(item); // ad url and title
			if(matcher.find()) {
				adUrl = Html.fromHtml(matcher.group(1)).toString();
				adTitle = Html.fromHtml(matcher.group(2)).toString();
			} else {
				matcher = Pattern.compile(NS6_ptrn).matcher(item); // ad url
				if(matcher.find()) {
					adUrl = Html.fromHtml(matcher.group(1)).toString();
					adTitle = "posting";
				}
			}
			// A link without "//" is prefixed with the base URL. A link starting with "//" gets
			// the base URL's scheme.
			if(adUrl.length()>0 && !adUrl.contains("//")) adUrl = url + adUrl; // relative URL
			else if(adUrl.length()>0 && adUrl.startsWith("//")) adUrl = (url.startsWith("https:") ? "https:" : "http:") + adUrl; // relative URL

			// The page index of the first nearby item is recorded for this city. Once set, the
			// flag stays on for the rest of the page, so with EXCLUDE_NEARBY every later item is
			// dropped.
			if(nearbyBait.length()>0 && adUrl.contains(nearbyBait))
			{
				nearbyTriggered = true;
				Globals.safelySetFirstNearby(n_listings, iCity);
			}

			matcher = Pattern.compile(NS2_ptrn).matcher(item); // area (neighborhood)
			// Tags are stripped and the surrounding brackets removed: "(mission)" becomes
			// "mission".
			if(matcher.find()) adLocation = Html.fromHtml(matcher.group(1)).toString().replaceAll("<[^>]+?>", "").replaceAll("\\(([^\\)]+?)\\)","$1").trim();

			matcher = Pattern.compile(NS3_ptrn).matcher(item); // price
			if(matcher.find()) adPrice = Html.fromHtml(matcher.group(1)).toString().replaceAll("yr$", "").trim(); // year would be for jobs

			matcher = Pattern.compile(NS4_ptrn).matcher(item); // housing info (when searching with housing selected): bedrooms, size
			if(matcher.find()) {
				String housingDetailsStr = Html.fromHtml(matcher.group(1)).toString();
				// "/ 2br - 900sqft -" is stripped of spaces, slashes and dashes at both ends, and
				// becomes "2br - 900 ft²".
				housingDetailsStr = StringUtils.strip(housingDetailsStr, " /-");
				housingDetailsStr = housingDetailsStr.replace("sqft", " ft\u00b2");
				housingDetailsStr = housingDetailsStr.replace("ft<sup>2</sup>", " ft\u00b2");
				if(housingDetailsStr.length() > 0) adTitle += " - " + housingDetailsStr;
			}

			matcher = Pattern.compile(NS7_ptrn).matcher(item); // date
			if(matcher.find()) adDate = Html.fromHtml(matcher.group(1)).toString();

			matcher = Pattern.compile(NS8_ptrn).matcher(item); // image code
			if(matcher.find()) {
				String imageCore = Html.fromHtml(matcher.group(1)).toString();
				if (imageCore.length() > 0) adThumbUrl = NS9_ptrn.replace("IMAGECORE", imageCore);
			}

			matcher = Pattern.compile(NS10_ptrn).matcher(item); // description
			if(matcher.find()) {
				adText = Html.fromHtml(matcher.group(1)).toString();
				adText = adText.replace(" [...]","...");
				adText = adText.replaceAll("<[^>]+?>","");
			}

            // Nearby items are dropped only when EXCLUDE_NEARBY is on. Items before the first
            // nearby one are kept.
            if(!Globals.options.EXCLUDE_NEARBY || !nearbyTriggered) {
                // normalize the URL
                adUrl = adUrl.replace("///","//");
                // URLs on these hosts and "/index" pages are dropped.
                if (!adUrl.contains("eskimo.com") && !adUrl.contains("www.bapd.org") && !adUrl.contains("www.cpsc.gov") && !adUrl.contains("carsharing.net") && !adUrl.contains("/index")) {
                    if (sessionId == Globals.searchSessionId) { // skip if this search has been replaced by a new one
                        synchronized (listings) { // keeps listings.size() consistent with ad_position
                            Ad ad = new Ad(adTitle, adUrl, adDate, adLocation, adPrice, 1, Globals.options.selectedCategory.code);
                            ad.adText = adText;
                            if (adThumbUrl.length() > 0) ad.adImgURL.add(adThumbUrl);
                            int i_listing = listings.size();
                            ad.session_id = sessionId;
                            ad.ad_city = iCity;
                            ad.ad_position = i_listing;
                            ad.from_favorites = Globals.displayAsFavorites;
                            listings.add(ad);
                        }
                    }
                }
            }

			// Counts every matched item, kept or not. The nearby position and setValues use this
			// page count, not the size of listings.
			n_listings++; // listings counter
		}

		// next page        	
		String nextUrl = "";
		matcher = Pattern.compile(NS11_ptrn).matcher(htmlData);
		if (matcher.find()) {
			nextUrl = matcher.group(1);
			if(!nextUrl.contains("http")) {
				String u = url;
				u = u.replace("://","*===*");
				nextUrl = u.split("/")[0] + nextUrl; // base URL from current URL
				nextUrl = nextUrl.replace("*===*", "://");
			}
		}
		nextUrl = nextUrl.replace("&amp;","&");
        // Once nearby results have started, no further pages are loaded for this city.
        if(Globals.firstNearbyRow(iCity)>-1) // nearby section reached, don't load further pages
            nextUrl = "";

		if (sessionId == Globals.searchSessionId) cityData.get(iCity).setValues(n_listings, "", nextUrl); // ignore if this search has been replaced by a new one

		// Check if Craigslist is blocking access
		if(n_listings==0 && listings.size() == 0 && !blockedMessagedDisplayed) {
			// Checked once per activity, and only when the page had no items and no listings exist
			// at all. The message is shown as alert 8 when the page names a contact address.
			blockedMessagedDisplayed = true;
			Pattern patternBlocked = Pattern.compile("IP address.+?blocked.+? ([\\S]+?@craigslist.org)", Pattern.DOTALL);
			Matcher matcher_blocked = patternBlocked.matcher(htmlData);
			if(matcher_blocked.find()) {
				unblockingEmailAddress = matcher_blocked.group(1);
				displayAlert(8, "", "Craigslist is blocking your IP address for some reasons. The app is not blocking you in any way, but Craigslist servers are blocking access from your device to the Craigslist website. You'd need to email " + unblockingEmailAddress + " to request unblocking your IP address.", "Email", "Cancel");
			}
		}

	}

	private boolean blockedMessagedDisplayed=false;
	private String unblockingEmailAddress="";

	public void  parseResults(String htmlData, String url) {

		// Parse RSS page HTML into individual listings

		htmlData = htmlData.replaceAll("(?s)<sup>([^<]+?)</sup>", "$1"); // remove <sup></sup> tags
		// CDATA sections are replaced by their leading text, up to the first "<" or "]".
		htmlData = htmlData.replaceAll("(?s)<!\\[CDATA\\[([^<\\]]+).*?\\]\\]>", "$1"); // remove CDATA tags

		Pattern pattern_item = Pattern.compile("<item(>| [^>]*?>)(.+?)</item", Pattern.DOTALL);
		// Only leaf elements, a name and plain text up to the next "</", are read from each item.
		Pattern pattern_record = Pattern.compile("<([^>]+?)>([^<]+?)</", Pattern.DOTALL);
		// Example: "Sofa (oakland) $200 2bd 900sqft" gives title "Sofa - 2bd - 900ft<sup>2</sup>",
		// location "oakland" and price "$200". A title that does not fit the pattern is used
		// whole.
		Pattern pattern_titlePrice = Pattern.compile("^(.+?)( \\([^\\)]+?\\)){0,1}( ([^0-9][0-9]+?)| ([0-9]+?)yr){0,1}( [0-9]+bd){0,1}( [0-9]+(?:sqft|ft2)){0,1}$", Pattern.DOTALL); // title with (location), $price or age, bedrooms, size
		Pattern pattern_thumbImg = Pattern.compile("<enc:enclosure[^>]+?resource=\"([^\"]+?)\"", Pattern.DOTALL);

		Matcher matcher_item = pattern_item.matcher(htmlData);
		int n_listings = 0;

		while (matcher_item.find()) {
			String item = matcher_item.group(2);
			String adTitle="",adDate="",adLocation="",adPrice="",adUrl="",adDescription="",adThumbUrl="";
			int adPicImg=2;
			n_listings++;
			// Entities are decoded before the elements are matched.
			item = StringEscapeUtils.unescapeHtml(item); // unescape HTML entities before matching elements
			Matcher matcher_record = pattern_record.matcher(item);
			while (matcher_record.find()) {
				String name = matcher_record.group(1);
				String value = matcher_record.group(2);
				if(name.equals("title")) {
					Matcher matcher_titlePrice = pattern_titlePrice.matcher(value);
					if(matcher_titlePrice.find()) {
						adTitle = matcher_titlePrice.group(1);
						if(matcher_titlePrice.group(2)!=null) adLocation = matcher_titlePrice.group(2).replaceAll("\\(([^\\)]+?)\\)", "$1").replaceAll("^ ", "");
						if(matcher_titlePrice.group(3)!=null) adPrice = matcher_titlePrice.group(3).replaceAll("^ ", "").replaceAll("yr$", ""); // year would be for jobs
						if(matcher_titlePrice.group(6)!=null) adTitle = adTitle + " -" + matcher_titlePrice.group(6);
						if(matcher_titlePrice.group(7)!=null) adTitle = adTitle + " -" + matcher_titlePrice.group(7).replace("sqft","ft<sup>2</sup>");
						adTitle = adTitle.replace("ft2", "ft<sup>2</sup>");
					} else {
						adTitle = value;
					}
				}
				else if(name.equals("link")) {
					adUrl = value;
				}
				else if(name.equals("dc:date")) {
					// A date that does not parse leaves the date empty.
					try { // convert RSS date to simple format
						Date date = Globals.dateFormat_T.parse(value);
						date = Globals.daylightSavingsCorrection(date); // daylight savings correction
						adDate = Globals.dateFormat_SIMPLE.format(date);
					} catch (Exception e) {}
				}
				else if(name.equals("description")) {
					adDescription = value.replace(" [...]","...");
				}
			}

			Matcher matcher_thumbImg = pattern_thumbImg.matcher(item);
			if (matcher_thumbImg.find()) {
				adThumbUrl = matcher_thumbImg.group(1);
			}

			if(sessionId == Globals.searchSessionId) { // ignore if this search has been replaced by a new one
				synchronized (listings) { // keeps listings.size() consistent with ad_position
					Ad ad = new Ad(adTitle,adUrl,adDate,adLocation,adPrice,adPicImg,Globals.options.selectedCategory.code);
					ad.adText = adDescription;
					if(adThumbUrl.length() > 0) ad.adImgURL.add(adThumbUrl);
					int i_listing = listings.size();
					ad.session_id = sessionId;
					ad.ad_city = iCity;
					ad.ad_position = i_listing;
					ad.from_favorites = Globals.displayAsFavorites;
					listings.add(ad);
				}
			}
		} 

		// next page
		String nextUrl = "";
		// Only a page of at least 25 items gets a next URL. "index.rss" becomes "index25.rss", a
		// later "index25." becomes "index50.", and "?s=25" becomes "?s=50". A URL with neither
		// form gets "s=" plus the item count appended.
		if(n_listings>=25) { // a full page, so there may be more results
			if(url.contains("index")) { // RSS page index*
				if(url.contains("index.rss")) {
					// first page
					nextUrl = url.replace("index", "index"+n_listings);
				} else {
					Pattern pattern_s = Pattern.compile("index([0-9]+?)\\.");
					Matcher matcher_s = pattern_s.matcher(url);
					if(matcher_s.find()) {
						String symb = "index"; int n = Integer.parseInt(matcher_s.group(1)); Integer s = (Integer)(n+n_listings);
						nextUrl = matcher_s.replaceFirst(symb + s.toString() + ".");
					} else {
						// An "index" URL without a number keeps the same URL as the next page.
						nextUrl = url;
					}
				}
			} else { // RSS page s*
				Pattern pattern_s = Pattern.compile("([\\?&])s=([0-9]+)");
				Matcher matcher_s = pattern_s.matcher(url);
				if(matcher_s.find()) {
					String symb = matcher_s.group(1); int n = Integer.parseInt(matcher_s.group(2)); Integer s = (Integer)(n+n_listings);
					nextUrl = matcher_s.replaceFirst(symb + "s=" + s.toString());
				}
				else if(url.contains("?")) nextUrl = url + "&s=" + String.valueOf(n_listings); // any url
				else nextUrl = url + "?s=" + String.valueOf(n_listings); // any url							
			}
		}
		// The page count and next URL are stored for the city only while the session still
		// matches.
		if (sessionId == Globals.searchSessionId) cityData.get(iCity).setValues(n_listings, "", nextUrl); // ignore if this search has been replaced by a new one

		// Check if Craigslist is blocking access
		if(n_listings==0 && listings.size() == 0 && !blockedMessagedDisplayed) {
			blockedMessagedDisplayed = true;
			Pattern patternBlocked = Pattern.compile("IP address.+?blocked.+? ([\\S]+?@craigslist.org)", Pattern.DOTALL);
			Matcher matcher_blocked = patternBlocked.matcher(htmlData);
			if(matcher_blocked.find()) {
				unblockingEmailAddress = matcher_blocked.group(1);
				displayAlert(8, "", "Craigslist is blocking your IP address for some reasons. The app is not blocking you in any way, but Craigslist servers are blocking access from your device to the Craigslist website. You'd need to email " + unblockingEmailAddress + " to request unblocking your IP address.", "Email", "Cancel");
			}
		}

	}

	/**
	 * Runs on a background thread for one listing page, and fills the listing in place.
	 */
	public void parseAd(String htmlData, int cityId, int adId) {

		// Parse HTML ad page and look for non-expired, non-deleted ads

		if(sessionId != Globals.searchSessionId) {
			return;
		}
		if(adId >= listings.size()) return;
		Ad iAd = listings.get(adId);
		if(iAd == null) return;

		String base = iAd.adURL.replaceAll("^.+?://","");
		String s = base.split("/")[0];

		// Of the page dates, the last "updated" or "renewed" one wins; a "posted" one is used only
		// if it comes first. Posted then updated gives the update date, and updated then posted
		// keeps the update date too.
		Pattern patternStr = Pattern.compile("(posted:|updated:|renewed:).+?datetime=\"([^\"]+?)\"", Pattern.CASE_INSENSITIVE);
		Matcher matcher = patternStr.matcher(htmlData);
		String postedDate = "";
		while (matcher.find()) {
			String dateType = matcher.group(1);
			if(postedDate.length() != 0 && dateType.contains("osted")) continue;
			postedDate = matcher.group(2);
		}
		if(postedDate.length() > 0) { try { // convert Craigslist date to simple format
			Date date = Globals.dateFormat_T.parse(postedDate);
			date = Globals.daylightSavingsCorrection(date); // daylight savings correction
			String adDate = Globals.dateFormat_SIMPLE.format(date);
			// The page date is used only when the list gave no date.
			if(iAd.adDate.length() == 0) iAd.adDate = adDate;
		} catch (Exception e) {} }

		// Image extracting from javascript
		iAd.adImgURL.clear();
		// The image array in the page script is split on commas, and each piece that holds a
		// quoted "http" URL adds one image.
		patternStr = Pattern.compile("imgList =[^<]*?\\[([^\\]]+?)\\]", Pattern.DOTALL);
		matcher = patternStr.matcher(htmlData);
		if(matcher.find()) {
			String imgList = matcher.group(1);
			String[] urls = imgList.split(",");
			for (String url : urls) {
				Pattern urlPtrn = Pattern.compile("url\":\"(http[^\" ]+)");
				Matcher urlMatcher = urlPtrn.matcher(url);
				if(urlMatcher.find()) {
					String u = urlMatcher.group(1);
					u = u.replaceAll("\"","");
					iAd.adImgURL.add(u);
				}
			}
		}

        // fallback for category !!!: collect image URLs from the whole imgList script
        if(iAd.adImgURL.size() == 0 && Globals.currentlySelectedCategory.code.equals("!!!")) {
            // Relative file names are resolved by replacing the last path segment of the listing
            // URL. Duplicates and names containing "T.jpg" are skipped.
            patternStr = Pattern.compile("imgList = (.+?);", Pattern.DOTALL);
            matcher = patternStr.matcher(htmlData);
            if (matcher.find()) {
                String imgList = matcher.group(1);
                Pattern patternBOC_IMG1 = Pattern.compile("url\":\"([^\"]+?)\"");
                Pattern patternBOC_IMG2 = Pattern.compile("\"([^\"]+?)\"[\\],}]");
                ArrayList<String> uList = new ArrayList<String>();
                Matcher urlMatcher = patternBOC_IMG1.matcher(imgList);
                while (urlMatcher.find()) {
                    String iUrl = urlMatcher.group(1);
                    if(iUrl.contains(".")) uList.add(iUrl);
                }
                if(uList.size() == 0) { // if there were no URLs matched with the pattern above, try this
                    urlMatcher = patternBOC_IMG2.matcher(imgList);
                    while (urlMatcher.find()) {
                        String iUrl = urlMatcher.group(1);
                        if(iUrl.contains(".")) uList.add(iUrl);
                    }
                }

                for(String iUrl : uList) {
                    if(!iUrl.contains("http")) {
                        String[] a = iAd.adURL.split("/");
                        int idx = a.length-1;
                        a[idx] = iUrl;
                        iUrl = StringUtils.join(a,"/");
                    }
                    boolean alreadyIn = false;
                    for(String eUrl : iAd.adImgURL) if(eUrl.equals(iUrl)) alreadyIn = true;
                    if(!alreadyIn && !iUrl.contains("T.jpg")) iAd.adImgURL.add(iUrl);
                }
            }
        }


        // Image tags are renamed so their markup does not become part of the text.
        String s1 = htmlData.replaceAll("<img","<nothing"); // remove picture thumbnails
		// Removes everything before the posting body element, then everything from the notices or
		// info block to the end.
		iAd.adText = Pattern.compile("^.+(<[^<]+?=\"postingbody\"*?>)", Pattern.DOTALL).matcher(s1).replaceAll("$1");
		iAd.adText = Pattern.compile("(<[^<]+?\"notices|<[^<]+?\"postinginfo).+?$", Pattern.DOTALL).matcher(iAd.adText).replaceAll("");
		if(iAd.adText.contains("This posting has been deleted by its author.")) iAd.adText = "This posting has been deleted by its author"; // remove '.' at the end, otherwise wouldn't match below
		if(iAd.adText.contains("This posting has expired.")) iAd.adText = "This posting has expired"; // remove '.' at the end, otherwise wouldn't match below
		if(iAd.adText.contains("This posting has been flagged for removal.")) iAd.adText = "This posting has been flagged for removal"; // remove '.' at the end, otherwise wouldn't match below
		iAd.adText  = iAd.adText.replaceAll("<a[^<]+?href=\"/fb/[^>]+?>",""); // remove /fb/ links from displayed ad text
		if(iAd.adText.contains("This posting has been flagged for removal")) iAd.adText = "This posting has been flagged for removal";
		if(iAd.adText.contains("This posting has expired")) iAd.adText = "This posting has expired";
		if(iAd.adText.contains("This posting has been deleted by its author")) iAd.adText = "This posting has been deleted by its author";

		// The remaining HTML becomes plain text for display.
		iAd.adText = Html.fromHtml(iAd.adText).toString();
		// A parsed listing is what the daemon needs before it asks for the thumbnail.
		iAd.alreadyParsed = true;
		iAd.adCurrentlyParsing = false;

		return;
	}


	/**
	 * One entry per Favorites position, true when its checkbox is set. Favorites mode fills it and
	 * removePostings reads it.
	 */
	private ArrayList<Boolean> item_checked = new ArrayList<Boolean>();
	/**
	 * Neighborhood names and ids, parallel by index. Both neighborhood methods rebuild them from
	 * Globals.neighborhoods.
	 */
	CharSequence[] items = null;
	CharSequence[] itemIds = null;
	boolean[] itemsChecked = null;
	

	private void neighborhoodSelection() { // Select Neighborhoods
		ArrayList<String> name = new ArrayList<String>(); 
		ArrayList<String> value = new ArrayList<String>();
		// Records are split on "-#-" and each on "-:-" into name and id. The leading "city:"
		// record has no "-:-" and is skipped.
		for (String r : Globals.neighborhoods.split("-#-")) {
			if (r.contains("-:-")) {
				String[] rr = r.split("-:-");
				if (rr.length == 2) {
					name.add(rr[0]);
					value.add(rr[1]);
				}
			}
		}
		items = name.toArray(new CharSequence[name.size()]);
		itemIds = value.toArray(new CharSequence[value.size()]);
		itemsChecked = new boolean[items.length];
		// Ids already in the filter of this city start out checked.
		if (Globals.nhoodFilter.startsWith("city:"+iCity+":::")) {
			for (String r : Globals.nhoodFilter.split(":::")[1].split("&nh=")) {
				if (r.length() > 0) {
					for (int i=0; i<items.length; i++)
						if (itemIds[i].toString().equalsIgnoreCase(r)) { itemsChecked[i] = true; }
				}
			}
		}
			
		displayAlert(4, "Select Neighborhoods", items, itemsChecked, "Ok", true);
	}
	

	private void displayAlert(int alert_id, String title, String message, 
							  boolean hasOkButton, String cancelButtonTitle) {
		// Each overload tags the dialog "alert:" plus its id. onDialogDone reads the id back from
		// the tag to choose the action.
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, cancelButtonTitle);
		adf.show(getFragmentManager().beginTransaction(), "alert:"+alert_id);
	}
	
	private void displayAlert(int alert_id, String title, String message, 
							  boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
		adf.show(getFragmentManager().beginTransaction(), "alert:"+alert_id);
	}
	
	private void displayAlert(int alert_id, String title, String message, 
		    				  String okButtonTitle, String cancelButtonTitle) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, okButtonTitle, cancelButtonTitle);
		adf.show(getFragmentManager().beginTransaction(), "alert:"+alert_id);
	}
	
	private void displayAlert(int alert_id, String title, CharSequence[] items, boolean[] checkedItems, 
							  String okButtonTitle, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, items, checkedItems, okButtonTitle, hasCancelButton);
		adf.show(getFragmentManager().beginTransaction(), "alert:"+alert_id);
	}
	
	private void displayAlert(int alert_id, String title, int imageId, boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, imageId, hasOkButton, hasCancelButton);
		adf.show(getFragmentManager().beginTransaction(), "alert:"+alert_id);
	}
	
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		if (!cancelled && tag.startsWith("alert:")) {
			int alert_id = -1;
			// The id is the part after "alert:"; an unreadable tag stays -1 and does nothing.
			try { alert_id = Integer.parseInt(tag.split(":")[1]); } catch (Exception e) { };
			if (alert_id >= 0) {
				switch (alert_id) {
					// Alert 2 is the connection error. Its OK closes the screen, and its cancel
					// button, titled "Retry", parses the city again.
					case 2:
						finishActivity();
						break;
					case 4:
						// Select Neighborhoods
						processNeighborhoodSelection(message.toString());
						break;
					case 7:
						// remove the checked items from Favorites
						removePostings();
						break;
					case 8:
						// send email to unblock IP
						emailUnblockCraigslist();
						finishActivity();
						break;
					case 9:
						citySelected(message.toString());
						break;
				}
			}
		} else if (cancelled && tag.startsWith("alert:")) {
			int alert_id = -1;
			try { alert_id = Integer.parseInt(tag.split(":")[1]); } catch (Exception e) { };
			if (alert_id >= 0) {
				switch (alert_id) {
					case 2:
						resetSession(1);
						parseCurrentCity();
						break;
					case 8:
						finishActivity();
						break;
				}
			}
		}
	}
	
	private void processNeighborhoodSelection(String optionList) {
		// The dialog result holds the chosen names joined by "::". Each name that matches adds
		// "&nh=" plus its id; "Mission" with id 12 gives "city:0:::&nh=12". No selection clears
		// the filter. The city is then fetched again.
		String[] selectedItem = optionList.split("::");
		ArrayList<String> name = new ArrayList<String>(); 
		ArrayList<String> value = new ArrayList<String>();
		for (String r : Globals.neighborhoods.split("-#-")) {
			if (r.contains("-:-")) {
				String[] rr = r.split("-:-");
				if (rr.length == 2) {
					name.add(rr[0]);
					value.add(rr[1]);
				}
			}
		}
		items = name.toArray(new CharSequence[name.size()]);
		itemIds = value.toArray(new CharSequence[value.size()]);
		
		String nhoodFilteringLine = "";
		for (int i=0; i < items.length; i++) {
			for (int j=0; j < selectedItem.length; j++) {
				if (items[i].equals(selectedItem[j])) {
					nhoodFilteringLine = nhoodFilteringLine + "&nh=" + itemIds[i];
				}
			}
		}
		Globals.nhoodFilter = "";
		if (nhoodFilteringLine.contains("&nh=")) { Globals.nhoodFilter = "city:" + iCity + ":::" + nhoodFilteringLine; }
		resetSession(1);
		parseCurrentCity();
	}

	private void emailUnblockCraigslist() {
		// Without an app that can send mail, a toast is shown instead.
		String emailAddress = unblockingEmailAddress;
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Please unblock my IP address");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\nI'm unable to access Craigslist from my Android phone. Please unblock my device.\n\nThanks,\n\n");
		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(SearchResults.this, "Unable to send an email from this device", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// Back closes the menu first, then the search box, and otherwise leaves the screen; each
		// case consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (semiTransparentOverlay.getVisibility() == View.VISIBLE) {
				menuSlideOut(false);
				b = true;
			} else 
			if (((RelativeLayout) findViewById(R.id.searchBoxHolder)).getVisibility() == View.VISIBLE) {
				animateSearchBoxMove(ShowHide.HIDE);
				b = true;
			} else {
				finishActivity();
				b = true;
			}
		} else
		if (keyCode == KeyEvent.KEYCODE_MENU && !Globals.displayAsFavorites) {
			// Show the options menu
			String optionsList;
			if (RES_VIEW_TYPE == Globals.ViewType.REGULAR) {
				optionsList = "Photo Row--::--Photo Wall";
			} else 
			if (RES_VIEW_TYPE == Globals.ViewType.PHOTO_ROW) {
				optionsList = "List View--::--Photo Wall";
			} else {
				optionsList = "List View--::--Photo Row";
			}
			// The menu offers the two views other than the current one, then map, notifier and
			// saved search, separated by "--::--". Its choice returns as request 9012.
			optionsList = optionsList + "--::--Map Browser--::--Notify--::--Save Search";
			Intent intent = new Intent(this, talmelia.pro.library.CProMenuView.class);
			intent.putExtra("options", optionsList);                                                         
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivityForResult(intent, 9012);
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
	
	/**
	 * Favorites always use the list view; otherwise the saved Globals.VIEW_TYPE applies.
	 */
	private Globals.ViewType RES_VIEW_TYPE;
	
	private void insertPhoto(String imgKey, ImageView imageView, boolean finishedLoadingBitmap) {		
		if (imageView == null)
			return;

		RelativeLayout parent = null;
		TextView imageLabel = null;
		if (imageView != null) {
			parent = (RelativeLayout) imageView.getParent();
			if (parent != null) {
				imageLabel = (TextView) parent.findViewById(R.id.no_photo_label);
				imageLabel = (TextView) imageLabel;
			}
		}
		
		int image_h;
		// Image height in dp: 115 for photo row, 150 otherwise.
		if (RES_VIEW_TYPE == Globals.ViewType.PHOTO_ROW) {
			image_h = 115;
		} else {
			image_h = 150;
		}
			
		// Until the image has finished, or when the session no longer matches, photo views show
		// "photo loading..." (0 is VISIBLE) and the list view hides the label (8 is GONE).
		if (!finishedLoadingBitmap || sessionId != Globals.searchSessionId) {
			if (imageLabel != null) {
				imageLabel.setText("photo loading...");
				imageLabel.setVisibility((RES_VIEW_TYPE != Globals.ViewType.REGULAR) ? 0 : 8);
			}
		} else {
			// A thumbnail is shown only if its key is in both maps. With a finished flag but no
			// entry the label reads "no photo"; 4 is INVISIBLE.
			if ((cacheImageList.containsKey(imgKey)) && (imageCache.containsKey(imgKey))) {
				imageView.setImageBitmap(imageCache.get(imgKey));
				if (imageLabel != null) {
					imageLabel.setText("");
					imageLabel.setVisibility((RES_VIEW_TYPE != Globals.ViewType.REGULAR) ? 4 : 8);
				}
			} else {
				if (imageLabel != null) {
					imageLabel.setText("no photo");
					imageLabel.setVisibility((RES_VIEW_TYPE != Globals.ViewType.REGULAR) ? 0 : 8);
				}
				// A single-column photo view without a photo shrinks the image area to 75 dp.
				if (nColumns == 1) { image_h = 75; }
			}
		}
		
		if (RES_VIEW_TYPE != Globals.ViewType.REGULAR) {
			// row style
			int row_h = image_h + 25;
			// The image block is set to the image height and the row to that height plus 25 dp. At
			// density 2, 150 dp gives 300 px and the row 350 px.
			int image_dp = (int)(image_h * Globals.density + .5);
			int row_dp = (int)(row_h * Globals.density + .5);
			int dp5 = (int)(5.0 * Globals.density + .5);
			RelativeLayout.LayoutParams image_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, image_dp);
			image_lp.setMargins(dp5, dp5, dp5, 0);
			if (parent != null) {
				parent.setLayoutParams(image_lp);
			}
			RelativeLayout row = (parent != null) ? (RelativeLayout) parent.getParent() : null;
			if (row != null) { 
				row.getLayoutParams().height = row_dp;			
				row.requestLayout(); 
			}
		} else {
			// regular style
			if (blockingImages == -1) {
				// The list view hides its image column, leaving it 1 px wide, when the category
				// blocks images; otherwise the column is 118 dp.
				blockingImages = Globals.shouldBlockImages(Globals.options.selectedMainCategory.code)?1:0;
			}
			// hide the image if images are to be blocked
			if (blockingImages == 1) { 
				parent.setVisibility(View.INVISIBLE);
				parent.getLayoutParams().width = 1;
			} else {
				parent.setVisibility(View.VISIBLE);
				parent.getLayoutParams().width = Globals.dpPixels(118);
			}
		}
	}
	
	private void hide_unhide(int adId, int cityId) {
		// Hides a listing or shows it again by its URL. The grid is redrawn so the row logic can
		// collapse or restore it.
		if (listings != null && adId >= 0 && adId < listings.size()) {
			Ad iAd = listings.get(adId);
			if (iAd != null) {
				if (iAd.adURL != null && !iAd.adURL.equals("")) {
					String adUrl = iAd.adURL;
					boolean shouldRemoveFromHidden;
					if (isHidden(adUrl)) {
						shouldRemoveFromHidden = true;
					} else {
						shouldRemoveFromHidden = false;
					}
					SettingsGlobals.saveHiddenAds(adUrl, this, shouldRemoveFromHidden, false);
					if (sessionId == Globals.searchSessionId) {
						adsAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	private boolean isHidden(String adUrl) {
		String adNum;
		String[] cc;
		// The ad number is the last path segment without ".html": ".../x/123.html" gives "123".
		cc = adUrl.split("/");
		adNum = cc[cc.length - 1];
		adNum = adNum.replace(".html", "");
		return Globals.hiddenAdsList.containsKey(adNum);
	}

	private void informOfLongTaps() { // notify searcher about long taps when displaying search results
		if (!Globals.displayAsFavorites) {
			// The search counter is saved each time; the long-tap tip appears on the 3rd and the
			// 9th search.
			Globals.numberOfSearches++;
			SettingsGlobals.saveSearchCounter(this);
			
			// Inform the user on how to hide postings
			if (Globals.numberOfSearches == 3 || Globals.numberOfSearches == 9) {
				displayAlert(5, 
							"Hide postings", 
							R.layout.longtap_hiding_dialog, 
							true, false);
			}
		}
	}
	
	private void informOfSettingsViewOptions() { // view mode settings information window
		// The view options tip is shown once, from the second search on, and the shown flag is
		// saved.
		if (!Globals.displayAsFavorites && Globals.settingsInformationShown == 0 && Globals.numberOfSearches >= 2) {
			Globals.settingsInformationShown = 1;
			SettingsGlobals.saveSettingsInformationFlag(this); // save shown flag
			displaySettingsInfoScreen();
		}
	}
	
	private void displaySettingsInfoScreen() {
		LayoutInflater inflaterSI = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The tip overlay covers the screen. A tap on it removes the view found under
		// set_info_root.
		View overlayView = inflaterSI.inflate(R.layout.settings_information_screen, null);
		if (overlayView != null) {
			if (overlayView.findViewById(R.id.info_underlay) != null) {
				((RelativeLayout) overlayView.findViewById(R.id.info_underlay)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RelativeLayout insertPoint = (RelativeLayout) findViewById(R.id.resultsScreen);
						View overlayView = insertPoint.findViewById(R.id.set_info_root);
						insertPoint.removeView(overlayView);
					}
				});
				View insertPoint = findViewById(R.id.resultsScreen);
				((ViewGroup) insertPoint).addView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
	}
	
	private void emailFavorites() {
		// With no favorites an alert is shown and nothing is sent.
		if (Globals.favAdList.size() < 1) {
			 displayAlert(6, 
					 "", 
					 "Your Favorites are empty. Nothing to email...",
					 true,
					 false);
		} else {
			String msgBody = "<br>";
			String msgText = "\n";
			for (int i=0; i < Globals.favAdList.size(); i++) {
				Ad xAd = (Ad)Globals.favAdList.get(i);
				String bgClr;
				if (i%2 == 0) { bgClr = "fafafa"; } else { bgClr = "#f0f0f0"; }
				msgBody = msgBody + "<table cellpadding=0 cellspacing=1 bgcolor=\"" + bgClr + "\" width=300>";
				msgBody = msgBody + "<tr><td colspan=4><strong>" + xAd.adTitle + " " + xAd.adPrice + "</strong></td></tr>";
				if (!xAd.adText.equals("")) {
					msgBody = msgBody + "<tr><td colspan=4><font size=\"-1\">" + xAd.adText + "</font></td></tr>";
				}
				if (xAd.adImgURL.size()>0) {
					msgBody = msgBody + "<tr>";
					for (int j=0; j<xAd.adImgURL.size() && j<4; j++) {
						msgBody = msgBody + "<td><img width=70 src=\"" + (String) xAd.adImgURL.get(j) + "\"></td>";
					}
					msgBody = msgBody + "</tr>";
				}
				msgBody = msgBody + "<tr><td colspan=4><font size=\"-1\"><a href=\"" + xAd.adURL + "\">" + xAd.adURL + "</a></font></td></tr>";
				msgBody = msgBody + "</table>";
				msgBody = msgBody + "<br>";
				// Each favorite gives a line with its plain-text title and price, then its URL and
				// a blank line; this text is what goes into EXTRA_TEXT.
				msgText = msgText + Html.fromHtml(xAd.adTitle).toString() + " " + xAd.adPrice + "\n";
				msgText = msgText + xAd.adURL + "\n\n";
			}
			String subject = "Selected Craigslist listings";
			
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
			try {
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} catch (android.content.ActivityNotFoundException ex) {
				Toast.makeText(SearchResults.this, "Unable to send an email from this device", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public void sortFavorites() {
		// sort array List
		try {
			// Newest first, by posting date in seconds. The comparator also rewrites the date
			// strings in place, collapsing whitespace and removing commas. A date that does not
			// parse counts as 0 and sorts last. Exceptions end the sort with whatever order it
			// reached.
			Collections.sort(Globals.favAdList, new Comparator<Ad>() {
			 	@Override
				public int compare(Ad a1, Ad a2) {
			 		a1.adDate = a1.adDate.replaceAll("\\s+", " ");
			 		a1.adDate = a1.adDate.replaceAll(",", "");
			 		a2.adDate = a2.adDate.replaceAll("\\s+", " ");
			 		a2.adDate = a2.adDate.replaceAll(",", "");
			 		int sec1 = 0;
			 		try {
			 			Date postingDate = Globals.dateFormat_SIMPLE.parse(a1.adDate);
						sec1 = (int)(postingDate.getTime()/1000);
					} catch(Exception e) { /**/ }
			 		int sec2 = 0;
			 		try {
			 			Date postingDate = Globals.dateFormat_SIMPLE.parse(a2.adDate);
						sec2 = (int)(postingDate.getTime()/1000);
					} catch(Exception e) { /**/ }
			 		return (int)(sec2 - sec1);
			 	}
			});
		} catch (Exception e) { }
	}
	
	public void resetFavoritesDeleteButton() {
		// The trash button replaces the title while any box is checked.
		boolean atLeastOneChecked = false;
		for (int i = 0; i < Globals.favAdList.size() && i < item_checked.size(); i++) {
			if (item_checked.get(i).booleanValue()) {
				atLeastOneChecked = true;
			}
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
	
	public void removePostings() {
 		// Goes from the end, so removing an item does not shift the indexes still to be visited.
 		for (int i = Globals.favAdList.size() - 1; i >= 0; i--) {
 			if (i >= item_checked.size()) {
 				continue;
 			} 

 			if (item_checked.get(i).booleanValue()) {
 				// move each image in the cache down one place
 				for (int j=i; j < Globals.favAdList.size()-1 && j < item_checked.size(); j++) {
 					String imgKeyJ = iCity+":"+j;
 					String imgKeyNext = iCity+":"+(j+1);
 					synchronized (imageCache) {
	 					if (cacheImageList.containsKey(imgKeyJ)) { cacheImageList.remove(imgKeyJ); }
	 					imageCache.remove(imgKeyJ);
	 					if (imageCache.containsKey(imgKeyNext)) {
	 						imageCache.put(imgKeyJ, imageCache.get(imgKeyNext));
	 						cacheImageList.put(imgKeyJ, "exists");
	 					}
 					}
 				}
 				Globals.favAdList.remove(i);
 			}
 		}
		// The shortened favorites are saved, then the listings are rebuilt from them with
		// positions from 0.
		SettingsGlobals.saveFavorites(this);
		synchronized (listings) {
			listings.clear();
	 		for (int i=0; i < Globals.favAdList.size(); i++) {
	 			Ad xAd = (Ad)Globals.favAdList.get(i);
	 			Ad ad = new Ad(xAd.adTitle, xAd.adURL, xAd.adDate, xAd.adLocation, 
	 								   xAd.adPrice, xAd.adPicImg, xAd.adCat);
	 			ad.adText = xAd.adText;
	 			int i_listing = listings.size();
	 			ad.session_id = sessionId;
	 			ad.ad_city = iCity;
	 			ad.ad_position = i_listing;
	 			ad.from_favorites = Globals.displayAsFavorites;
	 			listings.add(ad);
	 		}
		}
 		// All remaining checkboxes are cleared after a removal.
 		for (int i=0; i < Globals.favAdList.size() && i < item_checked.size(); i++) {
 			item_checked.set(i, Boolean.FALSE);
 		}
 		adsAdapter.notifyDataSetChanged();
 		resetFavoritesDeleteButton();
 		System.gc();
 		// An empty Favorites list closes the screen.
 		if (Globals.favAdList.size() == 0) {
 			finishActivity();
 		}
	}
	
	private String nameTheSearch() {
		// Example: "bike in Bicycles (Boston + 2 more)". The query part is left out when there is
		// no query.
		String searchName;
		String cityName = "";
		String searchTerm = "";
		int nCities = cityData.size();
		if (nCities > 0) {
			cityName = cityData.get(0).cityName;
		}
		if (nCities > 1) {
			cityName = cityName + " + " + (nCities - 1) + " more";
		}
		if (Globals.currentQueryString.length() > 0) {
			searchTerm = Globals.currentQueryString + " in ";
		}
		String categoryName = Globals.currentlySelectedCategory.name;
		searchName = searchTerm + categoryName + " (" + cityName + ")";
		return searchName;
	}
	
	private boolean isInFavorites(int position) {
		boolean is_favorited = false;
		
		// check position against cells array
		Integer key = Integer.valueOf(position);
		// A cached answer is returned when present. Otherwise every favorite is compared by URL,
		// and the answer is cached for this position.
		if (cellFavoriteStatus.containsKey(key)) {
			is_favorited = cellFavoriteStatus.get(key).booleanValue();
		} else {
			// peform lookup and add it
			Ad iAd = (Ad)listings.get(position);
			if (iAd == null) {
				is_favorited = false;
			} else {
				for (int i=0; i < Globals.favAdList.size(); i++) {
					if (iAd.adURL != null && Globals.favAdList.get(i).adURL.compareTo(iAd.adURL) == 0) {
						is_favorited = true;
					}
				}
				cellFavoriteStatus.put(key, Boolean.valueOf(is_favorited));
			}
		}
		return is_favorited;
	}
	
	private void hiddenMenuItemSelected(Button button, int iButton) {
		String itemTitle;  
		// The item is identified by the text of the title view next to the tapped button, which
		// hiddenMenuTapOn matches.
		RelativeLayout buttonBlock = (RelativeLayout)button.getParent();
		if (buttonBlock != null) {
			TextView buttonTitle = (TextView) buttonBlock.findViewById((iButton == 1)? R.id.buttonTitle1 : R.id.buttonTitle2);
			if (buttonTitle != null) {
				itemTitle = buttonTitle.getText().toString();
			} else {
				itemTitle = "";
			}
			hiddenMenuTapOn(itemTitle);
		}
	}


	/**
	 * 320 dp and 160 dp in pixels, the column widths for the list and photo row views and for the
	 * photo wall.
	 */
	int dp320, dp160;

	/**
	 * Click target of the bottom banner, set by LoadAdMarketplaceAdTask. The in-listing ad is kept
	 * as four fields joined by "--###--".
	 */
	private String AMP_clickUrl, inlisting_AMP_AdStr = "";
	TranslateAnimation moveAnimation = null;


	private void hiddenMenuTapOn(String itemTitle) {
		// The menu is closed first, then the action is chosen by a substring of the item title.
		menuSlideOut(false);

		if (itemTitle.contains("Photo Wall")) {
			changeView(Globals.ViewType.PHOTO_WALL);
		} else if (itemTitle.contains("Photo Row")) {
			changeView(Globals.ViewType.PHOTO_ROW);
		} else if (itemTitle.contains("List View")) {
			changeView(Globals.ViewType.REGULAR);
		} else if (itemTitle.contains("Map Browser")) {
			if (Globals.isGooglePlayAvailable(this)) {
				Intent mapBrowserIntent = new Intent(this, MapBrowser.class);
				if (Globals.fromAlerts || Globals.fromSavedSearches) {
					Bundle extras = getIntent().getExtras();
					if (extras != null) {
						mapBrowserIntent.putExtra("cities",
								extras.getString("cities"));
						mapBrowserIntent.putExtra("urls",
								extras.getString("urls"));

						String mainCat = Globals.options.selectedMainCategory.code;
						if (mainCat.isEmpty()) {
							mainCat = "sss";
						}
						mapBrowserIntent.putExtra("cat_code", mainCat);
					}
				}

				startActivity(mapBrowserIntent);
			} else {
				Toast.makeText(this,
						"Please install Google Play Services to use Maps",
						Toast.LENGTH_LONG).show();
			}
		} else if (itemTitle.contains("Save Search")) {
			saveSearchButtonTap();
		} else if (itemTitle.contains("Notify")) {
			notifierButtonTap();
		} else if (itemTitle.contains("My Cities")) {
			citySelectorIntent();
		} else if (itemTitle.contains("Category")) {
			categorySelectorIntent();
		} else if (itemTitle.contains("Post New")) {
			postButtonTap();
		}
	}

	private void changeView(Globals.ViewType ResultsViewType) {
		// The photo wall gets 160 dp columns, the others 320 dp. The choice is saved, and the
		// cache is cleared and thumbnails fetched again at the new size. If the column count
		// differs after layout, the layout listener updates it.
		RES_VIEW_TYPE = ResultsViewType;
		adsList.setColumnWidth(RES_VIEW_TYPE == Globals.ViewType.PHOTO_WALL ? dp160
				: dp320);
		adsAdapter.notifyDataSetChanged();
		Globals.VIEW_TYPE = RES_VIEW_TYPE;
		SettingsGlobals.saveResultsViewType(this);
		nColumns = adsList.getNumColumns();
		setThumbnailDimensions();
		resetImageCache();
		triggerImageRedownload();
		gridViewReset();
	}

	private void saveSearchButtonTap() {
		boolean reachedSavedSearchQuota = false;
		// The free version allows one saved search; with one already stored the upgrade screen
		// opens instead.
		if (!Globals.PAID_VERSION) {
			ArrayList<SavedSearch> searches = new ArrayList<SavedSearch>();
			SettingsGlobals.readSavedSearches(this, searches);
			int nSavedSearches = searches.size();
			if (nSavedSearches >= 1)
				reachedSavedSearchQuota = true;
		}

		if (reachedSavedSearchQuota) {
			Intent intent = new Intent(this, PurchaseProPlusView.class);
			intent.putExtra("titleTxt", "Premium Features Required");
			intent.putExtra("msg",
					"The premium version features unlimited Favorites, multiple Notifiers, and unlimited Saved Searches.\n\nConsider upgrading to Premium to unlock many new features!");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(
					intent,
					9014);
		} else {
			saveSearchNotifier(false, "Search name:");
		}
	}

	private void notifierButtonTap() {
		boolean reachedAgentQuota = false;
		// The free version allows one notifier; with one already stored the upgrade screen opens
		// instead.
		if (!Globals.PAID_VERSION) {
			ArrayList<SavedSearch> searches = new ArrayList<SavedSearch>();
			SettingsGlobals.readAgents(this, searches);
			int nAgents = searches.size();
			if (nAgents >= 1)
				reachedAgentQuota = true;
		}

		if (reachedAgentQuota) {
			Intent intent = new Intent(this, PurchaseProPlusView.class);
			intent.putExtra("titleTxt", "Premium Features Required");
			intent.putExtra("msg",
					"The premium version features unlimited Favorites, multiple Notifiers, and unlimited Saved Searches.\n\nConsider upgrading to Premium to unlock many new features!");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(
					intent,
					9014);
		} else {
			saveSearchNotifier(true, "Notifier name:");
		}
	}

	private void saveSearchNotifier(boolean isNotifier, String searchFieldTitle) {
		String selectedCitiesString = "";
		String currentUrls = "";
		// Cities are written as "name::url" lines and URLs joined by "::", the formats
		// setCitiesForAds and fetchResults read back from the cities and urls extras.
		for (int k = 0; k < cityData.size(); k++) {
			selectedCitiesString = selectedCitiesString + cityData.get(k).cityName + "::" + cityData.get(k).cityUrl + "\n";
			currentUrls = currentUrls +
							getUrl(Globals.currentQueryString, cityData.get(k).cityUrl) + "::";
		}
		Globals.selectedCitiesString = selectedCitiesString;
		Globals.currentUrls = currentUrls;

		Intent intent = new Intent(this, NameSearch.class);
		intent.putExtra("searchName", nameTheSearch());
		intent.putExtra("searchFieldTitle", searchFieldTitle);
		intent.putExtra("isNotifier", isNotifier);
		startActivity(intent);
	}

	private void postButtonTap() {
		// Uses the selected city at the current index. An empty post URL is replaced by a fixed
		// default.
		Globals.selectedCityToPostAds = Globals.selectedCityList.get(iCity);
		if (Globals.selectedCityToPostAds.postUrl.length() == 0)
			Globals.selectedCityToPostAds.postUrl = "https://post.craigslist.org";

		Globals.dateeBridgeActivated = false;
		Intent postAdIntent = new Intent(this, PostAnAd.class);
		postAdIntent.putExtra("firstTime", 1);
		postAdIntent.putExtra("title",
				"Posting to " + cityData.get(iCity).cityName);
		postAdIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(postAdIntent, 9006);
	}

	public void citySelectorIntent() { // open CitySelector
		Intent citySelectIntent;
		// Which city picker opens depends on Globals.inCProMarket. Its result, request 9002, saves
		// the cities and restarts the search.
		if (Globals.inCProMarket(this)) {
			citySelectIntent = new Intent(this, CitySelector_cPro.class);
		} else {
			citySelectIntent = new Intent(this, CitySelector.class);
		}
		citySelectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(citySelectIntent, 9002);
	}

	public void categorySelectorIntent() { // open CategorySelector
		Intent categIntent = new Intent(this, CategorySelector.class);
		categIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(categIntent, 9007);
	}

	public void initiateLoadingProgressBar() {
        RelativeLayout loadingProgressBar = (RelativeLayout) findViewById(R.id.resultsLoadingProgressBar);
        RelativeLayout progressIndicator = (RelativeLayout) findViewById(R.id.resultsLoadingProgressBarIndicator);
        loadingProgressBar.setVisibility(View.VISIBLE);
        // The bar is darkened and the indicator slides from 20 dp to the screen width plus 20 dp
        // every 2 seconds, repeating until hideLoadingProgressBar.
        loadingProgressBar.setBackgroundColor(Color.argb(85, 0, 0, 0));

		int screenW = getResources().getDisplayMetrics().widthPixels;

		moveAnimation = new TranslateAnimation(
				(int) (20.0 * Globals.density + 0.5),
				(int) (20.0 * Globals.density + 0.5) + screenW, 0, 0);
		moveAnimation.setDuration(2000);
		moveAnimation.setFillAfter(true);
		moveAnimation.setRepeatCount(Animation.INFINITE);
		moveAnimation.setRepeatMode(Animation.INFINITE);
		progressIndicator.startAnimation(moveAnimation);
	}

	public void hideLoadingProgressBar() {
		// The slide is stopped, the bar flashes red and fades out over 500 ms, and at the end it
		// gets its light background back and is removed from layout.
		if (moveAnimation != null)
			moveAnimation.cancel();

        RelativeLayout loadingProgressBar = (RelativeLayout) findViewById(R.id.resultsLoadingProgressBar);
        RelativeLayout progressIndicator = (RelativeLayout) findViewById(R.id.resultsLoadingProgressBarIndicator);

		progressIndicator.clearAnimation();
		loadingProgressBar.setBackgroundColor(Color.argb(255, 170, 0, 0));
		AlphaAnimation fadeAnimation = new AlphaAnimation(1, 0);
		fadeAnimation.setDuration(500);
		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				RelativeLayout loadingProgressBar = (RelativeLayout)findViewById(R.id.resultsLoadingProgressBar);
				loadingProgressBar.clearAnimation();
				loadingProgressBar.setBackgroundColor(Color.parseColor("#29000000"));
				loadingProgressBar.setVisibility(View.GONE);
			}
		});
		loadingProgressBar.startAnimation(fadeAnimation);
	}

	public void cacheNeighborhoods() {
		// Each record of the raw table is split on " :: " and needs at least 9 fields. Field 8,
		// when it contains "-->", holds the neighborhoods and field 6 the city URL, stored with a
		// trailing slash. The first record for a URL is kept.
		if (Globals.cachedNhoodInfo.size() <= 0) {
			synchronized (Globals.cachedNhoodInfo) {
				Globals.cachedNhoodInfo.clear();

				String[] records = Globals.readTxt(R.raw.cl_cities, this).split("\n");
				for (int i = 0; i < records.length; i++) {
					String[] cityRecord = records[i].split(" :: ");
					if (cityRecord.length >= 9) {
						if (cityRecord[8].contains("-->")) {
							String cityUrl = cityRecord[6];
							if (!cityUrl.endsWith("/"))
								cityUrl = cityUrl + "/";
							String nhoodInfo = cityRecord[8];
							nhoodInfo = removeDuplicates(nhoodInfo);
							if (!Globals.cachedNhoodInfo.containsKey(cityUrl)) {
								Globals.cachedNhoodInfo.put(cityUrl, nhoodInfo);
							}
						}
					}
				}
			}
		}
	}

	private String removeDuplicates(String nhoodInfo) {
		// Records are split on " ** " and kept in first-seen order, one copy each: "a ** b ** a"
		// gives "a ** b".
		LinkedHashMap<String, String> nhoodList = new LinkedHashMap<String, String>();
		for (String nhoodRecord : nhoodInfo.split(" \\*\\* ")) {
			nhoodList.put(nhoodRecord, "1");
		}
		return StringUtils.join(nhoodList.keySet(), " ** ");
	}

	public void checkNeighborhoods() {
		synchronized (Globals.neighborhoods) {
			// The URL is looked up with a trailing slash, the same form cacheNeighborhoods stores.
			// "Mission --> 12 ** Soma --> 14" on city 0 becomes
			// "city:0-#-Mission-:-12-#-Soma-:-14". Notifier and saved search views get no button.
			String cityUrl = cityData.get(iCity).cityUrl;
			if (!cityUrl.endsWith("/"))
				cityUrl = cityUrl + "/";
			Globals.neighborhoods = "";
			if (Globals.cachedNhoodInfo.containsKey(cityUrl)) {
				if (!Globals.fromAlerts && !Globals.fromSavedSearches) {
					String nhoodList = Globals.cachedNhoodInfo.get(cityUrl)
							.replaceAll(" \\*\\* ", "-#-")
							.replaceAll(" --> ", "-:-");
					Globals.neighborhoods = "city:" + iCity + "-#-" + nhoodList;
					if (nhoodBtn != null)
						nhoodBtn.setVisibility(View.VISIBLE);
				} else {
					if (nhoodBtn != null)
						nhoodBtn.setVisibility(View.GONE);
				}
			} else {
				if (nhoodBtn != null)
					nhoodBtn.setVisibility(View.GONE);
			}
		}
	}

	///////////////////////
	/// bottom ads code ///
	///////////////////////
	private boolean SHOWING_BOTTOM_ADS = false;
	private boolean ampExternalBrowser = false;

	private void revealAdViewsHolder(boolean reveal) {
		final RelativeLayout localAdHolder = (RelativeLayout) findViewById(R.id.localAdHolder);
		final SwipeRefreshLayout swipeContainter = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

		final RelativeLayout bottomBannerHolder = (RelativeLayout) findViewById(R.id.bottomBannerHolder);
		final RelativeLayout adMarketView = (RelativeLayout) findViewById(R.id.adMarketView);

		// Hiding collapses both ad views to zero height. Showing gives the banner 70 dp for ad
		// types 0, 3 and 4, otherwise 50 dp, and the text ad view 70 dp for type 0 only; the
		// upgrade banner is hidden then.
		if (!reveal) {
			SHOWING_BOTTOM_ADS = false;
			bottomBannerHolder.getLayoutParams().height = 0;
			adMarketView.getLayoutParams().height = 0;
			bottomBannerHolder.requestLayout();
			adMarketView.requestLayout();
			bottomBannerHolder.setVisibility(View.INVISIBLE);
		} else {
			SHOWING_BOTTOM_ADS = true;
			bottomBannerHolder.getLayoutParams().height = (Globals.adsType1 == 0 || Globals.adsType1 == 3 || Globals.adsType1 == 4) ? Globals.dpPixels(70) : Globals.dpPixels(50);
			bottomBannerHolder.setVisibility(View.VISIBLE);
			adMarketView.getLayoutParams().height = (Globals.adsType1 == 0) ? Globals.dpPixels(70) : 0;
			localAdHolder.setVisibility(View.INVISIBLE);
		}

		swipeContainter.requestLayout();
	}

	private void showBottomAds() {
		// Only ad type 0 loads a text ad here.
		if (Globals.adsType1 == 0) {
			new LoadAdMarketplaceAdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Fetches the bottom text ad off the UI thread. Its fields are split on "--###--": 0 title, 1
	 * description, 2 click URL, 3 shown URL. At least 5 parts must be present, or the banner is
	 * collapsed.
	 */
	private class LoadAdMarketplaceAdTask extends AsyncTask<Void, Void, String> {
		String separator = "--###--";
		@Override
		public void onPreExecute() {
		}

		@Override
		public String doInBackground(Void... params) {
			String user_agent = AMP_defineUserAgent();
			String AMP_result = AMPEngine.fetchAMPlisting(user_agent, "&sub1=banner&sub2=android", Globals.currentQueryString);
			return AMP_result;
		}

		@Override
		public void onPostExecute(String results) {
			// Once the screen is leaving, the result is dropped without touching views.
			if (!exiting) {
				boolean adSuccess = false;
				AMP_clickUrl = "";
				if (results.contains(separator)) {
					String[] parts = StringUtils.splitByWholeSeparator(results, separator);
					if (parts.length >= 5) {
						TextView ampTitle = (TextView)findViewById(R.id.AMPtitle);
						ampTitle.setText(parts[0]);
						TextView ampDescription = (TextView)findViewById(R.id.AMPdescription);
						ampDescription.setText(parts[1]);
						TextView ampUrl = (TextView)findViewById(R.id.AMPurl);
						ampUrl.setText(parts[3]);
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

	private String AMP_defineUserAgent() {
		// The first call posts a WebView user agent read to the UI thread. That read finishes
		// later, so a call from a background thread gets the fixed fallback string this time and
		// the real value on later calls.
		if (Globals.ADMARKETPLACE_USERAGENT.length() == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Globals.ADMARKETPLACE_USERAGENT = new WebView(SearchResults.this).getSettings().getUserAgentString();
				}
			});
		}
		String user_agent;
		if (Globals.ADMARKETPLACE_USERAGENT.length() > 0) {
			user_agent = Globals.ADMARKETPLACE_USERAGENT;
		} else {
			user_agent = "Mozilla/5.0 (Linux; Android 5.0.2; Android SDK built for x86 Build/LSY66K) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/37.0.0.0 Mobile Safari/537.36";
		}
		return user_agent;
	}

	private void AMP_click() {
		// A click only counts while the banner is shown. The external browser is tried first when
		// configured, and the in-app view is used if that fails.
		if (SHOWING_BOTTOM_ADS) {
			if (!ampExternalBrowser) {
				internalAMPbrowser();
			} else {
				boolean successfullyOpenedInExternal = Globals.externalAMPbrowser(AMP_clickUrl, this);
				if (!successfullyOpenedInExternal) {
					internalAMPbrowser();
				}
			}
		}
	}

	private void internalAMPbrowser() {
		// An empty click URL opens nothing. The in-app view returns as request 9017.
		if (AMP_clickUrl.length() > 0) {
			Intent adMarketplaceWebViewIntent = new Intent(this, AMPView.class);
			adMarketplaceWebViewIntent.putExtra("url", AMP_clickUrl);
			startActivityForResult(adMarketplaceWebViewIntent, 9017);
		}
	}

	private void adMarketplaceWebViewReturn() {
		// After the ad page closes, the banner is collapsed.
		revealAdViewsHolder(false);
	}

	//////////////////////////////
	/// end of bottom ads code ///
	//////////////////////////////

	//////////////////////////////////////////
	/// in-listing AdMarketplace ads code ///
	//////////////////////////////////////////

	private boolean exiting = false;
	/**
	 * Set while an in-listing ad fetch runs, so the receiver starts no second one.
	 */
	private boolean inlisting_AMP_AdLoading = false;

	/**
	 * Fetches the ad shown inside a listing. A good result is stored and broadcast; a failed one
	 * stores nothing.
	 */
	private class LoadAdDisplayAdMarketplaceTask extends AsyncTask<Void, Void, String> {
		String separator = "--###--";
		@Override
		public void onPreExecute() {
			inlisting_AMP_AdLoading = true;
		}

		@Override
		public String doInBackground(Void... params) {
			inlisting_AMP_AdLoading = true;
			String user_agent = AMP_defineUserAgent();
			String AMP_result = AMPEngine.fetchAMPlisting(user_agent, "&sub1=banner&sub2=android&sub3=inlisting", Globals.currentQueryString);
			return AMP_result;
		}

		@Override
		public void onPostExecute(String results) {
			if (!exiting) {
				String inlisting_AMP_clickUrl = "";
				String inlisting_AMP_title = "";
				String inlisting_AMP_description = "";
				String inlisting_AMP_url = "";
				if (results.contains(separator)) {
					String[] parts = StringUtils.splitByWholeSeparator(results, separator);
					if (parts.length >= 5) {
						inlisting_AMP_title = parts[0];
						inlisting_AMP_description = parts[1];
						inlisting_AMP_clickUrl = parts[2];
						inlisting_AMP_url = parts[3];
					}
				}

				// Cleared even when the fetch failed, so the next request can try again.
				inlisting_AMP_AdLoading = false;
				if (inlisting_AMP_clickUrl.length() > 0) {
					// The four fields are joined again with the same separator for the listing
					// screen.
					inlisting_AMP_AdStr = inlisting_AMP_title + separator + inlisting_AMP_description + separator + inlisting_AMP_clickUrl + separator + inlisting_AMP_url;
					broadcastInlistingAMPAd();
				}
			}
		}
	}

	private void broadcastInlistingAMPAd() {
		// Sent as "InlistingAMPAd" with the stored string. Nothing is sent while no ad is stored.
		if (inlisting_AMP_AdStr.length() > 0) {
			Intent intent = new Intent("InlistingAMPAd");
			intent.putExtra("inlisting_AMP_AdStr", inlisting_AMP_AdStr);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	/////////////////////////////////////////////////
	/// end of in-listing AdMarketplace ads code ///
	/////////////////////////////////////////////////

	RelativeLayout excludeNearbyBlock;
	/**
	 * Alpha of the nearby block; set back to 1 whenever the block is shown.
	 */
	float excludeNearbyBlock_alpha;
	private void revealHideExcludeNearbyBlock(boolean reveal) {
		// The label tells whether nearby results are included, and its tap toggles EXCLUDE_NEARBY
		// in onClick.
		excludeNearbyBlock.setVisibility(reveal ? View.VISIBLE : View.GONE);
		if (reveal) {
			excludeNearbyBlock_alpha = 1;
			excludeNearbyBlock.setAlpha(excludeNearbyBlock_alpha);
			TextView nearbyLabel = (TextView) findViewById(R.id.nearbyLabel);
			TextView nearbyExplanation = (TextView) findViewById(R.id.nearbyExplanation);
			if (Globals.options.EXCLUDE_NEARBY) {
				nearbyLabel.setText("Nearby listings match your search");
				nearbyExplanation.setText("tap to show nearby results");
			} else {
				nearbyLabel.setText("Nearby listings are included");
				nearbyExplanation.setText("tap to exclude nearby results");
			}
		}
	}

	private void citySelector() {
		int n_cities = cityData.size();
		// The picker opens only for two or more cities. Names are joined by "::", and alert 9
		// returns the chosen name.
		if (n_cities >= 2) {
			String cityNames = "";
			for (int i = 0; i < n_cities; i++) {
				if (i > 0) {
					cityNames = cityNames + "::";
				}
				cityNames = cityNames + cityData.get(i).cityName;
			}
			displayAlert(9, "Search area", cityNames, false, true);
		}
	}

	private void citySelected(String selectedCityName) {
		int i_city = -1;
		int n_cities = cityData.size();
		// Matched by name; with duplicate names the last match wins.
		for (int i = 0; i < n_cities; i++) {
			if (cityData.get(i).cityName.equals(selectedCityName)) {
				i_city = i;
			}
		}
		if (i_city >= 0) {
			resetSession(1);
			if (nhoodBtn != null)
				nhoodBtn.setVisibility(View.GONE);

			iCity = i_city;
			parseCurrentCity();
		}
	}


	/**
	 * Each entry is "Header ~ Title:icon+Title:icon". An empty header hides the header row, and
	 * "ViewX" stands for the two views that are not current, filled in by populateCell.
	 */
	private static final ArrayList<String> menuItems = new ArrayList<String>(Arrays.asList(new String[] {
		"View ~ ViewX:ic_view+ViewX:ic_view",
		" ~ Map Browser:ic_action_location",
		"Search ~ Notify of New Ads:ic_action_flash+Save Search:ic_action_export",
		"City & Category ~ My Cities:ic_action_globe+Category:ic_action_armchair",
		"Sell / Post ~ Post New:ic_add_a_photo_white_x42"
	}));
	/**
	 * Notifier and saved search views keep only the view and map rows.
	 */
	private static final ArrayList<String> menuItems_Truncated = new ArrayList<String>(Arrays.asList(new String[] {
		"View ~ ViewX:ic_view+ViewX:ic_view",
		" ~ Map Browser:ic_action_location"
	}));

	/**
	 * Feeds the slide-out menu. Each row is a header and up to two buttons, and its taps go to
	 * hiddenMenuItemSelected.
	 */
	public class HiddenMenuAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return ((Globals.fromSavedSearches || Globals.fromAlerts) ? menuItems_Truncated.size() : menuItems.size());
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
		
		class ViewHolder
		{
			RelativeLayout header,
				buttonRow,
				buttonBlock1,
				buttonBlock2;
			
			TextView headerTitle,
				buttonTitle1,
				buttonTitle2;
			
			ImageView buttonImage1,
				buttonImage2
			;
			
			Button button1,
				button2
			;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			
			if (convertView == null)
			{
				// A new row is inflated and its buttons wired once; a recycled row is only filled
				// again.
				convertView = getLayoutInflater().inflate(R.layout.hidden_menu_row, parent, false);
				
				holder = new ViewHolder();
				
					holder.header = (RelativeLayout) convertView.findViewById(R.id.header);
						holder.headerTitle = (TextView) convertView.findViewById(R.id.headerTitle);
					holder.buttonRow = (RelativeLayout) convertView.findViewById(R.id.buttonRow);
					
						holder.buttonBlock1 = (RelativeLayout) convertView.findViewById(R.id.buttonBlock1);
							holder.buttonTitle1 = (TextView) convertView.findViewById(R.id.buttonTitle1);
							holder.buttonImage1 = (ImageView) convertView.findViewById(R.id.buttonImage1);
							
							holder.button1 = (Button) convertView.findViewById(R.id.button1);
							
						holder.buttonBlock2 = (RelativeLayout) convertView.findViewById(R.id.buttonBlock2);
							holder.buttonTitle2 = (TextView) convertView.findViewById(R.id.buttonTitle2);
							holder.buttonImage2 = (ImageView) convertView.findViewById(R.id.buttonImage2);
							
							holder.button2 = (Button) convertView.findViewById(R.id.button2);
						
				holder.button1.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						hiddenMenuItemSelected((Button) v, 1);
					}
				});
				holder.button2.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						hiddenMenuItemSelected((Button) v, 2);
					}
				});
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			populateCell(position, convertView, holder);
			
			return convertView;
		}
		
		// blocks in menu
		private void populateCell(int position, View convertView, ViewHolder holder) {
			String menuItem = menuItems.get(position);
			if (Globals.fromSavedSearches || Globals.fromAlerts)
				menuItem = menuItems_Truncated.get(position);
			
			// The row header is split from the buttons on " ~ ".
			String[] c = menuItem.split(" ~ ");
			if (c.length >= 2) 
			{
				String headerStr = c[0];
				String buttonsInfo = c[1];
				
				// set header
				if (headerStr.length() > 0) 
				{
					holder.header.setVisibility(View.VISIBLE);
					holder.headerTitle.setText(headerStr);
				}
				else
				{
					holder.header.setVisibility(View.GONE);
					holder.headerTitle.setText("");
				}
				
				// set button row
				String[] b = buttonsInfo.split("\\+");
				holder.buttonBlock2.setVisibility(b.length < 2 ? View.INVISIBLE : View.VISIBLE);
				for (int iButton = 1; iButton <= b.length; iButton++) 
				{
					String[] bcomp = b[iButton-1].split(":");
					String titleStr = bcomp[0];
					String logoImgStr = "";
					if (bcomp.length > 1)
					logoImgStr = bcomp[1];
					
					// special case for view
					if (titleStr.equals("ViewX"))
					{
						if (RES_VIEW_TYPE == Globals.ViewType.REGULAR)
						{
							titleStr = ((iButton == 1) ? "Photo Row" : "Photo Wall");
							logoImgStr = ((iButton == 1) ? "ic_action_photorow" : "ic_action_tiles_large");
						}
						else if (RES_VIEW_TYPE == Globals.ViewType.PHOTO_ROW)
						{
							titleStr = ((iButton == 1) ? "List View" : "Photo Wall");
							logoImgStr = ((iButton == 1) ? "ic_action_list_2" : "ic_action_tiles_large");
						}
						else
						{
							titleStr = ((iButton == 1) ? "List View" : "Photo Row");
							logoImgStr = ((iButton == 1) ? "ic_action_list_2" : "ic_action_photorow");
						}
					}
					
					// -1 marks an item with no icon name, whose image is cleared to transparent.
					// Otherwise the drawable is found by name.
					int imgId = -1;
					if (logoImgStr.length() > 0) 
						imgId = getResources().getIdentifier(logoImgStr, "drawable", getApplicationContext().getPackageName());
					
					// set contents of buttons
					if (iButton == 1) 
					{
						holder.buttonTitle1.setText(titleStr);
						if (imgId == -1)
						{
							holder.buttonImage1.setImageResource(android.R.color.transparent);
						}
						else
						{
							holder.buttonImage1.setImageResource(imgId);
						}
					} 
					else 
					{
						holder.buttonTitle2.setText(titleStr);
						if (imgId == -1)
						{
							holder.buttonImage2.setImageResource(android.R.color.transparent);
						}
						else
						{
							holder.buttonImage2.setImageResource(imgId);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Its spinner stops when a page has been parsed.
	 */
	private SwipeRefreshLayout swipeLayout;

	// parse html data
	private boolean dataLoadingShouldPause = false;
	// current city/listings

	private int MAX_IMAGES = 100;
	/**
	 * MAX_IMAGES is raised at most once per screen, on the daemon's first pass with requests.
	 */
	private boolean maxImagesWasReadjusted = false;
	
	/**
	 * Downloads one thumbnail for a city and listing index given as parameters, and redraws that
	 * cell on the UI thread.
	 */
	private class ImageDownloadTask extends AsyncTask<Integer, Void, Void>
	{
		int i_ad = -1;
		
		@Override
		public Void doInBackground(Integer... params)
		{
			int i_city = params[0];
			this.i_ad = params[1];
			
			// Skipped if cancelled, if the session changed, if another city is shown, or if the
			// listing is gone.
			if (
				isCancelled() == false &&
				sessionId == Globals.searchSessionId &&
				i_city == iCity &&
				i_ad < listings.size()
			) {
				loadPhoto(i_ad);
			}
			
			return null;
		}
			
		@Override
		public void onPostExecute(Void result)
		{   		
			// On the UI thread: the task leaves bgTasks and the counter drops, never below zero.
			bgTasks.remove(this);
			imageDownloadCount--;
			if (imageDownloadCount < 0) imageDownloadCount = 0;
			
			if (sessionId == Globals.searchSessionId)
			{
				// refresh cell
				int visibleFrom = adsList.getFirstVisiblePosition();
				int visibleTo = adsList.getLastVisiblePosition();

				if (i_ad >= visibleFrom && i_ad <= visibleTo)
				{
					// The key has the same form loadPhoto stores under, so the image just saved is
					// shown without redrawing the whole cell.
					String imgKey = iCity + ":" + i_ad;
					ImageView imageView = adsAdapter.getImageView(adsList.getChildAt(i_ad - visibleFrom));
					insertPhoto(imgKey, imageView, true);
				}		
			}
		}
	}
	
	/**
	 * Fetches one listing page and parses it with parseAd, then redraws the cell if it is visible.
	 */
	private class HtmlDownloadTask extends AsyncTask<Integer, Void, Void>
	{
		int i_ad;
		
		@Override
		public Void doInBackground(Integer... params)
		{
			int i_city = params[0];
			this.i_ad = params[1];
			
			if (
				isCancelled() == false &&
				sessionId == Globals.searchSessionId &&
				i_city == iCity && 
				i_ad < listings.size()
			) {
				String results = "exception";
				int iTry = 0;
				// ++iTry < 6 allows attempts 1 to 5, repeated while the result is "exception" or
				// empty and the session, city and listing are unchanged.
				while (
					(results.equals("exception") || results.length() == 0) &&
					++iTry < 6 && 
					sessionId == Globals.searchSessionId &&
					i_city == iCity &&
					i_ad < listings.size() && 
					listings.get(i_ad) != null
				) {
					String url = listings.get(i_ad).adURL;
					results = FetchHttpData.fetch_withUserAgent(url, Globals.userAgent, "\n");
				}
				// A failed fetch is parsed as "no connection", so the listing is still marked
				// parsed and is not requested again.
				if (results.equals("exception")) results = "no connection";
				
				if (isCancelled() == false)
					parseAd(results, iCity, i_ad);
			}
			
			return null;
		}
			
		@Override
		public void onPostExecute(Void result)
		{   		
			bgTasks.remove(this);
			htmlDownloadCount--;
			if (htmlDownloadCount < 0) htmlDownloadCount = 0;
			
			if (sessionId == Globals.searchSessionId)
			{
				// last minute check for visible ad
				int visibleFrom = adsList.getFirstVisiblePosition();
				int visibleTo = adsList.getLastVisiblePosition();

				if (i_ad >= visibleFrom && i_ad <= visibleTo)
				{
					adsAdapter.resetCell(i_ad, adsList.getChildAt(i_ad - visibleFrom));
				}
			}
		}
	}
	
	/**
	 * Polls the grid on its own thread and queues listing and thumbnail downloads around the
	 * visible area.
	 */
	public class DataLoadingDaemon implements Runnable {
		/**
		 * Volatile so onDestroy's write is seen by the loop thread.
		 */
		public volatile boolean shouldStop = false;
		@Override
	    public void run() {
	        while (shouldStop == false) {
	        	// Sleeps 500 ms while idle, 200 ms when it checked the grid, and 100 ms after it
	        	// queued requests.
	        	int sleepTime = 500;
	        	
	        	if (
	        			dataLoadingShouldPause == false && 
	        			sessionId == Globals.searchSessionId &&
	        			adsList != null && 
	        			adsList.getCount() > 0 &&
	        			listings != null
	        	) {
	        		sleepTime = 200;
		        	boolean safeToProceed = true;
		        	
		        	int firstId = adsList.getFirstVisiblePosition();
		        	int lastId = adsList.getLastVisiblePosition();
		        	int totalListings = adsList.getCount();
		        	
		        	// clamp a negative first id to zero
		        	if (firstId < 0) firstId = 0;
		        	
		        	// Positions not yet valid during a layout are skipped until the next pass.
		        	if (totalListings < 0 || lastId < 0 || firstId > lastId || lastId >= totalListings)
		        		safeToProceed = false;
		        	
		        	if (safeToProceed == true)
		        	{
		        		// only attempt to get within a range (firstId ... lastId + buffer)
		        		ArrayList<Integer> tier1 = new ArrayList<Integer>();
		        		// Tier 1 holds the visible cells. Tier 2 holds the last visible one plus
		        		// up to 10 below it, then up to 3 above the first. Example: with 20 to 25
		        		// visible, tier 1 is 20 to 25 and tier 2 is 25 to 35, then 19, 18 and 17.
		        		ArrayList<Integer> tier2 = new ArrayList<Integer>();
		        		
		        		// first priority:
		        		for (int i = firstId; i <= lastId && i < listings.size(); i++) {
		        			tier1.add(new Integer(i));
		        		}
		        		
		        		// second priority:
		        		for (int i = lastId; i <= lastId + 10 && i < totalListings && i < listings.size(); i++) {
		        			tier2.add(new Integer(i));
		        		}
		        		
		        		// third priority:
		        		for (int i = firstId - 1; i >= 0 && i >= firstId - 3 && i < listings.size(); i--) {
		        			tier2.add(new Integer(i));
		        		}
		        		
		        		// loop through possibilities
		        		HashMap<Integer, String> requests = new HashMap<Integer, String>();
		        		boolean haveHtmlRequests = false;
		        		// Tier 2 is used only when tier 1 yielded no request, so on-screen
		        		// listings always go first.
		        		for (int i_tier = 1; i_tier <= 2; i_tier++) {
			        		ArrayList<Integer> tier;
			        		if (i_tier == 1) 
			        			tier = tier1;
			        		else
			        			tier = tier2;
			        		
			        		// only take requests from the first tier that yields any
			        		if (requests.size() == 0 && tier.size() > 0) {
			        			synchronized (listings) {
			                	for (int adId : tier)
			                	{
			                		if (
			                			adId < listings.size() &&
			                			listings.get(adId) != null
			                		) {
				                		Ad iAd = listings.get(adId);
				                		// An unparsed listing gets a page request. A parsed one
				                		// with no thumbnail started or finished gets an image
				                		// request.
				                		if (
				                				iAd.alreadyParsed == false &&
				                				iAd.adCurrentlyParsing == false
				                		)
				                		{
				                			requests.put(adId, "html");
				                			haveHtmlRequests = true;
				                		}
				                		else if (
				                				iAd.alreadyParsed == true &&
				                				iAd.adLoadingBitmap == false &&
				                				iAd.adFinishedLoadingBitmap == false
				                		)
				                		{
				                			requests.put(adId, "image");
				                		}
			                		}
			                	}
			        			}
			        		}
		        		}
		        		
		        		// any requests?
		        		if (requests.size() > 0) {
		                	Set<Integer> keys = requests.keySet();
		                	
		                	// Set MAX_IMAGES to be at least 50% more than the regions loaded
		                	if (maxImagesWasReadjusted == false) {
		                		// Keeps the cache at least 50% larger than the visible range: 80
		                		// visible cells raise the limit to 120 if it was lower.
		                		maxImagesWasReadjusted = true;
		                		MAX_IMAGES = Math.max(MAX_IMAGES, (int) ((lastId - firstId + 1) * 1.5));
		                	}
		                	
		                	int queuedImages = 0;
		                	synchronized (listings) {
		                	for (int adId : keys) {
		                		if (adId >= listings.size())
		                			continue;
		                		// Up to 15 page downloads run at once. Ad.fetchAd reports back
		                		// through the "clAd-event" broadcast, which lowers the count and
		                		// redraws the cell.
		                		if (
		                				requests.get(adId).compareTo("html") == 0 &&
		                				htmlDownloadCount < 15
		                		)
		                		{
		                			htmlDownloadCount++;
		                			Ad xAd = listings.get(adId);
		                			xAd.adCurrentlyParsing = true;
		                			// The category's image blocking setting is passed along with
		                			// the page request.
		                			xAd.fetchAd(
		                				getApplicationContext(),
		                				Globals.shouldBlockImages(Globals.options.selectedMainCategory.code)
		                			);
		                		}
		                		
		                		// Images wait until a pass finds no pages to fetch. queuedImages
		                		// counts images posted but not yet started, so the cap of 10 holds
		                		// within one pass.
		                		if (
		                				haveHtmlRequests == false &&
		                				requests.get(adId).compareTo("image") == 0 &&
		                				imageDownloadCount + queuedImages < 10
		                			)
		                		{
		                			queuedImages++;
		            				// Set at once on this thread, so the next pass does not queue
		            				// the same image again.
		            				listings.get(adId).adLoadingBitmap = true;
		            				// The city is captured now. If the city has changed by the
		            				// time the task runs, it does nothing.
		            				final int imgCity = iCity;
		            				// the count and the task list are only changed on the UI thread
		            				runOnUiThread(new Runnable() {
		            					@Override
		            					public void run() {
		            						// The counter and the task list change only on the UI
		            						// thread, as the other tasks' onPostExecute does.
		            						imageDownloadCount++;
		            						bgTasks.add(new ImageDownloadTask().executeOnExecutor(
		            							AsyncTask.THREAD_POOL_EXECUTOR, 
		            							new Integer(imgCity), adId
		            						));
		            					}
		            				});
		                		}
		                	}
		                	}
		                	sleepTime = 100;
		        		}
		        	}
	        	}
	        	
	        	try
	        	{
	        		Thread.sleep(sleepTime);
	        	}
	        	catch (Exception e) {}
	        }
	    }
	}
	
	/*
	 * Fetches and parses the result list of the current city.
	 */
	private class ParseCurrentCityTask extends AsyncTask<Void, Void, String> 
	{
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask makes the values seen there.
		 */
		String currentUrl = "";
        String baseUrl = "";
        
		@Override
		public void onPreExecute()
		{
			// The nearby block is hidden while loading; refreshDataView shows it again if nearby
			// results are found.
			revealHideExcludeNearbyBlock(false);
		}
		
		@Override
		public String doInBackground(Void... params)
		{
			// Reads the city of the current index when the task starts running.
			baseUrl = cityData.get(iCity).cityUrl;
			String[] r = fetchResults(Globals.currentQueryString, baseUrl);
			currentUrl = r[0];
			String htmlData = r[1];
			return htmlData;
		}

		@Override
		public void onPostExecute(String results)
		{			
			bgTasks.remove(this);
			
			if (sessionId == Globals.searchSessionId)
			{
				// The fetch result "IOException" raises the connection alert. Parsing still runs
				// on that text and finds no items.
				if (results.equals("IOException") && isFinishing() == false)
				{
					displayAlert(2, "No Connection", "Craigslist servers are not responding. Please try again later.", true, "Retry");
				}
				
				// now parse html data
				swipeLayout.setRefreshing(false);
				// The RSS parser gets the fetched URL, which it needs for page offsets. The HTML
				// parser gets the city URL as its base for relative links.
				if (Globals.enableRSS)
					parseResults(results, currentUrl);
				else
					parseResults_nonRSS(results, baseUrl);
				
				// check if this is a saved search / alerts view
				if (Globals.fromAlerts || Globals.fromSavedSearches) {
					// In notifier and saved search views, the ids of the first 100 listings
					// overwrite the stored seen list from its start. With 40 stored and 60
					// listings, 40 are replaced and 20 appended.
					int i_notifierOrSavedSearch = Globals.i_notifierOrSavedSearch;
					int i_city = iCity;
	        		
	        		SettingsGlobals.ListType type = (Globals.fromAlerts ? SettingsGlobals.ListType.nn_seen : SettingsGlobals.ListType.ss_seen);
	        		ArrayList<String> listingIDs = new ArrayList<String>();
	        		
	        		// read in old seen IDs
		        	String idList = SettingsGlobals.readSearchResultsIds(
		        		SearchResults.this, type, 
		        		i_notifierOrSavedSearch, i_city
		        	);
		        	String[] c = idList.split("::");
		        	for (int i = 0; i < c.length; i++) {
		        		listingIDs.add(c[i]);
		        	}
	                
	                // add new IDs in
	                for (int i_listing = 0; i_listing < listings.size() && i_listing < 100; i_listing++) 
	                {
						String[] cc = listings.get(i_listing).adURL.split("/");
						String adNum = cc[cc.length - 1].replace(".html", "");
						
						if (i_listing < listingIDs.size())
						{
							listingIDs.set(i_listing, adNum);
						}
						else
						{
							listingIDs.add(adNum);
						}
	                }
	                
	                // save new seen IDs
	        		SettingsGlobals.saveSearchResultsIds(
	        			SearchResults.this, type, 
	        			i_notifierOrSavedSearch, i_city, listingIDs
	        		);
				}
				
				// Cleared before refreshDataView, so the "more" cell or the check below may start
				// the next page.
				parsingMore = false;
				refreshDataView();
				
				// The next page loads by itself when the listing count ends in 25 or 75 out of
				// each hundred. With RSS pages of 25, the first page at 25 fetches a second at
				// once, and the list stops at 50 until the "more" cell is reached.
				if (
					(
						cityData.get(iCity).nextUrl.length() > 0 && 
						(listings.size() % 100 == 25 || listings.size() % 100 == 75)
					) &&
					parsingMore == false
				) {
					// automatically show more results
					showMore();
				}
			}
		}
	}


	/**
	 * Placeholder for list-view images, loaded on first use.
	 */
	Drawable emptyPhoto = null;


	Button view;


	/**
	 * Keys "city::adNum" of listings seen on the last run of this notifier or saved search.
	 * populateCell shows the "new" tag for the others.
	 */
	private HashMap<String, String> notifierSSearchSeen = new HashMap<String, String>();	


	public class AdsListAdapter extends BaseAdapter {

		/**
		 * Returns 0 when the session no longer matches or no listings exist. In search mode a next
		 * page adds one cell for "more": 25 listings with a next page give 26 cells, and cell 25
		 * is the "more" cell.
		 */
		public int getCount() {
			int nListings = 0;

			if(sessionId != Globals.searchSessionId) {
				// control has been switched to another search result!
				return 0;
			}

			if(Globals.displayAsFavorites) {
				nListings = listings.size();
			} else 

			if(iCity >= cityData.size() || (nListings = listings.size()) == 0) {
				return 0;
			} else {
				if(cityData.get(iCity).nextUrl.length() > 0) {
					// there are more ads: an extra row is needed for the "more ads" cell
					++nListings;
				}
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
		 * The view type each cell was inflated for; getView reuses a cell only for the same type.
		 */
		public class ViewHolder {
			Globals.ViewType viewType;
			RelativeLayout topLayout;
			RelativeLayout row;
			RelativeLayout backgroundOverlay;
			RelativeLayout leftInsert;
			RelativeLayout chkAd_checked;
			RelativeLayout chkAd_unchecked;
			Button insertBackgroundButton;
			RelativeLayout imageLayout;
			ImageView favoriteMark;
			ImageView image;
			TextView price;
			TextView time;
			TextView dateLoc;
			TextView details;
			ImageView check;
			ImageView newTag;
			RelativeLayout moreAdsLayout;
			TextView cellPosition;
			TextView no_photo_label;
			TextView status;
			RelativeLayout tapToUnhide;
			TextView tapToUnhideTitle;
			RelativeLayout listingLoadingProgressBar;
			RelativeLayout listingLoadingProgressBarIndicator;

			TranslateAnimation listingDownloadingProgressAnimation = null;

			/**
			 * Any running slide is cancelled first, so a cell that is drawn again does not run two
			 * slides.
			 */
			private void startListingLoadingProgressIndicator() {
				if(listingLoadingProgressBar == null
					|| listingLoadingProgressBarIndicator == null)
					return;

				if(listingDownloadingProgressAnimation != null) {
					listingDownloadingProgressAnimation.cancel();
					listingDownloadingProgressAnimation = null;
				}

				listingLoadingProgressBar.setVisibility(View.VISIBLE);
				listingLoadingProgressBar.setBackgroundColor(Color.argb(85, 0, 0, 0));

				int TRANS_PIXELS = (int)(Globals.density * 20.0 + 0.5);
				listingDownloadingProgressAnimation = 
					new TranslateAnimation(TRANS_PIXELS, Globals.widthPx + TRANS_PIXELS, 0, 0);

				listingDownloadingProgressAnimation.setDuration(2000);
				listingDownloadingProgressAnimation.setFillAfter(true);
				listingDownloadingProgressAnimation.setRepeatCount(Animation.INFINITE);
				listingDownloadingProgressAnimation.setRepeatMode(Animation.INFINITE);
				listingLoadingProgressBarIndicator.startAnimation(listingDownloadingProgressAnimation);
			}

			public void stopListingLoadingProgressIndicator() {
				if(listingLoadingProgressBar == null
						|| listingLoadingProgressBarIndicator == null)
					return;

				if(listingDownloadingProgressAnimation != null) {
					listingDownloadingProgressAnimation.cancel();
					listingDownloadingProgressAnimation = null;
				}

				listingLoadingProgressBarIndicator.clearAnimation();
				listingLoadingProgressBar.setVisibility(View.GONE);
			}
		}

		/**
		 * Returns null for a missing cell or image, which insertPhoto handles.
		 */
		public ImageView getImageView(View cell) {
			if(cell != null) {
				ViewHolder holder = (ViewHolder)cell.getTag();
				if(holder.image != null) {
					return holder.image;
				} else {
					return null;
				}
			} else {

				return null;
			}
		}

		/**
		 * Fills a visible cell again in place, without asking the grid for a new view.
		 */
		public void resetCell(int position, View cell) {
			if(cell != null) {
				ViewHolder holder = (ViewHolder)cell.getTag();
				if(holder != null) {
					populateCell(position, cell, holder);
				}
			}
		}

		/**
		 * The position is read from the hidden cellPosition text because one click listener stays
		 * with a recycled view across positions. An unreadable value gives -1.
		 */
		private int getPosition(View v) {
			int position = -1;
			try {
				String cellPos =
					((TextView)v.findViewById(R.id.cellPosition)).getText().toString();

				position = Integer.parseInt(cellPos);
			} catch (Exception e) {
			}

			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {			
			// A session that no longer matches gets a blank row, and getCount returns 0 in that
			// case.
			if(sessionId != Globals.searchSessionId) {

				convertView = getLayoutInflater().inflate(R.layout.row, parent, false);
				ViewHolder holder = new ViewHolder();
				convertView.setTag(holder);
			} else {
				if(emptyPhoto == null) {
					emptyPhoto = getResources().getDrawable(R.drawable.emptyphoto);
				}

				// A recycled cell's old thumbnail is replaced first, by the placeholder in the
				// list view or by nothing in photo views, so the previous listing's image does not
				// show.
				if(convertView != null) {
					ViewHolder holder = (ViewHolder)convertView.getTag();
					holder.image.setImageDrawable((RES_VIEW_TYPE == Globals.ViewType.REGULAR ? emptyPhoto : null));
				}

				ViewHolder holder = null;
				// A recycled cell is kept only if it was made for the current view type; otherwise
				// the layout for the current type is inflated.
				if(convertView != null
						&& ((ViewHolder)convertView.getTag()).viewType == RES_VIEW_TYPE) { 
					holder = (ViewHolder)convertView.getTag();
				} else {
					if(RES_VIEW_TYPE == Globals.ViewType.PHOTO_WALL)
						convertView = getLayoutInflater().inflate(R.layout.row_photo_wall, parent, false);
					else
					if(RES_VIEW_TYPE == Globals.ViewType.PHOTO_ROW)
						convertView = getLayoutInflater().inflate(R.layout.row_photo_row, parent, false);
					else
						convertView = getLayoutInflater().inflate(R.layout.row, parent, false);

					holder = new ViewHolder();

					holder.viewType = RES_VIEW_TYPE;
					holder.row = (RelativeLayout)convertView.findViewById(R.id.row);
					holder.backgroundOverlay = (RelativeLayout)convertView.findViewById(R.id.backgroundOverlay);
					holder.leftInsert = (RelativeLayout)convertView.findViewById(R.id.leftInsert);
					holder.chkAd_checked = (RelativeLayout)convertView.findViewById(R.id.chkAd_checked);
					holder.chkAd_unchecked = (RelativeLayout)convertView.findViewById(R.id.chkAd_unchecked);
					holder.insertBackgroundButton = (Button)convertView.findViewById(R.id.insertBackgroundButton);
					holder.topLayout = (RelativeLayout)convertView.findViewById(R.id.topLayout);
					holder.moreAdsLayout = (RelativeLayout)convertView.findViewById(R.id.moreAds);
					holder.imageLayout = (RelativeLayout)convertView.findViewById(R.id.imageLayout);
					holder.image = (ImageView)convertView.findViewById(R.id.image);
					holder.favoriteMark = (ImageView)convertView.findViewById(R.id.favoriteMark);
					holder.price = (TextView)convertView.findViewById(R.id.price);
					holder.time = (TextView)convertView.findViewById(R.id.time);
					holder.dateLoc = (TextView)convertView.findViewById(R.id.dateLocation);
					holder.details = (TextView)convertView.findViewById(R.id.description);
					holder.newTag = (ImageView)convertView.findViewById(R.id.newTag);
					holder.tapToUnhide = (RelativeLayout)convertView.findViewById(R.id.tapToUnhide);
					holder.tapToUnhideTitle = (TextView)convertView.findViewById(R.id.tapToUnhideTitle);
					holder.cellPosition = (TextView)convertView.findViewById(R.id.cellPosition);
					holder.no_photo_label = (TextView)convertView.findViewById(R.id.no_photo_label);
					holder.status = (TextView)convertView.findViewById(R.id.status);
					holder.listingLoadingProgressBar = (RelativeLayout)convertView.findViewById(R.id.listingLoadingProgressBar);
					holder.listingLoadingProgressBarIndicator = (RelativeLayout)convertView.findViewById(R.id.listingLoadingProgressBarIndicator);

					if(holder.listingLoadingProgressBar != null)
						holder.listingLoadingProgressBar.setVisibility(View.INVISIBLE);

					convertView.setTag(holder);

					// A single tap opens the listing after 300 ms. A second tap within that time
					// toggles the hidden state instead. A tap on the "more" cell does nothing.
					convertView.setOnClickListener(new DoubleClickListener() {

						@Override
						public void onSingleClick(View v) {
							int row = getPosition(v);

							if(row >= 0 && row < listings.size())
								showSelected(row, iCity);
							else
							if(row == listings.size()) {
								// more ads! do nothing yet!!!
							}
						}

						@Override
						public void onDoubleClick(View v) {
							int row = getPosition(v);
							
							if(row >= 0 && row < listings.size())
								hide_unhide(row, iCity);
						}
					});
				}
				
				// Written on every bind, since click handlers read the position from this view.
				holder.cellPosition.setText(Integer.toString(position));

				if(Globals.displayAsFavorites) {
					holder.leftInsert.setVisibility(View.VISIBLE);
					// The checkbox handler finds the position through the cellPosition of the row
					// above it and flips item_checked, then shows or hides the trash button.
					holder.insertBackgroundButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							RelativeLayout p = (RelativeLayout)v.getParent();
							RelativeLayout checked =
									(RelativeLayout)p.findViewById(R.id.chkAd_checked);
							RelativeLayout unchecked =
									(RelativeLayout)p.findViewById(R.id.chkAd_unchecked);

							TextView cpView = (TextView)((RelativeLayout)p.getParent()).
								findViewById(R.id.cellPosition);

							if(cpView != null) {
								String cellPos = cpView.getText().toString();
								try {
									int position = Integer.parseInt(cellPos);

									if(position < item_checked.size()) {
										if(item_checked.get(position) == false) {
											item_checked.set(position, true);
											checked.setVisibility(View.VISIBLE);
											unchecked.setVisibility(View.GONE);
										} else {
											item_checked.set(position, false);
											checked.setVisibility(View.GONE);
											unchecked.setVisibility(View.VISIBLE);
										}
									}

									resetFavoritesDeleteButton();
								} catch (Exception e) {
								}
							}
						} });
				}

				populateCell(position, convertView, holder);
			}

			return convertView;
		}

		private void populateCell(int position, View convertView, ViewHolder holder) {
			// Positions past the listings are the "more" cell.
			if(position < listings.size()) {
				final Ad iAd = listings.get(position);

				// is there a status to show?
				if(holder.status != null) {
					// Status badges show only in Favorites: red for flagged, grey for deleted,
					// purple for expired.
					if(!Globals.displayAsFavorites) {
						holder.status.setVisibility(View.INVISIBLE);
					} else {
						if(iAd != null && iAd.ad_status != Ad.AD_STATUS.regular) {
							Ad.AD_STATUS listing_status = iAd.ad_status;
							int r = 111, g = 111, b = 111;
							String statusStr = "";

							if(listing_status == Ad.AD_STATUS.flagged) {
								r = 163; g = 0; b = 0;
								statusStr = "flagged";								
							} else
							if(listing_status == Ad.AD_STATUS.deleted) {
								r = 111; g = 111; b = 111;
								statusStr = "deleted";
							} else
							if(listing_status == Ad.AD_STATUS.expired) {
								r = 95; g = 17; b = 211;
								statusStr = "expired";
							}

							holder.status.setBackgroundColor(
								Color.argb(155, r, g, b));
							holder.status.setText(statusStr);
							holder.status.setVisibility(View.VISIBLE);
						} else {
							holder.status.setVisibility(View.INVISIBLE);
						}
					}
				}

				holder.moreAdsLayout.setVisibility(View.GONE);

				// The first cell holds the header space, other cells of the first row keep the
				// same height invisibly, and later rows have none.
				if(position == 0 && !Globals.displayAsFavorites) {
					holder.topLayout.setVisibility(View.VISIBLE);
				} else {			
					if(position < nColumns && !Globals.displayAsFavorites) {
						// other cells of the first row keep the header space
						holder.topLayout.setVisibility(View.INVISIBLE);
					} else {
						holder.topLayout.setVisibility(View.GONE);
					}					
				}

				boolean nearbyResultsAvailable =
					(Globals.firstNearbyRow(iCity) > -1) ? true : false;
				// The first row's header is 40 dp, or 82 dp when nearby results exist
				// (firstNearbyRow > -1).
				if(position < Math.max(1, nColumns)) {
					holder.topLayout.getLayoutParams().height =
						(nearbyResultsAvailable == false) ? Globals.dpPixels(40.0F) : Globals.dpPixels(82.0F);
				}

				// The ad number is taken from the URL the first time it is needed.
				if(iAd.adNum.equals("")) {
					// try and get the add num from href
					String [] params = iAd.adURL.split("/");
					iAd.adNum = params[params.length - 1].replace(".html", "");
				}

	
				// In Favorites every cell is a favorite, so the mark is not shown there.
				boolean isInFavs = isInFavorites(position);

				// show the marker that this guy is a favorite
				if(isInFavs && !Globals.displayAsFavorites) {
					holder.favoriteMark.setVisibility(View.VISIBLE);
				} else {
					holder.favoriteMark.setVisibility(View.GONE);
				}

				boolean cellIsHidden = false;
				if(Globals.hiddenAdsList.containsKey(iAd.adNum)) {
					cellIsHidden = true;
				}

				// The cell's state is recorded before the row check, which reads it for every cell
				// of the row.
				cellHiddenStatus.put(position, cellIsHidden);

				// can we make the entire row vanish?
				updateRowHiddenStatus(position);

				if(cellIsHidden) {
					// don't render the row at all! not even the separator
					if(rowHiddenStatus.containsKey(position) && rowHiddenStatus.get(position) == true) {
						// A row whose cells are all hidden is removed from layout. A hidden cell
						// next to visible ones keeps its space invisibly and shows the unhide
						// prompt.
						holder.row.setVisibility(View.GONE);
					} else {
						holder.row.setVisibility(View.INVISIBLE);
					}
										
					holder.leftInsert.setVisibility(View.GONE);
					holder.tapToUnhide.setVisibility(View.VISIBLE);
				} else {
					holder.row.setVisibility(View.VISIBLE);
					if(Globals.displayAsFavorites) {
						holder.leftInsert.setVisibility(View.VISIBLE);
						// show the check state of the cell
						if(position < item_checked.size()) {
							boolean checked = item_checked.get(position);
							if(checked == false) {
								holder.chkAd_checked.setVisibility(View.GONE);
								holder.chkAd_unchecked.setVisibility(View.VISIBLE);
							} else {
								holder.chkAd_checked.setVisibility(View.VISIBLE);
								holder.chkAd_unchecked.setVisibility(View.GONE);
							}
						}
					} else {
						holder.leftInsert.setVisibility(View.GONE);
					}

					holder.tapToUnhide.setVisibility(View.GONE);
				}

				// Listings already seen are darkened. Otherwise odd rows are striped in the
				// single-column list view.
				if(!Globals.displayAsFavorites && Globals.adsSeenList.containsKey(iAd.adNum)) {
					holder.backgroundOverlay.setBackgroundColor(
							Color.parseColor((RES_VIEW_TYPE == Globals.ViewType.REGULAR ?
								"#33000000" : "#55000000")));
				} else {
					if(position % 2 != 0 && nColumns <= 1 && RES_VIEW_TYPE == Globals.ViewType.REGULAR) {
						holder.backgroundOverlay.setBackgroundColor(
								Color.parseColor("#77eeeeee"));
					} else {
						holder.backgroundOverlay.setBackgroundColor(
							Color.parseColor("#00FFFFFF"));
					}
				}

				if(iAd != null && iAd.adText == null) {
					iAd.adText = "";
				}

				// The red title with the description is built only for the list view; photo views
				// get an empty text.
				final Spanned htmlDescription = (iAd != null && RES_VIEW_TYPE == Globals.ViewType.REGULAR) ?
						Html.fromHtml("<b><font color=#ba0000>" +	iAd.adTitle + "</font></b><br>"	+ iAd.adText) :
						new SpannedString("");

				if(iAd != null) {
					iAd.showNewTag = false;
					if(Globals.fromSavedSearches || Globals.fromAlerts) {
						if(iAd.adNum.length() > 0) {
							String key = iCity + "::" + iAd.adNum;
							// The "new" tag shows only in notifier and saved search views, for
							// listings in the first 100 positions not found in the seen list.
							iAd.showNewTag = (!notifierSSearchSeen.containsKey(key) && position < 100);
						}
					}
				}

				if(iAd != null && iAd.alreadyParsed) {
					// Same key form as loadPhoto, so the cached thumbnail of this position is
					// found.
					String imgKey = "" + iCity + ":" + position;
					insertPhoto(imgKey, holder.image, iAd.adFinishedLoadingBitmap);
					holder.tapToUnhideTitle.setText(Html.fromHtml(iAd.adTitle));

					holder.details.setText(htmlDescription);
					holder.details.setVisibility(RES_VIEW_TYPE == Globals.ViewType.REGULAR ? View.VISIBLE : View.INVISIBLE);
					holder.time.setVisibility(View.VISIBLE);
					holder.dateLoc.setVisibility(View.VISIBLE);
					
					holder.stopListingLoadingProgressIndicator();
					
					// The price is trimmed and cut to 25 characters. HTML entities such as "&amp;"
					// are then wrapped in grey font markup.
					String priceStr = iAd.adPrice.toString().trim();
					if(priceStr.length() > 0)
						priceStr = priceStr.substring(0, Math.min(25, priceStr.length()));
					
					// In photo views the title follows the price after a bullet: "$200" becomes
					// "$200 • Sofa" in white.
					priceStr = priceStr.replaceAll("(&[^;]+?;)", "<font color='#aaaaaa'>$1</font>");
					if(RES_VIEW_TYPE != Globals.ViewType.REGULAR) {
						if(priceStr.length() > 0)
							priceStr += " \u2022 ";
						priceStr += "<font color=#ffffff>" + iAd.adTitle + "</font>";
					}
					
					holder.price.setText(Html.fromHtml(priceStr));
					if(priceStr.length() == 0 && RES_VIEW_TYPE == Globals.ViewType.REGULAR)
						holder.price.setVisibility(View.GONE);
					else
						holder.price.setVisibility(View.VISIBLE);

					// Computed once per Ad, and only for dates containing "-". The part before the
					// first comma is parsed as year-month-day and shown as short month and day.
					// The location follows after a bullet unless it starts with "@".
					if(iAd != null && !iAd.timeCalculated && 
					(position < listings.size() && listings.get(position) != null) && 
					(listings.get(position).adDate != null && listings.get(position).adDate.contains("-"))) {
						iAd.adTimeSince = Globals.timeSincePosted(iAd.adDate);						

						SimpleDateFormat curFormater = new SimpleDateFormat("y-M-d"); 					
						SimpleDateFormat postFormater = new SimpleDateFormat("MMM d"); 					
						String dateLocation = iAd.adDate;
						dateLocation = dateLocation.split(",")[0].trim();

						try { 
							Date dateObj = curFormater.parse(dateLocation);
							dateLocation = postFormater.format(dateObj);
						} catch (Exception e) { 
					   }  

						if(iAd.adLocation.length() > 0 &&
								iAd.adLocation.startsWith("@") == false)
							iAd.adLocation1 = dateLocation + " \u2022 " + iAd.adLocation;							
						else
							iAd.adLocation1 = dateLocation;

						iAd.timeCalculated = true;
					}

					holder.time.setText(iAd.adTimeSince);
					if(iAd.showNewTag) {
						holder.newTag.setVisibility(View.VISIBLE);
					} else {
						holder.newTag.setVisibility(View.GONE);
					}
					
					holder.dateLoc.setText(iAd.adLocation1);					
				} else if(iAd != null) {
					// A listing still loading shows the loading label and the row slide. Its date
					// and location are shown unformatted.
					insertPhoto("nonexistent_key", holder.image, false);

					String priceStr = iAd.adPrice.toString().trim();
					if(priceStr.length() > 0)
						priceStr = priceStr.substring(0, Math.min(25, priceStr.length()));
					
					priceStr = priceStr.replaceAll("(&[^;]+?;)", "<font color='#aaaaaa'>$1</font>");
					holder.price.setText(Html.fromHtml(priceStr));
					
					if(priceStr.length() == 0 && RES_VIEW_TYPE == Globals.ViewType.REGULAR)
						holder.price.setVisibility(View.GONE);
					else
						holder.price.setVisibility(View.VISIBLE);

					holder.details.setText(htmlDescription);

					if(RES_VIEW_TYPE == Globals.ViewType.REGULAR)
						holder.details.setVisibility(View.VISIBLE);
					else
						holder.details.setVisibility(View.INVISIBLE);

					holder.startListingLoadingProgressIndicator();
					holder.time.setVisibility(View.GONE);
					holder.dateLoc.setText(iAd.adDate + " \u2022 " + iAd.adLocation);
					holder.newTag.setVisibility(View.GONE);
				}
			} else {
				// The "more" cell starts the next page once; parsingMore stays true until that
				// page is parsed.
				holder.topLayout.setVisibility(View.GONE);
				holder.row.setVisibility(View.GONE);
				holder.moreAdsLayout.setVisibility(View.VISIBLE);
				if(parsingMore == false) {
					parsingMore = true;
					showMore();
				}
			}
		}
	}

	/**
	 * Tells single taps from double taps on the same view, with a 300 ms window.
	 */
	public abstract class DoubleClickListener implements View.OnClickListener {
		private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds

		private Timer timer;
		long lastClickTime = 0;

		@Override
		public void onClick(final View v) {
			long clickTime = System.currentTimeMillis();
			// A tap within 300 ms of the last one cancels the pending single tap and fires the
			// double tap. Taps at 0, 200 and 400 ms give a double tap at 200 and another at 400.
			if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
				if(timer != null) {
					timer.cancel();
					timer.purge();
				}
				onDoubleClick(v);
			} else {

				// Delay the action for a short 300 ms just to check for
				// single tap. This will delay the single tap handling
				// since its a single tap possibility until we discover it
				// for sure that it was not a double tap but a single
				// event.
				final Handler handler = new Handler();
				// The Handler belongs to the thread that got the click, so onSingleClick runs
				// there once the timer posts to it.
				final Runnable mRunnable = new Runnable() {
					public void run() {
						onSingleClick(v);																
					}
				};

				final Timer tapTimer = new Timer();
				TimerTask timertask = new TimerTask() {
				    @Override
				    public void run() {
				        handler.post(mRunnable);
				        tapTimer.cancel();
						}
				    };
				    // Kept so a second tap can cancel this timer before it fires.
				    timer = tapTimer;
				    timer.schedule(timertask, DOUBLE_CLICK_TIME_DELTA);
			}

			lastClickTime = clickTime;
		}

		public abstract void onSingleClick(View v);

		public abstract void onDoubleClick(View v);
	}

}
