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
		super();
	}

	/**
	 * Every key is required. A missing one throws a JSONException, and the caller skips that
	 * device entry.
	 */
	public static AvgDevice fromJson(final JSONObject object) throws JSONException {
		final AvgDevice app = new AvgDevice();
		app.mModel = object.getString("model");
		app.mVoltage = (float) object.getDouble("voltage");
		app.mAppCount = object.getInt("app_count");
		app.mStatCount = object.getInt("stat_count");
		app.mTemperature = (float) object.getDouble("temperature");
		app.mTimelife = (float) object.getDouble("timelife");
		return app;
	}
}
