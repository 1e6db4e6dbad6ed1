/*
 * NightUi holds the colours of a dark theme and builds the drawables that carry it: rounded fills,
 * ripples clipped to rounded shapes, and icons drawn as strokes. styleButton calls iconFor, which
 * compares the button's caption with translated strings to pick an Icon. It then gives the button
 * text colours, an inset ripple background and a LineIcon in the start slot. LineIcon draws each
 * Icon kind on a 24x24 grid that is scaled to its bounds. icon and navigationIcon set those
 * bounds, because the start-slot setter used here does not size drawables. The dialog extensions
 * at the end show an AlertDialog first and only then style its visible buttons and its window.
 */
package com.galbeno.app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView

// Colour tokens and drawing helpers of the dark interface.
internal object NightUi {
    val background = Color.rgb(15, 23, 34)
    val surface = Color.rgb(25, 37, 52)
    val raised = Color.rgb(33, 49, 68)
    val accent = Color.rgb(103, 187, 245)
    val reportAccent = Color.rgb(123, 88, 185)
    val primary = Color.rgb(46, 120, 173)
    val ink = Color.rgb(237, 244, 252)
    val muted = Color.rgb(165, 183, 201)
    val danger = Color.rgb(255, 151, 151)

    /**
     * Multiplies by the screen density and truncates toward zero. For example, 60 at density 2.75
     * gives 165 px, and 22 at density 1.33 gives 29.26, which becomes 29.
     */
    fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()

