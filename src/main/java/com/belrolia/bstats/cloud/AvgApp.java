/*
 * Reads one per-app average returned by the server into plain fields. The server object names the
 * package under pkg, not the package key that App writes. It also carries a stat_count, which is
 * stored as mStatCount.
 */
package com.belrolia.bstats.cloud;

import org.json.JSONException;
import org.json.JSONObject;

public class AvgApp {
	public String mName;
	public String mPackage;
	public float mUsageBattery;
	public float mUsageCpu;
	public float mUsageCpuForeground;
	public float mUsageWakelock;
	public float mUsageFullWakelock;
	public float mUsageWindowWakelock;
	public float mUsageWifiRunning;
	public float mUsageDataSent;
	public float mUsageDataReceived;
	public float mUsageGps;
	public float mUsageSensor;
	public int mStatCount = 0;

	public AvgApp() {
	}

	/**
	 * Every key except name is required. A missing or non-numeric value throws a JSONException out
	 * of the method, and the caller then skips that entry. Each double is narrowed to float.
	 */
	public static AvgApp fromJson(final JSONObject object) throws JSONException {
		final AvgApp app = new AvgApp();
		app.mPackage = object.getString("pkg");
		try {
			app.mName = object.getString("name");
		} catch (final Exception e) {
			app.mName = app.mPackage;
		}
		app.mUsageBattery = (float) object.getDouble("usage_battery");
		app.mUsageCpu = (float) object.getDouble("usage_cpu");
		app.mUsageCpuForeground = (float) object.getDouble("usage_cpu_foreground");
		app.mUsageDataReceived = (float) object.getDouble("usage_data_received");
		app.mUsageDataSent = (float) object.getDouble("usage_data_sent");
		app.mUsageGps = (float) object.getDouble("usage_gps");
		app.mUsageSensor = (float) object.getDouble("usage_sensor");
		app.mUsageWakelock = (float) object.getDouble("usage_wake_lock");
		app.mUsageFullWakelock = (float) object.getDouble("usage_full_wake_lock");
		app.mUsageWindowWakelock = (float) object.getDouble("usage_window_wake_lock");
		app.mUsageWifiRunning = (float) object.getDouble("usage_wifi_running");
		app.mStatCount = object.getInt("stat_count");
		return app;
	}

	@Override
	public String toString() {
		return "AvgApp [mName=" + mName + ", mPackage=" + mPackage + ", mUsageBattery=" + mUsageBattery + ", mUsageCpu="
				+ mUsageCpu + ", mUsageCpuForeground=" + mUsageCpuForeground + ", mUsageWakelock=" + mUsageWakelock
				+ ", mUsageWifiRunning=" + mUsageWifiRunning + ", mUsageDataSent=" + mUsageDataSent
				+ ", mUsageDataReceived=" + mUsageDataReceived + ", mUsageGps=" + mUsageGps + ", mUsageSensor="
				+ mUsageSensor + ", mStatCount=" + mStatCount + "]";
	}

}
