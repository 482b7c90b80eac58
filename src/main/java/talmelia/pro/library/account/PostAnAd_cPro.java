/*
 * Builds a form for creating a new listing or editing an existing one, and submits it. onCreate
 * chooses the mode from Globals.editPostingInfo, fixes the posting id, image server and center id,
 * then builds every row in code as one vertical chain: two selectors, five text fields, a photo
 * grid and a Post button. Builders and handlers share string view tags such as "Title:e" or
 * "photoBlock:0:1:p", and the imgExists map of occupied photo cells. Picked or captured photos are
 * copied into a cache directory and entered in imgExists. UploadPostingTask reads that map,
 * uploads new photos, reports the photo lists to the image server, then posts the listing to a
 * center server and to the account server, and a numbered alert dialog shows the outcome.
 */
package talmelia.pro.library.account;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import com.google.android.material.textfield.TextInputLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.res.ResourcesCompat;
import androidx.appcompat.widget.PopupMenu;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.ImageFileUtils;
import talmelia.pro.library.commons.OnDialogDoneListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

public class PostAnAd_cPro extends Activity implements View.OnClickListener, OnDialogDoneListener {

    /**
     * Display density read in onCreate; addProgressBlock divides its label text size by it.
     */
    float DENSITY;
    /**
     * Decided in onCreate before any row is built; selectors, field prefill, the photo rule and
     * the upload flags all branch on it, so it must not change afterwards.
     */
    private boolean IN_EDITING = false;
    /**
     * Enforced on the Title field by an InputFilter.LengthFilter and shown in the live "n/140"
     * counter below it.
     */
    int MAX_TITLE_LEN = 140;

    Button back;
    Button exit;
    TextView topBarTitle;
    RelativeLayout dataLayout;
    RelativeLayout postPageLayout;
    ScrollView postPageScroll;
    RelativeLayout progressLayout;
    TextView progressText;
    /**
     * Side in pixels of each square photo cell, set by addPhotoBlock; placeNewImage and the
     * download task reuse it as thumbnail size, so they depend on the grid already being built.
     */
    int PHOTO_L;
    int window_w;
    /**
     * Cell last tapped in addPhoto; placeNewImage fills it first if it is empty. Both start at 0,
     * so before any tap the first cell is preferred.
     */
    int selecting_photo_row;
    int selecting_photo_column;
    /**
     * "row:column" of the photo the user tapped to delete; held here until the confirm dialog with
     * id 6 returns and removePhoto reads it.
     */
    String photo_id_to_remove = "";

    /**
     * Counter for progress rows in the upload overlay; each row's views take ids from fixed
     * offsets added to it, and it is advanced after each row is stopped so the next row stacks
     * below.
     */
    int pBlockId;

    /**
     * Sent with every photo and listing request so the servers can group the uploads; for a new
     * posting it is a fresh 24-digit hex string, when editing it comes from the record.
     */
    String posting_id = "";
    /**
     * Host used for photo uploads, the photo list report and thumbnail downloads; when editing a
     * posting that has photos, it is the host stored in the record's photo_info.
     */
    String img_server_ip = "";

    /**
     * Request codes that onActivityResult uses to tell a gallery result from a camera result.
     */
    private static final int PICK_IMAGE_REQ = 999;
    private static final int CAMERA_PIC_REQUEST = 1337;
    /**
     * File the camera app is asked to write into; set only in selectImageWithCamera and read back
     * when the camera result arrives.
     */
    private Uri mImageCaptureUri;

    /**
     * Field values of the posting being edited, parsed from Globals.editPostingInfo; also carries
     * "categ" and "subcat" codes when the current browsing categories are reused.
     */
    HashMap<String,String> prefetchedListing;

    /**
     * Number of photos the edited posting already has, set by DownloadExistingPhotosTask;
     * collectRemainingPreviousPhotosInfo walks photo numbers 1 up to this value.
     */
    int n_existing_photos = 0;


    /**
     * Photo number i (1-based) maps to row (i-1)/N_PHOTO_COLUMNS and column (i-1)%N_PHOTO_COLUMNS;
     * with 2 columns, photo 3 lands in row 1, column 0.
     */
    int N_PHOTO_COLUMNS = 2;         // these 2 parameters define the number of photo columns and rows
    int N_PHOTO_ROWS = 2;

    /**
     * Bounds handed to Globals.read_and_scale_image before each photo is JPEG-encoded for upload.
     */
    int MAX_WIDTH = 900;
    int MAX_HEIGHT = 900;

    /**
     * Occupied photo cells keyed "row:column"; the value is the cache file path of a newly added
     * photo, or the literal "existing_image" for one already on the server. Having a key is what
     * marks a cell as taken.
     */
    HashMap<String,String> imgExists;
    /**
     * Colon-joined numbers of photos uploaded successfully in the current submit, for example
     * "1:3"; cleared at the start of each upload run.
     */
    String photo_list = "";
    /**
     * Selects which center server receives the listing; worked out from device coordinates for a
     * new posting, taken from the record when editing.
     */
    int center_id = 1;



