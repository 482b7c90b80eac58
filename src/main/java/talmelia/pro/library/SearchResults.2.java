package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import talmelia.pro.library.ads.Ad;
import talmelia.pro.library.ads.CityAds;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;
import talmelia.pro.library.map.ResultsOnMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class SearchResults extends Activity implements android.view.View.OnClickListener, OnDialogDoneListener {
     private static int ANIMATION_TIME = 250;
     float THUMBNAIL_ASPECT_RATIO;
     int THUMBNAIL_H;
     int THUMBNAIL_W;
     private boolean stayInTheCurrentCity = false;
     private boolean exiting = false;
     private int iCity = 0;
     public ArrayList<CityAds> cityData = new ArrayList<CityAds>();
     public ArrayList<Ad> listings = new ArrayList<Ad>();

     public int sessionId;
     Button home;
     Button nhoodBtn;
     RelativeLayout semiTransparentOverlay;
     GridView adsList;
     boolean parsingMore = false;
     String urls = "";
     private HashMap<Integer, Boolean> cellFavoriteStatus = new HashMap<Integer, Boolean>();
     private HashMap<String, String> cacheImageList = new HashMap<String, String>();

     public void saveSettingsValues(){
          SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag("settingsFragment");
          if (settingsFragment!=null){
               String newFilteringLine = settingsFragment.getSettings(Globals.options);
               String mainCat = Globals.options.selectedMainCategory.code;
               // Filtering for an empty main category is stored under "sss".
               if (mainCat.isEmpty()) {
                    mainCat = "sss";
               }

               Globals.FILTERING.put(mainCat, newFilteringLine);
               SettingsGlobals.cacheFiltering(this);
               String subCatCode = Globals.options.selectedCategory.code;
               // Selected and recent categories are saved only when the owner/dealer code of the
               // subcategory contains ':'.
               if (Globals.ownerDealerCode(subCatCode).contains(":")) {
                    SettingsGlobals.saveSelectedAndRecentCategories(this);
               }

               SettingsGlobals.saveGeneralSettings(this);
               SettingsGlobals.saveCategorySettings(this, Globals.options);
          }
     }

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
          int winWidth = semiTransparentOverlay.getWidth();
          // The content slides left by 75% of the overlay width. Example: 1080 px gives a shift of
          // 810, and the menu layer gets a left margin of 270.
          int shiftWidth = (int) (0.75 * winWidth);
          final int finalWidth = winWidth;
          final int finalShiftedWidth = shiftWidth;

          float dx = exposeMenu ? -shiftWidth : 0;
          TranslateAnimation moveAnim = new TranslateAnimation(0, dx, 0, 0);
          moveAnim.setDuration(ANIMATION_TIME);
          // Without fill-after, the views would jump back once the animation ends.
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

               // When closing, the menu margin is reset before the slide. When opening, the menu
               // stays hidden until its margin is set at the end.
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
          // The neighborhood button shows only with the menu closed, when neighborhood data lists
          // this city, and when not opened from alerts or saved searches.
          boolean nhoodBtnVisible = !exposeMenu &&
                  (Globals.neighborhoods.length() > 0 && (Globals.neighborhoods.contains("city:" + iCity + "-#-")) &&
                          (!(Globals.fromAlerts || Globals.fromSavedSearches)) && nhoodBtn != null);
          nhoodBtn.setVisibility(!nhoodBtnVisible ? View.GONE : View.VISIBLE);
     }

     private String neighborhood_selector(){
          // nhoodFilter has the form "city:<index>:::<params>". The params apply only while that
          // city is shown; any other city gets "".
          if (Globals.nhoodFilter.startsWith("city:"+iCity+":::")){
               return Globals.nhoodFilter.split(":::")[1];
          } else {
               return "";
          }
     }




 public void finishActivity() {
	      // The session is reset before finishing, and the exiting flag is set first.
	      this.resetSession(0);
	      this.exiting = true;
	      this.finish();
 }

     public void showMore() {
	     // With parsingMore set, fetchResults follows the city's nextUrl instead of building a new
	     // search URL.
	     this.parsingMore = true;
          new ParseCurrentCityTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
     }

 public void showSelected(int adId, int cityId) {
	 Intent adPageIntent = new Intent(this, AdDisplay.class);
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
      // -1 is Activity.RESULT_OK.
      if(requestCode == 9011 && resultCode == -1) {
	      if(data != null) {
		      Bundle extras = data.getExtras();
		      if(extras != null) {
			      int listingId = extras.getInt("listingId");
			      // A positive id is shifted down by one. Only indices 1 to size-1 of the current
			      // listings are scrolled to.
			      if(listingId > 0) {
				      --listingId;
			      }

			      if(listingId > 0 && listingId < this.listings.size()) {
				      this.adsList.clearFocus();
				      final int scrollToListingId = listingId;
				      // Selection is posted so it runs after the grid has processed the focus
				      // change.
				      this.adsList.post(new Runnable() {
					      public void run() {
						      adsList.setSelection(scrollToListingId);
					      }
				      });
			      }
		      }
	      }

		// After returning from an ad page, cached favorite states are dropped so they are read
		// again.
		cellFavoriteStatus.clear();
      }

	if (requestCode == 9012 && resultCode == -1 && data != null) {
		Bundle bundle1 = data.getExtras();
		if (bundle1 != null && bundle1.getString("selected_option") != null) {
			String str = bundle1.getString("selected_option");
			// Options are matched by substring. Save Search and Notify do not return, so the later
			// request-code checks still run.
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


      // The city picker result is saved and the search restarted whatever the result code.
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
	      // With no cities selected there is nothing to search, so the screen closes.
	      if(Globals.selectedCityList.size() == 0) {
		      this.finishActivity();
	      } else {
		      Globals.currentlySelectedCategory.name = Globals.options.selectedCategory.name;
		      Globals.currentlySelectedCategory.code = Globals.options.selectedCategory.code;
		      Globals.currentlySelectedCityList.clear();

		      for(int k = 0; k < Globals.selectedCityList.size(); ++k) {
			      Globals.currentlySelectedCityList.add(Globals.selectedCityList.get(k));
		      }

		      // The current city is kept only when requested and still within the new city list.
		      // The request flag is cleared after each restart.
		      if(!this.stayInTheCurrentCity || this.iCity >= Globals.selectedCityList.size()) {
			      this.iCity = 0;
		      }

		      this.stayInTheCurrentCity = false;
		      this.resetSession(1);
		      this.initializeSearchResults();
	      }
 }



 	public void setCitiesForAds() {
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
				     // A city line is either "name::url" or a six-field entry whose fourth field
				     // is the URL. Lines with any other field count are skipped.
				     String[] cityComponents = cities[k].split("::");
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



 	public void loadPhoto(int adId) {
	     // This does nothing for a stale session or an index past the current listings.
	     if(this.sessionId == Globals.searchSessionId && adId < this.listings.size()) {
		     Ad iAd = (Ad)this.listings.get(adId);
		     if(iAd.adImgURL.size() != 0) {
			     String url = (String)iAd.adImgURL.get(0);
			     BufferedInputStream in = null;
			     OutputStream out = null;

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
						     // The source is cropped to the thumbnail aspect ratio around its
						     // centre. Example: 400x300 with ratio 1.0 keeps a 300x300 cutout
						     // starting at x = 50. The clamps keep the cutout at least 1 pixel and
						     // inside the bitmap.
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
						     // The cutout is stretched to exactly THUMBNAIL_W x THUMBNAIL_H.
						     // Because the aspect ratios already match, both scale factors are
						     // about equal.
						     matrix.postScale((float)this.THUMBNAIL_W / (float)cutoutWidth, (float)this.THUMBNAIL_H / (float)cutoutHeight);
						     boolean shouldRecycle = true;
						     // The session is checked again after the slow download and decode. A
						     // thumbnail from a search that has since been restarted is not
						     // cached.
						     if(this.sessionId == Globals.searchSessionId) {
							     try {
								     // Cache keys are "city:ad", so the same ad position in
								     // different cities does not collide.
								     String imgKey = this.iCity + ":" + adId;
								     synchronized(this.imageCache) {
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

						     // The decoded source is recycled unless the cache holds that same
						     // object.
						     if(shouldRecycle) {
							     bitmap.recycle();
						     }
					     }
				     }

				     // Loading flags are only updated while the same session is still active and
				     // the indices are still in range. Otherwise the Ad may belong to a discarded
				     // result list.
				     if(this.sessionId == Globals.searchSessionId && (this.iCity < this.cityData.size() || Globals.displayAsFavorites) && adId < this.listings.size()) {
					     iAd.adLoadingBitmap = false;
					     iAd.adFinishedLoadingBitmap = true;
				     }
			     } catch (IOException ignored) {
				     // image could not be fetched; leave it unloaded
			     } catch (OutOfMemoryError oom) {
				     // On out-of-memory the thumbnail is skipped and its loading flags stay as
				     // they were.
				     System.gc();
			     } finally {
				     Globals.closeStream(in);
				     Globals.closeStream(out);
			     }
			     // Ads with images stop here. The block below only marks ads that have no image at
			     // all.
			     return;
		     }

		     if(this.sessionId == Globals.searchSessionId && (this.iCity < this.cityData.size() || Globals.displayAsFavorites) && adId < this.listings.size()) {
			     iAd.adLoadingBitmap = false;
			     iAd.adFinishedLoadingBitmap = true;
		     }
	     }
     }

     public String[] fetchResults(String query, String baseUrl) {
             // Only a first-page fetch resets the nearby marker. Loading more pages keeps it.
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
             if(((CityAds)this.cityData.get(this.iCity)).cityUrl.endsWith("/")) {
                 urlToUse = ((CityAds)this.cityData.get(this.iCity)).cityUrl + Globals.currentlySelectedCategory.code + "/" + ((CityAds)this.cityData.get(this.iCity)).nextUrl;
             } else {
                 urlToUse = ((CityAds)this.cityData.get(this.iCity)).cityUrl + "/" + Globals.currentlySelectedCategory.code + "/" + ((CityAds)this.cityData.get(this.iCity)).nextUrl;
             }
		     } else {
			     urlToUse = ((CityAds)this.cityData.get(this.iCity)).nextUrl;
		     }
		 } else if (!Globals.fromAlerts && !Globals.fromSavedSearches) {
		     urlToUse = getUrl(query, baseUrl);
		 } else {
			 // The "urls" extra holds one URL per city, separated by "::", in the same order as
			 // the cities list. iCity indexes into it.
			 urlToUse = Globals.ensureRSS(this.urls.split("::")[this.iCity]);
		 }



             // Spaces in the query become '+', and every URL is requested over https.
             urlToUse = urlToUse.replace(" ", "+").replace("http:", "https:");

	     String htmlData = FetchHttpData.fetch_withUserAgent(urlToUse, Globals.userAgent, "", 6);

	     String[] reply = {urlToUse, htmlData};
	     return reply;
     }

     public String getUrl(String query, String baseUrl) {
          String searchTerm = query;
          if (Globals.FILTERING_IN_PERSONALS != ""){
               searchTerm += "+" + Globals.FILTERING_IN_PERSONALS;
          }

          String mainCat = Globals.options.selectedMainCategory.code;

          // '&' in the user's text is encoded so it cannot start a new parameter. The filtering
          // string added after it keeps its own '&' separators.
          String queryStr = "?query=" + searchTerm;
          queryStr = queryStr.replace(" ", "+").replace("&", "%26");
          queryStr += (Globals.FILTERING.get(mainCat) != null) ? Globals.FILTERING.get(mainCat): "";
          if (Globals.options.selectedCategory.code.equals("gms")) {
               queryStr += "&sale_date=-";
          }
          // Any "%2526" that appears after the filtering string is appended is turned back into
          // "%26".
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

          url = Globals.ensureRSS(url.replace("//", "/").replace("http:/", "http://"));
          /*
           * This is special treatment for the essential "All CL" listings.
           * */
          if (url.contains("!!!")) {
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
}
