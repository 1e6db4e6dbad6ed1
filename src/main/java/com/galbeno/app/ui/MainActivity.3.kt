package com.galbeno.app.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.galbeno.app.core.Coordinates
import com.galbeno.app.data.AppSettings
import com.galbeno.app.location.LocationSettings
import com.galbeno.app.location.LocationTracker
import com.galbeno.app.location.OpeningLocation
import com.galbeno.app.service.MonitorRuntime
import com.galbeno.app.service.ProtectionStatus

class MainActivity : Activity() {
    companion object

    private val accent = NightUi.accent
    private val muted = NightUi.muted
    private val ink = NightUi.ink
    private val danger = NightUi.danger
    private lateinit var body: LinearLayout
    private lateinit var appSettings: AppSettings
    private lateinit var locationSettings: LocationSettings
    private lateinit var openingLocation: OpeningLocation
    private var statusView: TextView? = null
    private var infoView: TextView? = null
    private var countView: TextView? = null
    private var actionButton: Button? = null
    private var locationView: TextView? = null
    private var warningView: TextView? = null
    private var environmentPanel: HomeEnvironmentPanel? = null
    private var locationPreview: LocationMapPreview? = null
    private var locationPromptDialog: AlertDialog? = null
    private var systemLocationSwitch: Switch? = null
    private var manualLocationSwitch: Switch? = null
    private var permissionPending = false
    private var locationPermissionPending = false
    private var preserveOpeningForChild = false
    private var warnedOpening: String? = null
    private var resumed = false
    private var screen = "home"

    private fun showMonitor() {
        screen = "home"; page(t("app_name"), t("app_subtitle"))
        val control = card(); control.addView(text(t("tagline"), 19f, ink, true)); gap(control)
        statusView = text(""); control.addView(statusView); infoView = text("", 13f, muted); control.addView(infoView); gap(control)
        actionButton = button(t("start"), true) { if (MonitorRuntime.active) stopMonitoring() else askConsentAndStart() }; control.addView(actionButton, LinearLayout.LayoutParams(-1, dp(58))); gap(control)
        countView = text("", 13f, muted); control.addView(countView); gap(control)
        control.addView(AudioMeterPanel(this), LinearLayout.LayoutParams(-1, -2))
        gap(height = 18); addLocationCard()
        gap(height = 18); val test = card(); test.addView(text(t("test_greeting"), 17f, accent, true)); gap(test, 8); test.addView(text(t("test_greeting_hint"), 14f, muted))
        gap(); body.addView(text(t("experimental_notice"), 12f, muted))
        renderStatus()
    }

    private fun renderStatus() {
        // The views written below belong to the home layout, so other screens are left untouched.
        if (screen != "home" || isDestroyed) return
        val phase = MonitorRuntime.phase
        // A stored error replaces every phase message.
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
        // Staying disabled while a permission request is pending stops a second start from being
        // queued.
        actionButton?.isEnabled = phase != MonitorRuntime.Phase.STOPPING && !permissionPending
        // Samples are captured at 16 kHz
        val secs = MonitorRuntime.samples / 16_000L
        // Once ten seconds are buffered the time shows as minutes and padded seconds, so 75 s
        // reads "1:15".
        infoView?.text = when (phase) {
            MonitorRuntime.Phase.IDLE -> t("level_hint")
            MonitorRuntime.Phase.PREPARING -> t("no_capture_yet")
            MonitorRuntime.Phase.STOPPING -> t("stopping")
            MonitorRuntime.Phase.PAUSING, MonitorRuntime.Phase.COOLING -> t("protection_pause_hint")
            else -> if (secs < 10L) t("buffer_warming", secs) else t("buffer_ready", "${secs / 60}:${(secs % 60).toString().padStart(2, '0')}")
        }
        countView?.text = buildString { append(t("event_counts", MonitorRuntime.recorded, MonitorRuntime.pending)); if (MonitorRuntime.rejectedEvents > 0) append("\n").append(t("rejected_events", MonitorRuntime.rejectedEvents)) }
        // Pausing and cooling already use the protection text as the main status, so it is only
        // appended while monitoring.
        if (MonitorRuntime.phase == MonitorRuntime.Phase.MONITORING) {
            ProtectionStatus.text(this).takeIf { it.isNotBlank() }?.let { statusView?.append("\n$it") }
        }
        renderLocation()
    }

