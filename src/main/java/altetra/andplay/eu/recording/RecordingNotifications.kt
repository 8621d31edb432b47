/*
 * Builds and posts the recording notifications on two channels: a low-importance one for the
 * ongoing recording and a high-importance one for alerts. Each kind of notice has its own fixed
 * ID, so posting it again replaces the earlier one of that kind, and a cancel removes only that
 * kind. Every notification opens the app's launch activity when tapped. createChannels has to run
 * before anything is posted, because Android does not show notifications sent to a channel that
 * does not exist.
 */
package altetra.andplay.eu.recording

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import altetra.andplay.eu.R

object RecordingNotifications {
    /**
     * The only public ID, so code outside this object can refer to the ongoing notification.
     */
    const val ONGOING_ID = 1
    private const val PROBLEM_ID = 2
    private const val RESUMED_ID = 3
    private const val BATTERY_ID = 4
    private const val STOPPED_ID = 5

    private const val CHANNEL_ONGOING = "recording"
    private const val CHANNEL_ALERTS = "recording-alerts"

    /**
     * Creating a channel that already exists keeps its importance and only updates its name, so
     * calling this repeatedly does no harm.
     */
    fun createChannels(context: Context) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannels(
            listOf(
                NotificationChannel(
                    CHANNEL_ONGOING, "Recording", NotificationManager.IMPORTANCE_LOW,
                ),
                NotificationChannel(
                    CHANNEL_ALERTS, "Recording alerts", NotificationManager.IMPORTANCE_HIGH,
                ),
            ),
        )
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one PendingIntent
     * instead of creating new ones.
     */
    private fun openApp(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            context.packageManager.getLaunchIntentForPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * setOnlyAlertOnce keeps repeated updates under the same ID from alerting again, and
     * FOREGROUND_SERVICE_IMMEDIATE shows it at once rather than after the delay Android may
     * otherwise apply.
     */
    fun ongoing(context: Context, text: String, startedAtMs: Long?): Notification =
        Notification.Builder(context, CHANNEL_ONGOING)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("alteTra is recording")
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(openApp(context))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            .apply {
                // With a start time the notification shows a timer counting up from it; with null
                // no time is shown.
                if (startedAtMs != null) {
                    setWhen(startedAtMs)
                    setShowWhen(true)
                    setUsesChronometer(true)
                }
            }
            .build()

    /**
     * Reusing ONGOING_ID replaces the current notification in place instead of adding another.
     */
    fun updateOngoing(context: Context, notification: Notification) =
        notify(context, ONGOING_ID, notification)

    /**
     * Alerts dismiss themselves when tapped.
     */
    private fun alert(context: Context, title: String, text: String): Notification =
        Notification.Builder(context, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(openApp(context))
            .setAutoCancel(true)
            .build()

    private fun notify(context: Context, id: Int, notification: Notification) {
        context.getSystemService(NotificationManager::class.java).notify(id, notification)
    }

    private fun cancel(context: Context, id: Int) {
        context.getSystemService(NotificationManager::class.java).cancel(id)
    }

    fun postResumed(context: Context, atMs: Long) {
        // A 24-hour clock in the device's time zone, so a resume at 14:05 local time reads
        // "14:05".
        val time = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())
            .format(Instant.ofEpochMilli(atMs).atZone(ZoneId.systemDefault()))
        notify(context, RESUMED_ID, alert(context, "alteTra", "Recording was interrupted and resumed at $time"))
    }

    fun postProblem(context: Context, text: String) =
        notify(context, PROBLEM_ID, alert(context, "alteTra", text))

    /**
     * Removes only the problem alert and leaves the others as they are.
     */
    fun cancelProblem(context: Context) = cancel(context, PROBLEM_ID)

    fun postBattery(context: Context, text: String) =
        notify(context, BATTERY_ID, alert(context, "alteTra", text))

    /**
     * Reasons passed to postStopped as its text.
     */
    const val STOPPED_UNEXPECTEDLY =
        "Recording stopped unexpectedly. Your track is saved up to the gap. Open alteTra to continue."
    const val STOPPED_NEEDS_DECISION =
        "A recording didn't finish. Open alteTra to resume it or save it."
    const val STOPPED_NO_PERMISSION =
        "Location access was removed, so recording can't continue. Your track is saved up to the gap. Open alteTra to fix it."
    const val STOPPED_RESTART_REFUSED =
        "Android didn't allow recording to restart. Your track is saved up to the gap. Open alteTra to continue."

    /**
     * All stop reasons share STOPPED_ID, so only the latest one is shown.
     */
    fun postStopped(context: Context, text: String) =
        notify(context, STOPPED_ID, alert(context, "Recording stopped", text))

    fun cancelStopped(context: Context) = cancel(context, STOPPED_ID)
}
