/*
 * Shows a settings panel as an activity whose intent extras choose one of two modes. The primary
 * view saves filtering and category settings through Globals and SettingsGlobals. The secondary
 * "Additional parameters" view is started from the primary one with request code 9009 and only
 * hands its parameter string back. The embedded SettingsFragment receives the mode flags in
 * onCreate, and on first window focus the activity fits the panel holder to the fragment's
 * parametersView and slides it in. Every exit runs closeSettings, whose slide-out animation ends
 * by setting RESULT_OK and finishing, so results arrive only after the animation completes.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.SettingsGlobals;

public class Settings extends Activity implements View.OnClickListener {

	/**
	 * True for the main settings screen and false when launched by revealSecondaryView; it is
	 * copied into the fragment and decides whether closing saves settings or returns parameters.
	 */
	public boolean primaryView = true;
	private boolean inSavedSearches = false;
	private String primarySearchSettingsParameters = "";
	/**
	 * Duration in milliseconds of both the slide-in and the slide-out animation.
	 */
	int ANIMATION_TIME = 250;

	RelativeLayout settingsHolder;
	RelativeLayout parametersView;
	/**
	 * Set once heightAdjustment runs, so later focus changes neither resize nor re-animate the
	 * panel.
	 */
	boolean heightWasAdjusted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Views are inflated and wired only when the launching intent carries extras; without them
		// no layout is set.
		if (extras != null) {
			primaryView = extras.getBoolean("primaryView", true);
			inSavedSearches = extras.getBoolean("inSavedSearches", false);
			primarySearchSettingsParameters = extras.getString("primarySearchSettingsParameters", "");

			setContentView(R.layout.settings);
			settingsHolder = (RelativeLayout) findViewById(R.id.settingsHolder);
			// Kept hidden until animateAppearance makes it visible at the start of the slide-in.
			settingsHolder.setVisibility(View.INVISIBLE);

			((Button) findViewById(R.id.closeSettings)).setOnClickListener(this);
			((Button) findViewById(R.id.saveSettings)).setOnClickListener(this);
			((Button) findViewById(R.id.resetSettings)).setOnClickListener(this);
			((RelativeLayout) findViewById(R.id.underLayer)).setOnClickListener(this);
 
			heightWasAdjusted = false;

			SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.settingsFragment);
			if (settingsFragment != null) {
				// The fragment is handed the same mode flags so its content matches this view.
				settingsFragment.primaryView = primaryView;
				settingsFragment.inSavedSearches = inSavedSearches;
				settingsFragment.primarySearchSettingsParameters = primarySearchSettingsParameters;
			}

			((TypefaceTextView) findViewById(R.id.settingsLogo)).setText(primaryView ? "Settings"
					: "Additional parameters");

			// the secondary view has no bottom buttons
			RelativeLayout bottomButtonBlock = (RelativeLayout) findViewById(R.id.bottomButtonBlock);
			bottomButtonBlock.setVisibility(primaryView ? View.VISIBLE : View.INVISIBLE);
			if (!primaryView)
				bottomButtonBlock.getLayoutParams().height = 1;
		}

	}

	public void revealSecondaryView() {
		Intent filtersIntent = new Intent(this, Settings.class);
		filtersIntent.putExtra("primaryView", false);
		// onActivityResult matches request code 9009 to recognise the secondary view's result.
		startActivityForResult(filtersIntent, 9009);
	}

	@Override
	protected void onDestroy() {
		parametersView = null;
		settingsHolder = null;
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.settingsFragment);
		// parametersView is refreshed from the fragment on every focus change, but sizing runs
		// only the first time. Screen positions read in heightAdjustment depend on a finished
		// layout, which window focus follows.
		parametersView = settingsFragment.parametersView;
		if (!heightWasAdjusted) {
			heightAdjustment();
		}
	}

	private void heightAdjustment() {
		heightWasAdjusted = true;

		// dp values are converted to pixels with rounding: at density 2.0, 15 dp gives (int)(30.5)
		// = 30 px, 6 dp gives 12 px and 14 dp gives 28 px.
		int offset = (int) (15.0 * Globals.density + 0.5);
		int margin6 = (int) (6.0 * Globals.density + 0.5);
		int margin14 = (int) (14.0 * Globals.density + 0.5);

		// measure(0, 0) passes UNSPECIFIED specs, so the measured height is the content's natural
		// height.
		parametersView.measure(0, 0);
		int p_height = parametersView.getMeasuredHeight();

		int available_height;
		int bg_height;
		int[] locationScrollView = new int[2];
		int[] locationBottomButtonBlock = new int[2];

		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
		RelativeLayout bottomButtonBlock = (RelativeLayout) findViewById(R.id.bottomButtonBlock);

		scrollView.getLocationOnScreen(locationScrollView);
		bottomButtonBlock.getLocationOnScreen(locationBottomButtonBlock);

		// The available room is the distance from the scroll view's top to the button block's top,
		// minus the 15 dp offset.
		available_height = locationBottomButtonBlock[1] - locationScrollView[1] - offset;
		settingsHolder.measure(0, 0);
		bg_height = settingsHolder.getHeight();

		int delta_h = available_height - p_height;

		// shrink the holder when the parameters need less room than is available
		if (p_height > 0 && bg_height > 0 && delta_h > 0 && delta_h < bg_height) {
			// Example: available 800 px, parameters 500 px and holder 900 px give a delta of 300,
			// which is positive and under 900, so the holder becomes 900 - 300 = 600 px tall.
			int new_height = bg_height - delta_h;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, new_height);
			// The new params carry only the width, the height and these margins.
			lp.setMargins(margin6, margin14, margin6, margin14);
			settingsHolder.setLayoutParams(lp);
		}

		// The panel slides in whether or not it was resized.
		animateAppearance();
	}

	private void animateAppearance() {
		((RelativeLayout) findViewById(R.id.underLayer)).setBackgroundColor(Color.parseColor("#cc000000"));
		settingsHolder.setVisibility(View.VISIBLE);

		// Moves the holder from 1000 px above its place down to it; fillAfter keeps it at the end
		// position.
		TranslateAnimation moveAnimation = new TranslateAnimation(0, 0, -1000, 0);
		moveAnimation.setDuration(ANIMATION_TIME);
		moveAnimation.setFillAfter(true);
		settingsHolder.startAnimation(moveAnimation);
	}

	public void closeSettings() {
		((RelativeLayout) findViewById(R.id.underLayer)).setBackgroundColor(0x00);

		// The underlay has just been made fully transparent; the holder now slides 1500 px upward.
		TranslateAnimation moveAnimation = new TranslateAnimation(0, 0, 0, -1500);
		moveAnimation.setDuration(ANIMATION_TIME);
		moveAnimation.setFillAfter(true);
		moveAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// The result is set and the activity finished only here. The extra is added only in
			// the secondary view, and it is an empty string when the fragment is absent.
			public void onAnimationEnd(Animation animation) {

				Intent returnIntent = new Intent();

				if (!primaryView) {
					String newSecondaryFilteringParameters = "";
					SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.settingsFragment);
					if (settingsFragment != null) {
						newSecondaryFilteringParameters = settingsFragment.getSettings(settingsFragment.fragmentOptions);
					}
					returnIntent.putExtra("newSecondaryFilteringParameters", newSecondaryFilteringParameters);
				}
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
		settingsHolder.startAnimation(moveAnimation);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through closeSettings alone, so it closes with RESULT_OK but does not
		// call saveSettingsValues.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeSettings();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		// Close, a tap on the dim underlay and save behave alike: the primary view saves first,
		// while the secondary view only closes.
		if (v.getId() == R.id.closeSettings || v.getId() == R.id.underLayer || v.getId() == R.id.saveSettings) {
			if (primaryView) {
				saveSettingsValues();
			}
			closeSettings();
		} else if (v.getId() == R.id.resetSettings) {
			// Reset clears the stored filter line for the current main category and closes without
			// saving other settings.
			resetSettingsValues();
			closeSettings();
		}
	}

	public void saveSettingsValues() {
		// When launched with inSavedSearches set, nothing is written.
		if (!inSavedSearches) {
			SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.settingsFragment);
			// The fragment turns Globals.options into a filtering line, which is stored in
			// Globals.FILTERING under the main category code.
			String newFilteringLine = settingsFragment.getSettings(Globals.options);
			String mainCat = Globals.options.selectedMainCategory.code;
			if (mainCat.isEmpty()) {
				// An empty main category code falls back to the key "sss", as in
				// resetSettingsValues.
				mainCat = "sss";
			}
			Globals.FILTERING.put(mainCat, newFilteringLine);
			SettingsGlobals.cacheFiltering(this);
			
			String subCatCode = Globals.options.selectedCategory.code;
			// Selected and recent categories are saved only when ownerDealerCode of the
			// subcategory code contains a colon.
			if (Globals.ownerDealerCode(subCatCode).contains(":")) {
				SettingsGlobals.saveSelectedAndRecentCategories(this);
			}
			
			SettingsGlobals.saveGeneralSettings(this);
			SettingsGlobals.saveCategorySettings(this, Globals.options);
		}
	}

	public void resetSettingsValues() {
		String mainCat = Globals.options.selectedMainCategory.code;
		if (mainCat.isEmpty()) {
			mainCat = "sss";
		}
		// The entry is set to an empty string rather than removed, and the cache is then
		// rewritten.
		Globals.FILTERING.put(mainCat, "");
		SettingsGlobals.cacheFiltering(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9009) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				// Starts true and becomes false only when the returned string is present and
				// non-empty.
				boolean emptyAdditionalParameters = true;
				if (extras != null && extras.getString("newSecondaryFilteringParameters") != null
						&& !extras.getString("newSecondaryFilteringParameters").isEmpty()) {
					emptyAdditionalParameters = false;
				}

				SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.settingsFragment);
				if (settingsFragment != null) {
					// The fragment's additional-parameters button shows whether the secondary view
					// returned any parameters.
					settingsFragment.setAdditionalParametersButtonStatus(emptyAdditionalParameters);
				}

				if (primaryView) {
					// In the primary view, settings are saved again once the secondary view
					// returns.
					saveSettingsValues();
				}
			}
		}
	}

	public static void init() {
		try {
			// Any exception from the lookup is caught and ignored, so init never throws.
			Class.forName("Settings");
		} catch (Exception e) {
		}
	}

}
