/*
 * Runs the dating-profile editor screen. On create it builds the form from
 * CommonUtils.datingFields(): multi-option chip groups and word-counted text inputs, each given
 * computed view ids that later code decodes. It then fetches the saved profile on a background
 * task and fills the form from it. Every edit calls recomputeProgress, which redraws a completion
 * ring, lists the missing details and sets the needsRebuild dirty flag. Exiting runs
 * UpdateProfileTask, which uploads a changed photo first and then, if needed, posts the encrypted
 * profile query before returning to the main screen. A session-expired reply on fetch triggers one
 * re-login and re-fetch; a second one exits with a relogin request.
 */
package talmelia.pro.library.account;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import androidx.fragment.app.FragmentActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import talmelia.pro.library.GPSWaitingFragmentSmall;
import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.CommonUtils;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.Navigator;
import talmelia.pro.library.commons.OnDialogDoneListener;

import org.apache.commons.lang3.StringUtils;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Acts as its own click, dialog-result and location listener, so one instance handles the buttons
 * wired by attachClickListeners, the alert callbacks keyed by "alert:N" tags, and a single GPS
 * fix.
 */
public class DatingProfile_cPro extends FragmentActivity implements OnDialogDoneListener, LocationListener, View.OnClickListener {

    /**
     * Filled by loadProfileData from "key::value" entries of CommonUtils.datingFields(); entries
     * that do not split into exactly two parts are left out.
     */
    private HashMap<String,String> profileValues = new HashMap<String,String>();
    /**
     * Choice group index (1, 2, ...) mapped to a descriptor "name__flag__items", for example
     * "hkd__1__0,no::1,yes::2,n/a". The flag is "1" for groups built with singleChoice, and items
     * are "code,label" pairs joined by "::".
     */
    private HashMap<Integer,String> choiceGroups = new HashMap<Integer,String>();
    /**
     * Text field key mapped to its container view id (10002, 10003, ...). The input box is that id
     * plus 2000 and its word counter is that id plus 3000.
     */
    private HashMap<String,Integer> fieldIds = new HashMap<String,Integer>();

    public GPSWaitingFragmentSmall gpsFragment = null;
    public LocationManager locationManager = null;
    /**
     * Minimum word count per text field, keyed by the counter view id (container id + 3000). A
     * field takes part in progress only once it has an entry here and in wordCounts.
     */
    private HashMap<Integer,Integer> minWords = new HashMap<Integer,Integer>();
    /**
     * Latest word count per text field, keyed like minWords and written by updateWordCount.
     */
    private HashMap<Integer,Integer> wordCounts = new HashMap<Integer,Integer>();

    RelativeLayout detailsContainer;
    Button progressDisplayButton;
    TextView progressNoteText;
    TextView missingDetailsText;
    ScrollView scrollView;

    Button exitButton;

    /**
     * Starts true when a device location is already known at create time. Otherwise a later GPS
     * city update marks the profile dirty so the location gets submitted.
     */
    public boolean gpsReady = false;

    /**
     * Zero until the first exit request. After that it holds the time of that request, so later
     * exit requests only finish the screen and never resubmit.
     */
    long lastExitTime = 0;

    /**
     * Replaced in onCreate by Globals.dpPixels(120); it is the square size of the displayed and
     * downloaded profile thumbnails.
     */
    int thumbSize = 120;
    /**
     * Bounds passed to Globals.read_and_scale_image before the photo is JPEG-encoded for upload.
     */
    int photoWidth = 450;
    int photoHeight = 450;
    /**
     * Counts session refreshes during fetch. Only the first "Session expired" reply triggers a
     * refresh; the next one exits with a relogin request.
     */
    int retryCount = 0;
    /**
     * Set once the screen is exiting, so late fetch and refresh tasks do not touch the UI or start
     * new work.
     */
    boolean finished = false;
    boolean hasPhoto = false;
    /**
     * True when a new photo was applied or the photo was removed by the user. It triggers
     * uploadProfilePhoto on exit and is cleared only when that upload succeeds.
     */
    boolean photoChanged = false;
    String photoPath = "";
    /**
     * Mirrors the on/off switch; it counts toward progress and is sent as dating_active.
     */
    boolean datingActive = true;

    /**
     * Fixed view id for the progress ring, letting updateProgressRing find and replace the
     * previous ring each time.
     */
    private int progressSpinnerId = 12389111;
    /**
     * Dirty flag: recomputeProgress sets it on every change, applyProfileValues clears it after
     * loading server values, and UpdateProfileTask submits the profile only while it is true.
     */
    boolean needsRebuild = false;

    private Date birthday = null;

    /**
     * Completion fraction from 0 to 1. It is exactly 1 only when every counted item is done, which
     * is what the 0.999 checks rely on.
     */
    float progress = 0.0f;


    /**
     * Draws a circular progress ring: a full background circle, a clockwise arc starting at the
     * top, and round dots at the arc's start and end. It uses arcWidth as both centre coordinates,
     * so it expects a square size (80x80 dp in updateProgressRing).
     */
    public class ProgressArcView extends View
    {

        int startAngle;
        int sweepAngle;
        int strokeWidth;
        int arcWidth;
        int arcHeight;

        private Paint bgArcPaint;
        private Paint arcPaint;
        private Paint dotPaint;


        /**
         * The angles are in degrees with 0 meaning the top of the circle; onDraw shifts them by
         * -90 because Canvas angles start at three o'clock.
         */
        public ProgressArcView(Context context, int bgArcColor, int arcColor, int width, int height, int strokeWidth, int arcStartAngle, int arcSweepAngle) {
            super(context, null);

            // Purely decorative, never takes focus
            this.setFocusable(false);
            this.setFocusableInTouchMode(false);

            arcWidth = width;
            arcHeight = height;

            this.strokeWidth = strokeWidth;
            startAngle = arcStartAngle;
            sweepAngle = arcSweepAngle;

            setupPaintBgArc(bgArcColor);
            setupPaintArc(arcColor);

        }
        /**
         * dotPaint keeps Paint's default FILL style, so the end dots render as solid discs in the
         * arc colour, while the arcs use STROKE.
         */
        private  void setupPaintArc(int arcColor) {

            arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            arcPaint.setColor(arcColor);
            arcPaint.setStrokeWidth(strokeWidth);
            arcPaint.setStyle(Paint.Style.STROKE);

            dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPaint.setColor(arcColor);

        }
        private  void setupPaintBgArc(int bgArcColor) {
            bgArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgArcPaint.setColor(bgArcColor);
            bgArcPaint.setStrokeWidth(strokeWidth);
            bgArcPaint.setStyle(Paint.Style.STROKE);
        }
        /**
         * The oval is inset by half the stroke width so the stroke is not clipped. With 80 dp and
         * a 6 dp stroke, the padding is 3 dp and the circle's radius is 37 dp.
         */
        @Override
        protected void onDraw(Canvas canvas) {

            int padding = strokeWidth / 2;
            float radiusPoint = padding;

            RectF oval = new RectF(
                    radiusPoint,
                    radiusPoint,
                    arcWidth  - padding,
                    arcHeight - padding
            );

            // The full 360-degree sweep is the background track that the coloured arc is drawn
            // over.
            canvas.drawArc(oval, 0, 360, false, bgArcPaint);
            // With START_ANGLE 0, this draws from the top clockwise for sweepAngle degrees. For
            // example, 50% progress gives 180 degrees, ending at the bottom.
            canvas.drawArc(oval, startAngle-90, sweepAngle-startAngle, false, arcPaint);


            // Draw a filled circle at the beginning of the arc

            RectF oval1 = new RectF(
                    arcWidth / 2 - padding,
                    0,
                    arcWidth / 2 + padding,
                    padding * 2
            );
            // This disc sits at the top centre, centred at (width/2, padding) with radius padding,
            // so it caps the arc's start even at 0% progress.
            canvas.drawArc(oval1, 0, 360, false, dotPaint);

            // Draw a filled circle at the end of the arc

            double radius = arcWidth / 2 - padding;
            // This places the end point on the circle at angle sweepAngle-90. For a 180 sweep the
            // cosine term is 0 and the sine term is +radius, so the dot lands at the bottom centre
            // (40, 77 dp for an 80 dp ring).
            float cX1 = arcWidth / 2.0f + (float) (radius * Math.cos((sweepAngle - 90.0f) * Math.PI / 180));
            float cY1 = arcWidth / 2.0f + (float) (radius * Math.sin((sweepAngle - 90.0f) * Math.PI / 180));

            RectF oval2 = new RectF(
                    cX1 - radiusPoint,
                    cY1 - radiusPoint,
                    cX1 + radiusPoint,
                    cY1 + radiusPoint
            );

            canvas.drawArc(oval2, 0, 360, false, dotPaint);
        }
    }

