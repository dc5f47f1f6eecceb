/*
 * Holds one app's battery and resource usage for upload, built either from a UsageStat or from a
 * BatterySipperParcel. Further UsageStat samples are summed into the usage fields through append.
 * toJson later divides every summed usage value by the sample count, so the payload carries
 * per-sample averages. Model, reporter, comment, scheme, device id and version are written
 * unchanged, while mUid, mWhitelist and mFlags stay on the object and are never written to JSON.
 */
package com.belrolia.bstats.cloud;

import android.os.Build;
import android.text.TextUtils;

import com.belrolia.bstats.model.BatterySipperParcel;
import com.belrolia.bstats.model.UsageStat;

import org.json.JSONException;
import org.json.JSONObject;

public class App {
	public static final int SCHEME_DEFAULT = 0;
	public static final int SCHEME_GAME_TYPE1 = 3;
	public static final int SCHEME_GAME_TYPE2 = 0;
	public static final int SCHEME_APP_TYPE1 = 1;
	public static final int SCHEME_APP_TYPE2 = 2;

	private static final String NAME = "name";
	private static final String PACKAGE = "package";
	private static final String MODEL = "model";
	private static final String REPORTER = "reporter";
	private static final String COMMENT = "comment";
	private static final String USAGE_BATTERY = "usage_battery";
	private static final String USAGE_CPU = "usage_cpu";
	private static final String USAGE_CPU_FOREGROUND = "usage_cpu_foreground";
	private static final String USAGE_DATA_RECEIVED = "usage_data_received";
	private static final String USAGE_DATA_SENT = "usage_data_sent";
	private static final String USAGE_GPS = "usage_gps";
	private static final String USAGE_SENSOR = "usage_sensor";
	private static final String USAGE_SCHEME = "usage_scheme";
	private static final String USAGE_WAKE_LOCK = "usage_wake_lock";
	private static final String USAGE_FULL_WAKE_LOCK = "usage_full_wake_lock";
	private static final String USAGE_WINDOW_WAKE_LOCK = "usage_window_wake_lock";
	private static final String USAGE_WIFI_RUNNING = "usage_wifi_running";
	private static final String DEVICE_ID = "device_id";
	private static final String VERSION = "version";

	public int mUid;
	public String mName;
	public String mPackage;
	/**
	 * Defaults to the running device's model, so an App built through either constructor reports
	 * it without further setup.
	 */
	public String mModel = Build.MODEL;
	public String mReporter;
	public String mComment;
	public String mVersionName;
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
	public int mUsageScheme = SCHEME_DEFAULT;
	public boolean mWhitelist;
	public int mFlags = 0;
	public long mDeviceId;

	public App() {
	}

	/**
	 * Seeds the totals from a first sample. The battery share comes in separately as usageBattery
	 * rather than from the UsageStat, and further samples are added with append.
	 */
	public App(final int uid, final float usageBattery, final UsageStat nu) {
		mUid = uid;
		mName = nu.name;
		mPackage = nu.defaultPackageName;
		mUsageBattery = usageBattery;
		mUsageCpu = nu.cpuTime;
		mUsageCpuForeground = nu.cpuFgTime;
		mUsageDataReceived = nu.tcpBytesReceived;
		mUsageDataSent = nu.tcpBytesSent;
		mUsageGps = nu.gpsTime;
		mUsageSensor = nu.sensorTime;
		mUsageWakelock = nu.wakeLockTime;
		mUsageFullWakelock = nu.wakeLockFullTime;
		mUsageWindowWakelock = nu.wakeLockWindowTime;
		mUsageWifiRunning = nu.wifiRunningTime;
	}

