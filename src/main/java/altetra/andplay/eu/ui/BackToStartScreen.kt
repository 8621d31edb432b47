/*
 * Guides the user back to the first point of a recorded track, either as a trail map or as a
 * compass arrow. BackToStartScreen owns a HeadingLocationProvider for as long as it is composed
 * and turns its state into the current position. TRAIL mode splits the track at the point nearest
 * that position and draws the remaining and passed parts separately. ARROW mode hands the start,
 * position, accuracy and heading to Arrow, which computes distance and bearing and keeps the
 * arrow's rotation continuous across north.
 */
package altetra.andplay.eu.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale
import altetra.andplay.eu.core.LatLon
import altetra.andplay.eu.core.arrowRotation
import altetra.andplay.eu.core.bearingDegrees
import altetra.andplay.eu.core.haversineMeters
import altetra.andplay.eu.core.isLowConfidence
import altetra.andplay.eu.core.splitAtNearest
import altetra.andplay.eu.map.LatLonAccuracy
import altetra.andplay.eu.map.TrackMap
import altetra.andplay.eu.recording.HeadingLocationProvider

/**
 * Shown under the content area in both modes.
 */
private const val PHILOSOPHY =
    "The arrow shows direction only — it doesn't know the terrain. " +
    "Your recorded trail is a route you've already walked."

/**
 * Shows the way you came and an arrow that points back to the start.
 * Both the top-bar back and the system back call [onClose].
 */
@Composable
fun BackToStartScreen(track: List<LatLon>, onClose: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one provider across recompositions; the DisposableEffect keyed on it starts
    // it on entry and stops it when the screen leaves composition, so sensor updates end with the
    // screen.
    val provider = remember { HeadingLocationProvider(context) }
    DisposableEffect(provider) {
        provider.start()
        onDispose { provider.stop() }
    }
    // Each new provider state recomposes the screen.
    val hl by provider.state.collectAsState()
    // Starts in TRAIL; the choice survives recomposition but not leaving the screen.
    var mode by remember { mutableStateOf(Mode.TRAIL) }
    // While composed, system back is intercepted and routed to the same onClose as the top-bar
    // button.
    BackHandler(onBack = onClose)

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Back to start") },
            navigationIcon = { TextButton(onClick = onClose) { Text("Back") } },
        )
    }) { inner ->
        Column(
            Modifier
                .padding(inner)
                .fillMaxSize()
                .padding(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                // The order of Mode.entries sets the button order; itemShape takes the index and
                // count so that only the outer ends of the row are rounded.
                Mode.entries.forEachIndexed { i, m ->
                    SegmentedButton(
                        selected = m == mode,
                        onClick = { mode = m },
                        shape = SegmentedButtonDefaults.itemShape(i, Mode.entries.size),
                    ) { Text(m.title) }
                }
            }

            // A position exists only when both coordinates are present; otherwise here stays null
            // and each mode falls back to its no-position behaviour.
            val here = if (hl.lat != null && hl.lon != null) LatLon(hl.lat!!, hl.lon!!) else null
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                when (mode) {
                    Mode.TRAIL -> {
                        // The split is recomputed only when track or here changes, and is null
                        // while there is no position.
                        val split = remember(track, here) { here?.let { splitAtNearest(track, it) } }
                        // Without a position, the whole track is drawn as remaining.
                        val remaining = split?.remaining ?: track
                        // A passed part with fewer than two points is dropped, since it cannot be
                        // drawn as a line.
                        val passed = split?.passed?.takeIf { it.size > 1 }
                        TrackMap(
                            runs = listOf(remaining),
                            cutSegments = passed?.let { listOf(it) } ?: emptyList(),
                            me = here?.let { LatLonAccuracy(it.lat, it.lon, hl.accuracy ?: 0.0) },
                            follow = true,
                            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                        )
                    }
                    // The start is the track's first point, which is null for an empty track.
                    Mode.ARROW -> Arrow(
                        start = track.firstOrNull(),
                        here = here,
                        accuracy = hl.accuracy,
                        heading = hl.trueHeading,
                        calibrate = hl.headingAccuracyLow,
                    )
                }
            }

            // Reminder: an arrow, not a route.
            Text(
                PHILOSOPHY,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The heading arrow toward [start], with the distance left and the confidence warnings. */
@Composable
private fun Arrow(start: LatLon?, here: LatLon?, accuracy: Double?, heading: Double?, calibrate: Boolean) {
    // If either point is missing, only the loading state is shown.
    if (start == null || here == null) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Text("Getting your location…", modifier = Modifier.padding(top = 12.dp))
        }
        return
    }
    // Great-circle distance in meters from the current position to the start.
    val distance = haversineMeters(here.lat, here.lon, start.lat, start.lon)
    // A missing accuracy is passed as -1.0.
    val lowConfidence = isLowConfidence(accuracy ?: -1.0)
    val orange = Color(0xFFFF9500)
    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (lowConfidence) {
            // The arrow is withheld while the fix is too coarse.
            Text("Low GPS confidence (±${(accuracy ?: 0.0).toInt()} m) — direction may not be reliable here.",
                color = orange, textAlign = TextAlign.Center)
        } else {
            // The bearing to the start is adjusted by the device heading, and a missing heading is
            // treated as 0.0.
            val rotation = arrowRotation(bearingDegrees(here.lat, here.lon, start.lat, start.lon), heading ?: 0.0)
            // Take the short way round across the 359→0 wrap; without this the arrow
            // spins the long way around every crossing of north.
            val last = remember { floatArrayOf(rotation.toFloat()) }
            val target = rotation.toFloat()
            // Gives the signed shortest turn in [-180, 180). For example, with last 350 and target
            // 10: -340 % 360 = -340, plus 540 is 200, % 360 is 200, minus 180 is 20, so last
            // becomes 370. The +540 keeps the operand positive, because Kotlin's % keeps the sign
            // of the dividend.
            val delta = ((target - last[0]) % 360f + 540f) % 360f - 180f
            last[0] = last[0] + delta
            // Animates from the previous unwrapped value, so values beyond 360 or below 0 are
            // expected here.
            val angle by animateFloatAsState(targetValue = last[0], label = "arrow")
            val tint = MaterialTheme.colorScheme.primary
            // The path points straight up, so an angle of 0 draws the arrow toward the top of the
            // screen.
            Canvas(Modifier.size(140.dp).rotate(angle)) {
                val w = size.width; val h = size.height
                val arrow = Path().apply {
                    // The vertices are the tip at top centre, the bottom right, a notch at 72% of
                    // the height, and the bottom left.
                    moveTo(w / 2f, 0f); lineTo(w * 0.85f, h); lineTo(w / 2f, h * 0.72f)
                    lineTo(w * 0.15f, h); close()
                }
                drawPath(arrow, color = tint)
            }
            // The arrow is still drawn, using heading 0.0, while this message is shown.
            if (heading == null) {
                Text("Waiting for the compass…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Shown together with the arrow whenever the provider reports low heading accuracy.
            if (calibrate) {
                Text("The compass needs calibrating: move the phone in a figure-8 a few times.",
                    color = orange, textAlign = TextAlign.Center)
            }
        }
        // From 1000 m the distance is shown in km with one decimal (1234 gives "1.2 km"); below
        // that it is shown in whole meters (999.6 rounds to "1000 m"). The default locale picks
        // the decimal separator, and the distance is shown in both confidence branches.
        val label = if (distance >= 1000) "%.1f km".format(Locale.getDefault(), distance / 1000.0) else "%.0f m".format(Locale.getDefault(), distance)
        Text(label, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
        Text("to start", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
