/*
 * Keeps one shared instance, obtained through get(), that lists, downloads and deletes MapLibre
 * offline tile regions and publishes their progress as a state flow. Every region, whether listed
 * at start-up or newly created, goes through track: its handle is kept in live, a placeholder
 * entry is published, and an observer turns each status change into an upsert. Errors are merged
 * onto the matching entry and survive later status updates. remove stops, detaches and deletes a
 * region, then drops its handle and entry once deletion succeeds.
 */
package altetra.andplay.eu.offline

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

/**
 * Manages region-scoped offline tile downloads using MapLibre's offline
 * manager directly, exposing each region's resource and byte progress
 * through [regions]. Regions can be added and deleted.
 */
class OfflineRegions private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val manager: OfflineManager
    /**
     * Holds the handles that remove needs; only regions tracked by this instance appear here.
     */
    private val live = mutableMapOf<Long, OfflineRegion>() // region id -> handle

    private val _regions = MutableStateFlow<List<RegionInfo>>(emptyList())
    val regions: StateFlow<List<RegionInfo>> = _regions.asStateFlow()

    init {
        // Initialises MapLibre with the application context before the offline manager is
        // requested.
        MapLibre.getInstance(appContext)
        manager = OfflineManager.getInstance(appContext)
        // Caches the bundled style at start-up; add calls styleUrl again, so each new region
        // refreshes the cached copy.
        styleUrl()
        reload()
    }

    /** Refreshes the region list from the offline database. */
    fun reload() {
        // Listing is asynchronous. Calling reload again re-tracks the same ids, and upsert
        // replaces their entries rather than adding duplicates.
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                (offlineRegions ?: emptyArray()).forEach(::track)
            }

            override fun onError(error: String) {
                Log.w(TAG, "Couldn't list offline regions: $error")
            }
        })
    }

    /** Starts downloading a new region. */
    fun add(name: String, bounds: Bounds, minZoom: Int, maxZoom: Int) {
        // The tile pixel ratio is taken from the screen density.
        val definition = OfflineTilePyramidRegionDefinition(
            styleUrl(),
            LatLngBounds.Builder().include(LatLng(bounds.south, bounds.west))
                .include(LatLng(bounds.north, bounds.east)).build(),
            minZoom.toDouble(),
            maxZoom.toDouble(),
            appContext.resources.displayMetrics.density,
        )

        // The name is stored as the region's metadata bytes; track decodes it back and falls back
        // to "Region" when it is blank.
        val metadata = name.toByteArray()

        manager.createOfflineRegion(definition, metadata, object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) {
                // Tracking comes before activation, so the entry and observer exist before any
                // download progress is reported.
                track(offlineRegion)
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
            }

            override fun onError(error: String) {
                Log.w(TAG, "Couldn't create offline region $name: $error")
            }
        })
    }

    fun remove(region: RegionInfo) {
        val handle = live[region.id] ?: return
        // The download is stopped and the observer detached before deletion, so no late status
        // update can re-insert the entry.
        handle.setDownloadState(OfflineRegion.STATE_INACTIVE)
        handle.setObserver(null)
        handle.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
            override fun onDelete() {
                live.remove(region.id)
                _regions.update { it.filter { r -> r.id != region.id } }
            }

            override fun onError(error: String) {
                Log.w(TAG, "Couldn't delete offline region: $error")
            }
        })
    }

    // -- Style resource -------------------------------------------------

    /** Stores the bundled OpenTopoMap style JSON in the offline cache under
     *  [STYLE_URL] and returns that URL. */
    fun styleUrl(): String {
        val bytes = appContext.assets.open("OpenTopoMapStyle.json").use { it.readBytes() }
        val now = System.currentTimeMillis() / 1000
        manager.putResourceWithUrl(STYLE_URL, bytes, now, now + TEN_YEARS_S, null, false)
        return STYLE_URL
    }

    // -- Observing ------------------------------------------------------

    private fun track(region: OfflineRegion) {
        live[region.id] = region
        // Each region first appears as PENDING with zero counts until a status arrives.
        val name = String(region.metadata).ifBlank { "Region" }
        upsert(RegionInfo(region.id, name, RegionState.PENDING, 0, 0, 0))

        region.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) {
                upsert(info(region.id, name, status))
            }

            override fun onError(error: OfflineRegionError) {
                // Only updates an entry that already exists; an error for an unknown id is
                // dropped.
                _regions.update { all ->
                    all.map { if (it.id == region.id) it.copy(error = error.message) else it }
                }
            }

            override fun mapboxTileCountLimitExceeded(limit: Long) {
                Log.w(TAG, "Tile limit $limit reached for $name")
            }
        })

        // Fetches the current status once so the placeholder is replaced; if this fails, the entry
        // stays PENDING.
        region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
            override fun onStatus(status: OfflineRegionStatus?) {
                status?.let { upsert(info(region.id, name, it)) }
            }

            override fun onError(error: String?) = Unit
        })
    }

    private fun info(id: Long, name: String, status: OfflineRegionStatus) = RegionInfo(
        id = id,
        name = name,
        state = when {
            // Completion wins over the active flag, so a finished region that is still active
            // shows as DOWNLOADED.
            status.isComplete -> RegionState.DOWNLOADED
            status.downloadState == OfflineRegion.STATE_ACTIVE -> RegionState.DOWNLOADING
            else -> RegionState.PAUSED
        },
        tilesCompleted = status.completedResourceCount,
        resourcesExpected = status.requiredResourceCount,
        bytesCompleted = status.completedResourceSize,
    )

    private fun upsert(info: RegionInfo) {
        _regions.update { all ->
            if (all.any { it.id == info.id }) {
                // The earlier entry's error is carried over, so a status update never clears it.
                all.map { if (it.id == info.id) info.copy(error = it.error) else it }
            } else {
                all + info
            }
        }
    }

    companion object {
        private const val TAG = "OfflineRegions"
        private const val STYLE_URL = "https://altetra.invalid/OpenTopoMapStyle.json"
        private const val TEN_YEARS_S = 10L * 365 * 24 * 60 * 60

        @Volatile
        private var instance: OfflineRegions? = null
        /**
         * Double-checked locking creates at most one instance. Only the first caller's context is
         * used.
         */
        fun get(context: Context): OfflineRegions = instance ?: synchronized(this) {
            instance ?: OfflineRegions(context).also { instance = it }
        }
    }
}
