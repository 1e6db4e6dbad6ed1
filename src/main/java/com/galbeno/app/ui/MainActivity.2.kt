package com.galbeno.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.Switch
import android.widget.TextView
import com.galbeno.app.R
import com.galbeno.app.data.AppSettings
import com.galbeno.app.health.DeviceHealth
import com.galbeno.app.location.OpeningLocation
import com.galbeno.app.ml.ModelCatalog
import com.galbeno.app.ml.ModelSpec
import java.util.concurrent.Executors

class MainActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private lateinit var body: LinearLayout
    private lateinit var appSettings: AppSettings
    private var statusView: TextView? = null; private var locationView: TextView? = null
    private var protectionView: TextView? = null
    private var infoView: TextView? = null; private var countView: TextView? = null
    private var warningView: TextView? = null; private var micView: TextView? = null
    private var actionButton: Button? = null
    private var healthPanel: HealthPanel? = null
    private var systemLocationSwitch: Switch? = null
    private val bgColor = NightUi.background
    private val cardColor = NightUi.surface
    private val accent = NightUi.accent
    private val muted = NightUi.muted
    private val ink = NightUi.ink
    private val danger = NightUi.danger
    private var screen = "home"
    private var needNewOpening = true
    private var manualLocationSwitch: Switch? = null
    private var languageDialog: AlertDialog? = null
    private var locationPromptDialog: AlertDialog? = null
    private var initialModelsDialog: AlertDialog? = null
    private var initialModelDraft: MutableSet<String>? = null

    private fun showInitialModels() {
        // Guards against stacking a second copy of the dialog over one still showing.
        if (initialModelsDialog?.isShowing == true) return
        // Reuse any unsaved draft so re-showing keeps earlier ticks. Otherwise start from a copy
        // of the saved selection, so toggles touch settings only when Continue is pressed.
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
                setOnCheckedChangeListener { _, selected ->
                    if (selected) draft += model.id else draft -= model.id
                }
            }
            panel.addView(check)
            panel.addView(text(t(
                "model_specs", number(model.parametersMillions, 2), "mAP", number(model.map, 3)
            ), 12f, muted))
            panel.addView(text(
                AnalysisPresentation.model(this, model.id), 12f, muted
            ))
        }
        val error = text("", 13f, danger)
        panel.addView(error)
        val dialog = AlertDialog.Builder(this)
            .setTitle(t("first_models_title"))
            .setView(ScrollView(this).apply { addView(panel) })
            .setPositiveButton(t("first_models_continue"), null)
            .setCancelable(false)
            .showStyled()
        // The button is rewired after the dialog is shown, because getButton returns null before
        // then. Replacing the listener also stops the default auto-dismiss, so an empty choice
        // keeps the dialog open with an error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (draft.isEmpty()) {
                error.text = t("model_required")
                return@setOnClickListener
            }
            // Clear the draft and dialog fields before moving on, so a later call builds fresh
            // from the saved selection.
            appSettings.completeModelSetup(draft)
            initialModelDraft = null
            dialog.dismiss()
            initialModelsDialog = null
            showOpeningPrompts()
        }
        initialModelsDialog = dialog
    }
    private var locationPreview: LocationMapPreview? = null
    private var environmentPanel: HomeEnvironmentPanel? = null

    private var resumed = false
    private var pageGeneration = 0L
    private lateinit var openingLocation: OpeningLocation
    private var preserveOpeningForChild = false

    override fun onPause() {
        environmentPanel?.setActive(false)
        locationPreview?.setForeground(false)
        // Releases the "activity" hold on device health while the screen is not in the foreground.
        DeviceHealth.release("activity")
        resumed = false
        main.removeCallbacks(refresh); stopPlayback(); super.onPause()
    }

    override fun onStop() {
        openingLocation.stop()
        // Keep the current opening when returning from a child activity.
        if (!isChangingConfigurations && !preserveOpeningForChild) needNewOpening = true
        super.onStop()
    }

    override fun onDestroy() {
        environmentPanel?.close()
        locationPreview?.close()
        openingLocation.stop()
        main.removeCallbacks(refresh); stopPlayback(); languageDialog?.dismiss()
        initialModelsDialog?.dismiss(); locationPromptDialog?.dismiss()
        getSystemService(AudioManager::class.java)
            .unregisterAudioDeviceCallback(deviceCallback)
        // shutdown lets queued tasks finish but accepts no new ones.
        io.shutdown(); super.onDestroy()
    }

    /**
     * Truncates rather than rounds. At density 2.625, dp(44) is 115.5 and becomes 115px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun rounded(color: Int, radius: Int = 24) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
    }

    private fun text(value: String, size: Float = 15f, color: Int = ink, bold: Boolean = false) =
        TextView(this).apply {
            text = value; textSize = size; setTextColor(color)
            textDirection = View.TEXT_DIRECTION_FIRST_STRONG
            gravity = Gravity.START
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setLineSpacing(dp(3).toFloat(), 1f)
        }

    private fun button(
        label: String,
        primary: Boolean = false,
        action: () -> Unit
    ) = Button(this).apply {
        text = label
        NightUi.styleButton(this, primary)
        setOnClickListener { action() }
    }

    private fun gap(parent: LinearLayout = body, height: Int = 12) {
        // A 1px-wide spacer; only its height matters in a vertical layout.
        parent.addView(Space(this), LinearLayout.LayoutParams(1, dp(height)))
    }

    private fun card(parent: LinearLayout = body) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(18), dp(18), dp(18))
        background = rounded(cardColor)
        elevation = dp(1).toFloat()
        // The card adds itself to the parent at full width and wrapped height.
        parent.addView(this, LinearLayout.LayoutParams(-1, -2))
    }

    private fun page(title: String, subtitle: String) {
        // Counts page rebuilds, so a value captured before this call no longer matches the current
        // page.
        pageGeneration++
        environmentPanel?.close()
        environmentPanel = null
        locationPreview?.close()
        locationPreview = null
        healthPanel = null
        protectionView = null; statusView = null; infoView = null
        countView = null; actionButton = null; locationView = null
        warningView = null
        micView = null; systemLocationSwitch = null; manualLocationSwitch = null
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(bgColor)
            // Only English gets left-to-right layout; every other selected language is laid out
            // right-to-left.
            layoutDirection = if (AppLanguage.selected(this@MainActivity) == "en")
                View.LAYOUT_DIRECTION_LTR else View.LAYOUT_DIRECTION_RTL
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
                // Insets are returned unconsumed, so child views still receive them.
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
            setOnClickListener {
                // Marks the coming onStop as a trip to a child activity, so the current opening
                // survives it.
                preserveOpeningForChild = true
                startActivityForResult(
                    Intent(this@MainActivity, QuickReportActivity::class.java), 105)
            }
        }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            clipToPadding = false
            isVerticalScrollBarEnabled = true
            scrollBarStyle = ScrollView.SCROLLBARS_INSIDE_OVERLAY
            // Placeholder bottom padding until the dock is measured; the layout listener replaces
            // it with the real height.
            setPadding(0, 0, 0, dp(176))
        }
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(20), dp(18), dp(18))
        }
        scroll.addView(body, FrameLayout.LayoutParams(-1, -2))
        val contentRegion = FrameLayout(this)
        val fadingScroll = FadingScrollHost(this).apply {
            tag = "bottom_content_fade"; setFadeHeight(dp(200))
            addView(scroll, FrameLayout.LayoutParams(-1, -1))
        }
        contentRegion.addView(fadingScroll, FrameLayout.LayoutParams(-1, -1))
        // Zero height with weight 1 makes the content region fill whatever the header leaves. It
        // is a FrameLayout so the dock can float over the scroll view.
        root.addView(contentRegion, LinearLayout.LayoutParams(-1, 0, 1f))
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
        // Sub-screens highlight their parent tab, e.g. "detail" lights "events" and "about" lights
        // "settings".
        val selectedTab = when (screen) {
            "detail" -> "events"; "location_history" -> "home"; "about" -> "settings"
            else -> screen
        }
        listOf("home", "health", "settings", "events", "profile"
        ).forEach { key ->
            val name = t(key)
            val action: () -> Unit = {
                stopPlayback()
                when (key) {
                    "home" -> showMonitor(); "health" -> showHealth()
                    "events" -> showEvents(); "profile" -> showProfile()
                    else -> showSettings()
                }
            }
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
        contentRegion.addView(floatingBottom, FrameLayout.LayoutParams(
            -1, -2, Gravity.BOTTOM
        ))
        // Keep the scrolled content clear of the floating dock.
        fun updateScrollPadding() {
            // Example: a 150px dock at density 2 gives 150 + 28 = 178px of padding, and a fade of
            // 150 + 48 = 198px.
            val floatingHeight = floatingBottom.height + dp(14)
            // Padding is set only when it changes, which avoids requesting a new layout on every
            // dock layout pass.
            if (scroll.paddingBottom != floatingHeight)
                scroll.setPadding(0, 0, 0, floatingHeight)
            fadingScroll.setFadeHeight(floatingBottom.height + dp(24))
        }
        floatingBottom.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateScrollPadding()
        }
        setContentView(root)
    }

}
