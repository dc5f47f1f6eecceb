/*
 * Robolectric tests of the dashboard and of power-event handling. The first test sends sticky
 * battery broadcasts and reads the header and list rows, with history in BatteryStatsImpl.device()
 * feeding the battery-life estimate. The second fires power broadcasts, runs PowerService after
 * each, and checks the analyzer alarm and the BatteryInfo rows stored along the way.
 */
package com.belrolia.bstats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatteryInfo;
import com.belrolia.bstats.service.OnAlarmReceiver;
import com.belrolia.bstats.service.PowerService;
import com.belrolia.bstats.util.Config;

import batterystats.BatteryStats.HistoryItem;
import batterystats.BatteryStatsImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 2 and 4. */
public class DashboardJobsTest extends TestBase {
    private static final long HOUR = 3_600_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Voltage is in millivolts and temperature in tenths of a degree Celsius, as BatteryManager
     * defines these extras.
     */
    static Intent battery(int level, int scale, int voltage, int temperature, int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    /**
     * Privacy is marked as accepted first, so MainActivity does not start the privacy page and the
     * dashboard is reachable directly.
     */
    static MainActivity launch(Intent intent) {
        Config.get(RuntimeEnvironment.getApplication()).setPrivacyAccept(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Builds a fresh row view from the adapter, so the text reflects the adapter's current data
     * and not a view already on screen.
     */
    private static String row(ListView list, int position) {
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * Clicks a row and returns the message text, which must be visible after the click.
     */
    private static String tap(MainActivity a, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        TextView message = (TextView) a.findViewById(R.id.text_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        return message.getText().toString();
    }

    @Test
    public void dashboardShowsTheBatteryBroadcastInTheChosenUnitAndExplainsRows() {
        // The stand-in's history: 90 % down to 60 % in 3 h, a 10 h battery life.
        BatteryStatsImpl.device().history(new HistoryItem(0, 90, 3, 2, 0, 300, 3700))
                .history(new HistoryItem(3 * HOUR, 60, 3, 2, 0, 300, 3700));
        // A cloud average of 20h is set against the 10h own estimate. With these two values, row
        // 1's message is expected to be lifetime_message_less.
        Config.get(app).setAvgCloudBatteryTimeLife(20 * HOUR);
        // 45 of 50 is 90%. 3700 mV shows as 3.7V, and 300 tenths shows as 30.0°C.
        app.sendStickyBroadcast(battery(45, 50, 3700, 300, BatteryManager.BATTERY_STATUS_CHARGING,
                BatteryManager.BATTERY_PLUGGED_AC));
        MainActivity a = launch(null);
        ListView list = (ListView) a.findViewById(R.id.list);

        assertEquals("90% - Charging (AC)", ((TextView) a.findViewById(R.id.level)).getText().toString());
        assertEquals(10 * HOUR, Config.get(app).getAvgBatteryTimeLife());
        // The remaining time is 90% of the 10h life, which is 9h.
        assertEquals("9h 0m 0s", row(list, 0));
        assertEquals("3.7V", row(list, 3));
        assertEquals("30.0°C", row(list, 6));
        assertEquals("About 9h 0m 0s of battery remain.", tap(a, list, 0));
        assertEquals(a.getString(R.string.lifetime_message_less), tap(a, list, 1));
        // the remaining time counts down a second a tick
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals("8h 58m 0s", row(list, 0));

        // Unit "1" selects Fahrenheit: 31.5°C × 9/5 + 32 = 88.7°F. At 20% of 10h the remaining
        // time becomes 2h.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("temperature_unit", "1").commit();
        app.sendStickyBroadcast(battery(20, 100, 4100, 315, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        idle();
        assertEquals("20% - Discharging", ((TextView) a.findViewById(R.id.level)).getText().toString());
        assertEquals("2h 0m 0s", row(list, 0));
        assertEquals("4.1V", row(list, 3));
        assertEquals("88.7°F", row(list, 6));

        // Below freezing, as a phone outdoors in winter reports it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("temperature_unit", "0").commit();
        // -15 tenths must read -1.5°C, keeping its sign.
        app.sendStickyBroadcast(battery(20, 100, 4100, -15, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        idle();
        assertEquals("-1.5°C", row(list, 6));
    }

    /**
     * The alarms currently registered on the shadow AlarmManager.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void powerEventsRecordRowsAndBootAndActivateArmTheAnalyzer() throws Exception {
        idle();
        app.sendStickyBroadcast(battery(40, 100, 3800, 250, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        // Each action is broadcast, and then the started PowerService is run by hand. Each pass
        // stores one reading row from the sticky 40% broadcast.
        for (String action : new String[] { Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
                Intent.ACTION_BATTERY_LOW, Intent.ACTION_BATTERY_OKAY }) {
            app.sendBroadcast(new Intent(action));
            idle();
            runStartedService(PowerService.class);
        }
        // Deactivating leaves no alarm, so the count after boot comes from boot alone.
        app.sendBroadcast(new Intent("com.belrolia.action.DEACTIVATE_ANALYZER"));
        idle();
        assertTrue(alarms().isEmpty());
        // Shutdown and boot each store a marker row with zero readings. These appear as types 1
        // and 2 at the end of the list.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(1, alarms().size());
        // Deactivating and then activating must end with exactly one alarm, repeating at the
        // configured analysis frequency and aimed at OnAlarmReceiver.
        app.sendBroadcast(new Intent("com.belrolia.action.DEACTIVATE_ANALYZER"));
        app.sendBroadcast(new Intent("com.belrolia.action.ACTIVATE_ANALYZER"));
        idle();
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(Config.get(app).getAnalysisFrequency(), alarm.interval);
        assertEquals(OnAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Each row is flattened to type:level/scale:voltage:temperature, in the order
        // getBatteryInfos returns.
        List<String> rows = new ArrayList<>();
        for (BatteryInfo b : DbHelper.getInstance(app).getBatteryInfos()) {
            rows.add(b.type + ":" + b.level + "/" + b.scale + ":" + b.voltage + ":" + b.temperature);
        }
        assertEquals("[0:40/100:3800:250, 0:40/100:3800:250, 0:40/100:3800:250, 0:40/100:3800:250,"
                + " 1:0/0:0:0, 2:0/0:0:0]", rows.toString());
    }
}
