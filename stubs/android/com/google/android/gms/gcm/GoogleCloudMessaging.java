/*
 * Stand-in for Google Cloud Messaging on the device: register returns a registration id made once
 * for this install and kept in its own preferences, with no network.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * Ignores senderIds and never throws, unlike GCM, which registers over the network.
	 */
	public String register(String... senderIds) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences("gcm-stand-in", Context.MODE_PRIVATE);
		String id = prefs.getString("registration_id", null);
		if (id == null) {
			id = "stand-in-" + UUID.randomUUID();
			prefs.edit().putString("registration_id", id).commit();
		}
		return id;
	}
}
