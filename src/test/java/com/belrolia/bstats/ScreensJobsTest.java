/*
 * Runs the secondary screens end to end: the filter's OK and Cancel paths as the usage list sees
 * them, the trusted-apps list and its remove action, the settings screen's reset, leak-alert,
 * version and link preferences, the pro dialog and help page, and the per-app detail screen.
 * Screens are reached as a user would reach them, by a menu click or list tap on a launched
 * MainActivity. The started intent is taken from the Robolectric shadow and open() builds the
 * target from it. State is seeded through DbHelper, Config, the drain preferences and the battery
 * statistics device, and read back from the same stores after each action.
 */
package com.belrolia.bstats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrolia.bstats.cloud.App;
import com.belrolia.bstats.cloud.BattrDataPusher;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.dialog.ProDialog;
import com.belrolia.bstats.model.BatterySipperParcel;
import com.belrolia.bstats.model.TrustApp;
import com.belrolia.bstats.model.UsageStat;
import com.belrolia.bstats.service.BatteryAnalyzer;
import com.belrolia.bstats.util.Config;

import batterystats.BatteryStatsImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/** Jobs 11, 12, 13, 14 and 17. */
public class ScreensJobsTest extends TestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes one aggregate per uid, named app<uid> with a battery usage of 5, in a single
     * updateAppUsages call. The reset test watches that 5 to tell whether the reset ran.
     */
    private void storeAggregates(int... uids) {
        HashMap<Integer, App> rows = new HashMap<>();
        for (int uid : uids) {
            App a = new App();
            a.mUid = uid;
            a.mName = "app" + uid;
            a.mUsageBattery = 5;
            rows.put(uid, a);
        }
        DbHelper.getInstance(app).updateAppUsages(rows);
    }

    /**
     * Fails when the captured intent targets another class, so a menu or preference wired to the
     * wrong screen is caught before anything is built.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Consumes the next activity start and requires it to be a view intent, so calls must follow
     * the clicks one for one.
     */
    private static String url(Activity a) {
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    private static ListView procs(MainActivity a) {
        return (ListView) a.findViewById(R.id.list_procs);
    }

    @Test
    public void filterOkSavesAndReloadsTheListCancelSavesNothing() {
        BatteryStatsImpl d = BatteryStatsImpl.device();
        install(10001, "com.example.user", "User", 0);
        // Uids 10001 and 10002 have figures in periods 0 and 1, uid 10003 only in period 0, so
        // switching the period drops 10003.
        for (int which = 0; which < 2; which++) {
            d.uid(10001).proc("com.example.user", which, 500, 100, 300, 2, 40, 10);
            d.uid(10002).proc("sys", which, 200, 100, 0, 1, 40, 10);
        }
        d.uid(10003).proc("only.since.charged", 0, 100, 100, 0, 1, 40, 10);
        Config conf = Config.get(app);
        conf.setViewType(Config.TYPE_BATTERY);
        MainActivity a = DashboardJobsTest.launch(null);
        // With the default filter all three uids are listed.
        assertEquals(3, procs(a).getAdapter().getCount());

        // Menu item 1 starts the filter for a result. The same request intent is reused below both
        // to build the filter and to deliver its result back.
        shadowOf(a).clickMenuItem(1);
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        PowerStatFilter f = open(PowerStatFilter.class, request);
        ((Spinner) f.findViewById(R.id.spinner_since)).setSelection(1);
        ((SeekBar) f.findViewById(R.id.seek_app_count)).setProgress(0);
        ((CheckBox) f.findViewById(R.id.check_user_apps)).setChecked(false);
        ((CheckBox) f.findViewById(R.id.check_sys_proc)).setChecked(false);
        ((CheckBox) f.findViewById(R.id.check_show_details)).setChecked(false);
        f.findViewById(R.id.action_ok).performClick();
        assertTrue(f.isFinishing());
        assertEquals(1, conf.getSinceFilter());
        // Seek position 0 is stored as a count of 5.
        assertEquals(5, conf.getAppCount());
        // The string reads system apps, system processes, user apps, details. Only system apps
        // stay on, since their box was left alone.
        assertEquals("true false false false", conf.isSysApp() + " " + conf.isSysProc() + " "
                + conf.isUserApp() + " " + conf.isShowDetails());
        shadowOf(a).receiveResult(request, shadowOf(f).getResultCode(), null);
        idle();
        // Period 1 drops 10003 and turning user apps off drops the installed 10001. That leaves
        // 10002, which has no installed package.
        assertEquals(1, procs(a).getAdapter().getCount());

        // Changing the period and the system-app box and then cancelling must report
        // RESULT_CANCELED and leave Config as the earlier OK left it.
        PowerStatFilter g = open(PowerStatFilter.class, request);
        ((Spinner) g.findViewById(R.id.spinner_since)).setSelection(3);
        ((CheckBox) g.findViewById(R.id.check_sys_apps)).setChecked(false);
        g.findViewById(R.id.action_cancel).performClick();
        assertTrue(g.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(g).getResultCode());
        assertEquals(1, conf.getSinceFilter());
        assertTrue(conf.isSysApp());
    }

    @Test
    public void trustedAppsListRemovesATappedRowFromListAndDatabase() {
        // Only 10001 and 10003 are trusted, so the list holds two rows although three aggregates
        // exist.
        storeAggregates(10001, 10002, 10003);
        DbHelper db = DbHelper.getInstance(app);
        for (int uid : new int[] { 10001, 10003 }) {
            TrustApp t = new TrustApp();
            t.uid = uid;
            db.addTrustApp(t);
        }
        TrustedAppActivity t = Robolectric.buildActivity(TrustedAppActivity.class).setup().get();
        idle();
        ListView list = (ListView) t.findViewById(R.id.listView1);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        // The tap opens a dialog with one entry. Choosing it removes the tapped app, 10001, from
        // both the adapter and the database, leaving 10003 in each.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(0);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(10003, ((TrustApp) list.getAdapter().getItem(0)).uid);
        assertEquals(1, db.getTrustApps().size());
        assertEquals(10003, db.getTrustApps().get(0).uid);
    }

    /**
     * Reaches the settings through menu item 2 of a launched MainActivity, and open() checks that
     * the item starts SettingActivity.
     */
    private static SettingActivity openSettings() {
        MainActivity a = DashboardJobsTest.launch(null);
        shadowOf(a).clickMenuItem(2);
        return open(SettingActivity.class, shadowOf(a).getNextStartedActivity());
    }

    /**
     * The Preference.performClick overload taking a screen is deprecated, hence the suppression.
     * idle() follows every click, as after the other actions in these tests.
     */
    @SuppressWarnings("deprecation")
    private static void click(SettingActivity s, String key) {
        s.findPreference(key).performClick(s.getPreferenceScreen());
        idle();
    }

    @Test
    public void settingsResetOnlyAfterConfirmingKeepTheLeakAlertAndOpenPages() {
        storeAggregates(10001);
        Config conf = Config.get(app);
        // An aggregation time and a drain entry are set so the reset has something to clear.
        conf.setAggregationTime();
        SharedPreferences drain = BatteryAnalyzer.getDrainPreferences(app);
        drain.edit().putLong("com.example.user", 1L).commit();
        DbHelper db = DbHelper.getInstance(app);
        SettingActivity s = openSettings();

        click(s, "trusted_apps");
        assertEquals(TrustedAppActivity.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // Clicking reset only opens a confirmation: the usage of 5 and the drain entry survive it.
        // After the positive button, usage is 0, the aggregation time is -1 and the drain
        // preferences are empty.
        click(s, "reset_stats");
        assertEquals(5f, db.getAggregationUsages().get(10001).mUsageBattery, 0f);
        assertEquals(1, drain.getAll().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0f, db.getAggregationUsages().get(10001).mUsageBattery, 0f);
        assertEquals(-1L, conf.getAggregationTime());
        assertTrue(drain.getAll().isEmpty());

        String leakKey = s.getString(R.string.leak_alert_key);
        // The leak alert opens the pro dialog instead of turning on, so both the box and the
        // Config flag stay false.
        click(s, leakKey);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProDialog);
        assertFalse(((CheckBoxPreference) s.findPreference(leakKey)).isChecked());
        assertFalse(conf.isBatteryLeakAlert());
        assertEquals("1.0 (10)", s.findPreference("pref_key_version").getSummary());

        // These are string resource names, not keys: getIdentifier turns each into a resource id
        // and getString gives the preference key. Each click must start exactly one view intent,
        // and the URLs are joined with a trailing space.
        String[] keys = { "PREF_KEY_UPGRADE", "PREF_KEY_MARKET", "PREF_KEY_WEBSITE", "PREF_KEY_FB", "PREF_KEY_PLUS" };
        StringBuilder urls = new StringBuilder();
        for (String key : keys) {
            click(s, s.getString(s.getResources().getIdentifier(key, "string", s.getPackageName())));
            urls.append(url(s)).append(' ');
        }
        assertEquals("https://market.example/details?id=com.belrolia.bstats.pro https://market.example/details?id="
                + "com.belrolia.bstats https://www.bstats.example/ https://facebook.example/bstats"
                + " https://plus.example/bstats ", urls.toString());
    }

    @Test
    public void proDialogPurchaseOpensTheProStorePageAndHelpShowsItsPage() {
        SettingActivity s = openSettings();
        // The leak-alert click opens the pro dialog, and its positive button starts the view
        // intent for the pro store page.
        click(s, s.getString(R.string.leak_alert_key));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://market.example/details?id=com.belrolia.bstats.pro", url(s));

        click(s, s.getString(R.string.PREF_KEY_HELP));
        HelpActivity help = open(HelpActivity.class, shadowOf(s).getNextStartedActivity());
        WebView web = (WebView) help.findViewById(R.id.webview);
        // The help page is loaded as data with a base URL, so its HTML is checked through the
        // WebView shadow.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<b>Leak alert</b>"));
    }

    @Test
    public void detailOfATappedAppShowsItsFiguresAndTrustsOrReportsIt() {
        install(10001, "com.example.alpha", "Alpha", 0);
        // One hour of battery time. 200,000 bytes are received and 50,000 sent. The wake lock's
        // last two figures become the 5 s keep-screen-on and 2 s keep-window-on rows.
        BatteryStatsImpl.device().battery(0, 3_600_000_000L, 3_600_000_000L).uid(10001)
                .proc("com.example.alpha", 0, 500, 100, 300, 2, 40, 10).tcp(0, 200_000, 50_000)
                .wakelock("on", 0, 0, 5_000_000L, 2_000_000L);
        storeAggregates(10001);
        Config conf = Config.get(app);
        conf.setViewType(Config.TYPE_BATTERY);
        conf.setAvgBatteryTimeLife(36_000_000L);
        MainActivity a = DashboardJobsTest.launch(null);
        ListView list = procs(a);
        int row = 0;
        // Row order follows the list's sort, so the test searches for uid 10001 instead of
        // assuming a position.
        while (((UsageStat) list.getAdapter().getItem(row)).uid != 10001) {
            row++;
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        UsageStatDetail d = open(UsageStatDetail.class, shadowOf(a).getNextStartedActivity());

        assertEquals("Alpha", ((TextView) d.findViewById(R.id.text_name)).getText().toString());
        // CPU total is the first two tick counts at 10 ms each: 500 + 100 gives 6 s. CPU
        // foreground is the third count, 300 ticks or 3 s, and Starts is the proc's 2. The monthly
        // figure is 250 kB an hour over 720 hours, that is 30 days, giving 180,000 kB.
        assertEquals("Battery usage=6.54%; CPU total=6s; CPU foreground=3s; Keep awake=0s; Keep screen on=5s;"
                + " Keep window on=2s; Wi-Fi running=0s; Data sent=50.00 kB; Data received=200 kB; GPS=0s;"
                + " Sensor=0s; Usage time=0s; Starts=2; ", rows(d, R.id.list_values));
        // 6.54 % of the stored 10 h life; 250 kB in 1 h of battery time is 180 MB a month.
        assertEquals("Battery life saved without it=39m 15s; Monthly data=180 MB; ", rows(d, R.id.list_savings));
        // Trust writes the app to the database at once. Report starts the upload service with the
        // app's figures as a parcel.
        d.findViewById(R.id.action_trust).performClick();
        assertEquals(10001, DbHelper.getInstance(app).getTrustApps().get(0).uid);
        d.findViewById(R.id.action_report).performClick();
        Intent report = shadowOf(d).getNextStartedService();
        assertEquals(BattrDataPusher.ACTION_UPLOAD_APP, report.getAction());
        assertEquals("com.example.alpha", ((BatterySipperParcel) report.getParcelableExtra(BattrDataPusher.EXTRA_SIPPER)).defaultPackageName);
    }

    /**
     * Reads each child of the container as "title=value; ", in the order the rows were added.
     */
    private static String rows(Activity a, int id) {
        ViewGroup g = (ViewGroup) a.findViewById(id);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++) {
            b.append(((TextView) g.getChildAt(i).findViewById(android.R.id.title)).getText()).append('=')
                    .append(((TextView) g.getChildAt(i).findViewById(android.R.id.text1)).getText()).append("; ");
        }
        return b.toString();
    }
}
