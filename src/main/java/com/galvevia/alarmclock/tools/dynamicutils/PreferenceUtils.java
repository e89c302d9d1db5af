/*
 * Reads and writes one SharedPreferences file, choosing the typed accessor from the runtime type
 * of the default or stored value. init must run before either method, since both use the
 * preferences it opens.
 */
package com.galvevia.alarmclock.tools.dynamicutils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 共享变量管理器：按值的类型读写一个 SharedPreferences 文件
 */
public enum PreferenceUtils {
    INSTANCE;

    private SharedPreferences sharedPreferences;

    public void init(Context context, String name, int mode) {
        sharedPreferences = context.getSharedPreferences(name, mode);
    }

    /**
     * @return 与 defValue 同类型的值
     */
    public Object getSharedPreferenceData(String key, Object defValue) {
        if (defValue instanceof Integer) {
            // The default's type picks the getter: 0 reads an int and 0L reads a long, and reading
            // a stored key with a different type throws ClassCastException.
            return sharedPreferences.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return sharedPreferences.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Long) {
            return sharedPreferences.getLong(key, (Long) defValue);
        } else if (defValue instanceof Float) {
            return sharedPreferences.getFloat(key, (Float) defValue);
        }
        // Every other type falls through to the String getter, including a null default.
        return sharedPreferences.getString(key, (String) defValue);
    }

    public void setSharedPreferenceData(String key, Object value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply writes to disk in the background and reports no failure, but the new value is
        // visible to readers at once.
        editor.apply();
    }
}
