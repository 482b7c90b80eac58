package talmelia.pro.library;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import talmelia.pro.library.ads.Ad;
import talmelia.pro.library.ads.CityAds;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that lists the ads of one search session. sessionId is compared with
 * Globals.searchSessionId so that an older screen stops drawing once a newer search has taken
 * over.
 */
public class SearchResults extends Activity implements View.OnClickListener, OnDialogDoneListener {

	public int sessionId;
	Drawable emptyPhoto = null;

	private enum ShowHide { SHOW, HIDE }

	Button view;

	private int iCity = 0;
	public ArrayList<CityAds> cityData = new ArrayList<CityAds>();
	public ArrayList<Ad> listings = new ArrayList<Ad>();

	private ArrayList<Boolean> item_checked = new ArrayList<Boolean>();
	boolean parsingMore = false;
	private int nColumns = -1;
	private HashMap<Integer, Boolean> cellHiddenStatus = new HashMap<Integer, Boolean>();
	private HashMap<Integer, Boolean> rowHiddenStatus = new HashMap<Integer, Boolean>();
	private HashMap<String, String> notifierSSearchSeen = new HashMap<String, String>();	

	private Globals.ViewType RES_VIEW_TYPE;


	/**
	 * Adapter over listings. getItem and getItemId carry no data; each cell keeps its own position
	 * in the hidden cellPosition text.
	 */
	public class AdsListAdapter extends BaseAdapter {

