/*
 * Shows the intent's message as an alert over this otherwise empty screen, and the alert's button
 * drives the rest. It closes the dialog, starts the activity whose class name is in "next" (within
 * this screen's package) if there is one, and finishes this screen.
 */
package com.lorranix.android.search;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lorranix.android.AppActivity;
import com.lorranix.android.util.ProjectUtil;

/**
 * Shows the "message" extra over an empty screen; OK opens the "next" screen (a class name) when
 * one is given, and closes.
 */
public class ErrorAction extends AppActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String next = getIntent().getStringExtra("next");
		ProjectUtil.doAlertDialog(getIntent().getStringExtra("message"), this, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (next != null) {
					Intent intent = new Intent();
					intent.setClassName(ErrorAction.this, next);
					startActivity(intent);
				}
				finish();
			}
		});
	}
}
