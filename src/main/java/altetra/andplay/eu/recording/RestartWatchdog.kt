package altetra.andplay.eu.recording

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

/**
 * While a recording is marked active, periodically starts [RecordingService] with
 * [RecordingService.autoRestartIntent], so a recording the system killed comes back. A running
 * service ignores the start. Scheduling again replaces the alarm; cancelling twice does nothing.
 */
object RestartWatchdog {
    private const val ACTION_WATCHDOG = "altetra.action.WATCHDOG"
    private const val INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES
    private const val TAG = "RestartWatchdog"

    fun schedule(context: Context) {
        context.getSystemService(AlarmManager::class.java).setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INTERVAL_MS,
            INTERVAL_MS,
            alarmIntent(context),
        )
    }

    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java).cancel(alarmIntent(context))
    }

    private fun alarmIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, RestartWatchdogReceiver::class.java).setAction(ACTION_WATCHDOG),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** Starts the service if a recording is still marked active; a refused start posts a notice. */
    internal fun restart(context: Context, path: RestartPath) {
        if (RecordingPrefs(context).activeActivityId == null) return
        try {
            context.startForegroundService(RecordingService.autoRestartIntent(context))
        } catch (e: IllegalStateException) {
            refused(context, path, e)
        } catch (e: SecurityException) {
            refused(context, path, e)
        }
    }

    private fun refused(context: Context, path: RestartPath, e: Exception) {
        Log.w(TAG, "Restart ($path) refused", e)
        RecordingNotifications.postStopped(context, RecordingNotifications.STOPPED_RESTART_REFUSED)
    }
}

/** Takes the watchdog alarm and BOOT_COMPLETED (alarms don't survive a reboot). */
class RestartWatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val path = if (intent.action == Intent.ACTION_BOOT_COMPLETED) RestartPath.BOOT else RestartPath.WATCHDOG
        RestartWatchdog.restart(context, path)
    }
}
