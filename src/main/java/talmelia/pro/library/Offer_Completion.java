/*
 * Lets the buyer finish a purchase. The offer record in the intent supplies the title, price and
 * token, and the camera supplies a picture of the item. CompletionTask then posts that picture to
 * the offers server's /o/co.php, together with the user id, the account key and the offer token
 * encrypted into the "e" parameter. The complete button stays disabled until onActivityResult
 * holds a picture, and each click disables it again while the task runs. Only a reply starting
 * with "offer_completed:ok" closes the screen; any other reply re-enables the button for another
 * try.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import talmelia.pro.library.account.cProHttp;
import talmelia.pro.library.commons.CommonUtils;
import talmelia.pro.library.commons.Globals;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/***********************************************************************************************************************
 * The buyer completes a purchase by taking a picture of the received item; the picture goes to the offers server with
 * the offer token, and the seller's Offer_Action sees the completion through /o/oc.php.
 **********************************************************************************************************************/
public class Offer_Completion extends Activity
{
    /**
     * Passed to startActivityForResult and matched in onActivityResult to pick out the camera's
     * result, so both places must use the same value.
     */
    private static final int CAMERA_PIC_REQUEST = 1337;

    // transaction key for payloads (the same as Offer_Action's)
    String encodedKey = "fk56K05fcFE5OzI1NzJpNDc7UTkyNztRNztiVDg5UTI=",
           encodedIv = "dmN0dH8iJykgKGF4dCIpIQ==";

    /**
     * String.split reads this as a regular expression, but none of its characters is special
     * there, so records split on the exact text.
     */
    String recordSeparator = "_=::-";
    /**
     * Stays "" when the record has fewer than 12 fields, and is still sent that way.
     */
    String offerToken = "";
    /**
     * Set only in onActivityResult. CompletionTask compresses it, which is why the complete button
     * stays disabled until a picture arrives.
     */
    Bitmap itemPhoto = null;

    ImageView photoView;
    Button completeBtn;
    ProgressBar progress;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // the offer record, as Offer_Action received it
        String offerRecord = getIntent().getStringExtra("offerRecord");
        // A missing extra becomes "", which splits into a single empty field, so every lookup
        // below falls back to "". For a record with 12 fields, index 6 is the price, 8 the title
        // passed through Globals.hexToString, and 11 the token.
        String[] values = (offerRecord != null ? offerRecord : "").split(recordSeparator);
        String priceText = values.length >= 7 ? values[6] : "";
        String offerTitle = values.length >= 9 ? Globals.hexToString(values[8]) : "";
        offerToken = values.length >= 12 ? values[11] : "";

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView titleText = new TextView(this);
        // formatNumber adds thousands separators, for example "12500" becomes "12,500". A price
        // that does not parse is shown as it is.
        titleText.setText(offerTitle + "\n" + CommonUtils.formatNumber(priceText) + " cPro Coins\n\nTake a picture of the received item to complete the purchase.");
        layout.addView(titleText);

        Button photoBtn = new Button(this);
        photoBtn.setText("Take a Picture");
        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                takePicture();
            }
        });
        layout.addView(photoBtn);

        photoView = new ImageView(this);
        layout.addView(photoView);

        completeBtn = new Button(this);
        completeBtn.setText("Complete the Purchase");
        // Enabled only by onActivityResult once a picture is held.
        completeBtn.setEnabled(false);
        completeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Disabled before the task starts so a second tap cannot send the completion
                // twice; onPostExecute enables it again on failure.
                completeBtn.setEnabled(false);
                progress.setVisibility(View.VISIBLE);
                new CompletionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        layout.addView(completeBtn);

        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        layout.addView(progress);

        setContentView(layout);
    }

    private void takePicture() {
        // Returns without opening the camera unless Globals.persmissionGranted(this, 6) reports
        // true.
        if (!Globals.persmissionGranted(this, 6)) return;
        try {
            // No output file is given, so the camera returns a small bitmap in the "data" extra.
            // If no app handles the intent, the catch shows a toast instead of crashing.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_PIC_REQUEST);
        } catch(Exception e) {
            Toast.makeText(this, "No camera is available", Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // without an output file the camera hands back the picture itself
        if (requestCode == CAMERA_PIC_REQUEST && resultCode == RESULT_OK && data != null && data.getExtras() != null
                && data.getExtras().get("data") instanceof Bitmap) {
            // A new picture replaces any earlier one, so the user can retake it before completing.
            itemPhoto = (Bitmap) data.getExtras().get("data");
            photoView.setImageBitmap(itemPhoto);
            completeBtn.setEnabled(true);
        }
    }

    // send the completion with the item's picture
    private class CompletionTask extends AsyncTask<Void, Void, String> {
        /**
         * Runs off the main thread. Every failure inside the try ends in "", which onPostExecute
         * treats as a failed completion.
         */
        @Override protected String doInBackground(Void... params) {
            String res = "";

            // encryption key (AES 128)
            String encKey;
            // decode hands back the text as given, and only its first 16 characters are kept for
            // the 128-bit key.
            encKey = CommonUtils.decode(encodedKey, false);
            encKey = encKey.substring(0, 16);

            // pack keys together
            String keys = Globals.cProAccount.user_id + "~" + Globals.cProAccount.key + "~" + offerToken;

            // try to encrypt
            try {
                // PKCS5 padding fills the last block, so the output is always a multiple of 16
                // bytes. For example, a 40-byte joined string encrypts to 48 bytes.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                SecretKeySpec key = new SecretKeySpec(encKey.getBytes("UTF8"), "AES");

                // AES 128
                String iv = CommonUtils.decode(encodedIv, false);

                // The IV must be exactly 16 bytes, or init throws and the request is not sent.
                IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes("UTF8"));
                cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
                byte[] encryptedData = cipher.doFinal(keys.getBytes("UTF8"));
                // Base64.DEFAULT inserts line breaks and may contain '+', '/' and '='. urlEncode
                // escapes these before the value goes into the form.
                String keySt = Base64.encodeToString(encryptedData, Base64.DEFAULT);
                keySt = CommonUtils.urlEncode(keySt);

                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // The picture is sent as a JPEG at quality 90, built in memory.
                itemPhoto.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

                // set parameters
                final HashMap<String, String> params2 = new HashMap<String, String>();
                String url = "https://" + CommonUtils.offersHost + "/o/co.php";
                params2.put("e", keySt);
                // NO_WRAP keeps the data URI on a single line.
                params2.put("image", "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
                res = cProHttp.makeRequest("POST", url, params2, false);
                // Trimmed so surrounding whitespace or a trailing newline cannot break the prefix
                // check in onPostExecute.
                res = res.trim();
            } catch(Exception ex) {
                res = "";
            }

            return res;
        }

        @Override protected void onPostExecute(String result) {
            progress.setVisibility(View.GONE);
            // This is a prefix match, so anything after "offer_completed:ok" is ignored.
            if (result.startsWith("offer_completed:ok")) {
                Toast.makeText(Offer_Completion.this, "Purchase completed. Thank you!", Toast.LENGTH_LONG).show();
                finish();
            } else {
                // The held picture is kept, so a retry sends the same photo.
                completeBtn.setEnabled(true);
                Toast.makeText(Offer_Completion.this, "Unable to complete the purchase. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
