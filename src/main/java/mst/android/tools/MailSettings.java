/*
 * Stores the recipient address and the native-sending flag in the private "MailSettings"
 * preferences and edits both through a dialog. The dialog's field is prefilled with the current
 * address and offers every contact e-mail as a completion. One listener handles both buttons: OK
 * validates the entry and saves both values, or reopens the dialog on an invalid entry, while
 * Cancel reloads the stored address. The settings field is assigned only by the two load methods,
 * so save depends on the constructor's load having run first.
 */
package mst.android.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailSettings {
	
	private static final String MAIL_ADDRESS = "MailAddress";
	private static final String NATIVE_SENDING = "NATIVE_SENDING";
	private static final String MAIL_SETTINGS = "MailSettings";
	public static final int MAIL_SETTINGS_ID = 138763;
	
	
	/**
	 * Holds the address as last loaded or typed into the dialog; the click listener overwrites it
	 * before validating.
	 */
	private String mailAdress;
	private final Activity activity;
	private SharedPreferences settings;
	
	public MailSettings(Activity act) {
		this.activity = act;
		this.mailAdress = loadMailAddress();
		
	}

	/**
	 * A missing key reads as the empty string, so an empty result means no address was ever saved
	 * and the dialog is opened.
	 */
	public void verifyExistingMailAddresseXorSet() {
		mailAdress = loadMailAddress();
		if (mailAdress.length() == 0)  {
			//update Mail address
			showDialog();
		}
	}

	public String loadMailAddress() {
		// Assigning settings here is what lets save() later write to the same preferences file.
		settings = activity.getSharedPreferences(MAIL_SETTINGS, Context.MODE_PRIVATE);
	    String mAddress  = settings.getString(MAIL_ADDRESS, "");
		return mAddress;
	}
	
	public boolean loadNativeSending() {
		settings = activity.getSharedPreferences(MAIL_SETTINGS, Context.MODE_PRIVATE);
	    boolean nativeSend  = settings.getBoolean(NATIVE_SENDING, false);
		return nativeSend;
	}
	
	/**
	 * Builds the dialog without showing it; because it isn't cancelable, the back key can't
	 * dismiss it and it closes only through OK or Cancel.
	 */
	public AlertDialog createDialog() {
		 LayoutInflater factory = LayoutInflater.from(activity);
         final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
      

         AutoCompleteTextView actv = getMailAddressEditField(textEntryView);
         CheckBox cNativeSending = getNativeSendingCheckBox(textEntryView);
         TextView invalidMail = (TextView) textEntryView.findViewById(R.id.invalidMail);
         // The warning shows whenever the current address fails the pattern, for example an empty
         // address on first run or a rejected entry when the dialog is reopened from onClick.
         if (!isValidEmail(mailAdress))
 			invalidMail.setVisibility(View.VISIBLE);
         
         // The listener tells the two buttons apart by the button code it receives.
         MyOnClickListener clickListener = new MyOnClickListener(actv, cNativeSending);
         
		return new AlertDialog.Builder(activity).setTitle(R.string.configuration).setView(textEntryView)
         .setCancelable(false)
         .setPositiveButton(R.string.alert_dialog_ok, clickListener)
         .setNegativeButton(R.string.alert_dialog_cancel, clickListener).create();
	}

	private CheckBox getNativeSendingCheckBox(final View textEntryView) {
		CheckBox cNativeSending = (CheckBox) textEntryView.findViewById(R.id.native_send);
		cNativeSending.setChecked(loadNativeSending());
		return cNativeSending;
	}

	private AutoCompleteTextView getMailAddressEditField(final View textEntryView) {
		AutoCompleteTextView actv = (AutoCompleteTextView) textEntryView.findViewById(R.id.mailadres_edit);
		   
    	 List<String> emails = new ArrayList<String>();
    	 // Get all stored e-mail addresses of the contacts
    	// Every e-mail address from contacts feeds the auto-complete list, in whatever order the
    	// provider returns.
    	Cursor emailCur = activity.managedQuery(Contacts.ContactMethods.CONTENT_EMAIL_URI, null, null, null, null);
    	      while(emailCur.moveToNext()) {
    	          String email = emailCur.getString(emailCur.getColumnIndex(Contacts.ContactMethodsColumns.DATA));
    	          emails.add(email);
    	         
    	    }
    	    // The cursor is taken out of the activity's management before it is closed, so the
    	    // activity no longer handles a cursor that has already been closed.
    	    activity.stopManagingCursor(emailCur);
    	    emailCur.close();
    	    // Now that the cursor is closed then you may hook up the Array to an array adapter
    	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
    	            R.layout.dropdown, emails);
    	   
    	    actv.setAdapter(adapter);
    	    
    	    // After a rejected entry this prefills the rejected text, not the stored address.
    	    actv.setText(mailAdress);
		return actv;
	}
	
	private class MyOnClickListener implements DialogInterface.OnClickListener
    {
    	private final AutoCompleteTextView actv;
    	private final CheckBox cNativeSending;

        public MyOnClickListener(AutoCompleteTextView app, CheckBox cb)
        {
        	actv = app;
        	cNativeSending = cb;
        }

		@Override
		public void onClick(DialogInterface dInterface, int wichButton) {
			// Read before the switch, so Cancel also replaces the field first; the default branch
			// then reloads the stored value.
			mailAdress = actv.getText().toString();
            switch (wichButton) {
            // BUTTON1 is the positive (OK) button.
            case DialogInterface.BUTTON1:
            	// An invalid entry opens a fresh dialog prefilled with it and with the warning
            	// visible; nothing is saved.
            	if (!isValidEmail(mailAdress)) {
            		showDialog();
            	} else {
	            	mailAdress = mailAdress.trim();
	            	boolean nativeSending = cNativeSending.isChecked();
	            	save(mailAdress, nativeSending);
            	}
            	break;
            default:
            	// any other button restores the stored address
            	mailAdress = loadMailAddress();
                break;
            }
        }
    }

    private void save(String mailadress, boolean nativeSending)
    {
        // settings is non-null here only because a load method assigned it, which the constructor
        // guarantees.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(MAIL_ADDRESS, mailadress);
        editor.putBoolean(NATIVE_SENDING, nativeSending);
        // Don't forget to commit your edits!!!
        editor.commit();
    }

	private boolean isValidEmail(String mailadress) {
		boolean isValid;
		if (mailAdress == null)
			isValid = false;
		else {
			String p = "^([a-zA-Z0-9])+([\\.a-zA-Z0-9_-])*@([a-zA-Z0-9_-])+(\\.[a-zA-Z0-9_-]+)+";
			Pattern pattern = Pattern.compile(p);
			Matcher matcher = pattern.matcher(mailAdress.trim());
			isValid = matcher.matches();
		}
		return isValid;
	}

	/**
	 * Each call builds a new dialog, so repeated calls open separate dialogs.
	 */
	public void showDialog() {
			AlertDialog dialog = createDialog();
			dialog.show();
	}

}
