/*
 * Reacts to power and lifecycle broadcasts. Plug, unplug, battery-low and battery-okay all start
 * PowerService. Boot and shutdown store a BatteryInfo event row, and boot also arms the repeating
 * alarm. The alarm's PendingIntent targets OnAlarmReceiver. The activate and deactivate actions,
 * sent by the two static helpers, reschedule or cancel that alarm, because every call rebuilds an
 * equal PendingIntent that AlarmManager treats as the same alarm.
 */
package com.belrolia.bstats.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatteryInfo;
import com.belrolia.bstats.util.Config;

/**
 * Receives power related broadcasts and schedules the leak analyzer.
 */
public class PowerReceiver extends BroadcastReceiver {

  /**
   * Broadcast a request to schedule the leak analyzer.
   * @param context app context
   */
  public static void startLeakAnalyzer(Context context) {
    Intent intent = new Intent(ACTION_ACTIVATE_ANALIZER);
    context.sendBroadcast(intent);
  }

  /**
   * Broadcast a request to cancel the leak analyzer.
   * @param context app context
   */
  public static void stopLeakAnalyzer(Context context) {
    Intent intent = new Intent(ACTION_DEACTIVATE_ANALIZER);
    context.sendBroadcast(intent);
  }

  /** {@inheritDoc} */
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
        context.startService(new Intent(context, PowerService.class));
      } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
        context.startService(new Intent(context, PowerService.class));
      } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
        context.startService(new Intent(context, PowerService.class));
      } else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
        context.startService(new Intent(context, PowerService.class));
      } else if (ACTION_DEACTIVATE_ANALIZER.equals(action)) {
        deactivateLeakAnalyzer(context);
      } else if (ACTION_ACTIVATE_ANALIZER.equals(action)) {
        // Cancels before arming, so the new schedule starts counting from now.
        deactivateLeakAnalyzer(context);
        activateLeakAnalyzer(context);
      } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
        insertBatterySysEvent(context, BatteryInfo.TYPE_SYSEVENT_BOOT_COMPLETED);
        // AlarmManager alarms do not survive a reboot, so boot arms the analyzer again.
        activateLeakAnalyzer(context);
      } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
        insertBatterySysEvent(context, BatteryInfo.TYPE_SYSEVENT_SHUTDOWN);
      }
    }
  }

  private void insertBatterySysEvent(Context context, int type) {
    // Only type and created are set. Every reading field stays at its default.
    BatteryInfo bi = new BatteryInfo();
    bi.type = type;
    bi.created = System.currentTimeMillis();
    DbHelper.getInstance(context).insertBatteryInfo(bi);
  }

  private void deactivateLeakAnalyzer(Context context) {
    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pi = createLeakAnalyzerPI(context);
    mgr.cancel(pi);
  }

  private void activateLeakAnalyzer(Context context) {
    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pi = createLeakAnalyzerPI(context);
    long frequency = Config.get(context).getAnalysisFrequency();
    // The first run comes after half the frequency, then one every frequency milliseconds of
    // elapsed time. For example, 3,600,000 gives a first run after 30 minutes. ELAPSED_REALTIME
    // does not wake the device, so a run that falls due during sleep fires at the next wake.
    mgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + frequency/2, Config.get(context)
            .getAnalysisFrequency(), pi);
  }

  private PendingIntent createLeakAnalyzerPI(Context context) {
    Intent i = new Intent(context, OnAlarmReceiver.class);
    // Request code 0 and no flags mean each call returns a PendingIntent matching the existing
    // one. That match is what lets cancel and setRepeating find the same alarm.
    return PendingIntent.getBroadcast(context, 0, i, 0);
  }

  private final static String ACTION_ACTIVATE_ANALIZER = "com.belrolia.action.ACTIVATE_ANALYZER";

  private final static String ACTION_DEACTIVATE_ANALIZER = "com.belrolia.action.DEACTIVATE_ANALYZER";
}
