/*
 * Holds one battery reading or one system event row. extract copies BatteryManager extras from an
 * intent and stamps the current time. PowerReceiver instead builds a bare instance with only type
 * and created set for boot and shutdown events, and passes it to the database helper.
 */
package com.belrolia.bstats.model;

import android.content.Intent;
import android.os.BatteryManager;

@SuppressWarnings("deprecation")
public class BatteryInfo {
    public long id;
    public int level;
    public int scale;
    public int plugged;
    public int voltage;
    public int temperature;
    public String technology;
    public int status;
    public int health;
    public long created;
    /**
     * Defaults to a battery reading. PowerReceiver sets one of the system-event types below for
     * boot and shutdown rows.
     */
    public int type = TYPE_BATTERY;

    public final static int TYPE_BATTERY = 0;
    public final static int TYPE_SYSEVENT_SHUTDOWN = 1;
    public final static int TYPE_SYSEVENT_BOOT_COMPLETED = 2;

    public BatteryInfo() {
    }

    @Override
    public String toString() {
        return "BatteryInfo [level=" + level + ", scale=" + scale + ", voltage=" + voltage
                + ", temperature=" + temperature + ", technology=" + technology + ", plugged="
                + plugged + ", status=" + status + ", health=" + health + "]";
    }

    /**
     * Missing numeric extras become 0, while status and health fall back to the UNKNOWN constants.
     * technology stays null when its extra is absent. type is set to TYPE_BATTERY again even
     * though the field already defaults to it.
     */
    public static BatteryInfo extract(Intent intent) {
        BatteryInfo bi = new BatteryInfo();
        bi.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        bi.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        bi.scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        bi.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        bi.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        bi.technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        bi.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_UNKNOWN);
        bi.health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
                BatteryManager.BATTERY_HEALTH_UNKNOWN);
        bi.created = System.currentTimeMillis();
        bi.type = TYPE_BATTERY;
        return bi;
    }
}
