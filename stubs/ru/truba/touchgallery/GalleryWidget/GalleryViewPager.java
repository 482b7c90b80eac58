// Replacement for Android-TouchGallery's GalleryViewPager (ru.truba.touchgallery.GalleryWidget), which is not
// served here: a ViewPager whose mCurrentView is the ImageView of the page on screen (set by UrlPagerAdapter).
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

public class GalleryViewPager extends ViewPager {
	public ImageView mCurrentView;

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
