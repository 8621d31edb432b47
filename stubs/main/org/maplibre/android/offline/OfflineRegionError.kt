// Stand-in for MapLibre Android's org.maplibre.android.offline.OfflineRegionError.
package org.maplibre.android.offline

/** Why a region's download failed. */
class OfflineRegionError(val reason: String, val message: String)
