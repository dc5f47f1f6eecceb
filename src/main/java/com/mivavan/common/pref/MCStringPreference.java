/*
 * Gives string access to one key: getValue returns the stored text or else the given default,
 * which may be null, and setValue commits at once.
 */
package com.mivavan.common.pref;

import android.content.Context;

public class MCStringPreference extends MCPreference {

    public MCStringPreference(Context context, String key) {
        super(context, key);
    }

    public MCStringPreference(Context context, int keyResId) {
        super(context, keyResId);
    }

    public String getValue(String defaultValue) {
        return mPrefs.getString(mKey, defaultValue);
    }

    public void setValue(String value) {
        mPrefs.edit().putString(mKey, value).commit();
    }
}
