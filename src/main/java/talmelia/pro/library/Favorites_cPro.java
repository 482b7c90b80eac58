/*
 * Shows the user's saved favorites from Globals.cProFavorites as a list, where each favorite is
 * one record string of two-character key:value fields joined by "=_#". The records are copied into
 * favorites_list, newest first by their #ts field, and the adapter parses each record again
 * whenever it binds a row. A background ImageLoadingDaemon thread polls the visible rows and
 * starts ImageDownloadTask jobs for thumbnails, with at most ten in flight. Finished bitmaps go
 * into a size-capped cache that the adapter reads, and every cache map and the download counter
 * are guarded by the imageCache monitor. Checked rows can be deleted after a confirmation dialog,
 * a tapped row opens a single-listing display, and the whole list can be sent through an email
 * chooser.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.widget.AppCompatCheckBox;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cpro.cachedimage.CachedImageDownload;

import talmelia.pro.library.ads.cProListing;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles the back, delete and email buttons through onClick, and the delete confirmation through
 * onDialogDone.
 */
public class Favorites_cPro extends Activity implements View.OnClickListener, OnDialogDoneListener {
	
	View back;
	
	ListView favoritesList = null;
	/**
	 * Sorted copy of the favorite records, and adapter positions index into it directly; it is
	 * locked on its own monitor where the daemon thread can read it.
	 */
	ArrayList<String> favorites_list = new ArrayList<String>();
	/**
	 * Set first in onDestroy, and checked by loadPhoto, the download tasks and the wait task so
	 * that background work stops writing caches or views.
	 */
	boolean exiting = false;
	/**
	 * Used as a set of checked list positions, with the value always 1. Positions refer to the
	 * current favorites_list order, so the set is cleared whenever deletion rebuilds that order.
	 */
	HashMap<Integer,Integer> favorite_checked = new HashMap<Integer,Integer>();
	
	ImageLoadingDaemon loadingDaemon = null;
	/**
	 * While true, the daemon skips its scan and sleeps 500 ms per loop.
	 */
	private boolean dataLoadingShouldPause = false;
	/**
	 * Number of downloads in flight, incremented by the daemon and decremented in onPostExecute,
	 * both under the imageCache lock.
	 */
	int imageDownloadCount = 0;
	private final static int MAX_CONCURRENT_IMAGE_DOWNLOADS = 10;
	/**
	 * Started download tasks, kept so that stopBackgroundTasks can cancel them; each finished task
	 * removes itself.
	 */
	private ArrayList<AsyncTask<?,?,?>> bgTasks = new ArrayList<AsyncTask<?,?,?>>();

	enum PH_STATE { NONE, LOADING, FINISHED };
	/**
	 * A missing entry or NONE means the URL may be queued, LOADING stops it being queued again,
	 * and FINISHED makes insertPhoto read the cache.
	 */
	HashMap<String,PH_STATE> imgLoadingState = new HashMap<String,PH_STATE>();  // loading state per image url
	
	private int MAX_IMAGES = 100;
	/**
	 * Parallel set of URLs with a bitmap in imageCache, kept in step with it by loadPhoto and by
	 * eviction.
	 */
	private HashMap<String,String> cacheImageList = new HashMap<String,String>();
	/**
	 * The default LinkedHashMap uses insertion order, so the eviction below drops the earliest
	 * inserted bitmap, not the least recently shown one. For example, the 101st distinct put
	 * removes the first URL that was stored.
	 */
	LinkedHashMap<String,Bitmap> imageCache = new LinkedHashMap<String,Bitmap>(){
        private static final long serialVersionUID = 7157379001641128768L;
		@Override protected boolean removeEldestEntry(Map.Entry<String,Bitmap> entry) {
            boolean shouldRemoveEntry = (this.size() > MAX_IMAGES); 
            if (shouldRemoveEntry) {
            	String img_url = entry.getKey();
            	// Dropping the loading state makes an evicted URL eligible again, so the daemon
            	// downloads it again if its row comes back into view.
            	if (imgLoadingState.containsKey(img_url)) imgLoadingState.remove(img_url);
            	cacheImageList.remove(entry.getKey());
            }
            return shouldRemoveEntry;
		}
	};
	
	FavoritesListAdapter favoritesAdapter;
	
//  **********************************************  ON CREATE  *****************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.favorites_cpro);
        
    	Button button = null;
        button = (Button) findViewById(R.id.back);
        button.setOnClickListener(this);
        
        RelativeLayout delete_button = (RelativeLayout) findViewById(R.id.delete);
        delete_button.setOnClickListener(this);
        
        Button emailFavoritesButton = (Button) findViewById(R.id.emailFavoritesButton);
        emailFavoritesButton.setOnClickListener(this);

 		// add a footer view
 	    RelativeLayout footerView = (RelativeLayout) getLayoutInflater().inflate(R.layout.favorites_footer_view, null);
         
 	    // set the listviews footer view
         favoritesList = (ListView) findViewById(R.id.favoritesList);
         // The footer is added as not selectable, and the adapter does not count it, so adapter
         // positions still equal favorites_list indexes.
         favoritesList.addFooterView(footerView,null,false);
         
