/*
 * Activity that lets the user edit the power statistics filters. onCreate fills the spinner, seek
 * bar and check boxes from Config, and the seek bar listener keeps the count label in step while
 * dragging. OK writes every control back to Config and returns RESULT_OK, while Cancel closes
 * without saving. App counts move to and from seek bar positions in steps of five, and the top
 * position means all apps.
 */
package com.belrolia.bstats;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrolia.bstats.util.Config;

public class PowerStatFilter extends Activity implements
        android.view.View.OnClickListener, OnSeekBarChangeListener {

    private Spinner mSpinnerSince;
    private CheckBox mCheckSysApps, mCheckSysProc, mCheckUserApps, mCheckShowDetails;
    private SeekBar mSeekAppCount;
    private Config mConf;
    private TextView mTextAppCount;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_power_stat_filter);
        
        // Stretches the window to full width while keeping its height fitted to the content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        mConf = Config.get(this);
        
        mSpinnerSince = (Spinner) findViewById(R.id.spinner_since);
        mSeekAppCount = (SeekBar) findViewById(R.id.seek_app_count);
        mTextAppCount = (TextView) findViewById(R.id.text_app_count);
        mCheckSysProc = (CheckBox) findViewById(R.id.check_sys_proc);
        mCheckSysApps = (CheckBox) findViewById(R.id.check_sys_apps);
        mCheckUserApps = (CheckBox) findViewById(R.id.check_user_apps);
        mCheckShowDetails = (CheckBox) findViewById(R.id.check_show_details);

        /* Load options from preferences */
        mSpinnerSince.setSelection(mConf.getSinceFilter());
        
        // The top position, equal to getAppCountStep, stands for all apps; the positions below it
        // stand for counts of five and up.
        mSeekAppCount.setMax(mConf.getAppCountStep());
        mSeekAppCount.setProgress(appCount2AppIndex(mConf.getAppCount()));
        
        setAppCountText(mSeekAppCount.getProgress());
        
        mCheckSysApps.setChecked(mConf.isSysApp());
        mCheckSysProc.setChecked(mConf.isSysProc());
        mCheckUserApps.setChecked(mConf.isUserApp());
        mCheckShowDetails.setChecked(mConf.isShowDetails());
        
        findViewById(R.id.action_ok).setOnClickListener(this);
        findViewById(R.id.action_cancel).setOnClickListener(this);
        
        mSeekAppCount.setOnSeekBarChangeListener(this);
    }

    /**
     * Label for a seek bar position: the top position shows the all-apps text, and any other
     * position i shows i*5+5, so position 3 reads 20 apps.
     */
    private void setAppCountText(int i) {
        if(i == mConf.getAppCountStep()) {
            mTextAppCount.setText(R.string.stat_show_all_apps);
        } else {
            mTextAppCount.setText(getString(R.string.stat_show_apps, i*5 + 5));
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.action_ok:
            onOk();
            break;
            
        case R.id.action_cancel:
            onCancel();
            break;
        }
    }

    private void onOk() {
        mConf.setSinceFilter(mSpinnerSince.getSelectedItemPosition());
        mConf.setAppCount(appIndex2AppCount(mSeekAppCount.getProgress()));
        mConf.setSysApp(mCheckSysApps.isChecked());
        mConf.setSysProc(mCheckSysProc.isChecked());
        mConf.setUserApp(mCheckUserApps.isChecked());
        mConf.setShowDetails(mCheckShowDetails.isChecked());
        
        setResult(RESULT_OK);
        finish();
    }
    
    /**
     * Inverse of appCount2AppIndex: the top position is saved as -1 and any other as progress*5+5,
     * so position 0 gives 5.
     */
    private int appIndex2AppCount(int progress) {
        return progress == mConf.getAppCountStep() ? -1 : progress*5 + 5;
    }

    /**
     * A negative count, meaning all apps, maps to the top position; any other count maps to
     * count/5-1, so 20 gives 3. Integer division rounds down, so a stored 12 shows position 1 and
     * is saved back as 10.
     */
    private int appCount2AppIndex(int appCount) {
        return appCount < 0 ? mConf.getAppCountStep() : appCount / 5 - 1;
    }

    /**
     * No result is set, so the caller receives the Activity default, RESULT_CANCELED.
     */
    private void onCancel() {
        finish();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        setAppCountText(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        
    }
}
