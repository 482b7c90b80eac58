/*
 * Keeps per-user dating-profile flags, the selfie-info flag, the photo-upload purchase and
 * coin-event times in the private "navigator" SharedPreferences, each key prefixed with the
 * signed-in account's user id. loadSettings copies the stored values into CommonUtils statics, the
 * save methods write those statics back, and clearSettings resets them. Saves use apply, so they
 * return before the disk write ends. onTopStatusReached shows the level-6 alert.
 */
package talmelia.pro.library.commons;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

// Keeps the per-user settings of the dating profile, the camera photo and the wallet, and answers
// the wallet's events.
public class Navigator {

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("navigator", Context.MODE_PRIVATE);
	}

	/**
	 * Resets to the values loadSettings gives a user with no stored keys: empty strings and false,
	 * with settingsUserId emptied too.
	 */
	public static void clearSettings() {
		CommonUtils.settingsUserId = "";
		CommonUtils.genderSelf = "";
		CommonUtils.genderMatch = "";
		CommonUtils.profileComplete = false;
		CommonUtils.selfieInfoShown = false;
		CommonUtils.photoUploadPurchased = false;
	}

	// Settings of the signed-in user
	public static void loadSettings(Context context) {
		// Keys are "<user_id>:<name>", e.g. user 42 reads "42:gender_self", so Globals.cProAccount
		// must already hold the account (SettingsGlobals.readAllSettings fills it).
		String userId = Globals.cProAccount.user_id;
		SharedPreferences settings = preferences(context);
		CommonUtils.genderSelf = settings.getString(userId + ":gender_self", "");
		CommonUtils.genderMatch = settings.getString(userId + ":gender_other", "");
		CommonUtils.profileComplete = settings.getBoolean(userId + ":profile_complete", false);
		CommonUtils.selfieInfoShown = settings.getBoolean(userId + ":selfie_info_shown", false);
		CommonUtils.photoUploadPurchased = settings.getBoolean(userId + ":photo_upload", false);
		// Set last, after every value for this user is in place.
		CommonUtils.settingsUserId = userId;
	}

	public static void saveDatingSettings(Context context) {
		String userId = Globals.cProAccount.user_id;
		preferences(context).edit()
			.putString(userId + ":gender_self", CommonUtils.genderSelf)
			.putString(userId + ":gender_other", CommonUtils.genderMatch)
			.putBoolean(userId + ":profile_complete", CommonUtils.profileComplete)
			.apply();
	}

	public static void saveSelfieSetting(Context context) {
		preferences(context).edit().putBoolean(Globals.cProAccount.user_id + ":selfie_info_shown", CommonUtils.selfieInfoShown).apply();
	}

	// Keeps the photo-upload purchase with the account
	public static void reloadAccount(Context context) {
		preferences(context).edit().putBoolean(Globals.cProAccount.user_id + ":photo_upload", CommonUtils.photoUploadPurchased).apply();
	}

	// Level 6 (royalty) reached: tell the user once
	public static void onTopStatusReached(Activity activity) {
		AlertDialogFragment alert = AlertDialogFragment.newInstance("Congratulations!", "You have reached level 6 (royalty): + 5000 coins and Free Premium Features.", true, false);
		try {
			// Any exception from show is swallowed, so the alert simply does not appear.
			alert.show(activity.getFragmentManager().beginTransaction(), "alert:5000");
		} catch (Exception e) {
		}
	}

	// Keeps the last time of each coin-earning event
	public static void onCoinBalanceLoaded(Activity activity) {
		SharedPreferences.Editor editor = preferences(activity).edit();
		// Each event is stored under "<user_id>:event:<event name>" with its time text, all
		// written in one apply.
		for (Map.Entry<String, String> event : CommonUtils.coinEventTimes.entrySet())
			editor.putString(Globals.cProAccount.user_id + ":event:" + event.getKey(), event.getValue());
		editor.apply();
	}
}
