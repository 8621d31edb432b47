package altetra.andplay.eu.health

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.edit
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.Sample
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.CancellationException

/**
 * Saves (or updates) recordings in the Health Connect store as an
 * [ExerciseSessionRecord] plus a [DistanceRecord].
 *
 * Key behaviors:
 * - [CancellationException] is rethrown rather than swallowed so cancel
 *   signals propagate correctly and callers don't see "cancelled" as an
 *   application-level [Result.failure].
 * - If no [DistanceRecord] is produced (e.g. empty track) any stale one
 *   previously written under this activity's ID is deleted via
 *   [distanceClientId].
 */
class HealthService(private val context: Context) {

    /** Whether Health Connect is installed and ready to use on this device. */
    fun isAvailable(): Boolean =
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    /** True when the user granted write access for exercise and distance. */
    suspend fun hasPermissions(): Boolean = try {
        // getOrCreate or the permission query can throw when Health Connect is missing, which is
        // reported as not granted.
        val client = HealthConnectClient.getOrCreate(context)
        client.permissionController.getGrantedPermissions().containsAll(PERMISSIONS)
    } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { false }

    /** True when already granted; otherwise launches the request for [PERMISSIONS] and returns false. */
    suspend fun ensurePermission(launcher: ManagedActivityResultLauncher<Set<String>, Set<String>>): Boolean {
        if (hasPermissions()) return true
        launcher.launch(PERMISSIONS)
        return false
    }

    suspend fun save(
        activityId: String,
        name: String,
        type: ActivityType,
        runs: List<List<Sample>>,
    ): kotlin.Result<Unit> = try {
        // The start is the first sample of the first non-empty run. Empty runs are skipped, and it
        // is null only when every run is empty.
        val startMs = runs.firstNotNullOfOrNull { it.firstOrNull()?.timestampMs }
        // The offset is taken at the session's start instant, not at save time, so daylight-saving
        // shifts between recording and saving do not move it. With no samples, the current time is
        // used.
        val offset = ZoneOffset.systemDefault().rules.getOffset(
            Instant.ofEpochMilli(startMs ?: System.currentTimeMillis())
        )
        val records = healthRecords(activityId, name, type, runs, offset, System.currentTimeMillis())
        val client = HealthConnectClient.getOrCreate(context)
        // A save without a distance record removes the one written by an earlier save under the
        // same client ID, so an edited track cannot keep a stale distance.
        if (records.none { it is DistanceRecord }) {
            client.deleteRecords(DistanceRecord::class, emptyList(), listOf(distanceClientId(activityId)))
        }
        // With nothing to insert, the call still returns success.
        if (records.isNotEmpty()) client.insertRecords(records)
        kotlin.Result.success(Unit)
    } catch (cancelled: CancellationException) { throw cancelled }
    catch (e: Exception) { kotlin.Result.failure(e) }

    companion object {
        private const val PREFS = "health"

        val PERMISSIONS = setOf(
            HealthPermission.getWritePermission(ExerciseSessionRecord::class),
            HealthPermission.getWritePermission(DistanceRecord::class),
        )

        /**
         * This defaults to false, so saving stays off until the user turns it on.
         */
        fun isEnabled(context: Context) =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false)

        fun setEnabled(context: Context, enabled: Boolean) =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { putBoolean("enabled", enabled) }

        fun requestPermissionContract(): ActivityResultContract<Set<String>, Set<String>> =
            PermissionController.createRequestPermissionResultContract()
    }
}
