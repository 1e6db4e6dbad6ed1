/*
 * One downloadable map region, whose text key and download URL are built from id and path.
 */
package com.galbeno.app.maps

data class MapRegion(
    val id: String,
    val path: String,
    val estimatedMiB: Int,
) {
    val titleKey: String get() = "map_region_$id"
    val url: String get() = "https://download.mapsforge.org/maps/v5/$path.map"
}
