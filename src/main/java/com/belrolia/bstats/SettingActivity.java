/*
 * Preference screen for the app's settings. Clicks are split between two listeners: the activity
 * itself handles the trusted-apps and reset-statistics entries by object identity, while a
 * separate listener opens help or web pages for the link entries by comparing keys. Resetting
 * statistics goes through a confirmation dialog. In the free build, a change to the leak alert is
 * refused and a pro dialog is shown instead. Paid builds drop the upgrade entry from the main
 * screen.
 */
package com.belrolia.bstats;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.mivavan.common.utils.Intents;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.dialog.ProDialog;
import com.belrolia.bstats.service.BatteryAnalyzer;
import com.belrolia.bstats.util.Config;

public class SettingActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    private Preference mTrustedAppPref, mResetStat, mAppVersion;
    private CheckBoxPreference mDrainingAppDetector;
    /**
     * Dialog ids for showDialog and onCreateDialog; they must stay distinct, because
     * onCreateDialog picks the dialog by id.
     */
    protected static final int DIALOG_CONFIRM_RESET_STAT = 1;
    private static final int DIALOG_GO_PRO = 0;
    
    /**
     * Handles only the link-style entries registered in onCreate. The key is compared against each
     * string resource in turn, and an unmatched key does nothing. Returning true marks the click
     * as handled.
     */
    private Preference.OnPreferenceClickListener mOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            
            if(key.equals(getString(R.string.PREF_KEY_FB))) {
                Intents.openUrl(SettingActivity.this, getString(R.string.facebook_url));
            } else if(key.equals(getString(R.string.PREF_KEY_PLUS))) {
                Intents.openUrl(SettingActivity.this, getString(R.string.plus_url));
            } else if(key.equals(getString(R.string.PREF_KEY_HELP))) {
                Intent intent = new Intent(SettingActivity.this, HelpActivity.class);
                startActivity(intent);
            } else if(key.equals(getString(R.string.PREF_KEY_UPGRADE))) {
                // The market pattern is formatted with the pro package name here, and with this
                // app's own package for the market entry below.
                Intents.openUrl(SettingActivity.this, getString(R.string.common_market_app_pattern, getString(R.string.pro_package)));
            } else if(key.equals(getString(R.string.PREF_KEY_MARKET))) {
                Intents.openUrl(SettingActivity.this, getString(R.string.common_market_app_pattern, getPackageName()));
            } else if(key.equals(getString(R.string.PREF_KEY_WEBSITE))) {
                Intents.openUrl(SettingActivity.this, getString(R.string.website_url));
            }
            return true;
        }
    }; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Each preference found here is used without a null check, so every key looked up in
        // onCreate must exist in R.xml.preferences.
        mTrustedAppPref = findPreference("trusted_apps");
        mTrustedAppPref.setOnPreferenceClickListener(this);
        
        mResetStat = findPreference("reset_stats");
        mResetStat.setOnPreferenceClickListener(this);
        
        mAppVersion = findPreference(getString(R.string.PREF_KEY_VERSION));
        
        // The cast requires the leak alert entry to be a CheckBoxPreference in the XML.
        mDrainingAppDetector = (CheckBoxPreference) findPreference(getString(R.string.leak_alert_key));
        mDrainingAppDetector.setOnPreferenceChangeListener(this);
            
        Preference upgradePref = findPreference(getString(R.string.PREF_KEY_UPGRADE));
        upgradePref.setOnPreferenceClickListener(mOnPreferenceClickListener);
        
        findPreference(getString(R.string.PREF_KEY_FB)).setOnPreferenceClickListener(mOnPreferenceClickListener);
        
        findPreference(getString(R.string.PREF_KEY_PLUS)).setOnPreferenceClickListener(mOnPreferenceClickListener);
        
        findPreference(getString(R.string.PREF_KEY_HELP)).setOnPreferenceClickListener(mOnPreferenceClickListener);

        findPreference(getString(R.string.PREF_KEY_MARKET)).setOnPreferenceClickListener(mOnPreferenceClickListener);
        
        findPreference(getString(R.string.PREF_KEY_WEBSITE)).setOnPreferenceClickListener(mOnPreferenceClickListener);
         
        mAppVersion.setSummary(ExceptionActivity.getAppVersionCode(getPackageName(), this));

        // In paid builds, the upgrade entry is removed from the screen with key main. Any
        // exception, such as a missing or differently typed screen, is ignored and the entry
        // stays.
        if(BattrStatPlusApp.isPaidVersion(this)) {
            try {
                PreferenceScreen ps = (PreferenceScreen) findPreference("main");
                ps.removePreference(upgradePref);
            } catch (Throwable e) {
                
            }
        }
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu selection reaches the superclass.
        return true;
    }

    /**
     * Clears statistics in three steps: it soft-resets aggregated usages in the database, resets
     * the aggregation time in Config, and then clears the drain preferences. commit writes
     * synchronously, so the drain data is gone when this returns.
     */
    @SuppressWarnings("deprecation")
    protected void resetStats() {
        // delete from database
        DbHelper.getInstance(this).softResetAggregationUsages();
        // reset the aggregation time
        Config.get(this).resetAggregationTime();
        
        /* Clear the drain statistics */
        SharedPreferences pref = BatteryAnalyzer.getDrainPreferences(this);
        pref.edit().clear().commit();
    }
        
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds a dialog the first time showDialog is called for each id; ids it does not know go
        // to the superclass.
        Dialog result = null;
        if (id == DIALOG_CONFIRM_RESET_STAT) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.reset_stats_title).setMessage(R.string.reset_stats_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The reset runs only on the positive button; the cancel button just
                            // dismisses the dialog.
                            resetStats();                           
                            dialog.dismiss();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            result = builder.create();
        } else if(id == DIALOG_GO_PRO) {
            result = new ProDialog(this);
        } else {
            result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Compares by identity against the fields set in onCreate; any other preference is still
        // reported as handled.
        if (preference == mTrustedAppPref) {
            Intents.startActivity(this, TrustedAppActivity.class);
        } else if (preference == mResetStat) {
            showDialog(DIALOG_CONFIRM_RESET_STAT);
        }
        
        return true;
    }

    /**
     * Returning false keeps the preference's old value. For the leak alert in the free build, the
     * change is refused and the pro dialog is shown; any other change, and every change in the
     * paid build, is allowed.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean allow = false;
        if(preference == mDrainingAppDetector && !BattrStatPlusApp.isPaidVersion(this)) {
            showDialog(DIALOG_GO_PRO);
        } else {
            allow = true;
        }
        return allow;
    }
}
