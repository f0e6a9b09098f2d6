/*
 * Sends an analytics event carrying a single named parameter; a null value is sent as an empty
 * string.
 */
package com.lorranix.android.util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs an analytics event with one parameter.
 */
public class FlurryLogger {
	public static void logFlurryEvent(String event, String param, String value) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(param, value != null ? value : "");
		FlurryAgent.logEvent(event, params);
	}
}
