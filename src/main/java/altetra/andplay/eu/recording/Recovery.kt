package altetra.andplay.eu.recording

import altetra.andplay.eu.data.ActivityRecord

/**
 * What the launch does with an interrupted activity.
 *
 * @param activeInPrefs the stored session marker (null after a force stop).
 * @param interrupted the open activity in the database, if any.
 * @param serviceRunning whether [RecordingService] is up in this process.
 */
internal fun recoveryDecision(
    activeInPrefs: String?,
    interrupted: ActivityRecord?,
    serviceRunning: Boolean
): Recovery = when {
  // Checked first: a running service wins even over a matching marker, and interrupted is non-null
  // in the branches below.
  interrupted == null || serviceRunning -> Recovery.None
  // The marker names exactly this session: resume it without asking.
  interrupted.id == activeInPrefs -> Recovery.AutoResume
  else -> Recovery.Prompt
}

/** The session marker is dropped when the process start follows a force stop. */
internal fun markerAfterProcessStart(marker: String?, wasForceStopped: Boolean): String? =
    if (wasForceStopped) null else marker
