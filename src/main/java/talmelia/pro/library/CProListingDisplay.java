/*
 * Shows one listing full-screen: a swipeable photo pager on top, the listing text and details
 * below, and buttons for favorites, notes, map, sharing, flagging, offers and questions. It starts
 * from a listing summary handed over in Globals.tempCProListingReference. A background task then
 * downloads and parses the full record, and a Handler polling loop notices the parsed result and
 * rebuilds the layout. Photos download one per AsyncTask when a pager page asks for them, tracked
 * in a per-index status map that a second polling loop scans. A random session id, mirrored in
 * Globals.listingSessionId, is checked by each background task before it starts, so work for a
 * replaced or destroyed listing is skipped.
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
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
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
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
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
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cpro.cachedimage.CachedImageDownload;

import talmelia.pro.library.account.cProHttp;
import talmelia.pro.library.ads.cProListing;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;
import talmelia.pro.library.map.ShowSelectedOnMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Activity that is also the click listener for most of its buttons and the dialog callback.
 * onClick dispatches on view id, and onDialogDone dispatches on the numeric id carried in an
 * "alert:<id>" fragment tag. Ad content, listing changes and favorites syncs travel through
 * LocalBroadcastManager in both directions.
 */
public class CProListingDisplay extends FragmentActivity implements View.OnClickListener, OnDialogDoneListener {
	
	/**
	 * The listing on screen. It is taken from the global hand-off in onCreate and listingChanged,
	 * and parseCProRawListing overwrites its title, price, location, coordinates and timestamp.
	 * onDestroy sets it to null.
	 */
	public cProListing listing = null;
	
	/**
	 * Set in onResume. onPause passes it with the current time to SettingsGlobals.saveUsageTime,
	 * so each visible stretch is recorded once.
	 */
	long entranceTime = 0;
	
	/**
	 * Set first thing in onDestroy. Both polling runnables and every AsyncTask read it so they
	 * stop doing work after the activity is gone.
	 */
	boolean onDestroyCalled = false;
	
	/**
	 * Becomes true in listingDownloadComplete, which ends the listingCheckerDeamon loop. setUpView
	 * clears it again for each listing shown.
	 */
	boolean listingProcessed = false;
	
	Button next, prev;
	/**
	 * True for any orientation other than portrait. It switches the gallery to a side panel, pins
	 * the header alpha at 1 and turns off touch forwarding and scroll-to-top.
	 */
	boolean inLandscape = false;
	
	/**
	 * adRequested keeps checkRefreshBannerAds from asking for a second ad; once it is set, later
	 * calls reveal instead. setUpView clears all four flags for each listing.
	 */
	boolean adRequested = false;
	/**
	 * adReceived and adFailed together gate revealAdViewsHolder: the banner is shown only when an
	 * ad arrived and nothing marked it failed.
	 */
	boolean adReceived = false;
	boolean adFailed = false;
	/**
	 * Makes delayedAdViewReveal act at most once between resets in setUpView.
	 */
	boolean adRevealWasCalled = false;
	
	/**
	 * Click target from the third field of the last received in-listing ad. It is opened by
	 * AMP_click.
	 */
	private String AMP_clickUrl;
	private boolean ampExternalBrowser = false;
	
	/**
	 * Reveal delay in half-second units; delayedAdViewReveal waits up to AD_DELAY * 500 ms after
	 * setUpView.
	 */
	private int AD_DELAY = 0;
	/**
	 * Computed once in onCreate. When false, checkRefreshBannerAds only hides the ad holder.
	 */
	private boolean ALLOWED_TO_SHOW_ADS = false;
	
	private boolean exiting = false;
	
	/**
	 * Volatile because loadPhoto and the AsyncTask doInBackground methods read it on worker
	 * threads while newSessionId may replace it on the UI thread.
	 */
	private volatile int sessionId = -1;

    TextView title;
    
    /*
     * touch tracking on the top photo gallery
     */
    float pointX;
    /**
     * pointX, pointY and tapDownTime record the ACTION_DOWN on the gallery so ACTION_UP can decide
     * whether the gesture was a short tap.
     */
    float pointY;
    long tapDownTime;
    
    /**
     * otherItemsButton, otherItemsList and otheritems_list back the "other listings" block. The
     * list holds raw JSON-like item bodies that are parsed again when rows are built or tapped.
     */
    TextView otherItemsButton = null;
    
    RelativeLayout otherItemsList = null;
    /**
     * Raw record strings for the poster's other items, excluding the listing on screen. Row index
     * j in the UI maps to index j here.
     */
    ArrayList<String> otheritems_list = new ArrayList<String>();

    /**
     * Allows one flag request per listing; later flag attempts only show the thank-you alert.
     * clearListingDisplay resets it.
     */
    boolean was_flagged = false;
    
    /**
     * requested_posters_photo lets populatePosterBlock clear the photo views only on its first
     * call for a listing. posters_photo_exists is set when the parsed record has user_photo equal
     * to "1".
     */
    boolean requested_posters_photo = false;
    boolean posters_photo_exists = false;
    
    /**
     * Host part of photo_info. Both the listing photo URLs and the poster photo URL are built from
     * it, and the poster photo is not fetched while it is empty.
     */
    String img_server_ip = "";
	
	/*
	 * photo gallery variables
	 */
    private ViewPager topPhotoGallery = null;
    /**
     * Sits behind the pager at the same size; the two are resized together.
     */
    private RelativeLayout underTopPhotoGallery = null;
    private PagerAdapter photoGalleryAdapter = null;
    /**
     * Gallery size in pixels, recomputed by checkOrientation. textScrollHx is the latest vertical
     * scroll of the text area and drives the header fade and the touch-forwarding zone.
     */
    int photoGalleryHx = 0;
    int photoGalleryWx = 0;
    int textScrollHx = 0;
    
    /**
     * Share of Globals.heightPx used for the gallery height in portrait (0.45) and for its width
     * in landscape (0.5).
     */
    float photoGalleryHxFraction = 0.45f;
    float photoGalleryWxFraction = 0.5f;
    
    /**
     * Records which favorite action was blocked by sign-in, so that confirming the welcome alert
     * with id 2 can run it again.
     */
    private SIGN_REASON reason4signin = SIGN_REASON.NONE;
    
    /*
     * helper variable for determining when to tell photos that they need to be downloaded
     */
    private HashMap<Integer, PDS> photoDownloadStatus = new HashMap<Integer, PDS>();
    /**
     * Polling periods in milliseconds for photoCheckerDeamon and listingCheckerDeamon.
     */
    private int photoCheckerInterval = 250;
    private int listingCheckerInterval = 250;
    /**
     * Both handlers are created on the UI thread in onCreate, so the polling runnables they post
     * also run there. onDestroy removes their pending callbacks.
     */
    Handler photoCheckerHandler = null;
    Handler listingCheckerHandler = null;
    
    /*
     * holds the actual images
     */
    ArrayList<Bitmap> photoBitmap = new ArrayList<Bitmap>();
    
    /**
     * Time of the last smooth scroll-to-top. It throttles the page-change listener to one scroll
     * per 500 ms, and layoutReset and adjustTopPhotoGallery stamp it to hold that scroll off after
     * a relayout.
     */
    long lastSmoothScrollTime = 0;
    
    /**
     * Last count reported by the adapter's getCount.
     */
    private int photoGalleryImgCount = 0;
    
    /*
	 * text area
	 */
    ScrollView textScrollView = null;
    
    RelativeLayout emptyHeader = null;
    /**
     * emptyHeader is the block above the listing text that covers the gallery area and fades in as
     * the text scrolls. listingHolder is laid out below it.
     */
    RelativeLayout listingHolder = null;
    
    /*
     * animation drawing for progress indicator
     */
    TranslateAnimation moveAnimation = null;
    
    /**
     * Running loading-bar animation. It is kept so a restart or stop can cancel it first.
     */
    TranslateAnimation listingDownloadingProgressAnimation = null;
    
	/**
	 * Zero-based position of this listing in the results list (-1 when unknown) and the size of
	 * that list. Together they drive the "i / n" title and the prev/next buttons.
	 */
	int iListing = -1;
	int nListings = 0;
	
	/**
	 * One Toast is reused for all messages so a new text replaces the old one instead of stacking.
	 */
	Toast xToast = null;
	
	/*
	 * bottom buttons variables
	 */
	long timeMilli = 0;
	/**
	 * Chosen randomly in setupAdsParameters. It decides whether a banner click fires on finger
	 * down or on finger up.
	 */
	private boolean respondToOnDown = false;

	/**
	 * Opened from favorites: prev/next are hidden and the title reads "Favorite".
	 */
	private boolean inFavorites = false;
	
	/**
	 * imgUrls is read on the UI thread by the adapter and the photo loops. extractedImgUrls is
	 * filled by the parser on a worker thread and copied into imgUrls in
	 * FetchCProListing.onPostExecute.
	 */
	private ArrayList<String> imgUrls = new ArrayList<String>();
	private ArrayList<String> extractedImgUrls = new ArrayList<String>();
	
	/**
	 * alreadyParsed means the full record is parsed and imgUrls is filled. currentlyParsing keeps
	 * fetchAndParseCProListing from starting a second fetch while one is running.
	 */
	private boolean alreadyParsed = false;
	private boolean currentlyParsing = false;
	
	/**
	 * First 10-digit, else first 7-digit, number found in the listing text; empty when none. It
	 * feeds the Phone row, calls and texts.
	 */
	private String phoneNumber = "";
	
	/**
	 * Fields filled by parseCProRawListing and reset in clearListingDisplay. listing_text holds
	 * HTML with "<br>" line breaks once parsing is done.
	 */
	private String listing_text = "";
	private int poster_user_id = -1;
	private String poster_full_name = "";
	private int n_bedrooms = 0;
	private int n_bathrooms = 0;
	
	private double n_stars = 0.0;
	private int n_reviews = 0;
	
	/**
	 * Category code. A prefix of "sss", "hhh" or "ppp" changes price formatting, and "sss" also
	 * switches labels to seller/offer wording.
	 */
	private String cat_subcat = "";
	
	/**
	 * Parsed "count:host" value, for example "3:host". It is split into a photo count and
	 * img_server_ip and is also saved unchanged in favorite records.
	 */
	String photo_info = "";
	
	Button back;
	 
	/**
	 * Builds the whole screen. The hand-off global must be set, otherwise the activity finishes.
	 * Orientation and sizes are computed before any view is sized, and listeners and the broadcast
	 * receiver are wired. setUpView then starts the listing polling loop and the photo polling
	 * loop starts. Last, the full record fetch begins and a SyncFavorites broadcast goes out.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cpro_ad_display);
		
		// extract intent values
		Bundle extras = getIntent().getExtras();
		// Missing extras leave nListings at 0 and iListing at -1, which makes the later check
		// finish the activity.
		if (extras != null) {
			this.nListings = extras.getInt("nListings", 0);
			this.iListing = extras.getInt("iListing", -1);
			this.inFavorites = extras.getBoolean("inFavorites", false);
		}
		
		// The listing object is passed through this global rather than the Intent. Without it
		// there is nothing to show.
		if (Globals.tempCProListingReference == null) {
			finish();
		} else {

			listing = Globals.tempCProListingReference;
						
			// A fresh session id makes any task still running from an earlier screen skip its
			// work.
			newSessionId();
			
			/*
			 * Start of advertising parameters
			 */
			ALLOWED_TO_SHOW_ADS = false;
			// Ads need all three: ads enabled for this user, not the paid build, and inline
			// marketplace ads switched on.
			if (Globals.showAds(this) && !Globals.PAID_VERSION && Globals.ACTIVE_ADMARKETPLACE_INLINE) {
				ALLOWED_TO_SHOW_ADS = true;
			}
			
			// Must run before the pager is sized below, because photoGalleryWx and photoGalleryHx
			// are computed here.
			checkOrientation();
			
			setupAdsParameters();
			
			if (nListings == 0 || listing == null || iListing < 0) {
				finish();
			}
			
			// Starts with the summary text. The parsed full text replaces it once FetchCProListing
			// finishes.
			listing_text = listing.text;
			
			photoDownloadStatus.clear();
			photoCheckerHandler = new Handler();
			listingCheckerHandler = new Handler();
						
			// photo gallery
			textScrollView = (ScrollView) findViewById(R.id.textScrollView);
			
			emptyHeader = (RelativeLayout) textScrollView.findViewById(R.id.emptyHeader);
			listingHolder = (RelativeLayout) textScrollView.findViewById(R.id.listingHolder);
			
			topPhotoGallery = (ViewPager) findViewById(R.id.topPhotoGallery);
			// The pager and the layout under it get the same pixel size, recomputed from the
			// orientation.
			topPhotoGallery.getLayoutParams().width = photoGalleryWx;
			topPhotoGallery.getLayoutParams().height = photoGalleryHx;
			
			underTopPhotoGallery = (RelativeLayout) findViewById(R.id.underTopPhotoGallery);
			underTopPhotoGallery.getLayoutParams().width = photoGalleryWx;
			underTopPhotoGallery.getLayoutParams().height = photoGalleryHx;

			topPhotoGallery.setPageTransformer(true, new ZoomOutPageTransformer());
			
