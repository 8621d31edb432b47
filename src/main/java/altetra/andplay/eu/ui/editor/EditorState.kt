package altetra.andplay.eu.ui.editor

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import altetra.andplay.eu.core.Edits
import altetra.andplay.eu.core.Exclusion
import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.SmartCut
import altetra.andplay.eu.core.editedRuns
import altetra.andplay.eu.core.distanceMeters
import altetra.andplay.eu.core.movingTimeMs

/**
 * The editor's control model with no rendering. Pure: timestamps in,
 * timestamps out (trims, revert, exclusion adds, suggestion application).
 */
data class EditorState(
    val windowStartMs: Long,
    val windowEndMs: Long,
    val trimStartMs: Long,
    val trimEndMs: Long,
    val exclusions: List<Exclusion>,
    private val samples: List<Sample>,
    private val initial: Edits,
) {

    /** Stats preview of the edited runs, computed on first access. */
    val preview: PreviewStats by lazy { previewOf(editedRuns(samples, toEdits())) }

    /** Trim end lies after the window start and before the window end. */
    val canSplit: Boolean
        get() = windowStartMs + 1 <= trimEndMs && trimEndMs < windowEndMs

    /** True once anything differs from an empty set of edits. */
    val hasEdits: Boolean
        get() = toEdits() != Edits()

    /** True when the edits differ from the loaded ones. */
    fun isDirty(): Boolean = toEdits() != initial

    /**
     * Clamped to the window start last, so that bound wins over the 1s gap; e.g. window 0..10000,
     * trim end 5000: 4800 becomes 4000.
     */
    fun setTrimStart(ms: Long): EditorState =
        copy(trimStartMs = ms.coerceAtMost(trimEndMs - MIN_GAP_MS).coerceAtLeast(windowStartMs))

    /**
     * Mirror of setTrimStart: the window end is applied last and wins over the gap.
     */
    fun setTrimEnd(ms: Long): EditorState =
        copy(trimEndMs = ms.coerceAtLeast(trimStartMs + MIN_GAP_MS).coerceAtMost(windowEndMs))

    /** Endpoint-ordered exclusion; spans of 2s or less are ignored. */
    fun addExclusion(aMs: Long, bMs: Long): EditorState =
        if (abs(bMs - aMs) <= MIN_EXCLUSION_MS) this
        else copy(exclusions = exclusions + Exclusion(min(aMs, bMs), max(aMs, bMs)))

    fun removeExclusion(exclusion: Exclusion): EditorState =
        copy(exclusions = exclusions - exclusion)

    /** Reverts to the original: trims to full window, no exclusions. */
    fun revertAll(): EditorState =
        copy(trimStartMs = windowStartMs, trimEndMs = windowEndMs, exclusions = emptyList())

    /**
     * Goes through setTrimStart, so the suggestion is clamped; no head cut leaves the state
     * unchanged.
     */
    fun applyHeadSuggestion(suggestion: SmartCut.Suggestion): EditorState =
        suggestion.headCutEndMs?.let(::setTrimStart) ?: this

    fun applyTailSuggestion(suggestion: SmartCut.Suggestion): EditorState =
        suggestion.tailCutStartMs?.let(::setTrimEnd) ?: this

    /**
     * A trim sitting on its window bound becomes null, so an untrimmed state equals Edits() and
     * hasEdits stays false.
     */
    fun toEdits(): Edits = Edits(
        trimStartMs = trimStartMs.takeIf { it > windowStartMs },
        trimEndMs = trimEndMs.takeIf { it < windowEndMs },
        exclusions = exclusions,
    )

    companion object {
        const val MIN_GAP_MS = 1_000L
        const val MIN_EXCLUSION_MS = 2_000L

        fun of(samples: List<Sample>, initial: Edits): EditorState {
            // With no samples the window collapses to 0..0.
            val start = samples.firstOrNull()?.timestampMs ?: 0L
            val end = samples.lastOrNull()?.timestampMs ?: start
            return EditorState(
                windowStartMs = start,
                windowEndMs = end,
                trimStartMs = initial.trimStartMs ?: start,
                trimEndMs = initial.trimEndMs ?: end,
                exclusions = initial.exclusions,
                samples = samples,
                initial = initial,
            )
        }
    }
}

/** Stats of the edited track for the preview. */
fun previewOf(runs: List<List<Sample>>): PreviewStats =
    PreviewStats(
        distanceMeters = distanceMeters(runs),
        movingMs = movingTimeMs(runs),
        samplesKept = runs.sumOf { it.size },
    )
