package altetra.andplay.eu.weather

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Forecast retrieval from Open-Meteo. No API key, no client library — a plain HTTP GET that returns
 * JSON parsed with the org.json that ships with Android.
 */
object WeatherService {

    /** Where the service is reached; a run or a test points it at a stand-in on this machine. */
    var baseUrl = "https://api.open-meteo.com"

    /** Days to request for [hours] of forecast, capped at 16. */
    fun forecastDays(hours: Int) = minOf(16, ceil(hours / 24.0).toInt() + 1)

    /** Round coordinates to two decimals, without trailing zeros. */
    private fun round2(value: Double) =
        String.format(Locale.ROOT, "%.2f", value).trimEnd('0').trimEnd('.')

    /**
     * The times in the reply are in UTC only because of timezone=UTC here, and parse reads them as
     * UTC, so both must change together. forecast_days adds one day to cover hours past midnight:
     * 12 hours asks for 2 days.
     */
    fun buildUrl(lat: Double, lon: Double, hours: Int): String =
        "$baseUrl/v1/forecast" +
            "?latitude=${round2(lat)}&longitude=${round2(lon)}" +
            "&hourly=temperature_2m,precipitation_probability,precipitation,weathercode,windspeed_10m" +
            "&forecast_days=${forecastDays(hours)}&timezone=UTC"

    /** Turn Open-Meteo's parallel-array JSON into hourly points, starting now, capped at [hours]. */
    fun parse(json: String, nowMs: Long, hours: Int): List<HourlyForecast> = try {
        val hourly = JSONObject(json).getJSONObject("hourly")
        val time = hourly.getJSONArray("time")
        val temperature = hourly.getJSONArray("temperature_2m")
        val probability = hourly.getJSONArray("precipitation_probability")
        val precipitation = hourly.getJSONArray("precipitation")
        val weatherCode = hourly.getJSONArray("weathercode")
        val wind = hourly.getJSONArray("windspeed_10m")

        // Taking the shortest array keeps index i valid in all six arrays, even if the service
        // sends arrays of different lengths.
        val count = minOf(
            time.length(), temperature.length(), probability.length(),
            precipitation.length(), weatherCode.length(), wind.length(),
        )
        if (count == 0) throw IOException("The weather service sent no forecast")

        // Keep from half an hour back, so the hour we are in still shows.
        val cutoff = nowMs - 30 * 60_000L

        buildList {
            for (i in 0 until count) {
                // The time is already a UTC wall clock; read it as such, regardless of where we live.
                val epoch = LocalDateTime.parse(time.getString(i)).toInstant(ZoneOffset.UTC).toEpochMilli()
                // Old hours are skipped rather than ending the loop, so later entries are still
                // read.
                if (epoch < cutoff) continue
                add(HourlyForecast(
                    epoch,
                    temperature.getDouble(i),
                    probability.optInt(i),
                    precipitation.optDouble(i, 0.0),
                    wind.getDouble(i),
                    weatherCode.optInt(i),
                ))
                // The check comes after adding, so one point is kept even when hours is zero or
                // less.
                if (size >= hours) break
            }
        }
    } catch (e: JSONException) {
        // Bad JSON and bad timestamps both become IOException, so callers handle one failure type,
        // as fetch promises.
        throw IOException("The weather service's reply couldn't be read", e)
    } catch (e: DateTimeParseException) {
        throw IOException("The weather service's reply couldn't be read", e)
    }

    /** Fetch the forecast over the network. Throws [IOException] on a bad HTTP status or an unreadable reply. */
    suspend fun fetch(lat: Double, lon: Double, hours: Int): List<HourlyForecast> =
        withContext(Dispatchers.IO) {
            val connection = URL(buildUrl(lat, lon, hours)).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                // Reading responseCode opens the connection, so the timeouts must be set before
                // this line.
                if (connection.responseCode != HttpURLConnection.HTTP_OK)
                    throw IOException("HTTP ${connection.responseCode}")
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                parse(body, System.currentTimeMillis(), hours)
            } finally {
                // This runs on success and on every throw, so the connection is released either
                // way.
                connection.disconnect()
            }
        }
}
