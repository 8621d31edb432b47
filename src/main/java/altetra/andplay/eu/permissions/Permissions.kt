/*
 * Reads the system's grants into a PermissionSnapshot and turns it into decisions: whether
 * recording may start, what to warn about, and which permission request is due next. startGate's
 * Warn set feeds warningMessage and settingsTarget, and settingsTarget's result picks the Intent
 * in settingsIntent. nextPermissionRequest works with a caller-kept set of requests already made,
 * so each request is offered at most once. The snapshot logic needs no Context, while
 * readPermissionSnapshot and the intent builders do.
 */
package altetra.andplay.eu.permissions

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

const val WARNING_TITLE = "Background recording isn't fully enabled"

/** Whether recording may start, and if so what to warn about first. */
fun startGate(state: PermissionSnapshot): StartGate {
    // Precise location is the only hard gate; without it no other grant is checked.
    if (!state.preciseLocation) return StartGate.NeedsLocation
    // buildSet keeps insertion order, so warnings are always listed in this order, whichever
    // subset is missing.
    val missing = buildSet {
        if (!state.backgroundLocation) add(MissingAccess.ALL_THE_TIME_LOCATION)
        if (state.backgroundRestricted) add(MissingAccess.BATTERY_RESTRICTED)
        if (!state.ignoringBatteryOptimizations) add(MissingAccess.BATTERY_OPTIMIZED)
        if (state.batterySaverCutsGps) add(MissingAccess.BATTERY_SAVER)
        if (!state.notifications) add(MissingAccess.NOTIFICATIONS)
    }
    // For example, a snapshot with only notifications off gives Warn({NOTIFICATIONS}), and one
    // with everything granted gives Ready.
    return if (missing.isEmpty()) StartGate.Ready else StartGate.Warn(missing)
}

/** One paragraph per missing grant. */
fun warningMessage(missing: Set<MissingAccess>): String =
    missing.joinToString("\n\n") {
        // The when covers every MissingAccess value, so adding a value will not compile until it
        // gets a paragraph here.
        when (it) {
            MissingAccess.ALL_THE_TIME_LOCATION ->
                "alteTra doesn't have \"Allow all the time\" location access. If Android or the phone's battery management kills the recording, it can't restart by itself, leaving a gap in the track. Choose \"Allow all the time\" in Settings > Permissions > Location."
            MissingAccess.BATTERY_RESTRICTED ->
                "alteTra is restricted by battery settings, so Android may stop the recording. Set it to Unrestricted in Settings > Battery, and keep it off Samsung's sleeping apps list."
            MissingAccess.BATTERY_OPTIMIZED ->
                "Battery optimisation is on for alteTra. A recording that gets killed may not be able to restart by itself. Set alteTra to Unrestricted in Settings > Battery."
            MissingAccess.BATTERY_SAVER ->
                "Power saving (Battery saver) is on and turns GPS off whenever the screen is off, so most of the track would be missing. No app can override it. Turn Power saving off in the quick settings or in Settings > Battery."
            MissingAccess.NOTIFICATIONS ->
                "Notifications are off, so you won't be told if recording stops, is blocked or can't save. Allow them in Settings > Notifications."
        }
    }

/** Battery saver alone goes to its own screen; anything else goes to the app's settings. */
fun settingsTarget(missing: Set<MissingAccess>): SettingsTarget =
    if (missing == setOf(MissingAccess.BATTERY_SAVER)) SettingsTarget.BATTERY_SAVER else SettingsTarget.APP

/**
 * Reads the location power-save mode and hands it to the Int overload below, which holds the
 * actual mode check.
 */
fun Context.batterySaverCutsGps(): Boolean =
    batterySaverCutsGps(getSystemService(PowerManager::class.java).locationPowerSaveMode)

/** The next request to make, or null when there is nothing left to ask. */
fun nextPermissionRequest(state: PermissionSnapshot, alreadyAsked: Set<PermissionRequest>): PermissionRequest? {
    // FOREGROUND covers both precise location and notifications, so it is due if either is missing
    // and it hasn't been asked yet; with location granted but notifications denied, it still comes
    // first.
    if (!(state.preciseLocation && state.notifications) && PermissionRequest.FOREGROUND !in alreadyAsked) {
        return PermissionRequest.FOREGROUND
    }
    // Once FOREGROUND has been asked and precise location is still missing, nothing further is
    // requested, since background location and battery exemption are only asked for after it.
    if (!state.preciseLocation) return null
    // Background location is asked before the battery exemption; if both are missing, BACKGROUND
    // comes first.
    if (!state.backgroundLocation && PermissionRequest.BACKGROUND !in alreadyAsked) {
        return PermissionRequest.BACKGROUND
    }
    if (!state.ignoringBatteryOptimizations && PermissionRequest.BATTERY_OPTIMIZATION !in alreadyAsked) {
        return PermissionRequest.BATTERY_OPTIMIZATION
    }
    return null
}

fun Context.hasPermission(permission: String): Boolean =
    checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

fun Context.hasPreciseLocation(): Boolean = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)

/** The snapshot of every grant we care about, read straight from the system. */
fun readPermissionSnapshot(context: Context): PermissionSnapshot {
    // Only this PowerManager lookup is shared; the other readings each fetch their own service.
    val powerManager = context.getSystemService(PowerManager::class.java)
    return PermissionSnapshot(
        preciseLocation = context.hasPreciseLocation(),
        backgroundLocation = context.hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
        notifications = context.hasPermission(Manifest.permission.POST_NOTIFICATIONS),
        ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.packageName),
        backgroundRestricted = context.getSystemService(ActivityManager::class.java).isBackgroundRestricted,
        batterySaverCutsGps = context.batterySaverCutsGps(),
    )
}

/**
 * The package: URI opens this app's details page rather than the general settings list.
 */
fun appSettingsIntent(context: Context): Intent =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))

fun settingsIntent(context: Context, target: SettingsTarget): Intent =
    when (target) {
        SettingsTarget.APP -> appSettingsIntent(context)
        SettingsTarget.BATTERY_SAVER -> Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
    }

/**
 * The same package: URI names this app as the one asking to be exempted.
 */
fun ignoreBatteryOptimizationIntent(context: Context): Intent =
    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.fromParts("package", context.packageName, null))

/** These location power-save modes cut or restrict GPS while the screen is off. */
fun batterySaverCutsGps(locationPowerSaveMode: Int): Boolean =
    locationPowerSaveMode == PowerManager.LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF ||
        locationPowerSaveMode == PowerManager.LOCATION_MODE_ALL_DISABLED_WHEN_SCREEN_OFF ||
        locationPowerSaveMode == PowerManager.LOCATION_MODE_THROTTLE_REQUESTS_WHEN_SCREEN_OFF
