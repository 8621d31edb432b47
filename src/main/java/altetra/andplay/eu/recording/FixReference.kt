/*
 * Binds one RecordingEngine's onFix as a one-argument function value, so each FixInput passed to
 * invoke reaches that engine.
 */
package altetra.andplay.eu.recording

import kotlin.jvm.internal.FunctionReferenceImpl

internal class FixReference(
    receiver: RecordingEngine
  ) : FunctionReferenceImpl(
      1, receiver, RecordingEngine::class.java, "onFix", "onFix(Laltetra/andplay/eu/recording/FixInput;)V", 0
    ),
    (FixInput) -> Any? {
    override operator fun invoke(fix: FixInput) {
      (this.receiver as RecordingEngine).onFix(fix)
    }
  }
