package com.galbeno.app.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.galbeno.app.calibration.CalibrationSession
import com.galbeno.app.core.EventLabel
import com.galbeno.app.data.AppSettings
import com.galbeno.app.health.HardwareBenchmark
import com.galbeno.app.location.LocationJournal
import com.galbeno.app.location.OpeningLocation
import com.galbeno.app.service.MonitorRuntime
import com.galbeno.app.service.MonitorService
import android.widget.LinearLayout
import java.util.concurrent.Executors

class MainActivity : Activity() {
    private lateinit var appSettings: AppSettings
    private lateinit var body: LinearLayout
    private lateinit var openingLocation: OpeningLocation

    private var eventNotificationPermissionPending = false
    private var initialMicrophonePermissionPending = false
    private var locationPermissionPending = false
    private var permissionPending = false
    private val muted = NightUi.muted
    private val ink = NightUi.ink
    private val danger = NightUi.danger

    private var screen = "home"
    private var pageGeneration = 0L
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private var languageDialog: AlertDialog? = null

    companion object

    private fun chooseMicrophone() {
        if (MonitorRuntime.active) {
            message(t("microphone_stop_hint"))
            return
        }
        val inputs = MicrophoneInputs.list(this)
        val choices = listOf(t("microphone_auto"), t("microphone_system")) +
            inputs.map { MicrophoneInputs.label(this, it) }
        val preferred = appSettings.preferredInput(inputs)
        // The first two choices are the automatic and the system default input.
        val selected = when {
            // A stored choice whose input is no longer listed maps to -1, so no item is checked.
            // Otherwise the input's index is shifted by 2 past the automatic and system entries.
            // For example, the third input becomes choice 4.
            appSettings.hasPreferredInput -> inputs.indexOfFirst { preferred?.id == it.id }
                .takeIf { it >= 0 }
                ?.plus(2)
                ?: -1
            appSettings.systemDefaultInput -> 1
            else -> 0
        }
        AlertDialog.Builder(this)
            .setTitle(t("microphone"))
            .setSingleChoiceItems(choices.toTypedArray(), selected) { dialog, index ->
                if (!MonitorRuntime.active) {
                    // This reverses the +2 offset from above. While monitoring runs, the pick is
                    // ignored, but the dialog still closes and the view re-renders.
                    when (index) {
                        0 -> appSettings.chooseInput(null)
                        1 -> appSettings.chooseSystemInput()
                        else -> inputs.getOrNull(index - 2)?.let(appSettings::chooseInput)
                    }
                }
                dialog.dismiss()
                renderMicrophone()
            }
            .setNegativeButton(t("cancel"), null)
            .showStyled()
    }

    private var continueLocationEnable = false
    private var preserveOpeningForChild = false

    private fun chooseLanguage(first: Boolean) {
        // This keeps repeated triggers from stacking several language dialogs.
        if (languageDialog?.isShowing == true) return
        var selectedLanguage = AppLanguage.codes.indexOf(AppLanguage.selected(this))
        val dialog = AlertDialog.Builder(this)
            .setTitle(t("language_choose"))
            .setSingleChoiceItems(AppLanguage.names.toTypedArray(), selectedLanguage) { _, which ->
                selectedLanguage = which
            }
            .setPositiveButton(t("language_continue")) { _, _ ->
                AppLanguage.save(this, AppLanguage.codes[selectedLanguage])
                // A stored error is replaced with a hint in the newly chosen language and
                // persisted, so the text shown after recreate() matches the language.
                if (MonitorRuntime.lastError != null) {
                    MonitorRuntime.lastError = t("last_error_hint")
                    getSharedPreferences("state", MODE_PRIVATE).edit()
                        .putString("last_error", MonitorRuntime.lastError).apply()
                }
                // On first run, the opening flow continues before the activity is recreated in the
                // new language.
                if (first) startOpeningIfReady()
                recreate()
            }
            .setCancelable(!first)
            .also { builder -> if (!first) builder.setNegativeButton(t("cancel"), null) }
            .create()
        dialog.show()
        dialog.styleActions()
        languageDialog = dialog
    }

