/*
 * Shows either a supplied HTML string or a URL in a WebView. Before loading, it puts a stored
 * session cookie into the WebView. After each page finishes, it copies the WebView's cookies back
 * into the shared HTTP client. It then fetches that page again in the background and scans the
 * text for markers. Success markers set returnToMain and show a dialog, and image-step markers
 * return the fetched text to the caller as the activity result. The dialog callbacks, the back
 * button and the key handler then either finish this screen or bring the main screen to the front.
 */
package talmelia.pro.library.account;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import talmelia.pro.library.CustomWebViewClient;
import talmelia.pro.library.MainScreen;
import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;

import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class WebResult extends Activity implements View.OnClickListener, OnDialogDoneListener {
	
	Button back;
	WebView myWebView;	
	/**
	 * Both start empty, so the length check before loading works when the activity is started with
	 * no extras at all.
	 */
	String url = "";
	String data = "";
	boolean loadUrl = false;
	boolean returnToMain = false;	
	/**
	 * Set only after the user confirms alert 8 and another screen is opened, so the next onResume
	 * leaves for the main screen.
	 */
	private boolean returnToMainOnResume = false;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);		
		
		Bundle extras = getIntent().getExtras();		
		
		if(extras != null){
			data = extras.getString("data");			
			url = extras.getString("action");							
			// getInt yields 0 when "fromUrl" is absent, so a missing flag means the HTML string is
			// rendered rather than the URL loaded.
			int loadurl = extras.getInt("fromUrl");
			if(loadurl == 1){
				loadUrl = true;
			}
			else {
				loadUrl = false;
			}
		}
		
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		myWebView = (WebView)findViewById(R.id.web);
		// onPreExecute runs during this call on the UI thread and clears the session cookies. The
		// empty background step then completes, and onPostExecute, back on the UI thread,
		// configures the WebView and starts the load.
		new WebViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		/* This is when returning from DateeBridge */
		if (returnToMainOnResume) {
			returnToTheMainScreen();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back) {
			if(!returnToMain){
				finish();
			}
			else {
				returnToTheMainScreen();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  { // trap back button
		
	    // The key is only intercepted after a success marker has been seen; before that, the
	    // default handling finishes the activity.
	    if (keyCode == KeyEvent.KEYCODE_BACK && returnToMain) {
	    	returnToTheMainScreen();	    	
	    	return true;
	    } 
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
		// The tag carries the alert id, for example id 8 gives "alert:8", which onDialogDone
		// splits back out to choose the action.
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}
	
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		
		/* DIALOG YES */
		if (!cancelled && tag.startsWith("alert:")) {
			// A tag without a numeric part, such as "alert:x", throws during parsing and leaves
			// -1, so nothing is done.
			int alert_id = -1; try { alert_id = Integer.parseInt(tag.split(":") [1]); } catch (Exception e) { }
			if (alert_id >= 0) {
				switch (alert_id) {					
					case 0:
						returnToTheMainScreen();
						break;
					case 8:
						Globals.openDateeBridge(this);
						returnToMainOnResume = true;
						break;
					default:
						break;
				}
			} 
		} 
		
		/* DIALOG NO */
		else
		if (cancelled && tag.startsWith("alert:")) {
			// Declining alert 8 goes straight to the main screen; alert 0 has no cancel button, so
			// it never reaches this branch.
			int alert_id = -1; try { alert_id = Integer.parseInt(tag.split(":") [1]); } catch (Exception e) { }
			if (alert_id >= 0) {
				switch (alert_id) {					
					case 8:
						returnToTheMainScreen();
						break;
					default:
						break;
				}
			} 
		}
		
	}
	
	private void returnToTheMainScreen(){
		Intent intent2 = new Intent(this, Globals.inCProMarket(this) ? MainScreen_cPro.class : MainScreen.class);
		// CLEAR_TOP removes the activities above an existing main screen, including this one, and
		// SINGLE_TOP reuses that instance instead of creating a new one.
		intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent2);
	}
	
	private class WebViewTask extends AsyncTask<Void, Void, Boolean> {
		
		CookieManager cookieManager;
		String sessionCookie;
		
		@Override
		protected void onPreExecute() 
		{
			// The sync manager must be created before CookieSyncManager.getInstance is used in
			// onPostExecute.
			CookieSyncManager.createInstance(WebResult.this);		        
			cookieManager = CookieManager.getInstance();
			
			if(Globals.cookie != null) {        	       			
				// The stored cookie becomes a header-style string, for example "cl_session=abc;
				// domain=.example.org".
				sessionCookie = Globals.cookie.getName() + "=" + Globals.cookie.getValue() + "; domain=" + Globals.cookie.getDomain();       
			}
			
			if(sessionCookie != null){
				// Existing session cookies are dropped so that the stored cookie set later is the
				// session the page sees.
				cookieManager.removeSessionCookie();
			}
						
			super.onPreExecute();
		}		

		@Override
		protected Boolean doInBackground(Void... param) {
			return false;
		}
		
		@Override
	    protected void onPostExecute(Boolean result) {	        	
	        
			if(sessionCookie != null){												 									
				// The cookie is attached under the target URL, so it is sent when the WebView
				// loads that URL.
				cookieManager.setCookie(url, sessionCookie);
				CookieSyncManager.getInstance().sync();												
			}
			
			WebSettings webSettings = myWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setBuiltInZoomControls(true);
			
			myWebView.setWebViewClient(new CustomWebViewClient(WebResult.this) {			
				
				@Override
				public void onPageFinished (WebView view, String url){					
					super.onPageFinished(view, url);
					
					// Inside this method, url is the finished page's address, not the activity
					// field, so cookies and the refetch below use the page actually reached.
					String cookie_string = cookieManager.getCookie(url);	
					BasicCookieStore cookieStore = new BasicCookieStore();
					
					if(cookie_string != null){											
							
						// A cookie string such as "cl_session=ab=c; x=1" splits into
						// "cl_session=ab=c" and " x=1", and then into the name "cl_session" and
						// the value "ab=c".
						String [] ss = cookie_string.split(";");
												
						for (String s : ss) {                	           
				            
				            // Each pair is split at its first "=" only, so values may contain "=".
				            String [] cookie_parts = s.trim().split("=", 2);
				            
				            if(cookie_parts.length == 2){
				            	
				            	// Only these two cookie names are copied, each widened to the
				            	// domain root and path "/" so the client sends them to every host
				            	// under it.
				            	if(cookie_parts[0].trim().equals("cl_login_cookie")){							
									
									Cookie login_cookie = new BasicClientCookie(cookie_parts[0], cookie_parts[1]);							
									((BasicClientCookie) login_cookie).setDomain(".craigslist.org");
									((BasicClientCookie) login_cookie).setAttribute(ClientCookie.DOMAIN_ATTR, ".craigslist.org");
									((BasicClientCookie) login_cookie).setPath("/");
									cookieStore.addCookie(login_cookie);
								}
								else if(cookie_parts[0].trim().equals("cl_session")){			
									
									Cookie login_cookie = new BasicClientCookie(cookie_parts[0], cookie_parts[1]);							
									((BasicClientCookie) login_cookie).setDomain(".craigslist.org");
									((BasicClientCookie) login_cookie).setAttribute(ClientCookie.DOMAIN_ATTR, ".craigslist.org");
									((BasicClientCookie) login_cookie).setPath("/");
									cookieStore.addCookie(login_cookie);
								}							
								
				            }
				            				           							
						}					
					}
					
					// The client's whole cookie store is replaced, so any cookie not copied above
					// is no longer sent by the client.
					Globals.client.setCookieStore(cookieStore);
					
					new AsyncTask<String, Void, String>() {
						@Override
						protected String doInBackground(String... params) {
							return PostFunctions.getData(params[0]);
						}

						@Override
						protected void onPostExecute(String dataStr) {
					
							// This marker sets returnToMain, but a dialog appears only when the
							// bridge feature is active.
							if(dataStr.contains("IMPORTANT - FURTHER ACTION IS REQUIRED TO COMPLETE YOUR REQUEST")) {

								returnToMain = true;
						
								if (Globals.dateeBridgeActivated)
									displayAlert(8, "", "Thanks for posting to Craigslist.\n\nWould you like to post your ad to Datee too? This will increase your chances of finding the perfect match, and it is absolutely free.", true, true);
							
							} else {
					
								if(dataStr.contains("posting can be seen at") || dataStr.contains("Edit this Posting")){
									returnToMain = true;
							
									if (!Globals.dateeBridgeActivated)
										displayAlert(0, "", "Thank you for posting with us, we really appreciate it!", true, false);
									else
										displayAlert(8, "", "Thanks for posting to Craigslist.\n\nWould you like to post your ad to Datee too? This will increase your chances of finding the perfect match, and it is absolutely free.", true, true);
								}
						
							}
					
							// This check is independent of the success checks above: when an
							// image-step marker appears, the fetched text is returned to the
							// caller and this activity finishes.
							if(dataStr.contains("add image:") || dataStr.contains("images to be displayed")){
						
								Intent returnIntent = new Intent();
						    	returnIntent.putExtra("returnStr", dataStr);
						    	setResult(RESULT_OK, returnIntent);      
						    	finish(); 					    													
							}					
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				}										
			});
							
			// A scale of 0 leaves the initial zoom to the WebView's default.
			myWebView.setInitialScale(0);	
			
			if(loadUrl){								
				myWebView.loadUrl(url);						
			}
			else {
				
				if(url.length() > 0){														
					// Using url as both the base and the history URL lets relative links and
					// resources in the HTML resolve against it.
					myWebView.loadDataWithBaseURL(url, data, "text/html", "utf-8", url);
				}
				else {
					myWebView.loadData(data, "text/html", "utf-8");
				}
			}	              
	    }		
	}
}
