package talmelia.pro.library.location;

/**
 * A craigslist site (a leaf of the cl_cities tree, or a copy of one). distance and state are only
 * filled when the city is ranked by CitySelector.sortCities.
 */
public class City {
	public String name = "";
	public String cityUrl = "";
	public String postUrl = "";
	public String neighbors = "";
	public String distance = "";
	public String state = "";
	public double latitude = 0;
	public double longitude = 0;

	public City(String name) {
		this.name = name;
	}

	// Longitude comes first, as every caller passes it.
	public void setValues(double lon, double lat, String cityUrl, String postUrl, String neighbors) {
		this.longitude = lon;
		this.latitude = lat;
		this.cityUrl = cityUrl;
		this.postUrl = postUrl;
		this.neighbors = neighbors;
	}
}
