/*
 * Shows account-validation HTML from the intent in a WebView, first carrying the app's stored
 * session cookie into the WebView so the page loads signed in. After every finished page it copies
 * three named session cookies from the WebView back into the shared HTTP client. It then fetches
 * that page's URL through the client and closes with Globals.fromAccountValidation set if the
 * response shows a postings list. The inner task only splits setup around its background step,
 * which just returns false.
 */
package talmelia.pro.library.account;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import talmelia.pro.library.CustomWebViewClient;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.Globals;

import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class AccountValidation extends Activity implements View.OnClickListener
{
	Button back;
	WebView myWebView;
	/**
	 * Holds the body of the most recent post-load fetch; each finished page overwrites it.
	 */
	public static String dataStr = "";
	/**
	 * Both stay empty when the intent carries no extras.
	 */
	String url = "", data = "";
	int count = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);

		Bundle extras=getIntent().getExtras();
		if (extras!=null)
		{
			data = extras.getString("data");
			url = extras.getString("action");
		}

		TextView t = (TextView) findViewById(R.id.title);
		t.setText("Account Validation");

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);

		myWebView = (WebView) findViewById(R.id.web);

		new WebViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onClick(View v) 
	{		
		if (v.getId() == R.id.back) 
			finish();
	}

	private class WebViewTask extends AsyncTask<Void, Void, Boolean> 
	{
		CookieManager cookieManager;
		String sessionCookie;

		@Override
		protected void onPreExecute()
		{
			// Must run before CookieSyncManager.getInstance is used in onPostExecute.
			CookieSyncManager.createInstance(AccountValidation.this);	
			cookieManager = CookieManager.getInstance();

			sessionCookie="";
			if (Globals.cookie!=null)
			{
				// Builds a "name=value; domain=host" string, the format CookieManager.setCookie
				// takes.
				sessionCookie = Globals.cookie.getName()+"="+Globals.cookie.getValue()+"; domain="+Globals.cookie.getDomain();
			}

			// Old session cookies are removed only when a stored cookie exists to replace them.
			if (sessionCookie != null && sessionCookie.length() > 0) 
			{
				cookieManager.removeSessionCookie();
			}

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... param) 
		{
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			if (sessionCookie != null && (sessionCookie.length() > 0)) 
			{
				// The cookie is set for the base URL before the HTML loads, so requests from the
				// page carry it.
				cookieManager.setCookie(url, sessionCookie);
				CookieSyncManager.getInstance().sync();
			}

			// load webview
			WebSettings webSettings = myWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setBuiltInZoomControls(true);		

			myWebView.setWebViewClient(new CustomWebViewClient(AccountValidation.this) 
			{
				@Override
				public void onPageFinished(WebView view, String url) 
				{
					super.onPageFinished(view, url);

					// get the cookies to add them in the main client
					String cookie_string = cookieManager.getCookie(url);

					if (cookie_string != null) 
					{
						// A fresh store replaces the client's current one, so cookies other than
						// the three copied here are not kept.
						BasicCookieStore cookieStore = new BasicCookieStore();    			

						// Each part is split at its first "=" only, so values may contain "=".
						// Only the three session cookie names are copied.
						String[] ss = cookie_string.split(";");
						for (String s : ss) 
						{
							String[] cookie_parts = s.trim().split("=", 2);

							// A part with no "=" yields one element and is skipped.
							if (cookie_parts.length == 2) 
							{
								if (cookie_parts[0].trim().equals("cl_login_cookie")) 
								{
									Cookie login_cookie = new BasicClientCookie(cookie_parts[0], cookie_parts[1]);
									((BasicClientCookie) login_cookie).setDomain(".craigslist.org");
									((BasicClientCookie) login_cookie).setAttribute(ClientCookie.DOMAIN_ATTR, ".craigslist.org");
									((BasicClientCookie) login_cookie).setPath("/");
									cookieStore.addCookie(login_cookie);			
								}

								if (cookie_parts[0].trim().equals("cl_session")) 
								{
									Cookie login_cookie = new BasicClientCookie(cookie_parts[0], cookie_parts[1]);
									((BasicClientCookie) login_cookie).setDomain(".craigslist.org");
									((BasicClientCookie) login_cookie).setAttribute(ClientCookie.DOMAIN_ATTR, ".craigslist.org");
									((BasicClientCookie) login_cookie).setPath("/");
									cookieStore.addCookie(login_cookie);			
								}

								if (cookie_parts[0].trim().equals("session")) 
								{
									Cookie login_cookie = new BasicClientCookie(cookie_parts[0], cookie_parts[1]);
									((BasicClientCookie) login_cookie).setDomain(".craigslist.org");
									((BasicClientCookie) login_cookie).setAttribute(ClientCookie.DOMAIN_ATTR, ".craigslist.org");
									((BasicClientCookie) login_cookie).setPath("/");
									cookieStore.addCookie(login_cookie);			
								}
							}
						}

						Globals.client.setCookieStore(cookieStore);
					}

					// The fetch runs on a pool thread; onPostExecute then inspects the result on
					// the main thread.
					new AsyncTask<String, Void, String>()
					{
						@Override
						protected String doInBackground(String... params)
						{
							return PostFunctions.getData(params[0]);
						}

						@Override
						protected void onPostExecute(String result)
						{
							dataStr = result;

							// Either phrase counts as a valid account; otherwise the screen stays
							// open and the next finished page checks again.
							if (dataStr.contains("Showing all postings") || dataStr.contains("Showing postings"))
							{
								// this is valid account 
								Globals.fromAccountValidation = true;
								AccountValidation.this.finish();
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) 
				{
					// Keeping navigation inside the WebView means each new page also reaches
					// onPageFinished and its cookie copy.
					view.loadUrl(url);
					return true;
				}
			});

			// The intent's URL serves as base and history URL, so relative links and the cookie
			// set above resolve against it.
			myWebView.loadDataWithBaseURL(url, data, "text/html", "utf-8", url);
		}
	}
}
