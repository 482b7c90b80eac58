/*
 * Shows the user's saved search queries in a list and lets them pick one to hand back to the
 * calling activity, or delete one or all of them after confirming in a dialog. The queries live in
 * one in-memory list. They are loaded from settings as a single comma-joined string on create and
 * written back the same way after each removal. Row clicks go from the adapter to searchSelected
 * or removeSelected. removeSelected stores the position and opens a tagged alert, and onDialogDone
 * reads the tag back to run removeQuery or removeAll.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;

import java.util.ArrayList;

/**
 * Provides functionality to save/favorite queries and conveniently search with them as well
 * 
 * This class is dependent on the layout res/layout/bookmarks.xml
 */

public class Bookmarks extends Activity implements View.OnClickListener, OnDialogDoneListener {

	Button back;
	Button clear;
	ListView queriesList;
	
	/**
	 * Single source for both the adapter rows and the saved string; its order is the order stored
	 * in settings.
	 */
	ArrayList<String> queries = new ArrayList<String>();
	
	BookmarksListAdapter bookmarksAdapter;
	
	/**
	 * Carries the row index from removeSelected to the later confirmed removeQuery, because the
	 * dialog callback only gets the tag back.
	 */
	int selectedToRemove = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bookmarks);
		
		back = (Button)findViewById(R.id.back);
		back.setOnClickListener(this);
		
		clear = (Button)findViewById(R.id.clear);
		clear.setOnClickListener(this);
		
		queriesList = (ListView)findViewById(R.id.bookMarkedList);
		
		retrieveQueries();
		
		// With no saved queries the list is hidden and the adapter stays null, which is why
		// removeAll checks it before notifying.
		if (queries.size() > 0) {
			bookmarksAdapter = new BookmarksListAdapter();		
			queriesList.setAdapter(bookmarksAdapter);
		}
		else {
			queriesList.setVisibility(View.GONE);
		}

	}

    @Override
    public void onDestroy() {
        super.onDestroy();       
    }	
			
	public void saveBookmarks() {
		
		String bookmarked = "";
		
		// Joins entries with commas, e.g. ["cars", "bikes"] becomes "cars,bikes", the format
		// retrieveQueries splits again.
		for (int i=0; i < queries.size(); i++) {
			if (i==0)
				bookmarked = queries.get(i);
			else
				bookmarked = bookmarked + "," + queries.get(i);
		}
		
		SettingsGlobals.saveBookmarkedQueries(this, bookmarked);
		
	}
			
	public void retrieveQueries() {
		
		queries.clear();
		
		String bookmarkedQueries = SettingsGlobals.readBookmarkedQueries(this);
		
		// An empty stored string means no bookmarks; skipping it avoids splitting "" into one
		// empty entry.
		if (bookmarkedQueries.length() > 0) {
			String[] qList = bookmarkedQueries.split(",");
			for (int i=0; i < qList.length; i++) {
				queries.add(qList[i]);
			}
		}
		
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
		
		if (v.getId() == R.id.clear) {
			// alert 1: clear all
			displayAlert(1, "", "Would you like to remove all queries from your list?", true, true);
		}
		
	}
	
	public void removeAll() {
		queries.clear();
		
		saveBookmarks();
		
		if (bookmarksAdapter != null) {
			bookmarksAdapter.notifyDataSetChanged();
		}

		finish();
	}

	public void removeSelected(int position) {
		
		selectedToRemove = position;
		
		// alert 0: remove selected
		displayAlert(0, "", "Would you like to remove this query from your list?", true, true);
	}
	
	public void searchSelected(int position) {
		
		Intent returnIntent = new Intent();
		// The caller receives the chosen query under the key "queryStr" once this activity
		// finishes.
		returnIntent.putExtra("queryStr", queries.get(position));
		setResult(RESULT_OK, returnIntent);
		finish();
		
	}
	
	public void removeQuery() {
		
		queries.remove(selectedToRemove);
		
		saveBookmarks();
		
		bookmarksAdapter.notifyDataSetChanged();
		
		// Once the last query is removed there is nothing left to show, so the screen closes.
		if (queries.size() == 0) {
			finish();
		}

	}
	
	public class BookmarksListAdapter extends BaseAdapter {
	
		@Override
		public int getCount() {
			return queries.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	
		@Override
	     public View getView(int position, View convertView, ViewGroup parent) {
	         View row = convertView;	         
	         if (row == null) {
	             row = newView(position, parent);
	         }
	         bindView(position, row);
	         return row;
	     }
	     private View newView(int position, ViewGroup parent) {       
	    	 return (getLayoutInflater().inflate(R.layout.one_row_text, parent, false));
	     }
	     private void bindView(final int position, View row) {
	    	 
			 RelativeLayout rowLayout = (RelativeLayout)row.findViewById(R.id.row);
	    	 
	    	 TextView rowText = (TextView)row.findViewById(R.id.rowText);
	    	 
	    	 ImageView line = (ImageView)row.findViewById(R.id.line);
	    	 // Hides the divider under the last row only.
	    	 if (position == queries.size() - 1) {
	    		 line.setVisibility(View.GONE);
	    	 } else {
	    		 line.setVisibility(View.VISIBLE);
	    	 }
	    	 
	    	 rowText.setText(queries.get(position));
	    	 
			 // Listeners are set again on every bind because recycled rows would otherwise keep
			 // the position of the row they first showed.
			 rowLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					searchSelected(position);
				}
			});     	 
	    	 
			 Button remove = (Button)row.findViewById(R.id.removeCity);
			 remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					removeSelected(position);
				}
			});    	 
	    	 
	     }  
	     
	}
		
	/**
	 * The fragment tag "alert:<id>" is the only link between a dialog and its action; onDialogDone
	 * parses the id back out of it.
	 */
	private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
		AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
	    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
	    adf.show(fragmentTransaction, "alert:" + alert_id);
	}	
	
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		if (!cancelled && tag.startsWith("alert:")) {  
			int alert_id = -1;
			try {
				// For example "alert:1" gives 1 and runs removeAll; a tag that fails to parse
				// leaves -1, so nothing happens.
				alert_id = Integer.parseInt(tag.split(":")[1]);
			} catch (Exception e) { }
			if (alert_id >= 0) { // valid alert_id?
				switch (alert_id) {
				case 0:
					removeQuery();
					break;
				case 1:
					removeAll();
					break;
				}
			}
		}
	}
	
}
