package com.galbeno.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.galbeno.app.data.AppSettings
import com.galbeno.app.health.HardwareBenchmark
import com.galbeno.app.ml.ModelCatalog
import com.galbeno.app.service.MonitorRuntime

class MainActivity : Activity() {
    private lateinit var appSettings: AppSettings
    private lateinit var body: LinearLayout
    private var micView: TextView? = null
    private var preserveOpeningForChild = false
    private val accent = NightUi.accent
    private val muted = NightUi.muted
    private val ink = NightUi.ink
    private var screen = "home"
    private val modelControlSummaries = mutableListOf<Pair<TextView, String>>()

    private fun addModelControls(parent: LinearLayout, id: String) {
        val summary = text("", 13f, accent).apply {
            tag = "model_controls_summary_$id"
        }
        parent.addView(summary)
        // Kept so refreshModelControlSummaries can update every model's summary after any
        // sensitivity or boost change.
        modelControlSummaries += summary to id
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            tag = "model_controls_panel_$id"
        }
        parent.addView(button(t("model_controls")) {
            if (panel.visibility == View.GONE) {
                // Built on every open rather than once, so the panel shows the settings as they
                // are now.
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
        // Fills the summary at once, since it was created with empty text.
        refreshModelControlSummaries()
    }

    private fun renderModelControls(panel: LinearLayout, id: String) {
        // Each render rebuilds from scratch, so opening or toggling repeatedly never stacks
        // duplicate rows.
        panel.removeAllViews()
        panel.addView(Switch(this).apply {
            text = t("model_controls_inherit")
            tag = "model_controls_inherit_$id"
            textSize = 15f
            setTextColor(ink)
            minHeight = dp(52)
            // Checked means the model follows the general settings, so it is the inverse of having
            // an override.
            isChecked = !appSettings.hasModelOverride(id)
        })
        panel.addView(text(t("model_controls_hint"), 12f, muted))
        // Per-model number fields exist only while an override is set. Inheriting models show just
        // the switch and hint.
        if (appSettings.hasModelOverride(id)) {
            val c = appSettings.modelControls(id)
            addAudioNumber(panel, "model_detection_sensitivity", "sensitivity_value",
                "model_sensitivity_save", "sensitivity_invalid", "model_sensitivity_hint",
                View.generateViewId(), c.sensitivity, minimum = 0.0,
                inputTag = "model_sensitivity_$id") {
                appSettings.setModelSensitivity(id, it)
                refreshModelControlSummaries()
            }
            gap(panel, 12)
            addAudioNumber(panel, "audio_boost", "audio_boost_value", "audio_boost_save",
                "audio_boost_invalid", "audio_boost_hint", View.generateViewId(), c.boost,
                minimum = 1.0, inputTag = "model_boost_$id") {
                appSettings.setModelBoost(id, it)
                refreshModelControlSummaries()
            }
        }
        // The inherit switch is the panel's first child.
        (panel.getChildAt(0) as Switch).setOnCheckedChangeListener { _, inherit ->
            appSettings.setModelOverride(id, !inherit)
            // Rebuilding makes the number fields appear or vanish to match the new override state.
            // It also attaches a fresh listener to the new switch.
            renderModelControls(panel, id)
            refreshModelControlSummaries()
        }
    }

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
                // The general value can change the summaries of models that inherit it, so all of
                // them are refreshed.
                appSettings.setModelSensitivity(it)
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
                        // Setting isChecked below fires this listener again, so a box whose state
                        // already matches the stored selection must return here rather than loop
                        // or rewrite settings.
                        if (enabled == selected.contains(spec.id)) return@setOnCheckedChangeListener
                        // The model set cannot change while monitoring or a benchmark runs, so the
                        // box snaps back to the stored state.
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
                    number(spec.map, 3)), 13f, muted))
                addView(text(AnalysisPresentation.model(this@MainActivity, spec.id), 13f, accent))
                addView(button(t("model_details")) {
                    // The detail text is picked by id: "yamnet" exactly, any id starting with
                    // "mn", and every other id falls to the CED text.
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

    private fun showProfile() {
        screen = "profile"
        page(t("profile"), t("profile_local"))
        card().apply {
            addView(text(t("auth_privacy"), 14f, muted))
            addView(button(t("auth_title"), true) {
                // Set before launching the child, so the flag is already true when this activity
                // is paused.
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
            // A missing or blank stored name falls back to the default label.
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
                    // Names are capped at 40 characters.
                    filters = arrayOf(InputFilter.LengthFilter(40))
                    setText(prefs.getString("profile_name", ""))
                    setPadding(dp(20), dp(12), dp(20), dp(12))
                }
                AlertDialog.Builder(this@MainActivity).setTitle(t("profile_edit"))
                    .setView(input).setPositiveButton(t("profile_save")) { _, _ ->
                        prefs.edit().putString("profile_name", input.text.trim().toString()).apply()
                        // Rebuilds the whole page so the new name is shown.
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
                // The switch is locked while monitoring runs, and the hint below explains why.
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
        // versionName can be null, which shows as an empty version.
        body.addView(text(t("about_version", packageManager.getPackageInfo(packageName, 0).versionName ?: ""), 13f, muted))
    }

    private fun renderMicrophone() {
        // Guards calls made before appSettings is set or after the activity is gone.
        if (!::appSettings.isInitialized || isDestroyed) return
        val devices = MicrophoneInputs.list(this)
        val candidate = appSettings.preferredInput(devices)
        micView?.text = buildString {
            append(when {
                // A preferred input that is no longer among the listed devices is reported as
                // missing, not silently replaced.
                appSettings.hasPreferredInput && candidate == null -> t("microphone_missing")
                // candidate cannot be null here, because the branch above catches that case.
                appSettings.hasPreferredInput -> MicrophoneInputs.label(this@MainActivity, requireNotNull(candidate))
                appSettings.systemDefaultInput -> t("microphone_system")
                candidate != null -> t("microphone_auto_selected", MicrophoneInputs.label(this@MainActivity, candidate))
                else -> t("microphone_auto")
            })
            if (MonitorRuntime.active) append("\n" + t("microphone_stop_hint"))
        }
        // Appended after the text is rebuilt, and only while an actual input is known.
        MonitorRuntime.actualInput?.let { micView?.append("\n" + t("microphone_current", it)) }
    }

    private companion object { const val MAP = 103 }
}
