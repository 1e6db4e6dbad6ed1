/*
 * Checks and imports report media. import copies a content URI into a temporary file under a byte
 * limit, passes it to inspect, and renames it to the destination only if inspect accepts it.
 * inspect treats a file as an image when its bounds decode with an image MIME type; otherwise it
 * probes the file as a video and passes the duration to validateVideo. Every rejection is a
 * UiFailure with a short error key.
 */
package com.galbeno.app.data

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.galbeno.app.ui.UiFailure
import java.io.File
import java.io.FileOutputStream

object ReportMedia {
    /**
     * This is 450 MiB, the ceiling for any single file. import may lower this limit but never
     * raises it.
     */
    const val MAX_BYTES = 450L * 1024L * 1024L
    const val MAX_VIDEO_MS = 15L * 60L * 1000L

    fun validateVideo(duration: Long?, hasVideo: Boolean) {
        // Duration is null when the metadata is missing or not a number. That case and a missing
        // video track count as invalid, not too long. MAX_VIDEO_MS is 15 minutes, so 900001 ms
        // fails.
        if (!hasVideo || duration == null || duration <= 0) throw UiFailure("media_invalid")
        if (duration > MAX_VIDEO_MS) throw UiFailure("video_too_long")
    }

    fun inspect(file: File): MediaInfo {
        if (!file.isFile || file.length() == 0L) throw UiFailure("media_invalid")
        if (file.length() > MAX_BYTES) throw UiFailure("media_too_large")
        val bounds =
            BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outMimeType?.startsWith("image/") == true) {
            // Decode a downsampled copy to make sure the image is actually readable.
            var sample = 1
            // Doubles the sample size until both sides fit within 1024 pixels. A 4000x3000 image
            // steps through 1, 2 and 4, ending at 1000x750.
            while (bounds.outWidth / sample > 1024 || bounds.outHeight / sample > 1024) sample *= 2
            val bitmap =
                BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
                    ?: throw UiFailure("media_invalid")
            bitmap.recycle()
            return MediaInfo(bounds.outMimeType!!, file.length())
        }
        val retriever =
            MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.path)
            val duration =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            validateVideo(
                duration,
                retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO,
                ) == "yes",
            )
            val mimeType =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
            return if (mimeType?.startsWith("video/") == true) MediaInfo(
                mimeType,
                file.length(),
                duration,
            ) else throw UiFailure("media_invalid")
        } catch (error: UiFailure) {
            // Errors from validateVideo or the MIME check pass through unchanged. Any other
            // failure, such as an unreadable data source, becomes media_invalid.
            throw error
        } catch (_: Exception) {
            throw UiFailure("media_invalid")
        } finally {
            retriever.release()
        }
    }

    // Copies the content into a ".part" file first and only moves it into place once it has been validated.
    fun import(
        context: Context,
        uri: Uri,
        destination: File,
        remainingBudget: Long = Long.MAX_VALUE,
    ): MediaInfo {
        if (uri.scheme != "content") throw UiFailure("media_invalid")
        val temporary = File(destination.path + ".part")
        try {
            val limit =
                minOf(MAX_BYTES, minOf(EventStore(context).attachmentBudget(), remainingBudget))
            if (limit <= 0) throw UiFailure("storage_limit")
            context.contentResolver.openInputStream(uri).use { input ->
                if (input == null) throw UiFailure("media_invalid")
                FileOutputStream(temporary).use { output ->
                    var copied = 0L
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // The check runs before the chunk is written, so the part file never holds
                        // more than limit bytes.
                        if (copied > limit) throw UiFailure("media_too_large")
                        // Free space is checked again after every read of up to 64 KiB, and the
                        // copy stops once less than 20 MiB remains.
                        if (temporary.parentFile!!.usableSpace < 20L * 1024L * 1024L) throw UiFailure(
                            "storage_low",
                        )
                        output.write(buffer, 0, read)
                    }
                    // Forces the bytes to storage before the file is inspected and renamed.
                    output.fd.sync()
                }
            }
            val info = inspect(temporary)
            if (!temporary.renameTo(destination)) throw UiFailure("report_save_error")
            return info
        } finally {
            // After a successful rename the part file no longer exists, so this only removes what
            // a failed import left behind.
            temporary.delete()
        }
    }
}
