/*
 * Shows one user's profile in an activity, filled in by background work started from onCreate.
 * onCreate reads the user and posting ids from the intent extras, fills the fieldLabels option
 * tables, and starts two tasks on the thread pool. The profile task fetches key=value pairs into
 * profileData and then builds the text rows on the UI thread. The photo task downloads an image
 * and fits it to the screen width. For profiles that are not detailed, a star rating and review
 * count are shown, and a third task fetches, filters, sorts and inflates the reviews. onDestroy
 * sets the destroyed flag, and the tasks check it so their work and UI updates are skipped once
 * the screen is gone.
 */
package talmelia.pro.library;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import cpro.cachedimage.CachedImageDownload;

import talmelia.pro.library.account.cProHttp;
import talmelia.pro.library.commons.CommonUtils;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;

import org.apache.commons.lang3.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds rows inside a RelativeLayout by chaining ids: a row at index n gets id 887700 + n and is
 * placed below id 887700 + n - 1. Rows therefore stack in order only when the indices passed in
 * rise by one at a time.
 */
public class ProfileOverlay extends FragmentActivity implements View.OnClickListener {
    /**
     * Parsed from the "user_id" extra and left at 0 when the extra is missing or cannot be parsed;
     * every network call and the photo URL are keyed on it.
     */
    private int userId = 0;
    /**
     * Sent URL-encoded with the profile request; while it stays empty, loadProfileData skips the
     * fetch.
     */
    private String postingId = "";
    /**
     * Set only in onDestroy and read by all three background tasks before they touch the network
     * or the views.
     */
    private boolean destroyed = false;
    /**
     * Becomes true when the fetched "dtp" value is "1". It selects between the
     * description/birthday layout and the rating/reviews layout.
     */
    private boolean detailedProfile = false;
    /**
     * Filled on the background thread by loadProfileData and read on the UI thread in
     * onPostExecute, which AsyncTask runs after doInBackground has finished.
     */
    private HashMap<String, String> profileData = new HashMap<>();
    /**
     * Raw review lines with at least six "::" fields, added by ReviewsLoadTask and kept newest
     * first by sortReviewsByDate.
     */
    private ArrayList<String> reviews = new ArrayList<>();

    /**
     * Loads profileData off the UI thread and then builds the header and the field rows from it.
     */
    private class ProfileDataLoadTask extends AsyncTask<Void, Void, String> {
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... args0) {
            // Fills profileData and detailedProfile; onPostExecute still runs afterwards even if
            // nothing was fetched.
            if (!destroyed) loadProfileData();

            return "";
        }

