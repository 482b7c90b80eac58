/*
 * Runs a front-camera selfie screen for a profile photo, with a gallery upload that has to be
 * bought. Live camera frames go to the face detector, and updateFaceStatus compares the detected
 * box and the frame brightness with the on-screen oval. That comparison sets faceAligned, shows
 * the guidance text, fades the take-photo button, and while aligned requests snapshots that
 * processCapturedPicture keeps as fallbackBitmap. The take-photo button sets capturing and takes a
 * full picture, which must pass the brightness and face checks again before returnResult stores a
 * bitmap in CommonUtils.capturedPhoto and finishes. The upload path checks or buys the upload
 * right on the server, opens the system picker, then needs exactly one face and a server
 * moderation answer before the chosen image is returned.
 */
package talmelia.pro.library.account;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;

import com.otaliastudios.cameraview.BitmapCallback;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;

import talmelia.pro.library.R;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.CommonUtils;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.Navigator;
import talmelia.pro.library.commons.OnDialogDoneListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handles clicks on the exit, take-photo and upload buttons, and gets dialog results back through
 * tags of the form "alert:<id>".
 */
public class ProfileCameraPhoto extends FragmentActivity implements View.OnClickListener, OnDialogDoneListener {
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Exceptions from closing the detector are swallowed so that teardown always finishes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (faceDetector != null) faceDetector.close();
        } catch (Exception ignored) {
        }
    }

    CameraView cameraView = null;
    com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector faceDetector;
    TextView faceDescription;

    /**
     * True while one frame is inside the detector; later frames are dropped until a success or
     * failure listener clears it, so only one live detection runs at a time.
     */
    boolean processingFrame = false;

    /**
     * Button state after the last finished fade; animateTakePhotoButton compares each request with
     * it.
     */
    boolean takePhotoVisible = false;
    /**
     * Once set, the pending bitmap, task and animation callbacks skip their work, so nothing acts
     * after the result has been chosen.
     */
    boolean exiting = false;

    boolean animating = false;
    /**
     * Written by the outline's layout listener in parent coordinates. While it is still all zero,
     * the centering test needs a face center of exactly 0 and the area ratio is 0, so faceAligned
     * stays false until the outline has been laid out.
     */
    Rect faceOutlineBounds = new Rect(0, 0, 0, 0);

    private static final SparseIntArray rotationByOrientation = new SparseIntArray();
    static {
        rotationByOrientation.append(0,
                90);
        rotationByOrientation.append(1,
                0);
        rotationByOrientation.append(2,
                270);
        rotationByOrientation.append(3,
                180);
    }

    /**
     * Set by startCapture; after that the button no longer animates and the next picture result is
     * treated as the final one.
     */
    boolean capturing = false;
    long lastToggleTime = 0;

    String defaultPrompt = "Please align your head with the oval outline and a green 'take photo' button will appear.";

    /**
     * Latest snapshot taken while the face was aligned, returned when the final picture fails its
     * checks; if it is still null, returnResult reports result code 0.
     */
    Bitmap fallbackBitmap = null;
    boolean faceAligned = false;

    RelativeLayout uploadOverlay = null;
    /**
     * Set from the picker result, read by NsfwCheckTask on a worker thread, and returned once
     * moderation passes.
     */
    Bitmap selectedPhoto = null;

    /**
     * Threshold on the 0..1 scale of computeBrightness, used both for live frames and for the
     * final picture.
     */
    float minBrightness = 0.15f;

    private FrameProcessor cameraListener = new FrameProcessor() {
        @Override
        public void process(Frame frame) {
            // Drops the frame while an earlier one is still being detected.
            if (processingFrame) return;
            processingFrame = true;

            byte[] bytes = frame.getData();
            int rotationDegrees = frame.getRotation();
            frame.getTime();
            Size rawImageSize = frame.getSize();
            frame.getFormat();

            // Convert degrees to the detector's rotation index.
            int rotation = 0;
            // Any rotation other than the four right angles keeps index 0.
            switch (rotationDegrees) {
                case 0: rotation = 0; break;
                case 90: rotation = 1; break;
                case 180: rotation = 2; break;
                case 270: rotation = 3; break;
            }

            if (rawImageSize != null) {
                com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata.Builder builder = new com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata.Builder();
                builder.setWidth(rawImageSize.getWidth());
                builder.setHeight(rawImageSize.getHeight());
                // The raw buffer is declared as NV21 and wrapped without a copy.
                builder.setFormat(ImageFormat.NV21);
                builder.setRotation(rotation);
                com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata metadata = builder.build();
                com.google.firebase.ml.vision.common.FirebaseVisionImage image = com.google.firebase.ml.vision.common.FirebaseVisionImage.fromByteBuffer(ByteBuffer.wrap(bytes), metadata);

                if (image != null) {
                    Bitmap bitmap = image.getBitmap();
                    // Brightness samples every 4th pixel of the converted bitmap and is measured
                    // here so that the listener gets this frame's value; the width is passed on
                    // for mirroring the box.
                    final float minBrightnessValue = computeBrightness(bitmap, 4);
                    final int width = bitmap.getWidth();
                    Task<List<com.google.firebase.ml.vision.face.FirebaseVisionFace>> result = faceDetector.detectInImage(image);
                    result.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<List<com.google.firebase.ml.vision.face.FirebaseVisionFace>>() {
                        @Override
                        public void onSuccess(List<com.google.firebase.ml.vision.face.FirebaseVisionFace> faces) {
                            // The result is applied before the flag is cleared, so the next frame
                            // cannot run while the UI still shows the old state.
                            updateFaceStatus(faces, width, minBrightnessValue);
                            processingFrame = false;
                        }
                    });

                    result.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // If detection fails, the guidance text goes back to the default
                            // prompt.
                            faceDescription.setText(defaultPrompt);
                            processingFrame = false;
                        }
                    });
                }
            } else {
                // Without a size no image can be built, so the flag is cleared here; otherwise
                // every later frame would be dropped.
                processingFrame = false;
            }
        }
    };

    /**
     * The tag carries the id so that onDialogDone can tell which alert closed; if show throws, no
     * dialog appears and nothing is reported.
     */
    private void showLayoutAlert(final int notificationId, final String alertTag, final int resourceId, final boolean cancellable, final boolean finishOnDismiss) {
        AlertDialogFragment f = AlertDialogFragment.newInstance(alertTag, resourceId, cancellable, finishOnDismiss);
        try {
            f.show(getFragmentManager().beginTransaction(), "alert:" + notificationId);
        } catch (Exception ignored) {
        }
    }

    private void showAlertWithActions(final int notificationId, final String pTitle, final String pMessage, final String btnPositive, final String btnNegative) {
        try {
            AlertDialogFragment.newInstance(pTitle, pMessage, btnPositive, btnNegative).show(getFragmentManager().beginTransaction(), "alert:" + notificationId);
        } catch (Exception ignored) {
        }
    }

    private void showAlert(final int notificationId, final String pTitle, final String pMessage, final boolean cancellable, final boolean finishOnDismiss) {
        try {
            AlertDialogFragment.newInstance(pTitle, pMessage, cancellable, finishOnDismiss).show(getFragmentManager().beginTransaction(), "alert:" + notificationId);
        } catch (Exception ignored) {}
    }

    /**
     * Parses the id after "alert:", so "alert:4001" gives 4001; a missing or non-numeric id leaves
     * -1 and returns. Id 1 (error alerts) has no case, so closing it has no further effect.
     */
    @Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence which) {
        int notificationId;
        if (!cancelled && tag.startsWith("alert:")) {
            notificationId = -1;
            try {
                notificationId = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception ignored) {
            }
            if (notificationId < 0) return;

            switch (notificationId) {
                // Follows the insufficient-funds alert: a local broadcast asks for the wallet view
                // to open at the coin packs.
                case 2:
                    Intent intent = new Intent("OpenWalletView");
                    intent.putExtra("startWithCoinPacks", "1");
                    LocalBroadcastManager.getInstance(ProfileCameraPhoto.this).sendBroadcast(intent);
                    break;

                // Follows the purchase thank-you alert, so a successful purchase goes straight to
                // the picker.
                case 3:
                    openPhotoPicker();
                    break;

                // The explanation layout reports embedded buttons as "embeddedButton:<view id>".
                // The free-selfie button only closes the dialog and leaves the camera running; the
                // purchase button starts the purchase.
                case 4001:
                    if (which.toString().startsWith("embeddedButton:")) {
                        int buttonId = -1;
                        try {
                            buttonId = Integer.parseInt(which.toString().replace("embeddedButton:", ""));
                        } catch (Exception ignored) {
                        }

                        if (buttonId == R.id.btnFreeSelfie) {
                            return;
                        } else if (buttonId == R.id.btnPurchasePhotoUpload) {
                            startPurchaseUpload();
                        }
                    }
                    break;
            }
        } else if (cancelled && tag.startsWith("alert:")) {
            notificationId = -1;
            try {
                notificationId = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The bitmap goes through the static CommonUtils.capturedPhoto, not through intent extras. A
     * null bitmap gives result code 0, the value of Activity.RESULT_CANCELED, so callers should
     * read the field only after RESULT_OK.
     */
    private void returnResult(Bitmap bitmap) {
        CommonUtils.capturedPhoto = bitmap;

        if (bitmap == null) {
            setResult(0, new Intent());
        } else {
            setResult(Activity.RESULT_OK, new Intent());
        }

        finish();
    }

    /**
     * Receives both the aligned snapshots from updateFaceStatus and the full picture from
     * startCapture; capturing tells them apart.
     */
    private void processCapturedPicture(PictureResult result1) {
        result1.toBitmap(new BitmapCallback() {
            @Override
            public void onBitmapReady(final Bitmap b) {
                if (!exiting) {
                    // Before capture, each aligned snapshot replaces the fallback, so the newest
                    // good frame wins.
                    if (!capturing && faceAligned) {
                        fallbackBitmap = b;
                    }

                    if (capturing) {
                        // Set first so that snapshot results still arriving are ignored once the
                        // final picture is being handled.
                        exiting = true;

                        // check if the image looks dark or not
                        float brightness = b == null ? 0.0f : computeBrightness(b, 4);

                        // A null picture, a face that is no longer aligned, or a dark picture all
                        // fall back to the last aligned snapshot.
                        if (b == null || !faceAligned || brightness < minBrightness) {
                            returnResult(fallbackBitmap);
                        } else {
                            int width = b.getWidth();
                            int height = b.getHeight();

                            // resize it if it's too big.
                            float scaleW = 1024.0f / (float) width;
                            float scaleH = 1024.0f / (float) height;

                            float scale = scaleW;
                            // The smaller factor fits both sides into 1024; for 1920x1080, scaleW
                            // is 0.533 and scaleH is 0.948, so 0.533 gives 1024x576. An image at
                            // or below 1024 on both sides keeps its size.
                            if (scaleH < scaleW) scale = scaleH;

                            Bitmap finalBitmap;
                            if (scale < 1.0f) {
                                // We need to scale it down.
                                finalBitmap = scaleBitmap(b, (int) ((float) width * scale), (int) ((float) height * scale));
                            } else {
                                finalBitmap = b;
                            }

                            // Detection runs on the reduced copy, but on success the full-size
                            // original b is returned.
                            com.google.firebase.ml.vision.common.FirebaseVisionImage fbImage = com.google.firebase.ml.vision.common.FirebaseVisionImage.fromBitmap(finalBitmap);
                            Task<List<com.google.firebase.ml.vision.face.FirebaseVisionFace>> result = faceDetector.detectInImage(fbImage);

                            final Bitmap recycled = finalBitmap;

                            result.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<List<com.google.firebase.ml.vision.face.FirebaseVisionFace>>() {
                                @Override
                                public void onSuccess(List<com.google.firebase.ml.vision.face.FirebaseVisionFace> faces) {
                                    // check if we still see the face, and return it.
                                    // Only the scaled copy is recycled; the original may be returned.
                                    if (recycled != b) {
                                        recycled.recycle();
                                    }

                                    // Any number of faces of one or more is accepted here.
                                    if (faces.size()>0) {
                                        returnResult(b);
                                    } else {
                                        returnResult(fallbackBitmap);
                                    }
                                }
                            });

                            result.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // Recycling is unconditional here because neither b nor the
                                    // copy is returned; fallbackBitmap is always an earlier
                                    // snapshot, since it is only assigned while capturing is
                                    // false.
                                    recycled.recycle();
                                    returnResult(fallbackBitmap);
                                }
                            });
                        }
                    }
                }
            }
        });

    }

    /**
     * faceAligned is reset and each face then overwrites it and the text, so with several faces
     * the last one decides. With no faces the flag stays false and the text keeps its old value.
     */
    private void updateFaceStatus(List<com.google.firebase.ml.vision.face.FirebaseVisionFace> faces, int width, float brightness) {
        faceAligned = false;

        for (com.google.firebase.ml.vision.face.FirebaseVisionFace face: faces) {
            Rect bounds = face.getBoundingBox(); // note that the iamge is mirrored here.
            face.getHeadEulerAngleY();
            face.getHeadEulerAngleZ();

            // mirror it horizontally
            int oldLeft = bounds.left;
            // Mirrors the box across the image width: with width 480, a box from 100 to 200
            // becomes 280 to 380.
            bounds.left = width - bounds.right;
            bounds.right = width - oldLeft;

            // Rescale it.
            float scaleX = (float) getResources().getDisplayMetrics().widthPixels * 1.0f / ((float) width * 1.0f);
            if (scaleX < 0.98f || scaleX > 1.02f) {
                // rescale.
                bounds.left = (int) ((float) bounds.left * scaleX);
                bounds.right = (int) ((float) bounds.right * scaleX);
                bounds.top = (int) ((float) bounds.top * scaleX);
                bounds.bottom = (int) ((float) bounds.bottom * scaleX);
            }

            // An outline from left 300 to right 700 accepts face centers from x 400 to 600, and
            // the same quarter margins apply vertically.
            boolean centered = false;

            // check if the face center lies in the middle part of the outline.
            if ((int) (bounds.left * 0.5f + bounds.right * 0.5f) >= (int) (faceOutlineBounds.left * 0.75f + faceOutlineBounds.right * 0.25f) &&
                    (int) (bounds.left * 0.5f + bounds.right * 0.5f) <= (int) (faceOutlineBounds.left * 0.25f + faceOutlineBounds.right * 0.75f) &&
                    (int) (bounds.top * 0.5f + bounds.bottom * 0.5f) >= (int) (faceOutlineBounds.top * 0.75f + faceOutlineBounds.bottom * 0.25f) &&
                    (int) (bounds.top * 0.5f + bounds.bottom * 0.5f) <= (int) (faceOutlineBounds.top * 0.25f + faceOutlineBounds.bottom * 0.75f)
            ) {
                centered = true;
            }

            boolean sizeOK = false;

            // Outline area divided by face area. A 400x600 outline with a 300x400 face gives
            // 240000 / 120000 = 2.0, which is still accepted because both bounds are inclusive.
            float ratio = (float) ((float) (faceOutlineBounds.right - faceOutlineBounds.left) * (faceOutlineBounds.bottom - faceOutlineBounds.top) * 1.0f) / (float) ((bounds.right - bounds.left) * (bounds.bottom - bounds.top) * 1.0f);

            if (ratio >= 0.5f && ratio <= 2.0f) {
                sizeOK = true; // the size appears to be OK.
            }

            boolean bright = true;
            if (brightness < minBrightness) {
                bright = false;
            }

            faceAligned = centered && bright && sizeOK;

            // set the face description text
            if (!bright) {
                faceDescription.setText("TOO DARK. Please turn the lights on.");
            } else if (centered && !sizeOK) {
                if (ratio>=2.0f) {
                    faceDescription.setText("TOO FAR. Please move the camera closer to your face.");
                } else {
                    faceDescription.setText("TOO CLOSE. Please move the camera away from your face.");
                }
            } else if (sizeOK && !centered) {
                faceDescription.setText("OFF-CENTER. Please center your face with the outline.");
            } else {
                faceDescription.setText(defaultPrompt);
            }
        }

        animateTakePhotoButton(faceAligned);

        // A snapshot is requested for every aligned frame, and each one refreshes fallbackBitmap
        // through processCapturedPicture.
        if (faceAligned) {
            cameraView.takePictureSnapshot();
        }
    }

    private void handleModerationResult(boolean nsfw) {
        if (nsfw) {
            showErrorAlert("Inappropriate content detected. Please use a different photo.");
        } else {
            returnResult(selectedPhoto);
        }
    }

    /**
     * Sends the selected photo to the moderation endpoint; a reply starting with "nsfw:1" rejects
     * it, and any other reply returns the photo.
     */
    private class NsfwCheckTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() { }

        @Override
        public String doInBackground(Void... params) {
            if (selectedPhoto == null) {
                handleModerationResult(false);
                return "";
            }

            // Encode the image as a base64 string:
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String encoded = "";

            try {
                // JPEG at quality 100, then Base64, sent as a data URI together with the account's
                // user and session ids.
                selectedPhoto.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] b = baos.toByteArray();
                encoded = Base64.encodeToString(b, Base64.DEFAULT);
            } catch (Exception ignored) {}

            // If encoding fails, the upload is skipped; onPostExecute then gets "", which does not
            // start with "nsfw:1", so the photo is returned.
            if (encoded.length() < 1) return "";

            // Save the image locally.
            String key = CommonUtils.newPhotoPath(ProfileCameraPhoto.this);
            CommonUtils.saveBitmap(selectedPhoto, key);

            String url = "http://" + Globals.CPA_HTTP + "/a/check_nsfw.x";
            HashMap<String, String> data = new HashMap<>();

            data.put("u", Globals.cProAccount.user_id);
            data.put("s", Globals.cProAccount.session_id);
            data.put("image", "data:image/jpeg;base64," + encoded);

            return cProHttp.makeRequest("POST", url, data, false);
        }

        @Override
        public void onPostExecute(String result) {
            // Ignores the reply if the user has already left.
            if (exiting) return;

            handleModerationResult(result.startsWith("nsfw:1"));
        }
    }

    /**
     * Uses id 1, which onDialogDone ignores, so the alert is only informational and the camera
     * stays usable.
     */
    private void showErrorAlert(String errMessage) {
        hideProgress();
        showAlert(1, "", errMessage, true, false);
    }

    private void animateTakePhotoButton(final boolean show) {
        // Returns when the button already has the requested state, a fade is running, or capture
        // has started.
        if (takePhotoVisible == show || animating || capturing) return;

        long ms = System.currentTimeMillis();
        if (show) {
            // Showing records the time; a hide request within 750 ms is dropped, so a face shown
            // at t and lost at t+300 keeps the button visible.
            lastToggleTime = ms;
        } else {
            // Don't hide the button within 750 ms of showing it.
            if (ms - lastToggleTime < 750) {
                return;
            }
        }
        animating = true;

        final RelativeLayout holder = (RelativeLayout) findViewById(R.id.takePhotoButtonHolder);
        final RelativeLayout description = (RelativeLayout) findViewById(R.id.descriptionHolder);

        float startAlpha = show ? 0.0f : 1.0f;
        float endAlpha = show ? 1.0f : 0.0f;

        holder.setAlpha(startAlpha);
        holder.setVisibility(View.VISIBLE);
        // The description is hidden during both fades and comes back only when a hide finishes.
        description.setVisibility(View.GONE);
        holder.clearAnimation();

        Animation fadeIn = new AlphaAnimation(startAlpha, endAlpha);
        fadeIn.setDuration(250);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // If exiting, animating stays true, so no later fade can start.
                if (!exiting) {
                    if (!show) {
                        description.setVisibility(View.VISIBLE);
                    }
                    holder.setVisibility(show?View.VISIBLE:View.GONE);
                    // AlphaAnimation does not change the view's alpha property, so the alpha set
                    // before the fade must be reset to 1 or a shown button would stay transparent.
                    holder.setAlpha(1.0f);

                    animating = false;
                    takePhotoVisible = show;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        holder.startAnimation(fadeIn);
    }

    private void showProgress(String message) {
        // Does nothing if the overlay was not found in the layout.
        if (uploadOverlay != null) {
            uploadOverlay.setVisibility(View.VISIBLE);
            TextView text = (TextView) uploadOverlay.findViewById(R.id.purchasingPhotoUploadProgressMessageText);
            text.setText(message);
        }
    }

    /**
     * Asks the server whether upload was already bought; a reply starting with "p:1" sets the
     * shared flag and reloads the account.
     */
    private class UploadStatusTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            showProgress("checking Photo Upload...");
        }

        @Override
        public Void doInBackground(Void... params) {
            String url = "http://" + Globals.CPA_HTTP + "/a/upph_r1.x?u=" + Globals.cProAccount.user_id + "&k=" + Globals.cProAccount.key;
            String result = FetchHttpData.fetch2(url);
            if (result.startsWith("p:1")) {
                CommonUtils.photoUploadPurchased = true;
                Navigator.reloadAccount(ProfileCameraPhoto.this);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (exiting) return;

            hideProgress();
            if (CommonUtils.photoUploadPurchased) {
                openPhotoPicker();
            } else {
                // If not bought, shows the explanation layout as alert 4001, which cannot be
                // cancelled; its buttons are handled in onDialogDone.
                showLayoutAlert(4001, "", R.layout.upload_photo_explanation, false, false);
            }
        }
    }

    /**
     * cost and balance are reset for each run in the background and read in onPostExecute to
     * choose the alert.
     */
    private class PurchaseUploadTask extends AsyncTask<Void, Void, String> {
        private int cost = 0;
        private int balance = 0;

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... params) {
            cost = 0;
            balance = 0;

            final String n = CommonUtils.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false);
            // AES accepts 16, 24 or 32 byte keys, so the UTF-8 bytes of these 16 characters must
            // make one of those lengths.
            String encKey = n.substring(0, 16);

            // The message to encrypt
            String toencrypt = Globals.cProAccount.user_id + "~" + Globals.cProAccount.key + "~" + 900;
            String encoded = "";

            try {
                // Fixed initialization vector.
                String encIV = CommonUtils.decodeString("c31kdCIpIygpIH5jcH92dA==", false);

                // get the key bytes...
                byte[] plainTextbytes = encKey.getBytes("UTF8");

                //Get a cipher object.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                IvParameterSpec ivSpec = new IvParameterSpec(encIV.getBytes("UTF8"));
                SecretKeySpec newKey = new SecretKeySpec(plainTextbytes, "AES");
                cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);

                byte[] cipherText = cipher.doFinal(toencrypt.getBytes("UTF8"));

                // Base64.DEFAULT output can hold newlines and the characters +, / and =, so it is
                // URL-encoded before posting.
                String enc = new String(android.util.Base64.encode(cipherText, Base64.DEFAULT));
                enc = CommonUtils.urlEncode(enc);

                HashMap<String, String> data = new HashMap<>();
                String url = "http://" + CommonUtils.coinsHost + "/c/photoupload.php";

                data.put("e", enc);

                encoded = cProHttp.makeRequest("POST", url, data, false).trim();

                // "delta_b:<n>" means more coins are needed. "b:<n> t:<n>" with exactly two
                // space-separated parts gives the new balance, and t above 1 marks the upload as
                // bought; for example "b:250 t:17" sets balance 250 and the flag. Any other reply
                // becomes an error message.
                if (encoded.startsWith("delta_b:")) {
                    cost = Globals.parseBoundedInteger(encoded.replaceFirst("^delta_b:", ""), 0, 0, 100000);
                } else if (encoded.startsWith("b:") && encoded.split(" ").length == 2) {
                    balance = Globals.parseBoundedInteger(encoded.split(" ")[0].replaceFirst("^b:", ""), 0, 0, 100000000);
                    long t = Globals.parseBoundedLong(encoded.split(" ")[1].replaceFirst("^t:", ""), 0L, 0L, 9223372036854775807L);
                    if (t>1) {
                        CommonUtils.photoUploadPurchased = true;
                        Navigator.reloadAccount(ProfileCameraPhoto.this);
                    }
                } else {
                    encoded = "error:Server is not responding. Please try again in 10-15 minutes.";
                }
            } catch (Exception e) {
            }

            // Keeps the progress overlay up for at least half a second more before the result
            // shows.
            try {Thread.sleep(500);} catch (Exception ignored) {}

            return encoded;
        }

        @Override
        public void onPostExecute(String result) {
            if (exiting) return;

            hideProgress();

            // An exception leaves encoded as it was last set, usually empty. With cost 0 and the
            // flag unset, that case ends in the generic not-responding alert below.
            if (result.startsWith("error:")) {
                String message = result.replace("error:", "");
                showAlert(1, "", message, true, false);
            } else {
                if (cost>0) {
                    // Alert id 2 makes onDialogDone broadcast the wallet request when the positive
                    // button is pressed.
                    showAlertWithActions(2, "Insufficient funds", "You need " + cost + " additional cPro Coins to purchase Photo Upload.", "Open Wallet", "");
                } else if (CommonUtils.photoUploadPurchased) {
                    showAlert(3, "", "Thank you for purchasing Photo Upload. Your new balance is " + balance + " cPro Coins.", true, false);
                } else {
                    // unknown error.
                    showAlert(1, "", "Server is not responding. Please try again in 10-15 minutes.", true, false);
                }
            }
        }
    }

    private void startPurchaseUpload() {
        showProgress("purchasing Photo Upload...");

        // The thread-pool executor lets this run alongside other AsyncTasks instead of queuing
        // behind them.
        new PurchaseUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void hideProgress() {
        if (uploadOverlay != null) {
            uploadOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Width is 45% of the screen width and height is 1.5 times that, capped at 45% of the screen
     * height. On 1080x1920 this gives 486x729 with a top margin of (1920-729)*0.4, about 476. On
     * 1920x1080 the height is capped to 486 and the width becomes 324.
     */
    private void layoutFaceOutline() {
        RelativeLayout outline = (RelativeLayout) findViewById(R.id.faceOutline);

        float width = getResources().getDisplayMetrics().widthPixels * 0.45f;
        float height = width * 1.5f;
        if (height > getResources().getDisplayMetrics().heightPixels * 0.45f) {
            height = getResources().getDisplayMetrics().heightPixels * 0.45f;
            width = height / 1.5f;
        }

        float margin = (getResources().getDisplayMetrics().heightPixels - height) * 0.4f;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins(0, (int) margin, 0, 0);

        outline.setLayoutParams(params);
        outline.requestLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The new size reaches faceOutlineBounds through the outline's layout listener.
        layoutFaceOutline();
    }

    /**
     * capturing is set before takePicture, so the resulting onBitmapReady treats that picture as
     * the final one.
     */
    private void startCapture() {
        findViewById(R.id.takePhotoButtonHolder).setVisibility(View.GONE);
        findViewById(R.id.descriptionHolder).setVisibility(View.GONE);
        findViewById(R.id.faceOutline).setVisibility(View.GONE);
        findViewById(R.id.photoProgress).setVisibility(View.VISIBLE);

        capturing = true;

        cameraView.takePicture();
    }

    private void handleUploadClick() {
        if (CommonUtils.photoUploadPurchased) {
            openPhotoPicker();
        } else {
            // Ask the server whether Photo Upload was already purchased.
            new UploadStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The overlay, with an empty message, covers the screen while the chooser is open;
     * onActivityResult hides it on cancel or through an error alert. Request code 8118 is matched
     * there.
     */
    private void openPhotoPicker() {
        showProgress("");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            startActivityForResult(Intent.createChooser(intent, "Select Profile Photo"), 8118);
        } catch (Exception e) {
            showErrorAlert("Unable to open the Photo Albums.");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.exit) {
            // Set before returning, so pending detector, bitmap and task callbacks do nothing
            // afterwards.
            exiting = true;
            returnResult((Bitmap) null);
        } else if (v.getId() == R.id.takePhotoButton) {
            startCapture();
        } else if (v.getId() == R.id.uploadPhotoButton) {
            handleUploadClick();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 8118) {
            if (resultCode != Activity.RESULT_OK) {
                hideProgress();
            } else {
                showProgress("processing photo...");

                String errMessage = "";

                // errMessage covers only the synchronous failures; detector results report through
                // their own alerts and keep the overlay up until then.
                if (data != null && data.getData() != null) {
                    selectedPhoto = null;

                    try {
                        InputStream stream = getContentResolver().openInputStream(data.getData());
                        // The stream is decoded with 1024 by 1024 limits; any exception leaves
                        // selectedPhoto null, which becomes the unreadable-file message.
                        selectedPhoto = CommonUtils.decodeSampledBitmap(stream, 1024, 1024);
                    } catch (Exception ignored) {}

                    if (selectedPhoto != null) {
                        com.google.firebase.ml.vision.common.FirebaseVisionImage fbImage = com.google.firebase.ml.vision.common.FirebaseVisionImage.fromBitmap(selectedPhoto);
                        Task<List<com.google.firebase.ml.vision.face.FirebaseVisionFace>> result = faceDetector.detectInImage(fbImage);

                        result.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<List<com.google.firebase.ml.vision.face.FirebaseVisionFace>>() {
                            @Override
                            public void onSuccess(List<com.google.firebase.ml.vision.face.FirebaseVisionFace> faces) {
                                // Exactly one face is required before moderation starts; zero or
                                // several faces show an alert.
                                if (faces.size() == 0) {
                                    // No face was detected.
                                    showErrorAlert("No close-up faces detected on this photo. Please try a different profile photo.");
                                } else if (faces.size() > 1) {
                                    // More than 1 face was detected.
                                    showErrorAlert("Multiple faces appear on this photo, but there should be only one. Please try a different profile photo.");
                                } else {
                                    // 1 face detected: Good.
                                    new NsfwCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        });

                        result.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // No face was detected.
                                showErrorAlert("No close-up faces detected on this photo. Please try a different profile photo.");
                            }
                        });
                    } else {
                        errMessage = "The selected photo file is unreadable. Please try another one.";
                    }
                } else {
                    errMessage = "Empty file selected...";
                }

                if (errMessage.length() > 0) {
                    showErrorAlert(errMessage);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full-screen mode hides the status bar so that the screen's display metrics, used by the
        // outline and scaling code, cover the whole view.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.profile_camera_photo);

        cameraView = (CameraView) findViewById(R.id.cameraView);
        cameraView.setAudio(Audio.OFF);
        cameraView.setMode(Mode.PICTURE);
        cameraView.setFacing(Facing.FRONT);

        // The library opens and closes the camera along with this activity's lifecycle.
        cameraView.setLifecycleOwner(ProfileCameraPhoto.this);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult result) {
            }
        });

        cameraView.addFrameProcessor(cameraListener);

        // configure the face detector:
        com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions.Builder builder = new com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions.Builder();
        builder.setPerformanceMode(1);
        builder.setLandmarkMode(2);
        com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions options = builder.build();
        faceDetector = com.google.firebase.ml.vision.FirebaseVision.getInstance().getVisionFaceDetector(options);

        // Routes both full pictures and snapshots to processCapturedPicture.
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult result) {
                processCapturedPicture(result);
            }
        });

        // Set some click listeners
        findViewById(R.id.exit).setOnClickListener(this);
        Button exitButton = (Button) findViewById(R.id.exit);
        exitButton.setTypeface(CommonUtils.iconTypeface);
        findViewById(R.id.takePhotoButton).setOnClickListener(this);
        ((Button) findViewById(R.id.takePhotoButton)).setTypeface(CommonUtils.iconTypeface);
        findViewById(R.id.uploadPhotoButton).setOnClickListener(this);
        ((TextView) findViewById(R.id.purchasingPhotoUploadProgressLogo)).setTypeface(CommonUtils.iconTypeface);
        uploadOverlay = (RelativeLayout) findViewById(R.id.purchasingPhotoUploadProgressOverlay);

        View faceOutline = findViewById(R.id.faceOutline);
        // Keeps faceOutlineBounds equal to the outline's latest position, including after
        // layoutFaceOutline changes it.
        faceOutline.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                faceOutlineBounds.left = left;
                faceOutlineBounds.top = top;
                faceOutlineBounds.right = right;
                faceOutlineBounds.bottom = bottom;
            }
        });

        faceDescription = (TextView) findViewById(R.id.placeFaceDescription);
        faceDescription.setText(defaultPrompt);

        layoutFaceOutline();
        animateTakePhotoButton(false);
    }

    /**
     * Samples every stride-th entry of the row-major pixel array, so with stride 4 and a width
     * that is a multiple of 4 the same columns repeat in each row. The three channel sums are
     * weighted 0.2126, 0.7152 and 0.0722 and divided by 255 times the sample count, which gives
     * 0..1; a uniform grey of 128 gives about 0.502.
     */
    public float computeBrightness(Bitmap bitmap, int stride) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        int[] pixels = new int[height * width];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int pixelCount = 0;
        int red = 0;
        int green = 0;
        int blue = 0;

        for (int i = 0; i < pixels.length; i += stride) {
            int c = pixels[i];

            red += Color.red(c);
            green += Color.green(c);
            blue += Color.blue(c);

            ++pixelCount;
        }

        // calculate perceived brightness
        // Use the relative luminance W3C formula.
        return (float) ((0.2126d * (double) red + 0.7152d * (double) green + 0.0722d * (double) blue) / (255.0f * pixelCount));
    }

    /**
     * The matrix maps the source to the wanted size, but the output size comes from the source
     * size times the scale, so it can differ from the request by one pixel. Filtering is off.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        Matrix m = new Matrix();
        m.setScale((float) wantedWidth / bitmap.getWidth(), (float) wantedHeight / bitmap.getHeight());

        Bitmap output2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth (), bitmap.getHeight(), m, false);

        return output2;
    }
}
