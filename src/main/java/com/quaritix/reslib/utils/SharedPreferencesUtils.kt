/*
 * Stores and reads single values in one private preferences file. The typed setter or getter is
 * chosen by the runtime type of the value or the default.
 */
package com.quaritix.reslib.utils

import android.content.Context

/**
 * Values are read back with the type of the default.
 */
object SharedPreferencesUtils {

    private const val FILE_NAME = "share_data"

    /**
     * Types other than Boolean, Int, Long and Float are stored as their toString(), and null as an
     * empty string. apply writes to disk asynchronously.
     */
    fun setParam(context: Context?, key: String, value: Any?) {
        val editor = context?.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)?.edit() ?: return
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value?.toString() ?: "")
        }
        editor.apply()
    }

    /**
     * A default of any other type reads a string. If the key holds a value of a different type,
     * the typed getter throws ClassCastException.
     */
    fun getParam(context: Context?, key: String, default: Any): Any? {
        val sp = context?.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE) ?: return default
        return when (default) {
            is Boolean -> sp.getBoolean(key, default)
            is Int -> sp.getInt(key, default)
            is Long -> sp.getLong(key, default)
            is Float -> sp.getFloat(key, default)
            else -> sp.getString(key, default.toString())
        }
    }
}
