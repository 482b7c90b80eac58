/*
 * Lets the user keep reusable email body templates and send a prepared email, with or without one,
 * through the system share chooser. The launching intent passes "emailDataStr" holding recipient,
 * subject and message; picking a template row, or the standard email button, prefixes that
 * template's body to the message and finishes the activity. Templates live in the shared
 * Globals.storedEmailTemplates list as "name--#:#--body" strings, and item_checked holds one
 * checkbox flag per list position. One panel (addTemplateContainer) is swapped with the list to
 * create or edit a template, and EDITING_TEMPLATE_INDEX records which entry a save will replace.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.Globals;
import talmelia.pro.library.commons.OnDialogDoneListener;
import talmelia.pro.library.commons.SettingsGlobals;

import java.util.ArrayList;

public class EmailTemplate extends Activity implements View.OnClickListener, OnDialogDoneListener {
    
    /**
     * Splits a stored template into name (before) and body (after); split treats it as a regex,
     * but none of its characters are special, so it matches literally.
     */
    public static String TEMPLATE_SEPARATOR = "--#:#--";
    
    /**
     * Stays empty when the extra is missing, which makes sendEmail show "Email not supported"
     * instead of opening the chooser.
     */
    String emailDataStr = "";
    
    TemplateListAdapter templatesAdapter;
    ListView templateList;
    
    /**
     * -1 means the panel is creating a new template; any other value is the position in
     * Globals.storedEmailTemplates that a save will overwrite.
     */
    int EDITING_TEMPLATE_INDEX = -1;
    
    /**
     * Parallel to Globals.storedEmailTemplates: entry i is whether row i is ticked. Readers bound
     * their loops by both sizes, so entries left past the end after a removal are ignored.
     */
    private ArrayList<Boolean> item_checked = new ArrayList<Boolean>();
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_template);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("emailDataStr") != null) {
            emailDataStr = extras.getString("emailDataStr");
        }
        
        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(this);
        
        Button standardEmail = (Button) findViewById(R.id.standardEmail);
        standardEmail.setOnClickListener(this);
        
        Button newTemplate = (Button) findViewById(R.id.newTemplate);
        newTemplate.setOnClickListener(this);
        
        Button closeTemplate = (Button) findViewById(R.id.closeTemplate);
        closeTemplate.setOnClickListener(this);
        
        Button saveTemplate = (Button) findViewById(R.id.saveTemplate);
        saveTemplate.setOnClickListener(this);
        
        Button trash = (Button) findViewById(R.id.trash);
        trash.setOnClickListener(this);
        
        Button editTemplate = (Button) findViewById(R.id.editTemplate);
        editTemplate.setOnClickListener(this);
        
        // Must run before the adapter and item_checked are built, since both read
        // Globals.storedEmailTemplates.
        SettingsGlobals.readEmailTemplates(this);
        
        templatesAdapter = new TemplateListAdapter();
        templateList = (ListView) findViewById(R.id.templateList);
        
        templateList.setAdapter(templatesAdapter);
        // Tapping a row, rather than its checkbox button, sends the email with that row's
        // template.
        templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View clickedView, int row, long id) {
                sendEmail(row);
            }
        });
        
        // Starts with every row unticked, one flag per stored template, so getView can read
        // item_checked at any position.
        item_checked.clear();
        
        synchronized (Globals.storedEmailTemplates) {
            for (int i = 0; i < Globals.storedEmailTemplates.size(); i++) {
                item_checked.add(false);
            }
        }
        
        refreshTemplateList();
        
    }
    
    public void onResume() {
        super.onResume();
        refreshTemplateList();
    }
    
    /**
     * Counts ticked rows among current templates; e.g. flags [true, false, true] over three
     * templates give 2.
     */
    public int numberOfChecked() {
        int n_checked = 0;
        for (int i = 0; i < Globals.storedEmailTemplates.size() && i < item_checked.size(); i++) {
            if (item_checked.get(i)) {
                n_checked++;
            }
        }
        return n_checked;
    }
    
    public void resetEditDeleteButtons() {
        // Ticking any row swaps the title for the trash and edit buttons; clearing all ticks swaps
        // them back.
        boolean atLeastOneChecked = (numberOfChecked() > 0) ? true : false;
        
        Button trash = (Button) findViewById(R.id.trash);
        Button editTemplate = (Button) findViewById(R.id.editTemplate);
        TextView title = (TextView) findViewById(R.id.title);
        
        if (trash != null && editTemplate != null && title != null) {
            if (atLeastOneChecked == true) {
                trash.setVisibility(View.VISIBLE);
                editTemplate.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
            } else {
                trash.setVisibility(View.GONE);
                editTemplate.setVisibility(View.GONE);
                title.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Walks from the end so removing an entry never shifts an index not yet visited; e.g.
     * templates [A, B, C] with flags [true, false, true] remove index 2, then 0, leaving [B].
     */
    public void removeTemplates() {
        for (int i = Globals.storedEmailTemplates.size() - 1; i >= 0; i--) {
            if (i < item_checked.size() && item_checked.get(i)) {
                Globals.storedEmailTemplates.remove(i);
            }
        }
        
        // Persists the shortened list before the flags are cleared and the list redrawn.
        SettingsGlobals.saveEmailTemplates(this);
        
        // Clears ticks for the surviving positions, because a flag at index i now belongs to a
        // different template after the shift.
        for (int i = 0; i < Globals.storedEmailTemplates.size() && i < item_checked.size(); i++) {
            item_checked.set(i, false);
        }
        
        refreshTemplateList();
        
        resetEditDeleteButtons();
        
        System.gc();
    }
    
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.back) {
            backButtonPressed();
        } else if (v.getId() == R.id.standardEmail) {
            // -1 tells sendEmail to use no template, sending only the message passed in.
            sendEmail(-1);
        } else if (v.getId() == R.id.newTemplate) {
            resetTemplateInfoInterface();
            ((RelativeLayout)findViewById(R.id.addTemplateContainer)).setVisibility(View.VISIBLE);
            templateList.setVisibility(View.GONE);
        } else if (v.getId() == R.id.closeTemplate) {
            ((RelativeLayout)findViewById(R.id.addTemplateContainer)).setVisibility(View.GONE);
            templateList.setVisibility(View.VISIBLE);
            hideKeyboard();
            resetTemplateInfoInterface();
        } else if (v.getId() == R.id.saveTemplate) {
            ((RelativeLayout)findViewById(R.id.addTemplateContainer)).setVisibility(View.GONE);
            templateList.setVisibility(View.VISIBLE);
            hideKeyboard();
            
            // Must run before resetTemplateInfoInterface, which clears the fields and
            // EDITING_TEMPLATE_INDEX that this reads.
            createEditNewTemplate();
            resetTemplateInfoInterface();
            
            refreshTemplateList();
        } else if (v.getId() == R.id.trash) {
            // Dialog id 1 is the only one onDialogDone acts on; the removal happens there only
            // after the user confirms.
            displayAlert(1, "", "Would you like to remove the selected email templates?", true, true);
        } else if (v.getId() == R.id.editTemplate) {
            if (numberOfChecked() > 1) {
                // Id 2 has no case in onDialogDone, so this dialog only informs.
                displayAlert(2, "", "You can only edit one template at a time.", true, false);
            } else {
                editSelectedTemplate();
            }
        }
        
    }
    
    /**
     * Encodes alert_id into the fragment tag as "alert:<id>", which onDialogDone parses back to
     * decide what to do.
     */
    private void displayAlert(int alert_id, String title, String message, boolean hasOkButton, boolean hasCancelButton) {
        AlertDialogFragment adf = AlertDialogFragment.newInstance(title, message, hasOkButton, hasCancelButton);
        adf.show(getFragmentManager().beginTransaction(), "alert:" + alert_id);
    }
    
    @Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
        // Only a confirmed dialog whose tag has the "alert:" prefix is handled; a cancel does
        // nothing.
        if (cancelled == false && tag.startsWith("alert:")) {
            int alert_id = -1;
            try {
                // "alert:1" splits into ["alert", "1"], giving 1; a missing or non-numeric part is
                // swallowed and leaves -1, which skips the switch.
                alert_id = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception e) { }
            
            if (alert_id >= 0) {
                switch (alert_id) {
                    case 1:
                        removeTemplates();
                        break;
                }
            }
        }
    }
    
    /**
     * Puts the panel back into create mode: -1 for the index plus empty name and body fields.
     */
    private void resetTemplateInfoInterface() {
        
        EDITING_TEMPLATE_INDEX = -1;
        
        if (findViewById(R.id.templateName) != null) {
            ((EditText) findViewById(R.id.templateName)).setText("");
        }
        if (findViewById(R.id.emailText) != null) {
            ((EditText) findViewById(R.id.emailText)).setText("");
        }
        
    }
    
    /**
     * Opens the panel pre-filled with the single ticked template and switches saves to replace
     * mode.
     */
    private void editSelectedTemplate() {
        int i_checked = -1;
        
        for (int i = 0; i < Globals.storedEmailTemplates.size() && i < item_checked.size(); i++) {
            if (item_checked.get(i)) {
                if (i_checked != -1) {
                    // A second ticked row aborts silently; onClick already warns when more than
                    // one is ticked.
                    return;
                } else {
                    i_checked = i;
                }
            }
        }
        
        if (i_checked == -1) {
            return;
        }
        
        EDITING_TEMPLATE_INDEX = i_checked;
        
        if (findViewById(R.id.templateName) != null && findViewById(R.id.emailText) != null) {
            String templName = "";
            String templEmailText = "";
            
            String templStr = Globals.storedEmailTemplates.get(i_checked);
            
            // A stored string without the separator loads as an empty name and body; "Name--#:#--"
            // splits to ["Name"] only, so the body stays empty.
            if (templStr.contains(TEMPLATE_SEPARATOR)) {
                String[] parts = templStr.split(TEMPLATE_SEPARATOR);
                
                templName = parts[0];
                if (parts.length > 1) {
                    templEmailText = parts[1];
                }
            }
            
            ((EditText) findViewById(R.id.templateName)).setText(templName);
            ((EditText) findViewById(R.id.emailText)).setText(templEmailText);
        }
        
        ((RelativeLayout)findViewById(R.id.addTemplateContainer)).setVisibility(View.VISIBLE);
        templateList.setVisibility(View.GONE);
        
    }
    
    /**
     * An empty or null list hides the templates container and shows the description and example
     * texts instead; the adapter is then told to redraw either way.
     */
    private void refreshTemplateList() {
        
        if (Globals.storedEmailTemplates != null && Globals.storedEmailTemplates.size() > 0) {
            ((RelativeLayout) findViewById(R.id.templates)).setVisibility(View.VISIBLE);
            
            ((TextView) findViewById(R.id.description)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.exampleHeader)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.exampleBody)).setVisibility(View.GONE);
        } else {
            ((RelativeLayout) findViewById(R.id.templates)).setVisibility(View.GONE);
            
            ((TextView) findViewById(R.id.description)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.exampleHeader)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.exampleBody)).setVisibility(View.VISIBLE);
        }
        
        templatesAdapter.notifyDataSetChanged();
        
    }
    
    /**
     * Builds "name--#:#--body" from the panel fields and either appends it or replaces the entry
     * at EDITING_TEMPLATE_INDEX, then persists.
     */
    private void createEditNewTemplate() {
        String templateName = "";
        String templateEmailText = "";
        
        if (findViewById(R.id.templateName) != null) {
            templateName = ((EditText) findViewById(R.id.templateName)).getText().toString();
        }
        if (findViewById(R.id.emailText) != null) {
            templateEmailText = ((EditText) findViewById(R.id.emailText)).getText().toString();
        }
        
        // An empty body saves nothing, even when a name was typed.
        if (templateEmailText.length() > 0) {
            if (templateName.length() == 0) {
                boolean found = true;
                int iTemplate = 0;
                
                // Finds the lowest unused "Template N": with "Template 1" and "Template 3" stored,
                // N=1 is taken, N=2 is free, so the name becomes "Template 2".
                while (found == true) {
                    found = false;
                    iTemplate++;
                    
                    for (int i = 0; i < Globals.storedEmailTemplates.size(); i++) {
                        String templStr = Globals.storedEmailTemplates.get(i);
                        if (templStr.contains(TEMPLATE_SEPARATOR)) {
                            String[] parts = templStr.split(TEMPLATE_SEPARATOR);
                            
                            String templName = parts[0];
                            
                            if (templName.equals("Template " + iTemplate)) {
                                found = true;
                            }
                        }
                    }
                }
                
                templateName = "Template " + iTemplate;
            }
            
            String newTemplateStr = templateName + TEMPLATE_SEPARATOR + templateEmailText;
            
            // -1 appends at the end; an index that is no longer inside the list stores nothing,
            // though the list is still saved.
            if (EDITING_TEMPLATE_INDEX == -1) {
                Globals.storedEmailTemplates.add(newTemplateStr);
                
            } else if ( (EDITING_TEMPLATE_INDEX >= 0) && (EDITING_TEMPLATE_INDEX < Globals.storedEmailTemplates.size()) ) {
                Globals.storedEmailTemplates.set(EDITING_TEMPLATE_INDEX, newTemplateStr);
            }
            
            SettingsGlobals.saveEmailTemplates(this);
        }
        
        // Clears every tick and grows item_checked when a template was appended, so getView never
        // reads past its end.
        for (int i = 0; i < Globals.storedEmailTemplates.size(); i++) {
            if (i < item_checked.size()) {
                item_checked.set(i, false);
            } else {
                item_checked.add(false);
            }
        }
        
    }
    
    /**
     * Sends the hardware back key through backButtonPressed so it closes the edit panel first, and
     * reports it handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backButtonPressed();
            handled = true;
            
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }
    
    /**
     * Back closes the edit panel and discards its input if the panel is showing; otherwise it
     * leaves the activity.
     */
    private void backButtonPressed() {
        hideKeyboard();
        if (((RelativeLayout)findViewById(R.id.addTemplateContainer)).getVisibility() == View.VISIBLE) {
            ((RelativeLayout)findViewById(R.id.addTemplateContainer)).setVisibility(View.GONE);
            templateList.setVisibility(View.VISIBLE);
            resetTemplateInfoInterface();
        } else {
            finish();
        }
    }
    
    /**
     * Expects emailDataStr as "address-==!==-subject-==!==-message".
     */
    private void sendEmail(int row) {
        String separator = "-==!==-";
        String[] fields = emailDataStr.split(separator);
        
        // Split drops trailing empty strings, so "a-==!==-s-==!==-" gives two fields and is
        // rejected, as is an empty emailDataStr, which yields one.
        if (fields.length != 3) {
            Toast.makeText(this, "Email not supported", Toast.LENGTH_SHORT).show();
            
        } else {
            String emailAddress = fields[0];
            String subject = fields[1];
            String msg = fields[2];
            
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            
            String templEmailText = "";
            
            // A template's body is taken only for a real row; a stored string without the
            // separator contributes nothing.
            if (row >= 0) {
                String templStr = Globals.storedEmailTemplates.get(row);
                if (templStr.contains(TEMPLATE_SEPARATOR)) {
                    String[] parts = templStr.split(TEMPLATE_SEPARATOR);
                    
                    if (parts.length > 1) {
                        templEmailText = parts[1];
                    }
                }
            }
            
            if (templEmailText.length() > 0) {
                // The template body goes first, followed directly by the passed-in message, with
                // nothing inserted between them.
                msg = templEmailText + msg;
            }
            
            emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
            
            try {
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Email not supported", Toast.LENGTH_SHORT).show();
            }
            
            // The activity closes once the chooser is started or its failure has been shown, but
            // not when the data string was rejected.
            finish();
        }
    }
    
    /**
     * Hides the soft keyboard using whichever panel field is present, so it closes whichever of
     * the two held focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        
        if (findViewById(R.id.templateName) != null) {
            imm.hideSoftInputFromWindow(findViewById(R.id.templateName).getWindowToken(), 0);
        }
        if (findViewById(R.id.emailText) != null) {
            imm.hideSoftInputFromWindow(findViewById(R.id.emailText).getWindowToken(), 0);
        }
    }
    
    
    /**
     * Draws one row per stored template, reading both the template text and the tick state from
     * the activity's shared lists.
     */
    public class TemplateListAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            // A null list reports zero rows instead of failing.
            return (Globals.storedEmailTemplates == null) ? 0 : Globals.storedEmailTemplates.size();
        }
        
        @Override
        public Object getItem(int position) {
            // Rows are looked up by position in getView, so no item object or stable id is
            // provided.
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            ViewHolder holder;
            
            // A freshly inflated row gets its child views cached in a ViewHolder tag; a recycled
            // row reuses them.
            if (convertView == null) {
                convertView = newView(position, parent);
                
                holder = new ViewHolder();
                
                holder.templateRow = (RelativeLayout) convertView.findViewById(R.id.templateRow);
                holder.chkAd_checked = (RelativeLayout) convertView.findViewById(R.id.chkAd_checked);
                holder.chkAd_unchecked = (RelativeLayout) convertView.findViewById(R.id.chkAd_unchecked);
                holder.insertBackgroundButton = (Button) convertView.findViewById(R.id.insertBackgroundButton);
                holder.templateTitleLine = (TextView) convertView.findViewById(R.id.templateTitleLine);
                holder.emailBody = (TextView) convertView.findViewById(R.id.emailBody);
                holder.cellPosition = (TextView) convertView.findViewById(R.id.cellPosition);
                
                convertView.setTag(holder);
                
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Records this row's current position in the row itself, so the checkbox listener
            // below can read which template it belongs to.
            holder.cellPosition.setText(Integer.toString(position));
            
            // Relies on item_checked having an entry for every position, which onCreate and
            // createEditNewTemplate keep up.
            if (item_checked.get(position) == true) {
                holder.chkAd_checked.setVisibility(View.VISIBLE);
                holder.chkAd_unchecked.setVisibility(View.GONE);
            } else {
                holder.chkAd_checked.setVisibility(View.GONE);
                holder.chkAd_unchecked.setVisibility(View.VISIBLE);
            }
            
            // Toggles the tick for this row and swaps the two checkbox layouts directly, without
            // redrawing the whole list.
            holder.insertBackgroundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RelativeLayout parentRow = (RelativeLayout) v.getParent();
                    RelativeLayout checked = (RelativeLayout) parentRow.findViewById(R.id.chkAd_checked);
                    RelativeLayout unchecked = (RelativeLayout) parentRow.findViewById(R.id.chkAd_unchecked);
                    
                    // The button's parent holds the two checkbox layouts; the position text is one
                    // level further up, in the grandparent.
                    TextView cpView = (TextView) ((RelativeLayout) parentRow.getParent()).findViewById(R.id.cellPosition);
                    if (cpView != null) {
                        String cellPos = cpView.getText().toString();
                        // A non-numeric position text or an out-of-range index is caught and
                        // ignored, leaving the tick unchanged.
                        try {
                            int position = Integer.parseInt(cellPos);
                            
                            if (item_checked.get(position) == false) {
                                item_checked.set(position, true);
                                
                                checked.setVisibility(View.VISIBLE);
                                unchecked.setVisibility(View.GONE);
                            } else {
                                item_checked.set(position, false);
                                
                                checked.setVisibility(View.GONE);
                                unchecked.setVisibility(View.VISIBLE);
                            }
                            
                            resetEditDeleteButtons();
                        } catch (Exception e) { }
                    }
                }
            });
            
            // Positions past the end of the list keep whatever text the recycled row last showed.
            if (holder.templateTitleLine != null && holder.emailBody != null && position < Globals.storedEmailTemplates.size()) {
                String templName = "";
                String templEmailText = "";
                
                String templStr = Globals.storedEmailTemplates.get(position);
                
                if (templStr.contains(EmailTemplate.TEMPLATE_SEPARATOR)) {
                    String[] parts = templStr.split(EmailTemplate.TEMPLATE_SEPARATOR);
                    
                    templName = parts[0];
                    if (parts.length > 1) {
                        templEmailText = parts[1];
                    }
                }
                
                holder.templateTitleLine.setText(templName);
                holder.emailBody.setText(templEmailText);
            }
            
            return convertView;
        }
        
        /**
         * Inflates without attaching to the parent, since the ListView attaches the returned row
         * itself.
         */
        private View newView(int position, ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.email_templates_row, parent, false);
        }
        
        /**
         * Caches one row's child views so a recycled row doesn't need repeated findViewById calls.
         */
        class ViewHolder {
            RelativeLayout templateRow;
            RelativeLayout chkAd_checked;
            RelativeLayout chkAd_unchecked;
            Button insertBackgroundButton;
            TextView templateTitleLine;
            TextView emailBody;
            TextView cellPosition;
        }
    }
    
}
