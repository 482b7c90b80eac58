/*
 * Shows an info screen only after a background check confirms the app is up to date. While the
 * check runs, a bar animates across the screen; when the result arrives on the UI thread, the bar
 * is stopped and the view either shows the version name or ends the activity with RESULT_OK.
 * onPause also stops the bar, so no animation keeps running once the screen is hidden.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import talmelia.pro.library.commons.Globals;

public class Info extends Activity implements View.OnClickListener {
    
    TranslateAnimation statusCheckingProgressAnimation = null;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        
        Button closeInfo = (Button) findViewById(R.id.closeInfo);
        closeInfo.setOnClickListener(this);
        
        Button faq = (Button) findViewById(R.id.report);
        faq.setOnClickListener(this);
        
        startStatusCheckingProgressIndicator();
        
        CheckIfUpdateNeededTask checkIfUpdateNeededTask = new CheckIfUpdateNeededTask();
        checkIfUpdateNeededTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    protected void onPause() {
        stopStatusCheckingProgressIndicator();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onPause();
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.report) {
            Intent intent = new Intent(this, Faq.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            
        } else if (v.getId() == R.id.closeInfo) {
            finish();
        }
    }
    
    
    // Progress indicator shows to communicate that we're checking to make sure the app is up to date
    private void startStatusCheckingProgressIndicator() {
        // A running animation is cancelled first, so calling this twice never leaves two
        // animations on the indicator.
        if (statusCheckingProgressAnimation != null) {
            statusCheckingProgressAnimation.cancel();
            statusCheckingProgressAnimation = null;
        }
        
        RelativeLayout loadingProgressBar = (RelativeLayout) findViewById(R.id.statusCheckingProgressBar);
        RelativeLayout progressIndicator = (RelativeLayout) findViewById(R.id.statusCheckingProgressBarIndicator);
        
        if (loadingProgressBar != null && progressIndicator != null) {
            loadingProgressBar.setVisibility(View.VISIBLE);
            loadingProgressBar.setBackgroundColor(Color.argb(85, 0, 0, 0));
            
            // Converts 20 dp to pixels, rounding to the nearest integer: at density 2.0,
            // 20*2.0+0.5 = 40.5 gives 40, and a 1080 px screen yields a slide from x=40 to x=1120.
            statusCheckingProgressAnimation = new TranslateAnimation(
                    (int)(20 * Globals.density + 0.5),
                    Globals.widthPx + (int)(20 * Globals.density + 0.5),
                    0,
                    0);
            
            statusCheckingProgressAnimation.setDuration(2000);
            statusCheckingProgressAnimation.setFillAfter(true);
            // A repeat count of -1 makes the slide restart endlessly until it is cancelled.
            statusCheckingProgressAnimation.setRepeatCount(-1);
            statusCheckingProgressAnimation.setRepeatMode(Animation.INFINITE);
            progressIndicator.startAnimation(statusCheckingProgressAnimation);
        }
    }
    
    /**
     * Cancels and clears the animation and hides the bar; also called from onPause and from the
     * task's onPostExecute.
     */
    public void stopStatusCheckingProgressIndicator() {
        if (statusCheckingProgressAnimation != null) {
            statusCheckingProgressAnimation.cancel();
            statusCheckingProgressAnimation = null;
        }
        
        RelativeLayout loadingProgressBar = (RelativeLayout) findViewById(R.id.statusCheckingProgressBar);
        RelativeLayout progressIndicator = (RelativeLayout) findViewById(R.id.statusCheckingProgressBarIndicator);
        
        if (loadingProgressBar != null && progressIndicator != null) {
            progressIndicator.clearAnimation();
            loadingProgressBar.setVisibility(View.GONE);
        }
    }
    
    
    /**
     * False ends the activity, so the version line below is shown only when the check reports the
     * app is up to date.
     */
    private void refreshView(boolean updated) {
        if (updated == false) {
            // The app is out of date: report back to the caller and close
            Intent returnIntent = new Intent();
            // The caller receives RESULT_OK only in the out-of-date case, since the up-to-date
            // path never sets a result.
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            
        } else {    // The app is up-to-date
            ((RelativeLayout)findViewById(R.id.statusLayout)).setVisibility(View.GONE);
            ((ScrollView)findViewById(R.id.dataLayout)).setVisibility(View.VISIBLE);
            
            // Display version number
            String versionNumber = "";
            try {
                // If the package lookup fails, the version line shows an empty version name.
                versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException nnfe) { }
            
            TextView versionCode = (TextView) findViewById(R.id.versionCode);

            versionCode.setText("cPro Marketplace, version " + versionNumber);
        }
    }
    
    /**
     * Runs Globals.isAppUpToDate off the UI thread, then applies its result on the UI thread.
     */
    private class CheckIfUpdateNeededTask extends AsyncTask<Void, Void, Void> {
        
        /**
         * Defaults to true, so the screen treats the app as up to date unless the check itself
         * returns false.
         */
        private boolean updated = true;
        
        public CheckIfUpdateNeededTask() { }
        
        public void onPreExecute() { }
        
        public Void doInBackground(Void... param) {
            updated = Globals.isAppUpToDate(Info.this);
            
            return null;
        }
        
        /**
         * Runs on the UI thread after the check, stopping the bar before the view switches or the
         * activity finishes.
         */
        public void onPostExecute(Void param) {
            stopStatusCheckingProgressIndicator();
            refreshView(updated);
        }
        
    }
    
}