         // set the listviews adapter
         favoritesAdapter = new FavoritesListAdapter();
         favoritesList.setAdapter(favoritesAdapter);
         
         // Builds the list before the daemon starts, so its first pass already sees rows.
         resetFavoritesList();

         loadingDaemon = new ImageLoadingDaemon();
         loadingDaemon.shouldStop = false;
         (new Thread(loadingDaemon)).start();
         
         // Hides the loading overlay at once if Globals.reading_favorites is false, and otherwise
         // waits on a pool thread until it clears.
         waitUntilFavoritesAreDownloaded();
     }
    
    /**
     * Runs on the UI thread, called directly or from onPostExecute. finish() only schedules
     * closing, so the rebuild and refresh that follow still run.
     */
    private void finishedReadingFavorites() {
        RelativeLayout message = (RelativeLayout) findViewById(R.id.dataDownloadOverlay);
        message.setVisibility(View.GONE);
        checkForZeroFavorites();
        resetFavoritesList();
        refreshTable();
    }
    
    private void waitUntilFavoritesAreDownloaded() {
    	if (Globals.reading_favorites) {
        	new WaitUntilFavoritesReadingIsFinished().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	} else {
            finishedReadingFavorites();
    	}
    }
    
    /**
     * Rebuilds favorites_list from the values of Globals.cProFavorites, sorted by the number after
     * "#ts:". Each record becomes a key "timestamp::index", the keys are sorted, and the records
     * are re-added by index. Example: timestamps 20, 50 and none give keys "20::0", "50::1" and
     * "0::2", which sort to 50, 20, 0 and so yield records 1, 0, 2.
     */
    private void resetFavoritesList() {
    	ArrayList<String> unsorted_favorites_list = new ArrayList<String>();
    	for (String s : Globals.cProFavorites.keySet()) {
    		unsorted_favorites_list.add(Globals.cProFavorites.get(s));
    	}
    	
    	// sort by timestamp descending
    	ArrayList<String> sIdxTime = new ArrayList<String>();
    	String ts_str;
    	// Captures the characters between "#ts:" and the next "=".
    	Pattern ts_pattern = Pattern.compile("#ts:([^=]+?)=");
    	Matcher matcher;
    	for (int i=0; i < unsorted_favorites_list.size(); i++) {
        	// A record with no timestamp gets "0", which puts it after every record that has one.
        	ts_str = "0";
        	matcher = ts_pattern.matcher(unsorted_favorites_list.get(i));
	        if (matcher.find()) {
	        	ts_str = matcher.group(1);
	        }
	        sIdxTime.add(ts_str + "::" + i);
    	}
    	// The comparator returns 1 when a is older, giving descending order. Equal timestamps
    	// compare as 0, and Collections.sort is stable, so those records keep the map's iteration
    	// order.
    	Collections.sort(sIdxTime, new Comparator<String>() {
            public int compare(String a, String b) {
            	int result = 0;
            	long tA = Globals.parseBoundedLong(a.split("::")[0], 0, 0, Long.MAX_VALUE);
            	long tB = Globals.parseBoundedLong(b.split("::")[0], 0, 0, Long.MAX_VALUE);
            	if (tA < tB) { result = 1; } 
            	else if (tA > tB) { result = -1; }
                return result;
            }
        });
    	
    	// add them into the favorites list
    	synchronized (favorites_list) {
    	favorites_list.clear();
    	String[] c;
    	int idx;
    	for (int i=0; i < sIdxTime.size(); i++) {
	    	c = sIdxTime.get(i).split("::");
	    	if (c.length == 2) {
		    	idx = Globals.parseBoundedInteger(c[1], 0, 0, Integer.MAX_VALUE);
		    	// Guards against an index that cannot be mapped back to a record.
		    	if (idx < unsorted_favorites_list.size()) {
		    		favorites_list.add(unsorted_favorites_list.get(idx));
		    	}
	    	}
    	}
    	}
    }
    
//  **********************************************  ON DESTROY  *****************************************************
    
    @Override
    public void onDestroy() {
    	// exiting is set before the daemon is stopped, so a download that is still running skips
    	// its cache writes. The daemon sees shouldStop only at its next loop check, after its
    	// current sleep.
    	exiting = true;
    	loadingDaemon.shouldStop = true;
    	stopBackgroundTasks();
    	synchronized (favorites_list) {
	    	favorites_list.clear();
    	}
    	// Locked because loadPhoto writes to these maps from worker threads.
    	synchronized (imageCache) {
	    	imgLoadingState.clear();
	    	cacheImageList.clear();
	    	imageCache.clear();
    	}
    	super.onDestroy();
    }
    
 //  **********************************************  ON RESUME  *****************************************************
    @Override
    public void onResume() {
    	super.onResume();
    	// Unpauses the daemon and rebuilds from the global map, so any change made to
    	// Globals.cProFavorites while paused shows up. The activity closes if no favorites remain.
    	dataLoadingShouldPause = false;
    	resetFavoritesList();
    	refreshTable();
    	checkForZeroFavorites();
    }
 
//  **********************************************  ON PAUSE  *****************************************************
    @Override
    protected void onPause() {
    	dataLoadingShouldPause = true;
    	super.onPause();
    }
    
