/*
 * Feeds GPS fixes to a recording. apply builds a request from a SamplingProfile's interval and
 * distance filter and registers it on a private single thread, where each fix is turned into a
 * FixInput and passed to onFix. GPS being switched on or off is reported through
 * onProviderChanged, and isGpsEnabled can be checked at any time. The last applied profile is kept
 * so reapply can register it again; stop ends this for good, after which apply returns false and
 * reapply does nothing.
 */
package altetra.andplay.eu.recording

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.location.altitude.AltitudeConverter
import android.util.Log
import java.io.IOException
import java.util.concurrent.Executors
import altetra.andplay.eu.core.SamplingProfile

/**
 * Requests GPS fixes for the active [SamplingProfile] and hands each one on as a [FixInput].
 */
class LocationSource(
    private val context: Context,
    private val onFix: (FixInput) -> Unit,
    private val onProviderChanged: () -> Unit,
) {

    /**
     * Volatile so a profile set by one thread is seen by reapply or stop on another.
     */
    @Volatile
    private var profile: SamplingProfile? = null

    @Volatile
    private var stopped = false
    /**
     * The executor and converter are shared by every request this source makes.
     */
    private val locationManager = context.getSystemService(LocationManager::class.java)
    private val executor = Executors.newSingleThreadExecutor()
    private val altitudeConverter = AltitudeConverter()

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = onFix(toFixInput(location))
        override fun onProviderEnabled(provider: String) = onProviderChanged()
        override fun onProviderDisabled(provider: String) = onProviderChanged()
    }

    /**
     * Both the device location switch and the GPS provider must be on.
     */
    val isGpsEnabled: Boolean
        get() = locationManager.isLocationEnabled && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    /**
     * Registers the GPS request for [newProfile]. Returns false once stopped or when the location
     * permission is missing.
     */
    @SuppressLint("MissingPermission")
    fun apply(newProfile: SamplingProfile): Boolean {
        if (stopped) return false
        profile = newProfile
        // Using the interval as the minimum too keeps fixes from arriving faster than requested;
        // with a distance filter of 5, a fix less than 5 m from the last is not delivered.
        val request = LocationRequest.Builder(newProfile.intervalMs)
            .setMinUpdateIntervalMillis(newProfile.intervalMs)
            .setMinUpdateDistanceMeters(newProfile.distanceFilterMeters.toFloat())
            .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
            .build()
        return try {
            // Registering the same listener again replaces its earlier request, so a new profile
            // takes over rather than adding a second stream.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request, executor, listener)
            true
        } catch (exception: SecurityException) {
            Log.w(TAG, "Location permission missing", exception)
            false
        }
    }

    /**
     * Re-registers the request for the last applied profile, if any.
     */
    fun reapply() {
        // After stop the profile is null, so this does nothing.
        profile?.let { apply(it) }
    }

    fun stop() {
        // Setting the flag makes any later apply return false before it registers anything.
        stopped = true
        profile = null
        locationManager.removeUpdates(listener)
        // The executor is not reused after this.
        executor.shutdown()
    }

    /**
     * Converts the platform fix; values the fix does not carry become null or -1.
     */
    private fun toFixInput(location: Location) = FixInput(
        timestampMs = location.time,
        lat = location.latitude,
        lon = location.longitude,
        altitudeMsl = seaLevelAltitude(location),
        verticalAccuracy = if (location.hasVerticalAccuracy()) location.verticalAccuracyMeters.toDouble() else null,
        horizontalAccuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else UNKNOWN_ACCURACY,
        speed = if (location.hasSpeed()) location.speed.toDouble() else INVALID_SPEED,
    )

    /**
     * Returns null when the fix has no altitude or the converter cannot supply a sea-level value.
     * addMslAltitudeToLocation writes the result into the Location itself, and hasMslAltitude
     * confirms that it did. Failures are logged and the fix is still delivered, just without this
     * altitude.
     */
    private fun seaLevelAltitude(location: Location): Double? {
        if (!location.hasAltitude()) return null
        return try {
            altitudeConverter.addMslAltitudeToLocation(context, location)
            location.mslAltitudeMeters.takeIf { location.hasMslAltitude() }
        } catch (exception: IOException) {
            Log.w(TAG, "Sea-level altitude unavailable", exception)
            null
        } catch (exception: RuntimeException) {
            Log.w(TAG, "Sea-level altitude rejected this fix", exception)
            null
        }
    }

    private companion object {
        /**
         * -1 marks a value the fix lacks, so it cannot be mistaken for a real 0.
         */
        const val INVALID_SPEED = -1.0
        const val UNKNOWN_ACCURACY = -1.0
        const val TAG = "LocationSource"
    }
}
