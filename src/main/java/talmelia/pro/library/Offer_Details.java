/*
 * Shows the details of one offer in a screen that slides down into view and slides up again before
 * it finishes. onCreate copies the poster, title, price and offer id from the intent extras into
 * fields and fills the labels. It then starts three tasks in parallel on the thread-pool executor:
 * one loads the poster's round photo, one fetches the poster's level and one posts an encrypted
 * request for the offer's history and lists its entries. closeOffer sets the shared closing flag,
 * which makes each task's later UI step do nothing. A failed history request raises alert 2, and
 * confirming that alert also closes the screen.
 */
package talmelia.pro.library;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import org.apache.commons.lang.StringUtils;

import talmelia.pro.library.account.cProHttp;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.CommonUtils;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import cpro.cachedimage.CachedImageDownload;

public class Offer_Details extends FragmentActivity implements View.OnClickListener, OnDialogDoneListener {

    /**
     * Length in milliseconds of both the slide-in and the slide-out animation.
     */
    private static int animDuration = 250;

    /**
     * An empty value means there is no photo, and loadPhoto returns without downloading anything.
     */
    String photoUrl ="";

    String posterName = "";
    String posterId = "";
    String offerId = "";
    String price = "";
    String title = "";

    /**
     * Both seeds go through CommonUtils.decodeString in HistoryTask, and the decoded key is then
     * cut to its first 16 characters.
     */
    String keySeed = "fk56K05fcFE5OzI1NzJpNDc7UTkyNztRNztiVDg5UTI=";
    String ivSeed = "dmN0dH8iJykgKGF4dCIpIQ==";

    /**
     * Holds the server's comma-separated history with the "transactions:" marker removed.
     */
    String transactions = "";

    /**
     * Set only by closeOffer and never cleared. Background threads also read it, in doInBackground
     * and in the photo runnable.
     */
    boolean closing = false;

    private enum SlideMode { SHOW, HIDE }

    /**
     * The index is put into the fragment tag as "alert:N" so onDialogDone can read it back. Any
     * exception from show is swallowed, so in that case the alert is simply not shown.
     */
    private void showAlert(int alertIndex, String head, String message, boolean okButton, boolean closeButton) {

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(head, message, okButton, closeButton);

        try {

            dialog.show(getFragmentManager().beginTransaction(), "alert:" + alertIndex);

        } catch (Exception ignore) {}

    }

    /**
     * SHOW moves the holder down from half a screen height above its place to its resting spot;
     * with heightPx 1920 it starts at -960. HIDE moves it up by a full screen height and finishes
     * the activity when the animation ends.
     */
    private void animate(SlideMode slideMode) {

        RelativeLayout grayFullBoxHolder = (RelativeLayout) findViewById(R.id.grayFullHolder);

        TranslateAnimation ta;

        if (slideMode == SlideMode.SHOW) {

            ta = new TranslateAnimation(0, 0, -(Globals.heightPx / 2), 0);

        } else {

            ta = new TranslateAnimation(0, 0, 0, -(Globals.heightPx));

            ta.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationEnd(Animation animation) {

                    finish();

                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationStart(Animation animation) {

                }
            });

        }