//  **********************************************  ON CLICK  *****************************************************
    
    @Override
	public void onClick(View v) {
    	if (v.getId() == R.id.back) {
    		finish();
    	} else if (v.getId() == R.id.delete) {
			// Alert id 3 is the one onDialogDone maps to deleteSelectedFavorites.
			displayAlert(3, "", "Would you like to delete the checked favorites?", true, true);
    	} else if (v.getId() == R.id.emailFavoritesButton) {
    		emailFavorites();
    	}
	}
    
    /**
     * Posts to the UI thread, so refreshTable can be called from any thread; the adapter then
     * rereads favorites_list.
     */
    private void refreshTable() {
    	this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        favoritesAdapter.notifyDataSetChanged();
			}
    	});
    }
    
    
//***********************************************************
 // convert timestamp (seconds) to 'MMM d, yyyy HH:mm' (in HTML, time in bold)
    private String readableHtmlTimeFromTimestamp(String ts) {
    	String s;
    	// A value of 0 produces an empty string, and the row then shows no date.
    	long t = Globals.parseBoundedLong(ts, 0, 0, Long.MAX_VALUE);
    	if (t == 0) {
    		s = "";
    	} else {
    		// t is a long, so 1000*t is long arithmetic. Example: ts "90" gives 90000 ms after the
    		// epoch.
    		Date d = new Date(1000*t);  // milliseconds
    		// Both formatters use the device's default locale and time zone.
    		SimpleDateFormat dt = new SimpleDateFormat("MMM d, yyyy");
    		SimpleDateFormat hr = new SimpleDateFormat("HH:mm");
    		s = "posted: " + dt.format(d) + " <b>" + hr.format(d) + "</b>";
    	}
        return s;
    }
 
    //******************************* AD FAVORITE SELECTED ************************************
    
    public void favoriteSelected(int position) {
    	
    	String separator = "=_#";
    	String fav_record = favorites_list.get(position);
    	String[] f = fav_record.split(separator);
		Pattern element_pattern = Pattern.compile("^([a-zA-Z0-9]{2}):(.+?)$");
		Matcher matcher;
		String key, value;
		String listingRecord = "\"bp\":\"0\"";
		for (int i=0; i < f.length; i++) {
			matcher = element_pattern.matcher(f[i]);  // match[1] = key , match[2] = value
			if (matcher.find()) {
				key = matcher.group(1);
				value = matcher.group(2);
				if ("tt".equals(key)) {
					listingRecord += ",\"title\":\"" + value + "\"";
				}
				if ("id".equals(key)) {
					listingRecord += ",\"posting_id\":\"" + value + "\"";
				} 
				if ("nt".equals(key)) {
					listingRecord += ",\"notes\":\"" + value + "\"";
				}
				if ("lc".equals(key)) {
					listingRecord += ",\"location\":\"" + value + "\"";
				}
				if ("lt".equals(key)) {
					listingRecord += ",\"latitude\":\"" + value + "\"";
				}
				if ("lg".equals(key)) {
					listingRecord += ",\"longitude\":\"" + value + "\"";
				}
				if ("pr".equals(key)) {
					listingRecord += ",\"price\":\"" + value + "\"";
				}
				if ("ci".equals(key)) {
					listingRecord += ",\"center_id\":\"" + value + "\"";
				}
				if ("ud".equals(key)) {
					listingRecord += ",\"updated\":\"" + value + "\"";
				}
				if ("ph".equals(key)) {
					listingRecord += ",\"photo_info\":\"" + value + "\"";
				}
			}
		}
		cProListing listing = new cProListing(listingRecord);
		listing.formCProListingUrl();
		// The listing is handed to the display through a static global field, and the extras only
		// describe a one-item list at index 0 opened from favorites.
		Globals.tempCProListingReference = listing;
	    Intent cProListingDisplay = new Intent(this, CProListingDisplay.class);
		cProListingDisplay.putExtra("nListings", 1);
		cProListingDisplay.putExtra("iListing", 0);
		cProListingDisplay.putExtra("inFavorites", true);
		cProListingDisplay.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// onActivityResult ignores request code 9011; the list is instead rebuilt when onResume
		// runs again.
		startActivityForResult(cProListingDisplay, 9011);
    }
    
    /**
     * Checks the global map, not favorites_list, so it also reacts to deletions made through that
     * map.
     */
    private void checkForZeroFavorites() {
    	if (Globals.cProFavorites.size() == 0) {
    		finish();
    	}
    }

//***********************************************************
    
    private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
		android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The fragment tag "alert:<id>" is how onDialogDone later works out which alert was
		// answered.
		adf.show(ft, "alert:" + alert_id);
    }

    /**
     * Ignores cancelled dialogs and tags without the "alert:" prefix. A tag that cannot be parsed
     * leaves alert_id at -1 and returns, and only id 3 triggers an action, so the OK on alert 6,
     * the empty email alert, does nothing.
     */
    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
    	if (cancelled || !tag.startsWith("alert:"))
			return;
		
		int alert_id = -1;
		try { alert_id = Integer.parseInt(tag.split(":")[1]); } catch (Exception e) {}
		if (alert_id < 0)
			return;
		switch(alert_id) {
		    case 3:
		    	deleteSelectedFavorites();
		        break;
	    }
	}
    
    // **************************** ON ACTIVITY RESULT *****************************************
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
    
