package cpro.cachedimage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.commons.lang.StringUtils;

public class CachedImageDownload {

    public static final int IO_BUFFER_SIZE = 4 * 1024;
    
    public static int N_CACHED_DAYS = 5;

    /**
     * Prefers Downloads/cPro_images on mounted external storage, otherwise cPro_images under the
     * app's files dir. The directory is created if absent, and a creation failure is not reported.
     */
    public static File getCProImageCacheDirectory(Context context) {
		// Find the dir to save cached images
		File cPro_imagesDir = null;
		
	    String extStorageState = Environment.getExternalStorageState();
	    if (extStorageState.equals(Environment.MEDIA_MOUNTED)) {
	        cPro_imagesDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                    		Environment.DIRECTORY_DOWNLOADS), "cPro_images");		      
	    }			
	    
		if (cPro_imagesDir==null) {
			// try internal directory
			cPro_imagesDir = new File(context.getApplicationContext().getFilesDir(), "cPro_images");
		}
		
		if (cPro_imagesDir != null)
		    cPro_imagesDir.mkdirs();			
			
		return cPro_imagesDir;
    }    
       
	/**
	 * Returns the image from the day-bucketed cache if it is there. Otherwise it downloads the
	 * image and, when both storage permissions are granted, saves a copy in today's bucket. The
	 * path is <cache dir>/<day of month>/<2-char code>/<cached name>, e.g.
	 * cPro_images/14/92/photos_000_519_927_66e. On API 23+ a missing permission is requested and
	 * this call downloads without caching.
	 */
	public static Bitmap downloadImage(String url, Context context, int thumbnailWidth, int thumbnailHeight) {

		// 5 = read external storage, 7 = write external storage
		boolean cache_available = 
				(persmissionGranted(context, 5) && 
				persmissionGranted(context, 7)) ? true : false;

		// An empty name (fewer than two URL components) disables caching for this call.
		String cachedImgName = generateCachedNameByUrl(url);
		
		// find the file location of the cached image (if cached)
		
		File cached_image_file = null; // will set the first available location to create new cache (if available)
		File existing_cached_image_file = null; // will set if the file already exists

		// if cache is available...
		if (cache_available && cachedImgName.length() > 0) {

			// first find the cached directory for the current day
			Calendar c = Calendar.getInstance();
			int day_of_month = c.get(Calendar.DAY_OF_MONTH);
			
			String code2char = urlTo2CharacterCode(url);
            
			File cPro_imagesDir = getCProImageCacheDirectory(context);
			File cached_directory = new File(new File(cPro_imagesDir, ""+day_of_month), code2char);
			if (!cached_directory.exists())
				cached_directory.mkdirs();
		
			// mkdirs can fail. Without today's directory nothing is looked up, and the download
			// below runs with no target file.
			if (cached_directory.exists()) {
				File[] old_files = cached_directory.listFiles();
				if (old_files != null) {
					for (File old_file : old_files) {
						if (isStaleCachedFile(old_file))
							old_file.delete();
					}
				}
				cached_image_file = new File(cached_directory, cachedImgName);
				if (cached_image_file.exists()) { // exists!
					existing_cached_image_file = cached_image_file;
				} else {
					// if not cached in this location, try the other N-1 cached directories 
					// ... this helps avoid having to download multiple times!
					Integer[] day_list = cachedDays();
					// cachedDays starts at today, so the first pass repeats the lookup above.
					// Older buckets are only read, and a hit there is not copied into today's
					// bucket.
					for (int i=0; i < day_list.length; i++) {
						if (existing_cached_image_file != null)
							break; // found!
						cached_directory = new File(cPro_imagesDir, ""+day_list[i]);
						cached_directory = new File(cached_directory, code2char);
						if (cached_directory.exists()) {
							File check_cached_image_file = new File(cached_directory, cachedImgName);
							if (check_cached_image_file.exists() && !isStaleCachedFile(check_cached_image_file)) {
								existing_cached_image_file = check_cached_image_file;
								break;
							}
						}
					}
				}
			}
		}
		
		// if image cached, read the image into a bitmap
		if (existing_cached_image_file != null) {
			
			// read photo via file
			Bitmap b = downloadOrReadPhotoAsBitmap(null, existing_cached_image_file, thumbnailWidth, thumbnailHeight);
			// A cached file that fails to decode falls through to a fresh download, which saves
			// into today's bucket.
			if (b != null)
				return(b);
		}
				
		//  image NOT: cached ... try pulling from url
		return(downloadOrReadPhotoAsBitmap(url, cached_image_file, thumbnailWidth, thumbnailHeight));		
	}
	
    public static Bitmap downloadOrReadPhotoAsBitmap(String strUrl, File fileToRead, int thumbnailWidth, int thumbnailHeight) {
    	// Needs a URL or a file. When both are given, the URL is read and the file is the cache
    	// target. With only a file, the file is read.
    	if (strUrl == null && fileToRead == null)
    		return(null);

    	// A width or height below 1 means no thumbnail. The image is then decoded at full size and
    	// returned without cropping or scaling.
    	boolean originalImage = (thumbnailWidth < 1 || thumbnailHeight < 1) ? true : false;
    	
        Bitmap b = null;
        InputStream in = null;
        OutputStream out = null;
        FileInputStream fi = null;
        FileOutputStream f = null;
        OutputStream fout = null;
        try {
        	// read from target URL?
        	if (strUrl != null) { // read from target URL
        		in = new BufferedInputStream(new URL(strUrl).openStream(), IO_BUFFER_SIZE);
        	} else { // read from file
        		fi = new FileInputStream(fileToRead);
        		in = new BufferedInputStream(fi, IO_BUFFER_SIZE);
        	}
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
            
        	// if url read, save to this file
        	if (fileToRead != null && strUrl != null) {
            	f = new FileOutputStream(fileToRead);
                fout = new BufferedOutputStream(f);
                copy(in, out, fout);
                fout.flush();
            } else
            	copy(in, out);
        	
            out.flush();   
            
            // assume image found: read the bitmap
            byte[] data = dataStream.toByteArray();                   
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With a thumbnail requested, this first pass only fills outWidth and outHeight and
            // returns a null bitmap. The full decode happens below with inSampleSize.
            options.inJustDecodeBounds = originalImage ? false : true; 
            b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            
            if (originalImage) // don't need to scale - all done
                return(b);

            // find optimal scale
            int scale = 1;
            while(true) { 
            	// Doubles the sample size while halving once more still leaves both sides at or
            	// above the thumbnail, so the decoded image is never smaller than the thumbnail.
            	// Example: a 1600x1200 source and a 200x150 thumbnail give scale 8, which decodes
            	// to 200x150.
            	if (!originalImage && options.outWidth / scale / 2 >= thumbnailWidth &&
            			options.outHeight / scale / 2 >= thumbnailHeight) { 
            		scale *= 2;
                } else 
                	break;
            }
            
            // decode bitmap with inSampleSize set to speed up
	        options = new BitmapFactory.Options();
	        options.inSampleSize = scale;
            b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            
            if (b == null) // fail
            	return(null);
            
            // crop to correct aspect ratio for thumbnail
			int w = b.getWidth();
			int h = b.getHeight();
			if (w <= 0 || h <=0) // fail
				return(null);
			float aspect_ratio = w / (float)h;
			int cutoutX = 0;
			int cutoutY = 0;
			int cutoutWidth = w;
			int cutoutHeight = h;
			final float THUMBNAIL_ASPECT_RATIO = (float)thumbnailWidth / (float)thumbnailHeight;
			// Center crop to the thumbnail's aspect ratio. A wider image loses equal strips left
			// and right, a taller one top and bottom. Example: 400x200 for a 100x100 thumbnail
			// gives cutoutWidth 200 and cutoutX 100.
			if (aspect_ratio > THUMBNAIL_ASPECT_RATIO) {
				cutoutWidth = (int) (h * THUMBNAIL_ASPECT_RATIO + 0.5f);
				// Clamps keep the cutout inside the bitmap and at least one pixel wide after
				// rounding.
				if (cutoutWidth > w) // out of range?
					cutoutWidth = w;
				if (cutoutWidth < 1) // bad?
					cutoutWidth = 1;
				cutoutX = (w - cutoutWidth) / 2;
				if (cutoutX + cutoutWidth > w) // out of range?
					cutoutX = cutoutX - 1;
				if (cutoutX < 0)
					cutoutX = 0;
			} else {
				cutoutHeight = (int) ((w / THUMBNAIL_ASPECT_RATIO) + 0.5f);
				if (cutoutHeight > h) // out of range?
					cutoutHeight = h;
				if (cutoutHeight < 1) // bad?
					cutoutHeight = 1;
				cutoutY = (h - cutoutHeight) / 2;
				if (cutoutY + cutoutHeight > h) // out of range?
					cutoutY = cutoutY - 1;
				if (cutoutY < 0)
					cutoutY = 0;
			}
            
			Matrix matrix = new Matrix();
			// Scales the cutout to exactly thumbnailWidth x thumbnailHeight. Filtering is on, and
			// the result may be up- or downscaled.
			float scaleX = thumbnailWidth / (float)cutoutWidth;
			float scaleY = thumbnailHeight / (float)cutoutHeight;
			matrix.postScale(scaleX, scaleY);
            b = Bitmap.createBitmap(b, cutoutX, cutoutY, cutoutWidth, cutoutHeight, matrix, true);
			
        } catch (Exception e) {
        	// drop a partially written cache file
        	if (f != null) {
        		closeStream(fout);
        		closeStream(f);
        		fileToRead.delete();
        	}
        } finally {
    		// Runs on every path, including the early returns above. closeStream ignores nulls and
    		// close errors.
    		closeStream(in);
    		closeStream(out);
    		closeStream(fi);
    		closeStream(f);
    		closeStream(fout);
        }
        return b;
    }		
    
	/**
	 * Drops the scheme, a trailing image extension and the host, then joins the remaining path
	 * parts with '_'. Returns "" when nothing is left after the host. Query strings and other
	 * extensions stay in the name.
	 */
	public static String generateCachedNameByUrl(String url) {
		// remove this portion: ^.*?://
		
		// trim the last part of the string and replace .../ portions with "_" char
				
		// extract image name of format:
		
		// https://media.knowyourmeme.com/photos/000/519/927/66e.jpeg  ====>  photos_000_519_927_66e
		
		String cachedName = "";
		url = url.replace("http://", "").replace("https://", "");		
		
		// remove extension (.png, .jpeg, ect.)
		url = url.replaceAll("\\.(jpg|jpeg|gif|png|svg|JPG|JPEG|GIF|PNG|SVG)$", "");
		
		String c[] = url.split("\\/");
		ArrayList<String> compList = new ArrayList<String>(Arrays.asList(c));
		if (compList.size() < 2)
			return(cachedName); // < 2 components :(
		
		// remove first component
		compList.remove(0);
				
		// replace with '_'
		cachedName = StringUtils.join(compList, "_");
		
		return(cachedName);
	}
    
	/**
	 * The bucket subdirectory is the first two characters of the last two path parts joined.
	 * Example: .../927/66e.jpeg gives "92". Returns "00" for fewer than three parts or a joined
	 * length of 2 or less.
	 */
	public static String urlTo2CharacterCode(String url) {
        String c[] = url.split("\\/");
        String code2char = "00";
        if (c.length < 3)
        	return(code2char);
        String code = c[c.length-2] + c[c.length-1];
		if (code.length() > 2)
			code2char = code.substring(0, 2);
		return(code2char);
	}
    
	public static Integer[] cachedDays() {
		// return a list of days up to N_CACHED days older
		// ex: return (5, 4, 3, 2, 1) or  (2, 1, 31, 30, 29) ... etc.
		Calendar c = Calendar.getInstance();
		int day_of_month = c.get(Calendar.DAY_OF_MONTH);
		Integer[] day_list = new Integer[N_CACHED_DAYS];
		for (int i=0; i < N_CACHED_DAYS; i++) {
			// Index 0 is always today, followed by earlier days newest first. Days before the 1st
			// wrap by adding 31.
			int d = day_of_month - i;
			if (d <= 0)
				d+=31;
			day_list[i] = d;
		}
		return(day_list);
	}
	
	private static boolean isStaleCachedFile(File file) {
		return System.currentTimeMillis() - file.lastModified() > N_CACHED_DAYS * 24L * 60L * 60L * 1000L;
	}
	
	/**
	 * Maps codes 1-7 to permissions, and any other code counts as granted. On API 23+ context must
	 * be an Activity. A missing permission is requested with request code 23 + permissionType, and
	 * false is returned at once without waiting for the user's answer.
	 */
	public static boolean persmissionGranted(Context context, int permissionType) {
		// From 23+ Android will prompt user for permission...
		
		String permission = null;
		switch (permissionType) {
		case 1:
			permission = "android.permission.CALL_PHONE";
			break;
		case 2:
			permission = "android.permission.SEND_SMS";
			break;			
		case 3:
			permission = "android.permission.ACCESS_FINE_LOCATION";
			break;			
		case 4:
			permission = "android.permission.ACCESS_COARSE_LOCATION";
			break;	
		case 5:
			permission = Manifest.permission.READ_EXTERNAL_STORAGE;
			break;
		case 6:
			permission = Manifest.permission.CAMERA;
			break;	
		case 7:
			permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			break;	
		default:
			return(true); // not handled... return true
		}
		
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= 23){
    		if (ContextCompat.checkSelfPermission((Activity) context, permission) != PackageManager.PERMISSION_GRANTED) {
  			  // we DON'T have permission! Need to request a new permission
    			ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, 23 + permissionType);
    			return(false);
    		} else {
      			return(true);
    		}
    	} else
    		return(true); // <23 - built-in permission
	}  
	
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }    
    
    /**
     * Writes each chunk to both streams in the same order. Neither stream is flushed or closed
     * here.
     */
    public static void copy(InputStream in, OutputStream out, OutputStream outCopy) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
            outCopy.write(b, 0, read);
        }
    }    
    
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (final IOException e) {
            }
        }
    }        
    
}
