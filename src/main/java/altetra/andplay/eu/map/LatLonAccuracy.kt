package altetra.andplay.eu.map

/** A location fix with its horizontal accuracy in metres. */
data class LatLonAccuracy(
    val lat: Double,
    val lon: Double,
    val accuracyMeters: Double,
)
