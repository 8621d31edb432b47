package altetra.andplay.eu.ui

import altetra.andplay.eu.core.Edits
import altetra.andplay.eu.core.Sample

/** Build a [Detail] from raw samples with no edits applied. */
internal fun detailFromTrack(track: List<Sample>): Detail = detailOf(track, Edits())
