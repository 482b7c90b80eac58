/*
 * Callback receiving a ScrollViewOverscroll's new and previous scroll offsets.
 */
package talmelia.pro.library.commons;

public interface ScrollListener {
	public void onScrollChanged(ScrollViewOverscroll view, int x, int y, int oldx, int oldy);
}
