/*
 * One crossing from timelineMarks: distance plus absolute, since-start and since-previous-mark
 * times.
 */
package altetra.andplay.eu.core

data class TimelineMark(val distanceMeters: Double, val reachedAtMs: Long, val sinceStartMs: Long, val intervalMs: Long)
