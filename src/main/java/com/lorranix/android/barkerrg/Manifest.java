/*
 * Holds the app's maps-receive permission name as a string constant.
 */
package com.lorranix.android.barkerrg;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="com.lorranix.android.barkerrg.permission.MAPS_RECEIVE";
  }
}