			topPhotoGallery.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
					// Acts only mid-swipe (offset between 0.05 and 0.95 of a page), not while the
					// pager settles on a page.
					if (positionOffset > 0.05 && positionOffset < 0.95) {
						
						long t = System.currentTimeMillis();
						// Scrolls the text back to the top when the text covers part of the
						// gallery (over 20 px), there is more than one photo and the last such
						// scroll was over 500 ms ago.
						if (textScrollHx > 20 && imgUrls.size() > 1 && (t - lastSmoothScrollTime) > 500) {
							
							lastSmoothScrollTime = t;
							if (!inLandscape) {
								textScrollView.smoothScrollTo(0, 0);
							}
						}
					}
				}
			});
			
			// fade the header over the photo gallery while the text scrolls
			textScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			    @Override
			    public void onScrollChanged() {
			    	
			    	// Header alpha grows with scroll over the gallery height, up to 0.75. For
			    	// example, a gallery 864 px high scrolled 432 px gives 0.375. Past the gallery
			    	// height the alpha is not updated, so it keeps its last value.
			    	textScrollHx = textScrollView.getScrollY();
			    	
			    	if (emptyHeader != null) {
						
						if (textScrollHx < photoGalleryHx) {
							
							float alpha = (0.75f * textScrollHx / photoGalleryHx);
							// In landscape the gallery sits beside the text, so the header stays
							// fully opaque.
							if (inLandscape) {
								alpha = 1.0f;
							}
							
							emptyHeader.setAlpha(alpha);
							
						}
					}
			    }
			});
			
			// forward touches on the visible part of the gallery to the gallery itself
			textScrollView.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			    	
			    	// Pixels of gallery still visible above the text. With an 864 px gallery
			    	// scrolled by 300, touches with y below 564 are forwarded.
			    	float openHx = (photoGalleryHx - textScrollHx);
			    	if ((event == null ? 0.0f : event.getY()) < openHx && !inLandscape) {
			    		try {
				    		// Exceptions from forwarding the event are swallowed so a touch never
				    		// crashes the text view.
				    		topPhotoGallery.dispatchTouchEvent(event);
			    		} catch (Exception e) {
			    			
			    		}
			    	}
			    	
			        // Returning false lets the scroll view handle the same touch, so scrolling and
			        // swiping work together.
			        return false;
			    }
			 });
			
			topPhotoGallery.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					int action = event.getActionMasked();
					
					// A tap is told from a swipe by distance and duration between down and up.
					switch (action) {
				        case MotionEvent.ACTION_DOWN:
				        	pointX = event.getX();
				        	pointY = event.getY();
				        	tapDownTime = event.getEventTime();
				        	break;
				        
				        case MotionEvent.ACTION_UP:
				        	
				        	float distX = event.getX() - pointX;
				        	float distY = event.getY() - pointY;
				    		double dist = Math.sqrt(distX*distX + distY*distY);
				    		
				        	long deltaT = event.getEventTime() - tapDownTime;
					    	
					    	// a short tap opens the full photo gallery
					    	if (dist < 20 && deltaT < 250) {
					    		// Less than 20 px of movement within 250 ms opens the full-screen
					    		// gallery at the current page.
					    		photoGallery(topPhotoGallery.getCurrentItem());
					    	}
				        	break;
				      default:
				    	  break;
					
					}
					
					return false;
				}
			});
			
			// The flag button lives inside the scroll view, so it is looked up there.
			textScrollView.findViewById(R.id.flagButton).setOnClickListener(this);
			
	    	next = ((Button) findViewById(R.id.next));
			next.setOnClickListener(this);
	    	prev = ((Button) findViewById(R.id.prev));
			prev.setOnClickListener(this);
			//
			otherItemsButton = (TextView) findViewById(R.id.otherItemsButton);
			otherItemsButton.setOnClickListener(this);
			otherItemsList = (RelativeLayout) findViewById(R.id.otherItemsList);
			// Other-items block starts empty and hidden; it gets its button after parsing.
			otherItemsBlockState(0);
			//
			if (inFavorites) {
				// Favorites are shown one at a time, so prev/next are removed here, and
				// prevNextButtonVisibility keeps them hidden.
				next.setVisibility(View.GONE);
		    	prev.setVisibility(View.GONE);	
			}
			
			((RelativeLayout) findViewById(R.id.noteView)).setOnClickListener(this);
			((Button) findViewById(R.id.saveNoteButton)).setOnClickListener(this);
			
			textScrollView.findViewById(R.id.flagButton).setVisibility(View.VISIBLE);
			
			// Banner taps are consumed. respondToOnDown picks whether the click fires on
			// ACTION_DOWN or ACTION_UP, so each tap fires at most once.
			RelativeLayout adMarketView = (RelativeLayout) findViewById(R.id.adMarketView);
			if (adMarketView != null) {
				adMarketView.setOnTouchListener(new View.OnTouchListener() {
				    @Override
				    public boolean onTouch(View v, MotionEvent event) {
				    	boolean consumed = true;
				        switch (event.getAction()) {
				        case MotionEvent.ACTION_DOWN:
				          if  (respondToOnDown) {
				            AMP_click();
				          }
				          break;
				        case MotionEvent.ACTION_UP:
				          if  (!respondToOnDown) {
				            AMP_click();
				          }
				          break;
				        default:
				          consumed = false;
				        }
				        return consumed;
				    }
			    });
			}
			((TextView) findViewById(R.id.AMPlogo)).setText(Globals.ampSignature);
			// Decides whether AMP_click opens the ad in an outside browser or in the in-app view.
			ampExternalBrowser = Globals.shouldUseAmpExternalBrowser();
	    	
	    	back = (Button) findViewById(R.id.back);
	    	back.setOnClickListener(this);
	    	
	    	// Offer and question buttons stay disabled until the full record is parsed, since they
	    	// need poster details.
	    	activateOfferQuestionButtons(false);
	    	
	    	((Button) findViewById(R.id.favorites)).setOnClickListener(this);
	    	((Button) findViewById(R.id.map)).setOnClickListener(this);
	    	((Button) findViewById(R.id.share)).setOnClickListener(this);
	    	
	    	title = (TextView) findViewById(R.id.title);
	        
	        // register local receiver
	        IntentFilter filter = new IntentFilter();
	        // The receiver handles new in-listing ad content and switches to another listing; it
	        // is unregistered in onDestroy.
	        filter.addAction("InlistingAMPAd");
	        filter.addAction("CProListingChanged");
	        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
	        
	        //
	        String listingNoteTxt = getListingNotesTextFromFavorites();
	    	((TextView) findViewById(R.id.input_note)).setText(listingNoteTxt);
	    	// A saved note opens in show mode (state 2), no note in the empty add mode (state 0).
	    	setNoteBlockState(listingNoteTxt.length() > 0 ? 2 : 0);
	    	((EditText) findViewById(R.id.input_note)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			    @Override
			    public void onFocusChange(View v, boolean hasFocus) {
			        
			    	// On focus the page scrolls by the note view's measured height and the block
			    	// switches to editing (state 1).
			    	if (hasFocus) {
			        
		    			scrollPageToY(((RelativeLayout) findViewById(R.id.noteView)).getMeasuredHeight() );
			    		
			    		String enteredText = getNoteText();
			    		
		    			if (hasFocus) {
		    				setNoteBlockState(1);
		    				
		    			} else if (enteredText.length() == 0) {
		    				setNoteBlockState(0);
		    				
		    			} else {
		    				setNoteBlockState(2);
		    				
		    			}
			    	}
			    }
	    	});
	    	
	    	//
	    	Globals.removeKeyboards(this);
	    	
			/*
			 * get posters details
			 */
	    	clearPosterSellerSection();
	    	
	    	/*
	    	 * create display for first time
	    	 */
	    	setUpView();
			
			
			/*
			 * run the photo check deamon
			 */
			photoCheckerDeamon.run();
			
			// The listing polling loop is already running from setUpView and picks up the parse
			// result when it lands.
			fetchAndParseCProListing();
			
			// sync with favorites
			Intent intent = new Intent("SyncFavorites");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}
	
	/**
	 * Posting defers the scroll until after pending layout, so the target y is measured against
	 * the new layout.
	 */
	private void scrollPageToY(final int y) {
		textScrollView.post(new Runnable() {
	        @Override
	        public void run() {
	        	textScrollView.smoothScrollTo(0, y);
	        }
		});
	}
		
    /**
     * The activity handles rotation itself: it recomputes gallery sizes, rebuilds the pager and
     * text layout, sets the header alpha to the new orientation's start value and scrolls back to
     * the top.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        checkOrientation();
        
        Globals.removeKeyboards(this);
        
        layoutReset();
        
        emptyHeader.setAlpha(inLandscape ? 1.0f : 0.0f);
        
        textScrollView.smoothScrollTo(0, 0);
        
        checkRefreshBannerAds();
        
    }
    
    /**
     * Rebuilds the pager with a new adapter, attaching it only when there are photos so an
     * unparsed listing shows no pages. The time stamps before and after hold off the page-change
     * scroll-to-top for 500 ms while pages are reattached. It then resizes the gallery and
     * refreshes the text area and bottom buttons.
     */
    private void layoutReset() {
    	lastSmoothScrollTime = System.currentTimeMillis();
    	
    	topPhotoGallery.setAdapter(null);
    	photoGalleryAdapter = new PhotoSlidePagerAdapter(getSupportFragmentManager());
    	if (getPhotoCount() > 0) {
    		topPhotoGallery.setAdapter(photoGalleryAdapter);
    	}
    	
    	lastSmoothScrollTime = System.currentTimeMillis();
    	
    	adjustTopPhotoGallery();
    	
		resetTextScrollView();
		
		resetBottomButtons();
    }
    
    /**
     * When ads are allowed, the first call asks for an ad and later calls reveal the holder after
     * the delay. Only adsType2 0 sends a request. With Globals.CACHE_INLISTING set, the request
     * asks for a cached ad (refreshAd "0"), otherwise for a fresh one. When ads are not allowed,
     * the holder is collapsed.
     */
    private void checkRefreshBannerAds() {
    	
	    if (ALLOWED_TO_SHOW_ADS) {
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			if (!adRequested) {
	    				adRequested = true;
	    				adReceived = false;
	    				
	    				if (Globals.adsType2 == 0) {
	    					requestAdMarketplace(Globals.CACHE_INLISTING ? false : true);
	    					
	    				} else if (Globals.adsType2 == 1) {

	    				}
	    				
	    			} else {
	    				
	    				delayedAdViewReveal();
	    				
	    			}
	    		}
	    	});
	    	
	    } else {
	    	revealAdViewsHolder(false);
	    }
	    
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		entranceTime = System.currentTimeMillis();
	}
	
	@Override
	protected void onPause() {
		// Usage time is recorded from the last onResume to now before the activity pauses.
		SettingsGlobals.saveUsageTime(this, entranceTime, System.currentTimeMillis());
		super.onPause();
	}
	
	
	/**
	 * Stops the polling loops and downloads, unregisters the receiver and clears the hand-off
	 * global. onDestroyCalled is set first so background tasks that finish later skip their UI
	 * work.
	 */
	@Override
	protected void onDestroy() {
		onDestroyCalled = true;
		// unregister local receivers
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		
		if (photoCheckerHandler != null) {
			photoCheckerHandler.removeCallbacks(photoCheckerDeamon);
		}
		if (listingCheckerHandler != null) {
			listingCheckerHandler.removeCallbacks(listingCheckerDeamon);
		}
		
		stopLoadingPhotos();
		
		listing = null;
		
		Globals.tempCProListingReference = null;
		
	    super.onDestroy();
	}
	
	/**
	 * Clears the download status map and empties every bitmap slot so memory is freed. A load
	 * already running still checks the session id before it writes.
	 */
	private void stopLoadingPhotos() {
		
		photoDownloadStatus.clear();
		for (int i_photo=0; i_photo<imgUrls.size(); i_photo++) {
			if (i_photo < photoBitmap.size()) {
				photoBitmap.set(i_photo, null);
			}
		}
	}
	
	
	/**
	 * Back returns the current index to the results screen. Menu opens the shared menu activity
	 * with two options, and onActivityResult handles the choice under request code 9012.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    boolean handled = true;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// navigate back to the results view
	    	returnToResults();
			
	    } else if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	// handle menu by redirecting to main menu
	    	Intent intent = new Intent(this, CProMenuView.class);
			intent.putExtra("options", "Show on Map--::--Flag");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivityForResult(intent, 9012);
			
	    } else {
	        handled = super.onKeyDown(keyCode, event);
	    }
	    return handled;
	}
	
	/**
	 * Prev shows only past the first listing and next only before the last. For example, with
	 * iListing 0 and nListings 5, prev is gone and next visible; at index 4 next is gone too.
	 */
	private void prevNextButtonVisibility() {
		
		if (iListing > 0 && !inFavorites) {
			prev.setVisibility(View.VISIBLE);
		} else {
			prev.setVisibility(View.GONE);
		}
		//
		if (iListing < (nListings-1) && !inFavorites) {
			next.setVisibility(View.VISIBLE);
		} else {
			next.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Resets ad state and layout for the current listing, marks it seen and sets the favorite
	 * icon. If the record is not yet parsed, it starts the listing polling loop and the loading
	 * bar. It is called for the first show, after each parse and on listing changes.
	 */
	public void setUpView() {
		
		// marketplace banner ad variables
		timeMilli = System.currentTimeMillis();
		adReceived = false;
		adFailed = false;
		adRequested = false;
		adRevealWasCalled = false;
		
		/*
		 * reset the layout
		 */
		this.revealAdViewsHolder(false);
		checkRefreshBannerAds();
		
		textScrollView.smoothScrollTo(0, 0);
		
		layoutReset();
		
		if (!inFavorites) {
	    	// Shows a one-based position, for example "3 / 10" for iListing 2 of 10.
	    	title.setText(iListing + 1 + " / " + nListings);
	    } else {
	    	title.setText("Favorite");
	    }
		
		prevNextButtonVisibility();
		
    	if (nListings == 0 || listing == null) {
    		finish();
    	}
    	
    	// determine if listing is in favorites or not
    	boolean isInFavs = Globals.cProFavorites.containsKey(listing.posting_id);
    	// Favorite state (button 2) is 1 when the posting id is in the global favorites map. That
    	// state also shows or hides the note view.
    	if (!isInFavs) {
    		setBottomBarButtonState(2, 0);	
    	} else {
    		setBottomBarButtonState(2, 1);
    	}
    	// Marks the posting as seen so the results list can show it as visited.
    	if (listing != null && !"".equals(listing.posting_id)) {
    		SettingsGlobals.saveAlreadySeenAds(listing.posting_id, this, true);
    	}
    	
    	// The polling loop ends again once listingDownloadComplete has run for this listing.
    	listingProcessed = false;
    	if (listing != null) {
	    	// Each call starts another pass of the polling runnable. It keeps posting itself until
	    	// the parse lands or the activity is destroyed.
	    	if (!alreadyParsed) {
				listingCheckerDeamon.run();
	    		startListingLoadingProgressIndicator();
	    	}
    	} else {
    		listingDownloadComplete();
    	}
	}
	
	/**
	 * Runs once the parsed record is in: it ends the polling loop, rebuilds the layout with the
	 * now-known photo count, hides the loading bar and starts the photo downloads.
	 */
	private void listingDownloadComplete() {
		
		listingProcessed = true;
		layoutReset();
		stopListingLoadingProgressIndicator();
		downloadPhotos();
	}
	
	
	// ------------------------------------------------------------------
	// 
	// 
	// listingProgressIndicator
	// 
	// 
	// ------------------------------------------------------------------
	private void startListingLoadingProgressIndicator() {
	    /* 1. Visualize the progress indicator */
		if (listingDownloadingProgressAnimation != null) {
			// Cancels an earlier animation first so repeated calls do not stack bars. The bar
			// slides from 20 dp to screen width plus 20 dp every 2 s, repeating while loading.
			listingDownloadingProgressAnimation.cancel();
			listingDownloadingProgressAnimation = null;
		}
		
		// Both views must exist in the layout; otherwise nothing is shown and no animation is kept
		// running.
		RelativeLayout loadingProgressBar = (RelativeLayout) findViewById(R.id.listingLoadingProgressBar);
		final RelativeLayout progressIndicator = (RelativeLayout) findViewById(R.id.listingLoadingProgressBarIndicator);
		
		if (loadingProgressBar != null && progressIndicator != null) {
			loadingProgressBar.setVisibility(View.VISIBLE);
			loadingProgressBar.setBackgroundColor(Color.argb(0x55, 0x00, 0x00, 0x00));
			
			listingDownloadingProgressAnimation = new TranslateAnimation(
					(int) (20.0 * Globals.density + 0.5), 	// fromXDelta
					(int) Globals.widthPx + (int) (20.0 * Globals.density + 0.5), 	// toXDelta
		             0,  	// fromYDelta
		             0);  	// toYDelta
		     listingDownloadingProgressAnimation.setDuration(2000);
		     listingDownloadingProgressAnimation.setFillAfter(true);
		     listingDownloadingProgressAnimation.setRepeatCount(Animation.INFINITE);
		     listingDownloadingProgressAnimation.setRepeatMode(Animation.INFINITE);
	    
		     progressIndicator.startAnimation(listingDownloadingProgressAnimation);
		}
	     
	}
	
	/**
	 * Cancels and drops the running bar animation, then hides the bar if its views exist.
	 */
	public void stopListingLoadingProgressIndicator() {
		if (listingDownloadingProgressAnimation != null) {
			listingDownloadingProgressAnimation.cancel();
			listingDownloadingProgressAnimation = null;
		}
		
		RelativeLayout loadingProgressBar = (RelativeLayout) findViewById(R.id.listingLoadingProgressBar);
		RelativeLayout progressIndicator = (RelativeLayout) findViewById(R.id.listingLoadingProgressBarIndicator);
		
		if (loadingProgressBar != null && progressIndicator != null) {
			progressIndicator.clearAnimation();
			loadingProgressBar.setVisibility(View.GONE);
		}
	}
	
	
    /**
     * Options are separated by "::". The chosen text comes back to onDialogDone under alert id 11,
     * where its first word selects the flag type.
     */
    private void flagButton() {
    	
		displayAlert(11, "Flag this listing if it is not following the cPro Marketplace terms of use.", "Spam (overposting)::Phishing (scam)::Inappropriate content", false, true);
    }
	
    /**
     * Routes each button to its handler by view id. Offer and questions are only wired while
     * activateOfferQuestionButtons(true) has set this as their listener.
     */
    @Override
    public void onClick(View v) {
    	
    	int viewId = v.getId();
    	
    	//
    	if (viewId == R.id.offerContact || viewId == R.id.offerTopButton) {
    		
			offerContactButtonTapped();
    		
    	} else if (viewId == R.id.share) {
    		
    		displayAlert(9, "Share Posting", "Email Posting::Text Posting", false, true);
    		
    	} else if (viewId == R.id.questions) {
			
			questionsButtonTapped();
			
    	} else if (viewId == R.id.favorites) {
			
			favoritesButtonTapped();
		
    	} else if (viewId == R.id.map) {
    		
    		// A listing without a location shows an alert instead of opening the map.
    		if (listing.location.length() == 0) {
    			displayAlert(7, "", "No posted location", true, false);
    		} else {
    			showOnMap();
    		}

    	} else if (viewId == R.id.back) {
			
    		returnToResults();

    	} else if (viewId == R.id.next) {

			changeListing(1);
    			
    	} else if (viewId == R.id.prev) {
			
    		changeListing(-1);
    		
    	} else if (viewId == R.id.noteView) {
    		
    		noteViewTap();
    		
    	} else if (viewId == R.id.saveNoteButton) {
    		
    		saveNoteButtonTap();

    	} else if (viewId == R.id.flagButton) {

    		flagButton();

    	} else if (viewId == R.id.otherItemsButton) {

    		showOtherItems();
    		
    	}
    	
    }
		
	/**
	 * Hands the location, title and URL to the map screen through Globals fields. When coordinates
	 * are known, the map gets a randomly shifted point rather than the exact position. Without
	 * Play Services, a toast is shown instead.
	 */
	private void showOnMap() {
		
		if (Globals.isGooglePlayAvailable(this)) {
			Globals.xAdLocation = listing.location;
			// Coordinates are used only when at least one is more than 0.01 from zero; otherwise
			// the location text is passed as is.
			if (Math.abs(listing.latitude) > 0.01 || Math.abs(listing.longitude) > 0.01) {
				
				double item_lat = listing.latitude;
				double item_lon = listing.longitude;
				
				// shift the shown position by a small random distance
				double deltaDist = 0.05;
				// The offset radius is 0.05 times a random factor from 0.20 to 0.50, so 0.01 to
				// 0.025 degrees, at a random angle. For example, R 0.02 at 90 degrees adds 0.02 to
				// the longitude only.
				double R = deltaDist * (0.20 + 0.30*Math.random());
				double alpha = Math.toRadians(360.0 * Math.random());
				item_lat += R * Math.cos(alpha);
				item_lon += R * Math.sin(alpha);
				// The map screen receives the point as "@lat,lon".
				Globals.xAdLocation = "@" + item_lat + "," + item_lon;
			}
			
			Globals.xAdTitle = listing.title;
			Globals.xAdURL = listing.listing_url;
			
			Intent showOnMapIntent = new Intent(this, ShowSelectedOnMap.class);
			startActivity(showOnMapIntent);
			
		} else {
			if (xToast == null) {
				xToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			xToast.setText("Please install Google Play Services to use Maps");
			xToast.show();
		}
	}
	
	/**
	 * Passes all photo URLs as one "-:-"-joined string with each "w.jpg" suffix switched to
	 * "f.jpg", for example ".../1w.jpg" becomes ".../1f.jpg". The gallery opens at the tapped
	 * page.
	 */
	private void photoGallery(int i_photo) {
		String url_list = StringUtils.join(imgUrls, "-:-").replace("w.jpg", "f.jpg");
    	Intent photoGallery = new Intent(this, PhotoGallery.class);
    	photoGallery.putExtra("url_list", url_list);
    	photoGallery.putExtra("starting_photo", i_photo);
    	startActivity(photoGallery);
	}
	
	/**
	 * Returns the current index under "listingId" so the results screen can position itself on the
	 * last listing viewed.
	 */
	private void returnToResults() {
		exiting = true;

		Intent returnIntent = new Intent();
		returnIntent.putExtra("listingId", iListing);
		setResult(RESULT_OK, returnIntent);

		finish();
	}
	
	/**
	 * Handles results from the menu (9012), sign-in (9022), a screen that leads back to the main
	 * screen (9014) and the in-app ad browser (9017). After the ad browser closes, the banner is
	 * refreshed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//
		if (requestCode == 9012 && resultCode == RESULT_OK) {
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null && extras.getString("selected_option") != null) {
					
					View buttonToClick = null;
					
					String selectedOption = extras.getString("selected_option");
					// The menu returns the option label. "Map" clicks the map button only if it is
					// clickable, so a listing with no location is not opened. "Flag" opens the
					// flag dialog directly.
					if (selectedOption.contains("Map")) {
						buttonToClick = findViewById(R.id.map);
						
					} else if (selectedOption.contains("Flag")) {
						buttonToClick = null;
						flagButton();
					}

					if (buttonToClick != null && buttonToClick.isClickable()) {
						buttonToClick.performClick();
					}
				}
				
			}
		
		} else if (requestCode == 9022 && resultCode == RESULT_OK) {
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					String return_code = extras.getString("return_code");

					// After these sign-in codes a welcome alert with id 2 appears, and confirming
					// it runs the favorite action stored in reason4signin.
					if (return_code.equals("1707") || return_code.equals("1708") || return_code.equals("1709")) {
						displayAlert(2, "", "Welcome back to cPro, " + Globals.cProAccount.getFirstName() + ".", true, false);
						return;
					}
				}
			}
		
		} else if (requestCode == 9014 && resultCode == RESULT_OK) {
			Intent intent = new Intent(this, MainScreen_cPro.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			
		} else if (requestCode == 9017) {
			
			adMarketplaceWebViewReturn();
			
		}
	}
	
	/**
	 * A reply shows the no-address alert. A forward opens a chooser with "Fwd: " and the HTML-free
	 * title as subject and the listing URL as body. Free builds add the app signature. Event 12 is
	 * recorded only after the chooser starts.
	 */
	public void email(boolean isReply) {
							
		if (isReply && "".equals("")) {
			displayAlert(5, "", "No posted email address", true, false);
		} else {
			String emailAddress = "";
			String subject = Html.fromHtml(listing.title).toString();
			if (isReply) {
				emailAddress = "";
			}
			subject = isReply ? "Re: " + subject : "Fwd: " + subject;
			String msg = "\n\n" + standardListingUrl();
			if (!Globals.PAID_VERSION) {
				msg += "\n\n" + Globals.appSignature(true);
			}
			//
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, msg); 
			//
			if (!isReply) {
				try {
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "12"));
				} catch (ActivityNotFoundException ex) {
					if (xToast == null) {
						xToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
					}
					xToast.setText("Email not supported");
					xToast.show();
				}
			} else {
				emailTemplateResponse(emailAddress + "-==!==-" + subject + "-==!==-" + msg);
			}
		}
	}
	
	//
	private void emailTemplateResponse(String emailDataStr) {
		
		Intent intent = new Intent(this, EmailTemplate.class);
		intent.putExtra("emailDataStr", emailDataStr);
		startActivity(intent);
	}
	
	/**
	 * Requires permission 1. Without it nothing happens; if no app handles the call, a toast says so.
	 */
	public void callPoster() {
		if (Globals.persmissionGranted(CProListingDisplay.this, 1)) {
			try {
				// Dials the digits extracted from the listing text, for example "tel:5551234567".
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
			} catch (Exception e) {
				if (xToast == null) {
					xToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				xToast.setText("Calling is not supported on this device");
				xToast.show();
			}
		}
	}
	
	/**
	 * Texts the poster a reply with title, price and listing URL. The price's "&#x0024;" entity
	 * becomes "$", so "&#x0024;120" reads "$120".
	 */
	public void textPoster() {
		String smsBody = "\n\nRe: " + Html.fromHtml(listing.title).toString() + " - " + listing.price.replace("&#x0024;", "$") + "\n" + standardListingUrl();
		if (!Globals.PAID_VERSION) {
			smsBody += "\n\n" + Globals.appSignature(true);
		}
		sendText(phoneNumber, smsBody);
	}
	
	/**
	 * Same message as textPoster but without "Re:" and with no recipient, so the user picks one.
	 * It records event 12.
	 */
	public void textForward() {
		String smsBody = "\n\n" + Html.fromHtml(listing.title).toString() + " - " + listing.price.replace("&#x0024;", "$") + "\n" + standardListingUrl();
		if (!Globals.PAID_VERSION) {
			smsBody += "\n\n" + Globals.appSignature(true);
		}
		sendText("", smsBody);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "12"));
	}
	
	/**
	 * Needs permission 2; without it nothing happens. On API 19 and up it sends an smsto: intent,
	 * pinned to the default SMS app when one is reported. Older versions use an sms: view intent
	 * with address and body extras. A missing handler shows a toast.
	 */
	@TargetApi(19)
	public void sendText(String toContact, String text) {
		if (Globals.persmissionGranted(CProListingDisplay.this, 2)) {
			
			Intent intent;
			if (Build.VERSION.SDK_INT >= 19) {
			    String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);

			    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(toContact)));
			    intent.putExtra("sms_body", text);

			    if (defaultSmsPackageName != null) {
			        intent.setPackage(defaultSmsPackageName);
			    }
			} else {
			    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + Uri.encode(toContact)));
			    intent.setType("vnd.android-dir/mms-sms");
			    intent.putExtra("address", toContact);
			    intent.putExtra("sms_body", text);
			}

			try {
				startActivity(intent);
			} catch (Exception e) {
				if (xToast == null) {
					xToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				xToast.setText("Texting is not supported on this device");
				xToast.show();
			}
		}
	}
	
	/**
	 * The tag "alert:<id>" is how onDialogDone later knows which dialog returned. The platform
	 * fragment manager is used here, not the support one.
	 */
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);  
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}
	
	/**
	 * Same as the text variant but the dialog shows a layout by id. Buttons inside it report back
	 * as "embeddedButton:<id>" messages.
	 */
	private void displayAlert(int alert_id, String title, int viewId, boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, viewId, hasOkButton, hasCancelButton);  
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}
	
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		
		// Cancelled dialogs and tags without the "alert:" prefix are ignored. A tag with no number
		// after the colon leaves alert_id at -1, which is skipped.
		if (!cancelled && tag.startsWith("alert:")) {
			int alert_id = -1;
			try {
				alert_id = Integer.parseInt(tag.split(":")[1]);
			} catch (Exception e) {
				
			}
			if (alert_id >= 0) {
				switch (alert_id) {
					case 2:
						// Alert 2 follows a sign-in. It resumes favoriting, or saving a note,
						// depending on what started the sign-in.
						if (reason4signin == SIGN_REASON.TO_FAVORITE) {
							addToFavorites(true);
						} else if (reason4signin == SIGN_REASON.TO_UPDATENOTE) {
							addToFavorites(false);
						}
						break;
						
					case 9:
						if (message.toString().startsWith("Email")) {
							email(false);
						} else if (message.toString().startsWith("Text")) {
							textForward();
						}
						break;
						
					case 10:
						if (message.toString().startsWith("Call")) {
							callPoster();
						} else if (message.toString().startsWith("Text")) {
							textPoster();
						}
						break;
						
					case 11:
						// Defaults to type 3; a message starting "Spam" gives 1 and one starting
						// "Phishing" gives 2.
						int flag_type = 3;
						if (message.toString().startsWith("Spam")) {
							flag_type = 1;
						}
						if (message.toString().startsWith("Phishing")) {
							flag_type = 2;
						}
						// The request is sent only once per listing; repeats just show the
						// thank-you text.
						if (!was_flagged) {
							was_flagged = true;
							new FlaggingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, flag_type);
						} else {
							displayAlert(0, "Thanks for flagging this listing!", "If you flagged by mistake - don't worry, it takes more than one flag to affect a posting!", true, false);
						}
						break;
						
					case 22:
						// Rating choices are stored as 1 for rate, 0 for later and -2 for any
						// other button, with the time, and rate also opens the store page for this
						// package.
						if (message.toString().startsWith("embeddedButton:")) {
							
							int buttonId = -1;
							try {
								buttonId = Integer.parseInt(message.toString().replace("embeddedButton:", ""));
							} catch (Exception e) {}
							
							if (buttonId == R.id.rate5StarBtn) {
								Globals.lastRatingType = 1;
								
							} else if (buttonId == R.id.maybeLaterBtn) {
								Globals.lastRatingType = 0;
								
							} else {
								Globals.lastRatingType = -2;
							}
							Globals.lastRatingTime = System.currentTimeMillis();
							SettingsGlobals.saveRatingParameters(this);
							
							if (buttonId == R.id.rate5StarBtn) {
								String url = "market://details?id=" + getPackageName();
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							}
						}
						break;
						
					default:
						break;
				}
			}
		}

	}
	
    /**
     * Waits out what is left of AD_DELAY * 500 ms since setUpView, then reveals the ad holder on
     * the UI thread. With AD_DELAY 2 and 300 ms elapsed it sleeps 700 ms; with AD_DELAY 0, as
     * setupAdsParameters leaves it, it reveals at once. A negative or too-long elapsed time gives
     * no wait.
     */
    private void delayedAdViewReveal() {
		
		long delay = 0;
		long deltaMilli = System.currentTimeMillis() - timeMilli;
		long maxDelay = AD_DELAY*500;
		
		if (deltaMilli >= 0 && deltaMilli <= maxDelay) {
			delay = maxDelay - deltaMilli;
		}
		
		// Runs once per setUpView, so repeated checkRefreshBannerAds calls do not start more
		// threads.
		if (ALLOWED_TO_SHOW_ADS && !adRevealWasCalled) {
			adRevealWasCalled = true;
		
			RelativeLayout adMarketView = (RelativeLayout) findViewById(R.id.adMarketView);
			if (adMarketView != null) {
				adMarketView.setBackgroundColor(Color.argb(255, 245, 245, 245));
			}
			
			final long sleepTime = delay;
			Thread thread = new Thread() {
			    @Override
			    public void run() {
			    	
			    	try {
			             Thread.sleep(sleepTime);
			        }
			        catch (InterruptedException e) {
			        }
			  
			    	runOnUiThread(new Runnable() {      
	                    @Override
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
	 * Sizes the ad holder to 70 dp when shown and to 0 when hidden, then requests layout of the
	 * views arranged around it so they move up or down.
	 */
	private void revealAdViewsHolder(boolean visible) {
		
		/*
		 * The banner ad is only displayed if
		 * 1) the ad was received and 
		 * 2) the ad did not report failure
		 */
		visible = (adFailed || !adReceived) ? false : visible;
		
		((RelativeLayout) findViewById(R.id.adsOpenerText12)).getLayoutParams().height = visible ? Globals.dpPixels(70) : 0;
		((RelativeLayout) findViewById(R.id.adsOpenerText12)).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		
		findViewById(R.id.underTopPhotoGallery).requestLayout();
		findViewById(R.id.topPhotoGallery).requestLayout();
		findViewById(R.id.textScrollView).requestLayout();
		findViewById(R.id.titleBar).requestLayout();
		findViewById(R.id.adsHolder).requestLayout();
	}
	
	/*
	 * i_button: 2 = favorite, 3 = map; state: 0 = inactive, 1 = active
	 */
	private void setBottomBarButtonState(int i_button, int state) {
		// Button 2 also shows the note view only for favorited listings, since notes are stored in
		// the favorite record. Button 3 enables the map button only in state 1.
		if (i_button == 2) {
			((ImageView) this.findViewById(R.id.favsIcon)).setVisibility(state == 0 ? View.VISIBLE : View.INVISIBLE);
			((ImageView) this.findViewById(R.id.favsIconYellow)).setVisibility(state == 1 ? View.VISIBLE : View.INVISIBLE);
			//
			if (state == 0) {
				((TextView) this.findViewById(R.id.favsText)).setText("add to favs");
			}
			if (state == 1) {
				((TextView) this.findViewById(R.id.favsText)).setText("unfavorite");
			}
			
			((RelativeLayout) this.findViewById(R.id.noteView)).setVisibility(state == 0 ? View.GONE : View.VISIBLE);
		} else if (i_button == 3) {
			((ImageView) this.findViewById(R.id.mapIcon)).setVisibility(state == 1 ? View.VISIBLE : View.INVISIBLE);
			((ImageView) this.findViewById(R.id.mapIconGray)).setVisibility(state != 1 ? View.VISIBLE : View.INVISIBLE);
			((Button) findViewById(R.id.map)).setEnabled(state == 1);
		}
	}
	
    /**
     * Sends the flag request off the UI thread. It skips the request if the session changed, and
     * shows the thank-you alert only when the session still matches.
     */
    private class FlaggingTask extends AsyncTask<Integer, Void, String> {
    	
    	@Override
    	public void onPreExecute() {
    		
    	}

    	@Override
    	public String doInBackground(Integer... params) {
    		
    		int flag_type = params[0];
    		
    		if (!onDestroyCalled && Globals.listingSessionId == sessionId) {
    			return flagListing(flag_type);
    		}
    		
    		return "";
    		
    	}
    	
		@Override
		public void onPostExecute(String flaggingResponse) {

			// Results for a replaced or destroyed listing are dropped.
			if (Globals.listingSessionId != sessionId || onDestroyCalled) return;
			
			LocalBroadcastManager.getInstance(CProListingDisplay.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "9"));
			
			displayAlert(0, "Thanks for flagging this listing!", "If you flagged by mistake - don't worry, it takes more than one flag to affect a posting!", true, false);
			
		}
    }
	
    /**
     * Shrinks and fades pager pages as they slide. Pages more than one width away are fully
     * transparent.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        
    	private static final float MIN_SCALE = 0.90f;
        private static final float MIN_ALPHA = 0.65f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Scale is at least 0.90. At position 0.5 the scale is 0.90 and alpha 0.65; at
                // position 0.05 the scale is 0.95 and alpha 0.65 + 0.5 * 0.35 = 0.825.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    // The shift pulls shrunken neighbours toward the centre page so the gap left
                    // by scaling is partly closed.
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

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
    
	/**
	 * Supplies one PhotoFragment per photo URL. Photos themselves are handled by index: pages
	 * report in through photoRequested, and notifyDataSetChanged is used as a redraw hook via
	 * getItemPosition.
	 */
	public class PhotoSlidePagerAdapter extends FragmentStatePagerAdapter {
	    
		public PhotoSlidePagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    /**
	     * Each page gets its index and the total count as arguments; the fragment looks up its
	     * bitmap by that index.
	     */
	    @Override
	    public Fragment getItem(int position) {
	    	PhotoFragment photoFragment = new PhotoFragment();
			Bundle args = new Bundle();
			args.putInt("i_photo", position);
			args.putInt("n_photos", imgUrls.size());
			photoFragment.setArguments(args);
            return photoFragment;
	    }

	    /**
	     * Called when a page's view is built. A bitmap already in memory is drawn at once.
	     * Otherwise the index is marked IMG_NEEDED for photoCheckerDeamon, unless it is
	     * downloading or done.
	     */
	    public void photoRequested(int i_photo, RelativeLayout photoBlock) {
	    	
	    	boolean photoCached = false;
	    	
	    	if (i_photo < photoBitmap.size() && photoBitmap.get(i_photo) != null && photoBlock != null) {
	    		photoCached = true;
		    	updatePhoto(i_photo, null, photoBlock);
		    	//
		    	PhotoFragment photoFragment = (PhotoFragment) getItem(i_photo);
				if (photoFragment != null) {
					photoFragment.hideLoadingProgressBar(photoBlock);
				}
	    	}
	    	
	    	if (!photoCached && (!photoDownloadStatus.containsKey(i_photo) || (photoDownloadStatus.get(i_photo) != PDS.IMG_DOWNLOADING && photoDownloadStatus.get(i_photo) != PDS.DOWNLOAD_COMPLETE))) {
	    		photoDownloadStatus.put((Integer) i_photo, PDS.IMG_NEEDED);
	    	}
	    }
	    
	    /**
	     * notifyDataSetChanged calls this for each live fragment. It redraws any page whose bitmap
	     * has arrived, then returns the default so pages are not rebuilt.
	     */
	    @Override
	    public int getItemPosition(Object object) {
	    	
	    	if (object instanceof PhotoFragment) {
	    		
	    		PhotoFragment photoFragment = (PhotoFragment) object;
	    		if (photoFragment != null && photoFragment.getView() != null && photoFragment.i_photo != -1) {
	    			int i_photo = photoFragment.i_photo;
	    			if (i_photo < photoBitmap.size() && photoBitmap.get(i_photo) != null) {
	    				updatePhoto(i_photo, (PhotoFragment) object, null);
	    			}
	    		}
	    		
	    	}
	    	
	    	return super.getItemPosition(object);
	    }
	    
		/**
		 * Draws bitmap i_photo into either a fragment's view or a given block. The bitmap is
		 * center-cropped to the gallery's aspect ratio and scaled to fill it. The placeholder
		 * symbol is shown when there is no bitmap, a zero size or a failed crop.
		 */
		private void updatePhoto(int i_photo, PhotoFragment photoFragment, RelativeLayout photoBlock) {
			
			ImageView peaceSymbol = null;
			ImageView photoView = null;
			if (photoFragment != null) {
				View photoFragmentRootView = photoFragment.getView();
				if (photoFragmentRootView != null) {
					peaceSymbol = (ImageView) photoFragmentRootView.findViewById(R.id.peaceSymbol);
					photoView = (ImageView) photoFragmentRootView.findViewById(R.id.photoBlockPhoto);
				}
			} else if (photoBlock != null) {
				peaceSymbol = (ImageView) photoBlock.findViewById(R.id.peaceSymbol);
				photoView = (ImageView) photoBlock.findViewById(R.id.photoBlockPhoto);
			}
			
			if (peaceSymbol != null && photoView != null) {
				
				photoView.setImageBitmap(null);
				
				if (photoBitmap.get(i_photo) == null) {
	    			photoView.setImageBitmap(null);
	    			photoView.setVisibility(View.INVISIBLE);
	    			peaceSymbol.setVisibility(View.VISIBLE);
	    		} else {
	    			
	    			int width = photoBitmap.get(i_photo).getWidth();
	    			int height = photoBitmap.get(i_photo).getHeight();
	    			
	    			boolean imageInserted = false;
	    			// Zero-sized bitmaps skip the crop and show the placeholder.
	    			if (width > 0 && height > 0) {
		    			float aspect_ratio = (float) width / (float) height;
		    			int cutoutX = 0;
		    			int cutoutY = 0;
		    			int cutoutWidth = width;
		    			int cutoutHeight = height;
		    			//
		    			int previewWx = photoGalleryWx;
		    			int previewHx = photoGalleryHx;
		    			//
		    			float preview_aspect_ratio = (float) previewWx / (float) previewHx;
		    			// Crops the wider side. For example, an 800x600 photo in a 1080x864
		    			// gallery (ratio 1.25) keeps width 600 * 1.25 = 750, starts at x 25, and
		    			// the matrix scales 1080/750 = 864/600 = 1.44.
		    			if (aspect_ratio > preview_aspect_ratio) {
		    				// need to cutout x values
		    				cutoutWidth = (int) (height * preview_aspect_ratio + 0.5f);
		    				cutoutWidth = cutoutWidth > width ? width : cutoutWidth;
		    				cutoutWidth = cutoutWidth < 1 ? 1 : cutoutWidth;
		    				//
		    				cutoutX = Math.round( (width - cutoutWidth) / 2 );
		    				// Keeps the crop inside the bitmap after rounding; Bitmap.createBitmap
		    				// throws if x plus width passes the edge.
		    				cutoutX = cutoutX + cutoutWidth > width ? cutoutX-1 : cutoutX;
		    				cutoutX = cutoutX < 0 ? 0 : cutoutX;
		    				
		    			} else {
		    				// need to cutout y values
		    				cutoutHeight = (int) (width / preview_aspect_ratio + 0.5f);
		    				cutoutHeight = cutoutHeight > height ? height : cutoutHeight;
		    				cutoutHeight = cutoutHeight < 1 ? 1 : cutoutHeight;
		    				//
		    				cutoutY = Math.round( (height - cutoutHeight) / 2 );
		    				cutoutY = cutoutY + cutoutHeight > height ? cutoutY-1 : cutoutY;
		    				cutoutY = cutoutY < 0 ? 0 : cutoutY;
		    				
		    			}
		    			//
		    			Matrix matrix = new Matrix();
		    			// Separate x and y scales map the crop exactly to the gallery size.
		    			matrix.postScale((float)previewWx / cutoutWidth, (float)previewHx / cutoutHeight);
		    			
		    			try {
		    				photoView.setImageBitmap(Bitmap.createBitmap(photoBitmap.get(i_photo), cutoutX, cutoutY, cutoutWidth, cutoutHeight, matrix, true));
			    			imageInserted = true;
		    			} catch (Exception e) {
		    				// the placeholder symbol is shown instead
		    			}
	    			}
	    			
	    			photoView.setVisibility(imageInserted ? View.VISIBLE : View.INVISIBLE);
	    			peaceSymbol.setVisibility(imageInserted ? View.INVISIBLE : View.VISIBLE);
	    			
	    		}
			}
			
			if (photoFragment != null) {
				photoFragment.hideLoadingProgressBar(null);
			}
		}
	    
	    /**
	     * Reports how many photos the parsed listing has; it is 0 until parsing is done.
	     */
	    @Override
	    public int getCount() {
	        int photoCount = getPhotoCount();
	        photoGalleryImgCount = photoCount;
	        if (photoCount != photoGalleryImgCount) {
	        	notifyDataSetChanged();
	        }
	        return photoCount;
	    }
	}
	
    /**
     * One pager page. It builds its view from photo_block, shows an "n of m" counter and a moving
     * loading bar, and asks the adapter for its photo.
     */
    public static class PhotoFragment extends Fragment {
    	
    	public TranslateAnimation moveAnimation = null;
    	public ViewGroup container = null;
    	
    	/**
    	 * Stays -1 until onCreateView reads the arguments; getItemPosition skips fragments still
    	 * at -1.
    	 */
    	public int i_photo = -1;
    	
    	@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			RelativeLayout photoBlock = (RelativeLayout) inflater.inflate(R.layout.photo_block, container, false);
			
			Bundle args = this.getArguments();
			
			i_photo = args.getInt("i_photo");
			int n_photos = args.getInt("n_photos");
			
			// A count of 0 hides the counter; otherwise it shows one-based, for example "2 of 5".
			if (n_photos == 0) {
				((TextView) photoBlock.findViewById(R.id.photoBlockCounter)).setVisibility(View.INVISIBLE);
			} else {
				((TextView) photoBlock.findViewById(R.id.photoBlockCounter)).setVisibility(View.VISIBLE);
				((TextView) photoBlock.findViewById(R.id.photoBlockCounter)).setText((1 + i_photo) + " of " + n_photos);
			}
			
			activateLoadingProgressBar(photoBlock);
			
			// The container is the ViewPager, so its adapter is reached through it to request this
			// page's photo.
			if (container != null) {
				
				PhotoSlidePagerAdapter adapter = (PhotoSlidePagerAdapter) ((ViewPager) container).getAdapter();
				if (adapter != null && photoBlock != null) {
					adapter.photoRequested(i_photo, photoBlock);
				}
			}
        	
        	return photoBlock;
        }
		
		@Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }
		
		/**
		 * Shows the bar and slides its indicator from 20 dp to screen width plus 20 dp every 2 s,
		 * repeating.
		 */
		public void activateLoadingProgressBar(RelativeLayout photoBlock) {
			/* 1. Visualize the progress bar */
			RelativeLayout loadingProgressBar = (RelativeLayout) photoBlock.findViewById(R.id.photoLoadingProgressBar);
			RelativeLayout progressIndicator = (RelativeLayout) photoBlock.findViewById(R.id.photoLoadingProgressBarIndicator);
		    
			loadingProgressBar.setVisibility(View.VISIBLE);
			loadingProgressBar.setBackgroundColor(Color.argb(0x55, 0x00, 0x00, 0x00));
			
			moveAnimation = new TranslateAnimation(
					(int) (20.0 * Globals.density + 0.5), 	// fromXDelta
					(int) Globals.widthPx + (int) (20.0 * Globals.density + 0.5), 	// toXDelta
		             0,  	// fromYDelta
		             0);  	// toYDelta
		    moveAnimation.setDuration(2000);
		    moveAnimation.setFillAfter(true);
		    moveAnimation.setRepeatCount(Animation.INFINITE);
		    moveAnimation.setRepeatMode(Animation.INFINITE);
	    
		    progressIndicator.startAnimation(moveAnimation);
		}
		
		/**
		 * Stops the bar of the given block, or of this fragment's own view when none is given. Its
		 * background switches to opaque red and fades out over 500 ms, then it is hidden and its
		 * background restored.
		 */
		public void hideLoadingProgressBar(final RelativeLayout photoBlock) {
			
			if (moveAnimation != null) {
				moveAnimation.cancel();
			}
			
			//
			if (getView() != null || photoBlock != null) {
				
				RelativeLayout loadingProgressBar = photoBlock == null ? (getView() == null ? null : (RelativeLayout) getView().findViewById(R.id.photoLoadingProgressBar)) : (RelativeLayout) photoBlock.findViewById(R.id.photoLoadingProgressBar);
				RelativeLayout progressIndicator = photoBlock == null ? (getView() == null ? null : (RelativeLayout) getView().findViewById(R.id.photoLoadingProgressBarIndicator)) : (RelativeLayout) photoBlock.findViewById(R.id.photoLoadingProgressBarIndicator);
				
				if (loadingProgressBar != null && progressIndicator != null) {
					
					progressIndicator.clearAnimation();
					loadingProgressBar.setBackgroundColor(Color.argb(0xFF, 0xAA, 0x00, 0x00));
					
					AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
					fadeAnimation.setDuration(500);
					
					fadeAnimation.setAnimationListener(new Animation.AnimationListener(){
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							
							// Looked up again at the end because the fragment view may be gone by
							// the time the fade ends.
							RelativeLayout loadingProgressBar = photoBlock == null ? (getView() == null ? null : (RelativeLayout) getView().findViewById(R.id.photoLoadingProgressBar)) : (RelativeLayout) photoBlock.findViewById(R.id.photoLoadingProgressBar);
							
							if (loadingProgressBar != null) {
								loadingProgressBar.clearAnimation();
								loadingProgressBar.setBackgroundColor(Color.parseColor("#29000000"));
								loadingProgressBar.setVisibility(View.GONE);
							}
						}
					});
					
					loadingProgressBar.startAnimation(fadeAnimation);
					
				}
				
			}
		}
    }
    
	/**
	 * Per-photo download state kept in photoDownloadStatus.
	 */
	enum PDS {
		IMG_NEEDED, IMG_DOWNLOADING, DOWNLOAD_COMPLETE
	}
	
	/**
	 * Action waiting on sign-in: adding to favorites, or saving a note into the favorite record.
	 */
	enum SIGN_REASON {
		NONE, TO_FAVORITE, TO_UPDATENOTE
	}
	
	
	
	/*
	 * 
	 * 
	 * MARKETPLACE ADS
	 * 
	 * 
	 */
	private void setupAdsParameters() {
		
		// Both rolls are 1 to 100. respondToOnDown is true when the roll is at most
		// Globals.ADMARKETPLACE_PERCENT_ONDOWN, so a setting of 30 picks down-clicks about 30% of
		// the time.
		int delayRoll = (int)(Math.random() * 100.0) + 1;
		int percentRoll = (int)(Math.random() * 100.0) + 1;
		
		AD_DELAY = Globals.AD_DELAY;
		AD_DELAY = 0;
		if (percentRoll <= Globals.ADMARKETPLACE_PERCENT_ONDOWN) {
			respondToOnDown = true;
		} else {
			respondToOnDown = false;
		}
		
	}
	
	/**
	 * Creates an adapter if none exists, resizes the pager and the layout under it, and refreshes
	 * pages. The time stamp holds off the scroll-to-top listener for 500 ms.
	 */
	private void adjustTopPhotoGallery() {
		
		if (topPhotoGallery == null) return;
		
		if (photoGalleryAdapter == null) {
			photoGalleryAdapter = new PhotoSlidePagerAdapter(getSupportFragmentManager());
	    	if (getPhotoCount() > 0) {
	    		topPhotoGallery.setAdapter(photoGalleryAdapter);
	    	}
		}
		topPhotoGallery.getLayoutParams().width = photoGalleryWx;
		topPhotoGallery.getLayoutParams().height = photoGalleryHx;
		
		underTopPhotoGallery.getLayoutParams().width = photoGalleryWx;
		underTopPhotoGallery.getLayoutParams().height = photoGalleryHx;
		
		lastSmoothScrollTime = System.currentTimeMillis();
		
		photoGalleryAdapter.notifyDataSetChanged();
		
	}
	
    /**
     * Returns 0 until the full record is parsed, so the pager stays empty while loading.
     */
    private int getPhotoCount() {
    	
    	int photoCount = 0;
    		
    	if (listing != null && alreadyParsed) {
    		photoCount = imgUrls.size();
		}
    	
    	return photoCount;
    }
    
    /**
     * Sizes photoBitmap to one null slot per URL under its lock, so loadPhoto can set slots by
     * index. Only photo 0 is fetched right away; other pages are fetched when they ask.
     */
    private void downloadPhotos() {
    	
		synchronized (photoBitmap) {
			photoBitmap.clear();
			
			if (listing != null && imgUrls != null) {
				for (int i_photo=0; i_photo<imgUrls.size(); i_photo++) {
					photoBitmap.add(i_photo, null);
				}
			}
		}
		
		if (listing != null && imgUrls != null && imgUrls.size() != 0) {
			photoDownloadStatus.put(0, PDS.IMG_DOWNLOADING);
			new DownloadPhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		}
    }
    
    /**
     * Runs on a worker thread. Out-of-range indexes and empty URLs are ignored. The slot is
     * written only if photoBitmap still has it and the listing is still the one the download
     * started for, since stopLoadingPhotos, downloadPhotos or a new listing may have changed the list.
     */
    public void loadPhoto(int i_photo) {
		
		int session = sessionId;
		if (i_photo >= 0 && i_photo < imgUrls.size()) {
			String url = imgUrls.get(i_photo);
			
			if (url.length() != 0) {
				Bitmap b = CachedImageDownload.downloadImage(url, this, -1, -1);
				synchronized (photoBitmap) {
					if (session == sessionId && i_photo < photoBitmap.size()) {
						photoBitmap.set(i_photo, b);
					}
				}
			}
		}
	}
    
	/**
	 * Fetches one photo by index on the thread pool. The UI is updated in onPostExecute if the
	 * session still matches.
	 */
	private class DownloadPhotoTask extends AsyncTask<Integer, Void, Integer> {
    	
    	@Override
    	public void onPreExecute() {
    		
    	}
    	
    	@Override
    	public Integer doInBackground(Integer... params) {
    		
    		int i_photo = params[0];
    		
    		// Skips the download when the activity is gone or the listing was replaced.
    		if (!onDestroyCalled && Globals.listingSessionId == sessionId) {
				loadPhoto(i_photo);
    		}
    		
    		return new Integer(i_photo);
    	}
    	
		@Override
		public void onPostExecute(Integer iPhoto) {
			
			if (Globals.listingSessionId != sessionId || onDestroyCalled) return;
			
			// Triggers getItemPosition on live pages so the new bitmap is drawn, then marks the
			// index complete so photoRequested will not queue it again.
			photoGalleryAdapter.notifyDataSetChanged();
			photoDownloadStatus.put((Integer) iPhoto, PDS.DOWNLOAD_COMPLETE);
		}
    }
    
	/**
	 * Runs every listingCheckerInterval ms on the UI handler until the record is parsed. It then
	 * calls listingDownloadComplete, which sets listingProcessed and ends the loop on the next
	 * pass.
	 */
	Runnable listingCheckerDeamon = new Runnable() {
		@Override
		public void run() {
			
			// stop the loop once destroyed or once the listing was processed
			if (onDestroyCalled || listingProcessed) {
				return;
			}
			
			// check if we can show the listing
			if (listing != null && alreadyParsed) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						listingDownloadComplete();
						
					}
				});
			}
			
			// run the loop again
			if (!onDestroyCalled) {
				listingCheckerHandler.postDelayed(listingCheckerDeamon, listingCheckerInterval);
			}
		}
    };
    
    /*
     * as long as this activity is alive we check for photos to load
     * every photoCheckerInterval milliseconds
     */
	Runnable photoCheckerDeamon = new Runnable() {
		
		@Override
		public void run() {
			
			// stop the loop once destroyed
			if (onDestroyCalled) {
				return;
			}
			
			// check if any images need to be downloaded
			if (listing != null && imgUrls != null) {
				// Starts a download for each index a page has marked IMG_NEEDED. The status moves
				// to IMG_DOWNLOADING first so the next pass does not start it twice.
				for (int i_photo=0; i_photo<imgUrls.size(); i_photo++) {
					if (photoDownloadStatus.containsKey(i_photo) && photoDownloadStatus.get(i_photo) == PDS.IMG_NEEDED) {
						photoDownloadStatus.put((Integer) i_photo, PDS.IMG_DOWNLOADING);
						new DownloadPhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i_photo);
					}
				}
			}
			
			// run the loop again
			if (!onDestroyCalled) {
				photoCheckerHandler.postDelayed(photoCheckerDeamon, photoCheckerInterval);
			}
		}
    };
	
	/**
	 * Lays out the text side for the current orientation and fills in title, body and detail rows.
	 * In landscape the text starts at the gallery's width so the two sit side by side.
	 */
	private void resetTextScrollView() {
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textScrollView.getLayoutParams();
		params.setMargins(inLandscape ? photoGalleryWx : 0, 0, 0, 0);
		textScrollView.setLayoutParams(params);
		
		if (emptyHeader != null) {
			// A short white 39 dp header is used in landscape or when a parsed listing has no
			// photos. Otherwise the header is black and as tall as the gallery, so the text starts
			// just under the photos.
			if ((listing != null && imgUrls != null && imgUrls.size() == 0 && alreadyParsed) || inLandscape) {
				emptyHeader.getLayoutParams().height = Globals.dpPixels(39);
				emptyHeader.setBackgroundColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
				
			} else {
				emptyHeader.getLayoutParams().height = photoGalleryHx;
				emptyHeader.setBackgroundColor(Color.argb(0xFF, 0x00, 0x00, 0x00));
			}
			
			if (listingHolder != null) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listingHolder.getLayoutParams();
				lp.addRule(RelativeLayout.BELOW, R.id.emptyHeader);
				listingHolder.setLayoutParams(lp);
			}
		}
		
		textScrollView.requestLayout();
		
		if (listing != null) {

			/*
			 * title
			 */
			TextView listingTitle = (TextView) textScrollView.findViewById(R.id.listingTitle);
			
			if (listingTitle != null) {
				String titleStr = Html.fromHtml(listing.title).toString();
				// Price is appended only for categories starting "sss"/"hhh" (with "$") or "ppp"
				// (as is). For example, title "Bike" with price "120" in an "sss" category reads
				// "Bike - $120".
				if (!listing.price.equals("")) {
					
					if (cat_subcat.startsWith("sss") || cat_subcat.startsWith("hhh")) {
						titleStr += " - $" + listing.price;
					} else if (cat_subcat.startsWith("ppp")) {
						titleStr += " - " + listing.price;
					}
				}
				listingTitle.setText(titleStr);
			}

			/*
			 * body text
			 */
			TextView listingText = (TextView) textScrollView.findViewById(R.id.listingText);
			if (listingText != null) {
				listingText.setText(Html.fromHtml(listing_text));
			}
			
			// reset the extraData block
			resetExtraData();

			// add any needed spacing to accommodate for the bottom details
			adjustTextScrollViewFooter();
		}
	}
	
	/**
	 * Sets the spacer under the text to 60 dp so the last lines are not hidden behind the bottom
	 * bar.
	 */
	private void adjustTextScrollViewFooter() {
		
		RelativeLayout underBottomButtons = (RelativeLayout) textScrollView.findViewById(R.id.underBottomButtons);
		
		if (underBottomButtons != null) {
			int footerH = Globals.dpPixels(60);
			underBottomButtons.getLayoutParams().height = footerH;
		}
	}
	
	/**
	 * Rebuilds the detail rows from scratch. Only present fields get a row, and section numbers
	 * are consecutive from 0 so each row can sit below the one before.
	 */
	private void resetExtraData() {
		
		RelativeLayout extraData = (RelativeLayout) textScrollView.findViewById(R.id.extraData);
		
		if (extraData != null) {
			
			extraData.removeAllViews();			
        	
			RelativeLayout xBlockHolder = new RelativeLayout(this);
			RelativeLayout.LayoutParams buttonHolderLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			xBlockHolder.setLayoutParams(buttonHolderLP);
			extraData.addView(xBlockHolder);
			
			// each line is "value=!=isButton"
			int i_section = -1;
			// The value strings use "=!=1" for a tappable row and "=!=0" for plain text;
			// addDataSection splits them back.
			if (!phoneNumber.equals("")) {
				i_section++;
				addDataSection(xBlockHolder, i_section, "Phone", PhoneNumberUtils.formatNumber(phoneNumber) + "=!=1");
			}
			
			if (n_bedrooms > 0) {
				i_section++;
				addDataSection(xBlockHolder, i_section, "Bedrooms", n_bedrooms + "=!=0");
			}
			
			if (n_bathrooms > 0) {
				i_section++;
				addDataSection(xBlockHolder, i_section, "Bathrooms", n_bathrooms + "=!=0");
			}
			
			if (!listing.location.equals("")) {
				i_section++;
				addDataSection(xBlockHolder, i_section, "Location", listing.location + "=!=1");
			}

			if (listing.timeSince.length() > 0) {
				i_section++;
				addDataSection(xBlockHolder, i_section, "Posted", listing.timeSince + " ago=!=0");
			}
			
		}
	}
	
	/**
	 * The map button is active only when the listing has a location string.
	 */
	private void resetBottomButtons() {
		
		if (listing != null) {
			if (!listing.location.equals("")) {
				setBottomBarButtonState(3, 1);
			} else {
				setBottomBarButtonState(3, 0);
			}
		}
	}
	
	/**
	 * Adds a caption and value row with id 887700 + i_block, placed below the previous section's
	 * id. descriptionLines can hold several "###"-separated lines, each "text=!=flag". For
	 * example, "Bedrooms" with "2=!=0" makes one plain line.
	 */
	private void addDataSection(RelativeLayout xBlockHolder, int i_block, String captionStr, String descriptionLines) {
		
		int sectionId = 887700 + i_block;
		
		RelativeLayout descriptionSection = new RelativeLayout(this);
		descriptionSection.setId(sectionId);
		
		RelativeLayout.LayoutParams sectionLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (i_block > 0) {
			sectionLP.addRule(RelativeLayout.BELOW, sectionId - 1);
		}
		descriptionSection.setLayoutParams(sectionLP);
		//
		int dp5 = Globals.dpPixels(5);
		descriptionSection.setPadding(dp5, dp5, dp5, dp5);
		
		// add the newly added description section
		xBlockHolder.addView(descriptionSection);
		
		// insert the label for the description section
		int captionW = Globals.dpPixels(120);
		// Caption width is 120 dp but at most a third of the screen width.
		if (captionW > Globals.widthPx/3) {
			captionW = Globals.widthPx/3;
		}
		
		TextView caption = new TextView(this);
        // Every caption shares id 888800. Lookups start from one section, so the click handler
        // finds the caption in its own row.
        caption.setId(888800);
		RelativeLayout.LayoutParams captionLP = new RelativeLayout.LayoutParams(captionW, RelativeLayout.LayoutParams.WRAP_CONTENT);
		caption.setGravity(Gravity.LEFT);
		caption.setGravity(Gravity.TOP);
		caption.setLayoutParams(captionLP);
		caption.setTextColor(Color.argb(255, 128, 128, 128));
		caption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
		caption.setText(captionStr);
		descriptionSection.addView(caption);
		
		// insert the field that will contain the description lines
		RelativeLayout dBlock = new RelativeLayout(this);
		RelativeLayout.LayoutParams dBlockLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		dBlockLP.addRule(RelativeLayout.RIGHT_OF, caption.getId());
		dBlock.setLayoutParams(dBlockLP);
		//
		dBlock.setGravity(Gravity.LEFT);
		dBlock.setGravity(Gravity.TOP);
		descriptionSection.addView(dBlock);
		
		// fill in the lines of information
		int descriptionId = 888800;
		for (String descriptionLine : descriptionLines.split("###")) {
			
			String[] d = descriptionLine.split("=!=");
			
			// Lines not split into exactly two parts are skipped.
			if (d.length == 2) {
				
				boolean is_button = d[1].equals("1") ? true : false;
				String descriptionStr = d[0];
				
				descriptionId++;
				TextView description = new TextView(this);
				RelativeLayout.LayoutParams descriptionLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The first line of a section gets id 888801 and sits at the top. Each later line
				// sits 5 dp below the previous one.
				if (descriptionId > 888801) {
					descriptionLP.addRule(RelativeLayout.BELOW, descriptionId - 1);
					descriptionLP.setMargins(0, Globals.dpPixels(5), 0, 0);
				}
		        description.setId(descriptionId);
				description.setLayoutParams(descriptionLP);
				description.setGravity(Gravity.LEFT);
				description.setGravity(Gravity.TOP);
				description.setTextColor(Color.argb(255, 0, 0, 0));
				description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
				
				// "label:::value" becomes a grey "label:" followed by a black value; for example
				// "Size:::Large" reads "Size: Large".
				if (descriptionStr.contains(":::")) {
					String[] l = descriptionStr.split(":::", -1);
					description.setText(Html.fromHtml(
							"<font color=#555555>" + l[0] + ":</font> <font color=#000000>" + l[1] + "</font>"));
					
				} else {
					description.setText(descriptionStr);
				}
				dBlock.addView(description);
				
				if (is_button) {
					
					description.setTextColor(getResources().getColor(R.color.cpro_purple));
					description.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View descView) {
							// Goes up from the line to its dBlock and then to the section, finds
							// the caption by its shared id, and passes the caption text to
							// extraDataButton.
							TextView caption = (TextView) ((RelativeLayout) ((RelativeLayout) descView.getParent()).getParent()).findViewById(888800);
							if (caption != null) {
								extraDataButton(caption.getText().toString(), ((TextView) descView).getText().toString());
							}
						}
					});
				}
			}
		}
		
	}
	
	/**
	 * Phone rows open a call-or-text choice (alert 10), and location rows open the map. Other
	 * captions do nothing.
	 */
	private void extraDataButton(String captionStr, String valueStr) {

		if (captionStr.startsWith("Email")) {
			// no action for email entries
			
		} else if (captionStr.startsWith("Phone")) {
			String formattedPhoneNumber = phoneNumber.equals("") ? "" : PhoneNumberUtils.formatNumber(phoneNumber);
			displayAlert(10, "Call / Text Poster", "Call " + formattedPhoneNumber + "::Text " + formattedPhoneNumber, false, true);
			
		} else if (captionStr.startsWith("Location")) {
			showOnMap();
		}
	}
	
	
	
    private void checkOrientation() {
		// Portrait: the gallery is the full width and 45% of heightPx tall. Landscape: it is
		// widthPx minus 52 dp and the status bar tall, and 50% of heightPx wide. For example,
		// portrait with heightPx 1920 gives 864 px.
		inLandscape = (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);
		//
		photoGalleryHx = !inLandscape ? (int) (photoGalleryHxFraction * Globals.heightPx) : Globals.widthPx - Globals.dpPixels(52) - getStatusBarHeight();
		photoGalleryWx = !inLandscape ? Globals.widthPx : (int) (photoGalleryWxFraction * Globals.heightPx); 
	}

    /**
     * Reads the platform "status_bar_height" dimension; returns 0 when the resource is not found.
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
     * Asks for an in-listing ad by local broadcast. refreshAd "1" asks for a fresh ad and "0"
     * allows a cached one; the answer arrives as an InlistingAMPAd broadcast.
     */
    private void requestAdMarketplace(boolean requestRefresh) {
		Intent intent = new Intent("LoadAdDisplayAdMarketplace");
		if (!requestRefresh) {
			intent.putExtra("refreshAd", "0");
		} else {
			intent.putExtra("refreshAd", "1");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
    // Receives in-listing ads and notifications that the shown listing changed
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
        	final String action = intent.getAction();
        	// The ad string goes to AMPAdRecieved for splitting and display.
        	if (action.equals("InlistingAMPAd")) {
	        	String inlisting_AMP_AdStr = intent.getStringExtra("inlisting_AMP_AdStr");
				AMPAdRecieved(inlisting_AMP_AdStr);
				
			} else if (action.equals("CProListingChanged")) {
				// Missing extras fall back to 0 and -1. listingChanged then reads the new listing
				// from the hand-off global.
				nListings = intent.getIntExtra("nListings", 0);
				iListing = intent.getIntExtra("iListing", -1);
				listingChanged();
				
			}
        	
        }
    };
	
	/**
	 * Expects exactly four "--###--"-separated fields: title, description, click URL and display
	 * URL. Any other count is ignored. On success the banner texts are set and the ad is marked
	 * received. With a request already made, checkRefreshBannerAds then reveals it.
	 */
	private void AMPAdRecieved(String inlisting_AMP_AdStr) {
		
		final String[] a = StringUtils.splitByWholeSeparator(inlisting_AMP_AdStr, "--###--");
		
		if (a.length == 4) {
			final String inlisting_AMP_title = a[0];
			final String inlisting_AMP_description = a[1];
			final String inlisting_AMP_clickUrl = a[2];
			final String inlisting_AMP_url = a[3];
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((TextView) findViewById(R.id.AMPtitle)).setText(inlisting_AMP_title);
					((TextView) findViewById(R.id.AMPdescription)).setText(inlisting_AMP_description);
					((TextView) findViewById(R.id.AMPurl)).setText(inlisting_AMP_url);
				}
			});
				
			this.AMP_clickUrl = inlisting_AMP_clickUrl;
			
			this.adFailed = false;
			this.adReceived = true;
			checkRefreshBannerAds();
			
		}
	}
	
	/*
	 * called when AdMarketplace banner is clicked - not used when embedded ad is clicked
	 */
	private void AMP_click() {
		
		// Does nothing without a click URL. Otherwise it records event 14 and hides the banner.
		// Flags stay failed until the next ad arrives, so the clicked banner does not reappear. A
		// replacement is requested, and the URL opens in the outside browser when that is
		// preferred and works, or else in the in-app view.
		if (this.AMP_clickUrl.length() != 0) {
			
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "14"));
			
			/*
			 * hide on click
			 */
			adFailed = true;
			adReceived = false;
			revealAdViewsHolder(false);
			
			/*
			 * request replacement
			 */
			adFailed = true;
			adRequested = true;
			adReceived = false;
			requestAdMarketplace(true);
			
			if (!ampExternalBrowser) {
				internalAMPbrowser();
			} else {
				boolean successfullyOpenedInExternal = Globals.externalAMPbrowser(this.AMP_clickUrl, this);
				if (!successfullyOpenedInExternal) {
					internalAMPbrowser();
				}
			}
		}
	}
	
	/**
	 * Opens the ad URL in AMPView under request 9017; onActivityResult refreshes the banner when
	 * it returns.
	 */
	private void internalAMPbrowser() {
		
		if (AMP_clickUrl.length() > 0) {
			Intent adMarketplaceWebViewIntent = new Intent(this, AMPView.class);
			adMarketplaceWebViewIntent.putExtra("url", AMP_clickUrl);
			startActivityForResult(adMarketplaceWebViewIntent, 9017);
		}
	}
	
	private void adMarketplaceWebViewReturn() {
		checkRefreshBannerAds();
	}
	
	
    /**
     * Downloads and parses the full record on the thread pool, then applies it on the UI thread.
     * Parsing writes only to fields and extractedImgUrls; imgUrls is touched only in
     * onPostExecute.
     */
    private class FetchCProListing extends AsyncTask<Void, Void, String> {
    	
    	@Override
    	public void onPreExecute() {
    		
    	}
    	
    	@Override
		public String doInBackground(Void... params) {
			
			if (!onDestroyCalled) {
				String cProRawListingHtml = FetchHttpData.fetch(listing.listing_url);
				//
				if (Globals.listingSessionId == sessionId) {
					parseCProRawListing(cProRawListingHtml);
				}
			}
			
			return "";
		}
		
		@Override
		public void onPostExecute(String result) {
		
			// For the current session it copies the URLs and marks the record parsed, then fills
			// the poster block, other-items button and offer buttons. setUpView follows, and the
			// running polling loop then calls listingDownloadComplete.
			if (Globals.listingSessionId != sessionId || onDestroyCalled) return;
			imgUrls.clear();
			for (String u : extractedImgUrls) {
				imgUrls.add(u);
			}
			photoGalleryAdapter.notifyDataSetChanged();
			alreadyParsed = true;
			currentlyParsing = false;
			populatePosterBlock();
			otherItemsBlockState(1);
			activateOfferQuestionButtons(true);
			setUpView();
		}
    }
    
    /**
     * Reads the record format "name:__:value" items separated by "$:#_" plus newline, for example
     * "price:__:120". Known names fill listing and activity fields; unknown names are ignored.
     * Then the text is converted to HTML line breaks, the phone number is extracted and photo URLs
     * are built.
     */
    public void parseCProRawListing(String cProRawListingHtml) {
    	
    	if (onDestroyCalled || listing == null) return;
    	
    	// Lazy name with DOTALL: the name ends at the first ":__:", and values may span lines.
    	final String ITEM_ptrn = "^(.+?):__:(.+?)$";
		
		String[] l = cProRawListingHtml.split("\\$:#_\n");
		
		for (int i=0; i<l.length; i++) {

			Pattern pattern = Pattern.compile(ITEM_ptrn, Pattern.DOTALL);
			Matcher matcher = pattern.matcher(l[i]);
			if (matcher.find()) {
				String item_name = matcher.group(1);
				String item_value = matcher.group(2);
				
				if ("title".equals(item_name)) {
					listing.title = item_value;
				}
				if ("text".equals(item_name)) {
					listing_text = item_value;
				}
				if ("updated".equals(item_name)) {
					// Numeric fields use bounded parsing with 0 as the fallback. The posting age
					// text is filled only for a timestamp above 0.
					listing.timestamp = Globals.parseBoundedInteger(item_value, 0, 0, Integer.MAX_VALUE);
					listing.timeSince = listing.timestamp > 0 ? Globals.timeSincePostedTimestamp(listing.timestamp) : "";
				}
				if ("location".equals(item_name)) {
					// Location arrives hex-encoded and is decoded here.
					listing.location = Globals.hexToString(item_value);
				}
				if ("latitude".equals(item_name)) {
					listing.latitude = Globals.parseBoundedDouble(item_value, 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
				}
				if ("longitude".equals(item_name)) {
					listing.longitude = Globals.parseBoundedDouble(item_value, 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
				}
				if ("price".equals(item_name)) {
					listing.price = item_value;
				}
				if ("user_id".equals(item_name)) {
					poster_user_id = Globals.parseBoundedInteger(item_value, 0, 0, Integer.MAX_VALUE);
				}
				if ("full_name".equals(item_name)) {
					poster_full_name = item_value;
				}
				if ("stars".equals(item_name)) {
					n_stars = Globals.parseBoundedDouble(item_value, 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
				}
				if ("n_reviews".equals(item_name)) {
					n_reviews = Globals.parseBoundedInteger(item_value, 0, 0, Integer.MAX_VALUE);
				}
				if ("user_photo".equals(item_name) && "1".equals(item_value)) {
					posters_photo_exists = true;
				}
				if ("cat_subcat".equals(item_name)) {
					cat_subcat = item_value;
				}
				if ("photo_info".equals(item_name)) {
					photo_info = item_value;
				}
				if ("bedrooms".equals(item_name)) {
					n_bedrooms = Globals.parseBoundedInteger(item_value, 0, 0, Integer.MAX_VALUE);
				}
				if ("bathrooms".equals(item_name)) {
					n_bathrooms = Globals.parseBoundedInteger(item_value, 0, 0, Integer.MAX_VALUE);
				}
			}
			
		}
		
		// Escaped "\r"/"\n" sequences are turned into real breaks first, then every CRLF, CR or LF
		// becomes "<br>". For example "a\r\nb" ends up "a<br>b", one break.
		listing_text = (listing_text)
				.replace("\\r", "\r")
				.replace("\\n", "\n")
				
				.replace("\r\n", "<br>")
				.replace("\r", "<br>")
				.replace("\n", "<br>");
		
		//
		phoneNumber = extractPhoneNumber(listing_text);
		//
		boolean block_images = Globals.shouldBlockImages(Globals.options.cProSelectedMainCategory.code);
		// photo_info must split into exactly two parts. For example, "3:host" gives photos 1 to 3
		// as ".../ph/<posting_id>/1w.jpg" to "3w.jpg", with the count capped at 100. Any other
		// shape gives no photos.
		String[] c = photo_info.split(":");
		extractedImgUrls.clear();
		if (c.length == 2) {
			int n_photos = Globals.parseBoundedInteger(c[0], 0, 0, 100);
			img_server_ip = c[1];
			// When the selected category blocks images, the loop runs but adds no URLs, so the
			// listing shows as photo-less.
			for (int i_photo=1; i_photo<=n_photos; i_photo++) {
				if (!block_images) {
					extractedImgUrls.add("http://" + img_server_ip + "/ph/" + listing.posting_id + "/" + i_photo + "w.jpg");
				}
			}
		}
	}
	
	/**
	 * Scans runs of digits, parentheses, spaces, dashes and dots and strips all but digits. For
	 * example, " (555) 123-4567" becomes "5551234567". The first 10-digit result wins; if none,
	 * the first 7-digit one is used, else "".
	 */
	private String extractPhoneNumber(String str) {
		
		final String phone_ptn = "([0-9\\(\\) \\-\\.]+)";
		
		String phone10 = "";
		String phone7 = "";
		Pattern pattern = Pattern.compile(phone_ptn);
		Matcher matcher = pattern.matcher(str);
		while (matcher.find()) {
			final String possiblePhoneNumber = matcher.group(1).replaceAll("[^0-9]", "");
			if (phone10.equals("") && possiblePhoneNumber.length() == 10) {
				phone10 = possiblePhoneNumber;
			} else if (phone7.equals("") && possiblePhoneNumber.length() == 7) {
				phone7 = possiblePhoneNumber;
			}
		}
		
		// prefer the first 10 digit number, fall back to the first 7 digit number
		String phoneNumer = "";
		if (phone10.equals("")) {
			if (!phone7.equals("")) {
				phoneNumer = phone7;
			}
		} else {
			phoneNumer = phone10;
		}
		
		return phoneNumer;
	}
	
	/**
	 * Clears the screen at once and asks, by broadcast, for the neighbouring index (delta +1 or
	 * -1). The new listing arrives later through a CProListingChanged broadcast.
	 */
	private void changeListing(int deltaListing) {
		
		clearListingDisplay();
		
		// request the neighbouring listing
		Intent intent = new Intent("ChangeCProListing");
		intent.putExtra("newIListing", "" + (iListing + deltaListing));
		intent.putExtra("inBackpage", "0");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Empties every listing-specific view and field so nothing from the old listing shows while
	 * the next one loads. Photo loading stops, the pager is detached, parse flags are reset and
	 * the loading bar starts.
	 */
	private void clearListingDisplay() {
		
		Globals.removeKeyboards(this);
		
		textScrollView.smoothScrollTo(0, 0);
		
		topPhotoGallery.setAdapter(null);
		stopLoadingPhotos();
		
		// reset some variables
		alreadyParsed = false;
		currentlyParsing = false;
		phoneNumber = "";
		//
		imgUrls.clear();
		photoGalleryAdapter.notifyDataSetChanged();
		
		// other items
		otherItemsBlockState(0);
		
		// offer / question buttons
		activateOfferQuestionButtons(false);
		
		// parsed items
		listing_text = "";
		poster_user_id = -1;
		poster_full_name = "";
		n_bedrooms = 0;
		n_bathrooms = 0;
		//
		n_stars = 0.0;
		n_reviews = 0;
		//
		cat_subcat = "";
		photo_info = "";
		
		// flags
		was_flagged = false;
		requested_posters_photo = false;
		
		// empty the poster's details
		clearPosterSellerSection();
		
		//
		layoutReset();
		
		// start the activity indicator
		startListingLoadingProgressIndicator();
		
		((TextView) textScrollView.findViewById(R.id.listingTitle)).setText("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
		
		// empty the bottom buttons
		for (int i_button=2; i_button<5; i_button++) {
			setBottomBarButtonState(i_button, 0);
		}
		
		// empty the extradata section
		RelativeLayout extraData = (RelativeLayout) textScrollView.findViewById(R.id.extraData);
		if (extraData != null) {
			extraData.removeAllViews();			
		}
	}
	
	/**
	 * Takes the new listing from the hand-off global and starts a new session, so results still in
	 * flight for the old listing are ignored. It reloads the note, resets the view and starts the
	 * fetch.
	 */
	private void listingChanged() {
		
		listing = Globals.tempCProListingReference;
		newSessionId();

		listing_text = listing.text;
		
		// update the listing note
        String listingNoteTxt = getListingNotesTextFromFavorites();
    	((TextView) findViewById(R.id.input_note)).setText(listingNoteTxt);
    	setNoteBlockState(listingNoteTxt.length() > 0 ? 2 : 0);
		
		setUpView();
		fetchAndParseCProListing();
		
	}
	
	/**
	 * Random id from 0 to 999,999,999. Writing it to Globals too lets tasks check against the
	 * latest id even if several screens share the global.
	 */
	public void newSessionId() {
    	sessionId = (int)(Math.random() * 1000000000.0);
    	Globals.listingSessionId = sessionId;
    }
	
	/**
	 * Builds the URL from the listing's fields when it is missing. A fetch starts only if none is
	 * running, parsing is not done and a URL exists.
	 */
	private void fetchAndParseCProListing() {
		
		if (listing.listing_url.length() == 0) {
			listing.formCProListingUrl();
		}
		
		// actually make the request - fetches the raw data and parses
		if (!alreadyParsed && !currentlyParsing && !listing.listing_url.isEmpty()) {
			currentlyParsing = true;
			new FetchCProListing().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
	}

	
	/**
	 * Plays a one-off burst after a favorite is added. 100 star images start at the bottom centre
	 * and each flies to a random point while spinning twice in 750 ms. Each star is removed from
	 * the page when its animation ends.
	 */
	private void fireworks() {
		
		/* animation parameters */
		int ANIM_TIME = 750;
		int N_STARS = 100;
		
        /* grab statusBarHeight + window width */
        int statusBarHeightX = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeightX = getResources().getDimensionPixelSize(resourceId);
		}
		
		/* star position variables */
		int dp25 = (int) (25.0 * Globals.density + 0.5);
		int dp59 = (int) (59.0 * Globals.density + 0.5);
		int dp7 = (int) (7.0 * Globals.density + 0.5);
        
		float wX = getResources().getDisplayMetrics().widthPixels;
		float hX = getResources().getDisplayMetrics().heightPixels;
		
		/* create the stars */
        final RelativeLayout adViewPage = (RelativeLayout) findViewById(R.id.cpro_listing_view_page);
        if (adViewPage != null) {
        	
	        for (int i = 0; i < N_STARS; i++) {
		        final ImageView starImg = new ImageView(this);
		        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dp25, dp25);
		        // Each star's 25 dp view starts near the horizontal centre, placed relative to the
		        // screen height, the status bar and fixed dp offsets.
		        lp.setMargins((int) (wX/2.0f - 12.0f), (int) (hX - dp59 - statusBarHeightX + dp7), 0, 0);
		        starImg.setLayoutParams(lp);
		        String uri = "drawable/empty_star";
		        int imageResource = getResources().getIdentifier(uri, null, getPackageName());
		        Drawable res = getResources().getDrawable(imageResource);
		        starImg.setImageDrawable(res);
		        adViewPage.addView(starImg);
		        
		        // dX is random in [-w, w) and dY in (-2h, 0], so stars spread sideways and upward,
		        // some past the screen edge.
		        double dX = ((double)wX * Math.random() - (double)wX / 2.0) * 2.0;
		        double dY = -(double)hX * Math.random() * 2.0;
		        TranslateAnimation moveAnimation = new TranslateAnimation(
			    		0, 	// fromXDelta
			    		(int) dX, 	// toXDelta
			    		0,  	// fromYDelta
			    		(int) dY);  	// toYDelta
			    moveAnimation.setDuration(ANIM_TIME);
			    moveAnimation.setFillAfter(true);
			    moveAnimation.setRepeatCount(0);
			    
			    RotateAnimation rotateAnimation = new RotateAnimation(
	                    0, 	// fromDegrees
	                    720, 	// toDegrees
	                    Animation.RELATIVE_TO_SELF, 	// pivotXType
	                    0.5f, 	// pivotXValue
	                    Animation.RELATIVE_TO_SELF, 	// pivotYType
	                    0.5f);	// pivotYValue
			    rotateAnimation.setDuration(ANIM_TIME);
			    
			    AnimationSet combinedAnimation = new AnimationSet(true);
			    combinedAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
				    	
						// Removal is posted rather than done inside onAnimationEnd, so the view
						// tree is not changed while the animation callback runs.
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
	}
	
	
	/*
	 * FAVORITE BUTTON FUNCTIONS/METHODS
	 */
	private void favoritesButtonTapped() {
		
		/*
		 * lock favorites while busy reading
		 */
		if (Globals.reading_favorites) {
			// Favorites cannot change while Globals.reading_favorites is set; the user is told to
			// retry instead.
			displayAlert(1, "", "Syncing favorites information with the server. Please try again in a few seconds...", true, false);
			return;
		}
	    	
		/*
		 * check if this is already in the favorites
		 */
		boolean isInFavs = Globals.cProFavorites.containsKey(listing.posting_id);
		if (!isInFavs) {
			addToFavorites(true);
			
		} else {
			removeFromFavorites();
			
		}
	}
	
	/**
	 * Needs sign-in; otherwise Globals.isLoggedIn handles the prompt and reason4signin lets alert
	 * 2 retry. When signed in, it queues "DELETE:<id>" for the server, saves the queue, removes
	 * the local entry and broadcasts a sync.
	 */
	private void removeFromFavorites() {
		
		reason4signin = SIGN_REASON.TO_FAVORITE;
		/*
		 * check if user is logged in
		 */
		if (Globals.isLoggedIn(this, 1708, 1707, "Sign in to your cPro account to unfavorite this listing.")) {
			
			/*
			 * mark the listing to be removed
			 */
			synchronized(Globals.actionsCProFavorites) {
				// Pending actions are keyed by posting id, so a later add or delete for the same
				// listing replaces this entry.
				Globals.actionsCProFavorites.put(listing.posting_id, "DELETE:" + listing.posting_id);
			}
			SettingsGlobals.saveCProActiveFavorites(this);
			
			// remove from favorites internal dictionary
			synchronized(Globals.cProFavorites) {
				if (Globals.cProFavorites.containsKey(listing.posting_id)) {
					Globals.cProFavorites.remove(listing.posting_id);
				}
			}
			
			// sync with favorites
			Intent intent = new Intent("SyncFavorites");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			
			/*
			 * Change the image in this viewpage
			 */
			setBottomBarButtonState(2, 0);
			
			if (xToast == null) {
				xToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			xToast.setText("Removed from Favorites");
			xToast.show();
		}
	}

	/**
	 * Needs sign-in, with reason4signin set so alert 2 can retry. The favorite record is queued as
	 * "UPDATE:<record>" and also stored locally, then a sync broadcast and event 6 follow. Saving
	 * a note calls this with showFireworks false and no burst.
	 */
	private void addToFavorites(boolean showFireworks) {
		
		reason4signin = showFireworks ? SIGN_REASON.TO_FAVORITE : SIGN_REASON.TO_UPDATENOTE;
		
		/*
		 * check if user is logged in
		 */
		String msg = showFireworks ? "Sign in to your cPro account to favorite this listing." : "Sign in to your cPro account to update this listing.";
		if (Globals.isLoggedIn(this, 1708, 1707, msg)) {
			
			String favRecord = create_favorite_record();
			
			// create_favorite_record returns "" until the listing is parsed, so nothing is saved
			// before the full record arrives.
			if (favRecord.length() != 0 && listing.posting_id.length() != 0) {
				
				/*
				 * save the listing into the favorites
				 */
				synchronized(Globals.actionsCProFavorites) {
					Globals.actionsCProFavorites.put(listing.posting_id, "UPDATE:" + favRecord);
				}
				SettingsGlobals.saveCProActiveFavorites(this);
				
				/*
				 * save the actual listing information - for viewing in the cPro favorites panel
				 */
				synchronized(Globals.cProFavorites) {
					Globals.cProFavorites.put(listing.posting_id, favRecord);
				}
				
				// sync with favorites
				Intent intent = new Intent("SyncFavorites");
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				
				/*
				 * Change the image in this viewpage
				 */
				setBottomBarButtonState(2, 1);
				
				if (showFireworks) {
					fireworks();
				}
				LocalBroadcastManager.getInstance(CProListingDisplay.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "6"));
			}
		}
	}
	
	/**
	 * Builds "key:value=_#" pairs. Title, note and location are hex-encoded so their text cannot
	 * break the separators. For example, a listing gives "id:<posting_id>=_#ts:<seconds>=_#...".
	 */
	private String create_favorite_record() {
		
		String fav_record = "";
		
		if (alreadyParsed) {
		
			String short_title = getShortTitle();
			String noteText = getNoteText();
			
			fav_record = "id:" + listing.posting_id + "=_#";

			long currentSec = System.currentTimeMillis() / 1000;
			fav_record += "ts:" + currentSec + "=_#";
			fav_record += "ud:" + listing.timestamp + "=_#";
			fav_record += "ph:" + photo_info + "=_#";
			
			fav_record += "tt:" + Globals.stringToHex(short_title) + "=_#";
			fav_record += "pr:" + listing.price + "=_#";
			
			fav_record += "ct:" + cat_subcat + "=_#";
			fav_record += "ch:" + "0" + "=_#";
			fav_record += "ss:" + "1" + "=_#";
			
			fav_record += "nt:" + Globals.stringToHex(noteText) + "=_#";
			fav_record += "lt:" + listing.latitude + "=_#";
			fav_record += "lg:" + listing.longitude + "=_#";
			fav_record += "lc:" + Globals.stringToHex(listing.location) + "=_#";
			fav_record += "ci:" + listing.center_id + "=_#";
			
			fav_record += "bd:" + n_bedrooms + "=_#";
			fav_record += "bt:" + n_bathrooms + "=_#";
		}
		
		return fav_record;
	}
	
	/**
	 * Titles over 37 characters are cut to 37 plus "...", 40 in all.
	 */
	private String getShortTitle() {
		
		String t = listing.title;
		
		if (t.length() > 37) {
			t = t.substring(0, 37) + "...";
		}
		
		return t;
	}
	
	private String getNoteText() {
		return ((TextView) findViewById(R.id.input_note)).getText().toString();
	}
	
	/*
	 * 
	 * 
	 * 
	 *                             Listing Notes Functions
	 * 
	 * 
	 * 
	 * 
	 */
	private String getListingNotesTextFromFavorites() {
		
		// Looks up the note saved in this listing's favorite record. The "#nt:" match needs at
		// least one character, so an empty saved note "nt:=_#" returns "" like a missing one.
		String posting_id = listing.posting_id;
		
		/*
		 * check if this is already in the favorites
		 */
		boolean isInFavs = Globals.cProFavorites.containsKey(posting_id);
		if (isInFavs) {
			String favRecord = Globals.cProFavorites.get(posting_id);

			String nt_ptrn = "#nt:([^=]+?)=";
					
			Pattern pattern = Pattern.compile(nt_ptrn);
			Matcher matcher = pattern.matcher(favRecord);
			if (matcher.find()) {
				String hexNote = matcher.group(1);
				return Globals.hexToString(hexNote);
			}
			
		}
		
		return "";
	}
	
	/*
	 * state: 0 = empty, 1 = editing, 2 = showing the note
	 */
	private void setNoteBlockState(int state) {
		
		// State 0 shows the add prompt, 1 the editor with its save button, and 2 the editor
		// without the save button to show a saved note.
		if (state == 0) {
			((RelativeLayout) findViewById(R.id.addNoteBlock)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.editNoteBlock)).setVisibility(View.GONE);
			
		} else if (state == 1) {
			((RelativeLayout) findViewById(R.id.addNoteBlock)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.editNoteBlock)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.saveNoteButton)).setVisibility(View.VISIBLE);
			
		} else if (state == 2) {
			((RelativeLayout) findViewById(R.id.addNoteBlock)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.editNoteBlock)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.saveNoteButton)).setVisibility(View.GONE);
			
		}
	}
	
	/**
	 * A tap opens the editor only from the add prompt. When the field takes focus, the window pans
	 * rather than resizing for the keyboard.
	 */
	private void noteViewTap() {
		
		if (((RelativeLayout) findViewById(R.id.addNoteBlock)).getVisibility() == View.VISIBLE) {
			setNoteBlockState(1);
			if (((EditText) findViewById(R.id.input_note)).requestFocus()) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
		}
	}
	
	/**
	 * Sets the block to show mode (or empty if no text) and closes the keyboard. It then saves the
	 * note into the favorite record, which also favorites the listing if it was not.
	 */
	private void saveNoteButtonTap() {
		
		String enteredText = getNoteText();
		if (enteredText.length() == 0) {
			setNoteBlockState(0);
		} else {
			setNoteBlockState(2);
		}
		
		// de-activate the keyboard
		Globals.hide_keyboard(this);
		//
		((EditText) findViewById(R.id.input_note)).clearFocus();
		
		// add to favs
		addToFavorites(false);
		
		// fix the scroll and position of the ListingViewPage pane
		resetTextScrollView();
		textScrollView.smoothScrollTo(0, 0);
		
	}

	
	
	/*
	 * 
	 * 
	 * 
	 *                             other items block
	 * 
	 * 
	 * 
	 */
	public void showOtherItems() {
		/*
		 * only called when otherItemsButton is TAPPED
		 */
		otherItemsBlockState(2);
		// Puts the block in loading state (2) and fetches the poster's other listings; the task
		// fills or marks the block when done.
		new DownloadOtherItemsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Adds one row per stored item, each below the previous by a fresh view id, and scrolls the
	 * page to the block when the first row goes in. A tapped row passes its index to
	 * otherItemSelected.
	 */
	private void insertOtherItems() {
		
		RelativeLayout previousRow = null;
		
		for (int i_other=0; i_other<otheritems_list.size(); i_other++) {
			
			String item_record = otheritems_list.get(i_other);
			HashMap<String, String> r = Globals.parseJsonResponse(item_record);
			
			RelativeLayout row = (RelativeLayout) getLayoutInflater().inflate(R.layout.other_item_row, null, false);
			row.setId(Globals.nextViewId());
			
			if (previousRow != null) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, previousRow.getId());
				row.setLayoutParams(lp);
			}
			
			otherItemsList.addView(row);
			
			previousRow = row;
			
			TextView titleLbl = (TextView) row.findViewById(R.id.titleLbl);
			TextView price = (TextView) row.findViewById(R.id.priceLbl);
			TextView dateLbl = (TextView) row.findViewById(R.id.dateLbl);
			TextView categLbl = (TextView) row.findViewById(R.id.categoryLbl);
			//
			String cat_subcat = "";
			
			if (r.containsKey("short_title")) {
				String short_title = Globals.hexToString(r.get("short_title"));
				titleLbl.setText(Html.fromHtml(short_title));
			}
			if (r.containsKey("categ")) {
				cat_subcat = r.get("categ");
				String[] cs = cat_subcat.split("::");
				if (cs.length == 2) {
					String subcat_name = Globals.subCategoryNameByCode(cs[0], cs[1]);
					categLbl.setText(subcat_name);
				}
			}
			if (r.containsKey("price")) {
				String priceStr = r.get("price");
				
				// Price formatting follows the item's own category, as in the listing title:
				// "sss"/"hhh" get "$" and "ppp" is shown as is.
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
			}
			if (r.containsKey("updated")) {
				String dateStr = readableHtmlTimeFromTimestamp(r.get("updated"));
				dateLbl.setText(Html.fromHtml(dateStr));
			}
			
			final int j = i_other;
			final RelativeLayout rowLayout = (RelativeLayout) row.findViewById(R.id.row);
			rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View arg0) {
                	otherItemSelected(j);
                }

			});
			
			if (i_other == 0) {
				Rect elementBounds = new Rect();
				((RelativeLayout) findViewById(R.id.otherItemsBlock)).getHitRect(elementBounds);
				scrollPageToY(elementBounds.top);
			}
		}
	}
	
	/**
	 * Takes Unix seconds and returns "MMM d, yyyy <b>HH:mm</b>" in the default locale and time
	 * zone; a parsed value of 0 returns "".
	 */
	private String readableHtmlTimeFromTimestamp(String ts) {
		
		long t = Globals.parseBoundedLong(ts, 0, 0, Long.MAX_VALUE);
		
		if (t == 0) {
			return "";
		}
		
		Date d = new Date(t * 1000);
		SimpleDateFormat dt = new SimpleDateFormat("MMM d, yyyy");
		SimpleDateFormat hr = new SimpleDateFormat("HH:mm");
		return dt.format(d) + " <b>" + hr.format(d) + "</b>";
	}
	
	/*
	 * state: 0 = empty, 1 = has button, 2 = loading, 3 = no items, 4 = has items
	 */
	private void otherItemsBlockState(int state) {
		
		// States: 0 empty (also clears stored items and rows), 1 button only, 2 loading, 3 "no
		// items" text, 4 list shown with the button block collapsed to 0 height.
		if (state == 0) {
			otheritems_list.clear();
			otherItemsList.removeAllViews();
		}
		
		if (state == 0) {
			
			((RelativeLayout) this.findViewById(R.id.otherItemsBlock)).setVisibility(View.INVISIBLE);
			((RelativeLayout) this.findViewById(R.id.otherItemsBlock)).getLayoutParams().height = Globals.dpPixels(52);
			//
			((ProgressBar) this.findViewById(R.id.otherItemsProgress)).setVisibility(View.INVISIBLE);
			((TextView) this.findViewById(R.id.noOtherItems)).setVisibility(View.INVISIBLE);
			otherItemsButton.setVisibility(View.INVISIBLE);
			//
			((RelativeLayout) this.findViewById(R.id.otherItemsListHolder)).setVisibility(View.INVISIBLE);
			((RelativeLayout) this.findViewById(R.id.otherItemsListHolder)).getLayoutParams().height = 0;
			//
		} else if (state == 1) {

			((RelativeLayout) this.findViewById(R.id.otherItemsBlock)).setVisibility(View.VISIBLE);
			((RelativeLayout) this.findViewById(R.id.otherItemsBlock)).getLayoutParams().height = Globals.dpPixels(52);
			//
			((ProgressBar) this.findViewById(R.id.otherItemsProgress)).setVisibility(View.INVISIBLE);
			((TextView) this.findViewById(R.id.noOtherItems)).setVisibility(View.INVISIBLE);
			otherItemsButton.setVisibility(View.VISIBLE);
			//
			((RelativeLayout) this.findViewById(R.id.otherItemsListHolder)).setVisibility(View.INVISIBLE);
			((RelativeLayout) this.findViewById(R.id.otherItemsListHolder)).getLayoutParams().height = 0;
			//
		} else if (state == 2) {
			
			((RelativeLayout) this.findViewById(R.id.otherItemsBlock)).setVisibility(View.VISIBLE);
			((RelativeLayout) this.findViewById(R.id.otherItemsBlock)).getLayoutParams().height = Globals.dpPixels(52);
			//
			((ProgressBar) this.findViewById(R.id.otherItemsProgress)).setVisibility(View.VISIBLE);
			((TextView) this.findViewById(R.id.noOtherItems)).setVisibility(View.INVISIBLE);
			otherItemsButton.setVisibility(View.INVISIBLE);
			//
			((RelativeLayout) this.findViewById(R.id.otherItemsListHolder)).setVisibility(View.INVISIBLE);
			((RelativeLayout) this.findViewById(R.id.otherItemsListHolder)).getLayoutParams().height = 0;
			//
		} else if (state == 3) {
			
			((RelativeLayout) this.findViewById(R.id.otherItemsBlock)).setVisibility(View.VISIBLE);
			((RelativeLayout) this.findViewById(R.id.otherItemsBlock)).getLayoutParams().height = Globals.dpPixels(52);
			//
			((ProgressBar) this.findViewById(R.id.otherItemsProgress)).setVisibility(View.INVISIBLE);
			((TextView) this.findViewById(R.id.noOtherItems)).setVisibility(View.VISIBLE);
			otherItemsButton.setVisibility(View.INVISIBLE);
			//
			((RelativeLayout) this.findViewById(R.id.otherItemsListHolder)).setVisibility(View.INVISIBLE);
			((RelativeLayout) this.findViewById(R.id.otherItemsListHolder)).getLayoutParams().height = 0;
			//
		} else if (state == 4) {
			
			((RelativeLayout) this.findViewById(R.id.otherItemsBlock)).setVisibility(View.INVISIBLE);
			((RelativeLayout) this.findViewById(R.id.otherItemsBlock)).getLayoutParams().height = 0;
			//
			((ProgressBar) this.findViewById(R.id.otherItemsProgress)).setVisibility(View.INVISIBLE);
			((TextView) this.findViewById(R.id.noOtherItems)).setVisibility(View.INVISIBLE);
			otherItemsButton.setVisibility(View.INVISIBLE);
			//
			((RelativeLayout) this.findViewById(R.id.otherItemsListHolder)).setVisibility(View.VISIBLE);
			((RelativeLayout) this.findViewById(R.id.otherItemsListHolder)).getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			//
		}
		
		// Wording follows the category: "sss" uses seller wording, everything else poster wording.
		otherItemsButton.setText(cat_subcat.startsWith("sss") ? "Seller's other items" : "Poster's other listings");
		((TextView) findViewById(R.id.otherItemsTitle)).setText(cat_subcat.startsWith("sss") ? "Seller's other listings:" : "Poster's other listings:");
	}
	
    /**
     * Fetches the poster's other listings for the poster user id on the thread pool. The reply is
     * pulled apart with a regex rather than a JSON parser.
     */
    private class DownloadOtherItemsTask extends AsyncTask<Void, Void, String> {
    	
    	@Override
    	public void onPreExecute() {
    		
    	}
    	
    	@Override
    	public String doInBackground(Void... params) {
    		
    		String otherItemsResponse = "";
    		
    		if (!onDestroyCalled && Globals.listingSessionId == sessionId) {
    			// With no parsed user id the request goes out with -1.
    			String url = "http://" + Globals.CPA_HTTP + "/a/ot.x?u=" + poster_user_id;
    			otherItemsResponse = FetchHttpData.fetch2(url);
    		}
    		
    		return otherItemsResponse;
    		
    	}
    	
		@Override
		public void onPostExecute(String jsonResponse) {
			
			if (Globals.listingSessionId != sessionId || onDestroyCalled) return;
			
			String s = jsonResponse;
			s = s.trim();
			// Removes the "({" and "})" wrapper so only the numbered entries remain.
			s = s.replace("({", "").replace("})", "");
			
		    // Matches entries shaped "\"<number>\" : {...}" and keeps each body. A body containing
		    // "}" would be cut short, since the capture stops at the first closing brace.
		    Pattern p = Pattern.compile("\"[0-9]+?\" : \\{([^\\}]+?)\\}", Pattern.DOTALL);
		    Matcher matcher = p.matcher(s);
			while (matcher.find()) {
				
				String item_record = matcher.group(1);
				
				if (item_record.contains("posting_id")) {
					
					HashMap<String, String> r = Globals.parseJsonResponse(item_record);

					// An item is kept only with all five keys and when it is not the listing on
					// screen (posting ids compared ignoring case).
					if (r.containsKey("posting_id") && r.containsKey("short_title") && r.containsKey("updated") && r.containsKey("categ") && r.containsKey("center_id")) {
						
						// prevent this listing from actually showing up in 'other items'
						boolean equalsCurrentListingId =  r.get("posting_id").equalsIgnoreCase(listing.posting_id) ? true : false;
					
						if (!equalsCurrentListingId) {
							
							otheritems_list.add(item_record);
							
						}
					}
				}
			}

			// An empty result shows the "no items" state; otherwise the list is built.
			if (otheritems_list.size() == 0) {
				otherItemsBlockState(3);
			} else {
				otherItemsBlockState(4);
				insertOtherItems();
			}
			
		}
    }
	
	
	/**
	 * Turns the tapped item into a new listing summary. It builds a brace-less JSON-like string
	 * for the constructor and shows it in this same activity through the hand-off global.
	 */
	private void otherItemSelected(int i_other_item) {
		
		String item_record = otheritems_list.get(i_other_item);
		HashMap<String, String> r = Globals.parseJsonResponse(item_record);
		
		
		// Starts with "bp" set to "0"; other fields are added only if the item has them, each as
		// ",\"key\":\"value\"".
		String listingRecord = "\"bp\":\"0\"";
		
		if (r.containsKey("short_title")) {
			listingRecord += ",\"title\":\"" + r.get("short_title") + "\"";
		}
		if (r.containsKey("posting_id")) {
			listingRecord += ",\"posting_id\":\"" + r.get("posting_id") + "\"";
		}
		if (r.containsKey("updated")) {
			listingRecord += ",\"updated\":\"" + r.get("updated") + "\"";
		}
		if (r.containsKey("price")) {
			listingRecord += ",\"price\":\"" + r.get("price") + "\"";
		}
		if (r.containsKey("center_id")) {
			listingRecord += ",\"center_id\":\"" + r.get("center_id") + "\"";
		}
		
		cProListing listing = new cProListing(listingRecord);
		listing.formCProListingUrl();
		
		// show the new ad
		Globals.tempCProListingReference = listing;
		clearListingDisplay();
		listingChanged();
	}
	
    
    /*
	 * 
	 * 
	 *                            FLAGGING LISTING
	 * 
	 * 
	 */
	private String flagListing(int flag_type) {
		
		// Posts the flag with the account's user id and key, the posting id and the flag type. The
		// host is chosen by the listing's center id, and the server's reply is returned unread.
		HashMap<String, String> postDataParams = new HashMap<String, String>();
		String url = "https://s" + listing.center_id + ".listings.example/l/fl.x";
		postDataParams.put("u", Globals.cProAccount.user_id);
		postDataParams.put("k", Globals.cProAccount.key);
		postDataParams.put("p", listing.posting_id);
		postDataParams.put("t", ""+flag_type);
		//
		String postResponse = cProHttp.makeRequest("POST", url, postDataParams, false);
		return postResponse;
	}
	
	
	/*
	 * 
	 * 
	 * 
	 *                               POSTER'S DETAILS
	 * 
	 * 
	 * 
	 */
	private void clearPosterSellerSection() {
		
		((RelativeLayout) this.findViewById(R.id.posterDetails)).setVisibility(View.GONE);
		
		((TextView) this.findViewById(R.id.detailsPosterHeader)).setText("Poster");
		
		((ImageView) this.findViewById(R.id.profilePhoto)).setVisibility(View.GONE);
		((ImageView) this.findViewById(R.id.profilePhoto)).setImageBitmap(null);
		((ImageView) this.findViewById(R.id.emptyPhoto)).setVisibility(View.VISIBLE);
		//
		((TextView) this.findViewById(R.id.postersName)).setText("");
		//
		displayPostersStars(0.0f);
		((TextView) this.findViewById(R.id.reviewsButton)).setText("");
		((TextView) this.findViewById(R.id.reviewsButton)).setOnClickListener(new View.OnClickListener() {
			// The reviews button stays tappable even with empty text, opening the reviews screen
			// for the current poster.
			@Override
			public void onClick(View dummyButton) {
				reviewsButtonTapped();
			}
		});
	}
	
	/**
	 * Draws five 24 dp stars in a row, each placed right of the previous one. Star i is empty
	 * below i + 0.25, half below i + 0.75, else full. For example, 3.6 gives three full, one half
	 * and one empty.
	 */
	private void displayPostersStars(float x_stars) {
		
		String s_stars = String.format("%.1f", x_stars) + " stars";
		
		((TextView) this.findViewById(R.id.starsLabel)).setText(s_stars);
		
		RelativeLayout starsBlock = (RelativeLayout) this.findViewById(R.id.starsBlock);
		starsBlock.removeAllViews();
		
		int viewId = -1;
		for (int i_star=0; i_star<5; i_star++) {
			
			ImageView starImg = new ImageView(this);
	        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Globals.dpPixels(24), Globals.dpPixels(24));
			if (viewId != -1) {
				lp.addRule(RelativeLayout.RIGHT_OF, viewId);
			}
	        starImg.setLayoutParams(lp);
	        
	        if (x_stars < i_star + 0.25f) {
	        	starImg.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_border_gold_24dp, null));
			} else if (x_stars < i_star + 0.75f) {
				starImg.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_half_gold_24dp, null));
			} else {
				starImg.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_gold_24dp, null));
			}
	        
	        viewId = Globals.nextViewId();
	        starImg.setId(viewId);
	        
	        starsBlock.addView(starImg);
		}
	}
	
	
	/**
	 * Fills the poster card from parsed fields: seller or poster header, first name, stars and
	 * review count ("1 review", "0 reviews"). The photo views are cleared only on the first call,
	 * and the photo is fetched when the record says one exists and a host is known.
	 */
	private void populatePosterBlock() {
		
		//
		((RelativeLayout) this.findViewById(R.id.posterDetails)).setVisibility(View.VISIBLE);
		
		((TextView) this.findViewById(R.id.detailsPosterHeader)).setText(cat_subcat.startsWith("sss") ? "Seller" : "Poster");
		//
		if (!requested_posters_photo) {
			((ImageView) this.findViewById(R.id.profilePhoto)).setVisibility(View.GONE);
			((ImageView) this.findViewById(R.id.profilePhoto)).setImageBitmap(null);
			((ImageView) this.findViewById(R.id.emptyPhoto)).setVisibility(View.VISIBLE);
		}
		
		String posters_first_name = getPostersFirstName();

		((TextView) this.findViewById(R.id.postersName)).setText(posters_first_name);
		//
		displayPostersStars((float)n_stars);
		((TextView) this.findViewById(R.id.reviewsButton)).setText("" + n_reviews + " review" + (n_reviews != 1 ? "s" : ""));
		
		/*
		 * grab the posters photo
		 */
		requested_posters_photo = true;
		if (posters_photo_exists && img_server_ip.length() > 0) {
			new FetchPostersPhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Returns "" until a host and a non-negative user id are known. The path ends with the id
	 * modulo 10000 as four digits; for example, id 123456 gives ".../up/123456/3456" and id 42
	 * gives ".../up/42/0042".
	 */
	public String getPostersPhotoUrl() {
		String s = "";
    	if (img_server_ip.length() != 0 && poster_user_id >= 0) {
			String last4str = String.format("%04d", poster_user_id % 10000);
			s = "http://" + img_server_ip + "/up/" + poster_user_id + "/" + last4str;
    	}
    	return s;
    }
	
	/**
	 * Runs on a worker thread. It downloads a 360x360 thumbnail, wraps it in a circular drawable
	 * and posts the view update to the UI thread.
	 */
	public void loadPostersPhoto() {
		
		String url = getPostersPhotoUrl();
		
		if (!"".equals(url)) {
			final Bitmap squareThumbnail = CachedImageDownload.downloadImage(url, this, 360, 360);
			
			RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), squareThumbnail);
			dr.setCircular(true);
			final RoundedBitmapDrawable finalDr = dr;

			runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	((ImageView) CProListingDisplay.this.findViewById(R.id.profilePhoto)).setVisibility(View.VISIBLE);
			    	((ImageView) CProListingDisplay.this.findViewById(R.id.profilePhoto)).setImageDrawable(finalDr);
			    	((ImageView) CProListingDisplay.this.findViewById(R.id.emptyPhoto)).setVisibility(View.GONE);
			    }
			});
		}
	}
	
	/**
	 * Decodes the hex full name and takes the text before the first space. An empty result falls
	 * back to a fixed default label.
	 */
	private String getPostersFirstName() {
		
		String posters_first_name = "cPro Poster";
		
		String[] c = Globals.hexToString(poster_full_name).split(" ");
		
		if (c.length > 0 && c[0].length() > 0) {
			posters_first_name = c[0];
		}
		
		return posters_first_name;
	}
	
	/**
	 * Downloads the poster photo in the background when the session still matches; the view update
	 * is posted from loadPostersPhoto itself.
	 */
	private class FetchPostersPhotoTask extends AsyncTask<Void, Void, String> {
    	
    	@Override
    	public void onPreExecute() {
    			
    	}
    	
    	@Override
    	public String doInBackground(Void... params) {
    		
    		if (!onDestroyCalled && Globals.listingSessionId == sessionId) {
				loadPostersPhoto();
    		}
    		
    		return "";
    		
    	}
    	
		@Override
		public void onPostExecute(String response) {
			
			if (Globals.listingSessionId != sessionId) return;
			
		}
    }
	
	
	/*
	 * 
	 * 
	 * 
	 *                            OFFER AND QUESTION
	 * 
	 * 
	 * 
	 */
	private void reviewsButtonTapped() {
		// Opens the reviews screen with the poster's photo URL, first name and id (empty when
		// unknown), plus the listing's center and posting ids.
		Intent intent = new Intent(this, Reviews_cPro.class);
		//
		intent.putExtra("posters_photo_url", getPostersPhotoUrl());
		intent.putExtra("posters_first_name", getPostersFirstName());
		intent.putExtra("poster_id", poster_user_id >= 0 ? "" + poster_user_id : "");
		intent.putExtra("center_id", listing.center_id);
		intent.putExtra("posting_id", listing.posting_id);
		//
		startActivity(intent);
	}
	
	/**
	 * Enables or disables offer and question buttons by attaching or removing this as their click
	 * listener, and swaps bright and grey icons. The contact block is shown only when active.
	 * Labels and icons use offer wording for "sss" categories and contact wording otherwise.
	 */
	private void activateOfferQuestionButtons(boolean activate) {
		
		((Button) this.findViewById(R.id.offerContact)).setOnClickListener(activate ? this : null);
		((Button) this.findViewById(R.id.offerContact)).setEnabled(activate);
		
		((Button) this.findViewById(R.id.offerTopButton)).setOnClickListener(activate ? this : null);
		
		((Button) this.findViewById(R.id.questions)).setOnClickListener(activate ? this : null);
		((Button) this.findViewById(R.id.questions)).setEnabled(activate);
		
		if (!cat_subcat.startsWith("sss")) {
			((ImageView) this.findViewById(R.id.offerContactIcon)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icn_mail_whiteb, null));
			((ImageView) this.findViewById(R.id.offerContactIconGray)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icn_mail_grayb, null));
			((TextView) this.findViewById(R.id.offerContactText)).setText("contact");
			((Button) this.findViewById(R.id.offerTopButton)).setText("CONTACT");
		} else {
			((ImageView) this.findViewById(R.id.offerContactIcon)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_attach_money_black_39dp, null));
			((ImageView) this.findViewById(R.id.offerContactIconGray)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_attach_money_ltgray_39dp, null));
			((TextView) this.findViewById(R.id.offerContactText)).setText("offer");
			((Button) this.findViewById(R.id.offerTopButton)).setText("MAKE AN OFFER");
		}
		
		((ImageView) this.findViewById(R.id.offerContactIcon)).setVisibility(activate ? View.VISIBLE : View.INVISIBLE);
		((ImageView) this.findViewById(R.id.offerContactIconGray)).setVisibility(activate ? View.INVISIBLE : View.VISIBLE);
		
		((ImageView) this.findViewById(R.id.questionsIcon)).setVisibility(activate ? View.VISIBLE : View.INVISIBLE);
		((ImageView) this.findViewById(R.id.questionsIconGray)).setVisibility(activate ? View.INVISIBLE : View.VISIBLE);
		//
		((RelativeLayout) this.findViewById(R.id.contactBlock)).setVisibility(activate ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Opens the questions screen with the same poster details as reviews plus the listing title
	 * and public URL.
	 */
	private void questionsButtonTapped() {
		//
		Intent intent = new Intent(this, Questions_cPro.class);
		//
		intent.putExtra("posters_photo_url", getPostersPhotoUrl());
		intent.putExtra("posters_first_name", getPostersFirstName());
		intent.putExtra("poster_id", poster_user_id >= 0 ? "" + poster_user_id : "");
		intent.putExtra("center_id", listing.center_id);
		intent.putExtra("posting_id", listing.posting_id);
		//
		intent.putExtra("listing_title", listing.title);
		intent.putExtra("listing_url", standardListingUrl());
		//
		startActivity(intent);
	}
	
	/**
	 * Returns "" unless the posting id is non-empty and the center id is above 0. Email and text
	 * messages add the result to their body.
	 */
	private String standardListingUrl() {
		String s = "";
    	if (listing.posting_id.length() > 0 && listing.center_id > 0) {
			s = "http://s" + listing.center_id + ".listings.example/l/" + listing.posting_id + "/";
    	}
    	return s;
    }
	
	/**
	 * Blocks until the record is parsed, since the offer screen needs the poster id and category.
	 * It then opens the offer screen with poster and listing details.
	 */
	private void offerContactButtonTapped() {
		
		if (!alreadyParsed) {
			displayAlert(1, "", "The listing is still being downloaded from the server...", true, false);
			return;
		}
		//
		Intent intent = new Intent(this, Offer_cPro.class);
		//
		intent.putExtra("posters_photo_url", getPostersPhotoUrl());
		intent.putExtra("posters_first_name", getPostersFirstName());
		intent.putExtra("poster_id", poster_user_id >= 0 ? "" + poster_user_id : "");
		intent.putExtra("center_id", listing.center_id);
		intent.putExtra("posting_id", listing.posting_id);
		//
		intent.putExtra("short_title", getShortTitle());
		intent.putExtra("cat_subcat", cat_subcat);
		intent.putExtra("listing_url", standardListingUrl());
		//
		startActivity(intent);
	}
}
