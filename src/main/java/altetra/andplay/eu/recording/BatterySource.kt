/*
 * Reports battery percent, charging state and power-save mode to a callback. start registers one
 * receiver for both broadcasts and reports at once from the sticky battery intent. Each later
 * broadcast calls report, which reads battery values from the last stored battery intent and reads
 * power-save mode from PowerManager.
 */
package altetra.andplay.eu.recording

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager

/** Battery percentage, charging state, and power-save mode. */
class BatterySource(
    private val context: Context,
    private val onReading: (percent: Int?, charging: Boolean, powerSave: Boolean) -> Unit,
) {
    private val powerManager = context.getSystemService(PowerManager::class.java)
    private var lastBatteryIntent: Intent? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only battery intents are stored, so a power-save broadcast reports the previous
            // battery values with a fresh powerSave.
            if (intent.action == Intent.ACTION_BATTERY_CHANGED) lastBatteryIntent = intent
            report()
        }
    }

    fun start() {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED).apply {
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        }
        // BATTERY_CHANGED is sticky, so registering returns the current state.
        lastBatteryIntent = context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        report()
    }

    fun stop() = context.unregisterReceiver(receiver)

    private fun report() {
        val intent = lastBatteryIntent
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Level 45 with scale 50 gives 90. A missing extra or a zero scale gives null.
        val percent = if (level >= 0 && scale > 0) (level * 100f / scale).toInt() else null

        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL

        onReading(percent, charging, powerManager.isPowerSaveMode)
    }
}
