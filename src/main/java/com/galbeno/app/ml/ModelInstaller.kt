/*
 * Unpacks the bundled Persian speech model archive into no-backup storage once and returns its
 * directory. Extraction goes to a scratch folder, is checked for the am/final.mdl file, then is
 * renamed into place, with a marker file written last. The guard callback runs before any work and
 * after each buffer read, so a caller can stop the install by throwing from it.
 */
package com.galbeno.app.ml

import android.content.Context
import com.galbeno.app.ui.AppLanguage
import java.io.File
import java.util.zip.ZipInputStream

object ModelInstaller {
    fun preparePersianModel(
        context: Context,
        onProgress: (String) -> Unit,
        guard: () -> Unit = {}
    ): File {
        guard()
        val root = File(context.noBackupFilesDir, "models").apply(File::mkdirs)
        val target = File(root, "vosk-model-small-fa-0.42")
        val marker = File(target, ".galbeno-ready-v1")
        // An install cut off before the marker was written fails this test and is redone.
        if (marker.exists() && File(target, "am/final.mdl").isFile) return target
        // Clears scratch output left by an earlier failed run.
        val work = File(root, "extracting-fa").apply { deleteRecursively(); mkdirs() }
        onProgress(AppLanguage.text(context, "model_extract"))
        try {
            var expanded = 0L
            ZipInputStream(context.assets.open("models/vosk-model-small-fa-0.42.zip")).use { input ->
                while (true) {
                    val entry = input.nextEntry ?: break
                    val file = File(work, entry.name)
                    // Rejects entries whose resolved path leaves the scratch folder, such as names
                    // containing "../".
                    check(file.canonicalPath.startsWith(work.canonicalPath + File.separator)) { "Unsafe model archive path" }
                    if (entry.isDirectory) file.mkdirs() else {
                        file.parentFile?.mkdirs()
                        file.outputStream().use { output ->
                            val buffer = ByteArray(65_536)
                            while (true) {
                                val count = input.read(buffer)
                                if (count < 0) break
                                guard()
                                expanded += count
                                // The cap counts uncompressed bytes across all entries: 500 × 1024
                                // × 1024 = 524,288,000.
                                check(expanded <= 500L * 1024L * 1024L) { "Unexpected model archive size" }
                                output.write(buffer, 0, count)
                            }
                        }
                    }
                    input.closeEntry()
                }
            }
            val extracted = File(work, "vosk-model-small-fa-0.42")
            check(File(extracted, "am/final.mdl").isFile) { "The Persian model is missing am/final.mdl" }
            // The old copy is removed before the rename, and the marker is written only after it,
            // so a crash in between leaves no marker.
            target.deleteRecursively()
            check(extracted.renameTo(target)) { "Could not install the Persian model" }
            marker.writeText("vosk-model-small-fa-0.42")
        } finally {
            // Runs on success and on failure; after a successful rename only the emptied scratch
            // folder remains.
            work.deleteRecursively()
        }
        return target
    }
}
