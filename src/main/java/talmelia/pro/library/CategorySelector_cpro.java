/*
 * Runs a two-pane category picker: the left list shows the keys of Globals.cpro_categories, and
 * the right list shows the entries stored under the highlighted key. Tapping a main row changes
 * iCategory and redraws both lists. Tapping a sub row writes the chosen main and sub code and name
 * into Globals.options, saves them, broadcasts an event and returns RESULT_OK. The highlighted
 * indexes and the sub-list scroll position persist through SettingsGlobals as one colon-joined
 * string, which is read in onCreate and written on every exit path. Dialog answers return through
 * onDialogDone by their "alert:<id>" tag, and a background scrape of apartment sub-areas reaches
 * the UI through apaResponseHandler.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.FetchHttpData;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class CategorySelector_cpro extends Activity implements
		View.OnClickListener, OnDialogDoneListener {

	/**
	 * iCategory is a position in the key iteration order of Globals.cpro_categories. iSubCategory
	 * is a position in that key's list, where -1 means none, so no sub row matches it in bindView.
	 */
	private int iCategory = 0, iSubCategory = -1;
	/**
	 * These hold the first visible sub-list position and its pixel offset from the list top;
	 * resetListViews restores them and storeCategorySelectorState captures them.
	 */
	private int top_shift = 0, top_index = 0;
	private RelativeLayout categorySelectorBox;
	private ListView mainListView = null, subListView = null;
	private CategoryListAdapterMain mainCategoryListAdapter = null;
	private CategoryListAdapterSub subCategoryListAdapter = null;
	private ProgressDialog apaRefinementDialog = null;

	private String filteringInPersonals = "", codeLine = "";
	/**
	 * Holds apartment sub-areas as "code-:=:-desc" records joined by "--::--", kept from the
	 * handler until the dialog answer arrives.
	 */
	private String savedSubcatsStr = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_selector_view);

		// State must be restored before the adapters and resetListViews run, because both read
		// iCategory, iSubCategory and the scroll values.
		retrieveCategorySelectorState();

		Button btn = (Button) findViewById(R.id.exit);
		btn.setOnClickListener(this);

		mainCategoryListAdapter = new CategoryListAdapterMain();
		mainListView = (ListView) findViewById(R.id.listViewMain);
		mainListView.setAdapter(mainCategoryListAdapter);

		subCategoryListAdapter = new CategoryListAdapterSub();
		subListView = (ListView) findViewById(R.id.listViewSub);
		subListView.setAdapter(subCategoryListAdapter);

		// 0x33000000 is black at alpha 0x33, which gives a faint one-pixel divider line.
		mainListView.setDivider(new ColorDrawable(0x33000000));
		mainListView.setDividerHeight(1);
		subListView.setDivider(new ColorDrawable(0x33000000));
		subListView.setDividerHeight(1);

		categorySelectorBox = (RelativeLayout) findViewById(R.id.categorySelectorBox);
		ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.INVISIBLE);

		resetListViews();
		categorySelectorBox.setVisibility(View.VISIBLE);

	}

	@Override
	public void onClick(View v) {

		// Saving before finish lets the highlighted rows and the scroll position reappear on the
		// next launch.
		if (v.getId() == R.id.exit) {
			storeCategorySelectorState();
			finish();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true after the same save-and-finish that the exit button
		// does; other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			storeCategorySelectorState();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class CategoryListAdapterMain extends BaseAdapter {

		@Override
		public int getCount() {
			return Globals.cpro_categories.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are bound straight from position in bindView, so item objects and ids are not
			// needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			if (convertView == null) {
				row = newView(position, parent);
			} else {
				row = convertView;
			}

			bindView(position, row);
			return (row);
		}

		private View newView(int position, ViewGroup parent) {
			return (getLayoutInflater().inflate(R.layout.simple_list_category,
					parent, false));
		}

		private void bindView(final int position, View row) {
			String categoryStr = "";
			// The key is taken by its position in the map's keySet order; getCount of the sub
			// adapter and selectCategory index the same way, so the positions line up as long as
			// the map is not changed in between.
			if (position < Globals.cpro_categories.size())
				categoryStr = (String) Globals.cpro_categories.keySet()
						.toArray()[position];

			TextView txt1 = (TextView) row.findViewById(R.id.text1);
			TextView txt2 = (TextView) row.findViewById(R.id.text2);

			if (txt1 != null && txt2 != null) {
				// Keys are read as "code :: name", with the name in text1 and the code in text2;
				// for example "X1 :: Example" shows "Example" above "X1". A string without the
				// separator leaves both lines blank.
				if (categoryStr.contains(" :: ")) {
					String[] c = categoryStr.split(" :: ");
					txt1.setText(c[1]);
					txt2.setText(c[0]);
				} else {
					txt1.setText("");
					txt2.setText("");
				}
			}

			RelativeLayout bg = (RelativeLayout) row
					.findViewById(R.id.background);
			// Only the row at iCategory gets the purple background and white text; every other row
			// is reset to white and black, since recycled rows keep their old colors.
			if (position == iCategory) {
				bg.setBackgroundColor(getResources().getColor(
						R.color.cpro_purple));
				txt1.setTextColor(Color.WHITE);
				txt2.setTextColor(Color.WHITE);
			} else {
				bg.setBackgroundColor(Color.rgb(255, 255, 255));
				txt1.setTextColor(Color.BLACK);
				txt2.setTextColor(Color.BLACK);
			}

			// The listener is reattached on each bind because a recycled row would otherwise keep
			// the position it was first bound with.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					buttonSelected(position);
				}
			});

		}
	}

	/**
	 * Choosing a main category clears the sub selection and scrolls back to the top, then redraws
	 * so the right list shows the new key's entries.
	 */
	public void buttonSelected(int row) {
		iCategory = row;
		iSubCategory = -1;
		top_index = 0;
		top_shift = 0;
		resetListViews();
	}

	public class CategoryListAdapterSub extends BaseAdapter {

		@Override
		public int getCount() {
			// The count is recomputed from iCategory on every call, so notifyDataSetChanged picks
			// up a main-selection change; an out-of-range iCategory gives an empty list.
			int size = 0;
			if (Globals.cpro_categories.size() > 0 && iCategory >= 0
					&& iCategory < Globals.cpro_categories.size()) {
				String categoryStr = (String) Globals.cpro_categories.keySet()
						.toArray()[iCategory];
				size = Globals.cpro_categories.get(categoryStr).size();
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			if (convertView == null) {
				row = newView(position, parent);
			} else {
				row = convertView;
			}

			bindView(position, row);
			return (row);
		}

		private View newView(int position, ViewGroup parent) {
			return (getLayoutInflater().inflate(R.layout.simple_list_category,
					parent, false));
		}

		private void bindView(final int position, View row) {
			String subCategoryStr = "";
			if (Globals.cpro_categories.size() > 0 && iCategory >= 0
					&& iCategory < Globals.cpro_categories.size()) {
				String categoryStr = (String) Globals.cpro_categories.keySet()
						.toArray()[iCategory];
				if (position < Globals.cpro_categories.get(categoryStr).size()) {
					subCategoryStr = Globals.cpro_categories.get(categoryStr)
							.get(position);
				}
			}

			TextView txt1 = (TextView) row.findViewById(R.id.text1);
			TextView txt2 = (TextView) row.findViewById(R.id.text2);

			if (txt1 != null && txt2 != null) {
				if (subCategoryStr.contains(" :: ")) {
					String[] c = subCategoryStr.split(" :: ");
					txt1.setText(c[1]);
					txt2.setText(c[0]);
				} else {
					txt1.setText("");
					txt2.setText("");
				}
			}

			RelativeLayout bg = (RelativeLayout) row
					.findViewById(R.id.background);
			if (position == iSubCategory) {
				bg.setBackgroundColor(getResources().getColor(
						R.color.cpro_purple));
				txt1.setTextColor(Color.WHITE);
				txt2.setTextColor(Color.WHITE);
			} else {
				bg.setBackgroundColor(Color.rgb(255, 255, 255));
				txt1.setTextColor(Color.BLACK);
				txt2.setTextColor(Color.BLACK);
			}

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					buttonSelectedSub(position);
				}
			});

		}
	}

	public void buttonSelectedSub(int row) {
		// Negative or out-of-range rows are ignored, so a stale position cannot select anything.
		if (row >= 0 && Globals.cpro_categories.size() > 0 && iCategory >= 0
				&& iCategory < Globals.cpro_categories.size()) {
			String categoryStr = (String) Globals.cpro_categories.keySet()
					.toArray()[iCategory];
			if (row < Globals.cpro_categories.get(categoryStr).size()) {
				iSubCategory = row;

				// selectCategory finishes the activity on success; the redraw after it is still
				// queued but only matters if selection failed.
				selectCategory(iSubCategory);

				resetListViews();
			}
		}
	}

	// Collects the apartment sub-areas of the first selected city in the
	// background and hands them to apaResponseHandler
	private void refineApartmentCategories() {

		// Network fetches run off the UI thread; the result reaches the UI only through
		// apaResponseHandler.
		new Thread() {
			@Override
			public void run() {
				
				ArrayList<String> subcats = new ArrayList<String>();
				subcats.clear();

				if (Globals.selectedCityList != null && Globals.selectedCityList.size() > 0) {
					
					String topCityUrl = Globals.selectedCityList.get(0).cityUrl;
					topCityUrl = topCityUrl.replace("http://", "").replace("https://", "").replaceAll("\\/$", "");
					String uComp[] = topCityUrl.split("/");
					if (uComp.length > 0) {

						String citySubCode = "";
						String appRefinementUrl = "http://" + uComp[0] + "/i/apartments";
						// A three-character second segment is sent as the SAB parameter and
						// remembered so the same area is left out of the scraped list.
						if (uComp.length >= 2) {
							if (uComp[1].length() == 3) {
								appRefinementUrl = appRefinementUrl + "?SAB=" + uComp[1];
								citySubCode = uComp[1];
							}
						}

						String http1 = FetchHttpData.fetch_withUserAgent(
								appRefinementUrl, Globals.userAgent, "\n");
						// Newlines are flattened so one link's markup can be split and stripped
						// even when it spans several lines.
						http1 = http1.replace("\n", " ");
						String apaCityUrl = "http://" + topCityUrl + "/apa";
						String http2 = FetchHttpData.fetch_withUserAgent(apaCityUrl, Globals.userAgent, "\n");
												
							
						// Scraping only happens when the first page has "/aap" links and the
						// city's /apa page lacks a class="row marker; otherwise subcats stays
						// empty.
						if (http1.contains("/aap") && !http2.contains("class=\"row")) {
							// Each piece after href=" starts with a URL. For example, `/p/q">Some
							// Area</a>` gives hRec `/p/q">Some Area` and url `/p/q`. Prefixing "<"
							// lets the tag regex remove `</p/q">`, which leaves "Some Area".
							String[] hPart = http1.split("href=\"");
							for (int i = 1; i < hPart.length; i++) {
								String hRec = hPart[i].split("</a>")[0];
								String url = hRec.split("\"")[0];
								if (hRec.contains(">")) {
									
									String desc = "<" + hRec;
									desc = desc.replaceAll("<[^>]+>", "");
									
									if (desc.length() >= 3) {

										String code = "";
										// The last path segment that is exactly three characters
										// long becomes the code; a URL without one yields "" and
										// is skipped below.
										for (String part : url.split("/")) {
											if (part.length() == 3)
												code = part;
										}
										
										if (code.length() == 3
												&& !code.equals(citySubCode)
												&& !desc.equals("craigslist")) {
											
											// Records are deduplicated by their code prefix, so
											// only the first description seen for each code is
											// kept.
											boolean already_added = false;
											for (String existing : subcats) {
												if (existing.contains(code + "-:=:-")) {
													already_added = true;
												}
											}

											if (!already_added) {
												subcats.add("" + code + "-:=:-" + desc);
											}
										}
									}
								}
							}
						}
					}
				}

				// When nothing was found, the bundle has no "subcats" key, so the handler reads
				// null and selects directly.
				Message appRefinementMessage = new Message();
				Bundle b = new Bundle();
				if (subcats.size() > 0) {
					String subcatsStr = "";
					for (String s : subcats) {
						if (subcatsStr.length() > 0)
							subcatsStr += "--::--";
						subcatsStr += s;
					}
					b.putString("subcats", subcatsStr);
				}
				appRefinementMessage.setData(b);

				apaResponseHandler.sendMessage(appRefinementMessage);
			}
		}.start();

	}

	private Handler apaResponseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (apaRefinementDialog != null)
				apaRefinementDialog.dismiss();

			Bundle b = msg.getData();
			savedSubcatsStr = b.getString("subcats");

			// With no sub-areas the pending selection completes at once; otherwise the user must
			// pick an area first.
			if (savedSubcatsStr == null || savedSubcatsStr.length() == 0)
				selectCategory(iSubCategory);
			else
				apartmentsFilteringAlert();

		}
	};

	private void resetListViews() {

		// Notifications run on the UI thread, and the scroll is posted to the list so it applies
		// after the new rows exist.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainCategoryListAdapter.notifyDataSetChanged();
				subCategoryListAdapter.notifyDataSetChanged();
			}
		});

		subListView.post(new Runnable() {
			@Override
			public void run() {
				subListView.setSelectionFromTop(top_index, top_shift);
			}
		});

	}

	/**
	 * Both the main key and the chosen entry are expected in "code :: name" form. Both pairs go
	 * into Globals.options, get saved with the recent list and are announced by a "recordEvent"
	 * broadcast with eventType "1" before the activity closes.
	 */
	public void selectCategory(int subIndex) {

		if (subIndex >= 0 && Globals.cpro_categories.size() > 0 && iCategory >= 0
				&& iCategory < Globals.cpro_categories.size()) {
			String categoryStr = (String) Globals.cpro_categories.keySet()
					.toArray()[iCategory];

			String[] c = categoryStr.split(" :: ");
			String catCode = c[0], catName = c[1];

			if (subIndex < Globals.cpro_categories.get(categoryStr).size()) {

				String[] f = Globals.cpro_categories.get(categoryStr).get(subIndex)
						.split(" :: ");
				String subCatCode = f[0], subCatName = f[1];

				Globals.options.cProSelectedMainCategory.name = catName;
				Globals.options.cProSelectedMainCategory.code = catCode;

				Globals.options.cProSelectedCategory.name = subCatName;
				Globals.options.cProSelectedCategory.code = subCatCode;

				SettingsGlobals.saveSelectedAndRecentCategories(this);

				LocalBroadcastManager.getInstance(this).sendBroadcast(
						new Intent("recordEvent").putExtra("eventType", "1"));

				returnToMainScreen();
			}
		}
	}

	/**
	 * The "refreshCatLabels" extra tells the caller to redraw its labels; state is saved before
	 * finish, as on the other exit paths.
	 */
	public void returnToMainScreen() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("refreshCatLabels", "yes");
		setResult(RESULT_OK, returnIntent);
		storeCategorySelectorState();
		finish();
	}

	// ---------------------------- ALERTS & DIALOGS HANDLING
	// ----------------------------

	private void apartmentsFilteringAlert() {

		// The descriptions are joined with "::" as the dialog message; the one the user picks
		// comes back as the message text for alert 4.
		String[] subcats = savedSubcatsStr.split("--::--");
		ArrayList<String> sDesc = new ArrayList<String>();
		for (int i = 0; i < subcats.length; i++)
			sDesc.add(subcats[i].split("-:=:-")[1]);

		String list = StringUtils.join(sDesc, "::");

		displayAlert(4, "Select apartment category", list, false, false);

	}

	private void displayAlert(int alert_id, String title, String message,
			boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title,
				message, hasOkButton, hasCancelButton);
		// The "alert:" + id tag is what onDialogDone parses to know which dialog answered.
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}

	private void displayAlert(int alert_id, String title, String message,
			boolean hasOkButton, String cancelButtonTitle) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title,
				message, hasOkButton, cancelButtonTitle);
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}

	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {

		// An id is parsed from the tag; a tag without a numeric part stays -1 and is ignored.
		if (cancelled == false && tag.startsWith("alert:")) {
			int alert_id = -1;
			try {
				alert_id = Integer.parseInt(tag.split(":")[1]);
			} catch (Exception e) {
			}
			if (alert_id >= 0) {
				switch (alert_id) {
				case 3:
					filteringInPersonals = message.toString();
					selectCategory(iSubCategory);
					break;
				case 4:
					// The answer is matched to a record by its description. The match replaces the
					// entry at iSubCategory with "code :: apartments : desc", so selectCategory
					// saves the area code as the sub code. This changes the shared Globals list
					// itself.
					String[] subcats = savedSubcatsStr.split("--::--");
					ArrayList<String> sDesc = new ArrayList<String>();
					for (int i = 0; i < subcats.length; i++) {
						String desc = subcats[i].split("-:=:-")[1];
						if (desc.equals(message.toString())) {
							String code = subcats[i].split("-:=:-")[0];
							String categoryStr = "";
							if (Globals.cpro_categories.size() > 0 && iCategory >= 0
									&& iCategory < Globals.cpro_categories.size()) {
								categoryStr = (String) Globals.cpro_categories
										.keySet().toArray()[iCategory];
							}
							if (categoryStr.length() > 0 && desc.length() > 0
									&& iSubCategory >= 0
									&& iSubCategory < Globals.cpro_categories.get(
											categoryStr).size()) {
								Globals.cpro_categories.get(categoryStr).set(iSubCategory, "" + code
										+ " :: apartments : " + desc);
								selectCategory(iSubCategory);
							}
						}
					}
					break;
				case 5: // alert asking about Dealer or By Owner category
					// codeLine must split into exactly three parts for the rewrite. An answer
					// starting "By Owner" uses r[1] and the " - By Owner" suffix; any other answer
					// starting "By " uses r[2] and " - By Dealer". selectCategory runs either way.
					String[] r = codeLine.split(":");
					String categoryStr = "";
					if (Globals.cpro_categories.size() > 0 && iCategory >= 0
							&& iCategory < Globals.cpro_categories.size()) {
						categoryStr = (String) Globals.cpro_categories.keySet()
								.toArray()[iCategory];
					}
					if (message.toString().startsWith("By ") && r.length == 3
							&& iSubCategory >= 0
							&& iSubCategory < Globals.cpro_categories.get(categoryStr).size()) {
						String subCatName = Globals.cpro_categories.get(categoryStr).get(iSubCategory)
								.split(" :: ")[1];
						int item = message.toString().startsWith("By Owner") ? 1
								: 2;
						String s = (item == 1) ? " - By Owner" : " - By Dealer";
						Globals.cpro_categories.get(categoryStr).set(iSubCategory, "" + r[item]
								+ " :: " + subCatName + s);
					}
					selectCategory(iSubCategory);
					break;
				}
			}
		}

		// Cancelling alert 3 clears the filter but still completes the selection.
		if (cancelled == true && tag.startsWith("alert:")) {
			int alert_id = -1;
			try {
				alert_id = Integer.parseInt(tag.split(":")[1]);
			} catch (Exception e) {
			}
			if (alert_id >= 0) {
				switch (alert_id) {
				case 3:
					filteringInPersonals = "";
					selectCategory(iSubCategory);
					break;
				}
			}
		}

	}

	private void storeCategorySelectorState() {
		// The first child is the topmost visible row, and its top (zero or negative when partly
		// scrolled off) is the offset; an empty list gives 0.
		top_index = subListView.getFirstVisiblePosition();
		View top_view = subListView.getChildAt(0);
		top_shift = (top_view == null) ? 0 : top_view.getTop();

		// For example, iCategory 2, no sub selection, first row 5 and offset -12 are stored as
		// "2:-1:5:-12".
		String categorySelectorState = "" + iCategory + ":" + iSubCategory
				+ ":" + top_index + ":" + top_shift;
		SettingsGlobals.saveCategorySelectorState(this, categorySelectorState);
	}

	private void retrieveCategorySelectorState() {
		String categorySelectorState = SettingsGlobals.readCategorySelectorState(this);
		// A missing or short string leaves the field defaults, which start on the first main
		// category with nothing selected.
		if (categorySelectorState.contains(":")) {
			String[] c = categorySelectorState.split(":");
			if (c.length >= 4) {
				iCategory = Integer.parseInt(c[0]);
				iSubCategory = Integer.parseInt(c[1]);
				top_index = Integer.parseInt(c[2]);
				top_shift = Integer.parseInt(c[3]);
			}
		}
	}

}
