// Stand-in for MapLibre Android's org.maplibre.android.offline.OfflineManager: regions and cached resources live in memory for the process.
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper

/** Keeps the offline regions it creates and the resources put into its cache; callbacks arrive on the main thread. */
class OfflineManager private constructor() {
    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<OfflineRegion>?)
        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    private val main = Handler(Looper.getMainLooper())
    private val regions = LinkedHashMap<Long, OfflineRegion>()
    private val resources = HashMap<String, ByteArray>()
    private var nextId = 1L

    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        val all = synchronized(this) { regions.values.toTypedArray() }
        main.post { callback.onList(all) }
    }

    fun createOfflineRegion(
        definition: OfflineTilePyramidRegionDefinition,
        metadata: ByteArray,
        callback: CreateOfflineRegionCallback,
    ) {
        val region = synchronized(this) {
            OfflineRegion(this, nextId++, definition, metadata).also { regions[it.id] = it }
        }
        main.post { callback.onCreate(region) }
    }

    /** Stores [data] as the cached response for [url]; the times are in seconds. */
    fun putResourceWithUrl(url: String, data: ByteArray, modified: Long, expires: Long, etag: String?, mustRevalidate: Boolean) {
        synchronized(this) { resources[url] = data }
    }

    internal fun resource(url: String): ByteArray? = synchronized(this) { resources[url] }

    internal fun remove(region: OfflineRegion): Boolean = synchronized(this) { regions.remove(region.id) != null }

    companion object {
        @Volatile
        private var instance: OfflineManager? = null

        @JvmStatic
        fun getInstance(context: Context): OfflineManager = instance ?: synchronized(this) {
            instance ?: OfflineManager().also { instance = it }
        }
    }
}
