package talmelia.pro.library;

/**
 * The centre of a cPro search: a point and the name shown for it.
 */
public class SearchLocation {
	public double latitude = 0;
	public double longitude = 0;
	public String city_name = "";

	public SearchLocation(double latitude, double longitude, String city_name) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.city_name = city_name;
	}
}
