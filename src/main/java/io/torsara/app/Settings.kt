/*
 * Keeps the receiver's identity, friendly name, autostart, update-check and language choices in a
 * private "receiver" SharedPreferences file. Reads go straight to the prefs, and writes use
 * apply(). The UUID is created on first read and then stays fixed. wrapLocale builds a throwaway
 * Settings from any Context, so the stored language can be applied to that context.
 */
package io.torsara.app

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.provider.Settings.Secure
import io.torsara.domain.ssdp.DeviceUuid
import java.util.Locale
import java.util.UUID

/** Persisted receiver settings. */
internal class Settings(private val appContext: Context) {
    private val prefs: SharedPreferences = appContext.getSharedPreferences("receiver", Context.MODE_PRIVATE)

    /** Stable device-bound UUID, persisted on first read; random when none can be derived. */
    fun uuid(): String {
        // Once stored, this value is returned as is, even if the Android ID later changes.
        prefs.getString(KEY_UUID, null)?.let { return it }
        // When derive yields null, a random "uuid:"-prefixed value is persisted instead.
        val derived = DeviceUuid.derive(androidId())
            ?: "uuid:${UUID.randomUUID()}"
        prefs.edit().putString(KEY_UUID, derived).apply()
        return derived
    }

    /**
     * Any exception from the resolver becomes null rather than propagating.
     */
    private fun androidId(): String? =
        runCatching { Secure.getString(appContext.contentResolver, Secure.ANDROID_ID) }.getOrNull()

    /** The stored friendly name, or the app name when unset or blank. */
    fun friendlyName(): String {
        val appName = appContext.getString(R.string.app_name)
        return prefs.getString(KEY_NAME, null)?.takeIf(String::isNotBlank) ?: appName
    }

    fun setFriendlyName(name: String) {
        val appName = appContext.getString(R.string.app_name)
        // Input is trimmed, and an empty result such as "   " stores the app name.
        prefs.edit().putString(
            KEY_NAME,
            name.trim().takeIf(String::isNotEmpty) ?: appName,
        ).apply()
    }

    var autostart: Boolean
        get() = prefs.getBoolean(KEY_AUTOSTART, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTOSTART, value).apply()

    var updateCheckEnabled: Boolean
        get() = prefs.getBoolean(KEY_UPDATE_CHECK_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_UPDATE_CHECK_ENABLED, value).apply()

    /**
     * 0 until first set, which reads as no check ever recorded.
     */
    var lastUpdateCheckMs: Long
        get() = prefs.getLong(KEY_LAST_UPDATE_CHECK_MS, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_UPDATE_CHECK_MS, value).apply()

    // Only "en" and "zh" are stored; anything else falls back to "zh"
    var language: String
        get() = prefs.getString(KEY_LANGUAGE, "zh") ?: "zh"
        set(value) = prefs.edit().putString(KEY_LANGUAGE, if (value == "en") "en" else "zh").apply()

    /**
     * Saves and returns the new tag: "zh" becomes "en", and any other value becomes "zh".
     */
    fun toggleLanguage(): String = if (language == "zh") "en".also { language = it } else "zh".also { language = it }

    companion object {
        private const val KEY_UUID = "uuid"
        private const val KEY_NAME = "friendly_name"
        private const val KEY_AUTOSTART = "autostart"
        private const val KEY_UPDATE_CHECK_ENABLED = "update_check_enabled"
        private const val KEY_LAST_UPDATE_CHECK_MS = "last_update_check_ms"
        private const val KEY_LANGUAGE = "language"

        /** Wraps [base] with the persisted locale and also makes that locale the default. */
        fun wrapLocale(base: Context): Context {
            val tag = Settings(base).language
            val locale = if (tag == "en") Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE
            // Changes the process-wide default locale, not only the returned context.
            Locale.setDefault(locale)
            // Copies the configuration so the base context's own configuration is left unchanged.
            val config = Configuration(base.resources.configuration)
            config.setLocale(locale)
            return base.createConfigurationContext(config)
        }
    }
}
