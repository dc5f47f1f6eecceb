/*
 * Checks two battery-life estimates. estimateMyBatteryLife works from rows inserted through
 * DbHelper, and estimateSysBatteryLife works from items pushed into BatteryStatsImpl.device().
 * Both fill a Device: mStatState, mStatDuration in ms, and mTimelife in ms, which is the time 100
 * level points would take at the measured rate. They also fill averaged voltage and temperature.
 */
package com.belrolia.bstats;

import static org.junit.Assert.*;

import android.content.Context;

import com.belrolia.bstats.cloud.Device;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatteryInfo;
import com.belrolia.bstats.util.BatteryStatUtil;

import batterystats.BatteryStats.HistoryItem;
import batterystats.BatteryStatsImpl;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Battery life estimates from the app's own rows and from the system's battery history. */
public class BatteryStatUtilTest extends TestBase {

    /**
     * Milliseconds, the same unit as the created timestamps and the expected durations.
     */
    private static final long MIN = 60_000L, HOUR = 60 * MIN;
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Inserts one BatteryInfo row. Type 0 is a reading, and the shutdown and boot markers carry
     * all-zero readings.
     */
    private void row(int type, long created, int level, int scale, int voltage, int temperature) {
        BatteryInfo info = new BatteryInfo();
        info.type = type;
        info.created = created;
        info.level = level;
        info.scale = scale;
        info.voltage = voltage;
        info.temperature = temperature;
        DbHelper.getInstance(ctx).insertBatteryInfo(info);
    }

    @Test
    public void ownRowsLeaveOutShutdownTimeAndUseEachRowsScale() {
        // 160 of 200 is 80%, and 60 of 100 at 4h is 60%. The 2h between shutdown and boot are left
        // out, so 20 points fall in 2h and 100 points take 10h.
        row(0, 0, 160, 200, 4000, 300);
        row(BatteryInfo.TYPE_SYSEVENT_SHUTDOWN, HOUR, 0, 0, 0, 0);
        row(BatteryInfo.TYPE_SYSEVENT_BOOT_COMPLETED, 3 * HOUR, 0, 0, 0, 0);
        row(0, 4 * HOUR, 60, 100, 3800, 310);
        Device device = new Device();
        assertTrue(BatteryStatUtil.estimateMyBatteryLife(ctx, device));
        assertEquals(0, device.mStatState);
        assertEquals(2 * HOUR, device.mStatDuration);
        assertEquals(10 * HOUR, device.mTimelife, 8f);
        // the averages are over battery readings, not over the shutdown and boot markers
        assertEquals(3900f, device.mVoltage, 0.01f);
        // Readings of 300 and 310 give 305. Counting the two zero markers would give 152.5.
        assertEquals(305f, device.mTemperature, 0.01f);
    }

    @Test
    public void shutdownWhileChargingStaysInItsOwnPair() {
        // The rise from 50% to 100% spans the shutdown and is not counted. Only 100% down to 80%
        // between 4h and 9h is used: 20 points in 5h gives 25h.
        row(0, 0, 50, 100, 4000, 300);
        row(BatteryInfo.TYPE_SYSEVENT_SHUTDOWN, HOUR, 0, 0, 0, 0);
        row(BatteryInfo.TYPE_SYSEVENT_BOOT_COMPLETED, 3 * HOUR, 0, 0, 0, 0);
        row(0, 4 * HOUR, 100, 100, 4000, 300);
        row(0, 9 * HOUR, 80, 100, 4000, 300);
        Device device = new Device();
        assertTrue(BatteryStatUtil.estimateMyBatteryLife(ctx, device));
        assertEquals(5 * HOUR, device.mStatDuration);
        assertEquals(25 * HOUR, device.mTimelife, 8f);
    }

    @Test
    public void ownRowsCountOnlyPeriodsBetweenHalfAnHourAndThreeDays() {
        // The gaps are exactly 30 minutes and exactly 72 hours, and both are rejected. With no
        // usable period the method returns false and sets mStatState to -1.
        row(0, 0, 100, 100, 4000, 300);
        row(0, 30 * MIN, 90, 100, 4000, 300);
        row(0, 30 * MIN + 72 * HOUR, 80, 100, 4000, 300);
        Device device = new Device();
        assertFalse(BatteryStatUtil.estimateMyBatteryLife(ctx, device));
        assertEquals(-1, device.mStatState);
    }

    /**
     * Only time, level and voltage vary between items. The other arguments are the same in every
     * item.
     */
    private static HistoryItem at(long time, int level, int voltage) {
        return new HistoryItem(time, level, 3, 2, 0, 300, voltage);
    }

    @Test
    public void systemHistoryCountsDischargeSegmentsEndedByAFlip() {
        BatteryStatsImpl d = BatteryStatsImpl.device();
        // Levels fall from 100 to 80 over 2h, rise to 90 and 95, then fall from 85 to 5. Only the
        // first falling run counts: 20 points in 2h gives 10h. The voltage average covers all
        // seven items: 27,700 / 7.
        d.history(at(0, 100, 4100)).history(at(HOUR, 90, 4000)).history(at(2 * HOUR, 80, 3900))
                .history(at(3 * HOUR, 90, 4000)).history(at(4 * HOUR, 95, 4200))
                .history(at(5 * HOUR, 85, 3900)).history(at(9 * HOUR, 5, 3600));
        Device device = new Device();
        assertTrue(BatteryStatUtil.get(ctx, null, null).estimateSysBatteryLife(device));
        assertEquals(0, device.mStatState);
        assertEquals(2 * HOUR, device.mStatDuration);
        assertEquals(10 * HOUR, device.mTimelife, 8f);
        assertEquals(27_700f / 7, device.mVoltage, 0.01f);
    }

    @Test
    public void systemHistoryWithoutAFlipIsOneSegment() {
        // A steady fall from 100 to 90 over 2h with no rise counts as one segment. 10 points in 2h
        // gives 20h.
        BatteryStatsImpl.device().history(at(0, 100, 4000)).history(at(HOUR, 95, 4000))
                .history(at(2 * HOUR, 90, 4000));
        Device device = new Device();
        assertTrue(BatteryStatUtil.get(ctx, null, null).estimateSysBatteryLife(device));
        assertEquals(20 * HOUR, device.mTimelife, 8f);
        assertEquals(2 * HOUR, device.mStatDuration);
    }
}