    private fun addLocationCard() {
        val panel = card(); panel.addView(text(t("location"), 19f, ink, true))
        panel.addView(text(t("location_visit_hint"), 12f, muted)); gap(panel, 8)
        systemLocationSwitch = Switch(this).apply {
            text = t("system_location"); setTextColor(ink); minHeight = dp(48)
            setOnClickListener {
                // The app cannot switch system location itself, so the toggle the click just made
                // is undone to match the real device state before settings open.
                isChecked = LocationTracker.deviceEnabled(this@MainActivity)
                openExternal(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
        }
        panel.addView(systemLocationSwitch)
        panel.addView(text(t("system_location_hint"), 12f, muted))
        manualLocationSwitch = Switch(this).apply {
            text = t("manual_location"); setTextColor(ink); minHeight = dp(48)
            setOnClickListener {
                // A checked state here means the user tried to turn manual mode on. It is reset to
                // the stored value until the map picker supplies a point.
                if (isChecked) { isChecked = locationSettings.manualEnabled; openMap() } else {
                    // Turning manual mode off drops back to the device source, so the opening
                    // location is fetched again and a missing permission is requested.
                    locationSettings.disableManual(); openingLocation.refresh(); notifyLocationModeChanged()
                    if (!LocationTracker.hasPermission(this@MainActivity)) requestLocationPermission()
                }
            }
        }
        panel.addView(manualLocationSwitch)
        locationView = text("", 14f, muted); panel.addView(locationView)
        warningView = text("", 14f, danger); panel.addView(warningView)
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
        panel.addView(button(t("location_retry")) { if (locationSettings.manualEnabled) openMap() else if (!LocationTracker.hasPermission(this@MainActivity)) requestLocationPermission() else openingLocation.refresh() })
        panel.addView(button(t("location_history")) { showLocationHistory() })
    }

    private fun renderLocation() {
        // This is reached through renderStatus and can run before openingLocation is assigned,
        // which would otherwise throw.
        if (!::openingLocation.isInitialized || isDestroyed) return
        val deviceAvailable = LocationTracker.deviceEnabled(this)
        systemLocationSwitch?.isChecked = deviceAvailable
        manualLocationSwitch?.isChecked = locationSettings.manualEnabled
        val fix = openingLocation.fix
        environmentPanel?.refresh(fix)
        locationPreview?.refresh(fix?.let { Coordinates(it.latitude, it.longitude) })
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
        // The warning appears at most once per opening id. It is held back while paused, before
        // model setup, while the prompt dialog is open, off the home screen, or when the location
        // is not uncertain.
        if (!resumed || !appSettings.modelSetupCompleted || locationPromptDialog?.isShowing == true || screen != "home" || !locationSettings.uncertain || warnedOpening == locationSettings.openingId) return
        // This is recorded before the dialog is shown, so a later render for the same opening does
        // not stack a second dialog.
        warnedOpening = locationSettings.openingId
        showStyled(AlertDialog.Builder(this).setTitle(t("location_warning_title")).setMessage(t("location_warning")).setPositiveButton(t("set_manually")) { _, _ -> openMap() }.setNegativeButton(t("continue_now"), null))
    }

    /**
     * Any status not listed falls back to the generic missing-location text.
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

    private fun requestLocationPermission() {
        val preferences = getSharedPreferences("location_ui", MODE_PRIVATE)
        val asked = preferences.getBoolean("asked", false)
        preferences.edit().putBoolean("asked", true).apply()
        // The flag is written before it is read, so only the very first request sees false. After
        // a refusal with "don't ask again", both rationale checks return false and the system
        // dialog would not appear, so the user is sent to settings instead. On a first request the
        // rationale is also false, which is why the stored flag is needed to tell the two cases
        // apart.
        if (asked && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) &&
            !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
            openSettings(); return
        }
        // This is set before the permission dialog takes the foreground, just as openMap does
        // before launching the picker.
        preserveOpeningForChild = true
        locationPermissionPending = true
        // Request code 104 is kept separate from the map picker's 103 so the two results can be
        // told apart.
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 104)
    }

    private fun openMap() {
        preserveOpeningForChild = true
        // The picker starts at the manual point, then the current fix, then the comparison
        // reference. If none exists, no extras are sent.
        val initial = locationSettings.manualPoint ?: openingLocation.fix?.let { Coordinates(it.latitude, it.longitude) }
            ?: locationSettings.comparisonReference
        val intent = Intent(this, MapPickerActivity::class.java)
        initial?.let { intent.putExtra("latitude", it.latitude).putExtra("longitude", it.longitude) }
        startActivityForResult(intent, 103)
    }
}
