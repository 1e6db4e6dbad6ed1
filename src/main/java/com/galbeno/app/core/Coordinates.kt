package com.galbeno.app.core

/**
 * A point on the map. NaN, infinities and values out of range throw, so callers that take
 * coordinates from outside wrap the constructor in runCatching.
 */
data class Coordinates(val latitude: Double, val longitude: Double) {
    init {
        require(latitude.isFinite() && latitude in -90.0..90.0) { "Latitude out of range" }
        require(longitude.isFinite() && longitude in -180.0..180.0) { "Longitude out of range" }
    }
}
