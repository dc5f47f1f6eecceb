package com.belrolia.bstats;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrolia.bstats.cloud.BattrAPI;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.util.BatteryStatUtil;
import com.belrolia.bstats.util.Config;

import batterystats.BatteryStatsImpl;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The app keeps its singletons in static fields, which outlive a test in Robolectric's sandbox:
 * each test starts with none, and with an unfed battery statistics device, as a fresh process
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {

    @Before
    public void freshProcess() throws Exception {
        clear(Config.class, "instance");
        clear(DbHelper.class, "INSTANCE");
        clear(BatteryStatUtil.class, "instance");
        clear(BattrAPI.class, "INSTANCE");
        BatteryStatsImpl.resetDevice();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
