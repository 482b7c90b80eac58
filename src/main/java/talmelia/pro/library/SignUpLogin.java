/*
 * Runs one activity whose screens handle account sign-up, login, password reset, username recovery
 * and email-validation checks, chosen by the integer "type" extra and switched later by button
 * clicks. onCreate picks the starting view; onClick routes each button either to displayType,
 * which shows one holder layout, or to a submit method. Each submit method validates its input,
 * swaps its button for a progress bar and starts an AsyncTask; the task's onPostExecute calls the
 * matching process method. That method then shows an error, updates Globals.cProAccount, or shows
 * an alert whose dismissal (onDialogDone) ends the activity with a result. The terminating flag is
 * shared by all paths, so late network callbacks can skip the UI once the activity is finishing.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.widget.AppCompatCheckBox;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import talmelia.pro.library.account.MyProfile_cPro;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;

import java.util.HashMap;

/**
 * Implements OnDialogDoneListener so that alerts shown here report back through onDialogDone,
 * keyed by the "alert:<id>" fragment tag.
 */
public class SignUpLogin extends Activity implements View.OnClickListener, OnDialogDoneListener {

    /**
     * Current screen: 1 join, 2 login, 3 password reset, 4 email validation, 5 relogin, 6 forgot
     * username. UrlLoadTask reads it to decide whether to handle its response.
     */
    private int display_type = 0;
    /**
     * Copied into the "return_code" result extra by returnToMainScreen. It stays 0 unless a
     * success path first sets it to success_return_code.
     */
    private int return_code = 0;
    /**
     * Caller-supplied code that is reported back only after a successful sign-up, login or
     * confirmed email validation.
     */
    private int success_return_code = 0;
    /**
     * Set before every finish() call. Async callbacks check it so they do not process responses
     * for an activity that is closing.
     */
    private boolean terminating = false;

