package com.lorranix.android.data;

/**
 * Log sink that CrashReporter creates alongside each handler. Reports go to the preferences and
 * to the Crashlytics log, so it has nothing to keep itself.
 */
public class LogProvider {
}
