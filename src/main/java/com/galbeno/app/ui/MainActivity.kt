package com.galbeno.app.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.galbeno.app.R
import com.galbeno.app.data.AppSettings
import com.galbeno.app.data.EventStore
import com.galbeno.app.health.DeviceHealth
import com.galbeno.app.health.HardwareBenchmark
import com.galbeno.app.location.LocationSettings
import com.galbeno.app.location.LocationTracker
import com.galbeno.app.location.OpeningLocation
import com.galbeno.app.notifications.EventAlerts
import com.galbeno.app.service.MonitorRuntime
import com.galbeno.app.service.MonitorService
import java.util.ArrayList
import java.util.concurrent.Executors

class MainActivity : Activity() {
    private val bgColor = NightUi.background
    private val cardColor = NightUi.surface
    private val accent = NightUi.accent
    private val muted = NightUi.muted
    private val ink = NightUi.ink
    private val danger = NightUi.danger
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private lateinit var store: EventStore
    private lateinit var appSettings: AppSettings
    private lateinit var locationSettings: LocationSettings
    private lateinit var openingLocation: OpeningLocation
    private var body: LinearLayout? = null
    private var screen = "home"
    private var actionButton: Button? = null
    private var countView: TextView? = null
    private var infoView: TextView? = null
    private var micView: TextView? = null
    private var protectionView: TextView? = null
    private var statusView: TextView? = null
    private var warningView: TextView? = null
    private var locationView: TextView? = null
    private var manualLocationSwitch: Switch? = null
    private var systemLocationSwitch: Switch? = null
    private var exportId: String? = null
    private var warnedOpening: String? = null
    private var healthPanel: HealthPanel? = null
    private var environmentPanel: HomeEnvironmentPanel? = null
    private var locationPreview: LocationMapPreview? = null
    private var languageDialog: AlertDialog? = null
    private var initialModelsDialog: AlertDialog? = null
    private var locationPromptDialog: AlertDialog? = null
    private var locationPromptOpening: String? = null
    private var initialModelDraft: MutableSet<String>? = null
    private var needNewOpening = true
    private var preserveOpeningForChild = false
    private var permissionPending = false
    private var locationPermissionPending = false
    private var initialMicrophonePermissionPending = false
    private var eventNotificationPermissionPending = false
    private var continueLocationEnable = false
    private var player: MediaPlayer? = null
    private var resumed = false
    private var pageGeneration = 0L
    private var lastDeviceEnabled: Boolean? = null
    private var restoreLocationPrompt = false
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            renderMicrophone()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            renderMicrophone()
        }
    }

    // Polls location mode and status every 500 ms while the activity is resumed.
    private val refresh = object : Runnable {
        override fun run() {
            // Returns without reposting, which ends the polling loop until onResume posts it
            // again.
            if (!resumed) return
            if (AppLanguage.chosen(this@MainActivity)) {
                val enabled = LocationTracker.deviceEnabled(this@MainActivity)
                // A null value skips the first comparison, so only a real change after resume
                // refreshes the opening.
                if (lastDeviceEnabled != null && lastDeviceEnabled != enabled) {
                    openingLocation.refresh()
                    notifyLocationModeChanged()
                }
                lastDeviceEnabled = enabled
                openingLocation.syncWarning()
                if (screen == "home") renderStatus()
                if (screen == "health") healthPanel?.refresh()
                renderProtection()
            }
            // Reposts even while no language is chosen, so polling resumes by itself once one is
            // picked.
            main.postDelayed(this, 500)
        }
    }
    private val modelControlSummaries: MutableList<Pair<TextView, String>> = ArrayList()

    private fun t(key: String, vararg args: Any?): String = AppLanguage.text(this, key, *args)

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        store = EventStore(applicationContext)
        appSettings = AppSettings(applicationContext)
        io.execute {
            runCatching { store.recoverPending() }.onFailure { error ->
                main.post {
                    // The post may run after the activity is destroyed.
                    if (!isDestroyed) message(t("read_error", AppLanguage.errorDetail(this, error)))
                }
            }
        }
        locationSettings = LocationSettings(applicationContext)
        openingLocation = OpeningLocation(applicationContext, io) {
            if (!isDestroyed) renderLocation()
        }
        preserveOpeningForChild = saved?.getBoolean("preserve_opening") ?: false
        // A retained non-configuration instance means a configuration change, so the current
        // opening is kept. preserveOpeningForChild, restored from the bundle, also keeps it when
        // the activity is rebuilt while a permission request is open.
        needNewOpening = lastNonConfigurationInstance == null && !preserveOpeningForChild
        warnedOpening = saved?.getString("warned_opening")
        exportId = saved?.getString("export_id")
        initialModelDraft = saved?.getStringArrayList("initial_model_draft")?.toMutableSet()
        locationPromptOpening = saved?.getString("location_prompt_opening")
        restoreLocationPrompt = saved?.getBoolean("location_prompt_showing") ?: false
        locationPermissionPending = saved?.getBoolean("location_permission_pending") ?: false
        initialMicrophonePermissionPending = saved?.getBoolean("initial_microphone_permission_pending") ?: false
        eventNotificationPermissionPending = saved?.getBoolean("event_notification_permission_pending") ?: false
        continueLocationEnable = saved?.getBoolean("continue_location_enable") ?: false
        // Uses the persisted error from an earlier process only as a hint, and only when the
        // runtime holds no error of its own.
        if (MonitorRuntime.lastError == null && getSharedPreferences("state", MODE_PRIVATE).contains("last_error")) {
            MonitorRuntime.lastError = t("last_error_hint")
        }
        MonitorService.ensureChannel(this)
        EventAlerts.ensureChannels(this)
        when (saved?.getString("screen")) {
            "events" -> showEvents()
            "health" -> showHealth()
            "profile" -> showProfile()
            "about" -> showAbout()
            "settings" -> showSettings()
            else -> showMonitor()
        }
        // Runs after the screen is built, so the event view replaces the restored screen.
        intent.getStringExtra("event_id")?.let(::showEvent)
        io.execute {
            HardwareBenchmark.restore(applicationContext)
            val count = store.count()
            main.post {
                MonitorRuntime.recorded = count
                if (!isDestroyed) renderStatus()
            }
        }
        // Registered with the main handler, so renderMicrophone runs on the main thread.
        getSystemService(AudioManager::class.java)
            .registerAudioDeviceCallback(deviceCallback, main)
    }

    @Deprecated("Platform activity configuration retention")
    override fun onRetainNonConfigurationInstance(): Any = true

    override fun onSaveInstanceState(out: Bundle) {
        out.putString("screen", screen)
        out.putString("export_id", exportId)
        out.putString("warned_opening", warnedOpening)
        out.putBoolean("preserve_opening", preserveOpeningForChild)
        initialModelDraft?.let { out.putStringArrayList("initial_model_draft", ArrayList(it)) }
        out.putString("location_prompt_opening", locationPromptOpening)
        out.putBoolean("location_prompt_showing", locationPromptDialog?.isShowing == true)
        out.putBoolean("location_permission_pending", locationPermissionPending)
        out.putBoolean("initial_microphone_permission_pending", initialMicrophonePermissionPending)
        out.putBoolean("event_notification_permission_pending", eventNotificationPermissionPending)
        out.putBoolean("continue_location_enable", continueLocationEnable)
        super.onSaveInstanceState(out)
    }

    private fun startOpeningIfReady() {
        if (!AppLanguage.chosen(this)) return
        // An existing opening is reused unless a new one was requested.
        if (!needNewOpening && locationSettings.openingId != null) {
            openingLocation.refresh()
            return
        }
        // A prompt tied to the previous opening is dropped before a new opening begins.
        locationPromptDialog?.dismiss()
        locationPromptDialog = null
        needNewOpening = false
        openingLocation.begin()
    }

    override fun onStart() {
        super.onStart()
        startOpeningIfReady()
    }

    override fun onResume() {
        super.onResume()
        DeviceHealth.acquire(this, "activity")
        resumed = true
        preserveOpeningForChild = false
        environmentPanel?.setActive(true)
        locationPreview?.setForeground(true)
        lastDeviceEnabled = LocationTracker.deviceEnabled(this)
        notifyLocationModeChanged()
        main.post(refresh)
        // The view is found only when the current page contains it.
        findViewById<TextView>(R.id.sensitive_ignore_summary)?.text =
            t("sensitive_ignore_summary", appSettings.sensitiveIgnoredLabels.size)
        if (!AppLanguage.chosen(this)) {
            chooseLanguage(first = true)
            return
        }
        // Set by the prompt's enable button. finishLocationEnable returns true after opening
        // location settings, so no other prompt is stacked on top of that screen.
        if (continueLocationEnable && !locationPermissionPending && finishLocationEnable()) return
        showOpeningPrompts()
    }

    private fun showOpeningPrompts() {
        if (!resumed || isFinishing || isDestroyed || !AppLanguage.chosen(this)) return
        // Waits for any outstanding permission result before prompting again.
        if (initialMicrophonePermissionPending || eventNotificationPermissionPending || permissionPending) return
        // Model setup always comes before the location prompt and the permission requests.
        if (!appSettings.modelSetupCompleted) {
            showInitialModels()
            return
        }
        if (locationPermissionPending || locationPromptDialog?.isShowing == true) return
        // Nothing is prompted until an opening id exists.
        val opening = locationSettings.openingId ?: return
        if (locationPromptOpening == opening && !restoreLocationPrompt) {
            offerInitialPermissions()
            return
        }
        restoreLocationPrompt = false
        val permission = LocationTracker.hasPermission(this)
        val enabled = LocationTracker.deviceEnabled(this)
        if (permission && enabled) {
            offerInitialPermissions()
            return
        }
        locationPromptOpening = opening
        // For example, permission granted with location off and manual location on gives the
        // "opening_location_off" text, then "opening_location_manual".
        val text = t(
            if (!permission && !enabled) "opening_location_both"
            else if (!permission) "opening_location_permission"
            else "opening_location_off"
        ) + "\n\n" + t(
            if (locationSettings.manualEnabled) "opening_location_manual"
            else "opening_location_optional"
        )
        locationPromptDialog = AlertDialog.Builder(this)
            .setTitle(t("opening_location_title"))
            .setMessage(text)
            .setPositiveButton(t("opening_location_enable")) { _, _ ->
                // Picked up again in onResume once the permission or settings screen returns.
                continueLocationEnable = true
                // Without permission, it is requested first. With it, finishLocationEnable opens
                // settings only if location is off.
                if (!LocationTracker.hasPermission(this)) {
                    requestLocationPermission()
                } else {
                    finishLocationEnable()
                }
            }
            .setNegativeButton(t("not_now"), null)
            .setCancelable(true)
            .showStyled().apply {
                // Posted so it runs after the dismissal has finished. Its own guards then skip it
                // while a permission request started from the prompt is pending.
                setOnDismissListener { main.post { offerInitialPermissions() } }
            }
    }

    private fun offerInitialPermissions() {
        if (!resumed || isFinishing || isDestroyed || preserveOpeningForChild ||
            locationPermissionPending || initialMicrophonePermissionPending ||
            eventNotificationPermissionPending || permissionPending || !AppLanguage.chosen(this)
        ) return
        if (!appSettings.modelSetupCompleted) return
        if (initialModelsDialog?.isShowing == true) return
        if (locationPromptDialog?.isShowing == true) return
        if (!appSettings.initialMicrophonePermissionAsked) {
            // Marked as asked before the grant check, so the request happens at most once, even
            // when the permission was already granted.
            appSettings.initialMicrophonePermissionAsked = true
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                initialMicrophonePermissionPending = true
                // Kept true through the permission dialog and saved in the bundle, so a recreation
                // during the request does not begin a new opening. onResume clears it.
                preserveOpeningForChild = true
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), INITIAL_MICROPHONE)
                return
            }
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= 33 && appSettings.eventNotifications &&
            !appSettings.eventNotificationPermissionAsked &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            appSettings.eventNotificationPermissionAsked = true
            eventNotificationPermissionPending = true
            preserveOpeningForChild = true
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), EVENT_NOTIFICATIONS)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra("event_id")?.let(::showEvent)
    }

    private fun finishLocationEnable(): Boolean {
        continueLocationEnable = false
        // Returns true only when it has sent the user to location settings.
        if (LocationTracker.hasPermission(this) && !LocationTracker.deviceEnabled(this)) {
            openExternal(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            return true
        }
        return false
    }

    companion object {
        /**
         * Request codes must stay distinct, because results are told apart by them.
         */
        private const val PERMISSIONS = 101
        private const val EXPORT = 102
        private const val MAP = 103
        private const val LOCATION_PERMISSION = 104
        private const val QUICK_REPORT = 105
        private const val EVENT_NOTIFICATIONS = 106
        private const val INITIAL_MICROPHONE = 107
    }
}
