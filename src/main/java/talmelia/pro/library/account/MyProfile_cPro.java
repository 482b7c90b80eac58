/*
 * Activity screen that loads the signed-in account's profile from the server and lets the user
 * edit name, location and email, choose or remove a profile photo, and see a six-step level track.
 * onCreate builds the level views first, then starts two background fetches that run side by side:
 * one fills the form and photo, logging in again once if the session has expired; the other sets
 * the level that adjustPenguinLevel paints. A photo taken with the camera or picked from the
 * gallery is copied into a cache file, rotated by its EXIF orientation and shown as a circular
 * thumbnail. Saving uploads a changed photo first and sends the text fields only if that upload
 * succeeded. Results are shown as alerts whose numeric tag decides what onDialogDone does next,
 * and the shared exiting flag makes late task results skip this screen once it is leaving.
 */
package talmelia.pro.library.account;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.Penguin_Stats;
import talmelia.pro.library.R;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.ImageFileUtils;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Implements OnDialogDoneListener so that AlertDialogFragment reports each button press back to
 * onDialogDone.
 */
public class MyProfile_cPro extends Activity implements OnClickListener, OnDialogDoneListener {
	
	Button exit;
	ScrollView profilePageScroll;
	RelativeLayout dataLayout;
	/**
	 * Request codes that let onActivityResult tell a gallery result from a camera result.
	 */
	private static final int PICK_IMAGE_REQ = 999;
	private static final int CAMERA_PIC_REQUEST = 1337;  
	/**
	 * Thumbnail side, given here in dp and converted to pixels once in onCreate, so placeNewImage
	 * and the photo download see the pixel value.
	 */
	int THUMBNAIL_L = 120;
	/**
	 * Bounding box passed to Globals.read_and_scale_image before the photo is encoded for upload.
	 */
	int MAX_WIDTH = 450;
	int MAX_HEIGHT = 450;
	/**
	 * Counts automatic re-logins after an expired session; the profile fetch allows one, then
	 * sends the user back to the main screen.
	 */
	int relogin_count = 0;
	/**
	 * exiting is set before leaving and checked by every onPostExecute; has_photo says whether a
	 * photo is shown and decides whether an upload carries an image; photo_changed marks a new or
	 * removed photo that still has to be uploaded.
	 */
	boolean exiting = false, has_photo = false, photo_changed = false;
	/**
	 * Absolute path of the cached copy of the last placed photo, read by uploadPhoto.
	 */
	String original_image_filename = "";
	/**
	 * File the camera app writes to, kept between the capture request and onActivityResult.
	 */
	private Uri mImageCaptureUri;
	/**
	 * Index 0 to 5 of the current level; it stays -1 until the level fetch finishes, so
	 * adjustPenguinLevel shows every step dimmed and grey.
	 */
	private int statusLevel = -1;
	/**
	 * Raw strings from the level response, passed unchanged to the stats screen.
	 */
	private String stat_records = "", stat_rules = "";
	/**
	 * Set once the level response has been handled, even an empty one; penguinsBlockTapped waits
	 * for it.
	 */
	private boolean finishedFetchingLevelStatus = false; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.myprofile_cpro);
	    THUMBNAIL_L = Globals.dpPixels(THUMBNAIL_L);
		Globals.rateOrShare = -1;
		
		exit = (Button) findViewById(R.id.exit);
		exit.setOnClickListener(this);
		((Button) findViewById(R.id.resendButton)).setOnClickListener(this);
		((Button) findViewById(R.id.saveButton)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.profilePhotoBlock)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.cameraBlock)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectImageWithCamera();	
			}
		});
		((RelativeLayout) findViewById(R.id.galleryBlock)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectImage();	
			}
		});
		((RelativeLayout) findViewById(R.id.penguinsBlock)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				penguinsBlockTapped();	
			}
		});

		setOnFocusChangeListeners();
		emailChangeListenerActivation();
		dataLayout = (RelativeLayout) findViewById(R.id.dataLayout);
		profilePageScroll = (ScrollView) findViewById(R.id.profilePageScroll);
		
		TextView noteText = (TextView) findViewById(R.id.noteText);
		noteText.setText(Html.fromHtml("<strong>Please note:</strong> No sexually-explicit photos are allowed in profile photos"));
		
		// The overlay covers the form until the profile fetch succeeds and hides it.
		RelativeLayout dataDownloadOverlay = (RelativeLayout) findViewById(R.id.dataDownloadOverlay);
		dataDownloadOverlay.setVisibility(View.VISIBLE);
	  	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	  	// The level views must exist before either task finishes, because adjustPenguinLevel finds
	  	// them by id and would call methods on null views otherwise.
	  	buildPenguinsBlock();
	  	
		// Both fetches run on the thread pool so they proceed at the same time; each onPostExecute
		// calls adjustPenguinLevel, so whichever finishes last repaints with the current
		// statusLevel.
		FetchProfileInformationTask task1 = new FetchProfileInformationTask();
		task1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		FetchLevelStatusTask task2 = new FetchLevelStatusTask();
		task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Handles the views registered with this listener in onCreate; the camera, gallery and level
	 * blocks have their own listeners.
	 */
	public void onClick(View v) {
		
		if (v.getId() == R.id.back) {
			exiting = true;
			finish();
		}
		else if (v.getId() == R.id.exit) {
			returnToTheMainScreen();
		}
		else if (v.getId() == R.id.resendButton) {
			resendEmailButton();
		}
		else if (v.getId() == R.id.saveButton) {
			saveButtonTapped();
		}
		else if (v.getId() == R.id.profilePhotoBlock) {
			photoTap();
		}
	}
	
	/**
	 * Posting defers the scroll until the scroll view has handled pending layout, such as the
	 * focus change that asked for it.
	 */
	private void scrollPageToY(final int y) {
		profilePageScroll.post(new Runnable() {
	        public void run() {
	        	profilePageScroll.smoothScrollTo(0, y);
	        }
	    });
	}

	/**
	 * Errors use alert id 1, whose OK button returns to the main screen in onDialogDone.
	 */
	private void errorMessageDialog(String message) {
		displayAlert(1, "", message, true, false);
	}
		
	/**
	 * While saving, the button becomes INVISIBLE rather than GONE, so it keeps its space and the
	 * spinner shows in its place; both views are null-checked.
	 */
	private void hideShowSubmitButton(boolean hide) {
		Button saveButton = (Button) findViewById(R.id.saveButton);
	   	ProgressBar saveProgress = (ProgressBar) findViewById(R.id.saveProgress);
	   	if (saveButton != null)
	   		saveButton.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
		if (saveProgress != null)		
			saveProgress.setVisibility(hide ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The fragment tag "alert:<id>" carries the id back to onDialogDone; ids 2 and 7 have no case
	 * there, so their OK only closes the dialog.
	 */
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
	    AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
	    adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}	
	
	// Callback from AlertDialogFragment
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
	    // The id is the part after the colon, so "alert:6" gives 6; a malformed tag leaves -1 and
	    // nothing happens.
	    if (!cancelled && tag.startsWith("alert:")) {
	        int alert_id = -1;
	        try { alert_id = Integer.parseInt(tag.split(":")[1]); } catch (Exception e) {}
	        
	        if (alert_id >= 0) {

	            switch(alert_id) {
	            case 1:	// error message, exit to main activity
	        		returnToTheMainScreen();
	            	break;
	                
	            case 3:	// update / save successful, exit to main activity
	            	returnToTheMainScreen();
	            	break;
	            
	            case 4:	// session expired, return to main activity for a new login
	            	needMainRelogin();
	            	break;
	                
	            case 6:
	            	removePhoto();
	            	break;
	            }
	        }
	    }
        else if (cancelled && tag.startsWith("alert:")) {
	        int alert_id = -1;
	        try { alert_id = Integer.parseInt(tag.split(":")[1]); } catch (Exception e) {}
	    }
	}	
	
	/**
	 * CLEAR_TOP with SINGLE_TOP reuses the main screen if it is in the back stack and removes the
	 * activities above it, this one included; exiting is set first so pending tasks stop updating
	 * this screen.
	 */
	private void returnToTheMainScreen() {
		exiting = true;
		Intent intent2 = new Intent(this, MainScreen_cPro.class);
		intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent2);
	}

	public void selectImage() {
		// The photo area is reset to the add-photo state, which also clears has_photo; a
		// successful pick sets it again through placeNewImage.
		setProfilePhotoState(0);
		if (Globals.persmissionGranted(MyProfile_cPro.this, 5)) {
			boolean multiImageSelectionRequestSent = false;
			// From API 18, a content chooser that allows several images is tried first; if
			// starting it throws, the plain single-image ACTION_PICK below is used.
			if (android.os.Build.VERSION.SDK_INT >= 18) {
				try {
					Intent albumsIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	                albumsIntent.setType("image/*");
	                albumsIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
					startActivityForResult(Intent.createChooser(albumsIntent, "Select Pictures"), PICK_IMAGE_REQ);
					multiImageSelectionRequestSent = true;
				} catch (Exception err1) {}
			}
			if (!multiImageSelectionRequestSent) {
				Intent albumsIntent = new Intent(Intent.ACTION_PICK);
				albumsIntent.setType("image/*");
				startActivityForResult(albumsIntent, PICK_IMAGE_REQ);
			}
		}
	}
	
	public void selectImageWithCamera() {
		// Same reset as in selectImage: the photo area returns to the add-photo state and
		// has_photo is cleared until a capture is placed.
		setProfilePhotoState(0);
		// Both permission checks must pass before the camera is opened; otherwise nothing happens
		// here.
		if (Globals.persmissionGranted(MyProfile_cPro.this, 6) &&
				Globals.persmissionGranted(MyProfile_cPro.this, 7)) {
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		  
		    //define the file-name to save photo taken by Camera activity
			File img_dir = Globals.getImageStorageDirectory(this);
	    	if (img_dir == null)
	    		img_dir = this.getFilesDir();
	    	// A random suffix from 1 to 1,000,000 keeps successive captures from sharing one
	    	// temporary file name.
	    	int randomX = (int)(Math.random() * 1E06) + 1;
	    	File img_file = new File(img_dir, "tmp_camera" + randomX + ".jpg");
	    	mImageCaptureUri = Uri.fromFile(img_file);
	    	if (img_dir != null)
				MediaScannerConnection.scanFile(this, new String[] {img_file.toString()}, null,
						new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
					}
				});
			
		  	//call android default camera
		    cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		    // EXTRA_OUTPUT makes the camera write the full image to mImageCaptureUri, and
		    // onActivityResult reads it from that path instead of from the returned intent.
		    startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
		}
	}
		        
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or camera leaves the screen as it is.
		if (resultCode!=RESULT_CANCELED) {

			if (requestCode == PICK_IMAGE_REQ && resultCode == RESULT_OK) {
				boolean successfullImageProcessing = false;
				// A multiple selection arrives as ClipData with no single data Uri; each item is
				// processed in order and every success replaces the shown photo, so the last
				// usable image ends up displayed.
				if (android.os.Build.VERSION.SDK_INT >= 18 && data.getData()==null) {
		            ClipData clipdata = data.getClipData();
	                for(int i=0; i < clipdata.getItemCount(); i++) {
	                	try {
		                	Uri fileUri = clipdata.getItemAt(i).getUri();
			        		String imgFileName = ImageFileUtils.getRealPathFromURI(MyProfile_cPro.this, fileUri);
			        		Bitmap bitmap = null;
			        		// An empty path means the Uri has no file behind it; the image is then
			        		// loaded through the content resolver and processSelectedImage writes
			        		// it to a cache file.
			        		if (imgFileName.length() == 0) {
			        			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);
			        		}
			        		if (processSelectedImage(imgFileName, bitmap))
			        			successfullImageProcessing = true;
	                	} catch (Exception err) {}
	                }
				}
				else {	// classical single-picture selection
	            	try {
	                	Uri fileUri = data.getData();
		        		String imgFileName = ImageFileUtils.getRealPathFromURI(MyProfile_cPro.this, fileUri);
		        		Bitmap bitmap = null;
		        		if (imgFileName.length() == 0) {
		            		// no file extension / available, process bitmap directly, may lead to OutOfMemory error
	                    	InputStream ist = getContentResolver().openInputStream(fileUri);
	                    	bitmap = BitmapFactory.decodeStream(ist);
	                    	if (ist!=null) {
	                    		ist.close();
	                    	}
		        		}
		        		if (processSelectedImage(imgFileName, bitmap))
		        			successfullImageProcessing = true;
	            	} catch (Exception err) {}
				}
				// The toast appears only if no item produced a non-empty image file.
				if (!successfullImageProcessing)
        			Toast.makeText(MyProfile_cPro.this, "Unsupported image format", Toast.LENGTH_LONG).show();
			}
        	
        	
 	        // placeNewImage copies the capture into the cache under a new name, after which the
 	        // temporary capture file is deleted.
 	        if (requestCode == CAMERA_PIC_REQUEST && resultCode == RESULT_OK && mImageCaptureUri!=null) {
        	    //get the Uri for the captured image
           		String absolute_filename = mImageCaptureUri.getPath();
           		if (absolute_filename != null && !absolute_filename.equals("")) {
           			placeNewImage(absolute_filename);
           			File f = new File(absolute_filename);
           			f.delete();				
           		}
 	        }
		}
	}
	
	/**
	 * Returns the EXIF orientation tag, or ORIENTATION_NORMAL when the file has no tag or cannot
	 * be read.
	 */
	public static int getOrientation(Context context, String imageFileName) {
		int orientation = ExifInterface.ORIENTATION_NORMAL;
	    try {
	        ExifInterface exif = new ExifInterface(imageFileName);
	        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	    } catch (Exception err) {}
	    return orientation;
	}
	
	/**
	 * Builds a cache path from the storage directory (or the app files directory when that is
	 * null), the Globals.BASE_CACHE_IMG_NAME prefix, whole seconds and a random 1 to 1,000,000;
	 * for 1000 seconds and 42 the name ends in ".1000.42.jpg". placeNewImage relies on the prefix
	 * to recognise files that are already cached.
	 */
	private String getNewCachedImageFileName() {
		File img_dir = Globals.getImageStorageDirectory(MyProfile_cPro.this);
	    if (img_dir == null)
	    	img_dir = this.getFilesDir();
	    
	    long timestampStr = System.currentTimeMillis() / 1000;
	    int randomX = (int)(Math.random() * 1E06) + 1;
	    File imgFileName = new File(img_dir, Globals.BASE_CACHE_IMG_NAME + "." + timestampStr + "." + randomX + ".jpg");
        return imgFileName.getAbsolutePath();
	}
	
	/**
	 * Only state 1 leaves has_photo true; states 0 and 2 clear it, and uploadPhoto reads has_photo
	 * to decide whether an image is sent.
	 */
	private void setProfilePhotoState(int state) {	// 0: add photo, 1: has photo, delete photo, 2: selecting camera or gallery
		ImageView profilePhoto = (ImageView) findViewById(R.id.profilePhoto);
		ImageView removePhoto = (ImageView) findViewById(R.id.removePhoto);
		ImageView addPhoto = (ImageView) findViewById(R.id.addPhoto);
		RelativeLayout cameraGallerySelectorBlock = (RelativeLayout) findViewById(R.id.cameraGallerySelectorBlock);
 		if (state==1) {
 			has_photo = true;
			profilePhoto.setVisibility(View.VISIBLE);
			removePhoto.setVisibility(View.VISIBLE);
			addPhoto.setVisibility(View.GONE);
			cameraGallerySelectorBlock.setVisibility(View.GONE);
		}
		else if (state==2) {
 			has_photo = false;
 			profilePhoto.setVisibility(View.GONE);
			removePhoto.setVisibility(View.GONE);
			addPhoto.setVisibility(View.GONE);
			cameraGallerySelectorBlock.setVisibility(View.VISIBLE);
		}
		else {
 			has_photo = false;
 			profilePhoto.setVisibility(View.GONE);
			removePhoto.setVisibility(View.GONE);
			addPhoto.setVisibility(View.VISIBLE);
			cameraGallerySelectorBlock.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns RESULT_OK with a needRelogin extra to the calling activity and finishes, instead of
	 * starting the main screen directly.
	 */
	private void needMainRelogin() {
		Intent returnIntent = new Intent(this, MainScreen_cPro.class);
		returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		setResult(RESULT_OK, returnIntent);
		returnIntent.putExtra("needRelogin", "1");
		exiting = true;
		finish();		
	}
	
	// 0: button present, 1: progress spinner, 2: hidden
	private void setValidationResendButtonStatus(int state) {
		RelativeLayout emailValidationBlock = (RelativeLayout) findViewById(R.id.emailValidationBlock);
		Button resendButton = (Button) findViewById(R.id.resendButton);
		ProgressBar resendProgress = (ProgressBar) findViewById(R.id.resendProgress);
		TextView emailValidationLabel = (TextView) findViewById(R.id.emailValidationLabel);
	   	if (state==0) {
	   		emailValidationBlock.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
	   		emailValidationBlock.setVisibility(View.VISIBLE);
	   		resendButton.setVisibility(View.VISIBLE);
	   		resendProgress.setVisibility(View.INVISIBLE);
	   		emailValidationLabel.setVisibility(View.VISIBLE);
	   	}
	   	else if (state==1) {
	   		emailValidationBlock.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
	   		emailValidationBlock.setVisibility(View.VISIBLE);
	   		resendButton.setVisibility(View.INVISIBLE);
	   		resendProgress.setVisibility(View.VISIBLE);
	   		emailValidationLabel.setVisibility(View.VISIBLE);
	   	}
	   	else {
	   		// The hidden state also sets the height to 0 and requests layout, because INVISIBLE
	   		// alone would still reserve the block's space; states 0 and 1 restore WRAP_CONTENT.
	   		emailValidationBlock.getLayoutParams().height = 0;
	   		emailValidationBlock.requestLayout();
	   		emailValidationBlock.setVisibility(View.INVISIBLE);
	   		resendButton.setVisibility(View.INVISIBLE);
	   		resendProgress.setVisibility(View.INVISIBLE);
	   		emailValidationLabel.setVisibility(View.INVISIBLE);
	   	}
	}
	
	/**
	 * The spinner replaces the button until ResendEmailTask reports back.
	 */
	private void resendEmailButton() {
		setValidationResendButtonStatus(1);
	   	ResendEmailTask task = new ResendEmailTask();
	   	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void photoTap() {
		// A shown photo asks for confirmation with alert 6, whose OK calls removePhoto; without a
		// photo the camera and gallery choice opens.
		if (has_photo) {
			displayAlert(6, "", "Remove this profile photo?", true, true);
		}
		else
			addPhoto();
	}
	
	private void removePhoto() {
		// The flags change at once, so a save tapped during the 250 ms fade already uploads
		// without an image; the view is hidden and reset to full opacity only when the fade ends,
		// ready for the next photo.
		photo_changed = true;
		has_photo = false;
		final ImageView profilePhoto = (ImageView) findViewById(R.id.profilePhoto);
		profilePhoto.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				setProfilePhotoState(0);
				profilePhoto.setImageBitmap(null);
				profilePhoto.setAlpha(1.0f);
			}
		});		
	}
	
	private void addPhoto() {
		Globals.removeKeyboards(MyProfile_cPro.this);

		// Devices without a camera skip the selector and go straight to the gallery.
		boolean camera_available = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		
		if (!camera_available) {
			selectImage();
		}
		else {
			setProfilePhotoState(2);
			final RelativeLayout cameraGallerySelectorBlock = (RelativeLayout) findViewById(R.id.cameraGallerySelectorBlock);
			// The selector grows horizontally from almost zero width while fading in over 250 ms.
			cameraGallerySelectorBlock.setAlpha(0);
			cameraGallerySelectorBlock.setVisibility(View.VISIBLE);
			cameraGallerySelectorBlock.setScaleX(0.001f);
			cameraGallerySelectorBlock.animate().scaleX(1).alpha(1).setDuration(250).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
				}
			});
		}
	}
	
	/**
	 * Returns true only when a non-empty image file ends up displayed. A given path is used as it
	 * is; with only a bitmap, the bitmap is first written as JPEG at quality 100 to a new cache
	 * file, which is deleted if compression or writing fails, and then passed to
	 * Globals.scale_rotate_image with 0 degrees.
	 */
	private boolean processSelectedImage(String imgFileName, Bitmap bitmap) {
		boolean successfulImageProcessing = false;
		if (imgFileName.length() == 0 && bitmap == null)
			return false;
		if (imgFileName.length() == 0) {
			imgFileName = getNewCachedImageFileName();
			// write content of bitmap to file
    		try {
    			FileOutputStream fos = new FileOutputStream(new File(imgFileName));
    			BufferedOutputStream bos = new BufferedOutputStream(fos);
			    if (fos!=null && bos!=null && bitmap!=null) {
	      			try {
	      				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos))
	      					new File(imgFileName).delete();
	      			}
	      			catch (Exception err) {}
	      			finally {
	      				bos.flush();
	      				bos.close();
	      				fos.flush();
	      				fos.close();
	      			}
			    }
    		}
    		catch (Exception err) {
    			new File(imgFileName).delete();
    		}
        	Globals.scale_rotate_image(imgFileName, 0);
		}
		File f = new File(imgFileName);
		// A missing or failed file has length 0, so nothing is shown and false is returned.
		if (f.length() != 0) {
			// The file is announced to the media scanner before it is displayed.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
			placeNewImage(imgFileName);
			successfulImageProcessing = true;
		}
		return successfulImageProcessing;
	}
	
	/**
	 * A file whose path lacks the cache prefix is copied to a new cache file and rotated there by
	 * its EXIF orientation, leaving the source untouched; cache files written by
	 * processSelectedImage skip this step.
	 */
	private void placeNewImage(String absolute_filename) {
		Bitmap thumbnail;
		RoundedBitmapDrawable dr;
		ImageView removePhoto = (ImageView) findViewById(R.id.removePhoto);
		ImageView addPhoto = (ImageView) findViewById(R.id.addPhoto);
		RelativeLayout cameraGallerySelectorBlock = (RelativeLayout) findViewById(R.id.cameraGallerySelectorBlock);
   			
		// copy the file to cache /pictures directory
		if (!absolute_filename.contains(Globals.BASE_CACHE_IMG_NAME)) {
			String newImgName = getNewCachedImageFileName();
			cloneFile(absolute_filename, newImgName);
			absolute_filename = newImgName;

			int rotation_degrees = imageRotationDegrees(absolute_filename);
			Globals.scale_rotate_image(absolute_filename, rotation_degrees);
		}
		
		// prepare thumbnail
		Bitmap bitmap = BitmapFactory.decodeFile(absolute_filename);
		// OPTIONS_RECYCLE_INPUT recycles the decoded bitmap; the thumbnail is cropped to its inner
		// square and drawn as a circle. If decoding yields nothing, the thumbnail is null and no
		// state changes.
		thumbnail = ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_L, THUMBNAIL_L, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		if (thumbnail!=null) {
			Bitmap squareThumbnail = Globals.getInnerSquare(thumbnail);
	 		dr = RoundedBitmapDrawableFactory.create(getResources(), squareThumbnail);
	 		dr.setCircular(true);

			if (dr!=null) {
		 		has_photo = true;
		 		photo_changed = true;
	 			setProfilePhotoState(1);
	 			final ImageView profilePhoto = (ImageView) findViewById(R.id.profilePhoto);
	 			profilePhoto.setImageDrawable(dr);

	 			// uploadPhoto later scales this cached file, not the thumbnail.
	 			original_image_filename = absolute_filename;
			}
		}
	}
	
    /**
     * Copies the file in 1024-byte chunks. Any error is swallowed and both streams are still
     * closed, so a failed copy is not reported to the caller.
     */
    public static void cloneFile(String currentPath, String newPath){
    	BufferedInputStream fis = null;
    	FileOutputStream newFileStream = null;
    	try {
            fis = new BufferedInputStream(new FileInputStream(currentPath));
            newFileStream = new FileOutputStream(newPath);

            byte[] bytesArray = new byte[1024];
            int length;
            while ((length = fis.read(bytesArray)) > 0){
            	newFileStream.write(bytesArray, 0, length);
            }
            newFileStream.flush();   
    	}
		catch (Exception err) {
			// Do nothing
		}    		
		finally {
			try {
				if (fis!=null)
					fis.close();
				if (newFileStream!=null)
					newFileStream.close();
			}
			catch (Exception err) {
				// Do nothing
			}
		}
	}
    
	/**
	 * Maps the EXIF tag to degrees, so ROTATE_90 gives 90; normal, undefined and mirrored
	 * orientations give 0.
	 */
	private int imageRotationDegrees(String imgFileName) {
		int rotation_degrees = 0;
		int orientation = getOrientation(this, imgFileName);
		switch(orientation) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation_degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation_degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation_degrees = 270;
				break;
		}
		return rotation_degrees;
	}
	
	/**
	 * When a field gains focus, the page scrolls to the top of its row, taken as the field's
	 * grandparent or, if that is not a RelativeLayout, the next ancestor up; getHitRect gives the
	 * row's bounds in its parent's coordinates, and their top is the scroll target.
	 */
	private void setOnFocusChangeListeners() {
		final int field_ids[] = new int[] { R.id.input_email, R.id.input_city, R.id.input_fullname };
		for(int igroup=0; igroup < field_ids.length; igroup++) {
			EditText input_field = (EditText) findViewById(field_ids[igroup]);
			input_field.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						final Rect elementBounds = new Rect();
						View parent = (View) v.getParent().getParent();
						if (!(parent instanceof RelativeLayout))
							parent = (View) parent.getParent();
						final RelativeLayout row = (RelativeLayout) parent;
						row.getHitRect(elementBounds);
			        	scrollPageToY(elementBounds.top);
					}
				}
			});
		}
	}

	/**
	 * Any change to the email text hides the validation block, including the setText made when the
	 * profile loads; FetchProfileInformationTask sets the block's state after that call, so its
	 * choice is the one that stays.
	 */
	private void emailChangeListenerActivation() {
		EditText input_email = (EditText) findViewById(R.id.input_email);
		input_email.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setValidationResendButtonStatus(2);
			}
		});
	}

	/**
	 * The button is hidden before the task starts, so it cannot be tapped again while saving.
	 */
	private void saveButtonTapped() {
		hideShowSubmitButton(true);
		UpdateProfileInformationTask task2 = new UpdateProfileInformationTask();
		task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Always posts the user id. When has_photo is true, the cached photo is scaled to fit 450x450,
	 * JPEG-encoded and sent as a base64 data URI; when it is false, only the id is posted. Returns
	 * "" on success or a message for the user, and runs on the worker thread of
	 * UpdateProfileInformationTask.
	 */
	private String uploadPhoto() {
		String post_url = "http://" + Globals.CPA_HTTP + "/a/pu.x";
		HashMap<String, String> postDataParams = new HashMap<String, String>();
		String errMessage = "";
		String postResponse;
		postDataParams.put("u", Globals.cProAccount.user_id);
		if (has_photo) {
			Bitmap ss_bitmap = Globals.read_and_scale_image(this.original_image_filename, this.MAX_WIDTH, this.MAX_HEIGHT);
			String base64encoded = "";
			if (ss_bitmap!=null) {
				try {
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					ss_bitmap.compress(CompressFormat.JPEG, 100, byteArrayOutputStream);
				    byte[] ss_byte_array = byteArrayOutputStream.toByteArray();
				    base64encoded = Base64.encodeToString(ss_byte_array, Base64.DEFAULT);				    
				} catch (Exception err) {}
			}
			if (base64encoded.length() > 0) {
				postDataParams.put("image", "data:image/jpeg;base64," + base64encoded);
			}
			else {
				errMessage = "Photo format is not acceptable. Please try another photo.";
			}
		}
		// An encoding failure skips the request and returns its message.
		if (errMessage.length() > 0) {}
		else {
			postResponse = cProHttp.makeRequest("POST", post_url, postDataParams, false);
			// Replies starting with "no face" or "u:1" are told apart by prefix; any other reply
			// counts as a failure.
			if (postResponse.startsWith("no face")) {
				errMessage = "Oops... Our robot helper doesn't recognize a face on your profile photo. Please try another photo.";
			}
			else if (postResponse.startsWith("u:1")) {
				if (has_photo)
					LocalBroadcastManager.getInstance(MyProfile_cPro.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "3"));
			}
			else {
				errMessage = "Unable to update your profile photo. Please try again in a few minutes.";
			}
			// photo_changed is cleared only after success, so a later save retries the photo if
			// this one failed.
			if (errMessage.length()==0)
				photo_changed = false;
		}
    	return errMessage;
	}
	
	/**
	 * Checks the email, then sends name, location and the email (only when it differs from the
	 * stored one) in one request. Returns "" on success, "Session expired." for an expired
	 * session, the server's error text, or a generic message.
	 */
	private String uploadProfileInformation() {
		String errMessage = "", out, paramStr, jsonStr;
		EditText input_email = (EditText) findViewById(R.id.input_email);
		EditText input_fullname = (EditText) findViewById(R.id.input_fullname);
		EditText input_city = (EditText) findViewById(R.id.input_city);
		String email = input_email.getText().toString();
		String fullname = input_fullname.getText().toString();
		String city = input_city.getText().toString();
		
		// "a@b" fails for lack of a dot, and an address over 250 characters is rejected.
		if (email.length() == 0 || !email.contains("@") || !email.contains("."))
			errMessage = "Please enter your email address.";
		else if (email.length() > 250) {
			errMessage = "Your email should be shorter than 250 characters.";
		}
		if (errMessage.length() > 0) {
		}
		else {
			out = "";
			// Each pair is key, "-:!:-", value, then the separator, with the session first, e.g.
			// "s-:!:-S#_$^full_name-:!:-Ann#_$^location-:!:-Oslo#_$^"; the whole string goes
			// through Globals.stringToHex into the p query parameter.
			String param_separator = "#_$^";
			out += "full_name-:!:-" + fullname + param_separator;
			out += "location-:!:-" + city + param_separator;
			boolean email_changed = false;
			if (!Globals.cProAccount.email.equals(email)) {
				email_changed = true;
				out += "email-:!:-" + email + param_separator;
			}
			paramStr = "s-:!:-" + Globals.cProAccount.session_id + param_separator + out;
			String hex_paramStr = Globals.stringToHex(paramStr);
			final String url = "https://" + Globals.CPA_HTTP + "/a/sp.x?p=" + hex_paramStr;
			jsonStr = FetchHttpData.fetch2(url);
			if (jsonStr.length() == 0) {
				errMessage = "Unable to update your profile. Please try again in a few minutes.";
			} else {
				HashMap<String, String> response = Globals.parseJsonResponse(jsonStr);
				// UpdateProfileInformationTask checks for this exact "Session expired." text with
				// startsWith.
				if (response.containsKey("error") && response.get("error").startsWith("Session expired")) {
					errMessage = "Session expired.";
				} else if (response.containsKey("error")) {
					errMessage = response.get("error");
				} else if (response.containsKey("result") && response.get("result").startsWith("ok")) {
					// After a successful email change, the same validation-email request that
					// ResendEmailTask makes is sent, and its reply is ignored.
					if (email_changed) {
						if (errMessage.length() == 0) {
							final String urlR = "https://" + Globals.CPA_HTTP + "/a/ev.x?s=" + Globals.cProAccount.session_id;
							FetchHttpData.fetch2(urlR);	// don't care what the response is here
						}
					}
				} else {
					errMessage = "Unable to update your profile. Please try again in a few minutes.";
				}
			}
		}
		return errMessage;
	}

	/**
	 * Setting both the intrinsic size and the bounds makes the oval render as a circle of the
	 * given diameter when used as a background.
	 */
	private Drawable solidCircleDrawable(int color, int diameter) {
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.getPaint().setColor(color);
		circle.setIntrinsicHeight(diameter);
		circle.setIntrinsicWidth(diameter);
		circle.setBounds(new Rect(0, 0, diameter, diameter));
		return circle;
	}

	/**
	 * Builds six columns whose views get ids 101+i (logo), 201+i (label), 301+i (dot) and, from i
	 * = 1, 401+i (line to the previous dot); adjustPenguinLevel finds the views again by these
	 * ids.
	 */
	private void buildPenguinsBlock() {
		ImageView penguinLogo;
		RelativeLayout.LayoutParams lp;
		RelativeLayout penguinsBlock = (RelativeLayout) findViewById(R.id.penguinsBlock);
		int n_levels = 6;
		for (int i=0; i < n_levels; i++) {
			penguinLogo = new ImageView(this);
			penguinLogo.setId(101 + i);
			// Logos are 36 dp square, each placed 20 dp to the right of the previous one.
			lp = new RelativeLayout.LayoutParams(Globals.dpPixels(36), Globals.dpPixels(36));
			if (i > 0) {
				lp.addRule(RelativeLayout.RIGHT_OF, 101 + i - 1);
				lp.setMargins(Globals.dpPixels(20), 0, 0, 0);
			}
			penguinLogo.setAlpha(0.25f);
			penguinLogo.setLayoutParams(lp);
			penguinsBlock.addView(penguinLogo);

			TextView levelLabel = new TextView(this);
			levelLabel.setId(201 + i);
			lp = new RelativeLayout.LayoutParams(Globals.dpPixels(50), RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, 101 + i);
			lp.addRule(RelativeLayout.ALIGN_LEFT, 101 + i);
			lp.addRule(RelativeLayout.ALIGN_RIGHT, 101 + i);
			// The 50 dp label is aligned to both edges of its logo, and the negative 7 dp side
			// margins widen it 7 dp past each edge so longer words fit.
			lp.setMargins(-Globals.dpPixels(7), Globals.dpPixels(20), -Globals.dpPixels(7), 0);
			levelLabel.setGravity(Gravity.CENTER);
			levelLabel.setLayoutParams(lp);
			levelLabel.setTextColor(Color.parseColor("#888888"));
			levelLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			levelLabel.setAlpha(0.25f);
			penguinsBlock.addView(levelLabel);

			// Set the images and the text in descriptive labels
			switch(i) {
				case 0:
					penguinLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_novice_128, null));
					levelLabel.setText("novice");
					break;
				case 1:
					penguinLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_master_128, null));
					levelLabel.setText("master");
					break;
				case 2:
					penguinLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_expert_128, null));
					levelLabel.setText("expert");
					break;
				case 3:
					penguinLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_wizard_128, null));
					levelLabel.setText("wizard");
					break;
				case 4:
					penguinLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_knight_128, null));
					levelLabel.setText("knight");
					break;
				case 5:
					penguinLogo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_royalty_128, null));
					levelLabel.setText("royalty");
					break;
				default:
					penguinLogo.setImageBitmap(null);
					levelLabel.setText("");
			}

			int dp4 = Globals.dpPixels(4);
			Drawable circle;
			RelativeLayout dotView = new RelativeLayout(this);
			dotView.setId(301 + i);
			// The 4 dp dot starts 16 dp from the logo's left edge, so its centre at 18 dp sits
			// under the middle of the 36 dp logo.
			lp = new RelativeLayout.LayoutParams(Globals.dpPixels(4), Globals.dpPixels(4));
			lp.addRule(RelativeLayout.BELOW, 101 + i);
			lp.addRule(RelativeLayout.ALIGN_LEFT, 101 + i);
			lp.setMargins(Globals.dpPixels(16), Globals.dpPixels(10), 0, 0);
			circle = solidCircleDrawable(Color.parseColor("#cccccc"), dp4);
			dotView.setBackground(circle);
			dotView.setLayoutParams(lp);
			penguinsBlock.addView(dotView);

			if (i > 0) {
				RelativeLayout lineView = new RelativeLayout(this);
				lineView.setId(401 + i);
				// The 1 dp line runs from the previous dot's left edge to this dot's right edge,
				// inset 2 dp at each end, so from centre to centre; bottom-aligned to the dot with
				// a 1.5 dp margin, it sits 1.5 to 2.5 dp up, across the middle of the 4 dp dots.
				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Globals.dpPixels(1));
				lp.addRule(RelativeLayout.ALIGN_LEFT, 301 + i - 1);
				lp.addRule(RelativeLayout.ALIGN_RIGHT, 301 + i);
				lp.addRule(RelativeLayout.ALIGN_BOTTOM, 301 + i);
				lp.setMargins(Globals.dpPixels(2), 0, Globals.dpPixels(2), Globals.dpPixels(1.5f));
				lineView.setBackgroundColor(Color.parseColor("#cccccc"));
				lineView.setLayoutParams(lp);
				penguinsBlock.addView(lineView);
			}
		}
		// The dots are brought to the front after all lines are added, so they draw over the line
		// ends.
		for (int i=0; i < n_levels; i++) {
			RelativeLayout dotView = (RelativeLayout) penguinsBlock.findViewById(301 + i);
			penguinsBlock.bringChildToFront(dotView);
		}
		// statusLevel is still -1 here, so every step starts dimmed and grey.
		adjustPenguinLevel();
	}

	private void adjustPenguinLevel() {
		RelativeLayout penguinsBlock = (RelativeLayout) findViewById(R.id.penguinsBlock);
		for (int i=0; i < 6; i++) {
			ImageView penguinLogo = (ImageView) penguinsBlock.findViewById(101 + i);
			penguinLogo.setAlpha(i==statusLevel ? 1.0f : 0.25f);
			TextView levelLabel = (TextView) penguinsBlock.findViewById(201 + i);
			levelLabel.setAlpha(i==statusLevel ? 1.0f : 0.25f);

			int dp4 = Globals.dpPixels(4);
			Drawable circle;
			RelativeLayout dotView = (RelativeLayout) penguinsBlock.findViewById(301 + i);
			circle = solidCircleDrawable(i > statusLevel ? Color.parseColor("#cccccc") : Globals.purpleFontColor(), dp4);
			dotView.setBackground(circle);

			if (i > 0) {
				RelativeLayout lineView = (RelativeLayout) penguinsBlock.findViewById(401 + i);
				lineView.setBackgroundColor(i > statusLevel ? Color.parseColor("#cccccc") : Globals.purpleFontColor());
			}
		}
	}

	// Inform user that the statistics information is still being downloaded
	// or jump to another activity to display statistics information
	private void penguinsBlockTapped() {
		// The stats screen opens only after the level fetch has finished with non-empty rules;
		// with empty rules a tap does nothing.
		if (!finishedFetchingLevelStatus) {
			displayAlert(7, "", "Still reading status information. Please wait until your level status is displayed.", true, false);
		}
		else if (!"".equals(stat_rules) && stat_rules != null) {
			Intent penguinStatsIntent = new Intent(this, Penguin_Stats.class);
			penguinStatsIntent.putExtra("s", statusLevel);
			penguinStatsIntent.putExtra("r", stat_records);
			penguinStatsIntent.putExtra("l", stat_rules);
			penguinStatsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(penguinStatsIntent);
		}
	}

	/**
	 * Fetches the level, records and rules for the current user id; the reply is parsed on the UI
	 * thread in onPostExecute.
	 */
	private class FetchLevelStatusTask extends AsyncTask<Void, Void, String> {
		public String doInBackground(Void... params2) {
			final String stats_level_url = "http://" + Globals.STA_HTTP + "/s/xr.x?u=" + Globals.cProAccount.user_id;
			String htmlResponse = FetchHttpData.fetch2(stats_level_url);
			return htmlResponse;
		}

		public void onPostExecute(String response) {
			if (!exiting) {
				HashMap<String, String> r = Globals.parseJsonResponse(response);
				// A missing level stays 0, and any parsed value above 5, such as 7, is reset to 0,
				// so statusLevel never points past the six steps.
				int level = 0;
				if (r.containsKey("s"))
					level = Globals.parseBoundedInteger(r.get("s"), 0, 0, 1000);
				if (level > 5)
					level = 0;
				statusLevel = level;
				stat_records = r.containsKey("r") && !"".equals(r.get("r")) ? r.get("r") : "";
				stat_rules = r.containsKey("l") && !"".equals(r.get("l")) ? r.get("l") : "";
				finishedFetchingLevelStatus = true;
				adjustPenguinLevel();
			}
		}
	}
	
	/**
	 * doInBackground loads the profile, writes it into the shared account data, saves it and
	 * downloads the photo; onPostExecute then fills the form or handles the error.
	 */
	private class FetchProfileInformationTask extends AsyncTask<Void, Void, String> {
		public void onPreExecute() {
		}

		public String doInBackground(Void... params) {
			String errorMsg = "";
			final String param_separator = "#_$^";
			// The request carries the session and the fixed user value "-999", joined with the
			// same separator as other requests and hex-encoded into p.
			String paramStr = "s=" + Globals.cProAccount.session_id +
				param_separator + "u=" + "-999" + param_separator;
			final String url = "http://" + Globals.CPA_HTTP + "/a/ui.x?" + 
				"p=" + Globals.stringToHex(paramStr);
			String htmlStr = FetchHttpData.fetch2(url);
			// An empty reply sets a message but parsing still continues, and an "error" key in the
			// reply replaces that message.
			if (htmlStr.length()==0) {
				errorMsg = "The server is not responding. Please try again in a few minutes";
			}
			HashMap<String, String> response = Globals.parseJsonResponse(htmlStr);
			if (response.containsKey("error")) {
				errorMsg = response.get("error");
			}   				
			// Each field present in the reply overwrites the shared account data; name and
			// location are decoded with Globals.hexToString.
			if (response.containsKey("email")) Globals.cProAccount.email = response.get("email"); 
			if (response.containsKey("full_name")) Globals.cProAccount.full_name = Globals.hexToString(response.get("full_name")); 
			if (response.containsKey("user_id")) Globals.cProAccount.user_id = response.get("user_id"); 
			if (response.containsKey("location")) Globals.cProAccount.city_state = Globals.hexToString(response.get("location")); 
			if (response.containsKey("email_validated")) Globals.cProAccount.email_validated = (response.get("email_validated").equals("1") ? 1 : 0);
			if (response.containsKey("has_photo")) Globals.cProAccount.has_photo = (response.get("has_photo").equals("1") ? 1 : 0);
				
			// Save the session information, then download the user photo
			SettingsGlobals.saveCProSessionInformation(MyProfile_cPro.this);
			int currentTimeSecs = (int)(System.currentTimeMillis() / 1000);
			// The account is saved and the photo requested even when an error message is set. The
			// current seconds go into the photo URL, so every request uses a different URL, and
			// the photo is fetched at THUMBNAIL_L pixels.
			final String photo_url = "http://" + Globals.CPA_HTTP + "/pp/" + Globals.cProAccount.user_id + ":120" + ":" + currentTimeSecs;
			Bitmap photoBitmap = Globals.downloadPhotoAsBitmap(photo_url, THUMBNAIL_L, THUMBNAIL_L);
			final RoundedBitmapDrawable dr;
			if (photoBitmap != null) {
				Bitmap squareThumbnail = Globals.getInnerSquare(photoBitmap);
		 		dr = RoundedBitmapDrawableFactory.create(getResources(), squareThumbnail);
		 		dr.setCircular(true);
			}
			else {
				dr = null;
			}
			if (dr != null) {
				// This code runs on a worker thread, so the view is updated through runOnUiThread;
				// without a downloaded photo the photo area is left as the layout has it.
				runOnUiThread(new Runnable() {
					public void run() {
						final ImageView profilePhoto = (ImageView) findViewById(R.id.profilePhoto);
			  			profilePhoto.setImageDrawable(dr);
			  			setProfilePhotoState(1);		
					}
				});
			}
			return errorMsg;
		}
		
		// in the post-execute we are running in the GUI thread and it is safe to add any views to the page
		public void onPostExecute(String errorMsg) {
			if (!exiting) {
				if (errorMsg.length() > 0) {
					// An expired session starts one LoginTask, which runs this fetch again; if
					// that one expires too, relogin_count is already 1 and the user is sent back
					// to the main screen to log in.
					if (errorMsg.startsWith("Session expired")) {
						if (relogin_count==0) {
							relogin_count++;
							LoginTask task2 = new LoginTask();
							task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							needMainRelogin();
						}
					} else
						errorMessageDialog(errorMsg);
				} else {
					// setText on the email fires the watcher that hides the validation block, so
					// the validation state has to be set after it.
					EditText input_email = (EditText) findViewById(R.id.input_email);
					input_email.setText(Globals.cProAccount.email);
					EditText input_fullname = (EditText) findViewById(R.id.input_fullname);
					input_fullname.setText(Globals.cProAccount.full_name);
					EditText input_city = (EditText) findViewById(R.id.input_city);
					input_city.setText(Globals.cProAccount.city_state);

   					if (Globals.cProAccount.email_validated == 1) {
   						setValidationResendButtonStatus(2);
   					} else {
   						setValidationResendButtonStatus(0);
   					}
					
					RelativeLayout dataDownloadOverlay = (RelativeLayout) findViewById(R.id.dataDownloadOverlay);
					dataDownloadOverlay.setVisibility(View.GONE);
					
					// Repaints the level track with whatever statusLevel the level task has set so
					// far.
					adjustPenguinLevel();
				}
			}
		}
	}
	
	/**
	 * Logs out, logs in again with the stored credentials, then starts a new profile fetch unless
	 * the screen is leaving.
	 */
	private class LoginTask extends AsyncTask<Void, Void, String> {
		public void onPreExecute() {
		}
		public String doInBackground(Void... params) {
			Globals.logoutFromCProMarketplace(MyProfile_cPro.this, true);
			Globals.loginToCProMarketplace(MyProfile_cPro.this, Globals.cProAccount.username, Globals.cProAccount.password);
			return "";
		}
		public void onPostExecute(String emptyStr) {
			if (!exiting) {
				FetchProfileInformationTask task2 = new FetchProfileInformationTask();
				task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
		    
	private class UpdateProfileInformationTask extends AsyncTask<Void, Void, String> {
		public void onPreExecute() {
		}

		/**
		 * The photo is sent first; any photo error keeps the text fields from being sent.
		 */
		public String doInBackground(Void... params) {
			String errMessage = "";
			if (photo_changed) {
		    	errMessage = uploadPhoto();
	 		}
			if (errMessage.length() == 0)
				errMessage = uploadProfileInformation();
			return errMessage;
		}
		
		public void onPostExecute(String errMessage) {
			if (!exiting) {
				hideShowSubmitButton(false);
				if (errMessage.length() > 0) {
					// An expired session shows alert 4, whose OK calls needMainRelogin; other
					// errors use alert 2, which only closes; success uses alert 3, which returns
					// to the main screen.
					if (errMessage.startsWith("Session expired"))
						displayAlert(4, "", "Unable to update your profile. Please try again in a few minutes.", true, false);
					else {
						displayAlert(2, "", errMessage, true, false);
					}
				} else {
					displayAlert(3, "", "Your profile information has been updated", true, false);
				}
			}
		}
	}
	
	private class ResendEmailTask extends AsyncTask<Void, Void, String> {
		public void onPreExecute() {
		}

		public String doInBackground(Void... params) {
			final String url = "http://" + Globals.CPA_HTTP + "/a/ev.x?s=" + Globals.cProAccount.session_id;
			String response = FetchHttpData.fetch2(url);
			String errMessage = "";
			// An empty reply or the literal "exception" from the fetch counts as a failure;
			// otherwise an "error" key in the JSON gives the message.
			if (response.length() == 0 || response.equals("exception")) {
				errMessage = "Unable to send the validation email. Please try again in a few minutes.";
			} else {
				HashMap<String, String> r = Globals.parseJsonResponse(response);
				if (r.containsKey("error"))
					errMessage = r.get("error");
			}
			return errMessage;
		}
		
		public void onPostExecute(final String errMessage) {
			// On failure the resend button comes back so the user can try again; on success the
			// validation block is hidden.
			if (!exiting && errMessage.length() > 0) {
				setValidationResendButtonStatus(0);
				displayAlert(2, "", errMessage, true, false);
			}
			else if (!exiting) {
				setValidationResendButtonStatus(2);
				displayAlert(2, "", "Email validation instructions have been sent to your email address. Please check your Junk / Spam email folder if you don't see an email from cPro in a few minutes.", true, false);
			}
		}
	}
}
