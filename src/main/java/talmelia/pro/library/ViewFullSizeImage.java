/*
 * Shows one remote photo full-screen in a zoomable view and lets the user save a copy of it.
 * onCreate picks a file name from Globals.imageUrl, shows a progress layout and starts a
 * background task. loadPhoto hands the URL stream to Globals.copy with a temporary file and an
 * in-memory buffer. It then decodes a downscaled bitmap from the buffered bytes and posts it to
 * the view on the UI thread. Only after that succeeds does the save button copy the temporary file
 * under the chosen name and ask the media scanner to index it. onDestroy cancels an unfinished
 * task and recycles the cached bitmap.
 */
package talmelia.pro.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// This class is for displaying original-sized image of photo in an ad.
public class ViewFullSizeImage extends MainActivity
   implements android.view.View.OnClickListener, OnDialogDoneListener
{
   TouchImageView image;
   Button close;
   Button save;
   RelativeLayout progress;
   StartLoadingBitmapTask startLoadingBitmapTask;
   Bitmap  imageCache = null;
   /**
    * IMG_DIR is set in onCreate; IMG_FILE is the temporary download "_image.<suffix>" that
    * loadPhoto creates and copyImageFile reads back.
    */
   private File IMG_DIR = null;
   private File IMG_FILE = null;
   /**
    * Set on the background thread only after the scaled bitmap is built, and checked by the save
    * button before any copy.
    */
   boolean finishedDownloadingOriginalImage = false;
   /**
    * Serves as the saved file's name and as the source of the temporary file's suffix.
    */
   String originalImageName = "";

   PointF mid;
   PointF start = new PointF(0.0f, 0.0f);
   private Toast xToast = null;

   int screenWidth, screenHeight;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.full_image);
      IMG_DIR = Globals.getImageStorageDirectory (this);
      mid = new PointF(getWindowManager().getDefaultDisplay().getWidth() / 2, getWindowManager().getDefaultDisplay().getHeight() / 2);

      // Screen size sets the decode limit MAX_L in loadPhoto.
      screenWidth = getWindowManager().getDefaultDisplay().getWidth();
      screenHeight = getWindowManager().getDefaultDisplay().getHeight();

      close = (Button) findViewById(R.id.close);
      close.setOnClickListener(this);
      
      // Saving copies the temporary download into IMG_DIR and registers it with the media scanner;
      // before the download finishes it only shows a wait alert.
      findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
    		 public void onClick(View arg0) {
    			 if (finishedDownloadingOriginalImage)
    			 {
    				 File imageFileName = copyImageFile();
    		 		 if (imageFileName != null)
    			 		galleryAddPic (imageFileName);
    			 }
    			 else
    				notReadyMessage();
    		 }
    	 } );

      progress = (RelativeLayout) findViewById(R.id.progressLayout);
      progress.setVisibility(View.VISIBLE);

      image = (TouchImageView) findViewById(R.id.image);
      image.setVisibility(View.GONE);

      String[] parts = Globals.imageUrl.split("/");
      if (parts.length > 0)  
    	  originalImageName = parts[parts.length-1];
      // An empty name falls back to a random numeric .png name.
      if (originalImageName.length() == 0)
    	  originalImageName = "craigslist_photo" + ((int)(Math.random()*1000000000)) + ".png";
      startLoadingBitmapTask = new StartLoadingBitmapTask();
      // The thread-pool executor lets the download run alongside other AsyncTasks rather than
      // queue behind them.
      startLoadingBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Globals.imageUrl});
      
   }  //end of onCreate

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      // cancel(true) requests an interrupt of the worker, and onPostExecute is then not called.
      if ((startLoadingBitmapTask != null) && (startLoadingBitmapTask.getStatus() != AsyncTask.Status.FINISHED))
    	  startLoadingBitmapTask.cancel(true);
      // Frees the decoded pixels once the screen is gone.
      if (imageCache != null)
    		   imageCache.recycle();
      imageCache = null;
   }

   public void onPause()
   {
      super.onPause();
   }

   public void onClick(View view)
   {
      int id = view.getId();
      if (id == R.id.close)
      {
    	 finish();    	 
      } 
   }

   private void notReadyMessage()
   {
      displayAlert(1, "Download in progress...", "Please wait until the photo download is complete.", true, false);
   }
   private void displayAlert(final int alert_id, final String title, final String message, final boolean hasOkButton, final boolean hasCancelButton)
   {
      AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
      // The tag has the form "alert:<id>", which onDialogDone splits back apart.
      adf.show(getFragmentManager().beginTransaction(), new StringBuilder("alert:").append(alert_id).toString());
   }
   @Override
   public void onDialogDone(String tag, boolean cancelled, CharSequence message)
   {
      if (!cancelled)
      {
         if (tag.startsWith("alert:"))
         {
            int alert_id = -1;
            // A tag without a numeric second part leaves alert_id at -1.
            try { alert_id = Integer.parseInt(tag.split(":")[1]); } catch (Exception ex) {}

         }
      }
   }
   
   private File copyImageFile()
   {
	   InputStream input = null;
	   OutputStream output = null;
	   // Any existing file with this name in IMG_DIR is overwritten.
	   File galleryPictureName = new File(IMG_DIR, originalImageName);
	   try {
	        // Without a downloaded file nothing is copied, so the method returns null unless a
	        // file of this name already exists.
	        if (IMG_FILE != null && IMG_FILE.exists()) {
	            input = new FileInputStream(IMG_FILE);
	            output = new FileOutputStream(galleryPictureName);

	            byte[] buf = new byte[1024];
	            int len;
	            while ((len = input.read(buf)) > 0) {
	                output.write(buf, 0, len);
	            }
	        }
	    } catch (Exception e) {
	        // Once the output was opened, a failed copy deletes the partial file.
	        if (output != null)
	            galleryPictureName.delete();
	    } finally {
	        // Errors while closing are ignored.
	        try {
	            input.close();
	            output.close();
	        } catch (Exception e2) {
	        }
	    }
	  // Callers get null whenever no target file exists, and then skip the scan.
	  if (!galleryPictureName.exists())
		  galleryPictureName = null;
	  return galleryPictureName;
   }
   
   private void galleryAddPic(File imageFileName)
   {
	    if (IMG_DIR != null)
	    {    
	           // The scan makes the new file visible to media apps; the completion callback does
	           // nothing.
	           MediaScannerConnection.scanFile (this, new String[] {imageFileName.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
	           public void onScanCompleted(final String path, final Uri uri) {}});

		       Context context = getBaseContext();
		       xToast = Toast.makeText(context, "Photo saved in Gallery as:\n" + originalImageName, Toast.LENGTH_LONG);
		       xToast.show();
	    }
   }

	private class StartLoadingBitmapTask extends AsyncTask<String, Void, Void>
	{                     
		@Override public Void doInBackground(String... strUrl)
		{
			// Runs on a worker thread, so loadPhoto must not touch views directly.
			loadPhoto(strUrl[0]);
			return null;
		}
		@Override public void onPostExecute(Void result)
		{
			// Progress is hidden whether or not loading worked; on failure the image view stays
			// GONE.
			progress.setVisibility(View.GONE);
		}
	}

     public void loadPhoto (String strUrl)
     {
        // An empty URL skips loading, leaving the save button permanently not ready.
        if (strUrl.length() == 0)
           return;

        BufferedInputStream in = null;
        OutputStream        out = null;

        try
        {
        	boolean actuallyWriteDataToFile = true;
        	in  = new BufferedInputStream(new URL(strUrl).openStream(), 4096); 

        	try 
        	{
            	// "a.b.jpg" gives suffix "jpg"; a name without a dot keeps "png".
            	String imageSuffix = "png";
                if (originalImageName.contains("."))
                {
            	   String[] parts = originalImageName.split("\\.");
            	   if (parts.length > 0)
            		   imageSuffix = parts[parts.length-1];
            	   if (imageSuffix.length() == 0)
            		   imageSuffix = "png";
      	        }
                
     		    // The same temporary name is reused and overwritten on every load with that
     		    // suffix.
     		    IMG_FILE = new File(IMG_DIR, "_image."+imageSuffix);
     		    if (!IMG_FILE.exists())
           	       IMG_FILE.createNewFile();
     		    OutputStream fileOut = new FileOutputStream(IMG_FILE);
     		    OutputStream osAllBytes = new BufferedOutputStream(fileOut);
     		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
     		    out  = new BufferedOutputStream(baos, 4096);
     		    try 
     		    {    			     		    	     		    	
					Globals.copy(in, out, osAllBytes);
					out.flush();
					osAllBytes.flush();
					Globals.closeStream(osAllBytes);
					fileOut.flush();
					Globals.closeStream(fileOut);
				}
     		    catch (Exception e1) 
     		    {
					// A failed copy skips decoding, so the flag stays false and saving remains
					// blocked.
					actuallyWriteDataToFile = false;
					Globals.closeStream(osAllBytes);
					Globals.closeStream(fileOut);
					System.gc();
				}

     		    if (actuallyWriteDataToFile)
     		    {
     		       byte[] data = baos.toByteArray();
                   // decode image size
    		       // Find the correct scale value. It should be the power of 2.
                   final int MAX_L = Math.max(screenWidth, screenHeight)*2;
                   final BitmapFactory.Options options = new BitmapFactory.Options();
                   // Reads only the dimensions, without allocating pixels.
                   options.inJustDecodeBounds = true;
                   BitmapFactory.decodeByteArray(data, 0, data.length, options);
     	           int scale = 1;
    	           while (true)
    		       {
    		           // Halving stops as soon as either halved side would drop below MAX_L. For
    		           // 16000x12000 and MAX_L 3840, scale 1 gives 8000x6000, which is too big;
    		           // scale 2 gives 4000x3000, and 3000 < 3840 stops the loop at 2. A failed
    		           // bounds decode reports -1, which stops it at 1.
    		           if (options.outWidth / scale / 2 < MAX_L || options.outHeight / scale / 2 < MAX_L)
    		              break;
    		           scale *= 2;
    		       }
                   // decode with scaling
    		       BitmapFactory.Options options2 = new BitmapFactory.Options();
    		       // The decoder keeps every scale-th pixel in each direction.
    		       options2.inSampleSize = scale;
    		       options2.inPurgeable = true;
                   Bitmap bitmap = null;
                   if ((bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options2)) != null)
                   {
                     int imageWidth  = bitmap.getWidth();
                     int imageHeight = bitmap.getHeight();
                     if ((imageWidth > 0) && (imageHeight > 0))
                     {
                        // resizing bitmap
                	    final float MAX_SIZE = MAX_L*1.0f;
                	    float scaleB = 1.0f;
                        // Shrinks only when both sides exceed MAX_SIZE, bringing the longer side
                        // down to MAX_SIZE: 8000x6000 with 3840 gives scaleB 0.48 and 3840x2880.
                        if ( (imageWidth > MAX_SIZE)  && (imageHeight > MAX_SIZE) )
                    	   scaleB = MAX_SIZE / Math.max(imageWidth, imageHeight);
                        // The compound assignment truncates back to int.
                        imageWidth  *= scaleB;
                        imageHeight *= scaleB;
                        try
                        {
                           imageCache = Bitmap.createScaledBitmap(bitmap, (int)imageWidth, (int)imageHeight, true);
                           // createScaledBitmap may return the same object when the size is
                           // unchanged; clearing the local stops the recycle below from destroying
                           // the displayed image.
                           if (imageCache == bitmap)
                       	      bitmap = null;                 		   
                 	       // Views may only be changed on the UI thread.
                 	       runOnUiThread(new Runnable()
                 	       {
                 	           public void run()
                	           {
           	                 image.setImageBitmap(imageCache); 
           	                 image.setMaxZoom(4f);
           	                 image.setVisibility(View.VISIBLE);
                	           }
                 	       });
                 	       // Set as soon as the update is posted, so saving can begin before the
                 	       // image appears.
                 	       finishedDownloadingOriginalImage = true;
                        }
                        catch (Exception ex)
                        {
                        }
                        if (bitmap != null)
                           bitmap.recycle();
                     }
                   }
     		    } //if actuallyWriteDataToFile
         	} //try
        	catch (Exception ex) 
        	{
        		System.gc();
			}
        }
        catch (Exception ex)
        {
           System.gc();
        }
        finally
        {
           // Both streams are closed on every path, including failures.
           Globals.closeStream(in);
           Globals.closeStream(out);
        }
     }

}   /* end of class */
