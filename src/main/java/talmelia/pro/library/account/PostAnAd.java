package talmelia.pro.library.account;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import talmelia.pro.library.commons.Globals;

/**
 * Posts, edits or reposts a Craigslist ad. It gets the posting form (the page handed over as
 * "HTML_PAGE::<html>", the edit/repost page of a "url", or, the first time, the page of the
 * posting city), lets the user fill it in WebResult, then adds photos in PostAddPhotos and shows
 * the final page in WebResult again.
 */
public class PostAnAd extends Activity {

	private static final int WEB_RESULT = 9018, ADD_PHOTOS = 9010;
	private static final String POSTING_HOST = "https://post.craigslist.org";

	private String url = "";
	private String draftUrl = POSTING_HOST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");
		if (getIntent().getStringExtra("url") != null)
			url = getIntent().getStringExtra("url");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		TextView titleText = new TextView(this);
		titleText.setText(title);
		layout.addView(titleText);
		layout.addView(new ProgressBar(this));
		setContentView(layout);

		new LoadFormTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getIntExtra("firstTime", 0));
	}

	/**
	 * One tag per line: the page's own line breaks (also those inside tags) become spaces, and a
	 * line break goes before every tag, so per-line patterns see a whole tag and the text after it.
	 */
	public static String reformatDataStr(String dataStr) {
		return dataStr.replaceAll("[\\r\\n]+", " ").replace("<", "\n<");
	}

	private class LoadFormTask extends AsyncTask<Integer, Void, String> {

		private String action = POSTING_HOST;

		@Override
		public String doInBackground(Integer... firstTime) {
			if (url.startsWith("HTML_PAGE::"))
				return url.substring("HTML_PAGE::".length());
			if (url.length() > 0) {
				action = url;
				return PostFunctions.postData(url);
			}
			if (firstTime[0] == 1 && Globals.selectedCityToPostAds != null) {
				action = Globals.selectedCityToPostAds.postUrl;
				return PostFunctions.getData(action);
			}
			return null;
		}

		@Override
		public void onPostExecute(String html) {
			if (html == null || html.length() == 0) {
				Toast.makeText(PostAnAd.this, "Unable to open the posting form. Please try again later.", Toast.LENGTH_LONG).show();
				finish();
			} else {
				showPage(html, action);
			}
		}
	}

	private void showPage(String html, String action) {
		Intent webResult = new Intent(this, WebResult.class);
		webResult.putExtra("data", html);
		webResult.putExtra("action", action);
		webResult.putExtra("fromUrl", 0);
		startActivityForResult(webResult, WEB_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String returnStr = (resultCode == RESULT_OK && data != null) ? data.getStringExtra("returnStr") : null;
		if (returnStr == null || returnStr.length() == 0) {
			finish();
		} else if (requestCode == WEB_RESULT) {
			// WebResult hands back the page where images are added. Its forms post to the draft's page,
			// which shows the final page once the ad is published.
			Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]+)\"").matcher(returnStr);
			if (form.find())
				draftUrl = form.group(1);
			Intent addPhotos = new Intent(this, PostAddPhotos.class);
			addPhotos.putExtra("dataStr", returnStr);
			startActivityForResult(addPhotos, ADD_PHOTOS);
		} else if (requestCode == ADD_PHOTOS) {
			showPage(returnStr, draftUrl);
		}
	}
}
