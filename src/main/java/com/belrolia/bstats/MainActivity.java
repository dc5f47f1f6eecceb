/*
 * Sets the locale, builds the action bar's drop-down of views and keeps one fragment in the
 * container for the chosen view, either the dashboard or a usage list. The chosen position is
 * saved in Config, so the next launch reopens it unless the intent carries usage_type. Before a
 * usage list is shown, and again after the filter screen returns OK, the shared BatteryStatUtil
 * analyzes with the saved since-filter. The privacy page is started for a result, and any answer
 * but OK ends this activity.
 */
package com.belrolia.bstats;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belrolia.bstats.cloud.BattrDataPusher;
import com.belrolia.bstats.fragment.DashboardFragment;
import com.belrolia.bstats.fragment.UsageStatFragment;
import com.belrolia.bstats.util.BatteryStatUtil;
import com.belrolia.bstats.util.Config;
import com.mivavan.common.utils.LocaleUtil;

/**
 * The launcher: asks for the privacy page until it is accepted, then shows the dashboard or one
 * of the usage lists, chosen from the action bar's list.
 */
public class MainActivity extends SherlockFragmentActivity implements ActionBar.OnNavigationListener {

    /** A shown view that can reload its data. */
    public interface Updatable {
        void update();
    }

    /**
     * Request codes that let onActivityResult tell the privacy answer from the filter answer.
     */
    private static final int REQUEST_PRIVACY = 1;
    private static final int REQUEST_FILTER = 2;
    private static final int MENU_FILTER = 1;
    private static final int MENU_SETTINGS = 2;
    /**
     * Public so other classes can request this dialog by id; onCreateDialog builds it.
     */
    public static final int DIALOG_UPLOAD = 100;

    private Config mConf;
    private Fragment mFragment;
    private int mViewType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleUtil.setLocale(this);
        setContentView(R.layout.activity_main);
        mConf = Config.get(this);

        // An extra usage_type wins over the saved view, e.g. an intent with usage_type 2 opens
        // position 2 whatever was chosen last.
        int type = getIntent().getIntExtra("usage_type", mConf.getViewType());
        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowTitleEnabled(false);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // Positions in R.array.view_types are the view types themselves: they are saved in Config
        // and passed straight to showView.
        ArrayAdapter<CharSequence> views = ArrayAdapter.createFromResource(bar.getThemedContext(),
                R.array.view_types, R.layout.sherlock_spinner_item);
        views.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        bar.setListNavigationCallbacks(views, this);
        // showView runs before the selection is set, so when the navigation callback reports this
        // same position it sees no change and the fragment isn't built twice.
        showView(type);
        bar.setSelectedNavigationItem(type);

        if (!mConf.isPrivacyAccept()) {
            startActivityForResult(new Intent(this, PrivacyActivity.class), REQUEST_PRIVACY);
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Reselecting the shown position does nothing, so neither the fragment nor the analysis is
        // redone.
        if (itemPosition != mViewType) {
            mConf.setViewType(itemPosition);
            showView(itemPosition);
        }
        return true;
    }

    private void showView(int type) {
        mViewType = type;
        if (type == Config.TYPE_DASHBOARD) {
            mFragment = new DashboardFragment();
        } else {
            // Every switch to a list reanalyzes with the saved since-filter before the fragment is
            // made.
            BatteryStatUtil.get(this, null, null).analyze(mConf.getSinceFilter());
            Bundle args = new Bundle();
            args.putInt(UsageStatFragment.USAGE_TYPE, type);
            mFragment = new UsageStatFragment();
            mFragment.setArguments(args);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_FILTER, 0, R.string.filter).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_SETTINGS, 1, R.string.settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_FILTER) {
            startActivityForResult(new Intent(this, PowerStatFilter.class), REQUEST_FILTER);
        } else if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingActivity.class));
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK from the privacy page keeps the app open; back or cancel finishes it.
        if (requestCode == REQUEST_PRIVACY && resultCode != RESULT_OK) {
            finish();
        } else if (requestCode == REQUEST_FILTER && resultCode == RESULT_OK) {
            // reset comes before analyze so the new filter applies to a fresh analysis; the shown
            // fragment, dashboard or list, must implement Updatable or the cast below throws.
            BatteryStatUtil util = BatteryStatUtil.get(this, null, null);
            util.reset();
            util.analyze(mConf.getSinceFilter());
            ((Updatable) mFragment).update();
        }
    }

    /**
     * The upload confirmation that the dashboard's upload button opens.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != DIALOG_UPLOAD) {
            return super.onCreateDialog(id);
        }
        return new AlertDialog.Builder(this).setTitle(R.string.upload).setMessage(R.string.upload_confirm)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button uploads; cancel just dismisses the dialog.
                        BattrDataPusher.uploadData(MainActivity.this);
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();
    }
}
