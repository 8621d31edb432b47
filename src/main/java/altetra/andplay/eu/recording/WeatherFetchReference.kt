/*
 * Binds a WeatherService's fetch as a suspending three-argument function value returning hourly
 * forecasts for a position.
 */
package altetra.andplay.eu.recording

import kotlin.jvm.internal.FunctionReferenceImpl
import altetra.andplay.eu.weather.HourlyForecast
import altetra.andplay.eu.weather.WeatherService

/**
 * Arity 4 and the descriptor count the hidden Continuation parameter, while invoke takes only
 * three.
 */
internal class WeatherFetchReference(
    receiver: Any
) : FunctionReferenceImpl(4, receiver, WeatherService::class.java, "fetch", "fetch(DDILkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
    suspend (Double, Double, Int) -> Any? {
    override suspend fun invoke(lat: Double, lon: Double, hours: Int): List<HourlyForecast> {
      return (receiver as WeatherService).fetch(lat, lon, hours)
    }
  }
