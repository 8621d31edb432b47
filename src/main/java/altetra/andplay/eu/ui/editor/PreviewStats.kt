package altetra.andplay.eu.ui.editor

/** Stats shown in the editor's preview. */
data class PreviewStats(val distanceMeters: Double, val movingMs: Long, val samplesKept: Int)
