package talmelia.pro.library;

import android.app.Activity;
import android.os.AsyncTask;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import talmelia.pro.library.ads.Ad;
import talmelia.pro.library.ads.CityAds;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

public class SearchResults 
extends Activity 
implements 
View.OnClickListener, 
OnDialogDoneListener
{
	TextView cityUrl;
	RelativeLayout header;
	private static final ArrayList<String> menuItems_Truncated = new ArrayList<String>(Arrays.asList(new String[] {
		"View ~ ViewX:ic_view+ViewX:ic_view",
		" ~ Map Browser:ic_action_location"
	}));
	private Globals.ViewType RES_VIEW_TYPE;

	public class HiddenMenuAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// While opened from saved searches or alerts the menu shows only the shorter list, so
			// populateCell must pick its entry from the same list or the positions will not match.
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
			
			// Each entry reads "header ~ title:icon+title:icon". In " ~ Map
			// Browser:ic_action_location" the header part is empty, so that row shows no header
			// and one button.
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
				// A single-button row makes the second block INVISIBLE rather than GONE, so it
				// still keeps its layout space.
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
					
					// -1 means no icon name was given; the image is then set transparent so a
					// recycled cell does not keep the previous icon.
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
	
	public int sessionId;
	GridView adsList;
	AdsListAdapter adsAdapter;
	private SwipeRefreshLayout swipeLayout;

	// parse html data
	int htmlDownloadCount = 0;
	int imageDownloadCount = 0;
	private boolean dataLoadingShouldPause = false;
	private String currentQueryString = "";
	// current city/listings
	private int iCity = 0;
	public ArrayList<CityAds> cityData = new ArrayList<CityAds>();
	public ArrayList<Ad> listings = new ArrayList<Ad>();

	boolean parsingMore = false;
	private ArrayList<AsyncTask<?, ?, ?>> bgTasks = new ArrayList<AsyncTask<?, ?, ?>>();
	private int MAX_IMAGES = 100;
	private boolean maxImagesWasReadjusted = false;
	
	private class ImageDownloadTask extends AsyncTask<Integer, Void, Void>
	{
		int i_ad = -1;
		
		@Override
		public Void doInBackground(Integer... params)
		{
			int i_city = params[0];
			this.i_ad = params[1];
			
			// The session, city and bounds checks drop work queued for a search, city or list that
			// has since changed.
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
			bgTasks.remove(this);
			imageDownloadCount--;
			// Clamped so a stray extra decrement cannot push the counter below zero and lift the
			// daemon's concurrency limit.
			if (imageDownloadCount < 0) imageDownloadCount = 0;
			
			if (sessionId == Globals.searchSessionId)
			{
				// refresh cell
				int visibleFrom = adsList.getFirstVisiblePosition();
				int visibleTo = adsList.getLastVisiblePosition();

				// Only on-screen cells are refreshed. Grid children are indexed from the first
				// visible position, so ad 12 with visibleFrom 10 is child 2.
				if (i_ad >= visibleFrom && i_ad <= visibleTo)
				{
					// The image key is "city:ad", for example "0:12".
					String imgKey = iCity + ":" + i_ad;
					ImageView imageView = adsAdapter.getImageView(adsList.getChildAt(i_ad - visibleFrom));
					insertPhoto(imgKey, imageView, true);
				}		
			}
		}
	}
	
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
				// Up to five fetches (++iTry runs from 1 to 5), retried while the result is
				// "exception" or empty. It stops early if the search, city or list changes.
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
				// A fetch that failed every attempt is passed to parseAd as "no connection".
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
	
	public class DataLoadingDaemon implements Runnable {
		public boolean shouldStop = false;
		@Override
	    public void run() {
	        // Polls until shouldStop is set. It sleeps 500 ms when idle, 200 ms when the list is
	        // active and 100 ms after dispatching requests.
	        while (shouldStop == false) {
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
		        	
		        	// The grid can report an inconsistent visible range during layout, so the pass
		        	// is skipped rather than indexing out of range.
		        	if (totalListings < 0 || lastId < 0 || firstId > lastId || lastId >= totalListings)
		        		safeToProceed = false;
		        	
		        	if (safeToProceed == true)
		        	{
		        		// only attempt to get within a range (firstId ... lastId + buffer)
		        		ArrayList<Integer> tier1 = new ArrayList<Integer>();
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
		        		for (int i_tier = 1; i_tier <= 2; i_tier++) {
			        		ArrayList<Integer> tier;
			        		if (i_tier == 1) 
			        			tier = tier1;
			        		else
			        			tier = tier2;
			        		
			        		// only take requests from the first tier that yields any
			        		if (requests.size() == 0 && tier.size() > 0) {
			                	for (int adId : tier)
			                	{
			                		if (
			                			listings.size() > 0 &&
			                			listings.get(adId) != null
			                		) {
				                		Ad iAd = listings.get(adId);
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
		        		
		        		// any requests?
		        		if (requests.size() > 0) {
		                	Set<Integer> keys = requests.keySet();
		                	
		                	// Set MAX_IMAGES to be at least 50% more than the regions loaded
		                	if (maxImagesWasReadjusted == false) {
		                		maxImagesWasReadjusted = true;
		                		// This runs once per activity. For rows 10..29 visible, 20*1.5 =
		                		// 30, so MAX_IMAGES stays at max(100, 30) = 100.
		                		MAX_IMAGES = Math.max(MAX_IMAGES, (int) ((lastId - firstId + 1) * 1.5));
		                	}
		                	
		                	for (int adId : keys) {
		                		if (
		                				requests.get(adId).compareTo("html") == 0 &&
		                				htmlDownloadCount < 15
		                		)
		                		{
		                			htmlDownloadCount++;
		                			Ad xAd = listings.get(adId);
		                			// This is set before fetching so the next pass, 100–500 ms
		                			// later, does not request the same ad again.
		                			xAd.adCurrentlyParsing = true;
		                			xAd.fetchAd(
		                				getApplicationContext(),
		                				Globals.shouldBlockImages(Globals.options.selectedMainCategory.code)
		                			);
		                		}
		                		
		                		if (
		                				haveHtmlRequests == false &&
		                				requests.get(adId).compareTo("image") == 0 &&
		                				imageDownloadCount < 10
		                			)
		                		{
		                			imageDownloadCount++;
		            				// This is marked before the task starts so later passes do not
		            				// queue a second download.
		            				listings.get(adId).adLoadingBitmap = true;
		            				
		            				bgTasks.add(new ImageDownloadTask().executeOnExecutor(
		                				AsyncTask.THREAD_POOL_EXECUTOR, 
		                				new Integer(iCity), adId
		                			));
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
		String currentUrl = "";
        String baseUrl = "";
        
		@Override
		public void onPreExecute()
		{
			revealHideExcludeNearbyBlock(false);
		}
		
		@Override
		public String doInBackground(Void... params)
		{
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
				// "IOException" is the failure marker from fetchResults. The alert is skipped
				// while the activity is finishing, and the parse below still runs.
				if (results.equals("IOException") && isFinishing() == false)
				{
					displayAlert(2, "No Connection", "Craigslist servers are not responding. Please try again later.", true, "Retry");
				}
				
				// now parse html data
				swipeLayout.setRefreshing(false);
				if (Globals.enableRSS)
					parseResults(results, currentUrl);
				else
					parseResults_nonRSS(results, baseUrl);
				
				// check if this is a saved search / alerts view
				if (Globals.fromAlerts || Globals.fromSavedSearches) {
					int i_notifierOrSavedSearch = Globals.i_notifierOrSavedSearch;
					int i_city = iCity;
	        		
	        		SettingsGlobals.ListType type = (Globals.fromAlerts ? SettingsGlobals.ListType.nn_seen : SettingsGlobals.ListType.ss_seen);
	        		ArrayList<String> listingIDs = new ArrayList<String>();
	        		
	        		// read in old seen IDs
		        	String idList = SettingsGlobals.readSearchResultsIds(
		        		SearchResults.this, type, 
		        		i_notifierOrSavedSearch, i_city
		        	);
		        	// Seen IDs are stored as one string joined by "::".
		        	String[] c = idList.split("::");
		        	for (int i = 0; i < c.length; i++) {
		        		listingIDs.add(c[i]);
		        	}
	                
	                // add new IDs in
	                for (int i_listing = 0; i_listing < listings.size() && i_listing < 100; i_listing++) 
	                {
						String[] cc = listings.get(i_listing).adURL.split("/");
						// The ad number is the last URL segment without ".html"; ".../1234.html"
						// gives "1234".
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
				
				// This is cleared before the check below, so showMore can start the next page.
				parsingMore = false;
				refreshDataView();
				
				// More results load automatically when a next page exists and the count is 25 or
				// 75 modulo 100 (25, 75, 125, ...).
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
}
