// Stand-in for the Gson copy under com.google.gson.ln that the SDK code uses: a thin wrapper handing on to Gson.
package com.google.gson.ln;

import com.google.gson.JsonElement;

public class JsonObject {
	private final com.google.gson.JsonObject mObject = new com.google.gson.JsonObject();

	public JsonElement get(String name) {
		return mObject.get(name);
	}

	public void addProperty(String name, String value) {
		mObject.addProperty(name, value);
	}

	public void addProperty(String name, Number value) {
		mObject.addProperty(name, value);
	}

	public void addProperty(String name, Boolean value) {
		mObject.addProperty(name, value);
	}

	@Override
	public String toString() {
		return mObject.toString();
	}
}
