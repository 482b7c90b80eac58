/*
 * Builds a settings screen at run time from the search-parameter records that SettingsGlobals
 * returns for the selected category, then turns the user's choices back into a filtering line of
 * &name=value pairs. onActivityCreated reads the current filtering line and walks the records.
 * plotRecord sends each record to a block builder, which stacks a RelativeLayout block under the
 * previous one and logs its kind, field names and view ids in presentedOptions. getSettings later
 * walks presentedOptions, reads each widget by those ids, builds the new line and may rewrite the
 * category for owner or dealer choices. Primary and secondary views share
 * Globals.secondaryFilteringLine, and dialog answers come back through onDialogDone.
 */
package talmelia.pro.library;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import android.widget.SeekBar;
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
 * Acts as its own OnDialogDoneListener, so the selector and zip dialogs opened by displayAlert
 * report back to onDialogDone here.
 */
public class SettingsFragment_cPro extends Fragment implements OnClickListener, OnDialogDoneListener {

	// view
	RelativeLayout parametersView;
	SeekBar slider;

	// control
	int type = 0;
	int i_search = -1;
	/**
	 * Id of the most recently added block. Each builder takes lastBlockId+1000 as its own id and
	 * gives its children small offsets from it, so children of successive blocks do not collide
	 * while a block uses fewer than 1000 offsets. The starting 10000 also marks that no block
	 * exists yet, so the first block gets no BELOW rule.
	 */
	int lastBlockId = 10000;
	/**
	 * Index of the highlighted sort button among the sort components. setSortBy sets it and
	 * getSettings reads it; index 0 adds nothing to the line.
	 */
	int selectedSortBy = 0;
	/**
	 * Number of buttons in the sort block; setSortBy needs it to restyle every one of them.
	 */
	int n_sortByButtons = 0;
	/**
	 * Raw parameter line of the sort record, kept so getSettings can map selectedSortBy back to
	 * its field and value.
	 */
	String sortByParameterLine = "";
	/**
	 * View ids of the "by owner" and "by dealer" buttons, -1 until such buttons are built. The
	 * click handler uses them to force the companion on when one is unchecked.
	 */
	int[] ownerDealerButtonId = new int[]{-1,-1};
	/**
	 * Id of the "zip search" button. When that button is unchecked, a click opens the zip dialog
	 * instead of toggling it.
	 */
	int zipSearchButtonId = -1;
	/**
	 * Category selection this view reads. onActivityCreated falls back to Globals.options when the
	 * host left it null, and replaces it for a secondary saved-search view.
	 */
	public Options fragmentOptions = null;
	public String mainCat = "";
	public String cat_code = "";
	/**
	 * Selects which side of the first ":extra:" record is plotted, and whether getSettings writes
	 * Globals.secondaryFilteringLine or merges it.
	 */
	public boolean primaryView = true; // if false, it will display secondary options
	/**
	 * Current &name=value line that every block reads its starting value from through
	 * SettingsGlobals.currentFieldValue.
	 */
	String filteringLine = "";
	/**
	 * Filtering line supplied for saved searches; it is used instead of the global one when
	 * inSavedSearches is set.
	 */
	public String localFilteringLine = "";
	/**
	 * Id of the additional-parameters label, -1 until that button exists; the button itself has
	 * this id minus one.
	 */
	private int additionalParametersButtonLabelId = -1;
	public boolean inSavedSearches = false;
	/**
	 * For a secondary saved-search view, the primary settings packed as
	 * filteringLine###mainCategoryCode###categoryCode.
	 */
	public String primarySearchSettingsParameters = "";
	
	// memory
	String zipDistance = "";
	/**
	 * Zip code, together with zipDistance above. Both are first read from the filtering line, then
	 * replaced by the zip dialog result, and getSettings substitutes them for ZZZ and DDD.
	 */
	String zipCode = "";
	/**
	 * One entry per plotted block, in the form kind#names#ids, for example
	 * checkbox#title0:title1#id0:id1, input#field1:field2#id1:id2, slider#field#sliderId,
	 * selector#field#labelId or sort-by#blockId. Builders first add a placeholder ending in #-:-
	 * and then swap in the real view ids. getSettings relies on this format to find every widget
	 * again.
	 */
	ArrayList<String> presentedOptions = new ArrayList<String>();
	/**
	 * Maps each on/off button title to the fragment it adds when checked: &field=value for
	 * ordinary buttons, or the raw zip and posted-today fragments. Titles are the keys, so two
	 * buttons with the same title share one entry.
	 */
	HashMap<String,String> buttonFilteringRecord = new HashMap<String,String>();
	/**
	 * Field names of the extra (secondary) records, used as a lookup by
	 * extractSecondaryFilteringLine; only the keys matter.
	 */
	HashMap<String,String> protectedSecondaryFieldName = new HashMap<String,String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {				
		// Only the container is kept from the layout; all setting blocks are added to
		// parametersView in code later.
		View view =  inflater.inflate(R.layout.settings_fragment, container, false);
		
		// handles
		parametersView = (RelativeLayout) view.findViewById(R.id.parametersView);		

		return view;
	}
	
	/**
	 * Drops the reference to the container. The builders, setCheckmarkButton, setSortBy and
	 * getSettings all dereference parametersView, so they must not run after this.
	 */
	@Override
	public void onDestroyView() {

		// memory
		parametersView = null;
		
		super.onDestroyView();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Builds all blocks once the activity exists, since every builder creates views from
		// getActivity(). inSavedSearches, primaryView, localFilteringLine and
		// primarySearchSettingsParameters must be set before this runs.
		// Globals.secondaryFilteringLine is reset to the marker "unmodified" so that a primary
		// getSettings can tell an untouched secondary view from one that produced an empty line.
		super.onActivityCreated(savedInstanceState);

		// fragmentOptions may have been set by the hosting activity
		if (fragmentOptions==null) fragmentOptions = Globals.options;

		// reset secondary filtering line
		Globals.secondaryFilteringLine = "unmodified";		
		
		// from fragmentOptions
		mainCat = fragmentOptions.cProSelectedMainCategory.code;
		// An empty main category code becomes "sss", so both the FILTERING lookup and the
		// parameter lookup still get a key.
		if (mainCat.isEmpty()) mainCat = "sss";
		cat_code = fragmentOptions.cProSelectedCategory.code;
		// A missing entry yields an empty line, so every field starts blank.
		filteringLine = Globals.FILTERING.get(mainCat)!=null? Globals.FILTERING.get(mainCat): "";
		
		//----------------------------
		// saved searches: retrieving specific sub cat code and filteringLine
		//----------------------------		
		if (inSavedSearches) {
			// A primary saved-search view edits the saved line directly.
			if (primaryView) {
				filteringLine = localFilteringLine;
			} else {
				// A secondary saved-search view rebuilds its category from
				// primarySearchSettingsParameters. Input that does not split into exactly three
				// ###-separated parts leaves both codes at "sss" and the line empty. For example,
				// "&a=1###m###c" gives the line "&a=1", main code m and category c.
				fragmentOptions = new Options();
				fragmentOptions.cProSelectedMainCategory.code = "sss";
				fragmentOptions.cProSelectedCategory.code = "sss";
				localFilteringLine = "";
				String[] a = primarySearchSettingsParameters.split("###");				
				if (a.length==3) {
					localFilteringLine = a[0];
					fragmentOptions.cProSelectedMainCategory.code = a[1];
					fragmentOptions.cProSelectedCategory.code = a[2];
				}
				// from fragmentOptions
				mainCat = fragmentOptions.cProSelectedMainCategory.code;
				cat_code = fragmentOptions.cProSelectedCategory.code;				
				filteringLine = localFilteringLine;
			}			
		}		

		// get all possible settings
		String searchParameters = SettingsGlobals.getSearchParameters(cat_code,mainCat,true);
		// Records before the first ":extra:" record belong to the primary view, and that record
		// and all later ones belong to the secondary view. The flag never turns back to true.
		boolean intoMainView = true;

		//----------------------------
		// display settings: depending if this is a main view (primaryView=true) or secondary (primaryView=false)
		//----------------------------
		for (String record: searchParameters.split("\n")) {

			// The additional-parameters button goes where the ":general:" record stands, and only
			// when some record is extra, so a category without extra records shows no button.
			if (record.contains(":general:") && searchParameters.contains(":extra:") && primaryView) additionalParametersButton();
			if (record.contains(":extra:")) intoMainView = false;
			// The primary view shows only main records and the secondary view only extra ones; in
			// the primary view, extra records only have their field names stored.
			if (primaryView==intoMainView) plotRecord(record);	
			
			// record secondary fields field name so we can protect them ..
			if (primaryView && !intoMainView) recordSecondaryFieldName(record);
		}

		// Must run after the loop, because the secondary field names it filters by are collected
		// there; the button is highlighted when the current line already holds a secondary field.
		// The class-name tests below check the _cPro names first, since contains("SearchResults")
		// also matches SearchResults_cPro.
		checkAdditionalParametersButtonStatus();
		
		//----------------------------
		// resets height measurement for the new settings
		//----------------------------
		if (getActivity().getClass().toString().contains("SearchResults_cPro")) {
			((SearchResults_cPro)getActivity()).heightAdjustment(true);
		} else if (getActivity().getClass().toString().contains("SearchResults")) {
			((SearchResults)getActivity()).heightAdjustment(true);			
		} else if (getActivity().getClass().toString().contains("SavedSearches_cPro")) {
			((SavedSearches_cPro)getActivity()).heightAdjustment();
		} else if (getActivity().getClass().toString().contains("SavedSearches")) {
			((SavedSearches)getActivity()).heightAdjustment();
		}
	}
	
