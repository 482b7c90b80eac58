/*
 * Shows a two-pane category picker. A background AsyncTask parses the bundled category list into
 * categoriesList; afterwards the main list shows its keys and the sub list shows the entries under
 * the key at index iCategory. Tapping a sub row either commits it through selectCategory or first
 * opens a dialog, and the dialog's answer arrives in onDialogDone, which then commits. The dialog
 * is a personals filter, an owner/dealer split, or an apartment refinement fetched on a worker
 * thread and handed back through a Handler. The selection indices and the sub list's scroll offset
 * are saved as one colon-joined string on every exit and restored in onCreate before the lists are
 * built.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class CategorySelector extends Activity implements View.OnClickListener, OnDialogDoneListener {

	private CategoryListAdapterMain mainCategoryListAdapter;
	private CategoryListAdapterSub subCategoryListAdapter;
	
	/**
	 * Position among the keys of categoriesList in insertion order; the main adapter highlights
	 * this row and the sub adapter lists its entries. It starts at 0, so the first main category
	 * is open before any saved state is applied.
	 */
	private int iCategory = 0;
	/**
	 * Position in the selected category's entry list, or -1 when no sub row is highlighted;
	 * buttonSelected resets it to -1 whenever the main selection changes.
	 */
	private int iSubCategory = -1;
	
	/**
	 * Scroll position of the sub list: top_index is the first visible row and top_shift is that
	 * row's pixel offset from the list top. resetListViews reapplies both and
	 * storeCategorySelectorState saves them.
	 */
	private int top_shift = 0;
	private int top_index = 0;
	
	private ListView mainListView = null;
	private ListView subListView = null;
	
	/**
	 * Personals filter chosen in alert 3; it is cleared before each sub selection and copied into
	 * Globals.FILTERING_IN_PERSONALS when selectCategory commits.
	 */
	private String filteringInPersonals = "";
	private ProgressDialog apaRefinementDialog;
	/**
	 * Colon-separated triple from Globals.ownerDealerCode; case 5 of onDialogDone takes index 1
	 * for the by-owner code and index 2 for the by-dealer code.
	 */
	private String codeLine = "";
	
	/**
	 * Set only in onPostExecute; until then both adapters report zero rows, so the lists never
	 * read categoriesList while the background task is still filling it.
	 */
	private boolean finishedReading = false;
	private RelativeLayout categorySelectorBox;

	/**
	 * Apartment refinements joined with "--::--", each one a code and a description joined by
	 * "-:=:-". The handler writes it, and apartmentsFilteringAlert and onDialogDone split it
	 * again.
	 */
	private String savedSubcatsStr = "";

	/**
	 * Keys are main categories in "code :: Name" form, in file order; each value holds that
	 * category's sub entries in the same form, with an "All" entry first. Every lookup by position
	 * goes through keySet().toArray(), so it depends on the linked insertion order.
	 */
	public LinkedHashMap<String, ArrayList<String>> categoriesList = new LinkedHashMap<String, ArrayList<String>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_selector_view);
		
		// Runs before the adapters exist, so the first bind already uses the restored indices and
		// scroll offset.
		retrieveCategorySelectorState();

		((Button) findViewById(R.id.exit)).setOnClickListener(this);

		mainCategoryListAdapter = new CategoryListAdapterMain();
		mainListView = (ListView) findViewById(R.id.listViewMain);
		mainListView.setAdapter(mainCategoryListAdapter);
		
		subCategoryListAdapter = new CategoryListAdapterSub();
		subListView = (ListView) findViewById(R.id.listViewSub);
		subListView.setAdapter(subCategoryListAdapter);
		
		mainListView.setDivider(new ColorDrawable(0x33000000));
		mainListView.setDividerHeight(1);
		
		subListView.setDivider(new ColorDrawable(0x33000000));
		subListView.setDividerHeight(1);

		categorySelectorBox = (RelativeLayout) findViewById(R.id.categorySelectorBox);
		
		// Parsing runs off the UI thread; the progress bar stays visible and the selector box
		// stays hidden until onPostExecute.
		ReadCategoriesTask r_objcat = new ReadCategoriesTask();
		r_objcat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.exit) {
			// Saving before finish lets the same category and scroll offset reopen next time.
			storeCategorySelectorState();
			
			finish();
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;

        // Back is consumed here so that it saves state the same way the exit button does; every
        // other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			storeCategorySelectorState();
			finish();

        	processed = true;
        } else
        	processed = super.onKeyDown(keyCode, event);

        return processed;
	}

	/**
	 * Switching the main category opens its list from the top with nothing highlighted, because
	 * sub indices from the old category would point at unrelated entries.
	 */
	public void buttonSelected (int _row) {
		this.iCategory = _row;
		this.iSubCategory = -1;

		this.top_index = 0;
		this.top_shift = 0;
		
		resetListViews();
	}
	
	/**
	 * The guards ignore a row outside the current category's list. The chosen entry is routed by
	 * its code: a personals code opens a filter dialog, "apa" starts a network refinement behind a
	 * progress dialog, and a code with an owner/dealer triple opens a three-way choice. Any other
	 * code commits at once. In every case the scroll position is captured afterwards, so the
	 * redraw keeps the list where the user tapped.
	 */
	public void buttonSelectedSub (int _row) {
		if (_row >= 0 && categoriesList.size() > 0 && iCategory >= 0 && iCategory < categoriesList.size()) {
			String categoryStr = (String) categoriesList.keySet().toArray()[iCategory];
			
			if (_row < categoriesList.get(categoryStr).size()) {
		
				iSubCategory = _row;
				
				String [] f = categoriesList.get(categoryStr).get(iSubCategory).split(" :: ");
				String subCatCode = f[0];
				String s = f[1];

				// Cleared so that a filter picked for an earlier personals entry is not carried
				// into a different sub category.
				filteringInPersonals = "";

				if (Globals.subPersonalsOptions.containsKey(subCatCode))
					personalsFilteringAlert();
				else if (subCatCode.equals("apa")) {
					apaRefinementDialog = ProgressDialog.show(this, "Please wait...","Refining apartment categories", true);
					refineApartmentCategories();
				} else if (!Globals.ownerDealerCode(subCatCode).equals("")) {
					codeLine = Globals.ownerDealerCode(subCatCode);
					displayAlert(5, "By Owner / Dealer", "All::By Owner::By Dealer", false, true);
					
				} else
					selectCategory(iSubCategory);
				
				top_index = subListView.getFirstVisiblePosition();
				View top_view = subListView.getChildAt(0);
				top_shift = (top_view == null) ? 0 : top_view.getTop();
				resetListViews();
			}
		}
	}
	
	/**
	 * Runs on a plain thread because it makes two blocking HTTP fetches. The outcome returns
	 * through apaResponseHandler; when nothing is found the Bundle has no "subcats" key, and the
	 * handler falls back to a plain selection.
	 */
	private void refineApartmentCategories() {
		Thread t = new Thread() {
			@Override
			public void run() {
				ArrayList<String> subcats = new ArrayList<String>();
				
				subcats.clear();

				String apaCityUrl = "";

				if (Globals.selectedCityList != null && Globals.selectedCityList.size() > 0) {

					String topCityUrl = Globals.selectedCityList.get(0).cityUrl;

					// Strips the scheme and one trailing slash; a city URL whose host is followed
					// by the path segment abc and a slash reduces to host/abc. After the split,
					// uComp[0] is the host and uComp[1] is the optional segment.
					topCityUrl = topCityUrl.replace("http://", "").replace("https://", "").replaceAll("\\/$", "");
					String uComp[] = topCityUrl.split("/");

					if (uComp.length > 0) {
						String middleCode = "";
						String appRefinementUrl = "";
						
						appRefinementUrl = "http://" + uComp[0] + "/i/apartments";

						// A three-character second segment is sent as the SAB query value and kept
						// in middleCode, so that segment is never offered back as a refinement.
						if (uComp.length >= 2 && uComp[1].length() == 3) {
							appRefinementUrl += "?SAB=" + uComp[1];
							middleCode = uComp[1];
						}

						String http1 = FetchHttpData.fetch_withUserAgent(appRefinementUrl, Globals.userAgent, "\n");
						http1 = http1.replace("\n", " ");

						// determine apa url
						apaCityUrl = "http://" + topCityUrl + "/apa";

						String http2 = FetchHttpData.fetch_withUserAgent(apaCityUrl, Globals.userAgent, "\n");

						// Links are parsed only when the first page contains "/aap" and the apa
						// page lacks "class=\"row"; otherwise subcats stays empty and the plain
						// selection goes ahead.
						if (http1.contains("/aap") && !http2.contains("class=\"row")) {

							// Each piece after the split starts with a link target. The URL runs
							// up to the next quote, and the description is the text up to the
							// closing anchor. Prefixing "<" turns the rest of the opening tag into
							// a tag, so stripping tags leaves only the link text.
							String[] hPart = http1.split("href=\"");

							for (int i = 1; i < hPart.length; i++) {
								String hRec = hPart[i].split("</a>")[0];
								String url = hRec.split("\"")[0];

								if (hRec.contains(">")) {
									String desc = "<" + hRec;
									desc = desc.replaceAll("<[^>]+>", "");

									if (desc.length() >= 3) {
										String code = "";

										// The last three-character path segment becomes the code;
										// a/b/xyz/ gives xyz, because the trailing empty piece is
										// dropped by split.
										for (String s : url.split("/"))
											if (s.length() == 3)
												code = s;
										
										// code length cannot be > 3
										if (code.length() == 3 && !code.equals(middleCode) && !desc.equals("craigslist")) {
											// Repeated codes are skipped, so the first description
											// seen for a code wins.
											boolean already_added = false;

											for (String ss : subcats)
												if (ss.contains(code + "-:=:-"))
													already_added = true;

											if (!already_added)
												subcats.add(code+"-:=:-"+desc);
										}
									}
								}
							}
						}
					}
				}
				
				Message appRefinementMessage = new Message();
				Bundle b = new Bundle();
				
				if (subcats.size() > 0) {
					String subcatsStr = "";
					
					// Joins the list into one Bundle string; [abc-:=:-One, def-:=:-Two] becomes
					// abc-:=:-One--::--def-:=:-Two.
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
		};
		t.start();	
	}
	
    /**
     * Created while the activity is being constructed, so its messages are handled on the thread
     * that built the activity rather than on the worker thread.
     */
    private Handler apaResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
        	if (apaRefinementDialog != null)
        		apaRefinementDialog.dismiss();
        	
        	Bundle b = msg.getData();
        	
        	savedSubcatsStr = b.getString("subcats");
        	
        	// A missing or empty refinement list commits the original apa entry unchanged.
        	if (savedSubcatsStr == null || savedSubcatsStr.length() == 0)
        		selectCategory(iSubCategory);
        	else
        		apartmentsFilteringAlert();
        }
    };
    
	/**
	 * The adapters read finishedReading and the indices on every bind, so any change to those must
	 * be followed by this redraw. The scroll restore is posted to the list and runs in a later
	 * pass of its message queue.
	 */
	private void resetListViews() {
		runOnUiThread(new Runnable() {
		    public void run() {
		        mainCategoryListAdapter.notifyDataSetChanged();
		        subCategoryListAdapter.notifyDataSetChanged();
		    }
		});

        subListView.post(new Runnable() {
        	public void run() {
        		// restore the scroll position of the sub category list
                subListView.setSelectionFromTop(top_index, top_shift);
        	}
        });
	}
	
	/**
	 * Each line of the bundled list needs exactly four " :: "-separated fields (main code, main
	 * name, sub code, sub name); any other line is ignored. Lines with the same main code and name
	 * collect under one key, whose list starts with a synthetic "All <name>" entry that carries
	 * the main code.
	 */
	public void readCategories() {
		String [] cats = Globals.readTxt(R.raw.cat_list, this).split("\n");
		
		categoriesList.clear();
		
		for (int i = 0; i < cats.length; i++) {
			String [] catComponents = cats[i].split(" :: ");
			
			if (catComponents.length == 4) {
				String catName = WordUtils.capitalize(catComponents[1].trim());
				String catCode = catComponents[0].trim();
				
				String categoryStr = catCode + " :: " + catName;
				
				// Capitalises after '+' and after spaces and lowercases the rest, so "cars+trucks"
				// becomes "Cars+Trucks".
				String subCatName = WordUtils.capitalizeFully(catComponents[3].trim(), new char[] {'+', ' '});
				String subCatCode = catComponents[2].trim();
				
				String subCategoryStr = subCatCode + " :: " + subCatName;
				
				if (!categoriesList.containsKey(categoryStr)) {
					categoriesList.put(categoryStr, new ArrayList<String>());
					
					categoriesList.get(categoryStr).add(catCode + " :: All " + catName);
				}
				
				// Owner and dealer variants are dropped here; case 5 of onDialogDone builds them
				// from the owner/dealer code instead.
				if (!subCatName.contains("By Owner") && !subCatName.contains("By Dealer"))
					categoriesList.get(categoryStr).add(subCategoryStr);
			}
		}
		
		// The two fixed entries are added only when the file lacks them, each with a single sub
		// entry; once added they sit after every category read from the file.
		if (!categoriesList.containsKey("res :: Resumes")) {
			categoriesList.put("res :: Resumes", new ArrayList<String>());
			categoriesList.get("res :: Resumes").add("res :: Resumes");
		}

		if (!categoriesList.containsKey("!!! :: Best of CL")) {
			categoriesList.put("!!! :: Best of CL", new ArrayList<String>());
			categoriesList.get("!!! :: Best of CL").add("!!! :: Best of Craigslist");
		}
	}
	
	private class ReadCategoriesTask extends AsyncTask<Void, Void, Void> {

		@Override
		public Void doInBackground(Void... params) {
			readCategories();
			
			return null;
		}

		@Override
		public void onPostExecute(final Void result) {
			// Set on the UI thread just before the redraw, so both adapters start reporting rows
			// in the same pass.
			finishedReading = true;
			
			ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
			mProgressBar.setVisibility(View.INVISIBLE);
			resetListViews();
			
			categorySelectorBox.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Rows are the entries of the category at iCategory. Recycled views are fully rebound, so the
	 * highlight colours and the click target are reset for every position.
	 */
	public class CategoryListAdapterSub extends BaseAdapter {
		@Override
		public int getCount() {
			int i = 0;
			
			if (finishedReading && categoriesList.size() > 0 && iCategory >= 0 && iCategory < categoriesList.size()) {
				String categoryStr = (String) categoriesList.keySet().toArray()[iCategory];

				i = categoriesList.get(categoryStr).size();
			}

			return i;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row;

			if (null == convertView)
				row = newView(position, parent);
			else
				row = convertView;

			bindView(position, row);

			return row;
		}

		private View newView(int position, ViewGroup parent) {
			return (getLayoutInflater().inflate(R.layout.simple_list_category, parent, false));
		}

		private void bindView(final int position, View row) {
			String subCategoryStr = "";
			
			// Positions out of range bind as blank rows instead of failing.
			if (categoriesList.size() > 0 && iCategory >= 0 && iCategory < categoriesList.size()) {
				String categoryStr = (String) categoriesList.keySet().toArray()[iCategory];
				if (position < categoriesList.get(categoryStr).size())
					subCategoryStr = categoriesList.get(categoryStr).get(position);
			}

			TextView txt1 = (TextView) row.findViewById(R.id.text1);
			TextView txt2 = (TextView) row.findViewById(R.id.text2);
			
			if (txt1 != null && txt2 != null) {
				// The name goes into the first text view and the code into the second.
				if (subCategoryStr.contains(" :: ")) {
					String [] c = subCategoryStr.split(" :: ");
					txt1.setText(c[1]);
					txt2.setText(c[0]);
				} else {
					txt1.setText("");
					txt2.setText("");
				}
			}

			RelativeLayout bg = (RelativeLayout) row.findViewById(R.id.background);
			
			if (position == iSubCategory) {
				bg.setBackgroundColor(getResources().getColor(R.color.cpro_purple));
				
				txt1.setTextColor(Color.WHITE);
				txt2.setTextColor(Color.WHITE);
				
			} else {
				bg.setBackgroundColor(Color.rgb(255, 255, 255));
				
				txt1.setTextColor(Color.BLACK);
				txt2.setTextColor(Color.BLACK);
				
			}
			
			// The listener captures this position, so each bind re-points a recycled row at its
			// new entry.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonSelectedSub(position);
				}
			});
		}
	}
	
	/**
	 * Lists the main category keys in insertion order; tapping a row passes its position to
	 * buttonSelected.
	 */
	public class CategoryListAdapterMain extends BaseAdapter {
		@Override
		public int getCount() {
			return (finishedReading ? categoriesList.size() : 0);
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row;

			if (null == convertView)
				row = newView(position, parent);
			else
				row = convertView;

			bindView(position, row);

			return row;
		}

		private View newView(int position, ViewGroup parent) {
			return (getLayoutInflater().inflate(R.layout.simple_list_category, parent, false));
		}

		private void bindView(final int position, View row) {
			
			String categoryStr = "";
			
			if (position < categoriesList.size())
				categoryStr = (String) categoriesList.keySet().toArray()[position];

			TextView txt1 = (TextView) row.findViewById(R.id.text1);
			TextView txt2 = (TextView) row.findViewById(R.id.text2);
			
			if (txt1 != null && txt2 != null) {
				if (categoryStr.contains(" :: ")) {
					String [] c = categoryStr.split(" :: ");
					txt1.setText(c[1]);
					txt2.setText(c[0]);
				} else {
					txt1.setText("");
					txt2.setText("");
				}
			}

			RelativeLayout bg = (RelativeLayout) row.findViewById(R.id.background);
			
			if (position == iCategory) {
				bg.setBackgroundColor(getResources().getColor(R.color.cpro_purple));
				
				txt1.setTextColor(Color.WHITE);
				txt2.setTextColor(Color.WHITE);
			} else {
				bg.setBackgroundColor(Color.rgb(255, 255, 255));

				txt1.setTextColor(Color.BLACK);
				txt2.setTextColor(Color.BLACK);
			}
			
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonSelected(position);
				}
			});
		}
	}
	
	/**
	 * Commits entry i of the current category. It stores the main and sub names and codes in
	 * Globals.options, appends both to the recent lists, carries over the personals filter, saves
	 * all of it and closes with RESULT_OK. An index out of range makes the call do nothing, so a
	 * dialog answer that comes after the list changed is dropped.
	 */
	public void selectCategory(int i) {
		if (i >= 0 && categoriesList.size() > 0 && iCategory >= 0 && iCategory < categoriesList.size()) {
			String categoryStr = (String) categoriesList.keySet().toArray()[iCategory];
			
			String [] c = categoryStr.split(" :: ");
			
			String catCode = c[0], catName = c[1];
			
			if (i < categoriesList.get(categoryStr).size()) {
				String [] f = categoriesList.get(categoryStr).get(i).split(" :: ");
			
				String subCatCode = f[0];
				String subCatName = f[1];
	
				Globals.options.selectedMainCategory.name = catName;
				Globals.options.selectedMainCategory.code = catCode;
	
				Globals.options.selectedCategory.name = subCatName;
				Globals.options.selectedCategory.code = subCatCode;
				
				Globals.recentCategories.add(new Category(subCatName, subCatCode));
				Globals.recentMainCategories.add(new Category(catName, catCode));

				Globals.FILTERING_IN_PERSONALS = filteringInPersonals;
				
				SettingsGlobals.saveSelectedAndRecentCategories(this);
				
				returnToMainScreen();
			}
		}
	}
	
	public void returnToMainScreen() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("refreshCatLabels", "yes");
		setResult(RESULT_OK, returnIntent);
		
		// State is saved here too, so a committed selection reopens at the same position.
		storeCategorySelectorState();
		
		finish();
	}

	/**
	 * Looks the code up again from the current indices. With no option list the selection commits
	 * unfiltered. Otherwise the list is offered as alert 3 with a "No filtering" cancel button,
	 * each ':' doubled to match the dialog separator, so "a:b" becomes "a::b".
	 */
	private void personalsFilteringAlert() {
		String subCatCode = "";

		if (iSubCategory >= 0 && categoriesList.size() > 0 && iCategory >= 0 && iCategory < categoriesList.size()) {
			String categoryStr = (String) categoriesList.keySet().toArray()[iCategory];
			
			if (iSubCategory < categoriesList.get(categoryStr).size()) {
				subCatCode = categoriesList.get(categoryStr).get(iSubCategory).split(" :: ")[0];
			}
		}
		
		String filterList = Globals.subPersonalsOptions.get(subCatCode);

		if (filterList == null) {
			filteringInPersonals = "";
			selectCategory(iSubCategory);
		} else
			displayAlert(3, "Personals Filtering", filterList.replaceAll(":", "::"), false, "No filtering");
	}
	
	/**
	 * Shows only the descriptions, so abc-:=:-One--::--def-:=:-Two offers One::Two; onDialogDone
	 * maps the chosen text back to its code.
	 */
	private void apartmentsFilteringAlert() {
		String [] subcats = savedSubcatsStr.split("--::--");
		ArrayList<String>sDesc = new ArrayList<String>();
		
		for (int i = 0; i < subcats.length; i++)
			sDesc.add(subcats[i].split("-:=:-")[1]);
		
		displayAlert(4, "Select apartment category", StringUtils.join(sDesc, "::"), false, false);
	}
	
	/**
	 * The numeric id travels in the fragment tag as "alert:<id>" and is parsed back in
	 * onDialogDone to route the answer.
	 */
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}
	
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, String cancelButtonTitle) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, cancelButtonTitle);
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}
	
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		// Confirmed answers: alert 3 stores the chosen filter, alert 4 swaps the apa entry for the
		// picked refinement, and alert 5 swaps in the owner or dealer code; each then commits
		// through selectCategory.
		if (!cancelled && tag.startsWith("alert:")) {

			int alert_id = -1;

			try {
				// A tag without a numeric id leaves alert_id at -1, and the answer is ignored.
				alert_id = Integer.parseInt(tag.split(":")[1]);
			}
			catch (Exception e) {
			}

			if (alert_id >= 0) {
				switch (alert_id) {
					case 3:
						filteringInPersonals = message.toString();
						selectCategory(iSubCategory);
						break;
						
					case 4:
						String[] subcats = savedSubcatsStr.split("--::--");
						ArrayList<String> sDesc = new ArrayList<String>();

						for (int i = 0; i < subcats.length; i++) {
							String desc = subcats[i].split("-:=:-")[1];

							if (desc.equals(message.toString())) {
								String code = subcats[i].split("-:=:-")[0];
								String categoryStr = "";

								if (categoriesList.size() > 0 && iCategory >= 0 && iCategory < categoriesList.size())
									categoryStr = (String) categoriesList.keySet().toArray()[iCategory];
								
								if (categoryStr.length() > 0 && desc.length() > 0 && iSubCategory >= 0 && iSubCategory < categoriesList.get(categoryStr).size()) {
									// The entry is overwritten in categoriesList so that
									// selectCategory reads the refined code; picking One with code
									// abc stores "abc :: apartments : One".
									categoriesList.get(categoryStr).set(iSubCategory, code + " :: apartments : " + desc);
									selectCategory(iSubCategory);
								}
							}
						}

						break;
						
					case 5:
						String [] r = codeLine.split(":");
						String categoryStr = "";
						
						if (categoriesList.size() > 0 && iCategory >= 0 && iCategory < categoriesList.size())
							categoryStr = (String) categoriesList.keySet().toArray()[iCategory];

						// Only a "By Owner" or "By Dealer" answer with a three-part codeLine
						// rewrites the entry; "All" commits the original code. With codeLine
						// x:y:z, By Dealer stores "z :: Name - By Dealer".
						if (message.toString().startsWith("By ") && r.length == 3 && iSubCategory >= 0 && iSubCategory < categoriesList.get(categoryStr).size()) {
							String subCatName = categoriesList.get(categoryStr).get(iSubCategory).split(" :: ")[1];
							
							int item = message.toString().startsWith("By Owner") ? 1 : 2;		// All = 0, By Owner = 1, By Dealer = 2
							
							String s = item == 1 ? " - By Owner" : " - By Dealer";
							
							categoriesList.get(categoryStr).set(iSubCategory, r[item] + " :: " + subCatName + s);
						}
						selectCategory(iSubCategory);
						
						break;
				}
			}
		}

		// A cancelled personals dialog, the "No filtering" button, commits with an empty filter;
		// cancelling any other alert leaves the selector open.
		if (cancelled && tag.startsWith("alert:")) {

			int alert_id = -1;

			try {
				alert_id = Integer.parseInt(tag.split(":")[1]);
			}
			catch (Exception e) {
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
	
	/**
	 * Reads the live scroll position first, then writes iCategory, iSubCategory, top_index and
	 * top_shift as one string, for example 2:-1:5:-12.
	 */
	private void storeCategorySelectorState() {
		top_index = subListView.getFirstVisiblePosition();
        View top_view = subListView.getChildAt(0);
        top_shift = (top_view == null) ? 0 : top_view.getTop();

		String categorySelectorState = iCategory + ":" + iSubCategory + ":" + top_index + ":" + top_shift;
		
		SettingsGlobals.saveCategorySelectorState(this, categorySelectorState);
	}
	
	/**
	 * State that is missing or has fewer than four parts leaves the field defaults. The parts are
	 * read in the order storeCategorySelectorState writes them, and a -1 survives the split
	 * because ':' is the only separator.
	 */
	private void retrieveCategorySelectorState() {
		String categorySelectorState = SettingsGlobals.readCategorySelectorState(this);
		
		if (categorySelectorState.contains(":")) {
			String [] c = categorySelectorState.split(":");
			
			if (c.length >= 4) {
				iCategory = Integer.parseInt(c[0]);
				iSubCategory = Integer.parseInt(c[1]);
				top_index = Integer.parseInt(c[2]);
				top_shift = Integer.parseInt(c[3]);
			}
		}
	}
}
