/*
 * Tracks the device location in a static current fix shared by every instance: it is filled first
 * from the newest last known fix of the enabled providers, then from live updates. startListening
 * must run before updates arrive and stopListening undoes it; the single callback set is told of
 * each update. A missing location permission is logged, not thrown, and leaves the current fix as
 * it was.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.R;

/**
 * The device's location: the newest fix is kept for every screen (and sent with server calls),
 * and the screen that listens is told of each update.
 */
public class GPSManager implements LocationListener {
	/**
	 * Static so any screen can read it without an instance; null until a first fix is found.
	 */
	private static Location currentLocation;
	private LocationManager locationManager;
	private GPSCallback callback;

	public static Location getCurrentLocation() {
		return currentLocation;
	}

	private static LocationManager manager(Context c) {
		return (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
	}

	public static boolean isGPSEnabled(Context c) {
		return manager(c).isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Asks to turn GPS on; Yes opens the location settings.
	 */
	public static void buildAlertMessageNoGps(final Activity a) {
		new AlertDialog.Builder(a).setCancelable(false).setMessage(a.getString(R.string.gps_not_enabled))
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						a.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).create().show();
	}

	/**
	 * The newest last known fix of the enabled providers, or null; it becomes the current location.
	 */
	public Location getBestLastKnownLocation(Context c) {
		Location best = null;
		try {
			LocationManager lm = manager(c);
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				// The newest fix wins whatever its provider; e.g. a ten-minute-old GPS fix loses
				// to a one-minute-old network fix.
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (SecurityException e) {
			CrashReporter.Log("No location permission");
		}
		// A null result keeps the previous current location rather than clearing it.
		if (best != null) {
			currentLocation = best;
		}
		return best;
	}

	public void setGPSCallback(GPSCallback cb) {
		callback = cb;
	}

	public void startListening(Context c) {
		locationManager = manager(c);
		getBestLastKnownLocation(c);
		try {
			for (String provider : locationManager.getProviders(true)) {
				// At most one update per 60 seconds and 50 metres from each provider enabled at
				// this moment; a provider enabled later is not listened to. Android requires the
				// calling thread to have a Looper, such as the UI thread.
				locationManager.requestLocationUpdates(provider, 60000, 50, this);
			}
		} catch (SecurityException e) {
			CrashReporter.Log("No location permission");
		}
	}

	public void stopListening() {
		if (locationManager != null) {
			// Removes this listener from every provider at once; does nothing before
			// startListening.
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Every update replaces the current fix, even one from a less accurate provider.
		currentLocation = location;
		if (callback != null) {
			callback.onGPSUpdate(location);
		}
	}
}
