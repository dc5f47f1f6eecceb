/*
 * Keeps one process-wide handle to a SQLite database that holds three tables: per-uid app usage,
 * battery readings and per-package cloud averages. getInstance builds the object and opens a
 * writable connection once, and every later method runs on that shared connection. Usage rows are
 * replaced in bulk inside a transaction, carry a whitelist flag that the trust-app methods toggle,
 * and can have their battery figure zeroed without losing the other columns. Cloud averages are
 * upserted by package name from a server response. The nested DatabaseHelper creates the schema
 * from Tables and migrates older databases.
 */
package com.belrolia.bstats.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.belrolia.bstats.cloud.App;
import com.belrolia.bstats.cloud.AvgApp;
import com.belrolia.bstats.cloud.ServerResponse;
import com.belrolia.bstats.model.BatteryInfo;
import com.belrolia.bstats.model.TrustApp;
import com.belrolia.bstats.util.Config;
import com.belrolia.bstats.util.L;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class DbHelper extends Tables {

    /**
     * File name handed to SQLiteOpenHelper, so every DbHelper instance opens the same database
     * file.
     */
    public static final String DATABASE_NAME = "battr.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, and the branches
     * there are written for a target of 9.
     */
    public static final int VERSION = 9;

    /**
     * volatile is needed for double-checked locking, so a thread that sees a non-null value also
     * sees the fully opened instance.
     */
    private static volatile DbHelper INSTANCE;

    /**
     * Only the context from the first getInstance call is kept; contexts passed on later calls are
     * ignored.
     */
    private Context mContext;

    private DatabaseHelper mHelper;

    /**
     * Shared writable connection, null until open runs; every query and write in this class goes
     * through it.
     */
    private SQLiteDatabase mDb;

    /**
     * Returns the singleton and creates it on the first call; later calls skip the lock once
     * INSTANCE is set.
     */
    public static DbHelper getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (DbHelper.class) {
                if (INSTANCE == null) {
                    DbHelper helper = new DbHelper(context);
                    helper.open();
                    // The instance is published only after open(), so no other thread can get it
                    // while mDb is still null.
                    INSTANCE = helper;
                }
            }
        }

        return INSTANCE;
    }


    private DbHelper(Context context) {
        mContext = context;
    }

    /**
     * getWritableDatabase triggers onCreate or onUpgrade the first time the file is opened at a
     * new version.
     */
    public void open() {
        mHelper = new DatabaseHelper(mContext);
        mDb = mHelper.getWritableDatabase();
    }

    /**
     * INSTANCE stays set after this, and getInstance does not reopen it, so open must be called
     * again before the connection is reused.
     */
    public void close() {
        mHelper.close();
    }

    /**
     * Loads every usage row into a map keyed by uid, so an empty table gives an empty map.
     */
    public HashMap<Integer, App> getAggregationUsages() {
        String TABLE = USAGE.TABLE;
        // The cursor getters below read by position, so any change to this array's order must be
        // mirrored in those indexes.
        String[] COLUMNS = { USAGE.UID, USAGE.FLAGS, USAGE.WHITELIST, USAGE.NAME, USAGE.PACKAGE,
                USAGE.USAGE_BATTERY, USAGE.USAGE_CPU, USAGE.USAGE_CPU_FOREGROUND,
                USAGE.USAGE_DATA_RECEIVED, USAGE.USAGE_DATA_SENT, USAGE.USAGE_GPS,
                USAGE.USAGE_SENSOR, USAGE.USAGE_WAKE_LOCK, USAGE.USAGE_FULL_WAKE_LOCK,
                USAGE.USAGE_WINDOW_WAKE_LOCK, USAGE.USAGE_WIFI_RUNNING };

        HashMap<Integer, App> sets = new HashMap<>();
        Cursor cur = mDb.query(TABLE, COLUMNS, null, null, null, null, null);
        if (cur != null && cur.moveToFirst()) {
            do {
                App app = new App();
                app.mUid = cur.getInt(0);
                app.mFlags = cur.getInt(1);
                // Whitelist is stored as 0 or 1, and any nonzero value reads back as true.
                app.mWhitelist = cur.getInt(2) != 0;
                app.mName = cur.getString(3);
                app.mPackage = cur.getString(4);
                app.mUsageBattery = cur.getFloat(5);
                app.mUsageCpu = cur.getFloat(6);
                app.mUsageCpuForeground = cur.getFloat(7);
                app.mUsageDataReceived = cur.getFloat(8);
                app.mUsageDataSent = cur.getFloat(9);
                app.mUsageGps = cur.getFloat(10);
                app.mUsageSensor = cur.getFloat(11);
                app.mUsageWakelock = cur.getFloat(12);
                app.mUsageFullWakelock = cur.getFloat(13);
                app.mUsageWindowWakelock = cur.getFloat(14);
                app.mUsageWifiRunning = cur.getFloat(15);
                // uid is the table's primary key, so no entry here overwrites another.
                sets.put(app.mUid, app);
            } while (cur.moveToNext());
        }

        tryClose(cur);

        return sets;
    }

    /**
     * Replaces the whole usage table with the map's values; a null or empty map leaves the table
     * unchanged, so it cannot be used to clear the table.
     */
    public void updateAppUsages(HashMap<Integer, App> data) {
        if (data != null && data.size() > 0) {
            // The table is cleared before inserting, because uid is the primary key and
            // re-inserting an existing uid would conflict. The delete is part of the transaction.
            mDb.beginTransaction();
            String TABLE = USAGE.TABLE;
            Collection<App> collection = data.values();
            try {
                resetAggregationUsages();
                for (App u : collection) {
                    // Null map values are skipped rather than inserted.
                    if (u != null) {
                        mDb.insert(TABLE, null, toContentValues(u));
                    }
                }

                // Without this mark, endTransaction rolls back, which also undoes the delete, so a
                // failed insert keeps the old rows.
                mDb.setTransactionSuccessful();

            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Maps an App to a usage row, including uid as the key and whitelist as 1 or 0 to match how
     * getAggregationUsages reads it back.
     */
    private ContentValues toContentValues(App u) {
        ContentValues values = new ContentValues();

        values.put(USAGE.UID, u.mUid);
        values.put(USAGE.FLAGS, u.mFlags);
        values.put(USAGE.WHITELIST, u.mWhitelist ? 1 : 0);
        values.put(USAGE.NAME, u.mName);
        values.put(USAGE.PACKAGE, u.mPackage);
        values.put(USAGE.USAGE_BATTERY, u.mUsageBattery);
        values.put(USAGE.USAGE_CPU, u.mUsageCpu);
        values.put(USAGE.USAGE_CPU_FOREGROUND, u.mUsageCpuForeground);
        values.put(USAGE.USAGE_WAKE_LOCK, u.mUsageWakelock);
        values.put(USAGE.USAGE_FULL_WAKE_LOCK, u.mUsageFullWakelock);
        values.put(USAGE.USAGE_WINDOW_WAKE_LOCK, u.mUsageWindowWakelock);
        values.put(USAGE.USAGE_WIFI_RUNNING, u.mUsageWifiRunning);
        values.put(USAGE.USAGE_DATA_SENT, u.mUsageDataSent);
        values.put(USAGE.USAGE_DATA_RECEIVED, u.mUsageDataReceived);
        values.put(USAGE.USAGE_GPS, u.mUsageGps);
        values.put(USAGE.USAGE_SENSOR, u.mUsageSensor);

        return values;
    }

    /**
     * Deletes every usage row whose package column equals packageName, passed as a bound argument.
     */
    public void deleteApp(String packageName) {
        mDb.delete(USAGE.TABLE, USAGE.PACKAGE + " = ?",
                new String[] { packageName });
    }

    /**
     * Deletes all usage rows; its only caller runs it inside the updateAppUsages transaction.
     */
    private void resetAggregationUsages() {
        mDb.delete(USAGE.TABLE, null, null);
    }

    /**
     * Sets usage_battery to 0 on every usage row while keeping uid, whitelist and all other usage
     * columns.
     */
    public void softResetAggregationUsages() {
        ContentValues values = new ContentValues();
        values.put(USAGE.USAGE_BATTERY, 0);
        mDb.update(USAGE.TABLE, values, null, null);
    }

    /**
     * Returns uid and name for each usage row whose whitelist flag is 1, or an empty list if there
     * are none.
     */
    public ArrayList<TrustApp> getTrustApps() {
        String TABLE = USAGE.TABLE;
        String[] COLUMNS = { USAGE.UID, USAGE.NAME };
        ArrayList<TrustApp> out = new ArrayList<TrustApp>();
        Cursor cur = mDb.query(TABLE, COLUMNS, USAGE.WHITELIST
                + "= ? ", new String[] { Integer.toString(1) }, null,
                null, null);
        if (cur != null && cur.moveToFirst()) {
            do {
                TrustApp app = new TrustApp();
                app.uid = cur.getInt(0);
                app.name = cur.getString(1);
                out.add(app);
            } while (cur.moveToNext());
        }

        tryClose(cur);

        return out;
    }

    /**
     * Only flags an existing usage row; if the uid has no row, nothing is inserted.
     */
    public void addTrustApp(TrustApp app) {
        updateTrustApp(app, 1);
    }

    public void deleteTrustApp(TrustApp app) {
        updateTrustApp(app, 0);
    }

    /**
     * Does nothing for a null app or an unknown uid; otherwise it writes the given whitelist value
     * to the row with that uid.
     */
    private void updateTrustApp(TrustApp app, int whitelist) {
        if (app != null && existTrustApp(app)) {
            ContentValues values = new ContentValues();
            values.put(USAGE.WHITELIST, whitelist);
            mDb.update(USAGE.TABLE, values, USAGE.UID
                    + "= ? ",
                    new String[] { Integer.toString(app.uid) });
        }
    }

    /**
     * app must not be null, because reading app.uid would throw; updateTrustApp checks for null
     * before calling this.
     */
    public boolean existTrustApp(TrustApp app) {
        String TABLE = USAGE.TABLE;
        String[] COLUMNS = { USAGE.UID };
        Cursor cur = mDb.query(TABLE, COLUMNS, USAGE.UID
                + "= ? ", new String[] { Integer.toString(app.uid) },
                null, null, null);
        boolean exist = cur != null && cur.getCount() > 0;

        tryClose(cur);

        return exist;
    }

    // ////////////////////////////////////////////////////////////////////
    // battery sets
    // ////////////////////////////////////////////////////////////////////
    public ArrayList<BatteryInfo> getBatteryInfos() {
        // Reads all battery rows; the query has no ORDER BY, so the list follows whatever order
        // SQLite returns.
        String TABLE = BATTERY.TABLE;
        String[] COLUMNS = { BATTERY._ID, BATTERY.HEALTH, BATTERY.LEVEL,
                BATTERY.PLUGGED, BATTERY.SCALE, BATTERY.STATUS,
                BATTERY.TEMPERATURE, BATTERY.VOLTAGE, BATTERY.CREATED,
                BATTERY.TYPE };

        ArrayList<BatteryInfo> sets = new ArrayList<BatteryInfo>();
        Cursor cur = mDb.query(TABLE, COLUMNS, null, null, null, null, null);
        if (cur != null && cur.moveToFirst()) {
            do {
                BatteryInfo set = new BatteryInfo();
                set.id = cur.getLong(0);
                set.health = cur.getInt(1);
                set.level = cur.getInt(2);
                set.plugged = cur.getInt(3);
                set.scale = cur.getInt(4);
                set.status = cur.getInt(5);
                set.temperature = cur.getInt(6);
                set.voltage = cur.getInt(7);
                set.created = cur.getLong(8);
                set.type = cur.getInt(9);
                sets.add(set);
            } while (cur.moveToNext());
        }

        tryClose(cur);

        return sets;
    }

    /**
     * _ID is left out, so insert gets a new autoincrement id and update never changes the row's
     * id.
     */
    private ContentValues batteryValues(BatteryInfo info) {
        ContentValues values = new ContentValues();
        values.put(BATTERY.LEVEL, info.level);
        values.put(BATTERY.TEMPERATURE, info.technology);
        values.put(BATTERY.HEALTH, info.health);
        values.put(BATTERY.PLUGGED, info.plugged);
        values.put(BATTERY.SCALE, info.scale);
        values.put(BATTERY.STATUS, info.status);
        values.put(BATTERY.TEMPERATURE, info.temperature);
        values.put(BATTERY.VOLTAGE, info.voltage);
        values.put(BATTERY.CREATED, info.created);
        values.put(BATTERY.TYPE, info.type);
        return values;
    }

    /**
     * The row id returned by insert is not stored back, so info.id stays as it was.
     */
    public void insertBatteryInfo(BatteryInfo info) {
        ContentValues values = batteryValues(info);
        mDb.insert(BATTERY.TABLE, null, values);
    }

    /**
     * Matches on info.id; if no row has that id, nothing is changed.
     */
    public void updateBatteryInfo(BatteryInfo info) {
        ContentValues values = batteryValues(info);
        mDb.update(BATTERY.TABLE, values, BATTERY._ID + "=?",
                new String[] { String.valueOf(info.id) });
    }

    /**
     * Accepts null and already closed cursors, so the callers above can call it on any query
     * result.
     */
    private static void tryClose(Cursor cur) {
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
    }

    /**
     * Opens the database file named by DATABASE_NAME at VERSION and builds or migrates its tables.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install gets all three tables at the full current schema, so none of the
            // upgrade steps below run for it.
            BATTERY.setup(db);
            USAGE.setup(db);
            CLOUD_USAGE.setup(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Branches by starting version: from 7, both usage tables get the two wake lock
            // columns; from below 7, the cloud table is created and the usage table is altered;
            // every start below 9 also sets the Config flag.
            if (oldVersion < 7) {
                // Created at the full current schema, so databases coming from below 7 need no
                // upgradev8 for this table. The usage table still lacks the wake lock columns.
                CLOUD_USAGE.setup(db);
                USAGE.upgradev8(db);
            }

            if (oldVersion == 7) {
                USAGE.upgradev8(db);
                CLOUD_USAGE.upgradev8(db);
            }

            // Any exception from Config is swallowed so the schema upgrade still finishes.
            if (oldVersion < 9) {
                try {
                    Config.get(mContext).setVersion8OrOlder(true);
                } catch (Throwable th) {
                    //do nothing
                }
            }
        }
    }

    /**
     * Upserts each averaged app in the server response, one statement at a time with no shared
     * transaction; a null response is ignored.
     */
    public void updateCloudStats(ServerResponse response) {
    	
    	L.e("updateCloudStats: " + response);
    	
        if (response == null) {
            return;
        }

        ArrayList<AvgApp> apps = response.getApps();
        for (AvgApp app : apps) {
            updateOrInsertAvgApp(app);
        }
    }

    /**
     * Returns null for a null or empty package name or when no row matches; package is the primary
     * key, so at most one row is read.
     */
    public AvgApp getAvgApp(String pkg) {

        AvgApp set = null;
        if (!TextUtils.isEmpty(pkg)) {
            String TABLE = CLOUD_USAGE.TABLE;
            String[] COLUMNS = { CLOUD_USAGE.PACKAGE, CLOUD_USAGE.NAME, CLOUD_USAGE.USAGE_BATTERY,
                    CLOUD_USAGE.USAGE_CPU, CLOUD_USAGE.USAGE_CPU_FOREGROUND,
                    CLOUD_USAGE.USAGE_DATA_RECEIVED, CLOUD_USAGE.USAGE_DATA_SENT,
                    CLOUD_USAGE.USAGE_GPS, CLOUD_USAGE.USAGE_SENSOR, CLOUD_USAGE.USAGE_WAKE_LOCK,
                    CLOUD_USAGE.USAGE_FULL_WAKE_LOCK, CLOUD_USAGE.USAGE_WINDOW_WAKE_LOCK,
                    CLOUD_USAGE.USAGE_WIFI_RUNNING, };

            Cursor cur = mDb.query(TABLE, COLUMNS, CLOUD_USAGE.PACKAGE + " = ? ",
                    new String[] { pkg }, null, null, null);
            // The finally block closes the cursor even if a getter throws.
            try {
                if (cur != null && cur.moveToFirst()) {
                    set = new AvgApp();
                    set.mPackage = cur.getString(0);
                    set.mName = cur.getString(1);
                    set.mUsageBattery = cur.getFloat(2);
                    set.mUsageCpu = cur.getFloat(3);
                    set.mUsageCpuForeground = cur.getFloat(4);
                    set.mUsageDataReceived = cur.getFloat(5);
                    set.mUsageDataSent = cur.getFloat(6);
                    set.mUsageGps = cur.getFloat(7);
                    set.mUsageSensor = cur.getFloat(8);
                    set.mUsageWakelock = cur.getFloat(9);
                    set.mUsageFullWakelock = cur.getFloat(10);
                    set.mUsageWindowWakelock = cur.getFloat(11);
                    set.mUsageWifiRunning = cur.getFloat(12);
                }
            } finally {
                tryClose(cur);
            }
        }

        return set;
    }

    /**
     * Checks by package first, then updates the existing row or inserts a new one, which costs two
     * statements per app.
     */
    private void updateOrInsertAvgApp(AvgApp app) {
    	
    	L.e("updateOrInsertAvgApp: " + app);
    	
        if (existAvgApp(app)) {
            updateAvgApp(app);
        } else {
            insertAvgApp(app);
        }
    }

    private void insertAvgApp(AvgApp app) {
        ContentValues values = avgAppValues(app);
        mDb.insert(CLOUD_USAGE.TABLE, null, values);
    }

    /**
     * Includes the package key, so an update rewrites it with the same value it was matched on.
     */
    private ContentValues avgAppValues(AvgApp app) {
        ContentValues values = new ContentValues();

        values.put(CLOUD_USAGE.NAME, app.mName);
        values.put(CLOUD_USAGE.PACKAGE, app.mPackage);
        values.put(CLOUD_USAGE.USAGE_BATTERY, app.mUsageBattery);
        values.put(CLOUD_USAGE.USAGE_CPU, app.mUsageCpu);
        values.put(CLOUD_USAGE.USAGE_CPU_FOREGROUND, app.mUsageCpuForeground);
        values.put(CLOUD_USAGE.USAGE_DATA_RECEIVED, app.mUsageDataReceived);
        values.put(CLOUD_USAGE.USAGE_DATA_SENT, app.mUsageDataSent);
        values.put(CLOUD_USAGE.USAGE_GPS, app.mUsageGps);
        values.put(CLOUD_USAGE.USAGE_SENSOR, app.mUsageSensor);
        values.put(CLOUD_USAGE.USAGE_WAKE_LOCK, app.mUsageWakelock);
        values.put(CLOUD_USAGE.USAGE_FULL_WAKE_LOCK, app.mUsageFullWakelock);
        values.put(CLOUD_USAGE.USAGE_WINDOW_WAKE_LOCK, app.mUsageWindowWakelock);
        values.put(CLOUD_USAGE.USAGE_WIFI_RUNNING, app.mUsageWifiRunning);

        return values;
    }

    private void updateAvgApp(AvgApp app) {
        ContentValues values = avgAppValues(app);
        mDb.update(CLOUD_USAGE.TABLE, values, CLOUD_USAGE.PACKAGE + "= ? ",
                new String[] { app.mPackage });
    }

    /**
     * True when at least one cloud row has app.mPackage as its package.
     */
    private boolean existAvgApp(AvgApp app) {
        String TABLE = CLOUD_USAGE.TABLE;
        String[] COLUMNS = { CLOUD_USAGE.PACKAGE };
        Cursor cur = mDb.query(TABLE, COLUMNS, CLOUD_USAGE.PACKAGE + "= ? ",
                new String[] { app.mPackage }, null, null, null);
        boolean exist = cur != null && cur.getCount() > 0;
        tryClose(cur);
        return exist;
    }
}
