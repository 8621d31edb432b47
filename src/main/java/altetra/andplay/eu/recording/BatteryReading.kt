package altetra.andplay.eu.recording

/**
 * A device battery snapshot. Pure value holder.
 */
data class BatteryReading(
    val percent: Int?,        // null if unavailable
    val charging: Boolean,
    val powerSave: Boolean,
)
