package altetra.andplay.eu.export

/** One gallery photo found for an export; [uri] is its MediaStore content URI as a string. */
data class PhotoItem(
    val uri: String,
    val displayName: String,
    val takenMs: Long,
    val hasGps: Boolean,
)
