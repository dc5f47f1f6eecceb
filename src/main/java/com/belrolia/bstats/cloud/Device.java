/*
 * Device-level battery averages and identity sent in a report. toJson writes them as a JSONObject,
 * and merge blends in another Device's values.
 */
package com.belrolia.bstats.cloud;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {
	
	/**
	 * These are the JSON keys for toJson. mPicture, mStatState and mStatDuration have no key and
	 * show up only in toString.
	 */
	private static final String REPORTER = "reporter";
	private static final String COMMENT = "comment";
	private static final String MODEL = "model";
	private static final String BRAND = "brand";
	private static final String VOLTAGE = "voltage";
	private static final String TEMPERATURE = "temperature";
	private static final String TIMELIFE = "timelife";
	private static final String APPCOUNT = "appcount";
	private static final String USAGE_SCHEME = "usage_scheme";
	private static final String ANDROID_VERSION = "android_ver";
	private static final String ID = "id";
	
	public String mReporter;
	public String mComment;
	public String mModel;
	public String mBrand;
	public String mPicture;
	public float mVoltage;
	public float mTemperature;
	public float mTimelife;
	public int mAppCount;
	public int mStatState;
	public long mStatDuration;
	public long mId;
	public int mUsageScheme;
	
	public Device(){
		mModel = Build.MODEL;
		mBrand = Build.BRAND;
	}
	
	/**
	 * android_ver comes from Build.VERSION.SDK_INT at call time, not from a field. A null reporter
	 * or comment removes that key, because org.json drops null puts. The float fields are widened
	 * to double, so NaN or infinity throw JSONException.
	 */
	public JSONObject toJson() throws JSONException{
		
		JSONObject obj = new JSONObject();
		obj.put(MODEL, mModel);
		obj.put(BRAND, mBrand);
		obj.put(VOLTAGE, mVoltage);
		obj.put(TEMPERATURE, mTemperature);
		obj.put(TIMELIFE, mTimelife);
		obj.put(APPCOUNT, mAppCount);
		obj.put(REPORTER, mReporter);
		obj.put(COMMENT, mComment);
		obj.put(USAGE_SCHEME, mUsageScheme);
		obj.put(ANDROID_VERSION, Build.VERSION.SDK_INT);
		obj.put(ID, mId);
		
		return obj;
	}

	@Override
	public String toString() {
		return "Device [mReporter=" + mReporter + ", mComment=" + mComment
				+ ", mModel=" + mModel + ", mBrand=" + mBrand + ", mPicture="
				+ mPicture + ", mVoltage=" + mVoltage + ", mTemperature="
				+ mTemperature + ", mTimelife=" + mTimelife + ", mAppCount="
				+ mAppCount + ", mStatState=" + mStatState
				+ ", mStatDuration=" + mStatDuration + ", mId=" + mId + "]";
	}
	
	/**
	 * Weighted blend where rate is the share taken from sysDev. Example: voltage 4.0, sysDev 4.2,
	 * rate 0.25 gives 3.0 + 1.05 = 4.05. An own value that is invalid (zero or negative, or a
	 * battery life of one hour or less) is replaced outright, using the same thresholds
	 * gatherDevice checks.
	 */
	public void merge(Device sysDev, float rate){
		if(mVoltage > 0)
			mVoltage = mVoltage * (1 - rate) + sysDev.mVoltage * rate;
		else
			mVoltage = sysDev.mVoltage;
		if(mTemperature > 0)
			mTemperature = mTemperature * (1 - rate) + sysDev.mTemperature * rate;
		else 
			mTemperature = sysDev.mTemperature;
		if(mTimelife > 1000 * 60 * 60)
			mTimelife = mTimelife * (1 - rate) + sysDev.mTimelife * rate;
		else
			mTimelife = sysDev.mTimelife;
	}
}
