/*
 * Performs the same per-uid aggregation as BatteryAnalyzer, started through doWakefulWork of a
 * WakefulIntentService. It merges current usage shares into the stored totals, saves them and
 * increments the run count. Once enough runs exist and alerts are on, it scans entries in
 * comparator order until one falls below the threshold. Unlike BatteryAnalyzer it keeps no
 * per-package marks and reports the last qualifying entry rather than the first.
 */
package com.belrolia.bstats.service;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.belrolia.bstats.BattrStatPlusApp;
import com.belrolia.bstats.cloud.App;
import com.belrolia.bstats.comparator.AppUsageComparator;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.UsageStat;
import com.belrolia.bstats.util.BatteryStatUtil;
import com.belrolia.bstats.util.Config;
import com.belrolia.bstats.util.L;
import com.belrolia.bstats.util.NotificationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Background job to perform periodic analysis.
 */
public class LeakAnalyzer extends WakefulIntentService {
    private static final String TAG = "LeakAnalyzer";

    private static final int ANALYZE = 1;

    public LeakAnalyzer() {
        super(TAG);
    }

    /**
     * Unlike BatteryAnalyzer, analyze is not wrapped in try/catch, so an exception reaches the
     * worker thread that dispatches to it.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ANALYZE:
                    analyze();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    protected void analyze() {
        L.e("analyze()");
        DbHelper db = DbHelper.getInstance(this);
        // get stored data
        HashMap<Integer, App> usages = db.getAggregationUsages();
        Config.get(this).setAggregationTime();
        // get current data
        BatteryStatUtil sutil = BatteryStatUtil.get(this, null, null);
        sutil.analyze(2);
        List<UsageStat> newUsages = sutil.getUsageList();
        // The shares below are divided by this total.
        double total = sutil.getTotalPower();
        Config conf = Config.get(this);
        // do aggregation
        conf.setAggregationTime();
        // Runs recorded before this one. The value is saved as count + 1 after the totals are
        // written.
        int count = conf.getAggregationCount();
        for (UsageStat nu : newUsages) {
            try {
                // A null uidObj or a failed package lookup throws into the catch below and skips
                // only that entry.
                int uid = nu.uidObj.getUid();
                App au = usages.get(uid);
                // For example, a sort value of 12 out of a total of 48 gives 25.0.
                float percentOfTotal = (float) ((nu.getSortValue() / total) * 100);
                if (au == null) {
                    // new entry
                    au = new App(uid, percentOfTotal, nu);
                    PackageManager pm = getPackageManager();
                    if (uid >= 0) {
                        String[] pkgs = pm.getPackagesForUid(uid);
                        // Only the first package sharing the uid is stored.
                        if (pkgs != null && pkgs.length > 0) {
                            String pkg = pkgs[0];
                            ApplicationInfo ainfo = pm.getApplicationInfo(pkg, 0);
                            au.mFlags = ainfo.flags;
                            au.mPackage = pkg;
                        }
                    }
                    // Zero flags, including when no package was found, fall back to FLAG_SYSTEM.
                    if (au.mFlags == 0) {
                        au.mFlags |= ApplicationInfo.FLAG_SYSTEM;
                    }
                    usages.put(uid, au);
                } else {
                    au.append(percentOfTotal, nu);
                }
            } catch (Throwable e) {
                BattrStatPlusApp.print(e);
            }
        }

        // Totals are saved before the count is incremented and before any alert check.
        db.updateAppUsages(usages);

        // do analysis
        count++;
        conf.setAggregationCount(count);

        if (conf.isBatteryLeakAlert() && count >= Config.AGGREGATION_MIN_COUNT) {
            // looking for leakers

            ArrayList<App> data = new ArrayList<App>();
            data.addAll(usages.values());
            // sort
            try {
                // A comparator failure is ignored and the list keeps the order it had.
                Collections.sort(data, new AppUsageComparator());
            } catch (Throwable t) {
            }
            float threshold = conf.getBatteryAlertThreshold();
            int size = data.size();
            // report amount of leaks

            int leakCount = 0;
            App leakedItem = null;
            boolean ignoreSys = conf.isBatteryLeakAlertIgnoreSysApp();
            PackageManager pm = getPackageManager();
            for (int i = 0; i < size; i++) {
                App u = data.get(i);
                // Only entries with a package are checked for installation. Entries without one go
                // on to the threshold test and can still end the loop or count as leaks.
                if (!TextUtils.isEmpty(u.mPackage)) {
                    // check if package is installed in current run time
                    String pkg = u.mPackage;
                    try {
                        pm.getApplicationInfo(pkg, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    }
                }

                boolean includ = true;
                // With ignoreSys set, FLAG_SYSTEM entries and uids below FIRST_APPLICATION_UID are
                // excluded, but they still take part in the break test.
                if (ignoreSys
                        && ((u.mFlags & ApplicationInfo.FLAG_SYSTEM) != 0 || u.mUid < Process.FIRST_APPLICATION_UID)) {
                    // ignore system
                    includ = false;
                }
                // For example, a threshold of 3 with count 5 needs an mUsageBattery of at least
                // 15. The first entry under the threshold ends the scan.
                if (u.mUsageBattery / count >= threshold) {
                    if (includ) {
                        if (u.mUid > 0) {
                            if (!u.mWhitelist) {
                                // battery leak
                                leakCount++;
                                // Overwritten on each hit, so the notification names the last
                                // qualifying entry in scan order.
                                leakedItem = u;
                            }
                        }
                    }
                }
                else {
                    // since data is sorted
                    break;
                }
            }
            // Nothing is recorded per package, so the same app is reported again on every run
            // while it stays above the threshold.
            if (leakCount > 0 && leakedItem != null) {
                NotificationUtil.addNotification(this, leakedItem, leakCount);
            }

        }
    }

    /** {@inheritDoc} */
    @Override
    protected void doWakefulWork(Intent intent) {
        // Runs the analysis here, on the worker thread, while the wake lock is held.
        mHandler.dispatchMessage(mHandler.obtainMessage(ANALYZE));
    }
}
