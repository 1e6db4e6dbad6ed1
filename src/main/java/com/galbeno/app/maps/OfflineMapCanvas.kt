/*
 * Renders a downloaded Mapsforge map file in a MapView and lets the user pick a point on it. The
 * constructor sets up the graphics factory, tile cache, renderer layer and marker layer. It then
 * positions the map on the initial point at zoom 15 when that point lies inside the file's bounds,
 * or on the bounds' centre otherwise. Taps inside the bounds move the marker and report the point
 * through onSelected, while showPoint moves it from outside and recentres when it can. close tears
 * down the view and cache once, after which taps and showPoint do nothing.
 */
package com.galbeno.app.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.galbeno.app.core.Coordinates
import com.galbeno.app.ui.AppLanguage
import com.galbeno.app.ui.NightUi
import java.io.File
import kotlin.math.ceil
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.MapPosition
import org.mapsforge.core.model.Point
import org.mapsforge.core.util.Parameters
import org.mapsforge.map.android.graphics.AndroidBitmap
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.cache.InMemoryTileCache
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes

class OfflineMapCanvas(
    context: Context,
    file: File,
    initial: Coordinates?,
    onSelected: (Coordinates) -> Unit,
) : AutoCloseable {
    private val map: MapFile
    val view: MapView
    private val marker: Marker
    private val cache: InMemoryTileCache
    private var closed = false
    init {
        // 32 tiles is the floor; the layout listener below resizes the cache to the visible grid
        // but never below this.
        cache = InMemoryTileCache(32)
        // These are static Mapsforge settings, so they apply to every map view in the process, not
        // just this one.
        Parameters.NUMBER_OF_THREADS = 2
        Parameters.SQUARE_FRAME_BUFFER = false
        // The graphics factory has to exist before the MapView and the marker bitmap below are
        // created.
        AndroidGraphicFactory.createInstance(context.applicationContext)
        // Map labels follow the app's selected language.
        map = MapFile(file, AppLanguage.selected(context))
        view = MapView(context)
        view.tag = "offline_vector_map"
        view.contentDescription = AppLanguage.text(context, "offline_instructions")
        view.model.displayModel.setFixedTileSize(256)
        // Cache capacity follows the real on-screen tile grid.
        view.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            val ratio = view.model.frameBufferModel.overdrawFactor
            // Two extra tiles per axis cover partly shown tiles at both edges; for example, a
            // 1080×1920 view with overdraw 1.2 gives cols ceil(5.06)+2 = 8 and rows ceil(9.0)+2 =
            // 11, so capacity is 88.
            val cols = ceil((right - left) * ratio / 256).toInt() + 2
            val rows = ceil((bottom - top) * ratio / 256).toInt() + 2
            val capacity = maxOf(32, cols * rows)
            // Layout passes run this often, so capacity is written only when it actually changes.
            if (cache.capacity != capacity) cache.capacity = capacity
        }
        view.setBuiltInZoomControls(false)
        view.setZoomLevelMin(3.toByte())
        view.setZoomLevelMax(20.toByte())
        // Panning is clamped to the file's bounding box, since the file has no data outside it.
        view.model.mapViewPosition.mapLimit = map.boundingBox()
        val layer = object : TileRendererLayer(
            cache, map, view.model.mapViewPosition, AndroidGraphicFactory.INSTANCE,
        ) {
            override fun onTap(point: LatLong, layerXY: Point?, tapXY: Point?): Boolean {
                // Taps after close or outside the file's bounds are not consumed, so other layers
                // may still handle them.
                if (closed || !map.boundingBox().contains(point)) return false
                val coordinates = Coordinates(point.latitude, point.longitude)
                marker.latLong = point
                marker.requestRedraw()
                onSelected(coordinates)
                return true
            }
        }
        layer.setXmlRenderTheme(MapsforgeThemes.MOTORIDER)
        view.layerManager.layers.add(layer)
        // Marker: accent dot with a white centre inside a background ring.
        val markerSize = NightUi.dp(context, 30)
        val markerBitmap = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888)
        val markerCanvas = Canvas(markerBitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = NightUi.background
        markerCanvas.drawCircle(markerSize / 2f, markerSize / 2f, markerSize * .46f, paint)
        paint.color = NightUi.accent
        markerCanvas.drawCircle(markerSize / 2f, markerSize / 2f, markerSize * .32f, paint)
        paint.color = Color.WHITE
        markerCanvas.drawCircle(markerSize / 2f, markerSize / 2f, markerSize * .10f, paint)
        val markerPoint = initial?.let { LatLong(it.latitude, it.longitude) }
        // With no initial point the marker starts with a null position until a tap or showPoint
        // sets one.
        marker = Marker(markerPoint, AndroidBitmap(markerBitmap), 0, 0); view.layerManager.layers.add(marker)
        val start = markerPoint?.takeIf { map.boundingBox().contains(it) }
        // Without a usable start point, a file under one degree of latitude tall opens at zoom 11
        // and a taller one at 6; for example, a span of 0.8 gives 11 and 12.5 gives 6.
        val zoom = when { start != null -> 15; map.boundingBox().latitudeSpan < 1.0 -> 11; else -> 6 }
        view.model.mapViewPosition.setMapPosition(MapPosition(start ?: map.boundingBox().centerPoint, zoom.toByte()), false)
        view.mapScaleBar.isVisible = true
    }
    /**
     * Lets callers test a point against the file's bounds, the same check that taps and showPoint
     * use.
     */
    fun contains(point: Coordinates): Boolean = map.boundingBox().contains(LatLong(point.latitude, point.longitude))
    fun showPoint(point: Coordinates?) {
        if (closed) return
        val latLong = point?.let { LatLong(it.latitude, it.longitude) }
        // A null point clears the marker, and a point outside the bounds still moves the marker
        // but leaves the centre where it is.
        marker.latLong = latLong; marker.requestRedraw()
        if (latLong != null && map.boundingBox().contains(latLong)) {
            view.model.mapViewPosition.center = latLong
        }
    }
    override fun close() {
        // Later calls return early, so destroyAll and destroy run only once.
        if (closed) return
        closed = true
        view.destroyAll(); cache.destroy()
    }
}
