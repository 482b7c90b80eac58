/*
 * Runs the posting-account screen: it logs the selected account in on a background task, parses
 * the returned home page into at most four recent-ad rows, and drives a category-selection overlay
 * that fetches the posting page, lists its radio-button categories and submits each choice until a
 * page without categories comes back, which is handed to PostAnAd. lastLoginTime is the shared
 * login state (-2 running, -1 failed, otherwise the time of the last success), and the posting and
 * my-postings tasks poll it from background threads before they continue. readingCategories,
 * closeCategories, category_links and the captured form action and hidden fields tie the category
 * parser, the list adapter and the submit step together. Dialog answers return through
 * onDialogDone, keyed by an "alert:<id>" tag, and child screens return through onActivityResult by
 * request code.
 */
package talmelia.pro.library.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import talmelia.pro.library.CProMenuView;
import talmelia.pro.library.CpCreditsPurchaseView;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class Post extends Activity implements View.OnClickListener, OnDialogDoneListener {
	
	/**
	 * Duration in ms of the category box scale animation when the box is visible when the
	 * animation starts; otherwise animateViewMove uses 1 ms.
	 */
	private static int ANIMATION_TIME = 250;

	/**
	 * Display density, used to turn the 20 dp progress indicator offset into pixels.
	 */
	float DENSITY;
	Button back, addAccount, switchCity;
	RelativeLayout postingCategoryOverlay, categorySelectorBox;
	TextView titleText;
	ProgressBar progressBar;
	CategoryListAdapter categoryListAdapter;
	/**
	 * Entries produced by parseHtmlCategoriesPage, either "name----value----label" or
	 * "idid2----id--4--id2----label"; fetchSubcategory splits them on "----".
	 */
	ArrayList<String> category_links = new ArrayList<String>();
	/**
	 * Form action URL and "-::-"-joined hidden fields captured by the latest
	 * parseHtmlCategoriesPage call, appended by fetchSubcategory to the next submit.
	 */
	String categoryLinksFormAction = "", categoryLinksHiddenFields = "";
	
	ListView recentAdsList;
	RecentAdsAdapter recentAdsAdapter;
	
	/**
	 * readingCategories is true while a RequestCatTask runs; the adapter then reports no rows and
	 * no second parse is started. closeCategories decides whether the end of the hide animation
	 * also hides the whole overlay.
	 */
	boolean readingCategories = false, closeCategories = false;
	TranslateAnimation moveAnimation = null;
	volatile boolean finished = false; // so we know when to cancel background tasks
	/**
	 * Each entry holds fields joined by "::--=--::": index 0 status, 2 title, 3 price, 4 category,
	 * 5 city, 6 timestamp, as read by RecentAdsAdapter.bindView.
	 */
	ArrayList<String> postedAds = new ArrayList<String>();
	/**
	 * Both maps compare keys case-insensitively; colorCode is filled by
	 * AccountManagement.parseFrontPage.
	 */
	TreeMap<String, String> colorCode = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER),
			colors = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Last account page obtained by a login; MyPostingsTask treats an empty value as an error.
	 */
	String cachedAccountHomePage = "";	
	
	/**
	 * Separators of the string returned by parseHtmlCategoriesPage: return code, r_separator, then
	 * the category entries joined by ecl_separator.
	 */
	String r_separator = ":=R_s_E=:", ecl_separator = ":=E_c_L=:";
	
	/**
	 * Number of categories chosen since Post New was pressed; the first choice goes to
	 * Globals.postingCat1 and the second to Globals.postingCat2.
	 */
	int i_cat = 0;
	/**
	 * Index into Globals.selectedCityList of the city that ads are posted to.
	 */
	int selectedPostCityId = 0;
	/**
	 * Volatile because background tasks poll it. The initial 0 is older than the 30-minute window,
	 * so the first posting request triggers a login unless one is already running.
	 */
	volatile long lastLoginTime = 0;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts);
        
        
        // Reset posting state left in Globals by an earlier session of this screen.
        Globals.dateeBridgeActivated = false;
        Globals.cachedPostingTitle = "";
        Globals.cachedPostingText = "";
        
        DENSITY = this.getResources().getDisplayMetrics().density;
        
        colors.put("lightgreen", "144,238,144");
        colors.put("lightgrey", "211,211,211");
        colors.put("lightblue", "173,216,230");
        colors.put("#cc99ff", "187,153,255");
        colors.put("pink", "255,192,203");
        colors.put("none", "255,255,255");
        
        back = (Button) findViewById(R.id.back);
        back.setOnClickListener(this);
        switchCity = (Button) findViewById(R.id.switchCity);
        switchCity.setOnClickListener(this);
        addAccount = (Button) findViewById(R.id.addAccount);
        addAccount.setOnClickListener(this);
        ((Button) findViewById(R.id.myPostingsButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.postNewButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.removeAccount)).setOnClickListener(this);
        ((Button) findViewById(R.id.usernameButton)).setOnClickListener(this);
        
        
        postingCategoryOverlay = (RelativeLayout) findViewById(R.id.postingCategoryOverlay);
        categorySelectorBox = (RelativeLayout) findViewById(R.id.categorySelectorBox);
        titleText = (TextView) findViewById(R.id.titleText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        ((Button) findViewById(R.id.exit_category_overlay)).setOnClickListener(this);
        
        categoryListAdapter = new CategoryListAdapter();
        categoryListView = (ListView) findViewById(R.id.categoryListView);
        categoryListView.setAdapter(categoryListAdapter);
        
        // The account index is reset before SettingsGlobals.readPostingAccountId is called.
        Globals.selectedAccount = 0;
        SettingsGlobals.readPostingAccountId(this);
        
        recentAdsAdapter = new RecentAdsAdapter();
        recentAdsList = (ListView) findViewById(R.id.recentAdsList);
        recentAdsList.setAdapter(recentAdsAdapter);
        
        updateAccountButtonLabel();
        
        
        SettingsGlobals.readCpAccountInfo(this);
		
        Globals.postingCat1 = "";
        Globals.postingCat2 = "";
        
        // Keeps the previously chosen posting city when it is still in the list; the loop keeps
        // the last match, and with no match the first city is used.
        if(Globals.selectedCityList.size() > 0) {
        	
        	selectedPostCityId = 0;
        	
        	if(Globals.selectedCityToPostAds != null) {
                for(int i=0; i<Globals.selectedCityList.size(); i++) {
                	if(Globals.selectedCityToPostAds.cityUrl.equals(Globals.selectedCityList.get(i).cityUrl)) {
                		selectedPostCityId = i;
                	}
                }
        	}
        	
        	Globals.selectedCityToPostAds = Globals.selectedCityList.get(selectedPostCityId);
        	switchCity.setText(Globals.selectedCityToPostAds.name);
        	// An empty posting URL falls back to the default posting host.
        	if(Globals.selectedCityToPostAds.postUrl.length() == 0) {
        		Globals.selectedCityToPostAds.postUrl = "https://post.craigslist.org";
        	}
        	if(!Globals.selectedCityToPostAds.postUrl.contains("/c/")) {
        		// correct post URL format: insert "c/" after the posting host
        		String postUrl = "";
        		String[] parts2 = Globals.selectedCityToPostAds.postUrl.split("/");
        		for(String part2 : parts2) {
        			postUrl += part2 + "/";
        			if(part2.contains("post")) {
        				postUrl += "c/";
        			}
        		}
        		Globals.selectedCityToPostAds.postUrl = postUrl;
        	}
        	
    		// The login runs only when a city exists; its success also fills the recent-ads list
    		// through extractRecentPostings.
    		new AccountLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
        	Globals.selectedCityToPostAds = null;
        	switchCity.setText("no selected cities");
        }
        
        Globals.fromPost = true;
	}
	
	@Override
    public void onDestroy() {
		// Makes the polling loops in the posting tasks stop and makes every onPostExecute here
		// return without touching the UI.
		finished = true;
		
		super.onDestroy();
	}
	
	@Override
    public void onResume() {		
		super.onResume();
	}
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean toReturn = true;
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open category overlay with its animation and only finishes the
			// activity when no overlay is shown.
			if(postingCategoryOverlay.getVisibility() == View.VISIBLE) {
				removePostingCategoryOverlay(true);
			}
			else {
				finish();
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU) {
			Intent myIntent = new Intent (Post.this, CProMenuView.class);
			// The options are separated by "--::--"; the chosen text comes back under MENU in
			// onActivityResult and is matched to a button there.
			myIntent.putExtra("options", "Post New--::--My Postings--::--Switch Accounts--::--Add Account");
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(myIntent, MENU);
		}
		else {
			toReturn = super.onKeyDown(keyCode, event);
		}
		
		return toReturn;
	}
	

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back) {
			finish();
		}
		else if(v.getId() == R.id.switchCity) {
			// With no cities the caller is asked to open its city selector, with one a toast is
			// shown, and with several a dialog with id 2 lists the names joined by "::"; case 2 of
			// onDialogDone matches the answer by name.
			if(Globals.selectedCityList.size() == 0) {
				// send the user back to open the city selector
				Intent returnIntent = new Intent();
				returnIntent.putExtra("openCitySelector", "yes");
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
			else if(Globals.selectedCityList.size() == 1) {
				Toast.makeText(this, "No other selected cities. Return to the front page to add more cities to your list.", 
						Toast.LENGTH_LONG).show();
			}
			else {
				ArrayList<String> city_list = new ArrayList<>();
				for(int i=0; i<Globals.selectedCityList.size(); i++) {
					city_list.add(Globals.selectedCityList.get(i).name);
				}
				displayAlert(2, "Select Posting Location", StringUtils.join(city_list, "::"), false, true);
			}
		}
		else if(v.getId() == R.id.addAccount) {
			Intent addAccount = new Intent(Post.this, SignInPage.class);
			addAccount.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(addAccount, ADD_ACCOUNT);
		}
		else if(v.getId() == R.id.removeAccount) {
			// Dialog id 0; confirming it runs removeSelectedAccount.
			displayAlert(0, "", "Would you like to remove this account from your list?", true, true);
		}
		else if(v.getId() == R.id.usernameButton) {
			// Switching needs at least two accounts; the emails are listed in dialog id 1 and
			// matched back by case 1 of onDialogDone.
			if(Globals.accounts.size() < 2) {
				Toast.makeText(this, "No other accounts to switch to. Use the \"Add acct\" button to add another account.", 
						Toast.LENGTH_LONG).show();
			}
			else {
				// show account switching options
				ArrayList<String> email_list = new ArrayList<>();
				for(int i=0; i<Globals.accounts.size(); i++) {
					email_list.add(Globals.accounts.get(i).email.toString());
				}
				displayAlert(1, "Select Posting Account", StringUtils.join(email_list, "::"), false, true);
			}
		}
		else if(v.getId() == R.id.postNewButton) {
			if(Globals.selectedCityToPostAds == null) {
				Toast.makeText(this, "Please select a city to post to first", Toast.LENGTH_LONG).show();
			}
			else {
				// The category depth and stored choices are cleared so the first row picked is
				// saved as postingCat1.
				Globals.postingCat1 = "";
				Globals.postingCat2 = "";
				i_cat = 0;
				newPostingInitiation();
			}
		}
		else if(v.getId() == R.id.myPostingsButton) {
			// An empty argument means no particular posting; MyPostingsTask turns it into -1.
			new MyPostingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
		else if(v.getId() == R.id.exit_category_overlay) {
			removePostingCategoryOverlay(true);
		}
	}
	
	/**
	 * Request codes that route child results in onActivityResult; POST_NEW is used when
	 * AccountManagement is opened.
	 */
	private static final int MENU = 9012, ADD_ACCOUNT = 9004, POST_NEW = 9005, POST_AT_POST_ACTIVITY = 9006,
			PAID_FORMS = 9021;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A new account reloads the label and the postings only when the sign-in screen returns
		// openPostClass set to "yes".
		if(requestCode == ADD_ACCOUNT) {
	        if(resultCode == Activity.RESULT_OK && data != null) {
	        	Bundle bundle = data.getExtras();
	            if(bundle != null) {
	            	if(bundle.getString("openPostClass") != null && bundle.getString("openPostClass").equals("yes")) {
	            		updateAccountButtonLabel();
	            		reloadRecentPostings();
	            	}
	            }
	        }
	    }
	    // POST_NEW comes back from AccountManagement; the overlay is closed without animation,
	    // then the extras can ask for PostAnAd with Globals.url and Globals.title, or supply a
	    // page to reparse without a new login.
	    if(requestCode == POST_NEW) {
	        if(resultCode == Activity.RESULT_OK) {
	        	removePostingCategoryOverlay(false);
	            if(data != null) {
	            	Bundle bundle = data.getExtras();
	                if(bundle != null) {
	                	if(bundle.getString("EditRepostPosting") != null && bundle.getString("EditRepostPosting").equals("yes")) {
	                		Globals.dateeBridgeActivated = false;
	                		
	                		Intent openPostAnAd = new Intent(Post.this, PostAnAd.class);
	                		openPostAnAd.putExtra("firstTime", 0);
	                		openPostAnAd.putExtra("url", Globals.url);
	                		openPostAnAd.putExtra("title", Globals.title);
	                		openPostAnAd.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	            	startActivityForResult(openPostAnAd, POST_AT_POST_ACTIVITY);
	                	}
	                	if(bundle.getString("cachedAccountHomePage") != null && bundle.getString("cachedAccountHomePage").length() > 0) {
	                		// try to reuse post data
	                		cachedAccountHomePage = bundle.getString("cachedAccountHomePage");
	                		
	                		recentAdsList.setVisibility(View.INVISIBLE);
	                		postedAds.clear();
	                		recentAdsAdapter.notifyDataSetChanged();
	                		showHideLoginProgressBar(ShowHide.SHOW);
	                		
	                		extractRecentPostings(cachedAccountHomePage);
	                	}
	                }
	            }
	            
	        }
	    }
	    else if(requestCode == MENU) { // after selecting a menu item
	        if(resultCode == Activity.RESULT_OK && data != null) {
	        	Bundle bundle = data.getExtras();
	            if(bundle != null) {
	            	// The menu returns the text of the chosen option; performClick sends it
	            	// through onClick exactly as a tap on that button would.
	            	if(bundle.getString("selected_option") != null) {
	            		View buttonToClick = null;
	            		String selectedOption = bundle.getString("selected_option");
	            		if(selectedOption.contains("Post New")) {
	            			buttonToClick = findViewById(R.id.postNewButton);
	            		}
	            		else if(selectedOption.contains("My Postings")) {
	            			buttonToClick = findViewById(R.id.myPostingsButton);
	            		}
	            		else if(selectedOption.contains("Switch Accounts")) {
	            			buttonToClick = findViewById(R.id.usernameButton);
	            		}
	            		else if(selectedOption.contains("Add Account")) {
	            			buttonToClick = findViewById(R.id.addAccount);
	            		}
	            		if(buttonToClick != null) {
	            			buttonToClick.performClick();
	            		}
	            	}
	            }
	        }
	    }
	    // RESULT_OK from the disclaimer continues into the category flow; a cancel carrying
	    // "title:::message" shows both parts in alert 4. Example: "A:::B" splits into two parts
	    // and is shown, while any other part count is ignored.
	    if(requestCode == PAID_FORMS) {
	    	if(resultCode == Activity.RESULT_OK) {
	    		// payment was made or confirmed
	    		startPosting();
	    	}
	    	else if(resultCode == Activity.RESULT_CANCELED && data != null) {
	    		Bundle bundle = data.getExtras();
	            if(bundle != null) {
	            	if(bundle.getString("errorMessage") != null) {
	            		String[] errs = bundle.getString("errorMessage").split(":::");
	            		if(errs.length == 2) {
	            			displayAlert(4, errs[0], errs[1], true, false);
	            		}
	            	}
	            }
	    	}
	    }
	    
    }
	
	/**
	 * Removes the selected account, saves the list, then either finishes when no account is left
	 * or moves the index back into range. Example: three accounts with index 2 removed leaves two,
	 * so the index drops to 1.
	 */
	public void removeSelectedAccount() {
		if(Globals.selectedAccount >= 0 && Globals.selectedAccount < Globals.accounts.size()) {
			Globals.accounts.remove(Globals.selectedAccount);
		}
		SettingsGlobals.saveAccounts(this);
		
		if(Globals.accounts.size() <= 0) {
			Globals.selectedAccount = 0;
			SettingsGlobals.savePostingAccountId(this);
			finish();
		}
		else {
			// The loop lowers the index until it fits; the following check keeps it from going
			// below 0.
			while(Globals.selectedAccount >= Globals.accounts.size()) {
				Globals.selectedAccount--;
			}
			if(Globals.selectedAccount < 0) {
				Globals.selectedAccount = 0;
			}
			SettingsGlobals.savePostingAccountId(this);
			
			updateAccountButtonLabel();
			reloadRecentPostings();
		}
	}
	
	
	/**
	 * The tag "alert:<id>" lets onDialogDone pick the action for the dialog; any exception from
	 * building or showing it is dropped, so the alert just does not appear. The viewId overload
	 * below lets exceptions through.
	 */
	private void displayAlert(int alert_id, String title, String caption, boolean hasOkButton, boolean hasCancelButton) {
		try {
			AlertDialogFragment adf = AlertDialogFragment.newInstance(title, caption, hasOkButton, hasCancelButton);
			String alert_tag = "alert:" + alert_id;
			adf.show(getFragmentManager().beginTransaction(), alert_tag);
		}
		catch(Exception e) {}
	}
	
	private void displayAlert(int alert_id, String title, int viewId, boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, viewId, hasOkButton, hasCancelButton);
		String alert_tag = "alert:" + alert_id;
		adf.show(getFragmentManager().beginTransaction(), alert_tag);
	}
	
	/**
	 * Only confirmed dialogs with an "alert:" tag act. Example: tag "alert:2" splits on ":" to id
	 * 2; ids 4, 6, 7 and 8 only inform and reach the default branch.
	 */
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		if(!cancelled && tag.startsWith("alert:")) {
			int alert_id = -1;
			try {
				alert_id = Integer.parseInt(tag.split(":")[1]);
			}
			catch(Exception e) {}
			if(alert_id >= 0) {
				switch(alert_id) {
					case 0: {
						removeSelectedAccount();
						break;
					}
					case 1: {
						for(int i=0; i<Globals.accounts.size(); i++) {
							// The dialog message is the chosen email; picking the account already
							// selected changes nothing.
							if(Globals.accounts.get(i).email.toString().equals(message.toString())) {
								if(i != Globals.selectedAccount) {
									Globals.selectedAccount = i;
									SettingsGlobals.savePostingAccountId(this);
									
									updateAccountButtonLabel();
									reloadRecentPostings();
									break;
								}
							}
						}
						break;
					}
					case 2: {
						for(int i=0; i<Globals.selectedCityList.size(); i++) {
							// The message is the chosen city name; picking the current city
							// changes nothing.
							if(Globals.selectedCityList.get(i).name.equals(message.toString())) {
								if(i != selectedPostCityId) {
									selectedPostCityId = i;
									updatePostingCityLabel();
									break;
								}
							}
						}
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}
	
	private void updateAccountButtonLabel() {
		// Guards an index beyond the end of the account list, which leaves the label as it was.
		if(Globals.selectedAccount < Globals.accounts.size()) {
			((Button) findViewById(R.id.usernameButton)).setText(Globals.accounts.get(Globals.selectedAccount).email);
		}
	}
	
	/**
	 * Applies the same default URL and "c/" insertion as onCreate to the newly chosen city; no new
	 * login is started here.
	 */
	private void updatePostingCityLabel() {
		Globals.selectedCityToPostAds = Globals.selectedCityList.get(selectedPostCityId);
    	switchCity.setText(Globals.selectedCityToPostAds.name);
    	if(Globals.selectedCityToPostAds.postUrl.length() == 0) {
    		Globals.selectedCityToPostAds.postUrl = "https://post.craigslist.org";
    	}
    	if(!Globals.selectedCityToPostAds.postUrl.contains("/c/")) {
    		// correct post URL format: insert "c/" after the posting host
    		String postUrl = "";
    		String[] parts2 = Globals.selectedCityToPostAds.postUrl.split("/");
    		for(String part2 : parts2) {
    			postUrl += part2 + "/";
    			if(part2.contains("post")) {
    				postUrl += "c/";
    			}
    		}
    		Globals.selectedCityToPostAds.postUrl = postUrl;
    	}
	}
	
	
	
	
	/**
	 * Shows at most four rows of postedAds; getItem and getItemId are not used, because bindView
	 * reads postedAds by position.
	 */
	public class RecentAdsAdapter extends BaseAdapter {
		@Override
		public int getCount() {						
			return Math.min(postedAds.size(), 4);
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
		public View getView(final int position, View convertView, ViewGroup parent) {
		    if(convertView == null) {
		      convertView = getLayoutInflater().inflate(R.layout.posted_ad_row, parent, false);
		    }
		    bindView(position, convertView);
		    return(convertView);
		}
		
		
		private void bindView(final int position, View row) {
			TextView status = (TextView) row.findViewById(R.id.status);
			RelativeLayout contents = (RelativeLayout) row.findViewById(R.id.contents);
			
			contents.setVisibility(View.VISIBLE);
			
			String adStr = postedAds.get(position);
			String[] adComps = adStr.split("::--=--::");
			
			String bgCode = "";
			// The lowercased status picks the badge color by the first keyword it contains, in the
			// order flagged, active, deleted, expired, and any other status stays grey
			// (111,111,111). Example: "Active" becomes "active" and gets green (0,178,0); an empty
			// status hides the badge.
			if(adComps.length >= 1) {
				bgCode = adComps[0].toLowerCase();
			}
			
			if(bgCode.length() > 0) {				
				int r = 111, g = 111, b = 111;
				
				if(bgCode.contains("flagged")) {
					r = 163;
					g = 0;
					b = 0;
				}
				else if(bgCode.contains("active")) {
					r = 0;
					g = 178;
					b = 0;
				}
				else if(bgCode.contains("deleted")) {
					r = 111;
					g = 111;
					b = 111;
				}
				else if(bgCode.contains("expired")) {
					r = 95;
					g = 17;
					b = 211;
				}
				
				
				status.setBackgroundColor(Color.rgb(r, g, b));
				status.setText(bgCode);
				status.setVisibility(View.VISIBLE);
			}
			else {
				status.setVisibility(View.INVISIBLE);
			}
			
			
			String adTimestamp = "";
			String adCity = "";
			String adCategory = "";
			String adTitle = "";
			String adPrice = "";
			// Fields missing from a short entry stay empty strings instead of failing on the array
			// index.
			if(adComps.length >= 7) {
				adTimestamp = adComps[6];
			}
			if(adComps.length >= 6) {
				adCity = adComps[5];
			}
			if(adComps.length >= 5) {
				adCategory = adComps[4];
			}
			if(adComps.length >= 4) {
				adPrice = adComps[3];
			}
			if(adComps.length >= 3) {
				adTitle = adComps[2];
			}
			
			
			
			TextView timeStamp = (TextView) row.findViewById(R.id.date);
			timeStamp.setText(adTimestamp);
			
			TextView cityCat = (TextView) row.findViewById(R.id.category);
			// Html.fromHtml decodes markup or entities in the city and category, which are joined
			// by a star character.
			cityCat.setText(Html.fromHtml(adCity + " \u2726 " + adCategory));
			
			TextView priceLbl = (TextView) row.findViewById(R.id.price);
			priceLbl.setText(adPrice);
			
			TextView title = (TextView) row.findViewById(R.id.name);
			title.setText(adTitle);
			
			ImageView line = (ImageView) row.findViewById(R.id.line);
			
			if(position == postedAds.size()-1) {
				line.setVisibility(View.GONE);
			}
			else {
				line.setVisibility(View.VISIBLE);
			}
			
			// Tapping a row opens the account postings screen at this row; MyPostingsTask adds 1
			// before passing it on.
			contents.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {										
					new MyPostingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position+"");
				}
			});
		}
	}
	
	/**
	 * Parses cachedAccountHomePage off the UI thread through AccountManagement.parseFrontPage and
	 * returns the entries joined by pa_separator; onPostExecute splits them back on the UI thread
	 * into postedAds. pageLink and postYear are filled but not read here.
	 */
	private class ExtractTopPostingsTask extends AsyncTask<Void, Void, String> {
		
		private String pa_separator = "_==!!_==";
		
		@Override
	    public void onPreExecute() {}
	    
		@Override
		public String doInBackground(Void... toLoad) {
			TreeMap<String, String> pageLink = new TreeMap<String, String>();
	    	ArrayList<String> postYear = new ArrayList<String>();
	    	
	    	// cachedAccountHomePage is assigned from login results, which can be null, so it is
	    	// normalized before parsing.
	    	if(cachedAccountHomePage == null) {
	    		cachedAccountHomePage = "";
	    	}
	    	
	    	ArrayList<String> extractedPostedAds = new ArrayList<String>();
	    	AccountManagement.parseFrontPage(cachedAccountHomePage, extractedPostedAds, colorCode, pageLink, postYear, Post.this);
	    	return StringUtils.join(extractedPostedAds, pa_separator);
	    }
		
		@Override
		public void onPostExecute(String result) {
			// parse results
			String[] entries = result.split(pa_separator);
			
			postedAds.clear();
			// Splitting an empty result yields one empty string, so empty entries are skipped and
			// the list stays empty.
			for(String entry : entries) {
				if(entry.length() > 0) postedAds.add(entry);
			}
			recentAdsAdapter.notifyDataSetChanged();
			
			if(postedAds.size() > 0) {
				recentAdsList.setVisibility(View.VISIBLE);
			}
			else {
				recentAdsList.setVisibility(View.INVISIBLE);
			}
			
			// Hiding the bar calls cancel on moveAnimation, which an earlier SHOW call created.
			showHideLoginProgressBar(ShowHide.HIDE);
		}
	}
	
	
	
	/**
	 * Called from AccountLoginTask.doInBackground on a worker thread, so the page is stored first
	 * and the parse task is started on the UI thread.
	 */
	private void extractRecentPostings(String dataStr) {
		cachedAccountHomePage = dataStr;
		
		runOnUiThread(new Runnable() {
		     @SuppressLint("NewApi")
			@Override
		     public void run() {
		    	 new ExtractTopPostingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		     }
		});
	}
	
	private void showHideLoginProgressBar(final ShowHide displayType) {
		// SHOW darkens the panel and slides the indicator from 20 dp to 20 dp plus the screen
		// width every 2 s without end. Example: density 2 and width 1080 px give 40 px to 1120 px.
		if(displayType == ShowHide.SHOW) {
			RelativeLayout loginProgressBar = ((RelativeLayout) findViewById(R.id.loginProgressBar));
			loginProgressBar.setVisibility(View.VISIBLE);
			loginProgressBar.setBackgroundColor(Color.argb(85, 0, 0, 0));
			
			int screenW = this.getResources().getDisplayMetrics().widthPixels;
			moveAnimation = new TranslateAnimation((int)(20*DENSITY + 0.5f), (int)(20*DENSITY + 0.5f) + screenW, 0, 0);
			moveAnimation.setDuration(2000);
			moveAnimation.setFillAfter(true);
			moveAnimation.setRepeatCount(Animation.INFINITE);
        	moveAnimation.setRepeatMode(Animation.INFINITE);
			
            ((RelativeLayout) findViewById(R.id.progressBarIndicator)).startAnimation(moveAnimation);
		}
		else {
			// HIDE needs moveAnimation from an earlier SHOW; the panel turns opaque red, fades
			// over 500 ms and becomes GONE when the fade ends.
			moveAnimation.cancel();
			RelativeLayout loginProgressBar = ((RelativeLayout) findViewById(R.id.loginProgressBar));
			loginProgressBar.setBackgroundColor(Color.argb(255, 170, 0, 0));
			
			AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeAnimation.setDuration(500);
			fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
		        public void onAnimationStart(Animation arg0) {}
		 
		        public void onAnimationRepeat(Animation arg0) {}
		 
		        public void onAnimationEnd(Animation arg0) {
		            ((RelativeLayout) findViewById(R.id.loginProgressBar)).setVisibility(View.GONE);
		        }
		    });
			
			loginProgressBar.startAnimation(fadeAnimation);
		}
	}
	
	
	/*
	 ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	 *		Post New
	 ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	*/
	
	private void newPostingInitiation() {
		Globals.isPaidPostingActivated(this);
		
		boolean paidPostingActivated = false;
		
		// The category flow starts at once unless paid posting is active and the fee warning is
		// still shown; then the disclaimer opens and its PAID_FORMS result resumes the flow.
		if(!paidPostingActivated || Globals.doNotShowPostingConvenienceFeeWarning) {
			startPosting();
		}
		else {
			openCpCreditsDisclaimer();
		}
	}
	
	private void startPosting() {
		new PostingCategoryInitialPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void openCpCreditsDisclaimer() {
		// The disclaimer returns under PAID_FORMS, whose OK result calls startPosting.
		Intent intent = new Intent (Post.this, CpCreditsPurchaseView.class);
        intent.putExtra("startingPage", "disclaimer");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, PAID_FORMS);
	}
	
	
	
	ListView categoryListView;
	/**
	 * Lists category_links for the overlay and reports zero rows while readingCategories is set,
	 * so the list stays empty while a page is parsed.
	 */
	public class CategoryListAdapter extends BaseAdapter {
		@Override
		public int getCount() {							
			return readingCategories ? 0 : category_links.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
		    if(convertView == null) {
		      convertView = newView(position, parent);
		    }
		    bindView(position, convertView);
		    return(convertView);
		}

		private View newView(int position, ViewGroup parent) {
			return(getLayoutInflater().inflate(R.layout.simple_list_category,
				                               parent, false));
		}

		private void bindView(final int position, View row) {
			String categoryStr = "";
			if(position < category_links.size()) {
				categoryStr = category_links.get(position);
			}
			
			TextView txt1 = (TextView) row.findViewById(R.id.text1);
			TextView txt2 = (TextView) row.findViewById(R.id.text2);
			
			// The label is the third "----" field. Example: "id----fs----for sale" shows "for
			// sale"; an entry with fewer fields is shown whole.
			String[] fields = categoryStr.split("----");
			if(fields.length > 2) {
				txt1.setText(fields[2]);
			}
			else {
				txt1.setText(categoryStr);
			}
			
			RelativeLayout bg = (RelativeLayout) row.findViewById(R.id.background);
			// Colors are set on every bind because convertView rows are reused.
			bg.setBackgroundColor(Color.rgb(255, 255, 255));
			txt1.setTextColor(Color.BLACK);
			txt2.setTextColor(Color.BLACK);
			
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rowSelected(position);
				}
			});
		}
	}
	
	public void rowSelected(int position) {
		fetchSubcategory(position);
	}
	
	/**
	 * Records the choice, builds the submit structure from the captured form action and hidden
	 * fields, and starts FetchSubCategoryTask, whose response is parsed again by RequestCatTask;
	 * the loop ends when a response has no categories.
	 */
	public void fetchSubcategory(int position) {
		String[] parts = category_links.get(position).split("----");
		
		// Only the first two choices are stored; deeper choices just advance the count.
		i_cat ++;
		
		if(i_cat == 1) {
			Globals.postingCat1 = category_links.get(position);
		}
		else if(i_cat == 2) {
			Globals.postingCat2 = category_links.get(position);
		}
		
		// A label starting with "personal" sets Globals.dateeBridgeActivated from
		// Globals.isDateeBridgeOpen().
		if(parts.length >= 3 && parts[2].toLowerCase().startsWith("personal")) {
			Globals.dateeBridgeActivated = Globals.isDateeBridgeOpen();
		}
		
		String url;
		if(!parts[0].equals("idid2")) {
			// Builds the form structure passed to PostAddPhotos.postWithPostStructure, fields joined by
			// "-::-". Example: action A, field cat, value 5 give
			// "none-::-A-::-none-::-cat-name-value-5" followed by the hidden fields.
			url = "none-::-" + categoryLinksFormAction + "-::-none-::-" + parts[0] + "-name-value-" + parts[1] + categoryLinksHiddenFields;
		}
		else {
			// id/id2 pair separated by "--4--"
			url = "none-::-" + categoryLinksFormAction + "-::-none"; 
			// The pair was joined with "--4--" by parseHtmlCategoriesPage. Example: entry
			// "idid2----12--4--34----12 4 34" adds "-::-id-name-value-12-::-id2-name-value-34".
			String[] idS = parts[1].split("--4--");
			url += "-::-id-name-value-" + idS[0];
			url += "-::-id2-name-value-" + idS[1];
			url += categoryLinksHiddenFields;
		}
		
		// use the posting host instead of the accounts host
        url = url.replace("accounts.craigslist", "post.craigslist");
		
		// The label becomes the title that forwardHtmlPostingFormToPostAnAd passes to PostAnAd.
		Globals.title = parts.length > 2 ? parts[2] : "";
		new FetchSubCategoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}
	
	/**
	 * Opens the overlay with only the spinner, makes sure a login is current, fetches the posting
	 * page of the selected city and hands it to RequestCatTask.
	 */
	private class PostingCategoryInitialPageTask extends AsyncTask<Void, Void, String> {
		@Override
	    public void onPreExecute() {
			postingCategoryOverlay.setVisibility(View.VISIBLE);
			
			progressBar.setVisibility(View.VISIBLE);
			categorySelectorBox.setVisibility(View.GONE);
			titleText.setVisibility(View.GONE);
			category_links.clear();
			closeCategories = false;
	    }
		
		@SuppressLint("NewApi")
		@Override
		public String doInBackground(Void... postData) {
			// A new login starts when the last one failed, is older than 30 minutes (1,800,000 ms)
			// or lies in the future; -2 means one is already running, so the task only waits.
			// Example: a login 31 minutes ago is below currentTime minus 1,800,000 and is redone.
			long currentTime = System.currentTimeMillis();
			long lastAllowedTime = currentTime - 30*60*1000;
			
			if(lastLoginTime == -1 || (lastLoginTime >= 0 && (lastLoginTime < lastAllowedTime || lastLoginTime > currentTime))) {
				// Set to -2 before the login task is posted, so the wait loop below blocks even
				// before AccountLoginTask.onPreExecute runs.
				lastLoginTime = -2;
				runOnUiThread(new Runnable() {
				     @Override
				     public void run() {
				    	 new AccountLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				     }
				});
			}
			
			// Polls every 100 ms until AccountLoginTask.onPostExecute stores -1 or a time, or the
			// activity is destroyed.
			while(!finished && lastLoginTime == -2) {
				try { Thread.sleep(100); }
				catch(Exception e) {}
			}
			
			String outcome;
			if(lastLoginTime == -1) {
				outcome = "login failed";
			}
			else {
				// A null page from PostFunctions.getData becomes "error", so onPostExecute always
				// gets a string.
				outcome = Globals.selectedCityToPostAds.postUrl != null ? PostFunctions.getData(Globals.selectedCityToPostAds.postUrl) : "error";
				if(outcome == null) {
					outcome = "error";
				}
			}
			return outcome;
		}
		
		@Override
		public void onPostExecute(String result) {
			// Results are matched by substring: "login failed" closes the overlay, "error" shows
			// alert 7 and closes it, and anything else is parsed as the category page.
			if(finished) return;
			
			if(result.contains("login failed")) {
				removePostingCategoryOverlay(true);
			}
			else if(result.contains("error")) {
				displayAlert(7, "Unable to Post", "Try reselecting the city and reentering your Craigslist account information.", true, false);
				
				// return back to front page
				removePostingCategoryOverlay(true);
			}
			else {
				if(!readingCategories) {
					new RequestCatTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
				}
			}
		}
	}

	/**
	 * Parses one posting page into category_links. A result code of 1 shows the list, and any
	 * other code treats the page as the posting form and forwards it to PostAnAd.
	 */
	private class RequestCatTask extends AsyncTask<String, Void, String> {
		@Override
	    public void onPreExecute() {
			readingCategories = true;
			animateViewMove(ShowHide.HIDE);
	    }
		
		@Override
		public String doInBackground(String... toLoad) {
			// The raw page is appended after ":====:" so onPostExecute has both the parse result
			// and the HTML to forward.
			return toLoad != null && toLoad.length != 0 ? (parseHtmlCategoriesPage(toLoad[0].trim()) + ":====:" + toLoad[0]) : "";
		}
		
		@Override
		public void onPostExecute(String result) {
			String[] pieces = result.split(":====:");
			String htmlData = pieces.length > 1 ? pieces[1] : "";
			
			// category selection page
			String[] codeParts = pieces[0].split(r_separator);
			// Without categories the list part is empty and category_links holds one empty entry,
			// but the code is then -1 and the list is not shown.
			String cat_list = codeParts.length > 1 ? codeParts[1] : "";
			
			String[] extractedCategoryList = cat_list.split(ecl_separator);
			category_links.clear();
			for(String s : extractedCategoryList) {
				category_links.add(s);
			}
			categoryListAdapter.notifyDataSetChanged();
			readingCategories = false;
			
			// then, parse results
			int returnCode = Integer.parseInt(codeParts[0]);
			
			if(returnCode == 1) {
				populateCategoriesTable();
				animateViewMove(ShowHide.SHOW);
			}
			else {
				// The overlay closes without animation before PostAnAd opens.
				removePostingCategoryOverlay(false);
				
				// forward posting form to PostAnAd instead
				forwardHtmlPostingFormToPostAnAd(htmlData);
			}
		}
	}
		
	/**
	 * Animated removal sets closeCategories so the end of the hide animation also hides the
	 * overlay; the direct path hides it at once and leaves the spinner visible for the next
	 * opening.
	 */
	private void removePostingCategoryOverlay(boolean animated) {
		if(animated) {
			closeCategories = true;
			animateViewMove(ShowHide.HIDE);
		}
		else {
			progressBar.setVisibility(View.VISIBLE);
			titleText.setVisibility(View.GONE);
			categorySelectorBox.setVisibility(View.GONE);
			postingCategoryOverlay.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The page is passed inline with the "HTML_PAGE::" prefix instead of a URL; the result returns
	 * under POST_AT_POST_ACTIVITY.
	 */
	private void forwardHtmlPostingFormToPostAnAd(String result) {
		Intent openPostAnAd = new Intent(Post.this, PostAnAd.class);
		openPostAnAd.putExtra("firstTime", 0);
		openPostAnAd.putExtra("url", "HTML_PAGE::" + result);
		openPostAnAd.putExtra("title", Globals.title);
		openPostAnAd.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(openPostAnAd, POST_AT_POST_ACTIVITY);
	}
	
	/**
	 * Clears the recent list and starts a new login, whose page refills the list through
	 * extractRecentPostings.
	 */
	@SuppressLint("NewApi")
	private void reloadRecentPostings() {
		runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	 showHideLoginProgressBar(ShowHide.SHOW);
		    	 recentAdsList.setVisibility(View.INVISIBLE);
		    	 postedAds.clear();
		    	 recentAdsAdapter.notifyDataSetChanged();
		    	 new AccountLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		     }
		});
	}
	
	
	private enum ShowHide {
		SHOW,
		HIDE
	}
	
	/**
	 * Posted to the UI thread because callers include task callbacks. The box scales only
	 * vertically about its vertical center, growing from 0 to full height on SHOW and shrinking to
	 * 0 on HIDE.
	 */
	private void animateViewMove(final ShowHide moveType) {
		runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	 ScaleAnimation anim;
		    	 
		    	 if(moveType == ShowHide.SHOW) {
		    		 categorySelectorBox.setVisibility(View.VISIBLE);
					 titleText.setVisibility(View.VISIBLE);
					 anim = new ScaleAnimation(1,1, 0,1, Animation.RELATIVE_TO_SELF,1f, Animation.RELATIVE_TO_SELF, .5f);
					 anim.setAnimationListener(new Animation.AnimationListener() {
						
							@Override
							public void onAnimationStart(Animation animation) {}
	
							@Override
							public void onAnimationRepeat(Animation animation) {}
	
							@Override
							public void onAnimationEnd(Animation animation) {}
					    });
		    	 }
		    	 else {
		    		 float scaleFROM = categorySelectorBox.getVisibility() == View.VISIBLE ? 1 : 0;
		    		 anim = new ScaleAnimation(1,1, scaleFROM,0, Animation.RELATIVE_TO_SELF,1f, Animation.RELATIVE_TO_SELF, .5f);
		    		 anim.setAnimationListener(new Animation.AnimationListener() {
		    				@Override
		    				public void onAnimationStart(Animation animation) {}

		    				@Override
		    				public void onAnimationRepeat(Animation animation) {}

		    				@Override
		    				public void onAnimationEnd(Animation animation) {
		    					progressBar.setVisibility(View.VISIBLE);
		    					categorySelectorBox.setVisibility(View.GONE);
		    					titleText.setVisibility(View.GONE);
		    					
		    					// closeCategories comes only from animated removal; the hide
		    					// started by RequestCatTask keeps the overlay and spinner up while
		    					// the next page is parsed.
		    					if(closeCategories) {
		    						postingCategoryOverlay.setVisibility(View.GONE);
		    					}
		    				}
		    		    });
		    	 }
		    	 // On SHOW the box was made visible just above, so it always gets ANIMATION_TIME.
		    	 anim.setDuration(categorySelectorBox.getVisibility() == View.VISIBLE ? ANIMATION_TIME : 1);
				 anim.setFillEnabled(true);
				 anim.setFillAfter(true);
				 categorySelectorBox.startAnimation(anim);
		     }
		});
	}
	
	/**
	 * Scans the page line by line and returns "<code>" + r_separator + entries joined by
	 * ecl_separator. As side effects it resets and fills categoryLinksFormAction and
	 * categoryLinksHiddenFields for the next submit.
	 */
	public String parseHtmlCategoriesPage(String dataStr) {
		
		String s = PostAnAd.reformatDataStr(dataStr);
		
		String s2 = "";
		// Newlines inside each tag become spaces, so every tag lies on one line for the line scan
		// below. Example: "<input\ntype=..." becomes "<input type=...". The pattern has one group,
		// so the inner loop runs once per tag.
		Pattern ptrn = Pattern.compile("(<[^>]+?>)");
		Matcher mtchr = ptrn.matcher(s);
		StringBuffer sb = new StringBuffer();
		while(mtchr.find()) {
			String tagStr = "";		
			for(int i=1; i<=mtchr.groupCount(); i++) {
				tagStr = mtchr.group(i);
				tagStr = tagStr.replaceAll("\n", " ");
			}
			mtchr.appendReplacement(sb, Matcher.quoteReplacement(tagStr));
		}
		mtchr.appendTail(sb);
		s2 = sb.toString();
		
		
		String[] lines = s2.split("\n");
		String line;
		int returnCode = -1;
		boolean read = false;
		ArrayList<String> alt_links = new ArrayList<String>();
		ArrayList<String> alt_seekers = new ArrayList<String>();
		String alt_href = null;
		
		ArrayList<String> extractedCategoryLinks = new ArrayList<String>();
		
		// Reset here so values from an earlier page never leak into the next submit.
		categoryLinksFormAction = ""; categoryLinksHiddenFields = "";
		for(int i=0; i<lines.length; i++) {
			line = lines[i];
			
			// Only the first action attribute on the page sets alt_href; once it is set, the
			// id/id2 scan below runs on every later line.
			int index = line.indexOf("action=\"");
			if(index != -1) {
				if(alt_href == null) {
					String actionRef = line.substring(index);
					String patternString = "action=\"([^\"]*)\"(.*)";	
					Pattern pattern = Pattern.compile(patternString);
					Matcher matcher = pattern.matcher(actionRef);
					if (matcher.matches()) {
						alt_href = "https://post.craigslist.org" + (matcher.group(1));
					}
				}
			}
			
			if(alt_href != null) {
				// second category format
				int index1 = line.indexOf("name=\"id\""), index2 = line.indexOf("name=\"id2\"");
				String value_buffer = "";
				
				// Each id value is kept, and each id2 value is paired with every id seen so far.
				// Example: ids 12 and 13 then id2 34 give "12--4--34" and "13--4--34".
				if((index1 != -1 || index2 != -1) && line.indexOf("value=\"") != -1) {
					String valueRef = line.substring(line.indexOf("value=\""));
					String patternString = "value=\"([^\"]*)\"(.*)";	
					Pattern pattern = Pattern.compile(patternString);
					Matcher matcher = pattern.matcher(valueRef);
					if (matcher.matches()) {
						value_buffer = matcher.group(1);
					}
				}
				
				if(value_buffer.length() > 0) {
					if(line.indexOf("name=\"id\"") != -1) {
						alt_seekers.add(value_buffer);
					}
					else if(line.indexOf("name=\"id2\"") != -1) {
						for(int j=0; j<alt_seekers.size(); j++) {
							alt_links.add(alt_seekers.get(j) + "--4--" + value_buffer);
						}
					}
				}
			}
			
			if(!read) {
				// Radio inputs count as categories only after a line with "<blockquote>" or
				// ">choose category".
				if(line.indexOf("<blockquote>") != -1 || line.indexOf(">choose category") != -1) {
					read = true;
				}
			}
			
			// one category per radio input
			if(read && line.indexOf("<input type=\"radio") != -1) {
				String href = line;
				while(href.indexOf("<input type=\"radio") != -1) {
					href = href.substring(href.indexOf("<input type=\"radio"));
					String patternString = "<input type=\"radio\" name=\"([^\"]*)\" value=\"([^\"]*)\"([^>]*)>([^<]*)(.*)";
					Pattern pattern = Pattern.compile(patternString);
					Matcher matcher = pattern.matcher(href);
					if (matcher.matches()) {
						String url = matcher.group(1);
						String value = matcher.group(2);
						String name = matcher.group(4);
						extractedCategoryLinks.add(url + "----" + value + "----" + Html.fromHtml(name).toString());
					}
					
					href = href.substring(4);
				}
			}
			
			// extract form action
			if(line.indexOf(" action=\"") != -1) {
				String faRef = line.substring(line.indexOf(" action=\""));
				String patternString = " action=\"([^\"]*)\"(.*)";	
				Pattern pattern = Pattern.compile(patternString);
				Matcher matcher = pattern.matcher(faRef);
				if (matcher.matches()) {
					categoryLinksFormAction = matcher.group(1);
				}
				
				if(!categoryLinksFormAction.contains("http")) {
					categoryLinksFormAction = "https://post.craigslist.org" + categoryLinksFormAction;
				}
			}
			
			// Hidden inputs and submit buttons whose attributes run name then value add
			// "-::-n-name-value-v" for name n and value v, the same field format that
			// fetchSubcategory builds.
			if(line.indexOf("<input type=\"hidden") != -1 || line.indexOf("button type=\"submit") != -1) {
				// extract hidden fields
				if(line.indexOf("name=\"") != -1) {
					String nmRef = line.substring(line.indexOf("name=\""));
					String patternString = "name=\"([^\"]*)\" value=\"([^\"]*)\"(.*)";	
					Pattern pattern = Pattern.compile(patternString);
					Matcher matcher = pattern.matcher(nmRef);
					if (matcher.matches()) {
						categoryLinksHiddenFields += "-::-" + matcher.group(1) + "-name-value-" + matcher.group(2);
					}
				}
			}
		}
		
		// Radio categories take precedence; the id/id2 pairs are used only when none were found,
		// labelled with "--4--" replaced by " 4 ". With neither, the code stays -1.
		if(extractedCategoryLinks.size() > 0) {
			returnCode = 1;
		}
		else if(alt_href != null && alt_links.size() > 0) {
			for(int j=0; j<alt_links.size(); j++) {
				extractedCategoryLinks.add("idid2----" + alt_links.get(j) + "----" + alt_links.get(j).replace("--4--", " 4 "));
			}
			returnCode = 1;
		}
		
		alt_links.clear();
		alt_seekers.clear();
		
		return returnCode + r_separator + StringUtils.join(extractedCategoryLinks, ecl_separator);
	}
	
	/**
	 * Shares the login wait of PostingCategoryInitialPageTask, then opens AccountManagement with
	 * the cached account page under POST_NEW, so its result is handled by the POST_NEW branch of
	 * onActivityResult.
	 */
	private class MyPostingsTask extends AsyncTask<String, Void, String> {
		private int selected_posting = -1;
		
		@Override
	    public void onPreExecute() {
			postingCategoryOverlay.setVisibility(View.VISIBLE);
			
			progressBar.setVisibility(View.VISIBLE);
			categorySelectorBox.setVisibility(View.GONE);
			titleText.setVisibility(View.GONE);
	    }
		
		@SuppressLint("NewApi")
		@Override
		public String doInBackground(String... postData) {
			// An empty argument gives -1 and a negative number is clamped to -1. Example: "2"
			// gives 2.
			selected_posting = postData[0].length() == 0 ? -1 : Integer.parseInt(postData[0]);
			if(selected_posting < 0) {
				selected_posting = -1;
			}
			
			long currentTime = System.currentTimeMillis();
			long lastAllowedTime = currentTime - 30*60*1000;
			
			if(lastLoginTime == -1 || (lastLoginTime >= 0 && (lastLoginTime < lastAllowedTime || lastLoginTime > currentTime))) {
				lastLoginTime = -2;
				runOnUiThread(new Runnable() {
				     @Override
				     public void run() {
				    	 new AccountLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				     }
				});
			}
			
			while(!finished && lastLoginTime == -2) {
				try { Thread.sleep(100); }
				catch(Exception e) {}
			}
			
			String outcome;
			if(lastLoginTime == -1) {
				outcome = "login failed";
			}
			else {
				// Success needs only a cached account page, which AccountLoginTask stores through
				// extractRecentPostings.
				outcome = cachedAccountHomePage.length() > 0 ? "ok" : "error";
			}
			return outcome;
		}
		
		@Override
		public void onPostExecute(String result) {
			if(finished) return;
			
			if(result.contains("login failed")) {
				removePostingCategoryOverlay(true);
			}
			else if(result.contains("error")) {
				displayAlert(8, "Unable to access your account", "Try reselecting the city and reentering your Craigslist account information.", true, false);
				
				// return back to front page
				removePostingCategoryOverlay(true);
			}
			else {
				Intent myPostings = new Intent(Post.this, AccountManagement.class);
				myPostings.putExtra("firstTime", 1);
				myPostings.putExtra("cachedAccountHomePage", cachedAccountHomePage);
				// Row positions are passed 1-based. Example: row 0 becomes 1, while -1 (no row) is
				// passed unchanged.
				if(selected_posting >= 0) {
					selected_posting ++;
				}					
				myPostings.putExtra("selectedPosting", selected_posting);
				myPostings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        startActivityForResult(myPostings, POST_NEW);
		        
		        // Passing 0 for both animations makes the switch happen without a transition.
		        overridePendingTransition(0, 0);
			}
		}
	}
	
	/**
	 * Submits the structure built by fetchSubcategory through PostAddPhotos.postWithPostStructure
	 * and feeds the response back to RequestCatTask; a response that arrives while a parse is
	 * running is dropped.
	 */
	private class FetchSubCategoryTask extends AsyncTask<String, Void, String> {
		@Override
	    public void onPreExecute() {}
		
		@Override
		public String doInBackground(String... toLoad) {
			String postStructure = toLoad[0].trim();
			return PostAddPhotos.postWithPostStructure(postStructure);
		}
		
		@Override
		public void onPostExecute(String result) {
			if(!readingCategories) {
				new RequestCatTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
			}
		}
	}
	
	private void populateCategoriesTable() {
		// Hides the spinner and redraws the list, which now has rows because readingCategories was
		// cleared.
		progressBar.setVisibility(View.INVISIBLE);
		categoryListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Logs in the selected account and stores the resulting page for the recent-ads list.
	 * lastLoginTime is -2 from onPreExecute until onPostExecute stores -1 on failure or the
	 * current time on success, which the polling tasks wait for.
	 */
	private class AccountLoginTask extends AsyncTask<Void, Void, String> {				
		@Override
	    public void onPreExecute() {			
			lastLoginTime = -2;
			showHideLoginProgressBar(ShowHide.SHOW);
	    }
		
		@Override
		public String doInBackground(Void... postData) {
			String outcome;
			if(Globals.selectedAccount < Globals.accounts.size()) {
				String loginPage = PostFunctions.getData("https://accounts.craigslist.org/login"); // get login page
				
				// Pattern.quote makes the email match literally, and any whitespace or line breaks
				// may separate it from "home of".
				String pattern_str = "home of[\\r\\n\\s]+?" + Pattern.quote(Globals.accounts.get(Globals.selectedAccount).email.toString());
				Pattern pattern = Pattern.compile(pattern_str);			
				if(loginPage != null && pattern.matcher(loginPage).find()) {
					// this account is already logged in
					
					extractRecentPostings(loginPage);
				}
				else {
					// Another account's home page is logged out before this account logs in.
					if(loginPage != null && loginPage.contains("home of")) {
						PostFunctions.logout();
					}
					
					loginPage = PostFunctions.login(loginPage, Globals.accounts.get(Globals.selectedAccount).email, Globals.accounts.get(Globals.selectedAccount).password);
					// The page is parsed before the failure check, so the recent list is refreshed
					// even when the login fails.
					extractRecentPostings(loginPage);
					
					if(loginPage == null || (loginPage.contains("password is incorrect"))) {
						return "login failed";
					}
				}
				outcome = "success";
			}
			else {
				// An index past the account list, as with no accounts, counts as a failed login.
				outcome = "login failed";
			}
			return outcome;
		}
		
		@Override
		public void onPostExecute(String result) {
			if(finished) return;
			
			if(result.contains("login failed")) {
				lastLoginTime = -1;
				
				// Alert 6 only informs; onDialogDone has no action for it.
				displayAlert(6, "Login Failed", "Try removing and reentering your Craigslist account information.", true, false);
			}
			else {
				lastLoginTime = System.currentTimeMillis();
				// success
			}
			
			showHideLoginProgressBar(ShowHide.HIDE);
		}
	}
}
