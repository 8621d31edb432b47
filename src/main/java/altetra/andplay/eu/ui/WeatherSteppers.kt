/*
 * Fixed bounds and step sizes for the weather settings; Stepper.step clamps each change into
 * min..max.
 */
package altetra.andplay.eu.ui

object WeatherSteppers {
    val WINDOW = Stepper(min = 6, max = 48, by = 6)
    val INTERVAL = Stepper(min = 5, max = 120, by = 5)
    /**
     * The horizon's maximum follows the window, capped at 24, so a 6-hour window allows 1..6.
     */
    fun horizon(windowHours: Int) = Stepper(min = 1, max = minOf(24, windowHours), by = 1)
    val RAIN = Stepper(min = 10, max = 100, by = 5)
    val WIND = Stepper(min = 10, max = 100, by = 5)
}