    /**
     * The sign-up form values are kept here between registerNewUser and processSignupResponse,
     * which copies them into Globals.cProAccount only after the server accepts them.
     */
    private String cached_full_name = "";
    private String cached_username = "";
    private String cached_password = "";
    /**
     * Also written by the password-reset and forgot-username submits, so their server messages can
     * name the address the user typed.
     */
    private String cached_email = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cpro_signup);

        ((Button) findViewById(R.id.joinSubmitButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.loginSubmitButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.passwordSubmitButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.forgotUsernameSubmitButton)).setOnClickListener(this);

        ((Button) findViewById(R.id.joinLoginButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.loginSignupButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.loginForgotPassword)).setOnClickListener(this);
        ((Button) findViewById(R.id.passwordForgotUsernameButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.forgotUsernameForgotPasswordButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.passwordLoginButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.forgotUsernameLoginButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.validateAccountSettingsButton)).setOnClickListener(this);

        ((ImageButton) findViewById(R.id.exit)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.loginExit)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.passwordExit)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.validateExit)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.forgotUsernameExit)).setOnClickListener(this);

        TextView footer_txt = (TextView) findViewById(R.id.joinFooterText);
        footer_txt.setMovementMethod(LinkMovementMethod.getInstance());

        String email = "";
        String top_message = "";
        String validationToActivateStr = "";
        // All extras are optional. Without them display_type stays 0, which fails the range check
        // below.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            display_type = extras.getInt("type", 0);
            email = extras.getString("email", "");
            top_message = extras.getString("top_message", "");
            success_return_code = extras.getInt("success_return_code", 0);
            // The fallback text is inserted after "enable " in the validation message built by
            // initializeEmailValidationAlert.
            validationToActivateStr = extras.getString("activation_type", "communications with others");
        }
        // Only types 1 to 4 may open the activity. Types 5 and 6 are never accepted here, and 6 is
        // reached only through the forgot-username button. After finish() the method still runs,
        // but terminating is set so network results are ignored.
        if (display_type < 1 || display_type > 4) {
            terminating = true;
            finish();
        }

        displayType(display_type);

        // A prefilled email is used only on the join form. The other forms read their own email
        // fields.
        if (email.length() > 0 && display_type == 1) {
            ((EditText) findViewById(R.id.input_email)).setText(email);
        }

        if (top_message.length() > 0) {
            topMessage(display_type, top_message);
        }

        // The soft keyboard is kept hidden on every starting screen except login. displayType(2)
        // may move focus to the password field when a username is already known.
        if (display_type != 2) {
            Window window = getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // On the validation screen, the status label is filled in first. Then a background check
        // asks the server whether the email is already validated, which can close the activity at
        // once.
        if (display_type == 4) {
            // Shows a generic phrase when the account has no stored email yet, so the label never
            // reads as an empty line.
            String emailStr = Globals.cProAccount.email.length() > 0 ? Globals.cProAccount.email : "Your email address";
            initializeEmailValidationAlert(validationToActivateStr, emailStr);
            if (display_type == 4) {
                new EmailValidationCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Writes the validation instructions into the type-4 top message and marks the address as not
     * validated. The input holder stays hidden until revealEmailValidationNeededView runs.
     */
    private void initializeEmailValidationAlert(String enableStr, String emailAddress) {
        topMessage(4, "Please follow the instructions in the email sent to you to validate your email address and enable " + enableStr +
                ".\n\nPlease check your Junk / Spam email folder if you don't see the validation email in your Inbox before requesting a new validation email. Use the Account Settings button below if you would like to either change the email address or request another validation email.");
        ((TextView) findViewById(R.id.validateEmailLabel)).setText(emailAddress + "\nnot validated");
    }

    @Override
    public void onClick(View v) {
        // Each exit button finishes without setting a result. Execution still falls through to the
        // if/else chain below, but no exit id matches any of its branches.
        if (v.getId() == R.id.exit || v.getId() == R.id.loginExit || v.getId() == R.id.passwordExit || v.getId() == R.id.validateExit || v.getId() == R.id.forgotUsernameExit) {
            terminating = true;
            finish();
        }
        // Navigation buttons only change display_type and redraw. The submit buttons further down
        // start validation and a network request.
        if (v.getId() == R.id.joinLoginButton || v.getId() == R.id.passwordLoginButton || v.getId() == R.id.forgotUsernameLoginButton) {
            display_type = 2;
            displayType(display_type);
        } else if (v.getId() == R.id.loginSignupButton) {
            display_type = 1;
            displayType(display_type);
        } else if (v.getId() == R.id.passwordForgotUsernameButton) {
            display_type = 6;
            displayType(display_type);
        } else if (v.getId() == R.id.loginForgotPassword || v.getId() == R.id.forgotUsernameForgotPasswordButton) {
            display_type = 3;
            displayType(display_type);
        } else if (v.getId() == R.id.validateAccountSettingsButton) {
            redirectToMyProfile();
        } else if (v.getId() == R.id.joinSubmitButton) {
            submitButton_newAccount();
        } else if (v.getId() == R.id.loginSubmitButton) {
            submitButton_login();
        } else if (v.getId() == R.id.passwordSubmitButton) {
            submitButton_passwordReset();
        } else if (v.getId() == R.id.forgotUsernameSubmitButton) {
            submitButton_forgotUsername();
        }
    }

    /**
     * Hides all six holders and then shows the one for the given type. Any other value leaves
     * every holder hidden. It also clears error text and restores the join submit button (index
     * 1), whatever the type.
     */
    private void displayType(int type) {
        ((RelativeLayout) findViewById(R.id.joinHolder)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) findViewById(R.id.loginHolder)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) findViewById(R.id.passwordHolder)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) findViewById(R.id.forgotUsernameHolder)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) findViewById(R.id.validateHolder)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) findViewById(R.id.reloginHolder)).setVisibility(View.INVISIBLE);
        clearErrorMessages();
        showHideSubmitButton(1, true);
        switch (type) {
            case 1:
                ((RelativeLayout) findViewById(R.id.joinHolder)).setVisibility(View.VISIBLE);
                break;
            case 2:
                ((RelativeLayout) findViewById(R.id.loginHolder)).setVisibility(View.VISIBLE);
                // When a username is already stored on the account, it is prefilled and focus
                // moves to the password field.
                if (Globals.cProAccount.username.length() > 0) {
                    ((TextView) findViewById(R.id.login_input_username)).setText(Globals.cProAccount.username);
                    ((TextView) findViewById(R.id.login_input_password)).requestFocus();
                }
                break;
            case 3:
                ((RelativeLayout) findViewById(R.id.passwordHolder)).setVisibility(View.VISIBLE);
                break;
            case 4:
                ((RelativeLayout) findViewById(R.id.validateHolder)).setVisibility(View.VISIBLE);
                break;
            case 5:
                ((RelativeLayout) findViewById(R.id.reloginHolder)).setVisibility(View.VISIBLE);
                break;
            case 6:
                ((RelativeLayout) findViewById(R.id.forgotUsernameHolder)).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Covers indices 1 to 3 of errorMessage only: join, login and password reset. The
     * forgot-username error field is not handled here.
     */
    private void clearErrorMessages() {
        for (int i = 1; i <= 3; ++i) {
            errorMessage(i, "");
        }
    }

    /**
     * Indices: 1 join, 2 login, 3 password reset. Any other value does nothing. An empty message
     * collapses the view with GONE instead of leaving blank space.
     */
    private void errorMessage(int type, String messageStr) {
        TextView error_message = null;
        switch (type) {
            case 1:
                error_message = (TextView) findViewById(R.id.errorMessage);
                break;
            case 2:
                error_message = (TextView) findViewById(R.id.loginErrorMessage);
                break;
            case 3:
                error_message = (TextView) findViewById(R.id.passwordErrorMessage);
                break;
        }
        if (error_message != null) {
            if (messageStr.length() == 0) {
                error_message.setVisibility(View.GONE);
            } else {
                error_message.setText(messageStr);
                error_message.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses the same numbering as displayType, except 5, which has no top message. An empty string
     * hides the view with INVISIBLE, so its space is kept.
     */
    private void topMessage(int type, String messageStr) {
        TextView error_message = null;
        switch (type) {
            case 1:
                error_message = (TextView) findViewById(R.id.topMessage);
                break;
            case 2:
                error_message = (TextView) findViewById(R.id.loginTopMessage);
                break;
            case 3:
                error_message = (TextView) findViewById(R.id.passwordTopMessage);
                break;
            case 4:
                error_message = (TextView) findViewById(R.id.validateTopMessage);
                break;
            case 6:
                error_message = (TextView) findViewById(R.id.forgotUsernameTopMessage);
                break;
        }
        if (error_message != null) {
            if (messageStr.length() == 0) {
                error_message.setVisibility(View.INVISIBLE);
            } else {
                error_message.setText(messageStr);
                error_message.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Indices differ from displayType: 1 join, 2 login, 3 password reset, 4 forgot username.
     * Showing restores the button and bottom bar and hides the progress bar. Hiding does the
     * opposite, so one request cannot be submitted twice while it is in progress.
     */
    private void showHideSubmitButton(int type, boolean shouldShow) {
        Button subButton = null;
        ProgressBar subProgress = null;
        RelativeLayout subBottomBar = null;
        switch (type) {
            case 1:
                subButton = (Button) findViewById(R.id.joinSubmitButton);
                subProgress = (ProgressBar) findViewById(R.id.joinProgress);
                subBottomBar = (RelativeLayout) findViewById(R.id.bottomBar);
                break;
            case 2:
                subButton = (Button) findViewById(R.id.loginSubmitButton);
                subProgress = (ProgressBar) findViewById(R.id.loginProgress);
                subBottomBar = (RelativeLayout) findViewById(R.id.loginBottomBar);
                break;
            case 3:
                subButton = (Button) findViewById(R.id.passwordSubmitButton);
                subProgress = (ProgressBar) findViewById(R.id.passwordProgress);
                subBottomBar = (RelativeLayout) findViewById(R.id.passwordBottomBar);
                break;
            case 4:
                subButton = (Button) findViewById(R.id.forgotUsernameSubmitButton);
                subProgress = (ProgressBar) findViewById(R.id.forgotUsernameProgress);
                subBottomBar = (RelativeLayout) findViewById(R.id.forgotUsernameBottomBar);
                break;
        }
        if (subButton != null) {
            subButton.setVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE);
        }
        if (subBottomBar != null) {
            // The bottom bar uses GONE while hidden, unlike the button, which uses INVISIBLE.
            subBottomBar.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
        if (subProgress != null) {
            subProgress.setVisibility(!shouldShow ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The back key closes the activity like the exit buttons, with no result set. Every other key
     * is handled by the default behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            terminating = true;
            finish();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Reports RESULT_OK with return_code sent as a string extra. A caller that never got
     * success_return_code receives "0".
     */
    public void returnToMainScreen() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("return_code", "" + return_code);
        setResult(RESULT_OK, returnIntent);
        terminating = true;
        finish();
    }

    /**
     * The alert id is stored in the fragment tag, for example "alert:1", and onDialogDone parses
     * it back.
     */
    private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
        AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
        adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
    }

    private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, String cancelButtonTitle) {
        AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, cancelButtonTitle);
        adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
    }

    @Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
        // Confirmed alerts only. For "alert:2", split(":")[1] is "2", so id 2 shows the join view
        // and id 1 returns the result and finishes. A malformed tag leaves the id at -1 and
        // nothing happens.
        if (!cancelled && tag.startsWith("alert:")) {
            int alert_id = -1;
            try {
                alert_id = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception e) {
            }
            if (alert_id >= 0) {
                switch (alert_id) {
                    case 1:
                        returnToMainScreen();
                        break;
                    case 2:
                        display_type = 1;
                        displayType(display_type);
                        break;
                }
            }
        }
        if (cancelled && tag.startsWith("alert:")) {
            int alert_id = -1;
            try {
                alert_id = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception e) {
            }
            if (alert_id >= 0) {
                switch (alert_id) {
                }
            }
        }
    }

    /**
     * Checks fields in a fixed order and reports only the first failure. For example, "abc12"
     * passes the letters-and-digits rule and then fails the seven-character minimum. The email
     * check only requires an '@' and a '.' somewhere in the text.
     */
    private void validateSubmitFields() {
        Globals.hide_keyboard(this);
        RelativeLayout joinHolder = (RelativeLayout) findViewById(R.id.joinHolder);
        EditText input_username = (EditText) joinHolder.findViewById(R.id.input_username);
        EditText input_password = (EditText) joinHolder.findViewById(R.id.input_password);
        EditText input_email = (EditText) joinHolder.findViewById(R.id.input_email);
        EditText input_full_name = (EditText) joinHolder.findViewById(R.id.input_full_name);
        TextView error_message = (TextView) joinHolder.findViewById(R.id.errorMessage);
        AppCompatCheckBox check_box = (AppCompatCheckBox) findViewById(R.id.agree_checkbox);
        AppCompatCheckBox check_box2 = (AppCompatCheckBox) findViewById(R.id.agree_checkbox2);

        String username = input_username.getText().toString();
        String password = input_password.getText().toString();
        String email = input_email.getText().toString();
        String full_name = input_full_name.getText().toString();

        String errorText = "";
        if (username.length() == 0) {
            errorText = "Please enter a username you would like to use.";
        } else if (password.length() == 0) {
            errorText = "Please enter a password.";
        } else if (email.length() == 0 || !email.contains("@") || !email.contains(".")) {
            errorText = "Please enter your email address.";
        } else if (email.length() > 250) {
            errorText = "Your email should be shorter than 250 characters.";
        } else if (!username.matches("[a-zA-Z0-9]+")) {
            errorText = "Please use only letters and numbers in your username.";
        } else if (username.length() < 7) {
            errorText = "Your username should be at least 7 characters long.";
        } else if (full_name.length() < 4) {
            errorText = "Please enter your full name (first and last name).";
        } else if (username.length() > 250) {
            errorText = "Your username should be shorter than 250 characters.";
        } else if (password.length() < 8) {
            errorText = "Your password should be at least 8 characters long.";
        } else if (!check_box.isChecked()) {
            errorText = "Please read and accept our Terms of Use to register with cPro Marketplace.";
        } else if (!check_box2.isChecked()) {
            errorText = "Please confirm that you are at least 18 years old.";
        }
        error_message.setText(errorText);
        error_message.setVisibility(errorText.length() == 0 ? View.GONE : View.VISIBLE);

        // Only when every check passes is the join button swapped for its progress bar and the
        // registration request sent.
        if (errorText.length() <= 0) {
            showHideSubmitButton(1, false);
            registerNewUser(username, password, email, full_name);
        }
    }

    /**
     * Uses alert id 1, so pressing OK goes through returnToMainScreen and closes the activity with
     * the current return_code.
     */
    public void finishWithAlert(String alertMsg) {
        displayAlert(1, "", alertMsg, true, false);
    }

    private void redirectToMyProfile() {
        Intent intent = new Intent(this, MyProfile_cPro.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Opens the profile screen for changing the email or asking for a new validation email.
        // This activity handles no result for request code 9024.
        startActivityForResult(intent, 9024);
    }

    private void submitButton_newAccount() {
        validateSubmitFields();
    }

    /**
     * Caches the form values, then builds a key=value list joined by the "#_$^" separator, passes
     * it through Globals.stringToHex and sends it as the p query parameter. The reply reaches
     * processSignupResponse through UrlLoadTask.
     */
    private void registerNewUser(String s_username, String s_password, String email, String full_name) {
        cached_full_name = full_name;
        cached_username = s_username;
        cached_password = s_password;
        cached_email = email;
        String city_name = Globals.searchLocation != null && Globals.searchLocation.city_name != null ? Globals.searchLocation.city_name : "";
        String user_location = Globals.deviceLatitude + "," + Globals.deviceLongitude;
        String gps_location = "";
        // The GPS value is sent only when either coordinate is more than 0.01 from zero.
        // Coordinates of 0,0 count as having no fix, so the "gl" key is left out.
        if (Math.abs(Globals.deviceLatitude) > 0.01 || Math.abs(Globals.deviceLongitude) > 0.01) {
            gps_location = Globals.deviceLatitude + "," + Globals.deviceLongitude;
        }
        // If both device coordinates are within 0.1 of zero and the search location has a nonzero
        // coordinate, ul uses the search location. For example, device 0.0,0.0 with search
        // 40.7,-74.0 sends ul=40.7,-74.0 and no gl.
        if (Globals.searchLocation != null && Math.abs(Globals.deviceLatitude) < 0.1 && Math.abs(Globals.deviceLongitude) < 0.1) {
            if (Globals.searchLocation != null && (Math.abs(Globals.searchLocation.latitude) > 0.01 || Math.abs(Globals.searchLocation.longitude) > 0.01)) {
                user_location = Globals.searchLocation.latitude + "," + Globals.searchLocation.longitude;
            }
        }
        String sepStr = "#_$^";
        String paramStr =
                "se=" + email + sepStr +
                        "sn=" + full_name + sepStr +
                        "su=" + s_username + sepStr +
                        "sp=" + s_password + sepStr +
                        "ul=" + user_location + sepStr +
                        "cs=" + city_name + sepStr;
        if (Globals.device_id.length() > 0) {
            paramStr += "ud=" + Globals.device_id + sepStr;
        }
        if (gps_location.length() > 0) {
            paramStr += "gl=" + gps_location + sepStr;
        }
        String hex_paramStr = Globals.stringToHex(paramStr);
        String url = "https://" + Globals.CPA_HTTP + "/a/n.x?p=" + hex_paramStr;
        new UrlLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Success needs no "error" key plus user_id, session_id and a positive expiration_time. The
     * account is then filled from the reply and the cached form values, saved, and alert 1 is
     * shown. Any other reply leaves the form open with a message.
     */
    private void processSignupResponse(String htmlStr) {
        if (!terminating) {
            HashMap<String, String> response = Globals.parseJsonResponse(htmlStr);
            // The join button is restored before the reply is examined, so the user can retry
            // after either failure branch.
            showHideSubmitButton(1, true);
            if (!response.containsKey("error") && response.containsKey("user_id") && response.containsKey("session_id") && response.containsKey("expiration_time")) {
                String cpro_session_id = response.get("session_id");
                // The expiration value goes through parseBoundedLong with a lower bound of 0. The
                // result must be above zero, as checked below, before any account data is written.
                Long cpro_session_id_timestamp = Globals.parseBoundedLong(response.get("expiration_time"), 0L, 0L, Long.MAX_VALUE);
                String cpro_user_id = response.get("user_id");
                String cpro_key = "";
                if (response.containsKey("key")) {
                    cpro_key = response.get("key");
                }
                if (cpro_session_id.length() > 0 && cpro_session_id_timestamp > 0 && cpro_user_id.length() > 0) {
                    Globals.cProAccount.session_id = cpro_session_id;
                    Globals.cProAccount.session_id_timestamp = cpro_session_id_timestamp;
                    Globals.cProAccount.user_id = cpro_user_id;
                    Globals.cProAccount.key = cpro_key;
                    Globals.cProAccount.full_name = cached_full_name;
                    Globals.cProAccount.username = cached_username;
                    Globals.cProAccount.password = cached_password;
                    Globals.cProAccount.email = cached_email;
                    // A new account always starts unvalidated and without a photo. The validation
                    // screen (type 4) later checks the server for the real status.
                    Globals.cProAccount.email_validated = 0;
                    Globals.cProAccount.has_photo = 0;
                    Globals.cProAccount.city_state = Globals.searchLocation != null && Globals.searchLocation.city_name != null ? Globals.searchLocation.city_name : "";
                    SettingsGlobals.saveCProSessionInformation(this);
                    // Runs after the new session has been saved, so the previous account list is
                    // emptied only once sign-up has succeeded.
                    removeOriginalCraigslistAccount();
                    // Set before finishWithAlert, because the result is built only when alert 1 is
                    // confirmed.
                    return_code = success_return_code;
                    finishWithAlert("Please check your email for email validation instructions. Check your Junk / Spam email folders if you don't see the cPro activation email in your Inbox. You will be able to post and communicate with other cPro users after you validate your email address.");
                } else {
                    errorMessage(1, "cPro server is not responding. Please try again in a few minutes.");
                }
            } else {
                errorMessage(1, response.containsKey("error") ? response.get("error") : "cPro server is not responding. Please try again in a few minutes.");
            }
        }
    }

    /**
     * Empties Globals.accounts and saves the change. It writes nothing when the list is already
     * empty.
     */
    private void removeOriginalCraigslistAccount() {
        if (Globals.accounts.size() > 0) {
            Globals.accounts.clear();
            SettingsGlobals.saveAccounts(this);
        }
    }

    /**
     * Swaps the "checking" placeholder for the validation input fields once the server says the
     * email is not yet validated.
     */
    public void revealEmailValidationNeededView() {
        ((RelativeLayout) findViewById(R.id.checkingEmailValidationHolder)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.validateInputFieldsHolder)).setVisibility(View.VISIBLE);
    }

    /**
     * Only checks that both fields are non-empty. The credentials go to
     * Globals.loginToCProMarketplace on a background thread through LoginTask.
     */
    private void submitButton_login() {
        Globals.hide_keyboard(this);
        RelativeLayout loginHolder = (RelativeLayout) findViewById(R.id.loginHolder);
        EditText input_username = (EditText) loginHolder.findViewById(R.id.login_input_username);
        EditText input_password = (EditText) loginHolder.findViewById(R.id.login_input_password);
        TextView error_message = (TextView) loginHolder.findViewById(R.id.loginErrorMessage);

        String username = input_username.getText().toString();
        String password = input_password.getText().toString();

        String errorText = "";
        if (username.length() == 0) {
            errorText = "Please enter your cPro Marketplace username.";
        } else if (password.length() == 0) {
            errorText = "Please enter your password.";
        }
        error_message.setText(errorText);
        error_message.setVisibility(errorText.length() == 0 ? View.GONE : View.VISIBLE);
        if (errorText.length() <= 0) {
            showHideSubmitButton(2, false);
            new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username, password);
        }
    }

    /**
     * Success requires the reply to start with "ok". For example, "ERROR:Bad password" shows "Bad
     * password", any other text is shown as it is, and an empty reply shows the generic login
     * error.
     */
    private void processLoginResponse(String responseStr) {
        showHideSubmitButton(2, true);
        String errorMsg = "";
        if (responseStr.startsWith("ERROR:") || !responseStr.startsWith("ok")) {
            errorMsg = responseStr.replaceAll("^ERROR:", "");
            if (errorMsg.length() == 0) {
                errorMsg = "Login error. Please try again.";
            }
        }
        if (errorMsg.length() > 0) {
            RelativeLayout loginHolder = (RelativeLayout) findViewById(R.id.loginHolder);
            TextView error_message = (TextView) loginHolder.findViewById(R.id.loginErrorMessage);
            error_message.setText(errorMsg);
            error_message.setVisibility(View.VISIBLE);
        } else {
            return_code = success_return_code;
            returnToMainScreen();
        }
    }

    /**
     * The email is cached before validation so that processPasswordResponse can put it into server
     * messages.
     */
    private void submitButton_passwordReset() {
        Globals.hide_keyboard(this);
        RelativeLayout passwordHolder = (RelativeLayout) findViewById(R.id.passwordHolder);
        EditText password_input_email = (EditText) passwordHolder.findViewById(R.id.password_input_email);
        TextView error_message = (TextView) passwordHolder.findViewById(R.id.passwordErrorMessage);

        String email = password_input_email.getText().toString();
        cached_email = email;

        String errorText = "";
        if (email.length() == 0 || !email.contains("@") || !email.contains(".")) {
            errorText = "Please enter your email address.";
        } else if (email.length() > 250) {
            errorText = "Your email should be shorter than 250 characters.";
        }
        error_message.setText(errorText);
        error_message.setVisibility(errorText.length() == 0 ? View.GONE : View.VISIBLE);
        if (errorText.length() <= 0) {
            showHideSubmitButton(3, false);
            new PasswordResetTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email);
        }
    }

    /**
     * An "error" key, a "result" that does not start with "ok", or a reply with neither key all
     * count as failures. An empty error string is replaced with the generic connection message.
     */
    private void processPasswordResponse(String responseStr) {
        showHideSubmitButton(3, true);
        HashMap<String, String> response = Globals.parseJsonResponse(responseStr);
        String errorMsg = "";
        if (response.containsKey("error")) {
            errorMsg = response.get("error");
            if (errorMsg.length() == 0) {
                errorMsg = "Connection error. Please try again.";
            }
        } else if (response.containsKey("result")) {
            String result = response.get("result");
            if (!result.startsWith("ok")) {
                errorMsg = "Connection error. Please try again.";
            }
        } else {
            errorMsg = "Connection error. Please try again.";
        }
        if (errorMsg.length() > 0) {
            errorMsg = errorMsg.replace(" using this email", " using " + cached_email);
            // Messages containing "will be able" use alert 2 and keep the activity open on the
            // join view. All other outcomes, including success, use alert 1 and close the
            // activity.
            if (errorMsg.contains("will be able")) {
                // Alert 2 switches back to the sign-up view once dismissed
                displayAlert(2, "", errorMsg, true, false);
            } else {
                finishWithAlert(errorMsg);
            }
        } else {
            finishWithAlert("Please check your email for password reset instructions. Check your Junk / Spam email folder if you don't see an email from cPro Marketplace in your Inbox in about 5 to 10 minutes.");
        }
    }

    /**
     * Works like the password-reset submit, but uses the forgot-username fields and index 4 of
     * showHideSubmitButton.
     */
    private void submitButton_forgotUsername() {
        Globals.hide_keyboard(this);
        RelativeLayout forgotUsernameHolder = (RelativeLayout) findViewById(R.id.forgotUsernameHolder);
        EditText forgot_username_input_email = (EditText) forgotUsernameHolder.findViewById(R.id.forgot_username_input_email);
        TextView error_message = (TextView) forgotUsernameHolder.findViewById(R.id.forgotUsernameErrorMessage);

        String email = forgot_username_input_email.getText().toString();
        cached_email = email;

        String errorText = "";
        if (email.length() == 0 || !email.contains("@") || !email.contains(".")) {
            errorText = "Please enter your email address.";
        } else if (email.length() > 250) {
            errorText = "Your email should be shorter than 250 characters.";
        }
        error_message.setText(errorText);
        error_message.setVisibility(errorText.length() == 0 ? View.GONE : View.VISIBLE);
        if (errorText.length() <= 0) {
            showHideSubmitButton(4, false);
            new UsernameEmailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email);
        }
    }

    /**
     * Uses the same reply rules as processPasswordResponse. Only the success message differs.
     */
    private void processUsernameEmailResponse(String responseStr) {
        showHideSubmitButton(4, true);
        HashMap<String, String> response = Globals.parseJsonResponse(responseStr);
        String errorMsg = "";
        if (response.containsKey("error")) {
            errorMsg = response.get("error");
            if (errorMsg.length() == 0) {
                errorMsg = "Connection error. Please try again.";
            }
        } else if (response.containsKey("result")) {
            String result = response.get("result");
            if (!result.startsWith("ok")) {
                errorMsg = "Connection error. Please try again.";
            }
        } else {
            errorMsg = "Connection error. Please try again.";
        }
        if (errorMsg.length() > 0) {
            errorMsg = errorMsg.replace(" using this email", " using " + cached_email);
            if (errorMsg.contains("will be able")) {
                // Alert 2 switches back to the sign-up view once dismissed
                displayAlert(2, "", errorMsg, true, false);
            } else {
                finishWithAlert(errorMsg);
            }
        } else {
            finishWithAlert("Your username has been emailed to your email address. Please check your Junk / Spam email folder if you don't see an email from cPro Marketplace in your Inbox in about 5 to 10 minutes.");
        }
    }

    /**
     * Fetches the given URL off the main thread. The reply is handled only if the join screen
     * (display_type 1) is still current, so it is dropped if the user has moved to another view
     * meanwhile.
     */
    public class UrlLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String url = strings[0];
            String result = FetchHttpData.fetch2(url);
            return result;
        }

        @Override
        protected void onPostExecute(String htmlResponse) {
            switch (display_type) {
                case 1:
                    processSignupResponse(htmlResponse);
                    break;
            }
        }
    }

    /**
     * Runs the login call with the username and password passed in that order. The reply goes
     * straight to processLoginResponse.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String username = strings[0];
            String password = strings[1];
            String result = Globals.loginToCProMarketplace(SignUpLogin.this, username, password);
            return result;
        }

        @Override
        protected void onPostExecute(String htmlResponse) {
            processLoginResponse(htmlResponse);
        }
    }

    /**
     * Asks the server for account info using the stored session. If the reply's error starts with
     * "Session expired", it logs in again with the stored credentials and retries once. When the
     * new session id is empty, the first reply is returned.
     */
    public class EmailValidationCheckTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String paramStr =
                    "s=" + Globals.cProAccount.session_id + "#_$^" +
                            "u=-999#_$^";
            String hex_paramStr = Globals.stringToHex(paramStr);
            String url = "https://" + Globals.CPA_HTTP + "/a/ui.x?p=" + hex_paramStr;
            String result = FetchHttpData.fetch2(url);
            HashMap<String, String> response = Globals.parseJsonResponse(result);
            if (response.containsKey("error") && response.get("error").startsWith("Session expired")) {
                // Session expired: log in again and retry
                Globals.loginToCProMarketplace(SignUpLogin.this, Globals.cProAccount.username, Globals.cProAccount.password);
                if (Globals.cProAccount.session_id.length() > 0) {
                    paramStr =
                            "s=" + Globals.cProAccount.session_id + "#_$^" +
                                    "u=-999#_$^";
                    hex_paramStr = Globals.stringToHex(paramStr);
                    url = "https://" + Globals.CPA_HTTP + "/a/ui.x?p=" + hex_paramStr;
                    result = FetchHttpData.fetch2(url);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String htmlResponse) {
            // An email_validated value of exactly "1" with no error saves the flag and returns
            // success at once. Any other reply, including a failed fetch, shows the validation
            // instructions.
            if (!terminating) {
                HashMap<String, String> response = Globals.parseJsonResponse(htmlResponse);
                if (!response.containsKey("error") && response.containsKey("email_validated") && response.get("email_validated").equals("1")) {
                    // Already validated!
                    Globals.cProAccount.email_validated = 1;
                    SettingsGlobals.saveCProSessionInformation(SignUpLogin.this);
                    return_code = success_return_code;
                    returnToMainScreen();
                } else {
                    revealEmailValidationNeededView();
                }
            }
        }
    }

    /**
     * Sends the typed email as the e parameter. The current time in milliseconds is added as t, so
     * each request URL is distinct.
     */
    public class PasswordResetTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String emailStr = strings[0];
            String paramStr =
                    "e=" + emailStr + "#_$^";
            String hex_paramStr = Globals.stringToHex(paramStr);
            String url = "http://" + Globals.CPA_HTTP + "/a/pr.x?p=" + hex_paramStr + "&t=" + System.currentTimeMillis();
            String result = FetchHttpData.fetch2(url);
            return result;
        }

        @Override
        protected void onPostExecute(String htmlResponse) {
            // Skips processing if the activity is already finishing, so no alert is shown on a
            // closing screen.
            if (!terminating) {
                processPasswordResponse(htmlResponse);
            }
        }
    }

    /**
     * Same request pattern as PasswordResetTask, sent to the username-email endpoint. Its reply
     * goes to processUsernameEmailResponse.
     */
    public class UsernameEmailTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String emailStr = strings[0];
            String paramStr =
                    "e=" + emailStr + "#_$^";
            String hex_paramStr = Globals.stringToHex(paramStr);
            String url = "http://" + Globals.CPA_HTTP + "/a/ue.x?p=" + hex_paramStr + "&t=" + System.currentTimeMillis();
            String result = FetchHttpData.fetch2(url);
            return result;
        }

        @Override
        protected void onPostExecute(String htmlResponse) {
            if (!terminating) {
                processUsernameEmailResponse(htmlResponse);
            }
        }
    }


}
