package talmelia.pro.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import talmelia.pro.library.ads.Ad;
import talmelia.pro.library.ads.CityAds;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/* the Results Views activity */

public class SearchResults extends Activity implements View.OnClickListener, OnDialogDoneListener {
	AdsListAdapter adsAdapter;
	RelativeLayout semiTransparentOverlay;
	private String unblockingEmailAddress = "";
	public int sessionId;
	private int blockingImages = -1;
	private int iCity = 0;
	public ArrayList<CityAds> cityData = new ArrayList<CityAds>();
	public ArrayList<Ad> listings = new ArrayList<Ad>();
	private ArrayList<Boolean> item_checked = new ArrayList<Boolean>();
	CharSequence[] items = null;
	CharSequence[] itemIds = null;
	boolean[] itemsChecked = null;
	private int nColumns = -1;
	private HashMap<Integer, Boolean> cellFavoriteStatus = new HashMap<Integer, Boolean>();
	private HashMap<String, String> cacheImageList = new HashMap<String, String>();
	
	private enum ShowHide { SHOW, HIDE }

	
	private void neighborhoodSelection() { // Select Neighborhoods
		ArrayList<String> name = new ArrayList<String>(); 
		ArrayList<String> value = new ArrayList<String>();
		// Neighborhoods arrive as "name-:-id" pairs joined by "-#-". Any pair that does not split
		// into exactly two parts is dropped, which keeps names and ids aligned by index.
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
		// The saved filter only applies to the city it was made for. Its form is
		// "city:<iCity>:::&nh=<id>&nh=<id>". Splitting it on "&nh=" yields an empty first part,
		// which is skipped.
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
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, cancelButtonTitle);
		// The tag "alert:<id>" is what onDialogDone parses to route the result.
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
		// Dialog tags have the form "alert:<id>", as set by displayAlert. A tag whose id does not
		// parse leaves -1 and is ignored.
		if (!cancelled && tag.startsWith("alert:")) {
			int alert_id = -1;
			try { alert_id = Integer.parseInt(tag.split(":")[1]); } catch (Exception e) { };
			if (alert_id >= 0) {
				switch (alert_id) {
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
					// Cancelling alert 2 restarts the search instead of leaving.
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
		// The dialog returns the chosen display names joined by "::". They are matched back to ids
		// by exact name, for example city 0 with ids a and b gives "city:0:::&nh=a&nh=b".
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
		// Choosing nothing clears the filter. Either way the search restarts from session 1.
		if (nhoodFilteringLine.contains("&nh=")) { Globals.nhoodFilter = "city:" + iCity + ":::" + nhoodFilteringLine; }
		resetSession(1);
		parseCurrentCity();
	}

	private void emailUnblockCraigslist() {
		String emailAddress = unblockingEmailAddress;
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Please unblock my IP address");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\nI'm unable to access Craigslist from my Android phone. Please unblock my device.\n\nThanks,\n\n");
		// Without a mail app the chooser cannot start, so a toast is shown instead.
		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(SearchResults.this, "Unable to send an email from this device", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the slide-out menu first, then the search box, and only then leaves the
		// screen.
		boolean b = false;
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
			// The menu offers the two view types other than the current one. Options are joined by
			// "--::--".
			if (RES_VIEW_TYPE == Globals.ViewType.REGULAR) {
				optionsList = "Photo Row--::--Photo Wall";
			} else 
			if (RES_VIEW_TYPE == Globals.ViewType.PHOTO_ROW) {
				optionsList = "List View--::--Photo Wall";
			} else {
				optionsList = "List View--::--Photo Row";
			}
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
	
	private Globals.ViewType RES_VIEW_TYPE;
	
	private void insertPhoto(String imgKey, ImageView imageView, boolean finishedLoadingBitmap) {		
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
		if (RES_VIEW_TYPE == Globals.ViewType.PHOTO_ROW) {
			image_h = 115;
		} else {
			image_h = 150;
		}
			
		// A bitmap is shown only if loading finished and this activity's session is still the
		// current search session. Otherwise a stale or pending row shows the loading label.
		if (!finishedLoadingBitmap || sessionId != Globals.searchSessionId) {
			if (imageLabel != null) {
				imageLabel.setText("photo loading...");
				// 0, 4 and 8 are View.VISIBLE, INVISIBLE and GONE. The label is never shown in the
				// regular list view.
				imageLabel.setVisibility((RES_VIEW_TYPE != Globals.ViewType.REGULAR) ? 0 : 8);
			}
		} else {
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
				// A one-column view with no photo shrinks the image area to 75.
				if (nColumns == 1) { image_h = 75; }
			}
		}
		
		// Heights are in dp and rounded to pixels. With image_h 115 and density 2.0, the image is
		// 230 px, the row (image plus 25) is 280 px and the margin is 10 px.
		if (RES_VIEW_TYPE != Globals.ViewType.REGULAR) {
			// row style
			int row_h = image_h + 25;
			int image_dp = (int)(image_h * Globals.density + .5);
			int row_dp = (int)(row_h * Globals.density + .5);
			int dp5 = (int)(5.0 * Globals.density + .5);
			RelativeLayout.LayoutParams image_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, image_dp);
			image_lp.setMargins(dp5, dp5, dp5, 0);
			if (parent != null) {
				parent.setLayoutParams(image_lp);
			}
			RelativeLayout row = (RelativeLayout) parent.getParent();
			if (row != null) { 
				row.getLayoutParams().height = row_dp;			
				row.requestLayout(); 
			}
		} else {
			// regular style
			if (blockingImages == -1) {
				blockingImages = Globals.shouldBlockImages(Globals.options.selectedMainCategory.code)?1:0;
			}
			// hide the image if images are to be blocked
			if (blockingImages == 1) { 
				// A blocked image keeps its place in the layout but is 1 px wide and invisible.
				parent.setVisibility(View.INVISIBLE);
				parent.getLayoutParams().width = 1;
			} else {
				parent.setVisibility(View.VISIBLE);
				parent.getLayoutParams().width = Globals.dpPixels(118);
			}
		}
	}
	
	private void hide_unhide(int adId, int cityId) {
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
					// Toggles the ad: if it is hidden it is unhidden, otherwise it is hidden.
					SettingsGlobals.saveHiddenAds(adUrl, this, shouldRemoveFromHidden, false);
					// The list is refreshed only if this screen still belongs to the current
					// search session.
					if (sessionId == Globals.searchSessionId) {
						adsAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * The hidden-ads key is the last URL path segment with ".html" removed, so ".../123.html"
	 * becomes "123".
	 */
	private boolean isHidden(String adUrl) {
		String adNum;
		String[] cc;
		cc = adUrl.split("/");
		adNum = cc[cc.length - 1];
		adNum = adNum.replace(".html", "");
		return Globals.hiddenAdsList.containsKey(adNum);
	}

	private void informOfLongTaps() { // notify searcher about long taps when displaying search results
		// The counter is incremented and saved before the check, so the hint shows on the 3rd and
		// 9th searches. Favorites views are not counted.
		if (!Globals.displayAsFavorites) {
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
		if (!Globals.displayAsFavorites && Globals.settingsInformationShown == 0 && Globals.numberOfSearches >= 2) {
			// The flag is saved before showing, so the info screen appears at most once, from the
			// second search on.
			Globals.settingsInformationShown = 1;
			SettingsGlobals.saveSettingsInformationFlag(this); // save shown flag
			displaySettingsInfoScreen();
		}
	}
	
	private void displaySettingsInfoScreen() {
		LayoutInflater inflaterSI = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View overlayView = inflaterSI.inflate(R.layout.settings_information_screen, null);
		if (overlayView != null) {
			if (overlayView.findViewById(R.id.info_underlay) != null) {
				((RelativeLayout) overlayView.findViewById(R.id.info_underlay)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap removes the overlay by looking up its root id again, not by
						// keeping a reference.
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
		// With no favorites, an alert is shown and no email is sent.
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
				// The plain-text body strips HTML from titles. Each favorite is sent as its title,
				// price and URL.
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
			// Sorts newest first. A date that fails to parse counts as 0 seconds and so sorts
			// last. The comparator also rewrites each adDate in place, collapsing runs of
			// whitespace and dropping commas, so the stored strings change as a side effect.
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
			 		// Dates are compared in whole seconds, so postings within the same second
			 		// compare equal.
			 		return (int)(sec2 - sec1);
			 	}
			});
		} catch (Exception e) { }
	}
	
	public void resetFavoritesDeleteButton() {
		// The trash button replaces the title while at least one favorite is checked. Only indexes
		// present in both lists are checked.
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
	
	/**
	 * Walks the favorites from the end so removing entry i never shifts an index still to be
	 * visited. Each removal also moves the cached images keyed "iCity:j" down one slot, so that
	 * image keys keep matching the new positions: removing index 1 of 4 copies 2 into 1, then 3
	 * into 2.
	 */
	public void removePostings() {
 		for (int i = Globals.favAdList.size() - 1; i >= 0; i--) {
 			if (i >= item_checked.size()) {
 				continue;
 			} 

 			if (item_checked.get(i).booleanValue()) {
 				// move each image in the cache down one place
 				for (int j=i; j < Globals.favAdList.size()-1 && j < item_checked.size(); j++) {
 					String imgKeyJ = iCity+":"+j;
 					String imgKeyNext = iCity+":"+(j+1);
 					// The image cache is shared with whatever fills it, so each key shift is done
 					// under its lock.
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
		SettingsGlobals.saveFavorites(this);
		// Rebuilds the listings from the remaining favorites so that ad_position again equals the
		// list index.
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
 		for (int i=0; i < Globals.favAdList.size() && i < item_checked.size(); i++) {
 			item_checked.set(i, Boolean.FALSE);
 		}
 		adsAdapter.notifyDataSetChanged();
 		resetFavoritesDeleteButton();
 		System.gc();
 		// The favorites screen closes itself once the last favorite is removed.
 		if (Globals.favAdList.size() == 0) {
 			finishActivity();
 		}
	}
	
	private String nameTheSearch() {
		String searchName;
		String cityName = "";
		String searchTerm = "";
		int nCities = cityData.size();
		if (nCities > 0) {
			cityName = cityData.get(0).cityName;
		}
		if (nCities > 1) {
			// The name lists the first city and a count of the rest, for example "bikes in for
			// sale (Springfield + 2 more)".
			cityName = cityName + " + " + (nCities - 1) + " more";
		}
		if (Globals.currentQueryString.length() > 0) {
			searchTerm = Globals.currentQueryString + " in ";
		}
		String categoryName = Globals.currentlySelectedCategory.name;
		searchName = searchTerm + categoryName + " (" + cityName + ")";
		return searchName;
	}
	
	/**
	 * Favorite status is cached per list position after the first lookup. The lookup is an exact
	 * match on adURL.
	 */
	private boolean isInFavorites(int position) {
		boolean is_favorited = false;
		
		// check position against cells array
		Integer key = Integer.valueOf(position);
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
		RelativeLayout buttonBlock = (RelativeLayout)button.getParent();
		if (buttonBlock != null) {
			// Button 1 reads buttonTitle1 and any other value reads buttonTitle2. A missing label
			// passes an empty title.
			TextView buttonTitle = (TextView) buttonBlock.findViewById((iButton == 1)? R.id.buttonTitle1 : R.id.buttonTitle2);
			if (buttonTitle != null) {
				itemTitle = buttonTitle.getText().toString();
			} else {
				itemTitle = "";
			}
			hiddenMenuTapOn(itemTitle);
		}
	}
}
