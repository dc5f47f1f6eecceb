/*
 * Checks Config's getters against values written straight into the default SharedPreferences as
 * strings, the way a preference screen stores them. Also checks that the aggregation timestamp is
 * set once until reset.
 */
package com.belrolia.bstats;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belrolia.bstats.util.Config;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The defaults and the text settings Config parses, as the settings screen stores them. */
public class ConfigTest extends TestBase {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit();
    }

    @Test
    public void thresholdAndFrequencyFallBackWhenUnsetOrUnparseable() {
        Config conf = Config.get(ctx);
        // With nothing stored, the threshold is 1.0 and the frequency is 10,800,000 ms, which is
        // three hours.
        assertEquals(1.0f, conf.getBatteryAlertThreshold(), 0f);
        assertEquals(10_800_000L, conf.getAnalysisFrequency());

        setting("battery_leak_alert_threshold", "2.5");
        setting("battery_leak_frequency", "3600000");
        assertEquals(2.5f, conf.getBatteryAlertThreshold(), 0f);
        assertEquals(3_600_000L, conf.getAnalysisFrequency());

        setting("battery_leak_alert_threshold", "high");
        setting("battery_leak_frequency", "often");
        // Text that does not parse gives 0.4 and 21,600,000 ms (six hours), not the unset
        // defaults. The two fallback paths therefore differ.
        assertEquals(0.4f, conf.getBatteryAlertThreshold(), 0f);
        assertEquals(21_600_000L, conf.getAnalysisFrequency());
    }

    @Test
    public void aggregationTimeIsKeptUntilReset() throws InterruptedException {
        Config conf = Config.get(ctx);
        assertEquals(-1L, conf.getAggregationTime());
        // setAggregationTime records a time only when none is stored. A second call 5 ms later
        // keeps the first value, and only resetAggregationTime, which restores -1, lets a new time
        // be taken.
        conf.setAggregationTime();
        long first = conf.getAggregationTime();
        assertTrue(first > 0);
        // The sleeps make any new timestamp differ measurably from the first one.
        Thread.sleep(5);
        conf.setAggregationTime();
        assertEquals(first, conf.getAggregationTime());
        conf.resetAggregationTime();
        assertEquals(-1L, conf.getAggregationTime());
        Thread.sleep(5);
        conf.setAggregationTime();
        assertTrue(conf.getAggregationTime() > first);
    }
}
