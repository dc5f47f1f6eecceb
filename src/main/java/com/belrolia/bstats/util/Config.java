/*
 * Keeps the app's settings and cached statistics in persistent preferences, one string key per
 * value. Each value is read and written through a typed preference wrapper from the shared
 * preference library. A single lazily created instance holds the Context that every accessor uses.
 * Each getter builds a fresh wrapper and supplies its own default for the unset case, so this
 * object caches no values itself. A few values are stored as strings and parsed on read, falling
 * back to a built-in number when parsing fails.
 */
package com.belrolia.bstats.util;

import android.content.Context;

import com.mivavan.common.pref.MCBooleanPreference;
import com.mivavan.common.pref.MCFloatPreference;
import com.mivavan.common.pref.MCIntegerPreference;
import com.mivavan.common.pref.MCLongPreference;
import com.mivavan.common.pref.MCStringPreference;
import com.belrolia.bstats.R;

/**
 * Callers can reach it only through get, because the constructor is private.
 */
public class Config {
	/**
	 * Context taken from the first get call; every preference wrapper below is built from it.
	 */
	private Context context;

	public static final String SHOW_DETAILS = "show_details";
	public static final String USER_APP_KEY = "user_app_key";
	public static final String SYS_APP_KEY = "sys_app_key";
	public static final String SYS_PROC_KEY = "sys_proc_key";
	public static final String SINCE_FILTER_KEY = "since_filter_key";

	public static final String APP_COUNT_KEY = "app_count_key";
	private static final String STAT_DURATION = "stat_duration";
	private static final String DEV_USAGE_SCHEME = "dev_usage_scheme";

	private static final String DEV_COMMENT = "dev_comment";
	private static final String PRIVACY_ACCEPT = "privacy_accept";
	private static final String AVG_BATTERY_TIME_LIFE = "avg_battery_time_life";
	private static final String AVG_SCREEN_TIME_USAGE = "avg_screen_time_usage";
	private static final String AVG_VOLTAGE = "avg_voltage";
	private static final String AVG_TEMPERATURE = "avg_temperature";
	private static final String TEMPERATURE_UNIT = "temperature_unit";
	private static final String AVG_CLOUD_VOLTAGE = "avg_cloud_vol";
	private static final String AVG_CLOUD_TIMELIFE = "avg_cloud_timelife";
	private static final String AVG_CLOUD_TEMPERATURE = "avg_cloud_temp";

	private static final String LAST_DEVICE_UPLOAD = "LastDeviceUpload";
	private static final String DEVICE_ID = "device_id";
	private static final String SERVER_URL = "server_url";

	/**
	 * Default for the view type. It shares the value 0 with TYPE_DASHBOARD, so an unset view type
	 * reads as the dashboard.
	 */
	private static final int TYPE_BASE = 0;
	/**
	 * View type codes stored by setViewType; NotificationUtil also sends one of them as the
	 * "usage_type" intent extra.
	 */
	public static final int TYPE_DASHBOARD = 0;
	public static final int TYPE_BATTERY = 1;
	public static final int TYPE_WAKELOCK = 2;
	public static final int TYPE_MISC = 3;
	public static final int TYPE_CPU = 4;
	public static final int TYPE_NETWORK = 5;
	public static final int TYPE_GPS = 6;
	public static final int TYPE_SENSOR = 7;
	public static final int TYPE_BATTERY_AVG = 8;
	public static final int TYPE_LEAK = 9;

	private static final String USAGE_TYPE_KEY = "usage_type";

	private static final String SCREEN_BRIGHTNESS_DIFF = "screen_brightness_diff";

	private static final String BATTERY_LEAK_FREQUENCY_KEY = "battery_leak_frequency";

	public static final String AGGREGATION_COUNT = "aggregation_count";
	public static final String AGGREGATION_TIME = "aggregation_time";
	public static final int AGGREGATION_MIN_COUNT = 2;

