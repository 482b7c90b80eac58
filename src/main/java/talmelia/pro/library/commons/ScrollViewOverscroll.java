/*
 * A ScrollView that reports every scroll offset change to one optional ScrollListener, passing
 * itself along with the new and old offsets.
 */
package talmelia.pro.library.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

@SuppressWarnings("UnusedDeclaration")
public class ScrollViewOverscroll extends ScrollView {

        private ScrollListener scrollListener = null;

        public ScrollViewOverscroll(Context context) {
                super(context);
        }

        public ScrollViewOverscroll(Context context, AttributeSet attrs,
                        int defStyle) {
                super(context, attrs, defStyle);
        }

        public ScrollViewOverscroll(Context context, AttributeSet attrs) {
                super(context, attrs);
        }

        /**
         * The super call runs first, so the view's own scroll handling is done before the listener
         * sees the offsets; with no listener set, nothing more happens.
         */
        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                if (scrollListener != null) {
                        scrollListener.onScrollChanged(this, l, t, oldl, oldt);
                }
        }

        /**
         * Replaces any earlier listener; passing null stops the callbacks.
         */
        public void setScrollViewListener(ScrollListener scrollViewListener) {
                this.scrollListener = scrollViewListener;
        }

}
