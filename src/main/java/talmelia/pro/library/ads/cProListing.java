/*
 * Builds a listing from one flat record of quoted key/value pairs, decoding text fields through
 * Globals helpers. From the parsed fields it derives an image URL, elapsed time and a
 * date-plus-location line. formCProListingUrl can later set listing_url from center_id, and the
 * copy constructor duplicates most fields.
 */
package talmelia.pro.library.ads;

import talmelia.pro.library.commons.Globals;

import java.text.SimpleDateFormat;
import java.util.Date;

public class cProListing {
	
	public boolean is_new = false, loadingBitmap = false, finishedLoadingBitmap = false;
	public String location1 = "";
	
	public enum AD_STATUS {
		regular, flagged, deleted, expired
	}

	public String title = "", text = "", price = "", posting_id = "", location = "", imgurl = "";
	public String timeSince = "", notes = "", listing_url="";
	public boolean backpage_listing = false;
	public double latitude = 0, longitude = 0;
	public int timestamp = 0, center_id = 0;
	public boolean geoRequested = false;
	public talmelia.pro.library.ads.cProListing.AD_STATUS ad_status = talmelia.pro.library.ads.cProListing.AD_STATUS.regular;
	
	/**
	 * After the outer quotes are removed, the record is split on "," and each field on ":". For
	 * example, "title":"Bike","price":"50" yields title=Bike and price=50.
	 */
	public cProListing(String record) {
		record = record.replaceAll("^\"", ""); // remove quotes from front
		record = record.replaceAll("\"$", ""); // remove quotes from back
		String[] r = record.split("\",\""); // split fields
		int n_photos = 0;
		String photo_info = "", bpimgurl = "", img_server_ip = "";
		for (int i = 0; i < r.length; i++) {
			String[] c = r[i].split("\":\"");
			// Fields with an empty key or value, or an extra ":" inside, are skipped; unknown keys
			// are ignored and a repeated key keeps its last value. Any nonempty "bp" value sets
			// backpage_listing.
			if (c.length == 2 && c[0].length() > 0 && c[1].length() > 0) {
				if (c[0].equals("center_id"))
					center_id = Globals.parseBoundedInteger(c[1], 0,
							0, Integer.MAX_VALUE);
				else if (c[0].equals("text")) {
					String text = Globals.hexQuotesToQuotes(c[1]);
					text = text.replace("\\r", "\r"); // turn escaped returns into real ones
					text = text.replace("\\n", "\n"); // turn escaped newlines into real ones
					this.text = text;
				} else if (c[0].equals("title"))
					title = Globals.hexQuotesToQuotes(c[1]);
				else if (c[0].equals("price"))
					price = c[1];
				else if (c[0].equals("location"))
					location = Globals.hexToString(c[1]);
				else if (c[0].equals("notes"))
					notes = Globals.hexToString(c[1]);
				else if (c[0].equals("updated"))
					timestamp = Globals.parseBoundedInteger(c[1], 0,
							0, Integer.MAX_VALUE);
				else if (c[0].equals("latitude"))
					latitude = Globals.parseBoundedDouble(c[1], 0,
							-Double.MAX_VALUE, Double.MAX_VALUE);
				else if (c[0].equals("longitude"))
					longitude = Globals.parseBoundedDouble(c[1], 0,
							-Double.MAX_VALUE, Double.MAX_VALUE);
				else if (c[0].equals("photo_info"))
					photo_info = c[1];
				else if (c[0].equals("bpimgurl"))
					bpimgurl = c[1];
				else if (c[0].equals("bp"))
					backpage_listing = true;
				else if (c[0].equals("posting_id"))
					posting_id = c[1];
				else if (c[0].equals("listing_url"))
					listing_url = c[1];
				
			}
		}

		// A bp listing takes its image only from bpimgurl and never from photo_info.
		if (backpage_listing && bpimgurl.length() > 0)
			imgurl = bpimgurl;

		// photo_info has the form "<number of photos>:<image server>"
		if (backpage_listing == false
				&& photo_info.contains(":") && posting_id.length() > 0) {
			String[] c = photo_info.split(":");
			if (c.length == 2 && c[0].length() > 0 && c[1].length() > 0) {
				n_photos = Globals.parseBoundedInteger(c[0], 0,
						0, Integer.MAX_VALUE);
				if (n_photos > 0) {
					img_server_ip = c[1];
					imgurl = "http://"+img_server_ip+"/ph/" + posting_id + "/1m";
				}
			}
		}

		String fullDate = "";

		// timestamp holds seconds, so it is widened to long before multiplying by 1000 to avoid
		// int overflow. The date shows month abbreviation and day.
		if (timestamp > 0) {
			timeSince = Globals.timeSincePostedTimestamp(timestamp);
			SimpleDateFormat postFormater = new SimpleDateFormat("MMM d");
			fullDate = postFormater.format(new Date(timestamp * 1000L));
		} else
			timeSince = "";

		// location1 joins the date and location with a bullet when both exist, otherwise it uses
		// whichever is present, and stays empty when neither is.
		if (location.length() > 0 && fullDate.length() > 0)
			location1 = fullDate + " \u2022 "
					+ location;
		else if (fullDate.length() > 0)
			location1 = fullDate;
		else if (location.length() > 0)
			location1 = location;
	}

	/**
	 * Overwrites listing_url only when center_id is positive, building the host from center_id and
	 * passing posting_id as the id query.
	 */
	public void formCProListingUrl() {
		if (center_id > 0){
			listing_url = "http://s"+center_id+".listings.example/l/x.x?id=" + posting_id;
		}
	}

	/**
	 * center_id and geoRequested keep their defaults in the copy, so formCProListingUrl on a copy
	 * leaves listing_url as copied.
	 */
	public cProListing(cProListing oldAd) {
		this.is_new = oldAd.is_new;
		this.loadingBitmap = oldAd.loadingBitmap;
		this.finishedLoadingBitmap = oldAd.finishedLoadingBitmap;
		this.location1 = oldAd.location1;
		this.ad_status = oldAd.ad_status;
		this.notes = oldAd.notes;
		this.timeSince = oldAd.timeSince;
		this.location1 = oldAd.location1;
		this.title = oldAd.title;
		this.text = oldAd.text;
		this.price = oldAd.price;
		this.posting_id = oldAd.posting_id;
		this.location = oldAd.location;
		this.imgurl = oldAd.imgurl;
		this.backpage_listing = oldAd.backpage_listing;
		this.latitude = oldAd.latitude;
		this.longitude = oldAd.longitude;
		this.timestamp = oldAd.timestamp;
		this.ad_status = oldAd.ad_status;
		this.listing_url = oldAd.listing_url;
	}
}
