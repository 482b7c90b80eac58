/*
 * Builds a progress screen entirely in code: the user's current level and the next one, and one
 * progress row per requirement for reaching that next level, all from three intent extras.
 * onCreate reads the extras. At the top level it calls buildCProRoyaltyView; otherwise it calls
 * buildPenguinsProgressView, which adds the header from buildPenguinToPenguinBlock and then one
 * progressBox per parsed rule. Every generated view is stacked inside mainHolder with
 * RelativeLayout BELOW or RIGHT_OF rules that point at ids from Globals.nextViewId, so each view's
 * id must be set before the next view refers to it. Tapping some rows sets Globals.rateOrShare and
 * brings MainScreen_cPro back to the front.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.res.ResourcesCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;

import java.util.HashMap;

/**
 * Deprecation warnings are suppressed for the single-argument Html.fromHtml fallback used below
 * API 24 and for the framework getFragmentManager used by displayAlert.
 */
@SuppressWarnings("deprecation")
public class Penguin_Stats extends Activity implements View.OnClickListener, OnDialogDoneListener {

    /**
     * Per-action counts from extra "r", separated by ":_"; an entry's position in the list is its
     * action code, so "5:_:_2" means code 0 ran 5 times and code 2 ran twice.
     */
    private String stat_records = "";
    /**
     * Level rules from extra "l": entries separated by ";", each "lvlN__count-codes,count-codes",
     * where codes are joined by "|".
     */
    private String stat_rules = "";
    /**
     * Current level index from extra "s"; onCreate keeps it in the range 0 to nLevels - 1.
     */
    private int statusLevel = 0;
    /**
     * Levels 0 to 5 map to the six captions in buildPenguinWithCaptionBlock; the last one selects
     * the royalty view.
     */
    private int nLevels = 6;

    /**
     * Parent into which every generated view is added; children are positioned by RelativeLayout
     * rules, not by the order in which they are added.
     */
    private RelativeLayout mainHolder;
    /**
     * Anchor for the first generated view; the royalty view also rewrites its text.
     */
    private TextView progressTitle;

    // one record per line: action code::description::hint
    private String descriptions = ""
            + "0::run a search::\n"
            + "1::select a different category::\n"
            + "2::open an individual listing::\n"
            + "3::add/update the profile photo::Account > My Profile\n"
            + "4::contact a poster::\n"
            + "5::ask a question about a listing::\n"
            + "6::add a posting to your favorites::\n"
            + "7::post a new listing::\n"
            + "8::edit one of your listings::\n"
            + "9::flag an inappropriate listing::\n"
            + "10::install the cPro app::\n"
            + "11::save a search::\n"
            + "12::share a listing with a friend by email/text::\n"
            + "13::share a listing on Twitter or Facebook::\n"
            + "14::check out a sponsored ad::\n"
            + "15::share the cPro app by text/email::Front page > Share the app\n"
            + "16::share the cPro app by text/email::Front page > Share the app\n"
            + "17::share the cPro app on Twitter or Facebook::Front page > Share the app\n"
            + "18::print a listing::\n"
            + "19::rate the cPro app!::tap here\n"
            + "";

