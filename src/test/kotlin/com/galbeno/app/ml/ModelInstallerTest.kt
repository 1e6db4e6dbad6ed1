/*
 * Checks that ModelInstaller refuses a model zip holding an entry whose path climbs out of its
 * extraction folder, and leaves nothing behind. The test builds an APK-shaped zip with the archive
 * under assets/models and loads it into an AssetManager. It then hands the installer a
 * ContextWrapper that returns those assets in place of the app's own.
 */
package com.galbeno.app.ml

import android.content.ContextWrapper
import android.content.res.ApkAssets
import android.content.res.AssetManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ModelInstallerTest {
    /**
     * Builds a zip in memory with the entries in the given order. use closes the stream, which
     * finishes the zip before toByteArray reads it.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { out -> entries.forEach { (name, data) -> out.putNextEntry(ZipEntry(name)); out.write(data) } }
    }.toByteArray()

    @Test
    fun archiveEntryLeavingItsFolderIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        // An app package whose Persian model archive also holds an entry climbing out of the
        // extraction folder.
        val archive = zip(
            "vosk-model-small-fa-0.42/am/final.mdl" to ByteArray(8),
            "../escaped.txt" to "x".toByteArray(),
        )
        // The archive goes inside the package at assets/models/.
        val apk = File(app.cacheDir, "crafted.apk").apply { writeBytes(zip("assets/models/vosk-model-small-fa-0.42.zip" to archive)) }
        val crafted = AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.path)).build()
        val context = object : ContextWrapper(app) { override fun getAssets() = crafted }

        // The progress callback does nothing; only the thrown message matters here.
        val error = runCatching { ModelInstaller.preparePersianModel(context, {}) }.exceptionOrNull()
        assertEquals("Unsafe model archive path", error?.message)
        val models = File(app.noBackupFilesDir, "models")
        assertFalse(File(models, "escaped.txt").exists())
        // Neither the escaped file nor a partly extracted model folder remains.
        assertFalse(File(models, "vosk-model-small-fa-0.42").exists())
    }
}
