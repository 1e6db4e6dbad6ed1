/*
 * Chooses the UI language from a saved preference or the device locales, and looks up strings
 * through a context forced to that locale. Every lookup reads the preference again, so a saved
 * change applies to the next call.
 */
package com.galbeno.app.ui

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import java.util.Locale

object AppLanguage {
    val codes = listOf("fa", "ar", "en")
    val names = listOf("فارسی", "العربية", "English")

    /**
     * A UiFailure shows its own key's text. Any other error is logged, and its message is shown
     * only when it exactly equals a known localized string.
     */
    fun errorDetail(context: Context, error: Throwable): String {
        (error as? UiFailure)?.let { return text(context, it.key) }
        // Log the raw cause for debugging, but only show the user a known localized message.
        Log.e("AvaBan", "Operation failed", error)
        val localized = wrap(context)
        val known = TextIds.all.values
            .asSequence()
            .map { localized.getString(it) }
            .firstOrNull { !it.contains('%') && (it == error.message) }
        return known ?: text(context, "error_retry")
    }

    /**
     * The LTR isolate marks U+2066 and U+2069 keep the pair left-to-right inside Persian or Arabic
     * text, and Locale.US keeps ASCII digits and a dot separator.
     */
    fun coordinates(latitude: Double, longitude: Double): String =
        "\u2066%.6f, %.6f\u2069".format(Locale.US, latitude, longitude)

    fun selected(context: Context): String {
        val saved = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("language", null)
        // A saved code outside the supported list is ignored rather than returned.
        if (saved in codes) return saved!!

        val locales = context.resources.configuration.locales
        for (index in 0 until locales.size()) {
            val language = locales[index].language
            if (language in codes) return language
        }
        // English is used only when no device locale matches a supported code.
        return "en"
    }

    fun chosen(context: Context): Boolean =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).contains("language")

    fun save(context: Context, code: String) {
        // Throws IllegalArgumentException for an unsupported code, so the preference only ever
        // holds a listed code.
        require(code in codes)
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit().putString("language", code).apply()
    }

    fun wrap(context: Context): Context {
        val locale = Locale.forLanguageTag(selected(context))
        val configuration = Configuration(context.resources.configuration).apply {
            setLocale(locale)
            // The layout direction is also set, so Persian and Arabic lay out right-to-left.
            setLayoutDirection(locale)
        }
        return context.createConfigurationContext(configuration)
    }

    fun text(context: Context, key: String, vararg args: Any): String {
        val localized = wrap(context)
        // Throws IllegalArgumentException for any key missing from TextIds.
        val id = requireNotNull(TextIds.all[key]) { "Missing translation key: $key" }
        return localized.getString(id, *args)
    }
}
