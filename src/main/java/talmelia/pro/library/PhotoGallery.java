/*
 * Shows a swipeable pager of images whose URLs arrive in the launching intent as one string joined
 * by "-:-", optionally opening at a given index. The back button closes the screen. The download
 * button takes the bitmap of the page now on screen and re-encodes it into the app's image storage
 * directory under the last path segment of its URL. It then asks the media scanner to index the
 * file and shows a toast. originalImageName is shared state: onClick sets it before
 * copyImageToFile uses it for the file name and format and galleryAddPic uses it for the toast.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import talmelia.pro.library.commons.Globals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.GalleryWidget.UrlPagerAdapter;

public class PhotoGallery extends Activity implements
		android.view.View.OnClickListener {

	private UrlPagerAdapter pagerAdapter = null;
	private GalleryViewPager mViewPager = null;

	/**
	 * Target directory from Globals; galleryAddPic does nothing when it is null.
	 */
	private File IMG_DIR = null;
	/**
	 * Not reset between clicks, so when a URL splits into no parts at all the previous download's
	 * name is reused.
	 */
	String originalImageName = "";
	private Toast xToast = null;

	/**
	 * Starts empty so the length checks below work when no list is passed.
	 */
	String[] urls = new String[0];

	@Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_gallery);

        IMG_DIR = Globals.getImageStorageDirectory(this);

		Bundle extras = getIntent().getExtras();
        int starting_photo = 0;
        if(extras != null) {

			String url_list = extras.getString("url_list");
            // An empty list leaves urls empty instead of splitting into a single empty entry;
            // "a.jpg-:-b.png" gives two URLs.
            if(url_list.length() > 0) urls = url_list.split("-:-");
            starting_photo = extras.getInt("starting_photo");
            // Any start index outside the list falls back to the first image; with 2 URLs and
            // starting_photo 5, index 0 is shown.
            if(starting_photo	< 0  ||
                    url_list.length() == 0 ||
                    starting_photo >= urls.length
                    ) starting_photo = 0;
		}
        // finish() only schedules closing, so the rest of onCreate still runs, with an empty item
        // list.
        if(urls.length == 0) finish();

        ((Button)findViewById(R.id.back)).setOnClickListener(this);
		((Button)findViewById(R.id.download)).setOnClickListener(this);

		List<String> items = new ArrayList<>();
        Collections.addAll(items, urls);

        pagerAdapter = new UrlPagerAdapter(this, items);
        mViewPager = (GalleryViewPager)findViewById(R.id.viewer);
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(pagerAdapter);
        // Index 0 is the pager's default, so only a later start needs setting.
        if(starting_photo > 0) mViewPager.setCurrentItem(starting_photo);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}	

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back) {

			finish();

        } else if(v.getId() == R.id.download) {

            ImageView imgView = null;
            // mCurrentView is the image of the page on screen; if no page is shown yet, nothing is
            // saved.
            if(mViewPager!=null) imgView  = mViewPager.mCurrentView;
            if(imgView==null) return;

            int  i_image = mViewPager.getCurrentItem();
    		// Keeps the pager index inside the URL array before it is used below.
    		if(i_image <0 || i_image >= urls.length) return;

                // The file name is the last path segment, so "a/b/cat.jpg" gives "cat.jpg"; any
                // query string stays part of the name.
                String[] parts = urls[i_image].split("/");
                if(parts.length > 0) originalImageName = parts[parts.length - 1];
            // Random fallback such as "c_photo123456789.png"; its .png suffix makes
            // copyImageToFile write PNG.
            if(originalImageName.length() == 0) originalImageName = "c_photo"+((int)(1000000000 * Math.random()))+".png";

			File imageFileName = copyImageToFile(imgView);
			if(imageFileName!=null) galleryAddPic(imageFileName);
        }
	}

	/**
	 * Saves the bitmap the view already holds instead of downloading the source again. The cast
	 * assumes the drawable is a BitmapDrawable. On any write error the partial file is deleted and
	 * null returned; otherwise the file is returned only if it exists afterwards.
	 */
	private File copyImageToFile(ImageView imgView) {
		if(imgView==null) return null;
		Drawable drawable = imgView.getDrawable();
		BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
		Bitmap image = bitmapDrawable.getBitmap();
		if(image==null) return null;
		File galleryPictureName = new File(IMG_DIR, originalImageName);
		OutputStream fout = null;
		try {
			fout = new FileOutputStream(galleryPictureName);
			// Format follows the extension: .jpg, .jpeg and .gif, in all-lower or all-upper case,
			// give JPEG; anything else, including mixed case like ".Jpg", gives PNG.
			Bitmap.CompressFormat imageType = Bitmap.CompressFormat.PNG;
			if(originalImageName.endsWith(".jpg") || originalImageName.endsWith(".jpeg") ||
					 originalImageName.endsWith(".JPG") || originalImageName.endsWith(".JPEG")) {
				imageType = Bitmap.CompressFormat.JPEG;
			}
			if(originalImageName.endsWith(".gif") || originalImageName.endsWith(".GIF")) {
				imageType = Bitmap.CompressFormat.JPEG;
			}
	        // The whole image is compressed in memory first, then written to the file in one call.
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        image.compress(imageType, 100, bos);
	        byte[] bitmapdata = bos.toByteArray();
			fout.write(bitmapdata);
		} catch (Exception e) {
			galleryPictureName.delete();
			return null;
		} finally {
			try { fout.close(); } catch (Exception e) {}
		}
		if(galleryPictureName.exists()) return galleryPictureName;
		else return null;
	}

	/**
	 * The scan completion callback is empty, so the toast appears right after the scan request
	 * whatever its outcome, naming the file by originalImageName.
	 */
	private void galleryAddPic(final File imageFileName) {

		if(IMG_DIR==null) return;

		MediaScannerConnection.scanFile(
			    this,
			    new String[] { imageFileName.toString() },
			    null,
			    new MediaScannerConnection.OnScanCompletedListener() {
			        @Override
			        public void onScanCompleted(String path, Uri uri) {
			        }
			    }
			);
		Context context = this.getBaseContext();		
		xToast = Toast.makeText(context, "Saved in your Photo Gallery as:\n"+originalImageName, Toast.LENGTH_LONG);
		xToast.show();
	}
}
