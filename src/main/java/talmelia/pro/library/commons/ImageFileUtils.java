package talmelia.pro.library.commons;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageFileUtils {

	/**
	 * The file path behind a picked image, or "" when the Uri has no file path (the caller then
	 * reads the image from the Uri's stream).
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		String path = null;
		if ("file".equals(uri.getScheme())) {
			path = uri.getPath();
		} else {
			try {
				Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst())
						path = cursor.getString(0);
					cursor.close();
				}
			} catch (Exception e) {}
		}
		return (path == null) ? "" : path;
	}
}
