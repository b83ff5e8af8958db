/*
 * Persists push state in a private SharedPreferences file: the activation flag, device identifier,
 * token and environment. Each setter writes asynchronously with apply, and every getter supplies a
 * default when its key is absent.
 */
package com.renlazo.push.store

import android.content.Context
import android.content.SharedPreferences

import com.renlazo.push.setting.BuildFlavor

class BitsPushStore(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences("BitsPushStore",  Context.MODE_PRIVATE)

    fun setActivated(isActivated: Boolean) {
        preferences.edit().putBoolean("IS_ACTIVATED", isActivated).apply()
    }

    fun isActivated(): Boolean {
        // Returns false until setActivated(true) has been written, so a fresh install counts as
        // not activated.
        return preferences.getBoolean("IS_ACTIVATED", false)
    }

    fun setDeviceId(deviceIdentifier: String?) {
        preferences.edit().putString("IDENTIFIER", deviceIdentifier).apply()
    }

    fun getDeviceId() : String? {
        return preferences.getString("IDENTIFIER", null)
    }

    fun setToken(token: String?) {
        preferences.edit().putString("TOKEN", token).apply()
    }

    fun getToken() : String? {
        return preferences.getString("TOKEN", null)
    }

    fun setEnvironment(buildFlavor: BuildFlavor) {
        // The flavor is stored as its enum ordinal, so reordering the BuildFlavor constants
        // changes which flavor a saved value maps to.
        preferences.edit().putEnum("ENVIRONMENT", buildFlavor).apply()
    }

    fun getEnvironment() : BuildFlavor {
        val ordinal = preferences.getInt("ENVIRONMENT", -1)
        // A missing key reads as -1 and falls back to PROD; a stored 1, for example, maps to UAT.
        return if (ordinal >= 0) BuildFlavor.values()[ordinal] else BuildFlavor.getDefaultFlavor()
    }

    private inline fun <reified T : Enum<T>> SharedPreferences.getEnum(key: String, defaultValue: T): T {
        val value = getInt(key, -1)
        return if (value >= 0) enumValues<T>()[value] else defaultValue
    }

    private fun <T : Enum<T>> SharedPreferences.Editor.putEnum(key: String, value: T?) = putInt(key, value?.ordinal ?: -1)
}
