package com.galbeno.app.stubs

import com.galbeno.app.maps.OfflineMapCatalog
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sinh

/**
 * Stands in for the mapsforge download server (MapRegion.url), which cannot be reached here. On
 * 127.0.0.1 it answers `GET /maps/v5/<catalog path>.map` with a small mapsforge map file that it
 * writes itself (binary format version 3: header, one zoom interval, every tile empty) and any
 * other path with 404. Port 0 takes a free port.
 */
class MapDownloadServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val path = Regex("/maps/v5/(.+)\\.map").matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
            val body = if (exchange.requestMethod == "GET" && path != null) mapFile(path) else null
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
    }

    fun start(): MapDownloadServer = apply { server.start() }

    fun stop() = server.stop(0)

    companion object {
        private const val BaseZoom = 10

        /** The bytes served for a catalog path such as "asia/iran"; null outside the catalog. */
        fun mapFile(path: String): ByteArray? {
            if (OfflineMapCatalog.regions.none { it.path == path }) return null
            // One tile at the base zoom, picked from the path (0..90°E, about 21..60°N). The box is
            // its middle half, so the file's tile index has exactly one entry.
            val tiles = 1 shl BaseZoom
            val x = 512 + Math.floorMod(path.hashCode(), 256)
            val y = 300 + Math.floorMod(path.hashCode() / 256, 150)
            fun lon(tileX: Double) = tileX / tiles * 360 - 180
            fun lat(tileY: Double) = Math.toDegrees(atan(sinh(PI * (1 - 2 * tileY / tiles))))
            // Header fields after the header size: 4+8+8+16+2+9+1+2+2+1+19 bytes.
            val subFileStart = 20L + 4 + 72
            val indexSize = 5L
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).apply {
                writeBytes("mapsforge binary OSM")
                writeInt(72)
                writeInt(3) // file version
                writeLong(subFileStart + indexSize) // file size
                writeLong(1_700_000_000_000) // creation date, fixed so a region always gives the same bytes
                // Bounding box in microdegrees: min latitude, min longitude, max latitude, max longitude.
                listOf(lat(y + 0.75), lon(x + 0.25), lat(y + 0.25), lon(x + 0.75)).forEach { writeInt((it * 1e6).toInt()) }
                writeShort(256) // tile size
                writeByte(8); writeBytes("Mercator")
                writeByte(0) // flags: no debug data, no optional fields
                writeShort(0) // POI tags
                writeShort(0) // way tags
                writeByte(1) // zoom intervals
                writeByte(BaseZoom); writeByte(0); writeByte(21) // base, minimum and maximum zoom
                writeLong(subFileStart)
                writeLong(indexSize)
                // Tile index entry: not water, data at offset 5 = the sub-file's end, so the tile is empty.
                writeByte(0); writeInt(indexSize.toInt())
            }
            return bytes.toByteArray()
        }

        /** Starts the server by hand: the port is the first argument (default 8080). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = MapDownloadServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("Map downloads on http://127.0.0.1:${server.port}/maps/v5/<catalog path>.map")
        }
    }
}
