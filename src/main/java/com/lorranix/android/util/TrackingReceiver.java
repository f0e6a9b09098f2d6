/*
 * Receives the install-referrer broadcast and saves the referrer string for the app to read later.
 * onReceive checks the extras, the action and the referrer, URL-decodes it, and passes it to
 * storeReferralParams. That method writes it to the private "saprefs" preferences under REFERRER.
 */
package com.lorranix.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.UnsupportedCharsetException;

public class TrackingReceiver extends BroadcastReceiver {
	private static final String TAG = "TrackingReceiver";
	private static final String PREFS_FILE_NAME = "saprefs"; // shared pref name

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Received referral URL Event");
		try {	
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Asking the Bundle about a key makes it read its contents, so unreadable extras
				// throw here and end the handling.
				extras.containsKey(null);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
			return;
		}
		String action = intent.getAction();
		if (!action.equals("com.android.vending.INSTALL_REFERRER")) {
			Log.i(TAG, "This is not the Right intent. exiting");
			return;
		}
		String referrer = intent.getStringExtra("referrer");
		if (referrer == null || referrer.length() == 0) {
			Log.i(TAG, "Referrer is null. exiting");
			return;
		}
		Log.i(TAG, "Referrer:"+referrer);
		// If decoding fails, execution still goes on and the raw referrer is stored unchanged.
		try {
			String rr = URLDecoder.decode(referrer,"UTF-8");
			Log.i(TAG, "Decoded referrer:" + rr);	
			referrer = rr;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Exception in decoding: Exiting", e);
		} catch (UnsupportedCharsetException e) {
			Log.e(TAG, "Exception in decoding: Exiting", e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Exception in decoding: Exiting", e);
		}		
		storeReferralParams(context, referrer);
	}

	public static void storeReferralParams(Context context, String referrerVal) {
		SharedPreferences storage = context.getSharedPreferences(
				PREFS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();
		// Each call overwrites the previous REFERRER value. commit writes synchronously before the
		// log line.
		editor.putString("REFERRER", referrerVal);
		editor.commit();
		Log.i(TAG, "REFERRER:" + referrerVal + " Stored...");
	}

}
