/*
 * Stores one analyzer run of seven apps of different kinds with the leak alert on, then runs
 * BatteryAnalyzer once on the test thread. It expects exactly one notification, naming p.top with
 * "1" as the other format argument, and the aggregation count raised from 1 to 2. app() both
 * records an App in the map handed to DbHelper and, when installed is true, registers its package
 * for its uid.
 */
package com.belrolia.bstats.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import com.belrolia.bstats.R;
import com.belrolia.bstats.TestBase;
import com.belrolia.bstats.cloud.App;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.util.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

/** Which stored apps the analyzers report, and which one they name. */
public class AnalyzerRulesTest extends TestBase {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final HashMap<Integer, App> stored = new HashMap<>();

    private App app(int uid, String pkg, float battery, int flags, boolean installed) {
        App a = new App();
        a.mUid = uid;
        a.mPackage = pkg;
        a.mName = "Name " + pkg;
        a.mUsageBattery = battery;
        a.mFlags = flags;
        stored.put(uid, a);
        if (installed) {
            // A null label makes the package manager fall back to pkg. Apps created with installed
            // false, such as p.gone, stay unknown to it.
            install(uid, pkg, null, flags);
        }
        return a;
    }

    /** The apps as one earlier run left them, with the leak alert on (system apps ignored by default). */
    private void storeOneRun() {
        // commit() writes synchronously, so the threshold and the alert switch are in place before
        // the analyzer reads them.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("battery_leak_alert_threshold", "5.0")
                .putBoolean(ctx.getString(R.string.leak_alert_key), true).commit();
        // first in the stored order, and the first one below the threshold in battery order
        app(10001, "p.below", 9.8f, 0, true);
        app(10010, "p.top", 40, 0, true);
        app(10011, "p.trusted", 30, 0, true).mWhitelist = true;
        app(10012, "p.system", 25, ApplicationInfo.FLAG_SYSTEM, true);
        app(1500, "p.lowuid", 24, 0, true);
        app(10013, "p.gone", 22, 0, false);
        app(10014, "p.last", 10, 0, true);
        DbHelper.getInstance(ctx).updateAppUsages(stored);
        Config.get(ctx).setAggregationCount(1);
    }

    private List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // cancelAll also empties the shadow's list, so a later call returns only notifications
        // posted after this one.
        nm.cancelAll();
        return posted;
    }

    private String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void batteryAnalyzerNamesTheTopDrainerAndSkipsTrustedSystemAndGoneApps() {
        storeOneRun();
        // Only onCreate is run; analyze() is then called directly instead of through a start
        // command.
        BatteryAnalyzer analyzer = Robolectric.buildService(BatteryAnalyzer.class).create().get();
        analyzer.analyze();
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        // p.top has the highest battery figure of the stored apps (40), and it is the only one the
        // text may name.
        assertEquals(ctx.getString(R.string.battery_drained_apps_more, "Name p.top", "1"),
                text(posted.get(0)));
        // analyze() is expected to count its own run: the aggregation count was stored as 1 and
        // must now read 2.
        assertEquals(2, Config.get(ctx).getAggregationCount());
    }
}
