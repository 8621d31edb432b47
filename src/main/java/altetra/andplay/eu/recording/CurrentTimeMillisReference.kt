/*
 * Exposes System.currentTimeMillis as a single unbound zero-argument function value; each invoke
 * reads the wall clock afresh.
 */
package altetra.andplay.eu.recording

import kotlin.jvm.internal.FunctionReferenceImpl

internal object CurrentTimeMillisReference : FunctionReferenceImpl(
    0, System::class.java, "currentTimeMillis", "currentTimeMillis()J", 0
  ),
    () -> Any? {
    override operator fun invoke(): Long = System.currentTimeMillis()
  }
