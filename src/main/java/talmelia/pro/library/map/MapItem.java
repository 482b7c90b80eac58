package talmelia.pro.library.map;

/**
 * One marker record of a map search: a single listing (numPostings 1) or a cluster of
 * listings, whose url opens the cluster's list.
 */
public class MapItem {
	public String geoClusterId = "", url = "", price = "", imageUrls = "";
	public String postingId = "", categoryId = "", title = "", postedDate = "";
	public int numPostings = 0;
	public double longitude = 0, latitude = 0;
}
