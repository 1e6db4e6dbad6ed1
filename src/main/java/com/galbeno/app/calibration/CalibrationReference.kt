package com.galbeno.app.calibration

import android.content.Context
import android.media.MediaPlayer
import com.galbeno.app.R
import com.galbeno.app.core.EventLabel
import com.galbeno.app.ui.UiFailure

/** The reference sounds played during calibration, each 16 s, longer than a 14 s capture. */
object CalibrationReference {
    /**
     * [target] is the ModelPolicy rule label the reference should trigger; null calibrates the
     * input level only. [title] is the text key of its name.
     */
    data class Spec(val id: String, val target: EventLabel?, val sound: Int, val title: String)

    val all = listOf(
        Spec("helicopter", EventLabel.HELICOPTER, R.raw.calibration_helicopter, "label_helicopter"),
        Spec("aircraft", EventLabel.AIRCRAFT, R.raw.calibration_aircraft, "label_aircraft"),
        Spec("beep", null, R.raw.calibration_beep, "cal_beep"),
    )

    fun spec(id: String): Spec = requireNotNull(all.firstOrNull { it.id == id }) { "Unknown calibration reference: $id" }

    /** A prepared player at [gain] (0..1) on both channels; the caller starts and releases it. */
    fun player(context: Context, spec: Spec, gain: Float): MediaPlayer {
        val player = MediaPlayer.create(context, spec.sound) ?: throw UiFailure("cal_failed")
        player.setVolume(gain, gain)
        return player
    }
}
