package talmelia.pro.library;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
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
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import talmelia.pro.library.ads.Ad;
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

//-------------------------------------------------------
// AdDisplay
// The view that shows all the details / images of a particular posting
//-------------------------------------------------------
public class AdDisplay extends FragmentActivity implements View.OnClickListener, OnDialogDoneListener {
	// is ad in Favorites?
  boolean inFavorites = false;
  
  // Application's package name
  String packageName;
  
  // Listing that we are presently showing
  Ad xAd;
  
  // DENSITY:  Display density
  float DENSITY;
  
  // Start time (for usage tracking)
  long entranceTime = 0;
  
  // Flag -- onDestroyCalled
  boolean onDestroyCalled = false;
  
  // Flag - listingProcessed
  boolean listingProcessed = false;
  
  // Is application in landscape?
  boolean inLandscape = false;
  
  // ads
  boolean adRequested = false;
  /**
   * adReceived and adFailed gate revealAdViewsHolder: the banner gets a nonzero height only when
   * adReceived is true and adFailed is false. adRevealWasCalled limits delayedAdViewReveal to one
   * reveal thread. setUpView clears all four flags, so each listing starts with a fresh banner
   * request.
   */
  boolean adReceived = false;
  boolean adFailed = false;
  boolean adRevealWasCalled = false;
  
  // Preloaded email HTML (returned from the recaptcha page)
  String preloadedEmailHtml = "";
  
  // Saved contact button tapped (deferred while the recaptcha page is shown)
  int _savedContactButtonTappedTag = -1;
  
  // Open AMP clicks in an external browser?
  private boolean ampExternalBrowser = false;
  
  // Index of currently selected listing (in Favorites / Search Results / etc)
  int listingId = 0;
  
  // Number of total listings in results set
  int nListings = 0;
  
  // delay in presenting ads
  private int AD_DELAY = 0;

  // allowed to show ads in InLisding?
  private boolean ALLOWED_TO_SHOW_ADS = false;
		
  // flag if user leaving AdDisplay
  private boolean exiting = false;
    
  // Contact information retrieval status
  CIRS contactInformationStatus = CIRS.notStarted;
  /**
   * Progress of the contact lookup for the current listing. next/prev and a cancelled recaptcha
   * set it back to notStarted, onPreExecute sets loading, and onPostExecute sets finished.
   * retrieveContactInformation starts a task only from notStarted, so one listing is looked up at
   * most once unless it is reset.
   */
  enum CIRS {
  	notStarted,  // not started
  	loading,     // currently loading
  	finished,    // finished loading
  }
  
  // Contact button tapped (defers action until contact information is retrieved)
  // Possibilities are:
	// -1 -- none
	//  1 -- add to favorites
	//  3 -- comments
	//  4 -- email
	//  5 -- phone
	//  6 -- extra data button
  int contactButtonTappedTag = -1;
  
  // Top photo gallery view
  private ViewPager topPhotoGallery = null;
  /**
   * Kept exactly the same size as topPhotoGallery, both in onCreate and in adjustTopPhotoGallery.
   */
  private RelativeLayout underTopPhotoGallery = null;
  
  // Photo adapter for the photo gallery view
  private PagerAdapter photoGalleryAdapter = null;
  
  // Height / width of photo gallery
  int photoGalleryHx = 0;
  /**
   * Set by checkOrientation before any layout uses them. In portrait the width is the full screen
   * width and the height is 45% of heightPx; for example 1080x1920 gives 1080x864.
   */
  int photoGalleryWx = 0;
  
  // Vertical offset of text listing scroll (used for animation)
  int  textScrollHx       = 0;
  
  // Sizing of photo gallery relative to screen dimensions
  float photoGalleryHxFraction = 0.45f; 
  /**
   * Only used in landscape, where the gallery width becomes half of Globals.heightPx and the text
   * pane is pushed to its right.
   */
  float photoGalleryWxFraction = 0.5f;
  
  // Enums of the states that a photo may be in (downloading, downloaded, etc)
  enum PDS {
  	/**
  	 * photoRequested sets IMG_NEEDED; downloadPhotos or the checker set IMG_DOWNLOADING just
  	 * before starting a task; onPostExecute sets DOWNLOAD_COMPLETE. An index that is absent from
  	 * the map has not been requested yet, and stopLoadingPhotos clears the whole map.
  	 */
  	IMG_NEEDED,
  	IMG_DOWNLOADING,
  	DOWNLOAD_COMPLETE
  }
  
	// Hash map -- key is photo index, value is state of the photo download process (PDS)
  private HashMap<Integer,PDS> photoDownloadStatus = new HashMap<Integer,PDS>();
  
  // Iteration interval for photo checker deamon
  private int photoCheckerInterval = 250; // ms
  
  // Iteration interval for listing checker deamon
  private int listingCheckerInterval = 250; // ms
  
  // Handler for photo checker deamon
  Handler photoCheckerHandler = null;
  
  // Handler for listing checker deamon
  Handler listingCheckerHandler = null;
  
  // ArrayList of bitmaps (photo gallery)
  ArrayList<Bitmap> photoBitmap = new ArrayList<Bitmap>();
  
  // TextScrollView for listing text
  ScrollView textScrollView = null;

  /**
   * Spacer at the top of the scroll content. In portrait with photos it is as tall as the gallery
   * so the photo shows through, and its alpha rises as the text is scrolled up over the photo.
   */
  RelativeLayout emptyHeader = null;
  
  /**
   * resetTextScrollView anchors it BELOW emptyHeader, so changing the spacer height moves the
   * listing text.
   */
  RelativeLayout listingHolder = null;
  
  // Save parameters for loading progress bars - so that we can interrupt / stop
	// the progress bars
	TranslateAnimation moveAnimation = null;
	/**
	 * Kept so start and stop can cancel the running slide; startListingLoadingProgressIndicator
	 * cancels any earlier one first, so only one ever runs.
	 */
	TranslateAnimation listingDownloadingProgressAnimation = null;
  
  // Last smooth scroll time (for limited rate photo gallery)
  long lastSmoothScrollTime = 0;
        
  // Count of number of photos in gallery
  private int photoGalleryImgCount = 0;
          
  // UI elements for flash messages
  Toast xToast = null;
  
  // Timer for delaying ad appearance
	long timeMilli = 0;
  
  // Respond to OnDown touch action for AMP?
  private boolean respondToOnDown = false;
  
  // Message Receiver (listing downloads and inlisting AMP ads)
  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // onCreate registers two actions: "clAd-event" reports that a listing download has finished,
      // and "InlistingAMPAd" carries an inline ad string.
      String action = intent.getAction();
      if (action.equals("clAd-event")) {
        // Message
        String message = intent.getStringExtra("message");
        if (message != null && message.equals("listing downloaded")) {
          // Session ID
          String messageSessionIdStr  = intent.getStringExtra("sessionId");
          
          // Ad position
          String messageIAdStr = intent.getStringExtra("i_ad");
          
          // City
          String messageICityStr = intent.getStringExtra("i_city");
          
          // Ad URL
          String messageAdUrl = intent.getStringExtra("ad_url");
          
          int messageSessionId = -1;
          int messageIAd = -1;
          int messageICity = -1;
          // The session id arrives as "session:N", so "session:12" parses to 12. If a parse
          // throws, the values parsed before it are kept and the rest stay -1.
          if (messageSessionIdStr != null && messageSessionIdStr.contains("session:")) {
            try {
              messageSessionId = Integer.parseInt(messageSessionIdStr.replaceAll("session:", ""));
              messageIAd = Integer.parseInt(messageIAdStr);
              messageICity = Integer.parseInt(messageICityStr);
            }
            catch (Exception e) {}
            
            // Results listings are matched by session, position and city. Favorites are not tied
            // to a search session, so they are matched by listing URL instead. A match from either
            // path ends the loading state.
            if (!inFavorites) {
              if (messageSessionId == xAd.session_id &&
                messageIAd == xAd.ad_position &&
                messageICity == xAd.ad_city) {
                listingDownloadComplete();
              }
            }
            else {
              if (xAd.adURL.equals(messageAdUrl)) {
                listingDownloadComplete();
              }
            }
          }
        }
      }
			else if (action.equals("InlistingAMPAd")) {
				String inlisting_AMP_AdStr = intent.getStringExtra("inlisting_AMP_AdStr");
				AMPAdRecieved(inlisting_AMP_AdStr);
			}
    }
  };
    