	/**
	 * statsCount is the number of samples summed into the usage fields, and each usage value is
	 * divided by it: with mUsageCpu 900 and statsCount 3 the payload carries 300. A statsCount of
	 * 0 turns the quotients into NaN or infinity, which org.json rejects with a JSONException.
	 */
	public JSONObject toJson(final int statsCount) throws JSONException {
		final JSONObject object = new JSONObject();
		object.put(MODEL, mModel);
		object.put(NAME, mName);
		// Reporter and comment are written as empty strings when null or empty, so both keys are
		// always present.
		object.put(REPORTER, TextUtils.isEmpty(mReporter) ? "" : mReporter);
		object.put(COMMENT, TextUtils.isEmpty(mComment) ? "" : mComment);
		object.put(PACKAGE, mPackage);
		object.put(USAGE_BATTERY, mUsageBattery / statsCount);
		object.put(USAGE_CPU, mUsageCpu / statsCount);
		object.put(USAGE_CPU_FOREGROUND, mUsageCpuForeground / statsCount);
		object.put(USAGE_WAKE_LOCK, mUsageWakelock / statsCount);
		object.put(USAGE_FULL_WAKE_LOCK, mUsageFullWakelock / statsCount);
		object.put(USAGE_WINDOW_WAKE_LOCK, mUsageWindowWakelock / statsCount);
		object.put(USAGE_WIFI_RUNNING, mUsageWifiRunning / statsCount);
		object.put(USAGE_DATA_SENT, mUsageDataSent / statsCount);
		object.put(USAGE_DATA_RECEIVED, mUsageDataReceived / statsCount);
		object.put(USAGE_GPS, mUsageGps / statsCount);
		object.put(USAGE_SENSOR, mUsageSensor / statsCount);
		object.put(USAGE_SCHEME, mUsageScheme);
		object.put(DEVICE_ID, mDeviceId);
		// A null mVersionName, like a null name or package above, leaves its key out of the object
		// instead of writing a JSON null.
		object.put(VERSION, mVersionName);
		return object;
	}

	/**
	 * Returns null when the parcel has no default package name, so callers must handle a null App.
	 * The battery share is the parcel's total power percent narrowed to float, and uid, device id
	 * and version stay unset.
	 */
	public static App from(final BatterySipperParcel sipper) {
		if (!TextUtils.isEmpty(sipper.defaultPackageName)) {
			final App app = new App();
			app.mModel = Build.MODEL;
			app.mPackage = sipper.defaultPackageName;
			app.mName = sipper.name;
			app.mUsageBattery = (float) sipper.getTotalPowerPercent();
			app.mUsageCpu = sipper.cpuTime;
			app.mUsageCpuForeground = sipper.cpuFgTime;
			app.mUsageDataReceived = sipper.tcpBytesReceived;
			app.mUsageDataSent = sipper.tcpBytesSent;
			app.mUsageGps = sipper.gpsTime;
			app.mUsageSensor = sipper.sensorTime;
			app.mUsageWakelock = sipper.wakeLockTime;
			app.mUsageFullWakelock = sipper.wakeLockFullTime;
			app.mUsageWindowWakelock = sipper.wakeLockWindowTime;
			app.mUsageWifiRunning = sipper.wifiRunningTime;
			app.mReporter = sipper.reporter;
			app.mComment = sipper.comment;
			app.mUsageScheme = sipper.usageScheme;
			return app;
		}
		return null;
	}

	/**
	 * Adds one more sample to the running totals, with percent as that sample's battery share.
	 * Name, package and the other descriptive fields keep their first values. The totals only
	 * become averages when toJson is given the matching sample count.
	 */
	public void append(final float percent, final UsageStat nu) {
		mUsageBattery += percent;
		mUsageCpu += nu.cpuTime;
		mUsageCpuForeground += nu.cpuFgTime;
		mUsageDataReceived += nu.tcpBytesReceived;
		mUsageDataSent += nu.tcpBytesSent;
		mUsageGps += nu.gpsTime;
		mUsageSensor += nu.sensorTime;
		mUsageWakelock += nu.wakeLockTime;
		mUsageFullWakelock += nu.wakeLockFullTime;
		mUsageWindowWakelock += nu.wakeLockWindowTime;
		mUsageWifiRunning += nu.wifiRunningTime;
	}
}