    private fun askConsentAndStart() {
        if (CalibrationSession.busy) {
            message(t("cal_busy"))
            return
        }
        if (HardwareBenchmark.running) {
            message(t("model_change_stop"))
            return
        }
        val prefs = getSharedPreferences("consent", MODE_PRIVATE)
        // Once the disclosure has been accepted, the consent dialog is skipped on later starts.
        if (prefs.getBoolean("disclosure_v2", false)) {
            requestPermissionsOrStart()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(t("consent_title")).setMessage(t("consent_body"))
            .setPositiveButton(t("consent_accept")) { _, _ ->
                prefs.edit().putBoolean("disclosure_v2", true).apply()
                requestPermissionsOrStart()
            }
            .setNegativeButton(t("cancel"), null)
            .showStyled()
    }

    private fun requestPermissionsOrStart() {
        val needed = buildList {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                add(Manifest.permission.RECORD_AUDIO)
            }
            if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (needed.isNotEmpty()) {
            // These flags are set before the system permission dialog appears, and renderStatus()
            // shows the pending state meanwhile.
            preserveOpeningForChild = true
            permissionPending = true
            renderStatus()
            requestPermissions(needed.toTypedArray(), 101)
        } else {
            startMonitoring()
        }
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, grants: IntArray) {
        super.onRequestPermissionsResult(code, permissions, grants)
        when (code) {
            101 -> {
                permissionPending = false
                openingLocation.refresh()
                // Only the microphone decides whether monitoring starts. A denied notification
                // permission is caught later by the notification check in startMonitoring().
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startMonitoring()
                } else {
                    AlertDialog.Builder(this).setTitle(t("permissions_title")).setMessage(t("permissions_body"))
                        .setPositiveButton(t("settings")) { _, _ -> openSettings() }
                        .setNegativeButton(t("close"), null).showStyled()
                }
                renderStatus()
            }
            104 -> {
                locationPermissionPending = false
                openingLocation.refresh()
                notifyLocationModeChanged()
                if (continueLocationEnable) finishLocationEnable()
                // This is posted so the next prompt runs after the current permission callback has
                // returned.
                main.post { offerInitialPermissions() }
            }
            // Both request codes share the follow-up and differ only in which pending flag is
            // cleared.
            106, 107 -> {
                if (code == 107) {
                    initialMicrophonePermissionPending = false
                } else {
                    eventNotificationPermissionPending = false
                }
                preserveOpeningForChild = false
                main.post { showOpeningPrompts() }
            }
        }
    }

    private fun startMonitoring() {
        if (CalibrationSession.busy) {
            message(t("cal_busy"))
            return
        }
        if (HardwareBenchmark.running) {
            message(t("model_change_stop"))
            return
        }
        val notifications = getSystemService(NotificationManager::class.java)
        // A muted monitoring channel counts as disabled. If the channel does not exist yet, this
        // check does not block.
        if (!notifications.areNotificationsEnabled() ||
            (notifications.getNotificationChannel("monitoring_v1")?.importance == NotificationManager.IMPORTANCE_NONE)
        ) {
            AlertDialog.Builder(this)
                .setTitle(t("notifications_title")).setMessage(t("notifications_body"))
                .setPositiveButton(t("notification_settings")) { _, _ ->
                    openExternal(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    )
                }
                .setNegativeButton(t("close"), null)
                .showStyled()
            return
        }
        // If a chosen input is no longer available, the user is sent to settings instead of
        // silently recording from another microphone.
        if (appSettings.hasPreferredInput &&
            appSettings.preferredInput(MicrophoneInputs.list(this)) == null
        ) {
            message(t("microphone_missing"))
            showSettings()
            return
        }
        // Playback is stopped before the service takes the microphone.
        stopPlayback()
        // startForegroundService can throw, for example when the platform refuses a foreground
        // start. The failure is shown as a message instead of crashing.
        try {
            startForegroundService(Intent(this, MonitorService::class.java).setAction("com.galbeno.app.START"))
        } catch (error: Exception) {
            message(t("start_error", AppLanguage.errorDetail(this, error)))
        }
    }