//----
// onCreate
//----
  @Override 
  public void onCreate(Bundle savedInstanceState) {
  	// Parent class onCreate
    super.onCreate(savedInstanceState);
    
    // Ads require showAds, the free version, non-favorites mode and the inline marketplace flag.
    // inFavorites is still false at this point, so the check is repeated after the mode has been
    // read from the intent or Globals.
    ALLOWED_TO_SHOW_ADS = false;
    if (Globals.showAds(this) && !Globals.PAID_VERSION && !inFavorites) {
    	ALLOWED_TO_SHOW_ADS = true;
    }

		if (!Globals.ACTIVE_ADMARKETPLACE_INLINE) {
			ALLOWED_TO_SHOW_ADS = false;
		}
    
    // Set content view
    setContentView(R.layout.ad_display);
    
    // determine orientation
    checkOrientation();
    
    // Check for a retained configuration instance
    Object saver = getLastCustomNonConfigurationInstance();
    if (saver != null) {
    	inFavorites = Globals.inFavorites;
    	
      if (!inFavorites) {
        listingId = Globals.resultsAdId;
      }
    }

    // Get parameters passed via bundle
    Bundle extras = this.getIntent().getExtras();
    // Intent extras take priority over Globals.inFavorites and are written back to it, so a later
    // recreation without extras keeps the same mode.
    if (extras != null) {
    	// inFavorites
    	if (extras.getBoolean("inFavorites")) {
    		this.inFavorites = true;
    	}
    	else {
    		this.inFavorites = false;
    	}
    	
    	// save inFavorites to globals
    	Globals.inFavorites = this.inFavorites;
    }
    // Grab inFavorites field from Globals (if set)
    else {
    	inFavorites = Globals.inFavorites;
    }
    if (inFavorites) ALLOWED_TO_SHOW_ADS = false;
    
    // Get package name
    packageName = this.getPackageName();
    
    // Calculate display density
    Resources r = this.getResources();
    DENSITY = r.getDisplayMetrics().density;
    
		// Reset ads parameters
		setupAdsParameters();
    
    // Establish the current listing
		if (!inFavorites) {
			// In results mode the listing is Globals.resultsListings at resultsAdId; an index out
			// of range leaves xAd null, and the activity then finishes. In favorites mode the only
			// listing shown is Globals.currentAd, so the count is 1 and the index is 0.
			xAd = null;
			listingId = Globals.resultsAdId;
			nListings = (Globals.resultsListings == null) ? 0 : Globals.resultsListings.size();
			if (Globals.resultsListings != null && listingId < Globals.resultsListings.size()) {
				xAd = Globals.resultsListings.get(listingId);
			}
		}
    else {
    	xAd = Globals.currentAd;
    	nListings = 1;
    	listingId = 0;
    }
		
		if (xAd != null) {
			if (xAd.adReplyTo == null) xAd.adReplyTo = "";
			// A reply field containing "http" is a reply page URL rather than an email address. It
			// is moved to reply_url, which RetrieveContactInformationTask fetches later, and
			// next/prev perform the same move for each listing they load.
			if (xAd.adReplyTo.contains("http")) {
				xAd.reply_url  = xAd.adReplyTo;
				xAd.adReplyTo = "";
			}
		}
		
		// Set contact information status
		contactInformationStatus = CIRS.notStarted;
    
    // Handle case where there are no listings / ad is null
    if (nListings == 0 || xAd == null) finish();

    // Clear photoDownloadStatus
    photoDownloadStatus.clear();
    
    // Photo checker handler
    photoCheckerHandler = new Handler();
    
    // Listing checker handler
    listingCheckerHandler = new Handler();
   
    // textScrollView
		textScrollView = (ScrollView)findViewById(R.id.textScrollView);
    // These views live inside the scroll content, so they are looked up through textScrollView.
    emptyHeader = (RelativeLayout)textScrollView.findViewById(R.id.emptyHeader);
		listingHolder = (RelativeLayout)textScrollView.findViewById(R.id.listingHolder);
    
    // topPhotoGallery
    topPhotoGallery = (ViewPager)findViewById(R.id.topPhotoGallery);
    // Uses the sizes checkOrientation computed above, so checkOrientation must run before these
    // lines.
    topPhotoGallery.getLayoutParams().width  = photoGalleryWx;
    topPhotoGallery.getLayoutParams().height = photoGalleryHx;
    
    // underTopPhotoGallery
    underTopPhotoGallery = (RelativeLayout)findViewById(R.id.underTopPhotoGallery);
    underTopPhotoGallery.getLayoutParams().width  = photoGalleryWx;
    underTopPhotoGallery.getLayoutParams().height = photoGalleryHx;
    
    // topPhotoGallery -- set zoom out animation
    topPhotoGallery.setPageTransformer(true, new ZoomOutPageTransformer());
    
    // topPhotoGallery -- OnPageChangeListener
    topPhotoGallery.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // if user is sliding photo gallery - then scroll up textScrollView to show photo
        if (positionOffset > 0.05 && positionOffset < 0.95) {
        	// While a swipe is between 5% and 95% of a page, portrait mode scrolls the text back
        	// to the top so the photo being swiped is visible. This only happens when the text is
        	// scrolled more than 20 px, the listing has two or more photos, and at least 500 ms
        	// have passed since the last jump; layoutReset refreshes lastSmoothScrollTime to hold
        	// it off right after a rebuild.
        	long t = System.currentTimeMillis();
        	if (textScrollHx > 20 && 
        			xAd.adImgURL.size() > 1 && 
        			t - lastSmoothScrollTime > 500) {
        		lastSmoothScrollTime = t;
        		if (!inLandscape) {
        			textScrollView.smoothScrollTo(0,0);
        		}
        	}
        }
      }
    });
    
    // textScrollView -- OnScrollChangedListener change listener
    // -- adjust opacity of emptyHeader
    textScrollView.getViewTreeObserver().addOnScrollChangedListener (
    	new ViewTreeObserver.OnScrollChangedListener() {
				@Override
				public void onScrollChanged()
				{
					// The header alpha is 0.75 times scroll/galleryHx; for example, scrolling 432
					// px over an 864 px gallery gives 0.375. Updates stop once the scroll reaches
					// the gallery height, and landscape always uses 1.
					textScrollHx = textScrollView.getScrollY();
					if (emptyHeader == null) return;
					if (textScrollHx >= photoGalleryHx) return;
					float alpha = 0f;
					alpha = .75f * textScrollHx / photoGalleryHx;
					if (inLandscape) alpha = 1f;
					emptyHeader.setAlpha(alpha);
				}
			}
		);

		// textScrollView -- OnTouchListener
    textScrollView.setOnTouchListener(new View.OnTouchListener(){
      @Override 
      public boolean onTouch(View v, MotionEvent event){
        // If the point of touch is above the visible area of the textScrollView
        // -- pass it to topPhotoGallery 
        float openHx = photoGalleryHx-textScrollHx;
        // openHx is how much of the gallery is still visible above the text. For example, with an
        // 864 px gallery scrolled 300 px, touches with y below 564 are forwarded to the pager.
        // Returning false lets the scroll view handle the same touch as well.
        float eventY;
        if (event == null) eventY = 0;
        else               eventY = event.getY();
        if (eventY < openHx && !inLandscape) {
        	try {
        		topPhotoGallery.dispatchTouchEvent(event);
        	}
        	catch (Exception e) {}
        }
        return false;
      }
  	});
  	
  	// topPhotoGallery -- show big photo on click
  	// determine motion start (ACTION_DOWN)
  	// calculate motional distance (ACTION_UP)
  	// if small distance than treat as click
    topPhotoGallery.setOnTouchListener(new View.OnTouchListener(){
      @Override 
      public boolean onTouch(View v, MotionEvent event){
        // DOWN records the position and time. UP counts as a tap when the finger moved less than
        // 20 px within 250 ms, and a tap opens the full-screen gallery at the current page.
        // Returning false keeps swipes working in the pager.
        switch(event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            pointX = event.getX(); 
            pointY = event.getY();
            tapDownTime = event.getEventTime();
            break;
          case MotionEvent.ACTION_UP:
            float distX = event.getX()-pointX;
            float distY = event.getY()-pointY;
            double dist = Math.sqrt(distX*distX+distY*distY);
            long deltaT = event.getEventTime()-tapDownTime;
            if (dist < 20.0 && deltaT < 250) {
              photoGallery(topPhotoGallery.getCurrentItem());
            }
            break;
          default:
            break;
        }
        return false;
      }
    });
    
    // flagButton
    textScrollView.findViewById(R.id.flagButton).setOnClickListener(this);
    
    // commentsButton
    textScrollView.findViewById(R.id.commentsButton).setOnClickListener(this);
    
    // originalViewButton
    textScrollView.findViewById(R.id.originalViewButton).setOnClickListener(this);
    
    // next
    next = (Button) findViewById(R.id.next);
    next.setOnClickListener(this);
    
    // prev
    prev = (Button) findViewById(R.id.prev);
    prev.setOnClickListener(this);
    
  	// AdMarket
		RelativeLayout adMarketView = (RelativeLayout)findViewById(R.id.adMarketView);
		if (adMarketView != null) {
			adMarketView.setOnTouchListener(
				new View.OnTouchListener(){
					@Override 
					public boolean onTouch(View v, MotionEvent event) {
						// respondToOnDown, chosen at random in setupAdsParameters, decides whether
						// a banner touch fires on finger down or on finger up. Both events are
						// consumed, so in a down/up pair only one of them calls AMP_click.
						switch(event.getAction()) {
	        	case MotionEvent.ACTION_DOWN:
	        		if (respondToOnDown) {
	        			AMP_click();
	        		}
	        		return true;
        			
	        	case MotionEvent.ACTION_UP:
            	if (!respondToOnDown) {
            		AMP_click();
            	}
            	return true;
						}
						
						return false;
					}	
				}
			);
		}
		// The banner's signature label comes from Globals, and so does the choice of browser for
		// banner clicks.
		TextView AMPlogoTxt = (TextView)findViewById(R.id.AMPlogo);
		AMPlogoTxt.setText(Globals.ampSignature);
		ampExternalBrowser = Globals.shouldUseAmpExternalBrowser();
      
    // If we are just showing favorites, then next and prev are invisible
    if (inFavorites) {
      next.setVisibility(View.GONE);
      prev.setVisibility(View.GONE);
    }
    
    // back (button at bottom of page)
    back = (Button) findViewById(R.id.back);
    back.setOnClickListener(this);
    
    // saveNote
    saveNote = (Button) findViewById(R.id.add);
    saveNote.setOnClickListener(this);
    
    // cancelNote
    cancelNote = (Button) findViewById(R.id.noteCancel);
    cancelNote.setOnClickListener(this);
    
    // notesLayout
    notesLayout = (RelativeLayout)findViewById(R.id.noteLayout);
    notesLayout.setVisibility(View.GONE);
    notesLayout.setOnClickListener(this);
    
    // notesText
    notesText = (EditText) findViewById(R.id.noteText);
    
    // savedNotesText
    savedNotesText = (TextView) findViewById(R.id.savedNoteText);
    
    // savedNotesLayout
    savedNotesLayout = (ScrollView)findViewById(R.id.savedNoteLayout);
    savedNotesLayout.setVisibility(View.GONE);
    // Saved notes apply only to favorites and are shown only when non-empty; in results mode the
    // panel stays hidden.
    if (inFavorites && Globals.currentAd != null) {
      savedNotesText.setText(Globals.currentAd.adNotes);
      if (Globals.currentAd.adNotes.length() > 0) {
        savedNotesLayout.setVisibility(View.VISIBLE);
      }
      else {
        savedNotesLayout.setVisibility(View.GONE);
      }
    }
		// Tapping the saved note panel background opens the note editor, through the same onClick
		// branch as the favorites button in favorites mode.
		savedNotesBackground = (RelativeLayout)savedNotesLayout.findViewById(R.id.savedNoteBackground);
    savedNotesBackground.setOnClickListener(this);
    
    // callText
    findViewById(R.id.callText).setOnClickListener(this);
    
    // email
    findViewById(R.id.email).setOnClickListener(this);
    
    // favorites
    findViewById(R.id.favorites).setOnClickListener(this);
    
    // map
    findViewById(R.id.map).setOnClickListener(this);
    
    // share
    findViewById(R.id.share).setOnClickListener(this);
    
  	// title
    title = (TextView) findViewById(R.id.title);

    // register for listing download / inlisting AMP ad messages
    IntentFilter mIntentFilter = new IntentFilter();
    // Both actions go through one receiver, which onDestroy unregisters.
    mIntentFilter.addAction("clAd-event");
    mIntentFilter.addAction("InlistingAMPAd");
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, mIntentFilter);

    // Setup the master view
    setUpView();
    
    // Run the photoCheckerDeamon
    // (photoCheckerDeamon wakes up periodically to see if it can download photos)
    photoCheckerDeamon.run();
  }
  
  /**
   * Rotation is handled here without recreating the activity: the gallery size is recomputed, the
   * pager and text layout are rebuilt, the header alpha is reset (1 in landscape, 0 in portrait),
   * and the banner state is refreshed.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    checkOrientation();
    
    // Update layout
    layoutReset();
    
    // Reset empty header alpha
    emptyHeader.setAlpha(inLandscape? 1:0);
    
    // Reset text scroll view to top
    textScrollView.smoothScrollTo(0, 0);
    
    // Ads -- update
		checkRefreshBannerAds();
  }
  
  /**
   * Detaching and attaching a fresh PhotoSlidePagerAdapter makes the pager recreate every page
   * fragment for the current listing. The adapter is attached only when the parsed listing has
   * photos, so the pager stays empty while loading. lastSmoothScrollTime is refreshed so
   * onPageScrolled does not jump the text during the rebuild.
   */
  private void layoutReset() {
    // lastSmoothScrollTme
    lastSmoothScrollTime = System.currentTimeMillis();
    
    // topPhotoGallery
    topPhotoGallery.setAdapter(null);
    photoGalleryAdapter = new PhotoSlidePagerAdapter(getSupportFragmentManager());
    if (getPhotoCount() > 0) {
      topPhotoGallery.setAdapter(photoGalleryAdapter);
    }
    
    // lastSmoothScrollTme
    lastSmoothScrollTime = System.currentTimeMillis();
    
    // adjust top photo gallery
    adjustTopPhotoGallery();
    
    //textScrollView
    resetTextScrollView();
    
    // bottom buttons
    resetBottomButtons();
  }
	
	/**
	 * After setUpView clears adRequested, the first call sends the ad request (only when adsType2
	 * is 0). Later calls, such as the one from AMPAdRecieved, go to delayedAdViewReveal. When ads
	 * are not allowed, the banner holder is collapsed instead.
	 */
	private void checkRefreshBannerAds() {
    if (ALLOWED_TO_SHOW_ADS) {
    	runOnUiThread(new Runnable() {
        public void run() {
        	if (!adRequested) {
        		adRequested = true;
        		adReceived  = false;
        		if (Globals.adsType2 == 0) {
  						// refreshAd is sent as "1" when inline caching is off and as "0" when it
  						// is on.
  						requestAdMarketplace(!Globals.CACHE_INLISTING);
  					}
      		}
        	else {
        		delayedAdViewReveal();
        	}
        }
      });
    }
    else {
    	revealAdViewsHolder(false);
    }
	}
  
  @Override 
  protected void onResume() { 
    super.onResume(); 
    // Paired with onPause, which saves the time spent on screen since this moment.
    entranceTime = System.currentTimeMillis();
  }

  @Override 
  protected void onPause() { 
    SettingsGlobals.saveUsageTime(this,entranceTime,System.currentTimeMillis());
    super.onPause(); 
  }
  
  @Override
  protected void onDestroy() {
    // The flag is set first so the daemons and the async tasks, which all check it, stop touching
    // the UI; the pending daemon runs are then removed from their handlers.
    onDestroyCalled = true;
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    photoCheckerHandler.removeCallbacks(photoCheckerDeamon);
    listingCheckerHandler.removeCallbacks(listingCheckerDeamon);
    stopLoadingPhotos();
    super.onDestroy();
  }
  
  /**
   * Clearing the status map stops the checker from starting new downloads. Each bitmap slot is set
   * to null while the list keeps its length. Any exception, for example from a null listing, is
   * ignored.
   */
  private void stopLoadingPhotos() {
    photoDownloadStatus.clear();
    try {
      for (int i_photo=0; i_photo<xAd.adImgURL.size(); i_photo++) {
        if (i_photo < photoBitmap.size()) photoBitmap.set(i_photo,null);
      }
    }
    catch (Exception nx) {}
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event)
  {
    // 4 - android back button
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      returnToResults();
    }
    // 82 - android menu button
    else if (keyCode == KeyEvent.KEYCODE_MENU) {
      // The menu choices are passed as one string separated by "--::--". The chosen label comes
      // back under request code 9012 and is matched by substring in onActivityResult.
      Intent intent = new Intent(this,CProMenuView.class);
      intent.putExtra("options","Share / Reply--::--Show on Map--::--Flag--::--Show Original");
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivityForResult(intent,9012);
    }
    else {
      return super.onKeyDown(keyCode, event);
    }
    
    return true;
  }
  
  // Previous and Next 
  Button prev,next;
  TextView title;
  RelativeLayout savedNotesBackground;
  
  // buttons to hide/connected with notes/back

  Button back;
  
  Button saveNote;
  
  Button cancelNote;
  
  EditText notesText;
  
  TextView savedNotesText;
  
  // layouts for adding and displaying notes
  RelativeLayout notesLayout;
  
  ScrollView savedNotesLayout;
  
  // Touch start position / time on the photo gallery (tap detection)
  float pointX;
  float pointY;
  long tapDownTime;
  
  private void prevNextButtonVisibility() {
    // prev is hidden on the first listing and next on the last one; for example, listingId 4 with
    // nListings 5 hides next.
    if (listingId > 0) prev.setVisibility(View.VISIBLE);
    else               prev.setVisibility(View.GONE);
    if (listingId < nListings-1) next.setVisibility(View.VISIBLE);
    else                         next.setVisibility(View.GONE);
  }
  
  // setUpView
  public void setUpView() {
  	// Set the starting time (for ad delay)
 		timeMilli = System.currentTimeMillis();
 		
    // Hide ads
		adReceived = false;
		// Clearing the flags makes revealAdViewsHolder collapse the banner, and then
		// checkRefreshBannerAds sends a new request for this listing.
		adFailed = false;
		adRequested = false;
		adRevealWasCalled = false;
    revealAdViewsHolder(false);
    
    // Request / reveal AMP banner
  		checkRefreshBannerAds();
  	
    // Scroll textScrollView to top
    textScrollView.smoothScrollTo(0,0);
    
    // Reset layout
    layoutReset();

    // Set title -- (i.e., X / NNNN listings)
    title.setText((listingId+1) + " / " + nListings);
    
    // Configure next / prev button visibility
    prevNextButtonVisibility();
    
    if (nListings == 0 || xAd == null || xAd.adURL == null) finish();
    if (!inFavorites) {
      // The favorite state comes from comparing adURL with every saved favorite. Button state 0
      // shows "add to favs" and 1 shows "unfavorite"; in favorites mode state 2 shows "add note".
      boolean is_favorited = false;
      for (int i=0; i<Globals.favAdList.size(); i++) {
        if (xAd != null && xAd.adURL != null) {
          if (Globals.favAdList.get(i).adURL.compareTo(xAd.adURL) == 0) {
            is_favorited = true;
          }
        }
      }
      // if not yet a favorite, show the "add to favs" state
      if (!is_favorited) {
      	setBottomBarButtonState(2,0);
      }
      // if it is a favorite, show the "unfavorite" state
      else {
      	setBottomBarButtonState(2,1);
      }
    }
    else {
    	setBottomBarButtonState(2,2);
    }
    
    // Mark ad URL as already seen
    if (xAd != null && xAd.adURL != null) SettingsGlobals.saveAlreadySeenAds(xAd.adURL,this,false);
    
		// Reset listing processed
    listingProcessed = false;
    
    // Download and process listing
    if (xAd != null && xAd.adURL != null) {
    	// Start the listing checker deamon (if needed)
    	if (!xAd.alreadyParsed) {
    		// An unparsed listing starts the polling daemon and the progress bar. fetchAd is
    		// called only if no parse is already running, so a fetch started earlier is not
    		// repeated. Completion is picked up by the broadcast or by the daemon, whichever comes
    		// first, and the daemon stops once listingProcessed is set.
    		listingCheckerDeamon.run();
    		startListingLoadingProgressIndicator();
    	}
    	
    	// Fetch and parse listing (if needed)
      if (!xAd.alreadyParsed && !xAd.adCurrentlyParsing) {
      	xAd.fetchAd(getApplicationContext(),Globals.shouldBlockImages(Globals.options.selectedMainCategory.code));
      }
      // If the listing has already been processed, then announce it
      else if (xAd.alreadyParsed) {
      	listingDownloadComplete();
      }
    }
    else {
    	listingDownloadComplete();
    }
  }
  
  // listing download complete
  private void listingDownloadComplete() {
  	// Set the flag at the page level (down the instance vars of this AdDisplay class),
  	// rather rely solely on xAd.alreadyParsed
    listingProcessed = true;
    
    // reset layout
    layoutReset();
    
    // stop listing progress indicator
    stopListingLoadingProgressIndicator();
    
    // download photos
    downloadPhotos();
  }
  
  // startListingLoadingProgressIndicator
  private void startListingLoadingProgressIndicator() {
  	// Cancelling the earlier animation first keeps a single slide running when setUpView runs
  	// again for another listing.
  	if (listingDownloadingProgressAnimation != null) {
  		listingDownloadingProgressAnimation.cancel();
  		listingDownloadingProgressAnimation = null;
  	}
  	
		RelativeLayout loadingProgressBar = (RelativeLayout)findViewById(R.id.listingLoadingProgressBar);
		RelativeLayout progressIndicator  = (RelativeLayout)findViewById(R.id.listingLoadingProgressBarIndicator);
		if (loadingProgressBar != null && progressIndicator != null) {
			// Display progress bar
			loadingProgressBar.setVisibility(View.VISIBLE);
  		loadingProgressBar.setBackgroundColor(Color.argb(85,0,0,0));
    		
			// The indicator slides from 20dp to the screen width plus 20dp over 2 s and repeats
			// until stopListingLoadingProgressIndicator cancels it; at density 3 that is 60 px to
			// widthPx+60.
			listingDownloadingProgressAnimation = new TranslateAnimation(
				(int) ((20 * Globals.density) + 0.5),
				Globals.widthPx + (int) ((20 * Globals.density) + 0.5),
				0,
				0 
			);
			listingDownloadingProgressAnimation.setDuration(2000);
			listingDownloadingProgressAnimation.setFillAfter(true);
			listingDownloadingProgressAnimation.setRepeatCount(Animation.INFINITE);
			listingDownloadingProgressAnimation.setRepeatMode(Animation.INFINITE);
			progressIndicator.startAnimation(listingDownloadingProgressAnimation);	
		}
  }
  
  /**
   * Clears the indicator animation and hides the bar; called from listingDownloadComplete once the
   * listing is parsed.
   */
  public void stopListingLoadingProgressIndicator() {
		if (listingDownloadingProgressAnimation != null) {
			listingDownloadingProgressAnimation.cancel();
			listingDownloadingProgressAnimation = null;
		}
		
		RelativeLayout loadingProgressBar = (RelativeLayout)findViewById(R.id.listingLoadingProgressBar);
		RelativeLayout progressIndicator  = (RelativeLayout)findViewById(R.id.listingLoadingProgressBarIndicator);
	
	  if (loadingProgressBar != null && progressIndicator != null) {
			// Clear progress bar
			progressIndicator.clearAnimation();
			loadingProgressBar.setVisibility(View.GONE);
		}
  }
    
  // Retrieve Contact Information
  private void retrieveContactInformation() {
    // Reset preloadedEmailHtml
    preloadedEmailHtml = "";
    
    // Early exit if already retrieved
    if (contactInformationStatus == CIRS.notStarted &&
      (xAd.reply_url.length() > 0 || xAd.adFbUrl.length() > 0)) {
      // A task starts only from notStarted, and only when a reply page or a secondary URL exists.
      // preloadedEmailHtml is cleared first so a fresh fetch is made; the recaptcha return path
      // starts the task directly and keeps its HTML.
      new RetrieveContactInformationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }  
  
  /**
   * Stores the listing index and the mode in Globals and returns null.
   */
  @Override 
  public Object onRetainCustomNonConfigurationInstance() {
    // Ad ID
    if (!inFavorites) {
      Globals.resultsAdId = listingId;
    }
    // inFavorites
    Globals.inFavorites = inFavorites;
    
    return null;
  }
  
  // Flag button
  private void flagButton() {
    // The two choices are separated by "::". onDialogDone case 1 maps "prohibited" to action id 28
    // and "best" to action id 9.
    displayAlert( 1, "Flagging", 
      "prohibited / spam::best of craigslist", 
    false, true);
  }
  
  // flagAction
	private void flagAction(int action_id) {
    // Convert action_id to action code
    String flaggingCode = "" + action_id;
    
    // Iterate through possible flagging URLs
    String flaggingUrlRecs[] = xAd.flaggingUrls.split(":#:");
    // flaggingUrls holds records separated by ":#:", each written as "code=!=url". Only the record
    // whose code equals the action id is fetched; for example, "28=!=U1:#:9=!=U2" with action 28
    // fetches U1.
    for (String flaggingUrlRec : flaggingUrlRecs) {
      if (flaggingUrlRec.contains("=!=")) { 
        String[] parts = flaggingUrlRec.split("=!=");
        if (parts.length == 2) {
          String flagCode = parts[0];
          String flagUrl  = parts[1];
          
          // If the flagging code matches the copy on the flag URL record,
          // then fetch from it.
          if (flaggingCode.equals(flagCode)) {
          	new FlaggingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,flagUrl);
          }
        }
      }
    }
    
    // The thank-you alert is shown whether or not a matching flag URL was found.
    displayAlert( 0, "Thanks for flagging (or nominating for best of)!",
      "If you flagged by mistake - don't worry, it takes more than one flag to affect a posting." + 
      " Over 15% of all craigslist postings are removed through community flagging." +
      " 98-99% of postings removed are in violation of the craigslist terms of use." +
      " On behalf of your fellow craigslist users, thanks for taking the time to flag!",
    true, false);
  }
  
	// List Comments
	private void commentsView() {
    // If we do not have a contact email address and a phone number, 
    // then we must retrieve the contact information BEFORE displaying 
    // the comment view.  Otherwise, display the comment dialog.
 		if (!(xAd.adPhoneNumber.length() > 0) && 
			!(xAd.adReplyTo.length() > 0) &&
			contactInformationStatus != CIRS.finished &&
			xAd.reply_url.length() != 0 &&
      !(xAd.adFbUrl.length() > 0))     {
			// With no phone, no email and no secondary URL, but a reply page that has not been
			// fetched yet, tag 3 delays the comments screen until onPostExecute calls commentsView
			// again.
			contactButtonTappedTag = 3;
    	retrieveContactInformation();
    }
    else {
      Intent intent = new Intent(this,Comments.class);
      intent.putExtra("adUrl", xAd.adURL);
      intent.putExtra("replyToEmail",xAd.adReplyTo);
      intent.putExtra("adTitle",xAd.adTitle);
			startActivity(intent);
    }
	}
  
  // onClick
  public void onClick(View v) {
  	int t = v.getId();
    // callText
    if (t == R.id.callText) {
      // A known phone number opens a dialog with "Call N::Text N" choices, handled as alert 10.
      // Otherwise a lookup starts with tag 5, and onPostExecute clicks this button again once the
      // status is finished; at that point the phone dialog or the "No listed phone number" toast
      // follows.
      if (xAd.adPhoneNumber.length() > 0) {
        String s = (xAd.adPhoneNumber.equals(""))? "" : PhoneNumberUtils.formatNumber(xAd.adPhoneNumber);
        displayAlert(10,"Call / Text Poster","Call " + s + "::Text " + s,false,true);
      }
      // If we are able to fetch a mailto email or phone number -- do so
      else if ((xAd.reply_url.length() > 0 || xAd.adFbUrl.length() > 0) &&
      	contactInformationStatus != CIRS.finished) {
      	contactButtonTappedTag = 5;
      	retrieveContactInformation();
      }
      else {
        if (xToast == null) xToast = Toast.makeText(this,"",Toast.LENGTH_LONG);
        xToast.setText("No listed phone number");
        xToast.show();
      }
    }
    
    // share
    else if (t == R.id.share) {
      // displays alert to determine the action
      displayAlert(9,"Share Posting",
      "Email Posting::Text Posting::Comments::Original View",
      false, true);
    }
    
    // email
    else if (t == R.id.email) {
      // if there is a listed email address, show option email appliance
      if (xAd.adReplyTo.length() > 0) {
        // A known address goes straight to the reply template. Otherwise the lookup is started
        // with tag 4, and the click is repeated when it finishes.
        email(true);
      }
      // otherwise try to retrieve information 
			else if ((xAd.reply_url.length() > 0 || xAd.adFbUrl.length() > 0) &&
				contactInformationStatus != CIRS.finished) {
      	contactButtonTappedTag = 4;
      	retrieveContactInformation();
      }
      else {
        if (xToast == null) xToast = Toast.makeText(this,"",Toast.LENGTH_LONG);
        xToast.setText("No listed email address");
        xToast.show();
      }
    }
    
    // favorites
    else if (t == R.id.favorites && !inFavorites) {
      // Finds the index of this listing's URL among the favorites; if the URL appears more than
      // once, the last match wins.
      int fid = -1;
      for (int i = 0; i < Globals.favAdList.size(); i++) {
        if (Globals.favAdList.get(i).adURL.compareTo(xAd.adURL) == 0) {
          fid = i;
        }
      }
      if (fid < 0) {
        // The free version allows 3 favorites, or 6 after the user chose the 5-star rating button
        // (lastRatingType 1). Reaching the limit opens the upgrade screen under request 9014
        // instead of adding.
        int favoritesLimit = 3;                                    // default = 3;
        if (MainScreen.lastRatingType == 1) favoritesLimit = 6;    // rated = 6;
        if (!Globals.PAID_VERSION && Globals.favAdList.size() >= favoritesLimit) {
          Intent intent = new Intent(this,PurchaseProPlusView.class);
          intent.putExtra("titleTxt","Premium Features Required");
          intent.putExtra("msg",
            "The premium version features unlimited Favorites, multiple Notifiers, and unlimited Saved Searches.\n\n" +
            "Consider upgrading to Premium to unlock many new features!");
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          startActivityForResult(intent,9014);
        }
        else {
				  addToFavorites();
        }
			}
      // if already favorited, then remove
    	else {
        // Removal is saved at once, and the button switches back to its "add to favs" state.
        Globals.favAdList.remove(fid);
        SettingsGlobals.saveFavorites(this);
      	setBottomBarButtonState(2,0);
        if (xToast == null) xToast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
        xToast.setText("Removed from Favorites");
        xToast.show();
      }
    }
    
    // showOnMap
    else if (t == R.id.map) {
      // Listings without a location get an info alert instead of the map.
      if (xAd.adLocation.length() == 0 || xAd.adLocation == null) {
        displayAlert(7,"","No posted location",true,false);
      }
      else {
        showOnMap();
      }
    }
    
    // back
    else if (t == R.id.back) {
      returnToResults();
    }
    
    // next
    else if (t == R.id.next) {
      // The adapter is cleared first so old pages do not show the previous listing. At the last
      // listing the increment is undone and nothing else changes. stopLoadingPhotos runs before
      // setUpView, and download results for the previous listing are dropped because the tasks
      // compare their listing with xAd.
      if (Globals.resultsListings != null) {
        topPhotoGallery.setAdapter(null);
        listingId += 1;
        if (listingId >= Globals.resultsListings.size()) {
          listingId -= 1;
        }
        else {
        	// Clear contact information retrieval status
        	contactInformationStatus = CIRS.notStarted;
        	
          Globals.resultsAdId = listingId;
          xAd = Globals.resultsListings.get(listingId);
          if (xAd.adReplyTo.contains("http")) {
          	xAd.reply_url  = xAd.adReplyTo;
          	xAd.adReplyTo = "";
          }
          if (xAd == null) finish();
          stopLoadingPhotos();
          setUpView();
        }
      }
    }
    
    // prev
    else if (t == R.id.prev) {
      // Moves back only from an index above 0, resetting the contact state and the reply field the
      // same way next does.
      if (Globals.resultsListings != null && listingId != 0) {
        topPhotoGallery.setAdapter(null);
        listingId -= 1;
        
        // Clear contact information retrieval status
      	contactInformationStatus = CIRS.notStarted;
      	
        Globals.resultsAdId = listingId;
        xAd = Globals.resultsListings.get(listingId);
	      if (xAd.adReplyTo.contains("http")) {
	      	xAd.reply_url = xAd.adReplyTo;
	      	xAd.adReplyTo = "";
	      }
        if (xAd == null) finish();
        stopLoadingPhotos();
        setUpView();
      }
    }
    
    // favorites (edit note)
    else if ((t == R.id.favorites || t == R.id.savedNoteBackground) && inFavorites) {
      // In favorites mode the favorites button and the saved note panel both open the editor,
      // prefilled with the current note.
      notesLayout.setVisibility(View.VISIBLE);
      notesText.setText(Globals.currentAd.adNotes);
    }
    
    // cancel note
    else if (t == R.id.noteCancel) {
      notesLayout.setVisibility(View.GONE);
    }
    
    // add note
    else if (t == R.id.add) {
      // The note is stored on Globals.currentAd and saved with the favorites. resetTextScrollView
      // then resizes the footer for the notes panel.
      notesLayout.setVisibility(View.GONE);
      Globals.currentAd.adNotes = notesText.getText().toString();
      
      // hide virtual keyboard
      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(notesText.getWindowToken(),0);
      
      // set adNotes, position of savedNotesLayout, and savedNotesText
      if (Globals.currentAd.adNotes.length() > 0) {
        savedNotesLayout.setVisibility(View.VISIBLE);
        savedNotesText.setText(Globals.currentAd.adNotes);
      }
      else {
        savedNotesLayout.setVisibility(View.GONE);
      }
      
      // save contents for favorites
      SettingsGlobals.saveFavorites(this);
    
      // reset text scroll view
      resetTextScrollView();
    }
    
    // Flag button
    else if (t == R.id.flagButton) {
      flagButton();
    }
    
    // Comments
    else if (t == R.id.commentsButton) {
      commentsView();
    }
    
    // Original view button
    else if (t == R.id.originalViewButton) {
      showOriginalPage();
    }
    
    // AMP
    else if (v.getId() == R.id.AMPbutton) {
    }
  }
  
  // Add to Favorites
  private void addToFavorites() {
    // Saves the favorites right after adding, switches the button to "unfavorite", and plays the
    // star animation.
    Globals.favAdList.add(xAd);
    SettingsGlobals.saveFavorites(this);
		setBottomBarButtonState(2,1);
		fireworks();
  }
  
  // showOnMap
  private void showOnMap() {
    // Listing location, title and URL go to the map screen through Globals fields, not intent
    // extras.
    if (Globals.isGooglePlayAvailable(this)) {
      // Load parameters into Globals
      Globals.xAdLocation = xAd.adLocation;
      Globals.xAdTitle = xAd.adTitle;
      Globals.xAdURL = xAd.adURL;
      
      Intent showOnMapIntent = new Intent(this,ShowSelectedOnMap.class);
      startActivity(showOnMapIntent);
    }
    else {
      if (xToast == null) xToast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
      xToast.setText("Please install Google Play Services to use Maps");
      xToast.show();
    }
  }
  
  // photoGallery
  private void photoGallery(int i_photo) {
    // Set up photo URL list
    String url_list = StringUtils.join(xAd.adImgURL,"-:-");
    
    // Build intent
    Intent photoGallery = new Intent(this,PhotoGallery.class);
    // The URLs are joined with "-:-", so ["a","b"] becomes "a-:-b". The starting index is the page
    // that was tapped.
    photoGallery.putExtra("url_list",url_list);
    photoGallery.putExtra("starting_photo",i_photo);

    // Start activity
    startActivity(photoGallery);
  }
  
  // returnToResults
  private void returnToResults() {
  	// set exiting flag
  	exiting = true;
  	
    // Returns the index of the last listing viewed, and sets the exiting flag before finishing.
    Intent returnIntent = new Intent();
    returnIntent.putExtra("listingId",listingId);
    setResult(RESULT_OK,returnIntent);
    finish();
  }
  
  // onActivityResult
  protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
    // Main menu
    if (requestCode == 9012 && resultCode == RESULT_OK && data != null) {
      Bundle extras = data.getExtras();
  		if (extras != null) {
  			String selected_option = null;
				if (extras.getString("selected_option") != null) {
          View buttonToClick = null;
  				selected_option = (String)extras.getString("selected_option");
					// The labels come from the menu string built in onKeyDown: "Reply" clicks the
					// email button, "Map" clicks the map button, "Flag" opens the flag dialog and
					// "Original" opens the original page. A button is clicked only if it is
					// clickable.
					if      (selected_option.contains("Reply")) buttonToClick = findViewById(R.id.email);
          else if (selected_option.contains("Map"))   buttonToClick = findViewById(R.id.map);
          else if (selected_option.contains("Flag"))  {
            buttonToClick = null;
            flagButton();
          }
          else if (selected_option.contains("Original")) showOriginalPage();
          
          if (buttonToClick != null && buttonToClick.isClickable()) {
            buttonToClick.performClick();
          }
				}
			}
    }
    
    // Premium plus upsell
    if (requestCode == 9014 && resultCode == RESULT_OK) {
      // After the upgrade screen returns OK, MainScreen is brought to the front with the stack
      // above it cleared.
      Intent intent = new Intent(this,MainScreen.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
    }
    
    // Email Recaptcha page
    if (requestCode == 9016) {
    	// With email_html returned, the task reuses that HTML instead of fetching again, and the
    	// tag saved before the recaptcha screen is restored, so the action the user tapped resumes
    	// when the lookup finishes. Any other outcome counts as a cancel.
    	if (resultCode == RESULT_OK) {
	    	Bundle extras = data.getExtras();
	  		if (extras != null && extras.getString("email_html") != null) {
	  			preloadedEmailHtml = (String)extras.getString("email_html");
	  			
	  			// Restart the contact
	  			contactButtonTappedTag = _savedContactButtonTappedTag;
	  			
	  			// Retrieve contact information
	    		new RetrieveContactInformationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		  	}
		  	else {
		  		recaptchaCancelled();
	  		}
	  	}
	  	else {
	  		recaptchaCancelled();
  		}
    }
  	
    //=======================================
    // = Inlisting AMP =====================
    //=======================================
    if (requestCode == 9017) {
    	// Return from the in-app ad browser, opened under request code 9017.
    	adMarketplaceWebViewReturn();
    }
  }

	/**
	 * Resetting to notStarted lets the user try the lookup again. Redrawing the buttons and the
	 * extra data removes the "retrieving..." line.
	 */
	private void recaptchaCancelled() {
		contactInformationStatus = CIRS.notStarted;
		resetBottomButtons();
		resetExtraData();
	}
  
  // Email -- reply to the poster (email template) or forward the posting (chooser)
  public void email(boolean isReply) {
    // A reply needs a known address. The subject is the HTML-decoded title with "Re: " or "Fwd: "
    // in front, and the body is the listing URL, plus the app signature in the free version.
    if (isReply && xAd.adReplyTo.equals("")) {
    	displayAlert(5, "", "No posted email address", true, false);
    }
    else {
    	String emailAddress = "";
    	String subject = Html.fromHtml(xAd.adTitle).toString();
    	if (isReply) emailAddress = xAd.adReplyTo;
    	if (isReply) subject = "Re: " + subject;
    	else				 subject = "Fwd: " + subject; 
    	
    	String msg = "\n\n" + xAd.adURL;
      if (!Globals.PAID_VERSION) msg += "\n\n" + Globals.appSignature(true);
    	
      Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
      emailIntent.setType("message/rfc822");
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
      emailIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
      emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
      // Forwarding goes through the system chooser and shows a toast when no mail app exists. A
      // reply goes to EmailTemplate as one string of address, subject and body joined by
      // "-==!==-".
      if (!isReply) {
        try {
          startActivity(Intent.createChooser(emailIntent,"Send mail..."));
        }
        catch (ActivityNotFoundException nx) {
          if (xToast == null) xToast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
          xToast.setText("Email not supported");
          xToast.show();
        }
      }
      // Reply
      else {
      	emailTemplateResponse(
      		emailAddress + "-==!==-" +
      		subject + "-==!==-" +
      		msg
      	);
      }
    }
  }
  private void emailTemplateResponse(String emailDataStr) {
  	Intent intent = new Intent(this,EmailTemplate.class);
    intent.putExtra("emailDataStr",emailDataStr);
    startActivity(intent);
  }
  
  // callPoster
  public void callPoster() {
    // Permission id 1 is checked through Globals before ACTION_CALL, which dials without a
    // confirmation step; a failure to start the call shows a toast.
    if (Globals.persmissionGranted(this,1)) {
      try {
        startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + xAd.adPhoneNumber)));
      }
      catch (Exception nx) {
        if (xToast == null) xToast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
        xToast.setText("Calling is not supported on this device");
        xToast.show();
      }
    }
  }
  
  // textPoster
  public void textPoster() {
    // "&#x0024;" in the price is the HTML entity for "$".
    String smsBody = "\n\nRe: " + Html.fromHtml(xAd.adTitle).toString() + " - " + xAd.adPrice.replace("&#x0024;","$") + "\n" + xAd.adURL;
    // Adds the app signature in the free version, as email does. The body starts with blank lines
    // so the user can type above the quoted title, price and URL.
    if (!Globals.PAID_VERSION) smsBody += "\n\n" + Globals.appSignature(true);
    sendText(xAd.adPhoneNumber,smsBody);
  }
  
  // textForward
  public void textForward() {
    // The recipient is empty so the user picks one in the messaging app.
    String smsBody = "\n\n" + Html.fromHtml(xAd.adTitle).toString() + " - " + xAd.adPrice.replace("&#x0024;","$") + "\n" + xAd.adURL;
    if (!Globals.PAID_VERSION) smsBody += "\n\n" + Globals.appSignature(true);
    sendText("",smsBody);
  }
  
  // sendText
  @TargetApi(19)
  public void sendText(String toContact, String text) {
    // From API 19 an SMS intent is sent with SENDTO and "smsto:", aimed at the default SMS app
    // when one is set. Older versions use VIEW with "sms:" and the mms-sms type. The number is
    // URI-encoded in both cases.
    if (Globals.persmissionGranted(this,2)) {
      Intent intent;
      if (Build.VERSION.SDK_INT >= 19) {
        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
        intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:" + Uri.encode(toContact)));
        intent.putExtra("sms_body",text);
        if (defaultSmsPackageName != null) {
          intent.setPackage(defaultSmsPackageName);
        }
      }
      else {
        intent = new Intent(Intent.ACTION_VIEW,Uri.parse("sms:" + Uri.encode(toContact)));
        intent.setType("vnd.android-dir/mms-sms");
        intent.putExtra("address",toContact);
        intent.putExtra("sms_body",text);
      }
      try {
        startActivity(intent);
      }
      catch (Exception nx) {
        if (xToast == null) xToast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
        xToast.setText("Texting is not supported on this device");
        xToast.show();
      }
		}
  }
  
  // Display alert box
  private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
    // The fragment tag "alert:<id>" is the only thing onDialogDone uses to tell the dialogs apart.
    // Choices in the message are separated by "::".
    AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
    adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
  }
  
  // Display alert box
  private void displayAlert(int alert_id, String title, int viewId, boolean hasOkButton, boolean hasCancelButton) {
    // Same as above, but the dialog body is a layout resource instead of text.
    AlertDialogFragment adf = AlertDialogFragment.newInstance(title, viewId, hasOkButton, hasCancelButton);
    adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
  }

	@Override
  public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
    // Only confirmed dialogs are handled. The id is the number after the colon, so "alert:10"
    // gives 10, and an unparsable tag leaves -1, which is ignored. message is the text of the
    // choice picked.
    if (!cancelled && tag.startsWith("alert:")) {
    
    // Get alert id
    		int alert_id = -1;
        try {
          alert_id = Integer.parseInt(tag.split(":")[1]);
        }
        catch (Exception nx) {}
    
    // Process
        if (alert_id >= 0) {
          switch (alert_id) {
            // 10 -- callPoster
            case 10:
              // The labels are "Call N" and "Text N", built with the formatted phone number.
              if (message.toString().startsWith("Call")) callPoster();
              else if (message.toString().startsWith("Text")) textPoster();
              break;
              
            case 22:
            	// embeddedButton
            	if (message.toString().startsWith("embeddedButton:")) {
            		// The rating buttons report "embeddedButton:<view id>". The 5-star button sets
            		// lastRatingType to 1, which also raises the favorites limit, "maybe later"
            		// sets 0, and anything else sets -2. The time is saved, and 5-star also opens
            		// the store page; if that fails, nothing happens.
            		int buttonId = -1;
            		try {
            			buttonId = Integer.parseInt(message.toString().replace("embeddedButton:",""));
            		}
            		catch (Exception e) {}
            		
            		// Rate immediately - rate this app!
            		if (buttonId == R.id.rate5StarBtn) {
            			MainScreen.lastRatingType = 1;
            		}
            		else if (buttonId == R.id.maybeLaterBtn) {
            			MainScreen.lastRatingType = 0;
            		}
            		else {
            			MainScreen.lastRatingType = -2;
            		}
            		MainScreen.lastRatingTime = System.currentTimeMillis();
            		SettingsGlobals.saveRatingParameters(this);
            		
            		if (buttonId == R.id.rate5StarBtn) {
					    		String url = "market://details?id=" + getPackageName();
		    					try {
		                startActivity( new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
		              }
		              catch (Exception anfe) {}
		            }
            	}
            	break;
            
            // 1 - flagging
            case 1:
              // extract action_id
              if (message.toString().startsWith("prohibited")) flagAction(28);
              else if (message.toString().startsWith("best"))           flagAction(9);
              break;
              
            // 9 - Share view menu options
            case 9:
              // Email
              if (message.toString().startsWith("Email"))             email(false);
              // Text Forward
              else if (message.toString().startsWith("Text"))     textForward();
              // Comments
              else if (message.toString().startsWith("Comments"))     commentsView();
              // Show original
              else if (message.toString().startsWith("Original")) showOriginalPage();
              break;
            default:
              break;
          }
        }
    }
  }
  
  // showOriginalPage
  public void showOriginalPage() {
  	boolean openedInExternal = false;
  	// The external browser is tried only when images are blocked for the selected category.
  	// Otherwise, or if the external browser fails, the listing opens in AMPView.
  	if (Globals.shouldBlockImages(Globals.options.selectedMainCategory.code)) {
  		openedInExternal = Globals.externalCLbrowser(xAd.adURL,this);
  	}
  	if (!openedInExternal) {
      Intent originalPageIntent = new Intent(this, AMPView.class);
      originalPageIntent.putExtra("url",xAd.adURL);
      startActivity(originalPageIntent);
  	}
  }
	
	// Reveal the ads holder once the remaining part of the AD_DELAY time has passed
	// (waits in a background thread)
	private void delayedAdViewReveal() {
		// The wait is AD_DELAY×500 ms minus the time since setUpView; for example, AD_DELAY 4 and
		// 600 ms elapsed gives a 1400 ms sleep. setupAdsParameters forces AD_DELAY to 0, so the
		// delay is currently 0. A negative elapsed time, or one beyond the maximum, also means no
		// wait.
		long maxDelay = AD_DELAY * 500;
		long delay = 0;
		long deltaMilli = System.currentTimeMillis() - timeMilli;
		if (deltaMilli >= 0 && deltaMilli <= maxDelay) {
			delay = maxDelay - deltaMilli;
		}
		
		// ADMARKETPLACE
		if (ALLOWED_TO_SHOW_ADS && !adRevealWasCalled) {
			// Only one reveal per listing; setUpView clears the flag.
			adRevealWasCalled = true;
			
			// adMarketView
			RelativeLayout adMarketView = (RelativeLayout)findViewById(R.id.adMarketView);
			if (adMarketView != null) {
				adMarketView.setBackgroundColor(Color.argb(255,245,245,245));
			}
			
			final long sleepTime = delay;
			// The sleep runs off the UI thread and the reveal is posted back to it.
			// revealAdViewsHolder rechecks the flags, so an ad that failed in the meantime stays
			// hidden.
			Thread thread = new Thread() {
			  public void run() {
			  	try {
						Thread.sleep(sleepTime);
					} 
					catch (InterruptedException e) {}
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

	private void revealAdViewsHolder(boolean visible) {
		// The holder is 70dp when shown and 0 when hidden. The surrounding views are asked to lay
		// out again so the gallery and text pane move with it.
		if (adFailed || (adReceived == false)) visible = false;
		
		int h = (visible) ? Globals.dpPixels(70) : 0;
		
		((RelativeLayout)findViewById(R.id.adsOpenerText12)).getLayoutParams().height = h;
		((RelativeLayout)findViewById(R.id.adsOpenerText12)).setVisibility(visible? View.VISIBLE : View.INVISIBLE);
		
		findViewById(R.id.underTopPhotoGallery).requestLayout();
		findViewById(R.id.topPhotoGallery).requestLayout();
		findViewById(R.id.textScrollView).requestLayout();
		findViewById(R.id.titleBar).requestLayout();
		
		findViewById(R.id.adsHolder).requestLayout();
	}
	
	/**
	 * Buttons 0 (phone), 1 (email) and 3 (map): state 1 shows the colored icon and enables the
	 * button, and any other state shows the gray icon and disables it. Button 2 (favorites) has
	 * three states, each with its own icon and label.
	 */
	private void setBottomBarButtonState(int i_button, int state) {
		// Phone button
		if (i_button == 0) {
			((ImageView)findViewById(R.id.callTextIcon)).setVisibility(
				(state == 1) ? View.VISIBLE : View.INVISIBLE);
			((ImageView)findViewById(R.id.callTextIconGray)).setVisibility(
				(state != 1) ? View.VISIBLE : View.INVISIBLE);
			((Button)findViewById(R.id.callText)).setEnabled(
				(state == 1)? true:false);
		}
	// Email button
		else if (i_button == 1) {
			((ImageView)findViewById(R.id.emailIcon)).setVisibility(
				(state == 1) ? View.VISIBLE : View.INVISIBLE);
			((ImageView)findViewById(R.id.emailIconGray)).setVisibility(
				(state != 1) ? View.VISIBLE : View.INVISIBLE);
			((Button)findViewById(R.id.email)).setEnabled(
				(state == 1)? true:false);
		}
	// Favorites button
	// State key
	// == 0 -- ready to add to favs
	// == 1 -- favorited
	// == 2 -- common favs --> ready to edit
		else if (i_button == 2) {
			((ImageView)findViewById(R.id.favsIcon)).setVisibility(
				(state == 0) ? View.VISIBLE : View.INVISIBLE);
			((ImageView)findViewById(R.id.favsIconYellow)).setVisibility(
				(state == 1) ? View.VISIBLE : View.INVISIBLE);
			((ImageView)findViewById(R.id.favsIconNote)).setVisibility(
				(state == 2) ? View.VISIBLE : View.INVISIBLE);
			
			// button text
			if (state == 0) {
				((TextView)findViewById(R.id.favsText)).setText("add to favs");
			}
			if (state == 1) {
				((TextView)findViewById(R.id.favsText)).setText("unfavorite");
			}
			if (state == 2) {
				((TextView)findViewById(R.id.favsText)).setText("add note");
			}
		}
		else if (i_button == 3) {
			((ImageView)findViewById(R.id.mapIcon)).setVisibility(
				(state == 1) ? View.VISIBLE : View.INVISIBLE);
			((ImageView)findViewById(R.id.mapIconGray)).setVisibility(
				(state != 1) ? View.VISIBLE : View.INVISIBLE);
			((Button)findViewById(R.id.map)).setEnabled(
				(state == 1)? true:false);
		}
	}
  
	private void fireworks()
	{
	 final int ANIM_TIME = 750; //ms
	 final int N_STARS   = 100;

	 int result = 0;
   // Each star starts centered at the bottom: its left is half the width minus 12 px, and its top
   // is the height minus 59dp minus the status bar plus 7dp.
   int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
   if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
   }
	 
	 // parameters
	 int dp25 = (int) ((25 * Globals.density) + 0.5);
	 int dp59 = (int) ((59 * Globals.density) + 0.5);
	 int dp7 = (int) ((7 * Globals.density) + 0.5);
	 float wX = getResources().getDisplayMetrics().widthPixels;
	 float hX = getResources().getDisplayMetrics().heightPixels;
	 
	 //Add star_img views
	 final RelativeLayout adViewPage = (RelativeLayout)findViewById(R.id.ad_view_page);
		
	 // A hundred stars, each flying to a random offset with dx in [-w, w) and dy in (-2h, 0],
	 // spinning 720° over 750 ms; at 1080 px wide, dx ranges from -1080 to 1080.
	 for(int i = 0; i < N_STARS; i++)
	 {
	     //star img
	     final ImageView starImg = new ImageView(this);
	     RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dp25, dp25);
	     lp.setMargins((int)(wX/2 - 12), (int)(hX - dp59 - result + dp7), 0, 0);
	     starImg.setLayoutParams(lp);
	
	     String uri = "drawable/empty_star";
	     final int imageResource = getResources().getIdentifier(uri, null, getPackageName());
	     final Drawable image = getResources().getDrawable(imageResource);
	     starImg.setImageDrawable(image);
	
	     adViewPage.addView(starImg);
	
	     //translate anim
	     final double dX = (wX * Math.random() - wX/2) * 2;
	     final double dY = -(hX * Math.random()) * 2;
	
	     TranslateAnimation moveAnimation = new TranslateAnimation(0, (int) dX, 0, (int) dY);
	     moveAnimation.setDuration(ANIM_TIME);
	     moveAnimation.setFillAfter(true);
	     moveAnimation.setRepeatCount(0);
	
	     //rotate anim
	     RotateAnimation rotateAnimation = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	     rotateAnimation.setDuration(ANIM_TIME);
	
	     //make combined anim and link it with movanim & rotate anim
	     AnimationSet combinedAnimation = new AnimationSet(true);
	     combinedAnimation.setAnimationListener(new Animation.AnimationListener() {
	
	         @Override
	         public void onAnimationStart(Animation animation) {}
	
	         @Override
	         public void onAnimationRepeat(Animation animation) {}
	
	         @Override
	         public void onAnimationEnd(Animation animation) {
	             // Removal is deferred with post so it runs after the animation callback returns,
	             // and each star removes only itself.
	             adViewPage.post(new Runnable() {
	                 @Override
	                 public void run() {
	                    runOnUiThread(new Runnable() {
	                        @Override
	                        public void run() {
	                            adViewPage.removeView(starImg);
	                        }
	                    });
	                 }
	             });
	         }           
	     });
	     
	     combinedAnimation.addAnimation(rotateAnimation);
	     combinedAnimation.addAnimation(moveAnimation);      
	
	     starImg.startAnimation(combinedAnimation);
	 }
	}
	
	private void setupAdsParameters() {
		int random = (int)(Math.random() * 100) + 1;
		// randomPercent is uniform in 1..100, so respondToOnDown is true with a chance of
		// ADMARKETPLACE_PERCENT_ONDOWN percent; a value of 30 matches draws 1 to 30.
		int randomPercent = (int)(Math.random() * 100) + 1;
		AD_DELAY = Globals.AD_DELAY;
		// Don't delay at all
		AD_DELAY = 0;
		
		// Determines whether we should respond on OnDown
		if (randomPercent <= Globals.ADMARKETPLACE_PERCENT_ONDOWN) respondToOnDown = true;
		else respondToOnDown = false;
	}

	/**
	 * Builds an adapter only if there is none and attaches it only once photos exist. It then
	 * reapplies the gallery sizes and notifies the adapter so pages get any bitmaps already
	 * downloaded.
	 */
	private void adjustTopPhotoGallery() {
  	if (topPhotoGallery != null) {
  		if (photoGalleryAdapter == null) {
  			photoGalleryAdapter = new PhotoSlidePagerAdapter(getSupportFragmentManager());
  			if (getPhotoCount() > 0) {
  				topPhotoGallery.setAdapter(photoGalleryAdapter);
  			}
  		}
    	
    	// Sizing
    	topPhotoGallery.getLayoutParams().width = photoGalleryWx;
    	topPhotoGallery.getLayoutParams().height = photoGalleryHx;
    	underTopPhotoGallery.getLayoutParams().width = photoGalleryWx;
    	underTopPhotoGallery.getLayoutParams().height = photoGalleryHx;
    	
    	// lastSmoothScrollTime
    	lastSmoothScrollTime = System.currentTimeMillis();
    	
    	photoGalleryAdapter.notifyDataSetChanged();
    }
  }

	private int getPhotoCount() {
  	int n_photos = 0;
  	// An unparsed listing counts as 0 photos, so the pager shows no pages while the listing loads.
  	if (xAd != null && xAd.alreadyParsed) {
  		n_photos = xAd.adImgURL.size();
  	}
  	return n_photos;
  }
  
// Photo Checker -- Cycles through photoDownloadStatus and looks for photos to download
  Runnable photoCheckerDeamon = new Runnable() {
    @Override
    public void run() {
    	// Runs on the handler created in onCreate every 250 ms for the life of the activity. Each
    	// IMG_NEEDED index is set to downloading before its task starts, so the next pass does not
    	// start it twice.
    	if (!onDestroyCalled) {
      	if (xAd != null && xAd.adImgURL != null) {
			for (int i_photo=0; i_photo<xAd.adImgURL.size(); i_photo++) {
				if (photoDownloadStatus.containsKey(i_photo) && photoDownloadStatus.get(i_photo) == PDS.IMG_NEEDED) {
					// Change status to busy
					photoDownloadStatus.put(i_photo, PDS.IMG_DOWNLOADING);
					// Load the image
					new DownloadPhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,i_photo);
				}
			}
      	}
      	
       if (!onDestroyCalled) {
      	// Iterate again
      	photoCheckerHandler.postDelayed(photoCheckerDeamon,photoCheckerInterval);
        }

      }
  	}
  };
  
  // Listing Checker -- waits for listing download to complete
  Runnable listingCheckerDeamon = new Runnable() {
    @Override
    public void run() {
    	// Stops posting itself once the listing has been processed or the activity destroyed.
    	// Until then it checks every 250 ms for a parsed listing.
    	if (!onDestroyCalled && !listingProcessed) {
      	if (xAd != null && xAd.alreadyParsed) {
      		// Run listingDownloadComplete() on the ui thread
      		runOnUiThread(new Runnable() {
				    public void run() {
	      			listingDownloadComplete();
				  	}
				  });
      	}
      	
      	if (!onDestroyCalled) {
      		// Iterate again
      		listingCheckerHandler.postDelayed(listingCheckerDeamon,listingCheckerInterval);
        }
      }	
  	}
  };

  //------------------------------------------------------------
  // Download Photo -- runs loadPhoto
  //------------------------------------------------------------
  private class DownloadPhotoTask extends AsyncTask<Integer,Void,Integer> {
    // Listing this task was started for
    private final Ad taskAd = xAd;
    
    @Override
    public void onPreExecute() {}
    
    @Override
    public Integer doInBackground(Integer... params) {
      // The photo is not loaded after destroy, but the index is still returned to onPostExecute.
      int i_photo = params[0];
      
      // Load the photo
      if (!onDestroyCalled) loadPhoto(i_photo);
      
      // Return the index
      return new Integer(i_photo);
    }
    
    @Override
    public void onPostExecute(Integer iPhoto) {
   	  // Results for a listing that is no longer shown are ignored. notifyDataSetChanged makes
   	  // getItemPosition push the new bitmap into the visible pages. The index is marked complete
   	  // whether or not decoding worked, so it is not retried.
   	  if (!onDestroyCalled && taskAd == xAd) {
        // Update UI elements
        photoGalleryAdapter.notifyDataSetChanged();
        
        // Release thread
        photoDownloadStatus.put(iPhoto, PDS.DOWNLOAD_COMPLETE);
   	  }
    }
  }
  
  // downloadPhotos
  private void downloadPhotos() {
    // Zero out photo data structures
    photoBitmap.clear();

    // Populate the photo data structures
    if (xAd != null && xAd.adImgURL != null) {
      // One null slot per URL, so loadPhoto can set its index in range. Only photo 0 starts at
      // once; the others wait until a pager page asks for them.
      for (int i_photo=0; i_photo<xAd.adImgURL.size(); i_photo++) {
        photoBitmap.add(i_photo,null);
			}
		}
    
    // Grab first photo
    if (xAd != null && xAd.adImgURL != null && xAd.adImgURL.size() != 0) {
    	// Change status to busy
      photoDownloadStatus.put(0,PDS.IMG_DOWNLOADING);
      // Load
    	new DownloadPhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,0);
    }
  }
  
  // loadPhoto
  public void loadPhoto(int i_photo) {
    // Listing the photo belongs to
    Ad ad = xAd;
    // Early exit
    if (i_photo < 0 || i_photo >= ad.adImgURL.size()) return;
    
    // Grab URL
    String url = ad.adImgURL.get(i_photo);
    
    // Check for empty URL
    if (url.length() == 0) return;
    
    // The whole image is read into memory first, because it is decoded twice: once for its size
    // and once for pixels.
    InputStream input = null;
    OutputStream output = null;
    try {
      // Open stream
      input = new BufferedInputStream(new URL(url).openStream(), 4096);
      // Declare output
      ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
      output = new BufferedOutputStream(dataStream, 4096);
      // Copy bytes
      Globals.copy(input, output);
      // Flush output
      output.flush();
      byte[] data = dataStream.toByteArray();
      
	// Image resolution
	int MAX_L = 2 * Math.max(Globals.widthPx,Globals.heightPx);
		
	// Get image size
      BitmapFactory.Options options = new BitmapFactory.Options();
      // A bounds-only decode fills outWidth and outHeight without allocating the bitmap.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(data, 0, data.length,options);
      
      // Scale the image
      int scale = 1;
      // The sample size doubles while both half-dimensions stay at or above MAX_L, which is twice
      // the larger screen side. For a 1080x1920 screen, MAX_L is 3840; an 8000x8000 image gets
      // scale 2, and 4000x4000 stays at 1.
      while(options.outWidth/scale/2>=MAX_L && options.outHeight/scale/2>=MAX_L) {
      	scale*=2;
      }
      
      // Decode with inSampleSize
      BitmapFactory.Options options2 = new BitmapFactory.Options();
      options2.inSampleSize = scale;
      options2.inPurgeable = true;
      // The bitmap is stored only if the same listing is still shown.
      if (ad == xAd) photoBitmap.set(i_photo,BitmapFactory.decodeByteArray(data, 0, data.length, options2));
    }
    catch(Exception nx) {
    	// On failure the slot stays null, so updatePhoto shows the placeholder symbol.
    	System.gc();
    }
    finally {
      // Close the streams
      Globals.closeStream(input);
      Globals.closeStream(output);
    }
  }
  
  // resetTextScrollView
