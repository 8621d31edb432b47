/*
 * Holds the thresholds that decide whether an hourly forecast counts as bad weather, and stores
 * them in a private SharedPreferences file. A thunderstorm code of 95 or higher is bad whatever
 * the thresholds. Rain and wind are bad when they reach their threshold. Changing the window
 * through withForecastWindow also keeps the alert horizon no longer than the window. For example,
 * a horizon of 3 with a window of 2 becomes 2.
 */
package altetra.andplay.eu.weather

import android.content.Context

/**
 * User-tunable weather options, persisted in SharedPreferences.
 */
data class WeatherSettings(
    val enabled: Boolean = false,
    val forecastWindowHours: Int = 12,
    val checkIntervalMinutes: Int = 30,
    val alertHorizonHours: Int = 3,
    val precipitationThreshold: Int = 70,
    val windThresholdKmh: Int = 40,
) {
    /** Whether [f] counts as bad weather under these thresholds. */
    fun isBadWeather(f: HourlyForecast): Boolean =
        f.weatherCode >= 95 ||                          // any thunderstorm — always bad
            f.precipitationProbability >= precipitationThreshold ||
            f.windKmh >= windThresholdKmh

    /**
     * A copy with the forecast window set to [hours] and the alert horizon clamped to it.
     */
    fun withForecastWindow(hours: Int) = copy(
        forecastWindowHours = hours,
        alertHorizonHours = minOf(alertHorizonHours, hours),
    )

    companion object {
        // Names the preferences file that load and save share. Both must use the same key strings,
        // or a saved value reads back as its default.
        private const val PREFS = "weather"

        fun load(context: Context): WeatherSettings {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A default instance supplies the fallback for any key never saved, so the constructor
            // defaults stay the single source.
            val d = WeatherSettings()
            return WeatherSettings(
                enabled = p.getBoolean("enabled", d.enabled),
                forecastWindowHours = p.getInt("window", d.forecastWindowHours),
                checkIntervalMinutes = p.getInt("interval", d.checkIntervalMinutes),
                alertHorizonHours = p.getInt("horizon", d.alertHorizonHours),
                precipitationThreshold = p.getInt("rain", d.precipitationThreshold),
                windThresholdKmh = p.getInt("wind", d.windThresholdKmh),
            )
        }

        fun save(context: Context, s: WeatherSettings) {
            // apply returns at once and writes to disk in the background. A load right after it
            // still sees the new values.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", s.enabled)
                .putInt("window", s.forecastWindowHours)
                .putInt("interval", s.checkIntervalMinutes)
                .putInt("horizon", s.alertHorizonHours)
                .putInt("rain", s.precipitationThreshold)
                .putInt("wind", s.windThresholdKmh)
                .apply()
        }
    }
}
