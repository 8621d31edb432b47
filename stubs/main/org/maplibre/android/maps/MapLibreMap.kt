// Stand-in for MapLibre Android's org.maplibre.android.maps.MapLibreMap: it keeps the style, annotations and camera it is given and renders nothing.
package org.maplibre.android.maps

import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.math.log2
import kotlin.math.min
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.PolygonOptions
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.offline.OfflineManager

/** The map of one [MapView]. */
class MapLibreMap internal constructor(private val view: MapView) {
    internal var style: Style? = null
    internal val polylines = mutableListOf<PolylineOptions>()
    internal val polygons = mutableListOf<PolygonOptions>()
    internal val markers = mutableListOf<MarkerOptions>()
    internal var target = LatLng(0.0, 0.0)
    internal var zoom = MIN_ZOOM

    val projection = Projection(this, view)

    /** Loads the style at [uri], which only the offline cache can serve here. */
    fun setStyle(uri: String, callback: Style.OnStyleLoaded) {
        val json = OfflineManager.getInstance(view.context).resource(uri)
        if (json == null) {
            Log.w("MapLibreMap", "Style $uri isn't in the offline cache")
            return
        }
        Handler(Looper.getMainLooper()).post {
            callback.onStyleLoaded(Style(uri, String(json)).also { style = it })
        }
    }

    fun clear() {
        polylines.clear()
        polygons.clear()
        markers.clear()
    }

    fun addPolyline(options: PolylineOptions) {
        polylines += options
    }

    fun addPolygon(options: PolygonOptions) {
        polygons += options
    }

    fun addMarker(options: MarkerOptions) {
        markers += options
    }

    fun moveCamera(update: CameraUpdate) {
        val bounds = update.bounds
        if (bounds == null) {
            update.target?.let { target = it }
            update.zoom?.let { zoom = it.coerceIn(MIN_ZOOM, MAX_ZOOM) }
            return
        }
        // Fits the box inside the view less the padding, at the centre of its mercator extent.
        val west = mercatorX(bounds.longitudeWest)
        val east = mercatorX(bounds.longitudeEast)
        val north = mercatorY(bounds.latitudeNorth)
        val south = mercatorY(bounds.latitudeSouth)
        val fit = min((view.width - 2.0 * update.padding) / (east - west), (view.height - 2.0 * update.padding) / (south - north))
        zoom = if (fit > 0) log2(fit / worldPixels(0.0)).coerceIn(MIN_ZOOM, MAX_ZOOM) else MIN_ZOOM
        target = fromMercator((west + east) / 2, (north + south) / 2)
    }

    private companion object {
        const val MIN_ZOOM = 0.0
        const val MAX_ZOOM = 25.5
    }
}
