package altetra.andplay.eu.recording

internal suspend fun drainAndClose(draining: RecordingEngine) {
    try {
      // Run a final tick and wait for the engine to go idle before closing it.
      draining.tick()
      draining.awaitIdle()
    } finally {
      // Close runs even when tick or awaitIdle throws or is cancelled.
      draining.close()
    }
  }
