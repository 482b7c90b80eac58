/*
 * Shows the sign-in form and runs the login in two background steps. Pressing sign in with both
 * fields filled first ends any current session. FetchDataTask then downloads the login page and
 * hands its HTML to SignInTask, which calls PostFunctions.login with the trimmed email and
 * password. Results are reported through alert dialogs whose tags carry a number: 2 for empty
 * fields, 3 for a failed login and 4 for success. onDialogDone reacts to 2 and 4, and confirming
 * the success alert stores the account, saves it and finishes with RESULT_OK.
 */
package talmelia.pro.library.account;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import talmelia.pro.library.AMPView;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;

public class SignInPage extends Activity implements OnClickListener, OnDialogDoneListener {

	Button signIn, signUp, back;
	EditText pwrdField;
	ScrollView dataLayout;
	EditText usernameField;
	ProgressBar progress;

	String response = "";
	String response2 = "";
	SignInTask signinTask;
	FetchDataTask fetchTask;
	RelativeLayout progressLayout;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fetchTask = null;
		signinTask = null;
		setContentView(R.layout.post);

		dataLayout = (ScrollView) findViewById(R.id.dataLayout);
		progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
		progressLayout.setVisibility(View.GONE);

		back = (Button) findViewById(R.id.close);
		back.setOnClickListener(this);

		this.usernameField = (EditText) findViewById(R.id.getEmailText);
		this.pwrdField = (EditText) findViewById(R.id.getPasswordText);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		this.signIn = (Button) findViewById(R.id.signIn);
		this.signIn.setOnClickListener(this);

		this.progress = (ProgressBar) findViewById(R.id.progressSignIn);
		this.progress.setVisibility(View.GONE);
		
		this.signUp = (Button) findViewById(R.id.signUp);
		this.signUp.setOnClickListener(this);
		
		Button pwdReset = (Button) findViewById(R.id.pwdReset);
		pwdReset.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling with interruption also keeps onPostExecute from running. A task that
		// completes after the screen closes therefore neither starts the next task nor opens a
		// dialog on a destroyed activity.
		if (fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
			fetchTask.cancel(true);
		}
		
		if (signinTask != null && signinTask.getStatus() != AsyncTask.Status.FINISHED) {
			signinTask.cancel(true);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.close) {
			finish();
		}

