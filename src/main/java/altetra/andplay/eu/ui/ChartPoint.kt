package altetra.andplay.eu.ui

/** One plotted altitude reading, tied back to the sample it came from. */
internal data class ChartPoint(val sampleIndex: Int, val distanceMeters: Double, val altitude: Double)
