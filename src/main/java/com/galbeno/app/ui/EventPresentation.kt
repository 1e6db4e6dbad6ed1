/*
 * Turns stored event entries into display strings: the title, the language keys for the origin and
 * time captions, and a precise localized timestamp.
 */
package com.galbeno.app.ui

import android.content.Context
import com.galbeno.app.core.EventLabel
import com.galbeno.app.data.EventStore
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale

internal object EventPresentation {
    fun title(context: Context, entry: EventStore.Entry): String {
        if (entry.quickReport) return AppLanguage.text(context, "quick_report")
        // Sensitive entries take their title from SoundLabels unless the user labelled them
        // manually.
        if (entry.sensitive && !entry.manual) return SoundLabels.title(context, entry.metadata)
        val raw = entry.metadata.optString(if (entry.manual) "user_label" else "automatic_label")
        // The stored label must match an EventLabel name exactly; any other value, including an
        // empty one, falls back to report_other.
        val key = EventLabel.entries.firstOrNull { it.name == raw }?.let { "label_${it.name.lowercase()}" }
            ?: "report_other"
        return AppLanguage.text(context, key)
    }

    fun originKey(entry: EventStore.Entry) =
        if (entry.quickReport) "event_origin_user" else "event_origin_monitor"

    fun timeTitleKey(entry: EventStore.Entry) =
        if (entry.quickReport) "report_recorded_time" else "event_start_time"

    fun preciseTime(context: Context, epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val language = AppLanguage.selected(context)
        val locale = Locale.forLanguageTag(language)
        // Uses the locale's digits through DecimalStyle and ends with the zone offset. The result
        // is wrapped in left-to-right isolate marks so it keeps its order in right-to-left text.
        val formatter = DateTimeFormatter.ofPattern("uuuu/MM/dd  HH:mm:ss.SSS  xxx", locale)
            .withDecimalStyle(DecimalStyle.of(locale)).withZone(zone)
        return "\u2066${formatter.format(Instant.ofEpochMilli(epochMs))}\u2069"
    }
}
