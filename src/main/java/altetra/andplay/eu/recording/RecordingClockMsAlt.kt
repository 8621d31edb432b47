/*
 * Same wall-clock millisecond source as RecordingClockMs, under a separate object.
 */
package altetra.andplay.eu.recording

internal object RecordingClockMsAlt : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
