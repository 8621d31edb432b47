package altetra.andplay.eu.core

/**
 * The edits applied to a recorded track: a trim of its ends and ranges removed from the middle.
 *
 * Everything before [trimStartMs] or after [trimEndMs] is left out; null leaves that end of the
 * range open. [exclusions] removes stretches from the middle. Absolute epoch millis throughout,
 * the same timebase as [Sample.timestampMs].
 */
data class Edits(
    val trimStartMs: Long? = null,
    val trimEndMs: Long? = null,
    val exclusions: List<Exclusion> = emptyList(),
)