        ta.setDuration(animDuration);
        // Keeps the holder at its end position, so the hidden box does not jump back while
        // finish() runs.
        ta.setFillAfter(true);
        grayFullBoxHolder.startAnimation(ta);
    }

    /**
     * The timestamp is read as seconds and multiplied by 1000 for Date. Zero, or the default of 0
     * from parseBoundedLong, gives an empty string. Otherwise the result is "MMM d, yyyy
     * <b>HH:mm</b>" in the default locale and time zone, with the time in bold once
     * Globals.fromHtml renders it.
     */
    private String formatTimestamp(String timestamp) {

        long ts = Globals.parseBoundedLong(timestamp, 0, 0, Long.MAX_VALUE);

        if (ts == 0) {

            return "";

        } else {

            String result = "";

            Date date = new Date(ts * 1000);
            SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy");
            SimpleDateFormat df2 = new SimpleDateFormat("HH:mm");

            result = df.format(date) + " <b>" + df2.format(date) + "</b>";

            return result;

        }

    }

    /**
     * closing is set before the animation starts, so tasks that finish while the screen slides
     * away drop their UI work. The HIDE animation then finishes the activity.
     */
    private void closeOffer() {

        closing = true;
        CommonUtils.onScreenClose(this);
        animate(SlideMode.HIDE);

    }

    @Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence formValues) {

        // Only a confirmed dialog whose tag starts with "alert:" is handled. The tag "alert:2"
        // parses to 2 and closes the screen. A tag without a readable number leaves the index at
        // -1, and nothing happens.
        if ((!cancelled) && (tag.startsWith("alert:"))) {

            int alertIndex = -1;

            try {
                alertIndex = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception ignore) {
            }

            if (alertIndex>=0) {

                if (alertIndex == 2) {closeOffer();};

            }
        }
    }

    public void onClick(View view) {

        // The exit button and the OK button both close the screen through the same animated path.
        if ((view.getId() == R.id.exit) || (view.getId() == R.id.okButton)) {

            closeOffer();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.offer_details);

        boolean isBuyer = false;

        // Each extra is copied only when it is present, so a missing key keeps the field's
        // empty-string default.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            if (extras.getString("posters_photo_url") != null) {
                this.photoUrl = extras.getString("posters_photo_url");
            }

            if (extras.getString("posters_first_name") != null) {
                this.posterName = extras.getString("posters_first_name");
            }

            if (extras.getString("poster_id") != null) {
                this.posterId = extras.getString("poster_id");
            }

            if (extras.getString("title") != null) {
                title = extras.getString("title");
            }

            if (extras.getString("price") != null) {
                price = extras.getString("price");
            }

            if (extras.getString("offerId") != null) {
                offerId = extras.getString("offerId");
            }

            if (extras.getString("isBuyer") != null) {
                if ("1".equals(extras.getString("isBuyer"))) {
                    isBuyer = true;
                }
            }

        }

        // Without a name from the extras, a fixed fallback label is shown instead of a blank.
        if (posterName.length() == 0) {
            posterName = "cPro user";
        }

        Button btn = (Button) findViewById(R.id.exit);
        btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.okButton);
        btn.setOnClickListener(this);

        TextView tv = (TextView) findViewById(R.id.posterFirstNameLbl);
        tv.setText(posterName);

        tv = (TextView) findViewById(R.id.listingTitle);
        tv.setText(title);

        tv = (TextView) findViewById(R.id.priceLbl);
        // The price string goes through CommonUtils.formatNumber before the coin suffix is added.
        String coinPrice = CommonUtils.formatNumber(price);

        tv.setText(coinPrice + " cPro Coins");

        animate(SlideMode.SHOW);

        CommonUtils.onScreenOpen(this);

        // The three tasks run at the same time, so their results can arrive in any order. Each
        // task's onPostExecute runs on the UI thread.
        Void[] params = {};

        PhotoTask photoTask = new PhotoTask();
        photoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

        Offer_Details.LevelTask levelTask = new Offer_Details.LevelTask();
        levelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

        Offer_Details.HistoryTask historyTask = new Offer_Details.HistoryTask();
        historyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

    }

    /**
     * The back key uses the same animated close instead of finishing right away.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            closeOffer();

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * loadPhoto does all the work on the background thread and posts its own UI update, so
     * onPostExecute only checks the closing flag.
     */
    private class PhotoTask extends AsyncTask<Void, Void, String> {

        public void onPreExecute() {
        }

        public String doInBackground(Void... vo) {

            if (!closing) {
                loadPhoto();
            }

            return "";
        }

        public void onPostExecute(final String result) {

            if (closing) return;

        }
    }

    private class HistoryTask extends AsyncTask<Void, Void, String> {

        private HistoryTask() {
        }

        public String doInBackground(Void... vo) {

            String keyStr = CommonUtils.decodeString(keySeed, false);

            // Only the first 16 characters of the decoded key are used as the AES key bytes.
            keyStr = keyStr.substring(0, 16);

            // The plaintext is the user id, the account key and the offer id joined with "~".
            String input = Globals.cProAccount.user_id + "~" + Globals.cProAccount.key + "~" + offerId;

            String newStr = "";

            // The request carries the user and offer ids AES-encrypted and Base64-encoded
            try {
                Cipher ciph = Cipher.getInstance("AES/CBC/PKCS5Padding");

                IvParameterSpec ivParamSpec = new IvParameterSpec(CommonUtils.decodeString(ivSeed, false).getBytes("UTF8"));

                SecretKeySpec skeySpec = new SecretKeySpec(keyStr.getBytes("UTF8"), "AES");

                ciph.init(Cipher.ENCRYPT_MODE, skeySpec, ivParamSpec);

                byte[] stringBytes = input.getBytes("UTF8");

                if (ciph != null) {
                    byte[] encryptedBytes = ciph.doFinal(stringBytes);

                    // Base64.DEFAULT wraps long output and adds a trailing newline. The result
                    // then goes through CommonUtils.urlEncode and is sent as the single post field
                    // "e".
                    input = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
                }

                input = CommonUtils.urlEncode(input);

                HashMap<String, String> postData = new HashMap();

                final String url = "https://" + CommonUtils.offersHost + "/o/tr.php";

                postData.put("e", input);

                // Any exception leaves newStr empty. onPostExecute treats an empty string as a
                // failure and shows alert 2.
                newStr = cProHttp.makeRequest("POST", url, postData, false).trim();

            } catch (Exception e) {}

            return newStr;
        }

        public void onPostExecute(final String result) {

            if (closing) return;

            // A reply such as "transactions:ini_offer#<seconds>,..." produces one row per entry.
            // Entries with fewer than two "#" parts are skipped. Types other than ini_offer show
            // only the formatted date.
            if (result.startsWith("transactions:")) {

                // replace removes every occurrence of the marker, not just the leading one.
                transactions = result.replace("transactions:", "");

                ((RelativeLayout) findViewById(R.id.dataDownloadOverlay)).setVisibility(View.GONE);

                RelativeLayout transactionsBox = (RelativeLayout) findViewById(R.id.historyBox);

                TextView tvPrev = (TextView) transactionsBox.findViewById(R.id.historyTitle);

                // Each new row is placed BELOW the row before it, starting under the history
                // title, so the rows stack in the order the server sent them.
                int prevId = tvPrev.getId();

                String[] transactionData = StringUtils.split(transactions, ",");

                for (String trans : transactionData) {

                    String[] transData = StringUtils.split(trans, "#");

                    if (transData.length >= 2) {

                        String description = "";

                        if ("ini_offer".equals(transData[0])) {
                            description = "Offer received ... ";
                        }

                        description = description + formatTimestamp(transData[1]);

                        TextView tv = new TextView(Offer_Details.this);
                        // A unique id is needed because the next row's BELOW rule refers to this
                        // view's id.
                        tv.setId(Globals.nextViewId());
                        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParam.addRule(RelativeLayout.BELOW, prevId);
                        tv.setGravity(Gravity.LEFT);
                        layoutParam.setMargins(Globals.dpPixels(30), Globals.dpPixels(10), Globals.dpPixels(30), 0);
                        tv.setLayoutParams(layoutParam);
                        tv.setTextColor(Color.parseColor("#000000"));
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                        tv.setText(Globals.fromHtml(description));

                        transactionsBox.addView(tv);

                        prevId = tv.getId();

                    }

                }

            } else {

                // Alert 2 has only an OK button, and confirming it closes the screen through
                // onDialogDone.
                showAlert(2, "", "The server is not responding. Please try again in 10-15 minutes.", true, false);

            }

        }

    }

    /**
     * Runs on PhotoTask's background thread. It downloads the photo at 360 by 360, ignores bitmaps
     * narrower than 2 pixels and builds the circular drawable off the UI thread. It then posts the
     * swap from the emptyPhoto placeholder to profilePhoto.
     */
    public void loadPhoto() {

        if ("".equals(photoUrl)) return;

        final Bitmap bmp = CachedImageDownload.downloadImage(photoUrl, this, 360, 360);

        if (bmp != null) {

            if (bmp.getWidth() >= 2) {

                final androidx.core.graphics.drawable.RoundedBitmapDrawable roundedDrawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(getResources(), bmp);

                roundedDrawable.setCircular(true);

                runOnUiThread(new Runnable() {

                    public void run() {

                        // closing is checked again here because the screen may have started
                        // closing during the download.
                        if (!closing) {

                            ((ImageView) findViewById(R.id.profilePhoto)).setVisibility(View.VISIBLE);

                            ((ImageView) findViewById(R.id.profilePhoto)).setImageDrawable(roundedDrawable);

                            ((ImageView) findViewById(R.id.emptyPhoto)).setVisibility(View.GONE);

                        }

                    }
                });
            }


        }
    }

    private class LevelTask extends AsyncTask<Void, Void, String> {

        private LevelTask() {
        }

        public String doInBackground(Void... vo) {

            // Without a poster id no request is made. An empty reply has no "s" value, so the
            // level stays 0.
            if("".equals(posterId)) return "";

            final String url = "http://" + Globals.STA_HTTP + "/s/r.x?u=" + posterId;

            final String result = FetchHttpData.fetch2(url);

            return result;
        }

        public void onPostExecute(final String result) {

            if (closing) return;

            int level =0;

            HashMap<String, String> responseData = Globals.parseJsonResponse(result);

            if (responseData.containsKey("s")) {

                // The value is limited to the range 0 to 1000, with 0 as the default.
                level = Globals.parseBoundedInteger(responseData.get("s"), 0, 0, 1000);

            }

            // Values above 5 fall back to 0. The label shows the value plus one, so s=3 gives
            // "level 4" with the matching picture, and an out-of-range 7 shows "level 1".
            if (level>5) level = 0;

            switch (level) {

                case 0:
                    ((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_novice_128, null));

                    ((TextView) findViewById(R.id.levelText)).setText("level 1\nnovice");

                    break;

                case 1:

                    ((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_master_128, null));

                    ((TextView) findViewById(R.id.levelText)).setText("level 2\nmaster");

                    break;

                case 2:

                    ((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_expert_128, null));

                    ((TextView) findViewById(R.id.levelText)).setText("level 3\nexpert");

                    break;

                case 3:

                    ((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_wizard_128, null));

                    ((TextView) findViewById(R.id.levelText)).setText("level 4\nwizard");

                    break;

                case 4:

                    ((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_knight_128, null));

                    ((TextView) findViewById(R.id.levelText)).setText("level 5\nknight");

                    break;

                case 5:

                    ((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_royalty_128, null));

                    ((TextView) findViewById(R.id.levelText)).setText("level 6\nroyalty");

                    break;

            }

            ((ImageView) findViewById(R.id.levelLogo)).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.levelText)).setVisibility(View.VISIBLE);

        }

    }

}