    /**
     * Positions in the key order of Globals.cpro_categories and in the chosen category's list; -1
     * means nothing chosen. Subcategory positions start at 1 because list entry 0 is never
     * offered.
     */
    int i_selected_category = -1;
    int i_selected_subcategory = -1;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.posting_cpro);

        pBlockId = 1;

        prefetchedListing = new HashMap<>();
        imgExists = new HashMap<>();

        DENSITY = getResources().getDisplayMetrics().density;

        // Edit mode is asked for by a non-empty Globals.editPostingInfo; parsing clears that
        // string so the next opening starts as a new posting.
        IN_EDITING = Globals.editPostingInfo.length()>0;



        if (IN_EDITING) {
            parsePrefetchedListingInformation();
            // A record without posting_id gives nothing to update, so the screen falls back to
            // new-posting mode.
            if (!prefetchedListing.containsKey("posting_id"))
                IN_EDITING = false;
        }

        if (IN_EDITING)
            ((TextView) findViewById(R.id.title)).setText("Edit Posting");

        // Must follow the mode decision, since edit mode reuses the record's id and new mode makes
        // a random one.
        posting_id = !IN_EDITING?new_posting_id():prefetchedListing.get("posting_id");

        // Reads photo_info from the record when editing, so it has to run after parsing and after
        // the mode is final.
        img_server_ip = get_image_server_ip();


        // Window width feeds the PHOTO_L calculation in addPhotoBlock, so it is read before
        // adPostingPage builds the grid.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        this.window_w = size.x;

        center_id = Globals.center_id_by_coordinates(Globals.deviceLatitude, Globals.deviceLongitude);

        if (IN_EDITING) {
            // when editing, the posting keeps the center_id stored in its record
            center_id = Globals.parseBoundedInteger(prefetchedListing.get("center_id"), 0, 0, Integer.MAX_VALUE);

            // The main screen is started here, but the rest of onCreate still runs.
            if (center_id==0) {
                // center_id is not defined
                returnToTheMainScreen();
            }

        }

        topBarTitle = (TextView) findViewById(R.id.title);

        back = (Button) findViewById(R.id.back);
        back.setOnClickListener(this);

        exit = (Button) findViewById(R.id.exit);
        exit.setOnClickListener(this);

        dataLayout = (RelativeLayout) findViewById(R.id.dataLayout);
        postPageLayout = (RelativeLayout) findViewById(R.id.postPageLayout);
        postPageScroll = (ScrollView) findViewById(R.id.postPageScroll);
        progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);

        // The overlay is shown and hidden again within this same call, around starting the cache
        // cleanup.
        progressLayout.setVisibility(View.VISIBLE);
        progressText = (TextView) findViewById(R.id.progressText);

        // A random value cast to int and followed by the current milliseconds forms
        // Globals.postingUniqueId for this screen session.
        double random_value = 1073741813 + 1073741823d*Math.random();

        int x = (int)random_value;

        Globals.postingUniqueId = x+""+System.currentTimeMillis();


        // Cache cleanup runs on the thread pool at the same time as the form is built; it deletes
        // only files whose names match its prefixes.
        CleanPhotoCacheTask cleanPhotoCacheTask = new CleanPhotoCacheTask();
        cleanPhotoCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        progressLayout.setVisibility(View.INVISIBLE);

        // Builds all rows; in edit mode it also resolves categories and starts downloading
        // existing thumbnails.
        adPostingPage();


        // keep the soft keyboard hidden when the page opens //
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        // Reusing the current browsing categories puts their codes into prefetchedListing and
        // resolves them the way edit mode does; the flag is reset just after so it takes effect
        // only once.
        if (Globals.useCurrentCategoriesForPosting) {
            prefetchedListing.put("categ", Globals.options.cProSelectedMainCategory.code);
            prefetchedListing.put("subcat", Globals.options.cProSelectedCategory.code);
            adjustCategoriesInEditing();
        }

        Globals.useCurrentCategoriesForPosting = false;
    }

    // ============================================================================
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    // ============================================================================
    @Override
    public void onResume() {
        super.onResume();
    }

    // ============================================================================
    // ============================================================================
    public void onClick(View v) {

        // Back only finishes this activity; exit brings the main screen forward with CLEAR_TOP.
        if (v.getId()==R.id.back)
            finish();
        else if (v.getId()==R.id.exit)
            returnToTheMainScreen();

    }

    private void adPostingPage() {

        // Each builder returns its row id, which the next row uses as its BELOW anchor, so the
        // call order is the on-screen order; -1 marks the first row, which gets no anchor.
        // addEditText also reads the previous row's tag, so the field after Title gets tighter top
        // padding.
        int lastview_id = -1;
        lastview_id = addSelector("Category", lastview_id);
        lastview_id = addSelector("Subcategory", lastview_id);
        lastview_id = addEditText("Title", lastview_id);
        lastview_id = addEditText("Price", lastview_id);
        lastview_id = addEditText("Bedrooms", lastview_id);
        lastview_id = addEditText("Bathrooms", lastview_id);
        lastview_id = addEditText("Description", lastview_id);
        lastview_id = addPhotoBlock(lastview_id);
        // add "Post" button
        addPostingButton(lastview_id);



        // required to display views //
        postPageLayout.setVisibility(View.VISIBLE);
        dataLayout.setVisibility(View.VISIBLE);


        // Category resolution sets selector labels through their tags, so it can only run after
        // the selector rows exist.
        if (IN_EDITING)
            adjustCategoriesInEditing();




        // photo_info has the form "count:host"; a record starting with "0:" has no photos, so
        // nothing is downloaded. For "3:host", three thumbnails are fetched.
        if (IN_EDITING && prefetchedListing.containsKey("photo_info")) {
            // download thumbnails for existing photos
            String photos_record = prefetchedListing.get("photo_info");
            if (!photos_record.startsWith("0:")) {
                downloadPreviousPhotos(photos_record);
            }
        }


    }

    /**
     * Posting to the scroll view's queue delays the smooth scroll until after pending layout, so
     * the target y is measured on the laid-out page.
     */
    private void scrollPageToY(final int y) {
        postPageScroll.post(new Runnable() {
            @Override
            public void run() {
                postPageScroll.smoothScrollTo(0, y);
            }
        });
    }




    // ============================================================================
    public int addPostingButton(int last_view_id) {

        // The tags "postButtonHolder", ":b" and ":p" let hideShowSubmitButton swap the button for
        // the spinner while an upload runs.
        RelativeLayout row = new RelativeLayout(this);
        int row_id = Globals.nextViewId();
        row.setId(row_id);
        row.setTag("postButtonHolder");
        row.setPadding(Globals.dpPixels(20), Globals.dpPixels(60), Globals.dpPixels(20), Globals.dpPixels(60));


        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (last_view_id != -1) {
            lp.addRule(RelativeLayout.BELOW, last_view_id);
        }


        postPageLayout.addView(row, lp);

        final Button posting = new Button(PostAnAd_cPro.this);
        posting.setId(Globals.nextViewId());
        posting.setTag("postButtonHolder:b");
        posting.setBackgroundColor(ContextCompat.getColor(this,R.color.cpro_purple));
        posting.setText("Post");
        posting.setTextColor(Color.WHITE);
        posting.setGravity(Gravity.CENTER);
        posting.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Globals.dpPixels(50));
        lp1.setMargins(0, 0, 0, 0);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);

        row.addView(posting, lp1);

        ProgressBar submitProgress = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        submitProgress.setId(Globals.nextViewId());
        submitProgress.setTag("postButtonHolder:p");

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT);

        submitProgress.setIndeterminate(true);

        row.addView(submitProgress, lp2);

        // The spinner stays hidden until UploadPostingTask starts.
        submitProgress.setVisibility(View.GONE);

        posting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The keyboard is closed before validation, so any error dialog is not covered by
                // it.
                Globals.hide_keyboard(PostAnAd_cPro.this);
                postButtonClicked();

            }

        });


        return row_id;
    }

    // ============================================================================
    private void postButtonClicked() {

        String errMsg = "";

        // Fields are found by the ":e" tags set in addEditText; the null checks let validation run
        // with empty strings if a field is not found.
        EditText titleField = (EditText) postPageLayout.findViewWithTag("Title:e");
        EditText descriptionField = (EditText) postPageLayout.findViewWithTag("Description:e");

        // The checks that follow report only the first failure, in this order: category,
        // subcategory, title longer than 2 characters, description of at least 15 characters. A
        // title "Hi" fails with length 2, and a 14-character description fails.
        String titleStr = "";
        if (titleField!=null)
            titleStr = titleField.getText().toString();

        String descriptionStr = "";
        if (descriptionField!=null)
            descriptionStr = descriptionField.getText().toString();

        // check posting requirements
        if (i_selected_category<0 || getCategoryCode().equals(""))
            errMsg = "Please select a category to post to.";
        else if (i_selected_subcategory<0 || getSubCategoryCode().equals(""))
            errMsg = "Please select a subcategory that best matches your posting.";
        else if (titleStr.length()<=2)
            errMsg = "Please enter a title for your posting.";
        else if (descriptionStr.length()<15)
            errMsg = "Your description is too short. Please elaborate.";


        // one mandatory photo
        String cat_code = getCategoryCode();
        // The photo rule applies only to new postings in category "sss" with no occupied cell and
        // no earlier error; in edit mode it is skipped entirely, and subcategories "waa", "wan"
        // and "tia" are exempt.
        String subcat_code = getSubCategoryCode();

        // these subcategories are exempt from the photo requirement //
        if (!IN_EDITING && imgExists.size()==0 && errMsg.length()==0 && cat_code.equals("sss")
                && (!subcat_code.equals("waa")) && (!subcat_code.equals("wan")) && (!subcat_code.equals("tia")))
            errMsg = "At least one photo is required for posting to this category.";

        // Any message stops the submit here; alert id 1 has no follow-up action in onDialogDone.
        if (errMsg.length()>0) {
            errorMessageDialog(errMsg);
        } else {

            // "s" carries the account session id; cat and subcat are the short codes, not display
            // names.
            final HashMap<String, String> postDataParams = new HashMap<>();

            postDataParams.put("s", Globals.cProAccount.session_id);
            postDataParams.put("cat", cat_code);
            postDataParams.put("subcat", subcat_code);
            postDataParams.put("title", titleStr);
            postDataParams.put("text", descriptionStr);


            // collect detailed parameters like price/bedrooms/bathrooms
            String[] f = {"Price", "Bedrooms", "Bathrooms"};
            // Price, Bedrooms and Bathrooms go out as item_price, item_bedrooms and
            // item_bathrooms, and only when non-empty and not hidden for the chosen category;
            // Bedrooms typed in and then hidden by a category change is not sent.
            for (String fStr : f) {

                EditText field = (EditText) postPageLayout.findViewWithTag(fStr +":e");

                if (field!=null && !field.getText().toString().equals("") && !isFieldHidden(cat_code, fStr)) {

                    String fValue = field.getText().toString();
                    String fCode = fStr.toLowerCase();

                    postDataParams.put("item_"+fCode, fValue);
                }
            }


            // in_editing is "1" for an update of an existing posting and "0" for a new one.
            postDataParams.put("posting_id", posting_id);
            postDataParams.put("in_editing", IN_EDITING?"1":"0");




            // ready to send posting information to server //
            UploadPostingTask uploadPostingTask = new UploadPostingTask();

            // The map is the task's only argument; the task adds photo_info, center_id and
            // timestamp to it as it goes.
            uploadPostingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postDataParams);

        }

    }



    // ============================================================================
    private String collectRemainingPreviousPhotosInfo() {

        // Builds the colon-joined 1-based numbers of server photos still shown; with three
        // existing photos and photo 2 removed, the result is "1:3". A cell whose old photo was
        // replaced by a new file no longer holds "existing_image" and is left out.
        String remainingPhotos = "";

        // we collect photos that have a tag "existing_image" and were not deleted from this posting //
        for (int i = 1; i <= n_existing_photos; i++) {

            int row = (i-1) / N_PHOTO_COLUMNS;
            int column = (i-1) % N_PHOTO_COLUMNS;

            // Photo numbers past the grid are skipped; with a 2x2 grid, photo 5 would map to row
            // 2.
            if (row<N_PHOTO_ROWS) {

                String photo_id = row + ":" + column;

                if (imgExists.containsKey(photo_id)
                        && imgExists.get(photo_id).equals("existing_image")) {

                    if (remainingPhotos.length()>0)
                        remainingPhotos += ":";
                    remainingPhotos += i;
                }
            }

        }

        return remainingPhotos;
    }


    // ============================================================================
    private class UploadPostingTask extends AsyncTask<HashMap<String, String>, Void, String> {

        @Override
        public void onPreExecute()
        {

            // Hiding the button while the task runs stops a second submit from starting another
            // upload.
            hideShowSubmitButton(true);

            progressText.setText("transmitting data / photos...");
            progressLayout.setVisibility(View.VISIBLE);

        }

        @Override
        public String doInBackground(HashMap<String, String>... params)
        {
            String result = "";

            HashMap<String, String> postDataParams = params[0];

            // The blocking check comes first, so a blocked new posting uploads no photos at all.
            String postingBlockedMessage = checkPostingBlocking(postDataParams);

            if (postingBlockedMessage.length()>0) {

                result = "error:" + postingBlockedMessage;

            } else {


                // Reset so a retried submit does not add to the list left by an earlier run.
                photo_list = "";
                int i_photo;

                for (int i_row = 0; i_row < N_PHOTO_ROWS; i_row++) {
                    for (int i_column = 0; i_column < N_PHOTO_COLUMNS; i_column++) {

                        String photo_id = "" + i_row + ":" + i_column;

                        if (imgExists.containsKey(photo_id)) {

                            String absolute_filename = imgExists.get(photo_id);

                            // Photo numbers are 1-based in row-major order: row 1, column 0 with 2
                            // columns gives 1*2+1+0 = 3.
                            i_photo = i_row * N_PHOTO_COLUMNS + 1 + i_column;

                            // Photos already on the server are not sent again; uploadImage adds
                            // the number to photo_list only when the server answers "result:ok".
                            if (!absolute_filename.equals("existing_image"))
                                uploadImage(absolute_filename, i_photo);

                        }
                    }
                }


                boolean pd_posted = false;

                // Server photos the user kept, reported beside the new uploads so the image server
                // can keep them.
                String save_ph_list = collectRemainingPreviousPhotosInfo();

                // Total photo count: photo_list "1:3" and save_ph_list "2" give 2+1 = 3, later
                // stored as photo_info "3:<host>".
                int n_photos = 0;
                if (photo_list.length() > 0)
                    n_photos += photo_list.split(":").length;
                if (save_ph_list.length() > 0)
                    n_photos += save_ph_list.split(":").length;


                // Progress row labelled "publishing", since photo number 0 selects that text in
                // addProgressBlock.
                addProgressBlock(pBlockId, 0);

                // transmit the uploaded and the kept photo lists to the image server //
                HashMap<String, String> pdPostData = new HashMap<>();

                pdPostData.put("photo_list", photo_list);
                pdPostData.put("save_ph_list", save_ph_list);
                pdPostData.put("posting_id", posting_id);
                pdPostData.put("user_id", Globals.cProAccount.user_id);
                pdPostData.put("user_has_photo", Globals.cProAccount.has_photo+"");


                String url = "http://" + img_server_ip + "/i/pd.x";

                String postResponse = cProHttp.makeRequest("POST", url, pdPostData, false);

                if (postResponse.startsWith("result:ok"))
                    pd_posted = true;

                if (!pd_posted)
                    result = "error:Server is not responding. Please try again in a few minutes.";

                // The count and host are sent with the listing, in the same "count:host" form that
                // edit mode reads back later.
                postDataParams.put("photo_info", n_photos + ":" + img_server_ip);



                // The center server is contacted only if the photo list report was accepted.
                if (!result.startsWith("error:")) {

                    // posting on the appropriate cPro center server //
                    url = "https://s" + center_id + ".marketplace.example/t/np.x";

                    postResponse = cProHttp.makeRequest("POST", url, postDataParams, false);
                }

                // Expects a reply of exactly "result:<value>", for example "result:1700" giving t
                // = "1700"; any other shape leaves t empty, and an empty t yields the error
                // message below.
                String t = "";
                String[] c = postResponse.split(":");
                if (c.length==2) {
                    if (c[0].equals("result") && c[1].length()>0)
                        t = c[1];
                }

                if (t.length()==0)
                    result = "error:Server is not responding. Please try again in about 10 minutes.";


                // The account server gets the listing with center_id and the timestamp from the
                // center reply; only a reply starting with "error:" changes the result.
                if (t.length()>0) {

                    postDataParams.put("center_id", center_id+"");
                    postDataParams.put("timestamp", t);

                    url = "https://" + Globals.CPA_HTTP + "/a/nup.x";

                    postResponse = cProHttp.makeRequest("POST", url, postDataParams, false);
                    if (postResponse.startsWith("error:"))
                        result = postResponse;

                }

                // Stops the "publishing" row with the current counter value, then advances the
                // counter.
                stopProgressIndicator(pBlockId++);


            }

            return result;
        }

        @Override
        public void onPostExecute(String result)
        {

            progressLayout.setVisibility(View.INVISIBLE);
            hideShowSubmitButton(false);


            String finalMessage;


            // The "error:" prefix is removed so only the server or local message is shown.
            if (result.startsWith("error:")) {
                finalMessage = result.replace("error:", "");
            } else {
                if (!IN_EDITING)
                    finalMessage = "Thank you for posting to cPro Marketplace.";
                else
                    finalMessage = "Your posting has been updated.";


                // Local broadcast "recordEvent" with eventType "7" for a new posting and "8" for
                // an edit; it is sent only on success.
                LocalBroadcastManager.getInstance(PostAnAd_cPro.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", (!IN_EDITING?"7":"8")));

            }

            // "Server is not responding" errors use alert 3, which opens MyPostings_cPro on OK;
            // every other outcome, including other errors, uses alert 2, which returns to the main
            // screen on OK.
            if (result.startsWith("error:") && result.contains("Server is not responding"))
                displayAlert(3, "", finalMessage, true, false);
            else
                displayAlert(2, "", finalMessage, true, false);

        }
    }



    // ============================================================================
    private void uploadImage(String absolute_filename, int i_photo) {


        // Called from the upload task's background thread; the image is read and scaled within
        // MAX_WIDTH x MAX_HEIGHT before encoding.
        Bitmap scaledImageBitmap = Globals.read_and_scale_image(absolute_filename, MAX_WIDTH, MAX_HEIGHT);

        String base64encoded = "";

        if (scaledImageBitmap!=null) {


            try {

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                // Encoded as JPEG at quality 100, then Base64 with DEFAULT flags, which break the
                // output into lines.
                scaledImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();

                base64encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);


            } catch (Exception e) {
            }



        }



        // A photo that could not be read or encoded is not sent and gets no progress row.
        if (base64encoded.length()>0) {

            addProgressBlock(pBlockId, i_photo+1);


            HashMap<String, String> postDataParams = new HashMap<>();

            postDataParams.put("posting_id", posting_id);
            // Sent as a data URI with tag "image<n>", for example "image3" for photo 3, matching
            // the numbers later listed in photo_list.
            postDataParams.put("image", "data:image/jpeg;base64," + base64encoded);
            postDataParams.put("tag", "image" + i_photo);

            String url = "http://" + img_server_ip + "/i/pi.x";

            String postResponse = cProHttp.makeRequest("POST", url, postDataParams, false);

            // A failed upload is left out of photo_list, so it is also missing from the count
            // reported to the servers.
            if (postResponse.startsWith("result:ok")) {
                if (photo_list.length()>0)
                    photo_list += ":";
                photo_list += i_photo;
            }



        }





        stopProgressIndicator(pBlockId++);

    }

    /**
     * Runs once per screen opening and deletes leftover temporary images and cache images older
     * than two days from the image directory, with their MediaStore rows.
     */
    private class CleanPhotoCacheTask extends AsyncTask<Void, Void, String> {

        @Override
        public void onPreExecute() {

        }

        @Override
        public String doInBackground(Void... params) {


            // Falls back to app-private storage when Globals returns no image directory, the same
            // choice made when cache files are created.
            File img_dir = Globals.getImageStorageDirectory(PostAnAd_cPro.this);
            if (img_dir==null)
                img_dir = PostAnAd_cPro.this.getFilesDir();


            File[] files = img_dir.listFiles();
            if (files!=null) {

                for (File f : files) {

                    if (f.exists()) {
                        String filename = f.getName();

                        // files with these prefixes in their names [tmp_camera | tmp_download | post_image]
                        // are temporary files that should not have remained, so we just delete them
                        if (filename.startsWith("tmp_camera") || filename.startsWith("tmp_download") || filename.startsWith("post_image")) {

                            // Files with the temporary prefixes are removed whatever their age.
                            f.delete();
                            // The matching MediaStore row is removed too, so the gallery does not
                            // list a file that no longer exists.
                            deleteImageFileRecord(f);

                        } else if (filename.startsWith(Globals.BASE_CACHE_IMG_NAME)) {

                            // cached images are named <base>.<timestamp>.<random>.jpg
                            // we delete them if they are older than 2 days
                            String[] t = filename.split("\\.");
                            // Names without at least three dot-separated parts carry no timestamp
                            // and are kept.
                            if (t.length > 2) {
                                long fileTimestamp = Globals.parseBoundedLong(t[1], 0, 0, Long.MAX_VALUE); // t[1] is the timestamp in seconds
                                long currentTimestamp = System.currentTimeMillis() / 1000L;
                                long deltaT = currentTimestamp - fileTimestamp;

                                // 60*60*24*2 = 172800 seconds; a file stamped 200000 seconds ago
                                // is deleted, one stamped 100000 seconds ago is kept.
                                final long maxDelta = 60 * 60 * 24 * 2; // 2 days

                                if (deltaT > maxDelta) {

                                    f.delete();
                                    deleteImageFileRecord(f);

                                }
                            }



                        }
                    }
                }
            }


            return "";

        }


        @Override
        public void onPostExecute(String result)
        {

        }
    }


    // ============================================================================
    private boolean has_photo(int i_row, int i_column) {

        // A cell counts as occupied whatever its value, so "existing_image" cells and new-file
        // cells block placement alike.
        String photo_id = i_row+":"+i_column;

        return imgExists.containsKey(photo_id);

    }

    // ============================================================================
    private int addPhotoBlock(int previousViewId) {



        int inner_spacer = 6;
        int side_spacer = Globals.dpPixels(20);


        // Cell side from window width: with width 1080 and 20dp = 60px, (1080-6)/2 - 60 = 537 - 60
        // = 477 pixels.
        PHOTO_L = (window_w - inner_spacer)/N_PHOTO_COLUMNS - side_spacer;



        RelativeLayout row = new RelativeLayout(PostAnAd_cPro.this);
        row.setTag("Photos");
        int row_id = Globals.nextViewId();
        row.setId(row_id);
        row.setPadding(0, Globals.dpPixels(30), 0, 0);


        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


        if (previousViewId != -1) {
            lp.addRule(RelativeLayout.BELOW, previousViewId);
        }


        postPageLayout.addView(row, lp);





        TextView photoBlockLabel = new TextView(PostAnAd_cPro.this);

        photoBlockLabel.setText("Photos:");
        photoBlockLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        photoBlockLabel.setTextColor(Color.parseColor("#888888"));
        photoBlockLabel.setId(Globals.nextViewId());


        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        int l_pad = Globals.dpPixels(20);
        int b_pad = Globals.dpPixels(4);
        lp1.setMargins(l_pad, 0, 0, b_pad);

        row.addView(photoBlockLabel, lp1);



        RelativeLayout photos = new RelativeLayout(PostAnAd_cPro.this);


        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp2.addRule(RelativeLayout.BELOW, photoBlockLabel.getId());

        row.addView(photos, lp2);


        // Rows stack BELOW the previous row, and cells sit RIGHT_OF the previous cell;
        // prev_block_id is used only when the column is above 0, so each row's first cell has no
        // horizontal anchor.
        int prev_row_id = -1;
        int prev_block_id = -1;

        for (int i_row=0; i_row<N_PHOTO_ROWS; i_row++) {

            RelativeLayout photoRow = new RelativeLayout(PostAnAd_cPro.this);
            int photo_row_id = Globals.nextViewId();
            photoRow.setId(photo_row_id);

            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (i_row>0)
                lp3.addRule(RelativeLayout.BELOW, prev_row_id);

            photos.addView(photoRow, lp3);

            prev_row_id = photo_row_id;

            for (int i_column=0; i_column<N_PHOTO_COLUMNS; i_column++) {

                // Only the first column gets a right margin, and every row but the last gets a
                // bottom margin, giving a 6px gap between cells.
                int right_margin = 0;
                if (i_column==0)
                    right_margin = inner_spacer;

                int bottom_margin = 0;
                if (i_row<(N_PHOTO_ROWS-1))
                    bottom_margin = inner_spacer;


                // photo_id "row:column" is the imgExists key; the tag suffixes ":l", ":p" and ":x"
                // mark the add icon, the photo display and its remove button inside the cell.
                final String photo_id = ""+i_row+":"+i_column;
                final String photoBlockTag = "photoBlock:"+photo_id;


                final RelativeLayout photoBlock = new RelativeLayout(PostAnAd_cPro.this);
                int b_id = Globals.nextViewId();
                photoBlock.setId(b_id);
                photoBlock.setTag(photoBlockTag);
                photoBlock.setBackgroundColor(Color.parseColor("#f5f5f5"));

                RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(PHOTO_L, PHOTO_L);
                lp4.setMargins(0, 0, right_margin, bottom_margin);
                if (i_column>0)
                    lp4.addRule(RelativeLayout.RIGHT_OF, prev_block_id);

                photoRow.addView(photoBlock, lp4);

                // Tapping an empty cell opens the camera or gallery choice for that cell.
                photoBlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addPhoto(photo_id);
                    }
                });

                ImageView addPhotoIcon = new ImageView(PostAnAd_cPro.this);
                addPhotoIcon.setId(Globals.nextViewId());
                addPhotoIcon.setTag(photoBlockTag +":l");
                addPhotoIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_add_a_photo_gray_24dp, null));
                RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(Globals.dpPixels(24),Globals.dpPixels(24));
                lp5.addRule(RelativeLayout.CENTER_IN_PARENT);
                addPhotoIcon.setLayoutParams(lp5);
                photoBlock.addView(addPhotoIcon);


                LayoutInflater inflater = LayoutInflater.from(PostAnAd_cPro.this);

                // camera-gallery selector //
                final RelativeLayout cameraGalleryButtonsBlock = (RelativeLayout) inflater.inflate(R.layout.camera_gallery_selector_block, null, false);
                // Handlers for both buttons are fixed here; addPhoto only shows and animates the
                // block.
                photoBlock.addView(cameraGalleryButtonsBlock);

                RelativeLayout cameraBlock = (RelativeLayout) cameraGalleryButtonsBlock.findViewById(R.id.cameraBlock);
                cameraBlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectImageWithCamera();
                    }
                });

                RelativeLayout galleryBlock = (RelativeLayout) cameraGalleryButtonsBlock.findViewById(R.id.galleryBlock);
                galleryBlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectImage();
                    }
                });

                // image display block //
                RelativeLayout photoDisplayBlock = (RelativeLayout) inflater.inflate(R.layout.image_display_block, null, false);
                // The display block sits above the icon and selector and is made visible only once
                // a photo is placed in the cell.
                photoDisplayBlock.setTag(photoBlockTag +":p");
                RelativeLayout photoXButton = (RelativeLayout) photoDisplayBlock.findViewById(R.id.photoXButton);
                photoXButton.setTag(photoBlockTag +":x");
                photoBlock.addView(photoDisplayBlock);


                photoDisplayBlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Strips the tag down to the cell key: "photoBlock:1:0:p" becomes "1:0".
                        photo_id_to_remove = v.getTag().toString()
                                .replace("photoBlock:","")
                                .replace(":p","");
                        // Alert id 6 calls removePhoto when confirmed; on cancel the photo stays.
                        displayAlert(6, "", "Remove this photo?", true, true);
                    }
                });


                prev_block_id = b_id;
            }
        }

        return row_id;
    }

    // ============================================================================
    private void addPhoto(String photo_id)  {

        // Closes the selector of any other cell so at most one is open.
        resetPhotoBlocksAppearance();
        Globals.removeKeyboards(PostAnAd_cPro.this);

        boolean camera_available = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

        // Without a camera the gallery opens at once, and selecting_photo_row/column are not
        // changed, so placeNewImage uses the earlier cell or the first free one.
        if (!camera_available) {

            // without a camera go straight to the gallery //
            selectImage();


        } else {

            String c[] = photo_id.split(":");
            if (c.length==2) {

                // Parts that fail parsing come back as the -1 passed in and are rejected just
                // below.
                int i_row = Globals.parseBoundedInteger(c[0], -1, -1, Integer.MAX_VALUE);
                int i_column = Globals.parseBoundedInteger(c[1], -1, -1, Integer.MAX_VALUE);


                if (i_row != -1 && i_column != -1) {

                    // The tapped cell is stored before the selector shows, so the next picked or
                    // captured image is placed there if it is still empty.
                    selecting_photo_row = i_row;
                    selecting_photo_column = i_column;

                    final String photoBlockTag = "photoBlock:" + i_row + ":" + i_column;

                    final RelativeLayout photoBlock = (RelativeLayout) postPageLayout.findViewWithTag(photoBlockTag);
                    ImageView addPhotoIcon = (ImageView) photoBlock.findViewWithTag(photoBlockTag + ":l");
                    addPhotoIcon.setVisibility(View.INVISIBLE);

                    final RelativeLayout cameraGallerySelectorBlock = (RelativeLayout) photoBlock.findViewById(R.id.cameraGallerySelectorBlock);

                    // The selector starts transparent and squeezed flat and grows to full width
                    // and opacity over 250 ms.
                    cameraGallerySelectorBlock.setAlpha(0f);
                    cameraGallerySelectorBlock.setVisibility(View.VISIBLE);
                    cameraGallerySelectorBlock.setScaleX(0.001f);

                    cameraGallerySelectorBlock.animate()
                            .scaleX(1f)
                            .alpha(1f)
                            .setDuration(250)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                }
                            });

                }

            }
        }
    }

    // ============================================================================
    private void resetPhotoBlocksAppearance() {


        // Looks up every cell by tag, so it must run only after addPhotoBlock has built the grid.
        for (int i_row=0; i_row<N_PHOTO_ROWS; i_row++) {

            for (int i_column=0; i_column<N_PHOTO_COLUMNS; i_column++) {

                final String photo_id = ""+i_row+":"+i_column;
                final String photoBlockTag = "photoBlock:"+photo_id;

                final RelativeLayout photoBlock = (RelativeLayout) postPageLayout.findViewWithTag(photoBlockTag);
                ImageView addPhotoIcon = (ImageView) photoBlock.findViewWithTag(photoBlockTag +":l");
                addPhotoIcon.setVisibility(View.VISIBLE);

                final RelativeLayout cameraGallerySelectorBlock = (RelativeLayout) photoBlock.findViewById(R.id.cameraGallerySelectorBlock);
                cameraGallerySelectorBlock.setVisibility(View.GONE);

            }
        }

    }


    // ============================================================================
    public int addEditText(final String titleStr, int last_view_id) {



        // The previous row's tag chooses the top padding; rows are looked up by id, so
        // last_view_id must be a row this screen added.
        String previousTag = "";
        if (last_view_id != -1) {
            RelativeLayout prevView = (RelativeLayout) postPageLayout.findViewById(last_view_id);
            previousTag = (String) prevView.getTag();
        }

        int topPad;
        if (previousTag.equals("Title")) {
            // the Title row already has its counter below the field
            topPad = Globals.dpPixels(7);
        } else {
            topPad = Globals.dpPixels(20);
        }



        RelativeLayout row = new RelativeLayout(PostAnAd_cPro.this);
        int row_id = Globals.nextViewId();
        row.setId(row_id);
        // The row tag is the field name, for example "Price"; resetInputParameters and the Title
        // counter find rows by it.
        row.setTag(titleStr);
        row.setPadding(Globals.dpPixels(15), topPad, Globals.dpPixels(15), 0);



        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (last_view_id != -1) {
            lp.addRule(RelativeLayout.BELOW, last_view_id);
        }


        postPageLayout.addView(row, lp);

        // At build time no category is chosen, so the code is "" and isFieldHidden treats it as
        // "sss": Bedrooms and Bathrooms start hidden, Price starts visible.
        boolean hidden = isFieldHidden(getCategoryCode(), titleStr);

        row.setVisibility( hidden?View.GONE:View.VISIBLE);

        TextInputLayout textInputLayout = new TextInputLayout(PostAnAd_cPro.this);
        textInputLayout.setId(Globals.nextViewId());
        textInputLayout.setTag(titleStr + ":t");
        // The same hint choices appear in resetInputParameters; both places must change together
        // to keep hints consistent after a category change.
        if (getCategoryCode().equals("ppp") && titleStr.equals("Price"))
            textInputLayout.setHint("Age");
        else if (getCategoryCode().equals("hhh") && titleStr.equals("Price"))
            textInputLayout.setHint("Price/rent");
        else
            textInputLayout.setHint(titleStr);

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        row.addView(textInputLayout, lp1);




        final EditText field = new EditText(PostAnAd_cPro.this);
        field.setId(Globals.nextViewId());
        field.setTag(titleStr + ":e");
        field.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // The field's own hint is emptied and transparent so only the TextInputLayout's floating
        // label is shown.
        field.setHintTextColor(Color.parseColor("#00ffffff"));
        field.setHint("");

        // Only Description may span several lines, up to 10; every other field stays on one line.
        if (!titleStr.equals("Description"))
            field.setMaxLines(1);
        else
            field.setMaxLines(10);

        // The three numeric fields get a number keyboard; Description gets multi-line text input.
        if (titleStr.equals("Price") || titleStr.equals("Bedrooms") || titleStr.equals("Bathrooms"))
            field.setInputType(InputType.TYPE_CLASS_NUMBER);
        else if (titleStr.equals("Description"))
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        else
            field.setInputType(InputType.TYPE_CLASS_TEXT);


        LinearLayout.LayoutParams lpE = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        textInputLayout.addView(field, lpE);


        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    Rect elementBounds = new Rect();

                    // scroll to the field's wrapping row, which may sit one level further up

                    View parent = ((View) v.getParent().getParent());
                    if (!(parent instanceof RelativeLayout))
                        parent = ((View) parent.getParent());
                    RelativeLayout row = (RelativeLayout) parent;



                    row.getHitRect(elementBounds);

                    // Hit-rect top is relative to postPageLayout, which fills the scroll view, so
                    // it serves directly as the scroll target.
                    scrollPageToY(elementBounds.top);

                }
            }
        });

        // Edit mode prefills from the record, keyed by the lowercased field name, with Description
        // read from "text"; for example "Bedrooms" reads "bedrooms".
        if (IN_EDITING) {
            String key = titleStr.toLowerCase();
            if (key.equals("description"))
                key = "text";
            if (prefetchedListing.containsKey(key)) {
                // HTML entities are decoded first; then the escaped pair of line-break markers is
                // turned into one newline before the single markers, so a pair is not counted as
                // two breaks.
                String t = Html.fromHtml(prefetchedListing.get(key)).toString()
                        .replaceAll("\\\\\\\\r\\\\\\\\n", "\n")
                        .replaceAll("\\\\\\\\r", "\n")
                        .replaceAll("\\\\\\\\n", "\n");

                field.setText(t);
            }
        }



        if (titleStr.equals("Title")) {


            // The length filter stops input at MAX_TITLE_LEN, so the counter reaches the limit but
            // cannot pass it.
            field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_TITLE_LEN)});




            field.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // The row is found again by tag on each change; the counter inside it turns
                    // red at the limit and gray below it.
                    RelativeLayout row = (RelativeLayout) postPageLayout.findViewWithTag(titleStr);


                    TextView counter = (TextView) row.findViewWithTag(titleStr + ":c");
                    counter.setText(s.length() + "/" + MAX_TITLE_LEN);

                    if (s.length() >= MAX_TITLE_LEN) {
                        counter.setTextColor(Color.parseColor("#ff0000"));
                    } else {
                        counter.setTextColor(Color.parseColor("#888888"));
                    }
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });



            TextView counter = new TextView(PostAnAd_cPro.this);
            // Made after any prefill, so an edited title shows its real length at once, for
            // example "42/140".
            counter.setText("" + field.getText().toString().length() + "/" + MAX_TITLE_LEN);
            counter.setPadding(0, 0, Globals.dpPixels(3), 0);
            counter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            counter.setTextColor(Color.parseColor("#888888"));
            counter.setTag(titleStr + ":c");
            counter.setId(Globals.nextViewId());





            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The negative top margin pulls the counter up toward the field's bottom edge,
            // right-aligned with it.
            lp2.setMargins(0, Globals.dpPixels(-7), 0, 0);
            lp2.addRule(RelativeLayout.ALIGN_RIGHT, textInputLayout.getId());
            lp2.addRule(RelativeLayout.BELOW, textInputLayout.getId());


            row.addView(counter, lp2);
        }


        return row_id;
    }


    /**
     * Bedrooms and Bathrooms show only for "hhh"; Price shows for "sss", "hhh" and "ppp"; Title
     * and Description are never hidden. A code like "jjj" hides Price.
     */
    private boolean isFieldHidden(String catCode, String titleStr) {

        boolean is_hidden = false;

        // Any code that is not three characters, including "" when nothing is chosen, is handled
        // as "sss".
        if (catCode.length()!=3)
            catCode = "sss";                    // unknown category: treat it as "sss"

        if (titleStr.equals("Bedrooms") && !catCode.equals("hhh"))
            is_hidden = true;

        if (titleStr.equals("Bathrooms") && !catCode.equals("hhh"))
            is_hidden = true;

        if (titleStr.equals("Price") && !catCode.equals("sss") && !catCode.equals("hhh") && !catCode.equals("ppp"))
            is_hidden = true;

        return is_hidden;
    }


    // ============================================================================
    private String getCategoryCode() {


        // Category keys are "code :: name" strings; the part before " :: " is returned, for
        // example "abc" from "abc :: Name", or "" if the index or format does not fit.
        String s = "";

        if (i_selected_category != -1 && i_selected_category< Globals.cpro_categories.size()) {

            // The index is used on keySet().toArray(), so every lookup here assumes the map keeps
            // the same key order between calls.
            String[] c = ((String) Globals.cpro_categories.keySet().toArray()[i_selected_category]).split(" :: ");
            if (c.length == 2)
                s = c[0];

        }

        return s;
    }

    // ============================================================================
    private String getSubCategoryCode() {

        String s = "";

        if (i_selected_category != -1 && i_selected_category< Globals.cpro_categories.size()) {

            String categoryStr = (String) Globals.cpro_categories.keySet().toArray()[i_selected_category];


            // Subcategory entries use the same "code :: name" format; out-of-range positions give
            // "".
            if (i_selected_subcategory != -1 && i_selected_subcategory < Globals.cpro_categories.get(categoryStr).size()) {

                String[] c = Globals.cpro_categories.get(categoryStr).get(i_selected_subcategory).split(" :: ");

                if (c.length == 2)
                    s = c[0];

            }
        }

        return s;
    }


    // ============================================================================
    public int addSelector(final String titleStr, int previousViewId) {

        final RelativeLayout row = new RelativeLayout(PostAnAd_cPro.this);
        row.setTag(titleStr);
        int row_id = Globals.nextViewId();
        row.setId(row_id);
        row.setBackgroundResource(R.drawable.gray_border);

        row.setPadding(Globals.dpPixels(15), Globals.dpPixels(10), Globals.dpPixels(32), Globals.dpPixels(10));
        row.setMinimumWidth(Globals.dpPixels(200));


        // In edit mode the selector rows get zero height, no margin, are invisible and get no
        // arrow, so categories cannot be changed; the rows still exist as chain anchors and tag
        // holders.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, IN_EDITING?0:RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);


        int t_pad = IN_EDITING? 0:Globals.dpPixels(20);
        lp.setMargins(0, t_pad, 0, 0);

        if (previousViewId != -1) {
            lp.addRule(RelativeLayout.BELOW, previousViewId);
        }


        postPageLayout.addView(row, lp);



        if (IN_EDITING)
            row.setVisibility(View.INVISIBLE);







        // Tapping the row closes the keyboard and opens the option menu anchored to it.
        row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Globals.hide_keyboard(PostAnAd_cPro.this);
                onSwitchButtonClick(row, titleStr);
            }

        });


        TextView title = new TextView(PostAnAd_cPro.this);
        title.setText(titleStr);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        title.setTextColor(Color.parseColor("#000000"));
        title.setTag(titleStr+":t");
        title.setId(Globals.nextViewId());


        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp1.addRule(RelativeLayout.CENTER_VERTICAL);


        row.addView(title, lp1);


        ImageView arrowImg = new ImageView(this);
        arrowImg.setId(Globals.nextViewId());
        arrowImg.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_keyboard_arrow_down_black_24dp, null));

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(Globals.dpPixels(24),Globals.dpPixels(24));

        lp2.setMargins(0, Globals.dpPixels(10), Globals.dpPixels(5), 0);
        // The arrow is added to postPageLayout, a sibling of the row, which is why it can align to
        // the row's right and top edges by id.
        lp2.addRule(RelativeLayout.ALIGN_RIGHT, row.getId());
        lp2.addRule(RelativeLayout.ALIGN_TOP, row.getId());

        arrowImg.setLayoutParams(lp2);


        // The arrow exists only when categories can be changed.
        if (!IN_EDITING)
            postPageLayout.addView(arrowImg);

        return row_id;
    }

    // ============================================================================
    private String getCategoryList(String titleStr) {


        // Returns full "code :: name" strings joined with "_:_": every key for Category, or
        // entries from position 1 of the chosen category's list for Subcategory; "" if neither
        // applies.
        List<String> optionList = new ArrayList<>();



        if (titleStr.equals("Category")) {

            for (int i=0; i< Globals.cpro_categories.size(); i++) {
                String categoryName = (String) Globals.cpro_categories.keySet().toArray()[i];
                optionList.add(categoryName);
            }


        } else if (titleStr.equals("Subcategory") && Globals.cpro_categories.size()>0) {


            if (i_selected_category>=0 && i_selected_category<Globals.cpro_categories.size()) {

                String categoryStr = (String) Globals.cpro_categories.keySet().toArray()[i_selected_category];


                // Starting at 1 skips list entry 0, matching the position offsets the menu handler
                // and getSubCategoryCode use.
                for (int i=1; i< Globals.cpro_categories.get(categoryStr).size(); i++) {
                    String categoryName = Globals.cpro_categories.get(categoryStr).get(i);
                    optionList.add(categoryName);
                }

            }

        }

        return StringUtils.join(optionList, "_:_");

    }


    /**
     * Resets only the label; the subcategory index itself is cleared by the menu handler.
     */
    private void resetSubcategories() {
        RelativeLayout row = (RelativeLayout) postPageLayout.findViewWithTag("Subcategory");
        TextView title = (TextView) row.findViewWithTag("Subcategory:t");
        title.setText("Subcategory");

    }

    // ============================================================================
    public void onSwitchButtonClick(final View anchor, String titleStr) {


        // A subcategory cannot be picked before a category; this notice uses alert id 1, which has
        // no follow-up action.
        if (titleStr.equals("Subcategory") && i_selected_category<0)
            displayAlert(1, "", "Please select a Category first.", true, false);
        else {

            // Options arrive as one "_:_"-joined string and are split back into "code :: name"
            // entries.
            String[] cat = getCategoryList(titleStr).split("_:_");

            Context wrapper = new ContextThemeWrapper(PostAnAd_cPro.this, R.style.popupMenuStyle);
            PopupMenu popupMenu = new PopupMenu(wrapper, anchor);

            popupMenu.getMenuInflater().inflate(R.menu.popup_menu_simple, popupMenu.getMenu());


            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {


                    // The anchor is the selector row, so its tag ("Category" or "Subcategory")
                    // locates the label to update.
                    String tag = (String) anchor.getTag();

                    TextView title = (TextView) anchor.findViewWithTag(tag + ":t");

                    title.setText(item.getTitle());


                    if (anchor.getTag().equals("Category")) {

                        // find the category whose name matches the picked title //
                        for (int i = 0; i < Globals.cpro_categories.size(); i++) {
                            String categoryName = (String) Globals.cpro_categories.keySet().toArray()[i];

                            // Matches on " :: " plus the picked name; if several keys contain it,
                            // the last match wins. A new category also clears the subcategory
                            // index.
                            if (categoryName.contains(" :: " + item.getTitle())) {
                                i_selected_category = i;
                                i_selected_subcategory = -1;
                            }
                        }

                        // A category change resets the subcategory label and re-applies field
                        // visibility and the Price hint.
                        resetSubcategories();
                        resetInputParameters();
                    }

                    if (anchor.getTag().equals("Subcategory")) {

                        // a category is already selected by now //
                        String categoryStr = (String) Globals.cpro_categories.keySet().toArray()[i_selected_category];
                        // Position 1 upward, the same range the menu was built from, so the stored
                        // index matches getSubCategoryCode.
                        for (int i=1; i< Globals.cpro_categories.get(categoryStr).size(); i++) {
                            String subCategoryName = Globals.cpro_categories.get(categoryStr).get(i);
                            if (subCategoryName.contains(" :: " + item.getTitle()))
                                i_selected_subcategory = i;
                        }
                    }


                    return true;
                }
            });


            // Menu items show only the name after " :: "; entries without that separator are shown
            // whole.
            for (int i = 0; i < cat.length; i++) {
                String catName = cat[i];
                if (catName.contains(" :: ")) {
                    String cn[] = catName.split(" :: ");
                    if (cn.length == 2)
                        catName = cn[1];
                }
                popupMenu.getMenu().add(catName);
            }

            // The drag-to-open listener also lets a drag starting on the row open the menu.
            anchor.setOnTouchListener(popupMenu.getDragToOpenListener());
            popupMenu.show();

        }
    }


    // ============================================================================
    private void resetInputParameters() {


        // Sets the Price hint and the five rows' visibility from the current category code; every
        // row must exist, since they are looked up by tag.
        boolean inPersonals = getCategoryCode().equals("ppp");
        boolean inHousing = getCategoryCode().equals("hhh");

        TextInputLayout textInputLayout = (TextInputLayout) postPageLayout.findViewWithTag("Price:t");
        if (textInputLayout != null) {
            if (inPersonals)
                textInputLayout.setHint("Age");
            else if (inHousing)
                textInputLayout.setHint("Price/rent");
            else
                textInputLayout.setHint("Price");
        }

        // show/hide
        String[] f = { "Title", "Price", "Bedrooms", "Bathrooms", "Description" };
        // Hidden rows use GONE, so rows anchored BELOW them move up into the freed space.
        for (String titleStr : f) {
            RelativeLayout row = (RelativeLayout) postPageLayout.findViewWithTag(titleStr);
            boolean is_hidden = isFieldHidden(getCategoryCode(), titleStr);
            row.setVisibility(is_hidden?View.GONE:View.VISIBLE);
        }


    }

    /**
     * Shows the spinner in place of the Post button while hide is true, and the reverse when it is
     * false.
     */
    private void hideShowSubmitButton(boolean hide) {

        RelativeLayout row = (RelativeLayout) postPageLayout.findViewWithTag("postButtonHolder");
        Button submitButton = (Button) row.findViewWithTag("postButtonHolder:b");
        ProgressBar submitProgress = (ProgressBar) row.findViewWithTag("postButtonHolder:p");

        if (submitButton!=null)
            submitButton.setVisibility(hide?View.GONE:View.VISIBLE);

        if (submitProgress!=null)
            submitProgress.setVisibility(hide?View.VISIBLE:View.GONE);
    }

    private void errorMessageDialog(String message) {
        displayAlert(1, "", message, true, false);
    }

    /**
     * The dialog's tag is "alert:<id>", which onDialogDone parses: 1 is plain notice, 2 returns to
     * the main screen, 3 opens the postings list, 6 removes a photo.
     */
    private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
        AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
        adf.show(getFragmentManager().beginTransaction(), "alert:"+alert_id);
    }

    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {

        if (!cancelled && tag.startsWith("alert:")) {

            int alert_id = -1;
            try {
                // "alert:6" gives 6; a tag that cannot be parsed leaves -1 and nothing happens.
                alert_id = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception e) { /* nop */ }

            if (alert_id>=0) {
                switch (alert_id) {

                    case 2:     // return to main screen
                        returnToTheMainScreen();
                        break;

                    case 6:     // [Remove this photo?]
                        removePhoto();
                        break;

                    case 3:     // [Server is not responding. Please try again in a few minutes.]
                        // Opens MyPostings_cPro with CLEAR_TOP and SINGLE_TOP, then finishes this
                        // screen.
                        Intent i = new Intent(PostAnAd_cPro.this, MyPostings_cPro.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityForResult(i, 9023);

                        finish();
                        break;

                    default:
                        break;
                }
            }

        } else if (cancelled && tag.startsWith("alert:")) {

            // On cancel the id is parsed but no action is taken for any alert.
            int alert_id = -1;
            try {
                alert_id = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception e) { /* nop */ }

        }

    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a running main screen and removes the activities above it
     * in the task.
     */
    private void returnToTheMainScreen() {
        Intent intent2 = new Intent(PostAnAd_cPro.this, MainScreen_cPro.class);
        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent2);
    }

    /**
     * Removes the MediaStore row whose DATA column equals the file path; exceptions are printed
     * and the method returns normally.
     */
    private void deleteImageFileRecord(File f) {

        // use try-catch statements as we have little control over permissions
        try {
            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[] { f.getPath() });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    // ============================================================================
    public void selectImage() {

        resetPhotoBlocksAppearance();

        // Continues only if Globals.persmissionGranted allows it; otherwise nothing opens.
        if (Globals.persmissionGranted(this, 5)) {

            boolean multiImageSelectionRequestSent = false;
            // On API 18 and up, a multi-select chooser is tried first; if starting it throws, the
            // single-image ACTION_PICK below is used.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    Intent albumsIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    albumsIntent.setType("image/*");
                    albumsIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                    startActivityForResult(Intent.createChooser(albumsIntent, "Select Pictures"), PICK_IMAGE_REQ);
                    multiImageSelectionRequestSent = true;
                } catch (Exception e) {
                    /* ignore as in this case will be an attempt to trigger single-photo gallery selection */
                }
            }


            if (!multiImageSelectionRequestSent) {
                Intent albumsIntent = new Intent(Intent.ACTION_PICK);
                albumsIntent.setType("image/*");

                startActivityForResult(albumsIntent, PICK_IMAGE_REQ);
            }
        }
    }

    // ============================================================================
    public void selectImageWithCamera() {

        resetPhotoBlocksAppearance();

        // Two separate permission checks must both pass before the camera opens.
        if (Globals.persmissionGranted(this, 6)) {

            if (Globals.persmissionGranted(this, 7)) {

                final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                File img_dir = Globals.getImageStorageDirectory(this);
                if (img_dir == null)
                    img_dir = getFilesDir();


                // The random number 1..1000000 makes a name starting "tmp_camera", a prefix
                // CleanPhotoCacheTask always deletes.
                int randomX = (int)(Math.random() * 1000000) + 1;
                File img_file = new File(img_dir, "tmp_camera" + randomX + ".jpg");

                // The file URI is kept in a field so the camera result can be located in
                // onActivityResult.
                mImageCaptureUri = Uri.fromFile(img_file);

                if (img_dir!=null)
                    MediaScannerConnection.scanFile(this, new String[] { img_file.toString() }, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });


                cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
            }

        }

    }

    // ====================================================================================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored for both request codes.
        if (resultCode != RESULT_CANCELED) {

            if (requestCode == PICK_IMAGE_REQ && resultCode == RESULT_OK) {

                boolean successfullImageProcessing = false;

                // A multi-select result has a null getData and lists its images in ClipData; each
                // is placed in turn, filling free cells.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && data.getData()==null) {

                    ClipData clipdata = data.getClipData();

                    for (int i = 0; i < clipdata.getItemCount(); i++) {

                        try {
                            Uri fileUri = clipdata.getItemAt(i).getUri();

                            // An empty path means no file could be found for the URI, so the image
                            // is loaded as a bitmap and saved to the cache instead.
                            String imgFileName = ImageFileUtils.getRealPathFromURI(this, fileUri);

                            Bitmap bitmap = null;

                            if (imgFileName.length()==0)
                                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);


                            // One successful image is enough to suppress the "Unsupported image
                            // format" toast.
                            if (processSelectedImage(imgFileName, bitmap))
                                successfullImageProcessing = true;

                        } catch (Exception e) { /* unrecognized/unsupported image format */ }

                    }

                } else {
                    try {

                        Uri fileUri = data.getData();

                        String imgFileName = ImageFileUtils.getRealPathFromURI(this, fileUri);

                        Bitmap bitmap = null;

                        // A single pick with no file path is decoded from the content stream.
                        if (imgFileName.length()==0) {
                            // if not a file, then try loading as a bitmap and saving to cache //
                            InputStream ist = getContentResolver().openInputStream(fileUri);
                            bitmap = BitmapFactory.decodeStream(ist);

                            if (ist!=null)
                                ist.close();

                        }

                        if (processSelectedImage(imgFileName, bitmap))
                            successfullImageProcessing = true;

                    } catch (Exception e) { /* unrecognized/unsupported image format */ }

                }


                // The toast shows only when no selected image could be placed.
                if (!successfullImageProcessing)
                    Toast.makeText(this, "Unsupported image format", Toast.LENGTH_LONG).show();

            }


            if (requestCode == CAMERA_PIC_REQUEST && resultCode == RESULT_OK) {


                if (mImageCaptureUri != null) {

                    // The capture path lacks the cache base name, so placeNewImage copies it into
                    // the cache; the original capture file is deleted afterwards.
                    String absolute_filename = mImageCaptureUri.getPath();


                    if (absolute_filename!=null && !absolute_filename.equals("")) {

                        placeNewImage(absolute_filename);

                        File f = new File(absolute_filename);
                        f.delete();

                    }



                }

            }

        }


    }

    // ============================================================================
    public static int getOrientation(Context context, String imageFileName) {

        // Any failure reading EXIF gives ORIENTATION_NORMAL, which imageRotationDegrees turns into
        // 0.
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        try {

            ExifInterface exif = new ExifInterface(imageFileName);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        } catch (Exception e) { /* nop */ }

        return orientation;

    }


    // ============================================================================
    private boolean processSelectedImage(String imgFileName, Bitmap bitmap) {


        // Returns true once a non-empty file has been handed to placeNewImage; a bitmap alone is
        // first written as a JPEG into a new cache file.
        boolean processed = false;
        boolean successfulImageProcessing = false;

        if (imgFileName.length()!=0 || bitmap!=null)  { // we have either filename, or bitmap
            // if filename empty, we will have bitmap, so will need to save to cache and process accordingly

            if (imgFileName.length()==0) {

                imgFileName = getNewCachedImageFileName();

                try {

                    FileOutputStream fos = new FileOutputStream(new File(imgFileName));

                    BufferedOutputStream bos = new BufferedOutputStream(fos);

                    if (fos != null && bos!=null && bitmap!=null) {

                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        } catch (Exception e) {
                            /* nop */
                        } finally {
                            bos.flush();
                            bos.close();
                            fos.close();
                        }

                    }

                } catch (Exception e) { /* nop */ }

                // Rotation 0 is passed because a decoded bitmap carries no EXIF orientation.
                Globals.scale_rotate_image(imgFileName, 0);
            }





            File f = new File(imgFileName);
            // File.length() is 0 for a missing or empty file, so a failed save or copy counts as
            // not processed.
            if (f.length()!=0) {

                // Asks the media scanner to index the file before it is placed.
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f));
                sendBroadcast(scanIntent);


                placeNewImage(imgFileName);
                successfulImageProcessing = true;

            }

            processed = successfulImageProcessing;


        }

        return processed;
    }

    /**
     * Puts an image into a cell; when every cell is occupied nothing is placed, though the caller
     * has already counted the image as processed.
     */
    private void placeNewImage(String absolute_filename) {

        // need to find a blank photo block first //
        // if selected place photo block is blank then just place it over there, otherwise search for an unutilized block //

        int current_row = -1, current_column = -1;


        // The tapped cell wins while it is empty; otherwise the first free cell in row-major order
        // is used.
        if (!has_photo(selecting_photo_row, selecting_photo_column)) {
            current_row = selecting_photo_row;
            current_column = selecting_photo_column;
        } else {

            // use the first free photo block
            for (int i_row=0; i_row<N_PHOTO_ROWS; i_row++)
                for (int i_column=0; i_column<N_PHOTO_COLUMNS; i_column++) {

                    // Only the first free cell is taken; later free cells are skipped once
                    // current_row and current_column are set.
                    if ((current_row==-1 || current_column==-1) && !has_photo(i_row,i_column)) {
                        current_row = i_row;
                        current_column = i_column;
                    }

                }
        }


        if (current_row!=-1 && current_column!=-1) {


            final String photo_id = ""+current_row+":"+current_column;
            final String photoBlockTag = "photoBlock:"+photo_id;


            final RelativeLayout photoBlock = (RelativeLayout) postPageLayout.findViewWithTag(photoBlockTag);
            RelativeLayout photoDisplayBlock = (RelativeLayout) photoBlock.findViewWithTag(photoBlockTag+":p");



            // Files outside the cache are copied under a new cache name, then rotated by the
            // copy's EXIF and scaled; an EXIF ROTATE_90 gives 90 degrees. Files already in the
            // cache are used as they are.
            if (!absolute_filename.contains(Globals.BASE_CACHE_IMG_NAME)) {

                // filename not in cache, need to create a copy in there
                String newImgName = getNewCachedImageFileName();
                cloneFile(absolute_filename, newImgName);

                absolute_filename = newImgName;

                int rotation_degrees = imageRotationDegrees(absolute_filename);
                Globals.scale_rotate_image(absolute_filename, rotation_degrees);

            }


            // Center-cropped to a PHOTO_L square; OPTIONS_RECYCLE_INPUT recycles the full decoded
            // bitmap. If decoding fails the thumbnail is null and the cell stays empty.
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(absolute_filename), PHOTO_L, PHOTO_L, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

            if (thumbnail != null) {

                ImageView img = (ImageView) photoDisplayBlock.findViewById(R.id.photo);
                img.setImageBitmap(thumbnail);
                photoDisplayBlock.setVisibility(View.VISIBLE);

                // The cell now holds the cache path, so the next submit uploads this file.
                imgExists.put(photo_id, absolute_filename);

            }

        }

    }


    // ============================================================================
    private void removePhoto() {

        String photoBlockTag = "photoBlock:"+photo_id_to_remove;

        final RelativeLayout photoBlock = (RelativeLayout) postPageLayout.findViewWithTag(photoBlockTag);
        // The fade takes 250 ms, after which the block is hidden and its alpha restored for reuse.
        // The imgExists entry is removed at once, not when the fade ends; a removed
        // "existing_image" cell is then left out of the kept-photo list.
        if (photoBlock!=null) {
            final RelativeLayout photoDisplayBlock = (RelativeLayout) photoBlock.findViewWithTag(photoBlockTag + ":p");
            final ImageView img = (ImageView) photoDisplayBlock.findViewById(R.id.photo);

            photoDisplayBlock.animate()
                    .alpha(0f)
                    .setDuration(250)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            photoDisplayBlock.setVisibility(View.INVISIBLE);
                            photoDisplayBlock.setAlpha(1f);
                            img.setImageBitmap(null);

                        }
                    });

            // clean up tracking information
            imgExists.remove(photo_id_to_remove);
        }

    }

    // ============================================================================
    public static void cloneFile(String currentPath, String newPath) {
        // Copies in 1024-byte chunks; any exception is swallowed, which can leave the target
        // missing or partial, and both streams are closed in finally.
        BufferedInputStream fis = null;
        FileOutputStream newFileStream = null;
        int length;
        try {
            fis = new BufferedInputStream(new FileInputStream(currentPath));
            newFileStream = new FileOutputStream(newPath);
            byte[] bytesArray = new byte[1024];

            while ((length = fis.read(bytesArray)) > 0) {
                newFileStream.write(bytesArray, 0, length);
            }

            newFileStream.flush();

        } catch (Exception e) {

        } finally {
            try {
                if (fis!=null)
                    fis.close();
                if (newFileStream!=null)
                    newFileStream.close();
            } catch (Exception e) {
            }
        }
    }

    // ============================================================================
    private int imageRotationDegrees(String imgFileName) {

        // Maps EXIF rotations to 90, 180 or 270 degrees; every other orientation, flips included,
        // gives 0.
        int orientation = getOrientation(PostAnAd_cPro.this, imgFileName);

        int rotation_degrees = 0;

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation_degrees=90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation_degrees=180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation_degrees=270;
                break;
        }

        return rotation_degrees;
    }

    // ============================================================================
    private String getNewCachedImageFileName() {

        // Names follow "<BASE>.<seconds>.<1..1000000>.jpg", the pattern CleanPhotoCacheTask splits
        // on dots to read the timestamp in part 1.
        File img_dir = Globals.getImageStorageDirectory(this);
        if (img_dir == null)
            img_dir = getFilesDir();

        long timestamp = System.currentTimeMillis() / 1000L;
        String timestampStr = ""+timestamp;

        // generate random integer
        int randomX = (int)(Math.random() * 1000000) + 1;

        File imgFileName =  new File(img_dir, Globals.BASE_CACHE_IMG_NAME+"."+timestampStr+"."+randomX+".jpg");

        return imgFileName.getAbsolutePath();


    }


    // ============================================================================
    private class DownloadExistingPhotosTask extends AsyncTask<String, Void, String> {

        @Override
        public void onPreExecute()
        {

        }

        @Override
        public String doInBackground(String... params)
        {



            // Reads the "count:host" record; sets n_existing_photos, which
            // collectRemainingPreviousPhotosInfo uses at submit time.
            String photos_record = params[0];

            String[] pr = photos_record.split(":");
            if (pr.length==2) {

                n_existing_photos = Globals.parseBoundedInteger(pr[0], 0, 0, Integer.MAX_VALUE);
                final String s = pr[1];

                if (n_existing_photos>0) {




                    for (int i=1; i<=n_existing_photos; i++) {

                        int currentTimeSecs = (int)(System.currentTimeMillis()/1000L);

                        // Photo number and the current time in seconds are appended to the
                        // posting's photo path on the image server.
                        final String url = "http://" + img_server_ip + "/ph/" + posting_id + "/" + i + "m&t=" + currentTimeSecs;


                        final Bitmap photoBitmap;

                        // Downloaded on this background thread at the cell size.
                        photoBitmap = Globals.downloadPhotoAsBitmap(url, PHOTO_L, PHOTO_L);


                        Bitmap bitmap = null;

                        // On a failed download a gray PHOTO_L square stands in, and the cell is
                        // still marked "existing_image", so that photo is kept on submit.
                        if (photoBitmap==null) {
                            // blank
                            bitmap = Bitmap.createBitmap(PHOTO_L, PHOTO_L, Bitmap.Config.ARGB_8888); //this creates a MUTABLE bitmap
                            Canvas canvas = new Canvas(bitmap);
                            canvas.drawColor(Color.parseColor("#bbbbbb"));
                        }


                        // The same number-to-cell mapping as the upload; numbers past the grid are
                        // skipped.
                        int row = (i-1) / N_PHOTO_COLUMNS;
                        int column = (i-1) % N_PHOTO_COLUMNS;

                        if (row<N_PHOTO_ROWS) {

                            final String photo_id = ""+row+":"+column;
                            final String photoBlockTag = "photoBlock:"+photo_id;

                            final Bitmap finalBitmap = bitmap;
                            // View updates and the imgExists entry are posted to the UI thread,
                            // since this loop runs on a pool thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    RelativeLayout photoBlock = (RelativeLayout) postPageLayout.findViewWithTag(photoBlockTag);

                                    RelativeLayout photoDisplayBlock = (RelativeLayout) photoBlock.findViewWithTag(photoBlockTag + ":p");

                                    ImageView img = (ImageView) photoDisplayBlock.findViewById(R.id.photo);
                                    img.setImageBitmap((photoBitmap != null) ? photoBitmap : finalBitmap);
                                    photoDisplayBlock.setVisibility(View.VISIBLE);

                                    imgExists.put(photo_id, "existing_image");

                                }
                            });

                        }


                    }




                }

            }






            return "";
        }


        @Override
        public void onPostExecute(String postResponse)
        {
            // hide download overlay //
            RelativeLayout photosDownloadOverlay = (RelativeLayout) findViewById(R.id.existingPhotosDownloadOverlay);
            // The overlay shown by downloadPreviousPhotos is hidden once every photo has been
            // handled.
            photosDownloadOverlay.setVisibility(View.GONE);
        }
    }

    // ============================================================================
    private String checkPostingBlocking(HashMap<String, String> map) {

        String postResponse;

        // Edits are never checked; an empty result means posting may go ahead.
        if (IN_EDITING) {

            postResponse = "";

        } else {

            final HashMap<String, String> postDataParams = new HashMap<>();

            postDataParams.put("title", map.get("title"));
            postDataParams.put("text", map.get("text"));
            postDataParams.put("cat", map.get("cat"));
            postDataParams.put("user_id", Globals.cProAccount.user_id);

            String url = "http://" + Globals.CPA_HTTP + "/a/bkp.x";

            postResponse = cProHttp.makeRequest("POST", url, postDataParams, false);

            // "result:ok" gives "", "block:msg" and "error:msg" give msg, other non-empty text is
            // returned as is, and an empty reply gives a fixed notice. Any non-empty return aborts
            // the upload.
            if (postResponse.startsWith("result:ok")) {

                // posting is not blocked
                postResponse = "";

            } else if (postResponse.startsWith("block:")) {
                postResponse = postResponse.replace("block:", "");
            } else if (postResponse.startsWith("error:")) {
                postResponse = postResponse.replace("error:", "");
            } else {

                // we consider server not responding
                if (!(postResponse.length()>0))
                    postResponse = "The cPro server is not responding. Please try again in 10-15 minutes.";

            }

        }

        return postResponse;
    }


    // ============================================================================
    private void parsePrefetchedListingInformation() {



        // The record is parsed from JSON held in Globals.editPostingInfo into string pairs.
        prefetchedListing = Globals.parseJsonResponse(Globals.editPostingInfo);

        // One or more backslashes before a slash collapse to a plain slash in title and text, so
        // "a\/b" becomes "a/b".
        if (prefetchedListing.containsKey("title"))
            prefetchedListing.put("title", prefetchedListing.get("title").replaceAll("[\\\\]+/", "/"));
        if (prefetchedListing.containsKey("text"))
            prefetchedListing.put("text", prefetchedListing.get("text").replaceAll("[\\\\]+/", "/"));

        // Cleared so a later opening of this screen starts as a new posting.
        Globals.editPostingInfo = "";


    }


    // ============================================================================
    private void adjustCategoriesInEditing() {

        // Finds the category whose key contains "<categ> :: " and shows its name on the selector
        // label.
        if (prefetchedListing.containsKey("categ")) {

            TextView title = (TextView) postPageLayout.findViewWithTag("Category:t");


                for (int i = 0; i < Globals.cpro_categories.size(); i++) {
                    String categoryName = (String) Globals.cpro_categories.keySet().toArray()[i];

                    if (categoryName.contains(prefetchedListing.get("categ") + " :: ")) {
                        String[] cn = categoryName.split(" :: ");
                        i_selected_category = i;
                        if (title != null && cn.length==2)
                            if (cn[1].length()>0)
                                title.setText(cn[1]);
                    }
                }



        }

        // Falls back to the first category when no key matched, so the subcategory lookup below
        // has a key to use.
        if (i_selected_category<0)
            i_selected_category = 0;

        if (prefetchedListing.containsKey("subcat")) {

            TextView title = (TextView) postPageLayout.findViewWithTag("Subcategory:t");


            // Subcategory matching starts at position 1, the same range the menu offers.
            String categoryStr = (String) Globals.cpro_categories.keySet().toArray()[i_selected_category];
            for (int i=1; i< Globals.cpro_categories.get(categoryStr).size(); i++) {
                String subCategoryName = Globals.cpro_categories.get(categoryStr).get(i);
                if (subCategoryName.contains(prefetchedListing.get("subcat") + " :: ")) {
                    String[] cn = subCategoryName.split(" :: ");
                    i_selected_subcategory = i;
                    if (title != null && cn.length==2)
                        if (cn[1].length()>0)
                            title.setText(cn[1]);
                }
            }


        }

        // Re-applies field visibility and the Price hint for the resolved category.
        resetInputParameters();


    }


    // ============================================================================
    private void downloadPreviousPhotos(String photos_record) {

        // The overlay stays up until DownloadExistingPhotosTask reaches onPostExecute.
        RelativeLayout photosDownloadOverlay = (RelativeLayout) findViewById(R.id.existingPhotosDownloadOverlay);
        photosDownloadOverlay.setVisibility(View.VISIBLE);

        DownloadExistingPhotosTask downloadExistingPhotos = new DownloadExistingPhotosTask();

        downloadExistingPhotos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photos_record);


    }


    // ============================================================================
    private String new_posting_id() {

        // Each of 24 digits comes from nextInt(16), giving a lowercase hex string such as
        // "3fa0...".
        String p_id = "";

        Random rn = new Random();

        for (int i=0; i<24; i++) {
            int x = rn.nextInt(16);
            p_id += Integer.toHexString(x);
        }

        return p_id.toLowerCase();
    }


    // ============================================================================
    private String get_image_server_ip() {


        if (IN_EDITING) {

            String photos_record;

            // if editing, then need to see if there are images already uploaded //
            photos_record = prefetchedListing.get("photo_info");
            // An edited posting with photos keeps its stored host, so new photos go where the old
            // ones are; "2:host" returns "host".
            if (!photos_record.startsWith("0:")) {

                String[] pr = photos_record.split(":");
                if (pr.length==2) {
                    int n_previous_photos = Globals.parseBoundedInteger(pr[0], 0, 0, Integer.MAX_VALUE);
                    if (n_previous_photos>0) {
                        return pr[1];
                    }
                }

            }
        }


        // Otherwise one host is chosen at random from the colon-separated Globals.IMG_HTTPS list.
        String[] ip_list = Globals.IMG_HTTPS.split(":");
        Random rn = new Random();
        int x = rn.nextInt(ip_list.length);

        return ip_list[x];

    }

    // ============================================================================
    private void addProgressBlock(final int i_block, final int i_photo) {

        // Called from the upload thread, so the row is built on the UI thread; the first row hides
        // the spinner and sits below progressText, later rows sit below the previous one.
        runOnUiThread(new Runnable() {
            public void run() {

                ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
                pb.setVisibility(View.GONE);

                RelativeLayout progressLayoutInsert = (RelativeLayout) findViewById(R.id.progressLayoutInsert);


                RelativeLayout progressBlock = new RelativeLayout(PostAnAd_cPro.this);
                // Fixed offsets give each part of a row its id (row +12000, label +12100, track
                // +12200, runner +12300, checkmark +12400), which stopProgressIndicator relies on.
                progressBlock.setId(i_block+12000);
                progressBlock.setGravity(Gravity.CENTER);



                RelativeLayout.LayoutParams lp_block = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp_block.setMargins(0, 10, 0, 0);
                if (i_block>1)
                    lp_block.addRule(RelativeLayout.BELOW, (i_block-1)+12000);
                else
                    lp_block.addRule(RelativeLayout.BELOW, R.id.progressText);
                lp_block.addRule(RelativeLayout.CENTER_HORIZONTAL);

                progressLayoutInsert.addView(progressBlock, lp_block);



                // ID

                TextView imageId = new TextView(PostAnAd_cPro.this);
                int id = i_block+12100;
                imageId.setId(id);
                imageId.setGravity(Gravity.CENTER);


                // A positive number shows as itself, 0 shows "publishing", and negatives show "X".
                String str = ((i_photo>0)?""+i_photo:((i_photo==0)?"publishing":"X"));

                imageId.setText(str);
                imageId.setTextColor(Color.WHITE);
                // The size is divided by density, so on a density of 3 the label is set to 14/3,
                // about 4.67.
                imageId.setTextSize(14/ DENSITY);


                RelativeLayout.LayoutParams iid_block = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, 20);
                iid_block.addRule(RelativeLayout.CENTER_VERTICAL);


                progressBlock.addView(imageId, iid_block);



                // The gray track is half the screen width; a 20px red runner slides from 0 to w+20
                // pixels every 2 seconds.
                int w = getResources().getDisplayMetrics().widthPixels/2;

                // Progress
                final RelativeLayout linearProgressIndicator = new RelativeLayout(PostAnAd_cPro.this);
                linearProgressIndicator.setId(i_block+12200);
                linearProgressIndicator.setBackgroundColor(Color.rgb(170,170,170));

                RelativeLayout.LayoutParams pi_block = new RelativeLayout.LayoutParams(w, 2);
                pi_block.setMargins(10, 0, 0, 0);
                pi_block.addRule(RelativeLayout.CENTER_VERTICAL);
                pi_block.addRule(RelativeLayout.RIGHT_OF, imageId.getId());


                progressBlock.addView(linearProgressIndicator, pi_block);

                RelativeLayout progressRunner = new RelativeLayout(PostAnAd_cPro.this);
                progressRunner.setId(i_block+12300);
                progressRunner.setBackgroundColor(Color.RED);

                RelativeLayout.LayoutParams pr = new RelativeLayout.LayoutParams(20, RelativeLayout.LayoutParams.MATCH_PARENT);

                linearProgressIndicator.addView(progressRunner, pr);

                TranslateAnimation moveAnimation = new TranslateAnimation(0, w+20, 0, 0);
                moveAnimation.setDuration(2000);
                moveAnimation.setFillAfter(true);
                moveAnimation.setRepeatCount(Animation.INFINITE);
                moveAnimation.setRepeatMode(Animation.INFINITE);
                progressRunner.startAnimation(moveAnimation);


                // Checkmark
                RelativeLayout checkmark = new RelativeLayout(PostAnAd_cPro.this);
                checkmark.setId(i_block+12400);
                checkmark.setBackgroundResource(R.drawable.ic_action_tick);
                // The checkmark sits where the track is and stays hidden until
                // stopProgressIndicator swaps them.
                checkmark.setVisibility(View.GONE);
                RelativeLayout.LayoutParams chkmrk = new RelativeLayout.LayoutParams(20, 20);
                chkmrk.setMargins(10, 0, 0, 0);
                chkmrk.addRule(RelativeLayout.CENTER_VERTICAL);
                chkmrk.addRule(RelativeLayout.RIGHT_OF, imageId.getId());

                progressBlock.addView(checkmark, chkmrk);






            }
        });
    }

    // ============================================================================
    private void stopProgressIndicator(final int i_block) {

        // Looks up the row's parts by the same offsets, stops the runner's animation, hides the
        // track and shows the checkmark.
        runOnUiThread(new Runnable() {
            public void run() {
                RelativeLayout linearProgressIndicator = (RelativeLayout) findViewById(i_block + 12200);
                RelativeLayout progressRunner = (RelativeLayout) findViewById(i_block + 12300);
                RelativeLayout checkmark = (RelativeLayout) findViewById(i_block + 12400);
                progressRunner.clearAnimation();
                linearProgressIndicator.setVisibility(View.GONE);
                checkmark.setVisibility(View.VISIBLE);
            }
        });

    }


}
