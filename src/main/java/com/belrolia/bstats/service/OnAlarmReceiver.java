/*
 * Starts the BatteryAnalyzer service for each alarm broadcast and ignores the broadcast intent's
 * contents.
 */
package com.belrolia.bstats.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the analyzer alarm: starts the periodic analysis.
 */
public class OnAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, BatteryAnalyzer.class));
    }
}
