package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics service, which is not available here. Sessions and events are
 * recorded in memory only.
 */
public class FlurryAgent {
	private static final List<Context> SESSIONS = new ArrayList<Context>();
	private static final List<String> EVENTS = new ArrayList<String>();
	private static long continueSessionMillis = 10000;

	/**
	 * This stub ignores the API key and sends nothing, while Flurry starts a reporting session for
	 * that key.
	 */
	public static synchronized void onStartSession(Context context, String apiKey) {
		SESSIONS.add(context);
	}

	public static synchronized void onEndSession(Context context) {
		SESSIONS.remove(context);
	}

	public static void setContinueSessionMillis(long millis) {
		continueSessionMillis = millis;
	}

	public static synchronized void logEvent(String event, Map<String, String> params) {
		EVENTS.add(event + (params != null ? new HashMap<String, String>(params).toString() : ""));
	}
}
