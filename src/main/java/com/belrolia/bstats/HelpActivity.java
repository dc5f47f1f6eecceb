package com.belrolia.bstats;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Scanner;

/**
 * Shows the help page from its raw resource.
 */
public class HelpActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Scanner page = new Scanner(getResources().openRawResource(R.raw.help), "UTF-8").useDelimiter("\\A");
        WebView web = (WebView) findViewById(R.id.webview);
        web.getSettings().setDefaultTextEncodingName("utf-8");
        web.loadDataWithBaseURL("fake://not/needed", page.hasNext() ? page.next() : "", "text/html", "utf-8", "");
        page.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
