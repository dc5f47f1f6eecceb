/*
 * Base of the typed preferences: each subclass shares the default SharedPreferences and one fixed
 * key, and adds only typed get and set.
 */
package com.mivavan.common.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * One key of the default shared preferences, the ones the settings screen writes.
 */
abstract class MCPreference {
    final SharedPreferences mPrefs;
    final String mKey;

    MCPreference(Context context, String key) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mKey = key;
    }

    /**
     * Resolves the key's string resource once, at construction, then delegates to the string
     * constructor.
     */
    MCPreference(Context context, int keyResId) {
        this(context, context.getString(keyResId));
    }
}
