package altetra.andplay.eu.export

/** How much of the photo library the app may read. */
enum class PhotoAccess { FULL, LIMITED, NONE }
