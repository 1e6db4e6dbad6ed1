/*
 * Runs EventStore under Robolectric with the app's settings, notification and SMS services. Saving
 * a CompletedClip writes a WAV file and JSON metadata and posts a notification. When texting is
 * on, it also sends a multipart SMS, and the sent broadcasts for its parts later settle the
 * alerts.sms state. Other tests cover relabelling, zip export, deletion and recovery of a
 * checkpoint left by another process. Settings written in a test stay in force for its later
 * saves, so the order of changes matters.
 */
package com.galbeno.app.data

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.SmsManager
import com.galbeno.app.core.CompletedClip
import com.galbeno.app.core.Detection
import com.galbeno.app.core.EventContext
import com.galbeno.app.core.EventLabel
import com.galbeno.app.core.GeoFix
import com.galbeno.app.notifications.EventSmsReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSubscriptionManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = EventStore(app)
    private val settings = AppSettings(app)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Each call gets a fresh random id unless one is passed. The audio is a sawtooth from −100 to
     * 99, and the fixed EXPLOSION detection and GPS fix feed the metadata checked below.
     */
    private fun clip(id: String = UUID.randomUUID().toString(), samples: Int = 16_000) = CompletedClip(
        EventContext(
            id, Detection(EventLabel.EXPLOSION, 0.9f, 32_000L, "acoustic_ensemble_v2", "test", "first_accepted_window_end"),
            1_700_000_000_000L, 5_000L,
            GeoFix(35.7, 51.4, 12f, 1_699_999_999_000L, 4_000L, "gps", false, -1_000L), "available",
        ),
        ShortArray(samples) { (it % 200 - 100).toShort() }, 16_000, 0, true, false, null,
    )

    /**
     * Reads the SMS record from the event's metadata. It throws if the event or the record is
     * missing.
     */
    private fun sms(id: String) = store.get(id)!!.metadata.getJSONObject("alerts").getJSONObject("sms")

    @Before
    fun phone() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SEND_SMS)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        // Subscription 1 is made the default, so the SmsManager for subscription 1 shadowed below
        // is the one that records the send.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
    }

    @Test
    fun savedClipBecomesAnEventThatNotifiesAndTextsOnlyWhenOn() {
        // Texting needs both a number and the switch on.
        settings.smsNumber = "+989121234567"
        settings.smsNotifications = true
        val sent = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1))
        val saved = clip()
        store.save(saved)

        val entry = store.get(saved.context.id)!!
        // 44-byte WAV header plus 16,000 samples × 2 bytes each = 32,044 bytes.
        assertEquals(44L + 32_000L, store.audioFile(entry.id).length())
        assertEquals("EXPLOSION", entry.metadata.getString("automatic_label"))
        assertEquals(35.7, entry.metadata.getJSONObject("location").getDouble("latitude"), 0.0)
        // 16,000 samples came out as exactly one second.
        assertEquals(1.0, entry.metadata.getDouble("actual_duration_seconds"), 0.0)
        assertEquals(1, store.count())
        // Its clip is shared through the app's provider under the name EventAudioShare gives it.
        val shared = app.contentResolver.openInputStream(
            ReportMediaProvider.audioUri(app, entry.id, EventAudioShare.fileName(entry.uniqueName)),
        )!!.use { it.readBytes() }
        assertEquals(store.audioFile(entry.id).length(), shared.size.toLong())
        val notification = notifications.allNotifications.single()
        // The notification's tap intent carries the event id as "event_id".
        assertEquals(entry.id, shadowOf(notification.contentIntent).savedIntent.getStringExtra("event_id"))
        // The alert text runs over one SMS, so it goes in parts, each with its own callback.
        val message = sent.lastSentMultipartTextMessageParams
        assertEquals("+989121234567", message.destinationAddress)
        // The coordinates are written with six decimals.
        assertTrue(message.parts.joinToString("").contains("35.700000, 51.400000"))
        assertEquals(message.parts.size, message.sentIntents.distinct().size)
        // The state stays pending until the sent broadcasts come back, as the next test shows.
        assertEquals("pending", sms(entry.id).getString("state"))

        settings.eventNotifications = false
        settings.smsNotifications = false
        sent.clearLastSentMultipartTextMessageParams()
        val quiet = clip()
        store.save(quiet)
        // With event notifications off, the second save posts nothing, so the count stays at one.
        assertEquals(1, notifications.allNotifications.size)
        assertNull(sent.lastSentMultipartTextMessageParams)
        // With texting off, the state is recorded as disabled rather than left out.
        assertEquals("disabled", sms(quiet.context.id).getString("state"))
    }

    @Test
    fun smsSentBroadcastsSettleTheEventsSmsState() {
        settings.smsNumber = "+989121234567"
        settings.smsNotifications = true
        val sent = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1))
        // The phone's SMS service reports each part by sending its PendingIntent with a result code.
        fun deliver(id: String, lastResult: Int) {
            // Every part but the last reports RESULT_OK, and the last carries the result under
            // test.
            val callbacks = sent.lastSentMultipartTextMessageParams.sentIntents
            callbacks.forEachIndexed { part, callback ->
                val result = if (part == callbacks.lastIndex) lastResult else Activity.RESULT_OK
                // An ordered broadcast with a result code, the way the framework returns a sent
                // callback.
                app.sendOrderedBroadcast(shadowOf(callback).savedIntent, null, null, null, result, null, null)
                // The receiver records the result on its own worker.
                repeat(500) { if (sms(id).getJSONObject("results").length() <= part) { ShadowLooper.idleMainLooper(); Thread.sleep(20) } }
                // The overall state does not settle before the last part's result.
                if (part < callbacks.lastIndex) assertEquals("pending", sms(id).getString("state"))
            }
        }
        val ok = clip().also(store::save)
        deliver(ok.context.id, Activity.RESULT_OK)
        // All parts OK gives sent, while a generic failure on the last part gives failed.
        assertEquals("sent", sms(ok.context.id).getString("state"))
        val failed = clip().also(store::save)
        deliver(failed.context.id, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        assertEquals("failed", sms(failed.context.id).getString("state"))
    }

    @Test
    fun relabelDeleteDeleteAllAndExportWorkOnStoredEvents() {
        val first = clip().also(store::save).context.id
        val second = clip().also(store::save).context.id
        // A user label sets the manual flag, and relabelling to null clears it again.
        store.relabel(first, EventLabel.DRONE)
        assertTrue(store.get(first)!!.manual)
        assertEquals("DRONE", store.get(first)!!.metadata.getString("user_label"))
        store.relabel(first, null)
        assertFalse(store.get(first)!!.manual)

        val zip = ByteArrayOutputStream().also { store.export(first, it) }
        val names = ZipInputStream(zip.toByteArray().inputStream()).use { input ->
            generateSequence { input.nextEntry?.name }.toList()
        }
        // The zip holds exactly the metadata and then the audio, in that order, both named by
        // nameFor(id).
        assertEquals(listOf("${EventStore.nameFor(first)}.json", "${EventStore.nameFor(first)}.wav"), names)

        store.delete(second)
        assertNull(store.get(second))
        assertFalse(store.audioFile(second).exists())
        // deleteAll returns how many it removed: only the first event is left once the second is
        // deleted.
        assertEquals(1, store.deleteAll())
        assertEquals(0, store.count())
    }

    @Test
    fun recoverPendingTurnsALeftOverCheckpointIntoOneEvent() {
        // 8,000 samples is half a second, which the duration and file-size checks below rely on.
        val left = clip(samples = 8_000)
        // A checkpoint written by an earlier process, which stamped it with its own owner.
        val metadata = JSONObject().put("id", left.context.id).put("event_epoch_ms", 1_700_000_000_000L)
            .put("automatic_label", "EXPLOSION")
        // Written straight into events/pending under noBackupFilesDir, where recoverPending finds
        // it.
        PendingAudioJournal(File(app.noBackupFilesDir, "events/pending"), "earlier-process")
            .checkpoint(left.context.id, metadata, left.pcm)
        // This process's own checkpoint is not recovered.
        store.checkpoint(clip())

        store.recoverPending()
        // A second recovery must not add a duplicate, so exactly one event remains.
        store.recoverPending()
        val entry = store.list().single()
        assertEquals(left.context.id, entry.id)
        assertTrue(entry.metadata.getBoolean("recovered_from_checkpoint"))
        assertEquals(0.5, entry.metadata.getDouble("actual_duration_seconds"), 0.0)
        // 44 header bytes plus 8,000 samples × 2 = 16,044 bytes.
        assertEquals(44L + 16_000L, store.audioFile(entry.id).length())
    }
}
