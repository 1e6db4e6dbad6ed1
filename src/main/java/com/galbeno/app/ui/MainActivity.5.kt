package com.galbeno.app.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.galbeno.app.R
import com.galbeno.app.core.AudioNumbers
import com.galbeno.app.core.SensitiveIgnorePolicy
import com.galbeno.app.data.AppSettings
import com.galbeno.app.ml.ModelCatalog
import com.galbeno.app.service.ProtectionStatus
import java.util.Locale

class MainActivity : Activity() {
    private lateinit var appSettings: AppSettings
    private lateinit var body: LinearLayout

    private var screen = "home"
    private var healthPanel: HealthPanel? = null
    private var protectionView: TextView? = null
    private val accent = NightUi.accent
    private val muted = NightUi.muted
    private val ink = NightUi.ink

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
            // Each toggle is written straight to settings, with no separate save step.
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
        val sensitiveSensitivity = R.id.sensitive_sensitivity_input
        addAudioNumber(
            box,
            title = "sensitive_sensitivity",
            currentKey = "sensitivity_value",
            saveKey = "sensitive_sensitivity_save",
            invalidKey = "sensitivity_invalid",
            hintKey = "sensitive_sensitivity_hint",
            viewId = sensitiveSensitivity,
            initial = appSettings.sensitiveSensitivity,
            minimum = 0.0,
        ) { appSettings.sensitiveSensitivity = it }
        // The boost minimum is 1.0, while sensitivity above allows down to 0.0.
        gap(box, 16)
        val sensitiveBoost = R.id.sensitive_boost_input
        addAudioNumber(
            box,
            title = "sensitive_boost",
            currentKey = "audio_boost_value",
            saveKey = "sensitive_boost_save",
            invalidKey = "audio_boost_invalid",
            hintKey = "sensitive_boost_hint",
            viewId = sensitiveBoost,
            initial = appSettings.sensitiveBoost,
            minimum = 1.0,
        ) { appSettings.sensitiveBoost = it }

        gap(box, 16)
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
            // A null parse means invalid input. The stored labels and the summary count then stay
            // as they were.
            val parsed = SensitiveIgnorePolicy.parse(input.text?.toString().orEmpty())
            if (parsed == null) {
                input.error = t("sensitive_ignore_invalid")
                return@button
            }
            appSettings.sensitiveIgnoredLabels = parsed
            input.error = null
            // The summary was built earlier in this method and is found by id to show the new
            // count.
            findViewById<TextView>(R.id.sensitive_ignore_summary).text =
                t("sensitive_ignore_summary", parsed.size)
            message(t("audio_control_saved"))
        }
        NightUi.styleButton(saveButton, false, NightUi.Icon.SAVE)
        box.addView(saveButton)
    }

    /**
     * Very large or very small positive values print in "%.4g" form under the selected app
     * language's locale, for example 12345678.0 as "1.235e+07" and 0.0005 as "5.000e-04". Zero,
     * negatives and everything in between go through number(value, 2).
     */
    private fun audioNumber(value: Double): String =
        if (value >= 10_000_000.0 || value > 0.0 && value < 0.001) {
            "%.4g".format(Locale.forLanguageTag(AppLanguage.selected(this)), value)
        } else {
            number(value, 2)
        }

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
            // Setting keyListener also replaces the input type with the listener's own, so this
            // puts the decimal number keyboard back without swapping out the listener.
            setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(340))
            // Drops only a trailing ".0", so 2.0 shows as "2" while 0.5 and "1.0E7" stay as they
            // are. The exponent form still fits the accepted characters above.
            setText(initial.toString().removeSuffix(".0"))
            setSelectAllOnFocus(true)
            // Forced left-to-right so digits, signs and the exponent keep their order under
            // right-to-left languages.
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
        fun save() {
            // A null result leaves the stored setting, the current-value line and the keyboard
            // untouched, and only marks the field with an error.
            val parsed = AudioNumbers.parse(input.text.toString(), minimum)
            if (parsed == null) {
                input.error = t(invalidKey)
                return
            }
            onSave(parsed)
            input.error = null
            current.text = t(currentKey, audioNumber(parsed))
            // Focus is cleared and the keyboard hidden only after a successful save, so an invalid
            // entry stays open for editing.
            input.clearFocus()
            getSystemService(InputMethodManager::class.java)
                .hideSoftInputFromWindow(input.windowToken, 0)
            message(t("audio_control_saved"))
        }
        // The keyboard's Done key saves just like the button. Other actions return false so the
        // default handling still runs.
        input.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) {
                save()
                true
            } else {
                false
            }
        }
        box.addView(
            button(t(saveKey)) { save() }.apply { tag = inputTag?.let { "${it}_save" } },
        )
        box.addView(text(t(hintKey), 13f, muted))
    }

    private fun showHealth(capacityFirst: Boolean = false) {
        screen = "health"
        page(t("health"), t("health_subtitle"))
        HealthPanel(this, capacityFirst).also {
            body.addView(it)
            healthPanel = it
        }
    }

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
                // While the master switch is off, only it can be changed. isEnabled is read once
                // at build time, so the master's handler rebuilds the screen to refresh the
                // others.
                isEnabled = key == "protection_enable" || appSettings.protectHardware
                // The setting is stored first so renderProtection reads the new value.
                setOnCheckedChangeListener { _, isChecked ->
                    save(isChecked)
                    renderProtection()
                }
            })
        }
        option("protection_enable", appSettings.protectHardware) { checked ->
            appSettings.protectHardware = checked
            showSettings()
        }
        gap(box, 4)
        option("protection_models", appSettings.protectModels) { appSettings.protectModels = it }
        box.addView(text(t("protection_models_hint", ModelCatalog.lightest.name), 12f, muted))
        option("protection_monitoring", appSettings.protectMonitoring) { appSettings.protectMonitoring = it }
        box.addView(text(t("protection_pause_hint"), 12f, muted))
        gap(box, 8)
        // renderProtection does nothing until this view exists.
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

    private fun renderProtection() {
        val view = protectionView ?: return
        val active = ProtectionStatus.text(this)
        // Protection counts as on only with the master switch plus at least one of models or
        // monitoring.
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
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases
                // count as permitted.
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
                    // Shown when notifications are off for the app, the permission is missing, or
                    // the channel sits below high importance.
                    t("protection_notifications_hint")
                }
            },
        ).joinToString("\n")
    }
}
