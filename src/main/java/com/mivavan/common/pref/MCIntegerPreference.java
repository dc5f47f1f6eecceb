/*
 * Gives typed int access to one key; a missing key yields the default, while a stored value of
 * another type makes getInt throw ClassCastException.
 */
package com.mivavan.common.pref;

import android.content.Context;

public class MCIntegerPreference extends MCPreference {

    public MCIntegerPreference(Context context, String key) {
        super(context, key);
    }

    public MCIntegerPreference(Context context, int keyResId) {
        super(context, keyResId);
    }

    public int getValue(int defaultValue) {
        return mPrefs.getInt(mKey, defaultValue);
    }

    public void setValue(int value) {
        mPrefs.edit().putInt(mKey, value).commit();
    }
}
