/*
 * Activity that shows the user's referral code, the number of completed referrals and a list of
 * referral rewards. On creation it shows a loading overlay, registers a local broadcast receiver
 * and broadcasts a "ReferralsServerRequest". The answer comes back as a "ReferralsServerResponse"
 * broadcast, which updateReferralInfo parses and uses to fill the text views. It then clears
 * readingReferrals, so reportDataReady builds the reward rows and hides the overlay. The buttons
 * either open the code-entry screen or return to the main screen with CLEAR_TOP|SINGLE_TOP
 * intents, passing a share request through the static Globals.rateOrShare and Globals.refCode
 * values.
 */
package talmelia.pro.library.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.ReferralCodeEnter;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;

import java.util.ArrayList;
import java.util.Arrays;

public class Referral extends Activity implements View.OnClickListener,
        OnDialogDoneListener {

    RelativeLayout dataLayout;
    ScrollView profilePageScroll;
    /**
     * Set whenever this screen is being left; updateReferralInfo ignores any reply that arrives
     * after that, so views are not refilled for a closing screen.
     */
    boolean exiting = false;
    /**
     * Raw code without a dash, empty until the server reply is parsed; it is what the code-entry
     * screen and the share request receive.
     */
    String referralCode = "";
    int n_referrals = 0;
    /**
     * Gate for reportDataReady: reward rows are built and the overlay hidden only after a reply
     * has been parsed.
     */
    boolean readingReferrals = true;
    /**
     * Only ever set to true here, from the "ib=" field or a "ReferralCodeConsumed" broadcast; when
     * true the "was invited" button is hidden.
     */
    boolean referralCodeUsed = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.referral);

        // Reset the static hand-off values that returnWithAppShareRequest and
        // progressActionButtonTapped set before starting the main screen.
        Globals.rateOrShare = -1;
        Globals.refCode = "";

        // set up referral overall layout
        Button exitButton = (Button) findViewById(R.id.exit);
        exitButton.setOnClickListener(this);

        Button okReferralButton = (Button) findViewById(R.id.okReferralButton);
        okReferralButton.setOnClickListener(this);

        Button wasInvitedButton = (Button) findViewById(R.id.wasInvitedButton);
        wasInvitedButton.setOnClickListener(this);

        dataLayout = (RelativeLayout) findViewById(R.id.dataLayout);
        profilePageScroll = (ScrollView) findViewById(R.id.profilePageScroll);

        RelativeLayout dataDownloadOverlay = (RelativeLayout) findViewById(R.id.dataDownloadOverlay);
        // Stays visible until reportDataReady hides it after the first parsed reply.
        dataDownloadOverlay.setVisibility(View.VISIBLE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ReferralsServerResponse");
        filter.addAction("ReferralCodeConsumed");
        // Registered before fetchReferralsInfo sends its request, so the reply cannot arrive
        // before anyone listens; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver, filter);

        getWindow().setSoftInputMode(  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        fetchReferralsInfo();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void onDestroy() {

        // The manager keeps a reference to the receiver, which references this activity, so
        // without this a late reply would touch views of a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mMessageReceiver);

        super.onDestroy();
    }

    /**
     * Dispatch by view id; ids not listed here are ignored.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            exiting = true;
            finish();
        } else if (v.getId() == R.id.exit) {
            returnToTheMainScreen();
        } else if (v.getId() == R.id.okReferralButton) {
            returnWithAppShareRequest();
        } else if (v.getId() == R.id.wasInvitedButton) {
            openReferralCodeEnter();
        }
    }

    private void displayAlert(int alert_id, String title, String message,
            boolean hasOkButton, boolean hasCancelButton) {

        // The tag "alert:<id>" carries the alert id, which onDialogDone splits back out of the
        // tag.
        AlertDialogFragment adf = AlertDialogFragment.newInstance(title,
                message, hasOkButton, hasCancelButton);
        adf.show(this.getFragmentManager().beginTransaction(), "alert:"
                + alert_id);
    }

    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
        int alert_id = -1;

        if (!cancelled && tag.startsWith("alert:")) {
            try {
                // A tag with no number after the colon throws and is swallowed, leaving alert_id
                // at -1.
                alert_id = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception e) {
            }
            if (alert_id >= 0) {
                switch (alert_id) {
                }
            }
        } else if (cancelled && tag.startsWith("alert:")) {
            try {
                alert_id = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception e) {
            }
        }

    }

    private void returnToTheMainScreen() {
        // Set before leaving so a reply still in flight is ignored by updateReferralInfo.
        exiting = true;
        Intent intent2 = new Intent(this, MainScreen_cPro.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing main screen instance to the front and
        // removes the activities above it, this one included, instead of creating another
        // instance.
        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // ---- server communication

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A "referralsInfo" reply carries its payload in "responseMessage".
            // "ReferralCodeConsumed" means a code was entered elsewhere, so the button is hidden
            // at once.
            String action = intent.getAction();

            if (action.equals("ReferralsServerResponse")) {
                String responseTypeStr = intent
                        .getStringExtra("responseType");
                String responseMessageStr = intent
                        .getStringExtra("responseMessage");

                if (responseTypeStr.equals("failed")) {

                } else if (responseTypeStr.equals("referralsInfo")) {
                    updateReferralInfo(responseMessageStr);
                }
            } else if (action.equals("ReferralCodeConsumed")) {
                referralCodeUsed = true;
                adjustWasInvitedButton();
            }
        }
    };

    private void fetchReferralsInfo() {
        // The request carries no data beyond its type; the result arrives asynchronously through
        // mMessageReceiver.
        Intent intent = new Intent("ReferralsServerRequest");
        intent.putExtra("requestType", "getReferralsInfo");
        intent.putExtra("parameters", ""); // no parameters needed
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The payload is a "::"-separated list of prefixed fields. For example, "nr=3::rc=ABC123::ib="
     * gives n_referrals 3 and the display code "ABC-123", and leaves referralCodeUsed unchanged
     * because ib is empty. Fields with other prefixes are skipped.
     */
    private void updateReferralInfo(String htmlResponse) {
        if (!exiting) {
            String[] ff = htmlResponse.split("::");

            String referralCodeWithDash = "";
            for (String f : ff) {
                if (f.startsWith("nr=")) {
                    f = f.replace("nr=", "");
                    n_referrals = Globals.parseBoundedInteger(f, 0, 0,
                            Integer.MAX_VALUE);
                } else if (f.startsWith("rc=")) {
                    referralCode = f.replace("rc=", "");
                    // Only a code of exactly six characters is split as three plus three around a
                    // dash; any other length leaves referralCodeWithDash empty, so the views show
                    // no code.
                    if (referralCode.length() == 6) {
                        referralCodeWithDash = referralCode.substring(0, 3)
                                + "-" + referralCode.substring(3, 6);
                    }
                } else if (f.startsWith("ib=")) {
                    String invitedByStr = f.replace("ib=", "");
                    // A non-empty value that does not start with "-" marks the code as already
                    // used; an empty or "-" value leaves the flag as it was.
                    if (invitedByStr.length() > 0 && !invitedByStr.startsWith("-")) {
                	referralCodeUsed = true;
                    }
                }
            }

            TextView referralCodeText = (TextView) findViewById(R.id.balanceText);
            referralCodeText.setText(Globals.fromHtml("Your referral code: "
                    + "&nbsp;<font color=\"#005500\"><strong>"
                    + referralCodeWithDash + "</strong></font>"));

            TextView earningCoinsTitle = (TextView) findViewById(R.id.earningCoinsTitle);
            earningCoinsTitle
                    .setText(Globals
                            .fromHtml("Invite your friends to download the cPro Marketplace app and ask them to enter your referral code ("
                                    + referralCodeWithDash
                                    + ") after they create an account (Account > Referral).<br><br>We will deposit cPro Coins to your account and to the account of your friend after your friend enters your referral code (see <a href=\"http://marketplace.example/terms_of_use\">Terms</a> for details).<br><br>You will earn:"));

            TextView nReferredText = (TextView) findViewById(R.id.nReferredText);
            nReferredText
                    .setText(Globals
                            .fromHtml("Completed referrals: <strong>" + n_referrals
                                    + "</strong>"));

            // Runs after parsing so the button reflects the "ib=" field of this reply.
            adjustWasInvitedButton();
            
            TextView tv = (TextView) findViewById(R.id.earningCoinsTitle);
            // Without LinkMovementMethod the anchor in the HTML text would be drawn but could not
            // be tapped.
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            // Must be cleared before reportDataReady runs, or that method would do nothing and the
            // overlay would stay up.
            readingReferrals = false;
            
            // At 15 or more completed referrals the static paid flag is switched on and saved; the
            // flag check makes this happen once, not on every reply.
            if (n_referrals >= 15 && !Globals.PAID_VERSION) {
            	Globals.PAID_VERSION = true;
            	SettingsGlobals.saveProUpgradeStatus(this);
            }
            
            reportDataReady();
        }
    }

    /**
     * Each entry is "label:_reward" split on ":_". For example, "15 referrals:_+ Unlocked Premium
     * Features<br>..." gives the label "15 referrals" and the rest as reward HTML. Entries without
     * the separator or with an empty side are skipped. Each row is placed below the id of the
     * previous one.
     */
    private void buildEarningsBlock() {
        final ArrayList<String> earning_list = new ArrayList<String>(
                Arrays.asList( //
                        "each referral:_+ 100 coins<br>value: <b><font color=\"#005500\">~$1</font></b>", //
                        "15 referrals:_+ Unlocked Premium Features<br>value: <b><font color=\"#005500\">$2.99</font></b>", //
                        "each 25 referrals:_+ extra 2,500 coins<br>total value: <b><font color=\"#005500\">~$50</font></b>", //
                        "each 100 referrals:_+ extra 10,000 coins<br>total value: <b><font color=\"#005500\">~$300</font></b>" //
                ));

        RelativeLayout earningCoinsBlock = (RelativeLayout) findViewById(R.id.earningCoinsBlock);
        // Clearing first means a second reply rebuilds the rows instead of adding duplicates.
        earningCoinsBlock.removeAllViews();

        int prevViewId = -1;
        long timestamp = System.currentTimeMillis() / 1000;

        for (int i = 0; i < earning_list.size(); i++) {
            String[] cc = earning_list.get(i).split(":_");
            if (cc.length >= 2 && !"".equals(cc[0]) && !"".equals(cc[1])) {
                String actionDesctiption = cc[0];
                String earningsStr = cc[1];
                RelativeLayout progressBox = progressBox(earningsStr,
                        actionDesctiption, prevViewId, timestamp);
                earningCoinsBlock.addView(progressBox);
                prevViewId = progressBox.getId();
            }
        }

    }

    /**
     * Builds one row: a RelativeLayout holder placed BELOW prevViewId containing a horizontal
     * LinearLayout. There the right-aligned label has weight 1 and the left-aligned reward has
     * weight 2, so the label gets one third of the width. The first row, with prevViewId -1, gets
     * no rule and sits at the top.
     */
    private RelativeLayout progressBox(String earningsStr,
            String actionDesctiption, int prevViewId,
            long timestamp
    ) {
        RelativeLayout pbHolder = new RelativeLayout(this);
        // The holder's id is what the next row refers to with BELOW, so it must be unique within
        // the block.
        pbHolder.setId(Globals.nextViewId());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (prevViewId > -1) {
            lp.addRule(RelativeLayout.BELOW, prevViewId);
        }
        lp.setMargins(0, Globals.dpPixels(10f), 0, 0);

        pbHolder.setGravity(Gravity.CENTER);
        pbHolder.setPadding(0, 0, 0, 0);
        pbHolder.setLayoutParams(lp);

        LinearLayout llBox = new LinearLayout(this);
        pbHolder.setId(Globals.nextViewId());
        LinearLayout.LayoutParams lblp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        llBox.setOrientation(LinearLayout.HORIZONTAL);
        llBox.setGravity(Gravity.CENTER_VERTICAL);
        llBox.setLayoutParams(lblp);

        pbHolder.addView(llBox);

        TextView actionLabel = new TextView(this);
        actionLabel.setId(Globals.nextViewId());
        // Width 0 with a weight lets the LinearLayout split the width by weight alone.
        LinearLayout.LayoutParams captionLP = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        captionLP.setMargins(0, 0, Globals.dpPixels(10.0f), 0);
        actionLabel.setLayoutParams(captionLP);
        actionLabel.setTextColor(Color.parseColor("#000000"));
        actionLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        actionLabel.setText("");
        actionLabel.setGravity(Gravity.RIGHT);
        actionLabel.setText(Globals
                .fromHtml(actionDesctiption));
        llBox.addView(actionLabel);

        TextView earningLabel = new TextView(this);
        earningLabel.setId(Globals.nextViewId());
        LinearLayout.LayoutParams clLp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 2f);
        earningLabel.setPadding(Globals.dpPixels(10.0f), 0,
                Globals.dpPixels(10.0f), 0);
        earningLabel.setLayoutParams(clLp);
        earningLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        earningLabel.setText(Globals.fromHtml(earningsStr));
        earningLabel.setTextColor(Color.parseColor("#000000"));
        earningLabel.setGravity(Gravity.LEFT);

        llBox.addView(earningLabel);

        earningLabel.setTextColor(Color.parseColor("#000000"));

        // Only a label equal to "share the app" is tinted and made tappable, sending a share
        // request to the main screen.
        if ("share the app".equals(actionDesctiption)) {
            actionLabel.setTextColor(Globals.purpleFontColor());
            actionLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressActionButtonTapped(2);
                }
            });
        }

        return pbHolder;
    }

    /**
     * Only types 1 and 2 are acted on: the type is stored in Globals.rateOrShare and the main
     * screen is brought to the front. Any other value does nothing.
     */
    private void progressActionButtonTapped(int buttonType) {
        if (buttonType == 1 || buttonType == 2) {
            Intent intent = new Intent(this, MainScreen_cPro.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Globals.rateOrShare = buttonType;
            startActivity(intent);
        }

    }

    public void reportDataReady() {
        // Does nothing until updateReferralInfo has parsed a reply.
        if (!readingReferrals) {
            buildEarningsBlock();

            RelativeLayout dataDownloadOverlay = (RelativeLayout) findViewById(R.id.dataDownloadOverlay);
            dataDownloadOverlay.setVisibility(View.GONE);
        }
    }

    private void openReferralCodeEnter() {
        Intent intent = new Intent(this, ReferralCodeEnter.class);
        // Passes the user's own undashed code under "self_referral_code".
        intent.putExtra("self_referral_code", referralCode);
        startActivity(intent);
    }

    /**
     * Hands the code to the main screen as a share request: refCode gets the dashed form when the
     * code has six characters, otherwise the raw code, and rateOrShare is set to 2.
     */
    private void returnWithAppShareRequest() {
        Intent intent = new Intent(this, MainScreen_cPro.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // only a six-character code is shown with a dash
        String referralCodeWithDash = referralCode.length() == 6
                ? referralCode.substring(0, 3) + "-" + referralCode.substring(3, 6)
                : referralCode;
        Globals.refCode = referralCodeWithDash;
        Globals.rateOrShare = 2;
        startActivity(intent);
    }
    
    private void adjustWasInvitedButton() {
	Button wasInvitedButton = (Button) findViewById(R.id.wasInvitedButton);
	// GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
	wasInvitedButton.setVisibility(referralCodeUsed ? View.GONE : View.VISIBLE);
    }

}
