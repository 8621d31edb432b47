package altetra.andplay.eu.permissions

/** Everything recording depends on, read in one go. */
data class PermissionSnapshot(
    val preciseLocation: Boolean,
    val backgroundLocation: Boolean,
    val notifications: Boolean,
    val ignoringBatteryOptimizations: Boolean,
    /** Android has put a background restriction on alteTra itself. */
    val backgroundRestricted: Boolean,
    val batterySaverCutsGps: Boolean = false,
)
