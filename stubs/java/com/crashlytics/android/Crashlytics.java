package com.crashlytics.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Crashlytics crash-reporting service, which is not available here. It keeps what
 * it is told in memory and reports itself as not initialised, since nothing in the app starts it.
 */
public class Crashlytics {
	private static final Crashlytics INSTANCE = new Crashlytics();
	private static final List<String> LOG = new ArrayList<String>();
	private static final List<Throwable> EXCEPTIONS = new ArrayList<Throwable>();
	private boolean initialized = false;

	public static Crashlytics getInstance() {
		return INSTANCE;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public static synchronized void log(String msg) {
		LOG.add(msg);
	}

	/**
	 * Only adds the throwable to an in-memory list in this stub; the real Crashlytics records it
	 * as a non-fatal issue and reports it.
	 */
	public static synchronized void logException(Throwable t) {
		EXCEPTIONS.add(t);
	}
}
