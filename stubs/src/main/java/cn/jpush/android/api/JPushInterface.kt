// Stand-in for the JPush SDK 3.x (cn.jpush.android.api.JPushInterface): the push service is a host that is not
// rebuilt here. init gives this install a registration id, kept in its preferences.
package cn.jpush.android.api

import android.content.Context
import java.util.UUID

object JPushInterface {
    private const val PREFS = "jpush_stand_in"
    private const val KEY_REGISTRATION_ID = "registration_id"
    var isDebugMode = false
        private set

    @JvmStatic
    fun setDebugMode(debug: Boolean) {
        isDebugMode = debug
    }

    @JvmStatic
    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString(KEY_REGISTRATION_ID, "").isNullOrEmpty()) {
            prefs.edit().putString(KEY_REGISTRATION_ID, UUID.randomUUID().toString().replace("-", "").substring(0, 19)).apply()
        }
    }

    /** The id of this install, "" before init. */
    @JvmStatic
    fun getRegistrationID(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "") ?: ""
}
