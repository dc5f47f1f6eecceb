/*
 * Gives every Robolectric test of the app a fresh start and a few helpers. Before each test,
 * freshProcess() writes null into the static singleton fields of Config, DbHelper, BatteryStatUtil
 * and BattrAPI, and replaces the recorded battery device. Tests then call idle() to drain the main
 * looper, runStartedService() to run a queued IntentService start on the test thread, and
 * install() to register a package with the shadow package manager.
 */
package com.belrolia.bstats;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.belrolia.bstats.cloud.BattrAPI;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.util.BatteryStatUtil;
import com.belrolia.bstats.util.Config;

import batterystats.BatteryStatsImpl;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The app keeps its singletons in static fields, which outlive a test in Robolectric's sandbox:
 * each test starts with none, and with an unfed battery statistics device, as a fresh process
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {

    @Before
    public void freshProcess() throws Exception {
        // Each name must match the declared static field exactly. getDeclaredField throws
        // NoSuchFieldException after a rename, and that fails every subclass test in setup.
        clear(Config.class, "instance");
        clear(DbHelper.class, "INSTANCE");
        clear(BatteryStatUtil.class, "instance");
        clear(BattrAPI.class, "INSTANCE");
        BatteryStatsImpl.resetDevice();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible opens a private field for writing. Because the field is static, set()
        // ignores its first argument, so null is passed there.
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static void idle() {
        // Runs the tasks that are due now on the main looper, so work posted back by a service or
        // a click is done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the service the app started last, which must be of type, as its worker thread would:
     * what it posts to the main thread waits for idle().
     */
    protected static void runStartedService(Class<? extends IntentService> type) throws Exception {
        // Takes the oldest queued start off Robolectric's list, so a second call sees the
        // following one. If nothing was started, the result is null and the next line throws.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Only onCreate is run, never onStart. Nothing is queued to IntentService's own worker, so
        // onHandleIntent runs exactly once, on the test thread.
        IntentService service = Robolectric.buildService(type, started).create().get();
        // onHandleIntent is protected and abstract in IntentService, so it is looked up there and
        // opened by reflection. invoke() then calls the subclass override, and anything it throws
        // arrives wrapped in an InvocationTargetException.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, started);
    }

    /** Installs pkg as the only package of uid. */
    protected static void install(int uid, String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = flags;
        // loadLabel returns this label when it is set; a null label, as AnalyzerRulesTest passes,
        // falls back to the package name.
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        // The uid now maps to pkg alone, replacing any earlier packages mapped to it.
        pm.setPackagesForUid(uid, pkg);
    }
}
