package com.galbeno.app.calibration

import android.media.AudioDeviceInfo
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import com.galbeno.app.core.ModelControls
import com.galbeno.app.data.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import java.util.Random
import kotlin.math.PI
import kotlin.math.sin

/**
 * Robolectric's AudioRecord as a phone's built-in microphone: it reports the routed device that
 * calibration checks and records the samples of [signal].
 */
@Implements(AudioRecord::class)
class RoutedAudioRecord {
    companion object {
        @Volatile var signal: () -> Short = { 0 }
        private val microphone by lazy { AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build() }

        @JvmStatic @Implementation
        fun native_get_min_buff_size(sampleRate: Int, channels: Int, format: Int): Int = 3_200
    }

    @Implementation fun native_start(syncEvent: Int, sessionId: Int): Int = 0
    @Implementation fun native_setInputDevice(deviceId: Int): Boolean = true
    @Implementation fun getRoutedDevice(): AudioDeviceInfo = microphone
    // Robolectric's audio service has no recording list; none reported means not silenced.
    @Implementation fun getActiveRecordingConfiguration(): AudioRecordingConfiguration? = null
    @Implementation fun native_read_in_short_array(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        for (i in offset until offset + size) data[i] = signal()
        return size
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RoutedAudioRecord::class])
class CalibrationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = AppSettings(app)

    private fun run(action: String, custom: Map<String, ModelControls>? = null) {
        // As the screen runs it, here on the test thread; the reference plays on another phone.
        assertTrue(CalibrationSession.reserve(app, action))
        try { CalibrationSession.execute(app, action, false, 1f, custom) } finally { CalibrationSession.finished() }
    }

    @Test
    fun backgroundReferenceAndAnalysisGiveRowsApplyWritesThemAndRestoreUndoes() {
        settings.selectedModels = setOf("mn05_as")
        settings.batearEnabled = true
        settings.sensitivity = 80.0
        CalibrationSession.selectReference("helicopter")
        val noise = Random(3)
        RoutedAudioRecord.signal = { (noise.nextInt(121) - 60).toShort() }
        run("background")
        assertEquals("cal_background_ready", CalibrationSession.status)

        // A rotor: 200 Hz and its 2nd and 3rd harmonics at 0.3 of full scale.
        var i = 0
        RoutedAudioRecord.signal = { i++.let { (9_830 * (sin(it * PI / 40) + 0.5 * sin(it * PI / 20) + 0.3 * sin(it * 3 * PI / 40))).toInt().toShort() } }
        run("reference")
        assertEquals("cal_complete", CalibrationSession.status)
        assertEquals(listOf("mn05_as", "batear"), CalibrationSession.rows.map { it.id })
        assertTrue(CalibrationSession.rows.all { it.passed })

        // Analysis again with the rows' controls, as the screen sends them after editing.
        val controls = CalibrationSession.rows.associate { it.id to it.controls }
        run("analyze", controls)
        assertEquals("cal_complete", CalibrationSession.status)
        assertEquals(controls, CalibrationSession.rows.associate { it.id to it.controls })
        assertTrue(CalibrationSession.rows.all { it.passed })

        val level = CalibrationSession.levels!!.inputSensitivity
        CalibrationSettings.apply(app, controls, level, CalibrationSession.referenceId)
        val model = settings.modelControls("mn05_as")
        assertEquals(controls.getValue("mn05_as").sensitivity to controls.getValue("mn05_as").boost, model.sensitivity to model.boost)
        assertEquals(controls.getValue("batear").sensitivity to controls.getValue("batear").boost, settings.batearSensitivity to settings.batearBoost)
        assertEquals(level, settings.sensitivity, 0.0)

        CalibrationSettings.restore(app)
        assertFalse(settings.hasModelOverride("mn05_as"))
        assertEquals(100.0 to 1.0, settings.batearSensitivity to settings.batearBoost)
        assertEquals(80.0, settings.sensitivity, 0.0)
        assertFalse(CalibrationSettings.canRestore(app))
        CalibrationSession.clear()
    }
}
