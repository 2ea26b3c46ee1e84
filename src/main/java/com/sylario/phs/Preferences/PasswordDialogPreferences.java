/*
 * Dialog preference that lets the user set a password by typing it twice. Nothing is stored
 * through the preference itself. On a match, the OK button writes the text through SettingManager
 * under the password key and closes the dialog; on a mismatch, both fields are cleared and the
 * dialog stays open.
 */
package com.sylario.phs.Preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sylario.phs.R;
import com.sylario.phs.SettingManager;

public class PasswordDialogPreferences extends DialogPreference {

	
	public PasswordDialogPreferences(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPersistent(false);
		setDialogLayoutResource(R.layout.my_password_dialog);		
	}
	
	@Override 
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder){
        builder.setTitle(R.string.password_title);
        // Null texts drop the standard buttons, whose clicks always dismiss the dialog. The
        // layout's own buttons are used instead, so a mismatch can keep the dialog open.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }
	
	@Override
    public void onBindDialogView(View v) {

        final EditText newPassword = (EditText)v.findViewById(R.id.newPassword);
        final EditText confirmPassword = (EditText)v.findViewById(R.id.confirmPassword);

        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
	            getDialog().dismiss();
	        }
		});
        Button okButton = (Button) v.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
        	
        	public void onClick(View v) {
				// Two empty fields count as a match.
				if(newPassword.getText().toString().equals(confirmPassword.getText().toString())){
					SettingManager.setString("password", newPassword.getText().toString(),getContext());
					getDialog().dismiss();
				}
				else{
					newPassword.getText().clear();
					confirmPassword.getText().clear();
				}
			}
		});
        super.onBindDialogView(v);
    }
}
