/*
 * Handles every link followed in a WebView for the given activity: mailto links open an email app
 * with a signed message, tel links open the dialer, and everything else loads in the same view.
 * Returning true means the WebView never navigates by itself.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import talmelia.pro.library.commons.Globals;

public class CustomWebViewClient extends WebViewClient {

  String packageName;
  public Activity activity;
  
  public CustomWebViewClient(Activity hostActivity) {
  	activity = hostActivity;
  	packageName = activity.getPackageName();
  }
  
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
  	
  	if (url.startsWith("mailto:")) {
    	MailTo mailContents = MailTo.parse(url);
    	String address = mailContents.getTo();
    	String subject = mailContents.getSubject();
    	String body = mailContents.getBody();
    	// A missing body becomes empty so the signature can still be appended.
    	if (body == null) body = "";

  		Intent emailIntent = new Intent(Intent.ACTION_SEND);
  		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
  		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

      String versionNumber = "";
      try {
      	versionNumber = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {}
      String shortName = "cPro Marketplace";
      if (url.contains("cpro.android")) {
      	// Only URLs containing "cpro.android" get the edition and version name here, and the
      	// device model below.
      	shortName += (Globals.PAID_VERSION ? " Premium" : "") + " version " + versionNumber;
      }
      String appUrl = "Android: " + Globals.appUrl + "\niPhone: " + Globals.appUrl_iOS;
      
      // Puts a blank line before each "[please specify" placeholder.
      body = body.replaceAll("\\[please specify", "\n\n[please specify");
      body = body + "\n\n--\nSent from " + shortName + "\n\n" + appUrl + "\n\n";
      
      if (url.contains("cpro.android")) {
      	body += Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE;
      }
      
  		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
  		// The message/rfc822 type targets apps that handle email.
  		emailIntent.setType("message/rfc822");
  		try {
  			// If no app can handle the intent, a toast is shown instead of a crash.
  			activity.startActivity(emailIntent);
  		} catch (ActivityNotFoundException e) {
  			// cannot send email for some reason
  			Toast.makeText(activity, "The activity is not supported in this Android version", Toast.LENGTH_SHORT).show();
  		}
  	}
  	else if (url.startsWith("tel:")) {
    	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
    	try {
    		activity.startActivity(intent);
    	} catch (ActivityNotFoundException e) {
    		Toast.makeText(activity, "The activity is not supported in this Android version", Toast.LENGTH_SHORT).show();
    	}
  	} 
  	else {
    	// Other schemes and plain links load inside this WebView.
    	view.loadUrl(url);
  	}
  	return true;
  }
}
