/*
 * Shows a screen where a user reviews a poster. It slides a panel in, then loads the poster's
 * existing reviews, photo and stats level on background tasks, and lets the signed-in user pick
 * one to five stars and write text to post. Reviews travel as newline-separated lines of
 * "::"-separated fields: user id, hex name, stars, hex text, a fifth value and a timestamp in
 * seconds. They are kept raw in reviewList, which displayReviews sorts newest first and redraws as
 * rows. A post goes through PostReviewsTask; injectReview then replaces the user's own line
 * locally, and UpdateListingInformationTask sends the new average and count for the posting before
 * a thank-you alert whose OK closes the screen. The finished flag, set by closeSelf, makes late
 * task and timer callbacks skip UI work once the closing slide has started.
 */
package talmelia.pro.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cpro.cachedimage.CachedImageDownload;

import talmelia.pro.library.account.cProHttp;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Needs the extras center_id (zero or more) and a non-empty posting_id. The extras poster_id,
 * posters_first_name and posters_photo_url are optional and stay empty when absent; an empty
 * poster_id skips the review load and the stats request, and an empty photo URL skips the
 * download.
 */
public class Reviews_cPro extends Activity implements View.OnClickListener, OnDialogDoneListener {
	/**
	 * Direction for animateViewMove: SHOW slides the panel in, while HIDE slides it out and then
	 * finishes the activity.
	 */
	private static enum ShowHide {
		SHOW, HIDE
	};

	// ------------------------------
	String posters_photo_url = "";
	/**
	 * Empty means not supplied; the value is shown as is in posterFirstNameLbl.
	 */
	String posters_first_name = "";
	/**
	 * Poster whose reviews are loaded and posted to; an empty value makes LoadReviewsTask and
	 * FetchPostersLevelTask send no request.
	 */
	String poster_id = "";

	// ------------------------------
	EditText reviewText;
	private TextWatcher mTextEditorWatcher;
	TextView characterCountLabel;
	/**
	 * Read only by the character counter, to build its label text and to turn it red at exactly
	 * this length.
	 */
	int MAX_CHARACTERS = 200;
	/**
	 * Maps star index 0 to 4 to the generated id of that star's ImageView; buildStarsBlock fills
	 * it and starTapped reads it.
	 */
	HashMap<Integer, Integer> starImgId = new HashMap<Integer, Integer>();

	/**
	 * Index of the chosen star, 0 to 4, so the rating sent is this plus one; -1 means no rating
	 * yet and blocks posting in postButtonTapped.
	 */
	int tapped_i_star = -1;

	/**
	 * Raw review lines, from the server or built by PostReviewsTask; sortReviewList reorders them
	 * on each redraw.
	 */
	ArrayList<String> reviewList = new ArrayList<String>();

	/**
	 * Chooses the listings host in UpdateListingInformationTask; a negative value makes onCreate
	 * close the screen at once.
	 */
	int center_id = -1;
	String posting_id = "";

	// ------------------------------
	private static int ANIMATION_TIME = 250;
	/**
	 * Kept so hideProgressBar can cancel the endless sliding indicator started in
	 * initiateLoadingProgress.
	 */
	TranslateAnimation moveAnimation = null;
	/**
	 * Set only by closeSelf and never cleared; async callbacks and delayed hides check it so they
	 * leave the views alone once closing has started.
	 */
	boolean finished = false;

	// ========================================================================
	// * LIFECYCLE FUNCTIONS
	// ========================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reviews_cpro);

