/*
 * Sets cPro.Fonts.ROBOTO in every constructor, so the font applies whether the view is built in
 * code or inflated from a layout. A later setTypeface call overrides it.
 */
package talmelia.pro.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's title font, cPro.Fonts.ROBOTO.
 */
public class TypefaceTextView extends TextView {

	public TypefaceTextView(Context context) {
		super(context);
		setTypeface(cPro.Fonts.ROBOTO);
	}

	public TypefaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(cPro.Fonts.ROBOTO);
	}

	public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(cPro.Fonts.ROBOTO);
	}
}
