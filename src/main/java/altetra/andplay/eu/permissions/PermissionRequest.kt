package altetra.andplay.eu.permissions

/**
 * The three requests the permission flow knows how to make. [nextPermissionRequest] works
 * out which one is due from a [PermissionSnapshot].
 */
enum class PermissionRequest { FOREGROUND, BACKGROUND, BATTERY_OPTIMIZATION }
