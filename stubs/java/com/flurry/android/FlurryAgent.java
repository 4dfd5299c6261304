/*
 * Stand-in for Flurry's FlurryAgent (no registry serves a Flurry SDK with onEvent; analytics
 * services are not rebuilt). It keeps the events it is handed, for a run to read.
 */
package com.flurry.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
	private static final List<String> s_eventNames = new ArrayList<String>();
	private static final List<Map<String, String>> s_eventParameters = new ArrayList<Map<String, String>>();

	public static synchronized void onEvent(String eventId, Map<String, String> parameters) {
		s_eventNames.add(eventId);
		s_eventParameters.add(new HashMap<String, String>(parameters));
	}

	public static List<String> getEventNames() {
		return s_eventNames;
	}

	public static List<Map<String, String>> getEventParameters() {
		return s_eventParameters;
	}
}
