package talmelia.pro.library;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import talmelia.pro.library.ads.Ad;
import talmelia.pro.library.ads.CityAds;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class SearchResults extends Activity implements View.OnClickListener, OnDialogDoneListener {

	public int sessionId;
	private int iCity = 0;

	public ArrayList<CityAds> cityData = new ArrayList<CityAds>();
	public ArrayList<Ad> listings = new ArrayList<Ad>(); // to separate listings from search results info

	String urls = "";	

	public void parseResults_nonRSS(String htmlData, String url) {

		// Parse results page HTML into individual listings

		// Get parsing patterns from server config

		String NS1_ptrn = "<p class=\"result[^>]*?>(.+?)</p";
		// A server pattern replaces the default and must keep its capture groups: NS5 needs URL
		// then title, NS9 needs the IMAGECORE placeholder, the others use group 1.
		if(Globals.PTRN.containsKey("NS1")) NS1_ptrn = Globals.PTRN.get("NS1");

		String NS2_ptrn = "<span class=\"[^\"]*hood[^>]*?>(.+?)</spa";
		if(Globals.PTRN.containsKey("NS2")) NS2_ptrn = Globals.PTRN.get("NS2");

		String NS3_ptrn = "<span class=\"[^\"]*(?:price|age)[^>]*?>(.+?)</span";
		if(Globals.PTRN.containsKey("NS3")) NS3_ptrn = Globals.PTRN.get("NS3");

		String NS4_ptrn = "<span class=\"housing[^>]*?>(.+?)</span";
		if(Globals.PTRN.containsKey("NS4")) NS4_ptrn = Globals.PTRN.get("NS4");

		String NS5_ptrn = "<a[^>]+?href=\"([^\"]+?)\"[^>]+?class=\"[^\"]*hdrlnk[^>]*?>(.+?)</a";
		if(Globals.PTRN.containsKey("NS5")) NS5_ptrn = Globals.PTRN.get("NS5");

		String NS6_ptrn = "<a[^>]+?href=\"([^\"]+?)\"";
		if(Globals.PTRN.containsKey("NS6")) NS6_ptrn = Globals.PTRN.get("NS6");

		String NS7_ptrn = "datetime=\"([^\"]+?)\"";
		if(Globals.PTRN.containsKey("NS7")) NS7_ptrn = Globals.PTRN.get("NS7");

		String NS8_ptrn = "data-ids=\"0:([^,]+?),";
		if(Globals.PTRN.containsKey("NS8")) NS8_ptrn = Globals.PTRN.get("NS8");

		String NS9_ptrn = "http://images.craigslist.org/IMAGECORE_300x300.jpg";
		if(Globals.PTRN.containsKey("NS9")) NS9_ptrn = Globals.PTRN.get("NS9");

		String NS10_ptrn = "adText_(forFuture)";
		if(Globals.PTRN.containsKey("NS10")) NS10_ptrn = Globals.PTRN.get("NS10");

		String NS11_ptrn = "rel=\"next\"[^>]+?href=\"([^\"]+?)\"";
		if(Globals.PTRN.containsKey("NS11")) NS11_ptrn = Globals.PTRN.get("NS11");

 	
		String NS13_ptrn = "<h4[^>]+?nearby\".+?<p.+?href=\"([^\"]+?)\"";
		if(Globals.PTRN.containsKey("NS13")) NS13_ptrn = Globals.PTRN.get("NS13");


		// calculate base url for creating absolute links to ads from relative links
		if(url.length() > 0 && url.endsWith("/")) url = url.substring(0, url.length()-1);
		if(url.length() > 4 && url.lastIndexOf('/') == url.length()-4) url = url.substring(0, url.length()-4);



		String nearbyBait = "";
		// take the last element of the nearby section link so that 'nearby' listings can be recognized
		Matcher matcher = Pattern.compile(NS13_ptrn).matcher(htmlData); // nearby cities link
		if(matcher.find()) {
			String u = matcher.group(1);
			if(u != null && u.length()>0) {
				if(u.contains("/")) {
					String[] o = u.split("/");
					u = o[o.length-1];
				}
				if(u.contains(".")) u = u.split("\\.")[0];
				// Example: a nearby link "/search/abc.html" yields "abc.h", which is then looked
				// for inside each ad URL.
				if(u.length()>0) nearbyBait = u + ".h";
			}
		}
		

		boolean nearbyTriggered = false;

		int n_listings = 0;
		Matcher NS1_matcher = Pattern.compile(NS1_ptrn).matcher(htmlData); // each listing wrapped around <p class="result...> </p>
		while (NS1_matcher.find()) {

			String item = NS1_matcher.group(1);
			String adTitle = "", adDate = "", adLocation = "", adPrice = "", adUrl = "", adText = "", adThumbUrl = "";

			// decode dollar, pound and euro entities to their symbols
			item = item.replace("&#x0024;", "$").replace("&#x00A3;", "£").replace("&#x20AC;", "€");

			matcher = Pattern.compile(NS5_ptrn).matcher(item); // ad url and title
			if(matcher.find()) {
				adUrl = Html.fromHtml(matcher.group(1)).toString();
				adTitle = Html.fromHtml(matcher.group(2)).toString();
			} else {
				matcher = Pattern.compile(NS6_ptrn).matcher(item); // ad url
				if(matcher.find()) {
					adUrl = Html.fromHtml(matcher.group(1)).toString();
					adTitle = "posting";
				}
			}
			// A link without "//" is path-relative and gets the base URL; a "//" link takes the
			// scheme of the current page.
			if(adUrl.length()>0 && !adUrl.contains("//")) adUrl = url + adUrl; // relative URL
			else if(adUrl.length()>0 && adUrl.startsWith("//")) adUrl = (url.startsWith("https:") ? "https:" : "http:") + adUrl; // relative URL

			if(nearbyBait.length()>0 && adUrl.contains(nearbyBait))
			{
				nearbyTriggered = true;
				// Records the row index where the nearby section begins for this city; later rows
				// are taken to be nearby too.
				Globals.safelySetFirstNearby(n_listings, iCity);
			}

			matcher = Pattern.compile(NS2_ptrn).matcher(item); // area (neighborhood)
			if(matcher.find()) adLocation = Html.fromHtml(matcher.group(1)).toString().replaceAll("<[^>]+?>", "").replaceAll("\\(([^\\)]+?)\\)","$1").trim();

			matcher = Pattern.compile(NS3_ptrn).matcher(item); // price
			if(matcher.find()) adPrice = Html.fromHtml(matcher.group(1)).toString().replaceAll("yr$", "").trim(); // year would be for jobs

			matcher = Pattern.compile(NS4_ptrn).matcher(item); // housing info (when searching with housing selected): bedrooms, size
			if(matcher.find()) {
				String housingDetailsStr = Html.fromHtml(matcher.group(1)).toString();
				housingDetailsStr = StringUtils.strip(housingDetailsStr, " /-");
				housingDetailsStr = housingDetailsStr.replace("sqft", " ft\u00b2");
				housingDetailsStr = housingDetailsStr.replace("ft<sup>2</sup>", " ft\u00b2");
				if(housingDetailsStr.length() > 0) adTitle += " - " + housingDetailsStr;
			}

			matcher = Pattern.compile(NS7_ptrn).matcher(item); // date
			if(matcher.find()) adDate = Html.fromHtml(matcher.group(1)).toString();

			matcher = Pattern.compile(NS8_ptrn).matcher(item); // image code
			if(matcher.find()) {
				String imageCore = Html.fromHtml(matcher.group(1)).toString();
				if (imageCore.length() > 0) adThumbUrl = NS9_ptrn.replace("IMAGECORE", imageCore);
			}

			matcher = Pattern.compile(NS10_ptrn).matcher(item); // description
			if(matcher.find()) {
				adText = Html.fromHtml(matcher.group(1)).toString();
				adText = adText.replace(" [...]","...");
				adText = adText.replaceAll("<[^>]+?>","");
			}

            // nearbyTriggered never resets within one page, so with EXCLUDE_NEARBY every row from
            // the first nearby hit onward is dropped.
            if(!Globals.options.EXCLUDE_NEARBY || !nearbyTriggered) {
                // normalize the URL
                adUrl = adUrl.replace("///","//");
                if (!adUrl.contains("eskimo.com") && !adUrl.contains("www.bapd.org") && !adUrl.contains("www.cpsc.gov") && !adUrl.contains("carsharing.net") && !adUrl.contains("/index")) {
                    if (sessionId == Globals.searchSessionId) { // skip if this search has been replaced by a new one
                        synchronized (listings) { // keeps listings.size() consistent with ad_position
                            Ad ad = new Ad(adTitle, adUrl, adDate, adLocation, adPrice, 1, Globals.options.selectedCategory.code);
                            ad.adText = adText;
                            if (adThumbUrl.length() > 0) ad.adImgURL.add(adThumbUrl);
                            if (adText.length() > 0) ad.alreadyParsed = true;
                            // ad_position must equal the ad's index in listings, so the size read
                            // and the add share one lock.
                            int i_listing = listings.size();
                            ad.session_id = sessionId;
                            ad.ad_city = iCity;
                            ad.ad_position = i_listing;
                            ad.from_favorites = Globals.displayAsFavorites;
                            listings.add(ad);
                        }
                    }
                }
            }

			// Counts every matched row, including skipped or excluded ones, so this row index can
			// run ahead of listings.size().
			n_listings++; // listings counter
		}

		// next page        	
		String nextUrl = "";
		matcher = Pattern.compile(NS11_ptrn).matcher(htmlData);
		if (matcher.find()) {
			nextUrl = matcher.group(1);
			if(!nextUrl.contains("http")) {
				String u = url;
				u = u.replace("://","*===*");
				nextUrl = u.split("/")[0] + nextUrl; // base URL from current URL
				nextUrl = nextUrl.replace("*===*", "://");
			}
		}
		nextUrl = nextUrl.replace("&amp;","&");
        // Once a nearby row is known for this city, paging stops even if the page offered a next
        // link.
        if(Globals.firstNearbyRow(iCity)>-1) // nearby section reached, don't load further pages
            nextUrl = "";

		// Stores the row count and next page URL for the city at index iCity; cityData must
		// already hold that index.
		if (sessionId == Globals.searchSessionId) cityData.get(iCity).setValues(n_listings, "", nextUrl); // ignore if this search has been replaced by a new one

		// Check if Craigslist is blocking access
		if(n_listings==0 && listings.size() == 0 && !blockedMessagedDisplayed) {
			blockedMessagedDisplayed = true;
			Pattern patternBlocked = Pattern.compile("IP address.+?blocked.+? ([\\S]+?@craigslist.org)", Pattern.DOTALL);
			Matcher matcher_blocked = patternBlocked.matcher(htmlData);
			if(matcher_blocked.find()) {
				unblockingEmailAddress = matcher_blocked.group(1);
				displayAlert(8, "", "Craigslist is blocking your IP address for some reasons. The app is not blocking you in any way, but Craigslist servers are blocking access from your device to the Craigslist website. You'd need to email " + unblockingEmailAddress + " to request unblocking your IP address.", "Email", "Cancel");
			}
		}

	}

	private boolean blockedMessagedDisplayed=false;
	private String unblockingEmailAddress="";

	public void  parseResults(String htmlData, String url) {

		// Parse RSS page HTML into individual listings

		htmlData = htmlData.replaceAll("(?s)<sup>([^<]+?)</sup>", "$1"); // remove <sup></sup> tags
		// Keeps only the CDATA text up to the first '<' or ']'; the rest of the section is
		// discarded.
		htmlData = htmlData.replaceAll("(?s)<!\\[CDATA\\[([^<\\]]+).*?\\]\\]>", "$1"); // remove CDATA tags

		Pattern pattern_item = Pattern.compile("<item(>| [^>]*?>)(.+?)</item", Pattern.DOTALL);
		// Matches only leaf elements whose text holds no '<', so nested markup inside a value is
		// skipped.
		Pattern pattern_record = Pattern.compile("<([^>]+?)>([^<]+?)</", Pattern.DOTALL);
		// Groups 4 and 5 sit inside group 3, so bedrooms are group 6 and size is group 7.
		Pattern pattern_titlePrice = Pattern.compile("^(.+?)( \\([^\\)]+?\\)){0,1}( ([^0-9][0-9]+?)| ([0-9]+?)yr){0,1}( [0-9]+bd){0,1}( [0-9]+(?:sqft|ft2)){0,1}$", Pattern.DOTALL); // title with (location), $price or age, bedrooms, size
		Pattern pattern_thumbImg = Pattern.compile("<enc:enclosure[^>]+?resource=\"([^\"]+?)\"", Pattern.DOTALL);

		Matcher matcher_item = pattern_item.matcher(htmlData);
		int n_listings = 0;

		while (matcher_item.find()) {
			String item = matcher_item.group(2);
			String adTitle="",adDate="",adLocation="",adPrice="",adUrl="",adDescription="",adThumbUrl="";
			int adPicImg=2;
			n_listings++;
			item = StringEscapeUtils.unescapeHtml(item); // unescape HTML entities before matching elements
			Matcher matcher_record = pattern_record.matcher(item);
			while (matcher_record.find()) {
				String name = matcher_record.group(1);
				String value = matcher_record.group(2);
				if(name.equals("title")) {
					Matcher matcher_titlePrice = pattern_titlePrice.matcher(value);
					if(matcher_titlePrice.find()) {
						adTitle = matcher_titlePrice.group(1);
						if(matcher_titlePrice.group(2)!=null) adLocation = matcher_titlePrice.group(2).replaceAll("\\(([^\\)]+?)\\)", "$1").replaceAll("^ ", "");
						if(matcher_titlePrice.group(3)!=null) adPrice = matcher_titlePrice.group(3).replaceAll("^ ", "").replaceAll("yr$", ""); // year would be for jobs
						if(matcher_titlePrice.group(6)!=null) adTitle = adTitle + " -" + matcher_titlePrice.group(6);
						if(matcher_titlePrice.group(7)!=null) adTitle = adTitle + " -" + matcher_titlePrice.group(7).replace("sqft","ft<sup>2</sup>");
						adTitle = adTitle.replace("ft2", "ft<sup>2</sup>");
					} else {
						adTitle = value;
					}
				}
				else if(name.equals("link")) {
					adUrl = value;
				}
				else if(name.equals("dc:date")) {
					try { // convert RSS date to simple format
						Date date = Globals.dateFormat_T.parse(value);
						date = Globals.daylightSavingsCorrection(date); // daylight savings correction
						adDate = Globals.dateFormat_SIMPLE.format(date);
					} catch (Exception e) {}
				}
				else if(name.equals("description")) {
					adDescription = value.replace(" [...]","...");
				}
			}

			Matcher matcher_thumbImg = pattern_thumbImg.matcher(item);
			if (matcher_thumbImg.find()) {
				adThumbUrl = matcher_thumbImg.group(1);
			}

			if(sessionId == Globals.searchSessionId) { // ignore if this search has been replaced by a new one
				synchronized (listings) { // keeps listings.size() consistent with ad_position
					Ad ad = new Ad(adTitle,adUrl,adDate,adLocation,adPrice,adPicImg,Globals.options.selectedCategory.code);
					ad.adText = adDescription;
					if(adThumbUrl.length() > 0) ad.adImgURL.add(adThumbUrl);
					if(adDescription.length() > 0) ad.alreadyParsed = true;
					int i_listing = listings.size();
					ad.session_id = sessionId;
					ad.ad_city = iCity;
					ad.ad_position = i_listing;
					ad.from_favorites = Globals.displayAsFavorites;
					listings.add(ad);
				}
			}
		} 

		// next page
		String nextUrl = "";
		// Fewer than 25 items is taken as the last page, so no next URL is built.
		if(n_listings>=25) { // a full page, so there may be more results
			if(url.contains("index")) { // RSS page index*
				if(url.contains("index.rss")) {
					// first page
					nextUrl = url.replace("index", "index"+n_listings);
				} else {
					Pattern pattern_s = Pattern.compile("index([0-9]+?)\\.");
					Matcher matcher_s = pattern_s.matcher(url);
					if(matcher_s.find()) {
						// Adds this page's count to the current offset, e.g. "index25." becomes
						// "index50.".
						String symb = "index"; int n = Integer.parseInt(matcher_s.group(1)); Integer s = (Integer)(n+n_listings);
						nextUrl = matcher_s.replaceFirst(symb + s.toString() + ".");
					} else {
						nextUrl = url;
					}
				}
			} else { // RSS page s*
				Pattern pattern_s = Pattern.compile("([\\?&])s=([0-9]+)");
				Matcher matcher_s = pattern_s.matcher(url);
				if(matcher_s.find()) {
					// Keeps the original '?' or '&' separator, e.g. "&s=25" becomes "&s=50".
					String symb = matcher_s.group(1); int n = Integer.parseInt(matcher_s.group(2)); Integer s = (Integer)(n+n_listings);
					nextUrl = matcher_s.replaceFirst(symb + "s=" + s.toString());
				}
				else if(url.contains("?")) nextUrl = url + "&s=" + String.valueOf(n_listings); // any url
				else nextUrl = url + "?s=" + String.valueOf(n_listings); // any url							
			}
		}
		if (sessionId == Globals.searchSessionId) cityData.get(iCity).setValues(n_listings, "", nextUrl); // ignore if this search has been replaced by a new one

		// Check if Craigslist is blocking access
		if(n_listings==0 && listings.size() == 0 && !blockedMessagedDisplayed) {
			blockedMessagedDisplayed = true;
			Pattern patternBlocked = Pattern.compile("IP address.+?blocked.+? ([\\S]+?@craigslist.org)", Pattern.DOTALL);
			Matcher matcher_blocked = patternBlocked.matcher(htmlData);
			if(matcher_blocked.find()) {
				unblockingEmailAddress = matcher_blocked.group(1);
				displayAlert(8, "", "Craigslist is blocking your IP address for some reasons. The app is not blocking you in any way, but Craigslist servers are blocking access from your device to the Craigslist website. You'd need to email " + unblockingEmailAddress + " to request unblocking your IP address.", "Email", "Cancel");
			}
		}

	}

	public void parseAd(String htmlData, int cityId, int adId) {

		// Parse HTML ad page and look for non-expired, non-deleted ads

		if(sessionId != Globals.searchSessionId) {
			return;
		}
		// adId is a position in listings; out-of-range positions and null entries are ignored.
		if(adId >= listings.size()) return;
		Ad iAd = listings.get(adId);
		if(iAd == null) return;

		String base = iAd.adURL.replaceAll("^.+?://","");
		String s = base.split("/")[0];

		Pattern patternStr = Pattern.compile("(posted:|updated:|renewed:).+?datetime=\"([^\"]+?)\"", Pattern.CASE_INSENSITIVE);
		Matcher matcher = patternStr.matcher(htmlData);
		String postedDate = "";
		while (matcher.find()) {
			String dateType = matcher.group(1);
			// The first "posted" date is kept only until another date appears; any later updated
			// or renewed date overrides it, so the newest change date wins when present.
			if(postedDate.length() != 0 && dateType.contains("osted")) continue;
			postedDate = matcher.group(2);
		}
		if(postedDate.length() > 0) { try { // convert Craigslist date to simple format
			Date date = Globals.dateFormat_T.parse(postedDate);
			date = Globals.daylightSavingsCorrection(date); // daylight savings correction
			String adDate = Globals.dateFormat_SIMPLE.format(date);
			// The date from the results page, when present, is kept over the one parsed here.
			if(iAd.adDate.length() == 0) iAd.adDate = adDate;
		} catch (Exception e) {} }

		// Image extracting from javascript
		iAd.adImgURL.clear();
		patternStr = Pattern.compile("imgList =[^<]*?\\[([^\\]]+?)\\]", Pattern.DOTALL);
		matcher = patternStr.matcher(htmlData);
		if(matcher.find()) {
			String imgList = matcher.group(1);
			String[] urls = imgList.split(",");
			for (String url : urls) {
				// Only absolute http(s) URLs are taken, cut at the first quote or space.
				Pattern urlPtrn = Pattern.compile("url\":\"(http[^\" ]+)");
				Matcher urlMatcher = urlPtrn.matcher(url);
				if(urlMatcher.find()) {
					String u = urlMatcher.group(1);
					u = u.replaceAll("\"","");
					iAd.adImgURL.add(u);
				}
			}
		}

        // fallback for category !!!: collect image URLs from the whole imgList script
        if(iAd.adImgURL.size() == 0 && Globals.currentlySelectedCategory.code.equals("!!!")) {
            patternStr = Pattern.compile("imgList = (.+?);", Pattern.DOTALL);
            matcher = patternStr.matcher(htmlData);
            if (matcher.find()) {
                String imgList = matcher.group(1);
                Pattern patternBOC_IMG1 = Pattern.compile("url\":\"([^\"]+?)\"");
                Pattern patternBOC_IMG2 = Pattern.compile("\"([^\"]+?)\"[\\],}]");
                ArrayList<String> uList = new ArrayList<String>();
                Matcher urlMatcher = patternBOC_IMG1.matcher(imgList);
                while (urlMatcher.find()) {
                    String iUrl = urlMatcher.group(1);
                    if(iUrl.contains(".")) uList.add(iUrl);
                }
                if(uList.size() == 0) { // if there were no URLs matched with the pattern above, try this
                    urlMatcher = patternBOC_IMG2.matcher(imgList);
                    while (urlMatcher.find()) {
                        String iUrl = urlMatcher.group(1);
                        if(iUrl.contains(".")) uList.add(iUrl);
                    }
                }

                for(String iUrl : uList) {
                    if(!iUrl.contains("http")) {
                        String[] a = iAd.adURL.split("/");
                        int idx = a.length-1;
                        a[idx] = iUrl;
                        iUrl = StringUtils.join(a,"/");
                    }
                    boolean alreadyIn = false;
                    for(String eUrl : iAd.adImgURL) if(eUrl.equals(iUrl)) alreadyIn = true;
                    // Skips duplicates and names containing "T.jpg".
                    if(!alreadyIn && !iUrl.contains("T.jpg")) iAd.adImgURL.add(iUrl);
                }
            }
        }


        // Renaming img tags keeps images from being carried into the text that Html.fromHtml
        // builds.
        String s1 = htmlData.replaceAll("<img","<nothing"); // remove picture thumbnails
		// The greedy match keeps everything from the last postingbody tag onward.
		iAd.adText = Pattern.compile("^.+(<[^<]+?=\"postingbody\"*?>)", Pattern.DOTALL).matcher(s1).replaceAll("$1");
		// Cuts everything from the notices or postinginfo element to the end.
		iAd.adText = Pattern.compile("(<[^<]+?\"notices|<[^<]+?\"postinginfo).+?$", Pattern.DOTALL).matcher(iAd.adText).replaceAll("");
		if(iAd.adText.contains("This posting has been deleted by its author.")) iAd.adText = "This posting has been deleted by its author"; // remove '.' at the end, otherwise wouldn't match below
		if(iAd.adText.contains("This posting has expired.")) iAd.adText = "This posting has expired"; // remove '.' at the end, otherwise wouldn't match below
		if(iAd.adText.contains("This posting has been flagged for removal.")) iAd.adText = "This posting has been flagged for removal"; // remove '.' at the end, otherwise wouldn't match below
		iAd.adText  = iAd.adText.replaceAll("<a[^<]+?href=\"/fb/[^>]+?>",""); // remove /fb/ links from displayed ad text
		// After the /fb/ links are removed the status phrases are checked again; the first match
		// in this order decides the text.
		if(iAd.adText.contains("This posting has been flagged for removal")) iAd.adText = "This posting has been flagged for removal";
		if(iAd.adText.contains("This posting has expired")) iAd.adText = "This posting has expired";
		if(iAd.adText.contains("This posting has been deleted by its author")) iAd.adText = "This posting has been deleted by its author";

		iAd.adText = Html.fromHtml(iAd.adText).toString();
		iAd.alreadyParsed = true;
		// Marks the ad as done so it is not parsed again.
		iAd.adCurrentlyParsing = false;

		return;
	}


}
