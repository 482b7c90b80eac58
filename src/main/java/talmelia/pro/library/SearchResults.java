package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import talmelia.pro.library.ads.Ad;
import talmelia.pro.library.ads.CityAds;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;
import java.util.ArrayList;
import java.util.HashMap;

public class SearchResults extends Activity implements View.OnClickListener, OnDialogDoneListener {

	int                        	htmlDownloadCount = 0;                     // holds the count of how many listings' pages are being downloaded
	int                        	imageDownloadCount = 0;                    // holds the count of how many Bitmap images are currently being downloaded
    public int                 	sessionId;                               // holds a temporary ID that identifies the current session
    private boolean            	stayInTheCurrentCity = false;

    private boolean             ALLOWED_TO_SHOW_ADS = false;            // used to hold the value indicating whether showing local results ads is allowed
    private int                 blockingImages = -1;
    private String             	currentQueryString = "";              // holds the current search string as the user types it
	
    private int                 iCity = 0;                              // current city we're in
    public ArrayList<CityAds>   cityData = new ArrayList<CityAds>();   	// array of CityAds objects, one for each city to parse
    public ArrayList<Ad>  		listings = new ArrayList<Ad>();   	// holds the array of Ad items for every listing
    private ArrayList<AsyncTask<?,?,?>> bgTasks = new ArrayList<AsyncTask<?,?,?>>();  // temporarily holds the running background tasks

	RelativeLayout	header;									// City / nextPagination button container
	Button 			prev;									// previous city button
	Button 			next;									// next city button
	TextView 		resultsCount;							// shows how many listings are displayed
	TextView 		cityTitle;								// city name
	TextView 		cityUrl;								// URL of the current city
    Button               	nhoodBtn;                           // a "Neighborhood Options" button for cities which have neighborhoods

	GridView adsList;												// the list view object holding all the listings
	AdsListAdapter adsAdapter;										// the adapter used to display the listings

    private static int ANIMATION_TIME = 250;
    
    private int nColumns = -1;                                      // used to hold the number of columns in the listing's view
    private HashMap<Integer, Boolean> cellHiddenStatus = new HashMap<Integer, Boolean>();         // will hold a true/false value for each listing corresponding to whether it's currently hidden or not
    private HashMap<Integer, Boolean> rowHiddenStatus = new HashMap<Integer, Boolean>();         // will keep the hidden status of each row
    private ArrayList<Integer> updateCellHiddenStatusQueue = new ArrayList<Integer>();    // will keep the list of status queries coming in
    private HashMap<Integer, Boolean> cellFavoriteStatus = new HashMap<Integer, Boolean>();     // will hold a true/false favorite status value for each line on the page

    private HashMap<String, String> cacheImageList = new HashMap<String,String>();   // image codes list, cleared together with the image cache
    

	/*
	 * This class is used to temporarily cache the neighborhood info for all the cities parsed
	 */
    private class CacheNeighborhoodsTask extends AsyncTask<Void, Void, Void> {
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

        
	private enum ShowHide {
		SHOW, HIDE
	};

    /*
     * this will be used to reset the displayed cell of one listing if it is currently visible
     * parameters: i_session - the session_id code for the listing; i_city - the city of the listing; i_ad - the listing index to reset
     */
	private void resetListingAfterParsing(int i_session, int i_city, int i_ad) {
		// Results from an older session are ignored. GridView only has child views for visible
		// cells, so the child index is offset by the first visible position. For example, with
		// positions 20 to 27 on screen, ad 23 is child 3.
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
		imageDownloadCount = 11;
		stopBackgroundTasks();
		// 2. request a new session id
		newSessionId();
		htmlDownloadCount = 0;
		imageDownloadCount = 0;
		// 3. clean the listings array
		cellFavoriteStatus.clear();
		blockingImages = -1;

        // Level 1 also empties the listings, as the next and prev buttons do before switching
        // city; any other level keeps the listings and clears only the favorites, image cache and
        // counters.
        if(cleanLevel == 1) {
            synchronized (listings) {
                listings.clear();
            }
        }
        if(adsList != null && adsAdapter != null)
            adsAdapter.notifyDataSetChanged();
        resetImageCache();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This flag marks the saved state as one that should be restored.
        outState.putBoolean("shouldberestored", true);
        super.onSaveInstanceState(outState);
    }
	
