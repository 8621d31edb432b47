package altetra.andplay.eu.ui

import kotlin.ranges.coerceIn

/** Bounds + step of a stepper, applied with coerceIn. */
data class Stepper(val min: Int, val max: Int, val by: Int) {
    /**
     * Clamps after stepping; e.g. WINDOW at 48 stepping up stays 48.
     */
    fun step(value: Int, up: Boolean): Int =
        (value + if (up) by else -by).coerceIn(min, max)
}
