/*
 * Wraps one float key: an unset key returns the default given, and each setValue is committed
 * synchronously through a fresh editor.
 */
package com.mivavan.common.pref;

import android.content.Context;

public class MCFloatPreference extends MCPreference {

    public MCFloatPreference(Context context, String key) {
        super(context, key);
    }

    public MCFloatPreference(Context context, int keyResId) {
        super(context, keyResId);
    }

    public float getValue(float defaultValue) {
        return mPrefs.getFloat(mKey, defaultValue);
    }

    public void setValue(float value) {
        mPrefs.edit().putFloat(mKey, value).commit();
    }
}
