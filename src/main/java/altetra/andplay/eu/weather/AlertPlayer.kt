package altetra.andplay.eu.weather

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import altetra.andplay.eu.R

/**
 * The bad-weather alert: a high-importance notification on its own channel plus a short tone.
 */
object AlertPlayer {
    private const val ALERT_ID = 10
    private const val CHANNEL = "weather"
    private const val TONE_MS = 1_000L

    /** Can run on every start, like RecordingNotifications.createChannels. */
    fun createChannel(context: Context) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Weather alerts", NotificationManager.IMPORTANCE_HIGH),
        )
    }

    /** Posts the alert for [forecast] and plays the tone in [scope], so cancelling it stops the tone. */
    fun alert(context: Context, scope: CoroutineScope, forecast: HourlyForecast) {
        val time = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())
            .format(Instant.ofEpochMilli(forecast.timeMs).atZone(ZoneId.systemDefault()))
        val text = "${WeatherCode.description(forecast.weatherCode)} expected around $time"
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Bad weather ahead")
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    context.packageManager.getLaunchIntentForPackage(context.packageName),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java).notify(ALERT_ID, notification)
        scope.launch {
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
            try {
                tone.startTone(ToneGenerator.TONE_PROP_BEEP2)
                delay(TONE_MS)
            } finally {
                tone.stopTone()
                tone.release()
            }
        }
    }
}
