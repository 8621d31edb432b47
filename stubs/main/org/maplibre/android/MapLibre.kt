// Stand-in for MapLibre Android's org.maplibre.android.MapLibre (the SDK entry point), whose native library has no build for this JVM.
package org.maplibre.android

import android.content.Context

/** The process-wide MapLibre instance; it only keeps the application context. */
class MapLibre private constructor(val context: Context) {
    companion object {
        @Volatile
        private var instance: MapLibre? = null

        @JvmStatic
        fun getInstance(context: Context): MapLibre = instance ?: synchronized(this) {
            instance ?: MapLibre(context.applicationContext).also { instance = it }
        }
    }
}