//*********************************************************************************************************    
//**********************************************************************************************************

    public void loadPhoto(String imgUrl) {
    	if (exiting) return;
    	if (imgUrl.length() == 0) return;
    	final int THUMBNAIL_W = Globals.dpPixels(120);
    	final int THUMBNAIL_H = Globals.dpPixels(100);
    	final Bitmap b = CachedImageDownload.downloadImage(imgUrl, this, THUMBNAIL_W, THUMBNAIL_H);
    	boolean shouldRecycle = true;
    	if (!exiting) {
	    	synchronized(imageCache) {
	    		imageCache.put(imgUrl,b);  
	    		cacheImageList.put(imgUrl, "exists");
	    		// Reference comparison confirms that this bitmap is the one stored under the URL
	    		// before it is kept out of recycling.
	    		if (imageCache.get(imgUrl) == b) shouldRecycle = false;
				imgLoadingState.put(imgUrl, PH_STATE.FINISHED);
	    	}
    	}
    	if (shouldRecycle && b != null) b.recycle();
    }
    
    /**
     * Builds the first-photo URL of a favorite from its id and its ph field of the form
     * count:host. Example: id 77 and ph "3:h1" give host h1 and path /ph/77/1m.jpg. A count of
     * "0", an empty count or host, a record not starting with "id:", or an out-of-range index
     * returns "". The early return still releases the lock.
     */
    private String getImageUrl(int i_favorite) {
    	String s;
    	synchronized (favorites_list) {
    	if (i_favorite >= 0 && i_favorite < favorites_list.size()) {
            Pattern element_pattern = Pattern.compile("^id:([^=]+?)=.+?#ph:([^=]+?)=");
            Matcher matcher = element_pattern.matcher(favorites_list.get(i_favorite));  // match[1] = posting_id , match[2] = photo fields
            if (matcher.find()) {
            	String posting_id = matcher.group(1);
                String[] c = matcher.group(2).split(":");
                if ((c.length == 2) && (c[1].length() > 0) && (! "0".equals(c[0])) && (c[0].length() > 0)) {
                	return "http://" + c[1] + "/ph/" + posting_id + "/1m.jpg";
                }
            }
    		s = "";
    	} else {
    		s = "";
    	}
    	}
    	return s;
    }
    
    /**
     * Takes no lock and does no bounds check, so callers must pass a valid index. A record that
     * does not start with "id:" yields "".
     */
    private String getFavoritePostingId(int i_favorite) {
        Pattern element_pattern = Pattern.compile("^id:([^=]+?)=");
        Matcher matcher = element_pattern.matcher(favorites_list.get(i_favorite));  // match[1] = posting_id
        return (matcher.find()) ? matcher.group(1) : "";
    }
    
    /**
     * Sets a row's thumbnail and spinner from the loading state. A FINISHED URL whose bitmap is
     * still cached is shown. A FINISHED URL that was evicted, or an empty URL, hides both the
     * image and the spinner. A URL not yet queued shows the spinner. While the URL is LOADING the
     * views are left unchanged until onPostExecute calls this again.
     */
    private void insertPhoto(String imgUrl, ImageView imageView) {
    	if (imageView != null) {
    		ProgressBar showMoreSpinner = null;
    		if (imageView != null) {
	        	RelativeLayout imageLayout = (RelativeLayout)imageView.getParent();
	        	if (imageLayout != null) {
	    			showMoreSpinner = (ProgressBar) imageLayout.findViewById(R.id.showMoreSpinner);
	        	}
    		}
        	boolean no_photo = (imgUrl.length() > 0) ? false : true;
        	if (imgUrl.length() > 0 && imgLoadingState.containsKey(imgUrl) && imgLoadingState.get(imgUrl) == PH_STATE.FINISHED) {
        		boolean cached;
        		Bitmap cachedBitmap = null;
        		synchronized (imageCache) {
        			cached = cacheImageList.containsKey(imgUrl) && imageCache.containsKey(imgUrl);
        			if (cached) cachedBitmap = imageCache.get(imgUrl);
        		}
        		if (cached) {
            		imageView.setImageBitmap(cachedBitmap);
            		imageView.setVisibility(View.VISIBLE);
            		if (showMoreSpinner != null) showMoreSpinner.setVisibility(View.GONE);
        		} else {
        			no_photo = true;
        		}
        	} else if (imgUrl.length() > 0 && !imgLoadingState.containsKey(imgUrl)) {
        		// Not queued yet, so a recycled row must not keep showing another favorite's photo.
        		imageView.setVisibility(View.INVISIBLE);
        		if (showMoreSpinner != null) showMoreSpinner.setVisibility(View.VISIBLE);
        	}
        	if (no_photo) {
        		if (showMoreSpinner != null) showMoreSpinner.setVisibility(View.GONE);
        		imageView.setVisibility(View.INVISIBLE);
        	}
    	}
    }

    public void stopBackgroundTasks() {
    	while (bgTasks.size() > 0) {
    		AsyncTask<?,?,?> bgTask = bgTasks.get(0);
    		if (bgTask != null) {
    			bgTask.cancel(true);
    			bgTasks.remove(bgTask);
    		}
    	}
    }

