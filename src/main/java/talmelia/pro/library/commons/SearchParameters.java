/*
 * Holds one search request for two listing services and converts it to and from a single delimited
 * string. The options-based constructor copies location, query and category codes and picks the
 * filter line for the main category. It then calls formSearchData, which derives the cpro URL, its
 * POST fields, and the bp URL for the nearest known city. searchParametersToString writes ten
 * records plus an EOF marker, and the string constructor reads them back, so derived values
 * survive a round trip without being recomputed.
 */
package talmelia.pro.library.commons;

import talmelia.pro.library.Options;
import talmelia.pro.library.SearchLocation;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

public class SearchParameters {
	/**
	 * String.split treats these separators as regular expressions; a field value containing one
	 * would shift the records when parsed.
	 */
	public String recordSeparator = "=_=:=";
	public String fieldSeparator = ";__=;";
	public String nameValueSeparator = ":__:";

	public int center_id = 1;
	public String city_name = "";
	public double latitude = 0, longitude=0;
	public String cpro_search_url = "";
	/**
	 * POST fields for the cpro search, rebuilt by formCProSearchPostParameters; entries with empty
	 * values are left out when serialized.
	 */
	public HashMap<String, String> cpSearchPostData = new HashMap<String, String>();
	public String bp_search_url = "";
    
    public String search_query = "", 
    		subcat_code="", cat_code="",
    		filteringLine="";
	
	
    public SearchParameters(){}
    
    public SearchParameters(int center_id, SearchLocation searchLocation, String search_query, Options options, HashMap<String,String> FILTERING){
    	this.center_id = center_id;
    	city_name = searchLocation.city_name;
    	latitude = searchLocation.latitude;
    	longitude = searchLocation.longitude;
    	
    	this.search_query = search_query;
    	
    	cat_code = options.cProSelectedMainCategory.code;
    	subcat_code = options.cProSelectedCategory.code;
    	// The filter line is chosen by main category code; a missing or empty entry gives an empty
    	// line.
    	if(FILTERING.get(cat_code) != null && !FILTERING.get(cat_code).isEmpty())
    		filteringLine = FILTERING.get(cat_code);
    	else
    		filteringLine = "";
    	
    	formSearchData();
    }
    
	public SearchParameters(String searchParametersString){
		String[] p = searchParametersString.split(recordSeparator);
		// Fewer than ten records leaves every field at its default. String.split drops trailing
		// empty strings, so the EOF marker written last keeps empty cat and subcat codes from
		// shortening the array below ten.
		if(p.length < 10) return;
		
		center_id = Globals.parseBoundedInteger(p[0], 0, 0, Integer.MAX_VALUE);
		city_name=p[1];
		latitude = 0;
		longitude = 0;
		// Coordinates are stored as lat,lon; anything that does not split into exactly two parts
		// leaves both at 0.
		String[] ll = p[2].split(",");
		if(ll.length == 2){
			latitude = Globals.parseBoundedDouble(ll[0], 0, -Double.MAX_VALUE, Double.MAX_VALUE);
			longitude = Globals.parseBoundedDouble(ll[1], 0, -Double.MAX_VALUE, Double.MAX_VALUE);
		}

		cpro_search_url = p[3];

		String postDataNV = p[4];
		bp_search_url = p[5];
		filteringLine = p[6];
		search_query = p[7];
		cat_code = p[8];
		subcat_code = p[9];
		
		
		cpSearchPostData.clear();
		// An empty post-data record splits into one empty string, which the length check skips,
		// leaving the map empty.
		String[] nv_pairs = postDataNV.split(fieldSeparator);
		for(String nameValueStr: nv_pairs){
			String[] nv = nameValueStr.split(nameValueSeparator);
			if(nv.length != 2 || nv[0].length() == 0 || nv[1].length() == 0) continue;
			cpSearchPostData.put(nv[0], nv[1]);
		}
		
	}	
	
	/**
	 * Copies the entries into a new map, so callers can add or remove fields without changing
	 * cpSearchPostData.
	 */
	public HashMap<String, String> duplicatePostData(){
		HashMap<String, String> postData = new HashMap<String, String>();
		
		Iterator<String> names = cpSearchPostData.keySet().iterator();

		while (names.hasNext()) {
			   String s = names.next();
			   postData.put(s, cpSearchPostData.get(s));
		}
		
		return postData;
	}

	/**
	 * Must run after center_id, location, query, codes and filteringLine are set, since every
	 * derived field reads them.
	 */
	public void formSearchData(){
		formCProSearchUrl();
		formCProSearchPostParameters();
		
		String bp_url = getMatchingBackpageUrl(latitude, longitude);
		formBackpageSearchUrl(bp_url);
	}
	
	public String searchParametersToString(){
		ArrayList<String> nameValue = new ArrayList<String>();
		
		Iterator<String> names = cpSearchPostData.keySet().iterator();

		while (names.hasNext()) {
			String s = names.next();
			if(cpSearchPostData.get(s).length() > 0){
				String nv = s + nameValueSeparator + cpSearchPostData.get(s);
				nameValue.add(nv);
			}
		}

		String postDataStr = center_id + recordSeparator
				+ city_name + recordSeparator
				+ latitude + "," + longitude + recordSeparator
				+ cpro_search_url + recordSeparator 
				+ StringUtils.join(nameValue, fieldSeparator) + recordSeparator
				+ bp_search_url + recordSeparator
				+ filteringLine + recordSeparator 
				+ search_query + recordSeparator 
				+ cat_code + recordSeparator + subcat_code + recordSeparator + "EOF";
		
		return postDataStr;
	}
	
