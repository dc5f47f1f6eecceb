/*
 * Opens the help page with an up arrow in the action bar; PrivacyActivity's shared binder loads
 * the raw page into the layout's web view.
 */
package com.belrolia.bstats;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Shows the help page from its raw resource, as PrivacyActivity shows its page.
 */
public class HelpActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        PrivacyActivity.bindPage(this, R.id.webview, R.raw.help);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes this screen, and every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
