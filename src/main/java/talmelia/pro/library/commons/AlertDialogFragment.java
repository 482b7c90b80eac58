package talmelia.pro.library.commons;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import talmelia.pro.library.PurchaseProPlusView;
import talmelia.pro.library.R;
import talmelia.pro.library.SettingsFragment;
import talmelia.pro.library.SettingsFragment_cPro;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public SettingsFragment_cPro callerSettingsFragment_cPro = null;
    public SettingsFragment callerSettingsFragment = null;
        
    public PurchaseProPlusView purchaseView = null;
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        callerSettingsFragment_cPro = null;
        callerSettingsFragment = null;
        purchaseView = null;
    }
    
    /**
     * Everything is passed through arguments so it survives fragment recreation. Keys that are
     * never set read as null, false, or -1 for alert-viewId.
     */
    public static AlertDialogFragment newInstance(String title, String dialogMsg, boolean showOkButton, boolean showCancelButton) {
        AlertDialogFragment adf = new AlertDialogFragment();

        // Supply alert input arguments as an argument.
        Bundle args = new Bundle();
        args.putString("alert-title", title);
        args.putString("alert-message", dialogMsg);
        args.putBoolean("alert-cancel", showCancelButton);
        args.putBoolean("alert-ok", showOkButton);
        adf.setArguments(args);

        return adf;
    }

    public static AlertDialogFragment newInstance(String title, String dialogMsg, boolean showOkButton, String CancelButtonTitle) {
        AlertDialogFragment adf = new AlertDialogFragment();

        // Supply alert input arguments as an argument.
        Bundle args = new Bundle();
        args.putString("alert-title", title);
        args.putString("alert-message", dialogMsg);
        args.putBoolean("alert-cancel", true);
        args.putString("alert-cancelButtonTitle", CancelButtonTitle);
        args.putBoolean("alert-ok", showOkButton);
        adf.setArguments(args);

        return adf;
    }

    /**
     * This overload stores neither alert-ok nor alert-cancel, so each button appears only when its
     * title is non-empty.
     */
    public static AlertDialogFragment newInstance(String title, String dialogMsg, String OkButtonTitle, String CancelButtonTitle) {
        AlertDialogFragment adf = new AlertDialogFragment();

        // Supply alert input arguments as an argument.
        Bundle args = new Bundle();
        args.putString("alert-title", title);
        args.putString("alert-message", dialogMsg);
        args.putString("alert-cancelButtonTitle", CancelButtonTitle);
        args.putString("alert-okButtonTitle", OkButtonTitle);
        adf.setArguments(args);

        return adf;
    }

    /**
     * The reply goes to the activity only, whatever caller fields are set.
     */
    public static AlertDialogFragment newInstance(String title, CharSequence[] itemsMsg, boolean[] itemsChecked, String OkButtonTitle1, boolean showCancelButton) {
        AlertDialogFragment adf = new AlertDialogFragment();

        // Supply alert input arguments as an argument.
        Bundle args = new Bundle();
        args.putString("alert-title", title);
        args.putBooleanArray("alert-checkedItems", itemsChecked);
        args.putCharSequenceArray("alert-items", itemsMsg);
        args.putBoolean("alert-cancel", showCancelButton);
        args.putString("alert-okButtonTitle", OkButtonTitle1);
        adf.setArguments(args);

        return adf;
    }

    public static AlertDialogFragment newInstance(String title, int viewId, boolean showOkButton, boolean showCancelButton) {
        AlertDialogFragment adf = new AlertDialogFragment();

        // Supply alert input arguments as an argument.
        Bundle args = new Bundle();
        args.putString("alert-title", title);
        args.putInt("alert-viewId", viewId);
        args.putBoolean("alert-cancel", showCancelButton);
        args.putBoolean("alert-ok", showOkButton);
        adf.setArguments(args);

        return adf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Back or an outside tap cancels without calling onClick, so no onDialogDone is sent on
        // that path.
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        String title = this.getArguments().getString("alert-title");
        String dialogMsg = this.getArguments().getString("alert-message");
        // -1 means no embedded view. Only the viewId factory stores this key.
        int viewId = this.getArguments().getInt("alert-viewId", -1);
        CharSequence itemsMsg[] = this.getArguments().getCharSequenceArray("alert-items");
        boolean itemsChecked[] = this.getArguments().getBooleanArray("alert-checkedItems");
        String CancelButtonTitle1 = this.getArguments().getString("alert-cancelButtonTitle");
        String OkButtonTitle1 = this.getArguments().getString("alert-okButtonTitle");
        boolean showOkButton = this.getArguments().getBoolean("alert-ok");
        boolean showCancelButton = this.getArguments().getBoolean("alert-cancel");
        if (title != null && title.length() > 0) {
            b.setTitle(title);
        }
        // Any "::" in the message turns it into a tappable list and no message text is shown. For
        // example, "a::b::c" gives three items, and the tapped item's text is the reply.
        if(dialogMsg != null && dialogMsg.contains("::")) {
            // List view when message defines multiple values to be separated out - separated by '::' (double colons).
            final CharSequence itemsReplyShort[] = dialogMsg.split("::");
            b.setItems(itemsReplyShort, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (callerSettingsFragment != null) {
                        callerSettingsFragment.onDialogDone(getTag(), false, "" + itemsReplyShort[item]);
                    } else if (callerSettingsFragment_cPro != null) {
                        callerSettingsFragment_cPro.onDialogDone(getTag(), false, "" + itemsReplyShort[item]);
                    } else if (purchaseView != null) {
                        purchaseView.onDialogDone(getTag(), false, "" + itemsReplyShort[item]);
                    } else {
                        // When no caller field is set, the activity must implement
                        // OnDialogDoneListener, otherwise this cast throws.
                        OnDialogDoneListener act = (OnDialogDoneListener) getActivity();
                        if (act != null) {
                            act.onDialogDone(getTag(), false, "" + itemsReplyShort[item]);
                        }
                    }
                }
            });
        } else if (dialogMsg != null && dialogMsg.length() > 0) {
            // Defines a single message to be displayed.
            b.setMessage(dialogMsg);
        }
        if (viewId != -1) {
            // Include a view within the alert dialog window.

            View embeddedView = getActivity().getLayoutInflater().inflate(viewId, null);
            // Buttons inside the layout are not dialog buttons, so they get their own listener
            // here, which also does the dismissing. This must run before setView so every button
            // is wired.
            activateAllButtons(embeddedView);

            // Defaults to use if zipcode is not supplied.
            String zipDistance = "";
            String zipCode = "";

            // With an embedded view, the title can carry a pre-fill as "zip::miles". For example,
            // "94103::25" fills zipCode 94103 and selects 25. The title must not be null when a
            // viewId is given.
            if (title.contains("::") && title.split("::").length == 2) {
                // The zip code is supplied within the title.
                zipCode = title.split("::")[0];
                zipDistance = title.split("::")[1];
            }

            // Set dropdown picker for zip radius (miles from zipcode).
            NumberPicker milePicker = (NumberPicker) embeddedView.findViewById(R.id.milePicker);
            if (milePicker != null) {
                // The zip layout shows its own heading, so the title (possibly the "zip::miles"
                // pre-fill) is blanked.
                b.setTitle("");
                // Define default (non-localized) distances to be shown.
                String[] distanceList=new String[]{"1","2","5","10","25","50","100","150","200"} ;
                milePicker.setMinValue(0);
                // Picker values are indexes 0..8 into distanceList. getZipInputData reads the
                // displayed string back by index, so the list and the max value must stay in step.
                milePicker.setMaxValue(distanceList.length - 1);
                milePicker.setDisplayedValues(distanceList);
                // Index 2 ("5" miles) is used when the supplied distance matches no entry.
                // Matching is on the exact string, so "25" matches and "25.0" does not.
                int i_selected = 2;
                for (int i=0; i < distanceList.length; i++) {
                    if (distanceList[i].equalsIgnoreCase(zipDistance)) {
                        i_selected = i;
                    }
                }
                milePicker.setValue(i_selected);
            }

            EditText zipCodeView = (EditText) embeddedView.findViewById(R.id.zipCode);
            if (zipCodeView != null && zipCode.length() > 0) {
                zipCodeView.setText(zipCode);
            }

            b.setView(embeddedView);
        }
        // AlertDialog writes each toggle back into the itemsChecked array passed here, so the OK
        // handler can read the current state from that same array. The checkbox listener can
        // therefore stay empty.
        if (itemsMsg != null && itemsChecked != null && itemsMsg.length > 0 && itemsChecked.length > 0) {
            // List view with checkbox selection.

            b.setMultiChoiceItems(itemsMsg, itemsChecked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Logic is done below when the OK button is pressed.
                }
            });

            if (OkButtonTitle1 == null) {
                OkButtonTitle1 = "Ok";
            }
            b.setPositiveButton(OkButtonTitle1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ArrayList<String> selectedItems = new ArrayList<>();
                    selectedItems.clear();
                    // itemsChecked must be at least as long as itemsMsg. With nothing checked, the
                    // joined reply is "". With "A" and "C" checked it is "A::C". Only the activity
                    // receives it.
                    for (int i = 0; i < itemsMsg.length; i++) {
                        if (itemsChecked[i]) {
                            selectedItems.add("" + itemsMsg[i]);
                        }
                    }

                    OnDialogDoneListener act = (OnDialogDoneListener) getActivity();
                    if (act != null) {
                        act.onDialogDone(getTag(), false, StringUtils.join(selectedItems, "::"));
                    }
                }
            });
        } else if (OkButtonTitle1 != null && OkButtonTitle1.length() > 0) {
            b.setPositiveButton(OkButtonTitle1, this);
        } else if (showOkButton){
            b.setPositiveButton("Ok", this);
        }
        // A non-empty cancel title takes priority over showCancelButton.
        if (CancelButtonTitle1 != null && CancelButtonTitle1.length() > 0) {
            b.setNegativeButton(CancelButtonTitle1, this);
        } else if (showCancelButton) {
            b.setNegativeButton("Cancel", this);
        }

        return b.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -2 is DialogInterface.BUTTON_NEGATIVE; the positive button and any other button count as
        // not cancelled. Fragment and view callers hear only about cancel, while the activity
        // hears about both, always with the reply "Ok".
        boolean isCancel = (which == -2);
        if (callerSettingsFragment != null) {
            if (isCancel) {
                callerSettingsFragment.onDialogDone(getTag(), true, "");
            }
        } else if (callerSettingsFragment_cPro != null) {
            if (isCancel) {
                callerSettingsFragment_cPro.onDialogDone(getTag(), true, "");
            }
        } else if (purchaseView != null) {
            if (isCancel) {
                purchaseView.onDialogDone(getTag(), true, "");
            }
        } else {
            OnDialogDoneListener act = (OnDialogDoneListener) getActivity();
            if (act != null) {
                act.onDialogDone(getTag(), isCancel, "Ok");
            }
        }
    }

    /**
     * Walks the whole view tree depth-first and attaches the listener only to leaf Buttons.
     */
    private void activateAllButtons(View topView) {
        // Add onClick behavior for all buttons within the view (e.g. OK and Cancel buttons for the view).
        if (topView != null) {
            if (topView instanceof ViewGroup) {
                // Iterate over all children.
                ViewGroup group = (ViewGroup) topView;
                for (int i = 0; i < group.getChildCount(); i++) {
                    activateAllButtons(group.getChildAt(i));
                }
            } else if (topView instanceof Button) {
                // Reached a button -- add behavior.
                topView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Button is pressed when the action being requested is completed.
                        boolean dismissThisAlert = true;

                        // The zip reply is one of: "" for a button other than ok/cancel zip,
                        // "cancel", "error", or "zip:miles" such as "94103:25". "cancel" is
                        // forwarded as "zipInputData:cancel".
                        if (callerSettingsFragment != null || callerSettingsFragment_cPro != null) {
                            // Check if input shows error (e.g. invalid zip).  Causes alert to remain visible.
                            String zipInputData = getZipInputData(v);

                            if (zipInputData.length() > 0) {
                                // An action has been performed (e.g. zipcode entered and OK tapped or cancel requested)
                                if (zipInputData.contains("error")) {
                                    dismissThisAlert = false;
                                    // Provide message - leaving the dialog visible.
                                    displayZipErrorMessage(v);
                                } else {
                                    // Execution returned to the class that opened this Dialog (must know what it was).
                                    if (callerSettingsFragment != null) {
                                        callerSettingsFragment.onDialogDone(getTag(), false, "zipInputData:" + zipInputData);
                                    }
                                    // These are separate ifs, not else-if, so both settings
                                    // callers are told when both are set.
                                    if (callerSettingsFragment_cPro != null) {
                                        callerSettingsFragment_cPro.onDialogDone(getTag(), false, "zipInputData:" + zipInputData);
                                    }
                                }
                            } else {
                                // Do the same as if the OK button was pressed -- processing options will later be determined based on tag value.
                                if (callerSettingsFragment != null) {
                                    callerSettingsFragment.onDialogDone(getTag(), false, "embeddedButton:" + v.getId());
                                }
                                if (callerSettingsFragment_cPro != null) {
                                    callerSettingsFragment_cPro.onDialogDone(getTag(), false, "embeddedButton:" + v.getId());
                                }
                            }
                        } else if (purchaseView != null) {
                            // Button is pressed when the action being requested is completed.

                            String previousPurchaseInputData = getPreviousPurchaseInputData(v);
                            // The reply is "", "cancel", "error" or "year::email". For example,
                            // year "12" and email "x" produce "previousPurchaseDetails::12::x".
                            if (previousPurchaseInputData.length() > 0) {
                                // An action has been performed (e.g. Paid Upgrade Purchase is needing to lookup previous purchase email and year)
                                if (previousPurchaseInputData.contains("error")) {
                                    dismissThisAlert = false;
                                    // Provide message - leaving the dialog visible.
                                    displayPreviousPurchaseErrorMessage(v);
                                } else {
                                    // Execution returned to the class that opened this Dialog (must know what it was).
                                    purchaseView.onDialogDone(getTag(), false, "previousPurchaseDetails::" + previousPurchaseInputData);
                                }
                            } else {
                                // Do the same as if the OK button was pressed -- processing options will later be determined based on tag value.
                                purchaseView.onDialogDone(getTag(), false, "embeddedButton:" + v.getId());
                            }
                        } else {
                            // Unlike the other activity callbacks, a failed cast is swallowed
                            // here, so an activity without the listener simply gets no callback.
                            OnDialogDoneListener act = null;
                            try {
                                act = (OnDialogDoneListener) getActivity();
                            } catch (Exception ex) {
                            }
                            if (act != null) {
                                // Do the same as if the OK button was pressed -- processing options will later be determined based on tag value.
                                act.onDialogDone(getTag(), false, "embeddedButton:" + v.getId());
                            }
                        }

                        // An "error" reply keeps the dialog open so the inline error message stays
                        // visible. Every other path closes it.
                        if (dismissThisAlert) {
                            dismiss();
                        }
                    }
                });
            }
        }
    }

    // Determine values within the alert embedded milePicker and zipCode view(s).
    private String getZipInputData(View clickedButtonView) {
        String returnZipInputData = "";

        if (clickedButtonView.getId() == R.id.okZipButton || clickedButtonView.getId() == R.id.cancelZipButton) {

            int depth = 0;
            int maxDepth = 5; // Assume view heirarchy.  Don't search entire view.
            View parentView = (View) clickedButtonView.getParent();
            View mainZipView = null;
            // At most five ancestors are checked, starting with the direct parent. The ok and
            // cancel zip buttons must sit within five levels of zipMain, otherwise mainZipView
            // stays null.
            while (parentView != null && ++depth <= maxDepth) {
                if (parentView.getId() == R.id.zipMain) {
                    // Found parent ZipMain.
                    mainZipView = parentView;
                    break;
                }
                try {
                    parentView = (View) parentView.getParent();
                } catch (Exception ex) {
                    // Continue...
                }
            }

            // Get all form data.
            NumberPicker milePicker = (NumberPicker) mainZipView.findViewById(R.id.milePicker);
            EditText zipCode = (EditText) mainZipView.findViewById(R.id.zipCode);
            Button cancelZipButton = (Button) mainZipView.findViewById(R.id.cancelZipButton);
            Button okZipButton = (Button) mainZipView.findViewById(R.id.okZipButton);

            if (milePicker != null && zipCode != null && cancelZipButton != null && okZipButton != null) {
                // All view parts found, continue processing...
                removeKeyboard(zipCode);

                // Cancel returns before the zip length check, so an empty or bad zip can still be
                // cancelled.
                if (clickedButtonView.getId() == R.id.cancelZipButton) {
                    // User decided to cancel the zipcode search (don't even bother verifying the zipcode).
                    return "cancel";
                }
                String zipCodeStr = "" + zipCode.getText();
                // Only the length is checked: 5 or 6 characters pass, so "abcde" is accepted and
                // "1234" is an error.
                if (zipCodeStr.length() != 5 && zipCodeStr.length() != 6) {
                    return "error";
                }
                // The displayed string is returned, not the index. For example, picker value 4
                // gives "25".
                String selectedValue = (String) milePicker.getDisplayedValues()[milePicker.getValue()];
                returnZipInputData = zipCodeStr + ":" + selectedValue;
            }
        }

        return returnZipInputData;
    }

    // Display error message when invalid data was input.
    private void displayZipErrorMessage(View clickedButtonView) {
        int depth = 0;
        int maxDepth = 5; // Assume view heirarchy.  Don't search entire view.
        View parentView = (View) clickedButtonView.getParent();
        View mainZipView = null;
        while (parentView != null && ++depth <= maxDepth) {
            if (parentView.getId() == R.id.zipMain) {
                // Found parent ZipMain.
                mainZipView = parentView;
                break;
            }
            try {
                parentView = (View) parentView.getParent();
            } catch (Exception ex) {
                // Continue...
            }
        }

        // Get all form data.
        TextView errorMessage = (TextView) mainZipView.findViewById(R.id.errorMessage);
        if (errorMessage != null) {
            errorMessage.setVisibility(TextView.VISIBLE);
        }
    }

    // Determine values within the alert embedded additionalDetails and purchaseYear view(s).
    private String getPreviousPurchaseInputData(View clickedButtonView) {
        String returnPurchaseInputData = "";

        if (clickedButtonView.getId() == R.id.okEmailButton || clickedButtonView.getId() == R.id.cancelEmailButton) {

            int depth = 0;
            int maxDepth = 5; // Assume view heirarchy.  Don't search entire view.
            View parentView = (View) clickedButtonView.getParent();
            View additionalDetailsMain = null;
            while (parentView != null && ++depth <= maxDepth) {
                if (parentView.getId() == R.id.additionalDetailsMain) {
                    // Found parent Additional Details Main.
                    additionalDetailsMain = parentView;
                    break;
                }
                try {
                    parentView = (View) parentView.getParent();
                } catch (Exception ex) {
                    // Continue...
                }
            }

            // Get all form data.
            EditText purchaseYear = (EditText) additionalDetailsMain.findViewById(R.id.purchaseYear);
            EditText purchaseEmail = (EditText) additionalDetailsMain.findViewById(R.id.purchaseEmail);
            Button cancelEmailButton = (Button) additionalDetailsMain.findViewById(R.id.cancelEmailButton);
            Button okEmailButton = (Button) additionalDetailsMain.findViewById(R.id.okEmailButton);

            if (purchaseYear != null && purchaseEmail != null && cancelEmailButton != null && okEmailButton != null) {
                // All view parts found, continue processing...
                removeKeyboard(purchaseYear);
                removeKeyboard(purchaseEmail);

                if (clickedButtonView.getId() == R.id.cancelEmailButton) {
                    // User decided to cancel the previous purchase lookup (don't even bother verifying the input).
                    return "cancel";
                }

                String purchaseYearStr2 = "" + purchaseYear.getText();
                String purchaseEmailStr = "" + purchaseEmail.getText();

                // Either field being empty is an error. The content of the year and email is not
                // checked.
                if (purchaseYearStr2.length() == 0 || purchaseEmailStr.length() == 0) {
                    return "error";
                }

                returnPurchaseInputData = purchaseYearStr2 + "::" + purchaseEmailStr;
            }
        }

        return returnPurchaseInputData;
    }

    // Display error message when invalid data was input.
    private void displayPreviousPurchaseErrorMessage(View clickedButtonView) {
        int depth = 0;
        int maxDepth = 5; // Assume view heirarchy.  Don't search entire view.
        View parentView = (View) clickedButtonView.getParent();
        View additionalDetailsMain = null;
        while (parentView != null && ++depth <= maxDepth) {
            if (parentView.getId() == R.id.additionalDetailsMain) {
                // Found parent Additional Details Main.
                additionalDetailsMain = parentView;
                break;
            }
            try {
                parentView = (View) parentView.getParent();
            } catch (Exception ex) {
                // Continue...
            }
        }

        // Get all form data.
        TextView errorMessage = (TextView) additionalDetailsMain.findViewById(R.id.errorMessage);
        EditText purchaseYear = (EditText) additionalDetailsMain.findViewById(R.id.purchaseYear);
        EditText purchaseEmail = (EditText) additionalDetailsMain.findViewById(R.id.purchaseEmail);

        String purchaseYearStr2 = "" + purchaseYear.getText();
        String purchaseEmailStr = "" + purchaseEmail.getText();

        // Year is checked before email, so only the first empty field is reported. With both
        // fields filled, the text is cleared and hidden.
        if (purchaseYearStr2.length() == 0) {
            errorMessage.setText("Please enter the year the upgrade was purchased.");
        } else if (purchaseEmailStr.length() == 0) {
            errorMessage.setText("Please enter the email address associated with the account, from which the upgrade was purchased.");
        } else {
            errorMessage.setText("");
        }
        if (errorMessage.getText() != null) {
            errorMessage.setVisibility(errorMessage.getText().toString().length() == 0 ? TextView.INVISIBLE : TextView.VISIBLE);
        }
    }

    private void removeKeyboard(View view) {
        if (view != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user explicitly forced it open.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
