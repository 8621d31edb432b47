package altetra.andplay.eu.recording

/**
 * What a [RecordingService] (re)start was triggered by.
 */
enum class RestartPath {
  WATCHDOG,

  BOOT,
}
