package talmelia.pro.library;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cpro.cachedimage.CachedImageDownload;
import talmelia.pro.library.account.cProHttp;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.CommonUtils;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/***********************************************************************************************************************
 * This activity handles the offer processing, geo mapping, and completion transaction.
 **********************************************************************************************************************/
public class Offer_Action extends FragmentActivity implements View.OnClickListener, OnDialogDoneListener,
        OnMapReadyCallback, LocationListener
{
    static private int animationDurationMs = 250;

    ScheduledExecutorService scheduler;
    private GoogleMap googleMap;

    // data loaded before showing
    String offerRecord = "",
           photoUrl = "",
           offerToken = "",
           priceText = "",
           sellerId = "",
           sellerName = "";
    boolean isBuyer = false;
    String offerTitle = "";
    int priceCoins;

    // transaction key for payloads
    String encodedKey = "fk56K05fcFE5OzI1NzJpNDc7UTkyNztRNztiVDg5UTI=",
           encodedIv = "dmN0dH8iJykgKGF4dCIpIQ==";

    // data loaded from the server
    String transactionsData = "";

    // values parsed from the loaded offer
    String recordSeparator = "_=::-";
    String shopId = "", listingId = "";
    boolean paused = true,
            pollCompletion = false,
            balanceCheckNeeded = false,
            locationPollEnabled = true,
            balanceTaskRunning = false,
            locationTaskRunning = false,
            completionTaskRunning = false,
            offerCompleted = false;
    int balancePollIntervalSec = 60,
        locationPollIntervalSec = 30,
        completionPollIntervalSec = 4,
        lastBalanceCheck = -1,
        lastLocationCheck = -1,
        lastCompletionCheck = -1,
        availableCoins = 0,
        pendingCoins = 0;
    boolean transactionsPending = true,
            coinsPurchasePending = true;
    boolean locationStale = true,
            locationAvailable = false;
    
    // location/map
    public LocationManager locationManager = null;
    String locationData = "";
    Marker marker = null;
    double latSpan = 0.16,
           lngSpan = 0.16;

    // finished
    boolean finished = false;
    
    // add a map marker for the seller
    private Marker addMarker(LatLng location, boolean bouncing) {
        // delete old marker
        if(marker != null) {
            marker.remove();
        }

        // the map may not be ready yet
        if(googleMap == null) {
            return marker;
        }

        // generate marker
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(location);
        markerOptions.anchor(0.5f, 0.5f);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap markerImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_radio_button_checked_purple_24dp, options);
        if(markerImage != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerImage));
            markerImage.recycle();
        }

        // add marker to the map
        marker = googleMap.addMarker(markerOptions);
        if(bouncing) {
            animateMarkerBounce(marker);
        }

        return marker;
    }

    // animate the map marker to make it look nice
    public void animateMarkerBounce(final Marker markerToBounce) {
        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();

        Projection proj = googleMap.getProjection();
        final LatLng start = markerToBounce.getPosition();
        Point startPoint = proj.toScreenLocation(start);
        startPoint.offset(0, -25);
        final LatLng end = proj.fromScreenLocation(startPoint);

        final Interpolator interpolator = new BounceInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                float t = interpolator.getInterpolation((float) elapsed / 1000);
                double lng = t * start.longitude + (1 - t) * end.longitude;
                double lat = t * start.latitude + (1 - t) * end.latitude;
                markerToBounce.setPosition(new LatLng(lat, lng));

                // keep animating until the bounce ends
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    // on alert closed
    @Override public void onDialogDone(String tag, boolean cancelled, CharSequence enteredText) {
        // handle closed alerts
        if(!cancelled && tag.startsWith("alert:")) {
            // read code
            int code = -1;
            try {
                code = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception ignored) {
            }

            // act on the alert code
            if(code >= 0) {
                switch (code) {
                    case 2: // close the offer screen
                        closeOffer();
                        break;

                    case 3: // open the main page
                        open_MainScreen();
                        break;
                }
            }
        }
    }

    // on coins purchase finished
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // process the returned data
        if(requestCode == 9030 && resultCode == RESULT_OK) {
            if(data != null) {
                // reload the balance
                coinsPurchasePending = true;
                ((RelativeLayout) findViewById(R.id.dataDownloadOverlay)).setVisibility(View.VISIBLE);
                new Offer_Action.BalanceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        else if(requestCode == 9030 && resultCode == RESULT_CANCELED) {
            if (data != null) {
                // retrieve the error message from the bundle
                Bundle bnd = data.getExtras();
                if(bnd != null && bnd.getString("errorMessage") != null) {
                    String[] alertParts = bnd.getString("errorMessage").split(":::");
                    if (alertParts.length == 2) {
                        showAlert(1, alertParts[0], alertParts[1], true, false);
                    }
                }
            }
        }
    }

    // on click
    @Override public void onClick(View view) {
        // exit button
        if(view.getId() == R.id.exit) {
            closeOffer();
        }
    }

    // open completion
    private void openCompletion() {
        if(isBuyer) {
            finished = true;
            scheduler.shutdown();

            // launch offer completion view
            Intent intent = new Intent(Offer_Action.this, Offer_Completion.class);
            intent.putExtra("offerRecord", offerRecord);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    // get distance when offer was accepted
    private double acceptedDistance() {
        // load coords of when the offer was created and accepted
        String[] statuses = transactionsData.split(",");
        double acptLatp = 0.0, acptLngp = 0.0, iniLat = -100.0, iniLng = -100.0;
        for(int i = 0; i < statuses.length; i++) {
            String[] params = statuses[i].split("#");
            if(params.length == 4) {
                if (params[0].equals("ini_offer")) {
                    iniLat = Globals.parseBoundedDouble(params[2], 0.0, -1000000.0, 1000000.0);
                    iniLng = Globals.parseBoundedDouble(params[3], 0.0, -1000000.0, 1000000.0);
                }
                if (params[0].equals("accepted")) {
                    acptLatp = Globals.parseBoundedDouble(params[2], 0.0, -1000000.0, 1000000.0);
                    acptLngp = Globals.parseBoundedDouble(params[3], 0.0, -1000000.0, 1000000.0);
                }
            }
        }

        return Globals.distance(iniLat, iniLng, acptLatp, acptLngp);
    }

    // build an image url
    public String buildOfferUrl(String photoUrl, int sellerId) {
        // check provided data
        if(photoUrl.length() == 0 || sellerId < 0) {
            return "";
        }

        // compose link
        int folder4 = sellerId % 10000;
        String sFolder4 = String.format("%04d", folder4);
        String url = "http://" + CommonUtils.photoHost(sellerId) + "/ff/" + sellerId + "/" + sFolder4 + "";
        return url;
    }

    // show an alert box
    private void showAlert(int code, String title, String msg, boolean showYesBtn, boolean showNoBtn) {
        AlertDialogFragment alert = AlertDialogFragment.newInstance(title, msg, showYesBtn, showNoBtn);
        try {
            alert.show(getFragmentManager().beginTransaction(), "alert:" + code);
        } catch(Exception ignored) {
        }
    }

    // on map loaded
    @Override public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // normal map type
        this.googleMap.setMapType(1);

        // core settings
        try {
            this.googleMap.setMyLocationEnabled(true);
        } catch(SecurityException ignored) { }
        this.googleMap.setTrafficEnabled(true);

        // load the last saved geo location
        double focusLat = 40.7128, focusLng = -74.0060;
        if(Globals.deviceLocationStatus == 1) {
            focusLat = Globals.deviceLatitude;
            focusLng = Globals.deviceLongitude;
        }

        // set the map to the last known location
        LatLng southwest = new LatLng(focusLat - latSpan/2.0, focusLng - lngSpan/2.0);
        LatLng northeast = new LatLng(focusLat + latSpan/2.0, focusLng + lngSpan/2.0);
        LatLngBounds bounds = new LatLngBounds(southwest, northeast);
        final GoogleMap map = this.googleMap;
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, Globals.widthPx, Globals.heightPx, 0));

        map.clear();
    }

    // open the coins purchase screen
    private void openCoinsPurchase() {
        Intent intent = new Intent(Offer_Action.this, CoinsPurchaseView.class);
        intent.putExtra("startingPage", "purchase_coins");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 9030);
    }

    // open the main screen
    private void open_MainScreen() {
        finished = true;

        Intent intent = new Intent(this, MainScreen_cPro.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
    
    // on location changed
    @Override public void onLocationChanged(Location location) {
        if(location != null) {
            updateLocation(location);
        }
    }

    // on location provider disabled
    @Override public void onProviderDisabled(String provider) {
        // if disabled, stop listening to GPS events
        if(locationManager != null) {
            try { locationManager.removeUpdates(this); }
            catch(SecurityException ignored) { }
        }
    }

    // on provider enabled
    @Override public void onProviderEnabled(String provider) {
        startLocationUpdates();
    }

    // on provider status changed
    @Override public void onStatusChanged(String provider, int status, Bundle bundle) {
        startLocationUpdates();
    }

    // initialize map display, querying for location coordinates
    private void startLocationUpdates() {
        if(locationManager == null) {
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                updateLocation(location);
            }

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this);
        }
        catch(SecurityException ignored) { }
    }

    // on destroy
    @Override protected void onDestroy() {
        if(locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch(SecurityException ignored) {}
            locationManager = null;
        }
        if(scheduler != null) {
            scheduler.shutdown();
        }
        super.onDestroy();
    }

    // on pause
    @Override protected void onPause() {
        paused = true;
        super.onPause();
    }

    // on resume
    @Override protected void onResume() {
        super.onResume();
        paused = false;
    }

    // handle close request when "back" button is pressed
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        // handle "back" button by exiting the browsing window
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            closeOffer();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    // update location and map view
    private void updateLocation(Location location) {
        if(location != null) {
            // broadcast the device position
            Intent intent = new Intent("GeoMapDevicePosition");
            intent.putExtra("notificationParamStr", location.getLatitude() + "," + location.getLongitude());
            intent.setPackage(getPackageName());
            sendBroadcast(intent);

            // load current latitude/longitude
            double lat = location.getLatitude(), lng = location.getLongitude();

            // set the map to the bounds around the position
            LatLng southwest = new LatLng(lat - latSpan/2.0, lng - lngSpan/2.0);
            LatLng northeast = new LatLng(lat + latSpan/2.0, lng + lngSpan/2.0);
            LatLngBounds bounds = new LatLngBounds(southwest, northeast);
            if(googleMap != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, Globals.widthPx, Globals.heightPx, 0));
            }
        }
    }

    // load offer activity
    @Override public void onCreate(Bundle savedInstanceState)
    {
        // initialize
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offer_action);
        
        // load parameters
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.getString("offerRecord") != null) {
            offerRecord = extras.getString("offerRecord");
        }

        // separate parts
        String[] values = offerRecord.split(recordSeparator);

        // parse links
        String offerListingUrlParts = values.length >= 8 ? values[7] : "";
        String[] adUrlParts = offerListingUrlParts.split(".shopsite.example");
        if(adUrlParts.length == 2) {
            String[] shopParts = adUrlParts[0].split("\\/\\/s");
            if(shopParts.length == 2) {
                shopId = shopParts[1];
            }
            String[] listingParts = adUrlParts[1].split("\\/l\\/");
            if(listingParts.length == 2) {
                listingId = listingParts[1].replaceAll("\\/$", "");
            }
        }

        // check the provided data
        if("".equals(listingId) || "".equals(shopId)) {
            return;
        }
        
        // retrieve data from record
        isBuyer = "1".equals(values.length >= 1 ? values[0] : "");
        sellerId = values.length >= 2 ? values[1] : "";
        sellerName = values.length >= 3 ? Globals.hexToString(values[2]) : "";
        priceText = values.length >= 7 ? values[6] : "";
        priceCoins = Globals.parseBoundedInteger(priceText, 0, 0, Integer.MAX_VALUE);
        offerTitle = values.length >= 9 ? Globals.hexToString(values[8]) : "";

        // retrieve the photo and the link to the seller's photo
        String photoId = values.length >= 11 ? values[10] : "";
        offerToken = values.length >= 12 ? values[11] : "";
        photoUrl = this.buildOfferUrl(photoId, Globals.parseBoundedInteger(sellerId, 0, 0, Integer.MAX_VALUE));

        // if no seller name provided, show default
        if(sellerName.length() == 0) {
            sellerName = "cPro user";
        }

        // launch location map
        MapsInitializer.initialize(this);
        SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_location_viewer);
        mapFrag.getMapAsync((OnMapReadyCallback) this);

        // exit button
        Button exitBtn = (Button) findViewById(R.id.exit);
        exitBtn.setOnClickListener(this);

        // fund button
        Button fundsBtn = (Button) findViewById(R.id.fundsButton);
        fundsBtn.setOnClickListener(new Button.OnClickListener() {
            @Override public void onClick(View view) {
                // open the coins purchase page
                openCoinsPurchase();
            }
        });

        // completion button
        Button completeBtn = (Button) findViewById(R.id.completionButton);
        completeBtn.setOnClickListener(new Button.OnClickListener() {
            @Override public void onClick(View view) {
                openCompletion();
            }
        });

        // availability of sections that only the buyer will see
        (findViewById(R.id.fundsButtonHolder)).setVisibility(isBuyer ? View.VISIBLE : View.GONE);
        (findViewById(R.id.fundsDetails)).setVisibility(isBuyer ? View.VISIBLE : View.GONE);

        // texts for the buyer and the seller
        if(isBuyer) {
            // button text changes
            (((TextView)findViewById(R.id.fundsText))).setText("Insufficient funds to complete this purchase.");
            ((TextView)findViewById(R.id.completionText)).setText("After you receive the item from the seller, tap the button below to complete the transaction by taking a picture of the received item.");
            ((Button)findViewById(R.id.completionButton)).setText("Complete the Purchase");
        } else {
            // seller texts, no completion button
            ((TextView)findViewById(R.id.fundsText)).setText("Insufficient funds in the buyer's account.\nDo not meet yet.");
            ((TextView)findViewById(R.id.completionText)).setText("Meet the buyer to complete the transaction.");
            ((Button)findViewById(R.id.completionButton)).setVisibility(View.GONE);
        }

        // activate the first section
        setBlockState(1, -1, "", false);
        setBlockState(2, 0, "", false);
        setBlockState(3, 0, "", false);

        // set labels
        ((TextView)findViewById(R.id.posterFirstNameLbl)).setText(sellerName);
        ((TextView)findViewById(R.id.priceLbl)).setText(CommonUtils.formatNumber(priceText) + " cPro Coins");
        ((TextView)findViewById(R.id.titleLbl)).setText(offerTitle);

        // show the sliding animation
        this.animateOverlay(OverlayMode.SHOW);

        CommonUtils.onScreenOpen(this);
        setBottomStatus(0, "loading...");

        PhotoTask photoTask = new PhotoTask();
        photoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        LevelTask levelTask = new LevelTask();
        levelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        TransactionsTask transactionsTask = new TransactionsTask();
        transactionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        BalanceTask balanceTask = new BalanceTask();
        balanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // execute periodic tasks every second
        scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleAtFixedRate(pollTask, 0, 1, TimeUnit.SECONDS);
    }
    
    // background polling tasks
    Runnable pollTask = new Runnable() {
        public void run() {
            // once finished, shut down the scheduler
            if (finished) {
                scheduler.shutdown();
                return;
            }

            // nothing to do while paused
            if(paused) {
                return;
            }

            // current time in seconds
            int now = (int)(System.currentTimeMillis() / 1000);

            // balance poll is enabled
            int sinceLastBalance = now - lastBalanceCheck;
            if(balanceCheckNeeded && !balanceTaskRunning && sinceLastBalance > balancePollIntervalSec) {
                // run the balance check task
                balanceTaskRunning = true;
                BalanceTask balanceTask = new BalanceTask();
                balanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // location geolocation polling is enabled
            int sinceLastLocation = now - lastLocationCheck;
            if(locationPollEnabled && !locationTaskRunning && sinceLastLocation > locationPollIntervalSec) {
                // run the location check task
                locationTaskRunning = true;
                LocationTask locationTask = new LocationTask();
                locationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // completion poll is enabled
            int sinceLastCompletion = now - lastCompletionCheck;
            if(pollCompletion && !completionTaskRunning && sinceLastCompletion > completionPollIntervalSec) {
                // run the completion check task
                completionTaskRunning = true;
                CompletionTask completionTask = new CompletionTask();
                completionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    // check whether completion was confirmed
    private class CompletionTask extends AsyncTask<Void, Void, String> {
        // Note that we do NOT have permission to access the UI thread from here.
        // Catch the result data in onPostExecute(result);
        @Override protected String doInBackground(Void... params) {
            String res = "";

            // encryption key (AES 128)
            String encKey;
            encKey = CommonUtils.decode(encodedKey, false);
            encKey = encKey.substring(0, 16);

            // pack keys together
            String keys = Globals.cProAccount.user_id + "~" + Globals.cProAccount.key + "~" + offerToken;

            // try to encrypt
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                SecretKeySpec key = new SecretKeySpec(encKey.getBytes("UTF8"), "AES");

                // AES 128
                String iv = CommonUtils.decode(encodedIv, false);

                IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes("UTF8"));
                cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
                byte[] encryptedData = cipher.doFinal(keys.getBytes("UTF8"));
                String keySt = Base64.encodeToString(encryptedData, Base64.DEFAULT);
                keySt = CommonUtils.urlEncode(keySt);

                // set parameters
                final HashMap<String, String> params2 = new HashMap<String, String>();
                String url = "https://" + CommonUtils.offersHost + "/o/oc.php";
                params2.put("e", keySt);
                res = cProHttp.makeRequest("POST", url, params2, false);
                res = res.trim();
            } catch(Exception ex) {
                res = "";
            }

            return res;
        }

        // w8 here for thread results
        @Override protected void onPostExecute(String result) {
            // check if the activity has already been destroyed
            if(finished) {
                return;
            }

            int now = (int)(System.currentTimeMillis() / 1000);

            // if the offer was completed, stop polling for completion
            lastCompletionCheck = now;
            if(result.startsWith("offer_completed:ok")) {
                pollCompletion = false;
                offerCompleted = true;
                completionTaskRunning = false;
                onFundsReceived();
            }
            else {
                pollCompletion = true;
                offerCompleted = false;
                completionTaskRunning = false;
            }
        }
    }

    // check if the other party's location is known
    private class LocationTask extends AsyncTask<Void, Void, String> {
        // Note that we do NOT have permission to access the UI thread from here.
        // Catch the result data in onPostExecute(result);
        @Override protected String doInBackground(Void... params) {
            String res = "";

            // no location/seller supplied
            if(Globals.deviceLocationStatus != 1 || "".equals(sellerId)) {
                return "";
            }

            // encryption key (AES 128)
            String encKey;
            encKey = CommonUtils.decode(encodedKey, false);
            encKey = encKey.substring(0, 16);

            // pack keys together and add location
            String coords = Globals.deviceLatitude + "," + Globals.deviceLongitude;
            String keys = Globals.cProAccount.user_id + "~" + Globals.cProAccount.key + "~" + sellerId + "~" + coords;

            // try to encrypt
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                SecretKeySpec key = new SecretKeySpec(encKey.getBytes("UTF8"), "AES");

                // AES 128
                String iv = CommonUtils.decode(encodedIv, false);

                IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes("UTF8"));
                cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
                byte[] encryptedData = cipher.doFinal(keys.getBytes("UTF8"));
                String keySt = Base64.encodeToString(encryptedData, Base64.DEFAULT);
                keySt = CommonUtils.urlEncode(keySt);

                // set parameters
                final HashMap<String, String> params2 = new HashMap<String, String>();
                String url = "https://" + CommonUtils.offersHost + "/o/exl.php";
                params2.put("e", keySt);
                res = cProHttp.makeRequest("POST", url, params2, false);
                res = res.trim();
            } catch(Exception ex) {
                res = "";
            }

            return res;
        }

        // w8 here for thread results
        @Override protected void onPostExecute(String result) {
            // check if the activity has already been destroyed
            if(finished) {
                return;
            }

            // if it starts with "ol:", the other party's location follows as lat#lng#timestamp
            if(result.startsWith("ol:")) {
                // load the saved value
                String[] rows = result.split("\n");
                locationData = rows[0].replace("ol:", "");
                String[] locParts = locationData.split("#");
                if(locParts.length == 3) {
                    // retrieve lat/lng
                    double lat = Globals.parseBoundedDouble(locParts[0], 0.0, -1000000.0, 1000000.0);
                    double lng = Globals.parseBoundedDouble(locParts[1], 0.0, -1000000.0, 1000000.0);

                    // add the marker to the map
                    LatLng coords = new LatLng(lat, lng);
                    addMarker(coords, true);
                }
            }

            // ensure location manager is running
            if(locationManager == null) {
                locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                startLocationUpdates();
            }

            // register processed time
            int now = (int)(System.currentTimeMillis() / 1000);
            lastLocationCheck = now;

            // this task is done
            locationTaskRunning = false;

            // refresh the UI
            refreshState();
        }
    }

    // check if the balance is sufficient
    private class BalanceTask extends AsyncTask<Void, Void, String> {
        // Note that we do NOT have permission to access the UI thread from here.
        // Catch the result data in onPostExecute(result);
        @Override protected String doInBackground(Void... params) {
            String res = "";

            // encryption key (AES 128)
            String encKey;
            encKey = CommonUtils.decode("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false);
            encKey = encKey.substring(0, 16);

            // user id, version and flag
            String userId = isBuyer ? Globals.cProAccount.user_id : sellerId;
            String contentSt = userId + CommonUtils.separator + "7315" + CommonUtils.separator + "0";

            // try to encrypt
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                SecretKeySpec key = new SecretKeySpec(encKey.getBytes("UTF8"), "AES");

                // AES 128
                String iv = CommonUtils.decode("c31kdCIpIygpIH5jcH92dA==", false);

                IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes("UTF8"));
                cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
                byte[] encryptedData = cipher.doFinal(contentSt.getBytes("UTF8"));
                contentSt = Base64.encodeToString(encryptedData, Base64.DEFAULT);
                contentSt = CommonUtils.urlEncode(contentSt);

                // set parameters
                final HashMap<String, String> params2 = new HashMap<String, String>();
                String url = "http://" + CommonUtils.coinsHost + "/c/r.php";
                params2.put("e", contentSt);
                res = cProHttp.makeRequest("POST", url, params2, false);
                res = res.trim();
            } catch(Exception ex) {
                res = "";
            }

            return res;
        }

        // w8 here for thread results
        @Override protected void onPostExecute(String result) {
            // check if the activity has already been destroyed
            if(finished) {
                return;
            }

            // compile details for available/pending coins
            String[] balances = result.split(",");
            if(balances.length >= 2 && balances[1].startsWith("pc:")) { // if it starts with "pc:", update the pending coins field
                pendingCoins = Globals.parseBoundedInteger(balances[1].replace("pc:", ""), 0, 0, Integer.MAX_VALUE);
            }
            if(balances.length >= 1 && balances[0].startsWith("cc:")) { // if it starts with "cc:", update the available coins field
                availableCoins = Globals.parseBoundedInteger(balances[0].replace("cc:", ""), 0, 0, Integer.MAX_VALUE);
            }

            // show the balances
            TextView detailsTxt = ((TextView)findViewById(R.id.detailsText));
            if(detailsTxt != null) {
                detailsTxt.setText("available: " + CommonUtils.formatNumber("" + availableCoins) + "  ∙  pending: " + pendingCoins);
            }

            // if not enough funds are available, keep checking the balance
            if(priceCoins > availableCoins) {
                balanceCheckNeeded = true;
            } else {
                balanceCheckNeeded = false;
            }

            // save time of last run
            int now = (int)(System.currentTimeMillis() / 1000);
            lastBalanceCheck = now;

            // this task is done
            balanceTaskRunning = false;
            coinsPurchasePending = false;

            // refresh the UI/status
            refreshState();
        }
    }

    // load transactions for the offer
    private class TransactionsTask extends AsyncTask<Void, Void, String> {
        @Override protected String doInBackground(Void... params) {
            String res = "";

            // encryption key (AES 128)
            String encKey;
            encKey = CommonUtils.decode(encodedKey, false);
            encKey = encKey.substring(0, 16);

            // pack keys together
            String keys = Globals.cProAccount.user_id + "~" + Globals.cProAccount.key + "~" + offerToken;

            // try to encrypt
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                SecretKeySpec key = new SecretKeySpec(encKey.getBytes("UTF8"), "AES");

                // AES 128
                String iv = CommonUtils.decode(encodedIv, false);

                IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes("UTF8"));
                cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
                byte[] encryptedData = cipher.doFinal(keys.getBytes("UTF8"));
                String keySt = Base64.encodeToString(encryptedData, Base64.DEFAULT);
                keySt = CommonUtils.urlEncode(keySt);

                // post the request to the server
                final HashMap<String, String> params2 = new HashMap<String, String>();
                String url = "https://" + CommonUtils.offersHost + "/o/tr.php";
                params2.put("e", keySt);
                res = cProHttp.makeRequest("POST", url, params2, false);
                res = res.trim();
            } catch(Exception ex) {
                res = "";
            }

            return res;
        }

        // w8 here for thread results
        @Override protected void onPostExecute(String result) {
            // check if the activity has already been destroyed
            if(finished) {
                return;
            }

            // if no_match quit
            if(result.startsWith("error:no_match")) {
                showAlert(3, "", "This offer is no longer available.", true, false);
                return;
            }

            // if it doesn't start with transactions:, probably the server has died
            if(!result.startsWith("transactions:")) {
                showAlert(2, "", "The server is not responding. Please try again in 10-15 minutes.", true, false);
                return;
            }

            // set the loaded data
            transactionsData = result.replace("transactions:", "");
            transactionsPending = false;

            // update the UI
            refreshState();
        }
    }

    // sellers level
    private class LevelTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // no seller id set
            if("".equals(sellerId)) {
                return "";
            }

            // send the request, the result is handled in onPostExecute(result);
            String sellerLevelUrl = "http://" + Globals.STA_HTTP + "/s/r.x?u=" + sellerId;
            String sellerMetrics = FetchHttpData.fetch2(sellerLevelUrl);

            return sellerMetrics;
        }

        // w8 here for thread results
        @Override protected void onPostExecute(String result) {
            // check if the activity has already been destroyed
            if(finished) {
                return;
            }

            // parse the result, set level
            HashMap<String, String> params = Globals.parseJsonResponse(result);
            int level = 0;
            if(params.containsKey("s")) {
                level = Globals.parseBoundedInteger(params.get("s"), 0, 0, 1000);
            }

            // normalize out of range level
            if(level > 5) {
                level = 0;
            }

            // set the level
            switch(level) {
                case 1:
                    ((ImageView)findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_master_128, null));
                    ((TextView)findViewById(R.id.levelText)).setText("level 2\nmaster");
                    break;

                case 2:
                    ((ImageView)findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_expert_128, null));
                    ((TextView)findViewById(R.id.levelText)).setText("level 3\nexpert");
                    break;

                case 3:
                    ((ImageView)findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_wizard_128, null));
                    ((TextView)findViewById(R.id.levelText)).setText("level 4\nwizard");
                    break;

                case 4:
                    ((ImageView)findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_knight_128, null));
                    ((TextView)findViewById(R.id.levelText)).setText("level 5\nknight");
                    break;

                case 5:
                    ((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_royalty_128, null));
                    ((TextView) findViewById(R.id.levelText)).setText("level 6\nroyalty");
                    break;

                case 0:
                default:
                    ((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_novice_128, null));
                    ((TextView) findViewById(R.id.levelText)).setText("level 1\nnovice");
                    break;
            }

            // show the level section
            ((ImageView)findViewById(R.id.levelLogo)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.levelText)).setVisibility(View.VISIBLE);
        }
    }

    // load seller photo
    private class PhotoTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            // load the photo if the activity has not finished
            if(!finished) {
                loadPhoto();
            }
            return "";
        }

        // w8 here for thread results
        @Override protected void onPostExecute(String result) {
            // check if the activity has already been destroyed
            if(finished) {
                return;
            }
        }
    }

    // download the seller photo and show it as a circle
    public void loadPhoto() {
        if("".equals(photoUrl)) {
            return;
        }

        Bitmap photo = CachedImageDownload.downloadImage(photoUrl, this, 360, 360);
        if(photo != null && photo.getWidth() >= 2) {
            final RoundedBitmapDrawable roundedPhoto = RoundedBitmapDrawableFactory.create(getResources(), photo);
            roundedPhoto.setCircular(true);
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if(!finished) {
                        ((ImageView)findViewById(R.id.profilePhoto)).setVisibility(View.VISIBLE);
                        ((ImageView)findViewById(R.id.profilePhoto)).setImageDrawable(roundedPhoto);
                        ((ImageView)findViewById(R.id.emptyPhoto)).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    // enable/disable areas based on state update
    private void refreshState() {
        // both the transactions and the coins purchase data need to load before the UI updates
        if(transactionsPending || coinsPurchasePending) {
            return;
        }

        // hide page downloading overlay
        (findViewById(R.id.dataDownloadOverlay)).setVisibility(View.GONE);

        // if no sufficient funds, show corresponding status and quit
        if(availableCoins < priceCoins) {
            setBlockState(1, -1, "", false);
            setBlockState(2, 0, "", false);
            setBlockState(3, 0, "", false);
            setBottomStatus(-1, "insufficient funds");
            return;
        }

        // wait until the device location is known
        if(Globals.deviceLocationStatus != 1) {
            locationAvailable = false;
            setBlockState(1, 1, "", true);
            setBlockState(2, -1, "Waiting for GPS coordinates...", false);
            setBlockState(3, 0, "", false);
            setBottomStatus(-1, "waiting for GPS coordinates...");
            return;
        }

        locationAvailable = true;

        // compute distance in miles
        double distanceMiles = distanceToCounterparty();

        // the other party's location is unknown or stale
        if(locationStale || distanceMiles < 0) {
            setBlockState(1, 1, "", true);
            setBlockState(2, -1, sellerName + " is offline", false);
            setBlockState(3, 0, "", false);
            setBottomStatus(-1, "meet the " + (isBuyer ? "seller" : "buyer") + " to activate this transaction");
            return;
        }

        // show actual distance
        if(distanceMiles > 0.05) {
            // convenient formatting
            String formattedDistance = String.format("%.0f", distanceMiles);
            if(distanceMiles < 20.0) {
                formattedDistance = String.format("%.1f", distanceMiles);
            }
            if(distanceMiles < 2.0) {
                formattedDistance = String.format("%.2f", distanceMiles);
            }

            // show distance in miles
            setBlockState(1, 1, "", true);
            setBlockState(2, -1, sellerName + " is " + formattedDistance + " miles away", false);
            setBlockState(3, 0, "", false);
            setBottomStatus(-1, "meet the " + (isBuyer ? "seller" : "buyer") + " to activate this transaction");
            return;
        }

        // if all is good, allow completion of the transaction
        setBlockState(1, 1, "", true);
        setBlockState(2, 1, "", false);
        setBlockState(3, 1, "", false);
        setBottomStatus(1, "ready to proceed");
    }

    // set bottom status, color, and text
    private void setBottomStatus(int code, String text) {
        // modify the color of the bottom status bar
        if(code == 1) {
            (((RelativeLayout)findViewById(R.id.bottomStatusBlock))).setBackgroundColor(Color.parseColor("#00aa00"));
        }
        else if(code == -1) {
            (((RelativeLayout)findViewById(R.id.bottomStatusBlock))).setBackgroundColor(Color.parseColor("#aa0000"));
        }
        else {
            (((RelativeLayout)findViewById(R.id.bottomStatusBlock))).setBackgroundColor(Color.parseColor("#cccccc"));
        }

        // modify the bottom text
        ((TextView)findViewById(R.id.statusTxt)).setText(text);
    }

    // update the state of a status block
    private void setBlockState(int blockId, int level, String text, boolean collapsed) {
        RelativeLayout block = null;
        String prefix = "";
        ImageView icon = null;
        TextView title = null, subtitle = null;
        Button btn = null;

        // find all relevant elements
        switch(blockId) {
            case 1:
                block = (RelativeLayout)findViewById(R.id.insufficientFundsBlock);
                prefix = "ic_attach_money_";
                icon = (ImageView)findViewById(R.id.fundsIcon);
                title = (TextView)findViewById(R.id.fundsText);
                btn = (Button)findViewById(R.id.fundsButton);
                break;

            case 2:
                block = (RelativeLayout)findViewById(R.id.meetingBlock);
                prefix = "ic_location_on_";
                icon = (ImageView)findViewById(R.id.meetingIcon);
                title = (TextView)findViewById(R.id.meetingText);
                subtitle = (TextView)findViewById(R.id.distanceText);
                break;

            case 3:
                block = (RelativeLayout)findViewById(R.id.completionBlock);
                prefix = "ic_sync_";
                icon = (ImageView)findViewById(R.id.completionIcon);
                title = (TextView)findViewById(R.id.completionText);
                btn = (Button)findViewById(R.id.completionButton);
                break;
        }

        // stop if not found
        if(block == null) {
            return;
        }

        // collapse or expand it
        block.setVisibility(collapsed ? View.GONE : View.VISIBLE);

        // activate the icon depending on given value
        if(icon != null) {
            String suffix = "";
            if(level == 1) suffix = "green";
            else if(level == 0) suffix = "gray";
            else if(level == -1) suffix = "red";

            // select the icon
            int resIcon = getResources().getIdentifier(prefix + suffix + "_24dp", "drawable", this.getPackageName());
            icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resIcon, null));
        }

        // set text colors
        if(title != null) {
            title.setTextColor(level == 0
                    ? Color.parseColor("#aaaaaa")
                    : Color.parseColor("#000000"));
        }
        if(subtitle != null) {
            subtitle.setTextColor(level == 0
                    ? Color.parseColor("#aaaaaa")
                    : Color.parseColor("#000000"));
        }

        // set subtitle if present
        if(subtitle != null) {
            subtitle.setText(text);
            subtitle.setVisibility("".equals(text) ? View.GONE : View.VISIBLE);
        }

        // activate the button if present
        if(btn != null) {
            btn.setEnabled(level != 0);
            btn.setTextColor(level == 0
                    ? Color.parseColor("#aaaaaa")
                    : Color.parseColor("#000000"));
        }

        // show/hide the near distance note
        if(blockId == 2) {
            TextView distanceNoteTxt = (TextView)findViewById(R.id.distanceNote);
            if(distanceNoteTxt != null) {
                // define txt
                String distanceDismayTxt = "";
                if(!locationAvailable) {
                    distanceDismayTxt = "Please make sure to enable GPS location for cPro.";
                }
                else if(locationStale) {
                    double distance = acceptedDistance();
                    String distanceStr = "";

                    // convenient formatting
                    if(distance > 40) {
                        distanceStr = String.format("%.0f", distance);
                    } else {
                        distanceStr = String.format("%.1f", distance);
                    }

                    // show the distance from the offer acceptance
                    distanceStr += " miles";
                    if(distance < 1.0) {
                        distanceStr = "< 1 mile";
                    }
                    if(distance > 500) {
                        distanceStr = "> 500 miles";
                    }

                    // if the other party's location has not been received, keep showing the old message
                    if(locationStale) {
                        distanceDismayTxt = "(distance at offer acceptance: " + distanceStr + ")";
                    }
                }

                // set text, set visibility
                distanceNoteTxt.setText(distanceDismayTxt);
                distanceNoteTxt.setVisibility("".equals(distanceDismayTxt) ? View.GONE : View.VISIBLE);
            }
        }

        // set text for the item completion section
        if(!isBuyer && blockId == 3) {
            title.setText(level == 1
                    ? "Hand the item to the buyer. The buyer should take a photo of it and transfer funds to your account after that."
                    : "Meet the buyer to complete the transaction.");
        }

        // for the seller, show progress and poll for completion once ready
        if(blockId == 3) {
            findViewById(R.id.fundsProgressBlock).setVisibility(isBuyer || level != 1 ? View.GONE : View.VISIBLE);
            if(!isBuyer && level == 1 && !offerCompleted) {
                pollCompletion = true;
            }
            else {
                pollCompletion = false;
            }
        }
    }

    // compute distance to the calling party
    private double distanceToCounterparty() {
        // loaded other location
        double otherLat = 0.0, otherLng = 0.0;
        String[] otherLocation = locationData.split("#");

        // (lat,lng,timestamp)
        if(Globals.deviceLocationStatus != 1 || otherLocation.length != 3) {
            locationStale = true;
            return -1.0;
        }

        // consider anything older than 15 minutes stale
        int now = (int) (System.currentTimeMillis() / 1000), timestamp = Globals.parseBoundedInteger(otherLocation[2], 0, 0, Integer.MAX_VALUE);
        if(now - timestamp > 60 * 15) {
            locationStale = true;
            return -1.0;
        }
        else {
            locationStale = false;
        }

        // convert to number
        otherLat = Globals.parseBoundedDouble(otherLocation[0], 0.0, -1000000.0, 1000000.0);
        otherLng = Globals.parseBoundedDouble(otherLocation[1], 0.0, -1000000.0, 1000000.0);

        // compute distance
        return Globals.distance(
                otherLat, otherLng,
                Globals.deviceLatitude, Globals.deviceLongitude
        );
    }

    // show/hide overlay
    private enum OverlayMode {SHOW, HIDE}
    private void animateOverlay(final OverlayMode mode) {
        final RelativeLayout overlayHolder = (RelativeLayout)findViewById(R.id.grayFullHolder);
        final int durationMs = animationDurationMs;

        // position, adjust within the window, animate
        TranslateAnimation ta;
        if(mode == OverlayMode.SHOW) {
            ta = new TranslateAnimation(0.0f, 0.0f, -Globals.heightPx/2, 0.0f);
        }
        else {
            ta = new TranslateAnimation(0.0f, 0.0f, 0.0f, -Globals.heightPx);
            ta.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationEnd(Animation animation) {
                    // close the activity
                    finish();
                }

                @Override public void onAnimationRepeat(Animation animation) { }
                @Override public void onAnimationStart(Animation animation) { }
            });
        }

        ta.setDuration(durationMs);
        ta.setFillAfter(true);

        // start the animation
        overlayHolder.startAnimation(ta);
    }

    // close the offer screen
    private void closeOffer() {
        finished = true;

        // stop polling thread
        if(scheduler != null) {
            scheduler.shutdown();
        }

        CommonUtils.onScreenClose(this);

        // slide the overlay out, then finish
        animateOverlay(OverlayMode.HIDE);
    }

    // on funds received
    public void onFundsReceived() {
        // stop polling
        finished = true;

        // hide transit progress block
        findViewById(R.id.fundsProgressBlock).setVisibility(View.GONE);

        // show alert
        showAlert(3, "Sold!", "Funds received. Please check your email for the receipt.", true, false);
    }
}
