package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import talmelia.pro.library.account.PostAnAd;
import talmelia.pro.library.ads.CityAds;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;
import talmelia.pro.library.map.MapBrowser;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import org.apache.commons.lang.StringUtils;

public class SearchResults extends Activity implements
		View.OnClickListener, OnDialogDoneListener {

	GridView adsList;
	AdsListAdapter adsAdapter;
	Button nhoodBtn;

	TextView cityUrl;
	int dp320, dp160;

	private String AMP_clickUrl, inlisting_AMP_AdStr = "";
	private Globals.ViewType RES_VIEW_TYPE;
	TranslateAnimation moveAnimation = null;
	private String currentQueryString = "";

	private int iCity = 0;
	public ArrayList<CityAds> cityData = new ArrayList<CityAds>();
	private int nColumns = -1;

	/**
	 * Matching is by substring, and the first match in this order wins.
	 */
	private void hiddenMenuTapOn(String itemTitle) {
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
				// Cities and URLs are passed on only for alert or saved-search results. An empty
				// main category is sent as "sss".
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
		RES_VIEW_TYPE = ResultsViewType;
		// Photo wall uses the narrow column width and every other view the wide one. The view type
		// is saved before thumbnails are resized and images fetched again.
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
		// Free users may keep one saved search. Any further request goes to the purchase screen,
		// which uses the same request code as the notifier limit.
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
		// Free users may keep one notifier.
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
		// Each city adds "name::url\n" and its search URL followed by "::", so currentUrls ends
		// with "::". An empty city list leaves both strings empty.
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
		// The same iCity indexes both Globals.selectedCityList and cityData, so the two lists must
		// be in the same order. An empty post URL falls back to the default posting host.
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
        loadingProgressBar.setBackgroundColor(Color.argb(85, 0, 0, 0));

		int screenW = getResources().getDisplayMetrics().widthPixels;

		// Moves from 20dp to 20dp plus the screen width; the +0.5 rounds. At density 2 on a 1080px
		// screen, this runs from 40 to 1120px.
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
		if (moveAnimation != null)
			moveAnimation.cancel();

        RelativeLayout loadingProgressBar = (RelativeLayout) findViewById(R.id.resultsLoadingProgressBar);
        RelativeLayout progressIndicator = (RelativeLayout) findViewById(R.id.resultsLoadingProgressBarIndicator);

		// The bar flashes red, then fades over 500ms. At the end it gets its translucent
		// background back and is removed from layout.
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

	private class CacheNeighborhoodsTask extends AsyncTask<Void, Void, Void> {
		@Override
		public Void doInBackground(Void... params) {
			cacheNeighborhoods();
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			checkNeighborhoods();
		}
	}

	public void cacheNeighborhoods() {
		// The size check runs before the lock, so two threads may both fill the cache. The
		// containsKey check below keeps the first value stored for each URL.
		if (Globals.cachedNhoodInfo.size() <= 0) {
			synchronized (Globals.cachedNhoodInfo) {
				Globals.cachedNhoodInfo.clear();

				// Records are split on " :: " and need at least nine fields. Field 6 is the city
				// URL and field 8 the neighborhood list, which is used only if it contains "-->".
				String[] records = Globals.readTxt(R.raw.cl_cities, this).split("\n");
				for (int i = 0; i < records.length; i++) {
					String[] cityRecord = records[i].split(" :: ");
					if (cityRecord.length >= 9) {
						if (cityRecord[8].contains("-->")) {
							String cityUrl = cityRecord[6];
							// A trailing slash is added so keys match the lookup in
							// checkNeighborhoods, which adds one the same way.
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

	/**
	 * Drops repeated entries and keeps the first-seen order, e.g. "A ** B ** A" becomes "A ** B".
	 */
	private String removeDuplicates(String nhoodInfo) {
		LinkedHashMap<String, String> nhoodList = new LinkedHashMap<String, String>();
		for (String nhoodRecord : nhoodInfo.split(" \\*\\* ")) {
			nhoodList.put(nhoodRecord, "1");
		}
		return StringUtils.join(nhoodList.keySet(), " ** ");
	}

	/**
	 * Builds "city:<index>-#-" followed by the entries, with " ** " turned into "-#-" and " --> "
	 * into "-:-". For example, city 2 with "A --> x ** B --> y" gives "city:2-#-A-:-x-#-B-:-y".
	 */
	public void checkNeighborhoods() {
		synchronized (Globals.neighborhoods) {
			String cityUrl = cityData.get(iCity).cityUrl;
			if (!cityUrl.endsWith("/"))
				cityUrl = cityUrl + "/";
			Globals.neighborhoods = "";
			if (Globals.cachedNhoodInfo.containsKey(cityUrl)) {
				// The neighborhood button is hidden for searches opened from alerts or saved
				// searches. Globals.neighborhoods then stays empty.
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

		if (!reveal) {
			SHOWING_BOTTOM_ADS = false;
			// Collapsing to zero height frees the space; the swipe container is relaid below so
			// the list takes it back.
			bottomBannerHolder.getLayoutParams().height = 0;
			adMarketView.getLayoutParams().height = 0;
			bottomBannerHolder.requestLayout();
			adMarketView.requestLayout();
			bottomBannerHolder.setVisibility(View.INVISIBLE);
		} else {
			SHOWING_BOTTOM_ADS = true;
			// Ad types 0, 3 and 4 get a 70dp banner, all others 50dp. Only type 0 gives the
			// marketplace view any height.
			bottomBannerHolder.getLayoutParams().height = (Globals.adsType1 == 0 || Globals.adsType1 == 3 || Globals.adsType1 == 4) ? Globals.dpPixels(70) : Globals.dpPixels(50);
			bottomBannerHolder.setVisibility(View.VISIBLE);
			adMarketView.getLayoutParams().height = (Globals.adsType1 == 0) ? Globals.dpPixels(70) : 0;
			localAdHolder.setVisibility(View.INVISIBLE);
		}

		swipeContainter.requestLayout();
	}

	/**
	 * Only ad type 0 fetches a marketplace ad here.
	 */
	private void showBottomAds() {
		if (Globals.adsType1 == 0) {
			new LoadAdMarketplaceAdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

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
			// Views are left alone once the activity is exiting.
			if (!exiting) {
				boolean adSuccess = false;
				AMP_clickUrl = "";
				// An ad is split on the whole separator and needs at least five parts. Part 0 is
				// the title, 1 the description, 2 the click URL and 3 the shown URL; any other
				// outcome hides the bottom ad views.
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
		// The WebView has to be built on the UI thread, so it is posted there. When this runs on a
		// background thread, as both ad tasks call it, the post does not wait. The check below can
		// still see an empty value, and the first fetch then uses the fixed fallback agent.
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
		// Taps are ignored unless a bottom ad is showing. If the external browser cannot open the
		// link, the ad opens in the in-app view.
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
		// An empty click URL, as after a failed fetch, opens nothing.
		if (AMP_clickUrl.length() > 0) {
			Intent adMarketplaceWebViewIntent = new Intent(this, AMPView.class);
			adMarketplaceWebViewIntent.putExtra("url", AMP_clickUrl);
			startActivityForResult(adMarketplaceWebViewIntent, 9017);
		}
	}

	/**
	 * The bottom ad is hidden after returning from the ad view.
	 */
	private void adMarketplaceWebViewReturn() {
		revealAdViewsHolder(false);
	}

	//////////////////////////////
	/// end of bottom ads code ///
	//////////////////////////////

	//////////////////////////////////////////
	/// in-listing AdMarketplace ads code ///
	//////////////////////////////////////////

	private boolean exiting = false;
	private boolean inlisting_AMP_AdLoading = false;

	private class LoadAdDisplayAdMarketplaceTask extends AsyncTask<Void, Void, String> {
		String separator = "--###--";
		@Override
		public void onPreExecute() {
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

				// The loading flag is cleared only when the result arrives before exiting;
				// otherwise it stays true.
				inlisting_AMP_AdLoading = false;
				if (inlisting_AMP_clickUrl.length() > 0) {
					// Only the first four parts are kept, joined again with the same separator, so
					// receivers can split it the same way.
					inlisting_AMP_AdStr = inlisting_AMP_title + separator + inlisting_AMP_description + separator + inlisting_AMP_clickUrl + separator + inlisting_AMP_url;
					broadcastInlistingAMPAd();
				}
			}
		}
	}

	private void broadcastInlistingAMPAd() {
		// Nothing is broadcast until an in-listing ad has been stored. Receivers register for the
		// "InlistingAMPAd" action.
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
	float excludeNearbyBlock_alpha;
	private void revealHideExcludeNearbyBlock(boolean reveal) {
		excludeNearbyBlock.setVisibility(reveal ? View.VISIBLE : View.GONE);
		// Showing the block resets its alpha to fully opaque. The text offers the opposite of the
		// current exclude-nearby setting.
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
		// With fewer than two cities there is nothing to choose, so no dialog opens. Names are
		// joined with "::", so a name containing "::" would split wrongly.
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
		// If names repeat, the last match wins; an unknown name changes nothing. The session is
		// reset before iCity moves to the new city.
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

}
