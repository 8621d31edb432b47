package altetra.andplay.eu.core

/**
 * The four start options. [AUTO] picks the starting sampling level from battery level
 * and charging state; the other three map directly to a fixed level.
 */
enum class StartChoice(val title: String, val subtitle: String) {
    AUTO("Auto", "Picks for you, adapts as battery drops"),
    PRECISE("Do not mind", "Highest accuracy, highest drain"),
    BALANCED("Balanced", "Good accuracy, moderate drain (~3–8%/h)"),
    BATTERY_SAVER("Go green", "Lowest drain, coarser track");

    /** The level the engine starts at on this choice. A null [batteryPercent] counts as 0. */
    fun startingProfile(batteryPercent: Int?, isCharging: Boolean): SamplingProfile = when (this) {
        PRECISE -> SamplingProfile.PRECISE
        BALANCED -> SamplingProfile.BALANCED
        BATTERY_SAVER -> SamplingProfile.BATTERY_SAVER
        // Charging or battery at 80% or more starts at PRECISE. Anything else starts at BALANCED,
        // including an unknown level (e.g. 79% unplugged).
        AUTO -> if (isCharging || (batteryPercent ?: 0) >= 80) SamplingProfile.PRECISE
        else SamplingProfile.BALANCED
    }
}
