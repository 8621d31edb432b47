// Stands in for the Open-Meteo forecast service (GET /v1/forecast) on this machine, at 127.0.0.1.
package altetra.andplay.eu.weather

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Answers `GET /v1/forecast?latitude=..&longitude=..&forecast_days=..` with hourly arrays from
 * today's 00:00 UTC, computed from the position and the hour. Point [WeatherService.baseUrl] at
 * [baseUrl] to use it.
 */
class LocalForecastServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/forecast", ::answer)
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        // Only latitude, longitude and forecast_days are read; the hourly variable list and the
        // timezone that the real service takes are ignored, so every answer carries the same six
        // arrays from 00:00 UTC.
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }
        val lat = query["latitude"]?.toDoubleOrNull()
        val lon = query["longitude"]?.toDoubleOrNull()
        val days = query["forecast_days"]?.toIntOrNull() ?: 7
        val (status, body) = when {
            lat == null || lat !in -90.0..90.0 -> 400 to error("Latitude must be in range of -90 to 90°.")
            lon == null || lon !in -180.0..180.0 -> 400 to error("Longitude must be in range of -180 to 180°.")
            days !in 1..16 -> 400 to error("Forecast days is invalid. Allowed range 1 to 16.")
            else -> 200 to forecast(lat, lon, days)
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(reason: String) = """{"error":true,"reason":"$reason"}"""

    /** A smooth day/night cycle, with rain and wind drifting by position and hour. */
    private fun forecast(lat: Double, lon: Double, days: Int): String {
        val start = LocalDate.now(ZoneOffset.UTC).atStartOfDay()
        val time = ArrayList<String>()
        val temperature = ArrayList<Double>()
        val probability = ArrayList<Int>()
        val precipitation = ArrayList<Double>()
        val code = ArrayList<Int>()
        val wind = ArrayList<Double>()
        for (i in 0 until days * 24) {
            val at = start.plusHours(i.toLong())
            // Local solar hour: warmest around 15:00, coldest around 03:00.
            val solarHour = at.hour + lon / 15.0
            val t = 25.0 - abs(lat) * 0.4 + 6.0 * sin((solarHour - 9.0) / 24.0 * 2 * Math.PI)
            val p = (50 + 45 * sin((i + lat + lon) / 7.0)).roundToInt()
            val mm = if (p > 60) (p - 60) / 10.0 else 0.0
            val w = 12.0 + abs(lat) * 0.2 + 10.0 * cos((i + lon) / 5.0)
            time += "\"$at\""
            temperature += String.format(Locale.ROOT, "%.1f", t).toDouble()
            probability += p
            precipitation += mm
            code += when {
                p >= 90 -> 95
                p >= 75 -> 63
                p > 60 -> 61
                p >= 40 -> 3
                p >= 20 -> 2
                else -> 0
            }
            wind += String.format(Locale.ROOT, "%.1f", w).toDouble()
        }
        // The body lacks the elevation, generationtime_ms and hourly_units fields that the real
        // service sends.
        return """{"latitude":$lat,"longitude":$lon,"timezone":"GMT","hourly":{""" +
            """"time":$time,"temperature_2m":$temperature,"precipitation_probability":$probability,""" +
            """"precipitation":$precipitation,"weathercode":$code,"windspeed_10m":$wind}}"""
    }
}
