/*
 * Hosts the app's main interface: home monitor controls and location card, settings, health,
 * profile, about, the event list and event detail, all built in code and swapped in by rebuilding
 * the whole view tree through page(). Blocking reads and writes on EventStore and LocationJournal
 * run on the one-thread io executor and post back through main, where pageGeneration drops results
 * for pages the user has already left. While resumed, a 500 ms refresh loop and audio device
 * callbacks redraw the status, location and microphone text. Start-up runs a fixed chain: language
 * choice, first model selection, a location prompt once per opening, then one-time microphone and
 * notification permission requests. needNewOpening and preserveOpeningForChild decide whether
 * OpeningLocation begins a new opening or keeps the current one. Monitoring is started and stopped
 * by sending actions to MonitorService.
 */
package com.galbeno.app.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.SensorManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.galbeno.app.R
import com.galbeno.app.calibration.CalibrationSession
import com.galbeno.app.core.AudioNumbers
import com.galbeno.app.core.Coordinates
import com.galbeno.app.core.EventLabel
import com.galbeno.app.core.PRE_SAMPLES
import com.galbeno.app.core.SAMPLE_RATE
import com.galbeno.app.core.SensitiveIgnorePolicy
import com.galbeno.app.data.AppSettings
import com.galbeno.app.data.EventAudioShare
import com.galbeno.app.data.EventStore
import com.galbeno.app.data.MediaInfo
import com.galbeno.app.data.ReportAttachments
import com.galbeno.app.data.ReportMediaProvider
import com.galbeno.app.health.DeviceHealth
import com.galbeno.app.health.HardwareBenchmark
import com.galbeno.app.location.LocationJournal
import com.galbeno.app.location.LocationSettings
import com.galbeno.app.location.LocationTracker
import com.galbeno.app.location.OpeningLocation
import com.galbeno.app.ml.ModelCatalog
import com.galbeno.app.ml.ModelSpec
import com.galbeno.app.notifications.EventAlerts
import com.galbeno.app.service.MonitorRuntime
import com.galbeno.app.service.MonitorService
import com.galbeno.app.service.ProtectionStatus
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Most state lives in lateinit helpers created in onCreate and in nullable view references that
 * page() clears on every navigation, so the render methods write through ?. or return early and do
 * nothing when their view is not on the current page.
 */