        public void onPostExecute(String element) {
            // Builds nothing once the activity is destroyed, because findViewById results would no
            // longer belong to a live screen.
            if (destroyed) return;

            findViewById(R.id.profileScrollView).setVisibility(View.VISIBLE);
            findViewById(R.id.dataDownloadOverlay).setVisibility(View.GONE);
            RelativeLayout userDataBlock = (RelativeLayout) findViewById(R.id.userDataBlock);

            RelativeLayout innerBlock = new RelativeLayout(ProfileOverlay.this);
            RelativeLayout.LayoutParams innerBlocklp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            innerBlock.setLayoutParams(innerBlocklp);
            userDataBlock.addView(innerBlock);

            // Falls back to a fixed display name when "fnm" is missing or blank. For example, "
            // anna " becomes "Anna".
            String name = StringUtils.capitalize(getFirstName().trim());
            if ("".equals(name)) name = "cPro User";
            String headerText = name;

            // The birthday is shown only for detailed profiles, even when the key is present.
            if (profileData.containsKey("birthday") && detailedProfile)
                headerText = name + ", " + CommonUtils.formatBirthday(profileData.get("birthday"));

            TextView posterHeader = (TextView)findViewById(R.id.detailsPosterHeader);
            posterHeader.setText(headerText);

            // The next free row index. Each branch below sets it so that later rows chain below
            // the last row added.
            int index = 1;

            // Detailed layout: the description goes in a bold row at index 2, and "ter" follows
            // it.
            if (detailedProfile) {
                if (profileData.containsKey("des")) {
                    index = 2;
                    addHeaderRow(innerBlock, index, true, profileData.get("des"));
                }

                if (profileData.containsKey("ter")) {
                    ++index;
                    addHeaderRow(innerBlock, index, false, profileData.get("ter"));
                }
            }
            else {
                // Summary layout: the star rating takes index 2 and the review count index 3, so
                // the field rows start at 4.
                index = 3;
                // Reads the rating through Globals.parseBoundedDouble with 0 and 5 as its limits,
                // matching the five stars drawn by addStarRating.
                float starRating = (float)Globals.parseBoundedDouble(profileData.get("str"), 0.0, 0.0, 5.0);
                addStarRating(starRating, innerBlock, 2);

                // The count text uses singular or plural: 1 gives "1 review", while 0 or 3 give "0
                // reviews" and "3 reviews".
                int numReviews = Globals.parseBoundedInteger(profileData.get("nrv"), 0, 0, Integer.MAX_VALUE);
                addHeaderRow(innerBlock, index, false, (numReviews + " review" + (numReviews == 1 ? "" : "s")));

                // Reviews are requested only when the count is positive; the task shows its own
                // progress bar.
                if (numReviews > 0) new ReviewsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Iterates in the order fieldLabels was filled in onCreate, so that insertion order is
            // the on-screen order.
            for (String key : fieldLabels.keySet()) {
                if (key.equals("gdr")) {
                    // The "gdr" entry is not formatted from its option table; it is built from the
                    // two gender keys and shown only when both are present.
                    if (profileData.containsKey("gender_self") && profileData.containsKey("gender_other")) {
                        ++index;
                        addTextRow(innerBlock, index, "prefers", profileData.get("gender_self") + "4" + profileData.get("gender_other"));
                    }
                }
                else {
                    // Skips fields the server did not send, so no row and no index is used for
                    // them.
                    if (!profileData.containsKey(key)) continue;

                    // Each table entry is "Label_:_options"; an entry that does not split into
                    // exactly two parts is skipped.
                    String[] items = fieldLabels.get(key).split("_:_");
                    if (items.length != 2) continue;
                    String label = items[0];
                    // Turns the stored option codes into labels, or passes free text through when
                    // the table says "text".
                    String value = formatOptionValues(items[1], profileData.get(key));

                    // Hides fields whose formatted value is empty or exactly "n/a", so an answer
                    // such as "n/a" for "hkd" produces no row.
                    if (!"".equals(value) && !"n/a".equals(value)) {
                        ++index;
                        addTextRow(innerBlock, index, label.toLowerCase(), value);
                    }
                }
            }
        }
    }

    /**
     * Only triggers loadPhoto in the background; loadPhoto posts its own view updates with
     * runOnUiThread.
     */
    private class PhotoLoadTask extends AsyncTask<Void, Void, String> {
        public void onPreExecute() { }

        @Override
        public String doInBackground(Void... args0) {
            // Skipped after destruction, which leaves the photo progress indicator as it is.
            if (!destroyed) loadPhoto();

            return "";
        }

        /**
         * Left empty because loadPhoto already updated the views.
         */
        public void onPostExecute(String s) {

        }
    }

    /**
     * Fetches the user's reviews, keeps the well-formed lines, sorts them and renders them below
     * the profile.
     */
    private class ReviewsLoadTask extends AsyncTask<Void, Void, String> {
        /**
         * Runs on the UI thread before the request, so the spinner is visible while the request
         * runs.
         */
        public void onPreExecute() {
            ProgressBar progress = (ProgressBar)findViewById(R.id.reviews_progress);
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(Void... args0) {
            // With no valid user there is nothing to request; onPostExecute then hides the spinner
            // and renders nothing, because reviews is still empty.
            if (userId < 1) return "";

            HashMap<String, String> data = new HashMap<String, String>();
            // Request parameters: "o" carries the user id and "a" the action string sent to the
            // reviews endpoint.
            data.put("o", "" + userId);
            data.put("a", "r:1");

            // POSTs to the host held in Globals.REV_HTTP; an empty result adds no reviews.
            String url = "https://"+ Globals.REV_HTTP +"/a/r.x";
            String result = cProHttp.makeRequest("POST", url, data, false);

            // The response holds one review per line, with fields separated by "::".
            if (!"".equals(result)) {
                String[] lines = StringUtils.split(result, "\n");

                if (lines.length > 0) {
                    for (int i = 0; i < lines.length; ++i) {
                        String[] fields = lines[i].split("::");

                        // Drops lines with fewer than six fields, because rendering reads up to
                        // fields[5].
                        if (fields.length >= 6) reviews.add(lines[i]);
                    }
                }
            }

            // Sorts on the background thread so the UI thread only lays out rows.
            sortReviewsByDate();
            return "";
        }

        /**
         * Hides the spinner and renders all reviews, unless the screen is already gone.
         */
        public void onPostExecute(String s) {
            if (destroyed) return;

            ProgressBar progress = (ProgressBar)findViewById(R.id.reviews_progress);
            progress.setVisibility(View.GONE);
            addAllReviews();
        }
    }

