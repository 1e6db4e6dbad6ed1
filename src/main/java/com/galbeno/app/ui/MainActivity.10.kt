package com.galbeno.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import com.galbeno.app.core.Coordinates
import com.galbeno.app.core.EventLabel
import com.galbeno.app.data.EventAudioShare
import com.galbeno.app.data.EventStore
import com.galbeno.app.location.LocationSettings
import com.galbeno.app.location.OpeningLocation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

class MainActivity : Activity() {
    private lateinit var store: EventStore
    private lateinit var locationSettings: LocationSettings
    private lateinit var openingLocation: OpeningLocation
    /**
     * One background thread, so store reads, writes and exports run one at a time, in the order
     * they were queued.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var pageGeneration = 0L
    private var player: MediaPlayer? = null
    private var exportId: String? = null
    private var preserveOpeningForChild = false

    private fun shareAudio(id: String) {
        stopPlayback()
        io.execute {
            val result = runCatching { EventAudioShare.chooser(this, id) }
            main.post {
                // The chooser is built off the main thread, so the activity may be gone when the
                // result arrives.
                if (isDestroyed || isFinishing) return@post
                result.onSuccess {
                    // Set before launching so it is already true when this activity pauses;
                    // cleared again if the launch throws.
                    preserveOpeningForChild = true
                    runCatching { startActivity(it) }.onFailure {
                        preserveOpeningForChild = false
                        message(t("share_audio_error"))
                    }
                }.onFailure { message(t("share_audio_error")) }
            }
        }
    }

    private fun play(id: String) {
        try {
            player = MediaPlayer().apply {
                setDataSource(store.audioFile(id).absolutePath)
                setOnPreparedListener { it.start() }
                setOnCompletionListener { stopPlayback() }
                // Returning true marks the error handled, so the completion listener is not also
                // called.
                setOnErrorListener { _, what, extra -> message(t("play_error", "$what / $extra")); stopPlayback(); true }
                prepareAsync()
            }
        } catch (e: Exception) { stopPlayback(); message(t("play_error", AppLanguage.errorDetail(this, e))) }
    }

    private fun stopPlayback() { player?.release(); player = null }

    private fun beginExport(id: String) {
        exportId = id
        preserveOpeningForChild = true
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "application/zip"; putExtra(Intent.EXTRA_TITLE, "${EventStore.nameFor(id)}.zip") }
        startActivityForResult(intent, 102)
    }

    // Request codes: 105 saved report, 103 manual location pick, 102 export target document
    @Deprecated("Platform document picker callback")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        if (code == 105) {
            if (result == RESULT_OK) { message(t("report_saved")); showEvents() }
            return
        }
        if (code == 103) {
            if (result == RESULT_OK && data?.hasExtra("latitude") == true && data.hasExtra("longitude") == true) {
                // A missing extra reads as NaN; anything Coordinates rejects is dropped and the
                // saved location stays as it was.
                runCatching { Coordinates(data.getDoubleExtra("latitude", Double.NaN), data.getDoubleExtra("longitude", Double.NaN)) }.getOrNull()
                    ?.let { locationSettings.saveManual(it); openingLocation.refresh(); notifyLocationModeChanged() }
            }
            // Runs on cancel too, so the location view always reflects the current setting.
            renderLocation()
            return
        }
        if (code == 102 && result == RESULT_OK) {
            val id = exportId ?: return
            val uri = data?.data ?: return
            // Cleared only once a target document exists, so one chosen target yields one export.
            exportId = null
            io.execute {
                // A null stream becomes an error and is reported like any other export failure.
                val result = runCatching { contentResolver.openOutputStream(uri)?.use { store.export(id, it) } ?: error("Output stream unavailable") }
                main.post { if (!isDestroyed) { result.onSuccess { message(t("export_saved")) }.onFailure { message(t("export_error", AppLanguage.errorDetail(this, it))) } } }
            }
        }
    }

    private fun relabel(id: String) {
        val labels = EventLabel.entries
        val options = (labels.map { label(it.name) } + t("remove_label")).toTypedArray()
        showStyled(AlertDialog.Builder(this).setTitle(t("relabel_title")).setItems(options) { _, index ->
            val requestedPage = pageGeneration
            io.execute {
                // The extra "remove" option sits at index labels.size, so getOrNull gives null and
                // the label is cleared.
                val result = runCatching { store.relabel(id, labels.getOrNull(index)) }
                main.post {
                    if (!isDestroyed) {
                        result.onSuccess { if (requestedPage == pageGeneration) showEvent(id) }
                            .onFailure { message(t("label_error", AppLanguage.errorDetail(this, it))) }
                    }
                }
            }
        })
    }

    private fun showPrivacy() {
        showStyled(AlertDialog.Builder(this).setTitle(t("privacy")).setMessage(t("privacy_body")).setPositiveButton(t("close"), null))
    }

    private fun openExternal(intent: Intent) {
        preserveOpeningForChild = true
        runCatching { startActivity(intent) }.onFailure {
            preserveOpeningForChild = false
            message(t("settings_open_error"))
        }
    }

    private fun openSettings() = openExternal(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName")
        )
    )

    private fun message(value: String) = Toast.makeText(this, value, Toast.LENGTH_LONG).show()

    private fun number(value: Double, decimals: Int = 1) = String.format(
        Locale.forLanguageTag(AppLanguage.selected(this)),
        "%.${decimals}f",
        value
    )

    /**
     * A new formatter is made on each call, so no SimpleDateFormat instance is shared.
     */
    private fun formatTime(epoch: Long) = SimpleDateFormat(
        "yyyy/MM/dd HH:mm:ss",
        Locale.forLanguageTag(AppLanguage.selected(this))
    ).format(Date(epoch))

    companion object
}
