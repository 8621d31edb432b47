package altetra.andplay.eu.recording

import java.util.RandomAccess
import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.haversineMeters

/**
 * Incrementally maintains the derived live stats, so a fix costs O(1) instead of O(track).
 *
 * Each fix is folded in against the one before it; distance, moving time and elevation gain are
 * kept as running totals.
 */
class LiveStats(samples: List<Sample> = emptyList()) {
    /**
     * Room for twice the seed, at least 1024, e.g. 600 samples give 1200 slots.
     */
    private var items = arrayOfNulls<Sample>(maxOf(samples.size * 2, 1024))
    /**
     * Slots from size onward are unused.
     */
    private var size = 0
    var distance = 0.0
        private set
    var movingMs = 0L
        private set

    /** Hysteresis reference for [gain]; null until a fix opens a segment. */
    private var gainReference: Double? = null

    var gain = 0.0
        private set

    init {
        // Seed samples skip add's order check, so they must already be in timestamp order.
        for (sample in samples) append(sample)
    }

    /**
     * Wall span from first to last sample, stops included. 0 for an empty track.
     */
    val elapsedMs: Long
        get() = if (size > 0) items[size - 1]!!.timestampMs - items[0]!!.timestampMs else 0L

    /** Oldest first, including stops. The caller must not mutate this. */
    val track: List<Sample> get() = TrackSnapshot(items, size)

    /**
     * Folds one fix into the stats. A fix older than the newest one is inserted in timestamp order
     * and all stats are recomputed from the start of the track.
     */
    fun add(sample: Sample) {
        val previous = if (size == 0) null else items[size - 1]
        // An equal timestamp counts as in order and goes after the existing sample.
        val inOrder = previous == null || sample.timestampMs >= previous.timestampMs
        if (inOrder) append(sample) else insertAndReplay(sample)
    }

    private fun append(sample: Sample) {
        if (size == items.size) items = items.copyOf(size * 2)
        val previous = if (size == 0) null else items[size - 1]
        items[size++] = sample
        accumulate(previous, sample)
    }

    private fun insertAndReplay(sample: Sample) {
        var insertAt = size
        // Walks back past later samples only, so the new one lands after any with the same
        // timestamp. O(track) per late fix.
        while (insertAt > 0 && items[insertAt - 1]!!.timestampMs > sample.timestampMs) insertAt--
        items = Array(items.size + 1) { index ->
            when {
                index < insertAt -> items[index]
                index == insertAt -> sample
                else -> items[index - 1]
            }
        }
        size++
        distance = 0.0
        movingMs = 0L
        gain = 0.0
        gainReference = null
        for (index in 0 until size) {
            val prior = if (index == 0) null else items[index - 1]
            accumulate(prior, items[index]!!)
        }
    }

    private fun accumulate(previous: Sample?, sample: Sample) {
        // No distance or moving time is added across a segment boundary or before the first
        // sample.
        if (previous == null || previous.segment != sample.segment) {
            gainReference = null
        } else if (!sample.isStationary) {
            distance += haversineMeters(previous.lat, previous.lon, sample.lat, sample.lon)
            movingMs += sample.timestampMs - previous.timestampMs
        }
        // No altitude leaves the gain reference unchanged, but distance above still counts.
        val altitude = sample.bestAltitude ?: return

        // A segment boundary resets the reference: a jump is a resume, not a climb.
        val reference = gainReference
        // Reference 100: 102 changes nothing, 103 adds 3 and moves it to 103, and 101 lowers it to
        // 101. Climbs are measured from the lowest point since the last counted one.
        when {
            reference == null -> gainReference = altitude
            altitude >= reference + GAIN_THRESHOLD_M -> {
                gain += altitude - reference
                gainReference = altitude
            }
            altitude < reference -> gainReference = altitude
        }
    }

    /**
     * The samples in track order, presented as a read-only view over the backing array instead of
     * a copy.
     */
    private class TrackSnapshot(
        private val items: Array<Sample?>,
        private val count: Int,
    ) : AbstractList<Sample>(), RandomAccess {
        /**
         * A snapshot never changes. Later appends write past its count, and a late insert builds a
         * new array.
         */
        override val size: Int get() = count
        override fun get(index: Int): Sample {
            // The backing array is longer than count, so the bounds are checked here, not by the
            // array.
            if (index !in 0 until size) throw IndexOutOfBoundsException("$index of $size")
            return items[index]!!
        }

        // Same backing array and size means the same samples; otherwise compare element by element.
        override fun equals(other: Any?): Boolean {
            if (other is TrackSnapshot) {
                if (size != other.size) return false
                if (items === other.items) return true
            }
            return super.equals(other)
        }

        /**
         * Element-wise hash, matching the element-wise equals fallback.
         */
        override fun hashCode(): Int = super.hashCode()
    }

    private companion object {
        /**
         * Climbs smaller than this are treated as altitude noise and not added to the gain.
         */
        const val GAIN_THRESHOLD_M = 3.0
    }
}
