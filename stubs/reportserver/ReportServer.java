/*
 * Stands in for the maker's report server, which can't be had. It takes the send_report POST that
 * BattrAPI makes, keeps every accepted report in memory, and answers with averages computed from
 * the reports it has received, in the form BattrAPI.convertServerResponse, AvgApp.fromJson and
 * AvgDevice.fromJson read. It listens on loopback (127.0.0.1) only.
 */
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportServer {
	private static final String[] APP_FIELDS = { "usage_battery", "usage_cpu", "usage_cpu_foreground",
			"usage_data_received", "usage_data_sent", "usage_gps", "usage_sensor", "usage_wake_lock",
			"usage_full_wake_lock", "usage_window_wake_lock", "usage_wifi_running" };

	private final HttpServer server;
	/** Every accepted json_data object, in the order received. */
	private final List<JSONObject> reports = new ArrayList<JSONObject>();

	private ReportServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	/** Starts a server on 127.0.0.1:port; port 0 picks any free port. */
	public static ReportServer start(int port) throws IOException {
		ReportServer rs = new ReportServer(port);
		rs.server.start();
		return rs;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The URL the app posts to. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/api";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (!path.equals("/api") && !path.equals("/api/")) {
				send(ex, 404, "{\"error\":2,\"message\":\"Not found\",\"method\":\"\"}");
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			send(ex, 200, answer(parseForm(body)));
		} catch (Exception e) {
			send(ex, 500, "{\"error\":100,\"message\":\"Internal error\",\"method\":\"\"}");
		}
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return form;
	}

	private synchronized String answer(Map<String, String> form) throws JSONException {
		String method = form.containsKey("m") ? form.get("m") : "";
		if (!"send_report".equals(method)) return error(method, "Unknown method: " + method);
		String data = form.get("json_data");
		if (data == null || data.isEmpty()) return error(method, "Missing json_data");
		JSONObject report;
		try {
			report = new JSONObject(data);
		} catch (JSONException e) {
			return error(method, "Invalid json_data: " + e.getMessage());
		}
		reports.add(report);

		JSONArray apps = report.optJSONArray("apps");
		Set<String> packages = new LinkedHashSet<String>();
		String model = null;
		JSONObject device = report.optJSONObject("device");
		if (device != null && !device.optString("model").isEmpty()) model = device.optString("model");
		for (int i = 0; apps != null && i < apps.length(); i++) {
			JSONObject app = apps.optJSONObject(i);
			if (app == null) continue;
			if (!app.optString("package").isEmpty()) packages.add(app.optString("package"));
			if (model == null && !app.optString("model").isEmpty()) model = app.optString("model");
		}

		JSONArray avgApps = new JSONArray();
		for (String pkg : packages) avgApps.put(averageApp(pkg));
		JSONArray avgDevices = new JSONArray();
		JSONObject avgDevice = model == null ? null : averageDevice(model);
		if (avgDevice != null) avgDevices.put(avgDevice);

		JSONObject out = new JSONObject();
		out.put("error", 0);
		out.put("message", "Report received");
		out.put("method", method);
		out.put("apps", avgApps);
		out.put("devices", avgDevices);
		return out.toString();
	}

	/** Averages every received report of pkg; pkg occurs in at least the current report. */
	private JSONObject averageApp(String pkg) throws JSONException {
		double[] sums = new double[APP_FIELDS.length];
		int count = 0;
		String name = pkg;
		for (JSONObject report : reports) {
			JSONArray apps = report.optJSONArray("apps");
			for (int i = 0; apps != null && i < apps.length(); i++) {
				JSONObject app = apps.optJSONObject(i);
				if (app == null || !pkg.equals(app.optString("package"))) continue;
				for (int f = 0; f < APP_FIELDS.length; f++) sums[f] += number(app, APP_FIELDS[f]);
				if (!app.optString("name").isEmpty()) name = app.optString("name");
				count++;
			}
		}
		JSONObject avg = new JSONObject();
		avg.put("pkg", pkg);
		avg.put("name", name);
		for (int f = 0; f < APP_FIELDS.length; f++) avg.put(APP_FIELDS[f], sums[f] / count);
		avg.put("stat_count", count);
		return avg;
	}

	/** Averages every received device report of model, or null when there is none. */
	private JSONObject averageDevice(String model) throws JSONException {
		double voltage = 0, temperature = 0, timelife = 0, appCount = 0;
		int count = 0;
		for (JSONObject report : reports) {
			JSONObject device = report.optJSONObject("device");
			if (device == null || !model.equals(device.optString("model"))) continue;
			voltage += number(device, "voltage");
			temperature += number(device, "temperature");
			timelife += number(device, "timelife");
			appCount += number(device, "appcount");
			count++;
		}
		if (count == 0) return null;
		JSONObject avg = new JSONObject();
		avg.put("model", model);
		avg.put("voltage", voltage / count);
		avg.put("app_count", Math.round(appCount / count));
		avg.put("stat_count", count);
		avg.put("temperature", temperature / count);
		avg.put("timelife", timelife / count);
		return avg;
	}

	/** A field as a finite number; missing or unusable values count as 0. */
	private static double number(JSONObject o, String key) {
		double d = o.optDouble(key, 0);
		return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
	}

	private static String error(String method, String message) throws JSONException {
		JSONObject out = new JSONObject();
		out.put("error", 3); // ServerResponse.ERROR_SERVER_INVALID_PARAM
		out.put("message", message);
		out.put("method", method);
		return out.toString();
	}

	public static void main(String[] args) throws IOException {
		ReportServer rs = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Report server listening at " + rs.getUrl());
	}
}
