/*
 * Runs uploads end to end against a ReportServer on a free local port. setUp points Config at the
 * server, accepts privacy, sets local device averages and stores one app's usage counted over two
 * runs. Each test starts an upload from the dashboard, from the detail screen or through
 * BattrDataPusher.uploadData. It then runs the started BattrDataPusher with runStartedService()
 * and idle(). Finally it checks notification 111, the cloud figures written back to DbHelper and
 * Config, and the uploading flag and last-upload time.
 */
package com.belrolia.bstats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolia.bstats.adapter.BatteryInfoAdapter.BattInfo;
import com.belrolia.bstats.cloud.App;
import com.belrolia.bstats.cloud.BattrDataPusher;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import reportserver.ReportServer;

/**
 * Jobs 15 and 16: uploads to the report server stand-in, run on a free local port.
 */
public class UploadJobsTest extends TestBase {
    private static final String PKG = "com.example.drain";
    private ReportServer server;
    private Application app;
    private Config conf;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, so the URL is read from the server after it
        // starts.
        server = ReportServer.start(0);
        conf = Config.get(app);
        conf.setServerUrl(server.getUrl());
        conf.setPrivacyAccept(true);
        // These local device averages are what the tests later expect back as the cloud averages:
        // temperature 300, voltage 3800 and battery life 36000000.
        conf.setAvgTemperature(300);
        conf.setAvgVoltage(3800);
        conf.setAvgBatteryTimeLife(36000000L);
        storeUsage(20);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** One stored app over two analyzer runs: battery total 'battery', average battery / 2. */
    private void storeUsage(float battery) {
        App a = new App();
        a.mUid = 10050;
        a.mName = "Drain";
        a.mPackage = PKG;
        // With the aggregation count set to 2 below, a stored total of 20 is expected to be
        // reported as 10 per run, and a total of 60 as 30.
        a.mUsageBattery = battery;
        HashMap<Integer, App> usages = new HashMap<Integer, App>();
        usages.put(a.mUid, a);
        DbHelper.getInstance(app).updateAppUsages(usages);
        conf.setAggregationCount(2);
    }

