package altetra.andplay.eu.weather

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import altetra.andplay.eu.core.LatLon

/**
 * Fetches the forecast for the last known position, on demand or every
 * [WeatherSettings.checkIntervalMinutes] while monitoring, and raises each bad hour within the
 * alert horizon once.
 */
class WeatherMonitor(
    private val nowMs: () -> Long,
    private val fetchForecast: suspend (Double, Double, Int) -> List<HourlyForecast>,
    private val settings: () -> WeatherSettings,
    private val lastLocation: () -> LatLon?,
    private val onAlert: (HourlyForecast) -> Unit,
) {
    private val _state = MutableStateFlow(WeatherState())
    val state: StateFlow<WeatherState> = _state.asStateFlow()

    private var job: Job? = null

    /** The hour last raised; it is not raised again, also after it was dismissed. */
    private var alertedHourMs: Long? = null

    /** Fetches once. Failures end up in [WeatherState.lastError]; only cancellation is thrown. */
    suspend fun refreshNow() {
        val where = lastLocation()
        if (where == null) {
            _state.update { it.copy(lastError = "No position yet") }
            return
        }
        try {
            val forecasts = fetchForecast(where.lat, where.lon, settings().forecastWindowHours)
            _state.update { it.copy(forecasts = forecasts, lastUpdated = nowMs(), lastError = null) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The old forecasts stay on screen.
            _state.update { it.copy(lastError = "Couldn't get the forecast: ${e.message}") }
        }
    }

    fun startMonitoring(scope: CoroutineScope) {
        if (job?.isActive == true || !settings().enabled) return
        _state.update { it.copy(monitoring = true) }
        job = scope.launch {
            while (isActive) {
                // Until a check has had a position, the next one runs within a second of one being known.
                val hadPosition = lastLocation() != null
                refreshNow()
                checkForBadWeather()
                delay(if (hadPosition) settings().checkIntervalMinutes * 60_000L else 1_000L)
            }
        }
    }

    fun stopMonitoring() {
        job?.cancel()
        job = null
        _state.update { it.copy(monitoring = false) }
    }

    fun dismissAlert() {
        _state.update { it.copy(badWeatherAlert = null) }
    }

    private fun checkForBadWeather() {
        val s = settings()
        val horizonEnd = nowMs() + s.alertHorizonHours * 3_600_000L
        val bad = _state.value.forecasts.firstOrNull { it.timeMs <= horizonEnd && s.isBadWeather(it) } ?: return
        if (bad.timeMs == alertedHourMs) return
        alertedHourMs = bad.timeMs
        _state.update { it.copy(badWeatherAlert = bad) }
        onAlert(bad)
    }
}
