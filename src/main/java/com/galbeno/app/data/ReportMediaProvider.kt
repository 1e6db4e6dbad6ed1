/*
 * Serves app-private report files through content URIs under the package's reportmedia authority.
 * Every entry point resolves the URI through file, which checks the authority, the shape of the
 * path and the owning event or draft. It returns an existing file or throws FileNotFoundException.
 * openFile hands out descriptors, getType and query describe the file, and the companion functions
 * build URIs in the shape file accepts. Only capture URIs may be opened for writing, and the
 * provider never inserts, updates or deletes rows.
 */
package com.galbeno.app.data

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

class ReportMediaProvider : ContentProvider() {
    override fun onCreate() =
        true

    // Resolves "<kind>/<id>/<name>" URIs to files owned by the app; anything else is reported as missing.
    private fun file(
        uri: Uri,
        writing: Boolean = false,
    ): File {
        val segments =
            uri.pathSegments
        val context = requireNotNull(context)
        // The path needs exactly three segments. The middle one must be 36 characters of lowercase
        // hex digits and hyphens.
        if (uri.authority != "${context.packageName}.reportmedia" || segments.size != 3 || !segments[1].matches(
                Regex("[a-f0-9-]{36}"),
            )
        ) {
            throw FileNotFoundException()
        }
        val root = context.noBackupFilesDir
        val target = when {
            // The audio name must round-trip through EventAudioShare.fileName. The file served is
            // store.audioFile for the event, whatever the requested name, and quick reports are
            // refused.
            segments[0] == "audio" && !writing && segments[2].endsWith(".wav") &&
                segments[2] == EventAudioShare.fileName(segments[2].removeSuffix(".wav")) -> {
                val store = EventStore(context)
                val entry =
                    store.get(segments[1])
                if (entry == null || entry.quickReport) throw FileNotFoundException()
                store.audioFile(segments[1])
            }

            // Capture is the only kind that may be opened for writing. Its name is limited to a
            // 36-character id plus .jpg or .mp4, so it cannot contain a path separator.
            segments[0] == "capture" && segments[2].matches(Regex("[a-f0-9-]{36}\\.(jpg|mp4)")) -> File(
                root,
                "report-drafts/${segments[1]}/${segments[2]}",
            )

            // A draft file is served only when one of the draft's attachments maps to a media file
            // with exactly the requested name.
            segments[0] == "draft" && !writing && (segments[2] == "media" || segments[2].matches(
                Regex(
                    "[a-f0-9-]{36}\\.media",
                ),
            )) -> {
                val draft =
                    QuickReportDraft(
                        context,
                        segments[1],
                    )
                draft.attachments.firstNotNullOfOrNull { attachment ->
                    draft.mediaFile(attachment).takeIf { file -> file.name == segments[2] }
                } ?: throw FileNotFoundException()
            }

            segments[0] == "event" && !writing -> {
                val store = EventStore(context)
                val entry =
                    store.get(segments[1])
                // The last segment must equal the eventSuffix of one of the event's attachments. A
                // missing event or attachment ends in FileNotFoundException.
                entry?.attachments?.firstOrNull { attachment ->
                    ReportAttachments.eventSuffix(
                        segments[1],
                        attachment
                    ) == segments[2]
                }?.let { attachment ->
                    store.mediaFile(
                        segments[1],
                        attachment,
                    )
                } ?: throw FileNotFoundException()
            }

            else -> throw FileNotFoundException()
        }
        // This check also applies to writes, so a capture file must already exist before it can be
        // opened.
        if (!target.isFile) throw FileNotFoundException()
        return target
    }

    /**
     * Any mode other than exactly "r", such as "w" or "rw", counts as writing, and file allows
     * that only for capture URIs.
     */
    override fun openFile(
        uri: Uri,
        mode: String,
    ) =
        ParcelFileDescriptor.open(
            file(
                uri,
                mode != "r"
            ),
            ParcelFileDescriptor.parseMode(mode),
        )

    /**
     * Capture and unknown kinds are typed from the name alone, without resolving the file. A name
     * ending in mp4 gives video/mp4, and anything else gives image/jpeg.
     */
    override fun getType(uri: Uri) =
        if (uri.pathSegments.firstOrNull() == "audio") {
            // For audio a failed lookup is not caught, so the FileNotFoundException reaches the
            // caller.
            file(uri)
            "audio/wav"
        } else if (uri.pathSegments.firstOrNull() == "event") {
            // Any failure in this block falls back to application/octet-stream. That includes a
            // path that is too short or no matching attachment.
            runCatching {
                val id =
                    uri.pathSegments[1]
                file(uri)
                val row =
                    EventStore(requireNotNull(context)).get(id)?.attachments?.firstOrNull {
                        ReportAttachments.eventSuffix(
                            id,
                            it
                        ) == uri.lastPathSegment
                    }
                // The type comes from the matching attachment's mime_type value, not from the file
                // contents, and is null when nothing matches.
                row?.getString("mime_type")
            }.getOrNull() ?: "application/octet-stream"
        } else if (uri.pathSegments.firstOrNull() == "draft") {
            runCatching {
                file(uri)
                val context = requireNotNull(context)
                val draft =
                    QuickReportDraft(
                        context,
                        uri.pathSegments[1],
                    )
                // first throws when no attachment matches, and runCatching turns that into the
                // fallback type.
                draft.attachments.first { draft.mediaFile(it).name == uri.lastPathSegment }
                    .getString("mime_type")
            }.getOrNull() ?: "application/octet-stream"
        } else if (uri.lastPathSegment?.endsWith("mp4") == true) "video/mp4" else "image/jpeg"


    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val file =
            file(uri)
        // Only DISPLAY_NAME and SIZE are ever returned. A null projection yields both, and a
        // projection naming neither yields a row with no columns. Selection and sort arguments are
        // ignored.
        val columns =
            projection?.filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
                ?.toTypedArray() ?: arrayOf(
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE
            )
        // Audio reports the requested share name because the stored file's own name can differ
        // from it.
        val name = if (uri.pathSegments.first() == "audio") {
            uri.lastPathSegment!!
        } else {
            file.name
        }
        return MatrixCursor(columns).apply {
            addRow(
                columns.map {
                    // Every column that is not SIZE carries the display name.
                    if (it == OpenableColumns.SIZE) file.length() else name
                }.toTypedArray()
            )
        }
    }

    override fun insert(
        uri: Uri,
        values: ContentValues?,
    ): Uri? =
        throw UnsupportedOperationException()

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int =
        throw UnsupportedOperationException()

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int =
        throw UnsupportedOperationException()

    /**
     * Each builder produces a three-segment URI for one branch of file. The id must still be 36
     * lowercase hex-or-hyphen characters for file to accept it.
     */
    companion object {
        fun captureUri(
            context: Context,
            draftId: String,
            filename: String
        ): Uri =
            Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("${context.packageName}.reportmedia").appendPath("capture")
                .appendPath(draftId).appendPath(filename).build()

        fun draftUri(
            context: Context,
            id: String,
            filename: String
        ): Uri =
            Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("${context.packageName}.reportmedia").appendPath("draft")
                .appendPath(id).appendPath(filename).build()

        fun eventUri(
            context: Context,
            id: String,
            suffix: String = "media",
        ): Uri =
            Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("${context.packageName}.reportmedia").appendPath("event")
                .appendPath(id).appendPath(suffix).build()

        fun audioUri(
            context: Context,
            id: String,
            filename: String,
        ): Uri = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority("${context.packageName}.reportmedia").appendPath("audio")
            .appendPath(id).appendPath(filename).build()
    }
}
