/*
 * Shows one classified listing full-screen as part of a pager over a result list: a photo gallery
 * on top, a scrolling text pane with contact rows, a bottom button bar, a notes overlay and an
 * optional inline ad. The listing arrives through a shared global reference, and its page is
 * fetched in the background; parsing on the UI thread fills the text, reply link, phone number and
 * image URLs. setUpView then rebuilds the layout. Two handler loops poll every 250 ms: one waits
 * for the parse before starting photo downloads, the other starts a download for each photo the
 * pager marks as needed. A random session id, copied into a global, tags every fetch and download
 * so results for a replaced listing are dropped. Moving to another listing goes out and comes back
 * through local broadcasts.
 */
package talmelia.pro.library;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import talmelia.pro.library.ads.cProListing;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;
import talmelia.pro.library.map.ShowSelectedOnMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Also acts as the callback for AlertDialogFragment results; each alert is tagged "alert:<id>" and
 * onDialogDone routes on that id.
 */
public class BackpageAdDisplay extends FragmentActivity 
       implements  View.OnClickListener, OnDialogDoneListener {

	/**
	 * Set from Globals.tempCProListingReference in onCreate and listingChanged, and cleared in
	 * onDestroy; most methods dereference it without a null check, relying on the guard in
	 * onCreate.
	 */
	public cProListing listing=null;
	/**
	 * Filled only by AMPAdRecieved from the third part of the ad broadcast; AMP_click and
	 * internalAMPbrowser open this address.
	 */
	private String AMP_clickUrl;
	/**
	 * Read once in onCreate; when true, AMP_click tries an external browser first and falls back
	 * to the in-app AMPView.
	 */
	private boolean ampExternalBrowser=false;

	TextView title;
	Button prev, next, back, saveNote, cancelNote;
	RelativeLayout notesLayout;
	RelativeLayout savedNotesBackground;
	ScrollView savedNotesLayout;
	EditText notesText;
	TextView savedNotesText;

	/**
	 * Position and time of the last ACTION_DOWN on the gallery, compared on ACTION_UP to tell a
	 * tap from a swipe.
	 */
	float pointX, pointY;
	long tapDownTime;
		
	/**
	 * Set in onResume and handed, with the current time, to SettingsGlobals.saveUsageTime in
	 * onPause.
	 */
	long entranceTime=0;
	/**
	 * Checked by both async tasks and both polling runnables, so that after onDestroy no more work
	 * starts and the loops stop rescheduling themselves.
	 */
	boolean onDestroyCalled=false;
	/**
	 * False until listingDownloadComplete runs; listingCheckerDeamon keeps polling only while this
	 * is false.
	 */
	boolean listingProcessed=false;
	boolean inLandscape=false;
	/**
	 * adRequested stops checkRefreshBannerAds from sending a second request; adReceived and
	 * adFailed decide in revealAdViewsHolder whether the ad area may open; adRevealWasCalled lets
	 * delayedAdViewReveal run once per setUpView.
	 */
	boolean adRequested=false;
	boolean adReceived=false;
	boolean adFailed=false;
	boolean adRevealWasCalled=false;
	
	/**
	 * Multiplied by 500 ms in delayedAdViewReveal; setupAdsParameters always ends by setting it to
	 * 0, so the reveal has no wait.
	 */
	private int AD_DELAY=0;
	
	/**
	 * Computed in onCreate from the global ad settings; when false, checkRefreshBannerAds only
	 * collapses the ad area.
	 */
	private boolean ALLOWED_TO_SHOW_ADS=false;
	
	private boolean exiting=false;
	
	/**
	 * Stays -1 until newSessionId runs; async tasks copy it when constructed and compare it again
	 * when they finish.
	 */
	private int sessionId=-1;
	
	private ViewPager topPhotoGallery=null;
	private RelativeLayout underTopPhotoGallery=null;
	private PagerAdapter photoGalleryAdapter = null;

	/**
	 * Gallery size in pixels, set by checkOrientation; textScrollHx is the text pane's current
	 * vertical scroll offset, updated by the scroll listener.
	 */
	int photoGalleryHx=0;
	int photoGalleryWx=0;
	int textScrollHx=0;
	
	/**
	 * Portrait gallery height is 0.45 of heightPx; landscape gallery width is 0.5 of heightPx (see
	 * checkOrientation).
	 */
	float photoGalleryHxFraction=0.45f;
	float photoGalleryWxFraction=0.5f;
	
    /**
     * Per-photo download state: photoRequested sets IMG_NEEDED, the photo checker or
     * downloadPhotos sets IMG_DOWNLOADING, and DownloadPhotoTask.onPostExecute sets
     * DOWNLOAD_COMPLETE.
     */
    enum PDS {IMG_NEEDED, IMG_DOWNLOADING, DOWNLOAD_COMPLETE};

	/**
	 * Keyed by photo index; a missing key means the pager has not asked for that photo yet.
	 */
	private HashMap<Integer, PDS> photoDownloadStatus=new HashMap<Integer,PDS>();
	
	/**
	 * Both polling loops reschedule themselves at these intervals, in milliseconds, on their own
	 * Handler.
	 */
	private int photoCheckerInterval=250;

	private int listingCheckerInterval=250;

	Handler photoCheckerHandler=null;
	Handler listingCheckerHandler=null;

	/**
	 * Parallel to imgUrls: downloadPhotos fills it with one null per URL so loadPhoto can set by
	 * index, and a null slot means not yet loaded, failed or released.
	 */
	ArrayList<Bitmap> photoBitmap=new ArrayList<Bitmap>();
	/**
	 * Time of the last programmatic text scroll or gallery rebuild; the page-scroll listener waits
	 * 500 ms after it before scrolling the text again.
	 */
	long lastSmoothScrollTime=0;

	private int photoGalleryImgCount=0;

    ScrollView textScrollView=null;
    RelativeLayout emptyHeader=null;
    RelativeLayout listingHolder=null;
    
    TranslateAnimation moveAnimation = null;
    TranslateAnimation listingDownloadingProgressAnimation = null;

	
	/**
	 * Zero-based position of this listing among nListings results, taken from the intent extras or
	 * from a BackpageListingChanged broadcast.
	 */
	int iListing=-1;
	int nListings=0;
	
	/**
	 * One Toast instance is reused for every message here; its duration is fixed by whichever call
	 * creates it first.
	 */
	Toast xToast=null;

	/**
	 * Set at the start of setUpView; delayedAdViewReveal measures the elapsed time from it.
	 */
	long timeMilli=0;
	/**
	 * Chosen at random in setupAdsParameters; decides whether the ad fires on ACTION_DOWN or on
	 * ACTION_UP.
	 */
	private boolean respondToOnDown=false;
	
	/**
	 * parseBackpageAd writes extractedImgUrls, and only FetchBackpageAd.onPostExecute copies them
	 * into imgUrls, which the pager and downloads read.
	 */
	private ArrayList<String> imgUrls=new ArrayList<String>();
	private ArrayList<String> extractedImgUrls=new ArrayList<String>();
	/**
	 * alreadyParsed gates getPhotoCount and photo downloads; currentlyParsing stops
	 * fetchAndParseBackpageAd from starting a second fetch while one runs.
	 */
	private boolean alreadyParsed=false;
	private boolean currentlyParsing=false;
	
	/**
	 * Filled by parseBackpageAd: phoneNumber holds only digits (10 or 7 of them) or is empty,
	 * replyTo is the reply link, and listing_location may carry a map link after
	 * Globals.complexLocationSeparator.
	 */
	private String phoneNumber="";
	private String replyTo="";
	private String listing_text="";
	private String listing_location="";

	/**
	 * Order matters: checkOrientation must run before the gallery sizes are applied below, and the
	 * session id must exist before any task is created. The finish guard comes after the ad setup,
	 * so that setup runs even for a listing that is then closed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.backpage_ad_display);

		// With no extras, nListings stays 0 and iListing stays -1, so the guard below finishes the
		// activity.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			nListings=extras.getInt("nListings",0);
			iListing=extras.getInt("iListing",-1);
		}
		
		// The listing object is handed over through a static global rather than the intent.
		this.listing=Globals.tempCProListingReference;

		// A new session id makes any task still running for a previous listing discard its result.
		newSessionId();

		// Ads are allowed only when the global switch allows them, this is not the paid build and
		// inline ads are active.
		ALLOWED_TO_SHOW_ADS=false;
		if (Globals.showAds(BackpageAdDisplay.this) && !Globals.PAID_VERSION && Globals.ACTIVE_ADMARKETPLACE_INLINE) {
			ALLOWED_TO_SHOW_ADS=true;
		}
		
		checkOrientation();

		setupAdsParameters();

		// When the activity closes here, no handlers, views or receivers have been set up, and
		// onDestroy copes with the null handlers.
		if (nListings==0 || this.listing==null || iListing<0) {
			finish();
			return;
		}
		
		listing_text=this.listing.text;
		listing_location=this.listing.location;

		// Download states start empty; each photo page adds its own entry when it is created.
		photoDownloadStatus.clear();
		
		// Both handlers are created on the UI thread, so the polling runnables posted to them run
		// there too.
		photoCheckerHandler=new Handler();
		listingCheckerHandler=new Handler();

		textScrollView=(ScrollView)findViewById(R.id.textScrollView);
		emptyHeader=(RelativeLayout) textScrollView.findViewById(R.id.emptyHeader);
		listingHolder=(RelativeLayout)textScrollView.findViewById(R.id.listingHolder);

		topPhotoGallery=(ViewPager)findViewById(R.id.topPhotoGallery);

		// Applies the sizes checkOrientation just computed; the view under the gallery is given
		// the same box.
		topPhotoGallery.getLayoutParams().width = photoGalleryWx;
		topPhotoGallery.getLayoutParams().height = photoGalleryHx;

		underTopPhotoGallery=(RelativeLayout)findViewById(R.id.underTopPhotoGallery);

		underTopPhotoGallery.getLayoutParams().width = photoGalleryWx;
		underTopPhotoGallery.getLayoutParams().height = photoGalleryHx;
		
    	topPhotoGallery.setPageTransformer(true, new ZoomOutPageTransformer());

       	// While a swipe is between 5% and 95% of a page, with the text scrolled more than 20 px,
       	// more than one image and over 500 ms since the last scroll, the portrait text pane
       	// scrolls back to the top so the changing photo is visible.
       	topPhotoGallery.setOnPageChangeListener(
   		    new ViewPager.SimpleOnPageChangeListener() {
		        @Override
		        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		        	if (positionOffset>0.05 && positionOffset<0.95) {
		        		long t=System.currentTimeMillis();
		        		if (textScrollHx>20 && imgUrls.size()>1 && (t-lastSmoothScrollTime)>500) {
		        			lastSmoothScrollTime=t;
		        			if (!inLandscape) textScrollView.smoothScrollTo(0, 0);
		        		}
		        	}
		        }
       		}
       	);
       	
		// Fades the header in as the text scrolls over the gallery: with a 900 px gallery and 450
		// px scrolled, alpha is 0.75*450/900 = 0.375. In landscape it stays 1, and past the
		// gallery height the last alpha is kept.
		textScrollView.getViewTreeObserver().addOnScrollChangedListener(
	  	  new ViewTreeObserver.OnScrollChangedListener() {
	  	    public void onScrollChanged() {
	  	    	textScrollHx=textScrollView.getScrollY();
	  	  	    if (emptyHeader!=null) {
	  	  	    	if (textScrollHx<photoGalleryHx) {
	  	  	  	    	float alpha=1.00f*0.75f*textScrollHx/photoGalleryHx;
	  	  	  	    	if (inLandscape) alpha=1;
	  	  	    		emptyHeader.setAlpha(alpha);
	  	  	    	}
	  	  	    }
	  	   	 }
	  	});
		
   		// The text pane lies over the gallery, so touches in the part of the gallery still showing
   		// are forwarded to the pager: with a 900 px gallery scrolled by 300 px, touches above y =
   		// 600 reach it. Returning false lets the scroll view handle the same event too.
   		textScrollView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					float openHx=photoGalleryHx-textScrollHx;
					float eventY;
					if (event==null) eventY=0;
					else eventY=event.getY();
					if (eventY<openHx && !inLandscape) 
						try {
							topPhotoGallery.dispatchTouchEvent(event);
						} catch (Exception e) {
						}
					return false;
				}
   		});
		
		// A release within 20 px and 250 ms of the press counts as a tap and opens the full-screen
		// gallery at the current photo; returning false leaves swipes to the pager.
		topPhotoGallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action=event.getActionMasked();
				switch(action) {
		    		case (MotionEvent.ACTION_DOWN) :
		    			pointX=event.getX();
		    			pointY=event.getY();
		    			tapDownTime=event.getEventTime();
		    			break;
		    		case (MotionEvent.ACTION_UP) :
		    			float distX = event.getX() - pointX;
			            float distY = event.getY() - pointY;
		    			double dist=Math.sqrt(distX*distX+distY*distY);
			            long deltaT=event.getEventTime()-tapDownTime;
			            if (dist<20 && deltaT<250) //this is a tap
			            	photoGallery(topPhotoGallery.getCurrentItem());
		    			break;
		    		default:
		    			break;
				}
				return false;
			}
		});

		textScrollView.findViewById(R.id.flagButton).setOnClickListener(this);
		textScrollView.findViewById(R.id.originalViewButton).setOnClickListener(this);

		next=(Button)findViewById(R.id.next);
		next.setOnClickListener(this);
		prev=(Button)findViewById(R.id.prev);
		prev.setOnClickListener(this);

		textScrollView.findViewById(R.id.flagButton).setVisibility(View.VISIBLE);

		    // The ad view consumes DOWN and UP and fires a click on exactly one of them, depending
		    // on respondToOnDown; every other action is left unconsumed.
		    RelativeLayout adMarketView=(RelativeLayout) findViewById(R.id.adMarketView);
		    if (adMarketView!=null)  
		    	adMarketView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						        boolean consumed = true;
								switch (event.getAction()) {
							        case MotionEvent.ACTION_DOWN:
							        	if (respondToOnDown) AMP_click();
						            	break;
									case MotionEvent.ACTION_UP:
										if (!respondToOnDown) AMP_click();
							        	break;
							        default:
						            	consumed = false;
						        }

						        return consumed;
					}
		    	});

	       ((TextView)findViewById(R.id.AMPlogo)).setText(Globals.ampSignature);

	       // Chosen once per screen; the in-app or external browser choice does not change when
	       // the listing changes.
	       ampExternalBrowser=Globals.shouldUseAmpExternalBrowser();

	       back=(Button)findViewById(R.id.back);
			back.setOnClickListener(this);

		saveNote=(Button)findViewById(R.id.add);
		saveNote.setOnClickListener(this);
		
		cancelNote=(Button)findViewById(R.id.noteCancel);
		cancelNote.setOnClickListener(this);

		notesLayout=(RelativeLayout)findViewById(R.id.noteLayout);

		notesLayout.setVisibility(View.GONE);
		notesLayout.setOnClickListener(this);

		notesText=(EditText)findViewById(R.id.noteText);

		savedNotesText=(TextView)findViewById(R.id.savedNoteText);

		savedNotesLayout=(ScrollView)findViewById(R.id.savedNoteLayout);
		savedNotesLayout.setVisibility(View.GONE);

		savedNotesBackground=(RelativeLayout)savedNotesLayout.findViewById(R.id.savedNoteBackground);
		savedNotesBackground.setOnClickListener(this);

		((Button)findViewById(R.id.callText)).setOnClickListener(this);
		((Button)findViewById(R.id.email)).setOnClickListener(this);
		((Button)findViewById(R.id.map)).setOnClickListener(this);
		((Button)findViewById(R.id.share)).setOnClickListener(this);

		title=(TextView)findViewById(R.id.title);
		
		// Receives ad content and listing-change notices; the receiver is removed again in
		// onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("InlistingAMPAd");
		filter.addAction("BackpageListingChanged");
		LocalBroadcastManager lbm=LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(mMessageReceiver, filter);

		// setUpView runs before the fetch starts, so alreadyParsed is still false and it starts
		// the listing checker and the loading indicator.
		setUpView();
	       
		// Calling run directly does the first photo check at once; the runnable then reposts
		// itself every photoCheckerInterval.
		photoCheckerDeamon.run();
		fetchAndParseBackpageAd();
}

	/**
	 * Handles rotation in place: the sizes are recomputed and the gallery, text pane and buttons
	 * rebuilt, without a new activity or a new fetch.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig); //auto rotate

		 checkOrientation();
		 layoutReset();
		 
    	 // Landscape shows the header fully opaque; in portrait it starts transparent and the
    	 // scroll listener fades it back in.
    	 emptyHeader.setAlpha(inLandscape ? 1 : 0);
    	 
    	 textScrollView.smoothScrollTo(0,0);
			
		 checkRefreshBannerAds();
	}

	
    /**
     * Replacing the adapter throws away the pager's old fragments, so every page is rebuilt at the
     * current gallery size. The adapter is attached only when there are photos, so before the
     * parse the pager stays empty.
     */
    private void layoutReset() {

		lastSmoothScrollTime=System.currentTimeMillis();
		
		// Removing the adapter first detaches the old pages before the new adapter is created.
		topPhotoGallery.setAdapter(null);
		photoGalleryAdapter = new PhotoSlidePagerAdapter(getSupportFragmentManager());
	    // getPhotoCount is 0 until a parse has finished, so nothing is attached during loading.
	    if (getPhotoCount()>0) {
	    	topPhotoGallery.setAdapter(photoGalleryAdapter);
	    }
		lastSmoothScrollTime=System.currentTimeMillis();
	    
		adjustTopPhotoGallery();

	    resetTextScrollView();

	    resetBottomButtons();
    }
    
	/**
	 * The first call after setUpView sends an ad request; later calls, such as the one made when
	 * an ad arrives, only schedule the reveal. When ads are not allowed, the ad area is just
	 * collapsed.
	 */
	private void checkRefreshBannerAds() {
		if (ALLOWED_TO_SHOW_ADS) {
		   	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
					// adRequested is cleared in setUpView and set again in AMP_click, which sends
					// its own request.
					if (!adRequested) {
						adRequested=true;
						adReceived=false;
						// Type 0 asks for the inline ad and requests a fresh one unless inline
						// caching is on; type 1 has no branch body and does nothing.
						if (Globals.adsType2==0) {
							boolean refreshAd=false;
							if (!Globals.CACHE_INLISTING) refreshAd=true;
							requestAdMarketplace(refreshAd);
						} else if (Globals.adsType2==1) {
							
						}
					} else {
						delayedAdViewReveal(); // ad was already requested
					}
	    		}
		   	});
		}
		else revealAdViewsHolder(false); // ads are not allowed
	}

	/**
	 * Starts the usage-time window that onPause closes.
	 */
	@Override
    protected void onResume() {
		super.onResume();
		entranceTime=System.currentTimeMillis();
	}
	@Override
    protected void onPause() {
		// Saves the time spent since the matching onResume before the pause goes on.
		SettingsGlobals.saveUsageTime(this, entranceTime, System.currentTimeMillis());
		super.onPause();
	}

    /**
     * Sets the destroyed flag first so running tasks and loops stop, then removes the polling
     * callbacks, releases bitmaps and drops both references to the listing.
     */
    @Override
    protected void onDestroy() {

    	// Read by the background download and fetch tasks and by both polling runnables.
    	onDestroyCalled=true;
    	
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver); // Unregister since the activity is about to be closed.
    	
		if (photoCheckerHandler!=null)
			photoCheckerHandler.removeCallbacks(photoCheckerDeamon);
		if (listingCheckerHandler!=null)
			listingCheckerHandler.removeCallbacks(listingCheckerDeamon);

		// Clears download states and photo slots so that no pending page triggers a new download.
		stopLoadingPhotos();
    	
    	// The global reference is cleared too, so a later screen cannot pick up this listing by
    	// mistake.
    	this.listing=null;
    	Globals.tempCProListingReference=null;
    	super.onDestroy();
    }

	/**
	 * The bitmap slots are set to null but the list keeps its length, so indexes used by pending
	 * loadPhoto callbacks stay in range.
	 */
	private void stopLoadingPhotos() {
		if (photoDownloadStatus!=null)
			photoDownloadStatus.clear();
    	if (imgUrls!=null)
    		for (int i_photo=0; i_photo<imgUrls.size(); i_photo++)
    			if (i_photo<photoBitmap.size())
    				photoBitmap.set(i_photo, null);
	}


	/**
	 * Back first closes the email/recaptcha overlay if it is showing and only otherwise leaves the
	 * screen. Menu opens CProMenuView with options joined by "--::--"; the choice returns under
	 * request code 9012.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  boolean keyHandlingDone=true;
	  if (keyCode == KeyEvent.KEYCODE_BACK) {
		  RelativeLayout emailOverlay=(RelativeLayout)findViewById(R.id.emailOverlay);
		  // The overlay is opened by backpageReply.
		  if (emailOverlay.getVisibility()==View.VISIBLE) { // go back from recaptcha in email overlay
			  emailOverlay.setVisibility(View.INVISIBLE);
		  } else returnToResults();
	  } else if (keyCode == KeyEvent.KEYCODE_MENU) {
		  Intent intent = new Intent(this, CProMenuView.class);
		  intent.putExtra("options", "Share / Reply--::--Show on Map--::--Flag--::--Show Original");
		  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		  startActivityForResult(intent, 9012);
	  } else keyHandlingDone=super.onKeyDown(keyCode, event);
	  return keyHandlingDone;
	}


	/**
	 * Hides prev on the first listing and next on the last: for iListing 0 of 3, prev is gone and
	 * next shows; for iListing 2 of 3, next is gone.
	 */
	private void prevNextButtonVisibility() {
    	if (iListing>0) prev.setVisibility(View.VISIBLE);
    	else prev.setVisibility(View.GONE);
    	if (iListing<(nListings-1)) next.setVisibility(View.VISIBLE);
    	else next.setVisibility(View.GONE);
    }
    
	/**
	 * Runs from onCreate, after each finished parse and after a listing change. It resets the ad
	 * flags and asks for an ad, rebuilds the layout, marks the listing as seen and, while the page
	 * is still unparsed, starts the listing checker and the loading bar.
	 */
	public void setUpView() {
		timeMilli=System.currentTimeMillis();

		
    	adReceived=false;
    	adFailed=false;
    	adRequested=false;
    	adRevealWasCalled=false;
    	
    	// The ad area is collapsed before the new request so an old ad does not show over the new
    	// listing.
    	revealAdViewsHolder(false);
    	checkRefreshBannerAds();

    	textScrollView.smoothScrollTo(0,0);

    	layoutReset();
    	
    	//update title
    	title.setText((iListing+1)+" / "+nListings);

    	prevNextButtonVisibility();

    	// finish does not return here, so the rest of the method still runs; only the null checks
    	// below protect it.
    	if (nListings==0 || this.listing==null) 
        	finish();
		
		// Records the posting id so the listing counts as already seen.
		if (this.listing!=null && this.listing.posting_id!=null)
			SettingsGlobals.saveAlreadySeenAds(this.listing.posting_id, BackpageAdDisplay.this, true);
    	
    	// Reset so the checker loop started below, or one still running from an earlier call,
    	// calls listingDownloadComplete once the parse is done.
    	listingProcessed=false;
    	if (this.listing!=null) {
    		// After a parse this branch is skipped: the checker started by the earlier setUpView
    		// is still polling and on its next tick sees alreadyParsed and finishes the load.
    		if (!alreadyParsed) {
    			listingCheckerDeamon.run();
    			startListingLoadingProgressIndicator();
    		}
    	} else {
    		listingDownloadComplete();
    	}
	}

    /**
     * Runs once per parse via listingCheckerDeamon: sets listingProcessed so the loop stops,
     * rebuilds the layout with the parsed data, hides the loading bar and starts the first photo
     * download.
     */
    private void listingDownloadComplete() {
    	listingProcessed=true;
		layoutReset();
		
		stopListingLoadingProgressIndicator();
		
		downloadPhotos();
    }

    /**
     * Any running animation is cancelled first so only one sweep runs. The indicator then slides
     * from 20 dp to screen width plus 20 dp over 2 s, repeating until stopped.
     */
    private void startListingLoadingProgressIndicator()
    {
    	// A second start, as when changeListing is followed by setUpView, would otherwise leave an
    	// orphaned infinite animation.
    	if (listingDownloadingProgressAnimation!=null) {
    		listingDownloadingProgressAnimation.cancel();
    		listingDownloadingProgressAnimation=null;
    	}
    	
    	RelativeLayout loadingProgressBar = (RelativeLayout)findViewById(R.id.listingLoadingProgressBar);
    	RelativeLayout progressIndicator = (RelativeLayout)findViewById(R.id.listingLoadingProgressBarIndicator);

        if (loadingProgressBar!=null && progressIndicator!=null) {
            loadingProgressBar.setVisibility(View.VISIBLE);
     		loadingProgressBar.setBackgroundColor(Color.argb(85, 0, 0, 0));

            // Offsets are in pixels; 20 dp is converted with the screen density and rounded by
            // adding 0.5 before the int cast.
            listingDownloadingProgressAnimation = new TranslateAnimation(
            		(int)(20 * Globals.density + 0.5),  
            		Globals.widthPx + (int)(20 * Globals.density + 0.5), 0.0f, 0.0f);
            listingDownloadingProgressAnimation.setDuration(2000);
            listingDownloadingProgressAnimation.setFillAfter(true);
            listingDownloadingProgressAnimation.setRepeatCount(Animation.INFINITE);
            listingDownloadingProgressAnimation.setRepeatMode(Animation.INFINITE);
            progressIndicator.startAnimation(listingDownloadingProgressAnimation);
        }
    }
    
    /**
     * Safe to call when nothing is running; both the cancel and the view lookups are null-guarded.
     */
    public void stopListingLoadingProgressIndicator() {
        if (listingDownloadingProgressAnimation!=null) {
        	listingDownloadingProgressAnimation.cancel();
    		listingDownloadingProgressAnimation=null;
        }
        RelativeLayout loadingProgressBar = (RelativeLayout)findViewById(R.id.listingLoadingProgressBar);
        RelativeLayout progressIndicator = (RelativeLayout)findViewById(R.id.listingLoadingProgressBarIndicator);
        if (loadingProgressBar!=null && progressIndicator!=null) {
        	progressIndicator.clearAnimation();
        	loadingProgressBar.setVisibility(View.GONE);
        }
    }


    
    /**
     * Only shows a thank-you alert; alert id 0 has no branch in onDialogDone.
     */
    private void flagButton() {
    	displayAlert(0,"Thanks for flagging this listing!","If you flagged by mistake - don't worry, it takes more than one flag to affect a posting!",true,false);
    }

    
	/**
	 * Dispatches every click set up in onCreate by view id. Call/text and share open choice alerts
	 * whose options are separated by "::" and are matched by their prefix in onDialogDone.
	 */
	@Override
	public void onClick(View v) {
	   int buttonId=v.getId();
	   // With no parsed phone number, the button shows a toast instead of the alert.
	   if (buttonId==R.id.callText) {
		   if (phoneNumber.length()>0) {
			   String formattedPhoneNumber;
			   if (phoneNumber.equals("")) formattedPhoneNumber="";
			   else formattedPhoneNumber=PhoneNumberUtils.formatNumber(phoneNumber);
			   // Alert 10 offers "Call …" and "Text …"; onDialogDone matches those prefixes.
			   displayAlert(10,"Call / Text Poster","Call "+formattedPhoneNumber+"::Text "+formattedPhoneNumber,false,true);
		   } else {
			   if (xToast==null) xToast=Toast.makeText(this,"", Toast.LENGTH_LONG);
			   xToast.setText("No listed phone number");
			   xToast.show();
		   }
		} else if (buttonId==R.id.share) {
			displayAlert(9,"Share Posting","Email Posting::Text Posting::Original View",false,true);
		} else if (buttonId==R.id.email) {
			if (replyTo.length()>0)
				backpageReply();
			else {
			   if (xToast==null) xToast=Toast.makeText(this,"", Toast.LENGTH_LONG);
			   xToast.setText("No listed email address");
			   xToast.show();
			}
		} else if (buttonId==R.id.map) {
			if (listing_location.length()==0)
				displayAlert(7,"","No posted location",true,false);
			else showOnMap();
		} else if (buttonId==R.id.back) {
			returnToResults();
		} else if (buttonId==R.id.next) {
        	changeListing(1);
		} else if (buttonId==R.id.prev) {
        	changeListing(-1);
		} else if (buttonId==R.id.noteCancel) {
        	notesLayout.setVisibility(View.GONE);
		} else if (buttonId==R.id.add) { //saveNote
        	notesLayout.setVisibility(View.GONE);
        	// The note is stored on the shared listing object itself.
        	listing.notes=notesText.getText().toString();
        	//hide keyboard from notes
        	InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(notesText.getWindowToken(), 0);
        	
        	if (listing.notes.length()>0) {
        		savedNotesLayout.setVisibility(View.VISIBLE);
        		savedNotesText.setText(listing.notes);
        	} else {
        		savedNotesLayout.setVisibility(View.GONE);
        	}
        	// Persists the app's saved listings; then the text pane is re-laid out because the
        	// saved-note box may have appeared or vanished.
        	SettingsGlobals.saveFavorites(BackpageAdDisplay.this);
			resetTextScrollView();
		} else if (buttonId==R.id.flagButton) {
			flagButton();
		} else if (buttonId==R.id.originalViewButton) {
			showOriginalPage();
		}
	}

	/**
	 * The map screen reads the listing's location, title and URL from globals rather than intent
	 * extras; without Google Play services only a toast is shown.
	 */
	private void showOnMap() {
		if (Globals.isGooglePlayAvailable(this)) {
			// listing_location may hold the plain location, a map link after
			// Globals.complexLocationSeparator, or both.
			Globals.xAdLocation=listing_location;
			Globals.xAdTitle=this.listing.title;
			Globals.xAdURL=this.listing.listing_url;
			
			Intent showOnMapIntent = new Intent(this, ShowSelectedOnMap.class);
			startActivity(showOnMapIntent);
		} else {
			if (xToast==null) xToast=Toast.makeText(this,"", Toast.LENGTH_SHORT);
			xToast.setText("Please install Google Play Services to use Maps");
			xToast.show();
		}
	}

	/**
	 * Hands every image URL to the full-screen gallery as one string joined by "-:-", plus the
	 * index to open first.
	 */
	private void photoGallery(int i_photo) {
		// Uses imgUrls, so before parsing the gallery receives an empty list.
		String url_list=StringUtils.join(imgUrls,"-:-");
		Intent photoGallery = new Intent(this, PhotoGallery.class);
		photoGallery.putExtra("url_list", url_list);
		photoGallery.putExtra("starting_photo", i_photo);
		startActivity(photoGallery);
	}


	/**
	 * Returns this listing's index so the results screen can show the listing last viewed.
	 */
	private void returnToResults() {
		exiting=true;
		Intent returnIntent = new Intent();
		returnIntent.putExtra("listingId",iListing);
		setResult(RESULT_OK,returnIntent);     
		finish();
	}
	

	/**
	 * Handles three request codes: 9012 is the menu from onKeyDown, 9014 brings MainScreen_cPro
	 * back to the front, and 9017 is the return from the ad browser.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==9012 && resultCode==RESULT_OK && data!=null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
			  if (extras.getString("selected_option")!=null) {
			     View buttonToClick=null;
			     String selectedOption=extras.getString("selected_option");
			     // The menu option is matched by substring; Reply and Map run through the matching
			     // bottom-bar button's click, Flag and Original call their handlers directly.
			     if (selectedOption.contains("Reply"))
			    	 buttonToClick=findViewById(R.id.email);
			     else if (selectedOption.contains("Map"))
			    	 buttonToClick=findViewById(R.id.map);
			     else if (selectedOption.contains("Flag")) {
			    	 buttonToClick=null;
			    	 flagButton();
			     }
			     else if (selectedOption.contains("Original")) showOriginalPage();
			     if (buttonToClick!=null && buttonToClick.isClickable()) buttonToClick.performClick();
			  }
			}
		}
		// Clear-top plus single-top reuses an existing main screen and closes the activities above
		// it.
		if (requestCode==9014 && resultCode==RESULT_OK) {
			Intent intent = new Intent(this, MainScreen_cPro.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		// Coming back from the ad page re-runs the ad check; AMP_click has already requested a new
		// ad.
		if (requestCode==9017) {
			adMarketplaceWebViewReturn();
		}

	}

   /**
    * Builds a subject with "Re: " or "Fwd: " from the HTML-stripped title and a body with the
    * listing URL, plus the app signature in the free build. A forward opens the system mail
    * chooser; a reply goes to EmailTemplate as one string.
    */
   public void email(boolean isReply) {
    if (isReply && replyTo.equals("")) displayAlert(5,"","No posted email address",true,false);
	else {
    	String emailAddress="";
    	String subject=Html.fromHtml(this.listing.title).toString();
    	String msg;
    	if (isReply) emailAddress=replyTo;
    	// The title is HTML-decoded first, so entities in it do not show up in the subject.
    	if (isReply) subject="Re: "+subject;
    	else subject="Fwd: "+subject;
   	   	msg="\n\n"+(this.listing.listing_url);
   	   	// The body starts with two blank lines ahead of the URL.
   	   	if (!Globals.PAID_VERSION) msg=msg+"\n\n"+Globals.appSignature(true);

    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    	emailIntent.setType("message/rfc822");
    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ emailAddress });
    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
    	if (!isReply)
    		try {
    			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    		} catch (ActivityNotFoundException ex) {
       			if (xToast==null) xToast=Toast.makeText(this,"", Toast.LENGTH_SHORT);
      			xToast.setText("Email not supported");
      			xToast.show();
    		}
    	else {
       	    // Address, subject and body are joined by "-==!==-" for EmailTemplate to split.
       	    String emailDataStr=(emailAddress+"-==!==-"+subject+"-==!==-"+msg);
    		emailTemplateResponse(emailDataStr);
    	}
	 }
   }

	private void emailTemplateResponse(String emailDataStr) {
		Intent intent = new Intent(this, EmailTemplate.class);
		intent.putExtra("emailDataStr", emailDataStr);
		startActivity(intent);
	}

   /**
    * Dials directly with ACTION_CALL only when permission 1 is granted; without it nothing
    * happens, and a missing dialer shows a toast.
    */
   public void callPoster() {
	   if (Globals.persmissionGranted(this,1)) 
	   try {
		 	// phoneNumber holds digits only, as extractPhoneNumber returns.
		 	startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + this.phoneNumber)));
	   } catch (Exception ex) {
		   if (xToast==null) xToast=Toast.makeText(BackpageAdDisplay.this,"", Toast.LENGTH_SHORT);
		   xToast.setText("Calling is not supported on this device");
		   xToast.show();
	   }
   }

   public void textPoster() {
	 // The HTML entity for "$" in the stored price is replaced so the price reads normally in the
	 // text.
	 String smsBody="\n\n"+"Re: "+Html.fromHtml(this.listing.title).toString()+" - "+this.listing.price.replace("&#x0024;", "$")+"\n"+(this.listing.listing_url);
	 if (!Globals.PAID_VERSION) smsBody=smsBody+"\n\n"+Globals.appSignature(true);
	 sendText(this.phoneNumber,smsBody);
   }

   public void textForward() {
	 String smsBody="\n\n"+Html.fromHtml(this.listing.title).toString()+" - "+this.listing.price.replace("&#x0024;", "$")+"\n"+(this.listing.listing_url);
	 if (!Globals.PAID_VERSION) smsBody=smsBody+"\n\n"+Globals.appSignature(true);
	 sendText("",smsBody);
   }

   /**
    * Opens an SMS composer with the given body after permission 2 is granted; an empty toContact
    * leaves the recipient blank, which textForward uses.
    */
   @TargetApi(Build.VERSION_CODES.KITKAT)
   public void sendText(String toContact, String text) {
	   if (Globals.persmissionGranted(this,2)) {
		   Intent intent;
		   // From KitKat on, SENDTO with an smsto: URI limits handlers to SMS apps, and the
		   // default SMS app is chosen directly when there is one.
		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			   String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
			   // Uri.encode escapes the number so characters in it cannot break the URI.
			   intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+Uri.encode(toContact)));  // This ensures only SMS apps respond
		       intent.putExtra("sms_body", text);
		       if (defaultSmsPackageName != null)  // Can be null in case that there is no default, then the user would be able to choose any app that supports this intent.
		       {
		           intent.setPackage(defaultSmsPackageName);
		       }
		   }
		   else // pre-KitKat
		   {
			   // Older devices get the generic SMS/MMS view intent, which needs the address and
			   // body as extras.
			   intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("sms:" + Uri.encode(toContact)));
			   intent.setType("vnd.android-dir/mms-sms");
			   intent.putExtra("address", toContact);
			   intent.putExtra("sms_body", text);
		   }
		   try {
		       startActivity(intent);
		   } catch (Exception ex) {
	       	   if (xToast==null) xToast=Toast.makeText(BackpageAdDisplay.this,"", Toast.LENGTH_SHORT);
	           xToast.setText("Texting is not supported on this device");
	           xToast.show();
		   }
	   }
   }


   
     /**
      * The alert id goes into the fragment tag "alert:<id>", which is how onDialogDone learns
      * which alert closed.
      */
     private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
	      AlertDialogFragment adf=AlertDialogFragment.newInstance(title,message,hasOkButton,hasCancelButton);
	      adf.show(getFragmentManager().beginTransaction(),"alert:"+alert_id);
     }
     
     private void displayAlert(int alert_id, String title, int viewId, boolean hasOkButton, boolean hasCancelButton) {
	      AlertDialogFragment adf=AlertDialogFragment.newInstance(title,viewId,hasOkButton,hasCancelButton);
	      adf.show(getFragmentManager().beginTransaction(),"alert:"+alert_id);
     }

	/**
	 * Acts only on confirmed alerts tagged "alert:"; a tag without a number gives -1 and is
	 * ignored. Ids 9 (share), 10 (call/text) and 22 (rating) are handled; other ids fall through
	 * the switch.
	 */
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		if (!cancelled && tag.startsWith("alert:")) {
			int alert_id=-1;
			try {
				// For the tag "alert:10", split(":")[1] is "10".
				alert_id=Integer.parseInt(tag.split(":")[1]);
			} catch (Exception ex) {}
			// The chosen option text arrives as message and is matched by prefix, e.g. "Call
			// 555-1234" starts with "Call".
			if (alert_id>=0)
				switch(alert_id) {
				case 9: //share this listing
				    if (message.toString().startsWith("Email")) { //email
    	                email(false);
				    } else if (message.toString().startsWith("Text")) { //text
				    	textForward();
				    }
				    else if (message.toString().startsWith("Original")) { //original view
				    	showOriginalPage();
				    }
					break;
				case 10: //callText
				    if (message.toString().startsWith("Call")) { //call
				       callPoster();
				    } else if (message.toString().startsWith("Text")) { //text
				       textPoster();
				    }
					break;
				// The message looks like "embeddedButton:<view id>"; any id other than the two
				// known buttons, including a failed parse, counts as declining.
				case 22: // embedded rating buttons
	                 if (message.toString().startsWith("embeddedButton:")) {
	 					int buttonId=-1;
	    				try { 
	    					buttonId=Integer.parseInt(message.toString().replace("embeddedButton:", "")); 
	        			}  catch (Exception ex) {}
	    				// lastRatingType becomes 1 for rate, 0 for maybe later and -2 for decline,
	    				// and the time is saved along with it.
	    				if (buttonId==R.id.rate5StarBtn) { //went ahead with 5-star rating on GooglePlay
	    					Globals.lastRatingType=1;
	    				} else if (buttonId==R.id.maybeLaterBtn) { // maybe later btn
	    					Globals.lastRatingType=0;
	    				} else {
	           					Globals.lastRatingType=-2; //decline rating
	    				}
	       				// The rating answer and its time are saved before the store page is
	       				// opened.
	       				Globals.lastRatingTime=System.currentTimeMillis();
	       				SettingsGlobals.saveRatingParameters(this);
	       				if (buttonId==R.id.rate5StarBtn) {
	     					String url="market://details?id="+ getPackageName();
	     					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	     				}
	       			}
					break;
				}
		}
	}



	/**
	 * For categories that block images the listing URL goes to an external browser; if that is not
	 * done or fails, the page opens in the in-app AMPView.
	 */
	public void showOriginalPage() {
		  boolean openedInExternal=false;
		  // externalCLbrowser returns whether it opened the page.
		  if (Globals.shouldBlockImages(Globals.options.cProSelectedMainCategory.code))
		      openedInExternal=Globals.externalCLbrowser(this.listing.listing_url,this);
		  if (!openedInExternal) {
			  Intent originalPageIntent = new Intent(this, AMPView.class);
		      originalPageIntent.putExtra("url", this.listing.listing_url);
		      startActivity(originalPageIntent);
		  }
	 }

	 /**
	  * Waits until AD_DELAY*500 ms have passed since setUpView, then reveals the ad area once.
	  * With AD_DELAY 2 and 300 ms elapsed, the wait is 1000-300 = 700 ms; with AD_DELAY 0 it is 0.
	  */
	 private void delayedAdViewReveal() {
		    long delay=0;
		    long deltaMilli=System.currentTimeMillis()-timeMilli;
		    // A negative elapsed time (clock moved back) or one past the maximum both mean no
		    // wait.
		    long maxDelay=AD_DELAY*500; //milli seconds
		    // adRevealWasCalled limits this to one reveal until setUpView clears it.
		    if (deltaMilli<0 || deltaMilli>maxDelay) delay=0;
		    else delay=(maxDelay)-deltaMilli;

		    if (ALLOWED_TO_SHOW_ADS && !adRevealWasCalled) {
		    	adRevealWasCalled=true;
				RelativeLayout adMarketView=(RelativeLayout) findViewById(R.id.adMarketView);
			    if (adMarketView!=null) 
			    	adMarketView.setBackgroundColor(Color.argb(255, 245, 245, 245));
		 	    final long sleepMillis=delay;
			    // The sleep runs on a plain thread so the UI thread is not blocked; the view
			    // change is posted back with runOnUiThread.
			    Thread thread = new Thread()
		    	{
				    @Override
				    public void run() {
				    	 try { Thread.sleep(sleepMillis); } catch (InterruptedException e) {}
				         runOnUiThread(new Runnable() {
				        	 public void run() {
								revealAdViewsHolder(true);
				        	 }
				         });
				    }
		    	};
		    	thread.start();         
		    }
	 }
	 
		
		/**
		 * The ad area opens only when an ad has arrived and has not been marked failed, whatever
		 * the caller asks for; open means 70 dp tall and visible, closed means zero height.
		 */
		private void revealAdViewsHolder(boolean visible) {
		     // AMP_click marks the ad failed right after a click, so the area stays closed until
		     // the next ad arrives.
		     if ((adFailed || !adReceived)) visible=false; // no ad to show
			((RelativeLayout)findViewById(R.id.adsOpenerText12)).getLayoutParams().height=visible ? Globals.dpPixels(70) : 0;
			((RelativeLayout)findViewById(R.id.adsOpenerText12)).setVisibility(visible ? RelativeLayout.VISIBLE : RelativeLayout.INVISIBLE);
		   // Requests layout on the gallery, text, title bar and ad holder so they all pick up the
		   // ad area's new height.
		   View underTopPhotoGallery=findViewById(R.id.underTopPhotoGallery);
		   underTopPhotoGallery.requestLayout();
		   View topPhotoGallery=findViewById(R.id.topPhotoGallery);
		   topPhotoGallery.requestLayout();
		   View text=findViewById(R.id.textScrollView);
		   text.requestLayout();
		   View titleBar=findViewById(R.id.titleBar);
		   titleBar.requestLayout();
		   View adsHolder=findViewById(R.id.adsHolder);
		   adsHolder.requestLayout();

	   }
		
		/**
		 * Index 0 is call/text, 1 is email and 3 is map; any other index, such as 2 or 4 from
		 * changeListing's loop, changes nothing. Enabled shows the colored icon, disabled the gray
		 * one and turns the button off.
		 */
		private void setBottomBarButtonState(int i_button, int state) {
			// button states: 0 - disabled, 1 - enabled
		    if (i_button==0) { //call / text poster
				 ((ImageView)findViewById(R.id.callTextIcon)).setVisibility(state==1 ? View.VISIBLE : View.INVISIBLE);
				 ((ImageView)findViewById(R.id.callTextIconGray)).setVisibility(state==1 ? View.INVISIBLE : View.VISIBLE);
				 ((Button)findViewById(R.id.callText)).setEnabled(state==1 ? true : false);
		    } else if (i_button==1) { //email poster
				 ((ImageView)findViewById(R.id.emailIcon)).setVisibility(state==1 ? View.VISIBLE : View.INVISIBLE);
				 ((ImageView)findViewById(R.id.emailIconGray)).setVisibility(state==1 ? View.INVISIBLE : View.VISIBLE);
				 ((Button)findViewById(R.id.email)).setEnabled(state==1 ? true : false);
		    } else if (i_button==3) { //map it!
				 ((ImageView)findViewById(R.id.mapIcon)).setVisibility(state==1 ? View.VISIBLE : View.INVISIBLE);
				 ((ImageView)findViewById(R.id.mapIconGray)).setVisibility(state==1 ? View.INVISIBLE : View.VISIBLE);
				 ((Button)findViewById(R.id.map)).setEnabled(state==1 ? true : false);
		    }
		}

		   //ADS parameters
		   private void setupAdsParameters() {
			    // adRoll is uniform in 1..100, so with ADMARKETPLACE_PERCENT_ONDOWN at 30 about 30
			    // of every 100 screens fire the ad on touch-down.
			    int unusedRoll=(int)(Math.random() * ((100) )) + 1;
			    int adRoll=(int)(Math.random() * ((100) )) + 1;
		    	// The global delay is read and then replaced with 0.
		    	AD_DELAY=Globals.AD_DELAY;
		    	AD_DELAY=0;
		    	
		    	// Decided once per screen in onCreate and kept across listing changes.
		    	if (adRoll<=Globals.ADMARKETPLACE_PERCENT_ONDOWN) respondToOnDown=true;
		    	else respondToOnDown=false;
		    }

	 
    /**
     * Creates an adapter if none exists, reapplies the computed sizes and notifies the adapter.
     * That notify makes the pager call getItemPosition for each live page, which is how finished
     * bitmaps reach pages already on screen.
     */
    private void adjustTopPhotoGallery() {

		if (topPhotoGallery!=null) {
		    // layoutReset always creates the adapter first, so this branch covers calls made
		    // without it.
		    if (photoGalleryAdapter==null) {
			   	photoGalleryAdapter = new PhotoSlidePagerAdapter(getSupportFragmentManager());
			    if (getPhotoCount()>0) {
			    	topPhotoGallery.setAdapter(photoGalleryAdapter);
			    }
		    }
			
			topPhotoGallery.getLayoutParams().width = photoGalleryWx;
			topPhotoGallery.getLayoutParams().height = photoGalleryHx;

			underTopPhotoGallery.getLayoutParams().width = photoGalleryWx;
			underTopPhotoGallery.getLayoutParams().height = photoGalleryHx;

			lastSmoothScrollTime=System.currentTimeMillis();
			
			// Also refreshes the page count, which is 0 until the parse completes.
			photoGalleryAdapter.notifyDataSetChanged();
		}
    }

    /**
     * Downloads one photo on the thread pool. The session id is captured when the task is created;
     * work and result are skipped if that session has since been replaced or the activity
     * destroyed.
     */
    private class DownloadPhotoTask extends AsyncTask<Integer, Void, Integer> {
        /**
         * The field initializer runs on the UI thread when the task is created, capturing the
         * session of the listing it belongs to.
         */
        private final int taskSessionId=sessionId;
        @Override
        public void onPreExecute() {
        }
        @Override
        public Integer doInBackground(Integer... params) {
        	int i_photo=(int)params[0];
        	// The session is checked again before the network work starts, in case the listing
        	// changed while the task was queued.
        	if (!onDestroyCalled && Globals.listingSessionId==taskSessionId)
        	    loadPhoto(i_photo);
            return new Integer(i_photo);
        }
        @Override
        public void onPostExecute(Integer iPhoto) {
        	// loadPhoto posts the bitmap to the UI thread before this runs, so the notify below
        	// normally finds it in place and getItemPosition draws it.
        	if (Globals.listingSessionId==taskSessionId && taskSessionId==sessionId && !onDestroyCalled) {
        		photoGalleryAdapter.notifyDataSetChanged();
        		photoDownloadStatus.put(iPhoto, PDS.DOWNLOAD_COMPLETE);
        	}
      }
    }    
    
    
    /**
     * Reports zero until a parse has finished, so the pager shows no pages while loading and after
     * changeListing.
     */
    private int getPhotoCount() {
    	int photoCount=0;
    	if (this.listing!=null && alreadyParsed) {
    	  photoCount=imgUrls.size();
    	}
    	return photoCount;
    }
    
    /**
     * Sizes photoBitmap to one null per image URL, then starts photo 0 at once; the other photos
     * download only when their pager page asks for them.
     */
    private void downloadPhotos() {
    	photoBitmap.clear();
    	if (this.listing!=null && imgUrls!=null)
    		for (int i_photo=0; i_photo<imgUrls.size(); i_photo++) photoBitmap.add(i_photo, null);

        // Marking photo 0 as downloading keeps the photo checker from starting it a second time.
        if (this.listing!=null && imgUrls!=null && imgUrls.size()!=0) {
        	photoDownloadStatus.put(0, PDS.IMG_DOWNLOADING);
			new DownloadPhotoTask().executeOnExecutor(
	    	        AsyncTask.THREAD_POOL_EXECUTOR,0);
        }
    	
    }

    /**
     * Runs on a pool thread. Reads the whole image into memory, measures it, decodes it with
     * power-of-two downsampling and posts the bitmap to its slot on the UI thread. Any failure
     * leaves the slot null, so the page shows the placeholder.
     */
    public void loadPhoto(int i_photo) {
    	final int loadSessionId=Globals.listingSessionId;
    	String url;
    	try {
    		// The index check also covers imgUrls being cleared by changeListing after the task
    		// was queued.
    		if (i_photo<0 || i_photo>=imgUrls.size()) return;
    		url=imgUrls.get(i_photo);
    	} catch (Exception e) {
    		return;
    	}
    	if (url==null || url.length()==0) return;

    	InputStream in=null;
    	OutputStream out=null;
    	try {
    		// 4096-byte buffers on both streams; the finally block closes them on every path.
    		in=new BufferedInputStream(new URL(url).openStream(), 4096);
    		ByteArrayOutputStream dataStream=new ByteArrayOutputStream();
    		out=new BufferedOutputStream(dataStream, 4096);
    		Globals.copy(in, out);
    		out.flush();
    		byte[] data=dataStream.toByteArray();

    		// downsample large images to at most twice the screen size
    		int MAX_L=Math.max(Globals.widthPx, Globals.heightPx)*2;
    		// The first decode with inJustDecodeBounds reads only the width and height, without
    		// allocating pixels.
    		BitmapFactory.Options options=new BitmapFactory.Options();
    		options.inJustDecodeBounds=true;
    		BitmapFactory.decodeByteArray(data, 0, data.length, options);
    		// The scale doubles while both halved dimensions are still at least MAX_L. With a
    		// 1080x1920 screen, MAX_L is 3840: a 16000x12000 image gives scale 2 (8000 and 6000
    		// pass, 4000 and 3000 fail), while 8000x6000 stays at 1 because 3000 < 3840.
    		int scale=1;
    		while (options.outWidth/scale/2>=MAX_L && options.outHeight/scale/2>=MAX_L) scale*=2;

    		BitmapFactory.Options options2=new BitmapFactory.Options();
    		options2.inSampleSize=scale;
    		options2.inPurgeable=true;
    		// decodeByteArray returns null for data it cannot decode, and that null goes into the
    		// slot as for a failure.
    		final Bitmap bitmap=BitmapFactory.decodeByteArray(data, 0, data.length, options2);
    		// The bitmap is stored only if the activity is alive, the session is unchanged and the
    		// slot still exists, since photoBitmap may have been cleared or resized in the
    		// meantime.
    		runOnUiThread(new Runnable() {
    			public void run() {
    				if (!onDestroyCalled && Globals.listingSessionId==loadSessionId && loadSessionId==sessionId && i_photo<photoBitmap.size())
    					photoBitmap.set(i_photo, bitmap);
    			}
    		});
    	} catch (Exception e) {
    		// Errors of any kind, network or decode, end up here and leave the slot empty.
    		System.gc();
    	} finally {
    		Globals.closeStream(in);
    		Globals.closeStream(out);
    	}
    }

    /**
     * Lays the text pane out for the orientation and fills in title, text, contact rows and
     * footer. In landscape a left margin equal to the gallery width puts the text beside the
     * gallery; in portrait a header as tall as the gallery lets the text start below it and scroll
     * over it.
     */
    private void resetTextScrollView() {
    	RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)textScrollView.getLayoutParams();
    	// setMargins takes left, top, right, bottom, so only the left margin changes.
    	params.setMargins(inLandscape ? photoGalleryWx : 0, 0, 0, 0);
    	textScrollView.setLayoutParams(params);

    	if (emptyHeader!=null) {
    		// A short 39 dp white header is used in landscape, or when parsing has found no
    		// images; otherwise the header is a black spacer as tall as the gallery.
    		if ((this.listing!=null && imgUrls!=null && imgUrls.size()==0 && alreadyParsed) || inLandscape) {
    			emptyHeader.getLayoutParams().height=Globals.dpPixels(39);
    			emptyHeader.setBackgroundColor(Color.argb(255, 255, 255, 255));
    		} else {
    			emptyHeader.getLayoutParams().height=photoGalleryHx;
    			emptyHeader.setBackgroundColor(Color.argb(255, 0, 0, 0));
    		}
    		if (listingHolder!=null) {
    			RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)listingHolder.getLayoutParams();
    			lp.addRule(RelativeLayout.BELOW, R.id.emptyHeader);
    			listingHolder.setLayoutParams(lp);
    		}
    	}
    	textScrollView.requestLayout();

    	((TextView)findViewById(R.id.status)).setVisibility(View.GONE);
    	// The block with the flag and original-view buttons shows only when the listing has a URL.
    	textScrollView.findViewById(R.id.commentsOriginalBlock).setVisibility(
    			this.listing!=null && this.listing.listing_url.length()>0 ? View.VISIBLE : View.INVISIBLE);

    	if (this.listing!=null) {
    		TextView listingTitle=(TextView)textScrollView.findViewById(R.id.listingTitle);
    		if (listingTitle!=null) {
    			String titleStr=this.listing.title;
    			// With title "Sofa" and price "$40" the heading reads "Sofa - $40"; an empty price
    			// leaves just the title.
    			if (!this.listing.price.equals("")) titleStr=titleStr+" - "+this.listing.price;
    			listingTitle.setText(titleStr);
    		}
    		TextView listingText=(TextView)textScrollView.findViewById(R.id.listingText);
    		if (listingText!=null) listingText.setText(listing_text);

    		resetExtraData();
    		adjustTextScrollViewFooter();
    	}
    }

    private void adjustTextScrollViewFooter() {
    	RelativeLayout underBottomButtons=(RelativeLayout)textScrollView.findViewById(R.id.underBottomButtons);
    	if (underBottomButtons!=null) {
    		int footerH=Globals.dpPixels(60);
    		underBottomButtons.getLayoutParams().height=footerH;
    	}
    }

    /**
     * Rebuilds the contact rows (email, phone, location, posted time) from the parsed fields,
     * numbering the rows with i_section so each one is placed below the last. Only rows whose data
     * is non-empty are added, so numbering stays consecutive.
     */
    private void resetExtraData() {
    	RelativeLayout extraData=(RelativeLayout)textScrollView.findViewById(R.id.extraData);
    	if (extraData==null) return;

    	// Old rows are removed first, since this runs on every layout rebuild.
    	extraData.removeAllViews();
    	RelativeLayout xBlockHolder=new RelativeLayout(this);
    	RelativeLayout.LayoutParams buttonHolderLP=new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	xBlockHolder.setLayoutParams(buttonHolderLP);
    	extraData.addView(xBlockHolder);

    	// each section line is "text=!=1" for clickable or "text=!=0" for plain
    	int i_section=-1;
    	// The email row shows replyTo when it contains "@", otherwise just the word "email";
    	// either way it is clickable and opens the reply form.
    	if (!replyTo.equals("")) {
    		i_section++;
    		addDataSection(xBlockHolder, i_section, "Email", (replyTo.contains("@") ? replyTo : "email")+"=!=1");
    	}
    	if (!phoneNumber.equals("")) {
    		i_section++;
    		addDataSection(xBlockHolder, i_section, "Phone", PhoneNumberUtils.formatNumber(phoneNumber)+"=!=1");
    	}
    	if (!listing_location.equals("")) {
    		// A location that starts with the separator has only a map link, so the row reads "see
    		// on map"; otherwise the part before the separator is shown.
    		if (listing_location.startsWith(Globals.complexLocationSeparator)) {
    			i_section++;
    			addDataSection(xBlockHolder, i_section, "Location", "see on map=!=1");
    		} else {
    			String shortLocationStr=listing_location;
    			if (shortLocationStr.contains(Globals.complexLocationSeparator))
    				shortLocationStr=shortLocationStr.split(Globals.complexLocationSeparator)[0];
    			i_section++;
    			addDataSection(xBlockHolder, i_section, "Location", shortLocationStr+"=!=1");
    		}
    	}
    	// The posted-time row ends in "=!=0", so it is plain text and not clickable.
    	if (this.listing.timeSince.length()>0) {
    		i_section++;
    		addDataSection(xBlockHolder, i_section, "Posted", this.listing.timeSince+" ago=!=0");
    	}
    }

    /**
     * Email and phone buttons are only updated when at least one of them exists; if both are
     * empty, they keep their earlier state (changeListing turns them off). The map button always
     * follows listing_location.
     */
    private void resetBottomButtons() {
    	if (this.listing==null) return;
    	// phoneNumber and replyTo come from parseBackpageAd and are empty before it runs.
    	if (!replyTo.equals("") || !phoneNumber.equals("")) {
    		if (!replyTo.equals("")) setBottomBarButtonState(1, 1);
    		else setBottomBarButtonState(1, 0);
    		if (!phoneNumber.equals("")) setBottomBarButtonState(0, 1);
    		else setBottomBarButtonState(0, 0);
    	}
    	// Map is enabled by any non-empty location, including one that holds only a map link.
    	if (!listing_location.equals("")) setBottomBarButtonState(3, 1);
    	else setBottomBarButtonState(3, 0);
    }

    /**
     * Adds one row: a gray caption on the left and a block of description lines to its right.
     * descriptionLines holds entries separated by "###", each of the form "text=!=1" (clickable)
     * or "text=!=0"; an entry that does not split into exactly two parts is skipped.
     */
    private void addDataSection(RelativeLayout xBlockHolder, int i_block, String captionStr, String descriptionLines) {
    	// Row ids 887700 + index let row i be placed below row i-1 by id.
    	int sectionId=887700+i_block;
    	RelativeLayout descriptionSection=new RelativeLayout(this);
    	descriptionSection.setId(sectionId);
    	RelativeLayout.LayoutParams sectionLP=new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	// Row 0 has no rule, so it sits at the top of the holder.
    	if (i_block>0) sectionLP.addRule(RelativeLayout.BELOW, sectionId-1);
    	descriptionSection.setLayoutParams(sectionLP);
    	int dp5=Globals.dpPixels(5);
    	descriptionSection.setPadding(dp5, dp5, dp5, dp5);
    	xBlockHolder.addView(descriptionSection);

    	// Caption width is 120 dp, capped at a third of widthPx: at density 3 that is 360 px, so
    	// on a 720 px screen it becomes 240 px.
    	int captionW=Globals.dpPixels(120);
    	if (captionW>Globals.widthPx/3) captionW=Globals.widthPx/3;

    	TextView caption=new TextView(this);
    	// Every row's caption has the same id 888800; ids only need to be unique within one row,
    	// and the click handler looks the caption up inside its own row.
    	int dId=888800;
    	caption.setId(dId);
    	RelativeLayout.LayoutParams captionLP=new RelativeLayout.LayoutParams(captionW, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	caption.setGravity(Gravity.LEFT);
    	caption.setGravity(Gravity.TOP);
    	caption.setLayoutParams(captionLP);
    	caption.setTextColor(Color.argb(255, 128, 128, 128));
    	caption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    	caption.setText(captionStr);
    	descriptionSection.addView(caption);

    	RelativeLayout dBlock=new RelativeLayout(this);
    	RelativeLayout.LayoutParams dBlockLP=new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	dBlockLP.addRule(RelativeLayout.RIGHT_OF, caption.getId());
    	dBlock.setLayoutParams(dBlockLP);
    	dBlock.setGravity(Gravity.LEFT);
    	dBlock.setGravity(Gravity.TOP);
    	descriptionSection.addView(dBlock);

    	dId=888800;
    	// The second description line gets id 888802 and is placed below 888801 with a 5 dp gap;
    	// the first line has no rule.
    	for (String descriptionLine : descriptionLines.split("###")) {
    		String[] d=descriptionLine.split("=!=");
    		// "see on map=!=1" splits into "see on map" and "1", a clickable line.
    		if (d.length!=2) continue;
    		boolean is_button=d[1].equals("1");
    		String descriptionStr=d[0];
    		dId++;
    		TextView description=new TextView(this);
    		RelativeLayout.LayoutParams descriptionLP=new RelativeLayout.LayoutParams(
    				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		// Only lines after the first in this row get the below rule, since dId restarts at
    		// 888800 for each row.
    		if (dId>888801) {
    			descriptionLP.addRule(RelativeLayout.BELOW, dId-1);
    			descriptionLP.setMargins(0, Globals.dpPixels(5), 0, 0);
    		}
    		description.setId(dId);
    		description.setLayoutParams(descriptionLP);
    		description.setGravity(Gravity.LEFT);
    		description.setGravity(Gravity.TOP);
    		description.setTextColor(Color.argb(255, 0, 0, 0));
    		description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    		// A line "Label:::Value" is shown as "Label:" in gray followed by the value in black.
    		if (descriptionStr.contains(":::")) {
    			String[] l=descriptionStr.split(":::");
    			description.setText(Html.fromHtml("<font color=#555555>"+l[0]+":</font> <font color=#000000>"+l[1]+"</font>"));
    		} else {
    			description.setText(descriptionStr);
    		}
    		dBlock.addView(description);
    		// Clickable lines use the global link color, and their click passes the row's caption
    		// and the line's text to extractDataButton.
    		if (is_button) {
    			description.setTextColor(Globals.bblueFontColor());
    			// The line's parent is the description block and that block's parent is the row,
    			// so findViewById(888800) there finds this row's caption.
    			description.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View descView) {
    					// the caption sits in the same section as the description block
    					TextView captionView=(TextView)((RelativeLayout)descView.getParent().getParent()).findViewById(888800);
    					if (captionView!=null)
    						extraDataButton(captionView.getText().toString(), ((TextView)descView).getText().toString());
    				}
    			});
    		}
    	}
    }

    /**
     * Routes a contact-row click by its caption: Email opens the reply form, Phone offers call or
     * text through alert 10, Location opens the map. The value argument is not used.
     */
    private void extraDataButton(String captionStr, String valueStr) {
    	if (captionStr.startsWith("Email")) {
    		backpageReply();
    	} else if (captionStr.startsWith("Phone")) {
    		String formattedPhoneNumber;
    		if (phoneNumber.equals("")) formattedPhoneNumber="";
    		else formattedPhoneNumber=PhoneNumberUtils.formatNumber(phoneNumber);
    		displayAlert(10,"Call / Text Poster","Call "+formattedPhoneNumber+"::Text "+formattedPhoneNumber,false,true);
    	} else if (captionStr.startsWith("Location")) {
    		showOnMap();
    	}
    }
    

    
	/**
	 * Serves one PhotoFragment per parsed image URL; bitmaps are drawn into pages when they are
	 * created, if already loaded, or later from getItemPosition after a download finishes.
	 */
	public class PhotoSlidePagerAdapter extends FragmentStatePagerAdapter {

        public PhotoSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each call builds a new fragment that carries only its index and the photo count; its
         * view is filled in onCreateView.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment photoFragment = new PhotoFragment();
            Bundle args = new Bundle();
            args.putInt("i_photo", position);
            args.putInt("n_photos", imgUrls.size());
            photoFragment.setArguments(args);
            return photoFragment;
        }

        /**
         * Called from PhotoFragment.onCreateView before the view is attached. A loaded bitmap is
         * drawn straight into the given block; otherwise the photo is marked IMG_NEEDED for the
         * photo checker.
         */
        public void photoRequested(int i_photo, RelativeLayout photoBlock) {
    		// A photo is not re-marked while it is downloading or already complete, so each index
    		// starts at most one download per session, even if it failed.
    		boolean photoCached=false;
    		//load photo if already in memory
          	if  (i_photo<photoBitmap.size() && photoBitmap.get(i_photo)!=null && photoBlock!=null)
          	{	photoCached=true;
       		  	updatePhoto(i_photo, null, photoBlock);
  		       PhotoFragment photoFragment=(PhotoFragment) getItem(i_photo);
  		       if (photoFragment!=null) photoFragment.hideLoadingProgressBar(photoBlock);
          	}
          	//not in memory - download 
          	if (!photoCached &&
        		(!photoDownloadStatus.containsKey(i_photo) ||  //never downloaded or 
         		  (photoDownloadStatus.get(i_photo)!=PDS.IMG_DOWNLOADING && //not currently downloading or
         		   photoDownloadStatus.get(i_photo)!=PDS.DOWNLOAD_COMPLETE) //not cached in memory
         	    )) 
        	  { photoDownloadStatus.put(i_photo, PDS.IMG_NEEDED); }	
            }
        
        /**
         * The pager calls this for each live page on notifyDataSetChanged; pages whose bitmap has
         * arrived are drawn here. The inherited result is returned, so pages are kept, not
         * recreated.
         */
        @Override
		public int getItemPosition(Object object) {
        	if (object instanceof PhotoFragment) {
    		    PhotoFragment photoFragment = (PhotoFragment) object;
    		    if (photoFragment.getView() != null && photoFragment.i_photo != -1) {
    		        int i_photo=photoFragment.i_photo;
    	          	if  (i_photo<photoBitmap.size() && photoBitmap.get(i_photo)!=null)
    	              	updatePhoto(i_photo, (PhotoFragment)object, null);
    		   }
       	}
       	// The pager's default result keeps each page in place.
       	return super.getItemPosition(object);
       }
        


		/**
		 * Draws photo i into either a fragment's view or a page block not yet attached, cropping
		 * the center of the bitmap to the gallery's aspect ratio and scaling it to the gallery
		 * size. The placeholder shows when there is no bitmap, the bitmap has no size or the crop
		 * fails.
		 */
		private void updatePhoto(int i_photo, PhotoFragment photoFragment, RelativeLayout photoBlock) {
			ImageView peaceSymbol=null;
			ImageView photoView=null;
			if (photoFragment!=null) {
				View photoFragmentRootView=photoFragment.getView();
				if (photoFragmentRootView!=null) {
	       			 peaceSymbol=(ImageView)photoFragmentRootView.findViewById(R.id.peaceSymbol);
	       			 photoView=(ImageView)photoFragmentRootView.findViewById(R.id.photoBlockPhoto);
				}
			} else if (photoBlock!=null) {
   			 peaceSymbol=(ImageView)photoBlock.findViewById(R.id.peaceSymbol);
   			 photoView=(ImageView)photoBlock.findViewById(R.id.photoBlockPhoto);
			}
   			// Both views must be found; otherwise nothing is drawn except the progress bar
   			// handling at the end.
   			if (peaceSymbol!=null && photoView!=null) {
   				photoView.setImageBitmap(null);
   				if (photoBitmap.get(i_photo)==null) {
   					photoView.setImageBitmap(null);
   					photoView.setVisibility(View.INVISIBLE);
   					peaceSymbol.setVisibility(View.VISIBLE);
   			    }
   		    	else {
					int width=photoBitmap.get(i_photo).getWidth();
					int height=photoBitmap.get(i_photo).getHeight();
					boolean imageInserted=false;
					if (width>0 && height>0) {
							// crop the center of the photo to the preview's aspect ratio
							float aspect_ratio=((float)width)/height;
							// The crop starts as the full bitmap; one branch below narrows either
							// its width or its height.
							int cutoutX=0,cutoutY=0,cutoutWidth=width,cutoutHeight=height;
							int previewWx=photoGalleryWx;
							int previewHx=photoGalleryHx;
			   			    float preview_aspect_ratio=((float)previewWx)/previewHx;
						    // A 1600x1200 photo (1.333) in a 1080x864 gallery (1.25) is wider, so
						    // the crop width is 1200*1.25 = 1500, cutoutX is (1600-1500)/2 = 50,
						    // and the full height is kept.
						    if (aspect_ratio>preview_aspect_ratio) { //landscape
								cutoutWidth=(int)(((float)height)*preview_aspect_ratio+0.5f); 
								if (cutoutWidth>width) cutoutWidth=width;
								if (cutoutWidth<1) cutoutWidth=1;
						      	cutoutX=(width-cutoutWidth)/2;
						      	if (cutoutX+cutoutWidth>width) cutoutX--;
						      	if (cutoutX<0) cutoutX=0;
						    } else { //portrait
						    	cutoutHeight=(int)(((float)width)/preview_aspect_ratio+0.5f);
						    	if (cutoutHeight>height) cutoutHeight=height;
						    	if (cutoutHeight<1) cutoutHeight=1;
						    	cutoutY=(height-cutoutHeight)/2;
						    	if (cutoutY+cutoutHeight>height) cutoutY--;
						    	if (cutoutY<0) cutoutY=0;
						    }
							Matrix matrix=new Matrix();
							// Scaling by gallery size over crop size fills the gallery exactly; in
							// the example both factors are 0.72 (1080/1500 and 864/1200).
							matrix.postScale(((float)previewWx)/cutoutWidth, ((float)previewHx)/cutoutHeight);
							try {
								photoView.setImageBitmap(Bitmap.createBitmap(photoBitmap.get(i_photo), cutoutX, cutoutY, cutoutWidth, cutoutHeight, matrix, true));
								imageInserted=true;
							} catch (Exception e) {
							}
					}
					if (imageInserted) {
						photoView.setVisibility(View.VISIBLE);
						peaceSymbol.setVisibility(View.INVISIBLE);
					} else {
						photoView.setVisibility(View.INVISIBLE);
						peaceSymbol.setVisibility(View.VISIBLE);
					}
			  }
   			}
   			
			// A fragment given directly has its loading bar hidden here; the block path hides it
			// in photoRequested.
			if (photoFragment!=null) photoFragment.hideLoadingProgressBar(null);
	   }

 /**
  * Returns the parsed image count, which is zero before the parse and after changeListing clears
  * the list.
  */
 @Override
        public int getCount() {
            int photoCount = getPhotoCount();
            photoGalleryImgCount=photoCount;
            if (photoCount!=photoGalleryImgCount)
                notifyDataSetChanged();
            return photoCount;
        }

    } //slide page adapter





 /**
  * One gallery page. It shows its "n of m" counter, starts its loading bar and asks the pager's
  * adapter for its photo, which may draw it at once or queue a download. Static, so it reaches the
  * activity only through the adapter of the ViewPager passed as container.
  */
 public static class PhotoFragment extends Fragment {
	   public TranslateAnimation moveAnimation = null;
	   public ViewGroup container = null;
	   public int i_photo=-1;
		
    	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
	    	RelativeLayout photoBlock = (RelativeLayout)inflater.inflate(R.layout.photo_block, container, false);
	    	
	       Bundle args = getArguments();
	       // Arguments come from PhotoSlidePagerAdapter.getItem; i_photo is kept so
	       // getItemPosition can tell which photo this page shows.
	       i_photo=args.getInt("i_photo");
	       int n_photos=args.getInt("n_photos");
	       
	       // Photo index 1 of 5 shows "2 of 5"; with no photos the counter is hidden.
	       if (n_photos==0) {
	    	   ((TextView)photoBlock.findViewById(R.id.photoBlockCounter)).setVisibility(View.INVISIBLE);
	       } else {
		       ((TextView)photoBlock.findViewById(R.id.photoBlockCounter)).setVisibility(View.VISIBLE);
			   ((TextView)photoBlock.findViewById(R.id.photoBlockCounter)).setText((i_photo+1)+" of "+n_photos);
		   }
		   
		   // The bar is started before photoRequested, because a photo already loaded is drawn and
		   // its bar hidden during that call.
		   activateLoadingProgressBar(photoBlock);
		    ((PhotoSlidePagerAdapter)((ViewPager)container).getAdapter()).photoRequested(i_photo,photoBlock);
		    return photoBlock;
		}
	  	
	  	@Override
	    public void onViewCreated(View view, Bundle savedInstanceState) {
	  		super.onViewCreated(view, savedInstanceState);
	  	}
	  	
	  	/**
	  	 * Shows a translucent bar and sweeps its indicator from 20 dp to screen width plus 20 dp
	  	 * every 2 s, repeating until hideLoadingProgressBar.
	  	 */
	  	public void activateLoadingProgressBar(RelativeLayout photoBlock) {
	  		RelativeLayout loadingProgressBar = (RelativeLayout)photoBlock.findViewById(R.id.photoLoadingProgressBar);
	  		RelativeLayout progressIndicator = (RelativeLayout)photoBlock.findViewById(R.id.photoLoadingProgressBarIndicator);
	  		loadingProgressBar.setVisibility(View.VISIBLE);
	  		loadingProgressBar.setBackgroundColor(Color.argb(85, 0, 0, 0));

	  		// The animation is stored on the fragment so hideLoadingProgressBar can cancel it.
	  		moveAnimation = new TranslateAnimation(
	  			(int)(20 * Globals.density + 0.5),  
	  			Globals.widthPx+(int)(20 * Globals.density + 0.5),                
	  			0.0f, 0.0f
	  			);
	  		moveAnimation.setDuration(2000);
	  		moveAnimation.setFillAfter(true);
	  		moveAnimation.setRepeatCount(Animation.INFINITE);
	  		moveAnimation.setRepeatMode(Animation.INFINITE);
	  		progressIndicator.startAnimation(moveAnimation);   
	  	}
	  	
	  	/**
	  	 * Works on the given block when the view is not yet attached, otherwise on the fragment's
	  	 * own view. It stops the sweep, sets an opaque color, fades the bar out over 500 ms, then
	  	 * hides it.
	  	 */
	  	public void hideLoadingProgressBar(final RelativeLayout photoBlock) {
	  		if (moveAnimation!=null) moveAnimation.cancel();

	  		if (getView()!=null || photoBlock!=null) {
		  		// The block takes precedence; without either a block or an attached view, nothing
		  		// is changed.
		  		RelativeLayout loadingProgressBar = photoBlock==null ? (getView()==null ? null : (RelativeLayout)getView().findViewById(R.id.photoLoadingProgressBar)) : (RelativeLayout)photoBlock.findViewById(R.id.photoLoadingProgressBar);
		  		RelativeLayout progressIndicator = photoBlock==null ? (getView()==null ? null : (RelativeLayout)getView().findViewById(R.id.photoLoadingProgressBarIndicator)) : (RelativeLayout)photoBlock.findViewById(R.id.photoLoadingProgressBarIndicator);
		    	if (loadingProgressBar!=null && progressIndicator!=null) {  
		    		progressIndicator.clearAnimation();

		    		// The opaque color only shows during the fade-out.
		    		loadingProgressBar.setBackgroundColor(Color.argb(255,170,0,0));

		            AlphaAnimation fadeAnimation = new AlphaAnimation(
		            		(float)1.00,
		            		(float)0.00
		            		);
		            // The end listener looks the bar up again and restores its translucent
		            // background before hiding it, so it is ready if shown again.
		            fadeAnimation.setDuration(500);
		            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							RelativeLayout loadingProgressBar = photoBlock==null ? (getView()==null ? null : (RelativeLayout)getView().findViewById(R.id.photoLoadingProgressBar)) : (RelativeLayout)photoBlock.findViewById(R.id.photoLoadingProgressBar);
							if (loadingProgressBar!=null) {
								loadingProgressBar.clearAnimation();
								loadingProgressBar.setBackgroundColor(Color.parseColor("#29000000")); //partially transparent gray
					            loadingProgressBar.setVisibility(View.GONE);
							}
						}
						public void onAnimationRepeat(Animation animation) {
						}
						public void onAnimationStart(Animation animation) {
						}
		            });
		            loadingProgressBar.startAnimation(fadeAnimation);
		    	}
			}
	  			
	  	}
    }
    
    
    
    
    /**
     * Shrinks pages to at most 10% smaller and dims them as they slide. At position 0.05,
     * scaleFactor is 0.95 and alpha is 0.65 + 0.05/0.10*0.35 = 0.825; from |position| 0.10 onward
     * the scale stays at 0.9 and the alpha at 0.65.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.90f;
        private static final float MIN_ALPHA = 0.65f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            // Pages more than one width away are fully transparent.
            if (position < -1) { // [-Infinity, -1) This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // For a 1000x800 page at scale 0.95, vertMargin is 20 and horzMargin 25, so a page
                // to the right moves by -25 + 10 = -15 px.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Pages left and right of center move in opposite directions, toward the center.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                        (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity] This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }



 /**
  * Looks up the system "status_bar_height" dimension; returns 0 when the platform does not define
  * it.
  */
 public int getStatusBarHeight() {
	      int result = 0;
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = getResources().getDimensionPixelSize(resourceId);
	      }
	      return result;
	  }


	 /**
	  * Sets inLandscape and the gallery size. The stored widthPx is used as the landscape vertical
	  * extent and heightPx as the landscape width, so both globals are read as the portrait
	  * screen's dimensions.
	  */
	 private void checkOrientation() {
		    inLandscape=getResources().getConfiguration().orientation!=Configuration.ORIENTATION_PORTRAIT;
			// Portrait with widthPx 1080 and heightPx 1920 gives a 1080x864 gallery; landscape
			// gives a height of 1080 minus 52 dp minus the status bar and a width of 960.
			photoGalleryHx=((!inLandscape) ? (int)(photoGalleryHxFraction*Globals.heightPx) : Globals.widthPx-Globals.dpPixels(52)-getStatusBarHeight());
			photoGalleryWx=((!inLandscape) ? Globals.widthPx : (int)(photoGalleryWxFraction*Globals.heightPx));
	 }



		/**
		 * Asks for an inline ad by local broadcast, with refreshAd "1" for a new ad or "0" to
		 * allow a cached one; the ad returns as an InlistingAMPAd broadcast.
		 */
		private void requestAdMarketplace(boolean refreshAd) {
			Intent intent = new Intent("LoadAdDisplayAdMarketplace");
			if (!refreshAd) intent.putExtra("refreshAd", "0");
			else intent.putExtra("refreshAd", "1");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}

		// Handles the in-listing ad and listing-change broadcasts.
		private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
		    // InlistingAMPAd carries one ad string; BackpageListingChanged carries the new index
		    // and count, while the listing itself is read from the global reference in
		    // listingChanged.
		    String action = intent.getAction();
			if (action.equals("InlistingAMPAd")) {
			      String inlisting_AMP_AdStr = intent.getStringExtra("inlisting_AMP_AdStr");
	   			  AMPAdRecieved(inlisting_AMP_AdStr);
			  } else if (action.equals("BackpageListingChanged")) {
				  nListings=intent.getIntExtra("nListings", 0);
				  iListing=intent.getIntExtra("iListing",-1);
				  listingChanged();
			  }
		  }
		};


		   /**
		    * The ad string must split on "--###--" into exactly four parts: title, description,
		    * click URL and display URL; any other count is ignored. The texts are set on the UI
		    * thread, and checkRefreshBannerAds then reveals the area because adRequested is
		    * already set.
		    */
		   private void AMPAdRecieved(String inlisting_AMP_AdStr) {
			     String[] parts=StringUtils.splitByWholeSeparator(inlisting_AMP_AdStr, "--###--");
			     // splitByWholeSeparator treats the whole "--###--" as one separator, not as a set
			     // of characters.
			     if (parts.length==4) {
			    	 final String inlisting_AMP_title=parts[0];
			    	 final String inlisting_AMP_description=parts[1];
			    	 final String inlisting_AMP_clickUrl=parts[2];
			    	 final String inlisting_AMP_url=parts[3];
				    	runOnUiThread(new Runnable() {
				    		public void run() {
				    	    	((TextView)findViewById(R.id.AMPtitle)).setText(inlisting_AMP_title);
				   		        ((TextView)findViewById(R.id.AMPdescription)).setText(inlisting_AMP_description);
				   		        ((TextView)findViewById(R.id.AMPurl)).setText(inlisting_AMP_url);
				    		}
				    	});
			             
			             // The flags are updated before checkRefreshBannerAds so
			             // revealAdViewsHolder sees a received ad.
			             this.AMP_clickUrl=inlisting_AMP_clickUrl;
		    	    	 adFailed=false;
		    	    	 adReceived=true;
		    	    	 checkRefreshBannerAds();
			     }
		    }
		   
		   /**
		    * Hides the clicked ad and requests a fresh one, then opens the click URL in the chosen
		    * browser. An empty click URL does nothing.
		    */
		   private void AMP_click() {
			   if (this.AMP_clickUrl.length()==0) return;

	    	   // Marking the ad failed keeps the area closed until the new ad arrives, and
	    	   // adRequested keeps checkRefreshBannerAds from sending another request.
	    	   adFailed=true;
	    	   adReceived=false;
	    	   revealAdViewsHolder(false);
	    	   adFailed=true;
	    	   adRequested=true;
	    	   adReceived=false;
	    	   requestAdMarketplace(true);
	    	
			   // If the external browser reports failure, the in-app browser is used instead.
			   if (!ampExternalBrowser)    
					internalAMPbrowser();
				else {   
			       boolean successfullyOpenedInExternal=Globals.externalAMPbrowser(AMP_clickUrl,this);
			       if (!successfullyOpenedInExternal) internalAMPbrowser();
				}
		   }
		   
		   /**
		    * Opens the ad's click URL in AMPView under request code 9017, so onActivityResult can
		    * re-check the ad on return.
		    */
		   private void internalAMPbrowser() {
		      if (AMP_clickUrl.length()>0) {
			    	Intent adMarketplaceWebViewIntent = new Intent(this, AMPView.class);
			    	adMarketplaceWebViewIntent.putExtra("url",AMP_clickUrl);
					startActivityForResult(adMarketplaceWebViewIntent, 9017);
		      }
		   }
		   
		   /**
		    * Called from onActivityResult for request code 9017.
		    */
		   private void adMarketplaceWebViewReturn() {
			   checkRefreshBannerAds();
		   }	



		/**
		 * Opens the in-page reply form for the listing's reply link. On send, the form is checked,
		 * the email is saved, and the reply page is loaded in a WebView with JavaScript that fills
		 * its fields once the page finishes. Only http or https links with a host are used;
		 * anything else returns without showing the overlay.
		 */
		private void backpageReply() {
			  if (replyTo.length()==0) return;
			  final Uri replyUri=Uri.parse(replyTo);
			  final String replyHost=replyUri.getHost();
			  String replyScheme=replyUri.getScheme();
			  // Uri.parse does not validate, so the host and scheme checks decide here whether the
			  // link is usable.
			  if (replyHost==null || !("http".equalsIgnoreCase(replyScheme) || "https".equalsIgnoreCase(replyScheme))) return;

			  // Back in onKeyDown hides this overlay before leaving the screen.
			  final RelativeLayout emailOverlay=(RelativeLayout)findViewById(R.id.emailOverlay);
			  emailOverlay.setVisibility(View.VISIBLE);

			  final WebView recaptchaWebView=(WebView)findViewById(R.id.recaptchaWebView);
			  final RelativeLayout dataEntryHolder=(RelativeLayout)findViewById(R.id.dataEntryHolder);

			  recaptchaWebView.setVisibility(View.INVISIBLE);
			  dataEntryHolder.setVisibility(View.VISIBLE);
			  ((EditText)findViewById(R.id.inputMessageText)).setText("");
			  ((EditText)findViewById(R.id.inputEmail)).setText(Globals.savedBackpageEmailAddress);
			  
			  ((Button)findViewById(R.id.exitEmailOverlay)).setOnClickListener(new View.OnClickListener() {
					@Override
			        public void onClick(View v) {
			    		emailOverlay.setVisibility(View.INVISIBLE);
			        }
				});
			  ((Button)findViewById(R.id.sendButton)).setOnClickListener(new View.OnClickListener() {
					@Override
			        public void onClick(View v) {
					  // The address needs both "@" and "." and the message at least 5 characters;
					  // otherwise an alert explains what to fix.
					  final String emailAddress=((EditText)findViewById(R.id.inputEmail)).getText().toString();
					  String emailMessage=((EditText)findViewById(R.id.inputMessageText)).getText().toString();
					  if (emailAddress.contains("@") && emailAddress.contains(".")) {
						  if (emailMessage.length()<5) {
							  displayAlert(0,"","Please enter a message to the poster.",true,false);
						  } else {
							 // The address is kept globally and saved so the next reply form
							 // starts with it filled in.
							 Globals.savedBackpageEmailAddress=emailAddress;
					  	     SettingsGlobals.saveBackpageEmailAddress(BackpageAdDisplay.this);
					  	     // the message goes into a JavaScript string literal, so backslashes, quotes and line breaks are escaped
					         final String emailMessageText=emailMessage.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "\\n")+"\\n"+"\\n"+"\\n"+"Sent using cPro:"+"\\n  Android: "+Globals.appUrl+"\\n  iOS: "+Globals.appUrl_iOS+"\\n";
						     // The form is swapped for the WebView, which shows the reply page for
						     // the poster's checks.
						     recaptchaWebView.setVisibility(View.VISIBLE);
						     dataEntryHolder.setVisibility(View.INVISIBLE);
					    	 recaptchaWebView.getSettings().setJavaScriptEnabled(true);
						     recaptchaWebView.setWebViewClient(new WebViewClient() {
						     @Override
						     public void onPageFinished(WebView v, String url) {
						          // The fill script runs only for pages on the reply link's host,
						          // so pages reached on other hosts get no script.
						          if (url==null || !replyHost.equalsIgnoreCase(Uri.parse(url).getHost())) return;
						
						        // fill the reply form fields automatically
						          v.loadUrl("javascript: "+ 
						        		   "document.getElementsByName('from')[0].value = '"+TextUtils.htmlEncode(emailAddress)+"'; "+
						        		   "document.getElementsByName('fromVerify')[0].value = '"+TextUtils.htmlEncode(emailAddress)+"';  "+
						        		   "document.getElementsByTagName('textarea')[0].value = '"+emailMessageText+"'; "+
						        		   " void(0);");
						          
						        } //onPageFinished
						    }); //setWebViewClient
						    // Loading starts only after the WebViewClient is set, so
						    // onPageFinished fires for this page.
						    recaptchaWebView.loadUrl(replyTo);

						  }
					  } else displayAlert(0,"","Please check your email address.",true,false);

			        }
				});
			  
		}

		/**
		 * Starts at most one fetch per listing: nothing happens if the page is parsed, a fetch is
		 * running or the listing has no URL.
		 */
		private void fetchAndParseBackpageAd() {
			if (!alreadyParsed && !currentlyParsing && !listing.listing_url.isEmpty()) {
				currentlyParsing=true;
				new FetchBackpageAd().executeOnExecutor(
    	        AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		/**
		 * Fetches off the main thread and parses on it. Only onPostExecute copies the image list into
		 * imgUrls, so the adapter sees the list change on the UI thread only. Results from an
		 * outdated session are dropped.
		 */
		private class FetchBackpageAd extends AsyncTask<Void, Void, String> {
			/**
			 * Captured on the UI thread when the task is created, so a later newSessionId marks
			 * this result as stale.
			 */
			private final int taskSessionId=sessionId;
			@Override
			public void onPreExecute() {
			}
			@Override
			public String doInBackground(Void... params) {
				String bpHtml="";
				if (!onDestroyCalled) {
				    // The fetch runs on a pool thread; the empty default goes to the parser if the
				    // activity was already destroyed.
				    bpHtml=FetchHttpData.fetch(listing.listing_url);
				}
			    return bpHtml;
			}
			@Override
			public void onPostExecute(String result) {
				// Both the global and the activity's session must still match, so a result for a
				// previous listing is dropped and currentlyParsing stays as it is.
				if (Globals.listingSessionId==taskSessionId && taskSessionId==sessionId && !onDestroyCalled) {
					parseBackpageAd(result);
			    	// imgUrls is replaced only on the UI thread, after the parse, so the pager
			    	// never sees a half-filled list.
			    	imgUrls.clear();
			    	for (String u : extractedImgUrls) imgUrls.add(u);
					photoGalleryAdapter.notifyDataSetChanged();
					alreadyParsed=true;
					currentlyParsing=false;
					// setUpView now finds alreadyParsed true; the checker loop it started earlier
					// calls listingDownloadComplete on its next tick.
					setUpView();
				}
			}
		}

		
		
		/**
		 * Pulls the listing's details out of the page HTML with regular expressions. The results
		 * go into fields of this activity, and this runs on the UI thread. Images are
		 * collected from every line, not only from the body, and none are kept when the category
		 * blocks images.
		 */
		public void parseBackpageAd(String htmlData) {
			// Returns at once after onDestroy or once the listing reference has been cleared.
			if (onDestroyCalled || listing==null) return;
			// When the category blocks images, URLs are still matched below but none are stored.
			boolean block_images=Globals.shouldBlockImages(Globals.options.cProSelectedMainCategory.code);
	  	    // BA1 takes the text after "Posted:" up to the next closing tag; BA2 the href of the
	  	    // first link whose text starts with "Reply"; BA3 a map link; BA4 the first h1 heading.
	  	    String BA1_ptrn="(?s)Posted:(.+?)</";
	  	  	String BA2_ptrn="href=\"([^\"]+?)\"[^>]*?>Reply";
	  	  	String BA3_ptrn="(http:\\/\\/maps.google.com[^\"]+?)[\"]";
	  	    String BA4_ptrn="<h1[^>]*?>(.+?)</h1>";
	  	    String BA5_ptrn="=\"postingBody\"";
	  	  	String BA6_ptrn="(Post ID:|metaInfoDisplay|&bull; Location:)";
	  		String BA7_ptrn="img src=\"([^\"]+?)\"";  		
	  		String BA8_ptrn="/medium/";

	  		// Tags are stripped from the date text, the date is converted to milliseconds and
	  		// stored in seconds; a non-positive result leaves timeSince empty.
	  		Matcher matcher=Pattern.compile(BA1_ptrn).matcher(htmlData);
	  		if (matcher.find()) {
				String dateRecord=matcher.group(1);
				dateRecord=dateRecord.replaceAll("<[^>]+>","").trim();
				listing.timestamp=(int)(Globals.backpageDateToMilliSeconds(dateRecord) / 1000L);
				listing.timeSince=listing.timestamp>0 ? Globals.timeSincePostedTimestamp(listing.timestamp) : "";
			}

	  		// Cleared first so a page with no reply link leaves the email button disabled.
	  		replyTo="";
	  		matcher=Pattern.compile(BA2_ptrn).matcher(htmlData);
	  		if (matcher.find()) replyTo=matcher.group(1);
	  		
	  		// The map link, when found, is appended after Globals.complexLocationSeparator, so the
	  		// location keeps both parts.
	  		matcher=Pattern.compile(BA3_ptrn).matcher(htmlData);
	  		listing_location=listing.location;
	  		if (matcher.find()) listing_location=listing_location+Globals.complexLocationSeparator+matcher.group(1);

	  		String altTitle="";

	  		matcher=Pattern.compile(BA4_ptrn).matcher(htmlData);
	  		if (matcher.find()) altTitle=Html.fromHtml(matcher.group(1)).toString().trim();
	  		
	  		// The body text and image list are rebuilt from scratch on every parse.
	  		listing_text="";
	  		extractedImgUrls.clear();
	  		boolean readData=false;
	  		// Works line by line: body text starts at the line with the postingBody marker and
	  		// stops at the first line that matches BA6. Because the stop check comes after the
	  		// start check, a line matching both is not collected.
	  		for (String line : htmlData.split("\n")) {
	  			// BA5 is tested as a plain substring, not as a regex.
	  			if (line.contains(BA5_ptrn)) readData=true;
	      	    matcher=Pattern.compile(BA6_ptrn).matcher(line);
	      	    if (matcher.find()) readData=false;
	      	    
	      	    // Every img src on every line is taken, with "/medium/" rewritten to "/large/"; a
	      	    // URL already in the list (compared ignoring case) is not added again.
	      	    matcher=Pattern.compile(BA7_ptrn).matcher(line);
	      	    while (matcher.find()) {
	      	    	String imageUrl=matcher.group(1).replaceAll(BA8_ptrn, "/large/");
	      	    	boolean alreadyStored=false; // skip duplicate image urls
	      	    	for (String u : extractedImgUrls) if (u.equalsIgnoreCase(imageUrl)) alreadyStored=true;
	      	    	if (!alreadyStored && !block_images) extractedImgUrls.add(imageUrl);
	      	    }

	  			if (readData==true) 
	  			  listing_text+=line;
	  		}
	  		// The collected HTML is converted to plain text; if that is empty, the h1 heading is
	  		// used as the body.
	  		listing_text=Html.fromHtml(listing_text).toString().trim();
	  	    if (listing_text.equals("") && !altTitle.equals("")) listing_text=altTitle;
	  	  	
	  	    // The phone number is taken from the plain body text, after the heading fallback.
	  	    phoneNumber=extractPhoneNumber(listing_text);
		}


		/**
		 * Scans runs of digits, parentheses, spaces, dashes and dots, keeps only the digits of
		 * each run, and returns the first 10-digit run if any, else the first 7-digit run, else
		 * "". For "Call (555) 123-4567", the run " (555) 123-4567" gives 5551234567.
		 */
		private String extractPhoneNumber(String str) {
			
			// Spaces are part of the character class, so numbers separated only by spaces merge
			// into one run before counting.
			Matcher matcher=Pattern.compile("([0-9\\(\\) \\-\\.]+)").matcher(str);
			String phone10="", phone7="", possiblePhoneNumber;
			
			while (matcher.find()) {
				possiblePhoneNumber=matcher.group(1).replaceAll("[^0-9]", "");
				// Only the first run of each length is kept; later runs of the same length are
				// ignored.
				if (phone10.equals("") && possiblePhoneNumber.length()==10)
					phone10=possiblePhoneNumber;
				else if (phone7.equals("") && possiblePhoneNumber.length()==7)
					phone7=possiblePhoneNumber;
			}
			
			// A 10-digit number wins even when a 7-digit one appears earlier in the text.
			if (!phone10.equals("")) return phone10;
			else {
			    if (!phone7.equals("")) return phone7;
			    else return "";
			}
			
		}
		
		/**
		 * Clears everything from the current listing, shows a loading state, and asks the results
		 * screen by broadcast for the listing at iListing+delta. The answer returns as
		 * BackpageListingChanged and is handled by listingChanged.
		 */
		private void changeListing(int deltaListing) {
			
	    	// The adapter is removed before the photo state is cleared so no page asks for an old
	    	// photo.
	    	topPhotoGallery.setAdapter(null);
	    	stopLoadingPhotos();
			
			// Resetting these lets fetchAndParseBackpageAd start for the new listing.
			alreadyParsed=false;
			currentlyParsing=false;
			phoneNumber="";
			replyTo="";
			imgUrls.clear();
	    	photoGalleryAdapter.notifyDataSetChanged();
			listing_text="";
			listing_location="";
			
			layoutReset();

	        startListingLoadingProgressIndicator();

	        ((TextView)textScrollView.findViewById(R.id.listingTitle)).setText("     loading another listing...");
			
	        // Indexes 0 to 4 are passed; only 0, 1 and 3 change a button.
	        for (int i_button=0; i_button<5; i_button++) 
	        	setBottomBarButtonState(i_button,0);
			
			RelativeLayout extraData = (RelativeLayout)textScrollView.findViewById(R.id.extraData);
			if (extraData!=null) extraData.removeAllViews();
			
			// The new index is sent as a string, and inBackpage "1" marks the request as coming
			// from this screen.
			Intent intent = new Intent("ChangeCProListing");
  	        intent.putExtra("newIListing", ""+(iListing+deltaListing)); // -1 or 1
  	        intent.putExtra("inBackpage", "1");
  	        LocalBroadcastManager.getInstance(BackpageAdDisplay.this).sendBroadcast(intent);
		}
	
		/**
		 * Takes the new listing from the global reference, starts a new session so tasks for the
		 * old listing drop their results, then rebuilds the view and starts the page fetch.
		 */
		private void listingChanged() {
			this.listing=Globals.tempCProListingReference;
			// The new session id must exist before setUpView and the fetch, so the tasks they
			// create capture it.
			newSessionId();
			listing_text=this.listing.text;
			listing_location=this.listing.location;
			setUpView();
			fetchAndParseBackpageAd();
		}
		

	    /**
	     * Polls on the UI thread while the activity is alive and listingProcessed is false. When
	     * the parse is done, it runs listingDownloadComplete, which sets listingProcessed and so
	     * ends the loop.
	     */
	    Runnable listingCheckerDeamon = new Runnable(){
	        public void run() {
	           if (!onDestroyCalled && !listingProcessed) {
	           	   // Runs on the UI thread already, so runOnUiThread executes
	           	   // listingDownloadComplete at once rather than queuing it.
	           	   if (listing!=null && alreadyParsed) {
	           		    runOnUiThread(new Runnable() {
	           		    	public void run() {
	           		    		listingDownloadComplete();
	           		    	}
	           		    });
	           	   }
	        	   // When the runnable is started directly from setUpView while an older chain is
	        	   // still posted, both chains keep polling until listingProcessed is set.
	        	   if (!onDestroyCalled) listingCheckerHandler.postDelayed(listingCheckerDeamon, listingCheckerInterval);
	           }
	        }
	    };
	    
	    /**
	     * Every 250 ms, starts a download for each photo marked IMG_NEEDED and marks it
	     * IMG_DOWNLOADING so it is not started twice. Downloads run in parallel on the thread
	     * pool.
	     */
	    Runnable photoCheckerDeamon = new Runnable(){
	        public void run() {
	           if (!onDestroyCalled) {
		           	if (listing!=null && imgUrls!=null) {
		           		 for (int i_photo=0; i_photo<imgUrls.size(); i_photo++)  {
		           			
		           			// Photos without an entry have never been requested by a page and are
		           			// left alone.
		           			if (photoDownloadStatus.containsKey(i_photo) &&
		           					photoDownloadStatus.get(i_photo)==PDS.IMG_NEEDED
		           					) {
		           				// The state is changed before the task starts, so the next tick
		           				// will not start this photo again.
		           				photoDownloadStatus.put(i_photo, PDS.IMG_DOWNLOADING);
								new DownloadPhotoTask().executeOnExecutor(
		    	        	        AsyncTask.THREAD_POOL_EXECUTOR,i_photo);
		           			}
		                }
		           	}
	        	   if (!onDestroyCalled)
	                   photoCheckerHandler.postDelayed(photoCheckerDeamon, photoCheckerInterval);
	           }
	        }
	     }; 
	     
	     
	 	/**
	 	 * A random value in 0..999,999,999, stored both here and in Globals.listingSessionId;
	 	 * tasks compare their captured id with both, so a newer session anywhere makes their
	 	 * results stale.
	 	 */
	 	public void newSessionId() {
	    	this.sessionId=(int)(Math.random() * 1E09);
	    	Globals.listingSessionId=this.sessionId;
	     }

	    
}