    private String notice() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 111 is the id the tests expect the upload result under. getNotification gives null when
        // nothing was posted under it, and the next line then throws.
        Notification n = shadowOf(nm).getNotification(111);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void dashboardUploadConfirmsThenSendsDeviceAndTopApps() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View upload = main.findViewById(R.id.action_upload);
        // While an upload is marked in progress, the click is expected only to toast the uploading
        // message.
        conf.setUploading(true);
        upload.performClick();
        assertEquals(app.getString(R.string.uploading), ShadowToast.getTextOfLatestToast());
        conf.setUploading(false);
        // 47 hours is inside the 48-hour limit the tests assume for device uploads. The click is
        // refused with a toast, and neither a confirmation dialog nor a service start may follow.
        conf.setLastDeviceUpload(System.currentTimeMillis() - 47 * 3600 * 1000L);
        upload.performClick();
        assertEquals(app.getString(R.string.upload_device_limit), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).peekNextStartedService());

        // 49 hours is past the limit, so this click must open the confirmation dialog.
        conf.setLastDeviceUpload(System.currentTimeMillis() - 49 * 3600 * 1000L);
        upload.performClick();
        // Confirming the dialog is expected to start BattrDataPusher. idle() lets the dashboard
        // refresh before the service runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Item 2 of the dashboard list is expected to be the cloud battery life, read as n/a
        // before any upload. The same object is checked again after the upload, so the test
        // expects the adapter to update that item in place.
        BattInfo cloudLife = (BattInfo) ((ListView) main.findViewById(R.id.list)).getAdapter().getItem(2);
        assertEquals(app.getString(R.string.na), cloudLife.value.toString());
        runStartedService(BattrDataPusher.class);
        idle();

        assertEquals(app.getString(R.string.upload_data_success), notice());
        // Two runs and a stored total of 20 give 20 / 2 = 10, the average the server is expected
        // to send back.
        assertEquals(10f, DbHelper.getInstance(app).getAvgApp(PKG).mUsageBattery, 1e-4);
        assertEquals(300f, conf.getAvgCloudTemperature(), 1e-4);
        assertEquals(3800f, conf.getAvgCloudVoltage(), 1e-4);
        assertEquals(36000000L, cloudLife.cachedValue);
        // Item 8 is expected to hold the cloud temperature, 300.
        assertEquals(300L, ((BattInfo) ((ListView) main.findViewById(R.id.list)).getAdapter().getItem(8)).cachedValue);
        assertFalse(conf.isUploading());
        // The device upload time must have been stamped within the last minute.
        assertTrue(System.currentTimeMillis() - conf.getLastDeviceUpload() < 60000);
    }

    @Test
    public void uploadWithServerDownOrWithoutConnectionTellsSo() throws Exception {
        // With the server stopped, the connection is expected to fail.
        server.stop();
        BattrDataPusher.uploadData(app);
        // notice() is read without idle(), so the result notification must be posted while
        // onHandleIntent itself runs.
        runStartedService(BattrDataPusher.class);
        assertEquals(app.getString(R.string.upload_data_error), notice());
        // A failed upload must leave no stored average and must not stamp the device upload time,
        // which stays 0.
        assertNull(DbHelper.getInstance(app).getAvgApp(PKG));
        assertEquals(0L, conf.getLastDeviceUpload());
        assertFalse(conf.isUploading());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is the case expected to give the no-connection message rather than the
        // server error.
        shadowOf(cm).setActiveNetworkInfo(null);
        BattrDataPusher.uploadData(app);
        runStartedService(BattrDataPusher.class);
        assertEquals(app.getString(R.string.upload_data_no_connection), notice());
    }

    /** Opens the stored-average list, taps the app and reports it from its detail screen. */
    private UsageStatDetail reportFromDetail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("usage_type", Config.TYPE_BATTERY_AVG)).setup().get();
        ListView list = (ListView) main.findViewById(R.id.list_procs);
        // Row 0 is the only stored app. Robolectric records the detail start instead of launching
        // it, so the next lines build UsageStatDetail from that recorded intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        UsageStatDetail screen = Robolectric.buildActivity(UsageStatDetail.class, detail).setup().get();
        screen.findViewById(R.id.action_report).performClick();
        runStartedService(BattrDataPusher.class);
        idle();
        return screen;
    }

    @Test
    public void reportOneAppFromDetailAndAverageTwoRuns() throws Exception {
        UsageStatDetail screen = reportFromDetail();
        assertEquals(app.getString(R.string.upload_data_success), notice());
        TextView cloud = (TextView) screen.findViewById(R.id.text_cloud);
        assertEquals(View.VISIBLE, cloud.getVisibility());
        // Stored total 20 over 2 runs gives 10, and the text is expected to show it with two
        // decimals.
        assertTrue(cloud.getText().toString(), cloud.getText().toString().endsWith(": 10.00%"));
        // The device went along: its last upload was more than 48 h old.
        assertEquals(300f, conf.getAvgCloudTemperature(), 1e-4);

        // A later run: the app drained 30% on average; the device is not sent again within 48 h.
        storeUsage(60);
        conf.setAvgTemperature(400);
        long fortyHoursAgo = System.currentTimeMillis() - 40 * 3600 * 1000L;
        // 40 hours is within the 48-hour limit, so the device is not expected to be sent again.
        // The timestamp stays unchanged, and the cloud temperature stays 300 although the local
        // average is now 400.
        conf.setLastDeviceUpload(fortyHoursAgo);
        screen = reportFromDetail();
        assertEquals(fortyHoursAgo, conf.getLastDeviceUpload());
        // The test expects the server to return 20, the mean of the two reported averages: (10 +
        // 30) / 2.
        assertEquals(20f, DbHelper.getInstance(app).getAvgApp(PKG).mUsageBattery, 1e-4);
        assertTrue(((TextView) screen.findViewById(R.id.text_cloud)).getText().toString().endsWith(": 20.00%"));
        assertEquals(300f, conf.getAvgCloudTemperature(), 1e-4);
    }
}
