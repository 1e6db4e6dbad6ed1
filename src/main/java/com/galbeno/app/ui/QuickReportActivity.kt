/*
 * Builds a one-screen form for a report: a threat category, a location (a device fix or a point
 * picked on a map), a description and media attachments. All state lives in a ReportSession that
 * is handed to the next activity instance on configuration changes. Each user action writes into
 * session.draft.json, calls persist() and then render(), which redraws every view from the
 * session. The session's change callback also calls render() when its own work finishes. Location
 * requests run through a LocationTracker with a 15-second timeout. Once session.savedId is set,
 * render() returns the id as the activity result and finishes.
 */
package com.galbeno.app.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.galbeno.app.R
import com.galbeno.app.core.Coordinates
import com.galbeno.app.core.EventLabel
import com.galbeno.app.core.LocationPolicy
import com.galbeno.app.data.AndroidTime
import com.galbeno.app.data.MediaInfo
import com.galbeno.app.data.ReportMedia
import com.galbeno.app.data.ReportMediaProvider
import com.galbeno.app.environment.PhoneEnvironment
import com.galbeno.app.location.LocationSettings
import com.galbeno.app.location.LocationTracker
import com.galbeno.app.service.MonitorRuntime
import java.io.File
import java.util.UUID

/**
 * The environment is started in onResume and closed in onPause. Location tracking is stopped in
 * onStop and onDestroy, so a fix can only arrive while the screen is visible.
 */
class QuickReportActivity : Activity() {
    private val environment by lazy { PhoneEnvironment(applicationContext) }
    /**
     * Non-null only while an automatic request is running; stopLocation() stops it and clears it.
     */
    private var tracker: LocationTracker? = null
    /**
     * True from the start of an automatic request until a fix, the timeout or stopLocation(). The
     * tracker callback and the timeout both check it so that late events are dropped.
     */
    private var requesting = false
    /**
     * Set when submit() needed a fresh device fix, so the report is saved once that fix arrives.
     * Picking a manual location, opening the gallery or camera, timing out or stopping the
     * activity clears it.
     */
    private var saveAfterFix = false
    private lateinit var session: ReportSession
    private lateinit var progress: TextView
    private lateinit var position: TextView
    private lateinit var attachment: TextView
    private lateinit var threat: Button
    private lateinit var description: EditText
    private lateinit var mediaCards: LinearLayout
    /**
     * Holds the joined attachment JSON that was last drawn. render() rebuilds the cards only when
     * this text changes, so redraws that only toggle the busy state keep the existing card views.
     */
    private var renderedMedia = ""
    /**
     * Every button plus the description field. render() enables or disables all of them together
     * from session.busy.
     */
    private val controls = mutableListOf<View>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * String key shown in the location line when there is no fix and no request is running.
     */
    private var locationMessage = "report_location_required"
    /**
     * Posted 15 seconds after a request starts. If the request is still running, it gives up,
     * cancels any pending auto-save and shows location_missing.
     */
    private val timeout = Runnable {
        if (requesting) {
            stopLocation()
            saveAfterFix = false
            locationMessage = "location_missing"
            render()
        }
    }

