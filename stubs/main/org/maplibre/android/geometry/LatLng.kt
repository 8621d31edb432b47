// Stand-in for MapLibre Android's org.maplibre.android.geometry.LatLng.
package org.maplibre.android.geometry

/** A latitude/longitude pair in degrees. */
data class LatLng(var latitude: Double, var longitude: Double)
