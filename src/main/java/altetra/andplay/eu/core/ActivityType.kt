package altetra.andplay.eu.core

/**
 * The set of activity types. Each carries the [rawValue] it is stored under and a
 * human-readable [displayName].
 */
enum class ActivityType(val rawValue: String, val displayName: String) {
    /**
     * rawValue is the stored form, so changing one leaves records already stored under the old
     * value unmatched.
     */
    HIKE("hike", "Hike"),
    WALK("walk", "Walk"),
    DRIVE("drive", "Drive"),
    RUN("run", "Run"),
    CYCLE("cycle", "Cycle"),
    /** The catch-all for anything unclassified — stored as `other`. */
    OTHER("other", "Other"),
}
