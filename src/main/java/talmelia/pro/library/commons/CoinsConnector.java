/*
 * Turns local broadcasts into server calls and back. Once registerReceiver has run, the receiver
 * maps each request type of a CoinsServerRequest or ReferralsServerRequest to an endpoint, the
 * response type it expects and a failure code. request then runs on a background executor, and
 * response broadcasts the outcome as CoinsServerResponse or ReferralsServerResponse. Request types
 * not listed get no reply at all. deregisterReceiver undoes registerReceiver.
 */
package talmelia.pro.library.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import talmelia.pro.library.account.cProHttp;

// Answers the cPro Coins and referral requests of the wallet, coins purchase and referral screens.
// The server replies "<responseType>:<message>".
public class CoinsConnector {

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String requestTypeStr = intent.getStringExtra("requestType");
	    	String parametersStr = intent.getStringExtra("parameters");
	    	// The request types are checked in separate ifs, but since they differ, at most one
	    	// matches per intent.
	    	if(intent.getAction().equals("CoinsServerRequest")) {
	    		String url = "http://" + CommonUtils.coinsHost + "/c/rq.php";
	    		// Parameters "x" make the expected type "x-balance". The reply is still checked
	    		// against "balance:", but the result is broadcast as "x-balance" so listeners can
	    		// tell the two apart.
	    		if(requestTypeStr.equals("getCoinsBalance"))
	    			request_inBackground(context, "CoinsServerResponse", url, requestTypeStr, parametersStr, parametersStr.equals("x") ? "x-balance" : "balance", "failedObtainingBalance");
	    		if(requestTypeStr.equals("coinsPurchasePreActivation"))
	    			request_inBackground(context, "CoinsServerResponse", url, requestTypeStr, parametersStr, "purchasePreActivation", "failedRecordingPurchase");
	    		if(requestTypeStr.equals("coinsPurchaseActivation"))
	    			request_inBackground(context, "CoinsServerResponse", url, requestTypeStr, parametersStr, "purchaseActivation", "failedActivatingPurchase");
	    		if(requestTypeStr.equals("coinsSpent"))
	    			request_inBackground(context, "CoinsServerResponse", url, requestTypeStr, parametersStr, "topPostingFinished", "failedRecordingSpentCoins");
	    	}
	    	else if(intent.getAction().equals("ReferralsServerRequest")) {
	    		String url = "http://" + Globals.CPA_HTTP + "/a/rf.x";
	    		if(requestTypeStr.equals("getReferralsInfo"))
	    			request_inBackground(context, "ReferralsServerResponse", url, requestTypeStr, parametersStr, "referralsInfo", "failedObtainingReferralsInfo");
	    		if(requestTypeStr.equals("processReferralCode"))
	    			request_inBackground(context, "ReferralsServerResponse", url, requestTypeStr, parametersStr, "referralCodeProcessingResult", "failedProcessingReferralCode");
	    	}
	    }
	};

	public void registerReceiver(Context context){
		IntentFilter filter = new IntentFilter();
	    filter.addAction("CoinsServerRequest");
	    filter.addAction("ReferralsServerRequest");
	    LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, filter);
	}

	public void deregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
	}

	private void request_inBackground(final Context context, final String responseAction, final String url, final String requestType,
			final String paramsStr, final String responseType, final String failure) {
		// AsyncTask.execute(Runnable) uses the serial executor, so requests run one at a time in
		// arrival order.
		AsyncTask.execute(new Runnable() {
		    @Override
		    public void run() {
		        request(context, responseAction, url, requestType, paramsStr, responseType, failure);
		    }
		});
	}

	// Sends the request for the signed-in account; the reply must carry the expected response type.
	private void request(Context context, String responseAction, String url, String requestType, String paramsStr,
			String responseType, String failure) {
		// Without a signed-in account, the failure code is broadcast at once and no network call
		// is made.
		if(Globals.cProAccount.user_id.length() == 0) {
			response(responseAction, "failed", failure, context);
			return;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("u", Globals.cProAccount.user_id);
		params.put("k", Globals.cProAccount.key);
		params.put("t", requestType);
		// The parameters travel hex-encoded by Globals.stringToHex.
		params.put("p", Globals.stringToHex(paramsStr));
		String resultStr = cProHttp.makeRequest("POST", url, params, false).trim();

		// For example, with response type "balance" a reply of "balance:1500" is broadcast with
		// message "1500". Any other reply is broadcast as "failed" with the failure code, for
		// example "failedObtainingBalance".
		String prefix = (responseType.equals("x-balance") ? "balance" : responseType) + ":";
		if(resultStr.startsWith(prefix))
			response(responseAction, responseType, resultStr.substring(prefix.length()), context);
		else
			response(responseAction, "failed", failure, context);
	}

	private void response(String responseAction, String responseType, String message, Context context) {
		// The action is the one the requesting screen listens on, so coins and referral replies
		// reach only their own listeners.
		Intent intent = new Intent(responseAction);
        intent.putExtra("responseType", responseType);
        intent.putExtra("responseMessage", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
