/*
 * Gates entry to the app behind a splash screen. It starts reading settings on a pool thread, then
 * checks three things in order: network, then Google Play services, then a Firebase device token,
 * showing a status message and retrying while each is missing. The token can arrive from polling
 * or from a local broadcast. Once it has arrived and the settings are read, it is stored and one
 * of two main screens opens. Two flags are shared by every retry: `destroyed` stops all pending
 * retries after onDestroy, and `device_id_received` stops both token paths once one has delivered.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.SettingsGlobals;

public class SplashAndLoadParams extends Activity  
{
	TranslateAnimation moveAnimation; 
	/**
	 * Counts failed Play services checks; the pre-increment means only the first two failures
	 * (1<3, 2<3) ask the user to install or update, while the third and later keep polling
	 * silently.
	 */
	int playServiceRequests=0;
	/**
	 * Set once a non-empty token is accepted from either path and never cleared, so the other path
	 * ignores later tokens.
	 */
	boolean device_id_received=false;
	/**
	 * Set in onDestroy; each posted retry reads it so no chain keeps calling into a finished
	 * screen.
	 */
	boolean destroyed=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
     	setContentView(R.layout.splash);
     	
     	activateLoadingProgressIndicator();
     	
     	IntentFilter intentFilter = new IntentFilter();
     	intentFilter.addAction("cProServiceResponse");
     	// Registered before any check starts so a token broadcast sent early is not lost;
     	// unregistered in onDestroy.
     	LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter);
     	
     	Globals.init();
     	Settings.init();
     	SettingsGlobals.init();

     	// deviceIdAvailable waits on this flag, so it is cleared before the background read is
     	// started.
     	Globals.finishedReadingSettings=false; 
     	//kick off a background thread to do the settings read 
     	new ReadAllSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
     	
     	// Runs on the main thread while the settings read proceeds in parallel.
     	checkNetwork();
	}
	
	/**
	 * First link of the startup chain; only a successful check moves on to
	 * checkGooglePlayServices.
	 */
	private void checkNetwork()
	{
		// Rechecks every 2 seconds with no retry limit until a connection appears or the screen is destroyed.
		if (!Globals.isNetworkAvailable(this)) 
		{
			displayError("No Internet connection...");
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (!destroyed)
						checkNetwork();
				}
			}, 2000);
		}
		else
		{
			displayError("");
			checkGooglePlayServices();
		}
	}
	
	/**
	 * Its pre and post callbacks do nothing; completion is seen through
	 * Globals.finishedReadingSettings, which deviceIdAvailable polls.
	 */
	private class ReadAllSettingsTask extends AsyncTask<Void, Void, Void> 
	{
	     @Override 
	     public void onPreExecute() 
	     {
	       	 ; 
	    	 
	     } 
	    
	     @Override 
	     public Void doInBackground(Void... nothing) 
	     {
	    	 SettingsGlobals.readAllSettings(SplashAndLoadParams.this);
			 return null;
	     } 
	     
	     @Override 
	     public void onPostExecute(Void nothing) 
	     {
	    	 ; 
	     }	     
	}
	
	/**
	 * Second link; while Play services is unavailable it rechecks every 5 seconds with no limit,
	 * and on success moves on to the token check.
	 */
	private void checkGooglePlayServices()
	{
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int success=googleApiAvailability.isGooglePlayServicesAvailable(this);
		
		if (success!=ConnectionResult.SUCCESS)
		{
			displayError("Please install Google Play Services to communicate with cPro users...");
			// Progress is hidden while the user is asked to act, and restarted on the success
			// branch below.
			stopLoadingProgressIndicator();
			
			if (++playServiceRequests<3)
				googleApiAvailability.makeGooglePlayServicesAvailable(this);
			
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (!destroyed)
						checkGooglePlayServices();
				}
			}, 5000);
		}
		else
		{
			displayError("");
			activateLoadingProgressIndicator();
			
			checkFirebaseId();
		}
	}
	
	private void checkFirebaseId()
	{
		if (device_id_received)
			return;
		// A null or empty token means none is ready yet; both cases are treated alike and retried
		// every 5 seconds.
		String device_id=FirebaseInstanceId.getInstance().getToken();
		if (device_id==null || device_id.length()==0)
		{
			displayError("Waiting for Google to provide your device ID. If it takes too long, try resetting your account in phone Settings.");

			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The flag is checked again because the broadcast receiver may have delivered
					// a token during the 5 second wait.
					if (device_id_received==false && !destroyed)
						checkFirebaseId();
				}
			}, 5000);
		}
		else
		{
			deviceIdAvailable(device_id);
		}
	}
	
	/**
	 * Accepts only a "device_id" notification with a non-empty parameter, and only until a token
	 * has been received.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	  		String localNotificationType = intent.getStringExtra("localNotificationType");
	  		final String notificationParamStr = intent.getStringExtra("notificationParamStr");
	    	
	    	if (localNotificationType!=null && localNotificationType.equals("device_id") && notificationParamStr.length()>0 && device_id_received==false)
	    		deviceIdAvailable(notificationParamStr);
	    }
	};
	
	/**
	 * Final link. It sets the received flag at once, so both token paths stop even if settings are
	 * not yet read. It then retries itself every second until they are. Example: a token arriving
	 * 2.5 seconds before the read ends is rechecked at 1, 2 and 3 seconds and proceeds on the
	 * third.
	 */
	private void deviceIdAvailable(final String device_id)
	{
		if (device_id.length()==0)
			return;
		
		device_id_received=true;
		
		displayError("");
		
		if (Globals.finishedReadingSettings==false)
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (!destroyed)
						deviceIdAvailable(device_id);
				}
			}, 1000);
		}
		else
		{
			// The token is stored before inCProMarket is asked, since that choice is made with the
			// settings and token in place.
			Globals.updateDeviceId(device_id, this);
			
			boolean cProMarketActivated=Globals.inCProMarket(this);
	
			resetToMainWindow(cProMarketActivated);
		}		
	}
	
	private void resetToMainWindow(boolean cProMarketActivated)
	{
		Intent intent;

		if (cProMarketActivated==true)
		{
			intent=new Intent(this, MainScreen_cPro.class);
		}
		else
		{
			intent=new Intent(this, MainScreen.class);
		}
		
		// Clearing the task removes this splash from the back stack, so Back from the main screen
		// does not return here.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);				
		finish();
	}
	
	 private void activateLoadingProgressIndicator()
	 {     		
		RelativeLayout outerProgressBar=(RelativeLayout)findViewById(R.id.loadingProgressBar);
		outerProgressBar.setVisibility(View.VISIBLE);
		
		RelativeLayout innerProgressBar=(RelativeLayout)findViewById(R.id.loadingProgressBarIndicator);
	           
        // Adding 0.5 before the int cast rounds dp to the nearest pixel. With density 2 and
        // widthPx 1080, the bar slides from 40 to 1120 px, fully off the portrait-width screen,
        // every 2 seconds.
        moveAnimation = new TranslateAnimation((int)(20*Globals.density + 0.5), Globals.widthPx+(int)(20*Globals.density + 0.5), 0, 0);  
        moveAnimation.setDuration(2000);
        moveAnimation.setFillAfter(true); 

        moveAnimation.setRepeatCount(Animation.INFINITE);
        moveAnimation.setRepeatMode(Animation.INFINITE);
                
        innerProgressBar.startAnimation(moveAnimation);
	 }
	
	 private void stopLoadingProgressIndicator()
	 {     		
		RelativeLayout outerProgressBar=(RelativeLayout)findViewById(R.id.loadingProgressBar);
		outerProgressBar.setVisibility(View.INVISIBLE);
		
		RelativeLayout innerProgressBar=(RelativeLayout)findViewById(R.id.loadingProgressBarIndicator);
		innerProgressBar.clearAnimation();
	 }
	 
	 /**
	  * An empty message hides the error block; any other text shows it.
	  */
	 private void displayError(String errorMessage)
	 {
		 RelativeLayout errorBlock=(RelativeLayout)findViewById(R.id.errorBlock);
		 TextView errorText=(TextView)findViewById(R.id.errorText);
		 
		if (errorMessage.length()==0)
		{
			errorBlock.setVisibility(View.INVISIBLE);
			errorText.setText("");
		}
		else
		{
			errorBlock.setVisibility(View.VISIBLE);
			errorText.setText(errorMessage);
		}
	 }
	 
	 @Override
	 protected void onDestroy() 
	 { 
	    destroyed=true;
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	    super.onDestroy();
	 } 
}
