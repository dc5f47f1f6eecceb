/*
 * Reply from the server: an error code, message, method name, and lists of app and device
 * averages. Both lists start empty from either constructor, so callers can iterate them unless a
 * setter stores null.
 */
package com.belrolia.bstats.cloud;

import java.util.ArrayList;

public class ServerResponse {
	/** Server no errors code */
	public static final int RESPONSE_OK = 0;
	
	/** Server error codes */
	public static final int ERROR_SERVER_UNKNOWN = 100;
	/**
	 * These share one int space with RESPONSE_OK, so BattrDataPusher treats any non-zero value as
	 * a failure.
	 */
	public static final int ERROR_SERVER_DB = 1;
	public static final int ERROR_SERVER_HTTP = 2;
	public static final int ERROR_SERVER_INVALID_PARAM = 3;
	public static final int ERROR_CLIENT = 200;

	/** Device error codes */
	public static final int LOGIN_DEVICE_FAILED = 10;
	public static final int REGISTER_DEVICE_USER_EXIST = 1001;

	/** ServerResponse object properties */
	private int error;
	private String message;
	private String method;
	private ArrayList<AvgApp> apps;
	private ArrayList<AvgDevice> devices;

	/**
	 * error keeps its default of 0, which equals RESPONSE_OK, while message and method stay null.
	 */
	public ServerResponse() { init(); }

	private void init() {
		apps = new ArrayList<AvgApp>();
		devices = new ArrayList<AvgDevice>();
	}

	/**
	 * Construct server response object
	 * 
	 * @param	error
	 *			Server error code
	 * @param	msg
	 *			Message from server
	 */
	public ServerResponse(int error, final String msg) {
		this.error = error;
		this.message = msg;

		init();
	}

	@Override
	public String toString() {
		// Entries are appended one after another with no separator after the header line.
		StringBuffer buff = new StringBuffer("ServerResponse:[error=" +
				error + ", message=" + message +
				"\n");

		for(AvgApp a : apps) {
			buff.append("app: ").append(a.toString());
		}
		for(AvgDevice d : devices) {
			buff.append("dev: ").append(d.toString());
		}

		buff.append("]");

		return buff.toString();
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * The getters return the stored list itself, so changes made by a caller, such as in
	 * updateCloudStats, alter this response.
	 */
	public final ArrayList<AvgApp> getApps() {
		return apps;
	}

	public final void setApps(ArrayList<AvgApp> apps) {
		this.apps = apps;
	}

	public final ArrayList<AvgDevice> getDevices() {
		return devices;
	}

	public final void setDevices(ArrayList<AvgDevice> devices) {
		this.devices = devices;
	}
}
