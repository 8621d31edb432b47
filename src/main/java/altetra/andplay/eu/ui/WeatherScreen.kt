/*
 * Shows the hourly forecast held by a WeatherMonitor and lets the user refresh it and switch
 * monitoring on or off. The screen collects the monitor's state flow, loads WeatherSettings once,
 * and starts a refresh both on first composition and from the toolbar button, tracking progress in
 * a local loading flag. One header item holds the monitoring switch, a note chosen from the scope
 * and the settings, any last error, a spinner and a heading. One ForecastRow follows for each
 * forecast, then an update time. While the state carries a bad-weather alert, a dialog shows it
 * until the monitor clears it.
 */
package altetra.andplay.eu.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import altetra.andplay.eu.R
import altetra.andplay.eu.weather.HourlyForecast
import altetra.andplay.eu.weather.WeatherCode
import altetra.andplay.eu.weather.WeatherMonitor
import altetra.andplay.eu.weather.WeatherSettings

/**
 * A null monitorScope hides the monitoring switch and selects the recording-related notes, so only
 * a non-null scope lets the user start monitoring from this screen.
 */
@Composable
fun WeatherScreen(
    monitor: WeatherMonitor,
    monitorScope: CoroutineScope?,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each emission from the monitor recomposes the screen, so every view below reads this
    // snapshot rather than keeping its own copy.
    val state by monitor.state.collectAsState()
    // Remembered without keys, so settings are read once while the screen stays in composition,
    // and changes made elsewhere meanwhile are not seen here.
    val settings = remember { WeatherSettings.load(context) }
    // Local to this screen and separate from the monitor state; it disables the refresh button and
    // decides whether the spinner shows.
    var loading by remember { mutableStateOf(false) }

    // Back behaves exactly like the close button.
    BackHandler(onBack = onClose)

    // Runs in the composition's scope, so the job is cancelled when the screen leaves; loading is
    // set before the suspending refreshNow call and cleared after it returns.
    fun refresh(): Job = scope.launch {
        loading = true
        monitor.refreshNow()
        loading = false
    }

    // The Unit key makes this run once each time the screen enters composition, so opening the
    // screen always starts a fetch.
    LaunchedEffect(Unit) {
        refresh()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { stringResource(R.string.weather_title).let { androidx.compose.material3.Text(it) } },
                navigationIcon = {
                    TextButton(onClick = onClose) {
                        androidx.compose.material3.Text(stringResource(R.string.weather_close))
                    }
                },
                actions = {
                    TextButton(onClick = { refresh() }, enabled = !loading) {
                        androidx.compose.material3.Text(stringResource(R.string.weather_refresh))
                    }
                },
            )
        },
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
        ) {
            // All content above the list sits in one item so it scrolls together with the forecast
            // rows.
            item {
                if (monitorScope != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Check every ${settings.checkIntervalMinutes} min & alert on bad weather",
                            modifier = Modifier.weight(1f),
                        )
                        // The checked value comes from state.monitoring, so the switch moves only
                        // after the monitor updates its state; monitorScope is known to be
                        // non-null inside this branch.
                        Switch(
                            checked = state.monitoring,
                            onCheckedChange = { on ->
                                if (on) monitor.startMonitoring(monitorScope) else monitor.stopMonitoring()
                            },
                            enabled = settings.enabled,
                        )
                    }
                }

                // Four cases: no scope with alerts enabled gives the recording note, no scope with
                // alerts disabled asks to enable them, a scope with alerts enabled lists the
                // thresholds and horizon, and anything else asks to enable checking.
                val note = when {
                    monitorScope == null -> if (settings.enabled) {
                        "Checks and alerts start with the recording."
                    } else {
                        "Turn on Weather Alerts in Settings to be alerted while recording."
                    }
                    settings.enabled -> "Alerts on a thunderstorm, or \u2265${settings.precipitationThreshold}% rain chance, " +
                        "or \u2265${settings.windThresholdKmh} km/h wind, expected in the next " +
                        "${settings.alertHorizonHours}h. Needs a connection each time it checks."
                    else -> "Turn on Weather Alerts in Settings to enable checking and alerting."
                }
                // Needs its own 16dp top and bottom space only when no switch row sits above it;
                // otherwise that row's padding already separates them.
                Text(
                    note,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = if (monitorScope == null) 16.dp else 0.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                )

                val lastError = state.lastError
                if (lastError != null) {
                    Text(
                        "📶 $lastError",
                        modifier = Modifier.padding(16.dp),
                        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // The spinner shows only while there is nothing to display yet; a refresh over
                // existing forecasts keeps the list and only disables the button.
                if (state.forecasts.isEmpty() && loading) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator()
                        Text("Fetching forecast…", modifier = Modifier.padding(start = 12.dp))
                    }
                }

                if (state.forecasts.isNotEmpty()) {
                    Text(
                        "Next ${settings.forecastWindowHours} hours",
                        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }

            // Keying on timeMs keeps row identity stable across refreshes; Compose rejects
            // duplicate keys, so each forecast time must be unique in the list.
            items(state.forecasts, key = { it.timeMs }) { forecast ->
                ForecastRow(forecast, settings)
                androidx.compose.material3.HorizontalDivider()
            }

            // The update time appears only together with forecasts, so an update with no rows
            // shows no timestamp.
            val updated = state.lastUpdated
            if (updated != null && state.forecasts.isNotEmpty()) {
                item {
                    Text(
                        "Updated ${formatTime(updated)}",
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }

    // The dialog is driven purely by state: both dismissal paths call dismissAlert, and it closes
    // only once the monitor sets badWeatherAlert back to null.
    val alert = state.badWeatherAlert
    if (alert != null) {
        AlertDialog(
            onDismissRequest = { monitor.dismissAlert() },
            confirmButton = {
                TextButton(onClick = { monitor.dismissAlert() }) {
                    androidx.compose.material3.Text("OK")
                }
            },
            title = { androidx.compose.material3.Text(stringResource(R.string.weather_alert_title)) },
            text = {
                androidx.compose.material3.Text(
                    "${WeatherCode.description(alert.weatherCode)} expected around ${formatTime(alert.timeMs)}."
                )
            },
        )
    }
}

/**
 * Draws one forecast hour as fixed-width columns so symbols, times and values line up from row to
 * row, tinted when the settings judge the hour bad.
 */
@Composable
private fun ForecastRow(forecast: HourlyForecast, settings: WeatherSettings) {
    val isBad = settings.isBadWeather(forecast)
    // Windows longer than a day show the weekday with the time
    val time = if (settings.forecastWindowHours > 24) {
        // A fixed 24-hour pattern with a weekday, for example "Tue 14:00"; the shorter localized
        // time format below follows the device locale instead.
        DateTimeFormatter.ofPattern("EEE HH:mm")
            .format(Instant.ofEpochMilli(forecast.timeMs).atZone(ZoneId.systemDefault()))
    } else {
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .format(Instant.ofEpochMilli(forecast.timeMs).atZone(ZoneId.systemDefault()))
    }
    // A light red wash at 12% alpha marks rows that pass the settings' bad-weather test while
    // keeping the text readable.
    val background = if (isBad) Color.Red.copy(alpha = 0.12f) else Color.Transparent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(WeatherCode.symbol(forecast.weatherCode), modifier = Modifier.width(28.dp))
        Text(
            time,
            modifier = Modifier.width(if (settings.forecastWindowHours > 24) 96.dp else 72.dp),
        )
        // roundToInt rounds halves upward, so 12.5 shows as "13°" and -0.5 as "0°".
        Text("${forecast.temperatureC.roundToInt()}°", modifier = Modifier.width(40.dp))
        Text("💧${forecast.precipitationProbability}%", modifier = Modifier.width(64.dp),
            style = MaterialTheme.typography.bodySmall,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant)
        // Takes whatever width remains after the fixed columns, so the wind value absorbs any
        // difference in screen width.
        Text("💨${forecast.windKmh.roundToInt()} km/h", modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
