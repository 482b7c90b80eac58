/*
 * Shows the signed-in user's blocked users in a list, and lets them block someone by email or
 * unblock a row. onCreate starts FetchBlockedUsersTask, and its result fills blocked_list.
 * BlockUserTask and UnblockUserTask each send a request in the background, then change
 * blocked_list on the UI thread and refresh the adapter. Every entry in blocked_list is a
 * comma-joined "id,name,email" string that is split again wherever it is read. beingDeleted holds
 * the ids whose unblock request is still running, so bindView can show a spinner for those rows.
 */
package talmelia.pro.library.account;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;

import java.util.ArrayList;
import java.util.HashMap;

public class BlockedUsers_cPro extends Activity implements OnClickListener, OnDialogDoneListener {
	boolean exiting = false;
	RelativeLayout dataLayout;
	ScrollView blockedUsersPageScroll;
	ListView blockedList;
	Button exit;
	/**
	 * Adapter positions index straight into this list, so it must only be changed on the UI thread
	 * and followed by notifyDataSetChanged.
	 */
	ArrayList<String> blocked_list = new ArrayList<String>();
	BlockedListAdapter blockedListAdapter = null;
	/**
	 * Keys are user ids parsed the same way in bindView, unblockButtonTapped and UnblockUserTask,
	 * so lookups match; the value is always 1 and is never read.
	 */
	HashMap<Integer, Integer> beingDeleted = new HashMap<Integer,Integer>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blocked_users_cpro);
		
		blockedList = (ListView) findViewById(R.id.blockedUsersList);
		// The header is added before setAdapter, which older Android versions require for header
		// views.
		RelativeLayout topPage = (RelativeLayout)View.inflate(this, R.layout.blocked_users_cpro_header_block, null);
		blockedList.addHeaderView(topPage);
		
		exit = (Button) findViewById(R.id.exit);
		exit.setOnClickListener(this);
		((Button)findViewById(R.id.blockUserButton)).setOnClickListener(this);

		blockedListAdapter = new BlockedListAdapter();
		blockedList.setAdapter(blockedListAdapter);

		// The download overlay made visible on the next line stays up until
		// FetchBlockedUsersTask.onPostExecute hides it.
		dataLayout = (RelativeLayout)findViewById(R.id.dataLayout); 
		((RelativeLayout)findViewById(R.id.dataDownloadOverlay)).setVisibility(View.VISIBLE);

		// THREAD_POOL_EXECUTOR lets this fetch run alongside block and unblock tasks instead of
		// queuing behind them.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		(new FetchBlockedUsersTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}

	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.back) {
			exiting = true;
			finish();
		}
		else if (v.getId() == R.id.exit)
			returnToTheMainScreen();
		else if (v.getId() == R.id.blockUserButton){
			blockUserButtonTapped();
		}
	}
	
	/**
	 * With hide true, the block button is swapped for a spinner until BlockUserTask.onPostExecute
	 * passes false; the null checks allow layouts that lack either view.
	 */
	private void hideShowBlockUserButton(boolean hide){
		Button blockUserButton = (Button)findViewById(R.id.blockUserButton);
		ProgressBar saveProgress = (ProgressBar)findViewById(R.id.saveProgress);
		if (blockUserButton != null)
			blockUserButton.setVisibility( (hide)?View.INVISIBLE:View.VISIBLE );
		if (saveProgress!= null)
			saveProgress.setVisibility( (hide)?View.VISIBLE:View.GONE );
	}

	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton){
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title,message, hasOkButton, hasCancelButton);
		// The tag "alert:<id>" is what onDialogDone splits back apart; every current call passes
		// id 1.
		adf.show(getFragmentManager().beginTransaction(), "alert:"+alert_id);
	}
	
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) 
	{
		if (!cancelled && tag.startsWith("alert:")){
			int alert_id = -1;
			// For example "alert:1" gives 1, while a tag with no number after the colon leaves -1.
			try{alert_id = Integer.parseInt(tag.split(":")[1]);}
			catch (Exception e){}
			
		}
		else if (cancelled && tag.startsWith("alert:")){
			int alert_id = -1;
			try{alert_id = Integer.parseInt(tag.split(":")[1]);}
			catch (Exception e){}
			
		}
	}
	
	private void returnToTheMainScreen()
	{
		exiting = true;
		Intent intent1 = new Intent(this, MainScreen_cPro.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing main screen and finishes the activities
		// above it, instead of starting a new instance.
		intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent1);
	}

	/**
	 * The "none blocked" label is shown only when the list is empty; it is called after each
	 * fetch, block and unblock that changes the list.
	 */
	private void setVisibilityOfBlockedUsersList(){
		if (blocked_list.size() > 0)
			((TextView)findViewById(R.id.noblockedLabel)).setVisibility(View.GONE);
		else
			((TextView)findViewById(R.id.noblockedLabel)).setVisibility(View.VISIBLE);
	}
	
	private void needMainRelogin()
	{
		Intent returnIntent = new Intent(this, MainScreen_cPro.class);
		returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The result is set before finish() so that the caller's onActivityResult receives
		// RESULT_OK.
		setResult(RESULT_OK, returnIntent);
		returnIntent.putExtra("needRelogin", "1");
		exiting = true;
		finish();
	}
	
	public class BlockedListAdapter extends BaseAdapter {
		/**
		 * getItem and getItemId return fixed values, so rows are identified only by their position
		 * in blocked_list.
		 */
		public int getCount() { return blocked_list.size(); }
		public Object getItem(int position) {return null;}
		public long getItemId(int position) {return 0;}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
		
			if (convertView == null) {
				row = newView(position, parent);
			}
			else {
				row = convertView;
			}
			bindView(position, row);
			
			return(row);
		}
		
		private View newView(int position, ViewGroup parent) {
			return(getLayoutInflater().inflate(R.layout.cpro_blocked_user, parent, false));
		}
		
		private void bindView(final int position, final View row) {
			// Status 1 shows the unblock button and 2 shows the row's spinner; see
			// setUnblockButtonStatus.
			int busyStatus = 2;
			TextView nameLbl = (TextView)row.findViewById(R.id.nameLbl);
			TextView emailLabel = (TextView)row.findViewById(R.id.emailLabel);
			
			if (position < blocked_list.size()){
				String[] r = blocked_list.get(position).split(",");
				if (r.length >= 3){
					String u_name = Globals.hexToString(r[1]);
					String u_email = r[2];

					nameLbl.setText(u_name);
					emailLabel.setText(u_email);
					
					// A row whose id is in beingDeleted shows the spinner, so a recycled or
					// rebound row keeps its in-progress look.
					int user_id = Globals.parseBoundedInteger(r[0], -1, -1, Integer.MAX_VALUE);
					int status = (!beingDeleted.containsKey(user_id))?1:busyStatus;
					setUnblockButtonStatus(row, status);
				}
			}
			
			//unblockButton
			((Button)row.findViewById(R.id.unblockButton)).setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					unblockButtonTapped(position, row);
				}
			});
		}
		
	}
	
	/**
	 * Any status other than 1 hides the button and shows the progress holder.
	 */
	private void setUnblockButtonStatus(View row, int status){
		Button unblockButton = (Button)row.findViewById(R.id.unblockButton);
		RelativeLayout progressHolder = (RelativeLayout)row.findViewById(R.id.progressHolder);
		unblockButton.setVisibility((status == 1)?View.VISIBLE:View.INVISIBLE);
		progressHolder.setVisibility((status == 1)?View.GONE:View.VISIBLE);
	}
	
	private class FetchBlockedUsersTask extends AsyncTask<Void,Void,String>
	{
		@Override
		public void onPreExecute() {
		}
		
		@Override
		public String doInBackground(Void... params) 
		{
			HashMap<String,String> postData = new HashMap<String,String>();
			postData.put("u", Globals.cProAccount.user_id);
			postData.put("k", Globals.cProAccount.key);
			// Action "r" asks the server for the list, sent with the account id and key.
			postData.put("a", "r");
			String url = "https://" + Globals.REV_HTTP + "/a/b.x"; 
			String postResponse = cProHttp.makeRequest("POST", url, postData, false);
			return(postResponse);
		}
		@Override
		public void onPostExecute(String postResponse)
		{
			//result is in this form...
			//USERID#,name#,email:
			//or USERID#,name#,email::USERID#,name#,email:
			//break result into each separate user
			String[] entries = postResponse.replaceAll("^:","").replaceAll(":$","").split("::");
			//populate blocked list
			for(int i=0; i<entries.length; i++){
				String[] parts = entries[i].split(",");
				// Only entries with exactly three fields are kept, so an email that contains a
				// comma is dropped.
				if (parts.length == 3){
					blocked_list.add(entries[i]);
				}
			}
			//reset visibility of blockedList
			setVisibilityOfBlockedUsersList();
			
			//update listview
			blockedListAdapter.notifyDataSetChanged();
			((RelativeLayout)findViewById(R.id.dataDownloadOverlay)).setVisibility(View.GONE);

		}
	}
	
	private void blockUserButtonTapped(){
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Globals.removeKeyboards(this);
		String user_email = ((TextView)findViewById(R.id.input_email)).getText().toString();

		if (user_email.length() == 0 || !user_email.contains("@") || !user_email.contains(".") || user_email.startsWith("@")){
			displayAlert(1, "", "Please enter the email address of the user you'd like to block.", true, false);
		}
		else{
			// The button stays hidden until onPostExecute, so the same email can't be sent twice
			// while the request is running.
			hideShowBlockUserButton(true);
			(new BlockUserTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user_email);
		}
			
		
	}
	
	private void unblockButtonTapped(int i_blocked, View row){
		// The position was captured when the row was bound and may be stale after the list
		// changed, so it is bounds-checked first.
		if (i_blocked >= 0 && i_blocked < blocked_list.size()){
			String[] r = blocked_list.get(i_blocked).split(",");
			int user_id = -1;
			if (r.length >= 3){
				user_id = Globals.parseBoundedInteger(r[0], -1, -1, Integer.MAX_VALUE);
				// The id is recorded before the task starts, so rebinds during the request keep
				// showing the spinner.
				beingDeleted.put(user_id, 1);
			}
			// -1 means a short entry or an id that failed to parse; no request is sent then.
			if (user_id != -1){
				setUnblockButtonStatus(row, 2);
				(new UnblockUserTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user_id);
			}
		}
	}
	
	private class BlockUserTask extends AsyncTask<String,Void,String>
	{
		@Override
		public void onPreExecute() {
		}
		
		@Override
		public String doInBackground(String... params) 
		{ 
			String user_email = params[0];
			// Each failure is returned as "error:<message>"; onPostExecute checks that prefix and
			// shows the text after it.
			String result = "error:No users registered with this email address.";
			//get user_id
			String url = "https://" + Globals.CPA_HTTP + "/a/e2id.x?e=" + Globals.stringToHex(user_email);
			String htmlStr = FetchHttpData.fetch2(url);
			HashMap<String, String> response = Globals.parseJsonResponse(htmlStr);
			//check user id
			if (!response.containsKey("u")){
				result = "error:No users registered with this email address.";
			}
			else{
				String[] parts = response.get("u").split(",");
			
				// "u" must look like "15,<name>": a lone "15", or a value with an empty field such
				// as ",x", counts as not found.
				if (parts.length != 2 || "".equals(parts[0]) || "".equals(parts[1])){
					result = "error:No users registered with this email address.";
				}
				else if (parts[0].equals(Globals.cProAccount.user_id)){
					result = "error:You can't block yourself...";
				}
				else{
					String user_id = parts[0];
					// Only the first space-separated word of the name is kept and encoded again,
					// giving an entry in the same "id,name,email" form as the fetched list.
					String first_name = Globals.hexToString(parts[1]).split(" ")[0];
					String hex_first_name = Globals.stringToHex(first_name);
					// The success entry is set before the POST and is overwritten only by the
					// failure checks below.
					result = user_id + "," + hex_first_name + "," + user_email;
					
					//if user id check out, block user
					HashMap<String,String> postData = new HashMap<String,String>();
					postData.put("u", Globals.cProAccount.user_id);
					postData.put("k", Globals.cProAccount.key);
					postData.put("a", "b");
					postData.put("o", ""+user_id);
					postData.put("e", ""+user_email);
					postData.put("f", ""+hex_first_name);
					url = "https://" + Globals.REV_HTTP + "/a/b.x"; 
					String postResponse = cProHttp.makeRequest("POST", url, postData, false);
					
					// "already" is checked before "error", so a response containing both gives the
					// already-blocked message.
					if (postResponse == null || postResponse.length() == 0)
						result = "error:Unable to block this user. Please try again.";
					else if (postResponse.contains("already"))
						result = "error:This user is already on your blocked list.";
					else if (postResponse.contains("error"))
						result = "error:Unable to block this user. Please try again.";
				}
			}
			return(result);
		}
		
		@Override
		public void onPostExecute(String postResponse)
		{
			//if there was no error, execute non-error actions
			if (postResponse.startsWith("error:"))
				displayAlert(1, "", postResponse.replace("error:", ""), true, false);
			else{
				((TextView)findViewById(R.id.input_email)).setText("");
				String first_name = "This user";
				//parse string result, and add to blocked_list
				String[] parts = postResponse.split(",");	//parse the post response...
				// If the email holds a comma the entry is not added, but the alert still reports
				// the block, using "This user".
				if (parts.length == 3){
					blocked_list.add(postResponse);
					blockedListAdapter.notifyDataSetChanged();
					setVisibilityOfBlockedUsersList();
					first_name = Globals.hexToString(parts[1]);
				}

				displayAlert(1, "", first_name + " has been blocked from contacting you through cPro.", true, false);
			}
			// The block button comes back after both success and error.
			hideShowBlockUserButton(false);
		}
	}
	
	private class UnblockUserTask extends AsyncTask<Integer,Void,String>
	{
		/**
		 * The id is kept in a field because onPostExecute, on the UI thread, gets only the
		 * response string.
		 */
		int user_id = -1;
		
		@Override
		public void onPreExecute() {
		}
		
		@Override
		public String doInBackground(Integer... params) 
		{ 
			user_id = params[0];
			HashMap<String,String> postData = new HashMap<String,String>();
			postData.put("u", Globals.cProAccount.user_id);
			postData.put("k", Globals.cProAccount.key);
			postData.put("a", "u");
			postData.put("o", ""+user_id);
			String url = "https://" + Globals.REV_HTTP + "/a/b.x"; 
			String postResponse = cProHttp.makeRequest("POST", url, postData, false);
			return(postResponse);
		}
		
		@Override
		public void onPostExecute(String postResponse)
		{
			// The id is removed whatever the outcome; on failure the refresh below redraws the row
			// with its unblock button again.
			beingDeleted.remove(new Integer(user_id));
			if (postResponse == null || postResponse.length() == 0 || postResponse.contains("error")){
				blockedListAdapter.notifyDataSetChanged();
				displayAlert(1, "", "Unable to unblock this user. Please try again.", true, false);
				return;
			}
			String[] r;
			int index = -1;
			// The scan goes through the whole list and keeps the last match, so only one entry is
			// removed even if the id appears twice.
			for (int i_blocked=0; i_blocked < blocked_list.size(); i_blocked++){
				r = blocked_list.get(i_blocked).split(",");
				if (r.length >= 3){
					int b_user_id = Globals.parseBoundedInteger(r[0], -1, -1, Integer.MAX_VALUE);
					if (user_id == b_user_id)
						index = i_blocked;
				}
			}
			// -1 means no entry has this id any more, and the list is left as it is.
			if (index >= 0){
				blocked_list.remove(index);
				blockedListAdapter.notifyDataSetChanged();
				setVisibilityOfBlockedUsersList();
			}

		}
	}
}
