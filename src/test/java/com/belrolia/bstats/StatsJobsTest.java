/*
 * Checks the figures the main screen computes from the battery statistics device and the app's own
 * database. These are the dashboard's lifetime, voltage and temperature estimates, the battery
 * share list and its filters, the per-kind usage lists, and the device time list with its bars. It
 * also covers the periodic analyzer with its drain notification and the averaged and drained lists
 * built from stored aggregates. Each test seeds packages, device figures or rows, launches
 * MainActivity on a view type stored in Config, and reads rows back by rendering each adapter
 * position. Filter changes go straight into Config and are then delivered as an OK result, and
 * analyzer runs are driven by firing the scheduled alarm.
 */
package com.belrolia.bstats;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolia.bstats.cloud.App;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatteryInfo;
import com.belrolia.bstats.service.BatteryAnalyzer;
import com.belrolia.bstats.util.Config;

import batterystats.BatteryStats.HistoryItem;
import batterystats.BatteryStats.Uid.Sensor;
import batterystats.BatteryStatsImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Jobs 3, 5-10 and 18: the dashboard estimates, the usage lists, the periodic analysis and the
 * ads, from the app's start, on figures recorded in the battery statistics stand-in.
 */
public class StatsJobsTest extends TestBase {
    /**
     * installApps gives SYS the system flag. CHAT is installed only where a test does so itself.
     */
    private static final int GAME = 10001, MAIL = 10002, SYS = 10003, CHAT = 10004;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs com.example.<label> for uid. */
    private void install(int uid, String label, int flags) {
        install(uid, "com.example." + label, label, flags);
    }

    private void installApps() {
        install(GAME, "game", 0);
        install(MAIL, "mail", 0);
        install(SYS, "sysapp", ApplicationInfo.FLAG_SYSTEM);
    }

