/*
 * Binds a RecordingService's hasInternet as a zero-argument function value; the receiver is cast
 * back to RecordingService on each invoke.
 */
package altetra.andplay.eu.recording

import kotlin.jvm.internal.FunctionReferenceImpl

internal class HasInternetReference(
    receiver: Any
  ) : FunctionReferenceImpl(0, receiver, RecordingService::class.java, "hasInternet", "hasInternet()Z", 0),
    () -> Any? {
    override fun invoke(): Boolean = (this.receiver as RecordingService).hasInternet()
  }
