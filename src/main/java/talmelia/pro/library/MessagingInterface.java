/*
 * Runs one chat conversation as a screen. On creation it reads the conversation and partner
 * details from the launching intent, asks a messaging server for the first batch of messages, and
 * builds each message as a bubble row inside a RelativeLayout, chaining every new view below the
 * previous one by id. Scrolling to the top fetches older batches, which are inserted between a
 * hidden loader row and the former first row. Text and photos are drawn locally before the server
 * answers, coin gifts only after the transfer succeeds, and incoming messages arrive through a
 * local broadcast. Each background task's onPostExecute checks the shared exiting flag, so no
 * views are touched once the exit path has started.
 */
package talmelia.pro.library;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cpro.cachedimage.CachedImageDownload;

import talmelia.pro.library.account.cProHttp;
import talmelia.pro.library.ads.cProListing;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.CommonUtils;
import talmelia.pro.library.commons.FullSizePhotoView;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.ScrollListener;
import talmelia.pro.library.commons.ScrollViewOverscroll;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Needs conversation_id and other_user_id extras, and finishes itself in onCreate if either is
 * missing. Button clicks come back through onClick, and confirmation dialogs come back through
 * onDialogDone, keyed by the numeric id in the dialog tag.
 */
public class MessagingInterface extends FragmentActivity implements View.OnClickListener, OnDialogDoneListener {

    /**
     * Set to true only in exitMessaging. The receiver, the error-hide path, downloadPhoto and each
     * task's onPostExecute return early once it is true.
     */
    private boolean exiting = false;

    private RelativeLayout messageBox = null;

    /**
     * Pre-incremented before use, so the first id handed out is 367002, which goes to the loader
     * row. Appended rows and their tails draw from this counter, and prepended ones draw from the
     * 867001 counter below. Child views use the row id plus 100000 and plus 200000, so row 367003
     * owns views 467003 and 567003.
     */
    private int idCounter = 367001;
    /**
     * Id of the bottom-most appended view, which the next appended row is placed BELOW. Zero means
     * nothing has been added yet, and that makes createMessageRow build the loader row first.
     */
    private int lastAppendedId = 0;

    private int prependIdCounter = 867001;
    /**
     * Reset to loaderRowId at the start of every older batch, so the first prepended row sits
     * directly under the loader and each later one sits under the one before it.
     */
    private int lastPrependedId = 0;

    /**
     * Avatar state: 0 not started, 1 loading, 2 download failed, 3 loaded.
     * updateUserPhotoVisibility reacts only to 2 and 3.
     */
    private int photoState = 0;

    /**
     * Id of the row that currently sits directly below the loader row. After an older batch is
     * inserted, this row is re-attached below the last prepended view.
     */
    private int anchorRowId = 0;

    /**
     * Timestamp of the last time label placed while prepending. It is reset to -1 per batch, which
     * forces a time label at the top of each batch.
     */
    private long prependTimestamp = -1;

    private int loaderRowId = 0;
    /**
     * Timestamp of the last time label placed at the bottom, shared by addMessage and
     * addLocalPhotoMessage. The value -1 forces a label before the first appended message.
     */
    private long appendTimestamp = -1;

    /**
     * Time of the last accepted back key press, in milliseconds, used for the 250 ms debounce in
     * onKeyDown.
     */
    private long lastBackPressTime = 0;

    /**
     * File name used both for camera output and for gallery images that have to be copied down
     * from a URL.
     */
    private String tempPhotoFileName = "temp_messaging_photo.jpg";

    /**
     * Holds the row id, as a string, of the photo currently being uploaded, so the upload task can
     * show and hide that row's progress bar.
     */
    private String photoPath = "";

    /**
     * Maps a photo's file key to the row id string of its placeholder row, so a finished download
     * can find the row to fill or collapse.
     */
    private HashMap<String, String> pendingPhotoRows = new HashMap<String, String>();

    /**
     * Count of PhotoDownloadTask instances in flight, changed only on the main thread.
     * downloadPhoto waits while it is at the maximum of 2.
     */
    private int activeDownloads = 0;
    private int maxConcurrentDownloads = 2;

    /**
     * Maps an image view id string to the local file path shown by openFullSizePhoto. An empty
     * path disables the full-size view for that image.
     */
    private HashMap<String, String> photoPaths = new HashMap<String, String>();

    private ScrollViewOverscroll messageScroll = null;

    /**
     * Gate for loading older messages. It is cleared before each request, so repeated scroll
     * events start at most one load, and it is set again only when the server reports more
     * messages than have been loaded so far.
     */
    private boolean hasMoreMessages = false;

    /**
     * Running total of messages received, sent as the server offset. It is zero only before the
     * first batch, and handleMessagesResponse uses that to choose between appending and
     * prepending.
     */
    private int loadedMessageCount = 0;

    /**
     * The hidden "loading more messages" row. It heads the chain of rows and stays in layout even
     * when hidden.
     */
    RelativeLayout loadingRow = null;

    // Rounded wrapper around the messaging view
    private CardView messagingWrapper;
    /**
     * Last keyboard state seen by the global layout listener, so margins are changed only when the
     * state flips.
     */
    private boolean keyboardVisible = false;

    /**
     * Upper bound in pixels for the long side of photos that are decoded, uploaded and downloaded.
     */
    private int maxImageSize = 800;

    /**
     * One-shot flag set when an incoming message carries a photo. The next successful photo
     * download scrolls to the bottom and clears it.
     */
    private boolean scrollOnPhotoLoad = false;

    // Show/hide gift section
    private boolean giftSectionVisible = false;
    /**
     * Amount chosen from a gift button. It is kept until the dialog is confirmed, which starts
     * GiftTask, or cancelled, which sets it back to 0.
     */
    private int pendingGiftAmount = 0;

    // Marker added to gift messages
    private String giftSuffix = " cPro Coins as a gift.";
    /**
     * Typed messages have the gift suffix replaced by this one, so text a user types is never
     * rendered as a gift row.
     */
    private String presentSuffix = " cPro Coins as a present.";

    /**
     * Remembers which picker was requested, so a later permission grant reopens the same one.
     */
    boolean isCameraRequest = false;
    private Uri cameraImageUri;

    /**
     * Conversation and partner details, copied from the intent extras in onCreate. Empty strings
     * mean an extra was absent.
     */
    public String conversationId = "";
    public String otherUserId = "";
    public String otherName = "";
    public String otherLocation = "";
    public boolean otherGpsOn = false;
    public String postingTitle = "";
    public String postingId = "";

    /**
     * Capitalised first word of otherName, or "cPro user" when that word is empty. It is used in
     * the header and in gift texts.
     */
    public String otherFirstName = "";

