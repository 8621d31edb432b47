/*
 * Draws an elevation profile and turns touches on it into a highlighted sample index. Each section
 * of points is thinned, then scaled between the shared altitude extremes and the last entry of
 * distances, and drawn as a filled area with an outline. Taps and horizontal drags convert the
 * touch x position into a distance and pass the nearest sample index to the caller. The caller
 * feeds that index back as highlightIndex, which the chart draws as a vertical cursor.
 */
package altetra.andplay.eu.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import altetra.andplay.eu.map.nearestSampleIndexAtDistance
import altetra.andplay.eu.map.simplifyForDisplay

/**
 * Elevation vs. distance chart with one line and filled area per section.
 * Tapping or dragging the chart reports the nearest sample index to
 * [onHighlight]; [highlightIndex] is drawn as a vertical cursor.
 */
@Composable
internal fun ElevationChart(
    lines: List<List<ChartPoint>>,
    distances: DoubleArray,
    highlightIndex: Int?,
    onHighlight: (index: Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn unless there are at least two points in total and at least one distance, so
    // distances.last() below always has a value.
    if (lines.sumOf { it.size } < 2 || distances.isEmpty()) return

    // Each section is simplified proportionally so the total point count stays
    // near 2000 regardless of how many sections there are.
    val simplified = remember(lines) {
        // The point budget is shared between sections: with 3 sections each keeps up to 666
        // points, and with more than 1000 sections the integer division drops below 2, so the
        // floor of 2 applies.
        val perSection = maxOf(2, 2000 / lines.size)
        lines.map { it.simplifyForDisplay(perSection) }
    }
    val minAlt = remember(lines) { lines.minOf { section -> section.minOf { it.altitude } } }
    val maxAlt = remember(lines) { lines.maxOf { section -> section.maxOf { it.altitude } } }

    // The floor of 1 keeps xFor and the touch mapping from dividing by zero when the total
    // distance is 0.
    val maxDist = distances.last().coerceAtLeast(1.0)
    // A flat profile would give a zero range, so the span is at least 10. For example, min 100 and
    // max 103 fill only 30% of the plot height.
    val altRange = (maxAlt - minAlt).coerceAtLeast(10.0)

    // Guards against a caller passing a fresh lambda every recomposition — the
    // pointer gestures read the latest value instead of restarting their
    // pointerInput scope.
    val currentOnHighlight by rememberUpdatedState(onHighlight)

    val lineColor = MaterialTheme.colorScheme.primary
    val fillColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)
    val cursorColor = MaterialTheme.colorScheme.onSurfaceVariant

    Box(
        modifier
            .fillMaxWidth()
            .height(140.dp),
    ) {
        // Vertical insets leave room for the axis labels above and below the plot.
        val chartModifier = Modifier
            .matchParentSize()
            .padding(vertical = 18.dp)
            .pointerInput(distances) {
                // Turns a pixel into a distance by its share of the padded input width. For
                // example, x = 100 on a 400-pixel width gives 0.25 × maxDist.
                fun pick(xPixel: Float) {
                    if (size.width <= 0) return
                    val fraction = (xPixel / size.width).coerceIn(0f, 1f)
                    currentOnHighlight(nearestSampleIndexAtDistance(distances, fraction * maxDist))
                }
                // Taps and drags use separate pointerInput blocks because each detector suspends
                // for the life of its scope, so a second detector in the same block would never
                // run.
                detectTapGestures(onTap = { pos -> pick(pos.x) })
            }
            .pointerInput(distances) {
                fun pick(xPixel: Float) {
                    if (size.width <= 0) return
                    val fraction = (xPixel / size.width).coerceIn(0f, 1f)
                    currentOnHighlight(nearestSampleIndexAtDistance(distances, fraction * maxDist))
                }
                detectHorizontalDragGestures { change, _ -> pick(change.position.x) }
            }
        Canvas(chartModifier) {
            // Both mappings use the padded canvas size, the same size the touch handlers use, so
            // the cursor and the touches line up.
            fun xFor(distM: Double) = (distM / maxDist * size.width).toFloat()
            // Canvas y grows downward, so the value is subtracted from the height to put minAlt at
            // the bottom edge and minAlt + altRange at the top.
            fun yFor(alt: Double) = (size.height - ((alt - minAlt) / altRange * size.height)).toFloat()

            // One line and filled area per simplified section.
            simplified.forEach { section ->
                val line = Path()
                val fill = Path()
                section.forEachIndexed { i, p ->
                    val x = xFor(p.distanceMeters)
                    val y = yFor(p.altitude)
                    if (i == 0) {
                        line.moveTo(x, y)
                        // The fill starts on the baseline below the first point and then rises to
                        // it through the lineTo after this branch.
                        fill.moveTo(x, size.height)
                    } else {
                        line.lineTo(x, y)
                    }
                    fill.lineTo(x, y)
                }
                // This drops back to the baseline below the last point so close() seals the area
                // along the bottom.
                fill.lineTo(xFor(section.last().distanceMeters), size.height)
                fill.close()
                // The fill is drawn before the stroke so the outline stays visible on top of the
                // translucent area.
                drawPath(fill, fillColor)
                drawPath(line, lineColor, style = Stroke(width = 2.dp.toPx()))
            }

            // The cursor position comes from the full distances array, not the thinned points, so
            // the index is checked against its bounds.
            if (highlightIndex != null && highlightIndex in distances.indices) {
                val x = xFor(distances[highlightIndex])
                drawLine(cursorColor, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.dp.toPx())
            }
        }
        // The labels sit in the 18 dp bands left by the plot's padding: top-left shows maxAlt,
        // bottom-left shows minAlt, and bottom-right shows the total distance.
        Text(
            formatMeters(maxAlt),
            modifier = Modifier.align(Alignment.TopStart),
            style = MaterialTheme.typography.labelSmall,
            color = cursorColor,
        )
        Text(
            formatMeters(minAlt),
            modifier = Modifier.align(Alignment.BottomStart),
            style = MaterialTheme.typography.labelSmall,
            color = cursorColor,
        )
        Text(
            formatDistance(maxDist),
            modifier = Modifier.align(Alignment.BottomEnd),
            style = MaterialTheme.typography.labelSmall,
            color = cursorColor,
        )
    }
}
