/*
 * Reads typed values from a JSON object without letting lookup failures escape: each getter
 * catches JSONException and returns null, and the overloads taking a default swap that null for
 * the caller's value. Nested objects come back wrapped, so lookups can be chained.
 */
package com.belriza.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONWrapper {

	private JSONObject mObject;

	public JSONWrapper(JSONObject obj) {
		mObject = obj;
	}

	public String getString(String key) {
		String retVal = null;
		try {
			// A missing key or an unreadable value makes org.json throw, which becomes null.
			retVal = mObject.getString(key);
		} catch (JSONException ex) {
		}
		return retVal;
	}

	public Boolean getBoolean(String key) {
		Boolean retVal = null;
		// has() skips the exception for absent keys; a wrong-typed value still yields null.
		if (mObject.has(key)) {
			try {
				retVal = mObject.getBoolean(key);
			} catch (JSONException ex) {
			}
		}
		return retVal;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Boolean retVal = getBoolean(key);
		return retVal == null ? defaultValue : retVal;
	}

	public Long getLong(String key) {
		Long retVal = null;
		if (mObject.has(key)) {
			try {
				retVal = mObject.getLong(key);
			} catch (JSONException ex) {
			}
		}
		return retVal;
	}

	public long getLong(String key, long defaultValue) {
		Long retVal = getLong(key);
		return retVal == null ? defaultValue : retVal;
	}

	public Integer getInt(String key) {
		Integer retVal = null;
		if (mObject.has(key)) {
			try {
				retVal = mObject.getInt(key);
			} catch (JSONException ex) {
			}
		}
		return retVal;
	}

	public int getInt(String key, int defaultValue) {
		Integer retVal = getInt(key);
		return retVal == null ? defaultValue : retVal;
	}

	public JSONWrapper getObject(String key) {
		JSONWrapper wrapper = null;
		JSONObject obj = null;

		try {
			obj = mObject.getJSONObject(key);
		} catch (JSONException ex) {
		}

		// Null means the key is missing or not an object, so check before chaining.
		wrapper = obj == null ? null : new JSONWrapper(obj);
		return wrapper;
	}

	public JSONArray getJSONArray(String key) {
		JSONArray toReturn = null;
		try {
			toReturn = mObject.getJSONArray(key);
		} catch (JSONException ex) {

		}
		return toReturn;
	}

	public Iterator<String> keys() {
		return mObject.keys();
	}

}
