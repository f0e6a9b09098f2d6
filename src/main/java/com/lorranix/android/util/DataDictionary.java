/*
 * A process-wide map from string keys to objects, used to hand over objects between screens that
 * don't travel as extras. Access is synchronized so worker threads can use it as well. A missing
 * key gives null, a key put again replaces its value, and the class offers no way to remove an
 * entry.
 */
package com.lorranix.android.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects from one screen to the next: the sender puts it under a key and passes the key as
 * the "chacheParam" extra.
 */
public class DataDictionary {
	private static final DataDictionary _instance = new DataDictionary();
	private final Map<String, Object> _data = new HashMap<String, Object>();

	public static DataDictionary getInstance() {
		return _instance;
	}

	public synchronized void putData(String key, Object value) {
		_data.put(key, value);
	}

	public synchronized Object getData(String key) {
		return _data.get(key);
	}
}
