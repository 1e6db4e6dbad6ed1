/*
 * Makes small image and video thumbnails, at most EDGE pixels on the longer side, and keeps them
 * in an LRU cache. The cache key combines path, length and modification time, so an edited file
 * misses the cache. load picks the image or video path from MediaInfo's MIME type, turns any
 * exception into null and caches nothing when no bitmap results. Images are sample-decoded and
 * oriented from EXIF, video frames come from MediaMetadataRetriever on API 27 and up or
 * ThumbnailUtils below it, and both pass through bound.
 */
package com.galbeno.app.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.MediaStore
import android.util.LruCache
import androidx.exifinterface.media.ExifInterface
import java.io.File

object MediaThumbnails {
    const val EDGE = 320

    // Decoded thumbnails are small even when the source file is larger; keep their total memory bounded.
    private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        // Because sizeOf returns bytes, the 8 * 1024 * 1024 limit counts bitmap memory, not
        // entries.
        override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
    }

    fun load(file: File, info: MediaInfo): Bitmap? {
        val key = "${file.path}:${file.length()}:${file.lastModified()}"
        cache[key]?.let { return it }
        val bitmap = runCatching { if (info.video) video(file, info) else image(file) }.getOrNull() ?: return null
        cache.put(key, bitmap)
        return bitmap
    }

    private fun image(file: File): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // Sample to keep the in-memory bitmap near the thumbnail size even for very large photos.
        var sample = 1
        // Doubles the sample until both sides fit within twice EDGE: a 4000x3000 photo reaches 8
        // and decodes to 500x375, which bound then scales to 320x240.
        while (bounds.outWidth / sample > EDGE * 2 || bounds.outHeight / sample > EDGE * 2) sample *= 2
        val raw = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
            inSampleSize = sample
        }) ?: return null

        // An unreadable EXIF block counts as normal orientation, leaving the matrix as identity.
        val orientation = runCatching {
            ExifInterface(file.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose and transverse are a quarter turn followed by a horizontal mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
        }
        val oriented = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
        // createBitmap may return the source itself, so raw is recycled only when a new bitmap was
        // made.
        if (oriented !== raw) raw.recycle()
        return bound(oriented)
    }

    private fun video(file: File, info: MediaInfo): Bitmap? {
        val frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(file.path)
                    getScaledFrameAtTime(
                        1_000L.coerceAtMost((info.durationMs ?: 0L) / 2) * 1_000,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        EDGE,
                        EDGE,
                    )
                } finally {
                    // Releasing in finally frees the retriever even when setDataSource or frame
                    // extraction throws.
                    release()
                }
            }
        } else {
            @Suppress("DEPRECATION")
            ThumbnailUtils.createVideoThumbnail(file.path, MediaStore.Images.Thumbnails.MINI_KIND)
        }
        return frame?.let(::bound)
    }

    private fun bound(bitmap: Bitmap): Bitmap {
        // A 640x480 bitmap gets scale 0.5 and becomes 320x240, while one already within EDGE is
        // returned unchanged.
        val scale = minOf(1f, EDGE.toFloat() / maxOf(bitmap.width, bitmap.height))
        if (scale == 1f) return bitmap
        // maxOf(1, ...) keeps a very thin image at least one pixel wide or tall after scaling.
        val scaled = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        if (scaled !== bitmap) bitmap.recycle()
        return scaled
    }
}
