/*
 * Captures a timestamp that pairs the UTC wall clock with the monotonic elapsed-realtime clock and
 * an optional boot count, writes it to JSON and parses it back. The keys that json writes are the
 * keys that read expects.
 */
package com.galbeno.app.data

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import com.galbeno.app.core.RecordedTime
import java.time.Instant
import org.json.JSONObject

/** Records the wall clock and monotonic clock as separate measurements. */
object AndroidTime {
    fun capture(context: Context): RecordedTime {
        // The wall-clock read is bracketed by two monotonic reads so the monotonic value can be
        // matched to the moment of the wall-clock read.
        val elapsedBefore = SystemClock.elapsedRealtimeNanos()
        val utc = Instant.now()
        val elapsedAfter = SystemClock.elapsedRealtimeNanos()
        // If the boot count cannot be read, it is stored as null rather than failing the capture.
        val bootCount = runCatching {
            Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT)
        }.getOrNull()

        // Uses the midpoint of the bracket: before 1000 and after 1400 give 1200, with a span of
        // 400.
        return RecordedTime(
            epochSecond = utc.epochSecond,
            nano = utc.nano,
            elapsedRealtimeNanos = elapsedBefore + (elapsedAfter - elapsedBefore) / 2,
            clockReadSpanNanos = elapsedAfter - elapsedBefore,
            bootCount = bootCount
        )
    }

    fun json(time: RecordedTime): JSONObject = JSONObject().apply {
        put("unix_epoch_seconds", time.epochSecond)
        put("nanosecond_of_second", time.nano)
        put("utc", time.instant.toString())
        // Absent values are written as JSON null, and read turns them back into null.
        put("elapsed_realtime_nanos", time.elapsedRealtimeNanos ?: JSONObject.NULL)
        put("clock_read_span_nanos", time.clockReadSpanNanos ?: JSONObject.NULL)
        put("boot_count", time.bootCount ?: JSONObject.NULL)
        put("clock", "android_system_wall_clock_and_elapsed_realtime")
        put("precision_is_not_accuracy", true)
    }

    /**
     * Returns null for null input, or when a required field is missing or mistyped.
     */
    fun read(json: JSONObject?): RecordedTime? {
        if (json == null) return null
        return runCatching {
            RecordedTime(
                epochSecond = json.getLong("unix_epoch_seconds"),
                nano = json.getInt("nanosecond_of_second"),
                elapsedRealtimeNanos = if (json.isNull("elapsed_realtime_nanos")) null else json.getLong("elapsed_realtime_nanos"),
                clockReadSpanNanos = if (json.isNull("clock_read_span_nanos")) null else json.getLong("clock_read_span_nanos"),
                bootCount = if (json.isNull("boot_count")) null else json.getInt("boot_count")
            )
        }.getOrNull()
    }
}
