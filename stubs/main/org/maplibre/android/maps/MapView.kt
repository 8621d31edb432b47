// Stand-in for MapLibre Android's org.maplibre.android.maps.MapView: a plain view that draws a placeholder fill.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.Lifecycle

/** Keeps its [MapLibreMap] and the lifecycle state it was last told. */
class MapView(context: Context) : View(context) {
    private val map = MapLibreMap(this)
    internal var state = Lifecycle.State.INITIALIZED

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    /**
     * The saved bundle is ignored here, unlike MapLibre, which restores saved camera and map
     * settings from it.
     */
    fun onCreate(savedInstanceState: Bundle?) {
        state = Lifecycle.State.CREATED
    }

    fun onStart() {
        state = Lifecycle.State.STARTED
    }

    fun onResume() {
        state = Lifecycle.State.RESUMED
    }

    fun onPause() {
        state = Lifecycle.State.STARTED
    }

    fun onStop() {
        state = Lifecycle.State.CREATED
    }

    fun onDestroy() {
        state = Lifecycle.State.DESTROYED
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(PLACEHOLDER)
    }

    private companion object {
        val PLACEHOLDER = Color.rgb(0xE8, 0xEC, 0xE0)
    }
}
