/*
 * Holds search option state: per-category filter settings built from a fixed template, the chosen
 * categories and a few global flags.
 */
package talmelia.pro.library;

import java.util.HashMap;

public class Options
{
	public HashMap<String, HashMap<String, String>> catSettings = null;
	/**
	 * Each value lists comma-separated name:type:default triples, and every triple needs all three
	 * parts or the parse in initCategorySettings fails.
	 */
	public final HashMap<String, String> categorySettingsFramework = new HashMap<String, String>() {{
		// for sale
		put("For Sale", "range-from:int:0,range-to:int:0,year-from:int:0,year-to:int:0,miles-from:int:0,miles-to:int:0");
		
		// housing
		put("Housing", "cats:boolean:false,dogs:boolean:false,rent-min:int:0,rent-max:int:0,slider:int:0,housing_type:int:0");
		
		// jobs
		put("Jobs", "telecommute:boolean:false,contract:boolean:false,internship:boolean:false,part-time:boolean:false,non-profit:boolean:false");
		
		// gigs
		put("Gigs", "pay:boolean:false,no-pay:boolean:false");
		
		// personals
		put("Personals", "range-from:int:0,range-to:int:0");
	}};
	
	public Category selectedMainCategory = new Category("For Sale", "sss");
	public Category selectedCategory = new Category("For Sale", "sss");
	/**
	 * All four category fields start on the same For Sale category, but as separate objects, so
	 * the cPro selection is kept apart from the other.
	 */
	public Category cProSelectedMainCategory = new Category("For Sale", "sss");
	public Category cProSelectedCategory = new Category("For Sale", "sss");
	
	public boolean LISTINGS_WITH_PHOTOS = false;
	public boolean SEARCH_TITLES_ONLY = false;
	public boolean EXCLUDE_NEARBY = false;
	public int SORTBY = 0;
	
	public Options()
	{
		initCategorySettings();
	}
	
	public void initCategorySettings()
	{
		// Replaces the whole map, so calling this again resets every category to its defaults.
		catSettings = new HashMap<String, HashMap<String, String>>();
		
		for (String catName : categorySettingsFramework.keySet())
		{
			catSettings.put(catName, new HashMap<String, String>());
			
			// create the keys with defaults
			String[] ss = categorySettingsFramework.get(catName).split(",");
			for (String s : ss)
			{
				String[] r = s.split(":");
				String recordName = r[0];
				String recordType = r[1];
				String recordDefValue = r[2];
				
				// Stores the type and default under the field name; under Housing,
				// "cats:boolean:false" becomes the key cats with the value "boolean:false".
				catSettings.get(catName).put(recordName, recordType + ":" + recordDefValue);
			}
		}
	}
}
