/*
 * Shows search listings for one city at a time on a map, clustering nearby results into numbered
 * markers and opening a bottom panel with details when a marker is tapped. onCreate builds the
 * city list and starts ParseCurrentCityTask, which fetches the city's JSON results off the UI
 * thread and parses them into mapItems and mapSearchResults; plotMapItems then groups items that
 * would overlap on screen and adds or removes markers to match. A tap on a marker covering one
 * item opens the bottom panel, which shows either a single listing with its main photo or a grid
 * of that item's listings fetched by FetchBottomClusterUrlTask, whose thumbnails RequestPhotosTask
 * and DownloadTablePhotoTask load lazily into imageStorage. Background tasks read shared fields
 * (display_city, display_item, the mapItems and clusterListings lists), and each one drops its
 * result when the session id in Globals.mapSessionId or the displayed city or item has changed
 * since it started.
 */
package talmelia.pro.library.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import talmelia.pro.library.AdDisplay;
import talmelia.pro.library.R;
import talmelia.pro.library.ads.Ad;
import talmelia.pro.library.ads.CityAds;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Serves as its own click, dialog-result and map-ready listener, so every button, the city dialog
 * and the map all route back into this one activity's fields.
 */
public class MapBrowser extends Activity implements View.OnClickListener, OnDialogDoneListener, OnMapReadyCallback {
	/**
	 * Set only in onMapReady, and every plotting, recentering and marker method dereferences it.
	 */
	private GoogleMap mMap;
    /**
     * Raised on destroy or exit; the onPostExecute callbacks test it before touching views.
     */
    private boolean dataLoadingShouldStop = false;
    /**
     * Random id regenerated on each reset and mirrored into Globals.mapSessionId; a task that
     * captured an older value sees the mismatch and discards its result.
     */
    public int sessionId;
    AdsListAdapter adsAdapter;
    GridView adsList;
    /**
     * One entry per searchable city; display_city indexes it, and it is rebuilt only by
     * setCitiesForAds.
     */
    public ArrayList<CityAds> cityData = new ArrayList<CityAds>();

    Ad selectedAd;
    TextView cityTitle;
    TextView cityUrl;
    
    Button back;
    Button nextCity;
    Button prevCity;
    
    /**
     * Every started AsyncTask is recorded here so stopBackgroundTasks can cancel it; tasks remove
     * themselves in onPostExecute.
     */
    private ArrayList<AsyncTask<?, ?, ?>> bgTasks = new ArrayList<AsyncTask<?, ?, ?>>();
    TranslateAnimation moveAnimation = null;
    
    /**
     * Parsed clusters and single listings for the current city; an item's position in this list is
     * the id used by clusterItems, display_item and MarkerDescriptor.iCluster.
     */
    ArrayList<MapItem> mapItems = new ArrayList<MapItem>();
    /**
     * Parallel to mapItems: slot i lists the mapItems indexes merged into the on-screen cluster
     * whose representative is item i, and it is empty when item i belongs to another cluster.
     */
    ArrayList<ArrayList<Integer>> clusterItems = new ArrayList<ArrayList<Integer>>();
    /**
     * Written by the parser as "lon::lat::zoom::baseUrl"; an empty string makes plotMapItems do
     * nothing.
     */
    String mapSearchResults = "";
    
