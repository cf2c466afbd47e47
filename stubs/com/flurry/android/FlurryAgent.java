/*
 * Stand-in for the Flurry analytics service (not rebuilt here): sessions do
 * nothing, and logged events are only kept in memory, so the app runs without
 * the Flurry library. Nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
	public static final List<String> events = new ArrayList<String>();
	public static final List<Map<String, String>> parameters = new ArrayList<Map<String, String>>();

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	/**
	 * Kept in memory only; Flurry's agent reports events.
	 */
	public static void logEvent(String eventId, Map<String, String> params) {
		events.add(eventId);
		parameters.add(new HashMap<String, String>(params));
	}
}