    /**
     * Reads the extras, normalises the level, and picks one of the two screens; the layout must be
     * inflated first so that mainHolder and progressTitle can be found.
     */
    @SuppressWarnings("unused")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.penguin_stats);

        // Missing extras keep the field defaults: empty records, empty rules and level 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("r")) stat_records = extras.getString("r");
            if (extras.containsKey("l")) stat_rules = extras.getString("l");
            if (extras.containsKey("s")) statusLevel = extras.getInt("s");
        }

        // The empty-string check comes first and "".equals(null) is false, so a null rules string
        // reaches the null test without throwing; no rules or a negative level closes the screen.
        if ("".equals(stat_rules) || stat_rules == null || statusLevel < 0) finish();

        // Levels above the top are clamped, for example s = 9 becomes 5 and so shows the royalty
        // view.
        if (statusLevel >= nLevels) statusLevel = nLevels - 1;

        ((Button) findViewById(R.id.exit)).setOnClickListener(this);

        mainHolder = findViewById(R.id.mainHolder);
        progressTitle = findViewById(R.id.progressTitle);

        // Only the top level gets the congratulation screen; every lower level shows
        // current-to-next progress.
        if (statusLevel == nLevels - 1) {
            buildCProRoyaltyView();
        } else {
            buildPenguinsProgressView();
        }
    }

    @Override
    public void onClick(View v) {
        // The exit button from the layout is the only view registered with this listener.
        if (v.getId() == R.id.exit) finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this screen and returns true so the key is consumed; all other keys fall
        // through to the default handling.
        boolean rc = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            rc = true;
        } else {
            rc = super.onKeyDown(keyCode, event);
        }
        return rc;
    }

    /**
     * The fragment tag is "alert:" plus the id, which onDialogDone parses back to find out which
     * alert finished.
     */
    private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
        AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
        adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
    }

    @Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
        // A cancelled dialog is ignored before its tag is even inspected.
        if (cancelled) return;

        if (tag.startsWith("alert:")) {
            int alert_id = -1;
            try {
                // For a tag like "alert:7" the split gives "7"; a tag with no second part or a
                // non-numeric one throws, the exception is swallowed, and alert_id stays -1.
                alert_id = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Adds the level header, a "remaining steps:" label, and then one progressBox per requirement
     * of the next level, each anchored below the previous one.
     */
    private void buildPenguinsProgressView() {
        // The header is positioned below the title view from the layout.
        View prevView = progressTitle;

        RelativeLayout pengiunToPenguinBlock = buildPenguinToPenguinBlock(prevView.getId());
        mainHolder.addView(pengiunToPenguinBlock);

        TextView rLabel = new TextView(this);
        rLabel.setId(Globals.nextViewId());
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.BELOW, pengiunToPenguinBlock.getId());
        lp2.setMargins(Globals.dpPixels(40), Globals.dpPixels(30), 0, 0);
        rLabel.setLayoutParams(lp2);
        rLabel.setGravity(Gravity.LEFT);
        rLabel.setTextColor(Color.parseColor("#000000"));
        rLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        rLabel.setText("remaining steps:");
        mainHolder.addView(rLabel);

        // Rules are keyed by the level being worked toward, so status level 0 looks up "lvl1".
        String bait = "lvl" + (statusLevel + 1);
        String[] next_level_rule_list = new String[0];
        // For example "lvl1__3-0|1,1-7;lvl2__2-4" with status 0 yields ["3-0|1", "1-7"]. Entries
        // that do not split into exactly two parts on "__" are ignored, and if a key appears twice
        // the later entry wins.
        for (String rule_str: stat_rules.split(";")) {
            String[] r_cc = rule_str.split("__");
            if (r_cc.length == 2 && bait.equals(r_cc[0])) {
                next_level_rule_list  = r_cc[1].split(",");
            }
        }

        // Maps each action code, as a string index, to its raw count string; "5:_:_2" gives
        // {"0":"5", "2":"2"}, and empty positions are left out.
        HashMap<String, String> factual_count = new HashMap<>();
        String[] sr = stat_records.split(":_");
        for (int i = 0; i < sr.length; i++) {
            if (!"".equals(sr[i])) factual_count.put("" + i, sr[i]);
        }

        // Each box is placed below the previous one's id, starting with the label.
        int prevViewId = rLabel.getId();
        for (int i = 0; i < next_level_rule_list.length; i++) {
            String[] cc = next_level_rule_list[i].split("-");
            // Malformed entries such as "3", "-7" or "3-" produce no row and do not advance the
            // anchor.
            if (cc.length != 2 || "".equals(cc[0]) || "".equals(cc[1])) continue;
            // The count string goes through Globals.parseBoundedInteger, called with 0, 0 and
            // Integer.MAX_VALUE as its other arguments.
            int nCount = Globals.parseBoundedInteger(cc[0], 0, 0, Integer.MAX_VALUE);
            String actionCodesStr = cc[1];
            RelativeLayout progressBox = progressBox(nCount, actionCodesStr, factual_count, prevViewId);
            mainHolder.addView(progressBox);
            prevViewId = progressBox.getId();
        }
    }

    /**
     * Builds one requirement row: a caption from the first listed code's description, then a
     * partial bar when the summed count is below nCount, or a checkmark otherwise.
     */
    private RelativeLayout progressBox(int nCount, String actionCodesStr, HashMap<String, String> factual_count, int prevViewId) {
        // The pipe is escaped because split takes a regex, and an unescaped "|" would split
        // between every character.
        String[] cs = actionCodesStr.split("\\|");
        int current_count = 0;
        String firstActionCode = "";
        for (int j = 0; j < cs.length; j++) {
            // Empty pieces, as from "0||1", are skipped, so they neither count nor become the
            // first code.
            if (cs[j].length() <= 0) continue;
            String actionCodeStr = cs[j];

            // Only the first non-empty code chooses the caption and the tap behaviour; the others
            // only add to the count.
            if ("".equals(firstActionCode)) firstActionCode = actionCodeStr;
            // Codes with no record add nothing; with codes "0|1" and records {"0":"5"} the sum is
            // 5.
            if (factual_count.containsKey(actionCodeStr)) {
                current_count += Globals.parseBoundedInteger(factual_count.get(actionCodeStr), 0, 0, Integer.MAX_VALUE);
            }
        }

        RelativeLayout pbHolder = new RelativeLayout(this);
        pbHolder.setId(Globals.nextViewId());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, prevViewId);
        lp.setMargins(0, Globals.dpPixels(10), 0, 0);
        pbHolder.setGravity(Gravity.CENTER);
        int dp30 = Globals.dpPixels(30);
        pbHolder.setPadding(dp30, 0, dp30, 0);
        pbHolder.setLayoutParams(lp);

        String desc = "";
        String sub_desc = "";
        // Trailing empty fields are dropped by split, so "0::run a search::" yields two fields and
        // leaves the hint empty. If several lines share a code, the last one wins.
        for (String desc_rec: descriptions.split("\n")) {
            String[] cc = desc_rec.split("::");
            if (cc.length > 0 && firstActionCode.equals(cc[0])) {
                if (cc.length >= 2) desc = cc[1];
                if (cc.length >= 3) sub_desc = cc[2];
            }
        }
        // A code with no description line still returns the empty holder, so the caller's
        // anchoring chain keeps going.
        if (!"".equals(desc)) {
            // The required count is shown only once the row is complete and needs more than one
            // action, for example "post a new listing (x3)".
            if (current_count >= nCount && nCount > 1) desc += " (x" + nCount + ")";
            // For code 19 the "tap here" hint is dropped once the action has been done.
            if ("19".equals(firstActionCode) && current_count > 0) sub_desc = "";

            String actionHtml = "";
            if (!"".equals(sub_desc)) {
                // The hint goes on a second, smaller grey line in parentheses.
                actionHtml += desc + "<br><small><font color=\"#aaaaaa\">(" + sub_desc + ")</font></small>";
            } else {
                actionHtml += desc;
            }

            LinearLayout llBox = new LinearLayout(this);
            // pbHolder receives a second id here, and the caller reads getId after this method
            // returns, so the next row is anchored to this newer id.
            pbHolder.setId(Globals.nextViewId());
            LinearLayout.LayoutParams lblp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            llBox.setOrientation(LinearLayout.HORIZONTAL);
            llBox.setGravity(Gravity.CENTER_VERTICAL);
            llBox.setLayoutParams(lblp);
            pbHolder.addView(llBox);

            TextView actionLabel = new TextView(this);
            actionLabel.setId(Globals.nextViewId());
            // The caption and the bar or checkmark holder both have weight 1, so each takes half
            // of the row's width.
            LinearLayout.LayoutParams captionLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            captionLP.setMargins(0, 0, Globals.dpPixels(10), 0);
            actionLabel.setLayoutParams(captionLP);
            actionLabel.setTextColor(Color.parseColor("#000000"));
            actionLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            actionLabel.setText("");
            actionLabel.setGravity(Gravity.RIGHT);
            // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24; older
            // devices use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                actionLabel.setText(Html.fromHtml(actionHtml, Html.FROM_HTML_MODE_LEGACY));
            } else {
                actionLabel.setText(Html.fromHtml(actionHtml));
            }
            llBox.addView(actionLabel);

            // Code 19 stays tappable only until it has been counted at least once.
            if ("19".equals(firstActionCode) && current_count == 0) {
                actionLabel.setTextColor(Globals.purpleFontColor());
                final String codeStr = firstActionCode;
                actionLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressActionButtonTapped(codeStr);
                    }
                });
            }
            // Codes 15 and 16 stay tappable whatever their count.
            if ("15".equals(firstActionCode) || "16".equals(firstActionCode)) {
                actionLabel.setTextColor(Globals.purpleFontColor());
                final String codeStr = firstActionCode;
                actionLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressActionButtonTapped(codeStr);
                    }
                });
            }



            // The bar branch is reached only when nCount exceeds the sum, so the division below
            // never divides by zero in this branch.
            if (current_count < nCount) {
                int progressBarHeight = Globals.dpPixels(14);
                
                LinearLayout progressHolder = new LinearLayout(this);
                progressHolder.setId(Globals.nextViewId());
                LinearLayout.LayoutParams lpPg = new LinearLayout.LayoutParams(0, progressBarHeight, 1);
                progressHolder.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.gray_rounded_bg_10dp, null));
                progressHolder.setLayoutParams(lpPg);
                llBox.addView(progressHolder);

                // For example 2 of 5 gives 0.4; the clamps keep the weights between 0 and 1.
                float leftFraction = 1.f * current_count / nCount;
                if (leftFraction < 0) leftFraction = 0;
                if (leftFraction > 1) leftFraction = 1;

                LinearLayout progressInsert = new LinearLayout(this);
                progressInsert.setId(Globals.nextViewId());
                // The filled part and the empty part have weights summing to 1, so the filled part
                // covers leftFraction of the bar.
                LinearLayout.LayoutParams lpPi = new LinearLayout.LayoutParams(0, progressBarHeight, leftFraction);
                progressInsert.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.purple_rounded_bg, null));
                progressInsert.setLayoutParams(lpPi);
                progressInsert.setGravity(Gravity.CENTER_VERTICAL);
                progressHolder.addView(progressInsert);

                LinearLayout progressEmpty = new LinearLayout(this);
                progressInsert.setId(Globals.nextViewId());
                LinearLayout.LayoutParams lpPe = new LinearLayout.LayoutParams(0, progressBarHeight, 1.f - leftFraction);
                progressEmpty.setLayoutParams(lpPe);
                progressEmpty.setGravity(Gravity.CENTER_VERTICAL);
                progressHolder.addView(progressEmpty);

                TextView counterLabel = new TextView(this);
                counterLabel.setId(Globals.nextViewId());
                RelativeLayout.LayoutParams clLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                counterLabel.setPadding(Globals.dpPixels(10), 0, Globals.dpPixels(10), Globals.dpPixels(3));
                counterLabel.setLayoutParams(clLp);
                counterLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                counterLabel.setText("" + current_count + " / " + nCount);

                // At 0.5 or more the white counter sits left-aligned inside the purple part; below
                // that it sits grey and right-aligned in the empty part, so 2 / 5 appears on the
                // right.
                if (leftFraction >= 0.5f) {
                    counterLabel.setTextColor(Color.parseColor("#FFFFFF"));
                    counterLabel.setGravity(Gravity.LEFT);
                    progressInsert.addView(counterLabel);
                } else {
                    counterLabel.setTextColor(Color.parseColor("#555555"));
                    counterLabel.setGravity(Gravity.RIGHT);
                    progressEmpty.addView(counterLabel);
                }
            } else {
                // A completed requirement, including any with nCount 0, shows a checkmark instead
                // of a bar.
                int checkmarkHeight = Globals.dpPixels(32);

                RelativeLayout checkmarkHolder = new RelativeLayout(this);
                checkmarkHolder.setId(Globals.nextViewId());
                LinearLayout.LayoutParams lpPg = new LinearLayout.LayoutParams(0, checkmarkHeight, 1);
                checkmarkHolder.setLayoutParams(lpPg);
                llBox.addView(checkmarkHolder);

                ImageView checkmark = new ImageView(this);
                checkmark.setId(Globals.nextViewId());
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(checkmarkHeight, checkmarkHeight);
                checkmark.setLayoutParams(lp1);
                checkmark.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icn_tick2_purple, null));
                checkmarkHolder.addView(checkmark);

            }
        }

        return pbHolder;
    }

    /**
     * Header row: the current level's penguin, a dotted "to" connector to its right, then the next
     * level's penguin.
     */
    private RelativeLayout buildPenguinToPenguinBlock(int prevViewId) {
        RelativeLayout ppHolder = new RelativeLayout(this);
        ppHolder.setId(Globals.nextViewId());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, prevViewId);
        lp.setMargins(0, Globals.dpPixels(30), 0, 0);
        ppHolder.setGravity(Gravity.CENTER);
        ppHolder.setLayoutParams(lp);

        // -1 means no RIGHT_OF rule, so the first penguin sits at the start of the row.
        RelativeLayout penguinBlock = buildPenguinWithCaptionBlock(statusLevel, -1);
        ppHolder.addView(penguinBlock);

        RelativeLayout dottedToBlock = buildDottedToBlock(penguinBlock.getId());
        ppHolder.addView(dottedToBlock);

        // statusLevel + 1 is at most 5 here, because this view is built only when statusLevel is
        // below nLevels - 1.
        RelativeLayout penguinBlock2 = buildPenguinWithCaptionBlock(statusLevel + 1, dottedToBlock.getId());
        ppHolder.addView(penguinBlock2);

        return ppHolder;
    }

    private RelativeLayout buildPenguinWithCaptionBlock(int level, int leftViewId) {
        // Out-of-range levels fall back to 0, so the switch below always hits one of its six named
        // cases.
        if (level < 0 || level >= nLevels) level = 0;

        RelativeLayout pHolder = new RelativeLayout(this);
        pHolder.setId(Globals.nextViewId());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (leftViewId > -1) lp.addRule(RelativeLayout.RIGHT_OF, leftViewId);
        pHolder.setGravity(Gravity.CENTER);
        pHolder.setLayoutParams(lp);

        // The padding uses Globals.dpPixels(5) despite the variable's name.
        int dp2 = Globals.dpPixels(5);
        pHolder.setPadding(dp2, dp2, dp2, dp2);

        int dp36 = Globals.dpPixels(36);

        ImageView penguinLogo = new ImageView(this);
        penguinLogo.setId(Globals.nextViewId());
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(dp36, dp36);
        penguinLogo.setLayoutParams(lp1);
        penguinLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_novice_128, null));
        pHolder.addView(penguinLogo);

        TextView levelLabel = new TextView(this);
        levelLabel.setId(Globals.nextViewId());
        RelativeLayout.LayoutParams captionLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        captionLP.addRule(RelativeLayout.BELOW, penguinLogo.getId());
        levelLabel.setLayoutParams(captionLP);
        levelLabel.setTextColor(Color.parseColor("#000000"));
        levelLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // These novice defaults are replaced by the switch below for every level.
        levelLabel.setText("novice");
        pHolder.addView(levelLabel);

        switch (level) {
            case 0:
                penguinLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_novice_128, null));
                levelLabel.setText("novice");
                break;
            case 1:
                penguinLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_master_128, null));
                levelLabel.setText("master");
                break;
            case 2:
                penguinLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_expert_128, null));
                levelLabel.setText("expert");
                break;
            case 3:
                penguinLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_wizard_128, null));
                levelLabel.setText("wizard");
                break;
            case 4:
                penguinLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_knight_128, null));
                levelLabel.setText("knight");
                break;
            case 5:
                penguinLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_royalty_128, null));
                levelLabel.setText("royalty");
                break;
            default:
                penguinLogo.setImageBitmap(null);
                levelLabel.setText("");
                break;
        }

        return pHolder;
    }

    /**
     * Two equal dotted lines with a "to" caption between them, aligned to the top of the left
     * penguin block and pushed down by a top margin.
     */
    private RelativeLayout buildDottedToBlock(int leftBlockId) {
        RelativeLayout dHolder = new RelativeLayout(this);
        dHolder.setId(Globals.nextViewId());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, leftBlockId);
        lp.addRule(RelativeLayout.ALIGN_TOP, leftBlockId);
        lp.setMargins(0, Globals.dpPixels(20), 0, 0);
        dHolder.setGravity(Gravity.CENTER_VERTICAL);
        dHolder.setLayoutParams(lp);

        int lineW = Globals.dpPixels(60);
        // Each line is capped at a sixth of Globals.widthPx; on a 600-pixel-wide screen the cap is
        // 100 pixels.
        if (lineW > Globals.widthPx / 6) lineW = Globals.widthPx / 6;

        RelativeLayout dottedLine = new RelativeLayout(this);
        dottedLine.setId(Globals.nextViewId());
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(lineW, Globals.dpPixels(4));
        dottedLine.setBackgroundResource(R.drawable.dotted_line);
        lp1.setMargins(0, Globals.dpPixels(8), 0, 0);
        // The dotted_line background is drawn with a software layer instead of the
        // hardware-accelerated path.
        dottedLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        dottedLine.setLayoutParams(lp1);
        dHolder.addView(dottedLine);

        TextView caption = new TextView(this);
        caption.setId(Globals.nextViewId());
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.RIGHT_OF, dottedLine.getId());
        lp2.setMargins(Globals.dpPixels(8), 0, Globals.dpPixels(8), 0);
        caption.setLayoutParams(lp2);
        caption.setTextColor(Color.parseColor("#000000"));
        caption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        caption.setText("to");
        dHolder.addView(caption);

        RelativeLayout dottedLine2 = new RelativeLayout(this);
        dottedLine2.setId(Globals.nextViewId());
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(lineW, Globals.dpPixels(4));
        dottedLine2.setBackgroundResource(R.drawable.dotted_line);
        lp3.setMargins(0, Globals.dpPixels(8), 0, 0);
        lp3.addRule(RelativeLayout.RIGHT_OF, caption.getId());
        dottedLine2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        dottedLine2.setLayoutParams(lp3);
        dHolder.addView(dottedLine2);

        return dHolder;
    }

    /**
     * Only codes 15, 16 and 19 lead anywhere; any other code does nothing.
     */
    private void progressActionButtonTapped(String codeStr) {

        if ("15".equals(codeStr) || "16".equals(codeStr) || "19".equals(codeStr)) {
            // the main screen reads Globals.rateOrShare to decide between rating and sharing
            Intent intent = new Intent(this, MainScreen_cPro.class);
            // CLEAR_TOP together with SINGLE_TOP returns to an existing MainScreen_cPro, closing
            // the activities above it instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The flag is set before startActivity so that it is already in place when the main
            // screen reads it: 1 for the rating row, 2 for the sharing rows.
            if ("19".equals(codeStr)) {
                Globals.rateOrShare = 1;
            } else if ("15".equals(codeStr) || "16".equals(codeStr)) {
                Globals.rateOrShare = 2;
            }

            startActivity(intent);
        }

    }

    /**
     * Top-level screen: it replaces the title text and stacks a message, a checkmark, the royalty
     * penguin and its caption, centred below one another.
     */
    private void buildCProRoyaltyView() {

        progressTitle.setText("Congratulations!");
        mainHolder.setGravity(Gravity.CENTER);

        TextView rLabel = new TextView(this);
        rLabel.setId(Globals.nextViewId());
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(0, Globals.dpPixels(40), 0, 0);
        lp2.addRule(RelativeLayout.BELOW, progressTitle.getId());
        rLabel.setLayoutParams(lp2);
        rLabel.setGravity(Gravity.CENTER);
        rLabel.setTextColor(Color.parseColor("#000000"));
        rLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        rLabel.setText("You made it!");
        mainHolder.addView(rLabel);

        // The checkmark is sized with Globals.dpPixels(48), whatever the variable's name.
        int dp64 = Globals.dpPixels(48);

        ImageView checkmark = new ImageView(this);
        checkmark.setId(Globals.nextViewId());

        RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(dp64, dp64);
        lp0.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp0.addRule(RelativeLayout.BELOW, rLabel.getId());
        lp0.setMargins(0, Globals.dpPixels(20), 0, 0);
        checkmark.setLayoutParams(lp0);
        checkmark.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icn_tick2_purple, null));
        mainHolder.addView(checkmark);

        // The penguin is sized with Globals.dpPixels(64), so it is larger than the checkmark above
        // it.
        int dp36 = Globals.dpPixels(64);

        ImageView penguinLogo = new ImageView(this);
        penguinLogo.setId(Globals.nextViewId());
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(dp36, dp36);
        lp1.addRule(RelativeLayout.BELOW, checkmark.getId());
        lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp1.setMargins(0, Globals.dpPixels(20), 0, 0);
        penguinLogo.setLayoutParams(lp1);
        penguinLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_royalty_128, null));
        mainHolder.addView(penguinLogo);


        TextView levelLabel = new TextView(this);
        levelLabel.setId(Globals.nextViewId());
        RelativeLayout.LayoutParams captionLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        captionLP.addRule(RelativeLayout.BELOW, penguinLogo.getId());
        captionLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        captionLP.setMargins(0, 0, 0, Globals.dpPixels(20));
        levelLabel.setLayoutParams(captionLP);
        levelLabel.setTextColor(Color.parseColor("#000000"));
        levelLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        levelLabel.setText("royalty");
        mainHolder.addView(levelLabel);

    }



}
