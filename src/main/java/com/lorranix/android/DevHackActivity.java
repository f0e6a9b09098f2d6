/*
 * Shows a developer settings dialog over this activity. It is prefilled with the current base URL,
 * signature app id, user id and crash-report toggle, plus read-only build information. Save passes
 * the edits to saveData: when all three required fields pass, it launches LoginShim. Otherwise a
 * validation dialog appears whose Close button finishes the activity, as Cancel does.
 */
package com.lorranix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.util.ProjectUtil;

public class DevHackActivity extends AppActivity {
	
	AlertDialog.Builder winAlert = null;
	EditText url = null;
	EditText sigId = null;
	EditText userId = null;
	ToggleButton enableCrashLog=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		winAlert = new AlertDialog.Builder(this).setCancelable(false);
		View v = View.inflate(this, R.layout.devhack, null);
		url = (EditText) v.findViewById(R.id.serverURL);
		enableCrashLog= (ToggleButton)v.findViewById(R.id.enableCrashLoging);
		url.setText(DataProvider._baseUrl);
		sigId = (EditText) v.findViewById(R.id.sigId);
		userId = (EditText) v.findViewById(R.id.loginID);
		// The stored sausernum is preferred when non-empty; otherwise the guid preference is
		// shown.
		String uid = ProjectUtil.readPrefStringParam(getApplicationContext(), "sausernum");
		String guid = ProjectUtil.readPrefStringParam(getApplicationContext(), "guid");
		userId.setText((uid != null && uid.length() > 0 ? uid : guid));
		sigId.setText("" + ProjectUtil.signatureAppId);
		enableCrashLog.setChecked(ProjectUtil.readPrefBoolParam(getApplicationContext(), CrashReporter.LOG_EMAIL_ENABLED));
		TextView details = (TextView) v.findViewById(R.id.details);
		details.setText(getAdditionalInfo());
		winAlert.setTitle("Developer Settings");
		winAlert.setNeutralButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				if (saveData()) {
					dialog.cancel();
					ProjectUtil.sendIntentWithFilters(DevHackActivity.this, "LoginShim", null, true);
				} else {

					AlertDialog.Builder winAlert = new AlertDialog.Builder(DevHackActivity.this).setCancelable(false);
					winAlert.setIcon(R.drawable.icon);
					winAlert.setTitle("Validation");
					winAlert.setMessage("Validation check failed");
					winAlert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
							DevHackActivity.this.finish();
						}
					});
					winAlert.create().show();

				}
			}
		});

		winAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
				DevHackActivity.this.finish();
			}
		});
        
        
		winAlert.setView(v);
		// The builder is non-cancelable, so only Save or Cancel can dismiss the dialog.
		winAlert.show();
	}
	
	
	
	/**
	 * Helper method to read any strings that may not be platform independent.
	 */
	private CharSequence getAdditionalInfo() {
		StringBuilder sb = new StringBuilder("Additional settings:");
		sb.append("\n\t DB Version: ").append(getString(R.string.db_version_number));
		sb.append("\n\t App Name: ").append(getString(R.string.app_name));
		sb.append("\n\t Flurry Key: ").append(getString(R.string.flurry_key));
		sb.append("\n\t Build: ").append(getString(R.string.build));
		sb.append("\n\t Has International Support: ").append(getString(R.string.is_international));
		return sb.toString();
	}
	
	

	/**
	 * Update the global setting bits as needed
	 */
	private boolean saveData() {
		// Each field is written as soon as it passes its own check, so a false result can still
		// leave some settings changed. True is returned only when the URL, signature id and user
		// id all pass. The crash toggle is always saved and does not affect the result.
		boolean urlflag=false; boolean sigflag=false;boolean userflag=false;
		if (url != null){
			String baseUrl= ProjectUtil.textFromEntry(url);
			// Emptiness is tested before trimming, so input made only of spaces passes and stores
			// an empty URL.
			if(baseUrl!=null && baseUrl.length()>0){
				DataProvider._baseUrl= baseUrl.trim();
				ProjectUtil.updatePrefStringParam(this, "base_url", DataProvider._baseUrl);
				urlflag=true;
			}
		}
		if (sigId != null){
			String sigIdStr= ProjectUtil.textFromEntry(sigId);
			if(sigIdStr!=null && sigIdStr.length()>0) {
				// "42" is saved as 42; "4x" throws NumberFormatException, which leaves sigflag
				// false.
				try {
					ProjectUtil.signatureAppId = Integer.parseInt(sigIdStr);
					ProjectUtil.updatePrefIntParam(this, "sig_appid", ProjectUtil.signatureAppId);
					sigflag=true;
				} catch (NumberFormatException e) {
					// Non-numeric id fails validation
				}
			}
		}
		if (enableCrashLog != null){
			ProjectUtil.updatePrefBoolParam(getApplicationContext(), CrashReporter.LOG_EMAIL_ENABLED, enableCrashLog.isChecked());
		}
		
		if (userId != null){
            String userIdStr= ProjectUtil.textFromEntry(userId);
			if(userIdStr!=null ) {
                // Length decides the key: a 30-character id is stored as guid, a 1 to 25 character
                // id as sausernum, and an empty one is not stored and fails validation.
                if (userIdStr.length() >25){
                    ProjectUtil.updatePrefStringParam(getApplicationContext(), "guid", userIdStr);
                    userflag=true;
                }else if (userIdStr.length() >0){
                    ProjectUtil.updatePrefStringParam(getApplicationContext(), "sausernum", userIdStr);
                    userflag=true;
                }
            }
		}
		
		return (userflag && sigflag &&urlflag);
	}
	
	

	
}
