package altetra.andplay.eu.offline

import altetra.andplay.eu.core.LatLon
import altetra.andplay.eu.core.haversineMeters

/**
 * "Add this area while we're near it" — while it's running, keep the offline maps covering
 * where you are by adding a region around you every so often.
 *
 * Two limits keep the downloads in check:
 *
 *  - it doesn't fetch while you're more than [MAX_FROM_ORIGIN_M] from where you turned it
 *    on; and
 *  - it doesn't fetch unless the network is available and `shouldFetch` allows it.
 *
 * It works in windows of [FETCH_RADIUS_KM], and **re-bases the window on the point it
 * last fetched** rather than on where you are now, so the map is only re-fetched once
 * you've moved [REFETCH_AFTER_M] away from that point.
 *
 * The two distances below use the sphere (`haversineMeters`), fine for a decision about
 * *if* you've moved 1.5 km or 50 km.
 *
 * This only ever **adds** regions; it never deletes anything.
 */
class OpportunisticDownloader(
    private val clock: () -> Long,
    private val network: () -> Boolean,
    private val addRegion: (name: String, bounds: Bounds, minZoom: Int, maxZoom: Int) -> Unit,
    private val shouldFetch: () -> Boolean,
    private val nameFor: (timeMs: Long) -> String,
) {
    /**
     * Cleared by stop(), so after a restart the first probe fetches even at the spot already
     * fetched.
     */
    private var origin: LatLon? = null
    private var latest: LatLon? = null
    private var lastFetch: LatLon? = null
    private var lastProbeMs = 0L

    val isRunning get() = origin != null

    fun start(origin: LatLon) {
        this.origin = origin
        // The first probe goes out a full interval from now, not straight away.
        this.lastProbeMs = clock()
    }

    fun updateLocation(position: LatLon) {
        latest = position
    }

    /** Turn it off and forget where you'd been. */
    fun stop() {
        origin = null
        latest = null
        lastFetch = null
    }

    /**
     * Called on a timer. Cheap to call often — it only probes once [PROBE_INTERVAL_MS]
     * has passed.
     */
    fun tick() {
        val running = origin ?: return
        if (clock() - lastProbeMs < PROBE_INTERVAL_MS) return
        // The timer advances before probe() runs, so a probe that bails out (no fix, no network,
        // too far) still uses up the whole interval.
        lastProbeMs = clock()
        probe(running)
    }

    private fun probe(origin: LatLon) {
        // With no position reported since start(), nothing is fetched until one arrives.
        val position = latest ?: return
        if (!network() || !shouldFetch()) return
        // Don't fetch while you're too far from where you turned it on.
        val distanceFromOrigin = haversineMeters(origin.lat, origin.lon, position.lat, position.lon)
        if (distanceFromOrigin > MAX_FROM_ORIGIN_M) return

        // Re-base on the last fetched point, not on where you are heading.
        lastFetch?.let {
            // Strict comparison: exactly 1,500 m from the last fetch counts as moved. With no
            // earlier fetch, any probe that passes the checks above fetches.
            if (haversineMeters(it.lat, it.lon, position.lat, position.lon) < REFETCH_AFTER_M) return
        }
        // Recorded before addRegion runs, so if it throws, nearby probes still skip this point.
        lastFetch = position

        addRegion(nameFor(clock()), boundsAround(position.lat, position.lon, FETCH_RADIUS_KM), 10, 15)
    }

    companion object {
        /** How often we look at where you are and consider fetching. */
        const val PROBE_INTERVAL_MS = 5 * 60 * 1000L

        /** Radius of the window around each fetch. */
        const val FETCH_RADIUS_KM = 3.0

        /** Re-fetch only once you've moved this far from the last fetch. */
        const val REFETCH_AFTER_M = 1_500.0

        /** Don't fetch while you're this far from where you turned it on. */
        const val MAX_FROM_ORIGIN_M = 50_000.0
    }
}
