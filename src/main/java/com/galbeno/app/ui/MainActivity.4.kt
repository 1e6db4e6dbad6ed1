package com.galbeno.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.galbeno.app.R
import com.galbeno.app.calibration.CalibrationSession
import com.galbeno.app.data.AppSettings
import com.galbeno.app.health.HardwareBenchmark
import com.galbeno.app.location.OpeningLocation
import com.galbeno.app.service.MonitorRuntime
import com.galbeno.app.service.MonitorService

class MainActivity : Activity() {
    private lateinit var appSettings: AppSettings
    private lateinit var body: LinearLayout
    private lateinit var openingLocation: OpeningLocation
    private var needNewOpening = true
    private var initialModelDraft: Set<String>? = null
    private var locationPromptDialog: AlertDialog? = null
    private var micView: TextView? = null
    /**
     * This flag is set to true just before a settings child activity is started.
     */
    private var preserveOpeningForChild = false
    private val accent = NightUi.accent
    private val muted = NightUi.muted
    private val ink = NightUi.ink
    /**
     * The value is changed to "settings" or "about" when one of those pages is built.
     */
    private var screen = "home"

    /**
     * Each pair holds a summary view and the model key its text is built from. It is filled while
     * the settings page is built and cleared each time that page is rebuilt.
     */
    private val modelControlSummaries = mutableListOf<Pair<TextView, String>>()

    /**
     * The intent is sent only while the monitor is active, so a location mode change never starts
     * the service by itself.
     */
    private fun notifyLocationModeChanged() {
        if (MonitorRuntime.active) {
            startService(Intent(this, MonitorService::class.java).setAction("com.galbeno.app.LOCATION_CHANGED"))
        }
    }

    private fun refreshModelControlSummaries() {
        modelControlSummaries.forEach { (view, key) ->
            val controls = appSettings.modelControls(key)
            // The status line combines the numeric summary with a marker that shows whether the
            // model has its own override or uses the general values.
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

    private fun showSettings() {
        // Every entry points at a view on the page being replaced. Clearing the list first stops
        // refreshModelControlSummaries from updating views that are no longer shown.
        modelControlSummaries.clear()
        screen = "settings"
        page(
            t("settings"),
            t("about_version", packageManager.getPackageInfo(packageName, 0).versionName.orEmpty())
        )
        addProtectionSettings()
        gap(height = 18)
        card().also { box ->
            box.addView(text(t("event_alert_hint"), 13f, muted))
            box.addView(button(t("event_alert_settings")) {
                // The flag is set before every child activity is launched from this page, so the
                // current opening is kept when the user leaves this screen for it.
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
                // The enabled state is read once, when the page is built. If the monitor starts or
                // stops while this page is open, the switch keeps its old state until the page is
                // rebuilt.
                isEnabled = !MonitorRuntime.active
                // The listener is attached only after isChecked is set, so loading the stored
                // value does not write it back to the settings.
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
            // The selected code must be one of AppLanguage.codes. If it is not, indexOf returns -1
            // and the names lookup throws.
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
        // This runs after micView has been assigned on the new page, so the microphone text lands
        // in the view that is actually shown.
        renderMicrophone()
    }

    /** True while the monitor, a calibration or a hardware benchmark is running. */
    private fun confirmResetDefaultsBusy(): Boolean =
        MonitorRuntime.active || CalibrationSession.busy ||
            HardwareBenchmark.running

    private fun confirmResetDefaults() {
        // This check only keeps the dialog from opening. The positive button checks again because
        // the busy state can change while the dialog is showing.
        if (confirmResetDefaultsBusy()) { message(t("defaults_busy")); return }
        showStyled(
            AlertDialog.Builder(this)
                .setTitle(t("defaults_title"))
                .setMessage(t("defaults_confirm"))
                .setPositiveButton(t("defaults_apply")) { _, _ ->
                    // Re-check the live state, which may have changed while the
                    // dialog was open.
                    if (confirmResetDefaultsBusy()) { message(t("defaults_busy")); return@setPositiveButton }
                    // Playback and location updates are stopped before the reset, so neither is
                    // still running against the old settings.
                    stopPlayback(); openingLocation.stop()
                    // If the reset throws, nothing below runs: the drafts, the opening flag and
                    // the screen stay as they were, and only the error message is shown.
                    runCatching { AppSettings.resetDefaults(applicationContext) }
                        .onSuccess {
                            // Drop state that belongs to the previous configuration.
                            initialModelDraft = null
                            // A fresh opening is requested after a reset, and the model draft from
                            // before it is dropped.
                            needNewOpening = true
                            // An open location prompt belongs to the old configuration and would
                            // outlive recreate(), so it is closed here.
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
        // The version appears a second time at the bottom of the page. The tag lets this label be
        // found separately from the page header.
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
                // The listener comes after isChecked for the same reason: the initial state must
                // not be saved as if the user had toggled it.
                setOnCheckedChangeListener { _, checked -> appSettings.batearEnabled = checked }
            })
            box.addView(text(t("batear_hint"), 13f, muted))
            box.addView(text(t("batear_input_hint"), 12f, muted))
            gap(box, 12)
            // Generated ids for the dynamically added input fields.
            val sensitivityId = View.generateViewId()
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

    companion object {
        private const val MAP = 103
    }
}
