/*
 * Shows battery readings as a nine-row list plus a level bar, and keeps them current while the
 * fragment is resumed. onCreateView builds the rows, and onActivityCreated fills the lifetime and
 * average rows from local and system estimates. A broadcast receiver updates the live level,
 * voltage, temperature and remaining-time rows. A handler ticks every second to count the
 * remaining time down, and shows tapped-row explanations in a banner that hides after ten seconds.
 * Averages are read from and written back to the shared Config, which also supplies the cloud
 * rows.
 */
package com.belrolia.bstats.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.belrolia.bstats.MainActivity;
import com.belrolia.bstats.R;
import com.belrolia.bstats.adapter.BatteryInfoAdapter;
import com.belrolia.bstats.adapter.BatteryInfoAdapter.BattInfo;
import com.belrolia.bstats.cloud.BattrDataPusher;
import com.belrolia.bstats.cloud.Device;
import com.belrolia.bstats.model.BatteryInfo;
import com.belrolia.bstats.util.BatteryStatUtil;
import com.belrolia.bstats.util.Config;
import com.belrolia.bstats.util.Util;

import java.util.ArrayList;

public class DashboardFragment extends SherlockFragment implements
		View.OnClickListener, MainActivity.Updatable,
		AdapterView.OnItemClickListener {
	/**
	 * Handler message codes: the tick repeats every second, and show and hide drive the message
	 * banner.
	 */
	private static final int EVENT_TICK = 1;
	private static final int EVENT_SHOW_MESSAGE = 2;
	private static final int EVENT_HIDE_MESSAGE = 3;
	private FragmentActivity mContext;
	/**
	 * Registered in onResume and removed in onPause. The battery-change broadcast is sticky, so
	 * registering delivers the latest reading at once and fills the live rows without waiting for
	 * a change.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				BatteryInfo info = BatteryInfo.extract(intent);

				// Whole percentage, e.g. level 45 of scale 50 gives 90.
				int level = info.level * 100 / info.scale;
				mLevel.setText(level + "% - " + Util.getBatteryStatus(getResources(), info));

				setVoltage(info.voltage);

				setTemperature(info.temperature);

				// Scales the stored full-battery life by the percentage, e.g. 36,000,000 ms at 50%
				// gives 18,000,000 ms. The division comes first, so any remainder under 100 ms is
				// dropped. This also resets the countdown that the tick decrements.
				mRemainingTime = mConf.getAvgBatteryTimeLife() / 100L * level;
				setRemainingTime(mRemainingTime);

				// A stored average of exactly zero counts as unset and is seeded from this
				// reading.
				if (mConf.getAvgVoltage() == 0.0f) {
					mConf.setAvgVoltage(info.voltage);
				}
				if (mConf.getAvgTemperature() == 0.0f) {
					mConf.setAvgTemperature(info.temperature);
				}
				notifyBattInfoChanged();
				updateCloudDeviceStat();

				// The bar takes the raw level and scale, so no percentage is needed here.
				mProgressLevel.setMax(info.scale);
				mProgressLevel.setProgress(info.level);
			} else if (BattrDataPusher.ACTION_CLOUD_UPDATE.equals(action)) {
				updateCloudDeviceStat();
			}
		}
	};
	private IntentFilter mIntentFilter;

	private ListView mBattInfoList;

	private BatteryInfoAdapter mBattInfoAdapter;
	/**
	 * Remaining time in milliseconds, set by each battery broadcast and lowered by one second per
	 * tick.
	 */
	protected long mRemainingTime;
	private Config mConf;
	private BatteryStatUtil mStatUtil;
	/**
	 * Row indexes into mBattInfo. They must match the order in which initBattInfo adds rows, since
	 * the setters and onItemClick look rows up by these positions.
	 */
	private static final int BATT_INFO_REMAINING = 0;
	private static final int BATT_INFO_TIMELIFE = 1;
	private static final int BATT_INFO_TIMELIFE_CLOUD = 2;
	private static final int BATT_INFO_VOLT = 3;
	private static final int BATT_INFO_VOLT_AVG = 4;
	private static final int BATT_INFO_VOLT_AVG_CLOUD = 5;
	private static final int BATT_INFO_TEMP = 6;
	private static final int BATT_INFO_TEMP_AVG = 7;
	private static final int BATT_INFO_TEMP_AVG_CLOUD = 8;
	/**
	 * Text for rows that have no value yet.
	 */
	private CharSequence NA;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT_TICK:
				updateBatteryStats();
				// Reschedules itself, so one EVENT_TICK keeps a one-second loop running until
				// onPause removes pending ticks.
				sendEmptyMessageDelayed(EVENT_TICK, 1000L);
				break;
			case EVENT_SHOW_MESSAGE:
				mMessage.setText(msg.obj + "");
				mMessage.setVisibility(View.VISIBLE);
				// A new Message is built because the received one belongs to the looper. The hide
				// runs ten seconds later unless showMessage removes it first.
				msg = new Message();
				msg.what = EVENT_HIDE_MESSAGE;
				sendMessageDelayed(msg, 10 * 1000);

				break;
			case EVENT_HIDE_MESSAGE:
				mMessage.setVisibility(View.GONE);
				break;
			}
		}
	};
	private ProgressBar mProgressLevel;
	private TextView mLevel;
	ArrayList<BattInfo> mBattInfo = null;

	/**
	 * Banner for tapped-row explanations; it hides after ten seconds or when tapped.
	 */
	private TextView mMessage;

	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup grp, Bundle icicle) {
		// The rows must exist before onActivityCreated calls refreshBatteryLife and before the
		// receiver writes into them.
		View v = inf.inflate(R.layout.fragment_dashboard, grp, false);
		mContext = getActivity();
		mConf = Config.get(mContext);

		NA = getString(R.string.na);

		mStatUtil = BatteryStatUtil.get(getActivity(), null, null);

		mBattInfoList = (ListView) v.findViewById(R.id.list);
		mMessage = (TextView) v.findViewById(R.id.text_message);
		mMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMessage.setVisibility(View.GONE);
			}
		});

		// Needs NA and mBattInfoList set first, since every row starts as NA and the adapter is
		// attached to that list.
		initBattInfo();

		v.findViewById(R.id.action_upload).setOnClickListener(this);
		v.findViewById(R.id.action_recharge).setOnClickListener(this);
		v.findViewById(R.id.action_device_usage).setOnClickListener(this);

		mProgressLevel = (ProgressBar) v.findViewById(R.id.progress_level);

		mLevel = (TextView) v.findViewById(R.id.level);

		// Only onResume uses this filter, when it registers the receiver.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		mIntentFilter.addAction(BattrDataPusher.ACTION_CLOUD_UPDATE);

		return v;
	}

	/**
	 * Keeps the raw reading in cachedValue and the formatted text in value. The caller notifies
	 * the adapter.
	 */
	protected void setTemperature(int temperature) {
		mBattInfo.get(BATT_INFO_TEMP).cachedValue = temperature;
		mBattInfo.get(BATT_INFO_TEMP).value = formatTemperature(temperature);
	}

	protected void setVoltage(int voltage) {
		mBattInfo.get(BATT_INFO_VOLT).cachedValue = voltage;
		mBattInfo.get(BATT_INFO_VOLT).value = formatVoltage(voltage);
	}

	/**
	 * Builds nine rows, all starting at NA, in the order the BATT_INFO constants index.
	 */
	private void initBattInfo() {
		mBattInfo = new ArrayList<BattInfo>(9);
		mBattInfo.add(new BattInfo(R.drawable.ic_dialog_remaining,
				R.string.remaining, NA));
		mBattInfo
				.add(new BattInfo(R.drawable.ic_dialog_time_life,
						R.string.battery_info_estimate_time_life, NA));
		mBattInfo
				.add(new BattInfo(R.drawable.ic_dialog_time_life_cloud,
						R.string.battery_info_estimate_time_life_cloud, NA));
		mBattInfo.add(new BattInfo(R.drawable.ic_dialog_voltage,
				R.string.battery_info_voltage_label, NA));
		mBattInfo.add(new BattInfo(R.drawable.ic_dialog_voltage_average,
				R.string.battery_info_average_voltage, NA));
		mBattInfo.add(new BattInfo(R.drawable.ic_dialog_voltage_average_cloud,
				R.string.battery_info_average_voltage_cloud, NA));
		mBattInfo.add(new BattInfo(R.drawable.ic_dialog_temp,
				R.string.battery_info_temperature_label, NA));
		mBattInfo.add(new BattInfo(R.drawable.ic_dialog_temp_average,
				R.string.battery_info_average_temperature, NA));
		mBattInfo
				.add(new BattInfo(R.drawable.ic_dialog_temp_average_cloud,
						R.string.battery_info_average_temperature_cloud, NA));

		mBattInfoAdapter = new BatteryInfoAdapter(getActivity(), mBattInfo);
		mBattInfoList.setAdapter(mBattInfoAdapter);
		mBattInfoList.setOnItemClickListener(this);
	}

	/**
	 * Values under 100 are treated as volts and shown as they are. Larger ones are treated as
	 * millivolts, e.g. 4123 becomes 4.1 plus the unit string. String.format uses the default
	 * locale, so the decimal separator may be a comma.
	 */
	protected CharSequence formatVoltage(float voltage) {
		if (voltage < 100) {
			return String.format("%.1f", voltage)
					+ getString(R.string.battery_info_voltage_units);
		} else {
			return String.format("%.1f", voltage / 1000.0f)
					+ getString(R.string.battery_info_voltage_units);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Lifetime and average rows are computed here when the activity is created, not on each
		// resume.
		refreshBatteryLife();
	}

	/**
	 * A time of zero or less shows NA and caches -10 as a no-value marker, so the countdown
	 * reaching zero switches the row to NA.
	 */
	protected void setRemainingTime(long remainingTime) {
		if (remainingTime > 0) {
			mBattInfo.get(BATT_INFO_REMAINING).value = Util.formatElapsedTime(
					getActivity(), remainingTime);
			mBattInfo.get(BATT_INFO_REMAINING).cachedValue = remainingTime;
		} else {
			mBattInfo.get(BATT_INFO_REMAINING).value = NA;
			mBattInfo.get(BATT_INFO_REMAINING).cachedValue = -10L;
		}
	}

	/**
	 * A lifetime of one hour (3,600,000 ms) or less counts as no estimate and shows NA with -10
	 * cached. showLifetimeMessage uses the same threshold.
	 */
	protected void setLifeTime(long lifetime) {
		if (lifetime > 3600 * 1000) {
			mBattInfo.get(BATT_INFO_TIMELIFE).value = Util.formatElapsedTime(
					getActivity(), lifetime);
			mBattInfo.get(BATT_INFO_TIMELIFE).cachedValue = lifetime;
		} else {
			mBattInfo.get(BATT_INFO_TIMELIFE).value = NA;
			mBattInfo.get(BATT_INFO_TIMELIFE).cachedValue = -10L;
		}
	}

	/**
	 * Input is treated as tenths of a degree Celsius. For Fahrenheit it is converted and turned
	 * back into tenths, e.g. 250 gives 25.0, then 77.0, then 770, shown as "77.0". The cast drops
	 * any fraction.
	 */
	protected CharSequence formatTemperature(int temperature) {
		boolean isCelsius = mConf.isCelsiusTemperature();
		if (!isCelsius) {
			float temp = temperature / 10.0f;
			float fTemp = 9.0f * temp / 5.0f + 32.0f;
			temperature = (int) (fTemp * 10.0f);
		}

		return tenthsToFixedString(temperature)
				+ getString(isCelsius ? R.string.battery_info_temperature_units_celsius
						: R.string.battery_info_temperature_units_farenheit);
	}

	/**
	 * Estimates this device's lifetime and averages. If the local estimate succeeds, a system
	 * estimate is merged into it with merge given 0.4. Otherwise the system estimate is used
	 * alone. A state of 0 marks a usable result: it fills the average rows, picks the lifetime and
	 * stores the averages in Config. Any other state sets those rows to NA.
	 */
	private void refreshBatteryLife() {
		Device device = new Device();
		boolean local = BatteryStatUtil
				.estimateMyBatteryLife(getActivity(), device);
		if (local) {// my est. is fine, let's merge system's est
			Device sysDev = new Device();
			mStatUtil.estimateSysBatteryLife(sysDev);
			device.merge(sysDev, 0.4f);
		} else {
			mStatUtil.estimateSysBatteryLife(device);
		}

		if (device.mStatState == 0) {
			setVoltageAvg(device.mVoltage);
			setTemperatureAvg(device.mTemperature);
			if (device.mTimelife > 3600 * 1000) {
				setLifeTime((long) device.mTimelife);
			} else {
				// A short fresh estimate falls back to the stored average. If that is also one
				// hour or less, both the lifetime and remaining rows show NA.
				if (mConf.getAvgBatteryTimeLife() > 3600 * 1000) {
					setLifeTime(mConf.getAvgBatteryTimeLife());
				} else {
					setLifeTime(-10);
					setRemainingTime(-10);
				}
			}
			
			mConf.setAvgVoltage(device.mVoltage);
			mConf.setAvgTemperature(device.mTemperature);
			// A fresh life of one hour or less keeps the stored average.
			if (device.mTimelife > 3600 * 1000) {
				mConf.setAvgBatteryTimeLife((long) device.mTimelife);
			}
			mConf.setStatDuration(device.mStatDuration);
		} else {
			setVoltageAvg(-10);
			setTemperatureAvg(-10);
			setLifeTime(-10);
		}

		// Refreshes the cloud rows and notifies the adapter, which also makes the rows set above
		// visible.
		updateCloudDeviceStat();

	}

	private void setTemperatureAvg(float value) {
		// refreshBatteryLife passes -10 as its no-value marker, so only values above it are
		// formatted. cachedValue is stored either way.
		if (value > -10) {
			mBattInfo.get(BATT_INFO_TEMP_AVG).value = formatTemperature((int) value);
		} else {
			mBattInfo.get(BATT_INFO_TEMP_AVG).value = NA;
		}

		mBattInfo.get(BATT_INFO_TEMP_AVG).cachedValue = (long) value;
	}

	private void setVoltageAvg(float value) {
		// Uses the same -10 marker as setTemperatureAvg. The float is truncated to int before
		// formatting.
		if (value > -10) {
			mBattInfo.get(BATT_INFO_VOLT_AVG).value = formatVoltage((int) value);
		} else {
			mBattInfo.get(BATT_INFO_VOLT_AVG).value = NA;
		}

		mBattInfo.get(BATT_INFO_VOLT_AVG).cachedValue = (long) value;
	}

	private void notifyBattInfoChanged() {
		mBattInfoAdapter.notifyDataSetChanged();
	}

	/**
	 * A cloud value of -1 is skipped, so that row keeps its earlier text, which is NA at first.
	 * Runs after each battery broadcast, on a cloud-update broadcast and from refreshBatteryLife.
	 */
	private void updateCloudDeviceStat() {
		if (mConf.getAvgCloudBatteryTimeLife() != -1) {
			mBattInfo.get(BATT_INFO_TIMELIFE_CLOUD).value = Util
					.formatElapsedTime(getActivity(),
							mConf.getAvgCloudBatteryTimeLife());
			mBattInfo.get(BATT_INFO_TIMELIFE_CLOUD).cachedValue = (long) mConf
					.getAvgCloudBatteryTimeLife();
		}
		if (mConf.getAvgCloudTemperature() != -1) {
			mBattInfo.get(BATT_INFO_TEMP_AVG_CLOUD).value = formatTemperature((int) mConf
					.getAvgCloudTemperature());
			mBattInfo.get(BATT_INFO_TEMP_AVG_CLOUD).cachedValue = (long) mConf
					.getAvgCloudTemperature();
		}
		if (mConf.getAvgCloudVoltage() != -1) {
			mBattInfo.get(BATT_INFO_VOLT_AVG_CLOUD).value = formatVoltage((int) mConf
					.getAvgCloudVoltage());
			mBattInfo.get(BATT_INFO_VOLT_AVG_CLOUD).cachedValue = (long) mConf
					.getAvgCloudVoltage();
		}

		notifyBattInfoChanged();
	}

	@Override
	public void onClick(View v) {
		// Any exception from building or starting the chart intent is shown as a toast.
		if (v.getId() == R.id.action_recharge) {
			try {
				startActivity(Util.generateChargeGraphIntent(getActivity()));
			} catch (Exception ex) {
				Toast.makeText(getActivity(), ex.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.action_device_usage) {
			Util.openWebApp(mContext);
		} else if (v.getId() == R.id.action_upload) {
			// Upload is refused while one is running. It is offered only when more than 48 hours
			// (172,800,000 ms) have passed since the last upload.
			long now = System.currentTimeMillis();
			long last = mConf.getLastDeviceUpload();
			if (mConf.isUploading()) {
				Toast.makeText(mContext, R.string.uploading, Toast.LENGTH_LONG)
						.show();
			} else if (now - last > 2 * 24 * 3600 * 1000) {// 48h
				mContext.showDialog(MainActivity.DIALOG_UPLOAD);
			} else {
				Toast.makeText(mContext, R.string.upload_device_limit,
						Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void onResume() {
		// Starts the one-second countdown tick. onPause removes it, so no ticks run while paused.
		mHandler.sendEmptyMessage(EVENT_TICK);
		getActivity().registerReceiver(mIntentReceiver, mIntentFilter);
		super.onResume();
	}

	@Override
	public void onPause() {
		mHandler.removeMessages(EVENT_TICK);
		try {
			// Unregistering a receiver that is not registered throws, so any failure here is
			// ignored.
			getActivity().unregisterReceiver(mIntentReceiver);
		} catch (Throwable t) {

		}
		super.onPause();
	}

	private void updateBatteryStats() {

		// Shows the current value, then stores one second less for the next tick.
		long uptime = mRemainingTime;
		mRemainingTime -= 1000;
		setRemainingTime(uptime);
	}

	private final String tenthsToFixedString(int x) {

		// Splits tenths into a whole part and one digit, so 315 becomes "31.5".
		// The sign is taken off first, so -15 becomes "-1.5" rather than "-1.-5".
		String sign = x < 0 ? "-" : "";
		x = Math.abs(x);
		int tens = x / 10;
		return sign + tens + "." + (x - 10 * tens);
	}

	@Override
	public void update() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position indexes mBattInfo directly, which relies on the rows keeping the BATT_INFO
		// order.
		if (position != ListView.INVALID_POSITION) {
			BattInfo item = mBattInfo.get(position);
			if (item != null) {
				switch (position) {
				case BATT_INFO_TEMP:
				case BATT_INFO_TEMP_AVG:
				case BATT_INFO_TEMP_AVG_CLOUD:
					showTempMessage();
					break;
				case BATT_INFO_VOLT:
				case BATT_INFO_VOLT_AVG:
				case BATT_INFO_VOLT_AVG_CLOUD:
					showVoltageMessage();
					break;
				case BATT_INFO_REMAINING:
					showRemainingMessage();
					break;
				case BATT_INFO_TIMELIFE:
				case BATT_INFO_TIMELIFE_CLOUD:
					showLifetimeMessage();
					break;
				}
			}
		}

	}

	/**
	 * Removes any pending hide first, so a new message stays up for the full ten seconds.
	 */
	private void showMessage(CharSequence message) {
		mHandler.removeMessages(EVENT_HIDE_MESSAGE);
		Message msg = new Message();
		msg.what = EVENT_SHOW_MESSAGE;
		msg.obj = message;
		mHandler.sendMessage(msg);
	}

	private void showRemainingMessage() {
		showMessage(getString(R.string.remaining_message,
				mBattInfo.get(BATT_INFO_REMAINING).value));
	}

	private void showTempMessage() {
		
	}

	private void showVoltageMessage() {
		
	}

	/**
	 * Compares the local lifetime with the cloud one by relative difference. For example, 10 h
	 * local and 11 h cloud give 0.1, which is under 0.15, so the equal message is shown. If the
	 * local lifetime is not over an hour, or no cloud value is above 100, other messages are shown
	 * instead.
	 */
	private void showLifetimeMessage() {
			long lifetime = mBattInfo.get(BATT_INFO_TIMELIFE).cachedValue;
			long lifetimeCloud = mBattInfo.get(BATT_INFO_TIMELIFE_CLOUD).cachedValue;
			
			if(lifetime > 3600 * 1000){
				if (lifetimeCloud > 100) {// check if cloud is available
					float diff = (float) Math.abs(lifetimeCloud - lifetime)
							/ (float) lifetime;

					if (diff < 0.15) {
						// equal +- 15%
						showMessage(getString(R.string.lifetime_message_equal));
					} else {
						if (lifetime > lifetimeCloud) {
							showMessage(getString(R.string.lifetime_message_more));
						} else {
							showMessage(getString(R.string.lifetime_message_less));
						}
					}
				} else {
					showMessage(getString(R.string.lifetime_message_cloud_no,
							Util.formatElapsedTime(getActivity(), lifetime)));
				}
			}else{
				showMessage(getString(R.string.lifetime_message_no));
			}
	}

}