    /*
     * This function will cache the current session results to be restored later
     */
	public void cacheSession() {
        // 1. copy all existing ads into the Globals cachedListings array
        Globals.cachedListings.clear();
        // Copies are stored with their loading flags cleared, so restored ads are parsed and their
        // bitmaps loaded again instead of looking busy forever.
        for(Ad ad : listings) {
            Ad adCache = new Ad(ad);
            adCache.adCurrentlyParsing = false;
            adCache.adLoadingBitmap = false;
            adCache.adFinishedLoadingBitmap = false;
            Globals.cachedListings.add(adCache);
        }
        
        // 2. record the advanced parameters about the current session
        Globals.cachedParameters.iCity = iCity;
        Globals.cachedParameters.scrollToAd = adsList.getFirstVisiblePosition();
        // One entry per city, in cityData order, so restoreCachedSessionSettings can match entries
        // back by index. The flag is "1" when the city was already parsed, otherwise "0".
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
            listings.clear();
            // Each restored copy takes the current sessionId and its new index, so session checks
            // such as resetListingAfterParsing accept results for it. The cache is emptied
            // afterwards, so it is restored only once.
            for(Ad xAd : Globals.cachedListings) {
                Ad ad = new Ad(xAd);
                int i_listing = listings.size();
                ad.session_id = sessionId;
                ad.ad_city = iCity;
                ad.ad_position = i_listing;
                ad.from_favorites = Globals.displayAsFavorites;
                listings.add(ad);
            }
            Globals.cachedListings.clear();
        }

        // 2. restore the values of the session
        iCity = Globals.cachedParameters.iCity;
        setCitiesForAds();
        if(Globals.cachedParameters.allNextUrls == null)
            Globals.cachedParameters.allNextUrls = "";
        // The string is built by cacheSession as "flag::nextUrl" per city, joined by "==". For
        // example "1::urlA==0::urlB" marks city 0 as already parsed. An entry with an empty
        // nextUrl splits to one part, because split drops trailing empty strings, so that city
        // keeps its current values.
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
		// Gives a value from 0 up to just under 1,000,000,000. It is mirrored into Globals so that
		// background work can compare its own id against the current one.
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
        synchronized (listings) {
			int n_listings = listings.size();
			for(int i=0; i<n_listings; i++) {
                Ad iAd = listings.get(i);
                // Only ads that have image URLs are marked for a new download.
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
        cacheImageList.clear();
        // The image cache is cleared while holding its lock, so it is not modified from elsewhere
        // at the same time.
        synchronized (imageCache) {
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
        if(iCity < cityData.size()) {
            header.setVisibility(View.VISIBLE);
            cityTitle.setText(cityData.get(iCity).cityName);
            cityTitle.setVisibility(View.VISIBLE);
            String url = cityData.get(iCity).cityUrl.replace("http://","").replace("https://","");
            if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
            cityUrl.setText(url);
            cityUrl.setVisibility(View.VISIBLE);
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
            // The parse task is tracked in bgTasks so a later session reset can cancel it.
            bgTasks.add(parseCurrentCityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]));
        } else {
            header.setVisibility(View.GONE);
        }
	}
    