    private fun t(key: String, vararg values: Any) = AppLanguage.text(this, key, *values)
    /**
     * Converts dp to pixels and truncates. For example, 20 at density 2.75 gives 55.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(AppLanguage.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a configuration change the retained session is reused, so its draft and any
        // running work carry over. Otherwise a new session is created.
        session = lastNonConfigurationInstance as? ReportSession ?: ReportSession(applicationContext)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(NightUi.background)
            // Only the "en" selection lays out left to right; every other selected language is
            // laid out right to left.
            layoutDirection = if (AppLanguage.selected(context) == "en") {
                android.util.LayoutDirection.LTR
            } else {
                android.util.LayoutDirection.RTL
            }
            // Pads the root by the system bar and display cutout insets so that content stays
            // clear of them. API 30 and later use typed insets; older releases use the deprecated
            // window insets.
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val bars = insets.getInsets(
                        WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
                    )
                    view.setPadding(
                        bars.left,
                        bars.top,
                        bars.right,
                        bars.bottom,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    view.setPadding(
                        insets.systemWindowInsetLeft,
                        insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight,
                        insets.systemWindowInsetBottom,
                    )
                }
                insets
            }
        }
        root.addView(TextView(this).apply {
            text = t("quick_report")
            textSize = 24f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(NightUi.ink)
            setPadding(dp(20), dp(18), dp(20), dp(18))
            setBackgroundColor(NightUi.surface)
            compoundDrawablePadding = dp(12)
            setCompoundDrawablesRelative(
                NightUi.icon(this@QuickReportActivity, NightUi.Icon.SEND, NightUi.accent, 28),
                null,
                null,
                null,
            )
        })

        val scroll = ScrollView(this).apply { isVerticalScrollBarEnabled = false }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(12), dp(18), dp(22))
        }
        // Container that info() and button() append to; section() switches it to the new card.
        var target = body
        // Appends to whatever container target holds at call time and returns the view, so callers
        // can keep a reference to it.
        fun info(key: String) = TextView(this).apply {
            text = t(key)
            textSize = 14f
            setTextColor(NightUi.muted)
            setPadding(0, dp(8), 0, dp(8))
            textDirection = View.TEXT_DIRECTION_FIRST_STRONG
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            setLineSpacing(dp(3).toFloat(), 1f)
        }.also(target::addView)
        // The card is always added to body, not to target, and then becomes the target. Later
        // info() and button() calls therefore fill this card, and its first child is the heading.
        fun section(key: String, icon: NightUi.Icon): LinearLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(10), dp(18), dp(14))
            background = NightUi.rounded(this@QuickReportActivity, NightUi.surface, 24)
            body.addView(this, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(14) })
            target = this
            NightUi.heading(info(key), icon)
        }
        // Every button is registered in controls. The discard and remove-media keys get the danger
        // colour and a trash icon.
        fun button(key: String, primary: Boolean = false, onClick: () -> Unit) = Button(this).apply {
            text = t(key)
            NightUi.styleButton(this, primary)
            if (key == "report_discard" || key == "report_remove_media") {
                setTextColor(NightUi.danger)
                setCompoundDrawablesRelative(
                    NightUi.icon(this@QuickReportActivity, NightUi.Icon.TRASH, NightUi.danger),
                    null,
                    null,
                    null,
                )
            }
            setOnClickListener { onClick() }
        }.also {
            controls.add(it)
            target.addView(it)
        }

        info("report_local_hint")
        section("report_threat", NightUi.Icon.WARNING)
        threat = button("report_threat_choose") {
            // The choices are every EventLabel except SENSITIVE and ROTOR_PATTERN, plus "OTHER",
            // stored as a name string. If no stored threat matches, indexOf gives -1 and no item
            // is shown as checked.
            val labels = EventLabel.entries.filter { it != EventLabel.SENSITIVE && it != EventLabel.ROTOR_PATTERN }
                .map(EventLabel::name) + "OTHER"
            showStyled(
                AlertDialog.Builder(this)
                    .setTitle(t("report_threat"))
                    .setSingleChoiceItems(
                        labels.map(::threatText).toTypedArray(),
                        labels.indexOf(session.draft.json.optString("threat")),
                    ) { dialog, which ->
                        session.draft.json.put("threat", labels[which])
                        persist()
                        render()
                        dialog.dismiss()
                    }
                    .setNegativeButton(t("cancel"), null),
            )
        }

        section("report_location", NightUi.Icon.LOCATE)
        position = info("report_location_required")
        // Choosing a location by hand cancels any automatic request and pending auto-save. The
        // current fix, if any, is passed so the map can start there.
        button("report_location_manual") {
            stopLocation()
            saveAfterFix = false
            startActivityForResult(
                Intent(this, MapPickerActivity::class.java)
                    .putExtra("report_picker", true)
                    .apply {
                        session.fix()?.let {
                            putExtra("latitude", it.latitude)
                            putExtra("longitude", it.longitude)
                        }
                    },
                MAP,
            )
        }
        button("report_location_auto") { requestAutomatic(false) }
        button("report_location_settings") {
            // Opening the settings screen can fail when no activity handles the intent; that
            // failure is shown as a toast.
            runCatching { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                .onFailure { toast("settings_open_error") }
        }

        section("report_description", NightUi.Icon.EDIT)
        description = EditText(this).apply {
            id = R.id.report_description_field
            hint = t("report_description_hint")
            minLines = 3
            maxLines = 8
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            // Limits the description to 4000 characters.
            filters = arrayOf(InputFilter.LengthFilter(4000))
            // The saved text is restored before the watcher is attached, so restoring it does not
            // trigger a write and persist.
            setText(session.draft.json.optString("description"))
            setTextColor(NightUi.ink)
            setHintTextColor(NightUi.muted)
            textSize = 15f
            background = NightUi.rounded(this@QuickReportActivity, NightUi.raised, 18)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Every keystroke is written into the draft and persisted.
                    session.draft.json.put("description", s.toString())
                    persist()
                }

                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
        controls.add(description)
        target.addView(description)

        section("report_media", NightUi.Icon.IMAGE)
        info("report_media_hint")
        attachment = info("report_no_media")
        mediaCards = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        target.addView(mediaCards)
        button("report_gallery") { launchGallery() }
        button("report_photo") { launchCamera(false) }
        button("report_video") { launchCamera(true) }

        // Target goes back to body so that the status line and the final actions sit below the
        // cards rather than inside the last one.
        target = body
        progress = info("report_ready")
        button("report_submit", true) { submit() }
        button("report_keep_draft") { finish() }
        button("report_discard") { confirmDiscard() }
        scroll.addView(body)
        // A height of 0 with weight 1 lets the scroll view fill all the space below the title bar.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)

        // The isDestroyed check ignores callbacks that arrive after the activity is gone.
        // onDestroy() clears this callback so the retained session does not keep a dead activity.
        session.changed = { if (!isDestroyed) render() }
        render()
    }

    /**
     * The returned session is what the next instance reads from lastNonConfigurationInstance in
     * onCreate.
     */
    @Deprecated("Platform activity retention")
    override fun onRetainNonConfigurationInstance(): Any = session

