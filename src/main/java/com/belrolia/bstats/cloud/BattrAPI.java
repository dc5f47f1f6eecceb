/*
 * Sends battery reports to the configured server and turns its JSON reply into a ServerResponse.
 * sendReport builds the payload with toJson and posts it through cloudPost as form fields.
 * cloudPost hands the reply body to convertServerResponse, which fills the response's app and
 * device average lists. Failures at any step come back as a ServerResponse with an error code
 * rather than as exceptions. One static instance wraps the first context it was given.
 */
package com.belrolia.bstats.cloud;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.belrolia.bstats.BattrStatPlusApp;
import com.belrolia.bstats.util.Config;
import com.belrolia.bstats.util.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BattrAPI extends ContextWrapper implements ServiceConst {

	/**
	 * Singleton
	 */
	private static BattrAPI INSTANCE;

	/**
	 * Creates the instance on the first call. Later calls return that instance and ignore their
	 * context argument.
	 */
	public static BattrAPI getInstance(final Context context) {
		if (INSTANCE == null) {
			synchronized (BattrAPI.class) {
				INSTANCE = new BattrAPI(context);
			}
		}
		return INSTANCE;
	}

	private BattrAPI(final Context context) {
		super(context);
	}

	private JSONObject toJson(final BattrReport report, final boolean useAvgSrc) throws JSONException {
		final Config conf = Config.get(this);

		final int statsCount;
		// With useAvgSrc the app totals are divided by the configured aggregation count. Otherwise
		// they are divided by 1 and pass through unchanged.
		if (useAvgSrc) {
			statsCount = conf.getAggregationCount();
		} else {
			statsCount = 1;
		}

		final JSONObject jsonObj = new JSONObject();

		if (report.mDevice != null) {
			// The device block is added only when mTimelife lies strictly between the two bounds.
			// A report outside them is sent without a device key.
			if (report.mDevice.mTimelife > 14400000f
					&& report.mDevice.mTimelife < 1036800000f) {
				final JSONObject jsonDevice = report.mDevice.toJson();
				jsonObj.put("device", jsonDevice);
			}
		}

		final ArrayList<App> apps = report.mApps;

		// An apps array is added whenever the report has apps, even if the filter below leaves it
		// empty.
		if (apps != null && apps.size() > 0) {
			final JSONArray jsonApps = new JSONArray();
			for (final App app : apps) {
				// Apps whose averaged battery share reaches 50 are dropped. With statsCount 3, a
				// total of 120 averages 40 and is kept, while 150 averages 50 and is left out.
				if ((app.mUsageBattery / statsCount) < 50f) {
					final JSONObject jsonApp = app.toJson(statsCount);
					jsonApps.put(jsonApp);
				}
			}

			jsonObj.put("apps", jsonApps);
		}

		return jsonObj;
	}

	/**
	 * A payload that cannot be built yields ERROR_CLIENT. Any other exception, such as a network
	 * error, yields ERROR_SERVER_UNKNOWN with the exception message.
	 */
	public ServerResponse sendReport(final BattrReport report, final boolean useAvgSrc) {
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		ServerResponse response = null;

		try {
			final String jsonStr = toJson(report, useAvgSrc).toString();
			L.e("sendReport: " + jsonStr);
			// The m field names the server method, and the report itself travels as one form field
			// of JSON text.
			params.add(new BasicNameValuePair("m", "send_report"));
			params.add(new BasicNameValuePair("json_data", jsonStr));
			response = cloudPost(params);
		} catch (final JSONException e) {
			BattrStatPlusApp.print(e);
			response = new ServerResponse(ServerResponse.ERROR_CLIENT, e.getMessage());
		} catch (final Exception e) {
			BattrStatPlusApp.print(e);
			response = new ServerResponse(ServerResponse.ERROR_SERVER_UNKNOWN, e.getMessage());
		}

		return response;
	}

	private ServerResponse cloudPost(final ArrayList<NameValuePair> values) throws IOException {
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The key field goes first in every request, ahead of the caller's fields.
		params.add(new BasicNameValuePair("k", "YOUR_API_KEY"));
		params.addAll(values);

		final HttpClient httpclient = new DefaultHttpClient();
		final HttpPost httppost = new HttpPost(Config.get(this).getServerUrl());
		// Fields are sent URL-encoded as UTF-8, matching the UTF-8 decoding of the reply below.
		httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		final HttpResponse response = httpclient.execute(httppost);
		final StatusLine status = response.getStatusLine();
		// Any status other than 200 aborts before the body is read.
		if (status.getStatusCode() != 200) {
			throw new ServerException(ServerResponse.ERROR_SERVER_UNKNOWN, status.getReasonPhrase());
		}

		final HttpEntity entity = response.getEntity();
		final InputStream inputStream = entity.getContent();
		final ByteArrayOutputStream content = new ByteArrayOutputStream();

		int readBytes = 0;
		final byte[] sBuffer = new byte[512];
		// Copies the whole body in 512-byte chunks until read returns -1 at the end of the stream.
		while ((readBytes = inputStream.read(sBuffer)) != -1) {
			content.write(sBuffer, 0, readBytes);
		}

		final byte[] byteContent = content.toByteArray();
		// The bytes are already copied, so a failure while closing is only logged and the reply is
		// still parsed.
		try {
			inputStream.close();
			content.close();
		} catch (final Throwable e) {
			BattrStatPlusApp.print(e);
		}

		final String jsonStr = new String(byteContent, "UTF-8");

		L.e("cloudPost: " + jsonStr);
		return convertServerResponse(jsonStr);
	}

	/**
	 * Returns an error response for empty content or for any parse failure. Otherwise error,
	 * message and method must all be present, and the app and device lists are filled only when
	 * error equals RESPONSE_OK.
	 */
	private ServerResponse convertServerResponse(final String content) {
		ServerResponse response;
		if (TextUtils.isEmpty(content)) {
			response = new ServerResponse(ServerResponse.ERROR_SERVER_UNKNOWN, "Empty response");
		} else {
			response = new ServerResponse();
			try {
				final JSONObject json = new JSONObject(content);
				response.setError(json.getInt("error"));
				response.setMessage(json.getString("message"));
				response.setMethod(json.getString("method"));

				if (response.getError() == ServerResponse.RESPONSE_OK) {
					// parse apps from JSON string
					final String appsStr = json.getString("apps");
					// The text {} means no apps. Any other non-array value makes the JSONArray
					// constructor throw.
					if (!TextUtils.isEmpty(appsStr) && !appsStr.equals("{}")) {
						final JSONArray appsJson = new JSONArray(appsStr);
						final ArrayList<AvgApp> apps = response.getApps();
						if (appsJson != null && appsJson.length() > 0) {
							for (int i = 0, len = appsJson.length(); i < len; i++) {
								// A malformed entry is logged and skipped, so the remaining
								// entries still load.
								try {
									final AvgApp app = AvgApp.fromJson(appsJson.getJSONObject(i));
									if (app != null) {
										apps.add(app);
									}
								} catch (final JSONException e) {
									BattrStatPlusApp.print(e);
								}
							}
						}
					}

					// parse devices from JSON string
					final String devicesStr = json.getString("devices");
					if (!TextUtils.isEmpty(devicesStr) && !devicesStr.equals("{}")) {
						final JSONArray devicesJson = new JSONArray(devicesStr);
						final ArrayList<AvgDevice> devices = response.getDevices();
						if (devicesJson != null && devicesJson.length() > 0) {
							for (int i = 0, len = devicesJson.length(); i < len; i++) {
								try {
									final AvgDevice device = AvgDevice.fromJson(devicesJson.getJSONObject(i));
									if (device != null) {
										devices.add(device);
									}
								} catch (final JSONException e) {
									BattrStatPlusApp.print(e);
								}
							}
						}
					}
				}
			} catch (final JSONException e) {
				BattrStatPlusApp.print(e);
				// Any failure here replaces the whole response, so entries parsed before the
				// failure are discarded.
				response = new ServerResponse(ServerResponse.ERROR_SERVER_UNKNOWN, e.getMessage());
			} catch (final Throwable e) {
				BattrStatPlusApp.print(e);
				response = new ServerResponse(ServerResponse.ERROR_SERVER_UNKNOWN, e.getMessage());
			}
		}
		return response;
	}
}
