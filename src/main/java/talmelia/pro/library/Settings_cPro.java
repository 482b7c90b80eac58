/*
 * Runs the settings panel for the cPro selections, with intent extras choosing between two modes.
 * The primary view writes filtering and category settings through Globals and SettingsGlobals. The
 * secondary "Additional parameters" view returns its parameter string to the primary view through
 * request code 9009. SettingsFragment_cPro receives the mode flags in onCreate, and on first
 * window focus the holder is fitted to the fragment's parametersView and slid in from above. All
 * exits go through closeSettings, whose listener sets RESULT_OK and finishes once the slide-out
 * ends, and category codes come from the cPro fields of Globals.options.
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

public class Settings_cPro extends Activity implements View.OnClickListener {

	/**
	 * False when this activity was started by revealSecondaryView. It decides whether closing
	 * saves settings or hands parameters back to the caller.
	 */
	public boolean primaryView = true;
	private boolean inSavedSearches = false;
	private String primarySearchSettingsParameters = "";
	/**
	 * Milliseconds used for both the slide-in and the slide-out.
	 */
	int ANIMATION_TIME = 250;

	RelativeLayout settingsHolder;
	RelativeLayout parametersView;
	/**
	 * Guards heightAdjustment so the resize and entrance animation happen once per activity
	 * instance.
	 */
	boolean heightWasAdjusted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Layout inflation and listener wiring happen only when extras are present.
		if (extras != null) {
			primaryView = extras.getBoolean("primaryView", true);
			inSavedSearches = extras.getBoolean("inSavedSearches", false);
			primarySearchSettingsParameters = extras.getString("primarySearchSettingsParameters", "");

			setContentView(R.layout.settings_cpro);
			settingsHolder = (RelativeLayout) findViewById(R.id.settingsHolder);
			// Stays invisible until the entrance animation begins.
			settingsHolder.setVisibility(View.INVISIBLE);

			((Button) findViewById(R.id.closeSettings)).setOnClickListener(this);
			((Button) findViewById(R.id.saveSettings)).setOnClickListener(this);
			((Button) findViewById(R.id.resetSettings)).setOnClickListener(this);
			((RelativeLayout) findViewById(R.id.underLayer)).setOnClickListener(this);
 
			heightWasAdjusted = false;

			SettingsFragment_cPro settingsFragment = (SettingsFragment_cPro) getFragmentManager().findFragmentById(R.id.settingsFragment);
			if (settingsFragment != null) {
				// The fragment receives the same mode flags so its content matches this view.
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
		Intent filtersIntent = new Intent(this, Settings_cPro.class);
		filtersIntent.putExtra("primaryView", false);
		// Request code 9009 ties this launch to the branch in onActivityResult.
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
		SettingsFragment_cPro settingsFragment = (SettingsFragment_cPro) getFragmentManager().findFragmentById(R.id.settingsFragment);
		// The fragment's parametersView is read on each focus change, while sizing is done only on
		// the first. Screen positions used for sizing depend on a finished layout, which window
		// focus follows.
		parametersView = settingsFragment.parametersView;
		if (!heightWasAdjusted) {
			heightAdjustment();
		}
	}

	private void heightAdjustment() {
		heightWasAdjusted = true;

		// Pixels are rounded from dp: with density 3.0, 15 dp becomes (int)(45.5) = 45 px, 6 dp 18
		// px and 14 dp 42 px.
		int offset = (int) (15.0 * Globals.density + 0.5);
		int margin6 = (int) (6.0 * Globals.density + 0.5);
		int margin14 = (int) (14.0 * Globals.density + 0.5);

		// Zero specs mean UNSPECIFIED, yielding the parameters' natural content height.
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

		// Room runs from the scroll view's top edge to the button block's top edge, minus the
		// offset.
		available_height = locationBottomButtonBlock[1] - locationScrollView[1] - offset;
		settingsHolder.measure(0, 0);
		bg_height = settingsHolder.getHeight();

		int delta_h = available_height - p_height;

		// shrink the holder when the parameters need less room than is available
		if (p_height > 0 && bg_height > 0 && delta_h > 0 && delta_h < bg_height) {
			// With 700 px of room, 400 px of parameters and a 1000 px holder, the delta is 300 and
			// the holder is set to 700 px.
			int new_height = bg_height - delta_h;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, new_height);
			// These margins are the only placement the replacement params carry.
			lp.setMargins(margin6, margin14, margin6, margin14);
			settingsHolder.setLayoutParams(lp);
		}

		// The entrance animation runs whether or not the height changed.
		animateAppearance();
	}

	private void animateAppearance() {
		((RelativeLayout) findViewById(R.id.underLayer)).setBackgroundColor(Color.parseColor("#cc000000"));
		settingsHolder.setVisibility(View.VISIBLE);

		// Starts 1000 px above the final place; fillAfter leaves the holder where the animation
		// ends.
		TranslateAnimation moveAnimation = new TranslateAnimation(0, 0, -1000, 0);
		moveAnimation.setDuration(ANIMATION_TIME);
		moveAnimation.setFillAfter(true);
		settingsHolder.startAnimation(moveAnimation);
	}

	public void closeSettings() {
		((RelativeLayout) findViewById(R.id.underLayer)).setBackgroundColor(0x00);

		// The underlay is already transparent when the holder starts moving 1500 px up.
		TranslateAnimation moveAnimation = new TranslateAnimation(0, 0, 0, -1500);
		moveAnimation.setDuration(ANIMATION_TIME);
		moveAnimation.setFillAfter(true);
		moveAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// Only this callback sets the result and finishes. The secondary view attaches the
			// fragment's parameter string from fragmentOptions, or an empty string without a
			// fragment.
			public void onAnimationEnd(Animation animation) {

				Intent returnIntent = new Intent();

				if (!primaryView) {
					String newSecondaryFilteringParameters = "";
					SettingsFragment_cPro settingsFragment = (SettingsFragment_cPro) getFragmentManager().findFragmentById(R.id.settingsFragment);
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
		// The back key is consumed and only closes the panel; it does not call saveSettingsValues.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeSettings();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		// The close button, the underlay and the save button share one path, saving only in the
		// primary view.
		if (v.getId() == R.id.closeSettings || v.getId() == R.id.underLayer || v.getId() == R.id.saveSettings) {
			if (primaryView) {
				saveSettingsValues();
			}
			closeSettings();
		} else if (v.getId() == R.id.resetSettings) {
			// Clears the current main category's filter line, then closes.
			resetSettingsValues();
			closeSettings();
		}
	}

	public void saveSettingsValues() {
		// Nothing is stored when opened from saved searches.
		if (!inSavedSearches) {
			SettingsFragment_cPro settingsFragment = (SettingsFragment_cPro) getFragmentManager().findFragmentById(R.id.settingsFragment);
			// The filtering line is built from Globals.options and keyed by the cPro main category
			// code.
			String newFilteringLine = settingsFragment.getSettings(Globals.options);
			String mainCat = Globals.options.cProSelectedMainCategory.code;
			if (mainCat.isEmpty()) {
				// "sss" is the fallback key for an empty code, shared with resetSettingsValues.
				mainCat = "sss";
			}
			Globals.FILTERING.put(mainCat, newFilteringLine);
			SettingsGlobals.cacheFiltering(this);
			
			String subCatCode = Globals.options.cProSelectedCategory.code;
			// The selected and recent category lists are written only when ownerDealerCode of the
			// cPro subcategory code contains a colon.
			if (Globals.ownerDealerCode(subCatCode).contains(":")) {
				SettingsGlobals.saveSelectedAndRecentCategories(this);
			}
			
			SettingsGlobals.saveGeneralSettings(this);
			SettingsGlobals.saveCategorySettings(this, Globals.options);
		}
	}

	public void resetSettingsValues() {
		String mainCat = Globals.options.cProSelectedMainCategory.code;
		if (mainCat.isEmpty()) {
			mainCat = "sss";
		}
		// An empty string replaces the stored line before the cache is refreshed.
		Globals.FILTERING.put(mainCat, "");
		SettingsGlobals.cacheFiltering(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9009) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				// Remains true unless a non-null, non-empty parameter string came back.
				boolean emptyAdditionalParameters = true;
				if (extras != null && extras.getString("newSecondaryFilteringParameters") != null
						&& !extras.getString("newSecondaryFilteringParameters").isEmpty()) {
					emptyAdditionalParameters = false;
				}

				SettingsFragment_cPro settingsFragment = (SettingsFragment_cPro) getFragmentManager().findFragmentById(R.id.settingsFragment);
				if (settingsFragment != null) {
					// The fragment's additional-parameters button is updated to reflect whether
					// parameters were returned.
					settingsFragment.setAdditionalParametersButtonStatus(emptyAdditionalParameters);
				}

				if (primaryView) {
					// The primary view saves again after the secondary view returns.
					saveSettingsValues();
				}
			}
		}
	}

	public static void init() {
		try {
			// Looks up the class named "Settings", catching and ignoring any exception, so init
			// never throws.
			Class.forName("Settings");
		} catch (Exception e) {
		}
	}

}