		public int getCount() {
			int nListings = 0;

			// A stale session reports no rows, so this list draws nothing for a search it no
			// longer owns.
			if(sessionId != Globals.searchSessionId) {
				// control has been switched to another search result!
				return 0;
			}

			// Favorites count only the stored ads. Search results also need a valid iCity and at
			// least one ad; listings.size() is assigned inside the condition.
			if(Globals.displayAsFavorites) {
				nListings = listings.size();
			} else 

			if(iCity >= cityData.size() || (nListings = listings.size()) == 0) {
				return 0;
			} else {
				// The extra row sits at position listings.size(). populateCell renders it as the
				// "more ads" cell, and rendering it starts loading the next page.
				if(cityData.get(iCity).nextUrl.length() > 0) {
					// there are more ads: an extra row is needed for the "more ads" cell
					++nListings;
				}
			}

			return nListings;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public class ViewHolder {
			Globals.ViewType viewType;
			RelativeLayout topLayout;
			RelativeLayout row;
			RelativeLayout backgroundOverlay;
			RelativeLayout leftInsert;
			RelativeLayout chkAd_checked;
			RelativeLayout chkAd_unchecked;
			Button insertBackgroundButton;
			RelativeLayout imageLayout;
			ImageView favoriteMark;
			ImageView image;
			TextView price;
			TextView time;
			TextView dateLoc;
			TextView details;
			ImageView check;
			ImageView newTag;
			RelativeLayout moreAdsLayout;
			TextView cellPosition;
			TextView no_photo_label;
			TextView status;
			RelativeLayout tapToUnhide;
			TextView tapToUnhideTitle;
			RelativeLayout listingLoadingProgressBar;
			RelativeLayout listingLoadingProgressBarIndicator;

			TranslateAnimation listingDownloadingProgressAnimation = null;

			private void startListingLoadingProgressIndicator() {
				if(listingLoadingProgressBar == null
					|| listingLoadingProgressBarIndicator == null)
					return;

				// Cancels a running animation so restarting on a recycled view does not stack
				// animations.
				if(listingDownloadingProgressAnimation != null) {
					listingDownloadingProgressAnimation.cancel();
					listingDownloadingProgressAnimation = null;
				}

				listingLoadingProgressBar.setVisibility(View.VISIBLE);
				listingLoadingProgressBar.setBackgroundColor(Color.argb(85, 0, 0, 0));

				// 20 dp rounded to pixels, e.g. density 2.0 gives 40 px. The indicator slides from
				// that offset to the screen width plus it, every 2 s, repeating.
				int TRANS_PIXELS = (int)(Globals.density * 20.0 + 0.5);
				listingDownloadingProgressAnimation = 
					new TranslateAnimation(TRANS_PIXELS, Globals.widthPx + TRANS_PIXELS, 0, 0);

				listingDownloadingProgressAnimation.setDuration(2000);
				listingDownloadingProgressAnimation.setFillAfter(true);
				listingDownloadingProgressAnimation.setRepeatCount(Animation.INFINITE);
				listingDownloadingProgressAnimation.setRepeatMode(Animation.INFINITE);
				listingLoadingProgressBarIndicator.startAnimation(listingDownloadingProgressAnimation);
			}

			public void stopListingLoadingProgressIndicator() {
				if(listingLoadingProgressBar == null
						|| listingLoadingProgressBarIndicator == null)
					return;

				if(listingDownloadingProgressAnimation != null) {
					listingDownloadingProgressAnimation.cancel();
					listingDownloadingProgressAnimation = null;
				}

				listingLoadingProgressBarIndicator.clearAnimation();
				listingLoadingProgressBar.setVisibility(View.GONE);
			}
		}

		/**
		 * Returns null when the cell is null or has no image view.
		 */
		public ImageView getImageView(View cell) {
			if(cell != null) {
				ViewHolder holder = (ViewHolder)cell.getTag();
				if(holder.image != null) {
					return holder.image;
				} else {
					return null;
				}
			} else {

				return null;
			}
		}

		/**
		 * Repopulates a cell that is already on screen; cells without a holder are skipped.
		 */
		public void resetCell(int position, View cell) {
			if(cell != null) {
				ViewHolder holder = (ViewHolder)cell.getTag();
				if(holder != null) {
					populateCell(position, cell, holder);
				}
			}
		}

		/**
		 * Click listeners are attached once per inflated view but views are recycled, so the
		 * current position is read back from the cell. Returns -1 when the text is missing or not
		 * a number.
		 */
		private int getPosition(View v) {
			int position = -1;
			try {
				String cellPos =
					((TextView)v.findViewById(R.id.cellPosition)).getText().toString();

				position = Integer.parseInt(cellPos);
			} catch (Exception e) {
			}

			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {			
			// For a stale session, a bare row with an empty holder is returned and never
			// populated.
			if(sessionId != Globals.searchSessionId) {

				convertView = getLayoutInflater().inflate(R.layout.row, parent, false);
				ViewHolder holder = new ViewHolder();
				convertView.setTag(holder);
			} else {
				if(emptyPhoto == null) {
					emptyPhoto = getResources().getDrawable(R.drawable.emptyphoto);
				}

				// Clears the recycled view's photo first so the previous ad's image is not shown
				// while the new one loads. The placeholder is used only in the REGULAR view.
				if(convertView != null) {
					ViewHolder holder = (ViewHolder)convertView.getTag();
					holder.image.setImageDrawable((RES_VIEW_TYPE == Globals.ViewType.REGULAR ? emptyPhoto : null));
				}

				ViewHolder holder = null;
				// A recycled view is reused only if it was inflated for the current view type;
				// otherwise the layout for that type is inflated.
				if(convertView != null
						&& ((ViewHolder)convertView.getTag()).viewType == RES_VIEW_TYPE) { 
					holder = (ViewHolder)convertView.getTag();
				} else {
					if(RES_VIEW_TYPE == Globals.ViewType.PHOTO_WALL)
						convertView = getLayoutInflater().inflate(R.layout.row_photo_wall, parent, false);
					else
					if(RES_VIEW_TYPE == Globals.ViewType.PHOTO_ROW)
						convertView = getLayoutInflater().inflate(R.layout.row_photo_row, parent, false);
					else
						convertView = getLayoutInflater().inflate(R.layout.row, parent, false);

					holder = new ViewHolder();

					holder.viewType = RES_VIEW_TYPE;
					holder.row = (RelativeLayout)convertView.findViewById(R.id.row);
					holder.backgroundOverlay = (RelativeLayout)convertView.findViewById(R.id.backgroundOverlay);
					holder.leftInsert = (RelativeLayout)convertView.findViewById(R.id.leftInsert);
					holder.chkAd_checked = (RelativeLayout)convertView.findViewById(R.id.chkAd_checked);
					holder.chkAd_unchecked = (RelativeLayout)convertView.findViewById(R.id.chkAd_unchecked);
					holder.insertBackgroundButton = (Button)convertView.findViewById(R.id.insertBackgroundButton);
					holder.topLayout = (RelativeLayout)convertView.findViewById(R.id.topLayout);
					holder.moreAdsLayout = (RelativeLayout)convertView.findViewById(R.id.moreAds);
					holder.imageLayout = (RelativeLayout)convertView.findViewById(R.id.imageLayout);
					holder.image = (ImageView)convertView.findViewById(R.id.image);
					holder.favoriteMark = (ImageView)convertView.findViewById(R.id.favoriteMark);
					holder.price = (TextView)convertView.findViewById(R.id.price);
					holder.time = (TextView)convertView.findViewById(R.id.time);
					holder.dateLoc = (TextView)convertView.findViewById(R.id.dateLocation);
					holder.details = (TextView)convertView.findViewById(R.id.description);
					holder.newTag = (ImageView)convertView.findViewById(R.id.newTag);
					holder.tapToUnhide = (RelativeLayout)convertView.findViewById(R.id.tapToUnhide);
					holder.tapToUnhideTitle = (TextView)convertView.findViewById(R.id.tapToUnhideTitle);
					holder.cellPosition = (TextView)convertView.findViewById(R.id.cellPosition);
					holder.no_photo_label = (TextView)convertView.findViewById(R.id.no_photo_label);
					holder.status = (TextView)convertView.findViewById(R.id.status);
					holder.listingLoadingProgressBar = (RelativeLayout)convertView.findViewById(R.id.listingLoadingProgressBar);
					holder.listingLoadingProgressBarIndicator = (RelativeLayout)convertView.findViewById(R.id.listingLoadingProgressBarIndicator);

					if(holder.listingLoadingProgressBar != null)
						holder.listingLoadingProgressBar.setVisibility(View.INVISIBLE);

					convertView.setTag(holder);

					// Only freshly inflated views get this listener. Single taps wait 300 ms to
					// rule out a double tap.
					convertView.setOnClickListener(new DoubleClickListener() {

						@Override
						public void onSingleClick(View v) {
							// A row equal to listings.size() is the "more ads" cell and is ignored
							// here.
							int row = getPosition(v);

							if(row >= 0 && row < listings.size())
								showSelected(row, iCity);
							else
							if(row == listings.size()) {
								// more ads! do nothing yet!!!
							}
						}

						@Override
						public void onDoubleClick(View v) {
							int row = getPosition(v);
							
							if(row >= 0 && row < listings.size())
								hide_unhide(row, iCity);
						}
					});
				}
				
				holder.cellPosition.setText(Integer.toString(position));

				if(Globals.displayAsFavorites) {
					holder.leftInsert.setVisibility(View.VISIBLE);
					// The listener finds its cell by walking up the view tree: the button's parent
					// holds the check marks, and that parent's parent holds cellPosition.
					// Positions past item_checked are not toggled, but the delete button is still
					// refreshed.
					holder.insertBackgroundButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							RelativeLayout p = (RelativeLayout)v.getParent();
							RelativeLayout checked =
									(RelativeLayout)p.findViewById(R.id.chkAd_checked);
							RelativeLayout unchecked =
									(RelativeLayout)p.findViewById(R.id.chkAd_unchecked);

							TextView cpView = (TextView)((RelativeLayout)p.getParent()).
								findViewById(R.id.cellPosition);

							if(cpView != null) {
								String cellPos = cpView.getText().toString();
								try {
									int position = Integer.parseInt(cellPos);

									if(position < item_checked.size()) {
										if(item_checked.get(position) == false) {
											item_checked.set(position, true);
											checked.setVisibility(View.VISIBLE);
											unchecked.setVisibility(View.GONE);
										} else {
											item_checked.set(position, false);
											checked.setVisibility(View.GONE);
											unchecked.setVisibility(View.VISIBLE);
										}
									}

									resetFavoritesDeleteButton();
								} catch (Exception e) {
								}
							}
						} });
				}

				populateCell(position, convertView, holder);
			}

