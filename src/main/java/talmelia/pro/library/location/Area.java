package talmelia.pro.library.location;

import java.util.LinkedHashMap;

/**
 * Third level of the cl_cities tree. An area with a cityUrl is a site itself; otherwise its sites
 * are in citiesList, kept in file order.
 */
public class Area {
	public String name = "";
	public String cityUrl = "";
	public String postUrl = "";
	public String neighbors = "";
	public double latitude = 0;
	public double longitude = 0;
	public LinkedHashMap<String, City> citiesList = new LinkedHashMap<String, City>();

	public Area(String name) {
		this.name = name;
	}
}
