/*
 * Tracks one city's search state: setValues stores the result count and post and next URLs and
 * marks it parsed, and refresh resets them.
 */
package talmelia.pro.library.ads;

public class CityAds {
	public String cityName = "", cityUrl = "";
	public int resultsFound = 0;
	public String postUrl = "", nextUrl = "";
	public boolean alreadyParsed = false;

	public CityAds(String cityName, String cityUrl) {
		this.cityName = cityName;
		this.cityUrl = cityUrl;
	}

	public void setValues(int resultsFound2, String postUrl2, String nextUrl2) {
		resultsFound = resultsFound2;
		postUrl = postUrl2;
		nextUrl = nextUrl2;
		alreadyParsed = true;
	}

	public void refresh(){
		resultsFound = 0;
		postUrl = "";
		nextUrl = "";
		alreadyParsed = false;
	}
}
