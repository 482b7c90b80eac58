/*
 * Shows a list of option strings, passed in as one "options" extra joined by "--::--", slides and
 * fades the panel in, and returns the tapped option as the "selected_option" result. Tapping the
 * background button, pressing Back or Menu, or picking an item all go through closeMenu, which
 * plays the reverse animation and finishes the activity only once that animation ends. The adapter
 * reads the same menuOptionList that onCreate fills.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CProMenuView extends Activity implements View.OnClickListener{
	Typeface 			typeFace;
	MenuOptionsAdapter 	menuAdapter;
	int					ANIMATION_TIME = 250;
	/**
	 * Filled once in onCreate; the adapter and the item click handler both index into it by list
	 * position.
	 */
	public ArrayList<String> 	menuOptionList = new ArrayList<String>();
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        
        if(extras != null) {
        	String menuOptions = extras.getString("options");
        	// For example "Open--::--Save" splits into two entries, shown in that order.
        	String[] menuOptionArr = menuOptions.split("--::--");
        	
        	for(String optionName:menuOptionArr) {
        		menuOptionList.add(optionName);
        	}
        }
        
        setContentView(R.layout.cpro_menu_view);
        
        Button backgroundButton = (Button)findViewById(R.id.backgroundButton);
        backgroundButton.setOnClickListener(this);
        
        //List view
		ListView optionList = (ListView)findViewById(R.id.optionList);
		menuAdapter = new MenuOptionsAdapter();
		optionList.setAdapter(menuAdapter);
		optionList.setSelector(R.drawable.menu_selector_bg);
		
		//Listen to menu items click
		optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent returnIntent = new Intent();
				// Position maps straight to the list index because the adapter shows the list in
				// order.
				returnIntent.putExtra("selected_option",menuOptionList.get(position));
				// The result is set before closeMenu because the activity only finishes later,
				// when the exit animation ends.
				setResult(RESULT_OK,returnIntent);     
				closeMenu();
			}
		});
		
		
		//Animate the menu now
		RelativeLayout menuContainer = (RelativeLayout)findViewById(R.id.menuContainer);
		
		// Starts the panel 100 pixels below its place and slides it up, fading in at the same
		// time; fillAfter keeps the final position.
		TranslateAnimation translateAnimation = new TranslateAnimation(0,0,100,0);	    
		translateAnimation.setDuration(ANIMATION_TIME);
		translateAnimation.setFillAfter(true);
		
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
	    alphaAnimation.setDuration(ANIMATION_TIME);
	    
	    AnimationSet animationSet = new AnimationSet(true);
	    animationSet.addAnimation(alphaAnimation);
	    animationSet.addAnimation(translateAnimation);
	    menuContainer.startAnimation(animationSet);
	    
	    
	    // With no options the activity finishes at once, with no result set.
	    if(menuOptionList.size() == 0) finish();
    }
    
    public void onClick(View v) {
	    if(v.getId() == R.id.backgroundButton) closeMenu();
	}
    
    /**
     * Back and Menu close through the exit animation instead of finishing immediately; every other
     * key gets the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean eventConsumed = false;
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		closeMenu();
        	eventConsumed = true;
        } else if(keyCode == KeyEvent.KEYCODE_MENU) {    	
        	closeMenu();
        	eventConsumed = true;
    	} else  {  
    		eventConsumed = super.onKeyDown(keyCode, event);
	    }     
    	
    	return eventConsumed;
    }
    
    public void closeMenu()  {
    	RelativeLayout menuBackground = (RelativeLayout)findViewById(R.id.menuBackground);
    	// Clears the background colour at once while the panel animates out.
    	menuBackground.setBackgroundColor(Color.TRANSPARENT);
    	
		RelativeLayout menuContainer = (RelativeLayout)findViewById(R.id.menuContainer);
				
		// Moves the panel down by its own current height, so it ends fully below its resting
		// place.
		TranslateAnimation translateAnimation = new TranslateAnimation(0,0,0,menuContainer.getHeight());
	    translateAnimation.setDuration(ANIMATION_TIME);
	    translateAnimation.setFillAfter(true);
	    				
		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
	    alphaAnimation.setDuration(ANIMATION_TIME);
	    
	    AnimationSet animationSet = new AnimationSet(true);
	    animationSet.addAnimation(alphaAnimation);
	    animationSet.addAnimation(translateAnimation);
	    animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Finishing here, not in closeMenu, lets the exit animation play out first.
				CProMenuView.this.finish();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
	    
	    menuContainer.startAnimation(animationSet);
    }
    
    public class MenuOptionsAdapter extends BaseAdapter {
		/**
		 * Item clicks use the position directly, so getItem and getItemId are never relied on.
		 */
		public Object getItem(int position) { return null; }
		public long getItemId(int position) { return 0; }
		public int getCount() { return menuOptionList.size(); }

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is given, caching its title view in a
			// holder tag for reuse.
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.menu_row, parent, false);
				holder = new ViewHolder();
				holder.menuItemTitle = (TextView)convertView.findViewById(R.id.menuItemTitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.menuItemTitle.setText(menuOptionList.get(position));
		
			return convertView;
		}
		
		class ViewHolder {
			TextView menuItemTitle;
		}
	}
}
