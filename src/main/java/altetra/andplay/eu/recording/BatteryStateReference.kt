/*
 * Binds one RecordingEngine's onBatteryState as a three-argument function value that forwards
 * battery updates to that engine.
 */
package altetra.andplay.eu.recording

import kotlin.jvm.internal.FunctionReferenceImpl

internal class BatteryStateReference(
    receiver: RecordingEngine
  ) : FunctionReferenceImpl(
      3, receiver, RecordingEngine::class.java, "onBatteryState",
      "onBatteryState(Ljava/lang/Integer;ZZ)V", 0
    ),
    (Int?, Boolean, Boolean) -> Any? {
    /**
     * A null percent is forwarded unchanged.
     */
    override operator fun invoke(percent: Int?, charging: Boolean, powerSave: Boolean) {
      (this.receiver as RecordingEngine).onBatteryState(percent, charging, powerSave)
    }
  }
