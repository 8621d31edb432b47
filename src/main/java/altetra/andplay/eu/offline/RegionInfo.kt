package altetra.andplay.eu.offline

/** One offline region and how far its download has got. */
data class RegionInfo(
    val id: Long,
    val name: String,
    val state: RegionState,
    val tilesCompleted: Long,
    val resourcesExpected: Long,
    val bytesCompleted: Long,
    val error: String? = null,
)
