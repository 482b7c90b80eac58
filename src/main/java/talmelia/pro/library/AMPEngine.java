package talmelia.pro.library;

import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class AMPEngine  {
	
	/**
	 * Returns title, description, click URL, display URL and impression URL joined by "--###--",
	 * each empty if its tag is missing. Returns "" when the feed gives nothing or text starting
	 * with "exception".
	 */
	public static String fetchAMPlisting(String user_agent, String subParamLine, String search_keyword) {
		String listingXML = "";
		
    	String separator = "--###--";
    	 
        // store ip address
        String ip = "127.0.0.1";        
        String ip_response = FetchHttpData.fetch("http://checkip.amazonaws.com");  
        if (!ip_response.contains("."))
        	ip_response = FetchHttpData.fetch("http://whatismyip.akamai.com");  // make 2 attempts        
        if (ip_response.contains(".")) ip = ip_response.trim();  
        
        // use the currently selected category if the keyword is empty
        if (search_keyword.length() == 0) 
        	search_keyword = Globals.currentlySelectedCategory.name.replace("+", " and ").replace(" - ", ", ");
        if (search_keyword.length() == 0) // last resort
        	search_keyword = "For Sale - By Owner";
        
        // Casual Encounters/Personals will search for "Dating" X% of the time 
        if (search_keyword.toLowerCase().contains("personals") || search_keyword.toLowerCase().contains("casual encounters")) {
        	// x is uniform in 1..100, so x <= ADMARKETPLACE_PERCENT_DATING picks "Dating" that
        	// percentage of the time. Example: 30 gives about 30%.
        	int x = (int)(Math.random() * 100) + 1; // 1 - 100
        	if (x <= Globals.ADMARKETPLACE_PERCENT_DATING)
        		search_keyword = "Dating";
        }
        
        // do not allow query to contain "Cars and trucks, by" ... replace with Cars and Trucks ... 
        if (search_keyword.toLowerCase().contains("cars and trucks") && search_keyword.toLowerCase().contains(", by "))
        	search_keyword = "Cars and Trucks";
        
        // limit query length
        int max_len = 110;
        // WordUtils.wrap breaks at spaces but leaves a single word longer than max_len intact, so
        // its first line can exceed max_len. In that case a hard cut at 110 characters is used.
        if (search_keyword.length() > max_len) {
        	// use word wrap to split up on word boundaries    
    		String wrapped = WordUtils.wrap(search_keyword, max_len);
    		String truncated = wrapped.split("\n")[0];	
    		if (truncated.length() <= max_len && truncated.length() > 0)
    		    search_keyword = truncated;
    		else
    			search_keyword = search_keyword.substring(0, max_len);
        }      
        
        // escape all special characters in the query sent to the AMP server

        String adMarketplaceXML = "";
        
		try {
			String UA = URLEncoder.encode(user_agent, "utf-8");
			String rfr = URLEncoder.encode("https://play.google.com/store/apps/details?id=talmelia.pro.plus", "utf-8");
							
			// The keyword is URL-encoded and wrapped as [%22...%22], an encoded quoted string in
			// brackets.
			String qt = "[%22" + URLEncoder.encode(search_keyword, "utf-8") + "%22]";	    	        
	        
	        // subParamLine is appended as is, so it must begin with '&' and already be encoded.
	        String url = "http://cprosearch.ampfeed.com/xmlamp/feed?partner=cpro_search&" +
	                "v=2&qt="+qt+"&results=" + 1 + subParamLine + "&ip="+ip+"&ua="+UA+"&rfr="+rfr;
	
	        adMarketplaceXML = FetchHttpData.fetch_withUserAgent(url, user_agent, "\n");
	        
		} catch (Exception e) { 
			//  do nothing - an empty result is returned
		}
		
		// Extract info from XML
		
		String title = "", description = "", clickUrl = "", displayUrl = "", impressionUrl = "";
		
		// Each pattern takes only the first match of its tag.
		if (adMarketplaceXML.length() != 0 && !adMarketplaceXML.startsWith("exception")) {
		   
			// title
			Pattern patternStr = Pattern.compile("<title>(.+?)</title>", Pattern.DOTALL);
			Matcher matcher = patternStr.matcher(adMarketplaceXML);
			if (matcher.find())
				title = removeCDATA(matcher.group(1)).trim();
	   
			// description
			patternStr = Pattern.compile("<description>(.+?)</description>", Pattern.DOTALL);
			matcher = patternStr.matcher(adMarketplaceXML);
			if (matcher.find())
				description = removeCDATA(matcher.group(1)).trim();
	    
			// display url
			patternStr = Pattern.compile("<displayurl>(.+?)</displayurl>", Pattern.DOTALL);
			matcher = patternStr.matcher(adMarketplaceXML);
			if (matcher.find())
				displayUrl  = removeCDATA(matcher.group(1)).trim();
	   
			// click url
			patternStr = Pattern.compile("<clickurl>(.+?)</clickurl>", Pattern.DOTALL);
			matcher = patternStr.matcher(adMarketplaceXML);
			if (matcher.find())
				clickUrl  = removeCDATA(matcher.group(1)).trim();

            // impression url
            patternStr = Pattern.compile("<impressionurl>(.+?)</impressionurl>", Pattern.DOTALL);
            matcher = patternStr.matcher(adMarketplaceXML);
            if (matcher.find())
                impressionUrl = removeCDATA(matcher.group(1)).trim();   
            
            // add scheme to protocol-relative impression URLs
            if (impressionUrl.startsWith("//"))
            	impressionUrl = "http:"+impressionUrl;   

            // ping the impression URL
            FetchHttpData.fetch_withUserAgent(impressionUrl, user_agent, "\n");
            
        	listingXML = StringUtils.join(new String[]{title, description, clickUrl, displayUrl, impressionUrl}, separator);
       	} 		  
		
		return(listingXML);
	}
	
    // Following method removes CDATA from a string       
    private static String removeCDATA(String input)
    {
        String output = input;
        Pattern patternStr;
        Matcher matcher;
        // Returns the text of the first CDATA section and drops anything around it. Input without
        // CDATA comes back unchanged.
        String CDATAExpression = "<!\\[CDATA\\[(.+?)\\]\\]>";
        
        // replace <![CDATA[this text]]> with "this text"
        patternStr = Pattern.compile(CDATAExpression, Pattern.DOTALL);
        matcher = patternStr.matcher(input);              
                    
        if (matcher.find()) 
            output = matcher.group(1);            
                
        return output;
    }	
}
