package altetra.andplay.eu.permissions

/**
 * The grants recording depends on that aren't in effect. Recording can still start without
 * them, which is why they are warnings rather than gates.
 */
enum class MissingAccess {
    /**
     * Location is granted only while in use. Recording can start, but a killed recording can't
     * restart itself.
     */
    ALL_THE_TIME_LOCATION,

    /** A per-app background restriction the device put on alteTra itself. */
    BATTERY_RESTRICTED,

    /** Battery optimisation isn't off for alteTra. */
    BATTERY_OPTIMIZED,

    /**
     * Battery saver is on, which cuts GPS off whenever the screen is off. Nothing can exempt
     * an app from it, so this is a hard warning.
     */
    BATTERY_SAVER,
    NOTIFICATIONS,
}
