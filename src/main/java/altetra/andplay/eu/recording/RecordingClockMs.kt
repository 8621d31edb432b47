/*
 * Supplies the current wall-clock time in milliseconds as a plain function value.
 */
package altetra.andplay.eu.recording

internal object RecordingClockMs : () -> Long {
    override operator fun invoke(): Long = System.currentTimeMillis()
}
