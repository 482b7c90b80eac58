/*
 * Static HTTP helpers for an account session on a remote site, built around one shared Apache
 * client held in Globals.client. getClient builds that client. getData, currentAccountName and
 * logout create it on demand, while postData and clickIAgreeToTOU use whatever client is already
 * there. login scrapes the hidden inputs from a login page, posts them with the credentials, and
 * submits a terms form when one comes back. It then leaves a session cookie in Globals.cookie for
 * WebViews to reuse. makeRequest is a separate HttpURLConnection path with its own string results.
 */
package talmelia.pro.library.account;

import android.os.Looper;

import talmelia.pro.library.commons.Globals;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class cProHttp {
	
	
	public static void trustEveryone() { 
	    try { 
	        // Passing null key managers also selects the defaults.
	        SSLContext context = SSLContext.getInstance("TLS"); 
	        // Null trust managers keep the platform's certificate validation
	        context.init(null, null, new SecureRandom());
	        
	        // Only HttpsURLConnection picks this up as its default; the Apache client uses its own
	        // socket factory registered in getClient. Any exception is swallowed, leaving the
	        // previous default in place.
	        HttpsURLConnection.setDefaultSSLSocketFactory(
	                context.getSocketFactory()); 
	        
	    } catch (Exception e) { 
	    }
	}
	
	
	/* Works for GET and POST methods, no multipart/form-data though */
	/* Returns empty string for a non-200 response, "error:..." on failure */
	public static String makeRequest(String method, String requestURL, HashMap<String, String> postDataParams, boolean cProUserAgent) {
		
		/* Blocking network calls must not run on the UI thread */
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			// If the current thread is the applications UI thread
			return "error:UIThread";
		}
		
		// This stays empty for any final status other than 200, including other 2xx codes such as
		// 204.
		String response = "";
		
		try {
	        URL url = new URL(requestURL);
	         
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setReadTimeout(120000); // !!! milliseconds - read timeout
	        conn.setConnectTimeout(30000); // !!! milliseconds - connect timeout  
	        conn.setRequestMethod(method); 
	        conn.setDoInput(true); 
	        // Only POST writes a body; for GET, postDataParams is never read.
	        conn.setDoOutput(method.equals("POST"));
	        conn.setInstanceFollowRedirects(true); 
	        conn.setDefaultUseCaches(false); 
	        conn.setUseCaches(false); 
	        
	        if (cProUserAgent) {
	        	// Without the flag, the connection sends the platform's default User-Agent.
	        	conn.setRequestProperty("User-Agent", Globals.userAgent);
			}

	        if (method.equals("POST")) {
	            OutputStream os = conn.getOutputStream();
	            
	            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	            writer.write(getPostDataString(postDataParams));
	            
	            writer.flush();
	            writer.close();
	            os.close();
	        }
	         
	        // Redirects are followed first, so this is the status of the final response.
	        int responseCode = conn.getResponseCode();
	         
	        if (responseCode == HttpsURLConnection.HTTP_OK) {	            
	            // The stream is decoded with the platform default charset.
	            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	             
	            String line;
	            
	            while ((line = br.readLine()) != null) {
	                // Every line, including the last, gets "\n", so a non-empty body always ends
	                // with a newline and CRLF endings become "\n".
	                response += line + "\n";
	            }
	            br.close();
	             
	        } else {
	        	response = "";
	        }
	        conn.disconnect();
	        
	    } catch (Exception e) {
	    	// Any failure, such as a timeout or unknown host, is returned as text beginning with
	    	// "error:" rather than thrown.
	    	response = "error:" + e.toString();
	    }
		
	    return response;
	}

	
	/**
	 * Builds a form body by URL-encoding each key and value as UTF-8, so {"q":"a b"} becomes
	 * "q=a+b" and an empty map gives "". HashMap iteration order is unspecified, so the order of
	 * the pairs can vary.
	 */
	public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
		
	    StringBuilder result = new StringBuilder();
	    
	    boolean first = true;
	     
	    for(Map.Entry<String, String> entry : params.entrySet()){
	        if (first)
	            first = false;
	        else
	            result.append("&");
	         
	        result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
	    }
	     
	    return result.toString();
	}
	
	
    public static void logout() {
    	
    	if(Globals.client == null){
    		Globals.client = getClient();
    	}	
    	
		try {
			
			HttpGet httpGet = new HttpGet("https://accounts.craigslist.org/logout");        			
			Globals.client.execute(httpGet);
			// The client is then cleared, so the next request creates a new one.
			Globals.client.getConnectionManager().shutdown();
			Globals.client = null;
		}
		catch(Exception exc){}   
	}
	
	
	/**
	 * Fetches the account home page and returns the text between the first "home of " and the next
	 * "<". For example, "<p>home of user1</p>" gives "user1". It returns "" when the request fails
	 * or the marker is absent.
	 */
	public static String currentAccountName() {
		
		HttpResponse response = null;	
		
		if(Globals.client == null){
    		Globals.client = getClient();
    	}
		
		try {
			
			HttpGet httpGet = new HttpGet("https://accounts.craigslist.org/");        			
			response = Globals.client.execute(httpGet);
		}
		catch(Exception e){}           		
		
		BasicResponseHandler myHandler = new BasicResponseHandler();		
		String endResult = "";
			
		if (response != null) {
			
			try {
				
				// BasicResponseHandler throws for any status of 300 or above; the body is then
				// consumed so the pooled connection is released.
				endResult = myHandler.handleResponse(response);
				
			} catch (HttpResponseException e) {
				e.printStackTrace();
				try {
					if (response.getEntity() != null) {
						response.getEntity().consumeContent();
					}
				} catch (IOException ioe) {}
			} catch (IOException e) {
				e.printStackTrace();
			} catch(NullPointerException e){
				e.printStackTrace();
			}
		}

		String uname = "";
		
		if(endResult.indexOf("home of ") != -1){
			uname = endResult.split("home of ")[1].split("<")[0];
		}
		
		return uname;
	}
	
	
	/**
	 * Returns the whole body whatever the status code. A failed request leaves response null, and
	 * the resulting NullPointerException is caught, so the result is "".
	 */
	public static String getData(String url){
		
		HttpResponse response = null;	
		
		if(Globals.client == null){
    		Globals.client = getClient();
    	}
		
		try {
			
			HttpGet httpGet = new HttpGet(url);        			
			response = Globals.client.execute(httpGet);
		}
		catch(Exception e){}           		
		
		String endResult = "";
			
		try {
				
				// UTF-8 is used only when the response does not declare its own charset.
				endResult = EntityUtils.toString(response.getEntity(),"utf-8");
				
		} catch (ParseException e) {
				e.printStackTrace();
		} catch (IOException e) {				
				e.printStackTrace();
		} catch(NullPointerException e){			
				e.printStackTrace();
		}				

		return endResult;
	}
	
	
	/**
	 * Sends a POST with no body on the existing shared client. It returns the body for a 2xx
	 * status and null for any other status or failure.
	 */
	public static String postData(String url){
		
		HttpPost post_todo = new HttpPost(url);
		BasicResponseHandler myHandler = new BasicResponseHandler();
		
		String endResult = null;
		
		try {
			
			HttpResponse response = Globals.client.execute(post_todo);		
			
			if (response != null) {
				
				endResult = myHandler.handleResponse(response);
			}
		}
		catch(Exception exe){}
		
		return endResult;
	}
	
		
	public static DefaultHttpClient getClient(){
		
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");					
		// Disabling expect-continue makes POST bodies go out at once instead of waiting for a 100
		// Continue reply.
		params.setBooleanParameter("http.protocol.expect-continue", false);
		
		SchemeRegistry registry = new SchemeRegistry();
	    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		// The thread-safe manager lets the single shared client serve calls made from several
		// background tasks.
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);     	
        DefaultHttpClient httpclient = new DefaultHttpClient(manager, params); 
        
        httpclient.setRedirectHandler(new DefaultRedirectHandler() {					
			@Override public URI getLocationURI(final HttpResponse httpResponse, HttpContext httpContext)  {				
				URI newURI = null;	
				try{
					URI suggestedURI = super.getLocationURI(httpResponse, httpContext);						
					String scheme = suggestedURI.getScheme();
			        
			        if (suggestedURI.getPort() == 443) {
			            scheme = "https";
			        }
			        
			        int port = -1; 
					newURI = new URI(scheme, suggestedURI.getUserInfo(), suggestedURI.getHost(), port, suggestedURI.getPath(), suggestedURI.getQuery(), suggestedURI.getFragment());					
				}
				catch(Exception e){}				
				return newURI;
			}
		});
        
        return httpclient;
	}
	
	/**
	 * Takes the login page's HTML in dataStr and always starts a new shared client, so cookies
	 * from earlier sessions are gone. It returns the body of the final login POST, or null if that
	 * request fails or gets a status of 300 or above.
	 */
	public static String login( String dataStr,  String username,  String password)
    {	
			trustEveryone();
		
			Globals.client = getClient();			
			
			String actionURL = "https://accounts.craigslist.org/login?lang=en";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();	      
	      
	        String[] lines = dataStr.split("\n");	        
	              
	        // Scanning is line by line and only sees lines containing `input type="hidden`, with
	        // type first; only the first such input on each line is used. For example, `<input
	        // type="hidden" name="step" value="confirm">` yields step=confirm. Inputs with no
	        // value attribute are skipped, and an unquoted value gives an empty string.
	        for(int i=0; i<lines.length; i++) {
	        	if(lines[i].contains("input type=\"hidden")) {
	        		
	        		String cLine = lines[i];        		
	        		int inpRef = cLine.indexOf("input type=\"hidden");
	        		
	        		if(inpRef != -1){
	        			String inpStr = cLine.substring(inpRef);
	        			
	        			int nameRef = inpStr.indexOf("name=");
	        			if(nameRef != -1){		        				
	        				
	        				String name = (inpStr.substring(nameRef));
	        				int valueRef = inpStr.indexOf("value=");
	        				
	        				if(valueRef != -1){	        					
	        					
	        					String value = inpStr.substring(valueRef);
	        					
	        					String pattern_string = "name=\"([^\"]*)\"(.*)";
	        					Pattern pattern = Pattern.compile(pattern_string);
	        					Matcher matcher = pattern.matcher(name);
	        					
	        					if(matcher.matches()){
	        						String name_str = matcher.group(1);
	        					
	        						pattern_string = "value=\"([^\"]*)\"(.*)";
	        						pattern = Pattern.compile(pattern_string);
	        						matcher = pattern.matcher(value);
	        					
	        						if (matcher.matches()){	        				
	        							String value_str = matcher.group(1);
	        							nameValuePairs.add(new BasicNameValuePair(name_str, value_str));
	        						}	        					
	        						else {
	        							nameValuePairs.add(new BasicNameValuePair(name_str, ""));
	        						}
	        					}
	        				}
	        			}
	        		}	        		
	        	}
	        }
	        
	        // The credentials are appended after all the scraped hidden fields.
	        nameValuePairs.add(new BasicNameValuePair("inputEmailHandle", username));
	        nameValuePairs.add(new BasicNameValuePair("inputPassword", password));	        	  
	      
		    HttpPost post = new HttpPost(actionURL);
		    post.addHeader("Referer", actionURL);        		        
		    BasicResponseHandler myHandler = new BasicResponseHandler();    
		    String endResult = null;
		      
		    HttpResponse response;
		      
		    try {
		    	
		          post.setEntity(new UrlEncodedFormEntity(nameValuePairs));		          
		          response = Globals.client.execute(post);
		          
		          if (response != null) {
		        	  	
		        	endResult = myHandler.handleResponse(response);			          
		          }
		    	} 
		    	catch (Exception e){}
		    
		    // Click terms of use, if appropriate
		    if (endResult != null) {
		    	
			    // Case-insensitive; it matches a title whose text, before any "<", contains "terms
			    // of use", such as "<title>Terms of Use</title>".
			    Pattern patItOUTitle = Pattern.compile("(?i)<title[^<]+?terms of use");
			    Matcher matItOUTitle = patItOUTitle.matcher(endResult);
			    
			    if (matItOUTitle.find()) {
			    	// After the terms form is submitted, the same login POST, with the same
			    	// entity, is sent again and its body replaces endResult.
			    	clickIAgreeToTOU(endResult, actionURL);
			    	try {
				          response = Globals.client.execute(post);
				          
				          if (response != null) {
				        	  	
				        	endResult = myHandler.handleResponse(response);			          
				          }
				    	} 
				    	catch (Exception e){}
			    }
		    }		    
		      
		    // When both cookie names are present, whichever comes later in the store's list wins.
		    // If neither is present, Globals.cookie keeps its previous value.
		    List<Cookie> cookies = Globals.client.getCookieStore().getCookies();
			
			if(!cookies.isEmpty()){
				
				for(int i=0; i<cookies.size(); i++){
					
					if(cookies.get(i).getName().equals("cl_login_cookie")){										
						Globals.cookie = cookies.get(i);							
					} 
					else if(cookies.get(i).getName().equals("cl_session")){
						Globals.cookie = cookies.get(i);
					} 
				}
			}	
			
		    return endResult;
    }
	
	/**
	 * Collects the name/value pairs of inputs up to the first closing form tag and posts them to
	 * that form's action on the shared client. The response body is read and discarded.
	 */
	public static void clickIAgreeToTOU(String htmlPage, String actionURL){
		 
		String refererUrl = actionURL;;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();	      
	      
        // <input id="" class="" style="" name="id" value="1931585489" type="hidden"> 
        // <input id="" class="" style="" value="1931585489" name="id" type="hidden"> 

        // (?i) for case-insensitive
        
        Pattern patternNameValue = Pattern.compile("(?i)<input[^>]+?name=\"([^\"]*?)\"[^>]+?value=\"([^\"]*?)\"");
        // Each pattern handles one attribute order and stops at the tag's ">", so an input with
        // both attributes is captured once, under whichever order it uses. Inputs missing either
        // attribute are ignored.
        Pattern patternValueName = Pattern.compile("(?i)<input[^>]+?value=\"([^\"]*?)\"[^>]+?name=\"([^\"]*?)\"");        
        // Other attributes may come between "<form" and "action", and "<form action=" matches.
        Pattern patternActionUrl = Pattern.compile("(?i)<form[^>]+?action=\"([^\"]+?)\"");
        
        // Scanning starts at the top of the page, so inputs on lines before the form tag are
        // collected as well.
        boolean firstForm = true;
        for(String s : htmlPage.split("\n")) {
        	// Only do FIRST <form> and its <input> elements
	        	if (firstForm) {
		        
	        		Matcher matcherNameValue = patternNameValue.matcher(s);
			        while (matcherNameValue.find()) {
			        	nameValuePairs.add(new BasicNameValuePair(matcherNameValue.group(1), matcherNameValue.group(2)));
			        }
				    
				    final Matcher matcherValueName = patternValueName.matcher(s);
				    while (matcherValueName.find()) {
				        nameValuePairs.add(new BasicNameValuePair(matcherValueName.group(2), matcherValueName.group(1)));
				    }
				    
				    final Matcher matcherActionUrl = patternActionUrl.matcher(s);
				    if (matcherActionUrl.find()) {
				    	final String u = matcherActionUrl.group(1);
				    	if (!u.toLowerCase().contains("://")) {
				    		if (actionURL.contains("://") && (actionURL.split("//").length > 1)) {
				    			final String prefix = actionURL.split("//")[0];
				    			final String baseUrl = actionURL.split("//")[1].split("/")[0];
				    			actionURL = prefix + "//" + baseUrl + u;
				    		}
				    	}		    	
				    }
	        	}
        
    		// The test runs after the line is processed, so inputs on the line holding "</form"
    		// are still collected.
    		if ((s.toLowerCase().contains("</form"))) {
    			firstForm = false;
    		}
        }
	      
	    final HttpPost post = new HttpPost(actionURL);
	    // The Referer stays the login URL because refererUrl was saved before actionURL could be
	    // rewritten.
	    post.addHeader("Referer", refererUrl);        		        
	    BasicResponseHandler myHandler = new BasicResponseHandler();    
	    HttpResponse response;
	   
	    try {
	          post.setEntity(new UrlEncodedFormEntity(nameValuePairs));		          
	          response = Globals.client.execute(post);
	          
	          if (response != null) {
	        	  // Handling the response consumes its body and frees the connection. A status of
	        	  // 300 or above throws here and is swallowed.
	        	  myHandler.handleResponse(response);      	  	
	          }
	    	} 
	    	catch (Exception e){}			      
	    }

}
