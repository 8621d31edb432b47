package altetra.andplay.eu.recording

/**
 * A raw location fix reduced to Android-framework-free inputs.
 */
data class FixInput(
    val timestampMs: Long,
    val lat: Double,
    val lon: Double,
    val altitudeMsl: Double?,        // raw altitude, may be negative
    val verticalAccuracy: Double?,   // meters; null → unknown
    val horizontalAccuracy: Double,  // meters
    val speed: Double?,
)
