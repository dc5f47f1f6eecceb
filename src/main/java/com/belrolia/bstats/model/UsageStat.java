/*
 * Holds one row's figures and resolves its display name and icon in one of two ways. Entries built
 * from live BatteryStats.Uid objects resolve them at once in the constructor. Entries built from
 * stored figures join a shared queue instead; getNameIcon resolves them later and sends
 * MSG_UPDATE_NAME_ICON to the handler so the list redraws. Resolution uses the first package
 * listed for the uid and falls back to the uid number as the name.
 */
package com.belrolia.bstats.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import batterystats.BatteryStats;

import com.belrolia.bstats.R;
import com.belrolia.bstats.fragment.UsageStatFragment;
import com.belrolia.bstats.util.Util;

import java.util.ArrayList;

/**
 * One row of a usage list: an app (uid) or a device component with its figures. value is
 * values[0], the power used, and is what the lists sort on.
 */
public class UsageStat {
    /**
     * Null for queued entries until loadNameIcon runs; after that it is the app label, or the uid
     * as text when no package exists.
     */
    public String name;
    public Drawable icon;
    public int iconId;
    public int uid;
    public BatteryStats.Uid uidObj;
    public double value;
    public double[] values;
    public DrainType drainType;
    public long usageTime;
    public long cpuTime;
    public long cpuFgTime;
    public long gpsTime;
    public long sensorTime;
    public long wifiRunningTime;
    public long wakeLockTime;
    public long wakeLockFullTime;
    public long wakeLockWindowTime;
    public long tcpBytesReceived;
    public long tcpBytesSent;
    public double percent;
    public double noCoveragePercent;
    public String defaultPackageName;
    public int starts;

    private final Context mContext;
    private final Handler mHandler;

    /**
     * An entry of the live statistics. Apps get their label, package and icon from the package
     * manager right away; components get their label and icon resource.
     */
    public UsageStat(Context context, ArrayList<UsageStat> queue, Handler handler, String name,
            DrainType drainType, int iconId, BatteryStats.Uid uid, double[] values) {
        mContext = context;
        mHandler = handler;
        this.name = name;
        this.drainType = drainType;
        this.iconId = iconId;
        this.uidObj = uid;
        this.values = values;
        // values must have at least one element, and the first is the sort value.
        this.value = values[0];
        // A live uid resolves at once, replacing the passed name when a label loads; with no uid,
        // only a nonzero iconId loads a drawable.
        if (uid != null) {
            this.uid = uid.getUid();
            loadNameIcon();
        } else if (iconId != 0) {
            icon = context.getResources().getDrawable(iconId);
        }
    }

    /**
     * An entry of stored figures: its name and icon are loaded later through the queue.
     */
    public UsageStat(Context context, ArrayList<UsageStat> queue, Handler handler,
            DrainType drainType, int uid, double[] values) {
        mContext = context;
        mHandler = handler;
        this.drainType = drainType;
        this.uid = uid;
        this.values = values;
        this.value = values[0];
        // Adds under the list's own monitor, so code that locks the same list sees each add whole.
        synchronized (queue) {
            queue.add(this);
        }
    }

    public double getSortValue() {
        return value;
    }

    /**
     * Loads label, package and icon of the uid and tells the list to redraw.
     */
    public void getNameIcon() {
        loadNameIcon();
        // The message goes through the handler, so the list can redraw on the handler's thread
        // even when this load ran elsewhere.
        mHandler.sendEmptyMessage(UsageStatFragment.MSG_UPDATE_NAME_ICON);
    }

    private void loadNameIcon() {
        PackageManager pm = mContext.getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);
        if (packages == null || packages.length == 0) {
            // A name set earlier is kept; otherwise the uid becomes the name, e.g. uid 1013 gives
            // "1013".
            if (name == null) {
                name = Integer.toString(uid);
            }
            return;
        }
        try {
            ApplicationInfo info = pm.getApplicationInfo(packages[0], 0);
            defaultPackageName = packages[0];
            name = info.loadLabel(pm).toString();
            icon = info.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            // The package is still recorded when its info can't be read, while the name and icon
            // stay as they were.
            defaultPackageName = packages[0];
        }
    }

    /**
     * One line of the figures that are not zero, for the list's details option.
     */
    public String getSummaryStr() {
        StringBuilder b = new StringBuilder();
        append(b, R.string.usage_type_cpu, cpuTime);
        append(b, R.string.usage_type_wake_lock, wakeLockTime);
        append(b, R.string.usage_type_gps, gpsTime);
        append(b, R.string.usage_type_sensor, sensorTime);
        append(b, R.string.usage_type_on_time, usageTime);
        if (tcpBytesReceived + tcpBytesSent > 0) {
            b.append(b.length() > 0 ? ", " : "").append(mContext.getString(R.string.usage_type_sent_received))
                    .append(": ").append(Util.formatBytes(mContext, tcpBytesSent)).append("/")
                    .append(Util.formatBytes(mContext, tcpBytesReceived));
        }
        return b.toString();
    }

    private void append(StringBuilder b, int label, long millis) {
        // Zero or negative times add nothing, and a comma comes before every item except the
        // first, so 5000 ms alone gives the label, ": " and "5s".
        if (millis > 0) {
            b.append(b.length() > 0 ? ", " : "").append(mContext.getString(label)).append(": ")
                    .append(Util.formatElapsedTime(mContext, millis));
        }
    }

    public BatterySipperParcel getBatterySipperParcel(double totalPower, double maxPower) {
        // A total of zero or less gives 0 instead of dividing by it; value 30 of total 120 gives
        // 25.0. percent is set before the parcel is built from this entry.
        percent = totalPower > 0 ? value * 100 / totalPower : 0;
        BatterySipperParcel parcel = new BatterySipperParcel(this);
        parcel.mTotalPower = totalPower;
        parcel.mMaxPower = maxPower;
        return parcel;
    }
}