// ------------
  private void resetTextScrollView() {
    // Set layout parameters
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)textScrollView.getLayoutParams();
    // In landscape the text pane starts to the right of the gallery.
    params.setMargins(inLandscape? photoGalleryWx:0, 0, 0, 0);
    textScrollView.setLayoutParams(params);
    
    // Show blank underneath photo (allow padding and resizing of listing)
    if (emptyHeader != null) {
      // No photos
      if ((xAd != null && 
	  xAd.adImgURL != null && 
	  xAd.adImgURL.size() == 0 &&
      xAd.alreadyParsed) ||
      inLandscape) {
        // With no photos or in landscape, the spacer is a 39dp white strip. Otherwise it is as
        // tall as the gallery and black behind the photo.
        emptyHeader.getLayoutParams().height = Globals.dpPixels(39);
        emptyHeader.setBackgroundColor(Color.argb(255, 255, 255, 255));
      }
      else {
        emptyHeader.getLayoutParams().height = photoGalleryHx;
        emptyHeader.setBackgroundColor(Color.argb(255, 0, 0, 0));
      }
      
      if (listingHolder != null) {
      	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)listingHolder.getLayoutParams();
	      lp.addRule(RelativeLayout.BELOW,R.id.emptyHeader); 
	      listingHolder.setLayoutParams(lp); 
	    }
    }
    
    textScrollView.requestLayout();
    // status
    TextView status = (TextView)findViewById(R.id.status);
    // The status label appears only in favorites, for non-regular listings: red for flagged, gray
    // for deleted and purple for expired.
    if (!inFavorites) {
      status.setVisibility(View.GONE);
    }
    else {
      if (xAd != null && xAd.ad_status != Ad.AD_STATUS.regular) {
        Ad.AD_STATUS listing_status = xAd.ad_status;
        int r = 111;
        int g = 111;
        int b = 111;
        String statusStr = "";
        if (listing_status == Ad.AD_STATUS.flagged) {
          r = 163; g = 0; b = 0;
          statusStr = "flagged";
        }
        else if (listing_status == Ad.AD_STATUS.deleted) {
          r = 111; g = 111; b = 111;
          statusStr = "deleted";
        }
        else if (listing_status == Ad.AD_STATUS.expired) {
          r = 95; g = 17; b = 211;
          statusStr = "expired";
        }
        status.setBackgroundColor(Color.rgb(r,g,b));
        status.setText(statusStr);
        status.setVisibility(View.VISIBLE);
      }
      else {
        status.setVisibility(View.GONE);
      }
    }
    textScrollView.findViewById(R.id.commentsOriginalBlock).setVisibility(
    	(xAd != null && xAd.adURL.length()>0)?View.VISIBLE : View.INVISIBLE
    );
    
    // Title
    if (xAd != null) {
	    TextView listingTitle = (TextView)textScrollView.findViewById(R.id.listingTitle);
	    if (listingTitle != null) {
	    	String titleStr = xAd.adTitle;
	    	// The title gets " - price" appended only when a price is present.
	    	if (!xAd.adPrice.equals("")) titleStr += " - " + xAd.adPrice;
	    	listingTitle.setText(titleStr);
	    }
	    
	    // Text
	    TextView listingText = (TextView)textScrollView.findViewById(R.id.listingText);
	    if (listingText != null) {
	    	listingText.setText(xAd.adText);
	    }
	    
	    // Contact, email, phone info
	    resetExtraData();
	    
	    if (inFavorites) {
	      if (inLandscape) {
	        // The notes panel is 50dp tall in landscape and 100dp in portrait;
	        // adjustTextScrollViewFooter adds this height to the footer.
	        savedNotesLayout.getLayoutParams().height = Globals.dpPixels(50);
	      }
	      else {
	        savedNotesLayout.getLayoutParams().height = Globals.dpPixels(100);
	      }
	    }
	    
	    adjustTextScrollViewFooter();
    }
  }
  
    
  //adjustTextScrollViewFooter
