/*
 * Shows one kind of per-app usage statistic (battery, CPU, wake lock, network, GPS, sensor,
 * averaged or high-drain battery, or miscellaneous totals) as a sorted list, and opens a detail
 * screen for a tapped row. update() merges fragment arguments over Config defaults, then
 * refreshStats picks a refresh method that gathers rows from BatteryStatUtil or stored DbHelper
 * aggregates, sorts, trims and filters them, and installs an adapter. Installing an adapter starts
 * a low-priority thread running run(), which drains the shared mRequestQueue through getNameIcon;
 * onPause stops it via mAbort, and mHandler redraws the list on MSG_UPDATE_NAME_ICON.
 */
package com.belrolia.bstats.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import batterystats.BatteryStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.belrolia.bstats.MainActivity;
import com.belrolia.bstats.R;
import com.belrolia.bstats.UsageStatDetail;
import com.belrolia.bstats.adapter.ArrayAdapter;
import com.belrolia.bstats.adapter.BatteryStatAdapter;
import com.belrolia.bstats.adapter.CpuStatAdapter;
import com.belrolia.bstats.adapter.GpsStatAdapter;
import com.belrolia.bstats.adapter.MiscUsageAdapter;
import com.belrolia.bstats.adapter.NetworkStatAdapter;
import com.belrolia.bstats.adapter.PowerStatAdapter;
import com.belrolia.bstats.adapter.SensorStatAdapter;
import com.belrolia.bstats.adapter.UsageStatAdapter;
import com.belrolia.bstats.adapter.WakeLockFullStatAdapter;
import com.belrolia.bstats.adapter.WakeLockStatAdapter;
import com.belrolia.bstats.adapter.WakeLockWindowStatAdapter;
import com.belrolia.bstats.cloud.App;
import com.belrolia.bstats.comparator.AppUsageComparator;
import com.belrolia.bstats.comparator.BatteryUsageComparator;
import com.belrolia.bstats.comparator.CpuUsageComparator;
import com.belrolia.bstats.comparator.GpsUsageComparator;
import com.belrolia.bstats.comparator.NetworkUsageComparator;
import com.belrolia.bstats.comparator.SensorUsageComparator;
import com.belrolia.bstats.comparator.WakeLockFullUsageComparator;
import com.belrolia.bstats.comparator.WakeLockUsageComparator;
import com.belrolia.bstats.comparator.WakeLockWindowUsageComparator;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatterySipperParcel;
import com.belrolia.bstats.model.DrainType;
import com.belrolia.bstats.model.MiscUsage;
import com.belrolia.bstats.model.UsageStat;
import com.belrolia.bstats.util.BatteryStatUtil;
import com.belrolia.bstats.util.Config;
import com.belrolia.bstats.util.L;
import com.belrolia.bstats.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own Runnable for the name and icon loader thread, its own row click listener, and a
 * MainActivity.Updatable whose update() rebuilds the list in place.
 */