    /**
     * Privacy acceptance is stored before the build, so the screen opens straight on the chosen
     * view.
     */
    private MainActivity launch(Intent intent) {
        Config.get(app).setPrivacyAccept(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    /**
     * The view type is stored before launch, so MainActivity opens on that list.
     */
    private MainActivity launch(int viewType) {
        Config.get(app).setViewType(viewType);
        return launch(new Intent(app, MainActivity.class));
    }

    /** Per row of the list: the texts of the given views, joined by " ". */
    private static List<String> rows(View root, int listId, int... textIds) {
        // Each row is rendered afresh with a null convert view, so no text from an earlier row can
        // carry into the result.
        ListView list = (ListView) root.findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder b = new StringBuilder();
            for (int id : textIds) {
                b.append(b.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
            }
            out.add(b.toString());
        }
        return out;
    }

    private static List<String> usageRows(MainActivity main, int textId) {
        return rows(main.getWindow().getDecorView(), R.id.list_procs, android.R.id.title, textId);
    }

    /** The filter screen returns OK after the test stored its choices, as PowerStatFilter does. */
    private void filterOk(MainActivity main) {
        // The filter screen is never built: only its for-result start is checked. RESULT_OK is
        // then delivered so the list reloads with whatever the test already put in Config.
        shadowOf(main).clickMenuItem(1);
        Intent filter = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PowerStatFilter.class.getName(), filter.getComponent().getClassName());
        shadowOf(main).receiveResult(filter, android.app.Activity.RESULT_OK, null);
        idle();
    }

    /**
     * Scale is fixed at 100, so level reads as a percentage. Voltage and temperature are raw
     * readings: 3800 shows as 3.8 V and 310 as 31.0 °C.
     */
    private static BatteryInfo battery(long created, int level, int voltage, int temperature) {
        BatteryInfo b = new BatteryInfo();
        b.created = created;
        b.level = level;
        b.scale = 100;
        b.voltage = voltage;
        b.temperature = temperature;
        return b;
    }

    @Test
    public void dashboardMergesOwnBatteryRowsWithSystemHistoryOrShowsNA() throws Exception {
        long h = 3_600_000L;
        DbHelper.getInstance(app).insertBatteryInfo(battery(0, 90, 3700, 300));
        DbHelper.getInstance(app).insertBatteryInfo(battery(h, 87, 3800, 310));
        BatteryStatsImpl.device().history(new HistoryItem(0, 100, 3, 2, 0, 360, 4200))
                .history(new HistoryItem(2 * h, 100, 3, 2, 0, 380, 4400));
        // a 3% drop in an hour and a flat history: no estimate
        MainActivity main = launch(Config.TYPE_DASHBOARD);
        View dash = main.getWindow().getDecorView();
        List<String> rows = rows(dash, R.id.list, android.R.id.text1);
        // Rows 1, 4 and 7 hold life, voltage and temperature, and all three are N/A here.
        assertEquals(asList("N/A", "N/A", "N/A"), asList(rows.get(1), rows.get(4), rows.get(7)));

        // The own figures in the comment below average all three stored rows: 3700, 3800 and 3900
        // give 3.8 V, and 300, 310 and 320 give 31.0 °C.
        freshProcess();
        DbHelper.getInstance(app).insertBatteryInfo(battery(2 * h, 82, 3900, 320));
        BatteryStatsImpl.device().history(new HistoryItem(0, 100, 3, 2, 0, 360, 4200))
                .history(new HistoryItem(2 * h, 80, 3, 2, 0, 380, 4400));
        // own: 5% in an hour, 20 h, 3.8 V, 31.0 °C; history: 20% in 2 h, 10 h, 4.3 V, 37.0 °C
        dash = launch(Config.TYPE_DASHBOARD).getWindow().getDecorView();
        rows = rows(dash, R.id.list, android.R.id.text1);
        // Each figure weighs the own value by 0.6 and the history by 0.4. That gives 0.6 × 20 +
        // 0.4 × 10 = 16 h, 0.6 × 3.8 + 0.4 × 4.3 = 4.0 V and 0.6 × 31.0 + 0.4 × 37.0 = 33.4 °C.
        // The 16 h is also stored as the average life.
        assertEquals(asList("16h 0m 0s", "4.0V", "33.4°C"), asList(rows.get(1), rows.get(4), rows.get(7)));
        assertEquals(16 * h, Config.get(app).getAvgBatteryTimeLife(), 4);
    }

    @Test
    public void dashboardKeepsTheStoredLifeWhenTheFreshOneIsAnHourOrLess() {
        long h = 3_600_000L;
        Config.get(app).setAvgBatteryTimeLife(16 * h);
        // 60% in 31 minutes: 52 minutes, and no system history
        DbHelper.getInstance(app).insertBatteryInfo(battery(0, 90, 3700, 300));
        DbHelper.getInstance(app).insertBatteryInfo(battery(31 * 60_000L, 30, 3700, 300));
        View dash = launch(Config.TYPE_DASHBOARD).getWindow().getDecorView();
        // A 52-minute estimate is not above an hour, so the stored 16 h is shown and kept
        // unchanged.
        assertEquals("16h 0m 0s", rows(dash, R.id.list, android.R.id.text1).get(1));
        assertEquals(16 * h, Config.get(app).getAvgBatteryTimeLife());
    }

    @Test
    public void batteryListSharesHighestFirstWithLimitFiltersAndDetails() {
        installApps();
        BatteryStatsImpl d = BatteryStatsImpl.device();
        // CPU ticks of 10 ms at speed step 0 (110 mA), wake lock in µs (45 mA)
        d.uid(GAME).proc("com.example.game", 0, 3000, 1000, 2000, 1, 100).wakelock("sync", 0, 30_000_000L, 0, 0);
        d.uid(MAIL).proc("com.example.mail", 0, 500, 0, 0, 1, 100);
        d.uid(SYS).proc("com.example.sysapp", 0, 1000, 0, 0, 1, 100);
        d.uid(1001).proc("radio", 0, 200, 0, 0, 1, 100); // no package: a system app
        d.battery(0, 100_000_000L, 50_000_000L).screen(0, 60_000_000L);
        // The total is 12,840 mAs. Game is 4000 ticks × 10 ms × 110 mA plus 30 s × 45 mA, 5750
        // mAs, which is 44.78 %; the screen's 5100 mAs is 39.72 %.
        MainActivity main = launch(Config.TYPE_BATTERY);
        // mAs: game 4400+1350, screen 5100, sysapp 1100, mail 550, radio 220, idle 120
        assertEquals(asList("game 44.78%", "Screen 39.72%", "sysapp 8.57%", "mail 4.28%", "radio 1.71%",
                "Phone idle 0.93%"), usageRows(main, android.R.id.text1));
        // Details are on by default, so the summary lists game's CPU and wake-lock times.
        assertEquals("game CPU total: 40s, Keep awake: 30s", usageRows(main, android.R.id.summary).get(0));
        ListView procs = (ListView) main.findViewById(R.id.list_procs);
        // A detailed row is kept to be passed back as a convert view once details are off.
        View detailed = procs.getAdapter().getView(0, null, procs);

        Config conf = Config.get(app);
        conf.setSysApp(false);
        conf.setAppCount(3);
        conf.setShowDetails(false);
        filterOk(main);
        // Turning system apps off drops sysapp and radio, uid 1001 with no package. The count of 3
        // keeps the top three, and the shares are unchanged because they are still taken of the
        // full total.
        assertEquals(asList("game 44.78%", "Screen 39.72%", "mail 4.28%"), usageRows(main, android.R.id.text1));
        assertEquals("game ", usageRows(main, android.R.id.summary).get(0)); // details off
        procs = (ListView) main.findViewById(R.id.list_procs);
        // Rendering into the detailed view must clear its summary, so a recycled row shows no
        // details.
        View recycled = procs.getAdapter().getView(0, detailed, procs);
        assertEquals("", ((TextView) recycled.findViewById(android.R.id.summary)).getText().toString());

        conf.setSysApp(true);
        conf.setUserApp(false);
        conf.setSysProc(false);
        // -1 means no limit. With user apps and system processes off only the two system apps
        // remain, and Screen and Phone idle go with the components.
        conf.setAppCount(-1);
        filterOk(main); // system apps only: no user apps, no components
        assertEquals(asList("sysapp 8.57%", "radio 1.71%"), usageRows(main, android.R.id.text1));
    }

    @Test
    public void rootIsChargedTheAwakeTimeThatNoWakeLockOrScreenExplains() {
        long minute = 60_000_000L;
        BatteryStatsImpl d = BatteryStatsImpl.device();
        d.uid(0);
        d.uid(GAME).wakelock("sync", 0, 30 * minute, 0, 0);
        // Of 120 awake minutes, the wake lock explains 30 and the screen 60, so uid 0 is charged
        // the 30 left.
        d.battery(0, 180 * minute, 120 * minute).screen(0, 60 * minute);
        // uid 0 has no package: its row is titled by the uid
        assertTrue(usageRows(launch(Config.TYPE_BATTERY), android.R.id.summary).contains("0 Keep awake: 30m 0s"));
    }

    @Test
    public void trafficWithRadioUptimeButNoMobileBytesCostsWifiPower() {
        installApps();
        BatteryStatsImpl d = BatteryStatsImpl.device();
        d.uid(GAME).tcp(0, 9_000_000, 0);
        d.uid(MAIL).proc("mail", 0, 100, 0, 0, 1, 100);
        // The radio was up but no mobile bytes moved, so game's traffic is costed as Wi-Fi. Mail's
        // 110 mAs of the 112.6 mAs total is 97.69 %.
        d.tcp(0, 0, 0, 9_000_000, 0).radioDataUptime(60_000_000L);
        // game: 9 MB at 1 Mbps wifi (130 mA), 72 s: 2.6 mAs; mail: 1 s of CPU (110 mA)
        assertEquals(asList("mail 97.69%", "game 2.31%"), usageRows(launch(Config.TYPE_BATTERY), android.R.id.text1));
    }

    @Test
    public void usageListsByKindSortOnTheirOwnFigure() {
        installApps();
        BatteryStatsImpl d = BatteryStatsImpl.device();
        d.uid(GAME).proc("game", 0, 3000, 1000, 2000, 1, 100).wakelock("w", 0, 30_000_000L, 0, 0)
                .sensor(Sensor.GPS, 0, 60_000_000L).sensor(1, 0, 45_000_000L);
        d.uid(MAIL).proc("mail", 0, 500, 0, 0, 1, 100).wakelock("w", 0, 90_000_000L, 0, 0).tcp(0, 500, 100)
                .sensor(Sensor.GPS, 0, 120_000_000L);
        d.uid(SYS).proc("sysapp", 0, 1000, 0, 0, 1, 100).tcp(0, 2000, 1000).sensor(1, 0, 15_000_000L);
        MainActivity main = launch(Config.TYPE_WAKELOCK);
        // The wake-lock list sorts by wake-lock time, and sysapp, which holds none, is left out.
        assertEquals(asList("mail 1m 30s", "game 30s"), usageRows(main, android.R.id.summary));
        String[][] expected = {
                {"game CPU: 40s/20s", "sysapp CPU: 10s/0s", "mail CPU: 5s/0s"},
                {"sysapp Sent/received: 1.00 kB/2.00 kB", "mail Sent/received: 100 B/500 B"},
                {"mail GPS: 2m 0s", "game GPS: 1m 0s"},
                {"game Sensor: 45s", "sysapp Sensor: 15s"}};
        // The loop relies on the kinds from TYPE_CPU to TYPE_SENSOR being consecutive and equal to
        // their action-bar positions. Each list omits apps with nothing of its kind: game has no
        // traffic and mail no sensor other than GPS.
        for (int type = Config.TYPE_CPU; type <= Config.TYPE_SENSOR; type++) {
            main.getSupportActionBar().setSelectedNavigationItem(type);
            idle();
            assertEquals(type, Config.get(app).getViewType());
            assertEquals(asList(expected[type - Config.TYPE_CPU]), usageRows(main, android.R.id.summary));
        }
    }

    @Test
    public void timeListShowsDeviceTimesWithBarsAgainstThePeriod() {
        // Of 60 minutes of battery time 20 are awake, so deep sleep is the remaining 40.
        BatteryStatsImpl.device().battery(0, 3_600_000_000L, 1_200_000_000L).screen(0, 600_000_000L)
                .wifi(0, 1_800_000_000L, 900_000_000L).phone(0, 120_000_000L, 30_000_000L, 90_000_000L)
                .bluetooth(0, 300_000_000L);
        MainActivity main = launch(Config.TYPE_MISC);
        assertEquals(asList("Deep sleep 40m 0s", "Awake 20m 0s", "Screen on 10m 0s", "Wi-Fi on 30m 0s",
                "Wi-Fi running 15m 0s", "Phone on 2m 0s", "Signal scanning 30s", "No signal 1m 30s",
                "Bluetooth on 5m 0s"), usageRows(main, android.R.id.summary));

        ListView list = (ListView) main.findViewById(R.id.list_procs);
        View row = list.getAdapter().getView(0, null, list);
        // The row is laid out 312 px wide so the bar has a width, and a height spec of 0 leaves
        // the height unspecified. The bar draws into a new canvas, whose last rectangle is read
        // from its shadow.
        row.measure(View.MeasureSpec.makeMeasureSpec(312, View.MeasureSpec.EXACTLY), 0);
        row.layout(0, 0, 312, row.getMeasuredHeight());
        View bar = row.findViewById(R.id.usage_graph);
        android.graphics.Canvas canvas = new android.graphics.Canvas();
        bar.draw(canvas);
        // deep sleep: 40 of 60 minutes
        assertEquals(bar.getWidth() * 2 / 3f, ((ShadowCanvas) Shadow.extract(canvas)).getLastDrawnRect().right, 0.5);
    }

    /** Sends the broadcast the analyzer alarm sends and runs the service it starts. */
    private void alarmFires() throws Exception {
        // A scheduled alarm must exist. Peeking leaves it scheduled, so later calls can fire it
        // again.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        idle();
        runStartedService(BatteryAnalyzer.class);
    }

    @Test
    public void periodicAnalysisStoresUsageAndReportsADrainingAppOnceUntilReset() throws Exception {
        installApps();
        // the analyzer reads the current period (which 2)
        BatteryStatsImpl.device().uid(GAME).proc("game", 2, 3000, 0, 0, 1, 100);
        BatteryStatsImpl.device().uid(MAIL).proc("mail", 2, 30, 0, 0, 1, 100);
        // The leak alert is enabled through the default shared preferences before any run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("battery_leak_alert", true).commit();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idle();

        alarmFires();
        HashMap<Integer, App> stored = DbHelper.getInstance(app).getAggregationUsages();
        assertEquals("com.example.game", stored.get(GAME).mPackage);
        // Game's 3000 ticks are 30 s at 110 mA, 3300 mAs, and mail's 30 ticks are 33 mAs. Of 3333
        // mAs these are about 99.01 % and 0.99 %.
        assertEquals(3300 * 100 / 3333f, stored.get(GAME).mUsageBattery, 0.01);
        assertEquals(33 * 100 / 3333f, stored.get(MAIL).mUsageBattery, 0.01);
        assertEquals(1, Config.get(app).getAggregationCount());
        // A single run posts no notification.
        assertEquals(0, shadowOf(nm).size());

        alarmFires();
        assertEquals(2, Config.get(app).getAggregationCount());
        // The second run adds its share to the stored one, doubling game's usage. Now game is
        // reported, and its notification opens the leak list.
        assertEquals(2 * 3300 * 100 / 3333f, DbHelper.getInstance(app).getAggregationUsages().get(GAME).mUsageBattery, 0.01);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("game drains your battery", shadowOf(posted.get(0)).getContentText());
        assertEquals(Config.TYPE_LEAK, shadowOf(posted.get(0).contentIntent).getSavedIntent().getIntExtra("usage_type", -1));

        nm.cancelAll();
        // Once the notification is dismissed, a third run posts nothing: game is not reported a
        // second time.
        alarmFires();
        assertEquals(3, Config.get(app).getAggregationCount());
        assertEquals(0, shadowOf(nm).size());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Reset is confirmed through its dialog and empties the drain preferences, so the next run
        // reports game again.
        settings.onPreferenceClick(settings.findPreference("reset_stats"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(BatteryAnalyzer.getDrainPreferences(app).getAll().isEmpty());
        alarmFires();
        assertEquals(1, shadowOf(nm).size());
    }

    /** Stores aggregates of two analyzer runs. */
    private void storeTwoRuns(Object[][] apps) {
        // Each row is uid, name, usage and flags. Any fifth element marks the app whitelisted. The
        // count of 2 set below makes the lists divide the stored sums by two.
        HashMap<Integer, App> usages = new HashMap<>();
        for (Object[] a : apps) {
            App u = new App();
            u.mUid = (Integer) a[0];
            u.mName = (String) a[1];
            u.mPackage = "com.example." + a[1];
            u.mUsageBattery = (Integer) a[2];
            u.mFlags = (Integer) a[3];
            u.mWhitelist = a.length > 4;
            usages.put(u.mUid, u);
        }
        DbHelper.getInstance(app).updateAppUsages(usages);
        Config.get(app).setAggregationCount(2);
    }

    @Test
    public void averageBatteryListShowsStoredSharesPerRunFilteredAndLimited() {
        installApps();
        storeTwoRuns(new Object[][] {{GAME, "game", 40, 0}, {MAIL, "mail", 20, 0},
                {SYS, "sysapp", 60, ApplicationInfo.FLAG_SYSTEM}});
        MainActivity main = launch(Config.TYPE_BATTERY_AVG);
        // Stored 60, 40 and 20 over two runs become 30 %, 20 % and 10 %, highest first.
        assertEquals(asList("sysapp 30.00%", "game 20.00%", "mail 10.00%"), usageRows(main, android.R.id.text1));

        Config.get(app).setSysApp(false);
        Config.get(app).setAppCount(1);
        filterOk(main);
        // Turning system apps off drops sysapp, and the count of 1 keeps only game.
        assertEquals(asList("game 20.00%"), usageRows(main, android.R.id.text1));
    }

    @Test
    public void drainedListShowsInstalledUntrustedUserAppsOverTheThreshold() {
        installApps();
        install(CHAT, "chat", 0);
        storeTwoRuns(new Object[][] {{GAME, "game", 60, 0}, {MAIL, "mail", 1, 0},
                {SYS, "sysapp", 70, ApplicationInfo.FLAG_SYSTEM}, {CHAT, "chat", 80, 0, "trusted"},
                {10005, "gone", 90, 0}});
        // as the leak notification opens it
        MainActivity main = launch(new Intent(app, MainActivity.class).putExtra("usage_type", Config.TYPE_LEAK));
        // Only game qualifies: mail's 0.5 % is too low, sysapp is a system app, chat is
        // whitelisted and 10005 has no installed package.
        assertEquals(asList("game 30.00%"), usageRows(main, android.R.id.text1));
    }

    @Test
    public void trustedAppsScreenShowsTheAdUnlessUpgradedFromVersion8OrOlder() {
        ViewGroup ad = (ViewGroup) Robolectric.buildActivity(TrustedAppActivity.class).setup().get()
                .findViewById(R.id.ad_container);
        // By default the container holds one ad view, and it is shown.
        assertEquals(1, ad.getChildCount());
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
        assertTrue(ad.getChildAt(0).isShown());

        // With the version-8-or-older flag set, the container is left with no ad view at all.
        Config.get(app).setVersion8OrOlder(true);
        ad = (ViewGroup) Robolectric.buildActivity(TrustedAppActivity.class).setup().get()
                .findViewById(R.id.ad_container);
        assertEquals(0, ad.getChildCount());
    }
}
