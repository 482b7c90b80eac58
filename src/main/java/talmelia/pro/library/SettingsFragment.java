/*
 * Builds a search-settings panel at runtime from the parameter records returned by
 * SettingsGlobals.getSearchParameters, and turns the user's choices back into an "&name=value"
 * filtering line. onActivityCreated settles the category codes and the filtering line used for
 * pre-filling. It then routes each record through plotRecord to a block builder (paired toggle
 * buttons, text or min/max fields, sliders, sort buttons, option selectors), and each new block is
 * stacked below the previous one in parametersView. Every builder appends a "type#names#viewIds"
 * entry to presentedOptions, and getSettings walks those entries, reads the views back by id and
 * concatenates the filter. The same class serves a primary panel and a secondary "additional
 * parameters" panel, which exchange their secondary line through Globals.secondaryFilteringLine;
 * dialog results come back through onDialogDone.
 */
package talmelia.pro.library;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Also acts as the click listener for the close controls and as the callback target of the alert
 * dialogs it opens, which get callerSettingsFragment set to this instance.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, OnDialogDoneListener {

	/**
	 * Container that every generated block is added to and where all view lookups by id happen; it
	 * is nulled in onDestroyView, so the builders and getSettings are only meant to run between
	 * onCreateView and onDestroyView.
	 */
	RelativeLayout parametersView;

	SeekBar slider;

	// Settings type
	int type = 0;
	int i_search = -1;

	/**
	 * Id of the most recent block holder. Each block takes lastBlockId + 1000 as its holder id and
	 * gives its children small offsets above that; the starting value 10000 means no block yet, so
	 * the first block gets no BELOW rule and every later block is placed under the previous one.
	 */
	int lastBlockId = 10000;

	// sort by block management
	int selectedSortBy = 0;
	/**
	 * Index into the sort components of the highlighted sort button; index 0 is the default and
	 * adds nothing to the filter.
	 */
	int n_sortByButtons = 0;
	/**
	 * Raw parameter line of the sort record, parsed again by getSettings to map selectedSortBy
	 * back to a field and value.
	 */
	String sortByParameterLine = "";

	/**
	 * Button ids of the "by owner" and "by dealer" toggles, -1 until built; the click handler uses
	 * them so that after a click at least one of the pair stays ticked.
	 */
	int ownerDealerButtonId[] = { -1, -1 };
	/**
	 * Id of the "zip search" toggle, whose ticking goes through the zip dialog instead of a plain
	 * toggle.
	 */
	int zipSearchButtonId = -1;

	/**
	 * Supplies the category codes; falls back to Globals.options when nothing was assigned before
	 * onActivityCreated, and is replaced by a fresh Options in the saved-searches secondary panel.
	 */
	public Options fragmentOptions = null;
	/**
	 * Main and sub-category codes used for every parameter and value lookup in this panel.
	 */
	public String mainCat = "", cat_code = "";
	/**
	 * True for the main panel, false for the additional-parameters panel, which shows the records
	 * from the first ":extra:" record onward.
	 */
	public boolean primaryView = true;

	/**
	 * Filtering line the widgets are pre-filled from; each field's value is read from it through
	 * SettingsGlobals.currentFieldValue.
	 */
	String filteringLine = "";
	/**
	 * Filtering line supplied by the host in saved searches; used in place of the global
	 * per-category line there.
	 */
	public String localFilteringLine = "";

	/**
	 * Id of the additional-parameters label, -1 when that button was not built; the button itself
	 * always has this id minus one.
	 */
	private int additionalParametersButtonLabelId = -1;

	/**
	 * Set by the host when shown in saved searches; it changes where the filtering line and codes
	 * come from, and the sort block is left out.
	 */
	public boolean inSavedSearches = false;
	/**
	 * Expected as "filteringLine###mainCode###categoryCode"; only read by the saved-searches
	 * secondary panel.
	 */
	public String primarySearchSettingsParameters = "";

	/**
	 * Zip distance and code, first read from the filtering line and later replaced by the zip
	 * dialog result; both must be non-empty for the zip filter to be emitted.
	 */
	String zipDistance = "", zipCode = "";

	// Presented options (used to build the final filtering line)
	ArrayList<String> presentedOptions = new ArrayList<String>();
	/**
	 * Maps a toggle title to the fragment it adds when ticked, e.g. the component "field,1,title"
	 * stores "&field=1"; for zip search it holds the template whose DDD and ZZZ are filled in
	 * later.
	 */
	HashMap<String, String> buttonFilteringRecord = new HashMap<String, String>();
	/**
	 * Used as a set (the "1" values are not read) of field names that belong to the secondary
	 * panel; filled only in the primary panel so those fields can be carried over from the
	 * existing filtering line.
	 */
	HashMap<String, String> protectedSecondaryFieldName = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.settings_fragment, container,
				false);

		// Assign layout objects
		parametersView = (RelativeLayout) layout
				.findViewById(R.id.parametersView);

		return layout;
	}

	@Override
	public void onDestroyView() {
		// Releases the container with the view; the builders and getSettings must not run after
		// this.
		parametersView = null;
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Settings
		if (fragmentOptions == null)
			fragmentOptions = Globals.options;

		// Resets the shared secondary line to the "unmodified" marker each time a panel is built,
		// so the primary panel's getSettings falls back to the secondary pairs already in its
		// filtering line unless a secondary panel has published a new line since.
		Globals.secondaryFilteringLine = "unmodified";

		mainCat = fragmentOptions.selectedMainCategory.code;
		// An empty main category code is treated as "sss" for all lookups below.
		if (mainCat.isEmpty())
			mainCat = "sss";

		cat_code = fragmentOptions.selectedCategory.code;

		// General filtering line
		filteringLine = (Globals.FILTERING.get(mainCat) != null) ? Globals.FILTERING
				.get(mainCat) : "";

		// In savedSearches, reset primary settings
		if (inSavedSearches) {
			// Primary mode
			if (primaryView)
				filteringLine = localFilteringLine;
			// Secondary view
			else {
				// Reset state
				fragmentOptions = new Options();
				((Options) fragmentOptions).selectedMainCategory.code = "sss";
				((Options) fragmentOptions).selectedCategory.code = "sss";

				// The secondary panel starts from blank codes and filter, then restores them from
				// primarySearchSettingsParameters when it splits into the expected three parts.
				localFilteringLine = "";

				// Attempt to recover previous settings both from navigation and
				// from
				// localFilteringLine
				String a[] = primarySearchSettingsParameters.split("###");
				// Example: "&a=1###sss###xyz" gives the local filter "&a=1", main code "sss" and
				// category "xyz". Since String.split drops trailing empty parts, an input whose
				// last part is empty yields fewer than three parts and the defaults stay.
				if (a.length == 3) {
					localFilteringLine = a[0];
					((Options) fragmentOptions).selectedMainCategory.code = a[1];
					((Options) fragmentOptions).selectedCategory.code = a[2];
				}

				// Recover category codes
				mainCat = ((Options) fragmentOptions).selectedMainCategory.code;
				// Both codes are read back after the recovery so the parameter lookup below uses
				// the restored category.
				cat_code = ((Options) fragmentOptions).selectedCategory.code;

				// Correct filtering line
				filteringLine = localFilteringLine;
			}
		}

		// Load global settings/secondary list
		String searchParameters = SettingsGlobals.getSearchParameters(cat_code,
				mainCat, false);

		// Flips to false at the first ":extra:" record and never back, splitting the records into
		// primary ones (before it) and secondary ones (that record and all after it).
		boolean intoMainView = true;

		// Global search parameters
		String record[] = searchParameters.split("\n");
		// Three steps run per record in this order: the additional-parameters button is added
		// before the ":general:" record is plotted, which puts it above the owner/dealer row; the
		// record is plotted only when its side matches this panel; and in the primary panel the
		// secondary records have their field names recorded.
		for (String s : record) {
			// Additional parameters button, only when extra parameters exist
			if (s.contains(":general:") && searchParameters.contains(":extra:")) {
				if (primaryView)
					additionalParametersButton();
			}

			// Secondary view starts at ":extra:"
			if (s.contains(":extra:"))
				intoMainView = false;

			// Primary or secondary view
			if (primaryView == intoMainView)
				plotRecord(s);

			// Record secondary fields/buttons fixed names
			if (primaryView && !intoMainView)
				recordSecondaryFieldName(s);
		}

		// Check for additional parameters
		checkAdditionalParametersButtonStatus();

		// Check if we are in SearchResults
		if (getActivity().getClass().toString().contains("SearchResults"))
			((SearchResults) getActivity()).heightAdjustment(true);

		// Check if we are in SavedSearches
		if (getActivity().getClass().toString().contains("SavedSearches"))
			((SavedSearches) getActivity()).heightAdjustment();
	}

	/**
	 * Highlights the additional-parameters button when the current filtering line already sets any
	 * secondary field, so active hidden filters are visible on the main panel.
	 */
	public void checkAdditionalParametersButtonStatus() {
		// Select details button
		String existingSecondaryFilteringLine = extractSecondaryFilteringLine();
		setAdditionalParametersButtonStatus(existingSecondaryFilteringLine
				.isEmpty());
	}

	/**
	 * Finds the label by its stored id and the button at label id minus one, as
	 * additionalParametersButton assigns them; does nothing when the button was never built. false
	 * selects the highlight colours, true restores the default drawable and black text.
	 */
	public void setAdditionalParametersButtonStatus(
			boolean isUnmodifiedAdditionalParameters) {
		// Update additional buttonParameter
		if (additionalParametersButtonLabelId > -1) {
			TextView buttonLabel = (TextView) parametersView
					.findViewById(additionalParametersButtonLabelId);
			Button button = (Button) parametersView
					.findViewById(additionalParametersButtonLabelId - 1);
			if (buttonLabel != null && button != null) {
				if (!isUnmodifiedAdditionalParameters) {
					button.setBackgroundColor(Color.parseColor("#513193"));
					buttonLabel.setTextColor(Color.parseColor("#FFFFFF"));
				} else {
					button.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.btn_front_page));
					buttonLabel.setTextColor(Color.parseColor("#000000"));
				}
			}
		}
	}

	/**
	 * The text before each component's first comma is taken as the field name, e.g.
	 * "field,value,title" records "field".
	 */
	private void recordSecondaryFieldName(String record) {
		String parameterLine = SettingsGlobals.parameterLine(record);
		ArrayList<String> comp = SettingsGlobals
				.parameterLineComponent(parameterLine);
		for (int i = 0; i < comp.size(); i++) {
			String fieldName = comp.get(i).split(",")[0];
			protectedSecondaryFieldName.put(fieldName, "1");
		}
	}

	/**
	 * Dispatches one record to a block builder. The tests run in a fixed order and the first match
	 * wins, so a record containing several keywords goes to the earliest branch; a record matching
	 * none adds nothing. Block titles are the text before "---".
	 */
	private void plotRecord(String record) {
		// Account for cat_code type
		String parameterLine = SettingsGlobals.parameterLine(record);
		ArrayList<String> comp = SettingsGlobals
				.parameterLineComponent(parameterLine);

		if (record.contains(":general:")) {
			displayByOwnerDealer();
		}
		// zip and today parameters
		else if (record.contains("zip::today")) {
			// The part after "---" holds the two filter templates, separated by "::".
			displayZipAndToday(record.split("---")[1]);
		}
		// sort
		else if (record.contains("sort")) {
			// The placeholder entry is added before sortByBlock runs, because sortByBlock takes
			// the last entry as its own and rewrites it.
			if (!inSavedSearches) {
				presentedOptions.add("sort-by#-");
				sortByParameterLine = parameterLine;
				sortByBlock(comp);
			}
		}
		// checkboxes
		else if (record.contains("checkboxes") || record.contains("global")) {
			onOffButtonsBlock(comp);
		}
		// input block (within same line)
		else if (record.contains("=,") || record.endsWith("=")) {
			String title = record.split("---")[0];
			inputBlock(comp, title);
		}
		// numeric sliders
		else if (record.contains("bedrooms") || record.contains("bathrooms")) {
			String title = record.split("---")[0];
			if (record.contains("bedrooms"))
				title = "bedrooms";
			else if (record.contains("bathrooms"))
				title = "bathrooms";
			// Bedrooms and bathrooms get a slider from 0 to 8 labelled "min bedrooms" or "min
			// bathrooms", whatever the record's own title says.
			sliderBlock("min " + title, 8, comp);
		}
		// Selector button
		else if (SettingsGlobals.isSelectorButton(record)) {
			String title = record.split("---")[0];
			optionSelector(comp, title);
		}
	}

	/**
	 * Chooses the layout from the component count: one component gives a single text field; two
	 * components whose first contains "min" give a numeric min/max pair on one row; anything else
	 * gives one text row for each component at even positions (0, 2, 4 ...). Each row adds an
	 * "input#names#-:-" entry whose placeholder doubleInputFieldBlock replaces with the EditText
	 * ids.
	 */
	private void inputBlock(final ArrayList<String> comp, final String title) {

		// Single field
		if (comp.size() == 1) {
			// Field name
			String fieldName = comp.get(0).split(",")[0];
			String currentValue = SettingsGlobals.currentFieldValue(fieldName,
					mainCat, filteringLine);

			// Add to presented options
			presentedOptions.add("input#" + fieldName + ":#-:-");
			// Index of the entry just added, passed on so the builder can write the view ids into
			// it.
			int iOption = presentedOptions.size() - 1;

			// Display
			doubleInputFieldBlock(title, new String[] { fieldName, "" },
					new String[] { currentValue, "" }, iOption, false, false);
		}
		// Min-max fields
		else if (comp.size() == 2 && comp.get(0).contains("min")) {
			// Field names
			String fieldName1 = comp.get(0).split(",")[0];
			String fieldName2 = comp.get(1).split(",")[0];

			// Current values
			String currentValue1 = SettingsGlobals.currentFieldValue(fieldName1,
					mainCat, filteringLine);
			String currentValue2 = SettingsGlobals.currentFieldValue(fieldName2,
					mainCat, filteringLine);

			// Add to presented options
			presentedOptions
					.add("input#" + fieldName1 + ":" + fieldName2 + "#-:-");
			int iOption = presentedOptions.size() - 1;

			// Display
			doubleInputFieldBlock(title, new String[] { fieldName1, fieldName2 },
					new String[] { currentValue1, currentValue2 }, iOption,
					true, true);
		} else {
			for (int i = 0; i < comp.size(); i = i + 2) {
				// Field names
				String fieldName = comp.get(i).split(",")[0];

				// Current values
				String currentValue = SettingsGlobals.currentFieldValue(
						fieldName, mainCat, filteringLine);

				// Add to presented options
				presentedOptions.add("input#" + fieldName + ":#-:-");
				int iOption = presentedOptions.size() - 1;

				// Display
				doubleInputFieldBlock(title, new String[] { fieldName, "" },
						new String[] { currentValue, "" }, iOption, false,
						false);
			}
		}
	}

	/**
	 * Lays out toggle buttons two per row from components of the form "field,value,title". A
	 * component with fewer than three parts, or the empty second slot when the count is odd, gets
	 * an empty title, and doubleButtonsBlock builds no button for it. Example: three valid
	 * components give two rows, the second holding one button.
	 */
	private void onOffButtonsBlock(ArrayList<String> comp) {
		// Two checkboxes per row
		for (int i = 0; i < comp.size(); i += 2) {
			boolean[] buttonChecked = new boolean[2];
			String[] buttonTitle = new String[2];
			for (int j = 0; j < 2; j++) {
				String[] a = null;
				if (i + j < comp.size())
					a = comp.get(i + j).split(",");

				boolean valid_button = false;
				if (a != null && a.length > 2) {
					String fieldName = a[0];
					String currentValue = SettingsGlobals.currentFieldValue(
							fieldName, mainCat, filteringLine);
					// Ticked only when the filtering line currently holds exactly this component's
					// value for the field.
					buttonChecked[j] = currentValue.equals(a[1]) ? true : false;
					buttonTitle[j] = a[2];

					// Rectify label
					if (buttonTitle[j].equals("search titles only"))
						buttonTitle[j] = "search titles";

					valid_button = true;

					// Re-create button filtering string
					String buttonRecord = "&" + fieldName + "=" + a[1];
					// Keyed by the displayed title after the relabel above, because getSettings
					// looks the fragment up by the title stored in presentedOptions; two toggles
					// with the same title share one entry, the later one winning.
					buttonFilteringRecord.put(buttonTitle[j], buttonRecord);
				}

				if (!valid_button) {
					buttonChecked[j] = false;
					buttonTitle[j] = "";
				}
			}

			// Add to presented options
			presentedOptions.add("checkbox#" + buttonTitle[0] + ":"
					+ buttonTitle[1] + "#-:-");
			int iOption = presentedOptions.size() - 1;

			// Display
			doubleButtonsBlock(buttonTitle, buttonChecked, iOption);
		}
	}

	/**
	 * Shown only when Globals.ownerDealerCode returns a colon-separated list for the category. The
	 * category code is compared with every part after the first: a match at position 1 preselects
	 * "by owner", at position 2 "by dealer", and any other result leaves both unticked. Example:
	 * for a list A:B:C and category B, "by owner" starts ticked.
	 */
	private void displayByOwnerDealer() {
		// Determine by owner - dealer settings
		String ownerDealerCodes = Globals.ownerDealerCode(cat_code);
		if (ownerDealerCodes.contains(":")) {
			int i_rule = 0;
			String subCodes[] = ownerDealerCodes.split(":");
			for (int j = 1; j < subCodes.length; j++) {
				if (cat_code.equals(subCodes[j]))
					i_rule = j;
			}

			boolean selected1 = false, selected2 = false;
			if (i_rule == 1)
				selected1 = true;
			else if (i_rule == 2)
				selected2 = true;

			// Add to presented options (in field name already there)
			presentedOptions.add("checkbox#by owner:by dealer#-:-");
			int iOption = presentedOptions.size() - 1;

			// Display
			doubleButtonsBlock(new String[] { "by owner", "by dealer" },
					new boolean[] { selected1, selected2 }, iOption);
		}

	}

	/**
	 * Expects two filter templates split by "::", the first carrying the radius and postal fields.
	 * With "&search_radius=DDD&postal=ZZZ", splitting on "=" gives "&search_radius", "DDD&postal"
	 * and "ZZZ", so the first name is "search_radius" and the second, taken after the "&" of the
	 * middle part, is "postal". A first template without that shape throws on the index lookup and
	 * the whole block is dropped.
	 */
	private void displayZipAndToday(String paramLine) {
		// Generate zip code search filtering and check zip code and zip code
		// distance
		String recordData[] = paramLine.split("::");
		// "&search_radius=DDD&postal=ZZZ" - "&min_updated_date=today" - "zip
		// and date",
		if (recordData.length == 2) {
			String fieldName1a = recordData[0].split("=")[0].replace("&", "");

			String fieldName1b = "";
			try {
				fieldName1b = recordData[0].split("=")[1].split("&")[1];
			} catch (Exception E) {
				// Malformed zip record
				return;
			}

			// Field name of the second template, e.g. "min_updated_date" from
			// "&min_updated_date=today".
			String fieldName2 = recordData[1].split("=")[0].replace("&", "");

			// Find preliminary values
			zipDistance = SettingsGlobals.currentFieldValue(fieldName1a,
					mainCat, filteringLine);
			zipCode = SettingsGlobals.currentFieldValue(fieldName1b, mainCat,
					filteringLine);
			String currentValue2 = SettingsGlobals.currentFieldValue(fieldName2,
					mainCat, filteringLine);

			// Set values per display management
			String title1 = "zip search";
			String title2 = "posted today";

			// Add to record
			buttonFilteringRecord.put(title1, recordData[0]);
			// Templates are stored unfilled; getSettings fills DDD and ZZZ from zipDistance and
			// zipCode when it reads the settings.
			buttonFilteringRecord.put(title2, recordData[1]);

			// Determine initial values
			boolean selected1 = (zipDistance.length() > 0 && zipCode.length() > 0) ? true
					: false;
			boolean selected2 = (currentValue2.length() > 0) ? true : false;

			// Add to presented options
			presentedOptions.add("checkbox#" + title1 + ":" + title2 + "#-:-");
			int iOption = presentedOptions.size() - 1;

			// Display
			doubleButtonsBlock(new String[] { title1, title2 }, new boolean[] {
					selected1, selected2 }, iOption);
		}
	}

	/**
	 * Closes only when the host activity's class name contains "Settings"; under any other host
	 * these clicks do nothing.
	 */
	@Override
	public void onClick(View v) {
		// Close settings from the close button or the underlayer
		if ((v.getId() == R.id.closeSettings || v.getId() == R.id.underLayer)
				&& getActivity().getClass().toString().contains("Settings"))
			((Settings) getActivity()).closeSettings();
	}

	/**
	 * Adds a full-width button labelled "additional parameters" as a block of its own; the
	 * underlay is blockId + 1, the button blockId + 2 and the label blockId + 3, and the gap of
	 * one between button and label is what setAdditionalParametersButtonStatus depends on.
	 */
	private void additionalParametersButton() {
		int previousId = lastBlockId;
		// General block id
		int blockId = lastBlockId + 1000;
		lastBlockId = blockId;

		// Converts dp to pixels with rounding, e.g. density 1.5 gives (int)(7.5 + 0.5) = 8.
		int spacing5dp = (int) (5 * Globals.density + 0.5f);
		int btnHeight40dp = (int) (40 * Globals.density + 0.5f);

		// parameterBlock
		RelativeLayout blockHolder = new RelativeLayout(getActivity());
		blockHolder.setId(blockId);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (previousId != 10000)
			lp.addRule(RelativeLayout.BELOW, previousId);
		blockHolder.setLayoutParams(lp);
		parametersView.addView(blockHolder);

		// Button underlay
		RelativeLayout buttonUnderlay = new RelativeLayout(getActivity());
		buttonUnderlay.setId(blockId + 1);
		RelativeLayout.LayoutParams buttonUnderlayLP = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonUnderlay.setGravity(Gravity.CENTER);
		buttonUnderlay.setPadding(spacing5dp, spacing5dp, spacing5dp,
				spacing5dp);
		buttonUnderlay.setLayoutParams(buttonUnderlayLP);
		blockHolder.addView(buttonUnderlay);

		// Button
		Button button = new Button(getActivity());
		button.setId(blockId + 2);
		RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, btnHeight40dp);
		button.setLayoutParams(buttonLP);
		button.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_front_page));
		buttonUnderlay.addView(button);

		// Open secondary settings
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View btn) {
				openSecondarySettingsView();
			}
		});

		// Button label
		TextView buttonLabel = new TextView(getActivity());
		buttonLabel.setId(blockId + 3);
		RelativeLayout.LayoutParams buttonLabelLP = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonLabelLP.addRule(RelativeLayout.CENTER_VERTICAL);
		buttonLabelLP.setMargins(spacing5dp, 0, spacing5dp, 0);
		buttonLabel.setGravity(Gravity.CENTER);
		buttonLabel.setLayoutParams(buttonLabelLP);
		buttonLabel.setSingleLine();
		buttonLabel.setTextColor(Color.parseColor("#000000"));
		buttonLabel.setTextSize(14);
		buttonLabel.setText("additional parameters");
		buttonUnderlay.addView(buttonLabel);

		// Save button label id for processing access (additional parameters
		// button only)
		additionalParametersButtonLabelId = buttonLabel.getId();
	}

	/**
	 * Asks the host activity to reveal the secondary panel; the host's class must equal one of
	 * these three exactly, otherwise the click does nothing.
	 */
	private void openSecondarySettingsView() {
		// Open new settings view
		if (getActivity().getClass().equals(Settings.class)) {
			Settings parent = (Settings) getActivity();
			parent.revealSecondaryView();
		} else if (getActivity().getClass().equals(SearchResults.class)) {
			SearchResults parent = (SearchResults) getActivity();
			parent.revealSecondaryView();
		} else if (getActivity().getClass().equals(SavedSearches.class)) {
			SavedSearches parent = (SavedSearches) getActivity();
			parent.revealSecondaryView();
		}
	}

	/**
	 * Builds one button that opens a list dialog for a single-field choice. The list starts with
	 * "any <title>" followed by each component's description in order, joined by "::" as the
	 * dialog message. The label shows the description whose value matches the current one, or else
	 * the plain title, and is highlighted only in the first case. The entry
	 * "selector#field#labelId" lets multiOptionSelected and getSettings find the label later.
	 */
	private void optionSelector(final ArrayList<String> comp, final String title) {
		int previousId = lastBlockId;

		// General block id
		int blockId = lastBlockId + 1000;
		lastBlockId = blockId; // Allow for 1000 components within same block

		final String fieldName = comp.get(0).split(",")[0];

		// Current value
		String currentValue = SettingsGlobals.currentFieldValue(fieldName,
				mainCat, filteringLine);

		// Find label for current value/encode options
		String currentTitle = "";
		// Encode options and identify currentTitle
		final ArrayList<String> d = new ArrayList<String>();
		// Add any
		d.add("any " + title);
		// Add rest
		for (int i = 0; i < comp.size(); i++) {
			String a[] = comp.get(i).split(",");

			String description = "";
			if (a.length > 2)
				description = a[2];
			d.add(description);

			// Every component needs a value after its first comma here; when several share the
			// current value, the last one's description is shown.
			if (a[1].equals(currentValue))
				currentTitle = description;
		}
		final String descriptionList = StringUtils.join(d, "::");

		int spacing5dp = (int) (5 * Globals.density + 0.5f);
		int btnHeight40dp = (int) (40 * Globals.density + 0.5f);

		// parameterBlock
		RelativeLayout blockHolder = new RelativeLayout(getActivity());
		blockHolder.setId(blockId);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (previousId != 10000)
			lp.addRule(RelativeLayout.BELOW, previousId);
		blockHolder.setLayoutParams(lp);
		parametersView.addView(blockHolder);

		// Button underlay
		RelativeLayout buttonUnderlay = new RelativeLayout(getActivity());
		buttonUnderlay.setId(blockId + 1);
		RelativeLayout.LayoutParams buttonUnderlayLP = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonUnderlay.setGravity(Gravity.CENTER);
		buttonUnderlay.setPadding(spacing5dp, spacing5dp, spacing5dp,
				spacing5dp);
		buttonUnderlay.setLayoutParams(buttonUnderlayLP);
		blockHolder.addView(buttonUnderlay);

		// Button
		Button button = new Button(getActivity());
		button.setId(blockId + 2);
		RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, btnHeight40dp);
		button.setLayoutParams(buttonLP);
		button.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_front_page));
		buttonUnderlay.addView(button);

		// Open option selector
		final String s = title;
		// The dialog title is the upper-cased block title; onDialogDone hands it back, and
		// multiOptionSelected matches records by upper-casing their titles the same way.
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View btn) {
				// Display alert with text options
				displayAlert(1, s.toUpperCase(Locale.US), descriptionList,
						false, "Cancel");
			}
		});

		// Button label
		TextView buttonLabel = new TextView(getActivity());
		buttonLabel.setId(blockId + 3);
		RelativeLayout.LayoutParams buttonLabelLP = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonLabelLP.addRule(RelativeLayout.CENTER_VERTICAL);
		buttonLabelLP.setMargins(spacing5dp, 0, spacing5dp, 0);
		buttonLabel.setGravity(Gravity.CENTER);
		buttonLabel.setLayoutParams(buttonLabelLP);
		buttonLabel.setSingleLine();
		buttonLabel.setTextColor(Color.parseColor("#000000"));
		buttonLabel.setTextSize(14);
		buttonLabel
				.setText((!currentTitle.isEmpty()) ? currentTitle : (title));
		buttonUnderlay.addView(buttonLabel);

		// Visual feedback
		if (!currentTitle.isEmpty()) {
			button.setBackgroundColor(Color.parseColor("#513193"));
			buttonLabel.setTextColor(Color.parseColor("#FFFFFF"));
		} else {
			button.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_front_page));
			buttonLabel.setTextColor(Color.parseColor("#000000"));
		}

		// Add to presented options
		presentedOptions.add("selector#" + fieldName + "#" + buttonLabel.getId());
	}

	/**
	 * Applies a choice from the selector dialog. It finds the field name of the selector record
	 * whose upper-cased title equals the dialog title, then the presentedOptions entry for that
	 * field, and puts the chosen text on its label. The button is found at label id minus one;
	 * text beginning with "any " restores the default look, any other text is highlighted.
	 * getSettings later matches this label text against the component descriptions, so the "any"
	 * text adds no filter.
	 */
	private void multiOptionSelected(String title, String value) {
		// Identify option
		String searchParameters = SettingsGlobals.getSearchParameters(cat_code,
				mainCat, false);
		String fieldName = "";
		for (String record : searchParameters.split("\n")) {
			String record_title = record.split("---")[0];
			if (record_title.toUpperCase(Locale.US).equals(title)) {
				if (SettingsGlobals.isSelectorButton(record)) {
					String parameterLine = SettingsGlobals
							.parameterLine(record);
					ArrayList<String> comp = SettingsGlobals
							.parameterLineComponent(parameterLine);
					fieldName = comp.get(0).split(",")[0];
				}
			}
		}

		// Process accordingly
		int n_po = presentedOptions.size();
		for (int i = 0; i < n_po; i++) {
			if (presentedOptions.get(i)
					.startsWith("selector#" + fieldName)) {
				// Selector entries have three parts: "selector", the field name and the label id.
				String a[] = presentedOptions.get(i).split("#");
				if (a.length == 3) {
					String buttonLabelIdStr = a[2];
					int buttonLabelId = -1;
					try {
						buttonLabelId = Integer.parseInt(buttonLabelIdStr);
					} catch (Exception E) {
					}

					// Modify button label and color
					if (buttonLabelId > -1) {
						final TextView buttonLabel = (TextView) parametersView
								.findViewById(buttonLabelId);
						final Button button = (Button) parametersView
								.findViewById(buttonLabelId - 1);
						if (buttonLabel != null && button != null) {
							buttonLabel.setText(value);
							if (!value.startsWith("any ")) {
								button.setBackgroundColor(Color
										.parseColor("#513193"));
								buttonLabel.setTextColor(Color
										.parseColor("#FFFFFF"));
							} else {
								button.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.btn_front_page));
								buttonLabel.setTextColor(Color
										.parseColor("#000000"));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds one row of two toggle buttons. Within the block the left slot uses offsets 2 to 7
	 * (holder, underlay, button, tick, cross, label) and the right slot the same plus ten. The
	 * tick sits one id above its button and the cross two above, which setCheckmarkButton and
	 * getSettings depend on. An empty title leaves its slot without a button and with reference id
	 * "0".
	 */
	private void doubleButtonsBlock(final String[] buttonTitle,
			boolean[] buttonChecked, int iOption) {
		// More than 2 buttons are assumed not to occur

		if (buttonTitle.length == 2) {
			int previousId = lastBlockId;
			// General block id
			final int blockId = lastBlockId + 1000;
			lastBlockId = blockId; // Allow for 1000 components within same
									// block

			int spacing2dp = (int) (2 * Globals.density + 0.5f);
			int spacing5dp = (int) (5 * Globals.density + 0.5f);
			int btnHeight36dp = (int) (36 * Globals.density + 0.5f);
			int labelSize38dp = (int) (38 * Globals.density + 0.5f);
			int btnHeight40dp = (int) (40 * Globals.density + 0.5f);

			// parameterBlock
			RelativeLayout blockHolder = new RelativeLayout(getActivity());
			blockHolder.setId(blockId);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			if (previousId != 10000)
				lp.addRule(RelativeLayout.BELOW, previousId);
			blockHolder.setLayoutParams(lp);
			parametersView.addView(blockHolder);

			// Linear layout
			LinearLayout blockLinearLayout = new LinearLayout(getActivity());
			blockLinearLayout.setId(blockId + 1);
			LayoutParams lpLL = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			blockLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			blockLinearLayout.setLayoutParams(lpLL);
			blockHolder.addView(blockLinearLayout);

			String referenceId[] = new String[2];
			referenceId[0] = "0";
			referenceId[1] = "0";

			// Left or right button
			for (int iB = 0; iB < 2; iB++) {
				// Button holder
				LinearLayout buttonHolder = new LinearLayout(getActivity());
				buttonHolder.setId(blockId + 2 + (iB * 10) + 0);
				LinearLayout.LayoutParams buttonHolderLP = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
						1);
				buttonHolder.setLayoutParams(buttonHolderLP);
				buttonHolder.setPadding(spacing5dp, spacing5dp, spacing5dp,
						spacing5dp);
				blockLinearLayout.addView(buttonHolder);

				// ButtonUnderlay
				RelativeLayout buttonUnderlay = new RelativeLayout(
						getActivity());
				buttonUnderlay.setId(blockId + 2 + (iB * 10) + 1);
				RelativeLayout.LayoutParams buttonUnderlayLP = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				buttonUnderlay.setGravity(Gravity.CENTER);
				buttonUnderlay.setLayoutParams(buttonUnderlayLP);
				buttonHolder.addView(buttonUnderlay);

				if (!buttonTitle[iB].isEmpty()) {
					// Button
					Button button = new Button(getActivity());
					button.setId(blockId + 2 + (iB * 10) + 2);
					RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, btnHeight40dp);
					button.setLayoutParams(buttonLP);
					button.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.btn_front_page));
					buttonUnderlay.addView(button);

					// Bind click to button
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View btn) {
							// The toggle state is the visibility of the tick, found one id above
							// the clicked button.
							RelativeLayout buttonUnderlay = (RelativeLayout) btn
									.getParent();
							int btnId = btn.getId();
							ImageView buttonIcon = (ImageView) buttonUnderlay
									.findViewById(btnId + 1);
							// Ticking zip search is not done here: it opens the zip dialog with
							// the current code and distance, and onDialogDone ticks it once valid
							// values come back. Unticking it, and clicking any other toggle, flips
							// the state directly.
							boolean isChecked = (buttonIcon.getVisibility() == View.VISIBLE) ? true
									: false;

							// Check if we are toggling zip search, if we are
							// trying to go from unchecked to checked, perform
							// popup to request ZIP and radius
							if (btnId == zipSearchButtonId && !isChecked)
								displayAlert(22, zipCode + "::" + zipDistance,
										R.layout.zip_settings, false, false);
							// Else toggle button
							else {
								// If unchecked, mark as checked and viceversa
								isChecked = (!isChecked) ? true : false;

								setCheckmarkButton(btnId, isChecked);

								// by dealer/owner
								int companionButtonId = -1;
								// Unticking one of the owner/dealer pair forces the other on, so
								// after any click at least one of the two is ticked; ticking
								// leaves the companion as it is.
								if (btnId == ownerDealerButtonId[0])
									companionButtonId = ownerDealerButtonId[1];
								if (btnId == ownerDealerButtonId[1])
									companionButtonId = ownerDealerButtonId[0];
								if (!isChecked && companionButtonId != -1)
									setCheckmarkButton(companionButtonId, true);
							}
						}
					});

					// Reference ids
					referenceId[iB] = "" + button.getId();

					// Do we have a distinct button for determining owner/dealer
					if (buttonTitle[iB].equals("by owner"))
						ownerDealerButtonId[0] = button.getId();
					if (buttonTitle[iB].equals("by dealer"))
						ownerDealerButtonId[1] = button.getId();
					if (buttonTitle[iB].equals("zip search"))
						zipSearchButtonId = button.getId();

					// Button check
					ImageView buttonIcon = new ImageView(getActivity());
					buttonIcon.setId(blockId + 2 + (iB * 10) + 3);
					RelativeLayout.LayoutParams buttonIconLP = new RelativeLayout.LayoutParams(
							btnHeight36dp, btnHeight36dp);
					buttonIconLP.addRule(RelativeLayout.CENTER_VERTICAL);
					buttonIconLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					buttonIconLP.setMargins(0, 0, spacing2dp, 0);
					buttonIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.icn_tick2_purple));
					buttonIcon.setLayoutParams(buttonIconLP);
					buttonIcon
							.setVisibility((buttonChecked[iB]) ? View.VISIBLE
									: View.INVISIBLE);
					buttonUnderlay.addView(buttonIcon);

					// Button cross
					ImageView buttonIconX = new ImageView(getActivity());
					buttonIconX.setId(blockId + 2 + (iB * 10) + 4);
					buttonIconX.setImageDrawable(getResources().getDrawable(
							R.drawable.icn_xsmall_gray));
					// The cross reuses the tick's layout params, so both icons sit in the same
					// spot and exactly one of them is visible.
					buttonIconX.setLayoutParams(buttonIconLP);
					buttonIconX
							.setVisibility((buttonChecked[iB]) ? View.INVISIBLE
									: View.VISIBLE);
					buttonUnderlay.addView(buttonIconX);

					// Button label
					TextView buttonLabel = new TextView(getActivity());
					buttonLabel.setId(blockId + 2 + (iB * 10) + 5);
					RelativeLayout.LayoutParams buttonLabelLP = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					buttonLabelLP.addRule(RelativeLayout.CENTER_VERTICAL);
					// The wide right margin keeps the label clear of the icons at the button's
					// right edge.
					buttonLabelLP.setMargins(spacing5dp, 0, labelSize38dp, 0);
					buttonLabel.setGravity(Gravity.CENTER);
					buttonLabel.setLayoutParams(buttonLabelLP);
					buttonLabel.setSingleLine();
					buttonLabel.setTextColor(Color.parseColor("#000000"));
					buttonLabel.setTextSize(14);
					buttonLabel.setText(buttonTitle[iB]);
					buttonUnderlay.addView(buttonLabel);
				}
			}

			// Replaces the "-:-" placeholder of this row's entry with both button ids, e.g.
			// "checkbox#by owner:by dealer#11004:11014" for a block at 11000.
			String r[] = presentedOptions.get(iOption).split("#");
			String textFields = referenceId[0] + ":" + referenceId[1];
			presentedOptions.set(iOption, r[0] + "#" + r[1] + "#" + textFields);
		}
	}

	/**
	 * Shows the tick and hides the cross for a ticked state, the reverse otherwise, using the
	 * offsets of one and two above the button id; an id with no matching button in the container
	 * is ignored.
	 */
	private void setCheckmarkButton(int btnId, boolean isChecked) {
		Button button = (Button) parametersView.findViewById(btnId);
		if (button != null) {
			RelativeLayout buttonUnderlay = (RelativeLayout) button.getParent();
			ImageView buttonIcon = (ImageView) buttonUnderlay
					.findViewById(btnId + 1);
			ImageView buttonIconX = (ImageView) buttonUnderlay
					.findViewById(btnId + 2);

			// Set/unset button
			buttonIcon.setVisibility((isChecked) ? View.VISIBLE
					: View.INVISIBLE);
			buttonIconX
					.setVisibility((!isChecked) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Reads the state the same way the click handler and getSettings do: ticked means the icon one
	 * id above the button is visible.
	 */
	@SuppressWarnings("unused")
	private boolean isCheckmarkButtonChecked(int btnId) {
		Button button = (Button) parametersView.findViewById(btnId);
		boolean isChecked = false;
		if (button != null) {
			RelativeLayout buttonUnderlay = (RelativeLayout) button.getParent();
			ImageView buttonIcon = (ImageView) buttonUnderlay
					.findViewById(btnId + 1);
			isChecked = (buttonIcon.getVisibility() == View.VISIBLE) ? true
					: false;
		}
		return isChecked;
	}

	/**
	 * Builds a labelled row with up to two EditTexts; an empty field name leaves its slot empty
	 * with reference id "0". numeric switches to a number keyboard and minMax adds "min"/"max"
	 * hints. Within the block the label is +1, the row containers +2 and +3, and the field for
	 * slot n is at +7 + 10n.
	 */
	private void doubleInputFieldBlock(final String title,
			final String[] fieldName, String currentValue[], int iOption,
			boolean numeric, boolean minMax) {
		// More than 2 fields are assumed not to occur

		if (fieldName.length == 2) {
			int previousId = lastBlockId;
			// General block id
			final int blockId = lastBlockId + 1000;
			lastBlockId = blockId; // Allow for 1000 components within same
									// block

			int spacing5dp = (int) (5 * Globals.density + 0.5f);

			// parameterBlock
			RelativeLayout blockHolder = new RelativeLayout(getActivity());
			blockHolder.setId(blockId);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			if (previousId != 10000)
				lp.addRule(RelativeLayout.BELOW, previousId);
			blockHolder.setLayoutParams(lp);
			parametersView.addView(blockHolder);

			// Input label
			TextView inputLabel = new TextView(getActivity());
			inputLabel.setId(blockId + 1);
			LayoutParams inputLabelLP = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			inputLabelLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			inputLabelLP.addRule(RelativeLayout.CENTER_VERTICAL);
			inputLabelLP.setMargins(spacing5dp, 0, spacing5dp, 0);
			inputLabel.setLayoutParams(inputLabelLP);
			inputLabel.setSingleLine();
			inputLabel.setTextColor(Color.parseColor("#000000"));
			inputLabel.setTextSize(15);
			inputLabel.setText(title);
			blockHolder.addView(inputLabel);

			// ButtonUnderlay
			RelativeLayout buttonUnderlay = new RelativeLayout(getActivity());
			buttonUnderlay.setId(blockId + 2);
			RelativeLayout.LayoutParams uLP = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			uLP.addRule(RelativeLayout.CENTER_VERTICAL);
			uLP.addRule(RelativeLayout.RIGHT_OF, inputLabel.getId());
			buttonUnderlay.setLayoutParams(uLP);
			blockHolder.addView(buttonUnderlay);

			// Linear layout
			LinearLayout blockLinearLayout = new LinearLayout(getActivity());
			blockLinearLayout.setId(blockId + 3);
			LayoutParams lpLL = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			blockLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			blockLinearLayout.setLayoutParams(lpLL);
			buttonUnderlay.addView(blockLinearLayout);

			String referenceId[] = new String[2];
			referenceId[0] = "0";
			referenceId[1] = "0";

			// Left or right field
			for (int iB = 0; iB < 2; iB++) {
				if (!fieldName[iB].isEmpty()) {
					// Input holder
					LinearLayout inputHolder = new LinearLayout(getActivity());
					inputHolder.setId(blockId + 4 + (iB * 10) + 0);
					LinearLayout.LayoutParams inputHolderLP = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT, 1);
					inputHolder.setLayoutParams(inputHolderLP);
					inputHolder.setPadding(spacing5dp, spacing5dp, spacing5dp,
							spacing5dp);
					blockLinearLayout.addView(inputHolder);

					// Input underlay
					RelativeLayout inputUnderlay = new RelativeLayout(
							getActivity());
					inputUnderlay.setId(blockId + 4 + (iB * 10) + 1);
					RelativeLayout.LayoutParams inputUnderlayLP = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					inputUnderlay.setGravity(Gravity.CENTER);
					inputUnderlay.setLayoutParams(inputUnderlayLP);
					inputHolder.addView(inputUnderlay);

					// EditText field
					EditText input = new EditText(getActivity());
					input.setId(blockId + 4 + (iB * 10) + 3);
					final RelativeLayout.LayoutParams inputLP = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					inputLP.addRule(RelativeLayout.CENTER_VERTICAL);
					inputLP.addRule(RelativeLayout.RIGHT_OF, inputLabel.getId());
					input.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.btn_front_page));
					input.setGravity(Gravity.CENTER);
					input.setLayoutParams(inputLP);
					input.setPadding(spacing5dp, spacing5dp, spacing5dp,
							spacing5dp);
					input.setTextColor(Color.parseColor("#000000"));
					input.setTextSize(17);
					input.setInputType((numeric) ? InputType.TYPE_CLASS_NUMBER
							: InputType.TYPE_CLASS_TEXT);
					if (minMax)
						input.setHint((iB == 0) ? "min" : "max");
					input.setText(currentValue[iB]);
					inputUnderlay.addView(input);

					// Reference ids
					referenceId[iB] = "" + input.getId();
				}
			}

			// Fills the entry's placeholder with the EditText ids, e.g. "input#f1:f2#12007:12017"
			// for a block at 12000.
			String r[] = presentedOptions.get(iOption).split("#");
			String textFields = referenceId[0] + ":" + referenceId[1];
			presentedOptions.set(iOption, r[0] + "#" + r[1] + "#" + textFields);
		}
	}

	/**
	 * Builds a label, a value readout and a SeekBar from 0 to maxValue for one numeric field. The
	 * start value is the current field value, 0 when it does not parse as an integer, capped at
	 * maxValue: "12" with a maximum of 8 shows 8. The readout sits at slider id minus one, which
	 * the change listener uses to keep it in step.
	 */
	private void sliderBlock(final String title, int maxValue,
			ArrayList<String> comp) {
		int previousId = lastBlockId;
		// General block id
		int blockId = lastBlockId + 1000;
		lastBlockId = blockId; // Allow for 1000 elements within same block

		// Field name
		final String fieldName = comp.get(0).split(",")[0];

		// Current value
		String currentValue = SettingsGlobals.currentFieldValue(fieldName,
				mainCat, filteringLine);
		int value = 0;
		try {
			value = Integer.parseInt(currentValue);
		} catch (Exception E) {
		}
		if (value > maxValue)
			value = maxValue;

		int spacing5dp = (int) (5 * Globals.density + 0.5f);
		int edgeInsets15dp = (int) (15 * Globals.density + 0.5f);

		// parameterBlock
		RelativeLayout blockHolder = new RelativeLayout(getActivity());
		blockHolder.setId(blockId);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (previousId != 10000)
			lp.addRule(RelativeLayout.BELOW, previousId);
		blockHolder.setLayoutParams(lp);
		blockHolder.setPadding(spacing5dp, spacing5dp, spacing5dp, spacing5dp);
		parametersView.addView(blockHolder);

		// Text description
		TextView description = new TextView(getActivity());
		description.setId(blockId + 1);
		RelativeLayout.LayoutParams descriptionLP = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		descriptionLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		descriptionLP.addRule(RelativeLayout.CENTER_VERTICAL);
		descriptionLP.setMargins(spacing5dp, 0, 0, 0);
		description.setLayoutParams(descriptionLP);
		description.setSingleLine();
		description.setTextColor(Color.parseColor("#000000"));
		description.setTextSize(15);
		description.setText(title);
		blockHolder.addView(description);

		// Actual value
		TextView valueField = new TextView(getActivity());
		valueField.setId(blockId + 2);
		RelativeLayout.LayoutParams valueFieldLP = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		valueFieldLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		valueFieldLP.addRule(RelativeLayout.CENTER_VERTICAL);
		valueFieldLP.setMargins(0, 0, spacing5dp, 0);
		valueField.setLayoutParams(valueFieldLP);
		valueField.setSingleLine();
		valueField.setTextColor(Color.parseColor("#000000"));
		valueField.setTextSize(20);
		valueField.setText("" + value);
		blockHolder.addView(valueField);

		// Slider bar
		SeekBar slider = new SeekBar(getActivity());
		slider.setMax(maxValue);
		slider.setId(blockId + 3);
		RelativeLayout.LayoutParams sliderLP = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		sliderLP.addRule(RelativeLayout.RIGHT_OF, description.getId());
		sliderLP.addRule(RelativeLayout.LEFT_OF, valueField.getId());
		sliderLP.addRule(RelativeLayout.CENTER_VERTICAL);
		sliderLP.setMargins(edgeInsets15dp, 0, edgeInsets15dp, 0);
		slider.setLayoutParams(sliderLP);
		slider.setProgressDrawable(getResources().getDrawable(
				R.drawable.seek_bar));
		Drawable d = getResources().getDrawable(R.drawable.seek_bar_thumb_active);
		d.setBounds(new Rect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()));
		slider.setThumb(d);
		slider.setThumbOffset(0);
		blockHolder.addView(slider);

		// Current slider value
		slider.setProgress(value);

		// Bind view
		slider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// The view at sliderId - 1 is the value readout (blockId + 2); it is updated on every
			// change, including the initial setProgress.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Update the value field accordingly
				RelativeLayout blockHolder = (RelativeLayout) seekBar
						.getParent();
				int sliderId = seekBar.getId();
				TextView description = (TextView) (TextView) blockHolder
						.findViewById(sliderId - 1);
				description.setText("" + progress);
			}
		});

		// Add to presented options
		presentedOptions.add("slider#" + fieldName + "#" + slider.getId());
	}

	/**
	 * Builds one sort button per component, labelled with each component's third part. It takes
	 * the "sort-by#-" entry plotRecord has just added as the last element and rewrites it to
	 * "sort-by#blockId". The current value of component 0's field picks the selected button,
	 * defaulting to the first.
	 */
	private void sortByBlock(final ArrayList<String> comp) {

		// With no components no block is built and the entry stays "sort-by#-"; getSettings then
		// resets selectedSortBy to 0 and adds nothing.
		if (comp.size() == 0)
			return;

		// One sortBy button per component
		n_sortByButtons = comp.size();

		// Presented option index
		int iOption = presentedOptions.size() - 1;

		int previousId = lastBlockId;
		// General block id
		final int blockId = lastBlockId + 1000;
		lastBlockId = blockId; // Allow for 1000 elements within same block

		int spacing5dp = (int) (5 * Globals.density + 0.5f);
		int btnHeight40dp = (int) (40 * Globals.density + 0.5f);

		// Options
		ArrayList<String> sortTitle = new ArrayList<String>();
		for (int i = 0; i < comp.size(); i++) {
			String a[] = comp.get(i).split(",");
			sortTitle.add((a.length > 2 && !a[2].isEmpty()) ? a[2] : "");
		}

		// Element 0 is the sortBy field
		String sortFieldName = comp.get(0).split(",")[0];
		String currentSortValue = SettingsGlobals.currentFieldValue(
				sortFieldName, mainCat, filteringLine);

		// Current value
		int selected_button = 0; // Defaults to comp.get(0)
		// A later match overrides an earlier one; components without a value part compare as the
		// empty string.
		if (!currentSortValue.isEmpty())
			for (int i = 0; i < comp.size(); i++)
				if (((comp.get(i).split(",").length > 1) ? comp.get(i).split(
						",")[1] : "").equals(currentSortValue))
					selected_button = i;

		// parameterBlock
		RelativeLayout blockHolder = new RelativeLayout(getActivity());
		blockHolder.setId(blockId);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (previousId != 10000)
			lp.addRule(RelativeLayout.BELOW, previousId);
		blockHolder.setLayoutParams(lp);
		blockHolder.setPadding(spacing5dp, spacing5dp, spacing5dp, spacing5dp);
		parametersView.addView(blockHolder);

		// Text description
		TextView sortByLabel = new TextView(getActivity());
		sortByLabel.setId(blockId + 1);
		RelativeLayout.LayoutParams sortByLabelLP = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		sortByLabelLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		sortByLabelLP.addRule(RelativeLayout.CENTER_VERTICAL);
		sortByLabelLP.setMargins(spacing5dp, 0, spacing5dp, 0);
		sortByLabel.setLayoutParams(sortByLabelLP);
		sortByLabel.setSingleLine();
		sortByLabel.setTextColor(Color.parseColor("#000000"));
		sortByLabel.setTextSize(15);
		sortByLabel.setText("sort by");
		blockHolder.addView(sortByLabel);

		RelativeLayout fourButtonHolder = new RelativeLayout(getActivity());
		fourButtonHolder.setId(blockId + 2);
		RelativeLayout.LayoutParams fourButtonHolderLP = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		fourButtonHolderLP.addRule(RelativeLayout.RIGHT_OF, sortByLabel.getId());
		fourButtonHolder.setLayoutParams(fourButtonHolderLP);
		fourButtonHolder.setPadding(spacing5dp, 0, 0, 0);
		blockHolder.addView(fourButtonHolder);

		// Linear layout
		LinearLayout fourButtonLinearLayout = new LinearLayout(getActivity());
		fourButtonLinearLayout.setId(blockId + 3);
		LayoutParams fourButtonLinearLayoutLL = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		fourButtonLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		fourButtonLinearLayout.setLayoutParams(fourButtonLinearLayoutLL);
		fourButtonHolder.addView(fourButtonLinearLayout);

		// Update presented settings with the block id
		String r[] = presentedOptions.get(iOption).split("#");
		presentedOptions.set(iOption, r[0] + "#" + blockId);

		for (int iB = 0; iB < n_sortByButtons; iB++) {
			// Button holder
			LinearLayout buttonHolder = new LinearLayout(getActivity());
			buttonHolder.setId(blockId + 4 + (iB * 10) + 0);
			LinearLayout.LayoutParams buttonHolderLP = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			buttonHolder.setLayoutParams(buttonHolderLP);
			fourButtonLinearLayout.addView(buttonHolder);

			// ButtonUnderlay
			RelativeLayout buttonUnderlay = new RelativeLayout(getActivity());
			buttonUnderlay.setId(blockId + 4 + (iB * 10) + 1);
			RelativeLayout.LayoutParams buttonUnderlayLP = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			buttonUnderlay.setGravity(Gravity.CENTER);
			buttonUnderlay.setLayoutParams(buttonUnderlayLP);
			buttonHolder.addView(buttonUnderlay);

			// Button
			Button button = new Button(getActivity());
			// The button for slot n is blockId + 6 + 10n and its label one above it, the layout
			// that setSortBy and the click handler depend on.
			int buttonIdx = blockId + 4 + (iB * 10) + 2;
			button.setId(buttonIdx);
			RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, btnHeight40dp);
			button.setLayoutParams(buttonLP);
			button.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_front_page));
			buttonUnderlay.addView(button);

			// Bind click to button
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View btn) {
					// Inverts the id formula: for a block at 13000 the third button has id 13026,
					// and (13026 - 6 - 13000) / 10 = 2.
					int iB = (btn.getId() - 6 - blockId) / 10;
					setSortBy(iB, blockId);
				}
			});

			// Button label
			TextView buttonLabel = new TextView(getActivity());
			buttonLabel.setId(blockId + 4 + (iB * 10) + 3);
			RelativeLayout.LayoutParams buttonLabelLP = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			buttonLabelLP.addRule(RelativeLayout.CENTER_VERTICAL);
			buttonLabelLP.setMargins(spacing5dp, 0, spacing5dp, 0);
			buttonLabel.setGravity(Gravity.CENTER);
			buttonLabel.setLayoutParams(buttonLabelLP);
			buttonLabel.setMaxLines(2);
			buttonLabel.setTextColor(Color.parseColor("#000000"));
			buttonLabel.setTextSize(13);
			buttonLabel.setText(sortTitle.get(iB));
			buttonUnderlay.addView(buttonLabel);
		}

		// Set current selection
		setSortBy(selected_button, blockId);
	}

	/**
	 * Records the chosen index, highlights that button and gives the other buttons the default
	 * look; buttons are found from blockId alone, so this must run only after sortByBlock has
	 * built them.
	 */
	private void setSortBy(int iB, int blockId) {
		selectedSortBy = iB;
		for (int i = 0; i < n_sortByButtons; i++) {
			int buttonIdx = blockId + 4 + (i * 10) + 2;
			Button button = (Button) parametersView.findViewById(buttonIdx);
			TextView buttonLabel = (TextView) parametersView
					.findViewById(buttonIdx + 1);

			// Set/unset
			if (i == iB) {
				button.setBackgroundColor(Color.parseColor("#513193"));
				buttonLabel.setTextColor(Color.parseColor("#FFFFFF"));
			} else {
				button.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_front_page));
				buttonLabel.setTextColor(Color.parseColor("#000000"));
			}
		}
	}

	/**
	 * Adds a one-pixel line in the highlight colour as a block of its own, inset on each side by
	 * ten times the 5dp spacing.
	 */
	@SuppressWarnings("unused")
	private void purpleSeparatorLine() {
		int previousId = lastBlockId;
		// General block id
		int blockId = lastBlockId + 1000;
		lastBlockId = blockId; // Allow for 1000 elements within same block

		int spacing5dp = (int) (5 * Globals.density + 0.5f);

		// parameterBlock
		RelativeLayout blockHolder = new RelativeLayout(getActivity());
		blockHolder.setId(blockId);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (previousId != 10000)
			lp.addRule(RelativeLayout.BELOW, previousId);
		blockHolder.setLayoutParams(lp);
		blockHolder.setPadding(spacing5dp, spacing5dp, spacing5dp, spacing5dp);
		parametersView.addView(blockHolder);

		// Purple separator line
		RelativeLayout purpleLine = new RelativeLayout(getActivity());
		purpleLine.setId(blockId + 1);
		RelativeLayout.LayoutParams purpleLineLP = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		purpleLineLP.addRule(RelativeLayout.CENTER_VERTICAL);
		purpleLineLP.setMargins(spacing5dp * 10, 0, spacing5dp * 10, 0);
		purpleLine.setLayoutParams(purpleLineLP);
		purpleLine.setBackgroundColor(Color.parseColor("#513193"));
		blockHolder.addView(purpleLine);
	}

	/**
	 * Collects the "&name=value" pairs of filteringLine whose names are recorded secondary fields.
	 * The pattern needs a non-empty value, so "&a=" is skipped. Example: with "&a=1&b=2" and only
	 * b recorded, the result is "&b=2"; in the secondary panel nothing is recorded, so the result
	 * there is empty.
	 */
	private String extractSecondaryFilteringLine() {
		String secondaryFilteringLine = "";
		Pattern patternStr = Pattern.compile("&([^=]+?)=([^&]+)",
				Pattern.DOTALL);
		Matcher matcher = patternStr.matcher(filteringLine);
		while (matcher.find()) {
			String name = matcher.group(1);
			String value = matcher.group(2);
			if (protectedSecondaryFieldName.containsKey(name))
				secondaryFilteringLine += "&" + name + "=" + value;
		}
		return secondaryFilteringLine;
	}

	/**
	 * Rebuilds the filtering line from the widgets by reading each presentedOptions entry by type:
	 * sort adds the selected component unless it is the first; toggles add their stored fragment
	 * when ticked, with owner/dealer and zip handled separately; inputs add non-empty text;
	 * sliders add values above 0; selectors add the component whose description equals the label.
	 * It may then rewrite options.selectedCategory for owner/dealer and finally merges in the
	 * secondary line.
	 */
	public String getSettings(Options options) {
		// Filtering line for this view
		String newFilteringLine = "";

		// Gather info from previous primary/secondary filtering lines
		String existingSecondaryFilteringLine = extractSecondaryFilteringLine();

		// Ensure byDealer/byOwner status preservation if no explicit code is used
		boolean byDealer = false, byOwner = false;

		// Collect all fields from present settings
		for (int i = 0; i < presentedOptions.size(); i++) {
			String a[] = presentedOptions.get(i).split("#");

			// New filtering string
			String fieldType = a[0];
			if (fieldType.contains("sort-by")) {
				ArrayList<String> comp = SettingsGlobals
						.parameterLineComponent(sortByParameterLine);

				// An index outside the sort components falls back to the first, default button.
				if (selectedSortBy < 0 || selectedSortBy >= comp.size())
					selectedSortBy = 0;

				if (selectedSortBy > 0) {
					String s[] = comp.get(selectedSortBy).split(",");
					newFilteringLine += "&" + s[0] + "=" + s[1];
				}
			} else if (fieldType.contains("checkbox")) {
				if (a.length == 3) {
					String fieldTitles[] = a[1].split(":");
					// A slot without a button carries id "0", and split drops an empty trailing
					// title, so the loop stops at the shorter of the two lists and skips empty
					// titles.
					String inputIds[] = a[2].split(":");
					for (int j = 0; j < fieldTitles.length
							&& j < inputIds.length; j++) {
						if (fieldTitles[j].length() > 0
								&& inputIds[j].length() > 0) {
							int buttonId = -1;
							try {
								buttonId = Integer.parseInt(inputIds[j]);
							} catch (Exception E) {
							}

							if (buttonId > -1) {
								// The tick one id above the button gives the toggle state.
								ImageView buttonIcon = (ImageView) parametersView
										.findViewById(buttonId + 1);
								boolean isChecked = (buttonIcon.getVisibility() == View.VISIBLE) ? true
										: false;

								// Look for owner/dealer settings
								if (fieldTitles[j].contains("by owner")
										|| fieldTitles[j].contains("by dealer")) {
									if (fieldTitles[j].contains("by owner")
											&& isChecked)
										byOwner = true;
									if (fieldTitles[j].contains("by dealer")
											&& isChecked)
										byDealer = true;
								}
								// Look for zip search settings
								else if (fieldTitles[j]
										.contains("zip search")) {
									if (isChecked && zipCode.length() > 0
											&& zipDistance.length() > 0) {
										// Fills the stored template, e.g.
										// "&search_radius=DDD&postal=ZZZ" with distance 10 and
										// code 54321 becomes "&search_radius=10&postal=54321".
										String zipFilteringComponent = buttonFilteringRecord
												.get(fieldTitles[j]).replace(
														"DDD", zipDistance)
												.replace("ZZZ", zipCode);
										newFilteringLine += zipFilteringComponent;
									}
								}
								// Look for posted today settings
								else if (fieldTitles[j].contains("posted today")) {
									if (isChecked)
										newFilteringLine += buttonFilteringRecord
												.get(fieldTitles[j]);
								}
								// Test for other possibilities
								else if (isChecked) {
									newFilteringLine += buttonFilteringRecord
											.get(fieldTitles[j]);
								}
							}
						}
					}
				}
			} else if (fieldType.contains("input")) {
				if (a.length == 3) {
					String fieldNames[] = a[1].split(":");
					String inputIds[] = a[2].split(":");
					for (int j = 0; j < fieldNames.length
							&& j < inputIds.length; j++) {
						if (fieldNames[j].length() > 0
								&& inputIds[j].length() > 0) {
							int inputId = -1;
							try {
								inputId = Integer.parseInt(inputIds[j]);
							} catch (Exception E) {
							}

							if (inputId > -1) {
								EditText input = (EditText) parametersView
										.findViewById(inputId);
								// Text is added as typed; an empty field adds nothing.
								String value = input.getText().toString();
								if (value.length() > 0)
									newFilteringLine += "&" + fieldNames[j]
											+ "=" + value;
							}
						}
					}
				}
			} else if (fieldType.contains("slider")) {
				int fieldId = -1;
				try {
					fieldId = Integer.parseInt(a[2]);
				} catch (Exception E) {
				}
				if (fieldId != -1) {
					SeekBar slider = (SeekBar) parametersView
							.findViewById(fieldId);
					// A slider at 0 adds nothing to the filter.
					if (slider != null && slider.getProgress() > 0)
						newFilteringLine += "&" + a[1] + "="
								+ slider.getProgress();
				}
			} else if (fieldType.contains("selector")) {
				String fieldName = a[1];
				int buttonId = -1;
				try {
					buttonId = Integer.parseInt(a[2]);
				} catch (Exception E) {
				}

				if (buttonId > -1) {
					// Process fieldName based filtering & title in button
					String searchParameters = SettingsGlobals
							.getSearchParameters(cat_code, mainCat, false);
					for (String record : searchParameters.split("\n")) {
						// Finds the selector record for this field again, then emits each
						// three-part component whose description equals the label text; an "any
						// ..." label matches none and adds nothing.
						if (record.contains("&" + fieldName)
								&& SettingsGlobals.isSelectorButton(record)) {
							String parameterLine = SettingsGlobals
									.parameterLine(record);
							ArrayList<String> comp = SettingsGlobals
									.parameterLineComponent(parameterLine);
							if (fieldName.equals(comp.get(0).split(",")[0])) {
								TextView buttonLabel = (TextView) parametersView
										.findViewById(buttonId);
								String buttonTitle = buttonLabel.getText()
										.toString();
								for (int j = 0; j < comp.size(); j++) {
									String b[] = comp.get(j).split(",");
									if (b.length == 3
											&& b[2].equals(buttonTitle)) {
										newFilteringLine += "&" + b[0] + "="
												+ b[1];
									}
								}
							}
						}
					}
				}
			}
		}

		// Process categories
		String subCatCode = options.selectedCategory.code;
		// When the selected category has a three-part owner/dealer list, the code and name are
		// rewritten from the toggles: both or neither ticked selects the first code with no
		// suffix, only "by owner" the second with " - By Owner", only "by dealer" the third with "
		// - By Dealer". Old suffixes are stripped first so repeated calls do not stack them.
		String codeLine = Globals.ownerDealerCode(subCatCode);
		if (codeLine.contains(":")) {
			String r[] = codeLine.split(":");
			if (r.length == 3) {
				if (!byOwner && !byDealer) {
					byOwner = true;
					byDealer = true;
				}

				// Process subCat code
				String newCode = r[0];
				if (!byDealer)
					newCode = r[1];
				else if (!byOwner)
					newCode = r[2];

				// Process subCat name
				String newName = options.selectedCategory.name.replace(
						" - By Owner", "").replace(" - By Dealer", "");
				if (!byDealer)
					newName += " - By Owner";
				else if (!byOwner)
					newName += " - By Dealer";

				// Save changes
				options.selectedCategory.name = newName;
				options.selectedCategory.code = newCode;
			}
		}

		// Merge primary and secondary filtering lines
		if (!primaryView) {
			// The secondary panel publishes its line for the primary panel and returns it
			// unmerged. The primary panel appends a published line when one exists; while the
			// "unmodified" marker is still set it appends the secondary pairs from its own
			// filtering line instead; an empty published line appends nothing, so the result
			// carries no secondary filters.
			Globals.secondaryFilteringLine = newFilteringLine;
		} else if (primaryView && !Globals.secondaryFilteringLine.isEmpty()
				&& !Globals.secondaryFilteringLine.contains("unmodified")) {
			newFilteringLine += Globals.secondaryFilteringLine;
		} else if (primaryView && Globals.secondaryFilteringLine.contains("unmodified")) {
			newFilteringLine += existingSecondaryFilteringLine;
		}

		// Return new filtering string
		return newFilteringLine;
	}

	/**
	 * Opens a text-list dialog tagged "alert::<id>::<title>", which onDialogDone splits on "::" to
	 * recover the id and title.
	 */
	private void displayAlert(int alert_id, String title, String message,
			boolean hasOkButton, String cancelButtonTitle) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title,
				message, hasOkButton, cancelButtonTitle);
		adf.callerSettingsFragment = this;
		adf.show(getFragmentManager().beginTransaction(),
				"alert::" + alert_id + "::" + title);
	}

	/**
	 * Opens a dialog with a custom layout tagged "alert:<id>" with a single colon; onDialogDone
	 * recognises only "alert:22" of this form and takes the title from the returned message.
	 */
	private void displayAlert(int alert_id, String title, int viewId,
			boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, viewId,
				hasOkButton, hasCancelButton);
		adf.callerSettingsFragment = this;
		adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
	}

	/**
	 * Receives dialog results. A tag that splits on "::" into three parts starting with "alert"
	 * yields the id and title; a tag containing "alert:22" yields id 22 with the message as title;
	 * a non-numeric id ends the call, and any other tag or an empty title is ignored. Id 1
	 * forwards the chosen text to multiOptionSelected and id 22 parses the zip result.
	 */
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		int alert_id = -1;
		String alert_title = "";

		// Try to resolve alert id and title
		String a[] = tag.split("::");
		// A title containing "::" splits into more than three parts and never reaches the selector
		// case.
		if (a.length == 3 && a[0].equals("alert")) {
			try {
				alert_id = Integer.parseInt(a[1]);
				alert_title = a[2];
			} catch (Exception E) {
				return;
			}
		} else {
			if (tag.contains("alert:22")) {
				alert_id = 22;
				alert_title = "" + message;
			}
		}

		if (alert_id >= 1 && !alert_title.isEmpty()) {
			// Different modes
			switch (alert_id) {

			// Returning from selector popup menu
			case 1:
				if (!cancelled) {
					String selected_value = message.toString();
					multiOptionSelected(alert_title, selected_value);
				}
				break;

			// Returning from ZipSearch input
			case 22:
				if (!cancelled) {
					String messageStr = "" + message;
					if (!messageStr.contains(":cancel")) {
						// The message is colon-separated, with the zip code in the second part and
						// the distance in the third; shorter messages and any containing ":cancel"
						// leave the zip values and the tick unchanged.
						String p[] = messageStr.split(":");
						if (p.length >= 3) {
							zipCode = p[1];
							zipDistance = p[2];
							// Only here, once both values are stored, does the zip toggle get
							// ticked.
							setCheckmarkButton(zipSearchButtonId, true);
						}
					}
				}
				break;

			// nothing
			default:
				break;
			}

			// Function for canceling action
			if (cancelled) {

				switch (alert_id) {
				default:
					break;
				}
			}
		}

	}
}
