/*
 * Handles each start on the IntentService worker thread, one at a time, reading the latest battery
 * broadcast and storing it through DbHelper.
 */
package com.belrolia.bstats.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;

import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatteryInfo;

/**
 * Records the current battery state as a battery row, on each power event.
 */
public class PowerService extends IntentService {

    public PowerService() {
        super("PowerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null receiver returns the sticky battery intent without registering anything; a null
        // result means none was available, and nothing is stored.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            DbHelper.getInstance(this).insertBatteryInfo(BatteryInfo.extract(battery));
        }
    }
}
