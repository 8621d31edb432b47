/*
 * Three sampling presets, each pairing a distance filter in meters with an interval in
 * milliseconds.
 */
package altetra.andplay.eu.core

enum class SamplingProfile(val distanceFilterMeters: Int, val intervalMs: Long, val displayName: String) {
    PRECISE(5, 1_000L, "Precise"),
    BALANCED(12, 2_000L, "Balanced"),
    BATTERY_SAVER(50, 5_000L, "Battery saver");

    /**
     * BATTERY_SAVER maps to itself, so repeated stepping down stops there.
     */
    val steppedDown: SamplingProfile
        get() = when (this) {
            PRECISE -> BALANCED
            BALANCED, BATTERY_SAVER -> BATTERY_SAVER
        }
}
