/*
 * Keeps process-local protection flags and combines them with MonitorRuntime.phase to produce
 * localized status text. text checks the phase first. COOLING shows a countdown to pauseUntilMs,
 * or a wait message once that time has passed, and PAUSING has its own message. Only after that do
 * the reducing and reduced flags apply, and otherwise the result is empty. clear resets all three
 * fields.
 */
package com.galbeno.app.service

import android.content.Context
import android.os.SystemClock
import com.galbeno.app.core.ProtectionPolicy
import com.galbeno.app.ml.ModelCatalog
import com.galbeno.app.ui.AppLanguage
import java.util.Locale

/** Process-local protection state. */
object ProtectionStatus {
    @Volatile var reducing = false
    @Volatile var reduced = false
    @Volatile var pauseUntilMs = 0L

    fun clear() {
        reducing = false
        reduced = false
        pauseUntilMs = 0L
    }

    private fun localize(context: Context, key: String, vararg args: Any): String =
        AppLanguage.text(context, key, *args)

    fun text(context: Context, now: Long = SystemClock.elapsedRealtime()): String = when {
        MonitorRuntime.phase == MonitorRuntime.Phase.COOLING -> {
            // By default, now comes from elapsedRealtime, so pauseUntilMs must use that same
            // clock.
            if (now >= pauseUntilMs) localize(context, "protection_wait_cool")
            else {
                // Rounds up to whole seconds. For example, 1001 ms left gives (1001+999)/1000 = 2,
                // shown as 00:02, and 125000 ms gives 125, shown as 02:05.
                val seconds = ((pauseUntilMs - now).coerceAtLeast(0L) + 999) / 1000
                val time = String.format(
                    Locale.forLanguageTag(AppLanguage.selected(context)),
                    "%02d:%02d",
                    seconds / 60,
                    seconds % 60,
                )
                localize(context, "protection_countdown", time)
            }
        }
        MonitorRuntime.phase == MonitorRuntime.Phase.PAUSING -> localize(context, "protection_pausing")
        reducing -> localize(context, "protection_reducing")
        // Names the lightest model in the catalog.
        reduced -> localize(context, "protection_active_model", ModelCatalog.lightest.name)
        else -> ""
    }

    /**
     * Builds each reason's key from its enum name in lowercase, then joins the texts with " · ".
     */
    fun reasons(context: Context, reasons: Set<ProtectionPolicy.Reason>): String =
        reasons.joinToString(" · ") { localize(context, "protection_reason_${it.name.lowercase(Locale.ROOT)}") }
}
