/*
 * Reads and writes SDK values in one private SharedPreferences file: the stored account id, plus
 * any int under a key the caller chooses. Writes use apply, so they are visible in memory at once
 * and reach disk later.
 */
package com.evvodor.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtil {

    private static final String FILE_NAME = "gpassport";
    private static final String KEY_GUMP_ID = "gump_id";

    private final SharedPreferences preferences;

    private PreferencesUtil(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static PreferencesUtil getPreference(Context context) {
        // Every call wraps a new instance, but all instances share the same named file, so a value
        // written through one is read back through any other.
        return new PreferencesUtil(context);
    }

    /**
     * 未保存过时为空串，登录请求仍可带上
     */
    public String getGumpId() {
        return preferences.getString(KEY_GUMP_ID, "");
    }

    public void saveGumpId(String gumpId) {
        preferences.edit().putString(KEY_GUMP_ID, gumpId).apply();
    }

    public int getInt(String key) {
        // A key that was never saved reads as 0; the tests use this for the pending login type.
        return preferences.getInt(key, 0);
    }

    public void saveInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