    /**
     * Maps each profile key to "Label_:_options". The options are either "text" or "code,label"
     * pairs joined by "::", and iteration order is the display order.
     */
    LinkedHashMap<String, String> fieldLabels = new LinkedHashMap<>();

    /**
     * Turns a stored value such as ":1:3:" into labels using the option table in format; free-text
     * fields are returned unchanged.
     */
    private String formatOptionValues(String format, String values) {
        // Text fields are returned as-is, including an empty string.
        if ("text".equals(format)) return values;

        // Strips leading and trailing colons so the split below does not produce empty codes. A
        // value of ":" becomes "" and yields no row.
        String selected = StringUtils.strip(values, ":");
        if ("".equals(selected)) return "";

        HashMap<String, String> options = new HashMap<>();
        // Matches "code,label" with the code taken up to the first comma, so labels may contain
        // further commas; elements with no comma are ignored.
        Pattern pattern = Pattern.compile("^([^,]+?),(.+?)$", Pattern.DOTALL);
        String[] elements = format.split("::");

        for (String element : elements) {
            Matcher matcher = pattern.matcher(element);

            if (matcher.find()) {
                String key = matcher.group(1);
                String label = matcher.group(2);
                options.put(key, label);
            }
        }

        ArrayList<String> labels = new ArrayList<String>();
        // Example with "msc" and the value ":0:2:": the stripped value "0:2" splits into the codes
        // "0" and "2".
        String[] valuesArray = selected.split(":");

        // Unknown codes are skipped and duplicate codes repeat their label; the result follows the
        // order of the codes in values, not the order of the table.
        for (String element : valuesArray) if (options.containsKey(element)) labels.add(options.get(element));

        // Finishing the "msc" example, this gives "country, blues"; if no code matched, the result
        // is "".
        return StringUtils.join(labels, ", ");
    }

    /**
     * Adds a row with five star icons and a text such as "3.6 stars" below them, chained at the
     * given index.
     */
    private void addStarRating(float ratingValue, RelativeLayout topBlock, int index) {
        int rowId = 887700 + index;

        RelativeLayout row = new RelativeLayout(this);
        row.setId(rowId);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Anchors below the previous row's id; if no view has that id, RelativeLayout places the
        // row at the top.
        if (index > 0) lp.addRule(RelativeLayout.BELOW, row.getId()-1);
        row.setLayoutParams(lp);
        int padding = Globals.dpPixels(5);
        // Uses a larger top padding (four times 5dp) to separate the rating from the header text
        // above.
        row.setPadding(padding, padding*4, padding, 0);
        topBlock.addView(row);

        // Formats with one decimal using the default locale, so 4.25 becomes "4.3 stars" or uses a
        // comma as the decimal separator, depending on the locale.
        String ratingStr = String.format("%.1f", ratingValue) + " stars";

        RelativeLayout starRow = new RelativeLayout(this);
        RelativeLayout.LayoutParams starRowLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A fixed id so that the label can be placed below the star row.
        starRow.setId(3892389);
        starRow.setLayoutParams(starRowLp);
        starRow.setPadding(padding, 0, padding, 0);
        starRow.setGravity(Gravity.CENTER_HORIZONTAL);
        row.addView(starRow);

        TextView label = new TextView(this);
        RelativeLayout.LayoutParams labellp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Globals.dpPixels(42.0f));
        // The rating text sits directly under the icons.
        labellp.addRule(RelativeLayout.BELOW, starRow.getId());
        label.setLayoutParams(labellp);
        label.setPadding(padding, padding, padding, 0);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setTextColor(Color.parseColor("#555555"));
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        row.addView(label);

