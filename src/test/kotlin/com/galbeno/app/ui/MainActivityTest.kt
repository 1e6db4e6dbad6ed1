/*
 * Runs MainActivity in Robolectric the way a user would. It covers the first-run language and
 * model dialogs, starting and stopping the monitor service, the events list and its actions,
 * settings validation, results from the map picker and quick report screens, and the remaining
 * pages. Buttons are found by walking the decor view tree and matching their text against
 * AppLanguage.text, so every click depends on the saved language. open saves English and completes
 * model setup first, so the first-run dialogs stay closed. Work on the activity's worker is
 * awaited with settle, and MonitorRuntime.phase is global state that tests set by hand.
 */
package com.galbeno.app.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.galbeno.app.R
import com.galbeno.app.core.CompletedClip
import com.galbeno.app.core.Coordinates
import com.galbeno.app.core.Detection
import com.galbeno.app.core.EventContext
import com.galbeno.app.core.EventLabel
import com.galbeno.app.data.AppSettings
import com.galbeno.app.data.EventStore
import com.galbeno.app.location.LocationSettings
import com.galbeno.app.ml.ModelCatalog
import com.galbeno.app.service.MonitorRuntime
import com.galbeno.app.service.MonitorService
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** MainActivity as the app runs it: first run, then each screen reached through its buttons. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The args are format arguments, as in t("user_label", t("label_drone")).
     */
    private fun t(key: String, vararg args: Any) = AppLanguage.text(app, key, *args)

    /**
     * Walks depth-first with the view itself first; a view that is not a group yields only itself.
     */
    private fun View.all(): List<View> =
        listOf(this) + (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } }.orEmpty()

    private fun Activity.texts() = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }

    private fun Activity.has(key: String) = t(key) in texts()

    /**
     * Only Buttons are matched, and first throws when none carries the text, so a missing button
     * fails the test rather than being skipped.
     */
    private fun Activity.click(key: String) =
        window.decorView.all().filterIsInstance<Button>().first { it.text == t(key) }.performClick()

    /** Clicks the save button that follows a field. */
    private fun save(input: EditText) = (input.parent as ViewGroup).run { getChildAt(indexOfChild(input) + 1).performClick() }

    private fun latest(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Presses a dialog button; the dialog hands the click to its listener through the main looper. */
    private fun AlertDialog.press() {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The listener runs only when the looper idles, so assertions made straight after press
        // already see its effect.
        ShadowLooper.idleMainLooper()
    }

    /** Lets the activity's worker and the main looper run until the condition holds (at most 10 s). */
    private fun settle(until: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        ShadowLooper.idleMainLooper()
        while (!until() && System.nanoTime() < end) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
        // Fails the test if the condition never held within the time limit.
        assertTrue(until())
    }

    /** A returning user: language and models already chosen. */
    private fun open(): MainActivity {
        // Both values are stored before the activity is built, because it reads them on creation
        // to decide whether to show the first-run dialogs.
        AppLanguage.save(app, "en")
        AppSettings(app).completeModelSetup(setOf(ModelCatalog.lightest.id))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun idle() {
        // The phase outlives the test, so a MONITORING value would otherwise leak into the next
        // one.
        MonitorRuntime.phase = MonitorRuntime.Phase.IDLE
    }

    @Test
    fun firstRunAsksLanguageThenModels() {
        // Built without open(), so nothing is saved yet and the first-run dialogs appear.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val language = latest()
        assertEquals(t("language_choose"), shadowOf(language).title)
        // Dialog items follow the order of AppLanguage.codes, so the index of "fa" selects
        // Persian.
        shadowOf(language).clickOnItem(AppLanguage.codes.indexOf("fa"))
        language.press()
        assertEquals("fa", AppLanguage.selected(app))
        val activity = controller.get()
        // The activity's own texts switch to Persian as soon as the choice is made.
        assertTrue("تنظیمات" in activity.texts())

        // The model dialog refuses an empty choice and stores a ticked one.
        val models = latest()
        assertEquals(t("first_models_title"), shadowOf(models).title)
        // Collected once; the same boxes are reused after the refused press because the dialog
        // stays open.
        val boxes = models.window!!.decorView.all().filterIsInstance<CheckBox>()
        boxes.forEach { it.isChecked = false }
        models.press()
        assertTrue(models.isShowing)
        assertTrue(t("model_required") in models.window!!.decorView.all().filterIsInstance<TextView>().map { it.text.toString() })
        assertFalse(AppSettings(app).modelSetupCompleted)
        // Each box is tagged with its model id, so the lightest model is ticked by tag rather than
        // by position.
        boxes.first { it.tag == "initial_model_${ModelCatalog.lightest.id}" }.isChecked = true
        models.press()
        assertFalse(models.isShowing)
        assertTrue(AppSettings(app).modelSetupCompleted)
        assertEquals(setOf(ModelCatalog.lightest.id), AppSettings(app).selectedModels)
    }

    @Test
    fun homeStartOffersSettingsWithoutMicrophoneThenStartsAndStopsTheMonitor() {
        // Notifications are already granted, so the only permission left to request is the
        // microphone.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = open()
        activity.click("start")
        latest().press()
        // The microphone is refused: the app offers the system settings.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
        // -1 is PackageManager.PERMISSION_DENIED, given once for each requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 })
        val offer = latest()
        assertEquals(t("permissions_title"), shadowOf(offer).title)
        offer.press()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // This time no dialog is pressed; the service start is read straight after the click.
        activity.click("start")
        val start = shadowOf(app).nextStartedService
        assertEquals(MonitorService::class.java.name, start.component!!.className)
        assertEquals("com.galbeno.app.START", start.action)

        // The service reports that it runs; Stop then asks it to stop.
        MonitorRuntime.phase = MonitorRuntime.Phase.MONITORING
        // Home is opened again after the phase change; clicking stop would throw if no Stop button
        // were shown.
        activity.click("home")
        activity.click("stop")
        assertEquals("com.galbeno.app.STOP", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun eventsListDetailRelabelAndDeleteButNoDeleteAllWhileMonitoring() {
        val store = EventStore(app)
        // Two events are saved straight into the store before the activity opens, so the list must
        // load them from disk on its worker.
        val ids = List(2) { UUID.randomUUID().toString() }.onEach { id ->
            store.save(CompletedClip(
                EventContext(id, Detection(EventLabel.EXPLOSION, 0.9f, 16_000L, "acoustic_ensemble_v2", "test", "first_accepted_window_end"),
                    1_700_000_000_000L, 5_000L, null, "no_fix_yet"),
                ShortArray(16_000), 16_000, 0, true, false, null,
            ))
        }
        val activity = open()
        activity.click("events")
        settle { activity.has("event_details") }
        assertTrue(ids.all { id -> store.get(id)!!.uniqueName in activity.texts() })

        activity.click("event_details")
        settle { activity.has("relabel") }
        // The detail page shows one of the two events, and the test follows whichever it is.
        val shown = ids.first { id -> store.get(id)!!.uniqueName in activity.texts() }
        activity.click("relabel")
        // Dialog items follow EventLabel.entries order.
        shadowOf(latest()).clickOnItem(EventLabel.entries.indexOf(EventLabel.DRONE))
        settle { t("user_label", t("label_drone")) in activity.texts() }
        // The relabel is stored as the enum name.
        assertEquals("DRONE", store.get(shown)!!.metadata.getString("user_label"))

        activity.click("delete_event")
        latest().press()
        // Deleting returns to the list, which is where the delete-all button is shown.
        settle { activity.has("delete_all") }
        assertNull(store.get(shown))

        // While monitoring, delete-all is refused with a toast, and the one remaining event stays.
        MonitorRuntime.phase = MonitorRuntime.Phase.MONITORING
        activity.click("delete_all")
        assertEquals(t("stop_before_delete"), ShadowToast.getTextOfLatestToast())
        assertEquals(1, store.count())
    }

    @Test
    fun settingsRefuseInvalidValuesSaveValidOnesAndResetToDefaults() {
        val activity = open()
        val settings = AppSettings(app)
        activity.click("settings")
        val sensitivity = activity.findViewById<EditText>(R.id.sensitivity_input)
        sensitivity.setText("-5")
        save(sensitivity)
        assertEquals(t("sensitivity_invalid"), sensitivity.error.toString())
        // -5 is refused, and the stored value stays at its default of 100.
        assertEquals(100.0, settings.sensitivity, 0.0)
        sensitivity.setText("250")
        save(sensitivity)
        assertNull(sensitivity.error)
        // 250 is accepted, so there is no upper limit at or below 250.
        assertEquals(250.0, settings.sensitivity, 0.0)

        val ignore = activity.findViewById<EditText>(R.id.sensitive_ignore_input)
        // The unmatched quote makes the whole list invalid, and nothing is stored.
        ignore.setText("Speech, \"Music")
        save(ignore)
        assertEquals(t("sensitive_ignore_invalid"), ignore.error.toString())
        assertEquals(emptySet<String>(), settings.sensitiveIgnoredLabels)

        // Resetting restores the default sensitivity and also clears model setup.
        activity.click("defaults_title")
        latest().press()
        assertEquals(100.0, settings.sensitivity, 0.0)
        assertFalse(settings.modelSetupCompleted)
    }

    @Test
    fun mapPickerResultSetsTheManualPointUnlessItIsNotANumber() {
        val activity = open()
        val location = LocationSettings(app)
        fun pick(latitude: Double) {
            activity.click("map_choose")
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(MapPickerActivity::class.java.name, picker.intent.component!!.className)
            // The picker's answer is fed straight back as an activity result.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().putExtra("latitude", latitude).putExtra("longitude", 51.4))
        }
        pick(35.7)
        assertEquals(Coordinates(35.7, 51.4), location.manualPoint)
        assertTrue(location.manualEnabled)
        // A NaN latitude is ignored, and the earlier point stays.
        pick(Double.NaN)
        assertEquals(Coordinates(35.7, 51.4), location.manualPoint)
    }

    @Test
    fun quickReportSavedShowsTheEventsPage() {
        val activity = open()
        activity.click("quick_report")
        val report = shadowOf(activity).nextStartedActivityForResult
        assertEquals(QuickReportActivity::class.java.name, report.intent.component!!.className)
        // RESULT_OK without data is enough to show the toast and switch to the events page.
        shadowOf(activity).receiveResult(report.intent, Activity.RESULT_OK, null)
        assertEquals(t("report_saved"), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.has("events_subtitle"))
    }

    @Test
    fun healthProfileAboutAndLocationHistoryOpen() {
        val activity = open()
        activity.click("health")
        assertTrue(activity.window.decorView.all().any { it is HealthPanel })
        activity.click("profile")
        assertTrue(activity.has("profile_default"))
        activity.click("settings")
        // About is reached from the settings page, not from home.
        activity.click("about_title")
        assertTrue(activity.has("about_features_title"))
        activity.click("home")
        activity.click("location_history")
        // Location history loads on the worker, so its delete-all button appears only after
        // settle.
        settle { activity.has("location_logs_delete_all") }
    }
}
