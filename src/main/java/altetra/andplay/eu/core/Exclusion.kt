/*
 * Holds one time range that editedRuns drops, both ends inclusive, in epoch millis.
 */
package altetra.andplay.eu.core

data class Exclusion(val startMs: Long, val endMs: Long)
