package altetra.andplay.eu.recording

/**
 * A heading reading. Pure value holder.
 */
data class HeadingFix(
    val lat: Double? = null,
    val lon: Double? = null,
    val accuracy: Double? = null,
    val trueHeading: Double? = null,   // degrees
    val headingAccuracyLow: Boolean = false,
)
