/*
 * Static helpers shared by the screens: durations and byte sizes as text, a battery reading as a
 * status label, and intents or URL openings for outside screens.
 */
package com.belrolia.bstats.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.text.format.Formatter;

import com.belrolia.bstats.R;
import com.belrolia.bstats.model.BatteryInfo;
import com.mivavan.common.utils.Intents;

public class Util {

    /**
     * Milliseconds as "1d 2h 3m 4s", leaving out the leading units that are zero.
     */
    public static String formatElapsedTime(Context context, double millis) {
        // Fractions of a second are dropped and seconds always print, while inner zero units still
        // show: 90061000 ms gives "1d 1h 1m 1s", 86405000 ms gives "1d 0h 0m 5s", and 5400 ms
        // gives "5s".
        long seconds = (long) (millis / 1000);
        // Hours and minutes are taken modulo 24 and 60, so each unit holds only what the larger
        // unit leaves over.
        long days = seconds / 86400, hours = seconds / 3600 % 24, minutes = seconds / 60 % 60;
        StringBuilder b = new StringBuilder();
        if (days > 0) {
            b.append(days).append("d ");
        }
        if (days > 0 || hours > 0) {
            b.append(hours).append("h ");
        }
        if (days > 0 || hours > 0 || minutes > 0) {
            b.append(minutes).append("m ");
        }
        return b.append(seconds % 60).append("s").toString();
    }

    public static String formatBytes(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    /**
     * Charging, discharging, not charging, full or unknown, with AC or USB when plugged.
     */
    public static String getBatteryStatus(Resources res, BatteryInfo info) {
        int status;
        // Any value outside the four known statuses falls to the unknown label.
        switch (info.status) {
        case BatteryManager.BATTERY_STATUS_CHARGING:
            status = R.string.battery_status_charging;
            break;
        case BatteryManager.BATTERY_STATUS_DISCHARGING:
            status = R.string.battery_status_discharging;
            break;
        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
            status = R.string.battery_status_not_charging;
            break;
        case BatteryManager.BATTERY_STATUS_FULL:
            status = R.string.battery_status_full;
            break;
        default:
            status = R.string.battery_status_unknown;
        }
        String text = res.getString(status);
        // Only AC and USB add a suffix, so charging on AC reads as the charging label, a space,
        // then the AC label; unplugged or any other plug value leaves the text alone.
        if (info.plugged == BatteryManager.BATTERY_PLUGGED_AC) {
            text += " " + res.getString(R.string.battery_status_ac);
        } else if (info.plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            text += " " + res.getString(R.string.battery_status_usb);
        }
        return text;
    }

    /**
     * The system's battery use screen, which draws the charge graph.
     */
    public static Intent generateChargeGraphIntent(Activity activity) {
        // Built from the action alone, it opens the platform's battery usage summary.
        return new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
    }

    /**
     * Opens the report site's page of devices.
     */
    public static void openWebApp(Context context) {
        Intents.openUrl(context, context.getString(R.string.web_app_url));
    }

    public static boolean isWifiOnly(Context context) {
        // A device without the telephony feature counts as Wi-Fi only.
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
