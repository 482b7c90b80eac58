/*
 * Fetches text over HTTP for the rest of the library. The fetch family opens HttpURLConnection
 * requests, follows redirects by hand and reads the body line by line as UTF-8. It retries up to a
 * given count and returns the literal string exception when every attempt fails. getData and
 * getClient use Apache HttpClient instead and return an empty string on failure.
 */
package talmelia.pro.library.commons;

import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class FetchHttpData {
	/**
	 * Uses a fresh client on each call and shuts its connection manager down before returning, so
	 * no connection is reused between calls; any request or read error gives an empty string.
	 */
	public static String getData(String url) {
		HttpResponse response = null;
		DefaultHttpClient client = getClient();
		try {
			HttpGet httpGet = new HttpGet(url);
			response = client.execute(httpGet);
			} catch (Exception e) {}
		
		String endResult = "";
		try {
			if (response != null)
				endResult = EntityUtils.toString(response.getEntity());
			}
		catch (HttpResponseException e) {} catch (IOException e) {}
		client.getConnectionManager().shutdown();
		return endResult;
	}	
	
	
	
	 /**
	  * Each call builds a new client with HTTP/1.1, a UTF-8 content charset and Expect:
	  * 100-continue disabled. It uses plain sockets on port 80 and EasySSLSocketFactory on 443,
	  * pooled through a thread-safe connection manager.
	  */
	 public static DefaultHttpClient getClient() {
		    HttpParams params = new BasicHttpParams();
		    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		    HttpProtocolParams.setContentCharset(params, "utf-8");
		    params.setBooleanParameter("http.protocol.expect-continue", false);
		    
		    SchemeRegistry registry = new SchemeRegistry();
		    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    registry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
		    ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
		    
		    DefaultHttpClient ret = new DefaultHttpClient(manager, params);
		    return ret;
		}

	 
	// installs a TLS socket factory that uses the platform's certificate checks
	public static void trustEveryone() {
	    try {
	            SSLContext context = SSLContext.getInstance("TLS");
	            context.init(null, null, new SecureRandom());
	            // Sets the process-wide default, so it affects every HttpsURLConnection created
	            // afterwards, not only those made in this class.
	            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	    } catch (Exception e) {
	            e.printStackTrace();
	    }
	}
	
	
	/**
	 * Each line is trimmed and followed by a newline; fetch2 joins lines with nothing. Both make
	 * one attempt and send no user-agent header.
	 */
	public static String fetch(String urlValue){
		return fetch_withUserAgent(urlValue , "" , "\n");
	}
	
	public static String fetch2(String urlValue){
		return fetch_withUserAgent(urlValue , "" , "");
	}
	
	
	public static String fetch_withUserAgent(String urlValue, String userAgent, String lineClosure) {
		return fetch_withUserAgent(urlValue, userAgent, lineClosure, 1);
	}
	
	
	public static String fetch_withUserAgent(String urlValue, String userAgent, String lineClosure, int n_tries) {
		// A user agent containing cPro. is replaced by a fixed browser string; an empty one sends
		// no user-agent header.
		if(userAgent.contains("cPro."))
			userAgent = "Mozilla/5.0 (Linux; Android 5.0.2; Android SDK built for x86 Build/LSY66K) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/37.0.0.0 Mobile Safari/537.36";
	
		// Called on every fetch, so the default HTTPS socket factory is replaced before each
		// request.
		trustEveryone();
		
   	 	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
   	 	StrictMode.setThreadPolicy(policy);
   	 	
   	 	URL url = null;
   	 	// A malformed URL leaves url null, so openConnection throws inside the loop, every attempt
   	 	// fails and the result is exception.
   	 	try {
			url = new URL(urlValue);
		} catch (MalformedURLException e) {		}
   	 	
		BufferedReader reader = null;
    	StringBuilder builder = new StringBuilder();
    	
    	// n_tries counts total attempts: i_try starts at 1 and is incremented before each attempt,
    	// so 1 gives one attempt and 3 gives three.
    	int i_try = 1;
    	boolean success = false;
    	while(i_try <= n_tries && !success){
    		i_try++;
    		// Cleared so that a partial body from a failed attempt is not carried into the next
    		// one.
    		builder.setLength(0);
		   	  // Create the urlconnection
			 HttpURLConnection c = null;
			 try {
				 c = (HttpURLConnection) url.openConnection();
				 // Caching stays enabled only for URLs whose text contains html.
				 if(urlValue.contains("html") == false){
					 c.setUseCaches(false);
				 }
			     if (Build.VERSION.SDK_INT > 13) { c.setRequestProperty("Connection", "close"); }	    
			     if(userAgent.compareTo("") != 0)
			         c.addRequestProperty("user-agent", userAgent);
			     c.setConnectTimeout(90*1000);
			     c.setReadTimeout(180*1000);
			     
			     int i_redirect = 0;
			     boolean finished_redirects = false;
			     while(++ i_redirect <= 10 && finished_redirects == false){			// follow up to 10 redirects manually
			    	 // Each hop gets a new connection, configured again below with the same cache,
			    	 // header and timeout settings, because settings do not carry over.
			    	 c.setInstanceFollowRedirects(false);
				     c.connect();
				     int status = c.getResponseCode();
				     // Any 3xx status is a redirect. Other codes end the loop, and getInputStream
				     // below throws for 4xx and 5xx, which counts as a failed attempt.
				     if (status >= 300 && status< 400) {
				    	 String new_url = c.getHeaderField("Location");
				    	 new_url = new_url.replaceAll(" ", "%20");
				    	 if(new_url.startsWith("//"))
				    	 	 new_url = c.getURL().getProtocol() + ":" + new_url;
				    	 if(new_url.startsWith("http") == false){
				    		 if(new_url.startsWith("/") == false)
				    			 new_url = "/" + new_url;
				    		 new_url = c.getURL().getProtocol() + "://" + c.getURL().getAuthority() + new_url;
				    	 }
				    	 c.disconnect();
				    	 c = (HttpURLConnection) new URL(new_url).openConnection();
				    	 if(urlValue.contains("html") == false){
							 c.setUseCaches(false);
						 }
				    	 if (Build.VERSION.SDK_INT > 13) { c.setRequestProperty("Connection", "close"); }	  
				         if(userAgent.compareTo("") != 0)
						         c.addRequestProperty("user-agent", userAgent);
				         c.setConnectTimeout(90*1000);
					     c.setReadTimeout(180*1000);  
				     }else{
				    	 finished_redirects = true;
				     }
				}
						 
				// Uses an 8 KB buffer; each line is trimmed before the line closure is appended,
				// so spaces at the ends of the body's lines are lost.
				reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"), 8*1024);

				// Read and append the results
				String line;
				while ((line = reader.readLine()) != null) 
					builder.append(line.trim() + lineClosure);
				c.disconnect();
				success = true;
			 } catch (Exception e) {
				success = false;
			 } finally{
				 // Also covers the failure path, where the disconnect above was skipped.
				 if (c != null) c.disconnect();
				// Close the reader, regardless of what happens above
				 if (reader != null){
					 try { reader.close();
					 } catch (Exception e) {}
				 }
			 }
    		
    		
    		// The one-second pause between attempts happens only when more than one attempt was
    		// requested.
    		if(success == false && n_tries > 1){
    			try {
					Thread.sleep(1000);
				} catch (Exception e) {  }
    		}
    		
    	}

		// Callers must test for the literal exception; a successful empty body returns an empty
		// string.
		return success ? builder.toString() : "exception";
	}
}
