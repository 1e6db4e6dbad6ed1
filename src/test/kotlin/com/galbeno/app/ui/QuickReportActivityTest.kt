/*
 * Walks the quick report screen from an empty submission to a saved event, then reads the photo
 * back through ReportMediaProvider. Submission is refused until a threat is chosen, and then until
 * a location is set. The map picker and the gallery are answered with results fed straight into
 * the activity, and the photo's bytes are registered on the shadow content resolver under a
 * content uri. The gallery import and the final save run on a worker, so settle first waits for a
 * draft media file and then for the activity to finish.
 */
package com.galbeno.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.galbeno.app.R
import com.galbeno.app.data.EventStore
import com.galbeno.app.data.ReportMediaProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileNotFoundException

// Real image decoding, so the photo is checked as the phone would check it.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class QuickReportActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun View.buttons(): List<Button> =
        if (this is Button) listOf(this) else (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).buttons() } }.orEmpty()

    private fun Activity.click(key: String) =
        window.decorView.buttons().first { it.text == AppLanguage.text(this, key) }.performClick()

    /**
     * At most 200 rounds of 20 ms, about 4 s. Unlike the MainActivityTest version it asserts
     * nothing, so callers check the result themselves where it matters.
     */
    private fun settle(until: () -> Boolean) {
        repeat(200) { if (!until()) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
    }

    @Test
    fun reportWithThreatLocationDescriptionAndPhotoIsSavedAsAnEvent() {
        val controller = Robolectric.buildActivity(QuickReportActivity::class.java).setup()
        val activity = controller.get()

        // With nothing chosen, the first missing field reported is the threat.
        activity.click("report_submit")
        assertEquals(AppLanguage.text(app, "report_threat_required"), ShadowToast.getTextOfLatestToast())
        activity.click("report_threat_choose")
        // The first threat in the list is stored as HUMAN.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        activity.click("report_submit")
        assertEquals(AppLanguage.text(app, "report_location_required"), ShadowToast.getTextOfLatestToast())

        // Choosing the location by hand records it with source "manual".
        activity.click("report_location_manual")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MapPickerActivity::class.java.name, picker.intent.component!!.className)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra("latitude", 35.7).putExtra("longitude", 51.4))
        activity.findViewById<EditText>(R.id.report_description_field).setText("Two blasts to the north")

        // The gallery hands back a content uri to a photo.
        val photo = Uri.parse("content://media.test/photo/1")
        // The path is relative to the working directory, so the test must run from the module's
        // folder.
        shadowOf(app.contentResolver).registerInputStream(photo, File("src/main/res/drawable/ic_avaban.png").inputStream())
        activity.click("report_gallery")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
        // The import copies it into the draft on the report worker.
        settle { File(app.noBackupFilesDir, "report-drafts").walk().any { it.name.endsWith(".media") } }

        activity.click("report_submit")
        // The activity finishes only after the worker has saved the event.
        settle { activity.isFinishing }
        assertTrue(activity.isFinishing)
        // The saved event's id comes back in the result intent.
        val id = shadowOf(activity).resultIntent.getStringExtra(QuickReportActivity.RESULT_ID)!!
        val entry = EventStore(app).get(id)!!
        assertTrue(entry.quickReport)
        assertEquals("HUMAN", entry.metadata.getString("reported_threat"))
        assertEquals("Two blasts to the north", entry.metadata.getString("description"))
        assertEquals("manual", entry.metadata.getJSONObject("location").getString("source"))
        val attachment = entry.attachments.single()
        assertEquals("image/png", attachment.getString("mime_type"))
        // The stored media file has the same length as the source image, so the whole photo was
        // copied.
        assertEquals(File("src/main/res/drawable/ic_avaban.png").length(), EventStore(app).mediaFile(id, attachment).length())

        // The report's photo is served to viewers through the app's provider; a malformed uri is not.
        val served = app.contentResolver.openInputStream(ReportMediaProvider.eventUri(app, id))!!.use { it.readBytes() }
        assertArrayEquals(File("src/main/res/drawable/ic_avaban.png").readBytes(), served)
        assertEquals("image/png", app.contentResolver.getType(ReportMediaProvider.eventUri(app, id)))
        // A uri that climbs out with ".." segments must fail to open instead of reaching a file
        // outside the event.
        assertThrows(FileNotFoundException::class.java) {
            app.contentResolver.openInputStream(Uri.parse("content://com.galbeno.app.reportmedia/event/$id/../../x"))
        }
    }
}