public class UsageStatFragment extends SherlockFragment implements Runnable, AdapterView.OnItemClickListener,
		MainActivity.Updatable {
	@SuppressWarnings("unused")
	private static final int MENU_MANAGE = 1, MENU_ADD_TRUST_APP = 2, MENU_SHARE = 3;

	public static final int MSG_UPDATE_NAME_ICON = 1;

	private Context mContext;

	private Bundle mArgs;
	/**
	 * Selects the refresh method in refreshStats and the detail branch in onItemClick; initData
	 * overwrites it from arguments or Config on every update().
	 */
	int mUsageType = Config.TYPE_BATTERY;
	int mWhich = 0;
	/**
	 * Maximum number of rows kept after sorting; zero or a negative value such as the initial -1
	 * keeps every row.
	 */
	int mAppCount = -1;
	boolean mHasSysProc = true, mHasSysApp = true, mHasUserApp = true;
	private boolean mShowDetails;
	private BatteryStatUtil mStatUtil;
	private Config mConf;

	/**
	 * Tells the loader thread to stop; onPause sets it under the mRequestQueue lock, the same lock
	 * run() holds when it reads it.
	 */
	private boolean mAbort;

	/**
	 * Argument keys read by initData, each overriding the matching Config value when present in
	 * the fragment's arguments.
	 */
	public static final String USAGE_TYPE = "usage_type", USAGE_WHICH = "usage_which", APP_COUNT = "app_count",
			HAS_SYS_APP = "has_sys_app", HAS_USER_APP = "has_user_app", SHOW_DETAILS = "show_details",
			HAS_SYS_PROC = "has_sys_proc", SORT_BY = "sortby";

	private ListView mListView;
	private TextView mStatDurationView;
	private MiscUsageAdapter mMiscAdapter;

	private ArrayAdapter mAdapter;
	private Thread mRequestThread;
	/**
	 * Shared between the UI thread and the loader thread and also used as their lock; UsageStat
	 * objects built in toUsageStat receive this list together with mHandler.
	 */
	private ArrayList<UsageStat> mRequestQueue = new ArrayList<UsageStat>();
	private TextView mEmptyView;

	/**
	 * Created without an explicit Looper, so it delivers messages on the thread that constructs
	 * the fragment, which lets the loader thread trigger adapter redraws safely from the UI side.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_NAME_ICON:
				// Rebuilds visible rows so names and icons loaded in the background appear;
				// mAdapter is the adapter last installed by setListViewAdapter.
				mAdapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_usage_stat, container, false);
		// mContext and mConf must be set before update(), because initData and every refresh
		// method read them.
		mContext = getActivity();
		mConf = Config.get(mContext);
		mStatDurationView = (TextView) v.findViewById(R.id.text_stat_duration);
		mListView = (ListView) v.findViewById(R.id.list_procs);
		mEmptyView = (TextView) v.findViewById(R.id.empty_view);
		mListView.setEmptyView(mEmptyView);
		mListView.setOnItemClickListener(this);
		registerForContextMenu(mListView);
		// Any failure while loading or sorting statistics is only printed, leaving the list empty
		// so mEmptyView is shown instead of the fragment failing to open.
		try {
			update();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// The high-drain list gets its own empty message and no duration line.
		if (mUsageType == Config.TYPE_LEAK) {
			mStatDurationView.setVisibility(View.GONE);
			mEmptyView.setText(R.string.drained_app_not_available);
		} else {
			// Scrolls back to the top after a 100 ms delay on the main thread;
			// smoothScrollToPosition needs API level 8, hence the FROYO check.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
						mListView.smoothScrollToPosition(0);
					}
				}
			}, 100);
		}
		return v;
	}

	/**
	 * Arguments win over Config for every setting; with no arguments bundle, all values come from
	 * Config. Values are re-read on each update(), so Config changes show up on the next refresh.
	 */
	private void initData() {
		mArgs = getArguments();
		if (mArgs == null)
			mArgs = new Bundle();

		// BatteryStatUtil.get is called with two null arguments here; the returned object supplies
		// all current statistics and totals below.
		mStatUtil = BatteryStatUtil.get(getActivity(), null, null);

		mUsageType = mArgs.getInt(USAGE_TYPE, mConf.getViewType());
		L.e("initData: " + mUsageType);
		mAppCount = mArgs.getInt(APP_COUNT, mConf.getAppCount());
		mHasSysProc = mArgs.getBoolean(HAS_SYS_PROC, mConf.isSysProc());
		mHasSysApp = mArgs.getBoolean(HAS_SYS_APP, mConf.isSysApp());
		mHasUserApp = mArgs.getBoolean(HAS_USER_APP, mConf.isUserApp());
		mShowDetails = mArgs.getBoolean(SHOW_DETAILS, mConf.isShowDetails());
	}

	protected void refreshStats() {
		// TYPE_MISC and any unlisted code fall through to the misc list.
		switch (mUsageType) {
		case Config.TYPE_BATTERY:
			refreshBatteryStats();
			break;
		case Config.TYPE_WAKELOCK:
			refreshWakeLockStats();
			break;
		case Config.TYPE_CPU:
			refreshCpuStats();
			break;
		case Config.TYPE_NETWORK:
			refreshNetworkStats();
			break;
		case Config.TYPE_GPS:
			refreshGpsStats();
			break;
		case Config.TYPE_SENSOR:
			refreshSensorStats();
			break;
		case Config.TYPE_BATTERY_AVG:
			refreshAvgBatteryStats();
			break;
		case Config.TYPE_LEAK:
			refreshLeakBatteryStats();
			break;
		default:
			refreshMiscStats();
			break;
		}
	}

	/**
	 * Lists apps whose average battery use per aggregation reaches the alert threshold. Rows
	 * follow AppUsageComparator order and are not trimmed by mAppCount. An app is dropped if its
	 * package is empty or no longer installed, if ignoreSys is set and it is a system app or has a
	 * uid below FIRST_APPLICATION_UID, if its uid is zero or negative, or if it is whitelisted.
	 */
	private void refreshLeakBatteryStats() {
		HashMap<Integer, App> avgStats = DbHelper.getInstance(mContext).getAggregationUsages();
		List<UsageStat> data = new ArrayList<UsageStat>();
		boolean ignoreSys = mConf.isBatteryLeakAlertIgnoreSysApp();
		float threshold = mConf.getBatteryAlertThreshold();
		boolean includ = true;

		ArrayList<App> values = new ArrayList<App>(avgStats.values());
		sort(values, new AppUsageComparator());
		final int aggCount = mConf.getAggregationCount();
		PackageManager pm = mContext.getPackageManager();

		for (App u : values) {
			// Check if app is installed
			if (TextUtils.isEmpty(u.mPackage)) {
				continue;
			}
			try {
				// getApplicationInfo throws NameNotFoundException for a package that is not
				// installed; any throwable here skips the app.
				pm.getApplicationInfo(u.mPackage, 0);
			} catch (Throwable e) {
				continue;
			}

			// Check if is system app
			includ = true;
			if (ignoreSys && ((u.mFlags & ApplicationInfo.FLAG_SYSTEM) != 0 || u.mUid < Process.FIRST_APPLICATION_UID)) {
				includ = false;
			}
			// For example a stored total of 12 over an aggregation count of 4 gives an average of
			// 3, which is kept when the threshold is 3 or lower.
			double avg = u.mUsageBattery / aggCount;
			if (avg >= threshold) {
				if (includ) {
					if (u.mUid > 0) {
						if (!u.mWhitelist) {
							data.add(toUsageStat(u));
						}
					}
				}
			}
		}

		PowerStatAdapter badapter = new PowerStatAdapter(mContext, data);
		// Rows already hold percentages, so the adapter total is fixed at 100 rather than taken
		// from current power totals.
		badapter.setTotal(100d);
		setListViewAdapter(badapter);
		mStatDurationView.setText(getString(R.string.duration_,
				Util.formatElapsedTime(mContext, mStatUtil.getStatsPeriod() / 1000)));
	}

	/**
	 * Averages stored aggregates per app through toUsageStat, filters them with the Config flags,
	 * sorts by battery use, and keeps the first mAppCount rows; unlike the current-period lists,
	 * it removes no zero-value rows.
	 */
	private void refreshAvgBatteryStats() {
		HashMap<Integer, App> avgStats = DbHelper.getInstance(mContext).getAggregationUsages();
		List<UsageStat> data = new ArrayList<UsageStat>();
		for (App stat : avgStats.values()) {
			data.add(toUsageStat(stat));
		}
		// Filter data
		data = filterAvgUsageStat(data, mConf);
		// Sort data
		sort(data, new BatteryUsageComparator());
		// Filter result
		if (mAppCount > 0) {
			// Removing from the end keeps lower indices valid; for example with 10 rows and
			// mAppCount 3, indices 9 down to 3 are removed, leaving the top 3.
			for (int i = data.size() - 1; i >= mAppCount; i--) {
				data.remove(i);
			}
		}
		PowerStatAdapter badapter = new PowerStatAdapter(mContext, data);
		badapter.setTotal(100d);
		setListViewAdapter(badapter);
		// The displayed duration is the time elapsed since the aggregation start time returned by
		// Config.
		long statPeriod = System.currentTimeMillis() - mConf.getAggregationTime();
		mStatDurationView.setText(getString(R.string.duration_, Util.formatElapsedTime(mContext, statPeriod)));
	}

	/**
	 * Collections.sort can throw, for example when a comparator breaks its contract; the error is
	 * reported with a toast and the list keeps whatever order it had.
	 */
	private void sort(List data, Comparator comparator) {
		try {
			Collections.sort(data, comparator);
		} catch (Throwable e) {
			Toast.makeText(mContext, R.string.sort_data_error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Turns a stored aggregate into a UsageStat holding per-aggregation averages. The cast to long
	 * applies before the division, so each field is truncated integer division: a CPU total of
	 * 4003 over 4 aggregations gives 1000.
	 */
	private UsageStat toUsageStat(App s) {
		final int sc = mConf.getAggregationCount();
		UsageStat u = new UsageStat(mContext, mRequestQueue, mHandler, DrainType.APP, s.mUid,
				new double[] { s.mUsageBattery / sc });
		u.uid = s.mUid;
		u.name = s.mName;
		u.defaultPackageName = s.mPackage;
		u.cpuFgTime = (long) s.mUsageCpuForeground / sc;
		u.cpuTime = (long) s.mUsageCpu / sc;
		u.tcpBytesReceived = (long) s.mUsageDataReceived / sc;
		u.tcpBytesSent = (long) s.mUsageDataSent / sc;
		u.gpsTime = (long) s.mUsageGps / sc;
		u.sensorTime = (long) s.mUsageSensor / sc;
		u.wakeLockTime = (long) s.mUsageWakelock / sc;
		u.wakeLockFullTime = (long) s.mUsageFullWakelock / sc;
		u.wakeLockWindowTime = (long) s.mUsageWindowWakelock / sc;
		u.wifiRunningTime = (long) s.mUsageWifiRunning / sc;

		return u;
	}

	/**
	 * The miscellaneous list uses its own adapter, bypassing setListViewAdapter, so mAdapter and
	 * the loader thread stay unchanged; the adapter's maximum is the stats period converted from
	 * milliseconds to seconds.
	 */
	private void refreshMiscStats() {
		List<MiscUsage> data = mStatUtil.getMiscUsage();
		mMiscAdapter = new MiscUsageAdapter(mContext, data);
		mMiscAdapter.setMaxValue(mStatUtil.getStatsPeriod() / 1000l);
		mListView.setAdapter(mMiscAdapter);
		mStatDurationView.setText(getString(R.string.duration_,
				Util.formatElapsedTime(mContext, mStatUtil.getStatsPeriod() / 1000)));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the flag does not restart the loader; a new thread starts only when
		// setListViewAdapter next finds queued requests.
		mAbort = false;
	}

	@Override
	public void onPause() {
		synchronized (mRequestQueue) {
			mAbort = true;
		}
		// Drops redraw requests already queued so none reach the list after the fragment is
		// paused.
		mHandler.removeMessages(MSG_UPDATE_NAME_ICON);
		super.onPause();
	}

	/**
	 * Sorts current-period rows by battery use, keeps the first mAppCount, then drops rows with no
	 * positive sort value and no CPU time. Trimming happens before that removal, so fewer than
	 * mAppCount rows can remain.
	 */
	private void refreshBatteryStats() {
		List<UsageStat> data = mStatUtil.getUsageList();

		sort(data, new BatteryUsageComparator());
		if (mAppCount > 0) {
			for (int i = data.size() - 1; i >= mAppCount; i--) {
				data.remove(i);
			}
		}
		for (int i = data.size() - 1; i >= 0; i--) {
			UsageStat r = data.get(i);
			if (r.getSortValue() <= 0 && r.cpuFgTime == 0 && r.cpuTime == 0) {
				data.remove(i);
			}
		}

		BatteryStatAdapter badapter = new BatteryStatAdapter(mContext, data);
		// The maximum scales row bars relative to the biggest consumer, and the total is used for
		// each row's share.
		badapter.setMax(mStatUtil.getMaxPower());
		badapter.setTotal(mStatUtil.getTotalPower());
		setListViewAdapter(badapter);
		mStatDurationView.setText(getString(R.string.duration_,
				Util.formatElapsedTime(mContext, mStatUtil.getStatsPeriod() / 1000)));

	}

	/**
	 * Filters by the Config flags, not the per-fragment arguments. Stored aggregates carry their
	 * uid without a Uid object; a negative uid counts as a system process. A uid missing from the
	 * flag map is treated as a system app.
	 */
	private List<UsageStat> filterAvgUsageStat(List<UsageStat> input, Config conf) {
		boolean hasSysProc = conf.isSysProc();
		boolean hasSysApp = conf.isSysApp();
		boolean hasUserApp = conf.isUserApp();

		HashMap<Integer, Integer> map = mStatUtil.getAppFlagMap();
		ArrayList<UsageStat> out = new ArrayList<UsageStat>();
		if (hasSysProc && hasSysApp && hasUserApp) {
			out.addAll(input);
		} else {
			for (UsageStat u : input) {
				// Rows built from live statistics carry a Uid object whose uid wins over the plain
				// uid field.
				int uid = u.uidObj != null ? u.uidObj.getUid() : u.uid;
				boolean added;
				if (uid < 0) {
					// Sys process
					added = hasSysProc;
				} else {
					Integer flags = map.get(uid);
					boolean sysapp;
					if (flags == null) {
						sysapp = true;
					} else {
						sysapp = (flags & ApplicationInfo.FLAG_SYSTEM) != 0;
					}

					if (flags != null) {
						// A row is kept when it is a system app and system apps are shown, or a
						// user app and user apps are shown; for example flags containing
						// FLAG_SYSTEM with isSysApp() false drops the row.
						added = (sysapp && hasSysApp) | (!sysapp && hasUserApp);
					} else {
						added = hasSysApp;
					}
				}
				if (added) {
					out.add(u);
				}
			}
		}
		return out;
	}

	/**
	 * Every list except the misc one passes through here, so details mode, mAdapter and the loader
	 * start are handled in one place.
	 */
	private void setListViewAdapter(UsageStatAdapter badapter) {
		badapter.setShowDetails(mShowDetails);
		mAdapter = badapter;
		mListView.setAdapter(mAdapter);

		synchronized (mRequestQueue) {
			if (!mRequestQueue.isEmpty()) {
				// Checking and assigning mRequestThread inside the lock ensures only one loader
				// runs; run() clears the field under the same lock as it exits, so a later call
				// can start a fresh thread.
				if (mRequestThread == null) {
					// Starting a thread to load the data up
					mRequestThread = new Thread(this, "BatteryUsage Icon Loader");
					mRequestThread.setPriority(Thread.MIN_PRIORITY);
					mRequestThread.start();
				}
				// Object.notify must be called while holding the monitor, which the surrounding
				// synchronized block provides.
				mRequestQueue.notify();
			}
		}
	}

	/**
	 * Same trim and filter pattern as the battery list, ranked by CPU use; a row is removed only
	 * when both total and foreground CPU times are zero or negative.
	 */
	private void refreshCpuStats() {
		List<UsageStat> data = mStatUtil.getUsageList();

		sort(data, new CpuUsageComparator());
		if (mAppCount > 0) {
			for (int i = data.size() - 1; i >= mAppCount; i--) {
				data.remove(i);
			}
		}
		for (int i = data.size() - 1; i >= 0; i--) {
			UsageStat r = data.get(i);
			if (r.cpuTime <= 0 && r.cpuFgTime <= 0) {
				data.remove(i);
			}
		}

		CpuStatAdapter nadapter = new CpuStatAdapter(mContext, data);
		// Bar maximum and total both add foreground CPU time to total CPU time, matching the two
		// values shown per row.
		nadapter.setMax(mStatUtil.getMaxCpuTime() + mStatUtil.getMaxCpuFgTime());
		nadapter.setTotal(mStatUtil.getTotalCpuTime() + mStatUtil.getTotalCpuFgTime());
		setListViewAdapter(nadapter);
		mStatDurationView.setText(getString(R.string.duration_,
				Util.formatElapsedTime(mContext, mStatUtil.getStatsPeriod() / 1000)));

	}

	/**
	 * Ranked by network traffic; rows with neither bytes received nor bytes sent are removed after
	 * trimming to mAppCount.
	 */
	private void refreshNetworkStats() {
		List<UsageStat> data = mStatUtil.getUsageList();

		sort(data, new NetworkUsageComparator());
		if (mAppCount > 0) {
			for (int i = data.size() - 1; i >= mAppCount; i--) {
				data.remove(i);
			}
		}
		for (int i = data.size() - 1; i >= 0; i--) {
			UsageStat r = data.get(i);
			if (r.tcpBytesReceived <= 0 && r.tcpBytesSent <= 0) {
				data.remove(i);
			}
		}

		NetworkStatAdapter nadapter = new NetworkStatAdapter(mContext, data);
		nadapter.setMax(mStatUtil.getMaxNetworkUsage());
		nadapter.setTotal(mStatUtil.getTotalNetworkUsage());
		setListViewAdapter(nadapter);
		mStatDurationView.setText(getString(R.string.duration_,
				Util.formatElapsedTime(mContext, mStatUtil.getStatsPeriod() / 1000)));

	}

	/**
	 * Ranked by GPS time; rows with no positive GPS time are removed after trimming to mAppCount.
	 */
	private void refreshGpsStats() {
		List<UsageStat> data = mStatUtil.getUsageList();

		sort(data, new GpsUsageComparator());
		if (mAppCount > 0) {
			for (int i = data.size() - 1; i >= mAppCount; i--) {
				data.remove(i);
			}
		}
		for (int i = data.size() - 1; i >= 0; i--) {
			UsageStat r = data.get(i);
			if (r.gpsTime <= 0) {
				data.remove(i);
			}
		}

		GpsStatAdapter gadapter = new GpsStatAdapter(mContext, data);
		gadapter.setMax(mStatUtil.getMaxGpsTime());
		gadapter.setTotal(mStatUtil.getTotalGpsTime());
		setListViewAdapter(gadapter);
		mStatDurationView.setText(getString(R.string.duration_,
				Util.formatElapsedTime(mContext, mStatUtil.getStatsPeriod() / 1000)));

	}

	/**
	 * Ranked by sensor time; rows with no positive sensor time are removed after trimming to
	 * mAppCount.
	 */
	private void refreshSensorStats() {
		List<UsageStat> data = mStatUtil.getUsageList();

		sort(data, new SensorUsageComparator());
		if (mAppCount > 0) {
			for (int i = data.size() - 1; i >= mAppCount; i--) {
				data.remove(i);
			}
		}
		for (int i = data.size() - 1; i >= 0; i--) {
			UsageStat r = data.get(i);
			if (r.sensorTime <= 0) {
				data.remove(i);
			}
		}
		SensorStatAdapter nadapter = new SensorStatAdapter(mContext, data);
		nadapter.setMax(mStatUtil.getMaxSensorTime());
		nadapter.setTotal(mStatUtil.getTotalSensorTime());
		setListViewAdapter(nadapter);
		mStatDurationView.setText(getString(R.string.duration_,
				Util.formatElapsedTime(mContext, mStatUtil.getStatsPeriod() / 1000)));
	}

	/**
	 * Ranked by wake lock time; rows with no positive wake lock time are removed after trimming to
	 * mAppCount.
	 */
	private void refreshWakeLockStats() {
		List<UsageStat> data = mStatUtil.getUsageList();

		sort(data, new WakeLockUsageComparator());
		// Only the first row is checked, so a root-uid entry is dropped only if it ranks highest
		// after sorting.
		if (data != null && data.size() > 0 && data.get(0).uid == Process.ROOT_UID) {
			data.remove(0);
		}
		if (mAppCount > 0) {
			for (int i = data.size() - 1; i >= mAppCount; i--) {
				data.remove(i);
			}
		}

		for (int i = data.size() - 1; i >= 0; i--) {
			UsageStat r = data.get(i);
			if (r.wakeLockTime <= 0) {
				data.remove(i);
			}
		}

		WakeLockStatAdapter nadapter = new WakeLockStatAdapter(mContext, data);
		nadapter.setMax(mStatUtil.getMaxWakeLockTime());
		nadapter.setTotal(mStatUtil.getTotalWakeLockTime());
		setListViewAdapter(nadapter);
		mStatDurationView.setText(getString(R.string.duration_,
				Util.formatElapsedTime(mContext, mStatUtil.getStatsPeriod() / 1000)));

	}

	/**
	 * Same pattern applied to full wake lock time, with its own maximum and total from
	 * BatteryStatUtil.
	 */
	private void refreshWakeLockFullStats() {
		List<UsageStat> data = mStatUtil.getUsageList();

		sort(data, new WakeLockFullUsageComparator());
		if (mAppCount > 0) {
			for (int i = data.size() - 1; i >= mAppCount; i--) {
				data.remove(i);
			}
		}
		for (int i = data.size() - 1; i >= 0; i--) {
			UsageStat r = data.get(i);
			if (r.wakeLockFullTime <= 0) {
				data.remove(i);
			}
		}

		WakeLockFullStatAdapter nadapter = new WakeLockFullStatAdapter(mContext, data);
		nadapter.setMax(mStatUtil.getMaxWakeLockFullTime());
		nadapter.setTotal(mStatUtil.getTotalWakeLockFullTime());
		setListViewAdapter(nadapter);
		mStatDurationView.setText(getString(R.string.duration_,
				Util.formatElapsedTime(mContext, mStatUtil.getStatsPeriod() / 1000)));

	}

	/**
	 * Same pattern applied to window wake lock time, with its own maximum and total from
	 * BatteryStatUtil.
	 */
	private void refreshWakeLockWindowStats() {
		List<UsageStat> data = mStatUtil.getUsageList();

		sort(data, new WakeLockWindowUsageComparator());
		if (mAppCount > 0) {
			for (int i = data.size() - 1; i >= mAppCount; i--) {
				data.remove(i);
			}
		}
		for (int i = data.size() - 1; i >= 0; i--) {
			UsageStat r = data.get(i);
			if (r.wakeLockWindowTime <= 0) {
				data.remove(i);
			}
		}

		WakeLockWindowStatAdapter nadapter = new WakeLockWindowStatAdapter(mContext, data);
		nadapter.setMax(mStatUtil.getMaxWakeLockWindowTime());
		nadapter.setTotal(mStatUtil.getTotalWakeLockWindowTime());
		setListViewAdapter(nadapter);
		mStatDurationView.setText(getString(R.string.duration_,
				Util.formatElapsedTime(mContext, mStatUtil.getStatsPeriod() / 1000)));

	}

	@Override
	public void run() {
		// Takes one request at a time under the lock but calls getNameIcon outside it, so the UI
		// thread can keep adding requests while a slow load runs. The loop ends when the queue is
		// empty or mAbort is set, leaving any remaining requests queued.
		while (true) {
			UsageStat bs = null;
			synchronized (mRequestQueue) {
				if (mRequestQueue.isEmpty() || mAbort) {
					mRequestThread = null;
					break;
				}
				bs = mRequestQueue.remove(0);
			}
			bs.getNameIcon();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The misc list holds MiscUsage rows, which have no detail view. The average and leak
		// lists use aggregated data, so the parcel is built directly instead of as a share of the
		// current power totals.
		if (mUsageType != Config.TYPE_MISC && position != ListView.INVALID_POSITION) {
			if (mUsageType == Config.TYPE_BATTERY_AVG || mUsageType == Config.TYPE_LEAK) {
				final UsageStat s = (UsageStat) mAdapter.getItem(position);
				BatterySipperParcel sipper = new BatterySipperParcel(s);
				showDetailView(sipper);
			} else {
				final UsageStat s = (UsageStat) mAdapter.getItem(position);
				BatterySipperParcel sipper = s.getBatterySipperParcel(mStatUtil.getTotalPower(),
						mStatUtil.getMaxPower());
				showDetailView(sipper);
			}
		}
	}

	private void showDetailView(BatterySipperParcel sipper) {
		Bundle args = new Bundle();
		args.putParcelable("sipper", sipper);
		int[] types;
		double[] values;
		int[] savingKeys;
		double[] savingValues;
		// Each case fills types and values as parallel arrays, string resource i labeling value i,
		// and saving keys and values the same way; for APP both first arrays hold 13 entries and
		// the saving arrays 2, so additions must be made to both arrays of a pair.
		switch (sipper.drainType) {
		case APP:
			types = new int[] { R.string.battery_usage, R.string.usage_type_cpu, R.string.usage_type_cpu_foreground,
					R.string.usage_type_wake_lock, R.string.usage_type_full_wake_lock,
					R.string.usage_type_window_wake_lock, R.string.usage_type_wifi_running,
					R.string.usage_type_data_send, R.string.usage_type_data_recv, R.string.usage_type_gps,
					R.string.usage_type_sensor, R.string.usage_time, R.string.start_count, };
			values = new double[] { sipper.getTotalPowerPercent(), sipper.cpuTime, sipper.cpuFgTime,
					sipper.wakeLockTime, sipper.wakeLockFullTime, sipper.wakeLockWindowTime, sipper.wifiRunningTime,
					sipper.tcpBytesSent, sipper.tcpBytesReceived, sipper.gpsTime, sipper.sensorTime, sipper.usageTime,
					sipper.starts };
			savingKeys = new int[] { R.string.saving_battery_life, R.string.saving_network_usage, };
			// Share of battery times average battery life over 100; for example 10 percent with an
			// average life of 600 gives 60, in whatever unit getAvgBatteryTimeLife uses.
			double extBattryLife = sipper.getTotalPowerPercent() * mConf.getAvgBatteryTimeLife() / 100;
			// Traffic during the battery period, scaled to an estimate for one month.
			double avgTraffic = (double) (sipper.tcpBytesReceived + sipper.tcpBytesSent)
					/ (mStatUtil.getStatsPeriod() / 1000) * (30 * 24 * 3600 * 1000d);
			savingValues = new double[] { extBattryLife, avgTraffic };
			break;

		case WIFI:
			types = new int[] { R.string.battery, R.string.usage_type_wifi_running, R.string.usage_type_cpu,
					R.string.usage_type_cpu_foreground, R.string.usage_type_wake_lock, R.string.usage_type_data_send,
					R.string.usage_type_data_recv, };
			values = new double[] { sipper.getTotalPowerPercent(), sipper.usageTime, sipper.cpuTime, sipper.cpuFgTime,
					sipper.wakeLockTime, sipper.tcpBytesSent, sipper.tcpBytesReceived };
			savingKeys = new int[] { R.string.saving_battery_life, };
			extBattryLife = sipper.getTotalPowerPercent() * mConf.getAvgBatteryTimeLife() / 100;
			savingValues = new double[] { extBattryLife };
			break;
		case BLUETOOTH:
			types = new int[] { R.string.battery, R.string.usage_type_on_time, R.string.usage_type_cpu,
					R.string.usage_type_cpu_foreground, R.string.usage_type_wake_lock, R.string.usage_type_data_send,
					R.string.usage_type_data_recv, };
			values = new double[] { sipper.getTotalPowerPercent(), sipper.usageTime, sipper.cpuTime, sipper.cpuFgTime,
					sipper.wakeLockTime, sipper.tcpBytesSent, sipper.tcpBytesReceived };
			savingKeys = new int[] { R.string.saving_battery_life, };
			extBattryLife = sipper.getTotalPowerPercent() * mConf.getAvgBatteryTimeLife() / 100;
			savingValues = new double[] { extBattryLife };
			break;
		case SCREEN:
			types = new int[] { R.string.battery, R.string.usage_type_on_time, };
			values = new double[] { sipper.getTotalPowerPercent(), sipper.usageTime, };
			int mode = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
			// The brightness setting is scaled from 0..255 to 0..1; a missing setting defaults to
			// 100, giving about 0.39.
			double brightness = Settings.System.getInt(mContext.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, 100) / 255.0d;
			double brightness13 = 0d;
			double brightness38 = 0d;
			double sctimeout15 = 0d;
			double sctimeout30 = 0d;
			double total = sipper.getTotalPowerPercent();
			double avgBattrTimeLife = mConf.getAvgBatteryTimeLife();
			// Savings are estimated only in manual mode with brightness above 0.2. Screen drain is
			// modeled as diff + (1 - diff) * brightness; for example with total 20, diff 0.5 and
			// brightness 1.0, lowering to 0.05 gives 20 / 1.0 * 0.525 = 10.5, so the saving is 9.5
			// times average life over 100.
			if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL && brightness > 0.2) {
				// Manual
				float diff = mConf.getScreenBrightnessBatteryDiff();
				float rdiff = 1 - diff;
				double newPercent = total / (diff + rdiff * brightness) * (diff + rdiff * 0.05);
				brightness13 = (total - newPercent) * avgBattrTimeLife / 100;
				newPercent = total / (diff + rdiff * brightness) * (diff + rdiff * 0.15);
				brightness38 = (total - newPercent) * avgBattrTimeLife / 100;
			}
			int screen_timeout = Settings.System.getInt(mContext.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, -1);
			long avgScreenOn = mConf.getAvgScreenTimeUsage();
			if (screen_timeout > 15*1000) {
				// Drain is taken as proportional to timeout plus average on time; for example
				// timeout 60,000, average 30,000 and total 20 give 20 * 45,000 / 90,000 = 10, a
				// saving of 10 over 100 of average life.
				double newPercent = total * ((15*1000d + avgScreenOn) / (screen_timeout + avgScreenOn));
				sctimeout15 = (total - newPercent) / 100 * avgBattrTimeLife;
			}
			if (screen_timeout > 30*1000) {
				double newPercent = total * ((30*1000d + avgScreenOn) / (screen_timeout + avgScreenOn));
				sctimeout30 = (total - newPercent) / 100 * avgBattrTimeLife;
			}
			savingKeys = new int[] { R.string.saving_brightness_13, R.string.saving_brightness_38,
					R.string.saving_screen_timeout_15, R.string.saving_screen_timeout_30, };
			savingValues = new double[] { brightness13, brightness38, sctimeout15, sctimeout30, };
			break;
		case CELL:
			types = new int[] { R.string.battery, R.string.usage_type_on_time, R.string.usage_type_no_coverage, };
			values = new double[] { sipper.getTotalPowerPercent(), sipper.usageTime, sipper.noCoveragePercent };
			// Cell radio rows offer no saving estimates, so both saving arrays are empty.
			savingKeys = new int[] {};
			savingValues = new double[] {};
			break;
		default:
			types = new int[] { R.string.battery, R.string.usage_type_on_time, };
			values = new double[] { sipper.getTotalPowerPercent(), sipper.usageTime };
			savingKeys = new int[] {};
			savingValues = new double[] {};
		}
		args.putIntArray("types", types);
		args.putDoubleArray("values", values);
		// The total comes from current statistics even when the row came from aggregated averages.
		args.putDouble("total", mStatUtil.getTotalPower());
		args.putIntArray("saving_keys", savingKeys);
		args.putDoubleArray("saving_values", savingValues);
		args.putInt("usage_type", mUsageType);
		Intent intent = new Intent(getActivity(), UsageStatDetail.class);
		intent.putExtras(args);
		startActivity(intent);
	}

	@Override
	public void update() {
		initData();
		refreshStats();
	}

}
