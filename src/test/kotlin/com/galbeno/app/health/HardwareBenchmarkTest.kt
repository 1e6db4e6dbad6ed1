package com.galbeno.app.health

import com.galbeno.app.ml.ModelCatalog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HardwareBenchmarkTest {
    @Test
    fun benchmarkMeasuresEveryModelAndStoresTheCapacityResult() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(HardwareBenchmark.start(app, setOf("mn05_as")))
        val worker = Thread.getAllStackTraces().keys.single { it.name == "AvaBan-capacity" }
        // The benchmark paces its runs on the clock, which Robolectric moves only here: a second
        // each time it waits (its naps last at most 100 ms), so its 77 s of runs stay well inside
        // its two-minute limit.
        val deadline = System.nanoTime() + 120_000_000_000L
        while (HardwareBenchmark.running) {
            check(System.nanoTime() < deadline) { "benchmark still running" }
            if (worker.state != Thread.State.TIMED_WAITING) Thread.sleep(1) else {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
                Thread.sleep(110)
            }
        }

        assertEquals(HardwareBenchmark.errorDetail, "capacity_complete", HardwareBenchmark.statusKey)
        assertEquals(ModelCatalog.all.map { listOf(it.id) }, HardwareBenchmark.result.map { it.ids })
        assertTrue(HardwareBenchmark.result.all { it.measuredRuns > 0 && it.p95Ms.isFinite() })
        val stored = JSONObject(File(app.noBackupFilesDir, "hardware-benchmark.json").readText())
        assertEquals(HardwareBenchmark.CONTRACT, stored.getString("analysis_contract"))
        assertEquals(ModelCatalog.all.size, stored.getJSONArray("results").length())
    }
}