	public static final String BATTERY_ALERT_THRESHOLD = "battery_leak_alert_threshold";
	private static final String BATTERY_IGNORE_SYS_APP = "battery_leak_ignore_system_app";
	private static final String REPORTER_ANANYMOUS = "reporter_ananymous";
	private static final String REPORTER_NAME = "reporter";
	private static final String WELCOME_MSG_ACCEPT = "welcome_msg_accept";
	private static final String FIRST_RUN = "first_run";
	private static final String UPLOADING = "uploading";
	private static final String VERSION_8_OLDER = "VERSION_8_OLDER";

	private static Config instance = null;

	private Config(Context context) {
		this.context = context;
	}

	/**
	 * Creates the instance on the first call only. The Context given then is kept, and contexts
	 * passed on later calls are ignored.
	 */
	public static Config get(Context context) {
		if (instance == null) {
			instance = new Config(context);
		}
		return instance;
	}

	public boolean isShowDetails() {
		return new MCBooleanPreference(context, SHOW_DETAILS).getValue(true);
	}

	public void setShowDetails(boolean value) {
		new MCBooleanPreference(context, SHOW_DETAILS).setValue(value);
	}

	public boolean isUserApp() {
		return new MCBooleanPreference(context, USER_APP_KEY).getValue(true);
	}

	public void setUserApp(boolean value) {
		new MCBooleanPreference(context, USER_APP_KEY).setValue(value);
	}

	public boolean isSysApp() {
		return new MCBooleanPreference(context, SYS_APP_KEY).getValue(true);
	}

	public void setSysApp(boolean value) {
		new MCBooleanPreference(context, SYS_APP_KEY).setValue(value);
	}

	public boolean isSysProc() {
		return new MCBooleanPreference(context, SYS_PROC_KEY).getValue(true);
	}

	public void setSysProc(boolean value) {
		new MCBooleanPreference(context, SYS_PROC_KEY).setValue(value);
	}

	/**
	 * Reads 0 until a filter value has been saved.
	 */
	public int getSinceFilter() {
		return new MCIntegerPreference(context, SINCE_FILTER_KEY).getValue(0);
	}

	public void setSinceFilter(int value) {
		new MCIntegerPreference(context, SINCE_FILTER_KEY).setValue(value);
	}

	/**
	 * A fixed step of 6 that is not stored in preferences, unlike getAppCount.
	 */
	public int getAppCountStep() {
		return 6;
	}

	/**
	 * Returns -1 when no count has been saved.
	 */
	public int getAppCount() {
		return new MCIntegerPreference(context, APP_COUNT_KEY).getValue(-1);
	}

	public void setAppCount(int value) {
		new MCIntegerPreference(context, APP_COUNT_KEY).setValue(value);
	}

	public int getViewType() {
		return new MCIntegerPreference(context, USAGE_TYPE_KEY)
				.getValue(TYPE_BASE);
	}

	public void setViewType(int value) {
		new MCIntegerPreference(context, USAGE_TYPE_KEY).setValue(value);
	}

	public void setAvgBatteryTimeLife(long value) {
		new MCLongPreference(context, AVG_BATTERY_TIME_LIFE).setValue(value);
	}

	public long getAvgBatteryTimeLife() {
		// -1 marks that no average has been stored yet; the voltage, temperature and cloud
		// averages below use the same -1 sentinel.
		return new MCLongPreference(context, AVG_BATTERY_TIME_LIFE).getValue(-1L);
	}

    public void setStatDuration(long value) {
        new MCLongPreference(context, STAT_DURATION).setValue(value);
    }

    public long getStatDuration() {
        return new MCLongPreference(context, STAT_DURATION).getValue(-1L);
    }

    public long getAvgScreenTimeUsage() {
		// The default is 1000*60*60 = 3,600,000 ms, halved to 1,800,000 ms, which is half an hour.
		return new MCLongPreference(context, AVG_SCREEN_TIME_USAGE).getValue(1000 * 60 * 60 / 2L);
	}

	public Float getScreenBrightnessBatteryDiff() {
		return new MCFloatPreference(context, SCREEN_BRIGHTNESS_DIFF)
				.getValue(0.6F);
	}

