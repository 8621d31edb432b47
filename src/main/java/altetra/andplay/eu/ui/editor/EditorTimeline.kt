/*
 * Draws a fixed-height Compose canvas with altitude samples plotted across the editor's visible
 * time window, gray shading outside the trim range, red bands for exclusions, an orange band for a
 * removal being dragged, and two trim handles. One pointer-input block turns touch x positions
 * into timestamps. At drag start it decides whether a handle or a new removal range was grabbed,
 * and it reports edits by passing a new EditorState to onChange. Hit-testing and drawing both map
 * time to x through xPosition, so handles are grabbed where they appear. The removal preview lives
 * in local state and becomes an exclusion only when the drag ends.
 */
package altetra.andplay.eu.ui.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.map.simplifyForDisplay
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Canvas-based timeline editor: an altitude-over-time waveform with trim handles and red
 * exclusion bands.
 *
 * Direct manipulation:
 * - drag a trim handle to move it
 * - when [selectingRemoval] is on, a drag away from the handles selects a range to remove (shown
 *   as a live preview band)
 */
@Composable
fun EditorTimeline(
    samples: List<Sample>,
    state: EditorState,
    selectingRemoval: Boolean,
    onChange: (EditorState) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Downsample once per sample set for display.
    val displaySamples = remember(samples) {
        // Samples without altitude are dropped before simplifying, and the later bestAltitude!!
        // reads depend on this filter.
        samples.filter { it.bestAltitude != null }
            .simplifyForDisplay(1500)
    }
    // An empty list falls back to 0.0 here and 1.0 below.
    val minAlt = remember(displaySamples) {
        displaySamples.minOfOrNull { it.bestAltitude!! } ?: 0.0
    }
    val maxAlt = remember(displaySamples) {
        // Forcing a span of at least 1 keeps the waveform's division nonzero. If every sample is
        // at 200 m, the range becomes 200–201 and the line lies flat along the bottom.
        max(displaySamples.maxOfOrNull { it.bestAltitude!! } ?: 1.0, minAlt + 1.0)
    }

    // Anchor live references so the gesture (attached once) always sees the newest values.
    val liveState = rememberUpdatedState(state)
    val liveOnChange = rememberUpdatedState(onChange)
    val liveSelecting = rememberUpdatedState(selectingRemoval)

    // Live drag preview: a band being selected while dragging, rendered until the gesture ends.
    val selectionPreview = remember { mutableStateOf<Pair<Long, Long>?>(null) }

    val waveformColor = MaterialTheme.colorScheme.primary
    val surfaceColor = MaterialTheme.colorScheme.surfaceVariant
    val trimColor = MaterialTheme.colorScheme.primary
    val exclusionColor = Color.Red
    val selectionColor = Color(0xFFFF9500)

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(140.dp)
            .background(surfaceColor, RoundedCornerShape(12.dp))
            .pointerInput(Unit) {
                // Which element the current drag grabbed, if any.
                var drag: Drag? = null
                // This is the timestamp under the finger when the drag began, and it anchors the
                // removal range.
                var dragStartMs = 0L

                // The fraction is clamped, so a drag past either edge stops at the window bounds.
                // For example, with a width of 1000 px and a window of 10,000–20,000 ms, x = 250
                // gives 12,500 ms and x = -40 gives 10,000 ms.
                fun xToMs(x: Float): Long {
                    val s = liveState.value
                    val fraction = (x / size.width).coerceIn(0f, 1f)
                    return s.windowStartMs +
                        (fraction * (s.windowEndMs - s.windowStartMs)).toLong()
                }
                // This reads liveState because pointerInput(Unit) is never restarted, so
                // hit-testing follows the current window.
                fun msToX(ms: Long): Float = xPosition(liveState.value, ms, size.width.toFloat())

                detectDragGestures(
                    onDragStart = { offset ->
                        val threshold = 24.dp.toPx()
                        val s = liveState.value
                        val startDist = abs(offset.x - msToX(s.trimStartMs))
                        val endDist = abs(offset.x - msToX(s.trimEndMs))
                        drag = when {
                            // When both handles are within the threshold, the nearer one wins, and
                            // a tie goes to the start handle.
                            startDist <= threshold && startDist <= endDist -> Drag.START
                            // The end handle is chosen only when it is within the threshold and
                            // the start handle was not picked.
                            endDist <= threshold -> Drag.END
                            // A removal selection begins only away from both handles. Otherwise
                            // drag stays null and the gesture does nothing.
                            liveSelecting.value -> Drag.SELECT
                            else -> null
                        }
                        dragStartMs = xToMs(offset.x)
                        if (drag == Drag.SELECT) selectionPreview.value = dragStartMs to dragStartMs
                    },
                    onDrag = { change, _ ->
                        val ms = xToMs(change.position.x)
                        when (drag) {
                            // Each move sends a whole new state. The parent must pass it back as
                            // state so liveState sees it on the next move.
                            Drag.START -> liveOnChange.value(liveState.value.setTrimStart(ms))
                            Drag.END -> liveOnChange.value(liveState.value.setTrimEnd(ms))
                            // The range may run backwards when dragging left. Drawing orders it
                            // with min/max.
                            Drag.SELECT -> selectionPreview.value = dragStartMs to ms
                            null -> Unit
                        }
                    },
                    onDragEnd = {
                        selectionPreview.value?.let { (a, b) ->
                            liveOnChange.value(liveState.value.addExclusion(a, b))
                        }
                        selectionPreview.value = null
                        drag = null
                    },
                    onDragCancel = {
                        selectionPreview.value = null
                        drag = null
                    },
                )
            },
    ) {
        // Drawing uses the state parameter directly, since the draw lambda runs with the current
        // composition's values.
        fun msToX(ms: Long): Float = xPosition(state, ms, size.width)

        // Waveform.
        if (displaySamples.size > 1) {
            val path = Path()
            // For example, with altitudes 100–300 m and a height of 140 px, 200 m gives y = 140 −
            // 0.5 × 140 = 70.
            displaySamples.forEachIndexed { index, sample ->
                val y = size.height -
                    ((sample.bestAltitude!! - minAlt) /
                        (maxAlt - minAlt) * size.height).toFloat()
                // Samples outside the window map to x values below 0 or beyond the width.
                val x = msToX(sample.timestampMs)
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, color = waveformColor, style = Stroke(width = 2.dp.toPx()))
        }

        // Shade everything outside the current trim window.
        shade(msToX(state.windowStartMs), msToX(state.trimStartMs), Color.Gray.copy(alpha = 0.35f))
        // When the trim edge sits on or past the window edge, toX is not greater than fromX and
        // shade draws nothing.
        shade(msToX(state.trimEndMs), msToX(state.windowEndMs), Color.Gray.copy(alpha = 0.35f))

        // Exclusions (committed and in-preview).
        state.exclusions.forEach { exclusion ->
            shade(msToX(exclusion.startMs), msToX(exclusion.endMs), exclusionColor.copy(alpha = 0.25f))
        }
        // min/max order a leftward drag so the band has a positive width.
        selectionPreview.value?.let { (a, b) ->
            shade(msToX(min(a, b)), msToX(max(a, b)), selectionColor.copy(alpha = 0.35f))
        }

        // Trim handles.
        listOf(state.trimStartMs, state.trimEndMs).forEach { ms ->
            val x = msToX(ms)
            // The handle is centered on its timestamp and reaches half its width to each side.
            val handleWidth = 6.dp.toPx()
            drawRoundRect(
                color = trimColor,
                topLeft = androidx.compose.ui.geometry.Offset(x - handleWidth / 2, 0f),
                size = androidx.compose.ui.geometry.Size(handleWidth, size.height),
                cornerRadius = CornerRadius(handleWidth / 2, handleWidth / 2),
            )
        }
    }
}

private fun xPosition(state: EditorState, ms: Long, width: Float): Float {
    // A window of zero length is treated as 1 ms so the division never fails. For example, 15,000
    // ms in a 10,000–20,000 ms window at a width of 1000 px gives x = 500.
    val span = (state.windowEndMs - state.windowStartMs).coerceAtLeast(1L)
    return ((ms - state.windowStartMs).toFloat() / span) * width
}

private fun DrawScope.shade(fromX: Float, toX: Float, color: Color) {
    // Empty or inverted ranges draw nothing.
    if (toX <= fromX) return
    drawRect(
        color = color,
        topLeft = androidx.compose.ui.geometry.Offset(fromX, 0f),
        size = androidx.compose.ui.geometry.Size(toX - fromX, size.height),
    )
}
