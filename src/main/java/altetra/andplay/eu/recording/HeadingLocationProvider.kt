/*
 * Combines the GPS position and the rotation-vector compass into one observable HeadingFix.
 * start() first seeds the state from the last known GPS fix when isFreshFix accepts its age, then
 * subscribes to GPS updates on a private single thread and to rotation-vector events; stop()
 * unregisters both. Each fix updates the position and accuracy and recomputes the magnetic
 * declination, which the sensor callback passes, with the azimuth and display rotation, into
 * screenHeading to set trueHeading. Both listeners write through update on the same
 * MutableStateFlow, so each merges its fields into the latest value without dropping the other's.
 */
package altetra.andplay.eu.recording

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import altetra.andplay.eu.core.isFreshFix
import altetra.andplay.eu.core.screenHeading

/**
 * Provides GPS fixes and the compass heading as a single [StateFlow].
 */
class HeadingLocationProvider(private val context: Context) {
    val state: StateFlow<HeadingFix>

    private val locationManager = context.getSystemService(LocationManager::class.java)
    private val sensorManager = context.getSystemService(SensorManager::class.java)
    /**
     * GPS callbacks run on this thread, while sensor callbacks arrive separately, which is why
     * declination is volatile.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val _state = MutableStateFlow(HeadingFix())
    /**
     * Written on each fix and read by the sensor callback; it is passed as 0.0 until the first fix
     * arrives.
     */
    @Volatile private var declination = 0.0
    /**
     * Scratch buffers reused on every sensor event: a 3x3 rotation matrix and azimuth, pitch and
     * roll.
     */
    private val rotation = FloatArray(9)
    private val orientation = FloatArray(3)

    init {
        this.state = _state.asStateFlow()
    }

    @SuppressLint("MissingPermission")
    fun start() {
        try {
            val last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            // Both clocks count since boot, so wall-clock changes don't skew the age; a fix taken
            // 5 s ago gives 5_000_000_000 ns / 1_000_000 = 5000 ms.
            val age = (SystemClock.elapsedRealtimeNanos() - (last?.elapsedRealtimeNanos ?: 0L)) / 1_000_000
            if (last != null && isFreshFix(age)) onLocation(last)
            // Asks for a high-accuracy fix about every 1000 ms, delivered on the executor.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                LocationRequest.Builder(1000L).setQuality(LocationRequest.QUALITY_HIGH_ACCURACY).build(),
                executor,
                locationListener,
            )
        } catch (exception: SecurityException) {
            // Without permission no position is reported, but the compass below still starts.
            Log.w(TAG, "No location permission", exception)
        }
        // On a device without this sensor trueHeading never changes from its default.
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            sensorManager.registerListener(sensorListener, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stop() {
        locationManager.removeUpdates(locationListener)
        sensorManager.unregisterListener(sensorListener)
    }

    /**
     * Property initializers run at construction, so this listener exists before start() can be
     * called even though it is declared below.
     */
    private val locationListener = LocationListener { location -> onLocation(location) }

    private fun onLocation(location: Location) {
        // location.time is UTC milliseconds, the form GeomagneticField expects.
        declination = GeomagneticField(
            location.latitude.toFloat(),
            location.longitude.toFloat(),
            location.altitude.toFloat(),
            location.time,
        ).declination.toDouble()
        _state.update {
            it.copy(
                lat = location.latitude,
                lon = location.longitude,
                accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else -1.0,
            )
        }
    }

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            SensorManager.getRotationMatrixFromVector(rotation, event.values)
            SensorManager.getOrientation(rotation, orientation)
            // orientation[0] is the azimuth in radians from -π to π, so this gives -180 to 180
            // degrees; below, a display rotation of ROTATION_90 (1) becomes 90.
            val azimuth = Math.toDegrees(orientation[0].toDouble())
            // Display rotation in degrees, so the heading follows how the screen is turned.
            val rotationDegrees = (context.display?.rotation ?: 0) * 90
            _state.update {
                it.copy(trueHeading = screenHeading(azimuth, rotationDegrees, declination))
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            // Only LOW and UNRELIABLE mark the heading as poor; MEDIUM and HIGH clear the flag.
            val unreliable = accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE ||
                accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW
            _state.update { it.copy(headingAccuracyLow = unreliable) }
        }
    }

    private companion object {
        const val TAG = "HeadingLocation"
    }
}
