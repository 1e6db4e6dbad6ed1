/*
 * Fades the bottom strip of whatever the children draw. The children draw into an offscreen layer,
 * and a white-to-translucent gradient is then applied with DST_IN, so their pixels keep only the
 * gradient's alpha. The gradient is cached in the mask Paint, cleared whenever fadeHeight or the
 * size changes, and rebuilt at the next draw.
 */
package com.galbeno.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.widget.FrameLayout

internal class FadingScrollHost(context: Context) : FrameLayout(context) {
    var fadeHeight = 0
        set(value) {
            // Negative heights become 0, which turns the fade off; an unchanged value skips the
            // redraw.
            val next = value.coerceAtLeast(0)
            if (field == next) return
            field = next
            mask.shader = null
            invalidate()
        }

    private val mask = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mask.shader = null
    }

    override fun dispatchDraw(canvas: Canvas) {
        val current = fadeHeight
        if (current == 0 || height == 0 || width == 0) {
            super.dispatchDraw(canvas)
            return
        }
        // If fadeHeight exceeds the view height, the strip starts at 0 and covers the whole view.
        val stripTop = (height - current).coerceAtLeast(0).toFloat()
        if (mask.shader == null) {
            mask.shader = LinearGradient(
                0f,
                stripTop,
                0f,
                height.toFloat(),
                intArrayOf(
                    Color.WHITE,
                    Color.argb(115, 255, 255, 255),
                    Color.argb(56, 255, 255, 255),
                    Color.argb(30, 255, 255, 255),
                ),
                floatArrayOf(0f, 0.25f, 0.6f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        // The layer confines DST_IN to the children's pixels, so whatever lies behind this view is
        // not erased.
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.dispatchDraw(canvas)
        canvas.drawRect(0f, stripTop, width.toFloat(), height.toFloat(), mask)
        canvas.restoreToCount(layer)
    }
}
