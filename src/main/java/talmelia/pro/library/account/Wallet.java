/*
 * Shows the user's coin balance, pending balance and a list of ways to earn coins, each row marked
 * as done, cooling down or available. On create it sends a local broadcast asking for the balance
 * and starts a background HTTP fetch of the status level. Each reply clears its own pending flag
 * and calls refreshIfReady, so the list is built only after both have arrived. The balance reply
 * also fills eventTimes, which buildRow reads to work out cooldowns. The closing flag makes late
 * replies return without touching the views once the user leaves.
 */
package talmelia.pro.library.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import androidx.fragment.app.FragmentActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.CoinsPurchaseView;
import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.CommonUtils;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.Navigator;
import talmelia.pro.library.commons.OnDialogDoneListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Wallet extends FragmentActivity implements View.OnClickListener, OnDialogDoneListener {
	
	/**
	 * Set when the user leaves; async callbacks check it and return early.
	 */
	boolean closing = false;
	/**
	 * Stays -1 until the status reply arrives; after that it holds 0 to 5.
	 */
	private int level = -1;
	int coinBalance = 0;
	int pendingCoins = 0;
	/**
	 * Offset that maps server seconds onto the local clock; set from the "t:" item in each balance
	 * reply.
	 */
	long lastTime = 0;
	/**
	 * Maps an event key such as "pst" to the local epoch second of its last occurrence, stored as
	 * a string.
	 */
	HashMap<String, String> eventTimes = new HashMap<String, String>();
	
	/**
	 * The earnings list is built only when both this flag and balancePending are false.
	 */
	boolean statusPending = true;
	boolean balancePending = true;
	/**
	 * Set from the launch extras; opens the coin purchase screen once the data has loaded.
	 */
	boolean openCoinPacksOnStart = false;

	
    /**
     * Fetches the user's status level off the main thread and feeds it to the row builder through
     * the level field.
     */
    private class ServerStatusTask extends AsyncTask<Void,Void,String> {

		@Override
		public String doInBackground(Void... args) {
			String returnString = FetchHttpData.fetch2("https://" + Globals.STA_HTTP + "/s/r.x?u=" + Globals.cProAccount.user_id);
			return returnString;
		}
		@Override
		public void onPostExecute(String returnString) {
			if (closing)
				return;
			
	    	// A reply with no "s" key leaves the level at 0.
	    	HashMap<String, String> tupleMap = Globals.parseJsonResponse(returnString);
	    	int parsedLevel = 0;
	    	if (tupleMap.containsKey("s")) {
		    	String status = tupleMap.get("s");
		    	// Parsed within 0 to 1000, and anything above 5 then becomes 0. For example "3"
		    	// gives 3, while "7" gives 0.
		    	parsedLevel = Globals.parseBoundedInteger(status, 0, 0, 1000);
		    	if (parsedLevel > 5)
		    		parsedLevel = 0;
		    	
	    	}
			level = parsedLevel;
			
			// The shared flag makes the top-status prompt appear only until it is set, not on
			// every visit.
			if (level == 5 && !CommonUtils.statusPromptShown) {
				CommonUtils.statusPromptShown = true;
				Navigator.onTopStatusReached(Wallet.this);
			}
			
			statusPending = false;
			refreshIfReady();
		}
    }
    
    
    /**
     * Builds one earnings row that sits below the row with id prevId, or at the top when prevId is
     * -1. Its state comes from the status level for "level N" labels and from eventTimes for the
     * others.
     */
    private RelativeLayout buildRow(String reward, String label, String requirement, String achievementKey, int prevId, long currentTime) {
    	RelativeLayout row = new RelativeLayout(this);
		row.setId(Globals.nextViewId());
		RelativeLayout.LayoutParams rl3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (prevId > -1)
			rl3.addRule(RelativeLayout.BELOW, prevId);
		rl3.setMargins(0, Globals.dpPixels(10), 0, 0);
		row.setGravity(Gravity.CENTER);
		row.setPadding(0, 0, 0, 0);
		row.setLayoutParams(rl3);
		
		String labelHtml = label;
		// An empty requirement adds no grey second line, as with the one-off and level rows.
		if (!"".equals(requirement)) {
			labelHtml = label + "<br><small><font color=\"#aaaaaa\">(" + requirement + ")</font></small>";
		}
		
    	LinearLayout layout = new LinearLayout(this);
		row.setId(Globals.nextViewId());

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(params);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setLayoutParams(ll);
        row.addView(layout);

		TextView t = new TextView(this);
		t.setId(Globals.nextViewId());
		// The weights 0.65, 1, 0.15 and 0.25 split the row between label, reward, icon and
		// cooldown text.
		LinearLayout.LayoutParams ll1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.65f);
		ll1.setMargins(0, 0, Globals.dpPixels(10), 0);
		t.setLayoutParams(ll1);
		int color = Color.parseColor("#000000");
		t.setTextColor(color);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		t.setText("");
		t.setGravity(Gravity.RIGHT);
		t.setText(Globals.fromHtml(labelHtml));
		layout.addView(t);

		TextView rewardText = new TextView(this);
		rewardText.setId(Globals.nextViewId());
		LinearLayout.LayoutParams ll2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		rewardText.setPadding(Globals.dpPixels(10), 0, Globals.dpPixels(10), 0);
		rewardText.setLayoutParams(ll2);
		rewardText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		rewardText.setText(Globals.fromHtml(reward));
		rewardText.setTextColor(color);
		rewardText.setGravity(Gravity.CENTER);
		layout.addView(rewardText);

		int iconSize = Globals.dpPixels(24);

		RelativeLayout iconLayout = new RelativeLayout(this);
		iconLayout.setId(Globals.nextViewId());
		LinearLayout.LayoutParams ll3 = new LinearLayout.LayoutParams(0, iconSize, 0.15f);
		iconLayout.setLayoutParams(ll3);
		layout.addView(iconLayout);
		
		ImageView icon = new ImageView(this);
		icon.setId(Globals.nextViewId());
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(iconSize,iconSize);
		icon.setLayoutParams(rlp);
		iconLayout.addView(icon);

		TextView cooldownText = new TextView(this);
		cooldownText.setId(Globals.nextViewId());
		LinearLayout.LayoutParams ll4 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.25f);
		cooldownText.setPadding(Globals.dpPixels(1), 0, Globals.dpPixels(1), 0);
		cooldownText.setLayoutParams(ll4);
		cooldownText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		cooldownText.setText("");
		cooldownText.setTextColor(Color.parseColor("#555555"));
		cooldownText.setGravity(Gravity.CENTER);
		layout.addView(cooldownText);

		boolean achieved = false;
		int remainingDelay = 0;
		
		int minLevel = -1;
		// A label such as "level 4 (wizard)" gives minLevel 4. Values outside 2 to 6 are treated
		// as not being a level row.
		if (label.startsWith("level"))
		{
			String parts[] = label.split(" ");
			if (parts.length > 1)
			{
				minLevel = Globals.parseBoundedInteger(parts[1], 0, 0, Integer.MAX_VALUE);
				if (minLevel < 2 || minLevel > 6)
					minLevel = -1;
			}
		}
		// The level is shifted by one. For example level 3 gives 4, so the rows for levels 2, 3
		// and 4 count as achieved.
		if (minLevel != -1 && level + 1 >= minLevel)
			achieved = true;
		else if (minLevel == -1)
		{
			long lastAchieved = 0;
			if (eventTimes.containsKey(achievementKey))
			{
				// Times are compared against currentTime in whole seconds. Keys that have no
				// recorded event stay available.
				lastAchieved = Globals.parseBoundedLong(eventTimes.get(achievementKey), 0L, 0L, Long.MAX_VALUE);
				long timePassed = currentTime - lastAchieved;
				switch (achievementKey)
				{
				// Any recorded time for this key means the one-time reward is already earned.
				case "app":
					achieved = true;
					break;	
				case "pst":
					// Daily cooldown of 86400 seconds. For example, an event 30000 seconds ago
					// leaves 56400, which formatCooldown shows as "15h".
					if (timePassed >= 86400)
						break;
			        remainingDelay = (int) (86400 - timePassed);
					break;
				case "cnt":
				case "rev":
					// Hourly cooldown of 3600 seconds for both keys.
					if (timePassed >= 3600)
						break;
			        remainingDelay = (int) (3600 - timePassed);
					break;
				case "shr":
					if (timePassed >= 86400)
						break;
			        remainingDelay = (int) (86400 - timePassed);
					break;
				}
			}
		}
		
		// Achieved rows show a tick, cooling rows show the remaining time, and any other row gets
		// the highlight icon with black reward text.
		if (achieved)
		{
			icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icn_tick2_purple, null));
			cooldownText.setText("");
			color = Color.parseColor("#aaaaaa");
		}
		else if (remainingDelay > 0)
		{
			icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cached_gray_24dp, null));
			cooldownText.setText(this.formatCooldown(remainingDelay));
			color = Color.parseColor("#aaaaaa");
		}
		else
		{
			icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_new_releases_gold_24dp, null));
			cooldownText.setText("");
			color = Color.parseColor("#000000");
		}
		
		rewardText.setTextColor(color);
		
		// The review label becomes a link until it is achieved; target 1 tells the main screen to
		// start the rating flow.
		if ("review the app".equals(label) && !achieved)
		{
			color = Globals.purpleFontColor();
			t.setTextColor(color);
			t.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
					openMainScreen(1);
		        }
			});
		}
		// The share label becomes a link whenever it is not cooling down; target 2 selects
		// sharing.
		if ("share the app".equals(label) && remainingDelay == 0)
		{
			color = Globals.purpleFontColor();
			t.setTextColor(color);
			t.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
					openMainScreen(2);
		        }
			});
		}
		
		return row;
    }

    /**
     * Listens for the coin service's local replies. Only "x-balance" replies are applied; "failed"
     * and other types are ignored.
     */
    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context localContext, Intent callerIntent) {
			String action = callerIntent.getAction();
			if (action.equals("CoinsServerResponse"))
			{
				String responseType = callerIntent.getStringExtra("responseType");
				String responseMessage = callerIntent.getStringExtra("responseMessage");
				if (responseType.equals("failed"))
				{
					return;
				}
				else if (responseType.equals("x-balance")) {
					applyBalanceResponse(responseMessage);
				}
			}
		}
    };
    
    
    // Items are separated by ';': "cc:<coins>,pc:<pending>", "t:<seconds>" and "e:<key>#t:<seconds>"
    private void applyBalanceResponse(String responseMessage) {
    	// Each reply replaces the earlier event data, because lastTime and eventTimes are reset
    	// before parsing.
    	if (closing)
    		return;
    	
    	long now = System.currentTimeMillis() / 1000;
    	
    	lastTime = 0;
    	eventTimes.clear();
    	String[] items = responseMessage.split(";");
    	for (int i = 0; i < items.length; i++) {
    		String item = items[i];
    		if (item.startsWith("cc:")) {
    			String counts[] = item.split(",");
    			// The "cc:" item is expected to carry its "pc:" part after a comma, for example
    			// "cc:120,pc:30".
    			coinBalance = Globals.parseBoundedInteger(counts[0].replace("cc:", ""), 0, 0, Integer.MAX_VALUE);
    			pendingCoins = Globals.parseBoundedInteger(counts[1].replace("pc:", ""), 0, 0, Integer.MAX_VALUE);
    		}
    		else if (item.startsWith("t:")) {
    			// The server's "t:" value is its current time. For example, local now 1000 with t
    			// 900 gives an offset of 100.
    			lastTime = now - Globals.parseBoundedLong(item.replace("t:", ""), 0L, 0L, Long.MAX_VALUE);
    		}
    		else if (item.startsWith("e:")) {
    			String eventParts[] = item.split("#");
				if (eventParts.length == 2) {
					String category = eventParts[0].replace("e:", "");
					// The event time is shifted by the offset. With offset 100, an event at 850
					// becomes 950, which is 50 seconds before now. A "t:" item must come before
					// the "e:" items, or they get offset 0.
					long eventTime = Globals.parseBoundedLong(eventParts[1].replace("t:", ""), 0L, 0L, Long.MAX_VALUE) + lastTime;
    				eventTimes.put(category, "" + eventTime);
    				// Also copied into the shared map in CommonUtils so other screens can read the
    				// same times.
    				CommonUtils.coinEventTimes.put(category, "" + eventTime);
				}
    		}
    	}

		Navigator.onCoinBalanceLoaded(this);
		TextView t = (TextView) findViewById(R.id.balanceText);
		CharSequence text = Globals.fromHtml("Current balance: &nbsp;<font color=black><strong>" + coinBalance + "</strong> cPro Coins</font>");
		t.setText(text);
		
		t = (TextView) findViewById(R.id.pendingBalanceText);
		text = Globals.fromHtml("Pending balance: &nbsp;<font color=black><strong>" + pendingCoins + "</strong> cPro Coins</font>");
		t.setText(text);

		// Whichever reply, balance or status, arrives second triggers the build. Later balance
		// replies rebuild the list again.
		balancePending = false;
		refreshIfReady();
    }

    /**
     * Formats whole seconds. For example 5400 gives "1h 30m", 7200 gives "2h", 37000 gives "10h"
     * because minutes are dropped above 9 hours, and 59 gives "0m".
     */
    private String formatCooldown(int remainingTime) {
		int hours = (int) (remainingTime / 3600);
        int minutes = (remainingTime % 3600) / 60;
	    if (hours > 9 || ((hours > 0) && (minutes == 0))) return (hours + "h");
	    if (hours > 0) return (hours + "h " + minutes + "m");
		return (minutes + "m");
	}

	/**
	 * Only targets 1 and 2 do anything. The target is passed through Globals.rateOrShare, not as
	 * an intent extra, and onCreate resets it to -1.
	 */
	private void openMainScreen(int target) {
		if (target == 1 || target == 2)
		{
			Intent intent = new Intent(this, MainScreen_cPro.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Globals.rateOrShare = target;
			startActivity(intent);	
		}
	}

	private void populateEarnings() {
    	// Each entry is "label:_reward:_requirement:_key". The key picks the cooldown rule in
    	// buildRow, and labels starting with "level" are matched against the status level.
    	ArrayList<String> myItems = new ArrayList<String>( Arrays.asList(
    			"post a listing:_+ <b>" + "10" + "</b> coins:_once a day:_pst",
    			"contact a poster:_+ <b>" + "5" + "</b> coins:_each hour:_cnt",
    			"review a poster:_+ <b>" + "5" + "</b> coins:_each hour:_rev",
    			"share the app:_+ <b>" + "20" + "</b> coins:_once a day:_shr",
    			"review the app:_+ <b>" + "100" + "</b> coins:_:_app",
    			"level 2 (master):_+ <b>" + "50" + "</b> coins:_:_st1",
    			"level 3 (expert):_+ <b>" + "100" + "</b> coins:_:_st2",
    			"level 4 (wizard):_+ <b>" + "250" + "</b> coins:_:_st3",
    			"level 5 (knight):_+ <b>" + "1000" + "</b> coins:_:_st4",
    			"level 6 (royalty):_+ <b>" + "5000" + "</b> coins<br>+ Free Premium Features:_:_st5"));

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.earningCoinsBlock);
		// Clearing first lets the list be rebuilt on each balance reply without duplicate rows.
		rl.removeAllViews();
		
		// One timestamp is shared by all rows so their cooldowns agree.
		long currentTime = System.currentTimeMillis() / 1000;
		int prevId = -1;
		for (int i = 0; i < myItems.size(); i++) {
			String parameters = myItems.get(i);
			// An empty requirement still splits into four parts, because the key that follows it
			// is not empty.
			String[] arguments = parameters.split(":_");
			if (arguments.length >= 3 && !"".equals(arguments[0]) && !"".equals(arguments[1])) {
				RelativeLayout row = buildRow(arguments[1], arguments[0], arguments[2], arguments[3], prevId, currentTime);
				rl.addView(row);
				// Chains the rows vertically, since each row is placed below the previous one.
				prevId = row.getId();
			}
		}
	}

    private void openCoinPurchase() {
		Intent intent = new Intent(this, CoinsPurchaseView.class);
		intent.putExtra("startingPage", "purchase_coins");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 9030 is matched in onActivityResult to read back the new balance or an
		// error.
		startActivityForResult(intent, 9030);
    }
    
    /**
     * The reply comes back asynchronously through responseReceiver as an "x-balance" response.
     */
    private void requestBalance() {
		Intent intent = new Intent("CoinsServerRequest");
		intent.putExtra("requestType", "getCoinsBalance");
		intent.putExtra("parameters", "x");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
	private void showAlert(int code, String title, String message, boolean focusable, boolean overlap) {
		AlertDialogFragment alert = AlertDialogFragment.newInstance(title, message, focusable, overlap);
		try {
			// The tag "alert:<code>" is what onDialogDone receives. Any exception from showing the
			// dialog is ignored.
			alert.show(getFragmentManager().beginTransaction(), "alert:" + code);
		}
	    catch (Exception e) {
	    }
	}
	
	private void exitToMain() {
		// Set before leaving so that pending async replies skip their UI updates.
		closing = true;
		Intent intent = new Intent(this, MainScreen_cPro.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	@Override
	public void onDialogDone(String tag, boolean buttonClicked, CharSequence textContent) {
		if (!buttonClicked) {
			if (tag.startsWith("alert:")) {
				try {
					Integer.parseInt(tag.split(":")[1]);
				}
				catch (Exception e) {
				}
			}
		}
		else {
			if (tag.startsWith("alert:")) {
				try {
					Integer.parseInt(tag.split(":")[1]);
				}
				catch (Exception e) {
				}
			}
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful purchase reports "coin_balance:<n>"; only the current balance text is
		// updated, and the pending balance is left as is.
		if (requestCode == 9030 && resultCode == RESULT_OK) {
			if (data != null)
			{
		        Bundle extras = data.getExtras();
		        if (extras != null && extras.getString("errorMessage") != null && extras.getString("errorMessage").startsWith("coin_balance:")) {
		        	coinBalance = Globals.parseBoundedInteger(extras.getString("errorMessage").replace("coin_balance:", ""), 0, 0, Integer.MAX_VALUE);
		        	
					TextView t = (TextView) findViewById(R.id.balanceText);
					CharSequence text = Globals.fromHtml("Current balance: &nbsp;<font color=black><strong>" + coinBalance + "</strong> cPro Coins</font>");
					t.setText(text);
		        }
			}
		}
		else if (requestCode == 9030 && resultCode == RESULT_CANCELED) {
			if (data != null)
			{
		        Bundle extras = data.getExtras();
		        if (extras != null && extras.getString("errorMessage") != null) {
		        	// An error is expected as "title:::message", for example "Error:::Card
		        	// declined". Any other shape shows no alert.
		        	String messageParts[] = extras.getString("errorMessage").split(":::");
		        	if (messageParts.length == 2)
		        		showAlert(4, messageParts[0], messageParts[1], true, false);

		        }
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Back only finishes this screen, while exit and OK clear back to the main screen.
		if (view.getId() == R.id.back)
		{
			closing = true;
			finish();
		}
		else if (view.getId() == R.id.exit || view.getId() == R.id.okWalletButton)
		{
			exitToMain();
		}
		else if (view.getId() == R.id.coinPacksButton)
		{
			openCoinPurchase();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.wallet);
	    
	    Bundle extras = getIntent().getExtras();
    	// Only the value 1 opens the purchase screen; the opening waits until refreshIfReady runs.
    	if (extras != null && extras.containsKey("startWithCoinPacks") && 1 == extras.getInt("startWithCoinPacks", 0)) {
    		openCoinPacksOnStart = true;
    	}
		Globals.rateOrShare = -1;
		
		Button button;
	    
		button = (Button) findViewById(R.id.exit);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.okWalletButton);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.coinPacksButton);
		button.setOnClickListener(this);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.dataLayout);
		ScrollView profileScroll = (ScrollView) findViewById(R.id.profilePageScroll);
		rl = (RelativeLayout) findViewById(R.id.dataDownloadOverlay);
       	// The loading overlay covers the screen until both replies have arrived.
       	rl.setVisibility(View.VISIBLE);
       	
        IntentFilter filter = new IntentFilter();
        filter.addAction("CoinsServerResponse");
        // Registered before requestBalance, so the reply cannot arrive before anything is
        // listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver, filter);
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		requestBalance();
	
		ServerStatusTask serverStatusTask = new ServerStatusTask();
		// Runs on the thread pool so it is not queued behind other AsyncTasks on the default
		// serial executor.
		serverStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}   

	@Override
	protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);
		super.onDestroy();
	}
	
    @Override
    public void onResume() 
    {
		super.onResume();
    }

	public void refreshIfReady() {
		// Both flags are cleared only by their own replies, so this proceeds only after both the
		// status and the balance have arrived.
		if (!statusPending && !balancePending) {
			populateEarnings();
	       	RelativeLayout rl = (RelativeLayout) findViewById(R.id.dataDownloadOverlay);
	       	rl.setVisibility(View.GONE);
	       	
	       	if (openCoinPacksOnStart)
	       		openCoinPurchase();
	   	}
	}

	
}