// ------------
  private void adjustTextScrollViewFooter() {
    RelativeLayout underBottomButtons = (RelativeLayout)textScrollView.findViewById(R.id.underBottomButtons);
    if (underBottomButtons != null) {
      // The footer is 60dp, plus the notes panel height when it is visible in favorites mode; in
      // portrait that is 60dp plus 100dp.
      int footerH = Globals.dpPixels(60);
      
    	if (inFavorites && underBottomButtons != null && 
    		savedNotesLayout != null &&
    		savedNotesLayout.getVisibility() == View.VISIBLE) {
    		footerH += savedNotesLayout.getLayoutParams().height;
    	} 
    	
    	underBottomButtons.getLayoutParams().height = footerH;
    }
  }
  
  // resetExtraData -- rebuild the contact / details / location / posted sections
// -------------
  private void resetExtraData() {
    // Rebuilds the sections from scratch each time. A section's text is lines joined by "###",
    // each "text=!=flag", where flag 1 makes the line tappable. "label:::value" in a line is shown
    // with a gray label.
    RelativeLayout extraData = (RelativeLayout)textScrollView.findViewById(R.id.extraData);
    if (extraData != null) {
      extraData.removeAllViews();
      
      // xBlockHolder
      RelativeLayout xBlockHolder = new RelativeLayout(this);
      RelativeLayout.LayoutParams blockHolderLP = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT
      );
      xBlockHolder.setLayoutParams(blockHolderLP);
      extraData.addView(xBlockHolder);
      
      // Start with -- section id = -1 -- so +1 will equal 0
    	int i_section = -1;
      // Contact rows depend on the lookup state: the address and number when finished,
      // "retrieving..." while loading, and a tappable "email / phone" row when a lookup URL
      // exists.
      if (contactInformationStatus == CIRS.finished) {
      	if (!xAd.adReplyTo.equals("")) {
          // button=1
        	addDataSection(xBlockHolder, ++i_section, "Email", xAd.adReplyTo + "=!=1");
        }
       if (!xAd.adPhoneNumber.equals("")) {
         // button=1
        	addDataSection(xBlockHolder, ++i_section, "Phone", PhoneNumberUtils.formatNumber(xAd.adPhoneNumber) + "=!=1");
        }
      }
      // Contact information still loading
      else if (contactInformationStatus == CIRS.loading) {
        addDataSection(xBlockHolder, ++i_section, "Contact", "retrieving...=!=0");
      }
      // Otherwise consider contact information to be yet to start
      else if (xAd.reply_url.length() > 0 || xAd.adFbUrl.length()  >  0) {
      	// button=1
        addDataSection(xBlockHolder, ++i_section, "Contact", "email / phone=!=1");
      }
      // Every newline becomes a separate non-tappable line and ": " becomes the label separator;
      // for example, "size: L\ncolor: red" becomes "size:::L=!=0###color:::red=!=0".
      if (xAd.attributes.length() > 0) {
        // button=0
        String attrStr = xAd.attributes.replaceAll("\n","=!=0###").replaceAll(": ",":::") + "=!=0";
        addDataSection(xBlockHolder, ++i_section, "Details", attrStr);
      }
      if (!xAd.adLocation.equals("")) {
      	// Coordinates
      	if (xAd.adLocation.startsWith("@")) {
      		addDataSection(xBlockHolder, ++i_section, "Location", "map coordinates=!=1");
      	}
      	else {
      		addDataSection(xBlockHolder, ++i_section, "Location", xAd.adLocation + "=!=1");
      	}
      }
      if (!xAd.adDate.equals("")) {
        addDataSection(xBlockHolder, ++i_section, "Posted", Globals.timeSincePosted(xAd.adDate) + "=!=0"); // button=0
      }
    }
  }
  
  private void resetBottomButtons() {
    if (xAd != null) {
      // With neither email nor phone known, both buttons are enabled if a lookup URL exists, so
      // tapping one starts the lookup. Otherwise each button is enabled by its own field.
      if (xAd.adReplyTo.equals("") && xAd.adPhoneNumber.equals("")) {
        boolean buttonsActive = false;
        if (xAd.reply_url.length() > 0 || xAd.adFbUrl.length() > 0) buttonsActive = true;
        setBottomBarButtonState(0,(buttonsActive)?1:0);
        setBottomBarButtonState(1,(buttonsActive)?1:0);
      }
      else {
				if (!xAd.adReplyTo.equals("")) setBottomBarButtonState(1,1);
				else setBottomBarButtonState(1,0);
				if (!xAd.adPhoneNumber.equals("")) setBottomBarButtonState(0,1);
				else setBottomBarButtonState(0,0);
      }
      
      if (!xAd.adLocation.equals("")) {
				setBottomBarButtonState(3,1);
			}
      else {
      	setBottomBarButtonState(3,0);
			}
    }
  }
  
  //addDataSection
