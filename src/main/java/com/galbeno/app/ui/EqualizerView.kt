/*
 * Draws 24 level bars over a dB grid from 0 down to -72, plus a fading peak line, all read from
 * MonitorRuntime. The frame Runnable runs every 50 ms while the view is attached and
 * window-visible. On each run it eases every displayed bar toward MonitorRuntime.levelBars and
 * invalidates, and onDraw paints from that smoothed array. onSizeChanged rebuilds the bar gradient
 * so it spans the current height.
 */
package com.galbeno.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import com.galbeno.app.R
import com.galbeno.app.service.MonitorRuntime
import java.util.Locale
import kotlin.math.max

internal class EqualizerView(context: Context) : View(context) {
    /**
     * Smoothed bar heights, each a fraction of the plot height; frame writes them and onDraw reads
     * them.
     */
    private val displayed = FloatArray(24)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Stays null until the first size change, so bars drawn before then get no gradient.
     */
    private var gradient: Shader? = null
    private var attached = false

    init {
        paint.typeface = resources.getFont(R.font.vazir)
    }

    private fun dp(value: Int) = NightUi.dp(context, value).toFloat()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        gradient = LinearGradient(0f, dp(8), 0f, h - dp(10), intArrayOf(
            NightUi.danger, Color.rgb(255, 194, 122), NightUi.accent, Color.rgb(99, 215, 181),
        ), floatArrayOf(0f, .23f, .58f, 1f), Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = dp(39)
        val right = width - dp(5)
        val top = dp(10)
        val bottom = height - dp(12)
        // Skips drawing when the margins leave no plot area.
        if (right <= left || bottom <= top) return
        paint.shader = null
        paint.textSize = dp(10)
        paint.textAlign = Paint.Align.RIGHT
        paint.strokeWidth = dp(1)
        listOf(0, -18, -36, -54, -72).forEach { value ->
            val y = bottom - ((value + 72) / 72f) * (bottom - top)
            paint.color = Color.rgb(49, 65, 82)
            canvas.drawLine(left, y, right, y, paint)
            paint.color = NightUi.muted
            val locale = Locale.forLanguageTag(AppLanguage.selected(context))
            canvas.drawText(String.format(
                locale, "%d", value), left - dp(7), y + dp(4), paint)
        }
        // Each bar gets an equal slot, fills 57% of it and is centred. A 240 px plot, for example,
        // gives 10 px slots and 5.7 px bars.
        val step = (right - left) / displayed.size
        val barWidth = step * .57f
        displayed.forEachIndexed { index, value ->
            paint.shader = if (value > .015f) gradient else null
            paint.color = Color.rgb(54, 76, 96)
            val x = left + index * step + (step - barWidth) / 2
            // Keeps at least a 3 dp stub, so every slot stays visible at zero.
            val h = max(dp(3), (bottom - top) * value)
            canvas.drawRoundRect(x, bottom - h, x + barWidth, bottom, barWidth / 2, barWidth / 2, paint)
        }
        paint.shader = null
        val levels = MonitorRuntime.audioLevels
        val alpha = if (MonitorRuntime.phase == MonitorRuntime.Phase.MONITORING &&
                !MonitorRuntime.microphoneSilenced) {
            levels.peakAlpha(SystemClock.elapsedRealtime())
        } else 0f
        if (alpha > 0f && levels.peakDb != null) {
            // The peak is clamped to the grid, so a peak above 0 or below -72 sits on the top or
            // bottom line.
            val y = bottom - ((levels.peakDb + 72.0) / 72.0).coerceIn(0.0, 1.0).toFloat() *
                (bottom - top)
            paint.color = Color.rgb(255, 199, 135)
            paint.alpha = (220 * alpha).toInt()
            paint.strokeWidth = dp(2)
            canvas.drawLine(left, y, right, y, paint)
            canvas.drawCircle(right, y, dp(3), paint)
            // Restores full alpha because the same Paint draws the grid and bars in the next
            // frame.
            paint.alpha = 255
        }
    }

    private val frame = object : Runnable {
        override fun run() {
            if (!attached || windowVisibility != View.VISIBLE) return
            if (isShown) {
                val active = MonitorRuntime.phase == MonitorRuntime.Phase.MONITORING &&
                    !MonitorRuntime.microphoneSilenced &&
                    MonitorRuntime.audioLevels.fresh(SystemClock.elapsedRealtime())
                val target = MonitorRuntime.levelBars
                for (index in displayed.indices) {
                    val goal = if (active) target.getOrElse(index) { 0f } else 0f
                    // Closes 40% of the remaining gap each frame, so a bar heading from 0 toward 1
                    // reads 0.4, 0.64, then 0.784. When readings are inactive, or levelBars has no
                    // entry at this index, the goal is 0 and the bar sinks back.
                    displayed[index] += (goal - displayed[index]) * .4f
                }
                invalidate()
            }
            postDelayed(this, 50)
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        removeCallbacks(frame)
        if (attached && visibility == View.VISIBLE) post(frame)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        post(frame)
    }

    override fun onDetachedFromWindow() {
        attached = false
        removeCallbacks(frame)
        super.onDetachedFromWindow()
    }
}
