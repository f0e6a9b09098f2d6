package com.lorranix.android.barkerrg;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
