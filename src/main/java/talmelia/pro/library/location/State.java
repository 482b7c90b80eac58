package talmelia.pro.library.location;

import java.util.LinkedHashMap;

/**
 * Second level of the cl_cities tree. A state with a cityUrl is a site itself; otherwise its areas
 * are in areasList, kept in file order.
 */
public class State {
	public String name = "";
	public String cityUrl = "";
	public String postUrl = "";
	public String neighbors = "";
	public double latitude = 0;
	public double longitude = 0;
	public LinkedHashMap<String, Area> areasList = new LinkedHashMap<String, Area>();

	public State(String name) {
		this.name = name;
	}
}
