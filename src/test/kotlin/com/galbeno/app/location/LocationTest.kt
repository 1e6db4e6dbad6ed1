/*
 * Drives OpeningLocation, which records a location status each time begin() is called, against
 * Robolectric's LocationManager. It checks how each opening compares with the one before, how a
 * saved manual point takes over, and what LocationJournal keeps. Status, the uncertain flag and
 * the history persist across calls within a test, so the order of begin() calls matters.
 */
package com.galbeno.app.location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.galbeno.app.core.Coordinates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The executor runs each task at once on the calling thread, and the callback does nothing.
     */
    private val opening = OpeningLocation(app, Executor { it.run() }) {}

    /**
     * Pushes a GPS fix at the given latitude on a fixed longitude, then idles the main looper so
     * listeners receive it.
     */
    private fun fix(latitude: Double) {
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; longitude = 51.389; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun anOpeningFarFromThePreviousOneIsUncertainUntilAManualPointIsSaved() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        opening.begin(); fix(35.689)
        assertEquals("available", opening.status)
        // About 30 km from the previous opening: still certain.
        opening.begin(); fix(35.959)
        assertEquals("available", opening.status)
        // About 110 km away: beyond the 50 km rule.
        opening.begin(); fix(36.949)
        assertEquals("Uncertain Location", opening.status)
        // The uncertain verdict is kept in LocationSettings, where a new instance still sees it.
        assertTrue(LocationSettings(app).uncertain)

        // The point chosen on the map (MapPickerActivity's result) becomes the manual location.
        LocationSettings(app).saveManual(Coordinates(35.7, 51.4))
        // refresh() picks up the saved manual point without another begin().
        opening.refresh()
        assertEquals("manual", opening.status)
        assertEquals(35.7, opening.fix!!.latitude, 0.0)
    }

    @Test
    fun openingsAreListedNewestFirstAndDeleteAllEmptiesTheHistory() {
        // No location permission is granted in this test, so this first opening is recorded as
        // permission_denied.
        opening.begin()
        LocationSettings(app).saveManual(Coordinates(35.7, 51.4))
        opening.begin()
        val history = LocationJournal(app).list()
        assertEquals(2, history.size)
        // Newest first: the later opening, made after the manual point was saved, is at index 0.
        assertEquals("manual", history[0].getString("location_status"))
        assertEquals(35.7, history[0].getJSONObject("location").getDouble("latitude"), 0.0)
        assertEquals("permission_denied", history[1].getString("location_status"))
        // deleteAll returns the number of entries it removed.
        assertEquals(2, LocationJournal(app).deleteAll())
        assertTrue(LocationJournal(app).list().isEmpty())
    }
}