	private void formCProSearchUrl() {
		cpro_search_url = "http://s"+center_id+".classifieds.example/x/s.x";
	}	

	private void formCProSearchPostParameters() {
		cpSearchPostData.clear();
		
		// q is added only for a non-empty query, while c and u are always sent, even when empty.
		if(search_query.length()>0)	cpSearchPostData.put("q", search_query);
		cpSearchPostData.put("c", subcat_code);
		cpSearchPostData.put("u", latitude + "," + longitude);
		
		if(filteringLine.length()!=0){
			// Pairs are name=value joined by &, and a pair lacking either part is skipped, so
			// f=100&x= adds only f. A pair named q, c or u overwrites the field set above.
			String[] f = filteringLine.split("&");
			for(int i=0;i<f.length;i++){
				String[] c = f[i].split("=");
				if(c.length != 2 || c[0].length() == 0 || c[1].length() == 0) continue;
				cpSearchPostData.put(c[0], c[1]);
			}
		}
	}	
	
	private void formBackpageSearchUrl(String bp_url)	{
		String bp_category_url = getBpCategoryUrl();
		// The filter suffix appended next starts with &, so it follows the fixed layout parameter.
		bp_search_url = "http://" + bp_url + "/" + bp_category_url + "/?layout=summary";
		
		String bpFilteringLine = backpageFilteringLine();
		
		bp_search_url = bp_search_url + bpFilteringLine;
	}


	private String getBpCategoryUrl() {
		String bp_category_url = "buy-sell-trade";
		// Subcategories missing from Globals.bp_category_map fall back to buy-sell-trade.
		if(Globals.bp_category_map.containsKey(subcat_code))
			bp_category_url = Globals.bp_category_map.get(subcat_code);
	
		return bp_category_url;
	}	


	private String backpageFilteringLine() {
		String bpFilteringLine = "";
		
		if(search_query.length()>0){
			try {	bpFilteringLine += "&keyword="+URLEncoder.encode(search_query,"UTF-8");	} 					
			catch (Exception e) {}
		}
		
		
		// An empty main category code is treated as sss.
		String mainCat = (cat_code.isEmpty()) ? "sss" : cat_code;
		
		if(filteringLine.length()!=0){
			String[] f = filteringLine.split("&");
			HashMap<String, String> fOption = new HashMap<String, String>();
			for(int i=0;i<f.length;i++){
				String[] c = f[i].split("=");
				if(c.length != 2 || c[0].length() == 0 || c[1].length() == 0) continue;
				fOption.put(c[0], c[1]);
			}

			// Only sss, hhh and ppp get price filters, from f and t; hhh adds bedrooms from b, and
			// subcategory apa adds one pet parameter for each cat or dog key present. For example,
			// hhh with apa, an empty query and f=900&b=2&dog=1 gives
			// &priceMin=900&bedrooms=2&petsAccepted=Dogs%20Ok.
			if("sss".equals(mainCat) || "hhh".equals(mainCat) || "ppp".equals(mainCat)){
				if(fOption.containsKey("f"))	bpFilteringLine += "&priceMin="+fOption.get("f");
				if(fOption.containsKey("t"))	bpFilteringLine += "&priceMax="+fOption.get("t");
				
				if("hhh".equals(mainCat)){
					if(fOption.containsKey("b"))	bpFilteringLine += "&bedrooms="+fOption.get("b");
				
					if("apa".equals(subcat_code)){
						if(fOption.containsKey("cat"))	bpFilteringLine += "&petsAccepted="+"Cats%20Ok";
						if(fOption.containsKey("dog"))	bpFilteringLine += "&petsAccepted="+"Dogs%20Ok";
					}	
				}
			}
		}	
		return bpFilteringLine;
	}
	
	/**
	 * Picks the host of the Globals.bp_city_coors entry nearest to the point by Globals.distance.
	 * Entries not of the form lat,lon,host are skipped, and the default host is kept when the list
	 * is empty or no entry is closer than the starting 1,000,000,000.
	 */
	private String getMatchingBackpageUrl(double lat, double lon) {
		String bp_url = "sf.backpage.com";
		
		double min_distance = 1000*1000*1000;
		for(int i=0;i<Globals.bp_city_coors.size();i++){
				
			String[] b = Globals.bp_city_coors.get(i).split(",");
			if(b.length != 3) continue;
			double b_lat = Globals.parseBoundedDouble(b[0], 0, -Double.MAX_VALUE, Double.MAX_VALUE); 
			double b_lon = Globals.parseBoundedDouble(b[1], 0, -Double.MAX_VALUE, Double.MAX_VALUE); 
		
			double d = Globals.distance(lat, lon,  b_lat,  b_lon );
			if(d < min_distance){ 
				min_distance = d; 
				bp_url = b[2];
			}
		}
		
		return bp_url;
	}
	

}
