/*
 * Stand-in for the Facebook Android SDK 3's GraphObject: a JSON object of a Graph answer.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
	private final JSONObject mJson;

	public GraphObject(JSONObject json) {
		mJson = json;
	}

	/** The JSON value (JSONArray, JSONObject, String...) under the name, or null. */
	public Object getProperty(String propertyName) {
		return mJson.opt(propertyName);
	}
}
