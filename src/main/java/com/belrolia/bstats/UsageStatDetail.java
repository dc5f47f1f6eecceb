/*
 * Fills a detail screen from the launch intent's extras: a sipper parcel for the name, and two
 * pairs of parallel arrays, types with values and saving keys with saving values, each drawn as
 * label and value rows. Each key is a string resource id, used both as the row's label and to pick
 * its number format. When the entry has a package name, the screen shows the cloud average from
 * the local database and offers trust and report buttons. While resumed, it listens for the cloud
 * update broadcast and re-reads the average when one arrives.
 */
package com.belrolia.bstats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.belrolia.bstats.cloud.AvgApp;
import com.belrolia.bstats.cloud.BattrDataPusher;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.BatterySipperParcel;
import com.belrolia.bstats.model.TrustApp;
import com.belrolia.bstats.util.Util;

/**
 * Details of one usage entry, from the extras UsageStatFragment puts: its figures, the possible
 * savings and, for an app, the cloud average and the trust and report actions.
 */
public class UsageStatDetail extends SherlockActivity implements View.OnClickListener {

    private BatterySipperParcel mSipper;
    /**
     * showCloudAverage only ever makes this visible and never hides it, so a missing average
     * leaves it as the layout has it.
     */
    private TextView mCloud;

    /**
     * Registered only while resumed, so a cloud update re-reads the stored average only while the
     * screen is in front.
     */
    private final BroadcastReceiver mCloudReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showCloudAverage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_stat_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // The sipper extra must be present, since its name and package name are read at once.
        mSipper = extras.getParcelable("sipper");
        ((TextView) findViewById(R.id.text_name)).setText(mSipper.name);

        // values[i] belongs to types[i], so values needs at least as many entries as types; the
        // savings arrays below pair the same way.
        int[] types = extras.getIntArray("types");
        double[] values = extras.getDoubleArray("values");
        ViewGroup list = (ViewGroup) findViewById(R.id.list_values);
        for (int i = 0; i < types.length; i++) {
            addRow(list, types[i], format(types[i], values[i]));
        }
        int[] savingKeys = extras.getIntArray("saving_keys");
        double[] savingValues = extras.getDoubleArray("saving_values");
        list = (ViewGroup) findViewById(R.id.list_savings);
        for (int i = 0; i < savingKeys.length; i++) {
            addRow(list, savingKeys[i], format(savingKeys[i], savingValues[i]));
        }

        mCloud = (TextView) findViewById(R.id.text_cloud);
        // Entries without a package name, such as device components, get no cloud line and no
        // buttons.
        if (!TextUtils.isEmpty(mSipper.defaultPackageName)) {
            showCloudAverage();
            findViewById(R.id.action_trust).setVisibility(View.VISIBLE);
            findViewById(R.id.action_trust).setOnClickListener(this);
            findViewById(R.id.action_report).setVisibility(View.VISIBLE);
            findViewById(R.id.action_report).setOnClickListener(this);
        }
    }

    /**
     * Inflates against list only for its layout parameters, then attaches the row by hand; label
     * is a string resource id.
     */
    private void addRow(ViewGroup list, int label, CharSequence value) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_detail_value, list, false);
        ((TextView) row.findViewById(android.R.id.title)).setText(label);
        ((TextView) row.findViewById(android.R.id.text1)).setText(value);
        list.addView(row);
    }

    /**
     * Each figure in its unit: percent, bytes, a count or a time.
     */
    private CharSequence format(int type, double value) {
        // The key picks the format: R.string.battery with 12.345 gives "12.35%", data keys are cut
        // to whole bytes first, start_count prints 3.0 as "3", and any other key is read as
        // milliseconds, e.g. 65000 gives "1m 5s".
        switch (type) {
        case R.string.battery:
        case R.string.battery_usage:
        case R.string.usage_type_no_coverage:
            return String.format("%.2f%%", value);
        case R.string.usage_type_data_send:
        case R.string.usage_type_data_recv:
        case R.string.saving_network_usage:
            return Util.formatBytes(this, (long) value);
        case R.string.start_count:
            return Long.toString((long) value);
        default:
            return Util.formatElapsedTime(this, value);
        }
    }

    private void showCloudAverage() {
        // Null means no average is stored for this package, and the text is left unchanged.
        AvgApp avg = DbHelper.getInstance(this).getAvgApp(mSipper.defaultPackageName);
        if (avg != null) {
            mCloud.setText(getString(R.string.cloud_average) + ": " + String.format("%.2f%%", avg.mUsageBattery));
            mCloud.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mCloudReceiver, new IntentFilter(BattrDataPusher.ACTION_CLOUD_UPDATE));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mCloudReceiver);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_trust) {
            // Each tap stores a TrustApp built from this entry and confirms with a toast.
            DbHelper.getInstance(this).addTrustApp(TrustApp.from(mSipper));
            Toast.makeText(this, R.string.app_trusted, Toast.LENGTH_SHORT).show();
        } else if (v.getId() == R.id.action_report) {
            // Sends this entry alone; the toast shows at once, not after any upload result.
            BattrDataPusher.uploadData(this, mSipper);
            Toast.makeText(this, R.string.app_reported, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
