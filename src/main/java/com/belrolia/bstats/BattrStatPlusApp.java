/*
 * Application entry point that starts the leak analyzer when the process starts. It also provides
 * static checks, read from boolean resources, for the build flavour and for ad display, plus a
 * helper that attaches an ad to an activity.
 */
package com.belrolia.bstats;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.belrolia.bstats.service.PowerReceiver;
import com.belrolia.bstats.util.Config;

import org.dalritro.ad.AdUtil;

public class BattrStatPlusApp extends Application {
    public static final boolean DEBUG = false;
    
    public static final void print(Throwable th) {
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        /* Check the leaked apps */
        PowerReceiver.startLeakAnalyzer(this);
    }
    
    public static boolean isXDA(Context context) {
        return context.getResources().getBoolean(R.bool.is_xda);
    }
    
    public static boolean isPaidVersion(Context context) {
        return context.getResources().getBoolean(R.bool.is_paid);
    }
    
    public static boolean hasAds(Context context) {
        return context.getResources().getBoolean(R.bool.has_ads);
    }

    /**
     * Ads are set up only when the has_ads resource is true and Config does not report version 8
     * or older, so the calling activity's layout must contain R.id.ad_container. Both checks are
     * logged at error level on every call.
     */
    public static void setupAd(Activity context) {
        Log.e("Ads", String.format("test: %s %s", hasAds(context), Config.get(context).isVersion8OrOlder()));
        if (hasAds(context) && !Config.get(context).isVersion8OrOlder()) {
            AdUtil.setup(context, R.id.ad_container);
        }        
    }
}