// -----------
  private void addDataSection(RelativeLayout xBlockHolder,int i_block,String captionStr,String description) {
    int sectionId = 887700 + i_block;
    RelativeLayout descriptionSection = new RelativeLayout(this);
    descriptionSection.setId(sectionId);
    RelativeLayout.LayoutParams sectionLP = new RelativeLayout.LayoutParams (
      RelativeLayout.LayoutParams.MATCH_PARENT,
      RelativeLayout.LayoutParams.WRAP_CONTENT
    );
    if (i_block > 0) {
      sectionLP.addRule(RelativeLayout.BELOW,sectionId-1);
    }
    descriptionSection.setLayoutParams(sectionLP);
    int dp5 = Globals.dpPixels(5);
    descriptionSection.setPadding(dp5,dp5,dp5,dp5);
    xBlockHolder.addView(descriptionSection);
    
    int captionW = Globals.dpPixels(120);
    // The caption width is 120dp, capped at a third of the screen width.
    if (captionW > Globals.widthPx/3) captionW = Globals.widthPx/3;
    TextView caption = new TextView(this);
    int dId = 888800;
    caption.setId(dId);
    RelativeLayout.LayoutParams captionLP = new RelativeLayout.LayoutParams(captionW, RelativeLayout.LayoutParams.WRAP_CONTENT);
    caption.setGravity(Gravity.LEFT);
    caption.setGravity(Gravity.TOP);
    caption.setLayoutParams(captionLP);
    caption.setTextColor(Color.argb(255,128,128,128));
    caption.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
    caption.setText(captionStr);
    descriptionSection.addView(caption);
    
    RelativeLayout dBlock = new RelativeLayout(this);
    RelativeLayout.LayoutParams dBlockLP = new RelativeLayout.LayoutParams(
    	RelativeLayout.LayoutParams.MATCH_PARENT,
    	RelativeLayout.LayoutParams.WRAP_CONTENT
    );
    dBlockLP.addRule(RelativeLayout.RIGHT_OF,caption.getId());
    dBlock.setLayoutParams(dBlockLP);
    dBlock.setGravity(Gravity.LEFT);
    dBlock.setGravity(Gravity.TOP);
    descriptionSection.addView(dBlock);
    
    dId = 888800;
    String[] d_lines = description.split("###");
    for (String d_line : d_lines) {
    	String descriptionStr = d_line;
    	boolean is_button = false;
    	String[] d = (d_line).split("=!=");
    	// Only lines with exactly one "=!=" are drawn.
    	if (d.length == 2) {
    		if (d[1].equals("1")) is_button = true;
    		descriptionStr = d[0];
	      TextView d2 = new TextView(this);
	      RelativeLayout.LayoutParams d2LP = new RelativeLayout.LayoutParams (
	        RelativeLayout.LayoutParams.MATCH_PARENT,
	        RelativeLayout.LayoutParams.WRAP_CONTENT
	      );
	      
	      // dId
	      dId++;
	      
	      // The first line sits at the top of the block and each later one 5dp below the previous.
	      if (dId > 888801) {
        	// Next line down
        	d2LP.addRule(RelativeLayout.BELOW,dId-1);
        	
        	// Spacing bounds
        	d2LP.setMargins(0,Globals.dpPixels(5), 0,0);
	      }
	      
	      d2.setId(dId);
	      
	      d2.setLayoutParams(d2LP);
				d2.setGravity(Gravity.LEFT);
				d2.setGravity(Gravity.TOP);
	      d2.setTextColor(Color.argb(255,0,0,0));
				d2.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
				
				// Contains color codes
				if (descriptionStr.contains(":::")) {
					// With ":::" present the split always has at least two parts; -1 keeps an
					// empty value instead of dropping it.
					String[] l = descriptionStr.split(":::", -1);
					String fmt = "<font color=#555555>" + l[0] + ":</font> <font color=#000000>" + l[1] + "</font>";
					d2.setText(Html.fromHtml(fmt));
				// Just plain text
				} else {
					d2.setText(descriptionStr);
				}
				dBlock.addView(d2);
				
				if (is_button) {
					d2.setTextColor(Globals.purpleFontColor());
					d2.setOnClickListener(
						new View.OnClickListener() {
				    	// Goes up two parents, from the line through its block to the section, to
				    	// read that section's caption. extraDataButton then dispatches on the
				    	// caption text and the tapped line.
				    	public void onClick(View descView) {
				    		// Find caption
				    		TextView caption = (TextView)((RelativeLayout)(descView.getParent().getParent())).findViewById(888800);
				    		if (caption != null) {
				    			extraDataButton(caption.getText().toString(),((TextView)descView).getText().toString());
				    		}
				  		}
				  		}
				  	);
			  }
			}
	  }
  }
  
  //extraDataButton
