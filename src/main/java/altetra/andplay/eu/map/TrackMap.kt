package altetra.andplay.eu.map

import android.graphics.Color
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.cos
import kotlin.math.sin
import altetra.andplay.eu.core.LatLon
import altetra.andplay.eu.core.haversineMeters
import altetra.andplay.eu.offline.OfflineRegions
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.PolygonOptions
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

private val RUN_COLOR = Color.rgb(0x1E, 0x88, 0xE5)
private val CUT_COLOR = Color.rgb(0x9E, 0x9E, 0x9E)
private val ACCURACY_COLOR = Color.argb(0x40, 0x1E, 0x88, 0xE5)
private const val LINE_WIDTH = 4f
private const val FOLLOW_ZOOM = 15.0

/**
 * The OpenTopoMap map with each of [runs] drawn as its own line and [cutSegments] in grey, [me] with
 * its accuracy circle, and [marker]. With [follow] the camera stays on [me]; otherwise it fits the
 * runs once. A tap or drag reports the nearest vertex of the flattened runs through [onMarkerDrag].
 */
@Composable
fun TrackMap(
    runs: List<List<LatLon>>,
    cutSegments: List<List<LatLon>> = emptyList(),
    modifier: Modifier = Modifier,
    me: LatLonAccuracy? = null,
    follow: Boolean = false,
    marker: LatLon? = null,
    onMarkerDrag: ((Int) -> Unit)? = null,
) {
    val context = LocalContext.current
    // The style is the one OfflineRegions caches, so downloaded regions serve it with no signal.
    // OfflineRegions also starts MapLibre, which must come before the MapView.
    val styleUrl = remember { OfflineRegions.get(context).styleUrl() }
    val mapView = remember { MapView(context) }
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    // Set by the first camera move; later follow moves keep the zoom the user chose.
    val framed = remember { booleanArrayOf(false) }
    val padding = with(LocalDensity.current) { 24.dp.roundToPx() }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, mapView) {
        var reached = Lifecycle.State.INITIALIZED
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> mapView.onCreate(null)
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                Lifecycle.Event.ON_DESTROY -> mapView.onDestroy()
                else -> Unit
            }
            reached = event.targetState
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Leaving the screen ends the map even while the activity lives on.
            if (reached.isAtLeast(Lifecycle.State.RESUMED)) mapView.onPause()
            if (reached.isAtLeast(Lifecycle.State.STARTED)) mapView.onStop()
            if (reached.isAtLeast(Lifecycle.State.CREATED)) mapView.onDestroy()
        }
    }
    LaunchedEffect(mapView) {
        mapView.getMapAsync { m -> m.setStyle(styleUrl) { map = m } }
    }

    AndroidView(factory = { mapView }, modifier = modifier, update = { view ->
        val m = map
        view.setOnTouchListener(if (m == null || onMarkerDrag == null) null else View.OnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_DOWN || e.actionMasked == MotionEvent.ACTION_MOVE) {
                val p = m.projection.fromScreenLocation(PointF(e.x, e.y))
                nearestVertex(runs, LatLon(p.latitude, p.longitude))?.let(onMarkerDrag)
            }
            true
        })
    })

    val m = map ?: return
    // Effects keyed on what they draw run as the composition applies, without waiting for a frame.
    DisposableEffect(m, runs, cutSegments, me, marker) {
        m.clear()
        // One line per run, so nothing is drawn across a gap.
        runs.filter { it.size > 1 }.forEach {
            m.addPolyline(PolylineOptions().addAll(it.map(::latLng)).color(RUN_COLOR).width(LINE_WIDTH))
        }
        cutSegments.filter { it.size > 1 }.forEach {
            m.addPolyline(PolylineOptions().addAll(it.map(::latLng)).color(CUT_COLOR).width(LINE_WIDTH))
        }
        me?.let {
            if (it.accuracyMeters > 0) {
                m.addPolygon(PolygonOptions().addAll(circle(it)).fillColor(ACCURACY_COLOR))
            }
            m.addMarker(MarkerOptions().position(LatLng(it.lat, it.lon)).title("You"))
        }
        marker?.let { m.addMarker(MarkerOptions().position(latLng(it))) }
        onDispose {}
    }
    DisposableEffect(m, runs, me, follow) {
        val here = me?.takeIf { follow }?.let { LatLng(it.lat, it.lon) }
        val points = runs.flatten().map(::latLng)
        val update = when {
            here != null -> if (framed[0]) CameraUpdateFactory.newLatLng(here) else CameraUpdateFactory.newLatLngZoom(here, FOLLOW_ZOOM)
            framed[0] || points.isEmpty() -> null
            points.size == 1 -> CameraUpdateFactory.newLatLngZoom(points[0], FOLLOW_ZOOM)
            else -> CameraUpdateFactory.newLatLngBounds(points.fold(LatLngBounds.Builder()) { b, p -> b.include(p) }.build(), padding)
        }
        update?.let {
            m.moveCamera(it)
            framed[0] = true
        }
        onDispose {}
    }
}

/** The index into `runs.flatten()` of the vertex nearest [point], or null when the runs are empty. */
fun nearestVertex(runs: List<List<LatLon>>, point: LatLon): Int? =
    runs.flatten().withIndex().minByOrNull { haversineMeters(it.value.lat, it.value.lon, point.lat, point.lon) }?.index

private fun latLng(p: LatLon) = LatLng(p.lat, p.lon)

/** A 36-sided polygon approximating the accuracy circle around [fix]. */
private fun circle(fix: LatLonAccuracy): List<LatLng> {
    val dLat = fix.accuracyMeters / 111_320.0
    val dLon = dLat / cos(Math.toRadians(fix.lat))
    return (0 until 36).map {
        val a = Math.toRadians(it * 10.0)
        LatLng(fix.lat + dLat * sin(a), fix.lon + dLon * cos(a))
    }
}
