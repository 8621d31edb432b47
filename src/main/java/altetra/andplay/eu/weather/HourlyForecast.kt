package altetra.andplay.eu.weather

/** One hour of forecast, as [WeatherService.parse] reads it from the service's hourly arrays. */
data class HourlyForecast(
    val timeMs: Long,
    val temperatureC: Double,
    val precipitationProbability: Int,
    val precipitationMm: Double,
    val windKmh: Double,
    val weatherCode: Int,
)
