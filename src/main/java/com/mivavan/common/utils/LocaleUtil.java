/*
 * Copies the JVM default locale into the context's resource configuration, so later lookups
 * through that Resources object use it.
 */
package com.mivavan.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleUtil {

    /**
     * Applies the device's current locale to the context's resources.
     */
    public static void setLocale(Context context) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.locale = Locale.getDefault();
        // The change only takes effect once updateConfiguration is called with the edited
        // configuration.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
