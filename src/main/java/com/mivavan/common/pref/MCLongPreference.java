/*
 * Gives long access to one key, plus clearValue, which removes the key so later getValue calls
 * return their default again; every write commits synchronously.
 */
package com.mivavan.common.pref;

import android.content.Context;

public class MCLongPreference extends MCPreference {

    public MCLongPreference(Context context, String key) {
        super(context, key);
    }

    public MCLongPreference(Context context, int keyResId) {
        super(context, keyResId);
    }

    public long getValue(long defaultValue) {
        return mPrefs.getLong(mKey, defaultValue);
    }

    public void setValue(long value) {
        mPrefs.edit().putLong(mKey, value).commit();
    }

    public void clearValue() {
        mPrefs.edit().remove(mKey).commit();
    }
}