    /**
     * Largest summed posting count of any cluster in the latest plot; markerColorIntensity scales
     * its thresholds against it.
     */
    int maxPostingsInACluster = 1;
    int display_city = 0;
    /**
     * Uptime of the last single-item marker tap, used with singletonMapMoved to skip the
     * re-clustering that the tap's own camera move would trigger.
     */
    long singletonTappedAt = 0;
    boolean singletonMapMoved = true;
    /**
     * Listings of the tapped item when it stands for several postings; it backs the grid adapter
     * and is guarded by its own monitor because a background task fills it.
     */
    ArrayList<MapItem> clusterListings = new ArrayList<MapItem>();
    Drawable emptyPhoto = null;
    /**
     * Maps each live map marker to its descriptor; plotMapItems reconciles it against fresh
     * cluster keys, so it must be cleared whenever mMap.clear() removes the markers.
     */
    HashMap<Marker, MarkerDescriptor> mapMarkers = new HashMap<Marker, MarkerDescriptor>();
    /**
     * Markers currently shown as the red pin; resetSelectedMarkers turns them back into circles.
     */
    ArrayList<Marker> selectedMarkers = new ArrayList<Marker>();
    /**
     * Thumbnail state per grid row position (see BitmapExtra.status); entries are tagged with
     * session, city and item so stale ones are refetched.
     */
    HashMap<Integer, BitmapExtra> imageStorage = new HashMap<Integer, BitmapExtra>();    
    public String cat_code = "";
    /**
     * When true, parsed prices get no "$" prefix.
     */
    boolean inPersonals = true;
    public ArrayList<Ad> listings = new ArrayList<Ad>();
    /**
     * Index into mapItems of the tapped single-item marker, or -1; cluster-list and photo tasks
     * capture it and bail out if it changes.
     */
    int display_item = -1;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.map_browser);
        newSessionId();
    	setCitiesForAds();
    	emptyPhoto = getResources().getDrawable(R.drawable.emptyphoto);

		// Initialised before the fragment's map is requested so marker icons and camera updates
		// can be created.
		MapsInitializer.initialize(this);
		MapFragment mapFrag = ((MapFragment)getFragmentManager().findFragmentById(R.id.map_location_viewer));
        mapFrag.getMapAsync(this);
    	
        cityTitle = (TextView)findViewById(R.id.cityTitleTextForMapBrowser);
        cityUrl = (TextView)findViewById(R.id.cityUrlTextForMapBrowser);
        
        Button citySelector = (Button)findViewById(R.id.cityTitleButton);
        citySelector.setOnClickListener(this);

        back = (Button)findViewById(R.id.back);
    	nextCity = (Button)findViewById(R.id.nextCity);
    	prevCity = (Button)findViewById(R.id.prevCity);
    	
		back.setOnClickListener(this);		
		nextCity.setOnClickListener(this);
        prevCity.setOnClickListener(this);
        
        Button overlayButton = (Button)findViewById(R.id.overlayButton);
        overlayButton.setOnClickListener(this);
                
    	Bundle b = getIntent().getExtras();
		// Falls back to "sss" when the intent has no extras or no category code.
		cat_code = ((b != null) && (b.getString("cat_code") != null)) ? b.getString("cat_code") : "sss";
		inPersonals = Globals.isPersonalsCategory(cat_code);

		adsAdapter = new AdsListAdapter();
        adsList = (GridView)findViewById(R.id.adsList);
        adsList.setAdapter(adsAdapter);
        // Each scroll callback queues a RequestPhotosTask for the visible rows; that task skips
        // rows whose thumbnails are already current, so frequent callbacks mostly end early.
        adsList.setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int firstVisibleRow = view.getFirstVisiblePosition();
				int lastVisibleRow = view.getLastVisiblePosition();
				// getLastVisiblePosition is negative before any row is laid out, so nothing is
				// requested then.
				if (lastVisibleRow >= 0) {
					// Passes the city, item and session in force now so the task can reject itself
					// if any of them changes before it runs.
					bgTasks.add(new RequestPhotosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstVisibleRow, lastVisibleRow, display_city, display_item, Globals.mapSessionId));
				}
			}
		});
        
        adsList.setOnItemClickListener(new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedTableRow(position);
			}
		});
                 
		parseCurrentCity();		
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		// Restores the bounds saved by recenterMap on a previous visit; the explicit screen width
		// and height let the bounds be applied before the map view has been measured.
		LatLngBounds ll_bounds = SettingsGlobals.readLastMapLocation(this);
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(ll_bounds, Globals.widthPx, Globals.heightPx, 0));
		mMap.clear();
		// Re-clusters without recentering on every camera change, because whether two items
		// overlap depends on pixels per degree at the current zoom.
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				// Example: a single-item tap at t=0 clears singletonMapMoved; a camera change at
				// 300 ms only sets it back, one at 900 ms is still skipped by the 2000 ms window,
				// and one at 2500 ms re-plots.
				long timeSinceLastSingleton = SystemClock.uptimeMillis() - singletonTappedAt;
				if (singletonMapMoved && (timeSinceLastSingleton >= 2000)) {
					plotMapItems(false);
				} else {
					singletonMapMoved = true;
				}
			}
		});
		
		// Returning true consumes the tap, so the map's default handling of a marker click does
		// not run.
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Reverts any red pin first so that at most one selected marker is shown at a
				// time.
				resetSelectedMarkers();			
				markerTapped(marker);
				return true;
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
    @Override
    protected void onDestroy() {
        // Raised before the reset so any onPostExecute still queued on the UI thread ignores its
        // result.
        dataLoadingShouldStop = true;
        resetSession(0);
    	super.onDestroy();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    /**
     * Cancels tasks, starts a new session, and clears thumbnails, markers and the bottom panel;
     * mapMarkers is locked before imageStorage.
     */
    public void resetSession(int cleanLevel) {
    	stopBackgroundTasks();
    	newSessionId();

    	synchronized (mapMarkers) {
	   		synchronized(imageStorage) {
	   			imageStorage.clear();
	   		}
			mapSearchResults = "";
			selectedMarkers.clear();
			mapMarkers.clear();
			// Clearing the map removes every marker, so mapMarkers must be emptied in the same
			// step or later reconciliation would reuse removed markers.
			mMap.clear();
			revealHideBottomAdHolder(false, 0);
    	}
    }
    
    public void newSessionId() {
   		// Ids fall in 0 to 999,999,999; the global copy is what tasks and the adapter compare
   		// against.
   		sessionId = (int)(Math.random() * 1000000000);
   		Globals.mapSessionId = sessionId;
    }
    
    public void stopBackgroundTasks() {
   		// Cancelled tasks get onCancelled instead of onPostExecute, so they are removed here
   		// rather than removing themselves.
   		while (bgTasks.size() > 0) {
   			AsyncTask<?, ?, ?> bgTask = bgTasks.get(0);
   			if (bgTask != null) {
   				bgTask.cancel(true);
   				bgTasks.remove(bgTask);
   			}
   		}    	
    }
    
    /**
     * Does nothing when display_city is out of range; otherwise hides the navigation buttons until
     * ParseCurrentCityTask decides which ones apply.
     */
    public void parseCurrentCity() {
    	if (display_city < cityData.size()) {
        	nextCity.setVisibility(View.GONE);
        	prevCity.setVisibility(View.GONE);
        	cityTitle.setText(cityData.get(display_city).cityName);
     	   	cityUrl.setText(cityData.get(display_city).cityUrl);

        	// The scheme and one trailing slash are stripped for display only; the stored city url
        	// is left unchanged.
        	String url = cityData.get(display_city).cityUrl.replace("http://", "").replace("https://", "");
        	if (url.endsWith("/")) {
        		url = url.substring(0, url.length() - 1);
        	}
        	cityUrl.setText(url);

            activateLoadingProgressBar();
            // Stored in bgTasks so a later reset can cancel the load.
            bgTasks.add(new ParseCurrentCityTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
    	}
    }
    
	/**
	 * From alerts or saved searches, the "cities" extra holds newline-separated entries of either
	 * "name::url" or six "::" fields with the url fourth, e.g. "A::b::c::u::e::f" becomes name
	 * "A", url "u"; other shapes are skipped. The "urls" extra is kept for fetchJsonResults.
	 * Otherwise the list copies Globals.currentlySelectedCityList.
	 */
	public void setCitiesForAds() {
		cityData.clear();

		if (Globals.fromAlerts || Globals.fromSavedSearches) {
	    	Bundle b = getIntent().getExtras();
			if (b != null) {
				urls = b.getString("urls");
				String[] cities = b.getString("cities").split("\n");
				for (int i = 0; i < cities.length; ++i) {
					String[] cityComponents = cities[i].split("::");
					if (cityComponents.length == 2) {
						cityData.add(new CityAds(cityComponents[0], cityComponents[1]));						
					} else if (cityComponents.length == 6) {
						cityData.add(new CityAds(cityComponents[0], cityComponents[3]));
					}
				}
			}
		} else  {
    		for (int k = 0; k < Globals.currentlySelectedCityList.size(); k++) {   			
    			cityData.add(new CityAds(Globals.currentlySelectedCityList.get(k).name, Globals.currentlySelectedCityList.get(k).cityUrl));   	   			
    		}	
		}
    	
        System.gc();
	}
	
	/**
	 * Loads one city's results: the network fetch and parse run in the background, and plotting
	 * happens on the UI thread only if the same city is still shown.
	 */
	private class ParseCurrentCityTask extends AsyncTask<Void, Void, String> {
		String currentUrl = "";
		int i_city = -1;
		
		@Override
		public void onPreExecute() {
			// Captured on the UI thread so the background step works with a fixed city index even
			// if the user switches city meanwhile.
			i_city = display_city;
		}
		
		@Override		
	    public String doInBackground(Void... params) {
			String[] r = fetchJsonResults(Globals.currentQueryString, cityData.get(i_city).cityUrl);
			// When the user has moved to another city, parsing is skipped so the new city's
			// mapItems are not overwritten.
			if (i_city == display_city) {
				currentUrl = r[0];
				String htmlData = r[1];
				parseJsonMapResults(htmlData, i_city);
			}
			
			return "";
		}

		@Override
	    public void onPostExecute(String results) {
			bgTasks.remove(this);
			
			// Plots only if the city is unchanged, the activity is not exiting and no reset has
			// happened since the task began.
			if ((i_city == display_city) && !dataLoadingShouldStop && (sessionId == Globals.mapSessionId)) {
				hideLoadingProgressBar();
				plotMapItems(true);
				// Example: three cities with display_city 0 shows Next and hides Prev; at index 2
				// it shows Prev and hides Next.
				if (display_city < cityData.size() - 1) {
					nextCity.setVisibility(View.VISIBLE);
				} else {
		        	nextCity.setVisibility(View.GONE);
				}
				
				if (display_city > 0) {
					prevCity.setVisibility(View.VISIBLE);
				} else {
		        	prevCity.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Runs on the background thread. JS3 finds each brace-delimited record and JS4 splits a record
	 * into name:value pairs with surrounding quotes removed; both patterns and the field-name
	 * lists can be overridden through Globals.PTRN. A record's type is decided by the first marker
	 * word it contains, checked in the order cluster, listing, general, and each field list maps
	 * names to fixed positions.
	 */
	private void parseJsonMapResults(String htmlStr, int i_city) {
		mapItems.clear();
		mapSearchResults = "";

		if (htmlStr.length() != 0) {
			String JS3_str, JS4_str, JS5_str, JS6_str, JS7_str, JS8_str, JS9_str, JS10_str;
			JS3_str = Globals.PTRN.containsKey("JS3") ? Globals.PTRN.get("JS3") : "\\{([^\\}]+?)\\}";
			JS4_str = Globals.PTRN.containsKey("JS4") ? Globals.PTRN.get("JS4") : "([^:]+?):((\"[^\"]+?\")|([^,]+?))(,|$)";
			JS5_str = Globals.PTRN.containsKey("JS5") ? Globals.PTRN.get("JS5") : "GeoCluster";
			JS6_str = Globals.PTRN.containsKey("JS6") ? Globals.PTRN.get("JS6") : "PostingTitle";
			JS7_str = Globals.PTRN.containsKey("JS7") ? Globals.PTRN.get("JS7") : "NonGeocoded";
			JS8_str = Globals.PTRN.containsKey("JS8") ? Globals.PTRN.get("JS8") : "Longitude,Latitude,url,GeoCluster,NumPosts,PostingID,PostedDate";
			JS9_str = Globals.PTRN.containsKey("JS9") ? Globals.PTRN.get("JS9") : "Longitude,Latitude,PostingURL,Ask,ImageThumb,PostingID,CategoryID,PostingTitle,PostedDate";
			JS10_str = Globals.PTRN.containsKey("JS10") ? Globals.PTRN.get("JS10") : "clng,clat,zoom,geocoded,baseurl,NonGeocoded,clustered";
			Pattern JS3_ptrn = Pattern.compile(JS3_str);
			Pattern JS4_ptrn = Pattern.compile(JS4_str);
	
			float map_center_lon = 0.0f;
			float map_center_lat = 0.0f;
			int zoom = 0;
			String baseUrl = "";
			
			String[] cluster_field = JS8_str.split(",");
			String[] item_field = JS9_str.split(",");
			String[] general_field = JS10_str.split(",");
			
			// Held during the whole parse so plotMapItems never sees mapItems half rebuilt.
			synchronized (mapItems) {
				Matcher matcher_record = JS3_ptrn.matcher(htmlStr);
				while (matcher_record.find()) {
					// Turns escaped "\/" sequences back into plain slashes before the fields are
					// read.
					String recordStr = matcher_record.group(1).replaceAll("\\\\/","/");
					int recordType = -1; //0 for cluster, 1 for item, 2 for general stuff.
					if (recordStr.contains(JS5_str)) {
						recordType = 0;
					} else if (recordStr.contains(JS6_str)) {
						recordType = 1;
					} else if (recordStr.contains(JS7_str)) {
						recordType = 2;
					}
					
					if (recordType != -1) {
						MapItem map_item = new MapItem();
						if (recordType == 0) {
							// Default id for a cluster record, replaced by the record's own
							// non-empty cluster id.
							map_item.geoClusterId = "cluster";
						}
						if (recordType == 1) {
							// A listing record counts as one posting; cluster records take their
							// count from the count field.
							map_item.numPostings = 1;
						}
						Matcher JS4_matcher = JS4_ptrn.matcher(recordStr);
						while (JS4_matcher.find()) {
							String nameStr = JS4_matcher.group(1).replaceAll("^\"|\"$","");
							String valueStr = JS4_matcher.group(2).replaceAll("^\"|\"$","");
							
							if (recordType == 0) {
								if (nameStr.equals(cluster_field[0])) {
									map_item.longitude = str2double(valueStr);
								} else if (nameStr.equals(cluster_field[1])) {
									map_item.latitude = str2double(valueStr);
								} else if (nameStr.equals(cluster_field[2])) {
									map_item.url = valueStr;
								} else if (nameStr.equals(cluster_field[3])) {
									map_item.geoClusterId = (valueStr.length() > 0) ? valueStr : "cluster";
								} else if (nameStr.equals(cluster_field[4])) {
									map_item.numPostings = str2int(valueStr);
								} else if (nameStr.equals(cluster_field[5])) {
									map_item.postingId = valueStr;
								} else if (nameStr.equals(cluster_field[6])) {
									map_item.postedDate = valueStr;
								}
							} else if (recordType == 1) {
								if (nameStr.equals(item_field[0])) {
									map_item.longitude = str2double(valueStr);
								} else if (nameStr.equals(item_field[1])) {
									map_item.latitude = str2double(valueStr);
								} else if (nameStr.equals(item_field[2])) {
									map_item.url = valueStr;
								} else if (nameStr.equals(item_field[3])) {
									// An ask of "0" is shown as no price; the "$" prefix is added
									// only outside personals and only to a non-empty value, e.g.
									// "25" becomes "$25", or "25" in personals.
									if (valueStr.equals("0")) {
										valueStr = "";
									}
									String s = inPersonals ? "" : "$";
									if (valueStr.length() == 0) {
										s = "";
									}
									map_item.price = s + valueStr;
								} else if (nameStr.equals(item_field[4])) {
									map_item.imageUrls = valueStr;
								} else if (nameStr.equals(item_field[5])) {
									map_item.postingId = valueStr;
								} else if (nameStr.equals(item_field[6])) {
									map_item.categoryId = valueStr;
								} else if (nameStr.equals(item_field[7])) {
									map_item.title = valueStr;
								} else if (nameStr.equals(item_field[8])) {
									map_item.postedDate = valueStr;
								}
							} else if (recordType == 2) {
								if (nameStr.equals(general_field[0])) {
									// General-record values describe the whole result set and go
									// into locals that end up in mapSearchResults.
									map_center_lon = str2float(valueStr);
								} else if (nameStr.equals(general_field[1])) {
									map_center_lat = str2float(valueStr);
								} else if (nameStr.equals(general_field[2])) {
									zoom = str2int(valueStr);
								} else if (nameStr.equals(general_field[4])) {
									baseUrl = valueStr;
								}
							}
						}
		
						// Cluster and listing records without a url are dropped; general records
						// are not added as items.
						if ((recordType == 0) || (recordType == 1)) {
							if (map_item.url.length() > 0) {
								mapItems.add(map_item);
							}
						}				
					}
				}
			
				// Written only if the city is still current, so a late parse cannot replace
				// another city's summary.
				if (i_city == display_city) {
					mapSearchResults = "" + map_center_lon + "::" + map_center_lat + "::" + zoom + "::" + baseUrl;
				}
			}
		}
	}

	
	/**
	 * Any input that fails to parse, including null, yields 0, as in the two helpers below.
	 */
	private float str2float(String s) {
		float f = 0.0f;
		try {
			f = Float.parseFloat(s);
		} catch (Exception e) {
		}
		return f;
	}
	
	private double str2double(String s) {
		double d = 0.0;
		try {
			d = Double.parseDouble(s);
		} catch (Exception e) {
		}
		return d;		
	}

	private int str2int(String s) {
		int i = 0;
		try {
			i = Integer.parseInt(s);
		} catch (Exception e) {
		}
		return i;
	}
	
   /**
    * Groups items that would overlap on screen and syncs markers: items in the visible region are
    * binned into a 10 by 10 grid, items in neighbouring bins closer than 20 dp are merged, each
    * cluster gets a key from its mean position and posting count, and markers are reused or
    * replaced by key.
    */
   private void plotMapItems(boolean shouldRecenter) {
	if (mapSearchResults.length() != 0) {   		
		resetSelectedMarkers();
		
		// Zoom defaults to 8 when the summary has fewer than four parts.
		String[] m = mapSearchResults.split("::");
		float map_center_lon = 0.0f;
		float map_center_lat = 0.0f;
		int zoom = 8;
		
		if (m.length >= 4) {
			map_center_lon = str2float(m[0]);
			map_center_lat = str2float(m[1]);
			zoom = str2int(m[2]);
		}
		
		// Only a fresh load recenters; camera-change replots pass false so the user's pan and zoom
		// are kept.
		if (shouldRecenter) {
			recenterMapWithZoom(zoom, map_center_lon, map_center_lat);
		}
		
		synchronized (mapItems) {
			LatLngBounds MapBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
			LatLng ne = MapBounds.northeast;
			LatLng sw = MapBounds.southwest;
			
			// Spans in degrees of the visible region, used both for binning and for the
			// degree-to-pixel factors below.
			double lon_span = ne.longitude - sw.longitude;
			double lat_span = ne.latitude - sw.latitude;
		
			//Binning-----------------------------------------------------------------------
			int nBins = 10;
			
			// Cell for longitude bin a and latitude bin b sits at index a + b*10, giving indexes 0
			// to 99.
			ArrayList<ArrayList<Integer>> gridList = new ArrayList<ArrayList<Integer>>();
			
			for (int i = 0; i < nBins; ++i) {
				for (int j = 0; j < nBins; ++j)
				{
					gridList.add(new ArrayList<Integer>());
				}
			}
			
			for (int i=0; i < mapItems.size(); ++i) {
				double lon = mapItems.get(i).longitude;
				double lat = mapItems.get(i).latitude;
			    double xLon = (lon-sw.longitude)/lon_span;
			    double xLat = (lat-sw.latitude)/lat_span;
	
			    // Items outside the visible region are left out of every bin, so they are neither
			    // clustered nor plotted.
			    if (xLon < 0 || xLat < 0 || xLon > 1.0 || xLat > 1.0) continue;
	
			    // Example: south-west longitude -71 with a span of 1.0 puts longitude -70.55 at
			    // 0.45 and so in bin 4; a value of exactly 1.0 would give bin 10, clamped to 9.
			    int lonBin = (int)(nBins*xLon);
			    int latBin = (int)(nBins*xLat);
			    if(lonBin >= nBins) lonBin = nBins-1;
			    if(latBin >= nBins) latBin = nBins-1;
			    int gridBin = lonBin + (latBin)*nBins;
			    gridList.get(gridBin).add(new Integer(i));
			}
			
			//End of binning----------------------------------------------------------------
			
			ArrayList<Integer> itemCluster = new ArrayList<Integer>();

			for (int i = 0; i < mapItems.size(); ++i) {
				itemCluster.add(new Integer(i));
			}

			clusterItems.clear();
			for (int i = 0; i < mapItems.size(); ++i) {
				clusterItems.add(new ArrayList<Integer>());
			}
			
			MapFragment mf = (MapFragment) getFragmentManager().findFragmentById(R.id.map_location_viewer);
			View mapView = mf.getView();
					   		    		
			// Squared pixels per degree, e.g. 1080 px across 0.5 degrees gives 2160 px per degree,
			// squared 4,665,600, so the distance helper returns on-screen pixels.
			double lonToPixSquare = Math.pow( mapView.getWidth()/lon_span,2);
			double latToPixSquare = Math.pow( mapView.getHeight()/lat_span,2);
				
			// Two items closer than 20 dp on screen are treated as overlapping.
			double minOverlapDistance = Globals.dpPixels(20);		
			
			for (int i=0; i < nBins; ++i)
		    	for (int j=0; j<nBins; ++j) {
		    		
		    		// Same cell layout as in binning: i is the longitude bin, j the latitude bin.
		    		int gridBin = i+(j)*nBins;
		    		
		    		for (Integer xItem : gridList.get(gridBin)) {
		    			int iX = xItem;
		    			int iXCluster = itemCluster.get(iX);
		    			// An item still representing itself seeds its own cluster list the first
		    			// time it is reached.
		    			if ((iX == iXCluster) && (clusterItems.get(iXCluster).size() == 0)) {
			    			clusterItems.get(iXCluster).add(new Integer(iX));		    				
		    			}
		    			// Compares with the same and the next longitude column across three
		    			// latitude rows; pairs with the previous column are covered when that
		    			// column's bin is processed.
		    			for(int k = i; k <= Math.min(nBins-1,i+1); k++) {
		    				for(int l = Math.max(0,j-1); l <= Math.min(nBins-1,j+1); l++) {
		    					int otherBin = k+l*nBins;
		    					for (Integer yItem : gridList.get(otherBin)) {
		    						int iY = yItem;
									
									int iYCluster = itemCluster.get(iY);
									// Pairs already in the same cluster are skipped, which also
									// stops an item being merged with itself.
									if (iYCluster != iXCluster) {										
										double d = distanceBetweenMapItems(mapItems.get(iX), mapItems.get(iY), lonToPixSquare, latToPixSquare);
										// Example: items 3 and 7 are close and 7 represents {7,
										// 9}; then 7 and 9 point to 3, cluster 3 gains 7 and 9,
										// and slot 7 is emptied.
										if (d < minOverlapDistance) {
											itemCluster.set(iY, new Integer(iXCluster));
											clusterItems.get(iXCluster).add(new Integer(iY));
											for (int idx=0; idx < clusterItems.get(iYCluster).size(); ++idx) {
												int iZ = clusterItems.get(iYCluster).get(idx);
												if (iZ != iY) {
													itemCluster.set(iZ, new Integer(iXCluster));
													clusterItems.get(iXCluster).add(new Integer(iZ));													
												}
											}
											clusterItems.set(iYCluster, new ArrayList<Integer>());
										}
									}
		    					}
		    				}
		    			}		    			
		    		}
		    	}
		}
		    
	    maxPostingsInACluster = 1;
	    HashMap<String,Integer> clusterInfo = new HashMap<String,Integer>();
	    
        // The position is the unweighted mean of member coordinates while the count sums their
        // postings, e.g. (10, 20) with 1 posting and (10.0002, 20.0002) with 5 give key
        // "10.0001::20.0001::6".
        for (int i=0; i < mapItems.size(); ++i) {
                ArrayList<Integer> a = clusterItems.get(i);
	            int clusterItemCount = a.size();
	            if (clusterItemCount != 0) {
	                    double lonSum = 0.0;
	    	            double latSum = 0.0;
	                    int numItems = 0;

	                    for (int j = 0; j < clusterItemCount; ++j) {
	                            int iX = a.get(j);
	                            MapItem x = mapItems.get(iX);
	                            lonSum += x.longitude;
	                            latSum += x.latitude;                    
	                            numItems += x.numPostings;
	                    }
	                    double clusterLon = lonSum/clusterItemCount;
	                    double clusterLat = latSum/clusterItemCount;
    					
	                    // Locale.US keeps "." as the decimal separator so keys match those stored
	                    // on existing markers.
	                    clusterInfo.put(StringUtils.join(new String[] {String.format(Locale.US, "%.4f", clusterLon), String.format(Locale.US, "%.4f", clusterLat), "" + numItems},"::"), new Integer(i));
    					if (numItems > maxPostingsInACluster) {
    						maxPostingsInACluster = numItems;
    					}
	            }
        	}

        // Markers whose key is unchanged stay in place with an updated cluster index, so they are
        // not redrawn or re-animated; the others are removed after the loop, since removing inside
        // it would break iteration over the key set.
        ArrayList<Marker> lostAnnotations = new ArrayList<Marker>();
        
        synchronized (mapMarkers) {
        	mapMarkers.keySet().size();
        	for (Marker mk :  mapMarkers.keySet()) {
        		MarkerDescriptor markerDescriptor = mapMarkers.get(mk);
        		String marker_key = markerDescriptor.marker_key;
        		if (clusterInfo.containsKey(marker_key)) {
        			int newICluster = clusterInfo.get(marker_key);
        			mapMarkers.get(mk).iCluster = newICluster;
        			clusterInfo.remove(marker_key);
        		} else {
        			lostAnnotations.add(mk);
        		}
        	}
		        	
        	for (Marker mk : lostAnnotations) {
        		mk.remove();
        		mapMarkers.remove(mk);
        	}
        	lostAnnotations.clear();
        	        	
        	// Keys left in clusterInfo have no marker yet, so each gets a new animated circle
        	// marker.
        	for (String clusterKey : clusterInfo.keySet()) {
        		int iCluster = clusterInfo.get(clusterKey);
        		int numItems = 0;
        		double clusterLon = 0.0;
        		double clusterLat = 0.0;
        		// The key is split back into position and count; a malformed key leaves count 0,
        		// and placeAMarker then adds nothing.
        		String[] b = clusterKey.split("::");
        		if (b.length == 3) {
        			clusterLon = str2double(b[0]);
        			clusterLat = str2double(b[1]);
        			numItems = str2int(b[2]);
        		}
        		
				MarkerDescriptor markerDescriptor = new MarkerDescriptor();
				markerDescriptor.iCluster = iCluster;
				// Tagging the marker with its city lets markerTapped ignore markers from a city
				// that is no longer shown.
				markerDescriptor.i_city = display_city;
				markerDescriptor.marker_key = StringUtils.join(new String[] {String.format(Locale.US, "%.4f", clusterLon), String.format(Locale.US, "%.4f", clusterLat), "" + numItems},"::");
        		LatLng markerLocation = new LatLng(clusterLat, clusterLon);
        		Marker new_marker = placeAMarker(markerLocation, markerDescriptor, 0, true);
        		if (new_marker != null) {
					mapMarkers.put(new_marker, markerDescriptor);
        		}
        	}  
        }
	}
   }

   /**
    * The posting count is read from the key's third part; a count of 0 or an unparsable key adds
    * no marker and returns null. Circle radius grows with count: 1 gives 16 dp, 2 to 10 give 20,
    * 11 to 25 give 24, 26 to 100 give 28, above 100 gives 32. Type 0 is the purple circle and type
    * 1 the red pin.
    */
   private Marker placeAMarker(LatLng markerLocation, MarkerDescriptor markerDescriptor, int marker_type, boolean animate) {
	   Marker marker = null;
		String[] c = markerDescriptor.marker_key.split("::");
		int numItems = 0;
		try {
			numItems = Integer.parseInt(c[2]);
		} catch (Exception e) {        		
		}
		
		if (numItems > 0) {
   		int radius = 16;
   		if (numItems > 1) {
   			radius = 20;
   		}
   		if (numItems > 10) {
   			radius = 24;
   		}
   		if (numItems > 25) {
   			radius = 28;
   		}
   		if (numItems > 100) {
   			radius = 32;
   		}
   		MarkerOptions markerOptions = new MarkerOptions().position(markerLocation);
   		Bitmap markerBitmap = null;
   		if (marker_type == 0) {
   			Bitmap circlePin_bitmap = GetBitmapMarker(radius, "" + numItems, markerColorIntensity(numItems), 0.9f);
   			// When icon drawing fails the marker is still added, with the map's default icon.
   			if (circlePin_bitmap != null) {
	   			markerOptions = markerOptions.icon(BitmapDescriptorFactory.fromBitmap(circlePin_bitmap));
	   			markerBitmap = circlePin_bitmap;
   			}
   		} else if (marker_type == 1) {
   			Bitmap redPin_bitmap = GetRedPinMarker(numItems);
   			if (redPin_bitmap != null) {
	   			markerOptions = markerOptions.icon(BitmapDescriptorFactory.fromBitmap(redPin_bitmap));
	   			markerBitmap = redPin_bitmap;
   			}
   		}
   		marker = mMap.addMarker(markerOptions);
   		if (markerBitmap != null) {
   			markerBitmap.recycle();
   		}
   		if (animate) {
   			animateMarker(marker);
   		}
		}
		return marker;
   }
   
   /**
    * Drops the marker from 25 px above its place with a bounce over about one second, posting a
    * frame every 16 ms until the interpolated value reaches 1.
    */
   public void animateMarker(final Marker marker) {
       final Handler handler = new Handler();
       final long startTime = SystemClock.uptimeMillis();
       final Projection proj = mMap.getProjection();
       final LatLng markerLatLng = marker.getPosition();
       // The start point is the marker's screen position moved up 25 px and converted back to
       // coordinates, so the drop height is the same at any zoom.
       Point startPoint = proj.toScreenLocation(markerLatLng);
       startPoint.offset(0, -25);
       final LatLng startLatLng = proj.fromScreenLocation(startPoint);
       final Interpolator interpolator = new BounceInterpolator();

       handler.post(new Runnable() {
           @Override
           public void run() {
               long elapsed = SystemClock.uptimeMillis() - startTime;                
               float t = interpolator.getInterpolation((float) elapsed / 1000);
               // Linear blend between the raised start (t = 0) and the real position (t = 1);
               // bounce values near 1 make it settle.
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
    * Ignores markers that are not tracked or belong to another city. A marker whose cluster has
    * several items zooms in by halving both spans around it, and the camera change then
    * re-clusters; a single-item marker becomes a red pin and opens the bottom panel.
    */
   private void markerTapped(Marker marker) {
	   if (mapMarkers.containsKey(marker) && (mapMarkers.get(marker).i_city == display_city)) {
		   int iCluster = mapMarkers.get(marker).iCluster;
		   if (iCluster < clusterItems.size()) {
			   int n_items = clusterItems.get(iCluster).size();
				
		   		VisibleRegion vr = mMap.getProjection().getVisibleRegion();
		   		// Absolute spans of the visible region in degrees, used to size the zoom-in or the
		   		// offset below.
		   		double lat_span = Math.abs(vr.latLngBounds.northeast.latitude - vr.latLngBounds.southwest.latitude);
		   		double lon_span = Math.abs(vr.latLngBounds.northeast.longitude - vr.latLngBounds.southwest.longitude);
				if (n_items > 1) {
					double longitude = marker.getPosition().longitude;
					double latitude = marker.getPosition().latitude;
					lon_span = lon_span/2.0;
					lat_span = lat_span/2.0;
					recenterMap(longitude, latitude, lon_span, lat_span, true, true);
				} else {	
					// Starts the window that makes the next camera change skip re-clustering,
					// which would otherwise remove the red pin.
					singletonTappedAt = SystemClock.uptimeMillis();
					singletonMapMoved = false;
					// Centring one eighth of the span south of the marker leaves the marker above
					// the map's centre.
					recenterMap(marker.getPosition().longitude, marker.getPosition().latitude - lat_span/8.0, lon_span, lat_span, true, true);
					Marker new_marker = changeMarkerIcon(marker, 1, true);
					// The count in the marker key decides the panel height; one item can stand for
					// many postings when the server sent it as a cluster.
					int nListings = 1;
					if (new_marker != null) {
						String[] ss = mapMarkers.get(new_marker).marker_key.split("::");
						try {
							nListings = Integer.parseInt(ss[2]);
						} catch (Exception e) {
						}
					}
					// Set before the panel is built so the tasks started there capture this item.
					display_item = markerToItem(new_marker);
					revealHideBottomAdHolder(true, nListings);
					buildBottomAdView(display_item, display_city);
				}
		   }
	   }		   
   }
   
   /**
    * Returns the single mapItems index behind a marker, or -1 when the marker is untracked, its
    * index is out of range or its cluster has more or fewer than one member.
    */
   private int markerToItem(Marker marker) {
	   int iItem = -1;
	   if (mapMarkers.containsKey(marker)) {
		   MarkerDescriptor markerDescriptor = mapMarkers.get(marker);
		   int iCluster = markerDescriptor.iCluster;
		   if ((iCluster < clusterItems.size()) && (clusterItems.get(iCluster).size() == 1)) {
			iItem = clusterItems.get(iCluster).get(0);
		   }
	   }
	   return iItem;
   }
   
   /**
    * Replaces a marker with a new one of another type at the same position with a copy of its
    * descriptor; callers must use the returned marker because the old one is removed. Returns null
    * when the marker is untracked or no new marker is placed, and only red pins are recorded as
    * selected.
    */
   private Marker changeMarkerIcon(Marker marker, int marker_type, boolean animated) {
	   Marker new_marker = null;
	   if (mapMarkers.containsKey(marker)) {
		   MarkerDescriptor markerDescriptor = mapMarkers.get(marker);
		   markerDescriptor = duplicateDescriptor(markerDescriptor);
		   LatLng markerLocation = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
		   mapMarkers.remove(marker);
		   marker.remove();
		   new_marker = placeAMarker(markerLocation, markerDescriptor, marker_type, animated);
		   if (new_marker != null) {
			   mapMarkers.put(new_marker, markerDescriptor);
			   if (marker_type == 1) {			   
				   synchronized (selectedMarkers) {			   
					   selectedMarkers.add(new_marker);
				   }
			   }
		   }
	   }
	   return new_marker;
   }
   
   private MarkerDescriptor duplicateDescriptor(MarkerDescriptor descriptor) {
	   MarkerDescriptor new_descriptor = new MarkerDescriptor();
	   new_descriptor.i_city = descriptor.i_city;
	   new_descriptor.marker_key = descriptor.marker_key;
	   new_descriptor.iCluster = descriptor.iCluster;
	   return new_descriptor;
   }
   
  	/**
  	 * Restores red pins to circles, then clears the cluster grid data and thumbnails and hides the
  	 * panel, returning the screen to plain map browsing.
  	 */
  	private void resetSelectedMarkers() {
   	if (selectedMarkers.size() > 0) {
   		synchronized (selectedMarkers) {
   			for (Marker marker : selectedMarkers) {
   				changeMarkerIcon(marker, 0, false);
        	}
   			selectedMarkers.clear();
   		}
   	}
   	synchronized(clusterListings) {
   		clusterListings.clear();
   	}
   	synchronized(imageStorage) {
   		imageStorage.clear();
   	}
   	revealHideBottomAdHolder(false, 0);
   }
   
   /**
    * Maps a posting count to a shade between 0.5 and 1.0. Default thresholds are 1, 5, 10 and 25;
    * when the largest cluster is smaller they are lowered so small counts still spread across
    * shades. Example: a maximum of 8 gives thresholds 0, 1, 1, 5, so 1 posting gives 0.75, 3 give
    * 0.95 and 8 give 1.0.
    */
   private float markerColorIntensity(int nPostings) {
		int[] cutoff = new int[]{1, 5, 10, 25};

		if (maxPostingsInACluster < cutoff[3]) {
			if (maxPostingsInACluster <= 1) {
				cutoff[0] = cutoff[1] = cutoff[2] = cutoff[3] = 0;
			} else if (maxPostingsInACluster <= 5) {
				cutoff[0] = cutoff[1] = 0;
				cutoff[2] = cutoff[3] = 1;
			} else if (maxPostingsInACluster <= 10) {
				cutoff[0] = 0;
				cutoff[1] = cutoff[2] = 1;
				cutoff[3] = 5;
			} else if (maxPostingsInACluster <= 25) {
				cutoff[0] = cutoff[1] = 1;
				cutoff[2] = 5;
				cutoff[3] = 10;
			}
		}
		float colorIntensity = 0.5f;
		if (nPostings > cutoff[0]) {
			colorIntensity = 0.75f;
		}
		if (nPostings > cutoff[1]) {
			colorIntensity = 0.85f;
		}
		if (nPostings > cutoff[2]) {
			colorIntensity = 0.95f;
		}
		if (nPostings > cutoff[3]) {
			colorIntensity = 1.0f;
		}
		return colorIntensity;
	}
   
   //Distance between items x and y in pixels
	private double distanceBetweenMapItems(MapItem itemX, MapItem itemY, double xCoef, double yCoef) {
		double d = Math.sqrt((itemX.longitude-itemY.longitude) * (itemX.longitude-itemY.longitude) * xCoef
				+ (itemX.latitude-itemY.latitude) * (itemX.latitude-itemY.latitude) * yCoef);
		               
        return d;
    }
   
   /**
    * Draws a filled circle of diameter twice the radius in pixels with the white label centred;
    * the baseline is lowered by half the text height to centre it vertically. Any failure returns
    * null, and placeAMarker then adds the marker without a custom icon.
    */
   public Bitmap GetBitmapMarker(float radiusDp, String mText, float intensity, float alpha)  {
	   	Bitmap bitmap;
	   	try {
	   		int radius = Globals.dpPixels(radiusDp);
	   		int fontSize = Globals.dpPixels(18);

	   	    bitmap = Bitmap.createBitmap(radius*2, radius*2, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColor(purpleColorWithIntensity(intensity, alpha));
       	    Canvas canvas = new Canvas(bitmap);
       	    canvas.drawCircle(radius, radius, radius, paint);

       	    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
       	    paint.setColor(Color.WHITE);
       	    paint.setTextSize(fontSize);
            Rect bounds = new Rect();
       	    paint.getTextBounds(mText, 0, mText.length(), bounds);
       	    paint.setTextAlign(Paint.Align.CENTER);
       	    canvas.drawText(mText, radius, radius + bounds.height()/2, paint);
	   	} catch (Exception e) {
	   		bitmap = null;
	   	}
   	    return bitmap;		
   }

   /**
    * The pin image is decoded mutable so a canvas can draw the count on it, placed at 30% of its
    * height; counts of 100 or more show "100+" in a smaller font.
    */
   public Bitmap GetRedPinMarker(int numItems)  {
	   	Bitmap bitmap;
	   	try {
	   		int fontSize;
	   		if (numItems < 100) {
	   			fontSize = Globals.dpPixels(24);
	   		} else {
		   		fontSize = Globals.dpPixels(18);	   			
	   		}
	   		
	   		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	   		bitmapOptions.inMutable = true;
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin2, bitmapOptions);

	       	Canvas canvas = new Canvas(bitmap);

	       	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
       	    paint.setColor(Color.WHITE);
       	    paint.setTextSize(fontSize);
            Rect bounds = new Rect();
            String s;
            if (numItems < 100) {
		    	s = "" + numItems;
            } else {
            	s = "100+";
            }
       	    paint.getTextBounds(s, 0, s.length(), bounds);
       	    paint.setTextAlign(Paint.Align.CENTER);
       	    int w = bitmap.getWidth();
       	    int h = bitmap.getHeight();
       	    canvas.drawText(s, w/2, (int)(h*0.3) + bounds.height()/2, paint);
	   	} catch (Exception e) {
	   		bitmap = null;
	   	}
   	    return bitmap;		
   }

   private int purpleColorWithIntensity(float intensity, float alpha) {
	   	// Intensity is mapped into 0.4 to 1 and subtracted from white, e.g. intensity 0.5 gives f
	   	// = 0.7 and rgb (134, 111, 180), and 1 gives (81, 49, 147); alpha 0.9 becomes 229.
	   	float f = 0.4f + (1.0f - 0.4f) * intensity;
	   	int red = 255 - (int)(174.0f * f);
	   	int green = 255 - (int)(206.0f * f);
	   	int blue = 255 - (int)(108.0f * f);
	    return Color.argb((int)(255 * alpha), red, green, blue);
   }
   
   /**
    * Chooses the first view of a city. No items gives a fixed wide view; otherwise the centre is
    * the posting-weighted mean position and each span is twice the weighted mean distance from it,
    * at least 0.4 degrees. Example: one posting each at longitude 10 and 12 gives centre 11 and
    * span 2.
    */
   private void recenterMapWithZoom(int zoom, float map_center_lon, float map_center_lat) {
	   		if (mapItems.size() == 0) {
	   			recenterMap(-98.017, 34.418, 70.267, 87.786, true, false);
	   		} else if (mapItems.size() == 0) {
	   			recenterMap(mapItems.get(0).longitude, mapItems.get(0).latitude, 0.4, 0.4, true, false);
	   		} else {
		   		int nTotal = 0;
		   		double avgLat = 0, avgLon = 0;
		   		int i;
		   		for (i = 0; i < mapItems.size(); ++i) {
		   			double lon = mapItems.get(i).longitude;
		   			double lat = mapItems.get(i).latitude;
		   			int numPostings = mapItems.get(i).numPostings;
		   			avgLon += numPostings * lon;
		   			avgLat += numPostings * lat;
		   			nTotal += numPostings;
		   		}

		   		avgLon /= nTotal;
		   		avgLat /= nTotal;
		   		double avgDistLat = 0.0, avgDistLon = 0.0;
		   		for (i = 0; i < mapItems.size(); ++i) {
		   			double lon = mapItems.get(i).longitude;
		   			double lat = mapItems.get(i).latitude;
		   			int numPostings = mapItems.get(i).numPostings;
		   			avgDistLat += numPostings * Math.abs(lat - avgLat);
		   			avgDistLon += numPostings * Math.abs(lon - avgLon);
		   		}

		   		avgDistLon /= nTotal;
		   		avgDistLat /= nTotal;

		   		avgDistLon *= 2.0;
		   		avgDistLat *= 2.0;
		   		
		   		if (avgDistLon < 0.4) avgDistLon = 0.4;
		   		if (avgDistLat < 0.4) avgDistLat = 0.4;

		   		// With more than two postings the centre is recomputed without items farther than
		   		// three spans away, if more than one posting remains.
		   		if (nTotal > 2) {
		   			double adjAvgLat = 0, adjAvgLon = 0;
		   			int adjNTotal = 0;
		   			for (i = 0; i < mapItems.size(); ++i) {
		   				double lon = mapItems.get(i).longitude;
		   				double lat = mapItems.get(i).latitude;
		   				int numPostings = mapItems.get(i).numPostings;
		   				
		   				if ((Math.abs(lon - avgLon) < 3.0 * avgDistLon) && (Math.abs(lat - avgLat) < 3.0 * avgDistLat)) {
		   					adjNTotal += numPostings;
		   					adjAvgLon += numPostings * lon;
		   					adjAvgLat += numPostings * lat;
		   				}
		   			}
		   			if (adjNTotal > 1) {
		   				avgLat = adjAvgLat / adjNTotal;
		   				avgLon = adjAvgLon / adjNTotal;
		   			}
		   		}

		   		recenterMap(avgLon, avgLat, avgDistLon, avgDistLat, true, false);	   			
	   		}
	    }
   
   /**
    * Deltas are full spans. Any argument at or below -900000 cancels the move; spans are floored
    * at 0.4 degrees unless forceSmallSpan, and capped at 179. Example: centre (lon 10, lat 20)
    * with spans 0.2 becomes bounds from (19.8, 9.8) to (20.2, 10.2). Each applied view is saved
    * for the next onMapReady.
    */
   private void recenterMap(double center_lon, double center_lat, double delta_lon, double delta_lat, boolean animate, boolean forceSmallSpan) {
	   	if ((center_lon > -900000.0) && (center_lat > -900000.0) &&
	   		(delta_lat > -900000.0) && (delta_lon > -900000.0))
	   	{
		   	if (!forceSmallSpan) {
		   		if (delta_lat < 0.4) delta_lat = 0.4;
		   		if (delta_lon < 0.4) delta_lon = 0.4;
		   	}
		   	
		   	if (delta_lat > 179.0) delta_lat = 179.0;
		   	if (delta_lon > 179.0) delta_lon = 179.0;
	    	
            LatLng southwest = new LatLng(center_lat - delta_lat/2.0, center_lon - delta_lon/2.0);
            LatLng northeast = new LatLng(center_lat + delta_lat/2.0, center_lon + delta_lon/2.0);
	        LatLngBounds bounds = new LatLngBounds(southwest, northeast);	    
        	if (animate) {
                   mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
        	} else {
                   mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));        		
        	}
        	
        	SettingsGlobals.saveLastMapLocation(this, bounds);
	    }
   }
   
   
   /**
    * "::"-separated search urls, one per city index, taken from the intent for alerts and saved
    * searches.
    */
   String urls = "";
   
	/**
	 * Blocking network call, made from ParseCurrentCityTask's background step; returns the final
	 * url and the response body.
	 */
	public String[] fetchJsonResults(String query, String baseUrl) {
		
  		String url;
	   	if (Globals.fromAlerts || Globals.fromSavedSearches) {
  			url = urls.split("::")[display_city];
  		} else  {
  			url = getUrl(query, baseUrl);  			
   		}

  		// Spaces become "+" before the url is rewritten and fetched.
  		url = url.replace(" ", "+");

  		url = getJsonHttp(url);
		// Kept so FetchBottomClusterUrlTask can resolve relative cluster urls against the same
		// host.
		jsonSearchUrl = url;
		
		String htmlData = FetchHttpData.fetch_withUserAgent(url, Globals.userAgent, "");
		
		return new String[]{url, htmlData};		
	}
	
	String jsonSearchUrl = "";
		
	/**
	 * Rewrites a search url into its JSON form: "/search/" becomes "/jsonsearch/", an index page
	 * like "/abc/index.html" becomes "/jsonsearch/abc", and the format and bodies parameters are
	 * dropped. An empty url stays empty.
	 */
	private String getJsonHttp(String searchHttp) {
		String jsonSearchHttp;

 		if (searchHttp.length() == 0) {
 			jsonSearchHttp = "";
 		} else {

 			jsonSearchHttp = searchHttp.replace("/search/", "/jsonsearch/");

 			if (jsonSearchHttp.contains("/index.")) {
	 			jsonSearchHttp = jsonSearchHttp.replaceAll("/([A-Za-z]{3})/index.(html|rss)", "/jsonsearch/$1");
 			}

	 		jsonSearchHttp = jsonSearchHttp.replace("&format=rss", "").replaceAll("&bodies=0", "");
 		}
		return jsonSearchHttp;
	}
	
 	/**
 	 * Builds the search url: the query plus the main category's filter, a sale-date flag for
 	 * "gms", and the neighbourhood filter. A three-letter last path segment of the city url is
 	 * treated as a sub-area and moved after the category, e.g. base ".../abc", category "sss" and
 	 * query "bike" give ".../search/sss/abc?query=bike" before ensureRSS.
 	 */
 	private String getUrl(String query, String baseUrl) {
	   	String queryStr = ("?query=" + query).replace(" ", "+");
 		
	   		String mainCat = Globals.options.selectedMainCategory.code;
	   		queryStr += (Globals.FILTERING.get(mainCat) != null) ? Globals.FILTERING.get(mainCat) : "";
	   		
	   		if (Globals.options.selectedCategory.code.equals("gms")) {
	   			queryStr += "&sale_date=-";
	   		}
	   		// "%2526" is a percent-encoded "%26", so double-encoded ampersands are reduced to
	   		// single encoding.
	   		queryStr = queryStr.replace("%2526", "%26");

	   		queryStr	+= neighborhood_selector();

	   		String url = baseUrl;
	   		
	   		if ((baseUrl.length() > 0) && baseUrl.endsWith("/")) {
	   			url = baseUrl.substring(0, baseUrl.length() - 1);
	   		}

	   		String subCityCode = "";
	   		// Matches only when the slash is exactly four characters from the end, i.e. the last
	   		// segment is three characters long.
	   		if ((url.length() > 4) && (url.lastIndexOf('/') == url.length() - 4)) {
	   			subCityCode = url.substring(url.length() - 3, url.length());
	   			url = url.substring(0, url.length() - 4);
	   		}

	   		if (queryStr.equals("")) {
	   			url += "/" + Globals.currentlySelectedCategory.code + "/";
	   		}
	   		else {
	   			if (subCityCode.equals("")) {
	   				url += "/search/" + Globals.currentlySelectedCategory.code + queryStr;
	   			} else {
	   				url += "/search/" + Globals.currentlySelectedCategory.code + "/" + subCityCode + queryStr;	   				
	   			}
	   		}
	   		
	   		// Double slashes are collapsed, then the scheme's "//" is restored.
	   		url = Globals.ensureRSS(url.replace("//", "/").replace("http:/", "http://").replace("https:/", "https://"));

	   		// A url containing "!!!" is replaced by a fixed page, with the query carried over as
	   		// "q=" when the first parameter is the query.
	   		if (url.contains("!!!")) {
	   			url = "http://www.craigslist.org/about/best/all/";
	   			if (queryStr.length() > 0 && queryStr.contains("query=")) {
	   				String qLine = (queryStr.split("&"))[0];
	   				if (qLine.contains("?query=")) {
	   					qLine = qLine.replace("query=", "q=");
	   					url += qLine;
	   				}
	   			}
	   		}

	   		return url;
	 	}
	   	
	/**
	 * nhoodFilter has the form "city:<index>:::<params>" and applies only to the matching city,
	 * e.g. "city:2:::&nh=5" gives "&nh=5" when display_city is 2 and "" otherwise.
	 */
	private String neighborhood_selector() {
		return Globals.nhoodFilter.startsWith("city:" + display_city + ":::") ? Globals.nhoodFilter.split(":::")[1] : "";
	}

    @Override
	public void onClick(View v) {
		// Next and Prev reset the session before changing the index; at either end the index stays
		// and the same city is reloaded.
		if (v.getId() == R.id.nextCity) {
        	resetSession(1);    	    	    	
			if (display_city + 1 < cityData.size()) {
				display_city++;
			}
			parseCurrentCity();
		} else if (v.getId() == R.id.prevCity) {
        	resetSession(1);    	    	    	
			if (display_city > 0) {
				display_city--;
			}
			parseCurrentCity();
		} else if (v.getId() == R.id.overlayButton) {
			// The overlay over the bottom panel opens the tapped single item.
			listingSelected(display_item);
		} else if (v.getId() == R.id.cityTitleButton) {
			citySelector();
		} else if (v.getId() == R.id.back) {
			exitToTheMainScreen();
		}
		
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean b;
		// Back is consumed here so exiting goes through prepareToExit rather than a plain finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			b = true;
			exitToTheMainScreen();
		} else {
			b = super.onKeyDown(keyCode, event);			
		}
		return b;
	}
		
	/**
	 * Stops result handling and cancels tasks before the city list is emptied, so no task reads a
	 * cleared list through its callbacks.
	 */
	public void prepareToExit() {
		dataLoadingShouldStop = true;
        resetSession(1);

    	cityData.clear();
	}
	
	public void exitToTheMainScreen() {
		prepareToExit();
		finish();			
	}
	
	/**
	 * Shows a dimmed overlay with an indicator that slides from 20 dp to the screen width plus 20
	 * dp every two seconds, repeating; any previous slide is cancelled first.
	 */
	public void activateLoadingProgressBar() {
    	RelativeLayout progressWindowOverlay = (RelativeLayout)findViewById(R.id.progressWindowOverlay);
		progressWindowOverlay.setVisibility(View.VISIBLE);

		RelativeLayout loadingProgressBar = (RelativeLayout)findViewById(R.id.loadingProgressBar);
		RelativeLayout progressIndicator = (RelativeLayout)findViewById(R.id.progressBarIndicator);
	
		loadingProgressBar.setVisibility(View.VISIBLE);
		loadingProgressBar.setBackgroundColor(Color.argb(85, 0, 0, 0));

		int wx = Globals.widthPx;
		if (moveAnimation != null) {
			moveAnimation.cancel();
		}
		
		moveAnimation = new TranslateAnimation((int)(20 * Globals.density + 0.5), wx + (int)(20 * Globals.density + 0.5), 0, 0);
		moveAnimation.setDuration(2000);
		moveAnimation.setFillAfter(true);
		moveAnimation.setRepeatCount(-1);
		moveAnimation.setRepeatMode(-1);
		progressIndicator.startAnimation(moveAnimation);		
	}

	/**
	 * Stops the slide, turns the bar purple and fades it out over 500 ms; both bar and overlay are
	 * hidden only when the fade ends.
	 */
	public void hideLoadingProgressBar() {
		if (moveAnimation != null) {
			moveAnimation.cancel();
		}

		RelativeLayout loadingProgressBar = (RelativeLayout)findViewById(R.id.loadingProgressBar);
		RelativeLayout progressIndicator = (RelativeLayout)findViewById(R.id.progressBarIndicator);
		progressIndicator.clearAnimation();

		loadingProgressBar.setBackgroundColor(getResources().getColor(R.color.cpro_purple));
		AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f,0.0f);
		fadeAnimation.setDuration(500);
		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
		        RelativeLayout loadingProgressBar = (RelativeLayout)findViewById(R.id.loadingProgressBar);
		        loadingProgressBar.clearAnimation();
		        loadingProgressBar.setBackgroundColor(Color.parseColor("#29000000"));
				loadingProgressBar.setVisibility(View.GONE);

		    	RelativeLayout progressWindowOverlay = (RelativeLayout)findViewById(R.id.progressWindowOverlay);
				progressWindowOverlay.setVisibility(View.GONE);
			}
		});
		loadingProgressBar.startAnimation(fadeAnimation);
	}
	
	/**
	 * Last requested panel state; repeated requests for the same state do nothing, so nListings
	 * matters only on a change.
	 */
	boolean bottomAdVisibilityShouldBeVisible = false;
	private void revealHideBottomAdHolder(final boolean reveal, final int nListings) {
		if (bottomAdVisibilityShouldBeVisible != reveal) {
			bottomAdVisibilityShouldBeVisible = reveal;
			final RelativeLayout bottomAdHolder = (RelativeLayout)findViewById(R.id.bottomAdHolder);
			if (bottomAdHolder != null) {
				int blockHeight = 0;
				// Heights: one listing gives 200 dp (58 info plus 142 photo), two or three give 62
				// dp each, four or more give 217 dp, and 0 gives 0.
				if (nListings == 1) {
					blockHeight = Globals.dpPixels(58 + 142);
				} else if (nListings < 4) {
					blockHeight = Globals.dpPixels(nListings * 62);
				} else if (nListings >= 4) {
					blockHeight = Globals.dpPixels(200 + 17);
				}
				final int finalBlockHeight = blockHeight;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bottomAdHolder.clearAnimation();
						((RelativeLayout)findViewById(R.id.adInfoBlock)).getLayoutParams().height = (nListings == 1) ? Globals.dpPixels(58) : 0;
						bottomAdHolder.setVisibility(View.VISIBLE);
						if (reveal) {
							bottomAdHolder.getLayoutParams().height = finalBlockHeight;
						}
						TranslateAnimation moveAnimation;
						if (reveal) {
							moveAnimation = new TranslateAnimation(0.0f, 0.0f, finalBlockHeight, 0.0f);
						} else {
							// Hiding slides the panel down by its current height.
							moveAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, bottomAdHolder.getLayoutParams().height);
						}
						moveAnimation.setDuration(500);
						moveAnimation.setFillAfter(true);
				        Handler handler = new Handler();
				        // After the 500 ms slide the animation is cleared and the final visibility
				        // set, since fill-after only keeps the drawn position.
				        handler.postDelayed(new Runnable() {
				                @Override
				                public void run() {
				                	bottomAdHolder.clearAnimation();
				                	bottomAdHolder.setVisibility(reveal ? View.VISIBLE : View.GONE);
				                }
				        }, moveAnimation.getDuration());
				        bottomAdHolder.startAnimation(moveAnimation);
				        if (reveal) {
				        	// The panel's progress bar runs until the photo or listing grid
				        	// arrives.
				        	startBottomAdLoadingProgressIndicator();
				        }
					}
				}); 		
			}
		}
	}
	
    TranslateAnimation bottomAdDownloadingProgressAnimation = null;
	/**
	 * Restarts the panel's sliding indicator from scratch, the same way as the main loading bar.
	 */
	private void startBottomAdLoadingProgressIndicator() {
		RelativeLayout bottomAdProgressHolder = (RelativeLayout)findViewById(R.id.bottomAdProgressHolder);
		RelativeLayout bottomAdProgressIndicator = (RelativeLayout)findViewById(R.id.bottomAdProgressIndicator);
		if ((bottomAdProgressHolder != null) && (bottomAdProgressIndicator != null)) {
			if (bottomAdDownloadingProgressAnimation != null) {
				bottomAdDownloadingProgressAnimation.cancel();
				bottomAdDownloadingProgressAnimation = null;
			}			

			bottomAdProgressHolder.setVisibility(View.VISIBLE);
			
			bottomAdDownloadingProgressAnimation = new TranslateAnimation((int)(20 * Globals.density + 0.5), Globals.widthPx + (int)(20 * Globals.density + 0.5), 0, 0);
			bottomAdDownloadingProgressAnimation.setDuration(2000);
			bottomAdDownloadingProgressAnimation.setFillAfter(true);
			bottomAdDownloadingProgressAnimation.setRepeatCount(-1);
			bottomAdDownloadingProgressAnimation.setRepeatMode(-1);
			bottomAdProgressIndicator.startAnimation(bottomAdDownloadingProgressAnimation);
		}
	}
	
	public void stopBottomAdLoadingProgressIndicator() {
		RelativeLayout bottomAdProgressHolder = (RelativeLayout)findViewById(R.id.bottomAdProgressHolder);
		RelativeLayout bottomAdProgressIndicator = (RelativeLayout)findViewById(R.id.bottomAdProgressIndicator);
		if ((bottomAdProgressHolder != null) && (bottomAdProgressIndicator != null)) {
			if (bottomAdDownloadingProgressAnimation != null) {
				bottomAdDownloadingProgressAnimation.cancel();
				bottomAdDownloadingProgressAnimation = null;
			}			
			bottomAdProgressIndicator.clearAnimation();
			bottomAdProgressHolder.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Ignores stale or out-of-range items. A single posting shows its title and time and downloads
	 * its main photo; a multi-posting item shows the grid and fetches its listing list from the
	 * item url. The photo stays hidden until a download fills it.
	 */
	private void buildBottomAdView(int iItem, int iCity) {
		if ((iItem >= 0) && (iCity == display_city) && (iItem < mapItems.size())) {
			MapItem mapItem = mapItems.get(iItem);
			// A protocol-relative url gets "http:" so it can be fetched and opened.
			if (mapItem.url.startsWith("//")) {
				mapItem.url = "http:" + mapItem.url;
			}
			findViewById(R.id.photoHolder).setVisibility(View.INVISIBLE);
			((ImageView)findViewById(R.id.adPhoto)).setImageDrawable(null);
			if (mapItem.numPostings == 1) {
				adsList.setVisibility(View.GONE);
				displayIndividualListingInfo(mapItem);
				String photoUrl = getMainPhotoUrl(mapItem.imageUrls);
				if (photoUrl.length() > 0) {
					bgTasks.add(new DownloadMainPhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + iItem, "" + iCity, photoUrl));
				} else {
					stopBottomAdLoadingProgressIndicator();
				}
			} else {
				adsList.setVisibility(View.VISIBLE);
		    	bgTasks.add(new FetchBottomClusterUrlTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + iItem, "" + iCity, mapItem.url));
			}
		}		
	}
		
	private void displayIndividualListingInfo(MapItem mapItem) {
		TextView adTitle = (TextView)findViewById(R.id.adTitle);
		TextView adInfo = (TextView)findViewById(R.id.adInfo);
		
		String title = (mapItem.price.length() > 0) ? (mapItem.price + " • " + mapItem.title) : mapItem.title;
		adTitle.setText(title);

		// postedDate holds epoch seconds; an unparsable value becomes 0, the epoch start.
		Date now = new Date();
		int postedDateSec = 0;
		try {
			postedDateSec = Integer.parseInt(mapItem.postedDate);
		} catch (Exception e) {
		}
    	
		Date postingDate = new Date(1000L * postedDateSec);

		String postedSinceStr = Globals.postedDateToReadableString(postingDate, now) + " ago";
		adInfo.setText(postedSinceStr);
	}
	
	/**
	 * Parses a cluster's listing list with the same patterns as parseJsonMapResults but keeps only
	 * listing records with a url. Results go into a local list first and are copied into
	 * clusterListings under its lock, because the grid reads that list on the UI thread.
	 */
	private void parseClusterResponse(String htmlData) {
		ArrayList<MapItem> cListings = new ArrayList<MapItem>();
		String JS3_str, JS4_str, JS6_str, JS7_str, JS9_str, JS10_str;
		JS3_str = Globals.PTRN.containsKey("JS3") ? Globals.PTRN.get("JS3") : "\\{([^\\}]+?)\\}";
		JS4_str = Globals.PTRN.containsKey("JS4") ? Globals.PTRN.get("JS4") : "([^:]+?):((\"[^\"]+?\")|([^,]+?))(,|$)";
		JS6_str = Globals.PTRN.containsKey("JS6") ? Globals.PTRN.get("JS6") : "PostingTitle";
		JS7_str = Globals.PTRN.containsKey("JS7") ? Globals.PTRN.get("JS7") : "NonGeocoded";
		JS9_str = Globals.PTRN.containsKey("JS9") ? Globals.PTRN.get("JS9") : "Longitude,Latitude,PostingURL,Ask,ImageThumb,PostingID,CategoryID,PostingTitle,PostedDate";
		JS10_str = Globals.PTRN.containsKey("JS10") ? Globals.PTRN.get("JS10") : "clng,clat,zoom,geocoded,baseurl,NonGeocoded,clustered";
		Pattern JS3_ptrn = Pattern.compile(JS3_str);
		Pattern JS4_ptrn = Pattern.compile(JS4_str);

		float map_center_lon = 0.0f;
		float map_center_lat = 0.0f;
		int zoom = 0;

		String[] item_field = JS9_str.split(",");
		String[] general_field = JS10_str.split(",");
		
		Matcher matcher_record = JS3_ptrn.matcher(htmlData);
		while (matcher_record.find()) {
			String recordStr = matcher_record.group(1).replaceAll("\\\\/","/");
			int recordType = -1; //1 for item, 2 for general stuff.
			if (recordStr.contains(JS6_str)) {
				recordType = 1;
			} else if (recordStr.contains(JS7_str)) {
				recordType = 2;
			}
			
			if (recordType != -1) {
				MapItem map_item = new MapItem();
				if (recordType == 1) {
					map_item.numPostings = 1;
				}

				Matcher JS4_matcher = JS4_ptrn.matcher(recordStr);
				while (JS4_matcher.find()) {
					String nameStr = JS4_matcher.group(1).replaceAll("^\"|\"$","");
					String valueStr = JS4_matcher.group(2).replaceAll("^\"|\"$","");
					
					if (recordType == 1) {
						if (nameStr.equals(item_field[0])) {
							map_item.longitude = str2double(valueStr);
						} else if (nameStr.equals(item_field[1])) {
							map_item.latitude = str2double(valueStr);
						} else if (nameStr.equals(item_field[2])) {
							map_item.url = valueStr;
						} else if (nameStr.equals(item_field[3])) {
							if (valueStr.equals("0")) {
								valueStr = "";
							}
							String s = inPersonals ? "" : "$";
							if (valueStr.length() == 0) {
								s = "";
							}
							map_item.price = s + valueStr;
						} else if (nameStr.equals(item_field[4])) {
							map_item.imageUrls = valueStr;
						} else if (nameStr.equals(item_field[5])) {
							map_item.postingId = valueStr;
						} else if (nameStr.equals(item_field[6])) {
							map_item.categoryId = valueStr;
						} else if (nameStr.equals(item_field[7])) {
							map_item.title = valueStr;
						} else if (nameStr.equals(item_field[8])) {
							map_item.postedDate = valueStr;
						}
					} else if (recordType == 2) {
						if (nameStr.equals(general_field[0])) {
							map_center_lon = str2float(valueStr);
						} else if (nameStr.equals(general_field[1])) {
							map_center_lat = str2float(valueStr);
						} else if (nameStr.equals(general_field[2])) {
							zoom = str2int(valueStr);
						}
					}					
				}

				if (recordType == 1) {
					if (map_item.url.length() > 0) {
						cListings.add(map_item);
					}
				}				
			}
		}
		// Appends; FetchBottomClusterUrlTask's onPreExecute emptied the list before the fetch.
		synchronized (clusterListings) {
	        for (MapItem item : cListings) {
	        	MapItem new_item = new MapItem();
	        	new_item.numPostings = item.numPostings;
	        	new_item.longitude = item.longitude;
	        	new_item.latitude = item.latitude;
	        	new_item.url = item.url;
	        	new_item.price = item.price;
	        	new_item.imageUrls = item.imageUrls;
	        	new_item.postingId = item.postingId;
	        	new_item.categoryId = item.categoryId;
	        	new_item.title = item.title;
	        	new_item.postedDate = item.postedDate;
	        	clusterListings.add(new_item);
	        }
		}
        cListings.clear();
	}

	/**
	 * Fetches the listing list behind a multi-posting item. Parameters are the item index, city
	 * index and item url as strings; a malformed set leaves the url empty and nothing is fetched.
	 */
	private  class FetchBottomClusterUrlTask extends AsyncTask<String, Void, Void> {
		String currentUrl = "";
		int i_city = -1;
		int i_item = -1;

		@Override
		public void onPreExecute() {
			// Cleared on the UI thread before the fetch so the grid does not show the previous
			// cluster's rows.
			synchronized(clusterListings) {
				clusterListings.clear();
			}
		}

		@Override		
	    public Void doInBackground(String... params) {
			if (params.length == 3) {
				try {
					i_item = Integer.parseInt(params[0]);
					i_city = Integer.parseInt(params[1]);
					currentUrl = params[2];
				} catch (Exception e) {
				}
			}
		
			if (currentUrl.length() != 0) {
				if (currentUrl.startsWith("/") && (jsonSearchUrl.contains("//"))) {
					String prefix = jsonSearchUrl.split("//")[0];
					String baseUrl = (jsonSearchUrl.substring(prefix.length() + 2).split("/")[0]);
					currentUrl = "http://" + baseUrl + currentUrl;
				}
				String htmlData = FetchHttpData.fetch_withUserAgent(currentUrl, Globals.userAgent, "");
				// Parses only if the tapped item and city are still shown, so a late response
				// cannot fill another cluster's grid.
				if ((i_item >= 0) && (i_item == display_item) && (i_city == display_city) && (i_item < mapItems.size())) {
					parseClusterResponse(htmlData);
				}
			}
			
			return null;
		}

		@Override
	    public void onPostExecute(Void v) {
			bgTasks.remove(this);
			
			if ((i_city == display_city) && (i_item == display_item) && !dataLoadingShouldStop && (sessionId == Globals.mapSessionId)) {
				stopBottomAdLoadingProgressIndicator();
				adsAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Builds the main photo url from the image field: a comma list takes its first entry,
	 * otherwise the last "_" part is stripped, and "_600x450.jpg" is appended. Example:
	 * "abc_def_50x50" gives "abc_def_600x450.jpg"; an empty field gives "", meaning no photo.
	 */
	private String getMainPhotoUrl(String imageUrls) {
		String photoUrl;
		if (imageUrls.length() == 0) {
			photoUrl = "";
		} else {
			String[] c = imageUrls.split("_");
			String suffix;
			if (c.length > 0) {
				suffix = "_" + c[c.length - 1];
			} else {
				suffix = "";
			}
			if (imageUrls.contains(",")) {
				photoUrl = imageUrls.split(",")[0];
			} else {
				photoUrl = imageUrls.replace(suffix, "");
			}
			photoUrl = photoUrl + "_600x450.jpg";
		}
		return photoUrl;
	}
	
	/**
	 * Downloads and decodes the panel photo in the background, then crops it to the photo view's
	 * aspect on the UI thread.
	 */
	private class DownloadMainPhotoTask extends AsyncTask<String, Void, Bitmap> {
		String photoUrl = "";
		int i_city = -1;
		int i_item = -1;
		
		@Override
		public void onPreExecute() {			
		}
				
	    @Override
	    public Bitmap doInBackground(String... params) {
			if (params.length == 3) {
				try {
					i_item = Integer.parseInt(params[0]);
					i_city = Integer.parseInt(params[1]);
					photoUrl = params[2];
				} catch (Exception e) {
				}
			}
			if (photoUrl.length() == 0) {
				return null;
			}
	    	InputStream in = null;
	    	OutputStream out = null;
	    	Bitmap bitmap = null;
    	    try {
    	        in = new BufferedInputStream(new URL(photoUrl).openStream(), 4096);
    	        final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
    	        out = new BufferedOutputStream(dataStream, 4096);
    	        Globals.copy(in, out);
    	        out.flush();
    	        byte[] data = dataStream.toByteArray();
                // The sample size doubles while both halved sides stay at least twice the larger
                // screen side. Example: a 1080x1920 screen gives 3840; an 8000x8000 image stops at
                // scale 2 and decodes to 4000x4000.
                final int MAX_L =  Math.max(Globals.widthPx, Globals.heightPx) * 2;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the image size without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                int scale = 1;
				while (((options.outWidth / scale) / 2 >= MAX_L) && ((options.outHeight / scale) / 2 >= MAX_L))	{
                    scale *= 2;
				}

				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inSampleSize = scale;
				options2.inPurgeable = true;
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options2);
    	    } catch (Exception e) {
				// Any download or decode failure leaves bitmap null, and onPostExecute then does
				// nothing.
				System.gc();
    	    } finally {
    	    	Globals.closeStream(in);
    	    	Globals.closeStream(out);
    	    }
    	    return bitmap;
	    }

	    @Override
	    public void onPostExecute(final Bitmap photoBitmap) {
	    	bgTasks.remove(this);
	    	
	    	// Uses the photo only if the same item, city and session are still shown and the
	    	// activity is not exiting.
	    	if ((i_city == display_city) && (i_item == display_item) && !dataLoadingShouldStop && (sessionId == Globals.mapSessionId) && (photoBitmap != null)) {
		        int width = photoBitmap.getWidth();
		        int height = photoBitmap.getHeight();
	
		        boolean imageInserted = false;
		        if ((width > 0) && (height > 0))
		        {
		        	float aspect_ratio = ((float)width)/((float)height);
		        	int cutoutX = 0, cutoutY = 0;
		        	int cutoutWidth = width, cutoutHeight = height;
		        	
		        	ImageView adPhoto = (ImageView)findViewById(R.id.adPhoto);
		        	
		        	int previewWx = adPhoto.getWidth();
		        	int previewHx = adPhoto.getHeight();
	
		        	float preview_aspect_ratio = ((float)previewWx)/((float)previewHx);
		        	
		        	// Centre-crops to the view's aspect, e.g. 600x450 into a square view gives
		        	// width 450 at x = 75, then scaled by view size over crop size.
		        	if (aspect_ratio > preview_aspect_ratio) {
		        		cutoutWidth = (int)(height * preview_aspect_ratio +0.5f);
		        		if (cutoutWidth > width) cutoutWidth = width;
		        		if (cutoutWidth < 1) cutoutWidth = 1;
		        		cutoutX = (width - cutoutWidth)/2;
		        		if (cutoutX + cutoutWidth > width) --cutoutX;
		        		if (cutoutX < 0) cutoutX = 0;
		        	} else {
		        		cutoutHeight = (int)(width/preview_aspect_ratio +0.5f);
		        		if (cutoutHeight > height) cutoutHeight = height;
		        		if (cutoutHeight < 1) cutoutHeight = 1;
		        		cutoutY = (height - cutoutHeight)/2;
		        		if (cutoutY + cutoutHeight > height) --cutoutY;
		        		if (cutoutY < 0) cutoutY = 0;
		        	}
		        	
		    	    Matrix matrix = new Matrix();
		    	    matrix.postScale(((float)previewWx) / ((float)cutoutWidth), ((float)previewHx) / ((float)cutoutHeight));
		    	    boolean shouldRecycle = true;
					try {
			        	adPhoto.setImageBitmap(Bitmap.createBitmap(photoBitmap, cutoutX, cutoutY, cutoutWidth, cutoutHeight, matrix, true));
						imageInserted = true;
					} catch (Exception e) {
					}
					
					if (shouldRecycle) {
						photoBitmap.recycle();
					}
		        }

				// The photo area becomes visible only when the cropped bitmap was set.
				findViewById(R.id.photoHolder).setVisibility(imageInserted ? View.VISIBLE : View.INVISIBLE);
	    		stopBottomAdLoadingProgressIndicator();
	    	}
	    }
	}
	
	
	
	/**
	 * Opens the single item behind the tapped marker; -1 or an out-of-range index does nothing.
	 */
	private void listingSelected(int iItem) {
		if ((iItem >= 0) && (iItem < mapItems.size())) {
			MapItem mapItem = mapItems.get(iItem);
			openListing(mapItem);
		}
	}
	
	private void selectedTableRow(int iRow) {
		if ((iRow >= 0) && (iRow < clusterListings.size())) {
			MapItem mapItem = clusterListings.get(iRow);
			openListing(mapItem);
		}		
	}
	
	/**
	 * Passes the listing to AdDisplay through Globals as a one-element list with index 0, using
	 * placeholder body text that the detail screen shows until it loads.
	 */
	private void openListing(MapItem mapItem) {
		if (mapItem != null) {
			if (mapItem.url.startsWith("//")) {
				mapItem.url = "http:" + mapItem.url;
			}
			Intent adPageIntent = new Intent(this, AdDisplay.class);
			selectedAd = new Ad(mapItem.title, mapItem.url, "", "", mapItem.price, 0, cat_code);
	    	selectedAd.adText = "loading...";
	    	selectedAd.ad_city = display_city;
	    	selectedAd.ad_position = -1;
	    	selectedAd.session_id = Globals.mapSessionId;
	    	selectedAd.from_favorites = false;
	    	selectedAdInArray.clear();
	    	selectedAdInArray.add(selectedAd);

	    	Globals.resultsAdId = 0;
			Globals.resultsListings = selectedAdInArray;

			adPageIntent.putExtra("inFavorites", false);
	    	startActivityForResult(adPageIntent, 9011);
		}		
	}

    ArrayList<Ad> selectedAdInArray = new ArrayList<Ad>();
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }
     
    /**
     * Grid rows come from clusterListings; a stale session reports no rows, so the grid empties
     * right after a reset.
     */
    public class AdsListAdapter extends BaseAdapter {
    	public AdsListAdapter() {
    		super();
    		
    	}
    	
    	@Override
    	public int getCount() {
			if (sessionId != Globals.mapSessionId) {
				return 0;
			} else {
				return clusterListings.size();
			}
    	}

    	@Override
    	public Object getItem(int position) {
    		return null;
    	}

    	@Override
    	public long getItemId(int position) {
    		return 0;
    	}

    	/**
    	 * Expects the view's tag to hold a ViewHolder, as set in getView.
    	 */
    	public ImageView getImageView(View view){
    	    if(view != null){
    	        ViewHolder holder = (ViewHolder) view.getTag();
        	    if(holder.image != null){
        	    	return holder.image;
        	    }
    	    }
    	   return null;
    	}

    	/**
    	 * Refills an already bound row in place, for example after its thumbnail arrives.
    	 */
    	public void resetCell(int position, View view) {
    	    if (view != null) {
    	        ViewHolder holder = (ViewHolder) view.getTag();
        	    if (holder != null) {
        	    	populateCell(position, view, holder);
        	    }
    	    }
    	}
    	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row gets the placeholder first so the previous row's thumbnail is not
			// shown for the new one.
			if (convertView != null) {
    	        ViewHolder holder = (ViewHolder) convertView.getTag();
    	        holder.image.setImageDrawable(emptyPhoto);    	        
			}

			if (sessionId != Globals.mapSessionId) {
				return convertView;
			}
			
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.map_browser_row, parent, false);

				holder = new ViewHolder();
				holder.row = (RelativeLayout) convertView.findViewById(R.id.row);
				holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.imageLayout);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.details = (TextView) convertView.findViewById(R.id.description);

				holder.listingLoadingProgressBar = (RelativeLayout)convertView.findViewById(R.id.listingLoadingProgressBar);
				holder.listingLoadingProgressBarIndicator = (RelativeLayout)convertView.findViewById(R.id.listingLoadingProgressBarIndicator);
				if (holder.listingLoadingProgressBar != null) {
					holder.listingLoadingProgressBar.setVisibility(View.INVISIBLE);
				}
				holder.image.setImageDrawable(emptyPhoto);    	        
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.image.setImageDrawable(emptyPhoto);    	        				
			}

			// New and recycled rows are filled the same way from the current cluster data.
			populateCell(position, convertView, holder);
			return convertView;
		}


		/**
		 * Fills text and time, then the thumbnail state: a status is used only if it belongs to
		 * the current city and item, status 1 shows the bitmap, 2 the placeholder, and anything
		 * not above 0 keeps the row's progress bar running.
		 */
		private void populateCell(int position, View convertView, ViewHolder holder) {
			if (position < clusterListings.size()) {
				MapItem mapItem = clusterListings.get(position);
				
				String detailsStr = (mapItem.price.length() > 0) ? (mapItem.price + " • " + mapItem.title) : mapItem.title;
				holder.details.setText(detailsStr);
				holder.stopListingLoadingProgressIndicator();
							
				Date now = new Date();
				int postedDateSec = 0;
				try {
					postedDateSec = Integer.parseInt(mapItem.postedDate);
				} catch (Exception e) {
				}
		    	
				Date postingDate = new Date(1000L * postedDateSec);

				String postedSinceStr = Globals.postedDateToReadableString(postingDate, now) + " ago";
				holder.time.setText(postedSinceStr);

				int status = -1;
				BitmapExtra bitmapExtra = null;
				if (imageStorage.containsKey(position)) {
					bitmapExtra = imageStorage.get(position);
				}

				if ((bitmapExtra != null) && (bitmapExtra.iCity == display_city) && (bitmapExtra.iItem == display_item)) {
					status = bitmapExtra.status;
					if ((status == 1) && (bitmapExtra.bitmap != null)) {
						holder.image.setImageBitmap(bitmapExtra.bitmap);
					} else if (status == 2) {
	    				holder.image.setImageDrawable(emptyPhoto);
					}
				}
 
				if (status > 0) {
					holder.stopListingLoadingProgressIndicator();
	            } else {
	            	holder.startListingLoadingProgressIndicator();
	            }
			}
		}
		
	    /**
	     * Caches a row's views and its own indicator animation so each row can start or stop it
	     * independently.
	     */
	    public class ViewHolder {
	    	RelativeLayout row;
	    	RelativeLayout imageLayout;
	    	ImageView image;
	    	TextView time;
	    	TextView details;
	        RelativeLayout listingLoadingProgressBar;
	        RelativeLayout listingLoadingProgressBarIndicator;
	        TranslateAnimation listingDownloadingProgressAnimation = null;

			private void startListingLoadingProgressIndicator() {
				if ((listingLoadingProgressBar != null) && (listingLoadingProgressBarIndicator != null)) {
					if (listingDownloadingProgressAnimation != null) {
						listingDownloadingProgressAnimation.cancel();
						listingDownloadingProgressAnimation = null;
					}			
					
					listingLoadingProgressBar.setVisibility(View.VISIBLE);
					listingLoadingProgressBar.setBackgroundColor(Color.argb(85, 0, 0, 0));
					
					// The row indicator slides 80 dp over one second, repeating.
					listingDownloadingProgressAnimation = new TranslateAnimation(0, Globals.dpPixels(80), 0, 0);
					listingDownloadingProgressAnimation.setDuration(1000);
					listingDownloadingProgressAnimation.setFillAfter(true);
					listingDownloadingProgressAnimation.setRepeatCount(-1);
					listingDownloadingProgressAnimation.setRepeatMode(-1);
					listingLoadingProgressBarIndicator.startAnimation(listingDownloadingProgressAnimation);
				}
			}
	    	
			public void stopListingLoadingProgressIndicator() {
				if ((listingLoadingProgressBar != null) && (listingLoadingProgressBarIndicator != null)) {
					if (listingDownloadingProgressAnimation != null) {
						listingDownloadingProgressAnimation.cancel();
						listingDownloadingProgressAnimation = null;
					}			

					listingLoadingProgressBarIndicator.clearAnimation();
					listingLoadingProgressBar.setVisibility(View.GONE);
				}
			}
	    }
    }
	
	/**
	 * With two or more cities, shows a chooser whose names are joined by "::"; the pick returns
	 * through onDialogDone as alert 9, and fewer cities do nothing.
	 */
	private void citySelector() {
		int n_cities = cityData.size();
		if (n_cities >= 2) {
			String cityNames = "";
			for (int i = 0; i < n_cities; ++i) {
				if (i > 0) {
					cityNames += "::";
				}
				cityNames += cityData.get(i).cityName;
			}
			displayAlert(9, "Search area", cityNames, false, true);
		}
	}
	/**
	 * Switches to the city with the matching name, the last match winning for duplicate names; an
	 * unknown name changes nothing.
	 */
	private void citySelected(String selectedCityName) {
		int i_city = -1;
		int n_cities = cityData.size();
		for (int i = 0; i < n_cities; ++i) {
			if (cityData.get(i).cityName.equals(selectedCityName)) {
				i_city = i;
			}
		}
		if (i_city >= 0) {
			resetSession(1);
			display_city = i_city;
			parseCurrentCity();
		}
	}

	/**
	 * The fragment tag "alert:<id>" is parsed back in onDialogDone to route the result.
	 */
	private	void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
	    AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
	    adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);		
	}
	
	/**
	 * Cancelled dialogs and tags without a numeric id after "alert:" are ignored; only alert 9
	 * (city choice) is handled.
	 */
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		if (!cancelled && tag.startsWith("alert:")) {
			int alert_id = -1;
			try {
				alert_id = Integer.parseInt(tag.split(":")[1]);
			} catch (Exception e) {
			}
			if (alert_id >= 0) {
				switch (alert_id) {
				case 9:
					citySelected(message.toString());
					break;
				}
			}
		}
	}
		
	/**
	 * Thumbnail slot: status -1 is unset, 0 requested, 1 bitmap ready and 2 no photo or download
	 * failed; session, city and item mark which cluster grid it belongs to.
	 */
	private class BitmapExtra {
		public Bitmap bitmap;
		public int status;
		public int sessionId;
		public int iCity;
		public int iItem;
		BitmapExtra() {
			bitmap = null;
			status = -1;
			sessionId = -1;
			iCity = iItem = -1;
		}
	}
	
	/**
	 * Describes a marker: its index in clusterItems, the city it was drawn for, and the
	 * "lon::lat::count" key used to match it to fresh clusters.
	 */
	private class MarkerDescriptor {
		public int iCluster;
		public int i_city;
		public String marker_key;
	}
	
	/**
	 * For the visible rows of the current cluster grid, reserves a status-0 slot for each row
	 * without a current thumbnail and starts a download for it; rows without a photo url become
	 * status 2. Returns whether the grid needs refreshing for those.
	 */
	private class RequestPhotosTask extends AsyncTask<Integer, Void, Boolean> {
		int firstRow = -1;
		int lastRow = -1;
		int sessionId = -1;
		int iItem = -1;
		int iCity = -1;		

		@Override		
		public void onPreExecute() {
		}
		
		@Override		
	    public Boolean doInBackground(Integer... params) {
			boolean shouldRefreshTable = false;
			if (params.length == 5) {
				try {
					firstRow = params[0];
					lastRow = params[1];
					iCity = params[2];
					iItem = params[3];
					sessionId = params[4];
				} catch (Exception e) {
				}
			}
			// Rejects stale or malformed requests, including a row range reaching past the current
			// list.
			if ((sessionId != Globals.mapSessionId) || (iCity != display_city) || (iItem != display_item) ||
				(firstRow < 0) || (lastRow < 0) || (firstRow > lastRow) || (clusterListings.size() == 0) || (lastRow >= clusterListings.size())) {
				return false;
			}

			for (int i_row = firstRow; i_row <= lastRow; ++i_row) {				
				boolean shouldFetchImage = false;
				synchronized(imageStorage) {
					if (!imageStorage.containsKey(i_row)) {
						shouldFetchImage = true;
					} else {
						BitmapExtra bitmapExtra = imageStorage.get(i_row);
						if ((bitmapExtra.sessionId != Globals.mapSessionId) || (bitmapExtra.iCity != display_city) || (bitmapExtra.iItem != display_item)) {
							shouldFetchImage = true;
						}
					}
				}
				if (shouldFetchImage) {
					BitmapExtra bitmapExtra = new BitmapExtra();
					bitmapExtra.iItem = iItem;
					bitmapExtra.iCity = iCity;
					bitmapExtra.sessionId = sessionId;
					bitmapExtra.status = 0;
					bitmapExtra.bitmap = null;
					// The slot is stored before the download starts so later scroll events do not
					// request the same row again.
					synchronized(imageStorage) {
						imageStorage.put(i_row, bitmapExtra);
					}
					
					MapItem mapItem = (i_row < clusterListings.size()) ? clusterListings.get(i_row) : null;
					if (mapItem != null) {
						final String photoUrl = getMainPhotoUrl(mapItem.imageUrls);
						if (photoUrl.length() > 0) {
							final int iRowFinal = i_row;
							// Downloads are started from the UI thread because an AsyncTask has to
							// be started there.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									bgTasks.add(new DownloadTablePhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + iRowFinal, "" + iItem, "" + iCity, "" + sessionId, photoUrl));																				
								}
							});
						} else {
							synchronized(imageStorage) {
		    					bitmapExtra.status = 2;
		    					shouldRefreshTable = true;
							}
						}
					}
				}
			}
			
			return shouldRefreshTable;
		}

		@Override
	    public void onPostExecute(Boolean shouldRefreshTable) {
			bgTasks.remove(this);
			if (shouldRefreshTable) {
		   		adsAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Downloads one row's thumbnail and crops it to 80x60 dp; a failed download marks the row
	 * status 2 so its progress bar stops.
	 */
	private class DownloadTablePhotoTask extends AsyncTask<String, Void, Bitmap> {

		String photoUrl = "";
		int i_row = -1;
		int sessionId = -1;
		int iItem = -1;
		int iCity = -1;
		
		@Override
		public void onPreExecute() {
		}
		
		@Override		
	    public Bitmap doInBackground(String... params) {
			if (params.length == 5) {
				try {
					i_row = Integer.parseInt(params[0]);
					iItem = Integer.parseInt(params[1]);
					iCity = Integer.parseInt(params[2]);
					sessionId = Integer.parseInt(params[3]);
					photoUrl = params[4];
				} catch (Exception e) {
				}
			}
		
			if (photoUrl.length() == 0) {
				return null;
			}

			InputStream in = null;
			OutputStream out = null;
			Bitmap bitmap = null;
			try {
				in = new BufferedInputStream(new URL(photoUrl).openStream(), 4096);
				final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				out = new BufferedOutputStream(dataStream, 4096);
	    	    Globals.copy(in, out);
	    	    out.flush();
	    	    byte[] data = dataStream.toByteArray();
                final int MAX_L =  Math.max(Globals.widthPx, Globals.heightPx) * 2;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                int scale = 1;
				while (((options.outWidth / scale) / 2 >= MAX_L) && ((options.outHeight / scale) / 2 >= MAX_L))	{
                    scale *= 2;
				}

				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inSampleSize = scale;
				options2.inPurgeable = true;
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options2);
			} catch (Exception e) {
				System.gc();
			} finally { 
				Globals.closeStream(in);
				Globals.closeStream(out);	
			}
			return bitmap;
		}

	    @Override
	    public void onPostExecute(Bitmap photoBitmap) {
			bgTasks.remove(this);
			
	        // Keeps the result only if the session, city and item still match and the row still
	        // has a slot.
	        if ((sessionId == Globals.mapSessionId) && (iCity == display_city) && (iItem == display_item) && (i_row >= 0) && imageStorage.containsKey(i_row) && (photoBitmap != null))
	        {
		        int width = photoBitmap.getWidth();
		        int height = photoBitmap.getHeight();

		        if ((width > 0) && (height > 0))
		        {
		        	float aspect_ratio = ((float)width)/((float)height);
		        	int cutoutX = 0, cutoutY = 0;
		        	int cutoutWidth = width, cutoutHeight = height;
		        	
		    	    int previewWx = Globals.dpPixels(80);
		    	    int previewHx = Globals.dpPixels(60);

		        	float preview_aspect_ratio = ((float)previewWx)/((float)previewHx);
		        	
		        	if (aspect_ratio > preview_aspect_ratio) {
		        		cutoutWidth = (int)(height * preview_aspect_ratio +0.5f);
		        		if (cutoutWidth > width) cutoutWidth = width;
		        		if (cutoutWidth < 1) cutoutWidth = 1;
		        		cutoutX = (width - cutoutWidth)/2;
		        		if (cutoutX + cutoutWidth > width) --cutoutX;
		        		if (cutoutX < 0) cutoutX = 0;
		        	} else {
		        		cutoutHeight = (int)(width/preview_aspect_ratio +0.5f);
		        		if (cutoutHeight > height) cutoutHeight = height;
		        		if (cutoutHeight < 1) cutoutHeight = 1;
		        		cutoutY = (height - cutoutHeight)/2;
		        		if (cutoutY + cutoutHeight > height) --cutoutY;
		        		if (cutoutY < 0) cutoutY = 0;
		        	}
		        	
		    	    Matrix matrix = new Matrix();
		    	    matrix.postScale(((float)previewWx)/((float)cutoutWidth), ((float)previewHx)/((float)cutoutHeight));

		    	    // Checked again just before storing the cropped bitmap and refreshing the
		    	    // grid.
		    	    if ((sessionId == Globals.mapSessionId) && (iCity == display_city) && (iItem == display_item) && (i_row >= 0) && imageStorage.containsKey(i_row)) {
			    	    imageStorage.get(i_row).bitmap = Bitmap.createBitmap(photoBitmap, cutoutX, cutoutY, cutoutWidth, cutoutHeight, matrix, true);
			    	    imageStorage.get(i_row).status = 1;
				   		adsAdapter.notifyDataSetChanged();
						photoBitmap.recycle();
		    	    }
		        }
	        } else if ((photoBitmap == null) && (sessionId == Globals.mapSessionId) && (iCity == display_city) && (iItem == display_item) && (i_row >= 0) && imageStorage.containsKey(i_row)) {
	        	imageStorage.get(i_row).status = 2;
	        	adsAdapter.notifyDataSetChanged();
	        }
	    }
	}
	
}
