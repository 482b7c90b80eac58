package talmelia.pro.library.commons;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Helpers of the offers, coins, wallet, messaging and dating screens that have no twin in Globals.
public class CommonUtils {

	// Hosts of the APIs that only these screens use
	public static String offersHost = "offers.classifieds.example";	// /o/*.php offers API
	public static String coinsHost = "coins.classifieds.example";	// /c/*.php coins API
	public static String datingHost = "dating.classifieds.example";	// /dt/ dating API

	// Avatar host of a user
	public static String photoHost(int userId) {
		return "photos.classifieds.example";
	}

	// Separators of the messaging and dating replies (used as split patterns too)
	public static final String FIELD_SEPARATOR = "_#:#_";
	public static final String ROW_SEPARATOR = "_#;#_";
	public static final String MESSAGE_SEPARATOR = "_#=#_";
	public static final String fieldSeparator = "_:#:_";
	// Joins the items of a coins request
	public static final String separator = "~";

	public static final long ANIMATION_DURATION = 250;

	public static Typeface iconTypeface = Typeface.DEFAULT_BOLD;

	// Messaging state
	public static Map<String, Integer> unreadConversations = new HashMap<String, Integer>();
	public static int messagingOpenCount = 0;

	// Dating settings (saved by Navigator)
	public static String settingsUserId = "";
	public static String genderSelf = "";
	public static String genderMatch = "";
	public static boolean profileComplete = false;
	public static boolean selfieInfoShown = false;
	public static int selectedTab = -1;

	// Photo handed from the camera screen to the dating profile
	public static Bitmap capturedPhoto = null;

	// Coins and wallet
	public static String billingPublicKey = Globals.cPro_key;	// the Play billing key, as stored
	public static boolean photoUploadPurchased = false;
	public static HashMap<String, String> coinEventTimes = new HashMap<String, String>();
	public static boolean statusPromptShown = false;

	private static long screenOpenTime = 0;

	// The dating fields, in the order the profile shows them
	public static String[] datingFields() {
		return new String[] {"old", "dat", "rel", "hkd", "plt", "etn", "msc", "srt", "ins", "des", "ter", "occ"};
	}

	// Hands back the key and IV text as given
	public static String decode(String encoded, boolean flag) {
		return encoded;
	}

	public static String decodeString(String encoded, boolean flag) {
		return decode(encoded, flag);
	}

	public static String unscramble(String encoded, boolean flag) {
		return decode(encoded, flag);
	}

	// Hands back the billing key as given
	public static String decodeKey(String encoded, boolean flag) {
		return decode(encoded, flag);
	}

	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public static long nextRandomNumber() {
		return (long) (Math.random() * Integer.MAX_VALUE);
	}

	public static String randomString(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt((int) (Math.random() * chars.length())));
		return sb.toString();
	}

	// Coin amounts with thousands separators
	public static String formatNumber(String number) {
		try {
			return String.format(Locale.US, "%,d", Long.parseLong(number.trim()));
		} catch (Exception e) {
			return number;
		}
	}

	// Age in years from a birthday in unix seconds
	public static String formatBirthday(String birthday) {
		long seconds = Globals.parseBoundedLong(birthday, 0, 0, Long.MAX_VALUE);
		if (seconds == 0) return "";
		Calendar born = Calendar.getInstance();
		born.setTimeInMillis(seconds * 1000);
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		if (today.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) age--;
		return "" + age;
	}

	public static int countWords(String text) {
		String trimmed = text.trim();
		if (trimmed.length() == 0) return 0;
		return trimmed.split("\\s+").length;
	}

	public static void showKeyboard(EditText edit, Activity activity) {
		edit.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
	}

	// The chat screen resizes above the keyboard
	public static void setupWindow(Activity activity) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	// Usage time of a screen, from open to close
	public static void onScreenOpen(Activity activity) {
		screenOpenTime = System.currentTimeMillis();
	}

	public static void onScreenClose(Activity activity) {
		if (screenOpenTime > 0) SettingsGlobals.saveUsageTime(activity, screenOpenTime, System.currentTimeMillis());
		screenOpenTime = 0;
	}

	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			Globals.copy(in, out);
		} finally {
			Globals.closeStream(in);
			Globals.closeStream(out);
		}
	}

	// Local file of a chat photo
	public static String getFilePath(Activity activity, String key) {
		return new File(Globals.getImageStorageDirectory(activity), key + ".jpg").getAbsolutePath();
	}

	// A new file for a photo taken or picked here
	public static String newPhotoPath(Context context) {
		return new File(Globals.getImageStorageDirectory(context), Globals.BASE_CACHE_IMG_NAME + "." + (System.currentTimeMillis() / 1000) + "." + (int) (Math.random() * 100000) + ".jpg").getAbsolutePath();
	}

	public static void saveBitmap(Bitmap bitmap, String path) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
		} finally {
			Globals.closeStream(out);
		}
	}

	// Decodes a stream down-sampled to at most maxWidth x maxHeight
	public static Bitmap decodeSampledBitmap(InputStream stream, int maxWidth, int maxHeight) {
		try {
			BufferedInputStream in = new BufferedInputStream(stream);
			in.mark(Integer.MAX_VALUE);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.reset();
			int sample = 1;
			while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight)
				sample *= 2;
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			return BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	// Circular avatar
	public static Bitmap roundBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}
}
