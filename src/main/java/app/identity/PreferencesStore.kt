/*
 * Thin wrapper over SharedPreferences. Writes use apply, so they are queued asynchronously, and a
 * missing string reads back as an empty string.
 */
package app.identity

import android.content.SharedPreferences

class PreferencesStore(val preferences: SharedPreferences) {

    fun setNfcAvailable(isAvailable: Boolean) {
        preferences.edit().putBoolean("key_device_nfc_available", isAvailable).apply()
    }

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun getStringOrEmpty(key: String): String? =
        preferences.getString(key, "")
}
