// Stand-in for MapLibre Android's org.maplibre.android.maps.OnMapReadyCallback.
package org.maplibre.android.maps

fun interface OnMapReadyCallback {
    fun onMapReady(mapLibreMap: MapLibreMap)
}
