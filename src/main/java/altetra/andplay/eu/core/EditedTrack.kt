package altetra.andplay.eu.core

/**
 * The kept stretches of [samples] after applying [edits], in route order. Samples before
 * [Edits.trimStartMs] are skipped and the walk stops at the first sample after [Edits.trimEndMs].
 * Samples inside an [Exclusion] (both ends inclusive) are dropped. A new run starts after every
 * excluded stretch and wherever [Sample.segment] changes. Empty runs are never returned.
 * Assumes [samples] are in time order.
 */
internal fun editedRuns(samples: List<Sample>, edits: Edits): List<List<Sample>> {
    // A null trim becomes the widest Long bound, so that end's comparison below always passes.
    val trimStart = edits.trimStartMs ?: Long.MIN_VALUE
    val trimEnd = edits.trimEndMs ?: Long.MAX_VALUE
    val exclusions = mergedExclusions(edits.exclusions)
    val out = mutableListOf<List<Sample>>()
    var current = mutableListOf<Sample>()
    // The index only moves forward, so each merged exclusion is passed at most once. This holds
    // only because samples are time-ordered and the merged list is sorted.
    var exIndex = 0

    for (s in samples) {
        val t = s.timestampMs
        if (t < trimStart) continue
        // Breaking is valid only for time-ordered samples, because no later sample can fall back
        // inside the trim.
        if (t > trimEnd) break

        // Two-pointer sweep: [t, t] is tested against the merged, time-ordered intervals.
        while (exIndex < exclusions.size && exclusions[exIndex].endMs < t) exIndex++
        val cutOut = exIndex < exclusions.size && exclusions[exIndex].startMs <= t
        // Closing the run here keeps kept samples on either side of an exclusion from joining into
        // one run.
        if (cutOut) {
            if (current.isNotEmpty()) {
                out.add(current)
                current = mutableListOf()
            }
            continue
        }

        // A change of GPS segment starts a new run.
        if (current.isNotEmpty() && current.last().segment != s.segment) {
            out.add(current)
            current = mutableListOf()
        }
        current.add(s)
    }
    if (current.isNotEmpty()) out.add(current)
    return out
}

/** Merged, time-ordered exclusions for the walk in [editedRuns] (overlapping or touching intervals join). */
private fun mergedExclusions(exclusions: List<Exclusion>): List<Exclusion> {
    val merged = mutableListOf<Exclusion>()
    // Sorting by start lets each interval be compared only with the last merged one.
    for (e in exclusions.sortedBy { it.startMs }) {
        val last = merged.lastOrNull()
        // Touching intervals join because ends are inclusive. For example, [0,10] and [10,20]
        // become [0,20], while [0,10] and [11,20] stay apart.
        if (last != null && e.startMs <= last.endMs) {
            // maxOf is needed because a nested interval may end earlier. For example, [0,50]
            // followed by [10,20] still ends at 50.
            merged[merged.lastIndex] = last.copy(endMs = maxOf(last.endMs, e.endMs))
        } else {
            merged.add(e)
        }
    }
    return merged
}

/** The stretches of [samples] that [edits] cut away. See [editedRuns] for what is kept. */
fun cutSegments(samples: List<Sample>, edits: Edits): List<List<Sample>> =
    cutSegments(samples, editedRuns(samples, edits))

/**
 * The stretches of [samples] not contained in [keptRuns] (matched by timestamp), split at segment
 * changes. Stretches with fewer than two samples are dropped.
 */
fun cutSegments(samples: List<Sample>, keptRuns: List<List<Sample>>): List<List<Sample>> {
    val keptKeys = HashSet<Long>()
    // Matching is by timestamp, so a cut sample that shares a timestamp with a kept one counts as
    // kept.
    for (run in keptRuns) run.forEach { keptKeys.add(it.timestampMs) }
    val out = mutableListOf<List<Sample>>()
    var current = mutableListOf<Sample>()

    fun flush() {
        // A lone sample cannot form a line, so it is discarded. The buffer is reset either way.
        if (current.size > 1) out.add(current)
        current = mutableListOf()
    }

    for (s in samples) {
        if (s.timestampMs in keptKeys) {
            flush()
        } else {
            if (current.isNotEmpty() && current.last().segment != s.segment) flush()
            current.add(s)
        }
    }
    flush()
    return out
}