    /**
     * Only "GPSCityNamed" is registered for this receiver in onCreate; each such broadcast
     * refreshes the location row.
     */
    private BroadcastReceiver gpsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("GPSCityNamed")) updateGpsDisplay();
        }
    };

    /**
     * Used both after a successful save and when an error alert is confirmed.
     */
    private void finishWithResult() {

        Globals.hide_keyboard(this);

        // Tells local listeners to reload the dating status before this screen closes.
        Intent broadcastIntent = new Intent("fetchDatingStatus");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        Intent intent = new Intent(this, MainScreen_cPro.class);
        // The intent is only handed back as result data through setResult; nothing is started from
        // here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        setResult(Activity.RESULT_OK, intent);
        finish();

    }

    /**
     * Back and the exit button both come here. The first call shows the progress overlay and
     * starts the save; later calls only finish once CommonUtils.now() has moved more than 20 past
     * the first call.
     */
    private void onExitRequested()
    {
        long now = CommonUtils.now();

        // lastExitTime is never reset, so a save is attempted at most once per screen instance.
        // After a failed save the error alert's confirm path (target 1) finishes the screen.
        if (lastExitTime < 1)
        {
            lastExitTime = now;

            RelativeLayout downloadProgressHolder = findViewById(R.id.dataDownloadOverlay);
            downloadProgressHolder.setVisibility(View.VISIBLE);

            TextView downloadText = findViewById(R.id.e_progressText);
            downloadText.setText("updating your dating profile...");

            UpdateProfileTask updateProfileTask = new UpdateProfileTask();
            updateProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
        else if (now-lastExitTime > 20)
        {
            // The finished flag stops any pending fetch or refresh task from updating the UI after
            // this point.
            finished = true;
            finishWithResult();
        }
    }

    /**
     * Handles clicks from the exit button, the photo block, and the Button/ImageButton leaves
     * wired by attachClickListeners; the birthday and four gender buttons are routed by id.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.exit) onExitRequested();
        else if (v.getId() == R.id.profilePhotoBlock) onPhotoClicked();
        else if (v.getId() == R.id.birthday) {
            Date now = new Date();
            Calendar c = Calendar.getInstance(Locale.US);
            c.setTime(now);
            // This makes the picker open 25 years back from today unless a birthday is already
            // set.
            int maxYear = c.get(Calendar.YEAR) - 25;
            int maxMonth = c.get(Calendar.MONTH);
            int maxDay = c.get(Calendar.DAY_OF_MONTH);
            int minYear = c.get(Calendar.YEAR) - 18;
            c.set(Calendar.YEAR, minYear);
            // This is today's date moved back 18 years; it becomes the latest selectable date, so
            // a picked birthday is at least 18 years ago.
            long minDate = c.getTimeInMillis();

            // An existing birthday overrides the initial picker position so the dialog opens on
            // it.
            if (this.birthday != null) {
                c.setTime(this.birthday);
                maxYear = c.get(Calendar.YEAR);
                maxMonth = c.get(Calendar.MONTH);
                maxDay = c.get(Calendar.DAY_OF_MONTH);
            }

            DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.AppDatePickerTheme, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    recomputeProgress();
                    setBirthday(month, day, year);
                }
            }, maxYear, maxMonth, maxDay);

            // Applied after construction because DatePickerDialog takes only the initial date in
            // its constructor.
            datePickerDialog.getDatePicker().setMaxDate(minDate);

            datePickerDialog.show();

        }
        else if (v.getId() == R.id.genderButton_00) onGenderSelected("00");
        else if (v.getId() == R.id.genderButton_01) onGenderSelected("01");
        else if (v.getId() == R.id.genderButton_10) onGenderSelected("10");
        else if (v.getId() == R.id.genderButton_11) onGenderSelected("11");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The order matters here: the content view and detailsContainer must exist before buildFields,
     * and the fields must exist before FetchProfileTask applies server values to them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.datingprofile_cpro);
        Bundle extras = getIntent().getExtras();
        String strMessage = "";
        // An optional "alertMessage" extra is shown at the end of onCreate in an alert built from
        // the incomplete_dating_profile layout.
        if (extras != null && extras.getString("alertMessage") != null) strMessage = extras.getString("alertMessage");

        // The thumbnail size is converted from dp to pixels here because it is used both for the
        // captured-photo crop and for the downloaded thumbnail.
        this.thumbSize = Globals.dpPixels(120);

        CommonUtils.selectedTab = -1;

        exitButton = findViewById(R.id.exit);
        exitButton.setOnClickListener(this);

        SwitchCompat datingToggle = findViewById(R.id.datingOnOffSwitch);
        datingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onDatingToggled(buttonView, isChecked);
            }
        });

        RelativeLayout photoBlock = findViewById(R.id.profilePhotoBlock);
        photoBlock.setOnClickListener(this);

        RelativeLayout topLevelHolder = findViewById(R.id.dataLayout);
        // This recursively routes every Button and ImageButton under dataLayout to onClick, which
        // is how the birthday and gender buttons reach their handlers.
        attachClickListeners(topLevelHolder);

        TextView locationLogo = findViewById(R.id.greenLocationLogo);
        locationLogo.setTypeface(CommonUtils.iconTypeface);

        this.needsRebuild = false;

        progressDisplayButton = findViewById(R.id.progressDisplayButton);
        progressDisplayButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        toggleProgressNote();
                    }
                }
        );
        progressNoteText = findViewById(R.id.progressNoteText);
        missingDetailsText = findViewById(R.id.missingDetails);


        // Settings are reloaded when none are loaded or they belong to a different user id than
        // the current account.
        if (CommonUtils.settingsUserId.length() == 0 || !Globals.cProAccount.user_id.equals(CommonUtils.settingsUserId))
        {
            Navigator.clearSettings();
            Navigator.loadSettings(this);
        }

        RelativeLayout view = findViewById(R.id.dataLayout);
        scrollView = findViewById(R.id.profilePageScroll);

        RelativeLayout downloadProgressHolder = findViewById(R.id.dataDownloadOverlay);
        // The overlay stays up until FetchProfileTask succeeds; on a fetch error it remains under
        // the error alert.
        downloadProgressHolder.setVisibility(View.VISIBLE);

        // Keeps the keyboard closed when the screen opens even though the form has text inputs.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // profileValues is filled before the form is built; the built fields start empty and get
        // their values from the server response later.
        this.loadProfileData();
        detailsContainer = findViewById(R.id.profileDetailsInsertionPoint);

        // Builds all choice groups and text fields below detailsContainer; each text field also
        // runs recomputeProgress as it is added.
        this.buildFields();

        gpsFragment = (GPSWaitingFragmentSmall) getSupportFragmentManager().findFragmentById(R.id.gpsLogoFragment);

        this.updateGenderButtons();

        // Runs once after the gender buttons so the ring and missing-details note reflect state
        // that does not depend on the server fetch.
        this.recomputeProgress();


        IntentFilter filter = new IntentFilter();
        filter.addAction("GPSCityNamed");
        // It is registered before any GPS work starts so a city name arriving right away updates
        // the location row.
        LocalBroadcastManager.getInstance(this).registerReceiver(gpsBroadcastReceiver, filter);

        // A status of 1 is the same check recomputeProgress and buildProfileQuery use to treat a
        // device location as available.
        if (Globals.deviceLocationStatus == 1)  {
            gpsReady = true;
            updateGpsDisplay();
        }
        else {
            gpsReady = false;
        }

        // Listens for a single GPS fix (see onLocationChanged) only if the GPS provider is
        // enabled; a SecurityException from missing permission falls back to onLocationFailed.
        try {
            this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this);
            }
        }
        catch (SecurityException e) {
            onLocationFailed();
        }

        // The fetch runs on the thread pool; its results are applied in onPostExecute on the UI
        // thread.
        FetchProfileTask fetchTask = new DatingProfile_cPro.FetchProfileTask();
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The tag target 211 has no case in onDialogDone, so closing this alert does nothing
        // further.
        if (!"".equals(strMessage)) {
            this.showAlertWithCount( 211, "", strMessage, R.layout.incomplete_dating_profile, false, false);
        }
    }

    /**
     * This releases the location listener and the local receiver registered in onCreate, and stops
     * the GPS fragment's animation.
     */
    @Override
    public void onDestroy() {

        if (gpsFragment != null) {
            gpsFragment.stopAnimation();
            gpsFragment = null;
        }

        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsBroadcastReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Back is consumed on key-up and routed through the save-before-exit path, so the default
        // finish does not run.
        if (keyCode == 4) // 4 == Back Button
        {
            this.onExitRequested();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * month is zero-based as in Calendar and DatePicker. It is called from the picker and from
     * setBirthdayFromSeconds.
     */
    private void setBirthday(int month, int day, int year)
    {
        Calendar c = Calendar.getInstance(Locale.US);
        // Calendar.set only changes year, month and day, so the stored Date keeps the current time
        // of day from getInstance.
        c.set(year, month, day);
        this.birthday = c.getTime();

        Button birthdayButton = findViewById(R.id.birthday);
        if (birthdayButton != null)
        {
            // This is shown only if formatting throws. A normal result looks like "March 5, 1990"
            // ("MMMM d, yyyy").
            String formatted = "birthday date";

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
                formatted = sdf.format(this.birthday);
            }
            catch (Exception e) {

            }

            birthdayButton.setText(formatted);
        }
        this.recomputeProgress();
    }



    /**
     * Copies "key::value" pairs from CommonUtils.datingFields() into profileValues, replacing any
     * earlier contents.
     */
    private void loadProfileData() {

        ArrayList<String> fields = new ArrayList<>();

        String[] dfFields = CommonUtils.datingFields();

        for (String s : dfFields) {
            fields.add(s);
        }

        this.profileValues.clear();
        for (String s : fields)
        {
            String[] parts = s.split("::");
            // An entry without "::" or with more than one separator is ignored.
            if ( parts.length == 2) this.profileValues.put(parts[0], parts[1]);
        }
    }


    /**
     * Shows the location row with the current Globals.searchLocation city name.
     */
    private void updateGpsDisplay( ) {

        // A city that arrives after the screen opened without a location marks the profile dirty
        // so the new location is submitted on exit.
        if (!gpsReady) needsRebuild = true;

        RelativeLayout missingCoordsHolder = findViewById(R.id.missingGpsCoordinates);
        RelativeLayout hasCoordsHolder = findViewById(R.id.gpsCoordinatesAvailable);
        hasCoordsHolder.setVisibility(View.VISIBLE);
        missingCoordsHolder.setVisibility(View.INVISIBLE);

        TextView locationNameText = findViewById(R.id.gpsLocationName);
        locationNameText.setText(Globals.searchLocation.city_name);

    }


    /**
     * Counts six fixed items (photo, birthday, dating on, GPS location, own gender, match gender),
     * plus each word-counted text field and each required choice group. From these it sets
     * progress and posts the ring redraw and missing-details text to the UI thread.
     */
    private void recomputeProgress() {

        // Every recompute marks the profile as changed. applyProfileValues is the one caller shown
        // that clears the flag again, right after loading.
        this.needsRebuild = true;

        int total = 0;
        int completed = 0;

        ArrayList<String> missingDetails = new ArrayList<String>();

        // Each block adds one to total and either one to completed or a phrase to the missing list
        // shown in the note.
        total+=1;
        if (this.hasPhoto) {
            completed += 1;
        }
        else {
            missingDetails.add("no photo");
        }

        total+=1;
        if (this.birthday != null) {
            completed+=1;
        }
        else {
            missingDetails.add("no birthday");
        }

        total+=1;
        if (this.datingActive) {
            completed += 1;
        }
        else {
            missingDetails.add("dating inactive");
        }

        total+=1;
        if (Globals.deviceLocationStatus == 1) completed+=1;
            else missingDetails.add("missing GPS location");

        total+=1;
        completed += !"".equals(CommonUtils.genderSelf) ? 1 : 0;
        if ("".equals(CommonUtils.genderSelf)) missingDetails.add("self gender not selected");

        total+=1;
        completed += !"".equals(CommonUtils.genderMatch) ? 1 : 0;
        if ("".equals(CommonUtils.genderMatch)) missingDetails.add("match gender not selected");


        // Fields are matched against the form built by buildFields; keys that produced no view are
        // not counted.
        String[] dfFields = CommonUtils.datingFields();

        for (String s : dfFields) {

            String[] parts = s.split("::");

            if ( parts.length >= 1)  {
                String field = parts[0];
                if (fieldIds.containsKey(field)) {
                    int margin = 3000;
                    // The +3000 turns the container id into the counter id under which minWords
                    // and wordCounts are kept. For example, container 10002 maps to 13002.
                    int fieldId = fieldIds.get(field) + margin;
                    // A field counts only after updateWordCount has stored a count. A field with
                    // minimum 0 (occupation) always counts as completed.
                    if (!minWords.containsKey(fieldId) || !wordCounts.containsKey(fieldId)) continue;
                    total+=1;

                    if ( wordCounts.get(fieldId) >= minWords.get(fieldId) ) {
                        completed+=1;
                    }
                    else {
                        String fieldLabel = "";
                        if ("des".equals(field)) fieldLabel =  "self description";
                        if ("ter".equals(field)) fieldLabel = "match description";
                        // Only the two description fields get a named note; any other short text
                        // field lowers progress without a phrase in the list.
                        if ("".equals(fieldLabel)) continue;
                        missingDetails.add(fieldLabel + " is too short");
                    }
                }
                else if (Pattern.compile("^(old|dat|rel|hkd|msc|srt|ins)$", Pattern.DOTALL).matcher(field).find() ) {
                    // Only these seven groups are required. The optional groups plt and etn never
                    // count, and single-choice groups like rel and hkd start with their last
                    // option selected, so they begin complete.
                    total += 1;
                    if ( selectedChoicesString(field).length() > 0) {
                        completed+=1;
                    }
                    else {
                        String fieldLabel = "";
                        if ("old".equals(field)) fieldLabel =  "match age";
                        if ("dat".equals(field)) fieldLabel = "dating type";
                        if ("rel".equals(field)) fieldLabel = "relationship status";
                        if ("hkd".equals(field)) fieldLabel = "kids status";
                        if ("msc".equals(field)) fieldLabel = "favorite music";
                        if ("srt".equals(field)) fieldLabel = "favorite sports";
                        if ("ins".equals(field)) fieldLabel = "interests";
                        if ("".equals(fieldLabel)) fieldLabel = "selectors";
                        missingDetails.add(fieldLabel + " incomplete");
                    }
                }
            }
        }

        // The clamps guard against a zero total and against completed exceeding total. For
        // example, with 16 items of which 12 are done, progress is 0.75, the ring shows "75%" and
        // sweeps 270 degrees.
        total = total >= 1 ? total : 1;
        completed = completed > total ? total : completed;
        // The complete case is set to exactly 1 rather than a division result, so the 0.999
        // thresholds treat a full profile as complete.
        progress = (completed == total) ? 1 : (float) completed * 1.0f / (float) total;


        final ArrayList<String> missingDetailsFinal = missingDetails;
        // Posted rather than run directly because recomputeProgress can be reached from any
        // caller; the view work must happen on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {

                updateProgressRing();
                showProgressNote( StringUtils.join(missingDetailsFinal, ", ") );

            }
        });


    }

    /**
     * Replaces the ring each time instead of updating it: the old ProgressArcView is found by its
     * fixed id and removed, then a new one is added with the current sweep.
     */
    private void updateProgressRing() {
        final RelativeLayout progressSpinnerHolder =  findViewById(R.id.progressSpinnerHolder);
        TextView progressText =  findViewById(R.id.progressText);

        if (progressSpinnerHolder == null) return;

        // The holder is checked before this call, but progressText is used unchecked below.
        ProgressArcView holderView = progressSpinnerHolder.findViewById(progressSpinnerId);
        if (holderView != null) progressSpinnerHolder.removeView(holderView);

        progressText.setText(String.format("%.0f",progress * 100.0) + "%");

        int greenColor = Color.parseColor("#008800");
        int greyColor = Color.parseColor("#bbbbbb");

        // The ring is grey until progress reaches 0.999 and green only when the profile is
        // complete.
        int greenGreyColor = progress < 0.999 ? greyColor : greenColor;

        int ARC_WIDTH = Globals.dpPixels( 80);
        int ARC_HEIGHT = Globals.dpPixels( 80);
        int STROKE_WIDTH = Globals.dpPixels( 6);
        int START_ANGLE =  0;
        // Truncates toward zero; for example, progress 0.33 gives a 118 degree sweep.
        int SWEEP_ANGLE = (int) (360.0f * progress);

        ProgressArcView view = new ProgressArcView(this, Color.parseColor("#fafafa"), greenGreyColor, ARC_WIDTH, ARC_HEIGHT, STROKE_WIDTH, START_ANGLE, SWEEP_ANGLE);
        view.setId(progressSpinnerId);
        RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(ARC_WIDTH, ARC_HEIGHT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        view.setLayoutParams(params);
        progressSpinnerHolder.addView(view);
    }

    /**
     * While incomplete, the note is shown and the missing list is updated but not made visible;
     * toggleProgressNote controls that. When complete, both are hidden and the list is cleared.
     */
    private void showProgressNote(String text){

        if (progress < 0.999) {
            progressNoteText.setVisibility(View.VISIBLE);
            missingDetailsText.setText(text);
        }
        else {
            progressNoteText.setVisibility(View.INVISIBLE);
            missingDetailsText.setVisibility(View.GONE);
            missingDetailsText.setText("");
        }

    }

    /**
     * Tapping the progress button shows or hides the missing-details list while incomplete; when
     * complete it just re-applies the hidden state.
     */
    private void toggleProgressNote(){

        if (progress < 0.999) {
            missingDetailsText.setVisibility(missingDetailsText.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        else {
            showProgressNote("");
        }
    }


    /**
     * Runs on UpdateProfileTask's background thread. It returns an empty string on success or a
     * user-facing message, and posts the photo (or, with no photo, the same request without an
     * image) to the photo host chosen from the user id.
     */
    private String uploadProfilePhoto() {

        String message = "";

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("u", Globals.cProAccount.user_id);
        // These two parameters are sent with or without an image; a removed photo is posted with
        // no "image" entry.
        params.put("mlf", "1");

        if (this.hasPhoto) {

            // The saved file from applyPhoto is reloaded within 450x450 before encoding.
            Bitmap scaled = Globals.read_and_scale_image(this.photoPath, this.photoWidth, this.photoHeight);

            String base64 = "";
            if (scaled != null)
            {
                try
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Quality 100 JPEG. A null bitmap or any encoding failure leaves base64 empty,
                    // which turns into the "format not acceptable" message below.
                    scaled.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] b = baos.toByteArray();
                    base64 = android.util.Base64.encodeToString(b, Base64.DEFAULT);
                }
                catch (Exception e)
                {
                    base64 = "";
                }
            }

            if (base64.length() > 0)
            {
                params.put("image", "data:image/jpeg;base64," + base64);
            }
            else
            {
                message = "Photo format is not acceptable. Please try another photo.";
            }
        }

        // A failed encoding returns before any network call, so photoChanged stays set and the
        // next save retries.
        if (message.length() > 0) return message;

        // The user id is parsed with default 0 and bounded to non-negative ints before picking the
        // host.
        String result = cProHttp.makeRequest( "POST", "http://" + CommonUtils.photoHost( Globals.parseBoundedInteger(Globals.cProAccount.user_id, 0, 0, Integer.MAX_VALUE) ) + "/i/pu.x", params, false);

        // Replies are matched by prefix. "no face" and anything other than "u:1" are errors; only
        // "u:1" is success.
        if (result.startsWith("no face"))
        {
            message = "Oops... Our robot helper doesn't recognize a face on your profile photo. Please try another photo.";
        }
        else
        {
            // On success with a photo, an analytics-style "recordEvent" broadcast with eventType 3
            // is sent locally; a successful removal sends nothing.
            if (result.startsWith("u:1"))
            {
                if ( this.hasPhoto ) {
                    Intent broadcastIntent = new Intent("recordEvent");
                    broadcastIntent.putExtra("eventType", "3");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                message = "Unable to update your profile photo. Please try again in a few minutes.";
            }
        }

        // photoChanged is cleared only on success, so a failed upload is attempted again on the
        // next save.
        if (message.length()==0) this.photoChanged = false;

        return message;
    }


    /**
     * Builds the profile query, prefixes the session id, AES-encrypts it, Base64- and URL-encodes
     * the result, and posts it as "p" to the dating host. It returns "" on success or a message;
     * "Session expired." is passed back so the caller can show its own text.
     */
    private String submitProfile() {

        String strError = "";

        String strQuery = buildProfileQuery();
        // The session id travels inside the encrypted payload, joined to the fields with the same
        // separator buildProfileQuery uses.
        String strQueryAsHex = "session_id=" + Globals.cProAccount.session_id + CommonUtils.fieldSeparator + strQuery;

        // The key is the first 16 characters of a string from CommonUtils.decode. AES accepts the
        // resulting UTF-8 bytes only if there are 16, 24 or 32 of them; otherwise init throws and
        // the call below is skipped.
        String key = CommonUtils.decode("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=",false).substring(0, 16);

        String strApiCall = "";
        try {
            // CBC with PKCS5 padding needs a 16-byte IV; the IV also comes from a
            // CommonUtils.decode result.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            String iv = CommonUtils.decode("c31kdCIpIygpIH5jcH92dA==",false);
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF8"));
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF8"), "AES"), ivSpec);

            byte[] encodedHex = cipher.doFinal(strQueryAsHex.getBytes("UTF8"));
            // Base64.DEFAULT inserts line breaks, which the following URL encoding carries into
            // the parameter.
            String strQueryAsBase64 = android.util.Base64.encodeToString(encodedHex, Base64.DEFAULT);
            String strQuoted = CommonUtils.urlEncode(strQueryAsBase64);

            HashMap<String,String> params = new HashMap<String,String>();
            String apiKey = CommonUtils.datingHost;
            String apiCall = "http://" + apiKey + "/dt/up.x";
            params.put("p", strQuoted);
            // Any exception in encryption or the request leaves strApiCall empty, and the generic
            // failure message below is returned.
            strApiCall = cProHttp.makeRequest("POST", apiCall, params, false).trim();

        }
        catch (Exception e) {
        }

        // The reply is parsed as JSON. An "error" key wins; otherwise "result" must start with
        // "ok" for success.
        if (strApiCall.length() == 0 ) return "Unable to update your dating profile. Please try again in a few minutes.";
        HashMap<String,String> lookupList = Globals.parseJsonResponse(strApiCall);

        // A session-expired error returns a fixed string so UpdateProfileTask can recognise it by
        // prefix.
        if (lookupList.containsKey("error") && lookupList.get("error").startsWith("Session expired")) return "Session expired.";

        else if (lookupList.containsKey("error")) return lookupList.get("error");

        else if (!lookupList.containsKey("result") || !lookupList.get("result").startsWith("ok") ) return "Unable to update your profile. Please try again in a few minutes.";

        else return strError;
    }

    /**
     * Produces "key=value" pairs joined by CommonUtils.fieldSeparator in datingFields order, after
     * the fixed dating_active, gps, gender and birthday entries.
     */
    private String buildProfileQuery() {

        ArrayList<String> fields = new ArrayList<String>();
        fields.add("dating_active=" + (datingActive ? "1" : "0"));

        // The location is sent as "lat::lon::city" and only when a device location is available;
        // both genders are omitted while unset.
        if (Globals.deviceLocationStatus == 1) fields.add("gps=" + Globals.deviceLatitude + "::" + Globals.deviceLongitude + "::" + Globals.searchLocation.city_name);
        if (!"".equals(CommonUtils.genderSelf)) fields.add("gender_self=" + CommonUtils.genderSelf);
        if (!"".equals(CommonUtils.genderMatch)) fields.add("gender_other=" + CommonUtils.genderMatch);
        // The birthday is sent as whole seconds since the epoch, truncated to an int.
        if (this.birthday != null) fields.add("birthday=" + (int) (this.birthday.getTime() / 1000L));

        for (String s : CommonUtils.datingFields()) {

            String[] parts = s.split("::");
            if (parts.length < 1) continue;

            String field = parts[0];
            if (fieldIds.containsKey(field)) {
                int fieldId = fieldIds.get(field);
                // Text values are read from the input box (container id + 2000) and URL-encoded,
                // since they may contain the field separator or '='.
                TextInputEditText textInput = detailsContainer.findViewById(fieldId + 2000);
                if (textInput == null) continue;
                fields.add(field + "=" + CommonUtils.urlEncode(textInput.getText().toString()));
            }
            else {
                // Any other field, including keys with no choice group, is sent as its ":a:b:"
                // code list, which is empty when nothing is selected.
                fields.add(field + "=" + selectedChoicesString(field));
            }
        }

        // Used only by submitProfile, whose encrypted payload carries this string.
        return StringUtils.join(fields, CommonUtils.fieldSeparator);
    }

    /**
     * A depth-first walk: every Button or ImageButton leaf gets this activity as its click
     * listener, while other leaves are skipped.
     */
    private void attachClickListeners(View v)
    {

        if (v == null) return;

        if (!(v instanceof ViewGroup))
        {
            if (v instanceof Button || v instanceof ImageButton) v.setOnClickListener(this);
            return;
        }


        ViewGroup container = (ViewGroup) v;

        for (int i=0; i<container.getChildCount(); i++)
        {
            View childView = container.getChildAt(i);
            this.attachClickListeners(childView);
        }

    }

    /**
     * The switch listener fades the overlay and recomputes progress. applyProfileValues's
     * setChecked also reaches this path when the loaded value differs from the switch.
     */
    private void onDatingToggled(CompoundButton buttonView, boolean isChecked) {

        this.datingActive = isChecked;
        updateDatingOverlay();
        this.recomputeProgress();

    }

    /**
     * Decodes a chip's id back to group and option. For id 3040, ii = 3040 % 1000 / 10 = 4 and ci
     * = (3040 - 40) / 1000 = 3, matching the groupId*1000 + option*10 scheme of addChoiceField.
     */
    private void onChoiceClicked(RelativeLayout btn) {
        int id = btn.getId();
        int ii = id%1000 / 10;
        int ci = (id - (ii * 10)) / 1000;

        toggleChoice(ci, ii);
    }


    /**
     * With a photo shown, it asks to remove it (target 6). Otherwise it shows the selfie notice
     * once (target 333), whose confirm saves the flag and launches the camera; after that it goes
     * straight to capture.
     */
    private void onPhotoClicked() {

        if (this.hasPhoto) {

            showAlert(6,
                    "",
                    "Remove this profile photo?",
                    true, true);

            return;
        }

        if (!CommonUtils.selfieInfoShown) {
            showAlert(333, "Profile Selfie",
                    "To keep cPro users safe and to prevent scammers from uploading fake photos, only the selfie option is available for cPro profiles.",
                    true, false);

        }
        else {
            launchPhotoCapture();
        }

    }


    /**
     * The target number becomes the fragment tag "alert:N", which onDialogDone parses to choose
     * the follow-up action. Failures in show are swallowed, so no alert and no action occur.
     */
    private void showAlert(int target, String strCaption, String strMessage, boolean enableCancelButton, boolean yesNo)
    {
        AlertDialogFragment alert_fragment = AlertDialogFragment.newInstance(strCaption, strMessage, enableCancelButton, yesNo);

        try
        {
            alert_fragment.show(getFragmentManager().beginTransaction(), "alert:" + target);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Same tag scheme as showAlert, but the dialog is built from the count argument (onCreate
     * passes a layout resource there) with the message added under "alert-message".
     */
    private void showAlertWithCount(int target, String strCaption, String strMessage, int count, boolean enableCancelButton, boolean yesNo)
    {

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(strCaption, count, enableCancelButton, yesNo);

        // The message is added to the fragment's arguments after newInstance, so that call must
        // have set an arguments bundle.
        dialog.getArguments().putString("alert-message", strMessage);

        try
        {
            dialog.show(getFragmentManager().beginTransaction(), "alert:" + target);
        }
        catch (Exception e)
        {

        }
    }
    /**
     * Target 1 means confirming any error alert finishes the screen through finishWithResult.
     */
    private void showErrorAlert(String message) {
        showAlert(1, "",
                message,
                true, false);
    }

    /**
     * Only confirmed "alert:N" dialogs act. N selects the action: 1 finishes, 4 re-logins, 6
     * removes the photo, 333 records the selfie notice and opens the camera. Unknown or unparsable
     * targets do nothing.
     */
    @Override
    public void onDialogDone(String strTag, boolean cancelled, CharSequence which)
    {


            if (!cancelled && strTag.startsWith("alert:"))
            {

                int target = -1;
                try
                {
                    // A tag without a number after the colon leaves target at -1, so no action
                    // runs.
                    target = Integer.parseInt(strTag.split(":")[1]);
                }
                catch (Exception e)
                {

                }

                if (target >= 0)
                {
                    switch (target) {
                        case 1:
                            this.finishWithResult();
                            break;
                        case 4:
                            this.exitWithRelogin();
                            break;
                        case 6:
                            // Passing true marks the photo as changed, so the next save posts the
                            // upload without an image.
                            this.hidePhoto(true);
                            break;
                        case 333:
                            CommonUtils.selfieInfoShown = true;
                            Navigator.saveSelfieSetting(this);
                            launchPhotoCapture();
                            break;
                        default:
                            break;
                    }
                }

            }
            else if (cancelled && strTag.startsWith("alert:"))
            {
                try
                {
                    Integer.parseInt(strTag.split(":")[1]);
                }
                catch (Exception e)
                {

                }
            }

    }



    /**
     * strIn is "row column": row 0 is the user's own gender and row 1 the wanted match, while
     * column "0" is "m" and anything else is "w". The choice is saved to settings and the four
     * buttons are restyled.
     */
    private void onGenderSelected(String strIn)
    {
        this.recomputeProgress();

        int selfIndex = 0;
        int matchIndex = 1;

        // The row is parsed with default 0 and clamped to the range 0..1.
        int i = Globals.parseBoundedInteger(strIn.substring(0,1), 0, selfIndex, matchIndex);

        String strClicked = "0".equals(strIn.substring(1,2)) ? "m" : "w";


        // Changing one's own gender also flips the match to the opposite one. For example, tapping
        // "01" when self is "m" gives self "w" and match "m".
        if ( i == selfIndex && !strClicked.equals(CommonUtils.genderSelf)) {
            CommonUtils.genderMatch = "m".equals(strClicked) ? "w" : "m";
            CommonUtils.genderSelf = strClicked;
        }

        // The match row changes only the match gender and leaves self untouched.
        if ( i == matchIndex ) CommonUtils.genderMatch = strClicked;

        Navigator.saveDatingSettings(this);
        this.updateGenderButtons();

    }

    /**
     * Walks the 2x2 grid (ii = row, ci = column) and marks a button selected when that row's
     * gender equals "m" for column 0 or "w" for column 1.
     */
    private void updateGenderButtons()
    {

        for (int ii=0; ii<=1; ii++)
        {
            for (int ci=0; ci<=1; ci++)
            {
                int selfIndex = 0;
                int matchIndex = 1;

                String selectorTarget = "";

                TextView buttonLabel = null;
                if (ii==0 && ci==0) {
                    buttonLabel = (TextView) findViewById(R.id.genderButtonLabel_00);
                    selectorTarget = CommonUtils.genderSelf;
                }
                else if (ii==0 && ci==1) {
                    buttonLabel = (TextView) findViewById(R.id.genderButtonLabel_01);
                    selectorTarget = CommonUtils.genderSelf;
                }
                else if (ii==1 && ci==0) {
                    buttonLabel = (TextView) findViewById(R.id.genderButtonLabel_10);
                    selectorTarget = CommonUtils.genderMatch;
                }
                else if (ii==1 && ci==1) {
                    buttonLabel = (TextView) findViewById(R.id.genderButtonLabel_11);
                    selectorTarget = CommonUtils.genderMatch;
                }

                if (ii == selfIndex) selectorTarget = CommonUtils.genderSelf;
                if (ii == matchIndex) selectorTarget = CommonUtils.genderMatch;

                // An unset gender ("") matches neither column, so both buttons in that row appear
                // unselected.
                boolean isSelected = selectorTarget.equals(ci==0 ? "m" : "w");
                styleGenderButton(buttonLabel, isSelected, ci);
            }

        }

    }

    private void onLocationFailed() {

    }


    /**
     * Only request 9036 (launchPhotoCapture) is handled. The captured bitmap is passed through the
     * static CommonUtils.capturedPhoto, not the result intent, and is cleared after use.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED)
        {
            return;
        }
        if (requestCode == 9036 && resultCode == Activity.RESULT_OK)
        {
            Bitmap photo = CommonUtils.capturedPhoto;
            applyPhoto(photo);
            CommonUtils.capturedPhoto = null;
        }
    }

    /**
     * Saves the captured bitmap to a new file, crops a square thumbnail of thumbSize, shows it as
     * a circle, and records the file path that uploadProfilePhoto later reloads.
     */
    private void applyPhoto(Bitmap photo) {

        String strImageFilePath = CommonUtils.newPhotoPath(this);
        CommonUtils.saveBitmap(photo, strImageFilePath);

        int rotation = 0;
        // Rotation 0 is passed, so this step only rescales the saved file.
        Globals.scale_rotate_image(strImageFilePath, rotation);

        Bitmap image = BitmapFactory.decodeFile(strImageFilePath);
        // extractThumbnail centre-crops to the square size and recycles the decoded bitmap; a null
        // decode leaves image null and nothing changes.
        image = ThumbnailUtils.extractThumbnail(image, this.thumbSize, this.thumbSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        if (image != null) {

            Bitmap roundedImage = CommonUtils.roundBitmap(image);

            RoundedBitmapDrawable drawable =
                    RoundedBitmapDrawableFactory.create(getResources(), roundedImage);
            drawable.setCircular(true);
            if (drawable != null) {
                hasPhoto = true;
                photoChanged = true;
                this.setPhotoVisible(1);
                ImageView imageView = findViewById(R.id.profilePhoto);
                imageView.setImageDrawable(drawable);
                // photoPath must point at the saved file because the upload reads and rescales it
                // from disk rather than using this thumbnail.
                this.photoPath = strImageFilePath;
            }


        }
    }

    /**
     * When camera or storage permission comes back granted, the capture is retried;
     * launchPhotoCapture returned early while either was missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int i=0; i<permissions.length; i++) {
            String permission = permissions[i];
            int permissionGrant = grantResults[i];
            if ((permission.equals(Manifest.permission.CAMERA) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) && permissionGrant == PackageManager.PERMISSION_GRANTED) launchPhotoCapture();
        }
    }

    /**
     * Treated as a one-shot: the first callback unregisters the listener and drops the manager, so
     * later fixes are ignored.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (locationManager != null) {
            try {
                // Unregistering before broadcasting guarantees one broadcast per screen even if
                // more updates are queued.
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
            }
            locationManager = null;

            if (location == null) {
                onLocationFailed();
                return;
            }

            this.broadcastLocation(location);
        }

    }

    /**
     * Sends "lat,lon" as a normal broadcast limited to this app's package, not through
     * LocalBroadcastManager.
     */
    private void broadcastLocation(Location location)
    {

        Intent broadcastIntent = new Intent("GeoMapDevicePosition");
        broadcastIntent.putExtra("notificationParamStr", location.getLatitude() + "," + location.getLongitude());
        broadcastIntent.setPackage(getPackageName());
        this.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onProviderDisabled(String provider) {
        onLocationFailed();
    }

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}


    /**
     * Fades a white overlay over the form when dating is switched off and away when on, over 350
     * ms from the overlay's current alpha.
     */
    private void updateDatingOverlay(){

        RelativeLayout datingOverlay = findViewById(R.id.dataHolderWhiteOverlay);
        TextView datingOnOffLabel = findViewById(R.id.datingOnOffLabel);

        // 0 for active (hidden) and 1 for inactive (covering the form).
        float finalAlpha = datingActive ? 0 : 1;

        datingOverlay.clearAnimation();

        // AlphaAnimation does not change the view's alpha property, so getAlpha here is normally 1
        // and the fade starts from fully opaque.
        Animation animation = new AlphaAnimation(datingOverlay.getAlpha(), finalAlpha);
        animation.setDuration(350);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);

        animation.setAnimationListener(
                new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The fill-after state is cleared and replaced by a real visibility and
                        // alpha, so the overlay's final state does not depend on the animation.
                        datingOverlay.clearAnimation();
                        datingOverlay.setVisibility(datingActive ? View.GONE : View.VISIBLE);
                        datingOnOffLabel.setTextColor(Color.parseColor(datingActive ? "#000000" : "#888888"));
                        // Resetting alpha to 1 makes the next fade-in start opaque.
                        datingOverlay.setAlpha(1);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Made visible at the start so a fade-out is visible even when the overlay
                        // was GONE before.
                        datingOverlay.setVisibility(View.VISIBLE);

                    }
                }
        );

        datingOverlay.startAnimation(animation);
    }

    /**
     * Builds the form in datingFields order, each block placed below the previous one. Keys
     * without a case here produce no view and are skipped in progress and query building.
     */
    private void buildFields() {

        String[] dfFields = CommonUtils.datingFields();

        View lastInsert = null;
        // Choice groups are numbered 1, 2, ... by pre-increment; the number drives every chip id
        // (group*1000 + option*10 + 0..3).
        int choiceId = 0;
        // Text fields start at 10002 after the pre-increment, which keeps their ids and
        // +1000/+2000/+3000 children clear of chip ids such as 3040.
        int textId = 10001;
        for (String s : dfFields) {

            String[] parts = s.split("::");
            if ( parts.length < 1) continue;
            String fieldKey = parts[0];

            if ("old".equals(fieldKey)) {
                String dataLabel = "Partner's age (select 1 or more)";

                // Each option is "code,label" with items joined by "::". The code is what is saved
                // and sent, for example ":0:2:" for 18-25 and 30-40.
                String innerHtml = ""
                        + "0,18-25"
                        + "::1,25-30"
                        + "::2,30-40"
                        + "::3,40-50"
                        + "::4,50-60"
                        + "::5,over 60";

                // false makes this a multi-select group; single-choice groups (true) start with
                // their last option selected.
                lastInsert = this.addChoiceField(lastInsert, fieldKey, ++choiceId, dataLabel, innerHtml, false);
            }
            else if ("dat".equals(fieldKey)) {

                String dataLabel = "What are you looking for? (select 1 or more)";

                String innerHtml = ""
                        + "0,dating"
                        + "::1,friendship"
                        + "::2,no strings attached"
                        + "::3,one-night stand"
                        + "::4,long term"
                        + "::5,friends with benefits"
                        + "::6,swingers"
                        + "::7,open couple";

                lastInsert = this.addChoiceField( lastInsert, fieldKey, ++choiceId, dataLabel, innerHtml, false);

            }
            else if ("rel".equals(fieldKey)) {

                String dataLabel = "Relationship status:";

                String innerHtml = ""
                        + "0,single"
                        + "::1,married"
                        + "::2,engaged"
                        + "::3,divorced"
                        + "::4,in a relationship"
                        + "::5,it's complicated"
                        + "::6,n/a";

                // Relationship, kids, political and ethnicity groups are single-choice; the last
                // option is the default and is reselected when the other choice is cleared.
                lastInsert = this.addChoiceField( lastInsert,  fieldKey, ++choiceId, dataLabel, innerHtml, true);

            }
            else if ("hkd".equals(fieldKey)) {

                String dataLabel = "Do you have kids?";

                String innerHtml = ""
                        + "0,no"
                        + "::1,yes"
                        + "::2,n/a";

                lastInsert = this.addChoiceField( lastInsert, fieldKey, ++choiceId, dataLabel, innerHtml, true);

            }
            else if ("plt".equals(fieldKey)) {

                String dataLabel = "Political affiliation (optional):";

                String innerHtml = ""
                        + "0,democrat"
                        + "::1,republican"
                        + "::2,libertarian"
                        + "::3,independent"
                        + "::4,n/a";

                lastInsert = this.addChoiceField( lastInsert, fieldKey, ++choiceId, dataLabel, innerHtml, true);

            }

            else if ("etn".equals(fieldKey)) {

                String dataLabel = "Ethnicity (optional):";

                String innerHtml = ""
                        + "0,white"
                        + "::1,african american"
                        + "::2,asian"
                        + "::3,hispanic"
                        + "::4,other"
                        + "::5,n/a";

                lastInsert = this.addChoiceField( lastInsert, fieldKey, ++choiceId, dataLabel, innerHtml, true);

            }
            else if ("msc".equals(fieldKey)) {

                String dataLabel = "Favorite music (select 1 or more):";

                String innerHtml = ""
                        + "0,country"
                        + "::1,pop"
                        + "::2,blues"
                        + "::3,jazz"
                        + "::4,classical"
                        + "::5,hip-hop"
                        + "::6,rock"
                        + "::7,rap"
                        + "::8,reggae";

                lastInsert = this.addChoiceField( lastInsert, fieldKey, ++choiceId, dataLabel, innerHtml, false);

            }
            else if ("srt".equals(fieldKey)) {

                String dataLabel = "Favorite sports (select 1 or more):";

                String innerHtml = ""
                        + "0,baseball"
                        + "::1,football"
                        + "::2,basketball"
                        + "::3,hockey"
                        + "::4,golf"
                        + "::5,tennis"
                        + "::6,soccer"
                        + "::7,swimming"
                        + "::8,car racing"
                        + "::9,martial arts";

                lastInsert = this.addChoiceField( lastInsert, fieldKey, ++choiceId, dataLabel, innerHtml, false);

            }
            else if ("ins".equals(fieldKey)) {

                String dataLabel = "Interests (select 1 or more):";

                String innerHtml = ""
                        + "0,cooking"
                        + "::1,fishing"
                        + "::2,hiking"
                        + "::3,shopping"
                        + "::4,gardening"
                        + "::5,hunting"
                        + "::6,knitting"
                        + "::7,video games"
                        + "::8,art"
                        + "::9,photography"
                        + "::10,reading"
                        + "::11,writing"
                        + "::12,exercise"
                        + "::13,dancing"
                        + "::14,camping"
                        + "::15,poker"
                        + "::16,birdwatching"
                        + "::17,scrapbooking"
                        + "::18,baking"
                        + "::19,backpacking";

                lastInsert = this.addChoiceField( lastInsert, fieldKey, ++choiceId, dataLabel, innerHtml, false);

            }

            else {

                if ("des".equals(fieldKey)) {
                    lastInsert = this.addTextField(lastInsert, fieldKey, ++textId, "How would your friends describe you?", "", 5);
                }
                else if ("ter".equals(fieldKey)) {
                    lastInsert = this.addTextField(lastInsert, fieldKey, ++textId, "Describe your perfect match:", "I'm interested in ", 15);
                }
                else if ("occ".equals(fieldKey)) {
                    lastInsert = this.addTextField(lastInsert, fieldKey, ++textId, "Occupation (optional)", "", 0);
                }

            }
        }

    }

    /**
     * Adds a container (viewId), a floating-hint input layout (+1000) holding the edit box
     * (+2000), and a word counter below it (+3000). fieldIds and minWords are registered so the
     * progress and query code can find them.
     */
    private View addTextField(View previousView, String fieldName, int viewId, String fieldLabel, String defaultText, int minWordCount)
    {
        fieldIds.put(fieldName, viewId);

        int FONT_SIZE = 12;
        int H_SPACER = Globals.dpPixels( 0);
        int PADDING_TOP = Globals.dpPixels( 20);
        int MARGIN_BOTTOM = Globals.dpPixels( 10);

        // The container id is the field's base id; updateWordCount and the progress code find its
        // children by adding fixed offsets to it.
        int containerId = viewId;

        RelativeLayout containerLayout = new RelativeLayout(this);
        containerLayout.setId(containerId);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        if (previousView != null) containerParams.addRule(RelativeLayout.BELOW, previousView.getId());

        containerParams.setMargins( H_SPACER, PADDING_TOP, H_SPACER, MARGIN_BOTTOM);
        containerLayout.setGravity(Gravity.LEFT);
        containerLayout.setLayoutParams(containerParams);
        detailsContainer.addView(containerLayout);

        TextInputLayout textField = new TextInputLayout(this);

        // The input layout's id is needed so the counter can be placed BELOW it.
        textField.setId(viewId + 1000);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );

        textField.setHint(fieldLabel);
        textField.setHintAnimationEnabled(true);
        textField.setHintEnabled(true);
        textField.setLayoutParams(layoutParams);

        containerLayout.addView(textField);

        EditText pageTextField = new TextInputEditText(this);

        // This offset is what buildProfileQuery, setFieldText and updateWordCount use to read or
        // write the text.
        pageTextField.setId(viewId + 2000);
        pageTextField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pageTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        pageTextField.setTextSize( TypedValue.COMPLEX_UNIT_DIP, FONT_SIZE );

        pageTextField.setText(defaultText);
        textField.addView(pageTextField);

        // On focus, scrolls so the field's container reaches the top of the scroll view.
        pageTextField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    Rect rcContainer = new Rect();
                    DatingProfile_cPro.this.detailsContainer.getHitRect(rcContainer);
                    Rect rc = new Rect();
                    containerLayout.getHitRect(rc);
                    // The container's top is relative to detailsContainer, so the container's own
                    // offset inside the scroll content is added.
                    int finalScrollTop = rc.top + rcContainer.top;
                    // Posted so the scroll runs after pending layout passes, such as the keyboard
                    // appearing.
                    DatingProfile_cPro.this.scrollView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scrollView.smoothScrollTo(0, finalScrollTop);
                        }
                    });
                }
            }
        });


        TextView counterText = new TextView(this);
        // The counter id is the key for minWords and wordCounts.
        counterText.setId(viewId + 3000);
        RelativeLayout.LayoutParams counterParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The negative top margin pulls the counter up under the input's bottom edge.
        counterParams.setMargins(0, -Globals.dpPixels( 8), Globals.dpPixels( 5), 0);
        counterParams.addRule(RelativeLayout.BELOW, textField.getId() );

        counterText.setLayoutParams(counterParams);
        counterText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
        counterText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        counterText.setText("");
        containerLayout.addView(counterText);

        // Every keystroke recounts words and recomputes progress, which also marks the profile
        // dirty.
        pageTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateWordCount(viewId);
                recomputeProgress();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Must be registered before the first updateWordCount, which returns early for fields
        // without a minimum.
        minWords.put(counterText.getId(), minWordCount);

        // The views are already attached to the activity, so the findViewById lookups inside
        // succeed.
        this.updateWordCount(viewId);
        this.recomputeProgress();

        return containerLayout;


    }

    /**
     * Looks up the container, input and counter by id offsets, stores the word count for
     * recomputeProgress, and shows "n/min+ words" in red while below the minimum.
     */
    private void updateWordCount(int fieldId) {
        RelativeLayout fieldContainer = findViewById(fieldId);
        TextInputEditText textInput = findViewById(fieldId + 2000);
        TextView wordCountText = findViewById(fieldId + 3000);

        if (fieldContainer == null || wordCountText == null) return;

        // Fields without a registered minimum are ignored, so their count never enters wordCounts
        // or progress.
        if (!minWords.containsKey(wordCountText.getId())) return;

        // The input is dereferenced without a null check; only the container and counter are
        // checked above.
        int wordCount = CommonUtils.countWords(textInput.getText().toString());
        wordCounts.put(wordCountText.getId(), wordCount);

        int minW = minWords.get(wordCountText.getId());
        // For example, 3 words against a minimum of 5 shows "3/5+ words" in red; meeting the
        // minimum clears the text.
        if (wordCount<minW) {
            wordCountText.setText(wordCount + "/" + minW + "+ words");
            wordCountText.setTextColor(Color.parseColor("#aa0000"));
        }
        else {
            wordCountText.setText("");
            wordCountText.setTextColor(Color.parseColor("#000000"));
        }
    }

    /**
     * Builds one choice group: a label and a wrapping flexbox of chip views, each a box holding an
     * outline card, an interior card and a text label. The group descriptor is stored in
     * choiceGroups, and each chip is set to its initial state.
     */
    private View addChoiceField(View previousView, String fieldName, int viewId, String fieldLabel, String listItems, boolean singleChoice)
    {

        int MARGIN_H = Globals.dpPixels( 5);
        int vtMargin = Globals.dpPixels( 20);
        // For example, "rel__1__0,single::...::6,n/a". The other methods re-split this on "__" and
        // "::" to get the flag, the option count and the codes.
        choiceGroups.put(viewId, "" + fieldName + "__" + (singleChoice ? "1" : "0") + "__" + listItems);

        // The surface and its label and list get ids in the 200000 range, away from chip ids
        // (group*1000) and text ids (10002+).
        int partitionId = 200000 + viewId;
        int choiceId = viewId * 1000;
        int choiceLabelId = partitionId + 1000;
        int choiceListId = partitionId + 2000;

        int FONT_SIZE = 12;

        RelativeLayout surface = new RelativeLayout(this);
        RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT );
        if (previousView != null) surfaceParams.addRule(RelativeLayout.BELOW, previousView.getId());

        surfaceParams.setMargins(MARGIN_H, vtMargin, MARGIN_H, 0);
        surface.setGravity(Gravity.LEFT);
        surface.setId(partitionId);
        surface.setLayoutParams(surfaceParams);

        detailsContainer.addView(surface);

        TextView labelContent = new TextView(this);
        labelContent.setId(choiceLabelId);

        RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Globals.dpPixels(42));
        labelContent.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        labelContent.setText(fieldLabel);
        labelContent.setTextColor(Color.parseColor("#777777"));
        labelContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FONT_SIZE);
        labelContent.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        labelContent.setLayoutParams(labelLayoutParams);

        surface.addView(labelContent);


        FlexboxLayout choiceList = new FlexboxLayout(this);
        choiceList.setFlexDirection(FlexDirection.ROW);
        choiceList.setId(choiceListId);
        RelativeLayout.LayoutParams choiceListLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        choiceListLayoutParams.addRule(RelativeLayout.BELOW, labelContent.getId());
        choiceListLayoutParams.setMargins(0, 0, 0, 0);
        choiceList.setLayoutParams(choiceListLayoutParams);
        choiceList.setFlexWrap(1);
        choiceList.setJustifyContent(JustifyContent.CENTER);
        choiceList.setBackgroundColor(Color.parseColor("#ffffff"));

        surface.addView(choiceList);


        // The number of entries here sets the option indexes c used in chip ids, so it must match
        // the option order that selectChoiceValues and selectedChoicesString read.
        String[] arrContents = listItems.split("::");

        int c = 0;
        for (String choiceContent : arrContents)
        {
            RelativeLayout choices = new RelativeLayout(this);

            // Chip box id = group*1000 + option*10. For option c the outline is +1, the interior
            // +2 and the label +3, so a group can hold at most 100 options before ids run into the
            // next group.
            choices.setId(choiceId + c*10);
            RelativeLayout.LayoutParams choicesParams = new  RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            choices.setGravity(Gravity.LEFT);

            int CHOICE_BOX_INNER_PADDING = Globals.dpPixels( 8);

            final int MARG = Globals.dpPixels( 5);

            choices.setPadding(MARG, CHOICE_BOX_INNER_PADDING, MARG, CHOICE_BOX_INNER_PADDING);
            choices.setLayoutParams(choicesParams);
            choices.setGravity(Gravity.CENTER);
            choices.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v)
                                           {
                                               // onChoiceClicked decodes the group and option from
                                               // this box's id rather than capturing them.
                                               onChoiceClicked((RelativeLayout) v);
                                               recomputeProgress();
                                           }
                                       }
            );

            choiceList.addView(choices);

            // The outline card shows as a coloured border around the interior card through the 1
            // px content padding; setChoiceSelected animates both colours.
            int cbOutlineId = choices.getId() + 1;
            CardView choiceOutline = new CardView(this);
            choiceOutline.setId(cbOutlineId);
            RelativeLayout.LayoutParams circle1Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            circle1Params.setMargins(0, 0, 0, 0);
            choiceOutline.setLayoutParams(circle1Params);


            int innerPadding = Globals.dpPixels( 10);
            choiceOutline.setRadius(innerPadding);
            choiceOutline.setContentPadding(1, 1, 1, 1);
            choiceOutline.setCardElevation(0);
            choiceOutline.setCardBackgroundColor(Color.parseColor("#ffffff"));
            choices.addView(choiceOutline);


            CardView choiceInterior = new CardView(this);
            // The selected state lives in this tag as a Boolean; isChoiceSelected reads it and
            // setChoiceSelected writes it.
            choiceInterior.setTag(R.id.SELECTED_STATE, new Boolean(false) );
            choiceInterior.setId(choices.getId() + 2);
            RelativeLayout.LayoutParams circle2Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            choiceInterior.setLayoutParams(circle2Params);



            choiceInterior.setRadius(innerPadding-1);
            choiceInterior.setCardElevation(0);
            choiceInterior.setCardBackgroundColor(0xffffffff);
            choiceOutline.addView(choiceInterior);

            // Only the label part after the comma is displayed; the code before it is used by
            // selection and the query.
            if (choiceContent.contains(","))
            {
                String[] aparts = choiceContent.split(",");
                if (aparts.length >= 2)
                {
                    choiceContent = aparts[1];
                }
            }

            final int MARG2 = Globals.dpPixels( 15);
            final int MARG3 = Globals.dpPixels( 5);


            TextView choiceLabel = new TextView(this);
            choiceLabel.setId(cbOutlineId + 2);
            RelativeLayout.LayoutParams planeIndicatorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            choiceLabel.setPadding(MARG2, MARG3, MARG2, MARG3);

            choiceLabel.setTextColor(Color.parseColor("#ffffff"));
            choiceLabel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            choiceLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FONT_SIZE);

            choiceLabel.setLayoutParams(planeIndicatorParams);
            choiceLabel.setText((String) choiceContent);

            choiceInterior.addView(choiceLabel);

            // Single-choice groups start with their last option selected
            setChoiceSelected(viewId, c, singleChoice && c >= arrContents.length - 1, false);

            c += 1;
        }

        return surface;
    }

    /**
     * Returns the tag stored on the chip's interior card, or false if the form or that chip does
     * not exist.
     */
    private boolean isChoiceSelected(int gi, int ii)
    {
        if (detailsContainer == null) return false;

        int choiceId = gi * 1000;
        RelativeLayout choiceBox = (RelativeLayout) this.findViewById(choiceId + ii * 10);
        if (choiceBox == null) return false;
        int choiceInteriorId = choiceId + ii * 10 + 2;
        CardView choiceInterior = (CardView) choiceBox.findViewById(choiceInteriorId);

        if (choiceInterior == null) return false;

        // Every interior card gets a Boolean tag when built, so the unboxing expects a tag to be
        // present.
        return (Boolean) choiceInterior.getTag(R.id.SELECTED_STATE);
    }

    /**
     * Applies a saved ":a:b:" code list to the group named fieldName by selecting each option
     * whose entry starts with "code,". It only selects; options not listed keep their current
     * state unless a single-choice cascade clears them.
     */
    private void selectChoiceValues(String fieldName, String strSelectedValues)
    {
        fieldName = fieldName == null ? "" : fieldName;

        int groupMatch = -1;
        for (int gi : choiceGroups.keySet())
        {
            String[] fields = choiceGroups.get(gi).split("__");
            if (fields.length < 1) continue;

            if ( fieldName.equals(fields[0]) ) groupMatch = gi;
        }
        // If several groups share a name, the last one found in the map wins.
        if (groupMatch < 0) return;

        String[] details = choiceGroups.get(groupMatch).split("__");

        String[] listItems = (details.length >= 3) ? details[2].split("::") : new String[]{};

        // ":1:4:" becomes "1:4" and then the codes "1" and "4". Matching "code," exactly keeps "1"
        // from also matching "10,reading".
        strSelectedValues = StringUtils.strip(strSelectedValues, ":");

        for (int ii=0; ii<listItems.length; ii++)
        {
            for (String value : strSelectedValues.split(":")) {
                // Selecting with animation on means a single-choice group clears its other
                // options, so its last listed code ends up selected.
                if (listItems[ii].startsWith(value + ","))
                {
                    setChoiceSelected(groupMatch, ii, true, true);
                }
            }

        }

    }


    /**
     * Flips the chip's current state; for single-choice groups setChoiceSelected turns this into
     * radio-button behaviour.
     */
    private void toggleChoice(int gi, int ii)
    {
        boolean changeTo = !isChoiceSelected(gi, ii);
        setChoiceSelected(gi, ii, changeTo, true);
    }

    /**
     * Paints one chip as selected or not and stores the state. With overrideMuti set (user or
     * loaded selection) on a group flagged "1", it also enforces one selection with the last
     * option as fallback, and animates the colour change.
     */
    private void setChoiceSelected(int gi, int ii, boolean isSelected, boolean overrideMuti)
    {
        if (detailsContainer == null) return;

        int choiceId = gi * 1000;
        RelativeLayout choiceBox = (RelativeLayout) this.findViewById(choiceId + ii * 10);
        if (choiceBox == null) return;
        int choiceCount = choiceCount(gi);
        int lastIndex = choiceCount - 1;

        // In a flag-"1" group the last option cannot be turned off by a click; clicking it keeps
        // it selected.
        if (ii == lastIndex && isChoiceMulti(gi) && overrideMuti) isSelected = true;

        int choiceOutlineId = choiceId + ii * 10 + 1;
        CardView choiceOutline = (CardView) choiceBox.findViewById(choiceOutlineId);

        int choiceInteriorId = choiceOutlineId + 1;
        CardView choiceInterior = (CardView) choiceBox.findViewById(choiceInteriorId);

        int choiceLabelId = choiceInteriorId + 1;
        TextView choiceLabel = (TextView) choiceBox.findViewById(choiceLabelId);

        // Non-animated calls are the initial build and the cascade below, which therefore never
        // cascade again.
        boolean animate = overrideMuti;

        if (choiceInterior != null && choiceLabel != null && choiceOutline != null)
        {
            int colorSelectedOutline = getResources().getColor(R.color.cpro_purple);
            int colorSelectedOutline2 = Color.parseColor("#ffffff");
            int colorOnUnselected = Color.parseColor("#ffffff");
            int colorOffUnselected = Color.parseColor("#888888");


            // Selected chips get the purple outline and fill with white text; unselected ones get
            // a grey outline, white fill and grey text.
            int newButtonOutline = isSelected ? colorSelectedOutline : colorOffUnselected;
            int oldButtonOutline = isSelected ? colorOffUnselected : colorSelectedOutline;
            int newButtonOutline2 = isSelected ? colorSelectedOutline : colorSelectedOutline2;
            int oldButtonOutline2 = isSelected ? colorSelectedOutline2 : colorSelectedOutline;

            int newNewTextColor = isSelected ? colorOnUnselected : colorOffUnselected;
            int oldOldTextColor = isSelected ? colorOffUnselected : colorOnUnselected;

            if (animate)
            {
                // Each animator starts from the opposite state's colour rather than the current
                // one, so a chip already in the target state still flashes through the change.
                ObjectAnimator anim = ObjectAnimator.ofObject(choiceOutline, "cardBackgroundColor", new ArgbEvaluator(),  new Integer[] {oldButtonOutline, newButtonOutline});
                ObjectAnimator anim2 = ObjectAnimator.ofObject(choiceInterior, "cardBackgroundColor", new ArgbEvaluator(),  new Integer[] {oldButtonOutline2, newButtonOutline2});
                ObjectAnimator anim3 = ObjectAnimator.ofObject(choiceLabel, "textColor", new ArgbEvaluator(),  new Integer[] {oldOldTextColor, newNewTextColor});

                AnimatorSet set = new AnimatorSet();
                set.playTogether(anim, anim2, anim3);
                set.setDuration( CommonUtils.ANIMATION_DURATION );
                set.start();
            }
            else
            {
                choiceOutline.setCardBackgroundColor((newButtonOutline));
                choiceInterior.setCardBackgroundColor((newButtonOutline2));
                choiceLabel.setTextColor(newNewTextColor);
            }

            // The tag is written only when all three child views exist; otherwise the stored state
            // is left as it was.
            choiceInterior.setTag(R.id.SELECTED_STATE, new Boolean(isSelected));
        }


        // Radio behaviour for flag-"1" groups: every other option is cleared, and the last option
        // becomes the reverse of this one. For example, picking "married" clears "n/a", and
        // unpicking it selects "n/a" again.
        if ( animate && isChoiceMulti(gi) ) {
            for (int i=0; i<choiceCount; i++) {
                if (i==ii) continue;
                boolean shouldSelect = i==lastIndex ? !isSelected : false;
                setChoiceSelected(gi, i, shouldSelect, false);
            }
        }
    }


    /**
     * Matches on the descriptor prefix "name__", so "rel" does not match a group named "relx".
     */
    private boolean hasChoice(String fieldName) {
        for (int i : choiceGroups.keySet())
        {
            String groupFieldName = choiceGroups.get(i);
            if ( groupFieldName.startsWith(fieldName+"__") ) return true;
        }

        return false;
    }



    /**
     * Returns true when the group was stored with flag "1", that is, created with singleChoice
     * true; false for unknown groups.
     */
    private boolean isChoiceMulti(int gi) {
        if (choiceGroups.containsKey(gi)) {

            String[] details = choiceGroups.get(gi).split("__");

            if (details.length >= 2) return "1".equals(details[1]);

        }

        return false;

    }

    /**
     * The number of "::" items in the descriptor, or 0 for an unknown group.
     */
    private int choiceCount(int gi) {
        if (choiceGroups.containsKey(gi)) {

            String[] details = choiceGroups.get(gi).split("__");
            String[] listElements = (details.length >= 3) ? details[2].split("::") : new String[]{};

            return listElements.length;
        }

        return 0;

    }

    /**
     * Builds the saved form of a group's selection: the codes of selected options joined by ':'
     * and wrapped in colons, for example ":0:3:". It returns "" when nothing is selected or no
     * group has that name.
     */
    private String selectedChoicesString(String fieldName) {

        fieldName = fieldName == null ? "" : fieldName;

        int groupMatch = -1;
        for (int gi : choiceGroups.keySet())
        {
            String[] fields = choiceGroups.get(gi).split("__");
            if (fields.length < 1) continue;

            if ( fieldName.equals(fields[0]) ) groupMatch = gi;
        }
        if (groupMatch < 0) return "";

        String[] details = choiceGroups.get(groupMatch).split("__");
        String[] listItems = (details.length >= 3) ? details[2].split("::") : new String[]{};

        ArrayList<String> options = new ArrayList<String>();
        // The code is the text before the first comma of each "code,label" item.
        for (int ii=0; ii<listItems.length; ii++) if ( isChoiceSelected(groupMatch, ii) ) options.add(listItems[ii].split(",")[0]);

        String strOut = StringUtils.join(options, ":");
        // The wrapping colons let a code be found as ":n:" without also matching longer codes;
        // selectChoiceValues strips them again.
        if (!"".equals(strOut)) strOut = ":" + strOut + ":";

        return strOut;
    }


    /**
     * Shows an icon glyph in CommonUtils.iconTypeface followed by "man" or "woman" in
     * sans-serif-light, with purple background and white text when selected.
     */
    private void styleGenderButton(TextView buttonLabel, boolean isSelected, int ci)
    {
        int FONT_SIZE = 14;

        buttonLabel.setTypeface(CommonUtils.iconTypeface);
        buttonLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FONT_SIZE);

        String innerText = ci==0 ? "\uf183  man" : "\uf182  woman";

        SpannableString ss = new SpannableString(innerText);
        // Only the first character keeps the icon typeface at 16 dp; the rest of the label is
        // switched to the light text font.
        ss.setSpan(new TypefaceSpan("sans-serif-light"), 1, innerText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(16, true), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        buttonLabel.setText(ss);

        // getColor(int) is used here and in setChoiceSelected to read the purple colour resource.
        buttonLabel.setBackgroundColor(isSelected ? getResources().getColor(R.color.cpro_purple) : Color.parseColor("#f0f0f0"));
        buttonLabel.setTextColor(Color.parseColor(isSelected ? "#ffffff" : "#777777"));


    }

    /**
     * Applies a parsed server response. Choice groups and text fields are matched by key;
     * birthday, both genders, the on/off switch and the completion flag are handled by name; other
     * keys are ignored.
     */
    private void applyProfileValues(HashMap<String, String> returnedValues) {

        Iterator keys = returnedValues.keySet().iterator();

        while(keys.hasNext() ) {
            String fieldName = (String) keys.next();

            String fieldValue = returnedValues.get(fieldName);

            // Empty values are skipped, so they never clear what the form already shows.
            if ("".equals(fieldValue)) continue;

            // Choice groups are checked before text fields, so a key used by both would only fill
            // the choice group.
            if (this.hasChoice(fieldName)) this.selectChoiceValues(fieldName, fieldValue);
            else if (this.fieldIds.containsKey(fieldName)) setFieldText(fieldName, fieldValue);
            else if ("birthday".equals(fieldName)) {
                if (!"".equals(fieldValue) && !"0".equals(fieldValue)) setBirthdayFromSeconds(fieldValue);
            }
            else if ("gender_self".equals(fieldName)) {
                if ( "m".equals(fieldValue) || "w".equals(fieldValue) ) CommonUtils.genderSelf = fieldValue;
                updateGenderButtons();
            }
            else if ("gender_other".equals(fieldName)) {
                if ( "m".equals(fieldValue) || "w".equals(fieldValue) ) CommonUtils.genderMatch = fieldValue;
                updateGenderButtons();
            }
            else if ("dating_active".equals(fieldName)) {
                this.datingActive = "1".equals(fieldValue);
                SwitchCompat datingToggle =  findViewById(R.id.datingOnOffSwitch);
                datingToggle.setChecked(this.datingActive);

            }
            else if ("profile_complete".equals(fieldName)) CommonUtils.profileComplete = "1".equals(fieldValue);

        }

        // The genders read from the server are stored in settings, and progress is recomputed once
        // all fields are set.
        Navigator.saveDatingSettings(this);
        this.recomputeProgress();
        // Cleared last because the field setters above run recomputeProgress and set the dirty
        // flag. Loading alone therefore does not force a resubmit, but a server location, a new
        // GPS city or any later edit will.
        this.needsRebuild = false;
    }

    /**
     * Setting the text fires the field's TextWatcher, which updates the word count and progress.
     */
    private void setFieldText(String fieldName, String fieldValue) {
        int fieldId = this.fieldIds.get(fieldName);
        TextInputEditText textInput = detailsContainer.findViewById(fieldId + 2000);
        if (textInput != null) textInput.setText(fieldValue);
    }

    /**
     * Server birthdays are epoch seconds. The parsed value defaults to 0 and is bounded so that
     * multiplying by 1000 cannot overflow a long.
     */
    private void setBirthdayFromSeconds(String fieldValue){

        // For example, "631152000" becomes 631152000000 ms before being split into calendar
        // fields.
        long milliseconds = Globals.parseBoundedLong(fieldValue, 0L, Long.MIN_VALUE / 1000L, Long.MAX_VALUE) * 1000L;
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(new Date(milliseconds));

        this.setBirthday(cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR));

    }

    /**
     * Used when a session refresh did not help or an alert with target 4 is confirmed. It marks
     * the screen finished so pending tasks stop, and returns a result intent carrying needRelogin
     * "1".
     */
    private void exitWithRelogin() {
        this.finished = true;

        Intent intent = new Intent(this, MainScreen_cPro.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        setResult(Activity.RESULT_OK, intent);
        intent.putExtra("needRelogin", "1");
        finish();

    }

    /**
     * 1 shows the photo and remove button; any other value shows the add button instead. Both
     * paths set hasPhoto to match and recompute progress.
     */
    private void setPhotoVisible(int intVisible)
    {
        ImageView imageView = findViewById(R.id.profilePhoto);
        ImageView removeButton = findViewById(R.id.removePhoto);
        ImageView addButton = findViewById(R.id.addPhoto);

        if (intVisible == 1) {
            hasPhoto = true;
            imageView.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
        }
        else {
            hasPhoto = false;
            imageView.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
        }

        this.recomputeProgress();
    }

    /**
     * Fades the photo out and then resets the views. The argument decides whether the removal
     * counts as a change to upload: true from the remove dialog, false when the server reports no
     * photo.
     */
    private void hidePhoto(final boolean promptToDelete) {

        // hasPhoto is cleared right away, before the fade ends, so a save started during the fade
        // already sends no image.
        this.photoChanged = promptToDelete;
        hasPhoto = false;

        final ImageView imageView = findViewById(R.id.profilePhoto);
        // Alpha is restored to 1 at the end so the next photo shown is not invisible.
        imageView.animate().alpha(0F).setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        setPhotoVisible(0);
                        imageView.setImageBitmap(null);
                        imageView.setAlpha(1F);
                    }
                });
    }

    /**
     * Clears the shown photo before anything else. If either permission check fails it returns;
     * the onRequestPermissionsResult path calls this again once access is granted.
     */
    private void launchPhotoCapture() {

        Globals.hide_keyboard(this);
        setPhotoVisible(0);

        // Globals.persmissionGranted is called with the numeric ids 6 and 7 used throughout the
        // app.
        if (!Globals.persmissionGranted(this, 6)) return;
        if (!Globals.persmissionGranted(this, 7)) return;

        Intent intent = new Intent(this, ProfileCameraPhoto.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 9036 is matched in onActivityResult to apply the captured selfie.
        startActivityForResult(intent, 9036);
    }

    /**
     * Loads the saved profile in the background: it parses "key=value" pairs, hides or downloads
     * the profile photo, and hands the values to applyProfileValues on the UI thread if no error
     * message was produced.
     */
    private class FetchProfileTask extends AsyncTask<Void,Void,String> {

        /**
         * Filled on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has finished.
         */
        private HashMap<String,String> values = new HashMap<String,String>();

        /**
         * Returns "" on success. On failure it returns the "Session expired" reply itself or a
         * generic server message.
         */
        @Override
        public String doInBackground(Void... params) {

            String userKey = Globals.cProAccount.session_id;
            String userId = Globals.cProAccount.user_id;

            String encodedCall = CommonUtils.datingHost;

            // The session id and user id go in the query string of an https request to the dating
            // host.
            String apiCall = "https://" + encodedCall + "/dt/rd.x?s=" + userKey + "&u=" + userId;
            String apiResponse = FetchHttpData.fetch2(apiCall);

            String message = "";

            // A reply without the "result:" prefix sets a message, but parsing still runs;
            // onPostExecute then discards the values because the message is not empty.
            if (!apiResponse.startsWith("result:")) message = apiResponse.startsWith("Session expired") ? apiResponse : "The server is not responding. Please try again in a few minutes";
            else apiResponse = apiResponse.replaceFirst("^result:","");
            Pattern inReg = Pattern.compile("^([^=]+?)=(.+?)$", Pattern.DOTALL);
            String[] inArr = apiResponse.split(CommonUtils.fieldSeparator);

            for (String inE : inArr)
            {
                Matcher inMatch = inReg.matcher(inE);
                if (inMatch.find()) values.put( inMatch.group(1), inMatch.group(2) );
            }

            // Unless the reply has hph equal to "1", the photo is hidden without marking a change
            // and the download is skipped.
            if (!values.containsKey("hph") || !"1".equals( values.get("hph")) ) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hidePhoto(false);
                    }
                });
                return message;
            }

            // The seconds since the epoch, truncated to an int, supply the four-digit path suffix
            // below.
            int imageServerTimestamp = (int) ( System.currentTimeMillis() / 1000L );
            int imagePath = Globals.parseBoundedInteger(Globals.cProAccount.user_id,0,0, Integer.MAX_VALUE);
            // For example, 1700001234 seconds gives 1234, and 5 would give "0005". The photo URL
            // is host/ff/userId/NNNN.
            int imageFileTimestamp = imageServerTimestamp % 10000;
            String strPadded = String.format("%04d", imageFileTimestamp);
            String imageFilePath = "http://" + CommonUtils.photoHost(imagePath) + "/ff/" + imagePath + "/" + strPadded;
            // The download is scaled to the square thumbnail size; a null result leaves the photo
            // area unchanged.
            Bitmap image = Globals.downloadPhotoAsBitmap(imageFilePath,  thumbSize, thumbSize);

            RoundedBitmapDrawable drawable = null;
            if (image != null) {
                Bitmap roundedImage = CommonUtils.roundBitmap(image);

                drawable =
                        RoundedBitmapDrawableFactory.create(getResources(), roundedImage);
                drawable.setCircular(true);
            }
            // View changes are posted to the UI thread because this code runs in doInBackground.
            if (drawable != null) {
                final RoundedBitmapDrawable finalDrawable = drawable;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView imageView = findViewById(R.id.profilePhoto);
                        imageView.setImageDrawable(finalDrawable);
                        setPhotoVisible(1);
                    }
                });
            }
            return message;

        }

        @Override
        public void onPreExecute() {


        }

        /**
         * Runs on the UI thread. A session-expired reply retries through SessionRefreshTask once;
         * other errors show an alert whose confirmation finishes the screen; success applies the
         * values and removes the loading overlay.
         */
        @Override
        public void onPostExecute(final String message) {
            // Nothing is done once the screen is exiting, so a late fetch cannot show alerts or
            // overwrite state.
            if (finished) return;

            if (message.length()>0)
            {
                if (message.startsWith("Session expired"))
                {
                    // retryCount is never reset, so only one refresh-and-refetch cycle happens per
                    // screen; the next expiry exits with a relogin request.
                    if (retryCount==0) {
                        ++retryCount;
                        DatingProfile_cPro.SessionRefreshTask refreshTask = new DatingProfile_cPro.SessionRefreshTask();
                        refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else exitWithRelogin();
                }
                else showErrorAlert(message);
                return;
            }

            // Values are applied only on success; on any error the form keeps the empty state
            // built in onCreate.
            applyProfileValues(values);
            RelativeLayout downloadProgressHolder =  findViewById(R.id.dataDownloadOverlay);
            // Hiding the overlay unblocks the form only after the server values are in place.
            downloadProgressHolder.setVisibility(View.GONE);


        }
    }

    /**
     * Saves on exit: it uploads the photo if it changed, then submits the profile only if the
     * upload succeeded and something is dirty. Success finishes the screen; an error shows an
     * alert.
     */
    private class UpdateProfileTask extends AsyncTask<Void,Void,String> {

        @Override
        public String doInBackground(Void... params) {

            String message = "";

            // A failed photo upload returns its message here and skips the profile submit.
            if (photoChanged) message = uploadProfilePhoto();

            // An unchanged profile (needsRebuild false) skips the network call, and the task ends
            // in finishWithResult right away.
            if (needsRebuild && message.length() == 0) message = submitProfile();

            return message;

        }

        @Override
        public void onPreExecute() {


        }

        /**
         * Session expiry during save is shown as a general failure rather than triggering a
         * relogin. Confirming the alert (target 1) finishes the screen without retrying.
         */
        @Override
        public void onPostExecute(final String message) {

            if (message.length()>0)
            {
                // Both branches show an alert with target 1; only the wording differs.
                if (message.startsWith("Session expired")) showErrorAlert("Unable to update your profile. Please try again in a few minutes.");
                else showErrorAlert(message);
                return;
            }

            finishWithResult();
        }
    }

    /**
     * Logs out and back in with the stored credentials on a background thread, then starts a fresh
     * FetchProfileTask if the screen is still open.
     */
    private class SessionRefreshTask extends AsyncTask<Void,Void,String> {

        @Override
        public String doInBackground(Void... params) {

            // The result of the re-login is not checked here. If the session is still invalid, the
            // next fetch reports expiry again and, with retryCount now 1, exits with a relogin
            // request.
            Globals.logoutFromCProMarketplace((Context)DatingProfile_cPro.this, true);
            Globals.loginToCProMarketplace((Context)DatingProfile_cPro.this, Globals.cProAccount.username, Globals.cProAccount.password);

            return "";

        }

        @Override
        public void onPreExecute() {


        }

        /**
         * A new FetchProfileTask is created because an AsyncTask instance can run only once.
         */
        @Override
        public void onPostExecute(final String message) {
            if (finished) return;
            FetchProfileTask fetchTask = new FetchProfileTask();
            fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

}
