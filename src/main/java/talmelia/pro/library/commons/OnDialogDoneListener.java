/*
 * Callback reporting that a dialog, identified by its tag, finished, cancelled or not, with a
 * reason.
 */
package talmelia.pro.library.commons;

public interface OnDialogDoneListener {
	  public void onDialogDone(String tag, boolean cancelled, CharSequence cancelReason);
	}
