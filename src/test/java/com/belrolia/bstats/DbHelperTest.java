/*
 * Tests DbHelper's per-uid usage aggregates, the trusted flag kept on those rows, and upgrades
 * from older schema versions. Old databases are written by a separate SQLiteOpenHelper with the
 * same file name and a lower version. Opening DbHelper afterwards then runs its upgrade on real
 * tables and rows.
 */
package com.belrolia.bstats;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrolia.bstats.cloud.App;
import com.belrolia.bstats.cloud.AvgApp;
import com.belrolia.bstats.cloud.ServerResponse;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.TrustApp;
import com.belrolia.bstats.util.Config;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/** The stored aggregates and trusted flag, and the upgrades from older databases. */
public class DbHelperTest extends TestBase {

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Keys the apps by uid, as updateAppUsages takes them. A repeated uid keeps only the last app.
     */
    private static HashMap<Integer, App> apps(App... apps) {
        HashMap<Integer, App> map = new HashMap<>();
        for (App a : apps) map.put(a.mUid, a);
        return map;
    }

    /**
     * CPU 9 and wake lock values 7 and 3 are fixed. A reset or an upgrade can then be checked to
     * leave those columns untouched.
     */
    private static App app(int uid, float battery) {
        App a = new App();
        a.mUid = uid;
        a.mPackage = "p" + uid;
        a.mUsageBattery = battery;
        a.mUsageCpu = 9;
        a.mUsageFullWakelock = 7;
        a.mUsageWindowWakelock = 3;
        return a;
    }

    private static TrustApp trust(int uid) {
        TrustApp t = new TrustApp();
        t.uid = uid;
        return t;
    }

    private static AvgApp avg(String pkg, float battery) {
        AvgApp a = new AvgApp();
        a.mPackage = pkg;
        a.mUsageBattery = battery;
        a.mUsageFullWakelock = battery + 1;
        return a;
    }

    private static ServerResponse response(AvgApp... apps) {
        ServerResponse r = new ServerResponse();
        Collections.addAll(r.getApps(), apps);
        return r;
    }

    @Test
    public void aggregatesAreReplacedOnUpdateAndSoftResetZeroesOnlyBattery() {
        DbHelper db = DbHelper.getInstance(ctx());
        // Each update replaces the whole set, so only 10003 remains after the second. The empty
        // map leaves it in place, so an empty update does not clear the table.
        db.updateAppUsages(apps(app(10001, 5), app(10002, 6)));
        db.updateAppUsages(apps(app(10003, 8)));
        db.updateAppUsages(new HashMap<>());
        HashMap<Integer, App> stored = db.getAggregationUsages();
        assertEquals(Collections.singleton(10003), stored.keySet());
        assertEquals(8f, stored.get(10003).mUsageBattery, 0f);

        db.addTrustApp(trust(10003));
        // The soft reset zeroes battery use only. CPU, the full wake lock time and the trusted
        // flag survive.
        db.softResetAggregationUsages();
        App after = db.getAggregationUsages().get(10003);
        assertEquals(0f, after.mUsageBattery, 0f);
        assertEquals(9f, after.mUsageCpu, 0f);
        assertEquals(7f, after.mUsageFullWakelock, 0f);
        assertTrue(after.mWhitelist);
    }

    @Test
    public void trustedFlagIsSetAndClearedOnlyOnExistingRows() {
        DbHelper db = DbHelper.getInstance(ctx());
        db.updateAppUsages(apps(app(10001, 5), app(10002, 6)));
        db.addTrustApp(trust(10002));
        // 10009 has no usage row, so trusting it adds nothing. The trusted list holds only uids
        // with an aggregate row.
        db.addTrustApp(trust(10009));
        ArrayList<TrustApp> trusted = db.getTrustApps();
        assertEquals(1, trusted.size());
        assertEquals(10002, trusted.get(0).uid);
        assertFalse(db.getAggregationUsages().get(10001).mWhitelist);

        // Untrusting an unknown uid changes nothing. Untrusting a known uid clears the flag
        // without deleting its row.
        db.deleteTrustApp(trust(10009));
        db.deleteTrustApp(trust(10002));
        assertTrue(db.getTrustApps().isEmpty());
        assertEquals(2, db.getAggregationUsages().size());
    }

    /**
     * The version 7 columns lack usage_full_wake_lock and usage_window_wake_lock, which the
     * upgrade must add.
     */
    private static final String V7_COLS = "usage_battery FLOAT, usage_cpu FLOAT, "
            + "usage_cpu_foreground FLOAT, usage_wake_lock FLOAT, usage_wifi_running FLOAT, "
            + "usage_data_sent FLOAT, usage_data_received FLOAT, usage_gps FLOAT, usage_sensor FLOAT";
    private static final String USAGE_V7 = "CREATE TABLE UsageTbl (uid INTEGER PRIMARY KEY, "
            + V7_COLS + ", flags INT, whitelist INT, name TEXT, pkg TEXT)";
    private static final String CLOUD_V7 = "CREATE TABLE CloudUsageTbl (" + V7_COLS
            + ", name TEXT, pkg TEXT PRIMARY KEY)";

    /** Leaves a database file of an older version, with one usage row, as an older build did. */
    private static void oldDatabase(int version, String... ddl) {
        // Opening at the older version makes onCreate write the old schema. onUpgrade is empty
        // because only a fresh file is expected here.
        SQLiteOpenHelper old = new SQLiteOpenHelper(ctx(), DbHelper.DATABASE_NAME, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The battery table comes from DbHelper's own setup, and the old DDL passed in is
                // applied after it.
                DbHelper.BATTERY.setup(db);
                for (String sql : ddl) db.execSQL(sql);
                db.execSQL("INSERT INTO UsageTbl (uid, usage_battery) VALUES (10001, 3)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // getWritableDatabase forces the file to be created. close releases it before DbHelper
        // opens the same file.
        old.getWritableDatabase();
        old.close();
    }

    private static void assertWakeLockColumnsWork(DbHelper db) {
        // The row written under the old schema survives the upgrade with battery 3.
        assertEquals(3f, db.getAggregationUsages().get(10001).mUsageBattery, 0f);
        db.updateAppUsages(apps(app(10002, 5)));
        App stored = db.getAggregationUsages().get(10002);
        assertEquals(7f, stored.mUsageFullWakelock, 0f);
        assertEquals(3f, stored.mUsageWindowWakelock, 0f);
        // updateCloudStats stores battery + 1 = 2 as package a's full wake lock time, which needs
        // that column in the cloud table.
        db.updateCloudStats(response(avg("a", 1)));
        assertEquals(2f, db.getAvgApp("a").mUsageFullWakelock, 0f);
        // Before DbHelper opens the old file this flag is false. The upgrade is what turns it on.
        assertTrue(Config.get(ctx()).isVersion8OrOlder());
    }

    @Test
    public void upgradeFromVersion7AddsTheWakeLockColumns() {
        oldDatabase(7, USAGE_V7, CLOUD_V7);
        assertFalse(Config.get(ctx()).isVersion8OrOlder());
        assertWakeLockColumnsWork(DbHelper.getInstance(ctx()));
    }

    @Test
    public void upgradeFromBelow7CreatesTheCloudTableAndAddsTheWakeLockColumns() {
        // Before 7 there was no cloud table, and the usage table had no wake lock columns.
        oldDatabase(6, USAGE_V7);
        assertWakeLockColumnsWork(DbHelper.getInstance(ctx()));
    }
}