        label.setText(ratingStr);
        int previousStarId = -1;

        // Each star after the first is placed to the right of the previous one, using ids from
        // Globals.nextViewId.
        for (int i = 0; i < 5; ++i) {
            ImageView imageView = new ImageView(ProfileOverlay.this);
            RelativeLayout.LayoutParams ivlp = new RelativeLayout.LayoutParams(Globals.dpPixels(24.0f), Globals.dpPixels(24.0f));

            if (previousStarId != -1) ivlp.addRule(RelativeLayout.RIGHT_OF, previousStarId);
            imageView.setLayoutParams(ivlp);

            Drawable starIcon;

            // Star i is empty below i+0.25, half below i+0.75, and full otherwise. For 3.6, stars
            // 0 to 2 are full, star 3 is half (3.6 < 3.75) and star 4 is empty (3.6 < 4.25).
            if (ratingValue < (i + 0.25f))
                starIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_border_gold_24dp, null);
            else if (ratingValue < (i + 0.75f))
                starIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_half_gold_24dp, null);
            else
                starIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_gold_24dp, null);

            imageView.setImageDrawable(starIcon);
            // The generated id is kept so the next star can use RIGHT_OF.
            previousStarId = Globals.nextViewId();
            imageView.setId(previousStarId);
            starRow.addView(imageView);
        }
    }

    /**
     * Adds a two-column row: a right-aligned grey label and, to its right, one line per
     * "###"-separated item of value.
     */
    private void addTextRow(RelativeLayout topBlock, int index, String labelStr, String value) {
        int rowId = 887700 + index;

        RelativeLayout row = new RelativeLayout(this);
        row.setId(rowId);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Uses the same chaining rule as the other row builders: below id 887700 + index - 1.
        if (index > 0) lp.addRule(RelativeLayout.BELOW, row.getId()-1);
        row.setLayoutParams(lp);
        int padding = Globals.dpPixels(5);
        row.setPadding(padding, padding, padding, padding);
        topBlock.addView(row);

        int labelWidth = Globals.dpPixels(120);
        // The label column is 120dp but never wider than a third of the screen. On a 300px-wide
        // screen, for example, it is capped at 100px.
        if (labelWidth > Globals.widthPx/3) labelWidth = Globals.widthPx/3;
        TextView label = new TextView(this);
        label.setId(888800);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(lp2);
        label.setGravity(Gravity.TOP | Gravity.RIGHT);
        label.setTextColor(Color.parseColor("#888888"));
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        label.setPadding(0, 0, Globals.dpPixels(10), 0);
        label.setText(labelStr);
        row.addView(label);

        RelativeLayout values = new RelativeLayout(this);
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp3.addRule(RelativeLayout.RIGHT_OF, label.getId());
        values.setLayoutParams(lp3);
        values.setGravity(Gravity.TOP | Gravity.LEFT);
        row.addView(values);

        // A value without "###" yields a single item, so a plain value becomes one line.
        String[] items = value.split("###");
        int labelIndex = 888800;

        for (String item : items) {
            ++labelIndex;
            TextView valueLabel = new TextView(this);
            RelativeLayout.LayoutParams valueLabellp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every item after the first is placed below the previous item's id (888801, 888802,
            // …) with a 5dp gap; these ids only need to be distinct within this row.
            if (labelIndex > 888800 + 1) {
                valueLabellp.addRule(RelativeLayout.BELOW, labelIndex - 1);
                valueLabellp.setMargins(0, Globals.dpPixels(5), 0, 0);
            }
            valueLabel.setId(labelIndex);
            valueLabel.setLayoutParams(valueLabellp);
            valueLabel.setGravity(Gravity.LEFT);
            valueLabel.setGravity(Gravity.TOP);
            valueLabel.setTextColor(Color.argb(255, 0, 0, 0));
            valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);

            // An item written as "name:::text" is shown as a grey "name:" followed by black text,
            // rendered as HTML through Globals.fromHtml.
            if (item.contains(":::")) {
                // Splitting with limit -1 keeps a trailing empty field, so "a:::" still has a
                // fields[1] (an empty one).
                String[] fields = item.split(":::", -1);
                String elementHtml = "<font color=#555555>" + fields[0] + ":</font> <font color=#000000>" + fields[1] + "</font>";
                valueLabel.setText(Globals.fromHtml(elementHtml));
            }
            else
                valueLabel.setText(item);

            values.addView(valueLabel);
        }
    }

    /**
     * Adds a full-width centred text row at the given chain index, optionally bold; it is used for
     * the description, "ter" and the review count.
     */
    private void addHeaderRow(RelativeLayout topBlock, int index, boolean isBold, String value) {
        int rowId = 887700 + index;

        RelativeLayout row = new RelativeLayout(this);
        row.setId(rowId);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (index > 0) lp.addRule(RelativeLayout.BELOW, row.getId()-1);
        row.setLayoutParams(lp);
        int padding = Globals.dpPixels(5);
        row.setPadding(padding, padding, padding, padding);

        topBlock.addView(row);
        TextView label = new TextView(this);
        label.setId(888800);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(lp2);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.parseColor("#000000"));
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        if (isBold) label.setTypeface(null, Typeface.BOLD);
        // Adds 10dp of top padding only at index 1001; the indices passed in this class (2 and 3
        // onwards) get none.
        label.setPadding(Globals.dpPixels(20), index == 1001 ? Globals.dpPixels(10) : 0, Globals.dpPixels(20), 0);
        label.setText(value.trim());
        row.addView(label);
    }

    /**
     * Lays out every entry of reviews in order, not just the one passed in; each row is inflated
     * from review_row and stacked below the previous one.
     */
    private void addReviewRows(String review) {
        RelativeLayout block = (RelativeLayout)findViewById(R.id.reviewsBlock);
        RelativeLayout previousRow = null;

        for (int i = 0; i < reviews.size(); ++i) {
            String[] fields = reviews.get(i).split("::");
            // Inflated without a parent, so the first row has no layout rules and sits at the top
            // of reviewsBlock.
            RelativeLayout rl = (RelativeLayout)getLayoutInflater().inflate(R.layout.review_row, null, false);
            rl.setId(Globals.nextViewId());

            // Every later row is placed below the previous row's generated id.
            if (previousRow != null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, previousRow.getId());
                rl.setLayoutParams(lp);
            }

            block.addView(rl);

            if (fields.length < 6) {
                previousRow = rl;
                continue;
            }

            // fields[2] is the star count, read through Globals.parseBoundedInteger with 1 to 5 as
            // its limits; for example, 3 fills the first three of the five icons and leaves two
            // empty.
            int numStars = Globals.parseBoundedInteger(fields[2], 1, 1, 5);
            int[] starIds = {
                R.id.star1,
                R.id.star2,
                R.id.star3,
                R.id.star4,
                R.id.star5};

            // Sets all five icons in every row, with filled stars first and empty ones after.
            for (int j = 0; j < 5; ++j) {
                Drawable icon;

                if (j < numStars)
                    icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_gold_24dp, null);
                else
                    icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_border_gold_24dp, null);

                ((ImageView)rl.findViewById(starIds[j])).setImageDrawable(icon);
            }

            ((TextView)rl.findViewById(R.id.name)).setText(getReviewerName(fields[1]));
            ((TextView)rl.findViewById(R.id.time)).setText(formatReviewDate(fields[5]));
            ((TextView)rl.findViewById(R.id.description)).setText(Globals.hexToString(fields[3]));
            previousRow = rl;
        }
    }

    /**
     * Decodes a hex-encoded full name with Globals.hexToString and keeps only its first word. For
     * example, a decoded "Maria Lopez" gives "Maria".
     */
    private String getReviewerName(String input) {
        String output = Globals.hexToString(input);
        String[] parts = output.split(" ");

        // A decoded name that is empty or starts with a space falls back to the default display
        // name.
        if (parts.length > 0 && parts[0].length() > 0) output = parts[0];
        else                                           output = "cPro User";

        return output;
    }

    /**
     * Treats the input as Unix seconds and formats it as a date such as "Mar 5, 2021" in the
     * device's default locale and time zone.
     */
    private String formatReviewDate(String input) {
        long unixTime = Globals.parseBoundedLong(input, 0L, 0L, Long.MAX_VALUE);
        if (unixTime == 0) return "";

        // Multiplied by 1000 because Date takes milliseconds; for example, 1600000000 becomes
        // 1600000000000.
        Date date = new Date(unixTime * 1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        return "" + dateFormat.format(date);
    }

    /**
     * Returns the "fnm" value, or "" when it is absent, so callers can trim and capitalize it
     * without a null check.
     */
    private String getFirstName() {
        String fnm = "";
        if (profileData.containsKey("fnm")) fnm = profileData.get("fnm");

        return fnm;
    }

    private void addAllReviews() {
        // addReviewRows lays out the whole review list in one pass
        if (reviews.size() > 0) addReviewRows(reviews.get(0));
    }

    /**
     * Orders reviews newest first by the Unix time in field 5.
     */
    private void sortReviewsByDate() {
        if (reviews.size() == 0) return;

        Collections.sort(reviews, new Comparator<String>() {
            public int compare(String a, String b) {
                String[]   aArray = a.split("::");
                String[]   bArray = b.split("::");
                int     timestamp = 0;
                int         value = 0;

                // A line with fewer than six fields counts as time 0, so such lines sort to the
                // end.
                if (aArray.length >= 6) timestamp = Globals.parseBoundedInteger(aArray[5], 0, 0, Integer.MAX_VALUE);
                if (bArray.length >= 6) value = Globals.parseBoundedInteger(bArray[5], 0, 0, Integer.MAX_VALUE);

                // Computes b minus a, so a larger (newer) timestamp sorts first. For example,
                // a=100 and b=200 give +1, which places a after b.
                value -= timestamp;

                return Integer.signum(value);
            }
        });
    }

    /**
     * The exit button is the only view registered with this listener.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.exit) finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_overlay);

        // Both extras must be present; otherwise userId stays 0 and the screen closes.
        Bundle i = getIntent().getExtras();

        // user_id arrives as a string and is parsed through Globals.parseBoundedInteger with a
        // lower limit of 0.
        if ((i != null) && i.containsKey("user_id") && i.containsKey("posting_id")) {
            userId = Globals.parseBoundedInteger(i.getString("user_id"), 0, 0, Integer.MAX_VALUE);
            postingId = i.getString("posting_id");
        }

        // finish() does not return from onCreate, so the setup below still runs; the tasks rely on
        // the destroyed flag and on their own userId checks.
        if (userId < 1) finish();

        // Each option code here is the value the server stores. For example, "rel" with ":1:"
        // shows "Status" as "married".
        fieldLabels.put("rel", "Status_:_0,single::1,married::2,engaged::3,divorced::4,in a relationship::5,it's complicated::6,n/a");
        fieldLabels.put("dat", "Interested in_:_0,dating::1,friendship::2,no strings attached::3,one-night stand::4,long term::5,friends with benefits::6,swingers::7,open couple");
        // Marks the "gdr" entry, which the row loop builds from the gender keys rather than from
        // this table.
        fieldLabels.put("gdr", "Seeks_:_gender");
        fieldLabels.put("old", "Desired age_:_0,18-25::1,25-30::2,30-40::3,40-50::4,50-60::5,over 60");
        fieldLabels.put("occ", "Occupation_:_text");
        fieldLabels.put("hkd", "Has kids_:_0,no::1,yes::2,n/a");
        fieldLabels.put("msc", "Music_:_0,country::1,pop::2,blues::3,jazz::4,classical::5,hip-hop::6,rock::7,rap::8,reggae");
        fieldLabels.put("srt", "Sports_:_0,baseball::1,football::2,basketball::3,hockey::4,golf::5,tennis::6,soccer::7,swimming::8,car racing::9,martial arts");
        fieldLabels.put("ins", "Interests_:_0,cooking::1,fishing::2,hiking::3,shopping::4,gardening::5,hunting::6,knitting::7,video games::8,art::9,photography::10,reading::11,writing::12,exercise::13,dancing::14,camping::15,poker::16,birdwatching::17,scrapbooking::18,baking::19,backpacking");
        fieldLabels.put("plt", "Politics_:_0,democrat::1,republican::2,libertarian::3,independent::4,n/a");
        fieldLabels.put("etn", "Ethnicity_:_0,white::1,african american::2,asian::3,hispanic::4,other::5,n/a");

        ((Button)findViewById(R.id.exit)).setOnClickListener(this);
        ((Button)findViewById(R.id.exit)).setTypeface(CommonUtils.iconTypeface);

        // Both loads run in parallel on the thread pool; ReviewsLoadTask is started later, from
        // this task's onPostExecute.
        new ProfileDataLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new PhotoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so that any task finishing afterwards returns without
        // touching the views.
        destroyed = true;
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calls the shared CommonUtils.onScreenOpen each time the screen becomes visible.
        CommonUtils.onScreenOpen(this);
    }

    /**
     * Builds the photo address from the host chosen by CommonUtils.photoHost, the user id and a
     * four-digit suffix.
     */
    public String buildPhotoUrl() {
        if (userId < 0) return "";

        // The suffix is the last four digits of the id, zero-padded: 123456 gives "3456" and 42
        // gives "0042".
        String firstPart = String.format("%04d", (userId % 10000));

        return "https://" + CommonUtils.photoHost(userId) + "/fx/" + userId + "/" + firstPart;
    }

    /**
     * Runs on a background thread: it downloads the image there and then switches to the UI thread
     * to size and show it.
     */
    public void loadPhoto() {
        String photoUrl = buildPhotoUrl();
        if ("".equals(photoUrl)) return;

        // The -1 arguments are passed through unchanged to CachedImageDownload.downloadImage; a
        // null result leaves the empty-photo block visible.
        final Bitmap b = CachedImageDownload.downloadImage(photoUrl, this, -1, -1);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.ph_progress).setVisibility(View.GONE);

                if (b != null) {
                    int ih = b.getHeight(), iw = b.getWidth();

                    // Images smaller than 2px on either side are not shown, which also keeps the
                    // division below away from a zero width.
                    if (iw > 1 && ih > 1) {
                        // Keeps the aspect ratio at full screen width. For example, an 800x600
                        // image on a 1080px screen gets a height of 1080*600/800 = 810.
                        double f = 1.0*Globals.widthPx*ih/iw;
                        ImageView imageView = (ImageView)findViewById(R.id.profilePhoto);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Globals.widthPx, (int) f);
                        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        imageView.setLayoutParams(lp);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(b);
                        findViewById(R.id.emptyPhotoBlock).setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Fetches the profile as separator-joined "key=value" items, stores each in profileData, and
     * then sets detailedProfile from "dtp".
     */
    public void loadProfileData() {
        do {
            // The do/while(false) lets each break skip the fetch while still running the "dtp"
            // check after the loop.
            if (userId < 0) break;
            if ("".equals(postingId)) break;

            String url = "https://" + CommonUtils.datingHost + "/dt/ext_rd.x?u=" + userId + "&p=" + Uri.encode(postingId);
            String s = FetchHttpData.fetch2(url);

            // Removes a leading "result:" marker when the response has one.
            s = s.replaceFirst("^result:", "");

            // The key runs up to the first '='; the rest, including further '=' characters and
            // newlines, is the value. Items with no '=' or with an empty value are dropped.
            Pattern p = Pattern.compile("^([^=]+?)=(.+?)$", Pattern.DOTALL);
            // Items are split on CommonUtils.fieldSeparator; a repeated key overwrites the earlier
            // value.
            String[] array = s.split(CommonUtils.fieldSeparator);

            for (String arrayItem : array) {
                Matcher m = p.matcher(arrayItem);

                if (m.find()) {
                    String key = m.group(1);
                    String value = m.group(2);
                    profileData.put(key, value);
                }
            }
        } while (false);

        // Only the exact string "1" turns on the detailed layout; any other value or a missing key
        // keeps the summary layout.
        if (profileData.containsKey("dtp") && "1".equals(profileData.get("dtp")))
            detailedProfile = true;
    }
}
