/*
 * Collects battery data from this device and sends it as a BattrReport through BattrAPI, then
 * stores the averages the server returns. The static uploadData helpers start the service with one
 * of two actions, and onHandleIntent handles each intent on the IntentService worker thread. A
 * full upload sends device info plus the heaviest apps. A single-app upload sends one app, and
 * adds device info only when the last device upload is more than 48 hours old. A successful reply
 * goes through updateCloudStats, which writes the database and Config and broadcasts
 * ACTION_CLOUD_UPDATE. One notification, always id 111, shows progress and then the outcome.
 */
package com.belrolia.bstats.cloud;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.belrolia.bstats.BattrStatPlusApp;
import com.belrolia.bstats.MainActivity;
import com.belrolia.bstats.R;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatterySipperParcel;
import com.belrolia.bstats.util.BatteryStatUtil;
import com.belrolia.bstats.util.Config;
import com.belrolia.bstats.util.DeviceUtil;
import com.belrolia.bstats.util.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class BattrDataPusher extends IntentService implements ServiceConst {

	private static final String TAG = "BattrDataPusher";

	/**
	 * ACTION_CLOUD_UPDATE is not handled here; it is the broadcast sent once server averages have
	 * been stored.
	 */
	public static final String ACTION_UPLOAD_DATA = "com.belrolia.bstats.action.UPLOAD_DATA";
	public static final String ACTION_UPLOAD_APP = "com.belrolia.bstats.action.UPLOAD_APP";
	public static final String ACTION_CLOUD_UPDATE = "com.belrolia.bstats.action.CLOUD_UPDATE";

	public static final String EXTRA_SIPPER = "sipper";
	public static final String EXTRA_DEVICE = "device";

	/**
	 * The cap is applied to the sorted list before apps with an empty package are dropped, so
	 * fewer than 20 apps may be sent.
	 */
	private static final int MAX_REPORT_APP = 20;

	public static void uploadData(Context context){
		Intent intent = new Intent(context, BattrDataPusher.class);
		intent.setAction(ACTION_UPLOAD_DATA);
		context.startService(intent);
	}
	
	/**
	 * The sipper goes into the intent as a parcelable extra under EXTRA_SIPPER, where the
	 * ACTION_UPLOAD_APP branch reads it back.
	 */
	public static void uploadData(Context context, BatterySipperParcel sipper){
		Intent intent = new Intent(context, BattrDataPusher.class);
		intent.setAction(ACTION_UPLOAD_APP);
		intent.putExtra(EXTRA_SIPPER, sipper);
		context.startService(intent);
	}
	
	/**
	 * IntentService needs a name for its worker thread, and the system creates the service through
	 * this no-argument constructor.
	 */
	public BattrDataPusher() {
		super(BattrDataPusher.class.getSimpleName());
	}

	/**
	 * A null intent does nothing and shows no notification; otherwise the ongoing progress
	 * notification is later replaced by a result notification with the same id.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent!=null){
			
			final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			updateNotif(nm, R.string.upload_data_in_progress, true);
			
			L.d(TAG, "on "+intent.getAction());
			// Upload all data
			try{
				if(ACTION_UPLOAD_DATA.equals(intent.getAction())){
					// Cleared again at the end of this branch, or when it throws.
					Config.get(this).setUploading(true);
					final BattrReport report = new BattrReport();

					// gatherDevice may leave report.mDevice null when the averages are not ready
					// yet, and the report is then sent with apps only.
					gatherDevice(report);
					gatherApps(report);
					if(DeviceUtil.checkInternetConnection(this)){
						// This path passes true as the second argument, and the single-app path
						// passes false.
						ServerResponse response = BattrAPI.getInstance(this).sendReport(report, true);
						if(response != null){
							if(response.getError() == ServerResponse.RESPONSE_OK){
								updateNotif(nm, R.string.upload_data_success, false);
								updateCloudStats(response);
								// The timestamp is stored only on RESPONSE_OK, and the single-app
								// branch reads it to apply the 48-hour rule.
								Config.get(this).setLastDeviceUpload(System.currentTimeMillis());
							}else{
								updateNotif(nm, R.string.upload_data_error, false);
							}
						}
					} else {
						updateNotif(nm, R.string.upload_data_no_connection, false);		
					}
					Config.get(this).setUploading(false);

				} else if(ACTION_UPLOAD_APP.equals(intent.getAction())){ // Upload one data
					// App from intent
					BatterySipperParcel sipper = intent.getParcelableExtra(EXTRA_SIPPER);
					App app = App.from(sipper);
					// The version is looked up on this device and is an empty string when the
					// lookup throws.
					app.mVersionName = getVersionName(getPackageManager(), app.mPackage);
					
					app.mDeviceId = getDeviceId(Config.get(this));
					
					BattrReport report = new BattrReport();
					report.mApps = new ArrayList<App>();
					report.mApps.add(app);
					
					final Config conf = Config.get(this);
					final long now = System.currentTimeMillis();
					final long lastUpload = conf.getLastDeviceUpload();
					// if last upload was longer than 48 hours ago
					//   send device info to server too
					if((now - lastUpload) > 1000 * 60 * 60 * 48){
						gatherDevice(report);
						
						conf.setLastDeviceUpload(now);
					}
					if(DeviceUtil.checkInternetConnection(this)){
						ServerResponse response = BattrAPI.getInstance(this).sendReport(report, false);
						if(response != null){
							if(response.getError() == ServerResponse.RESPONSE_OK){
								updateNotif(nm, R.string.upload_data_success, false);
								updateCloudStats(response);
							}else{
								updateNotif(nm, R.string.upload_data_error, false);
							}
						}
					} else {
						updateNotif(nm, R.string.upload_data_no_connection, false);		
					}
					
				}
			}catch(Exception e){
				Config.get(this).setUploading(false);
				updateNotif(nm, R.string.upload_data_failed, false);
				BattrStatPlusApp.print(e);
			}
		}
	}
	
	/**
	 * App averages go to the database, and only the first device in the reply goes to Config. The
	 * broadcast is sent even when the reply has no devices.
	 */
	private void updateCloudStats(ServerResponse response){
		// Save apps
		DbHelper.getInstance(this).updateCloudStats(response);
		// Save device
		ArrayList<AvgDevice> devices = response.getDevices();
		if(devices != null && devices.size() > 0){
			AvgDevice device = devices.get(0);
			Config conf = Config.get(this);
			conf.setAvgCloudBatteryTimeLife(device.mTimelife);
			conf.setAvgCloudTemperature(device.mTemperature);
			conf.setAvgCloudVoltage(device.mVoltage);
		}
		
		sendBroadcast(new Intent(ACTION_CLOUD_UPDATE));
	}

	private void gatherApps(BattrReport report) {
		// The map's values are copied into a list so they can be sorted. The App objects
		// themselves are shared, and the loop below modifies them in place.
		HashMap<Integer, App> usages = DbHelper.getInstance(this).getAggregationUsages();
		List<App> data = new ArrayList<App>();
		data.addAll(usages.values());
		Config conf = Config.get(this);
		String reporter = conf.getReporter();
		
		try {
			// If sorting throws, the list keeps the map's iteration order and the first 20 of that
			// order are sent.
			Collections.sort(data, new Comparator<App>() {

				@Override
				public int compare(App lhs, App rhs) {
					// Sorts by mUsageBattery, highest first.
					return Float.compare(rhs.mUsageBattery, lhs.mUsageBattery);
				}
			});
		}catch (Throwable e) { }
		ArrayList<App> apps = report.mApps;
		// Math.min gives 0 iterations for an empty map. Example: with 35 usages, only indices 0 to
		// 19 are looked at.
		for(int i=0, ii=Math.min(MAX_REPORT_APP, data.size()); i<ii; i++){
			App app = data.get(i);
			if(!TextUtils.isEmpty(app.mPackage)){
				app.mReporter = reporter;
				app.mDeviceId = getDeviceId(conf);
				app.mVersionName = getVersionName(getPackageManager(), app.mPackage);
				
				apps.add(app);
			}
		}
	}
	
	/**
	 * If getPackageInfo throws, for example because the package is no longer installed, the result
	 * is an empty string. Otherwise it is whatever versionName holds, which can be null.
	 */
	private String getVersionName(PackageManager pm, String pkg){
		
		String result = "";
        try {
            PackageInfo info = pm.getPackageInfo(pkg, 0);
            result = info.versionName;
        }catch (Throwable e) {}
        
        return result;
	}

	/**
	 * report.mDevice is set only when temperature and voltage are positive and the battery life is
	 * over 3,600,000 ms (one hour). Otherwise the report carries no device.
	 */
	private void gatherDevice(BattrReport report) {
		Config conf = Config.get(this);
		Device device = new Device();
		device.mBrand = Build.BRAND;
		device.mModel = Build.MODEL;
		// Take reporter name from config
		device.mReporter = conf.getReporter();
		device.mComment = conf.getDevComment();
		device.mUsageScheme = conf.getDevUsageScheme();
		device.mAppCount = 0;
		device.mTemperature = conf.getAvgTemperature();
		device.mVoltage = conf.getAvgVoltage();
		device.mTimelife = conf.getAvgBatteryTimeLife();
		device.mId = getDeviceId(conf);
		if(device.mTemperature > 0 && device.mVoltage > 0 && device.mTimelife > 1000 * 60 * 60){
			PackageManager pm = getPackageManager();
			// The app count and the battery-life estimate are computed only inside the validity
			// check, so mAppCount stays 0 when the report has no device.
			List<ApplicationInfo> list = pm.getInstalledApplications(0);
			if(list != null){
				device.mAppCount = list.size();
			}
			
			// Estimated battery life
			if(!BatteryStatUtil.estimateMyBatteryLife(this, device)){
				BatteryStatUtil.get(this, null, null).estimateSysBatteryLife(device);
			}
			
			report.mDevice = device;
		}
	}
	
	/**
	 * 0 means no id is stored yet. A new id is the current time in ms multiplied by an integer
	 * from 1 to 1024, and it is saved for later calls.
	 */
	private long getDeviceId(Config conf){
		long id = conf.getDeviceId();
		if(id == 0){
			// Around 1.7e12 ms times the maximum factor of 1024 is about 1.7e15, well inside long
			// range.
			id = System.currentTimeMillis() * (1 + (long)(Math.random() * Math.pow(2, 10)));
			conf.setDeviceId(id);
		}
		return id;
	}
	
	/**
	 * Each call replaces the previous notification because the id is fixed. Progress uses the
	 * ongoing flag so it stays until replaced, and results use auto-cancel so a tap dismisses them
	 * and opens MainActivity.
	 */
	private void updateNotif(NotificationManager nm, int textId, boolean onGoing){

		Notification notif = new Notification(
				R.drawable.ic_action_upload,
				getString(textId),
				System.currentTimeMillis());
		notif.setLatestEventInfo(
				this,
				getString(R.string.app_name),
				getString(textId),
				PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0));
		notif.flags |= onGoing ? Notification.FLAG_ONGOING_EVENT : Notification.FLAG_AUTO_CANCEL;
		nm.notify(111, notif);
	}

}
