/*
 * Callback given the RecyclerView view holder whose drag should start.
 */
package talmelia.pro.library.commons;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
	public void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
