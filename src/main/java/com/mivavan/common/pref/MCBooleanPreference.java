/*
 * Reads and writes one boolean under its key; getValue returns the given default when the key is
 * unset, and setValue commits synchronously before it returns.
 */
package com.mivavan.common.pref;

import android.content.Context;

public class MCBooleanPreference extends MCPreference {

    public MCBooleanPreference(Context context, String key) {
        super(context, key);
    }

    public MCBooleanPreference(Context context, int keyResId) {
        super(context, keyResId);
    }

    public boolean getValue(boolean defaultValue) {
        return mPrefs.getBoolean(mKey, defaultValue);
    }

    public void setValue(boolean value) {
        mPrefs.edit().putBoolean(mKey, value).commit();
    }
}