class MainActivity : Activity() {
    /**
     * Colours are read once from NightUi when the activity is constructed and reused by the view
     * builders below.
     */
    private val bgColor = NightUi.background
    private val cardColor = NightUi.surface
    private val accent = NightUi.accent
    private val muted = NightUi.muted
    private val ink = NightUi.ink
    private val danger = NightUi.danger
    // Event store reads run on this worker thread; results are posted back to
    // the main thread to update the UI.
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Created in onCreate from the application context. Recovery, count, list, delete, relabel and
     * export calls are submitted to io, while audioFile and mediaFile are called on the main
     * thread.
     */
    private lateinit var store: EventStore
    private lateinit var appSettings: AppSettings
    private lateinit var locationSettings: LocationSettings
    private lateinit var openingLocation: OpeningLocation
    private lateinit var body: LinearLayout
    /**
     * Names the page on screen: home, health, settings, events, profile, about, detail or
     * location_history. It is saved in onSaveInstanceState, picks the page onCreate rebuilds and
     * the highlighted tab in page(), and decides what renderStatus and the refresh loop redraw.
     */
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
    /**
     * Event id waiting for the user to pick an export target; it is kept across recreation while
     * the document picker is open and cleared once onActivityResult has the target URI.
     */
    private var exportId: String? = null
    /**
     * Opening id for which the uncertain-location warning dialog has already been shown, so
     * renderLocation shows it at most once per opening, including after recreation.
     */
    private var warnedOpening: String? = null
    private var healthPanel: HealthPanel? = null
    private var environmentPanel: HomeEnvironmentPanel? = null
    private var locationPreview: LocationMapPreview? = null
    private var languageDialog: AlertDialog? = null
    private var initialModelsDialog: AlertDialog? = null
    private var locationPromptDialog: AlertDialog? = null
    /**
     * Opening id for which the location prompt was last offered; showOpeningPrompts skips the
     * prompt when it matches the current opening, unless restoreLocationPrompt asks for it to be
     * shown again.
     */
    private var locationPromptOpening: String? = null
    /**
     * Model ids ticked in the first-run model dialog but not yet saved; the set survives
     * recreation through the saved state and is cleared when the choice is committed or defaults
     * are reset.
     */
    private var initialModelDraft: MutableSet<String>? = null
    /**
     * When true, the next startOpeningIfReady begins a new opening instead of refreshing the
     * current one. onStop sets it unless the stop comes from a configuration change or from a
     * child screen flagged by preserveOpeningForChild.
     */
    private var needNewOpening = true
    /**
     * Set just before control passes to a permission dialog, picker or other activity, so the
     * onStop that follows keeps the current opening. onResume clears it again, as do failed
     * launches and the first-use permission results.
     */
    private var preserveOpeningForChild = false
    /**
     * True from requesting the monitoring permissions until their result arrives; meanwhile it
     * disables the start button and holds back the first-use prompts.
     */
    private var permissionPending = false
    private var locationPermissionPending = false
    private var initialMicrophonePermissionPending = false
    private var eventNotificationPermissionPending = false
    /**
     * Marks that the user accepted the location prompt, so that once the permission step is over
     * finishLocationEnable still sends them to the system location settings; saved across
     * recreation.
     */
    private var continueLocationEnable = false
    /**
     * The clip player; non-null while a clip is loaded or playing, which is how the play button
     * chooses between playing and stopping.
     */
    private var player: MediaPlayer? = null
    /**
     * Tracks the window between onResume and onPause; the refresh loop, the first-use prompts and
     * the location warning dialog check it before doing anything.
     */
    private var resumed = false
    // Incremented on each navigation so that stale background callbacks cannot
    // rebuild a page the user has already left.
    private var pageGeneration = 0L
    /**
     * Device location state seen by the previous refresh tick; null before the first reading, so a
     * change is reported only once there is a value to compare against.
     */
    private var lastDeviceEnabled: Boolean? = null
    /**
     * Set from saved state when the location prompt was on screen at recreation, so
     * showOpeningPrompts shows it again even though its opening is already recorded as offered.
     */
    private var restoreLocationPrompt = false
    /**
     * Redraws the microphone summary whenever an audio device is added or removed; registered in
     * onCreate with the main handler so both callbacks run on the UI thread, and unregistered in
     * onDestroy.
     */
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
            // Once onPause has run, a tick that was already queued ends here without rescheduling,
            // so the loop stops by itself.
            if (!resumed) return
            if (AppLanguage.chosen(this@MainActivity)) {
                val enabled = LocationTracker.deviceEnabled(this@MainActivity)
                // A flip of the device location setting, for example from on to off, refreshes the
                // opening location and tells a running monitor service. The first tick after
                // onResume compares against the value onResume has just stored, so it reports
                // nothing.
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
            // Reschedules even before a language is chosen, so the loop keeps running for as long
            // as the activity stays resumed.
            main.postDelayed(this, 500)
        }
    }
    /**
     * Pairs each model summary label with its model id; addModelControls fills it, showSettings
     * empties it before rebuilding, and refreshModelControlSummaries rewrites every label after a
     * sensitivity, boost or override change.
     */
    private val modelControlSummaries: MutableList<Pair<TextView, String>> = ArrayList()

    /**
     * Looks up the string for a key in the chosen language and formats the arguments into it; the
     * page text in this activity comes through here.
     */
    private fun t(key: String, vararg args: Any): String = AppLanguage.text(this, key, *args)

    /**
     * Replaces the base context with the one returned by AppLanguage.wrap, so what the activity
     * reads from its own context goes through that wrapper.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        store = EventStore(applicationContext)
        appSettings = AppSettings(applicationContext)
        // Recovery is queued first on the single-thread io executor, so the count read queued
        // further down runs only after it finishes. A failure is reported as a toast unless the
        // activity has been destroyed by then.
        io.execute {
            runCatching { store.recoverPending() }.onFailure { error ->
                main.post {
                    if (!isDestroyed) message(t("read_error", AppLanguage.errorDetail(this, error)))
                }
            }
        }
        locationSettings = LocationSettings(applicationContext)
        // The callback redraws the location card whenever the opening location changes, and is
        // skipped once the activity is destroyed.
        openingLocation = OpeningLocation(applicationContext, io) {
            if (!isDestroyed) renderLocation()
        }
        preserveOpeningForChild = saved?.getBoolean("preserve_opening") ?: false
        // A retained non-configuration instance means this start is a configuration change, and a
        // saved preserve flag means the last stop was for a child screen; in either case the
        // existing opening is kept rather than begun again.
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
        // MonitorRuntime loses its error when the process dies; if an error was persisted under
        // state/last_error, the generic hint is shown in the status instead of the phase text.
        if (MonitorRuntime.lastError == null && getSharedPreferences("state", MODE_PRIVATE).contains("last_error")) {
            MonitorRuntime.lastError = t("last_error_hint")
        }
        MonitorService.ensureChannel(this)
        EventAlerts.ensureChannels(this)
        // Restores the last page; detail and location_history are not listed, so both fall back to
        // the home page.
        when (saved?.getString("screen")) {
            "events" -> showEvents()
            "health" -> showHealth()
            "profile" -> showProfile()
            "about" -> showAbout()
            "settings" -> showSettings()
            else -> showMonitor()
        }
        // An event_id extra in the launching intent opens that event's detail page after the
        // restored page has been built.
        intent.getStringExtra("event_id")?.let(::showEvent)
        // Restores benchmark state and reads the event count off the main thread, then publishes
        // the count to MonitorRuntime and redraws the home status.
        io.execute {
            HardwareBenchmark.restore(applicationContext)
            val count = store.count()
            main.post {
                MonitorRuntime.recorded = count
                if (!isDestroyed) renderStatus()
            }
        }
        getSystemService(AudioManager::class.java)
            .registerAudioDeviceCallback(deviceCallback, main)
    }

    /**
     * Any non-null value is enough here: onCreate only tests lastNonConfigurationInstance for null
     * to tell a configuration change from a fresh start.
     */
    @Deprecated("Platform activity configuration retention")
    override fun onRetainNonConfigurationInstance(): Any = true

    /**
     * Writes what must survive recreation: the page, the pending export, the prompt and permission
     * flags and the unsaved model draft; the draft is left out when null, so onCreate reads it
     * back as null.
     */
    override fun onSaveInstanceState(out: Bundle) {
        out.putString("screen", screen)
        out.putString("export_id", exportId)
        out.putString("warned_opening", warnedOpening)
        out.putBoolean("preserve_opening", preserveOpeningForChild)
        initialModelDraft?.let { out.putStringArrayList("initial_model_draft", ArrayList(it)) }
        out.putString("location_prompt_opening", locationPromptOpening)
        // Records whether the location prompt is on screen right now, so onCreate can set
        // restoreLocationPrompt and show it again.
        out.putBoolean("location_prompt_showing", locationPromptDialog?.isShowing == true)
        out.putBoolean("location_permission_pending", locationPermissionPending)
        out.putBoolean("initial_microphone_permission_pending", initialMicrophonePermissionPending)
        out.putBoolean("event_notification_permission_pending", eventNotificationPermissionPending)
        out.putBoolean("continue_location_enable", continueLocationEnable)
        super.onSaveInstanceState(out)
    }

    /**
     * Either refreshes the current opening or begins a new one. Nothing happens until a language
     * has been chosen; the first language choice calls this itself before recreating.
     */
    private fun startOpeningIfReady() {
        if (!AppLanguage.chosen(this)) return
        // Reuse needs a stored opening id and no request for a new one, as after a rotation or a
        // return from a child screen.
        if (!needNewOpening && locationSettings.openingId != null) {
            openingLocation.refresh()
            return
        }
        // A prompt left over from the previous opening is dropped so it can be offered again for
        // the new one.
        locationPromptDialog?.dismiss()
        locationPromptDialog = null
        needNewOpening = false
        openingLocation.begin()
    }

    override fun onStart() {
        super.onStart()
        startOpeningIfReady()
    }

    /**
     * DeviceHealth.acquire under the activity tag is paired with release under the same tag in
     * onPause.
     */
    override fun onResume() {
        super.onResume()
        DeviceHealth.acquire(this, "activity")
        resumed = true
        // Any child screen has returned by now, so a later stop may begin a new opening again.
        preserveOpeningForChild = false
        environmentPanel?.setActive(true)
        locationPreview?.setForeground(true)
        // Seeds the value the refresh loop compares against and tells a running monitor the
        // current location mode, which may have changed while paused.
        lastDeviceEnabled = LocationTracker.deviceEnabled(this)
        notifyLocationModeChanged()
        main.post(refresh)
        // Updates the ignore-list count on the settings page in case it changed while another
        // screen was in front; findViewById gives null on other pages.
        findViewById<TextView>(R.id.sensitive_ignore_summary)?.text =
            t("sensitive_ignore_summary", appSettings.sensitiveIgnoredLabels.size)
        // Nothing else is shown until a language is picked; on first use that dialog cannot be
        // cancelled.
        if (!AppLanguage.chosen(this)) {
            chooseLanguage(first = true)
            return
        }
        // When a location enable is still pending and no permission request is out,
        // finishLocationEnable gets another chance; if it opens the system settings, the prompts
        // wait for the next resume.
        if (continueLocationEnable && !locationPermissionPending && finishLocationEnable()) return
        showOpeningPrompts()
    }

    /**
     * Runs the first-use chain in order: model selection, then the location prompt once per
     * opening, then offerInitialPermissions. It returns early while paused or finishing, before a
     * language is chosen and while any permission request is out, and is called again from
     * onResume, after the model dialog closes and after each first-use permission result.
     */
    private fun showOpeningPrompts() {
        if (!resumed || isFinishing || isDestroyed || !AppLanguage.chosen(this)) return
        if (initialMicrophonePermissionPending || eventNotificationPermissionPending || permissionPending) return
        // The model dialog comes before everything else and cannot be cancelled; its continue
        // button calls back here.
        if (!appSettings.modelSetupCompleted) {
            showInitialModels()
            return
        }
        // A location permission request in flight or a prompt already on screen means this step is
        // still in progress.
        if (locationPermissionPending || locationPromptDialog?.isShowing == true) return
        // Without an opening id the opening has not begun yet, so there is nothing to tie the
        // prompt to.
        val opening = locationSettings.openingId ?: return
        // Already offered for this opening, so the chain moves straight on to the remaining
        // permission requests.
        if (locationPromptOpening == opening && !restoreLocationPrompt) {
            offerInitialPermissions()
            return
        }
        restoreLocationPrompt = false
        val permission = LocationTracker.hasPermission(this)
        val enabled = LocationTracker.deviceEnabled(this)
        // With permission granted and device location on there is nothing to ask.
        if (permission && enabled) {
            offerInitialPermissions()
            return
        }
        locationPromptOpening = opening
        // The message is picked by what is missing: both, permission only, or device location
        // only. A second paragraph depends on whether a manually chosen point is in use.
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
                // Without permission the request comes first and finishLocationEnable runs later
                // from the permission result; with permission the location settings can open
                // straight away.
                if (!LocationTracker.hasPermission(this)) {
                    requestLocationPermission()
                } else {
                    finishLocationEnable()
                }
            }
            .setNegativeButton(t("not_now"), null)
            .setCancelable(true)
            .showStyled().apply {
                // However the prompt closes, the remaining first-use permission requests follow;
                // the call is posted so it runs after the dismissal has been processed.
                setOnDismissListener { main.post { offerInitialPermissions() } }
            }
    }

    /**
     * Requests at most one first-use permission per call: the microphone once, then event
     * notifications once on Android 13 and later when event notifications are on and not yet
     * granted. Each result calls showOpeningPrompts again, which leads back here for the next one.
     */
    private fun offerInitialPermissions() {
        if (!resumed || isFinishing || isDestroyed || preserveOpeningForChild ||
            locationPermissionPending || initialMicrophonePermissionPending ||
            eventNotificationPermissionPending || permissionPending || !AppLanguage.chosen(this)
        ) return
        if (!appSettings.modelSetupCompleted) return
        if (initialModelsDialog?.isShowing == true) return
        if (locationPromptDialog?.isShowing == true) return
        if (!appSettings.initialMicrophonePermissionAsked) {
            // The asked flag is stored before the grant is checked, so an already granted
            // microphone also counts as asked and is not requested here again while that flag
            // stays set.
            appSettings.initialMicrophonePermissionAsked = true
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                initialMicrophonePermissionPending = true
                // The permission dialog stops the activity, so the current opening is kept across
                // it.
                preserveOpeningForChild = true
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), INITIAL_MICROPHONE)
                return
            }
        }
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

    /**
     * A new intent with event_id opens that event's detail the same way as at creation; setIntent
     * keeps intent current for later reads.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra("event_id")?.let(::showEvent)
    }

    /**
     * Clears the pending flag and, when permission is held but device location is off, opens the
     * system location settings and returns true; otherwise it opens nothing and returns false.
     */
    private fun finishLocationEnable(): Boolean {
        continueLocationEnable = false
        if (LocationTracker.hasPermission(this) && !LocationTracker.deviceEnabled(this)) {
            openExternal(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            return true
        }
        return false
    }

    /**
     * First-run dialog for choosing the models to use. The draft starts from the currently
     * selected models and each checkbox edits it in place.
     */
    private fun showInitialModels() {
        if (initialModelsDialog?.isShowing == true) return
        // A draft restored from saved state wins, so ticks made before a rotation are kept.
        val draft = initialModelDraft ?: appSettings.selectedModels.toMutableSet().also {
            initialModelDraft = it
        }
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(12))
        }
        panel.addView(text(t("first_models_hint"), 14f, muted))
        gap(panel)
        ModelCatalog.all.forEach { model ->
            val check = CheckBox(this).apply {
                tag = "initial_model_${model.id}"
                text = model.name
                textSize = 16f
                setTextColor(ink)
                buttonTintList = ColorStateList.valueOf(accent)
                minHeight = dp(48)
                isChecked = draft.contains(model.id)
                // Edits the shared draft set directly: a model id is added when ticked and removed
                // when unticked.
                setOnCheckedChangeListener { _, selected ->
                    if (selected) draft += model.id else draft -= model.id
                }
            }
            panel.addView(check)
            panel.addView(text(t(
                "model_specs", number(model.parametersMillions, 2), "mAP", number(model.meanAveragePrecision, 3)
            ), 12f, muted))
            panel.addView(text(
                AnalysisPresentation.model(this, model.id), 12f, muted
            ))
        }
        val error = text("", 13f, danger)
        panel.addView(error)
        // The positive button gets a null listener here and its real one after showStyled, because
        // a click on a builder-set button closes the dialog; this way an empty choice keeps the
        // dialog open with an error.
        val dialog = AlertDialog.Builder(this)
            .setTitle(t("first_models_title"))
            .setView(ScrollView(this).apply { addView(panel) })
            .setPositiveButton(t("first_models_continue"), null)
            .setCancelable(false)
            .showStyled()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // At least one model must be picked; unticking every box and pressing continue shows
            // model_required and saves nothing.
            if (draft.isEmpty()) {
                error.text = t("model_required")
                return@setOnClickListener
            }
            // Saving completes model setup, so showOpeningPrompts moves on to the location step.
            appSettings.completeModelSetup(draft)
            initialModelDraft = null
            dialog.dismiss()
            initialModelsDialog = null
            showOpeningPrompts()
        }
        initialModelsDialog = dialog
    }

    /**
     * Reverses onResume: panels go inactive, the health hold is released, the refresh loop is
     * removed and any playing clip is released.
     */
    override fun onPause() {
        environmentPanel?.setActive(false)
        locationPreview?.setForeground(false)
        DeviceHealth.release("activity")
        resumed = false
        main.removeCallbacks(refresh); stopPlayback(); super.onPause()
    }

    override fun onStop() {
        // Location updates stop on every stop, whether or not the opening is kept.
        openingLocation.stop()
        // Keep the current opening when returning from a child activity.
        if (!isChangingConfigurations && !preserveOpeningForChild) needNewOpening = true
        super.onStop()
    }

    /**
     * Closes live panels and dialogs, unregisters the device callback and shuts io down; tasks
     * already queued still run and post back, which is why their callbacks test isDestroyed.
     */
    override fun onDestroy() {
        environmentPanel?.close()
        locationPreview?.close()
        openingLocation.stop()
        main.removeCallbacks(refresh); stopPlayback(); languageDialog?.dismiss()
        initialModelsDialog?.dismiss(); locationPromptDialog?.dismiss()
        getSystemService(AudioManager::class.java)
            .unregisterAudioDeviceCallback(deviceCallback)
        io.shutdown(); super.onDestroy()
    }

    /**
     * Converts density-independent units to pixels, truncating: at density 2.0 dp(20) is 40, at
     * 1.5 dp(15) is 22.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Solid-colour background whose corner radius is given in dp, 24 by default.
     */
    private fun rounded(color: Int, radius: Int = 24) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
    }

    /**
     * Builds a label whose direction follows its first strong character and whose alignment
     * follows the view start, so mixed right-to-left and left-to-right text lines up with the
     * page.
     */
    private fun text(value: String, size: Float = 15f, color: Int = ink, bold: Boolean = false) =

        TextView(this).apply {
            text = value; textSize = size; setTextColor(color)
            textDirection = View.TEXT_DIRECTION_FIRST_STRONG
            gravity = Gravity.START
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setLineSpacing(dp(3).toFloat(), 1f)
        }

    /**
     * Styling comes from NightUi; primary picks the emphasised style.
     */
    private fun button(
        label: String,
        primary: Boolean = false,
        action: () -> Unit
    ) = Button(this).apply {
        text = label
        NightUi.styleButton(this, primary)
        setOnClickListener { action() }
    }

    /**
     * Adds a fixed-height spacer, 12 dp unless given, to the page body or to the given container.
     */
    private fun gap(parent: LinearLayout = body, height: Int = 12) {
        parent.addView(Space(this), LinearLayout.LayoutParams(1, dp(height)))
    }

    /**
     * Adds a padded, rounded card that fills the parent's width and wraps its content height, and
     * returns it so children can be added.
     */
    private fun card(parent: LinearLayout = body) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(18), dp(18), dp(18))
        background = rounded(cardColor)
        elevation = dp(1).toFloat()
        parent.addView(this, LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * Replaces the whole window content with a new page: a header with title and subtitle, a
     * scrolling body that callers fill through body, the quick report button and the bottom
     * navigation. Each call bumps pageGeneration and drops every reference to the previous page's
     * views and panels, so later renders and background results cannot touch views that are no
     * longer shown.
     */
    private fun page(title: String, subtitle: String) {
        pageGeneration++
        environmentPanel?.close()
        environmentPanel = null
        locationPreview?.close()
        locationPreview = null
        healthPanel = null
        // With these nulled, the render methods do nothing until the new page creates its own
        // views.
        protectionView = null; statusView = null; infoView = null
        countView = null; actionButton = null; locationView = null
        warningView = null
        micView = null; systemLocationSwitch = null; manualLocationSwitch = null
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(bgColor)
            // English pages are laid out left to right; every other selected language gets
            // right-to-left.
            layoutDirection = if (AppLanguage.selected(this@MainActivity) == "en")
                View.LAYOUT_DIRECTION_LTR else View.LAYOUT_DIRECTION_RTL
            // Pads the root by the system bars and display cutout so content does not sit under
            // them; Android 11 and later use the typed insets API.
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT >= 30) {
                    val ins = insets.getInsets(
                        WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                    )
                    view.setPadding(ins.left, ins.top, ins.right, ins.bottom)
                } else @Suppress("DEPRECATION") view.setPadding(
                    insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight, insets.systemWindowInsetBottom
                )
                insets
            }
        }
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(14))
            setBackgroundColor(cardColor)
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_avaban)
                contentDescription = t("app_name")
            }, LinearLayout.LayoutParams(dp(44), dp(44)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(14), 0, dp(14), 0)
                addView(text(title, 23f, ink, true))
                addView(text(subtitle, 12f, muted))
            }, LinearLayout.LayoutParams(0, -2, 1f))
        })
        val quickFab = Button(this).apply {
            text = t("quick_report")
            NightUi.styleButton(this, true, NightUi.Icon.SEND)
            contentDescription = t("quick_report")
            tooltipText = t("quick_report")
            textSize = 13f
            minHeight = dp(50); minimumHeight = dp(50)
            minWidth = dp(140); maxWidth = dp(230)
            compoundDrawablePadding = dp(9)
            setPadding(dp(16), dp(10), dp(16), dp(10))
            background = NightUi.ripple(this@MainActivity, NightUi.reportAccent, 19)
            elevation = dp(7).toFloat()
            // Opens the quick report form; onActivityResult shows the event list when a report was
            // saved.
            setOnClickListener {
                preserveOpeningForChild = true
                this@MainActivity.startActivityForResult(
                    Intent(this@MainActivity, QuickReportActivity::class.java), QUICK_REPORT)
            }
        }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            clipToPadding = false
            isVerticalScrollBarEnabled = true
            scrollBarStyle = ScrollView.SCROLLBARS_INSIDE_OVERLAY
            // Provisional bottom padding; updateScrollPadding replaces it with the measured dock
            // height once the dock is laid out.
            setPadding(0, 0, 0, dp(176))
        }
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(20), dp(18), dp(18))
        }
        scroll.addView(body, FrameLayout.LayoutParams(-1, -2))
        val contentRegion = FrameLayout(this)
        val fadingScroll = FadingScrollHost(this).apply {
            tag = "bottom_content_fade"; fadeHeight = dp(200)
            addView(scroll, FrameLayout.LayoutParams(-1, -1))
        }
        contentRegion.addView(fadingScroll, FrameLayout.LayoutParams(-1, -1))
        root.addView(contentRegion, LinearLayout.LayoutParams(-1, 0, 1f))
        // Dock holding the quick report button and the navigation bar, laid over the bottom of the
        // scrolling content rather than below it.
        val floatingBottom = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; tag = "floating_bottom_dock"
            setPadding(0, dp(14), 0, 0)
        }
        val fabSlot = FrameLayout(this).apply { setPadding(0, dp(8), 0, dp(8)) }
        fabSlot.addView(quickFab, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL
        ).apply { marginEnd = dp(20) })
        floatingBottom.addView(fabSlot, LinearLayout.LayoutParams(-1, -2))
        val navigation = LinearLayout(this).apply {
            background = rounded(cardColor, 28)
                .apply { setStroke(dp(1), Color.argb(155, 81, 109, 138)) }
            setPadding(dp(8), dp(6), dp(8), dp(6)); elevation = dp(5).toFloat()
            clipToOutline = true; gravity = Gravity.CENTER_VERTICAL
        }
        // Pages without a tab of their own highlight the tab they belong to: event detail under
        // events, location history under home and about under settings.
        val selectedTab = when (screen) {
            "detail" -> "events"; "location_history" -> "home"; "about" -> "settings"
            else -> screen
        }
        listOf("home", "health", "settings", "events", "profile"
        ).forEach { key ->
            val name = t(key)
            // Playback stops before any tab switch, so a clip does not keep playing behind another
            // page.
            val action: () -> Unit = {
                stopPlayback()
                when (key) {
                    "home" -> showMonitor(); "health" -> showHealth()
                    "events" -> showEvents(); "profile" -> showProfile()
                    else -> showSettings()
                }
            }
            // The icon is chosen from the button's label text and its selected state.
            button(name, action = action).apply {
                isSelected = selectedTab == key; textSize = 11f
                minWidth = 0; minimumWidth = 0; minHeight = dp(64)
                minimumHeight = dp(64)
                background = NightUi.ripple(this@MainActivity, 0, 20)
                setTextColor(if (isSelected) accent else muted)
                setPadding(dp(2), dp(5), dp(2), dp(5))
                compoundDrawablePadding = dp(2)
                setCompoundDrawablesRelative(null, NightUi.navigationIcon(
                    this@MainActivity, NightUi.iconFor(this@MainActivity, text.toString()),
                    isSelected), null, null)
            }.also {
                navigation.addView(it, LinearLayout.LayoutParams(0, -2, 1f))
            }
        }
        floatingBottom.addView(navigation, LinearLayout.LayoutParams(-1, -2).apply {
            marginStart = dp(14); marginEnd = dp(14); topMargin = dp(4); bottomMargin = dp(12)
        })
        // Pinned to the bottom of the content area, on top of the scroll view.
        contentRegion.addView(floatingBottom, FrameLayout.LayoutParams(
            -1, -2, Gravity.BOTTOM
        ))
        // Keep the scrolled content clear of the floating dock.
        fun updateScrollPadding() {
            val floatingHeight = floatingBottom.height + dp(14)
            if (scroll.paddingBottom != floatingHeight)
                scroll.setPadding(0, 0, 0, floatingHeight)
            fadingScroll.fadeHeight = floatingBottom.height + dp(24)
        }
        // Re-measured on every dock layout; with a 300 px dock at density 2.0 the scroll padding
        // becomes 328 px and the fade height 348 px.
        floatingBottom.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateScrollPadding()
        }
        setContentView(root)
    }

    /**
     * Home page: monitor status and start/stop button, event counts, audio meter, the location
     * card and a greeting card; renderStatus fills the text views created here.
     */
    private fun showMonitor() {
        screen = "home"; page(t("app_name"), t("app_subtitle"))
        val control = card(); control.addView(text(t("tagline"), 19f, ink, true)); gap(control)
        statusView = text(""); control.addView(statusView); infoView = text("", 13f, muted); control.addView(infoView); gap(control)
        // The same button starts or stops depending on MonitorRuntime.active; starting goes
        // through the consent and permission steps first.
        actionButton = button(t("start"), true) { if (MonitorRuntime.active) stopMonitoring() else askConsentAndStart() }; control.addView(actionButton, LinearLayout.LayoutParams(-1, dp(58))); gap(control)
        countView = text("", 13f, muted); control.addView(countView); gap(control)
        control.addView(AudioMeterPanel(this), LinearLayout.LayoutParams(-1, -2))
        gap(height = 18); addLocationCard()
        gap(height = 18); val test = card(); test.addView(text(t("test_greeting"), 17f, accent, true)); gap(test, 8); test.addView(text(t("test_greeting_hint"), 14f, muted))
        gap(); body.addView(text(t("experimental_notice"), 12f, muted))
        renderStatus()
    }

    /**
     * Redraws the home status from MonitorRuntime and does nothing on other pages. A stored error
     * replaces the phase text and turns it red, as does a silenced microphone.
     */
    private fun renderStatus() {
        if (screen != "home" || isDestroyed) return
        val phase = MonitorRuntime.phase
        statusView?.text = MonitorRuntime.lastError ?: when (phase) {
            MonitorRuntime.Phase.IDLE -> t("idle")
            MonitorRuntime.Phase.PREPARING -> t("preparing")
            MonitorRuntime.Phase.STOPPING -> t("stopping")
            MonitorRuntime.Phase.PAUSING, MonitorRuntime.Phase.COOLING -> ProtectionStatus.text(this)
            else -> if (MonitorRuntime.microphoneSilenced) t("mic_silenced_clip") else t("monitoring")
        }
        statusView?.setTextColor(if (MonitorRuntime.lastError != null || MonitorRuntime.microphoneSilenced) danger else ink)
        actionButton?.text = when (phase) { MonitorRuntime.Phase.IDLE -> t("start"); MonitorRuntime.Phase.STOPPING -> t("stopping"); else -> t("stop") }
        actionButton?.setCompoundDrawablesRelative(NightUi.icon(this, if (phase == MonitorRuntime.Phase.IDLE) NightUi.Icon.PLAY else NightUi.Icon.STOP, Color.WHITE), null, null, null)
        // Disabled while stopping and while a permission request is out, so a second start cannot
        // be queued.
        actionButton?.isEnabled = phase != MonitorRuntime.Phase.STOPPING && !permissionPending
        // Samples are captured at 16 kHz
        val secs = MonitorRuntime.samples / SAMPLE_RATE
        // Buffered time appears once 10 s have been captured: 125 s reads 2:05, while 7 s still
        // shows the warming text with the seconds so far.
        infoView?.text = when (phase) {
            MonitorRuntime.Phase.IDLE -> t("level_hint")
            MonitorRuntime.Phase.PREPARING -> t("no_capture_yet")
            MonitorRuntime.Phase.STOPPING -> t("stopping")
            MonitorRuntime.Phase.PAUSING, MonitorRuntime.Phase.COOLING -> t("protection_pause_hint")
            else -> if (secs < 10L) t("buffer_warming", secs) else t("buffer_ready", "${secs / 60}:${(secs % 60).toString().padStart(2, '0')}")
        }
        // The rejected-events line is added only when at least one event was rejected.
        countView?.text = buildString { append(t("event_counts", MonitorRuntime.recorded, MonitorRuntime.pending)); if (MonitorRuntime.rejectedEvents > 0) append("\n").append(t("rejected_events", MonitorRuntime.rejectedEvents)) }
        // While monitoring, any protection status text goes on a second status line.
        if (MonitorRuntime.phase == MonitorRuntime.Phase.MONITORING) {
            ProtectionStatus.text(this).takeIf { it.isNotBlank() }?.let { statusView?.append("\n$it") }
        }
        // The location card is on the home page too, so it is redrawn with the status.
        renderLocation()
    }

    /**
     * Builds the home location card: switches mirroring device and manual location, status and
     * warning text, the environment panel and map preview, and buttons for choosing a point,
     * retrying and opening the history. The created views are kept in fields for renderLocation.
     */
    private fun addLocationCard() {
        val panel = card(); panel.addView(text(t("location"), 19f, ink, true))
        panel.addView(text(t("location_visit_hint"), 12f, muted)); gap(panel, 8)
        systemLocationSwitch = Switch(this).apply {
            text = t("system_location"); setTextColor(ink); minHeight = dp(48)
            // The switch cannot change the system setting, so a tap is undone to the real device
            // state and the system location settings open instead; renderLocation updates the
            // switch later.
            setOnClickListener {
                isChecked = LocationTracker.deviceEnabled(this@MainActivity)
                openExternal(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
        }
        panel.addView(systemLocationSwitch)
        panel.addView(text(t("system_location_hint"), 12f, muted))
        manualLocationSwitch = Switch(this).apply {
            text = t("manual_location"); setTextColor(ink); minHeight = dp(48)
            setOnClickListener {
                // Switching on does not enable manual mode by itself: the switch reverts and the
                // map picker opens, and the mode changes only when a point comes back. Switching
                // off clears manual mode at once and asks for location permission if it is
                // missing.
                if (isChecked) { isChecked = locationSettings.manualEnabled; openMap() } else {
                    locationSettings.disableManual(); openingLocation.refresh(); notifyLocationModeChanged()
                    if (!LocationTracker.hasPermission(this@MainActivity)) requestLocationPermission()
                }
            }
        }
        panel.addView(manualLocationSwitch)
        locationView = text("", 14f, muted); panel.addView(locationView)
        warningView = text("", 14f, danger); panel.addView(warningView)
        // Panels receive the current resumed state, so they start inactive if the page is built
        // while paused.
        gap(panel, 8); environmentPanel = HomeEnvironmentPanel(this).also {
            panel.addView(it)
            it.setActive(resumed)
        }
        gap(panel, 12); locationPreview = LocationMapPreview(this, ::openMap).also {
            panel.addView(it, LinearLayout.LayoutParams(-1, dp(210)))
            it.setForeground(resumed)
        }
        panel.addView(text(t("home_map_hint"), 12f, muted))
        panel.addView(text(t("home_map_disclosure"), 12f, muted))
        panel.addView(text("© ${t("map_attribution")}", 11f, accent).apply {
            setOnClickListener { openExternal(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/copyright"))) }
        })
        gap(panel, 8)
        panel.addView(button(t("map_choose")) { openMap() })
        // Retry picks the step that can help: the map when manual mode is on, the permission
        // request when permission is missing, otherwise a fresh location refresh.
        panel.addView(button(t("location_retry")) { if (locationSettings.manualEnabled) openMap() else if (!LocationTracker.hasPermission(this@MainActivity)) requestLocationPermission() else openingLocation.refresh() })
        panel.addView(button(t("location_history")) { showLocationHistory() })
    }

    /**
     * Fills the location card from OpeningLocation and LocationSettings, then may show the
     * uncertain-location warning dialog. It can be reached before onCreate has set
     * openingLocation, hence the isInitialized guard.
     */
    private fun renderLocation() {
        if (!::openingLocation.isInitialized || isDestroyed) return
        val deviceAvailable = LocationTracker.deviceEnabled(this)
        systemLocationSwitch?.isChecked = deviceAvailable
        manualLocationSwitch?.isChecked = locationSettings.manualEnabled
        val fix = openingLocation.fix
        environmentPanel?.refresh(fix)
        locationPreview?.refresh(fix?.let { Coordinates(it.latitude, it.longitude) })
        // Lines: a device-off notice when needed, the source, then either coordinates with
        // accuracy in whole metres or the status text, and any error last.
        locationView?.text = buildString {
            if (!deviceAvailable) append(t("location_off")).append("\n")
            append(t(if (locationSettings.manualEnabled) "manual_active" else "source_device")).append("\n")
            if (fix != null) {
                append(AppLanguage.coordinates(fix.latitude, fix.longitude))
                fix.accuracyMeters?.let { append("\n").append(t("accuracy", it.toInt().toString())) }
            } else append(locationStatusText(openingLocation.status))
            openingLocation.error?.let { append("\n$it") }
        }
        warningView?.text = if (locationSettings.uncertain) t("location_warning") + "\n" + t("uncertain_events_hint") else ""
        // The warning dialog waits until the activity is resumed on the home page, after model
        // setup, with no location prompt showing, and appears once per opening.
        if (!resumed || !appSettings.modelSetupCompleted || locationPromptDialog?.isShowing == true || screen != "home" || !locationSettings.uncertain || warnedOpening == locationSettings.openingId) return
        warnedOpening = locationSettings.openingId
        showStyled(AlertDialog.Builder(this).setTitle(t("location_warning_title")).setMessage(t("location_warning")).setPositiveButton(t("set_manually")) { _, _ -> openMap() }.setNegativeButton(t("continue_now"), null))
    }

    /**
     * Maps status strings to message keys; several raw values share a message, and any unknown
     * value falls back to location_missing.
     */
    private fun locationStatusText(status: String) = when (status) {
        "no_fix_yet", "waiting_for_fix" -> t("location_waiting")
        "manual" -> t("source_manual")
        "available" -> t("location_saved")
        "location_disabled" -> t("location_provider_off")
        "permission_denied" -> t("location_permission_missing")
        "no_fix_within_15_seconds", "no_fix_within_30_seconds" -> t("location_missing")
        "Uncertain Location" -> t("location_uncertain")
        "provider_disabled", "location_disabled_or_no_provider" -> t("location_provider_off")
        else -> t("location_missing")
    }

    /**
     * Requests fine and coarse location, or opens the app's settings page when the system would no
     * longer show the permission dialog.
     */
    private fun requestLocationPermission() {
        val preferences = getSharedPreferences("location_ui", MODE_PRIVATE)
        // Both rationale checks are false on a first request as well as after a permanent denial,
        // so a stored asked flag tells the two apart: the first time the dialog is shown, later
        // the settings page opens.
        val asked = preferences.getBoolean("asked", false)
        preferences.edit().putBoolean("asked", true).apply()
        if (asked && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) &&
            !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
            openSettings(); return
        }
        // Both flags are set before the request so the opening is kept and showOpeningPrompts
        // waits for the result.
        preserveOpeningForChild = true
        locationPermissionPending = true
        // LOCATION_PERMISSION is kept separate from the map picker's MAP request so the two results
        // can be told apart.
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), LOCATION_PERMISSION)
    }

    /**
     * Opens the map picker at the best known point: the manual point, then the current position,
     * then the comparison reference; with none the picker gets no coordinates.
     */
    private fun openMap() {
        preserveOpeningForChild = true
        val initial = locationSettings.manualPoint ?: openingLocation.fix?.let { Coordinates(it.latitude, it.longitude) }
            ?: locationSettings.comparisonReference
        val intent = Intent(this, MapPickerActivity::class.java)
        initial?.let { intent.putExtra("latitude", it.latitude).putExtra("longitude", it.longitude) }
        startActivityForResult(intent, MAP)
    }

    /**
     * A running monitor is told through a LOCATION_CHANGED action sent to MonitorService; when it
     * is not running nothing is sent.
     */
    private fun notifyLocationModeChanged() {
        if (MonitorRuntime.active) {
            startService(Intent(this, MonitorService::class.java).setAction("com.galbeno.app.LOCATION_CHANGED"))
        }
    }

    /**
     * For each registered label, shows the model's effective sensitivity and boost and whether
     * they come from its own override or from the general values.
     */
    private fun refreshModelControlSummaries() {
        modelControlSummaries.forEach { (view, key) ->
            val controls = appSettings.modelControls(key)
            view.text = t(
                "model_controls_status",
                t(
                    "model_controls_summary",
                    audioNumber(controls.sensitivity),
                    audioNumber(controls.boost)
                ),
                t(
                    if (appSettings.hasModelOverride(key)) "model_controls_custom"
                    else "model_controls_general"
                )
            )
        }
    }

    /**
     * Settings page; modelControlSummaries is emptied first because the labels registered for the
     * previous settings page are no longer shown.
     */
    private fun showSettings() {
        modelControlSummaries.clear()
        screen = "settings"
        // The subtitle shows the installed version name, empty when the package has none.
        page(
            t("settings"),
            t("about_version", packageManager.getPackageInfo(packageName, 0).versionName.orEmpty())
        )
        addProtectionSettings()
        gap(height = 18)
        card().also { box ->
            box.addView(text(t("event_alert_hint"), 13f, muted))
            box.addView(button(t("event_alert_settings")) {
                preserveOpeningForChild = true
                startActivity(Intent(this, NotificationSettingsActivity::class.java))
            })
        }
        gap(height = 18)
        card().also { box ->
            box.addView(text(t("cal_hint"), 13f, muted))
            box.addView(button(t("cal_title")) {
                // Stop any playback before the calibration wizard opens.
                stopPlayback()
                preserveOpeningForChild = true
                startActivity(Intent(this, CalibrationActivity::class.java))
            }.also { NightUi.styleButton(it, false, NightUi.Icon.WAVE) })
        }
        gap(height = 18)
        addModelSettings()
        gap(height = 18)
        addBatearSettings()
        gap(height = 18)
        // The last argument is the minimum passed to AudioNumbers.parse: 0 for sensitivity here, 1
        // for boost in the card below.
        card().also { box ->
            addAudioNumber(
                box, "sensitivity", "sensitivity_value", "sensitivity_save",
                "sensitivity_invalid", "sensitivity_hint", R.id.sensitivity_input,
                appSettings.sensitivity, 0.0
            ) { appSettings.sensitivity = it }
        }
        gap(height = 18)
        card().also { box ->
            addAudioNumber(
                box, "audio_boost", "audio_boost_value", "audio_boost_save",
                "audio_boost_invalid", "audio_boost_hint", R.id.audio_boost_input,
                appSettings.audioBoost, 1.0
            ) {
                appSettings.audioBoost = it
                // The model summaries show boost values, so redraw them.
                refreshModelControlSummaries()
            }
        }
        gap(height = 18)
        addSensitiveSettings()
        gap(height = 18)
        card().also { box ->
            box.addView(text(t("microphone"), 19f, ink, true))
            gap(box)
            micView = text("", 14f, muted).also(box::addView)
            box.addView(button(t("microphone")) { chooseMicrophone() })
            box.addView(button(t("microphone_refresh")) { renderMicrophone() })
            box.addView(text(t("microphone_hint"), 13f, muted))
        }
        gap(height = 18)
        card().also { box ->
            box.addView(
                text(t("microphone_debug"), 19f, ink, true)
                    .also { NightUi.heading(it, NightUi.Icon.MIC) }
            )
            // The toggle is locked while the monitor runs.
            box.addView(Switch(this).apply {
                tag = "microphone_debug_toggle"
                text = this@MainActivity.t("microphone_debug_enable")
                textSize = 16f
                setTextColor(ink)
                minHeight = dp(52)
                isChecked = appSettings.microphoneDebug
                isEnabled = !MonitorRuntime.active
                setOnCheckedChangeListener { _, enabled ->
                    appSettings.microphoneDebug = enabled
                }
            })
            box.addView(text(
                this@MainActivity.t(
                    if (MonitorRuntime.active) "microphone_debug_stop_hint"
                    else "microphone_debug_hint"
                ),
                13f,
                muted
            ))
        }
        gap(height = 18)
        card().also { box ->
            box.addView(
                text(t("offline_title"), 19f, ink, true).also { NightUi.heading(it, NightUi.Icon.MAP) }
            )
            box.addView(text(t("offline_settings_hint"), 13f, muted))
            box.addView(button(t("offline_title")) {
                preserveOpeningForChild = true
                startActivity(Intent(this, OfflineMapsActivity::class.java))
            }.also { NightUi.styleButton(it, false, NightUi.Icon.MAP) })
        }
        gap(height = 18)
        card().also { box ->
            val selected = AppLanguage.selected(this)
            val languageLabel = AppLanguage.names[AppLanguage.codes.indexOf(selected)]
            box.addView(button("${t("language")} · $languageLabel") { chooseLanguage(false) })
            box.addView(button(t("privacy")) { showPrivacy() })
            box.addView(button(t("app_system_settings")) { openSettings() })
            box.addView(button(t("about_title")) { showAbout() }.apply {
                tag = "about_app"
                NightUi.styleButton(this, false, NightUi.Icon.INFO)
            })
            gap(box)
            box.addView(text(t("defaults_hint"), 13f, muted))
            box.addView(button(t("defaults_title")) { confirmResetDefaults() }.apply {
                tag = "reset_defaults"
                NightUi.styleButton(this, false, NightUi.Icon.REFRESH)
            })
        }
        renderMicrophone()
    }

    /** True while the monitor, a calibration or a hardware benchmark is running. */
    private fun confirmResetDefaultsBusy(): Boolean =

        MonitorRuntime.active || CalibrationSession.busy ||

            HardwareBenchmark.running

    /**
     * Restores default settings after confirmation and recreates the activity; refused while
     * monitoring, calibration or a benchmark is running.
     */
    private fun confirmResetDefaults() {
        if (confirmResetDefaultsBusy()) { message(t("defaults_busy")); return }
        showStyled(
            AlertDialog.Builder(this)
                .setTitle(t("defaults_title"))
                .setMessage(t("defaults_confirm"))
                .setPositiveButton(t("defaults_apply")) { _, _ ->
                    // Re-check the live state, which may have changed while the
                    // dialog was open.
                    if (confirmResetDefaultsBusy()) { message(t("defaults_busy")); return@setPositiveButton }
                    // Playback and location updates stop before the settings are reset.
                    stopPlayback(); openingLocation.stop()
                    runCatching { AppSettings.resetDefaults(applicationContext) }
                        .onSuccess {
                            // Drop state that belongs to the previous configuration.
                            initialModelDraft = null
                            needNewOpening = true
                            locationPromptDialog?.dismiss(); locationPromptDialog = null
                            message(t("defaults_done"))
                            // Rebuild so every screen reads the default values.
                            recreate()
                        }
                        .onFailure { message(t("defaults_error", AppLanguage.errorDetail(this@MainActivity, it))) }
                }
                .setNegativeButton(t("cancel"), null)
        )
    }

    // About screen: version, app card, features, data control notes and a privacy link.
    private fun showAbout() {
        // Has no tab of its own: the navigation highlights settings, and its back button returns
        // there.
        screen = "about"
        page(
            t("about_title"),
            t(
                "about_version",
                packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
            )
        )
        card().also { box ->
            ImageView(this).apply {
                setImageResource(R.drawable.ic_avaban)
                contentDescription = t("app_name")
            }.also { box.addView(it, LinearLayout.LayoutParams(dp(76), dp(76)).apply { gravity = Gravity.CENTER_HORIZONTAL }) }
            gap(box)
            box.addView(text(t("app_name"), 25f, ink, true).apply { gravity = Gravity.CENTER })
            box.addView(text(t("app_subtitle"), 16f, accent, true))
            gap(box)
            box.addView(text(t("about_description"), 15f))
        }
        gap(height = 18)
        card().also { box ->
            box.addView(
                text(t("about_features_title"), 19f, accent, true)
                    .also { NightUi.heading(it, NightUi.Icon.LIST) }
            )
            gap(box)
            box.addView(text(t("about_features"), 15f))
        }
        gap(height = 18)
        card().also { box ->
            box.addView(
                text(t("about_control_title"), 19f, accent, true)
                    .also { NightUi.heading(it, NightUi.Icon.SHIELD) }
            )
            gap(box)
            box.addView(text(t("about_control"), 14f))
            box.addView(text(t("experimental_notice"), 13f, muted))
            gap(box)
            box.addView(button(t("privacy")) { showPrivacy() })
        }
        gap(height = 18)
        text(t("about_version", packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()),
            16f, accent, true).apply {
            tag = "about_current_version"
            body.addView(this)
        }
        body.addView(button(t("back")) { showSettings() }.also { NightUi.styleButton(it, false, NightUi.Icon.BACK) })
    }

    // BatEar settings: an enable switch and two tuning fields.
    private fun addBatearSettings() {
        card().also { box ->
            box.tag = "batear_settings_card"
            box.addView(
                text(t("batear_title"), 19f, ink, true)
                    .also { NightUi.heading(it, NightUi.Icon.WAVE) }
            )
            box.addView(Switch(this).apply {
                tag = "batear_enabled_toggle"
                text = this@MainActivity.t("batear_enable")
                textSize = 16f
                setTextColor(ink)
                minHeight = dp(52)
                // Accent thumb when checked, muted otherwise.
                thumbTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(accent, muted)
                )
                isChecked = appSettings.batearEnabled
                setOnCheckedChangeListener { _, checked -> appSettings.batearEnabled = checked }
            })
            box.addView(text(t("batear_hint"), 13f, muted))
            box.addView(text(t("batear_input_hint"), 12f, muted))
            gap(box, 12)
            // Generated ids for the dynamically added input fields.
            val sensitivityId = View.generateViewId()
            // These inputs have no resource id, so ids are generated, and inputTag gives each
            // input and its save button stable tags such as batear_sensitivity_input and
            // batear_sensitivity_input_save.
            addAudioNumber(
                box, "batear_sensitivity", "sensitivity_value", "batear_sensitivity_save",
                "sensitivity_invalid", "batear_sensitivity_hint", sensitivityId,
                appSettings.batearSensitivity, 0.0, "batear_sensitivity_input"
            ) { appSettings.batearSensitivity = it }
            gap(box, 12)
            val boostId = View.generateViewId()
            addAudioNumber(
                box, "batear_boost", "audio_boost_value", "batear_boost_save",
                "audio_boost_invalid", "batear_boost_hint", boostId,
                appSettings.batearBoost, 1.0, "batear_boost_input"
            ) { appSettings.batearBoost = it }
        }
    }

    /**
     * Card for sensitive-event options: two switches, sensitivity and boost inputs, and the
     * editable ignore list with its count.
     */
    private fun addSensitiveSettings() {
        val box = card()
        box.addView(
            text(t("sensitive_events"), 19f, ink, true).also { NightUi.heading(it, NightUi.Icon.WAVE) },
        )
        box.addView(Switch(this).apply {
            tag = "sensitive_events_toggle"
            text = t("sensitive_events_enable")
            textSize = 16f
            setTextColor(ink)
            minHeight = dp(52)
            thumbTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(accent, muted),
            )
            isChecked = appSettings.sensitiveEvents
            setOnCheckedChangeListener { _, checked ->
                appSettings.sensitiveEvents = checked
            }
        })
        box.addView(text(t("sensitive_events_hint"), 13f, muted))
        gap(box, 12)
        box.addView(Switch(this).apply {
            tag = "sensitive_reject_non_threat_toggle"
            text = t("sensitive_active_models")
            textSize = 16f
            setTextColor(ink)
            minHeight = dp(52)
            thumbTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(accent, muted),
            )
            isChecked = appSettings.sensitiveRejectNonThreat
            setOnCheckedChangeListener { _, checked ->
                appSettings.sensitiveRejectNonThreat = checked
            }
        })
        box.addView(text(t("sensitive_active_models_hint"), 13f, muted))

        gap(box, 16)
        addAudioNumber(
            box,
            title = "sensitive_sensitivity",
            currentKey = "sensitivity_value",
            saveKey = "sensitive_sensitivity_save",
            invalidKey = "sensitivity_invalid",
            hintKey = "sensitive_sensitivity_hint",
            viewId = R.id.sensitive_sensitivity_input,
            initial = appSettings.sensitiveSensitivity,
            minimum = 0.0,
        ) { appSettings.sensitiveSensitivity = it }
        gap(box, 16)
        addAudioNumber(
            box,
            title = "sensitive_boost",
            currentKey = "audio_boost_value",
            saveKey = "sensitive_boost_save",
            invalidKey = "audio_boost_invalid",
            hintKey = "sensitive_boost_hint",
            viewId = R.id.sensitive_boost_input,
            initial = appSettings.sensitiveBoost,
            minimum = 1.0,
        ) { appSettings.sensitiveBoost = it }

        gap(box, 16)
        // The count label gets a fixed id so the save button and onResume can find and update it.
        box.addView(
            text(t("sensitive_ignore_summary", appSettings.sensitiveIgnoredLabels.size), 14f, muted).apply {
                id = R.id.sensitive_ignore_summary
            },
        )
        box.addView(
            text(t("sensitive_ignore"), 18f, ink, true).also { NightUi.heading(it, NightUi.Icon.LIST) },
        )
        box.addView(text(t("sensitive_ignore_hint"), 13f, muted))
        val input = EditText(this).apply {
            this@apply.id = R.id.sensitive_ignore_input
            hint = t("sensitive_ignore_placeholder")
            contentDescription = t("sensitive_ignore")
            inputType =
                InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
            maxLines = 6
            gravity = Gravity.TOP or Gravity.START
            setTextColor(ink)
            setHintTextColor(muted)
            textSize = 16f
            background = NightUi.rounded(this@MainActivity, NightUi.raised, 16)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setText(SensitiveIgnorePolicy.format(appSettings.sensitiveIgnoredLabels))
        }
        box.addView(
            input,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
        val saveButton = button(t("sensitive_ignore_save")) {
            // A null from parse means the text was rejected: the error is shown on the field and
            // the stored list stays as it was.
            val parsed = SensitiveIgnorePolicy.parse(input.text?.toString().orEmpty())
            if (parsed == null) {
                input.error = t("sensitive_ignore_invalid")
                return@button
            }
            appSettings.sensitiveIgnoredLabels = parsed
            input.error = null
            findViewById<TextView>(R.id.sensitive_ignore_summary).text =
                t("sensitive_ignore_summary", parsed.size)
            message(t("audio_control_saved"))
        }
        NightUi.styleButton(saveButton, false, NightUi.Icon.SAVE)
        box.addView(saveButton)
    }

    /**
     * Formats a control value with four significant digits from 10,000,000 up or when positive
     * below 0.001, otherwise with two decimals; in an English locale 12,345,678 becomes 1.235e+07,
     * 0.0005 becomes 0.0005000 and 2.5 becomes 2.50.
     */
    private fun audioNumber(value: Double): String =

        if (value >= 10_000_000.0 || value > 0.0 && value < 0.001) {
            "%.4g".format(Locale.forLanguageTag(AppLanguage.selected(this)), value)
        } else {
            number(value, 2)
        }

    /**
     * Adds a titled number input with a current-value line, a save button and a hint. Saving
     * parses the text against the given minimum, hands the value to onSave and updates the current
     * line; rejected text only marks the field.
     */
    private fun addAudioNumber(
        box: LinearLayout,
        title: String,
        currentKey: String,
        saveKey: String,
        invalidKey: String,
        hintKey: String,
        viewId: Int,
        initial: Double,
        minimum: Double,
        inputTag: String? = null,
        onSave: (Double) -> Unit,
    ) {
        box.addView(
            text(t(title), 18f, ink, true).also { NightUi.heading(it, NightUi.Icon.WAVE) },
        )
        val current = text(t(currentKey, audioNumber(initial)), 14f, accent)
        box.addView(current)
        val input = EditText(this).apply {
            id = viewId
            tag = inputTag
            contentDescription = t(title)
            hint = t(title)
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            // Western, Persian and Arabic-Indic digits, decimal separators and exponent notation.
            keyListener = DigitsKeyListener.getInstance(
                "0123456789۰۱۲۳۴۵۶۷۸۹٠١٢٣٤٥٦٧٨٩.,٫eE+-",
            )
            // Setting keyListener also changes the input type, so the numeric decimal type is
            // applied again afterwards.
            setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(340))
            // An integral value shows without a trailing .0: 100.0 shows as 100, while 1.5 stays
            // 1.5.
            setText(initial.toString().removeSuffix(".0"))
            setSelectAllOnFocus(true)
            // Numbers are entered left to right, also on right-to-left pages.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            textDirection = View.TEXT_DIRECTION_LTR
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            setHorizontallyScrolling(false)
            setTextColor(ink)
            setHintTextColor(muted)
            textSize = 20f
            background = NightUi.rounded(this@MainActivity, NightUi.raised, 16)
            setPadding(dp(18), dp(12), dp(18), dp(12))
            imeOptions = EditorInfo.IME_ACTION_DONE
        }
        box.addView(
            input,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)),
        )
        // Shared by the keyboard Done action and the save button.
        fun save() {
            val parsed = AudioNumbers.parse(input.text.toString(), minimum)
            if (parsed == null) {
                input.error = t(invalidKey)
                return
            }
            onSave(parsed)
            input.error = null
            current.text = t(currentKey, audioNumber(parsed))
            input.clearFocus()
            getSystemService(InputMethodManager::class.java)
                .hideSoftInputFromWindow(input.windowToken, 0)
            message(t("audio_control_saved"))
        }
        // Returning true consumes Done so the keyboard action does nothing else.
        input.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) {
                save()
                true
            } else {
                false
            }
        }
        // The save button's tag is the input tag with _save appended, or null when no input tag
        // was given.
        box.addView(
            button(t(saveKey)) { save() }.apply { tag = inputTag?.let { "${it}_save" } },
        )
        box.addView(text(t(hintKey), 13f, muted))
    }

    /**
     * capacityFirst is passed to HealthPanel; the capacity button on the model settings opens the
     * page with it set.
     */
    private fun showHealth(capacityFirst: Boolean = false) {
        screen = "health"
        page(t("health"), t("health_subtitle"))
        HealthPanel(this, capacityFirst).also {
            body.addView(it)
            healthPanel = it
        }
    }

    /**
     * Card for hardware protection options; each option switch saves its value and redraws the
     * protection status line.
     */
    private fun addProtectionSettings() {
        val box = card()
        box.addView(
            text(t("protection_title"), 19f, ink, true).also { NightUi.heading(it, NightUi.Icon.SHIELD) },
        )
        box.addView(text(t("protection_hint"), 13f, muted))
        fun option(key: String, checked: Boolean, save: (Boolean) -> Unit) {
            box.addView(Switch(this).apply {
                text = t(key)
                textSize = 16f
                setTextColor(ink)
                minHeight = dp(52)
                thumbTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(this@MainActivity.accent, muted),
                )
                isChecked = checked
                // While protection is off, the master switch is the one switch in this card that
                // stays usable.
                isEnabled = key == "protection_enable" || appSettings.protectHardware
                setOnCheckedChangeListener { _, isChecked ->
                    save(isChecked)
                    renderProtection()
                }
            })
        }
        option("protection_enable", appSettings.protectHardware) { checked ->
            appSettings.protectHardware = checked
            // The whole settings page is rebuilt so the other switches pick up their new enabled
            // state.
            showSettings()
        }
        gap(box, 4)
        option("protection_models", appSettings.protectModels) { appSettings.protectModels = it }
        box.addView(text(t("protection_models_hint", ModelCatalog.lightest.name), 12f, muted))
        option("protection_monitoring", appSettings.protectMonitoring) { appSettings.protectMonitoring = it }
        box.addView(text(t("protection_pause_hint"), 12f, muted))
        gap(box, 8)
        protectionView = text("", 13f, accent).also(box::addView)
        box.addView(button(t("protection_notifications")) {
            openExternal(
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, "active_protection_v1"),
            )
        })
        box.addView(text(t("protection_limits"), 12f, muted))
        renderProtection()
    }

    /**
     * Shows the active protection text, or a ready or disabled line, plus a notification hint when
     * protection is enabled but its notifications cannot be shown at high importance. Returns at
     * once when the settings page is not shown.
     */
    private fun renderProtection() {
        val view = protectionView ?: return
        val active = ProtectionStatus.text(this)
        // Protection counts as enabled when the master switch is on and at least one of the two
        // protection targets is chosen.
        val enabled = appSettings.protectHardware &&
            (appSettings.protectModels || appSettings.protectMonitoring)
        view.text = listOfNotNull(
            active.ifBlank {
                t(if (enabled) "protection_ready" else "protection_disabled")
            },
            if (!enabled) {
                null
            } else {
                val manager = getSystemService(NotificationManager::class.java)
                val permitted = Build.VERSION.SDK_INT < 33 ||
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
                // A missing channel counts as high importance.
                if (
                    manager.areNotificationsEnabled() &&
                    permitted &&
                    (manager.getNotificationChannel("active_protection_v1")?.importance
                        ?: NotificationManager.IMPORTANCE_HIGH) >= NotificationManager.IMPORTANCE_HIGH
                ) {
                    null
                } else {
                    t("protection_notifications_hint")
                }
            },
        ).joinToString("\n")
    }

    /**
     * Adds a per-model summary, a hidden controls panel and a button that toggles it; the panel
     * content is built only when it is opened.
     */
    private fun addModelControls(parent: LinearLayout, id: String) {
        val summary = text("", 13f, accent).apply {
            tag = "model_controls_summary_$id"
        }
        parent.addView(summary)
        modelControlSummaries += summary to id
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            tag = "model_controls_panel_$id"
        }
        parent.addView(button(t("model_controls")) {
            if (panel.visibility == View.GONE) {
                renderModelControls(panel, id)
                panel.visibility = View.VISIBLE
            } else {
                panel.visibility = View.GONE
            }
        }.apply {
            tag = "model_controls_button_$id"
            NightUi.styleButton(this, false, NightUi.Icon.SETTINGS)
        })
        parent.addView(panel)
        gap(parent, 12)
        refreshModelControlSummaries()
    }

    /**
     * Rebuilds the panel from stored state: the inherit switch always, and the two model inputs
     * only when the model has its own override.
     */
    private fun renderModelControls(panel: LinearLayout, id: String) {
        panel.removeAllViews()
        panel.addView(Switch(this).apply {
            text = t("model_controls_inherit")
            tag = "model_controls_inherit_$id"
            textSize = 15f
            setTextColor(ink)
            minHeight = dp(52)
            // isChecked is set before the listener is attached further down, so building the panel
            // writes nothing.
            isChecked = !appSettings.hasModelOverride(id)
        })
        panel.addView(text(t("model_controls_hint"), 12f, muted))
        if (appSettings.hasModelOverride(id)) {
            val controls = appSettings.modelControls(id)
            addAudioNumber(panel, "model_detection_sensitivity", "sensitivity_value",
                "model_sensitivity_save", "sensitivity_invalid", "model_sensitivity_hint",
                View.generateViewId(), controls.sensitivity, minimum = 0.0,
                inputTag = "model_sensitivity_$id") {
                appSettings.setModelSensitivity(id, it)
                refreshModelControlSummaries()
            }
            gap(panel, 12)
            addAudioNumber(panel, "audio_boost", "audio_boost_value", "audio_boost_save",
                "audio_boost_invalid", "audio_boost_hint", View.generateViewId(), controls.boost,
                minimum = 1.0, inputTag = "model_boost_$id") {
                appSettings.setModelBoost(id, it)
                refreshModelControlSummaries()
            }
        }
        // The inherit switch is the panel's first child.
        (panel.getChildAt(0) as Switch).setOnCheckedChangeListener { _, inherit ->
            appSettings.setModelOverride(id, !inherit)
            // Re-rendering shows or hides the inputs to match the new override state.
            renderModelControls(panel, id)
            refreshModelControlSummaries()
        }
    }

    /**
     * Model settings card: the general sensitivity input, then for each model a checkbox, its
     * figures, its analysis description, a details dialog and its override controls.
     */
    private fun addModelSettings() {
        card().apply {
            text(t("ai_models"), 19f, ink, true).also {
                NightUi.heading(it, NightUi.Icon.CHIP)
                addView(it)
            }
            addView(text(t("models_hint"), 13f, muted))
            addAudioNumber(this, "model_general_sensitivity", "sensitivity_value",
                "model_sensitivity_save", "sensitivity_invalid", "model_sensitivity_hint",
                View.generateViewId(), appSettings.modelSensitivity, minimum = 0.0,
                inputTag = "model_general_sensitivity") {
                appSettings.modelSensitivity = it
                refreshModelControlSummaries()
            }
            gap(this, 18)
            ModelCatalog.all.forEach { spec ->
                addView(CheckBox(this@MainActivity).apply {
                    text = spec.name; textSize = 17f; setTextColor(ink)
                    buttonTintList = ColorStateList.valueOf(accent)
                    isChecked = appSettings.selectedModels.contains(spec.id)
                    setOnCheckedChangeListener { view, enabled ->
                        val selected = appSettings.selectedModels
                        // Returns when the box already matches the stored set, which is what
                        // happens when the branches below put a box back and the listener fires
                        // again.
                        if (enabled == selected.contains(spec.id)) return@setOnCheckedChangeListener
                        // Selections cannot change during monitoring or a benchmark, so the box is
                        // put back.
                        if (MonitorRuntime.active || HardwareBenchmark.running) {
                            view.isChecked = selected.contains(spec.id)
                            message(t("model_change_stop"))
                        } else if (!enabled && selected.size == 1) {
                            view.isChecked = true
                            message(t("model_required"))
                        } else {
                            appSettings.selectedModels =
                                if (enabled) selected + spec.id else selected - spec.id
                        }
                    }
                })
                addView(text(t("model_specs", number(spec.parametersMillions, 2), "mAP",
                    number(spec.meanAveragePrecision, 3)), 13f, muted))
                addView(text(AnalysisPresentation.model(this@MainActivity, spec.id), 13f, accent))
                addView(button(t("model_details")) {
                    // The details text is chosen by id: yamnet, ids starting with mn, and all
                    // other models.
                    val key = when { spec.id == "yamnet" -> "model_yamnet_hint"
                        spec.id.startsWith("mn") -> "model_eat_hint"
                        else -> "model_ced_hint" }
                    AlertDialog.Builder(this@MainActivity).setTitle(spec.name)
                        .setMessage("${t(key)}\n\n${spec.source}")
                        .setPositiveButton(t("close"), null).showStyled()
                })
                addModelControls(this, spec.id)
            }
            addView(text(t("map_hint"), 12f, muted))
            gap(this, 8)
            addView(text(t("models_cadence"), 12f, muted))
            addView(button(t("capacity"), true) { showHealth(true) })
        }
    }

    /**
     * Profile page: account entry, a locally stored display name, the microphone debug switch,
     * offline maps and shortcuts.
     */
    private fun showProfile() {
        screen = "profile"
        page(t("profile"), t("profile_local"))
        card().apply {
            addView(text(t("auth_privacy"), 14f, muted))
            addView(button(t("auth_title"), true) {
                preserveOpeningForChild = true
                startActivity(Intent(this@MainActivity, AccountActivity::class.java))
            })
        }
        gap(height = 18)
        val prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        card().apply {
            addView(ImageView(this@MainActivity).apply {
                setImageDrawable(NightUi.icon(this@MainActivity, NightUi.Icon.USER, accent, 38))
                setPadding(dp(20), dp(20), dp(20), dp(20)); background = rounded(NightUi.raised, 44)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(84), dp(84)).apply { gravity = Gravity.CENTER_HORIZONTAL })
            gap(this, 14)
            // A blank or missing stored name shows the default profile text.
            addView(text(prefs.getString("profile_name", null)?.takeIf { it.isNotBlank() }
                ?: t("profile_default"), 23f, ink, true).apply {
                    gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER
                })
            addView(text(t("profile_hint"), 14f, muted).apply {
                gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER
            })
            gap(this)
            addView(button(t("profile_edit")) {
                val input = EditText(this@MainActivity).apply {
                    hint = t("profile_name"); isSingleLine = true
                    filters = arrayOf(InputFilter.LengthFilter(40))
                    setText(prefs.getString("profile_name", ""))
                    setPadding(dp(20), dp(12), dp(20), dp(12))
                }
                // The name is capped at 40 characters by the input filter and trimmed on save,
                // then the page is rebuilt to show it.
                AlertDialog.Builder(this@MainActivity).setTitle(t("profile_edit"))
                    .setView(input).setPositiveButton(t("profile_save")) { _, _ ->
                        prefs.edit().putString("profile_name", input.text.trim().toString()).apply()
                        showProfile()
                    }.setNegativeButton(t("cancel"), null).showStyled()
            })
        }
        gap(height = 18)
        card().apply {
            text(t("microphone_debug"), 19f, ink, true).also {
                NightUi.heading(it, NightUi.Icon.MIC)
                addView(it)
            }
            addView(Switch(this@MainActivity).apply {
                tag = "microphone_debug_toggle"
                text = t("microphone_debug_enable")
                textSize = 16f; setTextColor(ink); minHeight = dp(52)
                isChecked = appSettings.microphoneDebug
                // As on the settings page, the switch cannot be changed while the monitor runs.
                isEnabled = !MonitorRuntime.active
                setOnCheckedChangeListener { _, enabled ->
                    appSettings.microphoneDebug = enabled
                }
            })
            addView(text(t(if (MonitorRuntime.active) "microphone_debug_stop_hint"
                else "microphone_debug_hint"), 13f, muted))
        }
        gap(height = 18)
        card().apply {
            text(t("offline_title"), 19f, ink, true).also {
                NightUi.heading(it, NightUi.Icon.MAP)
                addView(it)
            }
            addView(text(t("offline_settings_hint"), 13f, muted))
            addView(button(t("offline_title")) {
                preserveOpeningForChild = true
                startActivity(Intent(this@MainActivity, OfflineMapsActivity::class.java))
            }.also { NightUi.styleButton(it, false, NightUi.Icon.MAP) })
        }
        gap(height = 18)
        card().apply {
            addView(button(t("language")) { chooseLanguage(false) })
            addView(button(t("privacy")) { showPrivacy() })
            addView(button(t("events")) { showEvents() })
        }
        gap()
        body.addView(text(t("about_version", packageManager.getPackageInfo(packageName, 0).versionName ?: ""), 13f, muted))
    }

    /**
     * Writes the microphone choice into micView: a missing preferred device, the preferred device,
     * the system default, an automatically chosen device or plain automatic, followed by the input
     * actually in use when the monitor reports one.
     */
    private fun renderMicrophone() {
        // Reached from the audio device callback as well as the settings page; when micView is
        // null, as on other pages, the text writes do nothing.
        if (!::appSettings.isInitialized || isDestroyed) return
        val devices = MicrophoneInputs.list(this)
        val candidate = appSettings.preferredInput(devices)
        micView?.text = buildString {
            append(when {
                appSettings.hasPreferredInput && candidate == null -> t("microphone_missing")
                appSettings.hasPreferredInput -> MicrophoneInputs.label(this@MainActivity, requireNotNull(candidate))
                appSettings.systemDefaultInput -> t("microphone_system")
                candidate != null -> t("microphone_auto_selected", MicrophoneInputs.label(this@MainActivity, candidate))
                else -> t("microphone_auto")
            })
            if (MonitorRuntime.active) append("\n" + t("microphone_stop_hint"))
        }
        MonitorRuntime.actualInput?.let { micView?.append("\n" + t("microphone_current", it)) }
    }

    /**
     * Offers automatic, system default and each listed input. Changes are refused while
     * monitoring, both before the dialog opens and when a choice is made.
     */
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
            // A preferred device at index 3 of the inputs is item 5; if it is no longer listed, -1
            // leaves nothing selected.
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
                    // Item 0 clears the preferred input, item 1 selects the system default, and
                    // higher items map back to inputs with 2 subtracted.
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

    /**
     * Language picker; on first use it cannot be cancelled and has no cancel button. Confirming
     * saves the language and recreates the activity so every page is rebuilt.
     */
    private fun chooseLanguage(first: Boolean) {
        if (languageDialog?.isShowing == true) return
        // Index of the current language in AppLanguage.codes; the radio selection updates it and
        // the positive button saves the code at that index.
        var selectedLanguage = AppLanguage.codes.indexOf(AppLanguage.selected(this))
        val dialog = AlertDialog.Builder(this)
            .setTitle(t("language_choose"))
            .setSingleChoiceItems(AppLanguage.names.toTypedArray(), selectedLanguage) { _, which ->
                selectedLanguage = which
            }
            .setPositiveButton(t("language_continue")) { _, _ ->
                AppLanguage.save(this, AppLanguage.codes[selectedLanguage])
                // A shown error is replaced by the generic hint and persisted under
                // state/last_error, the key onCreate checks.
                if (MonitorRuntime.lastError != null) {
                    MonitorRuntime.lastError = t("last_error_hint")
                    getSharedPreferences("state", MODE_PRIVATE).edit()
                        .putString("last_error", MonitorRuntime.lastError).apply()
                }
                // On first use the opening is started here, before recreate().
                if (first) startOpeningIfReady()
                recreate()
            }
            .setCancelable(!first)
            .also { builder -> if (!first) builder.setNegativeButton(t("cancel"), null) }
            .create()
        // The dialog is kept in languageDialog so a second call while it shows returns early and
        // onDestroy can dismiss it.
        dialog.show()
        dialog.styleActions()
        languageDialog = dialog
    }

    /**
     * Start path from the home button: refuses during calibration or a benchmark, shows the
     * disclosure the first time, then checks permissions.
     */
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
        // The accepted disclosure is stored as consent/disclosure_v2, and the dialog is skipped
        // while it is stored.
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

    /**
     * Requests whichever of the microphone and, on Android 13 and later, notification permissions
     * are missing; with none missing monitoring starts at once.
     */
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
            preserveOpeningForChild = true
            permissionPending = true
            // Redrawn so the start button shows as disabled while the request is out.
            renderStatus()
            requestPermissions(needed.toTypedArray(), PERMISSIONS)
        } else {
            startMonitoring()
        }
    }

    /**
     * Routes each request code: the monitoring request starts monitoring once the microphone is
     * granted, the location request continues the prompt flow, and the first-use requests resume
     * showOpeningPrompts.
     */
    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, grants: IntArray) {
        super.onRequestPermissionsResult(code, permissions, grants)
        when (code) {
            PERMISSIONS -> {
                permissionPending = false
                openingLocation.refresh()
                // The microphone is what decides: a refused notification permission does not stop
                // the start, while a refused microphone shows a dialog leading to the app
                // settings.
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startMonitoring()
                } else {
                    AlertDialog.Builder(this).setTitle(t("permissions_title")).setMessage(t("permissions_body"))
                        .setPositiveButton(t("settings")) { _, _ -> openSettings() }
                        .setNegativeButton(t("close"), null).showStyled()
                }
                renderStatus()
            }
            LOCATION_PERMISSION -> {
                locationPermissionPending = false
                openingLocation.refresh()
                notifyLocationModeChanged()
                // When the request came from the location prompt, the system settings open next if
                // device location is off.
                if (continueLocationEnable) finishLocationEnable()
                main.post { offerInitialPermissions() }
            }
            // Both first-use requests clear their own flag and the preserve flag, then re-enter
            // showOpeningPrompts, which goes on to the next request if there is one.
            EVENT_NOTIFICATIONS, INITIAL_MICROPHONE -> {
                if (code == INITIAL_MICROPHONE) {
                    initialMicrophonePermissionPending = false
                } else {
                    eventNotificationPermissionPending = false
                }
                preserveOpeningForChild = false
                main.post { showOpeningPrompts() }
            }
        }
    }

    /**
     * Last checks before the START action: no calibration or benchmark running, notifications
     * usable and the preferred microphone connected.
     */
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
        // Blocked when the app's notifications are off or the monitoring_v1 channel is set to
        // none; a channel that does not exist yet does not block.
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
        // A preferred input that is no longer connected opens the settings page so another one can
        // be chosen.
        if (appSettings.hasPreferredInput &&
            appSettings.preferredInput(MicrophoneInputs.list(this)) == null
        ) {
            message(t("microphone_missing"))
            showSettings()
            return
        }
        stopPlayback()
        // A failed start is reported as a toast instead of ending the activity.
        try {
            startForegroundService(Intent(this, MonitorService::class.java).setAction("com.galbeno.app.START"))
        } catch (error: Exception) {
            message(t("start_error", AppLanguage.errorDetail(this, error)))
        }
    }

    /**
     * Sends the STOP action; the home status then follows MonitorRuntime.phase through the refresh
     * loop.
     */
    private fun stopMonitoring() {
        startService(Intent(this, MonitorService::class.java).setAction("com.galbeno.app.STOP"))
    }

    /**
     * Location history page loaded on io; entries are shown EVENTS_PAGE_SIZE at a time with the
     * same paging as the event list.
     */
    private fun showLocationHistory(pageIndex: Int = 0) {
        screen = "location_history"
        page(t("location_history"), t("location_history_hint"))
        val generation = pageGeneration
        body.addView(button(t("back")) { showMonitor() })
        gap()
        io.execute {
            val result = runCatching { LocationJournal(applicationContext).list() }
            main.post {
                // Results for a page the user has already left are dropped.
                if (isDestroyed || generation != pageGeneration) return@post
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
                                            // After deleting, the history is rebuilt from page 0
                                            // if the user is still looking at it.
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
                        // Delete-all stays visible but disabled when there is nothing to delete.
                        isEnabled = locations.isNotEmpty()
                    })
                    if (locations.isEmpty()) body.addView(text(t("empty_events")))
                    // pageIndex 1 skips the first 100 entries and shows entries 100 to 199.
                    locations.drop(pageIndex * EVENTS_PAGE_SIZE).take(EVENTS_PAGE_SIZE).forEach { location ->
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
     * Translates a stored label name by matching an EventLabel entry and using label_ plus its
     * lower-case name; an empty or unknown name becomes report_other.
     */
    private fun label(value: String) =

        EventLabel.entries.firstOrNull { it.name == value }

            ?.let { t("label_${it.name.lowercase()}") } ?: t("report_other")

    /**
     * Event list page: loads all entries on io, then shows a delete-all button and one card per
     * entry of the requested page.
     */
    private fun showEvents(page: Int = 0) {
        screen = "events"
        page(t("events"), t("events_subtitle"))
        val generation = pageGeneration
        val loading = text(t("loading_events"), 14f, muted)
        body.addView(loading)
        io.execute {
            val loaded = runCatching { store.list() }
            main.post {
                if (isDestroyed || generation != pageGeneration) return@post
                body.removeView(loading)
                loaded.exceptionOrNull()?.let { body.addView(text(t("read_error", AppLanguage.errorDetail(this, it)))) }
                val entries = loaded.getOrNull() ?: return@post
                // The list length is pushed back to MonitorRuntime, so the home count and the
                // delete-all confirmation match what was read.
                MonitorRuntime.recorded = entries.size
                val deleteAll = button(t("delete_all")) { deleteAllEvents() }
                deleteAll.setTextColor(danger)
                deleteAll.isEnabled = entries.isNotEmpty()
                body.addView(deleteAll)
                gap()
                if (entries.isEmpty()) {
                    val empty = card()
                    empty.addView(text(t("empty_events"), 20f, ink, true)); gap(empty)
                    empty.addView(text(t("empty_events_hint"), 14f, muted))
                }
                entries.drop(page * EVENTS_PAGE_SIZE).take(EVENTS_PAGE_SIZE).forEach { entry ->
                    val view = card(); gap()
                    val meta = entry.metadata
                    view.addView(text(entryLabel(entry), 18f, ink, true))
                    view.addView(text(entry.uniqueName, 12f, muted).apply { textDirection = View.TEXT_DIRECTION_LTR })
                    // Quick reports show the reported threat, manual events the manual label and
                    // all other events the experimental label.
                    view.addView(text(when { entry.quickReport -> label(meta.optString("reported_threat")); entry.manual -> t("manual_label"); else -> t("experimental_label") }, 12f, accent))
                    view.addView(text(t(EventPresentation.originKey(entry)), 13f, accent))
                    view.addView(text(t(EventPresentation.timeTitleKey(entry)), 12f, muted))
                    view.addView(text(EventPresentation.preciseTime(this, entry.epochMs), 13f, muted)); gap(view, 6)
                    // Recorded events also show clip length and whether the clip is complete;
                    // quick reports have no clip.
                    if (!entry.quickReport) view.addView(text(t("event_duration", number(meta.optDouble("actual_duration_seconds")), t(if (meta.optBoolean("clip_complete")) "clip_complete" else "clip_incomplete")), 13f, muted))
                    if (meta.optString("location_status") == "Uncertain Location") {
                        view.addView(text(t("location_uncertain"), 13f, danger))
                    }
                    view.addView(button(t("event_details")) {
                        showEvent(entry.id)
                    })
                }
                // ::showEvents is the navigate callback, so the page buttons rebuild this page at
                // another index.
                pagination(page, entries.size, ::showEvents)
            }
        }
    }

    /**
     * Adds previous and next buttons and a page counter below a page of items; 250 items on page 1
     * get both buttons and page_count with 2 and (250 + 99) / 100 = 3.
     */
    private fun pagination(page: Int, itemCount: Int, navigate: (Int) -> Unit) {
        if (page > 0) body.addView(button(t("previous_page")) { navigate(page - 1) })
        // Next appears while items remain past the current page, so page 0 of exactly 100 items
        // has no next button.
        if (itemCount > (page + 1) * EVENTS_PAGE_SIZE) body.addView(button(t("next_page")) { navigate(page + 1) })
        if (itemCount > EVENTS_PAGE_SIZE) {
            val pageCount = (itemCount + EVENTS_PAGE_SIZE - 1) / EVENTS_PAGE_SIZE
            body.addView(text(t("page_count", page + 1, pageCount), 13f, muted))
        }
    }

    private fun entryLabel(entry: EventStore.Entry): String = EventPresentation.title(this, entry)

    /**
     * Deletes every event after confirmation; refused while monitoring, and checked again on
     * confirm because monitoring may have started meanwhile.
     */
    private fun deleteAllEvents() {
        if (MonitorRuntime.active) { message(t("stop_before_delete")); return }
        AlertDialog.Builder(this).setTitle(t("delete_all")).setMessage(t("delete_all_confirm", MonitorRuntime.recorded))
            .setPositiveButton(t("delete")) { _, _ ->
                if (MonitorRuntime.active) { message(t("stop_before_delete")); return@setPositiveButton }
                stopPlayback(); val generation = pageGeneration
                io.execute {
                    val deleted = runCatching { store.deleteAll() }
                    main.post {
                        if (isDestroyed) return@post
                        deleted.onSuccess {
                            message(t("delete_all_done", it))
                        }.onFailure { message(t("delete_error", AppLanguage.errorDetail(this, it))) }
                        // The list is rebuilt from page 0 even after a failure, but only if the
                        // page shown at confirmation is still current.
                        if (generation == pageGeneration) showEvents(0)
                    }
                }
            }
            .setNegativeButton(t("cancel"), null).showStyled()
    }

    /**
     * Renders sensitive-event analysis: whether it completed, window coverage when windows were
     * planned, and for each evidence entry with classes its model, window times, classes with
     * scores and input gain.
     */
    private fun addSensitiveEvidence(box: LinearLayout, metadata: JSONObject) {
        box.addView(text(t("sensitive_recording_hint"), 13f, muted))
        val analysisKey = if (metadata.optString("analysis_state") == "complete") {
            "sensitive_analysis_complete"
        } else {
            "sensitive_analysis_partial"
        }
        box.addView(text(t(analysisKey), 13f, muted))
        // The coverage line needs a positive planned count, such as 3 of 5 windows.
        if (metadata.optInt("planned_windows") > 0) {
            box.addView(text(
                t(
                    "sensitive_coverage",
                    metadata.optInt("completed_windows"),
                    metadata.getInt("planned_windows")
                ),
                13f,
                muted
            ))
        }
        val evidenceArray = metadata.optJSONArray("sound_evidence") ?: return
        var visibleLabels = 0
        for (index in 0 until evidenceArray.length()) {
            val evidence = evidenceArray.getJSONObject(index)
            val rawLabels = evidence.getJSONArray("classes")
            // Entries with no classes are skipped and not counted; if none remain,
            // sensitive_no_label is shown instead.
            if (rawLabels.length() == 0) continue
            visibleLabels++
            gap(box, 10)
            box.addView(text(
                "${evidence.getString("model_name")} · " +
                    AnalysisPresentation.kind(this, evidence.getString("analysis_path")),
                16f,
                accent,
                true
            ))
            // Window times are in seconds at 16 kHz, relative to 160000 samples before the cue.
            val clipStartSample = metadata.getLong("cue_sample") - PRE_SAMPLES
            // A window starting 32,000 samples after the clip start reads 2.00.
            val start = number((evidence.getLong("window_start_sample") - clipStartSample) / 16_000.0, 2)
            val end = number((evidence.getLong("window_end_sample") - clipStartSample) / 16_000.0, 2)
            box.addView(text(t("sensitive_window_time", start, end), 12f, muted))
            for (classIndex in 0 until rawLabels.length()) {
                val rawLabel = rawLabels.getJSONObject(classIndex)
                box.addView(text(t("model_raw_label", rawLabel.getString("name")), 14f))
                box.addView(text(
                    t("raw_score", number(rawLabel.getDouble("score"), 3)),
                    12f,
                    muted
                ))
            }
            box.addView(text(
                t("analysis_gain", audioNumber(evidence.getDouble("analysis_input_gain"))),
                12f,
                muted
            ))
        }
        if (visibleLabels == 0) {
            box.addView(text(t("sensitive_no_label"), 13f, muted))
        }
    }

    /**
     * Adds barometric and GPS altitude details when the metadata has an environment object;
     * without it nothing is added, not even the phone hint.
     */
    private fun addEnvironmentDetails(box: LinearLayout, metadata: JSONObject) {
        val environment = metadata.optJSONObject("environment") ?: return
        box.addView(text(t("environment_title"), 17f, accent, true))
        // A null pressure ends the barometer part with a status line; otherwise pressure, derived
        // altitude and the sample time are shown.
        if (environment.isNull("pressure_hpa")) {
            // No pressure reading: explain whether the sensor is missing or gave no value.
            val statusKey = if (environment.optString("status") == "no_sensor") "environment_no_sensor" else "environment_no_reading"
            box.addView(text(t(statusKey), 13f, muted))
        } else {
            val pressure = environment.getDouble("pressure_hpa")
            box.addView(text(t("environment_pressure", number(pressure, 2))))
            box.addView(text(t("environment_altitude", number(environment.getDouble("barometric_altitude_meters"), 1))))
            box.addView(text(t("environment_estimate_hint"), 12f, muted))
            // A missing accuracy value counts as unreliable, because SENSOR_STATUS_UNRELIABLE is
            // also the default passed to optInt.
            if (environment.optInt("sensor_accuracy", SensorManager.SENSOR_STATUS_UNRELIABLE) == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                box.addView(text(t("environment_unreliable"), 12f, muted))
            }
            box.addView(text(
                t("environment_sample_time", EventPresentation.preciseTime(this, environment.getLong("pressure_sample_epoch_ms"))),
                12f,
                muted
            ))
        }
        // GPS altitude is added when the stored location has a non-null altitude, with its
        // vertical accuracy when that is present too.
        metadata.optJSONObject("location")?.takeIf { !it.isNull("altitude_wgs84_meters") }
            ?.let { location ->
                box.addView(text(t("environment_gps_altitude", number(location.getDouble("altitude_wgs84_meters"), 1))))
                if (!location.isNull("vertical_accuracy_meters")) box.addView(text(
                    t("environment_vertical_accuracy", number(location.getDouble("vertical_accuracy_meters"), 1)),
                    12f,
                    muted
                ))
            }
        box.addView(text(t("environment_phone_hint"), 12f, muted)); gap(box, 12)
    }

    /**
     * Loads one event on io and builds its detail page. The generation is bumped before the read,
     * so an earlier load still in flight, such as the event list, is discarded when it posts back.
     */
    private fun showEvent(id: String) {
        pageGeneration++
        val generation = pageGeneration
        io.execute {
            val result = runCatching { store.list().firstOrNull { it.id == id } }
            main.post {
                if (isDestroyed || generation != pageGeneration) return@post
                result.exceptionOrNull()?.let { failure ->
                    message(t("read_error", AppLanguage.errorDetail(this, failure)))
                }
                // An id that no longer exists leaves the current page unchanged.
                val entry = result.getOrNull() ?: return@post
                screen = "detail"
                page(entryLabel(entry), formatTime(entry.epochMs))
                body.addView(button(t("back")) { stopPlayback(); showEvents() })
                gap()
                val meta = entry.metadata
                val card = card()
                card.addView(text(t("event_unique_name"), 12f, muted))
                card.addView(text(entry.uniqueName, 14f, ink).apply {
                    textDirection = View.TEXT_DIRECTION_LTR
                    setTextIsSelectable(true)
                })
                gap(card, 12)
                card.addView(text(t("event_origin"), 12f, muted))
                card.addView(text(t(EventPresentation.originKey(entry)), 17f, accent, true).apply {
                    compoundDrawablePadding = dp(10)
                    setCompoundDrawablesRelative(
                        NightUi.icon(
                            this@MainActivity,
                            if (entry.quickReport) NightUi.Icon.EDIT else NightUi.Icon.WAVE
                        ),
                        null,
                        null,
                        null
                    )
                })
                gap(card, 12)
                card.addView(text(EventPresentation.timeTitleKey(entry).let(::t), 15f, ink, true))
                card.addView(text(EventPresentation.preciseTime(this, entry.epochMs), 15f, ink))
                card.addView(text(t(if (entry.quickReport) "report_time_hint" else "event_time_hint"), 12f, muted))
                gap(card, 18)
                // Shows the SMS alert state when the event has one.
                meta.optJSONObject("alerts")?.optJSONObject("sms")?.let { sms ->
                    card.addView(text(t("event_alert_sms_status", t(EventAlerts.smsStateKey(sms.optString("state")))), 13f, muted))
                    gap(card, 12)
                }
                addEnvironmentDetails(card, meta)
                if (entry.quickReport) {
                    card.addView(text(t("report_threat_value", label(meta.optString("reported_threat"))), 18f, ink, true))
                    val description = meta.optString("description")
                    if (description.isNotBlank()) {
                        card.addView(text(t("report_description"), 15f, ink, true))
                        card.addView(text(description))
                    }
                    val attachments = entry.attachments
                    card.addView(
                        text(
                            if (attachments.isEmpty()) t("report_no_media") else t("media_count", attachments.size),
                            14f,
                            muted
                        )
                    )
                    // Each attachment card opens its file in an outside viewer through a
                    // ReportMediaProvider URI with a temporary read grant, and the URI is also put
                    // in clipData so the grant covers it there. Videos are refused while
                    // monitoring, and a missing viewer is reported as a toast.
                    attachments.forEachIndexed { index, item ->
                        card.addView(AttachmentCard(
                            context = this,
                            file = store.mediaFile(id, item),
                            info = MediaInfo.from(item),
                            index = index + 1,
                            open = {
                                if (MonitorRuntime.active && item.getString("mime_type").startsWith("video/")) {
                                    message(t("stop_before_play")); return@AttachmentCard
                                }
                                val uri = ReportMediaProvider.eventUri(this, id, ReportAttachments.eventSuffix(id, item))
                                val viewIntent = Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, item.getString("mime_type"))
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                viewIntent.clipData = ClipData.newRawUri("", uri)
                                preserveOpeningForChild = true
                                if (runCatching { startActivity(viewIntent) }.isFailure) {
                                    message(t("media_view_unavailable"))
                                }
                            }
                        ))
                    }
                } else {
                    // Sensitive events take their title from SoundLabels; other recordings use
                    // their automatic label.
                    val evidenceTitle = if (entry.sensitive) SoundLabels.title(this, meta) else label(meta.optString("automatic_label"))
                    card.addView(text(t("automatic_label", evidenceTitle), 16f, ink, true))
                    if (meta.optBoolean("recovered_from_checkpoint")) {
                        card.addView(text(t("event_recovered_partial"), 14f, accent))
                    }
                    // BatEar detections show frequency, ratios and scores; the controls line
                    // appears only when the detection recorded its sensitivity, and a missing
                    // input gain reads as 1.0.
                    meta.optJSONObject("batear_detection")?.let { bat ->
                        card.addView(
                            text(t("batear_title"), 18f, accent, true).also {
                                NightUi.heading(it, NightUi.Icon.WAVE)
                            }
                        )
                        card.addView(text(t("batear_event_hint"), 13f, muted))
                        card.addView(text(t("batear_frequency", number(bat.optDouble("fundamental_hz"), 2))))
                        card.addView(
                            text(
                                t(
                                    "batear_ratios",
                                    number(bat.optDouble("snr_linear"), 2),
                                    number(bat.optDouble("h2_ratio"), 3),
                                    number(bat.optDouble("h3_ratio"), 3)
                                ),
                                13f,
                                muted
                            )
                        )
                        card.addView(
                            text(
                                t(
                                    "batear_scores",
                                    number(bat.optDouble("score"), 3),
                                    number(bat.optDouble("smoothed_score"), 3)
                                ),
                                13f,
                                muted
                            )
                        )
                        if (bat.has("detection_sensitivity")) {
                            card.addView(text(
                                t(
                                    "model_controls_summary",
                                    audioNumber(bat.getDouble("detection_sensitivity")),
                                    audioNumber(bat.getDouble("requested_boost"))
                                ),
                                13f,
                                accent
                            ))
                        }
                        card.addView(text(t(
                            "analysis_gain",
                            number(bat.optDouble("input_gain", 1.0))
                        ), 12f, muted))
                        card.addView(text(t("batear_score_hint"), 12f, muted))
                        gap(card, 12)
                    }
                    if (entry.sensitive) {
                        addSensitiveEvidence(card, meta.getJSONObject("sensitive_event"))
                    }
                    if (entry.manual) card.addView(text(t("user_label", entryLabel(entry))))
                    card.addView(text(t("experimental_notice"), 13f, muted))
                    // model_score is shown when present and not null.
                    if (!meta.isNull("model_score")) {
                        card.addView(text(t("raw_score", number(meta.optDouble("model_score"), 3)), 13f, muted))
                    }
                    meta.optJSONArray("model_evidence")?.let { evidence ->
                        if (evidence.length() > 0) {
                            card.addView(text(t("model_evidence"), 17f, accent, true))
                            card.addView(text(t("model_label_hint"), 12f, muted))
                            repeat(evidence.length()) { index ->
                                val item = evidence.getJSONObject(index)
                                card.addView(text(item.optString("model_name"), 16f, ink, true))
                                if (item.has("analysis_path")) {
                                    // Window length comes from window_samples, or end minus start
                                    // when that is absent; 15,600 samples read 0.975 s, and a hop
                                    // of 8,000 samples reads 0.500 s.
                                    val durationSeconds =
                                        item.optLong("window_samples", item.optLong("window_end_sample") - item.optLong("window_start_sample")) /
                                            16000.0
                                    // Evidence without a hop size shows a dash
                                    // rather than an assumed stride.
                                    val strideSeconds = if (item.isNull("hop_samples")) {
                                        "—"
                                    } else {
                                        number(
                                            item.getInt("hop_samples") / 16000.0,
                                            3
                                        )
                                    }
                                    card.addView(text(
                                        t(
                                            "analysis_path_spec",
                                            AnalysisPresentation.kind(this@MainActivity, item.optString("analysis_path")),
                                            number(durationSeconds, 3),
                                            strideSeconds
                                        ),
                                        13f,
                                        accent
                                    ))
                                }
                                card.addView(text(t("model_raw_label", item.optString("raw_class_label"))))
                                card.addView(text(t("model_mapped_label", label(item.optString("mapped_threat")))))
                                card.addView(text(t("raw_score", number(item.optDouble("raw_score"), 3)), 12f, muted))
                                if (item.has("detection_sensitivity")) {
                                    card.addView(text(
                                        t(
                                            "model_controls_summary",
                                            audioNumber(item.getDouble("detection_sensitivity")),
                                            audioNumber(item.getDouble("requested_boost"))
                                        ),
                                        13f,
                                        accent
                                    ))
                                }
                                // The threshold uses five significant digits, so 0.000123456 shows
                                // as 0.00012346 in an English locale.
                                if (!item.isNull("acceptance_threshold")) {
                                    card.addView(text(t(
                                        "model_threshold_value",
                                        String.format(
                                            Locale.forLanguageTag(AppLanguage.selected(this)),
                                            "%.5g",
                                            item.getDouble("acceptance_threshold")
                                        )
                                    ), 12f, muted))
                                }
                                if (item.has("analysis_input_gain")) {
                                    card.addView(text(t(
                                        "analysis_gain",
                                        number(item.optDouble("analysis_input_gain"))
                                    ), 12f, muted))
                                }
                            }
                        }
                    }

                    // Top classes show their index and score one per line; entries that are not
                    // objects are skipped.
                    val top = meta.optJSONArray("top_classes")
                    if (top != null && top.length() > 0) {
                        val lines = buildList {
                            repeat(top.length()) { index ->
                                top.optJSONObject(index)?.let { value ->
                                    add(
                                        t(
                                            "model_class_score",
                                            value.optInt("index"),
                                            number(value.optDouble("score"), 3)
                                        )
                                    )
                                }
                            }
                        }.joinToString("\n")
                        card.addView(text(lines, 12f, muted))
                    }
                    gap(card)
                    card.addView(text(t(
                        "clip_info",
                        number(meta.optDouble("actual_duration_seconds")),
                        number(meta.optDouble("pre_audio_available_seconds")),
                        t(if (meta.optBoolean("clip_complete")) "yes" else "no")
                    ), 14f))
                    // A positive amount of silence padding at the clip start adds a note.
                    if (meta.optDouble("missing_prefix_silence_seconds") > 0.0) card.addView(text(t("silence_padding"), 13f, muted))
                    if (meta.optBoolean("microphone_silenced_during_clip")) card.addView(text(t("mic_silenced_clip"), 14f, danger))
                    // The sensitivity line is left out for BatEar detections, which show their own
                    // controls; a value that is present but not a number falls back to 100.
                    if (meta.has("sensitivity") && !meta.has("batear_detection")) {
                        card.addView(text(t("sensitivity_value", audioNumber(meta.optDouble("sensitivity", 100.0))), 13f, muted))
                    }
                    if (!meta.isNull("microphone_device")) {
                        card.addView(text(t("microphone_current", meta.optString("microphone_device")), 13f, muted))
                    }
                }
                gap(card)
                if (meta.optString("location_status") == "Uncertain Location") card.addView(text(t("location_uncertain"), 16f, danger, true))
                val eventLocation = meta.optJSONObject("location")
                // Without a stored location, the status string explains why.
                if (eventLocation == null) {
                    card.addView(text(locationStatusText(meta.optString("location_status")), 14f, muted))
                } else {
                    val manual = eventLocation.optString("source") == "manual"
                    card.addView(text(t(if (manual) "source_manual" else "source_device"), 15f, ink, true))
                    card.addView(
                        text(
                            AppLanguage.coordinates(
                                eventLocation.optDouble("latitude"),
                                eventLocation.optDouble("longitude")
                            ),
                            14f,
                            muted
                        )
                    )
                    if (!entry.quickReport) {
                        card.addView(text(t("not_sound_source"), 13f, muted))
                    }
                    // Manual points show when they were chosen; device positions show their
                    // accuracy and how far their time was from the event.
                    if (manual) {
                        card.addView(text(t("selected_time", formatTime(eventLocation.optLong("fix_epoch_ms"))), 13f, muted))
                    } else {
                        card.addView(text(t("accuracy", number(eventLocation.optDouble("accuracy_meters"))), 13f, muted))
                        card.addView(text(t("fix_offset", eventLocation.optLong("fix_offset_from_event_ms")), 13f, muted))
                    }
                    if (eventLocation.optBoolean("mock")) card.addView(text(t("mock_location"), 13f, muted))
                }
                gap()
                // One button toggles playback and refuses while monitoring.
                if (!entry.quickReport) body.addView(button(t("play_stop"), true) {
                    if (MonitorRuntime.active) message(t("stop_before_play"))
                    else if (player != null) stopPlayback() else play(id)
                })
                if (!entry.quickReport) body.addView(button(t("share_audio")) { shareAudio(id) })
                body.addView(button(t("export_zip")) { beginExport(id) })
                if (!entry.quickReport) {
                    body.addView(button(t("relabel")) { relabel(id) })
                }
                // Deletion asks first; on success the list is shown only if the user is still on
                // this detail page, and errors are shown either way.
                body.addView(button(t("delete_event")) {
                    showStyled(AlertDialog.Builder(this)
                        .setTitle(t("delete_event")).setMessage(t("delete_confirm"))
                        .setPositiveButton(t("delete")) { _, _ ->
                            // Deletion runs in the background so the UI does not
                            // freeze. Afterwards, return to the event list only if
                            // this same visit to the detail page is still current;
                            // the user may have navigated elsewhere meanwhile.
                            val generation = pageGeneration
                            stopPlayback()
                            io.execute {
                                val deleted = runCatching { store.delete(id) }
                                main.post {
                                    if (isDestroyed) return@post
                                    if (deleted.isSuccess && generation == pageGeneration) showEvents()
                                    deleted.exceptionOrNull()?.let {
                                        message(t("delete_error", AppLanguage.errorDetail(this, it)))
                                    }
                                }
                            }
                        }
                        .setNegativeButton(t("cancel"), null))
                }.apply { setTextColor(danger) })
            }
        }
    }

    /**
     * The share chooser is built on io and started on the main thread; the opening is kept while
     * the chooser is open, and the flag is reset if it cannot be started.
     */
    private fun shareAudio(id: String) {
        stopPlayback()
        io.execute {
            val result = runCatching { EventAudioShare.chooser(this, id) }
            main.post {
                if (isDestroyed || isFinishing) return@post
                result.onSuccess {
                    preserveOpeningForChild = true
                    runCatching { startActivity(it) }.onFailure {
                        preserveOpeningForChild = false
                        message(t("share_audio_error"))
                    }
                }.onFailure { message(t("share_audio_error")) }
            }
        }
    }

    /**
     * Plays the stored clip asynchronously: the player starts once prepared and releases itself on
     * completion or error, and a setup failure releases it at once.
     */
    private fun play(id: String) {
        try {
            player = MediaPlayer().apply {
                setDataSource(store.audioFile(id).absolutePath)
                setOnPreparedListener { it.start() }
                setOnCompletionListener { stopPlayback() }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                setOnErrorListener { _, what, extra -> message(t("play_error", "$what / $extra")); stopPlayback(); true }
                prepareAsync()
            }
        } catch (e: Exception) { stopPlayback(); message(t("play_error", AppLanguage.errorDetail(this, e))) }
    }

    /**
     * release() frees the native player, and clearing the field lets play() start afresh next
     * time.
     */
    private fun stopPlayback() { player?.release(); player = null }

    /**
     * Asks the system document picker for a .zip target named after the event; the id waits in
     * exportId until the picker returns.
     */
    private fun beginExport(id: String) {
        exportId = id
        preserveOpeningForChild = true
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "application/zip"; putExtra(Intent.EXTRA_TITLE, "${EventStore.nameFor(id)}.zip") }
        startActivityForResult(intent, EXPORT)
    }

    // Request codes: QUICK_REPORT saved report, MAP manual location pick, EXPORT export target document
    @Deprecated("Platform document picker callback")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        // A saved quick report switches to the event list; a cancelled one changes nothing.
        if (code == QUICK_REPORT) {
            if (result == RESULT_OK) { message(t("report_saved")); showEvents() }
            return
        }
        if (code == MAP) {
            if (result == RESULT_OK && data?.hasExtra("latitude") == true && data.hasExtra("longitude")) {
                // Missing extras default to NaN, and if Coordinates throws nothing is saved; a
                // saved point switches to manual mode and refreshes the opening location.
                runCatching { Coordinates(data.getDoubleExtra("latitude", Double.NaN), data.getDoubleExtra("longitude", Double.NaN)) }.getOrNull()
                    ?.let { locationSettings.saveManual(it); openingLocation.refresh(); notifyLocationModeChanged() }
            }
            // Redrawn even when the picker was cancelled, so the switches show the stored mode.
            renderLocation()
            return
        }
        if (code == EXPORT && result == RESULT_OK) {
            val id = exportId ?: return
            val uri = data?.data ?: return
            exportId = null
            io.execute {
                // The export writes into the chosen document on io; a null stream from the
                // resolver is turned into an error so the failure toast appears.
                val result = runCatching { contentResolver.openOutputStream(uri)?.use { store.export(id, it) } ?: error("Output stream unavailable") }
                main.post { if (!isDestroyed) { result.onSuccess { message(t("export_saved")) }.onFailure { message(t("export_error", AppLanguage.errorDetail(this, it))) } } }
            }
        }
    }

    /**
     * Relabel picker listing each EventLabel plus a remove option; the extra last item has index
     * labels.size, so getOrNull gives null and null is passed to store.relabel.
     */
    private fun relabel(id: String) {
        val labels = EventLabel.entries
        val options = (labels.map { label(it.name) } + t("remove_label")).toTypedArray()
        showStyled(AlertDialog.Builder(this).setTitle(t("relabel_title")).setItems(options) { _, index ->
            val generation = pageGeneration
            io.execute {
                val result = runCatching { store.relabel(id, labels.getOrNull(index)) }
                main.post {
                    if (!isDestroyed) {
                        // The detail page is reloaded only if the user has not navigated away
                        // meanwhile.
                        result.onSuccess { if (generation == pageGeneration) showEvent(id) }
                            .onFailure { message(t("label_error", AppLanguage.errorDetail(this, it))) }
                    }
                }
            }
        })
    }

    private fun showPrivacy() {
        showStyled(AlertDialog.Builder(this).setTitle(t("privacy")).setMessage(t("privacy_body")).setPositiveButton(t("close"), null))
    }

    /**
     * Starts an outside screen with the opening kept; if starting fails, the flag is reset and a
     * toast is shown.
     */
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

    /**
     * Long toast, used for the status and error messages in this activity.
     */
    private fun message(value: String) = Toast.makeText(this, value, Toast.LENGTH_LONG).show()

    /**
     * Fixed-decimal formatting in the selected language's locale, one decimal by default;
     * number(3.14159, 2) is 3.14 in English.
     */
    private fun number(value: Double, decimals: Int = 1) = String.format(
        Locale.forLanguageTag(AppLanguage.selected(this)),
        "%.${decimals}f",
        value
    )

    /**
     * Timestamps use the selected language's locale with a fixed year/month/day pattern in 24-hour
     * time.
     */
    private fun formatTime(epoch: Long) = SimpleDateFormat(
        "yyyy/MM/dd HH:mm:ss",
        Locale.forLanguageTag(AppLanguage.selected(this))
    ).format(Date(epoch))

    /**
     * Request codes for permission and activity results; all seven are distinct so
     * onRequestPermissionsResult and onActivityResult can tell them apart.
     */
    companion object {
        private const val PERMISSIONS = 101
        private const val EXPORT = 102
        private const val MAP = 103
        private const val LOCATION_PERMISSION = 104
        private const val QUICK_REPORT = 105
        private const val EVENT_NOTIFICATIONS = 106
        private const val INITIAL_MICROPHONE = 107
        // Page size shared by the event list and the location history.
        private const val EVENTS_PAGE_SIZE = 100
    }
}
