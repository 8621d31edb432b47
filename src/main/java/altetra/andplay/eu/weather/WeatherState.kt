package altetra.andplay.eu.weather

/** What the screen needs to draw the forecast panel. */
data class WeatherState(
    val forecasts: List<HourlyForecast> = emptyList(),
    val lastUpdated: Long? = null,
    val lastError: String? = null,
    val monitoring: Boolean = false,
    val badWeatherAlert: HourlyForecast? = null,
)