    /*
     * This function refreshes the results count, navigation buttons and the grid view for the current session
     */
	public void refreshDataView() {
		// Only the session that is still current may touch the view.
		if(sessionId == Globals.searchSessionId) {
			hideLoadingProgressBar();
		  	cellFavoriteStatus.clear();

		  	// 1. setup the results count button and next/prev buttons
		  	resultsCount.setVisibility(View.VISIBLE);
		  	String nListings = "";
		  	if(iCity < cityData.size()) {
		  		// A "+" shows that more pages remain, unless the count has reached 1000. For
		  		// example, 100 listings with a next page show "100+".
		  		if(cityData.get(iCity).nextUrl.length() > 0 && listings.size() < 1000)
			  		nListings = listings.size() + "+";
			  	else
			  		nListings = "" + listings.size(); 
		  	} else
		  		nListings = "" + listings.size(); 
		  	resultsCount.setText(nListings);
            boolean nearbyResultsAvailable = false;
            if(Globals.firstNearbyRow(iCity) > -1)
                nearbyResultsAvailable = true;
            revealHideExcludeNearbyBlock(nearbyResultsAvailable);
        	// Next is hidden on the last city and prev on the first. Both stay hidden when there
        	// is only one city.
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
	    	while(!updateCellHiddenStatusQueue.isEmpty()) {
	    		int iCell = updateCellHiddenStatusQueue.remove(0);
                // Row and column come from integer division. For example, with 3 columns cell 7 is
                // in row 2, which covers cells 6 to 8. The last row is clipped to the listing
                // count.
                int iRow = iCell / nColumns; // row that needs updating

                // 4. check old row status
                int currentStatus = -1;
                if(rowHiddenStatus.containsKey(iCell))
                    currentStatus = (rowHiddenStatus.get(iCell) ? 0 : 1);

                // 5. calculate minimum and maximum cell ranges in this row
                int i = nColumns * iRow, j = nColumns + nColumns * iRow - 1;
                if(j >= listings.size())
                    j = listings.size() - 1;
                
                // 6. the row is hidden only if every cell in it is hidden
                boolean thisRowIsHidden = false;
                if(i <= j) {
                    thisRowIsHidden = true;
                    for(int kCell=i; kCell<=j; kCell++) {
                        // A cell with no recorded status counts as visible, so a row is hidden
                        // only when every cell in it has been marked hidden.
                        if(!cellHiddenStatus.containsKey(kCell))
                            thisRowIsHidden = false;
                        else if(!cellHiddenStatus.get(kCell)) {
                            thisRowIsHidden = false;
                        }
                    }
                }
                // 7. set the status for the entire row
                if(i <= j) {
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
	    	// The grid is redrawn only when some row changed between hidden and visible, not on
	    	// every cell update.
	    	if(rowHiddenStatusChanged) {
	    		gridViewReset();
	    	}
        }
	}
	
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.semiTransparentOverlay) {
			menuSlideOut(false);
		} else if(v.getId() == R.id.searchBoxHolder) {
	    	if(((RelativeLayout)findViewById(R.id.searchBoxHolder)).getVisibility() == View.VISIBLE) {
	    		searchButtonPressed();
		    }
		} else if(v.getId() == R.id.searchButton) {
			searchButtonPressed();
		} else if(v.getId() == R.id.view) {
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
			displayAlert(7, "", "Would you like to remove selected postings from your Favorites?", true, true);
		} else if(v.getId() == R.id.next) {
			resetSession(1);
			if(nhoodBtn != null)
                nhoodBtn.setVisibility(View.GONE);
			// The city index is clamped to the cityData range, so pressing next on the last city
			// (or prev on the first) reparses the same city.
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
            if(Globals.neighborhoods.length() > 0 && Globals.neighborhoods.contains("city:" + iCity + "-#-")) {
                neighborhoodSelection();
            }
        } else if(v.getId() == R.id.search) {
            if(((RelativeLayout)findViewById(R.id.searchBoxHolder)).getVisibility() == View.INVISIBLE) {
                animateSearchBoxMove(ShowHide.SHOW);
            } else {
                searchButtonPressed();
            }
        } else if(v.getId() == R.id.excludeNearbyButton) {
            // The query is copied back from Globals first, because searchButtonPressed stores
            // currentQueryString globally. Otherwise text typed but never submitted would become
            // the new search.
            Globals.options.EXCLUDE_NEARBY = !Globals.options.EXCLUDE_NEARBY;
            SettingsGlobals.saveGeneralSettings(this);
            currentQueryString = Globals.currentQueryString;
            searchButtonPressed();
		} else if(v.getId() == R.id.localAdButton) {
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
		if(moveType == ShowHide.SHOW) {
	        EditText searchField = (EditText)findViewById(R.id.searchField);
	        searchField.setText(Globals.currentQueryString);
	        currentQueryString = Globals.currentQueryString;
			sBox.setVisibility(View.VISIBLE);
			sOverlay.setVisibility(View.INVISIBLE);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The settings fragment is added into the scroll view each time the box is
                    // shown. It is removed by tag when the box hides, so that tag must stay
                    // "settingsFragment".
                    SettingsFragment settingsFragment = new SettingsFragment();
                    getFragmentManager().beginTransaction().add(R.id.scrollView, settingsFragment, "settingsFragment").commit();
                    getFragmentManager().executePendingTransactions();
                }
            });
            ((RelativeLayout)findViewById(R.id.searchBoxHolder)).setOnClickListener(this);
		} else {
	    	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(findViewById(R.id.searchField).getWindowToken(), 0);
	        EditText searchField = (EditText)findViewById(R.id.searchField);
	        searchField.setText(Globals.currentQueryString);
	        searchBoxState(Globals.currentQueryString.length() == 0 ? 0 : 1);
			// The slide moves one screen width to the left. The settings fragment is removed and
			// the holder hidden only when the animation ends, so the panel stays on screen while
			// it slides.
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
    	// Converts 15dp to pixels, rounding to nearest. For example, density 2.0 gives 30.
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
        int bg_height = searchBoxOverlay.getHeight();
        // The overlay only shrinks when the parameters fit in the available space with room left
        // over, and the spare room is less than the overlay height. For example, with 800px
        // available, 600px of parameters and a 1000px overlay, the spare room is 200px and the new
        // height is 800px.
        int delta_h = available_height - p_height;
        if((p_height > 0) && (bg_height > 0) && 
        		(delta_h > 0) && (delta_h < bg_height)) {
        	int new_height = bg_height - delta_h;
        	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
        			(RelativeLayout.LayoutParams.MATCH_PARENT, new_height);
        	searchBoxOverlay.setLayoutParams(lp);
        }


        if(shouldAnimateApperance) {
		    // The slide starts one screen width to the right and ends in place. The overlay
		    // becomes visible only when the animation starts, and the animation is cleared at the
		    // end so the final position comes from the layout.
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
        searchBoxState(Globals.currentQueryString.length() == 0 ? 0 : 1);
        searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The broken bar character and backslash are both stored as "|" in the query.
				currentQueryString = s.toString().replace("\u00A6", "|").replace("\\", "|");
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if(after == 0)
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
	    		// Only the key-down event triggers a search, so one Enter press starts one search.
	    		// Returning true consumes the event.
	    		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
	    			searchButtonPressed();
	    			return true;
	    		}
	    		return false;
            }
	    });

        Button cancelSearchTyping = (Button)findViewById(R.id.cancelSearchTyping);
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
        // The query is stored globally and the settings are saved before the search restarts, so
        // the new search uses them.
        Globals.currentQueryString = currentQueryString;
        saveSettingsValues();
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.searchField).getWindowToken(), 0);
        if(((RelativeLayout)findViewById(R.id.searchBoxHolder)).getVisibility() == View.VISIBLE) {
            animateSearchBoxMove(ShowHide.HIDE);
        }
        // This makes the restarted search stay on the current city.
        stayInTheCurrentCity = true;
        if(!Globals.displayAsFavorites && ALLOWED_TO_SHOW_ADS) {
            showBottomAds();
        }
		restartTheSearch();
	}    
}