// -------------
  private void extraDataButton(String captionStr, String valueStr) {
    // Contact
    if (captionStr.startsWith("Contact") && valueStr.startsWith("email / phone")) {
		// Tag 6 only redraws the section with the results; onPostExecute takes no further action
		// for it.
		contactButtonTappedTag = 6;
      retrieveContactInformation();
    }
    // Email
    else if (captionStr.startsWith("Email")) {
      email(true);
    }
    // Phone
    else if (captionStr.startsWith("Phone")) {
			// Shows the same call/text dialog as the bottom phone button.
			String s = (xAd.adPhoneNumber.equals(""))? "" : PhoneNumberUtils.formatNumber(xAd.adPhoneNumber);
			displayAlert(10,"Call / Text Poster","Call " + s + "::Text " + s,false,true);
    }
    // Location
    else if (captionStr.startsWith("Location")) {
    	// Show on the map
    	showOnMap();
    }
  }
  
  //checkOrientation
// ---------------
  private void checkOrientation() {
    // Any orientation that is not portrait counts as landscape. There the gallery height is
    // widthPx minus the title bar and status bar; for example, 1080 − 156 − 72 = 852 at density 3
    // with a 72 px status bar.
    inLandscape = (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);
    photoGalleryHx = (!inLandscape)? (int)(Globals.heightPx * photoGalleryHxFraction) : 
    	Globals.widthPx - Globals.dpPixels(52) - getStatusBarHeight(); // dpPixels(52) = height of title bar; getStatusBarHeight() = offset from top of screen to account for android status bar
    photoGalleryWx = (!inLandscape)? Globals.widthPx : (int)(Globals.heightPx * photoGalleryWxFraction);
  }
  
  //getStatusBarHeight
