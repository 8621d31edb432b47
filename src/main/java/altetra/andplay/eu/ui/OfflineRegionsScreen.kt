/*
 * Shows the offline map regions held by OfflineRegions and lets the user add one around the
 * current location. The region list comes from a state flow on OfflineRegions, so rows redraw
 * whenever it emits. Setting addingArea swaps the whole screen for AddRegion. AddRegion runs its
 * own location provider while it is shown and reports the chosen name and bounds back through
 * onDownload. Every download covers zoom 0 through MAX_ZOOM.
 */
package altetra.andplay.eu.ui

import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import altetra.andplay.eu.offline.Bounds
import altetra.andplay.eu.offline.OfflineRegions
import altetra.andplay.eu.offline.RegionInfo
import altetra.andplay.eu.offline.RegionState
import altetra.andplay.eu.offline.boundsAround
import altetra.andplay.eu.offline.roughTileCount
import altetra.andplay.eu.recording.HeadingLocationProvider

/** Highest zoom level downloaded for an offline region. */
private const val MAX_ZOOM = 14

/**
 * Lists offline regions with their download progress and offers an add flow
 * that downloads an area around the device's current fix.
 */
@Composable
fun OfflineRegionsScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // Remembered so recompositions keep the same OfflineRegions object instead of calling get
    // again each time.
    val offline = remember { OfflineRegions.get(context) }
    val regions by offline.regions.collectAsState()

    var addingArea by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once when the screen enters composition. It sits above the early
    // return, so leaving the add flow does not reload the list again.
    LaunchedEffect(Unit) { offline.reload() }

    // Back closes the add flow first, then the screen.
    BackHandler {
        // Registered before the early return below, so this handler stays active while AddRegion
        // is shown and catches back there too.
        if (addingArea) addingArea = false else onClose()
    }

    if (addingArea) {
        // The return right after this call skips the Scaffold, so only the add flow is drawn.
        // onDone just clears the flag, which brings the list back.
        AddRegion(
            onDone = { addingArea = false },
            onDownload = { name, bounds -> offline.add(name, bounds, 0, MAX_ZOOM) }
        )
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Offline regions") },
                navigationIcon = { TextButton(onClick = onClose) { Text("Back") } },
                actions = {
                    TextButton(onClick = { addingArea = true }) { Text("Add area") }
                }
            )
        }
    ) { padding ->
        if (regions.isEmpty()) {
            // Empty state, shown whenever the flow holds no regions, including before reload has
            // produced any.
            Box(Modifier.padding(padding).fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("No offline regions", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "Download map tiles for an area before your trip so the base map still shows with no signal.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center
                    )
                }
            }
        } else {
            LazyColumn(Modifier.padding(padding).fillMaxSize()) {
                // Rows are keyed by region id so each row's state follows its region when the list
                // changes. Two regions with the same id would break LazyColumn's keying. Delete
                // passes the row's own region object to remove.
                items(regions, key = { it.id }) { region ->
                    RegionRow(region, onDelete = { offline.remove(region) })
                    HorizontalDivider()
                }
            }
        }
    }
}

@Composable
private fun RegionRow(region: RegionInfo, onDelete: () -> Unit) {
    val context = LocalContext.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(region.name, style = MaterialTheme.typography.titleMedium)
            // The when has no else branch, so adding a RegionState value will not compile until it
            // gets a label here.
            val status = when (region.state) {
                RegionState.PENDING -> "Pending"
                RegionState.DOWNLOADING -> "Downloading…"
                RegionState.PAUSED -> "Paused"
                RegionState.DOWNLOADED -> "Downloaded"
            }
            // A non-null error is joined to the status, so a paused region with error "timeout"
            // reads "Paused · timeout".
            val detail = region.error?.let { "$status · $it" } ?: status
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // Progress is drawn only for pending or downloading regions. Paused and finished
            // regions show just the status and size.
            if (region.state == RegionState.DOWNLOADING || region.state == RegionState.PENDING) {
                val expected = region.resourcesExpected
                // The check on expected avoids dividing by zero. With 250 tiles done of 1000
                // expected, the bar shows 0.25. While the total is unknown, the bar is
                // indeterminate instead.
                if (expected > 0) {
                    LinearProgressIndicator(
                        progress = { region.tilesCompleted.toFloat() / expected },
                        Modifier.fillMaxWidth()
                    )
                } else {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
            // Shows bytes downloaded so far in the device's short size units, such as KB or MB.
            Text(
                Formatter.formatShortFileSize(context, region.bytesCompleted),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
        TextButton(onClick = onDelete) { Text("Delete") }
    }
}

/**
 * Picks a region around the device's current fix, with a rough tile-count
 * estimate.
 */
@Composable
private fun AddRegion(onDone: () -> Unit, onDownload: (name: String, bounds: Bounds) -> Unit) {
    val context = LocalContext.current
    // The provider is remembered, and the effect is keyed on it, so start runs once. stop runs
    // when AddRegion leaves composition through Cancel, Download or back.
    val fixes = remember { HeadingLocationProvider(context) }
    DisposableEffect(fixes) {
        fixes.start()
        onDispose { fixes.stop() }
    }
    // lat and lon in this state stay null until the first fix arrives.
    val fix by fixes.state.collectAsState()

    var name by remember { mutableStateOf("") }
    // The radius starts at 10 km.
    var radiusKm by remember { mutableFloatStateOf(10f) }

    // The slider range 2..50 with 47 steps gives 49 positions, one per whole kilometre. roundToInt
    // turns a float such as 9.9999 into 10.
    val radius = radiusKm.roundToInt()
    // Copied into locals so the null checks below can smart-cast them. A delegated property like
    // fix cannot be smart-cast.
    val lat = fix.lat
    val lon = fix.lon

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Add offline area") },
                navigationIcon = { TextButton(onClick = onDone) { Text("Cancel") } }
            )
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Region name") },
                placeholder = { Text("e.g. Black Forest day ride") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Text("Radius: $radius km")
            Slider(value = radiusKm, onValueChange = { radiusKm = it }, valueRange = 2f..50f, steps = 47)

            if (lat != null && lon != null) {
                // The estimate is recomputed on every recomposition, so it follows the slider as
                // it moves.
                val bounds = boundsAround(lat, lon, radius.toDouble())
                val tiles = roughTileCount(bounds, 0, MAX_ZOOM)
                Text(
                    "≈$tiles tiles (rough estimate, actual size varies by area)",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CircularProgressIndicator()
                    Text("Finding your location…")
                }
            }

            // A blank name keeps the button disabled. The click handler checks lat and lon again
            // before using them.
            Button(
                enabled = lat != null && name.isNotBlank(),
                onClick = {
                    if (lat != null && lon != null) {
                        // The bounds use the same lat, lon and radius as the estimate shown above,
                        // so the download matches that figure. onDone then closes the add flow,
                        // which stops the location provider.
                        onDownload(name.trim(), boundsAround(lat, lon, radius.toDouble()))
                        onDone()
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Download") }
        }
    }
}
