// Stand-in for MapLibre Android's org.maplibre.android.offline.OfflineRegionStatus.
package org.maplibre.android.offline

/** A snapshot of how far a region's download has got. */
class OfflineRegionStatus(
    val downloadState: Int,
    val completedResourceCount: Long,
    val completedResourceSize: Long,
    val requiredResourceCount: Long,
) {
    val isComplete: Boolean get() = completedResourceCount >= requiredResourceCount
}