    override fun onResume() {
        super.onResume()
        environment.start()
        if (::session.isInitialized) render()
    }

    /**
     * Save failures show a toast and are not rethrown, so typing and picking go on after an error.
     */
    private fun persist() = runCatching(session.draft::persist).onFailure { toast("report_save_error") }
    /**
     * "OTHER" maps to report_other, and a known label name maps to label_ plus its lowercase name.
     * A blank or unknown value falls back to the choose prompt.
     */
    private fun threatText(value: String) = if (value == "OTHER") t("report_other") else EventLabel.entries
        .firstOrNull { it.name == value }?.let { t("label_${it.name.lowercase()}") }
        ?: t("report_threat_choose")

    private fun render() {
        // A saved report ends the screen: the id is returned as the result and nothing else is
        // drawn.
        session.savedId?.let {
            setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_ID, it))
            finish()
            return
        }
        // Returns when called before onCreate has built the views.
        if (!::progress.isInitialized) return
        controls.forEach { it.isEnabled = !session.busy }
        threat.text = threatText(session.draft.json.optString("threat"))
        val fix = session.fix()
        // A running request takes priority over an existing fix. A fix shows its source, its
        // coordinates and, when the draft is marked uncertain, a warning line.
        position.text = when {
            requesting -> t("location_waiting")
            fix == null -> t(locationMessage)
            else -> buildString {
                append(t(if (fix.source == "manual") "source_manual" else "source_device")).append('\n')
                append(AppLanguage.coordinates(fix.latitude, fix.longitude))
                if (session.draft.json.optBoolean("uncertain")) append('\n').append(t("location_warning"))
            }
        }
        val media = session.draft.attachments
        attachment.text = if (media.isEmpty()) t("report_no_media") else t("media_count", media.size)
        // Any change in the list or in an entry's JSON rebuilds every card. Each remove callback
        // keeps the index from build time. Removing an item changes the text here, so the cards
        // are rebuilt with fresh indices.
        val signature = media.joinToString { it.toString() }
        if (signature != renderedMedia) {
            renderedMedia = signature
            mediaCards.removeAllViews()
            media.forEachIndexed { index, item ->
                val file = session.draft.mediaFile(item)
                mediaCards.addView(AttachmentCard(
                    this,
                    file,
                    MediaInfo.from(item),
                    index + 1,
                    { openMedia(item) },
                    { session.removeMedia(index) },
                ))
            }
        }
        // Runs on every render, even when no cards were rebuilt, so that card actions follow the
        // busy state.
        for (index in 0 until mediaCards.childCount) {
            (mediaCards.getChildAt(index) as AttachmentCard).setActionsEnabled(!session.busy)
        }
        progress.text = when {
            session.busy -> t("report_working")
            // Uses the localized error text that AppLanguage gives.
            session.error != null -> AppLanguage.errorDetail(this, session.error!!)
            else -> t("report_ready")
        }
    }

    /**
     * Opens an attachment in an outside viewer through a ReportMediaProvider content URI with a
     * read grant. Opening is blocked while the session is busy, and videos are refused while
     * MonitorRuntime is active. Any failure to start the viewer shows a toast.
     */
    private fun openMedia(item: org.json.JSONObject) {
        if (session.busy) return
        if (MonitorRuntime.active && item.getString("mime_type").startsWith("video/")) {
            toast("stop_before_play")
            return
        }
        val uri = ReportMediaProvider.draftUri(
            this,
            session.draft.id,
            session.draft.mediaFile(item).name,
        )
        try {
            startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, item.getString("mime_type"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .also { view ->
                    view.clipData = ClipData.newRawUri("", uri)
                })
        } catch (_: Throwable) {
            toast("media_view_unavailable")
        }
    }

    /**
     * Can be called repeatedly; it also removes a timeout that has not run yet.
     */
    private fun stopLocation() {
        requesting = false
        tracker?.stop()
        tracker = null
        main.removeCallbacks(timeout)
    }

    /**
     * The old location is removed and the mode set to device before any check. A permission or
     * settings failure therefore leaves the draft with no location, and submit() cannot use a
     * stale one. andSave is kept in saveAfterFix so the retry after a permission grant keeps it.
     */
    private fun requestAutomatic(andSave: Boolean) {
        if (session.busy) return
        stopLocation()
        saveAfterFix = andSave
        session.draft.json.remove("location")
        session.draft.json.put("location_mode", "device")
        persist()
        if (!LocationTracker.hasPermission(this)) {
            locationMessage = "location_permission_missing"
            render()
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
                LOCATION,
            )
            return
        }
        if (!LocationTracker.deviceEnabled(this)) {
            locationMessage = "location_off"
            render()
            return
        }
        requesting = true
        render()
        // The fix is handled on the main looper. The requesting check drops fixes that arrive
        // after a timeout or a manual stop.
        tracker = LocationTracker(this, false) { fix ->
            main.post {
                if (requesting && !isDestroyed) {
                    stopLocation()
                    val settings = LocationSettings(this)
                    // A fix is marked uncertain when the settings flag says so, or when
                    // LocationPolicy judges the coordinates uncertain against the comparison
                    // reference.
                    val uncertain = settings.uncertain || LocationPolicy.isUncertain(
                        Coordinates(fix.latitude, fix.longitude),
                        settings.comparisonReference,
                    )
                    session.setFix(fix, uncertain)
                    render()
                    // When this request came from submit(), submitting again now finds a fresh
                    // device fix and saves.
                    if (saveAfterFix) {
                        saveAfterFix = false
                        submit()
                    }
                }
            }
        }.apply(LocationTracker::start)
        main.postDelayed(timeout, 15_000)
    }

    @Deprecated("Platform permission callback")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when {
            // When permission is granted, the request is retried with the stored saveAfterFix.
            // When it is refused, the permission message is shown. Other request codes are ignored
            // here.
            requestCode == LOCATION && LocationTracker.hasPermission(this) ->
                requestAutomatic(saveAfterFix)
            requestCode == LOCATION -> {
                locationMessage = "location_permission_missing"
                render()
            }
        }
    }

    private fun launchGallery() {
        stopLocation()
        saveAfterFix = false
        runCatching { startActivityForResult(galleryIntent(), GALLERY) }
            .onFailure { toast("gallery_unavailable") }
    }

    private fun launchCamera(video: Boolean) {
        if (video && MonitorRuntime.active) {
            toast("camera_stop_monitoring")
            return
        }
        stopLocation()
        saveAfterFix = false
        // The capture limit is the smaller of 471,859,200 bytes and the session's remaining
        // budget. For example, a budget of 100,000,000 gives 100,000,000, and a budget of 0 or
        // less stops with storage_limit.
        val remaining = minOf(
            ReportMedia.MAX_BYTES,
            session.remainingBudget(),
        )
        if (remaining <= 0) {
            toast("storage_limit")
            return
        }
        // The name is a random UUID plus .jpg or .mp4, which matches the pattern that
        // clearCapture() and onActivityResult() check.
        val name = "${UUID.randomUUID()}${if (video) ".mp4" else ".jpg"}"
        // The empty file is created and its name persisted before the camera starts. draft.persist
        // is called directly so that a save error reaches onFailure, which calls clearCapture()
        // and so removes the placeholder.
        runCatching {
            File(session.draft.directory, name).createNewFile()
            session.draft.json.put("pending_capture", name)
            session.draft.persist()
            startActivityForResult(
                cameraIntent(
                    ReportMediaProvider.captureUri(
                        this,
                        session.draft.id,
                        name,
                    ),
                    video,
                    remaining,
                ),
                CAMERA,
            )
        }.onFailure {
            clearCapture()
            toast("camera_unavailable")
        }
    }

    /**
     * Only a name matching the UUID pattern has its URI grant revoked and its file deleted. An
     * empty or odd value deletes nothing. The pending_capture key is removed and the draft
     * persisted in every case.
     */
    private fun clearCapture() {
        val pending = session.draft.json.optString("pending_capture")
        // Only files named by launchCamera are revoked and deleted.
        if (pending.matches(Regex("[a-f0-9-]{36}\\.(jpg|mp4)"))) {
            revokeUriPermission(
                ReportMediaProvider.captureUri(this, session.draft.id, pending),
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
            File(session.draft.directory, pending).delete()
        }
        session.draft.json.remove("pending_capture")
        persist()
    }

    @Deprecated("Platform result callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A map result with null data, or with values that make Coordinates throw, is silently
        // ignored. Missing extras are read as NaN.
        if (requestCode == MAP && resultCode == Activity.RESULT_OK) {
            runCatching {
                Coordinates(
                    data!!.getDoubleExtra("latitude", Double.NaN),
                    data.getDoubleExtra("longitude", Double.NaN),
                )
            }.getOrNull()?.let { coordinates ->
                val time = AndroidTime.capture(this)
                session.setFix(
                    LocationPolicy.manualFix(coordinates, time.epochMs).copy(selectedTime = time),
                    false,
                )
                render()
            }
        }
        if (requestCode != GALLERY && requestCode != CAMERA) return
        if (resultCode != Activity.RESULT_OK) {
            // A cancelled camera result deletes the empty placeholder file.
            if (requestCode == CAMERA) clearCapture()
            return
        }
        val pending = session.draft.json.optString("pending_capture")
        val capture = pending.takeIf {
            requestCode == CAMERA && it.matches(Regex("[a-f0-9-]{36}\\.(jpg|mp4)"))
        }?.let { File(session.draft.directory, it) }
        // The capture file counts only if the camera wrote bytes into it. Otherwise the URI
        // returned in the result data is used.
        val captureWritten = capture != null && capture.length() > 0L
        val uris = when {
            captureWritten -> listOf(ReportMediaProvider.captureUri(this, session.draft.id, pending))
            // A gallery multi-select returns its items in clipData; a single pick comes in data.
            requestCode == GALLERY && data?.clipData != null -> {
                val clip = data.clipData!!
                (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
            }
            else -> listOfNotNull(data?.data)
        }
        if (uris.isEmpty()) {
            if (requestCode == CAMERA) clearCapture()
            toast("media_invalid")
            return
        }

        // Duplicate URIs are removed. The pending file name is passed only for camera results, so
        // gallery imports never touch it.
        session.importMedia(uris.distinct(), pending.takeIf { requestCode == CAMERA })
    }

    /**
     * The checks run in order: busy, a chosen threat, any fix, then a fresh device fix. Only when
     * all pass is the report saved.
     */
    private fun submit() {
        if (session.busy) return
        if (session.draft.json.optString("threat").isBlank()) {
            toast("report_threat_required")
            return
        }
        val reportFix = session.fix()
        if (reportFix == null) {
            toast("report_location_required")
            return
        }
        // Manual fixes never expire. A device fix with no elapsed time, or one that LocationPolicy
        // says is no longer fresh, starts a new automatic request that saves when it finishes.
        if (reportFix.source != "manual" && (
                reportFix.fixElapsedMs == null ||
                    !LocationPolicy.isFresh(reportFix.fixElapsedMs, SystemClock.elapsedRealtime())
                )
        ) {
            requestAutomatic(true)
            return
        }
        stopLocation()
        saveReport()
    }

    private fun saveReport() {
        // requireNotNull throws if the captured time has no elapsed-realtime value. The
        // environment snapshot is taken at that same moment.
        val time = AndroidTime.capture(this)
        session.save(environment.snapshotAt(requireNotNull(time.elapsedRealtimeNanos)), time)
    }

    /**
     * Pairs with environment.start() in onResume.
     */
    override fun onPause() {
        environment.close()
        super.onPause()
    }

    /**
     * After confirmation, the pending capture is cleared, the draft is discarded and the activity
     * finishes without setting a result.
     */
    private fun confirmDiscard() {
        if (session.busy) return
        showStyled(
            AlertDialog.Builder(this)
                .setTitle(t("report_discard"))
                .setMessage(t("report_discard_confirm"))
                .setPositiveButton(t("delete")) { _, _ ->
                    clearCapture()
                    session.draft.discard()
                    finish()
                }
                .setNegativeButton(t("cancel"), null),
        )
    }

    @Deprecated("Platform back action")
    override fun onBackPressed() {
        // Leaving is blocked while the session is busy; the user sees the working message instead.
        if (session.busy) toast("report_working") else finish()
    }

    /**
     * Stopping cancels tracking and any pending auto-save, so a late fix cannot save the report in
     * the background.
     */
    override fun onStop() {
        stopLocation()
        saveAfterFix = false
        super.onStop()
    }

    /**
     * Clears the change callback so the retained session no longer calls into this activity.
     */
    override fun onDestroy() {
        stopLocation()
        session.changed = null
        super.onDestroy()
    }

    private fun toast(key: String) = Toast.makeText(this, t(key), Toast.LENGTH_LONG).show()

    companion object {
        // Extra key under which the saved report id is returned to the caller.
        const val RESULT_ID = "report_id"
        // Request codes that onActivityResult and onRequestPermissionsResult use to tell results
        // apart.
        const val MAP = 301
        const val GALLERY = 302
        const val CAMERA = 303
        const val LOCATION = 304

        // Opens the document picker for images and videos, with multiple selection allowed.
        fun galleryIntent() = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        // The output URI is given both as ClipData and as EXTRA_OUTPUT, with read and write flags,
        // so the camera app receives the grant. Video is capped at 15 * 60 = 900 seconds with
        // quality 0, which is low quality.
        fun cameraIntent(uri: Uri, video: Boolean, budget: Long) =
            Intent(
                if (video) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE,
            ).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                clipData = ClipData.newRawUri("", uri)
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
                putExtra(MediaStore.EXTRA_SIZE_LIMIT, budget)
                if (video) {
                    putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15 * 60)
                    putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
                }
            }
    }
}
