// Stand-in for MapLibre Android's org.maplibre.android.offline.OfflineRegion: no tiles are fetched, the download only counts them.
package org.maplibre.android.offline

import android.os.Handler
import android.os.Looper
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import org.maplibre.android.maps.mercatorX
import org.maplibre.android.maps.mercatorY

/** One offline region kept by [OfflineManager]; while active, its download advances step by step on the main thread. */
class OfflineRegion internal constructor(
    private val manager: OfflineManager,
    val id: Long,
    val definition: OfflineTilePyramidRegionDefinition,
    val metadata: ByteArray,
) {
    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus?)
        fun onError(error: String?)
    }

    private val main = Handler(Looper.getMainLooper())
    private val required = tileCount(definition)
    private var completed = 0L
    private var downloadState = STATE_INACTIVE
    private var observer: OfflineRegionObserver? = null
    private val step = Runnable { advance() }

    fun setObserver(observer: OfflineRegionObserver?) {
        this.observer = observer
    }

    fun setDownloadState(state: Int) {
        if (state == downloadState) return
        downloadState = state
        main.removeCallbacks(step)
        if (state == STATE_ACTIVE && completed < required) main.postDelayed(step, STEP_MS)
        // The observer is read when the message runs, so one cleared in the meantime hears nothing.
        main.post { observer?.onStatusChanged(status()) }
    }

    fun getStatus(callback: OfflineRegionStatusCallback) {
        main.post { callback.onStatus(status()) }
    }

    fun delete(callback: OfflineRegionDeleteCallback) {
        main.removeCallbacks(step)
        val removed = manager.remove(this)
        main.post { if (removed) callback.onDelete() else callback.onError("Region $id doesn't exist") }
    }

    private fun advance() {
        if (downloadState != STATE_ACTIVE) return
        completed = min(required, completed + ceil(required.toDouble() / STEPS).toLong())
        observer?.onStatusChanged(status())
        if (completed < required) main.postDelayed(step, STEP_MS)
    }

    // No tile data is fetched here, so no bytes are counted.
    private fun status() = OfflineRegionStatus(downloadState, completed, 0, required)

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1

        /** A download completes in this many steps of [STEP_MS] each. */
        private const val STEPS = 10
        private const val STEP_MS = 100L

        /** The number of 256-pixel web-mercator tiles covering the definition's bounds at each whole zoom in its range. */
        private fun tileCount(d: OfflineTilePyramidRegionDefinition): Long {
            var total = 0L
            for (z in ceil(d.minZoom).toInt()..floor(d.maxZoom).toInt()) {
                val n = 2.0.pow(z)
                fun tile(m: Double) = floor(m * n).coerceIn(0.0, n - 1).toLong()
                total += (tile(mercatorX(d.bounds.longitudeEast)) - tile(mercatorX(d.bounds.longitudeWest)) + 1) *
                    (tile(mercatorY(d.bounds.latitudeSouth)) - tile(mercatorY(d.bounds.latitudeNorth)) + 1)
            }
            return total
        }
    }
}
