/*
 * Marks where a photo stands: still downloading, finished, or having no photo.
 */
package talmelia.pro.library.commons;

public enum DownloadState {
	DOWNLOADING, FINISHED, NO_PHOTO
}
