package app.widget

import android.content.Context

/**
 * Reads and writes the app's SharedPreferences of the given name; an absent key reads as null, or
 * as 0 for an Int.
 */
open class PrefsStore(context: Context, name: String) {

    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)

    /**
     * Checks contains first, since a stored false and an absent key would both read as false from
     * getBoolean alone.
     */
    fun getBoolean(key: String): Boolean? = if (prefs.contains(key)) prefs.getBoolean(key, false) else null

    /**
     * An absent key and a stored 0 read the same.
     */
    fun getInt(key: String): Int = prefs.getInt(key, 0)

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()
}
