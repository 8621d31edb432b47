package altetra.andplay.eu.offline

/** Where a region's download stands. */
enum class RegionState { PENDING, DOWNLOADING, PAUSED, DOWNLOADED }
