/*
 * Collects readings from the phone's default barometric pressure sensor into a PressureHistory and
 * turns them into snapshots and JSON. start registers this object as a listener on the main
 * looper. onSensorChanged drops stale or malformed events, converts each event's monotonic
 * timestamp into a wall-clock time, and stores a reading. snapshotAt combines that history with a
 * status string that explains why a reading may be missing. close unregisters the listener and
 * clears the history, and start can then be called again.
 */
package com.galbeno.app.environment

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.galbeno.app.core.EnvironmentSnapshot
import com.galbeno.app.core.PressureHistory
import com.galbeno.app.core.PressureReading
import com.galbeno.app.data.AndroidTime
import org.json.JSONObject

class PhoneEnvironment(context: Context) : SensorEventListener, AutoCloseable {
  private val app = context.applicationContext
  private val manager = app.getSystemService(SensorManager::class.java)
  private val sensor = manager?.getDefaultSensor(Sensor.TYPE_PRESSURE)
  private val history = PressureHistory()
  @Volatile private var active = false
  /**
   * Every snapshot carries this value, so it must describe the current sensor state even when no
   * reading has arrived.
   */
  @Volatile private var status: String = if (sensor == null) "no_sensor" else "no_reading"

  @Synchronized
  fun start() {
    // A repeated start while running returns here, so the collected history is not cleared.
    if (active) return
    history.clear()
    if (sensor == null) {
      status = "no_sensor"
      return
    }
    active = true
    // runCatching turns an exception from registerListener into false, so both a throw and a
    // refused registration end in "sensor_unavailable".
    val registered = runCatching {
      // Roughly 2 Hz.
      manager!!.registerListener(this, sensor, 500_000, Handler(Looper.getMainLooper()))
    }.getOrDefault(false)
    if (!registered) {
      active = false
      status = "sensor_unavailable"
    } else {
      status = "no_reading"
    }
  }

  @Synchronized
  override fun onSensorChanged(event: SensorEvent) {
    // Drops callbacks that arrive before start or after close, events from other sensor types, and
    // events with no values.
    if (!active || event.sensor.type != Sensor.TYPE_PRESSURE || event.values.isEmpty()) return
    val nowNanos = SystemClock.elapsedRealtimeNanos()
    // Rejects timestamps that are non-positive, later than the current elapsed realtime, or more
    // than 15 seconds old. For example, an event 20 s old is ignored.
    if (event.timestamp <= 0L || event.timestamp > nowNanos || nowNanos - event.timestamp > 15_000_000_000L) return
    val now = AndroidTime.capture(app)
    // Moves the callback's wall clock back by the event's age on the monotonic clock. With a
    // capture at 100.0 s elapsed and an event at 99.5 s, the instant moves back 0.5 s.
    // requireNotNull throws if the capture has no elapsed time.
    val sampleInstant =
        now
            .instant
            .minusNanos(requireNotNull(now.elapsedRealtimeNanos) - event.timestamp)
    // The positional copy arguments follow AndroidTime's constructor order, so reordering its
    // properties would change what is set here.
    val sampleTime =
        now.copy(
            sampleInstant.epochSecond,
            sampleInstant.nano,
            event.timestamp)
    history.add(
        PressureReading(
            hPa = event.values[0].toDouble(),
            elapsedNanos = event.timestamp,
            epochMs = sampleTime.epochMs,
            accuracy = event.accuracy,
            sensorName = event.sensor.name.orEmpty(),
            vendor = event.sensor.vendor.orEmpty(),
            resolutionHPa = event.sensor.resolution,
            recordedTime = sampleTime))
  }

  override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

  fun snapshotAt(eventNanos: Long): EnvironmentSnapshot = history.snapshot(eventNanos, status)

  @Synchronized
  override fun close() {
    // Clearing active first makes any later callback return early; then the listener is removed
    // and the history is emptied.
    active = false
    manager?.unregisterListener(this)
    history.clear()
  }

  companion object {
    fun json(snapshot: EnvironmentSnapshot?): JSONObject {
      // A null snapshot becomes "not_sampled" with no pressure, so every pressure-derived field
      // below is written as JSON null.
      val value = snapshot ?: EnvironmentSnapshot("not_sampled")
      return JSONObject().apply {
        put("status", value.status)
        put("describes", "phone_environment_not_selected_map_point")
        put("pressure_hpa", value.pressure?.hPa ?: JSONObject.NULL)
        put("barometric_altitude_meters", value.barometricAltitudeMeters ?: JSONObject.NULL)
        put("altitude_source", if (value.pressure != null) "pressure_standard_atmosphere_estimate" else JSONObject.NULL)
        // 1013.25 hPa is the standard-atmosphere sea-level pressure, so the altitude is an
        // uncalibrated estimate, as the next field states.
        put("sea_level_reference_hpa", if (value.pressure != null) 1013.25 else JSONObject.NULL)
        put("altitude_calibrated", false)
        put("pressure_sample_timestamp", value.pressure?.recordedTime?.let(AndroidTime::json) ?: JSONObject.NULL)
        put("sample_wall_clock_basis", "estimated_from_sensor_monotonic_time_and_callback_clock")
        put("pressure_sample_epoch_ms", value.pressure?.epochMs ?: JSONObject.NULL)
        put("pressure_sample_elapsed_realtime_nanos", value.pressure?.elapsedNanos ?: JSONObject.NULL)
        put("sample_offset_from_event_nanos", value.eventOffsetNanos ?: JSONObject.NULL)
        put("sensor_accuracy", value.pressure?.accuracy ?: JSONObject.NULL)
        put("sensor_name", value.pressure?.sensorName ?: JSONObject.NULL)
        put("sensor_vendor", value.pressure?.vendor ?: JSONObject.NULL)
        // The resolution is kept only when it is finite and non-negative; otherwise it is written
        // as null.
        put(
            "sensor_resolution_hpa",
            value.pressure
                ?.resolutionHPa
                ?.takeIf { it.toDouble().isFinite() && it >= 0f }
                ?: JSONObject.NULL)
      }
    }
  }
}
