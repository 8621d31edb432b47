/*
 * Binds one RecordingEngine's onPressure as a one-argument function value, forwarding each
 * pressure reading in hPa to that engine.
 */
package altetra.andplay.eu.recording

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PressureReference(
    receiver: RecordingEngine
  ) : FunctionReferenceImpl(
      1, receiver, RecordingEngine::class.java, "onPressure", "onPressure(D)V", 0
    ),
    (Double) -> Any? {
    override operator fun invoke(hPa: Double) {
      (this.receiver as RecordingEngine).onPressure(hPa)
    }
  }
