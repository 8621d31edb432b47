/*
 * Shows a Compose settings section that lists each permission the app relies on, with a status
 * mark, a detail line and a button that takes the user to grant it. readPermissionInput collects a
 * PermissionInput snapshot from system services, PhotoMatcher and HealthService.
 * PermissionsSection keeps that snapshot in state, reads it again on every resume and after the
 * Health Connect request returns, and turns it into rows through permissionRows. Button taps go
 * through open, which either launches the in-app Health request or picks a Settings screen,
 * falling back to the app's settings page.
 */
package altetra.andplay.eu.ui

import android.Manifest
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import altetra.andplay.eu.export.PhotoMatcher
import altetra.andplay.eu.health.HealthService
import altetra.andplay.eu.permissions.appSettingsIntent
import altetra.andplay.eu.permissions.hasPermission
import altetra.andplay.eu.permissions.ignoreBatteryOptimizationIntent

/**
 * Builds a fresh HealthService on every call and must run inside a coroutine. Each field is read
 * directly from its source, so the result reflects the state at call time and is never cached.
 */
private suspend fun readPermissionInput(context: Context): PermissionInput {
    val health = HealthService(context)
    return PermissionInput(
        preciseLocation = context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION),
        backgroundLocation = context.hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
        coarseOnly = context.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION),
        batteryRestricted = context.getSystemService(ActivityManager::class.java).isBackgroundRestricted,
        ignoringBatteryOptimizations = context.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(context.packageName),
        photos = PhotoMatcher(context).access(),
        notifications = context.hasPermission(Manifest.permission.POST_NOTIFICATIONS),
        health = when {
            // Availability is checked first, so permissions are only queried when Health Connect
            // is available, and UNAVAILABLE wins over any grant state.
            !health.isAvailable() -> HealthStatus.UNAVAILABLE
            health.hasPermissions() -> HealthStatus.GRANTED
            else -> HealthStatus.NOT_GRANTED
        }
    )
}

@Composable
fun PermissionsSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first read finishes, so until then only the header and footer are
    // drawn.
    var state by remember { mutableStateOf<PermissionInput?>(null) }

    // Re-read every time the screen comes back to the foreground, so a Settings
    // toggle (or a Health Connect grant) made while the user was out is reflected
    // immediately without needing a manual refresh button.
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        // The block starts each time the owner reaches RESUMED and is cancelled when it drops
        // below that. Keying the effect on lifecycleOwner restarts it if the owner changes.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            state = readPermissionInput(context)
        }
    }

    // Re-read the permission state once the Health Connect request returns.
    val healthPermissionLauncher = rememberLauncherForActivityResult(
        HealthService.requestPermissionContract()
    ) {
        // The result callback is not a coroutine, so the suspend read is launched in the
        // composition's scope. The returned set is ignored because a full re-read covers both a
        // grant and a denial.
        scope.launch { state = readPermissionInput(context) }
    }

    SectionHeader("Permissions")
    state?.let { input ->
        permissionRows(input).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows a green check when the row is satisfied and an orange "!" otherwise, in a
                // fixed 28dp column so the titles line up.
                Text(
                    if (row.ok) "\u2713" else "!",
                    modifier = Modifier.width(28.dp),
                    color = if (row.ok) Color(0xFF34C759) else Color(0xFFFF9500)
                )
                // Weight 1 lets the text take the remaining width, which pushes the button to the
                // right edge.
                Column(Modifier.weight(1f)) {
                    Text(row.title)
                    Text(
                        row.detail,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Every row gets a button ("Allow" for Health while it's off, otherwise
                // "Open Settings"), except Health while Health Connect is unavailable.
                if (row.key != PermissionKey.HEALTH || state?.health != HealthStatus.UNAVAILABLE) {
                    // The lambda reads the delegated state when it is tapped, so open receives the
                    // latest snapshot rather than the one from the last recomposition.
                    TextButton(onClick = { open(context, healthPermissionLauncher, state, row) }) {
                        Text(if (row.key == PermissionKey.HEALTH && !row.ok) "Allow" else "Open Settings")
                    }
                }
            }
        }
    }
    SectionFooter(
        "If you turned something off earlier, you can opt back in here." +
            " Samsung's sleeping apps list can only be changed in Settings > Battery > Background usage limits."
    )
}

/**
 * Sends the user wherever the given row can be fixed. It uses state only for the battery case.
 */
private fun open(
    context: Context,
    healthPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Set<String>, Set<String>>,
    state: PermissionInput?,
    row: PermissionRow
) {
    // Health requests its permissions in-app; battery and notifications get their own
    // screens; everything else opens the app's settings page.
    val intent = when (row.key) {
        PermissionKey.HEALTH -> {
            // Returns before any intent is started. The outcome arrives through the launcher's
            // callback in PermissionsSection.
            healthPermissionLauncher.launch(HealthService.PERMISSIONS)
            return
        }
        // If the system reports the app as background restricted, this opens the app's settings
        // page. Otherwise it opens the battery-optimization exemption screen.
        PermissionKey.BATTERY ->
            if (state?.batteryRestricted == true) appSettingsIntent(context) else ignoreBatteryOptimizationIntent(context)
        // EXTRA_APP_PACKAGE points the notification settings screen at this app instead of the
        // global list.
        PermissionKey.NOTIFICATIONS ->
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        else -> appSettingsIntent(context)
    }
    // Fall back to the app's settings page if the specific screen can't be opened.
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // The fallback start is not guarded, so if the app settings page cannot be opened either,
        // the exception propagates to the caller.
        context.startActivity(appSettingsIntent(context))
    }
}

@Composable
fun SectionHeader(title: String) {
    // Section title in the primary color, with extra top padding to separate it from the section
    // above.
    Text(
        title,
        modifier = Modifier.padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall
    )
}

@Composable
fun SectionFooter(text: String) {
    // Muted small text, used below a section for explanatory notes.
    Text(
        text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}
