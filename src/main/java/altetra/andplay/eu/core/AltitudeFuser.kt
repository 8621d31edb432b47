package altetra.andplay.eu.core

import kotlin.math.exp
import kotlin.math.pow

/**
 * Fuses GPS and barometric altitude into a single estimate.
 *
 * The two are blended by **complementary filtering** — the barometer supplies the short-term
 * shape and GPS pins down the absolute level through a slowly tracked offset.
 *
 * All state is a handful of scalars (no sample buffers). [altitude] reads back MSL metres, the
 * same reference the GPS altitude fed to [onFix] uses.
 */
class AltitudeFuser {
    // GNSS
    private var lastGnss: Double? = null
    private var firstFixMs: Long? = null
    private var lastFixMs: Long? = null

    // Pressure
    private var baroHeight: Double? = null

    // The correction folded into the barometer to express it in MSL: MSL ≈ pressure + offset.
    private var offset: Double? = null

    // The altitude carried over from a previous session, if any.
    private var restored: Double? = null

    /** The fused estimate in MSL metres, or null while nothing has been measured yet. */
    val altitude: Double?
        get() {
            val baro = baroHeight
            val off = offset
            // Until both pressure and an offset exist, fall back to the last GNSS altitude, then
            // to the restored one.
            return if (baro != null && off != null) baro + off else lastGnss ?: restored
        }

    /** Feed a barometer reading in hectopascals (hPa / mbar). */
    fun onPressure(hPa: Double) {
        // International barometric formula; the exponent is 1 / 5.255.
        val height = 44330.0 * (1.0 - (hPa / SEA_LEVEL_HPA).pow(0.19029495718363465))
        baroHeight = height
        if (offset == null) {
            // Until a GNSS fix arrives, borrow the last known level (this session's, or one
            // carried over from before) so the absolute level is right from the first reading.
            (lastGnss ?: restored)?.let { offset = it - height }
        }
    }

    /**
     * Feed a GNSS fix. [mslMeters] must be in MSL, and [verticalAccuracy] is its 1-sigma error,
     * used to weight how hard the offset is pulled toward this fix.
     */
    fun onFix(tMs: Long, mslMeters: Double?, verticalAccuracy: Double?) {
        val gnss = mslMeters ?: return
        lastGnss = gnss
        // Set once and not cleared by restore, so the fast window always counts from this
        // instance's first fix.
        val firstMs = firstFixMs ?: tMs.also { firstFixMs = it }
        val previousFixMs = lastFixMs
        lastFixMs = tMs

        val baro = baroHeight
        if (baro == null) return // no pressure to anchor yet — wait for one

        val currentOffset = offset
        if (currentOffset == null) {
            // First fix-plus-pressure pairing: take the offset outright so the estimate lands on
            // the GPS altitude at once instead of drifting up to it.
            offset = gnss - baro
            return
        }

        // Seconds since the previous fix.
        val sinceFix = previousFixMs?.let { (tMs - it).coerceAtLeast(0) / 1000.0 } ?: 0.0
        val tau = if (tMs - firstMs < FAST_WINDOW_MS) FAST_TIME_CONSTANT_S else TIME_CONSTANT_S
        // Weight how hard we pull by how much the fix's vertical accuracy is trusted.
        val trust = (GOOD_ACCURACY_M / (verticalAccuracy ?: MISSING_ACCURACY_M).coerceAtLeast(GOOD_ACCURACY_M)).pow(2.0)
        // The weight is always in [0, 1). A 1 s gap gives about 0.0165 with tau 60, but about
        // 0.00056 with tau 1800.
        val weight = (1.0 - exp(-sinceFix / tau)) * trust
        offset = currentOffset + (gnss - baro - currentOffset) * weight
    }

    /** Re-baseline from an altitude carried over from a previous session. */
    fun restore(lastAltitude: Double?) {
        restored = lastAltitude
        // With the offset cleared, the next pressure reading re-anchors to the restored altitude.
        offset = null
        baroHeight = null
        lastGnss = null
    }

    companion object {
        /** The standard sea-level pressure the international barometric formula assumes, in hPa. */
        const val SEA_LEVEL_HPA = 1013.25

        /** The corrector's time constant, in seconds: how slowly a good fix moves the offset. */
        const val TIME_CONSTANT_S = 1800.0

        /** The time constant used early on, so the offset follows GPS quickly at first. */
        const val FAST_TIME_CONSTANT_S = 60.0

        /** How long from the first fix the fast time constant applies. */
        const val FAST_WINDOW_MS = 5 * 60 * 1000L

        /** 1-sigma vertical accuracy treated as "good"; fixes at or better than this get full weight. */
        const val GOOD_ACCURACY_M = 5.0

        /** The vertical accuracy assumed when a fix reports none. */
        const val MISSING_ACCURACY_M = 100.0
    }
}