	/**
	 * The highlight state comes from the existing filtering line, not from any widget.
	 */
	public void checkAdditionalParametersButtonStatus() {
		String existingSecondaryFilteringLine = extractSecondaryFilteringLine();
		setAdditionalParametersButtonStatus(existingSecondaryFilteringLine.isEmpty());
	}
	
	/**
	 * Relies on additionalParametersButton giving the label id blockId+3 and the button blockId+2,
	 * so the button is found at label id minus one. Does nothing before that button exists.
	 */
	public void setAdditionalParametersButtonStatus(boolean emptyAdditionalParameters) {
		if (additionalParametersButtonLabelId>-1) {
			TextView buttonLabel = (TextView) parametersView.findViewById(additionalParametersButtonLabelId); 			
			Button button = (Button) parametersView.findViewById(additionalParametersButtonLabelId-1); 
			if (buttonLabel!=null && button!=null) {
				// A non-empty secondary line highlights the button; an empty one restores the
				// default background.
				if (!emptyAdditionalParameters) {
					button.setBackgroundColor(Color.parseColor("#513193"));
					buttonLabel.setTextColor(Color.parseColor("#FFFFFF"));						
				} else {
					button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_front_page));
					buttonLabel.setTextColor(Color.parseColor("#000000"));
				}
			}
		}		
	}	
	
	/**
	 * Only the first comma-separated part of each component is the field name; for a component
	 * name,value,title, only name is stored.
	 */
	private void recordSecondaryFieldName(String record) {
		String parameterLine = SettingsGlobals.parameterLine(record);
		ArrayList<String> comp = SettingsGlobals.parameterLineComponent(parameterLine);
		for (int i = 0; i<comp.size(); i++) {
			String fieldName = comp.get(i).split(",")[0];
			protectedSecondaryFieldName.put(fieldName,"1");
		}		
	}
	
	/**
	 * Chooses a block kind by substring tests on the raw record, in this order: zip-and-today,
	 * sort, on/off checkboxes, text input, room slider, selector. The first match wins, so a
	 * record containing both "sort" and "=," becomes a sort block. Records tagged ":general:" only
	 * mark where the additional-parameters button goes and are never plotted.
	 */
	private void plotRecord(String record) {
		
		// extract parameter line
		String parameterLine = SettingsGlobals.parameterLine(record);
		ArrayList<String> comp = SettingsGlobals.parameterLineComponent(parameterLine);

		// make sure we'll not go in the Additional Parameters loop (there's a button pointing to them)
		if (!record.contains(":general:")) { 

			// The part after "---" holds the zip fragment and the today fragment, separated by
			// "::".
			if (record.contains("zip::today")) { // zip search and posted today block
				
				// reformat record
				displayZipAndToday(record.split("---")[1]);

			} else if (record.contains("sort")) { // sort by
				
				// do not modify the sort by parameters for saved searches
				if (!inSavedSearches) {
					// The placeholder must be added before sortByBlock runs, because it takes the
					// last presentedOptions index as its own. Saved searches add no sort entry, so
					// getSettings then emits no sort pair.
					presentedOptions.add("sort-by#-");
					sortByParameterLine = parameterLine;
					sortByBlock(comp);
				}

			} else if (record.contains("checkboxes") || record.contains("global")) { // other checkboxes

				onOffButtonsBlock(comp);

			} else if (record.contains("=,") || record.endsWith("=")) { // generic input field				
				
				// The title is the text before the first "---".
				String title = record.split("---")[0];
				inputBlock(comp,title);

			} else if (record.contains("bedrooms") || record.contains("bathrooms")) { // slider for rooms
				
				String title = record.split("---")[0];
				// Room sliders get a fixed title and a maximum of 8.
				if (record.contains("bedrooms")) title = "bedrooms";
				else if (record.contains("bathrooms")) title = "bathrooms";
				sliderBlock("min "+title,8,comp);

			} else if (SettingsGlobals.isSelectorButton(record)) { 

				String title = record.split("---")[0];
				optionSelector(comp,title);

			}
		}
	}
	
	/**
	 * Picks a layout from the component count. One component gives a single text field. Two
	 * components whose first contains "min" or starts with "f," give a numeric min/max pair. Any
	 * other count gives one text field per even-indexed component.
	 */
	private void inputBlock(ArrayList<String> comp, String title) {
		
		//-------------------------------------
		// single input
		//-------------------------------------
		if (comp.size()==1) { // simple input

			String fieldName = comp.get(0).split(",")[0];
			String currentValue = SettingsGlobals.currentFieldValue(fieldName, mainCat, filteringLine); 

			// doubleInputFieldBlock replaces the id placeholder; the empty second name after the
			// colon marks a single field.
			presentedOptions.add("input#"+fieldName+":#-:-");
			int iOption = presentedOptions.size()-1;

			doubleInputFieldBlock(title,new String[]{fieldName,""},new String[]{currentValue,""},iOption,false,false);

		} else if (comp.size()==2 && (comp.get(0).contains("min") || comp.get(0).startsWith("f,"))) { // min and max
			
			// For a min/max pair, both fields are numeric and hinted "min" and "max".
			String fieldName1 = comp.get(0).split(",")[0];
			String fieldName2 = comp.get(1).split(",")[0];

			String currentValue1 = SettingsGlobals.currentFieldValue(fieldName1, mainCat, filteringLine); 
			String currentValue2 = SettingsGlobals.currentFieldValue(fieldName2, mainCat, filteringLine); 

			presentedOptions.add("input#"+fieldName1+":"+fieldName2+"#-:-");
			int iOption = presentedOptions.size()-1;

			doubleInputFieldBlock(title,new String[]{fieldName1,fieldName2},new String[]{currentValue1,currentValue2},iOption,true,true);

			
		//-------------------------------------
		// every second field as a single input
		//-------------------------------------
		} else {
			
			// Steps by two, so with four components only indices 0 and 2 get fields, and
			// odd-indexed components are not shown.
			for (int i = 0; i<comp.size(); i+=2) {
				
				String fieldName = comp.get(i).split(",")[0];

				String currentValue = SettingsGlobals.currentFieldValue(fieldName, mainCat, filteringLine); 

				presentedOptions.add("input#"+fieldName+":#-:-");
				int iOption = presentedOptions.size()-1;

				doubleInputFieldBlock(title,new String[]{fieldName,""},new String[]{currentValue,""},iOption,false,false);

			}
		}
	}
	
	/**
	 * Expects components as field,value,title and lays them out two per row; a component with
	 * fewer than three parts leaves an empty half. For example, three components give the rows
	 * (0,1) and (2, empty).
	 */
	private void onOffButtonsBlock(ArrayList<String> comp) {

		//---------------------------------------
		// plotting one or two buttons per line
		//---------------------------------------
		for (int i = 0; i<comp.size(); i+=2) {
			
			boolean buttonChecked[] = new boolean[2]; 
			String buttonTitle[] = new String[2]; 

			// processing possible two buttons ...
			for (int j = 0; j<2; j++) {

				// Past the end of comp the slot stays empty.
				String[] a = (i+j)<comp.size()? comp.get(i+j).split(","): null;

				boolean valid_button = false;
				if (a!=null && a.length>2) {
					
					String fieldName = a[0];
					String currentValue = SettingsGlobals.currentFieldValue(fieldName, mainCat, filteringLine);
					// A button starts checked only when the field's current value equals the value
					// the button sets.
					buttonChecked[j] = currentValue.equals(a[1]);
					buttonTitle[j] = a[2];

					// shorter label for "search titles only"
					if (buttonTitle[j].equals("search titles only")) buttonTitle[j] = "search titles";
					
					// saving correspondence title of button with filteringLine -fieldName=currentValue (with a & in front)
					valid_button = true;
					// getSettings appends this fragment when the button is checked. The key is the
					// possibly shortened title, which is also the title shown on the button.
					String buttonRecord = "&"+fieldName+"="+a[1];
					buttonFilteringRecord.put(buttonTitle[j],buttonRecord);						
				}				
				// An empty title tells doubleButtonsBlock to leave that half without a button.
				if (!valid_button) {
					buttonChecked[j] = false;
					buttonTitle[j] = "";
				}				
			}		

			//-------
			// plotting line of two buttons
			//-------		
			presentedOptions.add("checkbox#"+buttonTitle[0]+":"+buttonTitle[1]+"#-:-");
			// Index of the placeholder just added, passed on so the block can write its button ids
			// into it.
			int iOption = presentedOptions.size()-1;			
			doubleButtonsBlock(buttonTitle,buttonChecked,iOption);
		}
	}
	
	private void displayByOwnerDealer() {
		
		String ownerDealerCodes = Globals.ownerDealerCode(cat_code);

		if (ownerDealerCodes.contains(":")) {
			
			String[] subCodes = ownerDealerCodes.split(":"); 
			int i_rule = 0;
			
			for (int j = 1; j<subCodes.length; j++) {
				if (cat_code.equals(subCodes[j])) i_rule = j;
			}
			
			boolean selected1 = false;
			boolean selected2 = false;
			if (i_rule==1) {
				selected1 = true;
			} else if (i_rule==2) {
				selected2 = true;
			}			

			presentedOptions.add("checkbox#by owner:by dealer#-:-");
			int iOption = presentedOptions.size()-1;			
			doubleButtonsBlock(new String[]{"by owner","by dealer"},new boolean[]{selected1,selected2},iOption);
		}
		
	}
	
	/**
	 * Parses fragment1::fragment2, where fragment1 holds two fields. For
	 * "&dist=DDD&zip=ZZZ::&today=1", splitting the first part on "=" gives "&dist", "DDD&zip" and
	 * "ZZZ", so the distance field is dist, the zip field is zip and the today field is today. A
	 * first part without a second field returns without adding a block.
	 */
	private void displayZipAndToday(String paramLine) {
	
		// null action
		String[] recordData = paramLine.split("::");
		// Anything other than exactly two parts adds no block.
		if (recordData.length!=2) return;
			
		// get keys
		String fieldName1a = recordData[0].split("=")[0].replace("&","");
		String fieldName1b = ""; try { fieldName1b = recordData[0].split("=")[1].split("&")[1]; } catch (Exception e) { return; }
		String fieldName2 = recordData[1].split("=")[0].replace("&","");

		// get current values from filtering line
		zipDistance = SettingsGlobals.currentFieldValue(fieldName1a, mainCat, filteringLine);
		zipCode = SettingsGlobals.currentFieldValue(fieldName1b, mainCat, filteringLine);
		String currentValue2 = SettingsGlobals.currentFieldValue(fieldName2, mainCat, filteringLine);		

		// button titles
		String title1 = "zip search";
		String title2 = "posted today";
		
		// button filtering values
		buttonFilteringRecord.put(title1,recordData[0]);
		buttonFilteringRecord.put(title2,recordData[1]);

		// display doble button
		boolean selected1 = zipDistance.length()>0 && zipCode.length()>0;
		boolean selected2 = currentValue2.length()>0;
		
		//-------
		// plotting line of two buttons
		//-------		
		presentedOptions.add("checkbox#"+title1+":"+title2+"#-:-");
		int iOption = presentedOptions.size()-1;			
		doubleButtonsBlock(new String[]{title1,title2},new boolean[]{selected1,selected2},iOption);		
	}

	@Override
	public void onClick(View v) {
		
		// Closes the settings only for a click on the close control or the under-layer, and only
		// when the host class name contains "Settings".
		if ( (v.getId()==R.id.closeSettings || v.getId()==R.id.underLayer) && getActivity().getClass().toString().contains("Settings")) {
			((Settings)getActivity()).closeSettings();
		}

	}

	//==============================================
	//==============================================
	//==============================================
	// primary settings: secondary settings open button
	//==============================================
	//==============================================
	//==============================================	
	
	//======================
	// additional parameters button
	//=======================		
	private void additionalParametersButton() {
		
		// UI and control
		int previousId = lastBlockId;
		// Uses the same block scheme as the other builders: holder blockId, underlay +1, button
		// +2, label +3. setAdditionalParametersButtonStatus depends on the button id being the
		// label id minus one.
		int blockId = lastBlockId+1000;
		
		lastBlockId = blockId;
		 
		// dimensions
		int dp5 = (int) (5 * Globals.density + 0.5f);
		int dp40 = (int) (40 * Globals.density + 0.5f);

		//------------
		// button
		//------------
		RelativeLayout blockHolder = new RelativeLayout(getActivity());
		blockHolder.setId(blockId);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The first block, whose previous id is still 10000, gets no BELOW rule and sits at the
		// top; later blocks stack under the previous holder.
		if (previousId!=10000) lp.addRule(RelativeLayout.BELOW,previousId);
		blockHolder.setLayoutParams(lp);
		
		parametersView.addView(blockHolder);
		
		// button underlay (it intercepts clicks first)
		RelativeLayout buttonUnderlay = new RelativeLayout(getActivity());
		buttonUnderlay.setId(blockId+1);
		RelativeLayout.LayoutParams buttonUnderlayLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);			
		buttonUnderlay.setGravity(Gravity.CENTER);
		buttonUnderlay.setPadding(dp5,dp5,dp5,dp5);
		buttonUnderlay.setLayoutParams(buttonUnderlayLP);
		blockHolder.addView(buttonUnderlay);
		
		// button
		Button button = new Button(getActivity());
		button.setId(blockId+2);
		RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,dp40);			
		button.setLayoutParams(buttonLP);
		button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_front_page));
		buttonUnderlay.addView(button);
		
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View btn) {
				openSecondarySettingsView();
			}
		});		

		//------------
		// label
		//------------
		TextView buttonLabel = new TextView(getActivity());
		buttonLabel.setId(blockId+3);
		RelativeLayout.LayoutParams buttonLabelLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);			
		buttonLabelLP.addRule(RelativeLayout.CENTER_VERTICAL);
	    buttonLabelLP.setMargins(dp5, 0, dp5, 0);
		buttonLabel.setGravity(Gravity.CENTER);
		buttonLabel.setLayoutParams(buttonLabelLP);
		buttonLabel.setSingleLine();
		buttonLabel.setTextColor(Color.parseColor("#000000"));
		buttonLabel.setTextSize(14);
		buttonLabel.setText("additional parameters");
		buttonUnderlay.addView(buttonLabel);
			
		// Stored so the highlight can be updated later.
		additionalParametersButtonLabelId = buttonLabel.getId();
	}

	private void openSecondarySettingsView() {
				
		// Settings Activity
		if (getActivity().getClass().equals(Settings_cPro.class)) {
			Settings_cPro parent = ((Settings_cPro)getActivity());
			parent.revealSecondaryView();
		
		// SearchResults_cPro Activity
		} else if (getActivity().getClass().equals(SearchResults_cPro.class)) {
			SearchResults_cPro parent = ((SearchResults_cPro) getActivity());
			parent.revealSecondaryView();

		// SavedSearches_cPro Activity
		} else if (getActivity().getClass().equals(SavedSearches_cPro.class)) {
			SavedSearches parent = ((SavedSearches) getActivity());
			parent.revealSecondaryView();			
		}		
	}	
	
	//==============================================
	//==============================================
	//==============================================
	// button blocks
	//==============================================
	//==============================================
	//==============================================
	
	//======================
	// option selector
	//=======================	
	@SuppressLint("InflateParams")
	private void optionSelector(ArrayList<String> comp, String title) {

		// UI and control
		int previousId = lastBlockId;
		// Builds one button whose label shows the chosen description, or the record title when
		// nothing matches. Tapping it opens dialog 1, whose message lists "any <title>" followed
		// by each component's description, joined with "::".
		int blockId = lastBlockId+1000;
		lastBlockId = blockId;

		//=============
		// field name and current value
		//=============
		String fieldName = comp.get(0).split(",")[0];
		String currentValue = SettingsGlobals.currentFieldValue(fieldName,mainCat,filteringLine);		
		String currentTitle = "";
		ArrayList<String> d = new ArrayList<String>();
		d.add("any "+title);
		// Components are field,value,description. The label becomes the description whose value
		// equals the current value, and the last match wins. Each component needs at least two
		// parts for this value comparison.
		for (int i = 0; i<comp.size(); i++) {
			String[] a = comp.get(i).split(",");
			String description = "";
			if (a.length>2) description = a[2];
			d.add(description);
			if (a[1].equals(currentValue)) currentTitle = description;
		}
		String descriptionList = StringUtils.join(d,"::");
 
		// dimensions
		int dp5 = (int) (5 * Globals.density + 0.5f);
		int dp40 = (int) (40 * Globals.density + 0.5f);

		//======================
		// block
		//=======================
		RelativeLayout blockHolder = new RelativeLayout(getActivity());
		blockHolder.setId(blockId);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (previousId!=10000) lp.addRule(RelativeLayout.BELOW,previousId);
		blockHolder.setLayoutParams(lp);
		
		parametersView.addView(blockHolder);
		
		//======================
		// button
		//=======================
		
		// button underlay (it intercepts clicks first)
		RelativeLayout buttonUnderlay = new RelativeLayout(getActivity());
		buttonUnderlay.setId(blockId+1);
		RelativeLayout.LayoutParams buttonUnderlayLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);			
		buttonUnderlay.setGravity(Gravity.CENTER);
		buttonUnderlay.setPadding(dp5,dp5,dp5,dp5);
		buttonUnderlay.setLayoutParams(buttonUnderlayLP);
		blockHolder.addView(buttonUnderlay);
		
		// button
		Button button = new Button(getActivity());
		button.setId(blockId+2);
		RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,dp40);			
		button.setLayoutParams(buttonLP);
		button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_front_page));
		buttonUnderlay.addView(button);
		
		//title copied of option selector for display during inquiry
		final String s = title; 
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View btn) {		
				// The title is upper-cased with Locale.US, and multiOptionSelected finds the
				// record by upper-casing record titles the same way.
				displayAlert(1,s.toUpperCase(Locale.US),descriptionList,false,"Cancel");
			}
		});		

		//------------
		// label
		//------------
		TextView buttonLabel = new TextView(getActivity());
		buttonLabel.setId(blockId+3);
		RelativeLayout.LayoutParams buttonLabelLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);			
		buttonLabelLP.addRule(RelativeLayout.CENTER_VERTICAL);
	    buttonLabelLP.setMargins(dp5, 0, dp5, 0);
		buttonLabel.setGravity(Gravity.CENTER);
		buttonLabel.setLayoutParams(buttonLabelLP);
		buttonLabel.setSingleLine();
		buttonLabel.setTextColor(Color.parseColor("#000000"));
		buttonLabel.setTextSize(14);
		// The entry added at the end stores this label's id. From it, multiOptionSelected and
		// getSettings find the label and, one lower, the button.
		buttonLabel.setText(currentTitle.isEmpty()? title: currentTitle);
		buttonUnderlay.addView(buttonLabel);
		
		// highlight the button when a value is already selected
		if (!currentTitle.isEmpty()) {
			button.setBackgroundColor(Color.parseColor("#513193"));
			buttonLabel.setTextColor(Color.parseColor("#FFFFFF"));			
		} else {
			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_front_page)); 
			buttonLabel.setTextColor(Color.parseColor("#000000"));
		}
				
		// saving options parameters
		presentedOptions.add("selector#"+fieldName+"#"+buttonLabel.getId());
	}
	
	// applies the value picked in the selector dialog to its button
	private void multiOptionSelected(String title, String value) {
		
		// The title arrives upper-cased from the dialog. The field name comes from the last
		// selector record whose upper-cased title equals it, and stays empty if none does.
		String fieldName = "";
		String searchParameters = SettingsGlobals.getSearchParameters(cat_code,mainCat,true);
		for (String record: searchParameters.split("\n")) {
			String record_title = record.split("---")[0];
			if (record_title.toUpperCase(Locale.US).equals(title) && SettingsGlobals.isSelectorButton(record)) {
				String parameterLine = SettingsGlobals.parameterLine(record);
				ArrayList<String> comp = SettingsGlobals.parameterLineComponent(parameterLine);
				fieldName = comp.get(0).split(",")[0];
			}
		}

		//====================
		// finding button digits
		//====================
		int n_po = presentedOptions.size();
		// Every selector entry starting with that field gets the new label text; the button is
		// found at label id minus one.
		for (int i = 0; i<n_po; i++) {
			if (presentedOptions.get(i).startsWith("selector#"+fieldName)) {
				String[] a = presentedOptions.get(i).split("#");
				if (a.length==3) {
					// we need to find the other two fields
					String buttonLabelIdStr = a[2];
					int buttonLabelId = -1; try { buttonLabelId = Integer.parseInt(buttonLabelIdStr); } catch (Exception e) {}
					if (buttonLabelId>-1) {
						TextView buttonLabel = (TextView) parametersView.findViewById(buttonLabelId); 			
						Button button = (Button) parametersView.findViewById(buttonLabelId-1); 
						// check if the buttons exist
						if (buttonLabel!=null && button!=null) {
							buttonLabel.setText(value);
							// The "any <title>" entry built by optionSelector restores the default
							// look; any other choice highlights the button.
							if (!value.startsWith("any ")) {
								button.setBackgroundColor(Color.parseColor("#513193"));
								buttonLabel.setTextColor(Color.parseColor("#FFFFFF"));						
							} else {
								button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_front_page));
								buttonLabel.setTextColor(Color.parseColor("#000000"));
							}
						}
					}
				}
			}			
		}
	}	
	
	//======================
	// double button with check mark on/off
	// per line of two buttons
	//=======================	
	private void doubleButtonsBlock(String []buttonTitle, boolean []buttonChecked, int iOption) {
		
		// error
		if (buttonTitle.length!=2) return;
		
		// UI and control
		int previousId = lastBlockId;
		// Each half iB takes ids from blockId+2+10*iB: holder +0, underlay +1, button +2, tick +3,
		// cross +4, label +5. With blockId 13000, the right button is 13014, its tick 13015 and
		// its cross 13016. This is why the tick and cross are always found at button id plus one
		// and plus two.
		int blockId = lastBlockId+1000;
		lastBlockId = blockId;
		 
		// dimensions
		int dp2 = (int) (2 * Globals.density + 0.5f);
		int dp5 = (int) (5 * Globals.density + 0.5f);
		int dp36 = (int) (36 * Globals.density + 0.5f);
		int dp38 = (int) (38 * Globals.density + 0.5f);
		int dp40 = (int) (40 * Globals.density + 0.5f);

		//------------
		// block
		//------------
		RelativeLayout blockHolder = new RelativeLayout(getActivity());
		blockHolder.setId(blockId);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (previousId!=10000) lp.addRule(RelativeLayout.BELOW,previousId);
		blockHolder.setLayoutParams(lp);
		
		parametersView.addView(blockHolder);
		
		//------------
		// two halves (LinearLayout)
		//------------
		LinearLayout blockLinearLayout = new LinearLayout(getActivity());
		blockLinearLayout.setId(blockId+1);
		RelativeLayout.LayoutParams lpLL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);			
		blockLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		blockLinearLayout.setLayoutParams(lpLL);
		blockHolder.addView(blockLinearLayout);
		
		// Stays "0" for an empty half, so the saved entry still holds two ids.
		String []referenceId = new String[]{"0","0"};
		
		for (int iB = 0; iB<2; iB++) {
			
			//------------
			// button
			// left or right half holder
			//------------
			LinearLayout buttonHolder = new LinearLayout(getActivity());
			buttonHolder.setId(blockId+2+10*iB+0);
			LinearLayout.LayoutParams buttonHolderLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);			
			buttonHolder.setLayoutParams(buttonHolderLP);
			buttonHolder.setPadding(dp5,dp5,dp5,dp5);
			blockLinearLayout.addView(buttonHolder);
			
			// button underlay (it intercepts clicks first)
			RelativeLayout buttonUnderlay = new RelativeLayout(getActivity());
			buttonUnderlay.setId(blockId+2+10*iB+1);
			RelativeLayout.LayoutParams buttonUnderlayLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);			
			buttonUnderlay.setGravity(Gravity.CENTER);
			buttonUnderlay.setLayoutParams(buttonUnderlayLP);
			buttonHolder.addView(buttonUnderlay);
			
			// An empty title leaves that half as blank padding.
			if (!buttonTitle[iB].isEmpty()) {

				// button
				Button button = new Button(getActivity());
				button.setId(blockId+2+10*iB+2);
				RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,dp40);			
				button.setLayoutParams(buttonLP);
				button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_front_page));
				buttonUnderlay.addView(button);
				
				// check touch
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View btn) {							
						RelativeLayout buttonUnderlay = (RelativeLayout) btn.getParent();
						int btnId = btn.getId();
						ImageView buttonIcon = (ImageView) buttonUnderlay.findViewById(btnId+1);
						// The checked state is read from the tick icon's visibility, not from a
						// separate flag.
						boolean isChecked = buttonIcon.getVisibility()==View.VISIBLE;
						
						//-------
						// zip code special case
						//-------						
						if (btnId==zipSearchButtonId && !isChecked) {
							// An unchecked zip button opens the zip dialog (alert 22) with the
							// current zip and distance and does not toggle; onDialogDone checks it
							// when the dialog returns a value. A checked zip button falls through
							// to the branch below and toggles off.
							displayAlert(22,zipCode+"::"+zipDistance,R.layout.zip_settings,false,false);
						
						//-------
						// all other buttons
						//-------
						} else {
							
							isChecked = !isChecked;
							setCheckmarkButton(btnId,isChecked);								
							
							//======================
							// preventing owner-dealer collision
							//=======================		
							int companionButtonId = -1;
							if (btnId==ownerDealerButtonId[0]) companionButtonId = ownerDealerButtonId[1];
							if (btnId==ownerDealerButtonId[1]) companionButtonId = ownerDealerButtonId[0];
							// Unchecking owner or dealer forces the other on, so a click never
							// leaves both unchecked.
							if (!isChecked && companionButtonId!=-1) setCheckmarkButton(companionButtonId,true);
						}
					} 
				});				

				// two buttons with IDs in presented options
				referenceId[iB] = ""+button.getId();
				
				// owner-dealer 
				if (buttonTitle[iB].equals("by owner")) ownerDealerButtonId[0] = button.getId();				
				if (buttonTitle[iB].equals("by dealer")) ownerDealerButtonId[1] = button.getId();
				
				// zip search
				if (buttonTitle[iB].equals("zip search")) zipSearchButtonId = button.getId();				
				
				//------------
				// icon tick twice for easy checkmark switching: tick/no tick
				//------------
				ImageView buttonIcon = new ImageView(getActivity());
				buttonIcon.setId(blockId+2+10*iB+3);
				RelativeLayout.LayoutParams buttonIconLP = new RelativeLayout.LayoutParams(dp36,dp36);
				buttonIconLP.addRule(RelativeLayout.CENTER_VERTICAL);
				buttonIconLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				buttonIconLP.setMargins(0, 0, dp2, 0);
				buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.icn_tick2_purple));
				buttonIcon.setLayoutParams(buttonIconLP);
				// The tick and the cross share one LayoutParams and sit at the same spot; one is
				// visible and the other invisible.
				buttonIcon.setVisibility(buttonChecked[iB]? View.VISIBLE: View.INVISIBLE);
				buttonUnderlay.addView(buttonIcon);

				ImageView buttonIconX = new ImageView(getActivity());
				buttonIconX.setId(blockId+2+10*iB+4);
				buttonIconX.setImageDrawable(getResources().getDrawable(R.drawable.icn_xsmall_gray));
				buttonIconX.setLayoutParams(buttonIconLP);
				buttonIconX.setVisibility(buttonChecked[iB]? View.INVISIBLE: View.VISIBLE);
				buttonUnderlay.addView(buttonIconX);

				//------------
				// label
				//------------
				TextView buttonLabel = new TextView(getActivity());
				buttonLabel.setId(blockId+2+10*iB+5);
				RelativeLayout.LayoutParams buttonLabelLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);			
				buttonLabelLP.addRule(RelativeLayout.CENTER_VERTICAL);
			    // The 38dp right margin keeps the label clear of the 36dp icon and its 2dp margin.
			    buttonLabelLP.setMargins(dp5, 0, dp38, 0);
				buttonLabel.setGravity(Gravity.CENTER);
				buttonLabel.setLayoutParams(buttonLabelLP);
				buttonLabel.setSingleLine();
				buttonLabel.setTextColor(Color.parseColor("#000000"));
				buttonLabel.setTextSize(14);
				buttonLabel.setText(buttonTitle[iB]);
				buttonUnderlay.addView(buttonLabel);
			}
		}
		
		// saving two buttons IDs as a couple
		String []records = presentedOptions.get(iOption).split("#");
		// Replaces the #-:- placeholder with the two button ids. With blockId 13000 the entry
		// becomes, for example, checkbox#zip search:posted today#13004:13014.
		presentedOptions.set(iOption,records[0]+"#"+records[1]+"#"+referenceId[0]+":"+referenceId[1]);
	}
	
	/**
	 * Does nothing when no button has that id, for example while zipSearchButtonId is still -1.
	 */
	private void setCheckmarkButton(int btnId, boolean isChecked) {

		Button button = (Button) parametersView.findViewById(btnId);
		if (button!=null) {
			RelativeLayout buttonUnderlay = (RelativeLayout) button.getParent();
			ImageView buttonIcon = (ImageView) buttonUnderlay.findViewById(btnId+1);
			ImageView buttonIconX = (ImageView) buttonUnderlay.findViewById(btnId+2);
			buttonIcon.setVisibility(isChecked? View.VISIBLE: View.INVISIBLE);
			buttonIconX.setVisibility(isChecked? View.INVISIBLE: View.VISIBLE);
		}
	}
	
	private boolean isCheckmarkButtonChecked(int btnId) {

		boolean isChecked = false;
		Button button = (Button) parametersView.findViewById(btnId);
		if (button!=null) {
			RelativeLayout buttonUnderlay = (RelativeLayout) button.getParent();
			ImageView buttonIcon = (ImageView) buttonUnderlay.findViewById(btnId+1);
			isChecked = buttonIcon.getVisibility()==View.VISIBLE;
		}
		
		return isChecked;
	}

	//==============================================
	//==============================================
	//==============================================
	// blocks with input fields
	//==============================================
	//==============================================
	//==============================================
	
	//======================
	// block with two input fields per line
	// this block can be used with two blocks,
	// just put a second empty fieldName[1] String for a simple single line
	// otherwise, it's double filed
	//======================
	private void doubleInputFieldBlock(String title, String []fieldName, String []currentValue, int iOption, boolean numeric, boolean minMax) {
		
		// error
		if (fieldName.length!=2) return;
		
		// UI and control
		int previousId = lastBlockId;
		// Ids are holder blockId, title label +1, underlay +2, row +3, and for each half iB a
		// holder at blockId+4+10*iB with underlay +1 and input +3. With blockId 14000 the inputs
		// get 14007 and 14017, and these ids are written into the presentedOptions entry for
		// getSettings.
		int blockId = lastBlockId+1000;
		lastBlockId = blockId;
		 
		// dimensions
		int dp5 = (int) (5 * Globals.density + 0.5f);

		//------------
		// block
		//------------
		RelativeLayout blockHolder = new RelativeLayout(getActivity());
		blockHolder.setId(blockId);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (previousId!=10000) lp.addRule(RelativeLayout.BELOW,previousId);
		blockHolder.setLayoutParams(lp);		
		parametersView.addView(blockHolder);

		//------------
		// title label at beginning
		//------------
		TextView inputLabel = new TextView(getActivity());
		inputLabel.setId(blockId+1);
		RelativeLayout.LayoutParams inputLabelLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);			
		inputLabelLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		inputLabelLP.addRule(RelativeLayout.CENTER_VERTICAL);
		inputLabelLP.setMargins(dp5,0,dp5,0);
		inputLabel.setLayoutParams(inputLabelLP);
		inputLabel.setSingleLine();
		inputLabel.setTextColor(Color.parseColor("#000000"));
		inputLabel.setTextSize(15);			
		inputLabel.setText(title); 
		blockHolder.addView(inputLabel);
		
		//------------
		// two halves (input underlay)
		//------------
		RelativeLayout buttonUnderlay = new RelativeLayout(getActivity());
		buttonUnderlay.setId(blockId+2);
		RelativeLayout.LayoutParams uLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);			
		uLP.addRule(RelativeLayout.CENTER_VERTICAL);
		uLP.addRule(RelativeLayout.RIGHT_OF,inputLabel.getId());
		buttonUnderlay.setLayoutParams(uLP);
		blockHolder.addView(buttonUnderlay);

		//------------
		// two halves (LinearLayout)
		//------------
		LinearLayout blockLinearLayout = new LinearLayout(getActivity());
		blockLinearLayout.setId(blockId+3);
		RelativeLayout.LayoutParams lpLL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);			
		blockLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		blockLinearLayout.setLayoutParams(lpLL);
		buttonUnderlay.addView(blockLinearLayout);

		String []referenceId = new String[]{"0","0"};

		for (int iB = 0; iB<2; iB++) {
			
			// An empty field name skips that half and leaves its id as "0". The entry's name part
			// then has no second name, so getSettings never reads that slot.
			if (!fieldName[iB].isEmpty()) {
				
				//------------
				// button
				// left or right half holder
				//------------
				LinearLayout inputHolder = new LinearLayout(getActivity());
				inputHolder.setId(blockId+4+10*iB+0);
				LinearLayout.LayoutParams inputHolderLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);			
				inputHolder.setLayoutParams(inputHolderLP);
				inputHolder.setPadding(dp5,dp5,dp5,dp5);
				blockLinearLayout.addView(inputHolder);
				
				// input underlay (it intercepts clicks first)
				RelativeLayout inputUnderlay = new RelativeLayout(getActivity());
				inputUnderlay.setId(blockId+4+10*iB+1);
				RelativeLayout.LayoutParams inputUnderlayLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);			
				inputUnderlay.setGravity(Gravity.CENTER);
				inputUnderlay.setLayoutParams(inputUnderlayLP);
				inputHolder.addView(inputUnderlay);
				
				// input
				EditText input = new EditText(getActivity());
				input.setId(blockId+4+10*iB+3);
				RelativeLayout.LayoutParams inputLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);			
				inputLP.addRule(RelativeLayout.CENTER_VERTICAL);
				inputLP.addRule(RelativeLayout.RIGHT_OF,inputLabel.getId());
				input.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_front_page));
				input.setGravity(Gravity.CENTER);
				input.setLayoutParams(inputLP);
				input.setPadding(dp5,dp5,dp5,dp5);
				input.setTextColor(Color.parseColor("#000000"));
				input.setTextSize(17);
				// numeric is true only for min/max pairs, so single fields accept free text.
				input.setInputType(numeric? InputType.TYPE_CLASS_NUMBER: InputType.TYPE_CLASS_TEXT);
				if (minMax) input.setHint(iB==0? "min": "max");
				// Pre-filled from the current filtering line.
				input.setText(currentValue[iB]);
				inputUnderlay.addView(input);
				
				// saving field IDs
				referenceId[iB] = ""+input.getId();
			}
		}		

		// saving IDs
		String []records = presentedOptions.get(iOption).split("#");
		presentedOptions.set(iOption,records[0]+"#"+records[1]+"#"+referenceId[0]+":"+referenceId[1]);
	}
	
	//======================
	// slider block
	//=======================	
	private void sliderBlock(String title, int maxValue, ArrayList<String> comp) {

		// UI and control
		int previousId = lastBlockId;
		// Ids are holder blockId, title +1, value display +2, seek bar +3; the listener finds the
		// value display at the seek bar id minus one.
		int blockId = lastBlockId+1000;
		lastBlockId = blockId;

		//=============
		// field name
		//=============
		String fieldName = comp.get(0).split(",")[0];
		String currentValue = SettingsGlobals.currentFieldValue(fieldName,mainCat,filteringLine);
		
		int value = 0;
		// A missing or non-numeric current value shows 0, and values above maxValue are capped, so
		// a stored 10 with maximum 8 shows 8.
		try { value = Integer.parseInt(currentValue); } catch (Exception e) {}
		if (value>maxValue) value = maxValue;
		
		// dimensions
		int dp5 = (int) (5 * Globals.density + 0.5f);
		int dp15 = (int) (15 * Globals.density + 0.5f);
		
		//------------
		// block
		//------------
		RelativeLayout blockHolder = new RelativeLayout(getActivity());
		blockHolder.setId(blockId);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (previousId!=10000) lp.addRule(RelativeLayout.BELOW,previousId);
		blockHolder.setLayoutParams(lp);
		blockHolder.setPadding(dp5,dp5,dp5,dp5);		
		parametersView.addView(blockHolder);

		//------------
		// description label
		//------------
		TextView description = new TextView(getActivity());
		description.setId(blockId+1);
		RelativeLayout.LayoutParams descriptionLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);			
		descriptionLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		descriptionLP.addRule(RelativeLayout.CENTER_VERTICAL);
		descriptionLP.setMargins(dp5,0,0,0);
		description.setLayoutParams(descriptionLP);
		description.setSingleLine();
		description.setTextColor(Color.parseColor("#000000"));
		description.setTextSize(15);			
		description.setText(title); 
		blockHolder.addView(description);
		
		//------------
		// value display
		//------------
		TextView valueField = new TextView(getActivity());
		valueField.setId(blockId+2);
		RelativeLayout.LayoutParams valueFieldLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);			
		valueFieldLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		valueFieldLP.addRule(RelativeLayout.CENTER_VERTICAL);
		valueFieldLP.setMargins(0,0,dp5,0);
		valueField.setLayoutParams(valueFieldLP);
		valueField.setSingleLine();
		valueField.setTextColor(Color.parseColor("#000000"));
		valueField.setTextSize(20);			
		valueField.setText(""+value); 
		blockHolder.addView(valueField);

		//------------
		// slider
		//------------
		SeekBar slider = new SeekBar(getActivity());
		slider.setMax(maxValue);
		slider.setId(blockId+3);
		RelativeLayout.LayoutParams sliderLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);			
		sliderLP.addRule(RelativeLayout.RIGHT_OF,description.getId());
		sliderLP.addRule(RelativeLayout.LEFT_OF,valueField.getId());
		sliderLP.addRule(RelativeLayout.CENTER_VERTICAL);
		sliderLP.setMargins(dp15,0,dp15,0);
		slider.setLayoutParams(sliderLP);
		slider.setProgressDrawable(getResources().getDrawable(R.drawable.seek_bar));
		Drawable d = getResources().getDrawable(R.drawable.seek_bar_thumb_active);
		// The thumb bounds are set to the drawable's own size before it is assigned.
		d.setBounds(new Rect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()));
		slider.setThumb(d);
		slider.setThumbOffset(0);
		blockHolder.addView(slider);
		
		// Progress is set before the listener is attached; the value display was already filled
		// above.
		slider.setProgress(value);
		
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				RelativeLayout blockHolder = (RelativeLayout) seekBar.getParent();
				int sliderId = seekBar.getId();
				TextView description = (TextView)(TextView) blockHolder.findViewById(sliderId-1);
				// Copies the slider position into the value text at its right.
				description.setText(""+progress);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// getSettings adds &field=progress only when the progress is above 0, so position 0 means
		// no filter.
		presentedOptions.add("slider#"+fieldName+"#"+slider.getId());
	}	
	
	//==============================================
	//==============================================
	//==============================================
	// sort by
	//==============================================
	//==============================================
	//==============================================
	
	//======================
	// block with a "sort by" label and one button per sort option
	//======================
	@SuppressLint("DefaultLocale")
	private void sortByBlock(ArrayList<String> comp) {
		
		// null action
		if (comp.size()==0) return;
		
		// n buttons
		n_sortByButtons = comp.size();
		
		// iOptions
		int iOption = presentedOptions.size()-1;
		
		// UI and control
		int previousId = lastBlockId;
		// Relies on plotRecord having added the sort-by placeholder just before; this block
		// overwrites it with sort-by#blockId.
		int blockId = lastBlockId+1000;
		lastBlockId = blockId;
		 
		// dimensions
		int dp5 = (int) (5 * Globals.density + 0.5f);
		int dp40 = (int) (40 * Globals.density + 0.5f);

		//------------
		// titles of sort-by
		//------------
		ArrayList<String> sortTitle = new ArrayList<String>();
		for (int i = 0; i<comp.size(); i++) {
			String[] a = comp.get(i).split(",");
			// The title is the third part of the component, or empty.
			sortTitle.add(a.length>2 && !a[2].isEmpty()? a[2]: "");
		}

		//------------
		// current value
		//------------
		String sortFieldName = comp.get(0).split(",")[0];
		String currentSortValue = SettingsGlobals.currentFieldValue(sortFieldName, mainCat, filteringLine);
		// Defaults to the first button. With a current value, the last component whose second part
		// equals it is chosen. Only the first component's field name is used to read that value.
		int selected_button = 0;
		if (!currentSortValue.isEmpty()) {
			for (int i = 0; i<comp.size(); i++) {
				String buttonSortValue = comp.get(i).split(",").length>1? comp.get(i).split(",")[1]: "";
				if (buttonSortValue.equals(currentSortValue)) selected_button = i;
			}
		}
		
		//------------
		// block
		//------------
		RelativeLayout blockHolder = new RelativeLayout(getActivity());
		blockHolder.setId(blockId);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (previousId!=10000) lp.addRule(RelativeLayout.BELOW,previousId);
		blockHolder.setLayoutParams(lp);	
		blockHolder.setPadding(dp5,dp5,dp5,dp5);
		parametersView.addView(blockHolder);

		//------------
		// sort by label at beginning
		//------------
		TextView sortByLabel = new TextView(getActivity());
		sortByLabel.setId(blockId+1);
		RelativeLayout.LayoutParams sortByLabelLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);			
		sortByLabelLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		sortByLabelLP.addRule(RelativeLayout.CENTER_VERTICAL);
		sortByLabelLP.setMargins(dp5,0,dp5,0);
		sortByLabel.setLayoutParams(sortByLabelLP);
		sortByLabel.setSingleLine();
		sortByLabel.setTextColor(Color.parseColor("#000000"));
		sortByLabel.setTextSize(15);			
		sortByLabel.setText("sort by"); 
		blockHolder.addView(sortByLabel);
		
		//------------
		// sort buttons (RelativeLayout)
		//------------
		RelativeLayout fourButtonHolder = new RelativeLayout(getActivity());
		fourButtonHolder.setId(blockId+2);
		RelativeLayout.LayoutParams fourButtonHolderLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);			
		fourButtonHolderLP.addRule(RelativeLayout.RIGHT_OF,sortByLabel.getId());
		fourButtonHolder.setLayoutParams(fourButtonHolderLP);
		fourButtonHolder.setPadding(dp5, 0, 0, 0);
		blockHolder.addView(fourButtonHolder);
		
		//------------
		// sort buttons (LinearLayout)
		//------------
		LinearLayout fourButtonLinearLayout = new LinearLayout(getActivity());
		fourButtonLinearLayout.setId(blockId+3);
		RelativeLayout.LayoutParams fourButtonLinearLayoutLL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);			
		fourButtonLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		fourButtonLinearLayout.setLayoutParams(fourButtonLinearLayoutLL);
		fourButtonHolder.addView(fourButtonLinearLayout);
		
		String []records = presentedOptions.get(iOption).split("#");
		// The entry becomes sort-by#blockId; getSettings uses only its kind.
		presentedOptions.set(iOption,records[0]+"#"+blockId);
		
		for (int iB = 0; iB<n_sortByButtons; iB++) {
			
			//------------
			// button
			// left or right half holder
			//------------
			LinearLayout buttonHolder = new LinearLayout(getActivity());
			// Button iB takes holder blockId+4+10*iB, underlay +1, button +2 and label +3.
			buttonHolder.setId(blockId+4+10*iB+0);
			LinearLayout.LayoutParams buttonHolderLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);			
			buttonHolder.setLayoutParams(buttonHolderLP);
			fourButtonLinearLayout.addView(buttonHolder);
			
			// button underlay (it intercepts clicks first)
			RelativeLayout buttonUnderlay = new RelativeLayout(getActivity());
			buttonUnderlay.setId(blockId+4+10*iB+1);
			RelativeLayout.LayoutParams buttonUnderlayLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);			
			buttonUnderlay.setGravity(Gravity.CENTER);
			buttonUnderlay.setLayoutParams(buttonUnderlayLP);
			buttonHolder.addView(buttonUnderlay);
			
			// button
			Button button = new Button(getActivity());
			final int buttonIdx = blockId+4+10*iB+2;
			button.setId(buttonIdx);
			RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,dp40);			
			button.setLayoutParams(buttonLP);
			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_front_page));
			buttonUnderlay.addView(button);
			
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View btn) {
					// Recovers the index from the button id: with blockId 15000, button 1 has id
					// 15016, and (15016-6-15000)/10 = 1.
					int iB = (btn.getId()-4-2-blockId)/10;
					setSortBy(iB,blockId);
				}
			});
			
			//------------
			// label
			//------------
			TextView buttonLabel = new TextView(getActivity());
			buttonLabel.setId(blockId+4+10*iB+3);
			RelativeLayout.LayoutParams buttonLabelLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);			
			buttonLabelLP.addRule(RelativeLayout.CENTER_VERTICAL);
		    buttonLabelLP.setMargins(dp5, 0, dp5, 0);
			buttonLabel.setGravity(Gravity.CENTER);
			buttonLabel.setLayoutParams(buttonLabelLP);
			buttonLabel.setMaxLines(2);
			buttonLabel.setTextColor(Color.parseColor("#000000"));
			buttonLabel.setTextSize(13);
			buttonLabel.setText(sortTitle.get(iB));
			buttonUnderlay.addView(buttonLabel);
		}
		
		// set selected button
		setSortBy(selected_button,blockId);
	}

	
	/**
	 * Highlights button iB and resets the others, finding each label at button id plus one. Every
	 * button index from 0 to n_sortByButtons-1 must exist in parametersView.
	 */
	private void setSortBy(int iB, int blockId) {
		
		selectedSortBy = iB;

		for (int i = 0; i<n_sortByButtons; i++) {
			int buttonIdx = blockId+4+10*i+2;
			Button button = (Button) parametersView.findViewById(buttonIdx);
			TextView buttonLabel = (TextView)(TextView) parametersView.findViewById(buttonIdx+1);
			if (i==iB) {
				button.setBackgroundColor(Color.parseColor("#513193"));
				buttonLabel.setTextColor(Color.parseColor("#FFFFFF"));
			} else {
				button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_front_page));
				buttonLabel.setTextColor(Color.parseColor("#000000"));
			}
		}			
	}
	
	
	private void purpleSeparatorLine() {
		
		// UI and control
		int previousId = lastBlockId;
		int blockId = lastBlockId+1000;
		lastBlockId = blockId;

		int dp5 = (int) (5 * Globals.density + 0.5f);
		
		//------------
		// block
		//------------
		RelativeLayout blockHolder = new RelativeLayout(getActivity());
		blockHolder.setId(blockId);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (previousId!=10000) lp.addRule(RelativeLayout.BELOW,previousId);
		blockHolder.setLayoutParams(lp);
		blockHolder.setPadding(dp5,dp5,dp5,dp5);
		
		parametersView.addView(blockHolder);
		
		//------------
		// purple line
		//------------
		RelativeLayout purpleLine = new RelativeLayout(getActivity());
		purpleLine.setId(blockId+1);
		RelativeLayout.LayoutParams purpleLineLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,1);			
		purpleLineLP.addRule(RelativeLayout.CENTER_VERTICAL);
		purpleLineLP.setMargins(dp5*10, 0, dp5*10, 0);
		purpleLine.setLayoutParams(purpleLineLP);
		purpleLine.setBackgroundColor(Color.parseColor("#513193"));
		blockHolder.addView(purpleLine);

	}	
	
	//======================
	// extracting secondary parameters
	//=======================	
	private String extractSecondaryFilteringLine() {

		// extract the &name=value pairs of the filtering line
		String secondaryFilteringLine = "";		
		// Each match is one &name=value pair: the name ends at the first "=" and the value runs to
		// the next "&". For "&a=1&b=2" with only b stored as secondary, the result is "&b=2". An
		// empty value, as in "&a=&b=2", forms no pair for a.
		Pattern patternStr = Pattern.compile("&([^=]+?)=([^&]+)" , Pattern.DOTALL);
		Matcher matcher = patternStr.matcher(filteringLine);
		while (matcher.find()) {
			String name = matcher.group(1);  // Primary Group
			String value = matcher.group(2); // Secondary Group
			// if name is a protected secondary option, add it
			if (protectedSecondaryFieldName.containsKey(name)) secondaryFilteringLine+="&"+name+"="+value;
		}
		
		return secondaryFilteringLine;
	}	
	
	//==============================================
	//==============================================
	//==============================================
	//pick up information
	//==============================================
	//==============================================
	//==============================================
	
	public String getSettings(Options options) {
		
		// Reads every widget through presentedOptions and concatenates &name=value fragments in
		// block order. It may also rewrite options.cProSelectedCategory for owner or dealer
		// choices, and then merges or publishes the secondary line.
		String newFilteringLine = "";

		//===========================
		// possibly retain the secondary settings parameters
		//===========================
		String existingSecondaryFilteringLine = extractSecondaryFilteringLine();
		
		//===========================
		// primary filtering line
		//===========================
		boolean byDealer = false;
		boolean byOwner = false;

		// all presented options
		for (int i = 0; i<presentedOptions.size(); i++) {
			String[] a = presentedOptions.get(i).split("#");
			String fieldType = a[0];
			if (fieldType.contains("sort-by")) {

				// get selection
				ArrayList<String> comp = SettingsGlobals.parameterLineComponent(sortByParameterLine);
				// An out-of-range index falls back to 0, and index 0 adds nothing, so the first
				// sort option is the default. With components "s,a,x", "s,b,y" and "s,c,z", index
				// 2 adds "&s=c".
				if (selectedSortBy<0 || selectedSortBy>=comp.size()) selectedSortBy = 0;					
				if (selectedSortBy>0) {
					String []s = comp.get(selectedSortBy).split(",");
					newFilteringLine+="&"+s[0]+"="+s[1];
				}
				
			} else if (fieldType.contains("checkbox")) {

				if (a.length==3) {
					String []fieldTitles = a[1].split(":"); 
					String []inputIds = a[2].split(":");
					// Titles and ids are paired by position; a slot with an empty title or id is
					// skipped.
					for (int j = 0; j<fieldTitles.length && j<inputIds.length; j++) {
						if (fieldTitles[j].length()>0 && inputIds[j].length()>0) {
							
							int buttonId = -1;
							try { buttonId = Integer.parseInt(inputIds[j]); } catch (NumberFormatException nfe) {}
							if (buttonId>-1) {
								ImageView buttonIcon = (ImageView) parametersView.findViewById(buttonId+1);
								// The checked state is again the tick icon, at button id plus one.
								boolean buttonStatus = buttonIcon.getVisibility()==View.VISIBLE;
								
								//=======================
								// owner-or-dealer collision prevention
								//=======================							
								if (fieldTitles[j].contains("by owner") || fieldTitles[j].contains("by dealer")) {
									// Owner and dealer buttons add no pair; they only set the
									// flags for the category switch below.
									if (fieldTitles[j].contains("by owner") && buttonStatus) byOwner = true;
									if (fieldTitles[j].contains("by dealer") && buttonStatus) byDealer = true;
								
								//=======================
								// special zip search case
								// DDD is the distance
								// ZZZ is the zip
								//=======================										
								} else if (fieldTitles[j].contains("zip search")) {
									// Adds the stored zip fragment with DDD replaced by the
									// distance and ZZZ by the zip, only when the button is checked
									// and both values are set. With distance 10 and zip 12345,
									// "&dist=DDD&zip=ZZZ" becomes "&dist=10&zip=12345".
									if (buttonStatus && zipCode.length()>0 && zipDistance.length()>0 ) {
										String zipFilteringComponent = buttonFilteringRecord.get(fieldTitles[j]);
										zipFilteringComponent = zipFilteringComponent.replace("DDD", zipDistance);
										zipFilteringComponent = zipFilteringComponent.replace("ZZZ", zipCode);
										newFilteringLine+=zipFilteringComponent;
									}
								
								//=======================
								// special posted today case:
								//=======================										
								} else if (fieldTitles[j].contains("posted today")) {
									if (buttonStatus) newFilteringLine+=buttonFilteringRecord.get(fieldTitles[j]);

								//=======================
								// general case
								//=======================										
								} else {									
									// Any other checked button adds the fragment stored under its
									// title.
									if (buttonStatus) newFilteringLine+=buttonFilteringRecord.get(fieldTitles[j]);
								}
							}							
						}
					}					
				}
				
			} else if (fieldType.contains("input")) {

				if (a.length==3) {
					String []fieldName = a[1].split(":"); 
					String []inputIds = a[2].split(":");
					for (int j = 0; j<fieldName.length && j<inputIds.length; j++) {
						if (fieldName[j].length()>0 && inputIds[j].length()>0) {
							int inputId = -1;
							try { inputId = Integer.parseInt(inputIds[j]); } catch (NumberFormatException nfe) {}
							if (inputId>-1) {
								EditText input = (EditText) parametersView.findViewById(inputId);
								String value = input.getText().toString();
								// Empty inputs add nothing, so clearing a field drops it from the
								// line.
								if (value.length()>0) newFilteringLine+="&"+fieldName[j]+"="+value;
							}
						}
					}					
				}
			
			} else if (fieldType.contains("slider")) {
				
				int fieldId = -1;
				// The entry is slider#field#id, so a[2] is the seek bar id.
				try { fieldId = Integer.parseInt(a[2]); } catch (Exception e) {}
				if (fieldId!=-1) {
					SeekBar slider = (SeekBar) parametersView.findViewById(fieldId);
					if (slider!=null) {
						if (slider.getProgress()>0) newFilteringLine+="&"+a[1]+"="+slider.getProgress();
					}
				}	
			
			} else if (fieldType.contains("selector")) {
				
				// The label text is compared with each component's description. A label still
				// showing the title or "any ..." matches no component and adds nothing. Only
				// components with exactly three parts qualify.
				String fieldName = a[1];
				int buttonId = -1;
				try { buttonId = Integer.parseInt(a[2]); } catch (Exception e) {}
				if (buttonId>-1) {
					// get current button value
					String searchParameters = SettingsGlobals.getSearchParameters(cat_code,mainCat,true);
					for (String record: searchParameters.split("\n")) {
						// The substring test is loose; the exact field comparison below confirms
						// the record.
						if (record.contains("&"+fieldName) && SettingsGlobals.isSelectorButton(record)) {
							String parameterLine = SettingsGlobals.parameterLine(record);
							ArrayList<String> comp = SettingsGlobals.parameterLineComponent(parameterLine);
							if (fieldName.equals(comp.get(0).split(",")[0])) {
								TextView buttonLabel = (TextView) parametersView.findViewById(buttonId); 
								String buttonTitle = buttonLabel.getText().toString();
								for (int j = 0; j<comp.size(); j++) {
									String[] b = comp.get(j).split(","); 
									if (b.length==3 && b[2].equals(buttonTitle)) newFilteringLine+="&"+b[0]+"="+b[1];
								}
							}
						}
					}					
				}			
			}
		}

		//===========================
		// in case of switching between owner/dealer
		// is a change of sub cat
		//===========================
		String subCatCode = options.cProSelectedCategory.code;
		
		// With a code line of three ":"-separated codes, both choices pick the first code, owner
		// only picks the second and dealer only picks the third. The category name loses any old "
		// - By Owner" or " - By Dealer" suffix and gains the matching one.
		String codeLine = Globals.ownerDealerCode(subCatCode);
		if (codeLine.contains(":")) {
			String[] r = codeLine.split(":");
			if (r.length==3) {
				// Neither box checked is treated like both checked.
				if (!byOwner && !byDealer) {
					byOwner = true;
					byDealer = true;
				} 
				String newCode = r[0];
				if (!byDealer) newCode = r[1];
				else if (!byOwner) newCode = r[2];
				
				String newName = options.cProSelectedCategory.name.replace(" - By Owner", "").replace(" - By Dealer", ""); 
				if (!byDealer) newName+= " - By Owner";
				else if (!byOwner) newName+= " - By Dealer";
				options.cProSelectedCategory.name = newName;
				options.cProSelectedCategory.code = newCode;
			}
		}

		//===========================
		// adding secondary filtering line
		//===========================
		if (!primaryView) {
			// A secondary view publishes its line for the primary view and merges nothing itself.
			Globals.secondaryFilteringLine = newFilteringLine;
		} else if (primaryView && !Globals.secondaryFilteringLine.isEmpty() && !Globals.secondaryFilteringLine.contains("unmodified")) {
			// A primary view appends the line the secondary view published in place of the old
			// secondary pairs. An empty published line means the secondary options were all
			// cleared, so none are appended.
			newFilteringLine+=Globals.secondaryFilteringLine;
		} else if (primaryView && Globals.secondaryFilteringLine.contains("unmodified")) {
			// secondary settings untouched: retain the existing secondary options
			newFilteringLine+=existingSecondaryFilteringLine;
		}
		
		return newFilteringLine;
	}
	
	
	
	
	

	//==============================================
	//==============================================
	//==============================================
	// alert dialog
	//==============================================
	//==============================================
	//==============================================
	
	//======================
	// plain alert
	//=======================
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, String cancelButtonTitle) {
		// Tags the dialog "alert::id::title" so onDialogDone can recover both values; setting this
		// fragment as the caller routes the answer back here.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title,message,hasOkButton,cancelButtonTitle);
		// Registering the dialog responses to onDialogDone() below
		adf.callerSettingsFragment_cPro = this; // we can listen to dialogDoneListener
		adf.show(ft, "alert::"+alert_id+"::"+title);
	}

	//======================
	// alert with layout
	//=======================
	private void displayAlert(int alert_id, String title, int viewId, boolean hasOkButton, boolean hasCancelButton) {
		// Layout dialogs are tagged "alert:id" without a title. onDialogDone recognises this form
		// only for alert 22 and uses the message as the title.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title,viewId,hasOkButton,hasCancelButton);
		// Registering the dialog responses to onDialogDone() below
		adf.callerSettingsFragment_cPro = this; // we can listen to dialogDoneListener
		adf.show(ft, "alert:"+alert_id);
	}

	//==============================================
	//==============================================
	//==============================================
	// alert dialog processing
	//==============================================
	//==============================================
	//==============================================
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		// A tag such as "alert::1::TYPE" gives id 1 and title TYPE. "alert:22" splits into one
		// part and is caught by the second test. A non-numeric id ends processing, and nothing
		// happens unless the id is at least 1 and the title is non-empty.
		int alert_id = -1;
		String alert_title = "";
		String[] a = tag.split("::");
		if (a.length==3 && a[0].equals("alert")) {
			try { 
				alert_id = Integer.parseInt(a[1]);
				alert_title = a[2];
			} catch (Exception e) {
				return;
			}
		
		// solo alert
		} else if (tag.contains("alert:22")) {
			alert_id = 22;
			alert_title = message+"";
		}
		
		if (alert_id>=1 && !alert_title.isEmpty()) {

			//=================================
			// Accept clicked
			//=================================
			if (!cancelled) {

				switch (alert_id) {
					case 1: // button selector
						// For the selector, the message is the chosen description and the title is
						// the upper-cased record title.
						String selected_value = message.toString(); 
						multiOptionSelected(alert_title,selected_value);
					break;
					case 22: // zip settings
						String messageStr = ""+message;
						// The zip result is split on ":", and parts 1 and 2 become zip and
						// distance before the zip button is checked. For "x:12345:10" the zip is
						// 12345 and the distance 10. Fewer than three parts, or a ":cancel"
						// marker, changes nothing.
						if (!messageStr.contains(":cancel")) {
							String []p = messageStr.split(":");
							if (p.length>=3) {
								zipCode = p[1];
								zipDistance = p[2];
								setCheckmarkButton(zipSearchButtonId,true);
							}
						}
					break;						
				}
			}
			
			//======================
			// alert cancelled
			//======================
			if (cancelled) {
				// Cancelling the zip dialog leaves the zip button unchecked, since the click that
				// opened it did not toggle it.
				switch (alert_id) {
					case 22: // zip settings
						// nothing to do here
					break;
				}			
			}			
		}
	}	
}
