/*
 * Builds a share chooser for an event's recorded WAV audio and derives a safe file name from the
 * event's title. chooser looks the entry up through EventStore, throws FileNotFoundException for a
 * missing entry, a quick report or an audio file of 44 bytes or fewer, then exposes the file
 * through ReportMediaProvider under the cleaned name.
 */
package com.galbeno.app.data

import android.content.ClipData
import android.content.Context
import android.content.Intent
import com.galbeno.app.ui.AppLanguage
import java.io.FileNotFoundException
import java.text.Normalizer

object EventAudioShare {
    const val MIME_TYPE = "audio/wav"

    fun chooser(context: Context, id: String): Intent {
        val store = EventStore(context)
        val entry = store.get(id)?.takeIf { !it.quickReport }
            ?: throw FileNotFoundException()
        if (store.audioFile(id).length() <= 44) throw FileNotFoundException()
        val name = fileName(entry.uniqueName)
        val uri = ReportMediaProvider.audioUri(context, id, name)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = MIME_TYPE
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TITLE, entry.uniqueName)
            clipData = ClipData(name, arrayOf(MIME_TYPE), ClipData.Item(uri))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser gets the same clip data and read flag so the URI grant carries through to
        // whichever app is picked.
        return Intent.createChooser(send, AppLanguage.text(context, "share_audio")).apply {
            clipData = send.clipData
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * Removes control and format characters except the two zero-width joiners, turns path-reserved
     * characters into '-', and trims whitespace and dots from both ends.
     */
    fun fileName(title: String): String {
        var clean = Normalizer.normalize(title, Normalizer.Form.NFC)
            .replace(Regex("[\\p{Cc}\\p{Cf}&&[^\u200C\u200D]]"), "")
            .replace(Regex("[/\\\\:*?\"<>|]"), "-")
            .trim { it.isWhitespace() || it == '.' }
        val builder = StringBuilder()
        var bytes = 0
        // Whole code points are kept until the next would pass 180 UTF-8 bytes, so a title of 100
        // two-byte characters keeps its first 90.
        for (code in clean.codePoints().toArray()) {
            val value = String(Character.toChars(code))
            val size = value.toByteArray().size
            if (bytes + size > 180) break
            builder.append(value)
            bytes += size
        }
        // Trims again because the cut can leave a trailing space or dot, and falls back to
        // "AvaBan" when nothing is left.
        clean = builder.toString().trim { it.isWhitespace() || it == '.' }
            .ifBlank { "AvaBan" }
        return "$clean.wav"
    }
}
