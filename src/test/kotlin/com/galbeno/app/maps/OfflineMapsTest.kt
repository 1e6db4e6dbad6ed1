/*
 * Tests the offline map screens under Robolectric. OfflineMapsActivity queues a region download
 * with DownloadManager, and completeDownload plays the download service by fetching from a local
 * MapDownloadServer and marking the request successful. OfflineMapStore then validates, installs
 * and selects the file. MapPickerActivity is checked to show a mapsforge MapView when a region is
 * active, and a WebView whose JavaScript bridge returns the tapped point when none is installed.
 * Helpers walk the whole view tree and press buttons by their localized label, and settle drives
 * the screen's polling by moving the looper clock.
 */
package com.galbeno.app.maps

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.galbeno.app.stubs.MapDownloadServer
import com.galbeno.app.ui.AppLanguage
import com.galbeno.app.ui.MapPickerActivity
import com.galbeno.app.ui.OfflineMapsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.map.android.view.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OfflineMapsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MapDownloadServer(0).start()
    private val store = OfflineMapStore(app)

    /**
     * The server is stopped after each test.
     */
    @After
    fun stop() = server.stop()

    /**
     * Depth-first list of the view and all its descendants, with the view itself first.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

    private fun Activity.texts() = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Matches the label through AppLanguage.text, so tests follow the app's language. index picks
     * among buttons with the same label, such as one download button per region card.
     */
    private fun Activity.click(key: String, index: Int = 0) =
        window.decorView.all().filterIsInstance<Button>().filter { it.text == AppLanguage.text(this, key) }[index].performClick()

    private fun confirm() {
        // Presses the newest dialog's positive button, then idles so its action runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun settle(until: () -> Boolean) {
        // The screen checks on the download once a second.
        repeat(500) { if (!until()) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); Thread.sleep(20) } }
    }

    /** Plays the phone's download service: fetches the request's path from the stand-in server. */
    private fun completeDownload(body: ((ByteArray) -> ByteArray) = { it }) {
        val manager = app.getSystemService(DownloadManager::class.java)
        // Takes the id from the first row of the manager's download table.
        val id = manager.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow("_id")) }
        val request = shadowOf(shadowOf(manager).getRequest(id))
        // Fetches the requested path from the local server, and body may swap the bytes, as the
        // invalid-file test does with an HTML page.
        val bytes = body(URL("http://127.0.0.1:${server.port}${request.uri.path}").readBytes())
        // Writes to the destination the activity chose, creating its folders first.
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        request.totalSize = bytes.size.toLong()
        request.bytesSoFar = bytes.size.toLong()
        // Sizes and status are set so the manager reports a finished download.
        request.status = DownloadManager.STATUS_SUCCESSFUL
    }

    private fun download(controller: ActivityController<OfflineMapsActivity>, cardIndex: Int, body: (ByteArray) -> ByteArray = { it }) {
        controller.get().click("offline_download", cardIndex)
        confirm()
        // downloading is already true once the confirmed request is queued, before any bytes
        // arrive.
        assertTrue(store.downloading)
        completeDownload(body)
        settle { !store.downloading }
        controller.pause().resume()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun downloadedRegionIsInstalledSelectedAndShownByThePicker() {
        val region = OfflineMapCatalog.regions[0]
        val controller = Robolectric.buildActivity(OfflineMapsActivity::class.java).setup()
        // Card 0 is regions[0], which the assertions below expect.
        download(controller, 0)

        val installed = store.installed(region)!!
        assertEquals(region.id, store.activeId)
        // 64 hex characters: a SHA-256 digest.
        assertEquals(64, installed.sha256.length)
        assertNull(store.errorKey)
        val picker = Robolectric.buildActivity(MapPickerActivity::class.java).setup().get()
        assertNotNull(picker.window.decorView.all().filterIsInstance<MapView>().singleOrNull())
        // With an offline region active, the picker uses the mapsforge view and no WebView.
        assertTrue(picker.window.decorView.all().none { it is WebView })
        assertFalse(AppLanguage.text(app, "offline_invalid") in picker.texts())

        // "Use online map" clears the choice; deleting the selected region clears it too.
        controller.get().click("offline_use_online")
        // An empty activeId means the online map is in use.
        assertEquals("", store.activeId)
        controller.get().click("offline_select")
        assertEquals(region.id, store.activeId)
        controller.get().click("offline_delete")
        confirm()
        assertEquals("", store.activeId)
        assertNull(store.installed(region))
    }

    @Test
    fun fileThatIsNotAMapEndsInvalidWithNothingInstalledUntilAnotherMapIsChosen() {
        val controller = Robolectric.buildActivity(OfflineMapsActivity::class.java).setup()
        // Region 0 is installed and selected before the bad download.
        download(controller, 0)
        // The second card's download returns an HTML page instead of the map bytes.
        download(controller, 1) { "<html>captive portal</html>".toByteArray() }
        assertEquals("offline_invalid", store.errorKey)
        assertNull(store.installed(OfflineMapCatalog.regions[1]))
        // The failed install leaves the earlier selection in place.
        assertEquals(OfflineMapCatalog.regions[0].id, store.activeId)
        assertTrue(AppLanguage.text(app, "offline_invalid") in controller.get().texts())

        // Choosing the online map replaces the error with the map in use.
        controller.get().click("offline_use_online")
        assertNull(store.errorKey)
        assertTrue(AppLanguage.text(app, "offline_choose_hint") in controller.get().texts())
        assertFalse(AppLanguage.text(app, "offline_invalid") in controller.get().texts())
    }

    @Test
    fun webMapTapAndSaveReturnThePointAndSaveWithoutOneDoesNot() {
        val controller = Robolectric.buildActivity(MapPickerActivity::class.java).setup()
        val picker = controller.get()
        picker.click("map_save")
        // Saving with no point chosen keeps the picker open.
        assertFalse(picker.isFinishing)

        val web = picker.window.decorView.all().filterIsInstance<WebView>().single()
        // The page reaches the activity through the JavaScript interface named AvaBanMap.
        val bridge = shadowOf(web).getJavascriptInterface("AvaBanMap") as MapPickerActivity.MapBridge
        bridge.selected(35.7, 51.4)
        // Idling lets anything selected() posted to the main thread take effect before saving.
        ShadowLooper.idleMainLooper()
        picker.click("map_save")
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val result: Intent = shadowOf(picker).resultIntent
        assertEquals(35.7, result.getDoubleExtra("latitude", 0.0), 0.0)
        assertEquals(51.4, result.getDoubleExtra("longitude", 0.0), 0.0)
    }
}
