/*
 * Decides whether a location can be trusted, by great-circle distance from a previous opening and
 * by the fix's age, and builds fixes for points picked by hand.
 */
package com.galbeno.app.core

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object LocationPolicy {
    const val UNCERTAIN = "Uncertain Location"
    const val MAX_FIX_AGE_MS = 30_000L
    const val WARNING_FA = "به نظر میرسد موقعیت یابی صحیح نمی باشد. پیشنهاد میشود به صورت دستی تنظیم گردد."

    /**
     * Haversine distance on a sphere of radius 6,371 km; clamping h to [0, 1] keeps both square
     * roots real despite rounding. One degree of latitude gives about 111,195 m.
     */
    fun distanceMeters(a: Coordinates, b: Coordinates): Double {
        val r = 6_371_000.0
        val latA = Math.toRadians(a.latitude)
        val latB = Math.toRadians(b.latitude)
        val dLat = latB - latA
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2).pow(2) + cos(latA) * cos(latB) * sin(dLon / 2).pow(2)
        return 2 * r * atan2(sqrt(h.coerceIn(0.0, 1.0)), sqrt(1 - h.coerceIn(0.0, 1.0)))
    }

    /**
     * A jump of more than 50 km from the previous opening counts as uncertain, and with no
     * previous opening nothing does.
     */
    fun isUncertain(current: Coordinates, previousOpening: Coordinates?): Boolean =
        previousOpening != null && distanceMeters(current, previousOpening) > 50_000.0

    /**
     * Negative or future fix times are never fresh; a fix at 10,000 ms is still fresh at 40,000
     * ms, exactly at the limit.
     */
    fun isFresh(fixElapsedMs: Long, nowElapsedMs: Long): Boolean =
        fixElapsedMs >= 0 && nowElapsedMs >= fixElapsedMs &&
            nowElapsedMs - fixElapsedMs <= MAX_FIX_AGE_MS

    /**
     * Accuracy, elapsed time and event offset stay null, and mock is false.
     */
    fun manualFix(point: Coordinates, selectedAt: Long): GeoFix =
        GeoFix(
            point.latitude,
            point.longitude,
            null,
            selectedAt,
            null,
            "manual",
            false,
            null,
            source = "manual",
        )
}
