/*
 * Reads one per-model device average from a server response object into plain fields through
 * fromJson.
 */
package com.belrolia.bstats.cloud;

import org.json.JSONException;
import org.json.JSONObject;

public class AvgDevice {
	public String mModel;
	public float mVoltage;
	public int mAppCount;
	public int mStatCount;
	public float mTemperature;
	public float mTimelife;

	public AvgDevice() {
	}

	/**
	 * All six keys are required. Any missing or mistyped one throws a JSONException, and doubles
	 * are narrowed to float.
	 */
	public static AvgDevice fromJson(final JSONObject object) throws JSONException {
		final AvgDevice device = new AvgDevice();
		device.mModel = object.getString("model");
		device.mVoltage = (float) object.getDouble("voltage");
		device.mAppCount = object.getInt("app_count");
		device.mStatCount = object.getInt("stat_count");
		device.mTemperature = (float) object.getDouble("temperature");
		device.mTimelife = (float) object.getDouble("timelife");
		return device;
	}
}