		else if (id == R.id.signIn) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					this.usernameField.getWindowToken(), 0);

			// The spinner replaces the button before the fields are checked; when a field is
			// empty, confirming alert 2 swaps them back in onDialogDone.
			this.signIn.setVisibility(View.GONE);
			this.progress.setVisibility(View.VISIBLE);
			if (this.usernameField.getText().toString().length() == 0
					|| this.pwrdField.getText().toString().length() == 0) {
				displayAlert(2, "Craigslist account", "Please enter your email address and password", true, false);
			}

			else {
				// With both fields filled, the small spinner is undone and the whole form is
				// hidden behind the full-screen progress layout, which only a failed login reveals
				// again.
				this.signIn.setVisibility(View.VISIBLE);
				this.progress.setVisibility(View.GONE);

				dataLayout.setVisibility(View.GONE);
				progressLayout.setVisibility(View.VISIBLE);

				// Ends the previous session with the server before the new login starts.
				PostFunctions.logout();

				fetchTask = new FetchDataTask();

				fetchTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
		} else if (id == R.id.signUp) {
			Intent webViewIntent = new Intent(this, AMPView.class);
			webViewIntent.putExtra("url",
					"https://accounts.craigslist.org/signup");
			startActivity(webViewIntent);
		}
		else if (id == R.id.pwdReset) {
			Intent webViewIntent = new Intent(this, AMPView.class);
			webViewIntent.putExtra("url",
					"https://accounts.craigslist.org/reset");
			startActivity(webViewIntent);
		}
	}

	/**
	 * Runs only after the success alert is confirmed. The email is matched case-insensitively,
	 * each match gets the new password, and the last matching index becomes selected; with no
	 * match a new account is appended and selected. For saved emails "ab" and "cd" and input "CD",
	 * entry 1 gets the password and selectedAccount becomes 1.
	 */
	public void goToAccountsList() {
		String uname = this.usernameField.getText().toString().trim();
		String pwd = this.pwrdField.getText().toString().trim();

		int accountUpdatedId = -1;
		for (int i = 0; i < Globals.accounts.size(); i++) {
			if (Globals.accounts.get(i).email.equalsIgnoreCase(uname)) {
				Globals.accounts.get(i).password = pwd;
				accountUpdatedId = i;
			}
		}

		if (accountUpdatedId == -1) {
			Globals.accounts.add(new UserAccount(uname, pwd));
			Globals.selectedAccount = Globals.accounts.size() - 1;
		} else
			Globals.selectedAccount = accountUpdatedId;
		

		// The list and the selected index are saved separately through SettingsGlobals.
		SettingsGlobals.saveAccounts(this);
		SettingsGlobals.savePostingAccountId(this);

		Intent returnIntent = new Intent();
		returnIntent.putExtra("openPostClass", "yes");
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * The numeric id travels in the fragment tag as "alert:N", which onDialogDone parses back.
	 */
	private void displayAlert(int alert_id, String title, String message,
			boolean hasOkButton, boolean hasCancelButton) {

		AlertDialogFragment adf = AlertDialogFragment.newInstance(title,
				message, hasOkButton, hasCancelButton);

		FragmentTransaction ft = getFragmentManager().beginTransaction();

		adf.show(ft, "alert:" + alert_id);
	}

	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {

		// Only confirmed dialogs are handled, and a tag whose number does not parse leaves
		// alert_id at -1 so nothing happens. Alert 3 has no case, so a failed login only closes
		// the dialog over the form that is already visible again.
		if (cancelled == false && tag.startsWith("alert:")) {
			int alert_id = -1;
			try {
				alert_id = Integer.parseInt(tag.split(":")[1]);
			} catch (Exception e) {
			}

			if (alert_id >= 0) {
				switch (alert_id) {
				case 2:
					this.progress.setVisibility(View.GONE);
					this.signIn.setVisibility(View.VISIBLE);
				break;

				case 4:
					goToAccountsList();
				break;
				}
			}
		}
	}

	private class SignInTask extends AsyncTask<String, Void, String> {

		public void onPreExecute() {

		}

		@Override
		public String doInBackground(String... params) {

			// params[0] is the login page HTML produced by FetchDataTask.
			String dataStr = params[0].trim();
			String username = usernameField.getText().toString().trim();
			String password = pwrdField.getText().toString().trim();

			String resp = PostFunctions.login(dataStr, username, password);
			return resp;
		}

		public void onPostExecute(String result) {

			// A null result means the post failed or returned status 300 or above. A page
			// containing "incorrect" is taken as rejected credentials, and any other page counts
			// as success.
			if (result != null) {
				if (result.contains("incorrect")) {
					dataLayout.setVisibility(View.VISIBLE);
					progressLayout.setVisibility(View.GONE);
					displayAlert(3, "Login Failed",
							"The sign-in information you entered is incorrect. Please try again.",
							true, false);
				}
				else {
					displayAlert(4, "", usernameField.getText().toString() + " account has been successfully validated.", true, false);
				}
			} else {
				dataLayout.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.GONE);
				displayAlert(3, "Login Failed",
						"Unable to reach the server. Please check your connection and try again.",
						true, false);
			}
		}
	}
	
	private class FetchDataTask extends AsyncTask<Void, Void, String> {

		public void onPreExecute() {

		}

		@Override
		public String doInBackground(Void... arg) {			
			// The page is fetched with the app's user agent, and login later splits the text on
			// newlines to find its hidden inputs.
			String dataStr = FetchHttpData.fetch_withUserAgent("https://accounts.craigslist.org/login",
					Globals.userAgent, "\n");

			return dataStr;
		}

		public void onPostExecute(String dataStr) {
			// Starting the login from onPostExecute means it begins only after the page has
			// arrived; keeping the task in signinTask lets onDestroy cancel it.
			signinTask = new SignInTask();

			signinTask
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataStr);
		}
	}

}