//****************************************************************************************
//****************************************************************************************

    private class ImageDownloadTask extends AsyncTask<String, Void, Void> {
    	String imgUrl = "";
		public Void doInBackground(String... params) {
			imgUrl = params[0];
			if (!isCancelled() && !exiting)
				loadPhoto(imgUrl);
			return null;
		}
	    public void onPostExecute(Void result) {
    		// A cancelled task or an exiting activity returns here, before the in-flight count is
    		// decremented.
    		if (exiting || isCancelled()) return;

    		bgTasks.remove(this);
    		
    		// update state
    		synchronized (imageCache) {
    			imageDownloadCount--;
    			// Clamped so the count never goes negative and cannot let more downloads than the
    			// limit start.
    			if (imageDownloadCount < 0) imageDownloadCount = 0;
    		}
    		
    		// insert photo if visible
    		String iFavoriteImgUrl;
    		// Only rows on screen are updated; off-screen rows pick up the cached bitmap when
    		// bindView runs. Child views are indexed from the first visible position, so the child
    		// is at i_favorite - visibleFrom. The footer position gets "" from getImageUrl and
    		// never matches.
    		int visibleFrom = favoritesList.getFirstVisiblePosition();
    		int visibleTo = favoritesList.getLastVisiblePosition();
    		for (int i_favorite = visibleFrom; i_favorite <= visibleTo; i_favorite++) {
    			iFavoriteImgUrl = getImageUrl(i_favorite);
    			if (imgUrl.equals(iFavoriteImgUrl)) {
    				ImageView imageView = favoritesAdapter.getImageView(favoritesList.getChildAt(i_favorite - visibleFrom));
    				insertPhoto(imgUrl, imageView);
    			}
    		}
	    }
    }
    
    
    /**
     * Polls the ListView from its own thread and queues thumbnail downloads, on-screen rows first,
     * until shouldStop is set.
     */
    public class ImageLoadingDaemon implements Runnable {
    	public volatile boolean shouldStop = false;
    	public void run() {
    		while (!shouldStop) {
    			// Sleep times are 500 ms when idle or paused, 200 ms when it scanned but queued
    			// nothing, and 100 ms after queuing downloads.
    			int sleepTime = 500;
	    		if (! dataLoadingShouldPause && (favorites_list.size() > 0) && (favoritesList != null)) {
	    			sleepTime = 200;
    		        	int firstId = favoritesList.getFirstVisiblePosition();
    		        	int lastId = favoritesList.getLastVisiblePosition();
    		        	int totalListings = favoritesList.getCount();
    		        	boolean safeToProceed = true;
    		        	if (firstId < 0) firstId = 0;
    		        	// Skips the pass when the ListView has not laid out valid positions yet;
    		        	// for example, getLastVisiblePosition can return -1.
    		        	if (totalListings < 0 || lastId < 0 || firstId > lastId || lastId >= totalListings) safeToProceed = false;
    		        	if (safeToProceed) {
	    		        	ArrayList<Integer> tier1 = new ArrayList<Integer>();
	    		        	ArrayList<Integer> tier2 = new ArrayList<Integer>();
	    					int i;
	    					for (i=firstId; i <= lastId; i++) {
	    						if (i < favorites_list.size()) {
	    							tier1.add(new Integer(i));
	    						}
	    					}
	    					// a subset of hidden listings below and above the visible ones
	    					for (i=lastId; i <= lastId + 10; i++) {
	    						if (i >= totalListings) break;
	    						if (i < favorites_list.size()) {
	    							tier2.add(new Integer(i));
	    						}
	    					} 
	    					for (i=firstId-1; i >= 0; i--) {
	    						if (i < firstId - 3 || i >= favorites_list.size()) break;
	    						tier2.add(new Integer(i));
	    					}
	        	       		 
	    					ArrayList<Integer> tier;
	    					HashMap<Integer,String> requests = new HashMap<Integer,String>();
	    					// Because requests must be empty before a tier is scanned, the
	    					// off-screen rows are only queued on a pass where no visible row needs
	    					// a download.
	    					for (int i_tier = 1; i_tier <= 2; i_tier++) {
	    						tier = (i_tier == 1) ? tier1 : tier2;
	        	       			 
	    						// tier2 is only used when tier1 produced no requests
	    			            if (requests.size() == 0 && tier.size() > 0) {   	
	    			            	for (int i_favorite : tier) {
	    			                	String imgUrl = getImageUrl(i_favorite);
	    			                	if (imgUrl.length() > 0) {
	    			                		if (!imgLoadingState.containsKey(imgUrl) || (imgLoadingState.get(imgUrl) == PH_STATE.NONE)) {
	    			                			// Keyed by position, so iterating this HashMap does
	    			                			// not follow row order, and two rows sharing one URL
	    			                			// are rechecked before either starts.
	    			                			requests.put(i_favorite, imgUrl);  // start a download	
	    			                		}
	    			                	}
	    			            	}
	    			            }
	    					}
	    					
			            	if (requests.size() > 0) {
			            		String imgUrl;
			                    for (Integer i_favorite : requests.keySet()) {
								 	  boolean underLimit;
								 	  // Once the limit of 10 is reached, the remaining requests
								 	  // are skipped for this pass; their state is unchanged, so a
								 	  // later pass queues them.
								 	  synchronized (imageCache) { underLimit = imageDownloadCount < MAX_CONCURRENT_IMAGE_DOWNLOADS; }
								 	  if (underLimit) {
								 		     imgUrl = requests.get(i_favorite);
									    	  if ((!imgLoadingState.containsKey(imgUrl)) || (imgLoadingState.get(imgUrl) == PH_STATE.NONE)) {
									    		  synchronized (imageCache) {
									    		  imageDownloadCount++;
									    		  // The URL is marked LOADING under the same lock as
									    		  // the count, before the task starts, so the next
									    		  // pass does not queue it again.
									    		  imgLoadingState.put(imgUrl, PH_STATE.LOADING);
									    		  }
									    		  bgTasks.add(new ImageDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgUrl));
									    	  }
								 	  }
								  }
	            		    sleepTime = 100;
	            		}
    		        	}
    		        }
	    		 long l = (long)(sleepTime);
	             try { Thread.sleep(l); } catch (Exception e) {}
	    		} // end loop 
    	} // end run method
    } // end imageLoadingDaemon class
    
    // *****************************************************************************************************
    // *****************************************************************************************************
    // *****************************************************************************************************
    //          
    //             *************** FAVORITES LIST ADAPTER  ********************
    //
    // *****************************************************************************************************
    // *****************************************************************************************************
    // *****************************************************************************************************
	
    public class FavoritesListAdapter extends BaseAdapter {
	  
	    @Override
	    public int getCount() {
	    	return favorites_list.size();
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

		   	// A new row gets an empty holder, and bindView fills in its thumbnail reference on
		   	// every bind.
		   	if (convertView == null) {
			  	convertView = newView(position, parent);
			  	ViewHolder holder = new ViewHolder();
			  	convertView.setTag(holder);
		  	}
		   	// The position is checked against the list because the list can shrink before the
		   	// ListView asks for the row again.
		   	if (position < favorites_list.size()) {	    		
		   		bindView(position, convertView);
		   	}
		   	return convertView;
	    }

	    public class ViewHolder
	    {
	    	ImageView thumbnail_image;  
	    }
	    
	    /**
	     * Returns null for a null view or for a holder whose thumbnail has not been bound yet.
	     */
	    public ImageView getImageView(View view) {
	    	if (view != null) {
	    		ViewHolder holder = (ViewHolder)view.getTag();    		
	    		if (holder.thumbnail_image!=null) {
	    			return holder.thumbnail_image;
	    		}
	    	}
	    	return null;
	    }
	    
	    private View newView(int position, ViewGroup parent) {
	    	View row =  getLayoutInflater().inflate(R.layout.cpro_favorites_row, parent, false);
	    	return row;
	    }

	    /**
	     * Fills one row by parsing its record. The title and location are hex-decoded through
	     * Globals.hexToString, the timestamp becomes HTML text, the price is kept unless it is
	     * "0", and lt and lg are read as coordinates. The thumbnail, the checkbox state and the
	     * click handlers are then attached to the row.
	     */
	    private void bindView(final int position, View row) {
	    	
	    	// holder
	    	ViewHolder holder = (ViewHolder)row.getTag();
	    	
	    	// item fields
			String separator = "=_#";
	    	String fav_record = favorites_list.get(position);
	    	String[] f = fav_record.split(separator);
	    	String short_title_str, readableTimeStr, distanceStr, locationStr;
	    	int distance;
			Pattern element_pattern;
			Matcher matcher;
			String key, value, priceStr = "", cat_subcat = "";
			TextView titleLbl, postedDate, price, distanceLocation;
			double item_latitude = 0;
			double item_longitude = 0;
		    titleLbl = (TextView) row.findViewById(R.id.titleLbl);
		    postedDate = (TextView) row.findViewById(R.id.postedDate);
		    price = (TextView) row.findViewById(R.id.price);
		    distanceLocation = (TextView) row.findViewById(R.id.distanceLocation);
	    	holder.thumbnail_image = (ImageView) row.findViewById(R.id.thumbnail_image);
			element_pattern = Pattern.compile("^([a-zA-Z0-9]{2}):(.+?)$");
			locationStr = "";
			for (int i=0; i < f.length; i++) {
				matcher = element_pattern.matcher(f[i]);  // match[1] = key , match[2] = value
				if (matcher.find()) {
					key = matcher.group(1);
					value = matcher.group(2);
					if ("tt".equals(key)) {
						short_title_str = Globals.hexToString(value);
						titleLbl.setText(Html.fromHtml(short_title_str));
					}
					if ("ud".equals(key)) {
						readableTimeStr = readableHtmlTimeFromTimestamp(value);
						postedDate.setText(Html.fromHtml(readableTimeStr));
					}
					if ("pr".equals(key)) {
						if (! "0".equals(value)) {
							priceStr = value;
						}
					}
					if ("ct".equals(key)) {
						cat_subcat = value;
					}
					if ("lc".equals(key)) {
						if (!"".equals(value)) {
							locationStr = Globals.hexToString(value);
						}
					}
					if ("lt".equals(key)) {
						if (!"".equals(value)) {
							item_latitude = Double.MAX_VALUE;
							item_latitude = Globals.parseBoundedDouble(value, 0, -Double.MAX_VALUE, item_latitude);
						}
					}
					if ("lg".equals(key)) {
						if (!"".equals(value)) {
							item_longitude = Double.MAX_VALUE;
							item_longitude = Globals.parseBoundedDouble(value, 0, -Double.MAX_VALUE, item_longitude);
						}
					}
				}
			}
	    	distance = 0;
	    	// A distance is computed only when neither the device nor the item sits within .01 of
	    	// 0,0 on both axes. The result is rounded up with a minimum of 1, so 0 means unknown.
	    	// Example: 0.3 becomes 1 and 2.1 becomes 3.
	    	if (     (Math.abs(Globals.deviceLatitude) > .01 || Math.abs(Globals.deviceLongitude) > .01)
	    		  && (Math.abs(item_latitude) > .01 || Math.abs(item_longitude) > .01)) {
				double d = Globals.distance(Globals.deviceLatitude, Globals.deviceLongitude, item_latitude, item_longitude); 
				distance = (int)Math.ceil(d); 
				if (distance < 1) distance = 1;
	    	}
	    	distanceStr = (distance > 0) ? (distance + " miles") : "";
	    	if (locationStr.length() > 0) {
	    		// With both parts present the text reads "3 miles • <location>"; with only one
	    		// part, just that part is shown.
	    		distanceStr = (distanceStr.length() > 0) ? distanceStr + " \u2022 " : "";
				distanceStr += locationStr;
	    	}  
		    distanceLocation.setText(distanceStr);
		    
	    	// The price is cleared first because rows are recycled. Category prefixes sss and hhh
	    	// get a "$", ppp shows the raw value, and any other category shows no price.
	    	price.setText("");
	    	if (cat_subcat.startsWith("sss") || cat_subcat.startsWith("hhh")) {
	        	if (priceStr.length() > 0) {
	        		price.setText("$" + priceStr); 
	        	}
	    	}
	    	if (cat_subcat.startsWith("ppp")) {   
	        	if (priceStr.length() > 0) {
	        		price.setText("" + priceStr); 
	        	}
	    	}
	    	

	    	
	    	// show the photo if it is already loaded (downloads are queued by the daemon)
	    	String imgUrl = getImageUrl(position);
	    	insertPhoto(imgUrl, holder.thumbnail_image);
	    	
	    	
	    	// check box
	    	AppCompatCheckBox select_checkbox = (AppCompatCheckBox) row.findViewById(R.id.select_checkbox);
	    	// Rows are reused, so the checked state is restored from favorite_checked for this
	    	// position rather than left from the row's last use.
	    	select_checkbox.setChecked(favorite_checked.containsKey(position));
	    	select_checkbox.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			 boolean checked = ((AppCompatCheckBox) v).isChecked();
	                 if (checked) {
	                	 favorite_checked.put(position, 1);
	                 } else {
	                	 favorite_checked.remove(position);
	                 }
	                 ((RelativeLayout) findViewById(R.id.delete)).setVisibility((favorite_checked.size() > 0) ? View.VISIBLE : View.INVISIBLE);
	    	    }
	    	  });
	    	 
	    	
	    	// click row
	    	RelativeLayout rowLayout = (RelativeLayout) row.findViewById(R.id.row);
	    	// The listener captures this bind's position, so it must be set again on every bind,
	    	// as here.
	    	rowLayout.setOnClickListener( new View.OnClickListener() {
	    		   public void onClick(View arg0) {
	    				favoriteSelected(position);
	    		   }
	    	});
	    }	   
	}
    
    //*********************************************
    // waits until favorites reading is finished, then refreshes the list
    
    private class WaitUntilFavoritesReadingIsFinished extends AsyncTask<Void, Void, String> {
    	public void onPreExecute() {
        }
        public String doInBackground(Void... params) {
    		while (!exiting && Globals.reading_favorites) {
    			try { Thread.sleep(100); } catch (Exception e) {}
    		}
            return "";
        }
        public void onPostExecute(String resultStr)  {
            finishedReadingFavorites();
        }
    }
    
    //**********************************************************************************************************
    // preventClicks 
    //**********************************************************************************************************

    public void preventClicks(View view) {
  	  // just eat any action
    }
    //*********************************************************
    
    private void deleteSelectedFavorites() {
		synchronized(Globals.actionsCProFavorites) {
			synchronized(Globals.cProFavorites) {
				String posting_id;
				for (int i=0; i < favorites_list.size(); i++) {
					if (favorite_checked.containsKey(i)) {
						posting_id = getFavoritePostingId(i);
						if (posting_id.length() > 0) {
							// Keyed by posting id, so deleting the same id twice leaves a single
							// queued action.
							Globals.actionsCProFavorites.put(posting_id, "DELETE:" + posting_id); // queue the delete action
				    		synchronized(Globals.cProFavorites) {
					    		if (Globals.cProFavorites.containsKey(posting_id)) {
					    			Globals.cProFavorites.remove(posting_id); // remove it from the locals here, too!
					    		}
				    		}
						}
					}
				}
			}
		}
		SettingsGlobals.saveCProActiveFavorites(this);
		favorite_checked.clear();
		((RelativeLayout) findViewById(R.id.delete)).setVisibility(View.INVISIBLE);
		resetFavoritesList();
		refreshTable();
		checkForZeroFavorites();
    }
    
    /**
     * Builds one HTML table per favorite, with the title and price, up to four photo cells and a
     * listing link, plus a plain-text version. Both are offered through an email chooser with an
     * empty recipient.
     */
    private void emailFavorites() {
    	Log.e("VX0","email favorites");

    	// With nothing to send it shows an OK-only alert, id 6, which onDialogDone ignores.
    	if (favorites_list.size() < 1) {
    		displayAlert(6, "", "Your Favorites are empty. Nothing to email...", true, false);
    	} else {

	    	String msgBody = "<br>", msgText = "\n";
	    	for (int i_fav = 0; i_fav < favorites_list.size(); i_fav++) {
	    		
		    	String fav_record = favorites_list.get(i_fav);
		    	String separator = "=_#";
		    	String[] f = fav_record.split(separator);
		    	
				Pattern element_pattern = Pattern.compile("^([a-zA-Z0-9]{2}):(.+?)$");
				Matcher matcher;
				String key, value, priceStr = "", cat_subcat = "", title = "", photo_info = "", center_id = "", standardListingUrl;
				for (int i=0; i < f.length; i++) {
					matcher = element_pattern.matcher(f[i]);  // match[1] = key , match[2] = value
					if (matcher.find()) {
						key = matcher.group(1);
						value = matcher.group(2);
						if ("tt".equals(key)) {
							title = Globals.hexToString(value);
						}
						if ("pr".equals(key) && !"0".equals(value)) {
							priceStr = value;
						}
						if ("ct".equals(key)) {
							cat_subcat = value;
						}
						if ("ph".equals(key)) {
							photo_info = value;
						}
						if ("ci".equals(key)) {
							center_id = value;
						}
					}
			    }
		    	  	
    	        // Unlike the row display, every category except ppp gets a "$" here, not only sss
    	        // and hhh.
    	        if (!cat_subcat.startsWith("ppp")) { 
    	        	if (priceStr.length() > 0) {
    	        		priceStr = "$" + priceStr; 
    	        	}
    	        }
			    
 	        	String[] c = photo_info.split(":");
 	        	ArrayList<String> imgUrls = new ArrayList<String>();
 	        	String posting_id = getFavoritePostingId(i_fav);
 	        	// Photo URLs are built only when the ph field has both a count and a host.
 	        	// Example: ph "2:h1" and id 77 give the paths /ph/77/1m and /ph/77/2m on host h1.
 	        	if (c.length == 2 && !"".equals(c[0]) && !"".equals(c[1])) {
 			        int n_photos = Globals.parseBoundedInteger(c[0], 0, 0, 4);
 			        int j;
 			        String imgUrl;
 			        String img_server_ip;
	   				for (j=1; j <= n_photos; j++) {
	   					img_server_ip = c[1];
		            	imgUrl = "http://" + img_server_ip + "/ph/" + posting_id + "/" + j + "m" ;
		            	imgUrls.add(imgUrl);
		            }
 	        	}
		        standardListingUrl = "http://s" + center_id + ".classifieds.example/l/" + posting_id + "/";
		        // Alternates the background between even and odd entries.
		        String bgClr = ((i_fav%2)==0) ? "fafafa" : "#f0f0f0";   // alternate shading
		        
		        msgBody += "<table cellpadding=0 cellspacing=1 bgcolor=\"" + bgClr + "\" width=300>";
		        msgBody += "<tr><td colspan=4><strong>" + title + " " + priceStr + "</strong></td></tr>";
		        if (imgUrls.size() > 0) {
			        msgBody += "<tr>";
		        	// The j<4 bound keeps at most four image cells per table row.
		        	for (int j=0; j<imgUrls.size() && j<4; j++) {
			        	msgBody += "<td><img width=70 src=\"" + imgUrls.get(j) + "\"></td>";
		        	}
			        msgBody += "</tr>";
		        }
		        msgBody += "<tr><td colspan=4><font size=\"-1\"><a href=\"" + standardListingUrl + "\">" + standardListingUrl + "</a></font></td></tr>";
		        msgBody += "</table><br>";
		        // Html.fromHtml strips the title's markup for the plain-text body.
		        msgText += Html.fromHtml(title).toString() + " " + priceStr + "\n";
		        msgText += standardListingUrl + "\n\n";
	        }
		 
	        String subject = "selected cPro Marketplace listings";
	        
	    	// A mailto SENDTO intent limits the chooser to email apps. If none is available the
	    	// ActivityNotFoundException is caught and a toast is shown.
	    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
	        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
	    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
	    	emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, msgBody);
	    	try {
	    		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	    	} catch (ActivityNotFoundException ex) {
	    		Toast.makeText(this, "Unable to send an email from this device", Toast.LENGTH_LONG).show();
	    	}
    	}
    }
    

}
