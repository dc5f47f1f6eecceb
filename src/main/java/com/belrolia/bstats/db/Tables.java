/*
 * Defines the column names and CREATE or ALTER statements for the three tables DbHelper uses.
 * DbHelper extends this class, so it can refer to CLOUD_USAGE, USAGE and BATTERY without
 * qualifying them. Each setup uses CREATE TABLE IF NOT EXISTS, so it does nothing when the table
 * is already there. The upgradev8 methods add the two newer wake lock columns to tables created
 * before those columns existed.
 */
package com.belrolia.bstats.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class Tables {

    /**
     * Cloud averages keyed by the pkg text column, which is the primary key, so each package has
     * at most one row.
     */
    public static class CLOUD_USAGE implements BaseColumns {
        public static final String TABLE = "CloudUsageTbl";
        public static final String USAGE_BATTERY = "usage_battery";
        public static final String USAGE_CPU = "usage_cpu";
        public static final String USAGE_CPU_FOREGROUND = "usage_cpu_foreground";
        public static final String USAGE_WAKE_LOCK = "usage_wake_lock";
        public static final String USAGE_FULL_WAKE_LOCK = "usage_full_wake_lock";
        public static final String USAGE_WINDOW_WAKE_LOCK = "usage_window_wake_lock";
        public static final String USAGE_WIFI_RUNNING = "usage_wifi_running";
        public static final String USAGE_DATA_SENT = "usage_data_sent";
        public static final String USAGE_DATA_RECEIVED = "usage_data_received";
        public static final String USAGE_GPS = "usage_gps";
        public static final String USAGE_SENSOR = "usage_sensor";
        public static final String NAME = "name";
        /**
         * USAGE uses the same column names, so SQL written for one usage table matches the other's
         * column names.
         */
        public static final String PACKAGE = "pkg";

        /**
         * Builds 11 FLOAT usage columns, then name as TEXT and pkg as TEXT PRIMARY KEY; the format
         * arguments must stay in the same order as the placeholders.
         */
        public static void setup(SQLiteDatabase db) {

            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s "
                    + "( %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, "
                    + "%s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, "
                    + "%s FLOAT, %s TEXT, %s TEXT PRIMARY KEY)", TABLE,
                    USAGE_BATTERY, USAGE_CPU, USAGE_CPU_FOREGROUND,
                    USAGE_WAKE_LOCK, USAGE_FULL_WAKE_LOCK, USAGE_WINDOW_WAKE_LOCK,
                    USAGE_WIFI_RUNNING, USAGE_DATA_SENT, USAGE_DATA_RECEIVED,
                    USAGE_GPS, USAGE_SENSOR, NAME, PACKAGE));
        }

        /**
         * SQLite fails ADD COLUMN when the column already exists, so this may only run on a table
         * created without the full and window wake lock columns.
         */
        public static void upgradev8(SQLiteDatabase db) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s FLOAT;", TABLE,
                    USAGE_FULL_WAKE_LOCK));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s FLOAT;", TABLE,
                    USAGE_WINDOW_WAKE_LOCK));
        }
    }

    /**
     * Per-app usage keyed by an integer uid primary key, with whitelist and flags stored as INT
     * and name and pkg as TEXT.
     */
    public static class USAGE implements BaseColumns {
        public static final String TABLE = "UsageTbl";
        public static final String UID = "uid";
        public static final String USAGE_BATTERY = "usage_battery";
        public static final String USAGE_CPU = "usage_cpu";
        public static final String USAGE_CPU_FOREGROUND = "usage_cpu_foreground";
        public static final String USAGE_WAKE_LOCK = "usage_wake_lock";
        public static final String USAGE_FULL_WAKE_LOCK = "usage_full_wake_lock";
        public static final String USAGE_WINDOW_WAKE_LOCK = "usage_window_wake_lock";
        public static final String USAGE_WIFI_RUNNING = "usage_wifi_running";
        public static final String USAGE_DATA_SENT = "usage_data_sent";
        public static final String USAGE_DATA_RECEIVED = "usage_data_received";
        public static final String USAGE_GPS = "usage_gps";
        public static final String USAGE_SENSOR = "usage_sensor";
        public static final String WHITELIST = "whitelist";
        public static final String FLAGS = "flags";
        public static final String NAME = "name";
        public static final String PACKAGE = "pkg";

        /**
         * Builds 16 columns: uid as the key, 11 FLOAT usage columns, flags and whitelist as INT,
         * and name and pkg as TEXT, all filled by position from the arguments.
         */
        public static void setup(SQLiteDatabase db) {

            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s "
                    + "(%s INTEGER PRIMARY KEY, %s FLOAT, %s FLOAT, %s FLOAT, "
                    + "%s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, %s FLOAT, "
                    + "%s FLOAT, %s FLOAT, %s FLOAT, %s INT, %s INT, %s TEXT, "
                    + "%s TEXT)",
                    TABLE, UID, USAGE_BATTERY, USAGE_CPU, USAGE_CPU_FOREGROUND,
                    USAGE_WAKE_LOCK, USAGE_FULL_WAKE_LOCK, USAGE_WINDOW_WAKE_LOCK,
                    USAGE_WIFI_RUNNING, USAGE_DATA_SENT, USAGE_DATA_RECEIVED,
                    USAGE_GPS, USAGE_SENSOR, FLAGS, WHITELIST, NAME,
                    PACKAGE));
        }

        /**
         * Same two ALTER statements as the cloud table; onUpgrade calls this for databases older
         * than 8, where these columns are absent.
         */
        public static void upgradev8(SQLiteDatabase db) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s FLOAT;", TABLE,
                    USAGE_FULL_WAKE_LOCK));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s FLOAT;", TABLE,
                    USAGE_WINDOW_WAKE_LOCK));
        }
    }

    /**
     * Battery readings with an autoincrement _ID that comes from BaseColumns; temperature is
     * declared TEXT while the other readings are INTEGER.
     */
    public static class BATTERY implements BaseColumns {
        public static final String TABLE = "BatteryTbl";
        public static final String LEVEL = "level";
        public static final String SCALE = "scale";
        public static final String VOLTAGE = "voltage";
        public static final String PLUGGED = "plugged";
        public static final String STATUS = "status";
        public static final String HEALTH = "health";
        public static final String TEMPERATURE = "temperature";
        public static final String CREATED = "created";
        public static final String TYPE = "type";

        /**
         * AUTOINCREMENT means a deleted row's id is never reused for a later insert.
         */
        public static void setup(SQLiteDatabase db) {
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s "
                    + "(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, "
                    + "%s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, "
                    + "%s TEXT, %s INTEGER, %s INTEGER)",
                    TABLE, _ID, LEVEL, SCALE, VOLTAGE, PLUGGED, STATUS, HEALTH,
                    TEMPERATURE, CREATED, TYPE));
        }
    }
}
