@file:JvmName("EditorStateKt")

package altetra.andplay.eu.ui.editor

import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.distanceMeters
import altetra.andplay.eu.core.movingTimeMs

/** Stats of the edited track for the preview. */
fun previewOf(runs: List<List<Sample>>): PreviewStats =
    PreviewStats(
        distanceMeters = distanceMeters(runs),
        movingMs = movingTimeMs(runs),
        samplesKept = runs.sumOf { it.size },
    )
