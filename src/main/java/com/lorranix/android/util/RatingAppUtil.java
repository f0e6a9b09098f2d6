/*
 * Keeps a start counter and a done flag in preferences through ProjectUtil, and shows the rating
 * prompt. Each countStart call adds one to the stored counter. isRatingAvailable reads both stored
 * values. handleRatingProcess sets the flag from either of its two deciding buttons.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lorranix.android.R;

/**
 * Counts the app's starts and, from the fifth start on, asks for a rating until the user rates
 * the app or declines. "Later" asks again at a later start.
 */
public class RatingAppUtil {
	/**
	 * Preference keys under which the count and the done flag persist between runs; renaming them
	 * loses the stored values.
	 */
	private static final String START_COUNT = "start_count";
	private static final String RATING_DONE = "rating_done";
	/**
	 * With 5, a stored count of 5 or more makes the prompt available.
	 */
	private static final int STARTS_BEFORE_RATING = 5;
	private final Activity activity;

	public RatingAppUtil(Activity a) {
		activity = a;
	}

	/**
	 * How often the app was started, counted by the start screen.
	 */
	public static int getLoginCount(Context c) {
		return ProjectUtil.readPrefIntParam(c, START_COUNT);
	}

	public static int countStart(Context c) {
		// Read, add one, write back: a stored 4 becomes 5, and from then on isRatingAvailable can
		// return true.
		int count = getLoginCount(c) + 1;
		ProjectUtil.updatePrefIntParam(c, START_COUNT, count);
		return count;
	}

	public static boolean isRatingAvailable(Context c) {
		return getLoginCount(c) >= STARTS_BEFORE_RATING && !ProjectUtil.readPrefBoolParam(c, RATING_DONE);
	}

	public void handleRatingProcess() {
		// setCancelable(false) keeps back and outside taps from closing the dialog, so one of the
		// three buttons must be chosen. "Later" has no listener, so it only closes the dialog and
		// leaves the flag unset, and the prompt can return at a later start.
		new AlertDialog.Builder(activity).setCancelable(false).setTitle(R.string.nag_title).setMessage(R.string.market_nag)
				.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The flag is stored before the market page is opened, so the prompt is
						// marked done even if starting that activity fails.
						ProjectUtil.updatePrefBoolParam(activity, RATING_DONE, true);
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
					}
				}).setNeutralButton("Later", null)
				.setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ProjectUtil.updatePrefBoolParam(activity, RATING_DONE, true);
					}
				}).show();
	}
}
