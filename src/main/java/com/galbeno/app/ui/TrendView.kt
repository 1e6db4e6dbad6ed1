/*
 * Draws a line chart of nullable samples over three grid lines at quarter heights. Each `onDraw`
 * works out the vertical scale, then walks `values` once. A null value or a time gap ends the
 * current segment, and every point gets a dot and extends the path, which is stroked at the end.
 * Only setting `values` invalidates the view, so `timestamps` and `gapLimitMs` should be set
 * before it.
 */
package com.galbeno.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class TrendView @JvmOverloads constructor(
    context: Context,
    private val tint: Int = NightUi.accent,
    // A fixed ceiling on the y axis. Null auto-scales to the data max,
    // with a floor of 1.
    private val maxValue: Double? = null,
) : View(context) {
    // Segments break across gaps larger than this.
    var gapLimitMs = 5_000L

    // When they match the values in count, points are placed at their
    // capture time; otherwise samples are evenly spaced.
    var timestamps: List<Long> = emptyList()

    var values: List<Double?> = emptyList()
        set(value) {
            field = value
            invalidate()
        }

    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        // With values [0.2, 0.5], the max is the floor of 1.0. With [3.0, 7.5], it is 7.5.
        val max = maxValue ?: Math.max(1.0, values.filterNotNull().maxOrNull() ?: 1.0)
        val min = 0.0
        paint.color = NightUi.raised
        paint.strokeWidth = 1f
        repeat(3) { i ->
            val y = height * (i + 1) / 4f
            canvas.drawLine(0f, y, width.toFloat(), y, paint)
        }
        path.reset()
        var hasPath = false
        values.forEachIndexed { index, value ->
            if (value == null) {
                hasPath = false
                return@forEachIndexed
            }
            // With timestamps [1000, 2000, 5000] and a width of 400, the middle point sits at 1000
            // × 400 / 4000 = 100. Time placement needs a span greater than zero.
            val x = when {
                timestamps.size == values.size && (timestamps.lastOrNull()
                    ?: 0L) - (timestamps.firstOrNull() ?: 0L) > 0 ->
                    ((timestamps[index] - timestamps.first()).toFloat() *
                        width /
                        ((timestamps.lastOrNull() ?: 0L) -
                            (timestamps.firstOrNull() ?: 0L)))
                // A single sample is drawn at the right edge.
                values.size <= 1 -> width.toFloat()
                else -> width * index / (values.size - 1).toFloat()
            }
            val breaksPath = index > 0 &&
                timestamps.size == values.size &&
                timestamps[index] - timestamps[index - 1] > gapLimitMs
            if (breaksPath) hasPath = false
            // The y axis is inverted. With a height of 100, max 10 and a value of 2.5, y is 100 ×
            // (1 − 0.25) = 75. The 3-pixel clamp keeps dots inside the view.
            val y = (height * (1.0 - ((value - min) / (max - min)).coerceIn(0.0, 1.0)))
                .toFloat().coerceIn(3f, height - 3f)
            // An isolated point still gets its dot, but only a moveTo, so it adds no visible line.
            if (hasPath) path.lineTo(x, y) else path.moveTo(x, y)
            hasPath = true
            paint.color = tint
            paint.style = Paint.Style.FILL
            canvas.drawCircle(x, y, 2f, paint)
        }
        paint.color = tint
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL
    }
}
