package altetra.andplay.eu

import android.app.ActivityManager
import android.app.Application
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.data.AppDatabase
import altetra.andplay.eu.data.RoomActivityRepository
import altetra.andplay.eu.recording.RecordingNotifications
import altetra.andplay.eu.recording.RecordingPrefs
import altetra.andplay.eu.recording.markerAfterProcessStart
import altetra.andplay.eu.weather.AlertPlayer

class AlteTraApp : Application() {

    /** Shared repository, backed by a single Room instance. */
    val repository: ActivityRepository by lazy {
        // Opened lazily, on first access, so process startup doesn't open the database.
        RoomActivityRepository(AppDatabase.open(this))
    }

    /** Process-wide scope. Supervised so a failed task doesn't cancel its
     *  siblings; lives as long as the process. */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        // Channels must exist before any service or alert can notify.
        RecordingNotifications.createChannels(this)
        AlertPlayer.createChannel(this)
        // Runs before any activity is created, so screens see an already-settled marker.
        voidMarkerAfterForceStop()
    }

    /**
     * Recovery on startup. If an active-activity marker exists, checks via
     * [ActivityManager.getHistoricalProcessStartReasons] whether the latest
     * process start followed a force-stop; the marker is cleared when
     * [markerAfterProcessStart] decides it no longer applies.
     */
    private fun voidMarkerAfterForceStop() {
        val prefs = RecordingPrefs(this)
        val activityId = prefs.activeActivityId ?: return

        val forceStopped = try {
            val am = getSystemService(ActivityManager::class.java)
            // Only the latest recorded start matters; no record counts as not force-stopped.
            am.getHistoricalProcessStartReasons(1)
                .firstOrNull()
                ?.let {
                    it.wasForceStopped()
                }
                ?: false
        } catch (e: RuntimeException) {
            // An unreadable start reason is treated like no record: not force-stopped.
            Log.w(TAG, "Couldn't read process start info", e)
            false
        }
        // A null result means the marker no longer applies; otherwise it is kept.
        if (markerAfterProcessStart(activityId, forceStopped) == null) {
            prefs.clearActive()
        }
    }

    private companion object {
        const val TAG = "AlteTraApp"
    }
}