    private fun stopMonitoring() {
        startService(Intent(this, MonitorService::class.java).setAction("com.galbeno.app.STOP"))
    }

    private fun showLocationHistory(pageIndex: Int = 0) {
        screen = "location_history"
        page(t("location_history"), t("location_history_hint"))
        // The generation is captured now so that a journal read finishing after the user has left
        // or reopened the page is dropped, not appended to the wrong view.
        val requestedPage = pageGeneration
        body.addView(button(t("back")) { showMonitor() })
        gap()
        // The single-thread executor keeps journal reads and deletes off the main thread and runs
        // them in order.
        io.execute {
            val result = runCatching { LocationJournal(applicationContext).list() }
            main.post {
                // Results are discarded if the activity is gone or pageGeneration has moved on
                // since this page was built.
                if (isDestroyed || requestedPage != pageGeneration) return@post
                result.exceptionOrNull()?.let { error ->
                    body.addView(text(t("read_error", AppLanguage.errorDetail(this, error))))
                }
                result.onSuccess { locations ->
                    body.addView(button(t("location_logs_delete_all")) {
                        AlertDialog.Builder(this)
                            .setTitle(t("location_logs_delete_all"))
                            .setMessage(t("location_logs_delete_confirm"))
                            .setPositiveButton(t("delete")) { _, _ ->
                                io.execute {
                                    val deleted = runCatching {
                                        LocationJournal(applicationContext).deleteAll()
                                    }
                                    main.post {
                                        if (isDestroyed) return@post
                                        deleted.onSuccess {
                                            message(t("location_logs_deleted"))
                                            // After a delete, the list is rebuilt from page 0, but
                                            // only if the user is still on this screen.
                                            if (screen == "location_history") showLocationHistory()
                                        }.onFailure { error ->
                                            message(t("delete_error", AppLanguage.errorDetail(this, error)))
                                        }
                                    }
                                }
                            }
                            .setNegativeButton(t("cancel"), null)
                            .showStyled()
                    }.apply {
                        setTextColor(danger)
                        // Delete-all stays visible but is disabled when there is nothing to
                        // delete.
                        isEnabled = locations.isNotEmpty()
                    })
                    if (locations.isEmpty()) body.addView(text(t("empty_events")))
                    // Entries are shown in pages of 100. For example, pageIndex 2 shows entries
                    // 200 to 299, and a page past the end shows no cards.
                    locations.drop(pageIndex * 100).take(100).forEach { location ->
                        card().apply {
                            gap()
                            addView(text(formatTime(location.optLong("opened_at_epoch_ms")), 16f, ink, true))
                            val coordinates = location.optJSONObject("location")
                            addView(text(locationStatusText(location.optString("location_status")), 14f, muted))
                            if (coordinates != null) addView(
                                text(
                                    "${t(if (coordinates.optString("source") == "manual") "source_manual" else "source_device")}: " +
                                        AppLanguage.coordinates(
                                            coordinates.optDouble("latitude"),
                                            coordinates.optDouble("longitude")
                                        ), 14f
                                )
                            )
                            if (location.optBoolean("location_uncertain")) {
                                addView(text(t("location_uncertain"), 14f, danger))
                            }
                        }
                    }
                    pagination(pageIndex, locations.size) { showLocationHistory(it) }
                }
            }
        }
    }
    /**
     * Names that match no EventLabel fall back to the generic "other" label.
     */
    private fun label(value: String) =
        EventLabel.entries.firstOrNull { it.name == value }
            ?.let { t("label_${it.name.lowercase()}") } ?: t("report_other")

}