			return convertView;
		}

		/**
		 * Positions below listings.size() are ads; any other position is the "more ads" cell.
		 */
		private void populateCell(int position, View convertView, ViewHolder holder) {
			if(position < listings.size()) {
				final Ad iAd = listings.get(position);

				// is there a status to show?
				if(holder.status != null) {
					if(!Globals.displayAsFavorites) {
						holder.status.setVisibility(View.INVISIBLE);
					} else {
						if(iAd != null && iAd.ad_status != Ad.AD_STATUS.regular) {
							Ad.AD_STATUS listing_status = iAd.ad_status;
							int r = 111, g = 111, b = 111;
							String statusStr = "";

							if(listing_status == Ad.AD_STATUS.flagged) {
								r = 163; g = 0; b = 0;
								statusStr = "flagged";								
							} else
							if(listing_status == Ad.AD_STATUS.deleted) {
								r = 111; g = 111; b = 111;
								statusStr = "deleted";
							} else
							if(listing_status == Ad.AD_STATUS.expired) {
								r = 95; g = 17; b = 211;
								statusStr = "expired";
							}

							holder.status.setBackgroundColor(
								Color.argb(155, r, g, b));
							holder.status.setText(statusStr);
							holder.status.setVisibility(View.VISIBLE);
						} else {
							holder.status.setVisibility(View.INVISIBLE);
						}
					}
				}

				holder.moreAdsLayout.setVisibility(View.GONE);

				// Only the first cell shows the header. The other cells of the first grid row
				// (position < nColumns) keep its space as INVISIBLE so the columns stay aligned.
				if(position == 0 && !Globals.displayAsFavorites) {
					holder.topLayout.setVisibility(View.VISIBLE);
				} else {			
					if(position < nColumns && !Globals.displayAsFavorites) {
						// other cells of the first row keep the header space
						holder.topLayout.setVisibility(View.INVISIBLE);
					} else {
						holder.topLayout.setVisibility(View.GONE);
					}					
				}

				boolean nearbyResultsAvailable =
					(Globals.firstNearbyRow(iCity) > -1) ? true : false;
				// The first cell's header is 40 dp, or 82 dp when nearby results exist
				// (firstNearbyRow > -1).
				if(position == 0) {
					holder.topLayout.getLayoutParams().height =
						(nearbyResultsAvailable == false) ? Globals.dpPixels(40.0F) : Globals.dpPixels(82.0F);
				}

				// Derives the ad number from the last URL segment, e.g. ".../abc/1234.html" gives
				// "1234". The result is stored on the Ad, so this runs once per ad.
				if(iAd.adNum.equals("")) {
					// try and get the add num from href
					String [] params = iAd.adURL.split("/");
					iAd.adNum = params[params.length - 1].replace(".html", "");
				}

	
				boolean isInFavs = isInFavorites(position);

				// show the marker that this guy is a favorite
				if(isInFavs && !Globals.displayAsFavorites) {
					holder.favoriteMark.setVisibility(View.VISIBLE);
				} else {
					holder.favoriteMark.setVisibility(View.GONE);
				}

				boolean cellIsHidden = false;
				if(Globals.hiddenAdsList.containsKey(iAd.adNum)) {
					cellIsHidden = true;
				}

				// This cell's hidden state is recorded before the row-level decision is updated.
				cellHiddenStatus.put(position, cellIsHidden);

				// can we make the entire row vanish?
				updateRowHiddenStatus(position);

				// A row that is entirely hidden is GONE. A partly hidden row stays INVISIBLE,
				// which keeps its space for the visible cells beside it.
				if(cellIsHidden) {
					// don't render the row at all! not even the separator
					if(rowHiddenStatus.containsKey(position) && rowHiddenStatus.get(position) == true) {
						holder.row.setVisibility(View.GONE);
					} else {
						holder.row.setVisibility(View.INVISIBLE);
					}
										
					holder.leftInsert.setVisibility(View.GONE);
					holder.tapToUnhide.setVisibility(View.VISIBLE);
				} else {
					holder.row.setVisibility(View.VISIBLE);
					if(Globals.displayAsFavorites) {
						holder.leftInsert.setVisibility(View.VISIBLE);
						// show the check state of the cell
						if(position < item_checked.size()) {
							boolean checked = item_checked.get(position);
							if(checked == false) {
								holder.chkAd_checked.setVisibility(View.GONE);
								holder.chkAd_unchecked.setVisibility(View.VISIBLE);
							} else {
								holder.chkAd_checked.setVisibility(View.VISIBLE);
								holder.chkAd_unchecked.setVisibility(View.GONE);
							}
						}
					} else {
						holder.leftInsert.setVisibility(View.GONE);
					}

					holder.tapToUnhide.setVisibility(View.GONE);
				}

				// Ads already seen get a darker overlay. Striping applies only to odd positions in
				// a single-column REGULAR list.
				if(!Globals.displayAsFavorites && Globals.adsSeenList.containsKey(iAd.adNum)) {
					holder.backgroundOverlay.setBackgroundColor(
							Color.parseColor((RES_VIEW_TYPE == Globals.ViewType.REGULAR ?
								"#33000000" : "#55000000")));
				} else {
					if(position % 2 != 0 && nColumns <= 1 && RES_VIEW_TYPE == Globals.ViewType.REGULAR) {
						holder.backgroundOverlay.setBackgroundColor(
								Color.parseColor("#77eeeeee"));
					} else {
						holder.backgroundOverlay.setBackgroundColor(
							Color.parseColor("#00FFFFFF"));
					}
				}

				if(iAd != null && iAd.adText == null) {
					iAd.adText = "";
				}

				final Spanned htmlDescription = (iAd != null && RES_VIEW_TYPE == Globals.ViewType.REGULAR) ?
						Html.fromHtml("<b><font color=#ba0000>" +	iAd.adTitle + "</font></b><br>"	+ iAd.adText) :
						new SpannedString("");

				if(iAd != null) {
					iAd.showNewTag = false;
					if(Globals.fromSavedSearches || Globals.fromAlerts) {
						if(iAd.adNum.length() > 0) {
							String key = iCity + "::" + iAd.adNum;
							// The "new" tag shows only for ads whose "iCity::adNum" key is not in
							// notifierSSearchSeen, and only among the first 100 positions.
							iAd.showNewTag = (!notifierSSearchSeen.containsKey(key) && position < 100);
						}
					}
				}

				if(iAd != null && iAd.alreadyParsed) {
					// Photo key is "city:position", e.g. city 2, position 15 gives "2:15".
					String imgKey = "" + iCity + ":" + position;
					insertPhoto(imgKey, holder.image, iAd.adFinishedLoadingBitmap);
					holder.tapToUnhideTitle.setText(Html.fromHtml(iAd.adTitle));

					holder.details.setText(htmlDescription);
					holder.details.setVisibility(RES_VIEW_TYPE == Globals.ViewType.REGULAR ? View.VISIBLE : View.INVISIBLE);
					holder.time.setVisibility(View.VISIBLE);
					holder.dateLoc.setVisibility(View.VISIBLE);
					
					holder.stopListingLoadingProgressIndicator();
					
					// The price is trimmed and cut to 25 characters. HTML entities such as "&amp;"
					// are then wrapped in grey font markup.
					String priceStr = iAd.adPrice.toString().trim();
					if(priceStr.length() > 0)
						priceStr = priceStr.substring(0, Math.min(25, priceStr.length()));
					
					priceStr = priceStr.replaceAll("(&[^;]+?;)", "<font color='#aaaaaa'>$1</font>");
					// Photo views have no description, so the title is appended in white after a
					// bullet.
					if(RES_VIEW_TYPE != Globals.ViewType.REGULAR) {
						if(priceStr.length() > 0)
							priceStr += " \u2022 ";
						priceStr += "<font color=#ffffff>" + iAd.adTitle + "</font>";
					}
					
					holder.price.setText(Html.fromHtml(priceStr));
					// An empty price hides the field only in the REGULAR view.
					if(priceStr.length() == 0 && RES_VIEW_TYPE == Globals.ViewType.REGULAR)
						holder.price.setVisibility(View.GONE);
					else
						holder.price.setVisibility(View.VISIBLE);

					// Time and date text are computed once per Ad, and only when adDate contains
					// "-".
					if(iAd != null && !iAd.timeCalculated && 
					(position < listings.size() && listings.get(position) != null) && 
					(listings.get(position).adDate != null && listings.get(position).adDate.contains("-"))) {
						iAd.adTimeSince = Globals.timeSincePosted(iAd.adDate);						

						// Only the text before the first comma is parsed as year-month-day and
						// shown as abbreviated month and day. If parsing fails, that raw text is
						// kept.
						SimpleDateFormat curFormater = new SimpleDateFormat("y-M-d"); 					
						SimpleDateFormat postFormater = new SimpleDateFormat("MMM d"); 					
						String dateLocation = iAd.adDate;
						dateLocation = dateLocation.split(",")[0].trim();

						try { 
							Date dateObj = curFormater.parse(dateLocation);
							dateLocation = postFormater.format(dateObj);
						} catch (Exception e) { 
					   }  

						// The location is appended unless it is empty or starts with "@".
						if(iAd.adLocation.length() > 0 &&
								iAd.adLocation.startsWith("@") == false)
							iAd.adLocation1 = dateLocation + " \u2022 " + iAd.adLocation;							
						else
							iAd.adLocation1 = dateLocation;

						iAd.timeCalculated = true;
					}

					holder.time.setText(iAd.adTimeSince);
					if(iAd.showNewTag) {
						holder.newTag.setVisibility(View.VISIBLE);
					} else {
						holder.newTag.setVisibility(View.GONE);
					}
					
					holder.dateLoc.setText(iAd.adLocation1);					
				} else if(iAd != null) {
					insertPhoto("nonexistent_key", holder.image, false);

					String priceStr = iAd.adPrice.toString().trim();
					if(priceStr.length() > 0)
						priceStr = priceStr.substring(0, Math.min(25, priceStr.length()));
					
					priceStr = priceStr.replaceAll("(&[^;]+?;)", "<font color='#aaaaaa'>$1</font>");
					holder.price.setText(Html.fromHtml(priceStr));
					
					if(priceStr.length() == 0 && RES_VIEW_TYPE == Globals.ViewType.REGULAR)
						holder.price.setVisibility(View.GONE);
					else
						holder.price.setVisibility(View.VISIBLE);

					holder.details.setText(htmlDescription);

					if(RES_VIEW_TYPE == Globals.ViewType.REGULAR)
						holder.details.setVisibility(View.VISIBLE);
					else
						holder.details.setVisibility(View.INVISIBLE);

					holder.startListingLoadingProgressIndicator();
					holder.time.setVisibility(View.GONE);
					holder.dateLoc.setText(iAd.adDate + " \u2022 " + iAd.adLocation);
					holder.newTag.setVisibility(View.GONE);
				}
			} else {
				// parsingMore ensures repeated draws of this cell start showMore only once until
				// the flag is cleared.
				holder.topLayout.setVisibility(View.GONE);
				holder.row.setVisibility(View.GONE);
				holder.moreAdsLayout.setVisibility(View.VISIBLE);
				if(parsingMore == false) {
					parsingMore = true;
					showMore();
				}
			}
		}
	}

	/**
	 * A second click within 300 ms cancels the pending single click and fires onDoubleClick.
	 * lastClickTime is updated on every click, so a third quick tap also counts as a double.
	 */
	public abstract class DoubleClickListener implements View.OnClickListener {
		private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds

		private Timer timer;
		long lastClickTime = 0;

		@Override
		public void onClick(final View v) {
			long clickTime = System.currentTimeMillis();
			if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
				if(timer != null) {
					timer.cancel();
					timer.purge();
				}
				onDoubleClick(v);
			} else {

				// Delay the action for a short 300 ms just to check for
				// single tap. This will delay the single tap handling
				// since its a single tap possibility until we discover it
				// for sure that it was not a double tap but a single
				// event.
				final Handler handler = new Handler();
				final Runnable mRunnable = new Runnable() {
					public void run() {
						onSingleClick(v);																
					}
				};

				TimerTask timertask = new TimerTask() {
				    @Override
				    public void run() {
				        handler.post(mRunnable);
						}
				    };
				    timer = new Timer();
				    timer.schedule(timertask, DOUBLE_CLICK_TIME_DELTA);
			}

			lastClickTime = clickTime;
		}

		public abstract void onSingleClick(View v);

		public abstract void onDoubleClick(View v);
	}

}
