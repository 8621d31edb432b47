/*
 * One recorded location fix, with optional altitude and pressure readings and its segment number.
 */
package altetra.andplay.eu.core

data class Sample(
    val timestampMs: Long,
    val lat: Double,
    val lon: Double,
    val altitudeGps: Double?,
    val altitudeFused: Double?,
    val pressureHpa: Double?,
    val horizontalAccuracy: Double,
    val speed: Double,
    val isStationary: Boolean,
    val segment: Int,
) {
    /**
     * Fused altitude wins; GPS altitude is used only when fused is null.
     */
    val bestAltitude: Double? get() = altitudeFused ?: altitudeGps
}
