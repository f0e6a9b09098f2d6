/*
 * The listener GPSManager calls with each location the device reports.
 */
package com.lorranix.android.util;

import android.location.Location;

/**
 * Told of each new location while GPSManager listens.
 */
public interface GPSCallback {
	void onGPSUpdate(Location location);
}