    /**
     * Each call returns a new GradientDrawable, so a caller can change one without touching
     * another. The radius is given in dp and converted with dp.
     */
    fun rounded(context: Context, color: Int, radius: Int = 22) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(context, radius).toFloat()
    }

    /**
     * The content layer is the rounded fill. The mask is a white shape with the same radius, so
     * the ripple stays inside the rounded corners instead of filling the rectangular bounds.
     */
    fun ripple(
        context: Context,
        color: Int,
        radius: Int = 22,
    ): RippleDrawable =
        RippleDrawable(
            // The accent colour at low opacity as the ripple colour.
            ColorStateList.valueOf(0x2667BBF5),
            rounded(context, color, radius),
            rounded(context, Color.WHITE, radius),
        )

    /**
     * ColorStateList takes the first state set that matches. The disabled set must come first,
     * because the empty set matches every state and would otherwise give disabled buttons the
     * enabled colour. A disabled button therefore shows muted text.
     */
    private fun colors(enabled: Int) =
        ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(muted, enabled),
        )

    // Button height 60dp as the touch target.
    fun styleButton(
        button: Button,
        primaryAction: Boolean = false,
        icon: Icon = iconFor(
            button.context,
            button.text
                .toString(),
        ),
    ) {
        // The default icon is worked out from the caption at call time, so a caption changed later
        // keeps the old icon unless styleButton runs again.
        val context = button.context
        
        button.apply {
            isAllCaps = false
            textSize = 15f
            // TextView and View each keep their own minimum height, so both are set to 60dp.
            minHeight = dp(context, 60)
            minimumHeight = dp(context, 60)
            gravity = Gravity.CENTER
            setTextColor(colors(if (primaryAction) Color.WHITE else accent))
            // Clearing the tint stops a theme tint from recolouring the ripple background set
            // below.
            backgroundTintList = null
            // The 4dp insets at top and bottom make the painted pill 8dp shorter than the view. A
            // 60dp button shows a 52dp pill, which leaves a gap between stacked buttons.
            background =
                InsetDrawable(
                    ripple(context, if (primaryAction) primary else raised),
                    0,
                    dp(context, 4),
                    0,
                    dp(context, 4),
                )
            // No Material shadow behind rounded buttons; depth comes from the surface and the ripple.
            stateListAnimator = null
            setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10))
            compoundDrawablePadding = dp(context, 10)
            // The drawable goes in the relative start slot, so it moves to the right in
            // right-to-left layouts. setCompoundDrawablesRelative does not set bounds, and
            // LineIcon reports no intrinsic size, so the bounds set in icon are what give it a
            // size.
            setCompoundDrawablesRelative(
                icon(context, icon, if (primaryAction) Color.WHITE else accent),
                null,
                null,
                null,
            )
        }
    }

    fun heading(
        view: TextView,
        icon: Icon,
    ) {
        view.apply {
            setTextColor(ink)
            textSize = 17f
            // Passing the current typeface keeps the font family and only adds bold.
            setTypeface(
                typeface,
                android.graphics.Typeface.BOLD,
            )
            compoundDrawablePadding = dp(context, 12)
            setCompoundDrawablesRelative(icon(context, icon, accent), null, null, null)
            gravity = Gravity.CENTER_VERTICAL
        }
    }

    // Icon names are fixed constants; the symbols themselves are simple line icons.
    enum class Icon { INFO, BELL, MESSAGE, BATTERY, MEMORY, THERMOMETER, HEALTH, CHIP, WAVE, SETTINGS, LIST, USER, PLUS, PLAY, STOP, MAP, LOCATE, MIC, GLOBE, SHIELD, REFRESH, TRASH, IMAGE, CAMERA, VIDEO, WARNING, SEND, SHARE, SAVE, EDIT, BACK, FORWARD, CLOSE, CHECK }

    /**
     * Each key is translated and compared for exact equality with the caption. The check stops at
     * the first key that matches.
     */
    private fun matches(
        label: String,
        context: Context,
        vararg keys: String,
    ) = keys.any { label == AppLanguage.text(context, it) }

    // Maps a translated caption to its matching symbol.
    fun iconFor(
        context: Context,
        label: String,
    ): Icon =
        when {
            // The branches run top to bottom and the first match wins. If two keys translate to
            // the same caption, the earlier branch decides the icon. One call can perform dozens
            // of translation lookups before it reaches the fallback.
            matches(label, context, "event_alert_settings", "event_alert_allow") -> Icon.BELL
            matches(label, context, "sms_permission_allow", "sms_enable_action", "auth_send_code", "auth_resend") -> Icon.MESSAGE
            matches(label, context, "sms_number_save") -> Icon.SAVE
            matches(label, context, "start", "play_stop") -> Icon.PLAY
            matches(label, context, "stop", "stopping") -> Icon.STOP
            matches(label, context, "home") -> Icon.WAVE
            matches(label, context, "health") -> Icon.HEALTH
            matches(label, context, "capacity", "capacity_start", "model_details") -> Icon.CHIP
            matches(label, context, "settings", "app_system_settings", "notification_settings", "report_location_settings") -> Icon.SETTINGS
            matches(label, context, "events", "event_details", "location_history") -> Icon.LIST
            matches(label, context, "profile", "profile_edit", "auth_title", "auth_switch_register", "auth_switch_login") -> Icon.USER
            // This is the only prefix test. Any caption that begins with the translated "language"
            // text maps to GLOBE, even with more text after it.
            label.startsWith(AppLanguage.text(context, "language")) -> Icon.GLOBE
            matches(label, context, "privacy", "protection_notifications") -> Icon.SHIELD
            matches(label, context, "microphone") -> Icon.MIC
            matches(label, context, "microphone_refresh", "location_retry", "retry", "auth_refresh") -> Icon.REFRESH
            matches(label, context, "map_choose", "set_manually", "report_location_manual") -> Icon.MAP
            matches(label, context, "report_location_auto", "opening_location_enable") -> Icon.LOCATE
            matches(label, context, "delete", "delete_event", "delete_all", "report_discard", "report_remove_media", "location_logs_delete_all") -> Icon.TRASH
            matches(label, context, "report_gallery", "report_view_media") -> Icon.IMAGE
            matches(label, context, "report_photo") -> Icon.CAMERA
            matches(label, context, "report_video") -> Icon.VIDEO
            matches(label, context, "report_threat_choose") -> Icon.WARNING
            matches(label, context, "report_submit") -> Icon.SEND
            matches(label, context, "share_audio") -> Icon.SHARE
            // A second SAVE branch. Captions reach it only if none of the branches above matched.
            matches(label, context, "report_keep_draft", "export_zip", "audio_boost_save", "model_sensitivity_save", "batear_sensitivity_save", "batear_boost_save", "first_models_continue") -> Icon.SAVE
            matches(label, context, "relabel", "auth_edit_phone") -> Icon.EDIT
            matches(label, context, "back", "previous_page", "auth_logout") -> Icon.BACK
            matches(label, context, "cancel", "close", "not_now") -> Icon.CLOSE
            // Any caption that no branch matches falls through to CHECK.
            matches(label, context, "next_page", "continue_now") -> Icon.FORWARD
            else -> Icon.CHECK
        }

    // Symbols are drawn as lines instead of being loaded from icon packs.
    fun icon(
        context: Context,
        kind: Icon,
        color: Int = accent,
        size: Int = 22,
    ): Drawable =
        LineIcon(kind, color).apply {
            // Bounds are a square of size dp. For example, 22dp at density 3 gives 66 px, so
            // LineIcon scales its 24-unit grid by 2.75.
            setBounds(0, 0, dp(context, size), dp(context, size))
        }

    fun navigationIcon(
        context: Context,
        kind: Icon,
        selected: Boolean,
    ): Drawable =
        LayerDrawable(
            arrayOf(
                rounded(context, if (selected) Color.rgb(40, 63, 86) else Color.TRANSPARENT, 16),
                icon(context, kind, if (selected) accent else muted, 23),
            ),
        ).apply {
            // Layer 0 is a 48x30dp pill and layer 1 is the 23dp icon, both centred. The whole
            // drawable is 48x32dp, leaving 1dp above and below the pill. An unselected item keeps
            // a transparent pill, so its size matches a selected one.
            setLayerSize(0, dp(context, 48), dp(context, 30))
            setLayerGravity(0, Gravity.CENTER)
            setLayerSize(1, dp(context, 23), dp(context, 23))
            setLayerGravity(1, Gravity.CENTER)
            setBounds(0, 0, dp(context, 48), dp(context, 32))
        }

    private class LineIcon(
        private val kind: Icon,
        color: Int,
    ) : Drawable() {
        /**
         * The stroke width is in grid units and scales with the canvas. At 66 px bounds, 1.8
         * becomes about 4.95 px.
         */
        private val paint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                style = Paint.Style.STROKE
                strokeWidth = 1.8f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }

        // All paths are defined in a 24x24 coordinate system, so they scale cleanly.
        override fun draw(canvas: Canvas) {
            // This save/restore pair brackets the translate and scale. The SETTINGS branch nests
            // its own pair for each rotation.
            canvas.save()
            canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
            // Width and height are scaled separately, so non-square bounds stretch the icon. Both
            // icon and navigationIcon give it square bounds.
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
            when (kind) {
                Icon.INFO -> {
                    circle(canvas, 12f, 12f, 9f)
                    // The radius is smaller than the stroke width, so the round stroke shows as a
                    // filled dot. The same holds for the 0.3 dot in WARNING.
                    circle(canvas, 12f, 7f, .4f)
                    line(canvas, 12f, 11f, 12f, 17f)
                    line(canvas, 10f, 17f, 14f, 17f)
                }
                Icon.BELL -> {
                    line(canvas, 5f, 17f, 7f, 14f, 7f, 9f)
                    // This is the upper half of a 10x10 oval, forming the bell's dome above the
                    // straight sides.
                    canvas.drawArc(7f, 4f, 17f, 14f, 180f, 180f, false, paint)
                    line(canvas, 17f, 9f, 17f, 14f, 19f, 17f, 5f, 17f)
                    canvas.drawArc(9f, 17f, 15f, 22f, 0f, 180f, false, paint)
                    line(canvas, 12f, 2f, 12f, 4f)
                }
                Icon.MESSAGE -> {
                    line(canvas, 3f, 4f, 21f, 4f, 21f, 17f, 10f, 17f, 4f, 21f, 4f, 17f, 3f, 17f, 3f, 4f)
                    line(canvas, 7f, 9f, 17f, 9f)
                    line(canvas, 7f, 13f, 14f, 13f)
                }
                Icon.BATTERY -> {
                    box(canvas, 3f, 6f, 19f, 18f, 3f)
                    line(canvas, 21f, 10f, 21f, 14f)
                    line(canvas, 7f, 10f, 7f, 14f)
                    line(canvas, 11f, 10f, 11f, 14f)
                    line(canvas, 15f, 10f, 15f, 14f)
                }
                Icon.MEMORY -> {
                    box(canvas, 3f, 6f, 21f, 18f, 2f)
                    box(canvas, 6f, 9f, 10f, 14f, 1f)
                    box(canvas, 14f, 9f, 18f, 14f, 1f)
                    for (x in listOf(6f, 10f, 14f, 18f)) line(canvas, x, 18f, x, 21f)
                }
                Icon.THERMOMETER -> {
                    box(canvas, 9f, 2f, 15f, 17f, 3f)
                    circle(canvas, 12f, 18f, 4f)
                    line(canvas, 12f, 7f, 12f, 19f)
                    line(canvas, 18f, 6f, 21f, 6f)
                    line(canvas, 18f, 10f, 20f, 10f)
                }
                Icon.HEALTH -> {
                    line(canvas, 2f, 12f, 6f, 12f, 9f, 5f, 14f, 20f, 18f, 10f, 22f, 10f)
                }
                Icon.CHIP -> {
                    box(canvas, 5f, 5f, 19f, 19f, 3f)
                    box(canvas, 9f, 9f, 15f, 15f, 1f)
                    for (x in listOf(8f, 12f, 16f)) {
                        line(canvas, x, 2f, x, 5f)
                        line(canvas, x, 19f, x, 22f)
                        line(canvas, 2f, x, 5f, x)
                        line(canvas, 19f, x, 22f, x)
                    }
                }
                Icon.WAVE -> {
                    line(canvas, 3f, 10f, 3f, 14f)
                    line(canvas, 7.5f, 6f, 7.5f, 18f)
                    line(canvas, 12f, 3f, 12f, 21f)
                    line(canvas, 16.5f, 7f, 16.5f, 17f)
                    line(canvas, 21f, 10f, 21f, 14f)
                }
                Icon.SETTINGS -> {
                    circle(canvas, 12f, 12f, 6f)
                    circle(canvas, 12f, 12f, 2.2f)
                    // Each spoke is drawn at the top and rotated about the centre. For i = 2 the
                    // rotation is 90°, and the segment from (12,3) to (12,6) ends up from (21,12)
                    // to (18,12) on the right side.
                    for (i in 0 until 8) {
                        canvas.save()
                        canvas.rotate(i * 45f, 12f, 12f)
                        line(canvas, 12f, 3f, 12f, 6f)
                        canvas.restore()
                    }
                }
                Icon.LIST -> {
                    box(canvas, 4f, 3f, 20f, 21f, 3f)
                    line(canvas, 8f, 8f, 16f, 8f)
                    line(canvas, 8f, 12f, 16f, 12f)
                    line(canvas, 8f, 16f, 13f, 16f)
                }
                Icon.USER -> {
                    circle(canvas, 12f, 7f, 4f)
                    // The oval reaches y = 29, outside the grid, but only its upper half is drawn.
                    // That half runs from y = 21 up to 13 and meets the base line drawn next.
                    canvas.drawArc(4f, 13f, 20f, 29f, 180f, 180f, false, paint)
                    line(canvas, 4f, 21f, 20f, 21f)
                }
                Icon.PLUS -> {
                    line(canvas, 12f, 5f, 12f, 19f)
                    line(canvas, 5f, 12f, 19f, 12f)
                }
                Icon.PLAY -> line(canvas, 8f, 4f, 20f, 12f, 8f, 20f, 8f, 4f)
                Icon.STOP -> box(canvas, 5f, 5f, 19f, 19f, 3f)
                Icon.MAP -> {
                    line(canvas, 3f, 6f, 9f, 3f, 15f, 6f, 21f, 3f, 21f, 18f, 15f, 21f, 9f, 18f, 3f, 21f, 3f, 6f)
                    line(canvas, 9f, 3f, 9f, 18f)
                    line(canvas, 15f, 6f, 15f, 21f)
                }
                Icon.LOCATE -> {
                    circle(canvas, 12f, 12f, 7f)
                    circle(canvas, 12f, 12f, 2.5f)
                    line(canvas, 12f, 2f, 12f, 5f)
                    line(canvas, 12f, 19f, 12f, 22f)
                    line(canvas, 2f, 12f, 5f, 12f)
                    line(canvas, 19f, 12f, 22f, 12f)
                }
                Icon.MIC -> {
                    box(canvas, 9f, 2f, 15f, 15f, 3f)
                    // Sweeping from 0° through 180° draws the lower half of the oval, from y = 12
                    // down to 19, where it meets the stem.
                    canvas.drawArc(5f, 5f, 19f, 19f, 0f, 180f, false, paint)
                    line(canvas, 12f, 19f, 12f, 22f)
                    line(canvas, 8f, 22f, 16f, 22f)
                }
                Icon.GLOBE -> {
                    circle(canvas, 12f, 12f, 9f)
                    canvas.drawOval(8f, 3f, 16f, 21f, paint)
                    line(canvas, 3f, 12f, 21f, 12f)
                }
                Icon.SHIELD -> {
                    val shield = Path().apply { moveTo(12f, 2f); lineTo(21f, 6f); cubicTo(21f, 14f, 18f, 19f, 12f, 22f); cubicTo(6f, 19f, 3f, 14f, 3f, 6f); close() }
                    canvas.drawPath(shield, paint)
                    line(canvas, 8f, 12f, 11f, 15f, 16f, 9f)
                }
                Icon.REFRESH -> {
                    // The 290° sweep from 40° ends at 330° and leaves a 70° gap at the upper
                    // right. The arrowhead drawn next sits in that gap.
                    canvas.drawArc(4f, 4f, 20f, 20f, 40f, 290f, false, paint)
                    line(canvas, 20f, 3f, 20f, 8f, 15f, 8f)
                }
                Icon.TRASH -> {
                    line(canvas, 3f, 6f, 21f, 6f)
                    line(canvas, 9f, 6f, 9f, 3f, 15f, 3f, 15f, 6f)
                    line(canvas, 5f, 6f, 6f, 21f, 18f, 21f, 19f, 6f)
                    line(canvas, 10f, 10f, 10f, 17f)
                    line(canvas, 14f, 10f, 14f, 17f)
                }
                Icon.IMAGE -> {
                    box(canvas, 3f, 3f, 21f, 21f, 3f)
                    circle(canvas, 8f, 8f, 1.5f)
                    line(canvas, 3f, 17f, 9f, 12f, 13f, 15f, 17f, 10f, 21f, 14f)
                }
                Icon.CAMERA -> {
                    line(canvas, 3f, 7f, 7f, 7f, 9f, 4f, 15f, 4f, 17f, 7f, 21f, 7f, 21f, 20f, 3f, 20f, 3f, 7f)
                    circle(canvas, 12f, 13f, 4f)
                }
                Icon.VIDEO -> {
                    box(canvas, 2f, 5f, 16f, 19f, 3f)
                    line(canvas, 16f, 9f, 22f, 6f, 22f, 18f, 16f, 15f)
                }
                Icon.WARNING -> {
                    line(canvas, 12f, 3f, 22f, 21f, 2f, 21f, 12f, 3f)
                    line(canvas, 12f, 9f, 12f, 14f)
                    circle(canvas, 12f, 17.5f, .3f)
                }
                Icon.SEND -> {
                    line(canvas, 22f, 2f, 15f, 22f, 11f, 13f, 2f, 9f, 22f, 2f)
                    line(canvas, 11f, 13f, 22f, 2f)
                }
                Icon.SHARE -> {
                    line(canvas, 8.5f, 10.5f, 15.5f, 6.5f)
                    line(canvas, 8.5f, 13.5f, 15.5f, 17.5f)
                    circle(canvas, 6f, 12f, 3f)
                    circle(canvas, 18f, 5f, 3f)
                    circle(canvas, 18f, 19f, 3f)
                }
                Icon.SAVE -> {
                    line(canvas, 4f, 3f, 17f, 3f, 21f, 7f, 21f, 21f, 3f, 21f, 3f, 3f, 4f, 3f)
                    box(canvas, 7f, 13f, 17f, 21f, 1f)
                    line(canvas, 7f, 3f, 7f, 8f, 16f, 8f, 16f, 3f)
                }
                Icon.EDIT -> {
                    line(canvas, 4f, 16f, 16f, 4f, 20f, 8f, 8f, 20f, 3f, 21f, 4f, 16f)
                    line(canvas, 13f, 7f, 17f, 11f)
                }
                Icon.BACK -> {
                    line(canvas, 14f, 5f, 7f, 12f, 14f, 19f)
                    line(canvas, 7f, 12f, 21f, 12f)
                }
                Icon.FORWARD -> {
                    line(canvas, 10f, 5f, 17f, 12f, 10f, 19f)
                    line(canvas, 3f, 12f, 17f, 12f)
                }
                Icon.CLOSE -> {
                    line(canvas, 6f, 6f, 18f, 18f)
                    line(canvas, 18f, 6f, 6f, 18f)
                }
                Icon.CHECK -> line(canvas, 4f, 12f, 9f, 17f, 20f, 6f)
            }
            canvas.restore()
        }

        private fun line(
            canvas: Canvas,
            vararg p: Float,
        ) {
            // The first value pair is passed to moveTo and each later pair to lineTo, so callers
            // must pass an even count of at least two values. Closed outlines repeat their start
            // point instead of calling close(). A new Path is built on each draw.
            val path = Path().apply { moveTo(p[0], p[1]); (2 until p.size step 2).forEach { lineTo(p[it], p[it + 1]) } }
            canvas.drawPath(path, paint)
        }

        /**
         * Draws with the shared stroke paint, so circles are outlines, not fills.
         */
        private fun circle(
            canvas: Canvas,
            x: Float,
            y: Float,
            radius: Float,
        ) = canvas.drawCircle(x, y, radius, paint)

        /**
         * Rounded rectangle in grid units. The radius applies to both corner axes.
         */
        private fun box(
            canvas: Canvas,
            l: Float,
            t: Float,
            r: Float,
            b: Float,
            radius: Float = 2f,
        ) = canvas.drawRoundRect(l, t, r, b, radius, radius, paint)

        /**
         * Setting the paint alpha replaces the alpha of the colour given to the constructor.
         * invalidateSelf asks the host view to redraw.
         */
        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
            invalidateSelf()
        }

        /**
         * The filter is applied to the stroke paint and triggers a redraw.
         */
        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
            invalidateSelf()
        }

        @Deprecated("Required Drawable API")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}

/**
 * show() must come before styleActions, because the dialog sets up its buttons only when it is
 * shown, and before that getButton can return null.
 */
fun AlertDialog.Builder.showStyled(): AlertDialog = create().also {
    it.show()
    it.styleActions()
}

// Same JVM signature as the extension above, so it takes another JVM name.
@JvmName("showStyledBuilder")
fun showStyled(builder: AlertDialog.Builder): AlertDialog = builder.showStyled()

/**
 * Buttons that are hidden are skipped. Each remaining button gets styleButton with its icon picked
 * from its own caption by iconFor.
 */
fun AlertDialog.styleActions() {
    listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL).forEach { id ->
        getButton(id)?.takeIf { it.visibility == View.VISIBLE }?.let { NightUi.styleButton(it) }
    }
    // Replaces the window background with a rounded surface fill of 24dp radius.
    window?.setBackgroundDrawable(NightUi.rounded(context, NightUi.surface, 24))
}