	/**
	 * The value is stored as a string, so it is parsed here; the built-in value applies only if
	 * reading or parsing throws.
	 */
	public long getAnalysisFrequency() {
		// 6 hours is 21,600,000 ms. This is the result after a parse failure, and also twice the
		// default string.
		long f = 1000 * 60 * 60 * 6L;
		try {
			// The unset default is f/2 as text, "10800000" (3 hours). An unset preference
			// therefore yields 3 hours, while an unparsable stored value yields 6 hours.
			f = Long.parseLong(new MCStringPreference(context,
					BATTERY_LEAK_FREQUENCY_KEY)
					.getValue("" + (f / 2L)));
		} catch (Throwable e) {
		}
		return f;
	}

	public int getAggregationCount() {
		// Reads 0 until a count has been stored.
		return new MCIntegerPreference(context, AGGREGATION_COUNT).getValue(0);
	}

	public void setAggregationCount(int value) {
		new MCIntegerPreference(context, AGGREGATION_COUNT).setValue(value);
	}

	/**
	 * -1 means no aggregation start time is recorded.
	 */
	public long getAggregationTime() {
		return new MCLongPreference(context, AGGREGATION_TIME).getValue(-1L);
	}

	/**
	 * Records the current time only when none is stored, so repeated calls keep the first
	 * timestamp until resetAggregationTime clears it.
	 */
	public void setAggregationTime() {
		MCLongPreference pref = new MCLongPreference(context, AGGREGATION_TIME);
		long v = pref.getValue(-1L);
		if (v == -1L) {
			pref.setValue(System.currentTimeMillis());
		}
	}

	/**
	 * Clears the stored start time so that the next setAggregationTime call records a new one.
	 */
	public void resetAggregationTime() {
		MCLongPreference pref = new MCLongPreference(context, AGGREGATION_TIME);
		pref.clearValue();
	}

	/**
	 * Follows the same string-parsing pattern as getAnalysisFrequency. An unset value reads as
	 * "1.0", while a stored value that is not a number leaves the 0.4 fallback.
	 */
	public float getBatteryAlertThreshold() {
		float f = 0.4F;
		try {
			// Only NumberFormatException is caught here, so any other exception from the read or
			// the parse reaches the caller.
			f = Float.parseFloat(new MCStringPreference(context,
					BATTERY_ALERT_THRESHOLD).getValue("1.0"));
		} catch (NumberFormatException e) {
		}
		return f;
	}

	public boolean isBatteryLeakAlert() {
		// The key comes from a string resource, and the default follows the is_paid boolean
		// resource, so the alert is on by default only where that resource is true.
		return new MCBooleanPreference(context, R.string.leak_alert_key)
				.getValue(context.getResources().getBoolean(R.bool.is_paid));
	}

	public boolean isBatteryLeakAlertIgnoreSysApp() {
		return new MCBooleanPreference(context, BATTERY_IGNORE_SYS_APP)
				.getValue(true);
	}

	public boolean isAnanymousReporter() {
		return new MCBooleanPreference(context, REPORTER_ANANYMOUS)
				.getValue(false);
	}

	public void setAnanymousReporter(boolean v) {
		new MCBooleanPreference(context, REPORTER_ANANYMOUS).setValue(v);
	}

	public String getReporter() {
		return new MCStringPreference(context, REPORTER_NAME).getValue("");
	}

	public void setReporter(String v) {
		new MCStringPreference(context, REPORTER_NAME).setValue(v);
	}

	/**
	 * 0 when no upload time has been stored yet.
	 */
	public long getLastDeviceUpload() {
		return new MCLongPreference(context, LAST_DEVICE_UPLOAD).getValue(0L);
	}

	public void setLastDeviceUpload(long value) {
		new MCLongPreference(context, LAST_DEVICE_UPLOAD).setValue(value);
	}

	public float getAvgVoltage() {
		return new MCFloatPreference(context, AVG_VOLTAGE).getValue(-1f);
	}

	public void setAvgVoltage(float value) {
		new MCFloatPreference(context, AVG_VOLTAGE).setValue(value);
	}

	public float getAvgTemperature() {
		return new MCFloatPreference(context, AVG_TEMPERATURE).getValue(-1f);
	}

