/*
 * Maps a PermissionInput to exactly five PermissionRow entries, one for each PermissionKey. Each
 * row comes from a when expression in which the first matching branch wins, so the order of the
 * branches sets the priority between conditions. A row's ok flag is true only in the fully
 * satisfied state for that permission.
 */
package altetra.andplay.eu.ui

import altetra.andplay.eu.export.PhotoAccess

/**
 * Turns permission and capability state into plain-language rows for the Settings screen.
 * The battery row spells out how to lift a restriction.
 */
fun permissionRows(p: PermissionInput): List<PermissionRow> {
    // Precise plus background location is the only ok case. Precise alone is checked before
    // coarseOnly, so input with both preciseLocation and coarseOnly true shows the while-using
    // text.
    val location = when {
        p.preciseLocation && p.backgroundLocation -> PermissionRow(
            PermissionKey.LOCATION, "Location",
            "All the time — recording continues with the screen locked, and restarts if it's stopped.",
            true,
        )
        p.preciseLocation -> PermissionRow(
            PermissionKey.LOCATION, "Location",
            "While using the app — a recording that's killed can't restart by itself.",
            false,
        )
        // Reached only without precise location; with neither precise nor coarseOnly, the else
        // branch reports location as not allowed.
        p.coarseOnly -> PermissionRow(
            PermissionKey.LOCATION, "Location",
            "Approximate only — alteTra needs precise location to record a track.",
            false,
        )
        else -> PermissionRow(
            PermissionKey.LOCATION, "Location",
            "Not allowed — recording can't get your position at all.",
            false,
        )
    }

    // A restriction outranks optimization: if batteryRestricted is true, the restricted text shows
    // even when ignoringBatteryOptimizations is also true.
    val battery = when {
        p.batteryRestricted -> PermissionRow(
            PermissionKey.BATTERY, "Battery",
            "Restricted — Android may stop recordings. Set alteTra to Unrestricted in " +
                "Settings > Battery, and keep it off Samsung's sleeping apps list.",
            false,
        )
        // The row is ok only when there is no restriction and the app is exempt from battery
        // optimizations.
        !p.ignoringBatteryOptimizations -> PermissionRow(
            PermissionKey.BATTERY, "Battery",
            "Optimized — a recording that gets killed may not restart by itself. " +
                "Set alteTra to Unrestricted in Settings > Battery.",
            false,
        )
        else -> PermissionRow(
            PermissionKey.BATTERY, "Battery",
            "Unrestricted — Android leaves recordings alone.",
            true,
        )
    }

    // The when covers every PhotoAccess value; LIMITED still counts as ok, and only NONE is
    // flagged.
    val photos = when (p.photos) {
        PhotoAccess.FULL -> PermissionRow(
            PermissionKey.PHOTOS, "Photos",
            "Allowed — matches photos to activities for the export bundle.", true,
        )
        PhotoAccess.LIMITED -> PermissionRow(
            PermissionKey.PHOTOS, "Photos",
            "Limited — only the photos you chose can go in an export.", true,
        )
        PhotoAccess.NONE -> PermissionRow(
            PermissionKey.PHOTOS, "Photos",
            "Not allowed — exports can't include photos.", false,
        )
    }

    val notifications = when {
        p.notifications -> PermissionRow(
            PermissionKey.NOTIFICATIONS, "Notifications",
            "Allowed — recording status, battery and bad-weather alerts.", true,
        )
        else -> PermissionRow(
            PermissionKey.NOTIFICATIONS, "Notifications",
            "Off — you won't be told if recording stops or bad weather is coming.", false,
        )
    }

    // UNAVAILABLE is marked not ok along with NOT_GRANTED; only GRANTED passes.
    val health = when (p.health) {
        HealthStatus.GRANTED -> PermissionRow(
            PermissionKey.HEALTH, "Health Connect",
            "Allowed to write workouts.", true,
        )
        HealthStatus.NOT_GRANTED -> PermissionRow(
            PermissionKey.HEALTH, "Health Connect",
            "Not allowed — needed only to save workouts.", false,
        )
        HealthStatus.UNAVAILABLE -> PermissionRow(
            PermissionKey.HEALTH, "Health Connect",
            "Not available on this phone.", false,
        )
    }

    // The list order is fixed whatever the input, so every call returns the five rows in the same
    // sequence.
    return listOf(location, battery, photos, notifications, health)
}