// ---------
  public int getStatusBarHeight() { 
    // Returns 0 when the platform defines no status bar height resource.
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    } 
    return result;
  } 
  
  // requestAdMarketplace
	private void requestAdMarketplace(boolean refreshAd) {
		// Sends a broadcast asking for an inline ad; the reply comes back on the "InlistingAMPAd"
		// action to mMessageReceiver.
		Intent mIntent = new Intent("LoadAdDisplayAdMarketplace");
		if (refreshAd == false) {
			mIntent.putExtra("refreshAd","0");
		}
		else {
			mIntent.putExtra("refreshAd","1");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
	}
	
	// AMP variables
	private String AMP_clickUrl;
	
	// AMP ad recieved
	private void AMPAdRecieved(String inlisting_AMP_AdStr) {
		// The ad string must split on "--###--" into exactly four parts: title, description, click
		// URL and display URL. Anything else is ignored and the banner stays hidden.
		final String[] parts = StringUtils.splitByWholeSeparator(inlisting_AMP_AdStr, "--###--");
		if (parts.length == 4) {
			final String inlisting_AMP_title = parts[0];
			final String inlisting_AMP_description = parts[1];
			final String inlisting_AMP_clickUrl = parts[2];
			final String inlisting_AMP_url = parts[3];
			
			runOnUiThread(new Runnable() {
				public void run() {
					((TextView)findViewById(R.id.AMPtitle)).setText(inlisting_AMP_title);
					((TextView)findViewById(R.id.AMPdescription)).setText(inlisting_AMP_description);
					((TextView)findViewById(R.id.AMPurl)).setText(inlisting_AMP_url);
    			}
				});
				
				// Grab click URL
				AMP_clickUrl = inlisting_AMP_clickUrl;
		
				// Set adFailed / adReceived flags
				adFailed = false;
				adReceived = true;
				
				checkRefreshBannerAds();
	    }
	  }
	
	private void AMP_click() {
		// A click hides the current banner and requests a fresh ad, so a new one can be ready on
		// return. It then opens the click URL: in the external browser when configured and it
		// opens, otherwise in AMPView.
		if (AMP_clickUrl.length() != 0) {
			// Set failed -- to hide the banner for this particular ad
	 		adFailed = true;
	 		adReceived = false;
	  	revealAdViewsHolder(false);
	  	
	  	// Request a new ad -- to be ready for the return to inlisting
			adFailed=true;
    	adRequested = true;
    	adReceived  = false;
    	requestAdMarketplace(true);
	  		
			if (ampExternalBrowser == false) {
				internalAMPbrowser();
			}
			else {
				boolean successfullyOpenedInExternal = Globals.externalAMPbrowser(AMP_clickUrl,this);
				if (successfullyOpenedInExternal == false) {
					internalAMPbrowser();
				}
			}
		}
	}
	
	private void internalAMPbrowser() {
		if (AMP_clickUrl.length() > 0) {
	  		Intent adMarketplaceWebViewIntent = new Intent(this,AMPView.class);
	  		adMarketplaceWebViewIntent.putExtra("url",AMP_clickUrl);
	  		// The return from AMPView arrives under request code 9017 and refreshes the banner
	  		// state.
	  		startActivityForResult(adMarketplaceWebViewIntent,9017);
	  	}
	}
	
	private void adMarketplaceWebViewReturn() {
		checkRefreshBannerAds();
	}
	
	//------------------------------------------------
	// Photo Fragment Adaptor
	//------------------------------------------------
	public class PhotoSlidePagerAdapter extends FragmentStatePagerAdapter
	{
		public PhotoSlidePagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position)
		{
			// Each page fragment gets its index and the photo count through its arguments.
			Fragment photoFragment = new PhotoFragment();
			Bundle args = new Bundle();
			args.putInt("i_photo",position);
			args.putInt("n_photos",xAd.adImgURL.size());
			photoFragment.setArguments(args);
			return photoFragment;
		}
		
		/**
		 * When the bitmap is already cached and the page view is passed in, it is drawn at once.
		 * Otherwise the index is marked IMG_NEEDED for the checker, unless a download is running
		 * or done.
		 */
		public void photoRequested(int i_photo,RelativeLayout photoBlock) {
			boolean photoCached = false;
				
			// If bitmap is cached / or if the photo block has been passed
			// in to avoid infinite recursion of photo loading
			if (i_photo < photoBitmap.size() && 
				photoBitmap.get(i_photo) != null &&
				photoBlock != null)
			{
				// Flag that cached image has been used
				photoCached = true;
				
				// Reset bitmap
				updatePhoto(i_photo,null,photoBlock);
				
				// Grab a fragment for i_photo
				PhotoFragment photoFragment = (PhotoFragment)getItem(i_photo);
				
				// Hide loading progress bar
				if (photoFragment != null) {
					photoFragment.hideLoadingProgressBar(photoBlock);
				}
			}
			
			// Cached image was not found
			if (!photoCached && 
				(!photoDownloadStatus.containsKey(i_photo) || 
				(photoDownloadStatus.get(i_photo) != PDS.IMG_DOWNLOADING &&
				photoDownloadStatus.get(i_photo) != PDS.DOWNLOAD_COMPLETE))) {
				photoDownloadStatus.put(i_photo, PDS.IMG_NEEDED);
			}
		}
		
		@Override 
		public int getItemPosition (Object object) {
			// notifyDataSetChanged calls this for each live page, and it is used to push cached
			// bitmaps into pages that already have views. Returning the default keeps every page
			// in place instead of recreating it.
			if (object instanceof PhotoFragment) {
				// Get pointer to fragment
				PhotoFragment photoFragment = (PhotoFragment)object;
				if (photoFragment.getView() != null) {
					if (photoFragment.i_photo != -1) {
						int i_photo = photoFragment.i_photo;
						// adjust photo data if it's in the cache
						if (i_photo < photoBitmap.size() && 
							photoBitmap.get(i_photo) != null)
						{
							updatePhoto(i_photo,(PhotoFragment)object,null);
						}
					}
				}
			}
			return super.getItemPosition(object);
		}
		
		private void updatePhoto(
			int i_photo,
			PhotoFragment photoFragment,
			RelativeLayout photoBlock) {
			
			// Identify photoView and peaceSymbolView
			ImageView photoView = null;
			ImageView peaceSymbolView = null;
			// The views come from the fragment's root view when a fragment is given, or from the
			// page layout passed in otherwise.
			if (photoFragment != null) {
				View photoFragmentRootView = photoFragment.getView();
				if (photoFragmentRootView != null) {
					peaceSymbolView = (ImageView)photoFragmentRootView.findViewById(R.id.peaceSymbol);
					photoView = (ImageView)photoFragmentRootView.findViewById(R.id.photoBlockPhoto);
				}
			}
			else if (photoBlock != null) { 
				peaceSymbolView = (ImageView)photoBlock.findViewById(R.id.peaceSymbol);
				photoView = (ImageView)photoBlock.findViewById(R.id.photoBlockPhoto);
			}
						
			// Update if we were able to resolve both views
			if (peaceSymbolView != null && photoView != null) {				
				// Reset image to null
				photoView.setImageBitmap(null);
				// Check for cached bitmap
				if (photoBitmap.get(i_photo) == null) {
					photoView.setImageBitmap(null);
					photoView.setVisibility(View.INVISIBLE);
					peaceSymbolView.setVisibility(View.VISIBLE);
				}
				else {
					// determine source dimensions
					int width, height;
					width =  photoBitmap.get(i_photo).getWidth();
					height =  photoBitmap.get(i_photo).getHeight();
					
					boolean changeOccurred = false;
					
					// Check for valid dimensions
					if (width > 0 && height > 0) {
						// Declare image placeholder
						Bitmap resizedBitmap = null;
						
						// Calculate source aspect ratio
						float aspect_ratio = width / ((float)height);
						
						// Calcualte cutout dimensions
						int cutoutX = 0, cutoutY = 0, cutoutWidth = width, cutoutHeight = height;
						// Center-crops to the gallery's aspect ratio. For a 1200x600 photo in a
						// 1080x864 gallery (1.25), the photo is wider: cutoutWidth = 750, cutoutX
						// = 225, and both scale factors are 1.44.
						int previewWx = photoGalleryWx;
						int previewHx = photoGalleryHx;
						
						// Calculate preview aspect ratio
						float preview_aspect_ratio = previewWx / ((float)previewHx);
						
						// Cutout excessively wide sections
						if (aspect_ratio > preview_aspect_ratio) {
							// Calculate cutout width (height stays the original height)
							cutoutWidth  = (int)((height * preview_aspect_ratio) + 0.5f);
							if (cutoutWidth > width) cutoutWidth = width;
							if (cutoutWidth < 1) cutoutWidth = 1;
							
							// Calculate cutout horizontal offset
							cutoutX = (width - cutoutWidth) / 2;
							if (cutoutX + cutoutWidth > width) cutoutX -= 1; 
							if (cutoutX < 0) cutoutX = 0;
						}
						// Cutout excessively tall sections
						// Calculate cutout height (width stays the original width)
						else {
							// For a 600x1200 photo in the same gallery, cutoutHeight = 480 and
							// cutoutY = 360, keeping the middle of the photo.
							cutoutHeight  = (int)((width / preview_aspect_ratio) + 0.5f);
							if (cutoutHeight > height) cutoutHeight = height;
							if (cutoutHeight < 1) cutoutHeight = 1;

							// Calculate cutout vertical offset
							cutoutY = (height - cutoutHeight) / 2;
							if (cutoutY + cutoutHeight > height) cutoutY -= 1; 
							if (cutoutY < 0) cutoutY = 0;
						}
			      
			      // Set up scaling matrix
			      Matrix matrix = new Matrix();
			      matrix.postScale(((float)previewWx)/cutoutWidth,((float)previewHx)/cutoutHeight);
			      
			      // Attempt to recreate the bitmap
	      		try {
			        // If the crop fails, the placeholder symbol stays visible in place of the
			        // photo.
			        resizedBitmap = Bitmap.createBitmap(photoBitmap.get(i_photo),cutoutX,cutoutY,cutoutWidth,cutoutHeight,matrix,true);
			        photoView.setImageBitmap(resizedBitmap);
	      			changeOccurred = true;
	      		}
	      		catch (Exception gcx) {} // gcx = garbage collection exception
	      	}
	      	photoView.setVisibility((changeOccurred)?View.VISIBLE:View.INVISIBLE);
	      	peaceSymbolView.setVisibility((changeOccurred)?View.INVISIBLE:View.VISIBLE);
	    	}
			}
			
			// Hide loading progress bar (if we were able to resolve the
			// photoFragment)
			if (photoFragment != null) {
				photoFragment.hideLoadingProgressBar(null);
			}
		}
		
		@Override
		public int getCount()
		{
			// The count tracks getPhotoCount, so the pager gains its pages once the listing is
			// parsed.
			int N = getPhotoCount();
			photoGalleryImgCount = N;
			if (N != photoGalleryImgCount) notifyDataSetChanged();
			
			return N;
		}
	}
	
  //------------------------------------------------
  // Photo Fragment
  //------------------------------------------------
  public static class PhotoFragment extends Fragment {
  	
  	// Save parameters for progress bars - so that we can interrupt / stop
		// the progress bars
		public TranslateAnimation moveAnimation = null;
		public ViewGroup container = null;
		/**
		 * The photo index, set from the arguments in onCreateView; getItemPosition skips fragments
		 * still at -1.
		 */
		public int i_photo = -1;
  	
  	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
      RelativeLayout photoBlock = (RelativeLayout)inflater.inflate(R.layout.photo_block, container, false);
			
			// i_photo
			Bundle args = getArguments();
			// Shows the counter "i+1 of n", starts the loading slide, and asks the pager's adapter
			// for the photo using this page's layout.
			i_photo = args.getInt("i_photo");
			int n_photos = args.getInt("n_photos");
			if (n_photos == 0) {
				((TextView)photoBlock.findViewById(R.id.photoBlockCounter)).setVisibility(View.INVISIBLE);
			}
			else {
				((TextView)photoBlock.findViewById(R.id.photoBlockCounter)).setVisibility(View.VISIBLE);
				((TextView)photoBlock.findViewById(R.id.photoBlockCounter)).setText("" + (i_photo+1) + " of " + n_photos);
			}
			
			// Activate loading clock
			activateLoadingProgressBar(photoBlock);
			
			// Photo
			((PhotoSlidePagerAdapter)((ViewPager)container).getAdapter()).photoRequested(i_photo,photoBlock);
			
			// Return photo block
      return photoBlock;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
    }
    
    /**
     * The same 2 s slide as the listing loader, stored in moveAnimation so hideLoadingProgressBar
     * can cancel it.
     */
    public void activateLoadingProgressBar(RelativeLayout photoBlock) {
			RelativeLayout loadingProgressBar = (RelativeLayout)photoBlock.findViewById(R.id.photoLoadingProgressBar);
			RelativeLayout progressIndicator  = (RelativeLayout)photoBlock.findViewById(R.id.photoLoadingProgressBarIndicator);
	
			loadingProgressBar.setVisibility(View.VISIBLE);
  		loadingProgressBar.setBackgroundColor(Color.argb(85,0,0,0));
    		moveAnimation = new TranslateAnimation(
					(int) ((20 * Globals.density) + 0.5),
					Globals.widthPx + (int) ((20 * Globals.density) + 0.5),
					0,
					0 
			);
			moveAnimation.setDuration(2000);
			moveAnimation.setFillAfter(true);
			moveAnimation.setRepeatCount(Animation.INFINITE);
			moveAnimation.setRepeatMode(Animation.INFINITE);
			progressIndicator.startAnimation(moveAnimation);
		}
		
		/**
		 * Works on the given page layout or on the fragment's own view. The slide is cancelled,
		 * the bar flashes red and fades out over 500 ms, and then it is hidden with its background
		 * reset.
		 */
		public void hideLoadingProgressBar(RelativeLayout photoBlock) {
    	if (moveAnimation != null) moveAnimation.cancel();
    	if (getView() != null || photoBlock != null) {
  			// Phase II -- Fade out the progress bar
  			// Photo block loading bar
  			RelativeLayout loadingProgressBar = (photoBlock == null)? 
  				(getView() == null)? null : (RelativeLayout)getView().findViewById(R.id.photoLoadingProgressBar) :
  				(RelativeLayout)photoBlock.findViewById(R.id.photoLoadingProgressBar);
  			
  			// Progress indicator
  			RelativeLayout progressIndicator = (photoBlock == null)?
  				(getView() == null)? null : (RelativeLayout)getView().findViewById(R.id.photoLoadingProgressBarIndicator) : 
  				(RelativeLayout)photoBlock.findViewById(R.id.photoLoadingProgressBarIndicator);
  			
  			// Make sure that both are not null
  			if (loadingProgressBar != null && progressIndicator != null) {
  				progressIndicator.clearAnimation();
  				loadingProgressBar.setBackgroundColor(Color.argb(255,170,0,0));
  				AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0f);
					fadeAnimation.setDuration(500);
  				fadeAnimation.setAnimationListener(
  					new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {}
							public void onAnimationRepeat(Animation animation) {}
							public void onAnimationEnd(Animation animation) {
								RelativeLayout loadingProgressBar = (photoBlock == null)?
  								(getView() == null)? null : (RelativeLayout)getView().findViewById(R.id.photoLoadingProgressBar) :
  								(RelativeLayout)photoBlock.findViewById(R.id.photoLoadingProgressBar);
  							if (loadingProgressBar != null) {
  								loadingProgressBar.clearAnimation();
		  						loadingProgressBar.setBackgroundColor(Color.parseColor("#29000000"));
		  						loadingProgressBar.setVisibility(View.GONE);
		  					}
								}
							}
					);
					loadingProgressBar.startAnimation(fadeAnimation);
				}
			}
		}
  }
	
	//------------------------------------------------
  // ZoomOutPageTransformer
  //------------------------------------------------
	public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
  	/**
  	 * At position 0.05 the scale is 0.95 and the alpha is 0.65 + 0.5×0.35 = 0.825. From position
  	 * 0.1 outward both stay at their minimums, 0.9 and 0.65.
  	 */
  	private static final float MIN_SCALE = 0.90f;
  	private static final float MIN_ALPHA = 0.65f;
  	
  	@Override 
  	public void transformPage(View view, float position) {
  		int pageWidth = view.getWidth();
  		int pageHeight = view.getHeight();
  		
  		if (position < -1) { // [-Infinity,-1)
  			// This page is way off-screen to the left.
  			view.setAlpha(0);
  		}
  		else if (position <= 1) { // [-1,1]
  			// Modify the default slide transition to shrink the page as well
  			float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
  			float vertMargin = pageHeight * (1 - scaleFactor) / 2;
  			float horzMargin = pageWidth * (1 - scaleFactor) / 2;
  			if (position < 0) {
  				// Shifts the shrunken page back toward the center so the gap between pages stays
  				// small while it scales.
  				view.setTranslationX(horzMargin - vertMargin / 2);
  			}
  			else {
  				view.setTranslationX(-horzMargin + vertMargin / 2);
  			}
  			
  			// Scale the page down (between MIN_SCALE and 1)
  			view.setScaleX(scaleFactor);
  			view.setScaleY(scaleFactor);
  			
  			// Fade the page relative to its size.
  			view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
  		}
  		else { // (1,+Infinity]
  			// This page is way off-screen to the right.
  			view.setAlpha(0);
  		}
  	}
	}
	
	//------------------------------------------------
	// Retrieve contact information (email / phone) in background
	//------------------------------------------------
	private class RetrieveContactInformationTask extends AsyncTask<Void,Void,String> {
	  /**
	   * Grays the call and email buttons and shows "retrieving..." before the background fetch
	   * starts.
	   */
	  @Override
		public void onPreExecute() {
			// Set status to loading
			contactInformationStatus = CIRS.loading;
			
			setBottomBarButtonState(0,0);
			setBottomBarButtonState(1,0);
			resetExtraData();
		}

		public String doInBackground(Void... params) {
			// Uses the HTML returned by the recaptcha screen when there is one; otherwise fetches
			// the reply page.
			if (xAd.reply_url.length() > 0) {  
				// Pull html (or use the html preloaded by the recaptcha page)
				String reply_html = (preloadedEmailHtml.length()==0)? FetchHttpData.fetch_withUserAgent(xAd.reply_url, Globals.userAgent,"\n") : preloadedEmailHtml; 
				
				// If reply_html contains a recaptcha string, then launch the EmailRecaptcha Activity
				// and exit.
				if (reply_html.contains("/recaptcha") &&
					preloadedEmailHtml.length() == 0) {
					// On a recaptcha page the tapped action is moved to the saved slot and the
					// live tag cleared, so this run's onPostExecute does nothing. onActivityResult
					// restores the tag after the recaptcha screen returns.
					final String s = reply_html;
					runOnUiThread(new Runnable() {
						public void run() {
							// Save the contactButton
							_savedContactButtonTappedTag = contactButtonTappedTag;
							contactButtonTappedTag = -1;
							Intent recaptchaIntent = new Intent(AdDisplay.this,EmailRecaptcha.class);
					    recaptchaIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					    recaptchaIntent.putExtra("html",s);
					    recaptchaIntent.putExtra("url",xAd.reply_url);
				      startActivityForResult(recaptchaIntent,9016);  
				  	}
				  });
					return "";
				}
					 
				// Grab email address
				Pattern patternStr = Pattern.compile("href=\"mailto[^>]+?>([^<]+?)<");
				Matcher matcher = patternStr.matcher(reply_html);
				if (matcher.find()) { 
					xAd.adReplyTo = matcher.group(1).replace("%40", "@");
					if (xAd.adReplyTo == null) xAd.adReplyTo = "";
				}
				
				// Grab phone number
				matcher = Pattern.compile("(?:(tel:1|sms:1)([0-9]{10})|(tel|sms):([^\\\">A-Za-z]+))").matcher(reply_html);
				if (matcher.find()) {
					// Only the first alternative is used: "tel:1" or "sms:1" followed by ten
					// digits stores those ten digits. A match on the other alternative leaves
					// group 2 null, so nothing is stored.
					String phoneNumberStr = matcher.group(2);
					if (phoneNumberStr != null && phoneNumberStr.length() > 6) {
						xAd.adPhoneNumber = phoneNumberStr.replaceAll("[^0-9]","");
					}
				}
		 	}
		 	int phoneLength = 0;
		 	if (xAd.adPhoneNumber != null) phoneLength = xAd.adPhoneNumber.length();
		 	int fbUrlLength = 0;
		  if (xAd.adFbUrl != null) fbUrlLength = xAd.adFbUrl.length();
		 	
		  // Attempt to grab the phone number from the posting body of the adFbUrl page
		  if (phoneLength == 0 && fbUrlLength > 0) {
  			String contact_info_html = FetchHttpData.fetch_withUserAgent(xAd.adFbUrl, Globals.userAgent,"\n");
  			Pattern patternStr = Pattern.compile("(?is)posting_body.+?(([0-9]{3}[)-. /]{0,2}[0-9]{3}[-. /]{0,2}[0-9]{4})|([0-9]{3}[-. ]{0,2}[0-9]{2}[-. ]{0,2}[0-9]{2})|([0-9]{3}[-. ]{0,2}[0-9]{4}))($|[^0-9])");
  			Matcher matcher = patternStr.matcher(contact_info_html);
				if (matcher.find()) {
					String phoneStr = matcher.group(1);
					if (phoneStr.length() > 6) xAd.adPhoneNumber = phoneStr.replaceAll("[^0-9]","");
				}
		  }
			return "";
		}
		
		@Override
		public void onPostExecute(String results) {
			// Set contact status -- finished
			contactInformationStatus = CIRS.finished;
			
			if (!onDestroyCalled) {
				// Reset extra data
				resetExtraData();
				
				// Update visibility of buttons
				if (xAd.adReplyTo.length() > 0) setBottomBarButtonState(1,1);
				if (xAd.adPhoneNumber.length() > 0) setBottomBarButtonState(0,1);
				
		 		// Resume the action that triggered the retrieval
				if (contactButtonTappedTag == 1) {
					addToFavorites();
				}
				else if (contactButtonTappedTag == 3) {
					commentsView();
				}
				else if (contactButtonTappedTag == 4) {
					findViewById(R.id.email).performClick();
				}
				else if (contactButtonTappedTag == 5) {
					findViewById(R.id.callText).performClick();
				}
				else if (contactButtonTappedTag == 6) {
					// Do nothing--just draw info on screen above
				}
				
				// Reset contactButtonTappedTag
				contactButtonTappedTag = -1;
			}
		}
	}
	
	//------------------------------------------------
	// Submit a flag in background
	//------------------------------------------------
	private class FlaggingTask extends AsyncTask<String,Void,String> {
	  @Override
		public String doInBackground(String... params) {
			// Only values containing "http" are fetched, and the response is ignored.
			if (params[0].contains("http")) FetchHttpData.fetch_withUserAgent(params[0], Globals.userAgent,"\n");
			return "";
		}
	}
}
