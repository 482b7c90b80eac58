/*
 * Shows one image file full screen in a zoomable view and lets the user copy it into the app's
 * image folder, where gallery apps can find it. The path arrives as the intent extra
 * imageFileName. onCreate reads it, decodes a scaled bitmap for the TouchImageView and then hides
 * the progress layout. The close and save buttons both go through onClick. Saving copies the file
 * instead of moving it, so the shown file stays where it was.
 */
package talmelia.pro.library.commons;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.R;
import talmelia.pro.library.TouchImageView;

import java.io.File;

@SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored", "NullableProblems", "ConstantConditions", "EmptyCatchBlock", "WeakerAccess"})
public class FullSizePhotoView extends FragmentActivity implements OnDialogDoneListener, View.OnClickListener {
	private TouchImageView imageView;
	// Set once in onCreate from the intent; the save action copies from this path, so it must be
	// non-null before any click can reach savePhotoToGallery.
	private String imagePath;

	private void savePhotoToGallery() {
		File savePath = Globals.getImageStorageDirectory(this);
		// Math.random() gives a value in [0,1), so the product runs from 0 to 899999999 and the
		// sum from 100000000 to 999999999, always nine digits; for example 0.5 gives 550000000.
		int randomId = (int)(Math.random() * 900000000) + 100000000;
		final File imageSrc = new File(savePath, "photo." + randomId + ".jpg");
		final File imageIn = new File(imagePath);
		try {
			CommonUtils.copyFile(imageIn, imageSrc);
		} catch (Exception er) {
			imageSrc.delete();
			Toast.makeText(this, "Could not save photo to Gallery", Toast.LENGTH_LONG).show();
			return;
		}
		// A failed copy is reported and its partial file removed above, so only a completed copy
		// leads to the scan and the toast.
		if (imageSrc.exists()) {		
			String[] toBeScanned = new String[] { imageSrc.toString() };
			// Scanning registers the new file with the media store so gallery apps list it; the
			// completion callback has nothing to do.
			MediaScannerConnection.scanFile(this, toBeScanned, null, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String arg0,	Uri arg1) { }
			});
			String finalMessage = "Photo saved to Gallery as:\nphoto." + randomId + ".jpg";
			Toast.makeText(this, finalMessage, Toast.LENGTH_LONG).show();

		}
	}
		
    
	@Override
	public void onDialogDone(String command, boolean highPriority,
			CharSequence data) {
		if (!highPriority) {
			// Only low-priority commands shaped alert:<n> are looked at; a missing or non-numeric
			// part throws and the empty catch swallows it.
			if (command.startsWith("alert:")) {
				try { 
					Integer alertReceivedId = Integer.parseInt(command.split(":")[1]); 
				} catch (Exception er) {} 							
			}
		}
	}

	@Override
	protected void onResumeFragments() {	
		super.onResumeFragments();	
		CommonUtils.onScreenOpen(this);
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.close)
			finish();
		if (v.getId() == R.id.save)
			savePhotoToGallery();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is added, which is why this
		// comes before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);		


		setContentView(R.layout.full_image);

		
		findViewById(R.id.close).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);

		
		
		
        imageView = (TouchImageView) findViewById(R.id.image);
		
		//Fetch the image file URI - image path...
        Bundle b = getIntent().getExtras();
        
        // Both the extras bundle and the extra itself may be missing; either way imagePath stays
        // null and the null check below closes the activity.
        if (b!=null) {
            if (b.getString("imageFileName")!=null) {
            	imagePath = b.getString("imageFileName");
            }
        }
        if (imagePath == null) {
        	finish();
        	return;
        }
        if (imagePath.length() == 0)
        	finish();

        // Decoding is capped at 4096 by 4096; if it yields null the method returns early, so the
        // progress layout stays as the layout file sets it.
        Bitmap bitmap = Globals.read_and_scale_image(imagePath, 4096, 4096);       
        if(bitmap == null) return;

        imageView.setImageBitmap(bitmap);
        imageView.setMaxZoom(4f);
		imageView.setVisibility(View.VISIBLE);
		
		
		RelativeLayout progressContainer = (RelativeLayout) findViewById(R.id.progressLayout);
		// The progress layout is looked up by id and may be absent, hence the null check before
		// hiding it.
		if (progressContainer != null)	
			progressContainer.setVisibility(View.GONE);


	}


	@Override
	protected void onDestroy() {	
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	


}
