/*
 * Runs one aggregation and leak check per intent on the IntentService worker thread. It loads
 * stored per-uid totals from the database, samples current usage and adds each uid's share of
 * total power. It then writes the totals back and increments the run count. Once enough runs exist
 * and alerts are on, it scans entries in comparator order until one falls below the threshold.
 * Each qualifying package is marked in drain_packages, and one notification names the first new
 * one.
 */
package com.belrolia.bstats.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
public class BatteryAnalyzer extends IntentService {
    private static final String TAG = "LeakAnalyzer";

    private static final int ANALYZE = 1;

    /**
     * Holds one boolean per package under the key package_ plus the package name. The value is set
     * true once that package has been reported as draining.
     */
    public static SharedPreferences getDrainPreferences(Context context) {
        return context.getSharedPreferences("drain_packages", Context.MODE_PRIVATE);
    }

    public BatteryAnalyzer() {
        super(TAG);
    }

    /**
     * onHandleIntent dispatches to this Handler directly, so analyze runs on the worker thread.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ANALYZE:
                    // Any failure in analyze is printed and goes no further.
                    try {
                        analyze();
                    } catch (Throwable t) {
                        BattrStatPlusApp.print(t);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    protected void analyze() {
        L.e("analyze() ");
        DbHelper db = DbHelper.getInstance(this);
        Config conf = Config.get(this);

        BatteryStatUtil sutil = BatteryStatUtil.get(this, null, null);

        PackageManager pm = getPackageManager();

        // get stored data
        HashMap<Integer, App> usages = db.getAggregationUsages();
        conf.setAggregationTime();
        // get current data
        sutil.analyze(2);
        List<UsageStat> newUsages = sutil.getUsageList();
        // The shares below are divided by this total. A zero total makes every share Infinity or
        // NaN.
        double total = sutil.getTotalPower();
        
        // do aggregation
        conf.setAggregationTime();
        // count is the number of finished runs before this one. It is incremented and saved only
        // after the totals are written.
        int count = conf.getAggregationCount();
        for (UsageStat nu : newUsages) {
            try {
                // An entry whose uidObj is null throws here and is skipped by the catch, as is any
                // lookup failure below. One bad entry therefore does not stop the loop.
                int uid = nu.uidObj.getUid();
                App au = usages.get(uid);
                // Share in percent: a sort value of 30 against a total of 120 gives 25.0.
                float percentOfTotal = (float) ((nu.getSortValue() / total) * 100);
                if (au == null) {
                    // new entry
                    au = new App(uid, percentOfTotal, nu);
                    // Negative uids skip the package lookup.
                    if (uid >= 0) {
                        String[] pkgs = pm.getPackagesForUid(uid);
                        if (pkgs != null && pkgs.length > 0) {
                            // Only the first package of a shared uid is recorded.
                            String pkg = pkgs[0];
                            ApplicationInfo ainfo = pm.getApplicationInfo(pkg, 0);
                            au.mFlags = ainfo.flags;
                            au.mPackage = pkg;
                        }
                    }
                    // When no flags were set, including when no package was found, the entry is
                    // counted as a system app.
                    if (au.mFlags == 0) {
                        au.mFlags |= ApplicationInfo.FLAG_SYSTEM;
                    }
                    usages.put(uid, au);
                } else {
                    // An existing uid adds the new share to its stored totals through append.
                    au.append(percentOfTotal, nu);
                }
            } catch (Throwable e) {
                BattrStatPlusApp.print(e);
            }
        }

        // The whole map, old and new entries alike, is written back before the leak check.
        db.updateAppUsages(usages);

        // do analysis
        count++;
        conf.setAggregationCount(count);

        // The check below divides each stored total by the run count, including this run.
        if (conf.isBatteryLeakAlert() && count >= Config.AGGREGATION_MIN_COUNT) {
            // looking for leakers

            ArrayList<App> data = new ArrayList<App>();
            data.addAll(usages.values());
            // sort
            try {
                // A failure in the comparator is ignored and the list is used as it stands.
                Collections.sort(data, new AppUsageComparator());
            } catch (Throwable t) {
                
            }
            
            float threshold = conf.getBatteryAlertThreshold();
            int size = data.size();
            // report amount of leaks

            int leakCount = 0;
            App leakedItem = null;

            boolean ignoreSys = conf.isBatteryLeakAlertIgnoreSysApp();
            SharedPreferences pref = getDrainPreferences(this);
            for (int i = 0; i < size; i++) {
                App u = data.get(i);
                // Entries without a package, or whose package is no longer installed, are skipped
                // before the threshold test, so they cannot end the loop.
                if (u == null || TextUtils.isEmpty(u.mPackage)) {
                    continue;
                }
                // check if package is installed in current run time
                String pkg = u.mPackage;
                try {
                    pm.getApplicationInfo(pkg, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }

                boolean includ = true;
                String key = "package_" + u.mPackage;
                // Packages already marked in drain_packages are excluded, so a package is counted
                // at most once while its mark stays set.
                if (pref.getBoolean(key, false)) {
                    includ = false;
                }
                // With ignoreSys set, anything flagged FLAG_SYSTEM is excluded, including entries
                // given that flag by default above. So is any uid below FIRST_APPLICATION_UID.
                if (ignoreSys && ((u.mFlags & ApplicationInfo.FLAG_SYSTEM) != 0 || u.mUid < Process.FIRST_APPLICATION_UID)) {
                    // ignore system
                    includ = false;
                }
                // For example, a threshold of 5 with count 4 needs an mUsageBattery of at least
                // 20. The first entry under the threshold ends the loop, whether or not it was
                // excluded.
                if (u.mUsageBattery / count >= threshold) {

                    if (includ) {
                        if (u.mUid > 0) {
                            // not exist in whitelist, and not android system
                            if (!u.mWhitelist) {
                                // battery leak
                                L.e("pkg: " + u.mPackage + " " + pref.getBoolean(key, false));

                                // The first entry to reach this point becomes the one named in the
                                // notification.
                                if (leakedItem == null && !pref.getBoolean(key, false)) {
                                    leakedItem = u;
                                }
                                leakCount++;
                                // commit writes synchronously, so the mark is stored before the
                                // next run reads it.
                                pref.edit().putBoolean(key, true).commit();
                            }
                        }
                    }
                } else {
                    // since data is sorted
                    break;
                }
            }

            // One notification covers every package found in this run and is named after the
            // first.
            if (leakCount > 0 && leakedItem != null) {
                NotificationUtil.addNotification(this, leakedItem, leakCount);
            }
        }
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs the analysis here, on the worker thread.
        mHandler.dispatchMessage(mHandler.obtainMessage(ANALYZE));
    }
}
