package com.galbeno.app.notifications

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.galbeno.app.R
import com.galbeno.app.data.AppSettings
import com.galbeno.app.data.EventStore
import com.galbeno.app.ui.AppLanguage
import com.galbeno.app.ui.EventPresentation
import org.json.JSONObject
import java.util.UUID

/**
 * Alerts for saved events: a notification on the channel the settings choose, and an SMS to the
 * saved number whose per-part results come back through EventSmsReceiver into the event's
 * `alerts.sms` record.
 */
object EventAlerts {
    private const val SOUND_CHANNEL = "event_alert_sound"
    private const val SILENT_CHANNEL = "event_alert_silent"
    private const val TAG = "event_alert"

    /**
     * Persian and Arabic digits become ASCII, spaces, dashes, dots and brackets go, and a leading
     * 00 becomes +. Anything else, or a length outside 5 to 15 digits, gives null. A normalized
     * number normalizes to itself.
     */
    fun normalizeNumber(raw: String): String? {
        val text = raw.trim().map {
            when (it) {
                in '\u06F0'..'\u06F9' -> '0' + (it - '\u06F0')
                in '\u0660'..'\u0669' -> '0' + (it - '\u0660')
                else -> it
            }
        }.filterNot { it == ' ' || it == '-' || it == '.' || it == '(' || it == ')' || it == '\u00A0' }
            .joinToString("")
        val international = text.startsWith("+") || text.startsWith("00")
        val digits = if (text.startsWith("+")) text.drop(1) else if (text.startsWith("00")) text.drop(2) else text
        if (!digits.all { it in '0'..'9' } || digits.length !in 5..15) return null
        return if (international) "+$digits" else digits
    }

    fun channel(settings: AppSettings) = if (settings.eventNotificationSound) SOUND_CHANNEL else SILENT_CHANNEL

    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(SOUND_CHANNEL, AppLanguage.text(context, "event_alert_sound"), NotificationManager.IMPORTANCE_HIGH),
        )
        manager.createNotificationChannel(
            NotificationChannel(SILENT_CHANNEL, AppLanguage.text(context, "event_alert_silent"), NotificationManager.IMPORTANCE_HIGH)
                .apply { setSound(null, null); enableVibration(false) },
        )
    }

    fun canNotify(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /** Removes the posted event alerts, and only those. */
    fun cancelAll(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.activeNotifications.filter { it.tag == TAG }.forEach { manager.cancel(TAG, it.id) }
    }

    fun smsStateKey(state: String) = when (state) {
        "sent", "pending", "disabled", "failed" -> "sms_state_$state"
        "unsupported" -> "sms_unsupported"
        "no_sim" -> "sms_no_sim"
        "permission_missing" -> "sms_permission_missing"
        else -> "sms_state_failed"
    }

    /**
     * Called by EventStore once a monitored event is saved: posts its notification when they are
     * on, and sends the SMS alert when SMS alerts are on with a number.
     */
    fun eventSaved(context: Context, entry: EventStore.Entry) {
        val gateway: SmsGateway = AndroidSmsGateway(context)
        val settings = AppSettings(context)
        val location = entry.metadata.optJSONObject("location")
            ?.let { AppLanguage.coordinates(it.getDouble("latitude"), it.getDouble("longitude")) }
            ?: AppLanguage.text(context, "alert_location_unavailable")
        val body = listOf(
            EventPresentation.title(context, entry),
            EventPresentation.preciseTime(context, entry.epochMs),
            location,
        ).joinToString(" · ")
        val title = AppLanguage.text(context, "event_alert_title")
        if (settings.eventNotifications && canNotify(context)) {
            ensureChannels(context)
            val open = PendingIntent.getActivity(
                context, entry.id.hashCode(),
                // The launcher is MainActivity, which shows the event named by event_id.
                requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
                    .putExtra("event_id", entry.id)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = Notification.Builder(context, channel(settings))
                .setSmallIcon(R.drawable.ic_monitor)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setContentIntent(open)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build()
            context.getSystemService(NotificationManager::class.java).notify(TAG, entry.id.hashCode(), notification)
        }
        val store = EventStore(context)
        if (!settings.smsNotifications || settings.smsNumber.isEmpty()) {
            store.update(entry.id) { it.put("alerts", JSONObject().put("sms", JSONObject().put("state", "disabled"))) }
            return
        }
        val problem = runCatching { gateway.problem() }.getOrDefault("failed")
        if (problem != null) {
            store.update(entry.id) { it.put("alerts", JSONObject().put("sms", JSONObject().put("state", problem))) }
            return
        }
        val attempt = UUID.randomUUID().toString()
        val sent = runCatching {
            val parts = gateway.split("$title: $body")
            store.update(entry.id) {
                it.put("alerts", JSONObject().put("sms", JSONObject().put("state", "pending").put("attempt", attempt)
                    .put("parts", parts.size).put("results", JSONObject())))
            }
            // One PendingIntent per part, each with its own request code so none replaces another.
            val callbacks = parts.indices.map { part ->
                PendingIntent.getBroadcast(
                    context, "$attempt:$part".hashCode(),
                    Intent("com.galbeno.app.SMS_SENT").setClass(context, EventSmsReceiver::class.java)
                        .putExtra("event_id", entry.id).putExtra("attempt", attempt).putExtra("part", part),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT,
                )
            }
            gateway.send(settings.smsNumber, parts, callbacks)
        }
        if (sent.isFailure) store.update(entry.id) { it.optJSONObject("alerts")?.optJSONObject("sms")?.put("state", "failed") }
    }

    /**
     * Records one part's send result for the current attempt: any failure marks the SMS failed, and
     * it counts as sent once every part succeeded.
     */
    fun recordSmsResult(context: Context, eventId: String, attemptId: String, partIndex: Int, resultCode: Int) {
        EventStore(context).update(eventId) { metadata ->
            val sms = metadata.optJSONObject("alerts")?.optJSONObject("sms") ?: return@update
            if (sms.optString("attempt") != attemptId || sms.optString("state") != "pending") return@update
            val results = sms.optJSONObject("results") ?: JSONObject().also { sms.put("results", it) }
            results.put(partIndex.toString(), resultCode)
            sms.put("state", when {
                resultCode != Activity.RESULT_OK -> "failed"
                results.length() >= sms.optInt("parts", 1) -> "sent"
                else -> "pending"
            })
        }
    }
}
