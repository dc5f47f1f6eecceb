/*
 * Starts activities from any Context. openUrl builds a view intent from a URL, and startActivity
 * builds an explicit intent for a class. startMarketAppActivity puts the package name into a
 * string-resource pattern and opens the result as a URL. All three go through start, which adds
 * the flag that non-Activity contexts need.
 */
package com.mivavan.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivavan.common.R;

public class Intents {

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void startActivity(Context context, Class<?> activity) {
        start(context, new Intent(context, activity));
    }

    /**
     * Opens the store page of the package.
     */
    public static void startMarketAppActivity(Context context, String packageName) {
        openUrl(context, context.getString(R.string.common_market_app_pattern, packageName));
    }

    private static void start(Context context, Intent intent) {
        // Android rejects a plain startActivity from a context with no task of its own, such as an
        // application or service context. FLAG_ACTIVITY_NEW_TASK lets the activity open its own
        // task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
