/*
 * Lists the map regions offered for download, each with an id, a path under the Mapsforge v5
 * download tree and an estimated size. Callers either iterate regions in the order written here or
 * look one up by id through get.
 */
package com.galbeno.app.maps

/** Mapsforge v5 region files with estimated sizes in MiB. */
object OfflineMapCatalog {
    /**
     * Ids must stay unique, because get uses singleOrNull, which returns null both when no entry
     * matches and when two entries share an id.
     */
    val regions: List<MapRegion> = listOf(
        MapRegion("iran", "asia/iran", 292),
        MapRegion("iraq", "asia/iraq", 100),
        MapRegion("gcc", "asia/gcc-states", 313),
        MapRegion("jordan", "asia/jordan", 29),
        MapRegion("azerbaijan", "asia/azerbaijan", 54),
        MapRegion("turkey", "europe/turkey", 586),
        MapRegion("afghanistan", "asia/afghanistan", 136),
        MapRegion("pakistan", "asia/pakistan", 189),
        MapRegion("turkmenistan", "asia/turkmenistan", 57),
        MapRegion("armenia", "asia/armenia", 45),
        MapRegion("georgia", "europe/georgia", 87),
        MapRegion("syria", "asia/syria", 84),
        MapRegion("lebanon", "asia/lebanon", 42),
        MapRegion("israel_palestine", "asia/israel-and-palestine", 88),
        MapRegion("yemen", "asia/yemen", 60),
        MapRegion("cyprus", "europe/cyprus", 31),
        MapRegion("russia_central", "russia/central-fed-district", 773),
        MapRegion("russia_northwest", "russia/northwestern-fed-district", 1_331),
        MapRegion("russia_south", "russia/south-fed-district", 309),
        MapRegion("russia_caucasus", "russia/north-caucasus-fed-district", 138),
        MapRegion("russia_volga", "russia/volga-fed-district", 791),
        MapRegion("russia_ural", "russia/ural-fed-district", 624),
        MapRegion("russia_siberia", "russia/siberian-fed-district", 1_741),
        MapRegion("russia_east1", "russia/far-eastern-fed-district-1", 1_536),
        MapRegion("russia_east2", "russia/far-eastern-fed-district-2", 1_536),
        MapRegion("kaliningrad", "russia/kaliningrad", 27),
        MapRegion("crimea", "russia/crimean-fed-district", 34),
    )
    /**
     * Matching is exact and case-sensitive: get("iran") returns the asia/iran entry, while
     * get("Iran") or any unlisted id returns null.
     */
    fun get(id: String): MapRegion? = regions.singleOrNull { it.id == id }
}
