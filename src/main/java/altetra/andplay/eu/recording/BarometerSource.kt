/*
 * Streams barometric pressure in hPa to a callback on its own background thread. start looks up
 * the default pressure sensor, starts a HandlerThread and registers the listener with a Handler on
 * that thread's looper, so onPressure runs there rather than on the caller's thread. stop
 * unregisters and quits the thread, and the thread field doubles as the running flag.
 */
package altetra.andplay.eu.recording

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread

/** Barometric pressure (hPa); `onPressure` only fires when a pressure sensor is present. */
class BarometerSource(context: Context, private val onPressure: (Double) -> Unit) {
    private val sensorManager = context.getSystemService(SensorManager::class.java)
    private var thread: HandlerThread? = null

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // values[0] is pressure in hPa (millibar) for TYPE_PRESSURE.
            onPressure(event.values[0].toDouble())
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    fun start() {
        if (thread != null) return
        // Without a pressure sensor, start returns leaving thread null, so no callback ever fires
        // and a later start tries again.
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) ?: return
        val t = HandlerThread("barometer").apply { start() }
        thread = t
        sensorManager.registerListener(listener, sensor, SAMPLING_PERIOD_US, Handler(t.looper))
    }

    fun stop() {
        sensorManager.unregisterListener(listener)
        thread?.quitSafely()
        thread = null
    }

    private companion object {
        /**
         * This is a sampling period in microseconds that the framework treats only as a hint.
         */
        const val SAMPLING_PERIOD_US = 1_000_000 // ~1 Hz
    }
}
