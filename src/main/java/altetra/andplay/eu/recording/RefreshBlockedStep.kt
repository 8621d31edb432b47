/*
 * Builds a coroutine block that calls refreshBlocked on the given service.
 */
package altetra.andplay.eu.recording

import kotlinx.coroutines.CoroutineScope

internal fun refreshBlockedStep(service: RecordingService): suspend CoroutineScope.() -> Unit = {
    service.refreshBlocked()
  }
