package com.galbeno.app.service

import android.Manifest
import android.content.Intent
import com.galbeno.app.core.ProtectionPolicy
import com.galbeno.app.data.AppSettings
import com.galbeno.app.data.EventStore
import com.galbeno.app.health.DeviceHealth
import com.galbeno.app.health.HealthSample
import com.galbeno.app.ml.InferenceMetrics
import com.galbeno.app.ui.SoundLabels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import java.util.Random
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = AppSettings(app)
    private val store = EventStore(app)
    /** What the microphone hears at each sample index of a recording; read by the capture thread. */
    @Volatile private var signal: (Long) -> Short = { 0 }

    @Before
    fun microphone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        settings.selectedModels = setOf("mn05_as")
        // One stream for the test: 1,600 samples every 5 ms, 20 times real time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var at = 0L
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(5)
                for (i in 0 until size) data[offset + i] = signal(at++)
                return size
            }
        })
    }

    /** Runs the main looper until [done], for at most a minute. */
    private fun until(done: () -> Boolean) {
        val deadline = System.nanoTime() + 60_000_000_000L
        while (!done()) {
            check(System.nanoTime() < deadline) { "timed out in ${MonitorRuntime.phase}: ${MonitorRuntime.status}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
    }

    private fun start(): MonitorService =
        Robolectric.buildService(MonitorService::class.java, Intent(MonitorService.ACTION_START)).create().startCommand(0, 1).get()

    private fun stop(service: MonitorService) {
        service.onStartCommand(Intent(MonitorService.ACTION_STOP), 0, 2)
        until { MonitorRuntime.phase == MonitorRuntime.Phase.IDLE }
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun loudBurstIsSavedWithItsLabelAndEvidenceSilenceIsNotIgnoredSensitiveClipIsDroppedAndStopEnds() {
        settings.sensitiveEvents = true
        settings.sensitiveIgnoredLabels = setOf("Explosion")
        val service = start()
        // Three model windows of silence save nothing.
        until { MonitorRuntime.phase == MonitorRuntime.Phase.MONITORING && InferenceMetrics.snapshot.let { it.cycles + it.skippedWindows } >= 3 }
        assertEquals(0, store.count())
        // Then a 0.4 s burst of white noise at ±16,000, two seconds on.
        val at = MonitorRuntime.samples + 32_000
        val noise = Random(7)
        signal = { i -> if (i in at until at + 6_400) (noise.nextInt(32_001) - 16_000).toShort() else 0 }
        // Counted once its clip is written; the burst's sensitive-event clip, which the models
        // name Explosion, is dropped by the ignore list.
        until { MonitorRuntime.recorded == 1 && InferenceMetrics.snapshot.sensitiveIgnored == 1L }

        val event = store.list().single()
        assertTrue(event.metadata.isNull("sensitive_event"))
        assertEquals("EXPLOSION", event.metadata.getString("automatic_label"))
        val evidence = event.metadata.getJSONArray("model_evidence").getJSONObject(0)
        assertEquals("mn05_as", evidence.getString("model_id"))
        assertEquals("EXPLOSION", evidence.getString("mapped_threat"))
        // A whole 30 s clip: 10 s before the detection and 20 s after.
        assertEquals(44L + 960_000L, store.audioFile(event.id).length())
        stop(service)
    }

    /** Voiced speech at a phone's distance: 150 Hz with two harmonics, four syllables a second for 1.5 s. */
    private fun speech(from: Long): (Long) -> Short = { i ->
        val t = i - from
        if (t !in 0 until 24_000) 0 else (1_000 * sin(t * PI / 4_000).pow(2) *
            (sin(t * PI * 3 / 160) + 0.5 * sin(t * PI * 3 / 80) + 0.3 * sin(t * PI * 9 / 160))).toInt().toShort()
    }

    @Test
    fun speechLikeSensitiveClipIsSavedWithTheOrdinarySoundSwitchOffAndDroppedWithItOn() {
        settings.sensitiveEvents = true
        val service = start()
        until { MonitorRuntime.phase == MonitorRuntime.Phase.MONITORING && InferenceMetrics.snapshot.let { it.cycles + it.skippedWindows } >= 3 }
        // Each phrase starts on one of the sensitive detector's 4,000-sample frames, two seconds on.
        fun say() { signal = speech(MonitorRuntime.samples / 4_000 * 4_000 + 32_000) }
        say()
        until { MonitorRuntime.recorded == 1 }
        val event = store.list().single().metadata
        assertEquals(listOf("Speech"), SoundLabels.labels(app, event))
        assertEquals("SENSITIVE", event.getString("automatic_label"))

        settings.sensitiveRejectNonThreat = true
        say()
        until { InferenceMetrics.snapshot.sensitiveIgnored == 1L }
        assertEquals(1, store.count())
        stop(service)
    }

    @Test
    fun quietRotorHarmonicsGiveBatearsRotorPattern() {
        settings.batearEnabled = true
        // 200 Hz with its 2nd and 3rd harmonics, about -32 dBFS: too quiet for the models.
        signal = { i -> (1_000 * (sin(i * PI / 40) + 0.5 * sin(i * PI / 20) + 0.3 * sin(i * 3 * PI / 40))).toInt().toShort() }
        val service = start()
        until { MonitorRuntime.phase == MonitorRuntime.Phase.MONITORING && MonitorRuntime.recorded == 1 }
        val event = store.list().single().metadata
        assertEquals("ROTOR_PATTERN", event.getString("automatic_label"))
        assertEquals(0, event.getJSONArray("model_evidence").length())
        assertTrue(event.getJSONObject("batear_detection").getDouble("fundamental_hz") in 180.0..220.0)
        stop(service)
    }

    @Test
    fun busyReadingReducesToLightestModelHotReadingPausesAndCooledDownMonitoringResumes() {
        settings.protectHardware = true
        settings.protectModels = true
        settings.protectMonitoring = true
        settings.selectedModels = setOf("yamnet", "mn10_as")
        // The session checks the latest health sample itself; Robolectric's clock stands still.
        DeviceHealth.measureNow(app)
        val service = Robolectric.buildService(MonitorService::class.java, Intent(MonitorService.ACTION_START)).create().get()
        var now = 1_000L
        service.elapsedRealtime = { now }
        service.healthSnapshot = { HealthSample(now, thermal = 0) }
        service.onStartCommand(Intent(MonitorService.ACTION_START), 0, 1)
        until { MonitorRuntime.phase == MonitorRuntime.Phase.MONITORING && InferenceMetrics.snapshot.activeModels.size == 2 }

        now = 3_000L
        service.checkProtection(now, HealthSample(now, cpu = 95.0, thermal = 0))
        until { ProtectionStatus.reduced }
        assertEquals(listOf("mn05_as"), InferenceMetrics.snapshot.activeModels)

        now = 5_000L
        service.checkProtection(now, HealthSample(now, thermal = 3))
        until { MonitorRuntime.phase == MonitorRuntime.Phase.COOLING }
        assertEquals(5_000L + ProtectionPolicy.COOLDOWN_MS, ProtectionStatus.pauseUntilMs)
        // Cool for ten seconds before the cooldown ends, then the lightest model resumes.
        now = 295_000L
        service.checkProtection(now, HealthSample(now, thermal = 0))
        assertEquals(MonitorRuntime.Phase.COOLING, MonitorRuntime.phase)
        now = 305_000L
        service.checkProtection(now, HealthSample(now, thermal = 0))
        until { MonitorRuntime.phase == MonitorRuntime.Phase.MONITORING && InferenceMetrics.snapshot.activeModels == listOf("mn05_as") }
        assertTrue(ProtectionStatus.reduced)
        stop(service)
    }
}
