/*
 * Stand-in for the old platform battery statistics service (a device part): Android 15 and
 * Robolectric no longer provide it, so the app reads this plain recorded device instead.
 */
package batterystats;

import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/** Named services. "batteryinfo" serves the recorded device. */
public final class ServiceManager {
    private static final Map<String, IBinder> SERVICES = new HashMap<>();

    private ServiceManager() {}

    /**
     * Only "batteryinfo" exists, created on first call; other names give null.
     */
    public static synchronized IBinder getService(String name) {
        if ("batteryinfo".equals(name) && !SERVICES.containsKey(name)) {
            SERVICES.put(name, new IBatteryStats.Stub());
        }
        return SERVICES.get(name);
    }
}