	public void setAvgTemperature(float value) {
		new MCFloatPreference(context, AVG_TEMPERATURE).setValue(value);
	}

	public void setAvgCloudBatteryTimeLife(float value) {
		new MCFloatPreference(context, AVG_CLOUD_TIMELIFE).setValue(value);
	}

	public float getAvgCloudBatteryTimeLife() {
		return new MCFloatPreference(context, AVG_CLOUD_TIMELIFE).getValue(-1f);
	}

	public void setAvgCloudTemperature(float value) {
		new MCFloatPreference(context, AVG_CLOUD_TEMPERATURE).setValue(value);
	}

	public float getAvgCloudTemperature() {
		return new MCFloatPreference(context, AVG_CLOUD_TEMPERATURE)
				.getValue(-1f);
	}

	public void setAvgCloudVoltage(float value) {
		new MCFloatPreference(context, AVG_CLOUD_VOLTAGE).setValue(value);
	}

	public float getAvgCloudVoltage() {
		return new MCFloatPreference(context, AVG_CLOUD_VOLTAGE).getValue(-1f);
	}

	public void setPrivacyAccept(boolean value) {
		new MCBooleanPreference(context, PRIVACY_ACCEPT).setValue(value);
	}

	public boolean isPrivacyAccept() {
		// Reads false until acceptance has been stored.
		return new MCBooleanPreference(context, PRIVACY_ACCEPT).getValue(false);
	}

	public void setDevComment(String value) {
		new MCStringPreference(context, DEV_COMMENT).setValue(value);
	}

	public String getDevComment() {
		return new MCStringPreference(context, DEV_COMMENT).getValue("");
	}

	public void setDevUsageScheme(int value) {
		new MCIntegerPreference(context, DEV_USAGE_SCHEME).setValue(value);
	}

	public int getDevUsageScheme() {
		return new MCIntegerPreference(context, DEV_USAGE_SCHEME).getValue(0);
	}

	/**
	 * 0 when no device id has been stored.
	 */
	public long getDeviceId() {
		return new MCLongPreference(context, DEVICE_ID).getValue(0L);
	}

	public void setDeviceId(long value) {
		new MCLongPreference(context, DEVICE_ID).setValue(value);
	}

	/**
	 * The report server the app posts to. Defaults to the fixed URL used before this setting.
	 */
	public String getServerUrl() {
		return new MCStringPreference(context, SERVER_URL).getValue("https://report-server.example/api");
	}

	public void setServerUrl(String value) {
		new MCStringPreference(context, SERVER_URL).setValue(value);
	}

	public void setWelcomMessageAccept(boolean value) {
		new MCBooleanPreference(context, WELCOME_MSG_ACCEPT).setValue(value);
	}

	public boolean isWelcomMessageAccept() {
		return new MCBooleanPreference(context, WELCOME_MSG_ACCEPT)
				.getValue(false);
	}

	/**
	 * Reads true until setFirstRun(false) has been stored.
	 */
	public boolean isFirstRun() {
		return new MCBooleanPreference(context, FIRST_RUN).getValue(true);
	}

	public void setFirstRun(boolean b) {
		new MCBooleanPreference(context, FIRST_RUN).setValue(b);
	}
	
	/**
	 * The unit is stored as a string code. "0" means Celsius and is also the default, so only
	 * another stored string makes this false.
	 */
	public boolean isCelsiusTemperature() {
		return "0".equals(new MCStringPreference(context,
				TEMPERATURE_UNIT).getValue("0"));
	}

	public void setUploading(boolean value) {
		new MCBooleanPreference(context, UPLOADING).setValue(value);
	}

	public boolean isUploading() {
		// Reads false until setUploading(true) has been stored.
		return new MCBooleanPreference(context, UPLOADING).getValue(false);
	}

	public void setVersion8OrOlder(boolean value) {
		new MCBooleanPreference(context, VERSION_8_OLDER).setValue(value);	
	}

	public boolean isVersion8OrOlder() {
		return new MCBooleanPreference(context, VERSION_8_OLDER).getValue(false);		
	}
}
