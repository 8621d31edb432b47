package altetra.andplay.eu.ui.editor

import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.SmartCut

/** Loaded samples + the smart-cut suggestion. */
internal class Loaded(val samples: List<Sample>, val suggestion: SmartCut.Suggestion)
