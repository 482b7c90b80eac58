/*
 * Serves credit-balance requests that arrive as local broadcasts, and answers each one with a
 * local broadcast. A registered receiver dispatches on the requestType extra to a background task.
 * That task first makes sure Globals.cpAccountId holds a 12-character account id, fetching one
 * from the server if needed, then calls the server and reports the outcome through cpResponse. The
 * two write requests also fetch a 16-character token and post a hex-encoded parameter string.
 * Globals.cpAccountId is static state shared by every instance.
 */
package talmelia.pro.library.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.StrictMode;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;

public class CpCreditsConnector {

	/**
	 * Host part of every request URL built below, resolved once per instance through
	 * Globals.serverIp.
	 */
	private String CP_CREDITS_SERVER_IP = Globals.serverIp("203.0.113.7");
	
	/**
	 * The same instance is passed to both registerReceiver and deregisterReceiver, so
	 * unregistering undoes the registration.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if(intent.getAction().equals("CpCreditsServerRequest") == false)
	    		return;
	    	
	    	String requestTypeStr = intent.getStringExtra("requestType");
	    	String parametersStr = intent.getStringExtra("parameters");
	    	// Exact, case-sensitive matches; a requestType that matches none of the three strings
	    	// starts no task and sends no response.
	    	if(requestTypeStr.equals("getCreditBalance"))
	    		checkCpBalance_inBackground(context);
	    	if(requestTypeStr.equals("increaseCpBalance"))
				increaseCpBalance_inBackground(context, parametersStr);	
	    	if(requestTypeStr.equals("udpateCpBalance"))
				updateCpBalance_inBackground(context, parametersStr);
	    }
	};

	/**
	 * Must be called before any request is delivered; only broadcasts sent through
	 * LocalBroadcastManager with action CpCreditsServerRequest reach the receiver.
	 */
	public void registerReceiver(Context context){
		IntentFilter filter = new IntentFilter();
	    filter.addAction("CpCreditsServerRequest");
	    LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, filter);
	}
	
	public void deregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
	}
	
	
	private void checkCpBalance_inBackground(final Context context) {
		// Runs the network work on AsyncTask's default executor, so onReceive returns without
		// waiting on HTTP.
		AsyncTask.execute(new Runnable() {
		    @Override
		    public void run() {
		        checkCpBalance(context);
		    }
		});	
	}
	
	private void checkCpBalance(Context context) {	
		if(ensureAccountId(context) == false){
			cpResponse("failed", "failedObtainingAccountId", context);
			return;
		}
		
		String response = FetchHttpData.fetch("http://"+CP_CREDITS_SERVER_IP+"/cp/cb.php" + "?a="+Globals.cpAccountId);
		// fetch appends a newline to each line, so the reply is trimmed before the prefix test; a
		// body of balance:42 yields 42.
		response = response.trim();
		String balanceStr="0";
		if(response.startsWith("balance:")){
			balanceStr = response.replace("balance:", "");
			if(balanceStr.equals(""))
				balanceStr = "0";
		}
		
		// Any reply without the prefix, including the literal exception that a failed fetch
		// returns, is still reported as balance 0 rather than as failed.
		cpResponse("balance", balanceStr, context);
	}
	

	private void increaseCpBalance_inBackground(final Context context, final String paramsStr) {
		AsyncTask.execute(new Runnable() {
		    @Override
		    public void run() {
		        increaseCpBalance(context, paramsStr);
		    }
		});	
	}
	
	
	private void increaseCpBalance(Context context, final String paramsStr) {
		if(ensureAccountId(context) == false){
			cpResponse("failed", "failedObtainingAccountIdForPurchasing", context);
			return;
		}
		
		// The reply must be at: followed by exactly 16 characters; anything else abandons the
		// purchase with failedObtainingAccountToken.
		String response = FetchHttpData.fetch("http://"+CP_CREDITS_SERVER_IP+"/cp/at.php" + "?a="+Globals.cpAccountId);
		response = response.trim();
		
		String token="";
		if(response.startsWith("at:")){
			token = response.replace("at:", "");
		}
		if(token.length()!=16){
			cpResponse("failed", "failedObtainingAccountToken", context);
			return;
		}else{
			String url = "http://"+CP_CREDITS_SERVER_IP+"/cp/ib.php";
			
			// Id, token and the code derived from the token each end with Globals.cPseparator, so
			// the caller's paramsStr appended next starts as its own field.
			String fullParametersStr = "a="+Globals.cpAccountId + Globals.cPseparator + 
					"r="+token + Globals.cPseparator + 
					"k=" + Globals.hexToCode(token)+ Globals.cPseparator;
			
			// The whole string is hex-encoded and sent as multipart field p; postToServer returns
			// an empty string on any error, which falls to the failed branch.
			String resultStr = postToServer(url, Globals.stringToHex(fullParametersStr + paramsStr) );
			if(resultStr.startsWith("updated_balance:")){
				// Only the prefix is stripped, so the message carries just the new balance.
				resultStr = resultStr.replace("updated_balance:", "");
				cpResponse("updated_balance", resultStr, context);
			}else
				cpResponse("failed", "failedRecordingPurchase", context);
		}
	}
	
	
	/**
	 * Builds a multipart body from the name-value list, here the single p field, and posts it with
	 * the shared Globals.client. BasicResponseHandler throws for status codes of 300 and above,
	 * and every exception yields an empty string, so callers see non-2xx replies and network
	 * errors the same way.
	 */
	private String postToServer(String url, String paramStr) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("p", paramStr));
        
    	// Relaxes StrictMode for the calling thread, and the relaxed policy stays on that thread
    	// after this method returns.
    	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	        
        HttpPost post = new HttpPost(url);
        BasicResponseHandler myHandler = new BasicResponseHandler();
        
        String postingResult = "";
        try {
        	MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        	for (int index = 0; index < nameValuePairs.size(); index++)
        		entity.addPart(nameValuePairs.get(index).getName(), new StringBody(nameValuePairs.get(index).getValue()));
	            
	        post.setEntity(entity);
	        HttpResponse response = Globals.client.execute(post);
	        postingResult = myHandler.handleResponse(response);
        } catch (Exception e) {}
        
        return postingResult;
	}

	
	
	private void updateCpBalance_inBackground(final Context context, final String paramsStr) {
		AsyncTask.execute(new Runnable() {
		    @Override
		    public void run() {
		        updateCpBalance(context, paramsStr);
		    }
		});	
	}
	
	
	private void updateCpBalance(Context context, final String paramsStr) {	
		if(ensureAccountId(context) == false){
			cpResponse("failed", "failed_updateCp_noAccountId", context);
			return;
		}
		
		// Same token exchange as increaseCpBalance; only the endpoint and the failure messages
		// differ.
		String response = FetchHttpData.fetch("http://"+CP_CREDITS_SERVER_IP+"/cp/at.php" + "?a="+Globals.cpAccountId);
		response = response.trim();
		
		String token="";
		if(response.startsWith("at:")){
			token = response.replace("at:", "");
		}
		if(token.length()!=16){
			cpResponse("failed", "failed_updateCp_noAccountToken", context);
			return;
		}else{
			String url = "http://"+CP_CREDITS_SERVER_IP+"/cp/ub.php";
			
			String fullParametersStr = "a="+Globals.cpAccountId + Globals.cPseparator + 
					"r="+token + Globals.cPseparator + 
					"k=" + Globals.hexToCode(token)+ Globals.cPseparator;
			
			String resultStr = postToServer(url, Globals.stringToHex(fullParametersStr + paramsStr) );
			// Unlike increaseCpBalance, the whole reply, success: prefix included, is broadcast as
			// the message.
			if(resultStr.startsWith("success:"))
				cpResponse("newBalanceRecorded", resultStr, context);
			else
				cpResponse("failed", "failed_updateCp_newBalanceRecordingFailed", context);
		}
	}
	
	/**
	 * Returns true when Globals.cpAccountId is non-empty after trying, in order, the in-memory
	 * value, the stored settings, and a server request keyed by the hex-encoded device id and its
	 * derived code.
	 */
	private boolean ensureAccountId(Context context) {
		String device_id = Globals.cpCredits_androidDeviceId(context);
		String hexDeviceId = Globals.stringToHex(device_id);
		String codeStr = Globals.hexToCode(hexDeviceId);
		if(Globals.cpAccountId.length()==0 || device_id.length()==0)
       	 	SettingsGlobals.readCpAccountInfo(context);
		
		if(Globals.cpAccountId.length()==0){
			String response = FetchHttpData.fetch("http://"+CP_CREDITS_SERVER_IP+"/cp/ga.php" 
					+ "?d="+ hexDeviceId
					+ "&c="+ codeStr  );
			
			response = response.trim();
			
			if(response.startsWith("account:")==true){
				if(Globals.cpAccountId.length()==0){	// checked again after the request
					String a_id = response.replace("account:", "");
					// Only a 12-character id is accepted and saved; a reply such as account:ABC
					// leaves the id empty, and the method returns false.
					if(a_id.length()==12){
						Globals.cpAccountId = a_id;
						SettingsGlobals.saveCpAccountInfo(context);
					}
				}
			}
		}
		
		return Globals.cpAccountId.length()!=0;
	}
	
	
	/**
	 * Each normal path of the three request methods calls this once, so a listener gets one
	 * response per handled request.
	 */
	private void cpResponse(String responseType, String message, Context context) {
		Intent intent = new Intent("CpCreditsServerResponse");
        intent.putExtra("responseType", responseType);
        intent.putExtra("responseMessage", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		
	}
	


	
}
