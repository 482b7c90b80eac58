package talmelia.pro.library;

import android.os.Bundle;

/**
 * The FAQ / support page, shipped with the app, in the same web view as AMPView.
 */
public class Faq extends AMPView {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("url", "file:///android_asset/faq.html");
		super.onCreate(savedInstanceState);
	}
}
