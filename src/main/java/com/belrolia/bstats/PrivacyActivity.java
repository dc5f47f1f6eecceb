/*
 * Shows the bundled privacy page in a WebView with Accept and Cancel buttons. Accepting records
 * the choice in Config and returns RESULT_OK; cancelling returns RESULT_CANCELED. The static
 * bindPage reads a raw HTML resource as UTF-8 text and loads it into the given WebView.
 */
package com.belrolia.bstats;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.mivavan.common.utils.LocaleUtil;
import com.belrolia.bstats.util.Config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class PrivacyActivity extends SherlockActivity implements
        View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set, so any locale change is in place when the views and the
        // page are loaded.
        LocaleUtil.setLocale(this);
        
        setContentView(R.layout.activity_privacy);
        
        bindPage(this, R.id.webview, R.raw.privacy);
        
        findViewById(R.id.button_cancel).setOnClickListener(this);
        findViewById(R.id.button_accept).setOnClickListener(this);
    }

    /**
     * Also shows HelpActivity's page.
     */
    static void bindPage(Activity activity, int web, int res) {
        /* Bind the web view to the page content */
        WebView webView = (WebView) activity.findViewById(web);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Loads the HTML as a string rather than from a URL; the declared UTF-8 encoding matches
        // how readRawFile decodes the resource.
        webView.loadDataWithBaseURL("fake://not/needed", readRawFile(activity, res), "text/html", "utf-8", "");

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.button_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if(v.getId() == R.id.button_accept) {
            // The acceptance is saved before finishing, so it is already in Config by the time the
            // caller sees RESULT_OK.
            Config.get(this).setPrivacyAccept(true);
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * readLine strips line ends, so each line is joined with a line break. On any error, returns
     * whatever was read so far, which may be empty.
     */
    private static String readRawFile(Activity activity, int file) {
        /* Read the raw resource as text */
        StringBuffer buff = new StringBuffer("");
            
        try {
            InputStream is = activity.getResources().openRawResource(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            for(;;) {
                String line = br.readLine();
                if(line == null)
                    break;
                buff.append(line).append('\n');
            }
            br.close();
        } catch (Throwable e) {
            BattrStatPlusApp.print(e);
        }
        
        return buff.toString();
    }
}
