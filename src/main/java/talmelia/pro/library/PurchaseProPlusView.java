/*
 * Runs the in-app upgrade screen. On create it shows a progress layout, wires the buttons, fills
 * the title and prompt from extras and starts billing setup. Once setup succeeds it queries the
 * inventory, stores whether the upgrade SKU is owned in Globals.PAID_VERSION and persists that
 * through SettingsGlobals, then either closes or reveals the buttons. Purchases return through
 * onActivityResult to IabHelper and then to mPurchaseFinishedListener. Dialogs are tagged
 * "alert:<id>" and onDialogDone acts on that id. Id 0 closes the screen, 1 returns RESULT_OK, 6 is
 * the contact choice, and 29 is the restore form, whose email (request 9018) marks the app as paid
 * when the chooser returns.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;

public class PurchaseProPlusView extends Activity 
		implements View.OnClickListener, OnDialogDoneListener {

	/**
	 * Created in onCreate, then disposed and set to null in onDestroy.
	 */
	IabHelper mHelper = null;
	Toast xToast = null;
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchaseproplus_view);
		// Buttons stay hidden behind the progress layout until the inventory query answers.
		showButtons(false);
		findViewById(R.id.premiumFeaturesHolder).setOnClickListener(this);
		findViewById(R.id.noTalmeliaProPlusPurchaseBtn).setOnClickListener(this);
		findViewById(R.id.puchaseTalmeliaProPlusBtn).setOnClickListener(this);
		findViewById(R.id.contactUsBtn).setOnClickListener(this);
		Bundle extras = getIntent().getExtras();
		TextView promptTitle = (TextView) findViewById(R.id.purchaseProTitleText);
		if(extras != null) {
			String titleTxt = extras.getString("titleTxt");
			if(titleTxt != null) promptTitle.setText(titleTxt);
		}
		TextView promptView = (TextView) findViewById(R.id.purchaseProPromptText);
		if(extras != null) {
			String msg = extras.getString("msg");
			if(msg != null) promptView.setText(msg);
		}
		mHelper = new IabHelper(this, Globals.cPro_key);
		mHelper.enableDebugLogging(false);
        mHelper.startSetup(new 
         	IabHelper.OnIabSetupFinishedListener() {
         	@Override
         	public void onIabSetupFinished(IabResult result) 
         	{
             	// Setup failure shows alert id 0, whose confirmation closes the screen in
             	// onDialogDone.
             	if (!result.isSuccess()) {
             		errorMessage = "Problem setting up in-app billing";
         			displayAlert(0, "In-App Purchase Error", "Error. "+errorMessage, true, false);
             	} else {
                	try {
                		// An exception here is ignored, and the screen stays on its progress
                		// layout.
                		mHelper.queryInventoryAsync(mGotInventoryListener);	
                	} catch (Exception e) {}
             	}
         	}
     	});
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mHelper!=null) {
			try {
				// Any exception from dispose is ignored; the field is nulled afterwards either
				// way.
				mHelper.dispose();
			} catch (Exception e) {}
		}
		mHelper = null;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.puchaseTalmeliaProPlusBtn) {
			// The buttons stay hidden during the flow; success shows them again, and a failure
			// alert's OK closes the screen.
			showButtons(false);
			String payload = "";
			try {
 				mHelper.launchPurchaseFlow(this, SKU_UPGRADE, RC_REQUEST, 
 						mPurchaseFinishedListener, payload);
			} catch (Exception ee) {
				// If the flow cannot be launched, the screen closes.
				finish();		
			}
			
		} else if(v.getId() == R.id.noTalmeliaProPlusPurchaseBtn) {
			finish();
			
		} else if(v.getId() == R.id.premiumFeaturesHolder) {
			finish();

		} else if(v.getId() == R.id.contactUsBtn) {
			// The two choices are packed into one string separated by "::"; case 6 of onDialogDone
			// tells them apart by whether the returned message contains "restore my".
			displayAlert(6, "Email us:", 
				"I can't restore my purchased upgrade"+
				"::"+
				"I have another question or need help", false, true);
			
		}	
	}   	
  	
   	static final String SKU_UPGRADE = "pro_upgrade";
   	/**
   	 * Passed to launchPurchaseFlow; onActivityResult checks the email codes 9018 and 9019 before
   	 * handing other codes to IabHelper.
   	 */
   	static final int RC_REQUEST = 10001;
   	   
   	IabHelper.QueryInventoryFinishedListener mGotInventoryListener
	   	= new IabHelper.QueryInventoryFinishedListener() {
	   	@Override
	   	public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	   	{   
		   	if (result.isFailure()) {
		   		errorMessage = "Failed to query inventory";
	   			displayAlert(  0, "In-App Purchase Error", "Error. "+errorMessage, true, false);  			   		
		   	} else {   
		    	boolean upgradeWasPurchased = false;
			   	// The upgrade counts as owned only if the inventory holds a purchase for this SKU.
			   	Purchase upgradePurchase = inventory.getPurchase(SKU_UPGRADE);
			   	if(upgradePurchase != null) { 			   		
			   		upgradeWasPurchased = true;			   		
		   		}
				// Written on every successful query, so an absent purchase also sets PAID_VERSION
				// to false and persists that.
				Globals.PAID_VERSION = upgradeWasPurchased;
				SettingsGlobals.saveProUpgradeStatus(PurchaseProPlusView.this);	
				// finish() does not stop this method, so showButtons(true) still runs.
				if(upgradeWasPurchased) finish();
				showButtons(true);
			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
		= new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			if (result.isFailure()) {
				errorMessage = "Purchase error";
				displayAlert(  0, "In-App Purchase Error", "Error. "+errorMessage, true, false);   
			} else if (purchase.getSku().equals(SKU_UPGRADE)) {
				Globals.PAID_VERSION = true;
				SettingsGlobals.saveProUpgradeStatus(PurchaseProPlusView.this);
				showButtons(true);
				displayAlert(  1, "Premium Features", 
						"Congratulation on unlocking the premium features!", true, false);
			}
		}
	};

	/**
	 * Text of the latest billing error, set just before the matching alert is shown.
	 */
	String errorMessage;  

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        // Codes come from contactUsEmail: 9018 for a previous-purchase email (type 0), 9019 for a
        // general question. Only 9018 restores the upgrade, and the result code is not consulted.
        if(requestCode==9019 || requestCode==9018) {
        	int type = 0;
        	if(requestCode == 9019) type = 1;
        	emailFinished(type);
			
		} else if (!mHelper.handleActivityResult(requestCode, resultCode, data)) { 
			super.onActivityResult(requestCode, resultCode, data);
			
		}	
	}
	
	/**
	 * true shows the buttons and hides the progress layout; false does the reverse.
	 */
	void showButtons(boolean set) {
		findViewById(R.id.progressLayout).setVisibility(set ? View.GONE : View.VISIBLE);
		findViewById(R.id.buttons).setVisibility(set ? View.VISIBLE : View.GONE);		 
	}
	
	private void displayAlert(int alert_id, final String title, 
			final String message, final boolean hasOkButton, final boolean hasCancelButton) 
    {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
    	adf.show(getFragmentManager().beginTransaction(), "alert:"+alert_id);
    }

	private void displayAlert(int alert_id, final String title, 
			final int viewId, final boolean hasOkButton, final boolean hasCancelButton) 
    {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, viewId, hasOkButton, hasCancelButton);
		// Gives the fragment a reference to this activity alongside the layout it shows.
		adf.purchaseView = this;
		adf.show(getFragmentManager().beginTransaction(), "alert:"+alert_id);
     }

	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {		
		int type = 0;		
		// Cancelled dialogs and tags without the "alert:" prefix are ignored.
		if (cancelled || !tag.startsWith("alert:")) return;
		int	alert_id = -1;		
		// Takes the id after the colon, so "alert:29" gives 29; a tag that does not parse leaves
		// -1 and returns.
		try { alert_id = Integer.parseInt(tag.split(":")[1]); } catch (Exception ee) {alert_id = -1;}
		if(alert_id < 0) return;
		switch(alert_id) {
        case 0:
			// error handler => exit 
			finish();
        	break;

		case 1: 	
			// premium features upgraded message	
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent); 
			finish();
			break;
			
		case 6: 
			// contact us
			type = 1;
			// Defaults to a general question; a message containing "restore my" switches to the
			// restore form.
			if(message.toString().contains("restore my")) type = 0;
			if(type==0) {
				collectAdditionalInformation();
			} else {
				contactUsEmail(1, "", "");
			}			
			break;
				
		case 29: 
			// collect information reference prior purchase to validate
			String messageStr = ""+message;
			// The form reply is expected as "::"-separated fields with the year at index 1 and the
			// email at index 2; "x::Y::E" gives year "Y" and email "E". A reply containing
			// ":cancel", or with a missing or empty field, sends nothing.
			if(!messageStr.contains(":cancel")) {
				String[] parts = messageStr.split("::");
				if(parts.length >= 3 && 
					parts[1].length() > 0 && parts[2].length() > 0) {
					String year = parts[1];
					String purchase_email = parts[2];
					contactUsEmail(0, year, purchase_email);
				}
			}
			break;
				
		default:
			break;
		}	
	}

	public void contactUsEmail(int type, String year, String purchase_email) {
		String storeLink = "https://play.google.com/"+
		"store/apps/details?id="+this.getPackageName();
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The "message/rfc822" type limits the chooser to apps that handle email.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
				  new String[]{"support@app.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
		  type==0 ? "cPro previous purchase" : "cPro general question");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
		 type==0 ?
		  "\n\n"+
		  "year: "+year+"\n"+
		  "account: "+purchase_email+"\n"+
		  "\n"+
		  "[please list any additional details associated with that transaction]" :
		  "\n\n"+
		  "[please specify the details of the problem you have experienced]"
		 );   		       
	    try {
			 // The request code records which kind of email was sent, so onActivityResult can tell
			 // a restore from a question.
			 startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."),
						type==0 ? 9018 : 9019);   					
	    } catch (android.content.ActivityNotFoundException ex) {
	    	// One toast is created lazily and reused for later failures.
	    	if(xToast==null) xToast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
	    	xToast.setText("Email not supported"); 
	        xToast.show();
		}
	}   
	   		
	private void emailFinished(int type) {
		// Only a returned previous-purchase email grants the upgrade.
		if(type==0) upgradeToPaid();
	}
	
	private void upgradeToPaid() {
		// Marks the app paid and persists it, then shows alert id 1, whose OK sets RESULT_OK and
		// closes the screen.
		Globals.PAID_VERSION = true;
		SettingsGlobals.saveProUpgradeStatus(this);
		showButtons(true);
		displayAlert(1, "Upgrade Restored",
				"Thank you for contacting us and your prior support of the app. "+
				"Your Premium Features upgrade has been successfully restored. "+
				"Enjoy the app!", true, false);
	}

	private void collectAdditionalInformation() {
		// collect information reference prior purchase to validate
		displayAlert(29, "", 
			R.layout.additional_details_restore_purcase, false, false);
	}

}
