package talmelia.pro.library.location;

import java.util.LinkedHashMap;

/**
 * Top level of the cl_cities tree (a country or a group such as "US Metropolitan Areas").
 */
public class Country {
	public String name = "";
	public LinkedHashMap<String, State> statesList = new LinkedHashMap<String, State>();

	public Country(String name) {
		this.name = name;
	}

	/**
	 * Adds one cl_cities line: state, area and city names, "lat,lon", city URL, post URL and
	 * neighbourhoods. The site sits at the first level whose next name is empty or "-": a line with
	 * no area makes the state a site, a line with no city makes the area a site.
	 */
	public void addState(String state, String area, String city, String latLon, String cityUrl, String postUrl, String neighbors) {
		double lat = 0, lon = 0;
		String[] ll = latLon.split(",");
		if (ll.length == 2) {
			try {
				lat = Double.parseDouble(ll[0].trim());
				lon = Double.parseDouble(ll[1].trim());
			} catch (NumberFormatException e) {}
		}

		State s = statesList.get(state);
		if (s == null) {
			s = new State(state);
			statesList.put(state, s);
		}
		if (isEmpty(area)) {
			s.cityUrl = cityUrl; s.postUrl = postUrl; s.neighbors = neighbors;
			s.latitude = lat; s.longitude = lon;
			return;
		}

		Area a = s.areasList.get(area);
		if (a == null) {
			a = new Area(area);
			s.areasList.put(area, a);
		}
		if (isEmpty(city)) {
			a.cityUrl = cityUrl; a.postUrl = postUrl; a.neighbors = neighbors;
			a.latitude = lat; a.longitude = lon;
			return;
		}

		City c = new City(city);
		c.setValues(lon, lat, cityUrl, postUrl, neighbors);
		a.citiesList.put(city, c);
	}

	private static boolean isEmpty(String name) {
		return name == null || name.trim().length() == 0 || name.trim().equals("-");
	}
}
