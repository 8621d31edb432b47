package altetra.andplay.eu.ui

import altetra.andplay.eu.export.PhotoAccess

/** Permission and capability state for the Settings screen. */
data class PermissionInput(
    val preciseLocation: Boolean,
    val backgroundLocation: Boolean,         // location "All the time"
    val coarseOnly: Boolean,                 // holds only approximate location
    val batteryRestricted: Boolean,
    val ignoringBatteryOptimizations: Boolean,
    val photos: PhotoAccess,
    val notifications: Boolean,
    val health: HealthStatus,
)
