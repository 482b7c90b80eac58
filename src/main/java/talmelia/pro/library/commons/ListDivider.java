package talmelia.pro.library.commons;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * The theme's list divider drawn between the rows of a vertical RecyclerView.
 */
public class ListDivider extends DividerItemDecoration {
	public ListDivider(Context context) {
		super(context, VERTICAL);
	}
}
