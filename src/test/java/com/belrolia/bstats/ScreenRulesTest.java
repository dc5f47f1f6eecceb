/*
 * Drives the dashboard and the filter screen under Robolectric and checks what they show. The
 * dashboard tests cover the lifetime estimate, the message a tap on its row brings up when
 * compared with a cloud figure, and how a small voltage is printed. The filter test covers how the
 * app-count seek bar maps to the stored count. Each test seeds Config, the battery statistics
 * device or a broadcast, then reads adapter items or views.
 */
package com.belrolia.bstats;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrolia.bstats.adapter.BatteryInfoAdapter.BattInfo;
import com.belrolia.bstats.util.Config;
import com.belrolia.bstats.util.Util;

import batterystats.BatteryStats.HistoryItem;
import batterystats.BatteryStatsImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The dashboard's formats and lifetime messages, and the filter's app-count positions. */
public class ScreenRulesTest extends TestBase {

    private static final long HOUR = 3_600_000L;
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Privacy acceptance is stored before the activity is built, so MainActivity starts with it
     * already set. In these tests position 1 of the list is the lifetime row and position 3 the
     * voltage row.
     */
    private ListView dashboard() {
        Config.get(ctx).setPrivacyAccept(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return (ListView) main.findViewById(R.id.list);
    }

    private static BattInfo row(ListView list, int position) {
        return (BattInfo) list.getAdapter().getItem(position);
    }

    /**
     * Clicks with a null view and the position as id, then reads the message view from the same
     * window, so the return is whatever that tap put there.
     */
    private static String tap(ListView list, int position) {
        list.performItemClick(null, position, position);
        idle();
        return ((TextView) list.getRootView().findViewById(R.id.text_message)).getText().toString();
    }

    /**
     * Hours become milliseconds before storing, so 8.6 gives about 30,960,000 ms. The CLOUD_UPDATE
     * broadcast is what makes the already open dashboard pick the new figure up.
     */
    private void cloudLife(float hours) {
        Config.get(ctx).setAvgCloudBatteryTimeLife(hours * HOUR);
        ctx.sendBroadcast(new Intent("com.belrolia.bstats.action.CLOUD_UPDATE"));
        idle();
    }

    @Test
    public void lifetimeIsComparedWithTheCloudWithin15Percent() {
        // Level 90 falls to 60 over three hours, which is 10 points an hour, so a full 100 points
        // lasts the 10 hours asserted below.
        BatteryStatsImpl.device().history(new HistoryItem(0, 90, 3, 2, 0, 300, 4000))
                .history(new HistoryItem(3 * HOUR, 60, 3, 2, 0, 300, 4000));
        ListView list = dashboard();
        long life = row(list, 1).cachedValue;
        assertEquals(10 * HOUR, life, 1);
        // No cloud figure is stored yet, so the message is the no-cloud one quoting the local
        // life.
        assertEquals(ctx.getString(R.string.lifetime_message_cloud_no,
                Util.formatElapsedTime(ctx, life)), tap(list, 1));
        // A cloud life of 8.6 h differs from the 10 h estimate by 1.4 h, 14 % of it, so the two
        // count as equal. A cloud life of 8.4 h differs by 1.6 h, 16 %, and the message becomes
        // the "more" one.
        cloudLife(8.6f);
        assertEquals(ctx.getString(R.string.lifetime_message_equal), tap(list, 1));
        cloudLife(8.4f);
        assertEquals(ctx.getString(R.string.lifetime_message_more), tap(list, 2));
    }

    private static void battery(int voltage, int temperature) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    @Test
    public void voltageUnder100IsShownAsIsAndNoLifeSaysSo() {
        ListView list = dashboard();
        // A raw reading of 50 is printed unscaled as 50.0V. Nothing has recorded a discharge, so
        // the lifetime row holds the N/A string and its tap gives the no-life message.
        battery(50, 300);
        assertEquals("50.0V", row(list, 3).value.toString());
        assertEquals(ctx.getString(R.string.na), row(list, 1).value.toString());
        assertEquals(ctx.getString(R.string.lifetime_message_no), tap(list, 1));
    }

    @Test
    public void filterMapsSeekPositionsToAppCounts() {
        Config conf = Config.get(ctx);
        // A stored count of 22 is not one of the seek steps: the bar opens at position 3, whose
        // label reads 20 apps.
        conf.setAppCount(22);
        PowerStatFilter filter = Robolectric.buildActivity(PowerStatFilter.class).setup().get();
        SeekBar seek = (SeekBar) filter.findViewById(R.id.seek_app_count);
        TextView text = (TextView) filter.findViewById(R.id.text_app_count);
        assertEquals(3, seek.getProgress());
        assertEquals(ctx.getString(R.string.stat_show_apps, 20), text.getText().toString());
        // The last position means every app. OK stores it as -1, and a fresh filter screen maps -1
        // back to the maximum position.
        seek.setProgress(seek.getMax());
        assertEquals(ctx.getString(R.string.stat_show_all_apps), text.getText().toString());
        filter.findViewById(R.id.action_ok).performClick();
        assertEquals(-1, conf.getAppCount());

        filter = Robolectric.buildActivity(PowerStatFilter.class).setup().get();
        seek = (SeekBar) filter.findViewById(R.id.seek_app_count);
        assertEquals(seek.getMax(), seek.getProgress());
    }
}
