/*
 * Holds one classified listing and fills in its details from the listing's web page. fetchAd
 * downloads the page on AsyncTask's thread pool. doInBackground hands the HTML to parseAd, which
 * uses regular expressions to pull dates, reply and share links, coordinates, flag links, image
 * URLs, attributes and body text straight into the public fields. onPostExecute then calls
 * finishedParsingAd, which marks the ad parsed and sends a local broadcast. parseAd can also be
 * called directly with HTML already in hand; in that case no broadcast is sent, because appContext
 * is set only by fetchAd.
 */
package talmelia.pro.library.ads;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.Html;

import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class Ad {

	/**
	 * Every string field starts empty rather than null, since parseAd calls length(), replace and
	 * contains on several of them without null checks.
	 */
	public String adText = "", adTitle = "", adURL = "", adDate = "", adTimeSince = "", adLocation = "", adReplyTo = "",
			adPhoneNumber = "", adCat = "", adLongCategory = "";
	/**
	 * parseAd replaces this list only when it extracts at least one image URL, and leaves it empty
	 * when images are skipped.
	 */
	public ArrayList<String> adImgURL = new ArrayList<String>();
	/**
	 * flaggingUrls packs entries as code=!=url joined by :#:, attributes holds one attribute per
	 * line, and item_latitude/item_longitude hold parsed coordinates as float text.
	 */
	public String adPrice = "", adNotes = "", adHTML = "", adNum = "", reply_url = "", attributes = "",
			adFbUrl = "", item_latitude = "", item_longitude = "", flaggingUrls = "";
	/**
	 * Only finishedParsingAd reads these three, adding them to the broadcast when session_id is
	 * zero or more.
	 */
	public int ad_city = -1, ad_position = -1, session_id = -1;
	public boolean from_favorites = false;
	public AD_STATUS ad_status = AD_STATUS.regular;
	public int adPicImg = 0;
	public boolean showNewTag = false, timeCalculated = false, alreadyParsed = false, adCurrentlyParsing = false,
			adLoadingBitmap = false, adFinishedLoadingBitmap = false;
	public String adLocation1 = "";
	/**
	 * Set by fetchAd and cleared once the broadcast is sent, so the ad keeps no Context reference
	 * after a fetch.
	 */
	private Context appContext = null;

	/**
	 * Copies every public field; the image list gets its own ArrayList, and a null adReplyTo
	 * becomes empty. appContext is not carried over, so the copy broadcasts only after its own
	 * fetchAd.
	 */
	public Ad(Ad oldAd) {
		this.adText = oldAd.adText;
		this.adTitle = oldAd.adTitle;
		this.adURL = oldAd.adURL;
		this.adDate = oldAd.adDate;
		this.adTimeSince = oldAd.adTimeSince;
		this.adLocation = oldAd.adLocation;
		this.adReplyTo = (oldAd.adReplyTo != null) ? oldAd.adReplyTo : "";
		this.adPhoneNumber = oldAd.adPhoneNumber;
		this.adCat = oldAd.adCat;
		this.adLongCategory = oldAd.adLongCategory;
		for (String url : oldAd.adImgURL)
			this.adImgURL.add(url);
		this.adPrice = oldAd.adPrice;
		this.adNotes = oldAd.adNotes;
		this.adHTML = oldAd.adHTML;
		this.adNum = oldAd.adNum;
		this.reply_url = oldAd.reply_url;
		this.attributes = oldAd.attributes;
		this.adFbUrl = oldAd.adFbUrl;
		this.item_latitude = oldAd.item_latitude;
		this.item_longitude = oldAd.item_longitude;
		this.flaggingUrls = oldAd.flaggingUrls;
		this.ad_city = oldAd.ad_city;
		this.ad_position = oldAd.ad_position;
		this.session_id = oldAd.session_id;
		this.from_favorites = oldAd.from_favorites;
		this.ad_status = oldAd.ad_status;

		this.adPicImg = oldAd.adPicImg;
		this.showNewTag = oldAd.showNewTag;
		this.timeCalculated = oldAd.timeCalculated;
		this.alreadyParsed = oldAd.alreadyParsed;
		this.adCurrentlyParsing = oldAd.adCurrentlyParsing;
		this.adLoadingBitmap = oldAd.adLoadingBitmap;
		this.adFinishedLoadingBitmap = oldAd.adFinishedLoadingBitmap;
		this.adLocation1 = oldAd.adLocation1;
	}

	public Ad(String title, String URL, String date, String location, String price, int picImg, String category) {
		this.adTitle = title;
		this.adURL = URL;
		this.adDate = date;
		this.adLocation = location;
		this.adPrice = price;
		this.adPicImg = picImg;
		this.adCat = category;
	}

	/**
	 * Does nothing when adURL is empty. The stored URL is switched from http to https before the
	 * task starts, and skipImages travels as "1" or "0" because the task's parameters are Strings.
	 * The thread pool executor lets several ads download at once.
	 */
	public void fetchAd(Context context, boolean skipImages) {
		if (adURL.length() != 0) {
			appContext = context;
			adCurrentlyParsing = true;
			adURL = adURL.replace("http:", "https:");
			new FetchAdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adURL, (skipImages ? "1" : "0"));
		}
	}

	private class FetchAdTask extends AsyncTask<String, Void, String> {

		@Override
		public void onPreExecute() {
		}

		@Override
		public String doInBackground(String... urls) {
			// Runs off the main thread, so parseAd writes the ad's fields from this worker thread.
			String adHtml = FetchHttpData.fetch_withUserAgent(urls[0], Globals.userAgent, "\n", 3);
			boolean skipImages = (urls[1].startsWith("1")) ? true : false;
			parseAd(adHtml, skipImages);
			return "";
		}

		@Override
		public void onPostExecute(String results) {
			// Runs on the main thread after parseAd returns, so listeners hear about the ad only
			// once its fields are filled.
			finishedParsingAd();
		}
	}

	private void finishedParsingAd() {
		alreadyParsed = true;

		// Without a Context (parseAd called directly) nothing is broadcast. Session extras are
		// attached only when session_id >= 0, and the numbers travel as strings.
		if (appContext != null) {
			Intent intent = new Intent("clAd-event");
			intent.putExtra("message", "listing downloaded");
			if (session_id >= 0) {
				intent.putExtra("sessionId", "session:" + session_id);
				intent.putExtra("i_city", "" + ad_city);
				intent.putExtra("i_ad", "" + ad_position);
				intent.putExtra("ad_url", adURL);
			}
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
			appContext = null;
		}
	}

	public void parseAd(String adHtml, boolean skipImages) {
		String baseUrl = adURL.replaceAll("^.+?://", "");
		baseUrl = baseUrl.split("/")[0];
		baseUrl = "http://" + baseUrl;

		/*
		 * Get time when the ad was posted / updated / or renewed.
		 */

		adHtml = adHtml.replaceAll("(?s)<aside class=\"tsb\">.+?</aside>", "");

		// The aside block was stripped first, so none of these patterns match inside it. Every
		// label followed by a datetime attribute is tried and the latest parsed time wins. Values
		// of 35 or more characters, or lacking '-' or ':', are ignored, and adDate stays unchanged
		// when nothing parses above zero.
		Pattern patternStr = Pattern
				.compile("(Posted:|Posted at:|Date:|Modified:|Updated:|Renewed:|Modified at:|Updated at:|Renewed at:|updated:)[^/]*?datetime=\"([^\"]+?)\"");
		Matcher matcher = patternStr.matcher(adHtml);
		long milliSecs = -1;
		String dateStr;
		while (matcher.find()) {
			dateStr = Html.fromHtml(matcher.group(2)).toString().trim();
			if (dateStr.length() < 35 && dateStr.contains("-") && dateStr.contains(":")) {
				long ms = Globals.adTdateToMilliSeconds(dateStr);
				if (ms > milliSecs)
					milliSecs = ms;
			}
		}
		if (milliSecs > 0) {
			adDate = Globals.millisecondsToDate(milliSecs);
		}

		patternStr = Pattern.compile("<a[^>]+?href=\"(/reply/[^\"]+?)\"");
		matcher = patternStr.matcher(adHtml);
		if (matcher.find()) {
			reply_url = matcher.group(1);
			if (reply_url.indexOf("http") == -1)
				reply_url = baseUrl + reply_url;
			reply_url = reply_url;
		}

		// The captured middle letters tell the two attributes apart: data-latitude="37.77" gives
		// "ati" and sets item_latitude to "37.77", data-longitude gives "ongi". A value that fails
		// to parse is stored as "0.0".
		Pattern location_pattern = Pattern
				.compile("<div[^>]+?data-l([a-z]+?)tude=\"([^\"]+?)\"[^>]+?data-l([a-z]+?)tude=\"([^\"]+?)\"");
		Matcher location_matcher = location_pattern.matcher(adHtml);
		while (location_matcher.find()) {
			for (int i = 1; i <= 3; i += 2) {
				float x = (float) 0.0;
				try {
					x = Float.parseFloat(location_matcher.group(i + 1));
				} catch (Exception e) {
				}
				if (location_matcher.group(i).equals("ati"))
					item_latitude = "" + x;
				if (location_matcher.group(i).equals("ongi"))
					item_longitude = "" + x;
			}
		}
		// Coordinates become the location only when no text location exists, e.g. "@37.77,-122.4".
		if (adLocation.length() == 0 && item_latitude.length() > 0 && item_longitude.length() > 0)
			adLocation = "@" + item_latitude + "," + item_longitude;

		// Each link carrying a numeric flagCode is stored with entities decoded, e.g. code 28
		// gives "28=!=<url>", and entries are joined with ":#:".
		patternStr = Pattern.compile("href=\"([^\"]+?flagCode=([0-9]+)[^\"]*)\"", Pattern.DOTALL);
		matcher = patternStr.matcher(adHtml);
		ArrayList<String> flagging_urls = new ArrayList<String>();
		while (matcher.find()) {
			String flagCode = matcher.group(2);
			String flagUrl = Html.fromHtml(matcher.group(1)).toString().trim();
			flagging_urls.add(flagCode + "=!=" + flagUrl);
		}
		flaggingUrls = StringUtils.join(flagging_urls, ":#:");

		/*
		 * Get ad image URLs.
		 */

		ArrayList<String> extractedImgURLs = new ArrayList<String>();

		boolean imgListFound = false;

		// Only the text between the first [ and ] after "imgList =" is read; each comma-separated
		// piece yields at most one http URL following a url":" key, with quotes stripped.
		patternStr = Pattern.compile("imgList =[^<]*?\\[([^\\]]+?)\\]", Pattern.DOTALL);
		matcher = patternStr.matcher(adHtml);
		if (matcher.find()) {
			imgListFound = false;
			String imgList = matcher.group(1);
			String[] urls = imgList.split(",");
			for (String url : urls) {
				Pattern urlPtrn = Pattern.compile("url\":\"(http[^\" ]+)");
				Matcher urlMatcher = urlPtrn.matcher(url);
				if (urlMatcher.find()) {
					try {
						String u = urlMatcher.group(1);
						u = u.replaceAll("\"", "");
						extractedImgURLs.add(u);
					} catch (Exception e) {
					}
				}
			}
		}

		if (!imgListFound) {
			// Adds absolute image addresses matching the host in the pattern, skipping ones
			// already collected and 50x50 thumbnails.
			patternStr = Pattern.compile("(http://images.craigslist[^\"]+?)\"", Pattern.DOTALL);
			matcher = patternStr.matcher(adHtml);
			while (matcher.find()) {
				String imgUrl = matcher.group(1);
				if (!extractedImgURLs.contains(imgUrl) && !imgUrl.contains("50x50"))
					extractedImgURLs.add(imgUrl);
			}
		}

		// fallback for the "!!!" category: take image names from the imgList script
		if (extractedImgURLs.size() == 0 && adCat.equals("!!!")) {
			// Runs only when nothing was found so far. Candidates come from url":" values, or, if
			// there are none, from any quoted string followed by ], a comma or }; both kinds need
			// a dot to count.
			patternStr = Pattern.compile("imgList = (.+?);", Pattern.DOTALL);
			matcher = patternStr.matcher(adHtml);
			if (matcher.find()) {
				String imgList = matcher.group(1);
				Pattern patternBOC_IMG1 = Pattern.compile("url\":\"([^\"]+?)\"");
				Pattern patternBOC_IMG2 = Pattern.compile("\"([^\"]+?)\"[\\],}]");
				ArrayList<String> uList = new ArrayList<String>();
				matcher = patternBOC_IMG1.matcher(imgList);
				while (matcher.find()) {
					String iUrl = matcher.group(1);
					if (iUrl.contains("."))
						uList.add(iUrl);
				}

				if (uList.size() == 0) {
					matcher = patternBOC_IMG2.matcher(imgList);
					while (matcher.find()) {
						String iUrl = matcher.group(1);
						if (iUrl.contains("."))
							uList.add(iUrl);
					}
				}

				for (String iUrl : uList) {
					if (iUrl.contains("http") == false) {
						String[] a = adURL.split("/");
						a[a.length - 1] = iUrl;
						iUrl = StringUtils.join(a, "/");
					}

					boolean alreadyIn = false;
					for (String eUrl : extractedImgURLs)
						if (eUrl.equals(iUrl) == true)
							alreadyIn = true;
					// Names containing "T.jpg" and exact duplicates are left out.
					if (alreadyIn == false && iUrl.contains("T.jpg") == false) {
						extractedImgURLs.add(iUrl);
					}
				}
			}
		}

		// With skipImages the list is still cleared, so a skipped-image parse of an ad that has
		// images leaves adImgURL empty.
		if (extractedImgURLs.size() > 0) {
			adImgURL.clear();
			for (String u : extractedImgURLs)
				if (skipImages == false)
					adImgURL.add(u);
		}

		extractedImgURLs.clear();

		// Renaming img tags stops Html.fromHtml below from turning them into placeholder
		// characters in attribute text.
		String s1 = adHtml.replaceAll("<img", "<nothing");

		ArrayList<String> attrs = new ArrayList<String>();

		// Only the first bigattr block is taken and goes first in attrs, followed by every span of
		// every attrgroup paragraph, each with " : " tightened to ": ".
		patternStr = Pattern.compile("<div[^>]+?class=\"bigattr\"[^>]*?>(.+?)</div>", Pattern.DOTALL);
		matcher = patternStr.matcher(s1);
		if (matcher.find()) {
			String elementRec = matcher.group(1);
			elementRec = Html.fromHtml(elementRec).toString().trim();
			elementRec = elementRec.replaceAll(" : ", ": ");
			attrs.add(elementRec);
		}

		patternStr = Pattern.compile("<p[^>]+?class=\\\"attrgroup\\\"[^>]*?>(.+?)</p>", Pattern.DOTALL);
		matcher = patternStr.matcher(s1);
		while (matcher.find()) {
			String attrRecord = matcher.group(1);
			Pattern spanElementPattern = Pattern.compile("<span[^>]*?>(.+?)</span>", Pattern.DOTALL);
			Matcher spanElementMatcher = spanElementPattern.matcher(attrRecord);
			while (spanElementMatcher.find()) {
				String elementRec = spanElementMatcher.group(1);
				elementRec = Html.fromHtml(elementRec).toString().trim();
				elementRec = elementRec.replaceAll(" : ", ": ");
				attrs.add(elementRec);
			}
		}
		attributes = StringUtils.join(attrs, "\n");

		// look for facebook link
		patternStr = Pattern.compile("href=\"(/fb/[^\"]+?)\"", Pattern.DOTALL);
		matcher = patternStr.matcher(s1);
		if (matcher.find()) {
			adFbUrl = "" + baseUrl + matcher.group(1);
		}

		/*
		 * Get body text.
		 */
		String cachedAdText;
		// Text already held before this parse, or else text decoded from adHTML, is set aside so
		// it can be restored if the page yields no usable body.
		if (this.adText.length() > 0)
			cachedAdText = this.adText;
		else
			cachedAdText = Html.fromHtml(adHTML).toString();

		// look for section that should contain the adText
		patternStr = Pattern.compile("=\"postingbody\"[^>]*?>(?:.+?</div>)*(.+?)(?:posted:)", Pattern.DOTALL);
		// The repeated group skips </div>-terminated chunks after the postingbody element, so the
		// capture is body text running up to "posted:".
		matcher = patternStr.matcher(s1);
		if (matcher.find()) {
			String adText = matcher.group(1); // this is the extracted data from s1
			// Order matters. A tag cut off at the end is dropped, and source line breaks go before
			// br, li, ul and p become newlines. Remaining tags are stripped only after that, and
			// entities are unescaped last so a decoded < in the text survives the tag strip.
			adText = adText.replaceAll("<[^>]*?$", "");
			adText = adText.replaceAll("(\r|\n)", ""); // get rid of all returns
			adText = adText.replaceAll("(<br>|</li>|<ul[^>]*?>|<p[^>]*?>)", "\n"); // line breaks for block tags
			adText = adText.replaceAll("<li[^>]*>", "\t\u2022 ").trim();
			adText = adText.replaceAll("\t\u2022 do NOT", "\ndo NOT"); // no tabs before "do NOT contact..."
			adText = adText.replaceAll("show contact info", " [see contact info]");
			adText = adText.replaceAll("<[^>]*>", "");
			this.adText = StringEscapeUtils.unescapeHtml(adText);
		}

		else if (s1.contains("This posting has been deleted by its author.")) {
			ad_status = AD_STATUS.deleted;
		} else if (s1.contains("This posting has expired.")) {
			ad_status = AD_STATUS.expired;
		} else if (s1.contains("This posting has been flagged for removal.")) {
			ad_status = AD_STATUS.flagged;
		} else if (s1.equals("exception")) {
			ad_status = AD_STATUS.expired;
		}

		// take out junk "more ads" stuff
		adText = adText.replaceAll("more ads by this user", "");

		// Checks the stored text as well, so a previous or cached body carrying one of these
		// notices also sets the status.
		if (adText.contains("This posting has been deleted by its author.")) {
			ad_status = AD_STATUS.deleted;
		} else if (adText.contains("This posting has expired.")) {
			ad_status = AD_STATUS.expired;
		} else if (adText.contains("This posting has been flagged for removal.")) {
			ad_status = AD_STATUS.flagged;
		}

		// A non-regular ad, or one whose body came out empty, falls back to the text cached before
		// parsing.
		if (ad_status.equals(AD_STATUS.regular) == false || adText.length() == 0) {
			adText = cachedAdText;
		}

		// With no images there is nothing to load, so the bitmap flags are set as if loading had
		// finished.
		if (adImgURL.size() == 0) {
			adFinishedLoadingBitmap = true;
			adLoadingBitmap = false;
		}

		// Set here as well as in finishedParsingAd, so a direct call to parseAd also marks the ad
		// done.
		alreadyParsed = true;
		adCurrentlyParsing = false;
	}

	/**
	 * regular is the default; parseAd changes it only from the posting notices.
	 */
	public enum AD_STATUS {
		regular, flagged, deleted, expired
	}
}
