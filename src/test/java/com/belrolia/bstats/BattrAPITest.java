/*
 * Runs a local HttpServer, points Config at it, and drives BattrAPI.sendReport in both directions.
 * The handler captures the URL-decoded json_data form field the client posts and replies with
 * whatever status and body the test set. The tests check which device and app data the posted JSON
 * carries, and how error and success replies are parsed into ServerResponse.
 */
package com.belrolia.bstats;

import static org.junit.Assert.*;

import android.content.Context;

import com.belrolia.bstats.cloud.App;
import com.belrolia.bstats.cloud.BattrAPI;
import com.belrolia.bstats.cloud.BattrReport;
import com.belrolia.bstats.cloud.Device;
import com.belrolia.bstats.cloud.ServerResponse;
import com.belrolia.bstats.util.Config;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** What BattrAPI posts and how it reads the answers, against a server of this test. */
public class BattrAPITest extends TestBase {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * These fields are volatile because the handler runs on the server's dispatcher thread, while
     * the test thread sets the reply and reads the capture.
     */
    private volatile String posted;
    private volatile int status = 200;
    private volatile String answer = "";

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port. The port is read back afterwards to build the
        // server URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                if (field.startsWith("json_data=")) {
                    // Only json_data is kept. 10 is the length of the "json_data=" prefix.
                    posted = URLDecoder.decode(field.substring(10), "UTF-8");
                }
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            // For this HttpServer, a length of -1 means no body follows, while 0 would switch to
            // chunked encoding.
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        Config.get(ctx).setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static App app(String pkg, float battery) {
        App a = new App();
        a.mPackage = pkg;
        a.mUsageBattery = battery;
        // CPU use is three times the battery use. The posted usage_cpu therefore shows whether
        // both values were divided the same way.
        a.mUsageCpu = 3 * battery;
        return a;
    }

    private JSONObject send(float timelife, boolean useAvgSrc, App... apps) throws Exception {
        BattrReport report = new BattrReport();
        report.mDevice = new Device();
        report.mDevice.mTimelife = timelife;
        for (App a : apps) report.mApps.add(a);
        BattrAPI.getInstance(ctx).sendReport(report, useAvgSrc);
        // posted holds the data of the last request, which sendReport has finished by the time it
        // returns.
        return new JSONObject(posted);
    }

    @Test
    public void sendsDeviceWithinItsLifeBoundsAndAppsUnder50PerRun() throws Exception {
        // With useAvgSrc true, the usages are divided by this count. App a's 60 and 180 are sent
        // as 30 and 90. b's 50 is dropped because the limit is below 50, and c's 49.9 is kept.
        Config.get(ctx).setAggregationCount(2);
        // 14,400,001 ms is just over 4h, so the device is included.
        JSONObject json = send(14_400_001f, true, app("a", 60), app("b", 100), app("c", 99.8f));
        JSONObject device = json.getJSONObject("device");
        assertEquals(14_400_001.0, device.getDouble("timelife"), 0.5);
        JSONArray apps = json.getJSONArray("apps");
        assertEquals(2, apps.length());
        assertEquals("a", apps.getJSONObject(0).getString("package"));
        assertEquals(30.0, apps.getJSONObject(0).getDouble("usage_battery"), 1e-6);
        assertEquals(90.0, apps.getJSONObject(0).getDouble("usage_cpu"), 1e-6);
        // Every posted app carries a reporter field, which is empty here.
        assertEquals("", apps.getJSONObject(0).getString("reporter"));
        assertEquals(49.9, apps.getJSONObject(1).getDouble("usage_battery"), 1e-4);

        // With useAvgSrc false nothing is divided. a at 60 is over the limit and dropped, and d
        // stays at 49. A life of exactly 4h leaves the device out.
        json = send(14_400_000f, false, app("a", 60), app("d", 49));
        assertFalse(json.has("device"));
        assertEquals(1, json.getJSONArray("apps").length());
        assertEquals(49.0, json.getJSONArray("apps").getJSONObject(0).getDouble("usage_battery"), 0);
        // 1,036,800,000 ms is exactly 288h and is left out, while 100 ms less is sent. The device
        // is posted only when 4h < timelife < 288h.
        assertFalse(send(1_036_800_000f, false).has("device"));
        assertTrue(send(1_036_799_900f, false).has("device"));
    }

    private ServerResponse answer(int httpStatus, String body) {
        status = httpStatus;
        answer = body;
        // The report is empty and has no average source, so only the reply varies between calls.
        return BattrAPI.getInstance(ctx).sendReport(new BattrReport(), false);
    }

    /**
     * Builds one app entry for a success reply. The name is left out when null, and
     * usage_wifi_running is left out unless complete. This lets the parser be checked on a missing
     * name and on a missing usage field.
     */
    private static String avgApp(String pkg, String name, boolean complete) {
        return "{\"pkg\":\"" + pkg + (name == null ? "" : "\",\"name\":\"" + name) + "\","
                + "\"usage_battery\":2,\"usage_cpu\":2,\"usage_cpu_foreground\":2,"
                + "\"usage_data_received\":2,\"usage_data_sent\":2,\"usage_gps\":2,"
                + "\"usage_sensor\":2,\"usage_wake_lock\":2,\"usage_full_wake_lock\":2.5,"
                + "\"usage_window_wake_lock\":2," + (complete ? "\"usage_wifi_running\":1," : "")
                + "\"stat_count\":4}";
    }

    @Test
    public void readsAnswersAndErrors() {
        // An empty body, a non-JSON body and a non-200 status with valid JSON all map to
        // ERROR_SERVER_UNKNOWN.
        assertEquals(ServerResponse.ERROR_SERVER_UNKNOWN, answer(200, "").getError());
        assertEquals(ServerResponse.ERROR_SERVER_UNKNOWN, answer(200, "<html>busy</html>").getError());
        assertEquals(ServerResponse.ERROR_SERVER_UNKNOWN, answer(503, "{}").getError());
        ServerResponse invalid = answer(200,
                "{\"error\":3,\"message\":\"bad k\",\"method\":\"send_report\"}");
        // The error in the body maps to ERROR_SERVER_INVALID_PARAM, and its message is kept.
        assertEquals(ServerResponse.ERROR_SERVER_INVALID_PARAM, invalid.getError());
        assertEquals("bad k", invalid.getMessage());

        ServerResponse ok = answer(200, "{\"error\":0,\"message\":\"\",\"method\":\"send_report\","
                + "\"apps\":[" + avgApp("p.one", "One", true) + "," + avgApp("p.bad", "Bad", false)
                + "," + avgApp("p.two", null, true) + "],\"devices\":[{\"model\":\"M\",\"voltage\":3.9,"
                + "\"app_count\":7,\"stat_count\":2,\"temperature\":301,\"timelife\":36000000}]}");
        assertEquals(ServerResponse.RESPONSE_OK, ok.getError());
        // p.bad lacks usage_wifi_running and is dropped. p.two has no name and takes its package
        // as mName. The 2.5 full wake lock value is read as a float, without truncation.
        assertEquals(2, ok.getApps().size());
        assertEquals("One", ok.getApps().get(0).mName);
        assertEquals(2.5f, ok.getApps().get(0).mUsageFullWakelock, 0f);
        assertEquals(4, ok.getApps().get(0).mStatCount);
        assertEquals("p.two", ok.getApps().get(1).mName);
        assertEquals(1, ok.getDevices().size());
        assertEquals(36_000_000f, ok.getDevices().get(0).mTimelife, 0f);
    }
}
