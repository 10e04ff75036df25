/*
 * Stand-in for the Google Analytics v3 tracker: keeps the fields set on it and writes every sent
 * hit, with those fields, to the log.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

	private final Map<String, String> fields = new TreeMap<String, String>();

	Tracker(String trackingId) {
		fields.put("&tid", trackingId);
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new TreeMap<String, String>(fields);
		sent.putAll(hit);
		Log.i("Analytics", "hit " + sent);
	}
}
