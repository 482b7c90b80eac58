/*
 * Shows a user's posted listings from the site's account pages and runs actions on a single
 * posting, by scraping the HTML those pages return. The intent extra "firstTime" picks the mode.
 * With 1, a cached home page is parsed by parseFrontPage into postedAds, which AdsListAdapter
 * shows. Otherwise a posting URL is fetched and parseButtonsPage turns its forms into
 * buttonPageComp, which ButtonsListAdapter shows. ParsePageTask runs parseHTMLpage on a worker
 * thread and uses its result code to pick the view, the login/recaptcha flow, or the empty state.
 * Opening a posting starts another instance for result, and a "refreshAccManagementMain" reply
 * reloads the current page.
 */
package talmelia.pro.library.account;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import talmelia.pro.library.MainScreen;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;

public class AccountManagement extends Activity implements OnClickListener,
		OnDialogDoneListener {
	/**
	 * Page that is reloaded when a child activity asks for a refresh. A page link or a chosen
	 * posting year replaces it.
	 */
	String currentPageUrl = "https://accounts.craigslist.org/";

	/**
	 * Both adapters read the shared lists directly. Whichever one is attached to adsList decides
	 * whether postings or action buttons are shown.
	 */
	AdsListAdapter adsListAdapter;
	ButtonsListAdapter buttonsListAdapter;
	Button back;
	TextView headerText;
	RelativeLayout postedAdsLabelLayout;
	RelativeLayout loadingOverlay;
	RelativeLayout dataLayout;
	/**
	 * Read by parseHTMLpage on a worker thread to choose between account home parsing and single
	 * posting parsing, so it must be set before any ParsePageTask starts.
	 */
	boolean frontPage = false;
	boolean buttonsPage = false;
	/**
	 * Each entry holds fields joined by "::--=--::": index 0 status label, 1 URL, 2 title, 3 text
	 * after the title's last " - ", 4 and 5 the two area/category captures, 6 date. Trailing empty
	 * fields vanish when the entry is split.
	 */
	ArrayList<String> postedAds = new ArrayList<String>();
	/**
	 * Holds triples of (submit label, action URL with an optional ":GET:" suffix, inputs encoded
	 * as "name-name-value-value" pieces joined by "-inpPair_name_value-"). When parseButtonsPage
	 * found its marker, one more trailing entry follows with the posting HTML.
	 */
	ArrayList<String> buttonPageComp = new ArrayList<String>();
	/**
	 * Index 0 is the delete form's action URL, and the rest are "name-name-value-value" pairs.
	 * parseDeletePage fills it and deleteThroughPost reads it.
	 */
	ArrayList<String> deleteFormData = new ArrayList<String>();
	// status text -> status class, filled while parsing the account page
	TreeMap<String, String> colorCode = new TreeMap<String, String>(
			String.CASE_INSENSITIVE_ORDER);
	/**
	 * Its keys are matched case-insensitively in defineConversionTable to recognise the status
	 * column of an entry.
	 */
	TreeMap<String, String> colors = new TreeMap<String, String>(
			String.CASE_INSENSITIVE_ORDER);
	/**
	 * parseFrontPage writes it on a worker thread, and pageLinksHeader later reads it on the UI
	 * thread to decide how many page labels to draw.
	 */
	int nTotalPages;
	WebView origView;
	WebView listingsPreview;
	ListView adsList;
	Button orig;
	Button tableView;
	Button date;
	/**
	 * Raw home page HTML. It is returned to the caller on back so a later launch can parse it
	 * without fetching it again.
	 */
	String cachedAccountHomePage = "";
	/**
	 * Zero-based index of a posting to open automatically once the table is built. It stays -1
	 * when nothing was requested.
	 */
	int selected_posting = -1;
	/**
	 * Maps a page number string to the href captured for that page. Only pages with a link become
	 * clickable in the header.
	 */
	TreeMap<String, String> pageLink = new TreeMap<String, String>();
	ArrayList<String> postYear = new ArrayList<String>();
	/**
	 * Set by recaptchaValidation and handed to AccountValidation by RecaptchaValidationTask.
	 */
	String recaptchaActionUrl = "";
	String recaptchaData = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_management);

		// Keys are compared case-insensitively. Only key membership is used in this class, through
		// defineConversionTable.
		colors.put("lightgreen", "144,238,144");
		colors.put("lightgrey", "211,211,211");
		colors.put("lightblue", "173,216,230");
		colors.put("#cc99ff", "187,153,255");
		colors.put("pink", "255,192,203");
		colors.put("none", "255,255,255");

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);
		headerText = (TextView) findViewById(R.id.postedAdsLabel);
		dataLayout = (RelativeLayout) findViewById(R.id.dataLayout);

		origView = (WebView) findViewById(R.id.web);
		origView.getSettings().setJavaScriptEnabled(true);

		listingsPreview = (WebView) findViewById(R.id.listingsPreview);
		listingsPreview.getSettings().setJavaScriptEnabled(true);

		adsList = (ListView) findViewById(R.id.adsList);

		postedAdsLabelLayout = (RelativeLayout) findViewById(R.id.postedAdsLabelLayout);

		loadingOverlay = (RelativeLayout) findViewById(R.id.loadingOverlay);
		// The overlay stays visible until a parse result hides it, or until the user presses
		// exitLoadingOverlay.
		loadingOverlay.setVisibility(RelativeLayout.VISIBLE);

		Button exitLoadingOverlay = (Button) findViewById(R.id.exitLoadingOverlay);
		exitLoadingOverlay.setOnClickListener(this);

		adsListAdapter = new AdsListAdapter();
		buttonsListAdapter = new ButtonsListAdapter();
		adsList.setAdapter(adsListAdapter);

		orig = (Button) findViewById(R.id.orig);
		orig.setVisibility(Button.VISIBLE);
		orig.setOnClickListener(this);
		tableView = (Button) findViewById(R.id.table);
		tableView.setVisibility(Button.GONE);
		tableView.setOnClickListener(this);

		Button exit = (Button) findViewById(R.id.exit);
		exit.setOnClickListener(this);

		date = (Button) findViewById(R.id.date);
		date.setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Home mode parses the cached page straight away with no network fetch. For example, a
			// "selectedPosting" of 3 gives selected_posting 2, while 0 or less leaves it at -1.
			if (extras.getInt("firstTime") == 1) {
				if (extras.getInt("selectedPosting") > 0) {
					selected_posting = extras.getInt("selectedPosting") - 1;
				}
				if (extras.getString("cachedAccountHomePage") != null) {
					cachedAccountHomePage = extras
							.getString("cachedAccountHomePage");
				}

				// This must be set before the task starts, because parseHTMLpage reads it on the
				// worker thread.
				frontPage = true;
				new ParsePageTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, cachedAccountHomePage);
			} else {
				// Single posting mode: the table, raw-page and year toggles do not apply, so they
				// are hidden, and the posting page is fetched before it is parsed. If there are no
				// extras at all, nothing is loaded.
				orig.setVisibility(Button.GONE);
				tableView.setVisibility(Button.GONE);
				date.setVisibility(Button.GONE);
				String url = extras.getString("url");
				new RetrieveDataTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, url);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The flag is cleared before parsing so that the page AccountValidation left in dataStr is
		// handled only once per return.
		if (Globals.fromAccountValidation) {
			Globals.fromAccountValidation = false;
			new ParsePageTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, AccountValidation.dataStr);
		}
	}

	// "1": account home page, "2": single posting page, "3": login required,
	// "4": nothing usable, "0": otherwise
	public String parseHTMLpage(String dataStr) {
		// Runs on a worker thread from ParsePageTask. Every view change inside it is posted with
		// runOnUiThread, and the returned code is acted on in onPostExecute.
		String ret = "0";
		if ((dataStr == null) || (dataStr.length() == 0)) {
			return "4";
		}

		// A terms-of-use page is accepted first. agreeToTOC posts its first form, and the server's
		// reply replaces the page being parsed.
		if (dataStr.contains("you indicate that you agree to the terms of use displayed above")) {
			dataStr = agreeToTOC(dataStr);
		}

		boolean CAN_PARSE = true;

		if (frontPage) {
			if (dataStr.contains("Showing postings")
					|| dataStr.contains("Showing all postings")) {

				// Results go into local collections first and are copied into the fields on the UI
				// thread, because the adapter reads postedAds there. colorCode is the one field
				// written directly from this thread.
				final ArrayList<String> extractedPostedAds = new ArrayList<String>();
				final TreeMap<String, String> extractedPageLink = new TreeMap<String, String>();
				final ArrayList<String> extractedPostYear = new ArrayList<String>();
				nTotalPages = parseFrontPage(dataStr, extractedPostedAds,
						colorCode, extractedPageLink, extractedPostYear, this);

				runOnUiThread(new Runnable() {
					public void run() {
						pageLink.clear();
						pageLink.putAll(extractedPageLink);
						postYear.clear();
						postYear.addAll(extractedPostYear);
						postedAds.clear();
						for (int i = 0; i < extractedPostedAds.size(); i++) {
							postedAds.add(extractedPostedAds.get(i));
						}
						adsListAdapter.notifyDataSetChanged();
					}
				});

				// Removing the page's zoom lock lets the user pinch-zoom the raw page in origView.
				dataStr = dataStr.replace(
						"initial-scale=1.0; maximum-scale=1.0; user-scalable=0;",
						"");
				// The copy is final so it can be captured by the Runnable.
				final String s = new String(dataStr);

				runOnUiThread(new Runnable() {
					public void run() {
						origView.loadDataWithBaseURL(
								"https://accounts.craigslist.org/", s,
								"text/html", "utf-8", null);
					}
				});
				ret = "1";
			} else {
				CAN_PARSE = false;
			}
		} else {
			// The posting is in an unsaved edit state. revertBack submits the page's revert form,
			// and the reply is parsed again from the top. The recursion stops once the marker is
			// gone. An unchanged or failed reply ends here: a page that revertBack did not post
			// still holds the marker, and an empty reply returns "4" on the next call.
			if (dataStr.contains("Revert to Saved")) {
				dataStr = revertBack(dataStr);
				if (dataStr == null || !dataStr.contains("Revert to Saved")) {
					return parseHTMLpage(dataStr);
				}
				CAN_PARSE = false;
			} else if (dataStr.contains("action=")
					|| dataStr.contains("flagged for removal")) {

				parseButtonsPage(dataStr);

				String webStr = "";
				// The last entry is the posting HTML that parseButtonsPage appends after its
				// triples when it found its marker. If no forms were read it is empty.
				if (buttonPageComp.size() > 0) {
					webStr = buttonPageComp.get(buttonPageComp.size() - 1);
				}

				// The checks run body, head, html, so a bare fragment becomes
				// "<html><head></head><body>...". That guarantees a <head> for the viewport meta
				// to attach to.
				if (!webStr.toLowerCase().contains("<body>"))
					webStr = "<body>" + webStr;

				if (!webStr.toLowerCase().contains("<head>"))
					webStr = "<head></head>" + webStr;

				if (!webStr.toLowerCase().contains("<html>"))
					webStr = "<html>" + webStr;

				// Unlike the home page, the preview allows zoom up to 20x.
				String metaStr = "<meta name=\"viewport\" content=\"width=device-width;"
						+ " initial-scale=1.0; maximum-scale=20.0;\" />";
				webStr = webStr.replaceAll("(?i)<head>", "<head>" + metaStr);

				// Image URLs are read from a script array written "imgList = [...]". Each
				// element's "url":"http..." value becomes a 90% wide img tag, stacked and centred.
				String imgInsert = "";
				Pattern extractImg = Pattern.compile(
						"imgList =[^<]*?\\[([^\\]]+?)\\]", Pattern.DOTALL);
				Matcher imgMatcher = extractImg.matcher(webStr);
				if (imgMatcher.find()) {
					String[] imgParts = imgMatcher.group(1).split(",");
					for (String imgPart : imgParts) {
						Pattern getSrc = Pattern
								.compile("url\":\"(http[^\" ]+)");
						Matcher gsMatcher = getSrc.matcher(imgPart);
						if (gsMatcher.find()) {
							String u = gsMatcher.group(1);
							u = u.replaceAll("\"", "");
							imgInsert += "<img width=\"90%\" style=\"margin: 2px 0px\" src=\""
									+ u + "\"><br>";
						}
					}
				}

				if (imgInsert.contains("<img")) {
					imgInsert = "<center>" + imgInsert + "</center>";
				}
				// Every figure element is replaced by the same gallery markup, or removed when no
				// images were found.
				webStr = webStr.replaceAll("(?i)<figure.+?</figure>", imgInsert);

				// Drops everything from the email-to-friend link or bestoflink span to the end of
				// the page. DOTALL lets the match cross lines.
				webStr = webStr.replaceFirst(
						"(?s)(<a href[^>]+?>email to friend|<span class=[^>]+?bestoflink).+?$",
						"");
				// Removes only the first slider helper span, including its text.
				webStr = webStr
						.replaceFirst(
								"(?s)<span[^>]+?(screen-reader-text|slider-info|slider-back arrow|slider-forward arrow).+?</span>",
								"");

				final String s = new String(webStr);

				runOnUiThread(new Runnable() {
					public void run() {
						listingsPreview.loadDataWithBaseURL(
								"https://accounts.craigslist.org/", s,
								"text/html", "utf-8", null);
					}
				});
				ret = "2";
			} else {
				CAN_PARSE = false;
			}
		}

		int cutLen = 5000;
		for (int startIndex = 0; startIndex < dataStr.length(); startIndex += cutLen) {
			int endIndex = startIndex + cutLen - 1;
			if (endIndex >= dataStr.length()) {
				endIndex = dataStr.length() - 1;
			}
		}

		// An unparsed page is kept so that RecaptchaValidationTask can rebuild its login form. A
		// password input means login is required ("3"); any other unknown page counts as nothing
		// usable ("4").
		if (!CAN_PARSE) {
			recaptchaData = dataStr;

			if (dataStr.contains("input type=\"password\"")) {
				ret = "3";
			} else {
				ret = "4";
			}
		}

		return ret;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public String revertBack(String dataStr) {
		String origData = dataStr;

		// Splitting on "<form" gives three pieces only when the page has exactly two forms. The
		// second one is posted, and any other page is returned unchanged.
		String[] forms = dataStr.split("<form");
		String endResult = "";
		if (forms.length == 3) {
			String form = forms[2].substring(0, forms[2].indexOf("</form"));

			String[] lines = form.split("\n");
			String actionUrl = "";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			for (String line : lines) {
				// Inputs are read line by line. Both name and value must be double-quoted, and
				// each is matched from its own position, so attribute order does not matter.
				String[] ss = line.split("<input");
				for (String formComp : ss) {
					String cFormComp = formComp;

					if ((cFormComp.indexOf("name=") != -1)
							&& (cFormComp.indexOf("value=") != -1)) {
						String namRef = cFormComp.substring(cFormComp
								.indexOf("name="));
						String valRef = cFormComp.substring(cFormComp
								.indexOf("value="));

						String nameStr = "";
						String valueStr = "";

						Pattern pattern = Pattern
								.compile("name=\"([^\"]*)\"(.*)");
						Matcher matcher = pattern.matcher(namRef);
						if (matcher.matches()) {
							nameStr = matcher.group(1);
							pattern = Pattern
									.compile("value=\"([^\"]*)\"(.*)");
							matcher = pattern.matcher(valRef);
							if (matcher.matches()) {
								valueStr = matcher.group(1);
								nameValuePairs.add(new BasicNameValuePair(
										nameStr, valueStr));
							}
						}
					}
				}

				// If several lines carry an action attribute, the last one wins.
				if ((line.contains(" action=\"")) && (line.indexOf("action=") != -1)) {
					String actRef = line.substring(line.indexOf("action="));
					Pattern pattern = Pattern.compile("action=\"([^\"]*)(.*)");
					Matcher matcher = pattern.matcher(actRef);
					if (matcher.matches()) {
						actionUrl = matcher.group(1);
					}
				}
			}

			// Relaxes the thread policy so that the synchronous request below is not rejected by a
			// strict policy on the calling thread.
			if (Build.VERSION.SDK_INT >= 9) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			HttpPost post = new HttpPost(actionUrl);
			HttpResponse response = null;
			BasicResponseHandler myHandler = new BasicResponseHandler();

			// Every failure is swallowed: a bad entity, a failed request or a non-2xx reply all
			// leave endResult as "".
			try {
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e1) {
			}

			try {
				response = Globals.client.execute(post);
			} catch (Exception e) {
			}

			try {
				endResult = myHandler.handleResponse(response);
			} catch (Exception e) {
			}
		} else {
			endResult = origData;
		}

		return endResult;
	}

	/**
	 * Tags are stripped before entities are unescaped, so an escaped "&lt;b&gt;" survives as
	 * literal "<b>" text. A null input gives "". For example, "<b>A&amp;B</b>\n  x" becomes "A&B
	 * x".
	 */
	public static String textOnly(String htmlStr) {
		String outStr;
		if (htmlStr == null) {
			outStr = "";
		} else {

			Pattern fp = Pattern.compile("(?s)<[^>]*>");
			// Only runs of plain spaces are collapsed, and this happens after newlines and
			// carriage returns have been turned into spaces.
			Pattern fp1 = Pattern.compile("[ ]+");
			outStr = StringEscapeUtils.unescapeHtml(
					fp.matcher(htmlStr).replaceAll("")).replaceAll("\n", " ")
					.replaceAll("\r", " ");
			outStr = fp1.matcher(outStr).replaceAll(" ");
			outStr = outStr.trim();
		}
		return outStr;
	}

	/**
	 * Static, and writes only into the collections it is given, so it can run on a worker thread.
	 * Every pattern below can be replaced by a Globals.PTRN entry under its key, and "(?is)" is
	 * always prefixed. A replacement must keep the same capture group numbering, because groups
	 * are read by index.
	 */
	public static int parseFrontPage(String dataStr,
			ArrayList<String> postedAds, TreeMap<String, String> colorCode,
			TreeMap<String, String> pageLink, ArrayList<String> postYear,
			Activity activity) {

		TreeMap<String, String> tdData = new TreeMap<String, String>(
				String.CASE_INSENSITIVE_ORDER);

		Pattern MA24_ptrn = Pattern
				.compile(Globals.PTRN.containsKey("MA24") ? "(?is)"
						+ Globals.PTRN.get("MA24")
						: "(?is)<form[^>]*?action=\"([^\"]*post.craigslist[^\"]+?)\"[^>]*?method=\"GET\".+?</table>(.+?)</tr>");

		Pattern MA28_ptrn = Pattern
				.compile(
						Globals.PTRN.containsKey("MA28") ? "(?is)"
								+ Globals.PTRN.get("MA28")
								: "(?is)(<tr.+?(</tr>|<table.+?</table.+?</tr>))");

		Pattern MA29_ptrn = Pattern.compile(Globals.PTRN.containsKey("MA29") ? "(?is)"
						+ Globals.PTRN.get("MA29") : "(?is)class=\"postingID");

		Pattern MA31_ptrn = Pattern.compile(
				Globals.PTRN.containsKey("MA31") ? "(?is)"
						+ Globals.PTRN.get("MA31")
						: "(?is)style=\"background:([^\"]+?)\"");

		Pattern MA32_ptrn = Pattern
				.compile(
						Globals.PTRN.containsKey("MA32") ? "(?is)"
								+ Globals.PTRN.get("MA32")
								: "(?is)class=\"status ([^\"]+?)\"[^/]+?style=\"background:[^>]*?>(.+?)</td>");

		Pattern MA33_ptrn = Pattern.compile(Globals.PTRN.containsKey("MA33") ? "(?is)"
						+ Globals.PTRN.get("MA33") : "(?is) - ([^-]*?)$");

		Pattern MA34_ptrn = Pattern.compile(Globals.PTRN.containsKey("MA34") ? "(?is)"
						+ Globals.PTRN.get("MA34")
						: "(?is)class=\"title[^\"]*?\"[^>]*?>(.+?)</td>");

		Pattern MA35_ptrn = Pattern.compile(Globals.PTRN.containsKey("MA35") ? "(?is)"
						+ Globals.PTRN.get("MA35")
						: "(?is)class=\"areacat[^\"]*?\"[^>]*?>.*?<b>([^<]+?)</b>(.*?)</td>");

		Pattern MA36_ptrn = Pattern.compile(Globals.PTRN.containsKey("MA36") ? "(?is)"
						+ Globals.PTRN.get("MA36")
						: "(?is)class=\"dates[^\"]*?\"[^>]*?>(.+?)</td>");
		Pattern MA37_ptrn = Pattern.compile(Globals.PTRN.containsKey("MA37") ? "(?is)"
						+ Globals.PTRN.get("MA37")
						: "(?is)<form[^>]+?action=\"([^\"]+?)\"");

		Pattern MA38_ptrn = Pattern.compile(Globals.PTRN.containsKey("MA38") ? "(?is)"
						+ Globals.PTRN.get("MA38") : "(?is)<select[^>]+?id=\"datePick.+?(<option.+?)</select");

		Pattern MA39_ptrn = Pattern.compile(Globals.PTRN.containsKey("MA39") ? "(?is)"
						+ Globals.PTRN.get("MA39") : "(?is)<option[^>]+?value=([^> ]+?)( [^>]*?>|>)([^<]*?)<");

		Pattern MA41_ptrn = Pattern.compile(Globals.PTRN.containsKey("MA41") ? "(?is)"
						+ Globals.PTRN.get("MA41") : "(?is)(&nbsp;<b>([0-9]+?)</b>|href=\"([^\"]*filter_page=(\\d+)[^\"]*?)\")");

		// A page without pagination counts as one page.
		int n_total_pages = 1;

		pageLink.clear();
		postYear.clear();

		String adUrl, adData, postingBody;
		TreeMap<String, String> postingUrl = new TreeMap<String, String>(
				String.CASE_INSENSITIVE_ORDER);

		// Each option value of the date picker select is kept, in page order, as a choosable
		// posting year.
		Matcher matcher = MA38_ptrn.matcher(dataStr);
		if (matcher.find()) {
			String optionsStr = matcher.group(1);

			matcher = MA39_ptrn.matcher(optionsStr);
			while (matcher.find()) {
				String value = matcher.group(1).trim();
				postYear.add(value);
			}
		}

		// Group 2 matches the bold current page number and groups 3 and 4 match links carrying
		// filter_page=N. Only links are stored, so the current page stays unclickable, and the
		// largest number seen becomes the total. For example, a bold 1 with links to 2 and 3 gives
		// 3 pages and pageLink {2, 3}.
		matcher = MA41_ptrn.matcher(dataStr);
		while (matcher.find()) {
			int pageNo = -1;
			if (matcher.group(2) != null) {
				pageNo = Integer.parseInt(matcher.group(2));
			}
			if (matcher.group(3) != null) {
				String pageUrl = matcher.group(3);
				pageNo = Integer.parseInt(matcher.group(4));
				pageLink.put("" + pageNo, pageUrl);
			}
			if (pageNo > n_total_pages) {
				n_total_pages = pageNo;
			}
		}

		// A second reading of the page, from GET forms followed by a table row. It is used below
		// only when the row-by-row parse yields no postings.
		matcher = MA24_ptrn.matcher(dataStr);
		while (matcher.find()) {
			adUrl = matcher.group(1);
			postingBody = textOnly(matcher.group(2));
			if (postingBody.length() < 1) {
				postingBody = "-";
			}
			postingUrl.put(adUrl, postingBody);
		}

		postedAds.clear();

		// Rows before the paginator element are ignored. If there is no paginator the pattern
		// fails to match and the whole page is scanned.
		matcher = MA28_ptrn.matcher(dataStr.replaceAll(
				"(?is)^.+?id=\"paginator\"", ""));
		while (matcher.find()) {
			String postingRecord = matcher.group(1);

			// All 20 slots are reset for every row so that values from the previous row never leak
			// into this one. Only slots 0 to 7 are joined later.
			for (int j = 0; j < 20; j++) {
				tdData.put("" + j, "");
			}

			// Only rows carrying a posting ID are treated as postings.
			if (MA29_ptrn.matcher(postingRecord).find()) {

				Matcher rMatcher = MA32_ptrn.matcher(postingRecord);
				if (rMatcher.find()) {
					String bg_color = textOnly(rMatcher.group(1));
					String bg_type = textOnly(rMatcher.group(2));
					// A status class of "S", in any case, is relabelled "Flagged". colorCode then
					// maps the label to its class.
					if (bg_color.equalsIgnoreCase("S")) {
						bg_type = "Flagged";
					}
					colorCode.put(bg_type, bg_color);
					tdData.put("0", bg_type);

				}

				rMatcher = MA35_ptrn.matcher(postingRecord);
				if (rMatcher.find()) {
					String city = textOnly(rMatcher.group(1));
					String category = textOnly(rMatcher.group(2));
					tdData.put("4", city);
					tdData.put("5", category);
				}

				rMatcher = MA36_ptrn.matcher(postingRecord);
				if (rMatcher.find()) {
					// Only the text after the last comma is kept, leading space included. For
					// example, "x, y" becomes " y".
					String daterec = textOnly(rMatcher.group(1));
					if (daterec.contains(",")) {
						String[] recs = daterec.split(",");
						daterec = recs[recs.length - 1];
					}
					tdData.put("6", daterec);
				}

				rMatcher = MA34_ptrn.matcher(postingRecord);
				if (rMatcher.find()) {
					String description = textOnly(rMatcher.group(1));
					String priceAge = "";
					// A trailing " - suffix" is split off the title into slot 3. For example,
					// "Bike - $40" gives title "Bike" and "$40".
					Matcher pMatcher = MA33_ptrn.matcher(description);
					if (pMatcher.find()) {
						priceAge = textOnly(pMatcher.group(1));
						description = pMatcher.replaceAll("");
					}
					tdData.put("2", description);
					tdData.put("3", priceAge);
				}

				rMatcher = MA37_ptrn.matcher(postingRecord);
				if (rMatcher.find()) {
					final String url = textOnly(rMatcher.group(1));
					tdData.put("1", url);
				}

				// Rows without a form action URL are dropped, because adSelected needs slot 1.
				if (tdData.containsKey("1")) {
					if (tdData.get("1").length() > 0) {
						adData = "";
						// Every slot is followed by the separator, so each entry ends with one.
						// Empty trailing slots disappear when the adapter splits the entry.
						for (int j = 0; j < 8; j++) {
							adData += tdData.get("" + j) + "::--=--::";
						}
						postedAds.add(adData);
					}
				}
			}
		}

		// Fallback entries have status "none", the URL, the row text, and six empty fields.
		if ((postedAds.size() == 0) && (postingUrl.size() > 0)) {
			for (String key : postingUrl.keySet()) {
				adData = "none::--=--::" + key + "::--=--::"
						+ postingUrl.get(key);
				for (int j = 1; j <= 6; j++) {
					adData += "::--=--::";
				}
				postedAds.add(adData);
			}
		}

		postingUrl.clear();
		tdData.clear();

		System.gc();

		return n_total_pages;
	}

	public void parseButtonsPage(String dataStr) {
		// A line-based scanner. readTable is true between "<table" and "</table" lines, formOpen
		// between "<form" and "</form" lines. New tables are entered only until signatureFound,
		// which is set by a removal notice or by any form line with an action. After that, lines
		// outside tables are collected as the posting HTML.
		String cLine;

		String[] lines = dataStr.split("\n");

		boolean readTable = false;
		boolean formOpen = false;
		boolean signatureFound = false;
		String actionUrl = "", submitName = "";
		String postingHtml = "";
		ArrayList<String> inpPair = new ArrayList<String>();
		buttonPageComp.clear();

		for (String line : lines) {
			cLine = line;

			// The posting HTML restarts at each title line, so only the text from the last title
			// onward is kept.
			if ((line.contains("class=\"postingtitle\""))) {
				postingHtml = "";
			}

			if (signatureFound && !readTable) {
				postingHtml += line;
			}

			// A table seen before the marker discards any half-read form state.
			if (!signatureFound && line.contains("<table")) {
				readTable = true;
				formOpen = false;
				inpPair.clear();
				actionUrl = "";
				submitName = "";
			}
			if (readTable) {
				if (line.contains("flagged for removal")) {
					signatureFound = true;
				}

				if (line.contains("<form")) {
					formOpen = true;
				}

				if (formOpen) {

					String[] ss = line.split("<input");
					for (String formComp : ss) {
						String cFormComp = formComp;

						boolean check = true;

						if ((cFormComp.indexOf("name=") != -1)
								&& (cFormComp.indexOf("value=") != -1)) {
							String namRef = cFormComp.substring(cFormComp
									.indexOf("name="));
							String valRef = cFormComp.substring(cFormComp
									.indexOf("value="));

							String nameStr = "";
							String valueStr = "";

							Pattern pattern = Pattern
									.compile("name=\"([^\"]*)\"(.*)");
							Matcher matcher = pattern.matcher(namRef);
							if (matcher.matches()) {
								nameStr = matcher.group(1);
								pattern = Pattern
										.compile("value=\"([^\"]*)\"(.*)");
								matcher = pattern.matcher(valRef);
								if (matcher.matches()) {
									valueStr = matcher.group(1);
									inpPair.add(nameStr + "-name-value-"
											+ valueStr);
								}
							}
						}

						// The submit button's value becomes the row label. If a form has several,
						// the last one wins.
						if (check && cFormComp.indexOf("type=\"submit") != -1
								&& cFormComp.indexOf("value=") != -1) {

							String valRef = cFormComp.substring(cFormComp
									.indexOf("value="));

							String valueStr = "";

							Pattern pattern = Pattern
									.compile("value=\"([^\"]*)\"(.*)");
							Matcher matcher = pattern.matcher(valRef);
							if (matcher.matches()) {
								valueStr = matcher.group(1);
								submitName = valueStr;
							}
						}
					}

					if (line.contains(" action=\"")) {

						String methodGetIndicator = "";
						// GET forms are tagged by appending ":GET:" to the stored URL.
						if (line.contains("method=\"GET"))
							methodGetIndicator = ":GET:";

						if ((cLine.indexOf("action=") != -1)) {
							String actRef = cLine.substring(cLine
									.indexOf("action="));
							Pattern pattern = Pattern
									.compile("action=\"([^\"]*)(.*)");
							Matcher matcher = pattern.matcher(actRef);
							if (matcher.matches()) {
								actionUrl = matcher.group(1)
										+ methodGetIndicator;
							}
						}

						signatureFound = true;
					}
				}

				// Each closed form adds one triple unless its label contains "Edit Location". Its
				// state is then reset for the next form.
				if (formOpen && line.contains("</form")) {
					formOpen = false;
					if (!submitName.contains("Edit Location")) {
						buttonPageComp.add(submitName);
						buttonPageComp.add(actionUrl);

						String str = "";
						for (int i = 0; i < inpPair.size(); i++) {
							str += inpPair.get(i) + "-inpPair_name_value-";
						}
						buttonPageComp.add(str);
					}

					actionUrl = "";
					submitName = "";
					inpPair.clear();
				}
			}

			// A table that closes before the marker is found throws away whatever form it held.
			if (readTable && line.contains("</table")) {
				readTable = false;

				if (!signatureFound) {
					formOpen = false;
					actionUrl = "";
					submitName = "";
					inpPair.clear();
				}
			}

		}

		inpPair.clear();

		// Added last, after all the triples, which is why ButtonsListAdapter counts (size - 1) / 3
		// rows.
		if (signatureFound) {
			buttonPageComp.add(postingHtml);
		}
	}

	public void constructTable() {
		pageLinksHeader();

		adsListAdapter.notifyDataSetChanged();
		adsList.setVisibility(ListView.VISIBLE);
		origView.setVisibility(WebView.GONE);
		loadingOverlay.setVisibility(RelativeLayout.GONE);

		// This runs after postedAds is filled, so the index can be checked against its size.
		// Resetting it makes the auto-open happen only once.
		if (selected_posting >= 0) {
			if (postedAds != null) {
				if (selected_posting < postedAds.size()) {
					adSelected(selected_posting);
					selected_posting = -1; // auto-select only once
				}
			}
		}
	}

	public void pageLinksHeader() {
		postedAdsLabelLayout.getLayoutParams().height = Globals.dpPixels(46);
		headerText.setText("page: ");

		RelativeLayout pageListRL = (RelativeLayout) findViewById(R.id.pageList);
		pageListRL.removeAllViews();

		// Each label gets the id 100000 + page. That lets RIGHT_OF chain labels left to right and
		// lets the click handler recover the page number; for example, page 3 has id 100003 and
		// sits right of 100002.
		for (int iPage = 1; iPage <= nTotalPages; iPage++) {
			TextView pageBtn = new TextView(this);
			String pageNumStr = "" + iPage;
			pageBtn.setText(pageNumStr);
			pageBtn.setId(100000 + iPage);
			pageBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			pageBtn.setTextColor(Color.parseColor("#555555"));
			pageBtn.setGravity(Gravity.CENTER);
			// Converts 40 dp to pixels, rounded to the nearest integer by adding 0.5 before the
			// cast.
			int dp40 = (int) (40.0 * Globals.density + 0.5);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					dp40, dp40);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			if (iPage > 1) {
				lp.addRule(RelativeLayout.RIGHT_OF, (100000 + iPage - 1));
			}
			pageBtn.setLayoutParams(lp);

			// Only linked pages are bold, blue and clickable. The current page, which has no link,
			// stays grey.
			if (pageLink.containsKey("" + iPage)) {
				SpannableString content = new SpannableString(pageNumStr);
				content.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
						0, content.length(), 0);

				pageBtn.setText(content);
				pageBtn.setTextColor(Color.BLUE);
				pageBtn.setClickable(true);
				pageBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int iPage = v.getId() - 100000;
						String key = "" + iPage;
						if ((iPage >= 1) && (iPage <= nTotalPages)
								&& pageLink.containsKey(key)) {
							// The captured href is appended as it is to the home path, and the
							// result becomes the page used for later refreshes.
							currentPageUrl = "https://accounts.craigslist.org/login/home"
									+ pageLink.get(key);
							new ReloadThisPageTask()
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											currentPageUrl);
						}
					}
				});
			}
			pageListRL.addView(pageBtn);
		}
	}

	/**
	 * Used for result "4" in both modes. It hides the list and the table-only controls and shows a
	 * message in the header.
	 */
	public void noPostings() {
		headerText.setText("No Posts Found!");
		postedAdsLabelLayout.getLayoutParams().height = Globals.dpPixels(46);
		orig.setVisibility(Button.GONE);
		date.setVisibility(Button.GONE);
		loadingOverlay.setVisibility(RelativeLayout.GONE);
		adsList.setVisibility(ListView.GONE);
	}

	/**
	 * Swaps the list to the action buttons, hides the page header by giving it zero height, and
	 * shows the posting preview.
	 */
	public void constructButtonsTable() {
		headerText.setText("");
		postedAdsLabelLayout.getLayoutParams().height = 0;

		buttonsListAdapter.notifyDataSetChanged();
		adsList.setAdapter(buttonsListAdapter);
		adsList.setBackgroundResource(R.drawable.list_bg_light);
		adsList.setVisibility(ListView.VISIBLE);
		origView.setVisibility(WebView.GONE);

		listingsPreview.setVisibility(WebView.VISIBLE);

		loadingOverlay.setVisibility(RelativeLayout.GONE);
	}

	public void adSelected(int id) {
		// The URL is field 1 of the entry, cut before any "-url-name-" marker. A value without
		// "http" is treated as a path on the accounts host.
		String adUrl = postedAds.get(id).split("::--=--::")[1]
				.split("-url-name-")[0];
		if (!adUrl.contains("http")) {
			adUrl = "https://accounts.craigslist.org" + adUrl;
		}

		// Opens the posting in a new instance of this activity in single posting mode. Its reply
		// comes back to onActivityResult under request code 9005.
		Intent i = new Intent(this, AccountManagement.class);
		i.putExtra("firstTime", 0);
		i.putExtra("url", adUrl);

		startActivityForResult(i, 9005);
	}

	// buttonPageComp holds triples of (button label, action url, form fields)
	public void buttonSelected(int row) {
		// Row r uses entries 3r+1 and 3r+2 of buttonPageComp.
		String actionUrl = buttonPageComp.get(row * 3 + 1);
		ArrayList<String> inpPair = new ArrayList<String>();
		for (String comp : buttonPageComp.get(row * 3 + 2).split(
				"-inpPair_name_value-")) {
			inpPair.add(comp);
		}

		if (actionUrl.length() > 0) {
			if (!actionUrl.contains("http")) {
				actionUrl = "https://post.craigslist.org" + actionUrl;
			}

			// Builds a query string from the form inputs. For example, pieces "a-name-value-1" and
			// "b-name-value-x y" give "?a=1&b=x+y" once "?&" is collapsed. The limit of -1 keeps
			// an empty value so that nameValue[1] exists, and empty pieces from the join are
			// skipped.
			actionUrl += "?";
			for (String s : inpPair) {
				if (s.length() == 0) {
					continue;
				}
				String[] nameValue = s.split("-name-value-", -1);
				String name = URLEncoder.encode(nameValue[0]);
				String value = URLEncoder.encode(nameValue[1]);
				actionUrl += "&" + name + "=" + value;
			}
			actionUrl = actionUrl.replace("?&", "?");

			// Delete, undelete, renew and image edits are sent from here through SubmitPOSTTask.
			// Any other action is handed to the caller through EditAdTask. An empty action URL
			// does nothing.
			if (actionUrl.contains("=undelete") || actionUrl.contains("=delete")
					|| actionUrl.contains("=renew")
					|| actionUrl.contains("=editimage")) {
				new SubmitPOSTTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, actionUrl);
			} else {
				new EditAdTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, actionUrl);
			}
		}
	}

	/**
	 * Scans a delete confirmation page. It keeps the first "managestatus" block up to the next
	 * "</div" line, and the inputs and action of the first form that has an action. Inputs whose
	 * value contains "go back" are left out. It returns the prompt text and rebuilds
	 * deleteFormData.
	 */
	public String parseDeletePage(String dataStr) {
		String cLine;

		String[] lines = dataStr.split("\n");
		boolean readForm = false;
		boolean openHighlight = false;
		String actionUrl = "";
		String highlightHtml = "";
		ArrayList<String> inpPair = new ArrayList<String>();

		for (String line : lines) {
			cLine = line;

			if (highlightHtml.length() == 0
					&& line.contains("class=\"managestatus")) {
				openHighlight = true;
			}

			if (openHighlight) {
				highlightHtml += line;
			}

			if (openHighlight && line.contains("</div")) {
				openHighlight = false;
			}

			if ((actionUrl.length() == 0) && line.contains("<form")) {
				readForm = true;
			}

			if (readForm) {

				String[] ss = line.split("<input");
				for (String formComp : ss) {
					String cFormComp = formComp;

					if ((cFormComp.indexOf("name=") != -1)
							&& (cFormComp.indexOf("value=") != -1)) {
						String namRef = cFormComp.substring(cFormComp
								.indexOf("name="));
						String valRef = cFormComp.substring(cFormComp
								.indexOf("value="));

						String nameStr = "";
						String valueStr = "";

						Pattern pattern = Pattern
								.compile("name=\"([^\"]*)\"(.*)");
						Matcher matcher = pattern.matcher(namRef);
						if (matcher.matches()) {
							nameStr = matcher.group(1);
							pattern = Pattern
									.compile("value=\"([^\"]*)\"(.*)");
							matcher = pattern.matcher(valRef);
							if (matcher.matches()) {
								valueStr = matcher.group(1);
								if (valueStr.indexOf("go back") == -1) {
									inpPair.add(nameStr + "-name-value-"
											+ valueStr);
								}
							}
						}
					}
				}

				if (line.contains(" action=\"")) {
					if ((cLine.indexOf("action=") != -1)) {
						String actRef = cLine.substring(cLine
								.indexOf("action="));
						Pattern pattern = Pattern
								.compile("action=\"([^\"]*)\"(.*)");
						Matcher matcher = pattern.matcher(actRef);
						if (matcher.matches()) {
							actionUrl = matcher.group(1);
						}
					}
				}
			}

			if (readForm && line.contains("</form")) {
				readForm = false;
			}
		}

		String newHtml;

		// Lines were joined without newlines, so this keeps everything from "Are you sure" to the
		// end as plain text. When that phrase is missing, the whole block is used.
		Pattern p = Pattern.compile("(Are you sure.+)$");
		Matcher m = p.matcher(highlightHtml);
		if (m.find()) {
			newHtml = Html.fromHtml(m.group(1)).toString();
		} else {
			newHtml = Html.fromHtml(highlightHtml).toString();
		}

		if (!actionUrl.contains("http")) {
			actionUrl = "https://post.craigslist.org" + actionUrl;
		}

		deleteFormData.clear();
		deleteFormData.add(actionUrl);
		for (String pair : inpPair) {
			deleteFormData.add(pair);
		}

		inpPair.clear();

		return newHtml;
	}

	public void deleteAd() {
		// The POST runs on a separate thread because deleteThroughPost does blocking network work
		// and then finishes the activity on the UI thread.
		if (deleteFormData.size() > 0) {
			new Thread(new Runnable() {
				public void run() {
					deleteThroughPost();
				}
			}).start();
		}

	}


	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void deleteThroughPost() {
	
		String actionUrl = deleteFormData.get(0);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for (int i = 1; i < deleteFormData.size(); i++) {
			String[] nameValue = deleteFormData.get(i).split("-name-value-", -1);
			String nameStr = nameValue[0];
			String valueStr = nameValue[1];


			// Pairs whose value is "display" are not sent.
			if (!valueStr.equals("display")) {
				nameValuePairs.add(new BasicNameValuePair(nameStr, valueStr));
			}
		}

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// lang=en_US is appended unless the URL already names a language, using "&" or "?"
		// depending on whether a query is present.
		if (!actionUrl.contains("lang=")) {
			actionUrl += (actionUrl.contains("?") ? "&lang=en_US" : "?lang=en_US");
		}

		HttpPost post = new HttpPost(actionUrl);
		HttpResponse response;
		BasicResponseHandler myHandler = new BasicResponseHandler();
		// Errors are swallowed, and the activity always finishes with a refresh request, so the
		// caller reloads its list whether or not the delete succeeded.
		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = Globals.client.execute(post);
			myHandler.handleResponse(response);
		} catch (Exception e) {
		}

		runOnUiThread(new Runnable() {
			public void run() {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("refreshAccManagementMain", "yes");
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
	}

	/**
	 * Called when the user keeps the posting. It restores the list hidden by SubmitDeleteGETTask.
	 */
	public void cancelDelete() {
		adsList.setVisibility(ListView.VISIBLE);
		loadingOverlay.setVisibility(RelativeLayout.GONE);
	}


	/**
	 * Step 1 reads the login page, posts its hidden fields plus the stored account credentials,
	 * and calls itself with the reply as step 2. Step 2 reads that reply the same way and builds a
	 * standalone HTML form for AccountValidation. formOpen is never reset, so hidden inputs after
	 * any form are collected.
	 */
	public void recaptchaValidation(String dataStr, int i_step) {
		String cLine;

		String[] lines = dataStr.split("\n");
		boolean formOpen = false;
		boolean scriptOpen = false;
		String actionUrl = "";
		ArrayList<String> fields = new ArrayList<String>();

		String scriptStr = "";

		for (String line : lines) {
			cLine = line;

			if (line.contains("<form")) {
				formOpen = true;

				// Every form line replaces the action URL, so the last form wins. A relative
				// action is resolved against the accounts host: "login" and "/login" both give
				// ".../login".
				if ((cLine.indexOf("action=") != -1)) {
					String actionRef = cLine.substring(cLine
							.indexOf("action="));

					Pattern pattern = Pattern
							.compile("action=\"([^\"]*)\"(.*)");
					Matcher matcher = pattern.matcher(actionRef);
					if (matcher.matches()) {
						String actionStr = matcher.group(1);
						if (actionStr.indexOf("http") == -1) {
							if (!actionStr.startsWith("/")) {
								actionUrl = "https://accounts.craigslist.org/"
										+ actionStr;
							} else {
								actionUrl = "https://accounts.craigslist.org"
										+ actionStr;
							}
						} else {
							actionUrl = actionStr;
						}
					}
				}
			}

			if (formOpen && cLine.indexOf("<input type=\"hidden") != -1) {
				String n = "";
				String v = "";
				if ((cLine.indexOf(" name=\"") != -1)) {
					String name = cLine.substring(cLine.indexOf(" name=\""));
					Pattern pattern = Pattern
							.compile(" name=\"([^\"]*)\"(.*)");
					Matcher matcher = pattern.matcher(name);
					if (matcher.matches()) {
						n = matcher.group(1);
					}
				}

				if ((cLine.indexOf(" value=\"") != -1)) {
					String value = cLine
							.substring(cLine.indexOf(" value=\""));

					Pattern pattern = Pattern
							.compile(" value=\"([^\"]*)\"(.*)");
					Matcher matcher = pattern.matcher(value);
					if (matcher.matches()) {
						v = matcher.group(1);
					}
				}

				// Hidden inputs are kept only when both the name and the value are non-empty.
				if ((n.length() > 0) && (v.length() > 0)) {
					fields.add(n + "-/::/-" + v);
				}
			}

			if (formOpen) {
				if (line.contains("<script") || (line.contains("<noscript"))) {
					scriptOpen = true;
				}

				if (scriptOpen) {
					if (line.contains("<script")) {
						// For a line that opens a script, only the text from the first "<script"
						// onward is kept. Noscript lines and lines inside an open block are kept
						// whole.
						scriptStr += "<script" + line.split("<script")[1];
					} else {
						scriptStr += line;
					}
				}

				if (line.contains("</script") || (line.contains("</noscript"))) {
					scriptOpen = false;
				}
			}
		}

		// Credentials are added only when the action points to the site's own host over https, and
		// only if an account is configured.
		if (Globals.accounts.size() > 0 && isAccountsUrl(actionUrl)) {
			fields.add("inputEmailHandle-/::/-"
					+ Globals.accounts.get(Globals.selectedAccount).email);
			fields.add("password-/::/-"
					+ Globals.accounts.get(Globals.selectedAccount).password);
		}


		if (i_step == 1) {
			String webStr = postRequest(actionUrl, fields);
			recaptchaValidation(webStr, 2);
		} else {
			recaptchaActionUrl = actionUrl;

			StringBuilder sb = new StringBuilder("");

			sb.append("<html><body>");

			sb.append("<form action=\"" + actionUrl
					+ "\" method=\"post\" name=\"login\">");

			for (String nameValuePair : fields) {
				String name = nameValuePair.split("-/::/-")[0];
				String value = nameValuePair.split("-/::/-")[1];

				// The posted name "password" is sent as "inputPassword" in the rebuilt form.
				if (name.equals("password")) {
					name = "inputPassword";
				}

				// Quotes in the value become &quot; so that a value cannot end the attribute
				// early.
				sb.append("<input type=\"hidden\" name=\"" + name
						+ "\" value=\"" + value.replace("\"", "&quot;") + "\">");
			}

			sb.append(scriptStr);

			sb.append("<input type=\"submit\" value=\"Validate\"></form>");

			sb.append("</body></html>");

			recaptchaData = sb.toString();
		}
	}

	/**
	 * Accepts only https URLs whose host equals the domain or ends with "." plus the domain,
	 * compared in lower case. A host that merely ends with the same letters without the dot fails.
	 */
	private static boolean isAccountsUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url.trim());
		String host = uri.getHost();
		if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals("craigslist.org") || host.endsWith(".craigslist.org");
	}

	/**
	 * Collects hidden inputs only up to the first "</form>" line, posts them to that form's
	 * action, and returns the reply. Relative actions resolve against the accounts host as in
	 * recaptchaValidation. With no form, postRequest returns "".
	 */
	public String agreeToTOC(String dataStr) {
		String[] lines = dataStr.split("\n");
		boolean firstForm = true;
		boolean formOpen = false;
		String actionUrl = "";
		ArrayList<String> fields = new ArrayList<String>();

		for (String line : lines) {
			String cLine = line;

			if (firstForm) {
				if (line.contains("<form")) {
					formOpen = true;

					if ((cLine.indexOf("action=") != -1)) {
						String actionRef = cLine.substring(cLine
								.indexOf("action="));

						Pattern pattern = Pattern
								.compile("action=\"([^\"]*)\"(.*)");
						Matcher matcher = pattern.matcher(actionRef);
						if (matcher.matches()) {
							String actionStr = matcher.group(1);
							if (actionStr.indexOf("http") == -1) {
								if (!actionStr.startsWith("/")) {
									actionUrl = "https://accounts.craigslist.org/"
											+ actionStr;
								} else {
									actionUrl = "https://accounts.craigslist.org"
											+ actionStr;
								}
							} else {
								actionUrl = actionStr;
							}
						}
					}
				}

				if (formOpen && cLine.indexOf("<input type=\"hidden") != -1) {
					String n = "";
					String v = "";
					if ((cLine.indexOf(" name=\"") != -1)) {
						String name = cLine.substring(cLine.indexOf(" name=\""));
						Pattern pattern = Pattern
								.compile(" name=\"([^\"]*)\"(.*)");
						Matcher matcher = pattern.matcher(name);
						if (matcher.matches()) {
							n = matcher.group(1);
						}
					}

					if ((cLine.indexOf(" value=\"") != -1)) {
						String value = cLine
								.substring(cLine.indexOf(" value=\""));

						Pattern pattern = Pattern
								.compile(" value=\"([^\"]*)\"(.*)");
						Matcher matcher = pattern.matcher(value);
						if (matcher.matches()) {
							v = matcher.group(1);
						}
					}

					if ((n.length() > 0) && (v.length() > 0)) {
						fields.add(n + "-/::/-" + v);
					}
				}

				if (formOpen && cLine.contains("</form>")) {
					firstForm = false;
				}
			}
		}

		String webStr = postRequest(actionUrl, fields);

		return webStr;
	}
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public String postRequest(String actionUrl, ArrayList<String> fields) {
		boolean cancelRequest = false;
		String endResult = "";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for (String s : fields) {
			// Each field must be "name-/::/-value".
			String[] nameValue = s.split("-/::/-");
			String nameStr = nameValue[0];
			String valueStr = nameValue[1];

				nameValuePairs
						.add(new BasicNameValuePair(nameStr, valueStr));
			
		}

		// An empty or null action URL skips the network and returns "".
		if ((actionUrl == null) || (actionUrl.length() == 0)) {
			cancelRequest = true;
		}

		if (!cancelRequest) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			HttpPost post = new HttpPost(actionUrl);
			HttpResponse response = null;
			BasicResponseHandler myHandler = new BasicResponseHandler();

			// Each failure is swallowed, so a failed or non-2xx request gives "".
			try {
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (Exception e) {
			}

			try {
				response = Globals.client.execute(post);
			} catch (Exception e) {
			}

			try {
				endResult = myHandler.handleResponse(response);
			} catch (Exception e) {
			}
		}

		return endResult;
	}

	public class AdsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return postedAds.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = convertView;

			// Recycled rows are reused, and bindView overwrites every field each time.
			if (convertView == null) {
				row = getLayoutInflater().inflate(R.layout.posted_ad_row,
						parent, false);
			}

			bindView(position, row);
			return row;
		}

		private void bindView(final int position, View row) {
			TextView status = (TextView) row.findViewById(R.id.status);
			RelativeLayout contents = (RelativeLayout) row
					.findViewById(R.id.contents);

			if (position < postedAds.size()) {
				contents.setVisibility(View.VISIBLE);
				String adStr = postedAds.get(position);

				String[] adComps = adStr.split("::--=--::");

				String bgCode = "";
				// The status label decides the badge colour by substring, case-insensitively:
				// flagged, then active, deleted and expired are checked in that order, and any
				// other label stays grey. An empty label hides the badge.
				if (adComps.length >= 1) {
					bgCode = adComps[0].toLowerCase();
				}

				if (bgCode.length() > 0) {
					int r = 111, g = 111, b = 111;

					if (bgCode.contains("flagged")) {
						r = 163;
						g = 0;
						b = 0;
					} else if (bgCode.contains("active")) {
						r = 0;
						g = 178;
						b = 0;
					} else if (bgCode.contains("deleted")) {
						r = 111;
						g = 111;
						b = 111;
					} else if (bgCode.contains("expired")) {
						r = 95;
						g = 17;
						b = 211;
					}

					status.setBackgroundColor(Color.rgb(r, g, b));

					status.setText(bgCode);
					status.setVisibility(TextView.VISIBLE);
				} else {
					status.setVisibility(TextView.INVISIBLE);
				}

				String adTimestamp = "", adCity = "", adCategory = "", adTitle = "", adPrice = "";

				// Every index is guarded because splitting drops trailing empty fields, so short
				// entries have fewer pieces.
				if (adComps.length >= 7) {
					adTimestamp = adComps[6];
				}

				if (adComps.length >= 6) {
					adCity = adComps[5];
				}

				if (adComps.length >= 5) {
					adCategory = adComps[4];
				}

				if (adComps.length >= 4) {
					adPrice = adComps[3];
				}

				if (adComps.length >= 3) {
					adTitle = adComps[2];
				}

				TextView timeStamp = (TextView) row.findViewById(R.id.date);
				timeStamp.setText(adTimestamp);

				TextView cityCat = (TextView) row.findViewById(R.id.category);
				cityCat.setText(Html.fromHtml(adCity + " \u2726 " + adCategory));

				TextView priceLbl = (TextView) row.findViewById(R.id.price);
				priceLbl.setText(adPrice);

				TextView title = (TextView) row.findViewById(R.id.name);
				title.setText(adTitle);

				ImageView line = (ImageView) row.findViewById(R.id.line);

				// The divider line is hidden under the last row.
				if (position == postedAds.size() - 1) {
					line.setVisibility(ImageView.GONE);
				} else {
					line.setVisibility(ImageView.VISIBLE);
				}

				contents.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						adSelected(position);
					}
				});
			}
		}
	}

	public class ButtonsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// At least one triple plus the trailing posting HTML is needed, so fewer than 4
			// entries means no rows. For example, 7 entries give (7 - 1) / 3 = 2 rows.
			return buttonPageComp.size() < 4 ? 0
					: ((buttonPageComp.size() - 1) / 3);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = convertView;

			if (convertView == null) {
				row = newView(position, parent);
			}

			bindView(position, row);
			return row;
		}

		private View newView(int position, ViewGroup parent) {
			return (getLayoutInflater().inflate(R.layout.list_row, parent,
					false));
		}

		private void bindView(final int position, View row) {

			TextView rowText = (TextView) row.findViewById(R.id.rowText);

			ImageView line = (ImageView) row.findViewById(R.id.line);

			if (position == ((buttonPageComp.size() - 1) / 3) - 1) {
				line.setVisibility(ImageView.GONE);
			} else {
				line.setVisibility(ImageView.VISIBLE);
			}

			String actionName = buttonPageComp.get(position * 3);
			rowText.setText(actionName);

			row.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					buttonSelected(position);
				}
			});
		}
	}

	private class ParsePageTask extends AsyncTask<String, Void, String> {

		@Override
		public void onPreExecute() {
			// The list is detached while the page is parsed and reattached before the result is
			// applied. Result "0" changes no view.
			adsList.setAdapter(null);
		}

		@Override
		public String doInBackground(String... params) {
			return parseHTMLpage(params[0]);
		}

		@Override
		public void onPostExecute(String result) {
			adsList.setAdapter(adsListAdapter);

			switch (Integer.parseInt(result)) {
				case 1 :
					constructTable();
					break;
				case 2 :
					constructButtonsTable();
					break;
				case 3:
					new RecaptchaValidationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				case 4:
					noPostings();
					break;
			}
		}
	}

	private class EditAdTask extends AsyncTask<String, Void, String> {

		String title = "";
		String actionUrl = "";

		@Override
		public void onPreExecute() {
			adsList.setVisibility(ListView.GONE);
			loadingOverlay.setVisibility(RelativeLayout.VISIBLE);
		}

		@Override
		public String doInBackground(String... params) {

			actionUrl = params[0];

			title = "";
			// No network work happens here. A URL containing "repost" sets the title "Reposting";
			// any other gives "Editing".
			if (actionUrl.contains("repost")) {
				title = "Reposting";
			} else {
				title = "Editing";
			}

			return null;
		}

		@Override
		public void onPostExecute(String url) {

			// The URL and title reach the next screen through Globals. The result flag tells the
			// parent to pass the edit request further up.
			Globals.url = actionUrl;

			Globals.title = title;

			Intent returnIntent = new Intent();
			returnIntent.putExtra("EditRepostPosting", "yes");
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	private class SubmitPOSTTask extends AsyncTask<String, Void, String> {

		String actionUrl = "";

		@Override
		public void onPreExecute() {
			adsList.setVisibility(ListView.GONE);
			loadingOverlay.setVisibility(RelativeLayout.VISIBLE);
		}

		@Override
		public String doInBackground(String... params) {

			actionUrl = params[0];
			// lang=en_US is appended here the same way as in deleteThroughPost.
			if (!actionUrl.contains("lang=")) {
				actionUrl += (actionUrl.contains("?") ? "&lang=en_US" : "?lang=en_US");
			}

			return PostFunctions.postData(actionUrl);
		}

		@Override
		public void onPostExecute(String result) {
			// A renew shows alert 2, whose OK finishes with a refresh request.
			if (actionUrl.contains("=renew")) {
				displayAlert(2, "", "Your posting has been renewed.", true,
						false);
			} else {
				if (actionUrl.contains("=editimage")) {
					loadingOverlay.setVisibility(RelativeLayout.GONE);
					adsList.setVisibility(ListView.VISIBLE);

					// An image edit continues to PostAddPhotos only when the reply contains one of
					// the three expected phrases. Any other reply, or none, shows alert 3.
					if (result == null
							|| (!result.contains("try reducing image file size") && (!result
									.contains("done with images"))
							&& (!result.contains("upload best image first")))) {
						displayAlert(3, "Unexpected server response",
								"Unable to edit images for this posting.",
								true, false);
					} else {
						Intent addPhotosIntent = new Intent(
								AccountManagement.this, PostAddPhotos.class);
						addPhotosIntent.putExtra("dataStr", result);
						addPhotosIntent.putExtra("IN_EDITING", "1");
						startActivityForResult(addPhotosIntent, 9010);
					}
				} else {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("refreshAccManagementMain", "yes");
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			}
		}
	}

	private class SubmitDeleteGETTask extends AsyncTask<String, Void, String> {

		@Override
		public void onPreExecute() {
			adsList.setVisibility(ListView.GONE);
			loadingOverlay.setVisibility(RelativeLayout.VISIBLE);
		}

		@Override
		public String doInBackground(String... params) {

			// Fetches the delete confirmation and parses it off the UI thread. Alert 1 then offers
			// Delete or Keep, which onDialogDone routes to deleteAd or cancelDelete.
			String dataStr = PostFunctions.getData(params[0]);

			return parseDeletePage(dataStr);
		}

		@Override
		public void onPostExecute(String message) {
			displayAlert(1, "Deleting", message, "Delete", "Keep");
		}
	}

	private class ReloadThisPageTask extends AsyncTask<String, Void, String> {

		@Override
		public void onPreExecute() {
			// Page state is cleared on the UI thread before the fetch, so the list and header do
			// not show old pages while loading.
			nTotalPages = 1;
			pageLink.clear();
			postYear.clear();
			postedAds.clear();
			adsListAdapter.notifyDataSetChanged();
			loadingOverlay.setVisibility(RelativeLayout.VISIBLE);
		}

		@Override
		public String doInBackground(String... params) {
			String dataStr = PostFunctions.getData(params[0]);
			// The freshly fetched page is kept so that back returns the latest copy.
			cachedAccountHomePage = dataStr;

			return dataStr;
		}

		@Override
		public void onPostExecute(String result) {
			new ParsePageTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, result);
		}
	}

	private class RecaptchaValidationTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {

		}

		@Override
		public Void doInBackground(Void... params) {

			// Both network steps run off the UI thread. When AccountValidation later returns, it
			// sets the Globals flag that onResume checks.
			recaptchaValidation(recaptchaData, 1);

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			Intent recaptchaPage = new Intent(AccountManagement.this,
					AccountValidation.class);

			recaptchaPage.putExtra("action", recaptchaActionUrl);
			recaptchaPage.putExtra("data", recaptchaData);
			recaptchaPage.putExtra("fromUrl", 0);

			startActivity(recaptchaPage);
		}
	}

	private class RetrieveDataTask extends AsyncTask<String, Void, String> {

		@Override
		public void onPreExecute() {

		}

		@Override
		public String doInBackground(String... params) {

			String dataStr = PostFunctions.getData(params[0].trim());

			return dataStr;
		}

		@Override
		public void onPostExecute(String result) {
			new ParsePageTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, result);
		}
	}

	/**
	 * For each component index i, guesses which column it represents. A colour key goes to slot 0,
	 * a "-url-name-" string to slot 1, a number over 1000000 to slot 2, a time with " AM" or " PM"
	 * to slot 3, and a 3-character string to slot 4. A later match overwrites an earlier one. Each
	 * unfilled slot maps to itself, and slots at or beyond the component count are dropped. For
	 * example, ["x", "lightgreen", "abc"] gives ["1", "1", "2"].
	 */
	public ArrayList<String> defineConversionTable(String[] adComps) {
		TreeMap<String, String> conversionDic = new TreeMap<String, String>(
				String.CASE_INSENSITIVE_ORDER);
		int i;

		for (i = 0; i < adComps.length; i++) {
			conversionDic.put("" + i, "-1");
		}

		long x;
		for (i = 0; i < adComps.length; i++) {
			String sstr = adComps[i];
			x = 0;
			try {
				x = Long.parseLong(sstr);
			} catch (NumberFormatException nfe) {
			}

			if (colors.get(adComps[i]) != null) {
				conversionDic.put("0", "" + i);
			} else if (adComps[i].contains("-url-name-")) {
				conversionDic.put("1", "" + i);
			} else if (x > 1000000) {
				conversionDic.put("2", "" + i);
			} else if (adComps[i].contains(":") && (adComps[i].contains(" AM")
					|| adComps[i].contains(" PM"))) {
				conversionDic.put("3", "" + i);
			} else if (sstr.length() == 3) {
				conversionDic.put("4", "" + i);
			}
		}

		ArrayList<String> conversionArray = new ArrayList<String>();
		for (i = 0; i < adComps.length; i++) {
			int x1 = Integer.parseInt(conversionDic.get("" + i));
			if (x1 >= 0) {
				conversionArray.add("" + x1);
			} else {
				conversionArray.add("" + i);
			}
		}

		conversionDic.clear();

		return conversionArray;
	}

	private void displayAlert(int alert_id, String title, String message,
			boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title,
				message, hasOkButton, hasCancelButton);
		// The tag "alert:" + id is how onDialogDone knows which prompt was answered.
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);

	}

	private void displayAlert(int alert_id, String title, String message,
			String okButtonTitle, String cancelButtonTitle) {
		// Same as the other overload, but with custom titles for the two buttons.
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title,
				message, okButtonTitle, cancelButtonTitle);
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);

	}

	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		if (!cancelled && tag.startsWith("alert:")) {
			int alert_id = -1;
			try {
				// A tag whose id cannot be parsed leaves -1, and it is ignored.
				alert_id = Integer.parseInt(tag.split(":")[1]);
			} catch (Exception e) {
			}

			if (alert_id >= 0) {
				switch (alert_id) {
					case 0 :
						// Alert 0 is the year picker. The returned message text is used as the
						// filter_date value, and that page becomes the current one.
						currentPageUrl = "https://accounts.craigslist.org/login/home?viewProfile=0&filter_active=0&filter_cat=0&filter_date="
								+ message.toString();
						new ReloadThisPageTask()
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										currentPageUrl);
						break;
					case 1 :
						deleteAd();
						break;
					case 2 :
						Intent returnIntent = new Intent();
						returnIntent.putExtra("refreshAccManagementMain",
								"yes");
						setResult(RESULT_OK, returnIntent);
						finish();
						break;
				}
			}
		} else if (cancelled && tag.startsWith("alert:")) {
			int alert_id = -1;
			try {
				alert_id = Integer.parseInt(tag.split(":")[1]);
			} catch (Exception e) {
			}

			if (alert_id >= 0) {
				switch (alert_id) {
					case 1 :
						cancelDelete();
						break;
				}
			}
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the cached home page in the result instead of using the default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("cachedAccountHomePage", cachedAccountHomePage);
			setResult(RESULT_OK, returnIntent);
			finish();

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("cachedAccountHomePage", cachedAccountHomePage);
			setResult(RESULT_OK, returnIntent);
			finish();
		} else if (v.getId() == R.id.exit) {
			Intent intent = new Intent(this, MainScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		} else if (v.getId() == R.id.orig) {
			origView.setVisibility(WebView.VISIBLE);
			adsList.setVisibility(ListView.GONE);
			orig.setVisibility(Button.GONE);
			tableView.setVisibility(Button.VISIBLE);
			date.setVisibility(Button.GONE);
		} else if (v.getId() == R.id.table) {
			origView.setVisibility(WebView.GONE);
			adsList.setVisibility(ListView.VISIBLE);
			tableView.setVisibility(Button.GONE);
			orig.setVisibility(Button.VISIBLE);
			date.setVisibility(Button.VISIBLE);
		} else if (v.getId() == R.id.date) {
			// The years are joined with "::" into the dialog message, which the dialog handles as
			// alert 0. Nothing is shown when the page had no date picker.
			if (postYear.size() > 0) {
				displayAlert(0, "Posting year:", StringUtils.join(postYear,
						"::"), false, false);
			}

		} else if (v.getId() == R.id.exitLoadingOverlay) {
			loadingOverlay.setVisibility(RelativeLayout.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 9005 is a child instance opened for one posting. Its refresh request reloads the
		// page this instance is showing.
		if ((requestCode == 9005) && (resultCode == RESULT_OK)) {
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					if (extras.getString("refreshAccManagementMain") != null && extras.getString(
							"refreshAccManagementMain").equals("yes")) {
						new ReloadThisPageTask().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, currentPageUrl);
					}
				}
			}
		}

		// An edit or repost chosen in the child is passed up to this activity's own caller.
		if ((requestCode == 9005) && (resultCode == RESULT_OK)) {
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					if (extras.getString("EditRepostPosting") != null && extras.getString(
							"EditRepostPosting").equals("yes")) {

						Intent returnIntent = new Intent();
						returnIntent.putExtra("EditRepostPosting", "yes");
						setResult(RESULT_OK, returnIntent);
						finish();
					}
				}
			}
		}

		// Request 9010 is the photo editor. Its success closes this posting screen.
		if ((requestCode == 9010) && (resultCode == RESULT_OK)) {
			finish();
		}
	}
}
