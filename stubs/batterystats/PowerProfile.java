/*
 * Stand-in for the old platform battery statistics service (a device part): Android 15 and
 * Robolectric no longer provide it, so the app reads this plain recorded device instead.
 */
package batterystats;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Average current (mA) per component of one typical phone; our own round figures. */
public class PowerProfile {
    public static final String POWER_CPU_IDLE = "cpu.idle";
    public static final String POWER_CPU_AWAKE = "cpu.awake";
    /** One value per CPU speed step. */
    public static final String POWER_CPU_ACTIVE = "cpu.active";
    public static final String POWER_SCREEN_ON = "screen.on";
    public static final String POWER_SCREEN_FULL = "screen.full";
    public static final String POWER_WIFI_ON = "wifi.on";
    public static final String POWER_WIFI_ACTIVE = "wifi.active";
    public static final String POWER_RADIO_ACTIVE = "radio.active";
    /** One value per signal strength bin (5 bins, 0 = none). */
    public static final String POWER_RADIO_ON = "radio.on";
    public static final String POWER_RADIO_SCANNING = "radio.scanning";
    public static final String POWER_GPS_ON = "gps.on";
    public static final String POWER_BLUETOOTH_ON = "bluetooth.on";
    public static final String POWER_BLUETOOTH_AT_CMD = "bluetooth.at";

    private final Map<String, double[]> values = new HashMap<>();

    /**
     * The context is ignored and the figures are fixed, whereas the platform's PowerProfile reads
     * them from the device's power_profile XML resource.
     */
    public PowerProfile(Context context) {
        values.put(POWER_CPU_IDLE, new double[] {3});
        values.put(POWER_CPU_AWAKE, new double[] {45});
        values.put(POWER_CPU_ACTIVE, new double[] {110, 190, 300});
        values.put(POWER_SCREEN_ON, new double[] {85});
        values.put(POWER_SCREEN_FULL, new double[] {260});
        values.put(POWER_WIFI_ON, new double[] {4});
        values.put(POWER_WIFI_ACTIVE, new double[] {130});
        values.put(POWER_RADIO_ACTIVE, new double[] {210});
        values.put(POWER_RADIO_ON, new double[] {7, 5.5, 4.5, 3.5, 3});
        values.put(POWER_RADIO_SCANNING, new double[] {95});
        values.put(POWER_GPS_ON, new double[] {55});
        values.put(POWER_BLUETOOTH_ON, new double[] {1.5});
        values.put(POWER_BLUETOOTH_AT_CMD, new double[] {35});
    }

    /** The value (the first one for per-step/per-bin entries); 0 for an unknown name. */
    public double getAveragePower(String type) {
        return getAveragePower(type, 0);
    }

    /** The value at level, clamped to the entry's range; a single-valued entry ignores level. */
    public double getAveragePower(String type, int level) {
        double[] v = values.get(type);
        if (v == null) return 0;
        return v[Math.max(0, Math.min(level, v.length - 1))];
    }

    public int getNumSpeedSteps() {
        return values.get(POWER_CPU_ACTIVE).length;
    }
}
