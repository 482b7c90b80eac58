/*
 * Pairs a city's name and URL with two string lists, ads and adTitles, that start empty.
 */
package talmelia.pro.library.ads;

import java.util.ArrayList;

public class CityAdsSearchAgents {
	public String cityName = "", cityUrl = "";
	public ArrayList<String> ads = new ArrayList<String>(),
			adTitles = new ArrayList<String>();

	public CityAdsSearchAgents(String cityName, String cityUrl) {
		this.cityName = cityName;
		this.cityUrl = cityUrl;
	}
}
