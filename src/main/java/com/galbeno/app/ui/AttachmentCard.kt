/*
 * Builds a list row for one photo or video: a tappable square preview, a caption with a title, a
 * video duration and a view button, and an optional remove button. When the row is attached, a
 * real thumbnail is loaded off the main thread. The result is applied only if the row is still
 * attached and no detach has happened since the load started. The clickable views are collected,
 * so the owner can disable them all at once.
 */
package com.galbeno.app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.galbeno.app.data.MediaInfo
import com.galbeno.app.data.MediaThumbnails
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AttachmentCard(
    context: Context,
    private val file: File,
    private val info: MediaInfo,
    index: Int,
    open: () -> Unit,
    remove: (() -> Unit)? = null,
) : LinearLayout(context) {
    /**
     * Changes on each load start and each detach. A pending result carries the value from its
     * start and is applied only if this still matches.
     */
    private var generation = 0
    private var work: Future<*>? = null
    /**
     * Set once a load finishes, even if it found no thumbnail, so later attaches do not load
     * again.
     */
    private var loaded = false
    private val preview = ImageView(context)
    private val title = TextView(context)
    /**
     * Holds the preview frame, the view button and, if present, the remove button, which
     * setActionsEnabled toggles together.
     */
    private val actions = mutableListOf<View>()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = NightUi.rounded(context, NightUi.raised, 18)
        setPadding(dp(10), dp(10), dp(10), dp(10))
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(8) }

        val frame = FrameLayout(context).apply {
            background = NightUi.rounded(context, NightUi.background, 12)
            clipToOutline = true
            contentDescription = AppLanguage.text(
                context,
                if (info.video) "media_video_preview" else "media_photo_preview",
                index,
            )
            setOnClickListener { open() }
        }
        preview.apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            // A placeholder icon stays until the thumbnail arrives, or stays for good if none can
            // be loaded.
            setImageDrawable(NightUi.icon(context, if (info.video) NightUi.Icon.VIDEO else NightUi.Icon.IMAGE, NightUi.muted, 40))
        }
        frame.addView(preview, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        if (info.video) {
            frame.addView(
                ImageView(context).apply {
                    setImageDrawable(NightUi.icon(context, NightUi.Icon.PLAY, NightUi.ink, 22))
                    setPadding(dp(5), dp(5), dp(5), dp(5))
                    background = NightUi.rounded(context, 0xCC0F1722.toInt(), 12)
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                FrameLayout.LayoutParams(dp(32), dp(32), Gravity.BOTTOM or Gravity.END)
                    .apply { marginEnd = dp(4); bottomMargin = dp(4) },
            )
        }
        addView(frame, LayoutParams(dp(88), dp(88)))

        val caption = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(10), 0, dp(6), 0)
        }
        title.apply {
            text = AppLanguage.text(context, if (info.video) "media_video_item" else "media_photo_item", index)
            textSize = 14f
            setTextColor(NightUi.ink)
        }
        caption.addView(title)
        if (info.video) {
            caption.addView(
                TextView(context).apply {
                    // A missing duration shows 0:00. For example, 125000 ms is 125 s, which shows
                    // as 2:05.
                    val seconds = (info.durationMs ?: 0L) / 1_000L
                    text = String.format(Locale.forLanguageTag(AppLanguage.selected(context)), "%d:%02d", seconds / 60L, seconds % 60L)
                    textSize = 12f
                    setTextColor(NightUi.muted)
                },
            )
        }
        caption.addView(
            Button(context).apply {
                text = AppLanguage.text(context, "report_view_media")
                textSize = 12f
                isAllCaps = false
                setTextColor(NightUi.accent)
                background = NightUi.ripple(context, NightUi.raised, 12)
                minWidth = 0
                minimumWidth = 0
                setPadding(dp(4), 0, dp(4), 0)
                compoundDrawablePadding = dp(4)
                setCompoundDrawablesRelative(
                    NightUi.icon(context, if (info.video) NightUi.Icon.PLAY else NightUi.Icon.IMAGE, size = 16),
                    null,
                    null,
                    null,
                )
                setOnClickListener { open() }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(48)),
        )
        addView(caption, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        actions += frame
        // The view button was added last, so it is the caption's final child at this point.
        actions += caption.getChildAt(caption.childCount - 1)

        if (remove != null) {
            addView(
                ImageButton(context).apply {
                    contentDescription = AppLanguage.text(context, "media_remove_item", index)
                    setImageDrawable(NightUi.icon(context, NightUi.Icon.TRASH, NightUi.danger))
                    background = NightUi.ripple(context, NightUi.raised, 16)
                    setPadding(dp(13), dp(13), dp(13), dp(13))
                    setOnClickListener { remove() }
                    actions += this
                },
                LayoutParams(dp(48), dp(48)),
            )
        }
    }

    private fun dp(value: Int): Int = NightUi.dp(context, value)

    fun setActionsEnabled(enabled: Boolean) {
        actions.forEach {
            it.isEnabled = enabled
            // Disabled actions are drawn at half opacity.
            it.alpha = if (enabled) 1f else 0.5f
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) return
        // The token ties this load to the current generation, so a later detach or reattach makes
        // its result stale.
        val token = ++generation
        // The task holds only a weak reference, so a queued or running load does not keep a
        // discarded card alive.
        val reference = WeakReference(this)
        work = io.submit(Runnable {
            val thumbnail = MediaThumbnails.load(file, info)
            main.post {
                val card = reference.get()
                // A result is dropped if the card was collected, is no longer attached, or was
                // detached since the load began.
                if (card == null || !card.isAttachedToWindow || card.generation != token) return@post
                card.loaded = true
                if (thumbnail != null) {
                    card.preview.setImageBitmap(thumbnail)
                    card.preview.tag = "media_thumbnail_loaded"
                } else {
                    // With no thumbnail, a notice is appended to the title instead. Because loaded
                    // is already true, the load is not retried.
                    card.title.append("\n" + AppLanguage.text(card.context, "media_preview_unavailable"))
                }
            }
        })
    }

    override fun onDetachedFromWindow() {
        // Bumping the generation invalidates any result already posted. The cancel interrupts a
        // running load, and loaded stays false, so a later attach tries again.
        generation++
        work?.cancel(true)
        work = null
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * All cards share one pool of two threads, which caps how many thumbnails load at once.
         */
        private val io = Executors.newFixedThreadPool(2)
        /**
         * Results are posted to the main looper, because views may only be changed on the UI
         * thread.
         */
        private val main = Handler(Looper.getMainLooper())
    }
}