		// ------------------------------
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.getString("posters_photo_url") != null) {
				this.posters_photo_url = b.getString("posters_photo_url");
			}

			if (b.getString("posters_first_name") != null) {
				this.posters_first_name = b.getString("posters_first_name");
			}

			if (b.getString("poster_id") != null) {
				this.poster_id = b.getString("poster_id");
			}

			if (b.getString("posting_id") != null) {
				this.posting_id = b.getString("posting_id");
			}

			// A missing center_id reads as -1, which the check below treats as invalid.
			this.center_id = b.getInt("center_id", -1);
		}

		// ------------------------------
		if (this.center_id < 0 || "".equals(this.posting_id)) {
			// Closing here still runs the slide-out animation on the inflated layout, and the
			// return skips wiring the views and starting any network task.
			closeSelf();
			return;
		}

		// ------------------------------
		initiateLoadingProgress();

		// ------------------------------
		Button exitButton = ((Button) findViewById(R.id.exit));
		exitButton.setOnClickListener(this);

		Button postButton = ((Button) findViewById(R.id.postButton));
		postButton.setOnClickListener(this);

		// ------------------------------
		this.reviewText = (EditText) findViewById(R.id.reviewText);
		this.reviewText.setText("");
		this.characterCountLabel = (TextView) findViewById(R.id.characterCountLabel);

		// ------------------------------
		TextView posterFirstNameLbl = (TextView) findViewById(R.id.posterFirstNameLbl);
		posterFirstNameLbl.setText(this.posters_first_name);

		// ------------------------------
		this.mTextEditorWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Example: at the 200th character the label shows "200 / 200" in red; any other
				// length shows it in grey.
				int l = s.length();
				characterCountLabel.setText(l + " / " + MAX_CHARACTERS);
				characterCountLabel.setTextColor(l == MAX_CHARACTERS ? Color.parseColor("#ff0000") : Color.parseColor("#888888"));
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		this.reviewText.addTextChangedListener(this.mTextEditorWatcher);

		this.reviewText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus the list block gets a 300dp bottom margin, so the scroll view has room
				// to bring the reviewing box to the top; losing focus removes that margin again.
				if (hasFocus) {
					final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.reviewsTableBlock)).getLayoutParams();
					lp.setMargins(0, 0, 0, Globals.dpPixels(300f));
					((RelativeLayout) findViewById(R.id.reviewsTableBlock)).setLayoutParams(lp);

					Rect elementBounds = new Rect();
					final RelativeLayout reviewingBox = (RelativeLayout) findViewById(R.id.reviewingBox);
					// getHitRect gives the box's bounds in its parent's coordinates, and the top
					// of those bounds becomes the scroll target.
					reviewingBox.getHitRect(elementBounds);
					scrollPageToY(elementBounds.top);
				} else {
					final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.reviewsTableBlock)).getLayoutParams();
					lp.setMargins(0, 0, 0, 0);
					((RelativeLayout) findViewById(R.id.reviewsTableBlock)).setLayoutParams(lp);
				}
			}
		});

		// ------------------------------
		buildStarsBlock();

		// ------------------------------
		animateViewMove(ShowHide.SHOW);

		// ------------------------------
		Globals.removeKeyboards(this);

		// ------------------------------
		new LoadReviewsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// ------------------------------
		new FetchPostersPhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// ------------------------------
		new FetchPostersLevelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.exit) {
			closeSelf();
		} else if (v.getId() == R.id.postButton) {
			postButtonTapped();
		}
	}

	/**
	 * The back key runs the same slide-out close as the exit button instead of finishing at once;
	 * returning true stops the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// ----------------------------
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeSelf();
			return true;
		}

		// ----------------------------
		return super.onKeyDown(keyCode, msg);
	}

	/**
	 * Sets finished first so pending tasks and timers stop touching the views, then hides the
	 * keyboard and starts the HIDE slide, whose end calls finish().
	 */
	private void closeSelf() {
		this.finished = true;

		Globals.hide_keyboard(this);
		animateViewMove(ShowHide.HIDE);
	}

	private void animateViewMove(final ShowHide moveType) {
		final RelativeLayout bgBox = (RelativeLayout) findViewById(R.id.grayFullHolder);

		TranslateAnimation moveAnim = null;
		// SHOW starts half a screen height above its place and slides down; with heightPx 1920 it
		// starts at -960. HIDE slides a full screen height up.
		if (moveType == ShowHide.SHOW) {
			moveAnim = new TranslateAnimation(
				0,
				0,
				-Globals.heightPx / 2,
				0
			);
		} else {
			moveAnim = new TranslateAnimation(
				0,
				0,
				0,
				-Globals.heightPx
			);
			// Only HIDE gets a listener, and it finishes the activity when the slide-out ends, so
			// closing through closeSelf waits for the animation.
			moveAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					Reviews_cPro.this.finish();
				}
			});
		}
		// Both directions last ANIMATION_TIME, 250 ms. Fill-after keeps the panel at its end
		// position, so after HIDE it stays off screen until finish() takes effect.
		moveAnim.setDuration(ANIMATION_TIME);
		moveAnim.setFillAfter(true);
		bgBox.startAnimation(moveAnim);
	}

	// ========================================================================
	// * ALERTS
	// ========================================================================

	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
		// The alert id is carried in the fragment tag as "alert:<id>" so that onDialogDone can
		// tell which alert was closed.
		AlertDialogFragment newFragment = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
		newFragment.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}

	/**
	 * Handles only non-cancelled alerts whose tag starts with "alert:"; the number after the colon
	 * picks the action.
	 */
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		// ------------------------------
		if (!cancelled && tag.startsWith("alert:")) {
			int alert_id = -1;
			try {
				// Any parse failure, such as a tag with nothing after the colon, is swallowed and
				// leaves the id at -1, so nothing happens.
				alert_id = Integer.parseInt(tag.split(":")[1]);
			} catch (Exception e) {
			}

			if (alert_id >= 0) {
				switch (alert_id) {
				// Alert 2 is the thank-you shown after a successful post, so confirming it closes
				// the screen; alert 1 and any other id need no action.
				case 2: {
					closeSelf();
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}

	// ========================================================================
	// * PROGRESS THROBBER
	// ========================================================================

	public void initiateLoadingProgress() {
		((RelativeLayout) findViewById(R.id.loadingProgressBar)).setVisibility(View.VISIBLE);

		((RelativeLayout) findViewById(R.id.loadingProgressBar)).setBackgroundColor(Color.argb(85, 0, 0, 0));

		// The indicator slides from 20dp to 20dp plus the screen width, taking 2 seconds per pass,
		// and repeats until hideProgressBar cancels it.
		int screenW = this.getResources().getDisplayMetrics().widthPixels;

		// The start offset is rounded to whole pixels; with density 2 it is (int)(40 + 0.5) = 40
		// px.
		this.moveAnimation = new TranslateAnimation((int) (20 * Globals.density + 0.5), (int) (20 * Globals.density + 0.5) + screenW, 0f, 0f);
		this.moveAnimation.setDuration(2000);
		this.moveAnimation.setFillAfter(true);
		this.moveAnimation.setRepeatCount(Animation.INFINITE);
		this.moveAnimation.setRepeatMode(Animation.INFINITE);
		((RelativeLayout) findViewById(R.id.progressBarIndicator)).startAnimation(this.moveAnimation);
	}

	/**
	 * Stops the indicator, then fades the whole loading overlay out over 500 ms and sets it GONE
	 * at the end, so it stops taking up the screen.
	 */
	public void hideProgressBar() {
		// --------------------------------------------
		this.moveAnimation.cancel();

		// --------------------------------------------
		AlphaAnimation fadeAnimation = new AlphaAnimation(1, 0);
		fadeAnimation.setDuration(500);
		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				((RelativeLayout) findViewById(R.id.loadingOverlay)).setVisibility(View.GONE);
			}
		});
		((RelativeLayout) findViewById(R.id.loadingOverlay)).startAnimation(fadeAnimation);
	}

	/**
	 * Fades the reviews scroll view in over 500 ms. The start callback makes it visible at alpha
	 * 0, and the end callback sets alpha 1 so it stays shown after the animation is done.
	 */
	private void revealReviewsBox() {
		AlphaAnimation revealAnimation = new AlphaAnimation(0, 1);
		revealAnimation.setDuration(500);
		revealAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				((ScrollView) findViewById(R.id.reviewsScrollView)).setAlpha(0);
				((ScrollView) findViewById(R.id.reviewsScrollView)).setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				((ScrollView) findViewById(R.id.reviewsScrollView)).setAlpha(1);
			}
		});
		((ScrollView) findViewById(R.id.reviewsScrollView)).startAnimation(revealAnimation);
	}

	/**
	 * Called when the review load returns, whatever its result, to swap the loader for the reviews
	 * area.
	 */
	private void hideLoadingProgress() {
		hideProgressBar();
		revealReviewsBox();
	}

	// ========================================================================
	// * POSTERS PHOTO
	// ========================================================================

	public void loadPostersPhoto() {
		// ----------------------------
		if (!"".equals(this.posters_photo_url)) {
			// Runs on FetchPostersPhotoTask's worker thread, so the download blocks there and the
			// result is handed to the UI thread below; the image is requested at 360 by 360.
			final Bitmap squareThumbnail = CachedImageDownload.downloadImage(
				this.posters_photo_url,
				this,
				360,
				360
			);

			// A null bitmap or one narrower than 2 px is ignored, which leaves the empty-photo
			// placeholder in place.
			if (squareThumbnail != null && squareThumbnail.getWidth() >= 2) {
				final RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(
					getResources(),
					squareThumbnail
				);
				// setCircular crops the square thumbnail to a circle for the profile photo.
				dr.setCircular(true);

				// -- display image --
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The screen may have started closing during the download, so the photo is
						// shown only while finished is still false; it then replaces the
						// placeholder.
						if (!Reviews_cPro.this.finished) {
							((ImageView) findViewById(R.id.profilePhoto)).setVisibility(View.VISIBLE);
							((ImageView) findViewById(R.id.profilePhoto)).setImageDrawable(dr);
							((ImageView) findViewById(R.id.emptyPhoto)).setVisibility(View.GONE);
						}
					}
				});
			}
		}
	}

	// ==========================================================================
	// * LOAD REVIEW HISTORY
	// ==========================================================================

	private class LoadReviewsTask extends AsyncTask<Void, Void, String> {
		@Override
		public void onPreExecute() {
		}

		@Override
		public String doInBackground(Void... params) {
			// ----------------------------
			String postResponse = "";
			// Without a poster id no request is made, and the empty response still reaches
			// receivedReviews, which hides the loader and draws no rows.
			if (!"".equals(Reviews_cPro.this.poster_id)) {
				// -- post data --
				HashMap<String, String> postData = new HashMap<String, String>();

				postData.put("o", "" + Reviews_cPro.this.poster_id);
				// o names the poster whose reviews are read; a carries the action value this load
				// sends.
				postData.put("a", "r:1");

				// -- make the request --
				String requestUrl = "http://" + Globals.REV_HTTP + "/a/r.x";
				postResponse = cProHttp.makeRequest("POST", requestUrl, postData, false);
			}

			// ----------------------------
			return postResponse;
		}

		@Override
		public void onPostExecute(String webData) {
			// ----------------------------
			if (!Reviews_cPro.this.finished) {
				// Skipped once closing has started, so the loader stays in place until the panel
				// is gone.
				receivedReviews(webData);
			}
		}
	}

	// ========================================================================
	// * STAR RATING
	// ========================================================================

	private void buildStarsBlock() {
		// ----------------------------
		RelativeLayout starsHolder = (RelativeLayout) findViewById(R.id.starsHolder);
		// Clearing first keeps the row at exactly five stars if the block is built again; the ids
		// in starImgId are then overwritten under the same keys.
		starsHolder.removeAllViews();

		// ----------------------------
		int viewId = -1;
		// Builds five 32dp white tap targets in a row, each holding a centred 24dp outline star.
		// Each button after the first sits RIGHT_OF the previous button's generated id, and only
		// the first gets a 5dp left margin.
		for (int i_star = 0; i_star < 5; i_star++) {
			// -- create tap button --
			final int tapped_star = i_star;

			final RelativeLayout starButton = new RelativeLayout(this);
			starButton.setBackgroundColor(Color.parseColor("#ffffff"));

			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				Globals.dpPixels(32),
				Globals.dpPixels(32)
			);
			if (viewId != -1) {
				lp.addRule(RelativeLayout.RIGHT_OF, viewId);
			} else {
				lp.setMargins(Globals.dpPixels(5f), 0, 0, 0);
			}
			starButton.setLayoutParams(lp);

			viewId = Globals.nextViewId();
			starButton.setId(viewId);

			// The loop index was copied to a final local, so each listener reports its own star
			// index, 0 to 4.
			starButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					starTapped(tapped_star);
				}
			});

			starsHolder.addView(starButton);

			// -- create star image --
			final ImageView starImg = new ImageView(this);
			final RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				Globals.dpPixels(24),
				Globals.dpPixels(24)
			);
			lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
			starImg.setLayoutParams(lp2);

			int starId = Globals.nextViewId();
			starImg.setId(starId);

			starImg.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_border_gold_24dp, null));

			starButton.addView(starImg);

			// Records the star image id by index so that starTapped can find the view by id
			// without keeping references to it.
			starImgId.put(i_star, starId);
		}
	}

	/**
	 * Stores the choice and fills every star up to and including x_star, leaving the rest
	 * outlined; for example, x_star 2 fills stars 0, 1 and 2, a three-star rating.
	 */
	private void starTapped(int x_star) {
		// ----------------------------
		tapped_i_star = x_star;

		// ----------------------------
		RelativeLayout starsHolder = (RelativeLayout) findViewById(R.id.starsHolder);

		// The loop runs up to 5, but only keys 0 to 4 exist, so the containsKey check skips the
		// last pass.
		for (int i_star = 0; i_star <= 5; i_star++) {
			if (starImgId.containsKey(i_star)) {
				int starId = starImgId.get(i_star).intValue();

				final ImageView starImg = (ImageView) starsHolder.findViewById(starId);

				if (i_star <= x_star) {
					starImg.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_gold_24dp, null));
				} else {
					starImg.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_border_gold_24dp, null));
				}
			}
		}
	}

	// ========================================================================
	// * UI ANIMATIONS
	// ========================================================================

	private void scrollPageToY(int y) {
		final int Y = y;
		final ScrollView reviewsScrollView = (ScrollView) findViewById(R.id.reviewsScrollView);
		// Posting to the scroll view's queue runs the scroll after pending layout work, such as
		// the margin change made on focus, so the target position exists when the scroll starts.
		reviewsScrollView.post(new Runnable() {
			public void run() {
				reviewsScrollView.smoothScrollTo(0, Y);
			}
		});
	}

	// ========================================================================
	// * RECEIVED REVIEWS
	// ========================================================================

	private void receivedReviews(String postResponse) {
		// ----------------------------
		hideLoadingProgress();

		// ----------------------------
		if (!"".equals(postResponse)) {
			// StringUtils.split treats runs of newlines as one separator, so blank lines give no
			// entries.
			final String[] r = StringUtils.split(postResponse, "\n");
			if (r.length > 0) {
				for (int i = 0; i < r.length; i++) {
					final String[] c = r[i].split("::");
					// Lines with fewer than six "::" fields are dropped and never reach
					// reviewList.
					if (c.length >= 6) {
						// The raw line is stored rather than its fields, so later redraws, the
						// sort and the average parse it again.
						this.reviewList.add(r[i]);

						// A line whose first field matches the signed-in user's id is that user's
						// earlier review, so its stars and decoded text prefill the editor; if
						// several lines match, the last one wins.
						if (c[0].length() > 0 && Globals.cProAccount != null && c[0].equals(Globals.cProAccount.user_id)) {
							// -- populate current user's previous review --
							populatePreviousReview(
								Globals.parseBoundedInteger(c[2], 1, 1, 5),
								Globals.hexToString(c[3])
							);
						}
					}
				}
			}
		}

		// ----------------------------
		if (this.reviewList.size() > 0) {
			// With no usable lines the rows block is left as laid out and nothing is drawn.
			displayReviews();
		}
	}

	// ==========================================================================
	// * UPDATE REVIEWS DISPLAY
	// ==========================================================================

	private void displayReviews() {
		// -------------------------------------------------
		final RelativeLayout reviewsTableBlock = (RelativeLayout) findViewById(R.id.reviewsTableBlock);
		// Sorting before each redraw keeps the newest first, even after injectReview appends a
		// line at the end.
		sortReviewList();

		// -------------------------------------------------
		reviewsTableBlock.removeAllViews();

		// Rows are chained: each row after the first is placed BELOW the one before it by id,
		// which is why every row gets a fresh generated id.
		RelativeLayout previousRow = null;

		for (int i_review = 0; i_review < this.reviewList.size(); i_review++) {
			final String review_record = this.reviewList.get(i_review);
			final String[] c = review_record.split("::");

			final RelativeLayout row = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.review_row,
				null,
				false
			);
			row.setId(Globals.nextViewId());

			if (previousRow != null) {
				final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
				);
				lp.addRule(RelativeLayout.BELOW, previousRow.getId());
				row.setLayoutParams(lp);
			}

			reviewsTableBlock.addView(row);
			previousRow = row;

			// A line with fewer than six fields still gets a row, but that row stays as inflated.
			if (c.length >= 6) {
				// Field 2 holds the star count, read through Globals.parseBoundedInteger with the
				// arguments 1, 1 and 5. Stars whose index is below it are filled, so 3 fills star1
				// to star3.
				int n_stars = Globals.parseBoundedInteger(c[2], 1, 1, 5);

				final int[] star_id = new int[] {
					R.id.star1,
					R.id.star2,
					R.id.star3,
					R.id.star4,
					R.id.star5,
				};
				for (int i_star = 0; i_star < 5; i_star++) {
					final ImageView starImg = (ImageView) row.findViewById(star_id[i_star]);

					if (i_star < n_stars) {
						starImg.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_gold_24dp, null));
					} else {
						starImg.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_border_gold_24dp, null));
					}
				}

				final TextView name = (TextView) row.findViewById(R.id.name);
				// Field 1 is the hex-encoded full name, and only its first word is shown; field 5
				// holds seconds for the date, and field 3 is the hex-encoded review text.
				name.setText(getUserFirstName(c[1]));

				final TextView time = (TextView) row.findViewById(R.id.time);
				time.setText(readableHtmlTimeFromTimestamp(c[5]));

				final TextView description = (TextView) row.findViewById(R.id.description);
				description.setText(Globals.hexToString(c[3]));
			}

			// --------------------------------------------
			final int j = i_review;

			final RelativeLayout rowLayout = (RelativeLayout) row.findViewById(R.id.row);
			rowLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					reviewSelected(j);
				}
			});
		}
	}

	private void reviewSelected(int i_review) {
	}

	// ==========================================================================
	// * USER FIRST NAME
	// ==========================================================================

	private String getUserFirstName(String hex_full_name) {
		// Falls back to a fixed default name when the decoded name yields no first word.
		String posters_first_name = "cPro User";

		final String[] c = Globals.hexToString(hex_full_name).split(" ");
		if (c.length > 0) {
			// Example: a decoded "Ana Lee" gives "Ana"; an empty name splits into a single empty
			// string, which fails this length check and keeps the default.
			if (c[0].length() > 0) {
				posters_first_name = c[0];
			}
		}

		return posters_first_name;
	}

	// ==========================================================================
	// * TIME FORMAT
	// ==========================================================================

	private String readableHtmlTimeFromTimestamp(String ts) {
		// A timestamp that parses to 0 gives an empty string, so that row shows no date.
		long t = Globals.parseBoundedLong(ts, 0, 0, Long.MAX_VALUE);
		if (t == 0) {
			return "";
		}

		String s = "";

		// Field 5 is in seconds, so it is scaled to milliseconds. The date is formatted in the
		// device's default locale and time zone as abbreviated month, day and year; the hour and
		// minute are not shown.
		final Date d = new Date(t * 1000);
		final SimpleDateFormat dt = new SimpleDateFormat("MMM d, yyyy");
		final SimpleDateFormat stf = new SimpleDateFormat("HH:mm");

		s += dt.format(d);

		return s;
	}

	// ==========================================================================
	// * PREVIOUS REVIEW
	// ==========================================================================

	private void populatePreviousReview(int n_stars, String reviewText) {
		((EditText) findViewById(R.id.reviewText)).setText(reviewText);
		// Ratings run from 1 to 5 but star indexes start at 0, so 4 stars selects index 3.
		starTapped(n_stars - 1);
	}

	// ==========================================================================
	// * ERROR MESSAGE
	// ==========================================================================

	private void displayErrorMessage(String errMsg) {
		// ----------------------------
		if (errMsg != null && errMsg.length() != 0) {
			// ----------------------------
			final TextView errorMsgLbl = (TextView) findViewById(R.id.errorMsgLbl);

			// ----------------------------
			errorMsgLbl.setText(errMsg);
			// The label starts transparent and fades in over 250 ms; when the fade ends, a Handler
			// waits 8 seconds and then calls hideErrorMessage.
			errorMsgLbl.setAlpha(0);
			errorMsgLbl.setVisibility(View.VISIBLE);
			errorMsgLbl.animate()
				.alpha(1)
				.setDuration(250)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);

						// ----------------------------
						final Handler handler = new Handler();
						// The Handler is created inside the animator's end callback, which runs on
						// the UI thread, so the delayed task runs on that thread's looper.
						handler.postDelayed(new Runnable() {
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										hideErrorMessage();
									}
								});
							}
						}, 8000);
					}
				});
		}
	}

	/**
	 * Does nothing once closing has started. Otherwise it fades the label out, then resets it to
	 * GONE, full alpha and empty text, so the next displayErrorMessage starts from that state.
	 */
	private void hideErrorMessage() {
		// ----------------------------
		if (!this.finished) {
			final TextView errorMsgLbl = (TextView) findViewById(R.id.errorMsgLbl);
			errorMsgLbl.animate()
				.alpha(0)
				.setDuration(250)
				.setListener(
					new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							errorMsgLbl.setVisibility(View.GONE);
							errorMsgLbl.setAlpha(1);
							errorMsgLbl.setText("");
						}
					}
				);
		}
	}

	// ==========================================================================
	// * CATCH ACTIVITY RESULT
	// ==========================================================================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for request code 9022 is handled. Return codes 1710, 1711 and 1703 are
		// the same codes postButtonTapped hands to Globals.isLoggedIn and
		// Globals.checkEmailValidation, and they rerun postButtonTapped so the post continues;
		// 1704 and 1706 show alert 1 instead.
		if (requestCode == 9022 && resultCode == Activity.RESULT_OK) {
			// ------------------------------
			if (data != null) {
				// -- extract bundle --
				Bundle extras = data.getExtras();

				// -- act accordingly --
				if (extras != null) {
					String return_code = extras.getString("return_code");

					if (return_code.equals("1710") || return_code.equals("1711") || return_code.equals("1703")) {

						// -- post the post --
						postButtonTapped();
					} else if (return_code.equals("1704") || return_code.equals("1706")) {
						// ------------------------------
						displayAlert(1, "", "Welcome back to cPro, " + Globals.cProAccount.getFirstName() + ".", true, false);
					}
				}
			}
		}
	}

	// ==========================================================================
	// * POST BUTTON TAPPED
	// ==========================================================================

	private void postButtonTapped() {
		// ----------------------------
		Globals.removeKeyboards(this);

		// ----------------------------
		if (Globals.isLoggedIn(
			Reviews_cPro.this,
			1710,
			1711,
			"Sign in to your cPro account to review posters."
		)) {
			// Posting needs a signed-in account, then a validated email (email_validated equal to
			// 1), then a chosen star. The first two checks hand off to Globals helpers with the
			// codes that onActivityResult also checks; a failure at any step means nothing is
			// sent.
			if (Globals.cProAccount.email_validated != 1) {
				Globals.checkEmailValidation(
					Reviews_cPro.this,
					"Poster Reviewing",
					1703
				);
			} else {
				// If no star has been chosen, the error label explains the rating scale and
				// nothing is sent.
				if (tapped_i_star < 0) {
					displayErrorMessage("Please rate your communations with this poster from 1 star (terrible) to 5 stars (outstanding).");
				} else {
					// ----------------------------
					// hide the post button while the review is being posted
					revealHidePostButtion(false);

					// ----------------------------
					String reviewText = ((EditText) findViewById(R.id.reviewText)).getText().toString();

					// ----------------------------
					new PostReviewsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reviewText);
				}
			}
		}
	}

	// ========================================================================
	// * INJECT POSTED REVIEW TO LIST
	// ========================================================================

	private void injectReview(String reviewRecord) {
		// -- remove the user's previous review --
		int i_remove = -1;
		// Scans every line and keeps the last index whose first field is the user's id, so at most
		// one earlier review is removed before the new line is appended.
		for (int i_review = 0; i_review < this.reviewList.size(); i_review++) {
			final String[] c = this.reviewList.get(i_review).split("::");

			if (c.length >= 1) {
				if (c[0].equals(Globals.cProAccount.user_id)) {
					i_remove = i_review;
				}
			}
		}

		if (i_remove != -1) {
			this.reviewList.remove(i_remove);
		}

		// -- add the new review --
		this.reviewList.add(reviewRecord);

		// -- display the reviews --
		displayReviews();
	}

	// ========================================================================
	// * SORT REVIEWS
	// ========================================================================

	private void sortReviewList() {
		// Orders lines newest first by field 5, in seconds. Lines with fewer than six fields count
		// as time 0 and sink to the end.
		if (this.reviewList.size() != 0) {
			Collections.sort(this.reviewList, new Comparator<String>() {
				@Override
				public int compare(final String a, final String b) {
					final String[] cA = a.split("::");
					final String[] cB = b.split("::");

					final int tA = (cA.length >= 6) ? Globals.parseBoundedInteger(cA[5], 0, 0, Integer.MAX_VALUE) : 0;
					final int tB = (cB.length >= 6) ? Globals.parseBoundedInteger(cB[5], 0, 0, Integer.MAX_VALUE) : 0;

					// Example: tA 100 and tB 200 give signum(100) = 1, which puts b ahead of a.
					return Integer.signum(tB - tA);
				}
			});
		}
	}

	// =======================================================================
	// * POST REVIEW - thread
	// =======================================================================

	private class PostReviewsTask extends AsyncTask<String, Void, String> {
		/**
		 * Built in doInBackground in the same six-field layout as server lines and read in
		 * onPostExecute, so injectReview and displayReviews handle it like any other review.
		 */
		String localReviewRecord = "";

		@Override
		public void onPreExecute() {
		}

		@Override
		public String doInBackground(String... params) {
			// ---------
			String reviewText = params[0];

			// The display name and the review text are both hex-encoded, matching fields 1 and 3
			// of the lines read from the server.
			String hexFirstName = Globals.stringToHex(Globals.cProAccount.getFirstName());
			String hexText = Globals.stringToHex(reviewText);
			// Seconds since the epoch, cast to int, become field 5 of the local line.
			int t = (int) (System.currentTimeMillis() / 1000);
			// postButtonTapped only starts this task when tapped_i_star is 0 or more, so with the
			// index range 0 to 4 this gives 1 to 5 stars.
			int n_stars = tapped_i_star + 1;

			// Same field order as server lines: user id, hex first name, stars, hex text, a fixed
			// fifth value, then seconds.
			localReviewRecord = Globals.cProAccount.user_id + "::"
				+ hexFirstName + "::"
				+ n_stars + "::"
				+ hexText + "::"
				+ "1.1.1.1" + "::"
				+ t;

			// ---------
			final String reviewStr = "s:" + n_stars + "=_#t:" + hexText;

			// -- post data --
			HashMap<String, String> postData = new HashMap<String, String>();

			// u and k identify the signed-in account, n carries the hex first name, and o names
			// the poster being reviewed.
			postData.put("u", "" + Globals.cProAccount.user_id);
			postData.put("k", "" + Globals.cProAccount.key);

			postData.put("n", "" + hexFirstName);
			postData.put("o", "" + Reviews_cPro.this.poster_id);
			// The rating travels as "s:<stars>=_#t:<hex text>" after an "x:" prefix; for 3 stars
			// the value starts "x:s:3=_#t:", followed by the hex text.
			postData.put("a", "x:" + reviewStr);

			// -- make the request --
			String requestUrl = "https://" + Globals.REV_HTTP + "/a/r.x";
			// Runs on the worker thread; the reply is handled in onPostExecute on the UI thread.
			String postResponse = cProHttp.makeRequest("POST", requestUrl, postData, false);

			return postResponse;
		}

		@Override
		public void onPostExecute(String postResponse) {
			// ----------------------------
			if (!Reviews_cPro.this.finished) {
				// A reply starting with "error:" restores the post button and shows the rest of
				// the reply, trimmed, in the error label. Any other reply counts as success.
				if (postResponse.startsWith("error:")) {
					revealHidePostButtion(true);

					// -- display message --
					String errMsg = postResponse.replace("error:", "").trim();
					displayErrorMessage(errMsg);
				} else {
					// -- inject review to list --
					injectReview(localReviewRecord);

					// -- update listing --
					new UpdateListingInformationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				}
			}
		}
	}

	// --------------------------------------------------------------------
	// * UPDATE LISTING
	// --------------------------------------------------------------------

	private class UpdateListingInformationTask extends AsyncTask<String, Void, String> {
		@Override
		public void onPreExecute() {
		}

		@Override
		public String doInBackground(String... params) {
			// ---------
			int n_s = 0;
			// Averages the stars over every line in reviewList, which by now holds the user's new
			// review. Lines with fewer than five fields add no stars but still count in n_r.
			int n_r = Reviews_cPro.this.reviewList.size();

			for (int i = 0; i < n_r; i++) {
				final String[] c = Reviews_cPro.this.reviewList.get(i).split("::");
				if (c.length >= 5) {
					n_s += Globals.parseBoundedInteger(c[2], 1, 1, 5);
				}
			}

			// An empty list sends nothing and returns an empty string, which onPostExecute still
			// treats as done.
			if (n_r < 1) {
				return "";
			}

			// Example: stars 5, 4 and 3 give n_s 12, n_r 3 and "4.00"; Locale.US keeps the decimal
			// mark a dot.
			final String avg_stars_str = String.format(Locale.US, "%.2f", ((float) (1.0F * n_s / n_r)));

			// ---------
			HashMap<String, String> postData = new HashMap<String, String>();

			postData.put("u", "" + Globals.cProAccount.user_id);
			postData.put("k", "" + Globals.cProAccount.key);

			// p is the posting id from the extras, s is the average with two decimals, and r is
			// the review count.
			postData.put("p", Reviews_cPro.this.posting_id);
			postData.put("s", avg_stars_str);
			postData.put("r", "" + n_r);

			// ---------
			String requestUrl = "https://s" + center_id + ".listings.example/l/ul.x";
			// The host name is built from center_id; center 3, for example, gives a host starting
			// with "s3.".
			String postResponse = cProHttp.makeRequest("POST", requestUrl, postData, false);

			return postResponse;
		}

		/**
		 * Runs whatever the listing reply was: it restores the post button, shows the thank-you
		 * label and opens alert 2.
		 */
		@Override
		public void onPostExecute(String postResponse) {
			// ----------------------------
			if (!Reviews_cPro.this.finished) {
				// -- reveal post button --
				revealHidePostButtion(true);

				// -- display thank you message --
				displayThankYouMessage();

				// -- display alert message --
				final String thankYouMsg = "Thank you for your feedback!";
				// Alert id 2 is the one onDialogDone turns into closeSelf, so confirming this
				// alert closes the screen.
				displayAlert(2, "", thankYouMsg, true, false);
			}
		}
	}

	// ----------------------------------------------------------------
	// --  THANK YOU MESSAGE
	// ----------------------------------------------------------------

	private void displayThankYouMessage() {
		// ----------------------------
		final TextView thanksMsgLbl = (TextView) findViewById(R.id.thanksMsgLbl);

		// ----------------------------
		scrollPageToY(0);

		// ----------------------------
		thanksMsgLbl.setAlpha(0);
		// Same fade-in, 8-second wait and fade-out pattern as the error label; the page scrolls to
		// the top first so the label is in view.
		thanksMsgLbl.setVisibility(View.VISIBLE);
		thanksMsgLbl.animate()
			.alpha(1)
			.setDuration(250)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);

					// ----------------------------
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									hideThankYouMessage();
								}
							});
						}
					}, 8000);
				}
			});
	}

	/**
	 * Skipped once closing has started; the fade-out ends by setting the label GONE and restoring
	 * alpha 1 for the next show.
	 */
	private void hideThankYouMessage() {
		// ----------------------------
		if (!this.finished) {
			final TextView thanksMsgLbl = (TextView) findViewById(R.id.thanksMsgLbl);
			thanksMsgLbl.animate()
				.alpha(0)
				.setDuration(250)
				.setListener(
					new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							thanksMsgLbl.setVisibility(View.GONE);
							thanksMsgLbl.setAlpha(1);
						}
					}
				);
		}
	}

	// ========================================================================
	// * POST BUTTON SHOW / HIDE
	// ========================================================================

	private void revealHidePostButtion(boolean shouldReveal) {
		((Button) findViewById(R.id.postButton)).setVisibility(shouldReveal ? View.VISIBLE : View.INVISIBLE);
		((ProgressBar) findViewById(R.id.progress)).setVisibility(shouldReveal ? View.INVISIBLE : View.VISIBLE);
	}

	// ==========================================================================
	// * FETCH POSTERS PHOTO
	// ==========================================================================

	private class FetchPostersPhotoTask extends AsyncTask<Void, Void, String> {
		@Override
		public void onPreExecute() {
		}

		@Override
		public String doInBackground(Void... params) {
			// ----------------------------
			if (!Reviews_cPro.this.finished) {
				// loadPostersPhoto does the blocking download on this worker thread and posts its
				// own UI update, so the returned string carries no data.
				loadPostersPhoto();
			}

			// ----------------------------
			return "";
		}

		@Override
		public void onPostExecute(String response) {
			// ----------------------------
			if (Reviews_cPro.this.finished) {
			}
		}
	}

	// ==========================================================================
	// * FETCH POSTERS LEVEL
	// ==========================================================================

	private class FetchPostersLevelTask extends AsyncTask<Void, Void, String> {
		@Override
		public String doInBackground(Void... params) {
			// ----------------------------
			String response = "";
			// With no poster id no request is made, and an empty response goes to onPostExecute.
			if ("".equals(Reviews_cPro.this.poster_id)) {
				response = "";
			} else {
				// -- request stats level from stats server --
				final String stats_level_url = "http://" + Globals.STA_HTTP + "/s/r.x?u=" + Reviews_cPro.this.poster_id;
				// The poster id goes in the query string as u.
				response = FetchHttpData.fetch2(stats_level_url);
			}

			// ----------------------------
			return response;
		}

		/**
		 * Skipped once closing has started; otherwise the logo and text are set from the level and
		 * then made visible.
		 */
		@Override
		public void onPostExecute(String response) {
			// ----------------------------
			if (!Reviews_cPro.this.finished) {
				// ----------------------------
				// -- parse stats level response --
				final HashMap<String, String> r = Globals.parseJsonResponse(response);
				int level = 0;

				// The level comes from the "s" key of the parsed response, read through
				// Globals.parseBoundedInteger with the arguments 0, 0 and 1000; a missing key
				// keeps 0.
				if (r.containsKey("s")) {
					level = Globals.parseBoundedInteger(r.get("s"), 0, 0, 1000);
				}

				// Values above 5 fall back to 0, so a reply of 7, for example, shows level 1,
				// novice.
				if (level > 5) {
					level = 0;
				}

				// ----------------------------
				switch (level) {
				// Each level value is shown one higher than its number: 0 shows as level 1, and so
				// on up to 5, which shows as level 6.
				case 0: { // novice
					((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_novice_128, null));
					((TextView) findViewById(R.id.levelText)).setText("level 1\nnovice");
					break;
				}
				case 1: { // master
					((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_master_128, null));
					((TextView) findViewById(R.id.levelText)).setText("level 2\nmaster");
					break;
				}
				case 2: { // expert
					((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_expert_128, null));
					((TextView) findViewById(R.id.levelText)).setText("level 3\nexpert");
					break;
				}
				case 3: { // wizard
					((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_wizard_128, null));
					((TextView) findViewById(R.id.levelText)).setText("level 4\nwizard");
					break;
				}
				case 4: { // knight
					((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_knight_128, null));
					((TextView) findViewById(R.id.levelText)).setText("level 5\nknight");
					break;
				}
				case 5: { // royalty
					((ImageView) findViewById(R.id.levelLogo)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.penguin_royalty_128, null));
					((TextView) findViewById(R.id.levelText)).setText("level 6\nroyalty");
					break;
				}
				}

				// ----------------------------
				((ImageView) findViewById(R.id.levelLogo)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.levelText)).setVisibility(View.VISIBLE);
			}
		}
	}
}