    // Receives messages delivered while this view is open
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Ignores everything once exiting, then passes the raw msg_components extra to
        // onMessageReceived for the "MessageReceived" action.
        @Override
        public void onReceive(Context context, Intent intent) {

            // Check if aborting
            if (exiting) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals("MessageReceived")) {
                String components = intent.getStringExtra("msg_components");
                onMessageReceived(components);
            }
        }
    };

    // Load messages asynchronously
    private class LoadMessagesTask extends AsyncTask<Integer, Void, String> {

        /**
         * Clearing the gate here as well stops a scroll that happens during the request from
         * queuing another load.
         */
        @Override
        public void onPreExecute() {
            hasMoreMessages = false;
        }

        /**
         * Posts the account id and key, the partner id, the conversation id, action "r" and the
         * offset to a messaging host picked at random from the configured list.
         */
        @Override
        public String doInBackground(Integer... params) {

            // Number of messages already loaded. It is 0 for the first batch and
            // loadedMessageCount for older ones.
            int offset = params[0];

            // Create parameter list
            HashMap<String, String> outParams = new HashMap<String, String>();
            outParams.put("u", Globals.cProAccount.user_id);
            outParams.put("k", Globals.cProAccount.key);
            outParams.put("o", otherUserId);
            outParams.put("c", conversationId);
            outParams.put("a", "r");
            outParams.put("s", offset + "");

            // Load messages
            return cProHttp.makeRequest("POST", "http://" + getMessagingServerIp() + "/msg/cnv.x", outParams, false);
        }

        /**
         * Only replies containing the ":done:" marker are parsed. Any other reply is ignored.
         */
        @Override
        public void onPostExecute(String result) {

            // Check if aborting
            if (exiting) {
                return;
            }

            // Successful request
            if (result.contains(":done:")) {

                // Handle response
                handleMessagesResponse(result);
            }
        }
    }

    // Load Avatar asynchronously
    private class LoadAvatarTask extends AsyncTask<Integer, Void, String> {

        /**
         * Filled on the background thread and read in onPostExecute, then cleared so the bitmap is
         * not kept by the task.
         */
        private Bitmap avatar = null;

        /**
         * Marks the avatar as loading unless an earlier attempt already set a state.
         */
        @Override
        public void onPreExecute() {

            // Check if a photo has already been found
            if(photoState > 0){
                return;
            }

            // Set photo as loading
            photoState = 1;
        }

        /**
         * Downloads the partner's avatar, bounded to 360x360, from a host chosen by
         * CommonUtils.photoHost using the numeric user id (0 if that id does not parse).
         */
        @Override
        public String doInBackground(Integer... params) {

            // Number appended to the avatar URL
            long randomLong = CommonUtils.nextRandomNumber();
            // Keeps the last four decimal digits, zero padded: 1234567 gives "4567", and 42 gives
            // "0042".
            String numAsString = String.format("%04d", randomLong % 10000);

            // Load avatar
            String photoUrl = "http://" + CommonUtils.photoHost(Globals.parseBoundedInteger(otherUserId, 0, 0, Integer.MAX_VALUE)) + "/fx/" + otherUserId + "/" + numAsString;
            avatar = CachedImageDownload.downloadImage(photoUrl, MessagingInterface.this, 360, 360);

            // Update state
            boolean loadingSuccess = avatar != null;
            // Written from the background thread; 3 for success and 2 for failure, so
            // onPostExecute can show either the photo or the missing-photo icon.
            photoState = loadingSuccess ? 3 : 2;

            return "";
        }

        /**
         * Puts the bitmap into the header image on success, then lets updateUserPhotoVisibility
         * swap the spinner for either the image or the error icon.
         */
        @Override
        public void onPostExecute(String result) {

            // Check if aborting
            if (exiting) {
                return;
            }

            // Check if image loaded successfully
            if(avatar != null) {
                ImageView userPhoto = (ImageView) findViewById(R.id.userPhotoTopHeader);
                userPhoto.setImageBitmap(avatar);
            }

            // Clean up
            avatar = null;

            // Update photo visibility
            updateUserPhotoVisibility();
        }
    }

    // Send message and process server response
    private class SendMessageTask extends AsyncTask<String, Void, String> {

        /**
         * Set from an "error:" reply and shown on the error label. An empty value means nothing is
         * shown.
         */
        String errorMessage = "";

        @Override
        public void onPreExecute() {
        }

        /**
         * Builds the message as key:value fields (conversation, account id and key, partner, a
         * fixed type of 99, empty placeholders, hex text, hex first name) and posts it.
         */
        @Override
        public String doInBackground(String... params) {

            // Get message
            String message = params[0];

            // List of parameters
            List<String> messageParameters = new ArrayList<String>();

            // Prepare values
            String userName = Globals.stringToHex(Globals.cProAccount.getFirstName());

            // Build message string
            messageParameters.add("c:" + conversationId);
            messageParameters.add("u:" + Globals.cProAccount.user_id);
            messageParameters.add("k:" + Globals.cProAccount.key);
            messageParameters.add("o:" + otherUserId);
            messageParameters.add("t:" + "99");
            messageParameters.add("p:");
            messageParameters.add("r:");
            messageParameters.add("y:");
            // Text is hex encoded before joining, so the separator sequence cannot clash with the
            // user's text.
            messageParameters.add("m:" + Globals.stringToHex(message));
            messageParameters.add("i:");
            messageParameters.add("e:");
            messageParameters.add("n:" + userName);

            // Join the parameters
            String sendMessage = "https://" + getMessagingServerIp() + "/m.x";
            // Fields are joined with "#_=#", for example "c:12#_=#u:7#_=#...", and the whole
            // string is hex encoded again into the single parameter p.
            String messageString = StringUtils.join(messageParameters, "#_=#");
            HashMap<String, String> outParams = new HashMap<String, String>();
            outParams.put("p", Globals.stringToHex(messageString));

            // Send message
            return cProHttp.makeRequest("POST", sendMessage, outParams, false);
        }

        /**
         * The bubble was already drawn by sendMessage or the photo upload, so a refusal only shows
         * the server's reason text and leaves the row in place.
         */
        @Override
        public void onPostExecute(String result) {

            // Check if aborting
            if (exiting) {
                return;
            }

            // Check if error occurred (the server refuses with "error:<reason>")
            if (result.startsWith("error:")) errorMessage = result.replace("error:", "");
            if (errorMessage.length() > 0) {
                showErrorMessage(errorMessage);
            }
        }
    }

    /**
     * Load exactly one photo
     */
    private class PhotoDownloadTask extends AsyncTask<String, Void, String> {

        /**
         * Set in doInBackground and read in onPostExecute: the key that links the download to its
         * placeholder row, and the cache path it was saved to.
         */
        String fileKey = "";
        String localPath = "";

        private Bitmap photo = null;

        @Override
        public void onPreExecute() {
        }

        /**
         * Downloads the photo bounded by maxImageSize and caches it under the file key's path, so
         * addMmsPhoto finds the file next time and skips the download.
         */
        @Override
        public String doInBackground(String... params) {

            fileKey = params[0];
            String photoUrl = params[1];

            // Load remote image
            localPath = CommonUtils.getFilePath((Activity) MessagingInterface.this, fileKey);
            photo = Globals.downloadPhotoAsBitmap(photoUrl, maxImageSize, maxImageSize);

            // Save bitmap to disk
            if (photo != null) {
                CommonUtils.saveBitmap(photo, localPath);
            }

            return "";
        }

        /**
         * Frees a download slot, then finds the placeholder through pendingPhotoRows and either
         * fills it or collapses it.
         */
        @Override
        public void onPostExecute(String result) {

            // Check if aborting
            if (exiting) {
                return;
            }

            // Update job counter
            --activeDownloads;

            // Get row from image
            if (pendingPhotoRows.containsKey(fileKey)) {

                // Get row
                String rowNumberStr = pendingPhotoRows.get(fileKey);
                // Stays 0 if the stored id does not parse, and then no row is looked up.
                int rowNumber = 0;
                try {
                    rowNumber = Integer.parseInt(rowNumberStr);
                } catch (Exception ex) {
                }
                RelativeLayout row = null;
                if (rowNumber > 0) {
                    row = (RelativeLayout) findViewById(rowNumber);
                }

                if (row != null) {

                    // Was the photo downloaded?
                    if (photo != null) {

                        // Set the downloaded image
                        setPhotoImage(row, photo, localPath);
                        setPhotoProgressVisible(rowNumber + "", false);

                        // Scroll to bottom if required
                        if (scrollOnPhotoLoad) {
                            // Cleared before scrolling, so only the first photo that loads after
                            // an incoming photo message moves the view.
                            scrollOnPhotoLoad = false;
                            scrollToBottom();
                        }

                    } else {
                        // Download failed, remove row
                        resetRowLayout(row);
                    }
                }
            }
        }
    }

    /**
     * Process selected photo, then upload
     */
    private class PhotoUploadTask extends AsyncTask<String, Void, String> {

        /**
         * mmsPath holds the message to send on success. failedRow holds the row id of a photo
         * whose upload failed.
         */
        String mmsPath = "";
        String failedRow = "";

        @Override
        public void onPreExecute() {
        }

        /**
         * Scales and saves the chosen photo, draws it locally, then uploads it. Each step runs
         * only if the one before it produced a result.
         */
        @Override
        public String doInBackground(String... params) {

            String photoFilePath = params[0];

            // File selected?
            if (!"".equals(photoFilePath)) {

                // Save image to temporary file and send
                String keyFileName = CommonUtils.randomString(20);
                // processPhoto returns {saved file path, row id}. The random 20-character key
                // names both the local file and the uploaded image, which lets later messages find
                // the cached copy.
                String[] processResult = processPhoto(photoFilePath, keyFileName);

                // Successful?
                String fileName = processResult[0];
                String fileKey = processResult[1];
                // An empty entry means decoding or drawing failed, and nothing is uploaded.
                if (fileName.length() > 0 && fileKey.length() > 0) {

                    // Remember the row
                    photoPath = fileKey;
                    // View changes must run on the UI thread. This shows the new row's progress
                    // bar and disables the add-photo button during upload.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Update UI
                            setPhotoProgressVisible(photoPath, true);
                            setAddPhotoEnabled(false);
                        }
                    });

                    // Upload full size image
                    String mmsPrefix = randomName();
                    // The image host is picked at random, and only a reply containing "-" is
                    // treated as an uploaded image id.
                    String uploadResult = uploadImage(fileName, mmsPrefix, keyFileName);
                    if (uploadResult.contains("-")) {
                        // For example, host h1, key abc and id x-y give "#mms:h1::abc.x-y", which
                        // addMmsPhoto later splits back into host and path.
                        mmsPath = "#mms:" + mmsPrefix + "::" + keyFileName + "." + uploadResult;
                    } else {
                        // Remembers the row so onPostExecute can collapse the local bubble for a
                        // photo that was never sent.
                        failedRow = fileKey;
                    }
                }
            }

            return "";
        }

        /**
         * Sends the photo message, or removes the row and explains the failure. In every case it
         * then hides the progress bar and re-enables the add-photo button.
         */
        @Override
        public void onPostExecute(String result) {

            // Check if aborting
            if (exiting) {
                return;
            }

            // Check if MMS path is valid
            if (!"".equals(mmsPath)) {

                // Send photo
                SendMessageTask messageTask = new SendMessageTask();
                // Goes straight to SendMessageTask instead of sendMessage, because the local row
                // already exists and must not be drawn twice.
                messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mmsPath);
            } else if (failedRow.length() > 0) {

                // Upload failed: the photo was not sent, so its row goes
                RelativeLayout row = (RelativeLayout) findViewById(Integer.parseInt(failedRow));
                // failedRow is a row id string produced by createPhotoMessage, so it parses as an
                // int.
                if (row != null) {
                    resetRowLayout(row);
                }
                showErrorMessage("The photo could not be sent. Please try again in a few minutes.");
            }

            // Update UI
            setPhotoProgressVisible(photoPath, false);
            setAddPhotoEnabled(true);
        }
    }

    /**
     * Send a coin gift
     */
    private class GiftTask extends AsyncTask<Void, Void, String> {

        /**
         * Amount captured for this transfer. It is also used in the gift text after success.
         */
        int giftAmount = 0;

        /**
         * Takes the pending amount and clears it, so confirming a second dialog cannot resend the
         * same value.
         */
        @Override
        public void onPreExecute() {

            // Get and reset pending value
            giftAmount = pendingGiftAmount;
            pendingGiftAmount = 0;
        }

        /**
         * Encrypts the transfer request and posts it to the coins host. It returns the trimmed
         * reply, or "" if anything throws.
         */
        @Override
        public String doInBackground(Void... params) {

            // Transfer key
            String tKey = CommonUtils.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false);
            // The key is cut to its first 16 characters, which gives a 16-byte AES-128 key when
            // they are single-byte characters.
            tKey = tKey.substring(0, 16);

            // Transfer state variables
            String resultStr = "";
            // refText is "gift:amount:sender:receiver", for example "gift:50:7:9". The plaintext
            // joins sender id, key, receiver, amount, refText, posting id and 1 with "~".
            int amountInt = giftAmount;

            // Message
            String refText = "gift:" + amountInt + ":" + Globals.cProAccount.user_id + ":" + otherUserId;

            // Plain text
            String textValue = Globals.cProAccount.user_id
                    + "~" + Globals.cProAccount.key
                    + "~" + otherUserId
                    + "~" + amountInt
                    + "~" + refText
                    + "~" + postingId
                    + "~1";

            // Encrypt
            try {

                // Setup
                Cipher enc = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // CBC mode with PKCS5 padding needs a 16-byte IV, which is taken from the decoded
                // string's UTF-8 bytes.
                AlgorithmParameterSpec encIV = new IvParameterSpec(CommonUtils.decodeString("c31kdCIpIygpIH5jcH92dA==", false).getBytes("UTF8"));
                Key encKey = new SecretKeySpec(tKey.getBytes("UTF8"), "AES");

                // Execute
                enc.init(Cipher.ENCRYPT_MODE, encKey, encIV);
                byte[] inData = textValue.getBytes("UTF8");
                byte[] outData = enc.doFinal(inData);
                // Base64.DEFAULT output contains line breaks, which the URL encoding below escapes
                // along with + and /.
                String cipherText = Base64.encodeToString(outData, Base64.DEFAULT);
                cipherText = CommonUtils.urlEncode(cipherText);

                // Send request
                HashMap<String, String> outParams = new HashMap<String, String>();
                String requestUri = "http://" + CommonUtils.coinsHost + "/c/transfer.php";
                outParams.put("e", cipherText);
                // The encrypted blob is the only parameter. The reply is trimmed so the checks in
                // onPostExecute see clean text.
                resultStr = cProHttp.makeRequest("POST", requestUri, outParams, false);
                resultStr = resultStr.trim();

            } catch (Exception e) {
                // Nothing to do
            }

            // Short delay before returning
            try {
                // Keeps the coins overlay on screen for at least half a second.
                Thread.sleep(500);
            } catch (Exception ex) {
            }

            return resultStr;
        }

        /**
         * An insufficient balance offers the wallet, an error or an empty reply shows a message,
         * and anything else counts as success and posts the gift message.
         */
        @Override
        public void onPostExecute(String result) {

            // Check if aborting
            if (exiting) {
                return;
            }

            // Hide progress overlay
            View overlay = findViewById(R.id.transferringCoinsOverlay);
            // Hidden before any outcome is handled, so the overlay never outlives the task.
            overlay.setVisibility(View.GONE);

            // Out of coins?
            if (result.contains("Insufficient balance")) {
                // Dialog id 28 brings the user back through onDialogDone, which opens the wallet
                // on confirm.
                showAlertWithStrings(28, "Insufficient funds", "You need a few more cPro Coins to send this gift.", "Open Wallet", "Cancel");
                return;
            }

            // Check if an error occurred (no reply: the transfer did not go through)
            if (result.startsWith("error:") || result.length() == 0) {

                // Show error message
                String errorStr = result.length() == 0 ? "The server is not responding. Please try again in 10-15 minutes." : result.replace("error:", "");
                // An empty reply means the request threw or got no answer, so a generic message
                // replaces the blank server text.
                showErrorMessage(errorStr);

            } else {
                // Send message
                String msg = Globals.cProAccount.getFirstName() + " sent you " + giftAmount + giftSuffix;
                // Passing true keeps the gift suffix, so addMessage draws this as a gold gift row,
                // for example "Ann sent you 50 cPro Coins as a gift.".
                sendMessage(msg, true);
            }
        }
    }

    /**
     * Block a user
     */
    private class BlockUserTask extends AsyncTask<Void, Void, String> {

        /**
         * Shows the blocking overlay, which stays up until the activity finishes.
         */
        @Override
        public void onPreExecute() {

            // Show progress overlay
            View overlay = findViewById(R.id.blockingUserOverlay);
            overlay.setVisibility(View.VISIBLE);
        }

        /**
         * Sends the block request. The reply is not read, so the screen always continues to
         * onPostExecute.
         */
        @Override
        public String doInBackground(Void... params) {

            // Send block request
            HashMap<String, String> opts = new HashMap<String, String>();
            opts.put("u", Globals.cProAccount.user_id);
            opts.put("k", Globals.cProAccount.key);
            opts.put("a", "b");
            opts.put("o", otherUserId + "");
            cProHttp.makeRequest("POST", "http://" + Globals.REV_HTTP + "/a/b.x", opts, false);

            return "";
        }

        /**
         * Tells other screens which user was blocked through a local broadcast, then leaves the
         * conversation.
         */
        @Override
        public void onPostExecute(String result) {

            // Check if aborting
            if (exiting) {
                return;
            }

            // Notify listeners of the blocked user
            Intent broadcastIntent = new Intent("BlockingNewUser");
            broadcastIntent.putExtra("blockingUserId", otherUserId);
            LocalBroadcastManager.getInstance(MessagingInterface.this).sendBroadcast(broadcastIntent);

            // Exit messaging
            exitMessaging();
        }
    }

    /**
     * Only broadcasts "OpenWalletView"; a receiver registered elsewhere is expected to act on it.
     */
    private void openWalletView() {
        // Open wallet view
        Intent broadcastIntent = new Intent("OpenWalletView");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Hides the camera and gallery choice overlay if it is showing. It is used by the overlay's
     * own tap and before either picker opens.
     */
    private void hideCameraGalleryOverlay() {
        RelativeLayout readyButtons = (RelativeLayout) findViewById(R.id.cameraGalleryButtonsOverlay);
        if (readyButtons != null && readyButtons.getVisibility() == View.VISIBLE) {
            readyButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Runs when the scroll reaches the top. It returns at once unless the last batch reported more
     * messages, then clears the flag and fetches the next batch at the current offset.
     */
    private void loadMoreMessages() {

        // Prevent overlapping load
        if (hasMoreMessages == false) {
            return;
        }

        // Reset flag
        hasMoreMessages = false;

        // Show loading indicator at the top
        setLoadingRowVisible(true);

        // Load more messages
        int offset = loadedMessageCount;
        // The request's onPostExecute goes to handleMessagesResponse, which prepends this batch
        // because loadedMessageCount is already above zero.
        LoadMessagesTask msgTask = new LoadMessagesTask();
        msgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, offset);
    }

    /**
     * Acts only once loading has ended. State 2 shows the missing-photo icon and state 3 shows the
     * card with the image; the spinner is hidden in both.
     */
    private void updateUserPhotoVisibility() {

        if (photoState > 1) {

            // Hide loading spinner
            ProgressBar loading = (ProgressBar) findViewById(R.id.photoLoadingSpinner);
            loading.setVisibility(View.INVISIBLE);

            // Show photo
            CardView photoHolder = (CardView) findViewById(R.id.userPhotoCardView);
            TextView errorMessage = (TextView) findViewById(R.id.missingUserPhotoTopHeader);
            errorMessage.setVisibility(photoState == 2 ? View.VISIBLE : View.INVISIBLE);
            photoHolder.setVisibility(photoState == 3 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Posted to the scroll view's queue so it runs after the rows just added have been laid out.
     * Scrolling at once would stop above them.
     */
    private void scrollToBottom() {

        // Move view to bottom
        if (messageScroll != null) {
            messageScroll.post(new Runnable() {
                @Override
                public void run() {
                    messageScroll.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Wires the send action of the keyboard to sendMessage, and shows the clear-text button only
     * while there is text.
     */
    private void setupInputBox() {

        final EditText inputBox = (EditText) findViewById(R.id.inputBox);
        final ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelText);
        if (inputBox != null && cancelButton != null) {

            inputBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    boolean handled = false;
                    // The send action is reported as handled even when the box is empty, so the
                    // keyboard does not fall back to its default action.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {

                        // Ensure message box is not empty
                        if (!inputBox.getText().toString().equals("")) {
                            // Typed text goes through sendMessage with false, which swaps the gift
                            // suffix for the present suffix.
                            sendMessage(inputBox.getText().toString(), false);
                        }

                        handled = true;
                    }

                    return handled;
                }
            });

            // Detect when the text box is blank or has text
            inputBox.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Re-evaluated on every edit, so clearing the box by any means hides the cancel
                // button.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Show or hide 'cancel text' button
                    cancelButton.setVisibility(inputBox.getText().toString().equals("") ? View.GONE : View.VISIBLE);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Focus changes are ignored
            inputBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                }
            });
        }
    }

    /**
     * Fades the gift panel in or out over 250 ms, based on the giftSectionVisible flag. The flag
     * is flipped only when the fade ends.
     */
    private void toggleGiftSection() {

        final boolean wasVisible = giftSectionVisible;
        final float startAlpha = wasVisible ? 1f : 0f;
        float endAlpha = wasVisible ? 0f : 1f;

        // Get views
        final RelativeLayout giftSection = (RelativeLayout) findViewById(R.id.giftSection);
        // Fades from 0 to 1 when showing and from 1 to 0 when hiding.
        AlphaAnimation fadeAnim = new AlphaAnimation(startAlpha, endAlpha);
        fadeAnim.setDuration(250);
        fadeAnim.setFillEnabled(true);
        // Fill-after keeps the end alpha applied after the animation, so a hiding panel does not
        // flash back to full opacity before its visibility changes.
        fadeAnim.setFillAfter(true);
        fadeAnim.setAnimationListener(new Animation.AnimationListener() {
            // Makes the panel visible at the start alpha, so a fade-in starts from transparent.
            @Override
            public void onAnimationStart(Animation animation) {
                // Before start animation (make menu visible)
                giftSection.setAlpha(startAlpha);
                giftSection.setVisibility(View.VISIBLE);
            }

            // Flips the flag only when the fade ends. A toggle during the fade still reads the old
            // value.
            @Override
            public void onAnimationEnd(Animation animation) {
                // After end animation (hide if fading out)
                giftSectionVisible = !wasVisible;

                // Toggle gift menu visibility
                giftSection.setVisibility(giftSectionVisible ? View.VISIBLE : View.INVISIBLE);
                // Resets the view's own alpha, so later fades start from the alpha the animation
                // sets and not from a stale value.
                giftSection.setAlpha(1.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Animate
        giftSection.startAnimation(fadeAnim);
    }

    /**
     * Fills the header from the fields onCreate read. Each view is null-checked, so a layout
     * without one of them still works.
     */
    private void showUserHeader() {

        // Show header
        RelativeLayout header = (RelativeLayout) findViewById(R.id.holderInner1);
        if (header != null) {
            header.setVisibility(View.VISIBLE);
        }

        // Set user name in header
        TextView otherUserNameTxt = (TextView) findViewById(R.id.userFirstName);
        if (otherUserNameTxt != null) {
            otherUserNameTxt.setText(otherFirstName);
        }

        // Show whether the user's location is available
        TextView gpsIndicator = (TextView) findViewById(R.id.locationAvailableIndicator);
        if (gpsIndicator != null) {
            // Green means the partner's location is on; red means it is off.
            gpsIndicator.setTextColor(Color.parseColor(otherGpsOn ? "#00aa00" : "#ff0000"));
        }

        // Add user location
        TextView locationTxt = (TextView) findViewById(R.id.userLocation);
        if (locationTxt != null) {
            locationTxt.setText(otherLocation);
        }
    }

    /**
     * The video call button is wired to this method, which has no body.
     */
    private void onVideoCall() {
    }

    /**
     * Creates one bubble or time-label row with a fresh id and places it BELOW the last appended
     * or last prepended view. For message rows it also adds a tail view, whose id is the row id
     * plus one. The view chain, the prepend anchor and both last-id fields are all updated here.
     */
    private RelativeLayout createMessageRow(
            boolean showTime,
            boolean outgoingMessage,
            int marginTop,
            int marginBottom,
            int sidePadding,
            boolean prepend,
            boolean isGift) {

        // The first row ever created triggers the loader row, so every later row chains from the
        // loader.
        if (lastAppendedId == 0) {
            ensureLoadingRow();
        }

        // Get a unique id
        int myId = 0;
        int parentId = 0;
        // Appended and prepended rows use separate counters and separate chains. Each row goes
        // below the last view of its own chain.
        if (prepend == false) {
            myId = ++idCounter;
            parentId = lastAppendedId;
        } else {
            myId = ++prependIdCounter;
            parentId = lastPrependedId;
        }

        // Update prepend.append anchor
        if (parentId == loaderRowId) {
            // A row placed directly under the loader becomes the anchor. For an older batch that
            // is its first row, which is where the next batch must be attached.
            anchorRowId = myId;
        }

        int sideSpeechColor = Color.parseColor("#E6E5EB");
        // Fully transparent, so time labels have no bubble behind them.
        int centerSpeechColor = Color.parseColor("#00FFFFFF");
        int otherBubbleColor = sideSpeechColor;
        int marginBottomPx = Globals.dpPixels(marginBottom);
        int marginTopPx = Globals.dpPixels(marginTop);

        // Create the row
        RelativeLayout row = new RelativeLayout(this);
        row.setId(myId);
        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Time labels are centred under the previous view. Message rows are aligned right for
        // outgoing and left for incoming.
        if (showTime) {
            rParams.addRule(RelativeLayout.CENTER_HORIZONTAL, parentId);

            // Time style
            rParams.addRule(RelativeLayout.BELOW, parentId);
            row.setBackgroundResource(R.drawable.rounded_corners);
            GradientDrawable grad = (GradientDrawable) row.getBackground();

            grad.setColor(centerSpeechColor);

        } else {
            // Message style
            rParams.addRule(RelativeLayout.BELOW, parentId);
            row.setBackgroundResource(R.drawable.rounded_corners);
            GradientDrawable grad = (GradientDrawable) row.getBackground();
            if (outgoingMessage) {
                // Outgoing bubbles are blue and on the right. Incoming bubbles stay grey and on
                // the left.
                rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, parentId);
                otherBubbleColor = Color.parseColor("#077DFF");
            } else {
                rParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, parentId);
            }

            // Check if this is a coin gift message
            if (isGift) {
                // Gift rows are gold whatever their direction. The tail uses the same colour, so
                // it matches.
                otherBubbleColor = Color.parseColor("#FFD700");
            }

            grad.setColor(otherBubbleColor);
        }

        // Apply bottom margin for time
        if (showTime) {
            // Only time rows get the bottom margin on the row. Message rows put it on the tail
            // instead.
            rParams.bottomMargin = marginBottomPx;
        }

        rParams.topMargin = marginTopPx;

        row.setLayoutParams(rParams);
        // The padding is given in dp and converted here, so the inside spacing scales with screen
        // density.
        row.setPadding(
                Globals.dpPixels(sidePadding),
                Globals.dpPixels(5),
                Globals.dpPixels(sidePadding),
                Globals.dpPixels(5));

        // Add this view to the main layout
        messageBox.addView(row);

        // The tail is drawn as a separate view so that it can stick out below the rounded bubble
        // corner.
        if (!showTime) {
            // Add speech tail indicator
            SpeechTailView tail = new SpeechTailView(this, null, otherBubbleColor, 42, 13, outgoingMessage);
            int tailId = 0;
            if (prepend == false) {
                // The tail is taken from the same counter right after the row, so its id is always
                // the row id plus one, which resetRowLayout relies on.
                tailId = ++idCounter;
            } else {
                tailId = ++prependIdCounter;
            }
            tail.setId(tailId);
            // The bottom margin is taken from the row spacing, so the gap under a message row
            // comes from its tail.
            RelativeLayout.LayoutParams tailParams = new RelativeLayout.LayoutParams(42, 13);
            tailParams.setMargins(4, 0, 4, marginBottomPx);
            tailParams.addRule(RelativeLayout.BELOW, row.getId());
            // The tail is aligned to the row's right edge for outgoing bubbles and to its left
            // edge for incoming ones.
            tailParams.addRule(outgoingMessage ? RelativeLayout.ALIGN_RIGHT : RelativeLayout.ALIGN_LEFT, row.getId());
            tail.setLayoutParams(tailParams);
            messageBox.addView(tail);
        }

        // Set the new row
        if (prepend) {
            // Points to the counter's current value, which is the tail id for message rows, so the
            // next row in this chain goes below the tail and not below the bubble.
            lastPrependedId = prependIdCounter;
        } else {
            // Same rule for appends: after a message row, the next appended row anchors below its
            // tail.
            lastAppendedId = idCounter;
        }

        return row;
    }

    /**
     * Adds the user's own photo at the bottom as soon as it is processed, with a time label first
     * when more than an hour has passed since the last label. It returns the new row id as a
     * string.
     */
    private String addLocalPhotoMessage(Bitmap downloadedPhoto, String photoPath) {

        // Unix seconds, matching the timestamps in server messages, so the one-hour check compares
        // like units.
        long timestamp = System.currentTimeMillis() / 1000;

        // Get margin width based on previous message time
        int spacing = appendTimestamp < 0 ? 5 : 15;

        // Display time if necessary
        if (timestamp > 0 && (timestamp - appendTimestamp) > 3600) {
            // Shares appendTimestamp with addMessage, so a text sent right after a photo does not
            // get a second label.
            appendTimestamp = timestamp;
            RelativeLayout timeRow = createMessageRow(true, false, spacing, 0, 10, false, false);
            addTextToRow(timeRow, formatTimestamp(timestamp + ""), true, false);
        }

        // Add the photo
        return createPhotoMessage(true, downloadedPhoto, photoPath, false);
    }

    /**
     * Re-reads the saved photo within maxImageSize, sends it as a base64 JPEG data URI together
     * with the file key, and returns the first line after "result:". It returns "" if any step
     * fails.
     */
    private String uploadImage(String localFileName, String serverHost, String fileKey) {

        // Save scaled image to temp location
        Bitmap scaledBmp = Globals.read_and_scale_image(localFileName, maxImageSize, maxImageSize);

        // Encode image
        String base64Img = "";
        // If reading the photo or encoding it fails, base64Img stays empty and no upload is
        // attempted.
        if (scaledBmp != null) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Quality 100 keeps the upload at the highest JPEG quality. The pixel size is
                // already capped by the scaling above.
                scaledBmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] byteArray = bos.toByteArray();
                base64Img = Base64.encodeToString(byteArray, Base64.DEFAULT);
            } catch (Exception ex) {
                // Could not encode image
            }
        }

        // Start upload
        String imgId = "";
        if (base64Img.length() > 0) {

            // Upload image
            HashMap<String, String> params = new HashMap<String, String>();
            // The image is sent as a data URI with the file key as its id.
            params.put("image", "data:image/jpeg;base64," + base64Img);
            params.put("id", fileKey + "");
            String url = "http://" + serverHost + "/i/msg_pu.x";
            // The host here is the image host chosen by randomName, passed in through the
            // serverHost parameter.
            String response = cProHttp.makeRequest("POST", url, params, false);

            // Prepare response
            if (response.startsWith("result:")) {
                response = response.replace("result:", "");
                String[] responseArray = response.split("\n");
                // For a reply "result:x-y\nmore", this yields "x-y". The caller accepts the id
                // only if it contains "-".
                imgId = responseArray[0];
            }
        }

        // Return image id
        return imgId;
    }

    /**
     * Builds a photo bubble with 5 dp side padding and a progress bar. It scrolls only for
     * appended rows, so loading older photos does not jump to the bottom.
     */
    private String createPhotoMessage(boolean isOutgoing, Bitmap photo, String fileName, boolean prepend) {

        // Create the message bubble
        RelativeLayout row = createMessageRow(false, isOutgoing, 10, 0, 5, prepend, false);

        // Add the photo and potentially show a loading icon
        addPhotoToRow(row, photo, true, fileName);

        // Move view to bottom
        if (prepend == false) {
            scrollToBottom();
        }

        // Returns the row id as a string. Callers use it as the key for the progress bar and for
        // failure handling.
        return row.getId() + "";
    }

    /**
     * Shows a two-button dialog tagged "alert:id". The user's choice comes back through
     * onDialogDone with that tag. If show throws, for example after the activity state was saved,
     * no dialog appears.
     */
    private void showAlertWithStrings(int id, String title, String message, String positive, String negative) {

        AlertDialogFragment alertdlg = AlertDialogFragment.newInstance(title, message, positive, negative);
        try {
            // The tag carries the id that onDialogDone parses to decide what to do.
            alertdlg.show(getFragmentManager().beginTransaction(), "alert:" + id);
        } catch (Exception ex) {
            // Just ignore
        }
    }

    /**
     * Same as showAlertWithStrings, but with flags for which default buttons to show instead of
     * custom labels.
     */
    private void showAlert(int id, String title, String message, boolean showPositive, boolean showNegative) {

        AlertDialogFragment alertdlg = AlertDialogFragment.newInstance(title, message, showPositive, showNegative);
        try {
            alertdlg.show(getFragmentManager().beginTransaction(), "alert:" + id);
        } catch (Exception ex) {
            // Just ignore
        }
    }

    /**
     * Reads the amount from the button's label, closes the gift panel and keyboard, and asks for
     * confirmation. The transfer starts only from onDialogDone.
     */
    private void onGiftButtonClicked(View objView) {

        Button objBtn = (Button) objView;

        // Get amount
        String valStr = objBtn.getText().toString();
        // A label "50 coins" becomes "50". Text that does not parse, or lies outside 0 to 100000,
        // falls back to 0.
        valStr = valStr.replace(" coins", "");
        pendingGiftAmount = Globals.parseBoundedInteger(valStr, 0, 0, 100000);

        // Hide menu
        toggleGiftSection();

        // Hide keyboard
        EditText inputBox = (EditText) findViewById(R.id.inputBox);
        if (inputBox != null) {
            // Hidden only when the input box exists in this layout.
            Globals.hide_keyboard(this);
        }

        // Alert user for confirmation
        showAlert(27, "", "Would you like to gift " + pendingGiftAmount + " cPro Coins to " + otherFirstName + "?", true, true);
    }

    /**
     * Removes a failed photo bubble visually without taking it out of the layout. Its id stays in
     * the chain, so rows below it keep their anchor.
     */
    private void resetRowLayout(RelativeLayout row) {

        // Reset layout
        RelativeLayout.LayoutParams objParams = (RelativeLayout.LayoutParams) row.getLayoutParams();
        // Zero size, margins and padding, plus INVISIBLE, make the row take no space while still
        // existing as a BELOW target.
        objParams.height = 0;
        objParams.width = 0;
        objParams.bottomMargin = 0;
        objParams.topMargin = 0;
        row.setLayoutParams(objParams);
        row.setPadding(0, 0, 0, 0);
        row.setVisibility(View.INVISIBLE);

        // Reset speech tail indicator
        int tailId = row.getId() + 1;
        // Relies on the tail id being the row id plus one, as set in createMessageRow.
        SpeechTailView tail = (SpeechTailView) messageBox.findViewById(tailId);
        objParams = (RelativeLayout.LayoutParams) tail.getLayoutParams();
        objParams.height = 0;
        objParams.width = 0;
        objParams.bottomMargin = 0;
        objParams.topMargin = 0;
        tail.setLayoutParams(objParams);
        tail.setPadding(0, 0, 0, 0);
        tail.setVisibility(View.INVISIBLE);
    }

    /**
     * Fills an existing placeholder image with a downloaded photo. It resizes the view with
     * computeImageSize and records the file path for the full-size viewer.
     */
    private void setPhotoImage(RelativeLayout parent, Bitmap downloadedPhoto, String fullFilePath) {

        // Image views are found by row id plus 100000, the same offset addPhotoToRow used.
        int imgId = parent.getId() + 100000;

        // Get size of the downloaded photo
        int imgWidth = downloadedPhoto != null ? downloadedPhoto.getWidth() : 1;
        int imgHeight = downloadedPhoto != null ? downloadedPhoto.getHeight() : 1;

        // Compute and display from downloaded data
        int[] sizeRect = computeImageSize(imgWidth, imgHeight);
        int newWidth = sizeRect[0];
        int newHeight = sizeRect[1];
        // A null photo shrinks the view to 1x1, so a missing image takes no visible space.
        newWidth = downloadedPhoto == null ? 1 : newWidth;
        newHeight = downloadedPhoto == null ? 1 : newHeight;

        // Set image in row
        ImageView downloadImg = (ImageView) parent.findViewById(imgId);
        if (downloadImg != null) {

            // Set layout
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) downloadImg.getLayoutParams();
            params.width = newWidth;
            params.height = newHeight;
            downloadImg.setLayoutParams(params);

            // Apply image
            downloadImg.setImageBitmap(downloadedPhoto);
            // Replaces the empty path from the placeholder, so tapping now opens the cached file.
            photoPaths.put(imgId + "", fullFilePath);
        }
    }

    /**
     * Adds an image view (row id + 100000) and a thin progress bar below it (row id + 200000) to
     * the row. A null photo makes a placeholder that is as wide as a photo would be but only 1
     * pixel tall.
     */
    private void addPhotoToRow(RelativeLayout row, Bitmap downloadedPhoto, boolean allowProgress, String fullFilePath) {

        // Calculate image sizes and ids
        int imgId = row.getId() + 100000;
        // setPhotoProgressVisible finds the bar through this same offset.
        int progressBarId = row.getId() + 200000;
        int imgWidth = downloadedPhoto != null ? downloadedPhoto.getWidth() : 1;
        int imgHeight = downloadedPhoto != null ? downloadedPhoto.getHeight() : 1;

        // Compute and display from downloaded data
        int[] sizeRect = computeImageSize(imgWidth, imgHeight);
        int newWidth = sizeRect[0];
        int newHeight = sizeRect[1];
        // Only the height is collapsed for a placeholder. The width from computeImageSize(1, 1) is
        // kept, so the progress bar spans a photo's width while downloading.
        newHeight = downloadedPhoto == null ? 1 : newHeight;

        // Add photo
        ImageView downloadImg = new ImageView(this);
        downloadImg.setId(imgId);
        downloadImg.setLayoutParams(new RelativeLayout.LayoutParams(newWidth, newHeight));
        downloadImg.setImageBitmap(downloadedPhoto);
        // Removes the bubble padding, so the photo fills the rounded row up to its edges.
        row.setPadding(0, 0, 0, 1);
        row.addView(downloadImg);

        // Set data
        photoPaths.put(imgId + "", fullFilePath);

        // View photo
        downloadImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's own id is the key into photoPaths.
                openFullSizePhoto(v.getId());
            }
        });

        // Create progress bar
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent, so the layout parameters set below are the ones that apply.
        ProgressBar objBar1 = (ProgressBar) inflater.inflate(R.layout.horizontal_progress_bar, null);
        objBar1.setId(progressBarId);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(newWidth, Globals.dpPixels(2));

        // Position progress bar
        params1.addRule(RelativeLayout.BELOW, imgId);
        // The 5 dp gap under the image is added only when there is an image. A placeholder's bar
        // sits right at the top.
        params1.setMargins(0, downloadedPhoto != null ? Globals.dpPixels(5) : 0, 0, 0);
        objBar1.setLayoutParams(params1);

        // Show progress
        objBar1.setVisibility(allowProgress ? View.VISIBLE : View.GONE);

        // Add bar to layout
        row.addView(objBar1);
    }

    /**
     * Draws a gift row: a 60 dp coin image (row id + 200000) above a centred label (row id +
     * 100000). The label shows the amount taken from the message text and the direction.
     */
    private void addGiftRow(RelativeLayout rowView, String fullText, boolean outgoing) {

        // These are the same offsets photo rows use for their image and progress views.
        int coinImgId = rowView.getId() + 200000;
        int msgTxtId = rowView.getId() + 100000;

        // Add coin image
        ImageView coinImg = new ImageView(this);
        coinImg.setId(coinImgId);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(Globals.dpPixels(60), Globals.dpPixels(60));
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        coinImg.setLayoutParams(params1);
        Drawable coinImgDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.coins_180, null);
        coinImg.setImageDrawable(coinImgDrawable);
        rowView.addView(coinImg);

        // Add amount caption
        String regexpStr = " ([0-9,]+?)" + giftSuffix;
        // Finds the amount right before the gift suffix. "Ann sent you 1,500 cPro Coins as a
        // gift." yields "1,500". The dot in the suffix matches any character.
        Pattern p = Pattern.compile(regexpStr);
        Matcher m = p.matcher(fullText);
        // Without a match, the label shows just "cPro Coins".
        String textLabel = m.find() ? m.group(1) + " cPro Coins" : "cPro Coins";

        // Gift direction
        String directionLabel = outgoing ? "gift sent" : "gift received";

        // Add text view
        TextView giftText = new TextView(this);
        giftText.setId(msgTxtId);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Position below the coin image
        params2.addRule(RelativeLayout.BELOW, coinImgId);
        giftText.setLayoutParams(params2);
        giftText.setGravity(Gravity.CENTER);
        giftText.setTextColor(Color.parseColor("#000000"));
        giftText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        Typeface font = Typeface.create("sans-serif-light", Typeface.NORMAL);
        giftText.setTypeface(font);

        // Set formatted text
        CharSequence messageTxt = Globals.fromHtml("<b>" + textLabel + "</b><br><small>" + directionLabel + "</small>");
        // The label is HTML-formatted, with the amount in bold and the direction in small text.
        giftText.setText(messageTxt);

        // Add text view to layout
        rowView.addView(giftText);
    }

    /**
     * Adds the single text view of a bubble or time row. With showBold true, the text is a time
     * label and is parsed as HTML; otherwise it is message text and is shown as written.
     */
    private void addTextToRow(RelativeLayout rowView, String fullText, boolean showBold, boolean outgoing) {

        int msgTxtId = rowView.getId() + 100000;

        // Add header text
        TextView messageText = new TextView(this);
        messageText.setId(msgTxtId);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        messageText.setGravity(Gravity.CENTER);
        messageText.setLayoutParams(params2);
        // White text only for the user's own message bubbles. Time labels and incoming messages
        // are black.
        messageText.setTextColor(outgoing && !showBold ? Color.argb(255, 255, 255, 255) : Color.argb(255, 0, 0, 0));
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, showBold ? 14 : 16);
        Typeface font = Typeface.create("sans-serif-light", Typeface.NORMAL);
        messageText.setTypeface(font);

        // Set formatted text
        CharSequence messageTxt = showBold ? Globals.fromHtml(fullText) : fullText;
        // Message text is set raw, so markup in a chat message is displayed, not interpreted.
        messageText.setText(messageTxt);

        // Add text view to layout
        rowView.addView(messageText);
    }

    // Checks the conditions for loading more messages
    private void handleScroll(ScrollViewOverscroll scrollView, int x, int y, int oldX, int oldY) {

        // Last child placed in the ScrollView
        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);

        // Distance between the scroll position and the top of the content
        int diff = (scrollView.getScrollY() - view.getTop());

        // Near the top, load older messages if available
        if (hasMoreMessages && diff <= 5) {
            // The scroll content's top is 0 while scrolled to the top, so diff is the scroll
            // offset. A value of 5 px or less counts as reaching the top.
            loadMoreMessages();
        }
    }

    /**
     * Dispatches on the clicked view's id. onCreate and showCameraGalleryOverlay register this
     * activity as the listener.
     */
    @Override
    public void onClick(View objView) {

        int myId = objView.getId();

        // The clear-text button empties the box; the text watcher then hides the button again.
        if (myId == R.id.cancelText) {
            // Clear text
            EditText inputBox = (EditText) findViewById(R.id.inputBox);
            if (inputBox != null) {
                inputBox.setText("");
            }
        } else if (myId == R.id.addPhoto) {
            // Show buttons
            showCameraGalleryOverlay();
        } else if (myId == R.id.exitMessagingButton) {
            // Exit message view
            exitMessaging();
        } else if (myId == R.id.videoCallButton) {
            // Call this user
            onVideoCall();
        } else if (myId == R.id.openPostingButton) {
            // Show posting overlay
            openPosting();
        } else if (myId == R.id.blockUserButton) {
            // Ask to block this user
            confirmBlockUser();
        } else if (myId == R.id.openProfileButton) {
            // Show profile details
            openProfile();
        } else if (myId == R.id.cameraGalleryButtonsOverlay) {
            // Hide the camera and gallery buttons
            hideCameraGalleryOverlay();
        } else if (myId == R.id.cameraButton) {
            // Open camera
            openCamera();
        } else if (myId == R.id.galleryButton) {
            // Open gallery
            openGallery();
        } else if (myId == R.id.sendAGift || myId == R.id.closeGiftsView) {
            // Show gift menu
            toggleGiftSection();
        } else if (myId == R.id.giftButton1 ||
                myId == R.id.giftButton2 ||
                myId == R.id.giftButton3 ||
                myId == R.id.giftButton4) {
            // Gift button clicked
            onGiftButtonClicked(objView);
        }
    }

    /**
     * Handles the gallery (4999) and camera (4337) results by finding a local file path and
     * starting PhotoUploadTask with it. Other request codes, such as the posting view's 9011, fall
     * through without action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check if the user cancelled
        if ((requestCode == 4999 || requestCode == 4337) && resultCode == Activity.RESULT_CANCELED) {
            // A cancelled picker leaves no file, so there is nothing to upload.
            return;
        }

        // Stays empty unless a picker returns a usable path, and an empty path starts no upload.
        String filePath = "";

        // Gallery result
        if (requestCode == 4999 && resultCode == Activity.RESULT_OK) {

            // Get URI
            Uri selectedImageUri = data.getData();

            // Get the real file path
            if (selectedImageUri != null) {
                // Asks the content resolver for the DATA column, the file path behind the picked
                // image.
                Cursor cursor = getContentResolver().query(selectedImageUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                // Only the first row is read; the query targets a single image.
                cursor.moveToFirst();
                filePath = cursor.getString(0);
                cursor.close();
                if (filePath != null) {
                    // Some gallery sources return a URL. It is downloaded to the temp file so the
                    // upload always reads a local file.
                    if (filePath.contains("http") && filePath.contains("://")) {
                        // Copy remote image to a local file
                        filePath = Globals.downloadImage(filePath, tempPhotoFileName, this);
                    }
                } else {
                    // A null path becomes "", which skips the upload below.
                    filePath = "";
                }
            }
        }
        // The camera result carries no data. The photo was written to the file prepared in
        // openCamera.
        if (requestCode == 4337 && resultCode == Activity.RESULT_OK) {
            if (cameraImageUri != null) {
                filePath = cameraImageUri.getPath();
            }
        }

        // Send selected photo
        if ((requestCode == 4999 || requestCode == 4337) && filePath != null && filePath.length() > 0) {
            // Add message
            PhotoUploadTask uploadTask = new PhotoUploadTask();
            // Processing and upload both run off the UI thread on the thread pool executor.
            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
        }
    }

    // Fits the photo into the message list, keeping its proportions
    private int[] computeImageSize(float originalWidth, float originalHeight) {

        // Set minimum sizes
        originalWidth = originalWidth < 1 ? 1 : originalWidth;
        // A minimum of 1 prevents division by zero in the ratios below.
        originalHeight = originalHeight < 1 ? 1 : originalHeight;

        // Scale to the maximum width
        float newWidth = Globals.widthPx * 0.67f;
        // First fits the photo to 67% of screen width. With a 1080x1920 screen and an 800x600
        // photo, this gives 723.6 x 542.7.
        float newHeight = newWidth * originalHeight / originalWidth;

        // Check height
        float maxHeight = Globals.heightPx * 0.33f;
        // The height limit is 33% of screen height (633.6 on that screen). A 600x1200 photo would
        // be 1447.2 tall, so it is capped at 633.6 x 316.8 and rounds to 317x634.
        if (newHeight > maxHeight) {
            newHeight = maxHeight;
            newWidth = newHeight * originalWidth / originalHeight;
        }

        // Enforce sizes
        int roundedWidth = Math.round(newWidth);
        int roundedHeight = Math.round(newHeight);
        // Rounding cannot yield 0, because 1 is enforced for both sides.
        roundedWidth = roundedWidth < 1 ? 1 : roundedWidth;
        roundedHeight = roundedHeight < 1 ? 1 : roundedHeight;

        // Return values
        return new int[]{roundedWidth, roundedHeight};
    }

    /**
     * Fades the error label in over 250 ms and schedules hideErrorMessage 8 seconds after the fade
     * ends. Null or empty text shows nothing.
     */
    private void showErrorMessage(String errorStr) {

        if (errorStr == null || errorStr.length() == 0) {
            return;
        }

        // Animate
        final TextView errorView = (TextView) findViewById(R.id.errorMsgLbl);
        errorView.setText(errorStr);
        // Starting from alpha 0 makes the fade-in visible even if the label was hidden at full
        // alpha.
        errorView.setAlpha(0f);
        errorView.setVisibility(View.VISIBLE);
        errorView.animate()
                .alpha(1f)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // Hide notice after 8 seconds
                        final Handler handler = new Handler();
                        // The delay starts only after the fade-in completes, so the text is fully
                        // visible for 8 seconds.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Hide message box
                                        hideErrorMessage();
                                    }
                                });
                            }
                        }, 8000);
                    }
                });
    }

    /**
     * Shows or hides the progress bar of the row whose id is given as a string. Text that does not
     * parse, or an unknown row, is ignored.
     */
    private void setPhotoProgressVisible(String idCode, boolean showProgressBar) {

        // Get row
        int roomId = 0;
        try {
            // roomId stays 0 on bad input, and then no lookup happens.
            roomId = Integer.parseInt(idCode);
        } catch (Exception ex) {
        }
        RelativeLayout objRow = roomId > 0 ? (RelativeLayout) findViewById(roomId) : null;

        // Progress bar
        if (objRow != null) {
            // Same offset as in addPhotoToRow: row id plus 200000.
            int progressId = roomId + 200000;
            ProgressBar objBar = (ProgressBar) objRow.findViewById(progressId);
            if (objBar != null) {
                objBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Removes this conversation from the shared unread set and broadcasts the change. With
     * sendUpdate true, it also broadcasts a request for another component to mark it read
     * remotely. Without a conversation id, nothing happens.
     */
    private void markConversationRead(boolean sendUpdate) {

        // Check if there is a valid conversation to mark as read
        if ("".equals(conversationId)) {
            return;
        }

        // Mark this conversation as read
        CommonUtils.unreadConversations.remove(conversationId);

        // Notify incoming screen
        Intent intent = new Intent("unreadConversationsUpdated");
        // Lets the conversation list refresh its unread badges.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Mark remotely
        if (sendUpdate) {

            // Mark remotely
            Intent updateIntent = new Intent("markConversationRead");
            updateIntent.putExtra("conversation_id", conversationId);
            // The remote mark is only requested; this screen does not send it itself.
            LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
        }
    }

    //*** Upload Photo Methods
    // Scales, rotates and saves the photo, then adds it to the list; returns the file path and row id
    private String[] processPhoto(String localFilePath, final String fileKey) {

        // Variables
        String fullFilePath = "";
        // Runs on a background thread. It decodes the file scaled down by powers of two, applies
        // the EXIF rotation, scales to at most maxImageSize, saves under fileKey, and has the UI
        // thread add the bubble. It returns {saved path, row id}, or empty strings if anything
        // fails.
        String viewUrl = "";
        // A one-element array so the UI-thread runnable can hand the new row id back to this
        // method.
        final String[] rowResult = new String[]{""};

        // Image size
        int height = 0;
        int width = 0;
        int maxSize = 0;

        // Open connection
        BufferedInputStream is = null;
        OutputStream out = null;

        try {

            // Open stream
            is = new BufferedInputStream(new FileInputStream(localFilePath), 4096);

            // Check rotation
            int rotation = 0;
            // The EXIF orientation tells how far to rotate the pixels so the photo appears
            // upright.
            ExifInterface exif = new ExifInterface(localFilePath);
            rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            // Prepare stream for processing
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(byteStream, 4096);

            // Copy image to temp stream
            Globals.copy(is, out);
            // Flushing pushes the last buffered bytes into byteStream before they are read.
            out.flush();

            // Retrieve output
            byte[] streamBytes = byteStream.toByteArray();

            // Get width and height
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Decodes only the bounds, filling outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeByteArray(streamBytes, 0, streamBytes.length, options);

            // Determine how much to scale down the image
            int scaleFactor = 1;
            // The longer side decides the sampling, so the result fits maxImageSize in both
            // directions.
            maxSize = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
            // Doubles while a further halving would still stay at or above 800. A 4000 px photo
            // gives 1600≤4000 → 2, then 3200≤4000 → 4, then 6400>4000 stops; sampling by 4 gives
            // 1000 px.
            while (maxImageSize * scaleFactor * 2 <= maxSize) {
                scaleFactor *= 2;
            }

            // Decode the image file and scale down
            BitmapFactory.Options scaleDownOptions = new BitmapFactory.Options();
            scaleDownOptions.inSampleSize = scaleFactor;
            // Lets older platforms reclaim the decoded pixels under memory pressure.
            scaleDownOptions.inPurgeable = true;
            Bitmap scaledBmp = BitmapFactory.decodeByteArray(streamBytes, 0, streamBytes.length, scaleDownOptions);
            Bitmap scaledBmp2 = scaledBmp;

            // Adjust orientation
            switch (rotation) {
                // Only plain 90, 180 and 270 rotations are applied. Other orientation values leave
                // the bitmap as decoded.
                case ExifInterface.ORIENTATION_ROTATE_90:
                    scaledBmp2 = CommonUtils.rotateBitmap(scaledBmp, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    scaledBmp2 = CommonUtils.rotateBitmap(scaledBmp, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    scaledBmp2 = CommonUtils.rotateBitmap(scaledBmp, 270);
                    break;
            }

            // Get scaled image for upload
            width = scaledBmp2.getWidth();
            // Measured after rotation, so a portrait photo reports its upright width and height.
            height = scaledBmp2.getHeight();

            // Get max size
            maxSize = width > height ? width : height;

            // A failed decode would have thrown already, so this mainly guards against empty
            // dimensions.
            if (width > 0 && height > 0) {

                // Save to file
                String savedFilePath = CommonUtils.getFilePath((Activity) this, fileKey);

                // Resize bitmap
                float scale = 1f;
                // Scales the long side down to exactly maxImageSize. The 1000 px example becomes
                // 800 px with a scale of 0.8, and smaller photos keep a scale of 1.
                if (maxSize > maxImageSize) {
                    scale = maxImageSize * 1f / maxSize;
                }
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                // Bitmap.createBitmap applies the matrix with filtering, producing the smaller
                // copy that is both saved and shown.
                final Bitmap uploadBitmap = Bitmap.createBitmap(scaledBmp2, 0,
                        0, width, height, matrix, true);

                // Save bitmap as jpeg
                CommonUtils.saveBitmap(uploadBitmap, savedFilePath);

                // No rotated bitmap
                if (scaledBmp2 == null) {
                    // scaledBmp2 was already used above, so this return is reached only with a
                    // non-null bitmap check made after saving.
                    return new String[]{"", ""};
                }

                // Add the photo to the message list on the UI thread
                final String tempFile = savedFilePath;
                // The bubble must be created on the UI thread. The FutureTask lets this background
                // thread wait for that to finish.
                FutureTask<Void> futureTask1 = new FutureTask<Void>(new Runnable() {
                    @Override
                    public void run() {
                        rowResult[0] = addLocalPhotoMessage(uploadBitmap, tempFile);
                    }
                }, null);
                // Queues the task on the UI thread; this thread itself never touches views.
                runOnUiThread(futureTask1);
                try {
                    // Blocks until the row exists, so rowResult[0] is filled before it is read. A
                    // failure here leaves the row id empty.
                    futureTask1.get();
                } catch (Exception ex) {
                }
                // The row id is returned in the second slot, which PhotoUploadTask treats as the
                // row to update.
                viewUrl = rowResult[0];
                fullFilePath = savedFilePath;
            }
        } catch (Exception ex) {

            // Clean up
            System.gc();
        } finally {

            // Clean up
            Globals.closeStream(is);
            // Both streams are closed on success and on failure.
            Globals.closeStream(out);
        }

        // Return file path and row id
        return new String[]{fullFilePath, viewUrl};
    }

    /**
     * Opens the full-size viewer for a tapped image, using the file path stored for that image
     * view. A placeholder whose path is still empty opens nothing.
     */
    private void openFullSizePhoto(int viewId) {

        // Get row
        ImageView objView = (ImageView) messageBox.findViewById(viewId);
        if (objView != null) {
            String keyValue = objView.getId() + "";
            // Only images added through addPhotoToRow or setPhotoImage have an entry.
            if (photoPaths.containsKey(keyValue)) {
                String fileName = photoPaths.get(keyValue);
                if (fileName.length() > 0) {
                    Intent intent = new Intent(this, FullSizePhotoView.class);
                    intent.putExtra("imageFileName", fileName);
                    startActivity(intent);
                }
            }
        }
    }

    // Convert message in legacy format to message string
    private void handleMessagesResponse(String resultStr) {

        // Hide loading indicator
        setLoadingRowVisible(false);

        // Set dividerId
        boolean isServerLoad = loadedMessageCount > 0;
        // A nonzero count means an earlier batch is already shown, so this batch is inserted above
        // it. It is read before the N_MESSAGES line below raises the count.
        int startId = 0;
        if (isServerLoad) {
            // Restarts the prepend chain at the loader and remembers the current anchor, which is
            // the first row of the previous batch, so it can be hung below this batch.
            lastPrependedId = loaderRowId;
            startId = anchorRowId;
            prependTimestamp = -1;
        }

        // Process response
        String[] resultArray = resultStr.split(CommonUtils.MESSAGE_SEPARATOR);
        String msgArrayStr = "";
        // Walks the reply from the last element to the first. Each row is placed below the one
        // before, so the last element ends up at the top of the batch.
        for (int i = resultArray.length - 1; i >= 0; i--) {

            // Get line
            msgArrayStr = resultArray[i];

            // Get n messages
            if (msgArrayStr.startsWith("N_MESSAGES")) {

                // Parse result
                String[] msgCountArray = msgArrayStr.split("::");
                // Expects "N_MESSAGES:n::TOTAL_MESSAGES:t". A line without "::" is skipped,
                // leaving the counters unchanged.
                if (msgCountArray.length >= 2) {

                    // Get message counts
                    String countStr = msgCountArray[0].replace("N_MESSAGES:", "");
                    int msgCount = 0;
                    int totalMessages = 0;
                    // Counts that do not parse, or are negative, become 0.
                    msgCount = Globals.parseBoundedInteger(countStr, 0, 0, Integer.MAX_VALUE);

                    // Get total messages
                    countStr = msgCountArray[1].replace("TOTAL_MESSAGES:", "");
                    totalMessages = Globals.parseBoundedInteger(countStr, 0, 0, Integer.MAX_VALUE);

                    // Set n loaded messages
                    loadedMessageCount += msgCount;

                    // Set if more messages are available
                    if (loadedMessageCount < totalMessages) {
                        // For example, 20 loaded of 45 total sets the flag, so the next scroll to
                        // the top requests offset 20.
                        hasMoreMessages = true;
                    }
                }

            } else if (msgArrayStr.contains(CommonUtils.FIELD_SEPARATOR)) {

                // Add the message
                addMessage(msgArrayStr, isServerLoad);
            }
        }

        // Realign elements
        if (isServerLoad) {
            // Moves the old anchor row below the last prepended view, closing the gap between the
            // new batch and the rows already shown.
            final RelativeLayout anchorRow = (RelativeLayout) messageBox.findViewById(startId);
            if (anchorRow != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) anchorRow.getLayoutParams();
                // addRule replaces the earlier BELOW rule, which pointed at the loader.
                params.addRule(RelativeLayout.BELOW, lastPrependedId);

                messageScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        // After layout, scrolls so the old anchor sits 75 px below the top,
                        // keeping the reader's place instead of jumping to the newly loaded batch.
                        int posY = anchorRow.getTop() - 75;
                        posY = posY < 0 ? 0 : posY;
                        messageScroll.scrollTo(0, posY);
                    }
                });
            }
        }

        // Show input control
        setLoadingState(false);
    }

    // Send the specified newMessage as the current user to the specified user ID
    private void sendMessage(String newMessage, boolean showAsPresent) {

        // Replace gift indicator
        if (!showAsPresent) {
            // Only typed text is rewritten. Gift texts from GiftTask pass true and keep the marker
            // that makes them render as gifts.
            newMessage = newMessage.replace(giftSuffix, presentSuffix);
        }

        // Send message
        SendMessageTask messageTask = new SendMessageTask();
        // Sent in the background while the bubble is drawn at once below. A refusal is reported
        // later by the task.
        messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newMessage);

        // Clear EditText box after sending message
        EditText inputBox = (EditText) findViewById(R.id.inputBox);
        if (inputBox != null) {

            // Clear text
            inputBox.setText("");
        }

        // Update UI
        long timestamp = System.currentTimeMillis() / 1000;
        // Builds the same "from, to, timestamp, text" record that addMessage parses, with this
        // user as sender, so the bubble is outgoing.
        newMessage = StringUtils.join(new String[]{
                Globals.cProAccount.user_id,
                otherUserId,
                "" + timestamp,
                newMessage}, CommonUtils.FIELD_SEPARATOR);
        addMessage(newMessage, false);
    }

    // Show/hide loading label
    private void setLoadingRowVisible(boolean visible) {

        // Does nothing before the first row is created, since the loader row is made lazily.
        if (loadingRow == null) {
            return;
        }

        // Update visibility
        loadingRow.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // Hidden, it keeps a height of 1 px instead of 0, so it stays a valid BELOW anchor for the
        // rows chained under it.
        loadingRow.getLayoutParams().height = visible ? RelativeLayout.LayoutParams.WRAP_CONTENT : 1;
    }

    // Event fired from background when a message was received by the current user
    private void onMessageReceived(String fullMessage) {

        // Extract parameters from message
        String[] components = fullMessage.split(CommonUtils.FIELD_SEPARATOR);
        // Needs at least five fields: hex text at 0, the conversation id at 1 and the sender-side
        // user id at 4. Shorter records are dropped.
        if (components.length >= 5) {
            String text = components[0];
            String toId = components[1];
            // Compared with the signed-in user's id in the check below. Records that fail either
            // check are ignored.
            String fromId = components[4];
            text = Globals.hexToString(text);

            // Ensure this message is for the current user on the current conversation
            if (toId.equals(conversationId) && fromId.equals(Globals.cProAccount.user_id)) {

                // Check if message contains media, if so scroll to bottom after loading
                if (text.contains("#mms:")) {
                    // Makes the bubble's download scroll to the bottom once the photo arrives and
                    // has a height.
                    scrollOnPhotoLoad = true;
                }

                // Add message
                long timestamp = System.currentTimeMillis() / 1000;
                // Rebuilt with the partner as sender and this user as recipient, so addMessage
                // draws it as incoming.
                String msg = StringUtils.join(new String[]{otherUserId, Globals.cProAccount.user_id,
                        timestamp + "", text}, CommonUtils.FIELD_SEPARATOR);
                addMessage(msg, false);
            }
        }
    }

    // Add the specified message (from, to, time, text) to the list box,
    // either appended or prepended
    private void addMessage(String separatedMessage, boolean prepend) {

        // Extract information from message
        String[] parameters = separatedMessage.split(CommonUtils.FIELD_SEPARATOR);
        // Needs from, to, timestamp and text. Records with fewer fields add nothing, though
        // appends still scroll.
        if (parameters.length >= 4) {

            // Extract timestamp
            String timestamp = parameters[2];
            // A timestamp that does not parse stays 0, which also suppresses the time label.
            long timestampInt = 0;
            try {
                timestampInt = Long.parseLong(timestamp);
            } catch (Exception ex) {
            }
            // The sender id decides the side and colour: right and blue for this user, left and
            // grey for others.
            boolean isOutgoing = parameters[0].equals(Globals.cProAccount.user_id);

            // Add the new message
            String messageText = parameters[3];

            // Get margin width based on previous message time
            long lastTimestamp = prepend ? prependTimestamp : appendTimestamp;
            // 5 dp above the first row of a chain and 15 dp above later time labels.
            int spacing = lastTimestamp < 0 ? 5 : 15;

            // Display time if necessary
            if (timestampInt > 0 && (timestampInt - lastTimestamp) > 3600) {
                // A label appears when more than 3600 seconds have passed since the last label in
                // this chain. With -1 as the last value, the first message always gets one.
                if (prepend) {
                    prependTimestamp = timestampInt;
                } else {
                    appendTimestamp = timestampInt;
                }
                // formatTimestamp turns the Unix seconds into bold date text plus a time, which
                // addTextToRow shows as HTML.
                addTextToRow(createMessageRow(true, false, spacing, 0, 10, prepend, false), formatTimestamp(timestamp), true, false);
            }

            // The gift suffix is checked first, so a gift text is never shown as plain text. Typed
            // text cannot carry that suffix, because sendMessage rewrites it.
            if (messageText.contains(giftSuffix)) {

                // Coin gift message
                RelativeLayout giftRow = createMessageRow(false, isOutgoing, 10, 0, 10, prepend, true);

                // Add gift view
                addGiftRow(giftRow, messageText, isOutgoing);

            } else if (!messageText.startsWith("#mms:")) {

                // Text message
                // Create the message bubble
                RelativeLayout bubbleRow = createMessageRow(false, isOutgoing, 10, 0, 10, prepend, false);

                // Add the text
                addTextToRow(bubbleRow, messageText, false, isOutgoing);

            } else {

                // Add photo message
                addMmsPhoto(messageText, isOutgoing, prepend);
            }
        }

        // Scroll down if necessary
        if (prepend == false) {
            // Only appends scroll, so loading older messages keeps the reader's position.
            scrollToBottom();
        }
    }

    // Shows a photo message from the local file or downloads it
    private void addMmsPhoto(String messagePath, boolean isOutgoing, boolean prepend) {

        // Expects "#mms:host::key.imageId". A cached copy under key is shown at once; otherwise a
        // 1-pixel placeholder is added and the photo is downloaded into it.
        if (messagePath.startsWith("#mms:") == false) {
            return;
        }

        String mmsPrefix = messagePath.replace("#mms:", "");
        String[] fileArray = mmsPrefix.split("::");
        // Exactly one "::" is required. Other shapes are ignored, and no row is added.
        if (fileArray.length != 2) {
            return;
        }
        String mmsServer = fileArray[0];
        String mmsPath = fileArray[1];
        String imgUrl = "http://" + mmsServer + "/mp/" + mmsPath + ".jpg";

        // Get file key
        String fileKey = fileArray[1].split("\\.")[0];
        // The text before the first dot is the key the sender used to save the file, so photos
        // this device sent are found in its cache.
        String fileName = CommonUtils.getFilePath((Activity) this, fileKey);

        // Check if the file exists
        boolean fileExists = new File(fileName).exists();

        // The cached copy is re-read bounded by maxImageSize and its progress bar is hidden
        // straight away.
        if (fileExists) {

            // Save scaled image to temp location
            Bitmap scaledBmp = Globals.read_and_scale_image(fileName, maxImageSize, maxImageSize);

            // Add existing photo
            if (scaledBmp != null) {

                // Add photo
                String rowId = createPhotoMessage(isOutgoing, scaledBmp, fileName, prepend);
                if (rowId.length() > 0) {
                    setPhotoProgressVisible(rowId, false);
                }
            }

        } else {

            // Add borderless placeholder
            RelativeLayout row = createMessageRow(false, isOutgoing, 10, 0, 5, prepend, false);
            // The null bitmap makes a 1-pixel-tall row with a visible progress bar until the
            // download finishes.
            addPhotoToRow(row, null, true, "");
            // Links the key to the row, so PhotoDownloadTask can fill or collapse it later.
            pendingPhotoRows.put(fileKey, row.getId() + "");

            // Download photo
            downloadPhoto(fileKey, imgUrl);
        }
    }

    /**
     * Enables or disables the add-photo button, tinting it blue when enabled and grey when
     * disabled. PhotoUploadTask uses it to block a second upload while one is running.
     */
    private void setAddPhotoEnabled(boolean enabled) {

        // Update UI
        ImageButton objBtn = (ImageButton) findViewById(R.id.addPhoto);
        if (objBtn != null) {
            objBtn.setEnabled(enabled);
            // setEnabled alone would not change an image button's look, so the tint shows the
            // state.
            objBtn.setColorFilter(enabled ? Color.parseColor("#4081FF") : Color.argb(255, 128, 128, 128));
        }
    }

    // Download a photo, limiting the number of parallel downloads
    private void downloadPhoto(final String fileKey, final String imgUrl) {

        // Check if exiting
        if (exiting) {
            // A retry scheduled before exit stops here, so no downloads start after the screen
            // closes.
            return;
        }

        // Limit downloads
        if (activeDownloads >= maxConcurrentDownloads) {
            // At the limit of 2, the request is retried on the main looper every 100 ms until a
            // finished download frees a slot.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Re-attempt download
                    downloadPhoto(fileKey, imgUrl);
                }
            }, 100);
            return;
        }

        // Increment counter
        ++activeDownloads;

        // Download photo
        PhotoDownloadTask photoTask = new PhotoDownloadTask();
        // Both the key and the URL are passed to the task as its parameters.
        photoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{fileKey, imgUrl});
    }

    /**
     * While loading, shows the spinner and hides the input bar. It is set to true in onCreate and
     * false once the first reply is handled.
     */
    private void setLoadingState(boolean isLoading) {

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        RelativeLayout inputHolder = (RelativeLayout) findViewById(R.id.bottomBar);
        if (progressBar != null) {
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        if (inputHolder != null) {
            inputHolder.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Turns Unix seconds into "<strong>date,</strong> time", using the device locale's medium date
     * and short time. The current year is removed from the date. Text that does not parse gives
     * "".
     */
    private String formatTimestamp(String payDate) {

        String assessmentDate = "";
        try {
            long timestamp = Long.parseLong(payDate);

            // Use medium/short style for date and time
            Calendar cal = Calendar.getInstance();
            // Multiplied by 1000 as a long, so large second values do not overflow.
            cal.setTimeInMillis(timestamp * 1000L);
            Locale currentLocale = getResources().getConfiguration().locale;
            java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, currentLocale);
            java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, currentLocale);

            // Format date
            String td = dateFormat.format(cal.getTime());
            String timeStr = timeFormat.format(cal.getTime());

            // Hide current year
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            // Removes ", <this year>" from dates in the current year. Other years keep their year,
            // and locales that format the year differently keep it too.
            String regex = ", " + currentYear;
            td = td.replaceAll(regex, "");

            // Date in bold, followed by the time
            assessmentDate = "<strong>" + (td.length() > 0 ? td + "," : td) + "</strong> " + timeStr;
        } catch (Exception ex) {
            // Leave the result empty
        }

        // An empty result gives the time row an empty label.
        return assessmentDate;
    }

    /**
     * Shows the photo-source overlay, registers this activity for taps on the overlay and both
     * buttons, and fades the two button groups in together.
     */
    private void showCameraGalleryOverlay() {

        // Add menu tap option
        RelativeLayout readyFrag = (RelativeLayout) findViewById(R.id.cameraGalleryButtonsOverlay);
        if (readyFrag != null) {

            // Show overlay
            readyFrag.setVisibility(View.VISIBLE);
            // A tap on the overlay background goes to onClick, which hides the overlay again.
            readyFrag.setOnClickListener(this);

            // Add camera options
            Button cameraOption = (Button) findViewById(R.id.cameraButton);
            Button galleryOption = (Button) findViewById(R.id.galleryButton);
            if (cameraOption != null && galleryOption != null) {
                cameraOption.setOnClickListener(this);
                galleryOption.setOnClickListener(this);
            }

            // Animate
            RelativeLayout galleryLayout = (RelativeLayout) findViewById(R.id.photoGalleryHolder);
            RelativeLayout cameraLayout = (RelativeLayout) findViewById(R.id.cameraPhotoHolder);
            if (galleryLayout != null && cameraLayout != null) {
                final RelativeLayout finalGallery = galleryLayout;
                final RelativeLayout finalCamera = cameraLayout;

                // Animate
                ObjectAnimator fadeGallery = ObjectAnimator.ofFloat(finalGallery, View.ALPHA, 0f, 1f);
                fadeGallery.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                        // What to do before showing
                        finalGallery.setAlpha(0f);
                        finalGallery.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                // Animate
                ObjectAnimator fadeCamera = ObjectAnimator.ofFloat(finalCamera, View.ALPHA, 0f, 1f);
                fadeCamera.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                        // What to do before showing
                        finalCamera.setAlpha(0f);
                        finalCamera.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                // Set animation duration
                AnimatorSet fadeSet = new AnimatorSet();
                // Both fades run in parallel and share the common animation duration.
                fadeSet.playTogether(fadeGallery, fadeCamera);
                fadeSet.setDuration(CommonUtils.ANIMATION_DURATION);
                fadeSet.start();
            }
        }
    }

    /**
     * Dialog 17 leads, on confirm, to BlockUserTask through onDialogDone.
     */
    private void confirmBlockUser() {
        // Check if the user is certain they want to block this user
        showAlertWithStrings(17, "User blocking", "Would you like to block this user from contacting you?", "Block", "Cancel");
    }

    /**
     * Draws the small curved tail under a chat bubble in the bubble's colour, pointing right for
     * outgoing and left for incoming bubbles.
     */
    public class SpeechTailView extends View {

        private Paint paint;
        float tailWidth;
        float tailHeight;
        boolean isRight;

        /**
         * attrs may be null, because the view is created in code. Focus is disabled so the tail
         * never takes keyboard focus away from the input.
         */
        public SpeechTailView(Context context, AttributeSet attrs, int darkColor, int myWidth, int myHeight, boolean toRight) {
            super(context, attrs);

            // Disable default inputs
            setFocusable(false);
            setFocusableInTouchMode(false);

            // The paint is created once here and reused on every draw.
            setupPaint(darkColor);

            tailWidth = myWidth;
            tailHeight = myHeight;
            isRight = toRight;
        }

        private void setupPaint(int color) {
            paint = new Paint();
            paint.setColor(color);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(1);
            // Fill plus a 1 px round stroke softens the curved edges.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * Traces a straight top edge, then two quadratic curves down to the tip and back.
         * Mirroring the x values flips the shape for incoming bubbles.
         */
        @Override
        protected void onDraw(Canvas canvas) {

            float baseY = tailHeight - 0.0f;

            // Start and end of the tail, mirrored for incoming messages
            float startX = isRight ? 0 : tailWidth;
            // For a right tail 42 wide and 13 high: start 0, top edge to 33.6, tip at 42. For a
            // left tail: start 42, top edge to 8.4, tip at 0.
            float baseX = isRight ? 0.8f * tailWidth : tailWidth - 0.8f * tailWidth;
            float endX = isRight ? tailWidth : 0;

            float topY = 0.5f * baseY + 0.0f;
            float bottomY = baseY * 0.9f + 0.0f;

            // Curve control points
            float middleX = (baseX - startX) * 0.6f + startX;
            // With the right-tail numbers: middleX = 33.6*0.6 = 20.16 and returnX = 42*0.25 =
            // 10.5, control points that bow the outer and inner curves.
            float returnX = (endX - startX) * 0.25f + startX;

            Path path = new Path();
            path.moveTo(startX, 0);
            path.lineTo(baseX, 0);
            // Curves from the end of the top edge through (middleX, half height) to the tip at the
            // bottom.
            path.quadTo(middleX, topY, endX, tailHeight);
            // Returns to the start through a lower control point at 90% height, closing a thin
            // crescent shape.
            path.quadTo(returnX, bottomY, startX, 0);

            canvas.drawPath(path, paint);
        }
    }

    /**
     * Leaves the conversation: sets the exiting flag first so pending callbacks stop, asks other
     * screens to refresh their lists, requests the remote read mark and finishes.
     */
    private void exitMessaging() {

        // Set before finish, so tasks still running when the screen closes skip their view work.
        exiting = true;

        // Hide keyboard
        EditText inputBox = (EditText) findViewById(R.id.inputBox);
        if (inputBox != null) {
            Globals.hide_keyboard(this);
        }

        // Update conversation lists
        Intent intent = new Intent("refreshFavoritesFansAndContacts");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Mark as read
        markConversationRead(true);

        // Close the view
        finish();
    }

    /**
     * Picks one host at random from the colon-separated image host list. The result becomes both
     * the upload target and the host written into the photo message.
     */
    private String randomName() {
        // Pick a random entry
        String[] nameArray = Globals.IMG_HTTPS.split(":");

        Random rand = new Random();
        // nextInt(length) gives 0 to length-1, so the index stays in range.
        String randomElement = nameArray[rand.nextInt(nameArray.length)];
        return randomElement;
    }

    /**
     * Shows the transfer overlay, which GiftTask hides again in onPostExecute.
     */
    private void sendGift() {

        // Show loading overlay
        View overlay = findViewById(R.id.transferringCoinsOverlay);
        overlay.setVisibility(View.VISIBLE);

        // Send gift
        GiftTask giftTask = new GiftTask();
        giftTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fades the error label out over 250 ms, then clears it and resets its alpha, so the next
     * showErrorMessage starts from a known state.
     */
    private void hideErrorMessage() {

        // Animate view
        if (exiting) {
            return;
        }

        final TextView errorView = (TextView) findViewById(R.id.errorMsgLbl);
        errorView.animate()
                .alpha(0f)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // Reset animation
                        errorView.setVisibility(View.GONE);
                        errorView.setAlpha(1f);
                        errorView.setText("");
                    }
                });
    }

    /**
     * Creates the loader row once, as the first view in the message box and the head of both
     * chains. It starts hidden at 1 px tall.
     */
    private void ensureLoadingRow() {

        // Add loading label
        if (loadingRow != null) {
            return;
        }

        // Create label
        loaderRowId = ++idCounter;
        // Any appended row created afterwards uses this as its first BELOW anchor.
        lastAppendedId = loaderRowId;
        loadingRow = new RelativeLayout(this);

        loadingRow.setId(loaderRowId);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // This rule is given the row's own id as its anchor value.
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL, loaderRowId);
        params2.setMargins(0, 5, 0, 5);
        loadingRow.setLayoutParams(params2);
        messageBox.addView(loadingRow);

        loadingRow.setVisibility(View.INVISIBLE);
        // Kept 1 px tall rather than 0, so it stays in layout as a BELOW target.
        loadingRow.getLayoutParams().height = 1;

        // Set attributes for header
        TextView messageText = new TextView(this);
        // Uses a fixed resource id, so the progress bar below can anchor to it inside this row.
        messageText.setId(R.id.messageViewId);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params3.setMargins(0, 20, 0, 0);
        messageText.setGravity(Gravity.CENTER);
        messageText.setLayoutParams(params3);
        messageText.setTextColor(Color.parseColor("#3F51B5"));
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        Typeface font2 = Typeface.create("sans-serif-light", Typeface.NORMAL);
        messageText.setTypeface(font2);

        // Set label text
        messageText.setText("loading more messages...");
        loadingRow.addView(messageText);

        // Add progress bar
        LayoutInflater inflater = getLayoutInflater();
        ProgressBar objBar = (ProgressBar) inflater.inflate(R.layout.horizontal_progress_bar, null);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Globals.dpPixels(2));
        // The margins are raw pixels, not dp.
        params1.setMargins(50, 20, 50, 10);

        // Position progress bar
        params1.addRule(RelativeLayout.BELOW, messageText.getId());

        objBar.setLayoutParams(params1);

        // Add bar to layout
        loadingRow.addView(objBar);
    }

    /**
     * Opens the listing view for this conversation's posting. It builds a minimal JSON fragment of
     * title, posting id and center id, and passes the listing through a global reference.
     */
    private void openPosting() {

        // Build up listing string
        String jsonStr = "\"bp\":\"0\",\"title\":\"" + Globals.quotesToHexQuotes(postingTitle) + "\"";

        // Add posting id, and the posting's center (carried with the conversation), which the listing's URL needs
        jsonStr += ",\"posting_id\":\"" + postingId + "\"";
        // The center id comes straight from the intent extra posting_center_id.
        jsonStr += ",\"center_id\":\"" + getIntent().getStringExtra("posting_center_id") + "\"";

        // Parse the specified listing
        cProListing selectedListing = new cProListing(jsonStr);

        // Load basic details
        selectedListing.formCProListingUrl();

        // Open full details
        Globals.tempCProListingReference = selectedListing;
        Intent intent = new Intent(this, CProListingDisplay.class);
        intent.putExtra("nListings", 1);
        intent.putExtra("iListing", 0);
        intent.putExtra("inFavorites", true);
        intent.putExtra("pageTitle", " ");
        // CLEAR_TOP removes any activities above an existing listing view in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The result code 9011 is not handled in onActivityResult.
        startActivityForResult(intent, 9011);
    }

    /**
     * Opens the partner's profile only when both the user id and the posting id are known;
     * otherwise it just hides the keyboard.
     */
    private void openProfile() {

        // Hide keyboard
        EditText inputBox = (EditText) findViewById(R.id.inputBox);
        if (inputBox != null) {
            Globals.hide_keyboard(this);
        }

        // Pass user data and launch profile
        if (!"".equals(otherUserId) && !"".equals(postingId)) {

            // Open profile
            Intent i = new Intent(MessagingInterface.this, ProfileOverlay.class);
            i.putExtra("user_id", otherUserId);
            i.putExtra("posting_id", postingId);
            startActivity(i);
        }
    }

    /**
     * Picks one messaging host at random from the colon-separated MSG_HTTPS list.
     */
    private String getMessagingServerIp() {
        String[] servers = Globals.MSG_HTTPS.split(":");
        // Math.random is below 1, so the index normally lands between 0 and length-1. The next
        // line clamps the top value all the same.
        int index = (int) (Math.random() * servers.length);
        if (index == servers.length) index = servers.length - 1;
        return servers[index];
    }

    /**
     * Handles the dialogs opened by showAlert and showAlertWithStrings. On confirm, 17 blocks the
     * user, 27 sends the pending gift and 28 opens the wallet. On cancel, 27 drops the pending
     * amount.
     */
    @Override
    public void onDialogDone(String tag, boolean isCancel, CharSequence value) {

        if (tag.startsWith("alert:")) {

            // Get alert messageId
            int messageId = -1;
            try {
                // A tag without a number after the colon leaves -1, and the method then returns.
                messageId = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception ex) {
            }

            if (messageId < 0) {
                return;
            }

            // What to do when user selects an option
            if (!isCancel) {
                // Ids not listed here do nothing when confirmed.
                switch (messageId) {
                    case 17:
                        BlockUserTask slu = new BlockUserTask();
                        slu.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case 27:
                        sendGift();
                        break;
                    case 28:
                        openWalletView();
                        break;
                }

            } else {

                // Revert transaction
                switch (messageId) {
                    // Cancelling the gift dialog clears the amount, so a later GiftTask cannot
                    // pick it up.
                    case 27:
                        pendingGiftAmount = 0;
                        break;
                }
            }
        }
    }

    // Open gallery
    public void openGallery() {

        // Hide overlay (after animation)
        hideCameraGalleryOverlay();

        // Set request
        isCameraRequest = false;

        // Check for permission
        boolean hasPermission = Globals.persmissionGranted(this, 7);
        // Globals.persmissionGranted is given code 7. Without permission this returns;
        // onRequestPermissionsResult reopens the gallery once access is granted.
        if (!hasPermission) {
            return;
        }

        // Get photo
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The result comes back in onActivityResult under 4999.
        startActivityForResult(intent, 4999);
    }

    // Open camera
    public void openCamera() {

        // Hide overlay (after animation)
        hideCameraGalleryOverlay();

        // Set request
        isCameraRequest = true;

        // Check for permission
        boolean hasPermission = Globals.persmissionGranted(this, 6);
        // Code 6 is used for the camera. Like the gallery, it reopens through
        // onRequestPermissionsResult after a grant.
        if (!hasPermission) {
            return;
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // place where to store camera taken picture
        File photo = new File(Globals.getImageStorageDirectory(this), tempPhotoFileName);
        // The file URI is kept so onActivityResult can read the path directly.
        cameraImageUri = Uri.fromFile(photo);
        Uri outputUri = cameraImageUri;
        // From Android N on, file URIs cannot be passed to other apps, so the camera gets a
        // FileProvider content URI for the same file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            outputUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", photo);
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // Grants the camera app access to the provider URI.
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(cameraIntent, 4337);
    }

    /**
     * Reads the intent extras, finishes if the partner or conversation is missing, marks the
     * conversation read locally, sets up the header, input, listeners and keyboard detection,
     * registers for incoming messages, and starts the first message load and the avatar load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.messaging_interface);

        // Get arguments
        Bundle extras = getIntent().getExtras();
        String temp = "";
        // Each extra is copied only when present, so missing ones keep their empty defaults.
        if (extras != null) {

            // Get data from parameters
            temp = extras.getString("conversation_id");
            if (temp != null) {
                conversationId = extras.getString("conversation_id");
            }

            // Get data from parameters
            temp = extras.getString("posting_title");
            if (temp != null) {
                postingTitle = extras.getString("posting_title");
            }

            // Get data from parameters
            temp = extras.getString("posting_id");
            if (temp != null) {
                postingId = extras.getString("posting_id");
            }

            // Get data from parameters
            temp = extras.getString("other_user_id");
            if (temp != null) {
                otherUserId = extras.getString("other_user_id");
            }

            // Get data from parameters
            temp = extras.getString("other_name");
            if (temp != null) {
                otherName = extras.getString("other_name");
            }

            // "anna smith" gives "Anna". An empty first part gives "cPro user".
            if (otherName.length() > 0) {
                String[] parts = StringUtils.split(otherName, " ");
                otherFirstName = parts.length > 0 && parts[0].length() > 0 ? StringUtils.capitalize(parts[0]) : "cPro user";
            }

            // Get data from parameters
            temp = extras.getString("other_location");
            if (temp != null) {
                otherLocation = extras.getString("other_location");
            }

            // Get data from parameters
            temp = extras.getString("other_gps_on");
            if (temp != null) {
                // Only the string "1" means the partner's location is on.
                otherGpsOn = "1".equals(extras.getString("other_gps_on"));
            }
        }

        // Check if the two users and the conversation id is set
        if (otherUserId.length() == 0 || conversationId.length() == 0) {

            // Do not display this view
            finish();
        }

        // false means only the local unread set and badges change here. The remote mark is
        // requested on exit.
        markConversationRead(false);

        // Without a posting, its button and title are hidden; otherwise the title appears only
        // when it is not empty.
        if ("".equals(postingId)) {

            // Hide posting caption
            findViewById(R.id.openPostingButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.postingTitle).setVisibility(View.GONE);

            // Clear posting title
            TextView postingTitleLbl = (TextView) findViewById(R.id.postingTitle);
            postingTitleLbl.setText("");

        } else {

            // Show posting caption
            findViewById(R.id.openPostingButton).setVisibility(View.VISIBLE);

            // Show posting title
            TextView postingTitleLbl = (TextView) findViewById(R.id.postingTitle);
            postingTitleLbl.setText(postingTitle);

            // Set visibility
            findViewById(R.id.postingTitle).setVisibility(
                    "".equals(postingTitle) ? View.GONE : View.VISIBLE);
        }

        // Show loading indicator
        setLoadingState(true);

        // Setup input control
        setupInputBox();

        // Get key layout references
        messagingWrapper = (CardView) findViewById(R.id.messagingViewWrapperRoundCorners);
        // The root view's height shrinks when the keyboard opens, which the listener below uses to
        // detect the keyboard.
        final RelativeLayout root = (RelativeLayout) findViewById(R.id.rootMessagingView);

        // Detect keyboard
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = root.getRootView().getHeight() - root.getHeight();
                // A gap of more than 100 dp between the window and the root view counts as the
                // keyboard being open.
                boolean isVisible = heightDiff > Globals.dpPixels(100);

                // Resize window to fit
                if (isVisible != keyboardVisible) {
                    // Acts only on a change, so repeated layout passes with the keyboard still
                    // open do nothing.
                    keyboardVisible = isVisible;

                    // Set layout parameters
                    RelativeLayout.LayoutParams objParams = null;
                    if (keyboardVisible) {

                        // Add layout parameters
                        objParams = (RelativeLayout.LayoutParams) messagingWrapper.getLayoutParams();
                        // With the keyboard open, the bottom margin drops to 5 dp so more of the
                        // conversation fits.
                        objParams.setMargins(Globals.dpPixels(5), Globals.dpPixels(30), Globals.dpPixels(5), Globals.dpPixels(5));

                    } else {

                        // Window modes are applied again when the keyboard closes, before the 20
                        // dp bottom margin is restored.
                        CommonUtils.setupWindow(MessagingInterface.this);

                        // Add layout parameters
                        objParams = (RelativeLayout.LayoutParams) messagingWrapper.getLayoutParams();
                        objParams.setMargins(Globals.dpPixels(5), Globals.dpPixels(30), Globals.dpPixels(5), Globals.dpPixels(20));
                    }

                    // Update layout
                    messagingWrapper.setLayoutParams(objParams);

                    // Scroll down
                    scrollToBottom();
                }
            }
        });

        // Initialize listeners
        ((ImageButton) findViewById(R.id.addPhoto)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.cancelText)).setOnClickListener(this);
        ((Button) findViewById(R.id.exitMessagingButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.videoCallButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.openPostingButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.blockUserButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.openProfileButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.sendAGift)).setOnClickListener(this);
        ((Button) findViewById(R.id.closeGiftsView)).setOnClickListener(this);
        ((Button) findViewById(R.id.giftButton1)).setOnClickListener(this);
        ((Button) findViewById(R.id.giftButton2)).setOnClickListener(this);
        ((Button) findViewById(R.id.giftButton3)).setOnClickListener(this);
        ((Button) findViewById(R.id.giftButton4)).setOnClickListener(this);

        // Apply custom fonts
        ((TextView) findViewById(R.id.missingUserPhotoTopHeader)).setTypeface(CommonUtils.iconTypeface);
        ((Button) findViewById(R.id.exitMessagingButton)).setTypeface(CommonUtils.iconTypeface);
        ((TextView) findViewById(R.id.locationAvailableIndicator)).setTypeface(CommonUtils.iconTypeface);
        ((Button) findViewById(R.id.videoCallButton)).setTypeface(CommonUtils.iconTypeface);
        ((Button) findViewById(R.id.openPostingButton)).setTypeface(CommonUtils.iconTypeface);
        ((Button) findViewById(R.id.blockUserButton)).setTypeface(CommonUtils.iconTypeface);
        ((Button) findViewById(R.id.sendAGift)).setTypeface(CommonUtils.iconTypeface);
        ((Button) findViewById(R.id.closeGiftsView)).setTypeface(CommonUtils.iconTypeface);

        // Set
        messageScroll = (ScrollViewOverscroll) findViewById(R.id.messageBoxHolder);
        // Each scroll change goes to handleScroll, which loads older messages at the top.
        messageScroll.setScrollViewListener(new ScrollListener() {
            @Override
            public void onScrollChanged(ScrollViewOverscroll scrollView, int x, int y, int oldx, int oldy) {

                // Check whether older messages should be loaded
                handleScroll(scrollView, x, y, oldx, oldy);
            }
        });

        // Get message box layout placeholder
        messageBox = (RelativeLayout) findViewById(R.id.messageBox);
        // Without the message box no rows can be built, so the receiver and the loads below are
        // skipped.
        if (messageBox == null) {

            // Messaging interface information was not found
            return;
        }

        // Register receiver for received messages
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MessageReceived");
        // Unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, intentFilter);

        // Update messaging counter
        ++CommonUtils.messagingOpenCount;

        // Load messages
        LoadMessagesTask msgTask = new LoadMessagesTask();
        // loadedMessageCount is 0 here, so the first batch is appended.
        msgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loadedMessageCount);

        // Load  header with user information
        showUserHeader();

        // Load the specified users details
        LoadAvatarTask photoTask = new LoadAvatarTask();
        // Runs alongside the message load. Its result only affects the header.
        photoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stops message delivery before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        // Kill message receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);

        super.onDestroy();
    }

    /**
     * Back presses within 250 ms of the last accepted one are swallowed. An open photo-source
     * overlay is closed first; otherwise the conversation is exited the same way as with the exit
     * button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Disable repetitive back 'key events' when there are multiple layers,
        // close menu and don't exit immediately

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Check the number of previous back presses
                long now = System.currentTimeMillis();
                // Only presses more than 250 ms apart update the time and go on to be handled.
                if (now > lastBackPressTime + 250) {
                    lastBackPressTime = now;
                } else {
                    // Don't allow consecutive back keypresses within 1/4 seconds
                    return true;
                }

                // Check if camera and gallery container is visible, if so hide it
                RelativeLayout readyButtons = (RelativeLayout) findViewById(R.id.cameraGalleryButtonsOverlay);
                // The overlay takes the first back press, so the second one exits.
                if (readyButtons != null && readyButtons.getVisibility() == View.VISIBLE) {
                    readyButtons.setVisibility(View.GONE);

                    // Handled back key
                    return true;
                }

                // Exit fully
                exitMessaging();
                // Returning true stops the default back handling, which would finish without
                // exitMessaging's broadcasts and read mark.
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * When camera or storage permission is granted, reopens whichever picker isCameraRequest
     * names. Denials and other permissions do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if (permission.equals(Manifest.permission.CAMERA) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    // The flag was set by openCamera or openGallery just before the permission
                    // check.
                    if (isCameraRequest) {
                        openCamera();
                    } else {
                        openGallery();
                    }
                }
            }
        }
    }

    /**
     * Reapplies the window modes and shows the keyboard on the input box whenever the screen
     * returns to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Apply window modes
        CommonUtils.setupWindow(this);

        // Show keyboard
        EditText edit = (EditText) findViewById(R.id.inputBox);
        if (edit != null) {
            // Opening the keyboard changes the layout, which the listener in onCreate catches to
            // adjust the margins.
            CommonUtils.showKeyboard(edit, this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
